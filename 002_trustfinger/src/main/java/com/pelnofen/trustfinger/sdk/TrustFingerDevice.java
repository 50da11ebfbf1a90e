package com.pelnofen.trustfinger.sdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.CountDownTimer;
import android.os.Handler;

import com.pelnofen.trustfinger.common.CommandBytes;
import com.pelnofen.trustfinger.common.CommonUtil;
import com.pelnofen.trustfinger.sdk.TrustFingerException.ErrorType;
import com.cognaxon.WSQlib;

/**
 * This is the link between your program and the fingerprint device. It offers
 * the main methods of communicating with the device for, among others, reading
 * fingerprints, extracting templates, converting fingerprint images, and
 * verifying a template.
 * <p>
 *
 * The device must be properly connected before using the
 * following API methods: <b>new TrustFingerDevice(...), getDeviceDescription(),
 * captureRawData(), captureWSQData(), ...</b> More details can be found in the
 * method descriptions.
 * </p>
 */
public class TrustFingerDevice {

	// Class Constructors
	// ----------------------------------------------------------------------------

	/**
	 * Creates a new fingerprint device.
	 * <p>
	 * Reads the device's properties over the given connection.
	 * </p>
	 * 
	 * @param usbDevice
	 *            {@link android.hardware.usb.UsbDevice usbDevice}
	 * @param usbInterface
	 *            {@link android.hardware.usb.UsbInterface usbInterface}
	 * @param readEndpoint
	 *            {@link android.hardware.usb.UsbEndpoint readEndpoint}
	 * @param writeEndpoint
	 *            {@link android.hardware.usb.UsbEndpoint writeEndpoint}
	 * @param connection
	 *            {@link android.hardware.usb.UsbDeviceConnection connection}
	 * 
	 * @throws TrustFingerException
	 */
	protected TrustFingerDevice(UsbDevice usbDevice, UsbInterface usbInterface,
			UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint,
			UsbDeviceConnection connection) throws TrustFingerException {
		this.usbDevice = usbDevice;
		this.readEndpoint = readEndpoint;
		this.writeEndpoint = writeEndpoint;
		this.connection = connection;
		// Set before the handshake. If any step below fails the constructor throws, so no instance
		// is returned.
		isOpened = true;

		byte[] controlMsg = new byte[2];
		int controlResult = 0;
		
		if(connection==null){
			checkError(new TrustFingerError(ErrorType.DEVICE_GET_CONNECTION_FAIL.getCode()));
		}
		
		// This is the handshake sent before each command exchange. The vendor IN request must
		// return exactly two bytes, both zero, or TRANSFER_CONTROL_ERROR is thrown.
		if ((controlResult = connection.controlTransfer(
				UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 0,
				12, 0, controlMsg, controlMsg.length,
				5 * 1000)) != controlMsg.length || controlMsg[0] != 0
				|| controlMsg[1] != 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_CONTROL_ERROR.getCode()));
		}

		byte[] writeData = CommandBytes.captureCommand;
		int writeResult = 0;
		if ((writeResult = connection.bulkTransfer(writeEndpoint, writeData,
				writeData.length, 5000)) < 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_WRITE_ERROR.getCode()));
		}

		// The reply is parsed as fixed-width fields totalling 107 bytes from offset 0, and the
		// layout must stay in step with readDeviceDescription. Bytes the device does not send stay
		// zero and decode as empty strings, 0 and false.
		byte[] readReturnData = new byte[1024];
		int readResult = 0;
		if ((readResult = connection.bulkTransfer(readEndpoint, readReturnData,
				readReturnData.length, 5000)) < 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_READ_ERROR.getCode()));
		}

		// Field offsets are: vendor 0, vendorID 4, vendorName 16, productName 46, imageType 58,
		// serialNumber 60, hardwareRev 64, firmwareVer 68, width 88, height 90, expiry 92,
		// compressFeature 100 and dpi 102. Three one-byte flags follow at 104, 105 and 106.
		int offset = 0;

		// Return Data
		byte[] vendor = new byte[4];
		// Text fields are fixed-width and are trimmed later, which drops leading and trailing NUL
		// or space padding; embedded NULs remain.
		System.arraycopy(readReturnData, offset, vendor, 0, vendor.length);
		offset += vendor.length;

		byte[] vendorID = new byte[12];
		System.arraycopy(readReturnData, offset, vendorID, 0, vendorID.length);
		offset += vendorID.length;

		byte[] vendorName = new byte[30];
		System.arraycopy(readReturnData, offset, vendorName, 0,
				vendorName.length);
		offset += vendorName.length;

		byte[] productName = new byte[12];
		System.arraycopy(readReturnData, offset, productName, 0,
				productName.length);
		offset += productName.length;

		byte[] imageType = new byte[2];
		System.arraycopy(readReturnData, offset, imageType, 0, imageType.length);
		offset += imageType.length;

		byte[] serialNumber = new byte[4];
		System.arraycopy(readReturnData, offset, serialNumber, 0,
				serialNumber.length);
		offset += serialNumber.length;

		byte[] hardwareRev = new byte[4];
		System.arraycopy(readReturnData, offset, hardwareRev, 0,
				hardwareRev.length);
		offset += hardwareRev.length;

		byte[] firmwareVer = new byte[20];
		System.arraycopy(readReturnData, offset, firmwareVer, 0,
				firmwareVer.length);
		offset += firmwareVer.length;

		byte[] imgWidthData = new byte[2];
		System.arraycopy(readReturnData, offset, imgWidthData, 0,
				imgWidthData.length);
		offset += imgWidthData.length;
		int imgWidth = CommonUtil.calcLittleEndian(imgWidthData);

		byte[] imgHeightData = new byte[2];
		System.arraycopy(readReturnData, offset, imgHeightData, 0,
				imgHeightData.length);
		offset += imgHeightData.length;

		int imgHeight = CommonUtil.calcLittleEndian(imgHeightData);

		byte[] expDateData = new byte[8];
		System.arraycopy(readReturnData, offset, expDateData, 0,
				expDateData.length);
		offset += expDateData.length;

		byte[] compressFeatureData = new byte[2];
		System.arraycopy(readReturnData, offset, compressFeatureData, 0, compressFeatureData.length);
		offset += compressFeatureData.length;

		int compressFeature = CommonUtil.calcLittleEndian(compressFeatureData);

		byte[] dpiData = new byte[2];
		System.arraycopy(readReturnData, offset, dpiData, 0, dpiData.length);
		offset += dpiData.length;

		int resolution = CommonUtil.calcLittleEndian(dpiData);

		byte[] binarizedImageData = new byte[1];
		System.arraycopy(readReturnData, offset, binarizedImageData, 0, binarizedImageData.length);
		offset += binarizedImageData.length;

		// Flags are ASCII characters, and only the byte '1' reads as true. trim removes any
		// character at or below a space, so a binary 0x01 or a NUL byte becomes an empty string
		// and reads as false.
		boolean binarizedImageFlag = new String(binarizedImageData).trim().equals("1");

		byte[] selfLearningData = new byte[1];
		System.arraycopy(readReturnData, offset, selfLearningData, 0, selfLearningData.length);
		offset += selfLearningData.length;

		boolean selfLearningFlag = new String(selfLearningData).trim().equals("1");

		byte[] astmStandardData = new byte[1];
		System.arraycopy(readReturnData, offset, astmStandardData, 0, astmStandardData.length);
		offset += astmStandardData.length;

		boolean astmStandardFlag = new String(astmStandardData).trim().equals("1");
		// -- End Return Data

		mImgInfo = new ScannerImageInfo(imgWidth, imgHeight, resolution);

		// Properties about the sensor
		DeviceDescription.Builder builder = new DeviceDescription.Builder(
				new String(vendor).trim(), new String(vendorID).trim(),
				new String(vendorName).trim(), new String(productName).trim(),
				new String(imageType).trim(), new String(serialNumber).trim(),
				new String(hardwareRev).trim(), new String(firmwareVer).trim(),
				imgWidth, imgHeight, new String(expDateData).trim(),
				compressFeature, resolution, binarizedImageFlag,
				selfLearningFlag, astmStandardFlag);
		deviceDescription = new DeviceDescription(builder);
		// USB vendor 0x28ED with product 0x1023 maps to model 400, and product 0x1024 maps to 600;
		// anything else is 0. Model 400 rejects the light methods, and captureRawData picks its
		// read length and command by this value. detectModel applies the same mapping.
		if (usbDevice.getVendorId()==0x28ED && usbDevice.getProductId()==0x1023){
			deviceModel = DeviceModel.A400;
		}
		else if (usbDevice.getVendorId()==0x28ED && usbDevice.getProductId()==0x1024){
			deviceModel = DeviceModel.A600;
		}
		else{
			deviceModel = 0;
		}
	}
	
	/**
	 * Same vendor and product mapping that the constructor applies.
	 */
	private static int detectModel(UsbDevice usbDevice){
		int deviceModel;
		if (usbDevice.getVendorId()==0x28ED && usbDevice.getProductId()==0x1023){
			deviceModel = DeviceModel.A400;
		}
		else if (usbDevice.getVendorId()==0x28ED && usbDevice.getProductId()==0x1024){
			deviceModel = DeviceModel.A600;
		}
		else{
			deviceModel = 0;
		}
		return deviceModel;
	}
	
	/**
	 * Re-queries the device with the constructor's handshake and reply layout, and refreshes
	 * mImgInfo as a side effect. deviceDescription and deviceModel stay unchanged.
	 */
	private DeviceDescription readDeviceDescription()
			throws TrustFingerException {
		byte[] controlMsg = new byte[2];
		int controlResult = 0;
		
		if(connection==null){
			checkError(new TrustFingerError(ErrorType.DEVICE_GET_CONNECTION_FAIL.getCode()));
		}
		
		if ((controlResult = connection.controlTransfer(
				UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 0,
				12, 0, controlMsg, controlMsg.length,
				5 * 1000)) != controlMsg.length || controlMsg[0] != 0
				|| controlMsg[1] != 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_CONTROL_ERROR.getCode()));
		}

		byte[] writeData = CommandBytes.captureCommand;
		int writeResult = 0;
		if ((writeResult = connection.bulkTransfer(writeEndpoint, writeData,
				writeData.length, 5000)) < 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_WRITE_ERROR.getCode()));
		}

		byte[] readReturnData = new byte[1024];
		int readResult = 0;
		if ((readResult = connection.bulkTransfer(readEndpoint, readReturnData,
				readReturnData.length, 5000)) < 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_READ_ERROR.getCode()));
		}

		int offset = 0;

		// Return Data
		byte[] vendor = new byte[4];
		System.arraycopy(readReturnData, offset, vendor, 0, vendor.length);
		offset += vendor.length;

		byte[] vendorID = new byte[12];
		System.arraycopy(readReturnData, offset, vendorID, 0, vendorID.length);
		offset += vendorID.length;

		byte[] vendorName = new byte[30];
		System.arraycopy(readReturnData, offset, vendorName, 0,
				vendorName.length);
		offset += vendorName.length;

		byte[] productName = new byte[12];
		System.arraycopy(readReturnData, offset, productName, 0,
				productName.length);
		offset += productName.length;

		byte[] imageType = new byte[2];
		System.arraycopy(readReturnData, offset, imageType, 0, imageType.length);
		offset += imageType.length;

		byte[] serialNumber = new byte[4];
		System.arraycopy(readReturnData, offset, serialNumber, 0,
				serialNumber.length);
		offset += serialNumber.length;

		byte[] hardwareRev = new byte[4];
		System.arraycopy(readReturnData, offset, hardwareRev, 0,
				hardwareRev.length);
		offset += hardwareRev.length;

		byte[] firmwareVer = new byte[20];
		System.arraycopy(readReturnData, offset, firmwareVer, 0,
				firmwareVer.length);
		offset += firmwareVer.length;

		byte[] imgWidthData = new byte[2];
		System.arraycopy(readReturnData, offset, imgWidthData, 0,
				imgWidthData.length);
		offset += imgWidthData.length;
		int imgWidth = CommonUtil.calcLittleEndian(imgWidthData);

		byte[] imgHeightData = new byte[2];
		System.arraycopy(readReturnData, offset, imgHeightData, 0,
				imgHeightData.length);
		offset += imgHeightData.length;

		int imgHeight = CommonUtil.calcLittleEndian(imgHeightData);

		byte[] expDateData = new byte[8];
		System.arraycopy(readReturnData, offset, expDateData, 0,
				expDateData.length);
		offset += expDateData.length;

		byte[] compressFeatureData = new byte[2];
		System.arraycopy(readReturnData, offset, compressFeatureData, 0, compressFeatureData.length);
		offset += compressFeatureData.length;

		int compressFeature = CommonUtil.calcLittleEndian(compressFeatureData);

		byte[] dpiData = new byte[2];
		System.arraycopy(readReturnData, offset, dpiData, 0, dpiData.length);
		offset += dpiData.length;

		int resolution = CommonUtil.calcLittleEndian(dpiData);

		byte[] binarizedImageData = new byte[1];
		System.arraycopy(readReturnData, offset, binarizedImageData, 0, binarizedImageData.length);
		offset += binarizedImageData.length;

		boolean binarizedImageFlag = new String(binarizedImageData).trim().equals("1");

		byte[] selfLearningData = new byte[1];
		System.arraycopy(readReturnData, offset, selfLearningData, 0, selfLearningData.length);
		offset += selfLearningData.length;

		boolean selfLearningFlag = new String(selfLearningData).trim().equals("1");

		byte[] astmStandardData = new byte[1];
		System.arraycopy(readReturnData, offset, astmStandardData, 0, astmStandardData.length);
		offset += astmStandardData.length;

		boolean astmStandardFlag = new String(astmStandardData).trim().equals("1");
		// -- End Return Data

		mImgInfo = new ScannerImageInfo(imgWidth, imgHeight, resolution);

		// Properties about the sensor
		DeviceDescription.Builder builder = new DeviceDescription.Builder(
				new String(vendor).trim(), new String(vendorID).trim(),
				new String(vendorName).trim(), new String(productName).trim(),
				new String(imageType).trim(), new String(serialNumber).trim(),
				new String(hardwareRev).trim(), new String(firmwareVer).trim(),
				imgWidth, imgHeight, new String(expDateData).trim(),
				compressFeature, resolution, binarizedImageFlag,
				selfLearningFlag, astmStandardFlag);
		return new DeviceDescription(builder);
	}
	
	/**
	 * Gets the device's properties.
	 * 
	 * @return	
	 * 			{@link com.pelnofen.trustfinger.sdk.DeviceDescription DeviceDescription} object
	 */
	public DeviceDescription getDeviceDescription() {
		return deviceDescription;
	}

	/**
	 * Returns the device's sub-model.
	 */
	public int getDeviceModel() {
		return deviceModel;
	}

	/**
	 * Gets a description of the fingerprint device.
	 * 
	 * @return A description of the fingerprint device.
	 */
	@Override
	public final String toString() {
		// This method declares no throws clause, which compiles only because TrustFingerException
		// is unchecked. The same holds for readImageData and ScanTimer.onTick. After close()
		// usbDevice is null, so this throws DEVICE_NOT_INITIALIZED.
		if (usbDevice == null) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_INITIALIZED.getCode()));
		}
		return deviceDescription.toString();
	}

	/**
	 * Sets the color of the device's light.
	 * 
	 * @param index
	 *            Index of the light.
	 * @param status
	 *            Status of the light.
	 * @return The status byte returned by the device.
	 * @see #getLedStatus(LedIndex index)
	 */
	public int setLedStatus(LedIndex index, LedStatus status)
			throws TrustFingerException {
		// Model 400 rejects the call with API_NOT_SUPPORTED before anything is sent.
		if(deviceModel == DeviceModel.A400){
			checkError(new TrustFingerError(ErrorType.API_NOT_SUPPORTED.getCode()));
		}
		
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}

		// Bytes 6 and 7 carry the light index and the status. The last byte is then recomputed
		// with calculateLRC so that it reflects the changed bytes. The writes go into the array
		// held by CommandBytes.getVersionCommand itself, so afterwards that array holds the last
		// index and status sent.
		byte[] writeData = CommandBytes.getVersionCommand;
		writeData[6] = (byte) index.getValue();
		writeData[7] = (byte) status.getValue();
		writeData[writeData.length - 1] = CommonUtil.calculateLRC(writeData, 0,
				writeData.length - 2);

		if(connection==null){
			checkError(new TrustFingerError(ErrorType.DEVICE_GET_CONNECTION_FAIL.getCode()));
		}
		
		int writeResult = 0;
		if ((writeResult = connection.bulkTransfer(writeEndpoint, writeData,
				writeData.length, 5000)) < 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_WRITE_ERROR.getCode()));
		}

		byte[] readReturnData = new byte[12];
		int readResult = 0;
		if ((readResult = connection.bulkTransfer(readEndpoint, readReturnData,
				readReturnData.length, 5000)) < 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_READ_ERROR.getCode()));
		}
		// The cached status changes only when the device answers 0 in byte 6. Any other value
		// leaves the cache as it was and is returned to the caller. Every index other than RED
		// updates the green cache.
		if (readReturnData[6] == 0) {
			if (index == LedIndex.RED) {
				redLedStatus = status;
			} else {
				greenLedStatus = status;
			}
		}
		return readReturnData[6];
	}

	/**
	 * Gets the status of the light.
	 * 
	 * @param index
	 *            Index of the light.
	 * @return The last status set for the light.
	 * @see #setLedStatus(LedIndex index, LedStatus status)
	 */
	public LedStatus getLedStatus(LedIndex index) throws TrustFingerException {
		if(deviceModel == DeviceModel.A400){
			checkError(new TrustFingerError(ErrorType.API_NOT_SUPPORTED.getCode()));
		}
		
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}
		// Returns the last status accepted by setLedStatus without asking the device. The value is
		// null until a set succeeds for that light.
		if (index == LedIndex.RED) {
			return redLedStatus;
		}
		return greenLedStatus;
	}

	private boolean isDeviceReady() throws TrustFingerException {
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}

		byte[] writeData = CommandBytes.cancelCommand;
		byte[] controlMsg = new byte[2];
		int controlResult = 0;
		
		if(connection==null){
			checkError(new TrustFingerError(ErrorType.DEVICE_GET_CONNECTION_FAIL.getCode()));
		}
		
		if ((controlResult = connection.controlTransfer(
				UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 0,
				12, 0, controlMsg, controlMsg.length,
				5 * 1000)) != controlMsg.length || controlMsg[0] != 0
				|| controlMsg[1] != 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_CONTROL_ERROR.getCode()));
		}

		int writeResult = 0;
		if ((writeResult = connection.bulkTransfer(writeEndpoint, writeData,
				writeData.length, 5000)) < 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_WRITE_ERROR.getCode()));
		}

		byte[] readReturnData = new byte[12];
		int readResult = 0;
		if ((readResult = connection.bulkTransfer(readEndpoint, readReturnData,
				readReturnData.length, 5000)) < 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_READ_ERROR.getCode()));
		}
		boolean isReady = false;
		// The device is ready only when status byte 6 of its reply to cancelCommand is 0.
		if (readReturnData[6] == 0x0) {
			isReady = true;
		}
		return isReady;
	}

	private native Result extractFeatureNative(int position, byte[] raw, int width, int height, int resolution);

	private native Result extractChinaGAFeatureNative(int position, byte[] raw, int width, int height, int resolution);

	private native Result extractANSIFeatureNative(int position, byte[] raw, int width, int height, int resolution);

	private native Result extractIsoFeatureNative(int position, byte[] raw, int width, int height, int resolution);

	private native int verifyNative(int securityLevel, byte[] featureOne,
			byte[] featureTwo);
	private native int verifyChinaGAFeatureNative(int securityLevel, byte[] featureOne,
			byte[] featureTwo);
	private native int verifyANSIFeatureNative(int securityLevel, byte[] featureOne,
			byte[] featureTwo);
	private native int verifyISOFeatureNative(int securityLevel, byte[] featureOne,
			byte[] featureTwo);

	private native Result generalizeTemplateNative(byte[] featureOne,
			byte[] featureTwo, byte[] featureThree);

	private native int rawDataQualityNative(byte[] img, int width, int height, int resolution);

	private native byte[] bitmapToFeatureNative(byte[] img, int format);

	private native VerifyResult verifyAllNative(int securityLevel, byte[] templateOne, byte[] templateTwo);
	
	private native int checkFeaFormatNative(byte[] fea);

	private native Result raw2ANSI(byte[] raw, int width, int height,  int position, int resolution, int format);
	
	private native Result raw2ISO(byte[] raw, int width, int height,  int position, int resolution, int format);
	
	private native Result rawCalibrate(byte[] raw, int width, int height);
	
	private native byte[] raw2Bmp(byte[] raw, int width, int height,  int resolution);
	
	private native byte[] bmp2Raw(byte[] bmp);

	/**
	 * Reads a full image from the device in blocks of 8192 bytes.
	 * 
	 * @return The raw image data.
	 * @see #getImageInfo()
	 */
	private byte[] readImageData() {
		byte[] controlMsg = new byte[2];
		int controlResult = 0;
		
		// Read Image Size
		byte[] b = new byte[mImgInfo.getWidth() * mImgInfo.getHeight()];

		if(connection==null){
			checkError(new TrustFingerError(ErrorType.DEVICE_GET_CONNECTION_FAIL.getCode()));
		}
		
		// The request value carries the number of image bytes to come, unlike the handshake, which
		// sends 12.
		if ((controlResult = connection.controlTransfer(
				UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 0,
				mImgInfo.getWidth() * mImgInfo.getHeight(), 0, controlMsg,
				controlMsg.length, 5 * 1000)) != controlMsg.length
				|| controlMsg[0] != 0 || controlMsg[1] != 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_CONTROL_ERROR.getCode()));
		}

		byte[] writeData = CommandBytes.resetCommand;
		int writeResult = 0;
		if ((writeResult = connection.bulkTransfer(writeEndpoint, writeData,
				writeData.length, 5000)) < 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_WRITE_ERROR.getCode()));
		}

		byte[] readReturnData = new byte[8192];
		int readResult = 0;
		// Reads width × height bytes as whole 8192-byte blocks followed by one shorter tail.
		// Example: 640 × 500 = 320000 bytes gives 39 blocks (319488 bytes) and a 512-byte tail
		// copied to offset 319488. A size that is an exact multiple of 8192 leaves a zero-length
		// tail read.
		for (int i = 0; i < mImgInfo.getWidth() * mImgInfo.getHeight() / 8192; ++i) {
			if ((readResult = connection.bulkTransfer(readEndpoint,
					readReturnData, readReturnData.length, 5000)) < 0) {
				checkError(new TrustFingerError(
						ErrorType.TRANSFER_READ_ERROR.getCode()));
			}
			System.arraycopy(readReturnData, 0, b, i * readReturnData.length,
					readReturnData.length);
		}
		byte[] tailData = new byte[mImgInfo.getWidth()
				* mImgInfo.getHeight() % 8192];

		if ((readResult = connection.bulkTransfer(readEndpoint, tailData,
				tailData.length, 5000)) < 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_READ_ERROR.getCode()));
		}
		System.arraycopy(tailData, 0, b, b.length
				- tailData.length, tailData.length);

		return b;
	}

	/**
	 * Starts the scan timer.
	 * 
	 * @param callback
	 * 			The callback kept for the scan.
	 * @param timeout
	 * 			The number of millis until the countdown is done.
	 */
	private void startTimer(ScanCallback callback, int timeout) {
		this.callback = callback;
		// The timer ticks every 1000 ms until timeout milliseconds pass, and each tick polls the
		// device.
		timer = new ScanTimer(timeout, 1000);
		timer.start();
	}

	/**
	 * Captures the fingerprint data.
	 * <p>
	 * Note that once a user's finger is on the device, and before the device finishes
	 * fetching the fingerprint data, the last position of the finger skin should not be
	 * changed due to the friction of the scanner surface.
	 * </p>
	 * <p>
	 * <b>Note:</b>The fingerprint device must be connected
	 * before using this method.
	 * </p>
	 * @return A structure of byte[]{@link #byte[] b} that contains 
	 * 			the raw data retrieved from the fingerprint sensor,
	 * 			or null if the device reports no finger.
	 * 			
	 * @throws TrustFingerException
	 *             when the fingerprint device is not opened
	 * @see #getImageInfo()
	 * <hr/>
	 */
	public byte[] captureRawData() throws TrustFingerException {
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}

		// cancelCommand is sent first, and the status in its reply decides whether the image read
		// follows.
		byte[] writeData = CommandBytes.cancelCommand;
		byte[] controlMsg = new byte[2];
		int controlResult = 0;
		byte[] b = new byte[mImgInfo.getWidth() * mImgInfo.getHeight()];

		if(connection==null){
			checkError(new TrustFingerError(ErrorType.DEVICE_GET_CONNECTION_FAIL.getCode()));
		}
		
		if ((controlResult = connection.controlTransfer(
				UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 0,
				12, 0, controlMsg, controlMsg.length,
				5 * 1000)) != controlMsg.length || controlMsg[0] != 0
				|| controlMsg[1] != 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_CONTROL_ERROR.getCode()));
		}

		int writeResult = 0;
		if ((writeResult = connection.bulkTransfer(writeEndpoint, writeData,
				writeData.length, 5000)) < 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_WRITE_ERROR.getCode()));
		}

		byte[] readReturnData = new byte[12];
		int readResult = 0;
		if ((readResult = connection.bulkTransfer(readEndpoint, readReturnData,
				readReturnData.length, 5000)) < 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_READ_ERROR.getCode()));
		}
		// Status byte 6 of the 12-byte reply is checked here. 0 continues to the image read, 2
		// returns null because there is no finger, 3 throws CAPTURE_FAIL, and any other value
		// throws CAPTURE_ERROR.
		if (readReturnData[6] != 0) {
			if (readReturnData[6] == 2) {
				return null;
			} else if (readReturnData[6] == 3) {
				checkError(new TrustFingerError(ErrorType.CAPTURE_FAIL.getCode()));
			} else {
				checkError(new TrustFingerError(ErrorType.CAPTURE_ERROR.getCode()));
			}
		}
		
		int dataLength = mImgInfo.getWidth() * mImgInfo.getHeight();
		// The model decides the length and the command. Model 600 always reads 640 × 500 = 320000
		// bytes into a fresh buffer, regardless of mImgInfo. Model 400 uses the reported width ×
		// height with resetCommand. Model 0 matches neither case and keeps width × height and
		// cancelCommand.
		switch (deviceModel) {
		case DeviceModel.A400:
			dataLength = mImgInfo.getWidth() * mImgInfo.getHeight();
			writeData = CommandBytes.resetCommand;
			break;
		case DeviceModel.A600:
			dataLength = 640 * 500;
			writeData = CommandBytes.abortCommand;
			b = new byte[640 * 500];
			break;
		}

		// The second request announces dataLength before the read command is written.
		if ((controlResult = connection.controlTransfer(
				UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 0,
				dataLength, 0, controlMsg, controlMsg.length, 5 * 1000)) != controlMsg.length
				|| controlMsg[0] != 0 || controlMsg[1] != 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_CONTROL_ERROR.getCode()));
		}

		if ((writeResult = connection.bulkTransfer(writeEndpoint, writeData,
				writeData.length, 5000)) < 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_WRITE_ERROR.getCode()));
		}

		readReturnData = new byte[8192];
		// Uses the same block scheme as readImageData: for 320000 bytes there are 39 full blocks,
		// then a 512-byte tail written at b.length - 512.
		for (int i = 0; i < dataLength / 8192; ++i) {
			if ((readResult = connection.bulkTransfer(readEndpoint,
					readReturnData, readReturnData.length, 5000)) < 0) {
				checkError(new TrustFingerError(
						ErrorType.TRANSFER_READ_ERROR.getCode()));
			}
			System.arraycopy(readReturnData, 0, b, i * readReturnData.length,
					readReturnData.length);
		}

		readReturnData = new byte[dataLength % 8192];
		if ((readResult = connection.bulkTransfer(readEndpoint, readReturnData,
				readReturnData.length, 5000)) < 0) {
			checkError(new TrustFingerError(
					ErrorType.TRANSFER_READ_ERROR.getCode()));
		}
		System.arraycopy(readReturnData, 0, b, b.length - readReturnData.length,
				readReturnData.length);
		
		// Only model 600 output passes through rawCalibrate, using the reported width and height.
		// The returned array replaces the one read, so its length comes from the native result.
		if(deviceModel == DeviceModel.A600){
			Result result = rawCalibrate(b,mImgInfo.getWidth(),mImgInfo.getHeight());
			if(result.error!=ErrorType.SUCCESS.getCode()){
				checkError(new TrustFingerError(result.error));
			}
			b = (byte[]) result.data;
		}

		return b;
	}

	/**
	 * Provides a BMP-format data.
	 * <p>
	 * Note that once a user's finger is on the device, and before the device finishes
	 * fetching the fingerprint data, the last position of the finger skin should not be
	 * changed due to the friction of the scanner surface.
	 * </p>
	 * <p>
	 * <b>Note:</b>The fingerprint device must be connected
	 * before using this method.
	 * </p>
	 * @return	The BMP-format data as {@link #byte[] b}
	 * 
	 * @throws TrustFingerException
	 *             when the fingerprint device is not opened
	 * 
	 * @see #captureRawData()
	 * <hr/>
	 */
	public byte[] captureBmpData() throws TrustFingerException {
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}
		byte[] b = captureRawData();
		// no finger on the sensor
		if (b == null) {
			return null;
		}
		// Converts using the device's reported width, height and resolution.
		return raw2Bmp(b,mImgInfo.getWidth(),mImgInfo.getHeight(),mImgInfo.getResolution());
	}
	
	/**
	 * Converts raw data into a BMP format
	 * 
	 * @param raw	
	 * 			The raw data as byte[]{@link #byte[] b}
	 * @param iWidth
	 * 			The width of image as {@link #int iWidth}
	 * @param iHeight
	 * 			The height of image as {@link #int iHeight}
	 * @param iResolution 
	 * 			The resolution of image as {@link #int iResolution}
	 * 
	 * @return	The BMP image as byte[]{@link #byte[] b}
	 * 
	 * @see #bmpToRaw(byte[] bitmap)
	 */
	public byte[] rawToBmp(byte[] raw, int iWidth, int iHeight, int iResolution){
		return raw2Bmp(raw,iWidth,iHeight,iResolution);
	}
	
	/**
	 * Converts BMP image data into a raw data.
	 * 
	 * @param bitmap	
	 * 			The image data as {@link #byte[] b}
	 * 
	 * @return	The raw image data as byte[]{@link #byte[] b}
	 * 
	 * @see #rawToBmp(byte[] raw, int iWidth, int iHeight, int iResolution)
	 */
	public byte[] bmpToRaw(byte[] bitmap){
		return bmp2Raw(bitmap);
	}
	
	/**
	 * Converts raw image data into WSQ image data.
	 * 
	 * @param raw	
	 * 			The raw data as {@link #byte[] b}
	 * @param iWidth
	 * 			The width of image as {@link #int iWidth}
	 * @param iHeight
	 * 			The height of image as {@link #int iHeight}
	 * @param iResolution 
	 * 			The resolution of image as {@link #int iResolution}
	 * 
	 * @return	The WSQ image data as byte[]{@link #byte[] b}
	 */
	public byte[] rawToWsq(byte[] raw, int iWidth, int iHeight, int iResolution){		
		return WSQlib.WSQ_encode_stream(raw, iWidth, iHeight, 0.75, iResolution, "WSQ");
	}
	
	/**
	 * Converts raw image data into a ANSI image data.
	 * 
	 * @param raw	
	 * 			The raw data as {@link #byte[] b}
	 * @param iWidth
	 * 			The width of image as {@link #int iWidth}
	 * @param iHeight
	 * 			The height of image as {@link #int iHeight}
	 * @param position
	 * 			The position of finger as {@link com.pelnofen.trustfinger.sdk.FingerPosition FingerPosition}
	 * @param iResolution
	 * 			The resolution of image as {@link #int iResolution}
	 * @param format
	 * 			The {@link com.pelnofen.trustfinger.sdk.ImgCompressAlg ImgCompressAlg} to compress fingerprint image
	 * 	
	 * @return	The image data as byte[]{@link #byte[] b}, or null if the conversion fails
	 */
	public byte[] rawToANSI(byte[] raw, int iWidth, int iHeight, int iResolution, FingerPosition position, ImgCompressAlg format) {
		byte[] b = null;
		// Unlike the extract methods, this returns null on a nonzero native error instead of
		// throwing.
		Result result = raw2ANSI(raw,iWidth, iHeight, position.getPosition(), iResolution, format.getImgCompressAlg());
		if(result.error==0){
			b = (byte[]) result.data;
		}
		return b;
	}
	
	/**
	 * Converts raw image data into a ISO image data.
	 * 
	 * @param raw	
	 * 			The raw data as {@link #byte[] b}
	 * @param iWidth
	 * 			The width of image as {@link #int iWidth}
	 * @param iHeight
	 * 			The height of image as {@link #int iHeight}
	 * @param position
	 * 			The position of finger as {@link com.pelnofen.trustfinger.sdk.FingerPosition FingerPosition}
	 * @param iResolution
	 * 			The resolution of image as {@link #int iResolution}
	 * @param format
	 * 			The {@link com.pelnofen.trustfinger.sdk.ImgCompressAlg ImgCompressAlg} to compress fingerprint image
	 * 	
	 * @return	The image data as byte[]{@link #byte[] b}, or null if the conversion fails
	 */
	public byte[] rawToISO(byte[] raw, int iWidth, int iHeight, int iResolution, FingerPosition position, ImgCompressAlg format) {
		byte[] b = null;
		// Returns null on a nonzero native error instead of throwing.
		Result result = raw2ISO(raw,iWidth, iHeight, position.getPosition(), iResolution, format.getImgCompressAlg());
		if(result.error==0){
			b = (byte[]) result.data;
		}
		return b;
	}

	/**
	 * Captures the fingerprint data and convert to ISO standard image data.
	 * <p>
	 *  Note that once a user's finger is on the device, and before the device finishes
	 * fetching the fingerprint data, the last position of the finger skin should not be
	 * changed due to the friction of the scanner surface.
	 * </p>
	 * 
	 * @param position
	 * 			The position of finger as {@link com.pelnofen.trustfinger.sdk.FingerPosition FingerPosition}
	 * @param format
	 * 			The {@link com.pelnofen.trustfinger.sdk.ImgCompressAlg ImgCompressAlg} to compress fingerprint image
     * 			
	 * @throws TrustFingerException
	 *             when device is not opened
	 * <hr/>
	 */
	public byte[] captureISOData(FingerPosition position, ImgCompressAlg format) throws TrustFingerException {
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}

		// A conversion failure comes back as null from rawToISO, while capture failures still
		// throw. With no finger on the sensor there is nothing to convert.
		byte[] raw = captureRawData();
		if (raw == null) {
			return null;
		}
		return rawToISO(raw,mImgInfo.getWidth(),mImgInfo.getHeight(),mImgInfo.getResolution(),position,format);
	}

	/**
	 * Captures the fingerprint data and convert to ANSI standard image data.
	 * 
	 * @param position
	 * 			The position of finger as {@link com.pelnofen.trustfinger.sdk.FingerPosition FingerPosition}
	 * @param format
	 * 			The {@link com.pelnofen.trustfinger.sdk.ImgCompressAlg ImgCompressAlg} to compress fingerprint image
     * 			
	 * @throws TrustFingerException
	 *             when device is not opened or the capture fails
	 * <hr/>
	 */
	public byte[] captureANSIData(FingerPosition position, ImgCompressAlg format) throws TrustFingerException {
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}

		// A conversion failure comes back as null from rawToANSI, while capture failures still
		// throw. With no finger on the sensor there is nothing to convert.
		byte[] raw = captureRawData();
		if (raw == null) {
			return null;
		}
		return rawToANSI(raw,mImgInfo.getWidth(),mImgInfo.getHeight(),mImgInfo.getResolution(),position,format);
	}

	/**
	 * Captures fingerprint data and return a WSQ-formatted bitmap.
	 * <p>
	 *  Note that once a user's finger is on the device, and before the device finishes
	 * fetching the fingerprint data, the last position of the finger skin should not be
	 * changed due to the friction of the scanner surface.
	 * </p>
	 * <p>
	 * <b>Note:</b>The fingerprint device must be connected
	 * before using this method.
	 * </p>
	 * 
	 * @throws TrustFingerException
	 *             when device is not opened or the capture fails
	 * <hr/>
	 */
	public byte[] captureWSQData() throws TrustFingerException {
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}
		byte[] raw = captureRawData();
		// no finger on the sensor
		if (raw == null) {
			return null;
		}
		return rawToWsq(raw,mImgInfo.getWidth(),mImgInfo.getHeight(),mImgInfo.getResolution());
	}

	/**
	 * Gets more information about the fingerprint image such as the width,
	 * height, and resolution.
	 * 
	 * @return A {@link ScannerImageInfo} metadata about fingerprint image.
	 */
	public ScannerImageInfo getImageInfo() {
		return mImgInfo;
	}

	/**
	 * Captures the raw fingerprint data and converts it into a template.
	 * It is used for verification or enrollment purposes. The user's
	 * finger is assumed to be on the device waiting for the template to be
	 * extracted.
	 * 
	 * @return A structure of byte[]{@link #byte[] b} that contains 
	 * 			the template extracted from the fingerprint data.
	 * 			
	 * @throws TrustFingerException
	 *             possible exceptions: DEVICE_NOT_OPENED, INVALID_PARAM_VALUE,
	 *             or the error returned by the extraction
	 * <hr/>
	 */
	public byte[] extractFeature(FingerPosition position) throws TrustFingerException {
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}
		if (null == position) {
			checkError(new TrustFingerError(
					ErrorType.INVALID_PARAM_VALUE.getCode()));
		}
		Result result;
		byte[] data = captureRawData();
		// no finger on the sensor: no template
		if (data == null) {
			return null;
		}
		if ((result = extractFeatureNative(position.getPosition(), data, this.mImgInfo.getWidth(), this.mImgInfo.getHeight(), this.mImgInfo.getResolution())).error != ErrorType.SUCCESS
				.getCode()) {
			checkError(new TrustFingerError(result.error));
		}
		return (byte[]) result.data;
	}

	/**
	 * Converts the raw fingerprint data image into a template.
	 * It is used for verification or enrollment purposes.
	 * 
	 * @param position
	 * 			The position of finger as {@link com.pelnofen.trustfinger.sdk.FingerPosition FingerPosition}
	 * @param b
	 * 			The raw fingerprint data as byte[]{@link #byte[] b}
	 * 
	 * @return A sequence of bytes[]{@link #byte[] b} that contains 
	 * 			the template extracted from the fingerprint image.
	 * 			
	 * @throws TrustFingerException
	 *             possible exceptions: DEVICE_NOT_OPENED, INVALID_PARAM_VALUE,
	 *             or the error returned by the extraction
	 * <hr/>
	 */
	public byte[] extractFeature(byte[] b, FingerPosition position) throws TrustFingerException {
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}
		if (null == b || null == position) {
			checkError(new TrustFingerError(
					ErrorType.INVALID_PARAM_VALUE.getCode()));
		}
		Result result;
		// Width, height and resolution come from the device, so b must be a raw image of that
		// size.
		if ((result = extractFeatureNative(position.getPosition(), b, this.mImgInfo.getWidth(), this.mImgInfo.getHeight(), this.mImgInfo.getResolution())).error != ErrorType.SUCCESS
				.getCode()) {
			checkError(new TrustFingerError(result.error));
		}
		return (byte[]) result.data;
	}

	private byte[] extractChinaGAFeature(FingerPosition position) throws TrustFingerException {
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}
		Result result;
		byte[] data = captureRawData();
		if ((result = extractChinaGAFeatureNative(position.getPosition(), data, this.mImgInfo.getWidth(), this.mImgInfo.getHeight(), this.mImgInfo.getResolution())).error != ErrorType.SUCCESS
				.getCode()) {
			checkError(new TrustFingerError(result.error));
		}
		return (byte[]) result.data;
	}

	
	/**
	 * Captures the raw fingerprint data and converts it into an ANSI template.
	 * It is used to verification or enrollment. The finger is assumed to be on the sensor waiting for the template to be extracted.
	 * 
	 * @param position
	 * 			The position of finger as {@link com.pelnofen.trustfinger.sdk.FingerPosition FingerPosition}
     * 			
	 * @throws TrustFingerException
	 *             possible exceptions: DEVICE_NOT_OPENED, INVALID_PARAM_VALUE,
	 *             or the error returned by the extraction
	 * 
	 * @return A structure of byte[]{@link #byte[] b} that contains 
	 * 			the ANSI template extracted from the fingerprint data.
	 * <hr/>
	 */
	public byte[] extractANSIFeature(FingerPosition position) throws TrustFingerException {
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}
		if (null == position) {
			checkError(new TrustFingerError(
					ErrorType.INVALID_PARAM_VALUE.getCode()));
		}
		Result result;
		byte[] data = captureRawData();
		// no finger on the sensor: no template
		if (data == null) {
			return null;
		}
		if ((result = extractANSIFeatureNative(position.getPosition(), data, this.mImgInfo.getWidth(), this.mImgInfo.getHeight(), this.mImgInfo.getResolution())).error != ErrorType.SUCCESS
				.getCode()) {
			checkError(new TrustFingerError(result.error));
		}
		return (byte[]) result.data;
	}

	/**
	 * Converts the given raw fingerprint data into an ANSI template.
	 * 
	 * @param position
	 * 			The position of finger as {@link com.pelnofen.trustfinger.sdk.FingerPosition FingerPosition}
	 * @param b
	 * 			The raw fingerprint data as byte[]{@link #byte[] b}
     * 
	 * @throws TrustFingerException
	 *             possible exceptions: DEVICE_NOT_OPENED, INVALID_PARAM_VALUE,
	 *             or the error returned by the extraction
	 * <hr/>
	 */
	public byte[] extractANSIFeature(byte[] b, FingerPosition position) throws TrustFingerException {
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}
		if (null == b || null == position) {
			checkError(new TrustFingerError(
					ErrorType.INVALID_PARAM_VALUE.getCode()));
		}
		Result result;
		// b is read with the device's width, height and resolution.
		if ((result = extractANSIFeatureNative(position.getPosition(), b, this.mImgInfo.getWidth(), this.mImgInfo.getHeight(), this.mImgInfo.getResolution())).error != ErrorType.SUCCESS
				.getCode()) {
			checkError(new TrustFingerError(result.error));
		}
		return (byte[]) result.data;
	}

	/**
	 * Captures the raw fingerprint data and converts it into an ISO template.
	 * It is used for verification or 
	 * enrollment purposes. The user's finger is assumed to be 
	 * on the device waiting for the template to be extracted.
	 * 
	 * @param position
	 * 			The position of finger as {@link com.pelnofen.trustfinger.sdk.FingerPosition FingerPosition}
     * 
	 * @throws TrustFingerException
	 *             possible exceptions: DEVICE_NOT_OPENED, INVALID_PARAM_VALUE,
	 *             or the error returned by the extraction
	 * <hr/>
	 */
	public byte[] extractISOFeature(FingerPosition position) throws TrustFingerException {
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}
		if (null == position) {
			checkError(new TrustFingerError(
					ErrorType.INVALID_PARAM_VALUE.getCode()));
		}
		Result result;
		byte[] data = captureRawData();
		// no finger on the sensor: no template
		if (data == null) {
			return null;
		}
		if ((result = extractIsoFeatureNative(position.getPosition(), data, this.mImgInfo.getWidth(), this.mImgInfo.getHeight(), this.mImgInfo.getResolution())).error != ErrorType.SUCCESS
				.getCode()) {
			checkError(new TrustFingerError(result.error));
		}
		return (byte[]) result.data;
	}

	/**
	 * Converts the given raw fingerprint data into an ISO template. 
	 * It is used for verification or enrollment purposes.
	 * 
	 * @return A structure of byte[]{@link #byte[] b} that contains 
	 * 			the template extracted from the fingerprint data.
	 * 			
	 * @param position
	 * 			The position of finger as {@link com.pelnofen.trustfinger.sdk.FingerPosition FingerPosition}
     * 			
	 * @throws TrustFingerException
	 *             possible exceptions: DEVICE_NOT_OPENED, INVALID_PARAM_VALUE,
	 *             or the error returned by the extraction
	 * <hr/>
	 */
	public byte[] extractISOFeature(byte[] b, FingerPosition position) throws TrustFingerException {
		if (!isOpened) {
			checkError(new TrustFingerError(
					ErrorType.DEVICE_NOT_OPENED.getCode()));
		}
		if (null == b || null == position) {
			checkError(new TrustFingerError(
					ErrorType.INVALID_PARAM_VALUE.getCode()));
		}
		Result result;
		// b is read with the device's width, height and resolution.
		if ((result = extractIsoFeatureNative(position.getPosition(), b, this.mImgInfo.getWidth(), this.mImgInfo.getHeight(), this.mImgInfo.getResolution())).error != ErrorType.SUCCESS
				.getCode()) {
			checkError(new TrustFingerError(result.error));
		}
		return (byte[]) result.data;
	}

	/**
	 * Merges three fingerprint templates into one updated template.
	 * 
	 * @param firstTemplate
	 * 			The first fingerprint template as byte[]{@link #byte[] firstTemplate}
	 * @param secondTemplate
	 * 			The second fingerprint template as byte[]{@link #byte[] secondTemplate}
     * @param thirdTemplate
     * 			The third fingerprint template as byte[]{@link #byte[] thirdTemplate}
     * 			
	 * @return A structure of byte[]{@link #byte[] b} that contains 
	 * 			the updated template.
	 * 			
	 * @throws TrustFingerException
	 *             - possible exceptions: INVALID_PARAM_VALUE,
	 *             or the error returned by the merge
	 * <hr/>
	 */
	public byte[] generalizeTemplate(byte[] firstTemplate, byte[] secondTemplate, byte[] thirdTemplate) throws TrustFingerException {
		// All three templates must be non-null. A nonzero native error is thrown as its ErrorType,
		// or as UNKNOW_TYPE when the code is unrecognized.
		if (null == firstTemplate || null == secondTemplate
				|| null == thirdTemplate) {
			checkError(new TrustFingerError(
					ErrorType.INVALID_PARAM_VALUE.getCode()));
		}
		Result result;
		if ((result = generalizeTemplateNative(firstTemplate, secondTemplate, thirdTemplate)).error != ErrorType.SUCCESS
				.getCode()) {
			checkError(new TrustFingerError(result.error));
		}
		return (byte[]) result.data;
	}

	/**
	 * Gets the quality of the raw fingerprint data.
	 * 
	 * @return integer An evaluation index for the input data.
	 *         
	 * @throws TrustFingerException
	 *             possible exceptions: INVALID_PARAM_VALUE
	 * <hr/>
	 */
	public int rawDataQuality(byte[] data) throws TrustFingerException {
		if (null == data) {
			checkError(new TrustFingerError(
					ErrorType.INVALID_PARAM_VALUE.getCode()));
		}
		// Quality is computed with the device's width, height and resolution, so data must match
		// that size.
		return rawDataQualityNative(data,this.mImgInfo.getWidth(),this.mImgInfo.getHeight(),this.mImgInfo.getResolution());
	}

	/**
	 * Gets the quality of a bitmap fingerprint data.
	 * 
	 * @return integer An evaluation index for the input data, 0 if the
	 *         bitmap cannot be converted.
	 *           
	 * @throws TrustFingerException
	 *             possible exceptions: INVALID_PARAM_VALUE
	 * <hr/>
	 */
	public int bmpDataQuality(byte[] b) throws TrustFingerException {

		if (null == b) {
			checkError(new TrustFingerError(
					ErrorType.INVALID_PARAM_VALUE.getCode()));
		}
		int quality = 0;
		byte[] data = bmp2Raw(b);
		// A bitmap that bmp2Raw cannot convert yields 0 rather than an error.
		if(null!=data){
			quality = rawDataQualityNative(data,this.mImgInfo.getWidth(),this.mImgInfo.getHeight(),this.mImgInfo.getResolution());
		}
		return quality;
	}

	/**
	 * Closes and releases the resources used by the fingerprint device. Note
	 * that it does not detach the device from the USB port, but it does change
	 * its status to close. Also, if you do not use the
	 * device any longer, your program must call this method to release the
	 * acquired resources.
	 * 
	 * @throws TrustFingerException possible exceptions: DEVICE_ALREADY_CLOSED,
	 *             DEVICE_GET_CONNECTION_FAIL, DEVICE_NOT_OPENED
	 */
	public void close() throws TrustFingerException {
		// The lock is held so two concurrent close calls cannot both close the connection.
		synchronized (this) {
			// Checks run outermost first. No device gives DEVICE_NOT_OPENED, no connection gives
			// DEVICE_GET_CONNECTION_FAIL, and an already closed device gives
			// DEVICE_ALREADY_CLOSED. Each throws before the fields below it are cleared. A
			// successful close clears usbDevice, so a second call throws DEVICE_NOT_OPENED.
			if (null != usbDevice) {
				if (null != connection) {
					
					if (isOpened) {
						connection.close();
						isOpened = false;
					} else {
						checkError(new TrustFingerError(
								ErrorType.DEVICE_ALREADY_CLOSED.getCode()));
					}
					connection = null;
				}
				else{
					checkError(new TrustFingerError(
							ErrorType.DEVICE_GET_CONNECTION_FAIL.getCode()));
				}
			
				usbDevice = null;
			} 
			else {
				checkError(new TrustFingerError(
						ErrorType.DEVICE_NOT_OPENED.getCode()));
			}
		}
	}
	
	/**
	 * Compares two fingerprint templates extracted using the same algorithm.
	 * 
	 * @param level
	 *            Threshold used for verification.
	 * @param templateOne
	 *            The first fingerprint template.
	 * @param templateTwo
	 *            The second fingerprint template.
	 * @return The verification result.
	 * @throws TrustFingerException
	 *             - possible exceptions: INVALID_PARAM_VALUE,
	 *             or the error returned by the verification
	 * <hr/>
	 */
	public VerifyResult verify(SecurityLevel level, byte[] templateOne, byte[] templateTwo) throws TrustFingerException {

		// Only the templates are checked for null; level is dereferenced directly and cannot be
		// null.
		if (null == templateOne || null == templateTwo) {
			checkError(new TrustFingerError(
					ErrorType.INVALID_PARAM_VALUE.getCode()));
		}
		VerifyResult verifyResult;

		if ((verifyResult = verifyAllNative(level.getLevel(), templateOne, templateTwo)).error != ErrorType.SUCCESS
				.getCode()) {
			checkError(new TrustFingerError(verifyResult.error));
		}
		return verifyResult;
	}

	/**
	 * check fingerprint template format
	 * 
	 * @return integer the format code returned by the native library
	 * 
	 * @throws TrustFingerException
	 *             possible exceptions: INVALID_PARAM_VALUE
	 * <hr/>
	 */
	public int checkFeaFormat(byte[] data) throws TrustFingerException {
		if (null == data) {
			checkError(new TrustFingerError(
					ErrorType.INVALID_PARAM_VALUE.getCode()));
		}
		// The native code is returned as is, without passing through checkError, so a nonzero
		// value is a result rather than an exception.
		return checkFeaFormatNative(data);
	}

	/**
	 * Determines whether the fingerprint device is opened or not.
	 * 
	 * @return true - open; false - close.
	 */
	public boolean isOpened() {
		return isOpened;
	}

	private static String getCallerMethodName() {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// Reads the same depth as checkError, giving the name of this method's direct caller, or
		// "?" when the trace is too short.
		String name = (stackTrace.length > callerFrameIndex) ? stackTrace[callerFrameIndex]
				.getMethodName() : "?";
		return name;
	}

	private static void log(String message) {
		System.out.println(message);
	}

	private static void checkError(TrustFingerError error)
			throws TrustFingerException {
		// Throws for every nonzero code and returns only for 0, so code after a failed check never
		// runs. Codes that ErrorType does not know are logged with the caller's method name and
		// reported as UNKNOW_TYPE.
		if (error.code != 0) {
			ErrorType errorType = ErrorType.fromCode(error.code);
			if (errorType == null) {
				// name of the method that called checkError
				StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				// callerFrameIndex lands on the method that called checkError; see the static
				// initializer.
				String callerName = (stackTrace.length > callerFrameIndex) ? stackTrace[callerFrameIndex]
						.getMethodName() : "?";
				String errorMessage = callerName
						+ ": unrecognized error code(" + error.code
						+ ") returned from native code";
				log(errorMessage);
				errorType = ErrorType.UNKNOW_TYPE;
			}
			throw new TrustFingerException(errorType);
		}
	}

	static {
		// find index of caller method
		StackTraceElement[] stackTrace = Thread.currentThread()
				.getStackTrace();
		final String thisClassName = TrustFingerDevice.class.getName();
		int i = 0;
		// Counts frames up to and including the first frame of this class, so callerFrameIndex
		// lands one past it, on the frame that triggered class initialization. checkError and
		// getCallerMethodName read the same index from their own traces to reach their direct
		// caller. This holds only while their stack depth above that frame equals the depth seen
		// here. If no frame matches, the index equals the trace length and readers fall back to
		// "?".
		for (StackTraceElement frame : stackTrace) {
			i++;
			if (frame.getClassName().equals(thisClassName)) {
				break;
			}
		}
		callerFrameIndex = i;

		// The native methods of this class bind to these libraries when the class initializes. If
		// either cannot be loaded, UnsatisfiedLinkError is thrown and the class cannot be used.
		System.loadLibrary("TrustFinger");
		System.loadLibrary("TrustFingerAlg");
	}

	private static int callerFrameIndex;
	
	private UsbDevice usbDevice;
	private UsbInterface usbInterface;
	private UsbEndpoint readEndpoint;
	private UsbEndpoint writeEndpoint;
	private UsbDeviceConnection connection;

	private boolean isOpened;
	private ScannerImageInfo mImgInfo;
	private DeviceDescription deviceDescription;
	/**
	 * 0 when the USB ids match neither model.
	 */
	private int deviceModel; // 400, 600
	private LedStatus redLedStatus;
	private LedStatus greenLedStatus;
	private ScanTimer timer;
	private ScanCallback callback;

	private final class ScanTimer extends CountDownTimer {
		
		private TrustFingerDevice device;
		
		public ScanTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, 1000);
			device = TrustFingerDevice.this;
		}

		@Override
		public final void onTick(long millisUntilFinished) {
			// Polls the device once per tick. When it is ready, the image is read and the timer is
			// stopped.
			if (device.isDeviceReady()) {
				byte[] imgBmp = null;
				if ((imgBmp = device.readImageData()) != null) {
					ScanCallback scanCallback = device.callback;
				}

				// Posted rather than called inline, so cancel runs after this onTick returns, on
				// the same looper thread. new Handler() needs a Looper on the calling thread.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						device.timer.cancel();
					}
				});
			} else {
				ScanCallback scanCallback = device.callback;
			}
		}

		@Override
		public final void onFinish() {
			ScanCallback scanCallback = device.callback;
		}
	}

	private interface ScanCallback {
		public void onSuccess();

		public void onFailure();
	}
}
