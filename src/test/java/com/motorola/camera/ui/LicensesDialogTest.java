package com.motorola.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.motorola.camera.Camera;
import com.motorola.camera2.R;
import com.motorola.camera.ui.uicomponents.DialogPopupTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The open source licences, shown over the camera when the settings list asks for them. */
@RunWith(RobolectricTestRunner.class)
public class LicensesDialogTest {
    private ActivityController<Camera> mCamera;

    @After
    public void tearDown() {
        DialogPopupTest.leaveCamera(mCamera);
    }

    @Test
    public void theLicencesPageOfTheAppIsShownUntilOk() throws Exception {
        mCamera = DialogPopupTest.startCamera();
        Camera camera = mCamera.get();

        camera.displayLicensesDialog();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(camera.getString(R.string.action_licenses),
                shadowOf(dialog).getTitle().toString());
        WebView page = (WebView) shadowOf(dialog).getView();
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("file:///android_asset/", url.toString().replace(url.getLastPathSegment(), ""));
        try (InputStream html = camera.getAssets().open(url.getLastPathSegment())) {
            assertTrue(new String(html.readAllBytes(), StandardCharsets.UTF_8)
                    .contains("Apache License, Version 2.0"));
        }

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
