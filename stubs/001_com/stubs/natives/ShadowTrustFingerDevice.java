/*
 * STAND-IN (tests and examples only) for the vendor's libTrustFinger / libTrustFingerAlg natives
 * that part 1's TrustFingerDevice declares. Each works from its inputs: templates and matching hand
 * on to SourceAFIS, images to javax.imageio and the WSQ stand-in codec, measures are plain pixel
 * statistics (stubs.algo), the device key exchange uses the project's TripleDesCipher, and the
 * libusb calls reach the first attached ScannerStandIn.
 */
package stubs.natives;

import com.machinezoo.sourceafis.FingerprintTemplate;
import com.pelnofen.trustfinger.common.TripleDesCipher;
import com.pelnofen.trustfinger.sdk.Result;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.VerifyResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.pelnofen.trustfinger.sdk.SegmentImageDesc;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import stubs.algo.ImageFiles;
import stubs.algo.ImageOps;
import stubs.algo.Segments;
import stubs.algo.Templates;
import stubs.codec.StandInImageContainer;
import stubs.scanner.ScannerStandIn;

@Implements(TrustFingerDevice.class)
public class ShadowTrustFingerDevice {
    static final int SUCCESS = 0;
    static final int DEVICE_NOT_FOUND = -100;
    static final int INVALID_PARAM_VALUE = -900;
    static final int INVALID_DATA = -906;
    private static byte[] pendingKey;
    private static byte[] sessionKey;

    @Implementation
    protected static int initialize() {
        return SUCCESS;
    }

    @Implementation
    protected static int LiveFingerInitialize() {
        return SUCCESS;
    }

    @Implementation
    protected int LiveFingerFree() {
        return SUCCESS;
    }

    // ---- templates and matching ----

    /** A template of the given format from a raw image; FP_BAD_IMAGE when it holds no minutiae. */
    public static Result extract(int format, int position, byte[] raw, int width, int height, int dpi) {
        if (raw == null || raw.length != width * height) {
            return new Result(INVALID_PARAM_VALUE);
        }
        FingerprintTemplate template = Templates.extract(raw, width, height, dpi);
        if (Templates.minutiae(template) == 0) {
            return new Result(Templates.BAD_IMAGE);
        }
        return new Result(SUCCESS, Templates.export(format, template, position, ImageOps.quality(raw, width, height)));
    }

    @Implementation
    protected Result extractFeatureNative(int position, byte[] raw, int width, int height, int dpi) {
        return extract(Templates.OWN, position, raw, width, height, dpi);
    }

    @Implementation
    protected Result extractANSIFeatureNative(int position, byte[] raw, int width, int height, int dpi) {
        return extract(Templates.ANSI, position, raw, width, height, dpi);
    }

    @Implementation
    protected Result extractIsoFeatureNative(int position, byte[] raw, int width, int height, int dpi, boolean iso2011) {
        return extract(iso2011 ? Templates.ISO_2011 : Templates.ISO_2005, position, raw, width, height, dpi);
    }

    @Implementation
    protected Result extractAllFeatureNative(int position, byte[] raw, int width, int height, int dpi, int type) {
        return extract(type, position, raw, width, height, dpi);
    }

    public static VerifyResult verify(int level, byte[] t1, int format1, byte[] t2, int format2) {
        FingerprintTemplate probe = Templates.load(t1, format1);
        FingerprintTemplate candidate = Templates.load(t2, format2);
        if (probe == null || candidate == null) {
            return new VerifyResult(INVALID_DATA, 0, false);
        }
        int score = Templates.score(probe, candidate);
        return new VerifyResult(SUCCESS, score, score >= Templates.threshold(level));
    }

    @Implementation
    protected VerifyResult verifyAllNative(int level, byte[] t1, byte[] t2) {
        return verify(level, t1, Templates.NONE, t2, Templates.NONE);
    }

    @Implementation
    protected VerifyResult verifyAllNative2(int level, byte[] t1, int format1, byte[] t2, int format2) {
        return verify(level, t1, format1, t2, format2);
    }

