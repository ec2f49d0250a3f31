package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;

/**
 * Class for checking Drag Gallery events
 *
 */
public class DragGalleryGuardRunnable extends HorizontalDragGuardRunnable {
    /**
     * With false the parent compares against RIGHT only, so every direction other than RIGHT
     * passes.
     */
    public DragGalleryGuardRunnable() {
        super(false);
    }
    @Override
    public boolean canTransition(FsmContext context, Object userObject) {
        // filter out gallery drag for service mode
        if (SettingsHelper.isServiceMode()) {
            return false;
        }
        return super.canTransition(context, userObject);
    }
}
