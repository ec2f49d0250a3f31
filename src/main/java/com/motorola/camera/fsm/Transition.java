package com.motorola.camera.fsm;

/**
 * A transition of the Fsm from a start state to an end state, triggered by
 * an event, with optional {@link FsmRunnable}s run before and after the
 * state change and an optional guard.
 * 
 * @param <E> is the event type.
 * @param <S> is the State type.
 * @param <C> is the context type passed into the parameterized methods.
 * 
 */
public class Transition<E, S, C> {
    /**
     * Not final. It is read only by Fsm.addTransition to find the State to file this transition
     * under.
     */
    protected S mStartState;
    protected final E mEvent;
    /**
     * Null means no change of state: the Fsm runs doBefore and doAfter and stays in the current
     * state.
     */
    protected final S mEndState;
    protected final FsmRunnable<S, C> mDoBefore;
    protected final FsmRunnable<S, C> mDoAfter;
    protected final GuardedTransitionRunnable mGuard;
    /**
     * When true, a null end state fires REENTERING; otherwise EXITING and ENTERING events are
     * fired.
     */
    protected final boolean mFireChangeEvent;
    
    /**
     * Creates a transition with no doBefore, no doAfter, no guard, and with change event.
     * @param event that will trigger the transition.
     * @param fromState the origin state.
     * @param toState the destination state.
     */
    public Transition(E event, S fromState, S toState) {
        this(event, fromState, toState, null, null, null, true);
    }
    
    /**
     * Creates a guarded transition using a GuardedTransitionRunnable that will return
     * true if the transition should proceed.
     * 
     * @param event that will trigger the transition.
     * @param fromState the origin state.
     * @param toState the destination state.
     * @param guard that when its canTransition() returns true should proceed to
     *   process the transition.
     */
    public Transition(E event, S fromState, S toState, GuardedTransitionRunnable guard) {
        this(event, fromState, toState, null, null, guard, true);
    }
    
    /**
     * Creates a guardless transition with occurrence runnables run before and after the
     *   source and destination states, respectively, and with change event firing.
     * @param event that will trigger the transition.
     * @param fromState the origin state.
     * @param toState the destination state.
     * @param runBefore the runnable that will run before exiting the source state.
     * @param runAfter the runnable that will run on the new transition state.
     */
    public Transition(E event, S fromState, S toState, FsmRunnable<S, C> runBefore,
            FsmRunnable<S, C> runAfter) {
        this(event, fromState, toState, runBefore, runAfter, null, true);
    }
    
    /**
     * A full transition with an optional guard, change event,
     *  and pre-exit and post-entry runnables.
     * @param event that will trigger the transition.
     * @param fromState the origin state.
     * @param toState the destination state.
     * @param runBefore the runnable that will run before exiting the source state.
     * @param runAfter the runnable that will run on the new transition state.
     * @param guard is used to determine if a transition can proceed.
     * @param fireChangeEvent if true will fire a change event for observers.
     */
    public Transition(E event, S fromState, S toState, FsmRunnable<S, C> runBefore,
            FsmRunnable<S, C> runAfter, GuardedTransitionRunnable guard,
            boolean fireChangeEvent) {

        // Null events are rejected because the event keys the State's transition map.
        if (event == null) {
            throw new RuntimeException("event must not be null");
        }
        mEvent = event;
        mStartState = fromState;
        mEndState = toState;
        mDoBefore = runBefore;
        mDoAfter = runAfter;
        mGuard = guard;
        mFireChangeEvent = fireChangeEvent;
    }
    
    public boolean canTransition(C context, Object data) {
        // Without a guard the transition always proceeds.
        return mGuard == null || mGuard.canTransition(context, data);
    }
}
