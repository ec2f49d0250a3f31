/*
 * Stores scene properties in a map from typed keys to value holders, so that set and get are
 * type-checked at compile time through the key's type parameter. The predefined keys cover lux,
 * detected scenes, face beauty data, a barcode and a flat-scene flag, and the typed setters
 * forward to the generic set. Entries are added or overwritten in place and no method here removes
 * them; getKeys and toString read the same map.
 */
package com.motorola.camera.mcf;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// The set of properties exchanged between MCF client and server
@SuppressWarnings("unused")
public final class McfSceneProp {
    private static final String TAG = "MCFJV_" + McfSceneProp.class.getSimpleName();

    public static final Key<Float> LUX =
            new Key<>("motorola.camera.mcf.property.lux", float.class);

    public static final Key<McfScene[]> SCENES =
            new Key<>("motorola.camera.mcf.property.scenes", McfScene[].class);

    public static final Key<McfFaceBeauty[]> FACE_BEAUTY =
        new Key<>("motorola.camera.mcf.property.beauty", McfFaceBeauty[].class);

    public static final Key<McfBarcode> BARCODE =
        new Key<>("motorola.camera.mcf.property.barcode", McfBarcode.class);

    public static final Key<Boolean> FLAT_SCENE =
            new Key<>("motorola.camera.mcf.property.flatscene", boolean.class);

    /**
     * The raw Key and Value types let one map hold entries of different value types; get restores
     * the type with an unchecked cast.
     */
    private final Map<Key, Value> mPropertyMap = new HashMap<>();

    // A property consists of a KEY and a VALUE. The KEY is a string to identify the property, it
    // must be unique. The VALUE is the property value associated with the KEY, it is type safe.
    private McfSceneProp() {
    }

    /**
     * This is an inner class, not a static one, so each holder is tied to the McfSceneProp that
     * created it; set reuses one holder per key.
     */
    public final class Value<T> {
        private T mValue;

        Value(final T value) {
            setValue(value);
        }

        private void setValue(T value) {
            mValue = value;
        }

        public T getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            // Arrays do not print their contents through their own toString, so the two array
            // value types are expanded element by element.
            if (mValue instanceof McfScene[]) {
                return Arrays.toString((McfScene[]) mValue);
            } else if (mValue instanceof McfFaceBeauty[]) {
                return Arrays.toString((McfFaceBeauty[]) mValue);
            }
            return mValue.toString();
        }
    }

    // Use this to create a Key object, KEY is instance of Key.
    public static final class Key<T> {
        private final String mName;
        private final Class<T> mType;

        public Key(final String name, final Class<T> type) {
            if (name == null) {
                throw new NullPointerException("Key needs a valid name");
            } else if (type == null) {
                throw new NullPointerException("Type needs to be non-null");
            }
            mName = name;
            mType = type;
        }

        public final String getName() {
            return mName;
        }

        public final Class<T> getType() {
            return mType;
        }

        /**
         * Hashes by name only, while equals also compares the type, so keys that share a name land
         * in the same bucket but remain separate entries.
         */
        @Override
        public final int hashCode() {
            return mName.hashCode();
        }

        @Override
        @SuppressWarnings("unchecked")
        public final boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object == null || getClass() != object.getClass()) {
                return false;
            }

            if (object instanceof Key) {
                Key<T> other = (Key<T>) object;
                if (!mName.equals(other.mName)) return false;
                // The type must match exactly: a key with the flatscene name and Boolean.class
                // does not equal FLAT_SCENE, which uses boolean.class.
                if (!mType.equals(other.getType())) return false;
                return true;
            }
            return false;
        }

        @Override
        public final String toString() {
            return mName;
        }
    }

    /**
     * When the key already has a holder, its value is replaced in place; otherwise a new holder is
     * stored, so each distinct key owns at most one entry.
     */
    public final <T> void set(final Key<T> key, final T value) {
        Value<T> v = mPropertyMap.get(key);
        if (v != null) {
            v.setValue(value);
        } else {
            v = new Value<T>(value);
            mPropertyMap.put(key, v);
        }
    }

    /**
     * Returns null both for a null key and for a key that was never set, so a stored null cannot
     * be told apart from an absent entry.
     */
    public final <T> T get(final Key<T> key) {
        if (key == null) {
            return null;
        }

        @SuppressWarnings("unchecked")
        Value<T> v = mPropertyMap.get(key);
        if (v != null) {
            return v.getValue();
        }

        return null;
    }

    /**
     * This is a read-only view over the live key set, so keys added by later set calls show up in
     * it.
     */
    public final Collection<Key> getKeys() {
        return Collections.unmodifiableCollection(mPropertyMap.keySet());
    }

    @Override
    public final String toString() {
        String s = "[";
        for (Map.Entry<Key, Value> entry : mPropertyMap.entrySet()) {
            s += "(" + entry.getKey().toString() + " = " +
                    entry.getValue().toString() + ")";
        }
        return s + "]";
    }

    // Helper init functions
    public final void setInt(final Key<Integer> key, final int value) {
        this.set(key, value);
    }

    public final void setFloat(final Key<Float> key, final float value) {
        this.set(key, value);
    }

    public final void setByte(final Key<Byte> key, final byte value) {
        this.set(key, value);
    }

    public final void setLong(final Key<Long> key, final long value) {
        this.set(key, value);
    }

    public final void setBoolean(final Key<Boolean> key, final boolean value) {
        this.set(key, value);
    }

    /**
     * These shortcuts fill the predefined keys, fixing both the key and the value type at the call
     * site.
     */
    public final void setBarcode(final McfBarcode value) {
        this.set(BARCODE, value);
    }

    public final void setFaceBeauty(final McfFaceBeauty[] value) {
        this.set(FACE_BEAUTY, value);
    }

    public final void setScenes(final McfScene[] value) {
        this.set(SCENES, value);
    }
}
