package com.dorvezo.cnco;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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

    /**
     * One controller per service class; start, bindable and bound all go through it, so a started
     * and a bound call reach the same instance until reset or stop destroys it.
     */
    private static final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * Every launched activity, so reset can take those still alive down.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Local broadcasts caught by the listen receivers, in arrival order; await removes the ones it
     * returns.
     */
    static final List<Intent> broadcasts = new ArrayList<>();
    /** Every intent a service was started with by the app, in order. */
    static final List<Intent> started = new ArrayList<>();
    /**
     * Kept so reset can unregister them from LocalBroadcastManager.
     */
    private static final List<BroadcastReceiver> receivers = new ArrayList<>();
    /** Milliseconds the server waits before it answers list.m3u. */
    static volatile int listDelay;
    /**
     * Created once by serve and never stopped; later serve calls return early.
     */
    private static HttpServer server;
    /**
     * The last permission request answered; getLastRequestedPermission keeps returning it, so it
     * is compared against this and not answered twice.
     */
    private static ShadowActivity.PermissionsRequest answered;

    static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Resolves the intent through the manifest, creates the service once, and delivers it. */
    static <T extends Service> T start(Intent intent) {
        // resolveService gives null when no manifest entry matches, which fails the test with the
        // intent in the message.
        ResolveInfo info = context().getPackageManager().resolveService(intent, 0);
        assertNotNull("not in the manifest: " + intent, info);
        ServiceController<T> controller = controller(info.serviceInfo.name);
        // Each call delivers onStartCommand with flags 0 and start id 1; onCreate runs only when
        // controller has no instance yet.
        controller.withIntent(intent).startCommand(0, 1);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Service> ServiceController<T> controller(String name) {
        try {
            Class<T> type = (Class<T>) Class.forName(name);
            // Looked up by class so a later start or bind reuses the instance; create runs
            // onCreate only for a new one.
            ServiceController<T> controller = (ServiceController<T>) running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, new Intent(context(), type)).create();
                running.put(type, controller);
            }
            return controller;
        } catch (ClassNotFoundException e) {
            // A manifest name with no class behind it fails the test instead of throwing a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** Lets bindService with these actions (null: none) reach the service, created once as BIND_AUTO_CREATE does. */
    static void bindable(Class<? extends Service> type, String... actions) {
        ComponentName component = new ComponentName(context(), type);
        assertNotNull("not in the manifest: " + type, context().getPackageManager().resolveService(new Intent().setComponent(component), 0));
        // onBind is called once with an empty intent, and that binder is registered for each
        // action, so every bind to these actions gets the same binder.
        Service service = controller(type.getName()).get();
        for (String action : actions)
            shadowOf(context()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, context(), type), component, service.onBind(new Intent()));
    }

    /** The instance bindService hands out. */
    static Service bound(Class<? extends Service> type) {
        return controller(type.getName()).get();
    }

    /** The entries of the context menu a long press on the view shows. */
    static List<String> contextMenu(View view) {
        // The long press must be handled; idling the looper lets the menu dialog show before it is
        // read.
        assertTrue(view.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Titles come from the dialog's adapter items as strings, in menu order.
        android.widget.Adapter items = shadowOf(menu).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(String.valueOf(items.getItem(i)));
        // Dismissed so the menu does not stay over the screen for the next step.
        menu.dismiss();
        return titles;
    }

    /** Long-presses the view and picks the entry with the title from the context menu it shows. */
    static void chooseFromContextMenu(View view, String title) {
        assertTrue(view.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The first item whose text equals the title is clicked, and the looper is idled so
            // the menu handler runs before the caller goes on.
            if (title.equals(String.valueOf(items.getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no '" + title + "' in the context menu");
    }

    /** Picks Track info from a row's context menu and returns the info dialog once it shows. */
    static android.app.Dialog trackInfo(Activity screen, int row) {
        Host.chooseFromContextMenu(Host.row(screen, row), screen.getString(R.string.audio_context_menu_track_info));
        // The info dialog can come after background loading, so this waits up to 10 s for an
        // appcompat AlertDialog to be the latest dialog and showing.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog);
        return dialog;
    }

    /** A text of the dialog, or null while its row is hidden. */
    static String field(android.app.Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so tests can tell a hidden row from an empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Answers yes to the screen's permission requests: its own dialogs, the settings screen and the system's prompt. */
    static void grantThroughDialogs(Activity activity) {
        // Up to four rounds, each idling the looper first, so a prompt raised by answering the
        // previous one is handled in a later round.
        for (int step = 0; step < 4; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing())
                ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            // Only a write-settings screen gets RESULT_OK; any other started activity is taken
            // from the queue and left unanswered.
            if (settings != null && android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.intent.getAction()))
                shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The check against answered keeps one request from being granted and reported again
            // in the next round.
            if (request != null && request != answered) {
                answered = request;
                shadowOf(context()).grantPermissions(request.requestedPermissions);
                // A new int array holds only zeros, which is PERMISSION_GRANTED, so every
                // requested permission is reported as granted, matching the grant just made.
                int[] results = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
    }

    /** The launcher activities the manifest declares. */
    static List<String> launchers() {
        List<String> names = new ArrayList<>();
        // Limited to the app's package so only its own launcher entries are listed.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        for (ResolveInfo info : context().getPackageManager().queryIntentActivities(main, 0))
            names.add(info.activityInfo.name);
        return names;
    }

    /** Starts a launcher activity as the launcher does, its services bindable. */
    @SuppressWarnings("unchecked")
    static <A extends Activity> ActivityController<A> launch(String name) {
        return launch(name, new Bundle());
    }

    /** Starts a launcher activity with extras in its intent, as a shortcut to it does. */
    @SuppressWarnings("unchecked")
    static <A extends Activity> ActivityController<A> launch(String name, Bundle extras) {
        // Bindings are registered before the activity is built, because setup runs onCreate
        // through onResume and the screen may bind during it.
        bindable(AudioService.class, "com.dorvezo.cnco.audio.action.START", "com.dorvezo.cnco.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.dorvezo.cnco.AudioCache.action.START");
        // Only activities the manifest lists as launchers are accepted.
        assertTrue("not a launcher activity: " + name, launchers().contains(name));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(extras);
        try {
            // setup drives create, start, postCreate, resume and visible; the controller is kept
            // so reset can destroy the screen.
            ActivityController<A> controller = Robolectric.buildActivity((Class<A>) Class.forName(name), main).setup();
            screens.add(controller);
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The list rows the activity shows, laid out as on a phone screen. */
    static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list is measured 1080 px wide and at most 4000 px high, then laid out, so the
        // RecyclerView has a child for every row that fits; only those children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return rows;
    }

    static View row(Activity activity, int position) {
        // rows is called for its layout, so a view holder exists for any position within the
        // laid-out rows.
        rows(activity);
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    static void stop(Class<?> type) {
        // Removing the controller makes the next start or bind create a new instance; a class with
        // no controller is left as is.
        ServiceController<?> controller = running.remove(type);
        if (controller != null)
            controller.destroy();
    }

    static void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // CATEGORY_DEFAULT is added so broadcasts carrying that category still match; each call
        // registers its own receiver, all feeding the broadcasts list.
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
        // A one-slot array lets the lambda hand back the match. The first broadcast with the
        // action is removed, so a later await for the same action waits for a new one. Returning
        // right after the remove keeps the loop off the changed list.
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
        // Each pass idles the main looper, starts every service requested meanwhile in request
        // order, and records each in started. The condition is checked only after that, so it sees
        // what the services did.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(context()).getNextStartedService()) != null; ) {
                started.add(intent);
                start(intent);
            }
            if (condition.getAsBoolean())
                return true;
            try {
                // The 20 ms sleep between passes gives the HTTP server and other background
                // threads time to work; the deadline is wall-clock time, so their work counts
                // toward it.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A timeout returns false instead of failing, so callers decide whether to assert it.
        return false;
    }

    static void reset() {
        // Receivers are unregistered first, so nothing the teardown below sends ends up in
        // broadcasts.
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(context()).unregisterReceiver(receiver);
        receivers.clear();
        broadcasts.clear();
        started.clear();
        // A new process: no cache maps in memory, no cached files.
        for (String cacheFile : new String[]{"audio_cache.dat", "test_cache.dat"})
            AudioCacheService.registerCache(cacheFile, null);
        // Deletes every file in the cache directory; listFiles gives null for a missing directory,
        // which the loop condition covers.
        java.io.File[] cached = new java.io.File(AudioCacheMap.EMPTY_MAP.getDirectory()).listFiles();
        for (int i = 0; cached != null && i < cached.length; i++)
            cached[i].delete();
        answered = null;
        // Screens a test already destroyed are skipped; the rest are paused, stopped and
        // destroyed.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
        screens.clear();
        // Services are destroyed after the screens bound to them, and the map is cleared so the
        // next test gets new instances.
        for (ServiceController<?> controller : running.values())
            controller.destroy();
        running.clear();
        // Resets the list.m3u delay so it never carries into the next test.
        listDelay = 0;
    }

    static synchronized void serve() throws Exception {
        // The server outlives reset and is shared by every test in the JVM, on the port BASE
        // names.
        if (server != null)
            return;
        // Bound to loopback only; backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        answer("/track.mp3", "audio/mpeg", new byte[64 * 1024]);
        // The list has two entries: the relative track.mp3, which tests expect to resolve to BASE
        // plus track.mp3, and an absolute URL for other.mp3.
        answer("/list.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,First listed\ntrack.mp3\n"
                + "#EXTINF:-1,Second listed\nhttp://localhost:8765/other.mp3\n").getBytes("UTF-8"));
        answer("/other.mp3", "audio/mpeg", new byte[1024]);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 64 KiB but sends 8 KiB, waits 1.5 s, and then sends the other 56 KiB, so a
            // download stays in progress for a while. Errors from a connection the client closed
            // are ignored.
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
            // Only .m3u paths wait, and listDelay is read on each request, so a test can slow the
            // list without restarting the server.
            if (path.endsWith(".m3u") && listDelay > 0) {
                try {
                    Thread.sleep(listDelay);
                } catch (InterruptedException ignored) {
                }
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // The content length is sent up front from the body array.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
