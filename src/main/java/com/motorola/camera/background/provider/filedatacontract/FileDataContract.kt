/*
 * Keeps a content-provider table of file records, where each row points at a separate content Uri
 * that holds the actual bytes, and offers helpers to create, read, list and delete those records.
 * Writers first obtain or save the file through FileUtils, then insertFileDatabase adds a row
 * holding id, tag, name, file Uri, type fields, creation time, an absolute expiry time and
 * dimensions. Readers turn a row Uri (CONTENT_STRING plus "/id") into the stored file Uri and read
 * that file fully into a ByteArray. Every delete path first reads the row's uri column, deletes
 * that file Uri, and only then deletes the row, because the file location is lost once the row is
 * gone. The only shared state is the provider table reached through the ContentResolver; the
 * helpers themselves keep nothing between calls.
 */
package com.motorola.camera.background.provider.filedatacontract

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.motorola.camera.background.common.IOCompression
import com.motorola.camera.background.common.IOEncryption
import com.motorola.camera.background.common.IOFormat
import com.motorola.camera.background.common.IOMIMEType
import com.motorola.camera.background.common.UniqueId
import com.motorola.camera.background.common.Utils
import kotlinx.coroutines.runBlocking

/**
 * All members sit in the companion object, so callers use them as static helpers and never need an
 * instance.
 */
