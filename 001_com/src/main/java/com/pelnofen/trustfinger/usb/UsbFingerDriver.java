/*
 * Drives a USB fingerprint sensor by exchanging fixed 12-byte command frames, sent either through
 * Android's UsbDeviceConnection endpoints or through the device's own libusb read and write
 * methods. Each call picks the path from device.getSwitchToLibusb(). Every device-facing method
 * first resolves that transport, reporting DEVICE_GET_CONNECTION_FAIL through handleError when the
 * connection is null or libusb reports it is not open. It then runs one or more write-then-read
 * pairs, each locked on the device object, and interprets replies by the status byte at offset 6
 * and the data bytes at 7 and 8. getDeviceDescription is the only method that stores state, the
 * firmware bytes later returned by getProductId2 and getRevision.
 */
package com.pelnofen.trustfinger.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.pelnofen.trustfinger.common.DeviceConfig;
import com.pelnofen.trustfinger.sdk.DeviceDescription;
import com.pelnofen.trustfinger.sdk.LedIndex;
import com.pelnofen.trustfinger.sdk.LedStatus;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerDriver;
import com.pelnofen.trustfinger.sdk.TrustFingerError;
import com.pelnofen.trustfinger.sdk.TrustFingerException;

import java.util.Arrays;

public final class UsbFingerDriver extends TrustFingerDriver {
    /**
     * Holds the runtime class name, for example "com.pelnofen.trustfinger.usb.UsbFingerDriver",
     * and serves both as the log tag and as the value of getDeviceName.
     */
    private final String tag = getClass().getName();
    private static int defaultMode = 1;
    private static int retryLimit = 80;
    private static int pollCount = 5;
    private static int headerSize = 56;
    private static int bufferSize = 96;
    /**
     * Set only by getDeviceDescription, from reply byte 7 of its first query when the status is 0
     * and to -1 otherwise. It stays -1 until that method has run on this instance.
     */
    private int fwMajor = -1;
    /**
     * Unlike fwMajor, this is overwritten from reply byte 8 whatever the status byte says.
     */
    private int fwMinor = -1;
    /**
     * The two support checks below match entries on their vendorId and productId fields. No other
     * field of these entries is read in this class.
     */
    private final DeviceConfig[] supportedDevices = new DeviceConfig[]{new DeviceConfig(10477, 4131, 400, 256, 360, 508), new DeviceConfig(10477, 16384, 4000, 256, 360, 500), new DeviceConfig(13962, 1, 400, 256, 360, 500), new DeviceConfig(13962, 2, 400, 256, 360, 500)};

    @Override
    public final String getDeviceName() {
        return this.tag;
    }

