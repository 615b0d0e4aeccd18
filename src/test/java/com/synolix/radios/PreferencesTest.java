/*
 * Robolectric tests that drive the preferences screen, the About screen and the media service's
 * data counters together. Each test starts with prefs that skip onboarding and the warning and
 * hold saved counters of 1024 KB Wi-Fi and 512 KB mobile. Host is started before each test and
 * stopped after it. openPreferences reaches the screen the way a user does, through the on-air
 * menu. The click and assertCounters helpers stand in for taps and for waiting on the counters
 * title. Results are read from the fragment's views, from the stored prefs and from the
 * provider-backed settings.
 */
package com.synolix.radios;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.synolix.radios.activities.AboutActivity;
import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.activities.PreferencesActivity;
import com.synolix.radios.fragments.PrefsFragment;
import com.synolix.radios.media.DataCounterHelper;
import com.synolix.radios.media.MediaService;
import com.synolix.radios.onboarding.OnboardingActivity;
import com.synolix.radios.util.ProviderPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * JUnit makes a new instance for each test, so these fields are read afresh against that
	 * test's application.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() throws Exception {
		// counters saved by an earlier run: 1 MB on Wi-Fi, 0.5 MB on mobile
		prefs.edit().putBoolean("onboarding", true).putBoolean("nowarning", true)
				.putInt("datacount_wifi", 1024).putInt("datacount_3g", 512).commit();
		Host.start();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/**
	 * Robolectric records the started intent but does not launch it, so the intent is first
	 * checked to target PreferencesActivity and then used to build that activity. Host.run lets
	 * pending work settle before the fragment is looked up by its tag.
	 */
	PrefsFragment openPreferences() throws Exception {
		OnAirActivity onAir = AppStartTest.launch();
		shadowOf(onAir).clickMenuItem(R.id.preferences);
		Intent intent = shadowOf(onAir).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		Host.run(100);
		// getFragmentManager is the platform manager, so the cast expects PrefsFragment to be a
		// platform fragment added under this tag.
		return (PrefsFragment) activity.getFragmentManager().findFragmentByTag("fragment_preferences");
	}

	// a tap on the preference's row
	static void click(PrefsFragment fragment, String key) throws Exception {
		// Rows are matched by identity against findPreference because the list's adapter holds
		// Preference objects; a key with no row clicks nothing, and Host still runs for 200 ms.
		ListView list = fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
				shadowOf(list).performItemClick(i);
			}
		}
		Host.run(200);
	}

	static void assertCounters(String expected, PrefsFragment fragment) throws Exception {
		// The title is refreshed asynchronously, so it is polled with a 10000 ms limit; the
		// assertEquals that follows reports the actual text if it never matched.
		AppStartTest.waitFor(() -> expected.equals(fragment.dataCountersPref.getTitle().toString()), 10000);
		assertEquals(expected, fragment.dataCountersPref.getTitle().toString());
	}

	// KB the service counted beyond the saved ones
	static int played() {
		// Subtracting the 1024 + 512 saved in setUp leaves only what this run counted; for
		// example, 1041 Wi-Fi and 512 mobile give 17, which is enough for played() > 16.
		return Host.mediaService.dataCounter.getWifiData() + Host.mediaService.dataCounter.get3gData() - 1024 - 512;
	}

	@Test
	public void countersFromTheServiceResetAndTheEntries() throws Exception {
		// the service counts what it plays; paused, it keeps running with its count not yet saved
		MediaService.play(app, "http://stream1.example/news", "Athens News 24", "e44c2cd4574c43efa5779e70ac87356f");
		AppStartTest.waitFor(() -> played() > 16, 10000);
		app.startService(new Intent(app, MediaService.class).putExtra("cmd", "pause"));
		AppStartTest.waitFor(() -> Host.mediaService.playbackStatus == MediaService.MediaStatus.PAUSED, 10000);
		DataCounterHelper count = Host.mediaService.dataCounter;
		// Uses the same KB-to-MB division the title is expected to use, so 1536 KB and 512 KB give
		// "WiFi: 1.50MB / Mobile: 0.50MB". It is taken once PAUSED is reached, so the title must
		// show the service's live counts rather than the saved prefs.
		String counted = String.format("WiFi: %.2fMB / Mobile: %.2fMB", count.getWifiData() / 1024f, count.get3gData() / 1024f);
		assertTrue(counted, played() > 16);
		PrefsFragment fragment = openPreferences();
		assertCounters(counted, fragment);
		click(fragment, "reset_datacounters");
		assertCounters("WiFi: 0.00MB / Mobile: 0.00MB", fragment);
		// With -1 as the defaults, a key that was removed instead of set to 0 does not pass as
		// zero.
		assertEquals(0, prefs.getInt("datacount_wifi", -1) + prefs.getInt("datacount_3g", -1));
		assertEquals(0, count.getWifiData() + count.get3gData());
		click(fragment, "about");
		// Each entry starts an activity, which is read as the next started intent on the
		// preferences activity's shadow.
		assertEquals(AboutActivity.class.getName(), shadowOf(fragment.getActivity()).getNextStartedActivity().getComponent().getClassName());
		click(fragment, "onBoarding");
		assertEquals(OnboardingActivity.class.getName(), shadowOf(fragment.getActivity()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutTheServiceTheSavedCountersAreShownAndReset() throws Exception {
		// An unbindable MediaService leaves mService null, so the title can only come from the
		// saved prefs: 1024 KB shows as 1.00MB and 512 KB as 0.50MB.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaService.class));
		PrefsFragment fragment = openPreferences();
		assertNull(fragment.mService);
		assertCounters("WiFi: 1.00MB / Mobile: 0.50MB", fragment);
		click(fragment, "reset_datacounters");
		assertCounters("WiFi: 0.00MB / Mobile: 0.00MB", fragment);
		assertEquals(0, prefs.getInt("datacount_3g", -1));
	}

	@Test
	public void defaultScreenAndMobileDataTakeEffect() throws Exception {
		PrefsFragment fragment = openPreferences();
		// never saved, the headset settings are shown on, as the service reads them
		for (String key : new String[] {"pause_on_headset", "resume_on_headset"}) {
			assertTrue(key, ((CheckBoxPreference) fragment.findPreference(key)).isChecked());
			// Read with false as the default, so this passes only if the provider itself reports
			// true.
			assertTrue(key, ProviderPreferences.getBoolean(app.getContentResolver(), key, false));
		}
		click(fragment, "default_screen");
		// Choosing item 2 of the list dialog must store "2", and a fresh OnAirActivity must open
		// its pager on page 2.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		AppStartTest.waitFor(() -> "2".equals(prefs.getString("default_screen", "0")), 10000);
		assertEquals(2, AppStartTest.launch().pager.getCurrentItem());

		// unticked, it is off where MediaService reads it before playing on a mobile network (PlaybackTest plays nothing then)
		assertTrue(ProviderPreferences.getBoolean(app.getContentResolver(), "play_on_mobile_data", true));
		click(fragment, "play_on_mobile_data");
		assertFalse(ProviderPreferences.getBoolean(app.getContentResolver(), "play_on_mobile_data", true));
	}

	@Test
	public void aboutShowsNameVersionAndLicences() throws Exception {
		// Built directly rather than through the menu; the text must combine the app name and the
		// version.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("GreekRadios 1.0", ((TextView) about.findViewById(R.id.about_text)).getText().toString());
		about.findViewById(R.id.about_licenses).performClick();
		Host.run(300);
		DialogFragment licences = (DialogFragment) about.getSupportFragmentManager().findFragmentByTag("opensource_licenses_fragment");
		assertTrue(licences.getDialog().isShowing());
		WebView web = licences.getDialog().findViewById(R.id.opensource_webview);
		assertEquals("file:///android_asset/licenses.html", shadowOf(web).getLastLoadedUrl());
		// The asset is read on its own to check its content, since the WebView shadow only records
		// the URL it loaded.
		String html = new String(about.getAssets().open("licenses.html").readAllBytes(), "UTF-8");
		assertTrue(html.contains("Picasso") && html.contains("Flurry"));
	}
}
