/*
 * Action given the previous state, a context and untyped data, returning nothing.
 */
package com.motorola.camera.fsm;

public interface FsmRunnable<S, C> {
    void run(S oldState, C context, Object data);
}
