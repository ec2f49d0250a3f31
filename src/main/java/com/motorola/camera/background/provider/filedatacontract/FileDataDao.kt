/*
 * Declares the Room queries on fileData_table for selecting, counting and deleting rows by id, by
 * tag or all at once. Room generates the implementation. The FileData-typed methods return mapped
 * entities, while the Cursor methods hand back raw result rows of the kind a ContentProvider
 * returns.
 */
package com.motorola.camera.background.provider.filedatacontract

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * Data access object for [FileData].
 */
@Dao
interface FileDataDao {
    @Query("SELECT * FROM fileData_table")
    fun selectAll(): List<FileData>

    @Query("SELECT * FROM fileData_table WHERE id = :id")
    fun selectById(id: Long): FileData

    @Query("SELECT * FROM fileData_table WHERE tag = :tag")
    fun selectByTag(tag: Long): FileData

    /**
     * Returns the SQLite rowid of the inserted row.
     */
    @Insert
    fun insert(fileData: FileData): Long

    @Update
    fun update(fileData: FileData): Int

    @Delete
    fun delete(fileData: FileData): Int

    /**
     * Returns how many rows were removed.
     */
    @Query("DELETE FROM fileData_table")
    fun deleteAll(): Int

    @Query("DELETE FROM fileData_table WHERE id = :id")
    fun deleteById(id: Long): Int

    @Query("DELETE FROM fileData_table WHERE tag = :tag")
    fun deleteByTag(tag: Long): Int

    @Query("SELECT COUNT(*) FROM fileData_table")
    fun count(): Int

    /**
     * The caller owns the returned Cursor and must close it.
     */
    @Query("SELECT * FROM fileData_table")
    fun selectAllCursors(): Cursor

    @Query("SELECT * FROM fileData_table WHERE id = :id")
    fun selectByIdCursor(id: Long): Cursor

    @Query("SELECT * FROM fileData_table WHERE tag = :tag")
    fun selectByTagCursor(tag: Long): Cursor

    @Query("SELECT COUNT(*) FROM fileData_table")
    fun countCursor(): Int
}
