/*
 * Carries a timestamp and three integer time estimates (frame collection, miscellaneous and
 * total), all zero until set, and prints them as labeled text.
 */
package com.motorola.camera.mcf;

public class McfCallbackProcessTimeEstimate {
    public long mTimeStamp = 0;
    public int mFrameCollectionTimeEst = 0;
    public int mMiscTimeEst = 0;
    public int mTotalTimeEst = 0;

    public String toString() {
        String className = "McfCallbackProcessTimeEstimate";
        return className + ": mTimeStamp: " + mTimeStamp + ", mFrameCollectionTimeEst: " + mFrameCollectionTimeEst + ", mMiscTimeEst: " + mMiscTimeEst + ", mTotalTimeEst: " + mTotalTimeEst;
    }

}
