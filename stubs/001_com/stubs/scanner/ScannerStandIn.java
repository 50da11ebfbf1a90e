/*
 * STAND-IN (tests and examples only): a USB fingerprint scanner at the far end of the link. A
 * host (a test, an example launcher) attaches it, which makes Robolectric's UsbManager list it and
 * sends the broadcast Android sends, presents a finger image to it, and detaches it. The driver's
 * transfers reach it through ShadowUsbDeviceConnection, or through the libusb natives.
 */
package stubs.scanner;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public abstract class ScannerStandIn {
    private static final List<ScannerStandIn> ATTACHED = new CopyOnWriteArrayList<>();
    private static int nextAddress = 1;

    public final int vendorId;
    public final int productId;
    public final String serialNumber;
    private UsbDevice usbDevice;
    private Context context;
    /** The finger on the sensor, in the sensor's own image size; null: no finger. */
    protected byte[] finger;
    protected int fingerWidth;
    protected int fingerHeight;
    protected boolean powered = true;

    protected ScannerStandIn(int vendorId, int productId, String serialNumber) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.serialNumber = serialNumber;
    }

    /** The image size the scanner presents fingers at (its description's width and height). */
    public abstract int imageWidth();

    public abstract int imageHeight();

    /** Host-to-scanner bulk transfer; returns the bytes taken or a negative error. */
    public abstract int write(byte[] data, int length);

    /** Scanner-to-host bulk transfer into data[offset..]; returns the bytes given or negative. */
    public abstract int read(byte[] data, int offset, int length);

    /** Vendor control request: the scanner answers the two status bytes (0, 0) it is asked for. */
    public int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (buffer != null && (requestType & 0x80) != 0) {
            for (int i = 0; i < Math.min(length, buffer.length); i++) {
                buffer[i] = 0;
            }
        }
        return length;
    }

    /** Puts a finger on the sensor; the image is scaled to the scanner's image size. */
    public void present(byte[] image, int width, int height) {
        if (width == imageWidth() && height == imageHeight()) {
            finger = image.clone();
        } else {
            finger = stubs.algo.ImageOps.resize(image, width, height, imageWidth(), imageHeight());
        }
        fingerWidth = imageWidth();
        fingerHeight = imageHeight();
    }

    public void lift() {
        finger = null;
    }

    /** Plugs the scanner in; with permission the app may open it at once. */
    public UsbDevice attach(Context context, boolean permission) {
        this.context = context;
        usbDevice = buildDevice();
        ATTACHED.add(this);
        shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, permission);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        return usbDevice;
    }

    public void detach() {
        ATTACHED.remove(this);
        if (usbDevice != null) {
            shadowOf(usbManager()).removeUsbDevice(usbDevice);
            broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        }
    }

    /** The user answers the permission dialog: the app's pending intent fires with the answer. */
    public void answerPermission(boolean granted) {
        ShadowUsbHost host = Shadow.extract(usbManager());
        host.answer(usbDevice, granted);
        idle();
    }

    public UsbDevice usbDevice() {
        return usbDevice;
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private UsbDevice buildDevice() {
        UsbEndpoint in = new UsbEndpoint(0x81, 2, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, 2, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "scanner", 0xFF, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "scanner", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        String name = "/dev/bus/usb/001/" + String.format("%03d", nextAddress++);
        UsbDevice.Builder builder = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Pelnofen",
                getClass().getSimpleName(), "1.0", new UsbConfiguration[]{configuration}, serialNumber,
                false, false, false, false, false);
        // Any package gets the serial number here, unlike Android 10 and later, where reading a
        // device's serial without USB permission throws SecurityException.
        return builder.build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serialNumber;
            }
        });
    }

    /** The attached scanner behind a device the app opened. */
    public static ScannerStandIn of(UsbDevice device) {
        for (ScannerStandIn scanner : ATTACHED) {
            if (scanner.usbDevice != null && scanner.usbDevice.getDeviceName().equals(device.getDeviceName())) {
                return scanner;
            }
        }
        return null;
    }

    /** The scanner a libusb session reaches: the first one attached. */
    public static ScannerStandIn first() {
        return ATTACHED.isEmpty() ? null : ATTACHED.get(0);
    }

    /** File descriptor the app's connection to this scanner reports. */
    public int fileDescriptor() {
        // Descriptors are list positions plus 100, so detaching an earlier scanner renumbers the
        // later ones, unlike a real descriptor, which stays fixed while its connection is open.
        return 100 + ATTACHED.indexOf(this);
    }

    public static ScannerStandIn ofFileDescriptor(int fd) {
        int index = fd - 100;
        return index >= 0 && index < ATTACHED.size() ? ATTACHED.get(index) : null;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    public boolean isPowered() {
        return powered;
    }

    /** Unplugs every scanner without broadcasts: a fresh machine for the next test. */
    public static void reset() {
        for (ScannerStandIn scanner : ATTACHED) {
            if (scanner.context == org.robolectric.RuntimeEnvironment.getApplication()) {
                shadowOf(scanner.usbManager()).removeUsbDevice(scanner.usbDevice);
            }
        }
        ATTACHED.clear();
    }
}
