/*
 * Tracks the start, the end and the paused intervals of a recording to compute its effective
 * duration; all timestamps share one unit, -1 means not set, and each pause must be followed by a
 * resume or the end.
 */
package com.motorola.camera.capturedmediadata;

public class RecordingTime {

    private final Long NOT_SET = -1L;

    public double mCaptureRate;

    private long mStartTime;
    private long mPauseTime;
    private long mPauseDuration;
    private long mEndTime;
    private int mPauseCount;
    private long mMaxTime;

    public RecordingTime() {
        mStartTime = NOT_SET;
        mPauseTime = NOT_SET;
        mPauseDuration = 0;
        mEndTime = NOT_SET;
    }
    public RecordingTime(final RecordingTime recTime) {
        mStartTime = recTime.mStartTime;
        mCaptureRate = recTime.mCaptureRate;
        mPauseTime = recTime.mPauseTime;
        mPauseDuration = recTime.mPauseDuration;
        mEndTime = recTime.mEndTime;
        mPauseCount = recTime.mPauseCount;
        mMaxTime = recTime.mMaxTime;
    }

    public double getCaptureRate(){
        return mCaptureRate;
    }

    public long getPauseDuration(){
        return mPauseDuration;
    }

    public long getStartTime(){
        return mStartTime;
    }

    /**
     * Example: start 1000, pause 3000, resume 5000, end 9000 gives a pause total of 2000 and a
     * duration of 9000 - 1000 - 2000 = 6000; the result is 0 if the start or the end is unset.
     */
    public Long getVideoDuration(){
        if(mEndTime != NOT_SET && mStartTime != NOT_SET) {
            long videoDuration = mEndTime - mStartTime - mPauseDuration;
            return videoDuration;
        }
        else {
            return 0L;
        }
    }

    public int getPauseCount() {
        return mPauseCount;
    }

    public void setMaxTime(final long maxTime) {
        mMaxTime = maxTime;
    }

    public long getMaxTime() {
        return mMaxTime;
    }

    public void setEndTime (final Long endTime) {
        mEndTime = endTime;
        // Ending while still paused closes the open pause at the end time, so it counts toward the
        // pause total.
        if (mPauseTime != NOT_SET) {
            setResumeTime(endTime);
        }
    }

    /**
     * Each call counts as a pause, even a repeated one with no resume in between.
     */
    public void setPauseTime(final Long pauseTime) {
        mPauseTime = pauseTime;
        mPauseCount++;
    }

    public void setResumeTime(final Long resumeTime) {
        // Expects a prior setPauseTime; resetting to NOT_SET marks that no pause is open.
        mPauseDuration += (resumeTime - mPauseTime);//store total time paused
        mPauseTime = NOT_SET;
    }

    public void setStartTime(final long startTime) {
        mStartTime = startTime;
    }

    public void setCaptureRate(final double captureRate) {
        mCaptureRate = captureRate;
    }

    @Override
    public String toString() {
        return "RecordingTime{" +
                "mStartTime=" + mStartTime +
                ", mPauseDuration=" + mPauseDuration +
                ", mPauseCount=" + mPauseCount +
                ", mCaptureRate=" + mCaptureRate + 
                ", mEndTime=" + mEndTime +
                ", duration=" + getVideoDuration() +
                '}';
    }
}
