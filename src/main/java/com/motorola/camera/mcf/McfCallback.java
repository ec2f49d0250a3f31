package com.motorola.camera.mcf;

import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map from a callback key to its data value.
 *
 * <p>This container class is a map from callback names to items; the callback data is
 * held as a JSON string whose type is given by {@link McfCallback.CallbackType}.</p>
 *
 * <pre><code>McfCallback.Key<String> key = new McfCallback.Key<String>("com.example.service.callback.json", String.class);</code></pre>
 *
 * <p>Instances of the container class are not immutable; modifications to the map are reflected in
 * the container object.</p>
 *
 */
public class McfCallback {
    /**
     * Holds the callback as one JSON string under JSON; the type and payload are parsed from it on
     * each request.
     */
    private static final String TAG = McfCallback.class.getSimpleName();
    private static final String JSON_CALLBACK_TYPE = "type";
    private static final String JSON_CALLBACK_DATA = "data";

    /* public types */
    /**
     * Enum which represents the callback type.
     */
    public enum CallbackType {
        /**
         * toString relies on these ints through toEnum(int). A new constant needs a case in both
         * toEnum methods and in toString, or it reads as UNDEFINED.
         */
        UNDEFINED(0),
        BEST_SHOT_VIDEO_TRIGGER(1),
        REAL_TIME_DEPTH_STATUS(2),
        MODEL_RESULTS(3),
        MODEL_LOAD_COMPLETE(4),
        AUTO_CAPTURE(5),
        AI_SCENE(6);

        private int value;

        //Constructor
        private CallbackType(int value) {
            this.value = value;
        }

        /**
         * Convert a String type ID to the enum type.
         *
         * @param type The string representation of the desired enum type.
         * @return The enum representing the string type.
         */
        public static CallbackType toEnum(String type) {
            // Matching is exact and case-sensitive; unknown strings are logged and map to
            // UNDEFINED. A null argument throws NullPointerException from the string switch.
            switch(type) {
                case "UNDEFINED":
                    return UNDEFINED;
                case "BEST_SHOT_VIDEO_TRIGGER":
                    return BEST_SHOT_VIDEO_TRIGGER;
                case "REAL_TIME_DEPTH_STATUS":
                    return REAL_TIME_DEPTH_STATUS;
                case "MODEL_RESULTS":
                    return MODEL_RESULTS;
                case "MODEL_LOAD_COMPLETE":
                    return MODEL_LOAD_COMPLETE;
                case "AUTO_CAPTURE":
                    return AUTO_CAPTURE;
                case "AI_SCENE":
                    return AI_SCENE;
                default:
                    Log.e(TAG, "Unknown CallbackType string: " + type);
                    return UNDEFINED;
            }
        }

        /**
         * Convert from an int type ID to the enum type.
         *
         * @param type The int representation of the desired enum type.
         * @return The enum representing the int type.
         */
        private static CallbackType toEnum(int type) {
            // Private reverse lookup used only by toString; values outside 0 to 6 map to
            // UNDEFINED.
            switch(type) {
                case 0:
                    return UNDEFINED;
                case 1:
                    return BEST_SHOT_VIDEO_TRIGGER;
                case 2:
                    return REAL_TIME_DEPTH_STATUS;
                case 3:
                    return MODEL_RESULTS;
                case 4:
                    return MODEL_LOAD_COMPLETE;
                case 5:
                    return AUTO_CAPTURE;
                case 6:
                    return AI_SCENE;
                default:
                    Log.e(TAG, "Unknown CallbackType value: " + type);
                    return UNDEFINED;
            }
        }

        /**
         * Return the string representation that corresponds to the enum type.
         *
         * @return The callback type String.
         */
        public String toString() {
            // Goes through the int value, so a constant missing from toEnum(int) prints as
            // "UNDEFINED", not as its own name.
            switch (toEnum(this.value)) {
                case UNDEFINED:
                    return "UNDEFINED";
                case BEST_SHOT_VIDEO_TRIGGER:
                    return "BEST_SHOT_VIDEO_TRIGGER";
                case REAL_TIME_DEPTH_STATUS:
                    return "REAL_TIME_DEPTH_STATUS";
                case MODEL_RESULTS:
                    return "MODEL_RESULTS";
                case MODEL_LOAD_COMPLETE:
                    return "MODEL_LOAD_COMPLETE";
                case AUTO_CAPTURE:
                    return "AUTO_CAPTURE";
                case AI_SCENE:
                    return "AI_SCENE";
                default:
                    Log.e(TAG, "Unknown CallbackType enum: " + super.toString());
                    return "";
            }
        }
    }

