package com.motorola.camera.mcf;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Best Shot Video trigger parsed from callback JSON.
 */
public final class McfBestShotVideo {
    private static final String TAG = McfBestShotVideo.class.getSimpleName();
    private static final String JSON_CALLBACK_BEST_SHOT_VIDEO_TRIGGER = "best-shot-video-trigger";
    private static final String JSON_BS_VIDEO_START_TS = "videoStartTs";
    private static final String JSON_BS_VIDEO_STOP_TS = "videoStopTs";
    private static final String JSON_BS_VIDEO_JOB_ID = "jobId";

    /* Properties. */
    private long videoStartTs = 0;
    private long videoStopTs = 0;
    private int jobId = 0;

    /**
     * Suppress default constructor for noninstantiability.
     */
    private McfBestShotVideo() {
    }

    public long getVideoStartTimeStamp() {
        return videoStartTs;
    }

    public long getVideoStopTimeStamp() {
        return videoStopTs;
    }

    public int getSnapshotJobId() {
        return jobId;
    }

    /**
     * Parse the JSON for McfBestShotVideo object.
     *
     * @param jsonData JSONObject of McfBestShotVideo data
     * @return McfBestShotVideo object from JSON data, or null if parsing fails
     */
    public static McfBestShotVideo parseJson (JSONObject jsonData) {
        // Any missing or mistyped field makes the whole result null, never a partly filled object.
        McfBestShotVideo bsVideo = null;

        try {
            bsVideo = new McfBestShotVideo();
            // Expects the data object to wrap a nested object, for example
            // {"best-shot-video-trigger":{"videoStartTs":100,"videoStopTs":250,"jobId":7}}.
            JSONObject bsVideoJsonObj = jsonData.getJSONObject(JSON_CALLBACK_BEST_SHOT_VIDEO_TRIGGER);
            bsVideo.videoStartTs = bsVideoJsonObj.getLong(JSON_BS_VIDEO_START_TS);
            bsVideo.videoStopTs = bsVideoJsonObj.getLong(JSON_BS_VIDEO_STOP_TS);
            // getInt throws JSONException when the value cannot be converted to an int, which also
            // ends in null.
            bsVideo.jobId = bsVideoJsonObj.getInt(JSON_BS_VIDEO_JOB_ID);
        } catch (JSONException e) {
            Log.d(TAG, "Exception parsing JSON: " + e);
            bsVideo = null;
        }

        return bsVideo;
    }

    /**
     * Get a string representation of this McfBestShotVideo object.
     *
     * @return String describing the McfBestShotVideo values
     */
    public String toString() {
        // JSON-like for logging, but uses '=' and unquoted names, so it cannot be parsed back.
        String jsonString = "{" + TAG + ":{";

        jsonString += "vStartTs=" + videoStartTs + ","
            + "vStopTs=" + videoStopTs + ","
            + "jobId=" + jobId + "}}";

        return jsonString;
    }
}
