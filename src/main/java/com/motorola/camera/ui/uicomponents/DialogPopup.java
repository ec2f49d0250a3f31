/*
 * Shows system alert popups requested through the Notifier and takes them down as the camera state
 * machine moves on. Entering camera init subscribes this component to SYSTEM_POPUP notifications,
 * and onUpdate posts showAlertPopup through CameraApp so the popup is built from a posted
 * runnable. The last popup created is kept in mAlertPopup, which later state events cancel or
 * dismiss and rotate reorients. Closing the camera, leaving the error state, or backing out of the
 * first-use tutorial feedback also unsubscribes, so no further popups appear until init is entered
 * again.
 */
package com.motorola.camera.ui.uicomponents;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.Notifier;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.CameraInit;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.ui.widgets.AlertPopup;

import java.util.Arrays;
import java.util.Collection;

public class DialogPopup extends AbstractComponent implements Notifier.Listener {

    /**
     * Never cleared here, so it keeps pointing at the last popup after that popup is dismissed or
     * cancelled.
     */
    private AlertPopup mAlertPopup;

    public DialogPopup(final View parentView, final EventListener eventHandler) {
        super(parentView, eventHandler);
    }

    @Override
    public void disableClick() {
    }

    @Override
    public void enableClick() {
    }

    @Override
    public void stateChanged(@NonNull final ChangeEvent<StateKey, FsmContext> event) {

        if (event.isEntering(CameraInit.INIT_KEY)) {
            Notifier.getInstance().addListener(Notifier.TYPE.SYSTEM_POPUP, this);
        } else if (event.isEntering(Main.CLOSE_KEY) || event.isExiting(ErrorState.ERROR_KEY)) {
            Notifier.getInstance().removeListener(Notifier.TYPE.SYSTEM_POPUP, this);
            // The outer check skips posting when no popup was ever shown; the runnable checks
            // again because it runs after this event has been handled.
            if (mAlertPopup != null) {
                CameraApp.getInstance().postRunnable(() -> {
                    if (mAlertPopup != null) {
                        mAlertPopup.cancel();
                    }
                });
            }
        } else if (event.isExiting(SettingsStates.SETTINGS_OPENED_DIALOG_KEY) ||
                event.isExiting(SmartCameraStates.SMART_CAMERA_TERMS_KEY)) {
            // Leaving the settings dialog or smart-camera terms state only dismisses, and the
            // Notifier subscription stays, so later popups still show.
            if (mAlertPopup != null) {
                CameraApp.getInstance().postRunnable(() -> {
                    if (mAlertPopup != null) {
                        mAlertPopup.dismiss();
                    }
                });
            }
        } else if (event.getContext().getBundle(FsmContext.BundleType.FIRST_USE)
                .getBoolean("BACK_KEY") &&
                event.isReentering(FirstUseStates.FIRST_USE_TUTORIAL_FEEDBACK_KEY)) {
            // The first-use bundle's BACK_KEY flag is read before the reentry test for every event
            // reaching this branch; when both hold, teardown matches the close path but uses
            // dismiss instead of cancel.
            Notifier.getInstance().removeListener(Notifier.TYPE.SYSTEM_POPUP, this);
            if (mAlertPopup != null) {
                CameraApp.getInstance().postRunnable(() -> {
                    if (mAlertPopup != null) {
                        mAlertPopup.dismiss();
                    }
                });
            }
            event.getContext().clearBundle(FsmContext.BundleType.FIRST_USE);
        } else if (event.isExiting(CameraInit.INIT_PERMISSIONS_KEY) ||
                event.isExiting(CameraModeSwitch.MODE_REQUEST_PERMISSIONS_KEY)) {
            if (mAlertPopup != null) {
                CameraApp.getInstance().postRunnable(() -> mAlertPopup.dismiss());
            }
        }
    }

    @Override
    @NonNull public Collection<StateKey> getStatesToListenFor() {
        // Every key tested in stateChanged appears in this list.
        return Arrays.asList(
                CameraInit.INIT_KEY,
                CameraInit.INIT_PERMISSIONS_KEY,
                CameraModeSwitch.MODE_REQUEST_PERMISSIONS_KEY,
                ErrorState.ERROR_KEY,
                Main.CLOSE_KEY,
                SettingsStates.SETTINGS_OPENED_DIALOG_KEY,
                FirstUseStates.FIRST_USE_TUTORIAL_FEEDBACK_KEY,
                SmartCameraStates.SMART_CAMERA_TERMS_KEY);
    }

    @Override
    public void onUpdate(final Notifier.TYPE type, Object config) {
        // Other notification types are ignored, and config is passed unchanged to showAlertPopup.
        if (Notifier.TYPE.SYSTEM_POPUP == type) {
            CameraApp.getInstance().postRunnable(() -> showAlertPopup(config));
        }
    }

    @Override
    public void rotate(final int orientation) {
        super.rotate(orientation);
        // super.rotate runs first so mOrientation already holds the new value; while the parent is
        // hidden, the popup keeps its old orientation.
        if (mAlertPopup != null && mParentView.getVisibility() == View.VISIBLE) {
            mAlertPopup.setOrientation(mOrientation);
        }
    }

    /**
     * Each call builds a new popup in the parent view and replaces mAlertPopup without dismissing
     * the previous one; config must be an AlertPopup.AlertPopupData, or the cast throws
     * ClassCastException.
     */
    private void showAlertPopup(Object config) {
        AlertPopup.Builder builder = new AlertPopup.Builder(mParentView.getContext(),
                (ViewGroup) mParentView);
        builder.setAlertPopupData((AlertPopup.AlertPopupData) config);
        mAlertPopup = builder.create();
        mAlertPopup.showPopup(mOrientation);
    }
}
