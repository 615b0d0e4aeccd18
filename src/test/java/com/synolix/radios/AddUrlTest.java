/*
 * Robolectric tests of the dialog that adds stream URLs as favorites, opened from the Favorites
 * tab's button. Each test reuses the activity launched by FavoritesTest, advances the host's clock
 * with Host.run and polls with waitFor until the dialog closes, lists playlist entries (state 2)
 * or shows its error mark. What was stored is read back through FavoritesTest.favorites and
 * compared with the grid.
 */
package com.synolix.radios;

import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;

import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.fragments.FavoritesFragment;
import com.synolix.radios.fragments.dialogs.AddUrlFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.Host;

import static com.synolix.radios.FavoritesTest.favorites;
import static com.synolix.radios.FavoritesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddUrlTest {

	OnAirActivity activity;
	FavoritesFragment favs;

	@Before
	public void setUp() throws Exception {
		activity = FavoritesTest.launch();
		favs = (FavoritesFragment) activity.favoritesFragment;
		// Index 1 is the Favorites tab, whose fragment owns the add button.
		activity.pager.setCurrentItem(1);
		Host.run(300);
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	// the Favorites FAB opens the dialog
	AddUrlFragment open() throws Exception {
		favs.addCustomFavButton.performClick();
		Host.run(300);
		// If the dialog was not shown, the lookup yields null and the next lambda throws
		// NullPointerException.
		AddUrlFragment add = (AddUrlFragment) activity.getSupportFragmentManager().findFragmentByTag("add_url_fragment");
		waitFor(() -> add.positiveButton != null);
		return add;
	}

	// types the url (if any), presses OK, waits until the entries are added, listed or refused
	static void submit(AddUrlFragment add, String url) throws Exception {
		// A null url leaves the field untouched, so whatever it holds is submitted again.
		if (url != null)
			add.urlEditText.setText(url);
		add.positiveButton.performClick();
		waitFor(() -> !add.isAdded() || add.state == 2 || add.errorFrame.getVisibility() == View.VISIBLE);
	}

	@Test
	public void directUrlAndSingleEntryPlaylistsAreAddedAtOnce() throws Exception {
		for (String url : new String[]{"http://stream1.example/direct", "http://stream1.example/single.pls",
				"http://stream1.example/single.m3u", "http://stream1.example/single.asx", "mms://stream1.example/wma"}) {
			AddUrlFragment add = open();
			submit(add, url);
			// Each of these yields a single entry, so OK adds it and dismisses the dialog without
			// a choice list.
			assertTrue(url, !add.isAdded());
		}
		// Names are the playlist titles where there is one, otherwise the stream URL; the mms link
		// is stored with the mmsh scheme.
		assertEquals(Arrays.asList("http://stream1.example/direct", "Playlist Live", "http://stream1.example/news", "Playlist ASX",
				"mmsh://stream1.example/wma"), favorites());
		assertEquals(Arrays.asList("http://stream1.example/direct", "http://stream1.example/live", "http://stream1.example/news",
				"http://stream1.example/live", "mmsh://stream1.example/wma"), favorites("favorites.url"));
		assertEquals(Arrays.asList("1", "1", "1", "1", "1"), favorites("favorites.type"));
		// The grid fills in later than the store, so it waits for five cells before comparing the
		// texts.
		waitFor(() -> favs.mGrid.getChildCount() == 5);
		assertEquals(favorites(), FavoritesTest.texts(favs.mGrid));
	}

	@Test
	public void playlistWithSeveralEntriesAddsOnlyTheCheckedOnes() throws Exception {
		// Each case holds the file, the first and second row texts, and the index of the row to
		// tick.
		String[][] cases = {{"list.pls", "Playlist Live", "Playlist News", "1"},
				{"list.m3u", "http://stream1.example/live", "http://stream1.example/news", "0"},
				{"list.asx", "Playlist ASX", "Playlist ASX", "1"}};
		for (String[] c : cases) {
			AddUrlFragment add = open();
			submit(add, "http://stream1.example/" + c[0]);
			assertEquals(c[0], 2, add.state);
			waitFor(() -> add.listView.getChildCount() == 2);
			assertEquals(c[1], ((CheckBox) add.listView.getChildAt(0)).getText().toString());
			assertEquals(c[2], ((CheckBox) add.listView.getChildAt(1)).getText().toString());
			// Only the ticked row is added, e.g. index 1 of the .pls list gives Playlist News.
			add.listView.getChildAt(Integer.parseInt(c[3])).performClick();
			add.positiveButton.performClick();
			waitFor(() -> !add.isAdded());
		}
		assertEquals(Arrays.asList("Playlist News", "http://stream1.example/live", "Playlist ASX"), favorites());
		assertEquals(Arrays.asList("http://stream1.example/news", "http://stream1.example/live", "http://stream1.example/news"),
				favorites("favorites.url"));
	}

	// the activity stopped with its state parcelled, as when the system ends the process, and a new one made from it
	AddUrlFragment restore() throws Exception {
		Bundle saved = new Bundle();
		// State is saved before the full teardown, as when the process is ended in the background.
		FavoritesTest.controller.pause().saveInstanceState(saved).stop().destroy();
		Parcel parcel = Parcel.obtain();
		// The Parcel round trip makes every saved value really serialized, not passed through as
		// the same object.
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The test's class loader is given so app classes in the saved state can be read back.
		Bundle restored = parcel.readBundle(getClass().getClassLoader());
		parcel.recycle();
		// Stored back into FavoritesTest.controller so later lifecycle calls reach the new
		// activity.
		activity = (FavoritesTest.controller = Robolectric.buildActivity(OnAirActivity.class).setup(restored)).get();
		Host.run(300);
		AddUrlFragment add = (AddUrlFragment) activity.getSupportFragmentManager().findFragmentByTag("add_url_fragment");
		waitFor(() -> add.positiveButton != null);
		return add;
	}

	@Test
	public void restoredDialogKeepsTheListAndItsTicks() throws Exception {
		AddUrlFragment add = open();
		submit(add, "http://stream1.example/list.pls");
		waitFor(() -> add.listView.getChildCount() == 2);
		// Ticks the second row, Playlist News, which must still be ticked after the restore.
		add.listView.getChildAt(1).performClick();
		AddUrlFragment restored = restore();
		assertEquals(2, restored.state);
		waitFor(() -> restored.listView.getChildCount() == 2);
		assertTrue(((CheckBox) restored.listView.getChildAt(1)).isChecked());
		restored.positiveButton.performClick();
		waitFor(() -> !restored.isAdded());
		assertEquals(Arrays.asList("Playlist News"), favorites());
	}

	// a playlist that loads while the app is in the background is listed when it comes back
	@Test
	public void loadFinishedWhileStoppedIsListedOnReturn() throws Exception {
		AddUrlFragment add = open();
		add.urlEditText.setText("http://stream1.example/list.pls");
		add.positiveButton.performClick();
		// The activity is stopped right after OK so that the load, given 1000 ms, finishes while
		// it is stopped.
		FavoritesTest.controller.pause().stop();
		Host.run(1000);
		FavoritesTest.controller.start().resume();
		waitFor(() -> add.state == 2);
	}

	@Test
	public void emptyOrUnreadableUrlShowsTheErrorMark() throws Exception {
		AddUrlFragment add = open();
		submit(add, null);
		assertTrue(add.errorFrame.isShown());
		// A missing file, an unreachable host and an empty string all fail; the dialog stays open
		// with OK enabled for another try.
		for (String url : new String[]{"http://stream1.example/missing", "http://offline.example/live", ""}) {
			submit(add, url);
			assertTrue(url, add.errorFrame.isShown());
			assertTrue(add.positiveButton.isEnabled());
		}
		assertTrue(add.isAdded());
		// Nothing was stored by any failed attempt.
		assertEquals(0, favorites().size());
	}
}
