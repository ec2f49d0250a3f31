package com.motorola.camera.ui;

import android.os.Bundle;

import com.motorola.camera.Camera;
import com.motorola.camera.Controller;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.OnlineHelpStates;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.WaterMarkEditorStates;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera screen as a returning user opens it on the stand-in device (StandInDevice): started
 * by Android, at its idle state, with the states its state machine enters recorded. Where the user
 * would touch the GL controls (the top bar, the settings list), which draw nothing here, the test
 * sends the triggers those controls send.
 */
public final class CameraScreen {
    private static final Collection<StateKey> WATCHED = new StateKeyCollectionBuilder()
            .add(StateHelper.getIdleKeys())
            .add(SettingsStates.SETTINGS_OPENED_KEY, SettingsStates.SETTINGS_LICENSES_KEY,
                    WaterMarkEditorStates.WATER_MARK_IDLE_KEY,
                    OnlineHelpStates.ONLINE_HELP_OPEN_KEY,
                    OnlineHelpStates.ONLINE_HELP_OPENED_KEY, ProWheelStates.PRO_WHEEL_IDLE_KEY,
                    ProWheelStates.PRO_WHEEL_REQUEST_KEY, Main.CLOSE_KEY, Main.RESET_KEY)
            .build();

    public final Camera camera;
    public final List<StateKey> entered = new CopyOnWriteArrayList<>();
    private final ActivityController<Camera> mActivity;
    private final Controller mController;
    /** Held here: the state machine keeps its listeners only weakly. */
    private final StateChangeListener mListener = new StateChangeListener() {
        @Override
        public Collection<StateKey> getStatesToListenFor() {
            return WATCHED;
        }

        @Override
        public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
            if (event.mType == ChangeEvent.Type.ENTERING) {
                entered.add(event.mState);
            }
        }
    };

    private CameraScreen() {
        mActivity = Robolectric.buildActivity(Camera.class).create();
        camera = mActivity.get();
        mController = ReflectionHelpers.getField(camera, "mController");
        mController.registerStateChangeListener(mListener);
        mActivity.start().resume().visible();
        StandInDevice.showSurface(camera);
    }

    /** Starts the camera for a user who has seen its first-use screens, up to its idle state. */
    public static CameraScreen start() {
        StandInDevice.setUp(true, true);
        StandInDevice.returningUser();
        CameraScreen screen = new CameraScreen();
        StandInDevice.runUntil(() -> !screen.entered.isEmpty());
        return screen;
    }

    /** Opens the settings list from the top bar, as its buttons do. */
    public void openSettings() {
        send(new Trigger(Trigger.Event.TOP_BAR_OPEN, new Bundle()));
        send(new Trigger(Trigger.Event.SETTINGS_LIST_OPENED));
        send(new Trigger(Trigger.Event.SETTINGS_OPENED_FINISHED));
        waitFor(SettingsStates.SETTINGS_OPENED_KEY);
    }

    public void send(Trigger trigger) {
        mController.dispatchEvent(trigger);
    }

    /** Runs the app until the state machine is in this state: the last one recorded. */
    public boolean waitFor(StateKey state) {
        return StandInDevice.runUntil(() ->
                !entered.isEmpty() && state.equals(entered.get(entered.size() - 1)));
    }

    /** Runs the app until the state machine enters this state after the first {@code since}. */
    public boolean waitFor(StateKey state, int since) {
        return StandInDevice.runUntil(() -> StandInDevice.since(entered, since).contains(state));
    }

    /**
     * Leaves the camera as the user does: paused and stopped (the app closes), then destroyed, once
     * its state machine is back in its reset state, so that the next camera finds none held.
     */
    public void leave() {
        if (!camera.isDestroyed()) {
            int mark = entered.size();
            mActivity.pause().stop();
            waitFor(Main.CLOSE_KEY, mark);
            mActivity.destroy();
            waitFor(Main.RESET_KEY, mark);
        }
    }
}
