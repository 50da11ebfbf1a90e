/*
 * Drives a four-finger USB fingerprint sensor by sending fixed command frames over a bulk OUT
 * endpoint and reading replies from the bulk IN endpoint. Each device operation first takes the
 * connection and endpoints from the TrustFingerDevice, or in libusb mode only checks its open
 * status, then runs its write-read exchanges inside synchronized(device) blocks.
 * getDeviceDescription sets the static sensorState and firmwareVersion and can store a reference
 * sensor serial number; getImageData, readBlock, calibrateSensor and setEnabled read that state to
 * decide what they allow. Command arrays, the image buffer and the serial buffers are static and
 * rewritten in place, so every instance of the class shares them. Captured images arrive as 256 by
 * 360 byte slices per finger: getImageData flips each slice's rows, and readBlock reverses each
 * slice's bytes.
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
import com.pelnofen.trustfinger.sdk.MultiFingerIndex;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerDriver;
import com.pelnofen.trustfinger.sdk.TrustFingerError;
import com.pelnofen.trustfinger.sdk.TrustFingerException;

import java.util.Arrays;

/**
 * TrustFinger driver implementation
 */
public final class UsbFingerDriver2 extends TrustFingerDriver {
    /**
     * Holds the fully qualified class name, which serves as the log tag and as the value of
     * getDeviceName.
     */
    private final String logTag = this.getClass().getName();

    /**
     * Only vendorId and productId of each entry are read in this class; both entries carry the
     * same pair, so a device that matches one also matches the other.
     */
    private final DeviceConfig[] deviceModels = {
            new DeviceConfig(10477, 0x1063, 710, 256, 360, 508),
            new DeviceConfig(10477, 0x1063, 404, 256, 360, 508) };

     /**
      * getDeviceDescription sends this command and parses the reply at fixed offsets up to 0x6D,
      * which is why that reply is read into a 1024-byte buffer and not a 12-byte one.
      */
     private static byte[] readInfoCmd = { (byte) 0xFF, (byte) 0xAA, 0x01,
            0x04, 0x00, (byte) 0xA6, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xA3 };

 private static byte[] versionCmd = { (byte) 0xFF, (byte) 0xAA, 0x01, 0x00,
            0x0C, 0x32, 0x00, 0x00, 0x00, 0x00, 0x00, 0x3F };

    private static byte[] prepareCmd = { (byte) 0xFF, (byte) 0xAA, 0x01, 0x00,
            0x0C, (byte) 0x90, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x9D };

    /**
     * Static and mutable: readBlock writes the finger index into byte 6 and recomputes the last
     * byte, and getImageData sends the array unchanged, so it carries the index from the latest
     * readBlock call.
     */
    private static byte[] fingerCmd = { (byte) 0xFF, (byte) 0xAA, 0x01, 0x68,
            0x00, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x00, 0x63 };

    /**
     * Bytes 6 and 7 hold the finger-pair masks built by setFingerLevel, and byte 11 holds their
     * checksum; getDeviceDescription sends whatever these bytes currently hold.
     */
    private static byte[] fingerMaskCmd = { (byte) 0xFF, (byte) 0xAA, 0x01,
            0x00, 0x0C, 0x34, 0x7E, 0x7E, 0x00, 0x00, 0x00, 0x39 };

    /**
     * calibrateSensor recomputes the last byte with xorChecksum before each send.
     */
    private static byte[] waitCmd = { (byte) 0xFF, (byte) 0xAA, 0x01, 0x00,
            0x0C, (byte) 0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xCC };

    /**
     * Like fingerCmd, byte 6 and the last byte are rewritten by readBlock before each send.
     */
    private static byte[] imageCmd = { (byte) 0xFF, (byte) 0xAA, 0x01, 0x00,
            0x0C, (byte) 0xC1, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xCC };

    private static byte[] sensorTypeCmd = { (byte) 0xFF, (byte) 0xAA, 0x01,
            0x00, 0x2C, (byte) 0xC2, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xEF };

    private static byte[] snCmd = { (byte) 0xFF, (byte) 0xAA, 0x01, 0x00, 0x2C,
            (byte) 0xC4, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xE9 };

    private static byte[] reserveCmdA;

    /**
     * Thirteen bytes long and framed differently from the 12-byte commands; its last byte is never
     * recomputed, and reBootToBoot sends it without reading a reply.
     */
    private static byte[] resetCmd = { (byte) 0xEF, 0x01, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x01, 0x00, 0x04, 0x1A,
            0x00, 0x00, 0x1F };

    private static byte[] reserveCmdB;

    private static byte[] sensorInfoCmd = { (byte) 0xFF, (byte) 0xAA, 0x01,
            0x00, 0x0C, (byte) 0xB7, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xBA };

    private static byte[] sensorFlagCmd = { (byte) 0xFF, (byte) 0xAA, 0x01,
            0x00, 0x0C, 0x60, 0x00, 0x00, 0x00, 0x00, 0x00, 0x6D };

