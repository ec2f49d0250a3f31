package com.motorola.camera.detector.results.tidbit.actions;

/**
 * An action offered on a tidbit, carrying the data it is carried out with.
 */
public interface ITidbitAction<T> {
    T getData();
}
