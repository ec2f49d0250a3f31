/*
 * Opens the camera screen through CameraScreen, opens its settings list and sends the LICENSES
 * trigger. It then inspects the AlertDialog that appears: its title, the asset page its WebView
 * loaded, and that page's text. Pressing the positive button must dismiss the dialog and bring the
 * state machine back to the opened settings list.
 */
package com.motorola.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.motorola.camera.StandInDevice;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The open source licences, opened from the camera's settings list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowFirstFrameCaptureSession.class})
public class LicensesDialogTest {
    private CameraScreen mScreen;

    @After
    public void tearDown() {
        // An @After method runs even when an assertion fails, so the camera is closed and reset
        // before the next test starts.
        mScreen.leave();
    }

    @Test
    public void theAppsLicencesPageIsShownUntilOkTakesBackToTheSettings() throws Exception {
        mScreen = CameraScreen.start();
        mScreen.openSettings();

        mScreen.send(new Trigger(Trigger.Event.LICENSES));
        // The dialog does not appear at once, so the app runs until Robolectric has recorded it.
        StandInDevice.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mScreen.camera.getString(R.string.action_licenses),
                shadowOf(dialog).getTitle().toString());
        // The dialog's view is the WebView that shows the licences page.
        WebView page = (WebView) shadowOf(dialog).getView();
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("file:///android_asset/open_source_licenses.html", url.toString());
        // The last path segment of the asset url is the asset's file name, so the same page can be
        // opened from the app's assets.
        try (InputStream html = mScreen.camera.getAssets().open(url.getLastPathSegment())) {
            assertTrue(new String(html.readAllBytes(), StandardCharsets.UTF_8)
                    .contains("Apache License, Version 2.0"));
        }

        // Clicking the real button runs the dialog's own handler, which must both dismiss the
        // dialog and return the state machine.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mScreen.waitFor(SettingsStates.SETTINGS_OPENED_KEY));
        assertFalse(dialog.isShowing());
    }
}
