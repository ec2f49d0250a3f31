/*
 * Pins down small numeric helpers of Util and Geographic with fixed, hand-worked examples and one
 * exhaustive round trip, so any change to the angle arithmetic, rounding or fallback rules shows
 * up as a changed expected value.
 */
package com.motorola.camera;

import static org.junit.Assert.assertEquals;

import android.hardware.camera2.CameraCharacteristics;

import com.motorola.camera.Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of Util that the capture, review and launch jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * The facing values are camera2's CameraCharacteristics constants, so the helpers see the same
     * values a real camera reports.
     */
    private static final int BACK = CameraCharacteristics.LENS_FACING_BACK;
    private static final int FRONT = CameraCharacteristics.LENS_FACING_FRONT;

    @Test
    public void orientationRelativeToSensorIsUndoneForBothFacings() {
        // A back sensor mounted at 90 adds the device rotation; a front one at 270 subtracts it.
        assertEquals(180, Util.correctOrientationRelativeToSensor(90, BACK, 90));
        assertEquals(180, Util.correctOrientationRelativeToSensor(90, FRONT, 270));
        // Every right angle from 0 to 270 is corrected and then undone for both facings with the
        // sensor at 270, so undo must be the exact inverse of correct for all four device
        // rotations.
        for (int orientation = 0; orientation < 360; orientation += 90) {
            for (int facing : new int[] {BACK, FRONT}) {
                int corrected = Util.correctOrientationRelativeToSensor(orientation, facing, 270);
                assertEquals(orientation,
                        Util.undoCorrectOrientationRelativeToSensor(corrected, facing, 270));
            }
        }
    }

    @Test
    public void roundToFourRoundsUpToAMultipleOfFour() {
        // 1001 rounds up to 1004, a value already divisible by four such as 1004 stays as it is,
        // and 0 stays 0.
        assertEquals(1004, Util.roundToFour(1001));
        assertEquals(1004, Util.roundToFour(1004));
        assertEquals(0, Util.roundToFour(0));
    }

    @Test
    public void requestCodesComeBackFromTheirOrdinal() {
        assertEquals(LAUNCH_REQUEST_CODE.GALLERY,
                LAUNCH_REQUEST_CODE.fromInt(LAUNCH_REQUEST_CODE.GALLERY.ordinal()));
        // Ints outside the ordinal range, one below the first and one past the last, both fall
        // back to NONE rather than throwing.
        assertEquals(LAUNCH_REQUEST_CODE.NONE, LAUNCH_REQUEST_CODE.fromInt(-1));
        assertEquals(LAUNCH_REQUEST_CODE.NONE,
                LAUNCH_REQUEST_CODE.fromInt(LAUNCH_REQUEST_CODE.values().length));
    }

    @Test
    public void coordinatesBecomeExifRationals() {
        // 12.5125 gives 12 degrees; 0.5125 × 60 = 30.75, so 30 minutes; 0.75 × 60 = 45 seconds,
        // kept in thousandths as 45000/1000.
        assertEquals("12/1,30/1,45000/1000", Geographic.decimalToDMS(12.5125));
        // 59.99999 seconds round to a whole minute.
        assertEquals("1/1,0/1,0/1000", Geographic.decimalToDMS(0.99999999));
    }
}
