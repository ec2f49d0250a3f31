/*
 * Keeps the camera's on-device ML models in step with user settings, driven by camera state
 * changes. When a mode finishes initialising, it starts or stops the inception, gesture
 * auto-capture, scene-detection and smile-detection models from the current settings. It then
 * registers one listener on nine settings, so a later change re-runs only the matching handler.
 * Entering mode teardown or app closing removes those listeners and detaches the result adapter.
 * The inner ShowMlResults formats scene and gesture results into a toast when their debug options
 * are on. Each handler logs and returns until the first state event has cached the ML sub-state
 * machine.
 */
package com.motorola.camera.mcfmanagers;

import android.graphics.Color;
import android.util.ArraySet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ai.model.ContentAiProviderHelper;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.subfsms.McfMlStateMachine;
import com.motorola.camera.mcf.McfCallbackModelResults;
import com.motorola.camera.mcf.McfModelResult;
import com.motorola.camera.mcf.McfParameters;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.ModelUpdateDialogHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * MCF Settings Manager
 */
public class McfMlSettingManager extends StateChangeListener {

    private static final String TAG = "McfMlSettingManager";

    /**
     * Owns the results toast and the adapter; the adapter is attached to the ML state machine when
     * mode init exits and detached on teardown or app closing.
     */
    public final ShowMlResults mShowMlResults = new ShowMlResults();
    /**
     * Held in a field so unregisterSettingsManager hands SettingsManager the same listener object
     * that stateChanged registered.
     */
    public SettingChangeListener mSettingsListener = this::onSettingChanged;
    /**
     * Null until stateChanged first runs; every handle method checks it before use.
     */
    public McfMlStateMachine mMcfMlStateMachine;
    /**
     * Passed to each capability check, and when true the model-update dialog checks are skipped.
     */
    public boolean mIsCliDisplay;

