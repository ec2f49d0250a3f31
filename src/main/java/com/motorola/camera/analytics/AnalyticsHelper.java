/*
 * Gathers values about one camera session and turns them into analytics events. The camera state
 * machine drives it through stateChanged, which hands the exits and entries of the listened-for
 * states to private handlers. CameraKpi drives it through onKpiUpdate once handleOpenCamera has
 * registered it for the startup and shot-to-shot KPIs. Public setters and handlers write into one
 * shared session bundle, which the event objects read when they log. handleOpenCamera clears that
 * bundle except for a few values kept across sessions, and handleClose logs the exit event and
 * unregisters the KPI listener. Nested helpers track motion-photo and photo-solid timings by id,
 * and the extreme zoom, exposure and torch values seen while a video records.
 */
package com.motorola.camera.analytics;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.lens.sdk.LensApi;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE;
import com.motorola.camera.analytics.UserExitAppEvent.ExitType;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.capturedmediadata.CapturedMediaData;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.device.exception.CameraErrorTypes;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.BundleType;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.OnlineHelpStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.Zoom;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects session values from camera state changes and KPI updates and logs
 * the matching analytics events.
 */
public class AnalyticsHelper extends StateChangeListener implements CameraKpi.CameraKpiListener {
    /**
     * Public short codes for how a capture was started, kept as constants so other classes can
     * report the trigger with a fixed string.
     */
    public static final String CAPTURE_TRIGGER_TYPE_AUTO = "AUTO";
    public static final String CAPTURE_TRIGGER_TYPE_AUTO_GESTURE = "GESTURE";
    public static final String CAPTURE_TRIGGER_TYPE_AUTO_SMILE = "SMILE";
    public static final String CAPTURE_TRIGGER_TYPE_CAMERA_HW_KEY = "CAMKEY";
    public static final String CAPTURE_TRIGGER_TYPE_CAMERA_HW_KEY_ONLY = "RCKEY";
    public static final String CAPTURE_TRIGGER_TYPE_HEADSET = "HDSET";
    public static final String CAPTURE_TRIGGER_TYPE_KEYPAD = "KPAD";
    public static final String CAPTURE_TRIGGER_TYPE_SHUTTER_BTN = "SHTRBTN";
    public static final String CAPTURE_TRIGGER_TYPE_TOUCH = "TOUCH";
    public static final String CAPTURE_TRIGGER_TYPE_VOICE = "AOV";
    public static final String CAPTURE_TRIGGER_TYPE_VOLUME = "VOL";

    private static final String TAG = AnalyticsHelper.class.getSimpleName();
    /**
     * The KPIs that handleOpenCamera registers this helper for and handleClose unregisters;
     * onKpiUpdate handles exactly these two and only logs any other.
     */
    private static final ArrayList<CameraKpi.KPI> KPI_LIST;
    /**
     * Flag key: while true, the next settings opening is counted; handleIdle and
     * handleOnlineHelpOpened set it back to true.
     */
    private static final String COUNT_SETTINGS_OPENED =
            "COUNT_SETTINGS_OPENED";
    /**
     * Key whose presence makes handleClose skip logging the exit event; the KPI listener is still
     * unregistered in that case.
     */
    private static final String TIMED_OUT_EVENT = "TIMED_OUT_EVENT";

    // Startup value marking a session that was not loaded correctly
    public static final int SESSION_STARTUP_INVALIDATE_VALUE = -1;

    /**
     * Flag key that handleIdle sets to true along with the two other count flags.
     */
    private static final String COUNT_SECURE_GALLERY_LAUNCHES =
            "COUNT_SECURE_GALLERY_LAUNCHES";
    /**
     * Flag key: while true, the next help opening is counted; handleIdle and handleSettingsOpened
     * set it back to true.
     */
    private static final String COUNT_HELP_OPENED = "COUNT_HELP_OPENED";

    static {
        KPI_LIST = new ArrayList<>(Arrays
                .asList(CameraKpi.KPI.SHOT_TO_SHOT_O,
                        CameraKpi.KPI.TOTAL_STARTUP_O));
    }

    /**
     * Key-value store shared by all handlers, setters and events for the current session. The
     * event objects receive it in logEvent and read from it. clearSessionValues empties it on each
     * camera open, except for the cold-start, launcher, memory and error entries.
     */
    private final SynchronizedBundle mSessionValues = new SynchronizedBundle();

    /**
     * Each event object is created once and reused for every session; each call gets the same
     * analytics service and session store.
     */
    private final CameraReadyEvent mCameraReadyEvent = new CameraReadyEvent();
    private final CameraSwitchEvent mCameraSwitchEvent = new CameraSwitchEvent();
    private final UserExitAppEvent mUserExitAppEvent = new UserExitAppEvent();
    private final PostCaptureImageEvent mPostCaptureImageEvent =
            new PostCaptureImageEvent();
    private final PostCaptureMultiShotEvent mPostCaptureMultiShotEvent =
            new PostCaptureMultiShotEvent();
    private final PostCaptureVideoEvent mPostCaptureVideoEvent =
            new PostCaptureVideoEvent();
    private final PostCapturePanoramaEvent mPostCapturePanoramaEvent =
            new PostCapturePanoramaEvent();
    private final ShotToShotEvent mShotToShotEvent = new ShotToShotEvent();
    private final AlwaysAwareEvent mAlwaysAwareEvent = new AlwaysAwareEvent();
    private final AnalyticsService mAnalyticsService = new AnalyticsService();
    /**
     * Handed out through getters so capture and saving code can record timings that later end up
     * in the capture metadata.
     */
    private final MotionPhotoDataManager mMotionPhotoDataManager =
            new MotionPhotoDataManager();
    private final PhotoSolidDataManager mPhotoSolidDataManager =
            new PhotoSolidDataManager();

