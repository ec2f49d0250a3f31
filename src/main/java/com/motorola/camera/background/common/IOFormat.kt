/*
 * Data formats as a Parcelable enum; each constant goes into a Parcel as its ordinal and comes
 * back through a values() lookup, while toString yields a short lower-case name.
 */
package com.motorola.camera.background.common

import android.os.Parcel
import android.os.Parcelable

enum class IOFormat(val format: Int) : Parcelable {
    UNDEFINED(0),
    NV12(1),
    NV21(2),
    JPEG(3),
    BIN(4),
    JSON(5),
    TXT(6);

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ordinal)
    }

    /**
     * Names mostly match the constant in lower case, with JPEG giving "jpg" rather than "jpeg";
     * the else branch returns "error".
     */
    override fun toString(): String {
        when (ordinal) {
            UNDEFINED.ordinal -> return "undefined"
            NV12.ordinal -> return "nv12"
            NV21.ordinal -> return "nv21"
            JPEG.ordinal -> return "jpg"
            BIN.ordinal -> return "bin"
            JSON.ordinal -> return "json"
            TXT.ordinal -> return "txt"
            else -> return "error"
        }
    }

    companion object CREATOR : Parcelable.Creator<IOFormat> {
        private val TAG = IOFormat::class.simpleName

        /**
         * Ordinal 3 read back gives JPEG; a number below 0 or above 6 throws
         * ArrayIndexOutOfBoundsException.
         */
        override fun createFromParcel(parcel: Parcel): IOFormat {
            return values()[parcel.readInt()]
        }

        override fun newArray(size: Int): Array<IOFormat?> {
            return arrayOfNulls(size)
        }
    }
}
