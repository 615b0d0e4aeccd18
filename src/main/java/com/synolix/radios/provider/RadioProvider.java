/*
 * Exposes a radio catalogue, favorites, listening history, recordings metadata and a few shared
 * preferences to other components through content URIs. Each URI is mapped by the static matcher
 * to an integer code, and query, insert, update, bulkInsert and delete switch on that code to pick
 * a table, a join or a preference. All database work goes through one writable database opened in
 * onCreate, and that must run before any other method. Writes to favorites, radios and recordings
 * call notifyChange on the same content URIs that query registers on its cursors, so observers of
 * those lists reload after a change.
 */
package com.synolix.radios.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.annotation.Keep;

@Keep
public class RadioProvider extends ContentProvider {
	
	public final static String AUTHORITY = "com.synolix.radios";
	public final static String CONTENT_URI = "content://" + AUTHORITY;
	
	/**
	 * Match codes returned by sUriMatcher and used by every switch below; a code is acted on only
	 * by the methods whose switch lists it, and any other method ignores it or falls to its
	 * default.
	 */
	public final static int RADIOS = 100;
	public final static int RADIOS_ID = 101;
	public final static int RADIOS_CATEGORIES = 102;
	public final static int RADIOS_LOCATIONS = 103;
	public final static int RADIOS_SEARCH = 104;
	
	public final static int CATEGORIES_SEARCH = 701;	
	public final static int LOCATIONS_SEARCH = 702;
	
	public final static int CATEGORIES = 200;
	public final static int LOCATIONS = 201;
	
	public final static int RADIOS_UPDATE = 300;
	public final static int CATEGORIES_UPDATE= 301;
	public final static int LOCATIONS_UPDATE= 302;
	public final static int RADIOS_DELETE = 303;
	public final static int CATEGORIES_DELETE= 304;
	public final static int LOCATIONS_DELETE= 305;
	
	public final static int FAVORITES = 400;
	public final static int FAVORITES_CLEANUP = 401;
	public final static int FAVORITES_ADD = 402;
	public final static int FAVORITES_DELETE = 403;
	public final static int FAVORITES_CHECK = 404;
	public final static int FAVORITES_DELETE_UUID = 405;
	public final static int FAVORITES_RENAME = 406;
	public final static int FAVORITES_REORDER = 407;
	
	public final static int HISTORY = 500;
	public final static int HISTORY_ADD = 501;
	public final static int HISTORY_LAST = 502;
	
	public final static int RECORDINGS_NEW = 600;
	public final static int RECORDINGS = 601;
	
	public final static int CONFIG = 1000;
	
