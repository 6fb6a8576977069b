/*
 * Stand-in for the SStream content SDK's sstream.lib.SStreamContentManager (the magazine app's story
 * library; not available). The magazine app that would show the stories isn't here, so the stories
 * sent are kept in this process, per stream, where the host's side can read them.
 */
package sstream.lib;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sstream.lib.objs.StoryItem;

public class SStreamContentManager {

	public static final String EXTRA_STORY_ITEM_ID = "sstream.lib.extra.STORY_ITEM_ID";

	private static final List<StoryItem> stories = new ArrayList<StoryItem>();

	/**
	 * @throws InvalidStoryItemException when the item lacks an id, stream or package, or its image
	 *             file doesn't exist
	 */
	public static void sendStoryItem(Context context, StoryItem item) throws InvalidStoryItemException {
		if (context == null || item == null) {
			throw new IllegalArgumentException("context and story item are required");
		}
		if (TextUtils.isEmpty(item.getId()) || TextUtils.isEmpty(item.getStreamId()) || TextUtils.isEmpty(item.getPackageName())) {
			throw new InvalidStoryItemException("story item needs an id, a stream id and a package name");
		}
		if (item.getImage() != null && !new File(item.getImage().getLocation()).isFile()) {
			throw new InvalidStoryItemException("story image not found: " + item.getImage().getLocation());
		}
		synchronized (stories) {
			stories.add(item);
		}
	}

	public static void deleteAllStoryItemsFromStream(Context context, String packageName, String streamId) {
		if (context == null || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(streamId)) {
			throw new IllegalArgumentException("context, package name and stream id are required");
		}
		synchronized (stories) {
			for (int i = stories.size() - 1; i >= 0; i--) {
				StoryItem item = stories.get(i);
				if (packageName.equals(item.getPackageName()) && streamId.equals(item.getStreamId())) {
					stories.remove(i);
				}
			}
		}
	}

	public static String getStoryItemIdFromIntent(Intent intent) {
		return intent.getStringExtra(EXTRA_STORY_ITEM_ID);
	}

	/**
	 * The stories of one stream, oldest first (what the magazine app would show).
	 */
	public static List<StoryItem> getStoryItems(String streamId) {
		List<StoryItem> result = new ArrayList<StoryItem>();
		synchronized (stories) {
			for (StoryItem item : stories) {
				if (item.getStreamId().equals(streamId)) {
					result.add(item);
				}
			}
		}
		return result;
	}
}
