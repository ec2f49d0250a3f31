package com.motorola.camera.fsm;

import androidx.annotation.NonNull;

import com.motorola.camera.fsm.camera.StateKey;

import java.util.Collection;

/**
 * This class is used by the {@link ChangeListener} to get data about
 * what happened during the state transition.
 * 
 * @param <S> is the State class used by the FSM.
 * @param <C> is the context type of the FSM.
 */
public final class ChangeEvent<S, C> {
    /** The state that changed. */
    public final S mState;

    /** The type of state change. */
    public final Type mType;
    
    /**
     * Same context object the Fsm passes to its runnables; also printed by toString.
     */
    public final C mFsmContext;
    
    /** Types of state changes. */
    public enum Type {
        /**
         * The Fsm fires EXITING and ENTERING for each level left or entered during a change of
         * state. It fires REENTERING for the current state when a transition has no end state.
         */
        EXITING, ENTERING, REENTERING
    }

    /**
     * Used by FSM. 
     * @param context is the FSM context object.
     * @param state That this ChangeEvent describes.
     * @param type of change.
     */
    public ChangeEvent(@NonNull C context, @NonNull S state, @NonNull Type type) {
        mFsmContext = context;
        mState = state;
        mType = type;
    }
    
    /**
     * A getter for convenience.
     * @return the FSM's context.
     */
    public C getContext() {
        return mFsmContext;
    }
    
    /**
     * Indicates that this ChangeEvent  describes
     *   that the provided state is being exited.
     * @param state to compare
     * @return true if this event describes the exit
     *  of specified state -- typically that this event's
     *  State matches the provided state and that this
     *  event is of EXITING type.
     */
    public boolean isExiting(S state) {
        // A null argument gives false, since equals(null) is false.
        return Type.EXITING == mType && mState.equals(state) ;
    }
    
    /**
     * Indicates that this ChangeEvent  describes
     *   that the provided state is being entered.
     * @param state to compare
     * @return true if this event describes the entry
     *  into the specified state -- typically that this event's
     *  State matches the provided state and that this
     *  event is of ENTERING type.
     */
    public boolean isEntering(S state) {
        return Type.ENTERING == mType && mState.equals(state);
    }
    
    /**
     * Indicates that this ChangeEvent  describes
     *   that the provided state is being exited.
     * @param state to compare
     * @return true if this event describes the exit
     *  of specified state -- typically that this event's
     *  State matches the provided state and that this
     *  event is of EXITING type.
     */
    public final boolean isExiting(@NonNull Collection<StateKey> state) {
        // Matches when the collection contains this event's state, so an empty collection never
        // matches.
        return Type.EXITING == mType && state.contains(mState) ;
    }
    
    /**
     * Indicates that this ChangeEvent describes
     *   that the provided state is being entered.
     * @param state to compare
     * @return true if this event describes the entry
     *  into the specified state -- typically that this event's
     *  State matches the provided state and that this
     *  event is of ENTERING type.
     */
    public boolean isEntering(@NonNull Collection<StateKey> state) {
        return Type.ENTERING == mType && state.contains(mState);
    }
    
    /**
     * Indicates that this ChangeEvent  describes
     *   that the provided state "change event" is for an
     *   exit-enter action.
     * @param state to compare
     * @return true if this event describes the reentrant
     *  of specified state -- typically that this event's
     *  State matches the provided state and that this
     *  event is of REENTERING type.
     */
    public boolean isReentering(S state) {
        // The Fsm creates REENTERING events only for transitions without an end state.
        return Type.REENTERING == mType && mState.equals(state);
    }
    
    @Override
    public String toString() {
        return "ChangeEvent{state:" + mState + " type:" 
                + mType + " " + mFsmContext + "}";
    }
}
