/*
 * Drives SelfieCameraTileService through its listening and click callbacks under Robolectric, then
 * reads the tile's state and the activity intent that Robolectric recorded. A click must start the
 * Camera activity with the selfie action, the new-task flag and the facing setting at 0. If the
 * app counts its activity as resumed, the tile must be unavailable when it starts listening.
 */
package com.motorola.camera.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.quicksettings.Tile;

import com.motorola.camera.Camera;
import com.motorola.camera.CameraApp;
import com.motorola.camera.settings.CaptureIntent;
import com.motorola.camera.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The quick-settings tile opens the camera on its front camera while the camera is not shown. */
@RunWith(RobolectricTestRunner.class)
public class SelfieCameraTileServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void tappingTheTileOpensTheCameraOnTheFrontCamera() {
        SelfieCameraTileService tile = Robolectric.buildService(SelfieCameraTileService.class).create().get();
        tile.onStartListening();
        // Nothing has marked the camera as shown, so listening leaves the tile active.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();

        Intent started = shadowOf(mApp).getNextStartedActivity();
        // The camera takes this action as a selfie start.
        assertEquals(CaptureIntent.ACTION_SELFIE_CAPTURE, started.getAction());
        // Resolving through the package manager checks that this action reaches the Camera
        // activity, not just that the action string matches.
        ResolveInfo camera = mApp.getPackageManager().resolveActivity(started, 0);
        assertEquals(Camera.class.getName(), camera.activityInfo.name);
        // The mask keeps only the new-task bit, so any other flags on the intent do not change the
        // result.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(0, (int) SettingsManager.get(SettingsManager.CAMERA_FACING).getValue());
    }

    @Test
    public void theTileIsUnavailableWhileTheCameraIsShown() {
        // This must happen before the tile starts listening, because the tile decides its state at
        // that point.
        CameraApp.getInstance().activityResumed();
        SelfieCameraTileService tile = Robolectric.buildService(SelfieCameraTileService.class).create().get();

        tile.onStartListening();

        assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());
    }
}
