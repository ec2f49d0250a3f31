/*
 * Drives one shot through BgJobManager while binding to JobMgrService is made to fail, and checks
 * that the shot still lands on disk as a normal save. Setup clears static state through
 * reflection, installs the fake MediaStore, sets the background processing setting and marks the
 * service unbindable. The test builds an ImageCaptureRecord whose sequence id comes from a
 * parcelled MCF instance and queues a job for it. It then hands over a 64×48 JPEG carrying a
 * rotate-90 EXIF tag and waits for both the job manager's drain callback and SaveImageService's
 * completion. Last, it checks the bound state, the saved width and the orientation.
 */
package com.motorola.camera.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import androidx.core.content.FileProvider;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.ShotType;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.background.provider.filedatacontract.FileDataDatabase;
import com.motorola.camera.background.service.jms.JobMgrService;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfInstanceIdentifier;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.photometadata.PhotoMetadata;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.SaveListener;
import com.motorola.camera.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A shot taken for background processing goes to the job manager; where the job manager cannot
 * be bound, the shot is saved as a normal one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BgJobManagerTest {
    /**
     * The Robolectric application, which supplies the files directory and the component name.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void offerTheJobManager() throws Exception {
        // FileProvider's roots and the file database are statics kept from an earlier test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // FileProvider's sCache is a private static map, so it is reached through reflection;
        // clearing it makes FileProvider build its roots again for this test.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Field database = FileDataDatabase.class.getDeclaredField("INSTANCE");
        database.setAccessible(true);
        // A database that an earlier test left open is closed and the static is set to null, so
        // this test does not reuse it.
        if (database.get(null) != null) {
            ((FileDataDatabase) database.get(null)).close();
            database.set(null, null);
        }
        FakeMediaStore.install();
        SettingsManager.set(SettingsManager.BG_SERVICE_PROCESSING, 1);
        // Robolectric's shadow makes any bind to this component fail, which sends the job manager
        // down the path where the shot is saved as a normal one.
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, JobMgrService.class));
    }

    /** The instance MCF names a background capture by, as it hands it over in a parcel. */
    private static McfInstanceIdentifier mcfInstance(int jobId) {
        // The values are written in the order the CREATOR reads them; changing either order
        // misreads every field after the change.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("mcf");
        parcel.writeString("1");
        parcel.writeInt(jobId);
        parcel.writeInt(0);
        parcel.writeInt(1);
        parcel.writeInt(0);
        parcel.writeLong(1700000000000L);
        // Rewinds to the start so that createFromParcel reads what was just written.
        parcel.setDataPosition(0);
        McfInstanceIdentifier instance = McfInstanceIdentifier.CREATOR.createFromParcel(parcel);
        // Returns the parcel to the pool once the instance has been built from it.
        parcel.recycle();
        return instance;
    }

    @Test
    public void aShotTheJobManagerCannotTakeIsSavedAsANormalShot() throws Exception {
        ImageCaptureRecord record = new ImageCaptureRecord(1, false, new Bundle(), ShotType.SINGLE);
        // This sequence id is the key that both createBgJobRequest and processBackgroundJob take
        // below, so the two calls refer to the same job.
        record.mSeqId = SequenceIdentifier.getNewInstance(mcfInstance(7 << 16));
        record.mCaptureTime = 1700000000000L;
        record.mFileName = new FileName(ShotType.SINGLE, record.mCaptureTime);
        // The folder set as the storage location is where the saved file is looked for after the
        // wait.
        File folder = new File(mApp.getFilesDir(), "DCIM/Camera");
        record.mStorageLocation = Uri.fromFile(folder);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The bitmap is 64 wide and 48 high, so the width check later tells the saved image apart
        // from a rotated one, which would be 48 wide.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PhotoMetadata exif = new PhotoMetadata(new ByteArrayInputStream(jpeg.toByteArray()));
        // The orientation written here is what the saved CameraData must report:
        // ORIENTATION_ROTATE_90 comes back as 90 degrees.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // One-element arrays let the lambda and the anonymous listener write results that the test
        // reads after the wait.
        boolean[] drained = new boolean[1];
        BgJobManager.addListener(() -> drained[0] = true);
        CameraData[] saved = new CameraData[1];
        SaveListener listener = new SaveListener() {
            @Override
            public void onSaveComplete(CameraData data) {
                saved[0] = data;
            }

            @Override
            public void onSaveError(CameraData data) {
            }
        };
        SaveImageService.addSaveListener(listener);

        BgJobManager.createBgJobRequest(record.mSeqId, Mcf.SceneMode.NORMAL);
        // The request alone puts an entry in the queue, before any image has arrived.
        assertFalse(BgJobManager.isQueueEmpty());
        // The bytes passed are those of the JPEG with the EXIF tag written in.
        BgJobManager.processBackgroundJob(record.mSeqId,
                new CapturedImageMediaData(ByteBuffer.wrap(exif.saveAttributesToByteArray()), record));

        // Both conditions are waited on because the drain and the save are reported through
        // separate listeners.
        StandInDevice.runUntil(() -> drained[0] && saved[0] != null);
        SaveImageService.removeSaveListener(listener);
        assertTrue(drained[0]);
        // The interface never became bound, so the drain came from the fallback path.
        assertFalse(CameraApp.getInstance().getJmsInterface().isServiceBounded());
        // Saved as taken, its EXIF read.
        BitmapFactory.Options image = new BitmapFactory.Options();
        image.inJustDecodeBounds = true;
        // Takes the first file in the folder, which relies on the folder holding only this save.
        BitmapFactory.decodeFile(folder.listFiles()[0].getPath(), image);
        assertEquals(64, image.outWidth);
        assertEquals(90, saved[0].getOrientation());
    }
}