    /** Keeps the template with the most minutiae, when all three are of one finger. */
    public static Result generalize(byte[] t1, byte[] t2, byte[] t3) {
        byte[][] all = {t1, t2, t3};
        FingerprintTemplate[] loaded = new FingerprintTemplate[3];
        for (int i = 0; i < 3; i++) {
            loaded[i] = Templates.load(all[i], Templates.NONE);
            if (loaded[i] == null) {
                return new Result(INVALID_DATA);
            }
        }
        int best = 0;
        for (int i = 1; i < 3; i++) {
            if (Templates.score(loaded[0], loaded[i]) < Templates.threshold(3)) {
                return new Result(Templates.NOT_SAME_FINGER);
            }
            if (Templates.minutiae(loaded[i]) > Templates.minutiae(loaded[best])) {
                best = i;
            }
        }
        return new Result(SUCCESS, all[best].clone());
    }

    @Implementation
    protected Result generalizeTemplateNative(byte[] t1, byte[] t2, byte[] t3) {
        return generalize(t1, t2, t3);
    }

    @Implementation
    protected int checkFeaFormatNative(byte[] template) {
        return Templates.identify(template);
    }

    // ---- measures ----

    @Implementation
    protected int rawDataQualityNative(byte[] raw, int width, int height, int dpi) {
        return ImageOps.quality(raw, width, height);
    }

    @Implementation
    protected int getNFIQQualityNative(byte[] raw, int width, int height, int dpi) {
        return ImageOps.nfiq(ImageOps.quality(raw, width, height));
    }

    @Implementation
    protected int imageHistogram(byte[] raw) {
        return ImageOps.histogram(raw);
    }

    @Implementation
    protected int avgGrayscale(byte[] raw) {
        return ImageOps.averageGray(raw);
    }

    @Implementation
    protected double contrastRatio(byte[] raw) {
        return ImageOps.contrastRatio(raw);
    }

    @Implementation
    protected int fingerDryWetStatus(byte[] raw, int width, int height) {
        return ImageOps.dryWet(raw, width, height);
    }

    @Implementation
    protected boolean isWhiteImg(byte[] raw, int width, int height) {
        return ImageOps.isWhite(raw);
    }

    /** score 1 and the liveness when the print looks live, score 0 when it does not. */
    @Implementation
    protected Result LiveFingerDetectAI(byte[] raw, int width, int height, int mode) {
        if (raw == null || raw.length != width * height) {
            return new Result(INVALID_PARAM_VALUE);
        }
        return judgeLiveness(ImageOps.liveness(raw, width, height), 5);
    }

    /** Score 1 when the liveness reaches level / 10, so level 0 checks nothing and 5 asks for 0.5. */
    private static Result judgeLiveness(float liveness, int level) {
        return new Result(SUCCESS, liveness >= level / 10f ? 1 : 0, liveness, liveness, null);
    }

    /** The A400's two frames of one touch: the print is as live as the less live of them. */
    @Implementation
    protected Result detectFakeFingerA400(byte[] raw, byte[] raw2, int width, int height, int level) {
        if (raw == null || raw2 == null || raw.length != width * height || raw2.length != width * height) {
            return new Result(INVALID_PARAM_VALUE);
        }
        return judgeLiveness(Math.min(ImageOps.liveness(raw, width, height), ImageOps.liveness(raw2, width, height)), level);
    }

    /** The 0x7000 scanner's 256 x 360 image, raw or in the given compression; the mask is not needed. */
    @Implementation
    protected Result detectFakeFingerA600Cid7000(byte[] data, int level, int compression, int mask) {
        StandInImageContainer.Image image = data == null ? null : compression == ImageFiles.RAW
                ? new StandInImageContainer.Image(data, 256, 360, 500) : ImageFiles.decode(compression, data);
        if (image == null || image.pixels.length != image.width * image.height) {
            return new Result(INVALID_PARAM_VALUE);
        }
        return judgeLiveness(ImageOps.liveness(image.pixels, image.width, image.height), level);
    }

    @Implementation
    protected int setMulitQualityTh(int threshold) {
        return SUCCESS;
    }

    // ---- slap segmentation and rolling (called as MultiFingerProcess passes them) ----

    @Implementation
    protected static int initSegmentNative(byte[] frame, int width, int height) {
        return SUCCESS;
    }

