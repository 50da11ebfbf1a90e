/*
 * STAND-IN (tests and examples only) for the natives of part 2's own TrustFingerDevice (the
 * vendor's libTrustFinger / libTrustFingerAlg of the classic A400/A600 API). It hands on to the
 * same stand-in work as part 1's shadow: SourceAFIS templates, the BMP writer, the finger image
 * record writer and the plain quality measure.
 */
package stubs.classic;

import com.pelnofen.trustfinger.sdk.Result;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.VerifyResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.algo.ImageFiles;
import stubs.algo.ImageOps;
import stubs.algo.Templates;
import stubs.codec.StandInImageContainer;
import stubs.natives.ShadowTrustFingerDevice;

@Implements(TrustFingerDevice.class)
public class ShadowClassicTrustFingerDevice {
    private static final int INVALID_PARAM_VALUE = -900;

    @Implementation
    protected Result extractFeatureNative(int position, byte[] raw, int width, int height, int dpi) {
        return ShadowTrustFingerDevice.extract(Templates.OWN, position, raw, width, height, dpi);
    }

    @Implementation
    protected Result extractANSIFeatureNative(int position, byte[] raw, int width, int height, int dpi) {
        return ShadowTrustFingerDevice.extract(Templates.ANSI, position, raw, width, height, dpi);
    }

    @Implementation
    protected Result extractIsoFeatureNative(int position, byte[] raw, int width, int height, int dpi) {
        return ShadowTrustFingerDevice.extract(Templates.ISO_2005, position, raw, width, height, dpi);
    }

    @Implementation
    protected VerifyResult verifyAllNative(int level, byte[] t1, byte[] t2) {
        return ShadowTrustFingerDevice.verify(level, t1, Templates.NONE, t2, Templates.NONE);
    }

    @Implementation
    protected Result generalizeTemplateNative(byte[] t1, byte[] t2, byte[] t3) {
        return ShadowTrustFingerDevice.generalize(t1, t2, t3);
    }

    @Implementation
    protected int checkFeaFormatNative(byte[] template) {
        return Templates.identify(template);
    }

    @Implementation
    protected int rawDataQualityNative(byte[] raw, int width, int height, int dpi) {
        return raw == null || raw.length != width * height ? INVALID_PARAM_VALUE : ImageOps.quality(raw, width, height);
    }

    @Implementation
    protected byte[] raw2Bmp(byte[] raw, int width, int height, int dpi) {
        return raw == null || raw.length != width * height ? null : ImageFiles.toBmp(raw, width, height, dpi, 0);
    }

    @Implementation
    protected byte[] bmp2Raw(byte[] bmp) {
        StandInImageContainer.Image image = ImageFiles.fromBmp(bmp);
        return image == null ? null : image.pixels;
    }

    /** The A600's 640 x 500 sensor frame brought to the description's image size. */
    @Implementation
    protected Result rawCalibrate(byte[] frame, int width, int height) {
        return ShadowTrustFingerDevice.calibrate(frame, width, height);
    }

    @Implementation
    protected Result raw2ISO(byte[] raw, int width, int height, int position, int dpi, int compression) {
        return record(raw, width, height, position, dpi, compression, 1);
    }

    @Implementation
    protected Result raw2ANSI(byte[] raw, int width, int height, int position, int dpi, int compression) {
        return record(raw, width, height, position, dpi, compression, 2);
    }

    private static Result record(byte[] raw, int width, int height, int position, int dpi, int compression, int format) {
        if (raw == null || raw.length != width * height) {
            return new Result(INVALID_PARAM_VALUE);
        }
        byte[] image = compression == ImageFiles.RAW ? raw : ImageFiles.encode(compression, raw, width, height, dpi, 90);
        if (image == null) {
            return new Result(INVALID_PARAM_VALUE);
        }
        int quality = ImageOps.quality(raw, width, height);
        return new Result(0, ImageFiles.fingerImageRecord(image, width, height, position, dpi, 1, compression, quality, format, false));
    }
}
