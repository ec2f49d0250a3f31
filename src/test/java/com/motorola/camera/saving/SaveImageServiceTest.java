/*
 * Drives SaveImageService end to end under Robolectric. Each test builds an ImageCaptureRecord
 * with a capture time, a FileName and a storage folder, wraps it in CapturedImageMediaData and
 * passes it to save. save registers a listener, calls saveImage and runs until a completion
 * arrives. FakeMediaStore.install holds the rows that the tests look up by the last path segment
 * of the returned URI. The DATA column of that row leads to the file on disk, whose EXIF and XMP
 * are then read back.
 */
package com.motorola.camera.saving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.adobe.xmp.XMPMeta;
import com.motorola.camera.BurstShotFileUtils;
import com.motorola.camera.CameraData;
import com.motorola.camera.ShotType;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.photometadata.PhotoMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Captured JPEGs go through SaveImageService into files and the MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class SaveImageServiceTest {
    /**
     * XMP namespaces of the properties checked in saved files: camera for the burst and motion
     * photo fields, container for the directory of items stored with the image.
     */
    private static final String NS_CAMERA = "http://ns.google.com/photos/1.0/camera/";
    private static final String NS_CONTAINER = "http://ns.google.com/photos/1.0/container/";

    /**
     * Makes a small real JPEG with EXIF: a 64x48 bitmap compressed at quality 90, then given
     * orientation ROTATE_90 and its size through PhotoMetadata. Tests can then check that these
     * tags come through the save.
     */
    private static byte[] capturedJpeg() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        PhotoMetadata exif = new PhotoMetadata(new ByteArrayInputStream(out.toByteArray()));
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, "64");
        exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, "48");
        return exif.saveAttributesToByteArray();
    }

    @Test
    public void burstShotIsSavedWithItsNameExifBurstXmpAndMediaStoreRow() throws Exception {
        FakeMediaStore mediaStore = FakeMediaStore.install();
        File cameraDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera");

        Bundle shot = new Bundle();
        shot.putString("UUID", "burst-7");
        ImageCaptureRecord record = new ImageCaptureRecord(1, false, shot, ShotType.MULTI);
        // Gives the record a sequence identifier; the name check below expects the burst suffix
        // for index 0.
        record.mSeqId = SequenceIdentifier.getNewInstance(record.mSeqId, 1);
        record.mCaptureTime = 1700000000000L;
        record.mFileName = new FileName(ShotType.MULTI, record.mCaptureTime);
        // The folder is a file URI under the app's files directory, so the saved file's parent
        // must be exactly cameraDir.
        record.mStorageLocation = Uri.fromFile(cameraDir);
        Location location = new Location("gps");
        location.setLatitude(41.9);
        location.setLongitude(-87.6);
        record.mGpsLocation = location;

        CameraData saved = save(new CapturedImageMediaData(ByteBuffer.wrap(capturedJpeg()), record));

        // The URI returned by the save ends in the row id, which keys the fake store's rows.
        ContentValues row = mediaStore.mRows.get(Long.parseLong(saved.getUri().getLastPathSegment()));
        String path = row.getAsString(MediaStore.Images.ImageColumns.DATA);
        File file = new File(path);
        assertEquals(cameraDir, file.getParentFile());
        assertTrue(file.getName(), file.getName().startsWith("IMG_"));
        assertTrue(file.getName(), file.getName().contains(BurstShotFileUtils.generateBurstSuffix(0, true)));
        assertEquals(file.getName(), row.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", row.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
        assertEquals(41.9, row.getAsDouble(MediaStore.Images.ImageColumns.LATITUDE), 1e-6);
        // The ROTATE_90 orientation set in capturedJpeg shows up in the row as 90 degrees, and the
        // EXIF tag itself stays in the file.
        assertEquals(90, (int) row.getAsInteger(MediaStore.Images.ImageColumns.ORIENTATION));

        ExifInterface exif = new ExifInterface(path);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        XMPMeta xmp = XmpUtil.extractXmpMetadata(new FileInputStream(file)).getMetadata();
        // The UUID put in the shot bundle becomes the XMP BurstID, and the shot is marked
        // BurstPrimary 1.
        assertEquals("burst-7", xmp.getPropertyString(NS_CAMERA, "BurstID"));
        assertEquals("1", xmp.getPropertyString(NS_CAMERA, "BurstPrimary"));
    }

    @Test
    public void motionPhotoIsSavedWithItsVideoAppended() throws Exception {
        FakeMediaStore mediaStore = FakeMediaStore.install();
        ImageCaptureRecord record = new ImageCaptureRecord(1, false, new Bundle(), ShotType.SINGLE);
        record.mCaptureTime = 1700000000000L;
        // MOTION_PHOTOS gives the name its _MP suffix, checked below.
        record.mFileName = new FileName(ShotType.SINGLE, record.mCaptureTime)
                .setAttribute(FileName.Attributes.MOTION_PHOTOS);
        record.mStorageLocation = Uri.fromFile(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera"));
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // The clip need not be a real MP4, since the test only compares its bytes with the tail of
        // the saved file.
        byte[] clip = "not really an mp4 clip".getBytes();
        Files.write(video.toPath(), clip);
        CapturedImageMediaData image = new CapturedImageMediaData(ByteBuffer.wrap(capturedJpeg()), record);
        image.setMotionVideoFile(video);
        // Presentation time in microseconds, expected back as the XMP string 1500.
        image.setMotionVideoPresentationTimeUs(1500);

        CameraData saved = save(image);
        String path = mediaStore.mRows.get(Long.parseLong(saved.getUri().getLastPathSegment()))
                .getAsString(MediaStore.Images.ImageColumns.DATA);
        assertTrue(path, path.endsWith("_MP.jpg"));
        byte[] file = Files.readAllBytes(new File(path).toPath());
        // The video is appended last, so the final clip.length bytes of the saved file must equal
        // the clip exactly.
        byte[] tail = java.util.Arrays.copyOfRange(file, file.length - clip.length, file.length);
        assertEquals(new String(clip), new String(tail));
        XMPMeta xmp = XmpUtil.extractXmpMetadata(new ByteArrayInputStream(file)).getMetadata();
        assertEquals("1500", xmp.getPropertyString(NS_CAMERA, "MotionPhotoPresentationTimestampUs"));
        // Readers find the video by the length that the XMP gives for it, counted from the end.
        assertEquals(String.valueOf(clip.length), xmp.getStructField(NS_CONTAINER,
                "Container:Directory[2]/Container:Item", NS_CONTAINER + "item/", "Length").getValue());
        // The separate video file no longer exists once its bytes are in the JPEG.
        assertTrue(!video.exists());
    }

    @Test
    public void anInstaPrintCropKeepsTheExifOfALargeApp1Segment() throws Exception {
        FakeMediaStore mediaStore = FakeMediaStore.install();
        ImageCaptureRecord record = new ImageCaptureRecord(1, false, new Bundle(), ShotType.SINGLE);
        record.mCaptureTime = 1700000000000L;
        record.mFileName = new FileName(ShotType.SINGLE, record.mCaptureTime);
        record.mStorageLocation = Uri.fromFile(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera"));
        // Turns on the InstaPrint crop, so the image is rewritten on save, and its EXIF has to
        // come through that rewrite.
        record.mCropInstaPrint = true;
        // An APP1 segment of more than 32767 bytes, here through large maker notes.
        PhotoMetadata exif = new PhotoMetadata(new ByteArrayInputStream(capturedJpeg()));
        // The 40000 bytes of maker notes are more than the 32767 named above, and the last
        // assertion checks that all 40000 come back after the crop.
        exif.setMakernoteByteArray(new byte[40000]);

        CameraData saved = save(new CapturedImageMediaData(
                ByteBuffer.wrap(exif.saveAttributesToByteArray()), record));
        String path = mediaStore.mRows.get(Long.parseLong(saved.getUri().getLastPathSegment()))
                .getAsString(MediaStore.Images.ImageColumns.DATA);
        ExifInterface cropped = new ExifInterface(path);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                cropped.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(40000, cropped.getAttributeBytes(ExifInterface.TAG_MAKER_NOTE).length);
    }

    @Test
    public void aPanoramaTakenJustAfterMidnightIsStampedWithHour00() throws Exception {
        FakeMediaStore.install();
        File cameraDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera");
        ImageCaptureRecord record = new ImageCaptureRecord(1, false, new Bundle(), ShotType.PANORAMA);
        // Five minutes past midnight in the default zone, so the EXIF DateTime must read hour 00.
        record.mCaptureTime = new GregorianCalendar(2023, Calendar.NOVEMBER, 14, 0, 5, 0).getTimeInMillis();
        record.mFileName = new FileName(ShotType.PANORAMA, record.mCaptureTime);
        record.mStorageLocation = Uri.fromFile(cameraDir);
        record.mMetaData.putBoolean("PANO_SAVE_OUTPUT_BY_ENGINE", true);
        // The panorama engine has already written the file; its EXIF times are set afterwards.
        assertTrue(cameraDir.isDirectory() || cameraDir.mkdirs());
        File file = new File(cameraDir, record.mFileName.getName());
        Files.write(file.toPath(), capturedJpeg());
        // No JPEG buffer this time: the image refers to the file the engine wrote through its
        // stored URI.
        CapturedImageMediaData image = new CapturedImageMediaData(record);
        image.setStoredUri(Uri.fromFile(file));

        save(image);
        ExifInterface exif = new ExifInterface(file.getPath());
        // EXIF DateTime uses the colon-separated yyyy:MM:dd HH:mm:ss form.
        assertEquals("2023:11:14 00:05:00", exif.getAttribute(ExifInterface.TAG_DATETIME));
    }

    /** Saves through SaveImageService and waits for its listeners to hear of the result. */
    private static CameraData save(CapturedImageMediaData image) {
        // A one-element array, so the anonymous listener can hand back the result that this method
        // returns.
        final CameraData[] saved = new CameraData[1];
        SaveListener listener = new SaveListener() {
            @Override
            public void onSaveComplete(CameraData data) {
                saved[0] = data;
            }

            @Override
            public void onSaveError(CameraData data) {
                // Any save error ends the test with the data that failed.
                throw new AssertionError("save failed: " + data);
            }
        };
        SaveImageService.addSaveListener(listener);
        SaveImageService.saveImage(image);
        // Drives the pending work until onSaveComplete has stored a result. The listener is
        // removed afterwards so that saves in later tests do not reach it.
        StandInDevice.runUntil(() -> saved[0] != null);
        SaveImageService.removeSaveListener(listener);
        assertNotNull("no save completed", saved[0]);
        return saved[0];
    }
}
