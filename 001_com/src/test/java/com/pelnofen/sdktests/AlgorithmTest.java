/*
 * Exercises the image conversion, template, verify and measurement calls of an opened
 * TrustFingerDevice on synthetic prints. Each test starts from setUp, which resets the Host, plugs
 * one scanner and opens it at index 0, so tests share no state. The capture-based extract
 * overloads read the frame last given to scanner.present, while the overloads taking a byte array
 * work on that array. Failures are checked by the TrustFingerException.Type they carry, through
 * the error helper.
 */
package com.pelnofen.sdktests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnofen.trustfinger.common.CommonUtil;
import com.pelnofen.trustfinger.common.TripleDesCipher;
import com.pelnofen.trustfinger.sdk.ContextHelper;
import com.pelnofen.trustfinger.sdk.FingerPosition;
import com.pelnofen.trustfinger.sdk.ImgCompressAlg;
import com.pelnofen.trustfinger.sdk.ScannerImageInfo;
import com.pelnofen.trustfinger.sdk.SecurityLevel;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerException;
import com.pelnofen.trustfinger.sdk.VerifyResult;
import com.rentafen.nfiq2.Nfiq2Native;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubs.algo.ImageOps;
import stubs.scanner.FrameScanner;

/** Conversion, templates, verify and measures on an opened A400 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlgorithmTest {
    /**
     * Pixel width and height of every print built here. A raw frame is one byte per pixel in rows,
     * so W * H = 92160 bytes.
     */
    private static final int W = 256;
    private static final int H = 360;
    private FrameScanner scanner;
    private TrustFingerDevice device;
    private byte[] finger;

    /**
     * Resets the host and plugs vendor 0x28ED, product 0x1023. It opens that scanner at index 0
     * and builds print number 1 with a last argument of 0.
     */
    @Before
    public void setUp() {
        Host.reset();
        scanner = Host.plug(0x28ED, 0x1023);
        device = Host.open(Host.sdk(), 0);
        finger = FingerImages.print(1, W, H, 0);
    }

    /**
     * Returns only the exception's type, so each test can compare it with the expected
     * TrustFingerException.Type.
     */
    private static TrustFingerException.Type error(org.junit.function.ThrowingRunnable call) {
        return assertThrows(TrustFingerException.class, call).getType();
    }

    @Test
    public void imagesConvertBothWays() {
        // Raw to BMP and back, and raw to WSQ and back, must both return the exact pixels.
        assertArrayEquals(finger, device.bmpToRaw(device.rawToBmp(finger, W, H, 500)));
        assertArrayEquals(finger, device.wsq2Raw(device.rawToWsq(finger, W, H, 500)).getRawData());
        // Each of these formats must round-trip pixel for pixel and keep the 500 dpi given on the
        // way in. The format name labels a failing assertion.
        for (ImgCompressAlg lossless : new ImgCompressAlg[]{ImgCompressAlg.PNG, ImgCompressAlg.COMPRESSED_WSQ, ImgCompressAlg.COMPRESSED_JPEG2000}) {
            ScannerImageInfo back = device.allImageToRaw(device.rawToAllImage(finger, W, H, 500, lossless), lossless);
            assertArrayEquals(lossless.name(), finger, back.getRawData());
            assertEquals(500, back.getResolution());
        }
        // JPEG is checked only for width, height and resolution; its pixels are not compared.
        ScannerImageInfo jpeg = device.allImageToRaw(device.rawToAllImage(finger, W, H, 500, ImgCompressAlg.COMPRESSED_JPEG),
                ImgCompressAlg.COMPRESSED_JPEG);
        assertEquals(W, jpeg.getWidth());
        assertEquals(H, jpeg.getHeight());
        assertEquals(500, jpeg.getResolution());
        // rawToAllImage does not produce the uncompressed format, and three bytes are no valid
        // PNG. Both calls answer null rather than throwing.
        assertNull(device.rawToAllImage(finger, W, H, 500, ImgCompressAlg.UNCOMPRESSED_NO_BIT_PACKING));
        assertNull(device.allImageToRaw(new byte[]{1, 2, 3}, ImgCompressAlg.PNG));

        // The finger position code must sit at byte 32 + 4 = 36 of the uncompressed ISO record.
        byte[] iso = device.rawToISO(finger, W, H, 500, FingerPosition.RightThumb, ImgCompressAlg.UNCOMPRESSED_NO_BIT_PACKING);
        assertEquals(FingerPosition.RightThumb.getPosition(), iso[32 + 4]);
        assertEquals("FIR", new String(device.rawToISO_2011(finger, W, H, 500, FingerPosition.RightThumb, ImgCompressAlg.PNG), 0, 3));
        byte[] iso2011 = device.rawToISO_2011(finger, W, H, 500, FingerPosition.RightThumb, ImgCompressAlg.UNCOMPRESSED_NO_BIT_PACKING);
        // With no compression, the 2011 record ends in the raw pixels, which start after 16 + 46 =
        // 62 header bytes.
        assertArrayEquals(finger, java.util.Arrays.copyOfRange(iso2011, 16 + 46, iso2011.length));
        byte[] ansi = device.rawToANSI(finger, W, H, 500, FingerPosition.LeftThumb, ImgCompressAlg.UNCOMPRESSED_NO_BIT_PACKING);
        // The ANSI record likewise ends with the W * H pixel bytes.
        assertArrayEquals(finger, java.util.Arrays.copyOfRange(ansi, ansi.length - finger.length, ansi.length));
        // Ten bytes cannot hold a 256 by 360 frame, so the call fails with INVALID_PARAM_VALUE.
        assertEquals(TrustFingerException.Type.INVALID_PARAM_VALUE,
                error(() -> device.rawToISO(new byte[10], W, H, 500, FingerPosition.RightThumb, ImgCompressAlg.UNCOMPRESSED_NO_BIT_PACKING)));

        // Resizing to 128 by 180 must give exactly 128 * 180 = 23040 bytes.
        byte[] small = device.fixedImageSize(finger, W, H, 128, 180);
        assertEquals(128 * 180, small.length);
        // Flips the top bit of the pixel at row 100, column 100 (index 100 * 256 + 100 = 25700).
        // eraseImageNoise must bring it back within 40 grey levels of the original.
        byte[] speckled = finger.clone();
        speckled[100 * W + 100] = (byte) (finger[100 * W + 100] ^ 0x80);
        assertEquals(finger[100 * W + 100], device.eraseImageNoise(speckled)[100 * W + 100], 40);
    }

    @Test
    public void wsqRulesAndDpiSnapping() {
        // A fifth argument of 3 is rejected, as is a five-byte frame with 0, and an empty WSQ
        // stream cannot be decoded.
        assertEquals(TrustFingerException.Type.INVALID_PARAM_VALUE, error(() -> device.rawToWsq(finger, W, H, 500, 3)));
        assertEquals(TrustFingerException.Type.INVALID_PARAM_VALUE, error(() -> device.rawToWsq(new byte[5], W, H, 500, 0)));
        assertEquals(TrustFingerException.Type.INVALID_PARAM_VALUE, error(() -> device.wsq2Raw(new byte[0])));
        // A WSQ made at 1200 dpi decodes as 1000 dpi, and 1000 dpi is kept as it is.
        assertEquals(1000, device.wsq2Raw(device.rawToWsq(finger, W, H, 1200, 2)).getResolution());
        assertEquals(1000, device.wsq2Raw(device.rawToWsq(finger, W, H, 1000, 1)).getResolution());
    }

    @Test
    public void templatesOfEachFormatAreToldApart() {
        // The capture-based extract calls read this frame, and the others are given finger
        // directly, so all six templates come from the same image.
        scanner.present(finger, W, H);
        byte[] own = device.extractFeature(FingerPosition.RightIndexFinger);
        byte[] iso = device.extractISOFeature(FingerPosition.RightIndexFinger);
        byte[] iso2011 = device.extractISOFeature_2011(finger, FingerPosition.RightIndexFinger);
        byte[] ansi = device.extractANSIFeature(FingerPosition.RightIndexFinger);
        byte[] fmc = device.extractFmccFeature(finger, FingerPosition.RightIndexFinger);
        byte[] fmccs = device.extractFMCCSFeature(finger, FingerPosition.RightIndexFinger);
        int[] formats = {device.checkFeaFormat(own), device.checkFeaFormat(iso), device.checkFeaFormat(iso2011),
                device.checkFeaFormat(ansi), device.checkFeaFormat(fmc), device.checkFeaFormat(fmccs)};
        // The six formats must get six different codes from checkFeaFormat. Five arbitrary bytes
        // get 0, the code for no known format.
        assertEquals(6, java.util.Arrays.stream(formats).distinct().count());
        assertEquals(0, device.checkFeaFormat(new byte[]{1, 2, 3, 4, 5}));
        // getMNPoint must equal byte 27 of the ISO template from the same image and exceed 10 for
        // this print.
        assertEquals(iso[27], device.getMNPoint(finger, FingerPosition.RightIndexFinger));
        assertTrue(device.getMNPoint(finger, FingerPosition.RightIndexFinger) > 10);
        // A blank frame gives FP_BAD_IMAGE, while a nine-byte frame fails with
        // INVALID_PARAM_VALUE.
        assertEquals(TrustFingerException.Type.FP_BAD_IMAGE,
                error(() -> device.extractFeature(FingerImages.blank(W, H), FingerPosition.RightIndexFinger)));
        assertEquals(TrustFingerException.Type.INVALID_PARAM_VALUE, error(() -> device.extractISOFeature(new byte[9], FingerPosition.RightIndexFinger)));

        byte[] second = device.extractFeature(FingerImages.print(1, W, H, 5), FingerPosition.RightIndexFinger);
        byte[] third = device.extractFeature(FingerImages.print(1, W, H, -5), FingerPosition.RightIndexFinger);
        // Three impressions of print 1 merge into a template of the same format as the first.
        // Putting print 2 in the set makes generalizeTemplate refuse with
        // GENERALIZE_TEMPLATE_FAIL_NOT_SAME_FINGER.
        byte[] merged = device.generalizeTemplate(own, second, third);
        assertEquals(device.checkFeaFormat(own), device.checkFeaFormat(merged));
        byte[] other = device.extractFeature(FingerImages.print(2, W, H, 0), FingerPosition.RightIndexFinger);
        assertEquals(TrustFingerException.Type.GENERALIZE_TEMPLATE_FAIL_NOT_SAME_FINGER,
                error(() -> device.generalizeTemplate(own, second, other)));
    }

    @Test
    public void verifyMatchesTheSameFingerAcrossFormats() {
        // Enrols from one impression and compares it with a second impression of print 1 (last
        // argument 6), then with print 2. The matching pair must score higher than the
        // non-matching one.
        scanner.present(finger, W, H);
        byte[] enrolled = device.extractFeature(FingerPosition.RightIndexFinger);
        scanner.present(FingerImages.print(1, W, H, 6), W, H);
        byte[] again = device.extractFeature(FingerPosition.RightIndexFinger);
        VerifyResult same = device.verify(SecurityLevel.Level3, enrolled, again);
        assertTrue(same.isMatched);
        VerifyResult other = device.verify(SecurityLevel.Level3, enrolled,
                device.extractFeature(FingerImages.print(2, W, H, 0), FingerPosition.RightIndexFinger));
        assertFalse(other.isMatched);
        assertTrue(same.score > other.score);

        // Cross-format verify takes each template with its own format code. Labelling the ISO
        // template with the ANSI code gives FP_INVALID_DATA, and a null template gives
        // INVALID_PARAM_VALUE.
        byte[] iso = device.extractISOFeature(finger, FingerPosition.RightIndexFinger);
        byte[] ansi = device.extractANSIFeature(FingerImages.print(1, W, H, 6), FingerPosition.RightIndexFinger);
        VerifyResult mixed = device.verify(SecurityLevel.Level3, iso, device.checkFeaFormat(iso), ansi, device.checkFeaFormat(ansi));
        assertTrue(mixed.isMatched);
        assertEquals(TrustFingerException.Type.FP_INVALID_DATA,
                error(() -> device.verify(SecurityLevel.Level3, iso, device.checkFeaFormat(ansi), ansi, device.checkFeaFormat(ansi))));
        assertEquals(TrustFingerException.Type.INVALID_PARAM_VALUE, error(() -> device.verify(SecurityLevel.Level1, null, ansi)));
        // a narrow strip of the finger shares few minutiae: enough at the lowest level, not at the highest
        byte[] strip = FingerImages.blank(W, H);
        // Copies rows 100 to 159 (60 * W bytes starting at offset 100 * W) of the second
        // impression into an otherwise blank frame.
        System.arraycopy(FingerImages.print(1, W, H, 6), 100 * W, strip, 100 * W, 60 * W);
        byte[] partial = device.extractFeature(strip, FingerPosition.RightIndexFinger);
        assertTrue(device.verify(SecurityLevel.Level1, enrolled, partial).isMatched);
        assertFalse(device.verify(SecurityLevel.Level5, enrolled, partial).isMatched);
    }

    @Test
    public void aClearPrintMeasuresBetterThanABlankOrSmudgedFrame() {
        // smudge is a flat grey of 90 with no ridges. blank must average 255, as asserted below.
        byte[] blank = FingerImages.blank(W, H);
        byte[] smudge = new byte[W * H];
        java.util.Arrays.fill(smudge, (byte) 90);
        // The print must score at least 50, the blank exactly 0 and the flat frame under 20.
        assertTrue(device.rawDataQuality(finger) >= 50);
        assertEquals(0, device.rawDataQuality(blank));
        assertTrue(device.rawDataQuality(smudge) < 20);
        assertTrue(device.bmpDataQuality(device.rawToBmp(finger, W, H, 500)) >= 50);
        // For NFIQ the lower score is the better one, so the print must score below the smudge.
        assertTrue(device.getNfiqScore(finger) < device.getNfiqScore(smudge));
        // The blank frame's histogram measure is 1, while the print's must exceed 100.
        assertEquals(1, device.getImageHistogram(blank));
        assertTrue(device.getImageHistogram(finger) > 100);
        assertEquals(255, device.getAvgGrayscale(blank));
        assertTrue(device.getContrastRatio(finger) > device.getContrastRatio(smudge));
        // Dry/wet status only has to differ between the two frames. Liveness with 3 must score the
        // print higher, and with 0 it gives the smudge status 1.
        assertNotEquals(device.getFingerDryWetStatus(finger, W, H), device.getFingerDryWetStatus(smudge, W, H));
        assertTrue(device.getFingerLiveness(finger, 3).score > device.getFingerLiveness(smudge, 3).score);
        assertEquals(1, device.getFingerLiveness(smudge, 0).status);
        // Seven bytes and null are both rejected with INVALID_PARAM_VALUE rather than measured.
        assertEquals(TrustFingerException.Type.INVALID_PARAM_VALUE, error(() -> device.rawDataQuality(new byte[7])));
        assertEquals(TrustFingerException.Type.INVALID_PARAM_VALUE, error(() -> device.getImageHistogram(null)));
    }

    @Test
    public void calibrationFakeFingerAndBackgroundCallsWorkFromThePixels() {
        // rawCalibrate must only resize the 640 by 500 frame to W by H, matching ImageOps.resize
        // exactly.
        byte[] sensor = FingerImages.print(2, 640, 500, 0);
        assertArrayEquals(ImageOps.resize(sensor, 640, 500, W, H), (byte[]) device.rawCalibrate(sensor, W, H).data);
        // sample is 100 in its first half and 200 in its second; shaded is each sample pixel
        // halved, giving 50 and 100.
        byte[] sample = new byte[640 * 500];
        byte[] shaded = new byte[640 * 500];
        for (int i = 0; i < sample.length; i++) {
            sample[i] = (byte) (i < sample.length / 2 ? 100 : 200);
            shaded[i] = (byte) ((sample[i] & 0xFF) / 2);
        }
        // shaded is the same fraction of sample in both halves, so auto-calibration must give 127
        // in every pixel.
        byte[] even = new byte[W * H];
        java.util.Arrays.fill(even, (byte) 127);
        assertArrayEquals(even, (byte[]) device.rawCalibrateAuto(shaded, sample, W, H).data);
        // A three-byte sample gives error -900 in the result instead of an exception.
        assertEquals(-900, device.rawCalibrateAuto(shaded, new byte[3], W, H).error);

        byte[] blank = FingerImages.blank(W, H);
        // Two identical frames score 1 and a frame against a blank scores 0. A null second frame
        // gives error -900.
        assertEquals(1, device.detectFakeFingerA400(finger, finger, W, H, 3).score);
        assertEquals(0, device.detectFakeFingerA400(finger, blank, W, H, 3).score);
        assertEquals(-900, device.detectFakeFingerA400(finger, null, W, H, 3).error);
        // The A600 check takes an encoded image; a PNG of the blank frame scores 0.
        assertEquals(1, device.detectFakeFingerA600Cid7000(finger, 3, 0, 0).score);
        assertEquals(0, device.detectFakeFingerA600Cid7000(device.rawToAllImage(blank, W, H, 500, ImgCompressAlg.PNG), 3, 7, 0).score);

        // Pixels darker than the threshold 150 are copied and the rest set to 0xFF. A pixel of 149
        // stays 149, while one of 150 becomes 255.
        byte[] out = new byte[W * H];
        assertEquals(0, TrustFingerDevice.QuickDeleteBackground2(finger, out, W, H, 150));
        for (int i = 0; i < out.length; i++) {
            assertEquals((finger[i] & 0xFF) < 150 ? finger[i] : (byte) 0xFF, out[i]);
        }
        // A one-byte output buffer is too small for W * H pixels and gives -900.
        assertEquals(-900, TrustFingerDevice.QuickDeleteBackground2(finger, new byte[1], W, H, 150));
    }

    @Test
    public void nfiq2ScoresOnceItsModelIsLoaded() throws Exception {
        // The engine is fetched first. The score stays NFIQ2_NOT_INIT until the model is ready, so
        // it is polled up to 100 times, 20 ms apart, about two seconds in all.
        Nfiq2Native engine = ContextHelper.instance().nfiq2();
        int score = Nfiq2Native.NFIQ2_NOT_INIT;
        for (int i = 0; i < 100 && score == Nfiq2Native.NFIQ2_NOT_INIT; i++) {
            Thread.sleep(20);
            score = device.getNfiq2Score(finger);
        }
        assertTrue(score > device.getNfiq2Score(FingerImages.blank(W, H)));
        // Model loading must leave a byte-for-byte copy of the asset in the app's files directory.
        File model = new File(Host.app().getFilesDir(), "nist_plain_tir-ink.yaml");
        assertArrayEquals(Host.app().getAssets().open("nist_plain_tir-ink.yaml").readAllBytes(), Files.readAllBytes(model.toPath()));
        // A newly built Nfiq2Native has loaded no model, so it answers NFIQ2_NOT_INIT.
        assertEquals(Nfiq2Native.NFIQ2_NOT_INIT, new Nfiq2Native(Host.app()).nfiq2Quality(finger, W, H, 500));
    }

    @Test
    public void commonUtilAndTripleDes() throws Exception {
        // Starting at index 1 and taking 3 bytes reads 1, 2 and 4, giving 7; the leading 9 is
        // skipped.
        assertEquals(7, CommonUtil.calculateLRC(new byte[]{9, 1, 2, 4}, 1, 3));
        // Low byte first: 0x34 then 0x12 reads as 0x1234.
        assertEquals(0x1234, CommonUtil.calcLittleEndian(new byte[]{0x34, 0x12}));
        // intToBytes and bytesToInt must round-trip a negative number.
        assertEquals(-123456, CommonUtil.bytesToInt(CommonUtil.intToBytes(-123456), 0));
        // Each byte prints as two upper-case hex digits and a space, trailing space included.
        assertEquals("0A FF ", CommonUtil.bytes2HexString(new byte[]{10, -1}));
        // The empty middle array adds nothing to the merge.
        assertArrayEquals(new byte[]{1, 2, 3}, CommonUtil.mergeArray(new byte[]{1}, new byte[0], new byte[]{2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, CommonUtil.getMergeBytes(new byte[]{1}, new byte[]{2, 3}));
        // Sums 2 bytes from index 0 as unsigned values: 255 + 255 = 510 = 0x1FE. The 5 lies
        // outside the range.
        assertEquals(0x1FE, CommonUtil.checkSum(new byte[]{-1, -1, 5}, 0, 2));
        File file = new File(Host.app().getFilesDir(), "data.bin");
        CommonUtil.saveData(file, finger);
        assertArrayEquals(finger, CommonUtil.getDataFromFile(file.getPath()));
        assertEquals(W, CommonUtil.convert8bit(finger, W, H).getWidth());

        // A 24-byte key, with a 16-byte message that fills two whole 8-byte blocks.
        byte[] key = "0123456789abcdefghijklmn".getBytes();
        byte[] data = "sixteen byte msg".getBytes();
        byte[] secret = TripleDesCipher.getInstance().encrypt(key, data);
        assertFalse(java.util.Arrays.equals(data, secret));
        assertArrayEquals(data, TripleDesCipher.getInstance().decrypt(key, secret));
        // Decrypting with another key yields different bytes rather than an error, while a null
        // key gives null.
        assertFalse(java.util.Arrays.equals(data, TripleDesCipher.getInstance().decrypt("nmlkjihgfedcba9876543210".getBytes(), secret)));
        assertNull(TripleDesCipher.getInstance().decrypt(null, secret));
    }
}