    @Override
    public final boolean isSupportedDevice(UsbDevice device) {
        DeviceConfig[] devices = this.supportedDevices;
        int count = devices.length;

        // Linear scan that returns on the first entry whose vendor and product ids both equal the
        // device's.
        for(int index = 0; index < count; ++index) {
            DeviceConfig supportedDevice = devices[index];
            if (device.getVendorId() == supportedDevice.vendorId && device.getProductId() == supportedDevice.productId) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean isSupportedProductId(int pid) {
        DeviceConfig[] devices = this.supportedDevices;
        int count = devices.length;

        // Only the product id is compared, so a device from any vendor with a listed product id
        // passes this check.
        for(int index = 0; index < count; ++index) {
            DeviceConfig supportedDevice = devices[index];
            if (pid == supportedDevice.productId) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final DeviceDescription getDeviceDescription(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection connection = null;
        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;
        // Android path: needs a non-null connection plus both endpoints. Libusb path: the device
        // methods do the transfer and only the open flag is checked.
        if (!device.getSwitchToLibusb()) {
            connection = device.getConnection();
            epOut = device.getEndpointOut();
            epIn = device.getEndpointIn();
            if (connection == null) {
                this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else if (!device.getUsbOpeneStatus()) {
            this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        // First query. The 12-byte reply buffer matches the frame length, and the libusb read asks
        // for exactly 12 bytes.
        byte[] cmd = new byte[]{-1, -86, 1, 0, 12, -73, 0, 0, 0, 0, 0, -70};
        byte[] response = new byte[12];
        // The lock covers one write/read pair, so another thread synchronizing on the same device
        // cannot slip its own frame between this write and its reply. It does not cover the whole
        // three-query sequence.
        synchronized(device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, epOut, cmd, 1000);
                this.readBytes(connection, epIn, response, 1000);
            } else {
                device.libUsbWrite(cmd, 12, 1000);
                device.libUsbRead(response, 12, 1000);
            }
        }

        // Byte 6 of the reply is the status code; 0 means success
        if (response[6] == 0) {
            // Masking turns the signed byte into 0..255, so a raw byte of -2 is stored as 254
            // rather than -2.
            this.fwMajor = response[7] & 255;
        } else {
            this.fwMajor = -1;
        }

        this.fwMinor = response[8] & 255;
        String fwVersion = "";
        // Same version query as readFwVersion and reBootToBoot. Its reply overwrites the response
        // array from the first query.
        cmd = new byte[]{-1, -86, 1, 0, 12, 50, 0, 0, 0, 0, 0, 63};
        synchronized(device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, epOut, cmd, 1000);
                this.readBytes(connection, epIn, response, 1000);
            } else {
                device.libUsbWrite(cmd, 12, 1000);
                device.libUsbRead(response, 12, 1000);
            }
        }

        // Bytes 7 and 8 form a big-endian 16-bit value in tenths. For example, 0x00 and 0x15 give
        // 21, formatted as "2.1".
        int tmp = ((response[7] & 255) << 8 | (response[8] & 255)) & 0xFFFF;
        fwVersion = String.format("%d.%d", tmp / 10, tmp % 10);
        // Third query returns a block read into 1024 bytes. The parsing below reads fixed offsets
        // only up to byte 109.
        byte[] buffer = new byte[1024];
        cmd = new byte[]{-1, -86, 1, 4, 0, -90, 0, 0, 0, 0, 0, -93};
        synchronized(device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, epOut, cmd, 1000);
                this.readBytes(connection, epIn, buffer, 1000);
            } else {
                device.libUsbWrite(cmd, 12, 1000);
                device.libUsbRead(buffer, buffer.length, 1000);
            }
        }

        // Each field is copied into a zeroed 256-byte scratch buffer, so bytes past the field stay
        // 0. trim() then strips those NULs and any padding spaces from both ends.
        byte[] tmpBuffer = new byte[256];
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 0, tmpBuffer, 0, 4);
        // new String(byte[]) decodes with the platform default charset.
        String manufacturerName = new String(tmpBuffer).trim();
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 4, tmpBuffer, 0, 12);
        String moduleName = new String(tmpBuffer).trim();
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 16, tmpBuffer, 0, 30);
        String deviceName = new String(tmpBuffer).trim();
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 46, tmpBuffer, 0, 12);
        String partNumber = new String(tmpBuffer).trim();
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 58, tmpBuffer, 0, 2);
        String revision = new String(tmpBuffer).trim();
        Arrays.fill(tmpBuffer, (byte)0);
        // Bytes 64 to 67 of the block are skipped; the next field starts at 68.
        System.arraycopy(buffer, 60, tmpBuffer, 0, 4);
        String productionDate = new String(tmpBuffer).trim();
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 68, tmpBuffer, 0, 20);
        String otherInfo = new String(tmpBuffer).trim();
        int sensorWidth = 0;
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 88, tmpBuffer, 0, 2);
        // Two-byte sizes are little-endian. For example, bytes 88 = 0x00 and 89 = 0x01 give (1 <<
        // 8) | 0 = 256.
        sensorWidth |= tmpBuffer[1] & 255;
        sensorWidth <<= 8;
        sensorWidth |= tmpBuffer[0] & 255;
        int sensorHeight = 0;
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 90, tmpBuffer, 0, 2);
        sensorHeight |= tmpBuffer[1] & 255;
        sensorHeight <<= 8;
        sensorHeight |= tmpBuffer[0] & 255;
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 92, tmpBuffer, 0, 8);
        String serialNumber = new String(tmpBuffer).trim();
        // The full-size dimensions at offsets 100 and 102 use the same little-endian layout as the
        // sizes at 88 and 90.
        int sensorWidthFull = 0;
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 100, tmpBuffer, 0, 2);
        sensorWidthFull |= tmpBuffer[1] & 255;
        sensorWidthFull <<= 8;
        sensorWidthFull |= tmpBuffer[0] & 255;
        int sensorHeightFull = 0;
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 102, tmpBuffer, 0, 2);
        sensorHeightFull |= tmpBuffer[1] & 255;
        sensorHeightFull <<= 8;
        sensorHeightFull |= tmpBuffer[0] & 255;
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 104, tmpBuffer, 0, 1);
        // Each capability flag is true only when its byte is ASCII '1'. A raw byte 0x01 trims to
        // an empty string and reads as false.
        boolean functionGetImage = new String(tmpBuffer).trim().equals("1");
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 105, tmpBuffer, 0, 1);
        boolean functionEnroll = new String(tmpBuffer).trim().equals("1");
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 106, tmpBuffer, 0, 1);
        boolean functionVerifyImage = new String(tmpBuffer).trim().equals("1");
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 107, tmpBuffer, 0, 1);
        boolean functionVerifyTemplate = new String(tmpBuffer).trim().equals("1");
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 108, tmpBuffer, 0, 1);
        boolean functionImageQuality = new String(tmpBuffer).trim().equals("1");
        Arrays.fill(tmpBuffer, (byte)0);
        System.arraycopy(buffer, 109, tmpBuffer, 0, 1);
        boolean functionLFD = new String(tmpBuffer).trim().equals("1");
        // The fwVersion passed here comes from the second query, not from fwMajor and fwMinor.
        return new DeviceDescription.Builder(manufacturerName, moduleName, deviceName, partNumber, revision, productionDate, fwVersion, otherInfo, sensorWidth, sensorHeight, serialNumber, sensorWidthFull, sensorHeightFull, functionGetImage, functionEnroll, functionVerifyImage, functionVerifyTemplate, functionImageQuality, functionLFD, 1).build();
    }

    @Override
    public final int setLed(TrustFingerDevice deviceUnit, LedIndex index, LedStatus status) throws TrustFingerException {
        // Reports API_NOT_SUPPORTED through handleError without touching the device. The return
        // value 1 is reached only if handleError returns.
        this.handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        return 1;
    }

    @Override
    public final LedStatus getLedStatus() throws TrustFingerException {
        // Same as setLed: no device I/O, and null is returned only if handleError returns.
        this.handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        return null;
    }

    @Override
    public final boolean checkFinger(TrustFingerDevice device) throws TrustFingerException {
        UsbEndpoint epOut = null;
        UsbDeviceConnection connection = null;
        UsbEndpoint epIn = null;
        if (!device.getSwitchToLibusb()) {
            connection = device.getConnection();
            epOut = device.getEndpointOut();
            epIn = device.getEndpointIn();
            if (connection == null) {
                this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else if (!device.getUsbOpeneStatus()) {
            this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        // Single status query. Only the reply's status byte is inspected.
        byte[] EF_BIN = new byte[]{-1, -86, 1, 0, 12, 1, 0, 0, 0, 0, 0, 12};
        byte[] response = new byte[12];
        synchronized(device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, epOut, EF_BIN, 1000);
                this.readBytes(connection, epIn, response, 1000);
            } else {
                device.libUsbWrite(EF_BIN, 12, 1000);
                device.libUsbRead(response, 12, 1000);
            }
        }

        // True only for status 0. Every other status, including device errors, reads as false
        // here.
        return response[6] == 0;
    }

    @Override
    public final byte[] getImageData(TrustFingerDevice device, int[] imageMetaData) throws TrustFingerException {
        UsbEndpoint epIn = null;
        UsbDeviceConnection connection = null;
        UsbEndpoint epOut = null;
        if (!device.getSwitchToLibusb()) {
            connection = device.getConnection();
            epOut = device.getEndpointOut();
            epIn = device.getEndpointIn();
            if (connection == null) {
                this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else if (!device.getUsbOpeneStatus()) {
            this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        byte[] imageData = null;
        // First step of capture. The 5000 ms timeouts here are longer than the 1000 ms used by the
        // other methods.
        byte[] cmd = new byte[]{-1, -86, 1, 0, 12, -112, 0, 0, 0, 0, 0, -99};
        byte[] response = new byte[12];
        synchronized(device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, epOut, cmd, 5000);
                this.readBytes(connection, epIn, response, 5000);
            } else {
                device.libUsbWrite(cmd, 12, 5000);
                device.libUsbRead(response, 12, 5000);
            }
        }

        if (response[6] == 0) {
            // The image frame is sent only after a status-0 reply, and the image is then read
            // straight into a buffer sized from the stored description.
            cmd = new byte[]{-1, -86, 1, 104, 0, 10, 0, 0, 0, 0, 0, 99};
            // Buffer length is width times height of the description the device holds, so a 256 x
            // 360 image needs 92,160 bytes.
            imageData = new byte[device.getDeviceDescription().getImageWidth() * device.getDeviceDescription().getImageHeight()];
            synchronized(device) {
                if (!device.getSwitchToLibusb()) {
                    this.writeBytes(connection, epOut, cmd, 5000);
                    this.readBytes(connection, epIn, imageData, 5000);
                } else {
                    device.libUsbWrite(cmd, 12, 5000);
                    device.libUsbRead(imageData, imageData.length, 5000);
                }
            }
        } else if (response[6] == 3) {
            // Status 3 maps to CAPTURE_FAIL, status 2 falls through silently, and any other
            // non-zero status maps to CAPTURE_ERROR.
            this.handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));
        } else if (response[6] != 2) {
            // Status 2 returns no image without raising an error
            this.handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_ERROR.toCode()));
        }

        // Non-null only when the first reply had status 0. Status 2 always yields null.
        return imageData;
    }

    @Override
    public final byte[] getTemplate(TrustFingerDevice device) throws TrustFingerException {
        UsbEndpoint epOut = null;
        UsbDeviceConnection connection = null;
        UsbEndpoint epIn = null;
        if (!device.getSwitchToLibusb()) {
            connection = device.getConnection();
            epOut = device.getEndpointOut();
            epIn = device.getEndpointIn();
            if (connection == null) {
                this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else if (!device.getUsbOpeneStatus()) {
            this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        // Sends the same two frames as getImageData but with 1000 ms timeouts, and without waiting
        // on the status before the second frame.
        byte[] cmd = new byte[]{-1, -86, 1, 0, 12, -112, 0, 0, 0, 0, 0, -99};
        final byte[] response = new byte[12];
        synchronized(device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, epOut, cmd, 1000);
                this.readBytes(connection, epIn, response, 1000);
            } else {
                device.libUsbWrite(cmd, 12, 1000);
                device.libUsbRead(response, 12, 1000);
            }
        }

        cmd = new byte[]{-1, -86, 1, 104, 0, 10, 0, 0, 0, 0, 0, 99};
        // The second exchange runs and fills this buffer whatever status the first reply carried.
        final byte[] imgData = new byte[device.getDeviceDescription().getImageWidth() * device.getDeviceDescription().getImageHeight()];
        synchronized(device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, epOut, cmd, 1000);
                this.readBytes(connection, epIn, imgData, 1000);
            } else {
                device.libUsbWrite(cmd, 12, 1000);
                device.libUsbRead(imgData, imgData.length, 1000);
            }
        }

        // The status is checked only after the data has been read. Statuses 0 and 2 both return
        // the buffer, 3 reports CAPTURE_FAIL, and others report CAPTURE_ERROR.
        if (response[6] != 0 && response[6] != 2) {
            if (response[6] == 3) {
                this.handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));
            } else {
                this.handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_ERROR.toCode()));
            }
        }

        return imgData;
    }

    @Override
    public final int reBootToBoot(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection connection = null;
        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;
        if (!device.getSwitchToLibusb()) {
            connection = device.getConnection();
            epOut = device.getEndpointOut();
            epIn = device.getEndpointIn();
            if (connection == null) {
                this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else if (!device.getUsbOpeneStatus()) {
            this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        byte[] cmdFlush;
        byte[] response = new byte[12];
        byte[] cmd = new byte[]{-1, -86, 1, 0, 12, 50, 0, 0, 0, 0, 0, 63};
        synchronized(device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, epOut, cmd, 1000);
                this.readBytes(connection, epIn, response, 1000);
            } else {
                device.libUsbWrite(cmd, 12, 1000);
                device.libUsbRead(response, 12, 1000);
            }
        }

        // Version in tenths, as in getDeviceDescription. For example, a value of 19 logs "1.9" and
        // takes the older frame below, while 20 logs "2.0" and takes the newer one.
        int tmp = ((response[7] & 255) << 8 | (response[8] & 255)) & 0xFFFF;
        String fwVersion = String.format("%d.%d", tmp / 10, tmp % 10);
        Log.i(this.tag, "fwVersion:" + fwVersion);
        // Firmware below 2.0 expects the older command frame
        if (tmp < 20) {
            // The older frame is 13 bytes long. The libusb path passes cmdFlush.length so that the
            // full frame is sent in either case.
            cmdFlush = new byte[]{-17, 1, -1, -1, -1, -1, 1, 0, 4, 26, 0, 0, 31};
        } else {
            cmdFlush = new byte[]{-1, -86, 1, 0, 12, -80, 0, 0, 0, 0, 0, -67};
        }

        // Only a write is made and no reply is read. The method returns 0 whenever this point is
        // reached.
        synchronized(device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, epOut, cmdFlush, 1000);
            } else {
                device.libUsbWrite(cmdFlush, cmdFlush.length, 1000);
            }
        }

        return 0;
    }

    @Override
    public final String readFwVersion(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection connection = null;
        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;
        if (!device.getSwitchToLibusb()) {
            connection = device.getConnection();
            epOut = device.getEndpointOut();
            epIn = device.getEndpointIn();
            if (connection == null) {
                this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else if (!device.getUsbOpeneStatus()) {
            this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        byte[] response = new byte[12];
        byte[] cmd = new byte[]{-1, -86, 1, 0, 12, 50, 0, 0, 0, 0, 0, 63};
        synchronized(device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, epOut, cmd, 1000);
                this.readBytes(connection, epIn, response, 1000);
            } else {
                device.libUsbWrite(cmd, 12, 1000);
                device.libUsbRead(response, 12, 1000);
            }
        }

        String fwVersion = "";
        // For product id 16384, byte 7 alone is formatted as a signed value, so a raw 0x90 prints
        // "-112", and byte 8 is ignored.
        if (device.getProductId() == 16384) {
            fwVersion = String.format("%d", response[7]);
        } else {
            int tmp = ((response[7] & 255) << 8 | (response[8] & 255)) & 0xFFFF;
            fwVersion = String.format("%d.%d", tmp / 10, tmp % 10);
        }

        Log.i(this.tag, "fwVersion:" + fwVersion + ",Pid:" + device.getProductId());
        // Second query. Its reply overwrites the response array used for the version above.
        cmd = new byte[]{-1, -86, 1, 0, 12, 96, 0, 0, 0, 0, 0, 109};
        synchronized(device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, epOut, cmd, 1000);
                this.readBytes(connection, epIn, response, 1000);
            } else {
                device.libUsbWrite(cmd, 12, 1000);
                device.libUsbRead(response, 12, 1000);
            }
        }

        // Minimum version uses the same big-endian tenths encoding. For example, 15 becomes "1.5".
        int minCode = ((response[7] & 255) << 8 | (response[8] & 255)) & 0xFFFF;
        String minFwVersion = String.format("%d.%d", minCode / 10, minCode % 10);
        // Result is the two versions joined by a comma, for example "2.1,1.5".
        return fwVersion + "," + minFwVersion;
    }

    @Override
    public final void setMode(TrustFingerDevice device, int level) throws TrustFingerException {
        // No device I/O here; the level is only handed to the device object.
        device.setLfdLevel(level);
    }

    @Override
    public final int getProductId2() {
        // Returns the firmware byte stored by getDeviceDescription, or -1 before that call or
        // after a non-zero status.
        return this.fwMajor;
    }

    @Override
    public final int getRevision() {
        // Returns byte 8 from getDeviceDescription's first reply, or -1 before that method has
        // run.
        return this.fwMinor;
    }
}
