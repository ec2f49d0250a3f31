/*
 * Runs a single engine that follows camera state changes to load, pause, resume and close frame
 * detectors, and passes their results to registered UI callbacks. When mode setup exits, it either
 * creates detectors, turning MCF barcode events on or off, or disposes of them. Entering photo
 * idle or smart-camera processing starts scanning, unless MCF is busy in the background, in which
 * case scanning waits for MCF's queue-empty event. processFrame converts a camera image and gives
 * it to the loaded detectors only while the status is scanning and a detector wants a frame.
 * Detector events and MCF barcode properties are posted to a main-looper handler, which passes
 * them on to weakly held callbacks.
 */
package com.motorola.camera.detector;

import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CountryDetector;
import com.motorola.camera.OrientationEvent;
import com.motorola.camera.Util;
import com.motorola.camera.detector.results.ZxingResultParser;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.actions.AmazonProduct.AmazonSearch;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CallableListener;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.TextModeStates;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfBarcode;
import com.motorola.camera.mcf.McfParameters;
import com.motorola.camera.mcf.McfSceneProp;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.utility.ConvertFromYuv420ToSP;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class to handle starting, stopping, and managing callbacks for processing mcf frames
 */
public class ScanningEngine extends StateChangeListener {
    private static final String TAG = ScanningEngine.class.getSimpleName();
    public static final boolean DEBUG = false;

    /**
     * Engine status values. Not loaded means no detectors are usable. Loaded-scanning lets
     * processFrame feed frames. Loaded-paused keeps the detectors but skips frames. resumeScanning
     * and pauseScanning only switch between the two loaded states.
     */
    private static final int STATUS_NOT_LOADED = 0;
    private static final int STATUS_LOADED_SCANNING = 1;
    private static final int STATUS_LOADED_PAUSED = 2;

    /**
     * Message codes for mUiHandler. Detector events carry the detector id in arg1 and their
     * payload in obj.
     */
    private static final int MESSAGE_SCAN_COMPLETED = 0;
    private static final int MESSAGE_SCAN_STARTED = 1;
    private static final int MESSAGE_DETECTION_STAGE_CHANGED = 2;

    /**
     * ISO codes for which countrySupportsMITAVIK returns false, so BCR detection is not chosen.
     * The lookup uses exact string matching, so the detected code must also be lower case to
     * match.
     */
    private static final List<String> MITAVIK_DISABLED_COUNTRIES
            = Collections.unmodifiableList(Arrays.asList("cn", "hk", "mo", "tw"));

    private static ScanningEngine sInstance;

    /**
     * Key of the last tidbit sent to callbacks as new. It is reset to -1 on load and on entering
     * an idle state, so the next result always counts as new.
     */
    private long mLastResultKey;
    private int mEngineStatus = STATUS_NOT_LOADED;
    /**
     * Records whether the last non-OCR load turned MCF barcode events on. The load listener reads
     * it so the engine still counts as loaded when detector creation fails but barcodes are on.
     */
    private boolean mBarcodeInitialized = false;

