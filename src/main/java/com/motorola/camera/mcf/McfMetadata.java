/*
 * Holds capture settings as a map from typed keys to values, plus a flag telling whether a preview
 * frame is needed. Keys match by name and type together, so a key built elsewhere with the same
 * name and class reaches the same entry as the constant below. set() updates an existing entry in
 * place or adds a new one, and get() casts the stored value back to the key's type. The typed
 * setters and setKvp all route through set().
 */
package com.motorola.camera.mcf;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents the metadata that is required to capture a new frame with the specified capture
 * parameters as a metadata bundle.
 */
public class McfMetadata {
	private static final String TAG = "MCFJV_" + McfMetadata.class.getSimpleName();
	private static final boolean ENG_BUILD = "eng".equals(Build.TYPE);
	private static final boolean USERDEBUG_BUILD = "userdebug".equals(Build.TYPE);
	private static final boolean USER_BUILD = !ENG_BUILD && !USERDEBUG_BUILD;
	private static final boolean TEST_BUILD = Build.TAGS.contains("test-keys");
	private static final boolean USER_SIGNED_BUILD = USER_BUILD && !TEST_BUILD;
	private static final boolean DEBUG = !USER_BUILD || Log.isLoggable(TAG, Log.DEBUG);
	private static final boolean VERBOSE = Log.isLoggable(TAG, Log.VERBOSE);


	/**
	 * Each key pairs a tag name with a value class. Because equality includes the class, a key
	 * declared with int.class does not match one declared with Integer.class.
	 */
	public static final Key<Integer> CONTROL_AE_EXPOSURE_COMPENSATION = new Key<>("android.control.aeExposureCompensation", int.class);

	public static final Key<Boolean> CONTROL_AE_LOCK = new Key<>("android.control.aeLock", boolean.class);

	public static final Key<Integer> CONTROL_AE_MODE = new Key<>("android.control.aeMode", int.class);

	public static final Key<Integer> CONTROL_AF_MODE = new Key<>("android.control.afMode", int.class);

	public static final Key<Boolean> CONTROL_AWB_LOCK = new Key<>("android.control.awbLock", boolean.class);

	public static final Key<Integer> CONTROL_AWB_MODE = new Key<>("android.control.awbMode", int.class);

	public static final Key<Integer> CONTROL_MODE = new Key<>("android.control.mode", int.class);

	public static final Key<Integer> EDGE_MODE = new Key<>("android.edge.mode", int.class);

	public static final Key<Integer> JPEG_ORIENTATION = new Key<>("android.jpeg.orientation", int.class);

	public static final Key<Byte> JPEG_QUALITY = new Key<>("android.jpeg.quality", byte.class);

	public static final Key<Byte> JPEG_THUMBNAIL_QUALITY = new Key<>("android.jpeg.thumbnailQuality", byte.class);

	public static final Key<Float> LENS_FOCUS_DISTANCE = new Key<>("android.lens.focusDistance", float.class);

	public static final Key<Integer> NOISE_REDUCTION_MODE = new Key<>("android.noiseReduction.mode", int.class);

	public static final Key<Long> SENSOR_EXPOSURE_TIME = new Key<>("android.sensor.exposureTime", long.class);

	public static final Key<Long> SENSOR_FRAME_DURATION = new Key<>("android.sensor.frameDuration", long.class);


	public static final Key<Integer> CONTROL_POST_RAW_SENSITIVITY_BOOST = new Key<>("android.control.postRawSensitivityBoost", int.class);

	public static final Key<Integer> SENSOR_SENSITIVITY = new Key<>("android.sensor.sensitivity", int.class);

	public static final Key<Float> REPROCESS_EFFECTIVE_EXPOSURE_FACTOR = new Key<>("android.reprocess.effectiveExposureFactor", float.class);

	public static final Key<android.graphics.Rect> SCALER_CROP_REGION = new Key<>("android.scaler.cropRegion", android.graphics.Rect.class);

	public static final Key<byte[]> MOTO_APPX_BYTE_DATA = new Key<>("com.lenovo.moto.snapshot.appx", byte[].class);

	public static final Key<byte[]> MOTO_EXIF_BYTE_DATA = new Key<>("com.lenovo.moto.snapshot.exif", byte[].class);

	public static final Key<byte[]> MOTO_MAKERNOTE_BYTE_DATA = new Key<>("com.lenovo.moto.snapshot.makernote", byte[].class);

	/**
	 * These two keys use Byte.class while the other single-byte keys use byte.class, so a key
	 * rebuilt from this name with byte.class is a different key and finds no value.
	 */
	public static final Key<Byte> REPROCESS_ALG_ASF_INDEX = new Key<>("com.lenovo.moto.control.asf_idx", Byte.class);

	public static final Key<Byte> REPROCESS_ALG_WNR_INDEX = new Key<>("com.lenovo.moto.control.wnr_idx", Byte.class);

	public static final Key<Long> REPROCESS_ALG_ASF_TYPE = new Key<>("com.lenovo.moto.control.asf_type", long.class);

	public static final Key<Long> REPROCESS_ALG_WNR_TYPE = new Key<>("com.lenovo.moto.control.wnr_type", long.class);

	public static final Key<Byte> CONTROL_ZSL_CROP = new Key<>("com.lenovo.moto.control.zsl_crop", byte.class);

	public static final Key<Byte> CONTROL_MOT_JPEG_ENCODE_CROP_ENABLE = new Key<>("com.lenovo.moto.jpeg_encode_crop.enable", byte.class);

	public static final Key<Byte> QCAMERA3_JPEG_ENCODE_CROP_ENABLE = new Key<>("org.codeaurora.qcamera3.jpeg_encode_crop.enable", byte.class);

