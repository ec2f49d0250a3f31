/*
 * Client roles as an enum that can be sent in a Parcel; isSink and isSource are both true only for
 * CLIENT_BOTH, and isCoProc only for COPROC.
 */
package com.motorola.camera.background.common

import android.os.Parcel
import android.os.Parcelable

enum class ClientType(val value: Int) : Parcelable {
    UNKNOWN(-1),
    CLIENT_SOURCE(0),
    CLIENT_SINK(1),
    CLIENT_BOTH(2),
    COPROC(3);

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes the ordinal rather than value, so UNKNOWN goes out as 0 and COPROC as 4;
        // createFromParcel reads it back as an index into values().
        dest.writeInt(ordinal)
    }

    val isSink: Boolean
        get() = this == CLIENT_SINK || this == CLIENT_BOTH

    val isSource: Boolean
        get() = this == CLIENT_SOURCE || this == CLIENT_BOTH

    val isCoProc: Boolean
        get() = this == COPROC

    companion object CREATOR : Parcelable.Creator<ClientType> {
        override fun createFromParcel(parcel: Parcel): ClientType {
            return values()[parcel.readInt()]
        }

        override fun newArray(size: Int): Array<ClientType?> {
            return arrayOfNulls(size)
        }
    }
}
