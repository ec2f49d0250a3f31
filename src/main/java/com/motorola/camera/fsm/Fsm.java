package com.motorola.camera.fsm;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.motorola.camera.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A Finite State Machine implementation where transitions can be made in
 * response to instances of the event type. States and transitions define 
 * {@link FsmRunnable}s that are run during a transition. Transitions may
 * also be "guarded" which allows multiple transitions for a given event from a 
 * state. The transitions are tested in the order they are added. Listeners 
 * can be notified when a state is exited, entered or reentered.
 *<br/> On a state change the code is run in the order:
 *  <ul>
 *    <li>  the transition's doBefore code
 *    <li>  exit the current state, then its parents up to the least common parent
 *    <li>  run the always code of the new state's parents below the least
 *          common parent and of the new state
 *    <li>  enter the new state's parents below the least common parent,
 *          then the new state
 *    <li>  the transition's doAfter code
 *    <li>  fire the change events
 *    <li>  run the exit-after-fire-change code of the exited states
 *  </ul>
 * @param <E> is the event type.
 * @param <S> is the State type.
 * @param <C> is the context type that will be passed in to the parameterized 
 * methods.
 */
public class Fsm<E, S, C> {
    /**
     * Changes of state run, in order, doBefore, exit code up to the least common parent, always
     * code, entry code, doAfter, change events, then exit-after code. The whole sequence runs
     * inside handleEvent.
     */
    private static final String TAG = "Fsm";
    private static final boolean EXTRA_LOG = false;
    
    private final C mFsmContext;
    
    private S mCurrentState;
    /**
     * Handled right after entering a state built with autoTransition. Left null, it matches no
     * transition, because Transition rejects null events.
     */
    private E mAutoTransEvent;
    
    /**
     * Keyed by each State's mStateKey, with one State per key; the first one added for a key wins.
     */
    private final Map<S, State<E, S, C>> mStates;
    
    /**
     * Per state key, a set backed by a WeakHashMap, so listeners are held weakly. A caller must
     * keep its own reference or the listener silently stops receiving events.
     */
    private final Map<S, Set<ChangeListener<S, C>>> mChangeListenersMap =
            new HashMap<>();
    
    /**
     * @param context is used in the parameterized methods.
     * @param count is the number of states.
     */
    public Fsm(C context, int count) {
        mFsmContext = context;
        // The count only sizes the map initially; more states can still be added.
        mStates = new HashMap<>(count);
    }
    
    /**
     * @return the FSM's current state for non-change event consumers.
     */
    public S getState() {
        return mCurrentState;
    }

    /**
     * Adds a state.  If the added state is the first one added, the current
     *   state will be set to it.
     * Note:  used during Fsm building.
     * 
     * @param state to add.
     */
    public void addState(State<E, S, C> state) {
        // Checked before the put so that only the very first addState sets the current state.
        boolean isFirst = (mStates.size() == 0);        
        // duplicate adds aren't good
        if (!mStates.containsKey(state.mStateKey)) {
            // A later State with an existing key is ignored, not replaced.
            mStates.put(state.mStateKey, state);
        }
        if (isFirst) {
            setState(state.mStateKey);
        }
    }

    /**
     * Optionally set which event should transition the state to any state
     *  marked as auto-transition.
     * Note: Used during FSM definition.
     * @param event that can be handled.
     */
    public void setAutoTransitionEvent(E event) {
        mAutoTransEvent = event;
    }
        
    /**
     * Set the FSM current state.
     * Note: Used during FSM definition.
     * @param state to set current state to.
     */
    public void setState(S state) {
        mCurrentState = state;
    }
    
    /**
     * Add a transition for an existing State to another existing state.
     * Note: Used during FSM definition.  
     * 
     * @param trans to add to "from" transition's state.
     */
    public void addTransition(Transition<E, S, C> trans) {
        // The transition is filed under its mStartState, which must already have been added.
        State<E, S, C> fromState = mStates.get(trans.mStartState);
        if (fromState == null) {
            throw new NoSuchElementException("Missing state: " + trans.mStartState);
        }
        
        fromState.addTransition(trans);
    }

    /* Begin ChangeNotification Section */
    
