package com.motorola.camera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.GetCharacteristicsListener;
import com.motorola.camera.device.callables.OpenCameraListener;
import com.motorola.camera.device.exception.CameraDisabledException;
import com.motorola.camera.device.exception.CameraNotOpenException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The camera jobs of CameraService run on its camera thread against Robolectric's camera manager,
 * and the app's own listeners hear back on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {
    private static final String CAMERA_ID = "0";
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void addCamera() {
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(CAMERA_ID, characteristics);
    }

    @Test
    public void openedCameraIsReportedToTheAppListenerAndCloses() {
        Map<String, CameraCharacteristics>[] found = readCharacteristics();
        assertTrue(found[0].containsKey(CAMERA_ID));

        CameraService.openCamera(CAMERA_ID, listener("open"), openListener(), mMainHandler);
        waitFor(() -> mEvents.contains("opened " + CAMERA_ID));
        assertTrue(mEvents.contains("open done"));

        CameraService.closeCamera(CAMERA_ID, listener("close"), mMainHandler);
        waitFor(() -> mEvents.contains("closed " + CAMERA_ID));
        assertTrue(mEvents.contains("close done"));

        // The device is gone: a second close is an error, not a crash on the camera thread.
        CameraService.closeCamera(CAMERA_ID, listener("close again"), mMainHandler);
        waitFor(() -> mEvents.stream().anyMatch(e -> e.startsWith("close again error")));
        assertTrue(mEvents.contains("close again error " + CameraNotOpenException.class.getSimpleName()));
    }

    @Test
    public void policyDisabledCameraFailsWithoutAnOpenRequest() {
        readCharacteristics();
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(context, CameraServiceTest.class);
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setCameraDisabled(admin, true);

        CameraService.openCamera(CAMERA_ID, listener("open"), openListener(), mMainHandler);
        waitFor(() -> mEvents.stream().anyMatch(e -> e.startsWith("open error")));
        assertEquals("open error " + CameraDisabledException.class.getSimpleName(), mEvents.get(0));
        assertEquals(1, mEvents.size());
    }

    @SuppressWarnings("unchecked")
    private Map<String, CameraCharacteristics>[] readCharacteristics() {
        Map<String, CameraCharacteristics>[] found = new Map[1];
        CameraService.getCameraCharacteristics(new GetCharacteristicsListener() {
            @Override
            public void onComplete(Map<String, CameraCharacteristics> result) {
                found[0] = result;
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        }, mMainHandler);
        waitFor(() -> found[0] != null);
        return found;
    }

    private CameraListener listener(String name) {
        return new CameraListener() {
            @Override
            public void onComplete(Void result) {
                mEvents.add(name + " done");
            }

            @Override
            public void onError(Exception e) {
                mEvents.add(name + " error " + e.getClass().getSimpleName());
            }
        };
    }

    private OpenCameraListener openListener() {
        return new OpenCameraListener() {
            @Override
            public void onOpened(String cameraId) {
                mEvents.add("opened " + cameraId);
            }

            @Override
            public void onDisconnected(String cameraId) {
                mEvents.add("disconnected " + cameraId);
            }

            @Override
            public void onError(String cameraId, int error) {
                mEvents.add("error " + cameraId);
            }

            @Override
            public void onClosed(String cameraId) {
                mEvents.add("closed " + cameraId);
            }
        };
    }

    /** Runs the main looper until the camera thread's results have arrived. */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
