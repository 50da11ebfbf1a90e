package com.pelnofen.sdktests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.pelnofen.trustfinger.sdk.TrustFinger;
import com.pelnofen.trustfinger.sdk.TrustFingerException;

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
    public void initializeNeedsUsbHostFeature() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        TrustFinger trustFinger = TrustFinger.getInstance(RuntimeEnvironment.getApplication());
        TrustFingerException e = assertThrows(TrustFingerException.class, trustFinger::initialize);
        assertEquals(TrustFingerException.Type.DEVICE_NO_USB_HOST_FEATURE, e.getType());
    }
}
