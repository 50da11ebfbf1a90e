/*
 * Callback pair reporting either the opened device or a failure message.
 */
package com.pelnofen.trustfinger.sdk;

/**
 * Receives the outcome of TrustFinger.openDevice.
 */
public interface DeviceOpenListener {
    void openSuccess(TrustFingerDevice device);

    void openFail(String message);
}
