package com.bridatix.asp.datamodel;

/**
 * Documents with one row per duplicate group, from the best-priority device.
 */
public class DocumentCrossDeviceTable extends MediaTable {

    private static final DocumentCrossDeviceTable INSTANCE = new DocumentCrossDeviceTable();

    public static DocumentCrossDeviceTable getInstance() {
        return INSTANCE;
    }

    private DocumentCrossDeviceTable() {
        super("document_cross_device", "CROSS_DEVICE_DOCUMENTS", "FILES", "15");
    }
}
