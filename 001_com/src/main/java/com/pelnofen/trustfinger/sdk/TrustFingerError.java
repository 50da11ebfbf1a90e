/*
 * Immutable wrapper around a single integer error code.
 */
package com.pelnofen.trustfinger.sdk;

/**
 * An error code handed to the error handlers; 0 means success.
 */
public class TrustFingerError {
    public final int code;

    public TrustFingerError(int code) {
        this.code = code;
    }
}
