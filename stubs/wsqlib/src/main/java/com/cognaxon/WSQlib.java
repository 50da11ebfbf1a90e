/*
 * STAND-IN (tests and examples only) for the vendor's com.cognaxon WSQ jar that part 2 calls. It
 * writes the stand-in image container (stubs.codec.StandInImageContainer), not real WSQ.
 */
package com.cognaxon;

import stubs.codec.StandInImageContainer;

public class WSQlib {

    public static byte[] WSQ_encode_stream(byte[] raw, int width, int height, double bitrate, int dpi, String comment) {
        return StandInImageContainer.encode(StandInImageContainer.WSQ, raw, width, height, dpi);
    }
}
