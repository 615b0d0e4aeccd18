/*
 * Robolectric tests that drive OnAirActivity through its views: starring stations in the "All"
 * list, listing and playing favourites in the favourites tab, toggling the star on the expanded
 * panel, and dragging, renaming, reporting and deleting favourites. Each test gets a freshly
 * launched activity from setUp, and tearDown calls Host.stop. Time passes only through Host.run,
 * so the helpers poll conditions between runs instead of sleeping. Assertions compare what the
 * grid shows with what the favorites content provider returns in n_order order, so the database
 * and the screen must agree.
 */
package com.synolix.radios;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.fragments.CategoriesFragment;
import com.synolix.radios.fragments.FavoritesFragment;
import com.synolix.radios.fragments.StationsFragment;
import com.synolix.radios.fragments.dialogs.ReportStreamFragment;
import com.synolix.radios.media.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.ShadowPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	OnAirActivity activity;
	FavoritesFragment favs;

	@Before
	public void setUp() throws Exception {
		// launch also stores the activity's controller in the static field below.
		activity = launch();
		favs = (FavoritesFragment) activity.favoritesFragment;
	}

	@After
	public void tearDown() {
		// Pairs with the Host.start inside launch, so each test starts with a new Host.
		Host.stop();
	}

	/**
	 * Overwritten by every launch, so it only ever refers to the most recent activity.
	 */
	static ActivityController<OnAirActivity> controller;

	// the launcher activity once the start-up sync has brought its 5 categories (+ "All")
	static OnAirActivity launch() throws Exception {
		// These preferences are committed before the activity is built, so its first start already
		// sees them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("onboarding", true).putBoolean("nowarning", true).commit();
		Host.start();
		OnAirActivity activity = (controller = Robolectric.buildActivity(OnAirActivity.class).setup()).get();
		CategoriesFragment cards = (CategoriesFragment) activity.categoriesFragment;
		// Six children means the five categories plus "All"; waitFor fails the test if they never
		// appear.
		waitFor(() -> cards.recyclerView != null && cards.recyclerView.getChildCount() == 6);
		return activity;
	}

	/**
	 * Checks the condition before each step, so a condition that is already true costs no Host
	 * time. Otherwise it runs Host for 100 at a time, at most 100 times, which matches the 10 s in
	 * the message. The final assert makes a condition that never comes true fail the test instead
	 * of hanging it.
	 */
	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Host.run(100);
		assertTrue("condition not met in 10 s", condition.getAsBoolean());
	}

	/**
	 * Coordinates are relative to the view. The DOWN and UP share downTime t and are 50 ms apart,
	 * so the view sees a short tap rather than a long press.
	 */
	static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	// taps the "All" card (the last one) of the Categories tab
	static StationsFragment openAllStations(OnAirActivity activity) throws Exception {
		RecyclerView cards = ((CategoriesFragment) activity.categoriesFragment).recyclerView;
		// This relies on all six cards being laid out, which launch has already waited for.
		View all = cards.getChildAt(cards.getChildCount() - 1);
		// The 5 px offset puts the touch inside the card instead of on its edge.
		tap(cards, all.getLeft() + 5, all.getTop() + 5);
		// Gives the fragment transaction that the tap starts time to run before the lookup by tag.
		Host.run(500);
		StationsFragment stations = (StationsFragment) activity.getSupportFragmentManager().findFragmentByTag("StationsFragment");
		waitFor(() -> stations.recyclerView.getChildCount() == 6);
		return stations;
	}

	/**
	 * Searches only children that are laid out, so a title scrolled off screen throws the
	 * AssertionError, just like a title that does not exist.
	 */
	static View row(RecyclerView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.listname)).getText().toString().equals(title))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + title);
	}

	static List<String> texts(RecyclerView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(R.id.listname)).getText().toString());
		return texts;
	}

	// one column of the favourites in their order
	static List<String> favorites(String column) {
		// The column can be an SQL expression, because only getString(0) is read. The sort by
		// n_order makes the list follow the user's order, not the insertion ids.
		List<String> values = new ArrayList<>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.synolix.radios/favorites"),
				new String[]{column}, null, null, "favorites.n_order ASC");
		while (c.moveToNext())
			values.add(c.getString(0));
		c.close();
		return values;
	}

	static List<String> favorites() {
		// Station favourites take the title joined from radios; custom ones, with no match, fall
		// back to their own title.
		return favorites("ifnull(radios.title, favorites.title)");
	}

	/**
	 * type is 1 for a custom stream with no radio_uuid and 0 for a station. The id returned is the
	 * last one in n_order, which assumes a new favourite is appended at the end. For example,
	 * after two earlier inserts the third insert returns the id at index 2.
	 */
	static long addFavorite(String uuid, String title, String url) {
		ContentValues values = new ContentValues();
		values.put("radio_uuid", uuid);
		values.put("title", title);
		values.put("url", url);
		values.put("type", uuid == null ? 1 : 0);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.synolix.radios/favorites/add"), values);
		return Long.parseLong(favorites("favorites._id").get(favorites().size() - 1));
	}

	// opens the popup of the anchor, clicks the item with this text; returns all item texts
	static List<String> popup(View anchor, String click) throws Exception {
		// performClick opens the popup, and the 300 of Host time lets its window attach.
		anchor.performClick();
		Host.run(300);
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		List<String> names = Arrays.asList(windows.getViewRootNames());
		// Window roots are walked from the newest, so the popup's list is found ahead of any list
		// in older windows. The text to click must be one of the items, and that item must be laid
		// out, because its child view is passed to performItemClick.
		for (int n = names.size() - 1; n >= 0; n--) {
			ListView list = findList(windows.getRootView(names.get(n)));
			if (list != null) {
				List<String> items = new ArrayList<>();
				for (int i = 0; i < list.getAdapter().getCount(); i++)
					items.add(list.getAdapter().getItem(i).toString());
				int i = items.indexOf(click);
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
				Host.run(300);
				return items;
			}
		}
		throw new AssertionError("no popup");
	}

	/**
	 * Depth-first search that returns the view itself when it is a ListView, otherwise the first
	 * ListView among its descendants.
	 */
	static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null)
				return list;
		}
		return null;
	}

	// the stations that the list's cursor has as favourites
	static String starred(StationsFragment stations) {
		// Reads the adapter's cursor, not the rows, so it reflects the loaded data even before the
		// rows are rebound. Each row whose isfav column is not null adds its title followed by ",
		// ", in cursor order.
		String titles = "";
		Cursor c = stations.adapter.cursor;
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			titles += c.isNull(c.getColumnIndex("isfav")) ? "" : c.getString(c.getColumnIndex("title")) + ", ";
		return titles;
	}

	void showFavorites(int count) throws Exception {
		// Page 1 is the favourites tab. The wait needs both a visible grid and the expected number
		// of rows, because the empty layout shows in place of the grid.
		activity.pager.setCurrentItem(1);
		waitFor(() -> favs.mGrid.getVisibility() == View.VISIBLE && favs.mGrid.getChildCount() == count);
	}

	@Test
	public void starsAddAndRemoveFavoritesThatTheTabListsAndPlays() throws Exception {
		activity.pager.setCurrentItem(1);
		Host.run(500);
		assertTrue(favs.mEmptyLayout.isShown());
		assertEquals("No favorites yet", favs.mEmptyTxt.getText().toString());
		activity.pager.setCurrentItem(0);
		StationsFragment stations = openAllStations(activity);
		RecyclerView rows = stations.recyclerView;
		// Starred in this order; favorites() later lists Salonica Sports before Athens News 24, so
		// n_order follows the order of starring and not the list order.
		for (String title : new String[]{"Salonica Sports", "Athens News 24", "Cretan Lyra"})
			row(rows, title).findViewById(R.id.cbIsFav).performClick();
		// the list reloaded shows the three starred
		waitFor(() -> starred(stations).equals("Athens News 24, Cretan Lyra, Salonica Sports, ")
				&& ((CheckBox) row(rows, "Cretan Lyra").findViewById(R.id.cbIsFav)).isChecked());
		// Un-stars one of the three; the other two must keep their relative order.
		row(rows, "Cretan Lyra").findViewById(R.id.cbIsFav).performClick();
		// a reload that began before the click may bind the star again until the last one is laid out
		waitFor(() -> starred(stations).equals("Athens News 24, Salonica Sports, ")
				&& !((CheckBox) row(rows, "Cretan Lyra").findViewById(R.id.cbIsFav)).isChecked());
		assertEquals(Arrays.asList("Salonica Sports", "Athens News 24"), favorites());
		assertFalse(((CheckBox) row(rows, "Cretan Lyra").findViewById(R.id.cbIsFav)).isChecked());

		// Back leaves the stations list and returns to the pager.
		activity.onBackPressed();
		showFavorites(2);
		assertFalse(favs.mEmptyLayout.isShown());
		assertEquals(Arrays.asList("Salonica Sports", "Athens News 24"), texts(favs.mGrid));
		row(favs.mGrid, "Athens News 24").performClick();
		// Any non-zero state counts, because the test only needs the click to have reached the
		// player.
		waitFor(() -> activity.playState != 0);
		assertEquals("http://stream1.example/news", ShadowPlayer.lastUrl);
		// radioSource is 1 when a station favourite is played; the custom favourite in the other
		// test gives 2.
		assertEquals(1, Host.mediaService.radioSource);

		// the star of the expanded panel removes the playing station, then adds it again
		activity.findViewById(R.id.dragable).performClick();
		// Drives the panel's scroll 20 times with 50 of Host time each, so the expand animation
		// finishes without a real frame clock.
		for (int i = 0; i < 20; i++) {
			activity.slidingLayout.computeScroll();
			Host.run(50);
		}
		assertEquals(PanelState.EXPANDED, activity.slidingLayout.getPanelState());
		// While the favourite is playing, the panel star removes it, leaving only Salonica Sports.
		activity.favButton.performClick();
		showFavorites(1);
		assertEquals(Arrays.asList("Salonica Sports"), favorites());
		// the status that the service sends a returning client keeps the star empty
		Message register = Message.obtain(null, MediaService.MSG_REGISTER_CLIENT);
		// replyTo makes the registration look like a returning client, so the service answers with
		// its current status.
		register.replyTo = activity.clientMessenger;
		activity.serviceMessenger.send(register);
		Host.run(300);
		assertEquals(R.drawable.ic_fav_white, shadowOf(activity.favButton.getDrawable()).getCreatedFromResId());
		// Adding it again appends it after Salonica Sports instead of restoring its earlier place.
		activity.favButton.performClick();
		showFavorites(2);
		assertEquals(Arrays.asList("Salonica Sports", "Athens News 24"), texts(favs.mGrid));
	}

	@Test
	public void dragReordersAndPopupRenamesReportsDeletes() throws Exception {
		// Station favourites carry only their uuid; the grid's titles for them come from the
		// radios table through the join.
		addFavorite("e44c2cd4574c43efa5779e70ac87356f", null, null);
		addFavorite("099f8dda2bf14df8be63fa86f9854892", null, null);
		long custom = addFavorite(null, "My Stream", "http://stream2.example/mine");
		// Three rows are expected in insertion order: the two stations, then the custom stream.
		showFavorites(3);
		assertEquals(Arrays.asList("Athens News 24", "Salonica Sports", "My Stream"), texts(favs.mGrid));

		// long press on the first, drag it below onto the third
		View first = favs.mGrid.getChildAt(0);
		View third = favs.mGrid.getChildAt(2);
		// dy is the distance from the first row's top to the third row's top, plus 20, so the drop
		// lands inside the third row.
		float x = first.getLeft() + 20, y = first.getTop() + 20, dy = third.getTop() - first.getTop() + 20;
		long t = SystemClock.uptimeMillis();
		// The DOWN is held for 1000 of Host time before any move, so the press becomes a long
		// press that starts the drag.
		favs.mGrid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Host.run(1000);
		// Ten moves, each a tenth of dy further down and each followed by Host time, so the grid
		// can track the dragged row step by step. They all keep downTime t.
		for (int i = 1; i <= 10; i++) {
			favs.mGrid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
			Host.run(100);
		}
		favs.mGrid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
		Host.run(1000);
		// The first row moves to third place and the other two shift up one.
		List<String> order = Arrays.asList("Salonica Sports", "My Stream", "Athens News 24");
		assertEquals(order, favorites());
		// showStations reloads the list. The wait for a new cursor makes the following check read
		// fresh data, not views that the drag rearranged.
		Cursor shown = favs.cursor;
		favs.showStations();
		waitFor(() -> favs.cursor != shown);
		Host.run(300);
		assertEquals(order, texts(favs.mGrid));

		row(favs.mGrid, "My Stream").performClick();
		// Waits on the stub player's last URL because the click only starts playback through the
		// service.
		waitFor(() -> "http://stream2.example/mine".equals(ShadowPlayer.lastUrl));
		// radioSource 2 marks a custom favourite, and favoriteId holds its _id as a string.
		assertEquals(2, Host.mediaService.radioSource);
		assertEquals(Long.toString(custom), Host.mediaService.favoriteId);

		// rename a custom favourite: an empty name shows the error mark and changes nothing
		assertEquals(Arrays.asList("Rename", "Delete"), popup(row(favs.mGrid, "My Stream").findViewById(R.id.ctx_menu), "Rename"));
		FavoritesFragment.RenameDialogFragment rename = (FavoritesFragment.RenameDialogFragment) activity
				.getSupportFragmentManager().findFragmentByTag("fdialog_favorite_rename");
		// positiveButton is set only once the dialog is shown.
		waitFor(() -> rename.positiveButton != null);
		// The name field is still empty here, so this click must be rejected.
		rename.positiveButton.performClick();
		Host.run(300);
		assertTrue(rename.errorFrame.isShown());
		assertEquals(order, favorites());
		rename.nameEdit.setText("Night Radio");
		rename.positiveButton.performClick();
		// A valid name closes the dialog, and the grid shows the new title in the same position.
		waitFor(() -> !rename.isAdded());
		assertEquals(Arrays.asList("Salonica Sports", "Night Radio", "Athens News 24"), texts(favs.mGrid));

		// a station favourite reports, then each is deleted
		assertEquals(Arrays.asList("Report", "Delete"), popup(row(favs.mGrid, "Salonica Sports").findViewById(R.id.ctx_menu), "Report"));
		ReportStreamFragment report = (ReportStreamFragment) activity.getSupportFragmentManager().findFragmentByTag("report_stream_fragment");
		// The report dialog receives the uuid of the station behind the row.
		assertEquals("099f8dda2bf14df8be63fa86f9854892", report.uuid);
		report.dismiss();
		// Always deletes the first row. left is the count after each deletion, so the last
		// deletion waits for the empty layout, because the grid then has no rows to count. n is a
		// copy because the lambda needs an effectively final value.
		for (int left = 2; left >= 0; left--) {
			int n = left;
			popup(favs.mGrid.getChildAt(0).findViewById(R.id.ctx_menu), "Delete");
			waitFor(() -> n == 0 ? favs.mEmptyLayout.isShown() : favs.mGrid.getChildCount() == n);
		}
		assertEquals(0, favorites().size());
	}
}
