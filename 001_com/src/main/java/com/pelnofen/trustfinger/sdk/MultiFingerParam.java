/*
 * Mutable settings for a multi-finger capture: plain getters and setters with no validation, so
 * out-of-range values pass through unchanged to whatever reads them. Defaults are zero or false
 * except three. The hand check and the finger-count check both start on, and the quality threshold
 * starts at 40.
 */
package com.pelnofen.trustfinger.sdk;

/**
 * Settings of a multi-finger capture (MultiFingerProcess reads them when the capture starts).
 */
public class MultiFingerParam {
    private int inputImageType;
    private int featureFormat;
    private long duration;
    /**
     * On by default, like checkFingerNumber; a capture that should skip these checks must turn
     * them off explicitly.
     */
    private boolean checkLeftAndRightHand = true;
    private boolean checkFingerNumber = true;
    private boolean detectionFinger;
    private boolean imageDistortion;
    /**
     * The cut image width and height start at 0 and are stored exactly as given.
     */
    private int cutImageWidth;
    private int cutImageHeight;
    /**
     * Quality threshold; 40 unless setQualityTh replaces it.
     */
    private int qualityTh = 40;

    /** SegmentImageDesc.ARAFPSCAN_* capture type: 1-10 slap single, 11-20 roll, 21-23 slap groups. */
    public int getInputImageType() {
        return inputImageType;
    }

    /**
     * Not checked against the capture type ranges listed on the getter.
     */
    public void setInputImageType(int inputImageType) {
        this.inputImageType = inputImageType;
    }

    /** SegmentImageDesc.FEATURE_FORTMAT_* extracted from each segment; 0 extracts none. */
    public int getFeatureFormat() {
        return featureFormat;
    }

    public void setFeatureFormat(int featureFormat) {
        this.featureFormat = featureFormat;
    }

    /** Capture timeout; 0 or less waits until stopped. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isCheckLeftAndRightHand() {
        return checkLeftAndRightHand;
    }

    public void setCheckLeftAndRightHand(boolean checkLeftAndRightHand) {
        this.checkLeftAndRightHand = checkLeftAndRightHand;
    }

    public boolean isCheckFingerNumber() {
        return checkFingerNumber;
    }

    public void setCheckFingerNumber(boolean checkFingerNumber) {
        this.checkFingerNumber = checkFingerNumber;
    }

    public boolean isDetectionFinger() {
        return detectionFinger;
    }

    /**
     * Finger detection and image distortion both start off.
     */
    public void setDetectionFinger(boolean detectionFinger) {
        this.detectionFinger = detectionFinger;
    }

    public boolean isImageDistortion() {
        return imageDistortion;
    }

    public void setImageDistortion(boolean imageDistortion) {
        this.imageDistortion = imageDistortion;
    }

    public int getCutImageWidth() {
        return cutImageWidth;
    }

    public void setCutImageWidth(int cutImageWidth) {
        this.cutImageWidth = cutImageWidth;
    }

    public int getCutImageHeight() {
        return cutImageHeight;
    }

    public void setCutImageHeight(int cutImageHeight) {
        this.cutImageHeight = cutImageHeight;
    }

    public int getQualityTh() {
        return qualityTh;
    }

    public void setQualityTh(int qualityTh) {
        this.qualityTh = qualityTh;
    }
}
