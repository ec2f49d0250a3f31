/*
 * Gives suspend access to a FileData DAO from FileDataDatabase by running each DAO call in
 * GlobalScope.async and awaiting its result. When there is no DAO, nothing is stored or read:
 * selects and count return null, deletes and update return 0, and insert returns the id it was
 * given.
 */
package com.motorola.camera.background.provider.filedatacontract

import android.content.Context
import android.database.Cursor
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class FileDataRepository(context: Context?) {

    /**
     * Null when context is null or getInstance returns null, which turns every method below into a
     * fallback.
     */
    private val mDao = context?.let {
        FileDataDatabase.getInstance(
            it
        )?.fileDataDao()
    }

    suspend fun insert(
        file: FileData,
        id: Long,
        blocking: Boolean = true
    ): Long {
        // Sets the id on the caller's own object before storing, so the caller sees it even on the
        // non-blocking path.
        file.id = id

        return if (!blocking) {
            // Fire and forget: the given id is returned without waiting for the insert
            GlobalScope.async {
                mDao?.insert(file)
            }
            id
        } else {
            // Returns whatever the DAO's insert returns, or the given id when there is no DAO.
            GlobalScope.async {
                mDao?.insert(file)
            }.await() ?: id
        }
    }

    suspend fun selectAll(): List<FileData>? {
        return GlobalScope.async {
            mDao?.selectAll()
        }.await()
    }

    suspend fun selectAllCursors(): Cursor? {
        return GlobalScope.async {
            mDao?.selectAllCursors()
        }.await()
    }

    suspend fun selectById(id: Long): FileData? {
        return GlobalScope.async {
            mDao?.selectById(id)
        }.await()
    }

    suspend fun selectByIdCursor(id: Long): Cursor? {
        return GlobalScope.async {
            mDao?.selectByIdCursor(id)
        }.await()
    }

    suspend fun deleteById(id: Long): Int {
        return GlobalScope.async {
            mDao?.deleteById(id) ?: 0
        }.await()
    }

    suspend fun selectByTag(id: Long): FileData? {
        return GlobalScope.async {
            mDao?.selectByTag(id)
        }.await()
    }

    suspend fun selectByTagCursor(id: Long): Cursor? {
        return GlobalScope.async {
            mDao?.selectByTagCursor(id)
        }.await()
    }

    suspend fun deleteByTag(tag: Long): Int {
        return GlobalScope.async {
            mDao?.deleteByTag(tag) ?: 0
        }.await()
    }

    suspend fun update(file: FileData): Int {
        return GlobalScope.async {
            mDao?.update(file) ?: 0
        }.await()
    }

    suspend fun deleteAll(): Int {
        return GlobalScope.async {
            mDao?.deleteAll() ?: 0
        }.await()
    }

    /**
     * Unlike the delete methods, gives null rather than 0 when there is no DAO.
     */
    suspend fun count(): Int? {
        return GlobalScope.async {
            mDao?.count()
        }.await()
    }
}