    /**
     * Finds the fingers of a slap frame left to right: error -2 with none, -8 when their number is
     * not the one asked for (10: any), -4 when four fingers show the other hand than asked for.
     */
    @Implementation
    protected static SegmentImageDesc[] SegmentImgNative(byte[] frame, byte[] shown, int width, int height, int type,
                                                         int expected, int liveCheck, int[] found, int cutWidth, int cutHeight,
                                                         int[] deviceParams, int[] error, boolean distortion) {
        System.arraycopy(frame, 0, shown, 0, Math.min(frame.length, shown.length));
        List<Segments.Box> boxes = Segments.find(frame, width, height);
        found[0] = boxes.size();
        error[0] = SUCCESS;
        if (boxes.isEmpty()) {
            error[0] = -2;
        } else if (expected != 10 && boxes.size() != expected) {
            error[0] = -8;
        } else if ((type == 22 || type == 23) && boxes.size() == 4 && Segments.leftHand(boxes) != (type == 22)) {
            error[0] = -4;
        }
        SegmentImageDesc[] descs = new SegmentImageDesc[boxes.size()];
        for (int i = 0; i < descs.length; i++) {
            Segments.Box box = boxes.get(i);
            int[] area = Segments.cut(box, width, height, cutWidth, cutHeight);
            byte[] piece = Segments.crop(frame, width, area);
            descs[i] = new SegmentImageDesc(piece, area[2], area[3], area[0], area[1]);
            descs[i].nFingerCenterX = (box.x0 + box.x1) / 2;
            descs[i].nFingerCenterY = (box.y0 + box.y1) / 2;
            descs[i].nQuality = ImageOps.quality(piece, area[2], area[3]);
            descs[i].nContrastRatio = (int) Math.round(ImageOps.contrastRatio(Segments.ink(piece)));
            descs[i].lfdLiveScore = ImageOps.liveness(piece, area[2], area[3]);
        }
        return descs;
    }

    @Implementation
    protected static int initRollingNative(int width, int height) {
        Segments.startRoll(width, height);
        return SUCCESS;
    }

    /** Called as (frame, out, width, height): the frame with its light background made white. */
    @Implementation
    protected static int QuickDeleteBackground(byte[] frame, byte[] out, int width, int height) {
        return deleteBackground(frame, out, width, height, 200);
    }

    /** As QuickDeleteBackground; the extra argument is the gray level from which pixels are background. */
    @Implementation
    protected static int QuickDeleteBackground2(byte[] frame, byte[] out, int width, int height, int background) {
        return deleteBackground(frame, out, width, height, background);
    }

    private static int deleteBackground(byte[] frame, byte[] out, int width, int height, int background) {
        if (frame == null || out == null || frame.length < width * height || out.length < width * height) {
            return INVALID_PARAM_VALUE;
        }
        for (int i = 0; i < width * height; i++) {
            out[i] = (frame[i] & 0xFF) < background ? frame[i] : (byte) 0xFF;
        }
        return SUCCESS;
    }

    /**
     * Called as (frame, result, width, height, work, status): adds a one-finger frame to the roll
     * (status 0), status 1 when the finger has lifted, -2 when several fingers are down; the roll
     * so far goes to result and comes back as one full-frame descriptor.
     */
    @Implementation
    protected static SegmentImageDesc[] RollingImgNative(byte[] frame, byte[] result, int width, int height, int[] work, int[] status) {
        List<Segments.Box> boxes = Segments.find(frame, width, height);
        byte[] rolled;
        if (boxes.isEmpty()) {
            status[0] = 1;
            rolled = Segments.rolled();
        } else if (boxes.size() > 1) {
            status[0] = -2;
            rolled = Segments.rolled();
        } else {
            status[0] = SUCCESS;
            rolled = Segments.roll(frame, width, height);
        }
        if (rolled == null) {
            return null;
        }
        System.arraycopy(rolled, 0, result, 0, Math.min(rolled.length, result.length));
        SegmentImageDesc desc = new SegmentImageDesc(rolled, width, height, 0, 0);
        desc.nQuality = ImageOps.quality(rolled, width, height);
        return new SegmentImageDesc[]{desc};
    }

    // ---- images ----

    @Implementation
    protected byte[] raw2Bmp(byte[] raw, int width, int height, int dpi, int color) {
        return raw == null || raw.length != width * height ? null : ImageFiles.toBmp(raw, width, height, dpi, color);
    }

