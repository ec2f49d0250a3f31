/*
 * Enables itself as a manifest receiver only while no country is stored. It disables itself once a
 * SIM-loaded broadcast leads to a stored country. start turns the component on when
 * CountryDetector has no stored country. onReceive hands SIM state changes to a new thread, which
 * looks up the country when the state extra reads "LOADED".
 */
package com.motorola.camera;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class SimStateReceiver extends BroadcastReceiver {

    private static String ACTION_SIM_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

    private static String EXTRA_SIM_STATE = "ss";

    private static String SIM_STATE_READY = "LOADED";

    private static String TAG = "SimStateReceiver";

    public static void start(Context context) {
        if (!CountryDetector.hasStoredCountry(context)) {
            enableReceiver(context, true);
        }
    }

    /**
     * Changes the component's enabled state through PackageManager; DONT_KILL_APP keeps the
     * running app process alive during the change.
     */
    private static void enableReceiver(Context context, boolean enable) {
        if (Util.DEBUG) {
            Log.d(TAG, "receiver enabled: " + enable);
        }
        Context appContext = context.getApplicationContext();
        appContext.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context.getPackageName(), SimStateReceiver.class.getCanonicalName()),
                enable?PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Util.DEBUG) {
            Util.dump(TAG, intent);
        }
        if (intent == null){
            return;
        }
        String action = intent.getAction();
        if (ACTION_SIM_CHANGED.equals(action)){
            // The lookup runs on its own thread rather than inside onReceive.
            new Thread(new SimStateRunnable(intent)).start();
        }
    }

    private static class SimStateRunnable implements Runnable {

        private final Intent mIntent;

        public SimStateRunnable(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            Context context = CameraApp.getInstance().getApplicationContext();
            String state = mIntent.getStringExtra(EXTRA_SIM_STATE);
            if (SIM_STATE_READY.equals(state)){
                CountryDetector.getCountryIso(context);
                // If no country was stored, the receiver stays enabled and tries again on the next
                // SIM change.
                if (CountryDetector.hasStoredCountry(context)) {
                    enableReceiver(context, false);
                }
            }
        }

    }
}
