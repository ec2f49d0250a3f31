package com.motorola.camera.mcf;

import android.content.Context;

import com.motorola.camera.background.provider.filedatacontract.FileDataContract;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A map from an Auxiliary Data key to its data value.
 *
 * <p>This container class is a map from auxiliary data names to items such as
 * frame data, depth render data and binary data.</p>
 *
 * <pre><code>Key<Integer> key = new Key<Integer>("com.example.service.value", Integer.class);</code></pre>
 *
 * <p>Instances of the container class are not immutable; modifications to the map are reflected in
 * the container object.</p>
 */
public final class McfAuxiliaryData {
    /**
     * Prefixed log tag, unlike the other classes in this package.
     */
    private static final String TAG = "MCFJV_" + McfAuxiliaryData.class.getSimpleName();

    /**
     * A key for depthMap data.
     *
     * <p>Stores frames named {@link McfAuxFrameData#MNAME_DEPTH_MAP}.</p>
     */
    public static final Key<McfAuxFrameData> DEPTHMAP =
            new Key<McfAuxFrameData>("motorola.camera.mcf.auxiliaryData.depthMap", McfAuxFrameData.class);

    /**
     * A key for depth render data.
     */
    public static final Key<McfDepthRender> DEPTHRENDER =
            new Key<McfDepthRender>("motorola.camera.mcf.auxiliaryData.depthRender", McfDepthRender.class);

    /**
     * A key for depthPostCaptureFrame data.
     *
     * <p>Stores frames named {@link McfAuxFrameData#MNAME_POST_VIEW_FRAME}.</p>
     */
    public static final Key<McfAuxFrameData> POSTCAPFRAME =
            new Key<McfAuxFrameData>("motorola.camera.mcf.auxiliaryData.postCapFrame", McfAuxFrameData.class);

    /**
     * A key for binary data.
     */
    public static final Key<McfAuxBinData> BINDATA =
            new Key<McfAuxBinData>("motorola.camera.mcf.auxiliaryData.binData", McfAuxBinData.class);

    /**
     * Internal map container with key/value pairs of auxiliary data.
     */
    private final Map<Key,Value> mDataMap = new HashMap<Key, Value>();

    /**
     * Suppress default constructor for noninstantiability.
     */
    private McfAuxiliaryData() {
    }

    /**
     * Set a data value to the map.
     *
     * If the key already existed, the previous value is replaced with the new value.
     *
     * @param key The auxiliary data key as its name and class.
     * @param value The value to store
     */
    public final <T> void set(Key<T> key, T value) {
        // An existing Value is updated in place, so the key object first stored for that entry
        // stays in the map.
        Value<T> storedValue = mDataMap.get(key);
        if (storedValue != null) {
            storedValue.setValue(value);
        } else {
            storedValue = new Value<T>(value);
            mDataMap.put(key,storedValue);
        }
    }

