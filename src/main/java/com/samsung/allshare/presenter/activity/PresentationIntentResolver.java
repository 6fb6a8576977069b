/*
 * Turns an incoming share intent into the intent that opens the slide-packaging screen, or into
 * null. resolveNextIntent takes the stream URIs from the intent: a list for the two multiple-send
 * actions, a single extra for the two single-send actions. It counts them as images or audio and
 * forwards the original action, type and streams, with a read-URI grant and a JSON description
 * built by describe. The outcome of the latest call is kept in nextIntent, and isResolved reads
 * it.
 */
package com.samsung.allshare.presenter.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;

import com.samsung.allshare.presenter.AppLog;
import com.samsung.allshare.presenter.LogTags;
import com.samsung.allshare.presenter.util.MediaUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides what a share intent becomes: photos and music (at least one of them) are packaged into
 * a slide archive by PresenterSlidePackager, with a content description of the share. Anything
 * else, or a source whose files cannot be read here (Picasa), is not presentable.
 */
public class PresentationIntentResolver {
    private static final String TAG = LogTags.tagFor(PresentationIntentResolver.class);
    private final Intent intent;
    private final ContentResolver resolver;
    /**
     * Null until a resolveNextIntent call succeeds, and reset to null at the start of each call.
     */
    private Intent nextIntent;

    public PresentationIntentResolver(Activity activity, Intent intent) {
        this.intent = intent;
        this.resolver = activity.getContentResolver();
    }

    /** @return the intent of the next screen, or null when nothing can be presented */
    public Intent resolveNextIntent(Activity activity) {
        // Cleared first, so a failed call leaves isResolved false even after an earlier success.
        this.nextIntent = null;
        ArrayList<Uri> uris = getStreams();
        // The list is empty when the action is not one of the four send actions, when the extra is
        // missing, or when the extra holds no Uri.
        if (uris.isEmpty()) {
            return null;
        }
        int images = 0;
        int audio = 0;
        for (Uri uri : uris) {
            String path = uri.getPath();
            // One unusable item rejects the whole share, not just that item. A Uri without a path
            // counts as unusable too.
            if (path == null || path.startsWith("/picasa")) {
                return null;
            }
            String type = this.resolver.getType(uri);
            // The resolver's MIME type decides when it has one, and the path's extension is
            // consulted only when it returns null. Items that are neither image nor audio are
            // skipped but do not reject the share: two photos and a PDF give images 2, audio 0 and
            // still resolve.
            if (type != null ? type.startsWith("image/") : MediaUtils.isImageFile(path)) {
                images++;
            } else if (type != null ? type.startsWith("audio/") : MediaUtils.isAudioFile(path)) {
                audio++;
            }
        }
        // Only reached when every item had a usable path but none was a photo or a song.
        if (images + audio == 0) {
            AppLog.debug(TAG, "resolveNextIntent() => no photo or music among " + uris.size() + " items");
            return null;
        }
        Intent next = new Intent(activity, PresenterSlidePackager.class);
        next.setAction(this.intent.getAction());
        next.setType(this.intent.getType());
        // Passes this activity's read access on the content URIs on to the packager.
        next.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The streams go out in the shape they arrived in, a list for multiple actions and one Uri
        // otherwise, to match the action copied above.
        if (isMultiple()) {
            next.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            next.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        next.putExtra(PresenterBaseActivity.INTENT_EXTRA_CONTENT_DESCRIPTION_JSON_KEY,
                describe(activity, images, audio));
        this.nextIntent = next;
        return next;
    }

    public boolean isResolved() {
        return this.nextIntent != null;
    }

    private boolean isMultiple() {
        String action = this.intent.getAction();
        return Intent.ACTION_SEND_MULTIPLE.equals(action)
                || PresenterBaseActivity.PRIVATE_INTENT_MULTPLE_NAME.equals(action);
    }

    private ArrayList<Uri> getStreams() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String action = this.intent.getAction();
        if (isMultiple()) {
            // Parcelables in the list that are not Uri objects are dropped silently.
            ArrayList<Parcelable> list = this.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                for (Parcelable p : list) {
                    if (p instanceof Uri) {
                        uris.add((Uri) p);
                    }
                }
            }
        } else if (Intent.ACTION_SEND.equals(action) || PresenterBaseActivity.PRIVATE_INTENT_NAME.equals(action)) {
            Parcelable p = this.intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (p instanceof Uri) {
                uris.add((Uri) p);
            }
        }
        return uris;
    }

    /** The content description JSON that PresenterBaseActivity reads (its keys). */
    private static String describe(Activity activity, int images, int audio) {
        // The type key always holds the media type. The counts come from resolveNextIntent's
        // tally.
        JSONObject json = new JSONObject();
        try {
            json.put(PresenterBaseActivity.CONTENT_DESCRIPTION_TYPE_KEY, PresenterBaseActivity.CONTENT_DESCRIPTION_TYPE_MEDIA);
            json.put(PresenterBaseActivity.CONTENT_DESCRIPTION_IMAGE_COUNT_KEY, images);
            json.put(PresenterBaseActivity.CONTENT_DESCRIPTION_AUDIO_COUNT_KEY, audio);
            json.put(PresenterBaseActivity.CONTENT_DESCRIPTION_DEVICE_NAME_KEY, Build.MODEL);
            // The user-visible device name is added only when that global setting exists.
            String personalName = Settings.Global.getString(activity.getContentResolver(), "device_name");
            if (personalName != null) {
                json.put(PresenterBaseActivity.CONTENT_DESCRIPTION_PERSONAL_NAME_KEY, personalName);
            }
            // The discriminator is the last four characters of ANDROID_ID in upper case, so an ID
            // ending in "9f3a" gives "9F3A". A shorter or missing ID leaves the key out.
            String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null && id.length() >= 4) {
                json.put(PresenterBaseActivity.CONTENT_DESCRIPTION_DISCRIMINATOR_KEY,
                        id.substring(id.length() - 4).toUpperCase(java.util.Locale.US));
            }
        } catch (JSONException e) {
            // The error is only logged, and the object built so far is still returned, so later
            // keys may be missing.
            AppLog.error(TAG, "describe() => " + e);
        }
        return json.toString();
    }
}
