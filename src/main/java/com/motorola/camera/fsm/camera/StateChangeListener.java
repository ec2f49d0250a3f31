/*
 * Listener for FsmContext state changes keyed by StateKey, naming the states it wants through a
 * non-null collection.
 */
package com.motorola.camera.fsm.camera;

import androidx.annotation.NonNull;

import com.motorola.camera.fsm.ChangeListener;

import java.util.Collection;

public abstract class StateChangeListener extends ChangeListener<StateKey, FsmContext> {
    @NonNull
    public abstract Collection<StateKey> getStatesToListenFor();
}
