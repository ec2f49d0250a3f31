package com.motorola.camera.fsm.camera.subfsms;

import android.hardware.camera2.CaptureResult;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A state machine that runs beside the camera FSM: it is fed every capture result of the session,
 * keeps its own state from them and reports changes to its listeners.
 *
 * @param <T> is the listener type.
 */
public abstract class SubStateMachine<T> {
    /**
     * Listeners are added from UI threads while results arrive on the camera threads, so the set
     * may change while it is iterated.
     */
    protected final Collection<T> mStateListeners = new CopyOnWriteArraySet<>();

    public void addStateListener(T listener) {
        mStateListeners.add(listener);
    }

    public void removeStateListener(T listener) {
        mStateListeners.remove(listener);
    }

    protected Collection<T> getListeners() {
        return mStateListeners;
    }

    /**
     * A partial result. Machines act on completed results only, so a partial one is ignored here.
     */
    public void onCaptureProgressed(String cameraId, CaptureResult partialResult) {
        // Nothing is kept from partial results.
    }

    public abstract void onCaptureCompleted(String cameraId, CaptureResult result);

    /**
     * Called when a camera session begins or ends, to drop the state held for the UI.
     */
    public abstract void resetState();
}
