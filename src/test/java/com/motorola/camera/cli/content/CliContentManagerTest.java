package com.motorola.camera.cli.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.camera.Camera;
import com.motorola.camera.R;
import com.motorola.camera.cli.content.presentation.CliPhotoPreviewPresentation;
import com.motorola.camera.cli.CoverScreen;
import com.motorola.camera.ui.uicomponents.DialogPopupTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** What the camera shows on the cover screen while the phone is open. */
@RunWith(RobolectricTestRunner.class)
public class CliContentManagerTest {

    private ActivityController<Camera> mCamera;

    @After
    public void tearDown() {
        DialogPopupTest.leaveCamera(mCamera);
        CoverScreen.remove();
    }

    @Test
    public void aTakenPhotoIsReviewedOnTheCoverScreenForThreeSeconds() {
        int cover = CoverScreen.add();
        mCamera = DialogPopupTest.startCamera();
        Camera camera = mCamera.get();
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // What the gallery thumbnail sends once a photo is saved.
        Intent review = new Intent("com.motorola.camera2.CLI_CONTENT_ACTION_RECEIVER")
                .putExtra("com.motorola.camera2.EXTRA_ACTION", 2)
                .putExtra("com.motorola.camera2.EXTRA_CONTENT", 3)
                .putExtra("THUMB_DATA", jpeg.toByteArray());
        LocalBroadcastManager.getInstance(camera).sendBroadcast(review);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof CliPhotoPreviewPresentation);
        assertTrue(shown.isShowing());
        assertEquals(cover, ((CliPhotoPreviewPresentation) shown).getDisplay().getDisplayId());
        ImageView preview = shown.findViewById(R.id.cliPreviewBmp);
        assertEquals(40, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(shown.isShowing());
    }
}
