/*
 * Robolectric tests for the report-a-stream dialog opened from a station row's popup menu. setUp
 * uses the FavoritesTest helpers to launch, open all stations and choose Report on the Rebetiko
 * Radio row. It then keeps the dialog fragment and its positive button. StubServer.reports is
 * cleared so that each test counts only the reports it sends.
 */
package com.synolix.radios;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.fragments.StationsFragment;
import com.synolix.radios.fragments.dialogs.ReportStreamFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.Host;
import stubs.StubServer;

import static com.synolix.radios.FavoritesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	OnAirActivity activity;
	ReportStreamFragment report;
	Button send;

	@Before
	public void setUp() throws Exception {
		activity = FavoritesTest.launch();
		StubServer.reports.clear();
		// a station row's popup → Report
		StationsFragment stations = FavoritesTest.openAllStations(activity);
		View row = FavoritesTest.row(stations.recyclerView, "Rebetiko Radio");
		assertEquals(Arrays.asList("Report"), FavoritesTest.popup(row.findViewById(R.id.ctx_menu), "Report"));
		report = (ReportStreamFragment) activity.getSupportFragmentManager().findFragmentByTag("report_stream_fragment");
		// Run before reading the button so the dialog has been shown and its buttons exist.
		Host.run(300);
		send = ((AlertDialog) report.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void reportReachesTheServerAndTheDialogCloses() throws Exception {
		assertEquals("Rebetiko Radio", report.titleView.getText().toString());
		// The expected comment shows that leading and trailing spaces are trimmed before sending.
		report.commentEditText.setText("  No sound ");
		send.performClick();
		assertTrue(report.successFrame.isShown());
		waitFor(() -> StubServer.reports.size() == 1);
		Map<String, String> expected = new HashMap<>();
		expected.put("uuid", "2e485dac0ed846388c44eb7d7f6a7aa6");
		// No reason is picked, so "0" is sent as the reason.
		expected.put("reason", "0");
		expected.put("comment", "No sound");
		assertEquals(expected, StubServer.reports.get(0));
		waitFor(() -> !report.isAdded());
	}

	// the app sent to the background before the dialog closes itself
	@Test
	public void dialogClosesWhenTheAppIsStoppedAfterSending() throws Exception {
		report.commentEditText.setText("No sound");
		send.performClick();
		// Pause, save-state and stop, in the order Android uses when the app goes to the
		// background; the dialog must still close, and exactly one report must be sent.
		FavoritesTest.controller.pause().saveInstanceState(new Bundle()).stop();
		waitFor(() -> !report.isAdded());
		assertEquals(1, StubServer.reports.size());
	}

	@Test
	public void emptyCommentSnacksAndASecondPressSendsNothingMore() throws Exception {
		// An empty comment must show the snackbar without the success frame and send nothing.
		send.performClick();
		View decor = report.getDialog().getWindow().getDecorView();
		waitFor(() -> decor.findViewById(com.google.android.material.R.id.snackbar_text) != null);
		TextView snack = decor.findViewById(com.google.android.material.R.id.snackbar_text);
		assertEquals("Please describe the problem", snack.getText().toString());
		assertEquals(View.GONE, report.successFrame.getVisibility());
		assertEquals(0, StubServer.reports.size());
		report.commentEditText.setText("Wrong station");
		send.performClick();
		// Two quick presses after a valid comment must yield one report; Host.run(1000) gives a
		// second request time to arrive before the count is checked.
		send.performClick();
		waitFor(() -> StubServer.reports.size() == 1);
		Host.run(1000);
		assertEquals(1, StubServer.reports.size());
	}
}
