package com.pelnofen.sdktests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnofen.trustfinger.sdk.FingerPosition;
import com.pelnofen.trustfinger.sdk.MultiFingerCallback;
import com.pelnofen.trustfinger.sdk.MultiFingerParam;
import com.pelnofen.trustfinger.sdk.MultiFingerProcessResult;
import com.pelnofen.trustfinger.sdk.SegmentImageDesc;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.scanner.A910Scanner;
import stubs.scanner.FrameScanner;

/** Slap and roll captures with their callbacks, registers, dry-finger level and LCD. */
@RunWith(RobolectricTestRunner.class)
public class MultiFingerTest {
    /**
     * These are the rows from the top at which each fingertip starts, left to right; LEFT_FOUR is
     * RIGHT_FOUR mirrored.
     */
    private static final int[] RIGHT_FOUR = {260, 120, 220, 420};
    private static final int[] LEFT_FOUR = {420, 220, 120, 260};

    /** Records what the process reports; the end is the first code that is not a progress report. */
    static final class Results implements MultiFingerCallback {
        /**
         * End codes queue up in order, so a second end() call returns the next end, as the
         * low-contrast test needs.
         */
        final LinkedBlockingQueue<Integer> ends = new LinkedBlockingQueue<>();
        final java.util.Set<Integer> warnings = java.util.concurrent.ConcurrentHashMap.newKeySet();
        /**
         * These fields are written on the SDK's callback thread and read by the test thread while
         * the capture runs.
         */
        volatile int frames;
        volatile int segmentReports;
        volatile SegmentImageDesc[] segments;
        volatile byte[] image;
        volatile int count;

        @Override
        public void multiFingerCallback(int status, byte[] rawImage, SegmentImageDesc[] segmentImage, int segmentLength) {
            // Capture and rolling frames are only counted, and segment previews are counted apart.
            // Codes of zero or below are warnings, kept in a set so repeats collapse.
            if (status == MultiFingerProcessResult.ON_CAPTURE_IMAGE || status == MultiFingerProcessResult.ON_ROLLING_IMAGE) {
                frames++;
            } else if (status == MultiFingerProcessResult.ON_SEGMENT_IMAGE) {
                segmentReports++;
            } else if (status <= 0) {
                warnings.add(status);
            } else {
                // Results are stored before the status is queued, so a test that takes the status
                // from the queue also sees them.
                segments = segmentImage;
                image = rawImage;
                count = segmentLength;
                ends.add(status);
            }
        }

        /** Waits for the end; the SDK times captures by the clock, which the host moves on meanwhile. */
        int end() throws InterruptedException {
            Integer status = null;
            // At most 200 rounds of 100 ms, about 20 s of waiting and 20 s of clock; a 600 ms
            // duration passes after about six rounds.
            for (int i = 0; i < 200 && status == null; i++) {
                status = ends.poll(100, TimeUnit.MILLISECONDS);
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            }
            assertNotNull("no result", status);
            return status;
        }
    }

    private A910Scanner a910;
    private TrustFingerDevice device;

    @Before
    public void setUp() {
        Host.reset();
    }

    private void openA910() {
        a910 = new A910Scanner();
        a910.attach(Host.app(), true);
        device = Host.open(Host.sdk(), 0);
    }

    /**
     * With a duration of 0 there is no timeout, so such a slap ends only on its own result or a
     * forced stop. With featureFormat 0, segments come back without template data.
     */
    private static MultiFingerParam param(int type, int featureFormat, long duration) {
        MultiFingerParam param = new MultiFingerParam();
        param.setInputImageType(type);
        param.setFeatureFormat(featureFormat);
        param.setDuration(duration);
        return param;
    }

    private static int[] positions(SegmentImageDesc[] segments) {
        return Arrays.stream(segments).mapToInt(d -> d.nFingerPos).toArray();
    }

