/*
 * Names the image compression options, each with its integer code. The codes are not contiguous,
 * so callers must use getImgCompressAlg rather than ordinal().
 */
package com.pelnofen.trustfinger.sdk;

/**
 * Image compression codes of the ISO/IEC 19794-4 and ANSI/INCITS 381 finger image records.
 */
public enum ImgCompressAlg {
    UNCOMPRESSED_NO_BIT_PACKING(0),
    COMPRESSED_WSQ(2),
    COMPRESSED_JPEG(3),
    COMPRESSED_JPEG2000(5),
    PNG(7);

    private final int imgCompressAlg;

    ImgCompressAlg(int imgCompressAlg) {
        this.imgCompressAlg = imgCompressAlg;
    }

    public int getImgCompressAlg() {
        return imgCompressAlg;
    }
}
