/*
 * Typed view holder for the player screen. The constructor finds the artwork, background, overlay,
 * logo frame and the play/stop, record and sleep buttons once. setOnClickListener gives five of
 * those views one shared listener and leaves the background and overlay images without one. The
 * framework hooks report no pending bindings and accept no variables, and inflate and bind go
 * through the data-binding library with the default component.
 */
package com.synolix.radios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.synolix.radios.R;

// Stands for the class the data-binding compiler generates from layout/fragment_player.xml
public class FragmentPlayerBinding extends ViewDataBinding {

	public final ImageView imgPlayer;
	public final ImageView imgPlayerBg;
	public final ImageView imgPlayerOverlay;
	public final FrameLayout logoL;
	public final ImageView onairBtnPlaystop;
	public final ImageView onairBtnRecord;
	public final ImageView onairBtnSleep;
	public View.OnClickListener mOnClickListener;

	public FragmentPlayerBinding(DataBindingComponent bindingComponent, View root) {
		// No observable fields, hence zero local field observers.
		super(bindingComponent, root, 0);
		imgPlayer = root.findViewById(R.id.img_player);
		imgPlayerBg = root.findViewById(R.id.img_player_bg);
		imgPlayerOverlay = root.findViewById(R.id.img_player_overlay);
		logoL = root.findViewById(R.id.logoL);
		onairBtnPlaystop = root.findViewById(R.id.onair_btn_playstop);
		onairBtnRecord = root.findViewById(R.id.onair_btn_record);
		onairBtnSleep = root.findViewById(R.id.onair_btn_sleep);
		// Stores this binding as the root's tag so the library can find it from the view.
		setRootTag(root);
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		// One listener serves all five views, so it has to branch on the clicked view's id.
		// Besides the three buttons, the artwork image and the logo frame also take clicks.
		mOnClickListener = onClickListener;
		imgPlayer.setOnClickListener(onClickListener);
		logoL.setOnClickListener(onClickListener);
		onairBtnPlaystop.setOnClickListener(onClickListener);
		onairBtnRecord.setOnClickListener(onClickListener);
		onairBtnSleep.setOnClickListener(onClickListener);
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

	public static FragmentPlayerBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return inflateInternal(inflater, R.layout.fragment_player, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	public static FragmentPlayerBinding bind(View view) {
		return (FragmentPlayerBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.fragment_player);
	}
}
