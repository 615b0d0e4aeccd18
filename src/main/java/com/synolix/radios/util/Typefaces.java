/*
 * Returns a font for an asset path, creating each one at most once and then reusing it from a
 * process-wide table. A null path selects the default font.
 */
package com.synolix.radios.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class Typefaces {
    public static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    public static Typeface get(Context context, String assetPath) {
        // Holding the lock across the check and the put means callers racing on one path create a
        // single typeface.
        synchronized (typefaceCache) {
            if (assetPath == null) {
                assetPath="fonts/manrope-regular.ttf";
        }
            if (!typefaceCache.containsKey(assetPath)) {

                Typeface t = Typeface.createFromAsset(context.getAssets(),
                        assetPath);
                typefaceCache.put(assetPath, t);
            }
            return typefaceCache.get(assetPath);

        }
    }
}
