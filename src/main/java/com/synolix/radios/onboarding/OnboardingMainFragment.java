/*
 * Shows one onboarding page from the model passed in its arguments. getInstance stores the bundle,
 * onCreate reads the model from it, and onCreateView binds the title, subtitle and image before
 * returning the root view. Once the intro view is ready and its own animation ends, three
 * animations reveal the page: the bottom section slides up, the intro view moves up, and the image
 * fades in. onCreateView reads model without a null check, so the bundle must carry the model.
 */
package com.synolix.radios.onboarding;

import android.animation.Animator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.synolix.radios.R;
import com.synolix.radios.databinding.FragmentOnboardingBinding;
import com.synolix.radios.fragments.MainFragment;
import com.synolix.radios.views.IntroView;

public class OnboardingMainFragment extends MainFragment {

    public FragmentOnboardingBinding binding;
    public OnboardingDataModel model;

    /**
     * Get a static instance of this fragment with item data.
     * @param bundle The data of the fragment
     */
    public static OnboardingMainFragment getInstance(Bundle bundle) {
        // The bundle should hold an OnboardingDataModel under its class's canonical name, the key
        // onCreate reads.
        OnboardingMainFragment fragment = new OnboardingMainFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // If the bundle or the key is missing, model stays null and onCreateView will fail when it
        // reads the title.
        if(bundle != null && bundle.containsKey(OnboardingDataModel.class.getCanonicalName())) {
            model = (OnboardingDataModel) bundle.getSerializable(OnboardingDataModel.class.getCanonicalName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.binding = FragmentOnboardingBinding.inflate(inflater, container, false);
        binding.setTitle(model.getTitle());
        binding.setSubtitle(model.getSubtitle());

        binding.intro.setSvgResource(model.getImageResId());
        // The animation listener is only attached once the intro view reports ready, so the end
        // callback belongs to the animation that runs after the image has loaded.
        binding.intro.setOnReadyListener(new IntroView.OnReadyListener() {
            @Override
            public void onReady() {
                binding.intro.setAnimationListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        try {
                            // Show the bottom section with a slide up animation
                            Animation slide = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
                            binding.bottom.startAnimation(slide);
                            binding.bottom.setVisibility(View.VISIBLE);
                            // Slide up the splash logo too
                            float gap = -ViewCompat.getY(binding.image);
                            // X starts and ends at the same translation, so the view only moves
                            // up. For example, if the image's Y is 400, gap is -400 and the intro
                            // view moves from 0 to -400, which lines up with the image's top.
                            TranslateAnimation translateAnimation = new TranslateAnimation(ViewCompat.getTranslationX(binding.intro), ViewCompat.getTranslationX(binding.intro), 0, gap);
                            translateAnimation.setDuration(1000);
                            // Keeps the intro view at its moved position after the animation,
                            // instead of snapping back.
                            translateAnimation.setFillAfter(true);
                            binding.intro.startAnimation(translateAnimation);

                            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                            alphaAnimation.setDuration(1000);
                            // The one-second delay matches the slide's duration, so the fade
                            // starts as the slide ends.
                            alphaAnimation.setStartOffset(1000);
                            // AlphaAnimation scales the view's own alpha, so this must be 1 for
                            // the fade to reach full opacity.
                            binding.image.setAlpha(1f);
                            binding.image.startAnimation(alphaAnimation);
                        } catch (Exception e) {
                            // Animation failures are ignored.
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        });

        return binding.getRoot();
    }
}
