/*
 * Drives the lifecycle of a fixed set of MCF machine-learning models for the camera. It copies
 * their files from the app's assets into internal storage, sends load, configure, switch-off and
 * unload requests through CameraService.mcfSetEvents, and records for each model whether it is
 * idle or started. Public entry points are synchronized on the instance and check that the current
 * mode supports MCF and that Mcf is started before handing off to private do* helpers, which read
 * and change the status map under mMapLock. Incoming MCF callbacks are checked against that map:
 * results reach listeners only for started models, and load failures reach listeners as
 * onModelStarted with status -1. resetState stops any enabled running model and rebuilds the map
 * with fresh idle entries.
 */
package com.motorola.camera.fsm.camera.subfsms;

import android.content.res.AssetManager;
import android.hardware.camera2.CaptureResult;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfCallbackModelLoadComplete;
import com.motorola.camera.mcf.McfCallbackModelResults;
import com.motorola.camera.mcf.McfParameters;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.utility.FileUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Listeners are McfMlStateAdapter instances returned by getListeners(). Every acquisition of
 * mMapLock happens inside a method that is synchronized on this object, so the lock order is
 * always the instance monitor first, then mMapLock.
 */
public class McfMlStateMachine extends SubStateMachine<McfMlStateMachine.McfMlStateAdapter> {

    // Logging
    private static final String TAG = "McfMlStateMachine";
    /**
     * Being constant true, per-file asset logging in cacheMlAssetsToInternal depends only on
     * Util.DEBUG.
     */
    private static final boolean DEBUG_MODELS_IN_ASSETS = true;

    // Adapter for McfMlStateMachine events
    public static class McfMlStateAdapter {
        /**
         * Called through postModelStarted, which in this class only ever passes -1, for a failed
         * load or a callback naming an unknown model. The empty bodies let a listener override
         * just the callback it needs.
         */
        public void onModelStarted(@NonNull McfParameters.Model model, int status) {}
        /**
         * Called by onModelResults only for models whose status is STARTED at the moment the
         * result arrives.
         */
        public void onModelResults(@NonNull McfCallbackModelResults modelResults) {}
    }

    // Seed MCF Model values
    Map<McfParameters.Model, ModelCurrentConfig> mModelSeed =
        Collections.unmodifiableMap(new HashMap<McfParameters.Model, ModelCurrentConfig>() {{
            // The keys of this map define the models the class handles. The constructor and
            // resetState build one status entry per key, and startModels, configureModels and
            // stopModels iterate over it in HashMap order, which is unspecified. Every model is
            // seeded with mode ON and -1 for period, priority and performance. doStartModel sends
            // these values unchanged. The map itself is unmodifiable, but its ModelCurrentConfig
            // values have public mutable fields, and doStartModel stores a separate copy for each
            // started model.
            put(McfParameters.Model.INCEPTION,
                new ModelCurrentConfig(McfParameters.Modes.ON, -1, -1, -1));

            put(McfParameters.Model.SSDMOBILENET,
                new ModelCurrentConfig(McfParameters.Modes.ON, -1, -1, -1));

            put(McfParameters.Model.HANDSSSD,
                new ModelCurrentConfig(McfParameters.Modes.ON, -1, -1, -1));

            put(McfParameters.Model.GESTURE_MV1,
                new ModelCurrentConfig(McfParameters.Modes.ON, -1, -1, -1));
        }});

    // Model state
    public static final class McfMlModelStatus {
        /**
         * Moves to STARTED in doStartModel and back to IDLE in doStopModel. resetState replaces
         * the whole status object with a fresh IDLE one.
         */
        public ModelCurrentState mState = ModelCurrentState.IDLE;
        /**
         * Set by doStartModel before mState becomes STARTED, so toString can safely dereference it
         * whenever the state is STARTED. doStopModel leaves it in place, and only resetState
         * discards it.
         */
        public ModelCurrentConfig mConfiguration = null;

        @Override
        public String toString() {
            return "McfMlModelStatus{" +
                       "state=" + mState +
                       ((mState == ModelCurrentState.STARTED) ? ",configuration=" + mConfiguration.toString() : "") +
                   "}";
        }
    }
    /**
     * Holds one entry per seeded model. The do* helpers and both MCF callbacks read and write it
     * while holding mMapLock.
     */
    private Map<McfParameters.Model, McfMlModelStatus> mModelStatus = new HashMap<>();
    /**
     * Taken only inside methods that already hold this object's monitor.
     */
    private final Object mMapLock = new Object();

