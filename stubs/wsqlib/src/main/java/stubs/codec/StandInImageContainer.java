/*
 * STAND-IN (tests and examples only): the image container that the stand-ins write where the
 * vendor's libraries would write WSQ or JPEG 2000. No served package encodes those formats, so
 * this is NOT WSQ or JPEG 2000: it is a lossless container (a magic word naming the format, width,
 * height, dpi, then the deflated 8-bit pixels) that the stand-ins read back. Real WSQ input
 * (starting with the WSQ SOI marker FF A0) is decoded through JNBIS.
 */
package stubs.codec;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class StandInImageContainer {
    public static final String WSQ = "SIWSQ";
    public static final String JPEG2000 = "SIJP2";

    /** A decoded 8-bit gray image. */
    public static final class Image {
        public final byte[] pixels;
        public final int width;
        public final int height;
        public final int dpi;

        public Image(byte[] pixels, int width, int height, int dpi) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
            this.dpi = dpi;
        }
    }

    private StandInImageContainer() {
    }

    public static byte[] encode(String format, byte[] raw, int width, int height, int dpi) {
        if (raw == null || width <= 0 || height <= 0 || raw.length < width * height) {
            return null;
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw, 0, width * height);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(format.getBytes());
        out.writeBytes(ByteBuffer.allocate(12).putInt(width).putInt(height).putInt(dpi).array());
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /** Reads a container of the given format, or real WSQ when format is WSQ; null if neither. */
    public static Image decode(String format, byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }
        if (WSQ.equals(format) && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xA0) {
            try {
                Bitmap bitmap = Jnbis.wsq().decode(data).asBitmap();
                return new Image(bitmap.getPixels(), bitmap.getWidth(), bitmap.getHeight(), bitmap.getPpi());
            } catch (RuntimeException e) {
                return null;
            }
        }
        int head = format.length();
        if (data.length < head + 12 || !new String(data, 0, head).equals(format)) {
            return null;
        }
        ByteBuffer header = ByteBuffer.wrap(data, head, 12);
        int width = header.getInt();
        int height = header.getInt();
        int dpi = header.getInt();
        if (width <= 0 || height <= 0 || (long) width * height > 64L * 1024 * 1024) {
            return null;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(data, head + 12, data.length - head - 12);
        byte[] pixels = new byte[width * height];
        try {
            int n = inflater.inflate(pixels);
            if (n != pixels.length) {
                return null;
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
        return new Image(pixels, width, height, dpi);
    }
}
