package com.bridatix.asp.datamodel;

/**
 * Images with one row per burst duplicate group, from the best-priority device.
 */
public class ImageCrossDeviceTable extends MediaTable {

    private static final ImageCrossDeviceTable INSTANCE = new ImageCrossDeviceTable();

    public static ImageCrossDeviceTable getInstance() {
        return INSTANCE;
    }

    private ImageCrossDeviceTable() {
        super("image_cross_device", "CROSS_DEVICE_IMAGES", "FILES", "1");
    }
}
