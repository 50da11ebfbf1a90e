package com.pelnofen.trustfinger.usb;

/**
 * Listed in TrustFinger's driver table, but no product id of this SDK belongs to it: it claims no
 * device and answers every operation with API_NOT_SUPPORTED.
 */
public final class Frt610Driver extends UnclaimedDriver {
}
