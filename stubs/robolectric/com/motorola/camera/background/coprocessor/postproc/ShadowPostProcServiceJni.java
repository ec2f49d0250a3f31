package com.motorola.camera.background.coprocessor.postproc;

import com.motorola.camera.background.common.JobId;
import com.motorola.camera.background.common.ReturnCode;
import com.motorola.camera.background.provider.BgJobContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for bg-postproc-jni, the native post-processing engine behind PostProcServiceJni (the
 * background jobs of PostProcService). It runs no algorithm: a job's image passes through. The
 * job's description is its context as the camera's engine hands it on ({"jpegImageContext": [...]},
 * read with the app's BgJobContext); the job completes, on the engine's own thread, with the file
 * ids of its JPEG and of the thumbnail, EXIF, maker notes and APP6 that go with it. The engine's
 * other natives (initialize, deinitialize, cancel) keep Robolectric's 0, which is ReturnCode.OK.
 */
@Implements(PostProcServiceJni.class)
public class ShadowPostProcServiceJni {
    @RealObject private PostProcServiceJni mJni;

    @Implementation
    protected int processJob(JobId jobId, String jobDescription) {
        JSONArray fids = new JSONArray();
        try {
            for (BgJobContext.JpegContext image :
                    BgJobContext.parseJobContext(jobDescription).values()) {
                BgJobContext.AlgContext files = BgJobContext.parseAlgContext(image.getJpegFids());
                long jpeg = -1;
                for (BgJobContext.JpegFileId file : files.getJpegFids()) {
                    if ("jpeg".equals(file.getMime())) {
                        jpeg = file.getFid();
                    }
                }
                fids.put(new JSONObject().put("jpeg", jpeg).put("thumb", files.getThumbFid())
                        .put("exif", files.getExifFid()).put("makernotes", files.getMakerNoteFid())
                        .put("app6", files.getApp6Fid()));
            }
            String result = new JSONObject().put("imageResultFids", fids).toString();
            new Thread(() -> {
                try {
                    mJni.processJobComplete(jobId, ReturnCode.OK, result);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }, "bg-postproc").start();
            return ReturnCode.OK.getReturnCode();
        } catch (JSONException e) {
            return ReturnCode.BAD_VALUE.getReturnCode();
        }
    }
}
