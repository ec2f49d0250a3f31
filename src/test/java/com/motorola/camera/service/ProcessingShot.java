package com.motorola.camera.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.motorola.camera.ShotType;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.background.common.IOCompression;
import com.motorola.camera.background.common.IOEncryption;
import com.motorola.camera.background.provider.filedatacontract.FileDataContract;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;
import com.motorola.camera.utility.FileUtility;
import com.motorola.camera.utility.GsonUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A shot taken for background processing: left processing in the gallery, with its record and
 * image kept in the file data provider as BgJobTransferService keeps them for the job manager.
 */
class ProcessingShot {
    final long mSeqId;
    final Uri mRecordUri;

    /** The stand-in device, as a new process finds it, and the gallery. */
    static void setUp(Context context) {
        StandInDevice.setUp(true, true);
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
