/*
 * STAND-IN (tests and examples only): the USB link. Replaces Robolectric's UsbDeviceConnection
 * shadow so that the app's control and bulk transfers reach the ScannerStandIn behind the device
 * it opened.
 */
package stubs.scanner;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection real;
    private boolean closed;

    private ScannerStandIn scanner() {
        UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
        return closed || device == null ? null : ScannerStandIn.of(device);
    }

    /**
     * Interface and force are ignored; any interface counts as claimed while the scanner is
     * attached, where Android has the kernel claim that interface.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return scanner() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return scanner() != null;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected int getFileDescriptor() {
        ScannerStandIn scanner = scanner();
        return scanner == null ? -1 : scanner.fileDescriptor();
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        ScannerStandIn scanner = scanner();
        return scanner == null ? -1 : scanner.control(requestType, request, value, index, buffer, length);
    }

    /**
     * The scanner gets a zeroed buffer, so OUT data in buffer is dropped, unlike Android, which
     * sends it from offset.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        byte[] part = new byte[length];
        int n = controlTransfer(requestType, request, value, index, part, length, timeout);
        if (buffer != null && n > 0) {
            System.arraycopy(part, 0, buffer, offset, Math.min(n, length));
        }
        return n;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        ScannerStandIn scanner = scanner();
        if (scanner == null) {
            return -1;
        }
        if (endpoint.getDirection() == 0x80) {
            return scanner.read(buffer, offset, length);
        }
        byte[] data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        return scanner.write(data, length);
    }
}
