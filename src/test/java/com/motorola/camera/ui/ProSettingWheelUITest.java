/*
 * Starts the camera in pro mode, opens the ISO wheel with the trigger its side-bar button sends,
 * and turns the wheel with synthetic touches along its arc. The checks compare the ISO setting
 * with camera 0's allowed values. A turn to the right end selects the last value and shows it on
 * the flag. Reset returns to the first value, and close takes the state machine back to pro photo
 * idle with the wheel hidden. settle runs the app until the wheel's updates have been applied,
 * which the turn and the reset both need before the next step.
 */
package com.motorola.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.motorola.camera.Camera;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.modes.ProPhotoStates;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.DisplayMetricsHelper;
import com.motorola.camera2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The pro mode's wheels, opened from its side bar over the camera screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowFirstFrameCaptureSession.class})
public class ProSettingWheelUITest {
    private CameraScreen mScreen;
    private Camera mCamera;
    private View mIsoWheel;
    private Setting<?> mIso;
    // Camera 0's allowed ISO values. The first is the value reset returns to, and the last is the
    // value the right end selects.
    private List<?> mIsoValues;

    @Before
    public void setUp() {
        // The camera opens in pro mode, as its start-up setting asks.
        SettingsManager.set(SettingsManager.INIT_PRO_MODE, true);
        mScreen = CameraScreen.start();
        mCamera = mScreen.camera;
        // The pro side bar's ISO button asks for the ISO wheel alone.
        Bundle isoButton = new Bundle();
        // The index carries the wheel type's ordinal, which picks the wheel that opens.
        isoButton.putInt(ProSettingWheelUI.M_CLICK_INDEX,
                ProSettingWheelUI.WHEEL_TYPE.ISO.ordinal());
        mScreen.send(new Trigger(Trigger.Event.PRO_WHEEL_OPEN, isoButton));
        mScreen.waitFor(ProWheelStates.PRO_WHEEL_IDLE_KEY);
        // Runs the main looper's pending work so the views reflect the open wheel before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        mIsoWheel = mCamera.findViewById(R.id.cameraSettingBigWheelISO);
        mIso = SettingsManager.get(SettingsManager.ISO);
        mIsoValues = mIso.getAllowedSupportedValues("0");
    }

    @After
    public void tearDown() {
        mScreen.leave();
    }

    @Test
    public void turningTheIsoWheelToItsEndSetsTheHighestIso() {
        assertEquals(View.VISIBLE, mIsoWheel.getVisibility());
        assertEquals(View.INVISIBLE,
                mCamera.findViewById(R.id.cameraSettingBigWheelShutter).getVisibility());
        TextView isoFlag = mCamera.findViewById(R.id.camera_bigwheel_iso_flag);
        // Before any turn, the flag shows the auto label instead of a number.
        assertEquals(mCamera.getString(R.string.pro_side_bar_auto), isoFlag.getText().toString());

        turnIsoWheelToItsRightEnd();

        // The flag shows the selected value in its plain String.valueOf form.
        Object highest = mIsoValues.get(mIsoValues.size() - 1);
        assertEquals(highest, mIso.getValue());
        assertEquals(String.valueOf(highest), isoFlag.getText().toString());
    }

    @Test
    public void resetTakesTheWheelBackToAutoAndCloseAsksToLeave() {
        View reset = mCamera.findViewById(R.id.bigWheelReset);
        // Reset stays hidden while the wheel sits at its first value and appears once the value
        // moves.
        assertEquals(View.INVISIBLE, reset.getVisibility());
        turnIsoWheelToItsRightEnd();
        assertEquals(View.VISIBLE, reset.getVisibility());

        reset.performClick();
        assertEquals(mIsoValues.get(0), mIso.getValue());
        assertEquals(View.INVISIBLE, reset.getVisibility());
        // Waits for the reset's preview request, so close is handled from the wheel's idle state.
        settle();

        mCamera.findViewById(R.id.bigWheelClose).performClick();
        assertTrue(mScreen.waitFor(ProPhotoStates.PRO_PHOTO_IDLE_KEY));
        assertEquals(View.INVISIBLE, mIsoWheel.getVisibility());
    }

    /**
     * Runs the app until the camera has taken every value the wheel sent (each one a preview
     * request the wheel's state waits on) and the wheel waits for the next turn: a mark queued on
     * the state machine behind the wheel's updates has run, and the state machine is back at idle.
     */
    private void settle() {
        List<StateKey> entered = mScreen.entered;
        AtomicBoolean marked = new AtomicBoolean();
        shadowOf(Looper.getMainLooper()).idle();
        // The mark is posted after the wheel's updates already queued on the state machine, so it
        // runs only after them.
        StandInDevice.stateMachine().post(() -> marked.set(true));
        // Both conditions are needed. The mark alone can be true while a preview request is still
        // in flight, and the idle key alone may be the one entered before the updates. entered is
        // never empty here, because CameraScreen.start waits for a first state.
        StandInDevice.runUntil(() -> marked.get()
                && ProWheelStates.PRO_WHEEL_IDLE_KEY.equals(entered.get(entered.size() - 1)));
    }

    /** A finger along the wheel's arc (radius 1154 px, centred under the screen's middle). */
    private void turnIsoWheelToItsRightEnd() {
        float radius = 1154;
        // The centre is mid-screen and one radius below the wheel's top margin, so the top point
        // of the arc sits at that margin.
        float centreX = DisplayMetricsHelper.getDisplayMetrics(mCamera).widthPixels / 2f;
        float centreY = mCamera.getResources()
                .getDimensionPixelSize(R.dimen.promode_wheel_top_margin) + radius;
        double end = Math.toRadians(((BigWheelSeekBarView) mIsoWheel).getStartDegrees());
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Each angle a maps to x = cx + r·sin(a) and y = cy − r·cos(a). The finger goes down at
        // −end, passes the top (a = 0, at y = cy − 1154), and reaches +end, where it lifts.
        double[] angles = {-end, 0, end, end};
        // All events share one down time, and each later event is 50 ms on; the up comes at down +
        // 150.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            float x = (float) (centreX + radius * Math.sin(angles[i]));
            float y = (float) (centreY - radius * Math.cos(angles[i]));
            mIsoWheel.dispatchTouchEvent(
                    MotionEvent.obtain(down, down + 50 * i, actions[i], x, y, 0));
        }
        // The turn's ISO updates become preview requests, and settle waits for them before the
        // tests read the setting.
        settle();
    }
}
