package com.motorola.camera.fsm.camera.states;

import android.graphics.PointF;
import android.os.Bundle;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.FocusExposureLockRunnable;
import com.motorola.camera.fsm.camera.states.runnables.RoiLockRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SetRepeatingRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreRoiBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.LongPressGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.RoiLockGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.SingleTapGuardRunnable;
import com.motorola.camera.fsm.camera.subfsms.AutoFocusStateMachine;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;
import com.motorola.camera.fsm.camera.subfsms.FaceDetectStateMachine;
import com.motorola.camera.fsm.camera.subfsms.RoiStateMachine;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.Vector3F;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers every ROI state into a CameraFsm builder through configure. getEntryTransitions is
 * static, so the state that owns the return key can add those transitions to its own definition
 * without an instance of this class.
 */
public class RoiStates implements iCameraState {
    /**
     * Root key. Every other key here adds a subtree key (DRAG, SINGLE or ROI_LOCK) and then a step
     * key, and each matching state names its subtree parent through parent().
     */
    public static final StateKey ROI_KEY = new StateKey(StateKey.Key.ROI);

    //Drag ROI
    public static final StateKey ROI_DRAG_KEY = new StateKey(StateKey.Key.ROI,
            StateKey.Key.DRAG);
    /**
     * Entered from an entry ROI_DRAG only when the ROI is unlocked and the 3A library is MOTO. Its
     * always code locks focus with the ROI_DRAG lock type, and LOCK_COMPLETE then moves on to the
     * drag SET state.
     */
    public static final StateKey ROI_DRAG_LOCK_FOCUS_KEY = new StateKey(StateKey.Key.ROI,
            StateKey.Key.DRAG, StateKey.Key.LOCK_FOCUS);
    /**
     * Entered from an entry ROI_DRAG when the ROI is locked on QCOM_MTK or SAMSUNG, and from the
     * drag SET state on MOTO when dragging is disabled and nothing changed.
     */
    public static final StateKey ROI_DRAG_UNLOCK_FOCUS_KEY = new StateKey(StateKey.Key.ROI,
            StateKey.Key.DRAG, StateKey.Key.UNLOCK_FOCUS);
    /**
     * Runs a TTF_TRIGGER lock with false. Reached directly on SAMSUNG, from the drag unlock state
     * on SAMSUNG, and after TRIGGER_FOCUS completes.
     */
    public static final StateKey ROI_DRAG_CANCEL_KEY = new StateKey(StateKey.Key.ROI,
            StateKey.Key.DRAG, StateKey.Key.CANCEL);
    /**
     * The drag state that pushes the region into the repeating request on every entry and loops
     * while the bundle keeps changing.
     */
    public static final StateKey ROI_DRAG_SET_KEY = new StateKey(StateKey.Key.ROI,
            StateKey.Key.DRAG, StateKey.Key.SET);
    /**
     * A waiting step with no always code, used while ENABLE is set and the last set matches the
     * bundle; only a new ROI_DRAG leaves it.
     */
    public static final StateKey ROI_DRAG_WAIT_KEY = new StateKey(StateKey.Key.ROI,
            StateKey.Key.DRAG, StateKey.Key.WAIT);
    /**
     * Reached from drag SET on QCOM_MTK without retrigger, or on SAMSUNG, once dragging is
     * disabled. It sets the request with autoMode false and then returns to history.
     */
    public static final StateKey ROI_DRAG_TRIGGER_BY_SWITCHING_MODE_KEY =
            new StateKey(StateKey.Key.ROI, StateKey.Key.DRAG,
                    StateKey.Key.TRIGGER_BY_SWITCHING_MODE);
    /**
     * Reached from drag SET when the TTF retrigger setting is supported. It locks with the
     * TTF_TRIGGER type and then passes control to CANCEL.
     */
    public static final StateKey ROI_DRAG_TRIGGER_FOCUS_KEY =
            new StateKey(StateKey.Key.ROI, StateKey.Key.DRAG,
                    StateKey.Key.TRIGGER_FOCUS);
    /**
     * Target of any ROI_SINGLE_TAP received during a drag. It resets or re-sets the region with
     * autoMode false and returns to history on SET_REPEATING_COMPLETE.
     */
    public static final StateKey ROI_DRAG_RESET_IN_PROCESSING_KEY =
            new StateKey(StateKey.Key.ROI, StateKey.Key.DRAG,
                    StateKey.Key.RESET);

    //Single tap ROI
    public static final StateKey ROI_SINGLE_TAP_KEY = new StateKey(StateKey.Key.ROI,
            StateKey.Key.SINGLE);
    /**
     * Entered on SINGLE_TAP_UNLOCK taps or on a ROI_SINGLE_TAP while the ROI is locked, whatever
     * the 3A library.
     */
    public static final StateKey ROI_SINGLE_TAP_UNLOCK_FOCUS_KEY =
            new StateKey(StateKey.Key.ROI, StateKey.Key.SINGLE,
                    StateKey.Key.UNLOCK_FOCUS);
    /**
     * SAMSUNG-only entry from an unlocked tap. Its always code runs a TTF_TRIGGER lock with false
     * before the region is set.
     */
    public static final StateKey ROI_SINGLE_TAP_CANCEL_KEY = new StateKey(StateKey.Key.ROI,
            StateKey.Key.SINGLE, StateKey.Key.CANCEL);
    /**
     * The single-tap state that sets the region with autoMode true. It is entered directly on
     * QCOM_MTK.
     */
    public static final StateKey ROI_SINGLE_TAP_SET_KEY = new StateKey(StateKey.Key.ROI,
            StateKey.Key.SINGLE, StateKey.Key.SET);
    /**
     * MOTO-only step, reached from an entry tap or from single-tap UNLOCK. It sets the region with
     * autoMode false and returns to history.
     */
    public static final StateKey ROI_SINGLE_TRIGGER_BY_REGIONS_KEY =
            new StateKey(StateKey.Key.ROI, StateKey.Key.SINGLE,
                    StateKey.Key.TRIGGER_BY_REGIONS);
    /**
     * Reached from single-tap SET when TTF retrigger is not supported.
     */
    public static final StateKey ROI_SINGLE_TRIGGER_BY_SWITCHING_MODE_KEY =
            new StateKey(StateKey.Key.ROI, StateKey.Key.SINGLE,
                    StateKey.Key.TRIGGER_BY_SWITCHING_MODE);
    /**
     * Reached from single-tap SET when TTF retrigger is supported. It locks with TTF_TRIGGER and
     * then moves to CANCEL.
     */
    public static final StateKey ROI_SINGLE_TRIGGER_FOCUS_KEY =
            new StateKey(StateKey.Key.ROI, StateKey.Key.SINGLE,
                    StateKey.Key.TRIGGER_FOCUS);
    /**
     * Absorbs a second ROI_SINGLE_TAP while a tap is being processed. It re-runs the set with
     * autoMode false, then returns to history.
     */
    public static final StateKey ROI_SINGLE_RESET_IN_PROCESSING_KEY =
            new StateKey(StateKey.Key.ROI, StateKey.Key.SINGLE,
                    StateKey.Key.RESET);

