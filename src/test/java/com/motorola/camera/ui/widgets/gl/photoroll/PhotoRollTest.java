package com.motorola.camera.ui.widgets.gl.photoroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.motorola.camera.CameraData;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.ui.widgets.gl.DrawOrder;
import com.motorola.camera.ui.widgets.gl.GalleryThumbnail;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.widgets.gl.textures.GalleryThumbnailTexture;
import com.motorola.camera2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The photo roll from the start, for a returning user on a phone with no picture yet: it shows
 * the empty roll; each shot becomes its thumbnail; a tap on it opens the last shot in the gallery;
 * and the next start shows that shot, found in the media provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowFirstFrameCaptureSession.class, StandInDevice.ShadowJpegImage.class,
        StandInDevice.ShadowTypeResolvingPackageManager.class})
public class PhotoRollTest {
    private StandInDevice.CameraRun mRun;

    @Test
    public void eachShotBecomesTheThumbnailAndATapOpensTheLastInTheGallery() {
        FakeMediaStore mediaStore = FakeMediaStore.install();
        mediaStore.mRows.clear();
        StandInDevice.setUp(true, true);
        StandInDevice.returningUser();
        mRun = StandInDevice.startCamera();
        assertTrue(StandInDevice.runUntil(() -> mRun.hasEntered(PhotoStates.PHOTO_IDLE_KEY)));
        assertTrue(waitFor(() -> shows(ThumbnailType.EMPTY, null)));

        List<Uri> shots = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            int idle = mRun.entered.size();
            mRun.clickCameraKey();
            // The camera streams its frames while the picture is taken.
            assertTrue(StandInDevice.runUntil(() -> {
                StandInDevice.previewFrame();
                return mediaStore.mRows.size() > shots.size() && mRun.backInPreview(idle);
            }));
            shots.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new ArrayList<>(mediaStore.mRows.keySet()).get(i)));
            assertTrue(waitFor(() -> shows(ThumbnailType.PHOTO, shots.get(shots.size() - 1))));
        }

        tapOnTheThumbnail();
        assertTrue(waitFor(() -> shadowOf(mRun.camera).peekNextStartedActivityForResult() != null));
        Intent opened = shadowOf(mRun.camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(shots.get(1), opened.getData());
        assertEquals(StandInDevice.GALLERY, mRun.camera.getPackageManager().resolveActivity(
                opened, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName);
        StandInDevice.leaveCamera(mRun);

        mRun = StandInDevice.startCamera();
        assertTrue(StandInDevice.runUntil(() -> mRun.hasEntered(PhotoStates.PHOTO_IDLE_KEY)));
        assertTrue(waitFor(() -> shows(ThumbnailType.PHOTO, shots.get(1))));
        StandInDevice.leaveCamera(mRun);
    }

    /**
     * Runs until the condition holds, no shot in flight, while the clock moves on (the GL
     * animations, such as the thumbnail's swap, run on it) and the camera's preview asks for frames
     * to be drawn, as a streaming preview does.
     */
    private boolean waitFor(BooleanSupplier condition) {
        return StandInDevice.runUntil(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            ((PreviewSurfaceView) mRun.camera.findViewById(R.id.preview_surface)).requestRender();
            return condition.getAsBoolean();
        });
    }

    private GalleryThumbnail thumbnail() {
        PreviewSurfaceView view = mRun.camera.findViewById(R.id.preview_surface);
        return (GalleryThumbnail) view.getTextureManager().getComponent(
                DrawOrder.GALLERY_THUMBNAIL);
    }

    /** Whether the photo roll shows a thumbnail of the type, of the capture if one is given. */
    private boolean shows(ThumbnailType type, Uri capture) {
        GalleryThumbnailTexture texture =
                ReflectionHelpers.getField(thumbnail(), "mThumbnailTexture");
        CameraData data = texture == null ? null : texture.getCameraData();
        return texture != null && texture.isVisible() && texture.getThumbnailType() == type
                && (capture == null || data != null && capture.equals(data.getUri()));
    }

    /** A tap on the thumbnail, as the window's touch listener hands it to the GL view. */
    private void tapOnTheThumbnail() {
        PreviewSurfaceView view = mRun.camera.findViewById(R.id.preview_surface);
        PointF at = GlToolBox.convertToTouchCoords(thumbnail().getPosition(),
                new PreviewSize(view.getWidth(), view.getHeight()));
        long down = SystemClock.uptimeMillis();
        view.onUiEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.onUiEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
    }
}
