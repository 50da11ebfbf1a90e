/*
 * Drives a second reader model with 12-byte command frames sent through the inherited exchange.
 * Some frames are built at run time: fields are written into bytes 6 to 8, and the last byte is
 * then computed with CommonUtil.calculateLRC. Besides description, finger check and capture, it
 * reads and writes five signed 16-bit dry-finger registers, one at a time or as a block. It also
 * exposes the 1024-byte configuration block that getDeviceDescription parses. Writes are
 * range-checked before anything is sent, and refused requests come back as -1 rather than an
 * exception.
 */
package com.pelnofen.trustfinger.usb;

import android.hardware.usb.UsbDevice;

import com.pelnofen.trustfinger.common.CommonUtil;
import com.pelnofen.trustfinger.sdk.DeviceDescription;
import com.pelnofen.trustfinger.sdk.LedIndex;
import com.pelnofen.trustfinger.sdk.LedStatus;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerDriver;
import com.pelnofen.trustfinger.sdk.TrustFingerError;
import com.pelnofen.trustfinger.sdk.TrustFingerException;

import java.util.Arrays;

/**
 * Driver for the A800 (0x28ED/0x1032, product 4146, device id 800), with the 12-byte frames of its
 * neighbours TrustFingerUsbDriver and UsbTrustFingerDriver: description, finger check, capture,
 * LED, the dry-finger registers and the configuration block. Where a reply is checked, byte 6 is
 * the status and 0 means success.
 */
