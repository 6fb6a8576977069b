package com.bridatix.asp.dlna;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.sec.pcw.util.Log;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Downloads the icon of a DLNA device, keeps it in {@link DLNADeviceThumbnailCache} under the
 * uri's string and shows it in the image view, unless the view has meanwhile been given another
 * task (its tag).
 */
public class DLNADownloadThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
	private static final String TAG = "mfl_DLNADownloadThumbnailTask";

	private final WeakReference<ImageView> mImageView;
	private final Uri mUrl;

	public DLNADownloadThumbnailTask(ImageView imageView, Uri url) {
		mImageView = new WeakReference<ImageView>(imageView);
		mUrl = url;
	}

	public Uri getUrl() {
		return mUrl;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			in = new URL(mUrl.toString()).openStream();
			bitmap = BitmapFactory.decodeStream(in);
			if (bitmap != null) {
				DLNADeviceThumbnailCache.getCache().put(mUrl.toString(), bitmap);
			}
		} catch (Exception e) {
			Log.w(TAG, "icon download failed: " + mUrl, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = mImageView.get();
		if (bitmap != null && imageView != null && imageView.getTag() == this) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
