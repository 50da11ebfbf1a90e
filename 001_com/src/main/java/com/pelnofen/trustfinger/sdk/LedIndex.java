/*
 * Names the two LEDs; getValue, not ordinal, gives the index written into an LED frame.
 */
package com.pelnofen.trustfinger.sdk;

/**
 * The scanner's LEDs, with the index that the LED frame carries.
 */
public enum LedIndex {
    RED(3), GREEN(2);

    private final int value;

    LedIndex(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
