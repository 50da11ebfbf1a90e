/*
 * STAND-IN (tests and examples only): a USB fingerprint scanner of one product that a part-1
 * driver claims, answering that driver's 12-byte frames (FF AA 01, command at byte 5; replies carry
 * the status at byte 6 and values at 7..9) and its data reads: the 1024-byte description block,
 * calibration data and the finger image in the form that product's driver unpacks. After the key
 * exchange (command F0) the description, calibration and A600 frames are sent encrypted with the
 * session key, through the project's own TripleDesCipher.
 */
package stubs.scanner;

import com.pelnofen.trustfinger.common.TripleDesCipher;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import stubs.algo.ImageFiles;
import stubs.algo.ImageOps;

public class FrameScanner extends ScannerStandIn {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_FINGER = 2;

    private final String model;
    private final int width;
    private final int height;
    private final int deviceId;
    private final int dpi;
    private final int firmware;
    private final Deque<byte[]> replies = new ArrayDeque<>();
    private byte[] reply;
    private int replyPos;
    private int expectData;
    private int dataCommand;
    private byte[] sessionKey;
    private int blockIndex = -1;
    /** Status the next capture and finger checks answer instead of the finger's; -1: none. */
    public int forcedStatus = -1;
    public final int[] registers = new int[256];
    public final int[] wetParameters = {0, 32, 500, 3, 50};
    public int ledIndex = -1;
    public int ledStatus = -1;
    public int lastCommand = -1;
    public byte[] lastData;
    /** LCD images sent (command BA), by the image index the command names; 0: the one shown. */
    public final java.util.Map<Integer, byte[]> lcdImages = new java.util.HashMap<>();
    private int dataArgument;
    public int resets;
    /** Byte 110 of the description block; bit 0x80 is the reserved (speed) flag. */
    public int config110;
    /** The sensor state that command B7 answers at byte 7, and the value that command 60 answers. */
    public int sensorState;
    public int halVersion = 10;
    /** The most bytes one bulk read returns; a longer read comes back short. */
    public int maxTransfer = Integer.MAX_VALUE;

    public FrameScanner(int vendorId, int productId, String model, int width, int height, int deviceId, int dpi, int firmware) {
        super(vendorId, productId, "PLNF00" + model + "0001");
        this.model = model;
        this.width = width;
        this.height = height;
        this.deviceId = deviceId;
        this.dpi = dpi;
        this.firmware = firmware;
        // sensor registers 3..7 (gain, exposure, ...) start at values inside the ranges the drivers accept
        System.arraycopy(new int[]{45, 64, 55, 100, 5}, 0, registers, 3, 5);
    }

    /** The stand-in for one claimed product, with that product's image size, device id and dpi. */
    public static FrameScanner of(int vendorId, int productId) {
        switch (vendorId << 16 | productId) {
            case 0x28ED1023: return new FrameScanner(vendorId, productId, "A400", 256, 360, 400, 508, 31);
            case 0x28ED4000: return new FrameScanner(vendorId, productId, "A4000", 256, 360, 4000, 500, 31);
            case 0x368A0001: case 0x368A0002: return new FrameScanner(vendorId, productId, "S400", 256, 360, 400, 500, 31);
            case 0x28ED1024: return new FrameScanner(vendorId, productId, "A600", 300, 400, 600, 500, 82);
            case 0x28ED7000: return new FrameScanner(vendorId, productId, "A7000", 256, 360, 7000, 500, 75);
            case 0x28ED1043: return new FrameScanner(vendorId, productId, "A620", 300, 400, 620, 500, 82);
            case 0x368A0005: return new FrameScanner(vendorId, productId, "S600", 300, 400, 600, 500, 75);
            case 0x28ED1063: return new FrameScanner(vendorId, productId, "A710", 256, 1440, 710, 508, 60);
            case 0x28ED1033: case 0x28ED1042: return new FrameScanner(vendorId, productId, "A900", 1600, 1500, 900, 500, 12);
            case 0x28ED2033: return new FrameScanner(vendorId, productId, "EM1011", 152, 200, 12809, 363, 18);
            case 0x28ED2034: return new FrameScanner(vendorId, productId, "EM2010", 192, 192, 13320, 508, 18);
            case 0x28ED2041: return new FrameScanner(vendorId, productId, "EM3010", 180, 256, 13832, 385, 18);
            case 0x28ED2042: return new FrameScanner(vendorId, productId, "EM3011", 256, 288, 13833, 508, 18);
            case 0x28ED2043: return new FrameScanner(vendorId, productId, "EM4010", 256, 360, 14344, 508, 18);
            case 0x28ED1032: return new FrameScanner(vendorId, productId, "A800", 800, 750, 800, 500, 15);
            case 0x28ED1124: return new FrameScanner(vendorId, productId, "A124", 256, 360, 124, 500, 10);
            default: throw new IllegalArgumentException("no stand-in for this product");
        }
    }