    //Lock ROI
    public static final StateKey ROI_LOCK_KEY = new StateKey(StateKey.Key.ROI,
            StateKey.Key.ROI_LOCK);
    /**
     * First step after a long press inside the ROI. It picks its next state at once through
     * AUTO_ADVANCE.
     */
    public static final StateKey ROI_LOCK_SETUP_KEY = new StateKey(StateKey.Key.ROI,
            StateKey.Key.ROI_LOCK, StateKey.Key.SETUP);
    /**
     * Unlocks through RoiLockUnlockRunnable(false). Whether the tap was inside the region then
     * decides between relocking and returning.
     */
    public static final StateKey ROI_LOCK_UNLOCK_KEY = new StateKey(StateKey.Key.ROI,
            StateKey.Key.ROI_LOCK, StateKey.Key.UNLOCK_FOCUS);
    /**
     * Sets the region and waits for focus to settle, or for the request to complete when CAF is
     * not supported, before locking.
     */
    public static final StateKey ROI_LOCK_SET_KEY = new StateKey(StateKey.Key.ROI,
            StateKey.Key.ROI_LOCK, StateKey.Key.SET);
    /**
     * Locks focus with the ROI_LOCK type, then returns to history.
     */
    public static final StateKey ROI_LOCK_LOCK_KEY = new StateKey(StateKey.Key.ROI,
            StateKey.Key.ROI_LOCK, StateKey.Key.LOCK_FOCUS);

    /**
     * Passes only when the event is a Bundle whose CAPTURE_TRIGGER value is
     * TriggerType.SHUTTER_BTN. It is used on LONG_PRESS, so only long presses coming from the
     * shutter button get saved. Every other event type, and a bundle without that key, yields
     * false.
     */
    public static class IsMultiShotEventGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        @Override
        public boolean canTransition(FsmContext context, Object event) {
            if(event instanceof Bundle) {
                Bundle b = (Bundle)event;
                // getSerializable gives null for a missing key, and that null fails the identity
                // comparison below rather than throwing.
                Object triggerType = b.getSerializable("CAPTURE_TRIGGER");
                if(Trigger.TriggerType.SHUTTER_BTN == triggerType) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Exit code of the drag and single-tap subtrees, which replays a shutter press saved by
     * SaveShutterRunnable. It is added ahead of ClearBundleRunnable(ROI) in both exit lists, so it
     * reads SHUTTER_FOCUSING before that runnable acts on the same bundle.
     */
    private static class CheckShutterRunnable extends CameraRunnable {
        @Override
        public void run(StateKey state, FsmContext fsmContext, Object event) {
            super.run(state, fsmContext, event);

            // Null when no shutter event was saved during this ROI pass; in that case nothing is
            // sent.
            Bundle b = fsmContext.getBundle(FsmContext.BundleType.ROI).getBundle("SHUTTER_FOCUSING");
            if (b != null) {
                // The saved bundle's LONG_PRESS flag picks the event to resend. If the flag is
                // true the event is LONG_PRESS; if it is false or the key is absent, getBoolean
                // returns false and the event is SHUTTER_BUTTON_CLICKED.
                Trigger.Event triggerEvent = b
                        .getBoolean("LONG_PRESS") ? Trigger.Event.LONG_PRESS :
                        Trigger.Event.SHUTTER_BUTTON_CLICKED;
                // The original event bundle goes out as the trigger payload, so whatever handles
                // it sees the same extras the user's press carried.
                fsmContext.sendTrigger(new Trigger(triggerEvent, b));
                // Removed after sending, so a later exit with the same ROI bundle cannot replay
                // the press a second time.
                fsmContext.getBundle(FsmContext.BundleType.ROI).remove("SHUTTER_FOCUSING");
            }
        }
    }

    /**
     * doBefore for the shutter and long-press transitions in the drag and tap states. Those
     * transitions have no target and fire no change event, so the state stays put and the press is
     * only stored. If a second press comes before exit, it overwrites the first, so only the
     * latest is replayed. Non-Bundle events are dropped.
     */
    private static class SaveShutterRunnable extends CameraRunnable {
        @Override
        public void run(StateKey state, FsmContext fsmContext, Object event) {
            super.run(state, fsmContext, event);

            if (!(event instanceof Bundle)) {
                return;
            }
            fsmContext.getBundle(FsmContext.BundleType.ROI).putBundle("SHUTTER_FOCUSING", (Bundle)event);
        }
    }

    /**
     * Passes when the 3A library this guard was built for is the one SettingsHelper reports. Each
     * transition split by library carries one instance per branch, so on a given device only the
     * branch for that library passes. Any enum value other than the three handled cases returns
     * false.
     */
    public static class Lib3AGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        private AutoFocusStateMachine.Lib3A m3A;

        Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A lib3A) {
            m3A = lib3A;
        }

        @Override
        public boolean canTransition(FsmContext context, Object event) {
            switch (m3A) {
                case QCOM_MTK:
                    return SettingsHelper.isQcomOrMtk3ALib();
                case MOTO:
                    return SettingsHelper.isMoto3ALib();
                case SAMSUNG:
                    return SettingsHelper.isSamsung3ALib();
            }
            return false;
        }
    }

    /**
     * With true it passes only when CAF is supported, and with false only when it is not.
     * ROI_LOCK_SET uses one of each, so exactly one of its two exits (FOCUS_COMPLETE or
     * SET_REPEATING_COMPLETE) is live on a device.
     */
    public static class LockFocusSupportedGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        private boolean mSupportLock;

        LockFocusSupportedGuardRunnable(boolean supportLock) {
            mSupportLock = supportLock;
        }