    // Track the maximum setting values while a video is recorded
    private MaxTorchSettingListener mMaxTorchListener;
    /**
     * Both are created when a video starts and read, then unregistered and nulled, when it stops;
     * the zoom listener may stay null.
     */
    private MaxExposureSettingListener mMaxExposureListener;
    private MaxZoomSettingListenerBase mMaxZoomListener;


    /**
     * Converts byte counts to whole mebibytes by integer division, for example 3221225472 /
     * 1048576 = 3072. On a cold start only the first call is stored, because RAMPSREXP is then
     * already present. When no cold start has been recorded, every call overwrites the values.
     */
    public void setMemoryInfo(final boolean pressureDetected,
            final ActivityManager.MemoryInfo memInfo) {
        //On a cold start, only store the first set of memory information
        if (!mSessionValues.getBoolean("COLD")
                || !mSessionValues.containsKey(CameraReadyEvent.RAMPSREXP.name())) {
            mSessionValues.putBoolean(CameraReadyEvent.RAMPSREXP.name(),pressureDetected);
            mSessionValues.putInt(CameraReadyEvent.RAMAVL.name(),
                    (int) (memInfo.availMem / (1024 * 1024)));
            mSessionValues.putInt(CameraReadyEvent.RAMTHRS.name(),
                    (int) (memInfo.threshold / (1024 * 1024)));
        }
    }

    /**
     * The COLD flag survives clearSessionValues, so it stays set for later sessions as well.
     */
    public void setColdStart() {
        mSessionValues.putBoolean("COLD", true);
    }

    /**
     * A null component, meaning no calling activity, is recorded as "INITIALIZED"; otherwise only
     * the caller's package name is kept.
     */
    public void setCallingActivity(final ComponentName componentName) {
        String launchedby;
        if (componentName == null) {
            launchedby = "INITIALIZED";
        } else {
            launchedby = componentName.getPackageName();
        }
        mSessionValues.putString("LAUNCHEDBY", launchedby);
    }

    public void setErrorType(final com.motorola.camera.utility.Error error) {
        setErrorType(new CameraErrorTypes(error));
    }

    /**
     * A null error type stores a null string under ERROR_TYPE, replacing any earlier error. The
     * value is carried over by clearSessionValues.
     */
    public void setErrorType(final CameraErrorTypes errorType) {
        String error = null;
        if (errorType != null) {
            error = errorType.getName();
        }
        mSessionValues.putString(UserExitAppEvent.ERROR_TYPE.name(), error);
    }

    public void setLensStatus(@LensApi.LensAvailabilityStatus int status) {
        mSessionValues.putInt(UserExitAppEvent.LENS_STATUS.name(), status);
    }

    /**
     * Maps the launch request that took the user out of the camera to an exit type. Any code not
     * listed, for example a new request code, falls back to MISC. A later call overwrites the
     * stored exit type.
     */
    public void setExitType(final LAUNCH_REQUEST_CODE exitType) {
        ExitType type = ExitType.MISC;
        switch (exitType) {
            case PRINTER: {
                type = ExitType.PRINTER;
                break;
            }
            case ARSELFIE: {
                type = ExitType.ARSELFIE;
                break;
            }
            case MOTOCAST: {
                type = ExitType.MOTOCAST;
                break;
            }
            case LIVE_STREAM: {
                type = ExitType.LIVESTREAM;
                break;
            }
            case GALLERY: {
                type = ExitType.GALLERY;
                break;
            }
            case YOUTUBE_LIVE: {
                type = ExitType.YOUTUBE_LIVE;
                break;
            }
            case STORAGE_PERM: {
                type = ExitType.STORAGE_PERM;
                break;
            }
            case VIDEO_PLAYER: {
                type = ExitType.VIDEO_PLAYER;
                break;
            }
            case SETTINGS_LOCATION: {
                type = ExitType.SETTINGS_LOCATION;
                break;
            }
            case MOTO_ACTIONS_QD_TUTORIAL: {
                type = ExitType.MOTO_ACTIONS;
                break;
            }
            case LENS: {
                type = ExitType.GOOGLE_LENS;
                break;
            }
            case CINEMAGRAPH: {
                type = ExitType.CINEMAGRAPH;
                break;
            }
            case OCR: {
                type = ExitType.OCR;
                break;
            }
            case OBJECT_DETECTION: {
                type = ExitType.OBJECT_DETECTION;
                break;
            }
            default: {
                type = ExitType.MISC;
                break;
            }
        }
        mSessionValues.putSerializable(UserExitAppEvent.EXITTYPE.name(), type);
    }

