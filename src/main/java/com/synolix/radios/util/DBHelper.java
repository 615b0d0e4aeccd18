/*
 * Keeps a local SQLite catalogue of radio stations, categories and locations in step with a remote
 * API. The constructor makes sure the tables exist, creating them and flagging a forced download
 * when they do not. willUpdate decides from the stored hour of the last check whether a sync is
 * due. updateDb then posts the stored revision, downloads the full catalogue as JSON when the
 * server answers "OK" or a download is forced, upserts it and purges rows older than the new
 * revision. The revision and check time persist in default shared preferences under "dbrev" and
 * "dblastupdate".
 */
package com.synolix.radios.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The database field is opened only inside the constructor and updateDb and is closed and set to
 * null again before each returns.
 */
public class DBHelper extends SQLiteOpenHelper {
	public SQLiteDatabase database;
	public Context context;
	public SharedPreferences preferences = null;
	/**
	 * Mirrors the "dbrev" preference; it is posted to the update check and replaced only after a
	 * successful import.
	 */
	public int revision = 0;
	/**
	 * Set when the tables were just created, so the first updateDb downloads everything even if
	 * the server reports no changes; it is cleared after a parsed response.
	 */
	public boolean needsUpdate = false;
    public static boolean initialupdated = false;
	
	/**
	 * Counts the sqlite_master rows the filter matches and calls createTables for any count other
	 * than 2. The finally block closes the handle so the field is null once construction ends.
	 */
	public DBHelper(Context context) {
		super(context, "Radios.db", null, 1);
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		revision = preferences.getInt("dbrev", 0);
		try {
			database = context.openOrCreateDatabase("Radios.db", 
					Context.MODE_PRIVATE, null);
			Cursor c = database.query("sqlite_master",
					new String[] {"name"}, "type='table' and name='tbl_radios' or name='tbl_categories'", 
					null, null, null, null);
			int count = c.getCount();
			c.close();
			if (count != 2)
				createTables();
		}
		catch(SQLException ex) {
			log();
		}
		finally {
			database.close();
			database = null;
		}
	}
	
	@Override
	public synchronized void close() {
		super.close();
	}
	
	
	/**
	 * Empty because the schema is built by createTables on a directly opened database, not through
	 * the helper's create and upgrade callbacks.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Requires database to be open, as it is when the constructor calls it. The three CREATE
	 * statements share one transaction, so if any fails none is committed and needsUpdate stays
	 * false.
	 */
	public final void createTables() {
		database.beginTransaction();
		try {
			database.execSQL("CREATE TABLE 'tbl_radios' " +
					"('_id' INTEGER PRIMARY KEY, 'category' INTEGER, 'title' TEXT, " +
					"'url' TEXT, 'type' TEXT, 'location' INTEGER, 'rating' INTEGER, " +
					"'rev' INTEGER)");
			database.execSQL("CREATE TABLE 'tbl_categories' " +
					"('_id' INTEGER PRIMARY KEY, 'name' TEXT, 'name_el' TEXT, 'rev' INTEGER)");
			database.execSQL("CREATE TABLE 'tbl_locations' " +
					"('_id' INTEGER PRIMARY KEY, 'name' TEXT, 'name_el' TEXT, 'rev' INTEGER)");
			needsUpdate = true;
            initialupdated = true;
			database.setTransactionSuccessful();
		}
		catch(SQLException ex) {
			log();
		}
		finally {
			database.endTransaction();
		}
	}

	/**
	 * Works in two phases: a POST asking whether the server has changes newer than revision, then,
	 * if needed, a GET of the full catalogue that is written in one transaction. Returns true only
	 * when that transaction and the preference update both ran.
	 */
	public boolean updateDb() {
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder sb = new StringBuilder();
		HttpPost httppost= new HttpPost("https://radios.example/api.php?act=updatecheck");
		boolean hasUpdates = false;
		boolean updated = false;
		
		try {
			List <NameValuePair> nvps = new ArrayList <NameValuePair>(2);
		    // The server compares this revision with its own to decide whether to answer "OK".
		    nvps.add(new BasicNameValuePair("rev", Integer.toString(revision)));
		    httppost.setEntity(new UrlEncodedFormEntity(nvps));
			response = client.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						content));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();

