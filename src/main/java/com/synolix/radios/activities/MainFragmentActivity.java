/*
 * Base activity that gives subclasses the system status bar height in pixels, or 0 when the
 * platform dimension is absent.
 */
package com.synolix.radios.activities;

import androidx.appcompat.app.AppCompatActivity;

public class MainFragmentActivity extends AppCompatActivity {

	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
}
