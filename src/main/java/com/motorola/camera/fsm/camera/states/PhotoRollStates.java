/*
 * Builds the photo roll part of the camera state machine: a PHOTO_ROLL parent and eight child
 * states, all registered on the supplied CameraFsm.Builder. Every child sets photoRoll as its
 * parent, and the parent supplies the error, storage, close and inactivity transitions and an exit
 * code that clears the PHOTO_ROLL bundle. Children fill that bundle with stored events and the
 * outstanding queue size. A drag or tap leads to the open-photo state, either directly or through
 * a wait state while MCF processing is flagged in the session bundle. The cleanup and bounce
 * states advance automatically to the idle state of a mode.
 */
package com.motorola.camera.fsm.camera.states;

import static com.motorola.camera.fsm.camera.states.ErrorState.ERROR_KEY;
import static com.motorola.camera.fsm.camera.states.SettingsStates.SETTINGS_STORAGE_PERMISSION_KEY;
import static com.motorola.camera.fsm.camera.states.StateHelper.getIdleTransitions;
import static com.motorola.camera.settings.SettingsManager.MODE_VALUES;

import com.motorola.camera.R;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.BundleType;
import com.motorola.camera.fsm.camera.FsmContext.SubStateMachineType;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKey.Key;
import com.motorola.camera.fsm.camera.Trigger.Event;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ShowToastRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.BooleanBundleGuardRunnbale;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.IsCurrentDisplayCliGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.McfProcessingCompleteGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.MediaMountedGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.StoragePermissionGuardRunnable;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.SaveImageService;

/**
 * Container class encapsulating the photo roll states
 */
public class PhotoRollStates implements iCameraState {

    /**
     * Each key pairs the PHOTO_ROLL root with a sub-key; PHOTO_ROLL_KEY alone names the parent,
     * and the others name its children configured below.
     */
    public static final StateKey PHOTO_ROLL_KEY = new StateKey(Key.PHOTO_ROLL);
    public static final StateKey PHOTO_ROLL_DRAG_KEY = new StateKey(Key.PHOTO_ROLL, Key.DRAG);
    public static final StateKey PHOTO_ROLL_OPEN_PHOTO_KEY = new StateKey(Key.PHOTO_ROLL, Key.OPEN);
    public static final StateKey PHOTO_ROLL_OPEN_PHOTO_WAIT_KEY = new StateKey(Key.PHOTO_ROLL, Key.OPEN_WAIT);
    public static final StateKey PHOTO_ROLL_EMPTY_KEY = new StateKey(Key.PHOTO_ROLL, Key.EMPTY);
    public static final StateKey PHOTO_ROLL_CLEANUP_KEY = new StateKey(Key.PHOTO_ROLL, Key.CLEANUP);
    public static final StateKey PHOTO_ROLL_BOUNCE_TAB_KEY = new StateKey(Key.PHOTO_ROLL, Key.BOUNCE);
    public static final StateKey PHOTO_ROLL_SECURE_KEY = new StateKey(Key.PHOTO_ROLL, Key.SECURE);
    public static final StateKey PHOTO_ROLL_OPENING_KEY = new StateKey(Key.PHOTO_ROLL, Key.OPENING);

    @Override
    public void configure(final CameraFsm.Builder builder) {
        // STORAGE_CHANGED leads to the storage permission settings state only when every guard in
        // the list passes, the media-mounted check and the storage permission check; ERROR stores
        // the error through StoreErrorRunnable as part of the transition.
        final CameraState photoRoll = CameraState.builder()
                .state(PHOTO_ROLL_KEY)
                .exitCode(new ClearBundleRunnable(BundleType.PHOTO_ROLL))
                .transition(CameraTransition.builder()
                        .event(Event.ERROR)
                        .to(ERROR_KEY)
                        .doBefore(new StoreErrorRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.STORAGE_CHANGED)
                        .to(SETTINGS_STORAGE_PERMISSION_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new MediaMountedGuardRunnable(true))
                                .add(new StoragePermissionGuardRunnable())
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY)
                        .build())
                .build();
        builder.addState(photoRoll);

