/*
 * Parcelable holder for what a picture-in-picture player needs in order to return: a content
 * adapter, a back-key target and a player mode. writeToParcel and the Parcel constructor must keep
 * the same field order (adapter, target, mode), because the parcel is read back by position.
 * CREATOR is the entry point the platform uses to rebuild an instance.
 */
package com.bridatix.asp.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentId;
import com.bridatix.asp.util.PlayerConstants;

class PIPPlayerReturnContext implements Parcelable {
	private final ContentAdapter<ContentId> contentAdapter;
	private final PlayerConstants.BackKeyTargetID backKeyTarget;
	private final int playerMode;

	public PIPPlayerReturnContext(ContentAdapter<ContentId> contentAdapter, PlayerConstants.BackKeyTargetID backKeyTarget, int playerMode) {
		this.contentAdapter = contentAdapter;
		this.backKeyTarget = backKeyTarget;
		this.playerMode = playerMode;
	}
	
	public PIPPlayerReturnContext(Parcel in) {
		// Unchecked cast; the adapter is read with ContentAdapter's class loader and assumed to
		// hold ContentId items.
		contentAdapter = (ContentAdapter<ContentId>)in.readParcelable(ContentAdapter.class.getClassLoader());
		// The enum travels as a Serializable, matching writeSerializable below.
		backKeyTarget = (PlayerConstants.BackKeyTargetID)in.readSerializable();
		playerMode = in.readInt();
	}
	
	public ContentAdapter<ContentId> getContentAdapter() {
		return contentAdapter;
	}

	public PlayerConstants.BackKeyTargetID getBackKeyTarget() {
		return backKeyTarget;
	}
	
	public int getPlayerMode() {
		return playerMode;
	}

	@Override
	public int describeContents() {
		// 0 means no file descriptors are in the contents.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(contentAdapter, flags);
		dest.writeSerializable(backKeyTarget);
		dest.writeInt(playerMode);
	}

	public static final Creator<PIPPlayerReturnContext> CREATOR = new Creator<PIPPlayerReturnContext>() {

		public PIPPlayerReturnContext createFromParcel(Parcel in) {
			return new PIPPlayerReturnContext(in);
		}

		public PIPPlayerReturnContext[] newArray(int size) {
			return new PIPPlayerReturnContext[size];
		}
	};
}
