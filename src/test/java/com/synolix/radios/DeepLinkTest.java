/*
 * Tests of links that open OnAirActivity to play a station given by uuid and title. Each test
 * starts with a recent sync time stored, so any sync that StubServer.syncQueries records comes
 * from the link itself. await polls until both the service's status and the player's last URL
 * match.
 */
package com.synolix.radios;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.media.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Host;
import stubs.ShadowPlayer;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// no start-up sync: only the deep link may ask for one
		prefs.edit().putBoolean("onboarding", true).putBoolean("nowarning", true)
				.putLong("last_radio_sync", System.currentTimeMillis()).commit();
		// Static state is cleared so queries or a played URL from an earlier test do not carry
		// over.
		StubServer.syncQueries.clear();
		ShadowPlayer.lastUrl = null;
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	static Intent link(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	void await(int status, String url) throws Exception {
		// Up to 100 steps of 100 ms, about 10 s of app time; the asserts after it report the
		// values actually reached.
		for (int i = 0; i < 100 && !(Host.mediaService.playbackStatus == status && url.equals(ShadowPlayer.lastUrl)); i++)
			Host.run(100);
		assertEquals(status, Host.mediaService.playbackStatus);
		assertEquals(url, ShadowPlayer.lastUrl);
	}

	@Test
	public void viewIntentPlaysTheStation() throws Exception {
		Intent intent = link("greekradios://radio/e44c2cd4574c43efa5779e70ac87356f/Athens%20News%2024");
		// The manifest must route the link's scheme to OnAirActivity.
		assertEquals(OnAirActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		Robolectric.buildActivity(OnAirActivity.class, intent).setup();
		await(MediaService.MediaStatus.PLAYING, "http://stream1.example/news");
		assertEquals("Athens News 24", Host.mediaService.radioTitle);
		assertEquals(MediaService.RADIO_SOURCE_DEEPLINK, Host.mediaService.radioSource);
		// A uuid already stored plays without any sync.
		assertEquals(0, StubServer.syncQueries.size());
	}

	@Test
	public void unknownUuidWaitsForSyncThenPlaysOrStops() throws Exception {
		// Patras Talk is not in the snapshot: the sync brings it, then it plays
		ActivityController<OnAirActivity> controller = Robolectric.buildActivity(OnAirActivity.class,
				link("greekradios://radio/7b1d3c5e9f0a4b2c8d6e1f3a5b7c9d0e/Patras%20Talk")).setup();
		await(MediaService.MediaStatus.PLAYING, "http://stream1.example/talk");
		// The unknown uuid caused exactly one sync before playing.
		assertEquals(1, StubServer.syncQueries.size());
		assertEquals("Patras Talk", Host.mediaService.radioTitle);

		// a uuid the server does not know either: after the sync playback stops
		controller.newIntent(link("greekradios://radio/0123456789abcdef0123456789abcdef/Nowhere"));
		// The last URL stays the previous station's, because nothing new was played.
		await(MediaService.MediaStatus.STOPPED, "http://stream1.example/talk");
		assertEquals(2, StubServer.syncQueries.size());
	}

	@Test
	public void malformedLinkDoesNothing() throws Exception {
		// A uuid with dashes, a short one with an empty title, and a non-hex one must all be
		// refused.
		String[] links = {"greekradios://radio/e44c2cd4-574c-43ef/Athens", "greekradios://radio/e44c2cd457/",
				"greekradios://radio/short/Title"};
		for (String uri : links) {
			Robolectric.buildActivity(OnAirActivity.class, link(uri)).setup();
			Intent started;
			// Drains every service start; none may carry a cmd extra, such as the play command the
			// widget sends.
			while ((started = shadowOf(app).getNextStartedService()) != null)
				assertNull(uri, started.getStringExtra("cmd"));
		}
	}
}
