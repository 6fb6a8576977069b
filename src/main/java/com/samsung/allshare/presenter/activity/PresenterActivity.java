/*
 * Runs the presenter screen: it starts or joins a shared presentation session, loads its slides,
 * shows the current slide with slide-in animations, plays audio slides and relays pen strokes both
 * ways. A PresenterSession owns the connection state and the shared model (current slide, download
 * sizes, audio offset) and reports changes through listener callbacks. A PresentationLoader turns
 * the model's content into per-slide files and reports load progress. Most callbacks, clicks and
 * keys end in refreshUi, which recomputes the visible state from the session, the loader and the
 * activity's fields instead of applying small changes. The activity owns the slide bitmaps, the
 * wake lock and the headset receiver: it acquires and registers them in onResume, releases and
 * unregisters them in onPause, and tears everything down in onDestroy.
 */
package com.samsung.allshare.presenter.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.allshare.presenter.AppLog;
import com.samsung.allshare.presenter.LogTags;
import com.samsung.allshare.presenter.ResourceIds;
import com.samsung.allshare.presenter.gallery.ThumbnailController;
import com.samsung.allshare.presenter.session.PresenterSession;
import com.samsung.allshare.presenter.util.AudioPlayer;
import com.samsung.allshare.presenter.util.DeviceUtils;
import com.samsung.allshare.presenter.util.MediaUtils;
import com.samsung.allshare.presenter.util.PresentationLoader;
import com.samsung.allshare.presenter.view.ColorPicker;
import com.samsung.allshare.presenter.view.CustomImageView;
import com.samsung.allshare.presenter.view.LoadingAnimationView;
import com.samsung.allshare.presenter.view.PaintView;
import com.samsung.allshare.presenter.view.StrokeController;

import java.util.Random;
import java.util.UUID;

public class PresenterActivity extends PresenterBaseActivity {
    static final String TAG = LogTags.forClass(PresenterActivity.class);
    PresenterSession session;
    PresentationLoader presentationLoader;
    /**
     * Screen-bright wake lock, created in onCreate but held only between onResume and onPause, so
     * the screen stays on only while the presentation is in front.
     */
    private PowerManager.WakeLock wakeLock;
    private View infoDialogView;
    private AlertDialog infoDialog;
    private AlertDialog colorPickerDialog;
    private Menu optionsMenu;
    private ColorPicker colorPicker;
    private AudioPlayer audioPlayer;
    private Handler handler;
    private final String[] imageExtensions = {"webp", "gif", "jpg", "jpeg", "png", "bmp"};
    /**
     * Bitmap of the slide now on screen, also handed to the paint controller; this field owns it
     * and recycleCurrentBitmap recycles it.
     */
    private Bitmap currentBitmap;
    /**
     * Bitmap of the slide animating out on the overlay image; it is recycled when its
     * out-animation ends, on the next slide change or during teardown.
     */
    private Bitmap previousBitmap;
    Vibrator vibrator;
    BroadcastReceiver headsetReceiver;
    /**
     * True between onResume and onPause; it gates vibration, the disconnect toast and audio
     * playback.
     */
    boolean resumed;
    /**
     * True while a locally started presentation has no participant yet; the status panel shows
     * instead of slides and the slide menu items stay disabled until a peer appears or the action
     * button is pressed.
     */
    boolean waitingForParticipant;
    ThumbnailController thumbnailController;
    StrokeController paintController;
    private LoadingAnimationView progressViewPrimary;
    private LoadingAnimationView progressViewSecondary;
    private View currentLayout;
    private final String forceRemovalExtraKey;
    /**
     * Index of the slide whose bitmap is on screen, or -1 when none is; updateView compares it
     * with the model's index to decide whether to decode and animate a new slide.
     */
    int shownSlideIndex;
    /**
     * Identifier shared by all points of one pen stroke; it is replaced at stroke start, at stroke
     * end and when the pen colour changes, so points of separate strokes are never joined.
     */
    String strokeId;
    /**
     * Colour used for locally drawn strokes and sent with each point to the session.
     */
    int penColor;
    /**
     * Slide index whose audio is loaded in the player, or -1; it lets updateView avoid restarting
     * the audio on every refresh of the same slide.
     */
    private int audioSlideIndex;
    /**
     * Set once the action bar has been customised, so that setup runs only on the first refresh
     * after the session connects.
     */
    private boolean actionBarInitialized;
    /**
     * Set by onNewIntent when the activity relaunches itself; onDestroy then passes false to
     * session.disconnect instead of true.
     */
    private boolean restarting;

