/*
 * Starts the Camera activity on the device prepared by StandInDevice and checks five situations: a
 * normal start, back on the intro, a device without the app's feature, missing permissions, and a
 * camera disabled by device policy. Each test calls StandInDevice.setUp with a feature flag and a
 * permission flag, then startCamera. It then polls with runUntil until the state machine has
 * entered the awaited state or the awaited views show. Afterwards it leaves the camera so camera 0
 * is released. The shadows named in Config apply to every test, and texts and report read the
 * window's views.
 */
package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.CameraStateManager;
import com.motorola.camera.fsm.camera.states.CameraInit;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start and the rules it rests on. The README's start command runs the first test:
 * Android (Robolectric) creates CameraApp from the manifest, then the launcher activity Camera
 * through create, start and resume on the stand-in device; the window's GL surface is created,
 * the app's renderer and state machine run, the back camera is opened, its preview starts and the
 * app shows its first-use intro. It prints what Camera shows and saves a picture of its window to
 * target/camera-start.png (the GL viewfinder stays black: there is no GPU).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowFirstFrameCaptureSession.class})
public class CameraStartTest {

    @Test
    public void cameraStartsWithThePreviewOfTheBackCamera() throws IOException {
        // Both flags true: the device has the app's feature and the permissions are granted. The
        // other tests turn off one flag each.
        StandInDevice.setUp(true, true);

        StandInDevice.CameraRun run = StandInDevice.startCamera();
        CameraStateManager cameras = CameraService.getCameraStateManager();
        // The result is asserted only after report, so the printout and the picture are made even
        // when the intro never shows.
        boolean introShown = StandInDevice.runUntil(() ->
                run.hasEntered(FirstUseStates.FIRST_USE_INTRO_KEY));

        assertTrue(RuntimeEnvironment.getApplication() instanceof CameraApp);
        report(run, new File("target/camera-start.png"));
        assertFalse(run.camera.isFinishing());
        // Camera 0 is the one opened and previewing, and camera 1 must stay unused.
        assertEquals("0", SettingsManager.getCurrentCameraId());
        assertEquals(CameraStateManager.Status.OPEN, cameras.getCameraOpen("0"));
        assertEquals(CameraStateManager.StreamStatus.STARTED, cameras.getPreviewStatus("0"));
        assertEquals(CameraStateManager.Status.UNUSED, cameras.getCameraOpen("1"));
        assertTrue(introShown);

        // After leaveCamera, camera 0 is back to UNUSED.
        StandInDevice.leaveCamera(run);
        assertEquals(CameraStateManager.Status.UNUSED, cameras.getCameraOpen("0"));
    }

