/*
 * Identifies a row by the values of one or more named columns. Each column is typed integer,
 * stored as a Long, or string. setValues fills the values from the current cursor row, and
 * matchesCursor compares them against a row. getSelection and getSelectionArgs turn the values
 * into an SQL clause with placeholders and its args. The id is parceled under a version number.
 */
package com.bridatix.asp.common.content;

import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.bridatix.asp.common.util.CursorUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MultiColumnContentId implements ContentId
{
	public static final Parcelable.Creator<MultiColumnContentId> CREATOR = new Parcelable.Creator<MultiColumnContentId>()
	{
		@Override
		public final MultiColumnContentId createFromParcel(Parcel in)
		{
			return new MultiColumnContentId(in);
		}

		@Override
		public final MultiColumnContentId[] newArray(int size)
		{
			return new MultiColumnContentId[size];
		}
	};

	/**
	 * Three parallel arrays of equal length. Index i holds one column's name, type and current
	 * value.
	 */
	private final String[] columnNames;
	private final int[] columnTypes;
	private final Object[] values;

	/**
	 * Default id: a single integer column "_id".
	 */
	public MultiColumnContentId()
	{
		this("_id");
	}

	/**
	 * Convenience constructor for single-column IDs.
	 * Note that non-private constructors that accept arrays need to clone them.
	 */
	private MultiColumnContentId(String idColumn)
	{
		this(idColumn, Cursor.FIELD_TYPE_INTEGER);
	}

	/**
	 * Single-column id of the given cursor field type.
	 */
	public MultiColumnContentId(String idColumn, int idType)
	{
		columnTypes = new int[1];
		columnNames = new String[1];
		values = new Object[1];

		columnTypes[0] = idType;
		columnNames[0] = idColumn;
	}

	/**
	 * Constructor for multi-column IDs
	 * Note that both columnNames & columnTypes must have the same length.
	 */
	public MultiColumnContentId(String[] columnNames, int[] columnTypes)
	{
		// Rejects empty or mismatched arrays. For example, names {"a","b"} with types {INTEGER}
		// throws.
		if (columnNames.length == 0 || columnTypes.length == 0 || columnNames.length != columnTypes.length)
		{
			throw new IllegalArgumentException("Invalid length for array(s).");
		}

		// Cloned so later changes to the caller's arrays cannot alter this id.
		this.columnNames = columnNames.clone();
		this.columnTypes = columnTypes.clone();
		values = new Object[this.columnNames.length];
	}

	/**
	 * Copy constructor
	 */
	public MultiColumnContentId(MultiColumnContentId copy)
	{
		// The arrays are copied, so setValues on the copy leaves the original's values untouched.
		values = copy.values.clone();
		columnNames = copy.columnNames.clone();
		columnTypes = copy.columnTypes.clone();
	}

	protected MultiColumnContentId(Parcel in) throws BadParcelableException
	{
		int parcelVersion = in.readInt();
		// Version 3 holds a single column as type then name. Version 4 holds the type and name
		// arrays.
		if (parcelVersion < 3 || parcelVersion > 4)
		{
			throw new BadParcelableException(getClass().getName() + ": Invalid parcel version:" + parcelVersion);
		}

		if (parcelVersion < 4)
		{
			columnNames = new String[1];
			columnTypes = new int[1];
			values = new Object[1];

			columnTypes[0] = in.readInt();
			columnNames[0] = in.readString();

		}
		else
		{
			columnTypes = in.createIntArray();
			columnNames = in.createStringArray();
			values = new Object[columnTypes.length];
		}

		for (int i = 0; i < columnTypes.length; i++)
		{
			// Each value is preceded by a flag byte: 0 means null.
			boolean isValueNotNull = in.readByte() != 0;
			if (isValueNotNull)
			{
				// A type other than integer or string leaves the value null after reading the
				// flag. This matches writeToParcel, which writes nothing more for such a column.
				switch (columnTypes[i])
				{
					case Cursor.FIELD_TYPE_INTEGER:
						values[i] = in.readLong();
						break;
					case Cursor.FIELD_TYPE_STRING:
						values[i] = in.readString();
						break;
				}
			}
			else
			{
				values[i] = null;
			}
		}
	}

	@Override
	public final void setValues(Cursor cursor)
	{
		for (int i = 0; i < columnTypes.length; i++)
		{
			// For a column of any other type, the value it already held is kept.
			switch (columnTypes[i])
			{
				case Cursor.FIELD_TYPE_INTEGER:
					values[i] = CursorUtils.getLong(cursor, columnNames[i]);
					break;
				case Cursor.FIELD_TYPE_STRING:
					values[i] = CursorUtils.getString(cursor, columnNames[i]);
					break;
			}
		}
	}

	/**
	 * A convenience method for single-column IDs.
	 */
	public final Object getMediaId()
	{
		// Returns the first column's value, which is a Long for an integer column.
		return values[0];
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean retval = false;
		if (obj != null)
		{
			if (this == obj)
			{
				retval = true;
			}
			else if (obj.getClass() == this.getClass())
			{
				MultiColumnContentId other = (MultiColumnContentId) obj;
				// Compares values and column names but not types. Because of the getClass check, a
				// subclass instance never equals a base instance.
				retval = Arrays.equals(other.values, values) && Arrays.equals(other.columnNames, columnNames);
			}
		}

		return retval;
	}

	@Override
	public final boolean matchesCursor(Cursor cursor)
	{
		// Stops at the first column that differs. ObjectUtils.equals makes a stored null match a
		// null read from the cursor.
		boolean retval = true;

		for (int i = 0; i < columnTypes.length; i++)
		{
			Object o = null;
			if (columnTypes[i] == Cursor.FIELD_TYPE_INTEGER)
			{
				o = CursorUtils.getLong(cursor, columnNames[i]);
			}
			else if (columnTypes[i] == Cursor.FIELD_TYPE_STRING)
			{
				o = CursorUtils.getString(cursor, columnNames[i]);
			}

			if (ObjectUtils.equals(values[i], o))
			{
				retval = true;
			}
			else
			{
				retval = false;
				break;
			}
		}

		return retval;
	}

	@Override
	public int hashCode()
	{
		// Hashes only the values. Ids that are equal have equal values, so their hashes agree.
		HashCodeBuilder codeBuilder = new HashCodeBuilder();

		for (int i = 0; i < values.length; i++)
		{
			codeBuilder.append(values[i]);
		}
		return codeBuilder.build();
	}

	/**
	 * @return a String containing the selection to identify this object
	 * in a database.
	 */
	public final String getSelection()
	{
		// Example: names {"album_id","track"} with values {7, null} give "album_id=? AND track IS
		// NULL". getSelectionArgs then gives ["7"], in the same column order as the placeholders.
		StringBuilder sb = new StringBuilder(columnNames.length * 5);
		for (int i = 0; i < columnNames.length; i++)
		{
			if (i > 0)
			{
				sb.append(" AND ");
			}
			sb.append(columnNames[i]);

			Object value = values[i];
			if (value == null)
			{
				sb.append(" IS NULL");
			}
			else
			{
				sb.append("=?");
			}
		}
		return sb.toString();
	}

	/**
	 * @return an Array of all of the non-null values in this object, in a String format.
	 */
	public final String[] getSelectionArgs()
	{
		ArrayList<String> args = new ArrayList<String>(columnNames.length);
		for (int i = 0; i < columnNames.length; i++)
		{
			Object value = values[i];
			if (value != null)
			{
				args.add(values[i].toString());
			}
		}
		// Returns null rather than an empty array when every value is null.
		return args.size() == 0 ? null : args.toArray(new String[args.size()]);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Always writes version 4. The constructor still reads version 3.
		dest.writeInt(4);
		dest.writeIntArray(columnTypes);
		dest.writeStringArray(columnNames);

		for (int i = 0; i < columnTypes.length; i++)
		{
			boolean isValueNotNull = values[i] != null;
			dest.writeByte((byte) (isValueNotNull ? 1 : 0));
			if (isValueNotNull)
			{
				switch (columnTypes[i])
				{
					case Cursor.FIELD_TYPE_INTEGER:
						// The cast requires an integer column's value to be a Long.
						dest.writeLong((Long) values[i]);
						break;
					case Cursor.FIELD_TYPE_STRING:
						dest.writeString((String) values[i]);
						break;
				}
			}
		}
	}

	public final void setMediaId(long id)
	{
		// Only allowed when the first column is an integer column.
		if (columnTypes[0] != Cursor.FIELD_TYPE_INTEGER)
		{
			throw new IllegalArgumentException("Id type is not FIELD_TYPE_INTEGER.");
		}
		values[0] = id;
	}

	@Override
	public String toString()
	{
		StringBuilder retval = new StringBuilder();

		// Output looks like "MultiColumnContentId: _id=42,name=x".
		retval.append(this.getClass().getSimpleName()).append(": ");
		for (int i = 0; i < columnTypes.length; i++)
		{
			if (i > 0)
			{
				retval.append(',');
			}
			retval.append(columnNames[i]);
			retval.append('=');
			retval.append(values[i]);
		}

		return retval.toString();
	}
}
