/*
 * Runs PanoramaService's save path under Robolectric, once for wide selfie and once for a panorama
 * with no engine started. For wide selfie, two filled frames go through processStillFrame to
 * WideSelfieEngine, and the test waits until the engine has processed both. saveImage then writes
 * the stitched JPEG, and SaveImageService reports its MediaStore entry; the test checks the row's
 * file name and the decoded size. The panorama case waits only for PanoSaveListener and expects an
 * exception. setUp and tearDown save and restore the mode around each test, and each test sets its
 * mode before building its record.
 */
package com.motorola.camera.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.motorola.camera.CameraData;
import com.motorola.camera.ShotType;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.modes.PanoramaMode;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.panorama.lenovo.WideSelfieEngine;
import com.motorola.camera.panorama.lenovo.WideSelfieImageData;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.SaveListener;
import com.motorola.camera.settings.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Wide selfie frames stitched by the engine and saved by it into the file that PanoSaveCallable
 * creates, then entered in the MediaStore by SaveImageService; a panorama whose engine gives no
 * image (no engine was started here) is reported as not taken.
 */
@RunWith(RobolectricTestRunner.class)
public class PanoramaServiceTest {
    /**
     * The mode in force before the test, restored afterwards because settings outlive a test.
     */
    private Integer mMode;

    @Before
    public void setUp() {
        mMode = (Integer) SettingsManager.get(SettingsManager.MODE).getValue();
    }

    /** The settings outlive a test: the mode goes back to what it was. */
    @After
    public void tearDown() {
        SettingsManager.set(SettingsManager.MODE, mMode);
    }

    @Test
    public void wideSelfieFramesAreSavedAsOneJpeg() throws Exception {
        FakeMediaStore mediaStore = FakeMediaStore.install();
        // Mode 9, wide selfie: two captured frames handed to the service as PanoramaMode does.
        SettingsManager.set(SettingsManager.MODE, 9);
        // Starts the engine's shoot before any frame arrives; the panorama test skips this step.
        WideSelfieEngine.getInstance().startShoot();
        PanoramaMode.WideSelfieCaptureListener captureListener = captureListener();
        // Frames are sized from the wide selfie picture size, so the stitched output can be
        // measured against that size below.
        int width = PanoHelper.getWideSelfiePictureSize().getWidth();
        int height = PanoHelper.getWideSelfiePictureSize().getHeight();
        for (int id = 1; id <= 2; id++) {
            // The buffer holds one and a half bytes per pixel.
            byte[] frame = new byte[width * height * 3 / 2];
            // Each frame is filled with id × 100: 100 for the first, and 200 for the second, which
            // is stored as the signed byte -56, so the two frames differ.
            Arrays.fill(frame, (byte) (id * 100));
            PanoramaService.processStillFrame(
                    new WideSelfieImageData(frame, 0, 0, id, 90, null), null, captureListener);
        }
        // Saving starts only once the engine's processed count has reached both frames.
        await(() -> WideSelfieEngine.getInstance().getProcessedNum() == 2);

        final CameraData[] saved = new CameraData[1];
        SaveListener saveListener = new SaveListener() {
            @Override
            public void onSaveComplete(CameraData data) {
                saved[0] = data;
            }

            @Override
            public void onSaveError(CameraData data) {
                // Turns a save error into an assertion failure.
                throw new AssertionError("save failed: " + data);
            }
        };
        SaveImageService.addSaveListener(saveListener);
        final Object[] result = new Object[1];
        // Held here: the service keeps its listener weakly.
        PanoSaveListener panoListener = listener(result);
        ImageCaptureRecord record = panoramaRecord();
        PanoramaService.saveImage(record, panoListener);
        // The MediaStore entry and the panorama listener's result arrive through separate
        // listeners, so the wait needs both.
        await(() -> saved[0] != null && result[0] != null);
        SaveImageService.removeSaveListener(saveListener);

        assertEquals("complete", result[0]);
        // The last segment of the saved URI is the row id in the fake store's map.
        ContentValues row = mediaStore.mRows.get(Long.parseLong(saved[0].getUri().getLastPathSegment()));
        String path = row.getAsString(MediaStore.Images.ImageColumns.DATA);
        // The saved file carries the name that the record was given.
        assertEquals(record.mFileName.getName(), new File(path).getName());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // The two frames side by side.
        assertEquals(2 * width, bounds.outWidth);
        // The height stays that of a single frame.
        assertEquals(height, bounds.outHeight);
    }

    @Test
    public void panoramaThatTheEngineDidNotStitchIsNotTaken() throws Exception {
        FakeMediaStore.install();
        // Mode 2, panorama.
        SettingsManager.set(SettingsManager.MODE, 2);
        final Object[] result = new Object[1];
        PanoSaveListener panoListener = listener(result);
        ImageCaptureRecord record = panoramaRecord();
        PanoramaService.saveImage(record, panoListener);
        // Only onComplete and onError write the result, so the wait ends on either one.
        await(() -> result[0] != null);
        // The result is passed as the message, so a wrong outcome shows what came back.
        assertTrue(String.valueOf(result[0]), result[0] instanceof Exception);
    }

    /** A record of a panorama shot as the capture fills it. */
    private static ImageCaptureRecord panoramaRecord() {
        ImageCaptureRecord record = new ImageCaptureRecord(1, false, new Bundle(), ShotType.PANORAMA);
        // The current time feeds both the capture time and the file name.
        record.mCaptureTime = System.currentTimeMillis();
        record.mFileName = new FileName(ShotType.PANORAMA, record.mCaptureTime);
        record.mStorageLocation = Uri.fromFile(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera"));
        record.mCameraId = "1";
        // Snapshots the settings at this call, after the test has set its mode.
        record.mSettingValues = SettingsManager.pullSettingsForCheck();
        // Set for both tests, so each save takes the path where the engine writes the output.
        record.mMetaData.putBoolean("PANO_SAVE_OUTPUT_BY_ENGINE", true);
        return record;
    }

    private static PanoSaveListener listener(Object[] result) {
        return new PanoSaveListener() {
            // Progress and cancel are ignored and leave the result unset.
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onCanceled() {
            }

            @Override
            public void onComplete(Void value) {
                result[0] = "complete";
            }

            @Override
            public void onError(Exception e) {
                result[0] = e;
            }
        };
    }

    /** The mode's listener of stitched frames; with fewer than three it sends no trigger. */
    private static PanoramaMode.WideSelfieCaptureListener captureListener() throws Exception {
        Constructor<PanoramaMode.WideSelfieCaptureListener> constructor =
                PanoramaMode.WideSelfieCaptureListener.class.getDeclaredConstructor(FsmContext.class);
        constructor.setAccessible(true);
        // The FsmContext is null; per the comment above, no trigger is sent with fewer than three
        // frames, and this test passes two.
        return constructor.newInstance((FsmContext) null);
    }

    private static void await(BooleanSupplier condition) {
        // runUntil returns false when the condition is never met, and that false fails the test
        // here with "timed out".
        assertTrue("timed out", StandInDevice.runUntil(condition));
    }
}
