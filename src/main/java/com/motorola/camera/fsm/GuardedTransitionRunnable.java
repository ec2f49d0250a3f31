package com.motorola.camera.fsm;

/**
 * Like a FsmRunnable, but the runnable can return true or false to indicate
 * if the transition can proceed.
 * @param <C> is the context type passed into the parameterized methods.
 */
public interface GuardedTransitionRunnable<C> {
    /**
     * Returning false lets the Fsm try the next transition for the same event.
     */
    boolean canTransition(C context, Object data);
}
