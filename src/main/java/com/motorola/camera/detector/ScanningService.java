/*
 * Runs detector setup and teardown jobs one at a time on a single background thread. The static
 * entry points wrap each request in a callable and post it to a lazily created singleton. Its
 * handler executes the callables in the order they were posted, so a close queued after a create
 * runs only after that create finishes.
 */
package com.motorola.camera.detector;

import android.os.Handler;
import android.os.HandlerThread;

import com.motorola.camera.detector.callables.CloseDetectorsCallable;
import com.motorola.camera.detector.callables.CreateDetectorsCallable;
import com.motorola.camera.detector.callables.ScanningCallable;
import com.motorola.camera.device.callables.CallableListener;

public class ScanningService {

    /*message type used for every queued callable*/
    private static final int DEFAULT_MSG_TYPE = 1;
    /**
     * Assigned once in the constructor; callers on any thread reach the service thread's queue
     * through this handler.
     */
    private volatile Handler mServiceHandler;

    private static ScanningService getInstance() {
        return LazyLoader.INSTANCE;
    }

    /**
     * LazyLoader instance for safe Singleton
     */
    private static final class LazyLoader {
        private static final ScanningService INSTANCE = new ScanningService();
    }

    /**
     * Constructor
     */
    private ScanningService() {
        final HandlerThread serviceThread = new HandlerThread("ScanningServiceHanlder");

        serviceThread.start();

        /*default, entry-level callable handler*/
        mServiceHandler = new Handler(serviceThread.getLooper(), msg -> {
            // Every message reaching this handler comes from addCallable, so obj is always a
            // ScanningCallable; returning true marks the message as handled.
            final ScanningCallable<?> callable = (ScanningCallable<?>) msg.obj;
            callable.run();

            return true;
        });
    }

    public static void createDetectors(DetectorHolder holder, final int mask,
            CallableListener listener) {
        CreateDetectorsCallable callable = new CreateDetectorsCallable(holder, mask, listener);
        getInstance().addCallable(callable);
    }

    public static void closeDetectors(DetectorHolder holder) {
        CloseDetectorsCallable callable = new CloseDetectorsCallable(holder, null);
        getInstance().addCallable(callable);
    }

    private void addCallable(ScanningCallable callable) {
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(DEFAULT_MSG_TYPE, callable));
    }
}
