/*
 * A State specialised to camera triggers, keys and context, created through a fluent builder. The
 * builder collects the entry, exit, exit-after-fire-change and always-run code, the parent, the
 * transitions and the auto-transition flag, then passes them all to State. The default builder's
 * build stamps each transition with this state's key as its start state before constructing. In
 * debug builds the constructor checks that the state key matches the parent chain and throws if it
 * does not.
 */
package com.motorola.camera.fsm.camera;

import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.FsmRunnable;
import com.motorola.camera.fsm.State;
import com.motorola.camera.fsm.Transition;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Camera specific state
 */
public class CameraState extends
        State<Trigger, StateKey, FsmContext> {

    private final static String TAG = CameraState.class.getSimpleName();

    protected CameraState(Builder<?> builder)
    {
        super(
                builder.mStateKey,
                builder.mEntryCode,
                builder.mExitCode,
                builder.mExitAfterFireChange,
                builder.mAlwaysRunCode,
                builder.mParent,
                builder.mTransitions,
                builder.mAutoTransitionState);

        // Runs only when Util.DEBUG is set. It compares the full key with the sub-key of each
        // state in the inherited mHierarchy, position by position. For example, a full key of [A,
        // B] requires two hierarchy entries whose sub-keys are A and then B; anything else throws
        // a RuntimeException.
        if (Util.DEBUG) {
            StateKey.Key[] statekeys = getStateKey().getFullKey();
            StateKey.Key[] hierarchyKeys = new StateKey.Key[mHierarchy.length];
            for (int index = 0; index < mHierarchy.length; index++) {
                hierarchyKeys[index] = mHierarchy[index].getStateKey().getSubKey();
            }
            if (Util.VERBOSE) {
                Log.v(TAG,
                        "statekeys: " + Arrays.toString(statekeys) + " hierarchyKeys: " + Arrays
                                .toString(hierarchyKeys));
            }
            if (!Arrays.equals(statekeys, hierarchyKeys)) {
                throw new RuntimeException("This state hierarchy doesn't match its state key"); //$NON-NLS-1$
            }
        }
    }

    public static Builder<?> builder()
    {
        return new Builder<CameraState>()
        {
            @Override
            public CameraState build()
            {
                // Every transition is cast to CameraTransition and given mStateKey as its start
                // state. The cast holds because transition and transitions accept only
                // CameraTransition. Call state before build, or the start state is set from a null
                // key.
                for (Transition<Trigger, StateKey, FsmContext> transition : mTransitions)
                {
                    ((CameraTransition)transition).startState(mStateKey);
                }
                // The start states are set before the constructor runs, so State receives
                // transitions that already carry their start key.
                return new CameraState(this);
            }
        };
    }

    public static abstract class Builder<T extends CameraState>
    {
        protected StateKey mStateKey;
        protected FsmRunnable<StateKey, FsmContext> mEntryCode;
        protected FsmRunnable<StateKey, FsmContext> mExitCode;
        protected FsmRunnable<StateKey, FsmContext> mExitAfterFireChange;
        protected FsmRunnable<StateKey, FsmContext> mAlwaysRunCode;
        protected State<Trigger, StateKey, FsmContext> mParent;
        /**
         * A LinkedHashSet, so transitions keep the order they were added in and an equal
         * transition added twice is stored once.
         */
        protected final Set<Transition<Trigger, StateKey, FsmContext>> mTransitions;
        /**
         * Defaults to false unless autoTransition(true) is called.
         */
        protected boolean mAutoTransitionState;

        public Builder()
        {
            super();
            this.mTransitions = new LinkedHashSet<>();
        }

        /**
         * Each setter returns this for chaining; calling a setter twice keeps only the last value.
         */
        public Builder<T> state(StateKey key)
        {
            this.mStateKey = key;
            return this;
        }

        public Builder<T> entryCode(FsmRunnable<StateKey, FsmContext> runnable)
        {
            mEntryCode = runnable;
            return this;
        }

        public Builder<T> exitCode(FsmRunnable<StateKey, FsmContext> runnable)
        {
            mExitCode = runnable;
            return this;
        }

        public Builder<T> exitAfterFireChange(FsmRunnable<StateKey, FsmContext> runnable)
        {
            mExitAfterFireChange = runnable;
            return this;
        }

        public Builder<T> alwaysCode(FsmRunnable<StateKey, FsmContext> runnable)
        {
            mAlwaysRunCode = runnable;
            return this;
        }

        public Builder<T> parent(State<Trigger, StateKey, FsmContext> parent)
        {
            mParent = parent;
            return this;
        }

        public Builder<T> transition(CameraTransition transition)
        {
            mTransitions.add(transition);
            return this;
        }

        /**
         * Adds each transition in the iteration order of the given collection, skipping any that
         * are already present.
         */
        public Builder<T> transitions(Collection<CameraTransition> transitions)
        {
            mTransitions.addAll(transitions);
            return this;
        }

        public Builder<T> autoTransition(boolean autoTransition)
        {
            mAutoTransitionState = autoTransition;
            return this;
        }

        public abstract T build();
    }
}
