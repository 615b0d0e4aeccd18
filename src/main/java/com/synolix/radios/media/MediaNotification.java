/*
 * Keeps the playback notification in step with the player. build fills in the station title and
 * artwork, clears the metadata, sets the status to buffering and marks the notification shown.
 * Each setter then rebuilds and reposts the whole notification. While it is not shown, setters
 * still store their values but post nothing, so a setter after cancel does not bring it back; the
 * next build does.
 */
package com.synolix.radios.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.synolix.radios.R;
import com.synolix.radios.activities.OnAirActivity;

// the playback notification of MediaService (id 123456, the one given to startForeground)
public class MediaNotification {
	public static final int ID = 123456;
	public static final String CHANNEL = "playback";

	public Context context;
	public NotificationManager notificationManager;
	public Notification notification;
	public boolean shown = false;

	public String title = "";
	public String metadata = "";
	public Bitmap bitmap = null;
	public int status = MediaService.MediaStatus.STOPPED;

	public MediaNotification(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void build(Context context, String title, Bitmap bitmap) {
		this.context = context;
		this.title = title;
		this.bitmap = bitmap;
		metadata = "";
		status = MediaService.MediaStatus.BUFFERING;
		// Creating a channel that already exists has no effect, so build can run again for each
		// new station.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		// Set before update(), which returns early while shown is false.
		shown = true;
		update();
	}

	public void update() {
		if (!shown) {
			return;
		}
		// The first action shows Pause while isPlaying holds for the current status, and Play
		// otherwise.
		boolean playing = MediaService.MediaStatus.isPlaying(status);
		notification = new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.ic_notification_small)
				.setContentTitle(title)
				.setContentText(metadata)
				.setLargeIcon(bitmap)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, OnAirActivity.class), PendingIntent.FLAG_IMMUTABLE))
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Pause" : "Play", action(MediaService.SERVICE_ACTION_PLAYPAUSE))
				.addAction(R.drawable.ic_stop_white, "Stop", action(MediaService.SERVICE_ACTION_STOP))
				.build();
		// Posting again under the same id replaces the notification in place.
		notificationManager.notify(ID, notification);
	}

	// broadcasts for MediaService's commandReceiver
	public PendingIntent action(String action) {
		// Both actions use request code 0 but differ by Intent action, so they stay two distinct
		// PendingIntents.
		return PendingIntent.getBroadcast(context, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
	}

	public void setStatus(int status) {
		this.status = status;
		update();
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
		update();
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		update();
	}

	public void cancel() {
		shown = false;
		notificationManager.cancel(ID);
	}
}
