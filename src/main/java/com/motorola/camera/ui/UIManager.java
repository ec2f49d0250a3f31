/*
 * Connects the camera's root view to the Controller's state machine. The constructor builds the UI
 * components for every AbstractComponent.Type value, registers each with the controller, and
 * routes all touches on the root view through a GestureRecognizer back into this class. Gestures
 * and hardware keys become Trigger events whose Bundle parameters are filled here, after the
 * preview component has had the first chance to consume each one. Rotation updates fan out to
 * every component, and state changes from the controller decide whether rotation applies now,
 * after a delay, or not until a capture ends. Orientation, drag, scale and long-press flags are
 * shared across these callbacks and are reset when a touch ends.
 */
package com.motorola.camera.ui;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Controller;
import com.motorola.camera.EventListener;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.CinemagraphModeStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.ProPhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.mcfmanagers.McfTouchManager;
import com.motorola.camera.settings.CaptureIntent;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.uicomponents.AbstractComponent;
import com.motorola.camera.ui.uicomponents.GlCameraPreviewComponent;
import com.motorola.camera.ui.uicomponents.UIComponent;
import com.motorola.camera.ui.uicomponents.UIComponentFactory;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.utility.DisplayMetricsHelper;

import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * Listens to the controller for the state keys returned by getStatesToListenFor. It also receives
 * GestureRecognizer callbacks, and most of the remaining UI interface methods forward directly to
 * mController.
 */
