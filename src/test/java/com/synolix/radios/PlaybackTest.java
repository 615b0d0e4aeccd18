/*
 * Tests playback through MediaService, with ShadowPlayer recording the URL of each player created.
 * The tests cover tapping a station and stopping and restarting it from the panel, pausing and
 * resuming a custom favourite through the play/pause broadcast, retrying a broken stream versus
 * ending an unreachable one, an https stream, the mobile-data preference, stream titles reaching
 * the panel, and the sleep timer. The checks follow status changes in the activity, PlayerFragment
 * and the service itself. until polls by running Host, and each assertion wraps its result.
 */
package com.synolix.radios;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.adapters.CategoriesAdapter;
import com.synolix.radios.fragments.CategoriesFragment;
import com.synolix.radios.fragments.FavoritesFragment;
import com.synolix.radios.fragments.PlayerFragment;
import com.synolix.radios.fragments.StationsFragment;
import com.synolix.radios.fragments.dialogs.TimePickerDialog;
import com.synolix.radios.media.MediaService;

import net.ralrezo.nativeplayer.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.ShadowPlayer;

import static com.synolix.radios.media.MediaService.MediaStatus.PAUSED;
import static com.synolix.radios.media.MediaService.MediaStatus.PLAYING;
import static com.synolix.radios.media.MediaService.MediaStatus.STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	static final String NEWS = "http://stream1.example/news";
	static final String NEWS_UUID = "e44c2cd4574c43efa5779e70ac87356f";

	Application app;
	OnAirActivity activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Committed before the activity is built, so its first start sees them.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("onboarding", true).putBoolean("nowarning", true).commit();
		Host.start();
		activity = Robolectric.buildActivity(OnAirActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/**
	 * Unlike a failing wait, this returns the final check, with up to 300 steps of 100 of Host
	 * time, so callers decide how to assert.
	 */
	static boolean until(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++)
			Host.run(100);
		return c.getAsBoolean();
	}

	/**
	 * The resource id that the drawable was created from, used to tell which icon a button shows.
	 */
	static int res(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Depth-first search for a TextView whose text matches exactly; used on the decor view to find
	 * a snackbar's text anywhere.
	 */
	static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	/**
	 * Null until the fragment with that tag has been added.
	 */
	PlayerFragment player() {
		return (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("player");
	}

	StationsFragment stations() {
		return (StationsFragment) activity.getSupportFragmentManager().findFragmentByTag("StationsFragment");
	}

	@Test
	public void tappedStationPlaysStopsAndPanelPlaysTheLastOne() throws Exception {
		CategoriesFragment cats = (CategoriesFragment) activity.categoriesFragment;
		assertTrue(until(() -> cats.recyclerView != null && cats.recyclerView.getChildCount() > 0));
		for (int i = 0; i < cats.recyclerView.getChildCount(); i++) {
			View card = cats.recyclerView.getChildAt(i);
			// The card is found by the strName of its ViewHolder tag, not by its position; the tap
			// is a DOWN and an UP 50 ms apart inside the card.
			if ("News".equals(((CategoriesAdapter.ViewHolder) card.getTag()).strName)) {
				long t = SystemClock.uptimeMillis();
				cats.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, card.getLeft() + 5, card.getTop() + 5, 0));
				cats.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, card.getLeft() + 5, card.getTop() + 5, 0));
			}
		}
		assertTrue(until(() -> stations() != null && stations().recyclerView.getChildCount() > 0));
		// The first row of the News list is expected to be Athens News 24.
		View row = stations().recyclerView.getChildAt(0);
		assertEquals("Athens News 24", ((TextView) row.findViewById(R.id.listname)).getText().toString());
		row.performClick();
		// the panel and PlayerFragment follow the status messages, the progress follows MSG_GET_BUFFER
		assertTrue(until(() -> activity.playState == PLAYING));
		// Setting -1 first means that the next wait passes only after a new buffer report arrives,
		// since any report is at least 0.
		activity.progressBar.setProgress(-1);
		assertTrue(until(() -> activity.progressBar.progress >= 0));
		assertEquals(NEWS, ShadowPlayer.lastUrl);
		assertEquals("Athens News 24", activity.stationTitle.getText().toString());
		assertEquals(R.drawable.ic_stop_blue, res(activity.playStopButton));
		assertEquals("Athens News 24", player().mTitle);
		assertEquals(R.drawable.ic_stop_white, res(player().binding.onairBtnPlaystop));

		activity.playStopButton.performClick();
		// isStoppedBySelf comes from Robolectric's service shadow and shows that the service
		// stopped itself after the stop click.
		assertTrue(until(() -> activity.playState == STOPPED && player().mStatus == STOPPED && shadowOf(Host.mediaService).isStoppedBySelf()));
		// Stopping releases the player as well.
		assertNull(Host.mediaService.player);
		assertEquals("", activity.stationTitle.getText().toString());
		assertEquals(R.drawable.ic_play_blue, res(activity.playStopButton));
		assertEquals(R.drawable.ic_play_white_large, res(player().binding.onairBtnPlaystop));

		// nothing plays: the panel's play button starts the last played station
		ShadowPlayer.lastUrl = null;
		// ShadowPlayer.lastUrl was just cleared, so the URL check below proves that this click
		// started a new player.
		activity.playStopButton.performClick();
		assertTrue(until(() -> activity.playState == PLAYING));
		assertEquals(NEWS, ShadowPlayer.lastUrl);
		// The activity's uuid shows that it restarted the last station, not just its URL.
		assertEquals(NEWS_UUID, activity.uuid);
		assertEquals("Athens News 24", activity.stationTitle.getText().toString());
	}

	@Test
	public void favouritePausesContinuesAndPlayerPlaysTheLastCustomFavourite() throws Exception {
		// No radio_uuid and type 1 make this a custom favourite.
		ContentValues fav = new ContentValues();
		fav.put("title", "My Stream");
		fav.put("url", "http://stream2.example/mine");
		fav.put("type", 1);
		app.getContentResolver().insert(Uri.parse("content://com.synolix.radios/favorites/add/"), fav);
		FavoritesFragment favs = (FavoritesFragment) activity.favoritesFragment;
		assertTrue(until(() -> favs.mGrid != null && favs.mGrid.getChildCount() > 0));
		// It is the only favourite, so it is the first row.
		favs.mGrid.getChildAt(0).performClick();
		assertTrue(until(() -> activity.playState == PLAYING));
		assertTrue(activity.customFav);
		assertEquals("My Stream", activity.stationTitle.getText().toString());

		// the notification's play/pause broadcast pauses, then continues
		app.sendBroadcast(new Intent(MediaService.SERVICE_ACTION_PLAYPAUSE));
		assertTrue(until(() -> activity.playState == PAUSED));
		// Pausing releases the player; resuming creates a new one for the same URL.
		assertNull(Host.mediaService.player);
		app.sendBroadcast(new Intent(MediaService.SERVICE_ACTION_PLAYPAUSE));
		assertTrue(until(() -> activity.playState == PLAYING && Host.mediaService.player != null));
		// Shadow.extract reaches the ShadowPlayer of the current player, which records the URL it
		// was given.
		assertEquals("http://stream2.example/mine", ((ShadowPlayer) Shadow.extract(Host.mediaService.player)).url);

		// PlayerFragment's stop, then its play with nothing playing
		player().binding.onairBtnPlaystop.performClick();
		assertTrue(until(() -> activity.playState == STOPPED && shadowOf(Host.mediaService).isStoppedBySelf()));
		// Nothing is playing now, so play starts the last played item, and radioSource shows it
		// was the custom favourite.
		player().binding.onairBtnPlaystop.performClick();
		assertTrue(until(() -> player().mStatus == PLAYING));
		assertEquals(MediaService.RADIO_SOURCE_CUSTOM_FAVORITE, Host.mediaService.radioSource);
		assertEquals("My Stream", player().mTitle);
		assertTrue(activity.customFav);
	}

	@Test
	public void unreachableStreamEndsAtOnceBrokenStreamIsRetried() throws Exception {
		MediaService.play(app, "http://stream1.example/broken", "Broken", null);
		assertTrue(until(() -> Host.mediaService.playbackStatus == PLAYING));
		// The first player is kept so the next wait can see the service replace it while the
		// status stays PLAYING.
		Player first = Host.mediaService.player;
		assertTrue(until(() -> Host.mediaService.player != first && Host.mediaService.playbackStatus == PLAYING));
		// At least one retry has been counted, the service is still running, and no error snack is
		// shown.
		assertTrue(Host.mediaService.retryCount >= 1);
		assertFalse(MediaService.serviceStopped);
		assertFalse(shows(activity.getWindow().getDecorView(), "The stream is unavailable"));

		// a station that cannot be reached ends at once (no retry) with the snack
		MediaService.play(app, "http://offline.example/live", "Cretan Lyra", "e37385d08e6d4d10ab07de2df7d02085");
		assertTrue(until(() -> shows(activity.getWindow().getDecorView(), "The stream is unavailable")));
		// retryCount is still 1 and the status is STOPPED, so this stream ended without a retry of
		// its own.
		assertEquals(1, Host.mediaService.retryCount);
		assertEquals(STOPPED, Host.mediaService.playbackStatus);
	}

	@Test
	public void httpsStreamPlays() throws Exception {
		// An https URL reaches the player unchanged.
		MediaService.play(app, "https://stream1.example/live", "Secure", null);
		assertTrue(until(() -> activity.playState == PLAYING));
		assertEquals("https://stream1.example/live", ((ShadowPlayer) Shadow.extract(Host.mediaService.player)).url);
	}

	@Test
	public void mobileDataOffOnAMobileNetworkPlaysNothing() throws Exception {
		// Turns off play_on_mobile_data and fakes a connected mobile network (type TYPE_MOBILE,
		// subtype 0, available) through Robolectric's connectivity shadow.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("play_on_mobile_data", false).commit();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		ShadowPlayer.lastUrl = null;
		MediaService.play(app, NEWS, "Athens News 24", NEWS_UUID);
		// The service stops itself. It still records the requested URL, but it creates no player
		// and ShadowPlayer.lastUrl stays null.
		assertTrue(until(() -> MediaService.serviceStopped));
		assertEquals(NEWS, Host.mediaService.streamUrl);
		assertNull(Host.mediaService.player);
		assertNull(ShadowPlayer.lastUrl);
		assertEquals(STOPPED, activity.playState);
	}

	@Test
	public void streamTitleReachesPanelMetadataLine() throws Exception {
		MediaService.play(app, NEWS, "Athens News 24", NEWS_UUID);
		// Waits for the first stream title, which starts with "Artist - Song ".
		assertTrue(until(() -> activity.metadataText.getText().toString().startsWith("Artist - Song ")));
		assertEquals(View.VISIBLE, activity.metadataText.getVisibility());
		String first = activity.metadataText.getText().toString();
		// the next title comes with MSG_ICY_META
		assertTrue(until(() -> !first.equals(activity.metadataText.getText().toString())));
		// The title is followed by digits, for example "Artist - Song 7".
		assertTrue(activity.metadataText.getText().toString().matches("Artist - Song \\d+"));
	}

	// the sleep button, a minute picked on the clock face, then OK or cancel
	void sleep(PlayerFragment pf, int button) throws Exception {
		// The old picker is kept so the wait below knows a new dialog is showing.
		TimePickerDialog old = pf.timePicker;
		pf.binding.onairBtnSleep.performClick();
		assertTrue(until(() -> pf.timePicker != old && pf.timePicker.getDialog() != null && pf.timePicker.getDialog().isShowing()));
		View face = pf.timePicker.picker;
		long t = SystemClock.uptimeMillis();
		// On a 60-minute clock face one minute is 6 degrees, measured clockwise from twelve
		// o'clock. The touch lands 50 px from the centre at that angle: about 5.2 px right (50·sin
		// 6°) and 49.7 px up (50·cos 6°).
		double a = Math.toRadians(6);
		// An UP alone is enough for the face to take the pick; the dialog button given as button
		// is then clicked.
		face.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP,
				face.getWidth() / 2f + (float) (50 * Math.sin(a)), face.getHeight() / 2f - (float) (50 * Math.cos(a)), 0));
		((AlertDialog) pf.timePicker.getDialog()).getButton(button).performClick();
	}

	@Test
	public void sleepTimerStopsPlaybackWhenItRunsOutAndCancelClearsIt() throws Exception {
		MediaService.play(app, NEWS, "Athens News 24", NEWS_UUID);
		PlayerFragment pf = player();
		assertTrue(until(() -> pf.mStatus == PLAYING));
		// OK sets the timer, and the sleep button switches to its enabled icon.
		sleep(pf, DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> res(pf.binding.onairBtnSleep) == R.drawable.ic_sleeptimer_enabled));
		// one minute picked: 60 s, less the seconds already counted
		assertTrue(Host.mediaService.sleepSeconds > 50 && Host.mediaService.sleepSeconds <= 60);
		// Cancel clears the timer that was set just before, and the icon returns to its plain
		// form.
		sleep(pf, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(until(() -> res(pf.binding.onairBtnSleep) == R.drawable.ic_sleeptimer));
		assertFalse(Host.mediaService.sleepTimerEnabled);

		sleep(pf, DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(() -> Host.mediaService.sleepTimerEnabled && res(pf.binding.onairBtnSleep) == R.drawable.ic_sleeptimer_enabled));
		// the timer counts on the service's looper: move its clock past the minute
		shadowOf(Host.mediaService.serviceLooper).idleFor(Duration.ofSeconds(61));
		// When the timer runs out, playback stops in the service, the activity and PlayerFragment,
		// and the sleep icon returns to its plain form.
		assertTrue(until(() -> pf.mStatus == STOPPED && activity.playState == STOPPED));
		assertEquals(STOPPED, Host.mediaService.playbackStatus);
		assertEquals(R.drawable.ic_sleeptimer, res(pf.binding.onairBtnSleep));
	}
}
