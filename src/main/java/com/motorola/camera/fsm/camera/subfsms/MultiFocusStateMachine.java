/*
 * Reads region-of-interest focus data from vendor-specific keys in each capture result of the
 * current camera, builds an AFRoi from them and passes it to every registered listener, but only
 * when it differs from the last one delivered. Results are ignored unless isMultiFocusAllowed
 * holds at that moment, and a frame missing any of the nine keys leaves the stored value
 * untouched. resetState clears the stored value, so the next complete ROI is delivered again.
 */
package com.motorola.camera.fsm.camera.subfsms;

import android.hardware.camera2.CaptureResult;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.device.AFRoi;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Objects;

/**
 * State machine to handle multi focus.
 */

public class MultiFocusStateMachine extends SubStateMachine<MultiFocusStateMachine.MultiFocusListener> {

    private static final String TAG = MultiFocusStateMachine.class.getSimpleName();
    /**
     * Last ROI sent to listeners; null before the first complete frame and after resetState.
     */
    private AFRoi mAfRoi = null;

    public interface MultiFocusListener {
        void onAfRoiInfoUpdate(final AFRoi info);
    }

    /**
     * Three early exits run in order: other camera, multi focus not allowed, then a null result.
     */
    @Override
    public void onCaptureCompleted(String cameraId, CaptureResult result) {
        // Ignore any event not related to current camera
        if (!Objects.equals(SettingsManager.getCurrentCameraId(), cameraId)) {
            return;
        }
        if (!isMultiFocusAllowed()) {
            return;
        }
        if (result == null) {
            // No result to read the AF ROI from, so log and skip this update.
            Log.w(TAG, "onCaptureCompleted - missing result, skipping AfRoi update");
            return;
        }

        // Any of these keys may be absent from a given frame, in which case its value here is
        // null.
        Byte type = CustomKeyHelper.ZAF_ROI_TYPE_KEY.getValue(cameraId, result);
        Integer x = CustomKeyHelper.ZAF_ROI_X_KEY.getValue(cameraId, result);
        Integer y = CustomKeyHelper.ZAF_ROI_Y_KEY.getValue(cameraId, result);
        Integer dx = CustomKeyHelper.ZAF_ROI_DX_KEY.getValue(cameraId, result);
        Integer dy = CustomKeyHelper.ZAF_ROI_DY_KEY.getValue(cameraId, result);
        Integer hNum = CustomKeyHelper.ZAF_ROI_H_NUM_KEY.getValue(cameraId, result);
        Integer vNum = CustomKeyHelper.ZAF_ROI_V_NUM_KEY.getValue(cameraId, result);
        byte[] mask = CustomKeyHelper.ZAF_ROI_MASK_KEY.getValue(cameraId, result);
        Byte tooClose = CustomKeyHelper.ZAF_ROI_TOO_CLOSE_KEY.getValue(cameraId, result);

        // Partial data is never delivered; the frame is dropped and mAfRoi keeps its previous
        // value.
        if (type == null || x == null || y == null || dx == null || dy == null ||
                hNum == null || vNum == null || mask == null || tooClose == null) {
            if (Util.DEBUG) Log.d(TAG, "AFRoi info is null in this frame.");

        } else {
            final AFRoi AfRoi = new AFRoi(type, x, y, dx, dy, hNum, vNum, mask, tooClose);
            // Identical consecutive ROIs do not reach listeners, so they hear only changes.
            if (!AfRoi.equals(mAfRoi)) {
                if (Util.VERBOSE) {
                    Log.v(TAG, String.format("received data: type = %d, x = %d, y = %d, dx = %d, dy = %d, h= %d, v = %d, tooClose = %d",
                            AfRoi.getType(), AfRoi.getX(), AfRoi.getY(), AfRoi.getDx(), AfRoi.getDy(), AfRoi.getH(), AfRoi.getV(), AfRoi.getTooClose()));
                    // Walks the h by v mask grid in order and logs the set cells; for h = 3 and v
                    // = 2 it checks indices 0 to 5.
                    for (int i = 0; i < AfRoi.getH() * AfRoi.getV(); i++) {
                        if (AfRoi.getMaskById(i) == 1) {
                            Log.d(TAG, String.format("i = %d", i));
                        }
                    }
                }
                // Stored before notifying, so the comparison on the next frame uses this ROI.
                mAfRoi = AfRoi;
                for (MultiFocusListener listener : getListeners()){
                    listener.onAfRoiInfoUpdate(AfRoi);
                }
            }
        }
    }

    @Override
    public void resetState() {
        mAfRoi = null;
    }

    /**
     * Needs all six conditions at once; isPhoto means CAPTURE_ACTION equals 0, so a pro-family
     * mode with CAPTURE_ACTION 0 is rejected even when the feature is supported and enabled.
     */
    public static boolean isMultiFocusAllowed() {
        boolean isSupported = SettingsManager.isMultiFocusSupported();
        boolean isEnabled = (boolean) SettingsManager.get(SettingsManager.MULTI_FOCUS_ENABLE).getValue();
        boolean isProMode = SettingsHelper.isProFamilyMode();
        boolean isPhoto = (int)SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue() == 0;
        boolean isCafSupported = SettingsHelper.isCAFSupported();
        boolean isMFDisabled = SettingsHelper.isManualFocusEnabled();

        return isSupported && isEnabled && isProMode && !isPhoto && isCafSupported && !isMFDisabled;
    }
}
