/*
 * Manages USB fingerprint scanners and the image, template and format work done on their frames.
 * Up to 32 scanners are kept as DeviceIndexManage entries in a list indexed by slot number, with a
 * bitmask of the slots in use. addTrustFingerDev registers a scanner and makes it current,
 * setDeviceIndex copies another entry's connection, driver, description and geometry into the
 * instance fields, and capture calls then act on that current scanner through its driver. Captures
 * pass through captureRawDataLfd before conversion to BMP, WSQ, ISO or ANSI records or native
 * feature extraction. A libusb mode, chosen with setSwitchToLibusb, needs libUsbInit and then
 * setLibusbDeviceDriver; the close methods follow whichever mode is set.
 */
package com.pelnofen.trustfinger.sdk;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnofen.trustfinger.common.PelnofenLogger;
import com.pelnofen.trustfinger.common.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance holds both the table of registered scanners and the fields of whichever scanner is
 * current, so most capture, register and LED calls act on the scanner last chosen by
 * addTrustFingerDev or setDeviceIndex, not on a scanner passed as an argument.
 */
public class TrustFingerDevice {
    /**
     * Stays -1 until the static initializer replaces it with the count of stack frames from the
     * top of the stack down to and including the first frame of this class; getCallerMethodName
     * later reuses that count as a fixed array index.
     */
    private static int stackDepth = -1;

    static {
        // calculate callstack depth
        int depth = 0;
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        // Counts frames from the top of the stack and stops at the first one whose class is this
        // one, which at class-load time is the static initializer itself; if no frame matched, the
        // count would be the whole stack length.
        for (StackTraceElement t : traces) {
            ++depth;
            if (t.getClassName().equals(TrustFingerDevice.class.getName())) {
                break;
            }
        }
        stackDepth = depth;

        // initialize scanner
        initialize();
    }

