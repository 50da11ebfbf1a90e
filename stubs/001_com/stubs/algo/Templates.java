/*
 * STAND-IN (tests and examples only): the vendor's template extractor and matcher, handed on to
 * SourceAFIS. The SDK's own template format is SourceAFIS's serialized template; ISO 19794-2
 * 2005/2011 and ANSI 378-2004 go through FingerprintCompatibility. FMC and FMCCS have no served
 * writer: they are plain stand-in records ("FMC\0" or "FMCS", width, height, resolution, count,
 * then the 6-byte minutiae of ISO 19794-2).
 */
package stubs.algo;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class Templates {
    /** Format codes of SegmentImageDesc.FEATURE_FORTMAT_*. */
    public static final int NONE = 0, OWN = 1, ISO_2005 = 2, ANSI = 4, FMC = 7, FMCCS = 9, ISO_2011 = 12;
    public static final int FEATURE_CONVERT_ERROR = -904;
    public static final int BAD_IMAGE = -905;
    public static final int NOT_SAME_FINGER = -2004;
    private static final byte[] FMC_TAG = {'F', 'M', 'C', 0};
    private static final byte[] FMCCS_TAG = {'F', 'M', 'C', 'S'};

    private Templates() {
    }

    public static FingerprintTemplate extract(byte[] raw, int width, int height, int dpi) {
        return new FingerprintTemplate(new FingerprintImage(width, height, raw,
                new FingerprintImageOptions().dpi(dpi > 0 ? dpi : 500)));
    }

    /** Minutiae in a template: the count byte of its ISO 19794-2:2005 form. */
    public static int minutiae(FingerprintTemplate template) {
        return FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, template)[27] & 0xFF;
    }

    /** Writes the template in the given format; null for a format that has no writer. */
    public static byte[] export(int format, FingerprintTemplate template, int position, int quality) {
        switch (format) {
            case OWN:
                return template.toByteArray();
            case ISO_2005: {
                byte[] iso = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, template);
                iso[24] = (byte) position;
                iso[26] = (byte) quality;
                return iso;
            }
            case ISO_2011:
                return FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2011, template);
            case ANSI: {
                byte[] ansi = FingerprintCompatibility.exportTemplates(TemplateFormat.ANSI_378_2004, template);
                ansi[26] = (byte) position;
                return ansi;
            }
            case FMC:
            case FMCCS: {
                byte[] iso = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, template);
                int count = iso[27] & 0xFF;
                ByteBuffer record = ByteBuffer.allocate(11 + 6 * count);
                record.put(format == FMC ? FMC_TAG : FMCCS_TAG);
                record.put(iso, 14, 6);
                record.put((byte) count);
                record.put(iso, 28, 6 * count);
                return record.array();
            }
            default:
                return null;
        }
    }

    /** Tells the format of a template; NONE when it is none of them. */
    public static int identify(byte[] data) {
        if (data == null || data.length < 4) {
            return NONE;
        }
        if (data.length >= 11 && (startsWith(data, FMC_TAG) || startsWith(data, FMCCS_TAG))
                && data.length == 11 + 6 * (data[10] & 0xFF)) {
            return startsWith(data, FMC_TAG) ? FMC : FMCCS;
        }
        try {
            TemplateFormat format = TemplateFormat.identify(data);
            if (format == TemplateFormat.ISO_19794_2_2005) {
                return ISO_2005;
            } else if (format == TemplateFormat.ISO_19794_2_2011) {
                return ISO_2011;
            } else if (format == TemplateFormat.ANSI_378_2004) {
                return ANSI;
            }
        } catch (RuntimeException e) {
            // not a standard template
        }
        try {
            new FingerprintTemplate(data);
            return OWN;
        } catch (RuntimeException e) {
            return NONE;
        }
    }

    /** Reads a template of the given format (NONE: any); null when it is not of that format. */
    public static FingerprintTemplate load(byte[] data, int format) {
        int actual = identify(data);
        if (actual == NONE || (format != NONE && format != actual)) {
            return null;
        }
        try {
            switch (actual) {
                case OWN:
                    return new FingerprintTemplate(data);
                case FMC:
                case FMCCS:
                    return FingerprintCompatibility.importTemplate(isoFromRecord(data));
                default:
                    return FingerprintCompatibility.importTemplate(data);
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] isoFromRecord(byte[] record) {
        int count = record[10] & 0xFF;
        int length = 28 + 6 * count + 2;
        ByteBuffer iso = ByteBuffer.allocate(length);
        iso.put(new byte[]{'F', 'M', 'R', 0, ' ', '2', '0', 0});
        iso.putInt(length);
        iso.putShort((short) 0);
        iso.put(record, 4, 6);
        iso.put(record, 8, 2);
        iso.put((byte) 1).put((byte) 0);
        iso.put((byte) 0).put((byte) 0).put((byte) 60).put((byte) count);
        iso.put(record, 11, 6 * count);
        iso.putShort((short) 0);
        return iso.array();
    }

    private static boolean startsWith(byte[] data, byte[] tag) {
        return Arrays.equals(Arrays.copyOf(data, tag.length), tag);
    }

    public static int score(FingerprintTemplate probe, FingerprintTemplate candidate) {
        return (int) Math.round(new FingerprintMatcher(probe).match(candidate));
    }

    /** Score a match needs at security level 1..5 (SourceAFIS's 40 is level 3). */
    public static int threshold(int level) {
        int clamped = Math.max(1, Math.min(5, level));
        return 10 + 10 * clamped;
    }
}
