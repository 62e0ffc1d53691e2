/*
 * Stands in for the Android system in Robolectric tests, one instance per test. The constructor
 * sets up the shadow media player and binds a real AudioService; launch and openStation start
 * activities through ActivityControllers and keep them for close; pump drains the services the app
 * started; tapRow and trackInfo act like a user. The StreamServer is static and shared between
 * instances, so it is started by server() and must be ended with stopServer().
 */
package com.zalrabex.music90s.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's host under Robolectric, doing what Android would: it binds the real AudioService,
 * runs the services the app starts, and tells the shadow MediaPlayer about the streams it plays.
 */
final class AppHost {
    /**
     * A fixed port means only one server can run at a time; stopServer frees it for the next test.
     */
    static final int PORT = StreamServer.DEFAULT_PORT;
    private static StreamServer server;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance for the whole host: pump sends every AudioService intent here instead of
     * building a new service, so playback state persists and tests can read it.
     */
    final AudioService audioService;
    /** The actions of the service intents run so far. */
    final List<String> actions = new ArrayList<>();
    /**
     * Keyed by the activity so close can drive the lifecycle of the controller that started it.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    AppHost() {
        // Every data source the shadow player is given reports a 600000 ms duration and no
        // preparation delay, so any stream URL can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Binding AudioService from the app returns this instance's binder, so activities talk to
        // the same service the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    static synchronized StreamServer server() throws Exception {
        // Created lazily and synchronized, so repeated calls share one running server.
        if (server == null) {
            server = new StreamServer(PORT);
            server.start();
        }
        return server;
    }

    static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            // Cleared so the next server() call starts a fresh one.
            server = null;
        }
    }

    /** Closes a screen as Back would: pause, stop, destroy. */
    void close(Activity activity) throws Exception {
        // An activity not started through start has no controller, so remove returns null and this
        // throws; the pump afterwards runs whatever the closing started.
        controllers.remove(activity).pause().stop().destroy();
        pump();
    }

    /** Runs every service the app has started, and the main looper, until nothing is left. */
    void pump() throws Exception {
        // Capped at 100 rounds so services that keep starting each other cannot loop forever;
        // anything left stays queued. Each round first idles the main looper so posted work can
        // start more services.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // Stops as soon as the looper is idle and no started service is queued.
                return;
            }
            actions.add(intent.getAction());
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // The round number serves as the startId.
                audioService.onStartCommand(intent, 0, round);
                continue;
            }
            // Any other service is built fresh for each intent it receives.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().get();
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is called by reflection; it then runs on the
                // test thread and finishes before pump goes on, instead of on the IntentService's
                // worker thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, round);
            }
        }
    }

    /** Starts the launcher activity from the manifest, as Android would. */
    Activity launch() {
        // Uses the manifest's launcher entry rather than a hard-coded class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() brings the activity to resumed and visible, as a real launch would.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an unchecked one so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** Opens the station at the given class name from the start screen, and runs its services. */
    Activity openStation(Activity stationList, String className) throws Exception {
        // StationListActivity sets the list as the content view, so it is the content frame's only
        // child.
        ListView list = (ListView) ((ViewGroup) stationList.findViewById(android.R.id.content)).getChildAt(0);
        // className must be listed; a missing name gives -1, and the tap then fails inside the
        // activity.
        int position = java.util.Arrays.asList(app.getResources().getStringArray(R.array.station_classes)).indexOf(className);
        // The click runs the activity's listener, whose startActivity is only recorded by
        // Robolectric; the next line picks that intent up and starts it for real.
        list.performItemClick(null, position, position);
        Activity station = start(shadowOf(stationList).getNextStartedActivity());
        pump();
        return station;
    }

    /**
     * Chooses "Track info" in the row's context menu and waits until the info dialog shows.
     * Returns that dialog, or null when none showed.
     */
    Dialog trackInfo(Activity station, int position) throws Exception {
        // Counts the dialogs already shown so that an older dialog is not taken for the new one.
        int shown = ShadowDialog.getShownDialogs().size();
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        ((PlaylistAdapter.ContextMenuListener) station).onCreateTrackContextMenu(menu, position);
        // Selects every item in group 6 of the context menu built for the row.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                station.onContextItemSelected(menu.getItem(i));
            }
        }
        // Polls up to 250 times with 20 ms sleeps, about 5 seconds, because the lookup runs on a
        // background thread and posts its result to the main looper, which each idle() then
        // delivers.
        for (int wait = 0; wait < 250; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a newly shown, still showing AlertDialog counts.
            if (ShadowDialog.getShownDialogs().size() > shown && dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Taps the station's row at the given position, and runs what that starts. */
    void tapRow(Activity station, int position) throws Exception {
        ((RecyclerView) station.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs the services the tap started, such as playback through AudioService.
        pump();
    }

    static int rows(Activity station) {
        RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
        // 0 while the recycler has no adapter yet.
        return recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
    }

    /** The texts the screen shows, one per line. */
    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with empty text add nothing; the rest appear in depth-first order, one per line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 because a view that was never laid out has zero size, which
        // createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder is relative to the working directory and created when missing.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
