/*
 * Counts bytes received over wifi and over mobile data in memory, loaded from and written back to
 * the provider as whole kilobytes. The constructor loads both stored counters and addData adds to
 * the counter for the given network. saveCounters and clearData persist them, and detectNetSource
 * picks the counter.
 */
package com.synolix.radios.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

// bytes received per network, kept in RadioProvider's config/int/datacount_* (KB)
public class DataCounterHelper {
	public enum NetSource {NetWifi, Net3g}

	public long wifiBytes;
	public long mobileBytes;

	public DataCounterHelper(ContentResolver contentResolver) {
		// Stored values are in KB, so they are scaled back to bytes; any sub-kilobyte remainder
		// dropped at the last save is not recovered.
		wifiBytes = load(contentResolver, "datacount_wifi") * 1024L;
		mobileBytes = load(contentResolver, "datacount_3g") * 1024L;
	}

	public static int load(ContentResolver contentResolver, String key) {
		int value = 0;
		// A missing cursor or an empty result leaves the counter at 0.
		Cursor cursor = contentResolver.query(Uri.parse("content://com.synolix.radios/config/int/" + key), null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value = cursor.getInt(0);
			}
			cursor.close();
		}
		return value;
	}

	public static void save(ContentResolver contentResolver, String key, long bytes) {
		ContentValues values = new ContentValues();
		// Truncating division: 5000 bytes, for example, is saved as 4 KB and the other 904 bytes
		// are dropped.
		values.put("value", (int) (bytes / 1024));
		contentResolver.insert(Uri.parse("content://com.synolix.radios/config/int/" + key), values);
	}

	// bytes the player received since its last report
	public void addData(long bytes, NetSource source) {
		if (source == NetSource.NetWifi) {
			wifiBytes += bytes;
		} else {
			mobileBytes += bytes;
		}
	}

	public int getWifiData() {
		return (int) (wifiBytes / 1024);
	}

	public int get3gData() {
		return (int) (mobileBytes / 1024);
	}

	public void saveCounters(ContentResolver contentResolver) {
		save(contentResolver, "datacount_wifi", wifiBytes);
		save(contentResolver, "datacount_3g", mobileBytes);
	}

	public void clearData(ContentResolver contentResolver) {
		wifiBytes = 0;
		mobileBytes = 0;
		saveCounters(contentResolver);
	}

	public static NetSource detectNetSource(ConnectivityManager connectivityManager) {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Only an active mobile connection counts as mobile; no network at all, or any other
		// network type, goes to the wifi counter.
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return NetSource.Net3g;
		}
		return NetSource.NetWifi;
	}
}
