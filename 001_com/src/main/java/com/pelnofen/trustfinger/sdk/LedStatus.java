/*
 * On and off LED states; OPEN is written as 1 and CLOSE as 0, the reverse of their ordinals.
 */
package com.pelnofen.trustfinger.sdk;

/**
 * LED states, with the value that the LED frame carries.
 */
public enum LedStatus {
    OPEN(1), CLOSE(0);

    private final int value;

    LedStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
