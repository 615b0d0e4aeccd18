/*
 * Keeps the local radio, category and location tables in step with a remote sync endpoint, using a
 * started service that runs one background download per request. Callers go through the static
 * entry points, which check a shared running flag under a common lock before starting the service.
 * The service thread builds a request from the highest "last" markers saved in preferences, parses
 * the JSON reply with Gson into the nested payload classes, and applies deletions and upserts in
 * one SQLite transaction. After that it prunes orphaned favorites, saves the new markers, notifies
 * content observers and broadcasts the result. Every exit path of the worker, success or failure,
 * ends in the shared finish routine that clears the flag and stops the service.
 */
package com.synolix.radios.provider;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class SyncService extends Service {
    /**
     * Guards the running flag and the rate-limit timestamp, so the static helpers, the start
     * command and the finish routine see one consistent state.
     */
    public static final Object lock = new Object();
    /**
     * Static, so it spans service instances; set when a worker thread is started and cleared by
     * the finish routine or by onDestroy.
     */
    public static boolean isRunning = false;
    /**
     * Instance field, unlike the flag; onStartCommand uses it to tell a live worker from a flag
     * left set without one.
     */
    public Thread syncThread = null;
    /**
     * Receivers get a boolean "updated" extra that is true only when the database was actually
     * changed.
     */
    public static final String BROADCAST_ACTION = "com.synolix.radios.radiosync_finished";
    public SharedPreferences preferences;

    public SyncService() {

    }

    /**
     * Accepts every message and discards it, so the logging calls in the worker have no effect.
     */
    public static void logMessage( SyncService syncService, String message )
    {
        // Log output is disabled in this build.
    }

    /**
     * Rate-limited start: 3000*1000 ms is 3,000,000 ms, so a new sync is requested at most once
     * every 50 minutes.
     */
    public static void autoSyncRadioDatabase(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        synchronized (lock) {
            long lastUpdate = sharedPref.getLong("last_radio_sync",0);
            if(System.currentTimeMillis() - lastUpdate > 3000*1000){
                if(!getRunningStatus()) {
                    context.startService(new Intent(context,SyncService.class));
                }
                // The timestamp is refreshed even when a sync was already running, so a busy
                // period still counts as a sync attempt and pushes the next one back by the full
                // interval.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putLong("last_radio_sync", System.currentTimeMillis());
                editor.commit();
            }
        }
    }

    /**
     * Called exactly once at the end of each worker run; clearing the flag before stopSelf lets
     * the next request start a fresh thread.
     */
    public static void notifySyncFinished(SyncService service, boolean updated){
        synchronized (lock) {
            isRunning = false;
            Intent broadcastIntent = new Intent(BROADCAST_ACTION);
            broadcastIntent.putExtra("updated",updated);
            service.sendBroadcast(broadcastIntent);
            service.stopSelf();
        }
    }

    public static boolean getRunningStatus(){
        synchronized (lock) {
            return isRunning;
        }
    }

    /**
     * Manual sync with no rate limit; returns true when a start was requested and false when a
     * sync was already in progress.
     */
    public static boolean syncRadioDatabase(Context context)
    {
        boolean isInProgress = false;
        if(getRunningStatus()){
            isInProgress = true;
        }
        else
        {
            context.startService(new Intent(context,SyncService.class));
        }

        return !isInProgress;
    }

    /**
     * Preferences are loaded here because the worker thread reads its markers and database
     * revision from them.
     */
    public void onCreate() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent means the system restarted the service without a request, so nothing is
        // synced and the service stops at once.
        if(intent==null){
            stopSelf();
            return START_NOT_STICKY;
        }

        synchronized (lock) {
            // A set flag with a null thread (for example after a new instance is created) does not
            // block a new worker; only an existing thread on this instance does.
            if(isRunning){
                if(syncThread!=null) {
                    return START_NOT_STICKY;
                }
            }
            isRunning = true;

            syncThread = new Thread(syncTask);
            syncThread.start();
        }

        return START_NOT_STICKY;
    }

    /**
     * Worker body; every early return first calls notifySyncFinished so the flag is cleared and
     * the service stops.
     */
    public Runnable syncTask = new Runnable() {
        @SuppressWarnings("TryFinallyCanBeTryWithResources")
        @SuppressLint("NewApi")
        @Override
        public void run() {
            long sync_started = System.currentTimeMillis();
            InputStream in = null;
            logMessage( SyncService.this, "Syncing thread started." );

            int appDbRevision = RadioDatabaseHelper.DATABASE_VERSION;
            boolean forceFullUpdate = false;
            long lastRadioId = 0;

            long lastCategoryId = 0;

            long lastLocationId = 0;

            int currentDbRevision = preferences.getInt("cur_dbrev", 0);
            // A schema version change makes the stored markers meaningless, so they are reset to 0
            // and the server is asked for everything; cur_dbrev is written only after a successful
            // run, so a failed full sync is forced again next time.
            if (appDbRevision != currentDbRevision) {
                forceFullUpdate = true;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("last_radioid", 0);
                editor.putLong("last_catid", 0);
                editor.putLong("last_locid", 0);
                editor.commit();
                logMessage( SyncService.this, String.format("Forcing full update. DATABASE_VERSION=%d, cur_dbrev=%d", appDbRevision, currentDbRevision) );
            }
            else{
                lastRadioId = preferences.getLong("last_radioid", 0);
                lastCategoryId = preferences.getLong("last_catid", 0);
                lastLocationId = preferences.getLong("last_locid", 0);
            }


            // The three markers tell the server how far each table already is; 0 asks for the
            // whole data set.
            String upgradeUri = "https://sync.example/api/radios/sync?lradio="+lastRadioId+"&lcat="+lastCategoryId+"&lloc="+lastLocationId;

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(upgradeUri);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Compression is requested, and the reply is unwrapped with GZIPInputStream only
                // when the server labels it gzip.
                urlConnection.addRequestProperty("Accept-Encoding", "gzip");
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    if ((null != urlConnection.getContentEncoding()) && ((urlConnection.getContentEncoding()).equalsIgnoreCase("gzip"))) {
                        in = new GZIPInputStream(urlConnection.getInputStream());
                    } else {
                        in = urlConnection.getInputStream();
                    }
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            }
            // Any non-200 status or connection error leaves the stream null and ends the run with
            // updated=false.
            if( null == in ) {
                if (urlConnection != null) urlConnection.disconnect();
                logMessage( SyncService.this, "Syncing thread: Cannot retrieve data from server." );
                notifySyncFinished(SyncService.this, false);
                return;
            }

            UpgradeObject updateData;
            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(in);
            try {
                updateData = gson.fromJson(reader, UpgradeObject.class);
            } catch (Exception e) {
                logMessage( SyncService.this, "Syncing thread: Exception while parsing json data: " + e.getMessage() );
                notifySyncFinished(SyncService.this, false);
                return;
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                }
                // The connection is released whether parsing succeeded or failed.
                urlConnection.disconnect();
            }

            if (updateData == null) {
                logMessage( SyncService.this, "Syncing thread: Response is null." );
                notifySyncFinished(SyncService.this, false);
                return;
            }

            // Status defaults to "" when absent, so only an explicit "error" aborts here.
            if (updateData.status.equals("error")) {
                logMessage( SyncService.this, "Syncing thread: Server said there was an error." );
                notifySyncFinished(SyncService.this, false);
                return;
            }

            // A delta reply with all six lists empty means the client is current, so the database
            // is left untouched and updated=false is reported.
            if (!updateData.isFullUpdate &&
                    (updateData.updated_radios.length == 0) &&
                    (updateData.deleted_radios.length == 0) &&
                    (updateData.updated_categories.length == 0) &&
                    (updateData.deleted_categories.length == 0) &&
                    (updateData.updated_locations.length == 0) &&
                    (updateData.deleted_locations.length == 0)) {

                logMessage( SyncService.this, "Syncing thread: Up-to-date! :)" );
                notifySyncFinished(SyncService.this, false);
                return;
            }

            ContentResolver resolver = getContentResolver();
            RadioDatabaseHelper dbHelper = RadioDatabaseHelper.getHelper(SyncService.this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long db_started = System.currentTimeMillis();

            // Starting at -1 lets the later "> 0" checks skip saving a marker when no item of that
            // kind arrived, keeping the old value.
            long lastradio = -1;
            long lastcat = -1;
            long lastloc = -1;

            // Deletes and upserts share one transaction, so a failure rolls back everything and
            // the markers are not advanced.
            db.beginTransaction();
            try {

                // yield the database after every 52 processed items
                int countBeforeYield = 51;

                // A full update wipes all three tables and rebuilds them purely from the upsert
                // lists; the delete lists are ignored in this case.
                if (updateData.isFullUpdate) {
                    db.delete("radios", null, null);
                    db.delete("categories", null, null);
                    db.delete("locations", null, null);
                } else {
                    for (DeleteObject del : updateData.deleted_radios) {
                        db.delete("radios", "_id = ?", new String[]{Long.toString(del.id)});
                        if (del.last > lastradio) lastradio = del.last;
                        // Post-decrement from 51 yields on the 52nd item (51, 50, ... 0), then
                        // resets; the counter carries over between loops, so the spacing spans
                        // tables.
                        if (countBeforeYield-- <= 0) {
                            db.yieldIfContendedSafely();
                            countBeforeYield = 51;
                        }
                    }

                    for (DeleteObject del : updateData.deleted_categories) {
                        db.delete("categories", "_id = ?", new String[]{Long.toString(del.id)});
                        if (del.last > lastcat) lastcat = del.last;
                    }

                    for (DeleteObject del : updateData.deleted_locations) {
                        db.delete("locations", "_id = ?", new String[]{Long.toString(del.id)});
                        if (del.last > lastloc) lastloc = del.last;
                    }
                    logMessage( SyncService.this, "Delta deletions took " + (System.currentTimeMillis() - db_started) + " ms." );
                }

                // Gives waiting readers a chance between the delete phase and the insert phase.
                db.yieldIfContendedSafely();

                // Categories and locations are written before radios, which refer to them by id.
                for (CategoryItemObject i : updateData.updated_categories) {
                    // CONFLICT_REPLACE makes each item an upsert: an existing row with the same
                    // key is replaced, otherwise a new row is inserted.
                    db.insertWithOnConflict("categories", null, i.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
                    if (i.last > lastcat) lastcat = i.last;
                    if (countBeforeYield-- <= 0) {
                        db.yieldIfContendedSafely();
                        countBeforeYield = 51;
                    }
                }

                for (LocationItemObject i : updateData.updated_locations) {
                    db.insertWithOnConflict("locations", null, i.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
                    if (i.last > lastloc) lastloc = i.last;
                    if (countBeforeYield-- <= 0) {
                        db.yieldIfContendedSafely();
                        countBeforeYield = 51;
                    }
                }
                for (RadioItemObject i : updateData.updated_radios) {
                    db.insertWithOnConflict("radios", null, i.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
                    if (i.last > lastradio) lastradio = i.last;
                    if (countBeforeYield-- <= 0) {
                        db.yieldIfContendedSafely();
                        countBeforeYield = 51;
                    }
                }
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                logMessage( SyncService.this, "Unable to sync: " + e.getMessage() );
                notifySyncFinished(SyncService.this, false);
                return;
            } catch (Exception ex) {
                logMessage( SyncService.this, "Syncing thread: Exception while updating database: " + ex.getMessage() );
                notifySyncFinished(SyncService.this, false);
                return;
            } finally {
                // Without setTransactionSuccessful having run, ending the transaction rolls back
                // all changes from this run.
                db.endTransaction();
            }
            // Clean favorites whose radio uuid doesn't exist anymore
            db.beginTransaction();
            try {
                // Removes favorites whose radio_uuid no longer matches any radio row, except
                // entries of type 1, which are kept regardless.
                String sql = "DELETE FROM favorites WHERE favorites._id IN ( SELECT favorites._id FROM favorites  LEFT OUTER JOIN radios ON (favorites.radio_uuid = radios.uuid) WHERE radios._id IS NULL AND favorites.type!=1)";
                // Run in its own transaction after the main one, so a failure here is ignored and
                // does not undo the sync.
                db.execSQL(sql);
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                // ignore
            } finally {
                db.endTransaction();
            }

            logMessage( SyncService.this, "lastradio = " + lastradio );
            logMessage( SyncService.this, "lastcat = " + lastcat );
            logMessage( SyncService.this, "lastloc = " + lastloc );

            SharedPreferences.Editor editor = preferences.edit();
            if( lastradio > 0 )
                editor.putLong("last_radioid", lastradio);

            if( lastcat > 0 )
                editor.putLong("last_catid", lastcat);

            if( lastloc > 0 )
                editor.putLong("last_locid", lastloc);

            // The revision is recorded only after the full rebuild has been committed.
            if (forceFullUpdate)
                editor.putInt("cur_dbrev", appDbRevision);

            editor.commit();

            long db_ended = System.currentTimeMillis();
            logMessage( SyncService.this, "Db operations took " + (db_ended - db_started) + " ms." );
            logMessage( SyncService.this, "Sync took " + (db_ended - sync_started) + " ms." );

            // Observers of both URIs are told to reload, since the favorites cleanup may also have
            // removed rows.
            resolver.notifyChange(Uri.parse("content://com.synolix.radios/radios"), null);
            resolver.notifyChange(Uri.parse("content://com.synolix.radios/favorites"), null);
            notifySyncFinished(SyncService.this, true);
        }
    };

    /**
     * Clears the shared state and interrupts the worker so a later start is not blocked by a stale
     * flag.
     */
    @Override
    public void onDestroy() {
        synchronized (lock) {
            if(isRunning) {
                isRunning = false;
                if(syncThread!=null){
                    syncThread.interrupt();
                    syncThread = null;
                }
            }
        }
    }

    /**
     * Started-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Top-level JSON reply; each array field maps one list, and the upsert and delete lists are
     * read directly, while the flag fields default as declared.
     */
    @Keep
    public static class UpgradeObject {
        @SerializedName("status")
        public String status = "";

        @SerializedName("full")
        public boolean isFullUpdate;

        @SerializedName("r_upd")
        public RadioItemObject[] updated_radios;

        @SerializedName("r_del")
        public DeleteObject[] deleted_radios;

        @SerializedName("c_upd")
        public CategoryItemObject[] updated_categories;

        @SerializedName("c_del")
        public DeleteObject[] deleted_categories;

        @SerializedName("l_upd")
        public LocationItemObject[] updated_locations;

        @SerializedName("l_del")
        public DeleteObject[] deleted_locations;
    }

    /**
     * Identifies a removed row by _id; last is that change's marker, used to advance the stored
     * watermark.
     */
    @Keep
    public static class DeleteObject {
        @SerializedName("id")
        public long id;

        @SerializedName("last")
        public long last;
    }

    @Keep
    public static class CategoryItemObject {
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        @SerializedName("name_el")
        public String name_el;

        @SerializedName("img")
        public String image;

        /**
         * Defaults to 50 when the JSON omits "order"; stored in the prio column.
         */
        @SerializedName("order")
        public int order = 50;


        @SerializedName("last")
        public long last;

        /**
         * Maps JSON fields to column names, with order written as prio and image as img.
         */
        public ContentValues toContentValues() {
            ContentValues ret = new ContentValues();

            ret.put("_id", id);
            ret.put("name", name);
            ret.put("name_el", name_el);
            ret.put("img", image);
            ret.put("prio", order);

            return ret;
        }
    }

    @Keep
    public static class LocationItemObject {
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        @SerializedName("name_el")
        public String name_el;

        @SerializedName("img")
        public String image;

        @SerializedName("order")
        public int order = 50;

        @SerializedName("last")
        public long last;

        /**
         * Same column mapping as categories, applied to the locations table.
         */
        public ContentValues toContentValues() {
            ContentValues ret = new ContentValues();

            ret.put("_id", id);
            ret.put("name", name);
            ret.put("name_el", name_el);
            ret.put("img", image);
            ret.put("prio", order);

            return ret;
        }
    }

    @Keep
    public static class RadioItemObject {
        @SerializedName("id")
        public int id;

        @SerializedName("title")
        public String title;

        @SerializedName("url")
        public String url;

        @SerializedName("cat")
        public int cat;

        @SerializedName("type")
        public int type;

        @SerializedName("loc")
        public int location;

        @SerializedName("uuid")
        public String uuid;

        /**
         * Defaults to 50 when absent; stored in the top column.
         */
        @SerializedName("order")
        public int order = 50;

        @SerializedName("last")
        public long last;

        @SerializedName("rating")
        public int rating;

        @Keep
        public ContentValues toContentValues() {
            ContentValues ret = new ContentValues();

            ret.put("_id", id);
            ret.put("title", title);
            ret.put("url", url);
            ret.put("cat", cat);
            ret.put("location", location);

            // Numeric stream type becomes a format name: 1 gives "Ogg", 2 "Aac", 3 "Wma", and any
            // other value, including 0, gives "Mp3".
            switch (type) {
                case 1:
                    ret.put("type", "Ogg");
                    break;

                case 2:
                    ret.put("type", "Aac");
                    break;

                case 3:
                    ret.put("type", "Wma");
                    break;

                default:
                    ret.put("type", "Mp3");
                    break;
            }

            // The uuid column is what the favorites cleanup joins on to detect removed radios.
            ret.put("uuid", uuid);
            ret.put("top",order);
            return ret;
        }
    }
}
