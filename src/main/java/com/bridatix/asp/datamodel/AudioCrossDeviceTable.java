package com.bridatix.asp.datamodel;

/**
 * Audio with one row per duplicate group, from the best-priority device.
 */
public class AudioCrossDeviceTable extends MediaTable {

    private static final AudioCrossDeviceTable INSTANCE = new AudioCrossDeviceTable();

    public static AudioCrossDeviceTable getInstance() {
        return INSTANCE;
    }

    private AudioCrossDeviceTable() {
        super("audio_cross_device", "CROSS_DEVICE_AUDIO", "FILES", "2");
    }
}
