/*
 * Holds the latest playback state in one shared instance and turns it into RemoteViews for every
 * placed widget of this provider. onUpdate draws from that shared instance, then broadcasts a
 * request so a running service can send fresh state. update and setMetadata change the fields and
 * push the rebuilt views to all widget ids at once. The views' buttons send play/pause and stop
 * broadcasts, or start the service to play the last station.
 */
package com.synolix.radios.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.synolix.radios.R;
import com.synolix.radios.media.MediaService;

// home-screen widget: shows what MediaService plays and sends it commands
public class AppWidgetLarge extends AppWidgetProvider {
	/**
	 * The state lives only as long as the process: a new process starts from STOPPED with empty
	 * texts and no artwork.
	 */
	public static AppWidgetLarge instance;

	public int status = MediaService.MediaStatus.STOPPED;
	public String title = "";
	public String metadata = "";
	public Bitmap artwork = null;

	public static synchronized AppWidgetLarge getInstance() {
		if (instance == null) {
			instance = new AppWidgetLarge();
		}
		return instance;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The system makes a new provider object for each broadcast, so the fields of this one are
		// not used; the views come from getInstance().
		appWidgetManager.updateAppWidget(appWidgetIds, getInstance().buildViews(context));
		// a running service answers with its current state
		context.sendBroadcast(new Intent(MediaService.SERVICE_ACTION_WIDGETUPDATE).addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
	}

	public void update(Context context, int status, String title, String metadata, String uuid, Bitmap artwork) {
		this.status = status;
		this.title = title;
		this.metadata = metadata;
		this.artwork = artwork;
		push(context);
	}

	public void setMetadata(Context context, String metadata) {
		this.metadata = metadata;
		push(context);
	}

	/**
	 * Each id of this provider gets the same views, so all placed widgets show one state; with
	 * none placed the id array is empty.
	 */
	public void push(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetLarge.class)), buildViews(context));
	}

	public RemoteViews buildViews(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_large);
		// This one flag picks which buttons show and whether metadata and artwork appear.
		boolean stopped = status == MediaService.MediaStatus.STOPPED;

		// A null or empty title falls back to the app name, as before anything has been played.
		views.setTextViewText(R.id.widget_title, title == null || title.length() == 0 ? context.getString(R.string.app_name) : title);
		views.setTextViewText(R.id.widget_metadata, stopped ? "" : metadata);
		if (artwork != null && !stopped) {
			views.setImageViewBitmap(R.id.widget_artwork, artwork);
		} else {
			views.setImageViewResource(R.id.widget_artwork, R.drawable.ic_logo_blue_small);
		}

		// stopped: play the last station; otherwise play/pause and stop
		views.setViewVisibility(R.id.widget_playlast, stopped ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.widget_playpause, stopped ? View.GONE : View.VISIBLE);
		// The icon follows isPlaying, so a status that is neither stopped nor playing shows the
		// play icon next to stop.
		views.setImageViewResource(R.id.widget_playpause, MediaService.MediaStatus.isPlaying(status) ? android.R.drawable.ic_media_pause : R.drawable.ic_play_blue);
		views.setImageViewResource(R.id.widget_playlast, R.drawable.ic_play_blue);
		views.setImageViewResource(R.id.widget_stop, R.drawable.ic_stop_blue);

		// Both broadcasts share request code 0 but differ in action, so neither PendingIntent
		// replaces the other; FLAG_IMMUTABLE keeps the sender from filling in the intent.
		views.setOnClickPendingIntent(R.id.widget_playpause, PendingIntent.getBroadcast(context, 0, new Intent(MediaService.SERVICE_ACTION_PLAYPAUSE), PendingIntent.FLAG_IMMUTABLE));
		views.setOnClickPendingIntent(R.id.widget_stop, PendingIntent.getBroadcast(context, 0, new Intent(MediaService.SERVICE_ACTION_STOP), PendingIntent.FLAG_IMMUTABLE));
		// Unlike the other two buttons, this one starts MediaService itself with the action and a
		// cmd extra of play, which can start the service when it is not running.
		Intent playLast = new Intent(context, MediaService.class).setAction(MediaService.SERVICE_ACTION_WIDGET_PLAYLAST).putExtra("cmd", "play");
		views.setOnClickPendingIntent(R.id.widget_playlast, PendingIntent.getService(context, 0, playLast, PendingIntent.FLAG_IMMUTABLE));
		return views;
	}
}
