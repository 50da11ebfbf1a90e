/*
 * Prepares the Robolectric host for an example run. usbHost marks the application as having USB
 * host support. images loads one or two image files as 8-bit gray pixel arrays for the scanner to
 * show. images decides which files are used and hands each to read, which reports problems to the
 * PrintStream and returns null instead of throwing.
 */
package com.pelnofen.example;

import android.app.Application;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of an example run (not an app's): a machine with USB host mode under
 * Robolectric, and the finger images named in {@code -Dexample.images} (paths separated by '|';
 * the first for enrolling, the second for verifying, the same one when only one is named, the
 * sample beside the example when none is).
 */
public final class ExampleHost {
    private ExampleHost() {
    }

    /** A gray finger image read from a file. */
    public static final class Image {
        public final String name;
        public final byte[] pixels;
        public final int width;
        public final int height;

        Image(String name, byte[] pixels, int width, int height) {
            this.name = name;
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
    }

    public static Application usbHost() {
        Application app = RuntimeEnvironment.getApplication();
        // After this, Robolectric's shadow package manager answers
        // hasSystemFeature(FEATURE_USB_HOST) with true, so code that checks for USB host mode goes
        // ahead.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        return app;
    }

    /** The enrol and verify images; null, after saying why, when one cannot be read. */
    public static Image[] images(String sample, PrintStream out) {
        String named = System.getProperty("example.images", "");
        // split takes a regular expression, hence the escaped bar. "a.png|b.png" gives two paths,
        // and names past the second are ignored. "a.png|" loses its trailing empty part and
        // behaves as a single path.
        String[] paths = named.isEmpty() ? new String[]{sample} : named.split("\\|");
        Image enrol = read(paths[0], out);
        // With one path, the same Image object serves both steps.
        Image verify = paths.length > 1 ? read(paths[1], out) : enrol;
        return enrol == null || verify == null ? null : new Image[]{enrol, verify};
    }

    private static Image read(String path, PrintStream out) {
        File file = new File(path);
        if (!file.isFile()) {
            out.println("No such image file: " + path);
            return null;
        }
        BufferedImage image;
        try {
            image = ImageIO.read(file);
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            out.println("Not an image that can be read (PNG, JPEG, BMP, GIF): " + path);
            return null;
        }
        // Drawing into a TYPE_BYTE_GRAY image converts any colour model to one byte per pixel, so
        // the data buffer holds width x height bytes row by row; a 300 x 400 file gives 120000
        // bytes.
        BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = gray.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        byte[] pixels = ((DataBufferByte) gray.getRaster().getDataBuffer()).getData();
        return new Image(path, pixels, image.getWidth(), image.getHeight());
    }
}
