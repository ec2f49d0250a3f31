/*
 * Handles a broadcast by refreshing quick-launch shortcuts on a locale change, then storing the
 * current default language in LANGUAGE_SELECT, or "en" when that language is unsupported.
 */
package com.motorola.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.camera.detector.MitavikLangHelper;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Locale;

public class LocaleChangeReceiver extends BroadcastReceiver {
    private static final String TAG = LocaleChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, intent.toString());
        }

        // Shortcut editing happens only for ACTION_LOCALE_CHANGED.
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            QuickLaunchShortcutHelper.editQuickLaunchShortcuts();
            // disable depth shortcut if a Hasselblad camera is attached
            if (ModHelper.isHasselbladCameraAttached()) {
                QuickLaunchShortcutHelper.disableDepthShortcut();
            }
        }

        // This step runs for any non-null intent, not only locale changes, so whatever action the
        // receiver gets, it resyncs the language setting.
        if (MitavikLangHelper.isLangUnsupported(Locale.getDefault().getLanguage())) {
            SettingsManager.set(SettingsManager.LANGUAGE_SELECT, "en");
        } else {
            SettingsManager.set(SettingsManager.LANGUAGE_SELECT,
                    Locale.getDefault().getLanguage());
        }
    }
}
