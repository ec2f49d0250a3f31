/*
 * A guard that matches a top bar setting change against four flags fixed at construction. The
 * shorter constructors set the omitted flags to false.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsManager;

import java.util.Objects;

public class TopBarGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    private final boolean mRawMode;
    private final boolean mProMode;
    private final boolean mDualCameraMode;
    private final boolean mFileFormat;

    public TopBarGuardRunnable(boolean isDualCamera, boolean isRawMode) {
        this(isDualCamera, isRawMode, false /* isProMode */);
    }

    public TopBarGuardRunnable(boolean isDualCamera, boolean isRawMode, boolean isProMode) {
        this(isDualCamera, isRawMode, isProMode, false /* isFileFormat */);
    }

    public TopBarGuardRunnable(boolean isDualCamera, boolean isRawMode, boolean isProMode,
            boolean isFileFormat) {
        mDualCameraMode = isDualCamera;
        mRawMode = isRawMode;
        mProMode = isProMode;
        mFileFormat = isFileFormat;
    }

    @Override
    public boolean canTransition(FsmContext fsm, Object event) {
        // The event must be a Bundle, and its SETTING string is mapped to a settings key.
        SettingsManager.Key key = SettingsManager.getKey(((Bundle) event).getString("SETTING"));
        // Each flag must equal whether the key is its own setting. For example, (true, false,
        // false, false) passes only for DUAL_CAMERA_MODE, while all false passes for any key other
        // than these four.
        return mDualCameraMode == Objects.equals(key, SettingsManager.DUAL_CAMERA_MODE)
               && mRawMode  == Objects.equals(key, SettingsManager.COLOR_MODE)
               && mProMode  == Objects.equals(key, SettingsManager.TOP_BAR_PRO)
               && mFileFormat == Objects.equals(key, SettingsManager.FILE_FORMAT);
    }
}
