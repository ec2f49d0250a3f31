/*
 * Parses a model-load-complete callback. From the object under "model-load-complete" it reads the
 * model name, which it converts through McfParameters.Model.toEnum, a version string and an
 * integer status. parseJson is the only way to get an instance, and it returns null if the nested
 * object or any of its three keys is missing.
 */
package com.motorola.camera.mcf;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class McfCallbackModelLoadComplete {
    private static final String TAG = McfCallbackModelLoadComplete.class.getSimpleName();

    // JSON keys
    private static final String JSON_CALLBACK_MODEL_LOAD_COMPLETE = "model-load-complete";
    private static final String JSON_MODEL = "model";
    private static final String JSON_STATUS = "status";
    private static final String JSON_VERSION = "version";

    public McfParameters.Model mModel;
    public String mVersion;
    public int mStatus;

    /**
     * Only mModel gets a default here; mVersion and mStatus are always assigned by parseJson
     * before an instance is returned.
     */
    private McfCallbackModelLoadComplete() {
        mModel = McfParameters.Model.UNDEFINED;
    }

    public static McfCallbackModelLoadComplete parseJson(JSONObject json) {
        try {
            McfCallbackModelLoadComplete mcfCallbackModelLoadComplete =
                    new McfCallbackModelLoadComplete();

            JSONObject jsonCallbackModelLoadComplete = json.getJSONObject(
                    JSON_CALLBACK_MODEL_LOAD_COMPLETE);
            mcfCallbackModelLoadComplete.mModel = McfParameters.Model.toEnum(
                    jsonCallbackModelLoadComplete.getString(JSON_MODEL));
            mcfCallbackModelLoadComplete.mVersion =
                    jsonCallbackModelLoadComplete.getString(JSON_VERSION);
            // Status is read last, so if it is missing the partly filled object is dropped and
            // null is returned.
            mcfCallbackModelLoadComplete.mStatus = jsonCallbackModelLoadComplete.getInt(JSON_STATUS);
            return mcfCallbackModelLoadComplete;
        } catch (JSONException e) {
            Log.d(TAG, "Exception parsing JSON: " + e);
            return null;
        }
    }

    @Override
    public String toString() {
        // The output starts with the class's simple name; for example, version "2" and status 0
        // give {McfCallbackModelLoadComplete:{model=<mModel>,version=2,status=0}.
        return  "{"
                + TAG + ":{"
                + "model=" + mModel.toString() + ","
                + "version=" + mVersion  + ","
                + "status=" + mStatus
                + "}";
    }
}
