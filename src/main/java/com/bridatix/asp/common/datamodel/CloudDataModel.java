package com.bridatix.asp.common.datamodel;

/**
 * The device list as handed to a cloud storage plugin (CloudStorageSync.setDataModel).
 */
public interface CloudDataModel {
}
