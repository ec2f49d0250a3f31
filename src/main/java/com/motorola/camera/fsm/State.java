package com.motorola.camera.fsm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A description of an Fsm state that describes its Fsm-relative entry/exit
 * code and designates transitions to other states.
 * 
 * @param <E> is the event type.
 * @param <S> is the State type.
 * @param <C> is the context type that will be passed in to the parameterized 
 * methods.
 */
public class State<E, S, C> {
    /**
     * Per event, transitions in the order they were added; the Fsm tries them in that order.
     */
    final Map<E, List<Transition<E, S, C>>> mTransitions;
    final FsmRunnable<S, C> mEntryCode;
    final FsmRunnable<S, C> mExitCode;
    final FsmRunnable<S, C> mExitAfterFireChange;
    final FsmRunnable<S, C> mAlwaysRunCode;
    /**
     * When true, entering this state makes the Fsm handle its auto-transition event immediately.
     */
    final boolean mAutoTransitionState;
    
    final S mStateKey;
    
    protected final State<E, S, C> mParent;
    protected final String mQualifiedName;
    /**
     * Root first and this state last. Example: a state C with parent B, whose parent is A, has [A,
     * B, C] and qualified name "A:B:C".
     */
    protected final State<E, S, C>[] mHierarchy;
    
    /**
     * Has a null entry, exit, exit-after and always run code.
     * @param stateKey is the value of this state.
     */
    public State(S stateKey) {
        this(stateKey, null, null, null, null, null, null, false);
    }
    
    /**
     * Has a null exit-after code and no parent.
     * @param stateKey is the value of this state.
     * @param entry is run when entering the state.
     * @param exit is run when exiting the state.
     * @param always is run in addition to entry or exit code.
     */
    public State(S stateKey, FsmRunnable<S, C> entry, FsmRunnable<S, C> exit, 
            FsmRunnable<S, C> always) {
        this(stateKey, entry, exit, null, always, null, null, false);
    }
    
    /**
     * @param stateKey is the value of this state.
     * @param entry is run when entering the state.
     * @param exit is run when exiting the state.
     * @param exitAfter is run when exiting the state after all Fsm listeners
     * have processed the state change.
     * @param always is run in addition to entry or exit code.
     * @param parent state to inherit transitions and callbacks from.
     * @param transitions that this state accepts, or null.
     * @param autoTransition if true the auto-transition event is handled when
     * the state is entered.
     */
    public State(S stateKey, FsmRunnable<S, C> entry, FsmRunnable<S, C> exit, 
            FsmRunnable<S, C> exitAfter, FsmRunnable<S, C> always, State<E, S, C> parent,
            Collection<Transition<E, S, C>> transitions, boolean autoTransition) {
        if (stateKey == null) {
            throw new RuntimeException("stateKey must not be null");
        }
        mStateKey = stateKey;
        mAutoTransitionState = autoTransition;
        mTransitions = new HashMap<>();
        
        if (transitions != null) {
            for (Transition<E, S, C> trans : transitions) {
                // Transitions passed here are filed under this state regardless of their
                // mStartState.
                addTransition(trans);
            }
        }
        mEntryCode = entry;
        mExitCode = exit;
        mExitAfterFireChange = exitAfter;
        mAlwaysRunCode = always;
        mParent = parent;
        
        if (mParent == null) {
            mQualifiedName = mStateKey.toString();
            mHierarchy = (State<E, S, C>[]) new State[] { this };
        } else {
            mQualifiedName = 
                mParent.getQualifiedName() + ":" + mStateKey.toString();
            
            State<E, S, C>[] oldHierarchy = mParent.getHierarchy();
            // The parent's entries are copied into a new array, so each state owns its own
            // hierarchy array.
            State<E, S, C>[] newHierarchy = 
                    (State<E, S, C>[]) new State[oldHierarchy.length + 1];
            System.arraycopy(oldHierarchy, 0, 
                    newHierarchy, 0, oldHierarchy.length);
            newHierarchy[oldHierarchy.length] = this;
            
            mHierarchy = newHierarchy;
        }
    }
    
    /**
     * This should only be called during definition of the state chart of the Fsm.
     * @param trans to add.
     */
    public void addTransition(Transition<E, S, C> trans) {
        if (mTransitions.containsKey(trans.mEvent)) {
            mTransitions.get(trans.mEvent).add(trans);
        } else {
            List<Transition<E, S, C>> l = new ArrayList<>(1);
            l.add(trans);
            mTransitions.put(trans.mEvent, l);
        }
    }
    
    /**
     * @param event to get transitions from.
     * @return the list of transitions for the given event.
     */
    public List<Transition<E, S, C>> getTransition(E event) {
        // Returns null when this state has no transitions for the event.
        return mTransitions.get(event);
    }
    
    public String getQualifiedName() {
        return mQualifiedName;
    }
        
    State<E, S, C>[] getHierarchy() {
        return mHierarchy;
    }
    
    State<E, S, C> getParent() {
        return mParent;
    }
    
    /**
     * Find the least common state in the Fsm-like hierarchy between two states.
     * @param targetState to compare for.
     * @return the least common state or null if there is none.
     */
    public State<E, S, C> getLeastCommonParent(State<E, S, C> targetState) {
        
        State<E, S, C> leastCommonParent = null;
        
        State<E, S, C>[] targetHier = targetState.getHierarchy();
        
        // Compares by identity along both hierarchies from the root and keeps the deepest shared
        // state. Example: [A, B, C] and [A, B, D] give B; a state and its ancestor give the
        // ancestor; a state with itself gives itself; different roots give null.
        for (int i = 0; i < mHierarchy.length && targetHier.length > i; i++) {
            if (mHierarchy[i] == targetState.getHierarchy()[i]) {
                leastCommonParent = mHierarchy[i];
            } else {
                break;
            }
        }
        return leastCommonParent;
    }
    
    void runEntryCode(C context, Object data) {
        if (mEntryCode != null) {
            mEntryCode.run(mStateKey, context, data);
        }
    }
    
    void runExitCode(C context, Object data) {
        if (mExitCode != null) {
            mExitCode.run(mStateKey, context, data);
        }
    }
    
    void runExitAfterFireChange(C context, Object data) {
        if (mExitAfterFireChange != null) {
            mExitAfterFireChange.run(mStateKey, context, data);
        }
    }
    
    void runAlwaysCode(C context, Object data) {
        if (mAlwaysRunCode != null) {
            mAlwaysRunCode.run(mStateKey, context, data);
        }
    }
 
    public S getStateKey() {
        return mStateKey;
    }
}
