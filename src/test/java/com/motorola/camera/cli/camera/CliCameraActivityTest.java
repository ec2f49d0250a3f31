/*
 * Creates the cover-screen camera activity on the device DialogPopupTest prepares, with no closed
 * lid set. It checks that the activity marks the current display as the cover screen and stays
 * after onCreate, but finishes once onStart runs.
 */
package com.motorola.camera.cli.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.uicomponents.DialogPopupTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The cover-screen camera runs only while the flip lid is closed. */
@RunWith(RobolectricTestRunner.class)
public class CliCameraActivityTest {

    @Test
    public void withoutAClosedLidTheCoverScreenCameraLeavesAtStart() {
        DialogPopupTest.standInDevice();
        ActivityController<CliCameraActivity> controller =
                Robolectric.buildActivity(CliCameraActivity.class).create();
        assertFalse(controller.get().isFinishing());
        assertTrue(SettingsManager.get(SettingsManager.CURRENT_DISPLAY_IS_CLI).getValue());

        // The lid check happens here, not in create: the activity was not finishing just before.
        controller.start();

        assertTrue(controller.get().isFinishing());
    }
}
