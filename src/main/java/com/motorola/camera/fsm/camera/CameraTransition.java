package com.motorola.camera.fsm.camera;

import com.motorola.camera.fsm.FsmRunnable;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.Transition;

/**
 * Camera specific transition: carries a trigger from the state that holds it to another state (or,
 * without a target, keeps the current state), with its runnables and guard.
 */
public class CameraTransition extends
        Transition<Trigger, StateKey, FsmContext> {

    protected CameraTransition(Builder<?> builder)
    {
        // The start state is stamped by CameraState's builder once the owning state is known.
        super(
                new Trigger(builder.mEvent),
                null,
                builder.mEndState,
                builder.mDoBefore,
                builder.mDoAfter,
                builder.mGuard,
                builder.mFireChangeEvent);
    }

    /**
     * Files this transition under the given state.
     */
    void startState(StateKey key)
    {
        mStartState = key;
    }

    public static Builder<?> builder()
    {
        return new Builder<CameraTransition>()
        {
            @Override
            public CameraTransition build()
            {
                return new CameraTransition(this);
            }
        };
    }

    public static abstract class Builder<T extends CameraTransition>
    {
        /**
         * Setters overwrite and the last call wins. Without to() the transition keeps the current
         * state; change events are fired unless fireChangeEvent(false) is called.
         */
        protected Trigger.Event mEvent;
        protected StateKey mEndState;
        protected FsmRunnable<StateKey, FsmContext> mDoBefore;
        protected FsmRunnable<StateKey, FsmContext> mDoAfter;
        protected GuardedTransitionRunnable mGuard;
        protected boolean mFireChangeEvent = true;

        public Builder<T> event(Trigger.Event event)
        {
            mEvent = event;
            return this;
        }

        public Builder<T> to(StateKey endState)
        {
            mEndState = endState;
            return this;
        }

        public Builder<T> doBefore(FsmRunnable<StateKey, FsmContext> runnable)
        {
            mDoBefore = runnable;
            return this;
        }

        public Builder<T> doAfter(FsmRunnable<StateKey, FsmContext> runnable)
        {
            mDoAfter = runnable;
            return this;
        }

        public Builder<T> guard(GuardedTransitionRunnable guard)
        {
            mGuard = guard;
            return this;
        }

        public Builder<T> fireChangeEvent(boolean fireChangeEvent)
        {
            mFireChangeEvent = fireChangeEvent;
            return this;
        }

        public abstract T build();
    }
}