    /**
     * to return the scanner's version and its serial number.
     */
    @Override
    public String toString() {
        // devDescription is only set by addTrustFingerDev, setDeviceIndex or
        // setLibusbDeviceDriver; before any of those, this guard relies on handleError throwing
        // for a nonzero code so the dereference below is not reached.
        if (devDescription == null) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_INITIALIZED.toCode()));
        }
        return devDescription.toString();
    }

    /**
     * Marks whether the current scanner may be used. It is set by addTrustFingerDev,
     * setDeviceIndex, libUsbInit and setUsbOpeneStatus, cleared by a rejected setDeviceIndex, and
     * cleared at the end of every close method. Only this flag is atomic; the other device fields
     * are plain fields.
     */
    private AtomicBoolean opened = new AtomicBoolean();

    /**
     * The fields from usbDevice down to devDescription mirror one DeviceIndexManage entry;
     * setDeviceIndex overwrites them together, so they always describe the current scanner, not
     * the whole set of registered ones.
     */
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private ScannerImageInfo imageInfo;
    private DeviceDescription devDescription;
    private TrustFingerDriver driver;
    /**
     * Cached LED states that setLedStatus stores only after the driver reports success;
     * getLedStatus answers from these, so each is null until a successful set on this object.
     */
    private LedStatus redLedStatus;
    private LedStatus greenLedStatus;
    /**
     * Liveness level kept within 0 to 5 by setLfdLevel; each no-argument capture method copies it
     * into lfdValue[0] right before the capture.
     */
    private int lfdLevel = 0;
    /**
     * Passed to the driver as a one-element array, so the callee can read the level and also write
     * a value back into the same element.
     */
    private int[] lfdValue = new int[1];

    /**
     * Slot number of the current scanner, as last chosen by addTrustFingerDev or setDeviceIndex;
     * it is not changed when that slot is later freed.
     */
    public int getDeviceIndex() {
        return deviceIndex;
    }

    /**
     * Counts list positions, including positions that deleteDeviceIndex cleared to null, so after
     * single closes it can be larger than the number of scanners still registered.
     */
    public int getIndexManageArraySize() {
        if (mDevIndexManageArray != null) {
            return mDevIndexManageArray.size();
        }
        return 0;
    }

    /**
     * Position n holds the entry for slot n, so entries must be placed by slot number rather than
     * appended in arrival order. The capacity of 32 matches the 32 bits of mDeviceIndexUseBit.
     */
    private final List<DeviceIndexManage> mDevIndexManageArray = new ArrayList<>(32);
    /**
     * The entry most recently built by addTrustFingerDev, which returns it to the caller.
     */
    private DeviceIndexManage mDevIndex;
    private int deviceIndex = 0;
    /**
     * Bit n set means slot n holds a registered scanner; for example slots 0 and 2 in use give
     * binary 101, which is 5. deleteDeviceIndex clears one bit, while closeAll, close() and the
     * libusb path of close(int) reset it to 0.
     */
    private int mDeviceIndexUseBit = 0;
    private int productId = 0; // USB product id of the current scanner
    /**
     * Image mode last passed to setCaptureType and reset to 0 by each close method;
     * captureRawDataLfd uses mode 4 together with product 4148 to choose the size of a blank
     * frame.
     */
    private int captureType = 0;
    /**
     * Bitmask built by setMissingFingers and handed to the multi-finger worker at the start of
     * each multiFingerCapture call.
     */
    private int missingFingers = 0;

    protected static void clearState() {

    }

    /**
     * Converts a numeric status into an exception: code 0 returns normally and every other code
     * throws TrustFingerException, so callers use it as a guard and code after a call with a
     * nonzero code does not run. A code that Type.fromCode cannot map is printed with a caller
     * method name and thrown as UNKNOW_TYPE.
     */
    public static void handleError(TrustFingerError error) throws TrustFingerException {
        if (error.code == 0) {
            return;
        }
        TrustFingerException.Type localType = TrustFingerException.Type.fromCode(error.code);
        if (localType == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(getCallerMethodName());
            sb.append(": unrecognized error code(");
            sb.append(error.code);
            sb.append(") returned from native code");
            printLine(sb.toString());
            localType = TrustFingerException.Type.UNKNOW_TYPE;
        }
        Log.e("handleError", "localType: " + localType);
        throw new TrustFingerException(localType);
    }

    /**
     * Writes to standard output, not to the platform log that the rest of the class uses.
     */
    private static void printLine(String s) {
        System.out.println(s);
    }

    /**
     * Reads the frame at the fixed index stackDepth, measured once at class load, so the name
     * returned depends on how deep this call sits compared with the static initializer. A stack
     * shorter than that index yields the string "?".
     */
    private static String getCallerMethodName() {
        final StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();

        return (stackElements.length > stackDepth ? stackElements[stackDepth].getMethodName() : "?");
    }

    /**
     * 删除设备的序列号
     *
     * @return 0 成功；-1失败
     */
    public int deleteDeviceIndex(int DevIndex) {
        // Returns -1 and changes nothing when the index is past the list or its slot bit is clear;
        // for example, deleting slot 1 twice makes the second call find bit 1 clear and fail.
        if (DevIndex > mDevIndexManageArray.size()) {
            Log.e("TrustFingerDevice", "DeviceIndex out of range!");
            return -1;
        }

        // A set bit marks a slot in use. Bit n names list position n.
        if ((mDeviceIndexUseBit & (0x01 << DevIndex)) != (0x01 << DevIndex)) {
            Log.e("TrustFingerDevice", "DeviceIndex not mach!");
            return -1;
        }
        // The entry is cleared in place rather than removed, so every later entry keeps the list
        // position that its slot bit names.
        mDevIndexManageArray.set(DevIndex, null);
        // Clearing the bit makes the slot available again: addTrustFingerDev scans for the lowest
        // clear bit, so the next scanner attached takes the lowest freed slot.
        mDeviceIndexUseBit = mDeviceIndexUseBit & ~(0x01 << DevIndex);
        return 0;
    }

    /**
     * 设置设备的序列号
     *
     * @return 0 成功；-1失败
     */
    public int setDeviceIndex(int DevIndex) {
        // Switches the current scanner. On success every per-device field is overwritten from the
        // slot's entry and opened becomes true; on failure the fields keep the previous scanner
        // but opened becomes false, so every call that checks opened fails until a valid index is
        // chosen.
        PelnofenLogger.logError("setDeviceIndex index: " + DevIndex + " mDevIndexManageArray size: " + mDevIndexManageArray.size());
        // Both the slot bit and the list size must agree; a freed slot keeps its list position as
        // null but has a clear bit, so it is rejected here before get could return that null.
        if (((mDeviceIndexUseBit & (0x01 << DevIndex)) != (0x01 << DevIndex)) || (mDevIndexManageArray.size() <= DevIndex)) {
            Log.e("TrustFingerDevice", "DeviceIndex not mach!");
            opened.set(false);
            return -1;
        }

        deviceIndex = DevIndex;
        DeviceIndexManage devIndexManage = mDevIndexManageArray.get(deviceIndex);
        usbDevice = devIndexManage.getUsbDevice();
        driver = devIndexManage.getDriver();
        connection = devIndexManage.getConnection();
        usbInterface = devIndexManage.getInterface();
        readEndpoint = devIndexManage.getReadPoint();
        writeEndpoint = devIndexManage.getWritePoint();
        devDescription = devIndexManage.getDevDescription();
        imageInfo = devIndexManage.getImageInfo();
        // productId is read from the UsbDevice at each switch, since every later model check in
        // this class compares against it.
        productId = usbDevice.getProductId();
        opened.set(true);
        return 0;
    }


    /**
     * 设备初始化时获取设备信息
     */
    public DeviceIndexManage addTrustFingerDev(UsbDevice attachedDevice, TrustFingerDriver driver, UsbDeviceConnection connection) throws TrustFingerException {
        // Registers a newly attached scanner: finds its endpoints on interface 0, makes it the
        // current scanner, reads its description through the driver, then stores a new entry in
        // the lowest free slot. Each failure along the way goes through handleError, which throws
        // for a nonzero code.
        int n = attachedDevice.getInterfaceCount();
        if (n <= 0) {
            this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_INTERFACE_FAIL.toCode()));
        }

        // Only interface 0 is searched for endpoints, whatever number of interfaces the device
        // reports.
        this.usbInterface = attachedDevice.getInterface(0);
        if (this.usbInterface == null) {
            this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_INTERFACE_FAIL.toCode()));
        }
        int endpointIndex;
        this.writeEndpoint = null;
        this.readEndpoint = null;
        // In USB, direction 0 is host to device and 0x80 is device to host; the first endpoint
        // found for each direction is kept and any later endpoint with the same direction is
        // ignored.
        for (endpointIndex = 0; endpointIndex < this.usbInterface.getEndpointCount(); ++endpointIndex) {
            if (this.writeEndpoint == null && this.usbInterface.getEndpoint(endpointIndex).getDirection() == 0) {
                this.writeEndpoint = this.usbInterface.getEndpoint(endpointIndex);
            }

            if (this.readEndpoint == null && this.usbInterface.getEndpoint(endpointIndex).getDirection() == 0x80) {
                this.readEndpoint = this.usbInterface.getEndpoint(endpointIndex);
            }
        }

        if (this.readEndpoint == null || this.writeEndpoint == null) {
            this.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_ENDPOINT_FAIL.toCode()));
        }

        // These fields and opened are set before loadDeviceDescription, which passes this object,
        // with the new scanner already current, to the driver.
        usbDevice = attachedDevice;
        this.driver = driver;
        this.connection = connection;
        productId = attachedDevice.getProductId();
        opened.set(true);
        devDescription = loadDeviceDescription();
        // imageInfo is the geometry that capture, conversion and feature calls use whenever no
        // width, height or dpi is passed to them.
        imageInfo = new ScannerImageInfo(devDescription.getImageWidth(), devDescription.getImageHeight(), devDescription.getResolution());
        // Scans bits 0 to 31 for the first clear one; with bits 0 and 1 set (value 3) the new
        // scanner gets slot 2. When all 32 bits are set no slot is taken, deviceIndex keeps its
        // old value and the previous mDevIndex is returned.
        for (int i = 0; i < 32; i++) {
            if ((mDeviceIndexUseBit & (0x01 << i)) != (0x01 << i)) {
                deviceIndex = i;
                // Slots are taken lowest first and a freed slot stays in the list as null, so
                // every slot below the chosen one has a list position and the chosen one is never
                // past the list end; add therefore appends.
                mDevIndex = new DeviceIndexManage(deviceIndex, attachedDevice, driver, connection, usbInterface, readEndpoint, writeEndpoint, imageInfo, devDescription);
                // a slot freed by deleteDeviceIndex is reused in place
                if (deviceIndex < mDevIndexManageArray.size())
                    mDevIndexManageArray.set(deviceIndex, mDevIndex);
                else
                    mDevIndexManageArray.add(deviceIndex, mDevIndex);
                mDeviceIndexUseBit |= (1 << i);
                break;
            }
        }
        Log.i("TrustFingerDevice", "mCurrentDevIndex:" + deviceIndex + ", mDeviceIndexUseBit:" + mDeviceIndexUseBit);
        return mDevIndex;
    }


    public UsbDevice getUsbDevice() {
        return this.usbDevice;
    }

    // The current scanner's product id in both modes; getUsbDevice() is null in libusb mode.
    public int getProductId() {
        return this.productId;
    }

    public UsbDeviceConnection getConnection() {
        return this.connection;
    }

    public UsbInterface getInterface() {
        return this.usbInterface;
    }

    public UsbEndpoint getEndpointIn() {
        return this.readEndpoint;
    }

    public UsbEndpoint getEndpointOut() {
        return this.writeEndpoint;
    }


    /**
     * Passes this whole object to the driver, so the driver sees whichever scanner is current at
     * the moment of the call.
     */
    private DeviceDescription loadDeviceDescription() throws TrustFingerException {
        return this.driver.getDeviceDescription(this);
    }

    /**
     * Stores the string as the firmware version of the current description; no comparison with any
     * existing value is made.
     */
    public void checkDeviceDescriptionFwVersion(String firmwareVersion) {
        devDescription.setFwVersion(firmwareVersion);
    }

    public DeviceDescription getDeviceDescription() {
        return this.devDescription;
    }

    /**
     * Any exception or error from the driver becomes the FAIL code and is returned, not thrown.
     * Only a zero code updates the cache, so it reflects the last LED change that succeeded; any
     * index other than RED is cached as green.
     */
    public int setLedStatus(LedIndex ledIndex, LedStatus status) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        int errorCode = 0;
        try {
            errorCode = this.driver.setLed(this, ledIndex, status);
        } catch (Throwable err) {
            errorCode = TrustFingerException.Type.FAIL.toCode();
        }
        if (errorCode == 0) {
            if (ledIndex == LedIndex.RED) {
                this.redLedStatus = status;
            } else {
                this.greenLedStatus = status;
            }
        }
        return errorCode;
    }

    /**
     * Returns the driver's code unchanged and updates no cache, so getLedStatus does not see
     * changes made through this method.
     */
    public int setLed(int type, int value) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        return this.driver.setFingerLevel(this, type, value);
    }

    /**
     * The driver is called but its result is discarded; the answer comes from the cache that
     * setLedStatus fills.
     */
    public LedStatus getLedStatus(LedIndex ledIndex) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        this.driver.getLedStatus();
        if (ledIndex == LedIndex.RED) {
            return this.redLedStatus;
        } else {
            return this.greenLedStatus;
        }
    }

    /**
     * Only product 4195 reaches the driver; for any other product the call goes to handleError,
     * and the null return is reached only if that call does not throw.
     */
    public byte[] captureSpecifiedRawData(int withFinger) {
        if (productId == 4195) {
            return driver.readBlock(this, withFinger);
        }
        handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        return null;
    }

    public byte[] captureSpecifiedRawData(MultiFingerIndex withFinger) {
        // Forwards the enum's numeric index to the int overload.
        return captureSpecifiedRawData(withFinger.getIndex());
    }

    /**
     * Unlike captureSpecifiedRawData, an unsupported product gets the API_NOT_SUPPORTED code as a
     * return value rather than through handleError.
     */
    public int calibrateSensor() {
        if (productId == 4195) {
            return driver.calibrateSensor(this);
        }
        return TrustFingerException.Type.API_NOT_SUPPORTED.toCode();
    }

    /**
     * Products other than 4195 get null rather than an exception.
     */
    public byte[] getSensorSN() {
        if (productId == 4195) {
            return driver.getSensorData();
        }
        return null;
    }

    /**
     * Flash reads and writes go straight to the driver, with no opened check and no product
     * filter.
     */
    public String getFlashData(int dataSize) {
        return driver.readFlashData(dataSize);
    }

    public boolean setFlashData(String data) {
        return driver.writeFlashData(data);
    }

    /**
     * The mode is stored before the driver is told, so captureRawDataLfd sees the new mode even if
     * the driver call throws.
     */
    public void setCaptureType(int imgMode, int channel) {
        captureType = imgMode;
        driver.onEvent(imgMode, channel);
    }

    /**
     * Polled by CaptureTimer on each tick; when opened is false it hands DEVICE_NOT_OPENED to
     * handleError before the driver is asked.
     */
    private boolean isCaptureReady() throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        return this.driver.checkFinger(this);
    }

    private CaptureCallback callback;
    /**
     * Holds the running CaptureTimer so the cancel posted from onTick can reach it through the
     * enclosing instance.
     */
    private CaptureTimer timer;

    /**
     * Polls for a finger once per tick for up to millisInFuture milliseconds; the tick interval is
     * fixed at 1000 ms whatever value is passed as countDownInterval.
     */
    class CaptureTimer extends CountDownTimer {
        public CaptureTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, 1000);
        }

        @Override
        public final void onTick(long arg1) {
            // When the driver reports a finger, one capture runs and the cancel is posted to a
            // Handler instead of being called inline, so it happens after this onTick has
            // returned.
            if (isCaptureReady()) {
                captureRawData();
                new Handler().post(new Runnable() {
                    @Override
                    public final void run() {
                        TrustFingerDevice.CaptureTimer.this.getOuterDevice().timer.cancel();
                    }
                });
            }
        }

        @Override
        public final void onFinish() {
        }

        /**
         * Gives the posted Runnable access to the enclosing device, whose timer field it cancels.
         */
        final TrustFingerDevice getOuterDevice() {
            return TrustFingerDevice.this;
        }
    }

    /**
     * timeOut is the countdown length in milliseconds; the first readiness check comes from
     * CountDownTimer's first tick after start.
     */
    private void startCountdown(CaptureCallback captureCallback, int timeOut) {
        callback = captureCallback;
        timer = new CaptureTimer(timeOut, 1000);
        timer.start();
    }

    interface CaptureCallback {

        void onFailure();

        void onSuccess();
    }

    /**
     * Repeats captures until one is non-null with quality of at least 50, or until the deadline
     * passes; the last attempt is returned even if it failed the test, and it can be null. The
     * test sits at the loop's end, so one capture runs even for timeout 0. With timeout 3000 and
     * 800 ms per try, tries start at 0, 800, 1600 and 2400.
     */
    public byte[] captureRawData(long timeout) throws TrustFingerException {
        // lfdValue is filled once before the loop, so every attempt uses the same level unless the
        // driver writes into the array.
        lfdValue[0] = this.lfdLevel;
        long endTime = System.currentTimeMillis() + timeout;
        byte[] data;
        do {
            data = this.captureRawDataLfd(lfdValue);
            if (data != null && this.rawDataQuality(data) >= 50) return data;
        } while (System.currentTimeMillis() < endTime);
        return data;
    }

    /**
     * A single capture with the stored liveness level and no quality test.
     */
    public byte[] captureRawData() throws TrustFingerException {
        lfdValue[0] = this.lfdLevel;
        return this.captureRawDataLfd(lfdValue);
    }

    /**
     * Returns whatever the driver's getTemplate gives for the current scanner after the opened
     * check.
     */
    public byte[] captureImgData(int[] lfd) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        return this.driver.getTemplate(this);
    }

    /**
     * Both this and readFwVersion only add the opened check in front of the driver call and return
     * its result unchanged.
     */
    public int reBootToBoot() throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        return this.driver.reBootToBoot(this);
    }

    public String readFwVersion() throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        return this.driver.readFwVersion(this);
    }

    /**
     * Core capture path that the other capture methods share: fetch a frame from the driver, gate
     * it on the histogram value for some products, replace a rejected frame with a uniform blank
     * one, and denoise accepted frames from product 4388. A null frame from the driver is returned
     * as null.
     */
    public byte[] captureRawDataLfd(int[] lfd) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        byte[] data = this.driver.getImageData(this, lfd);
        if (data == null) {
            return null;
        }

        boolean isQualified = true;
        // Products 4163 and 4132 need a histogram value above 70 and product 4388 above 40; any
        // other product passes without a histogram call. For example, product 4388 with value 40
        // is rejected and with value 41 accepted.
        if (productId == 4163 || productId == 4132) {
            if (this.getImageHistogram(data) <= 70)
                isQualified = false;
        } else if (productId == 4388) {
            if (this.getImageHistogram(data) <= 40)
                isQualified = false;
        }
        if (isQualified == false) {
            byte[] blankBmpData;
            // Product 4148 in capture mode 4 gets a fixed 600000-byte blank; all other cases get
            // width times height from the description, so 256 by 360 gives 92160 bytes.
            if (productId == 4148 && this.captureType == 4) {
                blankBmpData = new byte[600000];
            } else {
                blankBmpData = new byte[this.devDescription.getImageWidth() * this.devDescription.getImageHeight()];
            }
            // One shade is chosen per frame: 251 plus a random 0 to 3, so 251 to 254, since
            // Math.random() stays below 1. The cast keeps the low eight bits, so 251 is stored as
            // -5 in the signed Java byte.
            Arrays.fill(blankBmpData, (byte) (251 + (int) (Math.random() * 4)));
            return blankBmpData;
        }

        // An accepted 4388 frame is copied through native noise removal into a new buffer sized
        // from the description, and that buffer is returned instead of the driver's array.
        if (productId == 4388) {
            byte[] rawData = new byte[devDescription.getImageWidth() * devDescription.getImageHeight()];
            detectImageNoise(data, rawData, devDescription.getImageWidth(), devDescription.getImageHeight());
            return rawData;
        }
        return data;
    }

    private boolean isImageQualified(byte[] data) {
        // Applies the same thresholds as the inline gate in captureRawDataLfd: true unless the
        // product is 4163 or 4132 with a histogram of 70 or less, or 4388 with a histogram of 40
        // or less.
        if ((productId != 4163 && productId != 4132 || getImageHistogram(data) > 70) && (productId != 4388 || getImageHistogram(data) > 40)) {
            return true;
        }
        return false;
    }

    private byte[] createBlankImage() {
        // Builds the same blank frame as captureRawDataLfd: 600000 bytes for product 4148 in mode
        // 4, otherwise width times height, filled with one shade from 251 to 254.
        byte[] blankBmpData;
        if (productId == 4148 && captureType == 4) {
            blankBmpData = new byte[600000];
        } else {
            blankBmpData = new byte[devDescription.getImageWidth() * devDescription.getImageHeight()];
        }
        Arrays.fill(blankBmpData, (byte) (251 + (int) (Math.random() * 4)));
        return blankBmpData;
    }

    public byte[] captureBmpData() throws TrustFingerException {
        this.lfdValue[0] = this.lfdLevel;
        return this.captureBmpDataLfd(this.lfdValue);
    }

    /**
     * Converts with imageInfo's width, height and resolution and with black as the color argument,
     * after the same capture and gate as captureRawDataLfd.
     */
    public byte[] captureBmpDataLfd(int[] lfd) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        byte[] rawData = this.captureRawDataLfd(lfd);
        return this.raw2Bmp(rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution(), Color.BLACK);
    }

    /**
     * Both rawToBmp overloads go to the native converter; this one fixes the color argument to
     * black.
     */
    public byte[] rawToBmp(byte[] rawData, int width, int height, int dpi) {
        return this.raw2Bmp(rawData, width, height, dpi, Color.BLACK);
    }

    public byte[] rawToBmp(byte[] rawData, int width, int height, int dpi, int color) {
        return this.raw2Bmp(rawData, width, height, dpi, color);
    }

    /**
     * Accepts only algorithm codes strictly above UNCOMPRESSED_NO_BIT_PACKING and at most PNG, and
     * rejects null input by returning null rather than raising. The native converter reports the
     * output length through lengthHolder, and the result is copied into an array of exactly that
     * length.
     */
    public byte[] rawToAllImage(byte[] rawData, int width, int height, int dpi, ImgCompressAlg algorithm) {
        int alg = algorithm.getImgCompressAlg();
        if (rawData == null || alg <= ImgCompressAlg.UNCOMPRESSED_NO_BIT_PACKING.getImgCompressAlg() || alg > ImgCompressAlg.PNG.getImgCompressAlg()) {
            Log.e("TrustFingerDevice", "Image format is not supported.");
            return null;
        }
        // One-element arrays let the native converter write values back; on this path they carry
        // the input geometry and the input length in.
        int[] widthHolder = new int[]{width};
        int[] heightHolder = new int[]{height};
        int[] dpiHolder = new int[]{dpi};
        int[] lengthHolder = new int[]{rawData.length};
        double[] quality = new double[]{0f};
        // Quality is 90 for JPEG and PNG, 10 for WSQ and JPEG 2000, and stays 0 for any other
        // accepted code.
        switch (algorithm) {
            case COMPRESSED_JPEG:
            case PNG: {
                quality[0] = 90;
                break;
            }
            case COMPRESSED_WSQ:
            case COMPRESSED_JPEG2000: {
                quality[0] = 10;
                break;
            }
            default: {
                break;
            }
        }

        byte[] data = this.convertImage(rawData, ImgCompressAlg.UNCOMPRESSED_NO_BIT_PACKING.getImgCompressAlg(), algorithm.getImgCompressAlg(), widthHolder, heightHolder, dpiHolder, lengthHolder, quality);
        if (data == null || lengthHolder[0] <= 0) {
            Log.e("TrustFingerDevice", "Image convert failed. ");
            return null;
        }
        byte[] imageData = new byte[lengthHolder[0]];
        System.arraycopy(data, 0, imageData, 0, imageData.length);
        return imageData;
    }

    /**
     * Reverse direction: the holders start at 0 and the native decoder fills in width, height, dpi
     * and length, which become the returned ScannerImageInfo together with the pixels trimmed to
     * that length.
     */
    public ScannerImageInfo allImageToRaw(byte[] imageData, ImgCompressAlg algorithm) {
        int alg = algorithm.getImgCompressAlg();
        if (imageData == null || alg <= ImgCompressAlg.UNCOMPRESSED_NO_BIT_PACKING.getImgCompressAlg() || alg > ImgCompressAlg.PNG.getImgCompressAlg()) {
            Log.e("TrustFingerDevice", "Image format is not supported.");
            return null;
        }
        int[] widthHolder = new int[1];
        int[] heightHolder = new int[1];
        int[] dpiHolder = new int[1];
        int[] lengthHolder = new int[1];
        double[] quality = new double[]{0f};
        byte[] rawData = this.convertImage(imageData, algorithm.getImgCompressAlg(), ImgCompressAlg.UNCOMPRESSED_NO_BIT_PACKING.getImgCompressAlg(),
                widthHolder, heightHolder, dpiHolder, lengthHolder, quality);
        if (rawData == null || lengthHolder[0] <= 0) {
            Log.e("TrustFingerDevice", "Image convert failed. ");
            return null;
        }
        byte[] data = new byte[lengthHolder[0]];
        System.arraycopy(rawData, 0, data, 0, data.length);
        ScannerImageInfo imgInfo = new ScannerImageInfo(widthHolder[0], heightHolder[0], dpiHolder[0]);
        imgInfo.setRawData(data);
        return imgInfo;
    }

    /**
     * 去除图像的噪声点.
     */
    public byte[] eraseImageNoise(byte[] rawData){
        // The output is sized from imageInfo, not from rawData, so the input has to be a frame of
        // the current scanner's size for the native denoiser to fill it.
        byte[] data = new byte[imageInfo.getWidth() * imageInfo.getHeight()];
        detectImageNoise(rawData,data,imageInfo.getWidth(),imageInfo.getHeight());
        return data;
    }
    public byte[] bmpToRaw(byte[] bmpData) {
        // Passes straight to the native BMP decoder with no checks.
        return this.bmp2Raw(bmpData);
    }

    /**
     * Uses the fixed rate 1.125, the same as quality index 0 of the other overload.
     */
    public byte[] rawToWsq(byte[] rawData, int width, int height, int dpi) {
        return encodeWsq(rawData, width, height, 1.125, dpi, "WSQ");
    }

    /**
     * wsqQuality values 0, 1 and 2 select rates 1.125, 0.75 and 0.9375, so 1 gives 0.75. Values
     * above 2, null data or a length other than width times height go to handleError.
     */
    public byte[] rawToWsq(byte[] rawData, int width, int height, int dpi, int wsqQuality) {
        double[] wsqs = new double[]{1.125, 0.75, 0.9375};
        if (rawData == null || rawData.length != width * height || wsqQuality > 2) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        return encodeWsq(rawData, width, height, wsqs[wsqQuality], dpi, "WSQ");
    }

    /**
     * The decoder fills four ints; index 0 is read as width, 1 as height and 2 as dpi. The local
     * imageInfo shadows the field, so the current scanner's geometry is not changed.
     */
    public ScannerImageInfo wsq2Raw(byte[] wsqData) {
        if (wsqData == null || wsqData.length == 0) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        int[] info = new int[4];
        byte[] rawData = wsqDecodeStream(wsqData, wsqData.length, info);
        // dpi is snapped to two values: 1000 or above gives 1000 and anything else gives 500. For
        // example, 1016 and 1000 become 1000 and 508 becomes 500.
        info[2] = info[2] >= 1000 ? 1000 : 500;
        ScannerImageInfo imageInfo = new ScannerImageInfo(info[0], info[1], info[2]);
        imageInfo.setRawData(rawData);
        return imageInfo;
    }

    /**
     * All WSQ encoding in the class goes through here with the spec string "WSQ" passed by the
     * callers.
     */
    private static byte[] encodeWsq(byte[] rawData, int width, int height, double wsqRate, int dpi, String wsqSpec) {
        return wsqEncodeStream(rawData, width, height, wsqRate, dpi, wsqSpec);
    }

    /**
     * Defaults to inches and scale 10 for the record.
     */
    public byte[] rawToANSI(byte[] rawData, int width, int height, int dpi, FingerPosition fingerPos, ImgCompressAlg algorithm) {
        return this.rawToANSI(rawData, width, height, dpi, Unit.INCH, 10.0f, fingerPos, algorithm);
    }

    /**
     * Quality is measured on the raw frame and stored in the record; rawDataQuality raises for
     * null or mis-sized input, so a null return here comes only from a nonzero native error. With
     * WSQ the builder receives the WSQ stream, encoded at rate 1.125 × 10 / scale, so scale 10
     * gives 1.125 and scale 5 gives 2.25. The format argument is 2 here and 1 in rawToISO.
     */
    public byte[] rawToANSI(byte[] rawData, int width, int height, int dpi, Unit unit, float scale, FingerPosition fingerPos, ImgCompressAlg algorithm) {
        byte[] iso = null;
        int quality = this.rawDataQuality(rawData, width, height, dpi);
        Result result;
        if (ImgCompressAlg.COMPRESSED_WSQ.equals(algorithm)) {
            result = this.raw2ISOOrANSI(encodeWsq(rawData, width, height, 1.125 * 10 / scale, dpi, "WSQ"), width, height, fingerPos.getPosition(), dpi, unit.getUnit(), algorithm.getImgCompressAlg(), scale, quality, 2, false);
        } else {
            result = this.raw2ISOOrANSI(rawData, width, height, fingerPos.getPosition(), dpi, unit.getUnit(), algorithm.getImgCompressAlg(), scale, quality, 2, false);
        }

        if (result.error == 0) {
            iso = (byte[]) result.data;
        }
        return iso;
    }

    /**
     * Both short overloads default to inches and scale 10, as rawToANSI does.
     */
    public byte[] rawToISO(byte[] rawData, int width, int height, int dpi, FingerPosition fingerPos, ImgCompressAlg algorithm) {
        return this.rawToISO(rawData, width, height, dpi, Unit.INCH, 10.0f, fingerPos, algorithm);
    }

    public byte[] rawToISO_2011(byte[] rawData, int width, int height, int dpi, FingerPosition fingerPos, ImgCompressAlg algorithm) {
        return this.rawToISO_2011(rawData, width, height, dpi, Unit.INCH, 10.0f, fingerPos, algorithm);
    }

    /**
     * Same steps as rawToANSI, with format argument 1 and the 2011 flag false.
     */
    public byte[] rawToISO(byte[] rawData, int width, int height, int dpi, Unit unit, float scale, FingerPosition fingerPos, ImgCompressAlg algorithm) {
        byte[] iso = null;
        int quality = this.rawDataQuality(rawData, width, height, dpi);
        Result result;
        if (ImgCompressAlg.COMPRESSED_WSQ.equals(algorithm)) {
            result = this.raw2ISOOrANSI(encodeWsq(rawData, width, height, 1.125 * 10 / scale, dpi, "WSQ"), width, height, fingerPos.getPosition(), dpi, unit.getUnit(), algorithm.getImgCompressAlg(), scale, quality, 1, false);
        } else {
            result = this.raw2ISOOrANSI(rawData, width, height, fingerPos.getPosition(), dpi, unit.getUnit(), algorithm.getImgCompressAlg(), scale, quality, 1, false);
        }
        if (result.error == 0) {
            iso = (byte[]) result.data;
        }
        return iso;
    }

    /**
     * Same as rawToISO except that the 2011 flag passed to the native builder is true.
     */
    public byte[] rawToISO_2011(byte[] rawData, int width, int height, int dpi, Unit unit, float scale, FingerPosition fingerPos, ImgCompressAlg algorithm) {
        byte[] iso = null;
        int quality = this.rawDataQuality(rawData, width, height, dpi);
        Result result;
        if (ImgCompressAlg.COMPRESSED_WSQ.equals(algorithm)) {
            result = this.raw2ISOOrANSI(encodeWsq(rawData, width, height, 1.125 * 10 / scale, dpi, "WSQ"), width, height, fingerPos.getPosition(), dpi, unit.getUnit(), algorithm.getImgCompressAlg(), scale, quality, 1, true);
        } else {
            result = this.raw2ISOOrANSI(rawData, width, height, fingerPos.getPosition(), dpi, unit.getUnit(), algorithm.getImgCompressAlg(), scale, quality, 1, true);
        }
        if (result.error == 0) {
            iso = (byte[]) result.data;
        }
        return iso;
    }

    /**
     * Capture-and-convert helpers: each fills lfdValue from lfdLevel, captures through
     * captureRawDataLfd and converts with the current imageInfo geometry.
     */
    public byte[] captureISOData(FingerPosition fingerPos, ImgCompressAlg algorithm) throws TrustFingerException {
        lfdValue[0] = this.lfdLevel;
        return this.captureISODataLfd(fingerPos, algorithm, this.lfdValue);
    }

    /**
     * Unlike captureWSQDataLfd, a null capture is passed on to rawToISO rather than returned
     * early.
     */
    public byte[] captureISODataLfd(FingerPosition fingerPos, ImgCompressAlg algorithm, int[] lfd) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        byte[] rawData = this.captureRawDataLfd(lfd);
        return this.rawToISO(rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution(), fingerPos, algorithm);
    }

    public byte[] captureANSIData(FingerPosition fingerPos, ImgCompressAlg algorithm) throws TrustFingerException {
        lfdValue[0] = this.lfdLevel;
        return captureANSIDataLfd(fingerPos, algorithm, this.lfdValue);
    }

    public byte[] captureANSIDataLfd(FingerPosition fingerPos, ImgCompressAlg algorithm, int[] lfd) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        byte[] rawData = this.captureRawDataLfd(lfd);
        return this.rawToANSI(rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution(), fingerPos, algorithm);
    }

    /**
     * Captures at WSQ rate 0.75 through captureWSQDataLfd(int[]), unlike rawToWsq's default of
     * 1.125.
     */
    public byte[] captureWSQData() throws TrustFingerException {
        lfdValue[0] = this.lfdLevel;
        return captureWSQDataLfd(lfdValue);
    }

    public byte[] captureWSQDataLfd(int[] lfd) throws TrustFingerException {
        return this.captureWSQDataLfd(lfd, 0.75, "WSQ");
    }

    /**
     * A null frame returns null rather than reaching the encoder.
     */
    public byte[] captureWSQDataLfd(int[] lfd, double wsqRate, String wsqSpec) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        byte[] rawData = this.captureRawDataLfd(lfd);
        if (rawData == null) {
            return null;
        }
        return encodeWsq(rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), wsqRate, this.imageInfo.getResolution(), wsqSpec);
    }

    public ScannerImageInfo getImageInfo() {
        return this.imageInfo;
    }

    /**
     * Captures one frame with no quality test and extracts from it with the current geometry.
     */
    public byte[] extractFeature(FingerPosition fingerPos) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        if (fingerPos == null) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        return this.extractFeature(this.captureRawData(), fingerPos);
    }

    public byte[] extractFeature(byte[] rawData, FingerPosition fingerPos) throws TrustFingerException {
        return this.extractFeature(rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution(), fingerPos);
    }

    /**
     * Checks run in order: opened, then input shape, then the native status; each failure goes to
     * handleError, with the native error code passed on as it is.
     */
    public byte[] extractFeature(byte[] rawData, int width, int height, int dpi, FingerPosition fingerPos) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        if (rawData == null || fingerPos == null || rawData.length != width * height) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }

        Result result = this.extractFeatureNative(fingerPos.getPosition(), rawData, width, height, dpi);
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            handleError(new TrustFingerError(result.error));
        }
        return (byte[]) result.data;
    }

    /**
     * Captures one frame and extracts with the GA native extractor using the current geometry;
     * fingerPos is not checked for null here.
     */
    private byte[] extractChinaGAFeature(FingerPosition fingerPos) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        byte[] rawData = this.captureRawData();
        Result result = this.extractChinaGAFeatureNative(fingerPos.getPosition(), rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution());
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            handleError(new TrustFingerError(result.error));
        }
        return (byte[]) result.data;
    }

    /**
     * The ANSI extractors always use imageInfo's geometry; no overload takes width, height or dpi.
     */
    public byte[] extractANSIFeature(FingerPosition fingerPos) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        if (fingerPos == null) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        return this.extractANSIFeature(this.captureRawData(), fingerPos);
    }

    public byte[] extractANSIFeature(byte[] rawData, FingerPosition fingerPos) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        if (rawData == null || fingerPos == null || rawData.length != this.imageInfo.getWidth() * this.imageInfo.getHeight()) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }

        Result result = this.extractANSIFeatureNative(fingerPos.getPosition(), rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution());
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            handleError(new TrustFingerError(result.error));
        }
        return (byte[]) result.data;
    }

    /**
     * Uses the combined native extractor with type 7; extractFMCCSFeature uses type 9, and
     * extractSegmentFeature maps iotypes 7 and 9 to the same types.
     */
    public byte[] extractFmccFeature(FingerPosition fingerPos) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        if (fingerPos == null) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        byte[] rawData = this.captureRawData();

        Result result = this.extractAllFeatureNative(fingerPos.getPosition(), rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution(), 7);
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            handleError(new TrustFingerError(result.error));
        }
        return (byte[]) result.data;
    }

    /**
     * Extracts type 7 features from a supplied frame, read with the current geometry.
     */
    public byte[] extractFmccFeature(byte[] rawData, FingerPosition fingerPos) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        if (fingerPos == null) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        Result result = this.extractAllFeatureNative(fingerPos.getPosition(), rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution(), 7);
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            handleError(new TrustFingerError(result.error));
        }
        return (byte[]) result.data;
    }

    /**
     * Captures a frame and builds an ISO template with the 2011 flag false.
     */
    public byte[] extractISOFeature(FingerPosition fingerPos) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        if (fingerPos == null) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        byte[] rawData = this.captureRawData();
        Result result = this.extractIsoFeatureNative(fingerPos.getPosition(), rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution(), false);
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            handleError(new TrustFingerError(result.error));
        }
        return (byte[]) result.data;
    }

    public byte[] extractISOFeature(byte[] rawData, FingerPosition fingerPos) throws TrustFingerException {
        return this.extractISOFeature(rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution(), fingerPos);
    }

    /**
     * The 2011 flag is false here; extractISOFeature_2011 passes true with the same checks.
     */
    public byte[] extractISOFeature(byte[] rawData, int width, int height, int dpi, FingerPosition fingerPos) {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        if (rawData == null || fingerPos == null || rawData.length != width * height) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        Result result = this.extractIsoFeatureNative(fingerPos.getPosition(), rawData, width, height, dpi, false);
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            handleError(new TrustFingerError(result.error));
        }
        return (byte[]) result.data;
    }

    public byte[] extractISOFeature_2011(byte[] rawData, FingerPosition fingerPos) throws TrustFingerException {
        return this.extractISOFeature_2011(rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution(), fingerPos);
    }

    public byte[] extractISOFeature_2011(byte[] rawData, int width, int height, int dpi, FingerPosition fingerPos) {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        if (rawData == null || fingerPos == null || rawData.length != width * height) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        Result result = this.extractIsoFeatureNative(fingerPos.getPosition(), rawData, width, height, dpi, true);
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            handleError(new TrustFingerError(result.error));
        }
        return (byte[]) result.data;
    }

    /**
     * Same checks as extractANSIFeature(byte[], FingerPosition), then the combined extractor with
     * type 9.
     */
    public byte[] extractFMCCSFeature(byte[] rawData, FingerPosition fingerPos) throws TrustFingerException {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        if (rawData == null || fingerPos == null || rawData.length != this.imageInfo.getWidth() * this.imageInfo.getHeight()) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        Result result = this.extractAllFeatureNative(fingerPos.getPosition(), rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution(), 9);
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            handleError(new TrustFingerError(result.error));
        }
        return (byte[]) result.data;
    }

    /**
     * Merges three templates into one natively; each must be non-null, and a nonzero native status
     * goes to handleError.
     */
    public byte[] generalizeTemplate(byte[] template1, byte[] template2, byte[] template3) throws TrustFingerException {
        if (template1 == null || template2 == null || template3 == null) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        Result result = this.generalizeTemplateNative(template1, template2, template3);
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            handleError(new TrustFingerError(result.error));
        }
        return (byte[]) result.data;
    }

    /**
     * Scores the frame with the current scanner's geometry.
     */
    public int rawDataQuality(byte[] rawData) throws TrustFingerException {
        return this.rawDataQuality(rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution());
    }

    /**
     * A histogram result of exactly 1 returns 0 without calling the native scorer; any other value
     * goes to the scorer. captureRawData(long) treats 50 and above as good enough.
     */
    public int rawDataQuality(byte[] rawData, int width, int height, int dpi) throws TrustFingerException {
        if (rawData == null || rawData.length != width * height) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        if (getImageHistogram(rawData) == 1) {
            return 0;
        } else {
            return this.rawDataQualityNative(rawData, width, height, dpi);
        }
    }

    /**
     * Both default overloads score with the current scanner's width, height and resolution.
     */
    public int getNfiqScore(byte[] rawData) throws TrustFingerException {
        return this.getNfiqScore(rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution());
    }

    public int getNfiq2Score(byte[] rawData) throws TrustFingerException {
        return this.getNfiq2Score(rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution());
    }

    public int getNfiqScore(byte[] rawData, int width, int height, int dpi) throws TrustFingerException {
        if (rawData == null || rawData.length != width * height) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        return this.getNFIQQualityNative(rawData, width, height, dpi);
    }

    public int getNfiq2Score(byte[] rawData, int width, int height, int dpi) throws TrustFingerException {
        // dpi is snapped before the checks: 1000 and above becomes 1000, all else 500. For
        // example, 1016 becomes 1000 and 600 becomes 500. As in wsq2Raw, exactly 1000 stays 1000.
        dpi = dpi >= 1000 ? 1000 : 500;
        if (rawData == null || rawData.length != width * height) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        // NFIQ2 runs through ContextHelper's shared instance rather than through a native method
        // of this class.
        return ContextHelper.instance().nfiq2().nfiq2Quality(rawData, width, height, dpi);
    }

    public int getMNPoint(byte[] rawData, FingerPosition fingerPos) {
        return this.getMNPoint(rawData, fingerPos, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution());
    }

    /**
     * param 0 returns LfdStatus(1, 1.0f) without running detection; any other value is passed as
     * sensorMode, and the Result's score and arg3 fields form the returned status.
     */
    public LfdStatus getFingerLiveness(byte[] rawData, int param) {
        if (param == 0) {
            return new LfdStatus(1, 1.0f);
        }
        Result result = this.LiveFingerDetectAI(rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), param);
        return new LfdStatus(result.score, result.arg3);
    }

    /**
     * Builds a full ISO template with the 2011 flag false and returns the byte at offset 27 of it,
     * widened to int.
     */
    public int getMNPoint(byte[] rawData, FingerPosition fingerPos, int width, int height, int dpi) {
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        if (rawData == null || fingerPos == null || rawData.length != width * height) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        Result result = this.extractIsoFeatureNative(fingerPos.getPosition(), rawData, width, height, dpi, false);
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            handleError(new TrustFingerError(result.error));
        }
        byte[] data = (byte[]) result.data;
        return data[27];
    }

    /**
     * Requires non-empty data; the native value is the gate used by captureRawDataLfd and the
     * shortcut value 1 in rawDataQuality.
     */
    public int getImageHistogram(byte[] rawData) {
        if (rawData == null || rawData.length == 0) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        return this.imageHistogram(rawData);
    }

    /**
     * 返回图片灰度平均值.
     */
    public int getAvgGrayscale(byte[] rawData) {
        // Both this and getContrastRatio only check for null or empty input before the native
        // call; neither needs an opened device.
        if (rawData == null || rawData.length == 0) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        return this.avgGrayscale(rawData);
    }

    /**
     * 返回图片的对比度.
     */
    public double getContrastRatio(byte[] rawData) {
        if (rawData == null || rawData.length == 0) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        double result = contrastRatio(rawData);
        return  result ;
    }

    /**
     * 判断手指潮湿度
     *
     * @param rawData raw图像数据
     * @param width   图像宽度
     * @param height  图像高度
     */
    public int getFingerDryWetStatus(byte[] rawData, int width, int height) {
        // Unlike the other analysis calls, this one requires an opened device before the native
        // call.
        if (!this.opened.get()) {
            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        if (rawData == null || rawData.length == 0) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        return this.fingerDryWetStatus(rawData, width, height);
    }

    /**
     * Returns 0 instead of raising when conversion gives null or a frame whose length differs from
     * imageInfo, and calls the native scorer directly, skipping the histogram shortcut of
     * rawDataQuality.
     */
    public int bmpDataQuality(byte[] bmpData) throws TrustFingerException {
        if (bmpData == null) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        int quality = 0;
        byte[] rawData = this.bmp2Raw(bmpData);
        if (rawData != null) {
            if (rawData.length == this.imageInfo.getWidth() * this.imageInfo.getHeight()) {
                quality = this.rawDataQualityNative(rawData, this.imageInfo.getWidth(), this.imageInfo.getHeight(), this.imageInfo.getResolution());
            }
        }

        return quality;
    }

    /**
     * Sets the same native threshold that multiFingerCapture sets from MultiFingerParam.
     */
    private void applyMultiQualityThreshold(int threshold) {
        setMulitQualityTh(threshold);
    }

    /**
     * Writes a fixed 16-byte command and reads up to 20 bytes of reply, each with a 1000 ms
     * timeout; the reply is not inspected.
     */
    private void sendInitPacket() {
        byte[] writeBuffer = new byte[]{-1, -86, 2, 0, 12, -4, 0, 14, 0, 0, 0, -4, 0, 0, 0, 0};
        byte[] readBuffer = new byte[20];
        this.driver.writeBytes(connection, writeEndpoint, writeBuffer, 1000);
        this.driver.readBytes(connection, readEndpoint, readBuffer, 1000);
    }

    public byte[] sendAndReceiveData(@Nullable byte[] writeData, int writeTimeout, int readTimeout) {
        byte[] readBuffer;
        handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        this.sendInitPacket();
        try {
            // Null or empty input skips the write and returns an empty array; readTimeout of 0 or
            // less means write only, also returning an empty array.
            if (writeData == null || writeData.length == 0) {
                readBuffer = new byte[0];
            } else {
                this.driver.writeBytes(connection, writeEndpoint, writeData, writeTimeout);
                if (readTimeout > 0) {

                    byte[] tmpData = new byte[64];
                    this.driver.readBytes(connection, readEndpoint, tmpData, readTimeout);
                    // The first 64-byte chunk holds the payload length as the int at offset 6, and
                    // headerLength is added to get the full reply. For example, a length field of
                    // 100 gives 114 bytes: 64 come from the first chunk and a second read fetches
                    // the other 50.
                    int n2 = CommonUtil.bytesToInt(tmpData, 6);
                    int realLength = n2 + this.headerLength;
                    readBuffer = new byte[realLength];
                    if (realLength <= tmpData.length) {
                        System.arraycopy(tmpData, 0, readBuffer, 0, realLength);
                    } else {
                        byte[] tmpData2 = new byte[realLength - tmpData.length];
                        this.driver.readBytes(connection, readEndpoint, tmpData2, readTimeout);
                        System.arraycopy(tmpData, 0, readBuffer, 0, tmpData.length);
                        System.arraycopy(tmpData2, 0, readBuffer, tmpData.length, realLength - tmpData.length);
                    }
                } else {
                    readBuffer = new byte[0];
                }
            }
        } catch (Throwable e) {
            // Any throwable during transfer ends in an empty array rather than an exception.
            e.printStackTrace();
            readBuffer = new byte[0];
        }
        return readBuffer;
    }

    /**
     * Closes one slot in USB host mode: selects it, either resets it through the driver or closes
     * its connection, and frees the slot. In libusb mode the index is ignored and all slots are
     * dropped. opened ends false either way, so setDeviceIndex has to choose another scanner
     * before further checked calls.
     */
    public void close(int deviceIndex) throws TrustFingerException {
        synchronized (this) {
            captureType = 0;
            if(!getSwitchToLibusb()) {
                // If setDeviceIndex rejects the index it clears opened and keeps the previous
                // fields, so the checks below then reach DEVICE_ALREADY_CLOSED, or
                // DEVICE_NOT_OPENED when usbDevice is already null.
                setDeviceIndex(deviceIndex);
                if (usbDevice != null) {
                    if (connection != null) {
                        if (opened.get()) {
                            // Product 4148 is reset through the driver instead of having its
                            // connection closed here.
                            if (productId == 4148) {
                                driver.reset();
                            } else {
                                connection.close();
                            }
                            deleteDeviceIndex(deviceIndex);
                        } else {
                            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_ALREADY_CLOSED.toCode()));
                        }
                        // The field is cleared after the close; the slot's list entry was already
                        // set to null by deleteDeviceIndex.
                        connection = null;
                    } else {
                        handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
                    }
                    usbDevice = null;
                } else {
                    handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
                }
            } else {
                libUsbClose();
                this.mDevIndexManageArray.clear();
                this.mDeviceIndexUseBit = 0;
            }
            opened.set(false);
        }
    }

    /**
     * Stops any multi-finger worker first, then walks the slots in list order, making each current
     * before closing it; null slots are ones already freed by close(int). Unlike close(), the
     * interface is released before each connection closes. The list and bitmask are emptied
     * afterwards, so slot numbers restart at 0.
     */
    public void closeAll() throws TrustFingerException {
        synchronized (this) {
            captureType = 0;
            if (multiFingerProcess != null) {
                multiFingerProcess.forceStopThreadTask(true);//close退出线程
            }
            if (!getSwitchToLibusb()) {
                if (mDevIndexManageArray.size() > 0) {
                    for (int i = 0; i < mDevIndexManageArray.size(); i++) {

                        DeviceIndexManage devIndexManage = mDevIndexManageArray.get(i);
                        // a slot already closed by index
                        if (devIndexManage == null)
                            continue;
                        // Selecting the slot refreshes productId and driver, which the 4148 branch
                        // below relies on.
                        setDeviceIndex(i);
                        if (devIndexManage.getUsbDevice() != null) {
                            if (devIndexManage.getConnection() != null) {
                                if (productId == 4148) {
                                    driver.reset();
                                } else {
                                    UsbDeviceConnection connection = devIndexManage.getConnection();
                                    UsbInterface usbInterface = devIndexManage.getInterface();
                                    connection.releaseInterface(usbInterface);
                                    connection.close();
                                }
                                Log.i("TrustFingerDevice", "closeAll: index:" + i + ", close success.");
                            } else {
                                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_ALREADY_CLOSED.toCode()));
                            }
                            devIndexManage.setConnection(null);

                        } else {
                            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
                        }
                        devIndexManage.setUsbDevice(null);
                    }
                    // If a handleError call in the loop throws, this point is not reached, and the
                    // list, bitmask and opened flag keep their earlier state.
                    mDevIndexManageArray.clear();
                    mDeviceIndexUseBit = 0;
                }
            }else {
                libUsbClose();
                this.mDevIndexManageArray.clear();
                this.mDeviceIndexUseBit = 0;
            }
            opened.set(false);
        }
    }

    /**
     * Same walk as closeAll, but it neither stops the multi-finger worker nor releases each
     * interface before closing the connection.
     */
    public void close() throws TrustFingerException {
        synchronized (this) {
            captureType = 0;
            if(!getSwitchToLibusb()) {
                if (mDevIndexManageArray.size() > 0) {
                    for (int i = 0; i < mDevIndexManageArray.size(); i++) {

                        DeviceIndexManage devIndexManage = mDevIndexManageArray.get(i);
                        if (devIndexManage == null)
                            continue;
                        setDeviceIndex(i);
                        if (devIndexManage.getUsbDevice() != null) {
                            if (devIndexManage.getConnection() != null) {
                                if (productId == 4148) {
                                    driver.reset();
                                } else {
                                    devIndexManage.getConnection().close();
                                }
                                Log.i("TrustFingerDevice", "close: index:" + i + ", close success.");
                            } else {
                                handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_ALREADY_CLOSED.toCode()));
                            }
                            devIndexManage.setConnection(null);

                        } else {
                            handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
                        }
                        devIndexManage.setUsbDevice(null);
                    }
                    mDevIndexManageArray.clear();
                    mDeviceIndexUseBit = 0;
                }
            }else {
                libUsbClose();
                this.mDevIndexManageArray.clear();
                this.mDeviceIndexUseBit = 0;
            }
            opened.set(false);
        }
    }

    @SuppressLint("NewApi")
    public boolean openDeviceStatus() {
        // Returns false without calling the driver when no UsbDevice is current, as in libusb
        // mode; otherwise the driver claims the current interface using the device's serial
        // number, product id and vendor id.
        boolean status = false;
        if (usbDevice != null) {
            status = this.driver.claimInterface(this.connection, this.usbInterface, usbDevice.getSerialNumber(), usbDevice.getProductId(), usbDevice.getVendorId());
        }
        return status;
    }

    /**
     * The native matcher works out both template formats itself; the other overload passes
     * explicit format codes. A nonzero error goes to handleError, so a returned result always
     * carries the success code.
     */
    public VerifyResult verify(SecurityLevel securityLevel, byte[] template1, byte[] template2) throws TrustFingerException {
        if (template1 == null || template2 == null) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        VerifyResult verifyResult = this.verifyAllNative(securityLevel.getLevel(), template1, template2);
        if (verifyResult.error != TrustFingerException.Type.SUCCESS.toCode()) {
            handleError(new TrustFingerError(verifyResult.error));
        }
        return verifyResult;
    }

    public VerifyResult verify(SecurityLevel securityLevel, byte[] template1, int format1, byte[] template2, int format2) throws TrustFingerException {
        if (template1 == null || template2 == null) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        VerifyResult verifyResult = this.verifyAllNative2(securityLevel.getLevel(), template1, format1, template2, format2);
        if (verifyResult.error != TrustFingerException.Type.SUCCESS.toCode()) {
            handleError(new TrustFingerError(verifyResult.error));
        }
        return verifyResult;
    }

    public int getLfdLevel() throws TrustFingerException {
        return lfdLevel;
    }

    public void setLfdLevel(int level) throws TrustFingerException {
        // Clamps to 0 to 5: 7 is stored as 5 and -2 as 0.
        if (level > 5) {
            this.lfdLevel = 5;
        } else if (level < 0) {
            this.lfdLevel = 0;
        } else {
            this.lfdLevel = level;
        }
    }

    /**
     * Returns the native format code for the template after a null check.
     */
    public int checkFeaFormat(byte[] template) throws TrustFingerException {
        if (template == null) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        return this.checkFeaFormatNative(template);
    }

    public boolean isOpened() {
        return opened.get();
    }

    /**
     * Passes the value to the driver's setReservedFlag unchanged, with no opened check.
     */
    public int setDeviceSpeed(int speed) {
        return driver.setReservedFlag(this, speed);
    }

    /**
     * Allocates dstWidth times dstHeight bytes and lets the native resizer fill them; the
     * destination buffer is returned.
     */
    public byte[] fixedImageSize(byte[] rawData, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        if (rawData == null || rawData.length != srcWidth * srcHeight || dstWidth <= 0 || dstHeight <= 0) {
            handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        byte[] data = new byte[dstWidth * dstHeight];
        ChangeImageSizeNative(rawData, data, srcWidth, srcHeight, dstWidth, dstHeight);
        return data;
    }

    /**
     * The Result-returning natives below hand back an error field, which the wrappers compare with
     * the SUCCESS code, and a data field holding the output bytes.
     */
    private native Result extractFeatureNative(int feByte, byte[] rawData, int width, int height, int dpi);

    private native Result extractChinaGAFeatureNative(int feByte, byte[] rawData, int width, int height, int dpi);

    private native Result extractANSIFeatureNative(int feByte, byte[] rawData, int width, int height, int dpi);

    private native Result extractIsoFeatureNative(int feByte, byte[] rawData, int width, int height, int dpi, boolean new2011);

    private native Result extractFmccFeatureNative(int feByte, byte[] rawData, int width, int height, int dpi);

    private native Result extractAllFeatureNative(int feByte, byte[] rawData, int width, int height, int dpi, int type);

    private native int verifyNative(int level, byte[] data1, byte[] data2);

    private native int verifyChinaGAFeatureNative(int level, byte[] data1, byte[] data2);

    private native int verifyANSIFeatureNative(int level, byte[] data1, byte[] data2);

    private native int verifyISOFeatureNative(int level, byte[] data1, byte[] data2);

    private native Result generalizeTemplateNative(byte[] data1, byte[] data2, byte[] data3);

    private native int rawDataQualityNative(byte[] rawData, int width, int height, int dpi);

    private native int getNFIQQualityNative(byte[] rawData, int width, int height, int dpi);

    private native byte[] bitmapToFeatureNative(byte[] bmpData, int type);

    private native VerifyResult verifyAllNative(int level, byte[] template1, byte[] template2);

    private native VerifyResult verifyAllNative2(int level, byte[] template1, int format1, byte[] template2, int format2);

    private native int checkFeaFormatNative(byte[] template);

    /**
     * format is 2 from rawToANSI and 1 from rawToISO and rawToISO_2011; rawData is a WSQ stream
     * when compressAlg is the WSQ code.
     */
    private native Result raw2ISOOrANSI(byte[] rawData, int width, int height, int fingerPos, int dpi, int unit, int compressAlg, float scale, int grayQuality, int format, boolean Iso2011);

    public native Result rawCalibrate(byte[] rawdata, int width, int height);

    public native Result rawCalibrateAuto(byte[] rawdata, byte[] sample, int width, int height);

    public native Result rawCalibrateOpencvWH(byte[] bkrawdata, int bkwidth, int bkheight, byte[] imgrawdata, int imgwidth, int imgheight);

    private native byte[] raw2Bmp(byte[] rawData, int width, int height, int dpi, int color);

    private native byte[] bmp2Raw(byte[] bmpData);

    public native byte[] convert2Raw(byte[] isoData, int width, int height, int compressAlg);

    /**
     * param2 is the source algorithm code and param3 the target, as rawToAllImage and
     * allImageToRaw pass them; the holders carry geometry and the output length.
     */
    private static native byte[] convertImage(@NonNull byte[] data, int param2, int param3, @NonNull int[] widthHolder, @NonNull int[] heightHolder, @NonNull int[] dpiHolder, @NonNull int[] lengthHolder, @NonNull double[] quality);

    /**
     * 调整图片大小.
     */
    private static native int ChangeImageSizeNative(byte[] rawData, byte[] data, int srcWidth, int srcHeight, int dstWidth, int dstHeight);

    private static native int detectImageNoise(byte[] rawData, byte[] outData, int width, int height);

    public native byte[] imgPadding(byte[] rawdata, int srcImgWidth, int srcImgHeight, int paddingWidth, int paddingHeight);

    public native Result detectFakeFingerA600Cid7000(byte[] rawData, int level, int compressAlg, int mask);
    public native Result detectFakeFingerA400(byte[] rawdata, byte[] rawdata2, int width, int height, int level);

    /**
     * Called once from the static initializer when the class loads.
     */
    private static native int initialize();

    public static native int LiveFingerInitialize();

    public native int LiveFingerFree();

    public native Result LiveFingerDetectAI(byte[] rawData, int width, int height, int sensorMode);

    public static native byte[] wsqDecodeStream(byte[] data, int length, int[] info);

    public static native byte[] wsqEncodeStream(byte[] rawData, int width, int height, double encrate, int compress, String name);

    public static native int initSegmentNative(byte[] rawData, int width, int height);

    public static native SegmentImageDesc[] SegmentImgNative(byte[] rawData, byte[] mask, int checkMask, int width, int height, int dpi, int transparent,
                                                             int[] param, int param5, int param6, int[] fp_info, int[] errcode, boolean fatherThread);

    private native int setMulitQualityTh(int th);

    public static native int initRollingNative(int width, int height);

    public static native SegmentImageDesc[] RollingImgNative(byte[] rawData, byte[] mask, int rawIndex, int param5, int[] param3, int[] param);

    public static native int QuickDeleteBackground(byte[] rawData, byte[] mask, int checkMask, int rawIndex);

    public static native int QuickDeleteBackground2(byte[] rawData, byte[] mask, int checkMask, int rawIndex, int param);
    public static native int DeviceEncodeInit(byte[] key);
    public static native int DeviceEncode(byte[] plain);
    public static native int DeviceDecodeData(byte[] plain, byte[] cipher, int i);

    /**
     * Apart from libUsbGetMatchPid, these are reached through the lock-holding wrappers near the
     * end of the class.
     */
    private native int libUsbOpenNative();
    private native int libUsbCloseNative();
    public native int libUsbGetMatchPid();
    private native int libUsbDetectNative();
    private native byte[] libUsbReadNative(byte[] buf, int timeout, int len);
    private native int libUsbWriteNative(byte[] buf, int timeout, int len);
    public native int powerOn();
    public native int powerOff();

    private native int imageHistogram(byte[] rawData);

    private native int avgGrayscale(byte[] rawData);

    private native double contrastRatio(byte[] rawData);

    private native int fingerDryWetStatus(byte[] rawData, int width, int height);

    public native boolean isWhiteImg(byte[] rawData, int width, int height);

    /**
     * Created on the first multiFingerCapture and reused afterwards; closeAll and
     * forceStopThreadTask stop its thread, and setDevReg skips its follow-up capture while it
     * reports a multi-finger run.
     */
    private MultiFingerProcess multiFingerProcess = null;
    /**
     * Added to the payload length read at offset 6 to size a whole reply in sendAndReceiveData.
     */
    private int headerLength = 14;
    /**
     * Five values written to registers 3 to 7 by setDryFingerLevel(1).
     */
    private final int[] dryFingerLevelHigh = new int[]{50, 64, 30, 72, 4};
    /**
     * Values that setDryFingerLevel(0) writes to registers 3 to 7; getDryFingerLevel overwrites
     * them with the device's current registers.
     */
    private int[] dryFingerLevelLow = new int[]{45, 64, 55, 100, 5};
    // register values read from the device, loaded on first use
    private int[] devRegValues = new int[]{50, 64, 30, 72, 4};
    /**
     * Set once the register read in adjustDryLevel or setDryFingerLevel has run; nothing in this
     * class clears it again.
     */
    private boolean devRegValuesLoaded = false;

    /**
     * For products 4147 and 4162, writes register 5 as the stored index-4 value minus level,
     * floored at 0, then captures once if the write succeeded. With the default stored value 4,
     * level 3 writes 1 and level 6 writes 0. Level 0 before any load returns at once; every path
     * returns 0 and any throwable is swallowed.
     */
    protected final int adjustDryLevel(int level) {
        if (level == 0 && !this.devRegValuesLoaded) {
            return 0;
        }
        if (this.productId == 4147 || this.productId == 4162) {
            try {
                if (!this.devRegValuesLoaded) {
                    this.devRegValues = this.getDevRegEx();
                    this.devRegValuesLoaded = true;
                }
                int value = this.devRegValues[4] - level;
                if (value < 0) {
                    value = 0;
                }
                if (this.driver.setParameter(this, 5, value) == 0) {
                    // The frame captured after the write is discarded, as setDevReg also does
                    // after a register change.
                    this.driver.getImageData(this, new int[]{0});
                }
                return 0;
            } catch (Throwable e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Only for 4147 and 4162. Sends the first LCD image index with 0 before changing registers.
     * Levels 0 and 1 write five values to registers 3 to 7; levels 2, 3 and 4 set register 5 to
     * the stored index-4 value minus 5, 10 or 15. Other levels do only the command and the
     * one-time load.
     */
    public void setDryFingerLevel(int level) {
        if (productId != 4147 && productId != 4162) {
            return;
        }
        driver.sendCommand(this, SegmentImageDesc.lcdImageShowMap[0], (byte) 0);
        if (!this.devRegValuesLoaded) {
            this.devRegValues = this.getDevRegEx();
            this.devRegValuesLoaded = true;
        }
        if (level == 0) {
            for (int i = 0; i < 5; i++) {
                // Each setDevReg call also captures one frame when no multi-finger run is active,
                // so levels 0 and 1 cause five captures.
                this.setDevReg(i + 3, this.dryFingerLevelLow[i]);
            }
            return;
        }
        if (level == 1) {
            for (int i = 0; i < 5; i++) {
                this.setDevReg(i + 3, this.dryFingerLevelHigh[i]);
            }
            return;
        }
        if (level == 2) {
            this.setDevReg(5, this.devRegValues[4] - 5);
            return;
        }
        if (level == 3) {
            this.setDevReg(5, this.devRegValues[4] - 10);
            return;
        }
        if (level == 4) {
            // Level 4 floors at 0: with the default stored value 4, 4 minus 15 is -11, so 0 is
            // written.
            int value = this.devRegValues[4] - 15;
            if (value > 0) {
                this.setDevReg(5, value);
                return;
            }
            this.setDevReg(5, 0);
        }
    }

    public void getDryFingerLevel() {
        // Also accepts 4146, which setDryFingerLevel does not; a later setDryFingerLevel(0) writes
        // back exactly the values read here.
        if (productId != 4147 && productId != 4162 && productId != 4146) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            this.dryFingerLevelLow[i] = this.getDevReg(i + 3);
        }
    }



    /**
     * Creates the worker even when it then returns, silently, because no UsbDevice or driver is
     * current, which includes libusb mode. Otherwise the missing-finger mask and the quality
     * threshold are set before the worker starts with this object and the callback.
     */
    public void multiFingerCapture(MultiFingerParam param, MultiFingerCallback callback) {

        if(multiFingerProcess==null) {
            multiFingerProcess = new MultiFingerProcess();
        }
        if (this.usbDevice == null || driver == null ) {
            Log.e("TrustFingerDevice","Device Null: device not opened!");
            return;
        }
        multiFingerProcess.setMissingFingers(this.missingFingers);
        int quality_th = param.getQualityTh();
        setMulitQualityTh(quality_th); // 设备端检测图片质量的阈值

        multiFingerProcess.multiFingerCapture(this.driver, param, this, callback);
    }

    /**
     * Stops the worker's thread if one was ever created; the device stays open.
     */
    public void forceStopThreadTask() {
        if(multiFingerProcess!=null) {
            multiFingerProcess.forceStopThreadTask(true);
        }
    }

    /**
     * 粘连指提取特征函数.
     * @param count 表示传入的指位数组的个数.
     * @param lstSegmentImg 保存指位信息.
     * @param iotype 传入的数据流类型.
     * @param failedIndices 保存提取失败的指位下标.
     * @return 提取失败的个数；iotype为0时返回-1
     */
    public int extractSegmentFeature(int count, SegmentImageDesc[] lstSegmentImg, int iotype, int[] failedIndices ){

        int ret = -1;
        // iotype selects the extractor: 1 general, 2 ISO, 12 ISO 2011, 4 ANSI, and 7 or 9 the
        // combined extractor with that type. An unlisted nonzero iotype never replaces the initial
        // Result whose error is -1, so each finger is judged against that.
        if(iotype == 0) {   //error type
            return ret;
        }else {
            Result result = new Result(-1, null);
            ret = 0;
            // lstSegmentImg needs at least count entries and failedIndices needs room for every
            // failure. Every extraction uses 500 dpi whatever the source image.
            for (int i=0;i<count;i++) {
                if(iotype== 1) {
                    result = extractFeatureNative(lstSegmentImg[i].nFingerPos, lstSegmentImg[i].pSegmentImagePtr,lstSegmentImg[i].nFingerwidth,lstSegmentImg[i].nFingerheight, 500);
                }else if(iotype == 2) {
                    result = extractIsoFeatureNative(lstSegmentImg[i].nFingerPos, lstSegmentImg[i].pSegmentImagePtr,lstSegmentImg[i].nFingerwidth,lstSegmentImg[i].nFingerheight, 500,false);
                }else if(iotype == 4) {
                    result = extractANSIFeatureNative(lstSegmentImg[i].nFingerPos, lstSegmentImg[i].pSegmentImagePtr,lstSegmentImg[i].nFingerwidth,lstSegmentImg[i].nFingerheight, 500);
                }else if(iotype == 12) {
                    result = extractIsoFeatureNative(lstSegmentImg[i].nFingerPos, lstSegmentImg[i].pSegmentImagePtr,lstSegmentImg[i].nFingerwidth,lstSegmentImg[i].nFingerheight, 500, true);
                }else if(iotype == 9) {
                    result = extractAllFeatureNative(lstSegmentImg[i].nFingerPos, lstSegmentImg[i].pSegmentImagePtr,lstSegmentImg[i].nFingerwidth,lstSegmentImg[i].nFingerheight, 500, 9);
                }else if(iotype == 7) {
                    result = extractAllFeatureNative(lstSegmentImg[i].nFingerPos, lstSegmentImg[i].pSegmentImagePtr,lstSegmentImg[i].nFingerwidth,lstSegmentImg[i].nFingerheight, 500, 7);
                }

                // On success the feature bytes and their length are stored back into the same
                // array entry. For example, with count 3 and only finger 1 failing,
                // failedIndices[0] becomes 1 and 1 is returned.
                if(result.error == TrustFingerException.Type.SUCCESS.toCode()){
                    byte[] data = (byte[])result.data;
                    lstSegmentImg[i].pFeatureData = data;
                    lstSegmentImg[i].nFeatureLength = data.length;

                }else{
                    // Failed indices are packed from the front of failedIndices in order, and ret is
                    // both the failure count and the next free position.
                    failedIndices[ret] = i;
                    ++ret;
                    Log.e("TrustFingerDevice", "extractFeature err:"+ result.error);
                }

            }
        }
        return ret;
    }


    public int downLoadLcdImageParam(byte imageIndex, byte[] rawData) {

        // Only 4147 and 4162 reach the driver; other products go to handleError, and -1 is
        // returned only if that call does not throw.
        if (this.productId != 4147 && this.productId != 4162) {
            handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
            return -1;
        }
        return driver.sendData(this,imageIndex,rawData);
    }



    public int downLoadLcdImageAndShow( byte[] rawData) {

        // Same product filter as downLoadLcdImageParam; the raw image is handed to the driver's
        // writeData.
        if (this.productId != 4147 && this.productId != 4162) {
            handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
            return -1;
        }
        return driver.writeData(this,rawData);
    }

    public int getDevReg(int index) {
        // Two filters apply: products other than 4147, 4146, 4162 and 4148 go to handleError, and
        // 4148 passes the first filter but gets 0 without touching the device. The read itself
        // goes through the driver's setThreshold with the register index.
        if (this.productId != 4147 && this.productId != 4146 && this.productId != 4162 && this.productId != 4148) {
            handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
            return -1;
        }

        if (this.productId != 4147 && this.productId != 4162 && this.productId != 4146) {
            return 0; // 其他型号没有做此功能
        }
        return driver.setThreshold(this,index);
    }

    public int setDevReg(int index, int value) {
        if (this.productId != 4147 && this.productId != 4146 && this.productId != 4162 && this.productId != 4148) {
            handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
            return -1;
        }
        // For 4148 no write happens and status stays 0, so the follow-up capture still runs.
        int status = 0;
        if(this.productId == 4147 || this.productId == 4162 || this.productId == 4146){
            status = driver.setParameter(this,index,value);
        }

        if(status==0&&this.driver!=null) {
            // The capture is skipped while the worker reports a multi-finger run, so only single
            // captures get the extra frame.
            if(multiFingerProcess==null||!multiFingerProcess.isMulitCapture()) {
                // capture once after the register has been set
                this.driver.getImageData(this, new int[]{0});
            }
        }
        return status;
    }


    /**
     * 获取手指干湿参数
     */
    public int[] getDevRegEx(){

        // Returns the driver's parameter array for 4147, 4162 and 4146, null for 4148, and goes to
        // handleError for other products. adjustDryLevel and setDryFingerLevel cache this result
        // in devRegValues.
        if (this.productId != 4147 && this.productId != 4146 && this.productId != 4162 && this.productId != 4148) {
            handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
            return null;
        }
        if (this.productId != 4147 && this.productId != 4162 && this.productId != 4146){

            return null;//其它型号没有实现该功能
        }

        return driver.getParameters(this);       // 获取指纹润湿参数

    }

    /**
     * 设置手指干湿参数
     * @param params 手指干湿设置参数 int型数组.
     */
    public int setDevRegEx(int[] params){

        if (this.productId != 4147 && this.productId != 4146 && this.productId != 4162 && this.productId != 4148) {
            handleError(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
            return -1;
        }
        // Both branches call the same driver method, readValues, with params; 4148 returns 0
        // without any call.
        int status = 0;
        if(this.productId == 4147 || this.productId == 4162){
            status = driver.readValues(this,params);
        }else if(this.productId == 4146){

            status = driver.readValues(this,params);
        }


        return status;
    }

    public void setMissingFingers(int mMissingFingers) {
        // Stores a ready-made bitmask directly; the list overload builds the same kind of mask
        // from positions.
        this.missingFingers = mMissingFingers;
    }
    public void setMissingFingers(List<FingerPosition> posList) {
        // A null or empty list clears the mask. Left index through left little set bit fingerPos
        // minus 3 and right index through right little set bit fingerPos minus 2; any other
        // position is ignored.
        if(posList==null||posList.isEmpty()){
            this.missingFingers = 0;  //默认全部不缺少
            return;
        }
        int missingFingers = 0;
        for (int i =0;i<posList.size();i++ ) {
            int fingerPos = posList.get(i).getPosition();
            if(fingerPos<= FingerPosition.LeftLittleFinger.getPosition() && fingerPos>= FingerPosition.LeftIndexFinger.getPosition()){
                missingFingers|= 0x1<<(fingerPos-3);
            }else if(fingerPos<= FingerPosition.RightLittleFinger.getPosition() && fingerPos>= FingerPosition.RightIndexFinger.getPosition()){
                missingFingers|= 0x1<<(fingerPos-2);
            }
        }
        this.missingFingers = missingFingers;
    }
    /**
     * Serialises libusb native calls made through the wrappers below; being reentrant, it lets
     * libUsbInit run detect and open under one hold.
     */
    private Lock usbLock = new ReentrantLock();
    /**
     * Detects and then opens under one lock hold; opened reflects the outcome and is returned. It
     * leaves driver and description alone, so setLibusbDeviceDriver must follow before capture.
     */
    public boolean libUsbInit() {
        usbLock.lock();
        int ret = libUsbDetectNative();
        if (ret == TrustFingerException.Type.SUCCESS.toCode()) {
            ret = libUsbOpenNative();
            if (ret == TrustFingerException.Type.SUCCESS.toCode()) {
                opened.set( true);
            } else {
                opened.set( false);
            }
        } else {
            opened.set(false);
        }
        usbLock.unlock();
        return opened.get();
    }

    /**
     * 执行native函数：libUsbOpenNative()
     */
    public int libUsbOpen() {
        // Unlike libUsbInit, this leaves opened unchanged whatever the native call returns.
        usbLock.lock();
        int rtn = libUsbOpenNative();
        usbLock.unlock();
        return rtn;
    }

    /**
     * 执行native函数：libUsbCloseNative()
     */
    public int libUsbClose() {
        // Used by every close method in libusb mode before the slot table is cleared.
        usbLock.lock();
        int rtn = libUsbCloseNative();
        usbLock.unlock();
        return rtn;
    }

    /**
     * 执行native函数：libUsbReadNative()
     */
    public byte[] libUsbRead(byte[] buf, int timeout, int len) {
        usbLock.lock();
        byte[] rtn = libUsbReadNative(buf, timeout, len);
        usbLock.unlock();
        return rtn;
    }

    /**
     * 执行native函数：libUsbWriteNative()
     */
    public int libUsbWrite(byte[] buf, int timeout, int len) {
        usbLock.lock();
        int rtn = libUsbWriteNative(buf, timeout, len);
        usbLock.unlock();
        return rtn;
    }

    /**
     * 返回内部变量：opened
     */
    public boolean getUsbOpeneStatus(){
        return opened.get();
    }

    /**
     * 设置内部变量opened
     */
    public boolean setUsbOpeneStatus(boolean sta){
        // Overrides opened directly, bypassing the checks in setDeviceIndex and libUsbInit, and
        // returns its argument.
        opened.set(sta);
        return sta;
    }

    private boolean switchToLibusb = false;
    /**
     * 关闭所有设备后设置内部变量：switchToLibusb
     */
    public boolean setSwitchToLibusb(boolean value){
        // closeAll runs under the mode still in force, so leaving USB host mode closes every
        // registered scanner and leaving libusb mode closes the libusb handle.
        closeAll();
        this.switchToLibusb = value;
        return this.switchToLibusb;
    }
    /**
     * 返回内部变量：switchToLibusb
     */
    public boolean getSwitchToLibusb(){

        return this.switchToLibusb;
    }

    public void setLibusbDeviceDriver(TrustFingerDriver driver) {
        // The driver and productId must be set before loadDeviceDescription, which uses them.
        // productId comes from libusb rather than from a UsbDevice.
        this.driver = driver;
        this.productId = this.libUsbGetMatchPid();
        // devDescription and imageInfo are replaced, but no slot entry is added, so setDeviceIndex
        // fails in this mode and opened comes only from libUsbInit or setUsbOpeneStatus.
        this.devDescription = loadDeviceDescription();
        this.imageInfo = new ScannerImageInfo(devDescription.getImageWidth(), devDescription.getImageHeight(), devDescription.getResolution());
    }

    /**
     * 执行native函数LiveFingerInitialize
     */
    public static int algLiveFingerInitialize() {
        // Static, so it can run before any device object exists; algLiveFingerFree calls the
        // matching free on an instance.
        return LiveFingerInitialize();
    }

    /**
     * 执行native函数LiveFingerFree
     */
    public int algLiveFingerFree() {
        return LiveFingerFree();
    }
}
