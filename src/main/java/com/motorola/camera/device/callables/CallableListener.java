package com.motorola.camera.device.callables;

/**
 * A generic callback interface for camera device background calls.
 *
 * Callbacks are delivered on the callback handler given to the {@link CameraCallable},
 * or on the app UI thread when there is none.
 */
public interface CallableListener<T> {
   /**
    * Called when the operation completes.
    *
    * @param result the returned result from the callable.
    */
   void onComplete(T result);

   /**
    * Called when an error occurs while attempting to perform the operation.
    *
    * @param e exception that occurred during the operation.
    */
   void onError(Exception e);
}
