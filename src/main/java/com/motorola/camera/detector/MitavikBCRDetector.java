/*
 * Runs business-card recognition on streamed frames with the MITAVIK engine. doInitialization
 * creates the engine from app assets and a license file, then builds one RecognitionManager that
 * every submitted MitavikBCRDetectorRunnable shares. Each runnable also gets the current
 * mLastResult and this detector as its merge callback, so merged results feed back into the frame
 * gate in shouldProcessFrame. doCleanup closes the manager and destroys the engine.
 */
package com.motorola.camera.detector;

import android.content.Context;
import android.util.Log;

import com.mitavik.mobile.ocr4.AssetDataSource;
import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.Engine;
import com.mitavik.mobile.ocr4.FileLicense;
import com.mitavik.mobile.ocr4.License;
import com.mitavik.mobile.ocr4.RecognitionConfiguration;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.detector.runnables.MitavikBCRDetectorRunnable;
import com.motorola.camera.detector.runnables.DetectorRunnable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Streaming business-card detector backed by the MITAVIK engine. Its recognition languages are fixed
 * at initialization from the device locale. The OCR detector instead follows the language setting.
 */
public class MitavikBCRDetector extends Detector {

    private static final String TAG = MitavikBCRDetector.class.getSimpleName();
    private static final String THREAD_NAME = "aware-ocr";

    /**
     * The same extension is used for all three data-file kinds passed to
     * Engine.DataFilesExtensions.
     */
    private static final String MITAVIK_RESOURCE_FILE_EXTENSION = ".mp3";
    private static final String LICENSE_FILE_NAME = "always_aware_bcr.license";

    private RecognitionManager mRecognitionManager;

    public MitavikBCRDetector() {
        // mLastResult is non-null from the start, so the bypass in shouldProcessFrame stays off
        // until a merged result with a non-null value arrives.
        mLastResult = new MergedResult<>(null);
    }

    /**
     * Each runnable receives whichever holder mLastResult points to at submit time.
     */
    @Override
    protected DetectorRunnable getDetectorRunnable(FrameData frameData,
            OnDetectionCallback on_detection_complete) {
        // Passes itself as the merge callback, so the runnable's merged result replaces
        // mLastResult through onMergedResult.
        return new MitavikBCRDetectorRunnable(frameData, on_detection_complete, mRecognitionManager,
                this, mLastResult);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean shouldProcessFrame() {
        // Frames are refused while a job is pending. Once idle, the base scan-rate schedule
        // applies: within 20 s of initialize, at least 800 ms must pass since the last submission,
        // and after that 5000 ms. For example, 25 s in with the last scan 3 s ago, the rate check
        // fails.
        if (mCurrentJob == null || mCurrentJob.isDone()) {
            if (isScanRateOk()) {
                return true;
            }
            // A non-null merged result skips the rate limit, so the frame in the example above is
            // still taken once a result exists.
            if (mLastResult != null && mLastResult.mResult != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean doInitialization() {
        CameraApp app = CameraApp.getInstance();
        Context context = app.getBaseContext();
        AssetDataSource assetDataSource = new AssetDataSource(context.getAssets());
        List<DataSource> dataSources = new ArrayList<DataSource>();
        dataSources.add(assetDataSource);
        // Stays false unless every step through getRecognitionManager completes; on a caught
        // error, mRecognitionManager is not assigned.
        boolean success = false;

        try {
            // Only the three error types below are caught; any other exception from the engine
            // propagates out of initialize.
            Engine.loadNativeLibrary();
            Engine.createInstance(dataSources, new FileLicense(assetDataSource, LICENSE_FILE_NAME,
                            context.getPackageName()), new Engine.DataFilesExtensions(
                            MITAVIK_RESOURCE_FILE_EXTENSION, MITAVIK_RESOURCE_FILE_EXTENSION,
                            MITAVIK_RESOURCE_FILE_EXTENSION));
            RecognitionConfiguration recognitionConfiguration = new RecognitionConfiguration();
            recognitionConfiguration.setImageResolution(0);
            recognitionConfiguration.setImageProcessingOptions(130);
            // Languages are read once here, as English plus the device locale's match, and this
            // class does not change them later.
            recognitionConfiguration.setRecognitionLanguages(MitavikLangHelper.getSupportedLanguages());
            mRecognitionManager = Engine.getInstance().getRecognitionManager(recognitionConfiguration);
            success = true;
        } catch (UnsatisfiedLinkError e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Unable to load native library: " + e.toString());
            }
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "IOException: " + e.toString());
            }
        } catch (License.BadLicenseException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "License Error: " + e.toString());
            }
        }
        return success;
    }

    @Override
    protected void doCleanup() {
        try {
            // If close throws IllegalStateException, destroyInstance is skipped; an
            // IllegalStateException from either call is logged in debug builds only and swallowed.
            mRecognitionManager.close();
            Engine.destroyInstance();
        } catch (IllegalStateException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Error, recogniton in progress:" + e.toString());
            }
        }
    }

    @Override
    protected String getThreadName() {
        return THREAD_NAME;
    }

}