class FileDataContract {
    companion object {

        /**
         * Result of requestFilePlaceholder: uriFileDB is the row Uri returned by the provider
         * insert and uriFile is the content Uri reserved for the file; both are null when no file
         * Uri could be reserved, and uriFileDB can also be null if the insert returns null.
         */
        data class IdUriPair (
            val uriFileDB: Uri?,
            val uriFile: Uri?
        )

        const val TABLE_NAME = "fileData_table"
        const val AUTHORITY = "com.motorola.camera.background.provider.filedatacontract.FileDataContentProvider"
        const val CONTENT_STRING = "content://$AUTHORITY/$TABLE_NAME"
        val CONTENT_URI = Uri.parse(CONTENT_STRING)

        /**
         * Builds the per-row Uri used by deleteData and retrieveFileInBuffer; ContentUris.parseId
         * on the result gives back the same id.
         */
        fun getContentUri(id: Long): Uri? = Uri.parse("$CONTENT_STRING/$id")
        const val Table_FileData = TABLE_NAME

        const val COLUMN_id ="id"                               // unique ID
        const val COLUMN_tag: String = "tag"                    // caller (UI) tag
        const val COLUMN_file_name: String = "file_name"        // file name, including extension
        const val COLUMN_uri: String = "uri"                    // content Uri
        const val COLUMN_MIME_type: String = "MIME_type"        // MIME type
        const val COLUMN_format: String = "format"              // format
        const val COLUMN_ts: String = "ts"                      // creation time
        /**
         * The stored value is the absolute expiry from FileData.calcExpirationTime(ts, timeOut),
         * not the caller's duration; removeExpiredFiles compares it with a reference time.
         */
        const val COLUMN_time_out: String = "time_out"          // expiration time. "expire by time".
        const val COLUMN_compression_type: String = "compression_type"
        const val COLUMN_encryption_type: String = "encryption_type"
        const val COLUMN_mSize: String = "mSize"

        /**
         * Binary saves through _binArraytoFile write 0 to all three dimension columns; only
         * requestFilePlaceholder stores caller-supplied dimensions.
         */
        const val COLUMN_dims_width: String = "dims.width"
        const val COLUMN_dims_height: String = "dims.height"
        const val COLUMN_dims_stride: String = "dims.stride"

        private val TAG = FileDataContract::class.java.simpleName

        /**
         * Every column of the table; used where the whole row is needed (counting and
         * _retrieveFile). The order does not matter because the cursor readers below look columns
         * up by name.
         */
        fun getBaseProjection(): Array<String> = arrayOf(
            COLUMN_id,
            COLUMN_tag,
            COLUMN_file_name,
            COLUMN_uri,
            COLUMN_MIME_type,
            COLUMN_format,
            COLUMN_ts,
            COLUMN_time_out,
            COLUMN_compression_type,
            COLUMN_encryption_type,
            COLUMN_mSize,

            COLUMN_dims_width,
            COLUMN_dims_height,
            COLUMN_dims_stride,
        )
        /**
         * Each reader resolves the column index by name on every call, so the cursor passed in
         * must come from a query whose projection includes that column; the caller must also have
         * moved the cursor onto a row first.
         */
        fun cursorCOLUMN_id(cursor: Cursor): Long = cursor.getLong(cursor.getColumnIndex(COLUMN_id))
        /**
         * The tag is read as a Long, matching the Long passed to insertFileDatabase and compared
         * in deleteTagData.
         */
        fun cursorCOLUMN_tag(cursor: Cursor): Long = cursor.getLong(cursor.getColumnIndex(COLUMN_tag))
        fun cursorCOLUMN_file_name(cursor: Cursor): String = cursor.getString(cursor.getColumnIndex(COLUMN_file_name))
        fun cursorCOLUMN_uri(cursor: Cursor): String = cursor.getString(cursor.getColumnIndex(COLUMN_uri))
        fun cursorCOLUMN_MIME_type(cursor: Cursor): String = cursor.getString(cursor.getColumnIndex(COLUMN_MIME_type))
        fun cursorCOLUMN_format(cursor: Cursor): String = cursor.getString(cursor.getColumnIndex(COLUMN_format))
        fun cursorCOLUMN_ts(cursor: Cursor): Long = cursor.getLong(cursor.getColumnIndex(COLUMN_ts))
        fun cursorCOLUMN_time_out(cursor: Cursor): Long = cursor.getLong(cursor.getColumnIndex(COLUMN_time_out))
        fun cursorCOLUMN_compression_type(cursor: Cursor): String = cursor.getString(cursor.getColumnIndex(COLUMN_compression_type))
        fun cursorCOLUMN_encryption_type(cursor: Cursor): String = cursor.getString(cursor.getColumnIndex(COLUMN_encryption_type))
        fun cursorCOLUMN_mSize(cursor: Cursor): Int = cursor.getInt(cursor.getColumnIndex(COLUMN_mSize))

        fun cursorCOLUMN_dims_width(cursor: Cursor): Int  = cursor.getInt(cursor.getColumnIndex(COLUMN_dims_width))
        fun cursorCOLUMN_dims_height(cursor: Cursor): Int = cursor.getInt(cursor.getColumnIndex(COLUMN_dims_height))
        fun cursorCOLUMN_dims_stride(cursor: Cursor): Int = cursor.getInt(cursor.getColumnIndex(COLUMN_dims_stride))

        /**
         * Writes one row and returns the Uri the provider hands back for it. Enum values and the
         * file Uri are stored as their toString() text, so readers get them back as Strings
         * through the cursor helpers.
         */
        private fun insertFileDatabase(
            cr: ContentResolver,
            id: Long,
            tag: Long,
            fileName: String,
            uri: Uri,
            mime: IOMIMEType,
            format: IOFormat,
            ts: Long,
            timeOut: Long,
            compressionType: IOCompression,
            encryptionType: IOEncryption,
            size: Int,
            width: Int,
            height: Int,
            stride: Int
        ): Uri? {
            // Converts the relative timeOut into the absolute expiry stored in the time_out
            // column, using the same ts that goes into the ts column.
            val expiredTime = FileData.calcExpirationTime(ts, timeOut)
            val values = ContentValues()

            values.put(COLUMN_id, id)
            values.put(COLUMN_tag, tag)
            values.put(COLUMN_file_name, fileName)
            values.put(COLUMN_uri, uri.toString())
            values.put(COLUMN_MIME_type, mime.toString())
            values.put(COLUMN_format, format.toString())
            values.put(COLUMN_ts, ts)
            values.put(COLUMN_time_out, expiredTime)
            values.put(COLUMN_compression_type, compressionType.toString())
            values.put(COLUMN_encryption_type, encryptionType.toString())
            values.put(COLUMN_mSize, size)

            values.put(COLUMN_dims_width, width)
            values.put(COLUMN_dims_height, height)
            values.put(COLUMN_dims_stride, stride)
            // runBlocking holds the calling thread until the block finishes; the block contains no
            // suspending call, so it simply returns the insert result.
            return runBlocking {
                cr.insert(CONTENT_URI, values)
            }
        }

        /**
         * Returns the number of rows in the table, or 0 when the query yields a null cursor or no
         * rows; use closes the cursor on every return path.
         */
        fun getCountInDatabase(context: Context): Int {
            val cr = context.contentResolver
            cr.query(
                CONTENT_URI,
                getBaseProjection(),
                null,
                null,
                null
            ).use { cursor ->
                if (cursor != null && cursor.count > 0) {
                    // count is returned only once the cursor can be positioned on its first row;
                    // otherwise control falls through to the return of 0.
                    if (cursor.moveToFirst()) {
                        return cursor.count
                    }
                }

                return 0
            }
        }
        /**
         * Collects the id of every row, querying only the id column; the result is an empty list
         * when the cursor is null or empty.
         */
        fun listAllIds(context: Context): List<Long> {
            val cr = context.contentResolver
            val tmp = mutableListOf<Long>()
            cr.query(
                CONTENT_URI,
                arrayOf(COLUMN_id),
                null,
                null,
                null
            ).use { cursor ->
                val count = cursor?.count
                if (count == null || count == 0) {
                    return tmp
                }
                // A fresh cursor starts before the first row, so moveToNext visits each row
                // exactly once.
                while (cursor.moveToNext()) {
                    tmp.add(cursorCOLUMN_id(cursor))
                }
            }
            return tmp
        }
        /**
         * Ids are all gathered before any delete, so removing rows cannot disturb the iteration.
         * Only ids whose row delete reports more than 0 rows are counted.
         */
        fun clearDatabase(context: Context): Int {
            var count = 0
            listAllIds(context).forEach { id ->
                if (deleteData(context, id) > 0) {
                    count++
                }
            }
            return count
        }
        /**
         * Deletes the file referenced by row id, then the row itself, and returns the provider's
         * row-delete count. When no row matches, it logs an error but still issues the row delete.
         */
        fun deleteData(context: Context, id: Long): Int {
            val cr = context.contentResolver
            val projectionFull = arrayOf(
                FileDataContract.COLUMN_id,
                FileDataContract.COLUMN_uri
            )

            val currentId = getContentUri(id)
            // Gives up and returns 0 without touching the provider when no row Uri could be built.
            if (currentId == null) {
                Log.d(TAG, "deleteData: Entry does not exist: $id")
                return 0
            }

            cr.query(
                currentId,
                projectionFull,
                null,
                null,
                null
            ).use { cursor ->

                val count = cursor?.count
                if (count == null || count == 0) {
                    Log.e(TAG, "deleteData: Cannot find: $currentId")
                } else {
                    if (cursor.moveToFirst()) {
                        // The file Uri comes from the row's uri column; the result of deleting the
                        // file is not checked, and the row delete below runs either way.
                        val uri = Uri.parse(cursorCOLUMN_uri(cursor))
                        cr.delete(uri, null, null)
                    }
                }
            }

            // delete the database entry:
            return context.contentResolver.delete(
                currentId, null, null)
        }

        /**
         * Deletes every row whose tag equals the given one, together with its file. All rows are
         * queried without a selection, and the tag is filtered in code.
         */
        fun deleteTagData(context: Context, tag: Long): Int {
            val cr = context.contentResolver
            val projectionFull = arrayOf(
                COLUMN_tag,
                COLUMN_id,
                COLUMN_uri
            )

            var count = 0
            cr.query(
                CONTENT_URI,
                projectionFull,
                null,
                null,
                null
            ).use { cursor ->

                val countQuery = cursor?.count
                if (countQuery == null || countQuery == 0) {
                    Log.e(TAG, "deleteData: Cannot find: tag$tag")
                } else {
                    while (cursor.moveToNext()) {
                        val currentTag = cursorCOLUMN_tag(cursor)
                        // For a match, the file Uri and row Uri are taken from the current cursor
                        // row before either delete is issued.
                        if (currentTag == tag) {
                            val currentUri = Uri.parse(cursorCOLUMN_uri(cursor))
                            val currentId = getContentUri(cursorCOLUMN_id(cursor))
                            if (Utils.DEBUG) {
                                val idUri = ContentUris.parseId(currentId!!)
                                Log.d(TAG, "deleteTagData: Deleting tag=$tag, id= $idUri")
                            }
                            cr.delete(currentUri, null, null)

                            // delete the database entry:
                            cr.delete(
                                currentId!!, null, null)

                            // Counts matching rows for which deletes were issued, whatever the
                            // delete calls return.
                            count++
                        }
                    }
                }
            }

            return count
        }

        /**
         * Same as clearDatabase, but the number of deleted rows is discarded.
         */
        fun removeAllFiles(context: Context) {
            clearDatabase(context = context)
        }

        /**
         * Deletes every row, and its file, that FileData.isExpired reports as expired for the
         * given reference time against the stored time_out; it returns how many rows were treated
         * as expired.
         */
        fun removeExpiredFiles(context: Context, time: Long): Int {
            val cr = context.contentResolver
            val projectionFull = arrayOf(
                COLUMN_time_out,
                COLUMN_id,
                COLUMN_uri
            )

            var count = 0
            cr.query(
                CONTENT_URI,
                projectionFull,
                null, null, null
            ).use { cursor ->

                val countQuery = cursor?.count
                if (countQuery == null || countQuery == 0) {
                    if (Utils.DEBUG) {
                        Log.e(TAG, "removeExpiredFiles: No elements exists.")
                    }
                } else {
                    // Only time_out, id and uri are in the projection, and these are the only
                    // readers used on this cursor.
                    while (cursor.moveToNext()) {

                        val isExpired = FileData.isExpired(
                            time,
                            cursorCOLUMN_time_out(cursor)
                        )

                        if (isExpired) {
                            val currentId = getContentUri(cursorCOLUMN_id(cursor))

                            val currentUri = Uri.parse(cursorCOLUMN_uri(cursor))
                            if (Utils.DEBUG) {
                                val idUri = ContentUris.parseId(currentId!!)
                                val timeOut = cursorCOLUMN_time_out(cursor)
                                Log.d(
                                    TAG,
                                    "removeExpiredFiles: Deleting due to expired time, id= $idUri (current time=" +
                                            "$time, expired time=$timeOut)"
                                )
                            }
                            cr.delete(currentUri, null, null)
                            cr.delete(currentId!!, null, null)
                            count++
                        }
                    }
                }
            }
            return count
        }

        /**
         * Reserves a new content Uri under a generated name and records it in a row without
         * writing any bytes; the caller is expected to write to uriFile afterwards. If FileUtils
         * cannot supply a Uri, no row is inserted and both fields of the result are null.
         */
        fun requestFilePlaceholder(
            context: Context,
            mimeType: IOMIMEType,
            format: IOFormat,
            fileNamePrefix: String,
            timeExpireMs: Long,
            compression: IOCompression?,
            encryption: IOEncryption?,
            size: Int,
            width: Int,
            height: Int,
            stride: Int,
            tag: Long
        ): IdUriPair {
            val currentTime = Utils.getCurrentTime()
            val uniqueId = UniqueId.generateUniqueId()
            // The name combines the prefix, a random hex id, the tag, MIME type and format; prefix
            // "img" with tag 7 gives "img_<hex>_tag_7_<mime>.<format>".
            val fileName = createBaseFileName(mimeType, format, fileNamePrefix, tag)
            val uri = FileUtils.requestNewContentUri(context, fileName)
            var key : Uri? = null
            if (uri != null) {
                val cr = context.contentResolver
                // A null compression or encryption argument is recorded as NONE, so the row's type
                // columns are never written from null.
                val compressionTypeSafety = compression ?: IOCompression.NONE
                val encryptionTypeSafety = encryption ?: IOEncryption.NONE
                key = insertFileDatabase(
                    cr = cr,
                    id = uniqueId,
                    tag = tag,
                    fileName = fileName,
                    uri = uri,
                    mime = mimeType,
                    format = format,
                    ts = currentTime,
                    timeOut = timeExpireMs,
                    compressionType = compressionTypeSafety,
                    encryptionType = encryptionTypeSafety,
                    size = size,
                    width = width,
                    height = height,
                    stride = stride
                )
                if (Utils.DEBUG) {
                    val idKey = ContentUris.parseId(key!!)
                    Log.d(TAG, "requestFilePlaceholder, tag=$tag, with key=$idKey")
                }
            }

            if (Utils.DEBUG && key != null) {
                val idKey = ContentUris.parseId(key)
                Log.d(TAG, "requestFilePlaceholder, tag=$tag, with key=$idKey")
            }

            return IdUriPair(key, uri)
        }
        /**
         * Function to save a list of binary buffers in the system files
         *
         * @param context ApplicationContext, used for interaction with the database
         * @param timeOut # milliseconds to expire this data
         * @param buffers the ByteArrays to be saved.
         * @param tag caller tag associated with this file.
         *
         * @return the result of this function will be a Pair<Long, Uri?>, which will be the key to the content Uri, and the Uri itself.
         */
        fun saveBinFile(
            context: Context,
            timeOut: Long,
            compression: IOCompression,
            encryption: IOEncryption,
            buffers: List<ByteArray>,
            tag: Long
        ): Pair<Long, Uri?>? {
            return _binArraytoFile(context, timeOut, compression, encryption, buffers, tag)
        }
        /**
         * Function to save a single binary buffer in the system files
         *
         * @param context ApplicationContext, used for interaction with the database
         * @param timeOut # milliseconds to expire this data
         * @param buffer the ByteArray to be saved.
         * @param tag caller tag associated with this file.
         *
         * @return the result of this function will be a Pair<Long, Uri?>, which will be the key to the content Uri, and the Uri itself.
         */
        fun saveSingleBinFile(
            context: Context,
            timeOut: Long,
            compression: IOCompression,
            encryption: IOEncryption,
            buffer: ByteArray,
            tag: Long
        ): Pair<Long, Uri?>? {
            return _binArraytoFile(context, timeOut, compression, encryption, listOf(buffer), tag)
        }
        /**
         * Saves the buffers through FileUtils, looks up the content Uri for the saved name, checks
         * that it can be read back, and only then inserts the row. It returns the row id together
         * with the row Uri (not the file Uri), or null when any step fails.
         */
        fun _binArraytoFile(
            context: Context,
            timeExpireMs: Long,
            compression: IOCompression,
            encryption: IOEncryption,
            buffers: List<ByteArray>,
            tag: Long
        ): Pair<Long, Uri?>? {
            val mime = IOMIMEType.BINARY_DATA
            val format = IOFormat.BIN
            val uniqueId = UniqueId.generateUniqueId()
            // An empty prefix is passed, so binary file names start with "_".
            val fileName = createBaseFileName(mime, format, "", tag)
            val now = Utils.getCurrentTime()

            val savedBuffer = FileUtils.saveFileToSystem(context, fileName, buffers)
            // A save that returns null or an empty result counts as failure and goes straight to
            // the error log and null return.
            if (savedBuffer != null && savedBuffer.size > 0) {
                val uri = FileUtils.requestExistingContentUri(context, fileName)
                if (uri != null) {
                    // The bytes read back are used only as a non-null check here; the row's size
                    // column comes from savedBuffer.size.
                    val buffer = FileUtils.extractBufferFromContentUri(context.contentResolver, uri)
                    if (buffer != null) {
                        val key = insertFileDatabase(
                            cr = context.contentResolver,
                            id = uniqueId,
                            tag = tag,
                            fileName = fileName,
                            uri = uri,
                            mime = mime,
                            format = format,
                            ts = now,
                            timeOut = timeExpireMs,
                            compressionType = compression,
                            encryptionType = encryption,
                            size = savedBuffer.size,
                            width = 0,
                            height = 0,
                            stride = 0
                        )

                        // parseId takes the trailing numeric segment of the row Uri, giving the
                        // Long half of the returned Pair.
                        val keyId = ContentUris.parseId(key!!)
                        if(Utils.DEBUG) {
                            Log.d(TAG, "_binArraytoFile: saved in tag=$tag db key=$keyId uri=$key")
                        }
                        return Pair(keyId, key)
                    }
                }
            }

            Log.e(TAG, "_binArraytoFile: Error saving buffer with id=$uniqueId")
            return null
        }


        /**
         * Takes a row Uri, such as the second element returned by saveBinFile, and returns the
         * file's bytes.
         */
        fun getFileInBuffer(context: Context?, uri: Uri?): ByteArray? {
            return _retrieveFile(context, uri)
        }
        /**
         * Takes a row id and builds its row Uri with getContentUri before reading.
         */
        fun retrieveFileInBuffer(context: Context?, id: Long): ByteArray? {
            return _retrieveFile(context, getContentUri(id))
        }
        /**
         * Looks up the row at uri, reads its uri column to find the file, and reads the whole file
         * into a new ByteArray. It returns null when the context or uri is null, the row is
         * missing, or the file stream cannot be opened.
         */
        fun _retrieveFile(context: Context?, uri: Uri?): ByteArray? {
            val cr = context?.contentResolver
            if (context == null || cr == null || uri == null) {
                return null
            }
            val projectionFull = getBaseProjection()

            cr.query(uri, projectionFull, null, null, null)
                .use { cursor ->
                    val count = cursor?.count
                    if (count == null || count == 0) {
                        Log.e(TAG, "_retrieveFile: Cannot find: $uri")
                        return null
                    }

                    if (!cursor.moveToFirst()) {
                        return null
                    }

                    // Runs a second query over the whole table; the count only appears in the
                    // debug log below.
                    val countQuery = getCountInDatabase(context)
                    val sId = cursorCOLUMN_id(cursor)
                    val sfileName = cursorCOLUMN_file_name(cursor)
                    val sUri = cursorCOLUMN_uri(cursor)
                    val sMime = cursorCOLUMN_MIME_type(cursor)
                    val sFormat = cursorCOLUMN_format(cursor)
                    val sTs = cursorCOLUMN_ts(cursor)
                    if (Utils.DEBUG) {
                        Log.d(
                            TAG,
                            " Results:  count: $countQuery sId: $sId sfileName: $sfileName sUri: $sUri sMime:" +
                                    " $sMime sFormat: $sFormat sTs: $sTs"
                        )
                    }
                    // The file Uri is parsed from the row before the cursor is closed.
                    val currentUri = Uri.parse(sUri)
                    cursor.close()

                    val inputStream = cr.openInputStream(currentUri)
                    if (inputStream == null) {
                        cursor.close()
                        Log.e(TAG, "_retrieveFile: error getting file $currentUri")
                        return null
                    }
                    // The buffer is sized from FileUtils.querySize, so the result length is that
                    // size even if the stream delivers fewer bytes.
                    val bufferSize = FileUtils.querySize(cr, currentUri)
                    val buffer = ByteArray(bufferSize)
                    // a single read may return fewer bytes than requested
                    var offset = 0
                    // Loops until the buffer is full or the stream ends; for a 10-byte size, a
                    // first read of 6 moves offset to 6 and the next read asks for the remaining
                    // 4. A read of -1 stops early and leaves the remaining bytes as zero.
                    while (offset < bufferSize) {
                        val read = inputStream.read(buffer, offset, bufferSize - offset)
                        if (read < 0) break
                        offset += read
                    }
                    inputStream.close()
                    cursor.close()
                    return buffer
                }
        }
        /**
         * The random hex id keeps names distinct across calls that use the same prefix, tag and
         * type; tag, MIME type and format are placed in the name as their string forms.
         */
        private fun createBaseFileName(mime: IOMIMEType, format: IOFormat, fileName: String, tag: Long): String {
            return "$fileName" +
                    "_" +
                    "${UniqueId.generateUniqueIdHexStr()}" +
                    "_tag_$tag" +
                    "_$mime.$format"
        }
    }
}
