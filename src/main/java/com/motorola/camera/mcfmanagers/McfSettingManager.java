/*
 * Pushes camera settings to the MCF pipeline as McfParameters batches, each sent with one
 * CameraService.mcfSetEvents call, and keeps those batches in step with the camera state machine.
 * When mode init ends with a use case in a mode that supports MCF, stateChanged registers setting
 * listeners through setEnable, sends every group at once (Setting.ALL) and then sends a separate
 * scene-mode batch. After that, each change of a registered setting resends only that setting's
 * group, as long as MCF is still supported and started. Mode teardown resets the scene to 0, and
 * app closing removes the listeners; the mEnable flag keeps registration from being repeated.
 */
package com.motorola.camera.mcfmanagers;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.Util;
import com.motorola.camera.ai.model.ContentAiProviderHelper;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfParameters;
import com.motorola.camera.relighting.RelightingUtil;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.RTBokehBarComponent;

import java.util.Collection;
import java.util.Map;

public class McfSettingManager extends StateChangeListener {

    private static final String TAG = McfSettingManager.class.getSimpleName();

    private static final int FORCED_FUSION = 2;
    /**
     * Passed as the first argument of setJpegParameters; JPEG_THUMBNAIL_QUALITY is passed as the
     * second, and both are 95.
     */
    private static final int JPEG_QUALITY = 95;
    private static final int JPEG_THUMBNAIL_QUALITY = 95;
    /**
     * Channel indices passed as the first argument of setDebugLogMask. The LOGDD and LOGML
     * channels take an int mask, while the LOGAD channel takes the String read from its setting.
     */
    private static final int MCF_DEBUG_LOGDD = 0;
    private static final int MCF_DEBUG_LOGAD = 1;
    private static final int MCF_DEBUG_LOGML = 2;


    /**
     * Chooses which groups sendMcfParameters fills: ALL fills every group, and any other value
     * fills only the groups whose condition names it. Some values share a group: FACE_BEAUTY and
     * FACE_BEAUTY_LEVEL both resend beauty mode and level, SINGLE_BOKEH and SINGLE_BOKEH_LEVEL
     * both resend bokeh mode and level, and MCF_PICTURE_SIZE and FRONT_MIRROR both resend the JPEG
     * parameters.
     */
    private enum Setting {
        ALL,
        HDR,
        FLASH,
        FACE_BEAUTY,
        FACE_BEAUTY_LEVEL,
        RTBOKEH_LEVEL,
        MCF_DEBUG_MASK0,
        MCF_DEBUG_MASK1,
        MCF_DEBUG_MASK2,
        MCF_DEBUG_MASK3,
        MCF_DEBUG_MASK4,
        MCF_PICTURE_SIZE,
        MCF_DEBUG_LOGDD_MASK,
        MCF_DEBUG_LOGAD_MASK,
        MCF_DEBUG_LOGML_MASK,
        SELECTIVE_COLOR,
        SELECTIVE_COLOR_PIXEL,
        SELECTIVE_COLOR_THRESHOLD,
        MOTION_PHOTOS,
        MOTION_PHOTOS_DURATIONS,
        MCF_SR_ENABLE,
        MCF_SN_ENABLE,
        MCF_UBI_FOCUS_ENABLE,
        SINGLE_BOKEH_LEVEL,
        SINGLE_BOKEH,
        MCF_MLRN_GROUND_TRUTHS_DEBUG,
        MCF_MLRN_GROUND_TRUTHS,
        WATER_MARK,
        FRONT_MIRROR,
        MCF_AUTO_CAPTURE_SMILE,
        MCF_AUTO_CAPTURE_GESTURE,
        MCF_COMPOSITION_CAPTURE,
        RELIGHTING,
        RELIGHTING_LIGHT_TYPE,
        MCF_AISD,
    };

    /**
     * True while the setting listeners are registered and changed only by setEnable, which uses it
     * to skip repeated registration or unregistration. mSettingListener also checks it, so a
     * change delivered after disabling sends nothing.
     */
    private boolean mEnable;