    @Override
    public int imageWidth() {
        return width;
    }

    @Override
    public int imageHeight() {
        return height;
    }

    @Override
    public synchronized int write(byte[] data, int length) {
        if (!powered) {
            return -1;
        }
        if (expectData > 0) {
            expectData = 0;
            data(Arrays.copyOf(data, length));
            return length;
        }
        if (length == 13 && (data[0] & 0xFF) == 0xEF) {
            resets++;
            return length;
        }
        if (length < 12 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xAA) {
            return -1;
        }
        replies.clear();
        reply = null;
        command(data);
        return length;
    }

    @Override
    public synchronized int read(byte[] data, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        if (reply == null || replyPos >= reply.length) {
            reply = replies.poll();
            replyPos = 0;
        }
        if (reply == null || !powered) {
            return -1;
        }
        int n = Math.min(Math.min(length, maxTransfer), reply.length - replyPos);
        System.arraycopy(reply, replyPos, data, offset, n);
        replyPos += n;
        return n;
    }

    /** The 1024-byte description block at the offsets the drivers read. */
    public byte[] description() {
        byte[] block = new byte[1024];
        put(block, 0, model);
        put(block, 4, "Pelnofen");
        put(block, 16, "Fingerprint Scanner " + model);
        put(block, 46, model + "-01");
        put(block, 58, "10");
        put(block, 60, "0101");
        put(block, 68, serialNumber);
        word(block, 88, width);
        word(block, 90, height);
        put(block, 92, "SN" + model);
        word(block, 100, deviceId);
        word(block, 102, dpi);
        put(block, 104, "111111");
        block[110] = (byte) config110;
        return block;
    }

    private void command(byte[] f) {
        int cmd = f[5] & 0xFF;
        lastCommand = cmd;
        switch (cmd) {
            case 0x32: answer(0, firmware >> 8, firmware & 0xFF, 0); break;
            case 0x60: answer(0, halVersion >> 8, halVersion & 0xFF, 0); break;
            case 0x41: case 0xBC: case 0xC2: case 0xC0: answer(0, f[6], f[7], 0); break;
            case 0xB7: answer(0, sensorState, 0, 0); break;
            case 0xF0: expectData = 32; dataCommand = cmd; answer(0, 0, 0, 0); break;
            case 0xA6: replies.add(secret(description())); break;
            case 0xA4: replies.add(secret(calibration())); break;
            case 0x01: case 0x90: answer(status(), 0, 0, 0); break;
            case 0x91: {
                int status = status();
                int size = status == 0 ? bulkImage().length : 0;
                answer(status, size & 0xFF, size >> 8 & 0xFF, size >> 16 & 0xFF);
                break;
            }
            case 0x0A: replies.add(frameImage(f[3] & 0xFF)); break;
            case 0x0B: replies.add(bulkImage()); break;
            case 0xC1: blockIndex = f[6]; replies.add(block(blockIndex)); break;
            case 0xC4: replies.add(Arrays.copyOf(("SENSOR-" + serialNumber).getBytes(), 44)); break;
            case 0x34: ledIndex = f[6]; ledStatus = f[7]; answer(0, f[6], f[7], 0); break;
            case 0xA0: answer(0, registers[f[6] & 0xFF] >> 8, registers[f[6] & 0xFF], 0); break;
            case 0xA1: registers[f[6] & 0xFF] = (short) ((f[7] & 0xFF) << 8 | (f[8] & 0xFF)); answer(0, 0, 0, 0); break;
            case 0xB9: {
                byte[] values = new byte[256];
                for (int i = 0; i < wetParameters.length; i++) {
                    values[2 * i] = (byte) (wetParameters[i] >> 8);
                    values[2 * i + 1] = (byte) wetParameters[i];
                }
                replies.add(values);
                break;
            }
            case 0xA7: expectData = 1; dataCommand = cmd; answer(0, 0, 0, 0); replies.peekLast()[2] = (byte) 0x81; break;
            case 0xB8: case 0xBA: expectData = 1; dataCommand = cmd; dataArgument = f[6] & 0xFF; answer(0, 0, 0, 0); break;
            default: answer(0, 0, 0, 0); break;
        }
    }

