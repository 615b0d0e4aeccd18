/*
 * Handles clicks from two buttons of the activity's sliding panel, reading and changing state held
 * on the activity: play/stop is passed to the fragment tagged player, and the star adds the
 * current station to favorites or removes it.
 */
package radios.activities.onair.listeners;

import android.content.ContentValues;
import android.net.Uri;
import android.view.View;

import com.synolix.radios.R;
import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.fragments.PlayerFragment;
import com.synolix.radios.media.MediaService;

// the play/stop button and the star of OnAirActivity's sliding panel
public class OnAirClickListener implements View.OnClickListener {
	public OnAirActivity activity;

	public OnAirClickListener(OnAirActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.slide_btn_playstop:
				// stops what plays, or plays the last played station
				((PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("player")).playStop();
				break;
			case R.id.slide_btn_fav:
				// There is nothing to star while stopped or for a custom favorite, so the click is
				// dropped.
				if (activity.playState == MediaService.MediaStatus.STOPPED || activity.customFav) {
					return;
				}
				if (activity.isFavorite(activity.uuid)) {
					activity.delFav(activity.uuid);
					activity.setFavIcon(false);
				} else {
					ContentValues values = new ContentValues();
					values.put("radio_uuid", activity.uuid);
					// Adding goes through the content provider; the icon is switched at once,
					// without checking the insert's result.
					activity.getContentResolver().insert(Uri.parse("content://com.synolix.radios/favorites/add"), values);
					activity.setFavIcon(true);
				}
				break;
		}
	}
}
