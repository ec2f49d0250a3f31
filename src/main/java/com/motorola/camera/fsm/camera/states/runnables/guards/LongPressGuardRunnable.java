/*
 * Decides whether a long-press event may drive a state transition, using one of three rule sets
 * chosen by the Type passed to the constructor. canTransition reads the event bundle, or a context
 * bundle when params is null, along with the capture-action setting and the current camera mode.
 * It combines these per type. Region checks come from the base class's tapAllowed, isTapInPreview
 * and isRoiAllowed. The ROI_OUTER_SHUTTER rule also writes a focus-lock flag into the context's
 * ROI bundle each time it is evaluated.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.graphics.PointF;
import android.os.Bundle;

import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

/**
 * A Guard that will only pass if the needed long press condition is met
 */
public class LongPressGuardRunnable extends TapGuardTransitionRunnable {

    public enum Type {
        ROI_INNER,
        ROI_OUTER_ANYWHERE,
        ROI_OUTER_SHUTTER
    }

    /**
     * The constructor always replaces this initial value.
     */
    private Type mType = Type.ROI_OUTER_ANYWHERE;

    public LongPressGuardRunnable(Type type) {
        mType = type;
    }

    @Override
    public boolean canTransition(FsmContext context, Object params) {
        boolean result = false;
        // When params is non-null it must be a Bundle. When it is null, getBundle picks a context
        // bundle based on the type.
        Bundle bundle = getBundle(context, params);
        int captureAction = SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue();
        // Only ROI_OUTER_ANYWHERE reads this flag. It is true in photo-type, pro-family or
        // cinemagraph mode.
        boolean panoSupported = SettingsHelper.isCurrentPhotoTypeMode()
                || SettingsHelper.isProFamilyMode()
                || SettingsHelper.isCurrentMode(SettingsManager.MODE_CINEMAGRAPH);
        // Capture action 0 means capture-up here. ROI_OUTER_ANYWHERE requires it, and
        // ROI_OUTER_SHUTTER requires any other value.
        boolean isCaptureup = (captureAction == 0);
        boolean longPressTrigger = bundle.getBoolean("LONG_PRESS", false);
        boolean inRoiInnerRegion = bundle.getBoolean("ROI_INNER", false);
        boolean shutterButtonTrigger = isShutterButtonTrigger(bundle);

        // Convenience for regions
        PointF loc = ((PointF) bundle.getParcelable("LOCATION"));
        // This stays false when the event has no LOCATION, so ROI_OUTER_SHUTTER then always fails.
        boolean inCameraPreview = false;
        if (loc != null) {
            inCameraPreview = isTapInPreview(loc, true);
        }
        switch (mType) {
            case ROI_INNER:
                // The inner-region rule ignores mode, capture action and trigger type.
                result = longPressTrigger && inRoiInnerRegion;
                break;

            case ROI_OUTER_ANYWHERE:
                boolean isSpotColorMode = SettingsHelper.isCurrentMode(SettingsManager.MODE_SELECT_COLOR);
                boolean isPanoSRAsPano = SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_DEPTH) ||
                        SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_SEGMENTATION) ||
                        SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_LOWLIGHT) ||
                        (SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO) && SettingsHelper.isDualCameraMode(SettingsManager.DUAL_FUSION));
                // Outside the isPanoSRAsPano modes, a shutter-button long press passes on its own.
                // Any other long press also has to be outside the inner ROI, in a mode counted by
                // panoSupported, in capture action 0, outside service mode, and either a
                // permitted tap or not a touch.
                result = (!isPanoSRAsPano && shutterButtonTrigger && longPressTrigger) ||
                        (!isPanoSRAsPano && longPressTrigger
                                && !inRoiInnerRegion
                                && panoSupported
                                && isCaptureup
                                && !SettingsHelper.isServiceMode()
                                && (tapAllowed(bundle) || !isTouchTrigger(bundle))
                                && !isSpotColorMode);
                break;

            case ROI_OUTER_SHUTTER:
                Bundle roiBundle =
                        context.getBundle(FsmContext.BundleType.ROI);
                // The flag is set before the result is computed, so it stays set even when this
                // guard returns false.
                roiBundle.putBoolean("LOCK_FOCUS_STATE", true);
                result = isRoiAllowed(context)
                        && inCameraPreview
                        && longPressTrigger && !inRoiInnerRegion
                        && !SettingsHelper.isDisableRoiMode()
                        && !isCaptureup
                        && !SettingsHelper.isServiceMode()
                        && (tapAllowed(bundle) || !isTouchTrigger(bundle));
                break;
        }
        return result;
    }

    /**
     * A missing CAPTURE_TRIGGER reads as null and counts as not a touch. That makes the last
     * clause of both outer rules pass.
     */
    private boolean isTouchTrigger(Bundle bundle) {
        Trigger.TriggerType type =
                (Trigger.TriggerType) bundle.getSerializable("CAPTURE_TRIGGER");
        return Trigger.TriggerType.TOUCH == type;
    }

    private boolean isShutterButtonTrigger(Bundle bundle) {
        Trigger.TriggerType type =
                (Trigger.TriggerType) bundle.getSerializable("CAPTURE_TRIGGER");
        return Trigger.TriggerType.SHUTTER_BTN == type;
    }

    /**
     * Returns params cast to Bundle when it is non-null. Otherwise ROI_INNER and ROI_OUTER_SHUTTER
     * use the context ROI bundle, and ROI_OUTER_ANYWHERE uses the MULTI_SHOT bundle.
     */
    private Bundle getBundle(FsmContext context, Object params) {
        Bundle bundle = (params != null) ? (Bundle) params : null;
        if (bundle == null) {
            switch (mType) {
                case ROI_INNER:
                case ROI_OUTER_SHUTTER:
                    bundle = context.getBundle(FsmContext.BundleType.ROI);
                    break;
                case ROI_OUTER_ANYWHERE:
                    bundle = context.getBundle(FsmContext.BundleType.MULTI_SHOT);
                    break;
            }
        }
        return bundle;
    }
}
