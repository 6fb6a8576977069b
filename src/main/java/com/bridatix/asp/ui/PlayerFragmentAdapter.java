/*
 * Shows one player fragment per row of the activity's content adapter, and keys each page by a
 * ContentId instead of its position so that a page can follow its item when rows move.
 * instantiateItem and destroyItem queue fragment adds and removes on one shared transaction, which
 * finishUpdate commits and flushes. getItemPosition maps a key back to its current row through an
 * id-to-row cache that is built lazily and dropped by notifyDataSetInvalidated. setPrimaryItem and
 * the page-change callbacks move the primary fragment, switch its menu and selection callbacks,
 * and record the selected row in the content adapter. saveState and restoreState carry fragment
 * states and live fragments across recreation, with each id encoded as Base64 parcel bytes.
 */
package com.bridatix.asp.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentId;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Log;

import java.util.HashMap;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

class PlayerFragmentAdapter extends PagerAdapterEx implements ViewPagerEx.OnPageChangeListener {
	private static final String TAG = "mfl_PlayerFragmentAdapter";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	private final FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction = null;

	private final PlayerActivity mActivity;
	private final ContentAdapter<ContentId> mContentAdapter;

	/**
	 * Holds fragment states captured when a page is destroyed or the adapter saves state; they are
	 * applied as initial state if a fragment for the same id is created again.
	 */
	private final HashMap<ContentId, Fragment.SavedState> mSavedState = new HashMap<ContentId, Fragment.SavedState>();
	/**
	 * Holds the live fragments keyed by content id. The pager only ever holds the key, so every
	 * callback resolves its fragment through this map.
	 */
	private final HashMap<ContentId, PlayerFragment> mFragments = new HashMap<ContentId, PlayerFragment>();
	/**
	 * Maps id to row; null means stale. getItemPosition rebuilds it for all live keys, and
	 * instantiateItem starts an empty one.
	 */
	private HashMap<ContentId, Integer> mIdsToPositionMap = null;

	private PlayerFragment mCurrentPrimaryFragment = null;
	/**
	 * Holds the primary fragment captured when a drag starts, so that it can be told it went
	 * offscreen once scrolling goes idle on another page.
	 */
	private PlayerFragment mScrollingOffFragment = null;

	public PlayerFragmentAdapter(FragmentManager fm, PlayerActivity activity) {
		mFragmentManager = fm;
		mActivity = activity;
		mContentAdapter = activity.getContentAdapter();
	}

	/**
	 * Moves the content adapter's shared cursor as a side effect, and returns null when the move
	 * fails, for example when the position is past the count.
	 */
	private ContentId getContentIdForPosition(int position) {
		ContentId contentId = null;
		if (mContentAdapter.moveToPosition(position)) {
			contentId = mContentAdapter.instantiateId();
			contentId.setValues(mContentAdapter);
		}
		return contentId;
	}

	@Override
	public int getItemPosition(Object object, int pagerPosition) {
		ContentId id = (ContentId) object;
		if (id == null) {
			// position none
			return POSITION_NONE;
		}

		if (mIdsToPositionMap == null) {
			// Looks up rows for every live key in one call per invalidation instead of searching
			// row by row.
			mIdsToPositionMap = mContentAdapter.getIdIndexes(mFragments.keySet());
		}

		int result;
		Integer mapFound = mIdsToPositionMap.get(id);
		if (mapFound != null) {
			result = mapFound;
		} else {
			ContentId selectedContentId = mContentAdapter.getSingleSelectedId();
			if (id.equals(selectedContentId)) {
				result = mContentAdapter.getSingleSelectedRow();
			} else {
				result = mContentAdapter.getRowOfId(id);
			}
		}

		if (result < 0) {
			result = POSITION_NONE;
		} else {
			PlayerFragment foundFrag = mFragments.get(id);
			if (foundFrag != null && foundFrag.mCurrentIndex != result) {
				foundFrag.mCurrentIndex = result;
				mIdsToPositionMap.put(id, result);
			}
			// the pager is already at this position, so report it as unchanged
			if (pagerPosition == result) {
				result = POSITION_UNCHANGED;
			}
		}

		return result;
	}

