/*
 * Shows playback controls for the active player as an ongoing notification and keeps that
 * notification in step with the player. The player is RemoteAudioPlayer when a remote device ID is
 * set, and the local AudioPlayer otherwise. The constructor subscribes this object to track,
 * state, button, external-pause and battery broadcasts, and onReceive either redraws the
 * notification or drives the player. showPlayer builds the RemoteViews and the Notification, then
 * updatePlayer fills in text, icons and visibility and posts the result under one fixed id.
 * loadCoverImage, called directly or through mLoadImageHandler, adds the cover image. A non-null
 * mNotification means the player is shown, and hidePlayer cancels it and clears it.
 */
package com.bridatix.asp.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.dlna.RemoteAudioPlayer;
import com.bridatix.asp.sync.DLNADeviceListSyncManager;
import com.bridatix.asp.common.content.AudioPlayerContentAdapter;
import com.bridatix.asp.util.AudioPlayer;
import com.bridatix.asp.util.IAudioPlayer;
import com.bridatix.asp.util.IAudioPlayer.AudioPlayerState;
import com.bridatix.asp.util.IAudioPlayer.RepeatMode;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;
import com.lorsavel.asp.player.IPCNotificationMiniPlayer;

import org.apache.commons.lang3.StringUtils;

/**
 * Mini player shown as an ongoing notification.
 */
public class NotificationMiniPlayer extends IPCNotificationMiniPlayer {