    private static byte[] reserveCmdC;

    private static byte[] reserveCmdD;

    private static boolean initDone = false;
    /**
     * Milliseconds per bulk transfer; some reads pass longer waits directly (2000, 5000 and
     * 30000).
     */
    private final static int DEFAULT_TIMEOUT = 1000;
    /**
     * Compared with firmwareVersion, which holds major times ten plus minor, so 60 is the version
     * formatted as 6.0.
     */
    private final static int SN_MIN_FW = 60;

    /* Per-finger levels used to build the finger mask */
    private int[] fingerLevels = new int[FINGER_COUNT];

   /* Finger count */
    private final static int FINGER_COUNT = 4;

   /* Single finger image size */
    private final static int IMAGE_WIDTH = 256;
    /**
     * One finger slice is 256 × 360 = 92160 bytes, the literal used by getImageData.
     */
    private final static int IMAGE_HEIGHT = 360;

    /* All 4 fingers image buffer */
    private static byte[] imageBuffer = new byte[IMAGE_WIDTH * IMAGE_HEIGHT
            * FINGER_COUNT];
    private static byte[][] imageSlots = new byte[FINGER_COUNT][IMAGE_WIDTH
            * IMAGE_HEIGHT];
    /**
     * Reference serial number, filled only by getDeviceDescription, and only when sensorState is 1
     * and firmwareVersion is at least SN_MIN_FW.
     */
    private static byte[] flashSensorSn = new byte[44];
    /**
     * Copy of the most recent serial number read by setEnabled, and the array that getSensorData
     * hands out.
     */
    private static byte[] currentSensorSn = new byte[44];
    /**
     * Result of the last serial comparison in setEnabled.
     */
    private static boolean snMatched = true;
    /**
     * Stays -1 until getDeviceDescription reads a zero status, and returns to -1 on a nonzero
     * status.
     */
    private static int sensorState = -1;
    /**
     * Overwritten by getDeviceDescription from reply bytes 7 and 8; with the starting value of 20,
     * the version formats as 2.0.
     */
    private static int firmwareVersion = 20;
    /**
     * Taken from a signed byte, so a reply byte of 0x80 or above gives a negative third version
     * part.
     */
    private static int hardwareRevision = 0;
    private static byte[] reserveBuf = null;
    /**
     * Receive buffer for the serial number reply; it has the same 44-byte length as the two serial
     * arrays, so each arraycopy moves the whole reply.
     */
    private static byte[] readSnBuffer = new byte[44];

    @Override
    public final String getDeviceName() {
        return logTag;
    }

