/*
 * Runs a whole cinemagraph under Robolectric. It starts the camera, switches to the cinemagraph
 * mode, and holds the camera key while pushing preview frames until the engine has at least four.
 * It then opens the mask activity from the intent the camera started, saves, and reads the new GIF
 * back from FakeMediaStore with ImageIO. Two shadows feed it: ShadowMovingFrame changes the left
 * half of each YUV frame's luma, so motion exists only there, and ShadowAlphaMaskBitmap lets an
 * ALPHA_8 mask be filled from a byte buffer.
 */
package com.motorola.camera.cinemagraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.motorola.camera.StandInDevice;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.modes.CinemagraphModeStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.mode.ModeChangeHelper;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * A cinemagraph: captured in its mode with the camera key held, masked in the mask activity on
 * the engine's capture and saved as a GIF in the MediaStore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowFirstFrameCaptureSession.class, StandInDevice.ShadowCameraDevice.class,
        CinemagraphTest.ShadowMovingFrame.class, CinemagraphTest.ShadowAlphaMaskBitmap.class})
public class CinemagraphTest {
    // Counts the YUV frames built so far and sets their brightness. It is atomic, so no increment
    // is lost whichever thread builds the image.
    private static final AtomicInteger sFrames = new AtomicInteger();

    /** The camera's image: a YUV frame's left half brightens from frame to frame. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowMovingFrame extends StandInDevice.ShadowJpegImage {
        /**
         * Keeps the parent's planes and rewrites only plane 0, the luma, of YUV_420_888 images.
         */
        @Override
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage)
                throws ClassNotFoundException {
            Object planes = super.nativeCreatePlanes(numPlanes, format, usage);
            // JPEG and every other format come back exactly as the parent built them.
            if (format == ImageFormat.YUV_420_888) {
                Object plane = Array.get(planes, 0);
                // Reads the plane's buffer and row stride by reflection. The stride is used as the
                // row length, so byte i lies in column i % width.
                ByteBuffer luma = ReflectionHelpers.getField(plane, "mBuffer");
                int width = ReflectionHelpers.getField(plane, "mRowStride");
                // Each frame is 40 brighter than the one before. Frame 1 gives 40, frame 2 gives
                // 80, and frame 7 gives 280, which the byte cast wraps to 24.
                byte moving = (byte) (sFrames.incrementAndGet() * 40);
                for (int i = 0; i < luma.capacity(); i++) {
                    // For a 640-byte row, columns 0 to 319 take the new value and the right half
                    // stays as the parent wrote it.
                    if (i % width < width / 2) {
                        luma.put(i, moving);
                    }
                }
            }
            return planes;
        }
    }

    /**
     * Robolectric's bitmap, which copies pixels from a buffer at four bytes a pixel only: an
     * ALPHA_8 mask's bytes are its pixels' alpha.
     */
    @Implements(Bitmap.class)
    public static class ShadowAlphaMaskBitmap extends ShadowLegacyBitmap {
        /**
         * The Bitmap this shadow is attached to; its config and size drive the copy.
         */
        @RealObject private Bitmap mBitmap;

        @Implementation
        @Override
        protected void copyPixelsFromBuffer(Buffer src) {
            // Only ALPHA_8 bitmaps take the one-byte-a-pixel path below.
            if (mBitmap.getConfig() != Bitmap.Config.ALPHA_8) {
                super.copyPixelsFromBuffer(src);
                return;
            }
            // Reads one byte per pixel from the buffer's position onward. A buffer holding fewer
            // than width times height bytes throws BufferUnderflowException.
            ByteBuffer alpha = (ByteBuffer) src;
            int[] pixels = new int[mBitmap.getWidth() * mBitmap.getHeight()];
            for (int i = 0; i < pixels.length; i++) {
                // Masking with 0xff stops sign extension, so byte -128 becomes alpha 0x80, giving
                // 0x80000000 with zero RGB.
                pixels[i] = (alpha.get() & 0xff) << 24;
            }
            mBitmap.setPixels(pixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(),
                    mBitmap.getHeight());
        }
    }

    @Test
    public void aCinemagraphIsCapturedMaskedAndSaved() throws Exception {
        // Snapshots the rows already present, so only a row added by this save is looked for
        // later.
        FakeMediaStore mediaStore = FakeMediaStore.install();
        Set<Long> oldRows = new HashSet<>(mediaStore.mRows.keySet());
        StandInDevice.setUp(true, true);
        StandInDevice.returningUser();
        // Marks the cinemagraph mode as entered before.
        SettingsManager.set(SettingsManager.FIRST_TIME_ENTER_CINEMAGRAPH, false);
        StandInDevice.CameraRun run = StandInDevice.startCamera();
        // The mode switch below needs the photo mode's idle state first.
        assertTrue(StandInDevice.runUntil(() -> run.hasEntered(PhotoStates.PHOTO_IDLE_KEY)));
        // Switches from the current mode to mode 19 as a left drag would, through the camera's
        // controller read by reflection.
        ModeChangeHelper.switchMode(ReflectionHelpers.getField(run.camera, "mController"),
                SettingsHelper.getCurrentMode(), 19, Trigger.DragDirection.LEFT);
        assertTrue(StandInDevice.runUntil(() ->
                run.hasEntered(CinemagraphModeStates.CINEMAGRAPH_IDLE_KEY)));

        // The camera key held: the capture takes a frame each 1/15 s of the preview's.
        long down = SystemClock.uptimeMillis();
        // A held key arrives as a first DOWN with repeat count 0, then a second DOWN 500 ms later
        // with repeat count 1 and FLAG_LONG_PRESS.
        run.camera.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_CAMERA, 0));
        run.camera.dispatchKeyEvent(new KeyEvent(down, down + 500, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_CAMERA, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS));
        CinemagraphEngine engine = CinemagraphEngine.getInstance();
        // Each pass moves the main looper 70 ms, just over 1/15 s (about 66.7 ms), then pushes one
        // preview frame. It stops once the engine holds four or more frames.
        assertTrue(StandInDevice.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(70));
            StandInDevice.previewFrame();
            return engine.getCount() >= 4;
        }));
        // Releasing the key ends the capture, after which the camera starts the mask activity.
        run.camera.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(),
                KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA, 0));
        // A one-element array, because the lambda below can only write to effectively final
        // locals.
        Intent[] mask = new Intent[1];
        assertTrue(StandInDevice.runUntil(() ->
                (mask[0] = shadowOf(run.camera).getNextStartedActivity()) != null));
        assertEquals(CinemagraphMaskActivity.class.getName(),
                mask[0].getComponent().getClassName());
        // The frame count the capture handed the mask activity; 0 if the extra is missing. The GIF
        // must hold exactly this many frames.
        int frames = mask[0].getIntExtra(CinemagraphEngine.FRAME_COUNT_EXTRA, 0);

        // The mask activity opens on that capture; its mask is the engine's, of what moved.
        ActivityController<CinemagraphMaskActivity> editor =
                Robolectric.buildActivity(CinemagraphMaskActivity.class, mask[0]).setup();
        editor.get().findViewById(R.id.cinemagraph_save_button).performClick();
        ContentValues[] saved = new ContentValues[1];
        // Waits until exactly one new row has MIME type image/gif. Because of the filter, count()
        // must walk the stream, so peek runs and keeps that row's values.
        assertTrue(StandInDevice.runUntil(() -> mediaStore.mRows.entrySet().stream()
                .filter(row -> !oldRows.contains(row.getKey())
                        && "image/gif".equals(row.getValue()
                                .getAsString(MediaStore.MediaColumns.MIME_TYPE)))
                .peek(row -> saved[0] = row.getValue()).count() == 1));

        // The DATA column holds the saved file's path.
        File gif = new File(saved[0].getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(gif.getName().startsWith("CMGPH_"));
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            // Passing true makes the reader scan the whole stream to count its frames.
            assertEquals(frames, reader.getNumImages(true));
            // What moved moves in it, on the still base.
            BufferedImage first = reader.read(0);
            BufferedImage last = reader.read(frames - 1);
            // Counts the pixels that differ between the first and last frames.
            int moved = 0;
            for (int y = 0; y < first.getHeight(); y++) {
                for (int x = 0; x < first.getWidth(); x++) {
                    moved += first.getRGB(x, y) != last.getRGB(x, y) ? 1 : 0;
                }
            }
            // Some pixels must change and some must not: only the masked part moves over a still
            // base.
            assertTrue(moved > 0 && moved < first.getWidth() * first.getHeight());
        }
        // Takes the mask activity through pause, stop and destroy before leaving the camera.
        editor.pause().stop().destroy();
        StandInDevice.leaveCamera(run);
    }
}