    /* public key constants */
    public static final Key<String> JSON =
            new Key<String>("motorola.camera.mcf.callback.json", String.class);

    /**
     * Internal map container with key/value pairs of callback data.
     */
    private final Map<Key,Value> mCallbackMap = new HashMap<Key, Value>();

    /**
     * Suppress default constructor for noninstantiability.
     */
    private McfCallback() {
    }

    /**
     * Set a data value to the map.
     *
     * If the key already existed, the previous value is replaced with the new value.
     *
     * @param key The callback key as its name and class.
     * @param value The value to store
     */
    public final <T> void set(Key<T> key, T value) {
        // An existing Value is updated in place, so the key object first stored stays in the map.
        Value<T> storedValue = mCallbackMap.get(key);
        if (storedValue != null) {
            storedValue.setValue(value);
        } else {
            storedValue = new Value<T>(value);
            mCallbackMap.put(key,storedValue);
        }
    }

    /**
     * Get a callback value from the map.
     *
     * @param key The callback key to receive data from
     * @return The data value for the key, or null if the key isn't in the map
     */
    public final <T> T get(Key<T> key) {
        if (key == null) {
            return null;
        }

        // A key stored with a null value returns null, which looks the same as an absent key.
        final Value<T> storedValue = mCallbackMap.get(key);
        if (storedValue != null) {
            return storedValue.getValue();
        } else {
            return null;
        }
    }

    /**
     * Get a collection of the keys contained in this map.
     *
     * @return An unmodifiable collection of the keys in this map.
     */
    public final Collection<Key> getKeys() {
        // The view is backed by the map and shows keys added later.
        return Collections.unmodifiableCollection(mCallbackMap.keySet());
    }

    @Override
    public final String toString() {
        String pairsString = "{";
        // A stored null value throws NullPointerException through Value.toString.
        for (Map.Entry<Key, Value> pair: mCallbackMap.entrySet()) {
            pairsString += "{" + pair.getKey().toString() + "="
                    + pair.getValue().toString() + "}";
        }
        pairsString += "}";
        return pairsString;
    }

    /**
     * A method to get the callback type from the stored JSON string's type field.
     *
     * @return The type named by the JSON type field, otherwise UNDEFINED
     */
    CallbackType getCallbackType() {
        // Expects a shape such as {"type":"AI_SCENE","data":{...}}. A missing string, bad JSON and
        // a missing or unknown type all give UNDEFINED, told apart only by the log.
        String jsonString = get(JSON);
        CallbackType returnType = CallbackType.UNDEFINED;

        if (jsonString == null) {
            Log.e(TAG, "Undefined JSON string.");
            return returnType;
        }

        try {
            //See if valid type name
            JSONObject jsonObj = new JSONObject(jsonString);
            String jsonObjType = jsonObj.getString(JSON_CALLBACK_TYPE);
            returnType = CallbackType.toEnum(jsonObjType);
        } catch (JSONException e) {
            Log.e(TAG, "Exception obtaining type from JSON: "
                    + e);
        }

        return returnType;
    }

