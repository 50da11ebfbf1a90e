package com.pelnofen.trustfinger.sdk;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import com.pelnofen.trustfinger.common.CommonUtil;
import com.pelnofen.trustfinger.common.PelnofenLogger;

/**
 * the tool class of Fingerprint sensor operation
 */
public abstract class TrustFingerDriver {
    private int sequenceNumber;
    /**
     * Evaluates to 16384 because 0x9000 is 36864. readBytes splits any longer read into bulk
     * transfers of this size.
     */
    private int chunkSize = Math.min(0x9000, 16 * 1024); // multiple of PACKET_SIZE (64)
    private int lastStatus;

    public TrustFingerDriver() {
    }

    /**
     * get device name
     *
     * @return device name
     */
    public abstract String getDeviceName();

    /**
     * get current productid
     *
     * @return productid
     */
    public int getProductId2() {
        // The base-class defaults of -1, null or false stand for "not supported" until a subclass
        // overrides the method.
        return -1;
    }

    /**
     * whether the given device is supported
     *
     * @param device
     * @return true if supported, false otherwise
     */
    public abstract boolean isSupportedDevice(UsbDevice device);

    /**
     * whether the given product id is supported
     *
     * @param deviceModel product id
     * @return true if supported, false otherwise
     */
    public abstract boolean isSupportedProductId(int deviceModel);

    /**
     * get the device description
     *
     * @param device
     * @return device description
     * @throws TrustFingerException
     */
    public abstract DeviceDescription getDeviceDescription(TrustFingerDevice device) throws TrustFingerException;

    /**
     * get the Revision
     */
    public int getRevision() {
        return -1;
    }

    /**
     * @param device
     * @return true if success, false otherwise
     */
    public boolean setEnabled(TrustFingerDevice device, boolean enabled) throws TrustFingerException {
        return false;
    }

    public abstract int setLed(TrustFingerDevice device, LedIndex index, LedStatus status) throws TrustFingerException;

    public abstract LedStatus getLedStatus() throws TrustFingerException;

    /**
     * cancel the current operation.
     */
    public void reset() {
    }

    /**
     * check if a finger on the sensor
     *
     * @param device
     * @return true if finger is on the sensor, false otherwise
     * @throws TrustFingerException
     */
    public abstract boolean checkFinger(TrustFingerDevice device) throws TrustFingerException;

    /**
     * capture the fingerprint image data
     *
     * @param device
     * @param params
     * @return image datas
     * @throws TrustFingerException
     */
    public abstract byte[] getImageData(TrustFingerDevice device, int[] params) throws TrustFingerException;

    /**
     * Extract template from latest captured image
     *
     * @param device
     * @return extracted template
     * @throws TrustFingerException
     */
    public abstract byte[] getTemplate(TrustFingerDevice device) throws TrustFingerException;

    public abstract int reBootToBoot(TrustFingerDevice device) throws TrustFingerException;

    /**
     * read the firmware versions
     *
     * @param device
     * @throws TrustFingerException
     */
    public abstract String readFwVersion(TrustFingerDevice device) throws TrustFingerException;

    public abstract void setMode(TrustFingerDevice device, int value) throws TrustFingerException;

    public byte[] readBlock(TrustFingerDevice device, int num) throws TrustFingerException {
        return null;
    }

    public int calibrateSensor(TrustFingerDevice device) throws TrustFingerException {
        return -1;
    }

    public byte[] getSensorData() {
        return null;
    }

    public int setThreshold(TrustFingerDevice device, int thd) throws TrustFingerException {
        return -1;
    }

    public int setParameter(TrustFingerDevice device, int parameterId, int param) throws TrustFingerException {
        return -1;
    }

    public int[] getParameters(TrustFingerDevice device) throws TrustFingerException {
        return null;
    }

    public int readValues(TrustFingerDevice device, int[] args) throws TrustFingerException {
        return -1;
    }

    public int sendCommand(TrustFingerDevice device, byte target, byte command) throws TrustFingerException {
        return -1;
    }

