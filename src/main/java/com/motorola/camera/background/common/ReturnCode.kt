package com.motorola.camera.background.common

import android.os.Parcel
import android.os.Parcelable

/**
 * Enumeration of return codes. May contain extra information when such information are
 * available
 * @property OK ordinal 0 Success
 *
 * @property NO_MEMORY ordinal 1 Not enough memory
 *
 * @property INVALID_OPERATION ordinal 2 Invalid or unsuported operation
 *
 * @property NO_INIT ordinal 3 Parameter was unassigned, or no file associated,
 * or not initialized.
 *
 * @property MISSING_LIBRARY ordinal 4 Native library not found in the path
 *
 * @property INCOMPATIBLE_LIBRARY ordinal 5 Requested native library was found, however this
 * version is not compatible with the engine.
 *
 * @property JSON_CONFIG_ERROR ordinal 6 JSON configuration error, which will cause the processing
 * to fall into a "pass-through" state.
 *
 * @property UNKNOWN_ERROR ordinal 7 Something else, or unknown, went wrong.
 *
 * @property OBJECT_MISSING ordinal 8 Necessary object was not found (e.g., file not found for input
 * purposes).
 *
 * @property ALG_WARNING ordinal 9 Algorithm reported a non-fatal error.
 *
 * @property CANCELED ordinal 10 Operation was canceled before it was completed.
 *
 * @property UNEXPECTED_NULL ordinal 11 Found an unexpected null object.
 *
 * @property BAD_VALUE ordinal 12 Value passed to the function was not valid.
 *
 * @property FAILED_TRANSACTION ordinal 13 A transaction could not be run.
 *
 * @property DISCARD_RESULT ordinal 14 Processing of a task ran, but the computed result may
 * be discarded without any side effects (i.e., execution has already changed state or we don't want
 * changes, either way, there is nothing to do from here on).
 *
 * @property DEFERRED_TASK ordinal 15 Task will not be handled in previous nor current state, delay
 * processing to a different state that supports it.
 *
 * @property NOT_ENOUGH_FRAMES ordinal 16 Not enough frames to run computation.
 *
 * @property CONDITIONALLY_FAILED ordinal 17 A call was successful (no native errors), but some
 * end-result could not be reached. The operation is still legitimate, but it yielded no outputs.
 */
enum class ReturnCode(val returnCode: Int) : Parcelable {
    /**
     * Every returnCode equals its ordinal (for example, CANCELED is 10 at ordinal 10). Parceling
     * uses ordinal while intToReturnCode uses returnCode, so the two agree only while new
     * constants are appended in order.
     */
    OK(0),
    NO_MEMORY(1),
    INVALID_OPERATION(2),
    NO_INIT(3),
    MISSING_LIBRARY(4),
    INCOMPATIBLE_LIBRARY(5),
    JSON_CONFIG_ERROR(6),
    UNKNOWN_ERROR(7),
    OBJECT_MISSING(8),
    ALG_WARNING(9),
    CANCELED(10),
    UNEXPECTED_NULL(11),
    BAD_VALUE(12),
    FAILED_TRANSACTION(13),
    DISCARD_RESULT(14),
    DEFERRED_TASK(15),
    NOT_ENOUGH_FRAMES(16),
    CONDITIONALLY_FAILED(17);

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the ordinal, not returnCode; the reader indexes values() with it.
        parcel.writeInt(ordinal)
    }

    companion object CREATOR : Parcelable.Creator<ReturnCode> {
        private val map = values().associateBy(ReturnCode::returnCode)
        /**
         * Returns null for any int outside 0..17.
         */
        fun intToReturnCode(returnCode: Int) = map[returnCode]
        override fun newArray(size: Int): Array<ReturnCode?> = arrayOfNulls(size)
        /**
         * An ordinal outside 0..17 throws ArrayIndexOutOfBoundsException. The sender must have the
         * same constant order as this side.
         */
        override fun createFromParcel(parcel: Parcel): ReturnCode = values()[parcel.readInt()]
    }
}