    public PresenterActivity() {
        this.forceRemovalExtraKey = "INTENT_EXTRA_FORCING_TASK_REMOVAL";
        this.shownSlideIndex = -1;
        this.strokeId = UUID.randomUUID().toString();
        // Picks a random hue from 0 to 359 at full saturation and brightness, fully opaque. A hue
        // of 0 gives 0xFFFF0000 (red) and a hue of 120 gives 0xFF00FF00 (green), so each presenter
        // starts with a vivid pen colour.
        this.penColor = Color.HSVToColor(
                255,
                new float[] { new Random(System.currentTimeMillis()).nextInt(360), 1.0f, 1.0f });
        this.audioSlideIndex = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug(PresenterActivity.TAG, "onCreate()");
        // Only tablets get the animated download rings; on phones both fields stay null, and every
        // later use checks progressViewPrimary for null first.
        if (ActivityHelper.isTablet(this)) {
            // Each view gets its own array from loadDrawables instead of sharing one set of frame
            // objects.
            this.progressViewPrimary = new LoadingAnimationView(this, this.loadDrawables());
            this.progressViewSecondary = new LoadingAnimationView(this, this.loadDrawables());
        }
        this.setTitle(this.getFilteredString(this.getString(ResourceIds.string.presenter_title)));
        ActivityHelper.configureWindow(this, true, true);
        this.setContentView(ResourceIds.layout.presenter_activity);
        // Both orientation panels are in the content view at once; a ring goes into each status
        // container at child index 2, so either panel can be shown after a rotation.
        if (this.progressViewPrimary != null) {
            ((ViewGroup) this.findViewById(ResourceIds.id.status_layout_portrait)
                    .findViewById(ResourceIds.id.status_container)).addView(this.progressViewPrimary, 2);
            this.progressViewPrimary.start();
            ((ViewGroup) this.findViewById(ResourceIds.id.status_layout_landscape)
                    .findViewById(ResourceIds.id.status_container)).addView(this.progressViewSecondary, 2);
            this.progressViewSecondary.start();
        }
        // currentLayout picks the status panel for the present orientation; the Wi-Fi, title,
        // message and button getters all search inside it, so it must be set before any refresh
        // runs.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.currentLayout = this.findViewById(ResourceIds.id.status_layout_landscape);
        } else {
            this.currentLayout = this.findViewById(ResourceIds.id.status_layout_portrait);
        }
        final CustomImageView slideView = this.findSlideView();
        final PaintView paintView = (PaintView) this.findViewById(ResourceIds.id.paint_view);
        // The stroke controller draws on the paint view over the slide view; it must exist before
        // the session starts, because session callbacks feed it remote stroke points.
        this.paintController = new StrokeController(this, slideView, paintView);
        // Navigation clicks are ignored until a slide is ready; navigateToSlide checks the bounds
        // later.
        this.getPrevButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (PresenterActivity.this.isSlideReady()) {
                    PresenterActivity.this.previousSlide();
                }
            }
        });
        this.getNextButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (PresenterActivity.this.isSlideReady()) {
                    PresenterActivity.this.nextSlide();
                }
            }
        });
        // On the waiting screen, the action button ends the wait for the first participant, so the
        // presenter can go on to the slides with no peers.
        this.findViewById(ResourceIds.id.status_layout_portrait).findViewById(ResourceIds.id.action_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (PresenterActivity.this.waitingForParticipant) {
                            PresenterActivity.this.waitingForParticipant = false;
                            PresenterActivity.this.refreshUi();
                        }
                    }
                });
        this.findViewById(ResourceIds.id.status_layout_landscape).findViewById(ResourceIds.id.action_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (PresenterActivity.this.waitingForParticipant) {
                            PresenterActivity.this.waitingForParticipant = false;
                            PresenterActivity.this.refreshUi();
                        }
                    }
                });
        // Opens the system Wi-Fi picker through its public intent action, so the user can join a
        // network from the status panel.
        this.findViewById(ResourceIds.id.status_layout_portrait).findViewById(ResourceIds.id.wifi_settings_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        PresenterActivity.this.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                    }
                });
        this.findViewById(ResourceIds.id.status_layout_landscape).findViewById(ResourceIds.id.wifi_settings_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        PresenterActivity.this.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                    }
                });
        (this.session = new PresenterSession(this)).setListener(new PresenterSession.SessionListener() {
            @Override
            public final void onMagnetConnected() {
                PresenterActivity.this.refreshUi();
            }

            @Override
            public final void onMagnetDisconnected() {
                AppLog.debug(PresenterActivity.TAG, "Delegate:onMagnetDisconnected()");
                // A disconnect while the slides are shown and the activity is in front is reported
                // only by a toast; refreshUi then redraws from the new session state.
                if (PresenterActivity.this.resumed
                        && PresenterActivity.this.isPresentationActive()) {
                    AppLog.debug(PresenterActivity.TAG,
                            "Delegate:onMagnetDisconnected() => magnet disconnected while presentation displayed. Displaying toast and continuing.");
                    Toast.makeText(PresenterActivity.this, ResourceIds.string.magnet_disconnected, Toast.LENGTH_SHORT).show();
                }
                PresenterActivity.this.refreshUi();
            }

            @Override
            public final void onIncompatibleMagnetVersionDetected() {
                AppLog.debug(PresenterActivity.TAG,
                        "Delegate:onIncompatibleMagnetVersionDetected()");
                // Dialog 0 is the version mismatch notice; it cannot be cancelled, and its button
                // finishes the activity.
                PresenterActivity.this.showDialog(0);
            }

            @Override
            public final void onMagnetConnectionFailed() {
                AppLog.debug(PresenterActivity.TAG, "Delegate:onMagnetDisconnected()");
                // Dialog 1 reports the failed connection; like dialog 0, its only button finishes
                // the activity.
                PresenterActivity.this.showDialog(1);
            }

            @Override
            public final void onDownloadProgress() {
                PresenterActivity.this.refreshUi();
            }

            @Override
            public final void onSharingPresentationWithPeer() {
                // The wait ends only when the session reports an actual peer; a sharing event with
                // no peer keeps the waiting screen.
                if (PresenterActivity.this.waitingForParticipant
                        && PresenterActivity.this.session.getPeer() != null) {
                    AppLog.debug(PresenterActivity.TAG,
                            "onSharingPresentationWithPeer() => No longer waiting for first participant");
                    PresenterActivity.this.waitingForParticipant = false;
                }
                PresenterActivity.this.refreshUi();
            }

            @Override
            public final void onPeersChanged() {
                PresenterActivity.this.refreshUi();
            }

            @Override
            public final void onSessionConnectionStateChanged() {
                AppLog.debug(PresenterActivity.TAG, "Delegate:onSessionConnectionStateChanged()");
                PresenterActivity.this.refreshUi();
            }

            @Override
            public final void onContentAvailable() {
                AppLog.debug(PresenterActivity.TAG,
                        "Delegate:onContentAvailable() => starting load of presentation based on presentation model");
                // Loading begins only once the session has content to describe;
                // startLoadingPresentation replaces any earlier loader.
                PresenterActivity.this.startLoadingPresentation();
                PresenterActivity.this.refreshUi();
            }

            @Override
            public final void onCurrentSlideChanged() {
                // A slide change from the session moves the loader's current slide and the
                // thumbnail highlight to the new index before the screen is redrawn.
                final int slideIndex = PresenterActivity.this.session.getModel().getCurrentSlideIndex();
                // The loader is null until content is available, so it is updated only when
                // present.
                if (PresenterActivity.this.presentationLoader != null) {
                    PresenterActivity.this.presentationLoader.setCurrentSlide(slideIndex);
                }
                PresenterActivity.this.thumbnailController.select(slideIndex);
                if (PresenterActivity.this.resumed
                        && PresenterActivity.this.isPresentationActive()) {
                    // A 50 ms vibration marks the change, but only when the activity is in front
                    // and showing slides.
                    PresenterActivity.this.vibrator.vibrate(50L);
                }
                PresenterActivity.this.refreshUi();
            }

            @Override
            public final void onStrokePointReceived(final String strokeId, final int strokeColor,
                    final PointF strokePoint) {
                // Remote points are drawn with the sender's stroke id and colour, so they join the
                // right stroke and keep their own colour.
                PresenterActivity.this.paintController.addStrokePoint(strokeId, strokeColor,
                        strokePoint.x, strokePoint.y);
            }
        });
        // Starts the session after setListener, so callbacks raised by start reach the listener.
        this.session.start();
        // The wake lock is created here but acquired only in onResume.
        this.wakeLock = ((PowerManager) this.getSystemService("power"))
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, PresenterActivity.TAG);
        this.paintController.setStrokeListener(new StrokeController.StrokeListener() {
            @Override
            public final void onStrokeStart(final float x, final float y) {
                // Local drawing is drawn and broadcast only while connected and while a slide is
                // on screen (shownSlideIndex is not -1); otherwise the touch is dropped.
                if (PresenterActivity.this.session.isConnected() && PresenterActivity.this.shownSlideIndex != -1) {
                    // A fresh id at stroke start keeps this stroke apart from any earlier one.
                    PresenterActivity.this.strokeId = UUID.randomUUID().toString();
                    this.sendStrokePoint(new PointF(x, y));
                }
            }

            @Override
            public final void onStrokeMove(final float x, final float y) {
                if (PresenterActivity.this.session.isConnected() && PresenterActivity.this.shownSlideIndex != -1) {
                    this.sendStrokePoint(new PointF(x, y));
                }
            }

            @Override
            public final void onStrokeEnd(final float x, final float y) {
                if (PresenterActivity.this.session.isConnected() && PresenterActivity.this.shownSlideIndex != -1) {
                    this.sendStrokePoint(new PointF(x, y));
                    // The id is renewed after the last point, so a later stroke never reuses it.
                    PresenterActivity.this.strokeId = UUID.randomUUID().toString();
                }
            }

            // Each point is drawn locally first and then sent through the session with the same id
            // and colour, so the local and remote drawings match.
            private void sendStrokePoint(final PointF pointF) {
                PresenterActivity.this.paintController.addStrokePoint(PresenterActivity.this.strokeId, PresenterActivity.this.penColor, pointF.x, pointF.y);
                PresenterActivity.this.session.sendStrokePoint(PresenterActivity.this.strokeId, PresenterActivity.this.penColor, pointF);
            }
        });
        final Gallery gallery = this.getGallery();
        // Thumbnail spacing in pixels: 2 on tablets, 1 on phones.
        if (ActivityHelper.isTablet(this)) {
            gallery.setSpacing(2);
        } else {
            gallery.setSpacing(1);
        }

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> adapterView, final View view,
                    final int position, final long id) {
                // Tapping a thumbnail jumps to that slide and then hides the gallery, which also
                // re-enables the arrow buttons.
                PresenterActivity.this.navigateToSlide(position);
                PresenterActivity.this.toggleGallery();
            }
        });
        // The thumbnail controller pulls counts, paths and views from the data source below; the
        // source reads the current presentationLoader field on every call, so it follows when the
        // loader is replaced.
        this.thumbnailController = new ThumbnailController();
        this.thumbnailController.attach(gallery);
        final Bitmap audioThumbnail = BitmapFactory.decodeResource(this.getResources(), ResourceIds.drawable.audio_thumbnail);
        this.thumbnailController.setDataSource(new ThumbnailController.ThumbnailDataSource() {
            // Cell size used for empty placeholder cells; it starts at 60 by 50 and is overwritten
            // with the size of the last real thumbnail laid out.
            private int cellWidth = 60;
            private int cellHeight = 50;
            // Shown in place of a thumbnail for audio slides
            private final Bitmap placeholderBitmap = audioThumbnail;

            @Override
            public final int getCount() {
                // Zero until a loader exists and knows its slide count, so the gallery stays empty
                // while the presentation is preparing.
                return (PresenterActivity.this.presentationLoader == null || !PresenterActivity.this.presentationLoader
                        .hasSlideCount()) ? 0 : PresenterActivity.this.presentationLoader.getSlideCount();
            }

            @Override
            public final String getSlidePath(int index) {
                return PresenterActivity.this.presentationLoader.getSlidePath(index);
            }

            @Override
            public final Bitmap getThumbnail(final int index) {
                // Audio slides get the shared placeholder bitmap; other slides return null here.
                return MediaUtils.isAudioFile(PresenterActivity.this.presentationLoader.getSlidePath(index)) ? this.placeholderBitmap
                        : null;
            }

            @Override
            public final View getItemView(final int index, View convertView, final Bitmap bitmap) {
                // Inflates a thumbnail cell only when the gallery has no view to recycle.
                if (convertView == null) {
                    convertView = ((LayoutInflater) PresenterActivity.this.getSystemService("layout_inflater"))
                            .inflate(ResourceIds.layout.gallery_thumbnail, null);
                }
                final ImageView imageView = (ImageView) convertView.findViewById(ResourceIds.id.slideThumbnail);
                int width = 70;
                // Scales to a height of 70 while keeping the bitmap's aspect ratio, then converts
                // to pixels by screen density. For an 800 by 600 bitmap at density 2.0: 800 / 600
                // * 70 = 93.33, truncated to 93, giving a cell of 186 by 140 pixels.
                final int scaledWidth = (int) (bitmap.getWidth() / (float) bitmap.getHeight() * width);
                final ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                final float density = PresenterActivity.this.getResources().getDisplayMetrics().density;
                layoutParams.width = (int) (scaledWidth * density);
                layoutParams.height = (int) (70 * density);
                width = layoutParams.width;
                // Remembers the real cell size, so placeholder cells from getEmptyView match the
                // last laid-out thumbnail.
                this.cellWidth = width;
                this.cellHeight = layoutParams.height;
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(bitmap);
                // The highlight follows the model's current slide, so a recycled view gets the
                // right background each time it is bound.
                if (index == PresenterActivity.this.session.getModel().getCurrentSlideIndex()) {
                    imageView.setBackgroundResource(ResourceIds.drawable.thumbnail_selected);
                } else {
                    imageView.setBackgroundResource(ResourceIds.drawable.thumbnail_unselected);
                }
                return convertView;
            }

            @Override
            public final View getEmptyView(View convertView) {
                if (convertView == null) {
                    convertView = ((LayoutInflater) PresenterActivity.this.getSystemService("layout_inflater"))
                            .inflate(ResourceIds.layout.gallery_thumbnail, null);
                }
                final ImageView imageView = (ImageView) convertView.findViewById(ResourceIds.id.slideThumbnail);
                final ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                // Placeholders take the remembered cell size and crop their image to fill it,
                // which keeps the strip's height steady before real thumbnails arrive.
                layoutParams.width = this.cellWidth;
                layoutParams.height = this.cellHeight;
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(ResourceIds.drawable.thumbnail_placeholder);
                return convertView;
            }

            @Override
            public final void setSelectedBackground(final View view) {
                final ImageView imageView = (ImageView) view.findViewById(ResourceIds.id.slideThumbnail);
                imageView.setBackgroundResource(ResourceIds.drawable.thumbnail_selected);
            }

            @Override
            public final void setUnselectedBackground(final View view) {
                final ImageView imageView = (ImageView) view.findViewById(ResourceIds.id.slideThumbnail);
                imageView.setBackgroundResource(ResourceIds.drawable.thumbnail_unselected);
            }
        });
        // System services are looked up by their string names here and elsewhere: vibrator, audio,
        // power, window and layout inflater.
        this.vibrator = (Vibrator) this.getSystemService("vibrator");
        this.audioPlayer = new AudioPlayer(this);
        // The headset state at creation seeds the receiver, so a repeated report of the current
        // state, such as the one delivered on registration, changes nothing.
        final boolean wiredHeadsetOn = ((AudioManager) this.getSystemService("audio"))
                .isWiredHeadsetOn();
        // Stops slide audio when the headphones are unplugged
        this.headsetReceiver = new BroadcastReceiver() {
            private final String stateExtra = "state";
            private final int unpluggedState = 0;
            private final int pluggedState = 1;
            private boolean headsetConnected = wiredHeadsetOn;

            @Override
            public final void onReceive(final Context context, final Intent intent) {
                // The plug broadcast carries state 0 for unplugged and 1 for plugged; intents
                // without that extra, or with any other value, are ignored.
                if (intent != null && intent.hasExtra(this.stateExtra)) {
                    final int state = intent.getIntExtra(this.stateExtra, -1);
                    // Audio stops only on a change from plugged to unplugged, so the sound does
                    // not move to the speaker.
                    if (state == this.unpluggedState && this.headsetConnected) {
                        AppLog.debug(PresenterActivity.TAG, "BroadcastReceiver:onReceive() => Headphones unplugged");
                        PresenterActivity.this.stopAudio();
                        this.headsetConnected = false;
                    } else if (state == this.pluggedState && !this.headsetConnected) {
                        AppLog.debug(PresenterActivity.TAG, "BroadcastReceiver:onReceive() => Headphones plugged");
                        this.headsetConnected = true;
                    }
                }
            }
        };
        // A presentation path from a SEND intent means this device presents its own file;
        // otherwise the activity tries to join a session named in the intent extras.
        if (this.getPresentationPath() != null) {
            AppLog.debug(PresenterActivity.TAG, "startPresenterSessionForLocalPresentation()");
            final String presentationPath = this.getPresentationPath();
            final String fileName = MediaUtils.getFileName(presentationPath);
            final String pinFromIntent = this.getPinFromIntent();
            final String contentDescriptionFromIntent = this.getContentDescriptionFromIntent();
            if (pinFromIntent != null) {
                AppLog.debug(PresenterActivity.TAG, "startPresenterSessionForLocalPresentation() = > starting local presentation with a PIN specified");
            }
            // The local session is started before the loader, so the model already holds the
            // content path and id that startLoadingPresentation reads.
            this.session.startLocalPresentation(presentationPath, fileName, pinFromIntent, contentDescriptionFromIntent);
            this.startLoadingPresentation();
            // If a participant is already counted, the waiting screen is skipped; with zero
            // participants the presenter waits for the first one.
            if (this.session.getParticipantCount(this.session.getPeer()) > 0) {
                this.waitingForParticipant = false;
            } else {
                this.waitingForParticipant = true;
            }
            this.refreshUi();
        } else {
            AppLog.debug(PresenterActivity.TAG, "findPresenterSessionToJoin()");
            AppLog.debug(PresenterActivity.TAG, "Looking for presentation session to join from intent");
            final Intent intent = this.getIntent();
            if (intent == null) {
                Log.w(PresenterActivity.TAG, "Channel to join was not specified in intent.");
            } else {
                final Bundle extras = intent.getExtras();
                if (extras == null) {
                    Log.w(PresenterActivity.TAG, "Extras was not specified in intent.");
                } else {
                    final String baseChannelName = extras.getString("com.samsung.allshare.presenter.INTENT_EXTRA_BASE_CHANNEL_NAME_KEY");
                    final String contentDescriptionJson = extras.getString("com.samsung.allshare.presenter.INTENT_EXTRA_CONTENT_DESCRIPTION_JSON_KEY");
                    // Joining needs both the base channel name and the content description JSON;
                    // if either extra is missing, only a warning is logged and no session is
                    // joined.
                    if (baseChannelName == null) {
                        Log.w(PresenterActivity.TAG, "Base channel id is null");
                    } else if (contentDescriptionJson == null) {
                        Log.w(PresenterActivity.TAG, "Content description Json is null");
                    } else {
                        // A joining device never waits for participants; it goes straight to the
                        // connection and download status.
                        this.waitingForParticipant = false;
                        this.session.joinPresentation(baseChannelName, this.getPinFromIntent(), contentDescriptionJson);
                        this.refreshUi();
                    }
                }
            }
        }
        // Applies the localized text to the status buttons, and to the menu and dialogs if they
        // exist.
        this.refreshLabels();
        final Intent intent2 = this.getIntent();
        if (intent2 != null) {
            final Bundle extras2 = intent2.getExtras();
            // A share count above MAX_SHAREABLE_FILES only shows a toast; the session started
            // above carries on as normal.
            if (extras2 != null && extras2
                    .containsKey("com.samsung.allshare.presenter.INTENT_EXTRA_INITIAL_SHARE_COUNT")) {
                final int shareCount = extras2.getInt("com.samsung.allshare.presenter.INTENT_EXTRA_INITIAL_SHARE_COUNT");
                if (shareCount > MAX_SHAREABLE_FILES) {
                    Toast.makeText(this,
                            String.format(this.getString(ResourceIds.string.too_many_files_format), MAX_SHAREABLE_FILES), Toast.LENGTH_SHORT).show();
                    AppLog.debug(PresenterActivity.TAG, "Too many shared files");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: listeners are detached first, then the loader and the bitmaps are
        // released, sharing stops before the session disconnects, and fields are nulled last. A
        // refreshUi that comes late returns early because the paint controller is null.
        super.onDestroy();
        AppLog.debug(PresenterActivity.TAG, "onDestroy()");
        this.getPrevButton().setOnClickListener(null);
        this.getNextButton().setOnClickListener(null);
        this.findViewById(ResourceIds.id.status_layout_portrait).findViewById(ResourceIds.id.action_button)
                .setOnClickListener(null);
        this.findViewById(ResourceIds.id.status_layout_landscape).findViewById(ResourceIds.id.action_button)
                .setOnClickListener(null);
        this.findViewById(ResourceIds.id.status_layout_portrait).findViewById(ResourceIds.id.wifi_settings_button)
                .setOnClickListener(null);
        this.findViewById(ResourceIds.id.status_layout_landscape).findViewById(ResourceIds.id.wifi_settings_button)
                .setOnClickListener(null);
        final Gallery gallery = this.getGallery();
        if (ActivityHelper.isTablet(this)) {
            gallery.setSpacing(2);
        } else {
            gallery.setSpacing(1);
        }
        gallery.setOnItemClickListener(null);
        AppLog.debug(PresenterActivity.TAG, "clearLoadedPresentation()");
        // Releases the loader and clears the field, so isSlideReady and isPresentationActive
        // report false from here on.
        if (this.presentationLoader != null) {
            this.presentationLoader.release();
            this.presentationLoader = null;
        }
        // The paint controller and the overlay image let go of the bitmaps before they are
        // recycled, so no view is left drawing a recycled bitmap.
        this.paintController.setSlideBitmap(null);
        this.recycleCurrentBitmap();
        final ImageView imageView = (ImageView) this.findViewById(ResourceIds.id.previous_slide_image);
        imageView.setImageBitmap(null);
        imageView.setVisibility(View.GONE);
        imageView.setAnimation(null);
        this.recyclePreviousBitmap();
        this.shownSlideIndex = -1;
        this.thumbnailController.reset();
        this.session.stopSharing();
        // A relaunch started by onNewIntent passes false to disconnect; a normal exit passes true.
        if (this.restarting) {
            this.session.disconnect(false);
        } else {
            this.session.disconnect(true);
        }
        this.paintController.release();
        this.paintController = null;
        this.session.release();
        this.session = null;
        this.thumbnailController.release();
        this.thumbnailController = null;
        this.optionsMenu = null;
        this.audioPlayer.release();
        this.audioPlayer = null;
        this.handler = null;
        if (this.colorPicker != null) {
            this.colorPicker.release();
            this.colorPicker = null;
        }
        // Detaches the whole root layout from its parent once all references to its views are
        // dropped.
        final ViewGroup viewGroup = (ViewGroup) this.findViewById(ResourceIds.id.root_layout);
        ((ViewGroup) viewGroup.getParent()).removeView(viewGroup);
        this.currentLayout = null;
        this.vibrator = null;
        this.wakeLock = null;
        this.infoDialogView = null;
        this.infoDialog = null;
        this.colorPickerDialog = null;
        this.headsetReceiver = null;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        AppLog.debug(PresenterActivity.TAG, "onNewIntent()");
        // Any new intent ends this instance through the base finish, bypassing the overridden
        // finish below.
        super.finish();
        // Without the removal extra, the new intent is treated as a fresh request and the activity
        // restarts itself with it. With the extra, as finish() below sends, the activity only
        // ends.
        if (!intent.hasExtra("INTENT_EXTRA_FORCING_TASK_REMOVAL")) {
            this.restarting = true;
            this.startActivity(intent);
        }
    }

    @Override
    public void finish() {
        AppLog.debug(PresenterActivity.TAG,
                "finish() => activity is being finished for exit purposes - forcing task removal");
        // Does not call the base finish. It launches this activity again with the removal extra
        // and the no-history and exclude-from-recents flags. If that launch arrives through
        // onNewIntent, the instance ends there without restarting.
        final Intent intent = new Intent(this, PresenterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("INTENT_EXTRA_FORCING_TASK_REMOVAL", true);
        this.startActivity(intent);
    }

    @Override
    protected void onResume() {
        AppLog.debug(PresenterActivity.TAG, "onResume()");
        super.onResume();
        // resumed must be true before refreshUi, so audio may start and vibration may fire.
        this.resumed = true;
        // Paired with the release in onPause, so each resume acquires the lock once.
        this.wakeLock.acquire();
        // Refreshes the status and Wi-Fi views every 4 seconds while resumed
        (this.handler = new Handler()).post(new Runnable() {
            @Override
            public final void run() {
                // The loop ends at the first run after onPause sets handler to null, since nothing
                // else removes the posted runnable. Each run refreshes text that can change
                // without any session callback.
                if (PresenterActivity.this.handler != null) {
                    PresenterActivity.this.updateStatusViews();
                    PresenterActivity.this.updateWifiText();
                    PresenterActivity.this.handler.postDelayed(this, 4000L);
                }
            }
        });
        this.refreshUi();
        // Registered here and unregistered in onPause, so the two calls stay paired; unregistering
        // a receiver that is not registered throws.
        this.registerReceiver(this.headsetReceiver,
                new IntentFilter("android.intent.action.HEADSET_PLUG"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
        // Audio stops whenever the activity leaves the front, and audioSlideIndex is reset, so the
        // same slide's audio starts again on the next resume.
        this.stopAudio();
        this.wakeLock.release();
        this.handler = null;
        this.unregisterReceiver(this.headsetReceiver);
    }

    private void stopAudio() {
        // Resetting the index first makes the next updateView treat the current audio slide as new
        // and load it again.
        this.audioSlideIndex = -1;
        this.audioPlayer.stop();
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        AppLog.debug(PresenterActivity.TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(configuration);
        // The title and labels are set again after a rotation; all of this text passes through
        // getFilteredString.
        this.setTitle(this.getFilteredString(this.getString(ResourceIds.string.presenter_title)));
        // The outgoing panel is hidden here; updateView, through updateStatusViews, decides
        // whether the new one is shown.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.currentLayout.setVisibility(View.GONE);
            this.currentLayout = this.findViewById(ResourceIds.id.status_layout_landscape);
        } else {
            this.currentLayout.setVisibility(View.GONE);
            this.currentLayout = this.findViewById(ResourceIds.id.status_layout_portrait);
        }
        this.updateView();
        this.refreshLabels();
    }

    private void refreshLabels() {
        // Each dialog is relabelled only if it has been created.
        if (this.infoDialog != null) {
            this.infoDialog.setTitle(this.getFilteredString(this.getString(ResourceIds.string.presentation_info_title)));
            this.infoDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                    this.getFilteredString(this.getString(ResourceIds.string.ok)));
        }
        if (this.colorPickerDialog != null) {
            this.colorPickerDialog.setTitle(this
                    .getFilteredString(this.getString(ResourceIds.string.pen_color)));
            this.colorPickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                    this.getFilteredString(this.getString(ResourceIds.string.ok)));
        }
        // The action button reads OK when Wi-Fi is on and shows the no-Wi-Fi action text
        // otherwise, matching updateStatusViews.
        if (this.isWifiEnabled()) {
            this.getActionButton().setText(
                    this.getFilteredString(this.getString(ResourceIds.string.ok)));
        } else {
            this.getActionButton().setText(
                    this.getFilteredString(this.getString(ResourceIds.string.action_without_wifi)));
        }
        ((Button) this.currentLayout.findViewById(ResourceIds.id.wifi_settings_button)).setText(
                this.getFilteredString(this.getString(ResourceIds.string.wifi_settings)));
        if (this.optionsMenu != null) {
            this.optionsMenu.findItem(ResourceIds.id.menu_info).setTitle(
                    this.getFilteredString(this.getString(ResourceIds.string.menu_info)));
            this.optionsMenu.findItem(ResourceIds.id.menu_slides).setTitle(
                    this.getFilteredString(this.getString(ResourceIds.string.menu_slides)));
            this.optionsMenu.findItem(ResourceIds.id.menu_pen_color).setTitle(
                    this.getFilteredString(this.getString(ResourceIds.string.pen_color)));
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Arrow keys page only when a slide is ready and a neighbour exists. Left at the first
        // slide, or right at the last, falls through to the default handling; with 10 slides,
        // right at index 9 is not consumed.
        if (this.isSlideReady()) {
            final int i = this.session.getModel().getCurrentSlideIndex();
            final int lastIndex = this.presentationLoader.getSlideCount() - 1;
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    if (i > 0) {
                        this.previousSlide();
                        return true;
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    if (i < lastIndex) {
                        this.nextSlide();
                        return true;
                    }
                    break;
                }
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the slide gallery; it exits only when the gallery is hidden.
        if (this.getGallery().getVisibility() == View.VISIBLE) {
            this.toggleGallery();
        } else if (ActivityHelper.isTablet(this)) {
            // On tablets, the exit confirmation (dialog 5) is offered while the session is still
            // running, unless the user has turned it off; phones always exit directly.
            if (this.shouldShowExitDialog() && !this.session.isSessionEnded()) {
                this.showDialog(5);
            } else {
                super.onBackPressed();
            }
        } else {
            // Activity's default back handling calls finish(), which here is the overridden
            // relaunch.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(ResourceIds.menu.presenter, menu);
        // Kept so later refreshes can enable the items and relabel them.
        this.optionsMenu = menu;
        // Sets the enabled state right after inflation, so it matches the current state.
        this.updateMenuState();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == ResourceIds.id.menu_slides) {
            this.toggleGallery();
        } else if (menuItem.getItemId() == ResourceIds.id.menu_info) {
            // The dialog is built once by onCreateDialog and then reused, so its contents are
            // refreshed each time it opens.
            this.showDialog(2);
            this.updateInfoDialog();
            this.updateWifiText();
        } else if (menuItem.getItemId() == ResourceIds.id.menu_pen_color) {
            // Dialog 3 is the pen colour picker.
            this.showDialog(3);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void updateMenuState() {
        if (this.optionsMenu != null) {
            // The slide and pen colour items are usable only while a presentation is active and
            // not waiting for a participant.
            final boolean enabled = !this.waitingForParticipant && this.isPresentationActive();
            this.optionsMenu.findItem(ResourceIds.id.menu_slides).setEnabled(enabled);
            this.optionsMenu.findItem(ResourceIds.id.menu_pen_color).setEnabled(enabled);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 0: {
                // The message format takes the app version and then the required version.
                final String format = String.format(
                        this.getFilteredString(this.getString(ResourceIds.string.incompatible_version_message)),
                        DeviceUtils.getAppVersion(this), DeviceUtils.getRequiredVersion(this));
                builder.setTitle(this
                        .getFilteredString(this.getString(ResourceIds.string.incompatible_version_title))).setMessage(format)
                        .setCancelable(false).setPositiveButton(ResourceIds.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int n) {
                                PresenterActivity.this.finish();
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 1: {
                builder.setTitle(this.getFilteredString(this.getString(ResourceIds.string.connection_failed_title)))
                        .setMessage(ResourceIds.string.connection_failed_message).setCancelable(false)
                        .setPositiveButton(ResourceIds.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int n) {
                                PresenterActivity.this.finish();
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 2: {
                builder.setTitle(
                        this.getFilteredString(this.getString(ResourceIds.string.presentation_info_title)));
                // The inflated view is kept, so updateInfoDialog and updateWifiText can fill it
                // after creation and on every refresh.
                this.infoDialogView = this.getLayoutInflater().inflate(ResourceIds.layout.info_dialog,
                        null);
                ActivityHelper.isTablet(this);
                builder.setView(this.infoDialogView);
                builder.setCancelable(true).setPositiveButton(ResourceIds.string.ok,
                        null);
                // infoDialog is kept for relabelling in refreshLabels; its OK button has no
                // listener and only dismisses the dialog.
                dialog = (this.infoDialog = builder.create());
                this.updateInfoDialog();
                this.updateWifiText();
                break;
            }
            case 3: {
                builder.setTitle(
                        this.getFilteredString(this.getString(ResourceIds.string.pen_color)));
                // The picker starts at the current pen colour.
                final View inflate = this.getLayoutInflater().inflate(ResourceIds.layout.color_picker_dialog,
                        null);
                (this.colorPicker = (ColorPicker) inflate.findViewById(ResourceIds.id.color_picker)).setColor(this.penColor);
                ActivityHelper.isTablet(this);
                builder.setView(inflate);
                builder.setCancelable(true).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    final DialogInterface dialogInterface) {
                                // Cancelling discards the picker's change by resetting it to the
                                // current pen colour, so the next opening starts from the applied
                                // colour.
                                PresenterActivity.this.colorPicker.setColor(PresenterActivity.this.penColor);
                            }
                        });
                builder.setPositiveButton(ResourceIds.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialogInterface, final int n) {
                                // OK applies the picked colour and starts a new stroke id, so
                                // later points do not extend a stroke drawn in the old colour.
                                PresenterActivity.this.penColor = PresenterActivity.this.colorPicker.getColor();
                                PresenterActivity.this.strokeId = UUID.randomUUID().toString();
                            }
                        });
                dialog = (this.colorPickerDialog = builder.create());
                break;
            }
            case 5: {
                // Dialog 5 asks the user to confirm the exit; its checkbox stops further prompts,
                // whichever button is pressed.
                this.mExitDialogView = this.getLayoutInflater().inflate(ResourceIds.layout.exit_dialog, null);
                builder.setView(this.mExitDialogView);
                builder.setTitle(ResourceIds.string.exit_title);
                builder.setPositiveButton(this.getString(ResourceIds.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Exit calls the overridden finish and then saves the checkbox choice.
                        PresenterActivity.this.finish();
                        if (((CheckBox) PresenterActivity.this.mExitDialogView.findViewById(ResourceIds.id.exit_dialog_check_box)).isChecked()) {
                            PresenterActivity.this.setDontShowExitDialogUntilAppDataCleared();
                        }
                    }
                });
                builder.setNegativeButton(this.getString(ResourceIds.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Cancel removes the dialog instead of only dismissing it, so the next
                        // back press builds a fresh view with an unchecked box.
                        PresenterActivity.this.removeDialog(5);
                        if (((CheckBox) PresenterActivity.this.mExitDialogView.findViewById(ResourceIds.id.exit_dialog_check_box)).isChecked()) {
                            PresenterActivity.this.setDontShowExitDialogUntilAppDataCleared();
                        }
                    }
                });
                dialog = builder.create();
                this.mExitDialog = (AlertDialog) dialog;
                break;
            }
        }
        // Unknown ids return null.
        return dialog;
    }

    /**
     * Reads the PIN extra from the launching intent; null when the intent, its extras or the key
     * is missing.
     */
    private String getPinFromIntent() {
        String pin = null;
        final Intent intent = this.getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                pin = extras.getString("com.samsung.allshare.presenter.INTENT_EXTRA_PIN_STRING_KEY");
            }
        }
        return pin;
    }

    /**
     * Reads the content description JSON; it also supplies the title and source text in the status
     * panel and the info dialog.
     */
    private String getContentDescriptionFromIntent() {
        String contentDescription = null;
        final Intent intent = this.getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                contentDescription = extras.getString("com.samsung.allshare.presenter.INTENT_EXTRA_CONTENT_DESCRIPTION_JSON_KEY");
            }
        }
        return contentDescription;
    }

    /**
     * Derived again from the launching intent on each call; a non-null result means a local
     * presentation.
     */
    private String getPresentationPath() {
        return this.getPathFromIntent(this.getIntent());
    }

    /**
     * Only the two SEND actions carry a presentation. A content URI is resolved through the _data
     * column. A null or empty cursor gives null, and any exception falls back to the URI's raw path
     * when that names a file (else null). URIs with other schemes use their path directly.
     */
    private String getPathFromIntent(final Intent intent) {
        String path = null;
        if (intent != null) {
            // An intent with no action, or with any other action, yields null.
            final String action = intent.getAction();
            if (action != null && (action.equals("com.samsung.allshare.presenter.action.SEND") || action
                    .equals("android.intent.action.SEND"))) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    // The file comes from the standard stream extra as a URI.
                    final Uri uri = (Uri) extras.getParcelable("android.intent.extra.STREAM");
                    if (uri != null) {
                        final String scheme = uri.getScheme();
                        if (scheme != null && scheme.equals("content")) {
                            Cursor query = null;
                            try {
                                // Asks the content resolver for only the _data column and reads it
                                // from the first row.
                                query = this.getContentResolver().query(uri,
                                        new String[] { "_data" }, null, null,
                                        null);
                                if (query != null && query.moveToFirst()) {
                                    path = query.getString(0);
                                    AppLog.debug(PresenterActivity.TAG,
                                            "getPresentationPathToLoadFromIntent() => URI was a content URI and content path is "
                                                    + path);
                                } else {
                                    path = null;
                                }
                            } catch (Exception ex) {
                                Log.w(PresenterActivity.TAG,
                                        "Exception occured while parsing image URIs. Using raw path if it is a file, but Content Resolver should have been used.");
                                // The fallback keeps the raw path only when it names an existing
                                // regular file.
                                path = uri.getPath() != null && new java.io.File(uri.getPath()).isFile() ? uri.getPath() : null;
                            } finally {
                                // The cursor is closed in every case, including after an
                                // exception.
                                if (query != null) {
                                    query.close();
                                }
                            }
                        } else {
                            // For file and other schemes, the URI path is used as is, with no
                            // check that it exists.
                            path = uri.getPath();
                        }
                    }
                }
            }
        }
        return path;
    }

    final void startLoadingPresentation() {
        AppLog.debug(PresenterActivity.TAG, "startLoadingPresentationFromPresentationModel()");
        // The loader gets the default display's width and height, along with a render option
        // value.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window"))
                .getDefaultDisplay();
        final int width = defaultDisplay.getWidth();
        final int height = defaultDisplay.getHeight();
        final int renderOption = com.infraware.a.a.a.a(this);
        final String contentPath = this.session.getModel().getContentPath();
        final String contentId = this.session.getModel().getContentId();
        // A previous loader is released before it is replaced, so only one loader runs and sends
        // callbacks.
        if (this.presentationLoader != null) {
            this.presentationLoader.release();
        }
        (this.presentationLoader = new PresentationLoader(this, contentPath, contentId, width, height, renderOption))
                .setListener(new PresentationLoader.Listener() {
                    @Override
                    public final void onSlideCountAvailable() {
                        // When the slide count first becomes known, the thumbnail strip is
                        // rebuilt; if the model already names a current slide, the loader and the
                        // highlight move to it.
                        PresenterActivity.this.thumbnailController.reset();
                        if (PresenterActivity.this.session.getModel().hasCurrentSlide()) {
                            final int slideIndex = PresenterActivity.this.session.getModel().getCurrentSlideIndex();
                            PresenterActivity.this.presentationLoader.setCurrentSlide(slideIndex);
                            PresenterActivity.this.thumbnailController.select(slideIndex);
                        }
                        PresenterActivity.this.refreshUi();
                    }

                    @Override
                    public final void onSlideLoaded() {
                        // Each loaded slide triggers a refresh, so the awaited slide can appear
                        // and the loading counter advances.
                        PresenterActivity.this.refreshUi();
                    }

                    @Override
                    public final void onLoadCompleted() {
                        PresenterActivity.this.refreshUi();
                    }

                    @Override
                    public final void onLoadFailed() {
                        // A failed load only refreshes; updateView shows whatever state the loader
                        // reports.
                        PresenterActivity.this.refreshUi();
                    }
                });
        // Starts only after the listener is set.
        this.presentationLoader.start();
    }

    final void previousSlide() {
        // Steps relative to the model's index; navigateToSlide rejects steps that leave the slide
        // range.
        this.navigateToSlide(this.session.getModel().getCurrentSlideIndex() - 1);
    }

    final void nextSlide() {
        this.navigateToSlide(this.session.getModel().getCurrentSlideIndex() + 1);
    }

    private void navigateToSlide(final int slideIndex) {
        AppLog.debug(PresenterActivity.TAG, "navigateToSlide()");
        // A jump to the slide that is already current does nothing, which also avoids an extra
        // vibration.
        if (this.session.getModel().getCurrentSlideIndex() != slideIndex) {
            if (this.presentationLoader == null) {
                AppLog.debug(PresenterActivity.TAG, "navigateToSlide() => presentation loader is null, ignoring");
            } else {
                final int slideCount = this.presentationLoader.getSlideCount();
                // With 10 slides, indexes 0 to 9 pass; -1 and 10 are logged and dropped.
                if (slideIndex < 0) {
                    Log.w(PresenterActivity.TAG, "Cannot navigate to previous slide because slideIndex is less than 0");
                } else if (slideIndex > slideCount - 1) {
                    Log.w(PresenterActivity.TAG,
                            "Cannot navigate to slideIndex " + slideIndex
                                    + " because total number of slides is " + slideCount);
                } else {
                    // The session is told first, so the shared model moves to the new slide.
                    this.session.goToSlide(slideIndex);
                    // The loader is set from the model after goToSlide, not from slideIndex directly, so it
                    // follows whatever index the session settled on.
                    this.presentationLoader.setCurrentSlide(this.session.getModel().getCurrentSlideIndex());
                    // The thumbnail highlight uses the requested index; refreshUi then draws the
                    // new slide once it is loaded.
                    this.thumbnailController.select(slideIndex);
                    this.refreshUi();
                    if (this.resumed && this.isPresentationActive()) {
                        this.vibrator.vibrate(50L);
                    }
                }
            }
        }
    }

    final void toggleGallery() {
        // Hiding slides the gallery out and re-enables the arrow buttons. Showing slides it in,
        // highlights the current slide if one is ready, and disables the arrows so they cannot
        // page behind the strip.
        if (this.getGallery().getVisibility() == View.VISIBLE) {
            final Gallery gallery = this.getGallery();
            if (gallery.getVisibility() == View.VISIBLE) {
                gallery.setVisibility(View.GONE);
                gallery.startAnimation(
                        AnimationUtils.loadAnimation(this, ResourceIds.anim.gallery_hide));
            }
            this.getPrevButton().setEnabled(true);
            this.getNextButton().setEnabled(true);
        } else {
            final Gallery gallery = this.getGallery();
            if (gallery.getVisibility() != View.VISIBLE) {
                gallery.setVisibility(View.VISIBLE);
                gallery.startAnimation(
                        AnimationUtils.loadAnimation(this, ResourceIds.anim.gallery_show));
                if (this.isSlideReady()) {
                    this.thumbnailController.select(this.session.getModel().getCurrentSlideIndex());
                }
            }
            this.getPrevButton().setEnabled(false);
            this.getNextButton().setEnabled(false);
        }
    }

    /**
     * Single entry point for redraws; callbacks call this, and it forwards to updateView.
     */
    final void refreshUi() {
        this.updateView();
    }

    private void updateView() {
        // Returns at once after onDestroy, which nulls the paint controller, so late callbacks do
        // nothing.
        if (this.paintController != null) {
            // Runs once, on the first refresh after the session connects while not waiting: the
            // action bar is reduced to a custom view whose touches go to the paint view.
            // actionBarInitialized is set even on versions without an action bar, so the check is
            // not repeated.
            if (!this.waitingForParticipant && this.session.isConnected() && !this.actionBarInitialized) {
                if (DeviceUtils.isHoneycombOrLater()) {
                    final ActionBar actionBar = this.getActionBar();
                    if (actionBar != null) {
                        actionBar.setBackgroundDrawable(null);
                        actionBar.setDisplayShowHomeEnabled(false);
                        actionBar.setDisplayHomeAsUpEnabled(false);
                        actionBar.setDisplayShowTitleEnabled(false);
                        actionBar.setDisplayShowCustomEnabled(true);
                        actionBar.setCustomView(ResourceIds.layout.action_bar_custom);
                        // Touches on the action bar are drawn on the paint view
                        actionBar.getCustomView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public final boolean onTouch(final View view, final MotionEvent motionEvent) {
                                return PresenterActivity.this.findViewById(ResourceIds.id.paint_view).dispatchTouchEvent(motionEvent);
                            }
                        });
                        if (DeviceUtils.isIceCreamSandwichOrLater()) {
                            actionBar.setHomeButtonEnabled(false);
                        }
                        this.setLowProfileUi();
                    }
                }
                this.actionBarInitialized = true;
            }
            final CustomImageView slideView = this.findSlideView();
            final ImageView imageView = (ImageView) this.findViewById(ResourceIds.id.previous_slide_image);
            boolean slideShown = false;
            // A slide is drawn only when connected, when a slide is ready and when the loader is
            // not preparing.
            if (this.session.isConnected() && this.isSlideReady() && (this.presentationLoader == null || !this.presentationLoader.isPreparing())) {
                if (this.session.getModel().hasCurrentSlide()) {
                    final int i = this.session.getModel().getCurrentSlideIndex();
                    // The slide already on screen is left as it is; only a different index that
                    // has loaded is decoded and animated.
                    if (this.shownSlideIndex == i) {
                        slideShown = true;
                    } else if (this.presentationLoader.isSlideLoaded(i)) {
                        slideShown = true;
                        if (this.actionBarInitialized) {
                            this.setLowProfileUi();
                        }
                        final String slidePath = this.presentationLoader.getSlidePath(i);
                        // The animation direction follows the index change: moving to a lower
                        // index uses the previous-slide pair, otherwise the next-slide pair. From
                        // 5 to 3 uses previous; from -1 (nothing shown) to 0 uses next.
                        int outAnimationId = ResourceIds.anim.next_slide_out;
                        int inAnimationId = ResourceIds.anim.next_slide_in;
                        if (this.shownSlideIndex > i) {
                            inAnimationId = ResourceIds.anim.previous_slide_in;
                            outAnimationId = ResourceIds.anim.previous_slide_out;
                        }
                        final Animation inAnimation = AnimationUtils.loadAnimation(this, inAnimationId);
                        final Animation outAnimation = AnimationUtils.loadAnimation(this, outAnimationId);
                        slideView.startAnimation(inAnimation);
                        // The overlay is cleared and the older previous bitmap recycled before the
                        // overlay takes the bitmap that was current.
                        imageView.setImageBitmap(null);
                        imageView.setAnimation(null);
                        this.recyclePreviousBitmap();
                        // The old slide stays on the overlay while it animates out
                        this.previousBitmap = this.currentBitmap;
                        imageView.setImageBitmap(this.previousBitmap);
                        imageView.setVisibility(View.VISIBLE);
                        Bitmap currentBitmap;
                        // Audio slides show a fixed drawable; other slides are decoded from the
                        // loaded file path at full size.
                        if (MediaUtils.isAudioFile(slidePath)) {
                            currentBitmap = BitmapFactory.decodeResource(this.getResources(), ResourceIds.drawable.audio_slide);
                        } else {
                            currentBitmap = BitmapFactory.decodeFile(slidePath);
                        }
                        // The paint controller gets the new bitmap and the field keeps it; the old
                        // bitmap now belongs to previousBitmap.
                        this.paintController.setSlideBitmap(currentBitmap);
                        this.currentBitmap = currentBitmap;
                        outAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public final void onAnimationStart(final Animation animation) {
                            }

                            @Override
                            public final void onAnimationRepeat(
                                    final Animation animation) {
                            }

                            @Override
                            public final void onAnimationEnd(final Animation animation) {
                                // When the out-animation ends, the overlay is hidden and the old
                                // slide's bitmap is recycled.
                                imageView.setImageDrawable(null);
                                imageView.setVisibility(View.GONE);
                                imageView.setAnimation(null);
                                PresenterActivity.this.recyclePreviousBitmap();
                            }
                        });
                        imageView.startAnimation(outAnimation);
                        this.shownSlideIndex = i;
                    }
                }
                // If the current slide has not loaded yet, everything drawn is cleared and
                // shownSlideIndex goes back to -1, so the slide animates in once it loads.
                if (!slideShown) {
                    this.shownSlideIndex = -1;
                    this.paintController.setSlideBitmap(null);
                    this.recycleCurrentBitmap();
                    imageView.setImageDrawable(null);
                    imageView.setVisibility(View.GONE);
                    imageView.setAnimation(null);
                    this.recyclePreviousBitmap();
                }
            } else {
                // When not connected or no slide is ready, the slide and the overlay are cleared
                // and their bitmaps recycled.
                this.paintController.setSlideBitmap(null);
                this.recycleCurrentBitmap();
                this.shownSlideIndex = -1;
                imageView.setImageBitmap(null);
                imageView.setVisibility(View.GONE);
                imageView.setAnimation(null);
                this.recyclePreviousBitmap();
            }
            // Audio plays only while in front, after the wait, and while a slide is ready; every
            // other case stops it.
            if (this.waitingForParticipant) {
                AppLog.debug(PresenterActivity.TAG, "updateSlideAudio() => waiting for first participant, stopping audio and ignoring");
                this.stopAudio();
            } else if (!this.resumed) {
                AppLog.debug(PresenterActivity.TAG, "updateSlideAudio() => activity is not resumed, stopping audio and ignoring");
                this.stopAudio();
            } else if (this.session.isConnected() && this.isSlideReady() && (this.presentationLoader == null || !this.presentationLoader
                    .isPreparing())) {
                final int audioIndex = this.session.getModel().getCurrentSlideIndex();
                // Nothing is done when this slide's audio has already started or the slide has not
                // loaded; a later refresh tries again.
                if (this.audioSlideIndex == audioIndex || !this.presentationLoader.isSlideLoaded(audioIndex)) {
                    AppLog.debug(PresenterActivity.TAG,
                            "updateSlideAudio() => current audio slide is already "
                                    + this.audioSlideIndex);
                } else {
                    final String audioPath = this.presentationLoader.getSlidePath(audioIndex);
                    if (!MediaUtils.isAudioFile(audioPath)) {
                        AppLog.debug(PresenterActivity.TAG,
                                "updateSlideAudio() => not audio file, stopping audio filePath:"
                                        + audioPath);
                        this.stopAudio();
                    } else {
                        // A pending-audio mark in the model is cleared before this slide's audio
                        // is loaded.
                        if (this.session.getModel().hasPendingAudio()) {
                            this.session.clearPendingAudio();
                        }
                        // On a load failure audioSlideIndex stays unchanged, so the next refresh
                        // tries again.
                        if (!this.audioPlayer.load(audioPath)) {
                            AppLog.error(PresenterActivity.TAG, "Failed to load audio file: " + audioPath);
                        } else {
                            this.audioSlideIndex = audioIndex;
                            // Playback starts at the offset held in the session's model.
                            final int offset = this.session.getModel().getAudioOffset();
                            AppLog.debug(PresenterActivity.TAG,
                                    "updateSlideAudio() => starting at offset:" + offset);
                            this.audioPlayer.start(offset);
                        }
                    }
                }
            } else {
                this.stopAudio();
            }
            if (this.session.isConnected() && this.isSlideReady()) {
                final int currentIndex = this.session.getModel().getCurrentSlideIndex();
                // The arrows hide at the ends: with 5 slides, index 0 hides previous and index 4
                // hides next; a single slide hides both.
                if (currentIndex <= 0) {
                    this.getPrevButton().setVisibility(View.GONE);
                } else {
                    this.getPrevButton().setVisibility(View.VISIBLE);
                }
                if (currentIndex >= this.presentationLoader.getSlideCount() - 1) {
                    this.getNextButton().setVisibility(View.GONE);
                } else {
                    this.getNextButton().setVisibility(View.VISIBLE);
                }
            } else {
                this.getPrevButton().setVisibility(View.GONE);
                this.getNextButton().setVisibility(View.GONE);
            }
            // The loading counter shows while connected and while the loader is neither complete
            // nor preparing: a plain loading message until the count is known, then the loaded and
            // total counts, for example 3 and 10.
            if (this.session.isConnected() && this.presentationLoader != null && !this.presentationLoader
                    .isComplete() && !this.presentationLoader.isPreparing()) {
                (this.getStatusText()).setVisibility(View.VISIBLE);
                if (!this.presentationLoader.hasSlideCount()) {
                    (this.getStatusText()).setText(
                            this.getFilteredString(this.getString(ResourceIds.string.loading_presentation)));
                } else {
                    final String format = String.format(
                            this.getFilteredString(this.getString(ResourceIds.string.loading_slides_format)),
                            this.presentationLoader.getLoadedSlideCount(), this.presentationLoader.getSlideCount());
                    this.getStatusText().setText(format);
                }
            } else {
                this.getStatusText().setVisibility(View.GONE);
            }
            if (this.session.isConnected() && this.isSlideReady()) {
                final int currentIndex = this.session.getModel().getCurrentSlideIndex();
                (this.getSlideNumberText()).setVisibility(View.VISIBLE);
                // The slide number is one-based: index 0 of 10 passes 1 and 10 to the format.
                final String format2 = String.format(
                        this.getFilteredString(this.getString(ResourceIds.string.slide_number_format)), currentIndex + 1,
                        this.presentationLoader.getSlideCount());
                this.getSlideNumberText().setText(format2);
            } else {
                this.getSlideNumberText().setVisibility(View.GONE);
            }
            if (this.presentationLoader != null) {
                // The centre loading message tells apart preparing the presentation and waiting
                // for the current slide, which shows that slide's one-based number.
                if (this.presentationLoader.isPreparing()) {
                    (this.getLoadingText())
                            .setText(this.getFilteredString(this.getString(ResourceIds.string.preparing_presentation)));
                    this.getLoadingText().setVisibility(View.VISIBLE);
                    this.getLoadingBar().setVisibility(View.VISIBLE);
                } else if (this.session.getModel().hasCurrentSlide() && !this.presentationLoader
                        .isSlideLoaded(this.session.getModel().getCurrentSlideIndex())) {
                    final String format3 = String.format(
                            this.getFilteredString(this.getString(ResourceIds.string.loading_slide_format)),
                            this.session.getModel().getCurrentSlideIndex() + 1);
                    this.getLoadingText().setText(format3);
                    this.getLoadingText().setVisibility(View.VISIBLE);
                    this.getLoadingBar().setVisibility(View.VISIBLE);
                } else {
                    this.getLoadingText().setVisibility(View.GONE);
                    this.getLoadingBar().setVisibility(View.GONE);
                }
            } else {
                this.getLoadingText().setVisibility(View.GONE);
                this.getLoadingBar().setVisibility(View.GONE);
            }
            // The info dialog, status panel, menu and Wi-Fi text are refreshed last, from the same
            // state.
            this.updateInfoDialog();
            this.updateStatusViews();
            this.updateMenuState();
            this.updateWifiText();
        }
    }

    private void setLowProfileUi() {
        // Dims the system bars only on tablets running Honeycomb or later; it is called when the
        // action bar is set up and on each new slide.
        if (DeviceUtils.isHoneycombOrLater() && ActivityHelper.isTablet(this)) {
            this.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    final boolean isPresentationActive() {
        // isSlideReady plus a live connection; it gates vibration, the disconnect toast and the
        // slide menu items.
        return this.session.isConnected() && this.isSlideReady() && this.presentationLoader != null && !this.presentationLoader
                .isPreparing();
    }

    private void recycleCurrentBitmap() {
        // Recycling and then nulling makes repeated calls do nothing.
        if (this.currentBitmap != null) {
            this.currentBitmap.recycle();
            this.currentBitmap = null;
        }
    }

    /**
     * Also called from the out-animation listener when the old slide leaves.
     */
    final void recyclePreviousBitmap() {
        if (this.previousBitmap != null) {
            this.previousBitmap.recycle();
            this.previousBitmap = null;
        }
    }

    private void updateInfoDialog() {
        // Runs only once the info dialog has been created; the title, source and PIN are read from
        // the launching intent each time.
        if (this.infoDialogView != null) {
            final String contentDescriptionFromIntent = this.getContentDescriptionFromIntent();
            final String readablePresentationTitleFromContentDescriptionJson = this
                    .getReadablePresentationTitleFromContentDescriptionJson(contentDescriptionFromIntent);
            ((TextView) this.infoDialogView.findViewById(ResourceIds.id.presentation_title))
                    .setText(readablePresentationTitleFromContentDescriptionJson);
            final String readableSourceDescriptionFromContentDescriptionJson = this
                    .getReadableSourceDescriptionFromContentDescriptionJson(contentDescriptionFromIntent);
            ((TextView) this.infoDialogView.findViewById(ResourceIds.id.presentation_source))
                    .setText(readableSourceDescriptionFromContentDescriptionJson);
            final String pinFromIntent = this.getPinFromIntent();
            String filteredString;
            // The PIN is shown through its format when the intent has one; otherwise the no-PIN
            // text is shown.
            if (pinFromIntent != null) {
                filteredString = String
                        .format(this.getFilteredString(this.getString(ResourceIds.string.pin_format)), pinFromIntent);
            } else {
                filteredString = this.getFilteredString(this.getString(ResourceIds.string.no_pin));
            }
            ((TextView) this.infoDialogView.findViewById(ResourceIds.id.pin_text))
                    .setText(filteredString);
        }
    }

    private void updateWifiText() {
        final String wifiNetworkName = this.getWifiNetworkName();
        // A null network name shows the not-connected text.
        if (wifiNetworkName == null) {
            this.getWifiText().setText(
                    this.getFilteredString(this.getString(ResourceIds.string.wifi_not_connected)));
        } else {
            String format = String.format(
                    this.getFilteredString(this.getString(ResourceIds.string.wifi_network_format)), wifiNetworkName);
            if (ActivityHelper.isTablet(this)) {
                // On tablets the two-line format is flattened: each newline, with at most one
                // whitespace character before it, becomes a single space, so "A \nB" becomes "A
                // B".
                format = format.replaceAll("\\s?\\n", " ");
            }
            this.getWifiText().setText(format);
        }
        ((ImageView) this.currentLayout.findViewById(ResourceIds.id.wifi_link_image))
                .setImageResource(this.getWifiLinkDrawableFromWifiLinkQuality());
        // The info dialog's Wi-Fi lines mirror the status panel whenever the dialog exists.
        if (this.infoDialogView != null) {
            if (wifiNetworkName == null) {
                ((TextView) this.infoDialogView.findViewById(ResourceIds.id.info_wifi_network_text))
                        .setText(this.getFilteredString(this.getString(ResourceIds.string.wifi_not_connected)));
            } else {
                String format = String.format(
                        this.getFilteredString(this.getString(ResourceIds.string.wifi_network_format)), wifiNetworkName);
                if (ActivityHelper.isTablet(this)) {
                    format = format.replaceAll("\\s?\\n", " ");
                }
                ((TextView) this.infoDialogView.findViewById(ResourceIds.id.info_wifi_network_text))
                        .setText(format);
            }
            ((ImageView) this.infoDialogView.findViewById(ResourceIds.id.info_wifi_link_image))
                    .setImageResource(this.getWifiLinkDrawableFromWifiLinkQuality());
        }
    }

    private void updateStatusViews() {
        // Waiting screen for a locally started presentation with no participant: it shows the
        // title, the source and a message that depends on whether Wi-Fi is on.
        if (this.waitingForParticipant) {
            this.currentLayout.setVisibility(View.VISIBLE);
            final boolean wifiEnabled = this.isWifiEnabled();
            final String contentDescriptionFromIntent = this.getContentDescriptionFromIntent();
            final String readablePresentationTitleFromContentDescriptionJson = this
                    .getReadablePresentationTitleFromContentDescriptionJson(contentDescriptionFromIntent);
            this.getTitleText().setText(readablePresentationTitleFromContentDescriptionJson);
            final String readableSourceDescriptionFromContentDescriptionJson = this
                    .getReadableSourceDescriptionFromContentDescriptionJson(contentDescriptionFromIntent);
            this.getSourceText().setText(readableSourceDescriptionFromContentDescriptionJson);
            if (wifiEnabled) {
                this.getMessageText()
                        .setText(this.getFilteredString(this.getString(ResourceIds.string.waiting_for_participants)));
            } else {
                this.getMessageText()
                        .setText(this.getFilteredString(this.getString(ResourceIds.string.wifi_disabled_message)));
            }
            // Tablets show a ready view instead of the spinner when Wi-Fi is on; phones show the
            // spinner only when Wi-Fi is on.
            if (ActivityHelper.isTablet(this)) {
                this.getWifiProgress().setVisibility(View.GONE);
                if (this.isWifiEnabled()) {
                    this.currentLayout.findViewById(ResourceIds.id.wifi_ready_view).setVisibility(View.VISIBLE);
                } else {
                    this.currentLayout.findViewById(ResourceIds.id.wifi_ready_view).setVisibility(View.GONE);
                }
            } else if (this.isWifiEnabled()) {
                this.getWifiProgress().setVisibility(View.VISIBLE);
            } else {
                this.getWifiProgress().setVisibility(View.GONE);
            }
            this.getWaitingView().setVisibility(View.GONE);
            this.getPercentText().setVisibility(View.GONE);
            if (this.progressViewPrimary != null) {
                this.progressViewPrimary.setVisibility(View.GONE);
                this.progressViewSecondary.setVisibility(View.GONE);
            }
            if (wifiEnabled) {
                this.getHintText().setText(
                        this.getFilteredString(this.getString(ResourceIds.string.waiting_hint)));
                this.getHintText().setVisibility(View.VISIBLE);
            } else {
                this.getHintText().setVisibility(View.GONE);
            }
            if (wifiEnabled) {
                this.getActionButton().setText(
                        this.getFilteredString(this.getString(ResourceIds.string.ok)));
            } else {
                this.getActionButton().setText(
                        this.getFilteredString(this.getString(ResourceIds.string.action_without_wifi)));
            }
            this.getActionButton().setVisibility(View.VISIBLE);
            final Button actionButton = this.getActionButton();
            // The left padding is set to the right padding, which makes the horizontal padding
            // symmetric.
            actionButton.setPadding(actionButton.getPaddingRight(),
                    actionButton.getPaddingTop(), actionButton.getPaddingRight(),
                    actionButton.getPaddingBottom());
            final Button button = (Button) this.currentLayout.findViewById(ResourceIds.id.wifi_settings_button);
            button.setPadding(button.getPaddingRight(), button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
            // With Wi-Fi on, the settings button hides, and on tablets the action button moves to
            // the header's right edge, centred vertically. With Wi-Fi off, tablets move it back
            // into the status container at full width and the settings button shows. The move runs
            // on each refresh, detaching the button from its current parent first.
            if (wifiEnabled) {
                if (ActivityHelper.isTablet(this)) {
                    final Button actionButton2 = this.getActionButton();
                    ((ViewGroup) actionButton2.getParent()).removeView(actionButton2);
                    final ViewGroup viewGroup = (ViewGroup) this.currentLayout
                            .findViewById(ResourceIds.id.header_layout);
                    final RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    viewGroup.addView(actionButton2, relativeLayoutParams);
                    actionButton2.setBackgroundResource(ResourceIds.drawable.action_button_header_background);
                }
                button.setVisibility(View.GONE);
            } else {
                if (ActivityHelper.isTablet(this)) {
                    final Button actionButton3 = this.getActionButton();
                    ((ViewGroup) actionButton3.getParent()).removeView(actionButton3);
                    ((ViewGroup) this.currentLayout.findViewById(ResourceIds.id.status_container)).addView(actionButton3,
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    actionButton3.setBackgroundResource(ResourceIds.drawable.action_button_background);
                }
                button.setVisibility(View.VISIBLE);
            }
        } else {
            // Once connected and not waiting, the status panel is hidden and nothing else in it
            // changes.
            if (this.session.isConnected()) {
                this.currentLayout.setVisibility(View.GONE);
                return;
            }
            this.currentLayout.setVisibility(View.VISIBLE);
            final String contentDescriptionFromIntent2 = this.getContentDescriptionFromIntent();
            final String readablePresentationTitleFromContentDescriptionJson2 = this
                    .getReadablePresentationTitleFromContentDescriptionJson(contentDescriptionFromIntent2);
            this.getTitleText().setText(readablePresentationTitleFromContentDescriptionJson2);
            final String readableSourceDescriptionFromContentDescriptionJson2 = this
                    .getReadableSourceDescriptionFromContentDescriptionJson(contentDescriptionFromIntent2);
            this.getSourceText().setText(
                    readableSourceDescriptionFromContentDescriptionJson2);
            // Message order: ended, then failed, then connecting or searching, then downloading;
            // only the ended state shows a hint.
            if (this.session.isSessionEnded()) {
                this.getMessageText()
                        .setText(this.getFilteredString(this.getString(ResourceIds.string.session_ended)));
                this.getHintText().setText(
                        this.getFilteredString(this.getString(ResourceIds.string.session_ended_hint)));
                this.getHintText().setVisibility(View.VISIBLE);
            } else if (this.session.isSessionFailed()) {
                this.getMessageText()
                        .setText(this.getFilteredString(this.getString(ResourceIds.string.session_error)));
                this.getHintText().setVisibility(View.GONE);
            } else if (this.session.isConnecting() || this.session.isSearching()) {
                this.getMessageText()
                        .setText(this.getFilteredString(this.getString(ResourceIds.string.connecting)));
                this.getHintText().setVisibility(View.GONE);
            } else if (this.session.isDownloading()) {
                if (this.session.isDownloadComplete()) {
                    this.getMessageText()
                            .setText(this.getFilteredString(this.getString(ResourceIds.string.download_complete)));
                } else {
                    this.getMessageText()
                            .setText(this.getFilteredString(this.getString(ResourceIds.string.downloading)));
                }
                this.getHintText().setVisibility(View.GONE);
            } else {
                this.getHintText().setVisibility(View.GONE);
            }
            this.getWifiProgress().setVisibility(View.GONE);
            final long totalSize = this.session.getModel().getTotalSize();
            if (this.session.isDownloading()) {
                if (!this.session.isDownloadComplete()) {
                    int percent;
                    // The percent rounds up, so partial progress never shows as zero: 1 of 3 gives
                    // 33.33, shown as 34. A total of 0 gives 0, which avoids a division by zero.
                    if (totalSize > 0L) {
                        percent = (int) Math.ceil(this.session.getModel().getDownloadedSize() * 100.0f / totalSize);
                    } else {
                        percent = 0;
                    }
                    final String format = String.format(
                            this.getFilteredString(this.getString(ResourceIds.string.download_progress_format)), percent);
                    // On tablets, both orientation rings show the same percent.
                    if (this.progressViewPrimary != null) {
                        this.progressViewPrimary.setProgress(percent);
                        this.progressViewPrimary.setVisibility(View.VISIBLE);
                        this.progressViewSecondary.setProgress(percent);
                        this.progressViewSecondary.setVisibility(View.VISIBLE);
                    }
                    this.getPercentText().setVisibility(View.VISIBLE);
                    this.getPercentText().setText(format);
                } else {
                    this.getPercentText().setVisibility(View.GONE);
                }
                this.getWaitingView().setVisibility(View.GONE);
            } else {
                this.getPercentText().setVisibility(View.GONE);
                if (this.progressViewPrimary != null) {
                    this.progressViewPrimary.setVisibility(View.GONE);
                    this.progressViewSecondary.setVisibility(View.GONE);
                }
                this.getWaitingView().setVisibility(View.VISIBLE);
            }
            this.getActionButton().setVisibility(View.GONE);
            // On tablets the button may sit in the RelativeLayout header (see above), which has no weight.
            final ViewGroup.LayoutParams actionButtonParams = this.getActionButton().getLayoutParams();
            if (actionButtonParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) actionButtonParams).weight = 0.0f;
            }
            // The width is set in raw pixels, not density-independent units.
            actionButtonParams.width = 250;
            this.currentLayout.findViewById(ResourceIds.id.wifi_settings_button).setVisibility(View.GONE);
        }
    }

    final boolean isSlideReady() {
        // Ready means a loader exists, is past preparing and knows its slide count, and the model
        // names a current slide; it does not require that slide to be loaded or a connection to
        // exist.
        return this.presentationLoader != null && !this.presentationLoader
                .isPreparing() && this.presentationLoader.hasSlideCount() && this.session.getModel().hasCurrentSlide();
    }

    private CustomImageView findSlideView() {
        return (CustomImageView) this.findViewById(ResourceIds.id.slide_image);
    }

    private ImageButton getPrevButton() {
        return (ImageButton) this.findViewById(ResourceIds.id.previous_button);
    }

    private ImageButton getNextButton() {
        return (ImageButton) this.findViewById(ResourceIds.id.next_button);
    }

    private TextView getStatusText() {
        return (TextView) this.findViewById(ResourceIds.id.loading_status_text);
    }

    private TextView getSlideNumberText() {
        return (TextView) this.findViewById(ResourceIds.id.slide_number_text);
    }

    private TextView getLoadingText() {
        return (TextView) this.findViewById(ResourceIds.id.loading_text);
    }

    private ProgressBar getLoadingBar() {
        final ProgressBar progressBar = (ProgressBar) this.findViewById(ResourceIds.id.loading_progress);
        // If the layout has no loading bar, a new detached bar is returned, so callers can set its
        // visibility without a null check.
        return (progressBar == null) ? new ProgressBar(this) : progressBar;
    }

    private Gallery getGallery() {
        return (Gallery) this.findViewById(ResourceIds.id.slide_gallery);
    }

    private TextView getWifiText() {
        // This getter and the ones below search only the current orientation's panel, so they
        // follow currentLayout after a rotation.
        return (TextView) this.currentLayout.findViewById(ResourceIds.id.wifi_network_text);
    }

    private TextView getTitleText() {
        return (TextView) this.currentLayout.findViewById(ResourceIds.id.presentation_title);
    }

    private TextView getSourceText() {
        return (TextView) this.currentLayout.findViewById(ResourceIds.id.presentation_source);
    }

    private TextView getMessageText() {
        return (TextView) this.currentLayout.findViewById(ResourceIds.id.status_message);
    }

    private ProgressBar getWifiProgress() {
        return (ProgressBar) this.currentLayout.findViewById(ResourceIds.id.waiting_progress);
    }

    private View getWaitingView() {
        return this.currentLayout.findViewById(ResourceIds.id.connecting_view);
    }

    private TextView getPercentText() {
        return (TextView) this.currentLayout.findViewById(ResourceIds.id.download_percent_text);
    }

    private TextView getHintText() {
        return (TextView) this.currentLayout.findViewById(ResourceIds.id.status_hint);
    }

    private Button getActionButton() {
        return (Button) this.currentLayout.findViewById(ResourceIds.id.action_button);
    }

    // Frames of the loading animation, in playback order
    private Drawable[] loadDrawables() {
        // 38 frames, at indexes 0 to 37, one for each drawable resource.
        final Drawable[] array = new Drawable[38];
        final Resources resources = this.getResources();
        array[0] = resources.getDrawable(ResourceIds.drawable.progress_frame_0);
        array[1] = resources.getDrawable(ResourceIds.drawable.progress_frame_1);
        array[2] = resources.getDrawable(ResourceIds.drawable.progress_frame_2);
        array[3] = resources.getDrawable(ResourceIds.drawable.progress_frame_3);
        array[4] = resources.getDrawable(ResourceIds.drawable.progress_frame_4);
        array[5] = resources.getDrawable(ResourceIds.drawable.progress_frame_5);
        array[6] = resources.getDrawable(ResourceIds.drawable.progress_frame_6);
        array[7] = resources.getDrawable(ResourceIds.drawable.progress_frame_7);
        array[8] = resources.getDrawable(ResourceIds.drawable.progress_frame_8);
        array[9] = resources.getDrawable(ResourceIds.drawable.progress_frame_9);
        array[10] = resources.getDrawable(ResourceIds.drawable.progress_frame_10);
        array[11] = resources.getDrawable(ResourceIds.drawable.progress_frame_11);
        array[12] = resources.getDrawable(ResourceIds.drawable.progress_frame_12);
        array[13] = resources.getDrawable(ResourceIds.drawable.progress_frame_13);
        array[14] = resources.getDrawable(ResourceIds.drawable.progress_frame_14);
        array[15] = resources.getDrawable(ResourceIds.drawable.progress_frame_15);
        array[16] = resources.getDrawable(ResourceIds.drawable.progress_frame_16);
        array[17] = resources.getDrawable(ResourceIds.drawable.progress_frame_17);
        array[18] = resources.getDrawable(ResourceIds.drawable.progress_frame_18);
        array[19] = resources.getDrawable(ResourceIds.drawable.progress_frame_19);
        array[20] = resources.getDrawable(ResourceIds.drawable.progress_frame_20);
        array[21] = resources.getDrawable(ResourceIds.drawable.progress_frame_21);
        array[22] = resources.getDrawable(ResourceIds.drawable.progress_frame_22);
        array[23] = resources.getDrawable(ResourceIds.drawable.progress_frame_23);
        array[24] = resources.getDrawable(ResourceIds.drawable.progress_frame_24);
        array[25] = resources.getDrawable(ResourceIds.drawable.progress_frame_25);
        array[26] = resources.getDrawable(ResourceIds.drawable.progress_frame_26);
        array[27] = resources.getDrawable(ResourceIds.drawable.progress_frame_27);
        array[28] = resources.getDrawable(ResourceIds.drawable.progress_frame_28);
        array[29] = resources.getDrawable(ResourceIds.drawable.progress_frame_29);
        array[30] = resources.getDrawable(ResourceIds.drawable.progress_frame_30);
        array[31] = resources.getDrawable(ResourceIds.drawable.progress_frame_31);
        array[32] = resources.getDrawable(ResourceIds.drawable.progress_frame_32);
        array[33] = resources.getDrawable(ResourceIds.drawable.progress_frame_33);
        array[34] = resources.getDrawable(ResourceIds.drawable.progress_frame_34);
        array[35] = resources.getDrawable(ResourceIds.drawable.progress_frame_35);
        array[36] = resources.getDrawable(ResourceIds.drawable.progress_frame_36);
        array[37] = resources.getDrawable(ResourceIds.drawable.progress_frame_37);
        return array;
    }
}
