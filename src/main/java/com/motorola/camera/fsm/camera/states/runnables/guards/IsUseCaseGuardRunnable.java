package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;

import java.util.Arrays;

/**
 * IsUseCaseGuardRunnable will check the current usecase to see if it matches.
 */
public class IsUseCaseGuardRunnable implements GuardedTransitionRunnable {

    public final Constants.UseCase[] mUseCase;

    /**
     * Construct object. Holds all the valid use cases.
     *
     * @param useCase the use cases that allow the transition
     */
    public IsUseCaseGuardRunnable(final Constants.UseCase... useCase) {
        // The varargs array is stored by reference. Called with no arguments it is empty, and the
        // guard then never allows the transition.
        mUseCase = useCase;
    }

    /**
     * If the current use case matches one of the defined ones then we can transition.
     *
     * @param data  var data to use for this guard.
     * @param event The event being processed.
     * @return - true when it's an acceptable transition.
     */
    @Override
    public boolean canTransition(Object data, Object event) {

        boolean canTransition;
        final FsmContext fsmContext = (FsmContext) data;
        final Constants.UseCase useCase = CameraModeSwitch.getUseCase(fsmContext);

        // Linear scan on each call; a null use case matches only if null was among the arguments.
        canTransition = Arrays.asList(mUseCase).contains(useCase);

        return canTransition;
    }
}
