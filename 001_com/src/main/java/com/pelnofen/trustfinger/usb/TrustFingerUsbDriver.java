/*
 * Implements a TrustFingerDriver that talks to USB devices by writing 12-byte command frames and
 * reading replies. The transport is either an Android UsbDeviceConnection with its endpoints or
 * the device's libUsbWrite/libUsbRead methods, as getSwitchToLibusb selects. Each public method
 * that transfers data first checks that the chosen transport is open, calling handleError if not,
 * then fills in the variable bytes of its frame, and several methods recompute the last byte with
 * CommonUtil.calculateLRC. Byte 6 of a 12-byte reply is treated as a status, where 0 means
 * success. getDeviceDescription stores calibration bytes in a static buffer that getImageData
 * later hands to the device's calibration routine. Every transfer runs inside a synchronized block
 * on the device object.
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

public final class TrustFingerUsbDriver extends TrustFingerDriver {
	
	/**
	 * The fully qualified class name, used both as the Android log tag and as the value
	 * getDeviceName returns.
	 */
	private final String logTag = getClass().getName();
	/**
	 * Shared by every instance because it is static. getDeviceDescription reads 256 calibration
	 * bytes into it, and getImageData passes it to rawCalibrateOpencvWH, so getImageData depends
	 * on a description having been read first.
	 */
	private static byte[] calibrationData = new byte[256];

	/**
	 * Only vendorId and productId of these entries are read in this class. Entries that share
	 * those two ids give the same answer in both support checks, whatever their other values.
	 */
	private final DeviceConfig[] supportedDevices= {
		new DeviceConfig(0x28ED, 0x1033, 900, 1600, 1500, 500),
		new DeviceConfig(0x28ED, 0x1033, 303, 1600, 1500, 500),
		new DeviceConfig(0x28ED, 0x1042, 900, 1600, 1500, 500),
		new DeviceConfig(0x28ED, 0x1042, 303, 1600, 1500, 500)
	};
	
	@Override
	public final String getDeviceName() {
		// Returns the class name, not a name reported by the device.
		return this.logTag;
	}
	
	@Override
	public final boolean isSupportedDevice(UsbDevice usbDevice) {
		// A linear scan that returns on the first match and returns false when no entry matches.
		for (DeviceConfig deviceConfig : supportedDevices) {
			// The USB vendor id and product id must both match the same config.
			if(usbDevice.getVendorId() == deviceConfig.vendorId && usbDevice.getProductId() == deviceConfig.productId) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean isSupportedProductId(int productId) {
		// Matches on product id alone, so a listed product id counts as supported with any vendor
		// id.
		for (DeviceConfig deviceConfig : supportedDevices) {
			if(productId == deviceConfig.productId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs four queries in order, each under its own lock, and then decodes the last reply. The
	 * second reply fills the static calibrationData, the third supplies the firmware version, and
	 * the fourth is a 1024-byte block whose fixed offsets hold the text fields, the little-endian
	 * sizes and the ASCII flag characters passed to DeviceDescription.Builder.
	 */
	@Override
	public final DeviceDescription getDeviceDescription(TrustFingerDevice trustFingerDevice) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		// With the switch off, the Android connection and its endpoints are used; with it on, the
		// device's libUsb methods are used. Only the chosen path's open state is checked.
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}
		
		byte[] cmdTxVerFw = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,0x0C,0x41,0x01,0x00,0x00,0x00,0x00,0x4D };
		byte[] cmdRxVerFw = new byte[12];
		// Holding the device's monitor keeps another thread's transfer from landing between this
		// command and its reply. The lock is released between queries, so the four-query sequence
		// as a whole is not atomic.
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxVerFw,1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxVerFw,1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxVerFw, cmdTxVerFw.length , 1000);
				trustFingerDevice.libUsbRead(cmdRxVerFw, cmdRxVerFw.length , 1000);
			} 
		}
	
		byte[] cmdTxGetTemplateCalibrationData = { (byte)0xFF,(byte)0xAA,(byte)0x01,0x01,0x00,(byte)0xA4,0x00,0x00,0x00,0x00,0x00,(byte)0xA4 };
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxGetTemplateCalibrationData, 1000);
				// The reply buffer here is the shared static field, so this read replaces whatever
				// an earlier call stored there.
				readBytes(usbDeviceConnection, usbEndpointIn, calibrationData, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxGetTemplateCalibrationData, cmdTxGetTemplateCalibrationData.length , 1000);
				trustFingerDevice.libUsbRead(calibrationData, calibrationData.length , 1000);
			}
		}
	
		byte[] cmdTxGetFWVersion = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0x32,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x3F };
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxGetFWVersion, 1000);
				// cmdRxVerFw is reused, and only this third reply is decoded below.
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxVerFw, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxGetFWVersion, cmdTxGetFWVersion.length , 1000);
				trustFingerDevice.libUsbRead(cmdRxVerFw, cmdRxVerFw.length , 1000);
			}
		}
		
		// Bytes 7 and 8 form a big-endian value. Byte 7 is not masked, and the final & 0xFFFF
		// removes its sign extension: 0x80, 0x05 gives 0xFFFF8005 before the mask and 32773 after
		// it.
		int fwVersion = ((cmdRxVerFw[7] << 8 | (cmdRxVerFw[8] & 0xFF))) & 0xFFFF;
		// Splits the value into a whole part and one decimal digit, so 123 becomes "12.3" and 7
		// becomes "0.7".
		String mFwVersion = String.format("%d.%d", fwVersion / 10, fwVersion % 10);
		// The reply is decoded at these offsets: manufacturer 0 to 3, model 4 to 15, serial 16 to
		// 45, date 46 to 57, hardware 58 to 59, flash 60 to 63, CCD vendor 68 to 87, sensor size
		// 88 to 91, CCD model 92 to 99, image size 100 to 103, and flags 104 to 109.
		byte[] cmdRxDeviceDescription = new byte[1024];
		byte[] cmdTxGetDeviceDescription = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x04,(byte)0x00,(byte)0xA6,0x00,0x00,0x00,0x00,0x00,(byte)0xA3 };
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxGetDeviceDescription, 1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxDeviceDescription, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxGetDeviceDescription, cmdTxGetDeviceDescription.length , 1000);
				trustFingerDevice.libUsbRead(cmdRxDeviceDescription, cmdRxDeviceDescription.length , 1000);
			}
		}
		
		// One scratch buffer serves every field. It is zero-filled before each copy, so bytes from
		// a longer earlier field never trail a shorter one.
		byte[] bytes = new byte[256];
		//Manufacturer
		String mManufacturer = null;
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 0, bytes, 0, 4);
		// new String uses the platform default charset. trim then strips spaces and the zero
		// padding, since both are at or below U+0020.
		mManufacturer = new String(bytes).trim();
		//mModel
		String mModel = null;
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 4, bytes, 0, 12);
		mModel = new String(bytes).trim();
		//mSerialNumber
		String mSerialNumber = null;
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 16, bytes, 0, 30);
		mSerialNumber = new String(bytes).trim();
		//mFabricationDate
		String mFabricationDate = null;
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 46, bytes, 0, 12);
		mFabricationDate = new String(bytes).trim();
		//mHardwareVersion
		String mHardwareVersion = null;
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 58, bytes, 0, 2);
		mHardwareVersion = new String(bytes).trim();
		//mFlashDevice
		String mFlashDevice = null;
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 60, bytes, 0, 4);
		mFlashDevice = new String(bytes).trim();
		//mCCDVendor
		String mCCDVendor = null;
		Arrays.fill(bytes, (byte)0);
		// Offsets 64 to 67 are skipped; the CCD vendor text starts at 68.
		System.arraycopy(cmdRxDeviceDescription, 68, bytes, 0, 20);
		mCCDVendor = new String(bytes).trim();
		//mSensorWidth
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 88, bytes, 0, 2);
		// This is a little-endian 16-bit value, unlike the big-endian firmware version: 0x40, 0x06
		// decodes to 0x0640, which is 1600.
		int mSensorWidth = (bytes[1] & 0xFF) << 8 | (bytes[0] & 0xFF);
		//mSensorHeight
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 90, bytes, 0, 2);
		int mSensorHeight = (bytes[1] & 0xFF) << 8 | (bytes[0] & 0xFF);
		//mCCDModel
		String mCCDModel = null;
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 92, bytes, 0, 8);
		mCCDModel = new String(bytes).trim();
		//mImageWidth
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 100, bytes, 0, 2);
		// The image width and height decoded here are later read back by getImageData and
		// getTemplate as the target size for calibration and mirroring.
		int mImageWidth = (bytes[1] & 0xFF) << 8 | (bytes[0] & 0xFF);
		//mImageHeight
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 102, bytes, 0, 2);
		int mImageHeight = (bytes[1] & 0xFF) << 8 | (bytes[0] & 0xFF);
		//mIsSupportLfd
		boolean mIsSupportLfd = false;
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 104, bytes, 0, 1);
		String temp = new String(bytes).trim();
		// The flag is the ASCII character '1', which is 0x31. A raw byte 0x01 trims to an empty
		// string and reads as false.
		if (temp.equals("1")) {
			mIsSupportLfd = true;
		}
		//mIsSupportImageEnhance
		boolean mIsSupportImageEnhance = false;
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 105, bytes, 0, 1);
		temp = new String(bytes).trim();
		if (temp.equals("1")) {
			mIsSupportImageEnhance = true;
		}
		//mIsSupportCaliparaTXT
		boolean mIsSupportCaliparaTXT = false;
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 106, bytes, 0, 1);
		temp = new String(bytes).trim();
		if (temp.equals("1")) {
			mIsSupportCaliparaTXT = true;
		}
		//mIsSupportEncrypt
		boolean mIsSupportEncrypt = false;
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 107, bytes, 0, 1);
		temp = new String(bytes).trim();
		if (temp.equals("1")) {
			mIsSupportEncrypt = true;
		}
		//mIsSupportRunning
		boolean mIsSupportRunning = false;
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 108, bytes, 0, 1);
		temp = new String(bytes).trim();
		if (temp.equals("1")) {
			mIsSupportRunning = true;
		}
		//mIsSupportContinuously
		boolean mIsSupportContinuously = false;
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(cmdRxDeviceDescription, 109, bytes, 0, 1);
		temp = new String(bytes).trim();
		if (temp.equals("1")) {
			mIsSupportContinuously = true;
		}
			
		return new DeviceDescription.Builder(mManufacturer,mModel,mSerialNumber,mFabricationDate,mHardwareVersion,mFlashDevice,mFwVersion,mCCDVendor,mSensorWidth,mSensorHeight,mCCDModel,mImageWidth,mImageHeight,mIsSupportLfd,mIsSupportImageEnhance,mIsSupportCaliparaTXT,mIsSupportEncrypt,mIsSupportRunning,mIsSupportContinuously,1).build();
	}

	/**
	 * Sets byte 6 of the frame to select the LED and byte 7 to select its state, recomputes byte
	 * 11, and returns byte 6 of the reply widened from a byte.
	 */
	@Override
	public final int setLed(TrustFingerDevice trustFingerDevice, LedIndex ledIndex, LedStatus ledStatus) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}
		
		// Byte 6 starts as 0x03 and byte 7 as 0x00. An index other than RED or GREEN therefore
		// sends 0x03, the same as RED, and a status other than OPEN or CLOSE sends 0x00, the same
		// as CLOSE.
		byte[] cmdTxLedControl = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0x34,(byte)0x03,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00 };
		byte[] cmdRxLedControl = new byte[12];
		switch (ledIndex) {
		case RED:
			cmdTxLedControl[6] = (byte)0x03;
			break;
		case GREEN:
			cmdTxLedControl[6] = (byte)0x02;
			break;
		default:
			break;
		}
		switch (ledStatus) {
		case OPEN:
			cmdTxLedControl[7] = (byte)0x01;
			break;
		case CLOSE:
			cmdTxLedControl[7] = (byte)0x00;
			break;
		default:
			break;
		}
		// Computed from the frame with arguments 0 and 10 only after bytes 6 and 7 are set, so the
		// result covers the chosen LED and state.
		cmdTxLedControl[11] = CommonUtil.calculateLRC(cmdTxLedControl, 0, 10);
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxLedControl, 1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxLedControl, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxLedControl, cmdTxLedControl.length , 1000);
				trustFingerDevice.libUsbRead(cmdRxLedControl, cmdRxLedControl.length , 1000);
			}
		}
		// The byte is widened with its sign, so a reply byte of 0xFF comes back as -1.
		return cmdRxLedControl[6];
	}

	@Override
	public final LedStatus getLedStatus() throws TrustFingerException {
		return null;
	}

	/**
	 * Sends one fixed query and returns true only when reply byte 6 is 0, and false for any other
	 * value.
	 */
	@Override
	public final boolean checkFinger(TrustFingerDevice trustFingerDevice) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}
		
		byte[] cmdTxCheckFinger = { (byte)0xFF,(byte)0xAA,(byte)0x01,0x00,0x0C,0x01,0x00,0x00,0x00,0x00,0x00,0x0C };
		byte[] cmdRxCheckFinger = new byte[12];
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxCheckFinger, 1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxCheckFinger, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxCheckFinger, cmdTxCheckFinger.length , 1000);
				trustFingerDevice.libUsbRead(cmdRxCheckFinger, cmdRxCheckFinger.length , 1000);
			}
		}
				 
		if (cmdRxCheckFinger[6] == 0) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Reverses every row of a row-major w by h byte array in place and returns the same array.
	 * Each row swaps w/2 pairs, so with an odd width the middle byte stays put: w = 5 turns a b c
	 * d e into e d c b a in two swaps. data must hold at least w * h bytes.
	 */
	private static byte[] mirrorFull(byte[] data, int w, int h) {
        byte temp;
        int W = w / 2;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < W; j++) {
                temp = data[i * w + j];
                // Index i * w + w - j - 1 is the mirror of column j within row i.
                data[i * w + j] = data[i * w + w - j - 1];
                data[i * w + w - j - 1] = temp;
            }
        }
        return data;
    }
	 
	/**
	 * A two-step capture. The first command returns a status and a payload size. On status 0, a
	 * second command returns the payload, which is converted, calibrated with the static
	 * calibrationData, and mirrored. Statuses 0x03, 0x54 and any unlisted value go to handleError,
	 * and the method returns null when no image is returned.
	 */
	@Override
	public final byte[] getImageData(TrustFingerDevice trustFingerDevice, int[] dim) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}
		byte[] cmdRxInfo = new byte[12];
		byte[] cmdTxRawImage = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0x91,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x9C };
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxRawImage, 1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxInfo, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxRawImage, cmdTxRawImage.length , 1000);
				trustFingerDevice.libUsbRead(cmdRxInfo, cmdRxInfo.length , 1000);
			}
		}
		
		if (cmdRxInfo[6] == 0) {
			// Reply bytes 7 to 9 hold a 24-bit little-endian payload length. For example, 0x00,
			// 0x00, 0x10 gives 0x100000, or 1048576 bytes, which is the size of the buffer
			// allocated for the payload.
			int receive_size = (cmdRxInfo[7] & 0xFF)|(((cmdRxInfo[8] & 0xFF)<<8))|((cmdRxInfo[9] & 0xFF) <<16);
			byte[] cmdTxData = {(byte)0xFF, (byte)0xAA, (byte)0x01, (byte)0x4C, (byte)0x00, (byte)0x0B, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x46 };
			byte[] cmdRxData = new byte[receive_size];
			synchronized (trustFingerDevice) {
				if(trustFingerDevice.getSwitchToLibusb() == false) {
					writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxData,1000);
					// The payload read is given 5000 as its timeout argument, rather than the 1000
					// used for the 12-byte replies.
					readBytes(usbDeviceConnection, usbEndpointIn, cmdRxData,5000);
				}else {
					trustFingerDevice.libUsbWrite(cmdTxData, cmdTxData.length , 1000);
					trustFingerDevice.libUsbRead(cmdRxData, cmdRxData.length , 5000);
				}
			}
			// The same 3264 and 2448 describe the converted image that is then calibrated, so
			// convert2Raw and rawCalibrateOpencvWH take the same pair.
			byte[] convertedRawImage = trustFingerDevice.convert2Raw(cmdRxData, 3, 3264, 2448);
			// If convert2Raw returns null, calibration is skipped and the method reaches the null
			// return at its end.
			if (convertedRawImage != null) {
				// The target width and height come from the device's stored description. The same
				// pair then drives mirrorFull, so it must match the layout of the calibrated data.
				Result result = trustFingerDevice.rawCalibrateOpencvWH(convertedRawImage, 3264, 2448, TrustFingerUsbDriver.calibrationData, trustFingerDevice.getDeviceDescription().getImageWidth(), trustFingerDevice.getDeviceDescription().getImageHeight());
				// Any code other than SUCCESS is passed to handleError unchanged.
				if (result.error !=TrustFingerException.Type.SUCCESS.toCode()) {
					handleError(new TrustFingerError(result.error));
				}
				// mirrorFull flips result.data in place, so the returned array is the one held in
				// result.
				return TrustFingerUsbDriver.mirrorFull((byte[])result.data, trustFingerDevice.getDeviceDescription().getImageWidth(), trustFingerDevice.getDeviceDescription().getImageHeight());
			}
		}else if (cmdRxInfo[6] == 0x02) {
			
		}else if (cmdRxInfo[6] == 0x03) {
			handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));
		}else if (cmdRxInfo[6] == 0x54) {
			handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_AUTHORILIZED.toCode()));
		}else {
			handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_ERROR.toCode()));
		}
		return null;
	}
	
	/**
	 * Repeats the capture flow of getImageData with a 1600 by 1200 conversion, no mirroring, and
	 * no separate branch for status 0x54. It first runs the same two preliminary queries as
	 * getDeviceDescription.
	 */
	@Override
	public final byte[] getTemplate(TrustFingerDevice trustFingerDevice) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		} 
		
		// This local array, not the static field, receives the calibration bytes and is what
		// rawCalibrateOpencvWH gets below. This method therefore does not depend on
		// getDeviceDescription having run.
		byte[] calibrationData = new byte[256];
		byte[] rx_data = new byte[12];
		byte[] cmdTxGetTemplateVerFw = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0x41,(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x4D };
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxGetTemplateVerFw,1000);
				readBytes(usbDeviceConnection, usbEndpointIn, rx_data,1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxGetTemplateVerFw, cmdTxGetTemplateVerFw.length , 1000);
				trustFingerDevice.libUsbRead(rx_data, rx_data.length , 1000);
			} 
		}
		
		byte[] cmdTxGetTemplateCalibrationData = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x01,(byte)0x00,(byte)0xA4,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xA4 };
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxGetTemplateCalibrationData, 1000);
				readBytes(usbDeviceConnection, usbEndpointIn, calibrationData, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxGetTemplateCalibrationData, cmdTxGetTemplateCalibrationData.length , 1000);
				trustFingerDevice.libUsbRead(calibrationData, calibrationData.length , 1000);
			}
		}
		
		byte[] cmdTxRawImage = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0x91,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x9C };
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxRawImage, 1000);
				// rx_data is reused, so the capture status overwrites the reply of the first
				// query.
				readBytes(usbDeviceConnection, usbEndpointIn, rx_data, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxRawImage, cmdTxRawImage.length , 1000);
				trustFingerDevice.libUsbRead(rx_data, rx_data.length , 1000);
			}
		}
		
		if (rx_data[6] == 0) {
			// Same layout as in getImageData: bytes 7, 8 and 9 are the low, middle and high bytes
			// of the payload length.
			int receive_size = (rx_data[7] & 0xFF)|(((rx_data[8] & 0xFF)<<8))|((rx_data[9] & 0xFF) <<16);
			byte[] cmdTxData = {(byte)0xFF, (byte)0xAA, (byte)0x01, (byte)0x4C, (byte)0x00, (byte)0x0B, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x46 };
			byte[] cmdRxData = new byte[receive_size];
			synchronized (trustFingerDevice) {
				if(trustFingerDevice.getSwitchToLibusb() == false) {
					writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxData,1000);
					readBytes(usbDeviceConnection, usbEndpointIn, cmdRxData,5000);
				}else {
					trustFingerDevice.libUsbWrite(cmdTxData, cmdTxData.length , 1000);
					trustFingerDevice.libUsbRead(cmdRxData, cmdRxData.length , 5000);
				}
			}
			// 1600 and 1200 here differ from the 3264 and 2448 in getImageData. Both conversion
			// and calibration use this pair.
			byte[] convertedRawImage = trustFingerDevice.convert2Raw(cmdRxData, 3, 1600, 1200);
			if (convertedRawImage != null) {
				Result result =  trustFingerDevice.rawCalibrateOpencvWH(convertedRawImage, 1600, 1200, calibrationData, trustFingerDevice.getDeviceDescription().getImageWidth(), trustFingerDevice.getDeviceDescription().getImageHeight());
				if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
					handleError(new TrustFingerError(result.error));
				}
				// Unlike getImageData, the calibrated data is returned without passing through
				// mirrorFull.
				return (byte[])result.data;
			}
		}else if (rx_data[6] == 0x02) {
			
		}else if (rx_data[6] == 0x03) {
			handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));
		}else {
			handleError(new TrustFingerError(TrustFingerException.Type.CAPTURE_ERROR.toCode()));
		}
		return null;
	}
	
	/**
	 * Reads and logs the firmware version, then sends one more command without reading a reply. It
	 * returns 0 whatever the replies held.
	 */
	@Override
	public final int reBootToBoot(TrustFingerDevice trustFingerDevice) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}
		byte[] cmdRxInfo = new byte[12];
		byte[] cmdTxGetFWVer = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0x32,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x3F };
		synchronized (trustFingerDevice) {
			//read fw version
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxGetFWVer,1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxInfo, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxGetFWVer, cmdTxGetFWVer.length , 1000);
				trustFingerDevice.libUsbRead(cmdRxInfo, cmdRxInfo.length , 1000);
			}
		}
		// Same decode as in getDeviceDescription; here the value only feeds the log line.
		int fwVersion = ((cmdRxInfo[7] << 8 | (cmdRxInfo[8] & 0xFF))) & 0xFFFF;
		String mFwVersion = String.format("%d.%d", fwVersion / 10, fwVersion % 10);
		Log.i(logTag, "fwVersion:" + mFwVersion );
		byte[] cmdTxPowerOff = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0xA9,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xA4 };
		synchronized (trustFingerDevice) {
			//power off
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				// No read follows this write, so no reply status is checked.
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxPowerOff,1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxPowerOff, cmdTxPowerOff.length , 1000);
			}
		}
		return 0;
	}
	
	/**
	 * Runs two version queries and joins them with a comma. Replies encoding 123 and 45 give
	 * "12.3,4.5".
	 */
	@Override
	public final String readFwVersion(TrustFingerDevice trustFingerDevice) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}
		byte[] cmdRxVerFw = new byte[12];
		byte[] cmdTxGetFWVer = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0x32,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x3F };
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxGetFWVer,1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxVerFw, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxGetFWVer, cmdTxGetFWVer.length , 1000);
				trustFingerDevice.libUsbRead(cmdRxVerFw, cmdRxVerFw.length , 1000);
			}
		}
		// Must be decoded before the next query, which reuses cmdRxVerFw and overwrites bytes 7
		// and 8.
		int fwVersion = ((cmdRxVerFw[7] << 8 | (cmdRxVerFw[8] & 0xFF))) & 0xFFFF;
		String mFwVersion = String.format("%d.%d", fwVersion / 10, fwVersion % 10);				
		byte[] cmdTxGetFWHalVer = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0x60,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x6D };
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxGetFWHalVer,1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxVerFw, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxGetFWHalVer, cmdTxGetFWHalVer.length , 1000);
				trustFingerDevice.libUsbRead(cmdRxVerFw, cmdRxVerFw.length , 1000);
			}
		}
		int fwHalVersion = ((cmdRxVerFw[7] << 8 | (cmdRxVerFw[8] & 0xFF))) & 0xFFFF;
		String mFwHalVersion = String.format("%d.%d", fwHalVersion / 10, fwHalVersion % 10);
		String serialNumber2 = null;
		serialNumber2 = mFwVersion + "," + mFwHalVersion;
		return serialNumber2;
	}
	
	/**
	 * Does no USB transfer. The mode value is handed to the device's setLfdLevel unchanged.
	 */
	@Override
	public final void setMode(TrustFingerDevice trustFingerDevice, int mode) throws TrustFingerException {
		trustFingerDevice.setLfdLevel(mode);
	}

	/**
	 * Sends one frame with target in byte 6 and command in byte 7. A null device returns -2 before
	 * any other access. Otherwise the reply is read but not examined, and 0 is returned.
	 */
	@Override
	public final int sendCommand(TrustFingerDevice trustFingerDevice, byte target, byte command) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		if(trustFingerDevice == null) {
			return -2;
		}
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}
		byte[] cmdTxDeviceSpecialUse = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0xBC,target,command,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xB1 };
		byte[] cmdRxDeviceSpecialUse = new byte[12];
		// Byte 11 from the literal is replaced here, after target and command are in place, so it
		// is computed over the bytes actually sent.
		cmdTxDeviceSpecialUse[11] = CommonUtil.calculateLRC(cmdTxDeviceSpecialUse, 0, 10);
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxDeviceSpecialUse, 1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxDeviceSpecialUse, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxDeviceSpecialUse, cmdTxDeviceSpecialUse.length , 1000); 
				trustFingerDevice.libUsbRead(cmdRxDeviceSpecialUse, cmdRxDeviceSpecialUse.length , 1000);
			}
		}
		return 0;
	}

	/**
	 * Like sendCommand, but with its own command byte and a third argument: target, command and
	 * index go into bytes 6, 7 and 8. Each int keeps only its low 8 bits, so 300 is sent as 0x2C
	 * and -1 as 0xFF.
	 */
	@Override
	public final int sendCommandWithArgs(TrustFingerDevice trustFingerDevice, int index, int target, int command) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		if(trustFingerDevice == null) {
			return -2;
		}
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}
		byte[] cmdRxDeviceSpecialUse = new byte[12];
		byte[] cmdTxDeviceSpecialUseWithArgs = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0xC2,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xB1 };
		cmdTxDeviceSpecialUseWithArgs[6] = (byte)target;
		cmdTxDeviceSpecialUseWithArgs[7] = (byte)command;
		cmdTxDeviceSpecialUseWithArgs[8] = (byte)index;
		cmdTxDeviceSpecialUseWithArgs[11] = CommonUtil.calculateLRC(cmdTxDeviceSpecialUseWithArgs, 0, 10);
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxDeviceSpecialUseWithArgs, 1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxDeviceSpecialUse, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxDeviceSpecialUseWithArgs, cmdTxDeviceSpecialUseWithArgs.length , 1000); 
				trustFingerDevice.libUsbRead(cmdRxDeviceSpecialUse, cmdRxDeviceSpecialUse.length , 1000);
			}
		}
		return 0;
	}

	/**
	 * A two-phase transfer. First a header frame with command in byte 6 is sent. If its reply byte
	 * 6 is 0, the raw data bytes follow, and their reply must also report 0. Returns 0 on success
	 * and -1 after either failure, logging under an empty tag.
	 */
	@Override
	public final int sendData( TrustFingerDevice trustFingerDevice, byte command, byte[] data) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}
		byte[] cmdRxPassword = new byte[12];
		// byte is signed, so values 0x80 to 0xFF are negative and are rejected here along with
		// 0x00 to 0x27; for example, (byte)0x90 is -112.
		if (command < 0x28) {
			handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
			return -1;
		}
		byte[] cmdTxPassword = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0xBA,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xB1 };
		cmdTxPassword[6] = command;
		cmdTxPassword[11] = CommonUtil.calculateLRC(cmdTxPassword, 0, 10);
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxPassword, 1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxPassword, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxPassword, cmdTxPassword.length , 1000); 
				trustFingerDevice.libUsbRead(cmdRxPassword, cmdRxPassword.length , 1000);
			}
		}
		// The same 12-byte buffer is reused for the second reply, so the check below reads only
		// the data phase's status.
		if(cmdRxPassword[6] == 0) {
			synchronized (trustFingerDevice) {
				//send data
				if(trustFingerDevice.getSwitchToLibusb() == false) {
					writeBytes(usbDeviceConnection, usbEndpointOut, data, 1000);	
					readBytes(usbDeviceConnection, usbEndpointIn, cmdRxPassword, 1000);
				}else {
					// data is passed with its full length; no header or LRC byte is added around
					// the payload.
					trustFingerDevice.libUsbWrite(data, data.length , 1000); 
					trustFingerDevice.libUsbRead(cmdRxPassword, cmdRxPassword.length , 1000);
				} 
			} 
			if(cmdRxPassword[6] == 0) {
				return 0;
			}else {
				Log.e("", "USB read receive data err!");
				return -1;
			}
		}else {
			Log.e("", "USB read receive data err!");
			return -1;
		}
	}

	/**
	 * The same two-phase exchange as sendData, but the header keeps byte 6 at 0 from the literal
	 * and there is no command range check.
	 */
	@Override
	public final int writeData(TrustFingerDevice trustFingerDevice, byte[] write_data) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}
		byte[] cmdRxPassword = new byte[12];
		byte[] cmdTxPassword = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0xBA,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xB1 };
		// Recomputed even though no byte changed, so the literal's final byte is replaced by the
		// calculateLRC result before sending.
		cmdTxPassword[11] = CommonUtil.calculateLRC(cmdTxPassword, 0, 10);
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxPassword, 1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxPassword, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxPassword, cmdTxPassword.length , 1000); 
				trustFingerDevice.libUsbRead(cmdRxPassword, cmdRxPassword.length , 1000);
			}
		}
		if(cmdRxPassword[6] == 0) {
			synchronized (trustFingerDevice) {
				//send data
				if(trustFingerDevice.getSwitchToLibusb() == false) {
					writeBytes(usbDeviceConnection, usbEndpointOut, write_data, 1000);	
					readBytes(usbDeviceConnection, usbEndpointIn, cmdRxPassword, 1000);
				}else {
					trustFingerDevice.libUsbWrite(write_data, write_data.length , 1000); 
					trustFingerDevice.libUsbRead(cmdRxPassword, cmdRxPassword.length , 1000);
				}
			}
			if(cmdRxPassword[6] == 0) {
				return 0;
			}else {
				Log.e("", "USB read receive data err!");
				return -1;
			}
		}else {
			Log.e("", "USB read receive data err!");
			return -1;
		}
	}
	
	/**
	 * Sends level in byte 6. On status 0 it returns the value the device reports; otherwise it
	 * returns -1.
	 */
	@Override
	public final int setThreshold(TrustFingerDevice trustFingerDevice, int level) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}
		byte[] cmdRxSetThresholds = new byte[12];
		byte[] cmdTxSetThresholds = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0xA0,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xAE };
		// Only the low 8 bits of level are sent, so 256 goes out as 0x00 and 255 as 0xFF.
		cmdTxSetThresholds[6] = (byte)level;
		cmdTxSetThresholds[11] = CommonUtil.calculateLRC(cmdTxSetThresholds, 0, 10);
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxSetThresholds, 1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxSetThresholds, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxSetThresholds, cmdTxSetThresholds.length , 1000); 
				trustFingerDevice.libUsbRead(cmdRxSetThresholds, cmdRxSetThresholds.length , 1000);
			}
		}
		if(cmdRxSetThresholds[6] == 0) {
			// On success the parameter is reused to return the device's signed 16-bit big-endian
			// value from reply bytes 7 and 8. Example: 0x01, 0x2C gives 300 and 0xFF, 0xF6 gives -10.
			level = (short) (cmdRxSetThresholds[7] << 8 | (cmdRxSetThresholds[8] & 0xFF));
			return level;
		}else {
			Log.e("", "USB read receive data err!");
			return -1;
		}
	}
	
	/**
	 * Range-checks the value for items 3 to 7, then sends the item in byte 6 and the value as a
	 * big-endian 16-bit pair in bytes 7 and 8. Returns 0 when reply byte 6 is 0, and -1 otherwise.
	 */
	@Override
	public final int setParameter(TrustFingerDevice trustFingerDevice, int param_Item, int param_Value) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}
		byte[] cmdRxParameters = new byte[12];
		// valid ranges per parameter item (3..7)
		if((param_Item == 3 && (param_Value < -64 || param_Value > 64)) ||
			(param_Item == 4 && (param_Value < 0 || param_Value > 64)) ||
			(param_Item == 5 && (param_Value < 0 || param_Value > 100)) ||
			(param_Item == 6 && (param_Value < 72 || param_Value > 500)) ||
			(param_Item == 7 && (param_Value < 0 || param_Value > 0x06))) {
			handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
			return -1;
		}
		// Items other than 3 to 7 reach this point with any value, since none of the clauses above
		// names them.
		byte[] cmdTxParameters = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0xA1,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xAE };
		cmdTxParameters[6] = (byte)param_Item;
		// The value is split high byte first: -10 gives 0xFF, 0xF6 and 500 gives 0x01, 0xF4. Bits
		// above 16 are dropped.
		cmdTxParameters[7] = (byte)((param_Value >> 8) & 0xFF);
		cmdTxParameters[8] = (byte)param_Value;
		cmdTxParameters[11] = CommonUtil.calculateLRC(cmdTxParameters, 0, 10);
		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxParameters, 1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxParameters, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxParameters, cmdTxParameters.length , 1000); 
				trustFingerDevice.libUsbRead(cmdRxParameters, cmdRxParameters.length , 1000); 
			}
		}
		if(cmdRxParameters[6] == 0) {
			return 0;
		}else {
			Log.e("", "USB read receive data err!");
			return -1;
		}
	}
	
	/**
	 * Reads five 16-bit values from the start of a 256-byte reply. The reply is decoded from
	 * offset 0 with no status check, and only its first 10 bytes are used.
	 */
	@Override
	public final int[] getParameters(TrustFingerDevice trustFingerDevice) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}
		byte[] bytes = new byte[256];
		byte[] cmdTxParameters = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0xB9,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xB4 };
		// Value i comes from bytes 2i and 2i+1, so 0x01, 0xF4 at offsets 2 and 3 give params[1] =
		// 500.
		int[] params = new int[5];
		synchronized (trustFingerDevice) {
			//send command
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxParameters, 1000);
				readBytes(usbDeviceConnection, usbEndpointIn, bytes, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxParameters, cmdTxParameters.length , 1000);
				trustFingerDevice.libUsbRead(bytes, bytes.length , 1000);
			}
		}
		// each parameter is a big-endian 16-bit value
		for(int i = 0; i < 5; i++) { 
			// The values are signed, so a parameter stored as -1 comes back as -1, as written.
			params[i] = (short) (bytes[i<<1] << 8 | (bytes[(i<<1)+1] & 0xFF));
		}
		return params;
	}

	/**
	 * Writes all five parameters at once. It validates args, sends a header frame, and if reply
	 * byte 6 is 0 sends a 256-byte block. No reply is read after the block, and 0 is returned once
	 * it is written.
	 */
	@Override
	public final int readValues(TrustFingerDevice trustFingerDevice, int[] args) throws TrustFingerException {
		UsbDeviceConnection usbDeviceConnection = null;
		UsbEndpoint usbEndpointOut = null;
		UsbEndpoint usbEndpointIn = null;
		if(trustFingerDevice.getSwitchToLibusb() == false) {
			usbDeviceConnection = trustFingerDevice.getConnection();
			usbEndpointOut = trustFingerDevice.getEndpointOut();
			usbEndpointIn = trustFingerDevice.getEndpointIn();
			if(usbDeviceConnection == null) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}else {
			if(trustFingerDevice.getUsbOpeneStatus() == false) {
				handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
			}
		}
		byte[] cmdRxParameters = new byte[12]; 
		// The block is filled with 0xFF, then its first 10 bytes hold the five values big-endian,
		// the same layout getParameters decodes.
		byte[] cmdData = new byte[256];
		//Check param 
		if( args.length != 5 || 
		   	(args[0] < -64 || args[0] > 64) ||
		   	(args[1] < 0 || args[1] > 64) ||
		   	(args[3] < 0 || args[3] > 0x06) ||
		  	(args[2] < 72 || args[2] > 500) || 
		  	(args[4] < 0 || args[4] > 100) ) {
			// args.length is tested first and || stops there, so an array of the wrong length is
			// rejected before any index is read. The ranges for args[0] to args[4] equal those for
			// setParameter's items 3, 4, 6, 7 and 5, in that order.
			handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
			return -1;
		}
		
		byte[] cmdTxParameters = { (byte)0xFF,(byte)0xAA,(byte)0x01,(byte)0x00,(byte)0x0C,(byte)0xB8,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xB5 };

		synchronized (trustFingerDevice) {
			if(trustFingerDevice.getSwitchToLibusb() == false) {
				writeBytes(usbDeviceConnection, usbEndpointOut, cmdTxParameters, 1000);
				readBytes(usbDeviceConnection, usbEndpointIn, cmdRxParameters, 1000);
			}else {
				trustFingerDevice.libUsbWrite(cmdTxParameters, cmdTxParameters.length , 1000);
				trustFingerDevice.libUsbRead(cmdRxParameters, cmdRxParameters.length , 1000);
			}
		}

		if(cmdRxParameters[6] == 0) {
			 // For example, args {-10, 32, 500, 3, 50} become FF F6 00 20 01 F4 00 03 00 32,
			 // followed by 246 bytes of 0xFF.
			 Arrays.fill(cmdData, (byte)0xFF);
			 for(int i = 0; i < 5; i++) { 
			   cmdData[i<<1] = (byte)((args[i] >> 8) & 0xFF); 
			   cmdData[(i<<1)+1] = (byte)args[i]; 
			 }

			synchronized (trustFingerDevice) {
				if(trustFingerDevice.getSwitchToLibusb() == false) {
					// Only the write happens here; success is reported without any reply to the
					// block.
					writeBytes(usbDeviceConnection, usbEndpointOut, cmdData, 1000);
				}else {
					trustFingerDevice.libUsbWrite(cmdData, cmdData.length , 1000);
				}
			}

			return 0;
		}else {
			Log.e("", "USB read receive data err!");
			return -1;
		}
	}
}
