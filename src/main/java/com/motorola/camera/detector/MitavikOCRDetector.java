/*
 * Runs text recognition with the MITAVIK engine, one frame at a time and with no scan-rate limit.
 * Initialization matches the business-card detector but adds a confidence level and full
 * recognition mode, takes its languages from the LANGUAGE_SELECT setting, and may show a toast
 * about the device language. Before each job, the selected languages are written again into the
 * shared manager's configuration, so a changed setting reaches the next frame. Runnables get only
 * the frame, the callback and the manager, not this detector or mLastResult.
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
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.detector.runnables.MitavikOCRDetectorRunnable;
import com.motorola.camera.detector.runnables.DetectorRunnable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MitavikOCRDetector extends Detector {

    private static final String TAG = MitavikOCRDetector.class.getSimpleName();
    private static final String THREAD_NAME = "aware-ocr";

    private static final String MITAVIK_RESOURCE_FILE_EXTENSION = ".mp3";
    private static final String LICENSE_FILE_NAME = "always_aware_bcr.license";

    private RecognitionManager mRecognitionManager;

    public MitavikOCRDetector() {
        mLastResult = new MergedResult<String>(null);
    }

    @Override
    protected DetectorRunnable getDetectorRunnable(FrameData frameData,
            OnDetectionCallback on_detection_complete) {
        // Runs on every accepted frame; getSelectedLanguages may also reset the setting to en when
        // its value has no table entry.
        mRecognitionManager.getRecognitionConfiguration().setRecognitionLanguages(
                MitavikLangHelper.getSelectedLanguages());
        return new MitavikOCRDetectorRunnable(frameData, on_detection_complete, mRecognitionManager);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean shouldProcessFrame() {
        // Accepts a frame whenever no job exists or the last one is done, cancelled included;
        // mScanRateMap is not consulted.
        return mCurrentJob == null || mCurrentJob.isDone();
    }

    @Override
    protected boolean doInitialization() {
        CameraApp app = CameraApp.getInstance();
        Context context = app.getBaseContext();
        AssetDataSource assetDataSource = new AssetDataSource(context.getAssets());
        List<DataSource> dataSources = new ArrayList<DataSource>();
        dataSources.add(assetDataSource);
        boolean success = false;

        try {
            // Only UnsatisfiedLinkError, IOException and BadLicenseException are caught and turned
            // into a false return; other failures propagate.
            Engine.loadNativeLibrary();
            Engine.createInstance(dataSources, new FileLicense(assetDataSource, LICENSE_FILE_NAME,
                            context.getPackageName()), new Engine.DataFilesExtensions(
                            MITAVIK_RESOURCE_FILE_EXTENSION, MITAVIK_RESOURCE_FILE_EXTENSION,
                            MITAVIK_RESOURCE_FILE_EXTENSION));
            RecognitionConfiguration recognitionConfiguration = new RecognitionConfiguration();
            recognitionConfiguration.setImageResolution(0);
            // LEVEL4 confidence and FULL mode are set only here, not in the business-card
            // detector.
            recognitionConfiguration.setRecognitionConfidenceLevel(RecognitionConfiguration.RecognitionConfidenceLevel.LEVEL4);
            recognitionConfiguration.setRecognitionMode(RecognitionConfiguration.RecognitionMode.FULL);
            recognitionConfiguration.setImageProcessingOptions(130);
            recognitionConfiguration.setRecognitionLanguages(
                    MitavikLangHelper.getSelectedLanguages());

            // Checks the device locale, not the selected setting: with locale ja and setting en,
            // the toast still shows while English is used. The toast is raised before the manager
            // is created, so it can appear even if that step then fails.
            if (MitavikLangHelper.isLangUnsupported(Locale.getDefault().getLanguage())) {
                Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                        R.string.dialog_OCRMode_language_not_supported);
            }

            mRecognitionManager =
                    Engine.getInstance().getRecognitionManager(recognitionConfiguration);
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
            // An IllegalStateException from close skips destroyInstance; it is logged in debug
            // builds only.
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