    public int sendCommandWithArgs(TrustFingerDevice device, int index, int target, int command) throws TrustFingerException {
        return -1;
    }

    public int sendData(TrustFingerDevice device, byte command, byte[] data) throws TrustFingerException {
        return -1;
    }

    public int writeData(TrustFingerDevice device, byte[] data) throws TrustFingerException {
        return -1;
    }

    /**
     * claim Interface and filter the condition
     *
     * @param connection
     * @param usbInterface
     * @return
     */
    public boolean claimInterface(UsbDeviceConnection connection, UsbInterface usbInterface, String serialNumber, int productId, int vendorId) {
        return true;
    }

    /**
     * release the sensor
     */
    public void release() {
    }

    public boolean isOpen() {
        return false;
    }

    /**
     * set the debug Setting
     *
     * @param debug
     */
    public void setDebug(boolean debug) {
    }

    public void onEvent(int par1, int par2) {
    }

    /**
     * read data from the device's flash
     *
     * @param dataSize
     * @return
     */
    public String readFlashData(int dataSize) {
        return null;
    }

    /**
     * write data to the device's flash
     *
     * @param data
     * @return
     */
    public boolean writeFlashData(String data) {
        return false;
    }

    /**
     * set the level of one finger, or of all
     *
     * @param device
     * @param fingerIndex
     * @param level
     * @return
     * @throws TrustFingerException
     */
    public int setFingerLevel(TrustFingerDevice device, int fingerIndex, int level) throws TrustFingerException {
        return TrustFingerException.Type.API_NOT_SUPPORTED.toCode();
    }

    /**
     * Parse the version from string
     * format major.minor
     *
     * @param version
     * @return
     */
    public static int parseVersion(String version) {
        // Example: "3.1" gives 31. A string without a dot throws ArrayIndexOutOfBoundsException,
        // and non-digit parts throw NumberFormatException.
        String[] strs = version.split("\\.");
        int major = Integer.parseInt(strs[0]);
        int minor = Integer.parseInt(strs[1]);

        return 10 * major + minor;
    }

