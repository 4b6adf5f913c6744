package com.dorvezo.cnco;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the tests: starts services the way the system does, from the manifest,
 * collects local broadcasts, and serves the tracks' remote files on loopback port 8765.
 */
final class Host {
    static final String BASE = "http://localhost:8765/";

    private static final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    static final List<Intent> broadcasts = new ArrayList<>();
    /** Every intent a service was started with by the app, in order. */
    static final List<Intent> started = new ArrayList<>();
    private static final List<BroadcastReceiver> receivers = new ArrayList<>();
    /** Milliseconds the server waits before it answers list.m3u. */
    static volatile int listDelay;
    private static HttpServer server;

    static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Resolves the intent through the manifest, creates the service once, and delivers it. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Intent intent) {
        ResolveInfo info = context().getPackageManager().resolveService(intent, 0);
        assertNotNull("not in the manifest: " + intent, info);
        try {
            Class<T> type = (Class<T>) Class.forName(info.serviceInfo.name);
            ServiceController<T> controller = (ServiceController<T>) running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void stop(Class<?> type) {
        ServiceController<?> controller = running.remove(type);
        if (controller != null)
            controller.destroy();
    }

    static void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(context()).registerReceiver(receiver, filter);
    }

    /** Runs the main looper, delivering the services it starts, until a broadcast with the action arrives; null after 10 s. */
    static Intent await(String action) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    broadcasts.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper and delivers the services started meanwhile until the condition holds or 10 s pass. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) {
        return waitFor(condition, 10000);
    }

    static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(context()).getNextStartedService()) != null; ) {
                started.add(intent);
                start(intent);
            }
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    static void reset() {
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(context()).unregisterReceiver(receiver);
        receivers.clear();
        broadcasts.clear();
        started.clear();
        for (ServiceController<?> controller : running.values())
            controller.destroy();
        running.clear();
        listDelay = 0;
    }

    static synchronized void serve() throws Exception {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        answer("/track.mp3", "audio/mpeg", new byte[64 * 1024]);
        answer("/list.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,First listed\ntrack.mp3\n"
                + "#EXTINF:-1,Second listed\nhttp://localhost:8765/other.mp3\n").getBytes("UTF-8"));
        answer("/other.mp3", "audio/mpeg", new byte[1024]);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 64 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8 * 1024]);
                out.flush();
                Thread.sleep(1500);
                out.write(new byte[56 * 1024]);
            } catch (InterruptedException | java.io.IOException ignored) {
            }
        });
        answer("/page.html", "text/html", "<html></html>".getBytes("UTF-8"));
        answer("/7.html", "text/html", "<html><body>12,1,30,100,11,128,Song Name</body></html>".getBytes("UTF-8"));
        server.start();
    }

    private static void answer(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            if (path.endsWith(".m3u") && listDelay > 0) {
                try {
                    Thread.sleep(listDelay);
                } catch (InterruptedException ignored) {
                }
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
