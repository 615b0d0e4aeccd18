/*
 * Runs the app's main screen: a three-page tab pager holding the categories, favorites and
 * recordings fragments, plus a player strip that is a sliding-up panel unless the layout contains
 * a dual_view element. While resumed it binds to MediaService and registers clientMessenger, whose
 * ActivityHandler routes service messages through dispatchMessage into updatePlaybackState,
 * setMetadata and the progress bar. onPause unregisters, unbinds and resets the UI to stopped.
 * During playback a Timer runs ProgressTimerTask every 300 ms to request buffer progress. The
 * handler and the timer task each hold the activity in a field that is cleared under a lock on
 * teardown, so late messages or ticks do nothing.
 */
package com.synolix.radios.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ch.halcyon.squareprogressbar.SquareProgressBar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.synolix.radios.R;
import com.synolix.radios.adapters.PagerAdapter;
import com.synolix.radios.fragments.CategoriesFragment;
import com.synolix.radios.fragments.FavoritesFragment;
import com.synolix.radios.fragments.RecordingsFragment;
import com.synolix.radios.fragments.dialogs.WarningDialogFragment;
import com.synolix.radios.media.MediaService;
import com.synolix.radios.onboarding.OnboardingActivity;
import com.synolix.radios.provider.ImageProvider;
import com.synolix.radios.provider.Migration;
import com.synolix.radios.provider.SyncService;
import com.synolix.radios.util.DeepLinks;
import com.synolix.radios.util.SnackWrapper;
import com.synolix.radios.util.SystemBarTintManager;
import com.synolix.radios.util.Typefaces;
import com.synolix.radios.views.CustomViewPager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import radios.activities.onair.listeners.OnAirClickListener;
import radios.activities.onair.listeners.OnAirPanelSlideListener;

