/*
 * Runs the device's share of the app under Robolectric: the constructor starts ShoutcastServer,
 * gives every media source 30 s of audio with a 200 ms prepare, sets the tags the retriever finds,
 * and makes AudioCacheService and AudioService bindable. service keeps one instance per service
 * class, so binds and later starts reach the same object. run is the pump that hands each intent
 * started for a service to it and runs IntentService work, repeating until nothing new starts;
 * pass and until wrap it with time passing. close must be called to destroy every activity and
 * service it started and stop the server.
 */
package com.mivorio.app400450.sixty.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.ShoutcastServer;

/**
 * The device's part, for the tests and the start. Android would run the services the app starts
 * and binds, and the device's media player and tag reader would decode the audio; Robolectric
 * does neither. So this creates each service the app starts, hands it the intents started for it,
 * binds AudioService, and tells MediaPlayer and MediaMetadataRetriever what they would find. It
 * also runs the stand-in server on 127.0.0.1:8765, where the stations are.
 */
final class Device implements AutoCloseable {
    /**
     * Every data source with no media info of its own gets this duration and prepare delay.
     */
    private static final int SONG_MILLIS = 30000;
    private static final int PREPARE_MILLIS = 200;

    final Application app = RuntimeEnvironment.getApplication();
    final ShoutcastServer server;
    /**
     * One controller per service class, created when first asked for, so repeated starts and binds
     * reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Robolectric lists a bind among the started services; a bind starts nothing. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Grows across all services, so each delivered start gets a new id.
     */
    private int startId;

    Device() throws IOException {
        // Serves the files from stubs/server/files, relative to the working directory.
        server = new ShoutcastServer(ShoutcastServer.DEFAULT_PORT, new File("stubs/server/files")).start();
        // The provider answers for any source, so URLs that were never registered still prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MILLIS, PREPARE_MILLIS));
        // The app has one asset, read through a descriptor that differs on each open.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "the app's asset");
        // The transform ignores the descriptor and offset, so this empty descriptor yields the
        // same data source key the app's asset gets, and the tags apply to it.
        tag(DataSource.toDataSource(new FileDescriptor(), 0, 0), "Chime", "Sixty Radio", "Station Sounds", "2020", "Jingle");
        // External storage reports as mounted, so the app's writes through the media store can
        // proceed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The media store's file for its first entry, where a sound is written.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse("content://media/external/audio/media/1"), new ByteArrayOutputStream());
        // The key is built as a URL with an empty header map, matching the server's song1 address.
        tag(DataSource.toDataSource(server.url("/files/song1.mp3"), new HashMap<>()),
                "Morning Loop", "The Stand-ins", "Loopback Sessions", "2019", "Ambient");
        // AudioService binds the cache when it is created, and the page binds AudioService.
        bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        bindable(new Intent("com.mivorio.app400450.sixty.radio.audio.action.START", null, app, AudioService.class),
                AudioService.class);
    }

    private void bindable(Intent intent, Class<? extends Service> type) {
        bindIntents.add(new Intent.FilterComparison(intent));
        // service(type) creates the instance here, so the object behind the bind is the one run
        // later starts.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));
    }

    /** The tags the device's retriever finds in a file. */
    private static void tag(DataSource file, String title, String artist, String album, String year, String genre) {
        // The metadata is keyed by data source, so the retriever returns these values only for
        // that exact source.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
    }

    /**
     * Ends the activities and services as the device would, so none stays registered for the
     * broadcasts of later tests, and stops the server.
     */
    @Override
    public void close() {
        // Activities are torn down first, then services, then the server, so nothing stays
        // registered for later tests' broadcasts.
        for (ActivityController<? extends Activity> activity : activities) {
            activity.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.stop();
    }

    <T extends Service> T service(Class<T> type) {
        // Builds and creates the service on first use, then returns the same instance on every
        // later call.
        ServiceController<? extends Service> service = services.get(type);

        if (service == null) {
            service = Robolectric.buildService(type).create();
            services.put(type, service);
        }
        return type.cast(service.get());
    }

    /** Starts an activity as the device does when the app asks for it. */
    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through creation to the resumed state before it is tracked for
        // close.
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();

        activities.add(activity);
        return activity.get();
    }

    /** Starts the launcher as the home screen does, through the manifest's LAUNCHER intent. */
    Activity openLauncher() throws Exception {
        // The launch intent comes from the package manager, so the class that opens is whichever
        // one the manifest marks as LAUNCHER.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        return start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
    }

    /** Taps the page at position in the launcher's list and lets the page load. */
    Activity openPage(Activity launcher, int position) throws Exception {
        // The launcher's content view must hold a ListView as its first child; any other layout
        // fails here with a ClassCastException.
        ListView pages = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);

        shadowOf(pages).performItemClick(position);
        // The click's startActivity is only recorded by the shadow; starting it here is what
        // actually creates the page.
        Intent open = shadowOf(app).getNextStartedActivity();
        Activity page = start(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open);
        // Delivers the service starts the page made while it was being created.
        run();
        return page;
    }

    /**
     * Hands every intent started for a service to it, and those they start in turn, delivering
     * what the services send on the main thread. An IntentService takes its intents on the main
     * thread, as on a device, and handles them one by one on its own thread; this waits for it.
     */
    void run() throws Exception {
        idle();
        // Repeats until a whole pass delivers no start, since handling one intent can start more.
        for (boolean started = true; started; idle()) {
            final List<Looper> workers = new ArrayList<>();
            started = false;
            // The main looper idles after each intent, so broadcasts and callbacks run before the
            // next intent is handed over.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
                // FilterComparison compares intents the way filterEquals does, ignoring extras, so
                // any intent matching a registered bind is skipped.
                if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                started = true;
                // The service class comes from the intent's component, and a service seen before
                // is reused.
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));

                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // Reads IntentService's private looper by reflection, so the intents it has
                    // queued can be run below.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    workers.add((Looper) looper.get(service));
                }
            }
            for (Looper worker : workers) {
                // Idling the worker's looper runs its queued intents before the next pass checks
                // for new starts.
                shadowOf(worker).idle();
            }
        }
    }

    /** Lets time pass on the main thread, so players prepare and timers tick. */
    void pass(long millis) throws Exception {
        // Runs run afterwards, so services started by timers or completions within the span are
        // delivered too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** Waits for work on other threads (track-info lookups) until done is true. */
    void until(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for up to 10 s of real time, idling the main looper each time so
        // results posted back from other threads are delivered.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
