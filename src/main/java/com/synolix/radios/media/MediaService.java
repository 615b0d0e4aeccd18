/*
 * Plays internet radio streams through a native Player and keeps each control surface in step:
 * bound clients, the app widget, the foreground notification and the lock-screen remote control
 * client. Commands come in from startService intents, broadcast receivers (notification buttons,
 * widget, headset), bound clients through the Messenger, player callbacks and audio focus changes.
 * Each one is queued as a Message on the static serviceHandler: arg1 names the command, arg2
 * carries an int and obj an Intent. onHandleIntent then runs them one at a time on a single
 * HandlerThread, where most state changes happen. The static serviceLock guards threadRunning,
 * serviceStopped and the creation of the thread; once stopPlayback sets serviceStopped, later
 * posts are dropped until a new play command starts a thread. Artwork is loaded with Picasso on
 * the main thread and handed back to the service thread as MSG_DOWNLOAD_BITMAP messages.
 */
package com.synolix.radios.media;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.TypedValue;

import com.synolix.radios.R;
import com.synolix.radios.RemoteControlClientCompat;
import com.synolix.radios.RemoteControlHelper;
import com.synolix.radios.provider.ImageProvider;
import com.synolix.radios.provider.SyncService;
import com.synolix.radios.util.AnalyticsHelper;
import com.synolix.radios.util.DeepLinks;
import com.synolix.radios.util.ProviderPreferences;
import com.synolix.radios.widgets.AppWidgetLarge;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import net.ralrezo.nativeplayer.Player;

/**
 * Implements the native player's callback interface and MusicFocusable; each callback only queues
 * a message, so the actual state change happens on the service thread in onHandleIntent.
 */
