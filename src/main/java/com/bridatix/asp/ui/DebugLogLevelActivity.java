/*
 * Lists every entry of the logging SharedPreferences file as a row and lets the user edit it:
 * integer entries get a seek bar mapped to a log level, and boolean entries get a check box.
 * loadLogLevels fills the shared mData list and sorts it. MyListAdapter draws rows from mData and
 * writes each edit straight back into the LogData objects. saveLogLevels writes those objects to
 * the preferences only when Save is chosen, so until then edits live only in mData. The top seek
 * bar overwrites every integer entry at once.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class DebugLogLevelActivity extends Activity {
	public static final String TAG = "mfl_DebugLogLevelActivity";

	/**
	 * Shared by the adapter and both seek bar listeners. Rows read and write these LogData objects
	 * directly, so list position must keep matching the sorted order.
	 */
	private final List<LogData> mData = new ArrayList<LogData>();
	private MyListAdapter mAdapter;
	private ListView mList;

	private static final int MENU_SAVE = Menu.FIRST;
	private static final int MENU_RESTORE = MENU_SAVE + 1; // FIRST + 1

	// Seek bar progress 0 corresponds to log level 2 (VERBOSE)
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Builds the header row, then loads the entries. loadLogLevels runs last so that mAdapter
		// already exists when it sends notifications.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_loglevel);

		mList = (ListView) findViewById(android.R.id.list);
		mAdapter = new MyListAdapter(this);
		mList.setAdapter(mAdapter);

		final TextView itemText = (TextView) findViewById(R.id.itemText);
		if (itemText != null) {
			itemText.setText("-- Log Level --");
		}
		final TextView levelText = (TextView) findViewById(R.id.levelText);
		if (levelText != null) {
			levelText.setText("-- ALL --");
		}

		final SeekBar levelSeek = (SeekBar) findViewById(R.id.levelSeek);
		if (levelSeek != null) {
			// Set before the listener is attached, so this starting value changes no entries. By
			// the progress + 2 mapping it stands for level 7.
			levelSeek.setProgress(5);

			levelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// Uses the same mapping as the rows: progress 0 is level 2 and progress 3 is
					// level 5. Only Integer entries change; boolean entries keep their value.
					final int logLevel = progress + 2;
					mAdapter.notifyDataSetInvalidated();
					for (final LogData logdata : mData) {
						if (logdata.isIntValue()) {
							logdata.itemValue = logLevel;
						}
					}
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		loadLogLevels();
	}

	/**
	 * Rebuilds mData from scratch from the preferences file, after first calling
	 * AspLogLevels.saveLogLevels. The Restore menu item also calls this, which discards any
	 * unsaved row edits.
	 */
	private void loadLogLevels() {
		mAdapter.notifyDataSetInvalidated();
		mData.clear();

		AspLogLevels.saveLogLevels(this);
		final SharedPreferences loggingPrefs = getSharedPreferences(AspLogLevels.LOG_FILENAME, Context.MODE_PRIVATE);
		if (loggingPrefs != null) {
			final Map<String, ?> prefMap = loggingPrefs.getAll();
			for (final Map.Entry<String, ?> entry : prefMap.entrySet()) {
				final String key = entry.getKey();
				final Object value = entry.getValue();
				final LogData data = new LogData(key, value);
				mData.add(data);
			}
			// Boolean entries sort before all other entries, and each group sorts by display name.
			// For example, "LOGLEVEL_Net" (shown as "Net") comes before "Ui_LogLevel.LOGLEVEL"
			// (shown as "Ui").
			Collections.sort(mData, new Comparator<LogData>() {
				@Override
				public int compare(final LogData lhs, final LogData rhs) {
					final boolean isLeftBool = lhs.isBoolValue();
					final boolean isRightBool = rhs.isBoolValue();
					if (isLeftBool && !isRightBool) {
						return -1;
					} else if (isRightBool && !isLeftBool) {
						return 1;
					}
					return lhs.getDisplayString().compareTo(rhs.getDisplayString());
				}
			});
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt each time it is prepared, so the two items never appear twice.
		menu.clear();

		menu.add(0, MENU_SAVE, 0, "Save");
		menu.add(0, MENU_RESTORE, 0, "Restore defaults");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case MENU_SAVE: {
				saveLogLevels();
				// The count is mData.size(), which includes entries of types other than Integer or
				// Boolean that saveLogLevels skips.
				Toast.makeText(this, "Saved " + mData.size() + " items. NOTE: some settings require restarting app", Toast.LENGTH_LONG).show();
				return true;
			}
			case MENU_RESTORE: {
				loadLogLevels();
				Toast.makeText(this, "Restored " + mData.size() + " items", Toast.LENGTH_LONG).show();
				return true;
			}
		}

		return false;
	}

	/**
	 * Writes Integer and Boolean entries under their original keys and commits them. It then
	 * copies the preferences XML to the external storage root and calls
	 * AspLogLevels.loadLogLevels. Entries of any other type are not written back.
	 */
	private void saveLogLevels() {
		final SharedPreferences loggingPrefs = getSharedPreferences(AspLogLevels.LOG_FILENAME, Context.MODE_PRIVATE);
		if (loggingPrefs != null) {
			final SharedPreferences.Editor editor = loggingPrefs.edit();
			for (int i = 0; i < mData.size(); i++) {
				final LogData logdata = mData.get(i);
				if (logdata.isIntValue()) {
					editor.putInt(logdata.itemText, logdata.getIntValue());
				} else if (logdata.isBoolValue()) {
					editor.putBoolean(logdata.itemText, logdata.getBoolValue());
				}
			}
			editor.commit();
			final File dir = Environment.getExternalStorageDirectory();
			// The shared_prefs directory is reached as a sibling of the cache directory. The file
			// name is LOG_FILENAME plus ".xml", the name SharedPreferences uses for LOG_FILENAME.
			File prefDir = new File(getApplication().getCacheDir(), "../shared_prefs");
			File logFile = new File(prefDir, AspLogLevels.LOG_FILENAME + ".xml");
			try {
				FileUtils.copyFileToDirectory(logFile, dir);
			} catch (IOException e) {
				Log.d(TAG, "IOException: copyFileToDirectory: " + logFile + " to " + dir + ", " + e.getMessage());
			}
			AspLogLevels.loadLogLevels(this);
		}
	}

	/**
	 * Holds one preference entry: its key and a mutable value that row listeners replace as the
	 * user edits.
	 */
	private static class LogData {
		public String itemText;
		public Object itemValue;

		public LogData(final String keyVal, final Object value) {
			itemText = keyVal;
			itemValue = value;
		}

		/**
		 * Strips a "LOGLEVEL_" prefix or a "_LogLevel.LOGLEVEL" suffix for display, so
		 * "LOGLEVEL_Net" becomes "Net" and "Ui_LogLevel.LOGLEVEL" becomes "Ui". Other keys show
		 * unchanged, and the stored key is never altered.
		 */
		public String getDisplayString() {
			if (itemText.startsWith("LOGLEVEL_")) {
				return itemText.substring("LOGLEVEL_".length());
			} else if (itemText.endsWith("_LogLevel.LOGLEVEL")) {
				return itemText.substring(0, itemText.length() - "_LogLevel.LOGLEVEL".length());
			}
			return itemText;
		}

		public boolean isIntValue() {
			return itemValue instanceof Integer;
		}

		public boolean isBoolValue() {
			return itemValue instanceof Boolean;
		}

		/**
		 * Returns -1 for a non-Integer value, just as getBoolValue returns false for a non-Boolean
		 * value.
		 */
		public int getIntValue() {
			return (!isIntValue()) ? -1 : ((Integer) itemValue).intValue();
		}

		public boolean getBoolValue() {
			return (!isBoolValue()) ? false : ((Boolean) itemValue).booleanValue();
		}
	}

	private static class ViewHolder {
		public TextView itemText;
		public TextView levelText;
		public SeekBar levelSeek;
		public CheckBox levelCheck;
	}

	public class MyListAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;

		public MyListAdapter(final Activity a) {
			mInflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		/**
		 * Returns the boxed position, not the LogData; rows read mData directly.
		 */
		@Override
		public Object getItem(final int position) {
			return Integer.valueOf(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.debug_logitem, null);
				holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
				holder.levelText = (TextView) convertView.findViewById(R.id.levelText);
				holder.levelSeek = (SeekBar) convertView.findViewById(R.id.levelSeek);
				holder.levelCheck = (CheckBox) convertView.findViewById(R.id.levelCheck);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final LogData logData = mData.get(position);
			holder.itemText.setText(logData.getDisplayString());

			// The new listener replaces the recycled row's listener before setProgress runs. This
			// way the progress callback writes into this row's LogData, not the entry the view
			// showed before.
			if (logData.isIntValue()) {
				holder.levelCheck.setVisibility(View.GONE);
				holder.levelText.setVisibility(View.VISIBLE);
				holder.levelSeek.setVisibility(View.VISIBLE);
				final int logLevel = logData.getIntValue();
				holder.levelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					final TextView textView = holder.levelText;

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						final int logLevel = progress + 2;
						setLevelText(textView, logLevel);
						// Stores the level as an Integer, so the entry stays an int entry when
						// saved.
						logData.itemValue = logLevel;
					}
				});
				holder.levelSeek.setProgress(logLevel - 2);
				setLevelText(holder.levelText, logLevel);
			} else if (logData.isBoolValue()) {
				holder.levelText.setVisibility(View.GONE);
				holder.levelSeek.setVisibility(View.GONE);
				holder.levelCheck.setVisibility(View.VISIBLE);
				// The old listener is removed first so that setChecked on a recycled view does not
				// write this row's value into the LogData it was bound to before.
				holder.levelCheck.setOnCheckedChangeListener(null);
				holder.levelCheck.setChecked(logData.getBoolValue());
				holder.levelCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						logData.itemValue = Boolean.valueOf(isChecked);
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Labels the level by comparing it with the Log level constants. A value matching none shows
	 * as "UNKNOWN", for example "UNKNOWN(9)".
	 */
	private void setLevelText(final TextView textView, final int logLevel) {
		String levelStr = null;
		switch (logLevel) {
			case Log.VERBOSE:
				levelStr = "VERBOSE";
				break;
			case Log.DEBUG:
				levelStr = "DEBUG";
				break;
			case Log.INFO:
				levelStr = "INFO";
				break;
			case Log.WARN:
				levelStr = "WARN";
				break;
			case Log.ERROR:
				levelStr = "ERROR";
				break;
			case Log.ASSERT:
				levelStr = "ASSERT";
				break;
			default:
				levelStr = "UNKNOWN";
				break;
		}
		textView.setText(levelStr + "(" + logLevel + ")");
	}
}
