/*
 * Payload content kinds as a Parcelable enum, parcelled by ordinal and given short names by
 * toString.
 */
package com.motorola.camera.background.common

import android.os.Parcel
import android.os.Parcelable

enum class IOMIMEType(val format: Int) : Parcelable {
    UNDEFINED(0),
    RAW_IMAGE(1),
    BINARY_DATA(2),
    JPEG_IMAGE(3),
    TEXT_DATA(4),
    JSON_DATA(5),
    APP6_DATA(6),
    EXIF_DATA(7),
    MAKERNOTE_DATA(8);

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ordinal)
    }

    /**
     * The short names don't always follow the constant: BINARY_DATA gives "bin", TEXT_DATA "txt",
     * and JPEG_IMAGE "jpeg", where IOFormat.JPEG gives "jpg".
     */
    override fun toString(): String {
        when (ordinal) {
            UNDEFINED.ordinal -> return "undefined"
            RAW_IMAGE.ordinal -> return "raw_image"
            BINARY_DATA.ordinal -> return "bin"
            JPEG_IMAGE.ordinal -> return "jpeg"
            TEXT_DATA.ordinal -> return "txt"
            JSON_DATA.ordinal -> return "json"
            APP6_DATA.ordinal -> return "app6"
            EXIF_DATA.ordinal -> return "exif"
            MAKERNOTE_DATA.ordinal -> return "makernote"
            else -> return "error"
        }
    }

    companion object CREATOR : Parcelable.Creator<IOMIMEType> {
        private val TAG = IOMIMEType::class.simpleName

        /**
         * Indexes values() by the ordinal from writeToParcel, so 8 maps to MAKERNOTE_DATA and the
         * format field plays no part; values outside 0 to 8 throw.
         */
        override fun createFromParcel(parcel: Parcel): IOMIMEType {
            return values()[parcel.readInt()]
        }

        override fun newArray(size: Int): Array<IOMIMEType?> {
            return arrayOfNulls(size)
        }
    }
}
