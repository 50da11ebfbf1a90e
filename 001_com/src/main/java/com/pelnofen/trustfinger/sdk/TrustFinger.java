/*
 * Finds, registers and opens supported USB fingerprint scanners through one lazily created
 * singleton. It has two modes. Android host mode uses UsbManager and a broadcast receiver for
 * permission, attach and detach events, and feeds each permitted device, with the first driver
 * that accepts it, into one shared TrustFingerDevice. Libusb mode lets TrustFingerDevice open the
 * session itself and picks a driver by the matched product id. The expected call order is
 * getInstance, then optionally setUsbSwitchToLibusb, then initialize, then openDevice with a
 * listener, and release last. deviceList, deviceIndexList and currentDevIndex are shared state
 * that refreshDevices rebuilds on initialize, on each broadcast and on openDevice when the counts
 * differ. Nonzero error codes become TrustFingerException through checkError.
 */
package com.pelnofen.trustfinger.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.pelnofen.trustfinger.common.PelnofenLogger;
import com.pelnofen.trustfinger.sdk.TrustFingerException.Type;
import com.pelnofen.trustfinger.usb.UsbFingerDriver;
import com.pelnofen.trustfinger.usb.UsbTrustFingerDriver;
import com.pelnofen.trustfinger.usb.TrustFingerDriverV3;
import com.pelnofen.trustfinger.usb.UsbFingerDriver2;
import com.pelnofen.trustfinger.usb.TrustFingerDriverV5;
import com.pelnofen.trustfinger.usb.TrustFingerUsbDriver;
import com.pelnofen.trustfinger.usb.FingerprintCaptureDevice;
import com.pelnofen.trustfinger.usb.EM03Driver;
import com.pelnofen.trustfinger.usb.FingerScannerDriver;
import com.pelnofen.trustfinger.usb.Frt610Driver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrustFinger {

	/**
	 * Created on the first getInstance call; the context passed then is kept and any later context
	 * is ignored.
	 */
	private static TrustFinger instance = null;

	// 设备列表：插上设备后就get到，没有调用openDevice(int[] ppIndex, DeviceOpenListener listener)方法 。
	private final List<String> deviceList = new ArrayList<>();
	/**
	 * Checked in this order everywhere, so when several drivers accept a device, the earliest one
	 * in the list claims it.
	 */
	private final List<TrustFingerDriver> libUsbDrivers = new ArrayList<>();

	// 在USB设备不支持libusb的情况下：USE_LIBUSB(false)，对应设备打开后，设备的句柄私有属性。
	private UsbDeviceConnection usbConnection;
	/**
	 * Replaced by every openDevice call; only the latest listener is told the result.
	 */
	private DeviceOpenListener openListener;
	private Context context;
	private UsbManager usbManager;
	/**
	 * Set only by host-mode setup; a non-null value is what release uses to know usbReceiver is
	 * registered and must be unregistered.
	 */
	private PendingIntent permissionIntent = null;
	private static final String USB_PERMISSION_ACTION = "com.pelnofen.trustfinger.USB_PERMISSION";
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	private DeviceListener deviceListener;
	/**
	 * Points at the shared trustFingerDevice after a registration or a successful open; in libusb
	 * mode, null after the driver loop means no driver matched.
	 */
	private TrustFingerDevice currentDevice = null;

	/**
	 * Guards initialize and release; host-mode setup in setUsbSwitchToLibusb sets it too.
	 */
	private AtomicBoolean initialized = new AtomicBoolean();
	/**
	 * Single device object shared by every registered scanner; registrations are added through
	 * addTrustFingerDev and setDeviceIndex chooses among them.
	 */
	private TrustFingerDevice trustFingerDevice;
	/**
	 * Keyed by the index trustFingerDevice reports; the value is the serial after its first six
	 * characters, or "00" when the serial is null or six characters or shorter; iteration follows
	 * registration order.
	 */
	private LinkedHashMap<Integer, String> deviceIndexList = new LinkedHashMap<>();
	/**
	 * Index of the last registered or selected device; reset to 0 whenever the devices are closed
	 * together.
	 */
	private int currentDevIndex = 0;
	private String deviceInfo;
	private String lastMessage;

	// Stack depth of this class's frames, used to find the caller's method name
	private static int stackDepth;
	
	/**
	 * Only builds the driver list; no USB or native work happens until initialize or
	 * setUsbSwitchToLibusb. FingerprintCaptureDevice is the only driver that receives the context.
	 */
	private TrustFinger(Context context) {
		this.context = context;
		libUsbDrivers.add(new UsbFingerDriver());
		libUsbDrivers.add(new UsbTrustFingerDriver());
		libUsbDrivers.add(new TrustFingerDriverV3());
		libUsbDrivers.add(new UsbFingerDriver2());
		libUsbDrivers.add(new TrustFingerDriverV5());
		libUsbDrivers.add(new TrustFingerUsbDriver());
		libUsbDrivers.add(new EM03Driver());
		libUsbDrivers.add(new Frt610Driver());
		libUsbDrivers.add(new FingerScannerDriver());
		libUsbDrivers.add(new FingerprintCaptureDevice(this.context));
	}

	private long lastTime;
	/**
	 * Intents with no device extra, or for a device no driver supports, are dropped before the
	 * action is even checked.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			UsbDevice dev;
			String action = intent.getAction();
			dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

			if (dev != null) {
				if (!isSupportedDevice(dev)) {
					return;
				}
			} else {
				return;
			}

			// Answer to requestPermission from refreshDevices. A refresh runs only when permission
			// is granted and a deviceListener is set, so without a listener a newly granted device
			// stays unregistered until some later refresh.
			if (USB_PERMISSION_ACTION.equals(action)) {
				synchronized (permissionIntent) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						PelnofenLogger.logErrorTagged("TrustFinger", "EXTRA_PERMISSION_GRANTED");
						if (deviceListener != null) {
							deviceListener.usbPermissionRequest();
							refreshDevices(false);
						}
					}
				}
			} else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
				PelnofenLogger.logErrorTagged("TrustFinger", "ACTION_USB_DEVICE_ATTACHED");
				if (dev != null) {
					try {
						refreshDevices(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				PelnofenLogger.logErrorTagged("TrustFinger", "ACTION_USB_DEVICE_DETACHED");
				if (dev != null) {
					try {
						refreshDevices(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Runs once: later calls return at once while initialized is true. Throws TrustFingerException
	 * in host mode when the system lacks the USB host feature.
	 */
	public void initialize() throws TrustFingerException {
		if (initialized.get())
			return;

		// Created lazily because setUsbSwitchToLibusb or powerOnOff may already have made it, and
		// that object keeps the chosen mode.
		if (trustFingerDevice == null) {
			trustFingerDevice = new TrustFingerDevice();
	
		}

		PelnofenLogger.setEnabled(false);		

		// usbManager must be set before getDeviceCount, which throws DEVICE_NOT_INITIALIZED while
		// it is null.
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		ContextHelper.instance().setContext(context);
		ContextHelper.instance().nfiq2();
	    
		// Host mode only: in libusb mode no permission intent or receiver is created, so release
		// later sees permissionIntent as null and unregisters nothing.
		if (!trustFingerDevice.getSwitchToLibusb()){
			PackageManager pm = context.getPackageManager();
			if (!pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
				checkError(new TrustFingerError(Type.DEVICE_NO_USB_HOST_FEATURE.toCode()));
			}

			// The explicit package keeps the permission broadcast inside this app, and the mutable
			// flag lets the system add the device and granted extras that the receiver reads.
			Intent intent = new Intent(USB_PERMISSION_ACTION);
			intent.setPackage(context.getPackageName());
			int flag = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flag = PendingIntent.FLAG_MUTABLE;
			}
			permissionIntent = PendingIntent.getBroadcast(context, 0,
					intent, flag);

			IntentFilter filter = new IntentFilter();
			filter.addAction(USB_PERMISSION_ACTION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			// From API 33 a runtime receiver needs an export flag; NOT_EXPORTED keeps other apps
			// from sending to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(usbReceiver, filter);
			}

			// Refreshes only on a mismatch. For example, two supported devices plugged in but none
			// registered after a fresh start triggers a refresh.
			if (deviceIndexList.size() != getDeviceCount()) {
				refreshDevices(false);
			}
		}

		// 算法初始化
        TrustFingerDevice.algLiveFingerInitialize();
		// Set last, so an exception thrown earlier leaves the SDK uninitialized and initialize can
		// be called again.
		initialized.set(true);
		PelnofenLogger.logInfoTagged("TrustFinger", getSdkJarVersion());
	}

	/**
	 * Host-mode setup, which also does the rest of initialize, runs only if nothing is open and
	 * usbManager has not been created yet. Choosing libusb closes any libusb session. Returns the
	 * mode actually in effect.
	 */
	public boolean setUsbSwitchToLibusb(boolean opt) {
		if (trustFingerDevice == null) {
			trustFingerDevice = new TrustFingerDevice();
		}

		// The mode is stored before anything else, so the setup below and every later openDevice
		// follow it.
		trustFingerDevice.setSwitchToLibusb(opt);

		if (!trustFingerDevice.getSwitchToLibusb()) {
			if ((trustFingerDevice.getUsbOpeneStatus() == false) && (usbManager == null)) {

				PackageManager pm = context.getPackageManager();
				pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
				usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
				Intent intent = new Intent(USB_PERMISSION_ACTION);
				intent.setPackage(context.getPackageName());

				int flag = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					flag = PendingIntent.FLAG_MUTABLE;
				}
				permissionIntent = PendingIntent.getBroadcast(context, 0,
						intent, flag);

				IntentFilter filter = new IntentFilter();
				filter.addAction(USB_PERMISSION_ACTION);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					context.registerReceiver(usbReceiver, filter);
				}

				if (deviceIndexList.size() != getDeviceCount()) {
					refreshDevices(false);
				}

				// initialize returns early from now on, so the rest of its setup runs here
				ContextHelper.instance().setContext(context);
				ContextHelper.instance().nfiq2();
				TrustFingerDevice.algLiveFingerInitialize();
				initialized.set(true);
			}
		}else{
			trustFingerDevice.libUsbClose();
		}
		return trustFingerDevice.getSwitchToLibusb();
	}

	/**
	 * Passes the power call's result through unchanged; it works before initialize because the
	 * device object is created on demand.
	 */
	public int powerOnOff(boolean opt) {
		if (trustFingerDevice == null) {
			trustFingerDevice = new TrustFingerDevice();
		}

		if (opt)
			return trustFingerDevice.powerOn();
		else
			return trustFingerDevice.powerOff();
	}


	private void initUsbHost() {
		if (!trustFingerDevice.getSwitchToLibusb()) {

			if ((trustFingerDevice.getUsbOpeneStatus() == false) && (usbManager == null)) {

				PackageManager pm = context.getPackageManager();
				pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
				usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
				Intent intent = new Intent(USB_PERMISSION_ACTION);
				intent.setPackage(context.getPackageName());

				int flag = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					flag = PendingIntent.FLAG_MUTABLE;
				}
				permissionIntent = PendingIntent.getBroadcast(context, 0,
						intent, flag);

				IntentFilter filter = new IntentFilter();
				filter.addAction(USB_PERMISSION_ACTION);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					context.registerReceiver(usbReceiver, filter);
				}

				if (deviceIndexList.size() != getDeviceCount()) {
					refreshDevices(false);
				}

				initialized.set(true);
			}
		}else{
			trustFingerDevice.libUsbClose();
		}
	}

	/**
	 * Closes every registered device first, so open handles never survive an attach, detach or
	 * permission grant. It then re-registers each supported, permitted device from UsbManager and
	 * notifies deviceListener. It needs usbManager, which only host-mode setup creates.
	 */
	private void refreshDevices(boolean detached) {
		UsbDevice dev;
		PelnofenLogger.logInfoTagged("TrustFinger", "ManageArraySize:" + trustFingerDevice.getIndexManageArraySize() + ",mDeviceIndex.size():" + deviceIndexList.size());
		// The index map and current index are reset together with the close, so indexes are
		// assigned again from scratch.
		if (trustFingerDevice.getIndexManageArraySize()>0) {
			trustFingerDevice.closeAll();
			deviceIndexList.clear();
			currentDevIndex = 0;
		}
		deviceList.clear();
		// This local name shadows the field cleared above; the field is reached again further down
		// as this.deviceList.
		HashMap<String, UsbDevice> deviceList;
		deviceList = usbManager.getDeviceList();

		if (!deviceList.isEmpty()) {
			Iterator<UsbDevice> deviceIterator;
			deviceIterator = deviceList.values().iterator();
			while (deviceIterator.hasNext()) {
				dev = deviceIterator.next();

				// Check device support
				if (!isSupportedDevice(dev)) {
					continue;
				}

				// A device without permission gets a request and is skipped; it is registered only
				// in the refresh that follows a granted result in usbReceiver.
				if (!usbManager.hasPermission(dev)) {
					usbManager.requestPermission(dev, permissionIntent);
					continue;
				}

				if (dev !=null){
					registerDevice(dev);
				}
			}
		}

		// Listeners get the live field list, not a copy, so a later refresh changes the list they
		// hold.
		if(deviceListener!=null){
			if(!detached){
				deviceListener.deviceAttached(this.deviceList);
			}else{
				deviceListener.deviceDetached(this.deviceList);
			}
		}

	}

	/**
	 * Example: serial "ABCDEF12345" at index 1 stores 1 -> "12345" in deviceIndexList and adds the
	 * name model + "-ABCDEF12345" to deviceList.
	 */
	private void registerDevice(UsbDevice usbDev) {
		if (usbDev == null)
			return;

		int[] ppIndex = new int[2];
		currentDevice = openUsbDevice(ppIndex, usbDev);
		// openUsbDevice throws TrustFingerException when no connection can be opened, which ends
		// the refresh loop that called this.
		String sn = currentDevice.getDeviceDescription().getSerialNumber();
		if(sn!=null && sn.length()>6) {
			deviceIndexList.put(ppIndex[0],sn.substring(6));
		}
		else {
			deviceIndexList.put(ppIndex[0],"00");
		}
		currentDevIndex = ppIndex[0];
		String deviceName = currentDevice.getDeviceDescription().getProductModel()
				+ "-" + currentDevice.getDeviceDescription().getSerialNumber();

		// The contains check keeps one entry per name, so two devices with equal model and serial
		// show up once here, while deviceIndexList is keyed separately by index.
		if (!deviceList.contains(deviceName))
			deviceList.add(deviceName);
	}

	/**
	 * Does nothing unless initialized. The receiver is unregistered whenever host mode registered
	 * it, even if libusb mode was chosen since. Devices are closed before the algorithm resources
	 * are freed.
	 */
	public void release() {
		if (!initialized.get())
			return;
		if (permissionIntent != null){
			context.unregisterReceiver(usbReceiver);
			permissionIntent = null;
		}
		trustFingerDevice.closeAll();
		deviceIndexList.clear();
		currentDevIndex = 0;
		// 算法资源释放
		trustFingerDevice.algLiveFingerFree();
		// Clearing the flag lets initialize run again; usbManager is kept, so the host setup in
		// setUsbSwitchToLibusb does not repeat.
		initialized.set(false);
	}

	/**
	 * Closes everything and then rebuilds at once, so permitted devices are reopened and
	 * re-indexed, and listeners see deviceAttached. This needs host mode set up.
	 */
	public void closeAllDev() {
		trustFingerDevice.closeAll();
		deviceIndexList.clear();
		currentDevIndex = 0;
		refreshDevices(false);
	}

	public int getCurrentDevIndex() {
		return currentDevIndex;
	}

	/**
	 * Returns the live map, which refreshDevices clears and refills.
	 */
	public LinkedHashMap<Integer, String> getDeviceIndexList() {
		return deviceIndexList;
	}

	public int getDeviceIndexCount() {
		return deviceIndexList.size();
	}

	/**
	 * Selects which registered device later trustFingerDevice calls act on; openDevice treats a 0
	 * result from the same call as a known index.
	 */
	public void setDeviceIndex(int index) {
		currentDevIndex = index;
		trustFingerDevice.setDeviceIndex(currentDevIndex);
	}

	public void setDeviceListener(DeviceListener deviceListener) {
		this.deviceListener = deviceListener;
	}

	/**
	 * A null context throws INVALID_PARAM_VALUE through checkError before any instance is made.
	 */
	public static TrustFinger getInstance(Context context)
			throws TrustFingerException {
		if (context == null)
			checkError(new TrustFingerError(Type.INVALID_PARAM_VALUE.toCode()));

		if (instance == null)
			instance = new TrustFinger(context);

		return instance;
	}

	/**
	 * Counts attached devices that any driver supports, with or without permission, so the count
	 * can be larger than deviceIndexList's size while permission is pending.
	 */
	public int getDeviceCount() throws TrustFingerException {
		if (usbManager == null) {
			checkError(new TrustFingerError(Type.DEVICE_NOT_INITIALIZED.toCode()));
		}

		int count = 0;
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		for (UsbDevice dev : deviceList.values()) {
			if (isSupportedDevice(dev)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Reads only index[0]; the int overload follows the same flow.
	 */
	public void openDevice(final int[] index, DeviceOpenListener listener)
			throws TrustFingerException {
		// Holding the instance lock keeps two opens from interleaving their refresh and index
		// selection.
		synchronized (this) {
			openListener = listener;

			if (!trustFingerDevice.getSwitchToLibusb()) {
				// In host mode, a mismatch between supported and registered counts forces a
				// refresh first, for example one attached and none registered; getDeviceCount
				// throws if host setup never ran.
				if ((getDeviceCount() == 0) || (deviceIndexList.size() != getDeviceCount())) {
					refreshDevices(false);
					// With nothing registered after the refresh, for example while permission is
					// pending, the listener gets "Device not found!".
					if (deviceIndexList.size() > 0) {
						// A 0 result means the index is known; success then depends on
						// openDeviceStatus.
						if (trustFingerDevice.setDeviceIndex(index[0]) == 0) {
							currentDevice = trustFingerDevice;
							if (currentDevice.openDeviceStatus())
								openListener.openSuccess(currentDevice);
							else
								openListener.openFail("Device open fail!");
						} else {
							openListener.openFail("DeviceIndex not mach! open fail!");
						}
					} else {
						openListener.openFail("Device not found!");
					}
				} else {
					if (trustFingerDevice.setDeviceIndex(index[0]) == 0) {
						currentDevice = trustFingerDevice;
						if (currentDevice.openDeviceStatus())
							openListener.openSuccess(currentDevice);
						else
							openListener.openFail("Device open fail!");
					} else {
						openListener.openFail("DeviceIndex not mach! open fail!");
					}
				}
			}else {
				// Libusb mode with no open session: libUsbInit tries to open one, and the matched
				// product id picks the first driver in libUsbDrivers that accepts it.
				if (trustFingerDevice.getUsbOpeneStatus() == false) {
					trustFingerDevice.libUsbInit();
					currentDevice = null;
					if (trustFingerDevice.getUsbOpeneStatus()) {

						int matchPid = trustFingerDevice.libUsbGetMatchPid();

						for (TrustFingerDriver driver : libUsbDrivers) {
							if (driver.isSupportedProductId(matchPid)) {
								currentDevice = trustFingerDevice;
								trustFingerDevice.setLibusbDeviceDriver(driver);
								openListener.openSuccess(trustFingerDevice);
								break;
							}
						}

						// When no driver matched, the session is closed and the open flag cleared,
						// so the next call starts again from libUsbInit.
						if (currentDevice == null){
							trustFingerDevice.libUsbClose();
							trustFingerDevice.setUsbOpeneStatus(false);
							openListener.openFail("Open Device fail!");
						}
					} else {
						openListener.openFail("Open Device fail!");
					}
				}
				else{
					// An already open libusb session is reported as a success again, without
					// reinitializing.
					if (trustFingerDevice != null)
						openListener.openSuccess(trustFingerDevice);
					else{
						trustFingerDevice.libUsbClose();
						trustFingerDevice.libUsbInit();
						currentDevice = null;
						if (trustFingerDevice.getUsbOpeneStatus()) {

							int matchPid = trustFingerDevice.libUsbGetMatchPid();

							for (TrustFingerDriver driver : libUsbDrivers) {
								if (driver.isSupportedProductId(matchPid)) {
									currentDevice = trustFingerDevice;
									trustFingerDevice.setLibusbDeviceDriver(driver);
									openListener.openSuccess(trustFingerDevice);
									break;
								}
							}

							if (currentDevice == null){
								trustFingerDevice.libUsbClose();
								trustFingerDevice.setUsbOpeneStatus(false);
								openListener.openFail("Open Device fail!");
							}
						} else {
							openListener.openFail("Open Device fail!");
						}
					}
				}
			}
		}
	}

	/**
	 * Same flow as the array overload, taking the index directly and also logging when no driver
	 * matches or the device is already open.
	 */
	public void openDevice(final int index, DeviceOpenListener listener) throws TrustFingerException {
		synchronized (this) {
			openListener = listener;

			if (!trustFingerDevice.getSwitchToLibusb()) {
				if ((getDeviceCount() == 0) || (deviceIndexList.size() != getDeviceCount())) {
					refreshDevices(false);
					if (deviceIndexList.size() > 0) {
						if (trustFingerDevice.setDeviceIndex(index) == 0) {
							currentDevice = trustFingerDevice;
							if (currentDevice.openDeviceStatus())
								openListener.openSuccess(currentDevice);
							else
								openListener.openFail("Device open fail!");
						} else {
							openListener.openFail("DeviceIndex not mach! open fail!");
						}
					} else {
						openListener.openFail("Device not found!");
					}
				} else {
					if (trustFingerDevice.setDeviceIndex(index) == 0) {
						currentDevice = trustFingerDevice;
						if (currentDevice.openDeviceStatus())
							openListener.openSuccess(currentDevice);
						else
							openListener.openFail("Device open fail!");
					} else {
						openListener.openFail("DeviceIndex not mach! open fail!");
					}
				}
			}else{
				if (trustFingerDevice.getUsbOpeneStatus() == false) {
					trustFingerDevice.libUsbInit();
					currentDevice = null;
					if (trustFingerDevice.getUsbOpeneStatus()) {

						int matchPid = trustFingerDevice.libUsbGetMatchPid();

						for (TrustFingerDriver driver : libUsbDrivers) {
							if (driver.isSupportedProductId(matchPid)) {
								currentDevice = trustFingerDevice;
								trustFingerDevice.setLibusbDeviceDriver(driver);
								openListener.openSuccess(trustFingerDevice);
								break;
							}
						}

						if (currentDevice == null){
							trustFingerDevice.libUsbClose();
							trustFingerDevice.setUsbOpeneStatus(false);
							openListener.openFail("Open Device fail!");
							PelnofenLogger.logInfoTagged("TrustFinger","It is Not Examplesoft device, Open fail!");
						}
					} else {
						openListener.openFail("Open Device fail!");
					}
				}
				else{
					if (trustFingerDevice != null){
						openListener.openSuccess(trustFingerDevice);
						PelnofenLogger.logInfoTagged("TrustFinger","Device already open!");
					}
					else{
						trustFingerDevice.libUsbClose();
						trustFingerDevice.libUsbInit();
						currentDevice = null;
						if (trustFingerDevice.getUsbOpeneStatus()) {

							int matchPid = trustFingerDevice.libUsbGetMatchPid();

							for (TrustFingerDriver driver : libUsbDrivers) {
								if (driver.isSupportedProductId(matchPid)) {
									currentDevice = trustFingerDevice;
									trustFingerDevice.setLibusbDeviceDriver(driver);
									openListener.openSuccess(trustFingerDevice);
									break;
								}
							}

							if (currentDevice == null){
								trustFingerDevice.libUsbClose();
								trustFingerDevice.setUsbOpeneStatus(false);
								openListener.openFail("Open Device fail!");
								PelnofenLogger.logInfoTagged("TrustFinger","It is Not Examplesoft device, Open fail!");
							}
						} else {
							openListener.openFail("Open Device fail!");
						}
					}
				}
			}
		}
	}

	private TrustFingerDevice addDevice(UsbDevice usbDev)
			throws TrustFingerException {
		usbConnection = usbManager.openDevice(usbDev);
		if (usbConnection == null)
			checkError(new TrustFingerError(Type.DEVICE_GET_CONNECTION_FAIL
					.toCode()));

		for (TrustFingerDriver libUsbDriver : libUsbDrivers) {
			if (libUsbDriver.isSupportedDevice(usbDev)) {
				trustFingerDevice.addTrustFingerDev(usbDev, libUsbDriver,
						usbConnection);
				break;
			}
		}

		return trustFingerDevice;
	}

	/**
	 * UsbManager.openDevice needs permission already granted; the connection is handed to
	 * trustFingerDevice together with the first accepting driver, and ppIndex[0] gets the index
	 * trustFingerDevice reports afterwards.
	 */
	private TrustFingerDevice openUsbDevice(int[] ppIndex, UsbDevice usbDev)
			throws TrustFingerException {
		usbConnection = usbManager.openDevice(usbDev);
		if (usbConnection == null)
			checkError(new TrustFingerError(Type.DEVICE_GET_CONNECTION_FAIL
					.toCode()));

		// Callers pass only devices that isSupportedDevice accepted, so one of these drivers
		// matches.
		for (TrustFingerDriver libUsbDriver : libUsbDrivers) {
			if (libUsbDriver.isSupportedDevice(usbDev)) {
				trustFingerDevice.addTrustFingerDev(usbDev, libUsbDriver,
						usbConnection);
				break;
			}
		}

		ppIndex[0] = trustFingerDevice.getDeviceIndex();

		return trustFingerDevice;
	}

	/**
	 * True if any driver accepts the device; broadcasts, counts and refreshes all filter with it.
	 */
	private boolean isSupportedDevice(UsbDevice dev) {
		for (TrustFingerDriver libUsbDriver : libUsbDrivers) {
			if (libUsbDriver.isSupportedDevice(dev)) {
				return true;
			}
		}

		return false;
	}

	private static void logMessage(String message) {
		PelnofenLogger.logError(message);
	}

	/**
	 * Appends the native library's version to a fixed prefix, so it relies on the library loaded
	 * in the static block.
	 */
	public String getSdkJarVersion() {

		return "3.3.0.7_V" +getSdkVersion();
	}
	
    /**
     * Falls back to "?" when the current stack is shorter than stackDepth; only checkError's log
     * uses it.
     */
    private static String getCallerMethodName() {
		String methodName = "?";
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();

		if (stack.length > stackDepth) {
			methodName = stack[stackDepth].getMethodName();
		}
		return methodName;
	}
    
    static
	{
    	// index ends one past the first frame of this class: with getStackTrace at position 0 and
    	// this initializer at 1, stackDepth becomes 2; if no frame matches, it becomes the full
    	// stack length.
    	int index = 0;
    	for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
    		index += 1;
            if ( ste.getClassName().equals(TrustFinger.class.getName())) {
                break;
            }
        }
    	stackDepth = index;
		// Must load before any native method runs; if the library is missing, class initialization
		// fails and TrustFinger cannot be used.
		System.loadLibrary("TrustFinger");
	}

    private native String getSdkVersion();

	public String getAlgVersion() {
		return getAlgLibsVersion();
	}

	private native String getAlgLibsVersion();

	/**
	 * Returns a constant string and does not call the native library, unlike getAlgVersion.
	 */
	public static String getFingerprintAlgorithmVer(){
		return "Examplesoft Bione libminexiii_pelnofen_0011";
	}

	/**
	 * Live list of model-serial names, the same object that is handed to deviceListener.
	 */
	public List<String> getDeviceList() {
		return deviceList;
	}

	/**
	 * Code 0 means success and returns quietly; any other code throws. A code with no Type, for
	 * example -42, is logged with the caller's method name and thrown as UNKNOW_TYPE.
	 */
	private static void checkError(TrustFingerError error)
			throws TrustFingerException {
		Type errorType;

		if (error.code == 0)
			return;

		errorType = Type.fromCode(error.code);
		if (errorType == null) {
			PelnofenLogger
					.logError(getCallerMethodName()
							+ ": unrecognized error code("
							+ error.code + ") returned from native code");
			errorType = Type.UNKNOW_TYPE;
		}
		Log.e("HandleError","errorType: "+errorType.toCode());
		throw new TrustFingerException(errorType);
	}

}
