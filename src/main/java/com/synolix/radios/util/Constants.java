/*
 * Holds app-wide compile-time flags and timing intervals.
 */
package com.synolix.radios.util;

public class Constants {
	public static final boolean DEBUG = false;
	public static final int DB_CHECK_INTERVAL = 6; // every 6 hours
}
