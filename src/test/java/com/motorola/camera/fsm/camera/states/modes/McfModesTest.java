/*
 * Robolectric tests that each of four photo modes, given by its number, is listed in the mode
 * setting, is reached from photo idle through ModeChangeHelper.switchMode, and saves one decodable
 * JPEG after a camera key click. Set-up installs the fake media store and records its existing row
 * ids, so that only rows inserted later count as this test's pictures. It also registers AiModels
 * as the content provider and unloads the loaded models. ShadowScene gives YUV frames non-flat
 * luma. Each test keeps its run in mRun so that the teardown can leave the camera.
 */
package com.motorola.camera.fsm.camera.states.modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.provider.MediaStore;

import com.motorola.camera.StandInDevice;
import com.motorola.camera.ai.model.ContentAiProviderHelper;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.mode.ModeChangeHelper;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The photo modes of the image framework: each is offered in the mode list, entered from photo
 * the way the mode selector does it, and takes its shot with the camera key, a picture that can
 * be read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowFirstFrameCaptureSession.class, McfModesTest.ShadowScene.class})
public class McfModesTest {
    /** The camera's image: the luma of a YUV frame rises along its rows, as a scene has detail. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowScene extends StandInDevice.ShadowJpegImage {
        /**
         * The parent builds the planes. For YUV_420_888 only, this then overwrites every byte of
         * plane 0 with i*7 truncated to a byte, so the values wrap: at i=37, 259 becomes 3. Other
         * formats keep the parent's planes.
         */
        @Override
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage)
                throws ClassNotFoundException {
            Object planes = super.nativeCreatePlanes(numPlanes, format, usage);
            if (format == ImageFormat.YUV_420_888) {
                // Plane 0's private mBuffer is read by reflection. The absolute put(i, …) leaves
                // the buffer's position unchanged.
                ByteBuffer luma = ReflectionHelpers.getField(Array.get(planes, 0), "mBuffer");
                for (int i = 0; i < luma.capacity(); i++) {
                    luma.put(i, (byte) (i * 7));
                }
            }
            return planes;
        }
    }

    /**
     * The app that holds the AI models which portrait lighting reads (the device's, beside the
     * camera): each model at the version the camera takes.
     */
    public static class AiModels extends StandInDevice.QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // Every query answers with one row in a single "version" column: 200 when the URI's
            // last segment is "relight", 100 otherwise. Projection, selection and sort order are
            // ignored.
            MatrixCursor cursor = new MatrixCursor(new String[] {"version"});
            cursor.addRow(new Object[] {"relight".equals(uri.getLastPathSegment()) ? 200 : 100});
            return cursor;
        }
    }

    private FakeMediaStore mMediaStore;
    // Ids of rows already present when the test starts; savedPictures skips these.
    private final Set<Long> mOldRows = new HashSet<>();
    private StandInDevice.CameraRun mRun;

    @Before
    public void setUpDevice() {
        mMediaStore = FakeMediaStore.install();
        mOldRows.addAll(mMediaStore.mRows.keySet());
        StandInDevice.setUp(true, true);
        // The AI models' app, and the models' cache as a new process finds it.
        Robolectric.setupContentProvider(AiModels.class, "com.motorola.camera2.content.ai");
        ContentAiProviderHelper.unloadAllModels();
        StandInDevice.returningUser();
        SettingsManager.set(SettingsManager.FIRST_TIME_USE_DEPTH_PHOTO, false);
        SettingsManager.set(SettingsManager.FIRST_TIME_USE_SEGMENTATION_PHOTO, false);
        SettingsManager.set(SettingsManager.FIRST_TIME_USE_SINGLE_BOKEH_PHOTO, false);
    }

    @After
    public void leaveCamera() {
        // mRun stays null only if startCamera threw before assigning it; there is then no camera
        // to leave.
        if (mRun != null) {
            StandInDevice.leaveCamera(mRun);
        }
    }

    @Test
    public void portraitTakesItsShot() throws IOException {
        assertModeTakesItsShot(6);
    }

    @Test
    public void spotColorTakesItsShot() throws IOException {
        assertModeTakesItsShot(12);
    }

    @Test
    public void segmentationTakesItsShot() throws IOException {
        assertModeTakesItsShot(16);
    }

    @Test
    public void singleCameraBokehTakesItsShot() throws IOException {
        assertModeTakesItsShot(18);
    }

    private void assertModeTakesItsShot(int mode) throws IOException {
        mRun = StandInDevice.startCamera();
        assertTrue(StandInDevice.runUntil(() -> mRun.hasEntered(PhotoStates.PHOTO_IDLE_KEY)));
        assertTrue(SettingsManager.get(SettingsManager.MODE).getAllowedValues().contains(mode));

        // Marks how many states were entered before the switch. hasEnteredSince looks only past
        // this mark, so the photo idle entered at start-up cannot satisfy the wait, and the mode
        // argument ties the idle state to the new mode.
        int idle = mRun.entered.size();
        ModeChangeHelper.switchMode(ReflectionHelpers.getField(mRun.camera, "mController"),
                SettingsHelper.getCurrentMode(), mode,
                Trigger.DragDirection.LEFT);
        assertTrue(StandInDevice.runUntil(
                () -> mRun.hasEnteredSince(idle, PhotoStates.PHOTO_IDLE_KEY, mode)));

        int shot = mRun.entered.size();
        mRun.clickCameraKey();
        // Each poll pushes one preview frame, since the shot is produced from streamed frames. The
        // wait ends only when exactly one new JPEG exists and photo idle has been re-entered after
        // the click; a second picture keeps the condition false.
        assertTrue(StandInDevice.runUntil(() -> {
            StandInDevice.previewFrame();
            return savedPictures().size() == 1 && StandInDevice.since(mRun.entered, shot)
                    .contains(PhotoStates.PHOTO_IDLE_KEY);
        }));
        // Taking the shot must not change the selected mode.
        assertEquals(mode, (int) SettingsManager.get(SettingsManager.MODE).getValue());
        // ImageIO.read returns null for bytes it cannot decode, so this checks that the file named
        // in the DATA column is a readable image.
        assertNotNull(ImageIO.read(new File(
                savedPictures().get(0).getAsString(MediaStore.MediaColumns.DATA))));
    }

    /** The pictures saved since the test began, JPEGs under their camera's name. */
    private List<ContentValues> savedPictures() {
        // Keeps new rows whose display name is IMG_, eight digits, an underscore, nine digits and
        // .jpg, such as IMG_12345678_123456789.jpg. String.valueOf turns a missing name into
        // "null", which fails the match instead of throwing.
        return mMediaStore.mRows.entrySet().stream().filter(row -> !mOldRows.contains(row.getKey())
                && String.valueOf(row.getValue().getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
                        .matches("IMG_\\d{8}_\\d{9}\\.jpg")).map(row -> row.getValue()).toList();
    }
}
