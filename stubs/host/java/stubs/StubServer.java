// Stand-in for the servers the app calls (sync.example, api.example, images.example and the stream hosts): one server on 127.0.0.1,
// HTTP on port 80 and HTTPS on 443 with a certificate made for the run by keytool and trusted as the JVM's default, answering by Host.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {
	public static final String SYNC_DATA = "stubs/data/sync.json";
	public static final Map<String, String[]> PLAYLISTS = new HashMap<String, String[]>();

	static {
		PLAYLISTS.put("/list.pls", new String[]{"audio/x-scpls", "[playlist]\r\nNumberOfEntries=2\r\nFile1=http://stream1.example/live\r\nTitle1=Playlist Live\r\nLength1=-1\r\nFile2=http://stream1.example/news\r\nTitle2=Playlist News\r\nLength2=-1\r\nVersion=2\r\n"});
		PLAYLISTS.put("/single.pls", new String[]{"audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://stream1.example/live\nTitle1=Playlist Live\nLength1=-1\nVersion=2\n"});
		PLAYLISTS.put("/list.m3u", new String[]{"audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Live\nhttp://stream1.example/live\n#EXTINF:-1,News\nhttp://stream1.example/news\n"});
		PLAYLISTS.put("/single.m3u", new String[]{"audio/x-mpegurl", "http://stream1.example/news\n"});
		PLAYLISTS.put("/list.asx", new String[]{"video/x-ms-asf", "<asx version=\"3.0\">\n<title>Playlist ASX</title>\n<entry><ref href=\"http://stream1.example/live\"/></entry>\n<entry><ref href=\"http://stream1.example/news\"/></entry>\n</asx>\n"});
		PLAYLISTS.put("/single.asx", new String[]{"video/x-ms-asf", "<asx version=\"3.0\">\n<title>Playlist ASX</title>\n<entry><ref href=\"http://stream1.example/live\"/></entry>\n</asx>\n"});
	}

	public static HttpServer server;
	// what tests can set and read
	public static volatile boolean syncError = false;
	public static volatile boolean syncDown = false;
	public static volatile int streamSeconds = 60;
	public static final List<String> syncQueries = Collections.synchronizedList(new ArrayList<String>());
	public static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		Executor executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "StubServer");
			thread.setDaemon(true);
			return thread;
		});
		HttpsServer secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
		secureServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 50);
		for (HttpServer each : new HttpServer[]{server, secureServer}) {
			each.setExecutor(executor);
			each.createContext("/", StubServer::handle);
			// the dispatcher thread takes its daemon flag from the thread that starts it
			Thread starter = new Thread(each::start);
			starter.setDaemon(true);
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
			}
		}
	}

	// a key pair and certificate for the hosts that the app calls over HTTPS, made by keytool, served and trusted by default
	public static SSLContext tls() throws IOException {
		File store = new File(Files.createTempDirectory("stub-tls").toFile(), "stub.p12");
		char[] password = "stubpass".toCharArray();
		try {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=sync.example",
					"-ext", "SAN=dns:sync.example,dns:stream1.example,dns:stream2.example",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(password)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, password);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			// From here the JVM's default TLS context trusts only this certificate, unlike the
			// JVM's own default, which trusts the usual certificate authorities, so HTTPS to any
			// other host fails in this JVM.
			SSLContext.setDefault(context);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			return context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	public static void handle(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
		String path = exchange.getRequestURI().getPath();
		if (host.equals("sync.example") && path.equals("/api/radios/sync"))
			sync(exchange);
		else if (host.equals("api.example") && path.equals("/api/radios/report"))
			report(exchange);
		else if (host.equals("images.example") && (path.startsWith("/logo/") || path.startsWith("/media/")))
			// a plain placeholder that shows: one solid colour, a square for logos and a wide one for headers
			send(exchange, 200, "image/png", Files.readAllBytes(new File(path.startsWith("/logo/") ? "stubs/data/logo.png" : "stubs/data/header.png").toPath()));
		else if (host.startsWith("stream") && PLAYLISTS.containsKey(path))
			send(exchange, 200, PLAYLISTS.get(path)[0], PLAYLISTS.get(path)[1].getBytes("UTF-8"));
		else if (host.startsWith("stream") && !path.equals("/missing"))
			stream(exchange, host, path);
		else
			send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
	}

	// full answer when lradio, lcat and lloc are all 0; else only the rows and deletions whose `last` is newer
	public static void sync(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		syncQueries.add(query);
		if (syncDown) {
			send(exchange, 503, "text/plain", "Unavailable".getBytes("UTF-8"));
			return;
		}
		Map<String, String> params = form(query);
		JsonObject data = JsonParser.parseReader(new InputStreamReader(new FileInputStream(SYNC_DATA), "UTF-8")).getAsJsonObject();
		JsonObject answer = new JsonObject();
		answer.addProperty("status", syncError ? "error" : "ok");
		String[] tables = {"r", "c", "l"};
		long[] last = {number(params.get("lradio")), number(params.get("lcat")), number(params.get("lloc"))};
		boolean full = last[0] == 0 && last[1] == 0 && last[2] == 0;
		answer.addProperty("full", full);
		for (int i = 0; i < tables.length; i++) {
			for (String kind : new String[]{"_upd", "_del"}) {
				JsonArray rows = new JsonArray();
				for (JsonElement row : data.getAsJsonArray(tables[i] + kind)) {
					if (full ? kind.equals("_upd") : row.getAsJsonObject().get("last").getAsLong() > last[i])
						rows.add(row);
				}
				answer.add(tables[i] + kind, rows);
			}
		}
		send(exchange, 200, "application/json", answer.toString().getBytes("UTF-8"));
	}

	public static void report(HttpExchange exchange) throws IOException {
		reports.add(form(new String(read(exchange.getRequestBody()), "UTF-8")));
		send(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes("UTF-8"));
	}

	// audio in 8192-byte blocks, an ICY metadata block after each when asked for; the title changes every 4 blocks (2 s)
	public static void stream(HttpExchange exchange, String host, String path) throws IOException {
		boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".ogg") ? "application/ogg" : host.equals("stream2.example") ? "audio/aac" : "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", host + path);
		if (icy)
			exchange.getResponseHeaders().set("icy-metaint", "8192");
		exchange.sendResponseHeaders(200, 0);
		byte[] audio = new byte[8192];
		// MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz: a header every 417 bytes
		for (int i = 0; i < audio.length; i += 417)
			System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64}, 0, audio, i, Math.min(4, audio.length - i));
		long end = System.currentTimeMillis() + (path.equals("/broken") ? 1500 : streamSeconds * 1000L);
		String title = null;
		try (OutputStream out = exchange.getResponseBody()) {
			for (int block = 0; System.currentTimeMillis() < end; block++) {
				out.write(audio);
				if (icy) {
					String song = "Artist - Song " + (block / 4 + 1);
					byte[] meta = song.equals(title) ? new byte[0] : ("StreamTitle='" + song + "';").getBytes("UTF-8");
					title = song;
					out.write((meta.length + 15) / 16);
					out.write(Arrays.copyOf(meta, (meta.length + 15) / 16 * 16));
				}
				out.flush();
				if (block > 0)
					Thread.sleep(500);
			}
		} catch (InterruptedException e) {
		}
	}

	public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static Map<String, String> form(String text) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : String.valueOf(text).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return fields;
	}

	public static long number(String text) {
		return text == null || text.isEmpty() ? 0 : Long.parseLong(text);
	}

	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