    /**
     * Logs each captured item at most once, using the flag on the media data. The flag is set
     * before dispatch, so an image or video is never logged twice even if this is called again.
     * Panorama images go to the panorama event and other images to the image event. Videos go to
     * the video event, and any other media type is only marked as logged.
     */
    public void logPostCapture(final CapturedMediaData capturedMediaData) {
        if (!capturedMediaData.isCaptureLogged()) {
            capturedMediaData.setCaptureLogged(true);
            if (capturedMediaData instanceof CapturedImageMediaData) {
                if (capturedMediaData.getShotType() == ShotType.PANORAMA) {
                    mPostCapturePanoramaEvent.logEvent(mAnalyticsService,
                            mSessionValues, capturedMediaData);
                } else {
                    mPostCaptureImageEvent.logEvent(mAnalyticsService,
                            mSessionValues, capturedMediaData);
                }
            } else if (capturedMediaData instanceof CapturedVideoData) {
                mPostCaptureVideoEvent.logEvent(mAnalyticsService,
                        mSessionValues, capturedMediaData);
            }
        }
    }

    /**
     * SHOTSEQID tells onKpiUpdate which sequence the next shot-to-shot KPI belongs to. It also
     * tells handleIdle and handleReview that a shot-to-shot session needs to be stopped.
     */
    public void startShotToShotLogging(final ShotType shotType,
                                       final long imageSequenceId, int flashmode) {
        mSessionValues.putLong("SHOTSEQID", imageSequenceId);
        mShotToShotEvent
                .startShotToShotSession(shotType, imageSequenceId, flashmode,
                     getSessionSeqId());
    }

    public void stopShotToShotLogging(final long imageSequenceId) {
        // The event is logged only when the shot-to-shot event reports that the session for this
        // id ended.
        if (mShotToShotEvent.stopShotToShotSession(imageSequenceId)) {
            mShotToShotEvent
                    .logEvent(mAnalyticsService, mSessionValues, imageSequenceId);
        }
    }

    public void setShotToShotMode(final long seqId, final String mode) {
        // Logs immediately when setting the mode reports that the session for this sequence is
        // ready to be logged.
        if (mShotToShotEvent.setShotToShotMode(seqId, mode)) {
            mShotToShotEvent
                    .logEvent(mAnalyticsService, mSessionValues, seqId);
        }
    }

    public void setMcfQueueSizeOnExit(final int size) {
        mSessionValues.putInt(UserExitAppEvent.MCF_QUEUE_SIZE.name(), size);
    }

