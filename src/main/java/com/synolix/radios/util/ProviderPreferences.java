/*
 * Reads a boolean setting through the app's content provider, one query per call.
 */
package com.synolix.radios.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

// preferences read through RadioProvider's config URIs
public class ProviderPreferences {
	public static boolean getBoolean(ContentResolver contentResolver, String key, boolean def) {
		Cursor cursor = contentResolver.query(Uri.parse("content://com.synolix.radios/config/bool/" + key), null, null, null, null);
		if (cursor == null) {
			return def;
		}
		// The default comes back when the query yields no cursor or no row; otherwise only a
		// stored 1 means true.
		boolean value = def;
		if (cursor.moveToFirst()) {
			value = cursor.getInt(0) == 1;
		}
		cursor.close();
		return value;
	}
}
