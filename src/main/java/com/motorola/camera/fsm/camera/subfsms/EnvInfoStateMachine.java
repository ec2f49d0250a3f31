/*
 * Collects per-frame environment readings (white balance, lens position, lux, sensitivity,
 * exposure time, gain, sensor name, thermal level) from the current camera's capture results into
 * one Bundle. Whenever any reading changes, it pushes a copy of that Bundle to listeners. Each
 * set* helper compares the new value with the one stored under the key's name, updates or removes
 * that entry, and reports whether it changed. The results are OR-ed, so a frame with any number of
 * changes produces one listener update. A thermal level change also posts its own notification
 * through Notifier before that update.
 */
package com.motorola.camera.fsm.camera.subfsms;

import android.hardware.camera2.CaptureResult;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.motorola.camera.Notifier;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Objects;

public class EnvInfoStateMachine extends SubStateMachine<EnvInfoStateMachine.EnvInfoListener> {
    /**
     * Holds the last seen value of each tracked key under key.getName(); a missing entry means the
     * last result had no value for that key. It is changed in place under the instance lock, and
     * listeners only ever receive copies.
     */
    private Bundle mBundle = new Bundle();

    public interface EnvInfoListener {
        void onUpdate(@NonNull Bundle params);
    }

    @Override
    public synchronized void onCaptureCompleted(String cameraId,
                                                CaptureResult result) {
        // Results from any camera other than the current one are ignored, so the Bundle only
        // describes the active camera.
        if (!Objects.equals(SettingsManager.getCurrentCameraId(), cameraId)) {
            return;
        }
        // The |= operator is used instead of || so that every setter still runs and stores its
        // value after an earlier one has already reported a change.
        boolean shouldNotify = false;
        shouldNotify |= setIntValue(result, CustomKeyHelper.AWB_CCT_KEY);
        shouldNotify |= setIntValue(result, CustomKeyHelper.AWB_DECISION_KEY);
        shouldNotify |= setIntValue(result, CustomKeyHelper.LENS_POSITION_KEY);
        shouldNotify |= setFloatValue(result, CustomKeyHelper.LUX_STANDARD_KEY);
        shouldNotify |= setFloatValue(result, CustomKeyHelper.LUX_IDX_KEY);
        shouldNotify |= setFloatValue(result, CaptureResult.LENS_APERTURE);
        shouldNotify |= setIntValue(result, CaptureResult.SENSOR_SENSITIVITY);
        shouldNotify |= setFloatValue(result, CustomKeyHelper.ISO100_GAIN_KEY);
        shouldNotify |= setIntValue(result, CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
        shouldNotify |= setLongValue(result, CaptureResult.SENSOR_EXPOSURE_TIME);
        shouldNotify |= setIntValue(result, CustomKeyHelper.LINECOUNT_KEY);
        shouldNotify |= setFloatValue(result, CustomKeyHelper.ANALOG_GAIN_KEY);
        shouldNotify |= setStringValue(result, CustomKeyHelper.MASTER_SENSOR_NAME);

        boolean thermalStateChange = false;
        // The thermal level is tracked apart from the other readings because its change also goes
        // out as an ENV_THERMAL_LEVEL notification.
        thermalStateChange |= setIntValue(result, CustomKeyHelper.THERMAL_LEVEL_KEY);
        if (thermalStateChange) {
            // The notification carries a copy of the whole Bundle, not only the thermal value, so
            // later edits to mBundle do not alter what it reports.
            Bundle bundle = new Bundle(mBundle);
            Notifier.getInstance().postNotify(Notifier.TYPE.ENV_THERMAL_LEVEL, bundle);
            shouldNotify = true;
        }

        if (shouldNotify) {
            notifyChange();
        }

    }

    @Override
    public synchronized void resetState() {
        mBundle.clear();
        // After the clear, SCENE_MODE is the only entry. onCaptureCompleted never writes this key,
        // so it survives later frames, and listeners see the reset at once rather than on the next
        // result.
        mBundle.putSerializable("SCENE_MODE", Mcf.SceneMode.NORMAL);
        notifyChange();
    }

    /**
     * Reads a standard key, treating an IllegalArgumentException from result.get as an absent
     * value. For example, stored 5000 and new 5000 returns false; new null removes the entry and
     * returns true; absent and null compares null with null and returns false.
     */
    private boolean setIntValue(CaptureResult result, CaptureResult.Key<Integer> key) {
        Integer val;
        try {
            val = result.get(key);
        } catch (IllegalArgumentException e) {
            val = null;
        }

        Integer last = mBundle.containsKey(key.getName()) ? mBundle.getInt(key.getName()) : null;
        if (!Objects.equals(last, val)) {
            if (val == null) {
                mBundle.remove(key.getName());
            } else {
                mBundle.putInt(key.getName(), val);
            }
            return true;
        }

        return false;
    }

    /**
     * Same compare-and-store rule as above, but the value comes from the custom key's getValue for
     * the current camera id, with no exception handling here.
     */
    private boolean setIntValue(CaptureResult result, CustomKeyHelper.CaptureResultKey<Integer> key) {
        Integer val;
        val = key.getValue(SettingsManager.getCurrentCameraId(), result);

        Integer last = mBundle.containsKey(key.getName()) ? mBundle.getInt(key.getName()) : null;
        if (!Objects.equals(last, val)) {
            if (val == null) {
                mBundle.remove(key.getName());
            } else {
                mBundle.putInt(key.getName(), val);
            }
            return true;
        }

        return false;
    }

    private boolean setFloatValue(CaptureResult result, CaptureResult.Key<Float> key) {
        Float val;
        try {
            val = result.get(key);
        } catch (IllegalArgumentException e) {
            val = null;
        }

        // Comparison uses Float.equals, so an unchanged reading such as 1.5f against 1.5f reports
        // no change.
        Float last = mBundle.containsKey(key.getName()) ? mBundle.getFloat(key.getName()) : null;
        if (!Objects.equals(last, val)) {
            if (val == null) {
                mBundle.remove(key.getName());
            } else {
                mBundle.putFloat(key.getName(), val);
            }
            return true;
        }

        return false;
    }

    private boolean setFloatValue(CaptureResult result, CustomKeyHelper.CaptureResultKey<Float> key) {
        Float val;
        val = key.getValue(SettingsManager.getCurrentCameraId(), result);

        Float last = mBundle.containsKey(key.getName()) ? mBundle.getFloat(key.getName()) : null;
        if (!Objects.equals(last, val)) {
            if (val == null) {
                mBundle.remove(key.getName());
            } else {
                mBundle.putFloat(key.getName(), val);
            }
            return true;
        }

        return false;
    }

    private boolean setLongValue(CaptureResult result, CaptureResult.Key<Long> key) {
        Long val;
        try {
            val = result.get(key);
        } catch (IllegalArgumentException e) {
            val = null;
        }

        // Exposure time is kept as a long, so it is stored with putLong and read back with getLong
        // to match the key's type.
        Long last = mBundle.containsKey(key.getName()) ? mBundle.getLong(key.getName()) : null;
        if (!Objects.equals(last, val)) {
            if (val == null) {
                mBundle.remove(key.getName());
            } else {
                mBundle.putLong(key.getName(), val);
            }
            return true;
        }

        return false;
    }

    /**
     * The byte array is decoded with the platform default charset and cut at the first NUL
     * character; for example, "imx\0\0" becomes "imx". A null value removes any stored name and
     * counts as a change only if one was there.
     */
    private boolean setStringValue(CaptureResult result, CustomKeyHelper.CaptureResultKey<byte[]> key) {
        byte[] val;
        String result_str;
        val = key.getValue(SettingsManager.getCurrentCameraId(), result);
        if (val != null) {
            result_str = new String(val);
            int end = result_str.indexOf(0);
            if (end >= 0) {
                result_str = result_str.substring(0, end);
            }

            String last = mBundle.getString(key.getName());
            if (!Objects.equals(last, result_str)) {
                mBundle.putString(key.getName(), result_str);
                return true;
            }
        } else if (mBundle.containsKey(key.getName())) {
            mBundle.remove(key.getName());
            return true;
        }

        return false;
    }

    /**
     * Every listener receives the same copy, taken under the lock, so a listener holding it is
     * unaffected by later frames.
     */
    private synchronized void notifyChange() {
        Bundle bundle = new Bundle(mBundle);
        for (EnvInfoListener listener : getListeners()) {
            listener.onUpdate(bundle);
        }

    }
}
