/*
 * Forwards the DUMP_XML broadcast as a UX_DUMP notification with no payload through the Notifier
 * singleton. This happens only when SettingsHelper reports UX dump support; other actions and null
 * intents are ignored.
 */
package com.motorola.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.camera.settings.SettingsHelper;

public class UXDumpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (!SettingsHelper.isUxDumpSupported()) return;

        final String action = intent.getAction();
        if ("com.motorola.actions.camera.DUMP_XML".equals(action)) {
            Notifier.getInstance().postNotify(Notifier.TYPE.UX_DUMP, null);
        }
    }
}
