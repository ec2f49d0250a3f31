/*
 * Records one set of camera-module calibration readings per camera, taken from a captured photo's
 * maker-note metadata, into the instrument report database. Each capture goes through
 * setMediaMetaData. It notes which camera took the shot. Unless that camera's static flag shows
 * its rows were already written, it starts a background thread whose UpdateDBRunnable asks checkDB
 * whether rows are needed and then replaces them in writeToDB. The flags are static and volatile,
 * so all instances and background threads share them, and the build fingerprint kept in debug
 * preferences decides at construction whether the stored rows are kept. As a listener for the
 * debug UI state, the class snapshots three calibration settings on entry; on exit, if any
 * changed, it wipes every calibration row and resets the flags so the next capture on each camera
 * writes fresh rows.
 */
package com.motorola.camera.instrumentreport;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.photometadata.MotMakerNotesParser;
import com.motorola.camera.photometadata.PhotoMetadata;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Instances hold only the three settings snapshots used by the debug UI comparison. Everything
 * else the class reads or writes is static, so a capture handled by one instance sees flags set by
 * threads started from another.
 */
public class CalibrationData extends StateChangeListener {
    /**
     * Starts true. Until a constructor finds the stored fingerprint equal to the current build,
     * or checkDB performs its wipe and clears it, every capture clears both per-camera flags, and
     * the next checkDB wipes and rewrites all calibration rows.
     */
    private static volatile boolean mBuildUpdated = true;
    /**
     * Value of each calibration setting when the debug UI was last entered. It stays null until
     * the first entry, and checkSettingsChange treats a null snapshot as unchanged.
     */
    private String mAwb = null;
    private String mAf = null;
    private String mLsc = null;

    /**
     * Selects the calibration rows, those whose calibrationkeytype matches the bound argument ("1"
     * from groupDBquery), and groups them by keytype. That gives at most one row per camera tag,
     * and checkDB reads column 0, the keytype, to learn which cameras already have rows.
     */
    private static final String CALIBRATION_GROUP_RAWQUERY = "select keytype, calbrtnvalue, _id "
            + "from events WHERE calibrationkeytype =? group by keytype";
    private static final String COLLECTION_RAWQUERY = "select keytag from events "
            + "WHERE keytype = ? ";
    /**
     * Camera tags stored in the keytype column of every row one capture writes. Both the
     * per-camera delete in writeToDB and the match in checkDB compare against them.
     */
    private static final String BACK_CAM_TAG = "CalibrationBackCam";
    private static final String FRONT_CAM_TAG = "CalibrationFrontCam";
    /**
     * Set only after writeToDB's bulk insert for that camera returns. While a flag is set,
     * setMediaMetaData starts no thread for captures on that camera; a build change or a settings
     * change clears both.
     */
    private static volatile boolean mOneTimeCalibrationUpdatedBack = false;
    private static volatile boolean mOneTimeCalibrationUpdatedFront = false;
    /**
     * Camera of the most recent capture. Each background writer copies it when created to choose
     * the tag and the flag to set.
     */
    private static volatile boolean mFrontCamUsed = false;

    private static final String TAG = "CalibrationData";

