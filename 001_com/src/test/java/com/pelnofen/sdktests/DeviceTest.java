/*
 * Drives the SDK end to end against scanners plugged through Host, FrameScanner and A910Scanner:
 * discovery and listener events, opening by index, capture in each format, LEDs, device
 * information and closing. Every test calls Host.reset first, and tests that move to another
 * product reset again, so the one plugged scanner opens at index 0. Fields such as forcedStatus,
 * maxTransfer and halVersion set what the SDK reads from a scanner. lastCommand, ledIndex and
 * config110 record what the SDK sent to it.
 */
package com.pelnofen.sdktests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnofen.trustfinger.sdk.DeviceListener;
import com.pelnofen.trustfinger.sdk.LedIndex;
import com.pelnofen.trustfinger.sdk.LedStatus;
import com.pelnofen.trustfinger.sdk.TrustFinger;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerException;
import com.quanotra.demo.ContextHolder;
import com.quanotra.demo.FileManager;
import com.quanotra.demo.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.algo.ImageOps;
import stubs.natives.ShadowTrustFinger;
import stubs.scanner.A910Scanner;
import stubs.scanner.FrameScanner;

/** The SDK finds, opens, captures from and closes each claimed scanner. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Vendor id shared by most products below; the others use 0x368A.
     */
    private static final int V = 0x28ED;

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Mean absolute difference per pixel, with bytes read as unsigned 0 to 255, so pixels 10 and
     * 250 differ by 240, not by 16. It walks a's length, so b must be at least as long.
     */
    private static int difference(byte[] a, byte[] b) {
        long sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
        }
        return (int) (sum / a.length);
    }

    @Test
    public void initializeReportsVersions() {
        TrustFinger trustFinger = Host.sdk();
        // The jar version joins a fixed prefix to the native SDK version.
        assertEquals("3.3.0.7_V" + ShadowTrustFinger.SDK_VERSION, trustFinger.getSdkJarVersion());
        assertEquals(ShadowTrustFinger.ALG_VERSION, trustFinger.getAlgVersion());
        // Nothing is plugged yet, so the device count is 0.
        assertEquals(0, trustFinger.getDeviceCount());
    }

    @Test
    public void listenerHearsAttachDetachAndPermission() {
        TrustFinger trustFinger = Host.sdk();
        List<String> events = new ArrayList<>();
        trustFinger.setDeviceListener(new DeviceListener() {
            public void deviceAttached(List<String> devices) {
                events.add("attached " + devices);
            }

            public void deviceDetached(List<String> devices) {
                events.add("detached " + devices);
            }

            public void usbPermissionRequest() {
                events.add("permission");
            }
        });
        // Plugging with permission fires one attach event naming the device, and the index list
        // holds the short form "A4000001".
        FrameScanner a400 = Host.plug(V, 0x1023);
        assertEquals(Arrays.asList("attached [A400-01-PLNF00A4000001]"), events);
        assertEquals("A4000001", trustFinger.getDeviceIndexList().get(0));

        // Attached without permission, the A600 counts as a device but gets no index until
        // permission is granted. The grant is the third event heard.
        FrameScanner a600 = FrameScanner.of(V, 0x1024);
        a600.attach(Host.app(), false);
        assertEquals(2, trustFinger.getDeviceCount());
        assertEquals(1, trustFinger.getDeviceIndexCount());
        a600.answerPermission(true);
        assertEquals("permission", events.get(2));
        assertEquals(2, trustFinger.getDeviceIndexCount());
        assertEquals(2, trustFinger.getDeviceList().size());

        // Unplugging the A400 leaves one device, and the last event is a detach carrying the list
        // shown.
        a400.detach();
        assertEquals("detached [A600-01-PLNF00A6000001]", events.get(events.size() - 1));
        assertEquals(1, trustFinger.getDeviceCount());
        // Index 0 is now the remaining scanner and can be selected.
        trustFinger.setDeviceIndex(0);
        assertEquals(0, trustFinger.getCurrentDevIndex());
    }

    @Test
    public void everyClaimedProductOpensAndCaptures() {
        // Every product the test expects to open and capture, across both vendor ids.
        int[][] products = {{V, 0x1023}, {V, 0x4000}, {0x368A, 1}, {0x368A, 2}, {V, 0x1024}, {V, 0x7000}, {V, 0x1043},
                {0x368A, 5}, {V, 0x1063}, {V, 0x1033}, {V, 0x1042}, {V, 0x2033}, {V, 0x2034}, {V, 0x2041}, {V, 0x2042},
                {V, 0x2043}, {V, 0x1032}, {V, 0x1124}};
        for (int[] product : products) {
            // Resets for each product so it is the only scanner and opens at index 0.
            Host.reset();
            FrameScanner scanner = Host.plug(product[0], product[1]);
            // the A710 in the state whose captures check the sensor's serial number
            scanner.sensorState = product[1] == 0x1063 ? 1 : 0;
            TrustFinger trustFinger = Host.sdk();
            TrustFingerDevice device = Host.open(trustFinger, 0);
            // Only w * h is compared with the scanner's pixel count, not each side.
            int w = device.getDeviceDescription().getImageWidth();
            int h = device.getDeviceDescription().getImageHeight();
            assertEquals(scanner.imageWidth() * scanner.imageHeight(), w * h);
            byte[] finger = FingerImages.print(3, w, h, 0);
            scanner.present(finger, w, h);
            byte[] captured = device.captureRawData();
            String name = Integer.toHexString(product[1]);
            assertEquals(name, w * h, captured.length);
            // An average error under 12 grey levels counts as the same image.
            int difference = difference(finger, captured);
            assertTrue(name + " differs by " + difference, difference < 12);
            // Releases the SDK so the next product starts from nothing.
            trustFinger.release();
        }
    }

    @Test
    public void noFingerAndFailedCapturesFollowTheStatus() {
        FrameScanner scanner = Host.plug(V, 0x1023);
        TrustFingerDevice device = Host.open(Host.sdk(), 0);
        // With no finger presented, both captures return null rather than throwing.
        assertNull(device.captureRawData());
        assertNull(device.captureWSQData());
        // forcedStatus makes the scanner report a status: 3 gives CAPTURE_FAIL and 5 gives
        // CAPTURE_ERROR.
        scanner.forcedStatus = 3;
        assertEquals(TrustFingerException.Type.CAPTURE_FAIL,
                assertThrows(TrustFingerException.class, device::captureRawData).getType());
        scanner.forcedStatus = 5;
        assertEquals(TrustFingerException.Type.CAPTURE_ERROR,
                assertThrows(TrustFingerException.class, device::captureRawData).getType());

        Host.reset();
        FrameScanner a900 = Host.plug(V, 0x1033);
        TrustFingerDevice device900 = Host.open(Host.sdk(), 0);
        // On product 0x1033, status 0x54 gives DEVICE_NOT_AUTHORILIZED.
        a900.forcedStatus = 0x54;
        assertEquals(TrustFingerException.Type.DEVICE_NOT_AUTHORILIZED,
                assertThrows(TrustFingerException.class, device900::captureRawData).getType());
    }

    @Test
    public void openFailsOnAWrongIndexOrWithNoScanner() {
        TrustFinger trustFinger = Host.sdk();
        Host.Opened none = new Host.Opened();
        // With nothing plugged the failure text is "Device not found!". With one scanner plugged,
        // index 3 gets the mismatch text, and both are compared exactly as the SDK spells them.
        trustFinger.openDevice(new int[]{0}, none);
        assertEquals("Device not found!", none.failure);
        Host.plug(V, 0x1023);
        Host.Opened wrong = new Host.Opened();
        trustFinger.openDevice(3, wrong);
        assertEquals("DeviceIndex not mach! open fail!", wrong.failure);
        // Index 0 still opens after the failed attempt.
        assertNotNull(Host.open(trustFinger, 0));
    }

    @Test
    public void libusbModeOpensTheAttachedProductAndSwitchesPower() {
        // The scanner is attached without Android permission, and the switch to libusb is made
        // before initialize.
        FrameScanner scanner = FrameScanner.of(V, 0x1024);
        scanner.attach(Host.app(), false);
        TrustFinger trustFinger = TrustFinger.getInstance(Host.app());
        assertTrue(trustFinger.setUsbSwitchToLibusb(true));
        trustFinger.initialize();
        TrustFingerDevice device = Host.open(trustFinger, 0);
        // Description and firmware come from the A600: id 600 and its serial number.
        assertEquals(600, device.getDeviceDescription().getDeviceId());
        assertEquals("PLNF00A6000001", device.getDeviceDescription().getSerialNumber());
        assertEquals("8.2,1.0", device.readFwVersion());
        int w = device.getDeviceDescription().getImageWidth();
        int h = device.getDeviceDescription().getImageHeight();
        byte[] finger = FingerImages.print(3, w, h, 0);
        scanner.present(finger, w, h);
        assertTrue(difference(finger, device.captureRawData()) < 12);
        // Powering off makes firmware read "0.0,0.0", and powering back on restores "8.2,1.0".
        assertEquals(0, trustFinger.powerOnOff(false));
        assertFalse(scanner.isPowered());
        assertEquals("0.0,0.0", device.readFwVersion());
        assertEquals(0, trustFinger.powerOnOff(true));
        assertEquals("8.2,1.0", device.readFwVersion());

        Host.reset();
        FrameScanner a900 = FrameScanner.of(V, 0x1033);
        a900.attach(Host.app(), false);
        TrustFinger libusb900 = TrustFinger.getInstance(Host.app());
        libusb900.setUsbSwitchToLibusb(true);
        libusb900.initialize();
        // On product 0x1033 over libusb, reBootToBoot returns 0 and sends command 0xA9.
        assertEquals(0, Host.open(libusb900, 0).reBootToBoot());
        assertEquals(0xA9, a900.lastCommand);
    }

    @Test
    public void captureFormatsCarryTheCapturedImage() {
        FrameScanner scanner = Host.plug(V, 0x1023);
        TrustFingerDevice device = Host.open(Host.sdk(), 0);
        byte[] finger = FingerImages.print(4, 256, 360, 0);
        scanner.present(finger, 256, 360);
        // A level of 7 is read back as 5.
        device.setLfdLevel(7);
        assertEquals(5, device.getLfdLevel());
        assertArrayEquals(finger, device.captureRawData(500));
        // each 16384-byte chunk of the image arrives a little short
        scanner.maxTransfer = 16000;
        // The capture must still be exact, so the SDK has to gather the short reads into the full
        // frame.
        assertArrayEquals(finger, device.captureRawData());
        // Restores whole transfers so the remaining captures are not shortened.
        scanner.maxTransfer = Integer.MAX_VALUE;
        // Every capture format, decoded again, must give back the presented pixels.
        assertArrayEquals(finger, device.bmpToRaw(device.captureBmpData()));
        assertArrayEquals(finger, device.wsq2Raw(device.captureWSQData()).getRawData());
        assertArrayEquals(finger, device.captureImgData(new int[1]));
        byte[] iso = device.captureISOData(com.pelnofen.trustfinger.sdk.FingerPosition.LeftThumb,
                com.pelnofen.trustfinger.sdk.ImgCompressAlg.UNCOMPRESSED_NO_BIT_PACKING);
        assertEquals("FIR", new String(iso, 0, 3));
        // The uncompressed ISO record ends with the raw frame; for the ANSI record with WSQ only
        // its "FIR" start is checked.
        assertArrayEquals(finger, Arrays.copyOfRange(iso, iso.length - finger.length, iso.length));
        byte[] ansi = device.captureANSIData(com.pelnofen.trustfinger.sdk.FingerPosition.LeftThumb,
                com.pelnofen.trustfinger.sdk.ImgCompressAlg.COMPRESSED_WSQ);
        assertEquals("FIR", new String(ansi, 0, 3));
    }

    @Test
    public void ledsWhereTheDriverHasThem() {
        FrameScanner a600 = Host.plug(V, 0x1024);
        TrustFingerDevice device = Host.open(Host.sdk(), 0);
        // GREEN and OPEN reach the A600 as index 2 and status 1, and reading that LED back gives
        // OPEN.
        assertEquals(0, device.setLedStatus(LedIndex.GREEN, LedStatus.OPEN));
        assertEquals(2, a600.ledIndex);
        assertEquals(1, a600.ledStatus);
        assertEquals(LedStatus.OPEN, device.getLedStatus(LedIndex.GREEN));

        Host.reset();
        Host.plug(V, 0x1023);
        TrustFingerDevice a400 = Host.open(Host.sdk(), 0);
        // The A400 driver has no LED reading, so the call throws API_NOT_SUPPORTED.
        assertEquals(TrustFingerException.Type.API_NOT_SUPPORTED,
                assertThrows(TrustFingerException.class, () -> a400.getLedStatus(LedIndex.RED)).getType());

        Host.reset();
        FrameScanner a710 = Host.plug(V, 0x1063);
        TrustFingerDevice four = Host.open(Host.sdk(), 0);
        // Product 0x1063 takes setLed(index, value), which sends command 0x34. Index 5 is rejected
        // with INVALID_PARAM_VALUE.
        assertEquals(0, four.setLed(2, 0x010000));
        assertEquals(0x34, a710.lastCommand);
        assertEquals(TrustFingerException.Type.INVALID_PARAM_VALUE,
                assertThrows(TrustFingerException.class, () -> four.setLed(5, 1)).getType());
    }

    @Test
    public void deviceInfoAndMaintenance() {
        FrameScanner a400 = Host.plug(V, 0x1023);
        TrustFingerDevice device = Host.open(Host.sdk(), 0);
        // The description text must contain the maker name checked here, and firmware reads
        // "3.1,1.0" before halVersion is changed.
        assertTrue(device.getDeviceDescription().toString().contains("Pelnofen"));
        assertEquals("3.1,1.0", device.readFwVersion());
        // The second part is halVersion divided by 10, so 200 gives "20.0".
        a400.halVersion = 200;
        assertEquals("3.1,20.0", device.readFwVersion());
        // On the A400, reBootToBoot returns 0 and sends command 0xB0.
        assertEquals(0, device.reBootToBoot());
        assertEquals(0xB0, a400.lastCommand);
        // Here speed and calibration return the API_NOT_SUPPORTED code instead of throwing.
        assertEquals(TrustFingerException.Type.API_NOT_SUPPORTED.toCode(), device.setDeviceSpeed(1));
        assertEquals(TrustFingerException.Type.API_NOT_SUPPORTED.toCode(), device.calibrateSensor());

        Host.reset();
        FrameScanner a600 = Host.plug(V, 0x1024);
        TrustFingerDevice device600 = Host.open(Host.sdk(), 0);
        // On the A600, speed 1 sets bit 0x80 of config110 and speed 0 clears it.
        assertEquals(0, device600.setDeviceSpeed(1));
        assertEquals(0x80, a600.config110 & 0x80);
        assertEquals(0, device600.setDeviceSpeed(0));
        assertEquals(0, a600.config110 & 0x80);

        Host.reset();
        FrameScanner a710 = Host.plug(V, 0x1063);
        TrustFingerDevice four = Host.open(Host.sdk(), 0);
        // A 256 by 1440 frame is four 256 by 360 slices of 92160 bytes each. Index 2 returns bytes
        // 92160 to 184319, the second slice, so indexes count from 1.
        byte[] hand = FingerImages.print(5, 256, 1440, 0);
        a710.present(hand, 256, 1440);
        assertArrayEquals(Arrays.copyOfRange(hand, 92160, 2 * 92160), four.captureSpecifiedRawData(2));
        // GET_ALL_FINGER and a plain capture both return the whole frame.
        assertArrayEquals(hand, four.captureSpecifiedRawData(com.pelnofen.trustfinger.sdk.MultiFingerIndex.GET_ALL_FINGER));
        assertArrayEquals(hand, four.captureRawData());
        // Calibration succeeds on this product, and the sensor serial number is 44 bytes long.
        assertEquals(0, four.calibrateSensor());
        assertEquals(44, four.getSensorSN().length);
    }

    @Test
    public void closingOneOrAll() {
        Host.plug(V, 0x1023);
        Host.plug(V, 0x1024);
        Host.plug(V, 0x1043);
        TrustFinger trustFinger = Host.sdk();
        // Opens indexes 2, 1 and 0 in that order; slots 0 and 1 must hold different devices.
        int third = Host.open(trustFinger, 2).getDeviceDescription().getDeviceId();
        TrustFingerDevice device = Host.open(trustFinger, 1);
        int second = device.getDeviceDescription().getDeviceId();
        assertNotEquals(second, Host.open(trustFinger, 0).getDeviceDescription().getDeviceId());
        // close(1) shuts slot 1, so this handle reports closed and refuses to capture.
        device.close(1);
        assertFalse(device.isOpened());
        assertEquals(TrustFingerException.Type.DEVICE_NOT_OPENED,
                assertThrows(TrustFingerException.class, device::captureRawData).getType());
        // the slots after the closed one keep their indexes
        assertEquals(third, Host.open(trustFinger, 2).getDeviceDescription().getDeviceId());
        // After closing all, the three scanners stay listed; only release empties the index list.
        device.close(2);
        trustFinger.closeAllDev();
        assertEquals(3, trustFinger.getDeviceIndexCount());
        device.closeAll();
        assertFalse(device.isOpened());
        trustFinger.release();
        assertEquals(0, trustFinger.getDeviceIndexCount());
    }

    @Test
    public void a910CapturesThroughItsEngine() throws Exception {
        // Attached with Android permission already granted.
        A910Scanner a910 = new A910Scanner();
        a910.attach(Host.app(), true);
        TrustFinger trustFinger = Host.sdk();
        TrustFingerDevice device = Host.open(trustFinger, 0);
        // Pulls the text after "FirmwareVersion: " up to the line end out of the description.
        assertEquals("1.2", device.getDeviceDescription().toString().replaceAll("(?s).*FirmwareVersion: ([^\\n]*).*", "$1"));
        byte[] finger = FingerImages.print(6, 1600, 1500, 0);
        a910.present(finger, 1600, 1500);
        byte[] captured = null;
        // A capture can return null until a frame is ready, so it is retried up to 50 times.
        for (int i = 0; i < 50 && captured == null; i++) {
            captured = device.captureRawData();
        }
        assertArrayEquals(finger, captured);
        // Roll capture halves each side, so the 1600 by 1500 print comes back as 800 by 750.
        device.setCaptureType(Scanner.EmIndicatorRoll, 0);
        // the capture running at the old size stops with the switch
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("A910 stand-in capture")));
        // Retries up to 50 times until a frame of the new length arrives.
        for (int i = 0; i < 50 && (captured == null || captured.length == finger.length); i++) {
            captured = device.captureRawData();
        }
        assertArrayEquals(ImageOps.resize(finger, 1600, 1500, 800, 750), captured);
        // Stores a string in flash; getFlashData(5) reads back its first five characters.
        assertTrue(device.setFlashData("enrolled"));
        assertEquals("enrol", device.getFlashData(5));
        device.close();
        assertFalse(device.isOpened());
    }

    @Test
    public void modelFilesAreCopiedFromAssets() throws Exception {
        // After init succeeds, checkOnnxFile must leave a copy of the model asset whose bytes
        // match the asset exactly.
        assertTrue(ContextHolder.init(Host.app()));
        assertTrue(FileManager.checkOnnxFile(Host.app()));
        File copied = new File(FileManager.getOnnxFilePathName(Host.app()));
        assertArrayEquals(Files.readAllBytes(copied.toPath()),
                Host.app().getAssets().open("oxi_G6000_FPD_v5.0.320.onnx").readAllBytes());
    }
}