    @Implementation
    protected byte[] bmp2Raw(byte[] bmp) {
        StandInImageContainer.Image image = ImageFiles.fromBmp(bmp);
        return image == null ? null : image.pixels;
    }

    /** Called as (data, compression, width, height): decodes and brings it to width x height. */
    @Implementation
    protected byte[] convert2Raw(byte[] data, int compression, int width, int height) {
        StandInImageContainer.Image image = ImageFiles.decode(compression, data);
        if (image == null) {
            return null;
        }
        if (image.width == width && image.height == height) {
            return image.pixels;
        }
        return ImageOps.resize(image.pixels, image.width, image.height, width, height);
    }

    @Implementation
    protected static byte[] convertImage(byte[] data, int from, int to, int[] width, int[] height, int[] dpi, int[] length, double[] quality) {
        if (from == ImageFiles.RAW) {
            if (data.length < width[0] * height[0]) {
                return null;
            }
            byte[] encoded = ImageFiles.encode(to, data, width[0], height[0], dpi[0], quality[0]);
            length[0] = encoded == null ? 0 : encoded.length;
            return encoded;
        }
        StandInImageContainer.Image image = ImageFiles.decode(from, data);
        if (image == null) {
            return null;
        }
        width[0] = image.width;
        height[0] = image.height;
        dpi[0] = image.dpi;
        length[0] = image.pixels.length;
        return image.pixels;
    }

    @Implementation
    protected static int ChangeImageSizeNative(byte[] raw, byte[] out, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        if (raw == null || raw.length < srcWidth * srcHeight || out.length < dstWidth * dstHeight) {
            return INVALID_PARAM_VALUE;
        }
        byte[] resized = ImageOps.resize(raw, srcWidth, srcHeight, dstWidth, dstHeight);
        System.arraycopy(resized, 0, out, 0, resized.length);
        return dstWidth * dstHeight;
    }

    @Implementation
    protected static int detectImageNoise(byte[] raw, byte[] out, int width, int height) {
        if (raw == null || raw.length < width * height) {
            return INVALID_PARAM_VALUE;
        }
        ImageOps.median3(raw, out, width, height);
        return SUCCESS;
    }

    @Implementation
    protected byte[] imgPadding(byte[] raw, int width, int height, int padWidth, int padHeight) {
        return ImageOps.pad(raw, width, height, padWidth, padHeight);
    }

    /** Brings the sensor frame (bkWidth x bkHeight) to the image size; the calibration table is not needed. */
    @Implementation
    protected Result rawCalibrateOpencvWH(byte[] frame, int frameWidth, int frameHeight, byte[] calibration, int width, int height) {
        if (frame == null || frame.length < frameWidth * frameHeight) {
            return new Result(INVALID_PARAM_VALUE);
        }
        return new Result(SUCCESS, ImageOps.resize(frame, frameWidth, frameHeight, width, height));
    }

    /** The A600's 640 x 500 sensor frame brought to width x height (part 2's rawCalibrate too). */
    public static Result calibrate(byte[] frame, int width, int height) {
        if (frame == null || frame.length != 640 * 500) {
            return new Result(INVALID_PARAM_VALUE);
        }
        return new Result(SUCCESS, ImageOps.resize(frame, 640, 500, width, height));
    }

    @Implementation
    protected Result rawCalibrate(byte[] frame, int width, int height) {
        return calibrate(frame, width, height);
    }

    /** The frame flat-fielded against the empty sensor's sample frame, then calibrated. */
    @Implementation
    protected Result rawCalibrateAuto(byte[] frame, byte[] sample, int width, int height) {
        if (frame == null || sample == null || sample.length != frame.length) {
            return new Result(INVALID_PARAM_VALUE);
        }
        return calibrate(ImageOps.flatField(frame, sample), width, height);
    }

    @Implementation
    protected static byte[] wsqEncodeStream(byte[] raw, int width, int height, double rate, int dpi, String name) {
        if (raw == null || raw.length < width * height) {
            return null;
        }
        return StandInImageContainer.encode(StandInImageContainer.WSQ, raw, width, height, dpi);
    }

    @Implementation
    protected static byte[] wsqDecodeStream(byte[] data, int length, int[] info) {
        StandInImageContainer.Image image = StandInImageContainer.decode(StandInImageContainer.WSQ, Arrays.copyOf(data, length));
        if (image == null) {
            return null;
        }
        info[0] = image.width;
        info[1] = image.height;
        info[2] = image.dpi;
        info[3] = 8;
        return image.pixels;
    }

