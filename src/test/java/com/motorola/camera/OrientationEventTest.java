package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

/** The device orientation and display rotation that the app's rotation listeners hear. */
@RunWith(RobolectricTestRunner.class)
public class OrientationEventTest {

    @Test
    public void listenersHearTheDisplayRotationAfterTheDisplayTurns() {
        OrientationEvent event = new OrientationEvent(RuntimeEnvironment.getApplication());
        int[] heard = {-1};
        OrientationEvent.OnRotationChangeListener listener =
                (orientation, displayRotation) -> heard[0] = displayRotation;
        event.addOnRotationChangeListener(listener);
        assertEquals(0, heard[0]);

        // What Controller does when the activity's display turns to landscape.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        event.displayChanged();

        assertEquals(90, heard[0]);
    }
}
