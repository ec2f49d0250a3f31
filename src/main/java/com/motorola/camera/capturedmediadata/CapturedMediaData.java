/*
 * Common base for captured photos and videos: it holds the capture record that the getters read
 * date, GPS location, orientation, shot type and capture mode from, plus the URI assigned once the
 * media is stored and a flag for whether the capture was logged.
 */
package com.motorola.camera.capturedmediadata;

import android.location.Location;
import android.net.Uri;

import com.motorola.camera.ShotType;
import com.motorola.camera.fsm.camera.record.CaptureRecord;

@SuppressWarnings("PMD.DataClass")
public abstract class CapturedMediaData {
    /**
     * The constructor argument replaces this initializer, so the getters depend on subclasses
     * passing a non-null record.
     */
    private CaptureRecord mCaptureRecord        = CaptureRecord.EMPTY;
    private Uri mStoredUri;
    private boolean mCaptureLogged;

    protected CapturedMediaData(final CaptureRecord captureRecord) {
        mCaptureRecord = captureRecord;
    }

    public long getDate() {
        return mCaptureRecord.mCaptureTime;
    }

    public Uri getStoredUri() {
        return mStoredUri;
    }

    public Location getGpsLocation() {
        return mCaptureRecord.mGpsLocation;
    }

    public int getOrientation() {
        return mCaptureRecord.mOrientation;
    }

    public ShotType getShotType() {
        return mCaptureRecord.mShotType;
    }

    public int getCaptureMode() {
        return mCaptureRecord.mCaptureMode;
    }

    public CaptureRecord getCaptureRecord() {
        return mCaptureRecord;
    }

    /**
     * Stays null until set; CapturedImageMediaData.processExif reads it when it has no bytes.
     */
    public void setStoredUri(final Uri storedUri) {
        mStoredUri = storedUri;
    }

    public void setCaptureLogged(final boolean captureLogged) {
        mCaptureLogged = captureLogged;
    }

    public boolean isCaptureLogged() {
        return mCaptureLogged;
    }

    @Override
    public String toString() {
        return "CapturedMediaData" + "{" +
                "mCaptureRecord=" + mCaptureRecord +
                ", mStoredUri=" + mStoredUri +
                ", mCaptureLogged=" + mCaptureLogged +
                '}';
    }
}
