/*
 * Builds the settings screen from radio_prefs and shows WiFi and mobile data usage, first from
 * stored counters and then refreshed from MediaService. The fragment binds to the service on
 * attach, sends MSG_DATACOUNTERS with replyMessenger once connected, and MessageHandler turns the
 * reply into megabytes and rewrites the counter title. The reset preference asks the service to
 * clear its counters, falling back to zeroing the stored values locally when the service is
 * unreachable. Mobile-data and default-screen choices are also copied into the separate
 * prefs_mobile_data file.
 */
package com.synolix.radios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.synolix.radios.R;
import com.synolix.radios.activities.AboutActivity;
import com.synolix.radios.media.MediaService;
import com.synolix.radios.onboarding.OnboardingActivity;

public class PrefsFragment extends PreferenceFragment {
	public Messenger mService = null;
	public Messenger replyMessenger;
	public SharedPreferences prefs = null;
	public Preference resetPref = null;
	public Preference dataCountersPref = null;
	public Preference aboutPref = null;
	public Preference onboardingPref = null;
	public CheckBoxPreference mobileDataPref = null;
	/**
	 * Counters are divided by 1024 for display, so a stored 2048 shows as 2.00MB.
	 */
	public float wifiMb = 0;
	public float mobileMb = 0;
	public Preference.OnPreferenceClickListener resetClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Sends clear=true so the service resets its counters; the reply arrives on
			// MessageHandler and updates the title. A failed send or no connection falls back to
			// resetDataCounters.
			if (mService != null) {
				try {
					// ask the service for the data counters and clear them
					Bundle out = new Bundle();
					Message msg = Message
							.obtain(null, MediaService.MSG_DATACOUNTERS);
					out.putBoolean("clear", true);
					msg.replyTo = replyMessenger;
					msg.setData(out);
					mService.send(msg);
				} catch (Exception e) {
					resetDataCounters(PrefsFragment.this);
				}
			} else {
				resetDataCounters(PrefsFragment.this);
			}
			return true;
		}

	};
	public ListPreference defaultScreenPref;

	/**
	 * Zeroes both stored counters and the displayed values, then refreshes the title; prefs must
	 * already be loaded by onActivityCreated.
	 */
	public static void resetDataCounters(PrefsFragment fragment) {
		SharedPreferences.Editor edit = fragment.prefs.edit();
		edit.putInt("datacount_wifi", 0);
		edit.putInt("datacount_3g", 0);
		edit.commit();
		fragment.wifiMb = 0;
		fragment.mobileMb = 0;
		fragment.updateDataCounterTitle();
	}

	public Preference.OnPreferenceClickListener aboutClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			startActivity(new Intent(getActivity(), AboutActivity.class));
			return true;
		}

	};

	public Preference.OnPreferenceClickListener onboardingClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			startActivity(new Intent(getActivity(), OnboardingActivity.class));
			return true;
		}

	};

	public boolean bound;
	public boolean serviceConnected;

	/**
	 * Inner, non-static handler so it can write the counter fields of this fragment directly.
	 */
	@SuppressLint("HandlerLeak")
	public class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MediaService.MSG_DATACOUNTERS:
				// data counters reply
				wifiMb = msg.arg1 / 1024f;
				mobileMb = msg.arg2 / 1024f;
				updateDataCounterTitle();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
		addPreferencesFromResource(R.xml.radio_prefs);
		resetPref = findPreference("reset_datacounters");
		dataCountersPref = findPreference("datacounters");
		aboutPref = findPreference("about");
		onboardingPref = findPreference("onBoarding");

		defaultScreenPref = (ListPreference) findPreference("default_screen");
		// The list's default is taken from the current stored value, 0 if unset.
		defaultScreenPref.setDefaultValue(prefs.getString("default_screen",
				Integer.toString(0)));

		aboutPref.setOnPreferenceClickListener(aboutClickListener);
		onboardingPref.setOnPreferenceClickListener(onboardingClickListener);
		try {
			// Stored counters are used only while no service reply has set the fields; if both are
			// genuinely zero they are simply read again from prefs.
			if (wifiMb == 0 && mobileMb == 0) {
				wifiMb = prefs.getInt("datacount_wifi", 0) / 1024.0f;
				mobileMb = prefs.getInt("datacount_3g", 0) / 1024.0f;
			}
			// String.format uses the default locale, so the decimal separator may be a comma.
			String dataCountersTitle = "WiFi: " + String.format("%.2f", wifiMb)
					+ "MB / Mobile: " + String.format("%.2f", mobileMb) + "MB";
			dataCountersPref.setTitle(dataCountersTitle);
		} catch (Exception e) {

		}
		mobileDataPref = (CheckBoxPreference) findPreference("play_on_mobile_data");
		resetPref.setOnPreferenceClickListener(resetClickListener);
		mobileDataPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@SuppressLint("InlinedApi")
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Mirrors the checkbox into prefs_mobile_data with MODE_MULTI_PROCESS so
						// other processes reading that file see it; returning true lets the
						// default preferences store the value too.
						if (newValue.toString().equals("true")) {
							SharedPreferences prefs = getActivity()
									.getSharedPreferences(
											"prefs_mobile_data",
											android.content.Context.MODE_MULTI_PROCESS);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("play_on_mobile_data", true);
							editor.commit();
						} else {
							SharedPreferences sharedPrefs = getActivity()
									.getSharedPreferences(
											"prefs_mobile_data",
											android.content.Context.MODE_MULTI_PROCESS);
							SharedPreferences.Editor editor = sharedPrefs.edit();
							editor.putBoolean("play_on_mobile_data", false);
							editor.commit();
						}
						return true;
					}

				});

		defaultScreenPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public SharedPreferences prefs;

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The chosen screen is written to prefs_mobile_data as well as saved by
						// the preference itself.
						prefs = getActivity().getSharedPreferences(
								"prefs_mobile_data",
								android.content.Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("default_screen", (String) newValue);
						editor.commit();
						return true;
					}

				});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The reply messenger exists before binding, so onServiceConnected can attach it to its
		// request.
		replyMessenger = new Messenger(new MessageHandler());
		bindMediaService(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Activity activity = getActivity();
		if (bound) {
			// Detach existing connection.
			activity.getApplicationContext().unbindService(serviceConnection);
			bound = false;
		}
	}

	public void bindMediaService(Activity activity) {
		if (activity == null)
			return;
		// Establish a connection with the service.
		activity.getApplicationContext().bindService(
				new Intent(getActivity(), MediaService.class),
				serviceConnection, 0);
		bound = true;
	}

	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = new Messenger(service);
			try {
				// request the current data counters
				Message msg = Message
						.obtain(null, MediaService.MSG_DATACOUNTERS);
				msg.replyTo = replyMessenger;
				mService.send(msg);
			} catch (RemoteException e) {

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			bound = false;
			serviceConnected = false;
			// Rebinds right away so counters can be refreshed when the service returns.
			bindMediaService(getActivity());
		}
	};

	/**
	 * Same title format as onActivityCreated; does nothing while dataCountersPref is still null.
	 */
	public final void updateDataCounterTitle() {
		try {
			if (dataCountersPref != null)
				dataCountersPref.setTitle("WiFi: "
						+ String.format("%.2f", wifiMb) + "MB / Mobile: "
						+ String.format("%.2f", mobileMb) + "MB");
		} catch (Exception e) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