    /**
     * Add a transition state change listener associated with the specified
     *  state keys.
     * 
     * Note: The storage is a 
     * {@link java.util.WeakHashMap WeakHashMap}<br/>.  It follows 
     * that if the listener is garbage collected, the transition
     * state will automatically be removed.  <br/>
     * @param listener to notify
     * @param states to associate.
     */
    public void addChangeListener(@NonNull ChangeListener<S, C> listener,
            @NonNull Collection<S> states) {
        for (S key : states) {
            Set<ChangeListener<S, C>> listeners;
            // Adding the same listener twice for a key has no effect, since it is stored in a set.
            if (mChangeListenersMap.containsKey(key)) {
                listeners = mChangeListenersMap.get(key);
                listeners.add(listener);
            } else {
                listeners = Collections.newSetFromMap(
                        new WeakHashMap<ChangeListener<S, C>, Boolean>());
                listeners.add(listener);
                mChangeListenersMap.put(key, listeners);
            }
        }
    }
    
    /**
     * Remove a transition state change listener from the specified keys.
     * 
     * @param listener to notify
     * @param states to disassociate.
     */
    public void removeChangeListener(@NonNull ChangeListener listener,
            @NonNull Collection<S> states) {
        for (S key : states) {
            if (mChangeListenersMap.containsKey(key)) {
                mChangeListenersMap.get(key).remove(listener);
            }
        }
    }
    /* End ChangeNotification Section */
    
    private boolean handleEvent(E event) {
        return handleEvent(event, null);
    }
    
    /**
     * Handles an event in the current state or its parents.
     * @param event to act upon.
     * @param data that is an optional payload.
     * @return true if the event was handled.
     */
    public boolean handleEvent(E event, Object data) {
        if (Util.DEBUG) {
            Log.d(TAG, this + " event:"+event);
        }
        // Requires the current state to be registered. addState sets it to the first state added;
        // otherwise this is null and the next line throws.
        State<E, S, C> currentState = mStates.get(mCurrentState);
        
        boolean handled = false;
        
        if (currentState.mTransitions.containsKey(event)) {
            handled = processTransition(currentState, event, data);
        }
        
        if (!handled) {
            // The hierarchy runs root first and ends with the current state itself. Walking it
            // backwards lets the deepest state that handles the event win over its parents.
            State<E, S, C>[] hierarchy = currentState.getHierarchy();
            
            // Run in reversed order (start with child and
            //   end with "most parent"). Stop when one is handled.
            for (int i = hierarchy.length -1; i >= 0 && ! handled; i--) {
                if (hierarchy[i].mTransitions.containsKey(event)) {
                    handled = processTransition(hierarchy[i], event, data);
                }
            }
        }
        return handled;
    }
    
    /**
     * Returns the context used by this state.
     * @return the context.
     */
    public C getContext() {
        return mFsmContext;
    }
    
    /**
     * Runs the exit code from the designated level to the target level
     * but not including the target level.
     * @param startState is the starting point.
     * @param endState is the least common parent, or null.
     * @param data is the optional payload.
     */
    private void runExitCode(State<E, S, C> startState, State<E, S, C> endState,
            Object data) {
        State<E, S, C> stateCursor = startState; 
        // With endState null this walks up to and including the root.
        while (stateCursor != null && stateCursor != endState) {
            stateCursor.runExitCode(mFsmContext, data);
            stateCursor =  stateCursor.getParent();
        }
    }

    /**
     * Runs the exit code (after the change listeners are fired) from the
     * designated level to the target level
     * but not including the target level.
     * @param startState is the starting point.
     * @param endState is the least common parent, or null.
     * @param data is the optional payload.
     */
    private void runExitAfterFireChange(State<E, S, C> startState, State<E, S, C> endState,
            Object data) {
        State<E, S, C> stateCursor = startState; 
        while (stateCursor != null && stateCursor != endState) {
            stateCursor.runExitAfterFireChange(mFsmContext, data);
            stateCursor =  stateCursor.getParent();
        }
    }
    
    /**
     * Runs the entry code of the target state's hierarchy below the
     * least common parent, parents first.
     * @param targetState is the state being entered.
     * @param endState is the least common parent, or null.
     * @param data is the optional payload.
     */
    private void runEntryCode(State<E, S, C> targetState, State<E, S, C> endState,
            Object data) {
        int leastCommonHierarchyIndex = 
                findIndexOfLeastCommonParent(targetState, endState);
        State<E, S, C>[] hierarchy = targetState.getHierarchy();
        // Start from least common parent + 1 to end.
        for (int i = leastCommonHierarchyIndex; i < hierarchy.length; i++) {
            hierarchy[i].runEntryCode(mFsmContext, data);
        }
    }

