/*
 * Reacts to mod enumeration, detach and USB-conflict broadcasts by updating the depth quick-launch
 * shortcut, updating the print-mod setting and finishing the camera activity when needed. The
 * activity reference and the enable flag are static; enableModHandling sets them and
 * disableModHandling clears them. The instaprint and Alexa handlers do nothing unless handling is
 * enabled. The shortcut handling and the mod id updates run regardless.
 */
package com.motorola.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.util.Log;

import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchPrinterTask;

public class ModEventsReceiver extends BroadcastReceiver {

    private static String TAG = ModEventsReceiver.class.getSimpleName();
    /**
     * Static, so the state set through enableModHandling is visible to whichever receiver instance
     * handles the broadcast.
     */
    private static boolean isModHandlingEnabled;
    private static Activity mActivity;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {return;}
        String action = intent.getAction();

        if (Util.DEBUG) {
            Log.d(TAG, "Received action: " + action);
        }
        if ("com.motorola.mod.action.MOD_ENUMERATION_DONE".equals(action)) {
            ModHelper.updateModPid();
            handleModEnumerationForDepthShortcut();
            handleModEnumerationForInstaPrint();
        } else if ("com.motorola.mod.action.MOD_DETACH".equals(action)) {
            handleModDetachForDepthShortcut();
            handleModDetachForInstaPrint();
            handleModDetachForAlexa();
            // After a detach, zero is stored as the mod id.
            CameraApp.getInstance().setModPid(0);
        } else if ("com.motorola.mod.action.MOD_USB_CONFLICT_DETECTED".equals(action)) {
            handleModUsbConflict();
        }
    }

    // Close the camera activity when a mod USB conflict is detected
    public void handleModUsbConflict() {
        // Without a registered activity, a conflict is ignored.
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    // Disable the depth shortcut while a Hasselblad camera mod is attached
    public void handleModEnumerationForDepthShortcut() {
        ShortcutManager shortcutManager = (ShortcutManager)
                CameraApp.getInstance().getSystemService(ShortcutManager.class);
        // Without the shortcut service, the Hasselblad check is skipped.
        if (shortcutManager == null) {
            return;
        }

        if (ModHelper.isHasselbladCameraAttached()) {
            QuickLaunchShortcutHelper.disableDepthShortcut();
        }
    }

    public void handleModDetachForInstaPrint() {
        if (!isModHandlingEnabled) { return; }
        if (SettingsHelper.isInstaPrintLaunch()) {
            // mActivity is non-null here only if enableModHandling was given a non-null activity.
            mActivity.finish();
        }
        SettingsManager.set(SettingsManager.MOD_PRINT_ATTACHED, false);
        SettingsManager.setupForPrintMod();
    }

    public void handleModEnumerationForInstaPrint() {
        if (!isModHandlingEnabled) { return; }
        // The print-mod setting becomes true only if the app can handle the print option and an
        // instaprint mod is attached; otherwise it is false. setupForPrintMod then runs with the
        // new value already stored.
        boolean instaPrintReady = false;
        if (LaunchPrinterTask.canHandlePrintOpt((CameraApp.getInstance()))) {
            instaPrintReady = ModHelper.isInstaPrintAttached();
        }
        SettingsManager.set(SettingsManager.MOD_PRINT_ATTACHED, instaPrintReady);
        SettingsManager.setupForPrintMod();
    }

    public void handleModDetachForDepthShortcut() {
        QuickLaunchShortcutHelper.editQuickLaunchShortcuts();
    }

    public void handleModDetachForAlexa() {
        if (!isModHandlingEnabled) { return; }
        if (ModHelper.isMotoAlexaMod()) {
            mActivity.finish();
        }
    }

    public static void enableModHandling(Activity activity) {
        isModHandlingEnabled = true;
        mActivity = activity;
    }

    public static void disableModHandling() {
        isModHandlingEnabled = false;
        mActivity = null;
    }
}
