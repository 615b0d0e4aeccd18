/*
 * Wraps a native audio player reached through JNI. The play method maps a URL's scheme to a stream
 * type, rewrites the URL where needed, hands both to the native play call and keeps the type for
 * getStreamType. Native code reports events through the static _jnicallback, which routes each one
 * by its type code to the single listener set with setCallback. Both methods lock on the class
 * object, so swapping the listener never overlaps an event delivery. getCodec turns the native
 * codec id into a Codec description.
 */
package net.ralrezo.nativeplayer;

public class Player
{

    public static final int PLAYER_STOPPED = 0;
    public static final int PLAYER_PLAYING = 1;
    public static final int PLAYER_BUFFERING = 3;
    public static final int PLAYER_ERROR = -1;

    public static final int STREAM_TYPE_HTTP = 0;
    public static final int STREAM_TYPE_RTMP = 1;
    public static final int STREAM_TYPE_MMS = 2;
    public static final int STREAM_TYPE_HLS = 3;
    public static final int STREAM_TYPE_FILE = 4;

    public static final int ERROR_STREAM_UNAVAILABLE = -1;
    public static final int ERROR_UNSPECIFIED = 0;

    /**
     * Event codes that _jnicallback switches on; an event whose code has no case there reaches no
     * listener.
     */
    public static final int CALLBACK_TYPE_PLAYBACK = 1;
    public static final int CALLBACK_TYPE_RECORDING = 2;
    public static final int CALLBACK_TYPE_DATA_COUNTERS = 3;
    public static final int CALLBACK_TYPE_ERROR = 4;
    public static final int CALLBACK_TYPE_METADATA = 5;

    /**
     * Static, so one listener is shared by every Player instance; read and written only under the
     * Player.class lock.
     */
    public static PlayerCallback callback;
    public int mStreamType;

    /**
     * The meaning of param1 depends on type: a playback status, recorded milliseconds or a byte
     * total. Playback and recording narrow it to int. param2 is read only for playback events, as
     * the error code, and metadata only for metadata events.
     */
    public static void _jnicallback(final String metadata, final int type, final long param1, final int param2)
    {
        // The listener runs while the lock is held, so a concurrent setCallback waits until the
        // current event has been delivered.
        synchronized(Player.class) {
            if(callback != null) {
                switch(type) {
                    case CALLBACK_TYPE_PLAYBACK:
                        callback.onPlayBackStatus((int) param1, param2);
                        break;
                    case CALLBACK_TYPE_RECORDING:
                        callback.RecordingCallback((int) param1);
                        break;
                    case CALLBACK_TYPE_DATA_COUNTERS:
                        callback.DataCounterCallback(param1);
                        break;
                    case CALLBACK_TYPE_METADATA:
                        callback.IcyMetadata(metadata);
                        break;
                }
            }
        }
    }

    static {
        // Runs once, at class initialization; if a library cannot be found, loadLibrary throws
        // UnsatisfiedLinkError and the class fails to initialize.
        System.loadLibrary("mms");
        System.loadLibrary("ffmpeg");
        System.loadLibrary("nativempg");
    }

    public Player()
    {
        mStreamType = STREAM_TYPE_HTTP;
    }

    public native int nativeInit(Object buffer, Object onCodecData);
    public native int nativeDestroy();
    public native int nativeGetBuffer();
    public native int nativeSetVolume(int volume);
    public native long nativeGetData();
    public native int nativeStartRecording(String baseFilename);
    public native int nativeStopRecording();

    public int play(final String selectedUrl)
           {
            if (selectedUrl.startsWith("http://") || selectedUrl.startsWith("https://")){
                mStreamType = STREAM_TYPE_HTTP;
                return nativePlay(selectedUrl, STREAM_TYPE_HTTP);
            }
            if (selectedUrl.startsWith("rtmp://")){
                mStreamType = STREAM_TYPE_RTMP;
                return nativePlay(selectedUrl, STREAM_TYPE_RTMP);
            }
            if (selectedUrl.startsWith("mms://")){
                mStreamType = STREAM_TYPE_MMS;
                return nativePlay(selectedUrl.replace("mms://", "mmsh://"), STREAM_TYPE_MMS);
            }
            if (selectedUrl.startsWith("mmsh://")){
                mStreamType = STREAM_TYPE_MMS;
                return nativePlay(selectedUrl, STREAM_TYPE_MMS);
            }
            if (selectedUrl.startsWith("file://")){
                mStreamType = STREAM_TYPE_FILE;
                return nativePlay(selectedUrl.substring(7), STREAM_TYPE_FILE);
            }
            if (selectedUrl.startsWith("hls://")){
                mStreamType = STREAM_TYPE_HLS;
                return nativePlay("http" + selectedUrl.substring(3), STREAM_TYPE_HLS);
            }
            else {
                mStreamType = STREAM_TYPE_MMS;
                return nativePlay("mmsh://" + selectedUrl, STREAM_TYPE_MMS);
            }
    }

    private native int nativePlay(final String url, final int streamType);
    public native int nativeStop();

    public void stop()
    {
        nativeStop();
    }

    public void destroy()
    {
        nativeDestroy();
    }

    public int getStreamType()
    {
        return mStreamType;
    }

    public void setCallback(final PlayerCallback cb)
    {
        synchronized (Player.class) {
            callback = cb;
        }
    }

    /**
     * Get the audio codec in use by the player, mapped from the native codec id
     */
    public Codec getCodec()
    {
        // Ids other than 1, 2 and 5 fall to the default, which is labelled Unknown but still uses
        // the mp3 extension and MP3 type.
        switch(nativeGetCodec()) {
            case 1:
                return new Codec("Mp3", "mp3", CodecType.MP3);
            case 2:
                return new Codec("AAC", "aac", CodecType.AAC);
            case 5:
                return new Codec("Wma", "wma", CodecType.WMA);
            default:
                return new Codec("Unknown", "mp3", CodecType.MP3);
        }
    }

    private native int nativeGetCodec();

    public interface PlayerCallback
    {
        void onPlayBackStatus(int status, int error);
        void RecordingCallback(int msecs);
        void DataCounterCallback(long totalBytes);
        void IcyMetadata(String metadata);
    }

    /**
     * Non-static inner class, so each Codec holds a reference to the Player that created it.
     */
    public class Codec
    {
        public String name;
        public String ext;
        public CodecType type;

        public Codec(final String name, final String ext, final CodecType type)
        {
            this.name = name;
            this.ext = ext;
            this.type = type;
        }
    }

    /**
     * getCodec never returns OGG or WAV.
     */
    public enum CodecType {MP3, AAC, WMA, OGG, WAV}
}
