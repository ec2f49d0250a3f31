/*
 * Checks what the camera shows on the cover screen while the phone is open. setUp adds a cover
 * display, turns on the dual-screen animation, starts the camera and waits for the first dialog.
 * Tests then send the local broadcasts CliContentViewModel listens for, and check which
 * Presentation dialog shows, on which display, and for how long. tearDown leaves the camera and
 * then resets the cover display's id, which would otherwise carry over into later tests.
 */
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
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.camera.R;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.cli.CoverScreen;
import com.motorola.camera.cli.content.presentation.CliAnimationPresentation;
import com.motorola.camera.cli.content.presentation.CliCountdownPresentation;
import com.motorola.camera.cli.content.presentation.CliPhotoPreviewPresentation;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.CameraScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the camera shows on the cover screen while the phone is open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowFirstFrameCaptureSession.class})
public class CliContentManagerTest {
    // The id of the added cover display; the animation dialog must be on this display.
    private int mCover;
    private CameraScreen mScreen;

    @Before
    public void setUp() {
        // The cover display exists before the camera starts.
        mCover = CoverScreen.add();
        SettingsManager.set(SettingsManager.DUAL_SCREEN_ANIMATION, true);
        mScreen = CameraScreen.start();
        // At the camera's idle state the cover screen plays its animation.
        StandInDevice.runUntil(() -> ShadowDialog.getLatestDialog() != null);
    }

    @After
    public void tearDown() {
        mScreen.leave();
        CoverScreen.remove();
    }

    @Test
    public void aTakenPhotoIsReviewedOverTheIdleAnimationThenTheAnimationComesBack() {
        Dialog animation = ShadowDialog.getLatestDialog();
        assertTrue(animation instanceof CliAnimationPresentation);
        assertTrue(animation.isShowing());
        // The animation must sit on the cover display's window, not on the phone's own display.
        assertEquals(mCover, animation.getWindow().getWindowManager().getDefaultDisplay()
                .getDisplayId());

        // A 40 by 30 red photo, JPEG-encoded as the thumbnail bytes; its width of 40 identifies it
        // in the review later.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // What the gallery thumbnail sends once a photo is saved.
        broadcast(new Intent().putExtra(CliContentViewModel.EXTRA_ACTION, 2)
                .putExtra(CliContentViewModel.EXTRA_CONTENT, 3)
                .putExtra("THUMB_DATA", jpeg.toByteArray()));
        // LocalBroadcastManager delivers through the main looper, so idling runs the receiver and
        // shows the review.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog review = ShadowDialog.getLatestDialog();
        assertTrue(review instanceof CliPhotoPreviewPresentation);
        assertTrue(review.isShowing());
        // The review replaces the animation rather than stacking over a visible one.
        assertFalse(animation.isShowing());
        ImageView preview = review.findViewById(R.id.cliPreviewBmp);
        assertEquals(40, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        // Three seconds of looper time end the review and bring the animation back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(review.isShowing());
        assertTrue(animation.isShowing());

        // Leaving the camera closes what the cover screen shows.
        mScreen.leave();
        assertFalse(animation.isShowing());
    }

    @Test
    public void theSelfTimerCountsDownOnTheCoverScreenAndCloses() {
        // What the timer sends when the shutter is pressed with a 3 s self-timer.
        broadcast(new Intent().putExtra(CliContentViewModel.EXTRA_ACTION, 2)
                .putExtra(CliContentViewModel.EXTRA_CONTENT, 2)
                .putExtra(CliContentViewModel.EXTRA_COUNTDOWN_TIMER, 3000));
        // Steps one task at a time and stops as soon as the countdown dialog is shown. This
        // attaches the watcher before any count is written.
        while (!(ShadowDialog.getLatestDialog() instanceof CliCountdownPresentation)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog countdown = ShadowDialog.getLatestDialog();
        List<String> counted = new ArrayList<>();
        TextView counter = countdown.findViewById(R.id.cliCountdownTextCounter);
        // Records each text the counter takes; only afterTextChanged does anything.
        counter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                counted.add(s.toString());
            }
        });

        // Each second's fade runs frame by frame: the clock moves on with them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The counter must show 3, 2, 1 in order within the 5 s, and the dialog must then be
        // closed.
        assertEquals(List.of("3", "2", "1"), counted);
        assertFalse(countdown.isShowing());
    }

    // Sets the action the view model's receiver is registered for, then sends through the camera
    // activity's LocalBroadcastManager.
    private void broadcast(Intent intent) {
        intent.setAction(CliContentViewModel.CLI_CONTENT_ACTION_RECEIVER);
        LocalBroadcastManager.getInstance(mScreen.camera).sendBroadcast(intent);
    }
}
