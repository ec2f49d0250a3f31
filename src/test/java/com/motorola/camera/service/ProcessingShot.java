package com.motorola.camera.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.motorola.camera.ShotType;
import com.motorola.camera.background.common.IOCompression;
import com.motorola.camera.background.common.IOEncryption;
import com.motorola.camera.background.provider.filedatacontract.FileDataContract;
import com.motorola.camera.background.provider.filedatacontract.FileDataDatabase;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;
import com.motorola.camera.utility.FileUtility;
import com.motorola.camera.utility.GsonUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A shot taken for background processing: left processing in the gallery, with its record and
 * image kept in the file data provider as BgJobTransferService keeps them for the job manager.
 */
class ProcessingShot {
    final long mSeqId;
    final Uri mRecordUri;

    /** Media store, gallery and file data provider of a fresh test. */
    static void setUp(Context context) throws ReflectiveOperationException {
        // FileProvider's roots and the file database are statics kept from an earlier test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Field database = FileDataDatabase.class.getDeclaredField("INSTANCE");
        database.setAccessible(true);
        if (database.get(null) != null) {
            ((FileDataDatabase) database.get(null)).close();
            database.set(null, null);
        }
        FakeMediaStore.install();
        // Photos shows shots that are still processing, so the camera registers them.
        PackageInfo photos = new PackageInfo();
        photos.packageName = LaunchGalleryTask.getPackageGooglePhotos();
        photos.versionName = "4.1.0";
        shadowOf(context.getPackageManager()).installPackage(photos);
        LaunchGalleryTask.cachePhotosVersion();
    }

    ProcessingShot(Context context) throws IOException {
        ImageCaptureRecord record = new ImageCaptureRecord(1, false, new Bundle(), ShotType.SINGLE);
        record.mSeqId = SequenceIdentifier.getNewInstance(record.mSeqId, 1);
        record.mCaptureTime = 1700000000000L;
        record.mFileName = new FileName(ShotType.SINGLE, record.mCaptureTime);
        record.mStorageLocation = Uri.fromFile(photoFolder(context));
        SaveImageService.saveImageBeforeProcessing(record);

        CapturedImageMediaData shot = new CapturedImageMediaData(ByteBuffer.wrap(jpeg(64, 48)), record);
        mSeqId = record.mSeqId.mSeqId;
        shot.setByteBufferUri(FileUtility.FileContentProviderUtility.saveByteBuffer(context, shot.getByteBuffer(), mSeqId));
        mRecordUri = FileUtility.FileContentProviderUtility.saveRecord(context, GsonUtility.convertToJson(shot), mSeqId);
    }

    static File photoFolder(Context context) {
        return new File(context.getFilesDir(), "DCIM/Camera");
    }

    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A processor's output file, by its file data id. */
    static long saveFile(Context context, byte[] data) {
        return FileDataContract.Companion.saveSingleBinFile(context, 0L, IOCompression.NONE,
                IOEncryption.NONE, data, 0L).getFirst();
    }
}
