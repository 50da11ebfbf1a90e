/*
 * Immutable pair of an integer liveness status and a float score, both set once in the
 * constructor.
 */
package com.pelnofen.trustfinger.sdk;

/**
 * Live finger detection outcome: status (1 live) and liveness score.
 */
public final class LfdStatus {

    public final int status;

    public final float score;

    public LfdStatus(int status, float score) {
        this.status = status;
        this.score = score;
    }
}
