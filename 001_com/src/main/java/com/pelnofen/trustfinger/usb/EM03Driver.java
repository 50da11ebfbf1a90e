/*
 * Drives a family of USB fingerprint scanners by exchanging short fixed command frames with the
 * device and decoding the byte replies into descriptions, finger-presence flags, raw images and
 * version strings. Each device method starts by choosing a transport: the Android
 * UsbDeviceConnection with its endpoints, or the device's own libusb read/write calls when
 * getSwitchToLibusb() is true. Every write/read pair runs inside a block locked on the device
 * object. Image capture sizes its buffer from the description the device already holds, so
 * getDeviceDescription's result must be in place on the device before getImageData or getTemplate
 * is called.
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

public final class EM03Driver extends TrustFingerDriver {
    /**
     * Holds the fully qualified class name; it serves both as the Android log tag and as the value
     * getDeviceName reports.
     */
    private final String tag = this.getClass().getName();
    /**
     * Searched linearly by isSupportedDevice, isSupportedProductId and the fallback branch of
     * getDeviceDescription; the field is final and nothing in this class writes into the array
     * after the constructor.
     */
    private final DeviceConfig[] supportedDevices;

    /**
     * isSupportedDevice looks entries up by their vendorId and productId fields, the fallback in
     * getDeviceDescription by productId.
     */
    public EM03Driver() {
        DeviceConfig[] devices = new DeviceConfig[]{new DeviceConfig("Pelnofen", "EM03 Fingerprint Scanner", "EM03-1011", 10477, 8243, 12809, 152, 200, 363, true, false, false), new DeviceConfig("Pelnofen", "EM03 Fingerprint Scanner", "EM03-2010", 10477, 8244, 13320, 192, 192, 508, true, false, false), new DeviceConfig("Pelnofen", "EM03 Fingerprint Scanner", "EM03-3010", 10477, 8257, 13832, 180, 256, 385, true, false, false), new DeviceConfig("Pelnofen", "EM03 Fingerprint Scanner", "EM03-3011", 10477, 8258, 13833, 256, 288, 508, true, false, false), new DeviceConfig("Pelnofen", "EM03 Fingerprint Scanner", "EM03-4010", 10477, 8259, 14344, 256, 360, 508, true, false, false)};
        this.supportedDevices = devices;
    }

    @Override
    public final String getDeviceName() {
        // The driver name is the class name itself, so renaming or moving the class changes what
        // callers see here.
        return this.tag;
    }

    @Override
    public final boolean isSupportedDevice(UsbDevice usbDevice) {
        for (DeviceConfig config :
                this.supportedDevices) {
            // Both vendor and product id must match the same entry; a matching product id under
            // another vendor id is rejected.
            if (usbDevice.getVendorId() == config.vendorId && usbDevice.getProductId() == config.productId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean isSupportedProductId(int productId) {
        for (DeviceConfig config :
                this.supportedDevices) {
            // Unlike isSupportedDevice, only the product id is compared, so any vendor with a
            // listed product id passes.
            if (productId == config.productId) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected final int writeBytes(UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] data, int timeout) throws TrustFingerException {
        int transferred;
        // The whole array goes out in one bulk transfer; Android's bulkTransfer returns a negative
        // value on failure, which is the only case reported to handleError.
        if ((transferred = connection.bulkTransfer(endpoint, data, data.length, timeout)) < 0) {
            handleError(new TrustFingerError(TrustFingerException.Type.TRANSFER_WRITE_ERROR.toCode()));
        }
        return transferred;
    }

    @Override
    public final DeviceDescription getDeviceDescription(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection connection = null;
        UsbEndpoint endpointOut = null;
        UsbEndpoint endpointIn = null;
        // On the Android path the connection and both endpoints are taken from the device; on the
        // libusb path they stay null and only the device's own open flag is checked.
        if (!device.getSwitchToLibusb()) {
            connection = device.getConnection();
            endpointOut = device.getEndpointOut();
            endpointIn = device.getEndpointIn();
            if (connection == null) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else {
            if (!device.getUsbOpeneStatus()) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        }

        byte[] versionResponse = new byte[12];
        // The same 12-byte frame is sent by reBootToBoot and readFwVersion; only bytes 7 and 8 of
        // its 12-byte reply are used here.
        byte[] versionCommand = new byte[]{-1, -86, 1, 0, 12, 50, 0, 0, 0, 0, 0, 63};
        // Locking on the device keeps this write and its matching read together against other
        // blocks that lock the same device, so a reply cannot be taken by another command's read.
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, endpointOut, versionCommand, 1000);
                this.readBytes(connection, endpointIn, versionResponse, 1000);
            } else {
                device.libUsbWrite(versionCommand, 12, 1000);
                device.libUsbRead(versionResponse, 12, 1000);
            }
        }

        // firmware version is a big-endian 16-bit value in tenths
        int versionValue = 0xffff & ((versionResponse[7] & 0xff) << 8 | versionResponse[8] & 0xff);
        // Worked example: reply bytes 7 and 8 of 0x01 and 0x2C give 300, which prints as "30.0";
        // 0x00 and 0x0F give 15, printed as "1.5".
        String fwVersion = String.format("%d.%d", versionValue / 10, versionValue % 10);
        // The info reply is read into a fixed 1024-byte buffer; only offsets 0 to 109 are decoded
        // below, and bytes 64 to 67 are not read.
        byte[] info = new byte[1024];
        byte[] infoCommand = new byte[]{-1, -86, 1, 4, 0, -90, 0, 0, 0, 0, 0, -93};
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, endpointOut, infoCommand, 1000);
                this.readBytes(connection, endpointIn, info, 1000);
            } else {
                device.libUsbWrite(infoCommand, 12, 1000);
                device.libUsbRead(info, info.length, 1000);
            }
        }

        byte[] field;
        // One scratch buffer, larger than the longest field copied (30 bytes), is reused for every
        // field that follows.
        Arrays.fill(field = new byte[256], (byte) 0);
        System.arraycopy(info, 68, field, 0, 20);
        // The serial is bytes 68 to 87 of the reply. String.trim removes every character at or
        // below U+0020, which strips the zero padding left in the scratch buffer. Android decodes
        // with UTF-8 by default, so any invalid byte sequence in the serial turns into U+FFFD and
        // selects the fallback branch below.
        String serialNumber = new String(field).trim();
        // unreadable device info: fall back to the built-in table
        if (serialNumber.contains("\ufffd")) {
            DeviceConfig config = null;
            // Entries are matched on product id alone: every entry is vendor 10477, which
            // isSupportedDevice has already checked.
            for (DeviceConfig candidate : this.supportedDevices) {
                if (device.getProductId() == candidate.productId) {
                    config = candidate;
                    break;
                }
            }

            // Manufacturer, names, model, image size, sensor id, dpi and the three flags come from
            // the matched table entry instead of the device reply.
            String manufacturer = config.manufacturer;
            String productName = config.productName;
            String model = config.model;
            int imageWidth = config.imageWidth;
            int imageHeight = config.imageHeight;
            int sensorId = config.sensorId;
            int dpi = config.dpi;
            boolean widthPadding = config.widthPadding;
            boolean heightPadding = config.heightPadding;
            boolean encryption = config.encryption;

            // Here the hardware, software and firmware versions and the serial are fixed literals,
            // and the firmware version computed above from the first reply does not reach this
            // description.
            return new DeviceDescription.Builder("", manufacturer, productName, model, "1.8", "1.8", "1.8", "EM03301120240126", imageWidth, imageHeight, "", sensorId, dpi, widthPadding, heightPadding, encryption, true, false, false, 1).build();
        } else {
            // The buffer is re-zeroed before each copy; without this, a short field would pick up
            // the trailing bytes of the longer field copied before it.
            Arrays.fill(field, (byte) 0);
            // Reply layout read below: device code at 0 to 3, manufacturer at 4 to 15, product
            // name at 16 to 45, model at 46 to 57, hardware version at 58 to 59, software version
            // at 60 to 63.
            System.arraycopy(info, 0, field, 0, 4);
            String deviceCode = new String(field).trim();
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 4, field, 0, 12);
            String manufacturer = new String(field).trim();
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 16, field, 0, 30);
            String productName = new String(field).trim();
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 46, field, 0, 12);
            String model = new String(field).trim();
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 58, field, 0, 2);
            String hardwareVersion = new String(field).trim();
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 60, field, 0, 4);
            String softwareVersion = new String(field).trim();
            // 16-bit values are little-endian
            Arrays.fill(field, (byte) 0);
            // Width, height, sensor id and dpi are two bytes each, low byte first: bytes 0x00 then
            // 0x01 give 256, and 0x68 then 0x01 give 360.
            System.arraycopy(info, 88, field, 0, 2);
            byte[] pair = new byte[]{field[0], field[1]};
            int imageWidth = (pair[1] & 255) << 8 | pair[0] & 255;
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 90, field, 0, 2);
            pair = new byte[]{field[0], field[1]};
            int imageHeight = (pair[1] & 255) << 8 | pair[0] & 255;
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 92, field, 0, 8);
            // The sensor name is the 8 bytes at 92 to 99, trimmed like the other text fields.
            String sensorName = new String(field).trim();
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 100, field, 0, 2);
            pair = new byte[]{field[0], field[1]};
            int sensorId = (pair[1] & 255) << 8 | pair[0] & 255;
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 102, field, 0, 2);
            pair = new byte[]{field[0], field[1]};
            int dpi = (pair[1] & 255) << 8 | pair[0] & 255;
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 104, field, 0, 1);
            // Each flag is a single byte read as text and compared with the character "1": byte
            // 0x31 gives true, while byte 0x01 trims to an empty string and gives false.
            boolean widthPadding = new String(field).trim().equals("1");
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 105, field, 0, 1);
            boolean heightPadding = new String(field).trim().equals("1");
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 106, field, 0, 1);
            boolean encryption = new String(field).trim().equals("1");
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 107, field, 0, 1);
            boolean equalFp = new String(field).trim().equals("1");
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 108, field, 0, 1);
            boolean liveFingerDetection = new String(field).trim().equals("1");
            Arrays.fill(field, (byte) 0);
            System.arraycopy(info, 109, field, 0, 1);
            byte[] single = new byte[]{field[0]};
            // The last flag, from byte 109, is decoded the same way as bytes 104 to 108 but inline
            // inside the builder call.
            return new DeviceDescription.Builder(deviceCode, manufacturer, productName, model, hardwareVersion, softwareVersion, fwVersion, serialNumber, imageWidth, imageHeight, sensorName, sensorId, dpi, widthPadding, heightPadding, encryption, equalFp, liveFingerDetection, new String(single).trim().equals("1"), 1).build();
        }
    }

    @Override
    public final int setLed(TrustFingerDevice device, LedIndex index, LedStatus status) throws TrustFingerException {
        // LED control is reported as unsupported for this family; the 1 is returned only if
        // handleError returns normally.
        handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        return 1;
    }

    @Override
    public final LedStatus getLedStatus() throws TrustFingerException {
        // As with setLed, the null is reached only if handleError returns rather than throws.
        handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        return null;
    }

    @Override
    public final boolean checkFinger(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection connection = null;
        UsbEndpoint endpointOut = null;
        UsbEndpoint endpointIn = null;
        boolean result;
        if (!device.getSwitchToLibusb()) {
            connection = device.getConnection();
            endpointOut = device.getEndpointOut();
            endpointIn = device.getEndpointIn();
            if (connection == null) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else {
            if (!device.getUsbOpeneStatus()) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        }

        // The same status frame is sent first by getImageData and getTemplate; its reply byte 6
        // carries the finger status.
        byte[] command = new byte[]{-1, -86, 1, 0, 12, 1, 0, 0, 0, 0, 0, 12};
        byte[] response = new byte[12];
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, endpointOut, command, 1000);
                this.readBytes(connection, endpointIn, response, 1000);
            } else {
                device.libUsbWrite(command, 12, 1000);
                device.libUsbRead(response, 12, 1000);
            }
        }

        // Only a status byte of 0 counts as a finger present; every other value, including the 2
        // and 3 that getImageData tells apart, gives false.
        if (response[6] == 0) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public final byte[] getImageData(TrustFingerDevice device, int[] params) throws TrustFingerException {
        UsbDeviceConnection connection = null;
        UsbEndpoint endpointOut = null;
        UsbEndpoint endpointIn = null;
        if (!device.getSwitchToLibusb()) {
            connection = device.getConnection();
            endpointOut = device.getEndpointOut();
            endpointIn = device.getEndpointIn();
            if (connection == null) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else {
            if (!device.getUsbOpeneStatus()) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        }

        // The status probe runs before any capture, so an image is only requested when the device
        // reports status 0.
        byte[] statusCommand = new byte[]{-1, -86, 1, 0, 12, 1, 0, 0, 0, 0, 0, 12};
        byte[] response = new byte[12];
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, endpointOut, statusCommand, 1000);
                this.readBytes(connection, endpointIn, response, 1000);
            } else {
                device.libUsbWrite(statusCommand, 12, 1000);
                device.libUsbRead(response, 12, 1000);
            }
        }

        byte[] result = null;
        if (response[6] == 0) {
            byte[] captureCommand = new byte[]{-1, -86, 1, 32, 0, 10, 0, 0, 0, 0, 0, 43};
            // The buffer holds one byte per pixel of the stored description: a 256 by 360
            // description gives 92160 bytes.
            byte[] image = new byte[device.getDeviceDescription().getImageWidth() * device.getDeviceDescription().getImageHeight()];
            synchronized (device) {
                if (!device.getSwitchToLibusb()) {
                    this.writeBytes(connection, endpointOut, captureCommand, 1000);
                    // The image read gets 5000 ms, against 1000 ms for the 12-byte replies, since
                    // it carries a whole frame.
                    this.readBytes(connection, endpointIn, image, 5000);
                } else {
                    device.libUsbWrite(captureCommand, 12, 1000);
                    device.libUsbRead(image, image.length, 5000);
                }
            }

            // Only product 8258 (vendor 10477) goes through imgPadding. Every other model
            // returns the raw buffer.
            if (device.getProductId() == 8258) {
                // The stored width and height are passed to imgPadding together with the constants
                // 1 and 0, and its result replaces the raw buffer.
                result = device.imgPadding(image, device.getDeviceDescription().getImageWidth(), device.getDeviceDescription().getImageHeight(), 1, 0);
            } else {
                result = image;
            }
        } else {
            // status 2 yields null without an error
            if (response[6] != 2) {
                // Status 3 is reported as CAPTURE_FAIL; any other non-zero status apart from 2 is
                // reported as CAPTURE_ERROR.
                if (response[6] == 3) {
                    handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));
                } else {
                    handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_ERROR.toCode()));
                }
            }
        }

        // The result stays null when the status was 2, and also after handleError if that call
        // returns.
        return result;
    }

    @Override
    public final byte[] getTemplate(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection connection = null;
        UsbEndpoint endpointOut = null;
        UsbEndpoint endpointIn = null;
        if (!device.getSwitchToLibusb()) {
            connection = device.getConnection();
            endpointOut = device.getEndpointOut();
            endpointIn = device.getEndpointIn();
            if (connection == null) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else {
            if (!device.getUsbOpeneStatus()) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        }

        byte[] response = new byte[12];
        // The status reply is read here, but unlike getImageData nothing branches on it, so the
        // capture frame below is always sent.
        byte[] statusCommand = new byte[]{-1, -86, 1, 0, 12, 1, 0, 0, 0, 0, 0, 12};
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, endpointOut, statusCommand, 1000);
                this.readBytes(connection, endpointIn, response, 1000);
            } else {
                device.libUsbWrite(statusCommand, 12, 1000);
                device.libUsbRead(response, 12, 1000);
            }
        }

        byte[] captureCommand = new byte[]{-1, -86, 1, 32, 0, 10, 0, 0, 0, 0, 0, 43};
        // Capture, buffer sizing, timeouts and the product 8258 padding rule match getImageData.
        byte[] image = new byte[device.getDeviceDescription().getImageWidth() * device.getDeviceDescription().getImageHeight()];
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, endpointOut, captureCommand, 1000);
                this.readBytes(connection, endpointIn, image, 5000);
            } else {
                device.libUsbWrite(captureCommand, 12, 1000);
                device.libUsbRead(image, image.length, 5000);
            }
        }

        if (device.getProductId() == 8258) {
            return device.imgPadding(image, device.getDeviceDescription().getImageWidth(), device.getDeviceDescription().getImageHeight(), 1, 0);
        }

        return image;
    }

    @Override
    public final int reBootToBoot(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection connection = null;
        UsbEndpoint endpointOut = null;
        UsbEndpoint endpointIn = null;
        if (!device.getSwitchToLibusb()) {
            connection = device.getConnection();
            endpointOut = device.getEndpointOut();
            endpointIn = device.getEndpointIn();
            if (connection == null) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else {
            if (!device.getUsbOpeneStatus()) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        }

        byte[] response = new byte[12];
        // The version frame is sent first and its reply read before the second frame goes out.
        byte[] command = new byte[]{-1, -86, 1, 0, 12, 50, 0, 0, 0, 0, 0, 63};
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, endpointOut, command, 1000);
                this.readBytes(connection, endpointIn, response, 1000);
            } else {
                device.libUsbWrite(command, 12, 1000);
                device.libUsbRead(response, 12, 1000);
            }
        }

        // Byte 7 is formatted as a signed Java byte, so a reply value of 0xC8 logs as -56.
        Log.i(this.tag, "fwVersion:" + String.format("%d", response[7]));
        // This second frame is 13 bytes long with a different leading pattern, which is why the
        // libusb call below passes length 13 instead of 12.
        command = new byte[]{-17, 1, -1, -1, -1, -1, 1, 0, 4, 26, 0, 0, 31};
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                // Only a write is done for this frame; no reply is read on either transport.
                this.writeBytes(connection, endpointOut, command, 1000);
            } else {
                device.libUsbWrite(command, 13, 1000);
            }
        }

        // The result is always 0; transport failures only surface through writeBytes, readBytes or
        // handleError.
        return 0;
    }

    @Override
    public final String readFwVersion(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection connection = null;
        UsbEndpoint endpointOut = null;
        UsbEndpoint endpointIn = null;
        if (!device.getSwitchToLibusb()) {
            connection = device.getConnection();
            endpointOut = device.getEndpointOut();
            endpointIn = device.getEndpointIn();
            if (connection == null) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else {
            if (!device.getUsbOpeneStatus()) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        }

        byte[] response = new byte[12];
        byte[] command = new byte[]{-1, -86, 1, 0, 12, 50, 0, 0, 0, 0, 0, 63};
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, endpointOut, command, 1000);
                this.readBytes(connection, endpointIn, response, 1000);
            } else {
                device.libUsbWrite(command, 12, 1000);
                device.libUsbRead(response, 12, 1000);
            }
        }

        String fwVersion;
        // The first part is reply byte 7 alone, formatted as a signed decimal, so 0x05 gives "5".
        Log.i(this.tag, "fwVersion:" + (fwVersion = String.format("%d", response[7])));
        // The reply buffer is reused, so this read overwrites the first reply after its byte 7 has
        // already been formatted.
        command = new byte[]{-1, -86, 1, 0, 12, 96, 0, 0, 0, 0, 0, 109};
        synchronized (device) {
            if (!device.getSwitchToLibusb()) {
                this.writeBytes(connection, endpointOut, command, 1000);
                this.readBytes(connection, endpointIn, response, 1000);
            } else {
                device.libUsbWrite(command, 12, 1000);
                device.libUsbRead(response, 12, 1000);
            }
        }

        // Same tenths decoding as in getDeviceDescription: bytes 0x00 and 0x1E give 30, which
        // prints as "3.0".
        int versionValue = 0xffff & ((response[7] & 0xff) << 8 | response[8] & 0xff);
        String secondVersion = String.format("%d.%d", versionValue / 10, versionValue % 10);
        // Both parts are joined with a comma, for example "5,3.0".
        return fwVersion + "," + secondVersion;
    }

    @Override
    public final void setMode(TrustFingerDevice device, int level) throws TrustFingerException {
        // The level is passed straight to the device's LFD setting; no range check or USB command
        // happens in this driver.
        device.setLfdLevel(level);
    }
}
