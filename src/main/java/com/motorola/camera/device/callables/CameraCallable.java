package com.motorola.camera.device.callables;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;

import java.lang.ref.WeakReference;

/**
 * A generic class for camera device background calls. <BR>
 * The call runs on a {@link CameraHandlerThread}; the result is delivered
 * on the callback handler, or on the app UI thread when there is none.<BR>
 */
public abstract class CameraCallable<T> {
   /**
    * These are weak references, so a queued callable does not keep its listener or handler alive.
    * If the listener is collected, the result is dropped. If the handler is collected, the result
    * goes to the UI thread.
    */
   protected final WeakReference<CallableListener> mCameraListener;
   protected final WeakReference<Handler> mCallbackHandler;
   protected final String mCameraId;
   private long mBegin;

   public CameraCallable(final String id, final CallableListener listener) {
      this(id, listener, null);
   }

   public CameraCallable(final String id, final CallableListener cameraListener, final Handler callbackHandler) {
      mCameraListener = new WeakReference<>(cameraListener);
      mCallbackHandler = new WeakReference<>(callbackHandler);
      mCameraId = id;
   }

   /**
    * Action to be performed on the camera thread.
    *
    * @return a return value for the callback.
    */
   @NonNull
   public abstract CallableReturn<T> call();

   @NonNull
   public CameraHandlerThread.CameraData getCameraData() {
      // Valid only on a CameraHandlerThread. Any other thread throws ClassCastException here.
      return ((CameraHandlerThread)Thread.currentThread()).getCameraData();
   }

   public void run() {
      if (Util.DEBUG && shouldLog()) Log.d(getTag(), "Begin cid:" + mCameraId);
      // Read again in callback, so the logged duration there also includes the posting delay.
      mBegin = SystemClock.elapsedRealtime();

      final CallableReturn<T> cr = call();

      if (Util.DEBUG && shouldLog()) {
         final long end = SystemClock.elapsedRealtime();
         Log.d(getTag(), "End cid:" + mCameraId + " (dur:" + (end - mBegin) + ")");
      }
      // The listener is never invoked from inside call(). The result is always posted, even when
      // call() fails.
      postCallback(() -> callback(cr));
   }

   public abstract String getTag();

   /**
    * Runs on the callback handler or the UI thread. Exceptions are logged even without DEBUG
    * unless a subclass turns that off.
    */
   public void callback(final CallableReturn<T> cr) {
      final long end = SystemClock.elapsedRealtime();
      final CallableListener listener = mCameraListener.get();

      if (cr.exception != null) {
         if (shouldLogExceptions()) {
            Log.w(getTag(), "Exception in result cid:" + mCameraId + " (dur:" + (end - mBegin) + ")", cr.exception);
         }
         if (listener != null) listener.onError(cr.exception);
      } else {
         if (Util.DEBUG && shouldLog()) {
            Log.d(getTag(), "Result cid:" + mCameraId + " success (dur:" + (end - mBegin) + ")");
         }
         if (listener != null) listener.onComplete(cr.value);
      }
   }

   protected void postCallback(final Runnable r) {
      final Handler handler = mCallbackHandler.get();
      //without a callback handler the result is posted to the app UI thread
      if (handler != null) {
         handler.post(r);
      } else {
         runOnUiThread(r);
      }
   }

   protected static void runOnUiThread(final Runnable r) {
      CameraApp.getInstance().postRunnable(r);
   }

   /**
    * Subclasses override these two methods to silence routine logs or expected errors.
    */
   protected boolean shouldLog() {
      return true;
   }
   protected boolean shouldLogExceptions() {
      return true;
   }
}
