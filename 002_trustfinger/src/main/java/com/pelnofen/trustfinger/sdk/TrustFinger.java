/*
 * Singleton that finds USB fingerprint readers by vendor and product id, asks Android for USB
 * permission and opens them as TrustFingerDevice objects. initialize sets up usbManager, the
 * permission PendingIntent and a broadcast receiver, then scans; getDeviceCount and openDevice
 * rely on that setup. openDevice opens a device at once when permission is already held, otherwise
 * requests it, and usbReceiver opens the device on grant and reports through the
 * DeviceOpenListener. Attach and detach broadcasts rescan and hand the deviceNames list to the
 * DeviceListener. Every error code goes through checkError, which turns it into a
 * TrustFingerException.
 */
package com.pelnofen.trustfinger.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pelnofen.trustfinger.common.TagLogger;
import com.pelnofen.trustfinger.sdk.TrustFingerException.ErrorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TrustFinger {

	private Context context;

	/**
	 * Created on the first getInstance call; later calls return it and ignore the context they
	 * pass.
	 */
	private static TrustFinger instance = null;

	private UsbManager usbManager;

	/**
	 * The connection and both endpoints are overwritten by each openUsbDevice call and handed to
	 * the device it builds.
	 */
	private UsbDeviceConnection usbConnection;

	private UsbEndpoint inEndpoint = null;

	private UsbEndpoint outEndpoint = null;

	private PendingIntent permissionIntent;

	/**
	 * Entries have the form productModel-serialNumber with no duplicates; scanDevices rebuilds the
	 * list and a permission grant can append to it.
	 */
	private ArrayList<String> deviceNames ;

	private static final String ACTION_USB_PERMISSION = "com.pelnofen.trustfinger.USB_PERMISSION";

	/**
	 * Set by openDevice; until then usbReceiver ignores permission results.
	 */
	private DeviceOpenListener openListener;
	
	private DeviceListener deviceListener;
	
	private TrustFingerDevice device = null;

	private static TagLogger logger;

	/**
	 * Stack depth at which the caller of this class is found.
	 */
	private static int callerDepth;

	/**
	 * Returns the method name of the frame at callerDepth, or "?" when the current stack is not
	 * that deep.
	 */
	private static String callerMethodName() {

		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		if (stackTrace.length > callerDepth) {
			return stackTrace[callerDepth].getMethodName();
		} else {
			return "?";
		}
	}

	static {
		// Counts frames up to and including the first TrustFinger frame, so callerDepth indexes
		// the frame just below it; if that frame sits at index 2, the loop ends with callerDepth
		// 3.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		callerDepth = 0;
		for (StackTraceElement stackTraceElement : stackTrace) {
			callerDepth++;
			if (stackTraceElement.getClassName().equals(TrustFinger.class.getName())) {
				break;
			}
		}
		// Loaded once during class initialization; a missing library makes the class fail to load,
		// and getSdkVersion needs these.
		System.loadLibrary("TrustFinger");
		System.loadLibrary("TrustFingerAlg");
	}

	private TrustFinger(Context context) {
		this.context = context;
		deviceNames = new ArrayList<String>();
		// The logger is static but is assigned only here, so it is set once, when the singleton is
		// built.
		logger = new TagLogger(this.getClass().getSimpleName());
	}

	/**
	 * Returns the live list rather than a copy, so callers see later rescans.
	 */
	public List<String> getDeviceList(){
		return deviceNames;
	}

	public void initialize() throws TrustFingerException {
		
		// Logging is switched off for every TagLogger, because the enabled flag is static.
		TagLogger.setEnabled(false);
		PackageManager pkgManager = context.getPackageManager();
		if (pkgManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST) == false) {
			checkError(new TrustFingerError(ErrorType.DEVICE_NO_USB_HOST_FEATURE.getCode()));
		}
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		
		permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
				ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(usbReceiver, filter);
		// A machine with no USB devices at all throws DEVICE_NOT_FOUND here, after the receiver is
		// already registered.
		scanDevices();
	}
	
	/**
	 * Briefly opens each permitted supported device to read its model and serial, then closes it;
	 * for other devices it requests permission, and the answer arrives through usbReceiver.
	 */
	private void scanDevices() {
		
		deviceNames.clear();
		HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
		// The list is already cleared before this throw, and the detach handler relies on that.
		if(usbDeviceList.size() == 0) {
			checkError(new TrustFingerError(ErrorType.DEVICE_NOT_FOUND.getCode()));
		}
		Iterator<UsbDevice> iterator = usbDeviceList.values().iterator();
		while (iterator.hasNext()) {
			UsbDevice usbDevice = iterator.next();
			int vid = usbDevice.getVendorId();
			int pid = usbDevice.getProductId();
			if (isSupportedDevice(vid, pid)) {
				if (usbManager.hasPermission(usbDevice)) {
					device = openUsbDevice(usbDevice);
					String deviceName = device.getDeviceDescription().getProductModel() 
					+ "-" + device.getDeviceDescription().getSerialNumber();
					if (!deviceNames.contains(deviceName)) {
						deviceNames.add(deviceName);
					}
					device.close();
				} else {
					usbManager.requestPermission(usbDevice, permissionIntent);
				}
			}
		}
	}

	public void release() {
		
		// Only the receiver is dropped; the singleton and its usbManager stay in place.
		context.unregisterReceiver(usbReceiver);
	}
	
	public void setDeviceListener(DeviceListener listener) {
		this.deviceListener = listener;
	}
	
	public static TrustFinger getInstance(Context context) throws TrustFingerException {
		
		if (context == null) {
			checkError(new TrustFingerError(ErrorType.INVALID_PARAM_VALUE.getCode()));
		}
		if (instance == null) {
			instance = new TrustFinger(context);
		}
		return instance;
	}

	/**
	 * Counts supported devices without opening them or checking permission; before initialize it
	 * throws DEVICE_NOT_INITIALIZED.
	 */
	public int getDeviceCount() throws TrustFingerException {
		
		if (usbManager == null) {
			checkError(new TrustFingerError(ErrorType.DEVICE_NOT_INITIALIZED.getCode()));
		}
		int count = 0;
		HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
		if(usbDeviceList.size() == 0) {
			checkError(new TrustFingerError(ErrorType.DEVICE_NOT_FOUND.getCode()));
		}
		Iterator<UsbDevice> iterator = usbDeviceList.values().iterator();
		while (iterator.hasNext()) {
			UsbDevice usbDevice = iterator.next();
			int vid = usbDevice.getVendorId();
			int pid = usbDevice.getProductId();
			if (isSupportedDevice(vid, pid)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The index counts only supported devices, in the map's iteration order. With supported
	 * devices A, B and C and index 2, A and B raise count to 2 and C is opened. If permission is
	 * missing, the method returns after requesting it and the result reaches the callback later;
	 * if permission is held, openSuccess runs synchronously.
	 */
	public void openDevice(int deviceIndex, DeviceOpenListener callback) throws TrustFingerException {
		
		if (deviceIndex < 0) {
			checkError(new TrustFingerError(ErrorType.INVALID_DEVICE_INDEX.getCode()));
		}
		// Shares its monitor with the permission branch of usbReceiver, so the two never change
		// device or openListener at the same time.
		synchronized (this) {
			this.openListener = callback;
			HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
			if(usbDeviceList.size() == 0) {
				checkError(new TrustFingerError(ErrorType.DEVICE_NOT_FOUND.getCode()));
			}
			Iterator<UsbDevice> iterator = usbDeviceList.values().iterator();
			boolean found = false;
			int count = 0;
			while (iterator.hasNext()) {
				UsbDevice usbDevice = iterator.next();
				int vid = usbDevice.getVendorId();
				int pid = usbDevice.getProductId();
				if (!isSupportedDevice(vid, pid)) {
					continue;
				}
				found = true;
				if (deviceIndex == 0) {
					if (!usbManager.hasPermission(usbDevice)) {
						usbManager.requestPermission(usbDevice, permissionIntent);
					} else {
						device = openUsbDevice(usbDevice);
						openListener.openSuccess(device);
					}
					return;
				} else if(count < deviceIndex) {
					count++;
				} else {
					if (!usbManager.hasPermission(usbDevice)) {
						usbManager.requestPermission(usbDevice, permissionIntent);
					} else {
						device = openUsbDevice(usbDevice);
						openListener.openSuccess(device);
					}
					return;
				}
			}
			// No supported device was present at all.
			if (!found) {
				checkError(new TrustFingerError(ErrorType.DEVICE_NOT_FOUND.getCode()));
			}
			// fewer supported devices than the index asks for
			checkError(new TrustFingerError(ErrorType.INVALID_DEVICE_INDEX.getCode()));
		}
	}

	/**
	 * Uses interface 0 and opens a connection to it. checkError throws for every nonzero code, so
	 * each failure surfaces as a TrustFingerException rather than a null return.
	 */
	private TrustFingerDevice openUsbDevice(UsbDevice usbDevice) throws TrustFingerException{

		UsbInterface usbInterface = usbDevice.getInterface(0);
		if(usbInterface == null) {
			checkError(new TrustFingerError(ErrorType.DEVICE_GET_INTERFACE_FAIL.getCode()));
			return null;
		}
		// When several endpoints share a direction, the last one in endpoint order is kept.
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
				outEndpoint = usbInterface.getEndpoint(i);
			}
			if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
				inEndpoint = usbInterface.getEndpoint(i);
			}
		}
		if(inEndpoint == null || outEndpoint == null) {
			checkError(new TrustFingerError(ErrorType.DEVICE_GET_ENDPOINT_FAIL.getCode()));
			return null;
		}
		usbConnection = usbManager.openDevice(usbDevice);
		if(usbConnection == null) {
			checkError(new TrustFingerError(ErrorType.DEVICE_GET_CONNECTION_FAIL.getCode()));
			return null;
		}
		return new TrustFingerDevice(usbDevice,usbInterface,inEndpoint,outEndpoint,usbConnection);
	}

	private static boolean isSupportedDevice(int vid, int pid){
		
		// Only vendor 0x28ED with product 0x1023 or 0x1024 is accepted.
		if(vid == 0x28ED && (pid == 0x1023 || pid == 0x1024)) {
			return true;
		} else {
			return false;
		}
	}
	
	private static void logError(String info) {
		
		logger.error(info);
	}

	public native String getSdkVersion();

	/**
	 * Returns quietly on SUCCESS. A known code, such as -100, throws DEVICE_NOT_FOUND. A code
	 * missing from ErrorType, such as -5, is logged with the caller's method name and thrown as
	 * UNKNOW_TYPE.
	 */
	private static void checkError(TrustFingerError error) throws TrustFingerException {
		
		if (error.code != ErrorType.SUCCESS.getCode()) {
			ErrorType errorType = ErrorType.fromCode(error.code);
			if (errorType == null) {
				StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				String methodName;
				if (stackTrace.length > callerDepth) {
					methodName = stackTrace[callerDepth].getMethodName();
				} else {
					methodName = "?";
				}
				logger.error(methodName + ": unrecognized error code(" + error.code + ") returned from native code");
				errorType = ErrorType.UNKNOW_TYPE;
			}
			throw new TrustFingerException(errorType);
		}
	}

	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		
		public final void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Locks the same monitor as openDevice, so the two never write the device at once.
				// Permission results are ignored until openDevice has set a listener.
				synchronized (TrustFinger.this) {
					if (openListener == null) {
						return;
					}
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (usbDevice != null) {
							try{
								// openListener is not cleared afterwards, so any later permission
								// grant is also reported to the same callback.
								device = openUsbDevice(usbDevice);
								String deviceName = device.getDeviceDescription().getProductModel() 
								+ "-" + device.getDeviceDescription().getSerialNumber();
								if (!deviceNames.contains(deviceName)) {
									deviceNames.add(deviceName);
								}
								openListener.openSuccess(device);
							}catch(TrustFingerException err){
								// The message is the enum constant's name, for example
								// DEVICE_GET_ENDPOINT_FAIL.
								openListener.openFail(err.getType().toString());
								err.printStackTrace();
							}
						} else {
							openListener.openFail("UsbDevice is null!");
						}
					} else {
						openListener.openFail("UsbDevice permission denied!");
					}
				}
			}else if(action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)){
				// Any attach or detach rescans and reports the full name list. Exceptions are
				// printed and dropped; after the last device leaves, the detach is still reported.
				if(usbDevice != null) {
					try{
						scanDevices();
						// If no DeviceListener is set, this throws NullPointerException, which the
						// catch prints and drops.
						deviceListener.deviceAttached(deviceNames);
					}catch(Exception err){
						err.printStackTrace();
					}
				}
			}else if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)){
				if(usbDevice != null) {
					try{
						scanDevices();
						deviceListener.deviceDetached(deviceNames);
					}catch(Exception err){
						err.printStackTrace();
						// scanDevices cleared the list and threw DEVICE_NOT_FOUND
						if ((deviceListener != null) && deviceNames.isEmpty())
							deviceListener.deviceDetached(deviceNames);
					}
				}
			}
		}
	};
}
