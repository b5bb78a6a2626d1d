package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric, which only records started services: one instance per
 * service class, intents delivered to onStartCommand, IntentServices' worker threads waited for.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    AndroidHost() {
        // statics outlive a test, as they would a process
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // the singleton would keep earlier tests' services and receivers registered
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audioplayer_1595205360_7c046e71e1_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1595205152_c5b2ef62a1_PlaylistManager.setCurrentPlaylist(null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /**
     * A fresh instance, as after the process was restarted.
     */
    <T extends Service> T restart(Class<T> type) {
        services.remove(type);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        return service(type);
    }

    /**
     * Makes bindService hand out the service's binder.
     */
    void bindable(Class<? extends Service> type) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
            service(type).onBind(new Intent(app, type)));
        bindIntents.add(new Intent(app, type));
    }

    /**
     * Delivers an intent without waiting for the service's worker thread.
     */
    Service deliver(Intent intent) {
        try {
            Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            service.onStartCommand(intent, 0, ++startId);
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    void finish(Service service) {
        if (service instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
        idle();
    }

    void start(Intent intent) {
        finish(deliver(intent));
    }

    /**
     * Runs every intent the app has started, and those that these start, until none is left.
     */
    void runStartedServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bindService's intent too, which starts nothing
            Intent started = intent;
            if (bindIntents.stream().noneMatch(bound -> bound.filterEquals(started))) {
                start(intent);
            }
        }
    }

    /**
     * Collects the local broadcasts of these actions.
     */
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For work on other threads (AsyncTask, the track info reader): runs the main looper until
     * the condition holds.
     */
    void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.yield();
        }
    }
}