	/**
	 * Returns null when the position has no row or no live fragment.
	 */
	public PlayerActivity.PlayerInterface getItemAt(int position) {
		final ContentId contentId = getContentIdForPosition(position);
		return mFragments.get(contentId);
	}

	public PlayerActivity.PlayerInterface getCurrentItem() {
		return mCurrentPrimaryFragment;
	}

	/**
	 * Returns -1 when no page is primary.
	 */
	public int getCurrentItemIndex() {
		int result = -1;

		if (mCurrentPrimaryFragment != null) {
			result = mCurrentPrimaryFragment.getCurrentIndex();
		}

		return result;
	}

	@Override
	public void startUpdate(ViewGroup container) {
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ContentId contentId = getContentIdForPosition(position);
		if (contentId == null) {
			return null;
		}

		if (mIdsToPositionMap == null) {
			mIdsToPositionMap = new HashMap<ContentId, Integer>();
		}

		final PlayerFragment fragment;

		PlayerFragment foundFragment = mFragments.get(contentId);
		if (foundFragment != null) {
			fragment = foundFragment;
			fragment.mCurrentIndex = position;
			mIdsToPositionMap.put(contentId, position);
		} else {
			if (mCurTransaction == null) {
				mCurTransaction = mFragmentManager.beginTransaction();
			}

			fragment = createItem(position);
			if (LOG_LEVEL.value() >= Log.VERBOSE) Log.v(TAG, "Adding item #" + position + ": f=" + fragment);

			if (fragment == null) {
				return null;
			}

			Fragment.SavedState savedState = mSavedState.get(contentId);
			if (savedState != null) {
				// The initial saved state must be set before the fragment is added.
				fragment.setInitialSavedState(savedState);
			}
			// The menu stays hidden until setPrimaryItemInner makes this fragment primary.
			fragment.setMenuVisibility(false);
			mFragments.put(contentId, fragment);
			mIdsToPositionMap.put(contentId, position);
			mCurTransaction.add(container.getId(), fragment);
		}

		return contentId;
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		// Dropping the cache makes getItemPosition recompute rows after the data changes.
		mIdsToPositionMap = null;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ContentId contentId = (ContentId) object;
		PlayerFragment fragment = mFragments.get(contentId);

		if (fragment != null) {
			if (mCurTransaction == null) {
				mCurTransaction = mFragmentManager.beginTransaction();
			}

			if (LOG_LEVEL.value() >= Log.VERBOSE) Log.v(TAG, "Removing item #" + position + ": f=" + object + " v=" + fragment.getView());
			Fragment.SavedState savedState = mFragmentManager.saveFragmentInstanceState(fragment);
			if (savedState != null) {
				mSavedState.put(contentId, savedState);
			} else {
				mSavedState.remove(contentId);
			}

			mFragments.remove(contentId);
			if (mIdsToPositionMap != null) {
				mIdsToPositionMap.remove(contentId);
			}
			mCurTransaction.remove(fragment);
		}
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		ContentId id = (ContentId) object;
		PlayerFragment fragment = null;
		if (id != null) {
			fragment = mFragments.get(id);
		}
		setPrimaryItemInner(fragment, position, false);
	}

	/**
	 * Acts only when the primary fragment changes: it hides and, if its selected state is 1,
	 * unselects the old fragment, then shows the new one, points it at the row and selects it with
	 * the previous fragment. The activity's selection reason is read and cleared only on a change,
	 * and a user scroll overrides it. The row is recorded in every case, even for a null fragment.
	 */
	private void setPrimaryItemInner(PlayerFragment fragment, int position, boolean fromUser) {
		if (fragment != mCurrentPrimaryFragment) {
			if (mCurrentPrimaryFragment != null) {
				mCurrentPrimaryFragment.setMenuVisibility(false);
				if (mCurrentPrimaryFragment.getPageSelectedState() == 1) {
					mCurrentPrimaryFragment.onPageUnselected();
				}
			}
			PlayerActivity.PlayerInterface.SelectionReason selectionReason = mActivity.getAndClearSelectionReason();
			PlayerFragment lastSelectedFragment = mCurrentPrimaryFragment;
			mCurrentPrimaryFragment = fragment;
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setCursorIndex(position);
				if (fragment.getPageSelectedState() != 1) {
					fragment.onPageSelected(lastSelectedFragment, fromUser ? PlayerActivity.PlayerInterface.SelectionReason.USER_SCROLLED_PAGE : selectionReason);
				}
			}
		}