    /**
     * A method to get the specific type McfCallback data stored within the McfCallback.
     *
     * McfCallback stores all callback data in JSON format. The data object of the JSON
     * is parsed into an object specific to the requested CallbackType.
     *
     * @param type CallbackType to return the McfCallback callback object
     * @return An object of type requested by the caller.
     *         Caller will need to know the CallbackType to properly cast the object type.
     *         NULL if call fails or data not available.
     */
    Object getCallbackObject(CallbackType type) {
        // The requested type is not checked against the JSON type field; a different type hands
        // the data object to that type's parser.
        String jsonString = get(JSON);
        if (jsonString == null) {
            Log.e(TAG, "Undefined JSON string.");
            return null;
        }

        JSONObject jsonObj = null;
        try {
            // The string is parsed again on every call, including after getCallbackType has
            // already parsed it.
            jsonObj = new JSONObject(jsonString);
        } catch (JSONException e) {
            Log.e(TAG, "Exception obtaining JSON object: " + e);
            return null;
        }

        JSONObject jsonData = null;
        try {
            // The payload must be a JSON object under "data"; a missing or non-object value
            // returns null.
            jsonData = jsonObj.getJSONObject(JSON_CALLBACK_DATA);
        } catch (JSONException e) {
            Log.e(TAG, "Exception obtaining JSON data object: " + e);
            return null;
        }

        Object objRet = null;
        // A null type throws NullPointerException from the enum switch.
        switch(type) {
            case BEST_SHOT_VIDEO_TRIGGER:
                objRet = McfBestShotVideo.parseJson(jsonData);
                break;
            case REAL_TIME_DEPTH_STATUS:
                objRet = McfRtDepthStatus.parseJson(jsonData);
                break;
            case MODEL_RESULTS:
                objRet = McfCallbackModelResults.parseJson(jsonData);
                break;
            case MODEL_LOAD_COMPLETE:
                objRet = McfCallbackModelLoadComplete.parseJson(jsonData);
                break;
            case AUTO_CAPTURE:
                objRet = McfCallbackAutoCapture.parseJson(jsonData);
                break;
            case AI_SCENE:
                objRet = McfCallbackAIScene.parseJson(jsonData);
                break;
            // UNDEFINED returns null, the same result as a parse failure.
            case UNDEFINED:
            default:
                Log.e(TAG, "Callback type is UNDEFINED");
                break;
        }

        return objRet;
    }

    /**
     * Set the callback JSON data value to the map.
     *
     * @param jsonString The JSON data value to store.
     */
    public final void setJson(String jsonString) {
        set(JSON, jsonString);
    }

    /**
     * Value storage class for the map.
     *
     * These objects will hold any data value.
     */
    public final class Value<T> {
        /**
         * The stored value.
         */
        private T mValue;

        /**
         * Inner class, so each Value holds a reference to its enclosing McfCallback.
         */
        Value(T value) {
            setValue(value);
        }

        /**
         * Set the data value.
         *
         * Accepts data argument of any type - no validation is currently done.
         *
         * @param value The data value to store.
         */
        private void setValue(T value) {
            mValue = value;
        }

        /**
         * Get the value object.
         *
         * @return The stored value.
         */
        public T getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            // Throws NullPointerException when the stored value is null.
            return mValue.toString();
        }
    }

    /**
     * Key class for accessing the data map.
     *
     * The key contains the name of the data and the class which holds the data value.
     *
     * @hide
     */
    public final static class Key<T> {
        private final String mName;
        private final Class<T> mType;

        /**
         * Constructor for a new key.
         *
         * @param name The name of the data
         * @param type The Java class of the data value
         */
        public Key(String name, Class<T> type){
            // Rejecting nulls keeps hashCode and equals from ever dereferencing null.
            if (name == null) {
                throw new NullPointerException("Key needs a valid name");
            } else if (type == null) {
                throw new NullPointerException("Type needs to be non-null");
            }
            mName = name;
            mType = type;
        }

        /**
         * Get the key's name.
         *
         * @return The key's name.
         */
        public final String getName() {
            return mName;
        }

        /**
         * Get the key's type.
         *
         * @return The key's type.
         */
        public final Class<T> getType() {
            return mType;
        }

        @Override
        public final int hashCode() {
            // Name-only hash; equal keys always share a name, so this agrees with equals.
            return mName.hashCode();
        }

        @Override
        @SuppressWarnings("unchecked")
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Key is final, so the exact class test matches every Key and nothing else.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            if (o instanceof Key == false) {
                return false;
            }
            Key<T> lhs = (Key<T>) o;

            // The same name with a different type is a different key.
            if (!mName.equals(lhs.mName)) return false;
            if (!mType.equals(lhs.getType())) return false;
            return true;
        }

        @Override
        public final String toString() {
            return mName;
        }
    }
}
