/*
 * Plain holder for one device's identifiers, image geometry, resolution and flags, filled either
 * field by field or through its constructors. The private static OFFSET_n and SIZE_n pairs
 * describe a packed byte layout of consecutive fields whose last one ends at byte 110, inside the
 * 149-byte TOTAL_LENGTH.
 */
package com.pelnofen.trustfinger.common;

public class DeviceConfig {
    public int vendorId;
    public int productId;
    public int sensorId;
    public int imageWidth;
    public int imageHeight;
    public int dpi;
    public boolean widthPadding;
    public boolean heightPadding;
    public boolean encryption;
    public String manufacturer;
    public String productName;
    public String model;

    private static int TOTAL_LENGTH = 149;
    private static int BUFFER_SIZE = 16384;
    // 偏移与长度：OFFSET_n + SIZE_n = OFFSET_(n+1)
    private static int OFFSET_0 = 0;
    private static int OFFSET_1 = 4;
    private static int OFFSET_2 = 16;
    private static int OFFSET_3 = 46;
    private static int OFFSET_4 = 58;
    private static int OFFSET_5 = 60;
    private static int OFFSET_6 = 64;
    private static int OFFSET_7 = 68;
    private static int OFFSET_8 = 88;
    private static int OFFSET_9 = 90;
    private static int OFFSET_10 = 92;
    private static int OFFSET_11 = 100;
    private static int OFFSET_12 = 102;
    private static int OFFSET_13 = 104;
    private static int OFFSET_14 = 105;
    private static int OFFSET_15 = 106;
    private static int OFFSET_16 = 107;
    private static int OFFSET_17 = 108;
    private static int OFFSET_18 = 109;
    /**
     * OFFSET_19 has no SIZE partner and marks where the one-byte field at OFFSET_18 ends: 109 + 1
     * = 110.
     */
    private static int OFFSET_19 = 110;

    /**
     * Chaining the sizes from OFFSET_0 reproduces every offset, e.g. 16 + SIZE_2 (30) = 46 and 68
     * + SIZE_7 (20) = 88, so changing one size means shifting all later offsets.
     */
    private static int SIZE_0 = 4;
    private static int SIZE_1 = 12;
    private static int SIZE_2 = 30;
    private static int SIZE_3 = 12;
    private static int SIZE_4 = 2;
    private static int SIZE_5 = 4;
    private static int SIZE_6 = 4;
    private static int SIZE_7 = 20;
    private static int SIZE_8 = 2;
    private static int SIZE_9 = 2;
    private static int SIZE_10 = 8;
    private static int SIZE_11 = 2;
    private static int SIZE_12 = 2;
    private static int SIZE_13 = 1;
    private static int SIZE_14 = 1;
    private static int SIZE_15 = 1;
    private static int SIZE_16 = 1;
    private static int SIZE_17 = 1;
    private static int SIZE_18 = 1;

    /**
     * Leaves every field at its Java default: zero, false or null.
     */
    public DeviceConfig() {
    }

    public DeviceConfig(String manufacturer, String productName, String model,
                        int vendorId, int productId, int sensorId, int imageWidth, int imageHeight, int dpi,
                        boolean widthPadding, boolean heightPadding, boolean encryption) {
        this.manufacturer = manufacturer;
        this.productName = productName;
        this.model = model;
        this.vendorId = vendorId;
        this.productId = productId;
        this.sensorId = sensorId;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.dpi = dpi;
        this.widthPadding = widthPadding;
        this.heightPadding = heightPadding;
        this.encryption = encryption;
    }

    public DeviceConfig(int vendorId, int productId, int sensorId, int imageWidth, int imageHeight, int dpi) {
        // Short form: the three strings stay null, widthPadding is true, and heightPadding and
        // encryption are false.
        this(null, null, null, vendorId, productId, sensorId, imageWidth, imageHeight, dpi, true, false, false);
    }
}
