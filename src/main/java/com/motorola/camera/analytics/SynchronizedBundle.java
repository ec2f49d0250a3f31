/*
 * Wraps a private Bundle so that calls from several threads are serialized: every method takes the
 * same lock before touching it, which makes each single call atomic. A sequence of calls, such as
 * containsKey followed by a get, is not atomic as a whole, and another thread can change the
 * bundle in between. Getters without a default follow Bundle's rules: a missing numeric key gives
 * zero, a missing boolean gives false and a missing object gives null.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

public class SynchronizedBundle {
    private Bundle mSessionValues = new Bundle();
    /**
     * The empty array serves only as a monitor. It is private and never returned, so no outside
     * code can hold this lock.
     */
    private byte[] mLock = new byte[0];

    public void putInt(String key, int value) {
        synchronized (mLock) {
            mSessionValues.putInt(key, value);
        }
    }

    public void putLong(String key, long value) {
        synchronized (mLock) {
            mSessionValues.putLong(key, value);
        }
    }

    public void putDouble(String key, double value) {
        synchronized (mLock) {
            mSessionValues.putDouble(key, value);
        }
    }

    public void putString(String key, String value) {
        synchronized (mLock) {
            mSessionValues.putString(key, value);
        }
    }

    public void putBoolean(String key, boolean value) {
        synchronized (mLock) {
            mSessionValues.putBoolean(key, value);
        }
    }

    public void putSerializable(String key, Serializable value) {
        synchronized (mLock) {
            mSessionValues.putSerializable(key, value);
        }
    }

    public void putParcelable(String key, Parcelable value) {
        synchronized (mLock) {
            mSessionValues.putParcelable(key, value);
        }
    }

    public void putByteArray(String key, byte[] value) {
        synchronized (mLock) {
            mSessionValues.putByteArray(key, value);
        }
    }

    public boolean containsKey(String key) {
        synchronized (mLock) {
            return mSessionValues.containsKey(key);
        }
    }

    /**
     * Returns 0 when the key is absent, so a caller cannot tell absence from a stored 0 without
     * containsKey.
     */
    public int getInt(String key) {
        synchronized (mLock) {
            return mSessionValues.getInt(key);
        }
    }

    public int getInt(String key, int defaultValue) {
        synchronized (mLock) {
            return mSessionValues.getInt(key, defaultValue);
        }
    }

    public long getLong(String key) {
        synchronized (mLock) {
            return mSessionValues.getLong(key);
        }
    }

    public long getLong(String key, long defaultValue) {
        synchronized (mLock) {
            return mSessionValues.getLong(key, defaultValue);
        }
    }

    public double getDouble(String key) {
        synchronized (mLock) {
            return mSessionValues.getDouble(key);
        }
    }

    public String getString(String key) {
        synchronized (mLock) {
            return mSessionValues.getString(key);
        }
    }

    public String getString(String key, String defaultValue) {
        synchronized (mLock) {
            return mSessionValues.getString(key, defaultValue);
        }
    }

    public boolean getBoolean(String key) {
        synchronized (mLock) {
            return mSessionValues.getBoolean(key);
        }
    }

    /**
     * The default is used only when the key is absent, not when a false value is stored.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        synchronized (mLock) {
            return mSessionValues.getBoolean(key, defaultValue);
        }
    }

    public Serializable getSerializable(String key) {
        synchronized (mLock) {
            return mSessionValues.getSerializable(key);
        }
    }

    /**
     * Unchecked generic return: the caller's expected type is not checked here, so a mismatch
     * fails with ClassCastException where the result is assigned.
     */
    public <T extends Parcelable> T getParcelable(String key) {
        synchronized (mLock) {
            return mSessionValues.getParcelable(key);
        }
    }

    public byte[] getByteArray(String key) {
        synchronized (mLock) {
            return mSessionValues.getByteArray(key);
        }
    }

    /**
     * Removes every key; values put later start from an empty bundle.
     */
    public void clear() {
        synchronized (mLock) {
            mSessionValues.clear();
        }
    }

    public void remove(String key) {
        synchronized (mLock) {
            mSessionValues.remove(key);
        }
    }

    /**
     * Copies every mapping of b into this bundle and replaces existing keys. Only this bundle is
     * locked, so b must not be changed by another thread during the copy.
     */
    public void putAll(Bundle b) {
        synchronized (mLock) {
            mSessionValues.putAll(b);
        }
    }

    @Override
    public String toString() {
        synchronized (mLock) {
            // Formatting under the lock keeps the text to one consistent state.
            return "Synchronized" + mSessionValues.toString();
        }
    }
}
