package com.ixveNix;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status page, "&lt;stream url&gt;/7.html". Its body holds one
 * line: "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". A page that cannot be read or parsed gives CacheInfo.empty().
 */
public class CacheInfoTask extends TrackInfoTask<String> {

    CacheInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected CacheInfo doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return CacheInfo.empty();
        }
        String streamUrl = urls[0].trim();
        String pageUrl = streamUrl.endsWith("/") ? streamUrl + "7.html" : streamUrl + "/7.html";
        try {
            String html = fetch(pageUrl);
            if (html == null || isCancelled()) {
                return CacheInfo.empty();
            }
            return parse(html);
        } catch (IOException e) {
            return CacheInfo.empty();
        }
    }

    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            // A Shoutcast server sends the stream itself, not the page, unless the client looks
            // like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Example: "&lt;body&gt;12,1,40,500,9,128,Artist - Song&lt;/body&gt;" gives 12 current
     * listeners, online, peak 40, max 500, 9 unique, 128 kbit/s and "Artist - Song". The title
     * may itself hold commas.
     */
    static CacheInfo parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        int start = bodyTag != -1 ? lower.indexOf('>', bodyTag) : -1;
        int end = lower.indexOf("</body>", start + 1);
        if (start == -1 || end == -1) {
            return CacheInfo.empty();
        }
        String[] fields = html.substring(start + 1, end).trim().split(",", 7);
        if (fields.length < 6) {
            return CacheInfo.empty();
        }
        CacheInfo info = new CacheInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return CacheInfo.empty();
        }
        // The title comes HTML-escaped, e.g. "Rock &amp; Roll".
        info.songTitle = fields.length > 6 ? Html.fromHtml(fields[6]).toString().trim() : "";
        return info;
    }
}
