package com.pelnofen.sdktests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnofen.trustfinger.sdk.TrustFinger;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.scanner.FrameScanner;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void rawCaptureReturnsThePresentedFinger() {
        FrameScanner scanner = Host.plug(0x28ED, 0x1023);
        TrustFinger trustFinger = Host.sdk();
        TrustFingerDevice device = Host.open(trustFinger, 0);
        assertEquals(256, device.getDeviceDescription().getImageWidth());
        assertNull(device.captureRawData());
        byte[] finger = FingerImages.print(1, 256, 360, 0);
        scanner.present(finger, 256, 360);
        assertArrayEquals(finger, device.captureRawData());
        byte[] template = device.extractFeature(finger, com.pelnofen.trustfinger.sdk.FingerPosition.RightIndexFinger);
        assertNotNull(template);
        byte[] same = device.extractFeature(FingerImages.print(1, 256, 360, 6), com.pelnofen.trustfinger.sdk.FingerPosition.RightIndexFinger);
        byte[] other = device.extractFeature(FingerImages.print(2, 256, 360, 0), com.pelnofen.trustfinger.sdk.FingerPosition.RightIndexFinger);
        int s1 = device.verify(com.pelnofen.trustfinger.sdk.SecurityLevel.Level3, template, same).score;
        int s2 = device.verify(com.pelnofen.trustfinger.sdk.SecurityLevel.Level3, template, other).score;
        System.out.println("scores " + s1 + " " + s2);
        assertTrue(s1 > s2);
    }
}
