/*
 * Robolectric tests for recording a playing stream to external storage and for managing the
 * results in the Recordings tab. setUp starts Host, mounts storage, skips onboarding and builds
 * OnAirActivity, keeping its player and recordings fragments. Tests press the record button and
 * answer the storage permission request through answerPermission. They then check the recordings
 * provider rows through rows, count, title and length, alongside the file under greekradios.
 * waitFor polls by running Host in 100 ms steps, up to 300 steps, and returns the result instead
 * of asserting it.
 */
package com.synolix.radios;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.fragments.PlayerFragment;
import com.synolix.radios.fragments.RecordingsFragment;
import com.synolix.radios.media.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.ShadowPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	/**
	 * Station played by playStream; a recorded row's radio_uuid must equal it.
	 */
	static final String UUID = "faf5bc84c2cc4c8fa4a66fdb0af0488d";
	/**
	 * Queried by rows with the columns in the order _id, title, radio_uuid, file, length, so
	 * getString(1) is the title and getInt(4) is the length.
	 */
	static final Uri RECORDINGS = Uri.parse("content://com.synolix.radios/recordings");
	Application app;
	OnAirActivity activity;
	PlayerFragment player;
	RecordingsFragment recordings;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		// Storage is mounted before the activity is built so the recordings fragment starts with
		// it available; the second test unmounts it itself.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("onboarding", true).putBoolean("nowarning", true).commit();
		activity = Robolectric.buildActivity(OnAirActivity.class).setup().get();
		player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("player");
		recordings = (RecordingsFragment) activity.recordingsFragment;
		Host.run(500);
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void recordsStreamThenListsPlaysRenamesDeletesIt() throws Exception {
		playStream();
		player.binding.onairBtnRecord.performClick();
		Host.run(300);
		// No row yet, because the press only raises the permission request; recording begins after
		// the grant.
		assertEquals(0, count());
		answerPermission(PackageManager.PERMISSION_GRANTED);
		assertTrue(waitFor(() -> player.recording));
		assertEquals(R.drawable.ic_rec_enabled, resId(player.binding.onairBtnRecord));
		Host.run(2500);
		Cursor c = rows();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Aegean Hits", c.getString(1));
		assertEquals(UUID, c.getString(2));
		// The length stays 0 while recording; stopping fills it in.
		assertEquals(0, c.getInt(4));
		// The file column holds a name relative to the greekradios folder.
		File file = new File(Environment.getExternalStorageDirectory(), "greekradios/" + c.getString(3));
		c.close();
		// More than 16384 bytes on disk shows that stream data is reaching the file.
		assertTrue(waitFor(() -> file.length() > 16384));

		// MSG_RECORDING_STOP: the file is closed and the row gets its length
		player.binding.onairBtnRecord.performClick();
		assertTrue(waitFor(() -> !player.recording));
		assertTrue(resId(player.binding.onairBtnRecord) != R.drawable.ic_rec_enabled);
		// length() returns -1 for an empty table, so this wait cannot pass on a missing row.
		assertTrue(waitFor(() -> length() >= 2));
		long size = file.length();
		Host.run(1000);
		// The file does not grow over another 1000 ms, which shows nothing more is written to it.
		assertEquals(size, file.length());

		// the Recordings tab lists it and plays it from the file
		activity.tabLayout.getTabAt(2).select();
		assertTrue(waitFor(() -> recordings.mGrid.getChildCount() == 1));
		View item = recordings.mGrid.getChildAt(0);
		assertEquals("Aegean Hits", ((TextView) item.findViewById(R.id.listname)).getText().toString());
		item.performClick();
		// ShadowPlayer.lastUrl is what the player was last asked to open; here it must be the
		// file's absolute path.
		assertTrue(waitFor(() -> file.getAbsolutePath().equals(ShadowPlayer.lastUrl)));
		assertEquals(MediaService.RADIO_SOURCE_RECORDINGS, Host.mediaService.radioSource);
		// a file stream cannot be recorded
		assertTrue(waitFor(() -> !player.binding.onairBtnRecord.isEnabled()));
		// The start message goes straight to the service, past the disabled button, and must still
		// add no row and leave recording false.
		player.mService.send(Message.obtain(null, MediaService.MSG_RECORDING_START));
		Host.run(1000);
		assertEquals(1, count());
		assertFalse(Host.mediaService.recording);
		// a live station tapped while the file plays can be recorded
		item.performClick();
		assertTrue(waitFor(() -> !player.binding.onairBtnRecord.isEnabled()));
		// Playing a live station again must enable the button again.
		playStream();
		assertTrue(waitFor(() -> player.binding.onairBtnRecord.isEnabled()));

		// rename: an empty name shows the error mark, a name is saved
		menu(item, 34);
		// The positive button is only set once the dialog is shown, so the wait covers both.
		assertTrue(waitFor(() -> renameDialog() != null && renameDialog().positiveButton != null));
		RecordingsFragment.RenameDialogFragment rename = renameDialog();
		rename.positiveButton.performClick();
		assertEquals(View.VISIBLE, rename.errorFrame.getVisibility());
		// An empty name leaves the stored title unchanged.
		assertEquals("Aegean Hits", title());
		rename.titleEdit.setText("Morning show");
		rename.positiveButton.performClick();
		assertEquals("Morning show", title());
		assertTrue(waitFor(() -> "Morning show".equals(((TextView) recordings.mGrid.getChildAt(0)
				.findViewById(R.id.listname)).getText().toString())));

		// delete removes file and row, and the tab shows its empty state
		menu(recordings.mGrid.getChildAt(0), 33);
		assertTrue(waitFor(() -> count() == 0));
		assertFalse(file.exists());
		// With the last row deleted, the grid gives way to the empty layout.
		assertTrue(waitFor(() -> recordings.mEmptyLayout.getVisibility() == View.VISIBLE));
		assertEquals(app.getString(R.string.no_recordings), recordings.mEmptyTxt.getText().toString());
	}

	@Test
	public void storagePermissionAndStoppedPlayback() throws Exception {
		// none recorded: the empty state; no storage mounted: the no-SD text
		activity.tabLayout.getTabAt(2).select();
		assertTrue(waitFor(() -> recordings.mEmptyLayout.getVisibility() == View.VISIBLE));
		assertEquals(app.getString(R.string.no_recordings), recordings.mEmptyTxt.getText().toString());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// The state is set before the broadcast so the fragment reads unmounted when it reacts.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
		Host.run(300);
		assertEquals(app.getString(R.string.noSD), recordings.mEmptyTxt.getText().toString());
		// Storage is mounted again before recording so the file can be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// a refused permission records nothing, the next press asks again
		playStream();
		player.binding.onairBtnRecord.performClick();
		answerPermission(PackageManager.PERMISSION_DENIED);
		Host.run(1000);
		assertEquals(0, count());
		// A refused request leaves no row and no recording, and the next press must raise a new
		// request, which answerPermission requires.
		assertFalse(player.recording);
		player.binding.onairBtnRecord.performClick();
		answerPermission(PackageManager.PERMISSION_GRANTED);
		assertTrue(waitFor(() -> player.recording));
		Host.run(2000);

		// stopping playback ends the recording and saves its length
		player.binding.onairBtnPlaystop.performClick();
		// Stopping playback, not the record button, must still close the recording and store a
		// length of at least 1.
		assertTrue(waitFor(() -> length() >= 1));
		assertTrue(waitFor(() -> player.mStatus == 0));
		Host.run(300);
		assertFalse(player.recording);
		assertTrue(resId(player.binding.onairBtnRecord) != R.drawable.ic_rec_enabled);

		// without the permission the Recordings tab asks first, then plays the file
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(waitFor(() -> recordings.mGrid.getVisibility() == View.VISIBLE && recordings.mGrid.getChildCount() == 1));
		recordings.mGrid.getChildAt(0).performClick();
		Host.run(300);
		// The service keeps the 0 status that the stop left until the permission is granted.
		assertEquals(0, Host.mediaService.playbackStatus);
		answerPermission(PackageManager.PERMISSION_GRANTED);
		String dir = new File(Environment.getExternalStorageDirectory(), "greekradios").getAbsolutePath();
		// Any file under greekradios will do, since the name is chosen by the app.
		assertTrue(waitFor(() -> Host.mediaService.player != null && ShadowPlayer.lastUrl.startsWith(dir)));
		assertEquals(MediaService.RADIO_SOURCE_RECORDINGS, Host.mediaService.radioSource);
	}

	void playStream() throws Exception {
		MediaService.play(app, "http://stream1.example/live", "Aegean Hits", UUID);
		assertTrue(waitFor(() -> player.mStatus == MediaService.MediaStatus.PLAYING));
	}

	// the system's permission screen answers the fragment's storage request
	void answerPermission(int result) {
		// The permission request arrives as an activity started for a result; its names extra
		// lists what was asked.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(request);
		Intent asked = request.intent;
		String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0]);
		// Granted on the application before the result is delivered, so a later permission check
		// agrees with the result.
		if (result == PackageManager.PERMISSION_GRANTED)
			shadowOf(app).grantPermissions(names);
		// The reply has the shape the request result carries: the same names and a one-element
		// results array.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
	}

	// the item's popup menu, and a click on the entry with this id
	void menu(View item, int id) throws Exception {
		// The current popup is kept so the wait can tell when a new one has opened.
		PopupWindow last = shadowOf(app).getLatestPopupWindow();
		item.findViewById(R.id.ctx_menu).performClick();
		assertTrue(waitFor(() -> shadowOf(app).getLatestPopupWindow() != last));
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView list = findList(popup.getContentView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each popup row is a MenuItem; every row whose id matches is clicked.
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id)
				list.performItemClick(null, i, i);
		}
	}

	RecordingsFragment.RenameDialogFragment renameDialog() {
		return (RecordingsFragment.RenameDialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("fdialog_recording_rename");
	}

	/**
	 * Depth-first search that returns the first ListView found, or null when there is none.
	 */
	static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = findList(((ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}

	static int resId(ImageView v) {
		// The resource the drawable was created from, used to tell the record button's icon states
		// apart.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	Cursor rows() {
		return app.getContentResolver().query(RECORDINGS, new String[] {"_id", "title", "radio_uuid", "file", "length"}, null, null, null);
	}

	int count() {
		Cursor c = rows();
		int n = c.getCount();
		c.close();
		return n;
	}

	String title() {
		Cursor c = rows();
		c.moveToFirst();
		String t = c.getString(1);
		c.close();
		return t;
	}

	int length() {
		Cursor c = rows();
		// -1 when there are no rows, so length checks cannot pass on an empty table.
		int n = c.moveToFirst() ? c.getInt(4) : -1;
		c.close();
		return n;
	}

	/**
	 * Runs Host for at most 300 × 100 ms, then returns the final check so callers wrap it in
	 * assertTrue.
	 */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Host.run(100);
		return condition.getAsBoolean();
	}
}
