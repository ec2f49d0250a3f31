/*
 * Builds a new-task intent that opens the feedback screen for this app's package. It returns null
 * when no activity can handle the intent, so callers must check for null.
 */
package com.motorola.camera;

import android.content.Intent;

public class MotoFeedbackHelper {
    private static final String ACTION_FEEDBACK = "com.motorola.help.ACTION_FEEDBACK";
    private static final String EXTRA_PACKAGE_NAME = "app_package_name";

    public static Intent createFeedbackIntent() {
        Intent intent = new Intent(ACTION_FEEDBACK);
        intent.putExtra(EXTRA_PACKAGE_NAME, CameraApp.getInstance().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Util.isIntentActivitySupported(intent) ? intent : null;
    }
}
