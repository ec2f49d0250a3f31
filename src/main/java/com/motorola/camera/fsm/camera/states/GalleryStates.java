/*
 * Builds the gallery states: a parent state, an OPENING state that waits for MCF (multi-frame
 * capture) work, and an OPEN state that shows the photo. Entry transitions from other states
 * record where the user came from, either in the HISTORY bundle or, coming from the smart camera
 * process UI, in the GALLERY bundle. They then move to OPENING, or go straight to the photo roll
 * on OPEN_PHOTO_ROLL. OPENING moves to OPEN once OpenPhotoGuardRunnable lets an open or MCF event
 * through. On GALLERY_CLOSED, OPEN picks its destination from guarded transitions that look at
 * history, session MCF flags and processing state.
 */
package com.motorola.camera.fsm.camera.states;

import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.RestoreBundleFromHistory;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreSwitchDirectionRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.BooleanBundleGuardRunnbale;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.HistoryGuardRunnable;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;

import java.util.ArrayList;
import java.util.List;

/**
 * State to behavior mapping
 *
 */
public class GalleryStates
    implements iCameraState
{
    private static final String TAG = GalleryStates.class.getSimpleName();

    /**
     * Parent key; the OPENING and OPEN keys share its first element.
     */
    public static final StateKey GALLERY_KEY = new StateKey(StateKey.Key.GALLERY);
    public static final StateKey GALLERY_OPENING_KEY =
        new StateKey(StateKey.Key.GALLERY, StateKey.Key.OPENING);
    public static final StateKey GALLERY_OPEN_KEY =
        new StateKey(StateKey.Key.GALLERY, StateKey.Key.OPEN);

    public GalleryStates()
    {
    }

    @Override
    public void configure(CameraFsm.Builder builder)
    {
        // Top level Gallery state - all bundle clearing, etc goes here
        StateKey gallery = GALLERY_KEY;

        // Leaving the gallery clears the GALLERY bundle, including any HISTORY_STATE stored there
        // by the smart camera entry path.
        CameraState galleryState =
            CameraState.builder()
                .state(gallery)
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.GALLERY))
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

        builder.addState(galleryState);

        // state while gallery is opening
        StateKey galleryOpening = GALLERY_OPENING_KEY;
        // All three events run the same guard, so the move to OPEN is tried again each time MCF
        // reports progress.
        CameraState galleryOpeningState =
            CameraState.builder()
                .state(galleryOpening)
                .parent(galleryState)
                .transition(CameraTransition.builder()
                                .guard(new OpenPhotoGuardRunnable())
                                .event(Trigger.Event.OPEN_PHOTO)
                                .to(GALLERY_OPEN_KEY)
                                .build())
                .transition(CameraTransition.builder()
                                .guard(new OpenPhotoGuardRunnable())
                                .event(Trigger.Event.MCF_FRAME_COLLECTION_DONE)
                                .to(GALLERY_OPEN_KEY)
                                .build())
                .transition(CameraTransition.builder()
                                .guard(new OpenPhotoGuardRunnable())
                                .event(Trigger.Event.MCF_PROCESSING_COMPLETE)
                                .to(GALLERY_OPEN_KEY)
                                .build())
                .build();

        builder.addState(galleryOpeningState);

        // state while gallery is open
        StateKey galleryOpen = GALLERY_OPEN_KEY;
        // The GALLERY_CLOSED transitions are listed from most to least specific, and the last has
        // no guard and goes to the history state. The first two return to the mode teardown path
        // and restore the MODE bundle from history first. The next two handle a return to the
        // state that waits for MCF processing. The fifth returns to the mode show-UI state with an
        // upward switch direction.
        CameraState galleryOpenState =
            CameraState.builder()
                .state(galleryOpen)
                .parent(galleryState)
                .alwaysCode(new PhotoRollStates.OpenPhotoRunnable())
                .transition(CameraTransition.builder()
                                .guard(
                                    new GuardedTransitionListRunnable.Builder()
                                        .add(new HistoryGuardRunnable(CameraModeSwitch.MODE_TEARDOWN_WAIT_KEY))
                                        .add(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                                                "MCF_PROCESSING",
                                                                false,
                                                                true))
                                        .build())
                                .event(Trigger.Event.GALLERY_CLOSED)
                                .to(CameraModeSwitch.MODE_TEARDOWN_KEY)
                                .doBefore(new RestoreBundleFromHistory(FsmContext.BundleType.MODE,
                                                                       "MODE"))
                                .build())
                .transition(CameraTransition.builder()
                                .guard(new HistoryGuardRunnable(CameraModeSwitch.MODE_TEARDOWN_WAIT_KEY))
                                .event(Trigger.Event.GALLERY_CLOSED)
                                .to(CameraModeSwitch.MODE_TEARDOWN_WAIT_KEY)
                                .doBefore(new RestoreBundleFromHistory(FsmContext.BundleType.MODE,
                                                                       "MODE"))
                                .build())
                .transition(CameraTransition.builder()
                                .guard(
                                     new GuardedTransitionListRunnable.Builder()
                                        .add(new WaitForMcfProcessGuardRunnable(true))
                                        .add(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                                                            "MCF_PROCESSING",
                                                                            false,
                                                                            true))
                                        .add(new SingleShotStates.ProcessingCompleteGuardRunnable(true))
                                        .build())
                                .event(Trigger.Event.GALLERY_CLOSED)
                                .to(HistoryState.HISTORY_KEY)
                                .build())
                .transition(CameraTransition.builder()
                                .guard(new WaitForMcfProcessGuardRunnable(true))
                                .event(Trigger.Event.GALLERY_CLOSED)
                                .to(SingleShotStates.SS_WAIT_FOR_MCF_PROCESS_KEY)
                                .build())
                .transition(CameraTransition.builder()
                                .guard(new HistoryGuardRunnable(CameraModeSwitch.MODE_SHOW_UI_KEY))
                                .event(Trigger.Event.GALLERY_CLOSED)
                                .to(CameraModeSwitch.MODE_SHOW_UI_KEY)
                                .doBefore(new StoreSwitchDirectionRunnable(Trigger.DragDirection.UP))
                                .build())
                .transition(CameraTransition.builder()
                                .event(Trigger.Event.GALLERY_CLOSED)
                                .to(HistoryState.HISTORY_KEY)
                                .build())
                .build();

        builder.addState(galleryOpenState);

    }

    /**
     * Entry transitions into the mode
     *
     * @param currentState             Key for previous state for history processing
     * @param fromsmartCameraProcessUI Whether the history state goes into the gallery bundle
     * @return All entry transitions into the the mode bundle
     */
    public static List<CameraTransition> getEntryTransitions(StateKey currentState,
                                                             boolean fromsmartCameraProcessUI)
    {

        // this entry path used by getting to a state and
        // triggering a transition to PhotoRoll
        List<CameraTransition> entryTransitions = new ArrayList<>();

        // coming from the smart camera process UI the history is kept in the gallery bundle
        FsmContext.BundleType historyBundleType = FsmContext.BundleType.HISTORY;
        // Coming from the smart camera process UI, the caller's state goes into the GALLERY
        // bundle, where WaitForMcfProcessGuardRunnable reads it on close.
        if (fromsmartCameraProcessUI)
        {
            historyBundleType = FsmContext.BundleType.GALLERY;
        }

        // The caller's state is stored as a string under HISTORY_STATE. The triggering event's
        // bundle is stored in GALLERY for the opening and open states.
        entryTransitions.add(CameraTransition.builder()
                                 .event(Trigger.Event.OPEN_PHOTO)
                                 .to(GALLERY_OPENING_KEY)
                                 .doBefore((new CameraListRunnable.Builder())
                                               .add(new StoreStringBundleRunnable(
                                                        historyBundleType,
                                                        "HISTORY_STATE",
                                                        currentState.toString()))
                                               .add(new StoreEventBundleRunnable(
                                                   FsmContext.BundleType.GALLERY))
                                               .build())
                                 .build());

        // the photo roll can also be opened directly
        entryTransitions.add(getSecureOpeningTransition() );

        // The list holds two transitions: OPEN_PHOTO into the gallery, and OPEN_PHOTO_ROLL into
        // the photo roll.
        return entryTransitions;
    }

    /**
     * Entry transition into the photo roll opening state.
     *
     * @return The transition into the photo roll opening state
     */
    public static CameraTransition getSecureOpeningTransition()
    {
        // Unlike OPEN_PHOTO, this transition records no history state; it only stores the event
        // bundle in GALLERY.
        return CameraTransition.builder()
                                .event(Trigger.Event.OPEN_PHOTO_ROLL)
                                .to(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                                .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.GALLERY))
                                .build();
    }


    /**
     * Entry transitions into the mode
     *
     * @param currentState Key for previous state for history processing
     * @return All entry transitions into the the mode bundle
     */
    public static List<CameraTransition> getEntryTransitions(StateKey currentState)
    {
        // Defaults to keeping history in the HISTORY bundle.
        return getEntryTransitions(currentState, false);
    }

    /**
     * Decides whether the photo can be shown yet, given any MCF work in progress.
     */
    private static class OpenPhotoGuardRunnable
        implements GuardedTransitionRunnable<FsmContext>
    {
        @Override
        public boolean canTransition(FsmContext context, Object stateContext)
        {
            // Missing flags read as false, so a session with no MCF_PROCESSING entry lets the
            // photo open at once.
            boolean mcfProcessing =
                context.getBundle(FsmContext.BundleType.SESSION).getBoolean("MCF_PROCESSING");

            boolean isProcessingJPEG =
                context.getBundle(FsmContext.BundleType.GALLERY)
                       .getBoolean("PROCESSING_URI");

            // Asks the MCF sub state machine held in the FSM context whether frame collection has
            // finished.
            boolean isFrameCollectionDone =
                ((McfStateMachine)context.getSubStateMachine(
                    FsmContext.SubStateMachineType.MCF)).isFrameCollectionDone();

            if (Util.DEBUG)
            {
                Log.d(
                    TAG,
                    "mcfProcess:" + mcfProcessing + " isProcessing:" + isProcessingJPEG +
                    " isFrameCollectionDone:" + isFrameCollectionDone);
            }

            // Opens when no MCF processing is active, or when a URI is being processed and frames
            // are collected. For example, MCF active, URI processing but frames not done gives
            // false, and the FSM stays in OPENING until a later MCF event passes the guard.
            return (isProcessingJPEG && isFrameCollectionDone) ||
                   !mcfProcessing;
        }
    }

    /**
     * Matches the HISTORY_STATE in the GALLERY bundle against the single-shot wait-for-MCF-process
     * state.
     */
    private static class WaitForMcfProcessGuardRunnable
        implements GuardedTransitionRunnable<FsmContext>
    {
        private final boolean mWaitingForMcf;

        /**
         * Constructor
         *
         * @param mWaitingForMcf Whether the history state must be the wait for MCF process state.
         */
        private WaitForMcfProcessGuardRunnable(boolean mWaitingForMcf)
        {
            this.mWaitingForMcf = mWaitingForMcf;
        }

        @Override
        public boolean canTransition(FsmContext context, Object stateContext)
        {
            // Only the smart camera entry path writes HISTORY_STATE into GALLERY; otherwise this
            // is null.
            String historyState = context.getBundle(FsmContext.BundleType.GALLERY)
                    .getString("HISTORY_STATE");

            // Returns true when "history is the MCF wait state" equals the flag. A null history
            // compares unequal, so a guard built with true then returns false.
            return (mWaitingForMcf ==
                    (SingleShotStates.SS_WAIT_FOR_MCF_PROCESS_KEY.toString()
                     .equals(historyState)));
        }
    }
}
