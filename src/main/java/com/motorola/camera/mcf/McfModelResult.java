/*
 * Turns one JSON object describing a model prediction into a result holding a label, a score, a
 * validity flag and an optional rectangle, and renders it back as a short string for logging.
 * parseJson returns null instead of a partial result when a required key is missing or has the
 * wrong type.
 */
package com.motorola.camera.mcf;

import android.graphics.Rect;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the result from a machine learning model.
 *
 * Typically obtained through a {@link McfCallback} event.
 *
 */
public class McfModelResult {
    private static final String TAG = McfModelResult.class.getSimpleName();

    // JSON key names
    private static final String JSON_RESULT_LABEL = "label";
    private static final String JSON_RESULT_SCORE = "score";
    private static final String JSON_RESULT_BOUNDING = "bounding";
    private static final String JSON_RESULT_BOUNDING_VALID = "bounding-valid";

    // The prediction string
    public String mLabel = "";
    // The prediction score
    public Float mScore = 0.0f;
    // The valid flag of the bounding box
    public Boolean mBoundingBoxValid;
    // The bounding box (valid only if the flag points to true).
    public Rect mBoundingBox = null;

    McfModelResult() {
    }

    /**
     * The keys label, score and bounding-valid are required: each get call throws JSONException
     * when its key is absent, which ends in a null return. The rectangle is read separately and
     * stays null unless bounding is an array of exactly four entries, in the order left, top,
     * right, bottom. Whether it is read does not depend on the validity flag.
     */
    public static McfModelResult parseJson(JSONObject json) {
        try {
            McfModelResult mcfResult = new McfModelResult();

            mcfResult.mLabel = json.getString(JSON_RESULT_LABEL);
            mcfResult.mScore = (float) json.getDouble(JSON_RESULT_SCORE);
            mcfResult.mBoundingBoxValid = json.getBoolean(JSON_RESULT_BOUNDING_VALID);

            JSONArray boundings = json.optJSONArray(JSON_RESULT_BOUNDING);
            // optInt turns a non-numeric entry into 0 instead of failing, so [10,"x",50,60] yields
            // Rect(10,0,50,60).
            if (boundings != null && boundings.length() == 4) {
                int left = boundings.optInt(0);
                int top = boundings.optInt(1);
                int right = boundings.optInt(2);
                int bottom = boundings.optInt(3);
                mcfResult.mBoundingBox = new Rect(left, top, right, bottom);
            }

            return mcfResult;
        } catch (JSONException e) {
            Log.d(TAG, "Exception parsing JSON: " + e);
            return null;
        }
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();
        result.append("{\"" + mLabel + "\"");
        result.append("," + mScore);
        if (mBoundingBoxValid) {
            result.append("," + mBoundingBox);
        }
        result.append("}");
        return result.toString();
    }
}
