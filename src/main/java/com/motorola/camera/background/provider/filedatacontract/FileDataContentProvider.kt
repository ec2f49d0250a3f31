/*
 * Exposes the rows of fileData_table through a ContentProvider, so other components can query,
 * insert, update and delete them by content URI. A UriMatcher sorts each URI as either the whole
 * table or a single numeric id. Each operation then forwards to the FileDataRepository built in
 * onCreate, wrapping the call in runBlocking so the calling thread waits for the result. Query
 * cursors are registered for change notification on the request URI. Insert, and delete or update
 * on a matched URI, call notifyChange so those observers hear of the write.
 */
package com.motorola.camera.background.provider.filedatacontract

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.motorola.camera.background.common.UniqueId
import kotlinx.coroutines.runBlocking

class FileDataContentProvider : ContentProvider() {
    companion object {
        private val TAG: String = FileDataContentProvider::class.java.simpleName
    }

    /**
     * Assigned only in onCreate, so any operation reached before onCreate would throw because this
     * lateinit property is still unset.
     */
    private lateinit var mFileDataRepo: FileDataRepository

    // Define the authority and the content URI for accessing the provider
    val AUTHORITY: String = "com.motorola.camera.background.provider.filedatacontract.FileDataContentProvider"
    /**
     * This is the table-wide URI. Appending an id, as getContentUri and insert do, gives the
     * single-row form that the matcher's second pattern accepts.
     */
    val CONTENT_STRING: String = "content://$AUTHORITY/fileData_table"
    val CONTENT_URI: Uri = Uri.parse(CONTENT_STRING)

    // Define codes for URI matching
    private val CODE_ALL_VALUES = 1
    private val CODE_SINGLE_VALUE = 2

    /**
     * The "#" wildcard matches only a numeric segment. So fileData_table/5 maps to
     * CODE_SINGLE_VALUE, while fileData_table/abc gets NO_MATCH and is rejected by query, getType,
     * delete and update.
     */
    private val sUriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(AUTHORITY, "fileData_table", CODE_ALL_VALUES)
        addURI(AUTHORITY, "fileData_table/#", CODE_SINGLE_VALUE)
    }

    override fun onCreate(): Boolean {
        mFileDataRepo = FileDataRepository(context)
        return true
    }

    fun getContentUri(id: Long): Uri? {
        return Uri.parse("${CONTENT_STRING}/$id")
    }

    override fun query(
        uri: Uri,
        projection: Array<String?>?,
        selection: String?,
        selectionArgs: Array<String?>?,
        sortOrder: String?
    ): Cursor? {
        if (context == null)
            return null

        var cursor : Cursor? = null
        when (sUriMatcher.match(uri)) {
            CODE_ALL_VALUES -> {
                // runBlocking lets the synchronous provider call wait on the repository. The
                // result is captured into the outer var so it can be returned after the block.
                runBlocking {
                    cursor =  mFileDataRepo.selectAllCursors()
                }
            }
            CODE_SINGLE_VALUE -> {
                runBlocking {
                    // parseId reads the last path segment as a long, and the matcher has already
                    // confirmed that segment is numeric.
                    val id = ContentUris.parseId(uri)
                    cursor = mFileDataRepo.selectByIdCursor(id)
                }
            }
            else -> {
                Log.e(TAG, "Query: Unknown URI: $uri")
                return null
            }
        }

        // Ties the cursor to the request URI, so a later notifyChange from insert, delete or
        // update on that URI signals its observers.
        cursor?.setNotificationUri(context?.contentResolver, uri)
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Without a context there is no resolver to notify, so nothing is inserted and null is
        // returned.
        val ctx: ContentResolver = context?.let { return@let it.contentResolver } ?: return null

        var newId = -1L
        runBlocking {
            // The row is built from the caller's values, and a freshly generated unique id is
            // passed alongside it. The repository's return value becomes the new row id.
            newId = mFileDataRepo.insert(
                FileData.fromContentValues(values),
                UniqueId.generateUniqueId()
            )
        }
        ctx.notifyChange(uri, null)
        // For example, id 7 on .../fileData_table yields .../fileData_table/7.
        return ContentUris.withAppendedId(uri, newId)
    }

    override fun getType(uri: Uri): String? {
        // Follows the Android cursor MIME convention: "dir" for the table URI and "item" for a
        // single-id URI, both with the subtype <AUTHORITY>.fileData_table.
        val basePath = "$AUTHORITY.fileData_table"

        return when (sUriMatcher.match(uri)) {
            CODE_ALL_VALUES -> {
                "vnd.android.cursor.dir/$basePath"
            }
            CODE_SINGLE_VALUE -> {
                "vnd.android.cursor.item/$basePath"
            }
            else -> {
                Log.e(TAG, "getType: Unknown URI: $uri")
                null
            }
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        // Without a context, no rows are deleted and 0 is returned.
        val ctx: ContentResolver = context?.let { return@let it.contentResolver } ?: return 0

        var count = 0

        when {
            // A numeric suffix deletes that one row, while the bare table URI clears every row.
            sUriMatcher.match(uri) == CODE_SINGLE_VALUE -> {
                runBlocking {
                    val id = ContentUris.parseId(uri)
                    count = mFileDataRepo.deleteById(id)
                }
            }
            sUriMatcher.match(uri) == CODE_ALL_VALUES -> {
                runBlocking {
                    count = mFileDataRepo.deleteAll()
                }
            }
            else -> {
                Log.e(TAG, "Delete: Unknown URI: $uri")
                return 0
            }
        }

        // This runs even when count is 0, so observers are notified of a delete that removed
        // nothing.
        ctx.notifyChange(uri, null)
        return count
    }

    override fun update(uri: Uri,
                        values: ContentValues?,
                        selection: String?,
                        selectionArgs: Array<String?>?
    ): Int {
        val ctx: ContentResolver = context?.let { return@let it.contentResolver } ?: return 0

        var count = -1

        when (sUriMatcher.match(uri)) {
            CODE_SINGLE_VALUE -> {
                // The id taken from the URI replaces any id set by fromContentValues, so the
                // update targets the row the URI names.
                val data = FileData.fromContentValues(values)
                data.id = ContentUris.parseId(uri)
                runBlocking {
                    count = mFileDataRepo.update(data)
                }
            }
            CODE_ALL_VALUES -> {
                // Table-wide updates are refused with 0, and no change notification is sent.
                Log.e(TAG, "Update: Multiple updates not supported: $uri")
                return 0
            }
            else -> {
                Log.e(TAG, "Update: Unknown URI: $uri")
                return 0
            }
        }

        ctx.notifyChange(uri, null)
        return count
    }
}
