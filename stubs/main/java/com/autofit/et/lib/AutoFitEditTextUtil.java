// Stand-in for com.autofit.et.lib.AutoFitEditTextUtil (library not served): a touch outside the field closes its keyboard.
package com.autofit.et.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class AutoFitEditTextUtil {
	public static void setNormalization(final Activity activity, View rootView, final AutoFitEditText editText) {
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				editText.clearFocus();
				return false;
			}
		});
	}
}
