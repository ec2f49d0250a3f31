/*
 * Identifies a storage volume by a primary flag, a storage UUID string and a MediaStore volume
 * name, and lets it pass through a Parcel. writeToParcel and Creator must keep the same field
 * order: int, string, string.
 */
package com.motorola.camera.storage

import android.os.Parcel
import android.os.Parcelable
import android.os.storage.StorageManager
import android.provider.MediaStore
import androidx.annotation.Keep

@Keep
data class MediaVolume(val isPrimary: Boolean,
                       val storageVolumeUuid: String,
                       val mediaStoreVolumeName: String
): Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The boolean is written as 1 or 0. The reader treats any nonzero value as true.
        dest.writeInt(if (isPrimary) 1 else 0)
        dest.writeString(storageVolumeUuid)
        dest.writeString(mediaStoreVolumeName)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<MediaVolume> {
        /**
         * Each readString()!! throws NullPointerException if the parcel holds a null string.
         */
        override fun createFromParcel(`in`: Parcel) = MediaVolume(
            `in`.readInt() != 0,
            `in`.readString()!!,
            `in`.readString()!!,
        );

        override fun newArray(size: Int): Array<MediaVolume?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val PRIMARY = MediaVolume(
                isPrimary = true,
                storageVolumeUuid = StorageManager.UUID_DEFAULT.toString(),
                mediaStoreVolumeName = MediaStore.VOLUME_EXTERNAL_PRIMARY)

        @JvmField
        val CREATOR = Creator()
    }
}
