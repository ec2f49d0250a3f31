/*
 * Names Android thread priority levels as a parcelable enum, so a level can travel through a
 * Parcel and be turned back into the raw value Process uses. A Parcel carries each entry as its
 * ordinal, while intToPriority finds an entry by its priority number.
 */
package com.motorola.camera.background.common

import android.os.Parcel
import android.os.Parcelable
import android.os.Process

enum class Priority(val priority: Int) : Parcelable {
    LOWEST(Process.THREAD_PRIORITY_LOWEST),
    BACKGROUND(Process.THREAD_PRIORITY_BACKGROUND),
    LESS_FAVORABLE(Process.THREAD_PRIORITY_LESS_FAVORABLE),
    NORMAL(Process.THREAD_PRIORITY_DEFAULT),
    MORE_FAVORABLE(Process.THREAD_PRIORITY_MORE_FAVORABLE),
    FOREGROUND(Process.THREAD_PRIORITY_FOREGROUND),
    DISPLAY(Process.THREAD_PRIORITY_DISPLAY),
    URGENT_DISPLAY(Process.THREAD_PRIORITY_URGENT_DISPLAY),
    AUDIO(Process.THREAD_PRIORITY_AUDIO),
    URGENT_AUDIO(Process.THREAD_PRIORITY_URGENT_AUDIO),
    HIGHEST(-20),
    REALTIME(-21),
    /**
     * DEFAULT repeats NORMAL's value, and associateBy keeps the last entry for each key, so
     * intToPriority of that value yields DEFAULT.
     */
    DEFAULT(NORMAL.priority);

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(ordinal)
    }

    companion object CREATOR : Parcelable.Creator<Priority> {
        private val map = values().associateBy(Priority::priority)
        /**
         * Returns null for any number that no entry carries.
         */
        fun intToPriority(priority: Int) = map[priority]
        override fun newArray(size: Int): Array<Priority?> = arrayOfNulls(size)
        override fun createFromParcel(parcel: Parcel): Priority = values()[parcel.readInt()]
    }
}
