/*
 * Starts a capture session on a camera device that is already open, then relays the session's
 * lifecycle and, when requested, MCF preview events to a CreateCaptureSessionListener. call() only
 * starts session creation and returns at once; the outcome arrives later through mStateListener on
 * the session handler. On configuration the session is stored in the shared per-camera info map,
 * the MCF preview may be opened with mMcfOnNotifyListener registered, and the listener is
 * notified. onClosed and onReady also clear the stored session and fire one-shot listeners kept in
 * that same map entry.
 */
package com.motorola.camera.device.callables;

import android.annotation.SuppressLint;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfAuxiliaryData;
import com.motorola.camera.mcf.McfBestShotVideo;
import com.motorola.camera.mcf.McfCallbackAIScene;
import com.motorola.camera.mcf.McfCallbackAutoCapture;
import com.motorola.camera.mcf.McfCallbackModelLoadComplete;
import com.motorola.camera.mcf.McfCallbackModelResults;
import com.motorola.camera.mcf.McfPreview;
import com.motorola.camera.mcf.McfRtDepthStatus;
import com.motorola.camera.mcf.McfSceneProp;
import com.motorola.camera.settings.SettingsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreateCaptureSessionCallable extends CameraCallable<Void> {
    private static final String TAG = CreateCaptureSessionCallable.class.getSimpleName();

    /**
     * Optional session parameters, applied only on the SessionConfiguration path and ignored by
     * the older creation calls.
     */
    private final CaptureRequest mCaptureRequest;
    /**
     * A non-null value makes the session reprocessable; on the older path it takes priority over
     * mIsHighSpeedVideo.
     */
    private final InputConfiguration mReprocInputConfig;
    private final List<OutputConfiguration> mOutputConfigurations;
    private final CreateCaptureSessionListener mCreateCaptureSessionListener;
    /**
     * The session handler, distinct from the handler given to the base class; framework session
     * callbacks and MCF notifications run on it.
     */
    private final Handler mHandler;
    private final boolean mIsHighSpeedVideo;
    private final McfPreviewConfig mMcfPreviewConfig;
    /**
     * Requests the SessionConfiguration path, which is honored only on API 28 and above.
     */
    private final boolean mSessionConfigurationRequired;

    /**
     *
     * @param handler the callback listener handler reference
     * @param sessionHandler this class's handler reference
     */
    public CreateCaptureSessionCallable(String cameraId, CaptureRequest captureRequest, List<OutputConfiguration> outputConfigurations, CameraListener listener, CreateCaptureSessionListener createCaptureSessionListener, Handler handler, Handler sessionHandler, McfPreviewConfig mcfPreviewConfig,
                                        InputConfiguration reprocInputConfig, boolean isHighSpeedVideo, boolean sessionConfigurationRequired) {
        super(cameraId, listener, handler);
        mCreateCaptureSessionListener = createCaptureSessionListener;
        mOutputConfigurations = outputConfigurations;
        mHandler = sessionHandler;
        mMcfPreviewConfig = mcfPreviewConfig;
        mReprocInputConfig = reprocInputConfig;
        mIsHighSpeedVideo = isHighSpeedVideo;
        mCaptureRequest = captureRequest;
        mSessionConfigurationRequired = sessionConfigurationRequired;
    }

    @SuppressLint("NewApi")
    @Override
    public @NonNull
    CallableReturn<Void> call() {
        CameraDevice cameraDevice = getCameraData().mCameraInfoMap.get(mCameraId).mCameraDevice;

        if (cameraDevice == null) {
            return new CallableReturn<Void>(new Exception("Camera isn't opened"));
        }

        // getSurfaces builds a fresh list, so this cost is paid only when Util.DEBUG is set.
        if (Util.DEBUG) Log.d(TAG, "cid:" + mCameraId + " surfaceList:" + Arrays.toString(getSurfaces().toArray()));

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && mSessionConfigurationRequired) {
                if (Util.DEBUG) Log.d(TAG, "creating session with SessionConfiguration");
                // mIsHighSpeedVideo true gives SESSION_HIGH_SPEED, and false gives
                // SESSION_REGULAR, whether or not an input configuration is added below.
                int sessionType = SessionConfiguration.SESSION_REGULAR;
                if (mIsHighSpeedVideo) {
                    sessionType = SessionConfiguration.SESSION_HIGH_SPEED;
                }
                // mHandler::post acts as the Executor, so every state callback is posted to the
                // session handler, the same as on the handler-based path below.
                SessionConfiguration sessionConfig = new SessionConfiguration(sessionType, mOutputConfigurations, mHandler::post, mStateListener);
                if (mReprocInputConfig != null) {
                    if (Util.DEBUG) Log.d(TAG, "creating reprocessable capture session");
                    sessionConfig.setInputConfiguration(mReprocInputConfig);
                }
                if (mCaptureRequest != null) {
                    sessionConfig.setSessionParameters(mCaptureRequest);
                }
                // Returns once creation is submitted; configure success or failure is reported
                // later through mStateListener.
                cameraDevice.createCaptureSession(sessionConfig);
            } else {
                // Reached below API 28, or when the caller did not ask for SessionConfiguration. A
                // request for it that cannot be met only logs and then falls back.
                if (mSessionConfigurationRequired) {
                    if (Util.DEBUG) Log.d(TAG, "SessionConfiguration is required, but not supported");
                }
                // If both an input configuration and high speed are set, the reprocessable session
                // wins and the high-speed flag is ignored. The session parameters in
                // mCaptureRequest are never applied on this path.
                if (mReprocInputConfig != null) {
                    if (Util.DEBUG) Log.d(TAG, "creating reprocessable capture session");
                    cameraDevice.createReprocessableCaptureSession(mReprocInputConfig, getSurfaces(), mStateListener, mHandler);
                } else if (mIsHighSpeedVideo) {
                    if (Util.DEBUG) Log.d(TAG, "creating high speed capture session");
                    cameraDevice.createConstrainedHighSpeedCaptureSession(getSurfaces(), mStateListener, mHandler);
                } else {
                    if (Util.DEBUG) Log.d(TAG, "creating capture session");
                    cameraDevice.createCaptureSession(getSurfaces(), mStateListener, mHandler);
                }
            }
        } catch (CameraAccessException | UnsupportedOperationException | IllegalArgumentException e) {
            return new CallableReturn<Void>(e);
        }

        // Success here only means creation was started, not that the session is configured.
        return new CallableReturn<Void>((Void) null);
    }

    /**
     * Flattens the surfaces of every output configuration, in order, for the creation calls that
     * take a surface list; an empty configuration list gives an empty list.
     */
    private List<Surface> getSurfaces() {
        List<Surface> surfaces = new ArrayList<Surface>();
        for (OutputConfiguration o : mOutputConfigurations) {
            surfaces.addAll(o.getSurfaces());
        }
        return surfaces;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Framework callbacks for the session, run on mHandler. Events meant for the listener go
     * through postCallback, while shared camera state in the info map is updated directly here.
     */
    private final CameraCaptureSession.StateCallback mStateListener = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(final @NonNull CameraCaptureSession captureSession) {
            String id = captureSession.getDevice().getId();
            if (Util.DEBUG)
                Log.d(TAG, "onConfigured cid:" + id);
            // Stored before the MCF preview opens and before the listener is posted, so code
            // reacting to onConfigured already finds the session in the map.
            getCameraData().mCameraInfoMap.get(mCameraId).mCaptureSession = captureSession;
            // Only open the MCF preview when MCF is ready and requested for this session
            if(Mcf.isInitialized() && (mMcfPreviewConfig != null) && mMcfPreviewConfig.mUseMcf && CameraApp.getInstance().isCameraActivityStarted()) {
                // The mono channel is used for a mono camera in a dual setup that is not mono-only
                // slaved, or for an auxiliary Bayer camera in a dual setup. The color channel is
                // used in every other case, including single-camera setups.
                final McfPreview.PreviewChanType chanType;
                if ((SettingsHelper.isDualCamera() && !SettingsHelper.isDualMonoOnlySlaved() && SettingsHelper.isMonoCamera(mCameraId)) ||
                        (SettingsHelper.isDualCamera() && SettingsHelper.isAuxBayerCamera(mCameraId))) {
                    chanType = McfPreview.PreviewChanType.MCF_MONO_0;
                } else {
                    chanType = McfPreview.PreviewChanType.MCF_COLOR_0;
                }

                // Exactly the negation of the channel test above, so this is true only when the
                // color channel was chosen. A single camera gives COLOR_0 and true; a mono camera
                // in an unslaved dual setup gives MONO_0 and false.
                final boolean isMonoColorOrSingleCamera = !((SettingsHelper.isDualCamera() && !SettingsHelper.isDualMonoOnlySlaved() &&
                        SettingsHelper.isMonoCamera(mCameraId)) || (SettingsHelper.isAuxBayerCamera(mCameraId) && SettingsHelper.isDualCamera()));
                Mcf.openPreview(mMcfPreviewConfig.mWidth, mMcfPreviewConfig.mHeight, mMcfPreviewConfig.mFormat, chanType,
                        isMonoColorOrSingleCamera);
                // MCF notifications are registered only when the preview is opened here, and they
                // are delivered on the session handler.
                Mcf.setNotifyListener(mMcfOnNotifyListener, mHandler);

                // A dual logical camera also gets a second preview on the mono channel, with the
                // same size and format and the flag set to false.
                if (SettingsHelper.isDualLogicalCamera()) {
                    Mcf.openPreview(mMcfPreviewConfig.mWidth, mMcfPreviewConfig.mHeight, mMcfPreviewConfig.mFormat,
                            McfPreview.PreviewChanType.MCF_MONO_0, false);
                }
            }
            // The id, the reprocessable flag and the input surface are read from the session when
            // the posted callback runs.
            postCallback(() -> mCreateCaptureSessionListener.onConfigured(captureSession.getDevice().getId(), captureSession.isReprocessable(), captureSession.getInputSurface()));
        }

        @Override
        public void onConfigureFailed(final @NonNull CameraCaptureSession captureSession) {
            String id = captureSession.getDevice().getId();
            if (Util.DEBUG)
                Log.d(TAG, "onConfigureFailed cid:" + id);

            postCallback(() -> mCreateCaptureSessionListener.onConfigureFailed(captureSession.getDevice().getId()));
        }

        @Override
        public void onClosed(final @NonNull CameraCaptureSession captureSession) {
            String id = captureSession.getDevice().getId();
            if (Util.DEBUG)
                Log.d(TAG, "onClosed cid:" + id);
            // A close from a device that is no longer the one stored for this camera is ignored.
            // It cannot clear the session or fire the close listener of a newer device, and the
            // listener is not told.
            CameraHandlerThread.CameraInfo info = getCameraData().mCameraInfoMap.get(mCameraId);
            if (info.mCameraDevice != captureSession.getDevice()) {
                Log.w(TAG, "onClosed received for camera device that is no longer valid!");
                return;
            }
            info.mCaptureSession = null;

            // One-shot listener: called directly on the session handler, then cleared so a later
            // close does not call it again.
            if (info.mCloseSessionListener != null) {
                info.mCloseSessionListener.onSessionClose();
                info.mCloseSessionListener = null;
            }

            postCallback(() -> mCreateCaptureSessionListener.onClosed(captureSession.getDevice().getId()));
        }

        @Override
        public void onReady(final @NonNull CameraCaptureSession captureSession) {
            if (Util.DEBUG)
                Log.d(TAG, "onReady cid:" + captureSession.getDevice().getId());
            // onReady is not forwarded to the listener. It only completes pending stop-repeating
            // and abort requests, stop-repeating first, calling each once and then clearing it.
            CameraHandlerThread.CameraInfo info = getCameraData().mCameraInfoMap.get(mCameraId);
            if (info.mStopRepeatingListener != null) {
                info.mStopRepeatingListener.onStopRepeating();
                info.mStopRepeatingListener = null;
            }
            if (info.mAbortCapturesListener != null) {
                if (Util.DEBUG) Log.d(TAG, "abort capture finished!");
                info.mAbortCapturesListener.onAbortCaptures();
                info.mAbortCapturesListener = null;
            }
        }
    };
    /**
     * Forwards every MCF notification to the listener through postCallback; only onAIScene also
     * does work directly on the calling thread.
     */
    private final Mcf.OnNotifyListener mMcfOnNotifyListener = new Mcf.OnNotifyListener() {
        @Override
        public void onSceneMode(@NonNull Mcf.SceneMode cameraSceneMode) {
            postCallback(() -> mCreateCaptureSessionListener.onMcfSceneMode(cameraSceneMode));
        }

        @Override
        public void onSceneProperties(final @NonNull McfSceneProp props) {
            postCallback(() -> mCreateCaptureSessionListener.onSceneProperties(props));
        }

        @Override
        public void onAuxiliaryData(final @NonNull McfAuxiliaryData mcfAuxiliaryData) {
            if (Util.DEBUG)
                Log.d(TAG, "onAuxiliaryData:" + mcfAuxiliaryData);
            postCallback(() -> mCreateCaptureSessionListener.onAuxiliaryData(mcfAuxiliaryData));
        }

        @Override
        public void onBestShotVideoTrigger(final @NonNull McfBestShotVideo bestshot) {
            if (Util.DEBUG)
                Log.d(TAG, "onBestShotVideoTrigger: " + bestshot);
            postCallback(() -> mCreateCaptureSessionListener.onBestShotVideoTrigger(bestshot));
        }

        @Override
        public void onRealTimeDepthStatus(final @NonNull McfRtDepthStatus mcfRtDepthStatus) {
            if (Util.DEBUG)
                Log.d(TAG, "onRealTimeDepthStatus: " + mcfRtDepthStatus);
            postCallback(() -> mCreateCaptureSessionListener.onRealTimeDepthStatus(mcfRtDepthStatus));
        }

        @Override
        public void onModelResults(final @NonNull McfCallbackModelResults modelResult) {
            if (Util.DEBUG)
                Log.d(TAG, "onModelResults: " + modelResult);
            postCallback(() -> mCreateCaptureSessionListener.onModelResults(modelResult));
        }

        @Override
        public void onModelLoadComplete(final @NonNull McfCallbackModelLoadComplete modelLoadComplete) {
            if (Util.DEBUG)
                Log.d(TAG, "onModelLoadComplete: " + modelLoadComplete);
            postCallback(() -> mCreateCaptureSessionListener.onModelLoadComplete(modelLoadComplete));
        }

        @Override

        public void onAutoCapture(final @NonNull McfCallbackAutoCapture autoCapture) {
            if (Util.DEBUG)
                Log.d(TAG, "onAutoCapture: " + autoCapture);
            postCallback(() -> mCreateCaptureSessionListener.onAutoCapture(autoCapture));
        }

        @Override
        public void onAIScene(final @NonNull McfCallbackAIScene aiScene) {
            if (Util.DEBUG)
                Log.d(TAG, "onAIScene: " + aiScene);
            // Immediately notify
            Notifier.getInstance().notify(Notifier.TYPE.AI_SCENE, aiScene);
            // Notifier is told synchronously, so it learns of the AI scene before this posted
            // listener call runs.
            postCallback(() -> mCreateCaptureSessionListener.onAIScene(aiScene));
        }
    };

    /**
     * Mutable holder for the MCF preview size, format and opt-in flag. A null config or mUseMcf
     * false keeps MCF out of the session, as does an uninitialized Mcf or a camera activity that
     * has not started.
     */
    public static class McfPreviewConfig {
        public int mWidth;
        public int mHeight;
        public int mFormat;
        public boolean mUseMcf;
    }
}
