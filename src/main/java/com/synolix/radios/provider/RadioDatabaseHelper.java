/*
 * Creates, seeds and upgrades the app's SQLite database of radio categories, locations, stations,
 * favorites, play history and recordings. Callers obtain one shared helper through getHelper. On
 * first creation, onCreate builds all six tables and then fills the categories, locations and
 * radios tables from a bundled JSON snapshot that Gson parses into SyncService.UpgradeObject. Each
 * of those tables is loaded in its own transaction by insertRowsInTransaction. onUpgrade brings
 * older databases up to the current schema by adding and numbering the favorites order column.
 */
package com.synolix.radios.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RadioDatabaseHelper extends SQLiteOpenHelper {
    public final static String DATABASE_NAME = "radios.db";
    /**
     * Only versions 26 and below are handled in onUpgrade, so raising this number needs a matching
     * branch there.
     */
    public final static int DATABASE_VERSION = 27;

    public final static String TABLE_CATEGORIES = "categories";
    public final static String COL_CATEGORY_NAME = "name";
    public final static String COL_CATEGORY_NAME_EL = "name_el";
    public final static String COL_CATEGORY_IMG = "img";
    public final static String COL_CATEGORY_ORDER = "prio";

    public final static String TABLE_LOCATIONS = "locations";
    public final static String COL_LOCATION_NAME = "name";
    public final static String COL_LOCATION_NAME_EL = "name_el";
    public final static String COL_LOCATION_IMG = "img";
    public final static String COL_LOCATION_ORDER = "prio";

    /**
     * Java names differ from the SQL column names: the station name is stored in "title" and its
     * order in "top".
     */
    public final static String TABLE_RADIOS = "radios";
    public final static String COL_RADIO_UUID = "uuid";
    public final static String COL_RADIO_NAME = "title";
    public final static String COL_RADIO_URL = "url";
    public final static String COL_RADIO_CATEGORY = "cat";
    public final static String COL_RADIO_LOCATION = "location";
    public final static String COL_RADIO_ORDER = "top";
    public final static String COL_RADIO_TYPE = "type";

    public static final String TABLE_FAVORITES = "favorites";
    public static final String COL_FAV_UUID = "radio_uuid";
    public static final String COL_FAV_TITLE = "title";
    public static final String COL_FAV_URL = "url";
    public static final String COL_FAV_TYPE = "type";
    public static final String COL_FAV_ORDER = "n_order";

    public static final String TABLE_HISTORY = "history";
    public static final String COL_HISTORY_UUID = "radio_uuid";
    public static final String COL_HISTORY_FAVORITE_ID = "favid";
    public static final String COL_HISTORY_TIMESTAMP = "timestamp";

    public static final String TABLE_RECORDINGS = "recordings";
    public static final String COL_RECORDINGS_UUID = "radio_uuid";
    public static final String COL_RECORDINGS_TITLE = "title";
    public static final String COL_RECORDINGS_FILE = "file";
    public static final String COL_RECORDINGS_LENGTH = "length";
    public static final String COL_RECORDINGS_DATE = "date";

    /**
     * Used to open the bundled asset in onCreate and the default preferences in onUpgrade.
     */
    public final Context context;

    /**
     * Set lazily by getHelper and then reused for the life of the process.
     */
    static public RadioDatabaseHelper instance;

    public RadioDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Locking on the class lets concurrent first calls build only one helper. Storing the
     * application context keeps the helper from holding a shorter-lived context.
     */
    public static RadioDatabaseHelper getHelper(Context context) {
        synchronized (RadioDatabaseHelper.class) {
            if (instance == null) {
                instance = new RadioDatabaseHelper(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Returns the row id of the last insert, for example the third id when three rows are given.
     * It returns -1 when rows is empty or an SQLException is thrown. On that exception
     * setTransactionSuccessful is skipped, so endTransaction rolls back every row in the batch.
     * CONFLICT_REPLACE makes a row that clashes on a key replace the existing one.
     */
    public final long insertRowsInTransaction(SQLiteDatabase db, String table, ContentValues[] rows){
        long id = -1;

        db.beginTransaction();
        try {
            for (ContentValues row : rows) {
                id = db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        }catch (SQLException e){
            return -1;
        }finally {
            db.endTransaction();
        }
        return id;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Categories and locations have the same shape: ids, an extra "_el" name column, an image
        // and an integer priority.
        db.execSQL("CREATE TABLE " + TABLE_CATEGORIES + " (_id INTEGER PRIMARY KEY, " + COL_CATEGORY_NAME + " TEXT, "
                + COL_CATEGORY_NAME_EL + " TEXT, " + COL_CATEGORY_IMG + " TEXT, " + COL_CATEGORY_ORDER + " INTEGER)");

        db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " (_id INTEGER PRIMARY KEY, " + COL_LOCATION_NAME + " TEXT, "
                + COL_LOCATION_NAME_EL + " TEXT, " + COL_LOCATION_IMG + " TEXT, " + COL_LOCATION_ORDER + " INTEGER)");

        db.execSQL("CREATE TABLE " + TABLE_RADIOS + " (_id INTEGER PRIMARY KEY, " + COL_RADIO_UUID + " TEXT, "
                + COL_RADIO_NAME + " TEXT, " + COL_RADIO_URL + " TEXT, " + COL_RADIO_LOCATION + " INTEGER, "
                + COL_RADIO_CATEGORY  + " INTEGER, " + COL_RADIO_ORDER + " INTEGER, "+  COL_RADIO_TYPE + " TEXT" +")");

        // UNIQUE on radio_uuid allows at most one favorite per station; an insert with a duplicate
        // uuid hits a constraint conflict.
        db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_FAV_UUID + " TEXT, "
                + COL_FAV_TITLE + " TEXT, "
                + COL_FAV_URL + " TEXT, "
                + COL_FAV_TYPE + " INTEGER, "
                + COL_FAV_ORDER + " INTEGER, "
                + " UNIQUE(" + COL_FAV_UUID + ") )");

        db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_HISTORY_UUID + " TEXT, "
                + COL_HISTORY_FAVORITE_ID + " INTEGER, "
                + COL_HISTORY_TIMESTAMP + " INTEGER);");

        // radio_uuid defaults to NULL, so a recording need not be tied to a station.
        db.execSQL("CREATE TABLE " + TABLE_RECORDINGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_RECORDINGS_TITLE + " TEXT, "
                + COL_RECORDINGS_FILE + " TEXT, "
                + COL_RECORDINGS_LENGTH + " INTEGER, "
                + COL_RECORDINGS_UUID + " TEXT DEFAULT NULL, "
                + COL_RECORDINGS_DATE + " INT );");

        // If snapshot.json cannot be opened, creation still succeeds with empty catalogue tables.
        AssetManager asm = context.getAssets();
        InputStream is;
        try {
            is = asm.open("snapshot.json");
        } catch (IOException e) {
            return;
        }
        Gson gson = new Gson();
        SyncService.UpgradeObject snapshot;

        InputStreamReader isr = new InputStreamReader(is);
        try {
            // A parse failure or a null result also returns early, after the tables are created,
            // leaving the catalogue tables empty.
            snapshot = gson.fromJson(isr, SyncService.UpgradeObject.class);
            if (snapshot == null) throw new Exception("response is null");

        } catch (Exception e) {
            return;
        } finally {
            try {
                // Closing the reader also closes the asset stream underneath it.
                isr.close();
            } catch (IOException e) {
            }
        }

        // Each updated_* array must be present in the snapshot, because a null array would throw
        // here. An empty array skips that table.
        if (snapshot.updated_categories.length > 0){
            ContentValues[] cv = new ContentValues[snapshot.updated_categories.length];
            int i = 0;
            for(SyncService.CategoryItemObject o : snapshot.updated_categories){
                cv[i] = o.toContentValues();
                i++;
            }
            // The returned id is not used here; the insert succeeds or rolls back as one batch.
            insertRowsInTransaction(db, TABLE_CATEGORIES, cv);
        }

        if (snapshot.updated_locations.length > 0){
            ContentValues[] cv = new ContentValues[snapshot.updated_locations.length];
            int i = 0;
            for(SyncService.LocationItemObject o : snapshot.updated_locations){
                cv[i] = o.toContentValues();
                i++;
            }
            insertRowsInTransaction(db, TABLE_LOCATIONS, cv);
        }

        if (snapshot.updated_radios.length > 0){
            ContentValues[] cv = new ContentValues[snapshot.updated_radios.length];
            int i = 0;
            for(SyncService.RadioItemObject o : snapshot.updated_radios){
                cv[i] = o.toContentValues();
                i++;
            }
            insertRowsInTransaction(db, TABLE_RADIOS, cv);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The column is added for any older version, so upgrading from 20 works the same as from
        // 26. The ALTER is outside the try, so an SQLException from it is not caught here.
        if (oldVersion <= 26){
            db.execSQL("ALTER TABLE "+ TABLE_FAVORITES +" ADD COLUMN "+COL_FAV_ORDER+" INTEGER");
            try {
                // Existing favorites get order values 1, 2, 3 in cursor order. For example, rows
                // with _id 4, 7 and 9 get n_order 1, 2 and 3. There is no ORDER BY, so the
                // sequence is whatever order SQLite returns.
                Cursor c = db.query(TABLE_FAVORITES, new String[]{"_id"}, null, null, null, null, null);
                if (c != null && c.getCount() > 0){
                    int col = c.getColumnIndex("_id");
                    // One ContentValues is reused for every row; put replaces the single n_order
                    // value on each pass.
                    ContentValues updates = new ContentValues();
                    int i = 1;
                    c.moveToFirst();
                    while (!c.isAfterLast()){
                        int uid = c.getInt(col);
                        updates.put(COL_FAV_ORDER, i);
                        db.update(TABLE_FAVORITES, updates, "_id=?", new String[]{Integer.toString(uid)});
                        c.moveToNext();
                        i = i+1;
                    }
                }
                if (c != null) {
                    c.close();
                }
            } catch (SQLException e) {
                // A failure while numbering is saved under "upgrade_errors" and not rethrown, so
                // the upgrade finishes with the ordering possibly incomplete. commit writes the
                // preference synchronously.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("upgrade_errors", e.getMessage());
                editor.commit();
            }
        }
    }

    /**
     * Checked exception that carries only a message string.
     */
    public static class DbOnUpgradeError extends Exception{
        public DbOnUpgradeError(String message){
            super(message);
        }
    }

}
