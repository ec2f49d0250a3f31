/*
 * Forwards capture-record reads and writes to a DAO obtained from BgCaptureRecordDataBase, and
 * adds a self-test that reports only through logging. The DAO is resolved once, at construction.
 * When the context is null or the database yields no DAO, every call does nothing and returns
 * null, except deleteAll, which returns 0. DEBUG_TEST calls insert, selectById, count,
 * updateThumbnail, updateProgress and deleteById in that order, and it logs each outcome instead
 * of throwing.
 */
package com.motorola.camera.background.provider

import android.content.Context
import android.util.Log
import com.motorola.camera.background.common.Priority
import com.motorola.camera.background.common.UniqueId
import com.motorola.camera.background.common.Utils
import kotlinx.coroutines.runBlocking

class BgCaptureRecordRepository(context: Context?) {
    companion object {
        val TAG = "BgCaptureRecordRepository"
    }

    /**
     * This is null when context is null or getInstance returns null. Every member below reaches it
     * through a safe call, so a missing DAO gives a null result instead of an exception.
     */
    private val mDao: BgCaptureRecordDao? =
        context?.let { BgCaptureRecordDataBase.getInstance(it)?.captureRecordDao() }


    fun insert(record: BgCaptureRecord): Long? {
        return this.mDao?.insert(record)
    }

    fun update(record: BgCaptureRecord): Int? {
        return this.mDao?.update(record)
    }

    fun selectAll(): List<BgCaptureRecord>? {
        return this.mDao?.selectAll()
    }

    fun selectById(id: Long): BgCaptureRecord? {
        return this.mDao?.selectById(id)
    }

    fun deleteById(id: Long): Int? {
        return this.mDao?.deleteById(id)
    }

    /**
     * This always returns 0, whether or not a DAO exists, so callers cannot learn how many rows
     * were removed.
     */
    fun deleteAll(): Int {
        this.mDao?.deleteAll()
        return 0
    }

    fun count(): Int? {
        return this.mDao?.count()
    }

    /**
     * The current time from Utils is passed along with the key and thumbnail to the DAO's
     * three-argument update.
     */
    fun updateThumbnail(key: Long, thumbnail: ByteArray?): Int? {
        return this.mDao?.update(key, thumbnail, Utils.getCurrentTime())
    }

    fun updateProgress(key: Long, progressLevel: Int, progressMax: Int) : Int? {
        return this.mDao?.update(key, progressLevel, progressMax)
    }

    /**
     * Runs 11 rounds, because 0..10 is inclusive. Each round builds a record, inserts it, checks
     * the row count, applies six thumbnail and progress updates, deletes the record and checks
     * that the count is back to 0.
     */
    fun DEBUG_TEST() {
        for (iter in 0..10) {
            val currentTime: Long = Utils.getCurrentTime()
            val dt = Utils.getDeltaTime(currentTime, 0L)
            val captureId = UniqueId.generateUniqueId()
            val requestId = UniqueId.generateUniqueId()
            val priority = Priority.DEFAULT
            val msg = "Test job".plus(iter)
            val thumbnail = UniqueId.generateUniqueIdHexStr().toByteArray(Charsets.UTF_8)
            val captureRecord = BgCaptureRecord(
                id = UniqueId.generateUniqueId(),
                mediaStoreUri = "",
                ts = currentTime,
                expirationTime = dt,
                clientId = 0, sourceId = 0, targetId = 0,
                jobNum = captureId,
                taskNum = requestId,
                priority = priority.priority,
                useFifo = false,
                comment = msg,
                progressLevel = iter,
                progressMax = 10,
                thumbnailData = thumbnail,
                thumbnailUpdateTime = Utils.getCurrentTime()
            )
            Log.d(TAG, "capture record = $captureRecord")

            runBlocking {

                // A missing DAO gives key 0, so the lookups, updates and delete that follow all
                // target id 0.
                val tempKey = insert(captureRecord) ?: 0L
                Log.d(TAG, "insert capture record ($tempKey) = $captureRecord")

                val insertRecord: BgCaptureRecord? = selectById(tempKey)
                Log.d(TAG, "retrieved capture record ($tempKey) = $insertRecord")

                val count = count()
                Log.d(TAG, "add Count = $count")
                // This passes only when the new record is the only row, so any rows already in the
                // table log a failure.
                if (count != null && count == 1) {
                    Log.d(TAG, "count : Passed")
                } else {
                    Log.e(TAG, "count : Failed")
                }

                // Makes six updates (0..5) with progressMax 5. After each one it re-reads the row
                // and checks progressLevel and the thumbnail bytes.
                for (progressIter in 0..5) {
                    val randomThumbnailData = UniqueId.generateUniqueIdHexStr().toByteArray(Charsets.UTF_8)
                    val progressMax = 5

                    Log.d(TAG, "updating thumbnail=" + randomThumbnailData + ", progress=" + progressIter + ", progressMax=$progressMax")
                    updateThumbnail(tempKey, randomThumbnailData)
                    updateProgress(tempKey, progressIter, progressMax)
                    val updateRecord = selectById(tempKey)

                    Log.d(TAG, "retrieved capture record ($tempKey) = $updateRecord")

                    if (updateRecord != null && updateRecord.progressLevel == progressIter) {
                        Log.d(TAG, "progressLevel : Passed")
                    } else {
                        Log.e(TAG, "progressLevel : Failed")
                    }

                    if (updateRecord?.thumbnailData?.contentEquals(randomThumbnailData) == true) {
                        Log.d(TAG, "thumbnailData : Passed")
                    } else {
                        Log.e(TAG, "thumbnailData : Failed")
                    }
                }
                // Deleting the row here is what lets the next block expect a count of 0.
                deleteById(tempKey)
            }
            runBlocking {
                val count = count()
                Log.d(TAG, "Final Count = $count")
                if (count != null && count == 0) {
                    Log.d(TAG, "count : Passed")
                } else {
                    Log.e(TAG, "count : Failed")
                }
            }
        }
    }
}