    private void data(byte[] data) {
        lastData = data;
        if (dataCommand == 0xF0) {
            sessionKey = Arrays.copyOf(data, 24);
            replies.add(TripleDesCipher.getInstance().encrypt(sessionKey, data));
        } else if (dataCommand == 0xB8) {
            for (int i = 0; i < wetParameters.length; i++) {
                wetParameters[i] = (short) ((data[2 * i] & 0xFF) << 8 | (data[2 * i + 1] & 0xFF));
            }
        } else if (dataCommand == 0xA7) {
            config110 = data[110] & 0xFF;
        } else {
            lcdImages.put(dataArgument, data);
            answer(0, 0, 0, 0);
        }
    }

    private int status() {
        if (forcedStatus >= 0) {
            return forcedStatus;
        }
        return finger != null ? STATUS_OK : STATUS_NO_FINGER;
    }

    private void answer(int status, int b7, int b8, int b9) {
        byte[] r = {(byte) 0xFF, (byte) 0xAA, 1, 0, 12, (byte) lastCommand, (byte) status, (byte) b7, (byte) b8, (byte) b9, 0, 0};
        replies.add(r);
    }

    private byte[] secret(byte[] data) {
        return sessionKey == null ? data : TripleDesCipher.getInstance().encrypt(sessionKey, data);
    }

    private byte[] calibration() {
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    /** The sensor's view: the finger, or a blank white frame. */
    public byte[] sensor() {
        if (finger != null) {
            return finger.clone();
        }
        byte[] blank = new byte[width * height];
        Arrays.fill(blank, (byte) 0xFF);
        return blank;
    }

    private byte[] frameImage(int kind) {
        byte[] image = sensor();
        if (kind == 0x53) {
            return secret(ImageOps.resize(image, width, height, 800, 600));
        }
        if (kind == 0xE2) {
            // the classic A600's uncalibrated 640 x 500 sensor frame
            return ImageOps.resize(image, width, height, 640, 500);
        }
        if (kind == 0x68 && blockIndex >= 0) {
            // the image read that follows a block request (C1) sends that block again
            byte[] again = block(blockIndex);
            blockIndex = -1;
            return again;
        }
        if (kind == 0x68 && productId == 0x1063) {
            // four 256 x 360 slots, each sent upside down
            for (int slot = 0; slot < 4; slot++) {
                byte[] one = Arrays.copyOfRange(image, slot * 92160, (slot + 1) * 92160);
                System.arraycopy(ImageOps.flip(one, 256, 360), 0, image, slot * 92160, 92160);
            }
        }
        return image;
    }

    private byte[] block(int fingerIndex) {
        byte[] image = sensor();
        int slots = fingerIndex == 0 ? 4 : 1;
        int first = fingerIndex == 0 ? 0 : fingerIndex - 1;
        byte[] out = new byte[92160 * slots];
        for (int slot = 0; slot < slots; slot++) {
            for (int k = 0; k < 92160; k++) {
                out[slot * 92160 + k] = image[(first + slot) * 92160 + 92159 - k];
            }
        }
        return out;
    }

    /** The image the 0x91/0x0B capture sends: the A900's mirrored 3264 x 2448 JPEG, else raw. */
    private byte[] bulkImage() {
        byte[] image = sensor();
        if (deviceId != 900) {
            return image;
        }
        byte[] large = ImageOps.resize(ImageOps.mirror(image, width, height), width, height, 3264, 2448);
        return ImageFiles.encode(ImageFiles.JPEG, large, 3264, 2448, dpi, 90);
    }

    private static void put(byte[] block, int offset, String text) {
        byte[] bytes = text.getBytes();
        System.arraycopy(bytes, 0, block, offset, bytes.length);
    }

    private static void word(byte[] block, int offset, int value) {
        block[offset] = (byte) value;
        block[offset + 1] = (byte) (value >> 8);
    }
}
