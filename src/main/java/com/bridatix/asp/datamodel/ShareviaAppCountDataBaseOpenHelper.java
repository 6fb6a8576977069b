/*
 * Keeps per-package counts in a SQLite database with three tables of identical layout, one for
 * types starting "image/", one for "video/" and one for everything else. A caller constructs it
 * with a Context and must call create() before anything else, because every data method first
 * calls open(), which uses the helper that create() builds. Each data method then picks the table
 * from the type prefix and inserts, updates, increments, looks up or counts rows by package name
 * or row id. The database handle is a static field, so all instances share it and each open()
 * reassigns it.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Helper class which acts as an interface for the 'sharevia_app_count' database
 */
public class ShareviaAppCountDataBaseOpenHelper {

    /**
     * Static, so every instance reads and writes the same handle, and close() on any instance
     * closes whatever handle was opened last.
     */
    public static SQLiteDatabase mDB;
    /**
     * Null until create() runs; open() dereferences it.
     */
    private DatabaseHelper mDBHelper;
    private final Context mCtx;
    private static final String DATABASE_NAME = "sharevia_app_count.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * onCreate builds the three tables on first use; onUpgrade discards them and rebuilds them
     * empty, so stored counts do not survive a version change.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = 1;

        public DatabaseHelper(final Context context, final String name,
                final SQLiteDatabase.CursorFactory factory, final int version) {

            // The name, factory and version parameters are not used; the outer DATABASE_NAME, a
            // null factory and the nested DATABASE_VERSION are passed instead, both versions being
            // 1.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {

            // Runs only when the database file does not exist yet, inside the transaction
            // SQLiteOpenHelper opens for it.
            db.execSQL(DataBases.CreateDB.PHOTO_CREATE);
            db.execSQL(DataBases.CreateDB.VIDEO_CREATE);
            db.execSQL(DataBases.CreateDB.OTHERS_CREATE);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

            // DROP TABLE IF EXISTS keeps the upgrade from failing when a table is already missing.
            db.execSQL("DROP TABLE IF EXISTS " + DataBases.CreateDB.PHOTO_TABLENAME);
            db.execSQL("DROP TABLE IF EXISTS " + DataBases.CreateDB.VIDEO_TABLENAME);
            db.execSQL("DROP TABLE IF EXISTS " + DataBases.CreateDB.OTHERS_TABLENAME);
            onCreate(db);
        }
    }

    private class DataBases {

        /**
         * Implementing BaseColumns supplies the _ID column name; with it each table's columns are
         * _id, packagename, count in that order, which updateCount relies on when it reads column
         * index 2.
         */
        private class CreateDB implements BaseColumns {

            public static final String COUNT = "count";

            /**
             * Database Fields
             */
            public static final String PACKAGENAME = "packagename";

            /**
             * Image type
             */
            public static final String PHOTO_TABLENAME = "photo";
            /**
             * packagename carries no unique constraint, so several rows may hold the same package.
             */
            public static final String PHOTO_CREATE = "create table" + " " + PHOTO_TABLENAME
                    + "(" + _ID + " integer primary key autoincrement, " + PACKAGENAME
                    + " text not null , " + COUNT + " integer not null " + ");";

            /**
             * Video type
             */
            public static final String VIDEO_TABLENAME = "video";
            public static final String VIDEO_CREATE = "create table" + " " + VIDEO_TABLENAME + "("
                    + _ID + " integer primary key autoincrement, " + PACKAGENAME + " text not null , "
                    + COUNT + " integer not null " + ");";

            /**
             * Any other type
             */
            public static final String OTHERS_TABLENAME = "others";
            public static final String OTHERS_CREATE = "create table" + " " + OTHERS_TABLENAME + "("
                    + _ID + " integer primary key autoincrement, " + PACKAGENAME + " text not null , "
                    + COUNT + " integer not null " + ");";

        }
    }

    public ShareviaAppCountDataBaseOpenHelper(final Context ctx) {

        mCtx = ctx;
    }

    public void create() throws SQLException {

        // Must run before open(), insertValues or any other data method, otherwise mDBHelper is
        // null there.
        mDBHelper = new DatabaseHelper(mCtx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public ShareviaAppCountDataBaseOpenHelper open() throws SQLException {

        // getWritableDatabase creates or upgrades the file on first call and returns the cached
        // open database afterwards, so calling open() from every method stays cheap.
        mDB = mDBHelper.getWritableDatabase();
        return this;
    }

    public void close() {

        // Needs an earlier open(); with mDB still null the isOpen() call throws.
        if (mDB.isOpen()) {
            mDB.close();
        }
    }

    /**
     * For inserting the data to table based on the mediaitem type
     */
    public long insertValues(final String imageType, final String packagename, final int count) {

        // insert returns the new row id, or -1 when SQLite rejects the row; no check for an
        // existing row of the same package is made, so repeated calls add duplicates.
        open();
        final ContentValues values = new ContentValues();

        values.put(DataBases.CreateDB.PACKAGENAME, packagename);
        values.put(DataBases.CreateDB.COUNT, count);

        // For example "image/jpeg" goes to photo, "video/mp4" to video and "audio/mpeg" to others;
        // a null type throws at startsWith.
        if (imageType.startsWith("image/")) {
            return mDB.insert(DataBases.CreateDB.PHOTO_TABLENAME, null, values);
        } else if (imageType.startsWith("video/")) {
            return mDB.insert(DataBases.CreateDB.VIDEO_TABLENAME, null, values);
        } else {
            return mDB.insert(DataBases.CreateDB.OTHERS_TABLENAME, null, values);
        }
    }

    /**
     * For updating the data to table based on the mediaitem type
     */
    public boolean updateValues(final String imageType, final long id, final String packagename, final int count) {

        open();
        final ContentValues values = new ContentValues();

        values.put(DataBases.CreateDB.PACKAGENAME, packagename);
        values.put(DataBases.CreateDB.COUNT, count);

        if (imageType.startsWith("image/")) {
            // The id is a long, so the concatenated where clause holds only digits; the result is
            // true when at least one row changed.
            return mDB.update(DataBases.CreateDB.PHOTO_TABLENAME, values, DataBases.CreateDB._ID + "=" + id, null) > 0;
        } else if (imageType.startsWith("video/")) {
            return mDB.update(DataBases.CreateDB.VIDEO_TABLENAME, values, DataBases.CreateDB._ID + "=" + id, null) > 0;
        } else {
            return mDB.update(DataBases.CreateDB.OTHERS_TABLENAME, values, DataBases.CreateDB._ID + "=" + id, null) > 0;
        }
    }

    /**
     * For incrementing the count of a package based on the mediaitem type
     */
    public boolean updateCount(final String imageType, final String packagename) {

        Cursor mCursor = null;
        open();
        final ContentValues values = new ContentValues();

        // Reads the first row for the package, adds one to its count and writes that value back; a
        // package with no row returns false and nothing is inserted.
        if (imageType.startsWith("image/")) {

            mCursor = mDB.query(DataBases.CreateDB.PHOTO_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?",
                    new String[] { String.valueOf(packagename) }, null, null, null);
            if (mCursor != null && mCursor.getCount() != 0) {
                mCursor.moveToFirst();

                // Column 2 is count given the table layout, so a stored 4 becomes 5.
                values.put(DataBases.CreateDB.COUNT, mCursor.getInt(2) + 1);
                mCursor.close();

                // The update matches by package name, so every duplicate row for the package
                // receives the value read from the first one.
                return mDB.update(DataBases.CreateDB.PHOTO_TABLENAME, values, DataBases.CreateDB.PACKAGENAME + "=?",
                        new String[] { String.valueOf(packagename) }) > 0;
            }
        } else if (imageType.startsWith("video/")) {

            mCursor = mDB.query(DataBases.CreateDB.VIDEO_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?",
                    new String[] { String.valueOf(packagename) }, null, null, null);
            if (mCursor != null && mCursor.getCount() != 0) {
                mCursor.moveToFirst();

                values.put(DataBases.CreateDB.COUNT, mCursor.getInt(2) + 1);
                mCursor.close();

                return mDB.update(DataBases.CreateDB.VIDEO_TABLENAME, values, DataBases.CreateDB.PACKAGENAME + "=?",
                        new String[] { String.valueOf(packagename) }) > 0;
            }
        } else {
            mCursor = mDB.query(DataBases.CreateDB.OTHERS_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?",
                    new String[] { String.valueOf(packagename) }, null, null, null);
            if (mCursor != null && mCursor.getCount() != 0) {
                mCursor.moveToFirst();

                values.put(DataBases.CreateDB.COUNT, mCursor.getInt(2) + 1);
                mCursor.close();

                return mDB.update(DataBases.CreateDB.OTHERS_TABLENAME, values, DataBases.CreateDB.PACKAGENAME + "=?",
                        new String[] { String.valueOf(packagename) }) > 0;
            }
        }
        // Reached only when no row matched; the empty cursor is closed before returning false.
        if (mCursor != null) {
            mCursor.close();
        }
        return false;

    }

    /**
     * For fetching the data from the table based on the mediaitem type
     */
    public Cursor getAllValues(final String imageType) {

        // The returned cursor stays open and positioned before the first row; the caller must
        // close it.
        open()
                ;

        if (imageType.startsWith("image/")) {

            return mDB.query(DataBases.CreateDB.PHOTO_TABLENAME, null, null, null, null, null, null);
        } else if (imageType.startsWith("video/")) {

            return mDB.query(DataBases.CreateDB.VIDEO_TABLENAME, null, null, null, null, null, null);
        } else {

            return mDB.query(DataBases.CreateDB.OTHERS_TABLENAME, null, null, null, null, null, null);
        }
    }

    /**
     * For fetching the row based on mediatype and package name
     */
    public Cursor getValues(final String imageType, final String PackageName) {

        // On a match the cursor is returned already moved to its first row; without a match the
        // empty cursor is returned unmoved, and the caller closes it in both cases.
        Cursor mCursor = null;
        open();

        if (imageType.startsWith("image/")) {

            mCursor = mDB.query(DataBases.CreateDB.PHOTO_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?",
                    new String[] { String.valueOf(PackageName) }, null, null, null);
            if (mCursor != null && mCursor.getCount() != 0) {
                mCursor.moveToFirst();
                return mCursor;
            }
        } else if (imageType.startsWith("video/")) {

            mCursor = mDB.query(DataBases.CreateDB.VIDEO_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?",
                    new String[] { String.valueOf(PackageName) }, null, null, null);
            if (mCursor != null && mCursor.getCount() != 0) {
                mCursor.moveToFirst();
                return mCursor;
            }
        } else {

            mCursor = mDB.query(DataBases.CreateDB.OTHERS_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?",
                    new String[] { String.valueOf(PackageName) }, null, null, null);
            if (mCursor != null && mCursor.getCount() != 0) {
                mCursor.moveToFirst();
                return mCursor;
            }
        }

        return mCursor;
    }

    /**
     * True when at least one row for the package exists in that type's table; the cursor is closed
     * on every path.
     */
    public boolean isValid(final String imageType, final String PackageName) {

        Cursor mCursor = null;
        open();

        if (imageType.startsWith("image/")) {

            mCursor = mDB.query(DataBases.CreateDB.PHOTO_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?",
                    new String[] { String.valueOf(PackageName) }, null, null, null);
            if (mCursor != null && mCursor.getCount() != 0) {
                mCursor.close();
                return true;
            } else {
                if (mCursor != null) {
                    mCursor.close();
                }
                return false;
            }
        } else if (imageType.startsWith("video/")) {

            mCursor = mDB.query(DataBases.CreateDB.VIDEO_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?",
                    new String[] { String.valueOf(PackageName) }, null, null, null);
            if (mCursor != null && mCursor.getCount() != 0) {
                mCursor.close();
                return true;
            } else {
                if (mCursor != null) {
                    mCursor.close();
                }
                return false;
            }
        } else {

            mCursor = mDB.query(DataBases.CreateDB.OTHERS_TABLENAME, null, DataBases.CreateDB.PACKAGENAME + "=?",
                    new String[] { String.valueOf(PackageName) }, null, null, null);
            if (mCursor != null && mCursor.getCount() != 0) {
                mCursor.close();
                return true;
            } else {
                if (mCursor != null) {
                    mCursor.close();
                }
                return false;
            }
        }

    }

    /**
     * For getting the count based on the mediaitem type
     */

    public int getCount(final String imageType) {

        // Counts rows rather than summing the count column, so two rows with counts 3 and 5 give
        // 2.
        Cursor mCursor = null;
        open();
        int count = 0;

        if (imageType.startsWith("image/")) {

            mCursor = mDB.rawQuery("select count(*) from " + DataBases.CreateDB.PHOTO_TABLENAME, null);

            // count(*) always yields one row, so count stays 0 only if the cursor is empty.
            if (mCursor != null && mCursor.getCount() != 0) {
                mCursor.moveToFirst();
                count = mCursor.getInt(0);
            }

            mCursor.close();
            return count;
        } else if (imageType.startsWith("video/")) {

            mCursor = mDB.rawQuery("select count(*) from " + DataBases.CreateDB.VIDEO_TABLENAME, null);

            if (mCursor != null && mCursor.getCount() != 0) {
                mCursor.moveToFirst();
                count = mCursor.getInt(0);
            }

            mCursor.close();
            return count;
        } else {

            mCursor = mDB.rawQuery("select count(*) from " + DataBases.CreateDB.OTHERS_TABLENAME, null);

            if (mCursor != null && mCursor.getCount() != 0) {
                mCursor.moveToFirst();
                count = mCursor.getInt(0);
            }

            mCursor.close();
            return count;
        }

    }

}
