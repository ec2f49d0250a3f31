package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;

import java.util.Objects;

/**
 * Compares a value carried by a Bundle event with mGuard, falling back to mDefaultValue when the
 * event has no value.
 */
public class EventBundleGuardRunnable<T> implements GuardedTransitionRunnable {

    public final T mGuard;

    public final T mDefaultValue;

    public final String mKey;

    /**
     * A runnable to preform an action. This action will occur based on the provided conditions.
     * This will look at the bundle, if the event if a bundle, and verify if the field contained
     * in the provided key is equal to the guard field.
     *
     * @param constant - key of the field to access.
     * @param defaultValue - value to use if the field isn't present.
     * @param guard - the variable to compare with the value of the field found in the bundle.
     */
    public EventBundleGuardRunnable(final String constant, T defaultValue, final T guard) {
        mKey = constant;
        mDefaultValue = defaultValue;
        mGuard = guard;
    }

    /**
     * Checks the data from the bundle against a guard. The transition can be taken when the
     * field's value equals the guard; if the event is not a bundle or the field is missing,
     * the default value is compared with the guard instead.
     *
     * @param data  var data to use for this guard.
     * @param event The event being processed.
     * @return - true when it's an acceptable transition.
     */
    @Override
    public boolean canTransition(Object data, Object event) {

        boolean canTransition;

        final FsmContext fsmContext = (FsmContext) data;

        // A null event fails instanceof too, so it takes the default branch.
        if (event instanceof Bundle) {
            Bundle bundle = (Bundle) event;
            final Object value = bundle.get(mKey);
            // A key stored with a null value is handled the same as a missing key.
            if (value == null) {
                //Field missing from the bundle, fall back to the default value.
                canTransition = Objects.equals(mGuard, mDefaultValue);
            } else {
                // Equality follows the stored object's type: an Integer 1 guard never equals a
                // Long 1L, so T must match the type put in the bundle. If mGuard equals
                // mDefaultValue, every event without the key passes.
                canTransition = Objects.equals(mGuard, value);
            }

        } else {
            //No bundle present, fall back to the default value.
            canTransition = Objects.equals(mGuard, mDefaultValue);
        }
        return  canTransition;
    }
}
