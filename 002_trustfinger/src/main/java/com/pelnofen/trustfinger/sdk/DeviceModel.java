package com.pelnofen.trustfinger.sdk;

/**
 * <p>Device model identifiers.</p>
 */
public final class DeviceModel {

    /**
     * A-400 TrustFinger device.
     */
    public static final int A400 = 400;

    /**
     * A-600 TrustFinger device.
     */
    public static final int A600 = 600;

    /**
     * Constructs a DeviceModel.
     */
    private DeviceModel() {
        // Throwing stops even reflective construction from producing an instance. Only the
        // constants are for use.
        throw new IllegalStateException("Utility class");
    }
}
