/*
 * Checks how the SDK singleton starts: a null context is refused, initialize needs the USB host
 * feature, and the NFIQ2 engine loads even when the USB mode is set before initialize. Host.reset
 * runs before each test, clearing the singleton and the engine and turning the feature back on.
 */
package com.pelnofen.sdktests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.pelnofen.trustfinger.sdk.ContextHelper;
import com.pelnofen.trustfinger.sdk.TrustFinger;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerException;
import com.rentafen.nfiq2.Nfiq2Native;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrustFingerInitTest {
    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void getInstanceRejectsNullContext() {
        TrustFingerException e = assertThrows(TrustFingerException.class, () -> TrustFinger.getInstance(null));
        assertEquals(TrustFingerException.Type.INVALID_PARAM_VALUE, e.getType());
    }

    @Test
    public void hostModeChosenBeforeInitializeStillLoadsNfiq2() throws Exception {
        // The shared ContextHelper context is cleared first, so the test does not start with one
        // already set.
        ContextHelper.instance().setContext(null);
        Host.plug(0x28ED, 0x1023);
        TrustFinger trustFinger = TrustFinger.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(trustFinger.setUsbSwitchToLibusb(false));
        trustFinger.initialize();
        TrustFingerDevice device = Host.open(trustFinger, 0);
        int score = Nfiq2Native.NFIQ2_NOT_INIT;
        // The engine can become ready after the device opens, so the score is polled up to 100
        // times, 20 ms apart, until it is no longer NFIQ2_NOT_INIT.
        for (int i = 0; i < 100 && score == Nfiq2Native.NFIQ2_NOT_INIT; i++) {
            Thread.sleep(20);
            score = device.getNfiq2Score(FingerImages.print(1, 256, 360, 0));
        }
        assertNotEquals(Nfiq2Native.NFIQ2_NOT_INIT, score);
    }

    @Test
    public void initializeNeedsUsbHostFeature() {
        // The feature is off only for this test; the next setUp turns it back on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        TrustFinger trustFinger = TrustFinger.getInstance(RuntimeEnvironment.getApplication());
        TrustFingerException e = assertThrows(TrustFingerException.class, trustFinger::initialize);
        assertEquals(TrustFingerException.Type.DEVICE_NO_USB_HOST_FEATURE, e.getType());
    }
}
