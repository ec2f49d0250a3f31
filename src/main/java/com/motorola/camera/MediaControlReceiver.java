/*
 * Handles the camera's take-picture, take-selfie and switch-camera broadcasts. While the activity
 * runs, it queues the intent for MEDIA_CONTROL listeners on the notifier's handler before the
 * parent's handling. When the activity is stopped, it tags the intent with a caller extra before
 * deferring to the parent.
 */
package com.motorola.camera;

import android.content.Context;
import android.content.Intent;

public class MediaControlReceiver extends CameraIntentReceiver {

    public static final String ACTION_TAKE_PICTURE = "motorola.camera.intent.action.TAKE_PICTURE";
    public static final String ACTION_TAKE_SELFIE = "motorola.camera.intent.action.TAKE_SELFIE";
    public static final String ACTION_SWITCH_CAMERA = "motorola.camera.intent.action.SWITCH_CAMERA";
    public static final String MOTO_VOICE = "moto-voice";

    @Override
    public boolean onActivityRunning(Context context, Intent intent) {
        Notifier.getInstance().postNotify(Notifier.TYPE.MEDIA_CONTROL, intent);
        return super.onActivityRunning(context, intent);
    }

    @Override
    public boolean onActivityStopped(Context context, Intent intent) {
        intent.putExtra("motorola.intent.extra.CALLER", MOTO_VOICE);
        return super.onActivityStopped(context, intent);
    }

    /**
     * A null action yields false, because equals is called on the constants.
     */
    public static boolean isMediaAction(String action) {
        return ACTION_TAKE_PICTURE.equals(action) || ACTION_TAKE_SELFIE.equals(action)
                || ACTION_SWITCH_CAMERA.equals(action);
    }
}