    /**
     * Prepare and send the packet header for the given no header command,
     * and then sent the command
     *
     * @param connection
     * @param endpoint
     * @param bytes
     * @param timeout
     * @return
     * @throws TrustFingerException
     */
    protected int writeBytes(UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] bytes, int timeout)
            throws TrustFingerException {
        /* send the packet header */
        byte[] status = new byte[2];
        // Vendor IN control request that carries the payload length in wValue. The device must
        // answer with exactly two zero bytes before the bulk write is sent. handleError throws for
        // any nonzero code, so a failed header stops here.
        int ret = connection.controlTransfer(0xC0, 0x00, bytes.length, 0, status, 2, timeout);
        if (ret != 2 || status[0] != 0 || status[1] != 0) {
            handleError(new TrustFingerError(TrustFingerException.Type.TRANSFER_CONTROL_ERROR.toCode()));
        }

        /* send the command to execute the requested operation */
        ret = connection.bulkTransfer(endpoint, bytes, bytes.length, timeout);
        // Only a negative result counts as an error. A short write is returned to the caller
        // unchanged.
        if (ret < 0) {
            handleError(new TrustFingerError(TrustFingerException.Type.TRANSFER_WRITE_ERROR.toCode()));
        }

        return ret;
    }

    /**
     * receive the response of the command after the command has been
     * executed and handle the error
     *
     * @param connection
     * @param endpoint
     * @param bytes
     * @param timeout
     * @return the read status of the data received
     * @throws TrustFingerException
     */
    protected final int readBytes(UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] bytes, int timeout) throws TrustFingerException {
        // Returns the sum of the bytes reported by each transfer. A zero-length buffer makes no
        // transfer and returns 0.
        int read = 0;
        byte[] tmp = new byte[chunkSize];
        int last = 0;
        int capacity = bytes.length;

        // The loop runs ceil(capacity / chunkSize) times. Example: 40000 bytes gives reads of
        // 16384, 16384 and 7232.
        for (int i = 0; i < (capacity + chunkSize - 1) / chunkSize; ++i) {
            int len = chunkSize;
            last = read + chunkSize;
            // A chunk that would pass capacity asks only for what is left, which is never 0 here.
            if (last > capacity) {
                len = capacity - read;
            }
            int ret = connection.bulkTransfer(endpoint, tmp, len, timeout);
            // A zero-byte transfer counts as a failure, like a negative one. handleError throws on
            // a nonzero code, so break only runs if it does not.
            if (ret <= 0) {
                read = ret;
                handleError(new TrustFingerError(TrustFingerException.Type.TRANSFER_READ_ERROR.toCode()));
                break;
            }
            // Each transfer's bytes follow the ones before, so a short transfer leaves no gap and
            // no stale bytes.
            System.arraycopy(tmp, 0, bytes, read, ret);
            read += ret;
        }

        return read;
    }

    /**
     * handle the error reported by the error state
     *
     * @param error
     * @throws TrustFingerException
     */
    protected final void handleError(TrustFingerError error) {
        // Code 0 means success and does nothing. Any other code always throws. A code that
        // fromCode cannot map is reported as UNKNOW_TYPE. The method declares no checked
        // exceptions, so TrustFingerException must be unchecked.
        if (error.code != 0) {
            TrustFingerException.Type localType;
            localType = TrustFingerException.Type.fromCode(error.code);
            if (null == localType) {
                localType = TrustFingerException.Type.UNKNOW_TYPE;
            }
            Log.e(getDeviceName() + "_handleError", "localType: " + localType);
            throw new TrustFingerException(localType);
        }
    }

    /**
     * log the message, followed by the bytes as a hex string if given
     */
    protected final void logBytes(String message, byte[] bytes) {
        if (bytes != null) {
            PelnofenLogger.logInfoTagged(getDeviceName(), message + " :" + CommonUtil.bytes2HexString(bytes));
        } else {
            PelnofenLogger.logInfoTagged(getDeviceName(), message);
        }
    }

    /**
     * Writes one command frame and, when a reply buffer is given, reads the answer into it, over
     * the Android connection or the device's libusb calls as the device is switched. A missing
     * connection is reported as DEVICE_GET_CONNECTION_FAIL.
     */
    protected final void exchange(TrustFingerDevice device, byte[] frame, byte[] reply, int timeout) throws TrustFingerException {
        boolean libusb = device.getSwitchToLibusb();
        if (libusb ? !device.getUsbOpeneStatus() : device.getConnection() == null) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }
        synchronized (device) {
            if (!libusb) {
                writeBytes(device.getConnection(), device.getEndpointOut(), frame, timeout);
                if (reply != null) {
                    readBytes(device.getConnection(), device.getEndpointIn(), reply, timeout);
                }
            } else {
                device.libUsbWrite(frame, frame.length, timeout);
                if (reply != null) {
                    device.libUsbRead(reply, reply.length, timeout);
                }
            }
        }
    }

    /**
     * Reads the scanner's 1024-byte description block: 0-3 device code, 4-15 manufacturer, 16-45
     * product name, 46-57 model, 58-59 hardware and 60-63 software version, 68-87 serial number,
     * then little-endian 16-bit width (88), height (90), the sensor name (92-99), device id (100)
     * and resolution (102), and six one-character flags ('1' is true) at 104-109.
     */
    protected static DeviceDescription parseDescription(byte[] block, String fwVersion) {
        boolean[] flags = new boolean[6];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = block[104 + i] == '1';
        }
        return new DeviceDescription.Builder(field(block, 0, 4), field(block, 4, 12), field(block, 16, 30),
                field(block, 46, 12), field(block, 58, 2), field(block, 60, 4), fwVersion, field(block, 68, 20),
                word(block, 88), word(block, 90), field(block, 92, 8), word(block, 100), word(block, 102),
                flags[0], flags[1], flags[2], flags[3], flags[4], flags[5], 1).build();
    }

    private static String field(byte[] block, int offset, int length) {
        return new String(block, offset, length).trim();
    }

    private static int word(byte[] block, int offset) {
        return (block[offset + 1] & 0xFF) << 8 | (block[offset] & 0xFF);
    }

    protected byte[] readConfig(TrustFingerDevice device) {
        return null;
    }

    /**
     * Config write is a two-step handshake. First a fixed 12-byte request is sent and its 12-byte
     * reply is read. The data is sent only if that reply accepts it. Returns FAIL when the reply
     * byte differs.
     */
    private int writeConfig(TrustFingerDevice device, byte[] data) {
        UsbDeviceConnection connection = null;
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        int ret = TrustFingerException.Type.FAIL.toCode();
        // handleError throws here, so device is non-null below.
        if (null == device) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_FOUND.toCode()));
        }
        // Two transports are supported. One uses the Android connection and endpoints, the other
        // uses the device's libusb calls. Both branches must stay in step.
        if (!device.getSwitchToLibusb()) {
            connection = device.getConnection();
            out = device.getEndpointOut();
            in = device.getEndpointIn();
            if (null == connection) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else {
            if (!device.getUsbOpeneStatus()) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        }
        byte[] status = new byte[] {
                -1, -86, 1, 0, 12, -89, 0, 0, 0, 0, 0, -86
        };
        byte[] params = new byte[12];
        // Locking on the device keeps the request and its reply from interleaving with other code
        // that locks the same device.
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                writeBytes(connection, out, status, 1000);
                readBytes(connection, in, params, 1000);
            } else {
                device.libUsbWrite(status, status.length, 1000);
                device.libUsbRead(params, params.length, 1000);
            }
        }
        /* the config is only written when the device answers with 0x81 */
        if (params[2] == -127) {
            synchronized (device) {
                if (!device.getSwitchToLibusb()) {
                    writeBytes(connection, out, data, 1000);
                } else {
                    device.libUsbWrite(data, data.length, 1000);
                }
            }
            ret = TrustFingerException.Type.SUCCESS.toCode();
        }
        return ret;
    }

    /**
     * Only device ids 600, 620, 700 and 800 support this flag. Other ids return API_NOT_SUPPORTED
     * without touching the device.
     */
    public final int setReservedFlag(TrustFingerDevice device, int flag) {
        DeviceDescription description = device.getDeviceDescription();
        int id = description.getDeviceId();
        if (id != 600 && id != 620 && id != 700 && id != 800) {
            return TrustFingerException.Type.API_NOT_SUPPORTED.toCode();
        }
        byte[] bytes = readConfig(device);
        // With the base readConfig returning null, this method returns FAIL unless a subclass
        // supplies the config.
        if (null != bytes) {
            byte b = bytes[110];
            Log.e(getDeviceName(), "b & 0x80: " + (b & 0x80));
            // Bit 0x80 of config byte 110 holds the flag. When the bit already matches the
            // request, SUCCESS is returned without writing. A flag other than 0 or 1 therefore
            // never changes anything.
            if ((b & 0x80) == 0x80) {
                if (flag != 0) {
                    return TrustFingerException.Type.SUCCESS.toCode();
                }
                bytes[110] = (byte) (b & ~0x80);
            } else {
                if (flag != 1) {
                    return TrustFingerException.Type.SUCCESS.toCode();
                }
                bytes[110] = (byte) (b | 0x80);
            }
            Log.e(getDeviceName(), "bytes[Constants.RESERVED_OFFSET] : " + bytes[110]);
            int ret = writeConfig(device, bytes);
            if (ret == TrustFingerException.Type.SUCCESS.toCode()) {
                // The config is read back to confirm the device kept the new byte. A write the
                // device accepted but did not apply yields FAIL.
                byte status = readConfig(device)[110];
                if (status == bytes[110]) {
                    ret = TrustFingerException.Type.SUCCESS.toCode();
                } else {
                    ret = TrustFingerException.Type.FAIL.toCode();
                }
            }
            return ret;
        }
        return TrustFingerException.Type.FAIL.toCode();
    }

}
