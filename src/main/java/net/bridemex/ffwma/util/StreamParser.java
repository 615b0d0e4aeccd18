/*
 * Turns a stream or playlist address into a list of playable entries. parse() handles mms and mmsh
 * addresses without a request. Otherwise it sends one GET with a Windows Media Player user agent,
 * reads the start of the body and branches on the Content-Type header to pull entries from ASX or
 * reference lists, M3U, PLS, direct audio or a WMS header. For http links found in ASF playlists
 * it calls resolveStreamUrl, which makes a further request per link to pick the scheme. Entries
 * are appended to the shared items list that getUrls returns, and nothing clears that list, so a
 * second parse adds to it.
 */
package net.bridemex.ffwma.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StreamParser {
    /**
     * Filled only by parse; getUrls hands out this same list, not a copy.
     */
    public ArrayList<PlaylistItem> items;

    public static class PlaylistItem implements Parcelable {
        public String url;
        public String title;
        public boolean selected;

        public PlaylistItem(String url) {
            this.url = url;
            // The title defaults to the URL so a display label exists even when the playlist gives
            // no title.
            this.title = url;

            this.selected = false;
        }

        public PlaylistItem(String title, String url) {
            this.url = url;
            this.title = title;

            this.selected = false;
        }

        public PlaylistItem(Parcel in) {
            String[] data = new String[2];

            // readStringArray fills the preallocated array, so its length of two and the
            // title-then-url order must match writeToParcel exactly, or the fields swap or the
            // read fails.
            in.readStringArray(data);
            this.title = data[0];
            this.url = data[1];
            // The flag travels as an int, 1 for selected and 0 otherwise, matching writeToParcel.
            this.selected = in.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringArray(new String[] { this.title, this.url });
            dest.writeInt(this.selected ? 1 : 0);
        }

        /**
         * Android needs this static CREATOR to rebuild PlaylistItem objects from a Parcel.
         */
        public static final Parcelable.Creator<PlaylistItem> CREATOR = new Parcelable.Creator<PlaylistItem>() {
            @Override
            public PlaylistItem createFromParcel(Parcel in) {
                return new PlaylistItem(in);
            }

            @Override
            public PlaylistItem[] newArray(int size) {
                return new PlaylistItem[size];
            }
        };
    }

    public OkHttpClient client;
    public String sourceUrl;

    public StreamParser(String url) {
        sourceUrl = url;
        items = new ArrayList<PlaylistItem>();
        // With 5000 ms limits on connect, read and write, an unreachable host makes a request fail
        // with an IOException after a few seconds instead of hanging parse.
        client = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(5000, TimeUnit.MILLISECONDS)
                .writeTimeout(5000, TimeUnit.MILLISECONDS)
                .build();
    }

    // Sniff the content-type of the stream and change the protocol to fit the server preference
    // e.g. if content-type is 'application/vnd.ms.wms-hdr.asfv1', we know we must use mmsh!
    public final String resolveStreamUrl(String url)
    {
        Request mainRequest = new Request.Builder().
                url(url).
                header("User-Agent", "WMPlayer/10.0.0.364 guid/3300AD50-2C39-46C0-AE0A-AC7B8159E203").
                build();

        Response mainResponse;
        try {
            // execute is a synchronous call, so this method blocks the calling thread until the
            // response headers arrive or a timeout ends it.
            mainResponse = client.newCall(mainRequest).execute();
            if (mainResponse == null) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        // Get Content-Type to decide which protocol to use.
        String contentType = mainResponse.header("Content-Type");

        // Only the header is needed, so the response is closed at once to release the connection
        // without reading the body.
        mainResponse.close();

        // A missing header gives null, which startsWithIgnoreCase treats as no match, so the URL
        // comes back unchanged.
        if (startsWithIgnoreCase(contentType, "application/vnd.ms.wms-hdr.asfv1")) {
            url = url.replace("http://", "mmsh://");
        }

        return url;
    }

    /**
     * A case-insensitive prefix test that returns false for null input; for example,
     * "Video/X-MS-ASF; x" against "video/x-ms-asf" returns true.
     */
    public final boolean startsWithIgnoreCase(String input, String prefix){
        if (input == null) {
            return false;
        }

        if (prefix.length() > input.length()) {
            return false;
        }

        return input.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    // Playlist items have two strings and a boolean:
    // - Title (could be the same as url)
    // - Url
    // - isSelected (user flag)
    public ArrayList<PlaylistItem> getUrls() { return items; }

    // Parse Music/Video Stream URL requested and collect
    // the URLs found inside.
    public void parse() {
        // mms and mmsh addresses are returned as one entry without any network request, with mms
        // rewritten to mmsh.
        if (sourceUrl.startsWith("mmsh://")) {
            items.add(new PlaylistItem(sourceUrl));
            return;
        } else if (sourceUrl.startsWith("mms://")) {
            items.add(new PlaylistItem(sourceUrl.replace("mms://", "mmsh://")));
            return;
        }

        if (!sourceUrl.contains("://")) {
            sourceUrl = "http://" + sourceUrl;
        }

        String content = null;
        String contentType = "";

        Request mainRequest = new Request.Builder().
                url(sourceUrl).
                header("User-Agent", "WMPlayer/10.0.0.364 guid/3300AD50-2C39-46C0-AE0A-AC7B8159E203").
                build();

        Response mainResponse;

        try {
            mainResponse = client.newCall(mainRequest).execute();
            if (mainResponse == null) {
                return;
            }
        } catch (IOException e) {
           return;
        }

        // Get Content-Type to decide how to handle the stream.
        contentType = mainResponse.header("Content-Type");

        InputStream bodyStream = mainResponse.body().byteStream();

        BufferedReader responseReader = null;
        try {
            responseReader = new BufferedReader(new InputStreamReader(bodyStream));
        } catch (IllegalStateException e) {
            // Content stays unset; the response is still closed below.
        }

        if (responseReader != null) {
            StringBuilder responseBuffer = new StringBuilder();

            char[] buffer = new char[4096];
            int count = 0, total = 0;
            try {
                // The cap is checked after each read, so the loop can stop at up to 20479 chars.
                // Example: totals of 16000 then one more 4096-char read give 20096 kept. A read
                // returning 0 or -1 also ends the loop.
                while ((count = responseReader.read(buffer)) > 0 && total < 16384) {
                    responseBuffer.append(buffer, 0, count);
                    total += count;
                }
                content = responseBuffer.toString();
            } catch (IOException e) {
                // Content stays unset; the response is still closed below.
            }
        }

        // Both the stream and the response are closed even when reading failed, so the connection
        // is released on every path that got a response.
        try {
            bodyStream.close();
            mainResponse.close();
        } catch (IOException e) {
            // Ignore errors.
        }

        // Not our job to care if the stream was empty or anything like that. That's for the player to decide.
        if (content == null || contentType == null) {
            return;
        }

        // ASX / reference playlists
        if (contentType.startsWith("video/x-ms-asf")) {
            if (startsWithIgnoreCase(content, "[Reference]")) {
                Pattern p = Pattern.compile("((http|mms|rtmp|mmsh)://\\S*)", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(content);
                while (m.find()) {
                    if (startsWithIgnoreCase(m.group(1), "http://"))
                    {
                        // Every http reference costs one more blocking request, and a reference
                        // whose request fails is dropped.
                        String url = resolveStreamUrl(m.group(1));
                        if (url != null) items.add(new PlaylistItem(url));
                    }
                    else {
                        String url = m.group(1);
                        if (startsWithIgnoreCase(m.group(1), "mms://")) {
                            url = url.replace("mms://", "mmsh://");
                        }
                        items.add(new PlaylistItem(url));
                    }
                }
            } else {
                String title = "";

                Pattern p;
                Matcher m;

                // Only the first title is taken, and it labels every entry. Without a title tag
                // the label is an empty string, not the URL.
                p = Pattern.compile("<title>([^\\n]*)</title>", Pattern.CASE_INSENSITIVE);
                m = p.matcher(content);
                if (m.find()) {
                    title = m.group(1);
                }

                p = Pattern.compile("<(ref|entryref)\\s+href\\s*?=\\s*?\"([^\"]+)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(content);

                // Additional fixups - mms:// becomes mmsh:// and https:// becomes http://.
                while (m.find()) {
                    if (startsWithIgnoreCase(m.group(2), "http://"))
                    {
                        String url = resolveStreamUrl(m.group(2));
                        if (url != null) items.add(new PlaylistItem(title, url));
                    }
                    else {
                        String url = m.group(2);
                        if (startsWithIgnoreCase(url, "mms://")) url = url.replace("mms://", "mmsh://");
                        // An https link is downgraded to http here but not passed through
                        // resolveStreamUrl.
                        if (startsWithIgnoreCase(url, "https://")) url = url.replace("https://", "http://");
                        items.add(new PlaylistItem(title, url));
                    }
                }
            }
        }
        // MIME type = MP3 / AAC / OGG
        else if ((contentType.startsWith("audio/mpeg")) || (contentType.startsWith("audio/x-aac")) || (contentType.startsWith("audio/ogg"))) {
            // A direct audio stream is its own single entry, using the source URL after any http
            // prefixing.
            items.add(new PlaylistItem(sourceUrl));
        }
        // MIME type = M3U
        else if (contentType.startsWith("audio/x-mpegurl")) {
            // The #EXTM3U branch consumes the header without adding anything, and MULTILINE lets ^
            // anchor URLs at each line start. Lines such as #EXTINF comments never match the URL
            // branch.
            Pattern p = Pattern.compile("(#EXTM3U)|(^(http|mms|rtmp|mmsh)://\\S*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Matcher m = p.matcher(content);
            while (m.find()) {
                if (m.group(2) != null) {
                    items.add(new PlaylistItem(m.group(2)));
                }
            }
        }
        // MIME type = PLS
        else if (contentType.startsWith("audio/x-scpls")) {
            Pattern p = Pattern.compile("(File\\d*=((http|mms|mmsh)://\\S*)\\r?\\nTitle\\d*=([^\\r\\n]*))|(File\\d*=((http|mms|mmsh)://\\S*)\\r?\\n)", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(content);

            while (m.find()) {
                if (m.group(2) != null) {
                    items.add(new PlaylistItem(m.group(4), m.group(2)));
                } else {
                    items.add(new PlaylistItem(m.group(6)));
                }
            }
        }
        // MIME type = WMS header
        else if (contentType.startsWith("application/vnd.ms.wms-hdr.asfv1")) {
            // When the server answers with a WMS header, the same address is kept but switched to
            // mmsh.
            String url = sourceUrl;
            if (url.startsWith("http://")) {
                url = url.replace("http://", "mmsh://");
            }
            items.add(new PlaylistItem(url));
        }
    }
}
