/*
 * A Parcelable value that identifies a task within a job for a client, with source, target,
 * priority and FIFO settings, and an optional comment. It can be converted into a TaskId with the
 * same values.
 */
package com.motorola.camera.background.common

import android.os.Parcel
import android.os.Parcelable

data class JobId(var clientId: Int,
                 val jobNum:Long, val taskNum:Long,
                 val sourceId:Int, val targetId:Int, val priority:Int,
                 val useFifo:Boolean, val comment:String?) : Parcelable {
  companion object CREATOR : Parcelable.Creator<JobId> {
    override fun createFromParcel(parcel: Parcel): JobId {
      return JobId(parcel)
    }

    override fun newArray(size: Int): Array<JobId?> {
      return arrayOfNulls(size)
    }
  }

  /**
   * Values are read in write order; useFifo travels as an int, and any nonzero value reads as
   * true.
   */
  constructor(parcel: Parcel) : this(
    parcel.readInt(),
    parcel.readLong(),
    parcel.readLong(),
    parcel.readInt(),
    parcel.readInt(),
    parcel.readInt(),
    0 != parcel.readInt(),
    parcel.readString()
  ) {
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(clientId)
    parcel.writeLong(this.jobNum)
    parcel.writeLong(this.taskNum)
    parcel.writeInt(this.sourceId)
    parcel.writeInt(this.targetId)
    parcel.writeInt(this.priority)
    if (this.useFifo) {
      parcel.writeInt(1)
    } else {
      parcel.writeInt(0)
    }
    parcel.writeString(comment)
  }

  /**
   * This passes all eight values to TaskId in the same order as this constructor's parameters.
   */
  fun toTaskId() : TaskId {
    return TaskId(clientId, jobNum, taskNum, sourceId, targetId, priority, useFifo, comment)
  }

  /**
   * The key uses taskNum alone, so two ids that differ only in jobNum or clientId have the same
   * key.
   */
  fun getKey(): Long {
    return this.taskNum
  }

  override fun describeContents(): Int {
    return 0
  }
}
