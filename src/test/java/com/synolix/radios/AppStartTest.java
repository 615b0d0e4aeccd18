/*
 * Start-up tests that launch OnAirActivity as the launcher does and then drive the host by time.
 * They check the tabs when onboarding and the warning are already dismissed, the first-run flow of
 * onboarding plus the warning dialog with its do-not-show-again box, and that playing and
 * recording keep working with the analytics add-on set up. Each test starts and stops the host
 * around itself.
 */
package com.synolix.radios;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.flurry.android.FlurryAgent;
import com.flurry.android.marketing.FlurryMarketingModule;
import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.media.MediaService;
import com.synolix.radios.onboarding.OnboardingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	static OnAirActivity launch() {
		// The package's launch intent, the same one the home screen sends.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.synolix.radios");
		return Robolectric.buildActivity(OnAirActivity.class, launch).setup().get();
	}

	// runs the app until the condition holds, for at most ms of its time
	static void waitFor(BooleanSupplier condition, long ms) throws Exception {
		// The condition is checked before each 100 ms step, so it returns at once when already
		// true; a timeout is silent, so callers assert afterwards. With 10000 ms that is at most
		// 100 steps.
		for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) {
			Host.run(100);
		}
	}

	static AlertDialog warning(OnAirActivity activity) {
		// Pending transactions run first, or a dialog just shown might not yet be found by its
		// tag.
		activity.getSupportFragmentManager().executePendingTransactions();
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("warning_dialog_fragment");
		// null when no warning fragment exists, which the tests use to assert that it stays
		// hidden.
		return f == null ? null : (AlertDialog) f.getDialog();
	}

	/**
	 * Depth-first search that returns the first CheckBox under view, or null if there is none.
	 */
	static CheckBox checkBox(View view) {
		if (view instanceof CheckBox) {
			return (CheckBox) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			CheckBox box = checkBox(((ViewGroup) view).getChildAt(i));
			if (box != null) {
				return box;
			}
		}
		return null;
	}

	@Test
	public void launcherIntentShowsThreeTabs() throws Exception {
		// Both flags set beforehand skip onboarding and the warning, leaving only the main screen.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("onboarding", true).putBoolean("nowarning", true).commit();
		OnAirActivity activity = launch();
		Host.run(3000);
		assertEquals(3, activity.tabLayout.getTabCount());
		assertEquals("Favorites", activity.tabLayout.getTabAt(1).getText().toString());
		assertEquals(0, activity.pager.getCurrentItem());
		// No activity was started, so onboarding did not open.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(warning(activity));
	}

	@Test
	public void firstStartShowsOnboardingOnceAndWarningUntilDisabled() throws Exception {
		OnAirActivity first = launch();
		Host.run(300);
		Intent onboarding = shadowOf(first).getNextStartedActivity();
		assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
		// Onboarding is run to its end; the second launch below then starts no activity.
		Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup();
		// OK without "do not show again": not again in this process, again at the next start
		AlertDialog dialog = warning(first);
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(300);
		OnAirActivity second = launch();
		assertNull(warning(second));
		assertNull(shadowOf(second).getNextStartedActivity());
		// warningShown is a static flag for the process, and clearing it stands in for the next
		// start.
		OnAirActivity.warningShown = false;
		OnAirActivity third = launch();
		Host.run(300);
		dialog = warning(third);
		// The box is ticked before OK, which stores nowarning as true.
		checkBox(dialog.getWindow().getDecorView()).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(300);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(third).getBoolean("nowarning", false));
		OnAirActivity.warningShown = false;
		// With nowarning stored, even a new start shows no warning.
		assertNull(warning(launch()));
	}

	@Test
	public void analyticsWithoutItsServiceKeepsPlayingAndRecording() throws Exception {
		// Flurry's servers do not resolve here: the events of play and record are logged all the same
		assertTrue(RuntimeEnvironment.getApplication() instanceof GreekRadios);
		// The marketing module is registered as the first add-on.
		assertTrue(FlurryAgent.getAddOnModules().get(0) instanceof FlurryMarketingModule);
		MediaService.play(RuntimeEnvironment.getApplication(), "http://stream1.example/news", "Athens News 24",
				"e44c2cd4574c43efa5779e70ac87356f");
		// Allows up to 10 s of app time for the stream to reach PLAYING.
		waitFor(() -> Host.mediaService.playbackStatus == MediaService.MediaStatus.PLAYING, 10000);
		MediaService service = Host.mediaService;
		assertEquals(MediaService.MediaStatus.PLAYING, service.playbackStatus);
		assertTrue(service.sessionStarted && service.radioEventTracking);
		service.messenger.send(Message.obtain(null, MediaService.MSG_RECORDING_START));
		waitFor(() -> service.recording, 10000);
		assertTrue(service.recording);
		// Records for 1.5 s of app time before stopping.
		Host.run(1500);
		service.messenger.send(Message.obtain(null, MediaService.MSG_RECORDING_STOP));
		waitFor(() -> service.recordingSaved, 10000);
		assertTrue(service.recordingSaved);
		// Stopping the recording leaves playback running and the player in place.
		assertEquals(MediaService.MediaStatus.PLAYING, service.playbackStatus);
		assertFalse(service.recording);
		assertNotNull(service.player);
	}
}