        // The horizontal drag transition names no target state and only stores the event in the
        // PHOTO_ROLL bundle. OPEN_PHOTO has two guarded transitions, listed in order: the first
        // opens the photo when OpenPhotoRollGuardRunnable passes, and the second goes to the wait
        // state when the session MCF_PROCESSING flag is set, e.g. during MCF processing before
        // frame collection is done.
        final CameraState drag = CameraState.builder()
                .state(PHOTO_ROLL_DRAG_KEY)
                .parent(photoRoll)
                .transition(CameraTransition.builder()
                        .event(Event.DRAG_HORIZONTAL)
                        .doBefore(new StoreEventBundleRunnable(BundleType.PHOTO_ROLL))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.DRAG_FAILED)
                        .to(PHOTO_ROLL_CLEANUP_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.OPEN_PHOTO)
                        .to(PHOTO_ROLL_OPEN_PHOTO_KEY)
                        .guard(new OpenPhotoRollGuardRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.OPEN_PHOTO)
                        .to(PHOTO_ROLL_OPEN_PHOTO_WAIT_KEY)
                        .guard(new BooleanBundleGuardRunnbale(BundleType.SESSION, "MCF_PROCESSING", true, false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.OPEN_PHOTO_ROLL)
                        .to(PHOTO_ROLL_SECURE_KEY)
                        .build())
                .build();
        builder.addState(drag);

