/*
 * Restyles the on-air player bar only when the sliding panel settles, by writing straight into the
 * activity's public views and its expanded flag. The listener holds no state of its own; every
 * change goes to the activity it was built with.
 */
package radios.activities.onair.listeners;

import android.graphics.Color;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.synolix.radios.R;
import com.synolix.radios.activities.OnAirActivity;

// expanded panel: blue with white text and the star; collapsed: plain with logo/progress and play/stop
public class OnAirPanelSlideListener implements SlidingUpPanelLayout.PanelSlideListener {
	public OnAirActivity activity;

	public OnAirPanelSlideListener(OnAirActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPanelSlide(View panel, float slideOffset) {
	}

	@Override
	public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
		if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
			activity.expanded = true;
			activity.playerLayout.setBackgroundColor(activity.getResources().getColor(R.color.blue));
			activity.stationTitle.setTextColor(Color.WHITE);
			activity.metadataText.setTextColor(Color.WHITE);
			activity.playStopButton.setVisibility(View.GONE);
			activity.progressBar.setVisibility(View.GONE);
			// favButton is not made visible here; only setFavIcon is called, with whether the
			// current uuid is a favourite.
			activity.setFavIcon(activity.isFavorite(activity.uuid));
		} else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
			activity.expanded = false;
			activity.playerLayout.setBackgroundColor(Color.TRANSPARENT);
			activity.stationTitle.setTextColor(Color.BLACK);
			activity.metadataText.setTextColor(Color.BLACK);
			activity.playStopButton.setVisibility(View.VISIBLE);
			activity.progressBar.setVisibility(View.VISIBLE);
			activity.favButton.setVisibility(View.GONE);
		}
	}
}