public final class TrustFingerDriverV5 extends TrustFingerDriver {
    private static final int VENDOR_ID = 0x28ED;
    private static final int PRODUCT_ID = 0x1032;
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
        exchange(device, new byte[]{-1, -86, 1, 0, 12, 50, 0, 0, 0, 0, 0, 63}, response, 1000);
        // firmware version: big-endian 16-bit value in tenths at bytes 7 and 8
        int version = ((response[7] & 0xFF) << 8 | (response[8] & 0xFF)) & 0xFFFF;
        // The version reply's bytes 7 and 8 give tenths, so 0x00 and 0x7B become "12.3"; the
        // description itself is parsed from the block readConfig returns.
        return parseDescription(readConfig(device), String.format("%d.%d", version / 10, version % 10));
    }

    /**
     * Byte 6 of the frame carries the LED index and byte 7 its state; returns the reply status.
     */
    @Override
    public final int setLed(TrustFingerDevice device, LedIndex ledIndex, LedStatus ledStatus) throws TrustFingerException {
        byte[] frame = {-1, -86, 1, 0, 12, 0x34, 3, 0, 0, 0, 0, 0};
        frame[6] = (byte) ledIndex.getValue();
        frame[7] = (byte) ledStatus.getValue();
        // The last byte is computed only after bytes 6 and 7 are filled, so it covers the LED
        // index and state; RED switched on puts 3 and 1 in those bytes.
        frame[11] = CommonUtil.calculateLRC(frame, 0, 10);
        byte[] response = new byte[12];
        exchange(device, frame, response, 1000);
        // The status byte is returned signed, so a reply byte of 0x80 or above comes back
        // negative.
        return response[6];
    }

    @Override
    public final LedStatus getLedStatus() throws TrustFingerException {
        // The device is not queried: TrustFingerDevice keeps the state it set.
        return null;
    }

    @Override
    public final boolean checkFinger(TrustFingerDevice device) throws TrustFingerException {
        byte[] response = new byte[12];
        exchange(device, new byte[]{-1, -86, 1, 0, 12, 1, 0, 0, 0, 0, 0, 12}, response, 1000);
        // Any nonzero status reads as no finger.
        return response[6] == 0;
    }

    /**
     * Status 0 gives the image size in bytes 7..9 (little-endian) and the image follows on the
     * transfer frame; 2 (no finger) returns null; 3 is CAPTURE_FAIL and any other CAPTURE_ERROR.
     */
    @Override
    public final byte[] getImageData(TrustFingerDevice device, int[] params) throws TrustFingerException {
        byte[] response = new byte[12];
        exchange(device, new byte[]{-1, -86, 1, 0, 12, -111, 0, 0, 0, 0, 0, -100}, response, 1000);
        if (response[6] == 0) {
            // Example: bytes 7 to 9 of 0x00, 0x68, 0x01 give 0x016800, which is 92160 bytes. Three
            // bytes cap an image at 16777215 bytes.
            int size = (response[7] & 0xFF) | ((response[8] & 0xFF) << 8) | ((response[9] & 0xFF) << 16);
            byte[] image = new byte[size];
            exchange(device, new byte[]{-1, -86, 1, 0x4C, 0, 0x0B, 0, 0, 0, 0, 0, 0x46}, image, 5000);
            return image;
        } else if (response[6] == 3) {
            handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));
        } else if (response[6] != 2) {
            handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_ERROR.toCode()));
        }
        // Status 2 returns null without any error report; statuses 3 and others also end here if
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
    public final void setMode(TrustFingerDevice device, int mode) throws TrustFingerException {
        // Nothing is sent to the reader; the mode is handed to the device object through
        // setLfdLevel.
        device.setLfdLevel(mode);
    }

    /**
     * Reads register index; returns its 16-bit value, or -1 when the device refuses.
     */
    @Override
    public final int setThreshold(TrustFingerDevice device, int index) throws TrustFingerException {
        byte[] frame = {-1, -86, 1, 0, 12, -96, 0, 0, 0, 0, 0, -82};
        // The register index goes in byte 6 before the last byte is computed. An index outside
        // -128..127 is cut to its low byte.
        frame[6] = (byte) index;
        frame[11] = CommonUtil.calculateLRC(frame, 0, 10);
        byte[] response = new byte[12];
        exchange(device, frame, response, 1000);
        if (response[6] != 0) {
            return -1;
        }
        // Casting to short keeps the low 16 bits, so bytes 0xFF and 0xC0 give -64. A register
        // holding 0xFFFF also reads as -1, the same value as a refusal.
        return (short) (response[7] << 8 | (response[8] & 0xFF));
    }

    /**
     * Writes one register, within the ranges of registers 3..7; 0 on success, -1 when refused.
     */
    @Override
    public final int setParameter(TrustFingerDevice device, int item, int value) throws TrustFingerException {
        // Only items 3 to 7 are range-checked: 3 takes -64..64, 4 takes 0..64, 5 takes 0..100, 6
        // takes 72..500 and 7 takes 0..6. Any other item is sent unchecked.
        if ((item == 3 && (value < -64 || value > 64)) ||
                (item == 4 && (value < 0 || value > 64)) ||
                (item == 5 && (value < 0 || value > 100)) ||
                (item == 6 && (value < 72 || value > 500)) ||
                (item == 7 && (value < 0 || value > 0x06))) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
            return -1;
        }
        byte[] frame = {-1, -86, 1, 0, 12, -95, 0, 0, 0, 0, 0, -82};
        frame[6] = (byte) item;
        // The value is written big-endian in bytes 7 and 8, so -10 becomes 0xFF, 0xF6 and 500
        // becomes 0x01, 0xF4.
        frame[7] = (byte) ((value >> 8) & 0xFF);
        frame[8] = (byte) value;
        frame[11] = CommonUtil.calculateLRC(frame, 0, 10);
        byte[] response = new byte[12];
        exchange(device, frame, response, 1000);
        return response[6] == 0 ? 0 : -1;
    }

    /**
     * Reads the five dry-finger registers as signed big-endian 16-bit values.
     */
    @Override
    public final int[] getParameters(TrustFingerDevice device) throws TrustFingerException {
        byte[] bytes = new byte[256];
        // The reply buffer is 256 bytes, but only its first ten are decoded, two per register.
        exchange(device, new byte[]{-1, -86, 1, 0, 12, -71, 0, 0, 0, 0, 0, -76}, bytes, 1000);
        int[] params = new int[5];
        for (int i = 0; i < 5; i++) {
            // Register i sits at bytes 2i and 2i+1; bytes 0xFF and 0xF6 give -10 after the short
            // cast.
            params[i] = (short) (bytes[i << 1] << 8 | (bytes[(i << 1) + 1] & 0xFF));
        }
        return params;
    }

    /**
     * Writes the five dry-finger registers at once; 0 on success, -1 when refused.
     */
    @Override
    public final int readValues(TrustFingerDevice device, int[] args) throws TrustFingerException {
        // The length test comes first, so the index checks never run past a short array, and a
        // null array throws NullPointerException. Ranges by position: 0 takes -64..64, 1 takes
        // 0..64, 2 takes 72..500, 3 takes 0..6 and 4 takes 0..100.
        if (args.length != 5 ||
                (args[0] < -64 || args[0] > 64) ||
                (args[1] < 0 || args[1] > 64) ||
                (args[3] < 0 || args[3] > 0x06) ||
                (args[2] < 72 || args[2] > 500) ||
                (args[4] < 0 || args[4] > 100)) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
            return -1;
        }
        byte[] response = new byte[12];
        // A fixed frame announces the write, and a nonzero status stops before any data is sent.
        exchange(device, new byte[]{-1, -86, 1, 0, 12, -72, 0, 0, 0, 0, 0, -75}, response, 1000);
        if (response[6] != 0) {
            return -1;
        }
        byte[] data = new byte[256];
        // Bytes past the first ten stay 0xFF, so the data frame is always 256 bytes, with the five
        // values big-endian in bytes 0 to 9.
        Arrays.fill(data, (byte) 0xFF);
        for (int i = 0; i < 5; i++) {
            data[i << 1] = (byte) ((args[i] >> 8) & 0xFF);
            data[(i << 1) + 1] = (byte) args[i];
        }
        // The data frame is sent with no reply buffer, so once the announcement is accepted, 0 is
        // returned without checking any status.
        exchange(device, data, null, 1000);
        return 0;
    }

    /**
     * The 1024-byte configuration (description) block; setReservedFlag changes its byte 110.
     */
    @Override
    public final byte[] readConfig(TrustFingerDevice device) {
        // Each call reads the block afresh from the device; nothing here keeps a copy.
        byte[] block = new byte[1024];
        exchange(device, new byte[]{-1, -86, 1, 4, 0, -90, 0, 0, 0, 0, 0, -93}, block, 1000);
        return block;
    }
}