        // alwaysCode runs OpenPhotoRunnable to record the queued capture count; OPEN_COMPLETE then
        // leads to cleanup and OPEN_EMPTY to the empty state.
        final CameraState openPhoto = CameraState.builder()
                .state(PHOTO_ROLL_OPEN_PHOTO_KEY)
                .parent(photoRoll)
                .alwaysCode(new OpenPhotoRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.OPEN_COMPLETE)
                        .to(PHOTO_ROLL_CLEANUP_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.OPEN_EMPTY)
                        .to(PHOTO_ROLL_EMPTY_KEY)
                        .build())
                .build();
        builder.addState(openPhoto);

        // Within this file it is reached from OPEN_PHOTO or SINGLE_TAP_UP while MCF processing is
        // flagged. It moves to open photo when frame collection finishes and
        // OpenPhotoRollGuardRunnable now passes, or when processing completes and
        // McfProcessingCompleteGuardRunnable passes.
        final CameraState openPhotoWait = CameraState.builder()
                .state(PHOTO_ROLL_OPEN_PHOTO_WAIT_KEY)
                .parent(photoRoll)
                .transition(
                        CameraTransition.builder()
                                .event(Event.MCF_FRAME_COLLECTION_DONE)
                                .to(PHOTO_ROLL_OPEN_PHOTO_KEY)
                                .guard(new OpenPhotoRollGuardRunnable())
                                .build())
                .transition(
                        CameraTransition.builder()
                                .event(Event.MCF_PROCESSING_COMPLETE)
                                .to(PHOTO_ROLL_OPEN_PHOTO_KEY)
                                .guard(new McfProcessingCompleteGuardRunnable())
                                .build())
                .build();
        builder.addState(openPhotoWait);

        // Back goes through cleanup, while a new horizontal drag re-enters the drag state with the
        // event stored in the PHOTO_ROLL bundle.
        final CameraState empty = CameraState.builder()
                .state(PHOTO_ROLL_EMPTY_KEY)
                .parent(photoRoll)
                .transition(CameraTransition.builder()
                        .event(Event.BACK_KEY)
                        .to(PHOTO_ROLL_CLEANUP_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.DRAG_HORIZONTAL)
                        .to(PHOTO_ROLL_DRAG_KEY)
                        .doBefore(new StoreEventBundleRunnable(BundleType.PHOTO_ROLL))
                        .build())
                .build();
        builder.addState(empty);

        // Marked for automatic transition on AUTO_ADVANCE, with getIdleTransitions building the
        // idle transitions for the modes in MODE_VALUES, so cleanup never waits for user input.
        final CameraState cleanup = CameraState.builder()
                .state(PHOTO_ROLL_CLEANUP_KEY)
                .parent(photoRoll)
                .autoTransition(true)
                .transitions(getIdleTransitions(Event.AUTO_ADVANCE, MODE_VALUES))
                .build();
        builder.addState(cleanup);

        // Three SINGLE_TAP_UP transitions split on the display. When it is not the CLI display,
        // the tap opens the photo or waits for MCF with the same guards the drag state uses. When
        // it is the CLI display, the tap shows the tips_open_flip toast and stays put, since that
        // transition has no target and fireChangeEvent is false.
        final CameraState secure = CameraState.builder()
                .state(PHOTO_ROLL_SECURE_KEY)
                .parent(photoRoll)
                .transition(CameraTransition.builder()
                        .event(Event.DRAG_HORIZONTAL)
                        .to(PHOTO_ROLL_DRAG_KEY)
                        .doBefore(new StoreEventBundleRunnable(BundleType.PHOTO_ROLL))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.DRAG_FAILED)
                        .to(PHOTO_ROLL_CLEANUP_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.BACK_KEY)
                        .to(PHOTO_ROLL_CLEANUP_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.OPEN_EMPTY)
                        .to(PHOTO_ROLL_EMPTY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.SINGLE_TAP_UP)
                        .to(PHOTO_ROLL_OPEN_PHOTO_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new OpenPhotoRollGuardRunnable())
                                .add(new IsCurrentDisplayCliGuardRunnable(false))
                                .build())
                        .doBefore(new StoreEventBundleRunnable(BundleType.PHOTO_ROLL))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.SINGLE_TAP_UP)
                        .to(PHOTO_ROLL_OPEN_PHOTO_WAIT_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new BooleanBundleGuardRunnbale(BundleType.SESSION, "MCF_PROCESSING", true, false))
                                .add(new IsCurrentDisplayCliGuardRunnable(false))
                                .build())
                        .doBefore(new StoreEventBundleRunnable(BundleType.PHOTO_ROLL))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.SINGLE_TAP_UP)
                        .fireChangeEvent(false)
                        .guard(new IsCurrentDisplayCliGuardRunnable(true))
                        .doBefore(new ShowToastRunnable(true, true, R.string.tips_open_flip))
                        .build())
                .build();

        builder.addState(secure);
        // Bounce mirrors cleanup but advances on BOUNCE_COMPLETE instead of AUTO_ADVANCE.
        final CameraState bounce = CameraState.builder()
                .state(PHOTO_ROLL_BOUNCE_TAB_KEY)
                .parent(photoRoll)
                .autoTransition(true)
                .transitions(getIdleTransitions(Event.BOUNCE_COMPLETE, MODE_VALUES))
                .build();
        builder.addState(bounce);

        // Opening stores the OPEN_PHOTO_ROLL event in the PHOTO_ROLL bundle before moving to the
        // secure state; the drag state reaches secure on the same event without storing it.
        final CameraState opening = CameraState.builder()
                .state(PHOTO_ROLL_OPENING_KEY)
                .parent(photoRoll)
                .transition(CameraTransition.builder()
                        .event(Event.OPEN_PHOTO_ROLL)
                        .to(PHOTO_ROLL_SECURE_KEY)
                        .doBefore(new StoreEventBundleRunnable(BundleType.PHOTO_ROLL))
                        .build())
                .build();
        builder.addState(opening);
    }


    /**
     * Passes when the session is not MCF processing, or when the PHOTO_ROLL bundle has
     * PROCESSING_URI set and the MCF sub state machine reports frame collection done.
     * Bundle.getBoolean reads a missing key as false, so a session without MCF_PROCESSING passes.
     * Example: MCF on, PROCESSING_URI true and collection not done gives (true && false) || false
     * = false, so the caller's next OPEN_PHOTO or tap transition, the wait state, is tried
     * instead.
     */
    private static class OpenPhotoRollGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

        @Override
        public boolean canTransition(final FsmContext context, final Object extra) {
            final boolean isMcf = context.getBundle(BundleType.SESSION).getBoolean("MCF_PROCESSING");
            final boolean processingUri = context.getBundle(BundleType.PHOTO_ROLL).getBoolean("PROCESSING_URI");
            // The sub state machine is fetched and cast even when isMcf is false, so the context
            // must hold a McfStateMachine under SubStateMachineType.MCF whenever this guard runs.
            final McfStateMachine mcfFsm = (McfStateMachine) context.getSubStateMachine(SubStateMachineType.MCF);
            final boolean frameCollectionDone = mcfFsm.isFrameCollectionDone();
            return (processingUri && frameCollectionDone) || !isMcf;
        }
    }

    /**
     * alwaysCode of the open-photo state, storing the count of captures and saves still queued
     * under OUTSTANDING_QUEUE_SIZE in the PHOTO_ROLL bundle.
     */
    public static class OpenPhotoRunnable extends CameraRunnable {

        @Override
        public void run(final StateKey state, final FsmContext context, final Object extra) {
            super.run(state, context, extra);
            // Sums capture records and save queue entries, e.g. 2 captures plus 1 pending save
            // stores 3; each entry overwrites the value from the previous one.
            final int imageCaptureQueueSize = ImageCaptureManager.captureRecordSize() + SaveImageService.getSaveQueueSize();
            context.getBundle(BundleType.PHOTO_ROLL).putInt("OUTSTANDING_QUEUE_SIZE", imageCaptureQueueSize);
        }

    }

}