    /**
     * Shared listener that maps a changed setting's key to the matching Setting value and sends
     * only that group. It sends only while enabled, while the current mode supports MCF and while
     * MCF is started. Otherwise the change is dropped here, and the current value goes out at the
     * next ALL send on mode init, because sendMcfParameters always reads values fresh. A key with
     * no matching branch is ignored.
     */
    private SettingChangeListener mSettingListener = (setting) -> {
        if (mEnable && SettingsHelper.isMcfSupportedByCurrentMode() && Mcf.isStarted()) {
            // Keys are compared by the setting's mName string, so the order of the branches
            // matters only if two settings share a name.
            if (SettingsManager.HDR.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.HDR);
            } else if (SettingsManager.FACE_BEAUTY.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.FACE_BEAUTY);
            } else if (SettingsManager.FACE_BEAUTY_LEVEL.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.FACE_BEAUTY_LEVEL);
            } else if (SettingsManager.RTBOKEH_LEVEL.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.RTBOKEH_LEVEL);
            } else if (SettingsManager.SELECTIVE_COLOR.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.SELECTIVE_COLOR);
            } else if (SettingsManager.SELECTIVE_COLOR_PIXEL.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.SELECTIVE_COLOR_PIXEL);
            } else if (SettingsManager.SELECTIVE_COLOR_THRESHOLD.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.SELECTIVE_COLOR_THRESHOLD);
            } else if (SettingsManager.FLASH.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.FLASH);
            } else if (SettingsManager.MCF_DEBUG_MASK0.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_DEBUG_MASK0);
            } else if (SettingsManager.MCF_DEBUG_MASK1.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_DEBUG_MASK1);
            } else if (SettingsManager.MCF_DEBUG_MASK2.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_DEBUG_MASK2);
            } else if (SettingsManager.MCF_DEBUG_MASK3.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_DEBUG_MASK3);
            } else if (SettingsManager.MCF_DEBUG_MASK4.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_DEBUG_MASK4);
            } else if (SettingsManager.PICTURE_SIZE.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_PICTURE_SIZE);
            } else if (SettingsManager.MCF_DEBUG_LOGDD_MASK.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_DEBUG_LOGDD_MASK);
            } else if (SettingsManager.MCF_DEBUG_LOGAD_MASK.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_DEBUG_LOGAD_MASK);
            } else if (SettingsManager.MCF_DEBUG_LOGML_MASK.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_DEBUG_LOGML_MASK);
            } else if (SettingsManager.MOTION_PHOTOS.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MOTION_PHOTOS);
            } else if (SettingsManager.MOTION_PHOTOS_DURATIONS.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MOTION_PHOTOS_DURATIONS);
            } else if (SettingsManager.MCF_SR_ENABLE.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_SR_ENABLE);
            } else if (SettingsManager.MCF_SN_ENABLE.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_SN_ENABLE);
            } else if (SettingsManager.MCF_UBI_FOCUS_ENABLE.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_UBI_FOCUS_ENABLE);
            } else if (SettingsManager.RELIGHTING.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.RELIGHTING);
            } else if (SettingsManager.RELIGHTING_LIGHT_TYPE.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.RELIGHTING_LIGHT_TYPE);
            } else if (SettingsManager.SINGLE_BOKEH_LEVEL.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.SINGLE_BOKEH_LEVEL);
            } else if (SettingsManager.SINGLE_BOKEH.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.SINGLE_BOKEH);
            } else if (SettingsManager.MCF_MLRN_GROUND_TRUTHS.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_MLRN_GROUND_TRUTHS);
            } else if (SettingsManager.FRONT_MIRROR.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.FRONT_MIRROR);
            } else if (SettingsManager.MCF_AUTO_CAPTURE_SMILE.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_AUTO_CAPTURE_SMILE);
            } else if (SettingsManager.MCF_AUTO_CAPTURE_GESTURE.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_AUTO_CAPTURE_GESTURE);
            } else if (SettingsManager.MCF_COMPOSITION_CAPTURE.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_COMPOSITION_CAPTURE);
            } else if (SettingsManager.MCF_AISD.mName.equals(setting.getKey())) {
                sendMcfParameters(Setting.MCF_AISD);
            }
        }
    };

    private SettingChangeListener<Size> mPictureSizeListener = (setting) -> {
        if (mEnable && SettingsHelper.isMcfSupportedByCurrentMode() && !Mcf.isStarted()) {
        }
    };

    /**
     * Builds one McfParameters holding only the groups chosen by setting and sends it in a single
     * mcfSetEvents call. ALL also adds the full-frame streaming status. Every value is read from
     * SettingsManager at call time rather than taken from a change event. The method does nothing
     * unless the current mode supports MCF and MCF is started, so a call made before start is
     * dropped, not queued.
     */
    @SuppressLint({"SdCardPath"})
    public static void sendMcfParameters(Setting setting) {
        if (SettingsHelper.isMcfSupportedByCurrentMode() && Mcf.isStarted()) {
            McfParameters parameters = new McfParameters();

            // Flash value 1 or 3 gives ON. Value 2 gives AUTO unless the motion photos setting is
            // 1, in which case it gives OFF, and any other value gives OFF. Example: flash 2 with
            // motion photos 0 sends AUTO, and flash 2 with motion photos 1 sends OFF.
            if (Setting.ALL == setting || Setting.FLASH == setting) {
                boolean autoHdr = (SettingsManager.get(SettingsManager.MOTION_PHOTOS)
                                .getValue() == 1);
                int value = SettingsManager.get(SettingsManager.FLASH).getValue();
                parameters.setFlashMode(1 == value || 3 == value ?
                        McfParameters.Modes.ON
                      : 2 == value && !autoHdr ?
                        McfParameters.Modes.AUTO
                      :
                        McfParameters.Modes.OFF);
            }

            // Same mapping as flash except that only 1 gives ON, so HDR 3 sends OFF. HDR 2 sends
            // AUTO only while motion photos is not 1.
            if (Setting.ALL == setting || Setting.HDR == setting) {
                boolean autoHdr = (SettingsManager.get(SettingsManager.MOTION_PHOTOS)
                                .getValue() == 1);
                int value = SettingsManager.get(SettingsManager.HDR).getValue();
                parameters.setHdrMode(1 == value ?
                        McfParameters.Modes.ON
                      : 2 == value && !autoHdr ?
                        McfParameters.Modes.AUTO
                      :
                        McfParameters.Modes.OFF);
            }

            // Either beauty setting resends both the mode and the current level, so a level change
            // also carries the current mode. Value 1 gives ON, 2 gives AUTO and anything else
            // gives OFF.
            if (Setting.ALL == setting || Setting.FACE_BEAUTY == setting || Setting.FACE_BEAUTY_LEVEL == setting) {
                int value = SettingsManager.get(SettingsManager.FACE_BEAUTY).getValue();
                parameters.setBeautificationParams(1 == value ?
                        McfParameters.Modes.ON :
                        2 == value ?
                                McfParameters.Modes.AUTO :
                                McfParameters.Modes.OFF,
                        SettingsManager.get(SettingsManager.FACE_BEAUTY_LEVEL).getValue());
            }

            // Values 1, 2 and any other value give ON, AUTO and OFF. Flash and HDR also read this
            // setting, but a motion photos change sent alone does not refill them; they pick up
            // the new value when their own group is next sent or at the next ALL send.
            if (Setting.ALL == setting || Setting.MOTION_PHOTOS == setting) {
                int value = SettingsManager.get(SettingsManager.MOTION_PHOTOS).getValue();
                parameters.setBestShotVideoParams(1 == value ?
                        McfParameters.Modes.ON :
                        2 == value ?
                                McfParameters.Modes.AUTO :
                                McfParameters.Modes.OFF);
            }
            // The blur level is the bokeh bar component's ratio cast to int, or 0 in segmentation
            // mode. The value comes from the UI component, not from the RTBOKEH_LEVEL setting, so
            // a setting change only triggers the read.
            if (Setting.ALL == setting || Setting.RTBOKEH_LEVEL == setting) {
                parameters.setRTBokehBlurLevel(SettingsHelper.isSegmentationMode()? 0 : (int)RTBokehBarComponent.getRatio());
            }
            // Single-camera bokeh is ON only for setting value 1, and the level is sent with
            // either mode.
            if (Setting.ALL == setting || Setting.SINGLE_BOKEH_LEVEL == setting || Setting.SINGLE_BOKEH == setting) {
                parameters.setSFBokehParams((SettingsManager.get(SettingsManager.SINGLE_BOKEH).getValue() == 1)
                        ? McfParameters.Modes.ON : McfParameters.Modes.OFF,
                        SettingsManager.get(SettingsManager.SINGLE_BOKEH_LEVEL).getValue());
            }
            // The boolean setting maps directly to ON or OFF.
            if (Setting.ALL == setting || Setting.SELECTIVE_COLOR == setting) {
                parameters.setSelectiveColorParams(SettingsManager.get(
                        SettingsManager.SELECTIVE_COLOR).getValue() ? McfParameters.Modes.ON :
                        McfParameters.Modes.OFF);
            }
            // Example: 0x00FF8000 gives red 255, green 128 and blue 0; any bits above bit 23 are
            // masked off.
            if (Setting.ALL == setting || Setting.SELECTIVE_COLOR_PIXEL == setting) {
                int selectPixel = SettingsManager.get(
                        SettingsManager.SELECTIVE_COLOR_PIXEL).getValue();
                // Split the packed RGB pixel into its red, green and blue components
                parameters.setSelectiveColorSelection(((selectPixel >> 16) & 0xFF),
                        ((selectPixel >> 8) & 0xFF), (selectPixel & 0xFF));
            }
            if (Setting.ALL == setting || Setting.SELECTIVE_COLOR_THRESHOLD == setting) {
                int threshold = SettingsManager
                        .get(SettingsManager.SELECTIVE_COLOR_THRESHOLD).getValue();
                parameters.setSelectiveColorThreshold(threshold);
            }

            // Each of the five debug masks goes out with its own index, 0 to 4, as the second
            // argument, and an ALL send sets all five in one batch.
            if (Setting.ALL == setting || Setting.MCF_DEBUG_MASK0 == setting) {
                int mask0 = SettingsManager.get(
                        SettingsManager.MCF_DEBUG_MASK0).getValue();
                parameters.setDebugParamsMode(mask0,  0);
            }
            if (Setting.ALL == setting || Setting.MCF_DEBUG_MASK1 == setting) {
                int mask1 = SettingsManager.get(
                        SettingsManager.MCF_DEBUG_MASK1).getValue();
                parameters.setDebugParamsMode(mask1, 1);
            }
            if (Setting.ALL == setting || Setting.MCF_DEBUG_MASK2 == setting) {
                int mask2 = SettingsManager.get(
                        SettingsManager.MCF_DEBUG_MASK2).getValue();
                parameters.setDebugParamsMode(mask2, 2);
            }
            if (Setting.ALL == setting || Setting.MCF_DEBUG_MASK3 == setting) {
                int mask3 = SettingsManager.get(
                        SettingsManager.MCF_DEBUG_MASK3).getValue();
                parameters.setDebugParamsMode(mask3, 3);
            }
            if (Setting.ALL == setting || Setting.MCF_DEBUG_MASK4 == setting) {
                int mask4 = SettingsManager.get(
                        SettingsManager.MCF_DEBUG_MASK4).getValue();
                parameters.setDebugParamsMode(mask4, 4);
            }
            // The picture size fills both the first and the second width and height pair, so the
            // two sizes are always equal. Mirroring is requested only when FRONT_MIRROR is on and
            // the current camera is front-facing or isCurrentDisplayCli holds.
            if (Setting.ALL == setting || Setting.MCF_PICTURE_SIZE == setting || Setting.FRONT_MIRROR == setting) {
                Size size = SettingsManager.get(SettingsManager.PICTURE_SIZE)
                            .getValue();
                parameters.setJpegParameters(JPEG_QUALITY, JPEG_THUMBNAIL_QUALITY,
                        size.getWidth(), size.getHeight(), size.getWidth(), size.getHeight(),
                        SettingsManager.get(SettingsManager.FRONT_MIRROR).getValue() && (SettingsHelper.isFrontCamera(SettingsManager.getCurrentCameraId()) || SettingsHelper.isCurrentDisplayCli()));
            }

            // LOGDD and LOGML send int masks, while LOGAD sends its setting's String value through
            // the same setDebugLogMask call, keyed by its channel index.
            if (Setting.ALL == setting || Setting.MCF_DEBUG_LOGDD_MASK == setting) {
                int mask = SettingsManager.get(SettingsManager.MCF_DEBUG_LOGDD_MASK).getValue();
                parameters.setDebugLogMask(MCF_DEBUG_LOGDD, mask);
            }
            if (Setting.ALL == setting || Setting.MCF_DEBUG_LOGAD_MASK == setting) {
                String path = SettingsManager.get(SettingsManager.MCF_DEBUG_LOGAD_MASK).getValue();
                parameters.setDebugLogMask(MCF_DEBUG_LOGAD, path);
            }
            if (Setting.ALL == setting || Setting.MCF_DEBUG_LOGML_MASK == setting) {
                int mask = SettingsManager.get(SettingsManager.MCF_DEBUG_LOGML_MASK).getValue();
                parameters.setDebugLogMask(MCF_DEBUG_LOGML, mask);
            }

            // Super resolution, super night and ubifocus are boolean settings, each mapped
            // directly to ON or OFF.
            if (Setting.ALL == setting || Setting.MCF_SR_ENABLE == setting) {
                McfParameters.Modes superResolutionMode = SettingsManager.get(SettingsManager.MCF_SR_ENABLE).getValue() ? McfParameters.Modes.ON : McfParameters.Modes.OFF;
                parameters.setSuperResolutionMode(superResolutionMode);
            }
            if (Setting.ALL == setting || Setting.MCF_SN_ENABLE == setting) {
                McfParameters.Modes superNightMode = SettingsManager.get(SettingsManager.MCF_SN_ENABLE).getValue() ? McfParameters.Modes.ON : McfParameters.Modes.OFF;
                parameters.setSuperNightMode(superNightMode);
            }
            if (Setting.ALL == setting || Setting.MCF_UBI_FOCUS_ENABLE == setting) {
                McfParameters.Modes ubifocusMode = SettingsManager.get(SettingsManager.MCF_UBI_FOCUS_ENABLE).getValue() ? McfParameters.Modes.ON : McfParameters.Modes.OFF;
                parameters.setUbifocusMode(ubifocusMode);
            }
            // When relighting is on, the model locations are added to the same batch before the
            // mode. Provider models are passed by role (human image, human video, relight) when
            // the provider returns any; otherwise the RelightingUtil paths are used. Both paths
            // pass the app files directory as the storage path. Turning relighting off sends only
            // the OFF mode.
            if (Setting.ALL == setting || Setting.RELIGHTING == setting) {
                McfParameters.Modes relightingMode = SettingsManager.get(SettingsManager.RELIGHTING).getValue() ? McfParameters.Modes.ON : McfParameters.Modes.OFF;
                if (relightingMode == McfParameters.Modes.ON) {
                    String storagePath = CameraApp.getInstance().getFilesDir().getPath();
                    Map<ContentAiProviderHelper.Model, McfParameters.ModelResourceFile> relightingConfig = ContentAiProviderHelper.getModelResourceFiles(ContentAiProviderHelper.Feature.RELIGHTING);
                    // Fall back to the bundled model files when no provider models are available
                    if (relightingConfig.isEmpty()) {
                        parameters.setRelightingFilesParams(RelightingUtil.getRelightingModelPaths(), storagePath);
                    } else {
                        parameters.setRelightingFdsParams(relightingConfig.get(ContentAiProviderHelper.Model.HUMAN_MODEL_IMAGE),
                                relightingConfig.get(ContentAiProviderHelper.Model.HUMAN_MODEL_VIDEO),
                                relightingConfig.get(ContentAiProviderHelper.Model.RELIGHT), storagePath);
                    }
                }
                parameters.setRelightingMode(relightingMode);
            }
            // The light type value is passed as read, with no mapping.
            if (Setting.ALL == setting || Setting.RELIGHTING_LIGHT_TYPE == setting) {
               parameters.setRelightingTypeParams(SettingsManager.get(SettingsManager.RELIGHTING_LIGHT_TYPE).getValue());
            }
            // This group is skipped entirely, even for ALL, when MLrn is not supported, so this
            // method sets the field only on supported devices.
            if ((Setting.ALL == setting || Setting.MCF_MLRN_GROUND_TRUTHS == setting) && SettingsHelper.isMLrnSupported()) {
               parameters.setMLrnGroundTruths(SettingsManager.get(SettingsManager.MCF_MLRN_GROUND_TRUTHS).getValue());
            }

            // Smile passes 1 and gesture passes 2 as the first setAutoCapture argument, and each
            // group runs only when its own capability check passes. Values 1, 2 and any other
            // value give ON, AUTO and OFF.
            if ((Setting.ALL == setting || Setting.MCF_AUTO_CAPTURE_SMILE == setting) && SettingsHelper.isMcfAutoCaptureCapable(SettingsManager.MCF_AUTO_CAPTURE_SMILE)) {
                int value = SettingsManager.get(SettingsManager.MCF_AUTO_CAPTURE_SMILE).getValue();
                parameters.setAutoCapture(1, 1 == value ?
                        McfParameters.Modes.ON :
                        2 == value ?
                                McfParameters.Modes.AUTO :
                                McfParameters.Modes.OFF);
            }

            if ((Setting.ALL == setting || Setting.MCF_AUTO_CAPTURE_GESTURE == setting) && SettingsHelper.isAutoCaptureCapable(SettingsManager.MCF_AUTO_CAPTURE_GESTURE)) {
                int value = SettingsManager.get(SettingsManager.MCF_AUTO_CAPTURE_GESTURE).getValue();
                parameters.setAutoCapture(2, 1 == value ?
                        McfParameters.Modes.ON :
                        2 == value ?
                                McfParameters.Modes.AUTO :
                                McfParameters.Modes.OFF);
            }

            // Composition is ON only for value 1 and is sent as a generic algorithm mode keyed by
            // COMPOSITION_MODES.
            if ((Setting.ALL == setting || Setting.MCF_COMPOSITION_CAPTURE == setting) && SettingsHelper.isMcfCompositionCaptureCapable(SettingsManager.MCF_COMPOSITION_CAPTURE)) {
                McfParameters.Modes compositionMode = SettingsManager.get(SettingsManager.MCF_COMPOSITION_CAPTURE).getValue() == 1 ? McfParameters.Modes.ON : McfParameters.Modes.OFF;
                parameters.setAlgorithmMode(Mcf.CapTags.COMPOSITION_MODES, compositionMode);
            }

            // The scene-detection mode is sent whether on or off. Model file info is added only
            // when the mode is on and the provider returns a non-empty config, so with no provider
            // models the ON mode goes out without file info.
            if (Setting.ALL == setting || Setting.MCF_AISD == setting) {
                McfParameters.Modes aisd = SettingsManager.get(SettingsManager.MCF_AISD).getValue() ? McfParameters.Modes.ON : McfParameters.Modes.OFF;
                parameters.setAISceneMode(aisd);
                if (aisd == McfParameters.Modes.ON) {
                    Map<ContentAiProviderHelper.Model, McfParameters.ModelResourceFile> aisdConfig = ContentAiProviderHelper.getModelResourceFiles(ContentAiProviderHelper.Feature.FPP_AISD);
                    if (!aisdConfig.isEmpty()) {
                        parameters.setFppAISDModelFileInfo(aisdConfig.get(ContentAiProviderHelper.Model.FPP_AISD_MODEL));
                    }
                }
            }
            // Full-frame streaming is set only in the ALL batch sent at mode init; single-setting
            // sends never include it.
            if (Setting.ALL == setting) {
                sendFullFrameStreamingStatus(parameters);
            }

            if (Util.DEBUG) Log.d(TAG, "sendMcfParameters " + parameters);

            // Exactly one send per call, however many groups were filled.
            CameraService.mcfSetEvents(parameters);
        }
    }

    /**
     * Subscribes to camera open, mode init, mode teardown and app closing keys. stateChanged acts
     * only on the exit from mode init, the entry into mode teardown and the entry into app
     * closing.
     */
    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getCameraOpenKeys())
                .add(StateHelper.getModeInitKeys())
                .add(StateHelper.getModeTeardownKeys())
                .add(StateHelper.getAppClosingKeys())
                .build();
    }

    /**
     * A mode init with no use case is ignored. In a supported mode, listeners are registered
     * before the ALL batch reads the settings, so a change made after that read still reaches the
     * listener. The scene batch follows as a separate send. A mode init in an unsupported mode
     * unregisters the listeners. Teardown resets the scene to 0 but leaves the listeners
     * registered, and app closing unregisters them.
     */
    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> changeEvent) {

        if (StateHelper.isExitingModeInit(changeEvent)
                && CameraModeSwitch.getUseCase(changeEvent.getContext()) != null) {

            if (SettingsHelper.isMcfSupportedByCurrentMode()) {
                setEnable(SettingsHelper.isMcfSupportedByCurrentMode());
                sendMcfParameters(Setting.ALL);
                // Dual and dual logical cameras take their scene from the dual camera mode in
                // setupDualCamera, which sends its own batch.
                if (SettingsHelper.isDualCamera() || SettingsHelper.isDualLogicalCamera()) {
                    setupDualCamera(changeEvent.getContext());
                } else {
                    McfParameters parameters = new McfParameters();
                    // Relighting wins when both relighting and single bokeh are selected; with
                    // neither selected, scene 0 is sent.
                    int sceneMode = 0;
                    // Scene mask: 32768 for relighting, 1024 for single-camera bokeh
                    if (SettingsHelper.isRelightingSelected()) {
                        sceneMode = McfParameters.SCENE_RELIGHTING;
                    } else if (SettingsManager.get(SettingsManager.SINGLE_BOKEH).getValue() == 1) {
                        sceneMode = McfParameters.SCENE_SF_BOKEH_SCENE;
                    }
                    parameters.setSceneMode(sceneMode);
                    CameraService.mcfSetEvents(parameters);
                }
            } else {
                setEnable(false);
            }
        } else if (StateHelper.isEnteringModeTeardown(changeEvent)) {
            // Scene 0 is sent only while the mode still supports MCF. Listener registration is
            // left unchanged until the next mode init or app closing.
            if (SettingsHelper.isMcfSupportedByCurrentMode()) {
                McfParameters parameters = new McfParameters();
                parameters.setSceneMode(0);
                CameraService.mcfSetEvents(parameters);
            }
        } else if (StateHelper.isEnteringAppClosing(changeEvent)) {
            // Unregisters every listener. Because mEnable becomes false, the next mode init in a
            // supported mode registers them again.
            setEnable(false);
        }
    }

    /**
     * Registers or unregisters the same settings in matching order. A call with the current state
     * returns at once, so repeated mode inits never add the listeners twice. PICTURE_SIZE uses
     * mPictureSizeListener and every other setting uses mSettingListener.
     */
    private void setEnable(boolean enable) {
        if (mEnable == enable) {
            return;
        }
        if (Util.DEBUG) Log.d(TAG, "setEnable " + enable);
        mEnable = enable;
        if (mEnable) {
            SettingsManager.registerChangeListener(SettingsManager.HDR, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.FLASH, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.FACE_BEAUTY, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.FACE_BEAUTY_LEVEL, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.RTBOKEH_LEVEL, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.SELECTIVE_COLOR, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.SELECTIVE_COLOR_PIXEL, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.SELECTIVE_COLOR_THRESHOLD, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_DEBUG_MASK0, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_DEBUG_MASK1, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_DEBUG_MASK2, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_DEBUG_MASK3, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_DEBUG_MASK4, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.PICTURE_SIZE, mPictureSizeListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_DEBUG_LOGDD_MASK, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_DEBUG_LOGAD_MASK, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_DEBUG_LOGML_MASK, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MOTION_PHOTOS, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MOTION_PHOTOS_DURATIONS, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_SR_ENABLE, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_SN_ENABLE, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_UBI_FOCUS_ENABLE, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.RELIGHTING, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.RELIGHTING_LIGHT_TYPE, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.SINGLE_BOKEH_LEVEL, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.SINGLE_BOKEH, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_MLRN_GROUND_TRUTHS, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.WATER_MARK, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.FRONT_MIRROR, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_AUTO_CAPTURE_SMILE, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_AUTO_CAPTURE_GESTURE, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_COMPOSITION_CAPTURE, mSettingListener);
            SettingsManager.registerChangeListener(SettingsManager.MCF_AISD, mSettingListener);
        } else {
            SettingsManager.unregisterChangeListener(SettingsManager.HDR, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.FLASH, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.FACE_BEAUTY, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.FACE_BEAUTY_LEVEL, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.RTBOKEH_LEVEL, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.SELECTIVE_COLOR, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.SELECTIVE_COLOR_PIXEL, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.SELECTIVE_COLOR_THRESHOLD, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_DEBUG_MASK0, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_DEBUG_MASK1, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_DEBUG_MASK2, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_DEBUG_MASK3, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_DEBUG_MASK4, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.PICTURE_SIZE, mPictureSizeListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_DEBUG_LOGDD_MASK, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_DEBUG_LOGAD_MASK, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_DEBUG_LOGML_MASK, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MOTION_PHOTOS, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MOTION_PHOTOS_DURATIONS, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_SR_ENABLE, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_SN_ENABLE, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_UBI_FOCUS_ENABLE, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.RELIGHTING, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.RELIGHTING_LIGHT_TYPE, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.SINGLE_BOKEH_LEVEL, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.SINGLE_BOKEH, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_MLRN_GROUND_TRUTHS, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.WATER_MARK, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.FRONT_MIRROR, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_AUTO_CAPTURE_SMILE, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_AUTO_CAPTURE_GESTURE, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_COMPOSITION_CAPTURE, mSettingListener);
            SettingsManager.unregisterChangeListener(SettingsManager.MCF_AISD, mSettingListener);
        }
    }

    /**
     * Builds and sends a scene-mode batch chosen from the dual camera mode, and the first matching
     * check wins. Modes 2 and 7, 4 and 8, and 6 all use the depth render scene and differ only in
     * which mode the DUAL_RT_DEPTH boolean drives: RT bokeh, segmentation or chroma. Mode 3 uses
     * low light. Any other mode sends scene 0 and does not notify the MCF sub state machine.
     */
    private void setupDualCamera(FsmContext context) {
        if (Util.DEBUG) Log.d(TAG, "setupDualCamera MCF parameters");
        McfParameters parameters = new McfParameters();
        if (SettingsHelper.isDualCameraMode(2) || SettingsHelper.isDualCameraMode(7)) {
            parameters.setSceneMode(McfParameters.SCENE_DEPTH_RENDER);
            // The MCF sub state machine is told the scene directly through onSceneMode, besides
            // the batch sent at the end. The cast requires the MCF slot of the context to hold a
            // McfStateMachine.
            parameters.setRTBokehMode(SettingsManager.get(SettingsManager.DUAL_RT_DEPTH).getValue() ? McfParameters.Modes.ON : McfParameters.Modes.OFF);
            ((McfStateMachine) context.getSubStateMachine(FsmContext.SubStateMachineType.MCF)).onSceneMode(Mcf.SceneMode.DEPTH_RENDER, context);
            // The bokeh config path is attached only when it is non-empty; otherwise the field is
            // left unset.
            String configPath = Mcf.getBlackSesameConfigPath();
            if (!configPath.isEmpty()) {
                parameters.setBSBokehConfig(configPath);
            }
        } else if (SettingsHelper.isDualCameraMode(4) || SettingsHelper.isDualCameraMode(8)) {
            parameters.setSceneMode(McfParameters.SCENE_DEPTH_RENDER);
            parameters.setSegmentationMode(SettingsManager.get(SettingsManager.DUAL_RT_DEPTH).getValue() ? McfParameters.Modes.ON : McfParameters.Modes.OFF);
            ((McfStateMachine) context.getSubStateMachine(FsmContext.SubStateMachineType.MCF)).onSceneMode(Mcf.SceneMode.DEPTH_RENDER, context);
        } else if (SettingsHelper.isDualCameraMode(6)) {
            parameters.setSceneMode(McfParameters.SCENE_DEPTH_RENDER);
            parameters.setChromaMode(SettingsManager.get(SettingsManager.DUAL_RT_DEPTH).getValue() ? McfParameters.Modes.ON : McfParameters.Modes.OFF);
            ((McfStateMachine) context.getSubStateMachine(FsmContext.SubStateMachineType.MCF)).onSceneMode(Mcf.SceneMode.DEPTH_RENDER, context);
        } else if (SettingsHelper.isDualCameraMode(3)) {
            // Low light sets only the scene; no DUAL_RT_DEPTH-driven mode is added.
            parameters.setSceneMode(McfParameters.SCENE_LOW_LIGHT);
            ((McfStateMachine) context.getSubStateMachine(FsmContext.SubStateMachineType.MCF)).onSceneMode(Mcf.SceneMode.LOW_LIGHT, context);
        } else {
            parameters.setSceneMode(0);
        }
        if (Util.DEBUG) Log.d(TAG, "sendMcfParameters " + parameters);
        // Sent after the sub state machine has been told the scene.
        CameraService.mcfSetEvents(parameters);
    }

    /**
     * Streaming mode 1 requests full frames and 0 clears the request. needFullFrame holds only in
     * current modes MODE_PHOTO_DEPTH or MODE_PHOTO_SEGMENTATION when the RAM size does not support
     * dual-stream depth. A logical dual camera gives both physical cameras the same value.
     * Otherwise the back and back-slave cameras get 1 when needFullFrame holds, in
     * MODE_PHOTO_LOWLIGHT, or in dual mode 3 without fusion streaming.
     */
    private static void sendFullFrameStreamingStatus(McfParameters parameters) {
        // Example: in MODE_PHOTO_DEPTH on a device whose RAM supports dual-stream depth,
        // needFullFrame is false. A non-logical dual camera outside low light and outside dual
        // mode 3 then gets 0 on both back cameras.
        boolean needFullFrame = (SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_DEPTH) ||
                SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_SEGMENTATION)) &&
                !SettingsHelper.isDualStreamDepthSupportedByRamSize();
        // The logical dual camera check comes first, so low light or dual mode 3 does not force 1
        // there; only needFullFrame does.
        if (SettingsHelper.isDualLogicalCamera()) {
            int streamingMode = needFullFrame ? 1 : 0;
            parameters.setFullFrameStreamingMode(SettingsHelper.getMainPhysicalCameraId(), streamingMode);
            parameters.setFullFrameStreamingMode(SettingsHelper.getAuxPhysicalCameraId(), streamingMode);
        } else if (needFullFrame
                || SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_LOWLIGHT)
                || (SettingsHelper.isDualCameraMode(3)
                    && !JsonConfig.isDualFusionStreaming())) {
            parameters.setFullFrameStreamingMode(SettingsManager.getBackCamera(), 1);
            parameters.setFullFrameStreamingMode(SettingsManager.getBackSlaveCamera(), 1);
        } else {
            // Non-dual setups clear only the current camera id instead of the back and back-slave
            // pair.
            if (SettingsHelper.isDualCamera()) {
                parameters.setFullFrameStreamingMode(SettingsManager.getBackCamera(), 0);
                parameters.setFullFrameStreamingMode(SettingsManager.getBackSlaveCamera(), 0);
            } else {
                parameters.setFullFrameStreamingMode(SettingsManager.getCameraId(), 0);
            }
        }
    }
}
