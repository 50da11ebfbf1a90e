/*
 * Holds one scanner's self-description as a driver returns it: strings and sizes taken in through
 * Builder, then read through a few getters and the multi-line toString. Every field is set once
 * from the builder except the firmware version, which setFwVersion can replace afterwards. Two
 * public Builder constructors cover description blocks with three or six flags, and both funnel
 * into one private constructor. build hands the builder to the public DeviceDescription
 * constructor, which copies its fields one for one.
 */
package com.pelnofen.trustfinger.sdk;

/**
 * What a scanner reports about itself. Built by the drivers through {@link Builder}, in the order
 * of the scanner's description block.
 */
public class DeviceDescription {
    private final String deviceCode;
    private final String manufacturer;
    private final String productName;
    private final String productModel;
    private final String hardwareVersion;
    private final String softwareVersion;
    /**
     * The only mutable field: setFwVersion overwrites what the builder gave, and toString prints
     * the latest value.
     */
    private String fwVersion;
    private final String serialNumber;
    private final int imageWidth;
    private final int imageHeight;
    private final String sensorInfo;
    private final int deviceId;
    private final int resolution;
    /**
     * Length 3 or 6, depending on which Builder constructor made it; toString prints one line per
     * entry.
     */
    private final boolean[] flags;
    private final int reserved;

    /**
     * Fields are assigned by reference, so the flags array is the builder's own. Both public
     * Builder constructors create that array themselves, so no caller outside holds it. A null
     * builder throws NullPointerException.
     */
    public DeviceDescription(Builder builder) {
        this.deviceCode = builder.deviceCode;
        this.manufacturer = builder.manufacturer;
        this.productName = builder.productName;
        this.productModel = builder.productModel;
        this.hardwareVersion = builder.hardwareVersion;
        this.softwareVersion = builder.softwareVersion;
        this.fwVersion = builder.fwVersion;
        this.serialNumber = builder.serialNumber;
        this.imageWidth = builder.imageWidth;
        this.imageHeight = builder.imageHeight;
        this.sensorInfo = builder.sensorInfo;
        this.deviceId = builder.deviceId;
        this.resolution = builder.resolution;
        this.flags = builder.flags;
        this.reserved = builder.reserved;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getResolution() {
        return resolution;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getProductModel() {
        return productModel;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    /**
     * Writes one "Name: value" line per field in a fixed order, with no trailing newline. Flags
     * are numbered from 1, so a six-flag description prints Flag1 to Flag6, and null strings print
     * as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DeviceCode: ").append(deviceCode)
                .append("\nManufacturer: ").append(manufacturer)
                .append("\nProductName: ").append(productName)
                .append("\nProductModel: ").append(productModel)
                .append("\nHardwareVersion: ").append(hardwareVersion)
                .append("\nSoftwareVersion: ").append(softwareVersion)
                .append("\nFirmwareVersion: ").append(fwVersion)
                .append("\nSerialNumber: ").append(serialNumber)
                .append("\nImageWidth: ").append(imageWidth)
                .append("\nImageHeight: ").append(imageHeight)
                .append("\nSensor: ").append(sensorInfo)
                .append("\nDeviceId: ").append(deviceId)
                .append("\nResolution: ").append(resolution);
        for (int i = 0; i < flags.length; i++) {
            sb.append("\nFlag").append(i + 1).append(": ").append(flags[i]);
        }
        sb.append("\nReserved: ").append(reserved);
        return sb.toString();
    }

    /**
     * Collects the values in the order a driver parses them. Its fields are final, so a Builder is
     * filled once by its constructor and can build any number of descriptions, all sharing the
     * same flags array.
     */
    public static class Builder {
        private final String deviceCode;
        private final String manufacturer;
        private final String productName;
        private final String productModel;
        private final String hardwareVersion;
        private final String softwareVersion;
        private final String fwVersion;
        private final String serialNumber;
        private final int imageWidth;
        private final int imageHeight;
        private final String sensorInfo;
        private final int deviceId;
        private final int resolution;
        private final boolean[] flags;
        private final int reserved;

        public Builder(String deviceCode, String manufacturer, String productName, String productModel,
                       String hardwareVersion, String softwareVersion, String fwVersion, String serialNumber,
                       int imageWidth, int imageHeight, String sensorInfo, int deviceId, int resolution,
                       boolean flag1, boolean flag2, boolean flag3) {
            // The three-flag form fixes reserved at 0, which toString still prints.
            this(deviceCode, manufacturer, productName, productModel, hardwareVersion, softwareVersion, fwVersion,
                    serialNumber, imageWidth, imageHeight, sensorInfo, deviceId, resolution,
                    new boolean[]{flag1, flag2, flag3}, 0);
        }

        public Builder(String deviceCode, String manufacturer, String productName, String productModel,
                       String hardwareVersion, String softwareVersion, String fwVersion, String serialNumber,
                       int imageWidth, int imageHeight, String sensorInfo, int deviceId, int resolution,
                       boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
                       int reserved) {
            // The six-flag form passes reserved through unchanged.
            this(deviceCode, manufacturer, productName, productModel, hardwareVersion, softwareVersion, fwVersion,
                    serialNumber, imageWidth, imageHeight, sensorInfo, deviceId, resolution,
                    new boolean[]{flag1, flag2, flag3, flag4, flag5, flag6}, reserved);
        }

        private Builder(String deviceCode, String manufacturer, String productName, String productModel,
                        String hardwareVersion, String softwareVersion, String fwVersion, String serialNumber,
                        int imageWidth, int imageHeight, String sensorInfo, int deviceId, int resolution,
                        boolean[] flags, int reserved) {
            this.deviceCode = deviceCode;
            this.manufacturer = manufacturer;
            this.productName = productName;
            this.productModel = productModel;
            this.hardwareVersion = hardwareVersion;
            this.softwareVersion = softwareVersion;
            this.fwVersion = fwVersion;
            this.serialNumber = serialNumber;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.sensorInfo = sensorInfo;
            this.deviceId = deviceId;
            this.resolution = resolution;
            this.flags = flags;
            this.reserved = reserved;
        }

        /**
         * Each call returns a new description; changing one description's firmware version does
         * not affect another.
         */
        public DeviceDescription build() {
            return new DeviceDescription(this);
        }
    }
}
