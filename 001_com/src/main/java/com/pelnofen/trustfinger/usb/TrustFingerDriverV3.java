/*
 * Drives one reader model over USB by sending fixed 12-byte command frames through the inherited
 * exchange and reading byte 6 of each reply as a status. isSupportedDevice matches vendor and
 * product id, and isSupportedProductId matches the product id alone. getDeviceDescription fetches
 * the firmware version and then the 1024-byte description block. getImageData looks the
 * description up again to size each image. Operations the reader lacks report API_NOT_SUPPORTED
 * through handleError, and setMode is passed to the device object rather than sent.
 */
package com.pelnofen.trustfinger.usb;

import android.hardware.usb.UsbDevice;

import com.pelnofen.trustfinger.sdk.DeviceDescription;
import com.pelnofen.trustfinger.sdk.LedIndex;
import com.pelnofen.trustfinger.sdk.LedStatus;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerDriver;
import com.pelnofen.trustfinger.sdk.TrustFingerError;
import com.pelnofen.trustfinger.sdk.TrustFingerException;

/**
 * Driver for the 0x28ED/0x1124 reader (product 4388). It speaks UsbFingerDriver's 12-byte frames:
 * description, finger check and capture. TrustFingerDevice filters its frames (histogram above 40,
 * then noise removal).
 */
public final class TrustFingerDriverV3 extends TrustFingerDriver {
    private static final int VENDOR_ID = 0x28ED;
    private static final int PRODUCT_ID = 0x1124;
    /**
     * The fully qualified class name, returned as the device name.
     */
    private final String tag = getClass().getName();

    @Override
    public final String getDeviceName() {
        return tag;
    }

    @Override
    public final boolean isSupportedDevice(UsbDevice device) {
        return device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID;
    }

    @Override
    public final boolean isSupportedProductId(int productId) {
        return productId == PRODUCT_ID;
    }

    @Override
    public final DeviceDescription getDeviceDescription(TrustFingerDevice device) throws TrustFingerException {
        byte[] response = new byte[12];
        // Bytes 7 and 8 of this reply hold the version: 0x00 and 0x7B give 123, which the format
        // call turns into "12.3".
        exchange(device, new byte[]{-1, -86, 1, 0, 12, 50, 0, 0, 0, 0, 0, 63}, response, 1000);
        // firmware version: big-endian 16-bit value in tenths at bytes 7 and 8
        int version = ((response[7] & 0xFF) << 8 | (response[8] & 0xFF)) & 0xFFFF;
        byte[] block = new byte[1024];
        exchange(device, new byte[]{-1, -86, 1, 4, 0, -90, 0, 0, 0, 0, 0, -93}, block, 1000);
        return parseDescription(block, String.format("%d.%d", version / 10, version % 10));
    }

    @Override
    public final int setLed(TrustFingerDevice device, LedIndex index, LedStatus status) throws TrustFingerException {
        // handleError gets API_NOT_SUPPORTED; if it returns instead of throwing, the caller sees
        // 1.
        handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        return 1;
    }

    @Override
    public final LedStatus getLedStatus() throws TrustFingerException {
        handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        return null;
    }

    @Override
    public final boolean checkFinger(TrustFingerDevice device) throws TrustFingerException {
        byte[] response = new byte[12];
        exchange(device, new byte[]{-1, -86, 1, 0, 12, 1, 0, 0, 0, 0, 0, 12}, response, 1000);
        // Only status 0 counts as a finger; every other status returns false.
        return response[6] == 0;
    }

    /**
     * Status 0 reads the width x height image; 2 (no finger) returns null; 3 is CAPTURE_FAIL and
     * any other status CAPTURE_ERROR.
     */
    @Override
    public final byte[] getImageData(TrustFingerDevice device, int[] params) throws TrustFingerException {
        byte[] response = new byte[12];
        exchange(device, new byte[]{-1, -86, 1, 0, 12, -112, 0, 0, 0, 0, 0, -99}, response, 5000);
        if (response[6] == 0) {
            // The image is sized from the description as width times height bytes, so a 256 x 360
            // scanner reads 92160 bytes.
            DeviceDescription description = device.getDeviceDescription();
            byte[] image = new byte[description.getImageWidth() * description.getImageHeight()];
            exchange(device, new byte[]{-1, -86, 1, 104, 0, 10, 0, 0, 0, 0, 0, 99}, image, 5000);
            return image;
        } else if (response[6] == 3) {
            handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));
        } else if (response[6] != 2) {
            handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_ERROR.toCode()));
        }
        // Status 2 reaches null without any error report; statuses 3 and others also end here if
        // handleError returns.
        return null;
    }

    @Override
    public final byte[] getTemplate(TrustFingerDevice device) throws TrustFingerException {
        handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        return null;
    }

    @Override
    public final int reBootToBoot(TrustFingerDevice device) throws TrustFingerException {
        handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        return -1;
    }

    @Override
    public final String readFwVersion(TrustFingerDevice device) throws TrustFingerException {
        handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        return null;
    }

    @Override
    public final void setMode(TrustFingerDevice device, int value) throws TrustFingerException {
        // No frame is sent; the value is handed to the device object through setLfdLevel.
        device.setLfdLevel(value);
    }
}
