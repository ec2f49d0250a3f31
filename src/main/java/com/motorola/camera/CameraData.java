/*
 * Holds the metadata of one captured image or video in a single SynchronizedBundle keyed by the
 * string constants, so every constructor, getter and outside writer shares one map. The base
 * constructor stores the data type, file name and uri, plus an id parsed from the uri. The other
 * constructors chain through it and then add extras, a date taken or an error case. Keys such as
 * ORIENTATION, SEQ_ID, PROCESSING_URI and THUMB_DATA are only read here, so they reach the bundle
 * through extras or getBundle.
 */
package com.motorola.camera;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

import com.motorola.camera.analytics.SynchronizedBundle;
import com.motorola.camera.background.common.TaskId;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;

public class CameraData {
    public static final String DATA_TYPE = "DATE_TYPE";
    public static final String DATE_TAKEN = "DATE_TAKEN";
    public static final String FILE_NAME = "FILE_NAME";
    public static final int INSERT_MEDIA_STORE = 2;
    public static final String PROCESSING_URI = "PROCESSING_URI";
    public static final String SEQ_ID = "SEQ_ID";
    public static final String THUMB_DATA = "THUMB_DATA";
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final String URI = "URI";
    public static final int WRITE_JPEG = 1;
    public static final String ID = "ID";
    public static final String ORIENTATION = "ORIENTATION";
    public static final String ERROR_CASE = "ERROR_CASE";
    public static final String TASK_ID = "TASK_ID";
    public static final String BEST_SHOT = "BEST_SHOT";

    /**
     * The only store for every value; getters read it on each call, so a change made through
     * getBundle shows up in them at once.
     */
    private final SynchronizedBundle mBundle;

    public CameraData(Uri uri, String fileName, int dataType) {
        mBundle = new SynchronizedBundle();
        mBundle.putInt(DATA_TYPE, dataType);
        mBundle.putString(FILE_NAME, fileName);
        if (uri != null) {
            mBundle.putLong(ID, ContentUris.parseId(uri));
        }
        // URI is stored even when null, so getUri and the ID lookup stay consistent with what was
        // passed in.
        mBundle.putParcelable(URI, uri);
    }

    public CameraData(Uri uri, String fileName, int dataType, Bundle extras) {
        this(uri, fileName, dataType);
        // Extras are merged after the base fields, which is how keys that no constructor sets,
        // such as ORIENTATION or THUMB_DATA, get in.
        mBundle.putAll(extras);
    }

    public CameraData(Uri uri, String fileName, long dateTaken, int dataType) {
        this(uri, fileName, dataType);
        mBundle.putLong(DATE_TAKEN, dateTaken);
    }

    public CameraData(Uri uri, String fileName, int dataType, Bundle extras, int erroCase) {
        // Chains through the extras constructor, so the error code is written after the extras are
        // merged.
        this(uri, fileName, dataType, extras);
        mBundle.putInt(ERROR_CASE, erroCase);
    }

    public int getDataType() {
        return mBundle.getInt(DATA_TYPE);
    }

    public int getErrorCase() {
        return mBundle.getInt(ERROR_CASE);
    }

    public long getId() {
        return mBundle.getLong(ID);
    }

    public String getFileName() {
        return mBundle.getString(FILE_NAME);
    }

    public long getDateTaken() {
        return mBundle.getLong(DATE_TAKEN);
    }

    public int getOrientation() {
        return mBundle.getInt(ORIENTATION);
    }

    public Uri getUri() {
        return mBundle.getParcelable(URI);
    }

    public SequenceIdentifier getSequenceId() {
        return mBundle.getParcelable(SEQ_ID);
    }

    /**
     * Hands out the live bundle itself; writes through it, such as setting SEQ_ID, change what
     * this object's getters return.
     */
    public SynchronizedBundle getBundle() {
        return mBundle;
    }

    public boolean isProcessingUri() {
        return mBundle.getBoolean(PROCESSING_URI);
    }

    @Nullable
    public byte[] getThumbData() {
        return mBundle.getByteArray(THUMB_DATA);
    }

    public TaskId getTaskID(){
        return mBundle.getParcelable(TASK_ID);
    }

    public void setTaskID(TaskId taskId) {
        mBundle.putParcelable(TASK_ID, taskId);
    }

    /**
     * True only once a TaskId has been stored, either by setTaskID or by a TASK_ID entry in the
     * extras.
     */
    public boolean isBackgroundServiceJob() {
        return getTaskID() != null;
    }

    public ResultReceiver getResultReceiver(){
        // This key has no constant here; the receiver is present only if it was supplied through
        // extras or getBundle.
        return mBundle.getParcelable("SAVE_HANDLER_CALLBACK");
    }

    @Override
    public String toString() {
        return "CameraData(" + mBundle +")";
    }

}
