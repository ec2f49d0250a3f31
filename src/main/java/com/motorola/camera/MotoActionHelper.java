/*
 * Counts camera activity stops in the persisted CAMERA_STOP_COUNT setting. On the fifth stop, it
 * sends a one-time broadcast to the Moto Actions package. The stored count doubles as the sent
 * flag: once it reaches the limit, later stops return early and never write it again.
 */
package com.motorola.camera;

import android.content.Intent;
import android.util.Log;

import com.motorola.camera.settings.SettingsManager;

public class MotoActionHelper {
    private static final String TAG = MotoActionHelper.class.getSimpleName();

    private static final String PACKAGE_MOTO_ACTIONS = "com.motorola.actions";
    private static final String ACTIONS_QC_FDN = "com.motorola.actions.qc.FDN";
    private static final int ACTIONS_QC_FDN_LIMIT = 5;

    /**
     * Increase stop count and send broadcast when needed
     */
    public static void onActivityStop() {
        if (hasSendBroadcast()) return;

        int stopCount = SettingsManager.get(SettingsManager.CAMERA_STOP_COUNT).getValue();
        stopCount++;
        if (Util.DEBUG) {
            Log.d(TAG, "onActivityStop stopCount:" + stopCount);
        }
        // Example: a stored 4 becomes 5, is saved, and equals the limit, so the broadcast goes
        // out. The next call reads 5 and returns early.
        if (stopCount <= ACTIONS_QC_FDN_LIMIT) {
            SettingsManager.set(SettingsManager.CAMERA_STOP_COUNT, stopCount);
            if (stopCount == ACTIONS_QC_FDN_LIMIT) {
                sendBroadcast();
            }
        }
    }

    /**
     * Send broadcast to Moto Actions
     */
    private static void sendBroadcast() {
        if (Util.DEBUG) {
            Log.d(TAG, "Send broadcast to MotoActions");
        }
        Intent intent = new Intent();
        // The explicit package restricts delivery to that one app.
        intent.setPackage(PACKAGE_MOTO_ACTIONS);
        intent.setAction(ACTIONS_QC_FDN);
        CameraApp.getInstance().sendBroadcast(intent);
    }

    /**
     * Check if broadcast has been sent
     */
    private static boolean hasSendBroadcast() {
        int stopCount = SettingsManager.get(SettingsManager.CAMERA_STOP_COUNT).getValue();
        return stopCount >= ACTIONS_QC_FDN_LIMIT;
    }


}