    @Test
    public void rightFourSlapGivesFourFingersWithFeatures() throws Exception {
        openA910();
        Results results = new Results();
        a910.present(FingerImages.hand(1600, 1500, 11, RIGHT_FOUR), 1600, 1500);
        MultiFingerParam param = param(23, 2, 0);
        // The cut size sets every segment's dimensions, checked below as 400 x 700.
        param.setCutImageWidth(400);
        param.setCutImageHeight(700);
        device.multiFingerCapture(param, results);
        assertEquals(MultiFingerProcessResult.SEGMENT_PROCESS_SUCCESS, results.end());
        assertEquals(400, results.segments[0].nFingerwidth);
        assertEquals(700, results.segments[0].nFingerheight);
        assertTrue(results.frames > 0);
        assertTrue(results.segmentReports > 0);
        assertArrayEquals(new int[]{2, 3, 4, 5}, positions(results.segments));
        byte[] index = device.extractISOFeature(FingerImages.print(11, 400, 1380, 0), 400, 1380, 500, FingerPosition.RightIndexFinger);
        byte[] segment = results.segments[0].pFeatureData;
        // featureFormat 2 must give segment templates in the same format that extractISOFeature
        // gives, and finger 11's segment must match finger 11's own print.
        assertEquals(device.checkFeaFormat(index), device.checkFeaFormat(segment));
        assertTrue(device.verify(com.pelnofen.trustfinger.sdk.SecurityLevel.Level3, index, device.checkFeaFormat(index),
                segment, device.checkFeaFormat(segment)).isMatched);
    }

    @Test
    public void slapTypesAssignTheirFingerPositions() throws Exception {
        openA910();
        // Each case holds the image type, the tip rows and the position codes expected left to
        // right.
        Object[][] cases = {
                {22, LEFT_FOUR, new int[]{10, 9, 8, 7}},
                {21, new int[]{200, 200}, new int[]{6, 1}},
                {7, new int[]{150}, new int[]{7}}};
        for (Object[] c : cases) {
            Results results = new Results();
            a910.present(FingerImages.hand(1600, 1500, 21, (int[]) c[1]), 1600, 1500);
            device.multiFingerCapture(param((Integer) c[0], 0, 0), results);
            assertEquals(String.valueOf(c[0]), MultiFingerProcessResult.SEGMENT_PROCESS_SUCCESS, results.end());
            assertArrayEquals(String.valueOf(c[0]), (int[]) c[2], positions(results.segments));
            assertNull(results.segments[0].pFeatureData);
        }
        MultiFingerParam thumbs = param(25, 0, 0);
        // With the finger count check off, four fingers under type 25 still end in success, with
        // two segments both coded 25.
        thumbs.setCheckFingerNumber(false);
        Results two = new Results();
        a910.present(FingerImages.hand(1600, 1500, 21, RIGHT_FOUR), 1600, 1500);
        device.multiFingerCapture(thumbs, two);
        assertEquals(MultiFingerProcessResult.SEGMENT_PROCESS_SUCCESS, two.end());
        assertArrayEquals(new int[]{25, 25}, positions(two.segments));
        // The right little finger is declared missing, so three fingers under type 23 give
        // positions 2 to 4.
        device.setMissingFingers(Arrays.asList(FingerPosition.RightLittleFinger));
        Results missing = new Results();
        a910.present(FingerImages.hand(1600, 1500, 31, 260, 120, 220), 1600, 1500);
        device.multiFingerCapture(param(23, 0, 0), missing);
        assertEquals(MultiFingerProcessResult.SEGMENT_PROCESS_SUCCESS, missing.end());
        assertArrayEquals(new int[]{2, 3, 4}, positions(missing.segments));
        device.setMissingFingers(0);
    }