    private static final String TAG = "mfl_NotificationMiniPlayer";
    /**
     * Sets the threshold ASPLOG checks before writing, so debug output from ASPLOG can be silenced
     * in one place.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Writes only when LOG_LEVEL allows debug output. The direct Log.d calls elsewhere in the
     * class ignore this gate.
     */
    private static void ASPLOG(String message) {
        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, message);
        }
    }

    /**
     * Compared directly with the raw EXTRA_LEVEL value, without dividing by EXTRA_SCALE. With a
     * scale of 100, playback is torn down only at 1 or 0 while the phone is not charging.
     */
    private static final int LOW_BATTERY_LEVEL = 0x01;
    /**
     * These two actions are added to the intent filter and wired to buttons only when
     * useBigContentViewforZERO is true, because only the big layout carries shuffle and repeat
     * buttons.
     */
    public static final String ACTION_SHUFFLE = "com.bridatix.asp.ui.NotificationMiniPlayer.SHUFFLE";
    public static final String ACTION_REPEAT = "com.bridatix.asp.ui.NotificationMiniPlayer.REPEAT";

    /**
     * Only the inner receiver listens for this action, and it is registered only while the
     * notification is shown (registerReciever in showPlayer, unregisterReciever in hidePlayer).
     */
    private static final String ACTION_SIGNOUT = "android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";

    /**
     * setupButton turns each of these into a broadcast PendingIntent, which comes back to
     * onReceive. ACTION_OPEN is the exception: it is wired to an activity PendingIntent instead.
     */
    public static final String ACTION_PLAY = "com.bridatix.asp.ui.NotificationMiniPlayer.PLAY";
    public static final String ACTION_NEXT = "com.bridatix.asp.ui.NotificationMiniPlayer.NEXT";
    public static final String ACTION_PREV = "com.bridatix.asp.ui.NotificationMiniPlayer.PREV";
    public static final String ACTION_OPEN = "com.bridatix.asp.ui.NotificationMiniPlayer.OPEN";
    public static final String ACTION_CANCEL = "com.bridatix.asp.ui.NotificationMiniPlayer.CANCEL";
    /**
     * Copied into the PLAYER_MODE extra of the open intent. setupButton runs only inside
     * showPlayer, so a new mode reaches the notification only when the notification is rebuilt.
     */
    private int playerMode = 0;
    /**
     * sourceId of the song last drawn by updatePlayer. onReceive compares it with the current song
     * to choose between a play-icon refresh and a full redraw. The initial -1 makes the first
     * state change take the full redraw, unless a song's sourceId is itself -1.
     */
    private int preSourceID = -1;

    // Broadcast by other music players to ask for a pause.
    public static final String EXTERNAL_MUSIC_PAUSE = "com.android.music.musicservicecommand";

    // Value of the "command" extra that requests a pause.
    public static final String INTENT_EXTRA_PAUSE = "pause";

    /**
     * Every notify and cancel uses this id, so each update replaces the same single notification
     * instead of adding a new one.
     */
    private static final int NOTIFICATION_MINI_PLAYER_ACTION = 0x05;

    /**
     * The what-code for cover-load messages. Callers remove any pending IMAGE message before
     * sending a new one, so at most one load is queued.
     */
    private static final int IMAGE = 1;

    /**
     * 120000 ms is two minutes. startAutoHide waits this long before hiding the notification for a
     * local player that is not playing.
     */
    private static final int AUTO_HIDE_TIME_MS = 120000;

    private final Context mContext;
    private NotificationManager mNotificationMgr;
    private Notification mNotification;
    /**
     * True when the album-cover view is visible and the progress bar is gone. updatePlayer and
     * mLoadImageHandler swap the two views only when this flag says a swap is needed.
     */
    private boolean mIsThumbVisible;

    /**
     * While true, BROADCAST_STATE_CHANGED is ignored. hidePlayer and ACTION_CANCEL set it to true,
     * and only setFullScreenPlayerState can set it back to false.
     */
    private boolean mIsFullScreenPlayerVisible;

    /**
     * A non-blank value switches every player lookup in this class to RemoteAudioPlayer.
     */
    private String mRemoteDeviceID;

    /**
     * The current auto-hide timer. The runnable posted after the sleep compares itself against
     * this field, so a timer that was cancelled or replaced cannot hide the player.
     */
    private Thread mAutoHideThread;

    /**
     * Non-null only between registerReciever and unregisterReciever. It is kept so the same
     * instance can be unregistered later.
     */
    private BroadcastReceiver receiver = null;

    // whether the TouchWiz quick panel fields exist on Notification
    private static boolean useTwQuickPanelEvent;
    static {
        // getDeclaredField throws NoSuchFieldException when the field is absent. The catch turns
        // that into false, so showPlayer skips the vendor-specific setup on platforms without
        // these fields.
        try {
            // detect TW quick panel event class and fields needed for its use
            Notification.class.getDeclaredField("twQuickPanelEvent");
            Notification.class.getDeclaredField("TWQUICKPANEL_NOTIFICATION_MUSIC");
            useTwQuickPanelEvent = true;
        } catch (Exception e) {
            useTwQuickPanelEvent = false;
        }
    }

    public NotificationMiniPlayer(Context context) {
        mContext = context;

        // The same filter serves both the local broadcasts from the player classes and the
        // system-delivered broadcasts fired by the notification's PendingIntents.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bridatix.asp.IAudioPlayer.BROADCAST_TRACK_CHANGED");
        intentFilter.addAction("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED");
        intentFilter.addAction(ACTION_PLAY);
        intentFilter.addAction(ACTION_NEXT);
        intentFilter.addAction(EXTERNAL_MUSIC_PAUSE);
        intentFilter.addAction(ACTION_PREV);
        intentFilter.addAction(ACTION_CANCEL);
        intentFilter.addAction(ACTION_OPEN);
        // The decision is made once, at construction. If the result of useBigContentViewforZERO
        // later differed, shuffle and repeat broadcasts would still follow the filter built here.
        if (useBigContentViewforZERO()) {
            intentFilter.addAction(ACTION_SHUFFLE);
            intentFilter.addAction(ACTION_REPEAT);
        }

        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        // Registered with both LocalBroadcastManager and the Context, because in-app state
        // broadcasts and PendingIntent or system broadcasts travel through different channels.
        // Both registrations deliver to the same onReceive.
        ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(this, intentFilter);
        mContext.registerReceiver(this, intentFilter);
    }

    /**
     * Switch state between full screen player and Notification mini player
     * 
     * @param isFullScreenPlayerVisible
     */
    public void setFullScreenPlayerState(boolean isFullScreenPlayerVisible, String RemoteDeviceID) {
        // Convenience overload that always passes playerMode 0.
        setFullScreenPlayerState(isFullScreenPlayerVisible, RemoteDeviceID, 0);
    }

    /**
     * Stores the remote ID and mode first, so the hidePlayer or updatePlayer call below already
     * works with the right player. The notification changes only when the visibility flag actually
     * flips: true hides it, and false redraws it. updatePlayer calls showPlayer when nothing is
     * displayed. A call with an unchanged flag only updates the ID and the mode.
     */
    public void setFullScreenPlayerState(boolean isFullScreenPlayerVisible, String RemoteDeviceID,
            int playerMode) {

        Log.d(TAG, "setFullScreenPlayerState - isFullScreenPlayerVisible : "
                + isFullScreenPlayerVisible + ", RemoteDeviceID : " + RemoteDeviceID
                + ", playerMode : " + playerMode);
        // Setting a null ID here also sends the remote-ID reset broadcast before any redraw
        // happens.
        setRemoteDeviceID(RemoteDeviceID);
        this.playerMode = playerMode;
        IAudioPlayer audioplayer = null;
        if (isRemoteDevice()) {
            audioplayer = ServiceLocator.get(RemoteAudioPlayer.class);
        } else {
            audioplayer = ServiceLocator.get(AudioPlayer.class);
        }
        // Skips the work below when the flag is unchanged, so repeated calls do not hide or
        // rebuild the notification again.
        if (mIsFullScreenPlayerVisible == isFullScreenPlayerVisible) {
            Log.d(TAG,
                    "mIsFullScreenPlayerVisible and isFullScreenPlayerVisible is same.");
        } else {
            mIsFullScreenPlayerVisible = isFullScreenPlayerVisible;

            if (isFullScreenPlayerVisible) {
                hidePlayer();
            } else {
                updatePlayer();
            }
        }
    }

    @Override
    public String getRemoteDeviceID() {
        return mRemoteDeviceID;
    }

    /**
     * Keeps the old ID in a local that shadows the field, then stores the new one. When the new ID
     * is null, it broadcasts BROADCAST_REMOTEID_RESET carrying the old ID. The broadcast goes out
     * even when the old ID was null too; the extra is then null.
     */
    private void setRemoteDeviceID(String remoteID) {
        ASPLOG("setRemoteDeviceID : "
                + remoteID);
        String mRemoteDeviceID = this.mRemoteDeviceID;
        this.mRemoteDeviceID = remoteID;
        // If remoteID is set to null, The RemoteDisplayFragment is going to close
        if (this.mRemoteDeviceID == null) {
            Intent intent = new Intent("com.bridatix.asp.ui.PlayerFragment.BROADCAST_REMOTEID_RESET");
            intent.putExtra("REMOTE_DISPLAY_ID", mRemoteDeviceID);
            ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);
        }
    }

    /**
     * Null, empty and whitespace-only IDs all count as local playback.
     */
    private boolean isRemoteDevice() {
        return StringUtils.isNotBlank(getRemoteDeviceID());
    }

    /**
     * Creates the NotificationManager on first use, starts the companion service, and picks a
     * layout by orientation. The layout is fixed at build time, so a rotation changes it only when
     * the notification is rebuilt. mNotification is set before updatePlayer is called at the end,
     * so updatePlayer sees isDisplayed() as true and updates the views instead of calling back
     * into showPlayer.
     */
    @Override
    public void showPlayer() {
        ASPLOG("showPlayer");
        if (mNotificationMgr == null) {
            mNotificationMgr = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Paired with stopService in hidePlayer, so the service runs only while the notification
        // exists.
        mContext.startService(new Intent(mContext, NotificationMiniPlayerService.class));

        // Create a customized notification
        RemoteViews views = null;
        // Portrait uses music_player_mini and landscape uses music_player_mini_land. When the big
        // layout applies, both orientations use music_player_mini_zero.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            // only ZERO app use big_contentview. so if other, we should use previous layout.
            int resId = R.layout.music_player_mini;
            if (useBigContentViewforZERO()) {
                resId = R.layout.music_player_mini_zero;
            }
            views = new RemoteViews(mContext.getPackageName(), resId);

        } else {
            // only ZERO app use big_contentview. so if other, we should use previous layout.
            int resId = R.layout.music_player_mini_land;
            if (useBigContentViewforZERO()) {
                resId = R.layout.music_player_mini_zero;
            }

            views = new RemoteViews(mContext.getPackageName(), resId);
        }

        // Attach actions
        setupButton(views, ACTION_PLAY, R.id.mini_btn_play);
        // Each button gets a PendingIntent whose request code is its view ID, so the intents for
        // different buttons stay separate.
        setupButton(views, ACTION_PREV, R.id.mini_btn_prev);
        setupButton(views, ACTION_NEXT, R.id.mini_btn_next);
        setupButton(views, ACTION_CANCEL, R.id.mini_btn_cancel);
        setupButton(views, ACTION_OPEN, R.id.mini_album_cover);

        // Ongoing with auto-cancel off, so the notification stays put until hidePlayer cancels it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.actionbtn_icon_play);

        Notification notification = null;

        builder.setContent(views);

        builder.setAutoCancel(false);

        // setPriority and build() are called only on Jelly Bean or later; older releases use
        // getNotification().
        if (UiUtils.isJellyBeanOrLater()) {
            builder.setPriority(Notification.PRIORITY_MAX);

            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        // Assigned before the vendor and big-view setup below, and before updatePlayer, all of
        // which write into this object.
        mNotification = notification;

        if (useTwQuickPanelEvent) {
            try {
                // vendor field, present when useTwQuickPanelEvent is set
                Notification.class.getDeclaredField("twQuickPanelEvent").setInt(mNotification, 2);
            } catch (Exception e) {
                ASPLOG("twQuickPanelEvent: " + e);
            }
            // Gives the notification a content intent aimed at this package with no component. It
            // is immutable from M on, where that flag exists, and 0 before.
            mNotification.contentIntent = PendingIntent.getActivity(mContext, 0, new Intent().setPackage(mContext.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            // FLAG_NO_CLEAR keeps "clear all" from removing the notification. The icon is zeroed
            // here, but updatePlayIcon assigns one again on the next update.
            mNotification.flags |= Notification.FLAG_NO_CLEAR;
            mNotification.icon = 0;
        }

        // Later code writes into bigContentView without a null check whenever
        // useBigContentViewforZERO is true. That relies on this block having set it in showPlayer.
        if (useBigContentViewforZERO()) {
            RemoteViews bigviews = new RemoteViews(mContext.getPackageName(),
                    R.layout.music_player_mini_big_zero);

            // The big view carries the same five buttons as the compact view, plus shuffle and
            // repeat.
            mNotification.bigContentView = bigviews;

            // Attach actions
            setupButton(bigviews, ACTION_PLAY, R.id.mini_btn_play);
            setupButton(bigviews, ACTION_PREV, R.id.mini_btn_prev);
            setupButton(bigviews, ACTION_NEXT, R.id.mini_btn_next);
            setupButton(bigviews, ACTION_CANCEL, R.id.mini_btn_cancel);
            setupButton(bigviews, ACTION_OPEN, R.id.mini_album_cover);
            setupButton(bigviews, ACTION_SHUFFLE, R.id.mini_btn_shuffle);
            setupButton(bigviews, ACTION_REPEAT, R.id.mini_btn_repeat);

        }

        // Fills in the song text, icons and cover. The sign-out receiver is then swapped in fresh.
        updatePlayer();
        registerReciever();
    }

    /**
     * The open button gets an activity PendingIntent whose extras carry the mode, the originator,
     * a content adapter, the controller type and, when remote, the remote ID. Every other button
     * gets a broadcast intent for its action. The same view IDs are used in the compact and big
     * views, so both views share one PendingIntent per button.
     */
    private void setupButton(RemoteViews views, String action, int viewID) {
        PendingIntent pi = null;

        if (ACTION_OPEN.equals(action)) {
            ASPLOG("ACTION_OPEN : playerMode : " + playerMode);
            Intent intent = new Intent(mContext, PlayerActivity.class);
            intent.putExtra("PLAYER_MODE", playerMode);
            intent.putExtra("ORIGINATOR", NotificationMiniPlayer.class.getSimpleName());
            intent.putExtra("CONTENT_ADAPTER", new AudioPlayerContentAdapter());
            intent.putExtra("LAUNCH_FROM_BGP", true);

            // Maps the media type to a controller type: 1 gives 0, 2 gives 1, and 3 gives 2.
            // Anything else, including -1 when there is no song, falls back to 1, the same as
            // audio.
            int playerControllerType = getCurrentplayingType();
            ASPLOG("getCurrentplayingType() :: " + playerControllerType + "");
            // media type 1 = image, 2 = audio, 3 = video
            if (playerControllerType == 1) {
                intent.putExtra("PLAYER_CONTROLLER_TYPE", 0);
            } else if (playerControllerType == 2) {
                intent.putExtra("PLAYER_CONTROLLER_TYPE", 1);
            } else if (playerControllerType == 3) {
                intent.putExtra("PLAYER_CONTROLLER_TYPE", 2);
            } else {
                intent.putExtra("PLAYER_CONTROLLER_TYPE", 1);
            }

            // CLEAR_TOP reuses an existing PlayerActivity in the task instead of stacking a second
            // one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (isRemoteDevice()) {
                intent.putExtra("REMOTE_DISPLAY_ID", getRemoteDeviceID());
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
            // rebuilt notification opens with the latest mode and remote ID.
            pi = PendingIntent.getActivity(mContext, viewID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        } else {
            // The bare action intent is delivered back to this object's onReceive through the
            // Context registration.
            Intent intent = new Intent(action);
            pi = PendingIntent.getBroadcast(mContext, viewID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        views.setOnClickPendingIntent(viewID, pi);
    }

    /**
     * Tracks only whether this object holds a built notification, not whether the system is still
     * showing it.
     */
    @Override
    public boolean isDisplayed() {
        return mNotification != null;
    }

    /**
     * The null check makes repeated calls harmless, since hidePlayer calls this every time.
     */
    private void unregisterReciever() {
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void registerReciever() {
        // Dropping any earlier receiver first keeps at most one sign-out receiver registered
        // across repeated showPlayer calls.
        unregisterReciever();

        receiver = new SamsungAccountSignoutReceiver();
        IntentFilter intentFilter = new IntentFilter(
                ACTION_SIGNOUT);
        mContext.registerReceiver(receiver, intentFilter);
    }

    /**
     * Always unregisters the receiver and stops the service. It cancels the notification, clears
     * mNotification and sets the full-screen flag only when a notification was built. Once that
     * flag is set, state broadcasts are ignored until setFullScreenPlayerState(false, …) is
     * called.
     */
    @Override
    public void hidePlayer() {
        unregisterReciever();
        mContext.stopService(new Intent(mContext, NotificationMiniPlayerService.class));

        if (mNotification != null && mNotificationMgr != null) {
            ASPLOG("hidePlayer");
            mNotificationMgr.cancel(NOTIFICATION_MINI_PLAYER_ACTION);
            mNotification = null;

            // Because this flag is now true, onReceive ignores the next BROADCAST_STATE_CHANGED
            // instead of redrawing a notification that was just hidden.
            mIsFullScreenPlayerVisible = true;
        }
    }

    /**
     * Picks the active player and, if nothing is displayed, builds the notification through
     * showPlayer, which calls back here. Otherwise it redraws from the current song. Images take
     * their own branch with the play button hidden. Audio and video apply the auto-hide rules, set
     * the text, subtext and icons, and load a cover. A null song, or a missing content view, hides
     * the notification.
     */
    private void updatePlayer() {
        IAudioPlayer audioplayer = null;
        if (isRemoteDevice()) {
            audioplayer = ServiceLocator.get(RemoteAudioPlayer.class);
        } else {
            audioplayer = ServiceLocator.get(AudioPlayer.class);
        }
        // This branch and showPlayer call each other, but only once: showPlayer sets mNotification
        // before calling back, so the second pass takes the else branch.
        if (!isDisplayed()) {
            showPlayer(); // draw layout again
        } else {
            IAudioPlayer.Content song = audioplayer.getSong();
            AudioPlayerState audioState = audioplayer.getState();
            // Without a song there is nothing to show, so the else branch at the end hides the
            // notification.
            if (song != null) {
                final int mediatype = song.mediaType;
                // remember the source to detect track changes
                preSourceID = song.sourceId;

                // media type 1 = image
                if (mediatype == 1) {
                    // Image items never start auto-hide, and any running timer is cancelled. The
                    // text is displayName, or the uri when the display name is null.
                    ASPLOG("updatePlayer MEDIA_TYPE_IMAGE");
                    cancelAutoHide();
                    String notificationText = null;
                    if (song.displayName != null) {
                        notificationText = song.displayName;
                    } else {
                        notificationText = song.uri;
                    }
                    ASPLOG("updatePlayer notificationText = " + notificationText);
                    // The big view is updated before the compact content view is checked for null
                    // below.
                    if (useBigContentViewforZERO()) {
                        mNotification.bigContentView.setTextViewText(R.id.mini_song_text,
                                notificationText);

                        mNotification.bigContentView.setViewVisibility(R.id.mini_btn_play, View.INVISIBLE);
                        mNotification.bigContentView.setImageViewResource(R.id.mini_btn_play,
                                R.drawable.music_quick_panel_control_ic_play);
                        mNotification.bigContentView.setImageViewResource(R.id.mini_btn_prev,
                                R.drawable.music_quick_panel_control_ic_prev);
                        mNotification.bigContentView.setImageViewResource(R.id.mini_btn_next,
                                R.drawable.music_quick_panel_control_ic_next);

                        mNotification.bigContentView.setViewVisibility(R.id.mini_song_subtext, View.GONE);
                        mNotification.bigContentView.setViewVisibility(R.id.mini_btn_shuffle, View.INVISIBLE);
                        mNotification.bigContentView.setViewVisibility(R.id.mini_btn_repeat, View.INVISIBLE);
                    }

                    if (mNotification.contentView == null) {
                        // without a content view, stop playback and hide the mini player
                        if (audioplayer.isPlaying()) {
                            audioplayer.pause();
                        }
                        hidePlayer();
                        return;
                    }
                    mNotification.contentView.setTextViewText(R.id.mini_song_text,
                            notificationText);

                    // The play button stays hidden for images, because this branch never calls
                    // updatePlayIcon, the method that would make it visible again.
                    mNotification.contentView.setViewVisibility(R.id.mini_btn_play, View.INVISIBLE);

                    // only ZERO app use big_contentview. so if other, we should use previous layout.
                    if (useBigContentViewforZERO()) {
                        mNotification.contentView.setImageViewResource(R.id.mini_btn_play,
                                R.drawable.music_quick_panel_control_ic_play);
                        mNotification.contentView.setImageViewResource(R.id.mini_btn_prev,
                                R.drawable.music_quick_panel_control_ic_prev);
                        mNotification.contentView.setImageViewResource(R.id.mini_btn_next,
                                R.drawable.music_quick_panel_control_ic_next);

                        mNotification.contentView.setViewVisibility(R.id.mini_song_subtext, View.GONE);
                        mNotification.contentView.setViewVisibility(R.id.mini_btn_shuffle,
                                View.INVISIBLE);
                        mNotification.contentView.setViewVisibility(R.id.mini_btn_repeat,
                                View.INVISIBLE);

                    } else {
                        mNotification.contentView.setImageViewResource(R.id.mini_btn_play,
                                R.drawable.music_mini_play_selector);
                        mNotification.contentView.setImageViewResource(R.id.mini_btn_prev,
                                R.drawable.photo_mini_prev_selector);
                        mNotification.contentView.setImageViewResource(R.id.mini_btn_next,
                                R.drawable.photo_mini_next_selector);

                        mNotification.contentView.setImageViewResource(R.id.mini_img_dmr,
                                R.drawable.stat_notify_allsharecast);
                    }

                    // For a remote target the status-bar icon is the cast icon.
                    if (isRemoteDevice()) {
                        mNotification.icon = R.drawable.stat_notify_allsharecast;
                    }

                    // Shows the progress bar in place of the cover until mLoadImageHandler loads
                    // the image. Clearing the flag lets the handler swap the views back.
                    if (mIsThumbVisible) {
                        if (useBigContentViewforZERO()) {
                            mNotification.bigContentView.setViewVisibility(R.id.progressbar,
                                    View.VISIBLE);
                            mNotification.bigContentView
                                    .setViewVisibility(R.id.mini_album_cover, View.GONE);
                        }
                        mNotification.contentView.setViewVisibility(R.id.progressbar, View.VISIBLE);
                        mNotification.contentView.setViewVisibility(R.id.mini_album_cover, View.GONE);
                        mIsThumbVisible = false;
                    }

                    // Posts the text and spinner now. The image follows once the delayed IMAGE
                    // message arrives.
                    mNotificationMgr.notify(NOTIFICATION_MINI_PLAYER_ACTION, mNotification);
                    // Removing pending IMAGE messages and re-sending with a 500 ms delay means a
                    // burst of updates triggers one cover load.
                    mLoadImageHandler.removeMessages(IMAGE);
                    mLoadImageHandler.sendMessageDelayed(mLoadImageHandler.obtainMessage(IMAGE),
                            500);

                } else {
                    // A stopped or idle local player hides the notification. A paused local player
                    // starts the two-minute auto-hide. A playing player cancels it. A remote
                    // player never hides or starts auto-hide on this path.
                    if ((audioState == AudioPlayerState.STOPPED)
                            || (audioState == AudioPlayerState.IDLE)) {
                        if (!isRemoteDevice()) {
                            hidePlayer();
                            return;
                        }
                    } else if (!audioplayer.isPlaying()) {
                        if (!isRemoteDevice()) {
                            startAutoHide();
                        }
                    } else {
                        cancelAutoHide();
                    }
                    // Text choice, for example: audio with title "Song" and artist "Band" gives
                    // "Song - Band". Video gives its title. Audio whose translated artist is empty
                    // falls to displayName, and then to the uri.
                    String notificationText = null;
                    String notificationSubtext = null;
                    String translatedArtist = UiUtils.translateUnknownArtist(mContext,
                            song.artist);
                    // media type 2 = audio, 3 = video
                    if ((song.title != null) && StringUtils.isNotEmpty(translatedArtist)
                            && (mediatype == 2)) {
                        notificationText = song.title + " - " + translatedArtist;
                    } else if (song.title != null && mediatype == 3) {
                        notificationText = song.title;
                    } else if (song.displayName != null) {
                        notificationText = song.displayName;
                    } else {
                        notificationText = song.uri;
                    }

                    // The subtext uses the raw artist value, not the translated one.
                    if (song.artist != null) {
                        notificationSubtext = song.artist;
                    }

                    ASPLOG("updatePlayer: " + notificationText + ", play: "
                            + audioplayer.isPlaying());

                    // In the big view, the subtext appears only for audio with a non-null artist.
                    // Otherwise the subtext and the shuffle and repeat buttons are hidden.
                    if (useBigContentViewforZERO()) {
                        mNotification.bigContentView.setTextViewText(R.id.mini_song_text,
                                notificationText);

                        mNotification.bigContentView.setImageViewResource(R.id.mini_btn_prev,
                                R.drawable.music_quick_panel_control_ic_prev);
                        mNotification.bigContentView.setImageViewResource(R.id.mini_btn_next,
                                R.drawable.music_quick_panel_control_ic_next);

                        if ((notificationSubtext != null)
                                && (mediatype == 2)) {
                            mNotification.bigContentView.setTextViewText(R.id.mini_song_subtext,
                                    notificationSubtext);
                        } else {
                            mNotification.bigContentView.setViewVisibility(R.id.mini_song_subtext,
                                    View.GONE);
                            mNotification.bigContentView.setViewVisibility(R.id.mini_btn_shuffle,
                                    View.INVISIBLE);
                            mNotification.bigContentView.setViewVisibility(R.id.mini_btn_repeat,
                                    View.INVISIBLE);
                        }
                    }

                    // sometimes, mNotification.contentView could be null.
                    // so, in this case, we should skip it.
                    if (mNotification != null && mNotification.contentView != null) {
                        // Mirrors the big-view rules in the compact view. The older layout always
                        // hides the subtext, shuffle and repeat, whatever the media type.
                        mNotification.contentView.setTextViewText(R.id.mini_song_text,
                                notificationText);

                        if (useBigContentViewforZERO()) {
                            mNotification.contentView.setImageViewResource(R.id.mini_btn_prev,
                                    R.drawable.music_quick_panel_control_ic_prev);
                            mNotification.contentView.setImageViewResource(R.id.mini_btn_next,
                                    R.drawable.music_quick_panel_control_ic_next);

                            if ((notificationSubtext != null)
                                    && (mediatype == 2)) {
                                mNotification.contentView.setTextViewText(R.id.mini_song_subtext,
                                        notificationSubtext);
                            } else {
                                mNotification.contentView.setViewVisibility(R.id.mini_song_subtext,
                                        View.GONE);
                                mNotification.contentView.setViewVisibility(R.id.mini_btn_shuffle,
                                        View.INVISIBLE);
                                mNotification.contentView.setViewVisibility(R.id.mini_btn_repeat,
                                        View.INVISIBLE);

                            }

                        } else {
                            mNotification.contentView.setImageViewResource(R.id.mini_btn_prev,
                                    R.drawable.music_mini_prev_selector);
                            mNotification.contentView.setImageViewResource(R.id.mini_btn_next,
                                    R.drawable.music_mini_next_selector);

                            mNotification.contentView.setViewVisibility(R.id.mini_song_subtext,
                                    View.GONE);
                            mNotification.contentView.setViewVisibility(R.id.mini_btn_shuffle,
                                    View.INVISIBLE);
                            mNotification.contentView.setViewVisibility(R.id.mini_btn_repeat,
                                    View.INVISIBLE);
                        }

                        // Same cover-to-spinner swap as the image branch, done before the load
                        // below decides which view to show.
                        if (mIsThumbVisible) {
                            if (useBigContentViewforZERO()) {
                                mNotification.bigContentView.setViewVisibility(R.id.progressbar,
                                        View.VISIBLE);
                                mNotification.bigContentView
                                        .setViewVisibility(R.id.mini_album_cover, View.GONE);
                            }
                            mNotification.contentView.setViewVisibility(R.id.progressbar,
                                    View.VISIBLE);
                            mNotification.contentView.setViewVisibility(R.id.mini_album_cover,
                                    View.GONE);
                            mIsThumbVisible = false;
                        }

                        // PREPARED and PREPARING count as playing, so the button shows pause while
                        // a track is still loading.
                        boolean ItemIsPlayingOrWaitingToPlay =
                                audioplayer.getState() == AudioPlayerState.PREPARED
                                        || audioplayer.getState() == AudioPlayerState.PREPARING
                                        || audioplayer.isPlaying();
                        updatePlayIcon(ItemIsPlayingOrWaitingToPlay);
                        // Shuffle and repeat icons are refreshed only for audio in the big layout.
                        // For other types those buttons were hidden above.
                        if (useBigContentViewforZERO() && mediatype == 2) {
                            updateShuffleIcon(IAudioPlayer.isShuffleOn());
                            updateRepeatIcon(IAudioPlayer.getRepeatMode());
                        }

                        // Video covers come through the delayed handler. Other types show the
                        // cover view at once and load synchronously below.
                        if (mediatype == 3) {
                            mLoadImageHandler.removeMessages(IMAGE);
                            mLoadImageHandler.sendMessageDelayed(
                                    mLoadImageHandler.obtainMessage(IMAGE), 500);
                        } else {
                            if (!mIsThumbVisible) {
                                if (useBigContentViewforZERO()) {
                                    mNotification.bigContentView.setViewVisibility(
                                            R.id.progressbar, View.GONE);
                                    mNotification.bigContentView
                                            .setViewVisibility(R.id.mini_album_cover, View.VISIBLE);
                                }
                                mNotification.contentView.setViewVisibility(R.id.progressbar,
                                        View.GONE);
                                mNotification.contentView.setViewVisibility(R.id.mini_album_cover,
                                        View.VISIBLE);
                                mIsThumbVisible = true;
                            }

                            final ImageInfo ii = new ImageInfo();
                            ii.setContentId(song.albumId);
                            ii.setDeviceId(song.deviceId);
                            ii.setMediaType(12);
                            ii.setRemoteUri(song.thumbUri);
                            ii.setSourceAlbumId(song.sourceAlbumId);
                            ii.setSourceMediaId(song.sourceMediaId);

                            // The recent_cell_small dimension in pixels, used as both width and
                            // height for the cover.
                            int size = mContext.getResources().getDimensionPixelSize(
                                    R.dimen.recent_cell_small);
                            ii.setDesiredHeight(size);
                            ii.setDesiredWidth(size);

                            // Runs a content-resolver query and loads the image on the calling
                            // thread.
                            loadCoverImage(song, size);
                        }
                    } else {
                        // without a content view, stop playback and hide the mini player
                        if (audioplayer.isPlaying()) {
                            audioplayer.pause();
                        }

                        hidePlayer();
                    }
                }

            } else {
                // No current song: the notification is removed.
                ASPLOG("updatePlayer song is null!!");
                hidePlayer();
            }
        }

    }

    /**
     * Sets the status-bar icon and the play/pause button image, makes the button visible again,
     * and re-posts the notification. It does nothing when nothing is displayed. A playing item
     * uses quick_panel_icon_play02 and the pause image; otherwise it uses quick_panel_icon_pause
     * and the play image. A remote target always gets the cast icon in the status bar.
     */
    private void updatePlayIcon(boolean isPlaying) {
        int smallIcon;
        int largeIcon;
        if (isPlaying) {
            smallIcon = R.drawable.quick_panel_icon_play02;
        } else {
            smallIcon = R.drawable.quick_panel_icon_pause;
        }

        // The big layout uses the quick-panel control drawables, and the older layout uses the
        // selector drawables.
        if (useBigContentViewforZERO()) {
            if (isPlaying) {
                largeIcon = R.drawable.music_quick_panel_control_ic_pause;
            } else {
                largeIcon = R.drawable.music_quick_panel_control_ic_play;
            }
        } else {
            if (isPlaying) {
                largeIcon = R.drawable.music_mini_pause_selector;
            } else {
                largeIcon = R.drawable.music_mini_play_selector;
            }
        }

        if (isDisplayed()) {
            if (isRemoteDevice()) {
                mNotification.icon = R.drawable.stat_notify_allsharecast;
            } else {
                mNotification.icon = smallIcon;
            }

            // only ZERO app use big_contentview. so if other, we should use previous
            // layout.
            if (useBigContentViewforZERO()) {
                mNotification.bigContentView.setImageViewResource(R.id.mini_btn_play, largeIcon);
                mNotification.bigContentView.setViewVisibility(R.id.mini_btn_play, View.VISIBLE);
            }

            mNotification.contentView.setImageViewResource(R.id.mini_btn_play, largeIcon);
            mNotification.contentView.setViewVisibility(R.id.mini_btn_play, View.VISIBLE);

            // Only the older layout has mini_img_dmr, which shows the cast icon for remote
            // playback and the player logo for local playback.
            if (!useBigContentViewforZERO()) {
                if (isRemoteDevice()) {
                    mNotification.contentView.setImageViewResource(R.id.mini_img_dmr,
                            R.drawable.stat_notify_allsharecast);
                } else {
                    mNotification.contentView.setImageViewResource(R.id.mini_img_dmr,
                            R.drawable.quick_panel_player_logo);
                }
            }

            mNotificationMgr.notify(NOTIFICATION_MINI_PLAYER_ACTION, mNotification);
        }
    }

    /**
     * Writes into bigContentView without checking it. The callers are updatePlayer under a
     * big-layout check, and ACTION_SHUFFLE, which is registered only when the big layout applies.
     */
    private void updateShuffleIcon(boolean isShuffleOn) {

        if (mNotification != null) {
            int id;
            if (isShuffleOn) {
                id = R.drawable.music_quick_panel_ic_shuffle_on;
            } else {
                id = R.drawable.music_quick_panel_ic_shuffle_off;
            }
            // Re-posting right away makes the toggle visible without waiting for the next full
            // update.
            mNotification.bigContentView
                    .setImageViewResource(R.id.mini_btn_shuffle, id);

            mNotificationMgr.notify(NOTIFICATION_MINI_PLAYER_ACTION, mNotification);
        }
    }

    /**
     * Maps REPEAT_NONE to the none icon and REPEAT_SINGLE to the once icon. Any other mode uses
     * the repeat-all icon. Like the shuffle update, it writes into bigContentView.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        if (mNotification != null) {
            int repeatIconID;
            switch (repeatMode) {
                case REPEAT_NONE:
                    repeatIconID = R.drawable.music_quick_panel_ic_repeat_none;
                    break;
                case REPEAT_SINGLE:
                    repeatIconID = R.drawable.music_quick_panel_ic_repeat_once;
                    break;
                default:
                    repeatIconID = R.drawable.music_quick_panel_ic_repeat_all;
                    break;
            }

            mNotification.bigContentView.setImageViewResource(
                    R.id.mini_btn_repeat,
                    repeatIconID);

            mNotificationMgr.notify(
                    NOTIFICATION_MINI_PLAYER_ACTION,
                    mNotification);
        }
    }

    /**
     * True only on a non-tablet device running Lollipop or later. It is recomputed on every call
     * by looking the application up through ServiceLocator.
     */
    private static boolean useBigContentViewforZERO() {
        return !ServiceLocator.getWithClassName(IASPApplication.class,
                "ASPApplication").isTablet() && UiUtils.isLOrLater();
    }

    /**
     * Replaces any running timer with a new thread that sleeps two minutes. If interrupted during
     * the sleep, it exits quietly. Otherwise it posts a check to mLoadImageHandler, so the hide
     * runs on that handler's thread rather than on the timer thread.
     */
    private void startAutoHide() {
        cancelAutoHide();

        mAutoHideThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(AUTO_HIDE_TIME_MS);
                } catch (InterruptedException e) {
                    return;
                }
                // Captures this timer's thread so the posted runnable can tell whether it is still
                // the current timer.
                final Thread self = Thread.currentThread();
                mLoadImageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // cancelAutoHide sets the field to null, and a newer startAutoHide
                        // replaces it. Either way a stale timer returns here without hiding.
                        if (mAutoHideThread != self) {
                            return;
                        }
                        // Checks the local AudioPlayer only. startAutoHide is called only when no
                        // remote device is set.
                        IAudioPlayer audioplayer = ServiceLocator.get(AudioPlayer.class);
                        if (audioplayer != null && !audioplayer.isPlaying()) {
                            hidePlayer();
                        }
                    }
                });
            }
        });

        mAutoHideThread.start();
    }

    /**
     * Interrupting wakes the sleep and makes the thread return. Clearing the field also defeats a
     * runnable already posted after the sleep ended.
     */
    private void cancelAutoHide() {
        if (mAutoHideThread != null) {
            mAutoHideThread.interrupt();
            mAutoHideThread = null;
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * construction must happen on a thread that has one. It handles IMAGE messages and also runs
     * the auto-hide checks.
     */
    private final Handler mLoadImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ASPLOG("mLoadImageHandler");
            // A message that arrives after hidePlayer finds mNotification null and does nothing.
            if (isDisplayed()) {
                IAudioPlayer audioplayer = null;
                if (isRemoteDevice()) {
                    audioplayer = ServiceLocator.get(RemoteAudioPlayer.class);
                } else {
                    audioplayer = ServiceLocator.get(AudioPlayer.class);
                }
                IAudioPlayer.Content song = audioplayer.getSong();
                // Songs without imageInfo get no cover from this path. The desired size and the
                // device and source IDs are copied onto imageInfo before the swap and load.
                if (song != null && song.imageInfo != null && mContext != null) {
                    int size = mContext.getResources().getDimensionPixelSize(
                            R.dimen.recent_cell_small);
                    song.imageInfo.setDesiredHeight(size);
                    song.imageInfo.setDesiredWidth(size);
                    song.imageInfo.setDeviceId(song.deviceId);
                    song.imageInfo.setSourceMediaId(song.sourceMediaId);

                    // Swaps the spinner back to the cover view once, undoing the swap updatePlayer
                    // made before scheduling this message.
                    if (!mIsThumbVisible) {

                        // only ZERO app use big_contentview. so if other, we should use previous
                        // layout.
                        if (useBigContentViewforZERO()) {
                            mNotification.bigContentView.setViewVisibility(R.id.progressbar,
                                    View.GONE);
                            mNotification.bigContentView.setViewVisibility(R.id.mini_album_cover,
                                    View.VISIBLE);
                        }

                        mNotification.contentView.setViewVisibility(R.id.progressbar, View.GONE);
                        mNotification.contentView
                                .setViewVisibility(R.id.mini_album_cover, View.VISIBLE);

                        mIsThumbVisible = true;
                    }

                    loadCoverImage(song, size);
                }
            }
        }
    };

    /**
     * On the sign-out action, pauses the local player if it is playing and hides the notification.
     * Any exception is logged instead of propagated. It always uses the local AudioPlayer, even
     * when a remote device is set.
     */
    public class SamsungAccountSignoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, ":samsungAccountSignoutReceiver:: action : " + intent.getAction());
            if (ACTION_SIGNOUT.equals(intent.getAction())) {
                IAudioPlayer audioplayer = ServiceLocator.get(AudioPlayer.class);

                try {
                    if (audioplayer.isPlaying()) {
                        audioplayer.pause();
                    }
                    hidePlayer();
                } catch (Exception e) {
                    Log.d(TAG, ":samsungAccountSignoutReceiver:: - Exception : "
                            + e.getMessage());
                }
            }
        }
    }

    /**
     * Two paths. A state-change broadcast refreshes the notification unless the full-screen player
     * is showing. Every other action first resolves the active player, returns if it is null, and
     * then runs the matching control or teardown.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Suppose sourceId 42 was last drawn. A state change while 42 is still current redraws
            // only the play icon. If the song is now 43, or is null, the full updatePlayer runs.
            if (action.equals("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED")) {
                // don't do anything if full screen player visible.
                if (!mIsFullScreenPlayerVisible) {
                    IAudioPlayer audioplayer = null;
                    if (isRemoteDevice()) {
                        audioplayer = ServiceLocator.get(RemoteAudioPlayer.class);
                    } else {
                        audioplayer = ServiceLocator.get(AudioPlayer.class);
                    }
                    IAudioPlayer.Content song = audioplayer.getSong();
                    if (song != null && preSourceID == song.sourceId) {
                        // media type 1 = image
                        if (song.mediaType != 1) {
                            // Same playing-or-preparing rule as updatePlayer. Image items are
                            // skipped because their play button stays hidden.
                            boolean ItemIsPlayingOrWaitingToPlay =
                                    audioplayer.getState() == AudioPlayerState.PREPARED
                                            || audioplayer.getState() == AudioPlayerState.PREPARING
                                            || audioplayer.isPlaying();
                            updatePlayIcon(ItemIsPlayingOrWaitingToPlay);
                        }
                    } else {
                        updatePlayer();
                    }
                } else {
                    ASPLOG("onReceive: BROADCAST_STATE_CHANGED: ignoring b/c player is visible!");
                }
            } else {
                // Battery broadcasts arrive often, so they are left out of the log.
                if (!action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    ASPLOG("onReceive: action: " + action);
                }
                IAudioPlayer audioplayer = null;
                if (isRemoteDevice()) {
                    audioplayer = ServiceLocator.get(RemoteAudioPlayer.class);
                } else {
                    audioplayer = ServiceLocator.get(AudioPlayer.class);
                }

                // audioplayer can be null
                if (audioplayer == null) {
                    return;
                }
                // Captured before any action runs, so a skip made while paused can pause the new
                // track again afterwards.
                final boolean audioShouldRemainPaused = audioplayer.isPaused();
                // Toggles playback. A stopped or failed remote player replays the current item.
                // Otherwise it resumes, but on local playback only when tryActivePhoneCallToast
                // returns false.
                if (action.equals(ACTION_PLAY)) {
                    if (audioplayer.isPlaying()) {
                        audioplayer.pause(); // Pause for user initiated action
                    } else {
                        if (isRemoteDevice() && (audioplayer.isStopped() || audioplayer.isFailed())) {
                            audioplayer.playCurrent();
                        } else if (isRemoteDevice()
                                || !UiUtils.tryActivePhoneCallToast(mContext, true)) {
                            audioplayer.setIsNotiPaused(false);
                            audioplayer.resume();
                        }
                    }
                } else if (action.equals(ACTION_PREV)) {
                    // Local skips are likewise gated by tryActivePhoneCallToast. When a previous
                    // song exists, the remote renderer is closed first; shutdownDLNAPlayer does
                    // nothing for local playback. REPEAT_ALL audio passes false as the second
                    // playPrevious argument, and every other case passes true.
                    if (isRemoteDevice() || !UiUtils.tryActivePhoneCallToast(mContext, true)) {

                        if (audioplayer.getPreviousSong(true) != null) {
                            shutdownDLNAPlayer();
                        }

                        // media type 2 = audio
                        if ((IAudioPlayer.getRepeatMode() == IAudioPlayer.RepeatMode.REPEAT_ALL)
                                && (audioplayer.getSong().mediaType == 2)) {
                            audioplayer
                                    .playPrevious(true, false, StringUtils.isEmpty(getRemoteDeviceID()));
                        } else {
                            audioplayer
                                    .playPrevious(true, true, StringUtils.isEmpty(getRemoteDeviceID()));
                        }
                        // playPrevious starts the track playing, so a player that was paused
                        // before the skip is paused again 300 ms later.
                        if (audioShouldRemainPaused) {
                            // The Handler binds to the receiving thread's Looper. The player is
                            // looked up again when the runnable runs, in case the remote ID
                            // changed during the delay.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    IAudioPlayer audioplayer = null;
                                    if (isRemoteDevice()) {
                                        audioplayer = ServiceLocator.get(RemoteAudioPlayer.class);
                                    } else {
                                        audioplayer = ServiceLocator.get(AudioPlayer.class);
                                    }
                                    audioplayer.pause();
                                }
                            }, 300);
                        }
                    }
                } else if (action.equals(ACTION_NEXT)) {
                    if (isRemoteDevice() || !UiUtils.tryActivePhoneCallToast(mContext, true)) {

                        // When a next song exists, the remote renderer is closed first.
                        if (audioplayer.getNextSong(false) != null) {
                            shutdownDLNAPlayer();
                        }

                        // media type 2 = audio
                        if ((IAudioPlayer.getRepeatMode() == IAudioPlayer.RepeatMode.REPEAT_ALL)
                                && (audioplayer.getSong().mediaType == 2)) {
                            // REPEAT_ALL audio always advances. In every other case, a false
                            // result from playNext means there was no next item, and
                            // startAtOffset(0) restarts the current one.
                            audioplayer.playNext(true, StringUtils.isEmpty(getRemoteDeviceID()));
                        } else if (!audioplayer.playNext(false, StringUtils.isEmpty(getRemoteDeviceID()))) {
                            audioplayer.startAtOffset(0);
                        }
                        Log.d(TAG, "audioShouldRemainPaused :::::" + audioShouldRemainPaused);
                        // Same 300 ms re-pause as the previous-track path, for a player that was
                        // paused before the skip.
                        if (audioShouldRemainPaused) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    IAudioPlayer audioplayer = null;
                                    if (isRemoteDevice()) {
                                        audioplayer = ServiceLocator.get(RemoteAudioPlayer.class);
                                    } else {
                                        audioplayer = ServiceLocator.get(AudioPlayer.class);
                                    }
                                    audioplayer.pause();
                                }
                            }, 300);
                        }
                    }
                } else if (action.equals(ACTION_CANCEL)) {
                    // For remote playback: closes the renderer, clears the remote ID (which
                    // broadcasts the reset), stops device-list syncing when no activities are
                    // counted, and resets the remote player. For local playback: pauses, resets
                    // the player and clears the playlist index. Both paths then hide the
                    // notification.
                    if (isRemoteDevice()) {
                        shutdownDLNAPlayer();
                        // From here on isRemoteDevice() is false, so later lookups in this call
                        // resolve to the local player.
                        setRemoteDeviceID(null);
                        final IASPApplication application = ServiceLocator.getWithClassName(IASPApplication.class,
                                "ASPApplication");
                        final int count = application.getActivityCount();
                        if (count == 0) {
                            final DLNADeviceListSyncManager dlsm = ServiceLocator
                                    .get(DLNADeviceListSyncManager.class);
                            if (dlsm != null) {
                                dlsm.stop(null);
                            }
                        }
                        RemoteAudioPlayer rp = ServiceLocator.get(RemoteAudioPlayer.class);
                        rp.reset();
                    } else {
                        if (audioplayer.isPlaying()) {
                            audioplayer.pause(); // Pause for user initiated action
                        }
                        // Reset the audio player
                        AudioPlayer ap = ServiceLocator.get(AudioPlayer.class);
                        ap.reset();

                        // audioplayer is the local AudioPlayer in this branch. An index of -1 is
                        // written after the reset.
                        audioplayer.setPlaylistIndex(-1);
                    }
                    hidePlayer();
                    // Set unconditionally, because hidePlayer sets it only when a notification
                    // existed. This keeps state broadcasts from reopening the notification.
                    mIsFullScreenPlayerVisible = true;

                    // Both the remote and the local path end by unregistering the local player's
                    // media-button receiver.
                    AudioPlayer ap = ServiceLocator.get(AudioPlayer.class);
                    ap.unregisterMediaButtonReceiver();

                } else if (action.equals(ACTION_OPEN)) {
                    // handled by the activity PendingIntent
                } else if (action.equals(EXTERNAL_MUSIC_PAUSE)) {
                    // Only a "command" extra equal to "pause" acts. Any other command, or a
                    // missing one, is ignored.
                    final String command = intent.getStringExtra("command");
                    if (INTENT_EXTRA_PAUSE.equals(command)) {
                        /*
                         * pausing because this an external play back app is issuing the pause so we
                         * don't want to trample on a user initiated action
                         */
                        audioplayer.pause();
                    }

                } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    // A missing level extra reads as 0 and so counts as low. For example, level 1
                    // while discharging tears down, level 1 while charging does nothing, and level
                    // 2 does nothing.
                    final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                            BatteryManager.BATTERY_STATUS_UNKNOWN);
                    final boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
                    if ((level <= LOW_BATTERY_LEVEL) && !charging) {
                        ASPLOG("onReceive: low battery state");
                        // Same teardown as ACTION_CANCEL, except that the local playlist index and
                        // the full-screen flag are left unchanged.
                        if (isRemoteDevice()) {
                            shutdownDLNAPlayer();
                            setRemoteDeviceID(null);
                            final IASPApplication application = ServiceLocator.getWithClassName(IASPApplication.class,
                                    "ASPApplication");
                            final int count = application.getActivityCount();
                            if (count == 0) {
                                final DLNADeviceListSyncManager dlsm = ServiceLocator
                                        .get(DLNADeviceListSyncManager.class);
                                if (dlsm != null) {
                                    dlsm.stop(null);
                                }
                            }
                            RemoteAudioPlayer rp = ServiceLocator.get(RemoteAudioPlayer.class);
                            rp.reset();
                        } else {
                            if (audioplayer.isPlaying()) {
                                audioplayer.pause(); // Pause for user initiated action
                            }
                            // Reset the audio player
                            AudioPlayer ap = ServiceLocator.get(AudioPlayer.class);
                            ap.reset();
                        }
                        hidePlayer();

                        AudioPlayer ap = ServiceLocator.get(AudioPlayer.class);
                        ap.unregisterMediaButtonReceiver();
                    }
                } else if (action.equals(ACTION_SHUFFLE)) {
                    // The player toggles its own shuffle state, and the icon is then read back
                    // from the static IAudioPlayer state.
                    audioplayer.onShufflePressed();
                    updateShuffleIcon(IAudioPlayer.isShuffleOn());
                } else if (action.equals(ACTION_REPEAT)) {
                    // Cycles the repeat mode and shows the resulting mode's icon.
                    audioplayer.onRepeatPressed();
                    updateRepeatIcon(IAudioPlayer.getRepeatMode());
                }
            }
        }
    }

    /**
     * Acts only for a remote target, and closes the remote player only while it is playing, paused
     * or buffering. The completion and volume listeners are cleared before close().
     */
    private void shutdownDLNAPlayer() {
        Log.d(TAG, "shutdownDLNAPlayer is called.");
        if (isRemoteDevice()) {
            RemoteAudioPlayer rp = ServiceLocator.get(RemoteAudioPlayer.class);
            if (rp != null
                    && (rp.isPlaying() || rp.isPaused() || rp.getState() == IAudioPlayer.AudioPlayerState.BUFFERING)) {
                Log.d(TAG, "shutdownDLNAPlayer - close");
                rp.setOnCompletedListener(null);
                rp.setVolumeChangedListener(null);
                rp.close();
            }
        }
    }

    /**
     * Looks up the song's row in ASPMediaStore.Files by _id = sourceId. It loads a size-by-size
     * image through the image loader into a temporary view, rotates it by the row's orientation,
     * and sets it on both views. When no bitmap is obtained, a per-type default image is used. A
     * null cursor leaves the notification unchanged.
     */
    private void loadCoverImage(IAudioPlayer.Content song, int size) {
        if (song == null) {
            Log.d(TAG, "loadCoverImage:: song is null");
            return;
        }
        // Uses mContext and writes into mNotification without checking it. Both callers run this
        // only while a notification is displayed.
        final ContentResolver cr = mContext.getContentResolver();
        final Uri uri = ASPMediaStore.Files.CONTENT_URI;
        final String whereClause = "_id=?";
        final String[] whereArgs = {
                song.sourceId + ""
        };
        // whereArgs holds the sourceId as a string, for example "42", and the null projection
        // selects every column.
        final Cursor cursor = cr.query(uri, null, whereClause, whereArgs, null);

        int orientation = 0;
        Bitmap image = null;
        if (cursor != null) {
            // The bitmap is read from this view's drawable straight after loadImageFromCursor
            // returns. A null drawable leaves image null and leads to the default image.
            ImageWorkerView cover = new ImageWorkerView(mContext);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                int trans = 50;

                SlinkImageLoaderSingleton.getInstance(mContext).loadImageFromCursor(cursor, cover,
                        size,
                        size, trans, 0, 0);

                // The orientation column is read while the cursor is still on the first row.
                orientation = CursorUtils.getInt(cursor, "orientation");

                // The cast assumes the loader put a BitmapDrawable into the view.
                BitmapDrawable bd = (BitmapDrawable) cover.getDrawable();

                if (bd != null) {
                    image = bd.getBitmap();
                }
            }
            // Closed as soon as the row has been read, before any bitmap work begins.
            cursor.close();

            // postRotate takes degrees. For example, 90 turns a 100x60 bitmap into a 60x100 one,
            // and 0 skips rotation entirely.
            if (image != null && orientation != 0) {

                if (image != null) {
                    try {
                        Matrix mMatrix = new Matrix();
                        mMatrix.postRotate(orientation);

                        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
                                image.getHeight(), mMatrix, true);
                    } catch (OutOfMemoryError oom) {

                        // Running out of memory during rotation drops the image, so the default
                        // image is used instead.
                        ASPLOG("setImageAndOrientation OutOfMemoryError");
                        image = null;
                    }
                }
            }

            // media type 1 = image, 2 = audio, 3 = video
            if (useBigContentViewforZERO()) {
                // Only the big layout gets this copy of the cover.
                if (image != null) {
                    mNotification.bigContentView
                            .setImageViewBitmap(R.id.mini_album_cover, image);
                } else {
                    // The default is picked by the current media type: 1 uses the photo default, 2
                    // the music default, and 3 the video default. Anything else, including -1 with
                    // no song, uses the music default.
                    int currentMediaType = getCurrentplayingType();
                    if (currentMediaType == 1) {
                        mNotification.bigContentView
                                .setImageViewResource(R.id.mini_album_cover,
                                        R.drawable.photo_default_image_mini);
                    } else if (currentMediaType == 2) {
                        mNotification.bigContentView
                                .setImageViewResource(R.id.mini_album_cover,
                                        R.drawable.music_default_image_mini);
                    } else if (currentMediaType == 3) {
                        mNotification.bigContentView
                                .setImageViewResource(R.id.mini_album_cover,
                                        R.drawable.video_default_image_mini);
                    } else {
                        mNotification.bigContentView
                                .setImageViewResource(R.id.mini_album_cover,
                                        R.drawable.music_default_image_mini);
                    }
                }
            }

            // The compact view follows the same bitmap-or-default rule.
            if (image != null) {
                mNotification.contentView.setImageViewBitmap(R.id.mini_album_cover, image);
            } else {
                int currentMediaType = getCurrentplayingType();
                if (currentMediaType == 1) {
                    mNotification.contentView.setImageViewResource(R.id.mini_album_cover,
                            R.drawable.photo_default_image_mini);
                } else if (currentMediaType == 2) {
                    mNotification.contentView.setImageViewResource(R.id.mini_album_cover,
                            R.drawable.music_default_image_mini);
                } else if (currentMediaType == 3) {
                    mNotification.contentView.setImageViewResource(R.id.mini_album_cover,
                            R.drawable.video_default_image_mini);
                } else {
                    mNotification.contentView.setImageViewResource(R.id.mini_album_cover,
                            R.drawable.music_default_image_mini);
                }
            }

            // Posts only when the manager exists. It is created lazily in showPlayer.
            if (mNotificationMgr != null) {
                mNotificationMgr.notify(NOTIFICATION_MINI_PLAYER_ACTION, mNotification);
            }
        } else {
            Log.d(TAG, "loadCoverImage:: cursor is null");
        }
    }

    /**
     * Resolves the active player the same way as the rest of the class, and returns the current
     * song's media type.
     */
    private int getCurrentplayingType() {
        IAudioPlayer audioplayer = null;
        if (isRemoteDevice()) {
            audioplayer = ServiceLocator.get(RemoteAudioPlayer.class);
        } else {
            audioplayer = ServiceLocator.get(AudioPlayer.class);
        }
        IAudioPlayer.Content song = audioplayer.getSong();
        // -1 stands for no current song. Callers treat it like an unknown type and fall back to
        // the audio choices.
        return song != null ? song.mediaType : -1;
    }
}
