package com.ixveNix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the Android host's part under Robolectric, which neither runs started services nor binds
 * them by itself: it binds the audio screen's services to real instances, runs every started
 * service, runs queued AsyncTask work on the main thread and idles the main looper.
 */
final class Host {

    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private static final Set<Class<?>> bound = new HashSet<>();
    private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private static final Queue<Runnable> tasks = new ArrayDeque<>();
    private static Application application;
    private static int startId;

    private Host() {
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        return launch(null, activityClass);
    }

    static <T extends Activity> ActivityController<T> launch(Intent intent, Class<T> activityClass) {
        Application app = ready();
        bindable(new Intent("com.ixveNix.audio.action.START", null, app, AudioService.class), AudioService.class);
        bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        ActivityController<T> controller = intent == null
                ? Robolectric.buildActivity(activityClass) : Robolectric.buildActivity(activityClass, intent);
        controller.setup();
        run();
        return controller;
    }

    /**
     * Runs until nothing is left: due main-looper messages, queued AsyncTask work and started services.
     */
    static void run() {
        Application app = ready();
        for (int round = 0; round < 10000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Runnable task = tasks.poll();
            if (task != null) {
                task.run();
                continue;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists bind requests among the started services: a bind starts nothing.
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                start(intent);
            }
        }
        throw new IllegalStateException("the host never came to rest");
    }

    /**
     * The live instance of a plain service, created when absent.
     */
    @SuppressWarnings("unchecked")
    static <S extends Service> S service(Class<S> serviceClass) {
        ready();
        ServiceController<?> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (S) controller.get();
    }

    private static void bindable(Intent intent, Class<? extends Service> serviceClass) {
        Service service = service(serviceClass);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(application, serviceClass), service.onBind(intent));
        bound.add(serviceClass);
        bindIntents.add(new Intent.FilterComparison(intent));
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(
                    (Class<? extends IntentService>) serviceClass, intent).create();
            controller.handleIntent();
            controller.destroy();
        } else {
            Service service = service(serviceClass);
            service.onStartCommand(intent, 0, ++startId);
            if (shadowOf(service).isStoppedBySelf() && !bound.contains(serviceClass)) {
                services.remove(serviceClass).destroy();
            }
        }
    }

    /**
     * Forgets the services of an earlier test, whose application is gone.
     */
    private static Application ready() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            services.clear();
            bound.clear();
            bindIntents.clear();
            tasks.clear();
            ShadowPausedAsyncTask.overrideExecutor(tasks::add);
            // The support library's broadcast manager outlives the test, and with it the
            // receivers of screens an earlier test left open.
            try {
                Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return app;
    }
}