    /** An ISO 19794-4 (format 1) or ANSI 381 (format 2) record; WSQ input is already encoded. */
    @Implementation
    protected Result raw2ISOOrANSI(byte[] data, int width, int height, int position, int dpi, int unit, int compression,
                                   float scale, int quality, int format, boolean iso2011) {
        if (data == null) {
            return new Result(INVALID_PARAM_VALUE);
        }
        byte[] image = data;
        if (compression != ImageFiles.RAW && compression != ImageFiles.WSQ) {
            image = ImageFiles.encode(compression, data, width, height, dpi, 90);
        } else if (compression == ImageFiles.RAW && data.length != width * height) {
            image = null;
        }
        if (image == null) {
            return new Result(INVALID_PARAM_VALUE);
        }
        return new Result(SUCCESS, ImageFiles.fingerImageRecord(image, width, height, position, dpi, unit, compression, quality, format, iso2011));
    }

    // ---- device key exchange: the host's 32 random bytes carry the session key ----

    @Implementation
    protected static int DeviceEncodeInit(byte[] key) {
        new SecureRandom().nextBytes(key);
        pendingKey = key.clone();
        sessionKey = null;
        return SUCCESS;
    }

    /** The scanner's answer is the host's block encrypted with the key it carries. */
    @Implementation
    protected static int DeviceEncode(byte[] answer) {
        if (pendingKey == null) {
            return -1;
        }
        byte[] key = Arrays.copyOf(pendingKey, 24);
        byte[] plain = TripleDesCipher.getInstance().decrypt(key, answer);
        if (!Arrays.equals(plain, pendingKey)) {
            return -1;
        }
        sessionKey = key;
        return SUCCESS;
    }

    @Implementation
    protected static int DeviceDecodeData(byte[] data, byte[] out, int length) {
        if (sessionKey == null || length % 8 != 0) {
            return -1;
        }
        byte[] plain = TripleDesCipher.getInstance().decrypt(sessionKey, Arrays.copyOf(data, length));
        if (plain == null) {
            return -1;
        }
        System.arraycopy(plain, 0, out, 0, length);
        return SUCCESS;
    }

    // ---- libusb: the first attached scanner ----

    @Implementation
    protected int libUsbDetectNative() {
        return ScannerStandIn.first() == null ? DEVICE_NOT_FOUND : SUCCESS;
    }

    @Implementation
    protected int libUsbOpenNative() {
        return ScannerStandIn.first() == null ? DEVICE_NOT_FOUND : SUCCESS;
    }

    @Implementation
    protected int libUsbCloseNative() {
        return SUCCESS;
    }

    @Implementation
    protected int libUsbGetMatchPid() {
        ScannerStandIn scanner = ScannerStandIn.first();
        return scanner == null ? -1 : scanner.productId;
    }

    /** Fills the whole buffer, as the callers size it, from the scanner's reply. */
    @Implementation
    protected byte[] libUsbReadNative(byte[] buf, int lengthOrTimeout, int timeoutOrLength) {
        ScannerStandIn scanner = ScannerStandIn.first();
        int done = 0;
        while (scanner != null && done < buf.length) {
            int n = scanner.read(buf, done, buf.length - done);
            if (n <= 0) {
                break;
            }
            done += n;
        }
        return buf;
    }

    @Implementation
    protected int libUsbWriteNative(byte[] buf, int lengthOrTimeout, int timeoutOrLength) {
        ScannerStandIn scanner = ScannerStandIn.first();
        return scanner == null ? -1 : scanner.write(buf, buf.length);
    }

    @Implementation
    protected int powerOn() {
        return power(true);
    }

    @Implementation
    protected int powerOff() {
        return power(false);
    }

    private static int power(boolean on) {
        ScannerStandIn scanner = ScannerStandIn.first();
        if (scanner == null) {
            return DEVICE_NOT_FOUND;
        }
        scanner.setPowered(on);
        return SUCCESS;
    }

    /** Forgets the session key: a fresh process for the next test. */
    public static void reset() {
        pendingKey = null;
        sessionKey = null;
    }
}
