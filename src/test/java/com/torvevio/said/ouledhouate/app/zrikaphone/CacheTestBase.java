/*
 * Shared fixture for the download and cache tests. It starts an HTTP server on the loopback
 * address when a test first serves something and stops it after each test; it records local
 * broadcasts once listen is called, and it runs IntentService work on the test thread. Subclasses
 * take the services the tested code started from nextStarted and pass them to run.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the download and cache tests: a local HTTP server, broadcast recording, started services. */
@RunWith(RobolectricTestRunner.class)
public abstract class CacheTestBase {

    /**
     * Package name with a trailing dot; listen puts it before action names and actions() strips it
     * off again.
     */
    static final String X = "com.torvevio.said.ouledhouate.app.zrikaphone.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays empty until listen replaces it, so actions() in a test that never listens returns an
     * empty list.
     */
    List<Intent> received = new ArrayList<>();
    HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body under path on 127.0.0.1 and returns its URL. */
    String serve(String path, String type, int status, byte[] body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; the server is created once and each later
            // call only adds another context.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // An empty body is sent with length -1, which tells the server there is no response
            // body.
            exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return PlaybackTestSupport.base(server) + path;
    }

    /** Records the local broadcasts of the given actions (X + action). */
    void listen(String... actions) {
        String[] full = new String[actions.length];
        for (int i = 0; i < actions.length; i++) {
            full[i] = X + actions[i];
        }
        received = PlaybackTestSupport.record(full);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring(X.length()));
        }
        return actions;
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart (about five seconds), idling the main looper each
        // time; when time runs out it returns without failing, so the caller must assert
        // afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Creates the service and hands it the intent on this thread, as its worker thread would. */
    static void run(Class<? extends IntentService> serviceClass, Intent intent) throws Exception {
        IntentService service = Robolectric.buildService(serviceClass, intent).create().get();
        // onHandleIntent is protected, so it is looked up on IntentService and made accessible,
        // which works for any subclass.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        ShadowLooper.idleMainLooper();
    }

    Intent nextStarted() {
        // Each call removes the intent it returns, and gives null once none is left.
        return Shadows.shadowOf(app).getNextStartedService();
    }
}