    @Test
    public void slapEndsOnTimeoutMismatchSpoofAndForceStop() throws Exception {
        openA910();
        Results nothing = new Results();
        // Nothing is presented, so the 600 ms duration runs out while end() moves the clock.
        device.multiFingerCapture(param(23, 0, 600), nothing);
        assertEquals(MultiFingerProcessResult.SEGMENT_TIMEOUT_OR_FORCESTOP_END, nothing.end());

        Results kept = new Results();
        byte[] faint = FingerImages.hand(1600, 1500, 11, RIGHT_FOUR);
        // Finger pixels keep a fifth of their distance from 128: 230 becomes 148 and 30 becomes
        // 109, while the 0xFF background stays white.
        for (int i = 0; i < faint.length; i++) {
            // every finger a little below the quality threshold of 40, good enough to be kept
            faint[i] = (byte) ((faint[i] & 0xFF) == 0xFF ? 0xFF : 128 + ((faint[i] & 0xFF) - 128) / 5);
        }
        a910.present(faint, 1600, 1500);
        device.multiFingerCapture(param(23, 0, 1500), kept);
        // The test waits up to 5 s for two segment reports, so a frame is kept before the finger
        // is lifted.
        for (int i = 0; i < 500 && kept.segmentReports < 2; i++) {
            Thread.sleep(10);
        }
        a910.present(FingerImages.blank(1600, 1500), 1600, 1500);
        // The test waits up to 5 s for warning code -2 after the blank frame is shown.
        for (int i = 0; i < 500 && !kept.warnings.contains(-2); i++) {
            Thread.sleep(10);
        }
        // the timeout reports the kept frame, not the last one seen
        assertEquals(MultiFingerProcessResult.SEGMENT_PROCESS_SUCCESS, kept.end());
        assertArrayEquals(faint, kept.image);

        MultiFingerParam three = param(23, 0, 1500);
        // Three fingers with the count check off still end in a count mismatch, which returns the
        // three segments.
        three.setCheckFingerNumber(false);
        Results mismatch = new Results();
        a910.present(FingerImages.hand(1600, 1500, 41, 260, 120, 220), 1600, 1500);
        device.multiFingerCapture(three, mismatch);
        assertEquals(MultiFingerProcessResult.SEGMENT_FINGER_NUMBER_NOT_MATCH_FAIL, mismatch.end());
        assertEquals(3, mismatch.segments.length);

        device.setLfdLevel(1);
        Results spoof = new Results();
        byte[] flat = FingerImages.hand(1600, 1500, 11, RIGHT_FOUR);
        // Finger pixels map v to 110 + (v - 130) / 6, so 230 becomes 126 and 30 becomes 94.
        for (int i = 0; i < flat.length; i++) {
            // a flat cast of the prints: ridges barely darker than valleys
            flat[i] = (byte) ((flat[i] & 0xFF) == 0xFF ? 0xFF : 110 + ((flat[i] & 0xFF) - 130) / 6);
        }
        a910.present(flat, 1600, 1500);
        device.multiFingerCapture(param(23, 0, 0), spoof);
        assertEquals(MultiFingerProcessResult.LFDCHECK_FAIL_END, spoof.end());
        device.setLfdLevel(0);

        Results wrongHand = new Results();
        // A left hand under type 23 with duration 0 never ends by itself. After 500 ms the capture
        // is force-stopped, and the hand mismatch must already have come as a warning.
        a910.present(FingerImages.hand(1600, 1500, 11, LEFT_FOUR), 1600, 1500);
        device.multiFingerCapture(param(23, 0, 0), wrongHand);
        Thread.sleep(500);
        device.forceStopThreadTask();
        assertEquals(MultiFingerProcessResult.CAPTURE_CANCLE, wrongHand.end());
        assertTrue(wrongHand.warnings.contains(MultiFingerProcessResult.SEGMENT_LEFT_RIGHT_HAND_NO_MATCH));
    }

