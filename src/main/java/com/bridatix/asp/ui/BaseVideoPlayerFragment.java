/*
 * Shared base for video player fragments built on PlayerFragment. When paused, it dismisses any
 * open dialog. It saves resume bookmarks through VideoBookmarkUpdateTask and skips saves whose
 * values have not changed, and it shows or hides the loading spinner and its label. Its two static
 * helpers build caption locations: a network URI for a caption held on a source device, or a file
 * path in local subtitle storage. Both find the caption extension at the position where the
 * caption type sits in Common.CAPTION_TYPES, so that array and the extension arrays must stay
 * aligned by position.
 */
package com.bridatix.asp.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.media.VideoBookmarkUpdateTask;
import com.bridatix.asp.util.Common;
import com.bridatix.samsung.utility.MFLStorageManager;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

abstract public class BaseVideoPlayerFragment extends PlayerFragment {
   // PlayIcon status
   protected final static int PLAY_BUTTON_FOLLOW_CONTROL = 0;
   protected final static int PLAY_BUTTON_LOADING = 1;
   protected final static int PLAY_BUTTON_PLAYING = 2;
   protected final static int PLAY_BUTTON_PAUSED = 3;

   /**
    * Dialog shown by subclasses; onPause dismisses it and then drops the reference.
    */
   protected Dialog mDialog;

   protected final static boolean USE_NTS_PROXY = false;

   protected static int REWIND_TO_BEGINNING_GAP_MS = 3000;
   
   protected static final int[] VIDEO_ACCELERATION_RATE = {2,4,8,16,32,64};

   /**
    * Last position passed to saveVideoBookmark, stored even when the save itself is skipped.
    */
   protected int mResumePosition = 0;

   /**
    * Position last sent to VideoBookmarkUpdateTask. Together with mDbDuration it is the baseline
    * that repeat saves are compared against.
    */
   protected int mDbResumePosition = 0;

   protected int mDbDuration = 0;

   private static final String TAG = "mfl_BaseVideoPlayerFragment";

   @Override
   public void onPause() {
      super.onPause();
      if (mDialog != null) {
         if (mDialog.isShowing()) {
            // Dismiss failures are swallowed so that onPause always completes and the reference
            // below is still cleared.
            try {
               mDialog.dismiss();
            } catch (Exception e) {
               // Ignore any exception
            }
         }
         // With the reference cleared, the paused fragment holds no dialog and a later onPause
         // does nothing here.
         mDialog = null;
      }
   }

