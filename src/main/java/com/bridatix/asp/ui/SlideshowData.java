/*
 * Carries a slideshow's image list, selected index and remote device id between components as a
 * Parcelable. writeToParcel writes the index, the array length and the device id, then four fields
 * for each MediaInfo. The private Parcel constructor reads them back in exactly that order and
 * uses the length to size the array, so the two methods must change together.
 */
package com.bridatix.asp.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class SlideshowData implements Parcelable {
	private int selectedImageIndex = 0;
	private int imageListSize = 0;
	private String remoteDeviceId = null;
	private MediaInfo[] imageList = null;

	private SlideshowData(Parcel in) {
		selectedImageIndex = in.readInt();
		imageListSize = in.readInt();

		remoteDeviceId = in.readString();

		// The array is sized from the length written by writeToParcel.
		imageList = new MediaInfo[imageListSize];

		for (int i = 0; i < imageListSize; i++) {
			int imageId = in.readInt();
			String mimeType = in.readString();
			String fullPath = in.readString();
			String displayName = in.readString();

			MediaInfo imageInfo = new MediaInfo(imageId, mimeType, fullPath, displayName);
			imageList[i] = imageInfo;
		}

	}

	public static final Parcelable.Creator<SlideshowData> CREATOR = new Parcelable.Creator<SlideshowData>() {
		public SlideshowData createFromParcel(Parcel in) {
			return new SlideshowData(in);
		}

		public SlideshowData[] newArray(int size) {
			return new SlideshowData[size];
		}
	};

	/**
	 * A null images array throws from clone inside setImageList.
	 */
	public SlideshowData(MediaInfo[] images, int selectedImageIndex, String remoteDeviceId) {
		this.selectedImageIndex = selectedImageIndex;
		setImageList(images);
		this.remoteDeviceId = remoteDeviceId;

		this.imageList = images;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.selectedImageIndex);
		// The real array length is written, and the reader uses it as the loop count.
		out.writeInt(imageList.length);

		out.writeString(this.remoteDeviceId);

		for (int i = 0; i < imageList.length; i++) {
			out.writeInt(imageList[i].sourceId);
			out.writeString(imageList[i].mimeType);
			out.writeString(imageList[i].fullPath);
			out.writeString(imageList[i].displayName);
		}
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds no file descriptors.
		return 0;
	}

	public int getSelectedImageIndex() {
		return selectedImageIndex;
	}

	public void setSelectedImageIndex(int selectedImageIndex) {
		this.selectedImageIndex = selectedImageIndex;
	}

	public MediaInfo[] getImageList() {
		return imageList;
	}

	/**
	 * clone copies the array but not the MediaInfo objects, which stay shared. imageListSize is
	 * kept equal to the new length.
	 */
	public void setImageList(MediaInfo[] imageList) {
		this.imageList = imageList.clone();
		this.imageListSize = this.imageList.length;
	}

	public int getImageListSize() {
		return imageListSize;
	}

	public String getRemoteDeviceId() {
		return remoteDeviceId;
	}

	public void setRemoteDeviceId(String remoteDeviceId) {
		this.remoteDeviceId = remoteDeviceId;
	}

	@Override
	public String toString() {
		return "SlideshowData [selectedImageIndex=" + selectedImageIndex + ", imageListSize=" + imageListSize
				+ ", remoteDeviceId=" + remoteDeviceId + ", imageList=" + Arrays.toString(imageList) + "]";
	}

}
