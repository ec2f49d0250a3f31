/*
 * Starts the camera through StandInDevice with location tagging on and the image framework off, so
 * that a shot is the camera's own still request. It then injects a GPS fix through Robolectric's
 * LocationManager shadow and waits until SettingsManager's GEO_LOCATION setting holds that fix.
 * The first shot's JPEG_GPS_LOCATION must match the fix; after the tag is turned off, the next
 * shot must carry none. shoot() presses the camera key and picks that press's still request from
 * the requests that ShadowFirstFrameCaptureSession records in CAPTURES.
 */
package com.motorola.camera.fsm.camera.modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;

import com.motorola.camera.StandInDevice;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The location tag of a still: the current fix while the tag is on, none once it is off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowFirstFrameCaptureSession.class, StandInDevice.ShadowJpegImage.class})
public class LocationTagTest {
    // The shadow session collects requests in this static list, which is shared across runs, so it
    // is cleared before the camera starts and read only in slices that begin at a remembered size.
    private static final List<CaptureRequest> CAPTURES =
            StandInDevice.ShadowFirstFrameCaptureSession.sCaptures;

    @Test
    public void aShotAfterTheTagIsTurnedOffCarriesNoLocation() {
        StandInDevice.setUp(true, true);
        StandInDevice.returningUser();
        SettingsManager.set(SettingsManager.GEO_LOCATION_ENABLE, true);
        // Without the image framework, so that the shot is a still request of the camera's.
        SettingsManager.set(SettingsManager.MCF_ALLOW, false);
        CAPTURES.clear();
        StandInDevice.CameraRun run = StandInDevice.startCamera();
        // Entering PHOTO_IDLE marks the camera as ready to shoot.
        assertTrue(StandInDevice.runUntil(() -> run.hasEntered(PhotoStates.PHOTO_IDLE_KEY)));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        // The fix carries the current time on both the wall clock and the since-boot clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .simulateLocation(fix);
        // The check compares latitudes exactly because the setting should hold the same double
        // that was injected.
        assertTrue(StandInDevice.runUntil(() -> fix.getLatitude() == ((Location) SettingsManager
                .get(SettingsManager.GEO_LOCATION).getValue()).getLatitude()));
        Location tagged = shoot(run).get(CaptureRequest.JPEG_GPS_LOCATION);
        // A tolerance of 1e-6 degrees allows for rounding when the location is stored in the
        // request.
        assertEquals(fix.getLatitude(), tagged.getLatitude(), 1e-6);
        assertEquals(fix.getLongitude(), tagged.getLongitude(), 1e-6);

        SettingsManager.set(SettingsManager.GEO_LOCATION_ENABLE, false);
        // The setting is changed between two shots of the same run, without restarting the camera.
        assertNull(shoot(run).get(CaptureRequest.JPEG_GPS_LOCATION));
        StandInDevice.leaveCamera(run);
    }

    /**
     * A press of the camera key: once back in the preview, the still request it gave (the one
     * whose target is an ImageReader's, the JPEG's).
     */
    private static CaptureRequest shoot(StandInDevice.CameraRun run) {
        // The recorded sizes taken before the press let the code below look only at captures and
        // state entries made after it.
        int captures = CAPTURES.size();
        int idle = run.entered.size();
        run.clickCameraKey();
        // since() gives the states entered after index idle, so the wait needs a new PHOTO_IDLE
        // entry rather than the one already recorded.
        assertTrue(StandInDevice.runUntil(() -> StandInDevice.since(run.entered, idle)
                .contains(PhotoStates.PHOTO_IDLE_KEY)));
        for (CaptureRequest request : CAPTURES.subList(captures, CAPTURES.size())) {
            for (Surface target : request.getTargets()) {
                // Image readers under Robolectric hand out FakeSurface instances, so the first
                // request that targets one is the JPEG still; preview requests are skipped.
                if (target.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
                    return request;
                }
            }
        }
        // A press that gave no request to an image reader fails the test.
        throw new AssertionError("no still request");
    }
}
