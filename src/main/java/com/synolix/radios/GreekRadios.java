/*
 * Sets up analytics once per process, when the application is created.
 */
package com.synolix.radios;

import android.app.Application;

import com.synolix.radios.util.AnalyticsHelper;

public class GreekRadios extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AnalyticsHelper.init(this);
	}
}
