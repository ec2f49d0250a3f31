/*
 * Builds the zoom part of the camera state machine: a zoom parent state with set, wait, exit and
 * jump children, plus the entry transitions that other states attach to reach it. Drag and scale
 * gestures enter the set state after guards check zoom support and gesture type. Their event
 * bundle is copied into the ZOOM bundle, which the parent's exit code clears. Each gesture's
 * ENABLE flag decides between staying in zoom and leaving through the exit state. Exit and jump
 * both go on to the history key, and the entry transitions store the calling state's key under
 * HISTORY_STATE in the HISTORY bundle beforehand.
 */
package com.motorola.camera.fsm.camera.states;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.FullFrameSkipGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SetRepeatingRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ZoomJumpGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ZoomJumpRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ZoomSetRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.MediaMountedGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.StoragePermissionGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.ZoomSupportedGuardRunnable;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.utility.DisplayMetricsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This state represents the camera zoom behaviour
 */
public class Zoom implements iCameraState {

    // State keys
    public static final StateKey ZOOM_KEY = new StateKey(StateKey.Key.ZOOM);
    public static final StateKey ZOOM_SET_KEY = new StateKey(StateKey.Key.ZOOM, StateKey.Key.SET);
    public static final StateKey ZOOM_WAIT_KEY = new StateKey(StateKey.Key.ZOOM, StateKey.Key.WAIT);
    public static final StateKey ZOOM_EXIT_KEY = new StateKey(StateKey.Key.ZOOM, StateKey.Key.EXIT);
    public static final StateKey ZOOM_JUMP_KEY = new StateKey(StateKey.Key.ZOOM, StateKey.Key.JUMP);


