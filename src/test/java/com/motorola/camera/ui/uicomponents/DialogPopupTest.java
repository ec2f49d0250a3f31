/*
 * Checks that a system popup posted through Notifier shows on a running camera activity and that
 * its positive button works, with the activity running on a simulated device in Robolectric.
 * startCamera first prepares the device through standInDevice, then drives the activity to visible
 * and drains the main looper. The test posts popup data, drains the looper again, and reads the
 * popup's views. tearDown calls leaveCamera, which destroys the activity and blocks until the
 * camera state machine enters its reset state. That way a later camera in the same process does
 * not inherit a live one.
 */
package com.motorola.camera.ui.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.motorola.camera.Camera;
import com.motorola.camera.Controller;
import com.motorola.camera.Notifier;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.ui.widgets.AlertPopup;
import com.motorola.camera2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** A system popup posted through Notifier is shown on the camera screen by DialogPopup. */
@RunWith(RobolectricTestRunner.class)
public class DialogPopupTest {
    /**
     * Set by the test body and read by tearDown, which needs the same controller to pause, stop
     * and destroy the activity.
     */
    private ActivityController<Camera> mCamera;

    @After
    public void tearDown() {
        leaveCamera(mCamera);
    }

    @Test
    public void systemPopupIsShownOnTheCameraScreenAndAnswersItsButton() {
        mCamera = startCamera();
        Camera camera = mCamera.get();
        // One-element array so the lambda can record the click, since a captured local must be
        // effectively final.
        boolean[] updated = {false};
        AlertPopup.AlertPopupData data = new AlertPopup.AlertPopupData();
        data.title = R.string.dialog_app_update_title;
        data.message = R.string.dialog_optional_model_update_gesture;
        // The positive listener only flips the flag; the negative one does nothing, and the test
        // never presses it.
        data.setPositiveButton(R.string.dialog_update, popup -> updated[0] = true);
        data.setNegativeButton(R.string.dialog_not_now, popup -> { });

        // The looper is drained after notifying so that any work the notification queued on the
        // main thread has run before the views are looked up.
        Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, data);
        shadowOf(Looper.getMainLooper()).idle();

        View root = camera.findViewById(R.id.alert_popup_root);
        assertEquals(View.VISIBLE, root.getVisibility());
        assertEquals(camera.getString(R.string.dialog_app_update_title),
                ((TextView) root.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(camera.getString(R.string.dialog_optional_model_update_gesture),
                ((TextView) root.findViewById(R.id.message)).getText().toString());
        // The positive label is expected on button2; AlertPopupTest presses button1 to get the
        // negative listener.
        TextView update = root.findViewById(R.id.button2);
        assertEquals(camera.getString(R.string.dialog_update), update.getText().toString());

        // The click runs the positive listener during performClick, and afterwards the popup root
        // is expected to be GONE, not merely INVISIBLE.
        update.performClick();
        assertTrue(updated[0]);
        assertEquals(View.GONE, root.getVisibility());
    }

    /** Camera created, started and resumed on a device with a back and a front camera. */
    private static ActivityController<Camera> startCamera() {
        standInDevice();
        // The lifecycle goes in the platform's order, create, start, resume, then visible, which
        // attaches the window so findViewById and visibility reads reflect a shown screen.
        ActivityController<Camera> camera =
                Robolectric.buildActivity(Camera.class).create().start().resume().visible();
        // Drains work the activity posted while starting, before the test posts its popup.
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    /**
     * Camera paused, stopped and destroyed, as the user leaves it, once its state machine is back
     * in its reset state: the next camera in this process then finds none held.
     */
    private static void leaveCamera(ActivityController<Camera> camera) {
        // Count of one, dropped to zero the first time the reset state is entered.
        CountDownLatch reset = new CountDownLatch(1);
        // The controller is read by reflection from the activity's mController field; the listener
        // must be registered on this same instance.
        Controller controller = ReflectionHelpers.getField(camera.get(), "mController");
        StateChangeListener listener = new StateChangeListener() {
            @Override
            public Collection<StateKey> getStatesToListenFor() {
                // Only the reset state is listened for, so other transitions during shutdown do
                // not reach stateChanged.
                return List.of(Main.RESET_KEY);
            }

            @Override
            public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
                // Events for the reset key include leaving it as well; only entering counts as the
                // camera being back at rest.
                if (event.isEntering(Main.RESET_KEY)) {
                    reset.countDown();
                }
            }
        };
        // Registered before the lifecycle calls, so a reset reached during destroy itself is not
        // missed.
        controller.registerStateChangeListener(listener);
        camera.pause().stop().destroy();
        // Blocks through StandInDevice.runUntil until the latch has reached zero, that is until
        // the reset state was entered.
        StandInDevice.runUntil(() -> reset.getCount() == 0);
        // Unregistered only now: the state machine holds its listeners weakly.
        controller.unregisterStateChangeListener(listener);
    }

    /** A device the camera runs on: the camera feature, its permissions, two cameras, a battery. */
    public static void standInDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Declares on the shadow package manager the system feature with this name, so feature
        // checks in the app find it present.
        shadowOf(app.getPackageManager()).setSystemFeature("com.motorola.camera2", true);
        // Runtime permissions are granted on the shadow application in advance, so permission
        // checks in the app see camera, audio and both location permissions as held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Two cameras are registered with the shadow camera manager: id 0 facing back with sensor
        // orientation 90, and id 1 facing front with orientation 270.
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(cameraManager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270));
        // A device always holds a sticky battery status; the camera reads it when it starts.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Builds characteristics that hold only the lens facing and the sensor orientation; every
     * other key is left unset.
     */
    private static CameraCharacteristics camera(int facing, int sensorOrientation) {
        CameraCharacteristics characteristics =
                ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        return characteristics;
    }
}
