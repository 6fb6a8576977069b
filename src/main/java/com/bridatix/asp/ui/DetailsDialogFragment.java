/*
 * Builds and shows a details dialog for one media item. newInstance reads the item's row from a
 * cursor, picks a dialog type from its media_type column and copies the needed columns into the
 * fragment's argument Bundle. The overload taking a second cursor replaces the device name with
 * the names of all devices listed there. onCreateDialog then reads only that Bundle, inflates the
 * layout for the dialog type and fills its text views, hiding rows that don't apply. Dates and
 * durations go through buildModifiedDateTimeString and stringForTime, which show the unknown
 * string for zero.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DetailsDialogFragment extends DialogFragment {
	/**
	 * These dialog type codes are stored under "dialogType". The switch in newInstance chooses
	 * them; they are not the media_type values themselves, so media_type 15 maps to
	 * DOCUMENT_DETAILS (4).
	 */
	public static final int PHOTO_DETAILS = 1, MUSIC_DETAILS = 2, VIDEO_DETAILS = 3, DOCUMENT_DETAILS = 4, FILE_DETAILS = 5, DIRECTORY_DETAILS = 6;

	/**
	 * The cursor must already be on the item's row, because nothing here moves it. device_id and
	 * media_type are read with getIntOrThrow, and a media_type other than 1, 2, 3 or 15 throws
	 * IllegalArgumentException. The device name is stored only when includeDevice is true and
	 * DataModel knows the device. An unknown device also leaves isWebStorage false.
	 */
	public static DetailsDialogFragment newInstance(Context context, Cursor cursor, boolean includeDevice) {
		DetailsDialogFragment newFrag = new DetailsDialogFragment();
		Bundle args = new Bundle();

		int dialogType;
		final int deviceId = CursorUtils.getIntOrThrow(cursor, "device_id");
		boolean isWebStorage = false;
		final IDevice device = DataModel.getInstance().getDeviceById(deviceId);
		if (device != null) {
			isWebStorage = device.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE);
			if (includeDevice) {
				args.putString("deviceName", device.getDisplayName());
			}
			
		}
		
		args.putBoolean("isWebStorage", isWebStorage);
		
		String fileName = CursorUtils.getString(cursor, "_display_name");
		args.putString("file_name", fileName);
		// Multiplied by 1000 because onCreateDialog passes it to new Date, which takes
		// milliseconds: 1,500,000,000 becomes 1,500,000,000,000. datetaken below is stored as
		// read, without scaling.
		long dateAdded = CursorUtils.getLong(cursor, "date_added") * 1000L;
		args.putLong("gen_date", dateAdded);

		long fileSize = CursorUtils.getLong(cursor, "_size");
		args.putLong("file_size", fileSize);
		String resolution;

		String height = CursorUtils.getString(cursor, "height");
		String width = CursorUtils.getString(cursor, "width");
		// Width and height stay strings. A null or "0" in either gives no resolution; otherwise
		// width "1920" and height "1080" give "1920x1080".
		if (height == null || height.equals(Integer.toString(0)) || width == null || width.equals(Integer.toString(0))) {
			resolution = null;
		} else {
			resolution = String.format("%sx%s", width, height);
		}

		int mediaType = CursorUtils.getIntOrThrow(cursor, "media_type");
		switch (mediaType) {
		case 1:
			dialogType = PHOTO_DETAILS;
			long takenAt = CursorUtils.getLong(cursor, "datetaken");
			args.putLong("taken_at_date", takenAt);
			break;

		case 3:
			dialogType = VIDEO_DETAILS;
			long takenAt1 = CursorUtils.getLong(cursor, "datetaken");
			args.putLong("taken_at_date", takenAt1);

			int playTime = CursorUtils.getInt(cursor, "duration");
			args.putInt("play_time", playTime);

			// Videos without usable width and height fall back to the "resolution" column.
			if (resolution == null) {
				resolution = CursorUtils.getString(cursor, "resolution");
			}
			break;

		case 2:
			dialogType = MUSIC_DETAILS;
			int playTime1 = CursorUtils.getInt(cursor, "duration");
			args.putInt("play_time", playTime1);

			String title = CursorUtils.getString(cursor, "title");
			args.putString("title", title);

			String artist = CursorUtils.getString(cursor, "artist");
			args.putString("artist", UiUtils.translateUnknownArtist(context, artist));

			String album = CursorUtils.getString(cursor, "album");
			args.putString("album", UiUtils.translateUnknownAlbum(context, album));

			// Keeps only the last three digits of the track number, so 2005 gives 5.
			int track = CursorUtils.getInt(cursor, "track") % 1000;
			args.putInt("track", track);
			break;

		case 15:
			dialogType = DOCUMENT_DETAILS;
			break;

		default:
			throw new IllegalArgumentException("Unrecognized media type " + mediaType);
		}

		args.putInt("dialogType", dialogType);
		args.putString("resolution", resolution);

		newFrag.setArguments(args);
		return newFrag;
	}

	/**
	 * Builds the single-item arguments first, then collects the display name of each known device
	 * in deviceIdsCursor, moving that cursor from its first row to its last. The HashSet drops
	 * duplicate names and keeps no fixed order, so "A, B" may appear as "B, A". When no name is
	 * found, the device name set by the first call is kept.
	 */
	public static DetailsDialogFragment newInstance(Context context, Cursor cursor, Cursor deviceIdsCursor) {
		DetailsDialogFragment dialogFragment = newInstance(context, cursor, true);
		Bundle args = dialogFragment.getArguments();

		Set<String> deviceNames = new HashSet<>();
		if (deviceIdsCursor.moveToFirst()) {
			do {
				final int deviceId = CursorUtils.getIntOrThrow(deviceIdsCursor, "device_id");
				final IDevice device = DataModel.getInstance().getDeviceById(deviceId);
				if (device != null) {
					deviceNames.add(device.getDisplayName());
				}
			} while (deviceIdsCursor.moveToNext());
		}
		if (!deviceNames.isEmpty()) {
			args.putString("deviceName", StringUtils.join(deviceNames, ", "));
		}

		return dialogFragment;
	}

	/**
	 * Bundle keys that were never stored read as 0 or null. A missing date therefore shows as
	 * unknown through buildModifiedDateTimeString, and an empty resolution is replaced by the
	 * unknown string below.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int dialogType = getArguments().getInt("dialogType");
		boolean isWebStorage = getArguments().getBoolean("isWebStorage");
		

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		View v = null;

		String mfileName = getArguments().getString("file_name");
		long mfileSize = getArguments().getLong("file_size");
		long mGenDate = getArguments().getLong("gen_date");
		long mModDate = getArguments().getLong("mod_date");
		long mTakenAt = getArguments().getLong("taken_at_date");
		String mResolution = getArguments().getString("resolution");
		if (StringUtils.isEmpty(mResolution)) {
			mResolution = getString(R.string.setting_unknown);
		}
		int mPlayTime = getArguments().getInt("play_time");
		String mSongTitle = getArguments().getString("title");
		String mSongArtist = getArguments().getString("artist");
		String mSongAlbum = getArguments().getString("album");
		String mSongTrack = Integer.toString(getArguments().getInt("track"));
		String mLocation = getArguments().getString("location");
		String deviceNameStr = getArguments().getString("deviceName");
		TextView textTv;
		switch (dialogType) {
		case PHOTO_DETAILS:
			v = View.inflate(getActivity(), R.layout.photo_details, null);

			textTv = (TextView) v.findViewById(R.id.file_name_text);
			textTv.setText(mfileName);
			textTv.setSelected(true);

			textTv = (TextView) v.findViewById(R.id.file_size_text);
			textTv.setText(UiUtils.formatShortFileSize(getActivity(), mfileSize));
			textTv.setSelected(true);

			textTv = (TextView) v.findViewById(R.id.gen_date_text);
			textTv.setText(buildModifiedDateTimeString(new Date(mGenDate)));
			textTv.setSelected(true);

			textTv = (TextView) v.findViewById(R.id.taken_at_text);
			textTv.setText(buildModifiedDateTimeString(new Date(mTakenAt)));
			textTv.setSelected(true);

			// Web storage items hide the resolution row instead of showing a value.
			if(isWebStorage) {
				v.findViewById(R.id.resolution_layout).setVisibility(View.GONE);
			} else {
				textTv = (TextView) v.findViewById(R.id.resolution_text);
				textTv.setText(mResolution);
				textTv.setSelected(true);
			}
			break;
		case MUSIC_DETAILS:
			v = View.inflate(getActivity(), R.layout.music_details, null);

			textTv = (TextView) v.findViewById(R.id.file_name_text);
			textTv.setText(mfileName);
			textTv.setSelected(true);

			textTv = (TextView) v.findViewById(R.id.file_size_text);
			textTv.setText(UiUtils.formatShortFileSize(getActivity(), mfileSize));
			textTv.setSelected(true);

			textTv = (TextView) v.findViewById(R.id.gen_date_text);
			textTv.setText(buildModifiedDateTimeString(new Date(mGenDate)));
			textTv.setSelected(true);

			if(isWebStorage) {
				v.findViewById(R.id.play_time_layout).setVisibility(View.GONE);
			} else {
				textTv = (TextView) v.findViewById(R.id.play_time_text);
				textTv.setText(stringForTime(mPlayTime));
				textTv.setSelected(true);
			}

			textTv = (TextView) v.findViewById(R.id.title_text);
			textTv.setText(mSongTitle);
			textTv.setSelected(true);

			textTv = (TextView) v.findViewById(R.id.artist_text);
			textTv.setText(mSongArtist);
			textTv.setSelected(true);

			textTv = (TextView) v.findViewById(R.id.album_text);
			textTv.setText(mSongAlbum);
			textTv.setSelected(true);

			textTv = (TextView) v.findViewById(R.id.track_text);
			textTv.setText(mSongTrack);
			textTv.setSelected(true);

			break;
		case VIDEO_DETAILS:
			v = View.inflate(getActivity(), R.layout.video_details, null);

			textTv = (TextView) v.findViewById(R.id.file_name_text);
			textTv.setText(mfileName);
			textTv.setSelected(true);

			textTv = (TextView) v.findViewById(R.id.file_size_text);
			textTv.setText(UiUtils.formatShortFileSize(getActivity(), mfileSize));
			textTv.setSelected(true);

			textTv = (TextView) v.findViewById(R.id.gen_date_text);
			textTv.setText(buildModifiedDateTimeString(new Date(mGenDate)));
			textTv.setSelected(true);
			
			if(isWebStorage) {
				v.findViewById(R.id.resolution_layout).setVisibility(View.GONE);
				v.findViewById(R.id.play_time_layout).setVisibility(View.GONE);
			} else {
				textTv = (TextView) v.findViewById(R.id.resolution_text);
				textTv.setText(mResolution);
				textTv.setSelected(true);

				textTv = (TextView) v.findViewById(R.id.play_time_text);
				textTv.setText(stringForTime(mPlayTime));
				textTv.setSelected(true);
			}
			break;
		case DOCUMENT_DETAILS:
		case FILE_DETAILS:
		case DIRECTORY_DETAILS:
			v = View.inflate(getActivity(), R.layout.doc_file_details, null);

			textTv = (TextView) v.findViewById(R.id.file_name_text);
			textTv.setText(mfileName);
			textTv.setSelected(true);

			textTv = (TextView) v.findViewById(R.id.file_size_text);
			textTv.setText(UiUtils.formatShortFileSize(getActivity(), mfileSize));
			textTv.setSelected(true);

			textTv = (TextView) v.findViewById(R.id.gen_date_text);
			textTv.setText(buildModifiedDateTimeString(new Date(mGenDate)));
			textTv.setSelected(true);

			// Files and directories reuse the document layout. They relabel the date row as a
			// modified date, show mod_date instead of gen_date, and reveal the location row.
			if (dialogType == FILE_DETAILS || dialogType == DIRECTORY_DETAILS) {
				textTv = (TextView) v.findViewById(R.id.gen_date_title);
				textTv.setText(R.string.details_modified_date);

				((TextView) v.findViewById(R.id.gen_date_text)).setText(buildModifiedDateTimeString(new Date(mModDate)));
				textTv.setSelected(true);

				View layout = v.findViewById(R.id.location_layout);
				layout.setVisibility(View.VISIBLE);
				
				textTv = (TextView) v.findViewById(R.id.location_text);
				textTv.setText(mLocation);
				textTv.setSelected(true);
				
				// Directories hide the size row and relabel the name row. They hide the date row
				// entirely when mod_date is zero or negative.
				if (dialogType == DIRECTORY_DETAILS) {
					v.findViewById(R.id.file_size_layout).setVisibility(View.GONE);
					textTv = (TextView) v.findViewById(R.id.file_name_title);
					textTv.setText(R.string.details_folder_name);
					textTv.setSelected(true);
					
					if (mModDate <= 0) {
						v.findViewById(R.id.gen_date_layout).setVisibility(View.GONE);
					}
				}
			}
			
			break;
		}

		// Shown only when a device name was stored; otherwise the layout's own visibility for the
		// device row applies.
		if (StringUtils.isNotEmpty(deviceNameStr)) {
			v.findViewById(R.id.device_name_layout).setVisibility(View.VISIBLE);
			textTv = (TextView) v.findViewById(R.id.device_name_text);
			textTv.setText(deviceNameStr);
			textTv.setSelected(true);
		}

		dialog.setView(v);

		// The OK button lives inside the inflated layout, so each layout used above must contain
		// ok_button. Tapping it dismisses the fragment.
		Button okButton = (Button) v.findViewById(R.id.ok_button);
		okButton.setText(R.string.common_popup_confirm);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		okButton.requestFocus();

		return dialog.create();
	}

	/**
	 * A time of zero, which is also what a missing Bundle long gives, returns the unknown string.
	 * Otherwise the date and time are formatted with the device's date and time formats and joined
	 * by a space.
	 */
	private String buildModifiedDateTimeString(Date dateTime) {
		if (dateTime.getTime() == 0) {
			return getResources().getString(R.string.setting_unknown);
		}
		String date = DateFormat.getDateFormat(getActivity()).format(dateTime);
		String time = DateFormat.getTimeFormat(getActivity()).format(dateTime);
		return String.format("%s %s", date, time);
	}

	/**
	 * Converts milliseconds to minutes and seconds, adding hours only when there is at least one:
	 * 65,000 gives "01:05" and 3,725,000 gives "01:02:05". Zero returns the unknown string, while
	 * other values under one second truncate to "00:00".
	 */
	private String stringForTime(int timeMs) {
		if (timeMs == 0) {
			return getResources().getString(R.string.setting_unknown);
		}
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		String timeStr;
		if (hours > 0) {
			timeStr = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		} else {
			timeStr = String.format("%02d:%02d", minutes, seconds);
		}
		return timeStr;
	}
}
