package com.motorola.camera.background.provider.filedatacontract

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.content.FileProvider
import com.motorola.camera.background.common.Utils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * This utility will handle all files saved or removed to/from storage.
 */
class FileUtils {
    companion object {
        /**
         * Starting the TAG to be defined in Companion Object
         */
        private val TAG = this::class.java.simpleName

        /**
         * Return the base file system to save files
         */
        fun getBasePathFile(context: Context): File {
            return File(context.filesDir, FileProviderCustom.BASE_DIR)
        }

        /**
         * Create the base folder to save files if not exist
         */
        fun createBaseDir(context: Context)
        {
            val baseDir = getBasePathFile(context)
            // Checked before every save, so a removed cache folder is recreated on the next write.
            if (! baseDir.exists())
            {
                baseDir.mkdirs()
                if( Utils.DEBUG ) Log.d(TAG, "Creating new directory: $baseDir")
            }
        }

        /**
         * Get the specific file from system
         * @param context The context to provide the system path
         * @param fileName The File Name
         * @return File if exist or null otherwise
         */
        fun getFileFromSystem(context: Context, fileName: String): File?
        {
            val file = File(getBasePathFile(context), fileName)
            // A directory with this name counts as missing, so callers only ever get a regular
            // file.
            if (file.isFile && file.exists()) return file
            return null
        }

        /**
         * Save a specific file to system
         * @param context Context to get system path
         * @param fileName The File Name
         * @param buffer Buffer containing all data from the file
         * @return FileStatus the results details (size, Uri, valid or not)
         */
        @Throws(IOException::class)
        fun saveFileToSystem(
            context: Context,
            fileName: String,
            buffer: ByteArray
        ): FileStatus? {
            // Add a margin of about 10% to the file size before checking the free space
            val fileSize = buffer.size
            // Adds a tenth of the size, rounded to nearest: 1000 bytes gives 100 + 1000 = 1100; 14
            // bytes gives 1 + 14 = 15.
            val estimatedSize = (fileSize + 5) / 10 + fileSize

            createBaseDir(context)
            val basePath = getBasePathFile(context)
            val file = File(basePath, fileName)
            // When space is short nothing is created or written, and the caller gets null rather
            // than an exception.
            if (estimatedSize < basePath.usableSpace) {
                // Opening truncates any existing file of the same name, so a save replaces it.
                FileOutputStream(file).use { output ->
                    output.write(buffer)
                }
                // The Uri is built after use has closed the stream, so readers see the whole file.
                val uri =
                    FileProvider.getUriForFile(context, FileProviderCustom.AUTHORITY, file)
                return FileStatus(
                    true,
                    uri,
                    fileSize
                )
            }
            return null
        }

        /**
         * Save a specific file to system with stream of buffer
         * @param context Context to get system path
         * @param fileName The File Name
         * @param buffers List of Buffers temporaries stored
         * @return FileStatus the results details (size, Uri, valid or not)
         */
        @Throws(FileNotFoundException::class)
        fun saveFileToSystem(
            context: Context,
            fileName: String,
            buffers: List<ByteArray>
        ): FileStatus? {
            // Add a margin of about 10% to the file size before checking the free space
            var fileSize = 0
            // An empty list gives size 0, so an empty file is still created and returned.
            buffers.forEach {
                fileSize += it.size
            }
            val estimatedSize = (fileSize + 5) / 10 + fileSize

            createBaseDir(context)
            val basePath = getBasePathFile(context)
            val file = File(basePath, fileName)
            if (estimatedSize < basePath.usableSpace) {
                // Buffers are written back to back in list order, with no separators.
                FileOutputStream(file).use { outputStream ->
                    buffers.forEach { outputStream.write(it) }
                    outputStream.close()
                }
                val uri =
                    FileProvider.getUriForFile(context, FileProviderCustom.AUTHORITY, file)
                return FileStatus(
                    true,
                    uri,
                    fileSize
                )
            }
            return null
        }

        /**
         * Get byte buffer to specific file from system
         * @param context Context to get system path
         * @param fileName FileName
         * @return Byte Array buffer if success, null if failure (file not found)
         */
        fun extractBufferFromFile(
            context: Context,
            fileName: String
        ): ByteArray? {
            val sourceFile = getFileFromSystem(context, fileName)
            // Reads the whole file into memory; null when absent or a directory.
            return sourceFile?.readBytes()
        }

        /**
         * Get byte buffer to specific file from system
         * @param contentResolver Context's ContentResolver
         * @param uri Content File Uri
         * @return Byte Array buffer if success, null if failure (file not found)
         */
        @Throws(FileNotFoundException::class)
        fun extractBufferFromContentUri(
            contentResolver: ContentResolver,
            uri: Uri
        ): ByteArray? {
            // Only a missing target is turned into null; other IOExceptions reach the caller, and
            // a null stream also yields null.
            return try {
                val inputStream = contentResolver.openInputStream(uri)
                inputStream?.use { it.readBytes() }
            } catch (exception: FileNotFoundException) {
                Log.e(TAG, "File not found, uri: $uri")
                null
            }
        }

        /**
         * Remove a specific file from system
         * @param context Context to get storage system path
         * @param fileName FileName
         * @return True if the file was found, False if file not found
         */
        fun deleteFileOnSystem(
            context: Context,
            fileName: String
        ): Boolean {
            val file = getFileFromSystem(context, fileName)
            // The result reports whether the file was found, not whether delete succeeded.
            file?.delete()
            return file != null
        }

        /**
         * Get the file's full path
         * @param context Context to get system path
         * @param fileName FileName
         * @return String (path) if success, null if failure
         */
        fun getFilePath(
            context: Context,
            fileName: String
        ): String? {
            var fullPath: String? = null
            // Null for a missing name or a directory.
            getFileFromSystem(context, fileName)?.let {
                fullPath = it.absolutePath
            }
            return fullPath
        }

        /**
         * Remove all files saved from system
         * @param context Context to get system path
         */
        fun removeAllFiles(context: Context) {
            // Walks recursively, so files in subfolders are deleted too, but every folder,
            // including the base, is kept; a missing base deletes nothing.
            getBasePathFile(context).walk().forEach { if (it.isFile) it.delete() }
        }

        /**
         * Get the last update as epoch time to a specific file
         * @param context Context to get system path
         * @param fileName File name
         * @return Epoch time if success, otherwise null if failure (file not found)
         */
        fun getLastModifiedTime(context: Context, fileName: String): Long? {
            val file = getFileFromSystem(context, fileName)
            // Milliseconds since the epoch; null when the file is absent.
            return file?.lastModified()
        }

        /**
         * Create a new empty file and return its content Uri
         * @param context Context to get the repository
         * @param fileName File name
         * @return Uri if success, otherwise null if failure
         */
        @Throws(IOException::class)
        fun requestNewContentUri(context: Context?, fileName: String): Uri? {
            // A null context returns null without touching storage.
            context ?: return null

            val basePath = getBasePathFile(context)
            val destinationFile = File(basePath, fileName)

            // The base folder must already exist (see createBaseDir), or createNewFile throws
            // IOException; an existing name returns false, so it gives null and the file is left
            // as is.
            return if(destinationFile.createNewFile()){
                if( Utils.DEBUG ) Log.d(TAG, "requestNewContentUri: empty file created" + destinationFile.path)
                FileProvider.getUriForFile(context, FileProviderCustom.AUTHORITY, destinationFile)
            }else{
                Log.e(TAG,"requestNewContentUri: Not able to create file: "+ destinationFile.path)
                null
            }
        }

        /**
         * Just simple generate a Uri from a file that is exist
         * @param context Context to get the repository
         * @param fileName File name
         * @return Uri if success, otherwise null if failure
         */
        fun requestExistingContentUri(context: Context, fileName: String): Uri? {
            // Null for a missing file, so getUriForFile is only called on an existing one.
            return getFileFromSystem(context, fileName)?.let { file ->
                FileProvider.getUriForFile(context, FileProviderCustom.AUTHORITY, file)
            }
        }

        /**
         * Just a placeholder for now, to handle compress a File
         * @return Always False
         */
        fun compressFile(): Boolean {
            return false
        }

        /**
         * Just a placeholder for now, to handle decompress a File
         * @return Always False
         */
        fun decompressFile(): Boolean {
            return false
        }

        /**
         * Just a placeholder for now, to handle encrypt a File
         * @return Always False
         */
        fun encryptFile(): Boolean {
            return false
        }

        /**
         * Just a placeholder for now, to handle decrypt a File
         * @return Always False
         */
        fun decryptFile(): Boolean {
            return false
        }


        /**
         * Helper to retrieve the file name from original system
         * @param resolver ContentProvider (Context's Resolver)
         * @param uri input Uri
         * @return FileName
         */
        fun queryName(resolver: ContentResolver, uri: Uri): String {
            // The Uri must return a cursor with at least one row and a DISPLAY_NAME column; a null
            // cursor throws here.
            val returnCursor: Cursor =
                resolver.query(uri, null, null, null, null)!!
            val name: String
            try {
                val nameIndex: Int = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                returnCursor.moveToFirst()
                name = returnCursor.getString(nameIndex)
            } finally {
                returnCursor.close()
            }
            return name
        }

        /**
         * Helper to retrieve the file size from original system
         * @param resolver ContentProvider (Context's Resolver)
         * @param uri input Uri
         * @return FileSize
         */
        fun querySize(resolver: ContentResolver, uri: Uri): Int {
            val returnCursor: Cursor =
                resolver.query(uri, null, null, null, null)!!
            // Same preconditions as queryName, with a SIZE column; the value is read as Int, as
            // FileStatus stores it.
            val sizeIndex: Int = returnCursor.getColumnIndex(OpenableColumns.SIZE)
            returnCursor.moveToFirst()
            val size: Int = returnCursor.getInt(sizeIndex)
            returnCursor.close()
            return size
        }

    }
}
