/*
 * Draws repeatable synthetic fingerprints as row-major gray arrays, one byte per pixel, with 0xFF
 * as empty glass. print seeds its generator from the finger number, so a finger always gets the
 * same ridge layout and only shift moves it. hand lays several prints into equal columns of one
 * frame. blank is the empty frame that tests present to end a capture.
 */
package com.pelnofen.sdktests;

import java.util.Arrays;
import java.util.Random;

/** Synthetic finger images for the tests: ridges that end and split at random points, one pattern per finger. */
public final class FingerImages {
    private FingerImages() {
    }

    /**
     * The print of finger {@code finger} as a {@code width} x {@code height} 500 dpi gray image;
     * {@code shift} moves it on the sensor, as a second touch of the same finger does.
     */
    public static byte[] print(int finger, int width, int height, int shift) {
        Random random = new Random(finger * 7919L);
        double cx = width * (0.4 + 0.2 * random.nextDouble());
        double cy = height * (0.4 + 0.2 * random.nextDouble());
        double period = 8.5 + 2 * random.nextDouble();
        double twist = 0.6 + random.nextDouble();
        double[][] minutiae = new double[36][];
        for (int i = 0; i < minutiae.length; i++) {
            // Each point lands in the central 70% of the width and 76% of the height, with a sign
            // of +1 or -1 for the way the ridges wind round it.
            minutiae[i] = new double[]{width * (0.15 + 0.7 * random.nextDouble()), height * (0.12 + 0.76 * random.nextDouble()),
                    random.nextBoolean() ? 1 : -1};
        }
        byte[] image = new byte[width * height];
        Arrays.fill(image, (byte) 0xFF);
        double rx = width * 0.45;
        double ry = height * 0.47;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Sampling at x - shift, y - shift/2 moves the pattern; a shift of 4 moves it 4
                // pixels right and 2 down.
                double px = x - shift;
                double py = y - shift / 2.0;
                double ex = (px - width / 2.0) / rx;
                double ey = (py - height / 2.0) / ry;
                // Pixels outside the ellipse with half-axes of 0.45 width and 0.47 height stay
                // 0xFF; for 256 x 360 these half-axes are 115.2 and 169.2 pixels.
                if (ex * ex + ey * ey > 1) {
                    continue;
                }
                double dx = px - cx;
                double dy = py - cy;
                double phase = Math.sqrt(dx * dx + twist * dy * dy);
                // each point winds the ridge phase once around it: a ridge ends or splits there
                for (double[] m : minutiae) {
                    phase += m[2] * period * Math.atan2(py - m[1], px - m[0]) / (2 * Math.PI);
                }
                // Gray runs from 30 to 230 and never reaches 0xFF, so the tests tell finger from
                // background by comparing with 0xFF.
                image[y * width + x] = (byte) (130 - 100 * Math.sin(2 * Math.PI * phase / period));
            }
        }
        return image;
    }

    /**
     * {@code count} fingers side by side, left to right, each the print of finger
     * {@code firstFinger + i}; {@code tips} gives how far down each fingertip starts.
     */
    public static byte[] hand(int width, int height, int firstFinger, int... tips) {
        byte[] image = blank(width, height);
        // Each finger gets width / count columns, so 1600 wide with four tips gives 400-column
        // slots; any remainder columns stay white.
        int slot = width / tips.length;
        for (int i = 0; i < tips.length; i++) {
            // Each tip must be less than height; a tip of 260 in a 1500-row frame leaves a finger
            // 1240 rows tall.
            int fingerHeight = height - tips[i];
            byte[] finger = print(firstFinger + i, slot, fingerHeight, 0);
            for (int y = 0; y < fingerHeight; y++) {
                System.arraycopy(finger, y * slot, image, (tips[i] + y) * width + i * slot, slot);
            }
        }
        return image;
    }

    /** A frame the same size with nothing on it. */
    public static byte[] blank(int width, int height) {
        byte[] image = new byte[width * height];
        Arrays.fill(image, (byte) 0xFF);
        return image;
    }
}
