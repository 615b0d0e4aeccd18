/*
 * Shows one feature page of the onboarding pager. The model arrives in the argument bundle set by
 * getInstance, and onCreate reads it out. onCreateView then binds the model's title, subtitle and
 * image resource into the inflated layout.
 */
package com.synolix.radios.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.synolix.radios.databinding.FragmentOnboardingGenericBinding;
import com.synolix.radios.fragments.MainFragment;

public class OnboardingGenericFragment extends MainFragment {

    public FragmentOnboardingGenericBinding binding;
    public OnboardingDataModel model;

    /**
     * Get a static instance of this fragment with item data.
     * @param bundle The data of the fragment
     */
    public static OnboardingGenericFragment getInstance(Bundle bundle) {
        // The model travels as an argument rather than a constructor parameter because the
        // framework re-creates fragments with the no-argument constructor and restores only their
        // arguments.
        OnboardingGenericFragment fragment = new OnboardingGenericFragment();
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
        // Without the expected key, model stays null and onCreateView dereferences it, so the
        // fragment has to be built through getInstance with a bundle from OnboardingAdapter.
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
        // Passing false leaves attaching to the pager, which adds the returned root view itself.
        this.binding = FragmentOnboardingGenericBinding.inflate(inflater, container, false);
        binding.setTitle(model.getTitle());
        binding.setSubtitle(model.getSubtitle());

        binding.image.setImageResource(model.getImageResId());

        return binding.getRoot();
    }
}
