/*
 * Reference-counts named clients that need the camera foreground service. add and remove adjust a
 * per-name vote count in a map guarded by mLock. Only the change from an empty map to one vote,
 * and back to empty, sends an intent to CameraForegroundService: the first sends EXTRA_FINISH
 * false, the last sends true. Each intent is built and sent inside a runnable handed to
 * CameraApp.postRunnable.
 */
package com.motorola.camera.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

import java.util.HashMap;
import java.util.Map;

public class CameraForegroundServiceManager {
    private static final String TAG = CameraForegroundServiceManager.class.getSimpleName();

    /**
     * Maps each client name to its outstanding add count. A name stays only while its count is at
     * least one, so an empty map means no client wants the service.
     */
    private final Map<String, Integer> mClientVotes = new HashMap<>();
    private final Object mLock = new Object();

    private CameraForegroundServiceManager() {
    }

    private static CameraForegroundServiceManager getInstance() {
        return LazyLoader.INSTANCE;
    }

    /**
     * Example: add("A"), add("A"), add("B") gives {A=2, B=1}, and only the first call sends the
     * start intent, because only then was the map empty.
     */
    public static void add(String clientName) {
        if (Util.DEBUG) {
            Log.d(TAG, "Add client: " + clientName);
        }
        final CameraForegroundServiceManager serviceManager = getInstance();
        synchronized (serviceManager.mLock) {
            final Integer existingClient = serviceManager.mClientVotes.get(clientName);
            if (existingClient == null) {
                if (serviceManager.mClientVotes.isEmpty()) {
                    serviceManager.startCameraForegroundService(false);
                }
                serviceManager.mClientVotes.put(clientName, 1);
            } else {
                serviceManager.mClientVotes.put(clientName, existingClient + 1);
            }
            serviceManager.dumpClients();
        }
    }

    /**
     * Continuing the example: two removes of "A" and one of "B" empty the map only on the last
     * call, which sends the finish intent. Removing an unknown name only logs a warning and leaves
     * the counts unchanged.
     */
    public static void remove(String clientName) {
        if (Util.DEBUG) {
            Log.d(TAG, "Remove client: " + clientName);
        }
        final CameraForegroundServiceManager serviceManager = getInstance();
        synchronized (serviceManager.mLock) {
            final Integer existingClient = serviceManager.mClientVotes.get(clientName);
            if (existingClient == null) {
                Log.w(TAG, "Client not found: " + clientName);
                serviceManager.dumpClients();
                return;
            }

            final int newValue = existingClient - 1;
            if (newValue <= 0) {
                serviceManager.mClientVotes.remove(clientName);
                if (serviceManager.mClientVotes.isEmpty()) {
                    serviceManager.startCameraForegroundService(true);
                }
            } else {
                serviceManager.mClientVotes.put(clientName, newValue);
            }
            serviceManager.dumpClients();
        }
    }

    private void dumpClients() {
        if (Util.DEBUG) {
            Log.d(TAG, "Clients voting for foreground service: " + mClientVotes);
        }
    }

    /**
     * Starting and stopping both go through startForegroundService with EXTRA_FINISH set to
     * finish, so the service runs onStartCommand and promotes itself before deciding whether to
     * stop.
     */
    private void startCameraForegroundService(final boolean finish) {
        final CameraApp app = CameraApp.getInstance();
        app.postRunnable(() -> {
            if (Util.DEBUG) {
                Log.d(TAG, "CameraForegroundService intent : " + (finish ? "stop" : "start"));
            }
            final Context appContext = CameraApp.getInstance();
            final Intent serviceIntent = new Intent(appContext,
                    CameraForegroundService.class);
            serviceIntent.putExtra(CameraForegroundService.EXTRA_FINISH, finish);
            appContext.startForegroundService(serviceIntent);
        });
    }

    /**
     * INSTANCE is created when getInstance first touches LazyLoader. JVM class initialisation runs
     * that creation once, even with concurrent callers.
     */
    private static final class LazyLoader {
        private static final CameraForegroundServiceManager INSTANCE =
                new CameraForegroundServiceManager();
    }
}
