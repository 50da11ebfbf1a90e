/*
 * Holds the all-fingers selection value 0, which sits below the single-finger numbers 1 to 4.
 */
package com.pelnofen.trustfinger.sdk;

/**
 * Finger selection for a specified-finger capture; single fingers go by their int 1..4.
 */
public enum MultiFingerIndex {
    GET_ALL_FINGER(0);

    private final int index;

    MultiFingerIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