    public McfMlSettingManager(boolean isCliDisplay) {
        mIsCliDisplay = isCliDisplay;
    }

    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // An ArraySet merges any keys shared by the four groups; the result is returned read-only.
        Set<StateKey> states = new ArraySet<StateKey>();
        states.addAll(StateHelper.STATE_KEYS_CAMERA_OPEN);
        states.addAll(StateHelper.STATE_KEYS_MODE_INIT);
        states.addAll(StateHelper.STATE_KEYS_MODE_TEARDOWN);
        states.addAll(StateHelper.STATE_KEYS_APP_CLOSING);
        return Collections.unmodifiableCollection(states);
    }

    /**
     * Starts the gesture model when the auto-capture gesture setting is 1 or 2 and stops it for
     * any other value, such as 0. If the device is not GestureMV1 capable it returns without
     * stopping anything, so a running model is left as is.
     */
    public final void handleGestureAutoCapture() {
        McfParameters.Model model = McfParameters.Model.GESTURE_MV1;
        ContentAiProviderHelper.Feature feature = ContentAiProviderHelper.Feature.GESTURE_AUTO_CAPTURE;

        if (mMcfMlStateMachine == null) {
            Log.e(TAG, "mMcfMlStateMachine is null");
            return;
        }

        if (!SettingsHelper.isMlModelGestureMV1Capable(mIsCliDisplay)) {
            Log.e(TAG, "Mcf is not GestureMV1 capable");
            return;
        }

        // The setting value is unboxed as Integer, so it must hold an Integer.
        int mode = (Integer) SettingsManager.get(SettingsManager.MCF_AUTO_CAPTURE_GESTURE).mValue;

        if (mode == 1 || mode == 2) {
            Map<ContentAiProviderHelper.Model, McfParameters.ModelResourceFile> resourceFiles =
                    ContentAiProviderHelper.getModelResourceFiles(feature);

            // With no resources the method returns without starting or stopping, so the model
            // keeps its previous state.
            if (resourceFiles.isEmpty()) {
                Log.e(TAG, "GESTURE_AUTO_CAPTURE does not have any resources");
                return;
            } else {
                // The order of this array fixes the order of resource files handed to startModel;
                // one model gives a one-element array.
                ContentAiProviderHelper.Model[] models = {
                        ContentAiProviderHelper.Model.GESTURE_AUTO_CAPTURE_MODEL,
                };

                McfParameters.ModelResourceFile[] modelResourceFiles = new McfParameters.ModelResourceFile[models.length];
                for (int i = 0; i < modelResourceFiles.length; i++) {
                    // Map.get gives null for a model key the map lacks, and that entry goes to
                    // startModel unchanged.
                    modelResourceFiles[i] = resourceFiles.get(models[i]);
                }
                // On a non-CLI display the model-update dialog check runs just before the model
                // starts.
                if (!mIsCliDisplay)
                    ModelUpdateDialogHelper.checkModelStateUpdate(feature, true);
                mMcfMlStateMachine.startModel(model, modelResourceFiles);
            }
        } else {
            mMcfMlStateMachine.stopModel(model);
        }
    }

    /**
     * Inception needs no resource files, so an enabled setting starts it with an empty array and a
     * disabled one stops it.
     */
    public final void handleInception() {
        McfParameters.Model model = McfParameters.Model.INCEPTION;

        if (mMcfMlStateMachine == null) {
            Log.e(TAG, "mMcfMlStateMachine is null");
            return;
        }

        if (!SettingsHelper.isMlModelInceptionCapable(mIsCliDisplay)) {
            Log.e(TAG, "Mcf is not Inception capable");
            return;
        }

        if ((boolean) SettingsManager.get(SettingsManager.MCF_ML_MODEL_INCEPTION).mValue) {
            McfParameters.ModelResourceFile[] modelResourceFile =
                    new McfParameters.ModelResourceFile[0];
            mMcfMlStateMachine.startModel(model, modelResourceFile);
        } else {
            mMcfMlStateMachine.stopModel(model);
        }
    }

    /**
     * The scene-detection model setting gates the whole method: when it is false nothing is
     * started or stopped. When it is true, the AISD setting decides, false stopping the model and
     * true starting it.
     */
    public final void handleSceneDetection() {
        ContentAiProviderHelper.Feature feature = ContentAiProviderHelper.Feature.SCENE_DETECTION;
        McfParameters.Model model = McfParameters.Model.SCENE_DETECTION;

        if (mMcfMlStateMachine == null) {
            Log.e(TAG, "mMcfMlStateMachine is null");
            return;
        }

        boolean isMlModelSceneDetection = (boolean) SettingsManager.get(SettingsManager.MCF_ML_MODEL_SCENE_DETECTION).mValue;
        if (!isMlModelSceneDetection) {
            return;
        }

        boolean stopModel = !(boolean) SettingsManager.get(SettingsManager.MCF_AISD).mValue;

        if (stopModel) {
            mMcfMlStateMachine.stopModel(model);
        } else {
            // Unlike the gesture path, the dialog check here runs before the resource lookup, so
            // it still runs when no resources are found.
            if (!mIsCliDisplay && isMlModelSceneDetection) {
                ModelUpdateDialogHelper.checkModelStateUpdate(feature, true);
            }

            Map<ContentAiProviderHelper.Model, McfParameters.ModelResourceFile> resourceFiles =
                    ContentAiProviderHelper.getModelResourceFiles(feature);

            // Empty resources log and return, leaving the model's state unchanged.
            if (resourceFiles.isEmpty()) {
                Log.e(TAG, "SCENE_DETECTION does not have any resources");
                return;
            } else {
                ContentAiProviderHelper.Model[] models = {
                        ContentAiProviderHelper.Model.SCENE_DETECTION_MODEL,
                };

                McfParameters.ModelResourceFile[] modelResourceFiles = new McfParameters.ModelResourceFile[models.length];
                for (int i = 0; i < modelResourceFiles.length; i++) {
                    modelResourceFiles[i] = resourceFiles.get(models[i]);
                }

                mMcfMlStateMachine.startModel(model, modelResourceFiles);
            }
        }
    }

    /**
     * Logs only; a change to this setting starts or stops nothing.
     */
    public final void handleSsdMobilenet() {
        Log.e(TAG, "MCF_ML_MODEL_SSDMOBILENET not supported");
    }

    public final void handleHandSsd() {
        Log.e(TAG, "MCF_ML_MODEL_HANDSSSD not supported");
    }

    /**
     * Smile detection starts only when all three hold: auto-capture-smile is non-zero, the smile
     * model setting is true, and the MCF config allows it. If any one is false the model is
     * stopped. Example: auto-capture 0 with the other two true gives stopModel.
     */
    public final void handleSmileDetection() {
        McfParameters.Model model = McfParameters.Model.SMILE_DETECTION;

        if (mMcfMlStateMachine == null) {
            Log.e(TAG, "mMcfMlStateMachine is null");
            return;
        }

        boolean autoCaptureSmileEnabled =
                ((int) SettingsManager.get(SettingsManager.MCF_AUTO_CAPTURE_SMILE).mValue != 0);
        boolean smileDetectionEnabled =
                (boolean) SettingsManager.get(SettingsManager.MCF_ML_MODEL_SMILE_DETECTION).mValue;
        boolean smileDetectionCapable =
                SettingsHelper.isMlModelSmileDetectionEnabledOnMcfConfig(mIsCliDisplay);

        if (autoCaptureSmileEnabled && smileDetectionEnabled && smileDetectionCapable) {
            // A DSP-capable device loads the quantised feature and model; otherwise the plain
            // smile detection pair is used.
            final boolean hasDspModel =
                    SettingsHelper.isMlModelSmileDetectionDspCapable(mIsCliDisplay);

            ContentAiProviderHelper.Feature feature;
            ContentAiProviderHelper.Model modelQuant;

            if (hasDspModel) {
                feature = ContentAiProviderHelper.Feature.SMILE_DETECTION_QUANT;
                modelQuant = ContentAiProviderHelper.Model.SMILE_DETECTION_QUANT_MODEL;
            } else {
                feature = ContentAiProviderHelper.Feature.SMILE_DETECTION;
                modelQuant = ContentAiProviderHelper.Model.SMILE_DETECTION_MODEL;
            }

            boolean stopModel = false;

            // Only a non-CLI display asks the dialog helper. A true result skips both start and
            // stop, so the model keeps its previous state.
            if (!mIsCliDisplay)
                stopModel = ModelUpdateDialogHelper.checkModelStateUpdateForMotSmileDetect(feature);

            if (!stopModel) {
                Map<ContentAiProviderHelper.Model, McfParameters.ModelResourceFile> resourceFiles =
                        ContentAiProviderHelper.getModelResourceFiles(feature);

                // With an empty resource map nothing is started or stopped.
                if (!resourceFiles.isEmpty()) {
                    ContentAiProviderHelper.Model[] models = {
                            modelQuant,
                    };
                    McfParameters.ModelResourceFile[] modelResourceFiles = new McfParameters.ModelResourceFile[models.length];
                    for (int i = 0; i < modelResourceFiles.length; i++) {
                        modelResourceFiles[i] = resourceFiles.get(models[i]);
                    }
                    mMcfMlStateMachine.startModel(model, modelResourceFiles);
                }
            }
        } else {
            mMcfMlStateMachine.stopModel(model);
        }
    }

    /**
     * Matches the changed key against each setting name in turn, and the first match picks the
     * handler. The gesture MV1 key is a no-op, keys not listed are ignored, and scene and smile
     * detection each react to two keys.
     */
    void onSettingChanged(Setting setting) {
        if (SettingsManager.MCF_ML_MODEL_INCEPTION.mName.equals(setting.mKey)) {
            handleInception();
        } else if (SettingsManager.MCF_ML_MODEL_SSDMOBILENET.mName.equals(setting.mKey)) {
            handleSsdMobilenet();
        } else if (SettingsManager.MCF_ML_MODEL_HANDSSSD.mName.equals(setting.mKey)) {
            handleHandSsd();
        } else if (SettingsManager.MCF_ML_MODEL_GESTURE_MV1.mName.equals(setting.mKey)) {
            // nothing to do for this model
        } else if (SettingsManager.MCF_AUTO_CAPTURE_GESTURE.mName.equals(setting.mKey)) {
            handleGestureAutoCapture();
        } else if (SettingsManager.MCF_AISD.mName.equals(setting.mKey) ||
                   SettingsManager.MCF_ML_MODEL_SCENE_DETECTION.mName.equals(setting.mKey)) {
            handleSceneDetection();
        } else if (SettingsManager.MCF_AUTO_CAPTURE_SMILE.mName.equals(setting.mKey) ||
                    SettingsManager.MCF_ML_MODEL_SMILE_DETECTION.mName.equals(setting.mKey)) {
            handleSmileDetection();
        }
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // The sub-state machine is looked up once, on the first listened event of any kind, and
        // reused after that.
        if (mMcfMlStateMachine == null) {
            FsmContext fsmContext = event.mFsmContext;
            mMcfMlStateMachine = (McfMlStateMachine) fsmContext.mSubStateMachineMap.get(
                    FsmContext.SubStateMachineType.MCF_ML);
        }

        // The handlers run once with current values before the listeners are registered, so models
        // match settings even when nothing changes later.
        if (StateHelper.isExitingModeInit(event)) {
            // Returning here also skips listener and adapter registration; the later teardown
            // still unregisters them.
            if (CameraModeSwitch.getUseCase(event.mFsmContext) == null) {
                Log.e(TAG, "getUseCase returned null");
                return;
            }

            if (!SettingsHelper.isMcfSupportedByCurrentMode()) {
                Log.e(TAG, "Mcf not supported by current mode");
                return;
            }

            handleInception();
            handleGestureAutoCapture();
            handleSceneDetection();
            handleSmileDetection();
            SettingsManager.registerChangeListener(
                    SettingsManager.MCF_ML_MODEL_INCEPTION, mSettingsListener);
            SettingsManager.registerChangeListener(
                    SettingsManager.MCF_ML_MODEL_SSDMOBILENET, mSettingsListener);
            SettingsManager.registerChangeListener(
                    SettingsManager.MCF_ML_MODEL_HANDSSSD, mSettingsListener);
            SettingsManager.registerChangeListener(
                    SettingsManager.MCF_ML_MODEL_GESTURE_MV1, mSettingsListener);
            SettingsManager.registerChangeListener(
                    SettingsManager.MCF_AUTO_CAPTURE_GESTURE, mSettingsListener);
            SettingsManager.registerChangeListener(
                    SettingsManager.MCF_ML_MODEL_SCENE_DETECTION, mSettingsListener);
            SettingsManager.registerChangeListener(
                    SettingsManager.MCF_AISD, mSettingsListener);
            SettingsManager.registerChangeListener(
                    SettingsManager.MCF_AUTO_CAPTURE_SMILE, mSettingsListener);
            SettingsManager.registerChangeListener(
                    SettingsManager.MCF_ML_MODEL_SMILE_DETECTION, mSettingsListener);
            // Attaches the result adapter so debug toasts appear while this mode is active.
            mShowMlResults.registerMcfMlStateListeners(true, event.mFsmContext);
        } else if (event.isEntering(CameraModeSwitch.MODE_TEARDOWN_KEY)) {
            unregisterSettingsManager();
            mShowMlResults.registerMcfMlStateListeners(false, event.mFsmContext);
        } else if (event.isEntering(StateHelper.STATE_KEYS_APP_CLOSING)) {
            unregisterSettingsManager();
            mShowMlResults.registerMcfMlStateListeners(false, event.mFsmContext);
        }
    }

    /**
     * Removes the same nine registrations made in stateChanged, using the same listener instance.
     */
    public final void unregisterSettingsManager() {
        SettingsManager.unregisterChangeListener(
                SettingsManager.MCF_ML_MODEL_INCEPTION, mSettingsListener);
        SettingsManager.unregisterChangeListener(
                SettingsManager.MCF_ML_MODEL_SSDMOBILENET, mSettingsListener);
        SettingsManager.unregisterChangeListener(
                SettingsManager.MCF_ML_MODEL_HANDSSSD, mSettingsListener);
        SettingsManager.unregisterChangeListener(
                SettingsManager.MCF_ML_MODEL_GESTURE_MV1, mSettingsListener);
        SettingsManager.unregisterChangeListener(
                SettingsManager.MCF_AUTO_CAPTURE_GESTURE, mSettingsListener);
        SettingsManager.unregisterChangeListener(
                SettingsManager.MCF_ML_MODEL_SCENE_DETECTION, mSettingsListener);
        SettingsManager.unregisterChangeListener(
                SettingsManager.MCF_AISD, mSettingsListener);
        SettingsManager.unregisterChangeListener(
                SettingsManager.MCF_AUTO_CAPTURE_SMILE, mSettingsListener);
        SettingsManager.unregisterChangeListener(
                SettingsManager.MCF_ML_MODEL_SMILE_DETECTION, mSettingsListener);
    }

    /**
     * Shows ML detection results (Scene detection and Gesture detection) in a Toast.
     */
    public class ShowMlResults {

        /**
         * Starts as an empty toast so the first showToast has an object to cancel.
         */
        public Toast mToastMl = new Toast(CameraApp.sInstance);

        /**
         * Cancels the previous toast so only the newest result shows. It builds a long-duration
         * text toast anchored to the top with the given offsets, then tints its view. An alpha of
         * 85 out of 255 gives about one third opacity.
         */
        private void showToast(String text, int color, int x, int y) {
            mToastMl.cancel();
            mToastMl = Toast.makeText(CameraApp.sInstance, text, Toast.LENGTH_LONG);
            mToastMl.setGravity(Gravity.TOP, x, y);
            View view = mToastMl.getView();
            view.setBackgroundColor(color);
            view.getBackground().setAlpha(85); // alpha out of 255
            mToastMl.show();
        }

        public McfMlStateMachine.McfMlStateAdapter mMcfMlStateAdapter =
                new McfMlStateMachine.McfMlStateAdapter() {

            // Appends the title line, then each result whose score reaches scoreThreshold as
            // label:score, followed by :box when the bounding box is valid. Scores use two
            // decimals, so a label "sky" scoring 0.756 becomes "sky:0.76". Returns true if at
            // least one result was written. The title is appended even when none pass.
            private boolean createToastMsg(StringBuilder sb, McfCallbackModelResults mcfCallbackModelResults,
                                      String title, double scoreThreshold) {
                int nbResults = 0;
                ArrayList<McfModelResult> results = mcfCallbackModelResults.mResults;
                sb.append(title).append(System.lineSeparator());
                DecimalFormat df = new DecimalFormat("#0.00");

                boolean hasResult = false;
                for (McfModelResult result : results) {
                    if (result.mScore >= scoreThreshold) {
                        // Both flags become true after the first appended result, so separators go
                        // only between entries and never before the first.
                        if ((hasResult) && (nbResults != 0)) {
                            sb.append(System.lineSeparator());
                        }
                        //toast text to screen
                        sb.append(result.mLabel).append(':').append(df.format(result.mScore));
                        if (result.mBoundingBoxValid) {
                            sb.append(':').append(result.mBoundingBox);
                        }
                        nbResults++;

                        hasResult = hasResult | true;
                    }
                }

                return hasResult;
            }

            // Model start notifications are ignored; only results produce output.
            @Override
            public void onModelStarted(McfParameters.Model model, int status) {
            }

            @Override
            public synchronized void onModelResults(McfCallbackModelResults mcfCallbackModelResults) {
                if (mcfCallbackModelResults.mStatus == 0) {
                    StringBuilder sb = new StringBuilder();
                    boolean hasResult = false;

                    if (SettingsHelper.isMlModelSceneDetectionDebug() &&
                        mcfCallbackModelResults.mModel == McfParameters.Model.SCENE_DETECTION) {
                        hasResult = hasResult | createToastMsg(sb, mcfCallbackModelResults, "Motorola Scene Detection", 0.0);
                    }

                    if (((boolean) SettingsManager.get(SettingsManager.MCF_ML_MODEL_GESTURE_DEBUG).mValue)
                            && mcfCallbackModelResults.mModel == McfParameters.Model.GESTURE_MV1) {
                        hasResult = hasResult | createToastMsg(sb, mcfCallbackModelResults, "Motorola Gesture Detection", 0.0);
                    }

                    // No toast is shown when no debug block ran or no result passed the threshold.
                    if (hasResult) {
                        showToast(sb.toString(), Color.YELLOW, 0, 200);
                    }
                }
            }
        };

        /**
         * Fetches the ML sub-state machine from the given context on each call rather than using
         * the outer cached field, then adds or removes the adapter according to doRegister.
         */
        public void registerMcfMlStateListeners(boolean doRegister, FsmContext fsmContext) {
            McfMlStateMachine mcfMlStateMachine = (McfMlStateMachine) fsmContext.mSubStateMachineMap.get(
                    FsmContext.SubStateMachineType.MCF_ML);

            if (doRegister) {
                mcfMlStateMachine.addStateListener(mMcfMlStateAdapter);
            } else {
                mcfMlStateMachine.removeStateListener(mMcfMlStateAdapter);
            }
        }
    }
}
