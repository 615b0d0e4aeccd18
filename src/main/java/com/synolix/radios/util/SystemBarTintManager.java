/*
 * Colors the activity's status bar from a color resource, but only once tinting is switched on and
 * on Lollipop or later; otherwise setStatusBarTintResource does nothing.
 */
package com.synolix.radios.util;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class SystemBarTintManager {

	public Activity activity;
	public boolean statusBarTintEnabled;

	public SystemBarTintManager(Activity activity) {
		this.activity = activity;
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		statusBarTintEnabled = enabled;
	}

	public void setStatusBarTintResource(int res) {
		if (statusBarTintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Without this flag the window does not draw the color given to setStatusBarColor.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(res));
		}
	}
}
