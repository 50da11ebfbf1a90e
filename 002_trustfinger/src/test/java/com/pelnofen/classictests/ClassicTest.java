package com.pelnofen.classictests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.pelnofen.sdktests.FingerImages;
import com.pelnofen.trustfinger.sdk.DeviceListener;
import com.pelnofen.trustfinger.sdk.DeviceOpenListener;
import com.pelnofen.trustfinger.sdk.FingerPosition;
import com.pelnofen.trustfinger.sdk.ImgCompressAlg;
import com.pelnofen.trustfinger.sdk.LedIndex;
import com.pelnofen.trustfinger.sdk.LedStatus;
import com.pelnofen.trustfinger.sdk.SecurityLevel;
import com.pelnofen.trustfinger.sdk.TrustFinger;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerException;
import com.pelnofen.trustfinger.sdk.TrustFingerException.ErrorType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.scanner.FrameScanner;
import stubs.scanner.ScannerStandIn;
import stubs.scanner.ShadowUsbHost;

/** The classic A400/A600 API as an app calls it, on stand-in scanners. */
@RunWith(RobolectricTestRunner.class)
public class ClassicTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Dropping the singleton makes the next getInstance build a new one bound to this test's
        // application.
        ReflectionHelpers.setStaticField(TrustFinger.class, "instance", null);
        ScannerStandIn.reset();
        ShadowUsbHost.resetRequests();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    }

    /**
     * Returns the type of the expected exception; the test fails if the call does not throw.
     */
    private static ErrorType error(org.junit.function.ThrowingRunnable call) {
        return assertThrows(TrustFingerException.class, call).getType();
    }

    private static final class Opened implements DeviceOpenListener {
        TrustFingerDevice device;
        String failure;

        public void openSuccess(TrustFingerDevice device) {
            this.device = device;
        }

        public void openFail(String message) {
            failure = message;
        }
    }

    /**
     * Permission is granted at attach, so openDevice is expected to call openSuccess before it
     * returns; a failure message becomes the assertion text.
     */
    private TrustFingerDevice open(int productId, FrameScanner[] scanner) {
        scanner[0] = FrameScanner.of(0x28ED, productId);
        scanner[0].attach(app, true);
        TrustFinger trustFinger = TrustFinger.getInstance(app);
        trustFinger.initialize();
        Opened opened = new Opened();
        trustFinger.openDevice(0, opened);
        assertNotNull(opened.failure, opened.device);
        return opened.device;
    }

    @Test
    public void initializeCountsListsAndHearsPlugging() {
        TrustFinger trustFinger = TrustFinger.getInstance(app);
        // With no scanner attached, initialize and getDeviceCount fail with DEVICE_NOT_FOUND, yet
        // the listener set afterwards still hears later plugging.
        assertEquals(ErrorType.DEVICE_NOT_FOUND, error(trustFinger::initialize));
        assertEquals(ErrorType.DEVICE_NOT_FOUND, error(trustFinger::getDeviceCount));
        List<String> events = new ArrayList<>();
        trustFinger.setDeviceListener(new DeviceListener() {
            public void deviceAttached(List<String> devices) {
                events.add("attached " + devices);
            }

            public void deviceDetached(List<String> devices) {
                events.add("detached " + devices);
            }

            public void usbPermissionRequest() {
            }
        });
        FrameScanner a400 = FrameScanner.of(0x28ED, 0x1023);
        a400.attach(app, true);
        assertEquals("attached [A400-01-PLNF00A4000001]", events.get(0));
        FrameScanner a600 = FrameScanner.of(0x28ED, 0x1024);
        a600.attach(app, true);
        assertEquals(2, trustFinger.getDeviceCount());
        assertEquals(2, trustFinger.getDeviceList().size());
        // Detach events list the devices still attached, not the one removed. Event 1 is the
        // second attach, so event 2 is this detach and names only the remaining scanner.
        a400.detach();
        assertEquals("detached [A600-01-PLNF00A6000001]", events.get(2));
        a600.detach();
        assertEquals("detached []", events.get(3));
        trustFinger.release();
    }

    @Test
    public void openWithPermissionOrAfterItIsGranted() {
        FrameScanner a600 = FrameScanner.of(0x28ED, 0x1024);
        a600.attach(app, false);
        TrustFinger trustFinger = TrustFinger.getInstance(app);
        trustFinger.initialize();
        assertTrue(ShadowUsbHost.requested(a600.usbDevice()));
        Opened opened = new Opened();
        trustFinger.openDevice(0, opened);
        assertNull(opened.device);
        // Granting permission delivers openSuccess from inside answerPermission.
        a600.answerPermission(true);
        assertNotNull(opened.device);
        assertEquals(600, opened.device.getDeviceModel());
        // The 0x1024 device reports model 600 and an image width of 300, the width that
        // captureOnBothModels presents to it.
        assertEquals(300, opened.device.getDeviceDescription().getImageWidth());
        assertTrue(opened.device.toString().length() > 0);
        assertEquals(ErrorType.INVALID_DEVICE_INDEX, error(() -> trustFinger.openDevice(-1, new Opened())));

        Opened denied = new Opened();
        FrameScanner[] a400 = new FrameScanner[1];
        a400[0] = FrameScanner.of(0x28ED, 0x1023);
        a400[0].attach(app, false);
        // This open waits on a permission that is then refused, and the refusal arrives as the
        // failure message.
        trustFinger.openDevice(0, denied);
        a400[0].answerPermission(false);
        assertEquals("UsbDevice permission denied!", denied.failure);

        setUp();
        open(0x1023, a400);
        FrameScanner.of(0x28ED, 0x1024).attach(app, true);
        Opened second = new Opened();
        // With two scanners attached, indexes 0 and 1 are valid and 2 is not, like -1 above.
        TrustFinger.getInstance(app).openDevice(1, second);
        assertNotNull(second.device);
        assertEquals(ErrorType.INVALID_DEVICE_INDEX, error(() -> TrustFinger.getInstance(app).openDevice(2, new Opened())));
    }

    @Test
    public void ledsOnTheA600Only() {
        FrameScanner[] scanner = new FrameScanner[1];
        TrustFingerDevice a600 = open(0x1024, scanner);
        assertEquals(0, a600.setLedStatus(LedIndex.RED, LedStatus.OPEN));
        assertEquals(3, scanner[0].ledIndex);
        assertEquals(LedStatus.OPEN, a600.getLedStatus(LedIndex.RED));
        // GREEN was never set in this test and reads null.
        assertNull(a600.getLedStatus(LedIndex.GREEN));
        a600.close();

        setUp();
        TrustFingerDevice a400 = open(0x1023, scanner);
        assertEquals(ErrorType.API_NOT_SUPPORTED, error(() -> a400.setLedStatus(LedIndex.RED, LedStatus.OPEN)));
        assertEquals(ErrorType.API_NOT_SUPPORTED, error(() -> a400.getLedStatus(LedIndex.RED)));
    }

    @Test
    public void captureOnBothModels() {
        FrameScanner[] scanner = new FrameScanner[1];
        TrustFingerDevice a400 = open(0x1023, scanner);
        // Before any frame is presented, every capture form returns null rather than throwing.
        assertNull(a400.captureRawData());
        assertNull(a400.captureBmpData());
        assertNull(a400.captureWSQData());
        assertNull(a400.captureISOData(FingerPosition.RightThumb, ImgCompressAlg.UNCOMPRESSED_NO_BIT_PACKING));
        assertNull(a400.extractFeature(FingerPosition.RightThumb));
        byte[] finger = FingerImages.print(1, 256, 360, 0);
        scanner[0].present(finger, 256, 360);
        assertArrayEquals(finger, a400.captureRawData());
        assertArrayEquals(finger, a400.bmpToRaw(a400.captureBmpData()));
        // Both record kinds start with the three characters FIR, whether stored uncompressed or as
        // JPEG.
        assertEquals("FIR", new String(a400.captureISOData(FingerPosition.RightThumb, ImgCompressAlg.UNCOMPRESSED_NO_BIT_PACKING), 0, 3));
        assertEquals("FIR", new String(a400.captureANSIData(FingerPosition.RightThumb, ImgCompressAlg.COMPRESSED_JPEG), 0, 3));
        assertArrayEquals(finger, stubs.codec.StandInImageContainer.decode(stubs.codec.StandInImageContainer.WSQ,
                a400.captureWSQData()).pixels);
        scanner[0].forcedStatus = 3;
        assertEquals(ErrorType.CAPTURE_FAIL, error(a400::captureRawData));
        scanner[0].forcedStatus = 7;
        assertEquals(ErrorType.CAPTURE_ERROR, error(a400::captureRawData));
        a400.close();

        setUp();
        TrustFingerDevice a600 = open(0x1024, scanner);
        byte[] print = FingerImages.print(2, 300, 400, 0);
        scanner[0].present(print, 300, 400);
        byte[] captured = a600.captureRawData();
        // A 300 x 400 frame is 120000 bytes, one per pixel.
        assertEquals(300 * 400, captured.length);
        assertTrue(a600.verify(SecurityLevel.Level3, a600.extractFeature(print, FingerPosition.LeftThumb),
                a600.extractFeature(captured, FingerPosition.LeftThumb)).isMatched);
    }

    @Test
    public void conversionsTemplatesVerifyAndQuality() {
        FrameScanner[] scanner = new FrameScanner[1];
        TrustFingerDevice device = open(0x1023, scanner);
        byte[] finger = FingerImages.print(1, 256, 360, 0);
        assertArrayEquals(finger, device.bmpToRaw(device.rawToBmp(finger, 256, 360, 500)));
        assertNotNull(device.rawToWsq(finger, 256, 360, 500));
        // A three-byte buffer claimed as 256 x 360 yields null rather than an exception.
        assertNull(device.rawToISO(new byte[3], 256, 360, 500, FingerPosition.RightThumb, ImgCompressAlg.UNCOMPRESSED_NO_BIT_PACKING));
        assertNotNull(device.rawToANSI(finger, 256, 360, 500, FingerPosition.RightThumb, ImgCompressAlg.PNG));

        scanner[0].present(finger, 256, 360);
        byte[] own = device.extractFeature(FingerPosition.RightIndexFinger);
        byte[] iso = device.extractISOFeature(FingerPosition.RightIndexFinger);
        // The ANSI template comes from a second touch shifted by 4, not from the presented frame.
        byte[] ansi = device.extractANSIFeature(FingerImages.print(1, 256, 360, 4), FingerPosition.RightIndexFinger);
        // The own, ISO and ANSI templates must each carry a different format code.
        assertEquals(3, java.util.stream.IntStream.of(device.checkFeaFormat(own), device.checkFeaFormat(iso),
                device.checkFeaFormat(ansi)).distinct().count());
        byte[] again = device.extractFeature(FingerImages.print(1, 256, 360, 6), FingerPosition.RightIndexFinger);
        byte[] other = device.extractFeature(FingerImages.print(9, 256, 360, 0), FingerPosition.RightIndexFinger);
        // A touch shifted by 6 matches the first, while finger 9 does not.
        assertTrue(device.verify(SecurityLevel.Level3, own, again).isMatched);
        assertFalse(device.verify(SecurityLevel.Level3, own, other).isMatched);
        assertNotNull(device.generalizeTemplate(own, again, own));
        assertEquals(ErrorType.INVALID_PARAM_VALUE, error(() -> device.verify(SecurityLevel.Level3, own, null)));

        // A finger scores above an empty frame, and the BMP of the same print scores at least 50.
        assertTrue(device.rawDataQuality(finger) > device.rawDataQuality(FingerImages.blank(256, 360)));
        assertTrue(device.bmpDataQuality(device.rawToBmp(finger, 256, 360, 500)) >= 50);
    }

    @Test
    public void closeTwiceIsNotOpened() {
        FrameScanner[] scanner = new FrameScanner[1];
        TrustFingerDevice device = open(0x1023, scanner);
        device.close();
        assertFalse(device.isOpened());
        // Once closed, the device refuses both close and capture with DEVICE_NOT_OPENED.
        assertEquals(ErrorType.DEVICE_NOT_OPENED, error(device::close));
        assertEquals(ErrorType.DEVICE_NOT_OPENED, error(device::captureRawData));
    }

    @Test
    public void transfersFailOnceTheScannerIsUnplugged() {
        FrameScanner[] scanner = new FrameScanner[1];
        TrustFingerDevice a600 = open(0x1024, scanner);
        // After unplugging, the error type follows the transfer: capture fails on a control
        // transfer and the LED call fails on a write.
        scanner[0].detach();
        assertEquals(ErrorType.TRANSFER_CONTROL_ERROR, error(a600::captureRawData));
        assertEquals(ErrorType.TRANSFER_WRITE_ERROR, error(() -> a600.setLedStatus(LedIndex.GREEN, LedStatus.OPEN)));
    }
}