    /**
     * Receives the result of ScanningService.createDetectors. If the detectors failed and barcodes
     * are off, the engine stays unloaded. Otherwise it starts scanning straight away, for example
     * when initialized is false but mBarcodeInitialized is true.
     */
    private CallableListener listener = new CallableListener<Boolean>() {
        @Override
        public void onComplete(Boolean initialized) {
            if (!initialized && !mBarcodeInitialized) {
                mEngineStatus = STATUS_NOT_LOADED;
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "Detectors initialized");
                }
                mLastResultKey = -1;
                mEngineStatus = STATUS_LOADED_SCANNING;
            }
        }

        @Override
        public void onError(Exception e) {
            mEngineStatus = STATUS_NOT_LOADED;
        }
    };

    /**
     * Every callback delivery runs on the main thread through this handler. A completed scan with
     * no tidbit is reported as a failure only in OCR mode and is dropped otherwise. Returning
     * false for unknown codes leaves them to the Handler's own handling.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper(), message -> {
        boolean handled = true;
        switch (message.what) {
            case MESSAGE_SCAN_COMPLETED:
                if (message.obj != null) {
                    handleTidbit((Tidbit) message.obj);
                } else if (SettingsHelper.isOCRMode()) {
                    handleFailure(null);
                }
                break;
            case MESSAGE_SCAN_STARTED:
                // consumed without further action
                break;
            case MESSAGE_DETECTION_STAGE_CHANGED:
                if (message.obj != null) {
                    handleDetectionStageChanged(message.arg1,
                                                (Detector.DetectionStage) message.obj);
                }
                break;
            default:
                handled = false;
        }

        return handled;
    });

    /**
     * Moves detector events from the detector threads to mUiHandler. A start event with a null
     * frame is dropped.
     */
    private Detector.OnDetectionCallback mDetectCallback = new Detector.OnDetectionCallback() {
        @Override
        public void onDetectionStarted(int detectorId, FrameData frame) {
            if (frame == null) {
                return;
            }

            mUiHandler.sendMessage(mUiHandler.obtainMessage(MESSAGE_SCAN_STARTED,
                                                            detectorId, 0, frame));
        }

        @Override
        public void onDetectionComplete(int detectorId, Tidbit newValue) {
            mUiHandler.sendMessage(mUiHandler.obtainMessage(MESSAGE_SCAN_COMPLETED,
                                                            detectorId, 0, newValue));
        }

        @Override
        public void onDetectionStageChanged(int detectorId, Detector.DetectionStage stage) {
            mUiHandler.sendMessage(mUiHandler.obtainMessage(MESSAGE_DETECTION_STAGE_CHANGED,
                                                            detectorId, 0, stage));
        }
    };

    /**
     * Turns MCF barcode scene properties into tidbits and posts them as completed scans. Scene
     * properties that are not barcodes are ignored.
     */
    private McfStateMachine.McfStateAdapter mcfBarcodeListener
            = new McfStateMachine.McfStateAdapter() {
        @Override
        public void onSceneProperty(@NonNull McfSceneProp.Key prop, @NonNull Object value) {
            if (value instanceof McfBarcode) {
                McfBarcode barcode = (McfBarcode) value;
                Tidbit tidbit = ZxingResultParser.createTidbit(barcode);
                if (Util.DEBUG) {
                    Log.d(TAG, "show <barcode>: " + barcode.toString());
                }

                mUiHandler.sendMessage(mUiHandler.obtainMessage(MESSAGE_SCAN_COMPLETED, tidbit));
            }
        }
    };

    /**
     * Registered only when background MCF processing has held scanning back. When the MCF queue
     * empties, scanning resumes. It is removed again on exiting an idle state.
     */
    McfStateMachine.McfStateAdapter mMcfAdapter = new McfStateMachine.McfStateAdapter() {
        @Override
        public void onQueueEmpty() {
            resumeScanning();
        }
    };

    /**
     * Keyed by component, so a component has one callback at a time and adding again replaces it.
     * The weak references let collected callbacks be skipped. A concurrent map allows iteration
     * while entries are added or removed.
     */
    private Map<iGlComponent, WeakReference<DetectorCallback>> mCallbacks = new ConcurrentHashMap<>();
    private DetectorHolder mDetectorsHolder = new DetectorHolder();

    private ScanningEngine() {
    }

    private boolean countrySupportsMITAVIK() {
        String countryIso = CountryDetector.getCountryIso(CameraApp.getInstance());
        return !MITAVIK_DISABLED_COUNTRIES.contains(countryIso);
    }

    /**
     * Re-reads the ALWAYS_AWARE setting from storage on each call. A value of 1 allows every type;
     * any other value allows only the matching type. For example, with a value of 3, type 2 gives
     * false and type 3 gives true. The result is always false on an InstaPrint launch.
     */
    private boolean aaTypeSupported(int type) {
        Setting aa = SettingsManager.get(SettingsManager.ALWAYS_AWARE);
        aa.getPersistBehavior().performRead(aa);
        boolean isAllowed = true;

        if ((int) aa.getValue() != 1) {
            isAllowed = (int) aa.getValue() == type;
        }

        return isAllowed && !SettingsHelper.isInstaPrintLaunch();
    }

    public static synchronized ScanningEngine getInstance() {
        if (sInstance == null) {
            sInstance = new ScanningEngine();
        }
        return sInstance;
    }

    private void initDetectors() {
        int always_aware_barcode = 2;
        int always_aware_ocr = 3;
        int always_aware_disabled = 0;
        int bcr_detection = Detector.TYPE_BCR_MITAVIK;
        int ocr_only = Detector.TYPE_OCR_MITAVIK;
        // Registered callbacks are dropped on every call, even when the detectors stay loaded, so
        // components must add them again after mode setup.
        mCallbacks.clear();

        // re-init only if the detectors are not loaded.
        if (mEngineStatus == STATUS_NOT_LOADED) {
            int mode;
            // OCR mode leaves the MCF barcode setting untouched and keeps mBarcodeInitialized as it
            // was.
            if (SettingsHelper.isOCRMode()) {
                mode = ocr_only;
            } else {
                boolean supportsBarcode = supportsBarcode();
                boolean aaBarcodeAllowed = aaTypeSupported(always_aware_barcode);
                // Barcode detection runs through MCF events rather than a detector. The else
                // branch switches it off explicitly so an earlier ON does not carry over.
                if (supportsBarcode && aaBarcodeAllowed) {
                    if (AmazonSearch.isSupported()) {
                        AmazonSearch.initialize();
                    }
                    McfParameters parameters = new McfParameters();
                    parameters.setBarcodeMode(McfParameters.Modes.ON);
                    CameraService.mcfSetEvents(parameters);
                    mBarcodeInitialized = true;
                } else {
                    McfParameters parameters = new McfParameters();
                    parameters.setBarcodeMode(McfParameters.Modes.OFF);
                    CameraService.mcfSetEvents(parameters);
                    mBarcodeInitialized = false;
                }

                boolean supportsBcr = CameraApp.getInstance().getAppFeatures()
                        .supports(AppFeatures.Feature.ALWAYS_AWARE_BCR);

                // BCR detection needs a supported country, the app feature and a setting that
                // allows OCR; otherwise mode 0 is passed to createDetectors.
                if (countrySupportsMITAVIK() && supportsBcr && aaTypeSupported(always_aware_ocr)) {
                    mode = bcr_detection;
                } else {
                    mode = always_aware_disabled;
                }
            }

            // mEngineStatus only changes once listener receives the outcome, so until then
            // processFrame does nothing.
            ScanningService.createDetectors(mDetectorsHolder, mode, listener);
        }
    }

    /**
     * Adds or removes the barcode listener on the MCF sub state machine. This cast requires that
     * sub state machine to be an McfStateMachine.
     */
    private void manageListeners(FsmContext fsmContext, boolean add) {
        McfStateMachine stateMachine = (McfStateMachine) fsmContext
                .getSubStateMachine(FsmContext.SubStateMachineType.MCF);
        if (add) {
            stateMachine.addStateListener(mcfBarcodeListener);
            if (Util.DEBUG) {
                Log.d(TAG, "Adding Auto-focus and barcode listeners");
            }
        } else {
            stateMachine.removeStateListener(mcfBarcodeListener);
            if (Util.DEBUG) {
                Log.d(TAG, "Removing Auto-focus and barcode listeners");
            }
        }
    }

    /**
     * Scanning needs photo mode, a back-facing camera (zoom-blending, main or wide) and the
     * ALWAYS_AWARE feature not being limited.
     */
    private boolean shouldScan() {
        boolean scannable = SettingsHelper.isPhotoMode();
        boolean backCamera = SettingsManager.isCurrentZoomBlendingCamera() ||
                SettingsManager.isCurrentBackCamera() ||
                SettingsManager.isCurrentBackWideCamera();
        boolean enabled = !FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.ALWAYS_AWARE);

        return scannable && backCamera && enabled;
    }

    /**
     * Stops all scans, removes the listeners and closes the detectors.
     */
    private void disposeDetectors(FsmContext fsmContext) {
        // In-flight work is cancelled before the callbacks and listeners are dropped and the
        // detectors are closed.
        stopAllScans();
        mCallbacks.clear();
        manageListeners(fsmContext, false);

        ScanningService.closeDetectors(mDetectorsHolder);
        mEngineStatus = STATUS_NOT_LOADED;
    }

    /**
     * Check if barcode detection is supported by the current camera sensor.
     * @return if barcode detection is supported by the camera sensor
     */
    private boolean supportsBarcode() {
        if (SettingsHelper.isInstaPrintLaunch()) {
            return false;
        }
        // The first entry of the capability array must be 1 for barcodes to count as supported. A
        // null array, or MCF not yet initialized, gives false.
        if (Mcf.isInitialized()) {
            int[] modes = Mcf.getCapabilities(SettingsManager.getCurrentCameraSensorName(),
                                              Mcf.AVAILABLE_BARCODE_MODES);
            return modes != null && modes[0] == 1;
        }
        return false;
    }

    public void addScanCallback(DetectorCallback realtimeScanCallback, iGlComponent component) {
        mCallbacks.put(component, new WeakReference<>(realtimeScanCallback));
    }

    public void removeScanCallback(iGlComponent component) {
        mCallbacks.remove(component);
    }

    /**
     * Receives null from mUiHandler, so callbacks must accept a null tidbit here.
     */
    private void handleFailure(Tidbit result) {
        for (WeakReference<DetectorCallback> callback : mCallbacks.values()) {
            DetectorCallback realtimeScanCallback = callback.get();

            if (realtimeScanCallback != null) {
                realtimeScanCallback.onScanFailed(result);
            }
        }
    }

    /**
     * With no callbacks registered, the result is dropped without updating mLastResultKey, so a
     * later tidbit with the same key still counts as new. For keys 5, 5, 7 with a callback
     * registered, the calls are new, updated, new.
     */
    private void handleTidbit(Tidbit result) {
        if (result == null || mCallbacks.size() == 0) {
            return;
        }
        if (mLastResultKey != result.getKey()) {
            mLastResultKey = result.getKey();
            for (WeakReference<DetectorCallback> callback : mCallbacks.values()) {
                DetectorCallback realtimeScanCallback = callback.get();
                if (realtimeScanCallback != null) {
                    realtimeScanCallback.onNewTidbit(result);
                }
            }
        } else {
            for (WeakReference<DetectorCallback> callback : mCallbacks.values()) {
                DetectorCallback realtimeScanCallback = callback.get();
                if (realtimeScanCallback != null) {
                    realtimeScanCallback.onUpdatedTidbit(result);
                }
            }
        }
    }

    private void handleDetectionStageChanged(int detectorId, Detector.DetectionStage stage) {
        for (WeakReference<DetectorCallback> callback : mCallbacks.values()) {
            DetectorCallback realtimeScanCallback = callback.get();
            if (realtimeScanCallback != null) {
                realtimeScanCallback.onDetectionStageChanged(detectorId, stage);
            }
        }
    }

    /**
     * Covers app and mode init, mode setup and teardown, the photo and text idle states,
     * smart-camera processing and app closing.
     */
    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder().add(StateHelper.getAppInitStateKeys())
                                              .add(StateHelper.getModeInitKeys())
                                              .add(CameraModeSwitch.MODE_SETUP_KEY)
                                              .add(CameraModeSwitch.MODE_TEARDOWN_KEY)
                                              .add(PhotoStates.PHOTO_IDLE_KEY)
                                              .add(TextModeStates.TEXT_IDLE_KEY)
                                              .add(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                                              .add(StateHelper.getAppClosingKeys()).build();
    }

    /**
     * Entering text idle has no branch, but exiting it still removes the listeners and pauses
     * scanning.
     */
    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        if (event.isExiting(CameraModeSwitch.MODE_SETUP_KEY)) {
            updateDetectors(event);
        } else if (event.isEntering(PhotoStates.PHOTO_IDLE_KEY) ||
                event.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)) {
            FsmContext fsmContext = event.getContext();
            McfStateMachine stateMachine =
                    (McfStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.MCF);
            mLastResultKey = -1;
            // The barcode listener is added in both cases. If MCF is processing in the background,
            // current scans are cancelled and scanning pauses until mMcfAdapter reports an empty
            // queue.
            if (shouldScan() && mEngineStatus != STATUS_NOT_LOADED) {
                manageListeners(fsmContext, true);
                if (stateMachine.isBgProcessing()) {
                    stopAllScans();
                    pauseScanning();
                    stateMachine.addStateListener(mMcfAdapter);
                } else {
                    resumeScanning();
                }
            }
        } else if (event.isExiting(PhotoStates.PHOTO_IDLE_KEY) ||
                event.isExiting(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY) ||
                event.isExiting(TextModeStates.TEXT_IDLE_KEY)) {
            McfStateMachine stateMachine = (McfStateMachine) event.getContext()
                    .getSubStateMachine(FsmContext.SubStateMachineType.MCF);

            stateMachine.removeStateListener(mMcfAdapter);
            manageListeners(event.getContext(), false);
            pauseScanning();
        } else if (StateHelper.isEnteringAppClosing(event) ||
                event.isEntering(CameraModeSwitch.MODE_TEARDOWN_KEY)) {
            disposeDetectors(event.getContext());
        }
    }

    /**
     * OCR mode loads the detectors even though shouldScan is false outside photo mode.
     */
    private void updateDetectors(@NonNull ChangeEvent<StateKey, FsmContext> event) {
        if (shouldScan() || SettingsHelper.isOCRMode()) {
            initDetectors();
        } else {
            disposeDetectors(event.getContext());
        }
    }

    /**
     * Does nothing while unloaded, so it never makes scanning look possible without detectors.
     */
    private void resumeScanning() {
        if (mEngineStatus != STATUS_NOT_LOADED) {
            mEngineStatus = STATUS_LOADED_SCANNING;
        }
    }

    private void pauseScanning() {
        if (mEngineStatus != STATUS_NOT_LOADED) {
            mEngineStatus = STATUS_LOADED_PAUSED;
        }
    }

    /**
     * Passes the frame to the detectors while scanning, if any detector is ready for a new frame.
     */
    public void processFrame(Image frame) {
        // needNewJob is checked before building the frame, so no YUV copy is made when every
        // detector is busy.
        if (mEngineStatus == STATUS_LOADED_SCANNING && needNewJob()) {
            // Create frame data
            if (Util.VERBOSE) {
                Log.v(TAG, "Scanning Frame");
            }

            FrameData result = new FrameData(frame.getWidth(),
                                                frame.getHeight(),
                                                OrientationEvent.getOrientation(),
                                                SettingsManager.getCameraCharacteristic(
                                                        CameraCharacteristics.LENS_FACING).intValue(),
                                                SettingsManager.getCameraCharacteristic(
                                                        CameraCharacteristics.SENSOR_ORIENTATION).intValue());

            // Copies the image planes into the backing array of the frame's buffer in semi-planar
            // layout, before any detector reads it.
            ConvertFromYuv420ToSP.yuvToBytes(frame, result.getFrame().array());

            for (Detector detector : mDetectorsHolder.getDetectors()) {
                detector.processFrame(result, mDetectCallback);
            }
        }
    }

    /**
     * Runs the on-demand text detector on the given image.
     */
    public void scanOcr(@NonNull Image frame) {
        // Runs whatever mEngineStatus is, and uses the on-demand detector with id
        // Detector.TYPE_OCR_MITAVIK, the same value as ocr_only in initDetectors.
        FrameData result = new FrameData(frame.getWidth(),
                                         frame.getHeight(),
                                         OrientationEvent.getOrientation(),
                                         SettingsManager.getCameraCharacteristic(
                                                 CameraCharacteristics.LENS_FACING).intValue(),
                                         SettingsManager.getCameraCharacteristic(
                                                 CameraCharacteristics.SENSOR_ORIENTATION).intValue());

        ConvertFromYuv420ToSP.yuvToBytes(frame, result.getFrame().array());

        // text detector
        mDetectorsHolder.getOnDemandDetector(Detector.TYPE_OCR_MITAVIK)
                .processFrame(result, mDetectCallback);
    }

    /**
     * @return true if any detector is ready to process a new frame.
     */
    private boolean needNewJob() {
        // Stops at the first detector that wants a frame, so one ready detector is enough to
        // trigger a scan.
        for (Detector detector : mDetectorsHolder.getDetectors()) {
            if (detector.shouldProcessFrame()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Cancels processing on all detectors.
     */
    public void stopAllScans() {
        // Cancels both the continuous detectors and the on-demand ones, such as the text detector
        // used by scanOcr.
        mDetectorsHolder.getDetectors().forEach(Detector::cancelProcessing);
        SparseArray<Detector> detectors = mDetectorsHolder.getOnDemandDetectors();
        for (int i = 0; i < detectors.size(); i++) {
            detectors.valueAt(i).cancelProcessing();
        }
    }

    /**
     * The engine calls every method here on the main thread through mUiHandler. onScanFailed is
     * called with null in OCR mode when a scan finds nothing.
     */
    public interface DetectorCallback {

        void onNewTidbit(Tidbit tidbit);

        void onUpdatedTidbit(Tidbit tidbit);

        void onScanFailed(Tidbit tidbit);

        void onDetectionStageChanged(int detectorId, Detector.DetectionStage stage);
    }
}
