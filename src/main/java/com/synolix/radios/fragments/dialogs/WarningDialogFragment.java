/*
 * Builds the warning dialog in code: a checkbox in a padded frame sits under the message, and OK
 * writes the checkbox state to the default shared preferences.
 */
package com.synolix.radios.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.synolix.radios.R;

// Start-up warning about data use; its checkbox sets the preference "nowarning"
public class WarningDialogFragment extends DialogFragment {

	public static void show(FragmentManager fragmentManager) {
		new WarningDialogFragment().show(fragmentManager, "warning_dialog_fragment");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final CheckBox noWarning = new CheckBox(getActivity());
		noWarning.setText(R.string.warning_dont_show);
		FrameLayout frame = new FrameLayout(getActivity());
		// 20dp in pixels: at density 2.0, for example, the sides get 40px and the top 20px, with
		// no bottom padding.
		int padding = (int) (20 * getResources().getDisplayMetrics().density);
		frame.setPadding(padding, padding / 2, padding, 0);
		frame.addView(noWarning);

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(R.string.warning_message)
				.setView(frame)
				.setPositiveButton(R.string.ok, (dialog, which) -> PreferenceManager
						.getDefaultSharedPreferences(getActivity().getApplicationContext())
						.edit().putBoolean("nowarning", noWarning.isChecked()).commit())
				.create();
	}
}
