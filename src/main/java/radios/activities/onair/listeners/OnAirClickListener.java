package radios.activities.onair.listeners;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;

import com.synolix.radios.R;
import com.synolix.radios.activities.OnAirActivity;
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
				if (activity.playState != 0) {
					if (activity.serviceMessenger != null) {
						try {
							activity.serviceMessenger.send(Message.obtain(null, MediaService.MSG_STOP, activity.hashCode(), 0));
						} catch (RemoteException e) {
						}
					}
				} else {
					playLast();
				}
				break;
			case R.id.slide_btn_fav:
				if (activity.playState == 0 || activity.customFav) {
					return;
				}
				if (activity.isFavorite(activity.uuid)) {
					activity.delFav(activity.uuid);
					activity.setFavIcon(false);
				} else {
					ContentValues values = new ContentValues();
					values.put("radio_uuid", activity.uuid);
					activity.getContentResolver().insert(Uri.parse("content://com.synolix.radios/favorites/add"), values);
					activity.setFavIcon(true);
				}
				break;
		}
	}

	// nothing plays: start the last played station, as PlayerFragment does
	public void playLast() {
		Cursor cursor = activity.getContentResolver().query(Uri.parse("content://com.synolix.radios/history_last"),
				new String[] {"radios.url as radiourl", "radios.uuid as radiouuid", "radios.title as radioname",
						"favorites.url as favurl", "favorites.title as favname", "favorites._id as favid"}, null, null, null);
		if (cursor.moveToFirst()) {
			String url = cursor.getString(cursor.getColumnIndex("radiourl"));
			if (url != null) {
				MediaService.play(activity.getApplicationContext(), url, cursor.getString(cursor.getColumnIndex("radioname")),
						cursor.getString(cursor.getColumnIndex("radiouuid")), MediaService.RADIO_SOURCE_LAST_PLAYED);
			} else {
				MediaService.playCustomFavorite(activity.getApplicationContext(), cursor.getString(cursor.getColumnIndex("favurl")),
						cursor.getString(cursor.getColumnIndex("favname")), cursor.getString(cursor.getColumnIndex("favid")));
			}
		}
		cursor.close();
	}
}
