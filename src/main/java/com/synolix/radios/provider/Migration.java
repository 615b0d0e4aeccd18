package com.synolix.radios.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Copies favorites and recordings from the legacy Favorites.db and Recordings.db into the
 * RadioDatabaseHelper database. Preference flags make this run once.
 */
public class Migration {

    /**
     * The {@link SharedPreferences} that holds the information if the database needs to be migrated.
     */
    public SharedPreferences preferences = null;

    /**
     * The {@link MigrationCallback} that is triggered at the end of the migration.
     */
    public MigrationCallback callback = null;

    /**
     * Constructor
     * @param context The {@link Context}
     */
    public Migration(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context
                .getApplicationContext());
    }

    /**
     * Copies the existing database favorites to the new database.
     *
     * @param context {@link Context}. Used to open the old DB file.
     * @param stationMap {@link HashMap}. Used in the migration to map stations based on their
     *                   internal IDs (generated from the old DB system) to the constant UUIDs that
     *                   are used in the new DB.
     * @param database The new database that holds the data. Used to write the backup data.
     */
    public final void migrateFavorites(Context context, HashMap<String, String> stationMap, SQLiteDatabase database) {
        // Existence is checked before opening, because getWritableDatabase would otherwise create
        // an empty Favorites.db through onCreate.
        File dbObject = context.getDatabasePath("Favorites.db");
        FavoritesDatabaseHelper favoritesDatabaseHelper = new FavoritesDatabaseHelper(context);
        SQLiteDatabase sqLiteDatabase = null;

        if(!dbObject.exists()) {
            return;
        }

        sqLiteDatabase = favoritesDatabaseHelper.getWritableDatabase();

        Cursor cursor = sqLiteDatabase.query("tbl_fav", new String[] {"title", "url", "_id"}, null, null, null, null, null);
        // With no rows, the method returns before deleteDatabase, so an empty Favorites.db is left
        // on disk.
        if(cursor.getCount() <= 0) {
            cursor.close();
            sqLiteDatabase.close();
            return;
        }

        // Favorites with id -1 keep their url and title; the others are mapped to station uuids.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(2);
            // Id -1 marks a custom-URL favorite, stored as type 1. Any other id is looked up by
            // its string form, so id 42 uses key "42".
            if(id == -1) {
                String url = cursor.getString(1);
                String title = cursor.getString(0);

                ContentValues cv = new ContentValues();
                cv.put("url", url);
                cv.put("title", title);
                cv.put("type", 1);
                database.insert("favorites", null, cv);
            } else {
                String uuid = stationMap.get(Integer.toString(id));
                if (uuid == null) {
                    // The cursor must advance before continue, or the loop never ends. Favorites
                    // with unmapped ids are dropped.
                    cursor.moveToNext();
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put("type", 0);
                cv.put("radio_uuid", uuid);
                database.insert("favorites", null, cv);
            }
            cursor.moveToNext();
        }

        // Close the cursor
        cursor.close();

        // Close the database
        sqLiteDatabase.close();

        // Delete the old database
        context.deleteDatabase("Favorites.db");

        // Notify all content observers that the database is changed.
        context.getContentResolver().notifyChange(Uri.parse("content://com.synolix.radios/favorites"), null);
    }

    /**
     * Copies the existing database recordings to the new database.
     * @param context {@link Context}. Used to open the old DB file.
     * @param stationMap {@link HashMap}. Used in the migration to map stations based on their
     *                   internal IDs (generated from the old DB system) to the constant UUIDs that
     *                   are used in the new DB.
     * @param database The new database that holds the data. Used to write the backup data.
     */
    public final void migrateRecordings(Context context, HashMap<String, String> stationMap, SQLiteDatabase database) {
        // Populate the database from the old DB to the new one with all the recordings.
        File dbObject = context.getDatabasePath("Recordings.db");
        SQLiteOpenHelper recordingsDatabaseHelper = null;
        SQLiteDatabase sqLiteDatabase = null;

        if(!dbObject.exists()) {
            return;
        }

        recordingsDatabaseHelper = new RecordingsDatabaseHelper(context);
        sqLiteDatabase = recordingsDatabaseHelper.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query("tbl_rec", new String[] {"title", "filename", "station_id", "duration", "date"}, null, null, null, null, null);
        if(cursor.getCount() <= 0) {
            cursor.close();
            sqLiteDatabase.close();
            return;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String title = cursor.getString(0);
            String filename = cursor.getString(1);
            // Unlike favorites, a recording whose station_id has no mapping is still copied, just
            // without radio_uuid.
            String uuid = stationMap.get(cursor.getString(2));
            int duration = cursor.getInt(3);
            int date = cursor.getInt(4);

            ContentValues cv = new ContentValues();
            cv.put("title", title);
            cv.put("file", filename);
            if(uuid != null) {
                cv.put("radio_uuid", uuid);
            }
            cv.put("date", date);
            cv.put("length", duration);

            database.insert("recordings", null, cv);
            cursor.moveToNext();
        }

        // Close the cursor
        cursor.close();

        // Close the database
        sqLiteDatabase.close();
    }

    /**
     * Favorites and recordings each get their own transaction, so a recordings failure does not
     * roll back favorites. The success flag is true only if both succeed. The preferences below
     * are written even on failure or a missing map, so needsMigration() returns false afterwards
     * and the migration is never retried.
     */
    public void migrate(Context context) {
        boolean mSuccess;
        SharedPreferences.Editor editor = preferences.edit();
        HashMap<String, String> stationMap = null;

        // Load the map from the old internal station ids to the station uuids.
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("old_db_map.json");
            Type type = new TypeToken<HashMap<String, String>>() {}.getType();
            // If the map cannot be read, stationMap stays null. Both copies are then skipped and
            // failure is reported.
            stationMap = new Gson().fromJson(new InputStreamReader(inputStream), type);
        } catch (IOException e) {
            // Missing map, nothing to migrate.
        } catch(Exception e) {
            // Unreadable map, nothing to migrate.
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        // Initialize the SQLiteDatabase object for writing.
        SQLiteDatabase sqLiteDatabase = RadioDatabaseHelper.getHelper(context).getWritableDatabase();

        // Begin the transaction.
        if(stationMap != null) {
            sqLiteDatabase.beginTransaction();
            mSuccess = false;
            try {
                migrateFavorites(context, stationMap, sqLiteDatabase);
                sqLiteDatabase.setTransactionSuccessful();
                mSuccess = true;
            } catch(Exception e) {
                // Favorites migration failed.
            } finally {
                sqLiteDatabase.endTransaction();
            }

            sqLiteDatabase.beginTransaction();
            try {
                migrateRecordings(context, stationMap, sqLiteDatabase);
                sqLiteDatabase.setTransactionSuccessful();
            } catch(Exception e) {
                mSuccess = false;
            } finally {
                sqLiteDatabase.endTransaction();
            }
        } else mSuccess = false;

        // Remove legacy information from shared preferences.
        editor.remove("updatewma");

        // Mark the database as version 2.
        editor.putInt("grversion", 2);

        // Commit the changes.
        editor.commit();

        // If there is a callback registered we need to notify with the state of migration process.
        if(this.callback != null) {
            // The callback runs on the thread that called migrate.
            this.callback.onMigrationFinished(mSuccess);
        }
    }

    /**
     * Returns true if the legacy database update flag is present and the stored database
     * version isn't 2.
     *
     * @return true/false
     */
    public boolean needsMigration() {
        boolean hasLegacyUpdateFlag = true;
        int dbVersion = preferences.getInt("grversion", 0);

        // We need to be sure that the preferences has indeed the database update flag untouched.
        if(!preferences.contains("updatewma")) {
            hasLegacyUpdateFlag = false;
        }

        // A fresh install has no "updatewma" key and is never migrated. migrate() removes that key
        // and stores version 2, so either condition turns this false afterwards.
        return hasLegacyUpdateFlag && dbVersion != 2;
    }

    /**
     * Register a migration callback to the {@link Migration} class.
     */
    public void setMigrationCallback(MigrationCallback migrationCallback) {
        this.callback = migrationCallback;
    }

    /**
     * The class that describes a migration exception.
     */
    public static class MigrationException extends Exception {

        public static final long serialVersionUID = -4684798796386996143L;
    }

    /**
     * Class that helps us migrate favorites.
     */
    public class FavoritesDatabaseHelper extends SQLiteOpenHelper {

        public FavoritesDatabaseHelper(Context context) {
            // Version 99999 is above any stored version, so SQLite never takes the downgrade path.
            // The empty onUpgrade leaves the legacy tables untouched.
            super(context, "Favorites.db", null, 99999);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS tbl_fav " +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, _id INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    }

    /**
     * Class that helps us migrate recordings.
     */
    public class RecordingsDatabaseHelper extends SQLiteOpenHelper {
        public RecordingsDatabaseHelper(Context context) {
            // Uses the same high version as FavoritesDatabaseHelper. The legacy tables are opened
            // as they are, and onCreate is not reached because the file's existence is checked
            // before opening.
            super(context, "Recordings.db", null, 99999);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE tbl_rec (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, filename TEXT, station_id INTEGER, duration INTEGER, date INTEGER, rename INTEGER)");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * An interface that is used to notify the {@link Context} for the result of the migration
     * process.
     */
    public interface MigrationCallback {

        /**
         * Notifies the context of the result of the migration process.
         *
         * @param success The result of the migration process.
         */
        void onMigrationFinished(boolean success);
    }
}
