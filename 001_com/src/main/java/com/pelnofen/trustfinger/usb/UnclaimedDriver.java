/*
 * Base for drivers that claim no USB device: both support checks return false, so no device is
 * ever matched to them. Every device operation is final and reports
 * TrustFingerException.Type.API_NOT_SUPPORTED through handleError. A subclass adds only its class,
 * whose name becomes the device name.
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
 * Base of the drivers listed in TrustFinger's table that no product id of this SDK belongs to: they
 * claim no device and answer every operation with API_NOT_SUPPORTED.
 */
abstract class UnclaimedDriver extends TrustFingerDriver {
    /**
     * Taken from the runtime class, so each subclass reports its own fully qualified name, not
     * this base class's name.
     */
    private final String tag = getClass().getName();

    @Override
    public final String getDeviceName() {
        return tag;
    }

    @Override
    public final boolean isSupportedDevice(UsbDevice device) {
        return false;
    }

    @Override
    public final boolean isSupportedProductId(int productId) {
        return false;
    }

    @Override
    public final DeviceDescription getDeviceDescription(TrustFingerDevice device) throws TrustFingerException {
        // The values returned after notSupported() only reach callers if handleError returns
        // instead of throwing, and they carry no device data.
        notSupported();
        return null;
    }

    @Override
    public final int setLed(TrustFingerDevice device, LedIndex index, LedStatus status) throws TrustFingerException {
        notSupported();
        return 1;
    }

    @Override
    public final LedStatus getLedStatus() throws TrustFingerException {
        notSupported();
        return null;
    }

    @Override
    public final boolean checkFinger(TrustFingerDevice device) throws TrustFingerException {
        notSupported();
        return false;
    }

    @Override
    public final byte[] getImageData(TrustFingerDevice device, int[] params) throws TrustFingerException {
        notSupported();
        return null;
    }

    @Override
    public final byte[] getTemplate(TrustFingerDevice device) throws TrustFingerException {
        notSupported();
        return null;
    }

    @Override
    public final int reBootToBoot(TrustFingerDevice device) throws TrustFingerException {
        notSupported();
        return -1;
    }

    @Override
    public final String readFwVersion(TrustFingerDevice device) throws TrustFingerException {
        notSupported();
        return null;
    }

    @Override
    public final void setMode(TrustFingerDevice device, int value) throws TrustFingerException {
        notSupported();
    }

    /**
     * Converts the enum type to its numeric code and passes a TrustFingerError holding it to the
     * inherited handleError. Every unsupported operation takes this one path.
     */
    private void notSupported() {
        handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
    }
}