    /**
     * Runs the "always run" code of the target state's hierarchy below the
     * least common parent, parents first.
     * @param targetState is the state being entered.
     * @param endState is the least common parent, or null.
     * @param data is the optional payload.
     */
    private void runAlwaysCode(State<E, S, C> targetState, State<E, S, C> endState,
            Object data) {
        int leastCommonHierarchyIndex = 
                findIndexOfLeastCommonParent(targetState, endState);
        State<E, S, C>[] hierarchy = targetState.getHierarchy();
        // Start from least common parent + 1 to end.
        for (int i = leastCommonHierarchyIndex; i < hierarchy.length; i++) {
            hierarchy[i].runAlwaysCode(mFsmContext, data);
        }
    }
    
    /**
     * Fires exit events from the startState leaf upward to, but not
     *  including, endState; then fires enter events for the targetState
     *  hierarchy below endState, parents first.
     * @param startState to fire events from.
     * @param targetState to fire events to.
     * @param endState is the least common parent between the two aforementioned
     *   leaf nodes.
     */
    private void fireChangeEvent(State<E, S, C> startState, State<E, S, C> targetState,
            State<E, S, C> endState) {
        // The LinkedHashSet keeps the exit-then-enter order and drops a repeated state/type pair.
        // Listeners are called only after the whole list is built.
        final Set<Pair<S, ChangeEvent.Type>> stateChangeList = new LinkedHashSet<>();
        
        State<E, S, C> stateCursor = startState; 
        while (stateCursor != null && stateCursor != endState) {
            stateChangeList.add(new Pair<>(stateCursor.mStateKey, ChangeEvent.Type.EXITING));
            stateCursor =  stateCursor.getParent();
        }
        
        int leastCommonHierarchyIndex = 
                findIndexOfLeastCommonParent(targetState, endState);
        State<E, S, C>[] hierarchy = targetState.getHierarchy();

        // Start from least common parent + 1 to end.
        for (int i = leastCommonHierarchyIndex; i < hierarchy.length; i++) {
            stateChangeList.add(new Pair<>(hierarchy[i].mStateKey, ChangeEvent.Type.ENTERING));
        }
        
        for (Pair<S, ChangeEvent.Type> p : stateChangeList) {
            fireChangeEvent(p.first, p.second);
        }
    }
    
    /**
     * Find the index in the target state's hierarchy of the least common parent
     * @param targetState to find.
     * @param endState to find.
     * @return the index in the target's hierarchy just after endState, or 0 if
     *  endState is null or not in the hierarchy.
     */
    private int findIndexOfLeastCommonParent(State<E, S, C> targetState,
            State<E, S, C> endState) {
        int leastCommonHierarchyIndex = 0;
        
        if (endState != null) {
            State<E, S, C> targetParent;
            State<E, S, C>[] hierarchy = targetState.getHierarchy();
            for (int i = 0; i < hierarchy.length; i++) {
                targetParent = hierarchy[i];
                if (targetParent == endState) {
                    // Example: for target hierarchy [A, B, C] and least common parent B this
                    // returns 2, so only C is run or entered. A null or unrelated endState gives
                    // 0, so the whole chain runs.
                    leastCommonHierarchyIndex = i + 1;
                    break;
                }
            }
        }
        return leastCommonHierarchyIndex;
    }
    
    private void fireChangeEvent(S state, ChangeEvent.Type changeType) {
        ChangeEvent<S, C> stateEvent =
                new ChangeEvent<S, C>(mFsmContext, state, changeType);

        // A state with no registered listeners fires nothing.
        if (mChangeListenersMap.containsKey(state)) {
            for (ChangeListener<S, C> listener : mChangeListenersMap.get(state)) {       
                listener.stateChanged(stateEvent);
            }
        }        
    }
    
