/*
 * Drives a panorama capture end to end under Robolectric. setUp starts the camera as a returning
 * user, waits for photo idle, switches to panorama mode and waits for its idle state. Each test
 * then presses the camera key to start a sweep, may post frames one at a time to the mode's
 * FULL_YUV surface, and presses the key again to stop. A StateRecorder registered on the
 * controller collects the states entered and the state context the helpers read. The media store
 * rows present before the test are recorded so that newRows can isolate what the sweep saved, and
 * ShadowYuvImage gives each posted frame real plane buffers for the engine to read.
 */
package com.motorola.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Surface;

import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.PanoShotStates;
import com.motorola.camera.fsm.camera.states.modes.PanoStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.mode.ModeChangeHelper;
import com.motorola.camera.panorama.PanoAttachImage;
import com.motorola.camera.panorama.PanoHelper;
import com.motorola.camera.panorama.morpho.MorphoEngine;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A panorama swept from the start on the stand-in device: the shutter starts the sweep, the
 * camera's frames reach the engine through the mode's full-size YUV reader, the shutter stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.ShadowKeyListCharacteristics.class,
        StandInDevice.ShadowStandInGles20.class, StandInDevice.ShadowStandInEglHelper.class,
        StandInDevice.ShadowFirstFrameCaptureSession.class, PanoramaSweepTest.ShadowYuvImage.class})
public class PanoramaSweepTest {
    /** A frame the camera leaves on a YUV reader: its three planes, mid grey. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowYuvImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The Image behind this shadow; its width and height size the planes built below.
         */
        @RealObject private Image mImage;

