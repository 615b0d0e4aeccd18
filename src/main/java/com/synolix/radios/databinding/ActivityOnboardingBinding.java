/*
 * Typed view holder for the onboarding screen. The constructor finds the close and go buttons, the
 * page indicator and the pager once, and setOnClickListener wires both buttons to one listener.
 * There are no bound variables, so the framework hooks report nothing pending and accept no
 * variables. The static inflate and bind entry points go through the data-binding library with the
 * default component.
 */
package com.synolix.radios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.synolix.radios.R;

import me.relex.circleindicator.CircleIndicator;

// Stands for the class the data-binding compiler generates from layout/activity_onboarding.xml
public class ActivityOnboardingBinding extends ViewDataBinding {

	public final ImageView closeIV;
	public final ImageView goIV;
	public final CircleIndicator indicator;
	public final ViewPager onBoardingVp;
	public View.OnClickListener mOnClickListener;

	public ActivityOnboardingBinding(DataBindingComponent bindingComponent, View root) {
		// No observable fields are tracked, hence zero local field observers.
		super(bindingComponent, root, 0);
		closeIV = root.findViewById(R.id.closeIV);
		goIV = root.findViewById(R.id.goIV);
		indicator = root.findViewById(R.id.indicator);
		onBoardingVp = root.findViewById(R.id.on_boarding_vp);
		// Stores this binding as the root's tag, where the data-binding library looks it up from
		// the view.
		setRootTag(root);
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		// Both buttons share this listener, so it has to tell them apart by the clicked view.
		mOnClickListener = onClickListener;
		closeIV.setOnClickListener(onClickListener);
		goIV.setOnClickListener(onClickListener);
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

	public static ActivityOnboardingBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return inflateInternal(inflater, R.layout.activity_onboarding, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityOnboardingBinding bind(View view) {
		return (ActivityOnboardingBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.activity_onboarding);
	}
}
