/*
 * Links the GL preview surface view to the camera state machine and forwards calls between that
 * view and the rest of the app. The constructor finds the preview surface in the parent layout and
 * registers itself with it, and nearly every interface method passes straight through to the
 * EventListener given at construction. State changes drive the view: leaving camera open for the
 * init use case shows the component, leaving a set-repeating state tells the view the preview
 * started, leaving debug UI reports a config change, and entering exit hides it. Lifecycle,
 * rotation, touch and key input are forwarded from this component to the view.
 */
package com.motorola.camera.ui.uicomponents;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.mcfmanagers.McfTouchManager;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;

import java.util.Arrays;
import java.util.Collection;

public class GlCameraPreviewComponent extends AbstractComponent implements
        IglCameraPreviewComponent{
    private static final String TAG = GlCameraPreviewComponent.class.getSimpleName();
    private PreviewSurfaceView mPreviewSurfaceView;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so show, hide and
     * the surface trigger run on that thread and not on the thread that delivered the call.
     */
    private Handler mHandler = new Handler();

    protected GlCameraPreviewComponent(View parentView, EventListener eventHandler) {
        super(parentView, eventHandler);
        // The cast and the next call require the parent layout to contain a PreviewSurfaceView
        // with id preview_surface; otherwise construction fails with ClassCastException or
        // NullPointerException.
        mPreviewSurfaceView = (PreviewSurfaceView) parentView.findViewById(R.id.preview_surface);
        mPreviewSurfaceView.setCameraPreviewComponent(this);
    }

    @Override
    public void registerStateChangeListener(@NonNull StateChangeListener stateChangeListener) {
        // The four registration methods only delegate, and this component keeps no listener list
        // of its own.
        mEventHandler.registerStateChangeListener(stateChangeListener);
    }

    @Override
    public void registerStateChangeListener(@NonNull Collection<? extends StateChangeListener> stateChangeListeners) {
        mEventHandler.registerStateChangeListener(stateChangeListeners);
    }

    @Override
    public void unregisterStateChangeListener(@NonNull StateChangeListener stateChangeListener) {
        mEventHandler.unregisterStateChangeListener(stateChangeListener);
    }

    @Override
    public void unregisterStateChangeListener(@NonNull Collection<? extends StateChangeListener> stateChangeListeners) {
        mEventHandler.unregisterStateChangeListener(stateChangeListeners);
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return Arrays.asList(
                CameraModeSwitch.MODE_OPEN_CAMERA_KEY,
                CameraModeSwitch.MODE_SET_REPEATING_KEY,
                DebugUiState.DEBUG_UI_KEY,
                VideoStates.VIDEO_SET_REPEATING_KEY);
    }

    /**
     * synchronized keeps two events from running these checks at once; the view calls in the
     * middle branches run directly on the calling thread, while show and hide are posted to
     * mHandler.
     */
    @Override
    public synchronized void stateChanged(
            @NonNull final ChangeEvent<StateKey, FsmContext> event) {

        // Only leaving camera open with the CAMERA_INIT use case shows the component; opens for
        // other use cases leave visibility as it is.
        if (event.isExiting(CameraModeSwitch.MODE_OPEN_CAMERA_KEY) &&
                CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
            mHandler.post(this::show);
        } else if (event.isExiting(CameraModeSwitch.MODE_SET_REPEATING_KEY) ||
                event.isExiting(VideoStates.VIDEO_SET_REPEATING_KEY)) {
            // Photo and video set-repeating states both end in the same preview-started
            // notification.
            mPreviewSurfaceView.onPreviewStarted();
        } else if (event.isExiting(DebugUiState.DEBUG_UI_KEY)){
            mPreviewSurfaceView.onDebugConfigChange();
        } else if (event.isEntering(Main.EXIT_KEY)) {
            mHandler.post(this::hide);
        }

    }


    @Override
    public void setSurface(SurfaceManager.SurfaceHolder holder) {
        // Posting means setSurface returns before the state machine receives the SET_SURFACE
        // trigger, and the dispatch result is discarded.
        mHandler.post(() -> mEventHandler.dispatchEvent(new Trigger(Trigger.Event.SET_SURFACE,
                holder)));
    }

    /** {@see #Fsm.dispatchEvent(Trigger)} */
    @Override
    public boolean dispatchEvent(Trigger trigger) {
        // Unlike setSurface, this dispatches on the caller's thread and returns the handler's
        // result directly.
        return mEventHandler.dispatchEvent(trigger);
    }

    /**
     * Start the activity
     *
     * @param requestInfo - parameters of the activity
     */
    @Override
    public void startActivity(final Util.ActivityLaunchRequestInfo requestInfo) {
        mEventHandler.startActivity(requestInfo);
    }

    /** Checks permission for the camera */
    @Override
    public void checkPermission(final int permissionGroup) {
        mEventHandler.checkPermission(permissionGroup);
    }

    /** {@see EventListener#isCliDisplay()} */
    @Override
    public boolean isCliDisplay() {
        return mEventHandler.isCliDisplay(); }

    @Override
    public int getNotchUnuseArea() {
        return mEventHandler.getNotchUnuseArea();
    }

    @Override
    public boolean isNotchScreen() {
        return mEventHandler.isNotchScreen();
    }

    /** {@see EventListener#displayLicensesDialog()} */
    @Override
    public void displayLicensesDialog() {
        mEventHandler.displayLicensesDialog();
    }

    @Override
    public void enableHighBrightMode(int timeoutSeconds) {
        mEventHandler.enableHighBrightMode(timeoutSeconds);
    }

    @Override
    public McfTouchManager getMcfTouchManager() {
        return mEventHandler.getMcfTouchManager();
    }

    @Override
    public void pause() {
        // The base class pauses before the view does, and start resumes the view only after the
        // base start.
        super.pause();
        mPreviewSurfaceView.onPause();
    }

    @Override
    public void start() {
        super.start();
        mPreviewSurfaceView.onResume();
    }

    @Override
    public void rotate(int orientation) {
        super.rotate(orientation);
        // The view receives the raw orientation argument, after the base class has handled the
        // rotation.
        mPreviewSurfaceView.onRotate(orientation);
    }

    @Override
    public void disableClick() {}

    @Override
    public void enableClick() {}

    public boolean onUiEvent(MotionEvent event) {
        // Returns the view's result, so the caller learns whether the touch was consumed.
        return mPreviewSurfaceView.onUiEvent(event);
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return mPreviewSurfaceView.onKeyEvent(keyCode, event);
    }

    public float getUIScaleFactor() {
        return mPreviewSurfaceView.getUIScaleFactor();
    }
}
