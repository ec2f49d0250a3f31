/*
 * Declares the Room queries on the one capture record table; Room generates the code, and the two
 * partial update overloads change only the progress or thumbnail columns without rewriting the
 * row.
 */
package com.motorola.camera.background.provider

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface BgCaptureRecordDao {
    @Query("SELECT * FROM $TABLE_NAME")
    fun selectAll(): List<BgCaptureRecord>

    @Query("DELETE from $TABLE_NAME")
    fun deleteAll(): Int

    @Query("SELECT COUNT(*) FROM $TABLE_NAME")
    fun count(): Int

    @Query("SELECT * FROM $TABLE_NAME WHERE id = :id")
    fun selectById(id: Long): BgCaptureRecord

    /**
     * Returns the new row id; since id is a plain primary key, inserting an id that already exists
     * fails under the default abort strategy.
     */
    @Insert
    fun insert(captureRecord: BgCaptureRecord): Long

    @Update
    fun update(captureRecord: BgCaptureRecord): Int

    @Delete
    fun delete(captureRecord: BgCaptureRecord): Int

    @Query("DELETE FROM $TABLE_NAME WHERE id = :id")
    fun deleteById(id: Long): Int

    /**
     * Returns rows changed, so 0 means no record had that id.
     */
    @Query("UPDATE $TABLE_NAME SET progressLevel = :progressLevel, progressMax = :progressMax WHERE id = :id")
    fun update(id: Long, progressLevel: Int, progressMax: Int): Int

    @Query("UPDATE $TABLE_NAME SET thumbnailData = :thumbnailData, thumbnailUpdateTime = :thumbnailUpdateTime WHERE id = :id")
    fun update(id: Long, thumbnailData: ByteArray?, thumbnailUpdateTime: Long): Int

    companion object {
        private const val TABLE_NAME = BgCaptureRecord.TABLE_NAME
    }
}
