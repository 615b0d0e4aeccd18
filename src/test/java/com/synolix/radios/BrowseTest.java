package com.synolix.radios;

import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.fragments.CategoriesFragment;
import com.synolix.radios.fragments.StationsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

// browse categories and locations, a card's stations, search; tall screen so every row is laid out
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class BrowseTest {

	// after the start-up sync (stubs/data/sync.json): Talk, Patras and Patras Talk added, Aegean Hits renamed, Thessaloniki Jazz gone
	static final String CATEGORIES = "News 1 Radios; Music 1 Radios; Sports 1 Radios; Greek music 2 Radios; Talk 1 Radios; All 6+ Radios; ";
	/**
	 * Counts are by location; All shows 6 stations as 6+.
	 */
	static final String LOCATIONS = "Athens 2 Radios; Thessaloniki 1 Radios; Crete 2 Radios; Patras 1 Radios; All 6+ Radios; ";
	static final String ALL = "Aegean Hits FM Crete; Athens News 24 Athens; Cretan Lyra Crete; Patras Talk Patras; Rebetiko Radio Athens; Salonica Sports Thessaloniki; ";

	OnAirActivity activity;
	CategoriesFragment categories;

	@Before
	public void setUp() throws Exception {
		// Skips onboarding and the warning so that only the browse screens come up.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("onboarding", true).putBoolean("nowarning", true).commit();
		Host.start();
		activity = Robolectric.buildActivity(OnAirActivity.class).setup().get();
		categories = (CategoriesFragment) activity.categoriesFragment;
		// the pager lays out its fragments; the sync that the start runs, then the cards it leads to
		Host.run(300);
		await(CATEGORIES, null);
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	// the rows on screen: name and counter of each card, or title and extra text of each station
	String rows(StationsFragment stations) {
		// A null stations argument reads the category cards instead.
		RecyclerView list = stations == null ? categories.recyclerView : stations.recyclerView;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			sb.append(((TextView) row.findViewById(R.id.listname)).getText()).append(' ')
					.append(((TextView) row.findViewById(stations == null ? R.id.counter : R.id.listcodec)).getText()).append("; ");
		}
		return sb.toString();
	}

	void await(String expected, StationsFragment stations) throws Exception {
		// At most 100 steps of 100 ms; the assert then shows the expected rows against the last
		// ones seen.
		for (int i = 0; i < 100 && !expected.equals(rows(stations)); i++) {
			Host.run(100);
		}
		assertEquals(expected, rows(stations));
	}

	StationsFragment stations() {
		return (StationsFragment) activity.getSupportFragmentManager().findFragmentByTag("StationsFragment");
	}

	// a finger's tap on the card named name, as RecyclerItemClickListener sees it
	StationsFragment tap(String name) throws Exception {
		RecyclerView list = categories.recyclerView;
		for (int i = 0; i < list.getChildCount(); i++) {
			View card = list.getChildAt(i);
			if (name.equals(((TextView) card.findViewById(R.id.listname)).getText().toString())) {
				long t = SystemClock.uptimeMillis();
				// Aims at the card's centre in the list's coordinates.
				float x = card.getLeft() + card.getWidth() / 2f, y = card.getTop() + card.getHeight() / 2f;
				// DOWN then UP 50 ms later counts as a single tap for the GestureDetector, so
				// RecyclerItemClickListener reports it.
				list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		// Runs only after the loop, so a name with no card gives stations() as null.
		Host.run(200);
		return stations();
	}

	void back() throws Exception {
		activity.onBackPressed();
		// The stations fragment must be gone after Back.
		Host.run(500);
		assertNull(stations());
	}

	// more stations of Talk in Patras, as a sync stores them
	void addStations(int from, int to) {
		for (int id = from; id <= to; id++) {
			ContentValues row = new ContentValues();
			row.put("_id", id);
			row.put("uuid", "extra" + id);
			row.put("title", "Extra " + id);
			row.put("cat", 5);
			row.put("location", 4);
			activity.getContentResolver().insert(Uri.parse("content://com.synolix.radios/radios/update"), row);
		}
	}

	void addEmpty(String table, int id, String name) {
		ContentValues row = new ContentValues();
		row.put("_id", id);
		row.put("name", name);
		row.put("prio", id);
		activity.getContentResolver().insert(Uri.parse("content://com.synolix.radios/" + table + "/update"), row);
	}

	@Test
	public void fabSwitchesBetweenCategoriesAndLocations() throws Exception {
		categories.fab.performClick();
		await(LOCATIONS, null);
		categories.fab.performClick();
		await(CATEGORIES, null);
		// the All count is rounded: 12 stations show as 10+, 17 as ~20
		addStations(101, 106);
		categories.fab.performClick();
		// Adding 101 to 106 makes Patras 1 + 6 = 7 and All 6 + 6 = 12, shown as 10+.
		await(LOCATIONS.replace("Patras 1 Radios; All 6+", "Patras 7 Radios; All 10+"), null);
		addStations(107, 111);
		categories.fab.performClick();
		// Adding 107 to 111 makes Talk 1 + 11 = 12 and All 12 + 5 = 17, shown as ~20.
		await(CATEGORIES.replace("Talk 1 Radios; All 6+", "Talk 12 Radios; All ~20"), null);
		// categories and locations without a station get a card each
		addEmpty("categories", 6, "Poetry");
		addEmpty("categories", 7, "Comedy");
		addEmpty("locations", 5, "Kos");
		addEmpty("locations", 6, "Rhodes");
		categories.fab.performClick();
		// Cards with no station still show, after the others and before All.
		await(LOCATIONS.replace("Patras 1 Radios; All 6+", "Patras 12 Radios; Kos 0 Radios; Rhodes 0 Radios; All ~20"), null);
		categories.fab.performClick();
		await(CATEGORIES.replace("Talk 1 Radios; All 6+", "Talk 12 Radios; Poetry 0 Radios; Comedy 0 Radios; All ~20"), null);
	}

	@Test
	public void cardOpensItsStationsWithTheirExtraText() throws Exception {
		StationsFragment stations = tap("Greek music");
		await("Cretan Lyra Crete; Rebetiko Radio Athens; ", stations);
		assertEquals("Greek music", stations.collapsingToolbar.getTitle().toString());
		back();
		await(CATEGORIES, null);
		// by location the extra text is the category; All lists every station
		categories.fab.performClick();
		await(LOCATIONS, null);
		// By location, the extra text of each station is its category.
		await("Athens News 24 News; Rebetiko Radio Greek music; ", tap("Athens"));
		back();
		await(ALL, tap("All"));
	}

	@Test
	public void searchGivesOnlyMatchingStations() throws Exception {
		// menu search: over all stations, spaces match anything between the words
		activity.toolbar.getMenu().performIdentifierAction(R.id.search, 0);
		// The menu search opens StationsFragment over all stations.
		Host.run(200);
		StationsFragment stations = stations();
		stations.searchView.setQuery("ra", false);
		// Matches fall in this order, not the alphabetical order of ALL; the assertion fixes the
		// order.
		await("Rebetiko Radio Athens; Cretan Lyra Crete; Patras Talk Patras; ", stations);
		// 'ath 24' matches "Athens News 24" as "ath", anything, then "24".
		stations.searchView.setQuery("ath 24", false);
		await("Athens News 24 Athens; ", stations);
		// An empty query lists every station again.
		stations.searchView.setQuery("", false);
		await(ALL, stations);
		back();
		// within a category, then within a location
		stations = tap("Greek music");
		// Inside a card, the search view is opened before a query is set.
		stations.searchView.setIconified(false);
		stations.searchView.setQuery("reb", false);
		await("Rebetiko Radio Athens; ", stations);
		stations.searchView.setQuery("", false);
		await("Cretan Lyra Crete; Rebetiko Radio Athens; ", stations);
		back();
		categories.fab.performClick();
		await(LOCATIONS, null);
		stations = tap("Crete");
		stations.searchView.setIconified(false);
		// 'a' matches only among Crete's stations, not all of them.
		stations.searchView.setQuery("a", false);
		await("Aegean Hits FM Crete; Cretan Lyra Crete; ", stations);
		stations.searchView.setQuery("lyra", false);
		await("Cretan Lyra Crete; ", stations);
	}
}
