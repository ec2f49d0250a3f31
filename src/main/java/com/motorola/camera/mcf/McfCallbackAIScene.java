/*
 * Parses an AI scene callback from the object under the "ai-scene" key into a scene string and a
 * reference timestamp in nanoseconds. parseJson is the only way to get an instance, and it returns
 * null when the nested object or either key is missing.
 */
package com.motorola.camera.mcf;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class McfCallbackAIScene {
    private static final String TAG = McfCallbackAIScene.class.getSimpleName();

    // JSON keys
    private static final String JSON_CALLBACK_AI_SCENE = "ai-scene";
    private static final String JSON_AI_SCENE_TYPE = "scene";
    private static final String JSON_AI_SCENE_REFERENCE_TIMESTAMP = "refTimestampNs";

    public String mScene;
    private long mRefTimestampNs;

    /**
     * Defaults "NONE" and -1 never reach a caller, because parseJson either overwrites both fields
     * or returns null.
     */
    private McfCallbackAIScene() {
        mScene = "NONE";
        mRefTimestampNs = -1;
    }

    public static McfCallbackAIScene parseJson(JSONObject json) {
        try {
            McfCallbackAIScene mcfCallbackAIScene = new McfCallbackAIScene();

            JSONObject jsonCallbackAIScene = json.getJSONObject(JSON_CALLBACK_AI_SCENE);
            mcfCallbackAIScene.mScene = jsonCallbackAIScene.getString(JSON_AI_SCENE_TYPE);
            mcfCallbackAIScene.mRefTimestampNs = jsonCallbackAIScene.getLong(
                    JSON_AI_SCENE_REFERENCE_TIMESTAMP);

            return mcfCallbackAIScene;
        } catch (JSONException e) {
            // The failure is only logged at debug level, so callers must null-check the result.
            Log.d(TAG, "Exception parsing JSON: " + e);
            return null;
        }
    }

    @Override
    public String toString() {
        // Example: scene "NIGHT" with timestamp 123 gives {scene=NIGHT,refTimestampNs=123}.
        return "{"
                + "scene=" + mScene
                + "," + "refTimestampNs=" + mRefTimestampNs
                + "}";
    }

}