    // Members
    private FsmContext mContext = null;

    /**
     * Gives every seeded model an IDLE status with no configuration, so containsKey checks later
     * succeed for exactly the four seeded models.
     */
    public McfMlStateMachine() {
        for (Map.Entry entry : mModelSeed.entrySet()) {
            mModelStatus.put((McfParameters.Model) entry.getKey(), new McfMlModelStatus());
        }
    }

    /**
     * Starts all models.
     *
     * @param context   FsmContext
     * @return result
     */
    public synchronized boolean startModels(FsmContext context) {
        boolean result = true;

        // Keeps going after a failure so one bad model does not block the others, and returns
        // false if any startModel call failed. Each startModel call runs the asset copy again, but
        // files that already exist are skipped.
        for (Map.Entry entry : mModelSeed.entrySet()) {
            if (!startModel((McfParameters.Model) entry.getKey(), context)) {
                Log.e(TAG, "startModels: unable to start model: " + entry.getKey());
                result = false;
            }
        }
        return result;
    }

    /**
     * Start a model
     *
     * @param model     mcf model to be started
     * @param context   FsmContext
     * @return result
     */
    public synchronized boolean startModel(McfParameters.Model model, FsmContext context) {
        mContext = context;
        boolean result = true;

        // When the current mode does not support MCF, nothing is sent and true is returned, so
        // callers treat the request as satisfied.
        if (SettingsHelper.isMcfSupportedByCurrentMode()) {
            if (Mcf.isStarted()) {
                try {
                    // Assets are copied before any load request, because doStartModel points MCF
                    // at the copied directory under the files dir. A copy failure returns false
                    // before the status map is touched, so the model stays IDLE.
                    cacheMlAssetsToInternal();
                } catch (IOException ex) {
                    Log.e(TAG, "startModel: model caching failure, unable to start models", ex);
                    return false;
                }

                if (Util.DEBUG) {
                    Log.d(TAG, "startModel: "+ model.toString());
                }
                // Returns false for a disabled or unknown model, and true without resending
                // anything for a model that is already started.
                result = doStartModel(model);
            }
            else {
                // MCF is not running. Debug builds report failure and log it, while other builds
                // return true and carry on silently. configureModel and stopModel follow the same
                // pattern.
                result = !Util.DEBUG;
                if (!result) {
                    Log.e(TAG, "startModel: mcf not started");
                }
            }
        }
        return result;
    }

    /**
     * Query whether a specific model is idle.
     *
     * @param model     mcf model
     * @return result
     */
    public synchronized boolean isModelIdle(McfParameters.Model model) {
        // Unlike the other public methods, this skips the MCF support and started checks. A
        // disabled model counts as idle and an unknown one as not idle.
        return doIsModelIdle(model);
    }

    /**
     * Configure models
     * @param configure     configuration
     * @return result
     */
    public synchronized boolean configureModels(boolean configure) {
        boolean result = true;

        for (Map.Entry entry : mModelSeed.entrySet()) {
            // With configure true, each started and enabled model is switched ON; with false, it
            // is switched OFF, keeping its stored period, priority and performance. Once MCF is
            // running in a supported mode, the overall result is false unless every seeded model
            // is both enabled and started.
            if (!configureModel((McfParameters.Model) entry.getKey(), configure)) {
                Log.e(TAG, "configureModels: unable to configure model: " + entry.getKey());
                result = false;
            }
        }
        return result;
    }

    /**
     * Configure model
     * @param model     mcf model
     * @param configure     configure
     * @return result
     */
    public synchronized boolean configureModel(McfParameters.Model model, boolean configure) {
        boolean result = true;

        if (SettingsHelper.isMcfSupportedByCurrentMode()) {
            if (Mcf.isStarted()) {
                if (Util.DEBUG) {
                    Log.d(TAG, "configureModel: "+ model.toString());
                }
                result = doConfigModel(model, configure);
            }
            else {
                result = !Util.DEBUG;
                if (!result) {
                    Log.e(TAG, "configureModel: mcf not started");
                }
            }
        }
        return result;
    }

