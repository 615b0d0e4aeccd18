/*
 * A text span that draws and measures text in a font loaded from the app's assets, at the text
 * size of the theme's medium text appearance. The constructor takes a font asset path,
 * substituting a default font when it is null, and looks it up in a shared static cache before
 * loading it. Both paint callbacks apply the same typeface, subpixel flag and size, so measuring
 * and drawing agree. The context must be an Activity, because both callbacks cast it to read the
 * theme.
 */
package com.synolix.radios.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.collection.LruCache;

/**
 * A style span to change the typeface of text.
 */
public class TypefaceSpan extends MetricAffectingSpan {
    /** An <code>LruCache</code> for previously loaded typefaces. */
    public static LruCache<String, Typeface> sTypefaceCache =
            new LruCache<String, Typeface>(12);

    public Context mContext;
    public Typeface mTypeface;

    /**
     * Load the {@link Typeface} from the assets, reusing a cached one when available.
     */
    public TypefaceSpan(Context context, String typefaceName) {
        mContext = context;
        if (typefaceName==null)
            typefaceName = "fonts/manrope-regular.ttf";
        // The cache key is the path after defaulting, so a null name and the default path share
        // one entry; the cache holds at most 12 fonts and evicts the least recently used.
        mTypeface = sTypefaceCache.get(typefaceName);

        if (mTypeface == null) {

            // The application context's assets are used, and the loaded typeface is kept in the
            // static cache, which outlives this span.
            mTypeface = Typeface.createFromAsset(context.getApplicationContext()
                    .getAssets(), typefaceName);

            // Cache the loaded Typeface
            sTypefaceCache.put(typefaceName, mTypeface);

    }
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The ratio is dots per inch over 160, so 100 px at 320 dpi gives 100 / 2 = 50 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(mTypeface);
        ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        TypedArray edittextTextAppearance = null;
        TypedValue typedValue = new TypedValue();
        Activity activity =((Activity)mContext);
        // The resolved value's data is then passed as the style resource from which textSize is
        // read.
        activity.getTheme().resolveAttribute(
                android.R.attr.textAppearanceMedium, typedValue, true);

        int[] attribute = new int[] { android.R.attr.textSize };
        edittextTextAppearance = mContext.obtainStyledAttributes(typedValue.data,
                attribute);
        // A missing textSize gives -1, which is then passed to setTextSize.
        int size = edittextTextAppearance.getDimensionPixelSize(0,
                -1);
        // After recycle the array must not be read, so the size is copied out first.
        edittextTextAppearance.recycle();

        ds.setTextSize(size);
    }

    @Override
    public void updateMeasureState(TextPaint ds) {
        // This repeats updateDrawState's steps so that layout measures with the same font and size
        // used for drawing.
        ds.setTypeface(mTypeface);
        TypedValue typedValue = new TypedValue();
        Activity activity =((Activity)mContext);
        activity.getTheme().resolveAttribute(
                android.R.attr.textAppearanceMedium, typedValue, true);

        int[] attribute = new int[] { android.R.attr.textSize };
        TypedArray edittextTextAppearance = mContext.obtainStyledAttributes(typedValue.data,
                attribute);
        int size = edittextTextAppearance.getDimensionPixelSize(0,
                -1);
        edittextTextAppearance.recycle();

        ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        ds.setTextSize(size);


    }
}
