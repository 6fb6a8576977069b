/*
 * Shows the tracks of one album, artist or genre that was picked in the first-depth music list.
 * The row layout, the header and the player sort type all depend on a sort option read from the
 * fragment arguments. onCreate reads that option and the title, builds the inner list adapter and
 * restores the base query. instantiateDefaultContentAdapter captures the base selection from the
 * adapter passed in the arguments, and prepareContentAdapter ANDs a title filter onto it. The
 * inner adapter binds rows through getView, setupCell, setupCheckbox and setupAnimation, and a
 * local broadcast receiver redraws the rows when the player state changes. Play and change-display
 * requests both end in doPlayAction, which hands a callback to MusicListFragmentHelper.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.btkeyboard.BtUtils;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.hover.BackgroundChangingHoverListener;
import com.bridatix.asp.ui.hover.EllipsizedTextViewsHoverEnabler;
import com.bridatix.asp.ui.hover.ImageHoverManager;
import com.bridatix.asp.util.IAudioPlayer;
import com.bridatix.asp.util.SPCUtils;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.util.Log;
import com.lorsavel.asp.player.IPCRemoteAudioPlayer;
import com.lorsavel.asp.player.IPlayerController;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Fragment displays the second depth of the music list
 * 
 */
public class MusicSecondDepthFragment extends MediaContentListFragment implements DLNADeviceSelectorFragment.DLNADeviceSelectorListener {

    /**
     * Parsed with valueOf from the "second_depth_sort" argument, so that string must exactly match
     * a constant name. Only GENRE, ALBUM and ARTIST change the row binding and the header; other
     * values fall through those switches.
     */
    private enum Options {
        DATE_MOD,
        ALBUM,
        ARTIST,
        GENRE,
        A_Z
    }

    private static final String TAG = "mfl_MusicSecondDepthFragment";

    private static final Logger logger = LoggerFactory.getLogger(MusicSecondDepthFragment.class);

    /**
     * Bound to the main looper so the delayed runnables posted by setupAnimation start each
     * equalizer animation on the UI thread, where the row views live.
     */
    private final Handler mAnimationDelayHandler = new Handler(Looper.getMainLooper());

    /**
     * Base WHERE clause of the first-depth query. prepareContentAdapter wraps it in parentheses
     * before ANDing a title filter, so filtering always starts again from this clause instead of
     * piling up earlier filters.
     */
    private String origSelection = null;
    /**
     * Values for the placeholders in origSelection. They are copied first into the argument list
     * so their positions line up with the base clause, which comes first in the combined
     * selection.
     */
    private String[] origSelectionArgs = null;

    /**
     * Created once in onCreate and returned by both adapter getters, so the list adapter and the
     * cursor-based adapter are the same object. It is null until onCreate runs.
     */
    private MusicAdapter mMusicAdapter;

    private static final String SAVE_STATE_ORIG_SELECTION = "SAVE_STATE_ORIG_SELECTION";
    private static final String SAVE_STATE_ORIG_SELECTION_ARGS = "SAVE_STATE_ORIG_SELECTION_ARGS";

    /**
     * Set once in onCreate from the arguments. It decides which row layout getView inflates, what
     * setupCell shows, which header setupViewState shows, and which SPC sort type is reported.
     */
    private Options sortOption;

    private void aspLog(String text) {
        Log.d(TAG, text);
    }

    @Override
    protected ContentListAdapter getContentListAdapter() {
        // Delegates to getCursorBasedContentAdapter, so overriding that getter changes both
        // results.
        return getCursorBasedContentAdapter();
    }

    @Override
    protected CursorBasedContentAdapter getCursorBasedContentAdapter() {
        return mMusicAdapter;
    }

