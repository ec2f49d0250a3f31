/*
 * Builds the exposure-compensation states: a parent state that handles errors and app close, and
 * two children, SET and WAIT. Entry comes only through getEntryTransitions, which other states
 * add. It records the current state for the history state, stores the event bundle, and is guarded
 * by ExpCompWithInRange. In SET, repeated adjustment events only refresh the EXP_COMP bundle or
 * rerun the set runnable; EXP_COMP_COMPLETE moves to WAIT. From WAIT, a new EXP_COMP goes back to
 * SET and EXP_COMP_EXIT returns to the recorded state through HistoryState.
 */
package com.motorola.camera.fsm.camera.states;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ExpCompIdleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ExpCompSetRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * State diagram for exposure compensation
 *
 */
public class ExposureStates
	implements iCameraState
{
	/**
	 * Parent key; the SET and WAIT keys below share its first element.
	 */
	public static final StateKey EXP_COMP_KEY = new StateKey(StateKey.Key.EXP_COMP);
	public static final StateKey EXP_COMP_SET_KEY =
		new StateKey(StateKey.Key.EXP_COMP, StateKey.Key.SET);
	public static final StateKey EXP_COMP_WAIT_KEY =
		new StateKey(StateKey.Key.EXP_COMP, StateKey.Key.WAIT);

	/**
	 * Constructor
	 */
	public ExposureStates()
	{
	}

	/**
	 * Configure the state machine.
	 *
	 * @param builder The builder instance.
	 */
	@Override
	public void configure(CameraFsm.Builder builder)
	{
		// top level state
		CameraState expCompState =
			CameraState.builder()
					   .state(EXP_COMP_KEY)
					   .exitCode(new ClearBundleRunnable(FsmContext.BundleType.EXP_COMP))
					   .transition(CameraTransition.builder()
									   .event(Trigger.Event.ERROR)
									   .to(ErrorState.ERROR_KEY)
									   .doBefore(new StoreErrorRunnable())
									   .build())
					   .transition(CameraTransition.builder()
								       .event(Trigger.Event.CLOSE_APP)
								       .to(Main.CLOSE_KEY)
								       .build())
					   .build();
		// Leaving the parent state clears the EXP_COMP bundle, so stale values do not carry into
		// the next adjustment. An error is stored before the move to the error state.
		builder.addState(expCompState);

		// Exposure comp set state
		CameraState expCompSet =
			CameraState.builder()
					   .state(EXP_COMP_SET_KEY)
					   .parent(expCompState)
					   .alwaysCode(new ExpCompSetRunnable())
					   .transition(CameraTransition.builder()
								   .event(Trigger.Event.EXP_COMP)
								   .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType
									   							   .EXP_COMP))
								   .build())
					   .transition(CameraTransition.builder()
								   .event(Trigger.Event.EXP_COMP_EXIT)
								   .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType
									   							   .EXP_COMP))
								   .build())
					   .transition(CameraTransition.builder()
								   .event(Trigger.Event.EXP_COMP_SET)
								   .doBefore(new ExpCompSetRunnable())
								   .build())
					   .transition(CameraTransition.builder()
								   .event(Trigger.Event.EXP_COMP_COMPLETE)
								   .to(EXP_COMP_WAIT_KEY)
								   .build())
					   .build();
		// The SET state runs ExpCompSetRunnable on entry. Its EXP_COMP, EXP_COMP_EXIT and
		// EXP_COMP_SET transitions declare no target state; they only update the bundle or apply
		// the value again. Only EXP_COMP_COMPLETE leaves, to WAIT.
		builder.addState(expCompSet);

		// Exposure comp wait state
		CameraState expCompWait =
			CameraState.builder()
					   .state(EXP_COMP_WAIT_KEY)
					   .parent(expCompState)
					   .alwaysCode(new ExpCompIdleRunnable())
					   .transition(CameraTransition.builder()
								   .event(Trigger.Event.EXP_COMP)
								   .to(EXP_COMP_SET_KEY)
								   .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType
									   							   .EXP_COMP))
								   .build())
					   .transition(CameraTransition.builder()
								   .event(Trigger.Event.EXP_COMP_EXIT)
								   .to(HistoryState.HISTORY_KEY)
								   .build())
					   .build();
		// The WAIT state runs ExpCompIdleRunnable on entry. It re-enters SET on a new EXP_COMP and
		// hands control to the history state on EXP_COMP_EXIT.
		builder.addState(expCompWait);
	}

	/**
	 * Get the entry transitions appropriate for the mode
	 * @param currentState Key for previous state for history processing
	 * @return All entry transitions into the the exposure bundle
	 */
	public static List<CameraTransition> getEntryTransitions(StateKey currentState)
	{
		// Returns a fresh list on each call, holding a single transition that callers add to their
		// own states.
		List<CameraTransition> entryTransitions = new ArrayList<>();

		// The caller's state is stored as a string under HISTORY_STATE in the HISTORY bundle,
		// which HistoryState later uses to return there. The event's bundle goes into EXP_COMP for
		// the set runnable.
		entryTransitions.add(CameraTransition.builder()
							 .event(Trigger.Event.EXP_COMP)
							 .to(EXP_COMP_SET_KEY)
							 .doBefore((new CameraListRunnable.Builder())
									   .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
															              "HISTORY_STATE",
														                  currentState.toString()))
									   .add(new StoreEventBundleRunnable(FsmContext.BundleType
											   				      .EXP_COMP))
									   .build())
							 .guard(new ExpCompWithInRange())
							 .build());

		return entryTransitions;
	}

	/**
	 * Guard for entering exposure compensation.
	 */
	public static class ExpCompWithInRange
		implements GuardedTransitionRunnable<FsmContext>
	{
		@Override
		public boolean canTransition(FsmContext context, Object stateContext)
		{
			// A missing VALUE reads as 0.
			int expCompValue = context.getBundle(FsmContext.BundleType.EXP_COMP)
						.getInt("VALUE");

			// The camera's supported auto-exposure compensation range, read through
			// SettingsManager.
			Range<Integer> expCompRange = SettingsManager.getCameraCharacteristic(
					CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

			// Entry is refused while ROI is disabled or the value is out of range. Range.contains
			// is inclusive at both ends, so with a range of -12..12 the value 12 passes and 13
			// does not.
			return ((!SettingsHelper.isDisableRoiMode()) && expCompRange.contains(expCompValue));
		}
	}
}
