/*
 * Lists the single supported scale unit, INCH, which carries code 1.
 */
package com.pelnofen.trustfinger.sdk;

/**
 * Scale units of the finger image records.
 */
public enum Unit {
    INCH(1);

    private final int unit;

    Unit(int unit) {
        this.unit = unit;
    }

    public int getUnit() {
        return unit;
    }
}
