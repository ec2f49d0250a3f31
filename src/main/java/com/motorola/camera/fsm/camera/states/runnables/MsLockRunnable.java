/*
 * Extends the focus/exposure lock runnable for the MS_CAPTURE lock type by preparing the capture
 * builders before the base run executes. On lock, each builder's AE mode is set to ON. On unlock,
 * the flash mode chosen in settings is restored unless the display is in CLI mode. For slave
 * builders in modes that support streaming, the FULL_YUV surface is removed on lock and added back
 * on unlock.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureRequest;

import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.modes.RequestBuilderHelper;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

public class MsLockRunnable extends FocusExposureLockRunnable {

    private final static String TAG = "MsLockRunnable";

    /**
     * isLock goes to the base class, and this class reads it back as mLock.
     */
    public MsLockRunnable(boolean isLock) {
        super(FocusExposureLockRunnable.LockType.MS_CAPTURE, isLock);
    }

    /**
     * Adjusts, in place, the builder that getBuilder returns for the given JPEG flag, passing
     * !isSlave as its third argument.
     */
    private void configureBuilder(FsmContext fsmContext, boolean isJpeg, boolean isSlave){
        final CaptureRequest.Builder builder = getBuilder(fsmContext, isJpeg, !isSlave);

        if (mLock) {
            // Plain AE ON replaces any auto or always flash AE mode while locked.
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        } else {
            if(!SettingsHelper.isCurrentDisplayCli()) {

                final Setting<Integer> currentFlashSetting = SettingsManager.get(SettingsManager.FLASH);
                final Integer flashValue = currentFlashSetting.getValue();
                final Setting<Integer> hdr = SettingsManager.get(SettingsManager.HDR);
                final Integer currentHdr = hdr.getValue();
                // Unlock example: flash auto with HDR not 1 gives AE ON_AUTO_FLASH, and flash on
                // gives ON_ALWAYS_FLASH. Torch and off set FLASH_MODE rather than AE mode. Flash
                // auto with HDR 1 matches no branch and leaves the builder as it is.
                if (SettingsManager.FLASH_AUTO == flashValue
                        && 1 != currentHdr) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                } else if (SettingsManager.FLASH_ON == flashValue) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                } else if (SettingsManager.FLASH_TORCH == flashValue) {
                    builder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_TORCH);
                } else if (SettingsManager.FLASH_OFF == flashValue) {
                    builder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_OFF);
                }
            }
        }

        // Only slave builders touch the FULL_YUV target, and only when the current mode supports
        // streaming.
        if(isSlave && SettingsHelper.isStreamingSupportedByCurrentMode()) {
            final String cameraId = getCameraId(isJpeg);
            if(mLock) {
                RequestBuilderHelper.removeTarget(fsmContext.getSurfaceManager(),
                        cameraId,
                        builder,
                        SurfaceManager.SurfaceType.FULL_YUV);
            } else {
                RequestBuilderHelper.addTarget(fsmContext.getSurfaceManager(),
                        cameraId,
                        builder,
                        SurfaceManager.SurfaceType.FULL_YUV);
            }
        }
    }

    @Override
    public void run(StateKey stateKey, FsmContext fsmContext, Object eventData) {
        // The JPEG slave and JPEG master builders are always configured. When only dual mono is
        // slaved, the non-JPEG slave and master are configured too. super.run comes last, after
        // every builder has been adjusted.
        configureBuilder(fsmContext, true, true);
        if(!SettingsHelper.isDualMonoOnlySlaved()) {
            configureBuilder(fsmContext, true, false);
        } else {
            configureBuilder(fsmContext, true, false);
            configureBuilder(fsmContext, false, true);
            configureBuilder(fsmContext, false,false);
        }
        super.run(stateKey, fsmContext, eventData);
    }
}
