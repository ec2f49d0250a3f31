/*
 * Tracks the time from one shot to the next for each capture session and emits it as an event.
 * startShotToShotSession opens a session, the setters add a mode and an optional KPI time,
 * stopShotToShotSession stamps the end, and addData consumes the record and removes it from the
 * map. SHOTTIME prefers the KPI time over the measured end minus start. The setters return whether
 * the record is complete.
 */
package com.motorola.camera.analytics;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.LongSparseArray;

import com.motorola.camera.ShotType;
import com.motorola.camera.analytics.Attributes.IntegerAttribute;
import com.motorola.camera.analytics.Attributes.iAttribute;

public class ShotToShotEvent extends LogEvent {

    private static final String EVENT_VERSION = "1.8";

    static final iAttribute<Integer> FACING = new IntegerAttribute("FACING");
    static final String SHOTTIME = "SHOTTIME";
    static final String MCFQUEUE = "MCFQUEUE";

    /**
     * Fields set to -1 mean not yet set; a Record is complete once it has an end time and a
     * non-empty mode.
     */
    private static class Record {
        long mStartTime = -1;
        long mEndTime = -1;
        long mKpiTime = -1;
        String mMode;
        int mMcfQueue;
        long mSessionSeqId;
    }

    private LongSparseArray<Record> mSessionMap = new LongSparseArray<Record>();

    @Override
    AnalyticsService.EventType getEventType() {
        return AnalyticsService.EventType.SHOT_TO_SHOT;
    }

    @Override
    void addData(SynchronizedBundle data, Bundle output, Object extras) {
        Long sessionId = (Long) extras;
        Record record = mSessionMap.get(sessionId);
        // Removing the record means each session is reported once; a second report for the same id
        // falls back to defaults.
        mSessionMap.remove(sessionId);
        if (record == null) {
            Log.e(TAG, "Invalid session:" + sessionId + " using default data");
            // A default record gives a null MODE and a SHOTTIME of -1 - (-1) = 0.
            record = new Record();
        }
        output.putLong("SHOTSEQID", sessionId);
        output.putString("MODE", record.mMode);
        // E.g. a start of 1000 and an end of 1450 give 450 ms unless a KPI time was set.
        output.putLong(SHOTTIME,
                (record.mKpiTime != -1) ? record.mKpiTime : record.mEndTime - record.mStartTime);
        output.putInt(MCFQUEUE, record.mMcfQueue);
        FACING.record(output, getCameraIdForAnalytics());
    }

    public void startShotToShotSession(ShotType shotType, long sessionId, int mcfQueue,
            long sessionSeqId) {
        Record record = new Record();
        record.mStartTime = SystemClock.elapsedRealtime();
        record.mMcfQueue = mcfQueue;
        record.mSessionSeqId = sessionSeqId;
        // SINGLE shots get their mode later through setShotToShotMode; other shot types derive it
        // here from the shot type.
        if (shotType != ShotType.SINGLE) {
            record.mMode = getCaptureMode(shotType);
        }
        // A repeated session id replaces the earlier record.
        mSessionMap.put(sessionId, record);
    }

    public boolean stopShotToShotSession(long sessionId) {
        Record record = mSessionMap.get(sessionId);
        record.mEndTime = SystemClock.elapsedRealtime();
        return areRequirementsMet(record);
    }

    /**
     * Returns false for an unknown session; otherwise it returns whether the record is now
     * complete.
     */
    public boolean setShotToShotMode(long sessionId, String mode) {
        Record record = mSessionMap.get(sessionId);
        if (record == null) {
            return false;
        }
        record.mMode = mode;
        return areRequirementsMet(record);
    }

    public void setShotToShotKpi(long sessionId, long kpiTime) {
        Record record = mSessionMap.get(sessionId);
        if (record == null) {
            return;
        }

        // When the event is built, the KPI time replaces the measured duration.
        record.mKpiTime = kpiTime;
    }

    // Returns true once both the end time and the mode are set
    public boolean areRequirementsMet(Record record) {
        return record.mEndTime != -1 && record.mMode != null && !record.mMode.isEmpty();
    }

    @Override
    protected long getSessionSeqId(SynchronizedBundle data, Object extras) {
        Long sessionId = (Long) extras;
        return mSessionMap.get(sessionId).mSessionSeqId;
    }

    @Override
    String getEventVersion() {
        return EVENT_VERSION;
    }
}
