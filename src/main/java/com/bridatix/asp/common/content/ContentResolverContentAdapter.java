/*
 * Keeps the query settings for a ContentResolver query: uri, projection, selection, args and sort
 * order. It opens cursors from them, and loadData hands that work to the executor together with a
 * load token. It watches a separate notification uri through a ContentObserver and tells listeners
 * when data at that uri changes. The observer can only be registered once initContext has supplied
 * the resolver. createFilteredAdapter copies the query settings into a new adapter and ANDs the
 * subclass's selection clause onto them. All settings, including the notification uri, are
 * parceled after the base class's fields under a version number.
 */
package com.bridatix.asp.common.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.util.Pair;

import com.samsung.android.sdk.samsunglink.SlinkMediaSet;


import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base class for ContentAdapter that is backed by an Android ContentResolver.
 */
public abstract class ContentResolverContentAdapter<T extends ContentId> 
    extends BaseCursorWrappingContentAdapter<T>
{
    /**
     * Stays null until initContext runs. While it is null, openCursor returns null and
     * registerObserver does nothing.
     */
    private ContentResolver contentResolver = null;
    private Uri notificationUri = null;
    private ContentObserver contentObserver = null;
    /**
     * True only between a registerContentObserver call and the matching unregister. It keeps the
     * same observer from being registered twice.
     */
    private boolean observing = false;
    private String sortOrder;
    private String selection;
    private String[] selectionArgs;
    
    private Uri uri;
    private String[] projection;

    protected ContentResolverContentAdapter() {
        super();
    }
    
	protected ContentResolverContentAdapter(Parcel in) throws BadParcelableException {
		super(in);
		
		// Version 1 parcels end after the sort order. Version 2 adds the notification uri. Any
		// other number is rejected before anything else is read.
		int parcelVersion = in.readInt();
		if (parcelVersion <= 0 || parcelVersion > 2) {
			throw new BadParcelableException("Invalid Parcel version: "+parcelVersion);
		}

        // A null or empty string leaves uri null. This matches writeToParcel, which writes null
        // when there is no uri.
        String sUri = in.readString();
        if (StringUtils.isNotEmpty(sUri)) {
            uri = Uri.parse(sUri);
        }
		projection = in.createStringArray();
        selection = in.readString();
        selectionArgs = in.createStringArray();
		sortOrder = in.readString();
		
		// For version 1 parcels, notificationUri keeps its null default.
		if (parcelVersion >= 2) {
		     sUri = in.readString();
		     if (StringUtils.isNotEmpty(sUri)) {
		         notificationUri = Uri.parse(sUri);
		     }
		}
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
    	
    	// This number must stay inside the 1..2 range that the Parcel constructor accepts. If
    	// fields are added, raise both together.
    	dest.writeInt(2);  // Parcel version
    	
        dest.writeString(uri != null ? uri.toString() : null);
        dest.writeStringArray(projection);
        dest.writeString(selection);
        dest.writeStringArray(selectionArgs);
        dest.writeString(sortOrder);
        // Writes "" rather than null. The reader uses isNotEmpty, so both come back as no
        // notification uri.
        if (notificationUri == null) {
            dest.writeString("");
        } else {
            dest.writeString(notificationUri.toString());
        }
    }
    
    @Override
    public void initContext(Context activity) {
        super.initContext(activity);

        contentResolver = activity.getContentResolver();
        // A notification uri set before initContext is only registered here, once the resolver is
        // known.
        registerObserver();
    }
    
    private void registerObserver()
    {
        // Registers only when all three conditions hold, so repeated calls register at most once.
        // It is called from initContext and from setNotificationUri, whichever supplies the last
        // missing piece.
        if (!observing && contentResolver != null && notificationUri != null) {
            if (contentObserver == null) {
                // Created lazily and then reused for every later registration. onChange is
                // delivered on mHandler.
                contentObserver = new ContentObserver(mHandler) {
                    @Override
                    public final void onChange(boolean selfChange) {
                        notifyListenersDataSetChanged();
                    }
                };
            }
            // The true argument means changes to descendants of notificationUri also fire
            // onChange.
            contentResolver.registerContentObserver(notificationUri, true, contentObserver);
            observing = true;
        }
    }

    private void unregisterObserver()
    {
        if (observing && contentResolver != null && contentObserver != null) {
            contentResolver.unregisterContentObserver(contentObserver);
            observing = false;
        }
    }
    
    @Override
    public synchronized void destroy() {
        super.destroy();
        // After a data change the observer stays unregistered until initContext runs again or
        // setNotificationUri gets a different uri.
        unregisterObserver();
    }

    /**
     * Set all of the query parameters at once.
     * @return true is any of the query parameters was changed.
     */
    public final boolean setQueryParams(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) 
    {
        boolean changed = false;

        // Uses |= rather than || so every setter runs even after an earlier one reports a change.
        // With ||, a changed uri would skip updating the projection.
        changed |= setUri(uri);
        changed |= setProjection(projection);
        changed |= setSelection(selection);
        changed |= setSelectionArgs(selectionArgs);
        changed |= setSortOrder(sortOrder);
        
        return changed;
    }

    /**
     * @return true if the value was changed.
     */
    public final boolean setUri(Uri uri) {
        boolean changed = false;
        // Treats two nulls as equal. It reports a change when exactly one side is null, or when
        // both are set and equals() fails.
        if ( (uri == null && this.uri != null) || (uri != null && this.uri == null) ||
                (uri != null && !uri.equals(this.uri))) {
            this.uri = uri;
            changed = true;
        }
        return changed;
    }

    /**
     * @return true if the value was changed.
     */
    public final boolean setProjection(String[] projection) {
        boolean changed = false;
        // Arrays.equals compares element by element, so a new array with the same contents counts
        // as unchanged. A changed array is stored by reference.
        if (!Arrays.equals(projection,this.projection)) {
            this.projection = projection;
            changed = true;
        }
        return changed;
    }

    /**
     * @return true if the value was changed.
     */
    public final boolean setSelection(String selection) {
        boolean changed = false;
        if (!StringUtils.equals(this.selection, selection)) {
            this.selection = selection;
            changed = true;
        }
        return changed;
    }

    public final Uri getUri() {
        return uri;
    }

    public final String[] getProjection() {
        return projection;
    }

    public final String getSelection() {
        return selection;
    }

    /**
     * @return true if the value was changed.
     */
    public final boolean setSelectionArgs(String[] selectionArgs) {
        boolean changed = false;
        if (!Arrays.equals(selectionArgs,this.selectionArgs)) {
            this.selectionArgs = selectionArgs;
            changed = true;
        }
        return changed;
    }

    public final String[] getSelectionArgs() {
        // Returns a copy, while getProjection returns the stored array itself.
        return selectionArgs != null ? selectionArgs.clone() : null;
    }

    /**
     * @return true if the value was changed.
     */
    public final boolean setSortOrder(String sortOrder) {
        boolean changed = false;
        if (!StringUtils.equals(sortOrder, this.sortOrder)) {
            this.sortOrder = sortOrder;
            changed = true;
        }
        return changed;
    }

    public final String getSortOrder() {
        return sortOrder;
    }
        
    @Override
    public void loadData() {
        // After destroy, loadData queues no query.
        if (!super.isDestroyed()) {
            super.loadData();
            
            // The token is taken on the calling thread before the task is queued, so each loadData
            // call passes its own value to doRequery.
            final int token = getAndIncrementLoadToken();
            getExecutor().execute(new Runnable() {
                @Override
                public final void run() {
                    doRequery(true, token);
                }
            });
        }
    }
    
    /**
     * Gives the clause and args for the adapter's current selection state. createFilteredAdapter
     * ANDs these onto the copied query.
     */
    protected abstract Pair<String,String[]> buildSelection();

    protected abstract ContentResolverContentAdapter<T> instantiateNewContentAdapter();
    
    @Override
    protected Cursor openCursor() {
        Cursor cursor = null;
        // Before initContext, or with no uri, no query runs and null is returned.
        if (contentResolver != null && uri != null) {
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                // Ties the cursor to the queried uri, so observers of the cursor hear about
                // changes there.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }
        return cursor;
    }
    
    /**
     * This and the next three registration methods ignore their observers. Change notices reach
     * listeners only through the observer on notificationUri.
     */
    @Override
    public void registerContentObserver(ContentObserver observer) { }

    @Override
    public void unregisterContentObserver(ContentObserver observer) { }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) { }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) { }

    @Override
    public Uri getNotificationUri() {
        return notificationUri;
    }

    /**
     * The platform's media set of the rows this adapter's query returns. An adapter without a
     * query (uri) gives a set without a uri.
     */
    @Override
    public SlinkMediaSet createMediaSet() {
        // Only the uri, selection, args and sort order are passed. The projection is not part of
        // the media set.
        return SlinkMediaSet.createFromSlinkMediaStoreQuery(uri, selection, selectionArgs, sortOrder);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        // The cr argument is ignored; the resolver from initContext is used. Setting the same uri again
        // leaves the existing registration alone.
        if (!ObjectUtils.equals(uri,notificationUri)) {
            unregisterObserver();
            this.notificationUri = uri;
            registerObserver();
        }
    }

    @Override
    public ContentAdapter<T> createFilteredAdapter(boolean enabled)
    {
        // Fields are assigned directly rather than through the setters. The projection and args
        // arrays are cloned, so the two adapters never hold the same array.
        ContentResolverContentAdapter<T> adapter = instantiateNewContentAdapter();

        adapter.uri = uri;
        if (projection != null) {
            adapter.projection = projection.clone();
        }
        adapter.selection = selection;
        if (selectionArgs != null) {
            adapter.selectionArgs = selectionArgs.clone();
        }

        adapter.sortOrder = sortOrder;

        // When not editing and not enabled, the copy keeps this query unfiltered and only inherits
        // a copy of the single selected id. Otherwise the subclass's selection narrows the query.
        if (!mIsEditing && !enabled) {
            adapter.mSingleSelectedId = copyId(mSingleSelectedId);
            
        } else {
            Pair<String,String[]> selection = buildSelection();
            
            // Example: own selection "artist=?" with args ["5"], and built "_id IN (?,?)" with
            // args ["1","2"]. The result is "(artist=?) AND (_id IN (?,?))" with args
            // ["5","1","2"]. The own args come first, matching the placeholder order.
            if (StringUtils.isEmpty(adapter.selection)) {
                adapter.selection = selection.first;
            } else if (StringUtils.isNotEmpty(selection.first)) {
                adapter.selection = "("+adapter.selection+") AND ("+selection.first+")";
            }
            
            if (ArrayUtils.isEmpty(adapter.selectionArgs)) {
                adapter.selectionArgs = selection.second;
            } else if (ArrayUtils.isNotEmpty(selection.second)) {
                adapter.selectionArgs = ArrayUtils.addAll(adapter.selectionArgs, selection.second);
            }
        }
        
        // Set directly, so the copy registers no observer until its own initContext runs.
        adapter.notificationUri = notificationUri;

        return adapter;
    }
}