import net.ralrezo.nativeplayer.Player;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class OnAirActivity extends MainFragmentActivity {

	/**
	 * Reused buffer for resolving the action bar size attribute; actionBarHeight caches the result
	 * in pixels, with 0 meaning not yet computed.
	 */
	public TypedValue typedValue = new TypedValue();
	public int actionBarHeight;

	// ui
	public TabLayout tabLayout;
	public CustomViewPager pager;
	public PagerAdapter pagerAdapter;
	public List<Fragment> fragments;

	public SquareProgressBar progressBar;
	public TextView stationTitle;
	public TextView metadataText;
	public Toolbar toolbar;
	public ImageView favButton;
	public ImageView playStopButton;

	/**
	 * Static, so the warning dialog is shown at most once per process, even when the activity is
	 * recreated.
	 */
	public static boolean warningShown;

	public SlidingUpPanelLayout slidingLayout;
	/**
	 * True when the inflated layout has a dual_view element. In that case slidingLayout,
	 * playStopButton, progressBar and playerLayout are never assigned, so every use of them is
	 * guarded by !mDualView.
	 */
	public boolean mDualView = false;

	public boolean expanded;
	public View playerLayout;
	public ActionBar actionBar;

	public Messenger serviceMessenger = null;
	public SharedPreferences preferences = null;
	public boolean serviceBound;
	/**
	 * URL last passed to loadStationImage, kept so the same image is not loaded twice in a row.
	 */
	public String imageUrl = null;

	// playback state as reported by the service, 0 when idle
	public int playState = MediaService.MediaStatus.STOPPED;
	public String title = "";
	public String uuid = null;
	public boolean customFav = false;
	/**
	 * Page index to show on creation; -1 means none. Set to 1, the favorites page, when a
	 * favorites notification intent arrives.
	 */
	public int pendingItem = -1;

	/**
	 * Created in a field initializer with the no-argument Handler constructor, so it is bound to
	 * the looper of the thread that builds the activity, and service replies are handled on that
	 * thread.
	 */
	public final ActivityHandler activityHandler = new ActivityHandler(this);
	/**
	 * Passed as replyTo in register, unregister and progress-request messages so the service can
	 * answer into activityHandler.
	 */
	public final Messenger clientMessenger = new Messenger(activityHandler);

	public Fragment categoriesFragment = null;
	public Fragment favoritesFragment = null;
	public Fragment recordingsFragment = null;
	public int sdkVersion = android.os.Build.VERSION.SDK_INT;

	/**
	 * timer and progressTask are always created together and cleared together, so a non-null timer
	 * implies a non-null progressTask.
	 */
	public Timer timer = null;

	public ProgressTimerTask progressTask = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// hide the permanent menu key flag so the overflow menu is shown on affected devices
		if (isMenuWorkaroundRequired()) {
			// Reflection flips the ViewConfiguration flag for a permanent menu key to false. If
			// the field does not exist or cannot be written, the exception is swallowed and the
			// default menu behavior stays.
			try {
				final ViewConfiguration cfg = ViewConfiguration.get(this);
				final Field sHasPermanentMenuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
				if (sHasPermanentMenuKey != null) {
					sHasPermanentMenuKey.setAccessible(true);
					sHasPermanentMenuKey.setBoolean(cfg, false);
				}
			} catch (final IllegalAccessException e) {

			} catch (final NoSuchFieldException e) {

			}
		}

		// The data migration runs synchronously, before the superclass onCreate and before any
		// view or fragment is set up.
		final Migration migration = new Migration(getApplicationContext());
		if (migration.needsMigration()) {
			migration.migrate(getApplicationContext());
		}

		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// display onboarding the 1st time the app is used
		final boolean onboarding = preferences.getBoolean("onboarding", false);
		if (!onboarding) {
			startActivity(new Intent(this, OnboardingActivity.class));
		}

		setContentView(R.layout.activity_on_air);

		// The order of the add calls below fixes the page positions: 0 categories, 1 favorites, 2
		// recordings. tabIcons and the pendingItem value 1 rely on this order.
		fragments = new Vector<>();

		// get instances if available and make sure to align fragment with position in viewpager.fragments!
		if (savedInstanceState != null) {
			// Keys are the fragment class names, matching those used in onSaveInstanceState. A
			// missing key leaves the field null, so a new instance is created below.
			categoriesFragment = getSupportFragmentManager().getFragment(savedInstanceState, CategoriesFragment.class.getName());
			favoritesFragment = getSupportFragmentManager().getFragment(savedInstanceState, FavoritesFragment.class.getName());
			recordingsFragment = getSupportFragmentManager().getFragment(savedInstanceState, RecordingsFragment.class.getName());
		}

		mDualView = findViewById(R.id.dual_view) != null;

		if (categoriesFragment == null) {
			categoriesFragment = Fragment.instantiate(this, CategoriesFragment.class.getName());
		}

		fragments.add(categoriesFragment);

		if (favoritesFragment == null) {
			favoritesFragment = Fragment.instantiate(this, FavoritesFragment.class.getName());
		}

		fragments.add(favoritesFragment);

		if (recordingsFragment == null) {
			recordingsFragment = Fragment.instantiate(this, RecordingsFragment.class.getName());
		}

		fragments.add(recordingsFragment);

		// pager adapter
		pagerAdapter = new PagerAdapter(this, super.getSupportFragmentManager(), fragments);

		pager = findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		// With three pages, a limit of 2 keeps every fragment alive whichever page is current.
		pager.setOffscreenPageLimit(2);

		tabLayout = findViewById(R.id.indicator);
		tabLayout.setupWithViewPager(pager);

		// Replaces each tab's default view with an icon view. Passing first=true marks only
		// position 0 as selected.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			final TabLayout.Tab tab = tabLayout.getTabAt(i);
			tab.setCustomView(getTabView(tab.getPosition(), true));
		}

		if (pendingItem != -1) {
			setCurrentItem(pendingItem);
		} else {
			// The default_screen preference is stored as a string. With "1", for example, the
			// pager opens on favorites. A value that is not a number would throw from parseInt.
			setCurrentItem(Integer.parseInt(preferences.getString(
					"default_screen", "0")));
		}

		toolbar = findViewById(R.id.toolbar_main);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();

		stationTitle = findViewById(R.id.slide_station);
		metadataText = findViewById(R.id.slide_txt_metadata);
		favButton = findViewById(R.id.slide_btn_fav);

		// dragable panel
		if (!mDualView) {
			slidingLayout = findViewById(R.id.sliding_layout);
			// The panel starts collapsed and cannot be dragged; updatePlaybackState enables touch
			// once playback starts.
			collapsePanel();
			slidingLayout.setDragView(findViewById(R.id.dragable));
			// The collapsed panel is exactly one action bar tall.
			slidingLayout.setPanelHeight(getActionBarHeight());

			if (sdkVersion > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				SystemBarTintManager tintManager = new SystemBarTintManager(this);
				tintManager.setStatusBarTintEnabled(true);
				tintManager.setStatusBarTintResource(R.color.blue);
			}

			slidingLayout.setBackgroundResource(R.drawable.above_shadow);

			playerLayout = findViewById(R.id.lay_player);

			slidingLayout.addPanelSlideListener(new OnAirPanelSlideListener(this));

			playStopButton = findViewById(R.id.slide_btn_playstop);
			playStopButton.setImageResource(R.drawable.ic_play_blue);

			progressBar = findViewById(R.id.subi2);
			progressBar.setImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
			progressBar.setImage(R.drawable.ic_logo_blue_small);
			imageUrl = null;

			progressBar.setHoloColor(R.color.blue);
			progressBar.setProgress(0);
			progressBar.setWidth(2);
			progressBar.setOpacity(false, false);
		} else {
			// In dual view the favorite icon is refreshed only if playState is not the initial
			// STOPPED value.
			if (playState != MediaService.MediaStatus.STOPPED) {
				setFavIcon(isFavorite(uuid));
			}
		}

		stationTitle.setTypeface(Typefaces.get(OnAirActivity.this, null), Typeface.BOLD);
		metadataText.setTypeface(Typefaces.get(OnAirActivity.this, null), Typeface.BOLD);

		metadataText.setText("");
		stationTitle.setText("");

		final boolean noWarning = preferences.getBoolean("nowarning", false);
		// show warning when not disabled in preferences and when not
		// shown already
		if (!noWarning && !OnAirActivity.warningShown && !isFinishing()) {
			// The flag is set before the dialog is shown, so a recreation while the dialog is open
			// does not show it again.
			OnAirActivity.warningShown = true;
			WarningDialogFragment.show(getSupportFragmentManager());
		}

		final OnAirClickListener clickListener = new OnAirClickListener(this);

		if (!mDualView) {
			playStopButton.setOnClickListener(clickListener);
		}
		favButton.setOnClickListener(clickListener);

		// disable home button and action bar title
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);

		// sync stations
		if (savedInstanceState == null) {
			// Auto-sync runs only on a fresh start, not when the activity is recreated from saved
			// state.
			SyncService.autoSyncRadioDatabase(getApplicationContext());
		}

		final Intent intent = getIntent();
		if (intent != null && intent.getData() != null) {
			DeepLinks.handleDeepLink(getApplicationContext(), intent);
			// Clearing the intent stops the deep link from being handled again, and stops onResume
			// from reading its action.
			setIntent(null);
		}

		// Removes any stored upgrade_errors entry. commit writes synchronously.
		if (preferences.contains("upgrade_errors")) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.remove("upgrade_errors");
			editor.commit();
		}
	}

	/**
	 * True only below KitKat and when the manufacturer or device string matches one of two fixed
	 * values. onCreate, onKeyDown and onKeyUp all use this same test.
	 */
	public static boolean isMenuWorkaroundRequired() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
				&& ("LGE".equalsIgnoreCase(Build.MANUFACTURER) || "E6710".equalsIgnoreCase(Build.DEVICE));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		// Page 0 gets the full menu; every other page gets the basic one.
		if (getCurrentItem() == 0) {
			inflater.inflate(R.menu.menu, menu);
		} else {
			inflater.inflate(R.menu.menu_basic, menu);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back pops a fragment back-stack entry first and re-runs page 0's onResume, then
		// collapses an expanded panel, and only otherwise finishes.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			pagerAdapter.getItem(0).onResume();
		} else if (!mDualView
				&& (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)) {
			slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// option menu workaround on lower api
		if (keyCode == KeyEvent.KEYCODE_MENU && isMenuWorkaroundRequired()) {
			// On affected devices the menu key-down is consumed, so the paired key-up alone opens
			// the overflow menu.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, @NonNull final KeyEvent event) {
		// option menu workaround on lower api
		if (keyCode == KeyEvent.KEYCODE_MENU && isMenuWorkaroundRequired()) {
			openOptionsMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onNewIntent(final Intent intent) {
		// The new intent is stored first, so DeepLinks and the favorites check see it. It is then
		// cleared so onResume does not act on it a second time.
		setIntent(intent);
		super.onNewIntent(intent);

		if (intent != null) {
			DeepLinks.handleDeepLink(getApplicationContext(), intent);

			if ("com.synolix.radios.notif.fav".equals(intent.getAction())) {
				pendingItem = 1;
				pager.setCurrentItem(1, false);
			}
			setIntent(null);
		}
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the player's colors to match the saved panel state: blue background with white
		// text when expanded, transparent with black text otherwise.
		expanded = savedInstanceState.getBoolean("expanded");

		if (!mDualView) {
			if (expanded) {
				playerLayout.setBackgroundColor(getResources().getColor(R.color.blue));
				stationTitle.setTextColor(Color.WHITE);
				metadataText.setTextColor(Color.WHITE);
			} else {
				playerLayout.setBackgroundColor(Color.TRANSPARENT);
				stationTitle.setTextColor(Color.BLACK);
				metadataText.setTextColor(Color.BLACK);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Handles a favorites-notification intent delivered to a fresh launch. The intent is
		// cleared so later resumes stay on the page the user chooses.
		if ((getIntent() != null) && (getIntent().getAction() != null)
				&& "com.synolix.radios.notif.fav".equals(getIntent().getAction())) {
			pendingItem = 1;
			pager.setCurrentItem(1, false);
			setIntent(null);
		}

		// An expanded panel hides the play/stop button and uses the expanded color scheme.
		if (!mDualView &&
				(slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)) {
			playStopButton.setVisibility(View.GONE);
			stationTitle.setTextColor(Color.WHITE);
			metadataText.setTextColor(Color.WHITE);
			findViewById(R.id.lay_player).setBackgroundColor(
					getResources().getColor(R.color.blue));
		}

		// bind to MediaService
		bindMediaService();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// keep the fragment instances across recreation
		try {
			// A failure here is only logged; "expanded" is still saved below.
			getSupportFragmentManager().putFragment(outState, CategoriesFragment.class.getName(), categoriesFragment);
			getSupportFragmentManager().putFragment(outState, FavoritesFragment.class.getName(), favoritesFragment);
			getSupportFragmentManager().putFragment(outState, RecordingsFragment.class.getName(), recordingsFragment);
		} catch (Exception e) {
			e.printStackTrace();
		}
		outState.putBoolean("expanded", expanded);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Besides collapsing, the panel is locked against dragging until playback enables touch again.
	 */
	public final void collapsePanel() {
		if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
			slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		}
		slidingLayout.setTouchEnabled(false);
	}

	@Override
	public void onPause() {
		super.onPause();

		// stop progress timertask
		if (timer != null) {
			// The task is cancelled and detached from the activity before the timer is cancelled
			// and purged. A tick already running therefore sees a null activity and sends nothing.
			progressTask.cancel();
			ProgressTimerTask.clearActivity(progressTask);
			progressTask = null;
			timer.cancel();
			timer.purge();
			timer = null;
		}

		// Unregistering must be sent before unbinding while serviceMessenger still works. A
		// RemoteException is only logged and the unbind still happens.
		if (serviceBound) {
			if (serviceMessenger != null) {
				try {
					// unregister this client at the service
					final Message unregisterMessage = Message.obtain(null, MediaService.MSG_UNREGISTER_CLIENT);
					unregisterMessage.replyTo = clientMessenger;
					serviceMessenger.send(unregisterMessage);
				} catch (final RemoteException e) {
					e.printStackTrace();
				}
			}
			//unbind
			getApplicationContext().unbindService(serviceConnection);
			serviceBound = false;
		}
		// Resets the UI to idle while unbound. After the next onResume rebinds, the service's
		// status messages restore it.
		updatePlaybackState(MediaService.MediaStatus.STOPPED, null);
	}

	@Override
	public void onDestroy() {
		// Stop progress timer task
		if (timer != null) {
			progressTask.cancel();
			ProgressTimerTask.clearActivity(progressTask);
			progressTask = null;
			timer.cancel();
			timer.purge();
			timer = null;
		}
		// Pending messages are dropped, and the activity reference is cleared under the same lock
		// handleMessage reads it with, so any later message falls through to Handler's default
		// handling.
		activityHandler.removeCallbacksAndMessages(null);
		synchronized (activityHandler) {
			activityHandler.activity = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				return true;
			case R.id.preferences:
				startActivity(new Intent(OnAirActivity.this, PreferencesActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public int getCurrentItem() {
		return pager.getCurrentItem();
	}

	public View getTabView(int position, boolean first) {
		View view = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
		ImageView tabImage = view.findViewById(R.id.imgv_tab_icon);
		// position indexes tabIcons directly, so it must be 0 to 2.
		tabImage.setImageResource(tabIcons[position]);
		if ((position == 0) && (first)) {
			tabImage.setSelected(true);
		}
		return view;
	}

	public void setCurrentItem(int i){
		pager.setCurrentItem(i, true);
	}

	/**
	 * Icon selectors in page order, matching the fragment order built in onCreate.
	 */
	public int[] tabIcons = {
			R.drawable.selector_tab_1,
			R.drawable.selector_tab_2,
			R.drawable.selector_tab_3
	};

	/**
	 * Deletes the favorite row through the provider URI favorites/deleteuuid/ followed by the
	 * given uuid.
	 */
	public void delFav(String uuid) {
		getContentResolver().delete(
				Uri.parse("content://com.synolix.radios/favorites/" + "deleteuuid/" + uuid), null, null);
	}

	/**
	 * Binds the MediaService instance.
	 */
	public void bindMediaService() {
		final Intent service = new Intent(this, MediaService.class);
		// Flags 0 means no BIND_AUTO_CREATE: the connection is only delivered while the service
		// already exists. serviceBound is set to true whatever bindService returns.
		getApplicationContext().bindService(service, serviceConnection, 0);
		serviceBound = true;
	}

	public int getActionBarHeight() {
		// Computed once and then cached. For example, a theme size of 56dp on a screen with
		// density 2.0 gives 112 pixels.
		if (actionBarHeight != 0) {
			return actionBarHeight;
		}
		getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
		actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources()
				.getDisplayMetrics());
		return actionBarHeight;
	}

	public final boolean isFavorite(final String uuid) {
		boolean favorite = false;
		// customFav marks the current station as a favorite without querying the provider.
		if (customFav) {
			favorite = true;
		} else {
			// A null or empty uuid is never a favorite. Otherwise any row returned by the check
			// URI means favorite, and any exception during the query yields false.
			if ((uuid != null) && !("").equals(uuid)) {
				try {
					final Cursor c = getContentResolver().query(Uri.parse("content://com.synolix.radios/favorites/" + "check/" + uuid), null,
							null, null, null);
					if (c != null) {
						favorite = c.getCount() > 0;
						try {
							c.close();
						} catch (Exception e) {

						}
					}
				} catch (Exception e) {

				}
			}
		}
		return favorite;
	}

	public final void setFavIcon(final boolean isFav) {
		if (isFav) {
			favButton.setImageResource(R.drawable.ic_fav_white_selected);
		} else {
			favButton.setImageResource(R.drawable.ic_fav_white);
		}
		favButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Null or empty metadata hides the text view, and any other value shows it. setSelected(true)
	 * lets marquee-ellipsized text scroll.
	 */
	public final void setMetadata(String metadata) {
		if ((metadata == null) || (metadata.length() == 0)) {
			metadataText.setVisibility(View.GONE);
			metadataText.setText("");
		} else {
			metadataText.setVisibility(View.VISIBLE);
			metadataText.setText(metadata);
			metadataText.setSelected(true);
		}
	}

	public final void loadStationImage(final String iconUrl) {
		// Returns early when the URL matches the one already shown, including null after null, so
		// repeated status updates do not reload the image.
		if (((iconUrl != null) && iconUrl.equals(imageUrl))
				|| ((iconUrl == null) && (imageUrl == null))) {
			return;
		}
		// A null URL resets the progress ring and shows the bundled logo.
		if (iconUrl == null) {
			progressBar.setProgress(0);
			progressBar.setImage(R.drawable.ic_logo_blue_small);
		} else {
			ImageProvider.getInstance(this).loadResizedImage(iconUrl, progressBar.getImageView(),
					R.drawable.ic_logo_blue_small);
		}
		imageUrl = iconUrl;
	}

	// state 0: idle; 1: playing without metadata yet; 2: metadata in the bundle
	public final void updatePlaybackState(final int state, final Bundle data) {
		// A repeated STOPPED report does nothing, so onPause and onServiceDisconnected can call
		// this freely. Any state other than STOPPED reads data, so a null bundle is allowed only
		// with STOPPED.
		if ((playState == MediaService.MediaStatus.STOPPED) && (state == MediaService.MediaStatus.STOPPED)) {
			return;
		}
		playState = state;
		// Stopping clears the title and metadata, collapses and locks the panel, resets the
		// button, progress ring and image, and stops the progress timer.
		if (state == MediaService.MediaStatus.STOPPED) {
			title = "";
			setMetadata(null);
			favButton.setImageResource(R.drawable.ic_fav_white);
			if (!mDualView) {
				collapsePanel();
				playStopButton.setImageResource(R.drawable.ic_play_blue);
				progressBar.setProgress(0);
				loadStationImage(null);
				if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
					progressBar.setVisibility(View.GONE);
				}
				// Stop progress timer task
				if (timer != null) {
					progressTask.cancel();
					ProgressTimerTask.clearActivity(progressTask);
					progressTask = null;
					timer.cancel();
					timer.purge();
					timer = null;
				}
				// Reset white star
				favButton.setImageResource(R.drawable.ic_fav_white);
				if (slidingLayout != null) {
					if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
						favButton.setVisibility(View.VISIBLE);
					}
				}
			} else {
				favButton.setImageResource(R.drawable.ic_logo_white);
			}
		} else {
			// The uuid, custom_fav and title are taken from the status bundle on every non-stopped
			// update.
			uuid = data.getString("uuid");
			customFav = data.getBoolean("custom_fav");
			title = data.getString("title");

			if (!mDualView) {
				slidingLayout.setTouchEnabled(true);
				playStopButton.setImageResource(R.drawable.ic_stop_blue);
				// Start progress timer task
				if (timer == null) {
					// The timer starts only if none is running, so repeated status updates do not
					// stack timers. The first request fires immediately, then one every 300 ms.
					timer = new Timer();
					progressTask = new ProgressTimerTask(
							OnAirActivity.this);
					timer.scheduleAtFixedRate(progressTask, 0, 300);
				}
				// The station image is loaded from the uuid value; loadStationImage skips the load
				// if it equals the previous value.
				loadStationImage(uuid);

				if (slidingLayout != null) {
					if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
						progressBar.setVisibility(View.GONE);
						setFavIcon(customFav || isFavorite(uuid));
					} else {
						playStopButton.setVisibility(View.VISIBLE);
					}
				}
			}

			// show favorite icon always in dual pane (even if not expanded)
			if (((slidingLayout != null) && (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED))
					|| mDualView) {
				// The favorite icon is refreshed when the panel is expanded, and always in dual
				// view.
				if (!mDualView) {
					progressBar.setVisibility(View.GONE);
				}
				setFavIcon(customFav || isFavorite(uuid));
			}

			// State 1 clears the metadata; state 2 shows the bundle's metadata string. Any other
			// state leaves the metadata unchanged.
			if (state == 1) {
				setMetadata(null);
			} else if (state == 2) {
				setMetadata(data.getString("metadata"));
			}
		}
		// After a stop the title has been reset to an empty string, so the title view is cleared
		// as well.
		stationTitle.setText(title);
	}

	/**
	 * Returns false for an unknown message type, so ActivityHandler passes it to Handler's default
	 * handling.
	 */
	public static boolean dispatchMessage(final OnAirActivity activity, final Message msg) {
		boolean ret = true;

		// A status message missing "status" is read as 0. A buffer message carries the progress
		// value in arg1. A playback error shows a snackbar only for an unavailable stream, and
		// only if the content view exists.
		switch (msg.what) {
			case MediaService.MSG_PLAYBACK_STATUS: // playback state
				final Bundle data = msg.getData();
				activity.updatePlaybackState(data.getInt("status", 0), data);
				break;
			case MediaService.MSG_GET_BUFFER: // progress
				if (!activity.mDualView) {
					activity.progressBar.setProgress(msg.arg1);
				}
				break;
			case MediaService.MSG_ICY_META: // metadata
				final Bundle metaData = msg.getData();
				activity.setMetadata(metaData.getString("metadata"));
				break;
			case MediaService.MSG_PLAYBACK_ERROR: // stream error
				if (msg.arg1 == Player.ERROR_STREAM_UNAVAILABLE) {
					final View view = activity.findViewById(R.id.linlay_content);
					if (view != null) {
						SnackWrapper.snack(activity, R.string.unavailable_stream, Snackbar.LENGTH_SHORT, view);
					}
				}
				break;
			default:
				ret = false;
				break;
		}
		return ret;
	}

	/**
	 * Static with an explicit activity field, so the reference can be cleared in onDestroy. Reads
	 * and writes of the field lock on the handler.
	 */
	public static class ActivityHandler extends Handler {

		public OnAirActivity activity;

		public ActivityHandler(final OnAirActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(final Message msg) {
			// The reference is copied under the lock, then used outside it, so onDestroy clearing
			// the field cannot change it in the middle of dispatch.
			OnAirActivity activity = null;
			synchronized (this) {
				activity = this.activity;
			}
			if (activity != null) {
				if (!OnAirActivity.dispatchMessage(activity, msg)) {
					super.handleMessage(msg);
				}
			} else {
				super.handleMessage(msg);
			}
		}
	}

	public ServiceConnection serviceConnection = new ServiceConnection() {

		/**
		 * Called by the system when a service is bound to the activity.
		 */
		@Override
		public void onServiceConnected(final ComponentName className,
									   final IBinder iBinder) {
			// Once bound, the binder is wrapped as a Messenger, and this client registers with
			// clientMessenger as replyTo so the service can push status, buffer, metadata and
			// error messages back.
			serviceMessenger = new Messenger(iBinder);

			try {
				// register this client at the service
				final Message msg = Message.obtain(null, MediaService.MSG_REGISTER_CLIENT);
				msg.replyTo = clientMessenger;
				serviceMessenger.send(msg);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Called by the system when a service is unbound from the activity or when it crashes.
		 */
		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			// On disconnect the UI is reset to stopped and a new bind is requested. That bind,
			// without auto-create, connects again only when the service exists.
			serviceMessenger = null;
			serviceBound = false;
			updatePlaybackState(MediaService.MediaStatus.STOPPED, null);

			bindMediaService();
		}
	};

	/**
	 * Runs on the Timer's own thread. It only sends messages, and leaves all view updates to the
	 * handler.
	 */
	public static class ProgressTimerTask extends TimerTask {

		/** The activity reference which data shall be send to. */
		public OnAirActivity activity;

		/**
		 * @param activity
		 *            The activity reference which data shall be send to
		 */
		public ProgressTimerTask(final OnAirActivity activity) {
			this.activity = activity;
		}

		/**
		 * Clears the activity reference.
		 *
		 * @param task
		 *            The timer task
		 */
		public static void clearActivity(final ProgressTimerTask task) {
			// Clearing under the task's lock matches the locked read in run.
			synchronized (task) {
				task.activity = null;
			}
		}

		@Override
		public void run() {
			OnAirActivity current;
			synchronized (this) {
				current = activity;
			}
			// Nothing is sent before the service is connected or after the activity is cleared.
			// The message carries the activity's hashCode as arg1, and send failures are ignored.
			if ((current != null) && (current.serviceMessenger != null)) {
				// request a progress update from the service
				final Message msg = Message.obtain(null, MediaService.MSG_GET_BUFFER,
						current.hashCode(), 0);
				msg.replyTo = current.clientMessenger;
				try {
					current.serviceMessenger.send(msg);
				} catch (final Exception e) {
					// Nothing to do
				}
			}
		}
	}
}