    /**
     * Each label is stored as-is in the keytag column and names the reading held in that row's
     * calbrtnvalue.
     */
    private static final String LABEL_SENSOR_NAME = "SENSOR_NAME";
    private static final String LABEL_CAL_MNF_STATUS = "MNF Calibration Status";
    private static final String LABEL_CAL_AWB_STATUS = "AWB Calibration Status";
    private static final String LABEL_CAL_AF_STATUS = "AF Calibration Status";
    private static final String LABEL_CAL_LS_STATUS = "LS Calibration Status";
    private static final String LABEL_CAL_PDAF_STATUS = "PDAF Calibration Status";
    private static final String LABEL_CAL_DUAL_STATUS = "DUAL Calibration Status";
    private static final String LABEL_CAL_VERSION = "CAL_VERSION";
    private static final String LABEL_OTP_MANUFACTURE_ID = "MANUFACTURE_ID";
    private static final String LABEL_OTP_MANUFACTURE_DATE = "MANUFACTURE_DATE";
    private static final String LABEL_OTP_MANUFACTURE_LINE = "MANUFACTURE_LINE";
    private static final String LABEL_OTP_SENSOR_SERIAL_NUM = "SENSOR_SERIAL_NUM";
    private static final String LABEL_OTP_MOT_PART_NUM = "MOT_PART_NUM";
    private static final String LABEL_OTP_LENS_ID = "LENS_ID";
    private static final String LABEL_OTP_FACTORY_ID = "FACTORY_ID";
    private static final String LABEL_OTP_IR_FILTER = "IR_FILTER";
    private static final String LABEL_CAL_CIE_LIL_X_SOURCE_1 = "CIE_LIL_X_SOURCE_1";
    private static final String LABEL_CAL_CIE_LIL_Y_SOURCE_1 = "CIE_LIL_Y_SOURCE_1";
    private static final String LABEL_CAL_CIE_BIG_Y_SOURCE_1 = "CIE_BIG_Y_SOURCE_1";
    private static final String LABEL_CAL_AWB_SOURCE_1_R = "AWB_SOURCE_1_R";
    private static final String LABEL_CAL_AWB_SOURCE_1_GR = "AWB_SOURCE_1_Gr";
    private static final String LABEL_CAL_AWB_SOURCE_1_GB = "AWB_SOURCE_1_Gb";
    private static final String LABEL_CAL_AWB_SOURCE_1_B = "AWB_SOURCE_1_B";
    private static final String LABEL_CAL_AWB_SOURCE_1_GOLDEN_R = "AWB_SOURCE_1_GOLDEN_R";
    private static final String LABEL_CAL_AWB_SOURCE_1_GOLDEN_GR = "AWB_SOURCE_1_GOLDEN_Gr";
    private static final String LABEL_CAL_AWB_SOURCE_1_GOLDEN_GB = "AWB_SOURCE_1_GOLDEN_Gb";
    private static final String LABEL_CAL_AWB_SOURCE_1_GOLDEN_B = "AWB_SOURCE_1_GOLDEN_B";
    private static final String LABEL_CAL_BLACK_LEVEL_R = "BLACK_LEVEL_R";
    private static final String LABEL_CAL_BLACK_LEVEL_GR = "BLACK_LEVEL_Gr";
    private static final String LABEL_CAL_BLACK_LEVEL_GB = "BLACK_LEVEL_Gb";
    private static final String LABEL_CAL_BLACK_LEVEL_B = "BLACK_LEVEL_B";
    private static final String LABEL_CAL_AWB_SOURCE_1_RG = "AWB_SOURCE_1_RG";
    private static final String LABEL_CAL_AWB_SOURCE_1_BG = "AWB_SOURCE_1_BG";
    private static final String LABEL_CAL_AWB_SOURCE_1_GRGB = "AWB_SOURCE_1_GRGB";
    private static final String LABEL_ACTUATOR_CAL_VER = "AF_CAL_VER";
    private static final String LABEL_ACTUATOR_HW_REV = "AF_HW_REV";
    private static final String LABEL_ACTUATOR_INF_DAC = "AF_INF_DAC";
    private static final String LABEL_ACTUATOR_MACRO_DAC = "AF_MACRO_DAC";
    private static final String LABEL_ACTUATOR_INF_DAC_ORG = "AF_INF_DAC_ORG";
    private static final String LABEL_ACTUATOR_MACRO_DAC_ORG= "AF_MACRO_DAC_ORG";
    private static final String LABEL_ACTUATOR_ACTUATOR_ID = "AF_ACTUATOR_ID";
    private static final String LABEL_CAL_CALSTATUS = "CALSTATUS";
    private static final String LABEL_CAL_COLOR_ENABLED = "COLOR_ENABLED";
    private static final String LABEL_CAL_ROLLOFF_ENABLED = "ROLLOFF_ENABLED";
    private static final String LABEL_AF_CAL_INFO_VALID = "AF_CAL_INFO_VALID";
    private static final String LABEL_CAL_CHECK_CIE_OTP = "CHECK_CIE_OTP";
    private static final String LABEL_CAL_CHECK_AWB_OTP = "CHECK_AWB_OTP";

    /**
     * Text stored for status readings by getCalibrationString. The parse-error string is also what
     * all three converters return when a reading is not an integer.
     */
    private static final String CALIBRATION_STATUS_NO_ERRORS = "No Errors";
    private static final String CALIBRATION_STATUS_INVALID = "Invalid/CRC Error";
    private static final String CALIBRATION_STATUS_LIMIT = "Limit Failure";
    private static final String CALIBRATION_STATUS_PARSE_ERROR = "Parse Error";
    /**
     * Debug-preferences key under which writeToDB saves Build.FINGERPRINT and the constructor
     * reads it back.
     */
    private static String CALIBRATION_BUILD_STRING = "CALIBRATION_BUILD_STRING";
    /**
     * Set true whenever the current capture's camera has no completed write. writeToDB checks it
     * before writing anything, and the constructor reads the stored fingerprint only while it is
     * set.
     */
    private static volatile boolean mOneTimeCalibrationNotUpdated = true;
    /**
     * Tables that turn old-format integer codes into text: mCalibrationMap for the enable and
     * valid readings, mCalibrationStatusMap for CALSTATUS. A code with no entry yields null, so
     * that reading adds no row.
     */
    private static final SparseArray<String> mCalibrationMap;
    private static final SparseArray<String> mCalibrationStatusMap;

