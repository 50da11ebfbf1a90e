/*
 * STAND-IN (tests and examples only): the A910 (0x28ED/0x1034), a four-finger scanner whose capture
 * engine is the vendor's libOXIFAPJni behind com.quanotra.demo.Scanner, not the SDK's USB frames.
 * ShadowScanner opens it by the connection's file descriptor and, while capturing, sends the
 * finger presented here as frames. It keeps the text written to its flash.
 */
package stubs.scanner;

import java.util.Arrays;

public class A910Scanner extends ScannerStandIn {
    public static final String FIRMWARE = "A910-1.2";
    public String flash = "";

    public A910Scanner() {
        super(0x28ED, 0x1034, "PLNF00A9100001");
    }

    @Override
    public int imageWidth() {
        return 1600;
    }

    @Override
    public int imageHeight() {
        return 1500;
    }

    /** The engine talks to the sensor itself; the SDK sends it no frames. */
    @Override
    public int write(byte[] data, int length) {
        return -1;
    }

    @Override
    public int read(byte[] data, int offset, int length) {
        return -1;
    }

    /** The current frame at the capture's size (a roll window is 800 x 750); null: no finger. */
    public byte[] frame(int width, int height) {
        byte[] image = finger;
        if (image == null) {
            return null;
        }
        return width == fingerWidth && height == fingerHeight ? image.clone()
                : stubs.algo.ImageOps.resize(image, fingerWidth, fingerHeight, width, height);
    }

    public static byte[] blank(int width, int height) {
        byte[] blank = new byte[width * height];
        Arrays.fill(blank, (byte) 0xFF);
        return blank;
    }
}
