/*
 * Robolectric-side host for the app's services. The constructor fixes the environment first: every
 * media source reports 60000 ms, storage is mounted, and AsyncTasks run inline. It then creates
 * the bindable services and drains pending starts. service() keeps one instance per class and is
 * shared by bindService and deliver(). A service that stops itself is destroyed and forgotten, so
 * the next lookup creates a new one.
 */
package com.mivorio.dev459376.app636508;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does Android's part for the app under Robolectric: it creates each service once, hands the
 * services to bindService, delivers the intents the app starts services with (waiting for an
 * IntentService to finish its work), and registers the media the device would decode.
 */
final class AppHost {
    static final String PREFIX = "com.mivorio.dev459376.app636508.";
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int startId;

    AppHost() {
        // Every data source reports a 60000 ms duration, which tests later see as the length of a
        // seek bar.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the thread that executes them, so their results are in place when
        // execute() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable(AudioCacheService.class, PREFIX + "AudioCache.action.START");
        bindable(AudioService.class, PREFIX + "audio.action.START", PREFIX + "audio.action.PLAY");
        run();
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // Each action gets its own binding to the same service instance, so binding with any
            // listed action reaches the shared object.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // Built and created but never started. Start intents reach it only through deliver().
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Delivers started intents until none is left and the main thread is idle.
     */
    void run() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent, true);
            idle();
        }
    }

    /**
     * Delivers one started intent; wait false leaves an IntentService's work running.
     */
    void deliver(Intent intent, boolean wait) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            Field stopped = ShadowService.class.getDeclaredField("selfStopped");
            stopped.setAccessible(true);
            // Resets the shadow's self-stopped flag before each start, so a stopSelf from an
            // earlier start does not count as stopping this one.
            stopped.set(shadowOf(service), false);
            // Start ids increase across all services for the host's lifetime, starting at 1.
            service.onStartCommand(intent, 0, ++startId);
            if (shadowOf(service).isStoppedBySelf()) {
                // stopSelf() while handling the start: Android destroys the service.
                service.onDestroy();
                // Removing the instance makes the next service() call create a fresh one, the way
                // Android would create it on the next start.
                services.remove(service.getClass());
            } else if (wait && service instanceof IntentService) {
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                // Reads the IntentService's worker looper and runs its queue until idle, so the
                // handled intent's work is finished on return.
                shadowOf((Looper) field.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for an IntentService's work to end.
     */
    static void finish(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            Looper looper = (Looper) field.get(service);
            try {
                shadowOf(looper).idle();
            } catch (IllegalStateException quit) {
                // a destroyed service's looper has quit: its thread ends with the work
            }
            // Waits up to 10 s for the worker thread, then idles the main looper so that
            // broadcasts and callbacks the work posted are handled.
            looper.getThread().join(10000);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long milliseconds) {
        // Advances the main looper's clock by the given time, running every message due within it;
        // used to let playback progress.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(milliseconds));
    }
}