	public static final Key<int[]> QCAMERA3_JPEG_ENCODE_CROP_RECT = new Key<>("org.codeaurora.qcamera3.jpeg_encode_crop.rect", int[].class);

	public static final Key<int[]> QCAMERA3_JPEG_ENCODE_CROP_ROI = new Key<>("org.codeaurora.qcamera3.jpeg_encode_crop.roi", int[].class);

	public static final Key<int[]> QCAMERA3_CROP_DATA = new Key<>("org.codeaurora.qcamera3.crop.data", int[].class);

	public static final Key<int[]> MTK_CSHOT_MODE = new Key<>("com.mediatek.cshotfeature.capture", int[].class);

	private boolean mIsPreviewFrameNeeded;
	/**
	 * Keys and entries are raw-typed here; type agreement rests on set() and get() taking the same
	 * Key<T>.
	 */
	private Map<Key,Entry> mMetadataMap = null;

	private McfMetadata() {
		mIsPreviewFrameNeeded = true;  // this should be set to default
		mMetadataMap = new HashMap<Key, Entry>();
	}

	/**
	 * Reuses the Entry when the key is already present, so a repeated set replaces the value
	 * without adding a second key. A null value is still stored as an entry and appears in
	 * getKeys().
	 */
	public <T> void set(Key<T> key, T value) {
		Entry<T> entry = mMetadataMap.get(key);

		if (entry != null) {
			entry.setValue(value);
		} else {
			entry = new Entry<T>(value);
			mMetadataMap.put(key, entry);
		}
	}

	/**
	 * Returns null for a null key, an absent key or a stored null, and callers cannot tell these
	 * apart.
	 */
	public <T> T get(Key<T> key) {
		if (key == null) {
			return null;
		}
		Entry entry = mMetadataMap.get(key);
		if(entry != null) {
			return (T) entry.getValue();
		} else {
			return null;
		}
	}

	public Collection<McfMetadata.Key> getKeys() {
		// A read-only live view: keys added later show up in it, and it cannot be used to remove
		// keys.
		return Collections.unmodifiableCollection(mMetadataMap.keySet());
	}

	/*
	metadata setters
	 */
	public void setInt(Key<Integer> key, int value) { set(key, value); }
	/**
	 * Primitives are boxed by set(); for example setFloat(LENS_FOCUS_DISTANCE, 0.5f) stores Float
	 * 0.5.
	 */
	public void setFloat(Key<Float> key, float value) { set(key, value); }
	public void setByte(Key<Byte> key, byte value) { set(key, value); }
	public void setLong(Key<Long> key, long value) { set(key, value); }
	public void setBoolean(Key<Boolean> key, boolean value) { set(key, value); }
	public void setByteArray(Key<byte[]> key, byte[] value) { set(key, value); }
	public void setIntArray(Key<int[]> key, int[] value) { set(key, value); } // mediatek and qualcomm metadata
	public void setRect(Key<android.graphics.Rect> key, android.graphics.Rect value) { set(key, value); }

	// stores a single byte under a key created from the given name
	public void setKvp(String key, byte value) {
		// Each call builds a fresh key with type byte[].class. Since keys compare by name and
		// type, setKvp("a", 1) followed by setKvp("a", 2) updates one entry, leaving {2}.
		byte[] bytes = new byte[1];
		bytes[0] = value;
		set(new Key<>(key, byte[].class), bytes);
	}

	/**
	 * The constructor starts this flag at true.
	 */
	public void setNeedPreviewFrame(boolean isPreviewFrameNeeded) {
		mIsPreviewFrameNeeded = isPreviewFrameNeeded;
	}

	public boolean getNeedPreviewFrame() {
		return mIsPreviewFrameNeeded;
	}

	/**
	 * A generic metadata entry for a particular {@link Key},
	 */
	public class Entry<T> {
		private T mValue;

		Entry(T value) {
			setValue(value);
		}

		private void setValue(T value) {
			mValue = value;
		}

		public T getValue() {
			return mValue;
		}
	}

	/**
	 * Class for metadata keys, encapsulates a name and type for metadata
	 * extensions created by the framework and external vendors.
	 *
	 * @param <Type> The type associated with this {@link Key metadata key}
	 */
	public static final class Key<Type> {
		private final String mName;
		private final Class<Type> mType;

		/**
		 * These null checks let equals and hashCode dereference mName and mType without guards.
		 */
		public Key(String name, Class<Type> type) {
			if (name == null) {
				throw new NullPointerException("Key needs a valid name");
			} else if (type == null) {
				throw new NullPointerException("Type needs to be non-null");
			}

			mName = name;
			mType = type;
		}

		/**
		 * Return the name of this key, formatted like:
		 * {@code "root.section[.subsections].name"}.
		 *
		 * @return The name of this key
		 */
		public final String getName() {
			return mName;
		}

		/**
		 * Return the type of the values stored under this key.
		 */
		public final Class<Type> getType() { return mType; }

		/**
		 * Compare this key against another key.
		 *
		 * @param o Another object.
		 * @return {@code true} - if {@code o} is a metadata key with an equal name and type
		 * @see Object#equals
		 */
		@Override
		public final boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			if (o instanceof Key) {
				Key<?> lhs = (Key<?>) o;

				// Name and type must both match; the same name with a different class is a
				// distinct key.
				if (!mName.equals(lhs.mName)) {
					return false;
				}

				if (!mType.equals(lhs.getType())) {
					return false;
				}

				return true;
			}

			return false;
		}

		@Override
		public final int hashCode() {
			// Combines the same two fields as equals, which keeps HashMap lookups consistent with
			// key equality.
			return mName.hashCode() * 31 + mType.hashCode();
		}
	}
}
