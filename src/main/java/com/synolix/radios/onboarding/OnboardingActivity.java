/*
 * Builds a four-page onboarding pager: one splash page followed by three feature pages for search,
 * favorites and recordings. The pages are handed to OnboardingAdapter and shown with a page
 * indicator and a custom fading page transformer. The close and go buttons both end the activity.
 * A preference flag named onboarding is saved as true as soon as onCreate runs.
 */
package com.synolix.radios.onboarding;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;

import androidx.databinding.DataBindingUtil;
import androidx.viewpager.widget.ViewPager;

import com.synolix.radios.R;
import com.synolix.radios.activities.MainFragmentActivity;
import com.synolix.radios.databinding.ActivityOnboardingBinding;

import java.util.ArrayList;

public class OnboardingActivity extends MainFragmentActivity implements View.OnClickListener {

    public ActivityOnboardingBinding binding;
    /**
     * Page data in display order; the adapter holds this same list, so the order built in onCreate
     * decides each page's position.
     */
    public ArrayList<OnboardingDataModel> dataModels = new ArrayList<>();
    public OnboardingAdapter adapter;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Only the two button ids are handled and both simply finish the activity; clicks from any
        // other view fall through and do nothing.
        switch (v.getId()) {
            // Finish the activity
            case R.id.closeIV:
            case R.id.goIV:
                finish();
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = DataBindingUtil.setContentView(this, R.layout.activity_onboarding);
        // Passes this activity to the layout's click-listener variable, so views bound to it
        // report to onClick.
        this.binding.setOnClickListener(this);

        OnboardingDataModel splash = new OnboardingDataModel(getString(R.string.app_name),
                "Search, play, enjoy...",
                R.raw.spalsh,
                OnboardingDataModel.TYPE_SPLASH);

        OnboardingDataModel search = new OnboardingDataModel(getString(R.string.onboarding_search_title),
                getString(R.string.onboarding_search_subtitle),
                R.drawable.search,
                OnboardingDataModel.TYPE_ONBOARDING);

        OnboardingDataModel favorites = new OnboardingDataModel(getString(R.string.onboarding_favorites_title),
                getString(R.string.onboarding_favorites_subtitle),
                R.drawable.favorites,
                OnboardingDataModel.TYPE_ONBOARDING);

        OnboardingDataModel recordings = new OnboardingDataModel(getString(R.string.onboarding_recordings_title),
                getString(R.string.onboarding_recordings_subtitle),
                R.drawable.recordings,
                OnboardingDataModel.TYPE_ONBOARDING);

        // Insertion order is page order: the splash model lands at position 0, so the adapter
        // builds the splash fragment first and the three generic pages after it.
        dataModels.add(splash);
        dataModels.add(search);
        dataModels.add(favorites);
        dataModels.add(recordings);

        adapter = new OnboardingAdapter(getSupportFragmentManager(), dataModels);
        binding.onBoardingVp.setAdapter(adapter);
        // The transformer replaces the default sideways slide with a crossfade; false keeps the
        // normal drawing order of pages.
        binding.onBoardingVp.setPageTransformer(false, new OnboardingPageTransformer());
        // Ties the indicator to the pager so it follows the current page and the page count taken
        // from the adapter.
        binding.indicator.setViewPager(binding.onBoardingVp);

        binding.indicator.setOnClickListener(v -> v.clearFocus());

        // Fades the indicator from transparent to opaque over 1000 ms, beginning 2500 ms after the
        // animation starts, so it is fully shown about 3.5 s after creation.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setStartOffset(2500);
        this.binding.indicator.setAlpha(1f);
        this.binding.indicator.startAnimation(alphaAnimation);

        this.binding.onBoardingVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The flag is stored as soon as the activity is created, whether or not the user pages
        // through to the end; commit writes synchronously on this thread.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("onboarding", true);
        edit.commit();
    }

    /**
     * Class used for customizing the animation of viewpager pages scroll.
     */
    public static class OnboardingPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            // Shifting by -position times the width cancels the pager's own slide, so each page
            // stays in place and only its alpha changes; a 1000 px page at position 0.25 is
            // shifted by -250 px.
            page.setTranslationX(page.getWidth() * -position);

            // Pages one full width or more away are fully hidden; in between, alpha falls linearly
            // with distance, so position 0.25 or -0.25 gives alpha 0.75.
            if(position <= -1.0F || position >= 1.0F) {
                page.setAlpha(0.0F);
            } else if( position == 0.0F ) {
                page.setAlpha(1.0F);
            } else {
                page.setAlpha(1.0F - Math.abs(position));
            }

            // Shifting the title by +position times the width undoes the page's counter-shift, so
            // the title alone moves with the swipe while the rest of the page fades; every page
            // layout needs a view with id title_tv.
            View view = page.findViewById(R.id.title_tv);
            view.setTranslationX(page.getWidth() * position);
        }
    }
}
