package com.motorola.camera.service;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobWorkItem;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ShotType;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.jms.BgJobManager;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfInstanceIdentifier;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.settings.SettingsManager;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A shot that the camera sends to background processing: the job manager hands it to
 * PostProcService, and the background save puts its result in the MediaStore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundSaveImageServiceTest.JobSchedulerKeepingWork.class)
public class PostProcServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<JobWorkItem> mSaveWork = BackgroundSaveImageServiceTest.JobSchedulerKeepingWork.sWork;

    @Before
    public void setUp() throws Exception {
        ProcessingShot.setUp(mApp);
        mSaveWork.clear();
        // As the camera's start sets it on this device, which supports background processing.
        SettingsManager.set(SettingsManager.BG_SERVICE_PROCESSING, 1);
        // Android creates the services that the app and the job manager bind.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void tearDown() throws Exception {
        JmsServiceInterface jms = CameraApp.getInstance().getJmsInterface();
        if (jms.mBgService != null) {
            jms.mBgService.deinitialize();
        }
        System.clearProperty("robolectric.bindRealServices");
    }

    /** The camera engine's instance of a shot, as it reports it (sequence id in the job id). */
    private static McfInstanceIdentifier instance(int seqId) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("bg");
        parcel.writeString("1");
        parcel.writeInt(seqId << 16);
        parcel.writeInt(Mcf.InstanceType.LOW_LIGHT_FRAME_STACK.ordinal());
        parcel.writeInt(0);
        parcel.writeInt(0);
        parcel.writeLong(0L);
        parcel.setDataPosition(0);
        return McfInstanceIdentifier.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void aShotSentToBackgroundProcessingIsPostProcessedAndSavedInTheMediaStore()
            throws Exception {
        ImageCaptureRecord record = new ImageCaptureRecord(1, false, new Bundle(), ShotType.SINGLE);
        SequenceIdentifier seqId = SequenceIdentifier.getNewInstance(instance(record.mSeqId.mSeqId));
        record.mCaptureTime = 1700000000000L;
        record.mFileName = new FileName(ShotType.SINGLE, record.mCaptureTime);
        record.mStorageLocation = Uri.fromFile(ProcessingShot.photoFolder(mApp));
        SaveImageService.saveImageBeforeProcessing(record);
        BgJobManager.createBgJobRequest(seqId, Mcf.SceneMode.LOW_LIGHT);
        // The engine's night image of the shot, which post-processing takes as the job's image.
        long night = ProcessingShot.saveFile(mApp, ProcessingShot.jpeg(96, 72));
        BgJobManager.setAlgoContext(seqId, "{\"jpegImageContext\":[{\"jpegAlgId\":1,\"slot\":0,"
                + "\"intanceId\":0,\"intanceTag\":0,\"jpegFids\":[{\"category\":\"NIGHT\","
                + "\"mime\":\"jpeg\",\"fid\":" + night + "}]}]}");
        BgJobManager.processBackgroundJob(record.mSeqId,
                new CapturedImageMediaData(ByteBuffer.wrap(ProcessingShot.jpeg(64, 48)), record));

        // The job scheduler runs the background save that the job manager queues.
        assertTrue(StandInDevice.runUntil(() -> !mSaveWork.isEmpty()));
        BackgroundSaveImageService save =
                Robolectric.buildService(BackgroundSaveImageService.class).create().get();
        save.onHandleWork(mSaveWork.get(0).getIntent());

        // The processed image takes the place of the shot that the gallery showed as processing.
        Collection<ContentValues> media = FakeMediaStore.install().mRows.values();
        String folder = ProcessingShot.photoFolder(mApp).getPath();
        assertTrue(StandInDevice.runUntil(() -> media.stream().anyMatch(row ->
                String.valueOf(row.getAsString(MediaStore.MediaColumns.DATA)).startsWith(folder)
                && Integer.valueOf(96).equals(row.getAsInteger(MediaStore.Images.Media.WIDTH)))));
    }
}
