/*
 * Robolectric tests that drive MediaService from outside the app's screens: widget buttons,
 * notification actions, audio focus changes, headset and media-button broadcasts, and Messenger
 * messages to its binder. play starts the news station through MediaService.play and waits for
 * PLAYING. waitFor polls Host in 100 ms steps and asserts; waitStopped also requires that the
 * service stopped itself. setUp stores a 100 KB Wi-Fi counter before Host starts, which the data
 * counter test expects the service to report. The stub player's lastUrl, volume, stopped and
 * received fields show what the service asked of it.
 */
package com.synolix.radios;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.synolix.radios.media.MediaNotification;
import com.synolix.radios.media.MediaService;
import com.synolix.radios.media.MediaService.MediaStatus;
import com.synolix.radios.widgets.AppWidgetLarge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.ShadowPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceControlsTest {
	static final String NEWS = "http://stream1.example/news";
	static final String NEWS_UUID = "e44c2cd4574c43efa5779e70ac87356f";

	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// counters saved by an earlier run (KB)
		prefs.edit().putInt("datacount_wifi", 100).commit();
		Host.start();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/**
	 * At most 150 steps of 100 ms, then the test fails instead of the helper returning false.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
			Host.run(100);
		assertTrue(condition.getAsBoolean());
	}

	static int status() {
		return Host.mediaService.playbackStatus;
	}

	void play() throws InterruptedException {
		MediaService.play(app, NEWS, "Athens News 24", NEWS_UUID, MediaService.RADIO_SOURCE_LIST);
		waitFor(() -> status() == MediaStatus.PLAYING);
	}

	// stopPlayback has run to its end
	static void waitStopped() throws InterruptedException {
		// STOPPED alone is not enough; isStoppedBySelf shows the service called stopSelf at the
		// end of the stop path.
		waitFor(() -> status() == MediaStatus.STOPPED && shadowOf(Host.mediaService).isStoppedBySelf());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	Notification notification() {
		// Null when nothing is posted under MediaNotification.ID, which tests use to check that
		// stopping removes the notification.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MediaNotification.ID);
	}

	@Test
	public void streamTitleReachesNotificationAndWidget() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(AppWidgetLarge.class, R.layout.widget_large);
		View widget = widgets.getViewFor(id);
		// Before any playback the widget shows the app name and the play-last button in place of
		// play/pause.
		assertEquals(app.getString(R.string.app_name), text(widget, R.id.widget_title));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_playlast).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.widget_playpause).getVisibility());

		play();
		// The widget is polled until the stream's metadata appears, then read again, because
		// getViewFor gives a fresh view.
		waitFor(() -> text(widgets.getViewFor(id), R.id.widget_metadata).matches("Artist - Song \\d+"));
		widget = widgets.getViewFor(id);
		assertEquals("Athens News 24", text(widget, R.id.widget_title));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_playpause).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.widget_playlast).getVisibility());
		waitFor(() -> String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)).matches("Artist - Song \\d+"));
		assertEquals("Athens News 24", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void widgetButtonsDriveTheService() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(AppWidgetLarge.class, R.layout.widget_large);
		// nothing played yet: play-last has no station to play
		ShadowPlayer.lastUrl = null;
		widgets.getViewFor(id).findViewById(R.id.widget_playlast).performClick();
		waitStopped();
		assertNull(ShadowPlayer.lastUrl);

		play();
		widgets.getViewFor(id).findViewById(R.id.widget_playpause).performClick();
		waitFor(() -> status() == MediaStatus.PAUSED);
		// Pausing releases the player: the status is PAUSED with no player object.
		assertNull(Host.mediaService.player);
		widgets.getViewFor(id).findViewById(R.id.widget_playpause).performClick();
		waitFor(() -> status() == MediaStatus.PLAYING);
		widgets.getViewFor(id).findViewById(R.id.widget_stop).performClick();
		waitStopped();
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_playlast).getVisibility());
		assertNull(notification());

		// Reset again so that the check below can only pass if play-last reopened the news stream,
		// the last one played.
		ShadowPlayer.lastUrl = null;
		widgets.getViewFor(id).findViewById(R.id.widget_playlast).performClick();
		waitFor(() -> status() == MediaStatus.PLAYING);
		assertEquals(NEWS, ShadowPlayer.lastUrl);
		assertEquals("Athens News 24", text(widgets.getViewFor(id), R.id.widget_title));
	}

	@Test
	public void audioFocusPausesDucksAndResumes() throws Exception {
		play();
		// The listener from the service's most recent focus request, called directly to simulate
		// focus changes.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		ShadowPlayer player = Shadow.extract(Host.mediaService.player);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// Ducking lowers the volume from 100 to 50 while the status stays PLAYING.
		waitFor(() -> player.volume == 50);
		assertEquals(MediaStatus.PLAYING, status());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		waitFor(() -> player.volume == 100);

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		waitFor(() -> status() == MediaStatus.PAUSED);
		// A transient loss pauses by stopping the player, and a gain restarts it.
		assertTrue(player.stopped);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		waitFor(() -> status() == MediaStatus.PLAYING);

		// paused by the user (notification action): focus coming back does not resume
		notification().actions[0].actionIntent.send();
		waitFor(() -> status() == MediaStatus.PAUSED);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Host.run(1000);
		assertEquals(MediaStatus.PAUSED, status());
		notification().actions[1].actionIntent.send();
		waitStopped();
		assertNull(notification());
	}

	@Test
	public void focusRefusedLeavesStationPaused() throws Exception {
		// With focus refused, play ends PAUSED with no player; granting the next request and
		// pressing the notification's play then starts it.
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		MediaService.play(app, NEWS, "Athens News 24", NEWS_UUID, MediaService.RADIO_SOURCE_LIST);
		waitFor(() -> status() == MediaStatus.PAUSED);
		assertNull(Host.mediaService.player);
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		notification().actions[0].actionIntent.send();
		waitFor(() -> status() == MediaStatus.PLAYING);
	}

	@Test
	public void headsetUnplugPausesWhenSet() throws Exception {
		// With both settings on, unplugging (state 0) pauses, plugging (state 1) resumes and
		// becoming noisy pauses.
		prefs.edit().putBoolean("pause_on_headset", true).putBoolean("resume_on_headset", true).commit();
		play();
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		waitFor(() -> status() == MediaStatus.PAUSED);
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		waitFor(() -> status() == MediaStatus.PLAYING);
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		waitFor(() -> status() == MediaStatus.PAUSED);

		// With pause_on_headset off, becoming noisy must leave playback running.
		prefs.edit().putBoolean("pause_on_headset", false).commit();
		notification().actions[0].actionIntent.send();
		waitFor(() -> status() == MediaStatus.PLAYING);
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Host.run(1000);
		assertEquals(MediaStatus.PLAYING, status());
	}

	void button(int action, int code) {
		// Each call sends a single key event with the given action and key code.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
	}

	@Test
	public void mediaButtonsReachTheService() throws Exception {
		// nothing plays: a button does not start the service's player
		button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		// With nothing playing, a button starts the service, which stops itself without creating a
		// player.
		waitFor(() -> shadowOf(Host.mediaService).isStoppedBySelf());
		assertNull(Host.mediaService.player);

		play();
		button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
		waitFor(() -> status() == MediaStatus.PAUSED);
		// An ACTION_UP event is ignored; only ACTION_DOWN acts, as the next press shows.
		button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
		Host.run(1000);
		assertEquals(MediaStatus.PAUSED, status());
		button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
		waitFor(() -> status() == MediaStatus.PLAYING);
		button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
		waitStopped();
	}

	// a client's MSG_DATACOUNTERS to the service's binder: the answer has Wi-Fi KB in arg1, mobile KB in arg2
	int[] counters(boolean clear) throws Exception {
		// reply[2] is set to the answer's what, so the wait knows when the answer arrived; arg1
		// holds Wi-Fi KB and arg2 mobile KB.
		int[] reply = new int[3];
		Message ask = Message.obtain(null, MediaService.MSG_DATACOUNTERS);
		ask.replyTo = new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.arg1;
				reply[1] = msg.arg2;
				reply[2] = msg.what;
			}
		});
		// With clear true, the service zeroes the counters and its answer already shows 0, 0.
		ask.getData().putBoolean("clear", clear);
		send(ask);
		waitFor(() -> reply[2] == MediaService.MSG_DATACOUNTERS);
		return reply;
	}

	void send(Message msg) throws Exception {
		// The binder comes from onBind on the running service, wrapped in a new Messenger for each
		// send.
		new Messenger(Host.mediaService.onBind(new Intent(app, MediaService.class))).send(msg);
	}

	// plays on the given network for ms, stops through MSG_STOP, and gives the KB the player received
	long playOn(int network, long ms) throws Exception {
		// The active network type decides which counter the service adds to.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network, 0, true, NetworkInfo.State.CONNECTED));
		play();
		ShadowPlayer player = Shadow.extract(Host.mediaService.player);
		Host.run(ms);
		send(Message.obtain(null, MediaService.MSG_STOP));
		waitStopped();
		// Bytes the stub player received, turned into whole KB by integer division.
		return player.received / 1024;
	}

	@Test
	public void dataCountersPerNetworkSavedReportedAndCleared() throws Exception {
		// Before any playback: 100 KB Wi-Fi from setUp and 0 mobile.
		assertArrayEquals(new int[] {100, 0}, Arrays.copyOf(counters(false), 2));

		long kb = playOn(ConnectivityManager.TYPE_MOBILE, 6000);
		int mobile = prefs.getInt("datacount_3g", 0);
		// The counted KB may trail what was received by less than 40 and never exceed it; for
		// example, 300 KB received allows 261 to 300.
		assertTrue(kb + " KB played, " + mobile + " counted", mobile > kb - 40 && mobile <= kb);
		assertEquals(100, prefs.getInt("datacount_wifi", 0));

		// the service that stopped is made anew and loads the saved counters
		kb = playOn(ConnectivityManager.TYPE_WIFI, 3000);
		int wifi = prefs.getInt("datacount_wifi", 0);
		// Wi-Fi adds to the saved 100, so 200 KB received allows 261 to 300.
		assertTrue(kb + " KB played, " + wifi + " counted", wifi > 100 + kb - 40 && wifi <= 100 + kb);
		assertArrayEquals(new int[] {wifi, mobile}, Arrays.copyOf(counters(false), 2));

		assertArrayEquals(new int[] {0, 0}, Arrays.copyOf(counters(true), 2));
		// After the clear, both stored keys must read 0 rather than be missing.
		assertEquals(0, prefs.getInt("datacount_wifi", -1) + prefs.getInt("datacount_3g", -1));
	}
}
