/*
 * Dialog fragment that wraps the radial minute picker. newInstance stores the starting minutes in
 * the arguments and keeps the listener and the vibrate flag in fields, and onCreateDialog builds
 * the picker from them. OK reports the picked minutes and cancel calls onCancel. A tap on the
 * picker can finish early when closeOnSingleTapMinute is set.
 */
package com.synolix.radios.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.synolix.radios.R;
import com.synolix.radios.views.RadialPickerLayout;

// Picks the minutes of the sleep timer; cancel clears the timer
public class TimePickerDialog extends DialogFragment {

	public interface OnTimeSetListener {
		void onTimeSet(RadialPickerLayout view, int minutes);

		void onCancel(RadialPickerLayout view);
	}

	public OnTimeSetListener listener;
	public RadialPickerLayout picker;
	public boolean vibrate;
	public boolean closeOnSingleTapMinute;

	public static TimePickerDialog newInstance(OnTimeSetListener listener, int minutes, boolean vibrate) {
		TimePickerDialog dialog = new TimePickerDialog();
		Bundle args = new Bundle();
		// Read back in onCreateDialog as the picker's starting minutes.
		args.putInt("minutes", minutes);
		dialog.setArguments(args);
		dialog.listener = listener;
		dialog.vibrate = vibrate;
		return dialog;
	}

	public void setOnTimeSetListener(OnTimeSetListener listener) {
		this.listener = listener;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public void setCloseOnSingleTapMinute(boolean closeOnSingleTapMinute) {
		this.closeOnSingleTapMinute = closeOnSingleTapMinute;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		picker = new RadialPickerLayout(getActivity());
		picker.minutes = getArguments().getInt("minutes");
		picker.vibrate = vibrate;
		// The picker performs a click when the finger lifts. With closeOnSingleTapMinute set, the
		// first released touch reports its minutes and closes the dialog.
		picker.setOnClickListener(v -> {
			if (closeOnSingleTapMinute) {
				listener.onTimeSet(picker, picker.minutes);
				dismiss();
			}
		});

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.sleep_timer)
				.setView(picker)
				.setPositiveButton(R.string.ok, (dialog, which) -> listener.onTimeSet(picker, picker.minutes))
				.setNegativeButton(R.string.cancel, (dialog, which) -> listener.onCancel(picker))
				.create();
	}
}
