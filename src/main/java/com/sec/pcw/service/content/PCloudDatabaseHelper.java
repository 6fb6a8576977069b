/*
 * Creates pcloud.db with three tables through SQLiteOpenHelper, which calls onCreate on the first
 * open and onUpgrade when DATABASE_VERSION exceeds the stored version.
 */
package com.sec.pcw.service.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The players' lists the server fills for "Direct DMC" (mplayerDB music, vplayerDB video, galleryDB photos), read
 * through {@link PCloudContentProvider}. The lists are rebuilt by the server, so an upgrade starts them empty.
 */
public class PCloudDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "pcloud.db";
    /**
     * Raising this number makes the next open run onUpgrade, which empties all three tables.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Must name every table that onCreate makes. onUpgrade drops these before calling onCreate,
     * and its plain CREATE TABLE fails on a table that still exists.
     */
    private static final String[] TABLES = {"mplayerDB", "vplayerDB", "galleryDB"};

    public PCloudDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // mplayerDB keys on _ID and keeps ID as a plain column; the other two tables key on ID.
        db.execSQL("CREATE TABLE mplayerDB (ID INTEGER, _ID INTEGER PRIMARY KEY, DATA TEXT, _DATA TEXT, TITLE TEXT, ARTIST TEXT,"
                + " ALBUM TEXT, GENRE_NAME TEXT, ALBUM_ART TEXT, YEAR INTEGER, DURATION INTEGER, MIME_TYPE TEXT, SIZE INTEGER,"
                + " DISPLAY_NAME TEXT, _DISPLAY_NAME TEXT, ALBUM_ID INTEGER, CONTENT_INDEX INTEGER, SEED TEXT)");
        db.execSQL("CREATE TABLE vplayerDB (ID INTEGER PRIMARY KEY, DATA TEXT, TITLE TEXT, DISPLAY_NAME TEXT, DATE_ADDED INTEGER,"
                + " DATE_MODIFIED INTEGER, DATE_TAKEN INTEGER, SIZE INTEGER, MIME_TYPE TEXT, DURATION INTEGER, THUMBNAIL TEXT,"
                + " RESOLUTION TEXT, CAPTIONTYPE TEXT, CAPTIONURL TEXT, CONTENT_INDEX INTEGER, SEED TEXT)");
        db.execSQL("CREATE TABLE galleryDB (ID INTEGER PRIMARY KEY, DATA TEXT, TITLE TEXT, DISPLAY_NAME TEXT, DATE_ADDED INTEGER,"
                + " DATE_MODIFIED INTEGER, SIZE INTEGER, MIME_TYPE TEXT, THUMBNAIL TEXT, ORIENTATION INTEGER, DATE_TAKEN INTEGER,"
                + " WIDTH INTEGER, HEIGHT INTEGER, CONTENT_INDEX INTEGER, SEED TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            // IF EXISTS lets the drop run even for a table that was never made.
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
