/*
 * Wraps a native USB fingerprint device library that is loaded when the class is initialised.
 * OpenDeviceOnInterfaceUsbHost keeps the USB connection and interface and passes the connection's
 * file descriptor, two model file names and the model directory to native openDeviceCtx. It
 * records the result in isOpenDevice. CloseDeviceUsbHost releases the interface, closes the
 * connection and closes the native device only when that flag is set. The public rawDataCallback
 * forwards frames to any registered RawDataCallback.
 */
package com.quanotra.demo;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.util.concurrent.atomic.AtomicBoolean;

public class Scanner
{
    static {
        System.loadLibrary("OXIFAPJni");
    }

    private RawDataCallback rawDataCallback;
    /**
     * This flag is set from the result of openDeviceCtx and decides whether CloseDeviceUsbHost
     * releases anything.
     */
    private AtomicBoolean isOpenDevice = new AtomicBoolean();
    public static final int EmIndicatorLFour = 0;
    public static final int EmIndicatorRFour = 1;
    public static final int EmIndicatorBothThumb = 2;
    public static final int EmIndicatorSingle = 3;
    public static final int EmIndicatorRoll = 4;

    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbInterface mUsbInterface;

    private final long m_hDevice;
    private Object io_ctx = null;

    public void rawDataCallback(byte[] image, int imageWidth, int imageHeight, boolean isProcessImage)
    {
        // A frame is dropped without notice when no callback is registered or when the image is
        // null.
        if (null != rawDataCallback && null != image)
        {
            rawDataCallback.onRawData(image, imageWidth, imageHeight, isProcessImage);
        }
    }

    public Scanner()
    {
        m_hDevice = 0;

    }

    public void setRawDataCallback(RawDataCallback rawDataCallback)
    {
        this.rawDataCallback = rawDataCallback;
    }

    public boolean OpenDeviceOnInterfaceUsbHost (UsbDeviceConnection connection, UsbInterface usbInterface,String capabilities,int productId,int vendorId)
    {
        mUsbDeviceConnection = connection;
        mUsbInterface = usbInterface;
        boolean result = false;

        // A new context object is made on each open and cleared on close.
        io_ctx = new Object();

        // ContextHolder.getContext must already hold a Context here, because the model directory
        // is resolved from it.
        result = openDeviceCtx(io_ctx, connection.getFileDescriptor(),FileManager.onnxPlain,FileManager.onnxRoll,FileManager.getFingerDirectoryPath(ContextHolder.getContext()),capabilities,productId,vendorId,9);
        isOpenDevice.set(result);
        return result;

    }

    public void CloseDeviceUsbHost() {
        if (isOpenDevice.get())
        {
            if (mUsbDeviceConnection != null && mUsbInterface != null) {
                mUsbDeviceConnection.releaseInterface(mUsbInterface);
                mUsbDeviceConnection.close();
            }

            closeDevice();
        }
        // The context is cleared even when no device was open.
        io_ctx = null;
    }

    private native boolean openDeviceCtx(Object ctx, int fd,String onnx,String onnxRoll,String onnxPath,String capabilities,int productId,int vendorId,int isCutFp);
    private native boolean closeDevice();
    public native int startCapture(int nEmIndicator, int nCaptureTime, double nNfiq2Threshold, boolean isVideoPreview);
    public native int stopCapture();
    public native String getVersion();
    public native String readFlashData(int nId);
    public native int writeFlashData(String szName, int nId);
    public native boolean modifyDevicePid();

}
