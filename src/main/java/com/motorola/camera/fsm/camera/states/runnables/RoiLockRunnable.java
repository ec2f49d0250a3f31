/*
 * Locks or unlocks focus and exposure on a region of interest. It first adjusts the AE or flash
 * settings in both the repeating and one-shot preview builders, then hands off to an inner
 * FocusExposureLockRunnable subclass. Locking sets plain AE mode ON. Unlocking restores the torch
 * setting in video modes and the flash setting otherwise. When the helper completes with a null
 * extra on the front camera, completion waits for a fresh repeating request. Otherwise it
 * completes at once. Both paths store mLock as the ROI_LOCK setting.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;

import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

/**
 * Runnable for locking focus and exposure
 */
public class RoiLockRunnable extends CameraRunnable {
    /**
     * Log cat tag
     */
    private static final String TAG = RoiLockRunnable.class.getSimpleName();

    /**
     * Whether to lock or unlock
     */
    protected final boolean mLock;

    /**
     * Instance of the class that locks
     */
    private HandleLockRunnable mHandleLockRunnable;

    /**
     * Constructor
     * @param type The lock type
     * @param lock The lock
     */
    public RoiLockRunnable(FocusExposureLockRunnable.LockType type, boolean lock) {
        super();
        mLock = lock;
        // The helper is built once with the same type and lock flag and is reused on every run.
        mHandleLockRunnable = new HandleLockRunnable(type, lock);
    }

    /**
     * Does the pre-amble for the common locking, before delegating to the correct runnable.
     * @param stateKey The state
     * @param fsmContext The state of the FSM
     * @param extra Any extra information
     */
    @Override
    public void run(StateKey stateKey, FsmContext fsmContext, Object extra) {
        super.run(stateKey, fsmContext, extra);

        final CaptureRequest.Builder repeatingBuilder =
                fsmContext.getModeSetup().getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST);
        final CaptureRequest.Builder oneShotBuilder =
                fsmContext.getModeSetup().getBuilder(RequestBuilders.ONESHOT_PREVIEW_REQUEST);

        // AE mode ON replaces any auto-flash or always-flash AE mode while the lock is held.
        if (mLock) {
            repeatingBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

            oneShotBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        } else if (SettingsHelper.isCurrentMode(SettingsManager.MODE_VIDEO) ||
                SettingsHelper.isCurrentMode(SettingsManager.MODE_VIDEO_TIMELAPSE)
                || SettingsHelper.isCurrentMode(SettingsManager.MODE_VIDEO_MONO) &&
                SettingsHelper.isDualMonoOnlySlaved()) {
            // Because && binds tighter than ||, this branch covers video or timelapse mode, or
            // mono video only when isDualMonoOnlySlaved is true; mono video otherwise falls
            // through to restoreFlash.
            restoreTorch(repeatingBuilder, oneShotBuilder);
        } else {
            restoreFlash(repeatingBuilder, oneShotBuilder);
        }

        // The builders are changed before delegating, so any request the helper builds from them
        // already carries the AE or flash mode chosen above.
        mHandleLockRunnable.run(stateKey, fsmContext, extra);
    }

    /**
     * Restore the torch
     * @param builderRepeating The repeating builder
     * @param builderOneShot The one-shot builder
     */
    private void restoreTorch(CaptureRequest.Builder builderRepeating,
                              CaptureRequest.Builder builderOneShot) {
        Integer torchValue =
                SettingsManager.get(SettingsManager.TORCH).getValue();

        // Torch values other than ON and OFF leave both builders unchanged.
        if (SettingsManager.TORCH_ON == torchValue) {
            builderRepeating.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            builderOneShot.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else if (torchValue == SettingsManager.TORCH_OFF) {
            builderRepeating.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            builderOneShot.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
    }

    /**
     * Restore the flash
     * @param builderRepeating The repeating builder
     * @param builderOneShot The one-shot builder
     */
    private void restoreFlash(CaptureRequest.Builder builderRepeating,
                              CaptureRequest.Builder builderOneShot) {
        Integer flashValue =
                SettingsManager.get(SettingsManager.FLASH).getValue();

        // AUTO and ON are applied through CONTROL_AE_MODE. TORCH and OFF go through FLASH_MODE and
        // leave the AE mode as it was. Any other value changes nothing.
        if (SettingsManager.FLASH_AUTO == flashValue) {
            builderRepeating.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            builderOneShot.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        } else if (SettingsManager.FLASH_ON == flashValue) {
            builderRepeating.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
            builderOneShot.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else if (SettingsManager.FLASH_TORCH == flashValue) {
            builderRepeating.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            builderOneShot.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else if (flashValue == SettingsManager.FLASH_OFF) {
            builderRepeating.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            builderOneShot.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
    }

    /**
     * Sets the repeating request, then reports the lock as complete.
     */
    private class RepeatingRunnable extends SetRepeatingRequestRunnable {
        /**
         * This completion hook ends the deferred front-camera path by storing the outer mLock as
         * ROI_LOCK and sending LOCK_COMPLETE with no state through the outer runnable's context.
         */
        @Override
        protected void sendComplete(FsmContext fsmContext, Object extra) {
            SettingsManager.set(SettingsManager.ROI_LOCK, RoiLockRunnable.this.mLock);
            RoiLockRunnable.this.getFsmContext().sendTrigger(
                new Trigger(Trigger.Event.LOCK_COMPLETE, null));
        }
    }

    /**
     * Helper for triggering the correct actions when locking.
     */
    private class HandleLockRunnable extends FocusExposureLockRunnable {
        /**
         * Constructor.
         *
         * @param type The type of lock.
         * @param lock Whether to lock or unlock.
         */
        public HandleLockRunnable(LockType type, boolean lock) {
            super(type, lock);
        }

        @Override
        protected void sendLockComplete(FsmContext fsmContext, Bundle extra) {
            int facing = SettingsManager.get(SettingsManager.CAMERA_FACING).getValue();

            // With a null extra on the front-facing camera, completion is deferred to a new
            // RepeatingRunnable, whose sendComplete stores ROI_LOCK and sends LOCK_COMPLETE. A
            // non-null extra or another facing stores ROI_LOCK and completes at once through the
            // base class.
            if (extra == null && facing == SettingsManager.FRONT_FACING) {
                new RepeatingRunnable().run(RoiLockRunnable.this.getState(), fsmContext, null);
            } else {
                SettingsManager.set(SettingsManager.ROI_LOCK, mLock);
                super.sendLockComplete(fsmContext, extra);
            }
        }

        @Override
        protected String getTag() {
            return RoiLockRunnable.TAG;
        }
    }
}
