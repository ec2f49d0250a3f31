/*
 * Mutable single-value holder; mResult is public and may be null.
 */
package com.motorola.camera.detector;

public class MergedResult<T> {
    public T mResult;

    public MergedResult(T result) {
        this.mResult = result;
    }
}