		mContentAdapter.setSingleSelectedRow(position);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			// Running pending transactions right away attaches the added fragments, so their views
			// exist when isViewFromObject compares them.
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		ContentId id = (ContentId) object;
		PlayerFragment frag = null;
		if (id != null) {
			frag = mFragments.get(id);
		}

		return frag != null && frag.getView() == view;
	}

	@Override
	public Parcelable saveState() {
		Bundle state = null;

		Set<ContentId> keySet = mFragments.keySet();
		for (ContentId key : keySet) {
			PlayerFragment f = mFragments.get(key);
			if (f != null) {
				Fragment.SavedState savedState = mFragmentManager.saveFragmentInstanceState(f);
				if (savedState == null) {
					mSavedState.remove(key);
				} else {
					mSavedState.put(key, savedState);
				}
			}
		}

		if (mSavedState.size() > 0) {
			state = new Bundle();
			Fragment.SavedState[] fss = new Fragment.SavedState[mSavedState.size()];
			ContentId[] keys = new ContentId[mSavedState.size()];
			int i = 0;
			Set<ContentId> savedKeySet = mSavedState.keySet();
			for (ContentId key : savedKeySet) {
				keys[i] = key;
				fss[i++] = mSavedState.get(key);
			}
			state.putParcelableArray("state_keys", keys);
			state.putParcelableArray("states", fss);
		}

		for (ContentId key : keySet) {
			PlayerFragment f = mFragments.get(key);
			if (f != null) {
				if (state == null) {
					state = new Bundle();
				}
				final String fragKey = "f-" + contentIdToString(key);
				mFragmentManager.putFragment(state, fragKey, f);
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state != null) {
			Bundle bundle = (Bundle) state;
			bundle.setClassLoader(loader);
			Parcelable[] fss = bundle.getParcelableArray("states");
			Parcelable[] keys = bundle.getParcelableArray("state_keys");
			mSavedState.clear();
			mFragments.clear();
			if (fss != null && keys != null && keys.length == fss.length) {
				for (int i=0; i<keys.length; ++i) {
					mSavedState.put((ContentId) keys[i], (Fragment.SavedState) fss[i]);
				}
			}
			Iterable<String> keySet = bundle.keySet();
			for (String key : keySet) {
				if (key.startsWith("f-")) {
					// Strips the two-character "f-" prefix to recover the encoded id.
					ContentId tempKey = parseContentIdFromString(key.substring(2));
					Fragment f = null;
					try {
						f = mFragmentManager.getFragment(bundle, key);
					} catch (IllegalStateException e) {
					}
					if (f instanceof PlayerFragment && tempKey != null) {
						f.setMenuVisibility(false);
						mFragments.put(tempKey, (PlayerFragment)f);
					} else {
						Log.w(TAG, "Bad fragment at key " + key);
					}
				}
			}
		}
	}

	/**
	 * Reverses contentIdToString: it decodes the Base64 with default flags, loads the bytes into a
	 * parcel and reads the ContentId with this class's loader. The parcel is recycled even if
	 * decoding throws.
	 */
	public ContentId parseContentIdFromString(String string) {
		ContentId contentId;
		Parcel parcel = Parcel.obtain();
		try {
			byte[] data = Base64.decode(string, 0);
			parcel.unmarshall(data, 0, data.length);
			contentId = parcel.readParcelable(getClass().getClassLoader());
		} finally {
			parcel.recycle();
		}
		return contentId;
	}

	public String contentIdToString(ContentId contentId) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeParcelable(contentId, 0);
			return Base64.encodeToString(parcel.marshall(), 0);
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Returns null when the position is negative, the cursor cannot move there, or the media-type
	 * column is missing. Otherwise it builds a fragment for the row's media type and initializes
	 * it with the activity's mode and first-entry flag, passing the position twice. The flag is
	 * cleared after the first fragment is built, so later fragments get false.
	 */
	private PlayerFragment createItem(int position) {
		if (LOG_LEVEL.value() <= Log.VERBOSE)
			Log.v(TAG, "Enter createItem() : position:" + position);

		PlayerFragment player = null;

		if (mContentAdapter != null && position >= 0) {
			if (!mContentAdapter.moveToPosition(position)) {
				if (LOG_LEVEL.value() <= Log.ERROR) {
					Exception e = new Exception("Invalid cursor move: " + position);
					Log.e(TAG, "::getItem: cursor position does not exist: " + position, e);
				}
			} else {
				final int mediaTypeIndex = mContentAdapter.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);

				if (mediaTypeIndex == -1) {
					if (LOG_LEVEL.value() <= Log.ERROR) {
						Exception e = new Exception("Invalid column index.");
						Log.e(TAG, "::getItem: (media_type) column does not exist.", e);
					}
				} else {
					int mediaType = mContentAdapter.getInt(mediaTypeIndex);
					player = getFragmentForMediaType(mediaType);

					if (player != null) {
						player.initialize(mActivity.getPlayerMode(), mActivity.getFirstEntry(), position, position);
						mActivity.setFirstEntry(false);
					}
				}
			}
		}

		return player;
	}

	/**
	 * Unmatched media types return null, so that row gets no page. A video uses the local player
	 * unless the activity has a remote device id, in which case the DLNA player receives the
	 * selected device under "PLAYER_SELECTED_DEVICE".
	 */
	private PlayerFragment getFragmentForMediaType(int mediaType) {
		if (LOG_LEVEL.value() <= Log.VERBOSE)
			Log.v(TAG, "Enter ::getFragmentForMediaType() : mediaType" + mediaType);

		PlayerFragment player = null;

		switch (mediaType) {
			case FileColumns.MEDIA_TYPE_IMAGE:
				player = new PhotoPlayerFragment();
				break;

			case FileColumns.MEDIA_TYPE_AUDIO:
				player = new MusicPlayerFragment();
				break;

			case FileColumns.MEDIA_TYPE_VIDEO:
				if (StringUtils.isEmpty(mActivity.getRemoteDeviceId())) {
					player = new VideoPlayerFragment();
				} else {
					player = new DLNAVideoPlayerFragment();
					// set deviceID
					Bundle b = new Bundle();
					if (LOG_LEVEL.value() <= Log.VERBOSE)
						Log.v(TAG, "Enter ::getFragmentForMediaType() : deviceId" + mActivity.getSelectedDeviceId());

					b.putInt("PLAYER_SELECTED_DEVICE", mActivity.getSelectedDeviceId());
					player.setArguments(b);
				}
				break;

			case 15:
				player = new DocumentPlayerFragment();
				break;

			default:
				break;
		}

		return player;
	}

	@Override
	public int getCount() {
		// Returns 0 when there is no content adapter.
		return mContentAdapter != null ? mContentAdapter.getCount() : 0;
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		PlayerFragment fragment = (PlayerFragment) getItemAt(position);
		if (fragment != null) {
			fragment.onPageScrolled(offset, offsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position, int oldPosition, boolean isUserScrollTouch) {
		PlayerFragment fragment = (PlayerFragment) getItemAt(position);

		mActivity.setPagerSwitching(true);
		setPrimaryItemInner(fragment, position, isUserScrollTouch);
		if (mActivity != null) {
			mActivity.getCaptionSyncLayout().setVisibility(View.GONE);
			mActivity.getCaptionSyncSeekbar().setProgress(mActivity.getCaptionSyncSeekbar().getMax()/2); // set initial progress to center
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// 0: idle, 1: dragging
		if (state == 0) {
			if (mCurrentPrimaryFragment != null) {
				mCurrentPrimaryFragment.onPageSettled();
			}
			if (mScrollingOffFragment != null && mScrollingOffFragment != mCurrentPrimaryFragment) {
				mScrollingOffFragment.onPageOffscreen();
			}
			mScrollingOffFragment = null;
			mActivity.setPagerSwitching(false);
		} else if (state == 1) {
			mScrollingOffFragment = mCurrentPrimaryFragment;
		}
	}
}