    static {
        mCalibrationMap = new SparseArray<String>();
        mCalibrationStatusMap = new SparseArray<String>();
        mCalibrationMap.put(0, "CLASS");
        mCalibrationMap.put(1, "UNIT");

        mCalibrationStatusMap.put(0, "Not Supported");
        mCalibrationStatusMap.put(1, "Valid. Being used");
        mCalibrationStatusMap.put(2, "Valid Placeholder");
        mCalibrationStatusMap.put(3, "Missing");
        mCalibrationStatusMap.put(4, "Module mismatch");
        mCalibrationStatusMap.put(5, "Corrupt");
        mCalibrationStatusMap.put(6, "Invalid");
        mCalibrationStatusMap.put(7, "File failed");
        mCalibrationStatusMap.put(8, "CRC data failed");
        mCalibrationStatusMap.put(9, "RG ratio failed");
        mCalibrationStatusMap.put(10, "BG ratio failed");
        mCalibrationStatusMap.put(11, "Temprature check failed");
        mCalibrationStatusMap.put(12, "Forced to Class");
    }

    /**
     * In a fresh process, where the not-updated flag starts true, compares the fingerprint saved
     * by the last write with the running build. A match clears mBuildUpdated, so the stored rows
     * are kept and checkDB writes only for a camera that has none. A mismatch, or absent
     * preferences, leaves mBuildUpdated true, so the next checkDB wipes all calibration rows
     * first.
     */
    public CalibrationData() {
        if(isOneTimeCalibrationNotUpdated()) {
            SharedPreferences debugPrefs = CameraApp.getInstance()
                    .getDebugReportPreferences();
            if (debugPrefs != null) {
                String buildString = debugPrefs.
                        getString(CALIBRATION_BUILD_STRING, "");
                if(buildString.equals(Build.FINGERPRINT)){
                    setBuildUpdated(false);
                }
            }
        }
    }

    /**
     * Plain accessors for the shared static flags. Every read and write goes through the volatile
     * fields, so background threads see each other's updates.
     */
    private static boolean isOneTimeCalibrationUpdatedBack() {
        return mOneTimeCalibrationUpdatedBack;
    }

    private static void setOneTimeCalibrationUpdatedBack(boolean isUpdated) {
        mOneTimeCalibrationUpdatedBack = isUpdated;
    }

    private static boolean isOneTimeCalibrationUpdatedFront() {
        return mOneTimeCalibrationUpdatedFront;
    }

    private static void setOneTimeCalibrationUpdatedFront(boolean isUpdated) {
        mOneTimeCalibrationUpdatedFront = isUpdated;
    }

    private static boolean isFrontCamUsed() {
        return mFrontCamUsed;
    }

    private static void setFrontCamUsed(boolean isFrontCamUsed) {
        mFrontCamUsed = isFrontCamUsed;
    }

    private static boolean isOneTimeCalibrationNotUpdated() {
        return mOneTimeCalibrationNotUpdated;
    }

    private static void setOneTimeCalibrationNotUpdated(boolean isNotUpdated) {
        mOneTimeCalibrationNotUpdated = isNotUpdated;
    }

    private static boolean isBuildUpdated(){ return mBuildUpdated; }

    private static void setBuildUpdated(boolean isBuildUpdated){
        mBuildUpdated = isBuildUpdated;
    }

    /**
     * Compares the snapshot taken on entering the debug UI with the current settings and returns
     * early when all three match or were never snapshotted. Example: mAwb was "x" and the setting
     * is now "y", so the first clause is false and the wipe runs.
     */
    private void checkSettingsChange(){

        String awbSetting = SettingsManager.get(
                SettingsManager.AWB_CALIBRATION).getValue();
        String afSetting = SettingsManager.get(
                SettingsManager.AF_CALIBRATION).getValue();
        String lscSetting = SettingsManager.get(
                SettingsManager.LENS_SHADING_CALIBRATION).getValue();

        if((mAwb == null || mAwb.contentEquals(awbSetting)) &&
                (mAf == null || mAf.contentEquals(afSetting)) &&
                (mLsc ==null || mLsc.contentEquals(lscSetting))){
            return;
        }
        if(Util.DEBUG){
            Log.d(TAG," settings changed");
        }
        // Deletes all calibration rows for both cameras at once. Setting mBuildUpdated makes the
        // next checkDB wipe again before it writes, and clearing the camera flags lets the next
        // capture on each camera start a write.
        groupDBquery(true);
        setBuildUpdated(true);
        setOneTimeCalibrationUpdatedBack(false);
        setOneTimeCalibrationUpdatedFront(false);
        setOneTimeCalibrationNotUpdated(true);
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return Collections.singletonList(DebugUiState.DEBUG_UI_KEY);
    }

