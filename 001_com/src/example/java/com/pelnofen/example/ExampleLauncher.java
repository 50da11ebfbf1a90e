/*
 * Runs EnrollAndVerify under Robolectric against a FrameScanner attached to the USB-host
 * application, answering each finger prompt by presenting the chosen image on that scanner.
 */
package com.pelnofen.example;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.scanner.FrameScanner;

/**
 * Runs the part 1 example on this machine (examples/run 001_com): an A400 stand-in is attached
 * and shows the finger image named for each step when the example asks for the finger.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() {
        // The sample path is relative to the working directory; a missing or unreadable image ends
        // the test quietly after its message.
        ExampleHost.Image[] images = ExampleHost.images("src/example/sample-finger.png", System.out);
        if (images == null) {
            return;
        }
        Application app = ExampleHost.usbHost();
        FrameScanner scanner = FrameScanner.of(0x28ED, 0x1023);
        scanner.attach(app, true);
        EnrollAndVerify.run(app, step -> {
            // Any step other than "enrol" takes the second image.
            ExampleHost.Image image = step.equals("enrol") ? images[0] : images[1];
            System.out.println("Finger placed (" + step + "): " + image.name);
            scanner.present(image.pixels, image.width, image.height);
        }, System.out);
    }
}
