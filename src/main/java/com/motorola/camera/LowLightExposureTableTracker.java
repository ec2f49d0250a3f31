/*
 * Tracks lux index, last exposure and the reported master sensor from capture results, and
 * predicts an exposure time from a per-camera lux-to-exposure table read from a characteristic
 * blob. updateEnvironmentInfo must run first to set the lux index, sensor name and region flag
 * that getExpectedExposureTime reads. Camera ids are resolved by matching the sensor name against
 * the physical ids of the current logical camera. Support flags and parsed tables are cached per
 * resolved id for the object's lifetime.
 */
package com.motorola.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.os.Bundle;

import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class LowLightExposureTableTracker {

    /**
     * Filled only when a match is found, so an unmatched sensor name is searched for again on each
     * call.
     */
    public final HashMap<String, String> mSensorNameToCameraIdMap = new HashMap<>();
    public final HashMap<String, Boolean> mLLSTableSupportPerCameraId = new HashMap<>();
    /**
     * A null value is stored when the characteristic is absent, and containsKey then keeps the
     * blob from being read again.
     */
    public final HashMap<String, TreeMap<Float, Long>> mPerCameraExposureHints =
            new HashMap<>();

    public float mCurrentLuxIdx = 0.0f;
    public float mLastExposureTime = 0.0f;
    /**
     * Hysteresis flag: it changes only when the lux index rises above the upper threshold or falls
     * to or below the lower one.
     */
    public boolean mIsOnLLSTableRegion = false;
    public String mCurrentMasterSensorName = null;

    public static class LLSLuxTableEntry {
        public final float luxIdxThreshold;
        public final long exposureTime;

        public LLSLuxTableEntry(float bottomThreshold, int exposureTime) {
            this.luxIdxThreshold = bottomThreshold;
            // Table exposures are given in microseconds and stored truncated to whole
            // milliseconds, e.g. 33333 becomes 33.
            this.exposureTime = TimeUnit.MILLISECONDS.convert(exposureTime, TimeUnit.MICROSECONDS);
        }
    }

    /**
     * Returns an expected exposure time based on the current sensor's exposure hints table
     * (MOT_LLS_LUX_TABLE) and the current lux index. If the table is not supported or the camera
     * is not on the supported region that the table is applied, return the last available exposure.
     * @return Exposure time in milliseconds.
     */
    public float getExpectedExposureTime() {
        TreeMap<Float, Long> exposureHintsTable;
        final String masterCameraId = getSATCurrentMasterCameraId();
        if (!mPerCameraExposureHints.containsKey(masterCameraId)) {
            byte[] lltableBlob = (byte[]) SettingsManager.getCameraCharacteristic(masterCameraId,
                    CustomKeyHelper.MOT_LLS_LUX_TABLE_KEY);
            exposureHintsTable = extractLuxTableFromBlob(lltableBlob);
            mPerCameraExposureHints.put(masterCameraId, exposureHintsTable);
        }
        exposureHintsTable = mPerCameraExposureHints.get(masterCameraId);
        if (exposureHintsTable == null || !mIsOnLLSTableRegion || exposureHintsTable.isEmpty()) {
            return mLastExposureTime;
        }
        long lowerExposureBound = 0;
        // Walks thresholds from highest down and takes the first one not above the current lux
        // index, i.e. the greatest threshold <= lux. With thresholds {100, 200} and lux 150, key
        // 200 is skipped and 100's exposure is returned.
        NavigableSet<Float> ns = exposureHintsTable.descendingKeySet();
        Iterator<Float> it = ns.iterator();
        boolean isExposureFoundInTable = false;
        while (it.hasNext()) {
            Float key = it.next();
            if (mCurrentLuxIdx >= key) {
                // It is expected that when the lux goes up, the exposure time goes down.
                lowerExposureBound = exposureHintsTable.get(key);
                isExposureFoundInTable = true;
                break;
            }
        }

        // Lux below every threshold falls back to the entry with the lowest threshold.
        if(!isExposureFoundInTable) {
            lowerExposureBound = exposureHintsTable.firstEntry().getValue();
        }
        return lowerExposureBound;
    }

    public final String getSATCurrentMasterCameraId() {
        final String originalCameraId = SettingsManager.getCurrentCameraId();
        // Without a reported master sensor, the current logical camera id is used as is.
        if(mCurrentMasterSensorName == null) {
            return originalCameraId;
        } else {
            if(mSensorNameToCameraIdMap.containsKey(mCurrentMasterSensorName)) {
                return mSensorNameToCameraIdMap.get(mCurrentMasterSensorName);
            }
            // Searches the current camera's physical ids for a matching sensor name. If none
            // matches, the logical id is returned and nothing is cached.
            HashSet<String> possibleMasterSensor = new HashSet<>();
            CameraCharacteristics characteristics =
                    SettingsManager.getCharacteristics(originalCameraId);
            if(characteristics != null) {
                possibleMasterSensor.addAll(characteristics.getPhysicalCameraIds());
            }
            for(String cameraId : possibleMasterSensor) {
                String sensorName = SettingsManager.getCameraSensorName(cameraId, false);
                if(sensorName.equals(mCurrentMasterSensorName)) {
                    mSensorNameToCameraIdMap.put(mCurrentMasterSensorName, cameraId);
                    return cameraId;
                }
            }
        }

        return originalCameraId;
    }

    private TreeMap<Float, Long> extractLuxTableFromBlob(byte[] lltableBlob) {
        if (lltableBlob == null) {
            return null;
        }

        TreeMap<Float, Long> exposureHintsTable = new TreeMap<>();

        ByteBuffer buff = ByteBuffer.wrap(lltableBlob);
        // The blob is read as little-endian pairs of a 4-byte float threshold and a 4-byte int
        // exposure, 8 bytes per entry. A duplicate threshold keeps the later entry, and a length
        // that is not a multiple of 8 makes getFloat or getInt throw BufferUnderflowException.
        buff.order(ByteOrder.LITTLE_ENDIAN);
        while (buff.hasRemaining()) {
            float luxIdxThreshold = buff.getFloat();
            int exposureTime = buff.getInt();

            LLSLuxTableEntry entry = new LLSLuxTableEntry(luxIdxThreshold, exposureTime);
            exposureHintsTable.put(entry.luxIdxThreshold, entry.exposureTime);
        }
        return exposureHintsTable;
    }

    public boolean supportsCharacteristicsExposureHints() {
        final String masterCameraId = getSATCurrentMasterCameraId();
        // Support requires both the table key and the hysteresis key.
        if (!mLLSTableSupportPerCameraId.containsKey(masterCameraId)) {
            CameraCharacteristics cameraCharacteristics = SettingsManager.getCharacteristics(masterCameraId);
            mLLSTableSupportPerCameraId.put(masterCameraId,
                    CustomKeyHelper.MOT_LLS_LUX_TABLE_KEY.isKeySupported(masterCameraId, cameraCharacteristics) &&
                    CustomKeyHelper.MOT_LLS_LUX_HYSTERESIS_KEY.isKeySupported(masterCameraId, cameraCharacteristics));
        }
        Boolean isLLSTableSupported = mLLSTableSupportPerCameraId.get(masterCameraId);
        return isLLSTableSupported != null ? isLLSTableSupported : false;
    }

    public void updateEnvironmentInfo(Bundle params) {
        mCurrentLuxIdx = params.getFloat(CustomKeyHelper.LUX_IDX_KEY.getName());
        long exposureTimeNs = params.getLong(CaptureResult.SENSOR_EXPOSURE_TIME.getName());
        // Exposure arrives in nanoseconds and is truncated to milliseconds, e.g. 16,666,666
        // becomes 16.
        mLastExposureTime = TimeUnit.MILLISECONDS.convert(exposureTimeNs, TimeUnit.NANOSECONDS);
        mCurrentMasterSensorName = params.getString(CustomKeyHelper.MASTER_SENSOR_NAME.getName());

        if (supportsCharacteristicsExposureHints()) {
            float[] luxIndexThreshold = (float[]) SettingsManager.getCameraCharacteristic(
                    getSATCurrentMasterCameraId(), CustomKeyHelper.MOT_LLS_LUX_HYSTERESIS_KEY);
            if (luxIndexThreshold != null) {
                // Enters the region above threshold [1], leaves it at or below threshold [0], and
                // keeps the previous state in between. With {50, 80}: lux 90 sets true, 70 keeps
                // it, and 40 clears it.
                mIsOnLLSTableRegion =
                        mCurrentLuxIdx > luxIndexThreshold[1] ?
                                true :
                                (mCurrentLuxIdx > luxIndexThreshold[0] ?
                                        mIsOnLLSTableRegion :
                                        false);
            } else {
                mIsOnLLSTableRegion = false;
            }
        }
    }
}
