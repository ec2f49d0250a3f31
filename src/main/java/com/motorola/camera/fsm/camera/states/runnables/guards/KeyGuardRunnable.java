/*
 * Guard that checks a key event carried in a Bundle against one KeyCondition. Keys outside the
 * accepted codes, and capture keys while capture is disallowed, are rejected first; up, down and
 * long-press flags are then derived and the condition picks which must hold.
 */
package com.motorola.camera.fsm.camera.states.runnables.guards;

import android.os.Bundle;
import android.view.KeyEvent;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Arrays;

public class KeyGuardRunnable implements GuardedTransitionRunnable<FsmContext>
{
    public enum KeyCondition {
        ON_DOWN, ON_UP_NOT_TIMER, ON_UP_TIMER, LONG_PRESS, ON_UP
    }

    /**
     * Default accepted codes, also the set treated as capture keys; held as Integer so
     * Arrays.asList(...).contains works on boxed key codes.
     */
    private static final Integer[] CAPTURE_KEYS = { KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_CAMERA};

    private final Integer[] mKeyCodes;
    private final KeyCondition mKeyCondition;

    public KeyGuardRunnable(KeyCondition condition)
    {
        mKeyCodes = CAPTURE_KEYS;
        mKeyCondition = condition;
    }

    /**
     * A null keyCodes array disables the code-list check, though the capture-key check still
     * applies.
     */
    public KeyGuardRunnable(Integer[] keyCodes, KeyCondition condition)
    {
        mKeyCodes = keyCodes;
        mKeyCondition = condition;
    }

    @Override
    public boolean canTransition(FsmContext context, Object userObject) {
        // The event must be a non-null Bundle; any nonzero TIMER value counts as a delay.
        Bundle bundle = (Bundle) userObject;

        boolean delay = getTimerDelay(bundle) != 0;

        KeyEvent event = bundle.getParcelable("KEY_EVENT");

        // Example: with the default codes, a volume-up press while capture is disallowed returns
        // false here for every condition. A null KEY_EVENT skips this check but leaves all three
        // flags false, so every condition then fails.
        if (event != null
                && (mKeyCodes != null && !Arrays.asList(mKeyCodes).contains(event.getKeyCode()) || (isCaptureKey(event.getKeyCode()) && !SettingsHelper
                        .isCaptureAllowed()))) {
            return false;
        }

        boolean isUp = event != null && KeyEvent.ACTION_UP == event.getAction();
        boolean isDown = event != null && event.getAction() == KeyEvent.ACTION_DOWN;
        boolean isLongPress = event != null && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS;

        switch (mKeyCondition) {
            /* take the picture on key up only when there is no timer delay. */
        case ON_UP_NOT_TIMER:
            return (!delay && isUp);
        case ON_UP_TIMER:
            return (delay && isUp);
        // Long press also fails in any listed mode, and when isHasselblad() is true a timer delay
        // blocks it as it does for ON_DOWN.
        case LONG_PRESS:
            /* Don't trigger for longpress in the excluded modes or for dual camera mode. */
            boolean inExcludedMode = SettingsHelper.isCurrentMode(SettingsManager.MODE_SELECT_COLOR);
            boolean invalidMode = SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_DEPTH) || SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_SEGMENTATION)
                    || SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_LOWLIGHT)
                    || (SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO) && SettingsHelper.isDualCameraMode(SettingsManager.DUAL_FUSION));

            if (SettingsHelper.isHasselblad()) {
                return (!delay && isLongPress && !invalidMode && !inExcludedMode);
            }
            return (isLongPress && !invalidMode && !inExcludedMode);
        case ON_DOWN:
            return SettingsHelper.isHasselblad() ? !delay && isDown : isDown;
        case ON_UP:
            return isUp;
        }

        return false;
    }

    private int getTimerDelay(Bundle bundle) {
        return bundle.getInt("TIMER", 0);
    }

    private boolean isCaptureKey(int keycode) {
        return Arrays.asList(CAPTURE_KEYS).contains(keycode);
    }
}
