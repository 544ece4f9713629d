/*
 * Gives the Robolectric playlist tests their shared helpers: a recorder that appends matching
 * local broadcasts to a list, a builder of playlists whose tracks are all typed "file", a
 * flattener of one item into url, title and type, and a small HTTP server on the loopback address
 * that answers fixed bodies by path. Tests call record before acting and idle the main looper
 * before reading the list. A test starts serve before building URLs with base, and stops the
 * server in a finally block.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the playlist and playback tests share. */
final class PlaybackTestSupport {

    /**
     * Package prefix that the tests join onto action and extra names.
     */
    static final String P = "com.torvevio.said.ouledhouate.app.zrikaphone.";

    /** Collects the local broadcasts with these actions; they arrive after ShadowLooper.idleMainLooper(). */
    static List<Intent> record(String... actions) {
        // The same list keeps filling as broadcasts arrive, so callers read it only after idling
        // the looper.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Matching requires every category an intent carries to be in the filter, so this lets
        // broadcasts sent with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** A playlist of file tracks titled "Track 0", "Track 1", ... */
    static Playlist playlist(String id, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = id;
        // The titles array is passed twice, as both the second and the third argument.
        builder.setTracks(files, titles, titles, types);
        return builder.build();
    }

    /** An item's url, title and type, for comparing tracks in one assertion. */
    static List<Object> track(AudioItem item) {
        return Arrays.asList(item.url, item.title, item.type);
    }

    /** Serves each path with the body after it on 127.0.0.1; other paths get 404. */
    static HttpServer serve(final String... pathsAndBodies) throws IOException {
        // Port 0 lets the system pick a free port, which base reads back; backlog 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = null;
            // Arguments are read as (path, body) pairs. If a path is listed twice, the later body
            // wins.
            for (int i = 0; i < pathsAndBodies.length; i += 2) {
                if (pathsAndBodies[i].equals(exchange.getRequestURI().getPath())) {
                    body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
                }
            }
            // A length of -1 tells HttpServer there is no body, so a 404 is sent empty.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
