/*
 * Tests how the app syncs its radio database, with Robolectric. Each test starts Host, drives
 * OnAirActivity and waits in awaitSync until SyncService has finished. It then checks the
 * provider's radios and favorites, the last-id preferences and the categories list. StubServer
 * records each sync query string, so a test can see which ids the app asked from. Its syncDown and
 * syncError flags make it answer 503 or status "error". setUp and tearDown reset these static
 * flags so that one test's failure mode does not carry into the next.
 */
package com.synolix.radios;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.fragments.CategoriesFragment;
import com.synolix.radios.provider.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	static final String JAZZ = "0912f917643846c09f1c1c82de1e6845";
	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit() writes synchronously, so the activity built later in each test already reads
		// these flags.
		prefs.edit().putBoolean("onboarding", true).putBoolean("nowarning", true).commit();
		// StubServer keeps its server and lists in static fields across tests, so the recorded
		// queries must be emptied here.
		StubServer.syncQueries.clear();
		StubServer.syncDown = false;
		StubServer.syncError = false;
	}

	@After
	public void tearDown() {
		StubServer.syncDown = false;
		StubServer.syncError = false;
		Host.stop();
	}

	/**
	 * Joins the titles in _id order with a ';' after each one, so an empty table gives "" and the
	 * asserts compare the insertion order.
	 */
	String titles() {
		Cursor c = app.getContentResolver().query(Uri.parse("content://com.synolix.radios/radios"),
				new String[]{"radios.title"}, null, null, "radios._id");
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(c.getString(0)).append(';');
		c.close();
		return s.toString();
	}

	/**
	 * Uses the same format as titles(), ordered by n_order.
	 */
	String favorites() {
		Cursor c = app.getContentResolver().query(Uri.parse("content://com.synolix.radios/favorites"),
				new String[]{"favorites.title"}, null, null, "n_order");
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(c.getString(0)).append(';');
		c.close();
		return s.toString();
	}

	/**
	 * Adds one favourite tied to a radio through radio_uuid JAZZ and one given only by url and
	 * type. After a successful sync only "Mine" remains, while failed syncs keep both.
	 */
	void addFavorites() {
		ContentValues v = new ContentValues();
		v.put("radio_uuid", JAZZ);
		v.put("title", "Jazz");
		app.getContentResolver().insert(Uri.parse("content://com.synolix.radios/favorites/add"), v);
		v = new ContentValues();
		v.put("title", "Mine");
		v.put("url", "http://stream1.example/mine");
		v.put("type", 1);
		app.getContentResolver().insert(Uri.parse("content://com.synolix.radios/favorites/add"), v);
	}

	CategoriesFragment categories(OnAirActivity activity) {
		return (CategoriesFragment) activity.categoriesFragment;
	}

	/**
	 * Runs at most 150 rounds of Host.run(100), about 15 seconds, and never fails by itself;
	 * callers assert afterwards.
	 */
	static void until(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
			Host.run(100);
	}

	// waits until n sync queries have been answered and SyncService has finished
	void awaitSync(int n) throws Exception {
		until(() -> StubServer.syncQueries.size() >= n && !SyncService.getRunningStatus());
		// The extra 300 ms lets the work that the service posted to the main looper run before the
		// asserts.
		Host.run(300);
		// Checking equality rather than at least n also fails the test when an unexpected extra
		// sync request was made.
		assertEquals(n, StubServer.syncQueries.size());
	}

	/**
	 * Searches the view tree depth-first for a TextView whose whole text equals text.
	 */
	boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/**
	 * Reads SwipeRefreshLayout's private mListener because the layout offers a setter for its
	 * listener but no getter.
	 */
	void pull(CategoriesFragment f) throws Exception {
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// Sets the spinner first, as a real pull does, so that the later isRefreshing asserts show
		// whether the app turns it off.
		f.swipeRefresh.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(f.swipeRefresh)).onRefresh();
	}

	@Test
	public void startSyncsFullDatabaseAndRefreshesCategories() throws Exception {
		// a new database holds the snapshot
		assertEquals("Athens News 24;Aegean Hits;Salonica Sports;Rebetiko Radio;Thessaloniki Jazz;Cretan Lyra;", titles());
		addFavorites();
		OnAirActivity activity = Robolectric.buildActivity(OnAirActivity.class).setup().get();
		// the first frames (the pager makes the tabs' fragments) come before the server answers, as on a device
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		CategoriesFragment f = categories(activity);
		awaitSync(1);
		// All three ids at 0 make the server send the full answer.
		assertEquals("lradio=0&lcat=0&lloc=0", StubServer.syncQueries.get(0));
		// The full answer drops "Thessaloniki Jazz", renames "Aegean Hits" and adds "Patras Talk".
		assertEquals("Athens News 24;Aegean Hits FM;Salonica Sports;Rebetiko Radio;Cretan Lyra;Patras Talk;", titles());
		// The favourite tied by uuid to the removed radio is gone, while the url-only one stays.
		assertEquals("Mine;", favorites());
		// These stored maxima (9, 5, 4) are sent back as lradio, lcat and lloc on the next sync,
		// as the second query shows.
		assertEquals(9, prefs.getLong("last_radioid", 0));
		assertEquals(5, prefs.getLong("last_catid", 0));
		assertEquals(4, prefs.getLong("last_locid", 0));
		assertEquals(27, prefs.getInt("cur_dbrev", 0));
		// The categories list reloads asynchronously, so the test polls until it shows the 6
		// categories.
		until(() -> f.categoriesAdapter.getItemCount() == 6);
		assertEquals(6, f.categoriesAdapter.getItemCount());
		// This message is expected after a sync that changed data; the failure test asserts that
		// it is absent.
		assertTrue(shows(activity.getWindow().getDecorView(), app.getString(R.string.db_update)));

		// the refresh menu asks from the last ids and finds nothing new
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The refresh menu starts the spinner before the server has answered.
		assertTrue(f.swipeRefresh.isRefreshing());
		awaitSync(2);
		assertEquals("lradio=9&lcat=5&lloc=4", StubServer.syncQueries.get(1));
		// The spinner stops even when the answer brings nothing new.
		assertFalse(f.swipeRefresh.isRefreshing());
	}

	// an install that has synced the snapshot's rows within the hour
	OnAirActivity startSynced() throws Exception {
		prefs.edit().putInt("cur_dbrev", 27).putLong("last_radioid", 6).putLong("last_catid", 4)
				.putLong("last_locid", 3).putLong("last_radio_sync", System.currentTimeMillis()).commit();
		addFavorites();
		OnAirActivity activity = Robolectric.buildActivity(OnAirActivity.class).setup().get();
		Host.run(500);
		until(() -> categories(activity).categoriesAdapter.getItemCount() == 5);
		assertEquals(0, StubServer.syncQueries.size());
		return activity;
	}

	@Test
	public void pullToRefreshTakesTheDelta() throws Exception {
		OnAirActivity activity = startSynced();
		pull(categories(activity));
		awaitSync(1);
		// The delta query starts from the preset ids, and the result below equals the full sync's
		// result.
		assertEquals("lradio=6&lcat=4&lloc=3", StubServer.syncQueries.get(0));
		assertEquals("Athens News 24;Aegean Hits FM;Salonica Sports;Rebetiko Radio;Cretan Lyra;Patras Talk;", titles());
		assertEquals("Mine;", favorites());
		assertEquals(9, prefs.getLong("last_radioid", 0));
		assertEquals(5, prefs.getLong("last_catid", 0));
		assertEquals(4, prefs.getLong("last_locid", 0));
		until(() -> categories(activity).categoriesAdapter.getItemCount() == 6);
		assertEquals(6, categories(activity).categoriesAdapter.getItemCount());
	}

	@Test
	public void unreachableOrErrorAnswerChangesNothing() throws Exception {
		OnAirActivity activity = startSynced();
		String before = titles();
		// The server answers 503 for the first pull.
		StubServer.syncDown = true;
		pull(categories(activity));
		awaitSync(1);
		StubServer.syncDown = false;
		// For the second pull the server answers 200 with status "error".
		StubServer.syncError = true;
		pull(categories(activity));
		awaitSync(2);
		// Neither failure changes the rows, the favourites, the stored ids, the spinner or the
		// categories, and no update message is shown.
		assertEquals(before, titles());
		assertEquals("Jazz;Mine;", favorites());
		assertEquals(6, prefs.getLong("last_radioid", 0));
		assertFalse(categories(activity).swipeRefresh.isRefreshing());
		assertEquals(5, categories(activity).categoriesAdapter.getItemCount());
		assertFalse(shows(activity.getWindow().getDecorView(), app.getString(R.string.db_update)));
	}
}
