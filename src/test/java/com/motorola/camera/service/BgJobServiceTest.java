/*
 * Drives BgJobService over a Messenger the way a bound client would. The service is built and
 * bound through onBind, and each test sends a message with a task id bundle, an action and a
 * reply-to messenger. Replies are stored as msg.what values in mReplies on the main looper, and
 * awaitReplies runs that looper until enough have arrived. Tests compare the order of the reply
 * codes and list the photo folder. A job names its shot by DB_URI, and a processed image by a JSON
 * job context that lists file ids by mime.
 */
package com.motorola.camera.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.motorola.camera.StandInDevice;
import com.motorola.camera.background.common.TaskId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The background processor hands its finished images to BgJobService, which saves them in place
 * of the shot the camera left processing and answers on the job's messenger.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BgJobServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<Integer> mReplies = new ArrayList<>();
    /**
     * The handler runs on the main looper, so replies are recorded only while awaitReplies runs
     * that looper.
     */
    private final Messenger mReplyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        mReplies.add(msg.what);
        return true;
    }));
    /** Held as the system holds a bound service: its handler keeps only a weak reference. */
    private BgJobService mBgJobService;
    private Messenger mService;

    @Before
    public void bindTheService() throws Exception {
        ProcessingShot.setUp(mApp);
        // create() runs onCreate before onBind hands out the binder the Messenger wraps.
        mBgJobService = Robolectric.buildService(BgJobService.class).create().get();
        mService = new Messenger(mBgJobService.onBind(new Intent(mApp, BgJobService.class)));
    }

    private static Bundle jobFor(long seqId) {
        Bundle job = new Bundle();
        // The sequence id ties the job to its ProcessingShot; the other fields are fixed.
        job.putParcelable("task_id", new TaskId(1, seqId, 9L, 1, 3, 0, false, "job"));
        return job;
    }

    private static String jobContext(String fids) {
        // JSON with one jpegImageContext entry, whose jpegFids array holds the given fid objects.
        return "{\"jpegImageContext\":[{\"jpegAlgId\":1,\"slot\":0,\"intanceId\":0,\"intanceTag\":0,"
                + "\"jpegFids\":[" + fids + "]}]}";
    }

    private static String fid(String mime, long fid) {
        return "{\"category\":\"BLUR\",\"mime\":\"" + mime + "\",\"fid\":" + fid + "}";
    }

    private void send(Bundle job, int action) throws RemoteException {
        Message msg = Message.obtain(null, 3);
        // The action goes into the caller's bundle, which then becomes the message data; replyTo
        // is where the service answers.
        job.putInt("action", action);
        msg.setData(job);
        msg.replyTo = mReplyTo;
        mService.send(msg);
    }

    /** Runs the main looper, where the replies arrive, until this many have come. */
    private void awaitReplies(int count) {
        StandInDevice.runUntil(() -> mReplies.size() >= count);
    }

    @Test
    public void aProcessedImageIsSavedForItsShotAndTheJobAnswered() throws Exception {
        ProcessingShot shot = new ProcessingShot(mApp);
        Bundle job = jobFor(shot.mSeqId);
        job.putString("DB_URI", shot.mRecordUri.toString());
        job.putString("JOB_CONTEXT", jobContext(
                fid("jpeg", ProcessingShot.saveFile(mApp, ProcessingShot.jpeg(96, 72)))
                + "," + fid("thumb", ProcessingShot.saveFile(mApp, ProcessingShot.jpeg(16, 12)))
                + "," + fid("exif", ProcessingShot.saveFile(mApp, new byte[] {5}))
                + "," + fid("makernote", ProcessingShot.saveFile(mApp, new byte[] {1, 2}))
                + "," + fid("app6", ProcessingShot.saveFile(mApp, new byte[] {3, 4}))));

        // Action 100 with a JOB_CONTEXT of five file ids: the 96x72 JPEG, a 16x12 thumb and three
        // one- or two-byte files.
        send(job, 100);
        awaitReplies(2);

        // Acknowledged, then done once its one image is saved: the processed one.
        assertEquals(List.of(7, 5), mReplies);
        File[] photos = ProcessingShot.photoFolder(mApp).listFiles();
        assertEquals(1, photos.length);
        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos[0].getPath(), saved);
        // 96 is the width of the processed JPEG, not of the thumb.
        assertEquals(96, saved.outWidth);
    }

    @Test
    public void aShotSavedAsItIsIsAnsweredOnceSaved() throws Exception {
        ProcessingShot shot = new ProcessingShot(mApp);
        Bundle job = jobFor(shot.mSeqId);
        job.putString("DB_URI", shot.mRecordUri.toString());

        // Action 200, with no job context.
        send(job, 200);
        awaitReplies(2);

        // Acknowledged, then done once the shot is saved.
        assertEquals(List.of(7, 5), mReplies);
        assertEquals(1, ProcessingShot.photoFolder(mApp).listFiles().length);
    }

    @Test
    public void jobsThatCannotBeSavedAreAnswered() throws Exception {
        // Its image files are missing: failed.
        ProcessingShot shot = new ProcessingShot(mApp);
        Bundle incomplete = jobFor(shot.mSeqId);
        incomplete.putString("DB_URI", shot.mRecordUri.toString());
        // File id 5 was never saved, so the image cannot be read.
        incomplete.putString("JOB_CONTEXT", jobContext(fid("jpeg", 5L)));
        send(incomplete, 100);
        awaitReplies(2);
        assertEquals(List.of(7, 6), mReplies);

        // The camera no longer processes this shot: a duplicate, dropped as done.
        send(jobFor(4242L), 200);
        awaitReplies(4);
        // Replies add up across both jobs, so the list now holds both pairs in order.
        assertEquals(List.of(7, 6, 7, 5), mReplies);
    }
}
