/*
 * Builds the whole camera FSM by having every state group add its states to one shared
 * CameraFsm.Builder and then building it. Each configure call only adds states and their
 * transitions. The groups refer to each other by static StateKey constants, so CameraInit can
 * target CameraModeSwitch's key even though that group is configured on the next line. A state
 * group left out of this list contributes no states to the machine.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.states.modes.CinemagraphModeStates;
import com.motorola.camera.fsm.camera.states.modes.PanoStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.ProPhotoStates;
import com.motorola.camera.fsm.camera.states.modes.TextModeStates;
import com.motorola.camera.fsm.camera.states.modes.UltraWidePhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.states.modes.WideSelfieStates;

/**
 * This class is responsible for creating the CameraFsm
 */
public class CameraFsmFactory {

    /**
     * Create Camera FSM
     *
     * @return Camera FSM
     */
    public static CameraFsm createFsm() {
        // A fresh builder on each call, so each call yields a separate FSM.
        CameraFsm.Builder builder = CameraFsm.builder();
        // The order of these calls is the order in which each group's states are added to the
        // builder.
        new Main().configure(builder);
        new ErrorState().configure(builder);
        new CameraInit().configure(builder);
        new CameraModeSwitch().configure(builder);
        new ViewfinderStates().configure(builder);
        new SingleShotStates().configure(builder);
        new Zoom().configure(builder);
        new SettingsStates().configure(builder);
        new DebugUiState().configure(builder);
        new FirstUseStates().configure(builder);
        new PhotoRollStates().configure(builder);
        new MultiShotStates().configure(builder);
        new RoiStates().configure(builder);
        new ExposureStates().configure(builder);
        new PhotoStates().configure(builder);
        new UltraWidePhotoStates().configure(builder);
        new ProPhotoStates().configure(builder);
        new VideoStates().configure(builder);
        new PanoStates().configure(builder);
        new PanoShotStates().configure(builder);
        new WideSelfieStates().configure(builder);
        new WideSelfieShotStates().configure(builder);
        new TopBarStates().configure(builder);
        new ProWheelStates().configure(builder);
        new WaterMarkEditorStates().configure(builder);
        new HistoryState().configure(builder);
        new AlwaysAwareStates().configure(builder);
        new SmartCameraStates().configure(builder);
        new TextModeStates().configure(builder);
        new CinemagraphModeStates().configure(builder);
        new GalleryStates().configure(builder);
        new BokehStates().configure(builder);
        new OnlineHelpStates().configure(builder);
        new CarouselStates().configure(builder);
        new SceneDetectionStates().configure(builder);
        // Built only after every group has added its states, so all keys named in transitions have
        // been added by this point.
        return builder.build();
    }
}
