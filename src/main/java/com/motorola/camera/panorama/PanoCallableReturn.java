package com.motorola.camera.panorama;

/**
 * The outcome of a PanoCallable: a value, or the exception that stopped it (then value is null).
 */
public class PanoCallableReturn<T> {
    public final T value;
    public final Exception exception;

    public PanoCallableReturn(T value) {
        this.value = value;
        this.exception = null;
    }

    public PanoCallableReturn(Exception exception) {
        this.value = null;
        this.exception = exception;
    }
}