public class UIManager extends StateChangeListener
    implements UI, EventListener, GestureRecognizer.Listener {

    private static final String TAG = UIManager.class.getSimpleName();

    /**
     * UI rotation in degrees, stored as (base + adjust) % 360 in onRotationChanged. The drag
     * mappings only recognise 0, 90, 180 and 270; any other value leaves the drag direction
     * UNKNOWN.
     */
    private int mOrientation;
    private GestureRecognizer mDetector;
    /**
     * Set by onLongPress and cleared in onUp. dispatchLongPress copies it into LONG_PRESS and
     * ENABLE, so one long press sends a trigger with true and then one with false.
     */
    private boolean mInLongPress = false;
    /**
     * True from entering cinemagraph capture, multi-shot or video wait-for-tone until the matching
     * exit. While it is set, mOrientation still updates, so the catch-up rotation uses the latest
     * value.
     */
    private boolean mIgnoreRotationChanges = false;
    /**
     * Set by a pinch, or by a scroll that is classified as neither drag axis. While set, onScroll
     * does nothing; onUp clears it.
     */
    private boolean mScaling = false;
    private boolean mScrolling = false;
    /**
     * Built once in the constructor; every lifecycle and rotation call iterates over it.
     */
    private Collection<UIComponent> mComponents;

    private final Controller mController;

    /**
     * Total scroll offset at the moment the drag axis was chosen. Later drag values are measured
     * from here, so movement made before classification is not counted.
     */
    private PointF mDragStart;
    /**
     * UNKNOWN between gestures; the first onScroll with UNKNOWN picks an axis, and onPinch and
     * onUp reset it.
     */
    private Trigger.DragOrientation mDragDirection = Trigger.DragOrientation.UNKNOWN;
    /**
     * Only updated when the preview component did not consume the down event.
     */
    private long mOnDownTimestamp;
    /**
     * Starts with a null referent, so the preview dispatch helpers return false if the factory
     * produced no GlCameraPreviewComponent.
     */
    private WeakReference<GlCameraPreviewComponent> mCameraPreviewComponent = new WeakReference<> (null);

    /**
     * Recomputed on every onDown. While true, tap and long-press callbacks are ignored for that
     * touch.
     */
    private boolean mDownEventHandled = false;

    // Delays the UI rotation once the app init states have been exited.
    private boolean mDelayRotateUI = false;
    /**
     * Synchronized on the manager, like onRotationChanged and stateChanged, and reads mOrientation
     * when it runs. A delayed post therefore applies the newest orientation rather than the one
     * current at posting time.
     */
    private Runnable mRotateUIRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (UIManager.this) {
                if (Util.DEBUG) {
                    Log.d(TAG, "process rotation event: " + mOrientation);
                }
                rotateUI(mOrientation);
            }
        }
    };

    // Delay before rotating the UI while mDelayRotateUI is set
    private static final long ROTATE_UI_DELAY = 200L;
    /**
     * Scaled by densityDpi / DENSITY_XXHIGH (480). This gives 50 px at 480 dpi and 25 px at 240
     * dpi, measured from the surface edges.
     */
    private static final float DRAG_MARGIN = 50f;
    /**
     * Scaled the same way as DRAG_MARGIN, then capped by the system touch slop in
     * isDragHorizontal.
     */
    private static final float DRAG_DISTANCE = 30f;

    /**
     * Constructs a new instance.
     *
     * @param controller instance which created our UI manager. It should never be {@code null}.
     * @param rootView for which attaches all our views and components. It should never be {@code
     * null}.
     */
    public UIManager(Controller controller, ViewGroup rootView) {
        // The UI_START record brackets component creation and registration only.
        if (Util.KPI) {
            CameraKpi kpi = CameraApp.getInstance().getCameraKpi();
            kpi.startKpiRecord(CameraKpi.KPI.UI_START);
        }

        mController = controller;

        // Add a listener and help to recognize gestures on the touch surface.
        mDetector = new GestureRecognizer(rootView.getContext(), this);

        // This make sure to dispatch to us all the motion events of the touch surface.
        rootView.setOnTouchListener(this);

        // Create all the components listed in the Type enum.
        mComponents = UIComponentFactory.getComponents(
            AbstractComponent.Type.values(),
            rootView,
            this);

        // If several GlCameraPreviewComponent instances were returned, the last one wins. Every
        // component is cast to AbstractComponent, so the factory must return only such subclasses
        // or a ClassCastException is thrown.
        for (UIComponent uiComponent: mComponents) {
            if (uiComponent instanceof GlCameraPreviewComponent) {
                mCameraPreviewComponent = new WeakReference<> ((GlCameraPreviewComponent) uiComponent);
            }

            final AbstractComponent abstractComponent = (AbstractComponent) uiComponent;

            // Components receive state changes from the controller directly, independent of this
            // manager's own listening.
            mController.registerStateChangeListener(abstractComponent);
        }

        if (Util.KPI) {
            CameraKpi kpi = CameraApp.getInstance().getCameraKpi();
            kpi.endKpiRecord(CameraKpi.KPI.UI_START);
        }
    }

    /**
     * Every Trigger built in this class goes through here and returns the controller's result.
     */
    @Override
    public boolean dispatchEvent(Trigger trigger) {
        return mController.dispatchEvent(trigger);
    }

    /**
     * A null params is replaced by an empty Bundle. TIMER is added only when the setting is
     * nonzero, in milliseconds (a 3 s timer gives 3000). ON_DOWN is the last down that the preview
     * did not consume.
     */
    public void dispatchSingleTap(Bundle params) {
        if (Util.KPI) {
            CameraKpi kpi = CameraApp.getInstance().getCameraKpi();
            kpi.startKpiRecord(CameraKpi.KPI.TAP_TO_TAKE_PICTURE);
        }

        if (params == null) {
            params = new Bundle();
        }

        // Add the amount of time to be waited before the capture.
        int sec = SettingsManager.get(SettingsManager.TIMER).getValue();
        if (sec != 0) {
            params.putInt("TIMER", sec * 1000 /* ms */);
        }
        params.putLong("ON_DOWN", mOnDownTimestamp);
        dispatchEvent(new Trigger(Trigger.Event.SINGLE_TAP_UP, params));
    }

    /**
     * params must be non-null. Called from onLongPress with mInLongPress true, and from onUp after
     * it is cleared, so receivers see ENABLE true followed by false.
     */
    public void dispatchLongPress(Bundle params) {
        params.putBoolean("LONG_PRESS", mInLongPress);
        params.putBoolean("ENABLE", mInLongPress);
        params.putLong("ON_DOWN", mOnDownTimestamp);
        dispatchEvent(new Trigger(Trigger.Event.LONG_PRESS, params));
    }

    @Override
    public void startActivity(Util.ActivityLaunchRequestInfo activity) {
        // Stamps the current UI orientation on the request before the controller launches it.
        activity.setOrientation(mOrientation);
        mController.startActivity(activity);
    }

    @Override
    public void checkPermission(int requestCode) {
        mController.checkPermission(requestCode);
    }

    @Override
    public boolean isCliDisplay() {
        return mController.isCliDisplay();
    }

    @Override
    public int getNotchUnuseArea() {
        return mController.getNotchUnuseArea();
    }

    @Override
    public boolean isNotchScreen() {
        return mController.isNotchScreen();
    }

    @Override
    public void displayLicensesDialog() {
        mController.displayLicensesDialog();
    }

    @Override
    public void enableHighBrightMode(int barHeight) {
        mController.enableHighBrightMode(barHeight);
    }

    /**
     * Fetched from the controller on each call; key, touch and state paths all feed it timestamps.
     */
    @Override
    public McfTouchManager getMcfTouchManager() {
        return mController.getMcfTouchManager();
    }

    /**
     * Posted to the main thread from stateChanged; onRotationChanged callbacks begin only after
     * this runs.
     */
    private void registerForEvents() {
        mController.registerForRotationEvents(this);
    }

    private void deregisterForEvents() {
        mController.deregisterForRotationEvents(this);
    }

    /**
     * Applies the rotation unconditionally; callers check mIgnoreRotationChanges first.
     */
    private void rotateUI(final int orientation) {
        for (UIComponent component : mComponents) {
            component.rotate(orientation);
        }
    }

    // From the UI interface

    @Override
    public void start() {
        for (UIComponent component : mComponents) {
            component.start();
        }
    }

    @Override
    public void destroy() {
        // Stops every component; the manager has no separate stop step.
        for (UIComponent component : mComponents) {
            component.stop();
        }
    }

    @Override
    public void pause() {
        // Drops a pending delayed rotation so it cannot fire while paused. resume does not re-post
        // it; the next rotation event or catch-up state change rotates again.
        CameraApp.getInstance().removeCallbacks(mRotateUIRunnable);

        for (UIComponent component : mComponents) {
            component.pause();
        }
    }

    @Override
    public void resume() {
        for (UIComponent component : mComponents) {
            component.resume();
        }
    }

    /**
     * Orientation is taken from onRotationChanged; this callback does nothing.
     */
    @Override
    public void orientationChanged(final int orientation) { }

    @Override
    public void windowHasFocus() { }

    /**
     * The preview component sees every key first, and if it consumes the key nothing else happens.
     * MENU is swallowed; unlisted keys return false so the system handles them.
     */
    @Override
    public boolean onKeyDown(KeyEvent event) {
        if (Util.VERBOSE) {
            Log.v(TAG, "key down: " + event);
        }

        if (dispatchKeyEvent(event.getKeyCode(), event)) {
            return true;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_CAMERA:
                // Only the first press and the repeat carrying FLAG_LONG_PRESS are processed.
                // Other auto-repeats are dropped but still reported as handled, so the system does
                // not act on them.
                if (event.getRepeatCount() == 0  /* First press */
                    || (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) ==
                    KeyEvent.FLAG_LONG_PRESS /* In case of long press */) {
                    processKeyEvent(event);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyUp(KeyEvent event) {
        if (Util.VERBOSE) {
            Log.v(TAG, "key up: " + event);
        }

        // Same preview-first rule as onKeyDown. Every up of a capture key is processed, and BACK
        // returns the controller's answer, so an unhandled back falls through to the system.
        if (dispatchKeyEvent(event.getKeyCode(), event)) {
            return true;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_CAMERA:
                processKeyEvent(event);
                return true;
            case KeyEvent.KEYCODE_BACK:
                return dispatchEvent(new Trigger(Trigger.Event.BACK_KEY, null, true));
            default:
                return false;
        }
    }

    /**
     * The touch manager gets a down when downTime equals eventTime (the first press), a cancel for
     * the long-press repeat, and a tap followed by an up otherwise. Other repeats never reach here
     * because onKeyDown filters them.
     */
    private void processKeyEvent(KeyEvent event) {
        // Give touch manager this event input for key down and up
        // Note: need test long press, double tap scenarios
        if (event.getDownTime() == event.getEventTime()) {
            getMcfTouchManager().onDown(event.getDownTime());
        } else if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) ==
            KeyEvent.FLAG_LONG_PRESS /* In case of long press */) {
            getMcfTouchManager().onCancel(event.getDownTime(), event.getEventTime());
        } else {
            getMcfTouchManager().onSingleTap(event.getDownTime(), event.getEventTime());
            getMcfTouchManager().onUp(event.getDownTime(), event.getEventTime());
        }

        // The whole KeyEvent is passed along. ON_UP is present only for ACTION_UP, and TIMER is
        // always set, 0 when no timer is chosen (10 s gives 10000).
        Bundle params = new Bundle(8);

        // We are passing the whole event to the controller so that he can takes decisions himself.
        params.putParcelable("KEY_EVENT", event);
        params.putLong("ON_DOWN", event.getDownTime());
        if(event.getAction() == KeyEvent.ACTION_UP) {
            params.putLong("ON_UP", event.getEventTime());
        }

        // Add the amount of time to be waited before the capture.
        int sec = SettingsManager.get(SettingsManager.TIMER).getValue();
        params.putInt("TIMER", sec * 1000 /* ms */);

        // The trigger does not have location so add a type to know it is not coming from a touch.
        params.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.KEY);
        // KEY_CODE and LONG_PRESS repeat fields of KEY_EVENT so receivers can read them without
        // unparcelling it.
        params.putInt("KEY_CODE", event.getKeyCode());
        params.putBoolean("LONG_PRESS",
            (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS);
        dispatchEvent(new Trigger(Trigger.Event.KEY, params));
    }

    /**
     * Sends a synthetic camera-key trigger with only KEY_CODE. KEY_EVENT, TIMER, ON_DOWN and
     * CAPTURE_TRIGGER are absent, so KEY handlers must tolerate their absence. It is sent on
     * entering photo or pro-photo idle when the capture intent reports isCTSMode.
     */
    private void processCTSKeyEvent() {
        Bundle params = new Bundle(1);
        params.putInt("KEY_CODE", KeyEvent.KEYCODE_CAMERA);
        dispatchEvent(new Trigger(Trigger.Event.KEY, params));
    }

    @Override
    public synchronized void onRotationChanged(int baseRotation, int adjustRotation) {
        // For example, base 270 + adjust 180 = 450, and 450 % 360 = 90. The value is stored even
        // when rotation is being ignored.
        mOrientation = (baseRotation + adjustRotation) % 360;

        if (Util.DEBUG) {
            Log.d(TAG, "received rotation event: " + mOrientation);
        }

        if (!mIgnoreRotationChanges) {
            final CameraApp application = CameraApp.getInstance();
            // Removing the pending runnable before reposting collapses a burst of events into one
            // rotation 200 ms after the last of them.
            application.removeCallbacks(mRotateUIRunnable);

            if (mDelayRotateUI) {
                application.postDelayed(mRotateUIRunnable,
                    ROTATE_UI_DELAY);
            } else {
                rotateUI(mOrientation);
            }
        }
    }

    // Gesture detection code

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true keeps the root view receiving the rest of each touch stream. The
        // recognizer calls back into the Listener methods below.
        mDetector.onTouchEvent(motionEvent);
        return true;
    }

    @Override
    public void registerStateChangeListener(@NonNull final StateChangeListener listener) {
        mController.registerStateChangeListener(listener);
    }

    @Override
    public void registerStateChangeListener(@NonNull final Collection<? extends StateChangeListener> listeners) {
        mController.registerStateChangeListener(listeners);
    }

    @Override
    public void unregisterStateChangeListener(@NonNull final StateChangeListener listener) {
        mController.unregisterStateChangeListener(listener);
    }

    @Override
    public void unregisterStateChangeListener(@NonNull final Collection<? extends StateChangeListener> listeners) {
        mController.unregisterStateChangeListener(listeners);
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        // stateChanged only sees these keys, so a new branch there needs its key added here.
        return new StateKeyCollectionBuilder()
            .add(StateHelper.getAppClosingKeys())
            .add(StateHelper.getAppInitStateKeys())
            .add(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY,
                 CameraModeSwitch.MODE_OPEN_CAMERA_KEY,
                 CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY,
                 MultiShotStates.MULTI_SHOT_KEY,
                 PhotoStates.PHOTO_IDLE_KEY,
                 ProPhotoStates.PRO_PHOTO_IDLE_KEY,
                 SingleShotStates.SS_CAPTURE_TIMER_KEY,
                 VideoStates.VIDEO_WAIT_FOR_TONE_KEY,
                 VideoStates.VIDEO_STOP_CAPTURE_KEY)
            .build();
    }

    /**
     * The first check runs on its own; the rest is an else-if chain, so only the first matching
     * branch acts for one event. For example, an event that both exits photo idle and exits app
     * init only disables the touch manager.
     */
    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> aChangeEvent) {

        if (aChangeEvent.isExiting(CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY)
            || aChangeEvent.isExiting(MultiShotStates.MULTI_SHOT_KEY)) {
            // Runs on the main thread, clears the ignore flag and rotates to the latest
            // orientation, catching up on rotations received during the capture.
            CameraApp.getInstance().postRunnable(() -> {
                // rotate UI on main thread
                mIgnoreRotationChanges = false;
                rotateUI(mOrientation);
            });
        }

        if (aChangeEvent.isEntering(CameraModeSwitch.MODE_OPEN_CAMERA_KEY)
            && CameraModeSwitch.isUseCase(aChangeEvent.getContext(), Constants.UseCase.CAMERA_INIT)) {

            // During camera init, rotation applies immediately until app init is exited.
            mDelayRotateUI = false;
            // on main thread (because interface)
            CameraApp.getInstance().postRunnable(this::registerForEvents);
        } else if (aChangeEvent.isEntering(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)
            && CameraModeSwitch.isUseCase(aChangeEvent.getContext(), Constants.UseCase.CAMERA_INIT)) {

            // Skipped when no preview component exists; otherwise the detector gets the preview's
            // UI scale factor.
            GlCameraPreviewComponent aPreviewComponent = mCameraPreviewComponent.get();
            if (aPreviewComponent != null) {
                mDetector.setScaleFactor(aPreviewComponent.getUIScaleFactor());
            }
        } else if (StateHelper.isEnteringAppClosing(aChangeEvent)) {
            // The ignore flag is cleared, and rotation callbacks are deregistered on the main
            // thread.
            mIgnoreRotationChanges = false;
            // on main thread (because interface)
            CameraApp.getInstance().postRunnable(this::deregisterForEvents);
        } else if (aChangeEvent.isEntering(CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY)
              || aChangeEvent.isEntering(MultiShotStates.MULTI_SHOT_KEY)) {
            mIgnoreRotationChanges = true;
        } else if (aChangeEvent.isEntering(PhotoStates.PHOTO_IDLE_KEY)
            || aChangeEvent.isEntering(ProPhotoStates.PRO_PHOTO_IDLE_KEY)) {
            // The touch manager is enabled while a photo or pro-photo idle state is current and
            // disabled when one is exited.
            getMcfTouchManager().setEnable(true);

            final CaptureIntent aCaptureIntent =
                (CaptureIntent) SettingsManager.get(SettingsManager.CAPTURE_INTENT).getValue();
            // A null capture intent counts as not in that mode.
            boolean isCtsMode =
                null != aCaptureIntent
                    && aCaptureIntent.isCTSMode();
            if (isCtsMode) {
                processCTSKeyEvent();
            }
        } else if (aChangeEvent.isExiting(PhotoStates.PHOTO_IDLE_KEY)
            || aChangeEvent.isExiting(ProPhotoStates.PRO_PHOTO_IDLE_KEY)) {
            getMcfTouchManager().setEnable(false);
        } else if (aChangeEvent.isExiting(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // Give touch manager the input for timer key event
            long eventTimestamp = SystemClock.uptimeMillis();
            McfTouchManager mcfTouchManager = getMcfTouchManager();
            mcfTouchManager.setEnable(true);
            mcfTouchManager.onSingleTap(eventTimestamp, eventTimestamp);
            mcfTouchManager.setEnable(false);

            final FsmContext context = aChangeEvent.getContext();
            final Bundle bundle = context.getBundle(FsmContext.BundleType.SINGLE_SHOT);
            bundle.putLong("ON_UP", eventTimestamp);
        } else if (StateHelper.isExitingAppInit(aChangeEvent)) {
            // After app init, rotations are posted with ROTATE_UI_DELAY instead of applied at
            // once.
            mDelayRotateUI = true;
        } else if (aChangeEvent.isEntering(VideoStates.VIDEO_WAIT_FOR_TONE_KEY)) {
            // Rotation stays frozen from the tone wait until video stop-capture is exited, handled
            // by the branch below.
            mIgnoreRotationChanges = true;
        } else if (aChangeEvent.isExiting(VideoStates.VIDEO_STOP_CAPTURE_KEY)) {
            CameraApp.getInstance().postRunnable(() -> {
                // rotate UI on main thread
                mIgnoreRotationChanges = false;
                rotateUI(mOrientation);
            });
        }
    }

    @Override
    public boolean onSingleTapUp(float x, float y, long eventTimestampDown, long eventTimestampUp) {
        // A down consumed by the preview suppresses the tap. Both paths return false.
        if (mDownEventHandled) {
            return false;
        }

        if (Util.VERBOSE) {
            Log.v(TAG, "single press: " + x + "," + y);
        }
        getMcfTouchManager().onSingleTap(eventTimestampDown, eventTimestampUp);

        final Bundle bundle = new Bundle();

        // dispatchSingleTap then adds TIMER and ON_DOWN to this bundle.
        bundle.putBoolean("ENABLE", true);
        bundle.putParcelable("LOCATION", new PointF(x, y));
        // The trigger is a touch so add location and type to decide if we should launch a capture.
        bundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.TOUCH);
        bundle.putLong("ON_UP", eventTimestampUp);

        dispatchSingleTap(bundle);
        return false;
    }

    @Override
    public boolean onScroll(float diffX, float diffY, float totalDiffX, float totalDiffY,
        PointF origin, long eventTimestampRef, long eventTimestampNew) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onScroll event" + "(dragging: " + mDragDirection + " scaling: "
                + mScaling + " total:" + totalDiffX + "x" + totalDiffY);
        }

        if (mScaling) {
            return false;
        }

        // The axis is chosen once per gesture, on the first scroll while UNKNOWN, and the touch
        // manager cancels its pending tap. VERTICAL means mostly along the UI's vertical axis:
        // screen Y at 0 or 180 degrees, screen X at 90 or 270. For example, at 90 with totals (40,
        // 10), |X| > |Y| gives VERTICAL.
        if (mDragDirection == Trigger.DragOrientation.UNKNOWN) {
            McfTouchManager mcfTouchManager = getMcfTouchManager();
            mcfTouchManager.onCancel(eventTimestampRef, eventTimestampNew);

            Vector3F rawDragVector = new Vector3F(totalDiffX, totalDiffY, 0f);

            boolean isPortrait = (mOrientation == 0) || (mOrientation == 180);
            if ((!isPortrait && (Math.abs(totalDiffX) > Math.abs(totalDiffY))) ||
                (isPortrait && (Math.abs(totalDiffY) > Math.abs(totalDiffX)))) {
                mDragDirection = Trigger.DragOrientation.VERTICAL;
                mDragStart = new PointF(rawDragVector.x, rawDragVector.y);

                if (Util.VERBOSE) {
                    Log.v(TAG, "Drag start point: " + mDragStart);
                }
            } else if (!isDragHorizontal(isPortrait, origin, totalDiffX, totalDiffY)) {
                mScaling = true;
                return false;
            } else {
                mDragDirection = Trigger.DragOrientation.HORIZONTAL;
                mDragStart = new PointF(rawDragVector.x, rawDragVector.y);

                if (Util.VERBOSE) {
                    Log.v(TAG, "Drag start point: " + mDragStart);
                }
            }
        }

        // Once classified, each scroll sends one drag trigger for the chosen axis.
        if (mDragDirection == Trigger.DragOrientation.VERTICAL) {
            onVerticalDrag(diffX, diffY, totalDiffX, totalDiffY, origin);
        }

        if (mDragDirection == Trigger.DragOrientation.HORIZONTAL) {
            onHorizontalDrag(diffX, diffY, totalDiffX, totalDiffY, origin);
        }

        return true;
    }

    /**
     * Returns true only when motion is mostly along the UI's horizontal axis and either started in
     * an edge margin or travelled past the distance threshold. For example, at 480 dpi the density
     * is 1, so the margin is 50 px and the distance is min(30, touch slop); at 240 dpi they become
     * 25 and min(15, slop).
     */
    boolean isDragHorizontal (boolean isPortrait, PointF aOrigin, float totalDiffX, float totalDiffY) {

        final boolean result;

        // The SURFACE_SIZE setting must hold a non-null Point.
        Point aSurfaceSize = (Point) SettingsManager.get(SettingsManager.SURFACE_SIZE).getValue();
        DisplayMetrics metrics = DisplayMetricsHelper.getDisplayMetrics(CameraApp.getInstance());
        float density = ((float) metrics.densityDpi / (float) DisplayMetrics.DENSITY_XXHIGH);
        final int touchSlopPixels = ViewConfiguration.get(CameraApp.getInstance()).getScaledTouchSlop();
        float dragMarginDpPixels = (DRAG_MARGIN * density);
        float dragDistanceDpPixels = Math.min(DRAG_DISTANCE * density, touchSlopPixels);
        boolean majorDragAxis = (!isPortrait && (Math.abs(totalDiffY) > Math.abs(totalDiffX))) ||
        (isPortrait && (Math.abs(totalDiffX) > Math.abs(totalDiffY)));
        // As grouped, the right and bottom edge tests apply in every orientation, while the left
        // edge counts only in portrait and the top edge only in landscape.
        boolean dragStartedOnScreenMargin = (isPortrait && aOrigin.x < dragMarginDpPixels) ||
        (aOrigin.x > aSurfaceSize.x - dragMarginDpPixels) ||
        (!isPortrait && aOrigin.y < dragMarginDpPixels) ||
        (aOrigin.y > aSurfaceSize.y - dragMarginDpPixels);
        boolean dragsufficientAlongDragAxis = ((!isPortrait && Math.abs(totalDiffY) > dragDistanceDpPixels) ||
                (isPortrait && Math.abs(totalDiffX) > dragDistanceDpPixels));
        result = (majorDragAxis && (dragStartedOnScreenMargin || dragsufficientAlongDragAxis));

        return result;
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onFling event" + "(dragging: " + mDragDirection + ", scaling: " +
                mScaling);
        }
        return false;
    }

    @Override
    public boolean onPinch(float span) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onPinch span: " + span);
        }

        // Marking scaling blocks drag handling for the rest of the touch, and each pinch update
        // sends SCALE with ENABLE true and the current span.
        mScaling = true;
        mDragDirection = Trigger.DragOrientation.UNKNOWN;

        final Bundle bundle = new Bundle();

        bundle.putFloat("VALUE", span);
        bundle.putInt("TYPE", Trigger.DragType.PINCH.ordinal());
        bundle.putInt("ORIENTATION", mOrientation);
        bundle.putBoolean("ENABLE", true);

        dispatchEvent(new Trigger(Trigger.Event.SCALE, bundle));
        return true;
    }

    @Override
    public void onPinchEnd() {
        if (Util.VERBOSE) {
            Log.v(TAG, "onPinchEnd");
        }

        // mScaling stays set here, so the following onUp sends another SCALE with ENABLE false.
        if (mScaling) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("ENABLE", false);
            dispatchEvent(new Trigger(Trigger.Event.SCALE, bundle));
        }
    }

    @Override
    public void onLongPress(float x, float y, long eventTimestampRef, long eventTimestampNew) {
        // Ignored when the preview consumed the down, so mInLongPress stays false and onUp sends
        // no release.
        if (mDownEventHandled) {
            return;
        }

        if (Util.VERBOSE) {
            Log.v(TAG, "long press: " + x + "," + y);
        }
        mInLongPress = true;

        McfTouchManager mcfTouchManager = getMcfTouchManager();
        // The touch manager's pending tap is cancelled once the press becomes a long press.
        mcfTouchManager.onCancel(eventTimestampRef, eventTimestampNew);

        final Bundle bundle = new Bundle();

        // The trigger is a touch so add location and type to decide if we should launch a capture.
        bundle.putParcelable("LOCATION", new PointF(x, y));
        bundle.putSerializable("CAPTURE_TRIGGER", Trigger.TriggerType.TOUCH);

        dispatchLongPress(bundle);
    }

    @Override
    public boolean onMove(MotionEvent motionEvent) {
        // Moves go only to the preview component; drag handling comes from onScroll.
        return dispatchUiEvent(motionEvent);
    }

    @Override
    public void onDown(MotionEvent motionEvent, float x, float y, long eventTimestampRef) {
        // The preview gets the down first; if it consumes it, the timestamp and the touch manager
        // are left unchanged.
        mDownEventHandled = dispatchUiEvent(motionEvent);
        if (mDownEventHandled) {
            return;
        }

        mOnDownTimestamp = eventTimestampRef;

        McfTouchManager mcfTouchManager = getMcfTouchManager();
        mcfTouchManager.onDown(eventTimestampRef);
    }

    @Override
    public void onUp(MotionEvent motionEvent, long eventTimestampRef, long eventTimestampUp,
        Trigger.TriggerType triggerType, PointF point, KeyEvent keyEvent) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onUp event" + "(dragging: " + mDragDirection + ", scaling: " + mScaling
                + ",trigger: " + triggerType);
        }

        // When the preview consumes the up, the flag is cleared and no touch-manager up,
        // long-press release or drag/scale end is sent.
        if (dispatchUiEvent(motionEvent)) {
            mDownEventHandled = false;
            return;
        }

        getMcfTouchManager().onUp(eventTimestampRef, eventTimestampUp);

        if (mInLongPress) {
            mInLongPress = false;

            final Bundle bundle = new Bundle();

            // triggerType, point and keyEvent come from the recognizer; a null point or keyEvent
            // is simply omitted.
            bundle.putSerializable("CAPTURE_TRIGGER", triggerType);
            if (keyEvent != null) {
                bundle.putInt("KEY_CODE", keyEvent.getKeyCode());
            }
            if (point != null) {
                bundle.putParcelable("LOCATION", point);
            }

            dispatchLongPress(bundle);
        }

        // At most one end trigger is sent: scale takes priority over a drag axis.
        if (mScaling) {
            mScaling = false;
            mDragDirection = Trigger.DragOrientation.UNKNOWN;

            final Bundle bundle = new Bundle();
            bundle.putBoolean("ENABLE", false);

            dispatchEvent(new Trigger(Trigger.Event.SCALE, bundle));
        } else if (mScrolling) {
            mScrolling = false;

            final Bundle bundle = new Bundle();
            bundle.putBoolean("ENABLE", false);
        } else if (mDragDirection == Trigger.DragOrientation.VERTICAL) {
            mScaling = false;
            mDragDirection = Trigger.DragOrientation.UNKNOWN;

            final Bundle bundle = new Bundle();
            bundle.putBoolean("ENABLE", false);

            dispatchEvent(new Trigger(Trigger.Event.DRAG_VERTICAL, bundle));
        } else if (mDragDirection == Trigger.DragOrientation.HORIZONTAL) {
            mScaling = false;
            mDragDirection = Trigger.DragOrientation.UNKNOWN;

            final Bundle bundle = new Bundle();
            bundle.putBoolean("ENABLE", false);

            dispatchEvent(new Trigger(Trigger.Event.DRAG_HORIZONTAL, bundle));
        }

        // Resets the axis even when no branch above ran, so the next touch reclassifies.
        mDragDirection = Trigger.DragOrientation.UNKNOWN;
    }

    private void onVerticalDrag(float diffX, float diffY, float totalDiffX,
        float totalDiffY, PointF origin) {
        Trigger.DragDirection direction = Trigger.DragDirection.UNKNOWN;
        // At 0 a positive totalDiffY gives UP, at 90 a negative X, at 180 a negative Y and at 270
        // a positive X. Any other orientation keeps UNKNOWN.
        switch (mOrientation) {
            case 0:
                direction = (totalDiffY > 0) ? Trigger.DragDirection.UP :
                    Trigger.DragDirection.DOWN;
                break;
            case 90:
                direction = (totalDiffX < 0) ? Trigger.DragDirection.UP :
                    Trigger.DragDirection.DOWN;
                break;
            case 180:
                direction = (totalDiffY < 0) ? Trigger.DragDirection.UP :
                    Trigger.DragDirection.DOWN;
                break;
            case 270:
                direction = (totalDiffX > 0) ? Trigger.DragDirection.UP :
                    Trigger.DragDirection.DOWN;
                break;
        }

        // Only a translation by -mDragStart. For example, at orientation 0 with mDragStart (3, 20)
        // and totals (5, 80), floats become (2, 60), so VALUE is 60 and DELTA_VALUE is diffY.
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postTranslate(
            -mDragStart.x,
            -mDragStart.y);
        float[] floats = new float[]{totalDiffX, totalDiffY};
        rotationMatrix.mapPoints(floats);
        if (Util.VERBOSE) {
            Log.v(TAG, "onVerticalDrag newX: " + floats[0] + ", newY: " + floats[1]);
        }

        final Bundle bundle = new Bundle();

        bundle.putFloat("VALUE", (mOrientation == 0 || mOrientation == 180) ? floats[1] :
            floats[0]);
        bundle.putFloat("DELTA_VALUE", (mOrientation == 0 || mOrientation == 180) ? diffY :
            diffX);
        bundle.putInt("DIRECTION", direction.ordinal());
        bundle.putInt("TYPE", Trigger.DragType.SCROLL.ordinal());
        bundle.putInt("ORIENTATION", mOrientation);
        bundle.putBoolean("ENABLE", true);
        bundle.putParcelable("ORIGIN", origin);
        bundle.putBoolean("IS_TOUCHED", true);

        dispatchEvent(new Trigger(Trigger.Event.DRAG_VERTICAL, bundle));
    }

    private void onHorizontalDrag(float diffX, float diffY, float totalDiffX,
        float totalDiffY, PointF origin) {
        if (Util.VERBOSE) {
            Log.v(TAG, "onHorizontalDrag totalX: " + totalDiffX + ", totalY: " + totalDiffY);
        }

        Trigger.DragDirection direction = Trigger.DragDirection.UNKNOWN;
        // At 0 a positive totalDiffX gives RIGHT, at 90 a negative Y, at 180 a negative X and at
        // 270 a positive Y.
        switch (mOrientation) {
            case 0:
                direction = (totalDiffX > 0) ?
                    Trigger.DragDirection.RIGHT :
                    Trigger.DragDirection.LEFT;
                break;
            case 90:
                direction = (totalDiffY < 0) ?
                    Trigger.DragDirection.RIGHT :
                    Trigger.DragDirection.LEFT;
                break;
            case 180:
                direction = (totalDiffX < 0) ?
                    Trigger.DragDirection.RIGHT :
                    Trigger.DragDirection.LEFT;
                break;
            case 270:
                direction = (totalDiffY > 0) ?
                    Trigger.DragDirection.RIGHT :
                    Trigger.DragDirection.LEFT;
                break;
        }

        // For example, at 270 with mDragStart (2, -25) and totals (4, -90), floats are (2, -65).
        // VALUE is -65 and the direction is LEFT because totalDiffY is not positive.
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postTranslate(
            -mDragStart.x,
            -mDragStart.y);
        float[] floats = new float[]{totalDiffX, totalDiffY};
        rotationMatrix.mapPoints(floats);
        if (Util.VERBOSE) {
            Log.v(TAG, "onHorizontalDrag newX: " + floats[0] + ", newY: " +
                floats[1]);
        }

        final Bundle bundle = new Bundle();

        bundle.putFloat("VALUE", (mOrientation == 0 || mOrientation == 180) ? floats[0] :
            floats[1]);
        bundle.putFloat("DELTA_VALUE", (mOrientation == 0 || mOrientation == 180) ? diffX :
            diffY);
        bundle.putInt("DIRECTION", direction.ordinal());
        bundle.putInt("TYPE", Trigger.DragType.SCROLL.ordinal());
        bundle.putInt("ORIENTATION", mOrientation);
        bundle.putBoolean("ENABLE", true);
        bundle.putParcelable("ORIGIN", origin);
        bundle.putBoolean("IS_TOUCHED", true);

        dispatchEvent(new Trigger(Trigger.Event.DRAG_HORIZONTAL, bundle));
    }

    /**
     * Returns false when the preview component is absent or no longer referenced.
     */
    private boolean dispatchUiEvent(MotionEvent ev) {
        GlCameraPreviewComponent aCameraPreview = mCameraPreviewComponent.get();
        return aCameraPreview != null && aCameraPreview.onUiEvent(ev);
    }

    /**
     * Returns false when the preview component is absent, letting the key switch handle the event.
     */
    private boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
        GlCameraPreviewComponent aCameraPreview = mCameraPreviewComponent.get();
        return aCameraPreview != null && aCameraPreview.onKeyEvent(keyCode, event);
    }

}