    @Test
    public void backOnTheIntrosFirstPageClosesTheCamera() {
        StandInDevice.setUp(true, true);
        StandInDevice.CameraRun run = StandInDevice.startCamera();
        assertTrue(StandInDevice.runUntil(() ->
                run.hasEntered(FirstUseStates.FIRST_USE_INTRO_KEY)));

        // Down and up share one down time and are 100 ms apart, making a full back press.
        long down = SystemClock.uptimeMillis();
        run.camera.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK, 0));
        run.camera.dispatchKeyEvent(new KeyEvent(down, down + 100, KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_BACK, 0));

        // The camera closes on the camera service's thread after the reset is entered.
        StandInDevice.runUntil(() -> run.hasEntered(Main.RESET_KEY) && CameraService
                .getCameraStateManager().getCameraOpen("0") == CameraStateManager.Status.UNUSED);
        // Checked again because the result of runUntil is not used here, so a timeout shows up as
        // an assertion failure.
        assertTrue(run.hasEntered(Main.RESET_KEY));
        assertEquals(CameraStateManager.Status.UNUSED,
                CameraService.getCameraStateManager().getCameraOpen("0"));
        // The lifecycle is ended by hand here instead of with leaveCamera. The test then waits
        // until getJmsInterface reports the service unbound.
        run.controller.pause().stop().destroy();
        StandInDevice.runUntil(() ->
                !CameraApp.getInstance().getJmsInterface().isServiceBounded());
    }

    @Test
    public void aDeviceWithoutTheAppsFeatureIsNotSupported() {
        StandInDevice.setUp(false, true);

        // Create and start are enough for this check. The activity is then finishing, and the
        // latest toast carries the not-supported text.
        Camera camera = Robolectric.buildActivity(Camera.class).create().start().get();

        assertTrue(camera.isFinishing());
        assertEquals(camera.getString(R.string.dialog_device_not_supported),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPermissionsTheAppAsksForThemAndOpensNoCamera() {
        StandInDevice.setUp(true, false);

        StandInDevice.CameraRun run = StandInDevice.startCamera();
        ShadowActivity camera = shadowOf(run.camera);
        // The condition needs both the permission request and the permissions state, so neither
        // check below runs before its event.
        StandInDevice.runUntil(() -> camera.getLastRequestedPermission() != null
                && run.hasEntered(CameraInit.INIT_PERMISSIONS_KEY));

        assertTrue(run.hasEntered(CameraInit.INIT_PERMISSIONS_KEY));
        // Compared as lists, so the order of the requested permissions is checked too.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(camera.getLastRequestedPermission().requestedPermissions));
        // Only that camera 0 was not opened is checked, whatever other status it has.
        assertNotEquals(CameraStateManager.Status.OPEN,
                CameraService.getCameraStateManager().getCameraOpen("0"));
        StandInDevice.leaveCamera(run);
    }

    @Test
    public void aCameraDisabledByPolicyShowsTheDisabledError() {
        StandInDevice.setUp(true, true);
        // A component is made the active admin so that setCameraDisabled is called on its behalf.
        ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), "Admin");
        DevicePolicyManager policy = RuntimeEnvironment.getApplication()
                .getSystemService(DevicePolicyManager.class);
        shadowOf(policy).setActiveAdmin(admin);
        policy.setCameraDisabled(admin, true);

        StandInDevice.CameraRun run = StandInDevice.startCamera();
        List<String> expected = Arrays.asList(
                run.camera.getString(R.string.dialog_camera_error_disabled_title),
                run.camera.getString(R.string.dialog_camera_error_disabled));
        // Waits on the visible texts rather than the state, so the error dialog itself has been
        // shown.
        StandInDevice.runUntil(() ->
                texts(run.camera.getWindow().getDecorView()).containsAll(expected));

        assertTrue(run.hasEntered(ErrorState.ERROR_KEY));
        assertTrue(texts(run.camera.getWindow().getDecorView()).containsAll(expected));
        assertNotEquals(CameraStateManager.Status.OPEN,
                CameraService.getCameraStateManager().getCameraOpen("0"));
        StandInDevice.leaveCamera(run);
    }

    /** The texts of the visible text views under the view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree from the result.
        if (view.getVisibility() == View.VISIBLE) {
            // A TextView's children are not searched. Buttons are TextViews, so their labels are
            // included.
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** Prints the activity's state, its cameras and visible views; saves a picture. */
    private static void report(StandInDevice.CameraRun run, File picture) throws IOException {
        View root = run.camera.getWindow().getDecorView();
        CameraStateManager cameras = CameraService.getCameraStateManager();
        System.out.println("Camera: " + (run.camera.isFinishing() ? "finishing" : "resumed")
                + ", window " + root.getWidth() + "x" + root.getHeight());
        for (String id : new String[] {"0", "1"}) {
            System.out.println("Camera " + id + ": " + cameras.getCameraOpen(id) + ", session "
                    + cameras.getCameraSession(id) + ", preview " + cameras.getPreviewStatus(id));
        }
        System.out.println("States entered: " + run.entered);
        System.out.println("Views:");
        printViews(root, "  ");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The bitmap is at least 1x1, because createBitmap rejects a zero size when the window has
        // not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory when it is missing. The absolute file is taken first
        // because a bare relative name has no parent.
        picture.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: " + picture.getAbsolutePath());
    }

    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up, since NO_ID is -1 and has no resource entry.
        String id = view.getId() > 0
                ? " @" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
