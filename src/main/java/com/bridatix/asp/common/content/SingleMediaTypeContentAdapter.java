/*
 * A ContentResolver adapter whose ids are MultiColumnContentId, built from a configurable list of
 * id columns and types. setIdFields switches that layout and re-reads the single selection, and in
 * editing mode every multi-selection, from the cursor. buildSelection turns the selection state
 * into an SQL clause plus args, which the base class ANDs onto a filtered copy's query. The column
 * layout is parceled after the base class fields under its own version.
 */
package com.bridatix.asp.common.content;

import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.bridatix.asp.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class SingleMediaTypeContentAdapter extends ContentResolverContentAdapter<MultiColumnContentId>
{
	public static final Parcelable.Creator<SingleMediaTypeContentAdapter> CREATOR = new Parcelable.Creator<SingleMediaTypeContentAdapter>()
	{
		@Override
		public final SingleMediaTypeContentAdapter createFromParcel(Parcel in)
		{
			return new SingleMediaTypeContentAdapter(in);
		}

		@Override
		public final SingleMediaTypeContentAdapter[] newArray(int size)
		{
			return new SingleMediaTypeContentAdapter[size];
		}
	};

	/**
	 * The id layout. Every id from createId, and so from instantiateId, uses these columns.
	 */
	private String[] columnNames;
	private int[] columnTypes;

	/**
	 * Deep-copies through the copy constructor. null stays null.
	 */
	@Override
	protected MultiColumnContentId copyId(MultiColumnContentId id)
	{
		return (id == null ? null : new MultiColumnContentId(id));
	}

	@Override
	public MultiColumnContentId instantiateId()
	{
		return createId();
	}

	public SingleMediaTypeContentAdapter()
	{
		this("_id");
	}

	private SingleMediaTypeContentAdapter(String idColumn)
	{
		columnNames = new String[]{idColumn};
		columnTypes = new int[]{Cursor.FIELD_TYPE_INTEGER};
	}

	/**
	 * The arrays are cloned without a length check. The MultiColumnContentId constructor checks
	 * them when an id is created.
	 */
	public SingleMediaTypeContentAdapter(String[] columnNames, int[] columnTypes)
	{
		this.columnNames = columnNames.clone();
		this.columnTypes = columnTypes.clone();
	}

	protected SingleMediaTypeContentAdapter(Parcel in)
	{
		super(in);

		// Version 1 holds one name then one type. Version 2 holds a name array then a type array.
		int parcelVersion = in.readInt();
		if (parcelVersion <= 0 || parcelVersion > 2)
		{
			throw new BadParcelableException("Bad parcel version.");
		}

		if (parcelVersion < 2)
		{
			columnNames = new String[1];
			columnNames[0] = in.readString();
			columnTypes = new int[1];
			columnTypes[0] = in.readInt();
		}
		else
		{
			columnNames = in.readStringArray();
			columnTypes = in.createIntArray();
		}
	}

	public final boolean setIdFields(String[] columnNames, int[] columnTypes)
	{
		boolean reset = false;
		// A change in either array, compared element by element, triggers the reset.
		if (!Arrays.equals(columnNames, this.columnNames) ||
				!Arrays.equals(columnTypes, this.columnTypes))
		{
			// The new selected id takes its values from the row at position. If moveToPosition
			// fails, position becomes -1 and the id stays empty.
			mSingleSelectedId = new MultiColumnContentId(columnNames, columnTypes);
			if (position >= 0)
			{
				if (moveToPosition(position))
				{
					mSingleSelectedId.setValues(cursor);
				}
				else
				{
					position = -1;
				}
			}

			// Since we changed the format of the ID fields, we need to recalculate
			// the set of selected objects.
			if (isEditing())
			{
				// Every index from buildPositionIndex is re-read with the new layout. Indexes that
				// moveToPosition rejects are dropped, and the HashSet removes duplicates.
				IntVector indexes = buildPositionIndex();
				HashSet<MultiColumnContentId> tempSelected = new HashSet<MultiColumnContentId>(mMultiSelections.size());

				for (int i = 0; i < indexes.size(); i++)
				{
					if (moveToPosition(indexes.get(i)))
					{
						MultiColumnContentId id = new MultiColumnContentId(columnNames, columnTypes);
						id.setValues(cursor);
						tempSelected.add(id);
					}
				}
				mMultiSelections.clear();
				mMultiSelections.addAll(tempSelected);
			}

			// Stored by reference here, whereas the constructor clones.
			this.columnNames = columnNames;
			this.columnTypes = columnTypes;
			reset = true;
		}
		return reset;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		// Written after all base class fields. The Parcel constructor reads it in the same
		// position.
		dest.writeInt(2);  // Parcel version
		dest.writeStringArray(columnNames);
		dest.writeIntArray(columnTypes);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	protected final Pair<String, String[]> buildSelection()
	{
		String selection = null;
		String[] selectionArgs = null;

		if (mIsEditing)
		{
			StringBuffer sb = new StringBuffer(mMultiSelections.size() * 10 * columnNames.length);
			ArrayList<String> args = new ArrayList<String>(mMultiSelections.size() * columnNames.length);
			// Example for one column with selected ids 3 and 8: "_id IN (?,?)" with args
			// ["3","8"]. An inverse selection gives "_id NOT IN (?,?)".
			if (columnTypes.length == 1)
			{
				// special case: use an IN clause.
				sb.append(columnNames[0]);
				if (mIsInverseSelection)
				{
					/*
					 * If doing a NOT selection, we want to remove only what is in mMultiSelections.
					 */
					sb.append(" NOT");
				}
				sb.append(" IN (");
				int n = 0;
				for (MultiColumnContentId id : mMultiSelections)
				{
					if (n > 0)
					{
						sb.append(',');
					}
					sb.append('?');
					args.add(id.getMediaId().toString());
					n++;
				}
				sb.append(')');
			}
			else
			{
				/*
				 * If doing a NOT selection, we want to remove only what is in mMultiSelections.
				 */
				if (mIsInverseSelection)
				{
					sb.append("NOT ");
				}
				sb.append('(');
				// With an empty set, "(0=1)" matches no row, and its inverse "NOT (0=1)" matches
				// every row.
				if (mMultiSelections.size() == 0)
				{
					sb.append("0=1");
				}

				// In the case of a single record, let's not bother with any nested parens.
				if (mMultiSelections.size() > 1)
				{
					sb.append('(');
				}
				// Example for two ids: "((a=? AND b=?) OR (a=? AND b IS NULL))". The args are
				// collected in the same order, skipping null values.
				boolean first = true;
				for (MultiColumnContentId id : mMultiSelections)
				{
					if (!first)
					{
						sb.append(") OR (");
					}
					first = false;
					sb.append(id.getSelection());
					String[] idArgs = id.getSelectionArgs();
					if (idArgs != null)
					{
						for (int i = 0; i < idArgs.length; i++)
						{
							args.add(idArgs[i]);
						}
					}
				}
				if (mMultiSelections.size() > 1)
				{
					sb.append(')');
				}
				sb.append(')');
			}
			selection = sb.toString();
			// No args gives null rather than an empty array.
			selectionArgs = args.size() > 0 ? args.toArray(new String[args.size()]) : null;

		}
		else if (getSingleSelectedId() != null)
		{
			// When not editing, the query is filtered to the single selected id. If there is none,
			// both parts stay null and the base class leaves the query unfiltered.
			MultiColumnContentId id = getSingleSelectedId();
			selection = id.getSelection();
			selectionArgs = id.getSelectionArgs();
		}

		return new Pair<String, String[]>(selection, selectionArgs);
	}

	@Override
	protected ContentResolverContentAdapter<MultiColumnContentId> instantiateNewContentAdapter()
	{
		// The copy gets this adapter's current id layout.
		return new SingleMediaTypeContentAdapter(columnNames, columnTypes);
	}

	protected final String[] getIdFieldNamesCopy()
	{
		return columnNames.clone();
	}

	protected final int[] getIdTypesCopy()
	{
		return columnTypes.clone();
	}

	public final MultiColumnContentId createId()
	{
		// A fresh id whose values are all null until setValues or setMediaId fills them.
		return new MultiColumnContentId(columnNames, columnTypes);
	}
}