    @Override
    public void configure(CameraFsm.Builder builder) {
        // Declared as parent of the four substates below and holds the transitions common to them.
        // Drag or scale events whose ENABLE flag is false or absent lead to the exit state. The
        // MCF scene and skip-pattern updates have no target; they only run their handler and are
        // built with fireChangeEvent(false).
        final CameraState stateZoom = CameraState.builder()
                .state(ZOOM_KEY)
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.ZOOM))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR)
                        .to(ErrorState.ERROR_KEY)
                        .doBefore(new StoreErrorRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STORAGE_CHANGED)
                        .to(SettingsStates.SETTINGS_STORAGE_PERMISSION_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new MediaMountedGuardRunnable(true))
                                .add(new StoragePermissionGuardRunnable())
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.DRAG_VERTICAL)
                        .to(ZOOM_EXIT_KEY)
                        .guard(new DragEnableGuardRunnable(false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SCALE)
                        .to(ZOOM_EXIT_KEY)
                        .guard(new DragEnableGuardRunnable(false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MCF_SCENE_UPDATE)
                        .fireChangeEvent(false)
                        .doBefore(new McfStateMachine.SceneUpdateRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MCF_SKIP_PATTERN_UPDATE)
                        .fireChangeEvent(false)
                        .doBefore(new McfStateMachine.SkipPatternUpdateRunnable())
                        .build())
                .build();

        builder.addState(stateZoom);

        // Set state. ZoomSetRunnable is registered as its always-code and runs again on each
        // ZOOM_COMPLETE. Enabled drag or scale events have no target, so they stay here and only
        // store the new event into the ZOOM bundle. ZOOM_EXIT moves to the wait state.
        builder.addState(CameraState.builder()
                .state(ZOOM_SET_KEY)
                .parent(stateZoom)
                .alwaysCode(new ZoomSetRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ZOOM_COMPLETE)
                        .doBefore(new ZoomSetRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ZOOM_EXIT)
                        .to(ZOOM_WAIT_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.DRAG_VERTICAL)
                        .guard(new DragEnableGuardRunnable(true))
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.ZOOM))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SCALE)
                        .guard(new DragEnableGuardRunnable(true))
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.ZOOM))
                        .build())
                .build());

        // Wait state. An enabled drag or scale stores the event and moves back to the set state.
        // Only the parent declares transitions for disabled ones.
        builder.addState(CameraState.builder()
                .state(ZOOM_WAIT_KEY)
                .parent(stateZoom)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.DRAG_VERTICAL)
                        .to(ZOOM_SET_KEY)
                        .guard(new DragEnableGuardRunnable(true))
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.ZOOM))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SCALE)
                        .to(ZOOM_SET_KEY)
                        .guard(new DragEnableGuardRunnable(true))
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.ZOOM))
                        .build())
                .build());

        // Exit state, marked autoTransition, with two AUTO_ADVANCE transitions to the history key.
        // One is guarded by FullFrameSkipGuardRunnable(true) and runs SetRepeatingRequestRunnable
        // first; the other has neither a guard nor an action.
        builder.addState(CameraState.builder()
                .state(ZOOM_EXIT_KEY)
                .parent(stateZoom)
                .autoTransition(true)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(HistoryState.HISTORY_KEY)
                        .doBefore(new SetRepeatingRequestRunnable())
                        .guard(new FullFrameSkipGuardRunnable(true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .build());

        // Jump state. ZoomJumpRunnable is its always-code, and it leaves for the history key once
        // SET_REPEATING_COMPLETE arrives.
        builder.addState(CameraState.builder()
                .state(ZOOM_JUMP_KEY)
                .parent(stateZoom)
                .alwaysCode(new ZoomJumpRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .build());
    }

    /**
     * Returns three new transitions for a calling state to attach. Each one stores historyState's
     * string under HISTORY_STATE in the HISTORY bundle before entry. Drag and scale lead to the
     * set state, and ZOOM_JUMP leads to the jump state.
     */
    public static List<CameraTransition> getEntryTransitions(StateKey historyState) {
        List<CameraTransition> transitions = new ArrayList<CameraTransition>();

        // The drag entry needs both zoom support and an accepted gesture type. Its actions are
        // added in this order: history key, event bundle copied into ZOOM, then the START_ZOOM
        // flag.
        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.DRAG_VERTICAL)
                .to(ZOOM_SET_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new ZoomSupportedGuardRunnable())
                        .add(new ZoomTypeGuardRunnable())
                        .build())
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                  "HISTORY_STATE", historyState.toString()))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.ZOOM))
                        .add(new SetZoomStartRunnable())
                        .build())
                .build());

        // Same guards and actions as the drag entry, applied to SCALE events.
        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.SCALE)
                .to(ZOOM_SET_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new ZoomSupportedGuardRunnable())
                        .add(new ZoomTypeGuardRunnable())
                        .build())
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                "HISTORY_STATE", historyState.toString()))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.ZOOM))
                        .add(new SetZoomStartRunnable())
                        .build())
                .build());

        // The jump entry skips the gesture guards and the ZOOM bundle. Only
        // ZoomJumpGuardRunnable(true) decides, and only the history key is stored.
        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.ZOOM_JUMP)
                .to(ZOOM_JUMP_KEY)
                .guard(new ZoomJumpGuardRunnable(true))
                .doBefore(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                        "HISTORY_STATE", historyState.toString()))
                .build());

        return transitions;
    }

    /**
     * Sets START_ZOOM to true in the ZOOM bundle after the base class run. Only the drag and scale
     * entry transitions add it, after the event bundle copy.
     */
    private static class SetZoomStartRunnable extends CameraRunnable {

        @Override
        public void run(StateKey fromState, FsmContext context, Object eventData) {
            super.run(fromState, context, eventData);

            Bundle bundle = context.getBundle(FsmContext.BundleType.ZOOM);
            bundle.putBoolean("START_ZOOM", true);
        }
    }

    /**
     * Always accepts pinch gestures. Scroll gestures pass only when their ORIGIN lies inside a
     * band that starts 48dp from the top, and any other TYPE ordinal is rejected. The event data
     * must be a Bundle, or the cast throws.
     */
    private static class ZoomTypeGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        private static final String TAG = ZoomTypeGuardRunnable.class.getSimpleName();

        /**
         * Shared by all instances and filled lazily on the first scroll check. It stays empty
         * until then, which is what triggers the fill.
         */
        private static final RectF ZOOM_ALLOW_REGION = new RectF();

        @Override
        public boolean canTransition(FsmContext context, Object eventData) {
            Bundle bundle = (Bundle) eventData;
            int dragType = bundle.getInt("TYPE");

            if (dragType == Trigger.DragType.PINCH.ordinal()) {
                //return true for pinch
                return true;
            } else {
                // Orientation is read only for the debug log; the region test uses the raw origin
                // coordinates.
                if (dragType != Trigger.DragType.SCROLL.ordinal()) {
                    //return false for unrecognized DragType
                    return false;
                }

                //only allow scroll zoom between 48dp from the top and the top of the touch keep-out area
                int orientation = bundle.getInt("ORIENTATION");
                PointF origin = bundle.getParcelable("ORIGIN");
                if (Util.DEBUG) {
                    Log.d(TAG, "Origin: " + origin + " Orientation: " + orientation);
                }

                // The region is computed from live display values the first time. If the result is
                // itself empty, for example when the keep-out top is at or above the 48dp line, it
                // is recomputed on every call and contains() rejects every point.
                if (ZOOM_ALLOW_REGION.isEmpty()) {
                    // Converts 48dp to pixels: at density 3 this gives 144px. With a keep-out rect
                    // whose right is 1080 and top is 1800, the region becomes (0, 144, 1080,
                    // 1800).
                    float topPx = 48 * DisplayMetricsHelper.getDisplayMetrics(CameraApp.getInstance()).density;
                    final float rightPx = CameraApp.getInstance().getTouchKeepOut().right;
                    final float bottomPx = CameraApp.getInstance().getTouchKeepOut().top;

                    ZOOM_ALLOW_REGION.set(0, topPx, rightPx, bottomPx);
                }

                // With that region, origin (500, 1000) is inside and passes, while (500, 100) lies
                // above the 48dp line and fails. contains() excludes the right and bottom edges,
                // and a missing origin is rejected.
                boolean within = origin != null && ZOOM_ALLOW_REGION.contains(origin.x, origin.y);
                return within;
            }
        }
    }

    /**
     * Matches a gesture's ENABLE flag against the expected value. With true it passes only events
     * that are explicitly enabled; with false it passes events whose flag is false or absent. So
     * each drag or scale event satisfies exactly one of the two variants.
     */
    private static class DragEnableGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        final boolean mEnable;

        private DragEnableGuardRunnable(boolean enable) {
            mEnable = enable;
        }

        @Override
        public boolean canTransition(FsmContext context, Object eventData) {
            Bundle bundle = (Bundle) eventData;
            boolean enable = bundle.getBoolean("ENABLE", false);
            return mEnable == enable;
        }
    }
}
