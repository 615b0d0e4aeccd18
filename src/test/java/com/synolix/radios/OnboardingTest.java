/*
 * Tests the onboarding screens. Building OnboardingActivity is expected to store onboarding=true
 * at once. Its pager has four pages: a splash page followed by three generic pages, each with its
 * own title and subtitle. On the splash page the bottom texts become visible once the intro
 * animation has finished. Both the close button and the go button finish the activity.
 */
package com.synolix.radios;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synolix.radios.onboarding.OnboardingActivity;
import com.synolix.radios.onboarding.OnboardingGenericFragment;
import com.synolix.radios.onboarding.OnboardingMainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void fourPagesWithSplashAndCloseOrGoFinish() throws Exception {
		OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
		// Read right after setup and before any click, so merely creating the activity records the
		// onboarding flag.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("onboarding", false));
		assertEquals(4, activity.binding.onBoardingVp.getAdapter().getCount());
		// Page 0 uses the app name and a fixed subtitle; the other pages use string resources.
		String[][] pages = {
				{activity.getString(R.string.app_name), "Search, play, enjoy..."},
				{activity.getString(R.string.onboarding_search_title), activity.getString(R.string.onboarding_search_subtitle)},
				{activity.getString(R.string.onboarding_favorites_title), activity.getString(R.string.onboarding_favorites_subtitle)},
				{activity.getString(R.string.onboarding_recordings_title), activity.getString(R.string.onboarding_recordings_subtitle)}};
		for (int i = 0; i < 4; i++) {
			// false jumps without smooth scrolling, and the Host time lets the page's view be
			// created.
			activity.binding.onBoardingVp.setCurrentItem(i, false);
			Host.run(200);
			Fragment page = (Fragment) activity.adapter.instantiateItem(activity.binding.onBoardingVp, i);
			// Only page 0 is not an OnboardingGenericFragment.
			assertEquals(i > 0, page instanceof OnboardingGenericFragment);
			View view = page.getView();
			assertEquals(pages[i][0], ((TextView) view.findViewById(R.id.title_tv)).getText().toString());
			assertEquals(pages[i][1], ((TextView) view.findViewById(R.id.subtitle_tv)).getText().toString());
		}
		// the splash: IntroView draws R.raw.spalsh, and when its animation ends the texts slide up
		activity.binding.onBoardingVp.setCurrentItem(0, false);
		OnboardingMainFragment splash = (OnboardingMainFragment) activity.adapter.instantiateItem(activity.binding.onBoardingVp, 0);
		assertNotNull(splash.binding.intro.svg);
		// The bottom texts become visible only after the intro animation, so this waits up to
		// 10000.
		AppStartTest.waitFor(() -> splash.binding.bottom.getVisibility() == View.VISIBLE, 10000);
		assertTrue(splash.binding.intro.ready);
		assertEquals(View.VISIBLE, splash.binding.bottom.getVisibility());
		assertFalse(activity.isFinishing());
		activity.binding.closeIV.performClick();
		assertTrue(activity.isFinishing());
		// A second activity is built for the go button, because the first is already finishing.
		OnboardingActivity again = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
		again.binding.goIV.performClick();
		assertTrue(again.isFinishing());
	}
}
