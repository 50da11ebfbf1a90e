/*
 * STAND-IN (tests and examples only): the plain image operations and measures that the vendor's
 * native algorithm library performs, computed here from the pixels of 8-bit gray images.
 */
package stubs.algo;

import java.util.Arrays;

public final class ImageOps {
    private static final int BLOCK = 16;

    private ImageOps() {
    }

    /** Bilinear scaling of a srcW x srcH image to dstW x dstH. */
    public static byte[] resize(byte[] src, int srcW, int srcH, int dstW, int dstH) {
        byte[] dst = new byte[dstW * dstH];
        for (int y = 0; y < dstH; y++) {
            double fy = dstH > 1 ? (double) y * (srcH - 1) / (dstH - 1) : 0;
            int y0 = (int) fy;
            int y1 = Math.min(y0 + 1, srcH - 1);
            double wy = fy - y0;
            for (int x = 0; x < dstW; x++) {
                double fx = dstW > 1 ? (double) x * (srcW - 1) / (dstW - 1) : 0;
                int x0 = (int) fx;
                int x1 = Math.min(x0 + 1, srcW - 1);
                double wx = fx - x0;
                double top = (src[y0 * srcW + x0] & 0xFF) * (1 - wx) + (src[y0 * srcW + x1] & 0xFF) * wx;
                double bottom = (src[y1 * srcW + x0] & 0xFF) * (1 - wx) + (src[y1 * srcW + x1] & 0xFF) * wx;
                dst[y * dstW + x] = (byte) Math.round(top * (1 - wy) + bottom * wy);
            }
        }
        return dst;
    }

