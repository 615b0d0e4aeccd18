/*
 * Turns each OnboardingDataModel into a pager fragment and passes the model in the fragment's
 * argument bundle. The splash type goes to OnboardingMainFragment and every other type goes to
 * OnboardingGenericFragment.
 */
package com.synolix.radios.onboarding;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class OnboardingAdapter extends FragmentStatePagerAdapter {

    public ArrayList<OnboardingDataModel> dataModels;

    /**
     * Default constructor.
     * @param fm {@link FragmentManager}
     * @param dataModels The list of {@link OnboardingDataModel} items to be shown to the user.
     */
    public OnboardingAdapter(FragmentManager fm, ArrayList<OnboardingDataModel> dataModels) {
        super(fm);
        // The list is stored by reference, so its size and order at the moment the pager asks set
        // the page count and positions.
        this.dataModels = dataModels;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return dataModels.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Fragment getItem(int position) {
        OnboardingDataModel model = dataModels.get(position);
        Bundle bundle = new Bundle();
        // The key is the model class's canonical name, the same key the fragments read back; the
        // model therefore has to be Serializable.
        bundle.putSerializable(OnboardingDataModel.class.getCanonicalName(), dataModels.get(position));
        return (model.getType() == OnboardingDataModel.TYPE_SPLASH) ?
                OnboardingMainFragment.getInstance(bundle) :
                OnboardingGenericFragment.getInstance(bundle);
    }
}