        @Override
        public boolean canTransition(FsmContext context, Object event) {
            return mSupportLock == SettingsHelper.isCAFSupported();
        }
    }

    /**
     * Compares the ROI bundle's ROI_INNER flag with the expected value. A missing flag counts as
     * false, so new RoiInnerGuardRunnable(false) passes on a bundle that never set it.
     */
    public static class RoiInnerGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        private boolean mInner;

        RoiInnerGuardRunnable(boolean inner) {
            mInner = inner;
        }

        @Override
        public boolean canTransition(FsmContext context, Object event) {
            return mInner == context.getBundle(FsmContext.BundleType.ROI).
                    getBoolean("ROI_INNER", false);
        }
    }

    /**
     * Compares the expected value with SettingsHelper.isTtf5sRetriggerSupported(). A true instance
     * and a false instance on the same event are complementary, so exactly one of them passes.
     */
    public static class IsRetriggerGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        private boolean mRetrigger;

        IsRetriggerGuardRunnable(boolean retrigger) {
            mRetrigger = retrigger;
        }

        @Override
        public boolean canTransition(FsmContext context, Object event) {
            return mRetrigger == SettingsHelper.isTtf5sRetriggerSupported();
        }
    }

    /**
     * Declares the root ROI state with the ERROR and CLOSE_APP exits, then builds the three
     * subtrees under it. The ERROR transition runs StoreErrorRunnable before switching to
     * ErrorState.
     */
    @Override
    public void configure(CameraFsm.Builder builder) {
        CameraState roiState = CameraState.builder()
                .state(ROI_KEY)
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
        // The root is added before the subtrees, and each configure method receives the same
        // roiState object to use as the parent.
        builder.addState(roiState);
        // Builds the drag flow. Entry goes to SET, CANCEL, LOCK_FOCUS or UNLOCK_FOCUS depending on
        // lock state and library. SET then loops while the region keeps changing, waits while
        // dragging is enabled, and otherwise retriggers focus or finishes by library.
        configureDragRoi(builder, roiState);
        configureSingleTapRoi(builder, roiState);
        configureLockRoi(builder, roiState);
    }

    /**
     * Adds the drag parent and its eight step states. In every step a ROI_SINGLE_TAP leads to
     * RESET_IN_PROCESSING, and shutter and long-press events are only saved.
     */
    private void configureDragRoi(CameraFsm.Builder builder, CameraState roiState) {
        // The drag parent's exit code first replays any saved shutter press and then clears the
        // ROI bundle.
        CameraState dragRoiState = CameraState.builder()
                .state(ROI_DRAG_KEY)
                .parent(roiState)
                .exitCode(new CameraListRunnable.Builder()
                                .add(new CheckShutterRunnable())
                                .add(new ClearBundleRunnable(FsmContext.BundleType.ROI))
                                .build()
                ).build();
        builder.addState(dragRoiState);

        // ROI_DRAG events here only refresh the ROI bundle and stay in this state. LOCK_COMPLETE
        // stores the bundle and moves to SET. A single tap stores the bundle and then runs
        // DragRoiLockRunnable(false), undoing the lock this state's always code made, before going
        // to the reset state.
        builder.addState(CameraState.builder()
                .state(ROI_DRAG_LOCK_FOCUS_KEY)
                .parent(dragRoiState)
                .alwaysCode(new DragRoiLockRunnable(true))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(ROI_DRAG_SET_KEY)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_DRAG)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_SINGLE_TAP)
                        .to(ROI_DRAG_RESET_IN_PROCESSING_KEY)
                        .doBefore(
                                new CameraListRunnable.Builder()
                                        .add(new StoreRoiBundleRunnable())
                                        .add(new DragRoiLockRunnable(false))
                                        .build()
                        )
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .fireChangeEvent(false)
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .fireChangeEvent(false)
                        .guard(new IsMultiShotEventGuardRunnable())
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .build());

        // LOCK_COMPLETE here has one branch per library. QCOM_MTK goes on to SET and SAMSUNG goes
        // to CANCEL, both after storing the bundle; MOTO returns to history without storing, since
        // on MOTO this state is reached after SET already applied the region. Further drags only
        // refresh the bundle.
        builder.addState(CameraState.builder()
                .state(ROI_DRAG_UNLOCK_FOCUS_KEY)
                .parent(dragRoiState)
                .alwaysCode(new DragRoiLockRunnable(false))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(ROI_DRAG_SET_KEY)
                        .guard(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.QCOM_MTK))
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(ROI_DRAG_CANCEL_KEY)
                        .guard(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.SAMSUNG))
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .guard(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.MOTO))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_DRAG)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_SINGLE_TAP)
                        .to(ROI_DRAG_RESET_IN_PROCESSING_KEY)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .fireChangeEvent(false)
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .fireChangeEvent(false)
                        .guard(new IsMultiShotEventGuardRunnable())
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .build());

        // LOCK_COMPLETE leads to SET on SAMSUNG, and to history after storing the bundle when TTF
        // retrigger is supported. This is the state TRIGGER_FOCUS ends in. There is no ROI_DRAG
        // transition here, so drags do not refresh the bundle in this step.
        builder.addState(CameraState.builder()
                .state(ROI_DRAG_CANCEL_KEY)
                .parent(dragRoiState)
                .alwaysCode(new RoiLockRunnable(FocusExposureLockRunnable.LockType.TTF_TRIGGER, false))
                // QCOM_MTK and MOTO has been handled in unlock state.
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(ROI_DRAG_SET_KEY)
                        .guard(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.SAMSUNG))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .guard(new IsRetriggerGuardRunnable(true))
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_SINGLE_TAP)
                        .to(ROI_DRAG_RESET_IN_PROCESSING_KEY)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .fireChangeEvent(false)
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .fireChangeEvent(false)
                        .guard(new IsMultiShotEventGuardRunnable())
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .build());

        // The always code sets the region with autoMode true, and SET_REPEATING_COMPLETE is then
        // split by RoiDragGuardRunnable. For example, a set copies LOCATION (100,200) into
        // ROI_TARGET_LOCATION; a drag during the request stores (120,200); at completion the two
        // differ, so NEW_SET_REQUIRED passes and RoiSetRunnable(true, true) runs again in place,
        // this time with the reset path switched off. If they match, ENABLE true leads to WAIT;
        // otherwise a retrigger device goes to TRIGGER_FOCUS, and with ENABLE false QCOM_MTK
        // (without retrigger) and SAMSUNG go to switching mode while MOTO goes to unlock.
        builder.addState(CameraState.builder()
                .state(ROI_DRAG_SET_KEY)
                .parent(dragRoiState)
                .alwaysCode(new RoiSetRunnable(true))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .guard(new RoiDragGuardRunnable(RoiSetGuards.NEW_SET_REQUIRED))
                        .doBefore(new RoiSetRunnable(true, true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(ROI_DRAG_WAIT_KEY)
                        .guard(new RoiDragGuardRunnable(RoiSetGuards.DRAG_ENABLE))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(ROI_DRAG_TRIGGER_FOCUS_KEY)
                        .guard(new IsRetriggerGuardRunnable(true))
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(ROI_DRAG_TRIGGER_BY_SWITCHING_MODE_KEY) // QCOM_MTK
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new RoiDragGuardRunnable(RoiSetGuards.DRAG_DISABLE))
                                .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.QCOM_MTK))
                                .add(new IsRetriggerGuardRunnable(false))
                                .build())
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(ROI_DRAG_TRIGGER_BY_SWITCHING_MODE_KEY) // SAMSUNG
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new RoiDragGuardRunnable(RoiSetGuards.DRAG_DISABLE))
                                .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.SAMSUNG))
                                .build())
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(ROI_DRAG_UNLOCK_FOCUS_KEY) // MOTO
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new RoiDragGuardRunnable(RoiSetGuards.DRAG_DISABLE))
                                .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.MOTO))
                                .build())
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_DRAG)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_SINGLE_TAP)
                        .to(ROI_DRAG_RESET_IN_PROCESSING_KEY)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .fireChangeEvent(false)
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .fireChangeEvent(false)
                        .guard(new IsMultiShotEventGuardRunnable())
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .build());

        // Has no always code, so nothing is sent to the camera while idle. The next ROI_DRAG
        // stores the bundle and re-enters SET, which sets the new region.
        builder.addState(CameraState.builder()
                .state(ROI_DRAG_WAIT_KEY)
                .parent(dragRoiState)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_DRAG)
                        .to(ROI_DRAG_SET_KEY)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .build());

        // Sets the request with autoMode false, so switchFocusMode restores the cached focus mode
        // instead of forcing auto (outside MOTO). History is restored once that request completes.
        builder.addState(CameraState.builder()
                .state(ROI_DRAG_TRIGGER_BY_SWITCHING_MODE_KEY)
                .parent(dragRoiState)
                .alwaysCode(new RoiSetRunnable(false))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_SINGLE_TAP)
                        .to(ROI_DRAG_RESET_IN_PROCESSING_KEY)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .fireChangeEvent(false)
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .fireChangeEvent(false)
                        .guard(new IsMultiShotEventGuardRunnable())
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .build());

        // Locks with TTF_TRIGGER on entry. LOCK_COMPLETE then moves to CANCEL, whose TTF_TRIGGER
        // unlock and retrigger guard lead back to history.
        builder.addState(CameraState.builder()
                .state(ROI_DRAG_TRIGGER_FOCUS_KEY)
                .parent(dragRoiState)
                .alwaysCode(new RoiLockRunnable(FocusExposureLockRunnable.LockType.TTF_TRIGGER, true))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(ROI_DRAG_CANCEL_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_SINGLE_TAP)
                        .to(ROI_DRAG_RESET_IN_PROCESSING_KEY)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .fireChangeEvent(false)
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .fireChangeEvent(false)
                        .guard(new IsMultiShotEventGuardRunnable())
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .build());

        // Entered after a second tap during a drag. There is no ROI_SINGLE_TAP transition here, so
        // this step reacts only to request completion and shutter events.
        builder.addState(CameraState.builder()
                .state(ROI_DRAG_RESET_IN_PROCESSING_KEY)
                .parent(dragRoiState)
                .alwaysCode(new RoiSetRunnable(false))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .fireChangeEvent(false)
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .fireChangeEvent(false)
                        .guard(new IsMultiShotEventGuardRunnable())
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .build());
    }

    /**
     * Builds the single-tap flow. An entry tap goes to SET (QCOM_MTK), CANCEL (SAMSUNG),
     * TRIGGER_BY_REGIONS (MOTO) or UNLOCK (when locked). From SET, retrigger support decides
     * between switching mode and trigger focus.
     */
    private void configureSingleTapRoi(CameraFsm.Builder builder, CameraState roiState) {
        // Same exit pair as the drag parent: replay any saved shutter press, then clear the ROI
        // bundle.
        CameraState singleTapRoiState = CameraState.builder()
                .state(ROI_SINGLE_TAP_KEY)
                .parent(roiState)
                .exitCode(new CameraListRunnable.Builder()
                                .add(new CheckShutterRunnable())
                                .add(new ClearBundleRunnable(FsmContext.BundleType.ROI))
                                .build()
                ).build();
        builder.addState(singleTapRoiState);

        // Unlocks with the ROI_LOCK type. LOCK_COMPLETE then continues by library: QCOM_MTK goes
        // to SET, MOTO to TRIGGER_BY_REGIONS and SAMSUNG to CANCEL, each after storing the bundle.
        // Extra taps or tap-ups received before the unlock completes only refresh the bundle.
        builder.addState(CameraState.builder()
                .state(ROI_SINGLE_TAP_UNLOCK_FOCUS_KEY)
                .parent(singleTapRoiState)
                .alwaysCode(new RoiLockRunnable(FocusExposureLockRunnable.LockType.ROI_LOCK, false))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(ROI_SINGLE_TAP_SET_KEY) // QCOM_MTK
                        .guard(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.QCOM_MTK))
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(ROI_SINGLE_TRIGGER_BY_REGIONS_KEY) // MOTO
                        .guard(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.MOTO))
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(ROI_SINGLE_TAP_CANCEL_KEY) // SAMSUNG
                        .guard(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.SAMSUNG))
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_SINGLE_TAP)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SINGLE_TAP_UP)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .fireChangeEvent(false)
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .fireChangeEvent(false)
                        .guard(new IsMultiShotEventGuardRunnable())
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .build());

        // SAMSUNG's step before setting. LOCK_COMPLETE goes to SET, or to history when TTF
        // retrigger is supported; both paths store the bundle first. Tap-ups only refresh the
        // bundle, and a new ROI_SINGLE_TAP goes to the reset state.
        builder.addState(CameraState.builder()
                .state(ROI_SINGLE_TAP_CANCEL_KEY)
                .parent(singleTapRoiState)
                .alwaysCode(new RoiLockRunnable(FocusExposureLockRunnable.LockType.TTF_TRIGGER, false))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(ROI_SINGLE_TAP_SET_KEY)
                        .guard(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.SAMSUNG))
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                // QCOM_MTK and MOTO has been handled in unlock state.
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .guard(new IsRetriggerGuardRunnable(true))
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_SINGLE_TAP)
                        .to(ROI_SINGLE_RESET_IN_PROCESSING_KEY)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SINGLE_TAP_UP)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .fireChangeEvent(false)
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .fireChangeEvent(false)
                        .guard(new IsMultiShotEventGuardRunnable())
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .build());

        // Sets the region with autoMode true. The two IsRetriggerGuardRunnable instances are
        // complementary, so SET_REPEATING_COMPLETE always leaves, either to switching mode or to
        // trigger focus. A SINGLE_TAP_UP here stores the bundle and runs another autoMode set
        // without leaving the state.
        builder.addState(CameraState.builder()
                .state(ROI_SINGLE_TAP_SET_KEY)
                .parent(singleTapRoiState)
                .alwaysCode(new RoiSetRunnable(true))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(ROI_SINGLE_TRIGGER_BY_SWITCHING_MODE_KEY)
                        .guard(new IsRetriggerGuardRunnable(false))
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(ROI_SINGLE_TRIGGER_FOCUS_KEY)
                        .guard(new IsRetriggerGuardRunnable(true))
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_SINGLE_TAP)
                        .to(ROI_SINGLE_RESET_IN_PROCESSING_KEY)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SINGLE_TAP_UP)
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreRoiBundleRunnable())
                                .add(new RoiSetRunnable(true))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .fireChangeEvent(false)
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .fireChangeEvent(false)
                        .guard(new IsMultiShotEventGuardRunnable())
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .build());

        // MOTO's set step with autoMode false. Under RoiSetRunnable, MOTO skips switchFocusMode on
        // activation, so the focus mode is left as it is. A MOTO tap-up stores the bundle and
        // re-sets in place; completion returns to history.
        builder.addState(CameraState.builder()
                .state(ROI_SINGLE_TRIGGER_BY_REGIONS_KEY)
                .parent(singleTapRoiState)
                .alwaysCode(new RoiSetRunnable(false))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_SINGLE_TAP)
                        .to(ROI_SINGLE_RESET_IN_PROCESSING_KEY)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SINGLE_TAP_UP)
                        .guard(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.MOTO))
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreRoiBundleRunnable())
                                .add(new RoiSetRunnable(false))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .fireChangeEvent(false)
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .fireChangeEvent(false)
                        .guard(new IsMultiShotEventGuardRunnable())
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .build());

        // Sets the request with autoMode false and returns to history on completion. A tap-up that
        // arrives first restarts the flow by library: QCOM_MTK goes to SET and SAMSUNG goes to
        // CANCEL, after storing the bundle.
        builder.addState(CameraState.builder()
                .state(ROI_SINGLE_TRIGGER_BY_SWITCHING_MODE_KEY)
                .parent(singleTapRoiState)
                .alwaysCode(new RoiSetRunnable(false))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_SINGLE_TAP)
                        .to(ROI_SINGLE_RESET_IN_PROCESSING_KEY)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SINGLE_TAP_UP)
                        .to(ROI_SINGLE_TAP_SET_KEY) // QCOM_MTK
                        .guard(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.QCOM_MTK))
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SINGLE_TAP_UP)
                        .to(ROI_SINGLE_TAP_CANCEL_KEY) // SAMSUNG
                        .guard(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.SAMSUNG))
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .fireChangeEvent(false)
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .fireChangeEvent(false)
                        .guard(new IsMultiShotEventGuardRunnable())
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .build());

        // Locks with TTF_TRIGGER, then hands over to CANCEL on LOCK_COMPLETE. A tap-up before that
        // goes straight back to SET with the new bundle.
        builder.addState(CameraState.builder()
                .state(ROI_SINGLE_TRIGGER_FOCUS_KEY)
                .parent(singleTapRoiState)
                .alwaysCode(new RoiLockRunnable(FocusExposureLockRunnable.LockType.TTF_TRIGGER, true))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(ROI_SINGLE_TAP_CANCEL_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ROI_SINGLE_TAP)
                        .to(ROI_SINGLE_RESET_IN_PROCESSING_KEY)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SINGLE_TAP_UP)
                        .to(ROI_SINGLE_TAP_SET_KEY)
                        .doBefore(new StoreRoiBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .fireChangeEvent(false)
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .fireChangeEvent(false)
                        .guard(new IsMultiShotEventGuardRunnable())
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .build());

        // Like the drag reset step: it sets with autoMode false, returns to history on completion,
        // and only saves shutter events in between.
        builder.addState(CameraState.builder()
                .state(ROI_SINGLE_RESET_IN_PROCESSING_KEY)
                .parent(singleTapRoiState)
                .alwaysCode(new RoiSetRunnable(false))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                        .fireChangeEvent(false)
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .fireChangeEvent(false)
                        .guard(new IsMultiShotEventGuardRunnable())
                        .doBefore(new SaveShutterRunnable())
                        .build()
                )
                .build());
    }

    /**
     * Builds the long-press lock flow. Its parent's exit code only clears the ROI bundle, and its
     * states have no shutter transitions, so nothing is saved or replayed here.
     */
    private void configureLockRoi(CameraFsm.Builder builder, CameraState roiState) {
        CameraState lockRoiState = CameraState.builder()
                .state(ROI_LOCK_KEY)
                .parent(roiState)
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.ROI))
                .build();
        builder.addState(lockRoiState);

        // autoTransition with AUTO_ADVANCE picks the next state from the two flags at once.
        // Outside the region and locked goes to UNLOCK; outside and unlocked goes to SET; inside
        // and unlocked goes to LOCK; inside and locked goes to UNLOCK. The four guard pairs cover
        // every combination and exclude each other, provided RoiLockGuardRunnable's two types are
        // opposites.
        builder.addState(CameraState.builder()
                .state(ROI_LOCK_SETUP_KEY)
                .parent(lockRoiState)
                .autoTransition(true)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(ROI_LOCK_UNLOCK_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new RoiInnerGuardRunnable(false))
                                .add(new RoiLockGuardRunnable(RoiLockGuardRunnable.Type.ROI_LOCKED))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(ROI_LOCK_SET_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new RoiInnerGuardRunnable(false))
                                .add(new RoiLockGuardRunnable(RoiLockGuardRunnable.Type.ROI_UNLOCKED))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(ROI_LOCK_LOCK_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new RoiInnerGuardRunnable(true))
                                .add(new RoiLockGuardRunnable(RoiLockGuardRunnable.Type.ROI_UNLOCKED))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(ROI_LOCK_UNLOCK_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new RoiInnerGuardRunnable(true))
                                .add(new RoiLockGuardRunnable(RoiLockGuardRunnable.Type.ROI_LOCKED))
                                .build())
                        .build())
                .build());

        // Unlocks through RoiLockUnlockRunnable(false). On LOCK_COMPLETE a press outside the
        // region goes on to SET and lock the new spot, while a press inside the locked region only
        // unlocks and returns to history.
        builder.addState(CameraState.builder()
                .state(ROI_LOCK_UNLOCK_KEY)
                .alwaysCode(new RoiLockUnlockRunnable(false))
                .parent(lockRoiState)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(ROI_LOCK_SET_KEY)
                        .guard(new RoiInnerGuardRunnable(false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(HistoryState.HISTORY_KEY) //Back to last ROI state, unlock to exit.
                        .guard(new RoiInnerGuardRunnable(true))
                        .build())
                .build());

        // One instance is shared by the always code and the exit code below, so the exit removes
        // the very listener object that run() registered.
        final RoiLockSetRunnable roiLockSetRunnable = new RoiLockSetRunnable();
        // On entry, the always code sets the region with autoMode false and registers the AF
        // listener. Where CAF is supported, the listener's FOCUS_COMPLETE leads to LOCK; otherwise
        // SET_REPEATING_COMPLETE does.
        builder.addState(CameraState.builder()
                .state(ROI_LOCK_SET_KEY)
                .alwaysCode(roiLockSetRunnable)
                .exitCode(new CameraRunnable() {
                    @Override
                    public void run(StateKey state, FsmContext fsmContext, Object event) {
                        super.run(state, fsmContext, event);
                        // Removes the listener when the state is left before focus stopped moving,
                        // for example on ERROR through the root. Otherwise the listener would stay
                        // registered and could send FOCUS_COMPLETE later, outside this state.
                        fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS)
                                .removeStateListener(roiLockSetRunnable.mAutoFocusStateListener);
                    }
                })
                .parent(lockRoiState)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.FOCUS_COMPLETE)
                        .to(ROI_LOCK_LOCK_KEY)
                        .guard(new LockFocusSupportedGuardRunnable(true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(ROI_LOCK_LOCK_KEY)
                        .guard(new LockFocusSupportedGuardRunnable(false))
                        .build())
                .build());

        // Locks with the ROI_LOCK type and returns to history once the lock completes.
        builder.addState(CameraState.builder()
                .state(ROI_LOCK_LOCK_KEY)
                .alwaysCode(new RoiLockUnlockRunnable(true))
                .parent(lockRoiState)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LOCK_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .build());
    }

    /**
     * Returns a new list of transitions for the caller to attach to its own state, with returnKey
     * recorded as the state to come back to. Each transition gets its own store runnable from
     * getRoiStoreListRunnable. The taps, drags and long presses are split by tap condition, lock
     * state and 3A library, so on a device at most one transition per event should pass.
     */
    public static List<CameraTransition> getEntryTransitions(StateKey returnKey) {
        List<CameraTransition> transitions = new ArrayList<>();

        // An ordinary ROI tap starts at SET on QCOM_MTK; the next two cover SAMSUNG (CANCEL) and
        // MOTO (TRIGGER_BY_REGIONS).
        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.SINGLE_TAP_UP)
                .to(ROI_SINGLE_TAP_SET_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new SingleTapGuardRunnable(SingleTapGuardRunnable.SingleTapCondition.SINGLE_TAP_ROI))
                        .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.QCOM_MTK))
                        .build())
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.SINGLE_TAP_UP)
                .to(ROI_SINGLE_TAP_CANCEL_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new SingleTapGuardRunnable(SingleTapGuardRunnable.SingleTapCondition.SINGLE_TAP_ROI))
                        .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.SAMSUNG))
                        .build())
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.SINGLE_TAP_UP)
                .to(ROI_SINGLE_TRIGGER_BY_REGIONS_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new SingleTapGuardRunnable(SingleTapGuardRunnable.SingleTapCondition.SINGLE_TAP_ROI))
                        .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.MOTO))
                        .build())
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        // A tap under the SINGLE_TAP_UNLOCK condition goes to the unlock step with no library
        // guard, because that state splits by library itself on LOCK_COMPLETE.
        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.SINGLE_TAP_UP)
                .to(ROI_SINGLE_TAP_UNLOCK_FOCUS_KEY)
                .guard(new SingleTapGuardRunnable(SingleTapGuardRunnable.SingleTapCondition.SINGLE_TAP_UNLOCK))
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        // Only a long press whose LongPressGuardRunnable type is ROI_INNER enters the lock flow;
        // the SETUP state then decides between lock and unlock.
        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.LONG_PRESS)
                .to(ROI_LOCK_SETUP_KEY)
                .guard(new LongPressGuardRunnable(LongPressGuardRunnable.Type.ROI_INNER))
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        // Unlocked drags: QCOM_MTK goes to SET, SAMSUNG to CANCEL and MOTO to LOCK_FOCUS. The
        // three transitions that follow cover these cases.
        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.ROI_DRAG)
                .to(ROI_DRAG_SET_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new RoiLockGuardRunnable(RoiLockGuardRunnable.Type.ROI_UNLOCKED))
                        .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.QCOM_MTK))
                        .build())
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.ROI_DRAG)
                .to(ROI_DRAG_CANCEL_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new RoiLockGuardRunnable(RoiLockGuardRunnable.Type.ROI_UNLOCKED))
                        .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.SAMSUNG))
                        .build())
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.ROI_DRAG)
                .to(ROI_DRAG_LOCK_FOCUS_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new RoiLockGuardRunnable(RoiLockGuardRunnable.Type.ROI_UNLOCKED))
                        .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.MOTO))
                        .build())
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        // Locked drags: QCOM_MTK and SAMSUNG unlock first, while MOTO goes straight to SET and
        // reaches UNLOCK_FOCUS later through SET's DRAG_DISABLE branch.
        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.ROI_DRAG)
                .to(ROI_DRAG_UNLOCK_FOCUS_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new RoiLockGuardRunnable(RoiLockGuardRunnable.Type.ROI_LOCKED))
                        .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.QCOM_MTK))
                        .build())
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.ROI_DRAG)
                .to(ROI_DRAG_UNLOCK_FOCUS_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new RoiLockGuardRunnable(RoiLockGuardRunnable.Type.ROI_LOCKED))
                        .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.SAMSUNG))
                        .build())
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.ROI_DRAG)
                .to(ROI_DRAG_SET_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new RoiLockGuardRunnable(RoiLockGuardRunnable.Type.ROI_LOCKED))
                        .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.MOTO))
                        .build())
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        // An unlocked ROI_SINGLE_TAP follows the same library split as SINGLE_TAP_UP with
        // SINGLE_TAP_ROI.
        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.ROI_SINGLE_TAP)
                .to(ROI_SINGLE_TAP_SET_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new RoiLockGuardRunnable(RoiLockGuardRunnable.Type.ROI_UNLOCKED))
                        .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.QCOM_MTK))
                        .build())
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.ROI_SINGLE_TAP)
                .to(ROI_SINGLE_TAP_CANCEL_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new RoiLockGuardRunnable(RoiLockGuardRunnable.Type.ROI_UNLOCKED))
                        .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.SAMSUNG))
                        .build())
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.ROI_SINGLE_TAP)
                .to(ROI_SINGLE_TRIGGER_BY_REGIONS_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new RoiLockGuardRunnable(RoiLockGuardRunnable.Type.ROI_UNLOCKED))
                        .add(new Lib3AGuardRunnable(AutoFocusStateMachine.Lib3A.MOTO))
                        .build())
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        // A locked ROI_SINGLE_TAP always unlocks first, whatever the library.
        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.ROI_SINGLE_TAP)
                .to(ROI_SINGLE_TAP_UNLOCK_FOCUS_KEY)
                .guard(new RoiLockGuardRunnable(RoiLockGuardRunnable.Type.ROI_LOCKED))
                .doBefore(getRoiStoreListRunnable(returnKey))
                .build());

        return transitions;

    }

    /**
     * Stores returnKey's string form under HISTORY_STATE in the HISTORY bundle, then stores the
     * ROI bundle from the event. returnKey must not be null, because toString() is called here
     * while the list is built rather than later when it runs.
     */
    private static CameraListRunnable getRoiStoreListRunnable(StateKey returnKey) {
        CameraListRunnable cl = new CameraListRunnable.Builder()
                .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE",
                        returnKey.toString()))
                .add(new StoreRoiBundleRunnable())
                .build();
        return cl;
    }

    /**
     * The set step used by ROI_LOCK_SET: a RoiSetRunnable with autoMode false that also watches
     * the auto-focus sub-machine. After the request is set, it waits for AF movement to stop and
     * then sends FOCUS_COMPLETE, which the CAF-supported branch of ROI_LOCK_SET uses to move on to
     * LOCK.
     */
    private static class RoiLockSetRunnable extends RoiSetRunnable {
        private AutoFocusStateMachine.AutoFocusStateListener mAutoFocusStateListener =
                new AutoFocusStateMachine.AutoFocusMovingCallback() {
            @Override
            public void onAutoFocusMoving(boolean start) {
                // Does nothing when getFsmContext() returns null, so a callback with no context
                // available is dropped.
                FsmContext fsmContext = RoiLockSetRunnable.this.getFsmContext();
                if (fsmContext != null) {
                    // A start callback is ignored; only the report that movement stopped counts as
                    // focus being done.
                    if (!start) {
                        // The listener removes itself before sending, so it sends FOCUS_COMPLETE
                        // at most once per registration.
                        fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS)
                                .removeStateListener(RoiLockSetRunnable.this.mAutoFocusStateListener);
                        fsmContext.sendTrigger(new Trigger(Trigger.Event.FOCUS_COMPLETE,
                                RoiLockSetRunnable.this.getState()));
                    }
                }
            }
        };

        public RoiLockSetRunnable() {
            super(false);
        }

        @Override
        public void run(StateKey state, FsmContext fsmContext, Object event) {
            super.run(state, fsmContext, event);
            // The listener is registered after super.run has applied the region, so an earlier AF
            // stop cannot end the wait.
            fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS)
                    .addStateListener(mAutoFocusStateListener);
        }
    }

    /**
     * Lock or unlock with the ROI_DRAG lock type, used by the drag lock and unlock states; face
     * detection is switched off first.
     */
    private static class DragRoiLockRunnable extends RoiLockRunnable {
        public DragRoiLockRunnable(boolean isLock) {
            super(FocusExposureLockRunnable.LockType.ROI_DRAG, isLock);
        }

        @Override
        public void run(StateKey state, FsmContext fsmContext, Object event) {
            // Face detection is disabled before the lock request is built, so it runs first on the
            // shared preview builder.
            new FaceDetectionRunnable(false).run(state, fsmContext, event);
            super.run(state, fsmContext, event);
        }
    }

    /**
     * Lock (true) or unlock (false) with the ROI_LOCK lock type, used by the long-press lock
     * states. Like DragRoiLockRunnable, it disables face detection first.
     */
    private static class RoiLockUnlockRunnable extends CameraRunnable {
        private final boolean mLock;

        public RoiLockUnlockRunnable(boolean roiLock) {
            mLock = roiLock;
        }

        @Override
        public void run(StateKey state, FsmContext fsmContext, Object event) {
            super.run(state, fsmContext, event);

            new FaceDetectionRunnable(false).run(state, fsmContext, event);
            // The RoiLockRunnable is created per call, with the flag fixed when this runnable was
            // built.
            new RoiLockRunnable(FocusExposureLockRunnable.LockType.ROI_LOCK, mLock).run(state, fsmContext, event);
        }
    }

    /**
     * Turns face detection on or off in the REPEATING_PREVIEW_REQUEST builder of the current mode
     * setup. It is used so face regions are off while a region is being set or locked, and back on
     * when the region is reset.
     */
    private static class FaceDetectionRunnable extends CameraRunnable {
        private final boolean mEnable;

        public FaceDetectionRunnable(boolean enabled) {
            mEnable = enabled;
        }

        @Override
        public void run(StateKey state, FsmContext fsmContext, Object event) {
            super.run(state, fsmContext, event);

            // Acts only when the FACE_UI setting is on and FACE_DETECTION is not limited by
            // FeatureLimiter; otherwise it leaves the builder untouched in both directions.
            if (SettingsManager.get(SettingsManager.FACE_UI).getValue() &&
                    (!FeatureLimiter.isFeatureLimited(
                            FeatureLimiter.FeatureType.FACE_DETECTION))) {
                FaceDetectStateMachine faceDetector =
                        (FaceDetectStateMachine) fsmContext
                        .getSubStateMachine(FsmContext.SubStateMachineType.FACE_DETECT);
                if(mEnable) {
                    faceDetector.enableFaceDetection(fsmContext
                            .getModeSetup().getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST));
                } else {
                    faceDetector.disableFaceDetection(fsmContext
                            .getModeSetup().getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST));
                }
            }

        }
    }

    /**
     * Applies exposure compensation, focus mode and either a new or a reset region, then runs the
     * superclass's run. setupSettings is called before super.run, so everything written to the
     * context is already in place when the superclass acts.
     */
    private static class RoiSetRunnable extends SetRepeatingRequestRunnable {
        /**
         * Used only in switchFocusMode: true asks the AF machine for auto focus, and false
         * restores the cached focus mode.
         */
        private final boolean mAutoMode;
        /**
         * When true, roiNeedReset always returns false, so the region is always set and never
         * reset. The drag SET state uses this to reapply a moved region.
         */
        private final boolean mForceSetRoi;

        public RoiSetRunnable(boolean autoMode) {
            this(autoMode, false);
        }

        public RoiSetRunnable(boolean autoMode, boolean force) {
            mAutoMode = autoMode;
            mForceSetRoi = force;
        }

        @Override
        public void run(StateKey state, FsmContext fsmContext, Object event) {
            setupSettings(state, fsmContext, event);
            super.run(state, fsmContext, event);
        }

        /**
         * Returns true only when force is off, the tap was inside the region, and either ENABLE is
         * false or focus is locked. For example, inner=true, ENABLE=false, locked=false gives
         * true, so the region is reset; inner=true, ENABLE=true, locked=false gives false, so it
         * is set. Any tap outside the region is always set.
         */
        protected boolean roiNeedReset(FsmContext fsmContext) {
            Bundle roiBundle = fsmContext.getBundle(FsmContext.BundleType.ROI);
            // getBoolean without a default gives false for a missing key, so an empty bundle takes
            // the activate path.
            boolean roiInner = roiBundle.getBoolean("ROI_INNER");
            boolean roiLocked = roiBundle.getBoolean("LOCK_FOCUS_STATE");
            boolean enable = roiBundle.getBoolean("ENABLE");
            return !mForceSetRoi && roiInner && (!enable || roiLocked);
        }

        /**
         * Runs before activateRoi. It switches face detection off and, on all libraries except
         * MOTO, switches the focus mode.
         */
        protected void preActivateRoi(StateKey state, FsmContext fsmContext, Object event) {
            new FaceDetectionRunnable(false).run(state, fsmContext, event);
            if(!SettingsHelper.isMoto3ALib()) {
                switchFocusMode(fsmContext);
            }
        }

        /**
         * Runs before resetRoi and turns face detection back on. Without MOTO and without
         * retrigger, it switches the focus mode as usual. With retrigger it always restores the
         * cached mode, on any library. On MOTO without retrigger it leaves the focus mode
         * untouched.
         */
        protected void preResetRoi(StateKey state, FsmContext fsmContext, Object event) {
            new FaceDetectionRunnable(true).run(state, fsmContext, event);
            if(!SettingsHelper.isMoto3ALib() && !SettingsHelper.isTtf5sRetriggerSupported()) {
                switchFocusMode(fsmContext);
            } else if(SettingsHelper.isTtf5sRetriggerSupported()) {
                AutoFocusStateMachine afMachine = (AutoFocusStateMachine)
                        fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS);
                afMachine.restoreCacheFocusMode(fsmContext);
            }
        }

        /**
         * Uses auto focus only when mAutoMode is set and the app is not in pro mode with manual
         * focus; in every other case it restores the cached focus mode.
         */
        private void switchFocusMode(FsmContext fsmContext) {
            AutoFocusStateMachine afMachine = (AutoFocusStateMachine)
                    fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.AUTO_FOCUS);

            // For example, pro-family mode with manual focus enabled counts as pro, so even
            // RoiSetRunnable(true) restores the cached mode instead of overriding the user's
            // manual focus.
            boolean proMode = SettingsHelper.isProFamilyMode() && SettingsHelper.isManualFocusEnabled();
            if (mAutoMode && !proMode) {
                afMachine.setAutoFocusMode(fsmContext);
            } else {
                afMachine.restoreCacheFocusMode(fsmContext);
            }
        }

        /**
         * Chooses reset or activate. On the reset path, a non-default AE compensation is written
         * back to its default both in settings and in the request. On the activate path, the
         * current value is applied to the request again before the region is set.
         */
        private void setupSettings(StateKey state, FsmContext fsmContext, Object event) {
            int aeCompensation = SettingsManager.get(SettingsManager.AE_COMPENSATION)
                    .getValue();
            if (roiNeedReset(fsmContext)) {
                int defaultCompensation =
                        SettingsManager.get(SettingsManager.AE_COMPENSATION).getDefaultValue();
                // When the value is already the default, both writes are skipped.
                if(defaultCompensation != aeCompensation) {
                    SettingsManager.set(SettingsManager.AE_COMPENSATION,
                            defaultCompensation);
                    ExposureStateMachine.setExposureCompensation(fsmContext,
                            defaultCompensation);
                }
                preResetRoi(state, fsmContext, event);
                resetRoi(fsmContext);
            } else {
                ExposureStateMachine.setExposureCompensation(fsmContext,
                        aeCompensation);
                preActivateRoi(state, fsmContext, event);
                activateRoi(fsmContext);
            }
        }

        /**
         * Copies the current region into the ROI_TARGET_* keys, which RoiDragGuardRunnable later
         * compares against, then converts the location to world coordinates and hands it to the
         * ROI sub-machine. LOCATION must be present, because argLoc is read without a null check.
         */
        private void activateRoi(FsmContext fsmContext) {
            Bundle roiBundle = fsmContext.getBundle(FsmContext.BundleType.ROI);
            RoiStateMachine roiMachine = (RoiStateMachine) fsmContext
                    .getSubStateMachine(FsmContext.SubStateMachineType.ROI);
            PointF argLoc =
                    (PointF) roiBundle.getParcelable("LOCATION");
            // The casts drop the fraction, so (120.7, 200.2) becomes (120, 200), while the stored
            // target keeps the float values used in the later comparison.
            int x = (int) argLoc.x;
            int y = (int) argLoc.y;
            int width = roiBundle.getInt("ROI_WIDTH");
            // The size keys are read and written exactly as spelled here (ROI_HIGHT,
            // ROI_TARGET_HIGHT), and RoiDragGuardRunnable uses the same spellings, so both sides
            // must change together.
            int height = roiBundle.getInt("ROI_HIGHT");
            int weight = roiBundle.getInt("ROI_WEIGHT");
            PreviewSize surfaceSize = new PreviewSize(roiBundle.getInt("SURFACE_WIDTH"),
                    roiBundle
                    .getInt("SURFACE_HEIGHT"));
            // A new PointF is stored, not the LOCATION object itself. If both keys held the same
            // object, changes to it would show in both and the guard's comparison would always
            // find them equal.
            roiBundle.putParcelable("ROI_TARGET_LOCATION", new PointF(argLoc.x, argLoc.y));
            roiBundle.putInt("ROI_TARGET_WIDTH", width);
            roiBundle.putInt("ROI_TARGET_HIGHT", height);
            roiBundle.putInt("ROI_TARGET_WEIGHT", weight);

            // z is 0 because only the 2D position on the surface is converted; the preview surface
            // size from the bundle defines the mapping.
            PointF argLocInWorld =
                    GlToolBox.convertToWorldCoords(new Vector3F(x,
                            y, 0.0f),
                            surfaceSize);
            roiMachine.setRoi(fsmContext,
                    (int) argLocInWorld.x, (int) argLocInWorld.y,
                    width, height, weight,
                    surfaceSize);
        }

        /**
         * Only the ROI sub-machine's reset is called; the exposure and face detection changes for
         * this path are made by the caller.
         */
        private void resetRoi(FsmContext fsmContext) {
            RoiStateMachine roiMachine = (RoiStateMachine) fsmContext
                    .getSubStateMachine(FsmContext.SubStateMachineType.ROI);
            roiMachine.resetRoi(fsmContext);
        }
    }

    /**
     * The three outcomes the drag SET state checks after its request completes. For any bundle
     * exactly one of them holds.
     */
    private enum RoiSetGuards {
        NEW_SET_REQUIRED,
        DRAG_ENABLE,
        DRAG_DISABLE
    }

    /**
     * Compares the last region applied (ROI_TARGET_*) with the current one (LOCATION and size
     * keys) and checks ENABLE, passing for the outcome it was built with.
     */
    private static class RoiDragGuardRunnable implements
            GuardedTransitionRunnable<FsmContext> {
        private final RoiSetGuards mGuard;

        public RoiDragGuardRunnable(RoiSetGuards guard) {
            mGuard = guard;
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object event) {
            Bundle roiBundle = fsmContext.getBundle(FsmContext.BundleType.ROI);
            boolean enable = roiBundle.getBoolean("ENABLE", false);
            PointF targetLocation = (PointF) roiBundle.getParcelable("ROI_TARGET_LOCATION");
            PointF currentLocation = (PointF) roiBundle.getParcelable("LOCATION");

            // && binds tighter than ||, so the location test is (current non-null and not equal to
            // target), ORed with the size and weight tests. Before any set, the target is null, so
            // a non-null LOCATION counts as changed. A null LOCATION never counts as a location
            // change, and missing ints default to 0 on both sides.
            boolean locationChanged = currentLocation != null
                    && !currentLocation.equals(targetLocation)
                    || roiBundle.getInt("ROI_TARGET_WIDTH", 0) !=
                    roiBundle.getInt("ROI_WIDTH", 0)
                    || roiBundle.getInt("ROI_TARGET_HIGHT", 0) !=
                    roiBundle.getInt("ROI_HIGHT", 0)
                    || roiBundle.getInt("ROI_TARGET_WEIGHT", 0) !=
                    roiBundle.getInt("ROI_WEIGHT", 0);

            // NEW_SET_REQUIRED depends only on the change test, while the other two need no change
            // and split on ENABLE. Together they cover every case with no overlap. For example, no
            // change and ENABLE=true gives DRAG_ENABLE, and the state goes to WAIT.
            return (RoiSetGuards.NEW_SET_REQUIRED == mGuard && locationChanged) ||
                    (RoiSetGuards.DRAG_ENABLE == mGuard && enable && !locationChanged) ||
                    (RoiSetGuards.DRAG_DISABLE == mGuard && !enable && !locationChanged);
        }
    }
}
