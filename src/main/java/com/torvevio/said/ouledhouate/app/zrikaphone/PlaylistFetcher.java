/*
 * Downloads a playlist file in one blocking call and turns it into AudioItems. The body is read
 * whole as UTF-8. It is parsed as PLS when the path ends in .pls or the text opens with
 * [playlist], and as M3U otherwise. Both parsers fill the same {file, title, length} triples, and
 * one final pass resolves each file against the list's URL and builds the items.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fetches an .m3u or .pls playlist over HTTP and reads its entries as tracks.
 */
public final class PlaylistFetcher {

    private PlaylistFetcher() {
    }

    /**
     * The entries of the list at list.url, relative urls resolved against it. An entry without a
     * title takes the list's; a length of -1 marks a live stream. A failed fetch or an HTTP error
     * status throws.
     */
    public static List<AudioItem> fetch(AudioItem list) throws IOException {
        URL base = new URL(list.url);
        // Connecting and each read may each wait up to 15 seconds before a timeout exception ends
        // the fetch.
        HttpURLConnection connection = (HttpURLConnection) base.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        String text;
        try {
            // getResponseCode connects and reads the status, so an error page's body is never
            // read.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + base);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // In finally, so the connection is released on the error status and on read failures
            // too.
            connection.disconnect();
        }
        // Each entry is {file, title, length}.
        List<String[]> entries = new ArrayList<>();
        if (base.getPath().toLowerCase(Locale.US).endsWith(".pls") || text.trim().startsWith("[playlist]")) {
            // A TreeMap keys entries by number, so they come out in numeric order: File2 comes
            // before File10, and the order in which keys appear in the file does not matter.
            Map<Integer, String[]> numbered = new TreeMap<>();
            String[] keys = {"file", "title", "length"};
            for (String line : text.split("\r?\n")) {
                int equals = line.indexOf('=');
                String key = equals < 0 ? "" : line.substring(0, equals).trim().toLowerCase(Locale.US);
                for (int k = 0; k < keys.length; k++) {
                    // The key must be longer than the base word, so a bare "file" key is skipped.
                    // For example, "File2=a.mp3" gives key "file2", k 0 and number 2, so entry 2's
                    // file becomes "a.mp3".
                    if (key.startsWith(keys[k]) && key.length() > keys[k].length()) {
                        try {
                            int number = Integer.parseInt(key.substring(keys[k].length()));
                            String[] entry = numbered.get(number);
                            if (entry == null) {
                                numbered.put(number, entry = new String[3]);
                            }
                            entry[k] = line.substring(equals + 1).trim();
                        } catch (NumberFormatException e) {
                            // Not a numbered entry key, such as NumberOfEntries.
                        }
                    }
                }
            }
            entries.addAll(numbered.values());
        } else {
            // Holds the title and length from the last #EXTINF until the next URL line, which
            // completes and stores the entry.
            String[] info = new String[3];
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    info[1] = comma < 0 ? null : line.substring(comma + 1).trim();
                    // The length is the first space-separated word after "#EXTINF:". For example,
                    // "#EXTINF:-1 x=y,Radio" gives length "-1" and title "Radio".
                    info[2] = line.substring(8, comma < 0 ? line.length() : comma).trim().split(" ")[0];
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    info[0] = line;
                    entries.add(info);
                    // A fresh array for the next entry, so the stored one is not overwritten.
                    info = new String[3];
                }
            }
        }
        List<AudioItem> items = new ArrayList<>();
        for (String[] entry : entries) {
            // PLS entries with only a title or a length have no file and are dropped.
            if (entry[0] != null) {
                boolean live = entry[2] != null && entry[2].startsWith("-");
                String title = entry[1] != null && entry[1].length() > 0 ? entry[1] : list.title;
                items.add(new AudioItem(new URL(base, entry[0]).toString(), title, list.description,
                        live ? AudioItem.Type.LIVE : AudioItem.Type.FILE));
            }
        }
        return items;
    }
}
