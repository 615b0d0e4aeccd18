/*
 * Shows the preferences screen: a toolbar with the app name in a custom typeface and a
 * PrefsFragment placed in the container. On API levels above Jelly Bean MR2 the status bar is
 * tinted and the content is pushed down by the status bar height.
 */
package com.synolix.radios.activities;

import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.synolix.radios.R;
import com.synolix.radios.fragments.PrefsFragment;
import com.synolix.radios.util.SystemBarTintManager;
import com.synolix.radios.util.TypefaceSpan;

public class PreferencesActivity extends MainFragmentActivity {

    public LinearLayout prefsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preferences);

        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        // The typeface span covers the whole app name, from 0 to its length.
        SpannableString s = new SpannableString(getString(R.string.app_name));
        s.setSpan(new TypefaceSpan(this, null), 0, s.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.blue);
        }

        getSupportActionBar().setTitle(s);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        prefsLayout = findViewById(R.id.linlay_prefs_main);

        // Adds a top margin of the status bar height, presumably so a tinted status bar does not
        // cover the preferences. This assumes the layout's parent is a FrameLayout, because of the
        // cast.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // Receive target's FrameLayout LayoutParams
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) prefsLayout.getLayoutParams();

            // Apply margins to existing ones
            params.setMargins(0, getStatusBarHeight(), 0, 0);

            // Apply those margins to your Layout
            prefsLayout.setLayoutParams(params);

            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.blue);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Uses the framework fragment manager, not the support one, and replaces any existing
        // fragment under the tag fragment_preferences.
        final PrefsFragment fragment = new PrefsFragment();
        getFragmentManager().beginTransaction()
            .replace(R.id.frmlay_container, fragment, "fragment_preferences")
                    .commit();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);

        // Home finishes the activity. Every item is reported as handled, since true is returned
        // whatever the item is.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
