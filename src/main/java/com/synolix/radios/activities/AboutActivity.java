/*
 * Shows the app name with its installed version, and opens the open-source licenses dialog when
 * tapped.
 */
package com.synolix.radios.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.synolix.radios.R;
import com.synolix.radios.fragments.dialogs.OpensourceLicensesFragment;

public class AboutActivity extends MainFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// Stays empty if the package lookup fails, so the text then reads the app name followed by
		// a space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView aboutText = findViewById(R.id.about_text);
		aboutText.setText(getString(R.string.app_name) + " " + version);

		findViewById(R.id.about_licenses).setOnClickListener(v -> OpensourceLicensesFragment.show(getSupportFragmentManager()));
	}
}
