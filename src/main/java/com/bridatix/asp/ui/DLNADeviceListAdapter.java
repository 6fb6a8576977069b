/*
 * Builds the rows of a DLNA device list. Each row shows the device alias, a radio image that is on
 * only for the device whose DLNA id matches the id given at construction, and an icon. The icon is
 * a local resource when the device has no icon URI. Otherwise it is a usable bitmap from the
 * shared thumbnail cache, or, failing that, a background download task kept in the image view's
 * tag.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.dlna.DLNADeviceThumbnailCache;
import com.bridatix.asp.dlna.DLNADownloadThumbnailTask;
import com.sec.pcw.R;

import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public class DLNADeviceListAdapter extends ArrayAdapter<IDLNADevice> {

	private String currentDLNAId = null;

	public DLNADeviceListAdapter(Context context, String currentRemoteDLNAId) {
		super(context, R.layout.dlna_device_item);
		currentDLNAId = currentRemoteDLNAId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.dlna_device_item, null);
		TextView tv = (TextView) rowView.findViewById(R.id.title);
		ImageView iv = (ImageView) rowView.findViewById(R.id.icon);
		ImageView radio = (ImageView) rowView.findViewById(R.id.radio_button_img);

		final IDLNADevice device = getItem(position);

		tv.setText(device.getAliasName());
		
		// The match ignores case, so "uuid:AB" and "uuid:ab" match, and two nulls also count as
		// equal.
		if ( StringUtils.equalsIgnoreCase(device.getDlnaId(), currentDLNAId) ) {
			radio.setImageResource(R.drawable.radiobutton_on_selector);
		} else {
			radio.setImageResource(R.drawable.radiobutton_off_selector);
		}

		final Uri uri = device.getIcon();
		if (uri == null) {
			// With no URI, a positive local resource id wins; zero or a negative id falls back to
			// the TV drawable.
			if (device.getLocalIconId() > 0) {
				iv.setImageDrawable(rowView.getResources().getDrawable(device.getLocalIconId()));
			} else {
				iv.setImageDrawable(rowView.getResources().getDrawable(R.drawable.second_depth_device_tv));
			}
		} else {
			Bitmap bitmap = DLNADeviceThumbnailCache.getCache().get(uri.toString());
			DLNADownloadThumbnailTask task = (DLNADownloadThumbnailTask)iv.getTag();

			// A recycled bitmap can't be drawn, so it counts as a cache miss. On a hit, any
			// pending download for this view is cancelled so it cannot overwrite the cached image.
			if (bitmap != null && !bitmap.isRecycled()) {
				if (task != null) {
					task.cancel(true);
				}
				iv.setImageBitmap(bitmap);
			} else {
				if (task != null) {
					if (task.getUrl() == null || !task.getUrl().equals(uri)) { // this is a different uri - download the new one.
						// The transparent placeholder hides whatever image the view held until the
						// new download finishes.
						iv.setImageDrawable(new ColorDrawable(Color.TRANSPARENT)); // clear the old image

						task.cancel(true);
						task = new DLNADownloadThumbnailTask(iv, uri);
						// If the thread pool refuses the task, it runs on the serial executor
						// instead. The tag keeps the task so a later call can compare its URL or
						// cancel it.
						try {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} catch (RejectedExecutionException e) {
							task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
						}
						iv.setTag(task);
					}
				} else {
					iv.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
					task = new DLNADownloadThumbnailTask(iv, uri);
					try {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} catch (RejectedExecutionException e) {
						task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					}
					iv.setTag(task);
				}
			}
		}

		return rowView;
	}

}
