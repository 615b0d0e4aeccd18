/*
 * Turns VIEW intents carrying the custom scheme into playback requests and looks stations up by
 * UUID through the radio content provider. handleDeepLink checks the path shape and UUID format
 * before handing the UUID and title to MediaService. getRadioDetailsByUUID returns a station's
 * stream URL and title, or null when the provider, query or row is missing.
 */
package com.synolix.radios.util;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.synolix.radios.media.MediaService;
import com.synolix.radios.provider.RadioProvider;

import java.util.List;

public class DeepLinks {

    public static final String SCHEME = "greekradios";

    /**
     * Accepts ten or more letters, digits or underscores and nothing else.
     */
    public static final String UUID_REGEXP = "^([a-zA-Z_0-9]{10,})$";

    public static void handleDeepLink(Context context, Intent startingIntent) {
        String action = startingIntent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            String uuid = null;
            String title = null;

            Uri uri = startingIntent.getData();
            List<String> segments = uri.getPathSegments();

            // Two segments, or three under the custom scheme, pass this check; only the custom
            // scheme fills uuid, so other two-segment links return at the UUID check.
            if (segments.size() == 2 || (segments.size() == 3 && SCHEME.equalsIgnoreCase(uri.getScheme()))) {
                // Only links with the custom scheme carry the UUID and title in the path
                if (SCHEME.equalsIgnoreCase(uri.getScheme())) {
                    uuid = segments.get(0);
                    title = segments.get(1).trim();
                }
            } else {
                return;
            }

            // E.g. a first segment "abc_123XYZ" passes, while "abc" is too short and stops here.
            if (uuid == null || !uuid.matches(UUID_REGEXP)) {
                return;
            }

            MediaService.playDeepLink(context, uuid, title);
        }
    }

    /**
     * Returns null if the provider cannot be acquired, the query fails or returns no cursor;
     * returns null details when no row matches.
     */
    public static RadioDetails getRadioDetailsByUUID(ContentResolver resolver, String uuid) {
        RadioDetails details = null;
        String [] columns = new String [] { "radios.url", "radios.title" };
        ContentProviderClient client = resolver.acquireContentProviderClient(RadioProvider.AUTHORITY);
        if (client == null) {
            return null;
        }

        try {
            Cursor cu = client.query(Uri.parse("content://com.synolix.radios/radios"), columns, "uuid = ?", new String [] {uuid}, null);
            if (cu != null) {
                int results = cu.getCount();
                // Only the first matching row is used, reading url then title in the order of
                // columns.
                if (results > 0) {
                    cu.moveToFirst();
                    details = new RadioDetails(uuid, cu.getString(0), cu.getString(1));
                }
                cu.close();
            } else {
                return null;
            }

        } catch (Exception ex) {
            return null;
        } finally {
            // Runs on every path after acquisition, including the early returns inside try.
            client.release();
        }

        return details;
    }



    public static final class RadioDetails {
        public String uuid;
        public String url;
        public String title;

        public RadioDetails(String uuid, String url, String title) {
            this.uuid = uuid;
            this.url = url;
            this.title = title;
        }
    }

}
