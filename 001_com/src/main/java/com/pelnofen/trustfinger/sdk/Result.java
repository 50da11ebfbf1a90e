/*
 * Immutable result that pairs an error code with optional payload data, an int score and two extra
 * numeric values. Each constructor sets the values it receives and leaves the rest at 0 or null.
 */
package com.pelnofen.trustfinger.sdk;

public final class Result {

    public final int error;

    public final Object data;

    public final int score;

    public final double arg2;

    public final float arg3;

    public Result(int error) {
        this.error = error;
        this.score = 0;
        this.data = null;
        this.arg2 = 0;
        this.arg3 = 0;
    }

    public Result(int error, Object data) {
        this.error = error;
        this.score = 0;
        this.data = data;
        this.arg2 = 0;
        this.arg3 = 0;
    }

    public Result(int error, int score, Object data) {
        this.error = error;
        this.score = score;
        this.data = data;
        this.arg2 = 0;
        this.arg3 = 0;
    }

    /**
     * Arguments come in the order error, score, arg2, then data last, which differs from the order
     * of the fields.
     */
    public Result(int error, int score, double arg2, Object data) {
        this.error = error;
        this.score = score;
        this.data = data;
        this.arg2 = arg2;
        this.arg3 = 0;
    }

    public Result(int error, int score, double arg2, float arg3, Object data) {
        this.error = error;
        this.score = score;
        this.data = data;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }
}
