package com.synolix.radios;

import android.content.Intent;

import com.synolix.radios.activities.OnAirActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void launcherIntentShowsThreeTabs() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.synolix.radios");
		OnAirActivity activity = (OnAirActivity) Robolectric.buildActivity(OnAirActivity.class, launch).setup().get();
		Host.run(3000);
		assertEquals(3, activity.tabLayout.getTabCount());
		assertEquals("Favorites", activity.tabLayout.getTabAt(1).getText().toString());
	}
}