    /** Flat-field step: each pixel against the empty sensor's sample, whose light turns white. */
    public static byte[] flatField(byte[] frame, byte[] sample) {
        byte[] out = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            out[i] = (byte) Math.min(255, (frame[i] & 0xFF) * 255 / Math.max(1, sample[i] & 0xFF));
        }
        return out;
    }

    /** Left-right mirror of a w x h image into a new array. */
    public static byte[] mirror(byte[] src, int w, int h) {
        byte[] dst = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dst[y * w + x] = src[y * w + w - 1 - x];
            }
        }
        return dst;
    }

    /** Top-bottom flip of a w x h image into a new array. */
    public static byte[] flip(byte[] src, int w, int h) {
        byte[] dst = new byte[w * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(src, (h - 1 - y) * w, dst, y * w, w);
        }
        return dst;
    }

    /** Noise removal: 3 x 3 median filter, borders copied. */
    public static void median3(byte[] src, byte[] dst, int w, int h) {
        int[] window = new int[9];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                    dst[y * w + x] = src[y * w + x];
                    continue;
                }
                int n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        window[n++] = src[(y + dy) * w + x + dx] & 0xFF;
                    }
                }
                Arrays.sort(window);
                dst[y * w + x] = (byte) window[4];
            }
        }
    }

    /** Padding: the sensor's outer columns (padW) and rows (padH) carry no image and turn white. */
    public static byte[] pad(byte[] src, int w, int h, int padW, int padH) {
        byte[] dst = Arrays.copyOf(src, w * h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean edge = (padW != 0 && (x < padW || x >= w - padW)) || (padH != 0 && (y < padH || y >= h - padH));
                if (edge) {
                    dst[y * w + x] = (byte) 0xFF;
                }
            }
        }
        return dst;
    }

    /** Number of gray levels in use: a blank frame gives 1. */
    public static int histogram(byte[] raw) {
        boolean[] used = new boolean[256];
        int count = 0;
        for (byte b : raw) {
            if (!used[b & 0xFF]) {
                used[b & 0xFF] = true;
                count++;
            }
        }
        return count;
    }

    public static int averageGray(byte[] raw) {
        long sum = 0;
        for (byte b : raw) {
            sum += b & 0xFF;
        }
        return (int) (sum / raw.length);
    }

    /** Michelson contrast of the 5th and 95th gray percentiles, 0..100. */
    public static double contrastRatio(byte[] raw) {
        int[] counts = new int[256];
        for (byte b : raw) {
            counts[b & 0xFF]++;
        }
        int low = percentile(counts, raw.length, 0.05);
        int high = percentile(counts, raw.length, 0.95);
        return high + low == 0 ? 0 : 100.0 * (high - low) / (high + low);
    }

    private static int percentile(int[] counts, int total, double p) {
        long target = Math.round(total * p);
        long seen = 0;
        for (int g = 0; g < 256; g++) {
            seen += counts[g];
            if (seen > target) {
                return g;
            }
        }
        return 255;
    }

    /** True when at least 99% of the pixels are near white (240 and above). */
    public static boolean isWhite(byte[] raw) {
        int white = 0;
        for (byte b : raw) {
            if ((b & 0xFF) >= 240) {
                white++;
            }
        }
        return white * 100L >= raw.length * 99L;
    }

    /** Standard deviation of each 16 x 16 block, row by row. */
    static double[] blockDeviations(byte[] raw, int w, int h, int block) {
        int bw = Math.max(1, w / block);
        int bh = Math.max(1, h / block);
        double[] result = new double[bw * bh];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                double sum = 0;
                double sq = 0;
                int n = 0;
                for (int y = by * block; y < Math.min(h, (by + 1) * block); y++) {
                    for (int x = bx * block; x < Math.min(w, (bx + 1) * block); x++) {
                        int v = raw[y * w + x] & 0xFF;
                        sum += v;
                        sq += v * v;
                        n++;
                    }
                }
                double mean = sum / n;
                result[by * bw + bx] = Math.sqrt(Math.max(0, sq / n - mean * mean));
            }
        }
        return result;
    }

    /**
     * Quality 0..100: the share of blocks that hold ridges (deviation above minStd), counted in
     * full from half the frame on, times the ridge clarity (their mean deviation against fullStd).
     */
    public static int quality(byte[] raw, int w, int h, int block, double minStd, double fullStd) {
        double[] deviations = blockDeviations(raw, w, h, block);
        int ridges = 0;
        double sum = 0;
        for (double d : deviations) {
            if (d > minStd) {
                ridges++;
                sum += d;
            }
        }
        if (ridges == 0) {
            return 0;
        }
        double coverage = Math.min(1.0, ridges / (deviations.length * 0.5));
        double clarity = Math.min(1.0, sum / ridges / fullStd);
        return (int) Math.round(100 * coverage * clarity);
    }

    public static int quality(byte[] raw, int w, int h) {
        return quality(raw, w, h, BLOCK, 12, 50);
    }

    /** NFIQ 1 (best) .. 5 (worst) from the quality. */
    public static int nfiq(int quality) {
        if (quality >= 80) {
            return 1;
        } else if (quality >= 60) {
            return 2;
        } else if (quality >= 40) {
            return 3;
        } else if (quality >= 20) {
            return 4;
        }
        return 5;
    }

    /** 0 normal, 1 dry (faint ridges: bright finger area), 2 wet (dark, merged ridges). */
    public static int dryWet(byte[] raw, int w, int h) {
        double[] deviations = blockDeviations(raw, w, h, BLOCK);
        int bw = Math.max(1, w / BLOCK);
        long sum = 0;
        int n = 0;
        for (int i = 0; i < deviations.length; i++) {
            if (deviations[i] > 12) {
                int bx = i % bw;
                int by = i / bw;
                for (int y = by * BLOCK; y < Math.min(h, (by + 1) * BLOCK); y++) {
                    for (int x = bx * BLOCK; x < Math.min(w, (bx + 1) * BLOCK); x++) {
                        sum += raw[y * w + x] & 0xFF;
                        n++;
                    }
                }
            }
        }
        if (n == 0) {
            return 1;
        }
        int mean = (int) (sum / n);
        return mean > 170 ? 1 : mean < 70 ? 2 : 0;
    }

    /** Liveness 0..1: ridge texture over the finger area; a flat or smooth fake scores low. */
    public static float liveness(byte[] raw, int w, int h) {
        return (float) (quality(raw, w, h) / 100.0);
    }
}
