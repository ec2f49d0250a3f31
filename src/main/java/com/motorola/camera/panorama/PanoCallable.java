/*
 * Base class for panorama background jobs. run executes call on the current thread and times it,
 * then posts callback through CameraApp. The callback gives the listener onComplete with the
 * value, or onError with the exception. The listener is held through a weak reference, so results
 * are dropped silently once it is garbage-collected.
 */
package com.motorola.camera.panorama;

import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

import java.lang.ref.WeakReference;

/**
 * A Callable class should subclass this to ensure constant logging and error reporting.
 */
public abstract class PanoCallable<T> {

    protected final WeakReference<PanoCallableListener> mListener;
    private long mBegin;

    public PanoCallable(PanoCallableListener listener) {
        mListener = new WeakReference<>(listener);
    }

    protected static void runOnUiThread(Runnable r) {
        CameraApp.getInstance().postRunnable(r);
    }

    public abstract String getTag();

    public abstract PanoCallableReturn<T> call();

    /**
     * Must run on a PanoramaService.PanoHandlerThread, because the current thread is cast to that
     * type; it reads that thread's cancel flag under its lock.
     */
    protected boolean isCancelled(){
        PanoramaService.PanoHandlerThread cThread = (PanoramaService.PanoHandlerThread) Thread.currentThread();
        synchronized (cThread.mLock) {
            return cThread.mCancelCapture;
        }
    }

    protected boolean shouldLogExceptions() {
        return true;
    }

    public void callback(final PanoCallableReturn<T> result) {
        long end = SystemClock.elapsedRealtime();
        // The duration runs from the start of run to the moment the posted callback executes, so
        // it includes time spent waiting in the queue.
        long duration = end - mBegin;
        PanoCallableListener listener = mListener.get();
        if (result.exception != null) {
            if (shouldLogExceptions())
                Log.w(getTag(), "Exception in result (dur:" + duration + ")", result.exception);
            if (listener != null) {
                listener.onError(result.exception);
            }
        } else {
            if (Util.DEBUG) {
                Log.d(getTag(), "Result success (dur:" + duration + ")");
            }
            if (listener != null) {
                listener.onComplete(result.value);
            }
        }
    }

    public void run() {
        if (Util.DEBUG) {
            Log.d(getTag(), "Begin");
        }
        mBegin = SystemClock.elapsedRealtime();
        final PanoCallableReturn<T> result = call();
        if (Util.DEBUG) {
            long end = SystemClock.elapsedRealtime();
            long duration = end - mBegin;
            Log.d(getTag(), "End (dur:" + duration + ")");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback(result);
            }
        });
    }
}
