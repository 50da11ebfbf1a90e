/*
 * Adapts a USB fingerprint scanner to the TrustFinger driver interface. isSupportedDevice matches
 * the vendor and product ids and creates the shared Scanner, and claimInterface then opens it and
 * reads its firmware version. getImageData starts capture on first use and registers a callback
 * that drops each accepted frame into a one-slot queue, then polls that queue. release and onEvent
 * stop capture so the next getImageData restarts it, and isOpen reports whether two getImageData
 * calls have seen the finger flag since capture started.
 */
package com.pelnofen.trustfinger.usb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;

import com.pelnofen.trustfinger.common.DeviceConfig;
import com.pelnofen.trustfinger.sdk.DeviceDescription;
import com.pelnofen.trustfinger.sdk.LedIndex;
import com.pelnofen.trustfinger.sdk.LedStatus;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerError;
import com.pelnofen.trustfinger.sdk.TrustFingerException;
import com.quanotra.demo.ContextHolder;
import com.quanotra.demo.RawDataCallback;
import com.quanotra.demo.Scanner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FingerprintCaptureDevice extends com.pelnofen.trustfinger.sdk.TrustFingerDriver {
	private static int VENDOR_ID = 10477;
    private static int PRODUCT_ID = 4148;
    private static int QUALITY_THRESHOLD = 800;
    private static int MIN_QUALITY = 750;

    /**
     * Set once a finger has been reported in two frames since the capture was started.
     */
    private AtomicBoolean fingerDetected = new AtomicBoolean(false);
    /**
     * Minus one means reset. Each getImageData call that sees lastFrameValid raises it, and
     * reaching two sets fingerDetected. A frame without a finger does not reset it, so the two
     * calls need not be back to back.
     */
    private int consecutiveFrames = -1;
	private Context context;
    private int indicator;
    private int captureTime;

    private boolean videoPreview;
    
    /**
     * The matching methods read only the vendor and product ids of these entries.
     */
    private final DeviceConfig[] supportedModels = { new DeviceConfig(VENDOR_ID, PRODUCT_ID, 910, 1600, 1500, 500) };
    
    private Scanner scanner = null;
    
    public FingerprintCaptureDevice(Context context) {
    	this.context = context;
	}

	@Override
	public final String getDeviceName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public final boolean isSupportedDevice(UsbDevice dev) {
		for (DeviceConfig conf : supportedModels) {
            if (dev.getVendorId() == conf.vendorId && dev.getProductId() == conf.productId) {
            	// Runs on every match, before the one Scanner is created; later matches reuse that
            	// Scanner.
            	ContextHolder.init(context);
                if (scanner == null) {
                    scanner = new Scanner();
                }
                return true;
            }
        }
        return false;
	}

	@Override
	public final boolean isSupportedProductId(int productId) {
		for (DeviceConfig config : supportedModels) {
	           if (productId == config.productId) {
	               return true;
	           }
	       }
	       return false;
	}

	private int pendingState;
	private int fingerCount, timeoutCount, retryCount;
	private volatile boolean lastFrameValid;
	private String fwVersion;
	private DeviceDescription deviceDescription;

	@SuppressLint("NewApi")
	@Override
	public final DeviceDescription getDeviceDescription(TrustFingerDevice device) throws TrustFingerException {
		// Stays "1.0" until claimInterface has read a firmware version.
		String version = "1.0";
		if(!TextUtils.isEmpty(fwVersion)) {
			version = fwVersion;
		}
		DeviceDescription.Builder builder = new DeviceDescription.Builder("1.0",
                "Pelnofen","A910", "A910",
                "1.0","1.0",version,device.getUsbDevice().getSerialNumber(),
                1600, 1500,
                "20230707", 910, 500,
                true, false, false, true,
                true, true,1);
		// Kept so a later claimInterface can write the firmware version into this same
		// description.
		deviceDescription = builder.build();
		return deviceDescription;
	}

	@Override
	public final int setLed(TrustFingerDevice device, LedIndex index, LedStatus status) throws TrustFingerException {
		return 0;
	}

	@Override
	public final LedStatus getLedStatus() throws TrustFingerException {
		return LedStatus.OPEN;
	}

	@Override
	public final boolean checkFinger(TrustFingerDevice device) throws TrustFingerException {
		return true;
	}

	private AtomicBoolean capturing = new AtomicBoolean();
	/**
	 * Capacity one, so the queue holds at most the newest frame.
	 */
	private LinkedBlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<>(1);
    // RawData register callback
    private final RawDataCallback rawDataListener = new RawDataCallback() {

        public void onRawData(byte[] data, int width, int height, boolean hasFinger) {
            try {
                // Clearing first drops an unread older frame, so offer finds room and readers get
                // the latest frame. The length check accepts only one byte per pixel.
                frameQueue.clear();
                if(capturing.get() && data != null && data.length == width*height) {
                    // Set only for accepted frames, so a dropped frame leaves the previous value
                    // in place. It is set before the frame is offered, so a reader that takes
                    // the frame sees its flag.
                    lastFrameValid = hasFinger;
                    frameQueue.offer(data, 150L, TimeUnit.MILLISECONDS);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    };

	@Override
	public final byte[] getImageData(TrustFingerDevice device, int[] size) throws TrustFingerException {
		byte[] image = null;
		// Starting under the lock keeps two callers from starting capture twice. If startCapture
		// fails, capturing stays false, so the next call tries again.
		synchronized (this) {
			if (scanner != null) {
           		if(!capturing.get() ) {
           			fingerDetected.set(false);
           			consecutiveFrames = -1;
           			lastFrameValid = false;
           			int captured = scanner.startCapture(indicator, captureTime,0.8f,videoPreview);
           			if (captured != 0) {
           				handleError(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
           				return null;
           			}
           			// The callback is registered only after startCapture returned zero, and
           			// capturing is set last, so frames are accepted only once capture is running.
           			scanner.setRawDataCallback(rawDataListener);
           			capturing.set(true);
           		}
           	}
		}
		
		try {
			// Waits up to 150 ms and gives null if no frame arrived. An interrupt also gives null
			// and keeps the thread's interrupted status.
			image = frameQueue.poll(150L, TimeUnit.MILLISECONDS);
		} catch (Throwable e) {
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
		}
		
		// Example: the first call with the flag set moves the counter from -1 to 0 and then to 1.
		// The second moves it to 2 and sets fingerDetected, and after that this block is skipped
		// until the next capture start.
		if(lastFrameValid && !fingerDetected.get()){
    		if (consecutiveFrames < 0) {
    			consecutiveFrames = 0;
            }
    		if (++consecutiveFrames >= 2) {
               	fingerDetected.set(true);
            }
       }
		return image;
	}

	@Override
	public final byte[] getTemplate(TrustFingerDevice device) throws TrustFingerException {
		return null;
	}

	@Override
	public final int reBootToBoot(TrustFingerDevice device) throws TrustFingerException {
		return 0;
	}

	@Override
	public final String readFwVersion(TrustFingerDevice device) throws TrustFingerException {
		if(TextUtils.isEmpty(fwVersion)) {
			return "1.0";
		}
		return fwVersion;
	}

	@Override
	public final void setMode(TrustFingerDevice device, int mode) throws TrustFingerException {
		
	}

	@Override
	public final String readFlashData(int dataSize) {
		if(scanner != null) {
			return scanner.readFlashData(dataSize);
		}
		return null;
	}

	@Override
	public final boolean writeFlashData(String model) {
		if(scanner != null && !TextUtils.isEmpty(model)) {
			int wFlashData = scanner.writeFlashData(model, model.length());
			// Any non-negative result from the scanner counts as success.
			if(wFlashData >= 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void reset() {
		synchronized (this) {
			if(scanner != null) {
				// Capture is stopped before the USB host connection is closed.
				release();
				scanner.CloseDeviceUsbHost();
			}
		}
	}

	@Override
	public final boolean claimInterface(UsbDeviceConnection connection, UsbInterface usbInterface, String serialNumber,
                                           int productId, int vendorId) {
		synchronized (this) {
			// Uses scanner without a null check, so isSupportedDevice must have matched a device
			// before this call.
			boolean isOpen = scanner.OpenDeviceOnInterfaceUsbHost(connection, usbInterface, serialNumber, productId, vendorId);
			if(isOpen) {
				if (deviceDescription != null) {
					String version = scanner.getVersion();
					if (!TextUtils.isEmpty(version)) {
						// Keeps the text after the first dash. For example, "abc-2.3" gives index
						// 3 and "2.3". With no dash, indexOf gives -1 and substring(0) keeps the
						// whole string.
						int numFlash = version.indexOf("-");
						fwVersion = version.substring(numFlash + 1);
						deviceDescription.setFwVersion(fwVersion);
					}
				}
			}
            return isOpen;
		}
	}

	@Override
	public final void release() {
		synchronized (this) {
			// Does nothing unless capture is running. fingerDetected is left as it is here and is
			// cleared when getImageData next starts capture.
			if (scanner != null && capturing.get()) {
				capturing.set(false);
				consecutiveFrames = -1;
    			lastFrameValid = false;
    			scanner.stopCapture();
				frameQueue.clear();
			}
		}
	}

	@Override
	public final void onEvent(int indicator, int captureTime) {
		this.indicator = indicator;
        this.captureTime = captureTime;
        // A running capture is stopped here; the next getImageData call starts capture again
        // in the new mode.
        if (scanner != null && capturing.get())
            scanner.stopCapture();
        // Runs without the lock, and the state is reset even when no capture was running.
        capturing.set(false);
        consecutiveFrames = -1;
        lastFrameValid = false;
	}

	@Override
	public final boolean isOpen() {
		// Reports the finger-detected flag, not whether the USB device is open.
		return fingerDetected.get();
	}

	@Override
	public final void setDebug(boolean debug) {
		// Takes effect only at the next capture start, where it is passed to startCapture.
		videoPreview = debug;
	}
}
