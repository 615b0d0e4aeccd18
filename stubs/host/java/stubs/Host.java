// Stand-in for what Android's system does with the app's services, which Robolectric only records:
// it keeps one MediaService and one SyncService running, hands MediaService's binder to bindService,
// delivers each startService intent to its service and runs the main looper meanwhile.
package stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.media.MediaService;
import com.synolix.radios.provider.RadioDatabaseHelper;
import com.synolix.radios.provider.RadioProvider;
import com.synolix.radios.provider.SyncService;
import com.synolix.radios.widgets.AppWidgetLarge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class Host {

	public static MediaService mediaService;
	public static SyncService syncService;
	public static int startId = 0;

	public static void start() throws Exception {
		StubServer.start();
		// frames follow the clock that run() moves, so an endless view animation does not hold the looper
		ShadowChoreographer.setPaused(true);
		// static state as a new process has it
		MediaService.serviceStopped = false;
		MediaService.serviceHandler = null;
		OnAirActivity.warningShown = false;
		SyncService.isRunning = false;
		AppWidgetLarge.instance = null;
		// no snack of an earlier test left current (the manager is a package-private singleton)
		Field snackbarManager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
				.getDeclaredField("snackbarManager");
		snackbarManager.setAccessible(true);
		snackbarManager.set(null, null);
		// a new database, and the provider on it (Robolectric made the provider before this test began)
		if (RadioDatabaseHelper.instance != null)
			RadioDatabaseHelper.instance.close();
		RadioDatabaseHelper.instance = null;
		Robolectric.setupContentProvider(RadioProvider.class, RadioProvider.AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		mediaService = Robolectric.buildService(MediaService.class).create().get();
		// Both services exist from the start here, while Android creates a service only when it is
		// first started or bound.
		syncService = Robolectric.buildService(SyncService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
				mediaService.onBind(new Intent(app, MediaService.class)));
	}

	// ends the services and their players, as the end of the process would
	public static void stop() {
		mediaService.stopPlayer();
		mediaService.onDestroy();
		syncService.onDestroy();
	}

	// a service that stopped itself after playback (stopPlayback) is destroyed, as the app binds without
	// BIND_AUTO_CREATE; the next intent creates it anew and its bound clients are connected to the new binder
	public static void recreateMediaService() {
		Application app = RuntimeEnvironment.getApplication();
		mediaService.onDestroy();
		mediaService = Robolectric.buildService(MediaService.class).create().get();
		ComponentName name = new ComponentName(app, MediaService.class);
		IBinder binder = mediaService.onBind(new Intent(app, MediaService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
			connection.onServiceConnected(name, binder);
	}

	// delivers the started services' intents and runs the main looper for about ms milliseconds
	public static void run(long ms) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + ms;
		do {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// Robolectric records the app's bindService intent (no extras) with the started ones; a bind
				// without BIND_AUTO_CREATE starts nothing
				if (intent.getExtras() == null && MediaService.class.getName().equals(intent.getComponent().getClassName()))
					continue;
				if (MediaService.class.getName().equals(intent.getComponent().getClassName()) && MediaService.serviceStopped
						&& shadowOf(mediaService).isStoppedBySelf())
					recreateMediaService();
				// Any started intent not for MediaService goes to SyncService here, while Android
				// starts the component the intent names.
				Service service = MediaService.class.getName().equals(intent.getComponent().getClassName())
						? mediaService : syncService;
				service.onStartCommand(intent, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}
}
