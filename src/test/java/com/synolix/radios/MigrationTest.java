/*
 * Tests the move from an older install. setUp recreates that install's Favorites.db and
 * Recordings.db at version 3 and sets the legacy updatewma preference, then starts Host. The first
 * test expects that after the app starts, the surviving favourites and the recording are readable
 * through the content provider, grversion is 2, updatewma is gone and Favorites.db is deleted. The
 * second test expects that, without the asset map, the same flags are set but nothing is copied
 * and the old file stays. The last test opens a version-25 radios database missing n_order and
 * expects the column to be filled.
 */
package com.synolix.radios;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.fragments.FavoritesFragment;
import com.synolix.radios.fragments.RecordingsFragment;
import com.synolix.radios.provider.Migration;
import com.synolix.radios.provider.RadioDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

	/**
	 * Instance fields, so each test gets them before setUp runs.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	// an install of the old app: its legacy pref and its two databases
	@Before
	public void setUp() throws Exception {
		// updatewma is the legacy preference that the migration is expected to remove.
		prefs.edit().putBoolean("onboarding", true).putBoolean("nowarning", true).putBoolean("updatewma", true).commit();
		SQLiteDatabase fav = app.openOrCreateDatabase("Favorites.db", Context.MODE_PRIVATE, null);
		// The old table keeps a station id in _id. The tests expect 101 to become a known station,
		// -1 to stay a custom stream with its own title, and 999 to be dropped.
		fav.execSQL("CREATE TABLE tbl_fav (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, _id INTEGER)");
		fav.execSQL("INSERT INTO tbl_fav (title, url, _id) VALUES ('Athens News', 'http://old/1', 101), "
				+ "('My Stream', 'http://stream1.example/live', -1), ('Gone Radio', 'http://old/2', 999)");
		fav.setVersion(3);
		fav.close();
		SQLiteDatabase rec = app.openOrCreateDatabase("Recordings.db", Context.MODE_PRIVATE, null);
		rec.execSQL("CREATE TABLE tbl_rec (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, filename TEXT, station_id INTEGER, duration INTEGER, date INTEGER, rename INTEGER)");
		// The expected result shows station_id 205 replaced by a radio uuid, so the recording is
		// linked through the map as well.
		rec.execSQL("INSERT INTO tbl_rec (title, filename, station_id, duration, date) VALUES ('Match night', 'match.mp3', 205, 95, 1000)");
		rec.setVersion(3);
		rec.close();
		// Host starts only after both old databases exist, so the first app start finds them.
		Host.start();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/**
	 * No sort order is given, so asserted lists follow the provider's default order.
	 */
	List<String> rows(String path, String column) {
		List<String> list = new ArrayList<>();
		Cursor c = app.getContentResolver().query(Uri.parse("content://com.synolix.radios/" + path),
				new String[]{column}, null, null, null);
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}

	/**
	 * Station rows show the title from radios, custom rows their own; REC joins four columns into
	 * one string so a single assert checks them all.
	 */
	static final String FAV = "coalesce(radios.title, favorites.title)";
	static final String REC = "title || ' ' || radio_uuid || ' ' || file || ' ' || length";

	@Test
	public void oldFavoritesAndRecordingsAppearAfterTheStart() throws Exception {
		OnAirActivity activity = AppStartTest.launch();
		FavoritesFragment favorites = (FavoritesFragment) activity.favoritesFragment;
		RecordingsFragment recordings = (RecordingsFragment) activity.recordingsFragment;
		// The second argument, 10000, is the time limit for both adapters to be filled.
		AppStartTest.waitFor(() -> favorites.adapter != null && recordings.adapter != null
				&& favorites.adapter.getItemCount() == 2 && recordings.adapter.getItemCount() == 1, 10000);
		assertEquals(2, favorites.adapter.getItemCount());
		assertEquals(1, recordings.adapter.getItemCount());
		// The old title "Athens News" is replaced by the station's current title through the
		// coalesce, and "Gone Radio" does not appear.
		assertEquals("[Athens News 24, My Stream]", rows("favorites", FAV).toString());
		assertEquals("[Match night 099f8dda2bf14df8be63fa86f9854892 match.mp3 95]", rows("recordings", REC).toString());
		assertEquals(2, prefs.getInt("grversion", 0));
		assertFalse(prefs.contains("updatewma"));
		// The old favourites file is removed once its rows have been copied.
		assertFalse(app.getDatabasePath("Favorites.db").exists());
	}

	@Test
	public void withoutTheMapNothingIsCopiedAndTheAppStarts() throws Exception {
		// a context whose assets hold no old_db_map.json
		Context noMap = new ContextWrapper(app) {
			// System assets do not include the app's own files, so the migration finds no
			// old_db_map.json.
			@Override
			public AssetManager getAssets() {
				return Resources.getSystem().getAssets();
			}
		};
		// The application is passed to the constructor, but migrate reads its assets through
		// noMap.
		new Migration(app).migrate(noMap);
		// The version and flag are recorded even though nothing was copied, so the next start does
		// not try again.
		assertEquals(2, prefs.getInt("grversion", 0));
		assertFalse(prefs.contains("updatewma"));
		// the start after it migrates nothing more
		OnAirActivity activity = AppStartTest.launch();
		Host.run(1000);
		assertEquals(3, activity.tabLayout.getTabCount());
		assertEquals("[]", rows("favorites", FAV).toString());
		assertEquals("[]", rows("recordings", REC).toString());
		// With nothing copied, the old database file is left in place.
		assertTrue(app.getDatabasePath("Favorites.db").exists());
	}

	// a radios.db of version 25, its favorites without their order
	@Test
	public void olderDatabaseGetsTheFavoritesOrder() {
		// Dropping n_order and setting version 25 makes the file look like an older schema. The
		// shared instance is closed so that a new helper opens the file again, and that reopening
		// is the upgrade under test.
		SQLiteDatabase db = RadioDatabaseHelper.getHelper(app).getWritableDatabase();
		db.execSQL("ALTER TABLE favorites DROP COLUMN n_order");
		db.execSQL("INSERT INTO favorites (title, url, type) VALUES ('My Stream', 'http://stream1.example/live', 1)");
		db.setVersion(25);
		RadioDatabaseHelper.instance.close();
		Cursor c = new RadioDatabaseHelper(app).getReadableDatabase().rawQuery("SELECT title, n_order FROM favorites", null);
		assertTrue(c.moveToFirst());
		// The one row without an order gets n_order 1.
		assertEquals("My Stream 1", c.getString(0) + " " + c.getInt(1));
		c.close();
	}
}
