/*
 * Encryption modes as a Parcelable enum, sent by ordinal and printed by toString as "undefined" or
 * "none".
 */
package com.motorola.camera.background.common

import android.os.Parcel
import android.os.Parcelable

enum class IOEncryption(val encryption: Int) : Parcelable {
    UNDEFINED(0),
    NONE(1);

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ordinal)
    }

    override fun toString(): String {
        when (ordinal) {
            UNDEFINED.ordinal -> return "undefined"
            NONE.ordinal -> return "none"
            else -> return "error"
        }
    }

    companion object CREATOR : Parcelable.Creator<IOEncryption> {
        private val TAG = IOEncryption::class.simpleName

        override fun createFromParcel(parcel: Parcel): IOEncryption {
            // Indexes values() with the ordinal written by writeToParcel, so both sides need the
            // same constant order; a value other than 0 or 1 throws
            // ArrayIndexOutOfBoundsException.
            return values()[parcel.readInt()]
        }

        override fun newArray(size: Int): Array<IOEncryption?> {
            return arrayOfNulls(size)
        }
    }
}
