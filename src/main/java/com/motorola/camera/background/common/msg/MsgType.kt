package com.motorola.camera.background.common.msg

import android.os.Parcel
import android.os.Parcelable

/**
 * Message types.
 */
enum class MsgType(val msgCode: Int): Parcelable {
    /**
     * Unknown message.
     */
    UNKNOWN(-1),

    /**
     * Submit a new job to be processed.
     */
    PROCESS_JOB(0),

    /**
     * Indicates a job has been completed.
     */
    PROCESS_JOB_COMPLETE(1),

    /**
     * Cancel a process that has been submitted.
     */
    CANCEL_JOB(2),

    /**
     * Progress indicator of a submitted job.
     */
    PROGRESS_INDICATOR(3),

    /**
     * Cancel all the submitted jobs.
     */
    CANCEL_ALL_JOBS(4),

    /**
     * Indicates a job has been acknowledged.
     */
    PROCESS_JOB_ACK(5),

    /**
     * Submit a new image job to be processed.
     */
    PROCESS_JOB_IMAGE(100),

    /**
     * Indicates a job image has been completed.
     */
    PROCESS_JOB_COMPLETE_IMAGE(101),

    /**
     * Cancel a job image process that has been submitted.
     */
    CANCEL_JOB_IMAGE(102),

    /**
     * Process a message.
     */
    PROCESS_MSG(1000),

    /**
     * Process a control message.
     */
    PROCESS_CTL_MSG(1001)
    ;

    companion object CREATOR : Parcelable.Creator<MsgType> {
        private val map: Map<Int, MsgType> = values().associateBy(MsgType::msgCode)

        /**
         * Returns null for an unmatched code, not UNKNOWN. For example, 101 gives
         * PROCESS_JOB_COMPLETE_IMAGE.
         */
        fun intToMsgType(type: Int): MsgType? = map[type]

        /**
         * Reads the ordinal that writeToParcel wrote, not msgCode, so reordering or inserting
         * constants changes what both sides decode. An out-of-range value throws.
         */
        override fun createFromParcel(parcel: Parcel) = values()[parcel.readInt()]
        override fun newArray(size: Int) = arrayOfNulls<MsgType>(size)
    }

    override fun describeContents() = 0
    /**
     * Ordinal, paired with createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(ordinal)
}
