/*
 * Shows a snackbar with a string resource from the anchor view, and sets its message text in the
 * typeface that Typefaces.get returns for a null name.
 */
package com.synolix.radios.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

public class SnackWrapper {

	public static void snack(Context context, int stringRes, int duration, View anchor) {
		Snackbar snackbar = Snackbar.make(anchor, stringRes, duration);
		TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
		text.setTypeface(Typefaces.get(context, null));
		snackbar.show();
	}
}