        /**
         * Builds the planes in Java instead of the native call, with one SurfacePlane for each
         * requested plane.
         */
        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage)
                throws ClassNotFoundException {
            // SurfacePlane is a nested class of the image, so it is loaded by name through the
            // image's own class loader and matches the class the image itself uses.
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane",
                    false, mImage.getClass().getClassLoader());
            Object planes = Array.newInstance(plane, numPlanes);
            for (int index = 0; index < numPlanes; index++) {
                // Plane 0 is full size and planes 1 and 2 are half width and half height. For
                // example, a 640x480 image gets 307200 bytes for plane 0 and 76800 bytes for each
                // of the others.
                int width = index == 0 ? mImage.getWidth() : mImage.getWidth() / 2;
                byte[] data = new byte[width * (index == 0 ? mImage.getHeight()
                        : mImage.getHeight() / 2)];
                // A value of 128 in every byte gives mid grey luma with neutral chroma.
                Arrays.fill(data, (byte) 128);
                // Each plane gets a row stride equal to its width and a pixel stride of 1, so its
                // buffer is tightly packed with no padding between rows.
                Array.set(planes, index, ReflectionHelpers.callConstructor(plane,
                        ClassParameter.from(mImage.getClass(), mImage),
                        ClassParameter.from(int.class, width), ClassParameter.from(int.class, 1),
                        ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(data))));
            }
            return planes;
        }
    }

    // Installed fresh in each setUp and read through its mRows map of row id to column values.
    private FakeMediaStore mMediaStore;
    // Row ids already in the store when the test began; newRows subtracts them.
    private final Set<Long> mOldRows = new HashSet<>();
    // The running camera activity, started in setUp and left in tearDown.
    private StandInDevice.CameraRun mRun;
    /** Held here: the state machine keeps its listeners weakly. */
    private final StandInDevice.StateRecorder mStates = new StandInDevice.StateRecorder(List.of(
            PanoStates.PANO_IDLE_KEY, PanoShotStates.PS_STOP_CAPTURE_KEY,
            PanoShotStates.PS_SAVING_KEY));

    /** A returning user's device, switched to panorama. */
    @Before
    public void setUp() {
        StandInDevice.setUp(true, true);
        mMediaStore = FakeMediaStore.install();
        // The snapshot is taken before the camera starts, so any row the camera inserts counts as
        // new.
        mOldRows.addAll(mMediaStore.mRows.keySet());
        StandInDevice.returningUser();
        mRun = StandInDevice.startCamera();
        // Registered right after the start, so the recorder sees every state from photo idle on,
        // including the panorama states and the context that the helpers read.
        mRun.camera.mController.registerStateChangeListener(mStates);
        assertTrue(StandInDevice.runUntil(() -> mRun.hasEntered(PhotoStates.PHOTO_IDLE_KEY)));
        // The mode selector's pick of panorama.
        ModeChangeHelper.switchMode(mRun.camera.mController, 0, 2, Trigger.DragDirection.LEFT);
        // The sweep helpers assume this state: they need the panorama mode's setup and bundle, not
        // photo's.
        assertTrue(StandInDevice.runUntil(() -> mRun.hasEntered(PanoStates.PANO_IDLE_KEY)));
    }

    @After
    public void tearDown() {
        StandInDevice.leaveCamera(mRun);
        // MODE is reset to 0 so the panorama choice does not carry over into the next test's
        // camera start.
        SettingsManager.set(SettingsManager.MODE, 0);
    }

    @Test
    public void aSweptPanoramaIsSavedAsItsFramesJoinedSideBySide() {
        startSweep();
        // Frames are delivered one at a time; each call waits for the previous frame to be
        // released and for the attach count to reach frame, so the count runs 1, 2, 3.
        for (int frame = 1; frame <= 3; frame++) {
            deliverFrame(frame);
        }
        stopSweep();
        // Saving happens asynchronously after the stop; the test waits for a row to appear before
        // counting rows.
        assertTrue(StandInDevice.runUntil(() -> !newRows().isEmpty()));

        assertEquals(1, newRows().size());
        ContentValues row = mMediaStore.mRows.get(newRows().get(0));
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the file header is decoded into bounds, which is enough to read the joined image's
        // size.
        BitmapFactory.decodeFile(row.getAsString(MediaStore.MediaColumns.DATA), bounds);
        Size frame = PanoHelper.getPreviewSize();
        // Three frames joined side by side are three widths wide and one height high. For example,
        // a 640x480 preview gives 1920x480.
        assertEquals(3 * frame.getWidth(), bounds.outWidth);
        assertEquals(frame.getHeight(), bounds.outHeight);
    }

    @Test
    public void aSweepStoppedBeforeAnyFrameIsNotTaken() {
        startSweep();
        stopSweep();
        // With no frame attached, stopping shows this not-taken text instead of saving, so the
        // test looks for it among the window's visible texts.
        String notTaken = mRun.camera.getString(R.string.dailog_panorama_not_taken);
        assertTrue(StandInDevice.runUntil(() -> CameraStartTest.texts(
                mRun.camera.getWindow().getDecorView()).contains(notTaken)));
        // Nothing reaches the media store when no frame was attached.
        assertTrue(newRows().isEmpty());
    }

    /** The shutter (the camera key) starts the sweep; the engine then takes frames. */
    private void startSweep() {
        mRun.clickCameraKey();
        // The wait ends only when all three signals hold together: the engine is capturing, the
        // recorder has a state context, and the mode bundle's CAPTURING flag is set. deliverFrame
        // depends on that context.
        assertTrue(StandInDevice.runUntil(() -> MorphoEngine.getInstance().isCapturing()
                && mStates.context != null
                && mStates.context.getModeSetup().getModeBundle().getBoolean("CAPTURING")));
    }

    /**
     * The camera's next frame on the mode's reader, once the app has let go of the one before (it
     * drops a frame that comes while it holds one), up to the engine.
     */
    private void deliverFrame(long count) {
        Object mode = mStates.context.getModeSetup();
        // mPanoAttachImage is read by reflection. A null image means the previous frame was let
        // go; a frame posted before that would be dropped and the attach count would never reach
        // its target.
        assertTrue(StandInDevice.runUntil(() -> ((PanoAttachImage) ReflectionHelpers.getField(
                mode, "mPanoAttachImage")).getImage() == null));
        // The FULL_YUV surface of the current camera is the input of the mode's reader.
        Surface frames = mStates.context.getSurfaceManager().getSurface(new SurfaceManager.SurfaceKey(
                SettingsManager.getCurrentCameraId(), SurfaceManager.SurfaceType.FULL_YUV));
        StandInDevice.post(frames);
        // count is the running total, so the n-th call waits for n attaches.
        assertTrue(StandInDevice.runUntil(
                () -> MorphoEngine.getInstance().getAttachCount() == count));
    }

    /** The shutter again stops it: stopping, saving, and back at the panorama's idle state. */
    private void stopSweep() {
        // The mark is taken before the click, so since() returns only the states entered after it.
        // The assertion then demands exactly stop, saving and idle in that order, and prints the
        // whole list if it fails.
        int mark = mStates.entered.size();
        mRun.clickCameraKey();
        assertTrue(mStates.entered.toString(), StandInDevice.runUntil(
                () -> StandInDevice.since(mStates.entered, mark).equals(List.of(
                        PanoShotStates.PS_STOP_CAPTURE_KEY, PanoShotStates.PS_SAVING_KEY,
                        PanoStates.PANO_IDLE_KEY))));
    }

    /** The ids of the rows the test's camera inserted, in their order. */
    private List<Long> newRows() {
        // The order follows the iteration order of mRows' keys; the list is empty when the camera
        // inserted nothing.
        List<Long> ids = new ArrayList<>(mMediaStore.mRows.keySet());
        ids.removeAll(mOldRows);
        return ids;
    }
}
