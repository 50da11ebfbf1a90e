/*
 * Drives a USB fingerprint reader. Each device operation first picks a transport: either the
 * Android UsbDeviceConnection with its endpoints, or the device object's libusb calls. It then
 * exchanges 12-byte command frames and their replies while holding a lock on the device object.
 * getDeviceDescription and readConfig run the same start-up sequence. That sequence reads the
 * firmware code, performs a 32-byte encode exchange when the code exceeds 80, reads calibration
 * bytes into imgBuffer and reads a 1024-byte description block, decoding both when that exchange
 * ran. The sequence leaves fwVersionCode and imgBuffer on the driver instance, and getImageData
 * uses both. Until one of those two methods runs, fwVersionCode is -1 and imgBuffer is 256 zero
 * bytes.
 */
package com.pelnofen.trustfinger.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.pelnofen.trustfinger.common.CommonUtil;
import com.pelnofen.trustfinger.common.DeviceConfig;
import com.pelnofen.trustfinger.sdk.DeviceDescription;
import com.pelnofen.trustfinger.sdk.LedIndex;
import com.pelnofen.trustfinger.sdk.LedStatus;
import com.pelnofen.trustfinger.sdk.Result;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerDriver;
import com.pelnofen.trustfinger.sdk.TrustFingerError;
import com.pelnofen.trustfinger.sdk.TrustFingerException;

import java.util.Arrays;

/**
 * USB Driver for 'TrustFinger'
 */
public final class UsbTrustFingerDriver extends TrustFingerDriver {

    /**
     * Returns mTag, the runtime class name; since the class is final, this is always
     * "com.pelnofen.trustfinger.usb.UsbTrustFingerDriver".
     */
    @Override
    public final String getDeviceName() {
        return mTag;
    }

    /**
     * Both the vendor ID and the product ID must match one entry.
     */
    @Override
    public final boolean isSupportedDevice(UsbDevice usbDevice) {
        // Scans the four supportedDevices entries and stops at the first match. For example,
        // vendor 0x28ED with product 0x5 is rejected, because the only 0x5 entry has vendor
        // 0x368A.
        for (DeviceConfig config : supportedDevices) {
            if (usbDevice.getVendorId() == config.vendorId &&
                    usbDevice.getProductId() == config.productId)
                return true;

        }
        return false;
    }

    /**
     * Looser than isSupportedDevice: product 0x1024 passes here from any vendor, yet the same
     * device can fail isSupportedDevice.
     */
    @Override
    public final boolean isSupportedProductId(int productId) {
        // Only the product ID is checked; any vendor matches.
        for (DeviceConfig product : supportedDevices)
            if (productId == product.productId) return true;

        return false;
    }

