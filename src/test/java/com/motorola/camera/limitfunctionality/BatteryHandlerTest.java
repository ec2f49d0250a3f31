/*
 * Feeds battery and power broadcasts to FeatureLimiter and checks, after each one, whether video
 * recording is limited. A sticky battery broadcast at 4 of 100 is in place before start. Each
 * later broadcast is followed by idling the main looper, so its receiver has run before the
 * assertion.
 */
package com.motorola.camera.limitfunctionality;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.motorola.camera.CameraApp;
import com.motorola.camera.limitfunctionality.FeatureLimiter.FeatureType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** At a low battery, features are limited unless the phone charges on AC power. */
@RunWith(RobolectricTestRunner.class)
public class BatteryHandlerTest {

    private static void send(Intent intent) {
        CameraApp.getInstance().sendBroadcast(intent);
        // Broadcast receivers run on the main looper; idling it delivers the broadcast before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent battery(int plugged) {
        // A level of 4 over a scale of 100 is 4%; a plugged value of 0 means no power source.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 4)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @After
    public void stopLimiters() {
        // Stops the limiters so that no receiver stays registered into the next test.
        FeatureLimiter.stop();
    }

    @Test
    public void aLowBatteryOnAcPowerStaysUnlimitedAcrossThePowerBroadcasts() {
        // Sent as sticky, so the unplugged state at 4% is already there when start registers its
        // receiver, and video is limited straight away.
        CameraApp.getInstance().sendStickyBroadcast(battery(0));
        FeatureLimiter.start();
        assertTrue(FeatureLimiter.isFeatureLimited(FeatureType.VIDEO_RECORD));

        send(battery(BatteryManager.BATTERY_PLUGGED_AC));
        assertFalse(FeatureLimiter.isFeatureLimited(FeatureType.VIDEO_RECORD));
        // The power-connected broadcast carries no plug type.
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertFalse(FeatureLimiter.isFeatureLimited(FeatureType.VIDEO_RECORD));

        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(FeatureLimiter.isFeatureLimited(FeatureType.VIDEO_RECORD));
    }
}
