/*
 * Turns media-control intents into camera state-machine triggers. Intents wait in a FIFO queue.
 * When app init ends, or camera-init mode loading ends after a return from the ARSELFIE request,
 * the queue is reset, seeded with the quick-launch intent and the component subscribes to
 * Notifier. Each Notifier update or entry into idle takes one intent off the queue. It is posted
 * to the handler, whose handleIntent picks a Trigger by action and dispatches it. App closing ends
 * the subscription.
 */
package com.motorola.camera.ui.uicomponents;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraIntentReceiver;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.EventListener;
import com.motorola.camera.MediaControlReceiver;
import com.motorola.camera.Notifier;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayDeque;
import java.util.Collection;

public class MediaControlComponent extends AbstractComponent implements Notifier.Listener {
    private static final String TAG = MediaControlComponent.class.getSimpleName();

    public static final int DEFAULT_TIMER = 3000;

    /**
     * Intents are added at the tail and taken from the head, so they are handled in arrival order;
     * processNextItem takes only one per call, so the rest wait for the next idle entry or
     * Notifier update.
     */
    private ArrayDeque<Intent> mIntentList = new ArrayDeque<>();
    /**
     * Built with the looper of the thread that constructs the component, so handleIntent runs
     * there, after the caller of processNextItem has returned.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return handleIntent((Intent) msg.obj);
        }
    });

    public MediaControlComponent(View view, EventListener eventListener) {
        super(view, eventListener);
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getAppInitStateKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        // Both cases mark a fresh start, so any queued intents are dropped before the launch
        // intent is considered.
        if (StateHelper.isExitingAppInit(change)
                || (change.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                        && CameraModeSwitch.isUseCase(change.getContext(),
                                Constants.UseCase.CAMERA_INIT) && backFromARselfie())) {
            //Clearing mIntentList will make sure that no media control intent is processed based on
            //old intents.
            mIntentList.clear();
            //Queue the quick launch media intent the camera was started with.
            Intent intent = SettingsHelper.getCaptureIntent().mIntent;
            // The launch intent is queued only when its action is a media action and it carries
            // the quick-launch category; otherwise the queue stays empty.
            if ((MediaControlReceiver.isMediaAction(intent.getAction()))
                    && (intent.hasCategory("motorola.intent.category.QUICK_LAUNCH"))) {
                mIntentList.add(intent);
            }
            Notifier.getInstance().addListener(Notifier.TYPE.MEDIA_CONTROL, this);
        } else if (StateHelper.isEnteringIdle(change)) {
            processNextItem();
        } else if (StateHelper.isEnteringAppClosing(change)) {
            Notifier.getInstance().removeListener(Notifier.TYPE.MEDIA_CONTROL, this);
        }
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object payload) {
        if (Notifier.TYPE.MEDIA_CONTROL.equals(type)) {
            final Intent intent = (Intent) payload;
            mIntentList.add(intent);
            processNextItem();
        }
    }

    /**
     * Does nothing on an empty queue; otherwise it removes the head intent and hands it to the
     * handler as the message object.
     */
    private void processNextItem() {
        if (!mIntentList.isEmpty()) {
            mHandler.sendMessage(mHandler.obtainMessage(1, mIntentList.remove()));
        }
    }

