/*
 * Reads the status code of a real-time depth map from a callback JSON object and exposes it as an
 * int, which callers compare with the DEPTH_ constants. Instances come only from parseJson, and
 * status is written only there, so a returned object does not change.
 */
package com.motorola.camera.mcf;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the result of the real-time depth map
 *
 * Typically obtained through a {@link McfCallback} event.
 *
 * This class is immutable.
 */
public final class McfRtDepthStatus {
    private static final String TAG = McfRtDepthStatus.class.getSimpleName();

    // JSON key names
    private static final String JSON_CALLBACK_REAL_TIME_DEPTH_STATUS = "real-time-depth-status";
    private static final String JSON_RT_DEPTH_STATUS = "status";

    public static final int DEPTH_UNKNOWN = -1;
    public static final int DEPTH_NO_ERROR = 0;
    public static final int DEPTH_LEN_COVERED = 1;
    public static final int DEPTH_TOO_DARK = 2;
    public static final int DEPTH_OBJ_FAR = 3;
    public static final int DEPTH_OBJ_CLOSE = 4;
    public static final int DEPTH_BAD_SCENE = 5;
    public static final int DEPTH_UNKNOWN_ERR = 6;
    public static final int DEPTH_INVALID_SCENE = 7;

    private int status = DEPTH_UNKNOWN;

    private McfRtDepthStatus() {
    }

    public int getStatus() {
        return status;
    }

    /**
     * Expects the status nested one level down, as in {"real-time-depth-status":{"status":3}},
     * which gives DEPTH_OBJ_FAR. The number is stored without being checked against the constants,
     * so 9 is kept as 9. A missing inner object or status key returns null.
     */
    public static McfRtDepthStatus parseJson(JSONObject json) {
        try {
            McfRtDepthStatus mcfResult = new McfRtDepthStatus();
            JSONObject rtDepthJson = json.getJSONObject(JSON_CALLBACK_REAL_TIME_DEPTH_STATUS);

            mcfResult.status = rtDepthJson.getInt(JSON_RT_DEPTH_STATUS);

            return mcfResult;
        } catch (JSONException e) {
            Log.d(TAG, "Exception parsing JSON: " + e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "{" + TAG + ":{status=" + status + "}}";
    }
}
