/*
 * Stand-in for com.motorola.android.provider.MotorolaSettings, the device maker's platform settings
 * (part of the system image; no registry serves it), of which the app reads the flip lid's state
 * (reflect/MotorolaSettingsGlobal, cli/util/LidStateHelper). Its Global table is kept here in the
 * platform's global settings: getInt reads Settings.Global, so an unset lid state reads as the
 * caller's default.
 */
package com.motorola.android.provider;

import android.content.ContentResolver;
import android.provider.Settings;

public final class MotorolaSettings {
    private MotorolaSettings() {
    }

    public static final class Global {
        /** The flip lid's state: CLIManager's LID_CLOSED, LID_OPEN or LID_ABSENT. */
        public static final String LID_STATE = "lid_state";

        private Global() {
        }

        public static int getInt(ContentResolver resolver, String name, int defaultValue) {
            return Settings.Global.getInt(resolver, name, defaultValue);
        }
    }
}
