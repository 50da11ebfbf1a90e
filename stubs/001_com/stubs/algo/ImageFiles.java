/*
 * STAND-IN (tests and examples only): the image file work of the vendor's native library. BMP
 * (8-bit, palette) is written and read here; PNG and JPEG go through javax.imageio with their dpi;
 * WSQ and JPEG 2000 use the stand-in container (stubs.codec.StandInImageContainer), which also
 * reads real WSQ through JNBIS. Finger image records follow ISO 19794-4 (2005, 2011) and
 * ANSI/INCITS 381-2004: record and finger headers, then the image in the chosen compression.
 */
package stubs.algo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import stubs.codec.StandInImageContainer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public final class ImageFiles {
    /** Compression codes of ImgCompressAlg. */
    public static final int RAW = 0, WSQ = 2, JPEG = 3, JPEG2000 = 5, PNG = 7;

    private ImageFiles() {
    }

    /** 8-bit BMP, bottom-up rows; palette entry i runs from color (0) to white (255). */
    public static byte[] toBmp(byte[] raw, int w, int h, int dpi, int color) {
        int stride = (w + 3) & ~3;
        int size = 54 + 1024 + stride * h;
        ByteBuffer bmp = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        int ppm = (int) Math.round(dpi / 0.0254);
        bmp.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(54 + 1024);
        bmp.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 8).putInt(0)
                .putInt(stride * h).putInt(ppm).putInt(ppm).putInt(256).putInt(0);
        for (int i = 0; i < 256; i++) {
            int b = color & 0xFF, g = (color >> 8) & 0xFF, r = (color >> 16) & 0xFF;
            bmp.put((byte) (b + (255 - b) * i / 255)).put((byte) (g + (255 - g) * i / 255))
                    .put((byte) (r + (255 - r) * i / 255)).put((byte) 0);
        }
        for (int y = h - 1; y >= 0; y--) {
            bmp.put(raw, y * w, w);
            bmp.position(bmp.position() + stride - w);
        }
        return bmp.array();
    }

    /** Reads an 8-bit palette BMP into gray pixels; null when it is not one. */
    public static StandInImageContainer.Image fromBmp(byte[] bmp) {
        if (bmp == null || bmp.length < 54 + 1024 || bmp[0] != 'B' || bmp[1] != 'M') {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        int offset = in.getInt(10);
        int w = in.getInt(18);
        int height = in.getInt(22);
        int bits = in.getShort(28);
        int ppm = in.getInt(38);
        int h = Math.abs(height);
        int stride = (w + 3) & ~3;
        if (bits != 8 || w <= 0 || h == 0 || offset + (long) stride * h > bmp.length) {
            return null;
        }
        int[] gray = new int[256];
        for (int i = 0; i < 256; i++) {
            int p = 54 + 4 * i;
            gray[i] = ((bmp[p] & 0xFF) + (bmp[p + 1] & 0xFF) + (bmp[p + 2] & 0xFF)) / 3;
        }
        byte[] raw = new byte[w * h];
        for (int row = 0; row < h; row++) {
            int y = height > 0 ? h - 1 - row : row;
            for (int x = 0; x < w; x++) {
                raw[y * w + x] = (byte) gray[bmp[offset + row * stride + x] & 0xFF];
            }
        }
        return new StandInImageContainer.Image(raw, w, h, (int) Math.round(ppm * 0.0254));
    }

    /** Encodes raw gray pixels as JPEG, PNG, WSQ or JPEG 2000; null for other codes. */
    public static byte[] encode(int format, byte[] raw, int w, int h, int dpi, double quality) {
        switch (format) {
            case WSQ:
                return StandInImageContainer.encode(StandInImageContainer.WSQ, raw, w, h, dpi);
            case JPEG2000:
                return StandInImageContainer.encode(StandInImageContainer.JPEG2000, raw, w, h, dpi);
            case JPEG:
            case PNG:
                return writeImageIo(format == JPEG ? "jpeg" : "png", raw, w, h, dpi, quality);
            default:
                return null;
        }
    }

    /** Decodes JPEG, PNG, WSQ or JPEG 2000 into gray pixels; null when the data is not that. */
    public static StandInImageContainer.Image decode(int format, byte[] data) {
        switch (format) {
            case WSQ:
                return StandInImageContainer.decode(StandInImageContainer.WSQ, data);
            case JPEG2000:
                return StandInImageContainer.decode(StandInImageContainer.JPEG2000, data);
            case JPEG:
            case PNG:
                return readImageIo(format == JPEG ? "jpeg" : "png", data);
            default:
                return null;
        }
    }

    private static byte[] writeImageIo(String name, byte[] raw, int w, int h, int dpi, double quality) {
        try {
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            System.arraycopy(raw, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, w * h);
            ImageWriter writer = ImageIO.getImageWritersByFormatName(name).next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (name.equals("jpeg")) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality((float) Math.max(0.05, Math.min(1.0, quality / 100.0)));
            }
            IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
            String format = metadata.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
            if (name.equals("jpeg")) {
                Element jfif = (Element) root.getElementsByTagName("app0JFIF").item(0);
                jfif.setAttribute("resUnits", "1");
                jfif.setAttribute("Xdensity", Integer.toString(dpi));
                jfif.setAttribute("Ydensity", Integer.toString(dpi));
            } else {
                IIOMetadataNode phys = new IIOMetadataNode("pHYs");
                String ppm = Integer.toString((int) Math.round(dpi / 0.0254));
                phys.setAttribute("pixelsPerUnitXAxis", ppm);
                phys.setAttribute("pixelsPerUnitYAxis", ppm);
                phys.setAttribute("unitSpecifier", "meter");
                root.appendChild(phys);
            }
            metadata.setFromTree(format, root);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(stream);
                writer.write(null, new IIOImage(image, null, metadata), param);
            }
            writer.dispose();
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static StandInImageContainer.Image readImageIo(String name, byte[] data) {
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            if (!reader.getFormatName().equalsIgnoreCase(name)) {
                return null;
            }
            reader.setInput(stream);
            BufferedImage source = reader.read(0);
            int dpi = dpiOf(reader.getImageMetadata(0));
            reader.dispose();
            BufferedImage gray = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            gray.getGraphics().drawImage(source, 0, 0, null);
            byte[] raw = ((DataBufferByte) gray.getRaster().getDataBuffer()).getData();
            return new StandInImageContainer.Image(raw, source.getWidth(), source.getHeight(), dpi);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static int dpiOf(IIOMetadata metadata) {
        Node root = metadata.getAsTree("javax_imageio_1.0");
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!n.getNodeName().equals("Dimension")) {
                continue;
            }
            for (Node d = n.getFirstChild(); d != null; d = d.getNextSibling()) {
                if (d.getNodeName().equals("HorizontalPixelSize")) {
                    double mm = Double.parseDouble(((Element) d).getAttribute("value"));
                    return mm > 0 ? (int) Math.round(25.4 / mm) : 0;
                }
            }
        }
        return 0;
    }

    /**
     * A finger image record holding one image. format 1 is ISO 19794-4 (2005, or 2011 when
     * iso2011), 2 is ANSI/INCITS 381-2004. image is the image already in its compression.
     */
    public static byte[] fingerImageRecord(byte[] image, int w, int h, int position, int dpi, int unit,
                                           int compression, int quality, int format, boolean iso2011) {
        if (format == 1 && iso2011) {
            int length = 16 + 46 + image.length;
            ByteBuffer r = ByteBuffer.allocate(length);
            r.put(new byte[]{'F', 'I', 'R', 0, '0', '2', '0', 0}).putInt(length).putShort((short) 1)
                    .put((byte) 0).put((byte) 1);
            // length, capture time, device technology, vendor and type, one quality block (count,
            // score, algorithm vendor and id), position, representation, scale unit, four dpi,
            // bit depth, compression, impression type, width, height, image length: 46 bytes
            r.putInt(46 + image.length).put(new byte[9]).put((byte) 0).putInt(0)
                    .put((byte) 1).put((byte) quality).putInt(0)
                    .put((byte) position).put((byte) 1).put((byte) unit)
                    .putShort((short) dpi).putShort((short) dpi).putShort((short) dpi).putShort((short) dpi)
                    .put((byte) 8).put((byte) compression).put((byte) 0).putShort((short) w).putShort((short) h)
                    .putInt(image.length);
            r.put(image);
            return r.array();
        }
        int header = format == 2 ? 36 : 32;
        int length = header + 14 + image.length;
        ByteBuffer r = ByteBuffer.allocate(length);
        r.put(new byte[]{'F', 'I', 'R', 0, '0', '1', '0', 0});
        r.putShort((short) 0).putInt(length);
        if (format == 2) {
            r.putInt(0);
        }
        r.putShort((short) 0).putShort((short) 31).put((byte) 1).put((byte) unit)
                .putShort((short) dpi).putShort((short) dpi).putShort((short) dpi).putShort((short) dpi)
                .put((byte) 8).put((byte) compression).putShort((short) 0);
        r.putInt(14 + image.length).put((byte) position).put((byte) 1).put((byte) 1).put((byte) quality)
                .put((byte) 0).putShort((short) w).putShort((short) h).put((byte) 0);
        r.put(image);
        return r.array();
    }
}
