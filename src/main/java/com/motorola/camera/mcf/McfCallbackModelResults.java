/*
 * Parses a model-results callback. From the object under "model-results" it reads the model,
 * version, status and timestamp, and then the optional "results" array, turning each element into
 * an McfModelResult and appending it in array order. parseJson is the only way to get an instance,
 * and any JSONException discards the whole object and returns null.
 */
package com.motorola.camera.mcf;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class McfCallbackModelResults {
    private static final String TAG = McfCallbackModelResults.class.getSimpleName();

    // Status values
    public static final int MODEL_RESULTS_STATUS_OK = 0;
    public static final int MODEL_RESULTS_STATUS_INVALID = -1;

    // JSON keys
    private static final String JSON_CALLBACK_MODEL_RESULT = "model-results";
    private static final String JSON_MODEL = "model";
    private static final String JSON_VERSION = "version";
    private static final String JSON_STATUS = "status";
    private static final String JSON_TIMESTAMP = "timestamp";
    private static final String JSON_RESULTS = "results";

    public int mStatus;
    public McfParameters.Model mModel;
    public long mTimestampNs;
    public String mVersion;

    /**
     * Null until parseJson assigns an empty list, so every instance parseJson returns has a
     * non-null list.
     */
    public ArrayList<McfModelResult> mResults;

    private McfCallbackModelResults() {
        mStatus = MODEL_RESULTS_STATUS_OK;
        mModel = McfParameters.Model.UNDEFINED;
        mResults =  null;
    }

    /**
     * Appends without any check; it relies on mResults having been created by parseJson first.
     */
    public final void addModel(McfModelResult mmr) {
        mResults.add(mmr);
    }

    public static McfCallbackModelResults parseJson(JSONObject json) {
        try {
            McfCallbackModelResults mcr = new McfCallbackModelResults();

            JSONObject jmr = json.getJSONObject(JSON_CALLBACK_MODEL_RESULT);
            mcr.mModel = McfParameters.Model.toEnum(jmr.getString(JSON_MODEL));
            mcr.mVersion = jmr.getString(JSON_VERSION);
            // The model, version, status and timestamp keys are all required, and a missing one
            // throws and yields null.
            mcr.mStatus = jmr.getInt(JSON_STATUS);
            mcr.mTimestampNs = jmr.getLong(JSON_TIMESTAMP);
            mcr.mResults = new ArrayList<>();
            // The results key is optional: when it is absent or not an array, optJSONArray returns
            // null and the list stays empty.
            JSONArray results = jmr.optJSONArray(JSON_RESULTS);
            if ( results != null ) {
                int len = results.length();
                for (int i = 0; i < len; ++i) {
                    // Each element must be an object, because a non-object element throws
                    // JSONException and discards the whole parse.
                    JSONObject jResult = (JSONObject) results.getJSONObject(i);
                    McfModelResult mmr = McfModelResult.parseJson(jResult);
                    mcr.addModel(mmr);
                }
            }

            return mcr;
        } catch (JSONException e) {
            Log.d(TAG, "Exception parsing JSON: " + e);
            return null;
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{" + TAG + ":");
        sb.append("{" + "model=" + mModel.toString());
        sb.append("," + "version=" + mVersion);
        sb.append("," + "status=" + mStatus);
        sb.append("," + "timestamp=" + mTimestampNs);
        // Results are printed only when the list is non-empty; with two entries this appends
        // ,results=[a, b] using ArrayList's formatting.
        if (mResults != null && !mResults.isEmpty()) {
            sb.append("," + "results=" + mResults.toString());
        }
        sb.append("}");

        return sb.toString();
    }
}
