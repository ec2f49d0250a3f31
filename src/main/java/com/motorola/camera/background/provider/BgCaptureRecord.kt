package com.motorola.camera.background.provider

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.motorola.camera.background.common.TaskId

@Entity(tableName = BgCaptureRecord.TABLE_NAME)
data class BgCaptureRecord (
        @PrimaryKey var id: Long,
        var mediaStoreUri: String,
        var ts: Long,
        var expirationTime: Long,

        /** identifies the caller of the task associated with this capture record */
        var clientId: Int,

        /** identifies the input to the task which generated this capture record.
         * Note that a task can have multiple inputs. */
        var sourceId: Int,

        /** identifies the task output which generated this capture record.
         *  Note that a task may have multiple outputs */
        var targetId: Int,
        var jobNum: Long,
        var taskNum: Long,
        var priority: Int,
        var useFifo: Boolean,
        var comment: String?,
        var progressLevel: Int,
        var progressMax: Int,
        @ColumnInfo(typeAffinity = ColumnInfo.BLOB) var thumbnailData: ByteArray?,
        var thumbnailUpdateTime: Long) {

    /**
     * Built fresh on every read from the current column values, so changing any of those fields
     * changes the TaskId returned.
     */
    val taskId: TaskId get() = TaskId(clientId, jobNum, taskNum, sourceId, targetId, priority, useFifo, comment)

    override fun toString(): String {
        val s = StringBuilder()
        s.append("id=$id, uri=$mediaStoreUri, ts=$ts, expirationTime=$expirationTime, ")
        s.append("clientId=$clientId, sourceId=$sourceId, targetId=$targetId, jobNum=$jobNum, ")
        s.append("taskNum=$taskNum, priority=$priority, useFifo=$useFifo, ")
        s.append("comment:$comment, ")
        s.append("progressLevel=$progressLevel, progressMax=$progressMax, ")
        // Logs only the thumbnail length (or null), never its bytes.
        s.append("thumbnailData len=${thumbnailData?.size}, thumbnailUpdateTime=$thumbnailUpdateTime")
        return s.toString()
    }

    companion object {
        const val TABLE_NAME = "bgCaptureRecord_table"
    }
}