    @Override
    public final boolean isSupportedDevice(UsbDevice usbDevice) {
        // A device matches when its vendor id and its product id both equal those of one
        // config.
        for (DeviceConfig deviceConfig : deviceModels) {
            if (usbDevice.getVendorId() == deviceConfig.vendorId
                    && usbDevice.getProductId() == deviceConfig.productId) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean isSupportedProductId(int productId) {
        for (DeviceConfig deviceConfig : deviceModels) {
            // Only the product id is compared, not the vendor id.
            if (productId == deviceConfig.productId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends the entire buffer in one bulk transfer and logs the bytes with the result. A negative
     * result is reported as TRANSFER_WRITE_ERROR through handleError. Otherwise it returns the
     * byte count from bulkTransfer.
     */
    @Override
    protected final int writeBytes(UsbDeviceConnection uconn,
            UsbEndpoint outEndpoint, byte[] buffer, int timeout)
            throws TrustFingerException {
        int retValue = uconn.bulkTransfer(outEndpoint, buffer, buffer.length,
                DEFAULT_TIMEOUT);
        logBytes("Write: bulkTransfer ret:" + retValue, buffer);
        if (retValue < 0) {
            handleError(new TrustFingerError(TrustFingerException.Type.TRANSFER_WRITE_ERROR
                    .toCode()));
        }

        return retValue;
    }

    /**
     * XORs len bytes starting at index 2. Callers pass len 8, so bytes 2 to 9 are covered and byte
     * 10 is left out; each caller stores the result in byte 11.
     */
    private static byte xorChecksum(byte[] data, int offset, int len) {
        byte sum = 0;

        for (int i = 0; i < len; i++) {
            sum ^= data[i + 0x02];
        }

        return sum;
    }

    /**
     * Queries the sensor in a fixed order: status, firmware version, serial number when gated,
     * hardware flag, finger mask and the device information block. It fills the shared static
     * state as it goes and builds the description from the information reply.
     */
    @Override
    public final DeviceDescription getDeviceDescription(TrustFingerDevice device)
            throws TrustFingerException {

        UsbDeviceConnection uconn = null;
        UsbEndpoint outEndpoint = null;
        UsbEndpoint inEndpoint = null;

        if (device.getSwitchToLibusb() == false) {
            uconn = device.getConnection();
            outEndpoint = device.getEndpointOut();
            inEndpoint = device.getEndpointIn();

            // validate usb device
            if (uconn == null) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL
                        .toCode()));
            }
        } else {
            if (device.getUsbOpeneStatus() == false) {
                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL
                        .toCode()));
            }
        }

        // Waits 300 ms before the first exchange. An interrupt during the wait restores the
        // thread's interrupt flag, and the queries still go ahead.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        byte[] buffer = new byte[12];

        synchronized (device) {

            writeBytes(uconn, outEndpoint, sensorInfoCmd, DEFAULT_TIMEOUT);
            readBytes(uconn, inEndpoint, buffer, DEFAULT_TIMEOUT);
        }

        // When status byte 6 is 0, byte 7 is taken as unsigned; any other status stores -1. State
        // 1 makes readBlock refuse and switches on the serial gates in getImageData,
        // calibrateSensor and setEnabled.
        sensorState = (buffer[6] == 0) ? (buffer[7] & 0xff) : -1;

        synchronized (device) {

            writeBytes(uconn, outEndpoint, versionCmd, DEFAULT_TIMEOUT);
            readBytes(uconn, inEndpoint, buffer, DEFAULT_TIMEOUT);
        }

        // Reply bytes 7 and 8 form a big-endian value; for example 0x00 and 0x3D give 61.
        firmwareVersion = ((((buffer[7] & 0xff) << 8) | (buffer[8] & 0xff)) & 0xffff);

        // Where setEnabled checks the sensor serial number, the one read now is the reference
        // that later reads must match.
        if (sensorState == 1 && firmwareVersion >= SN_MIN_FW) {
            synchronized (device) {

                writeBytes(uconn, outEndpoint, snCmd, DEFAULT_TIMEOUT);
                readBytes(uconn, inEndpoint, flashSensorSn, 2000);
            }
        }

        // Only byte 7 of this reply is used, as the hardware revision.
        synchronized (device) {

            writeBytes(uconn, outEndpoint, sensorFlagCmd, DEFAULT_TIMEOUT);
            readBytes(uconn, inEndpoint, buffer, DEFAULT_TIMEOUT);
        }

        hardwareRevision = buffer[7];
        // The format is version / 10, version % 10, revision; for example 61 with revision 2 gives
        // "6.1.2".
        String fwVersion = String.format("%d.%d.%d", firmwareVersion / 10,
                firmwareVersion % 10, hardwareRevision);

        byte[] buf = new byte[256];

        byte[] infoReply = new byte[1024];
        // The levels are cleared, but fingerMaskCmd is not rebuilt here. The mask bytes last set
        // by setFingerLevel, or the initial 0x7E pair, are what gets sent.
        Arrays.fill(fingerLevels, 0);

        synchronized (device) {

            writeBytes(uconn, outEndpoint, fingerMaskCmd, DEFAULT_TIMEOUT);
            // The mask reply goes into infoReply and is overwritten by the info reply read next.
            readBytes(uconn, inEndpoint, infoReply, DEFAULT_TIMEOUT);
        }

        synchronized (device) {

            writeBytes(uconn, outEndpoint, readInfoCmd, DEFAULT_TIMEOUT);
            readBytes(uconn, inEndpoint, infoReply, DEFAULT_TIMEOUT);
        }
        // For each field, buf is zeroed, the field is copied to its start, and a String is built
        // from all 256 bytes with the platform charset. trim then strips the zero padding, because
        // it removes every char at or below U+0020.
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x00, buf, 0x00, 0x04);
        String organisationIdentity = new String(buf).trim();
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x04, buf, 0x00, 0x0c);
        String model = new String(buf).trim();
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x10, buf, 0x00, 30);
        String manufacturer = new String(buf).trim();
        Arrays.fill(buf, (byte) 0);
        // This offset is where manufacturer ends (0x10 + 30 = 0x2E), and the following fields run
        // back to back up to 0x40.
        System.arraycopy(infoReply, 0x2E, buf, 0x00, 12);
        String productIdentityNumber = new String(buf).trim();
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x3A, buf, 0x00, 2);
        String revision = new String(buf).trim();
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x3C, buf, 0x00, 4);
        String buildDate = new String(buf).trim();
        // Bytes 0x40 to 0x43 of the reply are not read; description starts at 0x44 and runs to
        // 0x57.
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x44, buf, 0x00, 20);
        String description = new String(buf).trim();
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x58, buf, 0x00, 2);
        // The two bytes are little-endian, so 0x00 followed by 0x01 gives 256.
        int imageWidth = ((buf[1] & 0x00ff) << 8) | (buf[0] & 0x00ff);
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x5A, buf, 0x00, 2);
        int imageHeight = ((buf[1] & 0x00ff) << 8) | (buf[0] & 0x00ff);
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x5C, buf, 0x00, 8);
        String serialNumber = new String(buf).trim();
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x64, buf, 0x00, 2);
        int xPixelsPerMm = ((buf[1] & 0x00ff) << 8) | (buf[0] & 0x00ff);
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x66, buf, 0x00, 2);
        int yPixelsPerMm = ((buf[1] & 0x00ff) << 8) | (buf[0] & 0x00ff);
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x68, buf, 0x00, 1);
        // Each capability flag is one byte and counts as true only when it holds the ASCII
        // character '1'.
        boolean multipleConnectionsSupported = new String(buf).trim().equals(
                "1");
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x69, buf, 0x00, 1);
        boolean multipleScansSupported = new String(buf).trim().equals("1");
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x6A, buf, 0x00, 1);
        boolean multipleTransactionsSupported = new String(buf).trim().equals(
                "1");
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x6B, buf, 0x00, 1);
        boolean leaveTheImageUnprocessedSupported = new String(buf).trim()
                .equals("1");
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x6C, buf, 0x00, 1);
        boolean detectFingerPresenceSupported = new String(buf).trim().equals(
                "1");
        Arrays.fill(buf, (byte) 0);
        System.arraycopy(infoReply, 0x6D, buf, 0x00, 1);
        boolean signalDetectAccSupported = new String(buf).trim().equals("1");

        DeviceDescription deviceDescription = new DeviceDescription.Builder(
                organisationIdentity, model, manufacturer,
                productIdentityNumber, revision, buildDate, fwVersion,
                description, imageWidth, imageHeight, serialNumber,
                xPixelsPerMm, yPixelsPerMm, multipleConnectionsSupported,
                multipleScansSupported, multipleTransactionsSupported,
                leaveTheImageUnprocessedSupported,
                detectFingerPresenceSupported, signalDetectAccSupported, 1)
                .build();

        return deviceDescription;
    }

    /**
     * LED control is not supported on this sensor. The call reports API_NOT_SUPPORTED through
     * handleError and sends no USB traffic.
     */
    @Override
    public final int setLed(TrustFingerDevice device, LedIndex index, LedStatus status)
            throws TrustFingerException {
        handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED
                .toCode()));
        return 1;
    }

    /**
     * Likewise reports API_NOT_SUPPORTED and sends nothing.
     */
    @Override
    public final LedStatus getLedStatus() throws TrustFingerException {
        handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED
                .toCode()));
        return null;
    }

    /**
     * Stores a level for one finger or for all fingers, turns the four levels into two mask bytes
     * in the static fingerMaskCmd, and sends that command. The reply's status byte decides between
     * SUCCESS and FAIL.
     */
    @Override
    public final int setFingerLevel(TrustFingerDevice device, 
    						   int option, 
    						   int value)
            throws TrustFingerException {

        // Options 0 to 4 are accepted.
        if (option < 0 || option > 4) {
            handleError(new TrustFingerError(
                    TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }

        // GET_ALL_FINGER copies the value into all four slots; any other option indexes option -
        // 1, so options 1 to 4 map to slots 0 to 3.
        if (option == MultiFingerIndex.GET_ALL_FINGER.getIndex()) {

            for (int i = 0; i < fingerLevels.length; i++) {
                fingerLevels[i] = value;
            }
        } else {

            fingerLevels[option - 1] = value;
        }

	UsbDeviceConnection uconn = null;
    	UsbEndpoint outEndpoint = null;
    	UsbEndpoint inEndpoint = null;
	
	if (device.getSwitchToLibusb() == false) {
    	    uconn = device.getConnection();
    	    outEndpoint = device.getEndpointOut();
    	    inEndpoint = device.getEndpointIn();

    	    // validate usb device
    	    if (uconn == null) {
    	        handleError(new TrustFingerError(
    	        		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
    	    }
    	} 
	else {
    	    if (device.getUsbOpeneStatus() == false) {
    	        handleError(new TrustFingerError(
    	        		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
    	    }
	 }
	
        int mask = 0x7E;
	
        int i = 0;
        
        // each mask byte covers a pair of fingers, filled from the last pair to the first
        for (i = (fingerLevels.length + 1) / 2 - 1; i >= 0; i--) {
           
	    // Starts from 0x7E, bits 1 to 6 set, and clears one bit for each nonzero byte among the
	    // low three bytes of the pair's two levels.
	    mask = 0x7E;
            
	    // First finger of the pair: byte 2 clears 0x10, byte 1 clears 0x20, byte 0 clears 0x40.
	    // For example, a level of 0x000001 turns 0x7E into 0x3E.
	    if ((fingerLevels[i << 1] & 0x00FF0000) != 0) {
                mask &= ~0x10;
            }
            
	    if ((fingerLevels[i << 1] & 0x0000FF00) != 0) {
                mask &= ~0x20;
            }
            
	    if ((fingerLevels[i << 1] & 0x000000FF) != 0) {
                mask &= ~0x40;
            }
            
	    // Second finger of the pair: byte 2 clears 0x02, byte 1 clears 0x04, byte 0 clears 0x08.
	    if ((fingerLevels[(i << 1) + 1] & 0x00FF0000) != 0) {
                mask &= ~0x02;
            }
            
	    if ((fingerLevels[(i << 1) + 1] & 0x0000FF00) != 0) {
                mask &= ~0x04;
            }
            
	    if ((fingerLevels[(i << 1) + 1] & 0x000000FF) != 0) {
                mask &= ~0x08;
            }
            
	    // With four fingers the upper index is 1, so pair 1 (fingers 2 and 3) goes to byte 6 and
	    // pair 0 (fingers 0 and 1) goes to byte 7.
	    fingerMaskCmd[6 + ((fingerLevels.length + 1) / 2 - 1) - i] = (byte) mask;
        }

        // The length argument is 12 - 2 - 2 = 8, so bytes 2 to 9 are XORed into byte 11.
        fingerMaskCmd[fingerMaskCmd.length - 1] = xorChecksum(fingerMaskCmd, 2,
                fingerMaskCmd.length - 2 - 2);

        byte[] reply = new byte[12];

        synchronized (device) {

            writeBytes(uconn, outEndpoint, fingerMaskCmd, DEFAULT_TIMEOUT);
            readBytes(uconn, inEndpoint, reply, DEFAULT_TIMEOUT);
        }

        // Byte 6 of the 12-byte reply is the status, and zero means accepted.
        if (reply[6] == 0) {
            return TrustFingerException.Type.SUCCESS.toCode();
        } else {
            return TrustFingerException.Type.FAIL.toCode();
        }
    }

    /**
     * Sends prepareCmd, the same command getImageData and readBlock send before a capture, and
     * returns true only when status byte 6 of the reply is zero.
     */
    @Override
    public final boolean checkFinger(TrustFingerDevice device)
            throws TrustFingerException {
            
        UsbDeviceConnection uconn = null;
        UsbEndpoint outEndpoint = null;
        UsbEndpoint inEndpoint = null;
    
        if (device.getSwitchToLibusb() == false) {
            uconn = device.getConnection();
            outEndpoint = device.getEndpointOut();
            inEndpoint = device.getEndpointIn();

            // validate usb device
            if (uconn == null) {
                handleError(new TrustFingerError(
                		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } 
	else {
            if (device.getUsbOpeneStatus() == false) {
                handleError(new TrustFingerError(
                		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        }

        byte[] buffer = new byte[12];

        synchronized (device) {

            writeBytes(uconn, outEndpoint, prepareCmd, DEFAULT_TIMEOUT);
            readBytes(uconn, inEndpoint, buffer, DEFAULT_TIMEOUT);
        }

        if (buffer[6] == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Swaps row i with row height - 1 - i for the first 180 rows, so row 0 trades places with row
     * 359 and the slice is flipped top to bottom in place.
     */
    private static byte[] flipRows(byte[] imageBuffer, int len, int width) {

        byte temp;
        int i, j;
        int height = IMAGE_HEIGHT;

        for (i = 0; i < height / 2; i++) {

            for (j = 0; j < IMAGE_WIDTH; j++) {

                temp = imageBuffer[i * IMAGE_WIDTH + j];
                imageBuffer[i * IMAGE_WIDTH + j] = imageBuffer[(height - i - 1) * IMAGE_WIDTH
                        + j];
                imageBuffer[(height - i - 1) * IMAGE_WIDTH + j] = temp;
            }
        }

        return imageBuffer;
    }

    /**
     * Reverses the M × N bytes that start at offset, which turns the slice 180 degrees. With 256 ×
     * 360 that is 46080 swaps, the first between offset and offset + 92159.
     */
    private static void swapHalfBuffer(byte[] buf, int N, int M, int offset) {

        int k;
        byte a;

        for (k = 0; k < M * N / 2; k++) {

            a = buf[offset + k];
            buf[offset + k] = buf[offset + M * N - 1 - k];
            buf[offset + M * N - 1 - k] = a;
        }

    }

    /**
     * Captures all four fingers in one read into the shared imageBuffer and flips each finger
     * slice top to bottom. Before that, it checks that the sensor serial number has not changed
     * when the serial gate applies.
     */
    @Override
    public final byte[] getImageData(TrustFingerDevice device, int[] quality)
            throws TrustFingerException {

	UsbDeviceConnection uconn = null;
    	UsbEndpoint outEndpoint = null;
    	UsbEndpoint inEndpoint = null;
	
	if (device.getSwitchToLibusb() == false) {
    	    uconn = device.getConnection();
    	    outEndpoint = device.getEndpointOut();
    	    inEndpoint = device.getEndpointIn();

    	    // validate usb device
    	    if (uconn == null) {
    	        handleError(new TrustFingerError(
    	        		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
    	    }
    	} 
	else {
    	    if (device.getUsbOpeneStatus() == false) {
    	        handleError(new TrustFingerError(
    	        		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
    	    }
	 }
        
	int i;

        // The gate applies only after getDeviceDescription has seen state 1 and firmware of at
        // least SN_MIN_FW, the same case in which it stored the reference serial number.
        if (sensorState == 1 && firmwareVersion >= SN_MIN_FW) {
            if (!setEnabled(device, true)) {
                Log.i(logTag, "Sensor Sn change, please reinit Sensor!");
                handleError(new TrustFingerError(
                		TrustFingerException.Type.SENSOR_SN_CHANGE.toCode()));
                // quality is optional; when supplied, slot 0 receives the SENSOR_SN_CHANGE code.
                if(quality != null){
                	quality[0] =TrustFingerException.Type.SENSOR_SN_CHANGE.toCode() ;
                }   
                return null;
            }
        }

	byte[] buffer = new byte[12]; 

        // The prepareCmd reply is read but not checked. The image then goes straight into
        // imageBuffer in a single read with the one-second timeout.
        synchronized(device) {

        	writeBytes(uconn, outEndpoint, prepareCmd, DEFAULT_TIMEOUT);
    	    readBytes(uconn, inEndpoint, buffer, DEFAULT_TIMEOUT);
    	    writeBytes(uconn, outEndpoint, fingerCmd, DEFAULT_TIMEOUT);
    	    readBytes(uconn, inEndpoint, imageBuffer, DEFAULT_TIMEOUT);
        }
        
        int mImageWidth = IMAGE_WIDTH;
        int mImageHeight = IMAGE_HEIGHT;        
        // Scratch space for one 92160-byte finger slice.
        byte[] tmp = new byte[mImageWidth * mImageHeight];

        for (i = 0; i < FINGER_COUNT; i++) {

                // Each slice is copied out, flipped by flipRows and copied back to the same
                // offset, i × 92160.
                System.arraycopy(imageBuffer, i * 92160, tmp, 0, 92160);
                
                flipRows(tmp, tmp.length, mImageWidth);
                System.arraycopy(tmp, 0, imageBuffer, i * 92160, 92160);
        }

        // This is the static buffer itself, so the next capture overwrites what an earlier caller
        // received.
        return imageBuffer;
    }

    /**
     * Templates are not produced by this sensor; the call reports API_NOT_SUPPORTED and sends
     * nothing.
     */
    @Override
    public final byte[] getTemplate(TrustFingerDevice device) throws TrustFingerException {
        handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED
                .toCode()));
        return null;
    }

    /**
     * Reads and logs the firmware version, then sends resetCmd.
     */
    @Override
    public final int reBootToBoot(TrustFingerDevice device) throws TrustFingerException {
        
	UsbDeviceConnection uconn = null;
	UsbEndpoint outEndpoint = null;
	UsbEndpoint inEndpoint = null;
	
	if (device.getSwitchToLibusb() == false) {
	    uconn = device.getConnection();
	    outEndpoint = device.getEndpointOut();
	    inEndpoint = device.getEndpointIn();

	    // validate usb device
	    if (uconn == null) {
	        handleError(new TrustFingerError(
	        		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
	    }
	} 
	else {
	    if (device.getUsbOpeneStatus() == false) {
	        handleError(new TrustFingerError(
	        		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
	    }
	}

	byte[] reply = new byte[12];
         
        synchronized (device) {

        	writeBytes(uconn, outEndpoint, versionCmd, DEFAULT_TIMEOUT);
        	readBytes(uconn, inEndpoint, reply, DEFAULT_TIMEOUT);
        }
        
        // Decoded the same way as in getDeviceDescription, but used only for the log line.
        int version = ((((reply[7] & 0xff) << 8) | (reply[8] & 0xff)) & 0xffff);
        String fwVersion = String.format(
        		"%d.%d",
        		version / 10,
        		version % 10);
        
        Log.i(logTag, "fwVersion:" + fwVersion);

        // No reply is read after the reset command, and SUCCESS is returned whatever the device
        // does next.
        synchronized(device) {

    	    writeBytes(uconn, outEndpoint, resetCmd, DEFAULT_TIMEOUT);
        }

        return TrustFingerException.Type.SUCCESS.toCode();
    }

    /**
     * Reads the version reply and formats it according to the product id.
     */
    @Override
    public final String readFwVersion(TrustFingerDevice device) throws TrustFingerException {
        
	UsbDeviceConnection uconn = null;
	UsbEndpoint outEndpoint = null;
	UsbEndpoint inEndpoint = null;
	
	if (device.getSwitchToLibusb() == false) {
	    uconn = device.getConnection();
	    outEndpoint = device.getEndpointOut();
	    inEndpoint = device.getEndpointIn();

	    // validate usb device
	    if (uconn == null) {
	        handleError(new TrustFingerError(
	        		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
	    }
	} 
	else {
	    if (device.getUsbOpeneStatus() == false) {
	        handleError(new TrustFingerError(
	        		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
	    }
	}
        
	byte[] reply = new byte[12];
         
        synchronized (device) {
         
            writeBytes(uconn, outEndpoint, versionCmd, DEFAULT_TIMEOUT);
            readBytes(uconn, inEndpoint, reply, DEFAULT_TIMEOUT);
        }
        
        String fwVersion;
        // For product id 0x4000 only byte 7 is used, formatted as a signed decimal, so 0x05 gives
        // "5".
        if (device.getUsbDevice().getProductId() == 0x4000){            
            fwVersion = String.format("%d", reply[7]);
        }else{
            // Other products use the big-endian pair, so 0x00 and 0x3D give 61 and then "6.1".
            int version = ((((reply[7] & 0xff) << 8) | (reply[8] & 0xff)) & 0xffff);
            fwVersion = String.format("%d.%d", version / 10, version % 10);            
        }

        Log.i(logTag, "fwVersion:" + fwVersion + ",Pid:" + device.getUsbDevice().getProductId());
        
        return fwVersion;
    }

    /**
     * Passes the mode to the device's LFD level and sends no USB traffic.
     */
    @Override
    public final void setMode(TrustFingerDevice device, int mode) throws TrustFingerException {
        device.setLfdLevel(mode);
    }

    /**
     * Reads one finger, or all four, through a three-step exchange. Each returned slice is
     * reversed with swapHalfBuffer. Sensors reporting state 1 are refused.
     */
    @Override
    public final byte[] readBlock(TrustFingerDevice device, int fingerIndex)
            throws TrustFingerException {

        byte[] blockData = null;
        int i;
    
        // This check runs before any connection check, so a state-1 sensor is refused even when
        // the device is not open.
        if (sensorState == 1) {
            handleError(new TrustFingerError(
                    TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
            return null;
        }

        UsbDeviceConnection uconn = null;
        UsbEndpoint outEndpoint = null;
        UsbEndpoint inEndpoint = null;

        if (device.getSwitchToLibusb() == false) {
            uconn = device.getConnection();
            outEndpoint = device.getEndpointOut();
            inEndpoint = device.getEndpointIn();

            // validate usb device
            if (uconn == null) {
                handleError(new TrustFingerError(
                		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } 
	else {
            if (device.getUsbOpeneStatus() == false) {
                handleError(new TrustFingerError(
                		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        }
        
        // Same 0 to 4 range as setFingerLevel.
        if (fingerIndex < 0 || fingerIndex > 4) {
            handleError(new TrustFingerError(
                    TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
            return null;
        }
        
        byte[] reply = new byte[12];
            
        // Both commands get the index in byte 6 and a checksum over bytes 2 to 9 in their last
        // byte; fingerCmd keeps this index for later getImageData calls.
        imageCmd[6] = (byte) (fingerIndex);
        imageCmd[imageCmd.length - 1] = xorChecksum(imageCmd, 2, imageCmd.length - 4);
        
        fingerCmd[6] = (byte) (fingerIndex);
        fingerCmd[fingerCmd.length - 1] = xorChecksum(fingerCmd, 2, fingerCmd.length - 4);            
            
        // 368640 bytes for all fingers, 92160 for one.
        if (fingerIndex == MultiFingerIndex.GET_ALL_FINGER.getIndex()) {
            blockData = new byte[IMAGE_WIDTH * IMAGE_HEIGHT * FINGER_COUNT];
        }else{
            blockData = new byte[IMAGE_WIDTH * IMAGE_HEIGHT];
        }
                
        int readLength = 0;    
        // blockData first takes the imageCmd reply and is then overwritten by the fingerCmd read.
        // Only that last read's length is kept.
        synchronized (device) { 
       
            writeBytes(uconn, outEndpoint, imageCmd, DEFAULT_TIMEOUT);
            readBytes(uconn, inEndpoint, blockData, 5000);  
            writeBytes(uconn, outEndpoint, prepareCmd, DEFAULT_TIMEOUT);
            readBytes(uconn, inEndpoint, reply, 5000);                       
            writeBytes(uconn, outEndpoint, fingerCmd, DEFAULT_TIMEOUT);
            readLength = readBytes(uconn, inEndpoint, blockData, 2000);
        }
        
        // A zero or negative length from the final read gives null instead of image data.
        if (readLength <= 0){
        	return null;
        }
        
        // Each of the four slices, at offsets 0, 92160, 184320 and 276480, is turned 180 degrees
        // on its own.
        if (fingerIndex == MultiFingerIndex.GET_ALL_FINGER.getIndex()) {

            int offset;
            int imageSize = IMAGE_WIDTH * IMAGE_HEIGHT;
            for (i = 0; i < FINGER_COUNT; i++) {   
                
                offset = i * imageSize;
                swapHalfBuffer(blockData, IMAGE_WIDTH, IMAGE_HEIGHT, offset); 
            }        
        } else {
           
            swapHalfBuffer(blockData, IMAGE_WIDTH, IMAGE_HEIGHT, 0);   
        }

        return blockData;
    }    

    /**
     * Sends waitCmd and waits up to 30 seconds for the reply; status byte 6 decides between
     * SUCCESS and FAIL.
     */
    @Override
    public final int calibrateSensor(TrustFingerDevice device) throws TrustFingerException {

        UsbDeviceConnection uconn = null;
        UsbEndpoint outEndpoint = null;
        UsbEndpoint inEndpoint = null;

        if (device.getSwitchToLibusb() == false) {
            uconn = device.getConnection();
            outEndpoint = device.getEndpointOut();
            inEndpoint = device.getEndpointIn();

            // validate usb device
            if (uconn == null) {
                handleError(new TrustFingerError(
                		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } 
	else {
            if (device.getUsbOpeneStatus() == false) {
                handleError(new TrustFingerError(
                		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        }    
           
	// Refused only when the sensor is serial-gated and its firmware is below SN_MIN_FW; the gate
	// in getImageData is the opposite case.
	if (sensorState == 1 && firmwareVersion < SN_MIN_FW) {
                handleError(new TrustFingerError(
                		TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
                return TrustFingerException.Type.FAIL.toCode();
        }
        
        waitCmd[waitCmd.length - 1] = xorChecksum(waitCmd, 2,waitCmd.length - 4);
        byte[] reply = new byte[12];
    
        synchronized (device) {
         
        
            writeBytes(uconn, outEndpoint, waitCmd, DEFAULT_TIMEOUT);
        
            // A much longer wait than other reads, because the reply follows the sensor's own
            // calibration.
            readBytes(uconn, inEndpoint, reply, 30000);
        }

        if (reply[6] == 0) {
            return TrustFingerException.Type.SUCCESS.toCode();
        } else {
            return TrustFingerException.Type.FAIL.toCode();
        }
    }

    /**
     * Reads the sensor serial number and compares it byte by byte with flashSensorSn, trying a
     * second read after a mismatch. The result is also kept in snMatched.
     */
    @Override
    public final boolean setEnabled(TrustFingerDevice device, boolean enable) throws TrustFingerException {

        UsbDeviceConnection uconn = null;
        UsbEndpoint outEndpoint = null;
        UsbEndpoint inEndpoint = null;

        if (device.getSwitchToLibusb() == false) {
            uconn = device.getConnection();
            outEndpoint = device.getEndpointOut();
            inEndpoint = device.getEndpointIn();

            // validate usb device
            if (uconn == null) {
                handleError(new TrustFingerError(
                		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        } else {
            if (device.getUsbOpeneStatus() == false) {
                handleError(new TrustFingerError(
                		TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
            }
        }
            
	int i;
        
        // For serial-gated sensors with older firmware there is no serial read, and true is
        // returned so that callers see no change.
        if (sensorState == 1 && firmwareVersion < SN_MIN_FW) {
            handleError(new TrustFingerError(
            		 TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
            return true;
        }
        
        synchronized (device) {
         
            writeBytes(uconn, outEndpoint, snCmd, DEFAULT_TIMEOUT);
            readBytes(uconn, inEndpoint, readSnBuffer, 2000);
        }

        snMatched = true;
        System.arraycopy(readSnBuffer, 0, currentSensorSn, 0, readSnBuffer.length);

        // The first pass checks all 44 bytes without stopping and logs both arrays once for each
        // byte that differs.
        for (i = 0; i < readSnBuffer.length; i++) {

            if (currentSensorSn[i] != flashSensorSn[i]) {

                snMatched = false;
                logBytes("FlashSensorSn:", flashSensorSn);
                logBytes("CurrentSensorSn:", currentSensorSn);
            }
        }
        
        // on mismatch, read the sensor serial number once more before giving up
        if (snMatched == false) {
        
            synchronized (device) {
                writeBytes(uconn, outEndpoint, snCmd, DEFAULT_TIMEOUT);
                readBytes(uconn, inEndpoint, readSnBuffer, 2000);
            }
       
            System.arraycopy(readSnBuffer, 0, currentSensorSn, 0, readSnBuffer.length);
    
            logBytes("CurrentSensorSn:", currentSensorSn);
            snMatched = true;
    
            // The second pass stops at the first difference, so the arrays are logged at most
            // once.
            for (i = 0; i < readSnBuffer.length; i++) {
    
                if (currentSensorSn[i] != flashSensorSn[i]) {
    
                    snMatched = false;
                    logBytes("FlashSensorSn:", flashSensorSn);
                    logBytes("CurrentSensorSn:", currentSensorSn);
                    break;
                }
		    
            }
	
        }

        return snMatched;

    }

    /**
     * Returns the static currentSensorSn array itself, whose contents change at the next
     * setEnabled call.
     */
    @Override
    public final byte[] getSensorData() {

        return currentSensorSn;

    }

}