    /**
     * Synchronized on the instance, so the snapshot taken on entry and the comparison on exit
     * never interleave for this listener. Entry records the three setting values; exit hands the
     * decision to wipe to checkSettingsChange.
     */
    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        if(event.isEntering(DebugUiState.DEBUG_UI_KEY)){
            mAwb = SettingsManager.get(
                    SettingsManager.AWB_CALIBRATION).getValue();
            mAf = SettingsManager.get(
                    SettingsManager.AF_CALIBRATION).getValue();
            mLsc = SettingsManager.get(
                    SettingsManager.LENS_SHADING_CALIBRATION).getValue();
            if(Util.DEBUG){
                Log.d(TAG,"mAwb:"+mAwb+", mAf:"+mAf+", mLsc:"+mLsc);
            }

        }else if(event.isExiting(DebugUiState.DEBUG_UI_KEY)){
            checkSettingsChange();
        }

    }

    /**
     * With isDeleteOperation false, runs the grouped calibration query and returns its cursor,
     * which the caller owns and must close, as checkDB does. With it true, deletes every row whose
     * calibrationkeytype equals "1" and returns null. The same one-element argument array serves
     * as both the query's and the delete's arguments.
     */
    private Cursor groupDBquery(Boolean isDeleteOperation){
        Cursor cursor = null;
        Bundle query = new Bundle();
        String[] selectionArgs = new String[]
                {   "1"};
        query.putString("RAW_SQL", CALIBRATION_GROUP_RAWQUERY);
        query.putStringArray("SELECTION_ARGS", selectionArgs);

        if (isDeleteOperation) {
            query.putString("WHERE_CLAUSE",
                    "calibrationkeytype = ?");
            query.putStringArray("WHERE_ARGS",
                    selectionArgs);
            InstrumentReportDBAccessor.getInstance().deleteData(query);
            if(Util.DEBUG){
                Log.d(TAG,"Deleted the Calibration data");
            }
        } else {
            cursor = InstrumentReportDBAccessor.getInstance().rawQueryData(query);
        }
        return cursor;
    }

    /**
     * Called once per capture; starts a background write when the capturing camera has no recorded
     * write.
     */
    public void  setMediaMetaData(CapturedImageMediaData capturedImageMediaData){
        // Recorded first because the UpdateDBRunnable built below copies this value in its
        // constructor.
        setFrontCamUsed(capturedImageMediaData.isFrontCamera());
        // While a build or settings change is pending, every capture clears both camera flags, so
        // either camera's next capture is sent to the database.
        if(isBuildUpdated()){
            setOneTimeCalibrationUpdatedBack(false);
            setOneTimeCalibrationUpdatedFront(false);
            setOneTimeCalibrationNotUpdated(true);
        }
        // The condition reduces to the current camera's own flag. For a front capture the first
        // clause is true and the second is the front flag; for a back capture the second clause is
        // true and the first is the back flag. Example: a front capture with the front flag false
        // takes the else branch and starts a thread.
        if((isOneTimeCalibrationUpdatedBack() || isFrontCamUsed()) &&
                (isOneTimeCalibrationUpdatedFront() || !isFrontCamUsed())) {
            setOneTimeCalibrationNotUpdated(false);
        } else {
            setOneTimeCalibrationNotUpdated(true);
            if (isOneTimeCalibrationNotUpdated() && capturedImageMediaData!=null) {
                PhotoMetadata meta = capturedImageMediaData.getMetadata();
                if (meta != null) {
                    // The database work runs off the caller's thread. Two quick captures on one
                    // camera can each start a thread, because the flag is set only after the
                    // insert. The class lock in run makes the second thread's checkDB see the
                    // first's rows and skip. Without metadata nothing is written, and the next
                    // capture tries again because the flag is still clear.
                    Thread updateDBThread = new Thread(new UpdateDBRunnable(meta));
                    updateDBThread.setName("calibration");
                    updateDBThread.start();
                }
            }
        }
    }

    /**
     * Carries one capture's metadata to the background thread. run writes only when checkDB
     * reports no rows for its capture's camera, or after a wipe.
     */
    private class UpdateDBRunnable implements Runnable {

        private final PhotoMetadata mMetaData;
        /**
         * Copied at construction, so a later capture that changes mFrontCamUsed before this thread
         * runs does not change which tag or flag this write uses.
         */
        private final boolean mFrontCam;

        private UpdateDBRunnable(final PhotoMetadata metadata) {
            mMetaData = metadata;
            mFrontCam = isFrontCamUsed();
        }

        /**
         * Every runnable locks the class object, so one runnable finishes its check and write,
         * including checkDB's build wipe, before another starts.
         */
        @Override
        public void run() {
            synchronized (CalibrationData.class) {
                if(checkDB(mFrontCam)) {
                    writeToDB();
                }
            }
        }

        /**
         * Replaces this camera's rows. It saves the fingerprint, deletes the rows for this
         * keytype, reads each maker-note reading and converts the status codes to text. It then
         * bulk-inserts one row per non-null value and sets this camera's flag.
         */
        private void writeToDB(){
            Bundle query = new Bundle();
            String keyType = mFrontCam ? FRONT_CAM_TAG : BACK_CAM_TAG;
            String[] selectionArgs = new String[]
                    { keyType};
            query.putString("RAW_SQL", COLLECTION_RAWQUERY);
            query.putStringArray("SELECTION_ARGS", selectionArgs);
            // The shared flag can be cleared between thread start and this point by a later
            // capture whose camera already has rows. Example: the back flag is set, a front thread
            // starts, then a back capture arrives and clears the flag. The front thread then
            // writes nothing, and the front flag stays clear for the next front capture.
            if (CalibrationData.isOneTimeCalibrationNotUpdated()) {

                // Saving the fingerprint lets a later process on the same build keep these rows,
                // because the constructor then clears mBuildUpdated. apply queues the disk write
                // and does not block this thread.
                SharedPreferences debugPrefs = CameraApp.getInstance()
                        .getDebugReportPreferences();
                if (debugPrefs != null) {
                    SharedPreferences.Editor editor = debugPrefs.edit();
                    editor.putString(CALIBRATION_BUILD_STRING, Build.FINGERPRINT);
                    editor.apply();
                }
                // Removes any rows already carrying this keytype, so rows from an earlier write
                // for this camera are not kept alongside the new set.
                query.putString("WHERE_CLAUSE",
                        "keytype = ?");
                query.putStringArray("WHERE_ARGS",
                        selectionArgs);

                int row = InstrumentReportDBAccessor.getInstance().deleteData(query);
                if (Util.VERBOSE) {
                    Log.v(TAG,"Calibration data deleted rows = "+row);
                }

                // One ContentValues per reading. A reading whose getter or converter returns null
                // adds no row, so the number of rows varies with the metadata present.
                ArrayList<ContentValues> bulkValues = new ArrayList<ContentValues>();

                String sensorName = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_SENSOR_NAME);
                fillContentValues(sensorName,
                        bulkValues,keyType,LABEL_SENSOR_NAME, sensorName, true);

                // Status readings go through getCalibrationString. For example, "0" is stored as
                // "No Errors", "1" as "Invalid/CRC Error", "3" as "Limit Failure", and a negative
                // code adds no row.
                String mnfStatus = getCalibrationString(mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_MNF_STATUS));
                fillContentValues(mnfStatus,
                        bulkValues,keyType,LABEL_CAL_MNF_STATUS, mnfStatus,true);

                String awbStatus = getCalibrationString(mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_AWB_STATUS));
                fillContentValues(awbStatus,
                        bulkValues, keyType,LABEL_CAL_AWB_STATUS, awbStatus,true);

                String afStatus = getCalibrationString(mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_AF_STATUS));
                fillContentValues(afStatus,
                        bulkValues,keyType,LABEL_CAL_AF_STATUS, afStatus, true);

                String lsStatus = getCalibrationString(mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_LS_STATUS));
                fillContentValues(lsStatus,
                        bulkValues,keyType,LABEL_CAL_LS_STATUS, lsStatus, true);

                String pdafStatus = getCalibrationString(mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_PDAF_STATUS));
                fillContentValues(pdafStatus,
                        bulkValues,keyType,LABEL_CAL_PDAF_STATUS,pdafStatus, true);

                String dualStatus = getCalibrationString(mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_DUAL_STATUS));
                fillContentValues(dualStatus,
                        bulkValues,keyType, LABEL_CAL_DUAL_STATUS, dualStatus, true);

                // Version, OTP, CIE, AWB, black-level and actuator readings are stored exactly as
                // the metadata returns them, with no conversion.
                String calVer = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_VERSION);
                fillContentValues(calVer,
                        bulkValues,keyType, LABEL_CAL_VERSION, calVer, true);

                String manufactureId = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_OTP_MANUFACTURE_ID);
                fillContentValues(manufactureId,
                        bulkValues,keyType, LABEL_OTP_MANUFACTURE_ID, manufactureId, true);

                String manufactureDate = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_OTP_MANUFACTURE_DATE);
                fillContentValues(manufactureDate,
                        bulkValues,keyType, LABEL_OTP_MANUFACTURE_DATE,manufactureDate, true);

                String manufactureLine = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_OTP_MANUFACTURE_LINE);
                fillContentValues(manufactureLine,
                        bulkValues,keyType, LABEL_OTP_MANUFACTURE_LINE, manufactureLine, true);

                String serialNum = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_OTP_SENSOR_SERIAL_NUM);
                fillContentValues(serialNum,
                        bulkValues,keyType, LABEL_OTP_SENSOR_SERIAL_NUM, serialNum, true);

                String motPartNum = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_OTP_MOT_PART_NUM);
                fillContentValues(motPartNum,
                        bulkValues,keyType, LABEL_OTP_MOT_PART_NUM, motPartNum, true);

                String lensId = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_OTP_LENS_ID);
                fillContentValues(lensId,
                        bulkValues,keyType, LABEL_OTP_LENS_ID, lensId , true);

                String factoryId = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_OTP_FACTORY_ID);
                fillContentValues(factoryId,
                        bulkValues,keyType, LABEL_OTP_FACTORY_ID,factoryId , true);

                String irFilter = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_OTP_IR_FILTER);
                fillContentValues(irFilter,
                        bulkValues,keyType, LABEL_OTP_IR_FILTER, irFilter,true);

                String cieLilX = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_CIE_LIL_X_SOURCE_1);
                fillContentValues(cieLilX,
                        bulkValues,keyType, LABEL_CAL_CIE_LIL_X_SOURCE_1, cieLilX, true);

                String cieLilY = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_CIE_LIL_Y_SOURCE_1);
                fillContentValues(cieLilY,
                        bulkValues,keyType, LABEL_CAL_CIE_LIL_Y_SOURCE_1, cieLilY, true );

                String cieBigY = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_CIE_BIG_Y_SOURCE_1);
                fillContentValues(cieBigY,
                        bulkValues,keyType, LABEL_CAL_CIE_BIG_Y_SOURCE_1,cieBigY, true);

                String awbSource1R = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_AWB_SOURCE_1_R);
                fillContentValues(awbSource1R,
                        bulkValues,keyType, LABEL_CAL_AWB_SOURCE_1_R,awbSource1R, true);

                String awbSource1GR = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_AWB_SOURCE_1_Gr);
                fillContentValues(awbSource1GR,
                        bulkValues,keyType, LABEL_CAL_AWB_SOURCE_1_GR, awbSource1GR, true );

                String awbSource1GB = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_AWB_SOURCE_1_Gb);
                fillContentValues(awbSource1GB,
                        bulkValues,keyType, LABEL_CAL_AWB_SOURCE_1_GB,awbSource1GB, true );

                String awbSource1B = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_AWB_SOURCE_1_B);
                fillContentValues(awbSource1B,
                        bulkValues,keyType, LABEL_CAL_AWB_SOURCE_1_B, awbSource1B, true );

                String awbSource1GoldenR = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_AWB_SOURCE_1_GOLDEN_R);
                fillContentValues(awbSource1GoldenR,
                        bulkValues,keyType, LABEL_CAL_AWB_SOURCE_1_GOLDEN_R,
                        awbSource1GoldenR, true );

                String awbSource1GoldenGr = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_AWB_SOURCE_1_GOLDEN_Gr);
                fillContentValues(awbSource1GoldenGr,
                        bulkValues,keyType, LABEL_CAL_AWB_SOURCE_1_GOLDEN_GR,
                        awbSource1GoldenGr, true );

                String awbSource1GoldenGb = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_AWB_SOURCE_1_GOLDEN_Gb);
                fillContentValues(awbSource1GoldenGb,
                        bulkValues,keyType, LABEL_CAL_AWB_SOURCE_1_GOLDEN_GB,
                        awbSource1GoldenGb, true );

                String awbSource1GoldenB = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_AWB_SOURCE_1_GOLDEN_B);
                fillContentValues(awbSource1GoldenB,
                        bulkValues,keyType, LABEL_CAL_AWB_SOURCE_1_GOLDEN_B, awbSource1GoldenB,
                        true );

                String blackLevelR = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_BLACK_LEVEL_R);
                fillContentValues(blackLevelR,
                        bulkValues,keyType, LABEL_CAL_BLACK_LEVEL_R, blackLevelR,true);

                String blackLevelGr = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_BLACK_LEVEL_Gr);
                fillContentValues(blackLevelGr,
                        bulkValues,keyType, LABEL_CAL_BLACK_LEVEL_GR, blackLevelGr,true );

                String blackLevelGb = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_BLACK_LEVEL_Gb);
                fillContentValues(blackLevelGb,
                        bulkValues,keyType, LABEL_CAL_BLACK_LEVEL_GB,blackLevelGb,true );

                String blackLevelB = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_BLACK_LEVEL_B);
                fillContentValues(blackLevelB,
                        bulkValues,keyType, LABEL_CAL_BLACK_LEVEL_B,blackLevelB,true);

                String awbSource1RG = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_AWB_SOURCE_1_RG);
                fillContentValues(awbSource1RG,
                        bulkValues,keyType,LABEL_CAL_AWB_SOURCE_1_RG,awbSource1RG,true);

                String awbSource1BG = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_AWB_SOURCE_1_BG);
                fillContentValues(awbSource1BG,
                        bulkValues,keyType, LABEL_CAL_AWB_SOURCE_1_BG, awbSource1BG, true);

                String awbSource1GRGB= mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_AWB_SOURCE_1_GRGB);
                fillContentValues(awbSource1GRGB,
                        bulkValues,keyType, LABEL_CAL_AWB_SOURCE_1_GRGB, awbSource1GRGB, true);

                String actuatorCalVer = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_ACTUATOR_CAL_VER);
                fillContentValues(actuatorCalVer,
                        bulkValues,keyType,LABEL_ACTUATOR_CAL_VER, actuatorCalVer, true);

                String actuatorHwRev = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_ACTUATOR_HW_REV);
                fillContentValues(actuatorHwRev,
                        bulkValues,keyType, LABEL_ACTUATOR_HW_REV, actuatorHwRev, true);

                String actuatorInfDac = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_ACTUATOR_INF_DAC);
                fillContentValues(actuatorInfDac,
                        bulkValues,keyType, LABEL_ACTUATOR_INF_DAC,actuatorInfDac, true);

                String actuatorMacroDac = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_ACTUATOR_MACRO_DAC);
                fillContentValues(actuatorMacroDac,
                        bulkValues,keyType, LABEL_ACTUATOR_MACRO_DAC, actuatorMacroDac, true);

                String actuatorInfDacOrg =mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_ACTUATOR_INF_DAC_ORG);
                fillContentValues(actuatorInfDacOrg,
                        bulkValues,keyType, LABEL_ACTUATOR_INF_DAC_ORG, actuatorInfDacOrg,
                        true);

                String actuatorMacroDacOrg = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_ACTUATOR_MACRO_DAC_ORG);
                fillContentValues(actuatorMacroDacOrg,
                        bulkValues,keyType, LABEL_ACTUATOR_MACRO_DAC_ORG, actuatorMacroDacOrg,
                        true);

                String actuatorId = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_ACTUATOR_ACTUATOR_ID);
                fillContentValues(actuatorId,
                        bulkValues,keyType, LABEL_ACTUATOR_ACTUATOR_ID, actuatorId, true);

                // CALSTATUS is an old-format code looked up in mCalibrationStatusMap. For example,
                // "4" becomes "Module mismatch", while "13" has no entry, gives null and adds no
                // row.
                String calstatus = getOldCalibrationStatusString(mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_CALSTATUS));
                fillContentValues(calstatus,
                        bulkValues,keyType, LABEL_CAL_CALSTATUS, calstatus, true);

                // The enable and valid readings are old-format codes looked up in mCalibrationMap:
                // "0" becomes "CLASS", "1" becomes "UNIT", and any other integer adds no row.
                String colorEnabled = getOldCalibrationString(mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_COLOR_ENABLED));
                fillContentValues(colorEnabled,
                        bulkValues,keyType, LABEL_CAL_COLOR_ENABLED, colorEnabled, true);

                String rollOffEnabled = getOldCalibrationString(mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_ROLLOFF_ENABLED));
                fillContentValues(rollOffEnabled,
                        bulkValues,keyType, LABEL_CAL_ROLLOFF_ENABLED,rollOffEnabled, true);

                String afInfoValid = getOldCalibrationString(mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_AF_CAL_INFO_VALID));
                fillContentValues(afInfoValid,
                        bulkValues,keyType, LABEL_AF_CAL_INFO_VALID, afInfoValid, true);

                // The CIE and AWB OTP check readings are stored raw, like the measurement readings
                // above.
                String cieOtp = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_CHECK_CIE_OTP);
                fillContentValues(cieOtp,
                        bulkValues,keyType, LABEL_CAL_CHECK_CIE_OTP, cieOtp,true);
                String awbOtp = mMetaData.getMnStringValue(
                        MotMakerNotesParser.Tags.TAG_CAL_CHECK_AWB_OTP);
                fillContentValues(awbOtp,
                        bulkValues,keyType,LABEL_CAL_CHECK_AWB_OTP, awbOtp,true);

                // The flag is set only once the insert returns. From then on setMediaMetaData
                // starts no thread for this camera until a build or settings change clears the
                // flag again.
                InstrumentReportDBAccessor.getInstance().bulkInsert(bulkValues);
                if (mFrontCam) {
                    CalibrationData.setOneTimeCalibrationUpdatedFront(true);
                    if(Util.DEBUG) {
                        Log.d(TAG, "updated the DB for front Camera");
                    }
                } else {
                    CalibrationData.setOneTimeCalibrationUpdatedBack(true);
                    if(Util.DEBUG) {
                        Log.d(TAG, "updated the DB for Back Camera");
                    }
                }
            }
        }
    }

    /**
     * Decides whether a runnable should write for its camera. Example: the rows hold only
     * CalibrationBackCam and frontCam is true, so the loop finds no match and the method returns
     * true.
     */
    private Boolean checkDB(boolean frontCam){
        Cursor cursor = null;
        try {
            // The query runs before the build check, so the cursor exists on every path and the
            // finally block always has something to close.
            cursor = groupDBquery(false);
            // A new build, or a settings change in the debug UI, discards every calibration row
            // for both cameras once and forces a write, whatever the grouped query returned.
            if (isBuildUpdated()) {
                // This wipe happens under the class lock held by run, so it cannot interleave with
                // another runnable's delete and insert.
                groupDBquery(true);
                setBuildUpdated(false);
                return true;
            }
            // A null cursor gives -1, so the loop is skipped and the method falls through to
            // return true.
            int count = (cursor != null) ? cursor.getCount() : -1;
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                // Column 0 is keytype in the grouped query's select list. Each tag appears at most
                // once, so the loop looks at no more rows than there are distinct camera tags.
                String keyTag = cursor.getString(0);
                if (keyTag.equals(BACK_CAM_TAG) && !frontCam) {
                    return false;
                } else if (keyTag.equals(FRONT_CAM_TAG) && frontCam) {
                    return false;
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception;" + e.toString());
        } finally {
            // Runs on every path, including the early returns and the build wipe, so no cursor is
            // left open.
            Util.closeSilently(cursor);
        }
        return true;
    }

    /**
     * A null reading passes through as null. Otherwise the integer is looked up in
     * mCalibrationMap, and a code with no entry gives null from SparseArray.get. A non-integer
     * such as "1.0" gives "Parse Error". The initial "No Errors" is always overwritten, by the
     * lookup or by the catch.
     */
    private String getOldCalibrationString(String bitString){
        if(bitString==null){
            return null;
        }
        String result = CALIBRATION_STATUS_NO_ERRORS;
        try {
            int intValue = Integer.parseInt(bitString);
            result = mCalibrationMap.get(intValue);
        } catch(NumberFormatException e){
            result = CALIBRATION_STATUS_PARSE_ERROR;
        }
        return result;
    }

    /**
     * Same steps as getOldCalibrationString but against mCalibrationStatusMap. For example, "12"
     * gives "Forced to Class", "20" gives null, and "x" gives "Parse Error".
     */
    private String getOldCalibrationStatusString(String bitString){
        if(bitString==null){
            return null;
        }
        String result = CALIBRATION_STATUS_NO_ERRORS;
        try {
            int intValue = Integer.parseInt(bitString);
            result = mCalibrationStatusMap.get(intValue);
        } catch(NumberFormatException e){
            result = CALIBRATION_STATUS_PARSE_ERROR;
        }
        return result;
    }

    /**
     * Maps a status code by range: 0 gives "No Errors", 1 gives "Invalid/CRC Error", and any value
     * of 2 or more gives "Limit Failure". Negative codes give null, so writeToDB adds no row, and
     * text that Integer.parseInt rejects gives "Parse Error".
     */
    private String getCalibrationString(String bitString){
        if(bitString==null){
            return null;
        }
        String result = CALIBRATION_STATUS_NO_ERRORS;
        try {
            int intValue = Integer.parseInt(bitString);
            if(intValue==0){
                return result;
            }
            if(intValue==1){
                result = CALIBRATION_STATUS_INVALID;
            } else if(intValue >= 2){
                result = CALIBRATION_STATUS_LIMIT;
            } else {
                result = null;
            }
        } catch(NumberFormatException e){
            result = CALIBRATION_STATUS_PARSE_ERROR;
        }
        return result;
    }

    /**
     * value decides whether a row is added and calValue is what gets stored; every call in
     * writeToDB passes the same string for both and true for calKeyType. That flag marks the row
     * as calibration data, which groupDBquery selects and deletes by calibrationkeytype.
     */
    private static void fillContentValues(String value, ArrayList<ContentValues>
            bulkValues, String keyType,String keyTag, String calValue, boolean calKeyType) {
        if (value != null) {
            ContentValues values = new ContentValues();
            values.put("keytype", keyType);
            values.put("keytag", keyTag);
            values.put("calbrtnvalue", calValue);
            values.put("calibrationkeytype", calKeyType);
            bulkValues.add(values);
        }
    }
}