   /**
    * Update the resume bookmark for the selected media.
    * The bookmark is not saved if both the position and the duration
    * are unchanged from the last saved bookmark. Bookmarks are saved as milliseconds.
    *
    * @param playerPos the  player position [ms]
    * @param duration  the stream duration [ms]
    */
   protected void saveVideoBookmark(int playerPos, int duration) {
      mResumePosition = playerPos;
      if (mediaInfo != null) {
         if (LOG_LEVEL.value() <= Log.DEBUG) {
            com.sec.pcw.util.Log.d(getLoggingTag(), "::saveVideoBookmark: sid: " + mediaInfo.sourceId + ", saving bookmark at: " + playerPos +
                  " duration:" + duration);
         }
         // Example: after a save of 5000 ms out of 60000 ms, a call with 5000/60000 only logs. A
         // call with 6000/60000 saves and moves both stored baselines.
         if (mResumePosition == mDbResumePosition && duration == mDbDuration) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
               com.sec.pcw.util.Log.d(getLoggingTag(), "::saveVideoBookmark: failed - mResumePosition: " + mResumePosition +
                     ", mDbResumePosition: " + mDbResumePosition + " duration:" + duration +
                     ", mDbDuration:" + mDbDuration);
            }
         } else {
            VideoBookmarkUpdateTask.updateVideoBookmark(mediaInfo.remoteDeviceId, mediaInfo.sourceMediaId, playerPos, duration);
            mDbResumePosition = mResumePosition;
            mDbDuration = duration;
         }
      }
   }

   protected void showLoading(boolean bShow, String text) {
      View progress = findViewById(R.id.video_loading_progress);
      TextView textView = (TextView) findViewById(R.id.video_loading_text);
      if (bShow) {
         if (progress != null) {
            progress.setVisibility(View.VISIBLE);
         }
         if (textView != null) {
            if (text != null) {
               textView.setVisibility(View.VISIBLE);
               textView.setText(text);
            } else {
               textView.setVisibility(View.GONE);
            }
         }
      } else {
         // Hiding touches the views only when both were found. Showing handles each view on its
         // own, and a null text hides the label while the spinner stays visible.
         if (progress != null && textView != null) {
            progress.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
         }
      }
   }

   public static String generateRemoteCaptionUri(IDevice srcDevice, String selfPeerId, String diskVideoPath, String videoId, String selectedCaptionType, boolean isPCCaption) {
	      String extension = null;
	      String captionUri = null;
	      boolean onLanNt = false;
	      boolean containExt = false;

	      // An empty path or a null device yields null before any lookup.
	      if (StringUtils.isEmpty(diskVideoPath) || srcDevice == null) {
	         return captionUri;
	      }
	      // isPCCaption selects the index extensions instead of the plain ones. Either array is
	      // read at the position where selectedCaptionType matches CAPTION_TYPES, ignoring case.
	      String[] captionExtArray = isPCCaption ? Common.CAPTION_INDEX_EXTENSIONS : Common.CAPTION_EXTENSIONS;
	      for (int i = 0; i < Common.CAPTION_TYPES.length; i++) {
	         if (StringUtils.equalsIgnoreCase(selectedCaptionType, Common.CAPTION_TYPES[i])) {
	            extension = captionExtArray[i];
	            // When the path already ends with the matched extension, the search stops and the
	            // path is used unchanged. Otherwise the search goes on, and extension keeps the
	            // last matching entry.
	            if (captionExtArray[i] != null && StringUtils.endsWithIgnoreCase(diskVideoPath, captionExtArray[i])) {
	               containExt = true;
	               break;
	            }
	         }
	      }

	      onLanNt = isOnLocalNetwork(srcDevice);

	      if (onLanNt) {
	         if (!containExt) {
	            diskVideoPath += extension;
	         }
	         captionUri = String.format("http://%s%s/%s", srcDevice.getLocalIp(), ":16720", diskVideoPath);
	      } else {
	         String peerId = "?peerId=" + selfPeerId;
	         if (!containExt) {
	            diskVideoPath += extension;
	         }
	         captionUri = String.format("ntcl://%s%s/%s%s", srcDevice.getPeerId(), ":8080", diskVideoPath, peerId);
	      }

	      return captionUri;
	   }

   /**
    * generates the caption path for caption file
    * @param context context of calling activity
    * @param mediaPath file name of the video content
    * @param selectedCaptionType selected language e.g. ENG
    * @return the caption file path, or null if the arguments are invalid
    */
   public static String generateRemoteASPCaptionPath(Context context, String mediaPath, String selectedCaptionType) {
      String caption = null;

      if (StringUtils.isBlank(mediaPath) || StringUtils.isBlank(selectedCaptionType)) {
         if (LOG_LEVEL.value() <= Log.DEBUG) {
            com.sec.pcw.util.Log.d(TAG, "generateRemoteASPCaptionPath: invalid arguments: videoFileName: " + mediaPath + ", captionType: " + selectedCaptionType);
         }
      } else {

         // getBaseName drops both the folders and the extension, so /videos/movie.mp4 becomes
         // movie.
         String videoFileNameWithoutExtension = FilenameUtils.getBaseName(mediaPath);
         String captionFolder = MFLStorageManager.getStorageSubtitleDirectory().getAbsolutePath();
         // indexOf compares exactly, so unlike generateRemoteCaptionUri the type must match its
         // CAPTION_TYPES entry in case as well.
         int index = ArrayUtils.indexOf(Common.CAPTION_TYPES, selectedCaptionType);
         if (index < 0) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
               com.sec.pcw.util.Log.d(TAG, "invalid caption type: " + (selectedCaptionType == null ? "null" : selectedCaptionType));
            }
         } else {
            // Example: for base name movie, the result is <subtitle directory>/movie followed by
            // the plain extension at that index.
            caption = captionFolder + "/" + videoFileNameWithoutExtension + Common.CAPTION_EXTENSIONS[index];
         }
      }
      return caption;
   }
}
