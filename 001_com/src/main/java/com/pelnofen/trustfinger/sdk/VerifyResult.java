/*
 * Immutable result of a template comparison, read straight from its public final fields;
 * EnrollAndVerify prints score and isMatched.
 */
package com.pelnofen.trustfinger.sdk;

/**
 * Outcome of a template comparison: error code, similarity score and match decision.
 */
public final class VerifyResult {

    public final int error;

    public final int score;

    public final boolean isMatched;

    public VerifyResult(int error, int score, boolean isMatched) {
        this.error = error;
        this.score = score;
        this.isMatched = isMatched;
    }
}
