package com.motorola.camera.background.common

import android.os.Parcel
import android.os.Parcelable

/**
 * Holds the information needed to uniquely identify a Task
 *
 *  @property clientId: Unique id that identifies a task client
 *  @property jobNum: Unique id of and existing Job in which this task is a part of
 *  @property taskNum: Unique task number
 *  @property sourceId: Unique id for the task source. If you add a task id
 *  generator make sure to create a unique id range for this source id.
 *  @property targetId: Unique id for the complete event target. This id MUST match
 *  a registered request listener.
 *  @property priority: The Priority in which this task has to run.
 *  Defaults to DEFAULT Priority.
 *  @property useFifo: Whether to use the task's original priority or the priority given by
 *  the FIFO queue.
 *  @property comment: Allows the client to set a comment for this task.
 *  It might be useful for internal debugging or performance evaluation.
 *  Defaults to an empty string.
 */
data class TaskId(
    var clientId: Int = 0,
    val jobNum: Long = 0L,
    val taskNum: Long = 0L,
    val sourceId: Int = 0,
    val targetId: Int = 0,
    val priority: Int = Priority.DEFAULT.priority,
    val useFifo: Boolean = true,
    val comment: String? = ""
) : Parcelable {

    /**
     * Fields are read in exactly the order writeToParcel writes them. Reordering either side
     * shifts every later field.
     */
    constructor(parcel: Parcel) : this(
        clientId = parcel.readInt(),
        jobNum = parcel.readLong(),
        taskNum = parcel.readLong(),
        sourceId = parcel.readInt(),
        targetId = parcel.readInt(),
        priority = parcel.readInt(),
        useFifo = parcel.readInt() != 0,
        comment = parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(clientId)
        parcel.writeLong(jobNum)
        parcel.writeLong(taskNum)
        parcel.writeInt(sourceId)
        parcel.writeInt(targetId)
        parcel.writeInt(priority)
        // The flag travels as an int. The reader takes any nonzero value as true.
        if (useFifo) {
            parcel.writeInt(1)
        } else {
            parcel.writeInt(0)
        }
        // The comment may be null, and writeString/readString carry null through unchanged.
        parcel.writeString(comment)
    }

    fun toJobId(): JobId {
        return JobId(
            clientId = clientId,
            jobNum = jobNum,
            taskNum = taskNum,
            sourceId = sourceId,
            targetId = targetId,
            priority = priority,
            useFifo = useFifo,
            comment = comment
        )
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The key is taskNum alone, so ids that differ only in clientId or jobNum share a key.
     * clientId is a var and part of the data-class hashCode, so changing it breaks lookups while
     * the id is held in a hash set or map.
     */
    val key: Long
        get() {
            return taskNum
        }

    companion object CREATOR : Parcelable.Creator<TaskId> {
        override fun createFromParcel(parcel: Parcel): TaskId {
            return TaskId(parcel)
        }

        override fun newArray(size: Int): Array<TaskId?> {
            return arrayOfNulls(size)
        }
    }
}