	public static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, "radios", RADIOS);
		sUriMatcher.addURI(AUTHORITY, "radios/#", RADIOS_ID);
		sUriMatcher.addURI(AUTHORITY, "radios/category/#", RADIOS_CATEGORIES);
		sUriMatcher.addURI(AUTHORITY, "radios/location/#", RADIOS_LOCATIONS);
		sUriMatcher.addURI(AUTHORITY, "radios/search/*", RADIOS_SEARCH);		
		
		sUriMatcher.addURI(AUTHORITY, "categories/search/*/#", CATEGORIES_SEARCH);
		sUriMatcher.addURI(AUTHORITY, "locations/search/*/#", LOCATIONS_SEARCH);
		
		sUriMatcher.addURI(AUTHORITY, "categories", CATEGORIES);
		sUriMatcher.addURI(AUTHORITY, "locations", LOCATIONS);
		
		sUriMatcher.addURI(AUTHORITY, "radios/update", RADIOS_UPDATE);
		sUriMatcher.addURI(AUTHORITY, "categories/update", CATEGORIES_UPDATE);
		sUriMatcher.addURI(AUTHORITY, "locations/update", LOCATIONS_UPDATE);
		sUriMatcher.addURI(AUTHORITY, "radios/delete/#", RADIOS_DELETE);
		sUriMatcher.addURI(AUTHORITY, "categories/delete/#", CATEGORIES_DELETE);
		sUriMatcher.addURI(AUTHORITY, "locations/delete/#", LOCATIONS_DELETE);
		
		sUriMatcher.addURI(AUTHORITY, "favorites", FAVORITES);
		sUriMatcher.addURI(AUTHORITY, "favorites/cleanup", FAVORITES_CLEANUP);
		sUriMatcher.addURI(AUTHORITY, "favorites/add", FAVORITES_ADD);
		sUriMatcher.addURI(AUTHORITY, "favorites/delete/#", FAVORITES_DELETE);
		sUriMatcher.addURI(AUTHORITY, "favorites/deleteuuid/*", FAVORITES_DELETE_UUID);
		sUriMatcher.addURI(AUTHORITY, "favorites/check/*", FAVORITES_CHECK);
		sUriMatcher.addURI(AUTHORITY, "favorites/rename/#", FAVORITES_RENAME);
		sUriMatcher.addURI(AUTHORITY, "favorites/reorder/#/#", FAVORITES_REORDER);
		
		sUriMatcher.addURI(AUTHORITY, "history", HISTORY);
		sUriMatcher.addURI(AUTHORITY, "history/add", HISTORY_ADD);
		sUriMatcher.addURI(AUTHORITY, "history_last", HISTORY_LAST);
		
		sUriMatcher.addURI(AUTHORITY, "recordings/new", RECORDINGS_NEW);
		sUriMatcher.addURI(AUTHORITY, "recordings", RECORDINGS);
		
		sUriMatcher.addURI(AUTHORITY, "config/*/*", CONFIG);
	}
	
	// Write access
	public SQLiteDatabase    db;
	/**
	 * Obtained from RadioDatabaseHelper.getHelper with the provider's context; it supplies the
	 * writable database kept in db.
	 */
	public RadioDatabaseHelper mDbHelper;
	public SharedPreferences prefs = null;

	/**
	 * Opens the writable database and the default preferences once, so every later call reuses the
	 * same handles; it always reports success.
	 */
	@Override
	public boolean onCreate() {
		mDbHelper = RadioDatabaseHelper.getHelper(getContext());
		db = mDbHelper.getWritableDatabase();
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
		return true;
	}

	/**
	 * Each branch builds an SQLiteQueryBuilder for its URI. Most of them run the query at once and
	 * register a notification URI, while RADIOS_ID, FAVORITES_CHECK, HISTORY and unmatched URIs
	 * break out and share the plain query at the end. The caller's projection, selection and sort
	 * order are passed through unchanged, except where a branch fixes the sort order.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		switch(sUriMatcher.match(uri)) {
		case RADIOS:
			// Left joins keep every radio even when it has no favorite or location row, and
			// favorite columns come back null for radios that are not favorites.
			qb.setTables("radios LEFT OUTER JOIN favorites ON (favorites.radio_uuid = radios.uuid) LEFT OUTER JOIN locations ON (locations._id = radios.location)");
			// Make the query.
			Cursor dataCursor = qb.query(db,	projection, selection, selectionArgs, null, null, sortOrder, null);
			if (dataCursor != null) {
				// Make sure that potential listeners are getting notified
				dataCursor.setNotificationUri(getContext().getContentResolver(), Uri.parse(CONTENT_URI + "/radios"));
			}
			return dataCursor;
		case RADIOS_ID:
			qb.setTables("radios");
			// For "radios/5" the path segments are radios and 5, so segment 1 is the numeric id.
			qb.appendWhere("_id = " + uri.getPathSegments().get(1));
			break;
		case RADIOS_CATEGORIES:
			qb.setTables("radios LEFT OUTER JOIN favorites ON (favorites.radio_uuid = radios.uuid) LEFT OUTER JOIN locations ON (locations._id = radios.location)");
			qb.appendWhere("radios.cat = " + uri.getPathSegments().get(2));
			// Make the query.
			dataCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			if (dataCursor != null) {
				// Make sure that potential listeners are getting notified
				dataCursor.setNotificationUri(getContext().getContentResolver(), Uri.parse(CONTENT_URI + "/radios"));
			}
			return dataCursor;
		// This branch joins categories instead of locations, since the rows are already filtered
		// to one location.
		case RADIOS_LOCATIONS:
			qb.setTables("radios LEFT OUTER JOIN favorites ON (favorites.radio_uuid = radios.uuid) LEFT OUTER JOIN categories ON (categories._id = radios.cat)");
			qb.appendWhere("radios.location = " + uri.getPathSegments().get(2));
			// Make the query.
			dataCursor = qb.query(db,	projection, selection, selectionArgs, null, null, sortOrder, null);
			if (dataCursor != null) {
				// Make sure that potential listeners are getting notified
				dataCursor.setNotificationUri(getContext().getContentResolver(), Uri.parse(CONTENT_URI + "/radios"));
			}
			return dataCursor;
		case CATEGORIES_SEARCH:
		case LOCATIONS_SEARCH:
		case RADIOS_SEARCH:
			qb.setTables("radios LEFT OUTER JOIN favorites ON (favorites.radio_uuid = radios.uuid) LEFT OUTER JOIN locations ON (locations._id = radios.location)");
			String selectionP = uri.getPathSegments().get(2);
			// For the search text "rock fm" the filter becomes radios.title LIKE '%rock%fm%',
			// which matches titles holding both words in that order with anything between them.
			if (selectionP != null) {
				// turn spaces into wildcards and remove quotes
				selectionP = selectionP.replace(" ", "%").replace("'", "");				
				// search with *LIKE* keyword (we need the % between the search keywords to search successfully
				qb.appendWhere("radios.title LIKE ");
				qb.appendWhereEscapeString("%" + selectionP + "%");
			}
			// For the two scoped searches the numeric segment 3 narrows the title match further to
			// a single location or a single category.
			if(sUriMatcher.match(uri) == LOCATIONS_SEARCH) {
				selectionP = uri.getPathSegments().get(3);
				qb.appendWhere(" AND location == " + selectionP);			
			} else if(sUriMatcher.match(uri) == CATEGORIES_SEARCH) {
				selectionP = uri.getPathSegments().get(3);
				qb.appendWhere(" AND cat == " + selectionP);
			}
			// Make the query.
			dataCursor = qb.query(db,	projection, selection, selectionArgs, null, null, sortOrder, null);
			if (dataCursor != null) {
				// Make sure that potential listeners are getting notified
				dataCursor.setNotificationUri(getContext().getContentResolver(), Uri.parse(CONTENT_URI + "/radios"));
			}
			return dataCursor;
		case CATEGORIES:
			// Grouping by categories._id collapses the join to one row per category, so aggregate
			// columns in the caller's projection, such as a radio count, are computed per
			// category.
			qb.setTables("categories LEFT OUTER JOIN radios ON (categories._id = radios.cat)");
			Cursor data = qb.query(db, projection, selection, selectionArgs, "categories._id", null, sortOrder, null);
			MatrixCursor mc = new MatrixCursor(new String[]{"_id", "name", "name_el", "img", "counts"});
			// An extra row with a fixed id and the formatted total from getTotalRadioCount is
			// appended after the real categories. MergeCursor returns the rows of data first, so
			// this row always comes last.
			mc.addRow(new String[]{"128", "All", "Όλα", null, getTotalRadioCount()});
			return new MergeCursor(new Cursor[] {data, mc});
		case LOCATIONS:
			qb.setTables("locations LEFT OUTER JOIN radios ON (locations._id = radios.location)");
			// Make the query using group by
			dataCursor = qb.query(db,
					projection,
					selection,
					selectionArgs,
					"locations._id",
					null,
					sortOrder,
					null);
			
			// Create fake All secondary locations node
			mc = new MatrixCursor(new String[]{"_id", "name", "name_el", "img", "counts"});
			mc.addRow(new String[]{"128", "All", "Όλα", null, getTotalRadioCount()});
			return new MergeCursor(new Cursor[] {dataCursor, mc});
		// The notification URI here is the request URI itself, which is the same favorites URI
		// that rename, reorder, add and delete notify.
		case FAVORITES:			
			qb.setTables("favorites LEFT OUTER JOIN radios ON (favorites.radio_uuid = radios.uuid)");
			// Make the query.
			dataCursor = qb.query(db,	projection, selection, selectionArgs, null, null, sortOrder, null);
			if (dataCursor != null) {
				// Make sure that potential listeners are getting notified
				dataCursor.setNotificationUri(getContext().getContentResolver(), uri);
			}
			return dataCursor;
		case FAVORITES_CHECK:			
			qb.setTables("favorites");
			qb.appendWhere("radio_uuid = ");
			qb.appendWhereEscapeString(uri.getPathSegments().get(2));
			break;
		case HISTORY:
			// History rows are joined to radios and favorites by radio uuid, so a history entry
			// for a radio that has been removed still appears, with null radio columns.
			qb.setTables("history LEFT OUTER JOIN radios ON (history.radio_uuid = radios.uuid) LEFT OUTER JOIN favorites ON (favorites.radio_uuid = radios.uuid)");
			break;
		case HISTORY_LAST:
			// Unlike the HISTORY branch, the favorite is joined through history.favid. Sorting by
			// timestamp descending with a limit of 1 returns only the most recent entry, whatever
			// sort order the caller passed.
			qb.setTables("history LEFT OUTER JOIN radios ON (history.radio_uuid=radios.uuid) LEFT OUTER JOIN favorites ON (history.favid=favorites._id)");
			// Make the query.
			dataCursor = qb.query(db, projection, selection, selectionArgs, null, null, "timestamp DESC", "1");
			return dataCursor;
		case RECORDINGS:
			qb.setTables("recordings");
			// Make the query.
			dataCursor = qb.query(db, projection, selection, selectionArgs, null, null, "date DESC", null);
			if (dataCursor != null) {
				// Make sure that potential listeners are getting notified
				dataCursor.setNotificationUri(getContext().getContentResolver(), Uri.parse(CONTENT_URI + "/recordings"));
			}
			return dataCursor;
		case CONFIG:
			MatrixCursor cpref = null;
			// For "config/bool/key" the segments are config, bool and key, giving the value type
			// and the preference name.
			String type = uri.getPathSegments().get(1);
			String key = uri.getPathSegments().get(2);
			
			// Returns a one-row cursor whose single column is named after the key. A missing
			// boolean reads as 1 because the default is true, a missing int reads as 0, and any
			// other type returns null.
			if(type.equalsIgnoreCase("bool")) {
				cpref = new MatrixCursor(new String[] { key });
				cpref.newRow().add(prefs.getBoolean(key, true) ? 1 : 0);
			} else if(type.equalsIgnoreCase("int")) {
				cpref = new MatrixCursor(new String[] { key });
				cpref.newRow().add(prefs.getInt(key, 0));
			}
			return cpref;
		// Any URI code not handled above, including insert-only and delete-only codes, is answered
		// with a plain query on the radios table.
		default:
			qb.setTables("radios");
			break;
		}

		// Apply the query to the underlying database.
		try {
			Cursor c = qb.query(db,
					projection,
					selection, selectionArgs,
					null, null, sortOrder, null);
			return c;
		} catch(SQLiteException e) {
			throw e;
		}
	}

	/**
	 * Thrown by getFavoriteOrder when no favorite has the requested id, so a reorder can stop
	 * without touching the table.
	 */
	public static class FavoriteNotFoundException extends Exception { }
	
	/**
	 * Reads n_order of the favorite with the given _id and throws when no row is found or the
	 * query returns null.
	 */
	private int getFavoriteOrder(String favoid) throws FavoriteNotFoundException {
		int result = 1;
		Cursor data = db.query("favorites",
				new String[] { "n_order" },
				"_id = ?",
				new String[] { favoid },
				null, null, null,
				"1");
		if(data != null) {
			if(data.getCount() > 0) {
				data.moveToFirst();
				result = data.getInt(data.getColumnIndex("n_order"));
				data.close();
			} else {
				data.close();
				throw new FavoriteNotFoundException();
			}
		} else {
			throw new FavoriteNotFoundException();
		}
		return result;
	}
	
	/**
	 * Returns one more than the highest n_order currently stored, or 1 when the favorites table is
	 * empty. A new favorite is therefore placed at the end of the order.
	 */
	private int getLastFavoriteOrder() {
		int result = 1;
		Cursor data = db.query("favorites",
				new String[] { "n_order" },
				null, null,
				null, null, 
				"n_order DESC",
				"1");
		if(data != null) {
			if(data.getCount() > 0) {
				data.moveToFirst();
				result = 1 + data.getInt(data.getColumnIndex("n_order"));				
			}
			data.close();
		}
		return result;
	}
	
	/**
	 * Turns the radio count into a short label rounded on at most three leading digits. For 1234,
	 * mod is 100 and rem is 34, which is not above 50, so the label is "1200+"; 1278 gives
	 * "~1300"; 57 gives "~60"; 5 gives "5+". The method returns "" when the cursor is null or has
	 * no row.
	 */
	private String getTotalRadioCount() {
		int total = 0;
		Cursor cursor = db.query("radios", new String[] { "COUNT(_id) as count" }, null, null, null, null, null);
		if(cursor != null) {
			if(cursor.getCount() < 1) {
				return "";
			} else {
				cursor.moveToFirst();
				total = cursor.getInt(0);
				cursor.close();
				
				String str = Integer.toString(total);
				int len = str.length();
				if(len > 3) {
					len = 3;
				}
				// Only single-digit totals skip rounding. When rem is exactly half of mod, as with
				// 1250, the else branch rounds down to "1200+".
				if(len > 1) {
					int mod = (int)Math.pow(10, len - 1);
					int rem = total % mod;
					if(rem > (mod / 2)) {
						return String.format("~%d", (total / mod + 1) * mod);
					} else {
						return String.format("%d+", total - rem);
					}
				} else {
					return Integer.toString(total) + "+";
				}
			}
		}		
		return "";
	}

	/**
	 * The value returned is the number of rows changed by rename and recordings updates, but
	 * reorder always leaves count at 0. Any URI not listed returns 0 without writing.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;		
		switch(sUriMatcher.match(uri)) {
		case FAVORITES_RENAME:
			count = db.update("favorites", values, "_id = ?", new String[] { uri.getPathSegments().get(2) });
			getContext().getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/favorites"), null);
			break;
		// Segment 2 is the favorite being moved and segment 3 is the favorite whose position it
		// takes. Both orders are read inside one transaction. A missing favorite or an SQL error
		// ends the transaction without setTransactionSuccessful, so the shifts are rolled back and
		// no change is notified.
		case FAVORITES_REORDER:
			db.beginTransaction();
			try {
				int from_n_order = getFavoriteOrder(uri.getPathSegments().get(3));
				int to_n_order = getFavoriteOrder(uri.getPathSegments().get(2));
				ContentValues mValues = new ContentValues();
				// With from = 2 and to = 5, every n_order of 2 or more is raised by 1 before the
				// moved favorite is set to 2. In the other direction, every n_order up to from is
				// lowered by 1 first.
				if(from_n_order < to_n_order) {
					db.execSQL("UPDATE favorites SET n_order = n_order + 1 WHERE n_order >= " + from_n_order);
				} else {
					db.execSQL("UPDATE favorites SET n_order = n_order - 1 WHERE n_order <= " + from_n_order);
				}
				mValues.put("n_order", from_n_order);
				db.update("favorites", mValues, "_id = ?", new String[] { uri.getPathSegments().get(2) });			
				db.setTransactionSuccessful();
				getContext().getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/favorites"), null);
			} catch (SQLException e) {
				// the transaction is rolled back
			} catch (FavoriteNotFoundException e) {
				// one of the favorites is gone, nothing to reorder
			} finally {
				db.endTransaction();
			}		
			break;		
		// For recordings the caller's selectionArgs must hold exactly one value, the _id matched
		// by "_id = ?". The selection argument is ignored.
		case RECORDINGS_NEW:
		case RECORDINGS:
			count = db.update("recordings", values, "_id = ?", selectionArgs);
			getContext().getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/recordings"), null);
			break;
		}
		return count;
	}
	
	/**
	 * Writes all rows of one catalogue table in a single transaction, and rows that clash with an
	 * existing key replace it. The method returns the number of rows given on success, and -1 for
	 * an unsupported URI or when any insert throws, since the whole batch is then rolled back.
	 */
	@Override
	@SuppressLint("NewApi")
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int numInserted = -1;
		String table;
		switch(sUriMatcher.match(uri)) {
		case RADIOS_UPDATE:
			table = "radios";
			break;
		case CATEGORIES_UPDATE:
			table = "categories";
			break;
		case LOCATIONS_UPDATE:
			table = "locations";
			break;
		default:
			return -1;
		}		
		
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
			numInserted = values.length;
		} catch (SQLException e) {
			// the transaction is rolled back and -1 is returned
		} finally {
			db.endTransaction();
		}
		return numInserted;
	}

	/**
	 * The selection argument is never used. Each branch deletes by the id taken from the URI, or,
	 * for recordings, from selectionArgs, and the method returns the number of rows removed from
	 * the main table, or 0 for any other URI.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		switch(sUriMatcher.match(uri)) {
		case RADIOS_DELETE:
			count = db.delete("radios", "_id = ?", new String[] { uri.getPathSegments().get(2) });
			break;
		case CATEGORIES_DELETE:
			count = db.delete("categories", "_id = ?", new String[] { uri.getPathSegments().get(2) });
			break;
		case LOCATIONS_DELETE:
			count = db.delete("locations", "_id = ?", new String[] { uri.getPathSegments().get(2) });
			break;
		// History rows that point at this favorite through favid are deleted too, and both
		// favorites and radios are notified because radio queries join the favorites table.
		case FAVORITES_DELETE:
			count = db.delete("favorites", "_id = ?", new String[] { uri.getPathSegments().get(2) });
			db.delete("history", "favid = ?", new String[] { uri.getPathSegments().get(2) });
			getContext().getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/favorites"), null);
			getContext().getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/radios"), null);
			break;
		case FAVORITES_DELETE_UUID:
			count = db.delete("favorites", "radio_uuid = ?", new String[] { uri.getPathSegments().get(2) });
			getContext().getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/favorites"), null);
			getContext().getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/radios"), null);
			break;
		case RECORDINGS:
			count = db.delete("recordings", "_id = ?", selectionArgs);
			getContext().getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/recordings"), null);
			break;
		}
		return count;
	}

	/**
	 * No MIME type is reported for any URI, so callers resolving a type through the content
	 * resolver get null.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * The return value is the request URI itself on most successful paths. CONFIG always returns
	 * null, a failed favorite or recording insert returns null, and only RECORDINGS_NEW returns a
	 * URI built from the new row.
	 */
	@SuppressLint("NewApi")
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri resulturi = uri;		
		String file, title;
		long rowid;
		
		switch(sUriMatcher.match(uri)) {
		case CONFIG:
			String type = uri.getPathSegments().get(1);
			String key = uri.getPathSegments().get(2);
			SharedPreferences.Editor editor = prefs.edit();
			// The value is read from the "value" entry of values. commit writes synchronously, so
			// a query that follows at once sees the new value.
			if(type.equalsIgnoreCase("bool")) {
				editor.putBoolean(key, values.getAsBoolean("value"));				
			} else if(type.equalsIgnoreCase("int")) {
				editor.putInt(key, values.getAsInteger("value"));
			}			
			editor.commit();
			return null;
		case RADIOS_UPDATE:			
			db.insertWithOnConflict("radios", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case CATEGORIES_UPDATE:
			db.insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case LOCATIONS_UPDATE:
			db.insertWithOnConflict("locations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		// A missing type is stored as 0. Because CONFLICT_FAIL is used, a row that breaks a table
		// constraint throws SQLiteConstraintException and the method returns null, while both
		// notifications are still sent on every path.
		case FAVORITES_ADD:
			if(!values.containsKey("type")) {
				values.put("type", 0);
			}
			db.beginTransaction();
			try {
				// n_order is computed inside the same transaction as the insert, so the new
				// favorite takes the slot after the current highest one.
				values.put("n_order", getLastFavoriteOrder());
				db.insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_FAIL);
				db.setTransactionSuccessful();
			} catch(SQLiteConstraintException e) {
				// already a favorite
				resulturi = null;
			} catch(SQLiteException e) {
				// the transaction is rolled back
				resulturi = null;
			} finally {
				db.endTransaction();
			}
			getContext().getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/favorites"), null);
			getContext().getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/radios"), null);
			break;
		// The timestamp is stored in seconds. After each insert the table is trimmed to the ten
		// newest rows inside the same transaction, so any error rolls back both the insert and the
		// trim.
		case HISTORY_ADD:
			if(values != null) {
				values.put("timestamp", System.currentTimeMillis() / 1000);
				db.beginTransaction();
				try {
					db.insert("history", null, values);
					// keep only the 10 most recent entries
					db.execSQL("DELETE FROM history where _id NOT IN (SELECT _id from history ORDER BY timestamp DESC LIMIT 10)");
					db.setTransactionSuccessful();
				} catch(Exception e) {
					// the transaction is rolled back
				} finally {
					db.endTransaction();
				}
			}
			break;
		// Builds a file name from the cleaned title, the current time in milliseconds and the
		// "ext" value. The "ext" entry is removed before the row is inserted, so it is used only
		// for the name and is not written as a column.
		case RECORDINGS_NEW:			
			title = values.getAsString("title");
			if(title == null) {
				title = "unknown_radio";
			} else {
				// Each run of characters other than ASCII letters, digits, dots and underscores
				// becomes a single underscore, so "My Radio!" becomes "My_Radio_".
				title = title.replaceAll("[^a-zA-Z0-9\\._]+", "_");
			}
			
			file =  new StringBuilder().append(title).append("_").append(System.currentTimeMillis()).append(".")
					.append(values.getAsString("ext")).toString();

			values.put("file", file);
			values.remove("ext");
			rowid = db.insert("recordings", null, values);
			
			// db.insert returns -1 when the row could not be written, and then no URI is returned
			// and no change is notified. On success the returned URI carries the file name and the
			// new row id.
			if(rowid < 0) {
				resulturi = null;
			} else {
				resulturi = Uri.parse("recording://" + file + "/" + rowid);
				getContext().getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/recordings"), null);
			}
			break;
		}
		
		return resulturi;
	}
}
