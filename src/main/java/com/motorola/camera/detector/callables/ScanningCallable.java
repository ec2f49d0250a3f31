package com.motorola.camera.detector.callables;

import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.callables.CallableListener;
import com.motorola.camera.device.callables.CallableReturn;

import java.lang.ref.WeakReference;

/**
 * Base class for jobs run on the scanning service thread
 * <p>
 *     See {@link CallableListener}
 * </p>
 */
public abstract class ScanningCallable<T> {

    /**
     * The reference is weak so a queued job does not keep the listener alive. A listener that has
     * been collected gets no callback.
     */
    protected final WeakReference<CallableListener> mScanListener;

    private long mBegin;

    public ScanningCallable(CallableListener listener) {
        mScanListener = new WeakReference<>(listener);
    }

    /**
     * Run the job, process the result and notify the listener
     */
    public void run() {
        if (Util.DEBUG && shouldLog()) {
            Log.d(getTag(), "Begin");
        }
        // mBegin is set before call so the duration in callback covers the work and the wait for
        // the UI thread.
        mBegin = SystemClock.elapsedRealtime();
        final CallableReturn<T> cr = call();
        if (Util.DEBUG && shouldLog()) {
            final long dur = SystemClock.elapsedRealtime() - mBegin;
            Log.d(getTag(), "End (dur:".concat(String.valueOf(dur)).concat(")"));
        }

        if (shouldNotifyResult()) {
            // The result is handed to the UI thread, so listener methods never run on the service
            // thread.
            runOnUiThread(() ->  callback(cr));
        }
    }

    /**
     * Process the callback result and notify the listener
     *
     * @param cr
     */
    public void callback(CallableReturn<T> cr) {
        final long dur = SystemClock.elapsedRealtime() - mBegin;
        final CallableListener<T> listener = mScanListener.get();
        // An exception takes precedence: onError is called even if a value is set, and onComplete
        // is called only when exception is null.
        if (cr.exception != null) {
            if (shouldLogExceptions()) {
                Log.w(getTag(), "Exception in result (dur:".concat(String.valueOf(dur)).concat(")"),
                        cr.exception);
            }
            if (null != listener) {
                listener.onError(cr.exception);
            }
        } else {
            if (Util.DEBUG && shouldLog()) {
                Log.d(getTag(), "Result success (dur:".concat(String.valueOf(dur)).concat(")"));
            }
            if (null != listener) {
                listener.onComplete(cr.value);
            }
        }
    }

    /**
     * Notify the result on UiThread
     *
     * @param r
     */
    protected static void runOnUiThread(Runnable r) {
        CameraApp.getInstance().postRunnable(r);
    }

    /**
     * Entry-point method call single time on service's thread, defined by Handler,
     * when message is received.
     *
     * @return {@link CallableReturn#exception} object with issue or valid result
     */
    @NonNull
    public abstract CallableReturn<T> call();

    /**
     * Callable result text identifier for debug or record
     *
     * @return Callable String identifier
     */
    public abstract String getTag();


    /**
     * These hooks default to true. Subclasses override them to silence logs or skip the result
     * post.
     */
    protected boolean shouldLog() {
        return true;
    }

    protected boolean shouldLogExceptions() {
        return true;
    }

    protected boolean shouldNotifyResult() {
        return true;
    }
}
