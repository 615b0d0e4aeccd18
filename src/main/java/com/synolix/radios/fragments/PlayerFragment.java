/*
 * Shows the now-playing panel and talks to MediaService through a pair of Messengers. It binds in
 * onResume, registers its own Messenger with MSG_REGISTER_CLIENT once connected, and unregisters
 * and unbinds in onPause. Status, metadata, recording and sleep-timer messages arrive on
 * FragmentHandler, which passes them to handleMessageImpl to update the views and the shared
 * fields mStatus, mUuid, mTitle, metadata, recording and lastTime. Click handlers read those same
 * fields to choose what to send: stop, start the last history entry, toggle recording, or set the
 * sleep timer. The binding must be inflated in onCreateView before any message or click is
 * handled.
 */
package com.synolix.radios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.synolix.radios.R;
import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.databinding.FragmentPlayerBinding;
import com.synolix.radios.fragments.dialogs.TimePickerDialog;
import com.synolix.radios.media.MediaService;
import com.synolix.radios.provider.ImageProvider;
import com.synolix.radios.util.RuntimePermissions;
import com.synolix.radios.views.RadialPickerLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import net.ralrezo.nativeplayer.Player;

public class PlayerFragment extends MainFragment implements
		TimePickerDialog.OnTimeSetListener, ServiceConnection, View.OnClickListener {
	/**
	 * Created in onAttach; onDetach clears its fragment reference so that messages arriving
	 * afterwards no longer touch this fragment's views.
	 */
	public FragmentHandler mHandler = null;
	public Messenger mService = null;
	/**
	 * Passed as replyTo on register and unregister, so the service knows where to push status
	 * messages for this fragment.
	 */
	public Messenger mMessenger;
	/**
	 * Set true as soon as bindService is called, not when the connection arrives; onPause uses it
	 * to decide whether to unregister and unbind.
	 */
	public boolean mIsBound;
	public FragmentPlayerBinding binding;
	public TimePickerDialog timePicker;
	/**
	 * Last status reported by the service; playStop, onResume and the sleep button all branch on
	 * it.
	 */
	public int mStatus = MediaService.MediaStatus.STOPPED;
	public String mTitle = "";
	public String mUuid = null;
	public Dialog mProgress = null;
	public SharedPreferences mPrefs = null;
	public boolean recording = false;
	public String metadata = "";
	public boolean sleepEnabled = false;
	public static final int DEFAULT_SLEEP_VALUE = 10;
	/**
	 * Sleep-timer length in minutes, used as the picker's starting value; status updates convert
	 * the service's seconds back to minutes, so 900 seconds becomes 15.
	 */
	public int lastTime = DEFAULT_SLEEP_VALUE;
	public SlidingUpPanelLayout mSlidingPanel;
	/**
	 * Copied from OnAirActivity; when false the player sits in a sliding panel that play/stop and
	 * logo clicks collapse or toggle.
	 */
	public boolean mDualView;

	/**
	 * Static so FragmentHandler can dispatch to whichever fragment it currently holds; returns
	 * false for unknown message types so the handler falls back to Handler's default handling.
	 */
	public static boolean handleMessageImpl(PlayerFragment fragment,
			Message msg) {
		switch (msg.what) {
		case MediaService.MSG_PLAYBACK_STATUS:
			// service status update
			Bundle bundle = msg.getData();
			fragment.uiUpdate(bundle);
			// The recording flag travels in the same status bundle; a missing key counts as not
			// recording.
			fragment.recording = bundle.getBoolean("rec", false);
			fragment.binding.onairBtnRecord
					.setImageResource(fragment.recording ? R.drawable.ic_rec_enabled
							: R.drawable.ic_rec);
			// getInt returns 0 when sleep_seconds is absent, leaving lastTime at 0, which the
			// sleep button later replaces with DEFAULT_SLEEP_VALUE. Integer division drops
			// leftover seconds, so 599 gives 9.
			fragment.lastTime = bundle.getInt("sleep_seconds") / 60;
			return true;
		case MediaService.MSG_ICY_META:
			// metadata update
			String metadata = msg.getData().getString("metadata");
			// A missing metadata string keeps the previous text instead of blanking it.
			if (metadata != null) {
				fragment.metadata = metadata;
			}
			return true;
		case MediaService.MSG_RECORDING:
			// recording state
			fragment.recording = msg.arg1 == 1;
			fragment.binding.onairBtnRecord
					.setImageResource(fragment.recording ? R.drawable.ic_rec_enabled
							: R.drawable.ic_rec);
			return true;
		case MediaService.MSG_SET_SLEEPTIMER:
			// sleep timer state
			if (msg.arg2 == 1) {
				fragment.binding.onairBtnSleep
						.setImageResource(R.drawable.ic_sleeptimer_enabled);
			} else {
				fragment.binding.onairBtnSleep
						.setImageResource(R.drawable.ic_sleeptimer);
			}
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Handler and Messenger are created here, before onResume binds, so the Messenger already
		// exists when onServiceConnected registers it.
		mHandler = new FragmentHandler(this);
		mMessenger = new Messenger(mHandler);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(activity
				.getApplicationContext());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		binding.onairBtnPlaystop.setImageResource(R.drawable.ic_play_white_large);
		binding.onairBtnRecord.setImageResource(R.drawable.ic_rec);
		binding.onairBtnSleep.setImageResource(R.drawable.ic_sleeptimer);
		// The cast requires the host activity to be OnAirActivity.
		mDualView = ((OnAirActivity) getActivity()).mDualView;
		// Only the single-pane layout has the sliding panel; in dual view mSlidingPanel stays
		// null, and the panel code below checks mDualView before using it.
		if (!mDualView)
			mSlidingPanel = getActivity().findViewById(
					R.id.sliding_layout);
		// After re-creation a picker dialog may still be showing under the timepicker tag;
		// re-attaching this fragment as its listener keeps its result from being lost.
		timePicker = (TimePickerDialog) getFragmentManager()
				.findFragmentByTag("timepicker");
		if (timePicker != null) {
			timePicker.setOnTimeSetListener(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		binding = FragmentPlayerBinding.inflate(inflater, container,
				false);
		// The layout's clickable views are wired to this fragment, so their taps reach onClick.
		binding.setOnClickListener(this);
		return binding.getRoot();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.cancel();
		}
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString("last_title", mTitle);
        ed.putString("last_metadata", metadata);
        // commit writes synchronously, so the title and metadata are on disk before the fragment
        // goes away.
        ed.commit();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops queued messages, then clears the handler's reference under the same lock
		// handleMessage reads it with, so any later message falls through to Handler's default
		// handling.
		mHandler.removeCallbacksAndMessages(null);
		synchronized (mHandler) {
			mHandler.fragment = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The UI is reset to its stopped look on every pause; the first status message after
		// rebinding in onResume restores it.
		binding.onairBtnPlaystop.setImageResource(R.drawable.ic_play_white_large);
		mTitle = "";
		binding.imgPlayer.setImageResource(R.color.white);
		binding.onairBtnRecord.setEnabled(true);
		binding.onairBtnSleep.setImageResource(R.drawable.ic_sleeptimer);
		// Unregister first, while the connection is still live, then unbind through the
		// application context, the same context bindToService binds with.
		if (mIsBound) {
			if (mService != null)
				try {
					// unregister this client
					Message msg = Message.obtain(null, MediaService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			// Detach existing connection.
			getActivity().getApplicationContext().unbindService(this);
			mIsBound = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binding with flags 0 does not create the service; onServiceConnected only fires while
		// MediaService is already running.
		bindToService();
		if (mStatus != MediaService.MediaStatus.STOPPED) {
			checkFavoriteStatus(mUuid);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void bindToService() {
		Context activity = getActivity();
		if (activity == null)
			return;
		// Establish a connection with the service.
		activity.getApplicationContext().bindService(
				new Intent(activity, MediaService.class), this, 0);
		mIsBound = true;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// Wraps the binder for outgoing requests; replies come back on mMessenger given as
		// replyTo.
		mService = new Messenger(service);
		try {
			// register this client
			Message msg = Message.obtain(null, MediaService.MSG_REGISTER_CLIENT);
			msg.replyTo = mMessenger;
			mService.send(msg);
		} catch (RemoteException e) {
			// In this case, the service has crashed before we could even do
			// anything with it; we can count on soon being disconnected (and
			// then reconnected if it can be restarted) so there is no need to
			// do anything here.
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Resets everything to the stopped state and immediately rebinds, so the fragment
		// reconnects if the service comes back.
		mService = null;
		mIsBound = false;
		mStatus = MediaService.MediaStatus.STOPPED;
		binding.onairBtnPlaystop.setImageResource(R.drawable.ic_play_white_large);
		mTitle = "";
		binding.imgPlayer.setImageResource(R.color.white);
		binding.onairBtnRecord.setImageResource(R.drawable.ic_rec);
		recording = false;
		bindToService();
	}

	/**
	 * Static and holding the fragment in a plain field, so onDetach can sever the link by setting
	 * it to null.
	 */
	public static class FragmentHandler extends Handler {
		public PlayerFragment fragment;

		public FragmentHandler(PlayerFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			PlayerFragment current;
			// Reads the reference under the same lock onDetach uses when clearing it.
			synchronized (this) {
				current = fragment;
			}
			if (current != null) {
				if (!PlayerFragment.handleMessageImpl(current, msg)) {
					super.handleMessage(msg);
				}
			} else {
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Applies a status bundle: status and uuid are always read; STOPPED resets the views,
	 * BUFFERING and PLAYING load the station art and controls, and any other status such as PAUSED
	 * only updates those two fields.
	 */
	public void uiUpdate(Bundle bundle) {
		mStatus = bundle.getInt("status");
		mUuid = bundle.getString("uuid");
		if (mStatus == MediaService.MediaStatus.STOPPED) {
			binding.onairBtnPlaystop.setImageResource(R.drawable.ic_play_white_large);
			binding.imgPlayerOverlay.setImageDrawable(null);
			mTitle = "";
			binding.imgPlayer.setImageResource(R.color.white);
			binding.imgPlayerBg.setImageResource(R.color.white);
			binding.onairBtnRecord.setEnabled(true);
			binding.onairBtnSleep.setImageResource(R.drawable.ic_sleeptimer);
		} else if (mStatus == MediaService.MediaStatus.BUFFERING
				|| mStatus == MediaService.MediaStatus.PLAYING) {
			binding.imgPlayer.setVisibility(View.VISIBLE);
			// With a uuid the station logo fills the foreground image and a transformed copy the
			// background; without one, a generic white logo is shown on a blue background.
			if (mUuid != null) {
				ImageProvider.getInstance(getActivity()).loadPlayerImage(mUuid,
						binding.imgPlayer, R.drawable.ic_logo_blue_small);
				ImageProvider
						.getInstance(getActivity())
						.loadPlayerImageWithTransform(mUuid, binding.imgPlayerBg,
								R.drawable.ic_logo_blue_small);
			} else {
				binding.imgPlayer.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				Activity activity = getActivity();
				if (activity != null) {
					binding.imgPlayer.setBackgroundColor(activity.getResources()
							.getColor(R.color.transparent_blue));
				}
				binding.imgPlayer.setImageResource(R.drawable.ic_logo_white_large);
			}
			mTitle = bundle.getString("title");

			binding.onairBtnPlaystop.setImageResource(R.drawable.ic_stop_white);
			checkFavoriteStatus(mUuid);
			// A missing sleep_enabled key means the timer is off.
			sleepEnabled = bundle.getBoolean("sleep_enabled", false);
			if (sleepEnabled) {
				binding.onairBtnSleep
						.setImageResource(R.drawable.ic_sleeptimer_enabled);
			} else {
				binding.onairBtnSleep.setImageResource(R.drawable.ic_sleeptimer);
			}
			final String meta = bundle.getString("metadata");
			if (meta == null) {
				metadata = "";
			} else {
				metadata = meta;
			}
			// The record button is disabled only for file streams; any other stream type enables
			// it.
			int streamType = bundle.getInt("streamtype");
			// recording is not available for this stream type
			binding.onairBtnRecord.setEnabled(streamType != Player.STREAM_TYPE_FILE);
		}
	}

	/**
	 * Queries the favorites provider with the uuid appended to the path; any returned row means
	 * favorite. Any exception, including one from a detached fragment, yields false.
	 */
	public final boolean checkFavoriteStatus(String uuid) {
		boolean fav = false;
		try {
			ContentResolver contentResolver = getActivity()
					.getContentResolver();
			Cursor cursor = contentResolver.query(
					Uri.parse("content://com.synolix.radios/favorites/check/" + uuid), null,
					null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					fav = true;
				}
				cursor.close();
			}
		} catch (Exception e) {
		}
		return fav;
	}

	/**
	 * Stops when something is buffering, playing or paused, otherwise replays the most recent
	 * history entry. The stop request carries this fragment's hashCode in arg1.
	 */
	public void playStop() {
		if (mStatus == MediaService.MediaStatus.BUFFERING
				|| mStatus == MediaService.MediaStatus.PLAYING
				|| mStatus == MediaService.MediaStatus.PAUSED) {
			if (mService != null) {
				// stop playback
				Message msg = Message.obtain(null,
						MediaService.MSG_STOP, this.hashCode(), 0);
				try {
					mService.send(msg);
					if (!mDualView) {
						mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
						mSlidingPanel.setTouchEnabled(false);
					}
				} catch (RemoteException e) {
					// In this case, the service has crashed before we could
					// even do
					// anything with it; we can count on soon being
					// disconnected (and
					// then reconnected if it can be restarted) so there is no
					// need to
					// do anything here.
				}
				// Status becomes STOPPED locally even if the send failed, and the options menu is
				// rebuilt for the new state.
				mStatus = MediaService.MediaStatus.STOPPED;
				getActivity().supportInvalidateOptionsMenu();
			}
		} else {
			Context activity = getActivity();
			if (activity != null) {
				// history_last returns the last played entry with radio and favorite columns; a
				// non-null radio url wins, and the custom favorite is used only when the radio url
				// is null.
				Cursor cursor = activity
						.getContentResolver()
						.query(Uri.parse("content://com.synolix.radios/history_last"),
								new String[] {
										"radios.url as radiourl",
										"radios.uuid as radiouuid",
										"radios.title as radioname",
										"favorites.url as favurl",
										"favorites.title as favname",
										"favorites._id as favid" }, null,
								null, null);
				// Empty history leaves nothing to play, so the tap does nothing.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String radioUrl = cursor.getString(cursor
							.getColumnIndex("radiourl"));
					String favoriteUrl;
					if (radioUrl != null) {
						String uuid = cursor.getString(cursor
								.getColumnIndex("radiouuid"));
						String title = cursor.getString(cursor
								.getColumnIndex("radioname"));
						MediaService.play(activity.getApplicationContext(),
								radioUrl, title, uuid);
					} else if ((favoriteUrl = cursor.getString(cursor
							.getColumnIndex("favurl"))) != null) {
						String id = cursor.getString(cursor
								.getColumnIndex("favid"));
						String title = cursor.getString(cursor
								.getColumnIndex("favname"));
						MediaService.playCustomFavorite(
								activity.getApplicationContext(), favoriteUrl, title,
								id);
					}
				}
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Needs a connected service and an attached activity; without storage permission it returns,
	 * and a grant reported with request code 200 re-enters this method.
	 */
	public final void record() {
		if (mService == null)
			return;
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		// check permission
		if (!RuntimePermissions.checkStoragePermission(this, activity)) {
			return;
		}

		// 8 stops recording, 7 starts it
		Message msg = Message.obtain(null,
				recording ? MediaService.MSG_RECORDING_STOP
						: MediaService.MSG_RECORDING_START, this.hashCode(),
				0);
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			// In this case, the service has crashed before we could even do
			// anything with it; we can count on soon being disconnected (and
			// then reconnected if it can be restarted) so there is no need to
			// do anything here.
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.onair_btn_playstop:
			playStop();
			break;
		case R.id.onair_btn_record:
			record();
			break;
		// Logo and player image toggle the sliding panel between expanded and collapsed, only in
		// single-pane mode.
		case R.id.logoL:
		case R.id.img_player:
			if (!mDualView && mSlidingPanel != null) {
				if (mSlidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
					mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				} else {
					mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
				}
			}
			break;
		case R.id.onair_btn_sleep:
			// The picker opens only while something is active, starting at lastTime, or at
			// DEFAULT_SLEEP_VALUE when lastTime is 0.
			if (mStatus != MediaService.MediaStatus.STOPPED) {
				lastTime = lastTime != 0 ? lastTime : DEFAULT_SLEEP_VALUE;
				timePicker = TimePickerDialog.newInstance(this, lastTime, false);
				timePicker.setVibrate(false);
				timePicker.setCloseOnSingleTapMinute(false);
				// The timepicker tag lets onActivityCreated find and re-attach this dialog after
				// re-creation.
				timePicker
						.show(getActivity().getSupportFragmentManager(),
								"timepicker");
			}
			break;
		}
	}

	/**
	 * Sends the length to the service in seconds in arg1, so 20 minutes becomes 1200; lastTime
	 * only changes while connected.
	 */
	public void onSleepTimerValueChanged(int minutes) {
		if (mService != null) {
			Message msg = Message.obtain(null, MediaService.MSG_SET_SLEEPTIMER);
			lastTime = minutes;
			msg.arg1 = minutes * 60;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}

	}

	@Override
	public void onCancel(RadialPickerLayout view) {
		// Cancelling the picker sends 0 minutes.
		onSleepTimerValueChanged(0);
	}

	@Override
	public void onTimeSet(RadialPickerLayout view, int minutes) {
		if (mService != null) {
			Message msg = Message.obtain(null, MediaService.MSG_SET_SLEEPTIMER);
			lastTime = minutes;
			msg.arg1 = minutes * 60;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Records that storage permission was asked whatever the answer, then retries recording
		// only if the first result is a grant.
		switch (requestCode) {
			case 200:
				mPrefs.edit().putBoolean("asked_permission_storage", true).commit();
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					record();
				}
				break;
		}
	}
}
