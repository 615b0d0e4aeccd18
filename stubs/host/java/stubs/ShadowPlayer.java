// Stand-in for the native libraries (libmms, libffmpeg, libnativempg) of net.ralrezo.nativeplayer.Player: a Robolectric shadow that reads the stream in Java.
package stubs;

import net.ralrezo.nativeplayer.Player;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@Implements(Player.class)
public class ShadowPlayer {
	// bytes per millisecond of a 128 kbit/s stream, and the buffer the reader keeps ahead of playback
	public static final int RATE = 16;
	public static final int BUFFER = 32768;
	public static String lastUrl;

	public String url;
	public int streamType;
	public String contentType;
	public int volume;
	public volatile boolean stopped;
	public volatile HttpURLConnection connection;
	public OutputStream recording;
	public long started;
	public long received;
	public long uncounted;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int nativeInit(Object buffer, Object onCodecData) {
		return 0;
	}

	@Implementation
	protected int nativeSetVolume(int volume) {
		this.volume = volume;
		return 0;
	}

	@Implementation
	protected int nativePlay(final String url, final int streamType) {
		this.url = url;
		this.streamType = streamType;
		lastUrl = url;
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				read();
			}
		}, "ShadowPlayer");
		reader.setDaemon(true);
		reader.start();
		return 0;
	}

	public void read() {
		report(null, Player.CALLBACK_TYPE_PLAYBACK, Player.PLAYER_BUFFERING, 0);
		DataInputStream in;
		int metaint = 0;
		try {
			if (streamType == Player.STREAM_TYPE_FILE) {
				in = new DataInputStream(new FileInputStream(url));
			} else {
				connection = (HttpURLConnection) new URL(url.replaceFirst("^mmsh?://", "http://")).openConnection();
				connection.setRequestProperty("Icy-MetaData", "1");
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(10000);
				in = new DataInputStream(connection.getInputStream());
				contentType = connection.getContentType();
				metaint = connection.getHeaderFieldInt("icy-metaint", 0);
			}
		} catch (IOException e) {
			report(null, Player.CALLBACK_TYPE_PLAYBACK, Player.PLAYER_ERROR, Player.ERROR_STREAM_UNAVAILABLE);
			return;
		}
		byte[] buffer = new byte[4096];
		int left = metaint;
		long counted = System.currentTimeMillis();
		try {
			int n;
			while (!stopped && (n = in.read(buffer, 0, metaint > 0 ? Math.min(buffer.length, left) : buffer.length)) >= 0) {
				synchronized (this) {
					if (started == 0)
						started = System.currentTimeMillis();
					received += n;
					if (streamType != Player.STREAM_TYPE_FILE)
						uncounted += n;
					if (recording != null)
						recording.write(buffer, 0, n);
				}
				if (received == n)
					report(null, Player.CALLBACK_TYPE_PLAYBACK, Player.PLAYER_PLAYING, 0);
				if (metaint > 0 && (left -= n) == 0) {
					int length = in.read() * 16;
					if (length < 0)
						break;
					byte[] meta = new byte[length];
					in.readFully(meta);
					if (length > 0)
						report(new String(meta, "UTF-8").trim(), Player.CALLBACK_TYPE_METADATA, 0, 0);
					left = metaint;
				}
				if (System.currentTimeMillis() - counted >= 1000) {
					counted = System.currentTimeMillis();
					report(null, Player.CALLBACK_TYPE_DATA_COUNTERS, nativeGetData(), 0);
				}
				while (!stopped && received > (System.currentTimeMillis() - started) * RATE + BUFFER)
					Thread.sleep(50);
			}
			in.close();
		} catch (IOException | InterruptedException e) {
		}
		nativeStopRecording();
		// a file ends; a live stream that ends has broken off
		if (streamType == Player.STREAM_TYPE_FILE)
			report(null, Player.CALLBACK_TYPE_PLAYBACK, Player.PLAYER_STOPPED, 0);
		else
			report(null, Player.CALLBACK_TYPE_PLAYBACK, Player.PLAYER_ERROR, Player.ERROR_UNSPECIFIED);
	}

	// no callback once the player is stopped: Player.callback is shared with the next player
	public void report(String metadata, int type, long param1, int param2) {
		synchronized (Player.class) {
			if (!stopped)
				Player._jnicallback(metadata, type, param1, param2);
		}
	}

	@Implementation
	protected synchronized long nativeGetData() {
		long data = uncounted;
		uncounted = 0;
		return data;
	}

	@Implementation
	protected synchronized int nativeGetBuffer() {
		if (started == 0)
			return 0;
		long level = received - (System.currentTimeMillis() - started) * RATE;
		return (int) Math.max(0, Math.min(100, level * 100 / BUFFER));
	}

	@Implementation
	protected int nativeGetCodec() {
		String type = contentType == null ? "" : contentType.toLowerCase();
		if (type.contains("mpeg"))
			return 1;
		if (type.contains("aac"))
			return 2;
		if (type.contains("asf") || type.contains("wma"))
			return 5;
		return 0;
	}

	@Implementation
	protected int nativeStartRecording(String path) {
		try {
			if (started == 0 || streamType == Player.STREAM_TYPE_FILE)
				throw new IOException("nothing to record");
			synchronized (this) {
				recording = new FileOutputStream(path);
			}
		} catch (IOException e) {
			report(null, Player.CALLBACK_TYPE_RECORDING, 18, 0);
			return 0;
		}
		report(null, Player.CALLBACK_TYPE_RECORDING, 19, 0);
		return 1;
	}

	@Implementation
	protected synchronized int nativeStopRecording() {
		if (recording == null)
			return 0;
		try {
			recording.close();
		} catch (IOException e) {
		}
		recording = null;
		report(null, Player.CALLBACK_TYPE_RECORDING, 20, 0);
		return 1;
	}

	@Implementation
	protected int nativeStop() {
		synchronized (Player.class) {
			stopped = true;
		}
		if (connection != null)
			connection.disconnect();
		return 0;
	}

	@Implementation
	protected int nativeDestroy() {
		return nativeStop();
	}
}