    /**
     * Get a data value from the map.
     *
     * @param key The auxiliary data key to receive data from
     * @return The data value for the key, or null if the key isn't in the map
     */
    public final <T> T get(Key<T> key) {
        // A null key returns null without touching the map.
        if (key == null) {
            return null;
        }

        final Value<T> storedValue = mDataMap.get(key);
        if (storedValue != null) {
            // A key stored with a null value also returns null, which looks the same as an absent
            // key.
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
        // The view is backed by the map, so keys added by later set calls show up in it.
        return Collections.unmodifiableCollection(mDataMap.keySet());
    }

    @Override
    public final String toString() {
        String pairsString = "[";
        // Value.toString calls toString on the stored value, so an entry holding null throws
        // NullPointerException here.
        for (Map.Entry<Key, Value> pair: mDataMap.entrySet()) {
            pairsString += "(" + pair.getKey().toString() + " = "
                    + pair.getValue().toString() + ")";
        }
        pairsString += "]";
        return pairsString;
    }

    /**
     * Set int property
     *
     *Specialization of {@link #set} for int type
     *
     * @param key is property key
     * @param value is int property
     *
     * @see #set
     */
    public final void setInt(Key<Integer> key, int value ){
        // The int is boxed to Integer; the other typed setters box the same way.
        this.set(key, value);
    }

    /**
     * Set float property
     *
     *Specialization of {@link #set} for float type
     *
     * @param key is property key
     * @param value is float property
     *
     * @see #set
     */
    public final void setFloat(Key<Float> key, float value ){
        this.set(key, value);
    }

    /**
     * Set byte property
     *
     *Specialization of {@link #set} for byte type
     *
     * @param key is property key
     * @param value is byte property
     *
     * @see #set
     */
    public final void setByte(Key<Byte> key, byte value ){
        this.set(key, value);
    }

    /**
     * Set long property
     *
     *Specialization of {@link #set} for long type
     *
     * @param key is property key
     * @param value is long property
     *
     * @see #set
     */
    public final void setLong(Key<Long> key, long value ){
        this.set(key, value);
    }

    /**
     * Set boolean property
     *
     *Specialization of {@link #set} for boolean type
     *
     * @param key is property key
     * @param value is boolean property
     *
     * @see #set
     */
    public final void setBoolean(Key<Boolean> key, boolean value ){
        this.set(key, value);
    }

    /**
     * Stores the frame under {@link #DEPTHMAP} or {@link #POSTCAPFRAME} depending on
     * the frame's name; frames with other names are ignored.
     *
     * @param depthData aux frame result
     */
    public final void setDepthMap(McfAuxFrameData depthData){
        // Names are compared constant-first, so a null name matches neither branch and the frame
        // is dropped; a null depthData throws NullPointerException.
        if (McfAuxFrameData.MNAME_DEPTH_MAP.equals(depthData.getName())) {
            set(McfAuxiliaryData.DEPTHMAP, depthData);
        } else if (McfAuxFrameData.MNAME_POST_VIEW_FRAME.equals(depthData.getName())) {
            set(McfAuxiliaryData.POSTCAPFRAME, depthData);
        }
    }

    /**
     * A method to add renderData value to the private map {@link #DEPTHRENDER}.
     *
     * @param depthRender depth render data
     */
    public final void setDepthRender(McfDepthRender depthRender){
        set(McfAuxiliaryData.DEPTHRENDER, depthRender);
    }

    /**
     * A method to add binary data to the private map {@link #BINDATA}.
     *
     * @param binData binData result
     */
    public final void setBinData(McfAuxBinData binData){
        set(McfAuxiliaryData.BINDATA, binData);
    }

    /**
     * Fills the depth entries from the auxiliary data file of a background (post-processed)
     * capture: a JSON object keyed by the names of {@link #DEPTHRENDER}, {@link #DEPTHMAP} and
     * {@link #POSTCAPFRAME}; an absent key leaves its entry as it is. A frame's buffers are files
     * of FileDataContract named by "primaryFid" and "auxiliaryFid" (absent or -1: no buffer).
     *
     * @throws JSONException on text that is not such an object
     */
    public final void parseFromJson(Context context, String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        JSONObject render = json.optJSONObject(DEPTHRENDER.getName());
        if (render != null) {
            setDepthRender(new McfDepthRender(render));
        }
        parseFrame(context, json, DEPTHMAP);
        parseFrame(context, json, POSTCAPFRAME);
    }

    private void parseFrame(Context context, JSONObject json, Key<McfAuxFrameData> key)
            throws JSONException {
        JSONObject frame = json.optJSONObject(key.getName());
        if (frame != null) {
            set(key, new McfAuxFrameData(frame, readBuffer(context, frame, "primaryFid"),
                    readBuffer(context, frame, "auxiliaryFid")));
        }
    }

    private static byte[] readBuffer(Context context, JSONObject frame, String name) {
        long fid = frame.optLong(name, -1);
        return fid == -1 ? null : FileDataContract.Companion.retrieveFileInBuffer(context, fid);
    }

    /**
     * Value storage class for the map.
     *
     * These objects will hold any type of data value.
     */
    public final class Value<T> {
        /**
         * The stored value.
         */
        private T mValue;

        /**
         * Value is an inner class, so each instance holds a reference to its enclosing
         * McfAuxiliaryData.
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
            // Rejecting nulls here keeps hashCode and equals from ever dereferencing null.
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
            // Hashes by name only; this stays consistent with equals, because equal keys always
            // have equal names.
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

            // Name and type must both match, so the same name with a different type is a separate
            // entry in the same hash bucket.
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
