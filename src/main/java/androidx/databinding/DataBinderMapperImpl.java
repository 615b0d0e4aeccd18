/*
 * Turns a layout resource id into the typed binding that wraps an already inflated view. Only
 * single-root layouts are mapped: the array overload, the tag lookup and the id-to-name lookup
 * answer null or 0.
 */
package androidx.databinding;

import android.view.View;

import com.synolix.radios.R;
import com.synolix.radios.databinding.ActivityOnboardingBinding;
import com.synolix.radios.databinding.FragmentOnboardingBinding;
import com.synolix.radios.databinding.FragmentOnboardingGenericBinding;
import com.synolix.radios.databinding.FragmentPlayerBinding;

// Generated per app by the data-binding compiler: maps the app's binding layouts to their binding classes
public class DataBinderMapperImpl extends DataBinderMapper {

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
		// Each of the four known layouts gets a new binding built on the given root view. Its
		// constructor finds the child views and tags the root.
		switch (layoutId) {
			case R.layout.activity_onboarding:
				return new ActivityOnboardingBinding(bindingComponent, view);
			case R.layout.fragment_onboarding:
				return new FragmentOnboardingBinding(bindingComponent, view);
			case R.layout.fragment_onboarding_generic:
				return new FragmentOnboardingGenericBinding(bindingComponent, view);
			case R.layout.fragment_player:
				return new FragmentPlayerBinding(bindingComponent, view);
		}
		// Any other layout id yields null, so the caller gets no binding for a layout that is not
		// mapped here.
		return null;
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
		return null;
	}

	@Override
	public int getLayoutId(String tag) {
		return 0;
	}

	@Override
	public String convertBrIdToString(int localId) {
		return null;
	}
}
