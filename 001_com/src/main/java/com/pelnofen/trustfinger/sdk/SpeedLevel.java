package com.pelnofen.trustfinger.sdk;

/**
 * Plain int constants, not an enum, so any int compiles wherever a speed level is expected.
 */
public class SpeedLevel {

    /**
     * Enrollment/Identification speed level.
     * High speed
     */
    public final static int HS = 0;
    
    /**
     * Enrollment/Identification speed level.
     * Middle speed
     */
    public final static int FS = 1;

}
