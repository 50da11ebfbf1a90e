/*
 * Receives each raw image frame from Scanner, with its width, height and a boolean flag.
 */
package com.quanotra.demo;

public interface RawDataCallback
{
    void onRawData(byte[] image, int imageWidth, int imageHeight, boolean isVideoImage);
}
