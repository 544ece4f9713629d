/*
 * Fetches a live stream's statistics on a background thread. doInBackground builds the status URL
 * from the stream URL, reads the whole page and parses it. On a failed read or a bad page it calls
 * onError and returns the shared empty info. onPostExecute then passes whatever was returned to
 * onInfoLoaded, so a failure reaches the listener through onError followed by onInfoLoaded.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page (scheme://host:port/7.html, whose body is
 * "current,status,peak,max,unique,bitrate,title"). A failed read is reported to onError with the
 * stream's URL (-1 for I/O, -3 for a page of another format), and ShoutcastInfo.empty() follows.
 */
class UrlInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    static final int ERROR_IO = -1;
    static final int ERROR_FORMAT = -3;

    interface Listener {
        void onInfoLoaded(ShoutcastInfo info);

        void onError(String url, int error);
    }

    private final Listener listener;

    UrlInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Only the first URL is used.
        String url = urls[0];
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // The server sends this page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // For an HTTP error status getInputStream throws, so that case is reported as
            // ERROR_IO, the same as a malformed URL.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
            ShoutcastInfo info = parse(body.toString("UTF-8"));
            if (info != null) {
                return info;
            }
            listener.onError(url, ERROR_FORMAT);
        } catch (IOException e) {
            listener.onError(url, ERROR_IO);
        }
        // Reached only after onError, so the listener still gets onInfoLoaded, with the empty
        // instance.
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onInfoLoaded(info);
    }

    private static ShoutcastInfo parse(String html) {
        // Tags are stripped, then split with a limit of 7 so commas inside the title stay in the
        // last field. For example, "<body>12,1,40,100,30,128,My, Radio</body>" gives current 12,
        // online 1, peak 40, max 100, unique 30, bitrate 128 and name "My, Radio".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.name = fields[6].trim();
        return info;
    }
}
