/*
 * Parses an auto-capture callback from the object under the "auto-capture" key into an integer
 * type, an integer action and a reference timestamp in nanoseconds. parseJson is the only way to
 * get an instance, and it returns null when any of the three keys is missing or cannot be read as
 * a number.
 */
package com.motorola.camera.mcf;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class McfCallbackAutoCapture {
    private static final String TAG = McfCallbackAutoCapture.class.getSimpleName();

    // JSON keys
    private static final String JSON_CALLBACK_AUTO_CAPTURE = "auto-capture";
    private static final String JSON_AC_TYPE = "type";
    private static final String JSON_AC_ACTION = "action";
    private static final String JSON_AC_REFERENCE_TIMESTAMP = "refTimestampNs";

    public int mType;
    public int mAction;
    public long mRefTimestampNs;

    /**
     * Defaults 0, 0 and -1 never reach a caller, since parseJson either overwrites all three
     * fields or returns null.
     */
    private McfCallbackAutoCapture() {
        mType = 0;
        mAction = 0;
        mRefTimestampNs = -1;
    }

    public static McfCallbackAutoCapture parseJson(JSONObject json) {
        try {
            McfCallbackAutoCapture mcfCallbackAutoCapture = new McfCallbackAutoCapture();

            JSONObject jsonCallbackAutoCapture = json.getJSONObject(JSON_CALLBACK_AUTO_CAPTURE);
            mcfCallbackAutoCapture.mType = jsonCallbackAutoCapture.getInt(JSON_AC_TYPE);
            mcfCallbackAutoCapture.mAction = jsonCallbackAutoCapture.getInt(JSON_AC_ACTION);
            mcfCallbackAutoCapture.mRefTimestampNs = jsonCallbackAutoCapture
                    .getLong(JSON_AC_REFERENCE_TIMESTAMP);

            return mcfCallbackAutoCapture;
        } catch (JSONException e) {
            // Failure is logged at debug level only, so callers must treat a null result as an
            // unparsed callback.
            Log.d(TAG, "Exception parsing JSON: " + e);
            return null;
        }
    }

    @Override
    public String toString() {
        // Example: type 1, action 2 and timestamp 500 give {type=1,action=2,refTimestampNs=500}.
        return "{" + "type=" + mType + "," + "action=" + mAction + "," + "refTimestampNs=" +
                mRefTimestampNs + "}";
    }
}
