/*
 * Exposes three SQLite tables (music, video and gallery rows) for querying through the
 * content-provider interface, and bulk-loads those tables from string arrays through the
 * insert*Rows methods. The database handle is opened either by onCreate or by openDatabase, and
 * query and every insert method then share it. The helper is static, so closeDatabase closes
 * whichever helper was opened most recently. query turns the URI's match code into a table,
 * optionally restricts the query to one ID, checks a "limit" query parameter, and registers the
 * URI for change notifications. Each insert method writes its whole batch inside one transaction,
 * reading fields by fixed array positions.
 */
package com.sec.pcw.service.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.sec.pcw.util.Logger;

import java.util.regex.Pattern;

public class PCloudContentProvider extends ContentProvider {

	/**
	 * Match codes: the tens digit picks the table (1 music, 2 video, 3 gallery), and a units digit
	 * of 1 marks a single row addressed by a trailing numeric id.
	 */
	private final static UriMatcher uriMatcher;
	/**
	 * Shared by every instance; each onCreate or openDatabase call replaces it.
	 */
	private static PCloudDatabaseHelper dbHelper;
	/**
	 * Null until onCreate or openDatabase succeeds, and query and every insert method dereference
	 * it.
	 */
	protected SQLiteDatabase database;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.sec.pcw", "player/music", 10);
		uriMatcher.addURI("com.sec.pcw", "player/music/#", 11);
		uriMatcher.addURI("com.sec.pcw", "player/video", 20);
		uriMatcher.addURI("com.sec.pcw", "player/video/#", 21);
		uriMatcher.addURI("com.sec.pcw", "player/gallery", 30);
		uriMatcher.addURI("com.sec.pcw", "player/gallery/#", 31);
	}

	private static final String tag = PCloudContentProvider.class.getSimpleName();

	/**
	 * Accepts "count" or "offset, count" with optional spaces, e.g. "20" or " 40 , 20 ". Any other
	 * text, such as "20 OR 1", is rejected before it reaches the SQL.
	 */
	private static final Pattern LIMIT_PATTERN = Pattern.compile("\\s*\\d+\\s*(,\\s*\\d+\\s*)?");

	/**
	 * Returns false when the database cannot be opened, which leaves database null.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new PCloudDatabaseHelper(getContext());

		try {
			database = dbHelper.getWritableDatabase();

			return true;
		} catch (SQLiteException e) {
			return false;
		}
	}

	/**
	 * Does the same work as onCreate, but with a caller-supplied Context, so it can be used
	 * outside the provider lifecycle.
	 */
	public final boolean openDatabase(Context context) {
		Logger.debug("jdoe", "[open]");
		dbHelper = new PCloudDatabaseHelper(context);
		
		try {
			database = dbHelper.getWritableDatabase();
			return true;
		} catch (SQLiteException e) {
			return false;
		}
	}

	/**
	 * Needs an earlier onCreate or openDatabase, since dbHelper starts out null; an SQLException
	 * on close is ignored.
	 */
	public static void closeDatabase() {
		try {
			dbHelper.close();
		} catch (SQLException e) {
			;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// An unmatched URI returns null without touching the database.
		if (uriMatcher.match(uri) == 10 || uriMatcher.match(uri) == 11) {
			queryBuilder.setTables("mplayerDB");
		} else if (uriMatcher.match(uri) == 20 || uriMatcher.match(uri) == 21) {
			queryBuilder.setTables("vplayerDB");
		} else if (uriMatcher.match(uri) == 30 || uriMatcher.match(uri) == 31) {
			queryBuilder.setTables("galleryDB");
		} else {
			return null;
		}

		// For item codes, the last path segment is the id; e.g. player/music/7 adds ID=7, which is
		// ANDed with the caller's selection. "#" matches only digits, so a NumberFormatException
		// here means the number is too large for a long.
		if (uriMatcher.match(uri) == 11 || uriMatcher.match(uri) == 21 || uriMatcher.match(uri) == 31) {
			long id;
			try {
				id = ContentUris.parseId(uri);
			} catch (NumberFormatException e) {
				return null;
			}
			queryBuilder.appendWhere("ID=" + id);
		}

		try {
			String limit = uri.getQueryParameter("limit");
			if (limit != null && !LIMIT_PATTERN.matcher(limit).matches()) {
				return null;
			}
			result = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder, limit);
			result.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			Logger.error(tag, "query failed - uri: " + uri + ", error: " + e);
			result = null;
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Collection codes map to "dir" types and single-row codes to "item" types; any other URI
	 * gives null.
	 */
	@Override
	public String getType(Uri uri) {
		String result = null;
		switch (uriMatcher.match(uri)) {

		case 10:
			result = "vnd.com.sec.cursor.dir.player/music";
			break;
		case 20:
			result = "vnd.com.sec.cursor.dir.player/video";
			break;
		case 30:
			result = "vnd.com.sec.cursor.dir.player/gallery";
			break;
		case 11:
			result = "vnd.com.sec.cursor.item.player/music";
			break;
		case 21:
			result = "vnd.com.sec.cursor.item.player/video";
			break;
		case 31:
			result = "vnd.com.sec.cursor.item.player/gallery";
			break;
		default:
			result = null;
		}

		return result;
	}

	/**
	 * Each inner array needs at least 15 strings in the order read below; ID, DATA and
	 * DISPLAY_NAME are each written to two columns. A row that insert rejects (it returns -1) is
	 * logged and skipped while the other rows still commit. An exception, such as a too-short
	 * array, rolls back the whole batch and returns 0.
	 */
	public final int insertMusicRows(String[][] contents) {
		int insertedContentCount = 0;

		Logger.info(tag, "insertMusicDB - before insert");

		database.beginTransaction();

		try {
			for (int row = 0; row < contents.length; row++) {
				String[] content = contents[row];
				Logger.info(tag, "insert music row - id: " + content[0]);

				ContentValues values = new ContentValues();
				values.put("ID", content[0]);
				values.put("_ID", content[0]);
				values.put("DATA", content[1]);
				values.put("_DATA", content[1]);
				values.put("TITLE", content[2]);
				values.put("ARTIST", content[3]);
				values.put("ALBUM", content[4]);
				values.put("GENRE_NAME", content[5]);
				values.put("ALBUM_ART", content[6]);
				values.put("YEAR", content[7]);
				values.put("DURATION", content[8]);
				values.put("MIME_TYPE", content[9]);
				values.put("SIZE", content[10]);
				values.put("DISPLAY_NAME", content[11]);
				values.put("_DISPLAY_NAME", content[11]);
				values.put("ALBUM_ID", content[12]);
				values.put("CONTENT_INDEX", content[13]);

				// An empty seed is stored as SQL NULL; a null seed throws at equals, which rolls
				// back the batch.
				String seed = content[14];
				if (seed.equals(""))
					values.putNull("SEED");
				else
					values.put("SEED", seed);

				if (database.insert("mplayerDB", null, values) < 0) {
					Logger.error(tag, "insertMusicDB - db insert failed - row: " + row);
				} else {
					insertedContentCount++;
				}
			}
			// endTransaction in the finally block commits only when this line was reached, and
			// otherwise rolls back.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			insertedContentCount = 0;
		} finally {
			database.endTransaction();
		}
		Logger.info(tag, "insertMusicDB - after insert");
		return insertedContentCount;
	}

	/**
	 * Same flow as insertMusicRows, but each array needs 16 fields, with the seed at index 15.
	 */
	public final int insertVideoRows(String[][] contents) {
		int insertedContentCount = 0;

		Logger.info(tag, "insertVideoDB - before insert");
		database.beginTransaction();

		try {
			for (int row = 0; row < contents.length; row++) {
				String[] content = contents[row];
				Logger.info(tag, "insert video row - id: " + content[0]);

				ContentValues values = new ContentValues();
				values.put("ID", content[0]);
				values.put("DATA", content[1]);
				values.put("TITLE", content[2]);
				values.put("DISPLAY_NAME", content[3]);
				values.put("DATE_ADDED", content[4]);
				values.put("DATE_MODIFIED", content[5]);
				values.put("DATE_TAKEN", content[6]);
				values.put("SIZE", content[7]);
				values.put("MIME_TYPE", content[8]);
				values.put("DURATION", content[9]);
				values.put("THUMBNAIL", content[10]);
				values.put("RESOLUTION", content[11]);
				values.put("CAPTIONTYPE", content[12]);
				values.put("CAPTIONURL", content[13]);
				values.put("CONTENT_INDEX", content[14]);

				String seed = content[15];
				if (seed.equals(""))
					values.putNull("SEED");
				else
					values.put("SEED", seed);

				if (database.insert("vplayerDB", null, values) < 0) {
					Logger.error(tag, "insertVideoDB - db insert failed - row: " + row);
				} else {
					insertedContentCount++;
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			insertedContentCount = 0;
		} finally {
			database.endTransaction();
		}
		Logger.debug(tag, "insertVideoDB - after insert");
		return insertedContentCount;
	}

	/**
	 * Same flow as insertMusicRows for the gallery table; each array needs 15 fields, with the
	 * seed at index 14.
	 */
	public final int insertImageRows(String[][] contents) {
		int insertedContentCount = 0;

		Logger.info(tag, "insertImageDB - before insert");

		database.beginTransaction();

		try {
			for (int row = 0; row < contents.length; row++) {
				String[] content = contents[row];
				Logger.info(tag, "insert image row - id: " + content[0]);

				ContentValues values = new ContentValues();
				values.put("ID", content[0]);
				values.put("DATA", content[1]);
				values.put("TITLE", content[2]);
				values.put("DISPLAY_NAME", content[3]);
				values.put("DATE_ADDED", content[4]);
				values.put("DATE_MODIFIED", content[5]);
				values.put("SIZE", content[6]);
				values.put("MIME_TYPE", content[7]);
				values.put("THUMBNAIL", content[8]);
				values.put("ORIENTATION", content[9]);
				values.put("DATE_TAKEN", content[10]);
				values.put("WIDTH", content[11]);
				values.put("HEIGHT", content[12]);
				values.put("CONTENT_INDEX", content[13]);

				String seed = content[14];
				if (seed.equals(""))
					values.putNull("SEED");
				else
					values.put("SEED", seed);

				if (database.insert("galleryDB", null, values) < 0) {
					Logger.error(tag, "insertImageDB - db insert failed - row: " + row);
				} else {
					insertedContentCount++;
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			insertedContentCount = 0;
		} finally {
			database.endTransaction();
		}
		Logger.info(tag, "insertImageDB - after insert");
		return insertedContentCount;
	}

}
