/*
 * STAND-IN (tests and examples only): the plain slap segmentation and roll compositing behind the
 * segmentation and rolling natives. Fingers are the ink regions of a frame, found column band by
 * column band from left to right; a roll keeps the darkest value each pixel has shown while a
 * finger is down and ends when the finger lifts.
 */
package stubs.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Segments {
    private static final int INK = 160;
    private static byte[] composite;

    private Segments() {
    }

    /** A finger region: columns x0..x1 and rows y0..y1, inclusive. */
    public static final class Box {
        public final int x0, x1, y0, y1;

        Box(int x0, int x1, int y0, int y1) {
            this.x0 = x0;
            this.x1 = x1;
            this.y0 = y0;
            this.y1 = y1;
        }
    }

    /** The finger regions of a frame, left to right. */
    public static List<Box> find(byte[] frame, int width, int height) {
        int[] columns = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((frame[y * width + x] & 0xFF) < INK) {
                    columns[x]++;
                }
            }
        }
        int minInk = Math.max(5, height / 50);
        int minWidth = Math.max(8, width / 40);
        List<Box> boxes = new ArrayList<>();
        int x = 0;
        while (x < width) {
            if (columns[x] < minInk) {
                x++;
                continue;
            }
            int start = x;
            while (x < width && columns[x] >= minInk) {
                x++;
            }
            if (x - start >= minWidth) {
                boxes.add(rows(frame, width, height, start, x - 1));
            }
        }
        return boxes;
    }

    private static Box rows(byte[] frame, int width, int height, int x0, int x1) {
        int y0 = -1;
        int y1 = -1;
        int minInk = Math.max(2, (x1 - x0 + 1) / 10);
        for (int y = 0; y < height; y++) {
            int ink = 0;
            for (int x = x0; x <= x1; x++) {
                if ((frame[y * width + x] & 0xFF) < INK) {
                    ink++;
                }
            }
            if (ink >= minInk) {
                if (y0 < 0) {
                    y0 = y;
                }
                y1 = y;
            }
        }
        return new Box(x0, x1, Math.max(0, y0), Math.max(0, y1));
    }

    /** The pixels of an image that are not the white background. */
    public static byte[] ink(byte[] image) {
        byte[] ink = new byte[image.length];
        int n = 0;
        for (byte b : image) {
            if ((b & 0xFF) < 250) {
                ink[n++] = b;
            }
        }
        return n == 0 ? image : Arrays.copyOf(ink, n);
    }

    /** Four fingers of a left hand: the little finger, whose tip is lowest, is on the left. */
    public static boolean leftHand(List<Box> boxes) {
        return boxes.get(0).y0 > boxes.get(boxes.size() - 1).y0;
    }

    /** The cutWidth x cutHeight piece around the fingertip (the top of the region), inside the frame. */
    public static int[] cut(Box box, int width, int height, int cutWidth, int cutHeight) {
        int w = Math.min(cutWidth, width);
        int h = Math.min(cutHeight, height);
        int x = Math.max(0, Math.min(width - w, (box.x0 + box.x1) / 2 - w / 2));
        int y = Math.max(0, Math.min(height - h, box.y0));
        return new int[]{x, y, w, h};
    }

    public static byte[] crop(byte[] frame, int width, int[] area) {
        byte[] out = new byte[area[2] * area[3]];
        for (int row = 0; row < area[3]; row++) {
            System.arraycopy(frame, (area[1] + row) * width + area[0], out, row * area[2], area[2]);
        }
        return out;
    }

    public static void startRoll(int width, int height) {
        composite = new byte[width * height];
        Arrays.fill(composite, (byte) 0xFF);
    }

    /** Adds a frame to the roll; the roll so far. */
    public static byte[] roll(byte[] frame, int width, int height) {
        if (composite == null || composite.length != width * height) {
            startRoll(width, height);
        }
        for (int i = 0; i < composite.length; i++) {
            if ((frame[i] & 0xFF) < (composite[i] & 0xFF)) {
                composite[i] = frame[i];
            }
        }
        return composite.clone();
    }

    public static byte[] rolled() {
        return composite == null ? null : composite.clone();
    }
}
