package com.bridatix.asp.common.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * Section adapter over the app's own media provider. Each load of the content adapter that owns it
 * runs between the provider's read lock and read unlock calls, so the section counts and the
 * content rows come from the same state of the data.
 */
public class AspReadLockableSectionContentAdapter extends SingleIdFieldSectionContentAdapter
{
	public static final Parcelable.Creator<AspReadLockableSectionContentAdapter> CREATOR = new Parcelable.Creator<AspReadLockableSectionContentAdapter>()
	{
		@Override
		public final AspReadLockableSectionContentAdapter createFromParcel(Parcel in)
		{
			return new AspReadLockableSectionContentAdapter(in);
		}

		@Override
		public final AspReadLockableSectionContentAdapter[] newArray(int size)
		{
			return new AspReadLockableSectionContentAdapter[size];
		}
	};

	protected AspReadLockableSectionContentAdapter(Parcel in)
	{
		super(in);
	}

	public AspReadLockableSectionContentAdapter(String idField, int idFieldType)
	{
		super(idField, idFieldType);
		setCalls(ASPMediaStore.CallMethods.METHOD_READ_LOCK, ASPMediaStore.CallMethods.METHOD_READ_UNLOCK);
	}
}
