package sstream.lib.covers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import sstream.lib.constants.StreamProviderConstants;
import sstream.lib.objs.Author;
import sstream.lib.objs.Image;
import sstream.lib.objs.StoryItem;

/**
 * Manager class responsible for getting the cached items for cover lock. 
 * 
 *
 */
public class CoverLockManager {
	
	private static final List<StoryItem> EMPTY_STORY_LIST = new ArrayList<StoryItem>();
	private static final CoverLockManager INSTANCE = new CoverLockManager();
	private static Context mContext;
	private static MessengerProvider mMessenger;
	private static boolean mIsStreamCompatible = false;
	
	private CoverLockManager() {
	}
	
	/**
	 * Returns the shared instance; the application context of the given context is kept
	 * and the messenger is created on first use.
	 */
	public static CoverLockManager getInstance(Context context) {
		// Only the application context is kept in the static field. It is replaced on every call,
		// but the messenger keeps the context from the first call.
		mContext = context.getApplicationContext();
		if (mMessenger != null) {
			return INSTANCE;
		} else {
			mMessenger = new MessengerProvider(mContext);
			return INSTANCE;
		}
	}
	
	/**
	 * Get cached items.
	 * 
	 * @param context of caller
	 * @param streamId which the items should come from
	 * @param number of items that caller wants.
	 * @return A list of StoryItems which represents the cached items.
	 */
	public List<StoryItem> getCoverItems(Context context, String streamId, int limit) throws IllegalArgumentException {
		// A null context or id, or any id other than the two listed ones (compared ignoring case),
		// throws.
		if (context == null || streamId == null || 
				(!("flipboard.temporary.will.change.later.news".equalsIgnoreCase(streamId)) && 
				!("flipboard.temporary.will.change.later.social".equalsIgnoreCase(streamId)))) {
			throw new IllegalArgumentException("Invalid Stream Id: " + streamId);
		}
		// A limit of zero means the default of three items. Other values go into the query as they
		// are.
		return queryStories(context, streamId, (limit == 0 ? 3/*Default value*/ : limit));
	}
	
	private List<StoryItem> queryStories(final Context context, final String streamId,
			final int limit) {
		if (streamId != null) {
			List<StoryItem> storyItems = new ArrayList<StoryItem>();
			ContentResolver contentResolver = context.getContentResolver();
			// The newest stories come first. The limit is added to the sort string, so a limit of
			// 0 gives "time_stamp DESC LIMIT 3".
			Cursor storiesCursor = contentResolver.query(StreamProviderConstants.STORY_URI, 
					StreamProviderConstants.STORY_PROJECTION, "stream_id IN(?)", 
					new String[] { streamId }, "time_stamp DESC LIMIT " + limit);
			// The provider may be unavailable, in which case no cursor is returned
			if (storiesCursor == null) {
				return storyItems;
			}
			// Columns are read by position, so their order must match STORY_PROJECTION.
			if (storiesCursor.getCount() > 0) {
				storiesCursor.moveToFirst();
				do {
					// id
					String id = storiesCursor.getString(0);
					// title
					String title = storiesCursor.getString(1);
					// url
					String url = storiesCursor.getString(2);
					// type
					String type = storiesCursor.getString(3);
					// description
					String description = storiesCursor.getString(4);
					// buttonText
					String buttonText = storiesCursor.getString(5);
					// imageLocation
					String imageLocation = storiesCursor.getString(6);
					// imageHeight
					int imageHeight = storiesCursor.getInt(7);
					// imageWidth
					int imageWidth = storiesCursor.getInt(8);
					// authorName
					String authorName = storiesCursor.getString(9);
					// authorImageLocation
					String authorImageLocation = storiesCursor.getString(10);
					// authorImageHeight
					int authorImageHeight = storiesCursor.getInt(11);
					// authorImageWidth
					int authorImageWidth = storiesCursor.getInt(12);
					// timestamp
					Timestamp time = new Timestamp(storiesCursor.getLong(13));
					// rank
					int rank = storiesCursor.getInt(14);
					// vendorExtra
					String vendorExtra = storiesCursor.getString(15);
					// entity
					Author author = null;
					Image authorImage = null;
					// An author image is kept only when an author name is present. A blank name
					// drops both the author and the image.
					if (!isStringEmptyOrNull(authorName)) {
						if (!isStringEmptyOrNull(authorImageLocation)) {
							authorImage = new Image(authorImageLocation, authorImageWidth, authorImageHeight, null);
						}
						author = new Author(authorName, authorImage);
					}
					// visuals
					Image mediaImage = null;
					// A null, empty or whitespace-only location leaves the story without a media
					// image.
					if (!isStringEmptyOrNull(imageLocation)) {
						mediaImage = new Image(imageLocation, imageWidth, imageHeight, null);
					}
					StoryItem story = new StoryItem(id, title, url, description, buttonText, 
							StoryItem.getTypeFromString(type), author, mediaImage, time.getTime(), 
							rank, vendorExtra);
					storyItems.add(story);
				} while (storiesCursor.moveToNext());
			}
			storiesCursor.close();
			return storyItems;
		}
		// This list is shared by every call that reaches here, so callers must not modify it.
		return EMPTY_STORY_LIST;
	}
	
	private boolean isStringEmptyOrNull(String string) {
		if (string == null || string.trim().length() <= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Service can use a listener to request for the most recent items from the server.
	 * 
	 */
	public void updateItemsFromSever(Context context, String streamId, StreamUpdateListener listener) {
		if (context == null || streamId == null || 
				(!("flipboard.temporary.will.change.later.news".equalsIgnoreCase(streamId)) && 
				!("flipboard.temporary.will.change.later.social".equalsIgnoreCase(streamId)))) {
			throw new IllegalArgumentException("Invalid Stream Id: " + streamId);
		}
		mMessenger.updateStoryItems(streamId, listener);
	}
	
	public boolean isSstreamAvailable() { 
		// A successful connection is remembered and later calls skip the check. A failure is not
		// remembered, so the next call tries again.
		if (!mIsStreamCompatible) {
			if (mMessenger.connectServer()) {
				MessengerProvider.disconnectServer();
				mIsStreamCompatible = true;
			} else {
				return false;
			}
		}
		return mIsStreamCompatible;
	}
}
