/*
 * Reads typed column values from an Android Cursor by column name. The plain getters return a
 * default (false, 0, null or 0.0) when the column is missing, and log it at debug level if the
 * shared general threshold allows. The OrThrow variants instead let getColumnIndexOrThrow raise
 * IllegalArgumentException. isRecentlyModified builds on getLong.
 */
package com.bridatix.asp.common.util;

import android.database.Cursor;

import com.sec.pcw.util.Log;

public class CursorUtils {
	private static final String TAG = "mfl_" + CursorUtils.class.getSimpleName();
	/**
	 * The same object as AspLogLevels.LOGLEVEL_GENERAL, not a copy, so a later loadLogLevels
	 * changes this threshold too.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	/**
	 * 86,400,000 fits in an int, so the int multiplication does not overflow before it is widened
	 * to long.
	 */
	public static final long MS_IN_A_DAY = 1000 * 60 * 60 * 24;

	public static boolean getBoolean(Cursor cursor, String columnName) {
		boolean value = false;
		final int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex >= 0) {
			value = cursor.getInt(columnIndex) != 0;
		} else {
			if (LOG_LEVEL.canLog(Log.DEBUG)) {
				Log.d(TAG, "CursorUtils: getBoolean: invalid column: " + columnName);
			}
		}
		return value;
	}

	public static int getInt(Cursor cursor, String columnName) {
		int value = 0;
		final int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex >= 0) {
			value = cursor.getInt(columnIndex);
		} else {
			if (LOG_LEVEL.canLog(Log.DEBUG)) {
				Log.d(TAG, "CursorUtils: getInt: invalid column: " + columnName);
			}
		}
		return value;
	}
	
	public static boolean isNull(Cursor cursor, String columnName) {
	    int idx = cursor.getColumnIndex(columnName);
	    // A missing column counts as null, whereas the getters return a default for it.
	    return idx < 0 || cursor.isNull(idx); 
	}
	
	public static int getIntOrThrow(Cursor cursor, String columnName) throws IllegalArgumentException {
		int value = 0;
		final int columnIndex = cursor.getColumnIndexOrThrow(columnName);
		value = cursor.getInt(columnIndex);
		return value;
	}

	public static String getString(Cursor cursor, String columnName) {
		String value = null;
		final int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex >= 0) {
			value = cursor.getString(columnIndex);
		} else {
			if (LOG_LEVEL.canLog(Log.DEBUG)) {
				Log.d(TAG, "CursorUtils: getString: invalid column: " + columnName);
			}
		}
		return value;
	}

	public static String getStringOrThrow(Cursor cursor, String columnName) throws IllegalArgumentException{
		String value = null;
		final int columnIndex = cursor.getColumnIndexOrThrow(columnName);
		value = cursor.getString(columnIndex);
		return value;
	}
	

	public static long getLongOrThrow(Cursor cursor, String columnName) throws IllegalArgumentException{
		long value = 0;
		final int columnIndex = cursor.getColumnIndexOrThrow(columnName);
		value = cursor.getLong(columnIndex);
		return value;
	}

	public static long getLong(Cursor cursor, String columnName) {
		long value = 0;
		final int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex >= 0) {
			value = cursor.getLong(columnIndex);
		} else {
			if (LOG_LEVEL.canLog(Log.DEBUG)) {
				Log.d(TAG, "CursorUtils: getLong: invalid column: " + columnName);
			}
		}
		return value;
	}
	
	public static double getDouble(Cursor cursor, String columnName) {
		double value = 0;
		final int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex >= 0) {
			value = cursor.getDouble(columnIndex);
		} else {
			if (LOG_LEVEL.canLog(Log.DEBUG)) {
				Log.d(TAG, "CursorUtils: getDouble: invalid column: " + columnName);
			}
		}
		return value;
	}
	
	// The column holds seconds; modified within the last day counts as recent.
	public static boolean isRecentlyModified(Cursor cursor, String lastModifiedDateColumnName) {
		boolean recentlyModified = false;
		// A missing column or a value of 0 or below gives false. Example: now is 1,000,000,000,000
		// ms and the stored value is 999,950,000 s, so diff is 50,000,000 ms, within a day, and
		// the result is true. A future timestamp gives a negative diff and also counts as recent.
		final long lastModifiedDate = getLong(cursor, lastModifiedDateColumnName);
		if (lastModifiedDate > 0) {
			Long currDate = System.currentTimeMillis();
			long diff = currDate - (lastModifiedDate * 1000);
			if (diff <= MS_IN_A_DAY) {
				recentlyModified = true;
			}
		}
		return recentlyModified;	
	}
	
	public static int getColumnType(Cursor cursor, String columnName) {
		int value = 0;
		final int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex >= 0) {
			// A missing column returns 0, which equals Cursor.FIELD_TYPE_NULL, so an absent column
			// and a null value give the same result.
			value = cursor.getType(columnIndex);
		} else {
			if (LOG_LEVEL.canLog(Log.DEBUG)) {
				Log.d(TAG, "CursorUtils: getColumnType: invalid column: " + columnName);
			}
		}
		return value;
	}
	
}
