package com.motorola.camera.fsm;

/**
 * This class is to be extended if a class wants to be
 * notified when a state is exited, entered or reentered by the Fsm.
 * @param <S> is the state class.
 * @param <C> is the context class.
 */
public abstract class ChangeListener<S, C> {
    /**
     * Called when a state is exited, entered or reentered by the Fsm.
     * @param event that occurred.
     */
    public abstract void stateChanged(ChangeEvent<S, C> event);
        
}