    /**
     * Returns whether the event handler accepted the trigger; unknown actions return false without
     * dispatching anything.
     */
    private boolean handleIntent(Intent intent) {
        if (Util.DEBUG) {
            Util.dump(TAG, intent);
        }
        Trigger trigger = null;
        String action = intent.getAction();

        if ("motorola.camera.intent.action.SWITCH_CAMERA".equals(action)) {
            Bundle bundle = new Bundle();
            bundle.putInt("SWITCH_TYPE", Trigger.SwitchType.AOV.ordinal());
            trigger = new Trigger(Trigger.Event.MEDIA_CONTROL_SWITCH_CAMERA, bundle, true);
        } else if ("motorola.camera.intent.action.TAKE_PICTURE".equals(action)) {
            trigger = createTakePictureEvent();
        } else if ("motorola.camera.intent.action.TAKE_SELFIE".equals(action)) {
            // A facing value of 0 captures at once; any other value first switches camera, then
            // queues TAKE_PICTURE, which runs on a later idle entry or update.
            int facing = SettingsManager.<Integer>get(SettingsManager.CAMERA_FACING).getValue();
            if (facing == 0) {
                trigger = createTakePictureEvent();
            } else { // Need to switch to front camera then take selfie.
                trigger = new Trigger(Trigger.Event.MEDIA_CONTROL_SWITCH_CAMERA, null, true);
                mIntentList.add(new Intent("motorola.camera.intent.action.TAKE_PICTURE"));
            }
        } else if ("android.media.action.STILL_IMAGE_CAMERA_SECURE".equals(action)) {
            // Launch source tells whether the wiggle gesture started this capture
            String captureSource = intent.hasExtra("com.android.systemui.camera_launch_source")
                    ? intent.getStringExtra("com.android.systemui.camera_launch_source")
                    : intent.getStringExtra("motorola.intent.extra.CALLER");
            // Only the exact source string "wiggle_gesture" counts; a missing extra gives null and
            // so counts as not a wiggle capture.
            boolean isWiggleCapture = captureSource != null &&
                    captureSource.equals("wiggle_gesture");

            Bundle bundle = new Bundle();
            // For a non-wiggle launch with the 360 check true, the launch toggles mode; otherwise
            // it asks for a gesture-type camera switch.
            if (SettingsHelper.isMod360() && !isWiggleCapture) {
                Trigger.DragDirection direction = Trigger.DragDirection.LEFT;
                // Toggles the mode: MODE_VIDEO becomes MODE_PHOTO with a RIGHT drag, and any other
                // mode becomes MODE_VIDEO with a LEFT drag.
                int mode = SettingsHelper.getCurrentMode() == SettingsManager.MODE_VIDEO
                        ? SettingsManager.MODE_PHOTO : SettingsManager.MODE_VIDEO;
                if (mode == SettingsManager.MODE_PHOTO) {
                    direction = Trigger.DragDirection.RIGHT;
                }
                bundle.putInt("MODE", mode);
                bundle.putSerializable("MODE_DIRECTION", direction);
                trigger = new Trigger(Trigger.Event.SWITCH_MODE, bundle, true);
            } else {
                bundle.putInt("SWITCH_TYPE", Trigger.SwitchType.GESTURE.ordinal());
                trigger = new Trigger(Trigger.Event.MEDIA_CONTROL_SWITCH_CAMERA, bundle, true);
            }

            // In this case the trigger is built but not dispatched, no vibration happens and false
            // is returned.
            if (ModHelper.isMotoAlexaMod()) {
                return false;
            }
            boolean succeeded = mEventHandler.dispatchEvent(trigger);
            // vibrate to confirm the quick capture
            if (succeeded) {
                CameraIntentReceiver.vibrateForQuickCapture(CameraApp.getInstance());
            }
            return succeeded;
        } else {
            return false;
        }

        return mEventHandler.dispatchEvent(trigger);
    }

    /**
     * The tap point is the display centre; for a 1080 x 2340 display, LOCATION is (540.0, 1170.0).
     */
    private Trigger createTakePictureEvent() {
        Point size = CameraApp.getInstance().getDisplaySize();
        Bundle bundle = new Bundle();
        bundle.putSerializable("CAPTURE_TRIGGER",
                Trigger.TriggerType.MEDIA_CONTROL);
        bundle.putInt("TIMER", getTimer());
        bundle.putString("CHECKIN_CAPTURE_TRIGGER", "AOV");
        bundle.putParcelable("LOCATION", new PointF(size.x / 2.0f, size.y / 2.0f));

        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(
                    CameraKpi.KPI.TAP_TO_TAKE_PICTURE);
        }

        // Stamped with elapsedRealtime at build time, standing in as the press-down time of the
        // capture.
        bundle.putLong("ON_DOWN", SystemClock.elapsedRealtime());
        return new Trigger(Trigger.Event.MEDIA_CONTROL_TAKE_PICTURE, bundle, true);
    }

    /**
     * The TIMER setting is taken as seconds and returned in milliseconds: 5 gives 5000, while 0 or
     * any negative value gives DEFAULT_TIMER, 3000.
     */
    private int getTimer() {
        int timer = SettingsManager.<Integer>get(SettingsManager.TIMER).getValue();
        timer *= 1000;
        if (timer <= 0) {
            timer = DEFAULT_TIMER;
        }
        return timer;
    }

    /**
     * True only when the activity request code CameraApp holds equals the ARSELFIE request code.
     */
    private boolean backFromARselfie() {
        return CameraApp.getInstance().getActivityRequestCode() ==
                Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.ARSELFIE;
    }
}
