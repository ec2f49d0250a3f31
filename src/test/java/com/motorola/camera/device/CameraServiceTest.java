/*
 * Calls CameraService's static jobs, which run on its camera thread against Robolectric's
 * CameraManager with one camera added, and passes each job a listener and a main-looper handler.
 * Each listener turns its callback into a string in mEvents. waitFor idles the main looper until
 * the expected strings appear. The tests cover opening and closing, the capture calls before,
 * during and after a session, and the open failing when device policy disables the camera.
 */
package com.motorola.camera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CreateCaptureRequestListener;
import com.motorola.camera.device.callables.CreateCaptureSessionListener;
import com.motorola.camera.device.callables.GetCharacteristicsListener;
import com.motorola.camera.device.callables.OpenCameraListener;
import com.motorola.camera.device.exception.CameraDisabledException;
import com.motorola.camera.device.exception.CameraNotOpenException;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfAuxiliaryData;
import com.motorola.camera.mcf.McfBestShotVideo;
import com.motorola.camera.mcf.McfCallbackAIScene;
import com.motorola.camera.mcf.McfCallbackAutoCapture;
import com.motorola.camera.mcf.McfCallbackModelLoadComplete;
import com.motorola.camera.mcf.McfCallbackModelResults;
import com.motorola.camera.mcf.McfRtDepthStatus;
import com.motorola.camera.mcf.McfSceneProp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.Collections;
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
    /**
     * Every call gets this handler, so results arrive on the main looper, which is the only looper
     * waitFor runs.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<String> mEvents = new ArrayList<>();
    /** The service holds the app's listeners weakly; the app's runnables hold them meanwhile. */
    private final List<Object> mListeners = new ArrayList<>();

    /**
     * Before each test, camera "0" is added with a stream configuration map offering a single
     * 640×480 output.
     */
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

        // The open call reports twice, through the CameraListener as "open done" and through the
        // OpenCameraListener as "opened 0".
        CameraService.openCamera(CAMERA_ID, listener("open"), openListener(), mMainHandler);
        // The open request's result and the device's callback come in either order.
        waitFor(() -> mEvents.contains("opened " + CAMERA_ID) && mEvents.contains("open done"));

        CameraService.closeCamera(CAMERA_ID, listener("close"), mMainHandler);
        waitFor(() -> mEvents.contains("closed " + CAMERA_ID) && mEvents.contains("close done"));

        // The device is gone: a second close is an error, not a crash on the camera thread.
        CameraService.closeCamera(CAMERA_ID, listener("close again"), mMainHandler);
        waitFor(() -> mEvents.stream().anyMatch(e -> e.startsWith("close again error")));
        // A close on an already closed camera reaches the listener as CameraNotOpenException.
        assertTrue(mEvents.contains("close again error " + CameraNotOpenException.class.getSimpleName()));
    }

    @Test
    public void aPreviewSessionTakesItsRepeatingRequestAndAStill() {
        readCharacteristics();
        CameraService.openCamera(CAMERA_ID, listener("open"), openListener(), mMainHandler);
        waitFor(() -> mEvents.contains("opened " + CAMERA_ID));
        // Before a session there is nothing to capture on.
        CaptureRequest.Builder[] builder = new CaptureRequest.Builder[1];
        // The one-element array lets the anonymous listener hand the builder back to the test.
        CameraService.createCaptureRequest(CAMERA_ID, CameraDevice.TEMPLATE_PREVIEW, held(new CreateCaptureRequestListener() {
            @Override
            public void onComplete(CaptureRequest.Builder result) {
                builder[0] = result;
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        }), mMainHandler);
        waitFor(() -> builder[0] != null);
        // A Surface over a SurfaceTexture is the preview target, shared by the request and the
        // session's OutputConfiguration.
        Surface preview = new Surface(new SurfaceTexture(0));
        builder[0].addTarget(preview);
        CaptureRequest request = builder[0].build();
        CameraService.capture(CAMERA_ID, request, listener("early still"), null, mMainHandler);
        waitFor(() -> mEvents.stream().anyMatch(e -> e.startsWith("early still")));
        // With no session yet, the capture is reported with a plain Exception as its class.
        assertTrue(mEvents.contains("early still error Exception"));

        // SessionEvents reports the configured session as "configured 0", which must happen before
        // any repeating request or capture is sent.
        CameraService.createCameraSession(CAMERA_ID, request,
                Collections.singletonList(new OutputConfiguration(preview)), listener("session"), null, null,
                new SessionEvents(), mMainHandler, false, false);
        waitFor(() -> mEvents.contains("configured " + CAMERA_ID));
        CameraService.setRepeatingRequest(CAMERA_ID, request, listener("preview"), null, mMainHandler);
        CameraService.capture(CAMERA_ID, request, listener("still"), null, mMainHandler);
        // Once the still has completed, the repeating request's completion must already be in the
        // list.
        waitFor(() -> mEvents.contains("still done"));
        assertTrue(mEvents.contains("preview done"));

        CameraService.closeCameraSession(CAMERA_ID, null, listener("close session"), mMainHandler);
        waitFor(() -> mEvents.contains("close session done"));
        // After the session is closed, a capture fails again, the same way as before it existed.
        CameraService.capture(CAMERA_ID, request, listener("late still"), null, mMainHandler);
        waitFor(() -> mEvents.stream().anyMatch(e -> e.startsWith("late still")));
        assertTrue(mEvents.contains("late still error Exception"));
        CameraService.closeCamera(CAMERA_ID, listener("close"), mMainHandler);
        waitFor(() -> mEvents.contains("closed " + CAMERA_ID));
        // The surface is released only after the camera has closed.
        preview.release();
    }

    @Test
    public void policyDisabledCameraFailsWithoutAnOpenRequest() {
        readCharacteristics();
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(context, CameraServiceTest.class);
        // The policy manager accepts setCameraDisabled only from an active admin, so this
        // component is made one first.
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setCameraDisabled(admin, true);

        CameraService.openCamera(CAMERA_ID, listener("open"), openListener(), mMainHandler);
        waitFor(() -> mEvents.stream().anyMatch(e -> e.startsWith("open error")));
        // The error must be the first and only event: no opened or closed callback may come.
        assertEquals("open error " + CameraDisabledException.class.getSimpleName(), mEvents.get(0));
        assertEquals(1, mEvents.size());
    }

    /**
     * Java cannot create a generic array directly, so a raw Map array is used, which needs the
     * unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private Map<String, CameraCharacteristics>[] readCharacteristics() {
        Map<String, CameraCharacteristics>[] found = new Map[1];
        CameraService.getCameraCharacteristics(held(new GetCharacteristicsListener() {
            @Override
            public void onComplete(Map<String, CameraCharacteristics> result) {
                found[0] = result;
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        }), mMainHandler);
        waitFor(() -> found[0] != null);
        return found;
    }

    /**
     * Adds the listener to mListeners so it stays strongly reachable until the test ends, and
     * returns the same object.
     */
    private <T> T held(T listener) {
        mListeners.add(listener);
        return listener;
    }

    /**
     * Records "name done" on success and "name error" plus the exception's simple class name on
     * failure, so tests can match on either one.
     */
    private CameraListener listener(String name) {
        return held(new CameraListener() {
            @Override
            public void onComplete(Void result) {
                mEvents.add(name + " done");
            }

            @Override
            public void onError(Exception e) {
                mEvents.add(name + " error " + e.getClass().getSimpleName());
            }
        });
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

    /** The session's own events; MCF (its native library is missing here) sends none. */
    private class SessionEvents extends CreateCaptureSessionListener {
        /**
         * Only configuration, configure failure and close are recorded. The other session
         * callbacks are left empty.
         */
        @Override
        public void onConfigured(String cid, boolean isReprocessable, Surface inputSurface) {
            mEvents.add("configured " + cid);
        }

        @Override
        public void onConfigureFailed(String cid) {
            mEvents.add("configure failed " + cid);
        }

        @Override
        public void onClosed(String cid) {
            mEvents.add("session closed " + cid);
        }

        @Override
        public void onMcfSceneMode(Mcf.SceneMode sceneMode) {
        }

        @Override
        public void onSceneProperties(McfSceneProp props) {
        }

        @Override
        public void onAuxiliaryData(McfAuxiliaryData aux) {
        }

        @Override
        public void onBestShotVideoTrigger(McfBestShotVideo bestshot) {
        }

        @Override
        public void onRealTimeDepthStatus(McfRtDepthStatus rtDepthStatus) {
        }

        @Override
        public void onModelResults(McfCallbackModelResults modelResult) {
        }

        @Override
        public void onModelLoadComplete(McfCallbackModelLoadComplete modelLoadComplete) {
        }

        @Override
        public void onAutoCapture(McfCallbackAutoCapture autoCapture) {
        }

        @Override
        public void onAIScene(McfCallbackAIScene aiScene) {
        }
    }

    /** Runs the main looper until the camera thread's results have arrived. */
    private static void waitFor(BooleanSupplier done) {
        // Fails after 60 seconds. Between checks it idles the main looper to deliver posted
        // results and yields so the camera thread can progress.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
