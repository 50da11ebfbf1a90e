package com.pelnofen.trustfinger.sdk;

/**
 * Each array argument is optional, so check which is non-null for the given status before reading
 * it.
 */
public interface MultiFingerCallback {
	/* function defined	 
	 * @param status               function = (ON_CAPTURE_IMAGE|ON_SEGMENT_IMAGE|ON_ROLLING_IMAGE) 
	 * @param rawImage:            optional value,function = (ON_CAPTURE_IMAGE|ON_ROLLING_IMAGE) 
	 *                        is valid
	 * @param segmentImage:        optional value,function = ( ON_SEGMENT_IMAGE) is valid 
	 * @param segmentLength:       segmentImage length function = ( ON_SEGMENT_IMAGE) is valid 
	 * */
	void multiFingerCallback(int status, byte[] rawImage, SegmentImageDesc[] segmentImage, int segmentLength);
}
