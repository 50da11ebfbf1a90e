/*
 * Carries an image's width, height and resolution, all fixed at construction, plus an optional raw
 * pixel array that stays null until setRawData is called.
 */
package com.pelnofen.trustfinger.sdk;

/**
 * Size and resolution of a scanner's image, with the raw pixels where a conversion returns them.
 */
public class ScannerImageInfo {
    private final int width;
    private final int height;
    private final int resolution;
    private byte[] rawData;

    public ScannerImageInfo(int width, int height, int resolution) {
        this.width = width;
        this.height = height;
        this.resolution = resolution;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getResolution() {
        return resolution;
    }

    public byte[] getRawData() {
        return rawData;
    }

    /**
     * Stores the array reference as given, so later changes to the caller's array show through
     * getRawData.
     */
    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }
}
