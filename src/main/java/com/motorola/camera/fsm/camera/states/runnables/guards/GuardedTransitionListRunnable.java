/*
 * Composite guard that ANDs child guards; it is made only through the nested Builder, which
 * gathers children in call order.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

import java.util.ArrayList;
import java.util.List;

public class GuardedTransitionListRunnable implements GuardedTransitionRunnable<FsmContext>
{
    private List<GuardedTransitionRunnable> mRunnables;
    
    private GuardedTransitionListRunnable(List<GuardedTransitionRunnable> runnables) {
        // A null list becomes empty, and an empty composite always passes.
        mRunnables = (runnables == null ? new ArrayList<GuardedTransitionRunnable>() : runnables);
    }
    
    @Override
    /**
     * If all children-runnables return true, return true, else return false immediately
     */
    public boolean canTransition(FsmContext context, Object userObject)
    {
        // Children run in insertion order and the loop stops at the first false, so later children
        // are not evaluated.
        for (GuardedTransitionRunnable runnable : mRunnables) {
            if (!runnable.canTransition(context, userObject)) {
                return false;
            }
        }
        return true;
    }
    
    public static class Builder {
        private List<GuardedTransitionRunnable> mRunnables = new ArrayList<GuardedTransitionRunnable>();
        
        public Builder() {

        }

        public Builder add(GuardedTransitionRunnable runnable) {
            mRunnables.add(runnable);
            return this;
        }
        
        public GuardedTransitionListRunnable build() {
            // The built guard keeps the Builder's own list, so add calls after build also change
            // guards already built.
            return new GuardedTransitionListRunnable(mRunnables);
        }
    }
}