    /**
     * Null results are ignored. When the tidbit has data, its field count is copied into the
     * always-aware data before that data is logged.
     */
    public void logAlwaysAwareObject(Tidbit resultObject) {
        if (resultObject == null) {
            return;
        }
        if (resultObject.mData != null) {
            resultObject.mAlwaysAwareData.totFields = resultObject.mData.getFieldsCount();
        }
        mAlwaysAwareEvent.logEvent(mAnalyticsService, mSessionValues, resultObject.mAlwaysAwareData);
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        // stateChanged only receives transitions for these keys: every idle key plus the capture,
        // review, mode-switch, zoom, settings, help, photo-roll, close, inactivity, error and
        // debug states.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(Arrays.asList(Main.CLOSE_KEY,
                        Main.INACTIVITY_KEY,
                        MultiShotStates.MS_CAPTURE_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        SingleShotStates.SS_CONFIGURE_CAPTURE_REQUEST_KEY,
                        SingleShotStates.SS_REVIEW_KEY,
                        SingleShotStates.SS_REVIEW_RESULT_KEY,
                        DebugUiState.DEBUG_UI_KEY,
                        PhotoRollStates.PHOTO_ROLL_OPEN_PHOTO_KEY,
                        OnlineHelpStates.ONLINE_HELP_OPENED_KEY,
                        VideoStates.VIDEO_START_CAPTURE_KEY,
                        VideoStates.VIDEO_STOP_CAPTURE_KEY,
                        CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY,
                        CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_CLOSE_CAPTURE_SESSION_KEY,
                        CameraModeSwitch.MODE_OPEN_CAMERA_KEY,
                        Zoom.ZOOM_SET_KEY,
                        ErrorState.ERROR_KEY,
                        SettingsStates.SETTINGS_OPENED_KEY))
                .build();
    }

    /**
     * Synchronized so that transitions from different threads update the session store one at a
     * time. The exit chain and the entry chain are checked separately, so one event can run one
     * exit handler and one entry handler. Within each chain only the first match runs.
     */
    @Override
    public synchronized void stateChanged(
            ChangeEvent<StateKey, FsmContext> event) {
        // Exits are handled first. A picture counts both on leaving SINGLE_SHOT and on entering
        // SS_REVIEW_RESULT, because both call handleSingleShot.
        if (event.isExiting(SingleShotStates.SS_CONFIGURE_CAPTURE_REQUEST_KEY)) {
            handleCreateCaptureRequest(event);
        } else if (event.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            handleSingleShot(event);
        } else if (event.isExiting(VideoStates.VIDEO_START_CAPTURE_KEY)) {
            handleVideoStartCapture();
        } else if (event.isExiting(VideoStates.VIDEO_STOP_CAPTURE_KEY)) {
            handleVideoCaptured(event);
        } else if (event.isExiting(MultiShotStates.MS_CAPTURE_KEY)) {
            handleMultiShot(event);
        }

        // The source camera and mode are stored in the MODE bundle when a switch begins, and the
        // destination ones when the new capture session is created. The switch event reads both
        // from that bundle on the next idle.
        if (event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            Bundle contextBundle =
                    event.getContext().getBundle(BundleType.MODE);
            contextBundle.putInt("SRC_CAM",
                    LogEvent.getCameraIdForAnalytics());
            contextBundle.putInt("SRC_MODE", SettingsManager.get(
                    SettingsManager.MODE).getValue());
        } else if (event.isEntering(
                CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)) {
            Bundle contextBundle =
                    event.getContext().getBundle(BundleType.MODE);
            contextBundle.putInt("DEST_CAM",
                    LogEvent.getCameraIdForAnalytics());
            contextBundle.putInt("DEST_MODE",
                    SettingsManager.get(SettingsManager.MODE).getValue());
        } else if (event.isEntering(CameraModeSwitch.MODE_OPEN_CAMERA_KEY)
                && CameraModeSwitch.isUseCase(event.getContext(),
                    Constants.UseCase.CAMERA_INIT)) {
            // Only the CAMERA_INIT use case starts a new session; opening the camera for other use
            // cases leaves the session values alone.
            handleOpenCamera();
        } else if (event.isEntering(
                CameraModeSwitch.MODE_CLOSE_CAPTURE_SESSION_KEY)) {
                handleSwitchCameraClose(event);
        } else if (StateHelper.isEnteringIdle(event)) {
            handleIdle(event);
        } else if (event.isEntering(OnlineHelpStates.ONLINE_HELP_OPENED_KEY)) {
            handleOnlineHelpOpened(event);
        } else if (event.isEntering(SingleShotStates.SS_REVIEW_KEY)) {
            handleReview(event);
        } else if (event.isEntering(SingleShotStates.SS_REVIEW_RESULT_KEY)) {
            handleSingleShot(event);
        } else if (event.isEntering(Main.CLOSE_KEY)) {
            handleClose(event);
        } else if (event.isEntering(SettingsStates.SETTINGS_OPENED_KEY)) {
            handleSettingsOpened(event);
        } else if (event.isEntering(Main.INACTIVITY_KEY)) {
            handleInactivity(event);
        } else if (event.isEntering(PhotoRollStates.PHOTO_ROLL_OPEN_PHOTO_KEY)){
            handlePhotoRollOpen();
        } else if (event.isEntering(VideoStates.VIDEO_STOP_CAPTURE_KEY)) {
            handleVideoStopCapture(event);
        } else if (event.isEntering(Zoom.ZOOM_SET_KEY)) {
            handleZoom(event);
        }
    }

    @Override
    public void onKpiUpdate(CameraKpi.KPI kpi, long elapsedTime) {
        // TOTAL_STARTUP_O sets up the session if needed, records the startup time and logs
        // camera-ready. SHOT_TO_SHOT_O is attached to the active shot sequence and is dropped when
        // none is active.
        switch (kpi) {
            case TOTAL_STARTUP_O:
                initializeSessionValues();
                mSessionValues.putLong("STARTUP", elapsedTime);
                mCameraReadyEvent.logEvent(mAnalyticsService, mSessionValues, null);
                break;

            case SHOT_TO_SHOT_O:
                if (mSessionValues.containsKey("SHOTSEQID")) {
                    mShotToShotEvent.setShotToShotKpi(
                            mSessionValues.getLong("SHOTSEQID"), elapsedTime);
                }
                break;

            default:
                if (Util.DEBUG) {
                    Log.d(TAG, "Unhandled KPI Update" + kpi);
                }
                break;
        }
    }

    /**
     * Clearing must come before the new timestamps, or they would be wiped. The same
     * elapsed-realtime value becomes both the event time and the app start time for the exit
     * event.
     */
    private void handleOpenCamera() {
        // Stop and clear out all previous data from the previous session
        clearSessionValues();
        long evttme = SystemClock.elapsedRealtime();
        mSessionValues.putLong("evttme", evttme);
        mSessionValues.putLong(UserExitAppEvent.APP_TIME.name(), evttme);

        // Listen for the startup and shot-to-shot KPIs
        CameraApp.getInstance().getCameraKpi().setKpiListener(this, KPI_LIST);
    }

    /**
     * The switch start time is what handleIdle looks for to log the switch event. The trigger is
     * always recorded as a touch.
     */
    private void handleSwitchCameraClose(
            ChangeEvent<StateKey, FsmContext> event) {
        mSessionValues.putLong("SWITCHTIME", SystemClock.elapsedRealtime());
        mSessionValues.putInt("SWITCHTRIGGER", Trigger.SwitchType.TOUCH.ordinal());
    }

    /**
     * Only one of the three branches runs per idle entry. While a valid startup time is stored,
     * the switch and shot-to-shot branches are skipped. Afterwards all three count flags are
     * re-armed, so the next settings or help opening after returning to idle is counted.
     */
    private void handleIdle(ChangeEvent<StateKey, FsmContext> event) {
        // START SESSION
        if (mSessionValues.containsKey("STARTUP")
                && mSessionValues.getLong("STARTUP")
                != SESSION_STARTUP_INVALIDATE_VALUE) {
            initializeSessionValues();
        }
        // END SWITCH CAMERA
        else if (mSessionValues.containsKey("SWITCHTIME")) {
            mCameraSwitchEvent.logEvent(mAnalyticsService, mSessionValues,
                event.getContext().getBundle(BundleType.MODE));
        }
        // END SHOT TO SHOT MODE
        else if (mSessionValues.containsKey("SHOTSEQID")) {
            stopShotToShotLogging(mSessionValues.getLong("SHOTSEQID"));
            mSessionValues.remove("SHOTSEQID");
        }
        mSessionValues.putBoolean(COUNT_SETTINGS_OPENED, true);
        mSessionValues.putBoolean(COUNT_SECURE_GALLERY_LAUNCHES, true);
        mSessionValues.putBoolean(COUNT_HELP_OPENED, true);
    }

    private void handleCreateCaptureRequest(ChangeEvent<StateKey, FsmContext>
        event) {
        // Nothing is recorded for OCR captures.
        if (SettingsHelper.isOCRMode()) {
            return;
        }
        boolean swFlashFiredOnSwMode = event.getContext()
                .getBundle(BundleType.SESSION)
                .getBoolean("FRONT_FLASH", false);
        // The flash setting value is compared with 2 as in the existing comment, so a front flash
        // in any other flash setting records false.
        boolean flashAuto = 2 == SettingsManager.get(
                SettingsManager.FLASH).getValue();
        //the software flash only counts as fired when the flash setting is 2
        boolean swFlashFired = flashAuto && swFlashFiredOnSwMode;
        // The result goes into the metadata of the single-shot capture record, found by the SEQ_ID
        // in the SINGLE_SHOT bundle.
        getCaptureRecord(event, BundleType.SINGLE_SHOT).mMetaData
                .putBoolean("ANALYTICS_SWFLASHFIREDONAUTO",
                        swFlashFired);
    }

    /**
     * Reads the SEQ_ID parcelable from the given context bundle and looks up the matching record
     * in ImageCaptureManager.
     */
    private CaptureRecord getCaptureRecord(ChangeEvent<StateKey,
        FsmContext> event, BundleType bundleType) {
        SequenceIdentifier seqId =  event.getContext().getBundle(bundleType)
            .getParcelable("SEQ_ID");
        return ImageCaptureManager.getCaptureRecord(seqId);
    }

    /**
     * Builds the media data straight from the multi-shot capture record and logs it. This does not
     * go through logPostCapture's logged-once flag. It returns early when the multi-shot bundle
     * has no SEQ_ID.
     */
    private void handleMultiShot(ChangeEvent<StateKey, FsmContext> event) {
        Bundle contextBundle =
            event.getContext().getBundle(BundleType.MULTI_SHOT);
        if (!contextBundle.containsKey("SEQ_ID")) {
            return;
        }
        SequenceIdentifier seqId =
                contextBundle.getParcelable("SEQ_ID");
        ImageCaptureRecord captureRecord =
                ImageCaptureManager.getCaptureRecord(seqId);
        CapturedImageMediaData capturedImageMediaData =
                new CapturedImageMediaData(captureRecord);

        mPostCaptureMultiShotEvent.logEvent(mAnalyticsService,
            mSessionValues, capturedImageMediaData);
    }

    /**
     * Entering review ends shot-to-shot logging in the same way as handleIdle. The key is removed
     * so a later idle does not stop the same sequence again.
     */
    private void handleReview(ChangeEvent<StateKey, FsmContext> event) {
        // END SHOT TO SHOT MODE
        if (mSessionValues.containsKey("SHOTSEQID")) {
            stopShotToShotLogging(mSessionValues.getLong("SHOTSEQID"));
            mSessionValues.remove("SHOTSEQID");
        }
    }

    /**
     * Increments the picture counter for the exit event, starting from 0 when it is absent; the
     * event argument is not used.
     */
    private void handleSingleShot(ChangeEvent<StateKey, FsmContext> event) {
        int countCaptures = mSessionValues
            .getInt(UserExitAppEvent.CAPTURED_PICS.name(), 0);
        countCaptures++;
        mSessionValues.putInt(UserExitAppEvent.CAPTURED_PICS.name(),
            countCaptures);
    }

    /**
     * Increments the video counter for the exit event on leaving the stop-capture state, starting
     * from 0.
     */
    private void handleVideoCaptured(ChangeEvent<StateKey, FsmContext> event) {
        int countCaptures = mSessionValues
            .getInt(UserExitAppEvent.CAPTURED_VIDS.name(), 0);
        countCaptures++;
        mSessionValues.putInt(UserExitAppEvent.CAPTURED_VIDS.name(),
                countCaptures);
    }

    /**
     * Exit type priority, from lowest to highest: a type set earlier in the session, then POWER
     * when none was set and the screen is off, then a type placed in the ACTIVITY bundle, which
     * overrides both. The KPI listener is unregistered whether or not the exit event is logged.
     */
    private void handleClose(ChangeEvent<StateKey, FsmContext> event) {
        if (!mSessionValues.containsKey(TIMED_OUT_EVENT)) {
            if (!mSessionValues.containsKey(UserExitAppEvent.EXITTYPE.name())) {
                //If no exit type was recorded and the screen is off, assume
                //that the power button closed the app
                PowerManager powerManager = (PowerManager) CameraApp.getInstance().
                        getSystemService(Context.POWER_SERVICE);
                if (!powerManager.isInteractive()) {
                    mSessionValues.putSerializable(UserExitAppEvent.EXITTYPE.
                            name(), ExitType.POWER);
                }
            }
            Bundle contextBundle =
                    event.getContext().getBundle(BundleType.ACTIVITY);
            if (contextBundle.containsKey(UserExitAppEvent.EXITTYPE.name())) {
                mSessionValues.putSerializable(
                        UserExitAppEvent.EXITTYPE.name(),
                        contextBundle.getSerializable(
                                UserExitAppEvent.EXITTYPE.name()));
            }
            mUserExitAppEvent.logEvent(mAnalyticsService, mSessionValues, null);
        }
        CameraApp.getInstance().getCameraKpi().unsetKpiListener(this, KPI_LIST);
    }

    /**
     * Counts help openings at most once until idle or settings re-arms the flag. Example: idle,
     * settings, help, settings gives one help and two settings counts. Opening help twice in a row
     * counts once. Opening help also re-arms the settings count.
     */
    private void handleOnlineHelpOpened(
            ChangeEvent<StateKey, FsmContext> event) {
        if (mSessionValues.getBoolean(COUNT_HELP_OPENED)) {
            int countHelp =
                    mSessionValues.getInt(UserExitAppEvent.HELP_LAUNCHED.name(),
                            0);
            countHelp ++;
            mSessionValues
                    .putInt(UserExitAppEvent.HELP_LAUNCHED.name(), countHelp);
            mSessionValues.putBoolean(COUNT_HELP_OPENED, false);
        }

        mSessionValues.putBoolean(COUNT_SETTINGS_OPENED, true);
    }

    /**
     * Mirror of the help handler: opening settings twice in a row counts once, and each opening
     * re-arms the help count.
     */
    private void handleSettingsOpened(
            ChangeEvent<StateKey, FsmContext> event) {
        if (mSessionValues.getBoolean(COUNT_SETTINGS_OPENED)) {
            int countSettings = mSessionValues
                    .getInt(UserExitAppEvent.SETTINGS_OPENED.name(), 0);
            countSettings++;
            mSessionValues.putInt(UserExitAppEvent.SETTINGS_OPENED.name(),
                    countSettings);
            mSessionValues.putBoolean(COUNT_SETTINGS_OPENED, false);
        }

        mSessionValues.putBoolean(COUNT_HELP_OPENED, true);
    }

    /**
     * Marks the exit as a timeout; handleClose keeps it unless the ACTIVITY bundle supplies
     * another exit type.
     */
    private void handleInactivity(ChangeEvent<StateKey, FsmContext> event) {
        mSessionValues.putSerializable(UserExitAppEvent.EXITTYPE.name(),
                ExitType.TIMEDOUT);
    }

    /**
     * Each new listener reads the current setting value as its starting value and registers
     * itself. When a 360 mod is attached and it is not Hasselblad, no zoom listener is created.
     */
    private void handleVideoStartCapture() {
        //The zoom listener changes depending on what is connected to the phone.
        if (SettingsHelper.isHasselblad()) {
            mMaxZoomListener = new MaxHasselbladZoomSettingListener();
        } else if (!SettingsHelper.isMod360()) {
            mMaxZoomListener = new MaxZoomSettingListener();
        }
        mMaxExposureListener = new MaxExposureSettingListener();
        mMaxTorchListener = new MaxTorchSettingListener();
    }

    /**
     * The maxima are written into the metadata of the video's capture record before the listeners
     * are unregistered and dropped. The zoom value is written only when a zoom listener was
     * created at start.
     */
    private void handleVideoStopCapture(ChangeEvent<StateKey, FsmContext> fsmContextChangeEvent) {
        //Unregister the max value listeners only after all values are logged
        Bundle videoBundle = fsmContextChangeEvent.getContext().getCapturedVideoData()
                .getCaptureRecord().mMetaData;
        if (mMaxZoomListener != null) {
            videoBundle.putInt("ANALYTICS_ZOOM", mMaxZoomListener.getMaxZoom());
            mMaxZoomListener.unregister();
            mMaxZoomListener = null;
        }

        videoBundle.putInt("ANALYTICS_EXPOSURE", mMaxExposureListener.getMaxValue());
        videoBundle.putInt("ANALYTICS_FLASHMODE", mMaxTorchListener.getMaxValue());

        mMaxExposureListener.unregister();
        mMaxTorchListener.unregister();
        mMaxExposureListener = null;
        mMaxTorchListener = null;
    }

    /**
     * Opening a photo from the roll records the gallery as the exit type, which a later exit type
     * or the close handler can still replace.
     */
    private void handlePhotoRollOpen() {
        mSessionValues
            .putSerializable(UserExitAppEvent.EXITTYPE.name(),
                ExitType.GALLERY);
    }

    /**
     * The zoom gesture type arrives as an enum ordinal in the ZOOM bundle. Pinch and scroll each
     * keep their own counter, and other gesture types are not counted.
     */
    private void handleZoom(ChangeEvent<StateKey, FsmContext> event) {
        Bundle extras = event.getContext().getBundle(BundleType.ZOOM);
        int type = extras.getInt("TYPE");
        if (Trigger.DragType.PINCH.ordinal() == type) {
            int countZoom = mSessionValues
                .getInt(UserExitAppEvent.ZOOM_PINCH.name(), 0);
            mSessionValues.putInt(UserExitAppEvent.ZOOM_PINCH.name(),
                countZoom + 1);
        } else if (Trigger.DragType.SCROLL.ordinal() == type) {
            int countZoom = mSessionValues
                .getInt(UserExitAppEvent.ZOOM_SCROLL.name(), 0);
            mSessionValues.putInt(UserExitAppEvent.ZOOM_SCROLL.name(),
                countZoom + 1);
        }
    }

    /**
     * The SEQID key marks a session that is already set up, so repeated calls from the startup KPI
     * and idle entries do nothing. clearSessionValues drops SEQID, so the next camera open sets
     * the session up again. The mod-attached flag is read once at setup.
     */
    private synchronized void initializeSessionValues() {
        // Only initialize once per session
        if (mSessionValues.containsKey("SEQID")) {
            if (Util.DEBUG) {
                Log.d(TAG, "SessionValues already initialized");
            }
            return;
        }

        mCameraReadyEvent.setupSessionValues(mSessionValues);
        mSessionValues.putBoolean("MOD_ATTACHED", SettingsManager.get(
                SettingsManager.MOT_MOD_CAMERA).getValue());
    }

    /**
     * Copies the cross-session entries aside, clears the store and puts them back. Everything else
     * is discarded, including counters, exit type, startup and switch times, SHOTSEQID and SEQID.
     */
    private void clearSessionValues() {
        // Keep the values that outlive a single session
        final Bundle sessionSingletonValues = new Bundle();
        sessionSingletonValues.putBoolean(
                "COLD",
                mSessionValues.getBoolean("COLD")
                );
        sessionSingletonValues.putString(
                "LAUNCHEDBY",
                mSessionValues.getString("LAUNCHEDBY")
                );
        sessionSingletonValues.putBoolean(
                CameraReadyEvent.RAMPSREXP.name(),
                mSessionValues.getBoolean(CameraReadyEvent.RAMPSREXP.name())
        );
        sessionSingletonValues.putInt(
                CameraReadyEvent.RAMAVL.name(),
                mSessionValues.getInt(CameraReadyEvent.RAMAVL.name())
        );
        sessionSingletonValues.putInt(
                CameraReadyEvent.RAMTHRS.name(),
                mSessionValues.getInt(CameraReadyEvent.RAMTHRS.name())
        );
        sessionSingletonValues.putString(UserExitAppEvent.ERROR_TYPE.name(),
                mSessionValues.getString(UserExitAppEvent.ERROR_TYPE.name()));

        // Cleaning up all the current values
        mSessionValues.clear();

        // Add background variables
        mSessionValues.putAll(sessionSingletonValues);
    }

    public MotionPhotoDataManager getMotionPhotoDataManager() {
        return mMotionPhotoDataManager;
    }

    public PhotoSolidDataManager getPhotoSolidDataManager() {
        return mPhotoSolidDataManager;
    }

    /**
     * Returns the sequence id stored by session setup; startShotToShotLogging passes it along with
     * each shot sequence.
     */
    public long getSessionSeqId() {
        return mSessionValues.getLong("SEQID");
    }

    /**
     * This is an object used to help solely track photo solid timings.
     */
    public static class PhotoSolidDataManager {
        /**
         * Thread-safe map from callback handle to a time recorded by putEndTime and consumed once
         * by finishProcessing.
         */
        private Map<Integer, Long> mEndTimeMap = new ConcurrentHashMap<>();

        public void putEndTime(final int cbHandle, final long endTime) {
            mEndTimeMap.put(cbHandle, endTime);
        }

        /**
         * The handle is the record's sequence id. The result is the stored time minus the given
         * time, for example 5000 - 3200 = 1800. The entry is removed, so a second call for the
         * same handle writes nothing.
         */
        public void finishProcessing(final ImageCaptureRecord capturedData,
                                     final long endTime) {
            int cbHandle = capturedData.mSeqId.mSeqId;
            if (mEndTimeMap.containsKey(cbHandle)) {
                long photoSolidTime = mEndTimeMap.remove(cbHandle) - endTime;
                capturedData.mMetaData.putLong("ANALYTICS_PHOTO_SOLID_TIME", photoSolidTime);
            }
        }
    }

    /**
     * This is an object used to help solely track motion photo processing.
     */
    public static class MotionPhotoDataManager {
        /**
         * Both maps are keyed by the multi-camera job id and are thread-safe, since durations may
         * arrive from other threads than the one finishing the job.
         */
        private Map<Integer, Long> mRequestedDurationMap = new ConcurrentHashMap<>();

        private Map<Integer, Long> mResultDurationMap = new ConcurrentHashMap<>();

        public void putRequestedDuration(final int jobId, final long reqDuration) {
            mRequestedDurationMap.put(jobId, reqDuration);
        }

        public void putResultDuration(final int jobId, final long resultDuration) {
            mResultDurationMap.put(jobId, resultDuration);
        }

        /**
         * Discards both durations for a job without writing anything to capture metadata.
         */
        public void removeJobData(final int jobId) {
            mRequestedDurationMap.remove(jobId);
            mResultDurationMap.remove(jobId);
        }

        /**
         * Each duration is removed as it is read, so a job is reported once. The saved flag and
         * video duration are written only when a result duration was recorded, and the requested
         * duration only when one was requested.
         */
        public void finishJobProcessing(final CapturedImageMediaData capturedData) {
            int jobId = capturedData.getCaptureRecord().mSeqId
                    .mMcfInstanceId.mJobId;
            Bundle metaData = capturedData.getCaptureRecord().mMetaData;
            Long reqDuration = mRequestedDurationMap.remove(jobId);
            if (!Objects.isNull(reqDuration)) {
                metaData.putLong("ANALYTICS_MOTION_REQDUR", reqDuration);
            }
            Long resultDuration = mResultDurationMap.remove(jobId);
            if (!Objects.isNull(resultDuration)) {
                metaData.putBoolean("ANALYTICS_MOTION_SAVED", true);
                metaData.putLong("ANALYTICS_MOTION_VIDDUR", resultDuration);
            }
        }
    }

    /**
     * Starts from the setting's value at construction time and registers for changes right away.
     * The caller must call unregister to stop tracking; subclasses decide in onChange what counts
     * as the extreme value.
     */
    private static abstract class MaxSettingListenerBase<T> implements SettingChangeListener<T> {
        protected SettingsManager.Key <T> mListened;
        protected T mMaxValue;

        MaxSettingListenerBase(final SettingsManager.Key <T> listened) {
            mListened = listened;
            mMaxValue = SettingsManager.get(mListened).getValue();
            SettingsManager.registerChangeListener(mListened, this);
        }

        public void unregister() { SettingsManager.unregisterChangeListener(mListened, this); }

        public T getMaxValue() {
            return mMaxValue;
        }
    }

    /**
     * Adds a zoom reading as an Integer, since the two zoom settings use different value types.
     */
    private static abstract class
            MaxZoomSettingListenerBase<T> extends MaxSettingListenerBase<T> {
        public MaxZoomSettingListenerBase(final SettingsManager.Key<T> listened) {
            super(listened);
        }

        public abstract Integer getMaxZoom();
    }

    private static class MaxTorchSettingListener extends MaxSettingListenerBase<Integer> {
        public MaxTorchSettingListener() {
            super(SettingsManager.TORCH);
        }

        @Override
        public void onChange(Setting<Integer> setting) {
            // Keeps the largest torch value seen, for example 0 then 2 then 1 gives 2.
            mMaxValue = Math.max(mMaxValue, setting.getValue());
        }
    }

    private static class MaxExposureSettingListener extends MaxSettingListenerBase<Integer> {
        public MaxExposureSettingListener() {
            super(SettingsManager.AE_COMPENSATION);
        }

        @Override
        public void onChange(Setting<Integer> setting) {
            Integer exposure = setting.getValue();
            // Keeps the value with the largest magnitude, whatever its sign, and a tie goes to the
            // newer value: with a maximum of -2, a new value of 2 replaces it.
            if (Math.abs(mMaxValue) <= Math.abs(exposure)) {
                mMaxValue = exposure;
            }
        }
    }

    private static class MaxZoomSettingListener extends
            MaxZoomSettingListenerBase<Float> {
        public MaxZoomSettingListener() {
            super(SettingsManager.ZOOM);
        }

        @Override
        public void onChange(Setting<Float> setting) {
            // Keeps the smallest value of this zoom setting; getMaxZoom converts it by dividing
            // 100 by it.
            mMaxValue = Math.min(mMaxValue, setting.getValue());
        }

        @Override
        public Integer getMaxZoom() {
            // Integer truncation of 100 divided by the smallest value, for example 0.25 gives 400
            // and 0.3 gives 333.
            return (int)(100/mMaxValue);
        }
    }

    private static class MaxHasselbladZoomSettingListener extends
            MaxZoomSettingListenerBase<Integer> {
        public MaxHasselbladZoomSettingListener() {
            super(SettingsManager.MOT_MOD_ZOOM_CUR);
        }

        @Override
        public void onChange(Setting<Integer> setting) {
            // Keeps the largest value of the mod's current-zoom setting, which getMaxZoom reports
            // unchanged.
            mMaxValue = Math.max(mMaxValue, setting.getValue());
        }

        @Override
        public Integer getMaxZoom() {
            return mMaxValue;
        }
    }
}
