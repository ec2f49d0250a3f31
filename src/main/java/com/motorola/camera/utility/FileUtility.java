package com.motorola.camera.utility;

import static com.motorola.camera.Util.DEBUG;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.BinderThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.motorola.camera.background.common.IOCompression;
import com.motorola.camera.background.common.IOEncryption;
import com.motorola.camera.background.provider.filedatacontract.FileDataContract;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import kotlin.Pair;

public class FileUtility {

    private static final String TAG = "FileUtility";

    /**
     * @param zipFile the zipped file
     * @return the uncompressed file size
     * @throws IOException if the file does not exist
     */
    public static long getUncompressedSize(@NonNull File zipFile) throws IOException {
        long size = 0;

        ZipFile file = new ZipFile(zipFile);
        final Enumeration<?> enumeration = file.entries();
        while (enumeration.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) enumeration.nextElement();

            if (!entry.isDirectory()) {
                size += entry.getSize();
                if (DEBUG) Log.d(TAG, "Zipped File: " + entry.getName() + " / Size: " +
                            entry.getSize() + " / Compressed: " + entry.getCompressedSize());
            }
        }
        file.close();

        return size;
    }

    /**
     * @return the external storage available size in bytes
     */
    public static long getExternalAvailableSize() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blocks = statFs.getAvailableBlocksLong();
        long size = statFs.getBlockSizeLong();
        // Space available to this app rather than all free blocks. Both factors are long, so large
        // volumes do not overflow.
        return (blocks * size);
    }

    /**
     * This method will delete a file, or a folder, recursively.
     * Only counts files, not folders!
     *
     * @param file File object to delete, nullable
     * @return number of files deleted.
     */
    public static int delete(File file) {
        int count = 0;
        if (file == null || !file.exists()) {
            return 0;
        }

        // The type is read before deletion because isDirectory() is false once the path is gone,
        // and folders must stay out of the count.
        boolean isDirectory = file.isDirectory();
        if (isDirectory) {
            File[] list = file.listFiles();
            if (list != null) {
                for (File item : list) {
                    // Children go first since File.delete() fails on a non-empty directory.
                    count += delete(item);
                }
            } else {
                // When listing fails, the directory itself is still attempted. delete() then fails
                // if it has contents, and nothing is counted for it.
                if (DEBUG) Log.d(TAG, "Error listing files in " + file.getAbsolutePath());
            }
        }
        boolean result = file.delete();

        // add to count only if is not a folder and really deleted
        if (!isDirectory && result) {
            count += 1;
        }

        return count;
    }

    /**
     * This method will count files in folders recursively.
     * Only counts files, not folders!
     *
     * @param file File object to count, nullable
     * @return number of files in the folder.
     */
    public static int count(File file) {
        int count = 0;
        if (file == null || !file.exists()) {
            return 0;
        }

        if (!file.isDirectory()) {
            // An existing path that is not a directory counts as one file. Directories themselves
            // add nothing.
            return 1;
        } else {
            File[] list = file.listFiles();
            if (list != null) {
                for (File item : list) {
                    count += count(item);
                }
            } else {
                if (DEBUG) Log.d(TAG, "Error listing files in " + file.getAbsolutePath());
            }
        }
        return count;
    }

    /**
     * This method will move one file from one place to another.
     *
     * @param source File which is to be moved
     * @param target File which is to be overwritten
     * @return success if the move is successful.
     */
    public static boolean move(File source, File target) {
        boolean result = false;
        try {
            // An existing target is parked under a ".bak" name so renaming source onto it does not
            // collide.
            File temp = new File(target.getParent(), target.getName() + ".bak");
            boolean parked = false;
            if (target.exists()) {
                // A backup left from an earlier call is cleared so target can take that name.
                if (temp.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    temp.delete();
                }
                boolean tempRename = target.renameTo(temp);
                parked = tempRename;
                if (DEBUG) Log.d(TAG, "rename: " + tempRename + "/ target: " + target.getName()
                        + " / temp: " + temp.getName());
            }

            if (DEBUG) Log.d(TAG, "source: " + source.getAbsolutePath() + "/ target: "
                    + target.getAbsolutePath());
            // File.renameTo reports failure by returning false, for example across file systems.
            // The result reflects only this step.
            result = source.renameTo(target);

            // If the rename failed, the parked original is restored. Otherwise the backup is
            // removed.
            if (!result && parked) {
                //noinspection ResultOfMethodCallIgnored
                temp.renameTo(target);
            } else if (temp.exists()) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        } catch (SecurityException e) {
            if (DEBUG) Log.d(TAG, "Error moving files", e);
        }

        return result;
    }

    /**
     * This method will unzip a file to a directory
     *
     * @param zipFile File to unzip
     * @param targetDirectory Path which the contents will be exported
     * @return true is successfully unzipped, false otherwise
     */
    public static boolean unzip(@NonNull File zipFile, @NonNull File targetDirectory) {
        boolean result = true;
        try (ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(
                            new FileInputStream(zipFile)))) {
            int size;
            byte[] buffer = new byte[8192];

            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                if (DEBUG) Log.d(TAG, "Zipped Name: " + entry.getName());

                // Each entry name is resolved and checked to stay inside targetDirectory before
                // anything is created or written.
                File file = validateFile(targetDirectory, entry.getName());
                // A directory entry is itself the folder to create. A file entry needs its parent,
                // which the archive may not list separately.
                File parent = entry.isDirectory()? file : file.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " +
                                parent.getAbsolutePath());
                }

                if (!entry.isDirectory()) {
                    if(file.exists()) {
                        // An existing file is removed first so the entry fully replaces it.
                        file.delete();
                    }
                    try (FileOutputStream fileStream = new FileOutputStream(file)) {
                        // read() returns -1 at the end of the current entry, not the whole
                        // archive, so this loop copies exactly one entry.
                        while ((size = zipStream.read(buffer)) != -1) {
                            fileStream.write(buffer, 0, size);
                        }
                    }
                    long time = entry.getTime();
                    // Entries with no recorded time return -1. Only positive times are applied.
                    if (time > 0){
                        file.setLastModified(time);
                    }
                }
            }
        } catch (IOException e) {
            // Any I/O error stops extraction and returns false. Files already written stay in
            // place. The IllegalStateException from validateFile is not caught here and reaches
            // the caller.
            result = false;
            Log.e(TAG, "Failed unzipping file: " + zipFile.getName());
        }
        return result;
    }

    private static File validateFile(@NonNull File dir, @NonNull String name) throws IOException {
        File file = new File(dir, name);

        String dirCanonicalPath = dir.getCanonicalPath();
        // Canonical paths resolve ".." segments and symbolic links, so an entry is judged by where
        // it really lands. The separator appended in the check keeps a sibling such as /data/out2
        // from passing as inside /data/out.
        String fileCanonicalPath = file.getCanonicalPath();

        // The entry must resolve to the target directory itself or a path inside it
        if (!fileCanonicalPath.equals(dirCanonicalPath)
                && !fileCanonicalPath.startsWith(dirCanonicalPath + File.separator)) {
            throw new IllegalStateException("File is outside extraction target directory.");
        }

        return file;
    }

    /**
     * Return the File size of the given file path.
     *
     * @param filePath File path
     * @return "0" if the file does not exists or the path is empty.
     * The actual file size otherwise.
     */
    public static long getFileSize(String filePath) {
        // A null or empty path gives 0 without touching the file system.
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        return getFileSize(new File(filePath));
    }

    public static long getFileSize(File file) {
        return ((file == null) || !file.exists()) ? 0 : file.length();
    }

    /**
     * These methods do blocking provider I/O and, per the annotations, are meant for worker or
     * binder threads.
     */
    @BinderThread
    @WorkerThread
    public static class FileContentProviderUtility {
        /**
        * Helper class to insert a byte buffer to file content provider
        *
        * @param context The context
        * @param byteBuffer source byte buffer
        * @param modificationTime last Modification Time in milliseconds
        *
        * @return content Uri of the saved record.
        * */
        public static Uri saveByteBuffer(@NonNull Context context, @NonNull ByteBuffer byteBuffer,
                                         long modificationTime) throws IOException {
            // Copies from the current position to the limit. The caller's buffer position is
            // advanced to its limit.
            byte[] byteArray = new byte[byteBuffer.remaining()];
            byteBuffer.get(byteArray);

            Uri contentUri = saveRecord(context, byteArray, modificationTime);

            if (DEBUG) Log.d(TAG, "Byte buffer successfully saved to contentURI:" + contentUri);

            return contentUri;
        }

        /**
        * Helper class to read from a Uri into a byte buffer
        *
        * @param context The context
        * @param contentUri  content Uri
        *
        * @return ByteBuffer Data read.
        * */
        public static ByteBuffer readByteBuffer(@NonNull Context context,
                                                Uri contentUri) throws IOException {
            byte[] data = readByteRecord(context, contentUri);

            if (DEBUG) Log.d(TAG, "Byte buffer successfully read from to URI:" + contentUri);

            // Wraps the array without copying. The returned buffer starts at position 0.
            return ByteBuffer.wrap(data);
        }

        /**
        * Helper class to save a record to the file content
        *
        * @param context The context
        * @param data that needs to be saved to persistent storage.
        * @param modificationTime - Lastmodified time
        *
        * @return database file URI.
        * */
        public static Uri saveRecord(@NonNull Context context, @NonNull String data,
                                     Long modificationTime) throws IOException {
            // getBytes() uses the platform default charset. readRecord decodes with the same
            // default.
            return saveRecord(context, data.getBytes(), modificationTime);
        }

        private static Uri saveRecord(@NonNull Context context,
                               @NonNull byte[] data, Long modificationTime) throws IOException {
             // saveBinFile takes a list of chunks. The whole payload is passed as one chunk, with
             // no compression or encryption.
             List<byte[]> backupData = Collections.singletonList(data);

             // The pair's second element carries the new record's Uri. A null pair or a null Uri
             // becomes an IOException, so callers never receive null.
             Pair<?, ?> saveResult = FileDataContract.Companion.saveBinFile(context,
                    0L, IOCompression.NONE, IOEncryption.NONE, backupData, modificationTime);
            if (saveResult == null || saveResult.getSecond() == null) {
                Log.w(TAG, "Failed to save byte data to file provider");
                throw new IOException("Failed to save byte data to file provider");
            }
            if (DEBUG) {
                Log.d(TAG, "Saved record to DB. DB URL : " + saveResult.getSecond());
            }
            return (Uri) saveResult.getSecond();
        }

        /**
          * Helper class to read a text from an URL
          *
          * @param context The context
          * @param contentUri content URI for the data
          *
          * @return text data if the URL is valid
          * */
        public static String readRecord(@NonNull Context context,
                                 @NonNull Uri contentUri) throws IOException {
            byte[] data = readByteRecord(context, contentUri);

            return new String(data);
        }

        private static byte[] readByteRecord(@NonNull Context context,
                                 @NonNull Uri contentUri) throws IOException {
            if (DEBUG) Log.d(TAG, "Reading record from DB : " + contentUri);
            byte[] dataArray  = FileDataContract.Companion.getFileInBuffer(context, contentUri);

            // A null result becomes an IOException, so callers never receive null.
            if (dataArray == null) {
                Log.w(TAG, "Failed to read record from URL " + contentUri);
                throw new IOException("Failed to read record for URL " + contentUri);
            }

            if (DEBUG) Log.d(TAG, "Reading record from DB Successful. Data size: "
                        + dataArray.length);

            return dataArray;
        }

    }
}