    @Override
    protected int getMediaType() {
        // A fixed media type value handed to the base class; its meaning is defined outside this
        // class.
        return 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps sortOption, mMusicAdapter and the selection fields across
        // configuration changes. The saved-state restore below matters when the fragment is
        // rebuilt from a Bundle instead.
        setRetainInstance(true);

        // Throws IllegalArgumentException if the argument does not name a constant, and a
        // NullPointerException if it is missing.
        sortOption = Options.valueOf(getArguments().getString("second_depth_sort"));
        // Falls back to the current mTitle when no title argument is given.
        mTitle = getArguments().getString("second_depth_title", mTitle);

        mMusicAdapter = new MusicAdapter(this);

        // The getString default keeps the current value when the key is absent. The argument array
        // is only replaced when its key was actually written by onSaveInstanceState.
        if (savedInstanceState != null) {
            origSelection = savedInstanceState.getString(SAVE_STATE_ORIG_SELECTION, origSelection);
            if (savedInstanceState.containsKey(SAVE_STATE_ORIG_SELECTION_ARGS)) {
                origSelectionArgs = savedInstanceState.getStringArray(SAVE_STATE_ORIG_SELECTION_ARGS);
            }
        }

        // Registered only with the embedded player installed. onDestroy checks the same static
        // flag before unregistering, so each registration is matched by exactly one
        // unregistration.
        if (ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {
            ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(mReceiver,
                    new IntentFilter("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same keys that onCreate reads back. A null array is stored as well,
        // and containsKey then still reports the key as present.
        outState.putString(SAVE_STATE_ORIG_SELECTION, origSelection);
        outState.putStringArray(SAVE_STATE_ORIG_SELECTION_ARGS, origSelectionArgs);
    }

    /**
     * Any state-changed broadcast calls notifyDataSetChanged, which binds every visible row again,
     * so setupAnimation re-checks each row against the now-playing ids.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            aspLog("onReceive: " + intent.getAction() + " - reloading");
            // player state changed; redraw the list so the playing indicator is updated
            if (getContentListAdapter() != null) {
                getContentListAdapter().notifyDataSetChanged();
            }
        }
    };

    @Override
    protected SingleMediaTypeContentAdapter instantiateDefaultContentAdapter() {
        // The first depth passes its filtered adapter as a parcelable. Its selection and arguments
        // become the base query, so prepareContentAdapter can rebuild the filter on top of them.
        // When the argument is absent, the fields keep whatever onCreate restored.
        SingleMediaTypeContentAdapter result = (SingleMediaTypeContentAdapter) getArguments().getParcelable("mfl_CONTENT_ADAPTER");
        if (result != null) {
            origSelection = result.getSelection();
            origSelectionArgs = result.getSelectionArgs();
        }
        return result;
    }

    @Override
    protected SingleMediaTypeContentAdapter getDeleteContentAdapter(boolean groupByDevice) {
        // Works on a filtered copy of the current adapter, so changing its URI, projection and
        // notification settings for the delete query leaves the displayed list's adapter
        // untouched.
        SingleMediaTypeContentAdapter result = (SingleMediaTypeContentAdapter) getContentAdapter().createFilteredAdapter(true);

        // Clears both notification URIs on the copy, so the delete query does not watch for
        // content changes.
        result.setNotificationUri(null, null);

        // Only the All Devices view switches the URI. Genre lists query genre members, other lists
        // query the media table, and either can be grouped by device_id when the caller asks. For
        // a single device the copied URI is kept.
        if (getDevice().isAllDevicesDevice()) {
            if (sortOption == Options.GENRE) {
                if (groupByDevice) {
                    result.setUri(ASPMediaStore.Audio.Genres.Members.getGeneralGroupingUri("device_id"));
                } else {
                    result.setUri(ASPMediaStore.Audio.Genres.Members.CONTENT_URI);
                }
            } else {
                if (groupByDevice) {
                    result.setUri(ASPMediaStore.Audio.Media.getGeneralGroupingUri("device_id"));
                } else {
                    result.setUri(ASPMediaStore.Audio.Media.CONTENT_URI);
                }
            }
        }

        // no projection
        result.setProjection(null);

        // The caller receives the copy with a null projection, so the query returns every column
        // of the chosen URI.
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.music_second_depth_view, container, false);

        // Runs before the view is returned, while the list is not attached yet.
        prepareSelectAllCell();

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the framework would not pass option menu items, such as refresh, to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is given the row count at start. onDataLoaded installs it again after each
        // load because the count can change.
        if (UiUtils.isMultiSelectionSupported()) {

            ListView list = getListView();
            if (list != null) {
                super.setDefaultMultiSelectedListener(list, getContentAdapter().getCount());
            } else {
                logger.error("getListView() returns null. failed to set multi selected listener");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {
            ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected boolean onBackPressed() {
        // The base class gets the first chance. Otherwise the host is cast to ContentsActivity,
        // any other host type throws ClassCastException, and the music tab is reselected before
        // the second depth tagged "music_second" is detached. The event is then always reported as
        // handled.
        boolean handled = super.onBackPressed();
        if (!handled) {
            ContentsActivity activity = (ContentsActivity) getActivity();
            activity.setSelectedTab("music");
            activity.detachSecondDepth("music_second");
            handled = true;
        }
        return handled;
    }

    @Override
    protected MenuState isMenuVisible(int id, boolean edit, int itemCount, int editCount, boolean allDevices) {
        // Share, search, sort-by and file transfer manager are always hidden here. Send-to needs
        // exactly one selected item on All Devices (editCount 1 shows it, 2 hides it), or edit
        // mode with at least one selected item elsewhere. Play needs edit mode and a selection,
        // and refresh is shown only outside edit mode. Every other id is passed to the base class.
        switch (id) {
            case R.id.actionbutton_share:
                return MenuState.GONE;
            case R.id.actionbutton_sendto:
                return (allDevices ? (editCount == 1) : (edit && editCount > 0)) ? MenuState.VISIBLE : MenuState.GONE;
            case R.id.actionbutton_play:
                return (edit && editCount > 0) ? MenuState.VISIBLE : MenuState.GONE;
            case R.id.option_refresh:
                return !edit ? MenuState.VISIBLE : MenuState.GONE;
            case R.id.ab_item_search_id:
                return MenuState.GONE;
            case R.id.option_sortby:
                return MenuState.GONE;
            case R.id.option_file_transfer_manager:
                return MenuState.GONE;
        }
        return super.isMenuVisible(id, edit, itemCount, editCount, allDevices);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        aspLog("onOptionItemSelected: item id:" + item.getItemId() + ", name:" + item.getTitle());

        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.option_refresh:
                // a single device is asked to refresh itself; All Devices reloads the aggregated data
                if (!getDevice().isAllDevicesDevice()) {
                    // The same value of 1000 is passed to both the loading timeout and the
                    // scroll-to-top call; their units are set by the base class.
                    showLoadingTimeout(1000);
                    getDevice().broadcastDeviceRefresh(2);
                    handled = true;
                    setScrollTop(1000);
                } else {
                    setDevicePreviousNetworkMode();

                    // The scroll-to-top request and the loading indicator are set before loadData,
                    // so both take effect when the new data arrives.
                    getCursorBasedContentAdapter().scrollToTopOnDataLoad();
                    showLoading(LoadingProgressManager.FLAG_LOADING_CONTENT);
                    getContentAdapter().loadData();
                }
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String getSendToDialogFragValue() {
        return "music_second";
    }

    @Override
    protected void onPlayAction() {
        // A null forcePlay marks a plain play request. The remote id is null whenever the embedded
        // player is not installed.
        doPlayAction(getRemoteDeviceId(), null);
    }

    /**
     * forcePlay is null from onPlayAction, false when onDialogDismissed finds the remote player
     * already active on the chosen device, and true otherwise. The helper reads the current
     * selection back through the callback's getContentAdapter and isEditing.
     */
    private void doPlayAction(final String remoteDisplayId, final Boolean forcePlay) {

        new MusicListFragmentHelper().onPlayActionHelper(new MusicListFragmentHelper.HelperCallback() {
            @Override
            public void startPlayer(int start, String path, ContentAdapter<?> contentAdapter, Boolean forcePlay) {
                // Forwards to the fragment's own startPlayer, adding a fixed trailing argument of
                // 1.
                MusicSecondDepthFragment.this.startPlayer(start, path, contentAdapter, forcePlay, 1);
            }

            @Override
            public boolean isSortByGroup() {
                // Tracks here are never grouped, which is why createGroupedAudioContentAdapter
                // below can throw.
                return false;
            }

            @Override
            public boolean isEditing() {
                return MusicSecondDepthFragment.this.isEditing();
            }

            @Override
            public ContentAdapter<?> getContentAdapter() {
                return MusicSecondDepthFragment.this.getContentAdapter();
            }

            @Override
            public Activity getActivity() {
                return MusicSecondDepthFragment.this.getActivity();
            }

            @Override
            public ContentAdapter<?> createGroupedAudioContentAdapter() {
                // Reached only if the helper asks for a grouped adapter despite isSortByGroup
                // returning false.
                throw new UnsupportedOperationException();

            }
        }, remoteDisplayId, forcePlay, getDevice());
    }

    @Override
    protected void onChangeDisplayAction() {
        aspLog("onChangeDisplayAction: Change Display selected.");

        // The base class decides whether changing the display is allowed for audio players; if
        // not, nothing happens.
        if (!isChangeDisplayAllowed(IDLNADevice.DeviceType.DEVICE_AVPLAYER)) {
            return;
        }

        // if just one player, launch it directly
        String dlnaID = SPCUtils.getDlnaIDWhenDirectDMRSelectionPossible(getDevice(), ServiceLocator.get(DataModel.class)
                .getDLNADevicesByType(IDLNADevice.DeviceType.DEVICE_AVPLAYER));
        // When SPCUtils finds a single player that can be chosen directly, the dialog is skipped
        // and the id goes straight to onDialogDismissed, as if the user had picked it.
        if (dlnaID != null) {
            onDialogDismissed(dlnaID, null);
            return;
        }

        // launch the device selector
        DLNADeviceSelectorFragment newFrag = new DLNADeviceSelectorFragment();
        // With a remote device already in use, the selector also lists this device and marks the
        // current remote one. Otherwise it offers remote players only, with none marked.
        if (StringUtils.isNotBlank(getRemoteDeviceId())) {
            newFrag.setShowMyDevice(true);
            newFrag.setCurrentRemoteDLNAId(getRemoteDeviceId());
        } else {
            newFrag.setShowMyDevice(false);
            newFrag.setCurrentRemoteDLNAId(null);
        }
        newFrag.setDeviceType(IDLNADevice.DeviceType.DEVICE_AVPLAYER);
        Bundle args = new Bundle();
        // Tells the selector which fragment opened it, using the same "music_second" value that
        // the send-to flow uses.
        args.putString("sendto_diag_frag_key", getSendToDialogFragValue());

        newFrag.setArguments(args);
        // The result comes back through the DLNADeviceSelectorListener callbacks:
        // onDialogDismissed, onDialogCanceled or onDialogError.
        newFrag.show(getActivity().getFragmentManager(), "dlna_dialog");

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // -1 means there is no single selected row. In that case no menu items are added and no
        // header is set.
        int selected = getContentAdapter().getSingleSelectedRow();
        if (selected != -1) {
            super.onCreateContextMenu(menu, v, menuInfo);
            String title = getLongPressedItemString(selected);
            menu.setHeaderTitle(title);
        }
    }

    /**
     * Three frames of 200 ms each make a 600 ms cycle. Because it is not one-shot, the cycle
     * repeats until the drawable is stopped or replaced.
     */
    private AnimationDrawable createNewMusicEqAnimation() {
        AnimationDrawable result = new AnimationDrawable();
        result.addFrame(getResources().getDrawable(R.drawable.eq_animation_01_selector), 200);
        result.addFrame(getResources().getDrawable(R.drawable.eq_animation_02_selector), 200);
        result.addFrame(getResources().getDrawable(R.drawable.eq_animation_03_selector), 200);
        result.setOneShot(false);

        return result;
    }

    /**
     * Fallback thumbnails. getRandomDefaultImage cycles through all five by row position.
     */
    private final Integer[] defaultImageIDs = {
            R.drawable.d_music_b_list_l, R.drawable.d_music_db_list_l, R.drawable.d_music_g_list_l, R.drawable.d_music_lg_list_l,
            R.drawable.d_music_v_list_l
    };

    /**
     * Row positions cycle through the images; for example, position 7 gives 7 % 5 = 2. Position -1
     * is replaced with a random index in [0, 5) before the array is read, because -1 % 5 is -1 in
     * Java.
     */
    private int getRandomDefaultImage(int position) {
        int selectedResId = position % defaultImageIDs.length;
        if (position == -1) {
            Random r = new Random();
            selectedResId = r.nextInt(defaultImageIDs.length);
        }

        return defaultImageIDs[selectedResId];
    }

    /**
     * Builds the header above the track list from the adapter's first row. It runs after the base
     * class has set up the view state, and again after a long press.
     */
    @Override
    protected void setupViewState() {
        super.setupViewState();
        Cursor musicCursor = getContentAdapter();
        // show a header with the genre, or with the album art, album and artist, above the track list
        if (isTablet && getView() != null && musicCursor != null && musicCursor.moveToFirst()) {
            switch (sortOption) {
                case ALBUM:
                case ARTIST:
                    View albumArtView = getView().findViewById(R.id.album_split_view);
                    albumArtView.setVisibility(View.VISIBLE);
                    TextView musicText = (TextView) albumArtView.findViewById(R.id.music_text);
                    TextView musicSubText = (TextView) albumArtView.findViewById(R.id.music_sub_text);
                    ImageView albumArtImage = (ImageView) albumArtView.findViewById(R.id.cell_image);

                    // The fixed 50 and the two placeholder drawables are passed straight to the
                    // image loader, and the thumbnail size comes from the tablet cell dimensions.
                    SlinkImageLoaderSingleton.getInstance(getActivity()).loadImageFromCursor(
                            musicCursor,
                            albumArtImage,
                            (int) getActivity().getResources().getDimension(R.dimen.music_cell_thumb_width),
                            (int) getActivity().getResources().getDimension(R.dimen.music_cell_thumb_height),
                            50, R.drawable.d_music_v_list_l, R.drawable.d_music_v_list_l);

                    String artist = CursorUtils.getString(musicCursor, "artist");
                    artist = UiUtils.translateUnknownArtist(getActivity(), artist);
                    musicText.setSelected(true);
                    // Artist lists show only the artist and hide the second line. Album lists show
                    // the album with the artist underneath.
                    if (sortOption == Options.ARTIST) {
                        musicText.setText(artist);
                        musicSubText.setVisibility(View.GONE);
                    } else {
                        String album = CursorUtils.getString(musicCursor, "album");
                        album = UiUtils.translateUnknownAlbum(getActivity(), album);
                        musicText.setText(album);
                        musicSubText.setText(artist);
                    }
                    break;
                case GENRE:
                    View genreNameView = getView().findViewById(R.id.genre_split_view);
                    genreNameView.setVisibility(View.VISIBLE);

                    TextView genreText = (TextView) genreNameView.findViewById(R.id.genre_text);
                    TextView genreSubText = (TextView) genreNameView.findViewById(R.id.genre_sub_text);

                    String genre = CursorUtils.getString(musicCursor, "name");
                    genre = UiUtils.translateUnknownGenre(getActivity(), genre);

                    // The header's format string receives 0 and the number of tracks in the
                    // cursor.
                    Integer numTracks = musicCursor.getCount();
                    genreText.setText(genre);
                    genreSubText.setText(String.format(getResources().getString(R.string.artist_seperator_subtitle_web_storage), 0, numTracks));
                    break;
            }
        } else if (getView() != null && musicCursor != null && musicCursor.moveToFirst()) {
            View albumArtView = getView().findViewById(R.id.music_2d_split_view);
            switch (sortOption) {
                case ALBUM:
                case ARTIST:
                    albumArtView.setVisibility(View.VISIBLE);
                    ImageView albumArtImage = (ImageView) albumArtView.findViewById(R.id.picture);
                    TextView musicText = (TextView) albumArtView.findViewById(R.id.name);
                    TextView musicSubText = (TextView) albumArtView.findViewById(R.id.subname);

                    // Passing -1 picks a random fallback image each time the header is rebuilt.
                    SlinkImageLoaderSingleton.getInstance(getActivity()).loadImageFromCursor(
                            musicCursor,
                            albumArtImage,
                            (int) getActivity().getResources().getDimension(R.dimen.music_2d_main_content_img),
                            (int) getActivity().getResources().getDimension(R.dimen.music_2d_main_content_img),
                            50, R.drawable.loading_img_music, getRandomDefaultImage(-1));

                    String album = CursorUtils.getString(musicCursor, "album");
                    album = UiUtils.translateUnknownAlbum(getActivity(), album);

                    String artist = CursorUtils.getString(musicCursor, "artist");
                    artist = UiUtils.translateUnknownArtist(getActivity(), artist);

                    musicText.setText(album);
                    musicSubText.setText(artist);

                    TextView musicSubSongsText = (TextView) albumArtView.findViewById(R.id.subname_songs);
                    // Appended after the artist text with a " | " prefix, using the same format
                    // string as the tablet genre header.
                    musicSubSongsText.setText(" | "
                            + String.format(getResources().getString(R.string.artist_seperator_subtitle_web_storage), 0, musicCursor.getCount()));

                    musicText.setSelected(true);
                    break;
                default:
                    // the header is only shown for album and artist lists
                    albumArtView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getPlayerToastedPrefKey() {
        return "content_music_player_toasted";
    }

    /**
     * Returns null when the row cannot be reached, so the context menu header is then set to null.
     */
    private String getLongPressedItemString(int selected) {
        String title = null;
        if (getContentAdapter().moveToPosition(selected)) {
            title = CursorUtils.getString(getContentAdapter(), "title");
        }
        return title;
    }

    @Override
    protected void onDeleteAction(boolean useRecycleBin) {
        super.onDeleteAction(useRecycleBin);
        // Logged after the base class has run the delete, for every delete path.
        logAnalyticsDataForDeleteMusic(AnalyticsLogger.AnalyticsCategory.DELETE_CONTENTS);
    }

    /**
     * Builds "(base) AND (title filter)". For example, base "album_id=?" with args ["5"] and a
     * non-empty filter gives "(album_id=?) AND (<clause for title>)" with args ["5", <escaped
     * filter>]. When createEscapedSelection returns an empty clause, only the parenthesised base
     * and its args are kept.
     */
    @Override
    protected boolean prepareContentAdapter(String filter) {
        SingleMediaTypeContentAdapter contentAdapter = getMediaContentAdapter();
        StringBuffer selection = new StringBuffer();
        ArrayList<String> args = new ArrayList<String>(2);
        String queryFilter = UiUtils.createEscapedSelection("title", filter);

        selection.append('(').append(origSelection).append(')');
        if (origSelectionArgs != null) {
            for (String s : origSelectionArgs) {
                args.add(s);
            }
        }

        if (StringUtils.isNotEmpty(queryFilter)) {
            selection.append(" AND ").append('(').append(queryFilter).append(')');
            // The filter argument goes after the base arguments because the filter clause is
            // appended after the base clause.
            args.add(UiUtils.createEscapedSelectionArg(filter));
        }

        // The non-short-circuit |= makes sure both setters always run, and a change in either one
        // makes the method return true.
        boolean changed = contentAdapter.setSelection(selection.toString());
        changed |= contentAdapter.setSelectionArgs(args.toArray(new String[args.size()]));

        // The notification URI is pointed at the current device's media, so changes there are
        // reported to this adapter.
        contentAdapter.setNotificationUri(null, ASPMediaStore.Audio.Media.getContentUriForDevice(getDevice().getId()));
        return changed;
    }

    // ///////////////////////////////
    // MusicAdapter Class
    // ///////////////////////////////
    private class MusicAdapter extends MediaContentListAdapter {
        /**
         * Binds rows from the fragment's content adapter cursor. Its callbacks close the second
         * depth when a load comes back empty.
         */
        public MusicAdapter(MediaContentListFragment f) {
            super(f);
        }

        @Override
        protected void onContentLoaded(ContentAdapter<?> contentAdapter) {
            // Zero rows after a load, for example after the last track was deleted, closes this
            // depth. The first-depth "music" fragment is then asked to refresh so it reflects the
            // change. The interface check means no other kind of host is touched.
            if ((contentAdapter.getCount() == 0) && (getActivity() instanceof ContentsActivityInterface)) {
                final ContentsActivityInterface contentsActivity = (ContentsActivityInterface) getActivity();
                contentsActivity.setSelectedTab("music");
                contentsActivity.detachSecondDepth("music_second");
                // Notify parent fragment that we have no contents so that parent can be updated
                Fragment photoFrag = contentsActivity.getFragmentByTag("music");

                if (photoFrag instanceof CursorBasedContentListFragment) {
                    ((CursorBasedContentListFragment) photoFrag).refreshAfterDelete();
                }
            }
        }

        @Override
        public void onDataLoaded(ContentAdapter<?> contentAdapter) {
            // The multi-select listener is installed again with the new row count, because the
            // count given in onStart can be out of date after a reload.
            super.onDataLoaded(contentAdapter);
            if (UiUtils.isMultiSelectionSupported()) {

                ListView list = getListView();
                if (list != null) {
                    setDefaultMultiSelectedListener(list, contentAdapter.getCount());
                } else {
                    logger.error("getListView() returns null. failed to set multi selected listener");
                }
            }
        }

        @Override
        protected void setAllSelected(boolean flag) {
            // On select-all, each blu-ray row not yet recorded is added to the blu-ray array
            // before the base class marks every row. Deselecting all leaves that array alone here.
            if (flag) {
                int i = 0;
                Cursor cursor = getContentAdapter();
                while (i < cursor.getCount()) {
                    if (isBluRayContent(cursor, i) && !hasBluRayContentsArray(i)) {
                        setSelectedBluRayContentsArray(i);
                    }
                    i++;
                }
            }
            super.setAllSelected(flag);
        }

        /**
         * Artist and album lists use the text-only cell, so the picture-related holder fields stay
         * null for them. All other options use the cell with a picture. sortOption is fixed for
         * the fragment's life, so recycled views always come from the same layout.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            final Cursor musicCursor = getContentAdapter();

            if (convertView == null) {
                holder = new ViewHolder();
                if ((sortOption == Options.ARTIST) || (sortOption == Options.ALBUM)) {
                    convertView = getLayoutInflater().inflate(R.layout.music_content_cell_2depth_textonly, null);
                    holder.musicLayout = (RelativeLayout) convertView.findViewById(R.id.music_layout);
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.music_content_cell_2depth, null);
                    holder.musicLayout = (RelativeLayout) convertView.findViewById(R.id.music_layout);
                    holder.imageview_layout = convertView.findViewById(R.id.picture_layout);
                    holder.imageview = (ImageView) convertView.findViewById(R.id.picture);
                    holder.imageSpace = (Space) convertView.findViewById(R.id.image_spacer);

                }
                holder.separator = convertView.findViewById(R.id.separator);
                holder.separatorText = (TextView) convertView.findViewById(R.id.separator_text);
                holder.separatorImage = (ImageView) convertView.findViewById(R.id.separator_image);
                holder.lineSeparator = convertView.findViewById(R.id.line_separator);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                // Keeps the checkbox out of the focus order.
                BtUtils.disableFocus(holder.checkbox);
                holder.innerCheckbox = (ImageView) convertView.findViewById(R.id.inner_checkbox);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.subname = (TextView) convertView.findViewById(R.id.subname);
                holder.albumname = (TextView) convertView.findViewById(R.id.album_name);
                holder.length = (TextView) convertView.findViewById(R.id.song_length);
                holder.rightPanel = convertView.findViewById(R.id.right_panel);
                holder.newIcon = (ImageView) convertView.findViewById(R.id.new_icon);
                holder.playing = (ImageView) convertView.findViewById(R.id.playing);
                holder.listFocus = (ImageView) convertView.findViewById(R.id.list_focus);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A recycled holder is reset first, hiding the checkbox, separators and image, so
                // nothing from the previous row stays visible before setupCell rebinds it.
                holder.reset();
            }

            if (sortOption == Options.ALBUM) {
                // Album rows get a fixed taller height, while other options keep the layout's own
                // height.
                ViewGroup.LayoutParams params = holder.musicLayout.getLayoutParams();
                // album rows use a fixed, taller row height
                params.height = getResources().getDimensionPixelOffset(R.dimen.music_2d_list_73_height);
                holder.musicLayout.setLayoutParams(params);
            }

            setupCell(holder, musicCursor, position, convertView);

            // offline content can neither be played nor selected
            if (isOfflineContent(musicCursor, position)) {
                if (isEditing()) {
                    convertView.setClickable(false);
                    convertView.setEnabled(false);
                } else {
                    convertView.setClickable(true);
                    convertView.setEnabled(true);
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // show offline noti popup
                            new BasicDialogBuilder().setTitle(R.string.common_popup_notification)
                                    .setMessage(R.string.home_noti_check_connection).setPositiveButton(R.string.common_popup_confirm)
                                    .showForResult(MusicSecondDepthFragment.this, R.string.home_noti_check_connection, String.valueOf(R.string.home_noti_check_connection));
                        }
                    });
                }

                convertView.setOnLongClickListener(null);
                holder.checkbox.setVisibility(View.GONE);
                holder.innerCheckbox.setVisibility(View.GONE);
                if (isEditing()) {
                    holder.checkbox.setEnabled(false);
                    holder.checkbox.setOnClickListener(null);
                }
            } else {
                // In edit mode a tap anywhere on the row toggles its checkbox. The blu-ray array
                // is updated first, then the inner checkbox is mirrored, the row's multi-selection
                // is stored and the selection count is refreshed.
                if (isEditing()) {
                    convertView.setClickable(true);
                    convertView.setEnabled(true);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isBluRayContent(musicCursor, position)) {
                                setSelectedBluRayContentsArray(position);
                            }
                            CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
                            cb.setChecked(!cb.isChecked());
                            ImageView innerCb = (ImageView) v.findViewById(R.id.inner_checkbox);
                            innerCb.setVisibility(cb.isChecked() ? View.VISIBLE : View.GONE);
                            getContentAdapter().setRowMultiSelected(position, cb.isChecked());
                            updateSelection(getContentAdapter().getNumRowsMultiSelected(), isAllSelected());
                        }
                    });
                    convertView.setOnLongClickListener(null);
                } else {
                    convertView.setClickable(false);
                    convertView.setEnabled(true);

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            aspLog("Song selected!");

                            // The row is stored as the single selection first, because
                            // onPlayAction reaches it through the helper's getContentAdapter.
                            getContentAdapter().setSingleSelectedRow(position);

                            if (ServiceLocator.get(ASPApplication.class).isNScreenSupport()) {
                                onPlayerSelectAction(position, 1);
                            } else {
                                onPlayAction();
                            }
                        }
                    });

                    // A long press selects this row for multi-selection, rebuilds the view state
                    // and tells the host's Bluetooth listener when one is set. getActivityEditMode
                    // is called on the host, and its result is not used.
                    convertView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (isBluRayContent(musicCursor, position)) {
                                setSelectedBluRayContentsArray(position);
                            }
                            ((ContentsActivity) getActivity()).getActivityEditMode();
                            getContentAdapter().setRowMultiSelected(position, true);
                            MusicSecondDepthFragment.this.setupViewState();
                            if (((ContentsActivity) getActivity()).mBTListener != null) {
                                ((ContentsActivity) getActivity()).mBTListener.onMouseClick(MusicSecondDepthFragment.this, mMusicAdapter, position, 0);
                            }
                            return true;
                        }
                    });
                }
            }

            return convertView;
        }

        // //////////////////////////////
        // setupCell()
        // //////////////////////////////
        private void setupCell(ViewHolder holder, Cursor musicCursor, int position, View convertView) {
            if (holder != null && musicCursor != null) {
                musicCursor.moveToPosition(position);
                boolean isOfflineContent = isOfflineContent(musicCursor, position);
                switch (sortOption) {
                    case GENRE:
                        // Genre rows show a thumbnail, the title, artist and album and, on tablets
                        // with an album column, the duration.
                        String song = musicCursor.getString(musicCursor.getColumnIndex("title"));
                        String album = musicCursor.getString(musicCursor.getColumnIndex("album"));
                        setupCheckbox(holder, song, position, musicCursor);

                        ImageView imageview = holder.imageview;

                        // set the thumbnail
                        holder.imageview_layout.setVisibility(View.VISIBLE);
                        holder.imageview.setVisibility(View.VISIBLE);

                        holder.imageSpace.setVisibility(View.VISIBLE);
                        // The full image size is only handed to the hover manager for its preview;
                        // the thumbnail itself is loaded at imageSize.
                        int fullWidth = CursorUtils.getInt(musicCursor, "width");
                        int fullHeight = CursorUtils.getInt(musicCursor, "height");
                        final SlinkImageLoader.ImageContainer imageContainer = SlinkImageLoaderSingleton.getInstance(getActivity()).loadImageFromCursor(
                                musicCursor,
                                holder.imageview,
                                imageSize,
                                imageSize,
                                50, R.drawable.loading_img_music, getRandomDefaultImage(position));

                        imageview.setOnHoverListener(new ImageHoverManager(getActivity(), imageContainer, fullWidth, fullHeight));

                        // set title
                        holder.name.setText(song);

                        // set artist and album
                        String artist = musicCursor.getString(musicCursor.getColumnIndex("artist"));
                        holder.subname.setVisibility(View.VISIBLE);
                        if (isTablet && holder.albumname != null) {
                            holder.subname.setText(UiUtils.translateUnknownArtist(getActivity(), artist));
                            holder.albumname.setVisibility(View.VISIBLE);
                            holder.albumname.setText(UiUtils.translateUnknownAlbum(getActivity(), album));
                            holder.length.setVisibility(View.VISIBLE);
                            long length = musicCursor.getLong(musicCursor.getColumnIndex("duration"));
                            if (length > 0) {
                                String format = "mm':'ss";
                                // Durations are in milliseconds and formatted as a time of day in
                                // GMT, so the epoch value reads as elapsed time. For example,
                                // 185000 gives "03:05", and 3725000, being over an hour, gives
                                // "01:02:05".
                                if(length > TimeUnit.HOURS.toMillis(1)) {
                                    format = "HH':'mm':'ss";
                                }
                                DateFormat df = new SimpleDateFormat(format, Locale.US);
                                df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                                try {
                                    holder.length.setText(df.format(new Date(length)));
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to parse [" + length + "]", e);
                                    holder.length.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            holder.length.setVisibility(View.GONE);

                            // Phones and tablets without an album column show artist and album
                            // together on one line through a format string, with the duration
                            // hidden.
                            holder.subname.setText(getResources().getString(R.string.genre_second_depth_line_2_format, UiUtils.translateUnknownArtist(getActivity(), artist),
                                    UiUtils.translateUnknownAlbum(getActivity(), album)));
                        }

                        // set the new icon
                        boolean isNew = CursorUtils.isRecentlyModified(musicCursor, "date_added");
                        if (isNew) {
                            holder.newIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.newIcon.setVisibility(View.GONE);
                        }

                        setupAnimation(holder, musicCursor, isOfflineContent);
                        break;
                    case ALBUM:
                    case ARTIST:
                        song = musicCursor.getString(musicCursor.getColumnIndex("title"));
                        artist = CursorUtils.getString(musicCursor, "artist");
                        artist = UiUtils.translateUnknownArtist(getActivity(), artist);

                        // Only the remainder modulo 1000 is shown; for example, a stored 2005 is
                        // shown as 5.
                        int track = CursorUtils.getInt(musicCursor, "track") % 1000;

                        // Offline album and artist rows skip checkbox setup, so the checkbox stays
                        // as getView left it.
                        if (!isOfflineContent) {
                            setupCheckbox(holder, song, position, musicCursor);
                        }

                        // Some songs do not have an associated track number (or has zero) - in this case, do not show the track # with the song name
                        if (track != 0) {
                            holder.name.setText(track + ". " + song);
                        } else {
                            holder.name.setText(song);
                        }

                        // if in artist mode then don't display center line
                        if (sortOption == Options.ARTIST) {
                            holder.subname.setVisibility(View.GONE);
                        } else {
                            holder.subname.setVisibility(View.VISIBLE);
                        }

                        holder.subname.setText(artist);

                        // set the song duration after the artist name
                        if (isWebStorage) {
                            // Web Storage - Show nothing
                            holder.length.setVisibility(View.GONE);
                        } else {

                            holder.length.setVisibility(View.VISIBLE);
                            holder.length.setText("");
                            long length = musicCursor.getLong(musicCursor.getColumnIndex("duration"));
                            if (length > 0) {
                                String format = "mm':'ss";
                                if (length > TimeUnit.HOURS.toMillis(1)) {
                                    format = "HH':'mm':'ss";
                                }
                                DateFormat df = new SimpleDateFormat(format, Locale.US);
                                df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                                try {
                                    holder.length.setText(df.format(new Date(length)));
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to parse [" + length + "]", e);
                                    holder.length.setVisibility(View.GONE);
                                }
                            }
                        }

                        // set the new icon
                        isNew = CursorUtils.isRecentlyModified(musicCursor, "date_added");
                        if (isNew) {
                            holder.newIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.newIcon.setVisibility(View.GONE);
                        }

                        setupAnimation(holder, musicCursor, isOfflineContent);
                        break;
                }

                // The right panel shows whenever the new icon or the playing indicator is visible,
                // so it must be evaluated after setupAnimation has set the playing view.
                if (holder.rightPanel != null) {
                    if (holder.newIcon.getVisibility() != View.GONE || holder.playing.getVisibility() != View.GONE) {
                        holder.rightPanel.setVisibility(View.VISIBLE);
                    } else {
                        holder.rightPanel.setVisibility(View.GONE);
                    }
                }

                // Listener to change background when hovered
                if (holder.musicLayout != null) {
                    // A new hover listener is installed on every bind, tied to this row's name and
                    // subname views.
                    holder.musicLayout.setOnHoverListener(new BackgroundChangingHoverListener(getActivity(), new EllipsizedTextViewsHoverEnabler(holder.name, holder.subname)));
                }

            } else {
                aspLog("musicCursor is null!");
            }

        }

        /**
         * The checkbox shows only in edit mode, and its state is loaded from the adapter's
         * multi-selection. The title passed in is stored as the checkbox tag.
         */
        private void setupCheckbox(ViewHolder holder, String tag, final int pos, final Cursor musicCursor) {
            holder.checkbox.setVisibility(isEditing() ? View.VISIBLE : View.GONE);

            // Final copies
            final ImageView innerCheckbox = holder.innerCheckbox;
            if (isEditing()) {

                holder.checkbox.setChecked(getContentAdapter().isRowMultiSelected(pos));
                innerCheckbox.setVisibility(holder.checkbox.isChecked() ? View.VISIBLE : View.GONE);
                // A checked blu-ray row that is not yet in the array is recorded during bind,
                // keeping the array in step with selections restored from the adapter.
                if (holder.checkbox.isChecked() && isBluRayContent(musicCursor, pos) && !hasBluRayContentsArray(pos)) {
                    setSelectedBluRayContentsArray(pos);
                }
                // The click listener runs after the CheckBox has toggled itself, so isChecked
                // already holds the new state that is stored and mirrored here.
                holder.checkbox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isBluRayContent(musicCursor, pos)) {
                            setSelectedBluRayContentsArray(pos);
                        }
                        CheckBox cb = (CheckBox) v;

                        getContentAdapter().setRowMultiSelected(pos, cb.isChecked());

                        innerCheckbox.setVisibility(cb.isChecked() ? View.VISIBLE : View.GONE);
                        updateSelection(getContentAdapter().getNumRowsMultiSelected(), isAllSelected());

                        if (((ContentsActivity) getActivity()).mBTListener != null) {
                            ((ContentsActivity) getActivity()).mBTListener.onMouseClick(MusicSecondDepthFragment.this, mMusicAdapter, pos, 0);
                        }
                    }
                });
                holder.checkbox.setTag(tag);
            } else {
                holder.innerCheckbox.setVisibility(View.GONE);
            }
        }

        /**
         * Matches the row's _id against the now-playing id of both the local and the remote
         * player. With the embedded player absent, every row gets the normal colors and no
         * indicator.
         */
        private void setupAnimation(ViewHolder holder, Cursor musicCursor, boolean isOfflineContent) {
            if (ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED) {

                IAudioPlayer audioplayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "AudioPlayer");
                IAudioPlayer remoteplayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "RemoteAudioPlayer");
                int sourceId = musicCursor.getInt(musicCursor.getColumnIndex("_id"));
                if ((audioplayer.isPlaying() && (audioplayer.getNowPlayingId() == sourceId))
                        || (remoteplayer.isPlaying() && (remoteplayer.getNowPlayingId() == sourceId))) {
                    holder.playing.setVisibility(View.VISIBLE);
                    // The background is cast to AnimationDrawable. Rows that are not playing clear
                    // it with setBackgroundResource(0), so a recycled row either returns null and
                    // gets a new animation, or returns one built here.
                    AnimationDrawable musicEqAnim = (AnimationDrawable) holder.playing.getBackground();
                    if (musicEqAnim == null) {
                        musicEqAnim = createNewMusicEqAnimation();
                        // setBackground exists only from API 16, so older releases use the
                        // deprecated setBackgroundDrawable.
                        if (UiUtils.isJellyBeanOrLater()) {
                            holder.playing.setBackground(musicEqAnim);
                        } else {
                            holder.playing.setBackgroundDrawable(musicEqAnim);
                        }
                    }

                    final AnimationDrawable runnableAnim = musicEqAnim;
                    // The start is posted 300 ms later instead of being run directly on bind.
                    mAnimationDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runnableAnim.start();
                        }
                    }, 300); // 0.3 Sec.
                    holder.name.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_playing_selector));
                    holder.subname.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_playing_selector));
                    if (holder.albumname != null) {
                        holder.albumname.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_playing_selector));
                    }
                    if (holder.length != null) {
                        holder.length.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_playing_selector));
                    }
                } else {
                    // Rows that are not playing get the normal selectors and no image filter.
                    // Offline rows get a fixed color filter on the image and a fixed text color.
                    // In both cases the indicator is hidden and its background cleared.
                    if (!isOfflineContent) {
                        if (holder.imageview != null)
                            holder.imageview.setColorFilter(0x0);
                        holder.name.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_selector));
                        holder.subname.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                        if (holder.albumname != null) {
                            holder.albumname.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                        }
                        if (holder.length != null) {
                            holder.length.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                        }
                    } else {
                        if (holder.imageview != null)
                            holder.imageview.setColorFilter(0x99000000);
                        holder.name.setTextColor(0xffbebebe);
                        holder.subname.setTextColor(0xffbebebe);
                        if (holder.albumname != null) {
                            holder.albumname.setTextColor(0xffbebebe);
                        }
                        if (holder.length != null) {
                            holder.length.setTextColor(0xffbebebe);
                        }
                    }
                    holder.playing.setBackgroundResource(0);
                    holder.playing.setVisibility(View.GONE);
                }
            } else {
                holder.name.setTextColor(getResources().getColorStateList(R.drawable.content_list_text_selector));
                holder.subname.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                if (holder.albumname != null) {
                    holder.albumname.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                }
                if (holder.length != null) {
                    holder.length.setTextColor(getResources().getColorStateList(R.drawable.content_list_subtext_selector));
                }
                holder.playing.setBackgroundResource(0);
                holder.playing.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds a cell's views so that recycled rows skip findViewById. The picture fields are null
     * for the text-only layout.
     */
    public static class ViewHolder {
        public ImageView listFocus;
        private View separator;
        private TextView separatorText;
        private ImageView separatorImage;
        private View lineSeparator;
        private CheckBox checkbox;
        private ImageView newIcon;
        private ImageView playing;
        private ImageView imageview;
        private View imageview_layout;
        private Space imageSpace;
        private TextView name;
        private TextView subname;
        private TextView albumname;
        private TextView length;
        private View rightPanel;
        private RelativeLayout musicLayout;
        private ImageView innerCheckbox;

        /**
         * Called on every reuse. It dereferences separator, separatorImage, lineSeparator and both
         * checkboxes directly, so both cell layouts must contain them, while separatorText and
         * imageview are null-checked.
         */
        public void reset() {
            separator.setVisibility(View.GONE);
            if (separatorText != null) {
                separatorText.setVisibility(View.GONE);
            }
            separatorImage.setVisibility(View.GONE);
            lineSeparator.setVisibility(View.GONE);
            checkbox.setVisibility(View.GONE);
            innerCheckbox.setVisibility(View.GONE);
            if (imageview != null) {
                imageview.setImageDrawable(null);
                imageview.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the source device's transport type to a delete analytics code for local, web storage
     * and linked devices. Other types, or a null device, log nothing.
     */
    void logAnalyticsDataForDeleteMusic(AnalyticsLogger.AnalyticsCategory category) {
        Log.v(TAG, "::logAnalyticsDataForDeleteMusic() : category:" + category + " device:" + getDevice());
        if (getDevice() != null) {

            switch (getDevice().getDeviceTransportType()) {
                case LOCAL:
                    AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.DELETE_MUSIC_CURRENT_DEVICE);
                    break;
                case WEB_STORAGE:
                    AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.DELETE_MUSIC_STORAGE);
                    break;
                case SLINK:
                    AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.DELETE_MUSIC_DEVICES_NOT_CURRENT_DEVICE);
                    break;
            }
        }
    }

    @Override
    protected void logAnalyticsDataForSending(AnalyticsLogger.AnalyticsCategory category, IDevice targetDevice) {
        Log.v(TAG, "::logAnalyticsDataForSending() : category:" + category + " device:" + getDevice() + " targetDevice:" + targetDevice);
        // Sends are logged only when the source is the local device. Web storage targets get one
        // code and every other target gets another.
        if ((getDevice() != null) && (targetDevice != null) && (getDevice().isLocalDevice())) {

            if (targetDevice.getDeviceTransportType().equals(SlinkDeviceTransportType.WEB_STORAGE)) {
                AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.SEND_MUSIC_FROM_CURRENT_DEVICE_TO_STORAGE);
            } else {
                AnalyticsLogger.log(getActivity(), category, AnalyticsLogger.AnalyticsItemCode.SEND_MUSIC_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE);
            }

        }
    }

    @Override
    public void onDialogCanceled() {
        logger.debug("onChangeDisplayAction: onDialogCancelled invoked.");
        // nothing to do since there's no selection made
    }

    /**
     * Dismissed event from the DLNADeviceSelectorFragment dialog
     */
    @Override
    public void onDialogDismissed(String dlnaDeviceId, SingleMediaTypeContentAdapter contentAdapter) {
        // A null device id closes the remote player when one exists. The player is then checked as
        // active if it is paused, playing or preparing.
        IPCRemoteAudioPlayer remoteplayer = ServiceLocator.getWithClassName(IPlayerController.class, "PlayerController")
                .getRemoteAudioPlayer();

        if (dlnaDeviceId == null && remoteplayer != null) {
            remoteplayer.close();
        }

        boolean isRemotePlayerActive = false;
        if (remoteplayer != null) {
            if (remoteplayer.isPaused() || remoteplayer.isPlaying() || remoteplayer.isPreparing())
                isRemotePlayerActive = true;
        }

        // The same device id with an active player keeps playback on it (forcePlay false). Any
        // other case, including a null id, reopens playback with forcePlay true. For example,
        // choosing "X" while the player is paused on "X" gives false, and choosing "X" while it
        // plays on "Y" gives true.
        if ((dlnaDeviceId != null && remoteplayer != null && dlnaDeviceId.equals(remoteplayer.getRemoteDLNAId())) && isRemotePlayerActive) {
            // current player active - change display
            doPlayAction(dlnaDeviceId, false);
        } else {
            // different player - reopen
            doPlayAction(dlnaDeviceId, true);
        }
    }

    @Override
    public void onDialogError() {
        // A selector error is treated like a back press, which may close this depth.
        onBackPressed();
    }

    /**
     * Reads the id from the mini player when the embedded player is installed, and returns null
     * otherwise.
     */
    private String getRemoteDeviceId() {
        return ASPApplication.IS_EMBEDDED_PLAYER_INSTALLED ? ServiceLocator.getWithClassName(IPlayerController.class,
                "PlayerController").getNotificationMiniPlayer().getRemoteDeviceID() : null;
    }


    @Override
    protected SPCUtils.SORT getSPCPlayerSortType() {
        // Album lists map to ASC_ALBUM and artist lists to ASC_ARTIST. A null option, or any other
        // value, falls back to ATOZ.
        if (sortOption == null) {
            return SPCUtils.SORT.ATOZ;
        }
        switch (sortOption) {
            case ALBUM:
                return SPCUtils.SORT.ASC_ALBUM;
            case ARTIST:
                return SPCUtils.SORT.ASC_ARTIST;
        }
        return SPCUtils.SORT.ATOZ;
    }
}
