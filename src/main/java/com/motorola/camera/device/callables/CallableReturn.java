/*
 * Holds either a value or an exception; CameraCallable.callback treats a non-null exception as
 * failure, and otherwise as success with the value, even a null one.
 */
package com.motorola.camera.device.callables;

public class CallableReturn<T> {
   public final T value;
   public final Exception exception;

   public CallableReturn(final T value) {
      this.value = value;
      this.exception = null;
   }

   public CallableReturn(final Exception e) {
      this.value = null;
      this.exception = e;
   }

   public T getValue() {
      return value;
   }

   public Exception getError() {
      return exception;
   }
}
