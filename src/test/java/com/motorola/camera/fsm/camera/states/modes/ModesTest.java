package com.motorola.camera.fsm.camera.states.modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.motorola.camera.Controller;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.mode.ModeChangeHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera's modes, each switched to from photo the way the mode selector does it
 * (ModeChangeHelper.switchMode), on the stand-in device with what video recording needs of it
 * besides: camcorder profiles and an AVC encoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        ModesTest.ShadowRepeatingSession.class, ModesTest.ShadowEncoderSurface.class})
public class ModesTest {
    private static volatile CaptureRequest sRepeating;

    /** The capture session of StandInDevice, which also keeps the last repeating request. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl",
            isInAndroidSdk = false)
    public static class ShadowRepeatingSession
            extends StandInDevice.ShadowFirstFrameCaptureSession {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler) {
            sRepeating = request;
            return super.setRepeatingRequest(request, callback, handler);
        }
    }

    /**
     * The encoder's persistent input surface that MediaRecorder records from: the framework makes
     * it in native code, which Robolectric lacks (it answers null).
     */
    @Implements(MediaCodec.class)
    public static class ShadowEncoderSurface extends ShadowMediaCodec {
        @Implementation
        protected static Surface createPersistentInputSurface() {
            return (Surface) ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
                    MediaCodec.class.getClassLoader(),
                    "android.media.MediaCodec$PersistentSurface"));
        }
    }

    private StandInDevice.CameraRun mRun;
    private Controller mController;
    private volatile FsmContext mContext;
    private final List<StateKey> mEntered = new CopyOnWriteArrayList<>();
    /** Held here: the state machine keeps its listeners weakly. */
    private final StateChangeListener mListener = new StateChangeListener() {
        @Override
        public Collection<StateKey> getStatesToListenFor() {
            return new StateKeyCollectionBuilder().add(StateHelper.getIdleKeys())
                    .add(FirstUseStates.FIRST_USE_CINEMAGRAPH_KEY).build();
        }

        @Override
        public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
            if (event.mType == ChangeEvent.Type.ENTERING) {
                mContext = event.getContext();
                mEntered.add(event.mState);
            }
        }
    };

    /** A returning user's device, with camcorder profiles and an AVC encoder. */
    @Before
    public void setUpDevice() throws CameraAccessException {
        Application app = RuntimeEnvironment.getApplication();
        sRepeating = null;
        StandInDevice.setUp(true, true);
        SettingsManager.set(SettingsManager.FIRST_TIME_USE_PINCH_ZOOM, false);
        SettingsManager.set(SettingsManager.FIRST_TIME_USE_MODE_DRAG, false);
        SettingsManager.set(SettingsManager.FIRST_TIME_TAP_ANYWHERE_USE, false);
        SettingsManager.set(SettingsManager.FIRST_TIME_REQUEST_DND_PERMISSION, false);
        for (int camera = 0; camera < 2; camera++) {
            ShadowCamcorderProfile.addProfile(camera, 1, ShadowCamcorderProfile.createProfile(
                    30, 1, 2, 2, 17_000_000, 30, 1920, 1080, 3, 96_000, 48_000, 2));
        }
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                        .newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build()).build());
        // The app keeps the cameras' characteristics for the process: if an earlier test of this
        // process read them, read them again, as a new process would, so that the video sizes
        // come from this device's profiles and encoder.
        if (SettingsManager.getNumberOfCameras() > 0) {
            CameraManager cameras = app.getSystemService(CameraManager.class);
            Map<String, CameraCharacteristics> characteristics = new TreeMap<>();
            for (String id : cameras.getCameraIdList()) {
                characteristics.put(id, cameras.getCameraCharacteristics(id));
            }
            SettingsManager.processCharacteristics(characteristics);
        }
    }

    @After
    public void leaveCamera() {
        if (mRun != null) {
            StandInDevice.leaveCamera(mRun);
        }
    }

    /** Starts the camera, up to the idle state of the mode it starts in. */
    private void startCamera() {
        mRun = StandInDevice.startCamera();
        mController = ReflectionHelpers.getField(mRun.camera, "mController");
        mController.registerStateChangeListener(mListener);
        StandInDevice.runUntil(() -> mRun.entered.stream().anyMatch(
                StateHelper.getIdleKeys()::contains));
    }

    /** Picks the mode in the mode selector and runs the app until it enters this state. */
    private boolean switchTo(int mode, StateKey state) {
        int from = mEntered.size();
        ModeChangeHelper.switchMode(mController, SettingsHelper.getCurrentMode(), mode,
                Trigger.DragDirection.LEFT);
        return StandInDevice.runUntil(() ->
                mEntered.subList(from, mEntered.size()).contains(state));
    }

    private Surface surface(SurfaceManager.SurfaceType type) {
        return mContext.getSurfaceManager().getSurface(new SurfaceManager.SurfaceKey("0", type));
    }

    @Test
    public void videoStreamsToTheRecorderAtTheProfilesSize() {
        startCamera();
        // The video size the user picks in the settings: the largest the camera offers.
        VideoFormat format = SettingsManager.get(SettingsManager.VIDEO_SIZE)
                .getAllowedSupportedValues("0").get(0);
        SettingsManager.set(SettingsManager.VIDEO_SIZE, format);

        assertTrue(switchTo(1, VideoStates.VIDEO_IDLE_KEY));
        assertEquals(1, (int) SettingsManager.get(SettingsManager.MODE).getValue());
        assertEquals(new Size(1920, 1080), format.mVideoSize);
        assertEquals(format.mVideoSize, mContext.getCapturedVideoData()
                .getMediaRecorderData().mVideoFrameSize);
        assertEquals(CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD,
                (int) sRepeating.get(CaptureRequest.CONTROL_CAPTURE_INTENT));
        assertEquals(Set.of(surface(SurfaceManager.SurfaceType.PREVIEW),
                surface(SurfaceManager.SurfaceType.VIDEO)), Set.copyOf(sRepeating.getTargets()));
    }

    @Test
    public void panoramaStreamsItsGainDetectFrames() {
        startCamera();

        assertTrue(switchTo(2, PanoStates.PANO_IDLE_KEY));
        assertEquals(Set.of(surface(SurfaceManager.SurfaceType.PREVIEW),
                surface(SurfaceManager.SurfaceType.GAIN_DETECT)),
                Set.copyOf(sRepeating.getTargets()));
        assertEquals(CaptureRequest.FLASH_MODE_OFF,
                (int) sRepeating.get(CaptureRequest.FLASH_MODE));
    }

    /** On a MediaTek device the pro mode's manual ISO goes in the framework's keys. */
    @Test
    public void proPhotoSendsTheUsersIsoInItsPreview() {
        ShadowBuild.setHardware("mt6789");
        startCamera();
        SettingsManager.set(SettingsManager.ISO, 800);

        assertTrue(switchTo(4, ProPhotoStates.PRO_PHOTO_IDLE_KEY));
        assertEquals(800, (int) sRepeating.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF,
                (int) sRepeating.get(CaptureRequest.CONTROL_AE_MODE));
    }

    /** Its reader takes the full-size frames that a text shot hands to the OCR engine. */
    @Test
    public void textModeSetsUpItsFullSizeYuvReader() {
        startCamera();

        assertTrue(switchTo(14, TextModeStates.TEXT_IDLE_KEY));
        assertEquals(Set.of(surface(SurfaceManager.SurfaceType.PREVIEW)),
                Set.copyOf(sRepeating.getTargets()));
        assertNotNull(surface(SurfaceManager.SurfaceType.FULL_YUV));
    }

    /** Its idle state starts the native cinemagraph engine, which is not here: only the intro. */
    @Test
    public void cinemagraphShowsItsIntroFirst() {
        startCamera();

        assertTrue(switchTo(19, FirstUseStates.FIRST_USE_CINEMAGRAPH_KEY));
        assertEquals(19, (int) SettingsManager.get(SettingsManager.MODE).getValue());
        assertEquals(Set.of(surface(SurfaceManager.SurfaceType.PREVIEW)),
                Set.copyOf(sRepeating.getTargets()));
    }

    @Test
    public void aStoredModeTheDeviceDoesNotOfferFallsBackToPhoto() {
        SettingsManager.set(SettingsManager.MODE, 19);
        startCamera();

        assertEquals(List.of(PhotoStates.PHOTO_IDLE_KEY), mRun.entered);
        assertEquals(0, (int) SettingsManager.get(SettingsManager.MODE).getValue());
    }
}
