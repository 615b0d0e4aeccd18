/*
 * Classifies the device from screen density and size into a grade from 1 to 3 and exposes display
 * dimensions. The constructor computes both classes once, and getInstance caches the first
 * instance. Orientation is only what callers store through setOrientation, 0 until set.
 */
package com.synolix.radios.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceManager {
    public static DeviceManager instance;

    public Context context;
    /**
     * Static, so each construction replaces it, and the screen size getters use whichever was set
     * last.
     */
    public static WindowManager windowManager;

    public int orientation;
    public int densityDpi;
    public int screenSizeClass = 1;
    public int densityClass = 1;
    public int deviceGrade = 1;

    public static final int DENSITY_280 = 280;
    public static final int DENSITY_360 = 360;
    public static final int DENSITY_400 = 400;
    public static final int DENSITY_420 = 420;

    public static final int DENSITY_LOW = 120;
    public static final int DENSITY_MEDIUM = 160;
    public static final int DENSITY_DEFAULT = DENSITY_MEDIUM;
    public static final int DENSITY_HIGH = 240;

    public static final int DENSITY_TV = 213;

    public static final int DENSITY_XHIGH = 320;

    public static final int DENSITY_XXHIGH = 480;

    public static final int DENSITY_XXXHIGH = 640;

    public DeviceManager(Context context) {
        this.context = context;
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);


        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        densityDpi = metrics.densityDpi;


        // Detect display density class
        if (densityDpi < DENSITY_TV) {
            densityClass = 1;
        } else if (densityDpi >= DENSITY_TV && densityDpi < DENSITY_420) {
            densityClass = 2;
        } else {
            densityClass = 3;
        }

        // Screen size class, capped at large
        screenSizeClass = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK);
        if (screenSizeClass > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            screenSizeClass = Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        calculateDeviceGrade();
    }

    /**
     * Later calls return the cached instance and ignore their context.
     */
    public static DeviceManager getInstance (Context context) {
        if (instance == null) {
            instance = new DeviceManager(context);
        }

        return instance;
    }

    /**
     * Rounds the average up: density class 2 and size class 3 give ceil(2.5) = 3, and 1 with 0
     * gives 1, so the grade stays within 1 to 3.
     */
    public void calculateDeviceGrade() {
        deviceGrade = (int)Math.ceil((densityClass + screenSizeClass) / 2f);
    }

    public int getDeviceGrade() {
        return deviceGrade;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getScreenHeight() {

        return windowManager.getDefaultDisplay().getHeight();
    }

    public int getScreenWidth() {

        return windowManager.getDefaultDisplay().getWidth();
    }

    public void setOrientation (int orientation) {
        this.orientation = orientation;
    }
}