    /**
     * Builds the description by running the start-up sequence (firmware query, optional encode
     * exchange, calibration read, description read) and slicing fixed offsets out of the 1024-byte
     * reply. As a side effect it stores fwVersionCode and refreshes imgBuffer for later captures.
     */
    @Override
    public final DeviceDescription getDeviceDescription(TrustFingerDevice device) throws TrustFingerException {
        // On the libusb path these stay null, because only device.libUsbWrite and libUsbRead are
        // used there; that path instead requires getUsbOpeneStatus to be true.
        UsbDeviceConnection connect = null;
        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;
        if (!device.getSwitchToLibusb()) {
            connect = device.getConnection();
            epOut = device.getEndpointOut();
            epIn = device.getEndpointIn();
            if (connect == null)
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        } else if (!device.getUsbOpeneStatus())
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));

        // Waits 300 ms before the first command. An interrupt cuts the wait short; the catch sets
        // the interrupt flag again so callers can still see it, and the exchange continues either
        // way.
        try {
            Thread.sleep(300L);
        } catch (InterruptedException i) {
            Thread.currentThread().interrupt();
        }

        //get firmware version code
        byte[] rbuf = new byte[12];
        // Firmware query frame; readFwVersion, reBootToBoot and readConfig send the same 12 bytes.
        // The version comes back in bytes 7 and 8 of the 12-byte reply.
        byte[] cmd = new byte[]{(byte) 0xff, (byte) 0xaa, 1, 0, (byte) 0x0c, 50, 0, 0, 0, 0, 0, 63};
        // Holding the device lock across the write and its read keeps the reply paired with its
        // request against any other code that locks the same device object.
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                writeBytes(connect, epOut, cmd, 1000);
                readBytes(connect, epIn, rbuf, 1000);
            } else {
                device.libUsbWrite(cmd, cmd.length, 1000);
                device.libUsbRead(rbuf, rbuf.length, 1000);
            }
        }
        // Big-endian 16-bit value from bytes 7 and 8. rbuf[7] is sign-extended by the shift, and
        // the 0xFFFF mask removes those high bits: bytes 0x80 and 0x05 give 0x8005, not a negative
        // number.
        int code = 0xFFFF & (rbuf[7] << 8 | (rbuf[8] & 0xFF));
        // One decimal place taken from the last digit: code 90 gives "9.0" and code 123 gives
        // "12.3".
        String fwver = String.format("%d.%d", code / 10, code % 10);
        // Stored on the instance, so getImageData later decides whether to decode a frame from the
        // value read here.
        fwVersionCode = code;

        //encode init
        byte[] encode = new byte[32];
        byte[] encodeReply = new byte[32];
        // The threshold is strict: code 80 ("8.0") skips the exchange and all decoding, while 81
        // ("8.1") enables them.
        if (fwVersionCode > 80) {
            // Fills the 32-byte encode array that is sent as the payload of the second exchange
            // below.
            TrustFingerDevice.DeviceEncodeInit(encode);

            //send encode key
            byte[] cmdEncodeInit = new byte[]{(byte) 0xff, (byte) 0xaa, 1, 0, (byte) 0x0c, (byte) 0xf0, 0, 0x20, 0, 0, 0, (byte) 0xdd};
            // The reply to cmdEncodeInit lands in rbuf and is not examined; this overwrites the
            // firmware reply, which was already turned into code.
            synchronized (device) {
                if (!device.getSwitchToLibusb()) {
                    writeBytes(connect, epOut, cmdEncodeInit, 1000);
                    readBytes(connect, epIn, rbuf, 1000);
                } else {
                    device.libUsbWrite(cmdEncodeInit, cmdEncodeInit.length, 1000);
                    device.libUsbRead(rbuf, rbuf.length, 1000);
                }
            }
            // The 32 key bytes go out only after the cmdEncodeInit exchange. The 32-byte reply is
            // handed to DeviceEncode before any DeviceDecodeData call in this method.
            synchronized (device) {
                if (!device.getSwitchToLibusb()) {
                    writeBytes(connect, epOut, encode, 1000);
                    readBytes(connect, epIn, encodeReply, 1000);
                } else {
                    device.libUsbWrite(encode, encode.length, 1000);
                    device.libUsbRead(encodeReply, encodeReply.length, 1000);
                }
            }
            //device encode
            TrustFingerDevice.DeviceEncode(encodeReply);
        }

        //read calibration data
        byte[] buffer = new byte[1024];
        // The calibration reply is read straight into the imgBuffer field, sized by its current
        // length (256 bytes initially).
        cmd = new byte[]{(byte) 0xff, (byte) 0xaa, 0x01, 0x01, 0x00, (byte) 0xa4, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xa4};
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                writeBytes(connect, epOut, cmd, 1000);
                readBytes(connect, epIn, imgBuffer, 1000);
            } else {
                device.libUsbWrite(cmd, cmd.length, 1000);
                device.libUsbRead(imgBuffer, imgBuffer.length, 1000);
            }
        }
        // Decoding writes into a temporary array of the same length. The field is replaced only
        // when DeviceDecodeData returns 0; on any other result the undecoded bytes stay, and the
        // length never changes.
        if (fwVersionCode > 80) {
            byte[] temp = new byte[imgBuffer.length];
            int result = TrustFingerDevice.DeviceDecodeData(imgBuffer, temp, imgBuffer.length);
            if (result == 0) {
                imgBuffer = temp;
            }
        }

        //get device description data
        cmd = new byte[]{-1, -86, 1, 4, 0, -90, 0, 0, 0, 0, 0, -93};
        // The cmd just assigned holds the same bytes as readConfig's description command, written
        // as signed values: -1 is 0xff, -86 is 0xaa, -90 is 0xa6 and -93 is 0xa3.
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                writeBytes(connect, epOut, cmd, 1000);
                readBytes(connect, epIn, buffer, 1000);
            } else {
                device.libUsbWrite(cmd, cmd.length, 1000);
                device.libUsbRead(buffer, buffer.length, 1000);
            }
        }
        // Same decode rule as for imgBuffer: the 1024-byte block is swapped for its decoded copy
        // only when the result is 0.
        if (fwVersionCode > 80) {
            byte[] temp = new byte[buffer.length];
            int result = TrustFingerDevice.DeviceDecodeData(buffer, temp, buffer.length);
            if (result == 0) {
                buffer = temp;
            }
        }

        // head is a 256-byte scratch area. Each text field is copied to its start, turned into a
        // String with the default charset and trimmed, and trim() removes the zero padding because
        // NUL counts as whitespace for it. Clearing head before each copy matters: without it, the
        // 12-byte partNumber would carry bytes 12..29 left over from the 30-byte modelCode.
        byte[] head = new byte[256];
        Arrays.fill(head, (byte) 0);
        // Byte layout of the block: 0-3 devID, 4-15 seriesCode, 16-45 modelCode, 46-57 partNumber,
        // 58-59 batchNumber, 60-63 revision, 68-87 productionName, 88-91 image size, 92-99
        // serialCode, 100-103 sensor size, 104-109 flags, and the top bit of 110. Bytes 64-67 are
        // not read.
        System.arraycopy(buffer, 0, head, 0, 4);
        String devID = new String(head).trim();
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 4, head, 0, 12);
        String seriesCode = new String(head).trim();
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 16, head, 0, 30);
        String modelCode = new String(head).trim();
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 46, head, 0, 12);
        String partNumber = new String(head).trim();
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 58, head, 0, 2);
        String batchNumber = new String(head).trim();
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 60, head, 0, 4);
        String revision = new String(head).trim();
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 68, head, 0, 20);
        String productionName = new String(head).trim();
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 88, head, 0, 2);
        // Little-endian, low byte first; the 0xFF masks keep each byte unsigned. For example,
        // bytes 0x20 and 0x03 give 0x0320 = 800.
        int imageWidth = ((0xFF & head[1]) << 8) | (0xFF & head[0]);
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 90, head, 0, 2);
        int imageHeight = ((0xFF & head[1]) << 8) | (0xFF & head[0]);
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 92, head, 0, 8);
        String serialCode = new String(head).trim();
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 100, head, 0, 2);
        int sensorWidth = ((0xFF & head[1]) << 8) | (0xFF & head[0]);
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 102, head, 0, 2);
        int sensorHeight = ((0xFF & head[1]) << 8) | (0xFF & head[0]);
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 104, head, 0, 1);
        // Each flag is true only for the character '1' (byte 0x31). A raw byte value of 1 trims to
        // an empty string and gives false.
        boolean resolution = new String(head).trim().equals("1");
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 105, head, 0, 1);
        boolean opticalMode = new String(head).trim().equals("1");
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 106, head, 0, 1);
        boolean temperatureSensor = new String(head).trim().equals("1");
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 107, head, 0, 1);
        boolean voltageSensor = new String(head).trim().equals("1");
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 108, head, 0, 1);
        boolean touchSensor = new String(head).trim().equals("1");
        Arrays.fill(head, (byte) 0);
        System.arraycopy(buffer, 109, head, 0, 1);
        boolean onSensor = new String(head).trim().equals("1");
        // Only the top bit of byte 110 counts, read directly from buffer: 0x81 gives 1 and 0x7F
        // gives 0.
        int isEncryptionRequired = (buffer[110] & 0x80) == 128 ? 1 : 0;

        //new return data
        return
                new DeviceDescription.Builder(devID, seriesCode, modelCode, partNumber, batchNumber, revision, fwver
                        , productionName, imageWidth, imageHeight, serialCode, sensorWidth, sensorHeight,
                        resolution, opticalMode, temperatureSensor, voltageSensor, touchSensor, onSensor, isEncryptionRequired).build();
    }

    /**
     * Edits the LED frame template with the chosen LED and state, fills in its final byte, and
     * returns one status byte from the 12-byte reply.
     */
    @Override
    public final int setLed(TrustFingerDevice device, LedIndex ledIndex, LedStatus ledStatus) throws TrustFingerException {
        UsbDeviceConnection mConnection = null;
        UsbEndpoint endpointOut = null;
        UsbEndpoint endpointIn = null;
        if (!device.getSwitchToLibusb()) {
            mConnection = device.getConnection();
            endpointOut = device.getEndpointOut();
            endpointIn = device.getEndpointIn();
            if (mConnection == null) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else if (!device.getUsbOpeneStatus()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        // Byte 6 defaults to 3 and byte 11 is a placeholder until the calculation below.
        byte[] cmd = new byte[]{(byte) 0xff, (byte) 0xaa, 1, 0, (byte) 0x0c, (byte) 0x34, 3, 0, 0, 0, 0, 0};
        byte[] rbuf = new byte[12];

        // Only RED (3) and GREEN (2) are mapped; any other index keeps the template's 3, the same
        // value as RED.
        switch(ledIndex) {
            case RED:
                cmd[6] = 3;
                break;
            case GREEN:
                cmd[6] = 2;
                break;
            default:
                break;
        }

        // OPEN sets 1; CLOSE and every other status set 0.
        switch(ledStatus) {
            case OPEN:
                cmd[7] = 1;
                break;
            case CLOSE:
                cmd[7] = 0;
                break;
            default:
                cmd[7] = 0;
        }

        // Runs after both switches, so the value computed from cmd (arguments 0 and 10) already
        // includes the chosen LED and state bytes.
        cmd[11] = CommonUtil.calculateLRC(cmd, 0, cmd.length - 2);

        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                writeBytes(mConnection, endpointOut, cmd, 1000);
                readBytes(mConnection, endpointIn, rbuf, 1000);
            } else {
                device.libUsbWrite(cmd, cmd.length, 1000);
                device.libUsbRead(rbuf, rbuf.length, 1000);
            }
        }

        // The reply byte is sign-extended into the int: 0xFF comes back as -1.
        return rbuf[6];
    }

    @Override
    public final LedStatus getLedStatus() throws TrustFingerException {
        return null;
    }

    /**
     * Sends a fixed query and reports true when reply byte 6 is 0. getImageData sends these same
     * bytes as its first step for product 0x5.
     */
    @Override
    public final boolean checkFinger(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection mConnection = null;
        UsbEndpoint endpointOut = null;
        UsbEndpoint endpointIn = null;
        if (!device.getSwitchToLibusb()) {
            mConnection = device.getConnection();
            endpointOut = device.getEndpointOut();
            endpointIn = device.getEndpointIn();
            if (mConnection == null) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else if (!device.getUsbOpeneStatus()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        byte[] cmd = {(byte) 0xff, (byte) 0xaa, 1, 0, (byte) 0x0c, 1, 0, 0, 0, 0, 0, 12};
        byte[] rbuf = new byte[12];
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                writeBytes(mConnection, endpointOut, cmd, 1000);
                readBytes(mConnection, endpointIn, rbuf, 1000);
            } else {
                device.libUsbWrite(cmd, cmd.length, 1000);
                device.libUsbRead(rbuf, rbuf.length, 1000);
            }
        }

        return rbuf[6] == 0;
    }

    /**
     * Two steps: a status query whose reply byte 6 decides whether to capture, then a frame read
     * sized and processed according to the product ID.
     */
    @Override
    public final byte[] getImageData(TrustFingerDevice device, int[] errModes) throws TrustFingerException {

        UsbDeviceConnection mConnection = null;
        UsbEndpoint mUsbEndPointOut = null;
        UsbEndpoint mUsbEndPointIn = null;
        if (!device.getSwitchToLibusb()) {
            mConnection = device.getConnection();
            mUsbEndPointOut = device.getEndpointOut();
            mUsbEndPointIn = device.getEndpointIn();
            if (mConnection == null) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else if (!device.getUsbOpeneStatus()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        byte[] rbuf = new byte[12];
        // Default first command; the productIdSensor device gets checkFinger's query instead.
        byte[] mCommand = {(byte) 0xff, (byte) 0xaa, 1, 0, (byte) 0x0c, (byte) 0x90, 0, 0, 0, 0, 0, (byte) 0x9d};
        if (device.getProductId() == productIdSensor) {
            mCommand = new byte[]{(byte) 0xff, (byte) 0xaa, 1, 0, (byte) 0x0c, 1, 0, 0, 0, 0, 0, 12};
        }
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                writeBytes(mConnection, mUsbEndPointOut, mCommand, 1000);
                readBytes(mConnection, mUsbEndPointIn, rbuf, 1000);

            } else {
                device.libUsbWrite(mCommand, mCommand.length, 1000);
                device.libUsbRead(rbuf, rbuf.length, 1000);
            }
        }
        // Reply byte 6 selects the outcome: 0 captures, 2 returns null without reporting an error,
        // 3 reports CAPTURE_FAIL, and any other value reports CAPTURE_ERROR. Every non-capture
        // path ends at the final return null.
        if (rbuf[6] == 0) {
            if (device.getProductId() == productIdSensor) {
                // For product 0x5 the buffer is 800*600*250/1000 = 120000 bytes. It is returned
                // exactly as read, with no decoding or calibration.
                mCommand = new byte[]{(byte) 0xff, (byte) 0xaa, 1, (byte) 0xd4, (byte) 0xc0, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x1f};
                byte[] buf = new byte[800 * 600 * 250 / 1000];
                synchronized (device) {
                    if (!device.getSwitchToLibusb()) {
                        writeBytes(mConnection, mUsbEndPointOut, mCommand, 1000);
                        // The frame read waits five times the 1000 used for command replies.
                        readBytes(mConnection, mUsbEndPointIn, buf, 5 * 1000);
                    } else {
                        device.libUsbWrite(mCommand, mCommand.length, 1000);
                        device.libUsbRead(buf, buf.length, 5 * 1000);
                    }
                }
                return buf;
            } else {
                mCommand = new byte[]{(byte) 0xff, (byte) 0xaa, 0x01, 0x53, 0x00, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x58};
                // 800*600 = 480000 bytes, one per pixel, matching the 800x600 size passed to
                // isWhiteImg and the calibration call.
                byte[] buf = new byte[800 * 600 * 1];
                synchronized (device) {
                    if (!device.getSwitchToLibusb()) {
                        writeBytes(mConnection, mUsbEndPointOut, mCommand, 1000);
                        readBytes(mConnection, mUsbEndPointIn, buf, 5 * 1000);
                    } else {
                        device.libUsbWrite(mCommand, mCommand.length, 1000);
                        device.libUsbRead(buf, buf.length, 5 * 1000);
                    }
                }
                // Uses the fwVersionCode stored by the last getDeviceDescription or readConfig;
                // while it is -1 the frame stays undecoded.
                if (fwVersionCode > 80) {
                    byte[] temp = new byte[buf.length];
                    int result = TrustFingerDevice.DeviceDecodeData(buf, temp, buf.length);
                    if (result == 0) {
                        buf = temp;
                    }
                }
                // When device.isWhiteImg reports true, the whole frame is overwritten with 0xff
                // before calibration.
                boolean isColor = device.isWhiteImg(buf, 800, 600);
                if (isColor) {
                    Arrays.fill(buf, (byte) 0xff);
                }
                // Combines the 800x600 raw frame with the imgBuffer calibration bytes and the
                // width and height from the device's description. Any error code other than
                // SUCCESS goes to handleError; otherwise the result's data is returned as a byte
                // array.
                Result resultImgAlgnEx = device.rawCalibrateOpencvWH(buf, 800, 600, imgBuffer, device.getDeviceDescription().getImageWidth(), device.getDeviceDescription().getImageHeight());
                if (resultImgAlgnEx.error != TrustFingerException.Type.SUCCESS.toCode()) {
                    handleError(new TrustFingerError(resultImgAlgnEx.error));
                }
                return (byte[]) resultImgAlgnEx.data;
            }
        } else if (rbuf[6] == 2) {

        } else if (rbuf[6] == 3) {
            handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));
        } else {
            handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_ERROR.toCode()));
        }
        return null;
    }

    @Override
    public final byte[] getTemplate(TrustFingerDevice device) throws TrustFingerException {
        return null;
    }

    /**
     * Reads the firmware code only to log it, then writes a second command without reading any
     * reply, and returns 0.
     */
    @Override
    public final int reBootToBoot(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection mConnection = null;
        UsbEndpoint endpointOut = null;
        UsbEndpoint endpointIn = null;
        if (!device.getSwitchToLibusb()) {
            mConnection = device.getConnection();
            endpointOut = device.getEndpointOut();
            endpointIn = device.getEndpointIn();
            if (mConnection == null) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else if (!device.getUsbOpeneStatus()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        byte[] rbuf = new byte[12];
        byte[] cmd;
        cmd = new byte[]{(byte) 0xff, (byte) 0xaa, 1, 0, (byte) 0x0c, 50, 0, 0, 0, 0, 0, 63};
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                writeBytes(mConnection, endpointOut, cmd, 1000);
                readBytes(mConnection, endpointIn, rbuf, 1000);
            } else {
                device.libUsbWrite(cmd, cmd.length, 1000);
                device.libUsbRead(rbuf, rbuf.length, 1000);
            }
        }
        int code = 0xFFFF & (rbuf[7] << 8 | (rbuf[8] & 0xFF));
        String fwver = String.format("%d.%d", code / 10, code % 10);
        Log.i(mTag, "fwVersion:" + fwver);

        // Write only; no readBytes or libUsbRead follows this command.
        cmd = new byte[]{(byte) 0xff, (byte) 0xaa, 1, 0, (byte) 0x0c, (byte) 0xb0, 0, 0, 0, 0, 0, (byte) 0xbd};
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                writeBytes(mConnection, endpointOut, cmd, 1000);
            } else {
                device.libUsbWrite(cmd, cmd.length, 1000);
            }
        }

        return 0;
    }

    /**
     * Returns two versions joined by a comma. For example, codes 90 and 85 give "9.0,8.5". Unlike
     * getDeviceDescription, it does not update fwVersionCode.
     */
    @Override
    public final String readFwVersion(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection mConnection = null;
        UsbEndpoint endpointOut = null;
        UsbEndpoint endpointIn = null;
        if (!device.getSwitchToLibusb()) {
            mConnection = device.getConnection();
            endpointOut = device.getEndpointOut();
            endpointIn = device.getEndpointIn();
            if (mConnection == null) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else if (!device.getUsbOpeneStatus()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        byte[] rbuf = new byte[12];
        byte[] cmd;
        cmd = new byte[]{(byte) 0xff, (byte) 0xaa, 1, 0, (byte) 0x0c, 50, 0, 0, 0, 0, 0, 63};
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                writeBytes(mConnection, endpointOut, cmd, 1000);
                readBytes(mConnection, endpointIn, rbuf, 1000);
            } else {
                device.libUsbWrite(cmd, cmd.length, 1000);
                device.libUsbRead(rbuf, rbuf.length, 1000);
            }
        }
        int code = 0xFFFF & (rbuf[7] << 8 | (rbuf[8] & 0xFF));
        String fwver = String.format("%d.%d", code / 10, code % 10);
        Log.i(mTag, "fwVersion:" + fwver);

        // Reuses rbuf, and parses the second version from bytes 7 and 8 in the same way.
        cmd = new byte[]{(byte) 0xff, (byte) 0xaa, 1, 0, (byte) 0x0c, (byte) 0x60, 0, 0, 0, 0, 0, (byte) 0x6D};
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                writeBytes(mConnection, endpointOut, cmd, 1000);
                readBytes(mConnection, endpointIn, rbuf, 1000);
            } else {
                device.libUsbWrite(cmd, cmd.length, 1000);
                device.libUsbRead(rbuf, rbuf.length, 1000);
            }
        }
        int mincode = 0xFFFF & (rbuf[7] << 8 | (rbuf[8] & 0xFF));
        String minfwver = String.format("%d.%d", mincode / 10, mincode % 10);
        Log.i(mTag, "minFwVersion:" + minfwver);
        return fwver + "," + minfwver;
    }

    /**
     * Passes val unchanged to device.setLfdLevel; this driver sends no USB traffic for it.
     */
    @Override
    public final void setMode(TrustFingerDevice device, int val) throws TrustFingerException {
        device.setLfdLevel(val);
    }

    /**
     * Runs the same start-up sequence as getDeviceDescription, including storing fwVersionCode and
     * refreshing imgBuffer. It returns the 1024-byte description block unparsed, decoded when the
     * firmware code exceeds 80 and decoding returns 0.
     */
    @Override
    public final byte[] readConfig(TrustFingerDevice device) {
        UsbDeviceConnection mConnection = null;
        UsbEndpoint endpointOut = null;
        UsbEndpoint endpointIn = null;

        // A null device is reported as DEVICE_NOT_FOUND, before the transport check that
        // dereferences it.
        if (device == null)
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_FOUND.toCode()));

        if (!device.getSwitchToLibusb()) {
            mConnection = device.getConnection();
            endpointOut = device.getEndpointOut();
            endpointIn = device.getEndpointIn();
            if (mConnection == null) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else if (!device.getUsbOpeneStatus()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        try {
            Thread.sleep(300);
        } catch (InterruptedException i) {
            Thread.currentThread().interrupt();
        }

        //get firmware version
        byte[] rbuf = new byte[12];
        byte[] cmd = new byte[]{(byte) 0xff, (byte) 0xaa, 1, 0, (byte) 0x0c, 50, 0, 0, 0, 0, 0, 63};
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                writeBytes(mConnection, endpointOut, cmd, 1000);
                readBytes(mConnection, endpointIn, rbuf, 1000);
            } else {
                device.libUsbWrite(cmd, cmd.length, 1000);
                device.libUsbRead(rbuf, rbuf.length, 1000);
            }
        }
        // Same conversion as getDeviceDescription, with the same example: code 90 gives "9.0". The
        // stored fwVersionCode then steers the decode steps below and later captures.
        int code = 0xFFFF & (rbuf[7] << 8 | (rbuf[8] & 0xFF));
        String fwver = String.format("%d.%d", code / 10, code % 10);
        fwVersionCode = code;

        //encode init
        byte[] encode = new byte[32];
        byte[] encodeReply = new byte[32];
        if (fwVersionCode > 80) {
            TrustFingerDevice.DeviceEncodeInit(encode);

            //send encode key
            byte[] cmdEncodeInit = new byte[]{(byte) 0xff, (byte) 0xaa, 1, 0, (byte) 0x0c, (byte) 0xf0, 0, 0x20, 0, 0, 0, (byte) 0xdd};
            synchronized (device) {
                if (!device.getSwitchToLibusb()) {
                    writeBytes(mConnection, endpointOut, cmdEncodeInit, 1000);
                    readBytes(mConnection, endpointIn, rbuf, 1000);
                } else {
                    device.libUsbWrite(cmdEncodeInit, cmdEncodeInit.length, 1000);
                    device.libUsbRead(rbuf, rbuf.length, 1000);
                }
            }
            synchronized (device) {
                if (!device.getSwitchToLibusb()) {
                    writeBytes(mConnection, endpointOut, encode, 1000);
                    readBytes(mConnection, endpointIn, encodeReply, 1000);
                } else {
                    device.libUsbWrite(encode, encode.length, 1000);
                    device.libUsbRead(encodeReply, encodeReply.length, 1000);
                }
            }
            //device encode
            TrustFingerDevice.DeviceEncode(encodeReply);
        }


        //read calibration data
        cmd = new byte[]{(byte) 0xff, (byte) 0xaa, 0x01, 0x01, 0x00, (byte) 0xa4, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xa4};
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                writeBytes(mConnection, endpointOut, cmd, 1000);
                readBytes(mConnection, endpointIn, imgBuffer, 1000);
            } else {
                device.libUsbWrite(cmd, cmd.length, 1000);
                device.libUsbRead(imgBuffer, imgBuffer.length, 1000);
            }
        }
        if (fwVersionCode > 80) {
            byte[] temp = new byte[imgBuffer.length];
            int result = TrustFingerDevice.DeviceDecodeData(imgBuffer, temp, imgBuffer.length);
            if (result == 0) {
                imgBuffer = temp;
            }
        }

        //get device description data
        byte[] buffer = new byte[1024];
        cmd = new byte[]{(byte) 0xff, (byte) 0xaa, 1, (byte) 0x04, 0, (byte) 0xa6, 0, 0, 0, 0, 0, (byte) 0xa3};
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                writeBytes(mConnection, endpointOut, cmd, 1000);
                readBytes(mConnection, endpointIn, buffer, 1000);
            } else {
                device.libUsbWrite(cmd, cmd.length, 1000);
                device.libUsbRead(buffer, buffer.length, 1000);
            }
        }
        if (fwVersionCode > 80) {
            byte[] temp = new byte[buffer.length];
            int result = TrustFingerDevice.DeviceDecodeData(buffer, temp, buffer.length);
            if (result == 0) {
                buffer = temp;
            }
        }

        // A new array on every call, laid out at the offsets parsed in getDeviceDescription.
        return buffer;
    }

    /**
     * Used both as the device name and as the log tag.
     */
    private final String mTag = getClass().getName();
    /**
     * Only vendorId and productId are read from these entries in this class. isSupportedDevice
     * requires both to match; isSupportedProductId requires only the product.
     */
    private static final DeviceConfig supportedDevices[] = new DeviceConfig[]{
            new DeviceConfig(0x28ED, 0x1024, 600, 300, 400, 500),
            new DeviceConfig(0x28ED, 0x7000, 7000, 256, 360, 500),
            new DeviceConfig(0x28ED, 0x1043, 620, 300, 400, 500),
            new DeviceConfig(0x368A, 0x5, 600, 300, 400, 500)
    };

    /**
     * Product 0x5 selects the 120000-byte uncalibrated capture in getImageData, and it matches the
     * product ID of the last supportedDevices entry.
     */
    private static final int productIdSensor = 0x5;
    private static int productIdPrimary = 0x1043;
    private static int productIdSecondary = 0x1024;
    private static int sessionId = 0;
    /**
     * -1 until the firmware is queried; any value of 80 or below disables the encode exchange and
     * all decoding.
     */
    private int fwVersionCode = -1;
    /**
     * Holds calibration bytes for rawCalibrateOpencvWH. It is refilled in place or replaced by a
     * decoded copy of the same length, so it stays 256 bytes.
     */
    private byte[] imgBuffer = new byte[256];
    private boolean ledEnabled, initialized;

    static {
        Math.min(0x9000, 0x4000);

    }

}
