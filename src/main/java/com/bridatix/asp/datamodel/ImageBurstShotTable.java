package com.bridatix.asp.datamodel;

/**
 * Images with one row per burst shot, from the best-priority device.
 */
public class ImageBurstShotTable extends MediaTable {

    private static final ImageBurstShotTable INSTANCE = new ImageBurstShotTable();

    public static ImageBurstShotTable getInstance() {
        return INSTANCE;
    }

    private ImageBurstShotTable() {
        super("image_burst_shot", "BURST_SHOT_IMAGES", "FILES", "1");
    }
}
