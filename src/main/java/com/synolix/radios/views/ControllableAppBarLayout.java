/*
 * App bar with named expand and collapse calls, and a switch for top padding equal to the status
 * bar height.
 */
package com.synolix.radios.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

public class ControllableAppBarLayout extends AppBarLayout {

	public ControllableAppBarLayout(Context context) {
		super(context);
	}

	public ControllableAppBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void expandToolbar(boolean animate) {
		setExpanded(true, animate);
	}

	public void collapseToolbar(boolean animate) {
		setExpanded(false, animate);
	}

	// keeps the collapsed toolbar below the translucent status bar
	public void padToolbar(boolean pad) {
		int height = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		// With pad false, or without the platform dimension, the top padding is reset to 0, and
		// the other three sides are kept.
		if (pad && resourceId > 0) {
			height = getResources().getDimensionPixelSize(resourceId);
		}
		setPadding(getPaddingLeft(), height, getPaddingRight(), getPaddingBottom());
	}
}
