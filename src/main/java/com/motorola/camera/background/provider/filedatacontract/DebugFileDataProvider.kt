/*
 * Round-trips generated data through FileDataContract and logs whether what comes back matches
 * what was written. runTest prepares the base directory with FileUtils, then runs ten passes. Each
 * pass saves several files under one shared tag, reads them back after a direct save and after
 * writing into a requested placeholder, and finally deletes everything with that tag. Mismatches
 * are only logged, never thrown, and the sleeps block the calling thread.
 */
package com.motorola.camera.background.provider.filedatacontract

import android.content.Context
import android.util.Log
import com.motorola.camera.background.common.IOCompression
import com.motorola.camera.background.common.IOEncryption
import com.motorola.camera.background.common.IOFormat
import com.motorola.camera.background.common.IOMIMEType
import com.motorola.camera.background.common.UniqueId
import kotlin.random.Random

class DebugFileDataProvider {
    /** Test class to test the validity of file write/read to FileUtils & Filedb contract
     */
    companion object {
        private val TAG = "DebugFileProvider"

        fun runTest(context: Context) {
            FileUtils.createBaseDir(context)
            TEST_ContentProvider(context)
        }

        private fun TEST_FileUtils(context: Context) {
            Log.d(TAG, "Testing File Provider : FileUtils")
            for (iter in 1..10) {
                Log.e(TAG, "Testing iteration: " + iter)
                testReadWriteFileProvider(context)
                Thread.sleep(2000L)
            }
        }

        /**
         * Runs ten passes of five rounds with a 2-second sleep after each pass, so one call takes
         * at least 20 seconds plus I/O.
         */
        private fun TEST_ContentProvider(context: Context) {
            Log.d(TAG, "Testing File database Content Provider : FileDataContract")
            for (iter in 1..10) {
                Log.e(TAG, "Testing iteration: " + iter)
                TestContentProviderReadWrite(context,5)
                Thread.sleep(2000L)
            }
        }

        private fun testReadWriteFileProvider(context: Context) {
            // Test FileUtils
            val FILEPATH = UniqueId.generateUniqueIdHexStr()

            // data to be saved into a file
            val header = generateRandomData(1000)
            val pre = generateRandomData(1000)
            val post = generateRandomData(500)
            val footer = generateRandomData(500)
            val buffer = header.plus(pre).plus(post).plus(footer)

            FileUtils.saveFileToSystem(context, FILEPATH, listOf(header, pre, post, footer))

            FileUtils.requestExistingContentUri(context, FILEPATH)?.let { contentURI ->
                val dataFromContentURI = FileUtils.extractBufferFromContentUri(context.contentResolver, contentURI)
                dataFromContentURI?.let {
                    val compare = compareData(buffer, dataFromContentURI)
                    Log.d(TAG, "extractBufferFromContentUri: Comparing data: results = " + compare)
                    Log.d(TAG, "contentURI:" + contentURI)
                }
            }

            FileUtils.extractBufferFromFile(context, FILEPATH)?.let {
                val compare = compareData(buffer, it)
                Log.d(TAG, "extractBufferFromFile : Comparing data: results = " + compare)
            }

            val time = FileUtils.getLastModifiedTime(context, FILEPATH)
            Log.d(TAG, "time " + time)

            val isFileDeleted = FileUtils.deleteFileOnSystem(context, FILEPATH)
            Log.d(TAG, "file deleted: " + FILEPATH + " : " + isFileDeleted)
        }

        /**
         * Tests the Filedb contract to check the validity of saved file into database and filesystem
         */
        private fun TestContentProviderReadWrite(context: Context, iterations: Int) {
            // test read / write to Content provider
            FileDataContract.clearDatabase(context)
            // One tag is shared by every file saved in all rounds, which lets the single
            // deleteTagData call at the end remove them together.
            val tagUniqueId = UniqueId.generateUniqueId()

            repeat(iterations) { iter ->
                // data to be saved into a file
                val header = generateRandomData(1000L)
                val pre = generateRandomData(1000L)
                val post = generateRandomData(500L)
                val footer = generateRandomData(500L)
                // Each round expects 3000 bytes of content (1000 + 1000 + 500 + 500), in the same
                // order as the list handed to the writers.
                val buffer = header.plus(pre).plus(post).plus(footer)
                val data: List<ByteArray> = listOf(header, pre, post, footer)

                // Save data into content provider and compare the extracted data
                val savedFile = FileDataContract.saveBinFile(context, 0, IOCompression.NONE, IOEncryption.NONE, data, tagUniqueId)
                // If saving returns null, id falls back to 0 and contentURI is null. The read then
                // receives a null URI, and the comparison is skipped whenever the read returns
                // null.
                val id = savedFile?.first ?: 0L
                val contentURI = savedFile?.second
                Log.d(TAG, "saveBinFile : uri= " + contentURI + " : id = " + id)
                val dataFromContentProvider = FileDataContract.getFileInBuffer(context, contentURI)

                dataFromContentProvider?.let {
                    val compare = compareData(buffer, it)
                    Log.d(TAG, "extractBufferFromFile : Comparing data: results = " + compare)
                }

                // Test the filedb temp directory
                FileDataContract.deleteData(context, id)

                // The placeholder is declared as 10000 bytes, but only the 3000 bytes of the four
                // chunks are written into it. The comparison against buffer passes only if the
                // read returns exactly those bytes.
                val filePlaceholder = FileDataContract.requestFilePlaceholder(
                    context, mimeType = IOMIMEType.BINARY_DATA,
                    format = IOFormat.BIN,
                    fileNamePrefix = "",
                    timeExpireMs = 0L, compression = null, encryption = null,
                    size = 10000, width = 0, height = 0, stride = 0,
                    tag = tagUniqueId,
                )
                Log.d(TAG, "requestFilePlaceholder: databaseUri = " + filePlaceholder.uriFileDB + "fileUri = " + filePlaceholder.uriFile + "filePath = " + filePlaceholder.uriFile?.path)

                // Write data to the placeholder file
                filePlaceholder.uriFile?.let { placeholderFileURI ->
                    context.contentResolver.openOutputStream(placeholderFileURI, "rw").use { stream ->
                        Log.d(TAG, "Writing file to: " + placeholderFileURI.toString())
                        // Chunks are written in list order, so the file content matches buffer,
                        // and use closes the stream even if a write throws. If openOutputStream
                        // returns null, the writes are silently skipped.
                        data.forEach {
                            stream?.write(it); // Write each byte array to the file
                        }
                    }
                }
                // This reads through the database URI rather than the file URI the data was
                // written to, so the comparison passes only if both reach the same content.
                val dataFromContentPlaceholder = FileDataContract.getFileInBuffer(context, filePlaceholder.uriFileDB)

                dataFromContentPlaceholder?.let {
                    val compare = compareData(buffer, it)
                    Log.d(TAG, "requestFilePlaceholder : Comparing data: results = " + compare)
                }

                val DatabaseCount = FileDataContract.getCountInDatabase(context)
                Log.d(TAG, "Database count: " + DatabaseCount)
            }

            // Now run delete based on tag
            val deleteCount =  FileDataContract.deleteTagData(context, tagUniqueId)
            // The count is logged after deleteTagData, so the remaining count shows whether every
            // row with the tag was removed.
            val DatabaseCount = FileDataContract.getCountInDatabase(context)
            Log.d(TAG, "Deleted count= " + deleteCount  + ", Last Database count: " + DatabaseCount)
        }

        private fun generateRandomData(desiredSize: Long): ByteArray {
            // The 62 characters are all single-byte ASCII, so the UTF-8 array from toByteArray has
            // exactly desiredSize bytes; for example, 500 picks give a 500-byte array.
            val chars = ('0'..'9') + ('A'..'Z') + ('a'..'z')

            val randomString = (1..desiredSize)
                .map { chars[Random.nextInt(0, chars.size)] }
                .joinToString("")

            // Convert the string to a ByteArray
            return randomString.toByteArray()
        }

        private fun compareData(buf0: ByteArray, buf1: ByteArray) : Boolean {
            // contentEquals compares the lengths and then each byte in order, so arrays of
            // different sizes are simply unequal.
            val isEqual = buf0.contentEquals(buf1)
            return isEqual
        }
    }
}