public class MediaService extends Service
        implements Player.PlayerCallback, MusicFocusable
{
    /**
     * Cap on automatic reconnects after a player error. Eight errors within the reset window are
     * retried; the ninth increments retryCount to 9, which exceeds this cap, so the error goes to
     * clients and playback stops.
     */
    public static final int MAX_RETRIES = 8;
    /**
     * Delay in milliseconds before retryRunnable queues a "continue" with the retry flag set.
     */
    public static final int RETRY_INTERVAL = 2000;
    /**
     * 300000 ms, which is five minutes. If the last retry happened longer ago than this,
     * retryCount drops to 0 before the new error is counted, so isolated errors spread over a long
     * session never use up the cap.
     */
    public static final long RETRIES_RESET_INTERVAL = 300000;

    /**
     * Action strings handled by commandReceiver, which is registered in onCreate for the first
     * three. WIDGET_PLAYLAST is instead compared with the action of a play intent, to replay the
     * most recent history entry.
     */
    public static final String SERVICE_ACTION_PLAYPAUSE = "com.synolix.radios.notification.playpause";
    public static final String SERVICE_ACTION_STOP = "com.synolix.radios.notification.stop";
    public static final String SERVICE_ACTION_WIDGETUPDATE = "com.synolix.radios.widgetupdate";
    public static final String SERVICE_ACTION_WIDGET_PLAYLAST = "com.synolix.radios.widgetplaylast";

    /**
     * Values of the "source" extra of a play intent, stored in radioSource and passed to
     * analytics. RADIO_SOURCES is index-aligned with them, so RADIO_SOURCE_SEARCH (4) maps to
     * "search". The recordings source is excluded from radio event tracking.
     */
    public static final int RADIO_SOURCE_LIST = 0;
    public static final int RADIO_SOURCE_FAVORITES = 1;
    public static final int RADIO_SOURCE_CUSTOM_FAVORITE = 2;
    public static final int RADIO_SOURCE_DEEPLINK = 3;
    public static final int RADIO_SOURCE_SEARCH = 4;
    public static final int RADIO_SOURCE_LAST_PLAYED = 5;
    public static final int RADIO_SOURCE_RECORDINGS = 6;
    public static final String[] RADIO_SOURCES = {"list", "favorites", "custom favorites", "deeplink", "search", "last played", "recordings"};

    /**
     * Starts without focus, so the first play must obtain it through requestAudioFocus. The player
     * is started only when this is not NoFocusNoDuck.
     */
    public AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    /**
     * Snapshot of playbackStatus taken in onLostAudioFocus. onGainedAudioFocus reads it to decide
     * between resuming and only refreshing the lock screen.
     */
    public int statusBeforeFocusLoss = MediaStatus.STOPPED;

    /**
     * Directory name, under the external storage root, where recording files are written.
     */
    public static final String RECORDINGS_FOLDER = "greekradios";

    /**
     * Volume handed to every new Player and restored after ducking, which uses a fixed 50 instead.
     * onCreate overrides this initial value with 100; a play intent's "volume" extra or
     * MSG_SET_VOLUME can change it later.
     */
    public int volume = 50;

    /**
     * Static, so the values outlive a single service instance. threadRunning means a handler
     * thread exists for playback. serviceStopped makes sendToServiceHandler and the artwork
     * callbacks drop messages. Both are read and written only under serviceLock.
     */
    public static boolean threadRunning = false;
    public static boolean serviceStopped = false;
    public static final Object serviceLock = new Object();

    /**
     * Ensures startForeground is called only on the first play command this instance handles.
     */
    public boolean foregroundStarted = false;

    public AudioManager audioManager;
    public AudioFocusHelper audioFocusHelper = null;

    /**
     * The wake and wifi locks are created lazily in startPlayer and released by releaseWakeLock
     * and releaseWifiLock when the player stops.
     */
    public PowerManager powerManager = null;
    public PowerManager.WakeLock wakeLock = null;
    public WifiManager.WifiLock wifiLock = null;

    /**
     * Replaced by a new instance on every startPlayer and set to null by stopPlayer.
     * playbackStatus takes MediaStatus values.
     */
    public Player player = null;
    public int playbackStatus = MediaStatus.STOPPED;

    /**
     * retryCount counts player errors since the last reset. lastRetryTime is the wall-clock
     * millisecond time of the most recent scheduled retry.
     */
    public int retryCount = 0;
    public long lastRetryTime = 0;

    /**
     * State of the current station. streamUrl also serves as the duplicate check in the play
     * branch. A non-null favoriteId marks a custom favorite (sent as "custom_fav"), and radioUuid
     * is then null.
     */
    public int streamType = 0;
    public String streamUrl = "";
    public int radioId = 0;
    public String radioUuid = "";
    public String radioTitle = "";
    public String metadata = "";
    public String favoriteId = null;
    /**
     * -1 until a play intent supplies "source". A play intent without that extra, such as the one
     * built after a deep-link sync, also resets it to -1.
     */
    public int radioSource = -1;
    /**
     * radioEventTracking is true while an analytics radio event is open, so begin and end calls
     * stay paired. sessionStarted plays the same role for the analytics session, which
     * stopPlayback ends.
     */
    public boolean radioEventTracking = false;
    public boolean sessionStarted = false;

    // remote control
    public RemoteControlClientCompat remoteControlClient = null;

    // media button
    public ComponentName mediaButtonReceiver = null;

    // messenger //
    public ArrayList<Messenger> clients = new ArrayList<Messenger>();
    /**
     * The Messenger handed out by onBind. Its ClientHandler is built without a Looper while the
     * service object is constructed, so it runs on that thread's looper rather than on the
     * playback thread.
     */
    public final Messenger messenger = new Messenger(new ClientHandler());

    public ContentResolver contentResolver = null;
    public MediaNotification notification = null;
    /**
     * Shared widget instance. updateWidget and the metadata branch push state into it.
     */
    public final AppWidgetLarge appWidget = AppWidgetLarge.getInstance();

    // statistics
    public ConnectivityManager connectivityManager = null;
    /**
     * Accumulates streamed bytes per network type. netSource is re-detected on each startPlayer,
     * so bytes are charged to the network in use when that player started.
     */
    public DataCounterHelper dataCounter = null;
    public DataCounterHelper.NetSource netSource = DataCounterHelper.NetSource.NetWifi;

    // sleep timer
    public boolean sleepTimerEnabled = false;
    /**
     * Seconds left on the sleep timer. sleepTimerRunnable decrements it once per second while
     * sleepTimerEnabled is set.
     */
    public int sleepSeconds = 0;

    // recording
    public boolean recording = false;
    /**
     * Row id of the current recording in the recordings provider, with -1 meaning no row.
     * recordingPath is the output file, and recordingStartTime is set when the native player
     * reports status 19.
     */
    public long recordingId = -1;
    public String recordingPath = "";
    public long recordingStartTime = 0;
    /**
     * Set by updateRecordingLength, so stopPlayer does not write the length a second time after
     * status 20 has already saved it.
     */
    public boolean recordingSaved = false;

    /**
     * Soft references, so the VM may reclaim the artwork under memory pressure; every reader
     * checks get() for null. artworkLock guards swapping these references between the Picasso
     * callbacks on the main thread and readers on the service thread.
     */
    public SoftReference<Bitmap> bitmapSmall = null;
    public SoftReference<Bitmap> bitmapLarge = null;
    public final Object artworkLock = new Object();

    /**
     * Headset events only queue pause or continue commands. Whether they act at all depends on
     * preferences that default to false.
     */
    public final BroadcastReceiver headsetReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // ACTION_HEADSET_PLUG is sticky, so registering the receiver immediately delivers the
            // current plug state. Skipping that initial broadcast keeps registration from being
            // treated as a real plug or unplug.
            if (isInitialStickyBroadcast())
                return;

            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action))
            {
                // 0 means unplugged and 1 plugged; a missing extra yields -1 and matches neither
                // branch.
                int state = intent.getIntExtra("state", -1);
                // Pause only applies to BUFFERING or PLAYING, since isPlaying is true for those.
                if (state == 0 && MediaStatus.isPlaying(playbackStatus))
                {
                    // Headset unplugged
                    if (ProviderPreferences.getBoolean(contentResolver, "pause_on_headset", false))
                    {
                        sendToServiceHandler(MSG_THREAD_COMMAND, new Intent().putExtra("cmd", "pause"));
                    }
                }
                else if (state == 1 && playbackStatus == MediaStatus.PAUSED)
                {
                    // Headset plugged
                    if (ProviderPreferences.getBoolean(contentResolver, "resume_on_headset", false))
                    {
                        sendToServiceHandler(MSG_THREAD_COMMAND, new Intent().putExtra("cmd", "continue"));
                    }
                }
            }
            else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
            {
                // Unpluged headset
                if (MediaStatus.isPlaying(playbackStatus))
                {
                    if (ProviderPreferences.getBoolean(contentResolver, "pause_on_headset", false))
                    {
                        sendToServiceHandler(MSG_THREAD_COMMAND, new Intent().putExtra("cmd", "pause"));
                    }
                }
            }
        }
    };

    /**
     * waitingForSync is true while a deep-link UUID was not found and a database sync is pending.
     * syncReceiverRegistered tracks the dynamic registration, so every unregister path checks it
     * first and never unregisters twice.
     */
    public boolean waitingForSync = false;
    public boolean syncReceiverRegistered = false;
    public BroadcastReceiver syncReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Passes the sync-finished broadcast, with its extras, to the service thread as
            // MSG_DEEPLINK_SYNCPLAY.
            sendToServiceHandler(MSG_DEEPLINK_SYNCPLAY, intent);
        }
    };

    public static class MediaStatus
    {
        public final static int STOPPED = 0;
        public final static int BUFFERING = 1;
        public final static int PLAYING = 2;
        public final static int PAUSED = 3;

        public static boolean isPlaying(int status)
        {
            // True for BUFFERING and PLAYING, and also for any unknown int, since only STOPPED and
            // PAUSED are excluded.
            return (status != MediaStatus.STOPPED && status != MediaStatus.PAUSED);
        }
    }

    public enum AudioFocus
    {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused           // we have full audio focus
    }

    public final BroadcastReceiver commandReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String cmd = intent.getStringExtra("cmd");

            log(MediaService.this, "mIntentReceiver onReceive() with cmd=" + cmd);

            // A widget refresh is served even when no playback thread exists, so the widget can
            // draw the stopped state.
            if (SERVICE_ACTION_WIDGETUPDATE.equals(action))
            {
                updateWidget();
            }
            else
            {
                boolean running = false;
                synchronized (serviceLock)
                {
                    running = threadRunning;
                }

                // Without a playback thread the notification buttons have nothing to control. The
                // notification is cleared, the widget redrawn and the service stopped, instead of
                // queuing a command that would be dropped.
                if (!running)
                {
                    if (notification != null)
                        notification.cancel();

                    updateWidget();
                    stopSelf();

                    return;
                }

                if (SERVICE_ACTION_PLAYPAUSE.equals(action))
                {
                    sendToServiceHandler(MSG_THREAD_COMMAND, new Intent().putExtra("cmd", "playpause"));
                }
                else if (SERVICE_ACTION_STOP.equals(action))
                {
                    sendToServiceHandler(MSG_THREAD_COMMAND, new Intent().putExtra("cmd", "stop"));
                }
            }
        }
    };

    /**
     * Discards text and only calls trace(), so log calls produce no output, though their argument
     * strings are still built.
     */
    public static void log(MediaService service, String text)
    {
        service.trace();
    }

    /**
     * Reassigned each time onStartCommand starts a new handler thread. Static, so
     * sendToServiceHandler can be called without an instance.
     */
    public static ServiceHandler serviceHandler = null;

    @SuppressLint("HandlerLeak")
    @SuppressWarnings("deprecation")
    public final class ServiceHandler extends Handler
    {
        public ServiceHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // arg1 carries the command code, arg2 an int argument and obj an optional Intent;
            // Message.what is left unused.
            onHandleIntent((Intent) msg.obj, msg.arg1, msg.arg2);
        }
    }

    @SuppressLint("HandlerLeak")
    public class ClientHandler extends Handler
    {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg)
        {
            Messenger client_messenger = msg.replyTo;

            switch (msg.what)
            {
                // A newly registered client immediately gets a full status snapshot, including
                // volume, so its UI starts in step. Registering the same Messenger twice stores it
                // twice, and one unregister removes only one copy.
                case MSG_REGISTER_CLIENT:
                    clients.add(msg.replyTo);
                    sendStatusToClient(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    clients.remove(msg.replyTo);
                    break;
                // Answered directly on this handler's thread instead of going through the service
                // thread. The reply carries 0 when no player exists.
                case MSG_GET_BUFFER:
                    Message resp = Message.obtain();
                    resp.what = MSG_GET_BUFFER;
                    resp.arg1 = (player != null ? player.nativeGetBuffer() : 0);
                    try
                    {
                        client_messenger.send(resp);
                    }
                    catch (RemoteException e)
                    {
                    }
                    break;
                // A "clear" flag in the request bundle resets the counters before they are read.
                // The reply puts wifi bytes in arg1 and mobile bytes in arg2.
                case MSG_DATACOUNTERS:
                    Message countersResp = Message.obtain();
                    countersResp.what = MSG_DATACOUNTERS;
                    Bundle data = msg.getData();
                    if (data != null)
                    {
                        boolean clear = data.getBoolean("clear", false);
                        if (clear)
                        {
                            dataCounter.clearData(contentResolver);
                        }
                    }
                    countersResp.arg1 = dataCounter.getWifiData();
                    countersResp.arg2 = dataCounter.get3gData();
                    try
                    {
                        client_messenger.send(countersResp);
                    }
                    catch (RemoteException e)
                    {
                    }
                    break;
                // Client requests map to recording command 0 (start) and 1 (stop). The other
                // recording codes arrive from the native player through RecordingCallback.
                case MSG_RECORDING_START:
                    sendToServiceHandler(MSG_RECORDING_COMMAND, null, 0);
                    break;
                case MSG_RECORDING_STOP:
                    sendToServiceHandler(MSG_RECORDING_COMMAND, null, 1);
                    break;
                // msg.arg1 is passed through as the volume or as the sleep duration in seconds;
                // for the sleep timer, 0 cancels it.
                case MSG_SET_VOLUME:
                    sendToServiceHandler(MSG_THREAD_SETVOLUME, null, msg.arg1);
                    break;
                case MSG_SET_SLEEPTIMER:
                    sendToServiceHandler(MSG_SLEEPTIMER, null, msg.arg1);
                    break;
                case MSG_STOP:
                    sendToServiceHandler(MSG_THREAD_COMMAND, new Intent().putExtra("cmd", "stop"));
                    break;
                default:
                    sendToServiceHandler(MSG_THREAD_REQESTSTATUS, null);
                    break;
            }
        }
    }

    public static boolean sendToServiceHandler(int what, Intent intent)
    {
        return sendToServiceHandler(what, intent, 0);
    }

    /**
     * Returns false without queuing when stopPlayback has set serviceStopped or no handler exists
     * yet. This way commands such as headset "continue" are ignored after a stop until a new play
     * or playdeeplink resets the flag in onStartCommand.
     */
    public static boolean sendToServiceHandler(int what, Intent intent, int arg)
    {
        synchronized (serviceLock)
        {
            if (serviceStopped)
                return false;
        }

        if (serviceHandler != null)
        {
            Message msg = serviceHandler.obtainMessage();
            msg.arg1 = what;
            msg.arg2 = arg;
            msg.obj = intent;
            serviceHandler.sendMessage(msg);
            return true;
        }

        return false;
    }

    // messages exchanged with bound clients
    public static final int MSG_REGISTER_CLIENT = 1;
    /**
     * Codes exchanged with bound clients through Message.what. MSG_GET_BUFFER, MSG_DATACOUNTERS
     * and MSG_SET_SLEEPTIMER are used both for the request and for the reply or update sent back.
     */
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_PLAYBACK_STATUS = 4;
    public static final int MSG_ICY_META = 5;
    public static final int MSG_DATACOUNTERS = 6;
    public static final int MSG_RECORDING_START = 7;
    public static final int MSG_RECORDING_STOP = 8;
    public static final int MSG_GET_BUFFER = 9;
    public static final int MSG_SET_SLEEPTIMER = 10;
    public static final int MSG_RECORDING = 11;
    public static final int MSG_PLAYBACK_ERROR = 12;

    // message which sent from thread method to handle them in Media service thread
    private static final int MSG_THREAD_COMMAND = 300;
    /**
     * Internal command codes, carried in Message.arg1 and dispatched by onHandleIntent on the
     * service thread.
     */
    private static final int MSG_THREAD_REQESTSTATUS = 301;
    private static final int MSG_THREAD_SETMETADATA = 302;
    private static final int MSG_THREAD_SETPLAYERSTATUS = 303;
    private static final int MSG_DUCK = 304;
    private static final int MSG_SET_DATACOUNTERS = 305;
    private static final int MSG_THREAD_SETVOLUME = 306;
    private static final int MSG_RECORDING_COMMAND = 307;
    private static final int MSG_SLEEPTIMER 			 = 308;
    private static final int MSG_DOWNLOAD_BITMAP 	 = 310;
    private static final int MSG_DEEPLINK_SYNCPLAY 	 = 311;

    public static final int MSG_STOP				 = 20;
    public static final int MSG_SET_VOLUME			 = 21;

    public static final int netSourceWifi = 0;
    public static final int netSource3g = 1;

    /**
     * Looper of the current playback thread. onDestroy quits it under serviceLock and clears
     * threadRunning, so the next play builds a fresh thread.
     */
    public Looper serviceLooper;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients talk to the service only through this Messenger; playback itself is driven
        // by startService commands.
        return messenger.getBinder();
    }

    @Override
    public void onCreate()
    {
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        contentResolver = getApplicationContext().getContentResolver();

        // Created once per instance; the play branch builds its content and uses it for
        // startForeground.
        notification = new MediaNotification(this);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        dataCounter = new DataCounterHelper(contentResolver);

        audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);

        mediaButtonReceiver = new ComponentName(this, MusicIntentReceiver.class);

        // commandReceiver and headsetReceiver are registered here and unregistered in onDestroy.
        // Both calls must stay paired, since unregistering a receiver that was never registered
        // throws.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SERVICE_ACTION_WIDGETUPDATE);
        intentFilter.addAction(SERVICE_ACTION_PLAYPAUSE);
        intentFilter.addAction(SERVICE_ACTION_STOP);
        registerReceiver(commandReceiver, intentFilter);

        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(headsetReceiver, headsetFilter);

        // Overrides the field initializer, so each new instance starts at volume 100.
        volume = 100;
    }

    @Override
    public void onDestroy()
    {
        // Teardown order: give up audio focus, clear the notification, quit the playback looper,
        // then drop the receivers registered in onCreate.
        trace();

        abandonAudioFocus();
        notification.cancel();

        synchronized (serviceLock)
        {
            if (serviceLooper != null)
            {
                serviceLooper.quit();
                serviceLooper = null;
            }

            threadRunning = false;
        }

        unregisterReceiver(commandReceiver);
        unregisterReceiver(headsetReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        log(this, "onStartCommand with intent: " + intent);
        trace();

        // With no intent there is no command to run, so the widget is redrawn, the thread is
        // marked not running and the service stops.
        if (intent == null)
        {
            updateWidget();

            synchronized (serviceLock)
            {
                threadRunning = false;
            }

            stopSelf();

            return START_NOT_STICKY;
        }

        // An intent with no "cmd" stops the service when no thread runs. With a thread running it
        // falls through and is queued; its null cmd then matches no branch in onHandleIntent, so
        // nothing happens.
        if (!intent.hasExtra("cmd"))
        {
            synchronized (serviceLock)
            {
                if (!threadRunning)
                {
                    releaseWakeLock();
                    releaseWifiLock();
                    stopSelf();

                    return START_NOT_STICKY;
                }
            }
        }
        else
        {
            String command = intent.getStringExtra("cmd");
            String from = intent.hasExtra("from") ? intent.getStringExtra("from") : "";

            synchronized (serviceLock)
            {
                // Only play and playdeeplink may create the handler thread. Clearing
                // serviceStopped first re-enables sendToServiceHandler after an earlier
                // stopPlayback.
                boolean play = command.equals("play") || command.equals("playdeeplink");
                if (play && !threadRunning)
                {
                    serviceStopped = false;
                    // init thread
                    HandlerThread thread = new HandlerThread("GreekRadiosService");
                    thread.start();
                    serviceLooper = thread.getLooper();
                    serviceHandler = new ServiceHandler(serviceLooper);
                    threadRunning = true;
                }

                // Other commands with no thread end the service only when they came from
                // "btn_receiver". Otherwise they still reach sendToServiceHandler below.
                if (!threadRunning)
                {
                    if ("btn_receiver".equals(from))
                    {
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                }
            }
        }

        sendToServiceHandler(MSG_THREAD_COMMAND, intent);

        // START_NOT_STICKY tells the system not to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Deletes the recording file and its provider row, then resets every recording field. It runs
     * when the native recording fails to start and on recording status 18.
     */
    public final void clearRecording()
    {
        try
        {
            File file = new File(recordingPath);
            if (file.exists())
                file.delete();
        }
        catch (Exception e)
        {
        }

        if (recordingId != -1)
        {
            // Selection is null, with the row id as the only selection argument; the provider
            // decides how the id is matched.
            getContentResolver().delete(Uri.parse("content://com.synolix.radios/recordings"), null, new String[]{Long.toString(recordingId)});
            recordingId = -1;
        }

        recording = false;
        recordingId = -1;
        recordingPath = "";
        recordingStartTime = 0;
    }

    /**
     * action is a bit mask: 0x02 loads the small image for notification and widget, 0x01 the large
     * one for the lock screen, and 3 loads both. Picasso's into(Target) must be called on the main
     * thread, so the work is posted there, and any earlier request for the same target is
     * cancelled first.
     */
    public final void loadArtwork(String uuid, final int action)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        final Resources res = getApplicationContext().getResources();
        // The image URL is resolved on the calling thread before anything is posted.
        final String imageUrl = ImageProvider.getInstance(getApplicationContext()).getImageUrl(uuid);

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if ((action & 0x02) != 0)
                    ImageProvider.getInstance(getApplicationContext()).picasso.cancelRequest(bitmapSmallTarget);

                if ((action & 0x01) != 0)
                    ImageProvider.getInstance(getApplicationContext()).picasso.cancelRequest(bitmapLargeTarget);
            }
        });

        if (uuid != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Small artwork is decoded at 120 dp square; at a density of 2.0 that becomes
                    // 240 × 240 pixels.
                    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, res.getDisplayMetrics());

                    // NO_CACHE with NO_STORE bypasses Picasso's memory cache in both directions.
                    // The RGB_565 config uses two bytes per pixel instead of four.
                    if ((action & 0x02) != 0)
                        ImageProvider.getInstance(getApplicationContext()).picasso.load(imageUrl).config(Bitmap.Config.RGB_565)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).error(R.drawable.ic_logo_white).resize(size, size).into(bitmapSmallTarget);

                    if ((action & 0x01) != 0)
                        ImageProvider.getInstance(getApplicationContext()).picasso.load(imageUrl).config(Bitmap.Config.RGB_565)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).error(R.drawable.ic_logo_white).into(bitmapLargeTarget);
                }
            });
        }
        else
        {
            // With no UUID, the launcher icon serves as both small and large artwork, and the
            // service thread is told about it directly, since no Picasso callback will follow.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            bitmapSmall = new SoftReference<Bitmap>(bitmap);
            bitmapLarge = new SoftReference<Bitmap>(bitmap);

            if ((action & 0x02) != 0)
            {
                synchronized (serviceLock)
                {
                    if (!serviceStopped && serviceHandler != null)
                    {
                        Message msg = serviceHandler.obtainMessage();
                        msg.arg1 = MSG_DOWNLOAD_BITMAP;
                        msg.arg2 = 2;
                        serviceHandler.sendMessage(msg);
                    }
                }
            }
            if ((action & 0x01) != 0)
            {
                synchronized (serviceLock)
                {
                    if (!serviceStopped && serviceHandler != null)
                    {
                        Message msg = serviceHandler.obtainMessage();
                        msg.arg1 = MSG_DOWNLOAD_BITMAP;
                        msg.arg2 = 1;
                        serviceHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Kept as fields, so the target stays strongly reachable while a load is pending. Both
     * callbacks post MSG_DOWNLOAD_BITMAP with arg2 = 1. After a failure the reference is null, so
     * the service thread finds no bitmap and leaves the lock screen as it is.
     */
    public Target bitmapLargeTarget = new Target()
    {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            synchronized (artworkLock)
            {
                bitmapLarge = new SoftReference<Bitmap>(bitmap);
            }

            synchronized (serviceLock)
            {
                // Checked under serviceLock, so a load that completes after stopPlayback posts
                // nothing.
                if (!serviceStopped && serviceHandler != null)
                {
                    Message msg = serviceHandler.obtainMessage();
                    msg.arg1 = MSG_DOWNLOAD_BITMAP;
                    msg.arg2 = 1;
                    serviceHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable)
        {
            synchronized (artworkLock)
            {
                bitmapLarge = null;
            }

            synchronized (serviceLock)
            {
                if (!serviceStopped && serviceHandler != null)
                {
                    Message msg = serviceHandler.obtainMessage();
                    msg.arg1 = MSG_DOWNLOAD_BITMAP;
                    msg.arg2 = 1;
                    serviceHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) { }
    };

    /**
     * Same flow as the large target, but with arg2 = 2, so the service thread applies the bitmap
     * to the notification.
     */
    public Target bitmapSmallTarget = new Target()
    {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            synchronized (artworkLock)
            {
                bitmapSmall = new SoftReference<Bitmap>(bitmap);
            }

            synchronized (serviceLock)
            {
                if (!serviceStopped && serviceHandler != null)
                {
                    Message msg = serviceHandler.obtainMessage();
                    msg.arg1 = MSG_DOWNLOAD_BITMAP;
                    msg.arg2 = 2;
                    serviceHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable)
        {
            synchronized (artworkLock)
            {
                bitmapSmall = null;
            }

            synchronized (serviceLock)
            {
                if (!serviceStopped && serviceHandler != null)
                {
                    Message msg = serviceHandler.obtainMessage();
                    msg.arg1 = MSG_DOWNLOAD_BITMAP;
                    msg.arg2 = 2;
                    serviceHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) { }
    };

    /**
     * Runs on serviceHandler once per second while the timer is enabled. Starting at 120, clients
     * get an update when 60 seconds remain; the tick that reaches 0 stops playback.
     */
    public Runnable sleepTimerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (!sleepTimerEnabled)
                return;

            sleepSeconds--;

            if (sleepSeconds <= 0)
            {
                // Calls onHandleIntent directly instead of queuing, because the runnable already
                // runs on the service thread. Stopping also calls cancelSleepTimer, which clears
                // the flag and sends the final update to clients.
                onHandleIntent(new Intent().putExtra("cmd", "stop"), MSG_THREAD_COMMAND, 0);

                sleepTimerEnabled = false;
                return;
            }

            // Updates are throttled to whole minutes to limit client traffic; the exact count
            // still goes out with each status snapshot.
            if (sleepSeconds % 60 == 0)
                sendSleepTimerUpdate();

            serviceHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Central dispatcher, run on the service thread for each queued message. what holds the
     * command code from Message.arg1, and arg holds the int from Message.arg2.
     */
    @SuppressWarnings("deprecation")
    public void onHandleIntent(Intent intent, int what, int arg)
    {
        log(this, "onHandleIntent with action=" + what + ", " + Thread.currentThread().getId() + ", " + intent);

        if (what == MSG_DEEPLINK_SYNCPLAY)
        {
            // Acts only while a deep-link sync is pending and the broadcast carries "updated".
            // Broadcasts without it leave the service waiting.
            if (waitingForSync && intent != null)
            {
                if (intent.hasExtra("updated"))
                {
                    waitingForSync = false;

                    if (syncReceiverRegistered)
                    {
                        unregisterReceiver(syncReceiver);
                        syncReceiverRegistered = false;
                    }

                    DeepLinks.RadioDetails details = DeepLinks.getRadioDetailsByUUID(getContentResolver(), radioUuid);
                    boolean updated = intent.getBooleanExtra("updated", true);

                    // The station is still unknown after the sync, or the sync reported no update,
                    // so playback ends.
                    if (details == null || !updated)
                    {
                        stopPlayer();
                        stopPlayback();
                    }
                    else
                    {
                        // While paused, only the station fields are updated, so a later continue
                        // plays the resolved stream. Otherwise a play command is queued; it has no
                        // "source" extra, so radioSource becomes -1.
                        if (playbackStatus == MediaStatus.PAUSED)
                        {
                            radioUuid = details.uuid;
                            streamUrl = details.url;
                            radioTitle = details.title;
                        }
                        else
                        {
                            Intent start = new Intent();
                            start.putExtra("cmd", "play");
                            start.putExtra("url", details.url);
                            start.putExtra("uuid", details.uuid);
                            start.putExtra("title", details.title);

                            sendToServiceHandler(MSG_THREAD_COMMAND, start);
                        }
                    }
                }
            }
        }
        else if (what == MSG_THREAD_COMMAND)
        {
            final String cmd = intent.getStringExtra("cmd");
            if ("playdeeplink".equals(cmd))
            {
                // A new deep link cancels any pending reconnect and ends an active recording
                // before switching stations.
                if (serviceHandler != null)
                    serviceHandler.removeCallbacks(retryRunnable);

                if (recording)
                    stopRecording();

                // Only a buffering player is stopped here. A playing one keeps running until
                // startPlayer replaces it, or until stop or pause if the lookup below has to wait
                // for a sync.
                if (playbackStatus == MediaStatus.BUFFERING)
                    stopPlayer();

                playbackStatus = MediaStatus.BUFFERING;

                metadata = "";
                radioUuid = intent.getStringExtra("uuid");
                // Placeholder title shown to clients until the station details are known.
                radioTitle = getString(R.string.deep_link_loading);
                loadArtwork(radioUuid, 3);

                if (waitingForSync)
                {
                    waitingForSync = false;

                    if (syncReceiverRegistered)
                    {
                        unregisterReceiver(syncReceiver);
                        syncReceiverRegistered = false;
                    }

                    serviceHandler.removeMessages(MSG_DEEPLINK_SYNCPLAY);
                }

                DeepLinks.RadioDetails details = DeepLinks.getRadioDetailsByUUID(getContentResolver(), radioUuid);
                // A known UUID becomes a normal play command tagged as a deep link. An unknown one
                // registers for the sync-finished broadcast, starts a sync and publishes BUFFERING
                // with the placeholder title.
                if (details != null)
                {
                    Intent start = new Intent();
                    start.putExtra("cmd", "play");
                    start.putExtra("url", details.url);
                    start.putExtra("uuid", details.uuid);
                    start.putExtra("title", details.title);
                    start.putExtra("source", RADIO_SOURCE_DEEPLINK);

                    sendToServiceHandler(MSG_THREAD_COMMAND, start);
                }
                else
                {
                    waitingForSync = true;
                    syncReceiverRegistered = true;
                    registerReceiver(syncReceiver, new IntentFilter("com.synolix.radios.radiosync_finished"));
                    SyncService.syncRadioDatabase(getApplicationContext());

                    updateStatus();
                }
            }
            else if ("play".equals(cmd))
            {
                // The analytics session begins once and is ended in stopPlayback.
                if (!sessionStarted)
                {
                    AnalyticsHelper.beginSession(this);
                    sessionStarted = true;
                }

                // A request for the URL already in streamUrl returns here, before source, focus or
                // player are touched, so selecting the current station again does not restart it.
                // The play-last path has no "url" extra, so it never matches.
                if (streamUrl != null && streamUrl.equals(intent.getStringExtra("url")))
                    return;

                radioSource = intent.getIntExtra("source", -1);

                if (radioEventTracking)
                {
                    AnalyticsHelper.endTrackingRadioEvent();
                    radioEventTracking = false;
                }

                if (waitingForSync)
                {
                    waitingForSync = false;

                    if (syncReceiverRegistered)
                    {
                        unregisterReceiver(syncReceiver);
                        syncReceiverRegistered = false;
                    }

                    serviceHandler.removeMessages(MSG_DEEPLINK_SYNCPLAY);
                }

                if (serviceHandler != null)
                    serviceHandler.removeCallbacks(retryRunnable);

                if (recording)
                    stopRecording();

                retryCount = 0;

                // The widget's play-last action has no URL. It reads the most recent history row,
                // preferring the station columns and falling back to the custom favorite ones.
                if (SERVICE_ACTION_WIDGET_PLAYLAST.equals(intent.getAction()))
                {
                    boolean ok = false;
                    try
                    {
                        Uri uri = Uri.parse("content://com.synolix.radios/history_last");
                        Cursor cursor = getContentResolver().query(uri, new String[]{"radios.url as radiourl", "radios.uuid as radiouuid", "radios.title as radioname", "favorites.url as favurl", "favorites.title as favname", "favorites._id as favid"}, null, null, null);
                        if (cursor != null)
                        {
                            if (cursor.getCount() > 0)
                            {
                                cursor.moveToFirst();

                                String url = cursor.getString(cursor.getColumnIndex("radiourl"));
                                if (url != null)
                                {
                                    streamUrl = url;
                                    radioTitle = cursor.getString(cursor.getColumnIndex("radioname"));
                                    radioUuid = cursor.getString(cursor.getColumnIndex("radiouuid"));
                                    favoriteId = null;
                                }
                                else
                                {
                                    url = cursor.getString(cursor.getColumnIndex("favurl"));
                                    // Neither URL is set, so the exception jumps to the catch with
                                    // ok still false, and playback stops. An empty cursor or a
                                    // failed query ends the same way.
                                    if (url == null)
                                    {
                                        cursor.close();
                                        throw new Exception();
                                    }

                                    streamUrl = url;
                                    favoriteId = cursor.getString(cursor.getColumnIndex("favid"));
                                    radioTitle = cursor.getString(cursor.getColumnIndex("favname"));
                                    radioUuid = null;
                                }

                                try
                                {
                                    cursor.close();
                                }
                                catch (Exception e)
                                {
                                }

                                ok = true;
                            }
                            else
                            {
                                cursor.close();
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                    }

                    if (!ok)
                    {
                        trace();

                        stopPlayback();
                        return;
                    }
                }
                else
                {
                    streamUrl = intent.getStringExtra("url");
                    radioUuid = intent.getStringExtra("uuid");
                    radioTitle = intent.getStringExtra("title");
                    favoriteId = intent.getStringExtra("favid");
                }

                // An optional "volume" extra; without it the current volume is kept.
                volume = intent.getIntExtra("volume", volume);

                loadArtwork(radioUuid, 3);
                // The notification is built before startForeground, which needs it. Foreground
                // mode is entered only once per instance.
                notification.build(getApplicationContext(), radioTitle, null);

                if (!foregroundStarted)
                {
                    startForeground(MediaNotification.ID, notification.notification);
                    foregroundStarted = true;
                }

                metadata = "";
                // Status is BUFFERING until the native player reports PLAYING through
                // onPlayBackStatus.
                playbackStatus = MediaStatus.BUFFERING;

                requestAudioFocus();

                // The media-button receiver is registered on every play. The remote control client
                // is created once, with a broadcast PendingIntent aimed at that receiver.
                MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mediaButtonReceiver);
                if (remoteControlClient == null)
                {
                    Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    i.setComponent(mediaButtonReceiver);
                    remoteControlClient = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, 0, i, 0));
                    RemoteControlHelper.registerRemoteControlClient(audioManager, remoteControlClient);
                }

                // Denied focus leaves the station loaded but PAUSED. A later playpause, or
                // continue from a headset plug, can start it.
                if (audioFocus != AudioFocus.NoFocusNoDuck)
                {
                    // startPlayer returns false only when the network is mobile data and the
                    // "play_on_mobile_data" preference forbids it.
                    if (!startPlayer(streamUrl))
                    {
                        stopPlayback();
                        return;
                    }

                    // Focus that only allows ducking starts the stream at the fixed duck volume of
                    // 50.
                    if (audioFocus == AudioFocus.NoFocusCanDuck)
                    {
                        if (player != null)
                            player.nativeSetVolume(50);
                    }

                    // A null UUID is reported as a custom favorite with the favorite flag set.
                    // Otherwise isFavorite queries the provider.
                    if (!radioEventTracking && radioSource != RADIO_SOURCE_RECORDINGS)
                    {
                        if (radioUuid == null)
                            AnalyticsHelper.beginTrackingRadioEvent(null, "Custom Favorite", radioSource, true);
                        else
                            AnalyticsHelper.beginTrackingRadioEvent(radioUuid, radioTitle, radioSource, isFavorite(radioUuid));
                        radioEventTracking = true;
                    }
                }
                else
                {
                    playbackStatus = MediaStatus.PAUSED;
                    updateStatus();
                }

                // History is written even when focus was denied. A custom favorite is added by
                // numeric id, and a non-numeric favid is skipped.
                if (radioUuid != null)
                {
                    ContentValues values = new ContentValues();
                    values.put("radio_uuid", radioUuid);
                    getContentResolver().insert(Uri.parse("content://com.synolix.radios/history/add"), values);
                }
                else if (favoriteId != null)
                {
                    ContentValues values = new ContentValues();
                    try
                    {
                        values.put("favid", Long.parseLong(favoriteId));
                        getContentResolver().insert(Uri.parse("content://com.synolix.radios/history/add"), values);
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
            }
            else if ("stop".equals(cmd))
            {
                stopPlayer();
                stopPlayback();
            }
            else if ("pause".equals(cmd))
            {
                // Pause is ignored unless the status is PLAYING or BUFFERING. stopPlayer also
                // releases the locks and cancels the sleep timer, and it leaves the status
                // STOPPED, so the status is set back to PAUSED afterwards.
                if (playbackStatus == MediaStatus.PLAYING || playbackStatus == MediaStatus.BUFFERING)
                {
                    if (radioEventTracking)
                    {
                        AnalyticsHelper.endTrackingRadioEvent();
                        radioEventTracking = false;
                    }

                    stopPlayer();

                    playbackStatus = MediaStatus.PAUSED;

                    updateStatus();
                }
            }
            else if ("continue".equals(cmd))
            {
                // While a deep-link sync is pending there is no URL to play yet. Clients only see
                // BUFFERING, and playback starts from the sync result.
                if (waitingForSync)
                {
                    playbackStatus = MediaStatus.BUFFERING;
                    updateStatus();
                    return;
                }

                // A retry gets past this check because the error branch sets the status to
                // BUFFERING, not PAUSED. In that case player still exists, and startPlayer
                // destroys it before creating the new one. The status is left unchanged here until
                // the player reports.
                if (playbackStatus == MediaStatus.PAUSED || intent.getBooleanExtra("retry", false))
                {
                    // Focus is requested again only when fully lost. If it is still denied,
                    // nothing starts and the status stays as it was.
                    if (audioFocus == AudioFocus.NoFocusNoDuck)
                        requestAudioFocus();

                    if (audioFocus != AudioFocus.NoFocusNoDuck)
                    {
                        if (!radioEventTracking && radioSource != RADIO_SOURCE_RECORDINGS)
                        {
                            if (radioUuid == null)
                                AnalyticsHelper.beginTrackingRadioEvent(null, "Custom Favorite", radioSource, true);
                            else
                                AnalyticsHelper.beginTrackingRadioEvent(radioUuid, radioTitle, radioSource, isFavorite(radioUuid));
                            radioEventTracking = true;
                        }

                        if (!startPlayer(streamUrl))
                        {
                            stopPlayback();
                            return;
                        }

                        if (audioFocus == AudioFocus.NoFocusCanDuck)
                        {
                            if (player != null)
                                player.nativeSetVolume(50);
                        }
                    }
                }
            }
            else if ("playpause".equals(cmd))
            {
                // Toggles through the pause and continue branches. A STOPPED status matches
                // neither, so nothing happens.
                if (playbackStatus == MediaStatus.BUFFERING || playbackStatus == MediaStatus.PLAYING)
                {
                    onHandleIntent(new Intent().putExtra("cmd", "pause"), MSG_THREAD_COMMAND, arg);
                }
                else if (playbackStatus == MediaStatus.PAUSED)
                {
                    onHandleIntent(new Intent().putExtra("cmd", "continue"), MSG_THREAD_COMMAND, arg);
                }
            }
        }
        else if (what == MSG_THREAD_SETPLAYERSTATUS)
        {
            // status codes reported by the native player
            final int status = intent.getIntExtra("status", -1);
            // "reason" carries the player's error detail, which the error branch checks against
            // ERROR_STREAM_UNAVAILABLE.
            final int details = intent.getIntExtra("reason", 0);

            trace();

            if (status == Player.PLAYER_PLAYING)
            {
                playbackStatus = MediaStatus.PLAYING;
            }
            else if (status == Player.PLAYER_BUFFERING)
            {
                playbackStatus = MediaStatus.BUFFERING;
            }
            else if (status == Player.PLAYER_ERROR)
            {
                // Bytes streamed so far are added to the counters before the player is replaced or
                // stopped.
                if (player != null)
                    dataCounter.addData(player.nativeGetData(), netSource);

                if ((System.currentTimeMillis() - lastRetryTime) > RETRIES_RESET_INTERVAL)
                    retryCount = 0;

                // Retries go ahead while the cap is not exceeded, a handler exists and the stream
                // is not reported unavailable; an unavailable stream goes straight to the error
                // path. removeCallbacks first keeps at most one pending retry.
                if (++retryCount <= MAX_RETRIES && serviceHandler != null && details != Player.ERROR_STREAM_UNAVAILABLE)
                {
                    lastRetryTime = System.currentTimeMillis();
                    playbackStatus = MediaStatus.BUFFERING;
                    trace();
                    serviceHandler.removeCallbacks(retryRunnable);
                    serviceHandler.postDelayed(retryRunnable, RETRY_INTERVAL);
                }
                else
                {
                    // Clients receive the reason in arg1 with an empty bundle. The return skips
                    // updateStatus, because stopPlayback already sent the final status.
                    Message msg = Message.obtain();
                    msg.what = MSG_PLAYBACK_ERROR;

                    Bundle data = new Bundle();

                    msg.arg1 = details;
                    msg.setData(data);

                    sendToClients(msg);
                    stopPlayback();
                    return;
                }
            }
            else if (status == Player.PLAYER_STOPPED)
            {
                trace();

                if (player != null)
                    dataCounter.addData(player.nativeGetData(), netSource);

                stopPlayback();
                return;
            }

            // Reached for PLAYING, BUFFERING, a scheduled retry or any unrecognized status, and
            // publishes the current status.
            updateStatus();
        }
        else if (what == MSG_THREAD_SETMETADATA)
        {
            // metadata was already parsed and stored by IcyMetadata; this branch publishes it to
            // clients, the lock screen, the widget and the notification.
            Bundle data = new Bundle();
            data.putString("metadata", metadata);

            Message msg = Message.obtain();
            msg.what = MSG_ICY_META;
            msg.setData(data);
            sendToClients(msg);

            if (remoteControlClient != null)
            {
                RemoteControlClientCompat.MetadataEditorCompat metadataEditor = remoteControlClient.editMetadata(false);
                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, metadata);
                metadataEditor.apply();
            }

            appWidget.setMetadata(getApplicationContext(), metadata);

            notification.setMetadata(metadata);
        }
        else if (what == MSG_DUCK)
        {
            if (player != null)
            {
                // Ducking sets the fixed volume 50, and the end of ducking restores the stored
                // volume.
                boolean duck = intent.getBooleanExtra("duck", false);
                if (!duck)
                    player.nativeSetVolume(volume);
                else
                    player.nativeSetVolume(50);
            }
        }
        else if (what == MSG_SET_DATACOUNTERS)
        {
            long data = intent.getLongExtra("data", 0);
            dataCounter.addData(data, netSource);
        }
        else if (what == MSG_THREAD_SETVOLUME)
        {
            // Stored even without a player, so the next startPlayer applies it.
            volume = arg;
            if (player != null)
                player.nativeSetVolume(arg);
        }
        else if (what == MSG_RECORDING_COMMAND)
        {
            if (arg == 0)
            {
                // Recording starts only when none is active, the status is PLAYING or BUFFERING
                // and a player exists; any other case is silently ignored.
                if (!recording && MediaStatus.isPlaying(playbackStatus))
                {
                    ContentValues values = new ContentValues();

                    if (player != null)
                    {
                        if (radioUuid != null)
                            values.put("radio_uuid", radioUuid);

                        values.put("title", radioTitle.trim());
                        values.put("date", System.currentTimeMillis());
                        values.put("length", 0);

                        String ext = player.getCodec().ext;
                        // An "aac" codec is saved with the "mp4" extension.
                        ext = "aac".equals(ext) ? "mp4" : ext;

                        values.put("ext", ext);

                        Uri resUri = getContentResolver().insert(Uri.parse("content://com.synolix.radios/recordings/new"), values);
                        if (resUri != null)
                        {
                            // The provider's returned URI holds the file name in its host and the
                            // row id as its last path segment. A non-numeric last segment would
                            // throw NumberFormatException here.
                            String fileName = resUri.getHost();
                            recordingId = Long.parseLong(resUri.getLastPathSegment());

                            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + RECORDINGS_FOLDER);
                            if (!file.exists())
                                file.mkdirs();

                            recordingPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + RECORDINGS_FOLDER + "/" + fileName;

                            trace();
                            // The native call returns 1 on success. Any other result deletes the
                            // new row and file through clearRecording, and clients are not told a
                            // recording started.
                            int res = player.nativeStartRecording(recordingPath);

                            recordingSaved = false;
                            if (res == 1)
                            {
                                recording = true;
                                sendRecordingState(true);
                            }
                            else
                            {
                                recording = false;
                                clearRecording();
                            }
                        }
                    }
                }
            }
            else if (arg == 1)
            {
                // Only asks the player to stop. The length is saved and clients are notified when
                // the player reports status 20 through RecordingCallback.
                if (recording)
                {
                    stopRecording();
                }
            }
            else if (arg == 18)
            {
                // Status 18 from the native player discards the recording (file and row) and tells
                // clients recording is off.
                recording = false;
                clearRecording();

                recordingPath = "";
                recordingStartTime = 0;
                recordingId = -1;

                sendRecordingState(false);
            }
            else if (arg == 19)
            {
                // Status 19 from the native player sets the start time that updateRecordingLength
                // subtracts.
                recordingStartTime = System.currentTimeMillis();
            }
            else if (arg == 20)
            {
                // Status 20 from the native player stores the final length, resets the recording
                // fields and tells clients recording is off.
                updateRecordingLength();

                recordingPath = "";
                recordingStartTime = 0;
                recordingId = -1;
                recording = false;

                sendRecordingState(false);
            }
        }
        else if (what == MSG_SLEEPTIMER)
        {
            // 0 cancels the timer and a positive count sets it; negative values are ignored. If a
            // timer is already running, only the remaining seconds change, and no immediate update
            // is sent.
            if (arg == 0)
            {
                cancelSleepTimer();
            }
            else if (arg > 0)
            {
                sleepSeconds = arg;

                if (!sleepTimerEnabled)
                {
                    sleepTimerEnabled = true;

                    serviceHandler.postDelayed(sleepTimerRunnable, 1000);

                    sendSleepTimerUpdate();
                }
            }
        }
        else if (what == MSG_DOWNLOAD_BITMAP)
        {
            // arg 1 applies the large bitmap to the lock screen and arg 2 the small one to the
            // notification. A reference the VM has cleared is skipped.
            if (arg == 1)
            {
                Bitmap bitmap = null;
                synchronized (artworkLock)
                {
                    if (bitmapLarge != null)
                        bitmap = bitmapLarge.get();
                }

                if (bitmap != null)
                    setLockScreenArtwork(bitmap);
            }
            else if (arg == 2)
            {
                Bitmap bitmap = null;
                synchronized (artworkLock)
                {
                    if (bitmapSmall != null)
                        bitmap = bitmapSmall.get();
                }

                if (bitmap != null)
                    notification.setBitmap(bitmap);
            }
        }
    }

    /**
     * Posted with RETRY_INTERVAL delay by the error branch. It queues a continue with "retry" set,
     * so the continue branch runs even though the status is BUFFERING.
     */
    public Runnable retryRunnable = new Runnable()
    {
        public void run()
        {
            log(MediaService.this, "Retrying!");
            sendToServiceHandler(MSG_THREAD_COMMAND, new Intent().putExtra("cmd", "continue").putExtra("retry", true));
        }
    };

    // thread communication //
    @Override
    public void onGainedAudioFocus()
    {
        // Returning from a duck only restores volume. After a full loss, playback resumes only if
        // it was playing or buffering before; a paused state just refreshes the lock screen.
        AudioFocus oldFocus = audioFocus;

        audioFocus = AudioFocus.Focused;

        if (oldFocus == AudioFocus.NoFocusCanDuck)
        {
            sendToServiceHandler(MSG_DUCK, new Intent().putExtra("duck", false));
        }
        else
        {
            if (statusBeforeFocusLoss == MediaStatus.PLAYING || statusBeforeFocusLoss == MediaStatus.BUFFERING)
            {
                sendToServiceHandler(MSG_THREAD_COMMAND, new Intent().putExtra("cmd", "continue"));
            }
            else if (statusBeforeFocusLoss == MediaStatus.PAUSED)
            {
                updateRemoteControlState();
                updateLockScreenMetadata();
            }
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck)
    {
        // The status is saved before the pause command changes it, so onGainedAudioFocus can tell
        // whether playback had been running.
        audioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        statusBeforeFocusLoss = playbackStatus;

        if (canDuck)
            sendToServiceHandler(MSG_DUCK, new Intent().putExtra("duck", true));
        else
            sendToServiceHandler(MSG_THREAD_COMMAND, new Intent().putExtra("cmd", "pause").putExtra("lostfocus", true));
    }

    @Override
    public void DataCounterCallback(long counter)
    {
        // Player callbacks only queue messages, so the data counters are changed on the service
        // thread.
        sendToServiceHandler(MSG_SET_DATACOUNTERS, new Intent().putExtra("data", counter));
    }

    @Override
    public void onPlayBackStatus(int status, int details)
    {
        // Status codes are converted to MediaStatus values in onHandleIntent, not here.
        sendToServiceHandler(MSG_THREAD_SETPLAYERSTATUS, new Intent().putExtra("status", status).putExtra("reason", details));
    }

    @Override
    public void IcyMetadata(String metadataString)
    {
        trace();

        if (metadataString == null)
            return;

        // Extracts the text between StreamTitle=' and the next "';". For "StreamTitle='A -
        // B';StreamUrl='';" the start index is 13, the end is the index of the first "';", and the
        // result is "A - B". A missing terminator gives -1, which is below start, so the metadata
        // is kept unchanged.
        int titleIndex = metadataString.indexOf("StreamTitle='");
        if (titleIndex < 0)
            return;

        int start = titleIndex + 13;
        int end = metadataString.indexOf("';", start);
        if (end < start)
            return;

        // Written on the callback's thread, before the queued message makes the service thread
        // read it.
        metadata = metadataString.substring(start, end);
        metadata = metadata.trim();

        sendToServiceHandler(MSG_THREAD_SETMETADATA, null);
    }

    @Override
    public void RecordingCallback(int status)
    {
        trace();
        // Status codes are passed through as arg2 and interpreted by the recording branch (18, 19,
        // 20).
        sendToServiceHandler(MSG_RECORDING_COMMAND, null, status);
    }

    public final boolean isFavorite(String uuid)
    {
        // Null or empty UUIDs, query failures and null cursors all count as not a favorite; any
        // non-empty result counts as a favorite.
        if (uuid == null || "".equals(uuid))
            return false;

        try
        {
            Uri uri = Uri.parse("content://com.synolix.radios/favorites/check/" + uuid);
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null)
            {
                boolean ok = cursor.getCount() > 0;
                cursor.close();
                return ok;
            }
        }
        catch (Exception e)
        {
        }

        return false;
    }

    public final void cancelSleepTimer()
    {
        // A no-op when the timer is off. Otherwise the pending tick is removed and clients get an
        // update with 0 seconds and enabled = 0. It uses serviceHandler, so it expects the
        // playback thread to exist.
        if (!sleepTimerEnabled)
            return;

        serviceHandler.removeCallbacks(sleepTimerRunnable);

        sleepTimerEnabled = false;
        sleepSeconds = 0;

        sendSleepTimerUpdate();
    }

    public final void requestAudioFocus()
    {
        // A denied request leaves the focus state unchanged. From NoFocusCanDuck, playback can
        // therefore still start ducked.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus())
        {
            trace();

            audioFocus = AudioFocus.Focused;
        }
        else
        {
            trace();
        }
    }

    public final void abandonAudioFocus()
    {
        // Focus is abandoned only when fully held. A ducking state is left as it is.
        if (audioFocus == AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus())
            audioFocus = AudioFocus.NoFocusNoDuck;
    }

    public final void releaseWakeLock()
    {
        if (wakeLock == null)
            return;

        // The field is cleared, so the next startPlayer creates and acquires a new wake lock.
        if (wakeLock.isHeld())
            wakeLock.release();

        wakeLock = null;
    }

    public final void releaseWifiLock()
    {
        if (wifiLock != null)
        {
            try
            {
                // The field is cleared only when the lock was held; an unheld lock object is kept
                // and reused by startPlayer.
                if (wifiLock.isHeld())
                {
                    wifiLock.release();
                    wifiLock = null;
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public final boolean startPlayer(String url)
    {
        // A running player is detached and destroyed before it is replaced. Clearing its callback
        // first keeps late status reports from that player off the service thread.
        if (player != null && playbackStatus != MediaStatus.STOPPED)
        {
            player.setCallback(null);
            player.stop();
            player.destroy();
        }

        netSource = DataCounterHelper.detectNetSource(connectivityManager);

        if (netSource == DataCounterHelper.NetSource.Net3g)
        {
            // Refusing mobile data returns before any lock is taken; the caller then stops
            // playback.
            if (!ProviderPreferences.getBoolean(contentResolver, "play_on_mobile_data", true))
                return false;
        }

        if (wakeLock == null)
        {
            // A partial wake lock with no timeout keeps the CPU running while the screen is off,
            // until releaseWakeLock.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getText(R.string.app_name).toString());
            wakeLock.acquire();
        }

        if (netSource == DataCounterHelper.NetSource.NetWifi)
        {
            try
            {
                if (wifiLock == null)
                {
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, getString(R.string.app_name));
                }

                try
                {
                    // UnsupportedOperationException from acquire is swallowed, so playback
                    // continues without the wifi lock.
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                }
            }
            catch (Exception e)
            {
            }
        }

        // A fresh Player for every start. The callback is attached before play, so the first
        // status report reaches this service; streamType is read right after play.
        player = new Player();
        player.nativeInit(this, getApplicationContext());
        player.setCallback(this);
        player.nativeSetVolume(volume);
        player.play(url);
        streamType = player.getStreamType();

        return true;
    }

    public final void stopPlayer()
    {
        if (player != null)
        {
            // The callback is cleared before stop, so the player being torn down cannot post a
            // STOPPED status that would trigger stopPlayback.
            player.setCallback(null);

            player.stop();
            player.destroy();

            player = null;
        }

        // Saves the recording length once, unless status 20 already did.
        if (!recordingSaved)
        {
            if (recording)
                updateRecordingLength();
        }
        recording = false;

        releaseWakeLock();
        releaseWifiLock();

        // Any pause or stop also cancels the sleep timer.
        cancelSleepTimer();

        playbackStatus = MediaStatus.STOPPED;
    }

    public final void stopPlayback()
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Picasso requests must be cancelled on the main thread, so the cancellation is posted
        // there.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ImageProvider.getInstance(getApplicationContext()).picasso.cancelRequest(bitmapSmallTarget);
                ImageProvider.getInstance(getApplicationContext()).picasso.cancelRequest(bitmapLargeTarget);
            }
        });

        dataCounter.saveCounters(contentResolver);

        // Blocks all further posts, including late artwork callbacks.
        // removeCallbacksAndMessages(null) then drops queued commands, the retry and the sleep
        // timer tick.
        synchronized (serviceLock)
        {
            serviceStopped = true;
        }

        if (serviceHandler != null)
        {
            serviceHandler.removeCallbacks(retryRunnable);
            serviceHandler.removeCallbacksAndMessages(null);
        }

        // stopPlayer leaves the status STOPPED before updateStatus runs. The widget therefore
        // draws the stopped state without requesting artwork, and the lock screen shows paused.
        stopPlayer();
        abandonAudioFocus();
        updateRemoteControlState();
        updateStatus();

        notification.cancel();
        releaseWakeLock();
        releaseWifiLock();

        if (syncReceiverRegistered)
        {
            unregisterReceiver(syncReceiver);
            syncReceiverRegistered = false;
        }

        if (radioEventTracking)
        {
            AnalyticsHelper.endTrackingRadioEvent();
            radioEventTracking = false;
        }

        if (sessionStarted)
        {
            AnalyticsHelper.endSession(this);
            sessionStarted = false;
        }

        // Requests the stop; clients still bound keep the service alive until they unbind.
        stopSelf();
    }

    /**
     * Pushes the current state to every surface. Clients get a status bundle, with "metadata" left
     * out when empty; the widget and notification are refreshed as well.
     */
    public final void updateStatus()
    {
        updateRemoteControlState();

        Message msg = Message.obtain();
        msg.what = MSG_PLAYBACK_STATUS;

        Bundle data = new Bundle();
        data.putInt("status", playbackStatus);
        data.putInt("id", radioId);
        data.putString("uuid", radioUuid);
        data.putString("url", streamUrl);
        data.putString("title", radioTitle);
        data.putBoolean("rec", recording);
        data.putInt("streamtype", streamType);
        data.putBoolean("custom_fav", favoriteId != null);

        if (!metadata.equals(""))
            data.putString("metadata", metadata);

        data.putBoolean("sleep_enabled", sleepTimerEnabled);
        data.putInt("sleep_seconds", sleepSeconds);

        msg.setData(data);

        sendToClients(msg);
        updateWidget();
        notification.setStatus(playbackStatus);
    }

    public final void updateWidget()
    {
        Bitmap artwork = null;

        // Artwork is shown only while playing or buffering. If the small bitmap is missing or was
        // reclaimed, it is requested, and the widget is drawn without it for now.
        if (playbackStatus == MediaStatus.PLAYING || playbackStatus == MediaStatus.BUFFERING)
        {
            synchronized (artworkLock)
            {
                if (bitmapSmall != null)
                    artwork = bitmapSmall.get();
            }

            if (artwork == null)
                loadArtwork(radioUuid, 2);
        }

        appWidget.update(this, playbackStatus, radioTitle, metadata, radioUuid, artwork);
    }

    public final void sendRecordingState(boolean value)
    {
        trace();

        Message msg = Message.obtain();
        msg.what = MSG_RECORDING;
        // arg1 is 1 while recording and 0 otherwise.
        msg.arg1 = value ? 1 : 0;
        sendToClients(msg);
    }

    public final void sendToClients(Message msg)
    {
        // Iterates backwards, so removing a client whose remote process died does not skip the
        // next one. Each client gets its own copy, because one Message instance cannot be
        // delivered twice.
        for (int i = clients.size() - 1; i >= 0; i--)
        {
            try
            {
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                clients.get(i).send(copy);
            }
            catch (RemoteException e)
            {
                clients.remove(i);
            }
            catch (IndexOutOfBoundsException e)
            {
            }
        }
    }

    public final void sendSleepTimerUpdate()
    {
        Message msg = Message.obtain();
        msg.what = MSG_SET_SLEEPTIMER;
        msg.arg1 = sleepSeconds;
        // arg1 holds the remaining seconds and arg2 is 1 when the timer is enabled.
        msg.arg2 = sleepTimerEnabled ? 1 : 0;
        sendToClients(msg);
    }

    /**
     * Same bundle as updateStatus plus "volume", sent only to the client that just registered.
     * Send failures are ignored.
     */
    private void sendStatusToClient(Messenger replyTo)
    {
        Message msg = Message.obtain();
        msg.what = MSG_PLAYBACK_STATUS;

        Bundle data = new Bundle();
        data.putInt("status", playbackStatus);
        data.putInt("id", radioId);
        data.putString("uuid", radioUuid);
        data.putString("url", streamUrl);
        data.putString("title", radioTitle);
        data.putBoolean("rec", recording);
        data.putInt("streamtype", streamType);
        data.putBoolean("custom_fav", favoriteId != null);

        if (!metadata.equals(""))
            data.putString("metadata", metadata);

        data.putInt("volume", volume);
        data.putBoolean("sleep_enabled", sleepTimerEnabled);
        data.putInt("sleep_seconds", sleepSeconds);

        msg.setData(data);
        try
        {
            replyTo.send(msg);
        }
        catch (Exception e)
        {
        }
    }

    public final void updateRecordingLength()
    {
        if (recordingId == -1)
            return;

        ContentValues values = new ContentValues();

        // Whole seconds since status 19, with the fraction dropped: a start at 1,000,000 ms and a
        // stop at 1,125,500 ms store 125.
        int length = (int) ((System.currentTimeMillis() - recordingStartTime) / 1000);
        values.put("length", length);
        getContentResolver().update(Uri.parse("content://com.synolix.radios/recordings/new"), values, null, new String[]{Long.toString(recordingId)});

        AnalyticsHelper.trackRecordingEvent(radioUuid, radioTitle, length);

        // Marks the length as saved so stopPlayer does not write it again.
        recordingSaved = true;
    }

    public final void stopRecording()
    {
        if (!recording)
            return;

        // Asks the native player to stop; the final status arrives later through
        // RecordingCallback.
        if (player != null)
            player.nativeStopRecording();

        recording = false;
    }

    @SuppressLint("InlinedApi")
    public final void updateRemoteControlState()
    {
        if (remoteControlClient == null)
            return;

        // Play, pause and stop are always advertised, whatever the state.
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        // Any state other than PLAYING or BUFFERING, including STOPPED, is shown as paused. The
        // playing branch also refreshes the title and artwork, loading the large image when it is
        // missing.
        if (playbackStatus != MediaStatus.PLAYING && playbackStatus != MediaStatus.BUFFERING)
        {
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }
        else
        {
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            updateLockScreenMetadata();

            Bitmap bitmap = bitmapLarge != null ? bitmapLarge.get() : null;

            if (bitmap != null)
                setLockScreenArtwork(bitmap);
            else
                loadArtwork(radioUuid, 1);
        }
    }

    @SuppressLint("InlinedApi")
    public final void updateLockScreenMetadata()
    {
        if (remoteControlClient == null)
            return;

        RemoteControlClientCompat.MetadataEditorCompat editorCompat = remoteControlClient.editMetadata(true);

        // Falls back to the station title while no stream metadata has arrived.
        String text = metadata.equals("") ? radioTitle : metadata;

        editorCompat.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, text);
        editorCompat.apply();
    }

    @SuppressLint("InlinedApi")
    public final void setLockScreenArtwork(Bitmap bmp)
    {
        if (remoteControlClient == null)
            return;

        if (bmp != null)
        {
            RemoteControlClientCompat.MetadataEditorCompat editorCompat = remoteControlClient.editMetadata(true);
            // The client is given a mutable copy, not the bitmap held in the soft reference.
            editorCompat.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bmp.copy(bmp.getConfig(), true));
            editorCompat.apply();
        }
    }

    public static void play(Context ctx, String url, String title, String uuid)
    {
        play(ctx, url, title, uuid, RADIO_SOURCE_LIST);
    }

    /**
     * Requests with a null context or URL are ignored. favid is sent as null explicitly, so the
     * play branch clears any previous custom-favorite id.
     */
    public static void play(Context ctx, String url, String title, String uuid, int source)
    {
        if (ctx == null || url == null)
            return;

        Intent intent = new Intent(ctx, MediaService.class);
        intent.putExtra("cmd", "play");
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("uuid", uuid);
        intent.putExtra("favid", (String) null);
        intent.putExtra("source", source);

        ctx.startService(intent);
    }

    /**
     * uuid is null, so analytics reports "Custom Favorite" and history is recorded by favid.
     */
    public static void playCustomFavorite(Context ctx, String url, String title, String favoriteId)
    {
        if (ctx == null || url == null)
            return;

        Intent intent = new Intent(ctx, MediaService.class);
        intent.putExtra("cmd", "play");
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("uuid", (String) null);
        intent.putExtra("favid", favoriteId);
        intent.putExtra("source", RADIO_SOURCE_CUSTOM_FAVORITE);

        ctx.startService(intent);
    }

    /**
     * The title is required here, but the playdeeplink branch shows a loading string until the
     * station is resolved.
     */
    public static void playDeepLink(Context ctx, String uuid, String title)
    {
        if (ctx == null || uuid == null || title == null)
            return;

        Intent intent = new Intent(ctx, MediaService.class);
        intent.putExtra("cmd", "playdeeplink");
        intent.putExtra("title", title);
        intent.putExtra("uuid", uuid);
        intent.putExtra("source", RADIO_SOURCE_DEEPLINK);

        ctx.startService(intent);
    }

    // tracing hook, intentionally empty
    public final void trace()
    {
    }
}
