package com.pelnofen.sdktests;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.pelnofen.trustfinger.sdk.ContextHelper;
import com.pelnofen.trustfinger.sdk.DeviceOpenListener;
import com.pelnofen.trustfinger.sdk.TrustFinger;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.natives.ShadowTrustFingerDevice;
import stubs.scanner.FrameScanner;
import stubs.scanner.ScannerStandIn;
import stubs.scanner.ShadowUsbHost;

/** The host's side of a test: a fresh machine with USB host mode, scanners to plug in, the app's opens. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets what earlier tests left in the process: the SDK's singletons and the stand-ins' state. */
    static void reset() {
        // The singleton is read by reflection and released only when it is bound to this test's
        // application; it is nulled either way, so the next getInstance builds a new one.
        TrustFinger previous = ReflectionHelpers.getStaticField(TrustFinger.class, "instance");
        if (previous != null && ReflectionHelpers.getField(previous, "context") == app()) {
            previous.release();
        }
        ReflectionHelpers.setStaticField(TrustFinger.class, "instance", null);
        ReflectionHelpers.setStaticField(ContextHelper.class, "nfiq2Engine", null);
        ScannerStandIn.reset();
        ShadowUsbHost.resetRequests();
        ShadowTrustFingerDevice.reset();
        // A test may switch the USB host feature off, so reset switches it back on for the next
        // test.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    }

    static FrameScanner plug(int vendorId, int productId) {
        FrameScanner scanner = FrameScanner.of(vendorId, productId);
        scanner.attach(app(), true);
        return scanner;
    }

    static TrustFinger sdk() {
        TrustFinger trustFinger = TrustFinger.getInstance(app());
        trustFinger.initialize();
        return trustFinger;
    }

    /** Opens device {@code index} as an app does; fails the test on openFail. */
    static TrustFingerDevice open(TrustFinger trustFinger, int index) {
        Opened opened = new Opened();
        trustFinger.openDevice(index, opened);
        assertNotNull("open failed: " + opened.failure, opened.device);
        return opened.device;
    }

    static final class Opened implements DeviceOpenListener {
        /**
         * The listener sets one of these two fields; failure becomes the assertion message in
         * open.
         */
        TrustFingerDevice device;
        String failure;

        @Override
        public void openSuccess(TrustFingerDevice device) {
            this.device = device;
        }

        @Override
        public void openFail(String message) {
            failure = message;
        }
    }
}
