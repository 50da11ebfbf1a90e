/*
 * Shows an app's whole classic flow. It gets the singleton, initializes, opens device 0, and
 * captures and templates an enrolment touch and a second touch. It then verifies one against the
 * other, closes the device and releases the SDK. Each capture first calls the Prompt so the user
 * can place the finger. Any TrustFingerException on the way is printed by its type rather than
 * thrown.
 */
package com.pelnofen.classicexample;

import android.content.Context;

import com.pelnofen.trustfinger.sdk.DeviceOpenListener;
import com.pelnofen.trustfinger.sdk.FingerPosition;
import com.pelnofen.trustfinger.sdk.ScannerImageInfo;
import com.pelnofen.trustfinger.sdk.SecurityLevel;
import com.pelnofen.trustfinger.sdk.TrustFinger;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerException;
import com.pelnofen.trustfinger.sdk.VerifyResult;

import java.io.PrintStream;

/** An app's use of part 2, the classic API: open the A400/A600, enrol, verify a second touch, close. */
public final class ClassicEnrollAndVerify {
    private ClassicEnrollAndVerify() {
    }

    /** How the app asks its user to put the finger on the scanner (a dialog in a real app). */
    public interface Prompt {
        void placeFinger(String step);
    }

    public static void run(Context context, Prompt prompt, PrintStream out) {
        TrustFinger trustFinger = TrustFinger.getInstance(context);
        try {
            trustFinger.initialize();
            // One-element arrays let the anonymous listener hand back its result, since it can
            // capture only effectively final locals.
            final TrustFingerDevice[] opened = new TrustFingerDevice[1];
            final String[] failure = new String[1];
            trustFinger.openDevice(0, new DeviceOpenListener() {
                @Override
                public void openSuccess(TrustFingerDevice device) {
                    opened[0] = device;
                }

                @Override
                public void openFail(String message) {
                    failure[0] = message;
                }
            });
            TrustFingerDevice device = opened[0];
            // A null device with no failure message means openDevice returned before either
            // callback, which is how a pending USB permission request shows.
            if (device == null) {
                out.println("Open failed: " + (failure[0] != null ? failure[0] : "waiting for USB permission"));
                return;
            }
            out.println("Device (model " + device.getDeviceModel() + "):\n" + device.getDeviceDescription());
            byte[] enrolled = capture(device, prompt, "enrol", out);
            // The second touch is taken only when the first one gave a template.
            byte[] probe = enrolled == null ? null : capture(device, prompt, "verify", out);
            if (probe != null) {
                VerifyResult result = device.verify(SecurityLevel.Level3, enrolled, probe);
                out.println("Verify: score " + result.score + ", " + (result.isMatched ? "match" : "no match"));
            }
            device.close();
            trustFinger.release();
        } catch (TrustFingerException e) {
            out.println("SDK error: " + e.getType());
        }
    }

    private static byte[] capture(TrustFingerDevice device, Prompt prompt, String step, PrintStream out) {
        prompt.placeFinger(step);
        byte[] image = device.captureRawData();
        // A null image means no finger was on the glass; run then skips the steps that follow.
        if (image == null) {
            out.println("No finger on the scanner");
            return null;
        }
        ScannerImageInfo info = device.getImageInfo();
        out.println("Image (" + step + "): " + info.getWidth() + " x " + info.getHeight() + " at " + info.getResolution()
                + " dpi, quality " + device.rawDataQuality(image));
        // Both touches are templated as the right index finger, so the two templates compare like
        // with like.
        byte[] template = device.extractFeature(image, FingerPosition.RightIndexFinger);
        out.println("Template (" + step + "): " + template.length + " bytes");
        return template;
    }
}