                // Lines are joined without separators, so only a body of exactly "OK" in any case
                // means updates exist. Any other answer records the check time so willUpdate waits
                // a full interval.
                hasUpdates = sb.toString().equalsIgnoreCase("OK");
                if (hasUpdates) {
                    log();
                } else {
                    // Stored as whole hours since the epoch, e.g. 3,600,000,000 ms / 3,600,000 =
                    // 1000.
                    preferences.edit()
                            .putInt("dblastupdate", (int) (System.currentTimeMillis() / (60 * 60 * 1000)))
                            .commit();
                    log();
                }
			}
			else {
				log();
			}
		} catch (ClientProtocolException e) {
			log();
		} catch (IOException e) {
			log();

		} finally {
			// Runs whether or not the request failed, releasing the client's connections before
			// the download phase.
			client.getConnectionManager().shutdown();
		}

	    // if no updates on server, exit
		if (!hasUpdates && !needsUpdate) {
			return false;
		}
		else {
			log();
            InputStream stream = null;
            HttpURLConnection urlConnection = null;
			try {
                URL url = new URL("https://radios.example/api.php");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // The body is wrapped in GZIPInputStream only when the server reports gzip content
                // encoding; otherwise it is read raw.
                urlConnection.addRequestProperty("Accept-Encoding", "gzip");

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                    if (urlConnection.getContentEncoding() != null && urlConnection.getContentEncoding().equalsIgnoreCase("gzip")) {
                        stream = new GZIPInputStream(urlConnection.getInputStream());
                    } else {
                        stream = urlConnection.getInputStream();
                    }
			} catch (MalformedURLException e) {
				log();
			} catch (IOException e) {
				log();
			}

            // stream stays null on a non-200 response or an I/O failure, so the method ends before
            // touching the database.
            if (stream == null ) {
                if (urlConnection != null) urlConnection.disconnect();
                return false;
            }

            // Check if database is null (or closed) and initialize a new one
            if (database == null) {
                database = context.openOrCreateDatabase("Radios.db",
                        Context.MODE_PRIVATE, null);
            } else if (!database.isOpen()) {
                database = context.openOrCreateDatabase("Radios.db",
                        Context.MODE_PRIVATE, null);
            }

            // Parse response using Gson
            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(stream);
            try {
                // Gson fills the objects by field name. Any missing array is turned into a
                // JsonSyntaxException, which the empty catch below swallows, so nothing is written
                // and updated stays false.
                UpdateResponse apiResponse = gson.fromJson(reader, UpdateResponse.class);
                if (apiResponse == null || apiResponse.stations == null || apiResponse.categories == null || apiResponse.locations == null)
                    throw new JsonSyntaxException("incomplete response");
                Station[] stations = apiResponse.stations;
                Category[] categories = apiResponse.categories;
                Location[] locations = apiResponse.locations;

                int rev = apiResponse.rev;

                // All upserts and purges share one transaction, so a failure part way leaves the
                // previous catalogue intact.
                database.beginTransaction();
                try {
                    // Update radios table
                    if (stations.length > 0) {
                        for (Station station : stations) {
                            // INSERT OR REPLACE keys on _id, so a station already stored under
                            // that id is overwritten with the new values and revision.
                            database.execSQL("INSERT OR REPLACE INTO tbl_radios " +
                                            "(_id, category, title, url, type, location, rating, rev) " +
                                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                                    new String[] {
                                            Integer.toString(station._id),
                                            Integer.toString(station.category),
                                            station.title,
                                            station.url,
                                            station.type,
                                            Integer.toString(station.location),
                                            Integer.toString(station.rating),
                                            Integer.toString(station.rev)
                                    }
                            );
                        }

                    }

                    // Update categories
                    if (categories.length > 0) {
                        for (Category cat : categories) {
                            database.execSQL("INSERT OR REPLACE INTO tbl_categories (_id, name, name_el, rev) " +
                                            "VALUES (?, ?, ?, ?)",
                                    new String[]{
                                            Integer.toString(cat._id),
                                            cat.name,
                                            cat.name_el,
                                            Integer.toString(cat.rev)
                                    }
                            );
                        }
                    }

                    // Update locations
                    if (locations.length > 0) {
                        for (Location loc : locations) {
                            database.execSQL("INSERT OR REPLACE INTO tbl_locations (_id, name, name_el, rev) " +
                                            "VALUES (?, ?, ?, ?)",
                                    new String[]{
                                            Integer.toString(loc._id),
                                            loc.name,
                                            loc.name_el,
                                            Integer.toString(loc.rev)
                                    }
                            );
                        }
                    }

                    // Drops rows the download did not refresh: with response rev 8, a row stored
                    // at rev 5 and absent from the response is deleted, while rows just written at
                    // rev 8 remain.
                    database.execSQL("DELETE FROM tbl_radios WHERE rev < ?",
                            new String[]{Integer.toString(rev)});
                    database.execSQL("DELETE FROM tbl_categories WHERE rev < ?",
                            new String[]{Integer.toString(rev)});
                    database.execSQL("DELETE FROM tbl_locations WHERE rev < ?",
                            new String[]{Integer.toString(rev)});
                    // Preferences are saved after this call, so the revision and time advance only
                    // when no SQLException was thrown before it.
                    database.setTransactionSuccessful();
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putInt("dblastupdate", (int) (System.currentTimeMillis() / (60 * 60 * 1000)));
                    ed.putInt("dbrev", rev); // save db revision
                    ed.commit();
                    // Keeps the in-memory revision equal to the saved "dbrev" for the next check.
                    revision = rev;
                    updated = true;
                } catch (SQLException ex) {
                    log();
                } finally {
                    database.endTransaction();
                }
                database.close();
                database = null;
                // Cleared even when the transaction failed, so a forced download is tried only
                // once per instance.
                needsUpdate = false;
            } catch (JsonSyntaxException e) {
            } catch (JsonIOException e) {
            } finally {
                // Only true when parsing threw before the normal close above.
                if (database != null) {
                    database.close();
                    database = null;
                }
                try {
                    reader.close();
                } catch (IOException e) {
                }
                // Not null here, because a non-null stream could only come from an opened
                // connection.
                urlConnection.disconnect();
            }
		}
		
		return updated;
	}
	
	/**
	 * Both sides are in hours since the epoch, so a check is due once more than DB_CHECK_INTERVAL
	 * hours have passed since "dblastupdate", or at once when needsUpdate is set; a missing value
	 * of 0 makes it due.
	 */
	public boolean willUpdate() {
		int lastUpdate = preferences.getInt("dblastupdate", 0);
		boolean willUpdate = ((System.currentTimeMillis() / (60*60*1000)) > (lastUpdate + Constants.DB_CHECK_INTERVAL)) 
				|| needsUpdate;
		if (!willUpdate) {
			log();
		}
		return willUpdate;
	}
	
	/**
	 * Every call site funnels here, and the body does nothing.
	 */
	public final void log() {
	}
	

	/**
	 * Gson fills these fields by name, and they map one to one onto the tbl_radios columns in
	 * updateDb.
	 */
	public class Station {
		int _id;
		int category;
		String title;
		String url;
		String type;
		int location;
		int rating;
		int rev;
	}

	public class Category {
		int _id;
		String name;
		String name_el;
		int rev;
	}

	public class Location {
		int _id;
		String name;
		String name_el;
		int rev;
	}

	/**
	 * Top-level JSON object of the download; rev becomes the purge threshold and the saved
	 * revision.
	 */
	public class UpdateResponse {
		@SerializedName("stations")
		public Station[] stations;

		@SerializedName("categories")
		public Category[] categories;

		@SerializedName("locations")
		public Location[] locations;

		@SerializedName("rev")
		public int rev;
	}
}