    /**
     * Stops all models.
     *
     * @return result
     */
    public synchronized boolean stopModels() {
        boolean result = true;

        // All models are attempted, and the result is false if any stopModel call fails.
        for (Map.Entry entry : mModelSeed.entrySet()) {
            if (!stopModel((McfParameters.Model) entry.getKey())) {
                Log.e(TAG, "Unable to stop model: " + entry.getKey());
                result = false;
            }
        }
        return result;
    }

    /**
     * Stop model
     *
     * @param model        mcf model to be stopped
     * @return result
     */
    public synchronized boolean stopModel(McfParameters.Model model) {
        boolean result = true;

        if (SettingsHelper.isMcfSupportedByCurrentMode()) {
            if (Mcf.isStarted()) {
                // An idle or disabled model needs no stop request, so the result stays true. This
                // also keeps doStopModel from reaching its non-started error path for such models.
                if (!isModelIdle(model)) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "stopModel: " + model.toString());
                    }
                    result = doStopModel(model);
                }
            }
            else {
                // Logged at debug level here, whereas startModel and configureModel log this case
                // as an error.
                result = !Util.DEBUG;
                if (!result) {
                    Log.d(TAG, "stopModel: mcf not started");
                }
            }
        }
        return result;
    }

    /**
     * Inform machinelearning results to all registered listeners
     *
     * @param results from machinelearning models
     */
    public synchronized void onModelResults(@NonNull McfCallbackModelResults results) {
        if (Util.VERBOSE) {
            Log.d(TAG, "onModelResults: " + results.toString());
        }

        boolean post = false;

        // Only the state check runs under mMapLock. Listeners are called after it is released,
        // though this object's monitor is still held for the whole dispatch.
        synchronized (mMapLock) {
            if (mModelStatus.containsKey(results.mModel)
                    && mModelStatus.get(results.mModel).mState == ModelCurrentState.STARTED) {
                post = true;
            }
        }

        // Results for an unknown or idle model are dropped, including those that arrive after the
        // model has been stopped.
        if (!post) {
            return;
        }

        // Each listener receives the same results object, in the order getListeners returns them.
        for (McfMlStateAdapter adapter : getListeners()) {
            adapter.onModelResults(results);
        }
    }

    /**
     * Inform machinelearning load complete notices to all registered listeners
     *
     * @param status from machinelearning models
     */
    public synchronized void onModelLoadComplete(@NonNull McfCallbackModelLoadComplete status) {
        if (Util.DEBUG) {
            Log.d(TAG, "onModelLoadComplete: " + status.toString());
        }

        // Three cases are handled under mMapLock, and listeners on the failure paths are called
        // while the lock is still held. An unknown model and a failed load (non-zero status) both
        // post onModelStarted with -1. A callback for a model not in STARTED state, such as one
        // stopped before loading finished, is ignored. None of these paths changes the model's
        // state, so a failed load leaves it STARTED.
        synchronized (mMapLock) {
            if (!mModelStatus.containsKey(status.mModel)) {
                Log.e(TAG, "onModelLoadComplete: unknown model: " + status.mModel);
                postModelStarted(status.mModel, -1);
                return;
            }
            else if (mModelStatus.get(status.mModel).mState != ModelCurrentState.STARTED) {
                if (Util.DEBUG) {
                    Log.d(TAG, "ignore onModelLoadComplete: " + status.mModel + ", state=" + mModelStatus.get(status.mModel).mState);
                }
                return;
            }
            else if (status.mStatus != 0) {
                Log.e(TAG, "onModelLoadComplete: loading failure: " + status.mModel + ", state=" + mModelStatus.get(status.mModel).mState + ", status=" + status.mStatus);
                postModelStarted(status.mModel, -1);
                return;
            }
        }

        // A successful load is only logged; no onModelStarted is posted for it.
        if (Util.DEBUG) {
            Log.d(TAG, "LOADED : " + status.mModel + ", version=" + status.mVersion + ", status=" + status.mStatus);
        }
    }

    /**
     * Move ml models to initial state after trigger
     */
    @Override
    public synchronized void resetState() {
        if (Util.DEBUG) {
            Log.d(TAG, "resetState");
        }

            // Each enabled model that is not idle is stopped through stopModel, which repeats the
            // idle check and adds the MCF support and started checks. A disabled model counts as
            // idle and is skipped here, so no stop or unload request is sent for it.
            if (SettingsHelper.isMlModelInceptionEnabled() && !isModelIdle(McfParameters.Model.INCEPTION)) {
                if (Util.DEBUG) {
                    Log.d(TAG, "stopModel:" + McfParameters.Model.INCEPTION);
                }
                    stopModel(McfParameters.Model.INCEPTION);
            }

            if (SettingsHelper.isMlModelSsdMobilenetEnabled() && !isModelIdle(McfParameters.Model.SSDMOBILENET)) {
                if (Util.DEBUG) {
                    Log.d(TAG, "stopModel:" + McfParameters.Model.SSDMOBILENET);
                }
                    stopModel(McfParameters.Model.SSDMOBILENET);
            }

            if (SettingsHelper.isMlModelHandsSsdEnabled() && !isModelIdle(McfParameters.Model.HANDSSSD)) {
                if (Util.DEBUG) {
                    Log.d(TAG, "stopModel:" + McfParameters.Model.HANDSSSD);
                }
                    stopModel(McfParameters.Model.HANDSSSD);
            }

            if (SettingsHelper.isMlModelGestureMV1Enabled() && !isModelIdle(McfParameters.Model.GESTURE_MV1)) {
                if (Util.DEBUG) {
                    Log.d(TAG, "stopModel:" + McfParameters.Model.GESTURE_MV1);
                }
                    stopModel(McfParameters.Model.GESTURE_MV1);
            }
        // Reset every model to idle
        mModelStatus.clear();
        // The clear above and this loop replace every status object. Stored configurations are
        // dropped, including modes set through configureModel, and every seeded model reads IDLE
        // afterwards even if its stop request failed or was skipped.
        for (Map.Entry entry : mModelSeed.entrySet()) {
            mModelStatus.put((McfParameters.Model) entry.getKey(), new McfMlModelStatus());
        }
    }

    /**
     * Cache MCF assets to internal storage
     */
    private void cacheMlAssetsToInternal() throws IOException {
        File modelsDIR = new File(CameraApp.getInstance().getFilesDir(), "machinelearning");
        if (!modelsDIR.exists()) {
            if (Util.DEBUG) {
                Log.d(TAG, "mkdirs: " + modelsDIR.toString());
            }
            if (!modelsDIR.mkdirs()) {
                Log.e(TAG, "failed to create directory");
                throw new IOException("failed to create directory: " + modelsDIR.toString());
            }
        }

        AssetManager assets = CameraApp.getInstance().getAssets();
        String assetsHierarchy[] = null;

           // Retrieve the models subdir from assets
        try {
            // A listing failure is logged and rethrown, which makes startModel return false.
            assetsHierarchy = assets.list("machinelearning"); // models
        }
        catch (IOException ex) {
            Log.e(TAG, "failed to get model list: " + "machinelearning", ex);
            throw ex;
        }

            // Copy the models to internal storage
        for (String assetsHierarchy1 : assetsHierarchy) {
            // Each top-level asset entry gets its own directory, created before its files are
            // copied, for example inception becomes <files dir>/machinelearning/inception. If
            // mkdirs fails, an IOException is thrown and the copy stops.
            File modelDIRFile = new File(CameraApp.getInstance().getFilesDir(), "machinelearning" + "/" + assetsHierarchy1); // internals
            if (!modelDIRFile.exists()) {
            if (Util.DEBUG) {
                    Log.d(TAG, "mkdirs: " + modelDIRFile.toString());
                }
                if (!modelDIRFile.mkdirs()) {
                    Log.e(TAG, "failed to create directory");
                    throw new IOException("failed to create directory: " + modelDIRFile.toString());
                }
            }

        // Retrieve the model files from the models subdir
            String assetsFiles[] = null;
            try {
                assetsFiles = assets.list("machinelearning" + "/" + assetsHierarchy1); // models/model
            }
            catch (IOException ex) {
                Log.e(TAG, "failed to get file list: " + "machinelearning" + "/" + assetsHierarchy1, ex);
                throw ex;
            }

            for (String assetFile : assetsFiles) {
                String fullAssetFile = "machinelearning" + "/" + assetsHierarchy1 + "/" + assetFile; // models/model/file
                if (DEBUG_MODELS_IN_ASSETS) {
                    if (Util.DEBUG) Log.d(TAG, "asset: " + fullAssetFile);
                }

                File internalsFile = new File(CameraApp.getInstance().getFilesDir(), fullAssetFile);
                // Existence is the only check, so a file that is already present is kept even if
                // the packaged asset differs. clearMlAssetsFromInternal removes the whole tree so
                // the next start copies everything again.
                if (!internalsFile.exists()) {
                    if (DEBUG_MODELS_IN_ASSETS) {
                        if (Util.DEBUG) {
                            Log.d(TAG, "copying: " + internalsFile.toString());
                        }
                    }

                    try {
                        internalsFile.createNewFile();

                        // try-with-resources closes both streams even when a read or write throws.
                        // The data moves 1024 bytes at a time until read returns -1.
                        try (InputStream is = assets.open(fullAssetFile);
                             OutputStream os = new FileOutputStream(internalsFile)) {

                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = is.read(buffer)) != -1) {
                                os.write(buffer, 0, read);
                            }

                            os.flush();
                        }
                    } catch (IOException ex) {
                        Log.e(TAG, "failed to copy to: " + internalsFile.toString(), ex);
                        // A partly written file is deleted before rethrowing. Otherwise the
                        // existence check above would treat it as complete on the next start, and
                        // it would never be copied again.
                        internalsFile.delete();
                        throw ex;
                    }
                    if (Util.DEBUG) {
                        Log.d(TAG, "copied: " + internalsFile.toString());
                    }
                } else if (Util.DEBUG) {
                    if (DEBUG_MODELS_IN_ASSETS) {
                        Log.d(TAG, "exists: " + internalsFile.toString());
                    }
                }
            }
        }
    }


    /**
     * Static, so it can run without an instance. It deletes the whole machinelearning directory
     * under the files dir and logs the value FileUtility.delete returns. It does not change any
     * status map.
     */
    public static void clearMlAssetsFromInternal() {
        File models = new File(CameraApp.getInstance().getFilesDir(), "machinelearning");
        int deleted = FileUtility.delete(models);
        if (Util.DEBUG) {
            Log.d(TAG, "clearMlAssetsFromInternal deleted:" + deleted);
        }
    }

    /**
     * Enum to reflect model state
     */
    private enum ModelCurrentState {
        IDLE,
        STARTED
    }

    /**
     * Model configuration object
     */
    private static class ModelCurrentConfig {
        /**
         * These four values are passed straight into McfParameters.ModelConfig. The seeds and
         * doStopModel both use -1 for the three int fields.
         */
        public McfParameters.Modes mMode;
        public int mPeriod;
        public int mPriority;
        public int mPerformance;

        ModelCurrentConfig(McfParameters.Modes mode, int period, int priority, int perf) {
            mMode = mode;
            mPeriod = period;
            mPriority = priority;
            mPerformance = perf;
        }

        @Override
        public String toString() {
            return "ModelCurrentConfig{" +
                       "mode=" + mMode +
                       ",period=" + mPeriod +
                       ",priority=" + mPriority +
                       ",performance=" + mPerformance +
                   "}";
        }
    }

    /**
     * Is specified model enabled
     *
     * @param model to check
     * @return enabled
     */
    private boolean isModelEnabled(McfParameters.Model model) {
        boolean result = false;

        // Each model maps to its own settings flag, which is read on every call. Changing a flag
        // in settings therefore changes the outcome of the next start, stop, configure or idle
        // check. Any model without a case here counts as disabled.
        switch (model) {
            case INCEPTION: {
                result = SettingsHelper.isMlModelInceptionEnabled();
                break;
            }
            case SSDMOBILENET: {
                result = SettingsHelper.isMlModelSsdMobilenetEnabled();
                break;
            }
            case HANDSSSD: {
                result = SettingsHelper.isMlModelHandsSsdEnabled();
                break;
            }
            case GESTURE_MV1: {
                result = SettingsHelper.isMlModelGestureMV1Enabled();
                break;
            }
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Start Mcf model to machinelearning
     *
     * @param model to be started
     * @return status
     */
    private boolean doStartModel(McfParameters.Model model) {
        // The checks run in this order: an unknown model and a disabled model both fail, and a
        // model that is not IDLE is left alone and reported as a success.
        synchronized (mMapLock) {
            if (!mModelStatus.containsKey(model)) {
                Log.e(TAG, "doStartModel: unknown model: " + model);
                return false;
            }
            else if (!isModelEnabled(model)) {
                if (Util.DEBUG) {
                    Log.d(TAG, "doStartModel: disabled model: " + model);
                }
                return false;
            }
            else if (mModelStatus.get(model).mState != ModelCurrentState.IDLE) {
                if (Util.DEBUG) {
                    Log.w(TAG, "already started model: " + model + ", state:" + mModelStatus.get(model).mState + ", skipping");
                }
                return true;
            }

            // Load the model
            if (Util.DEBUG) {
                Log.d(TAG, "LOADING : " + model);
            }

            String packageDIR = CameraApp.getInstance().getFilesDir().getPath();
            // Builds <files dir>/machinelearning/<model name in lower case>/, matching the
            // directory that cacheMlAssetsToInternal creates. Locale.ENGLISH keeps the mapping
            // fixed: under a Turkish default locale, INCEPTION would lower-case with a dotless i
            // and miss the copied directory.
            packageDIR += "/" + "machinelearning" + "/" + model.toString().toLowerCase(Locale.ENGLISH) + "/";

            McfParameters modelParameters = new McfParameters();
            modelParameters.loadModel(new McfParameters.ModelTraining[]{
                    new McfParameters.ModelTraining(model, packageDIR)
                }
            );
            // The load request goes out first, followed by a separate configure request with the
            // seed values. Load completion arrives later through onModelLoadComplete, which is
            // synchronized on this object, so a callback on another thread waits until the calling
            // startModel has returned.
            CameraService.mcfSetEvents(modelParameters);

            // Configure
            ModelCurrentConfig modelConfig = mModelSeed.get(model);
            // Reached only if the seed lacks a model that the status map has. By then the load
            // request has already been sent, and the model stays IDLE.
            if (modelConfig == null) {
                Log.e(TAG, "doStartModel: missing status node for model: " + model);
                return false;
            }

            if (Util.DEBUG) {
                Log.d(TAG, "CONFIGURING (" + modelConfig.mMode + ") : " + model);
            }

            McfParameters configParameters = new McfParameters();
            configParameters.configureModel(new McfParameters.ModelConfig[]{
                    new McfParameters.ModelConfig(model,
                                                  modelConfig.mMode,
                                                  modelConfig.mPeriod,
                                                  modelConfig.mPriority,
                                                  modelConfig.mPerformance)
                }
            );
            CameraService.mcfSetEvents(configParameters);
            mModelStatus.get(model).mConfiguration = new ModelCurrentConfig(modelConfig.mMode,
                                                                            modelConfig.mPeriod,
                                                                            modelConfig.mPriority,
                                                                            modelConfig.mPerformance);
            // STARTED is set as soon as the requests are sent, without waiting for the load
            // callback. onModelLoadComplete needs this state to accept the callback, and
            // onModelResults needs it to forward results.
            mModelStatus.get(model).mState = ModelCurrentState.STARTED;

            return true;
        }
    }

    /**
     * Inform machinelearning status to all registered listeners
     *
     * @param model to be started
     * @param status from machinelearning
     */
    private void postModelStarted(McfParameters.Model model, int status) {
        // Called from onModelLoadComplete while both this object's monitor and mMapLock are held,
        // so a listener runs with both locks.
        for (McfMlStateAdapter adapter : getListeners()) {
            adapter.onModelStarted(model, status);
        }
    }

    /**
     * Query machinelearning model state
     *
     * @param model to be checked for idle
     * @return status
     */
    private boolean doIsModelIdle(McfParameters.Model model) {
        synchronized (mMapLock) {
            // An unknown model is reported as not idle, so stopModel passes it to doStopModel,
            // which then fails on the same check.
            if (!mModelStatus.containsKey(model)) {
                Log.e(TAG, "doIsModelIdle: unknown model: " + model);
                return false;
            }
            else if (!isModelEnabled(model)) {
                if (Util.DEBUG) {
                    Log.d(TAG, "doIsModelIdle: disabled model: " + model);
                }
                // A disabled model counts as idle whatever its recorded state, which makes
                // stopModel and resetState skip it.
                return true;
            }
            else {
                return (mModelStatus.get(model).mState == ModelCurrentState.IDLE);
            }
        }
    }

    /**
     * Configure Mcf model to machinelearning
     *
     * @param model to be configured
     * @param configure whether the model is switched on
     * @return status
     */
    private boolean doConfigModel(McfParameters.Model model, boolean configure) {
        // Only an enabled model in STARTED state can be reconfigured. Every other case returns
        // false without sending anything.
        synchronized (mMapLock) {
            if (!mModelStatus.containsKey(model)) {
                Log.e(TAG, "doConfigModel: unknown model: " + model);
                return false;
            }
            else if (!isModelEnabled(model)) {
                if (Util.DEBUG) {
                    Log.d(TAG, "doConfigModel: disabled model: " + model);
                }
                return false;
            }
            else if (mModelStatus.get(model).mState != ModelCurrentState.STARTED) {
                Log.e(TAG, "doConfigModel: non-started model: " + model);
                return false;
            }

            // Configure
            ModelCurrentConfig modelConfig = mModelStatus.get(model).mConfiguration;
            if (modelConfig == null) {
                Log.e(TAG, "doConfigModel: missing status node for model: " + model);
                return false;
            }

            // This config object is the model's own copy of its seed values, made by
            // doStartModel. The new mode therefore does not change the seed, and the next
            // doStartModel for this model sends the seeded mode.
            modelConfig.mMode = configure ? McfParameters.Modes.ON : McfParameters.Modes.OFF;

            if (Util.DEBUG) {
                Log.d(TAG, "(RE)CONFIGURING (" + modelConfig.mMode + ") : " + model);
            }

            // Only the mode changes. Period, priority and performance are resent from the stored
            // values, which doStartModel copied from the seed.
            McfParameters configParameters = new McfParameters();
            configParameters.configureModel(new McfParameters.ModelConfig[]{
                    new McfParameters.ModelConfig(model,
                                                  modelConfig.mMode,
                                                  modelConfig.mPeriod,
                                                  modelConfig.mPriority,
                                                  modelConfig.mPerformance)
                }
            );
            CameraService.mcfSetEvents(configParameters);
            mModelStatus.get(model).mConfiguration = modelConfig;

            return true;
        }
    }

    /**
     * Stop Mcf model to machinelearning
     *
     * @param model to be stopped
     * @return status
     */
    private boolean doStopModel(McfParameters.Model model) {
        synchronized (mMapLock) {
            if (!mModelStatus.containsKey(model)) {
                Log.e(TAG, "doStopModel: unknown model: " + model);
                return false;
            }
            else if (!isModelEnabled(model)) {
                if (Util.DEBUG) {
                    Log.d(TAG, "doStopModel: disabled model: " + model);
                }
                // A disabled model is reported as stopped without sending any request, and its
                // recorded state is left unchanged.
                return true;
            }
            else if (mModelStatus.get(model).mState != ModelCurrentState.STARTED) {
                Log.e(TAG, "doStopModel: non-started model: " + model);
                return false;
            }

            // Stop
            if (Util.DEBUG) {
                Log.d(TAG, "(UN)CONFIGURING (" + McfParameters.Modes.OFF + ") : " + model);
            }

            // Stopping reverses the start sequence: the model is first configured OFF with -1 for
            // period, priority and performance, and then unloaded in a separate request.
            McfParameters modelParameters = new McfParameters();
            modelParameters.configureModel(new McfParameters.ModelConfig[]{
                new McfParameters.ModelConfig(model,
                                              McfParameters.Modes.OFF,
                                              -1,
                                              -1,
                                              -1)
                }
            );
            CameraService.mcfSetEvents(modelParameters);

            // Unload the model
            if (Util.DEBUG) {
                Log.d(TAG, "UNLOADING : " + model);
            }

            McfParameters unloadParameters = new McfParameters();
            unloadParameters.unloadModel(new McfParameters.Model[]{model});
            CameraService.mcfSetEvents(unloadParameters);
            // IDLE is set right after the requests are sent, so from here on any late load
            // callback or result for this model is ignored.
            mModelStatus.get(model).mState = ModelCurrentState.IDLE;

            return true;
        }
    }

    /**
     * Capture results are ignored by this state machine.
     * @param captureSession        device capture session
     * @param captureResult         capture result
     */
    @Override
    public void onCaptureCompleted(String captureSession, CaptureResult captureResult) {
        // Ignore
    }
}
