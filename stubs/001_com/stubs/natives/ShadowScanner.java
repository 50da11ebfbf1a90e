/*
 * STAND-IN (tests and examples only) for libOXIFAPJni, the A910's capture engine behind
 * com.quanotra.demo.Scanner. openDeviceCtx finds the attached A910Scanner by the connection's
 * file descriptor and needs the plain-finger model copied from the assets; startCapture runs a
 * thread that hands each frame to Scanner.rawDataCallback until stopCapture; a new startCapture
 * stops the running capture and starts again in the new mode.
 */
package stubs.natives;

import com.quanotra.demo.Scanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;

import stubs.scanner.A910Scanner;
import stubs.scanner.ScannerStandIn;

@Implements(Scanner.class)
public class ShadowScanner {
    static final int FRAME_INTERVAL_MS = 40;
    @RealObject
    private Scanner real;
    private A910Scanner device;
    private volatile Thread capture;

    @Implementation
    protected boolean openDeviceCtx(Object ctx, int fd, String onnx, String onnxRoll, String onnxPath, String capabilities,
                                    int productId, int vendorId, int isCutFp) {
        ScannerStandIn scanner = ScannerStandIn.ofFileDescriptor(fd);
        if (!(scanner instanceof A910Scanner) || !new File(onnxPath, onnx).isFile()) {
            return false;
        }
        device = (A910Scanner) scanner;
        return true;
    }

    @Implementation
    protected boolean closeDevice() {
        stopCapture();
        boolean wasOpen = device != null;
        device = null;
        return wasOpen;
    }

    /** Indicator 4 (roll) sends 800 x 750 frames, the others the full 1600 x 1500 window. */
    @Implementation
    protected int startCapture(int indicator, int captureTime, double nfiq2Threshold, boolean preview) {
        final A910Scanner scanner = device;
        if (scanner == null) {
            return -1;
        }
        stopCapture();
        final int width = indicator == Scanner.EmIndicatorRoll ? 800 : 1600;
        final int height = indicator == Scanner.EmIndicatorRoll ? 750 : 1500;
        Thread thread = new Thread(() -> {
            while (Thread.currentThread() == capture) {
                byte[] frame = scanner.frame(width, height);
                real.rawDataCallback(frame != null ? frame : A910Scanner.blank(width, height), width, height, frame != null);
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "A910 stand-in capture");
        capture = thread;
        thread.setDaemon(true);
        thread.start();
        return 0;
    }

    @Implementation
    protected int stopCapture() {
        Thread thread = capture;
        capture = null;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return 0;
    }

    @Implementation
    protected String getVersion() {
        return device == null ? null : A910Scanner.FIRMWARE;
    }

    /** The first size characters of the text kept in flash. */
    @Implementation
    protected String readFlashData(int size) {
        if (device == null || size < 0) {
            return null;
        }
        return device.flash.substring(0, Math.min(size, device.flash.length()));
    }

    @Implementation
    protected int writeFlashData(String text, int size) {
        if (device == null || text == null || size > text.length()) {
            return -1;
        }
        device.flash = text.substring(0, size);
        return size;
    }

    @Implementation
    protected boolean modifyDevicePid() {
        return false;
    }
}
