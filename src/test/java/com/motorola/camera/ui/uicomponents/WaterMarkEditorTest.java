/*
 * Tests the watermark editor, opened by a trigger from the settings list on a camera run through
 * CameraScreen and the StandInDevice shadows. The signature field counts each ideograph as two
 * units and each letter as one, up to 30. Leaving the editor stores the signature and the
 * watermark check in the editor's preferences. It sets the WATER_MARK setting, and it starts
 * WatermarkEditorService only when a watermark is on. startedServices drains Robolectric's record
 * of started services to see whether that start happened.
 */
package com.motorola.camera.ui.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.camera.Camera;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.WaterMarkEditorStates;
import com.motorola.camera.service.WatermarkEditorService;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.CameraScreen;
import com.motorola.camera2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The watermark editor, opened from the camera's settings list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowFirstFrameCaptureSession.class})
public class WaterMarkEditorTest {
    /** Ideographs count two towards the signature's limit of 30, letters one. */
    private static final String FOURTEEN_IDEOGRAPHS = "摄影摄影摄影摄影摄影摄影摄影";

    // The CameraScreen helper: it opens settings, sends the editor's trigger, waits for states and
    // shuts the camera down after each test.
    private CameraScreen mScreen;
    private Camera mCamera;

    @Before
    public void setUp() {
        mScreen = CameraScreen.start();
        mCamera = mScreen.camera;
        // The editor is opened from an open settings list, so its back button returns to
        // SETTINGS_OPENED.
        mScreen.openSettings();
    }

    @After
    public void tearDown() {
        mScreen.leave();
    }

    @Test
    public void aSignatureWithinItsLimitIsSavedAndTurnsTheWatermarkOnWhenLeaving() {
        open();
        View root = mCamera.findViewById(R.id.watermark_root_layout);
        assertEquals(View.VISIBLE, root.getVisibility());
        assertEquals(mCamera.getString(R.string.main_setting_water_mark),
                ((TextView) root.findViewById(R.id.header_title)).getText().toString());

        // Tapping the device watermark row turns the watermark on, and with it the signature field
        // becomes enabled.
        root.findViewById(R.id.device_wm_rl).performClick();
        EditText signature = root.findViewById(R.id.sign_et);
        assertTrue(signature.isEnabled());
        // 14 ideographs count 28 and "ab" brings the total to 30, so the "c" that would make 31 is
        // cut, and the counter reads 30/30.
        signature.setText(FOURTEEN_IDEOGRAPHS + "abc");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FOURTEEN_IDEOGRAPHS + "ab", signature.getText().toString());
        assertEquals("30/30", ((TextView) root.findViewById(R.id.sign_count)).getText().toString());

        // Leaving by the back button is what saves the signature and the watermark check and
        // starts the service.
        root.findViewById(R.id.header_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mScreen.waitFor(SettingsStates.SETTINGS_OPENED_KEY));
        // The editor's root is left INVISIBLE rather than GONE once settings are back.
        assertEquals(View.INVISIBLE, root.getVisibility());
        assertTrue(SettingsManager.get(SettingsManager.WATER_MARK).getValue());
        // What the settings list and the next start read back.
        assertTrue(WaterMarkEditor.getWatermarkPref()
                .getBoolean("pref_key_check_watermark", false));
        assertEquals(FOURTEEN_IDEOGRAPHS + "ab",
                WaterMarkEditor.getWatermarkPref().getString("pref_key_signature", ""));
        // The watermark files are drawn by the editor's service, from what was saved.
        assertTrue(startedServices().contains(WatermarkEditorService.class.getName()));
    }

    @Test
    public void aStoredSignatureIsCutToTheLimitAndTypingAtTheLimitIsRefused() {
        // Sixteen ideographs (32) saved earlier, by a longer limit or another locale's input.
        WaterMarkEditor.getWatermarkPref().edit()
                .putString("pref_key_signature", FOURTEEN_IDEOGRAPHS + "摄影").commit();
        open();
        EditText signature = mCamera.findViewById(R.id.sign_et);
        // The stored value is cut when loaded: 15 ideographs count exactly 30, and the 16th is
        // dropped.
        assertEquals(FOURTEEN_IDEOGRAPHS + "摄", signature.getText().toString());

        // Appending "a" would make 31, so the field keeps its text unchanged.
        signature.getText().append("a");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FOURTEEN_IDEOGRAPHS + "摄", signature.getText().toString());
    }

    @Test
    public void withTheWatermarkAndTimestampOffLeavingDrawsNoWatermark() {
        // Nothing is tapped in the editor, so it is left with the watermark and timestamp as they
        // start, both off.
        open();
        mCamera.findViewById(R.id.header_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(SettingsManager.get(SettingsManager.WATER_MARK).getValue());
        // The default here is true, so the assertion passes only if false was actually stored when
        // leaving.
        assertFalse(WaterMarkEditor.getWatermarkPref()
                .getBoolean("pref_key_check_watermark", true));
        assertFalse(startedServices().contains(WatermarkEditorService.class.getName()));
    }

    // Each getNextStartedService call removes the service it returns from the shadow's record, so
    // a second call in the same test sees only services started after the first.
    private static List<String> startedServices() {
        List<String> started = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            started.add(intent.getComponent().getClassName());
        }
        return started;
    }

    /** Opens the editor from the settings list, as its watermark row does. */
    private void open() {
        // Sends the same trigger as the settings row, then waits for the editor's idle state and
        // drains the looper so its views are filled before being read.
        mScreen.send(new Trigger(Trigger.Event.WATER_MARK_SHOW_UI));
        mScreen.waitFor(WaterMarkEditorStates.WATER_MARK_IDLE_KEY);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
