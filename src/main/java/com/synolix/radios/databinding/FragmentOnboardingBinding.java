/*
 * Typed view holder for one onboarding page. The constructor finds the bottom bar, the image, the
 * intro animation view and the two text views once. The title and subtitle setters store their
 * value and write it straight into the matching text view. Nothing is deferred, so the framework
 * hooks report no pending work and reject generic variables, while inflate and bind go through the
 * data-binding library with the default component.
 */
package com.synolix.radios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.synolix.radios.R;
import com.synolix.radios.views.IntroView;

// Stands for the class the data-binding compiler generates from layout/fragment_onboarding.xml
public class FragmentOnboardingBinding extends ViewDataBinding {

	public final LinearLayout bottom;
	public final ImageView image;
	public final IntroView intro;
	public final TextView subtitleTv;
	public final TextView titleTv;
	public String mTitle;
	public String mSubtitle;

	public FragmentOnboardingBinding(DataBindingComponent bindingComponent, View root) {
		// Zero observed fields: no observable object is ever registered here.
		super(bindingComponent, root, 0);
		bottom = root.findViewById(R.id.bottom);
		image = root.findViewById(R.id.image);
		intro = root.findViewById(R.id.intro);
		subtitleTv = root.findViewById(R.id.subtitle_tv);
		titleTv = root.findViewById(R.id.title_tv);
		// Stores this binding as the root's tag so the library can find it from the view.
		setRootTag(root);
	}

	public void setTitle(String title) {
		// The value stays in the field for later reads, and a null title clears the text view.
		mTitle = title;
		titleTv.setText(title);
	}

	public void setSubtitle(String subtitle) {
		mSubtitle = subtitle;
		subtitleTv.setText(subtitle);
	}

	// variables are bound as they are set: nothing is ever pending
	@Override
	protected void executeBindings() {
	}

	@Override
	public void invalidateAll() {
	}

	@Override
	public boolean hasPendingBindings() {
		return false;
	}

	@Override
	public boolean setVariable(int variableId, Object variable) {
		return false;
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		return false;
	}

	public static FragmentOnboardingBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return inflateInternal(inflater, R.layout.fragment_onboarding, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	public static FragmentOnboardingBinding bind(View view) {
		return (FragmentOnboardingBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.fragment_onboarding);
	}
}