    @Test
    public void rollCompositesTheFramesUntilTheFingerLifts() throws Exception {
        FrameScanner a800 = Host.plug(0x28ED, 0x1032);
        device = Host.open(Host.sdk(), 0);
        Results results = new Results();
        // duration 0: the roll has no timeout and ends when the finger lifts
        device.multiFingerCapture(param(12, 0, 0), results);
        byte[] finger = FingerImages.print(51, 800, 750, 0);
        // Eight strips start at x0 = 0, 100, ..., 700, each up to 250 columns wide; at x0 = 700
        // only 100 columns remain. Each strip keeps its columns' place in the frame.
        for (int x0 = 0; x0 < 800; x0 += 100) {
            // the strip of the finger touching the glass as it rolls left to right
            byte[] strip = FingerImages.blank(800, 750);
            for (int y = 0; y < 750; y++) {
                System.arraycopy(finger, y * 800 + x0, strip, y * 800 + x0, Math.min(250, 800 - x0));
            }
            a800.present(strip, 800, 750);
            int seen = results.frames;
            // The test waits up to 5 s for three more frames, then moves the clock on 1 s before
            // the next strip.
            for (int i = 0; i < 500 && results.frames < seen + 3; i++) {
                Thread.sleep(10);
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        }
        a800.present(FingerImages.blank(800, 750), 800, 750);
        assertEquals(MultiFingerProcessResult.ROLLING_PROCESS_SUCCESS, results.end());
        assertTrue(results.frames > 0);
        assertEquals(800, results.segments[0].nFingerwidth);
        assertTrue(device.verify(com.pelnofen.trustfinger.sdk.SecurityLevel.Level3,
                device.extractFeature(finger, FingerPosition.RightMiddleFinger),
                device.extractFeature(results.segments[0].pSegmentImagePtr, FingerPosition.RightMiddleFinger)).isMatched);

        Results short800 = new Results();
        // With a 300 ms duration and only a blank frame shown, the roll ends in its timeout code.
        device.multiFingerCapture(param(12, 0, 300), short800);
        assertEquals(MultiFingerProcessResult.ROLLING_TIMEOUT_OR_FORCESTOP_FAIL, short800.end());
        // A type-22 slap on this scanner is refused with an exception at call time, not through
        // the callback.
        assertEquals(TrustFingerException.Type.INVALID_PARAM_VALUE,
                assertThrows(TrustFingerException.class, () -> device.multiFingerCapture(param(22, 0, 0), new Results())).getType());
    }

    @Test
    public void lowContrastSlapStepsTheDryLevelDown() throws Exception {
        FrameScanner a900 = Host.plug(0x28ED, 0x1033);
        device = Host.open(Host.sdk(), 0);
        byte[] faint = FingerImages.hand(1600, 1500, 11, RIGHT_FOUR);
        // This is the same flattening as the spoof frame: finger pixels span 94 to 126.
        for (int i = 0; i < faint.length; i++) {
            faint[i] = (byte) ((faint[i] & 0xFF) == 0xFF ? 0xFF : 110 + ((faint[i] & 0xFF) - 130) / 6);
        }
        a900.present(faint, 1600, 1500);
        Results results = new Results();
        device.multiFingerCapture(param(23, 0, 0), results);
        assertEquals(MultiFingerProcessResult.SEGMENT_FINGER_CONTRASTRATIO_TOO_LOW, results.end());
        // Register 5 may change only after the end is reported, so it is polled for up to 5 s
        // while it still reads 55.
        for (int i = 0; i < 100 && a900.registers[5] == 55; i++) {
            Thread.sleep(50);
        }
        assertEquals(a900.wetParameters[4] - 0x0F, a900.registers[5]);
        device.forceStopThreadTask();
        // The capture keeps running after the low-contrast code; the forced stop queues its own
        // end, read here as the second end.
        assertEquals(MultiFingerProcessResult.CAPTURE_CANCLE, results.end());
    }

    @Test
    public void registersDryLevelAndLcdImages() {
        FrameScanner a900 = Host.plug(0x28ED, 0x1033);
        device = Host.open(Host.sdk(), 0);
        assertEquals(0, device.setDevReg(4, 20));
        assertEquals(20, device.getDevReg(4));
        assertEquals(0, device.setDevRegEx(new int[]{-10, 30, 400, 2, 60}));
        assertArrayEquals(new int[]{-10, 30, 400, 2, 60}, device.getDevRegEx());
        // A first value of -100 is refused, where -10 was accepted.
        assertEquals(TrustFingerException.Type.INVALID_PARAM_VALUE,
                assertThrows(TrustFingerException.class, () -> device.setDevRegEx(new int[]{-100, 30, 400, 2, 60})).getType());

        device.setDryFingerLevel(2);
        // Dry level 2 writes 60 - 5 to register 5, where 60 is the last value given to
        // setDevRegEx.
        assertEquals(60 - 5, a900.registers[5]);
        device.getDryFingerLevel();
        device.setDryFingerLevel(0);
        assertEquals(20, a900.registers[4]);

        byte[] picture = new byte[240 * 2];
        Arrays.fill(picture, (byte) 7);
        assertEquals(0, device.downLoadLcdImageParam((byte) 0x30, picture));
        assertArrayEquals(picture, a900.lcdImages.get(0x30));
        assertEquals(0, device.downLoadLcdImageAndShow(picture));
        assertArrayEquals(picture, a900.lcdImages.get(0));
        assertEquals(TrustFingerException.Type.INVALID_PARAM_VALUE,
                assertThrows(TrustFingerException.class, () -> device.downLoadLcdImageParam((byte) 3, picture)).getType());

        Host.reset();
        Host.plug(0x28ED, 0x1023);
        TrustFingerDevice a400 = Host.open(Host.sdk(), 0);
        assertEquals(TrustFingerException.Type.API_NOT_SUPPORTED,
                assertThrows(TrustFingerException.class, () -> a400.getDevReg(3)).getType());
        assertEquals(TrustFingerException.Type.API_NOT_SUPPORTED,
                assertThrows(TrustFingerException.class, () -> a400.downLoadLcdImageAndShow(picture)).getType());
    }
}
