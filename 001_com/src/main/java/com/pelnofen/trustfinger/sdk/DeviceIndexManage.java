/*
 * Holds the USB device, connection, interface, two endpoints, driver, image info and device
 * description recorded for one scanner index. Everything arrives through the constructor and is
 * read back by getters. Each member except the index can be replaced later through its setter, so
 * the index stays fixed for the object's life.
 */
package com.pelnofen.trustfinger.sdk;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class DeviceIndexManage {

    /**
     * Has no setter, so it is fixed once constructed; the constructor always overwrites the
     * default 0.
     */
    private int deviceIndex = 0;
    private UsbDevice		 usbDevice;
    private TrustFingerDriver           driver;
    private UsbDeviceConnection		 connection;
    private UsbInterface		 usbInterface;
    /**
     * Endpoints are kept as handed in; nothing here checks that they belong to usbInterface.
     */
    private UsbEndpoint   		 readPoint;
    private UsbEndpoint  		 writePoint;
    private ScannerImageInfo	 imageInfo;
    private DeviceDescription 	 devDescription;
    /**
     * Stores every argument by reference with no null checks, so callers may pass null for handles
     * that are not yet available.
     */
    public DeviceIndexManage(int deviceIndex, UsbDevice usbDevice, TrustFingerDriver driver, UsbDeviceConnection connection,
                             UsbInterface usbInterface, UsbEndpoint readPoint, UsbEndpoint writePoint, ScannerImageInfo imageInfo,
                             DeviceDescription devDescription) {
        this.deviceIndex = deviceIndex;
        this.usbDevice = usbDevice;
        this.driver = driver;
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.readPoint = readPoint;
        this.writePoint = writePoint;
        this.imageInfo = imageInfo;
        this.devDescription = devDescription;
    }

    /*[get function area]*/
    public int getDeviceIndex() {
        return deviceIndex;
    }
    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public TrustFingerDriver getDriver() {
        return driver;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public UsbInterface getInterface() {
        return usbInterface;
    }

    public UsbEndpoint getReadPoint() {
        return readPoint;
    }

    public UsbEndpoint getWritePoint() {
        return writePoint;
    }

    public ScannerImageInfo getImageInfo() {
        return imageInfo;
    }

    public DeviceDescription getDevDescription() {
        return devDescription;
    }
    /*[get function area end]*/

    /*[set function area]*/

    public void setUsbDevice(final UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public void setDriver(final TrustFingerDriver driver) {
        this.driver = driver;
    }

    public void setConnection(final UsbDeviceConnection connection) {
        this.connection = connection;
    }

    public void setInterface(final UsbInterface usbInterface) {
        this.usbInterface = usbInterface;
    }

    public void setReadPoint(final UsbEndpoint readPoint) {
        this.readPoint = readPoint;
    }

    public void setWritePoint(final UsbEndpoint writePoint) {
        this.writePoint = writePoint;
    }

    public void setImageInfo(final ScannerImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public void setDevDescription(final DeviceDescription devDescription) {
        this.devDescription = devDescription;
    }

    /*[set function area end]*/
}