    /**
     * Processes a possible transition to a state for an event using the first transition
     * whose guard is passed.
     * There can be a single transition in a list.
     * 
     * @param fromState is the state being transitioned from.
     * @param event is tested for a transition from within the fromState.
     * @param data is the optional payload.
     * @return true if an event was fired successfully.
     */
    private boolean processTransition(final State<E, S, C> fromState,
            final E event, final Object data) {
        boolean transitioned = false;
        // Callers check containsKey first, so this list is not null. Transitions are tried in
        // insertion order, and only the first whose guard passes runs; if none passes, the event
        // is unhandled here.
        for (Transition<E, S, C> aTransition : fromState.getTransition(event)) {
            if (aTransition.canTransition(mFsmContext, data)) {
                // Exit code starts from the actual current state, which may be a child of
                // fromState when a parent handled the event.
                State<E, S, C> currState = mStates.get(mCurrentState);

                // Without an end state, the current state stays. No exit, entry or always code
                // runs, and only REENTERING is fired for the current state.
                if (aTransition.mEndState == null) {
                    // No transition state here (just wire callbacks to event)
                    
                    if (Util.DEBUG) {
                        Log.d(TAG, this + " Handling event with no transition " +
                                fromState.getStateKey());
                    }
                    
                    if (aTransition.mDoBefore != null) {
                        aTransition.mDoBefore.run(mCurrentState, mFsmContext, data);
                    }
                    
                    if (aTransition.mDoAfter != null) {
                        aTransition.mDoAfter.run(mCurrentState, mFsmContext, data);
                    }
                    
                    if (aTransition.mFireChangeEvent) {
                        fireChangeEvent(mCurrentState, ChangeEvent.Type.REENTERING);
                    }
                } else {
                    
                    State<E, S, C> endState = mStates.get(aTransition.mEndState);
                    if (endState == null) {
                        throw new RuntimeException("Transition \"to\" state:"
                                +aTransition.mEndState
                                +" hasn't been loaded!");                    
                    }
                    // Computed from fromState rather than the current state. It is null when the
                    // two share no root.
                    State<E, S, C> leastCommonParent = 
                            fromState.getLeastCommonParent(endState);
                    
                    // A transition to the current state skips exit, entry and exit-after code, but
                    // always code, doAfter and change events still run.
                    boolean changingState = 
                            ! aTransition.mEndState.equals(mCurrentState);
                    
                    if (Util.DEBUG) {
                       Log.d(TAG, this + " Transition from " + fromState.getStateKey() 
                                + " to " + endState.getStateKey() 
                                + " leastCommonParent:" 
                                + ((leastCommonParent != null) 
                                        ? leastCommonParent.getStateKey() : null));
                    }
                                        
                    // doBefore receives the old state key; doAfter below receives the new one.
                    if (aTransition.mDoBefore != null) {
                        aTransition.mDoBefore.run(mCurrentState, mFsmContext, data);
                    }
                    
                    // do exit
                    if (changingState) {
                        runExitCode(currState, leastCommonParent, data);
                    }
                    
                    // set the "to" state
                    setState(aTransition.mEndState);
                    // The current state was set just above, so always code, entry code and doAfter
                    // see getState() as the new state. When the transition belongs to the end
                    // state itself, the least common parent is that state and no always code runs.
                    runAlwaysCode(endState, leastCommonParent, data);
                    
                    // run entry routines
                    if (changingState) {
                        runEntryCode(endState, leastCommonParent, data);
                    }
                    
                    if (aTransition.mDoAfter != null) {
                        aTransition.mDoAfter.run(mCurrentState, mFsmContext, data);
                    }
                    
                    if (aTransition.mFireChangeEvent) {
                        // Fired after doAfter, so listeners see the state fully entered.
                        // Exit-after code runs only once all listeners have returned.
                        fireChangeEvent(currState, endState,
                                leastCommonParent);
                    }
                    
                    // do delayed exit
                    if (changingState) {
                        runExitAfterFireChange(currState, 
                                leastCommonParent, data);
                    }
                    
                    // This is recursive: the auto-transition is handled from the new state and
                    // completes before this call returns.
                    if (endState.mAutoTransitionState) {
                        handleEvent(mAutoTransEvent);
                    }                
                }
                // Counts as handled as soon as a guard passes, even without an end state.
                transitioned = true;
                break;
            }
        }
        return transitioned;
    }
    
    @Override
    public String toString() { 
        return "<" + hashCode() + ">";
    }
}
