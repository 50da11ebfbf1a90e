/*
 * Five verification strictness levels; getLevel returns 1 to 5, one more than each ordinal.
 */
package com.pelnofen.trustfinger.sdk;

/**
 * Verification security levels: a higher level asks for a higher match score.
 */
public enum SecurityLevel {
    Level1(1), Level2(2), Level3(3), Level4(4), Level5(5);

    private final int level;

    SecurityLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
