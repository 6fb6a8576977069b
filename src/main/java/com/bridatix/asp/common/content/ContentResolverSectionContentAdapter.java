/*
 * Runs a ContentResolver query from its own uri, projection, selection, args and sort order. start
 * and stop invoke provider methods through ContentResolver.call. The Bundle returned by the start
 * call is handed to the stop call. Query settings, call names, call args and that Bundle are all
 * parceled, in a fixed order with no version number. initContext must run before openCursor, start
 * or stop, because each of them uses the resolver.
 */
package com.bridatix.asp.common.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public abstract class ContentResolverSectionContentAdapter<T extends ContentId> extends BaseCursorWrappingSectionContentAdapter<T>
{
	/**
	 * Null until initContext.
	 */
	private ContentResolver contentResolver;
	/**
	 * Names and args for the provider calls made in start and stop. A null or empty method name
	 * skips that call.
	 */
	private String startMethod = null;
	private String startArg = null;
	private String stopMethod = null;
	private String stopArg = null;
	/**
	 * Holds what the last start call returned until stop passes it back to the provider.
	 */
	private Bundle extras = null;

	private Uri uri;
	private String[] projection;
	private String selection;
	private String[] selectionArgs;
	private String sortOrder;

	public ContentResolverSectionContentAdapter()
	{
		super();
	}

	public ContentResolverSectionContentAdapter(Parcel in)
	{
		super(in);
		// Fields are read in exactly the order writeToParcel writes them. A null or empty uri
		// string leaves uri null.
		String sUri = in.readString();
		if (StringUtils.isNotEmpty(sUri))
		{
			uri = Uri.parse(sUri);
		}
		projection = in.readStringArray();
		selection = in.readString();
		selectionArgs = in.readStringArray();
		sortOrder = in.readString();
		startMethod = in.readString();
		startArg = in.readString();
		stopMethod = in.readString();
		stopArg = in.readString();
		extras = in.readBundle();
	}

	@Override
	public final void initContext(Context activity)
	{
		super.initContext(activity);

		contentResolver = activity.getContentResolver();
	}

	/**
	 * @return true if the value was changed.
	 */
	public final boolean setUri(Uri uri)
	{
		boolean changed = false;
		// Null-safe comparison: two nulls count as equal, and it reports a change when exactly one
		// side is null or equals() fails.
		if ((uri == null && this.uri != null) || (uri != null && this.uri == null) ||
				(uri != null && !uri.equals(this.uri)))
		{
			this.uri = uri;
			changed = true;
		}
		return changed;
	}

	/**
	 * @return true if the value was changed.
	 */
	public final boolean setProjection(String[] projection)
	{
		boolean changed = false;
		if (!Arrays.equals(projection, this.projection))
		{
			this.projection = projection;
			changed = true;
		}
		return changed;
	}

	/**
	 * @return true if the value was changed.
	 */
	public final boolean setSelection(String selection)
	{
		boolean changed = false;
		if (!StringUtils.equals(this.selection, selection))
		{
			this.selection = selection;
			changed = true;
		}
		return changed;
	}

	/**
	 * @return true if the value was changed.
	 */
	public final boolean setSelectionArgs(String[] selectionArgs)
	{
		boolean changed = false;
		if (!Arrays.equals(selectionArgs, this.selectionArgs))
		{
			this.selectionArgs = selectionArgs;
			changed = true;
		}
		return changed;
	}

	/**
	 * @return true if the value was changed.
	 */
	public final boolean setSortOrder(String sortOrder)
	{
		boolean changed = false;
		if (!StringUtils.equals(sortOrder, this.sortOrder))
		{
			this.sortOrder = sortOrder;
			changed = true;
		}
		return changed;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(uri != null ? uri.toString() : null);
		dest.writeStringArray(projection);
		dest.writeString(selection);
		dest.writeStringArray(selectionArgs);
		dest.writeString(sortOrder);
		dest.writeString(startMethod);
		dest.writeString(startArg);
		dest.writeString(stopMethod);
		dest.writeString(stopArg);
		dest.writeBundle(extras);
	}

	@Override
	protected final Cursor openCursor()
	{
		// initContext must run first; contentResolver is null until then.
		return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	public final void setCalls(String startMethod, String stopMethod)
	{
		// Both args are cleared, so after this the provider calls receive a null arg.
		this.startMethod = startMethod;
		startArg = null;
		this.stopMethod = stopMethod;
		stopArg = null;
	}

	@Override
	public final void start()
	{
		if (StringUtils.isNotEmpty(startMethod))
		{
			// Replaces extras with the provider's result, including null.
			extras = contentResolver.call(uri, startMethod, startArg, null);
		}
	}

	@Override
	public final void stop()
	{
		if (StringUtils.isNotEmpty(stopMethod))
		{
			// Passes the Bundle from the last start and then drops it. A second stop without a new
			// start passes null.
			contentResolver.call(uri, stopMethod, stopArg, extras);
			extras = null;
		}
	}
}
