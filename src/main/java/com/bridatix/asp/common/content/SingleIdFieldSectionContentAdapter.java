/*
 * Section adapter that names one id column and its cursor type, and parcels the column name after
 * all ContentResolverSectionContentAdapter fields; the query, start/stop calls and extras come
 * from that superclass.
 */
package com.bridatix.asp.common.content;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Section adapter whose rows are identified by a single column, idColumn, which defaults to "_id".
 */
public class SingleIdFieldSectionContentAdapter extends ContentResolverSectionContentAdapter<MultiColumnContentId>
{
	public static final Parcelable.Creator<SingleIdFieldSectionContentAdapter> CREATOR = new Parcelable.Creator<SingleIdFieldSectionContentAdapter>()
	{
		@Override
		public final SingleIdFieldSectionContentAdapter createFromParcel(Parcel in)
		{
			return new SingleIdFieldSectionContentAdapter(in);
		}

		@Override
		public final SingleIdFieldSectionContentAdapter[] newArray(int size)
		{
			return new SingleIdFieldSectionContentAdapter[size];
		}
	};

	private String idColumn = "_id";
	/**
	 * idType is not written to the parcel, so an adapter rebuilt from a parcel holds this default.
	 */
	private int idType = Cursor.FIELD_TYPE_INTEGER;

	protected SingleIdFieldSectionContentAdapter(Parcel in)
	{
		super(in);
		// idColumn comes after all superclass fields, matching the order in writeToParcel.
		idColumn = in.readString();
	}

	/**
	 * Both values are stored as given, with no check on idType.
	 */
	public SingleIdFieldSectionContentAdapter(String idColumn, int idType)
	{
		this.idColumn = idColumn;
		this.idType = idType;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The superclass writes first, so idColumn is last, where the Parcel constructor reads it.
		super.writeToParcel(dest, flags);
		dest.writeString(idColumn);
	}

	public final String getIdField()
	{
		return idColumn;
	}
}
