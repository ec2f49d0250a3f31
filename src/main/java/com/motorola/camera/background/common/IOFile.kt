/*
 * Describes a file by compression, encryption and path, all nullable, and copies them through a
 * Parcel, with the secondary constructor reading back what writeToParcel writes.
 */
package com.motorola.camera.background.common

import android.os.Parcel
import android.os.Parcelable

data class IOFile(
    val compression: IOCompression?,
    val encryption: IOEncryption?,
    val path: String?)
    : Parcelable {

    /**
     * Reads in the order writeToParcel writes: compression, encryption, path; a null enum is
     * written by writeParcelable as a null marker and read back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(IOCompression::class.java.classLoader),
        parcel.readParcelable(IOEncryption::class.java.classLoader),
        parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(compression, flags)
        parcel.writeParcelable(encryption, flags)
        parcel.writeString(path)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IOFile> {
        override fun createFromParcel(parcel: Parcel): IOFile {
            return IOFile(parcel)
        }

        override fun newArray(size: Int): Array<IOFile?> {
            return arrayOfNulls(size)
        }
    }
}
