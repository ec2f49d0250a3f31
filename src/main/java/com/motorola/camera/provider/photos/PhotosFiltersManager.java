/*
 * Keeps a process-wide list of photo filters fetched from a photos provider through
 * PhotosProviderCaller, and applies a chosen filter to encoded image bytes by passing temporary
 * files to that provider. loadFilters must succeed with a non-empty result before getFilters
 * returns anything, since an empty list doubles as the "not loaded" state. The list sits in a
 * lazily created singleton guarded by the class lock of the static synchronized methods;
 * filterImage never touches it. Provider failures are logged and swallowed: loading yields false
 * or fewer filters, filtering yields the input buffer unchanged.
 */
package com.motorola.camera.provider.photos;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Photos filters manager.
 */
@SuppressWarnings({"PMD.BooleanGetMethodName", "PMD.LinguisticNaming", "PMD.CommentSize"})
public class PhotosFiltersManager {

    private static final String TAG = "PhotosFiltersManager";

    // Appended to the source name to build the output temp file, so input and output temp files
    // never share a name.
    private static final String FILTERED_SUFFIX = "_FILTERED";

    // Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
    // makes that creation happen once.
    private static class LazyLoader {
        private static final PhotosFiltersManager INSTANCE = new PhotosFiltersManager();
    }

    private final List<Filter> mFilters = new ArrayList<>();

    private PhotosFiltersManager() {
        // prevent instantiation
    }

    private static PhotosFiltersManager getInstance() {
        return LazyLoader.INSTANCE;
    }

    // Returns true both when already loaded and when a query finishes; a query that yields zero
    // filters still returns true but leaves isInitialized false, so the next call queries again.
    public static synchronized boolean loadFilters() {
        // filters already loaded
        if (isInitialized()) {
            if (Util.DEBUG) {
                Log.d(TAG, "loadFilters has been called already");
            }
            return true;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "loadFilters");
        }

        try {
            final PhotosProviderCaller photosProviderCaller =
                    new PhotosProviderCaller(CameraApp.getInstance());

            // The provider version is only requested when the feature check passes, because the
            // operator short-circuits.
            if (!LaunchGalleryTask.isPhotosFiltersSupported() ||
                    !isSupported(photosProviderCaller)) {
                if (Util.DEBUG) {
                    Log.d(TAG, "loadFilters unsupported version");
                }
                return false;
            }

            final List<Filter> filters = queryFilters(photosProviderCaller);

            // Replaces the contents in place rather than swapping the list, so views handed out by
            // getFilters show the new filters.
            getInstance().mFilters.clear();
            getInstance().mFilters.addAll(filters);

            if (Util.DEBUG) {
                Log.d(TAG, "loadFilters size:" + getInstance().mFilters.size());
            }

            return true;
        } catch (SecurityException se) {
            Log.w(TAG, "Photos Provider", se);
        }

        return false;
    }

    public static synchronized void unloadFilters() {
        if (Util.DEBUG) {
            Log.d(TAG, "unloadFilters");
        }

        getInstance().mFilters.clear();
    }

    public static synchronized boolean isInitialized() {
        return !getInstance().mFilters.isEmpty();
    }

    @NonNull
    public static synchronized List<Filter> getFilters() {
        // A read-only view over the live list, not a copy: a later load or unload changes what a
        // held view shows, outside this lock.
        return Collections.unmodifiableList(getInstance().mFilters);
    }

    // Never throws SecurityException; callers get either the filtered bytes or the very buffer
    // they passed in.
    @NonNull
    public static ByteBuffer filterImage(@NonNull final FileName fileName,
            @NonNull final ByteBuffer byteBuffer, @NonNull final Filter filter) {

        try {
            final PhotosProviderCaller photosProviderCaller =
                    new PhotosProviderCaller(CameraApp.getInstance());
            return applyFilter(photosProviderCaller, fileName, byteBuffer, filter);
        } catch (SecurityException se) {
            Log.w(TAG, "Photos Provider", se);
        }

        return byteBuffer;
    }

    @SuppressWarnings({"PMD.AvoidPrintStackTrace", "PMD.AvoidUncheckedExceptionsInSignatures"})
    private static boolean isSupported(@NonNull PhotosProviderCaller photosProviderCaller) {
        try {
            final Bundle versionBundle = photosProviderCaller.getVersion();
            // A missing bundle counts as version 0, which is judged by isValidVersion like any
            // other value.
            final int version = versionBundle == null ? 0 : versionBundle.getInt("version");

            if (Util.DEBUG) {
                Log.d(TAG, "isSupported version:" + version);
            }

            return PhotosProviderCaller.isValidVersion(version);
        } catch (NullPointerException | IllegalArgumentException ex) {
            Log.w(TAG, "isSupported", ex);
        }

        return false;
    }

    @SuppressWarnings({"PMD.AvoidPrintStackTrace", "PMD.AvoidUncheckedExceptionsInSignatures"})
    @NonNull
    private static List<Filter> queryFilters(@NonNull PhotosProviderCaller photosProviderCaller) {
        final List<Filter> filters = new ArrayList<>();

        try {
            final Bundle bundle = photosProviderCaller.getFilters();
            if (bundle != null) {
                // The four collections are read as parallel arrays indexed together, with the loop
                // length taken from filterNames alone.
                final List<Integer> filterIds = bundle.getIntegerArrayList("filter_ids");
                final List<String> filterNames = bundle.getStringArrayList("filter_names");
                final boolean[] isGrayscale = bundle.getBooleanArray("filter_isGrayscale");
                final List<Bitmap> bitmaps =
                        bundle.getParcelableArrayList("filter_bitmaps");

                if (filterIds != null && filterNames != null && isGrayscale != null &&
                        bitmaps != null) {
                    for (int i = 0; i < filterNames.size(); i++) {
                        // Any failure mid-loop is caught below and the entries built so far are
                        // kept: with three names but two bitmaps, entries 0 and 1 are added, index
                        // 2 throws IndexOutOfBoundsException, and a list of two is returned. A
                        // null name or bitmap, or a recycled bitmap, stops the loop the same way.
                        filters.add(new Filter(i, filterIds.get(i), filterNames.get(i),
                                isGrayscale[i], bitmaps.get(i)));
                    }
                }
            }
        } catch (NullPointerException |
                IllegalArgumentException |
                IndexOutOfBoundsException ex) {
            Log.w(TAG, "queryFilters", ex);
        }

        return filters;
    }

    @NonNull
    private static ByteBuffer applyFilter(@NonNull PhotosProviderCaller photosProviderCaller,
            @NonNull final FileName fileName, @NonNull final ByteBuffer byteBuffer,
            @NonNull final Filter filter) {

        File inputFile = null;
        String inputFileName = null;
        File outputFile = null;
        String outputFileName = null;

        try {
            // The source bytes go to a temp file and are exposed through PhotosProvider before the
            // provider is called; the output file is exposed too, with the flag true rather than
            // false.
            inputFile = Storage.getTemporaryFile(fileName);
            inputFileName = inputFile.getName();

            Util.writeFile(inputFile, byteBuffer);

            PhotosProvider.grantAccess(inputFileName, inputFile, false);
            final Uri fromUri = PhotosProvider.getFileUri(inputFileName);

            outputFile = Storage.getTemporaryFile(new FileName(fileName).suffix(FILTERED_SUFFIX));
            outputFileName = outputFile.getName();

            PhotosProvider.grantAccess(outputFileName, outputFile, true);
            final Uri toUri = PhotosProvider.getFileUri(outputFileName);

            // The provider gets the input as a path but the output as a URI; a null reply means
            // failure and the original buffer is returned.
            if (photosProviderCaller.applyFilter(fromUri.getPath(), filter.getId(), toUri) == null) {
                Log.w(TAG, "Failed to apply filter, returning original image");
                return byteBuffer;
            }

            // The result is read before the finally block deletes the output file.
            return Util.readFile(outputFile);
        } catch (IOException e) {
            Log.w(TAG, "Failed to apply filter, returning original image", e);
        } finally {
            // Runs on every exit, including the early returns, releasing the output before the
            // input; if creating the input temp file throws, all four locals are still null when
            // passed here.
            PhotosProvider.revokeAccess(outputFileName);
            Util.deleteTemporaryFile(outputFile);
            PhotosProvider.revokeAccess(inputFileName);
            Util.deleteTemporaryFile(inputFile);
        }

        // Reached only after an IOException was caught.
        return byteBuffer;
    }

    // Immutable filter entry; its constructor rejects a null name or bitmap and a recycled bitmap,
    // which queryFilters turns into a shorter list.
    public static final class Filter {
        /**
         * Position in the provider's lists, while mId is the value sent to the provider when
         * applying the filter.
         */
        private final int mIndex;
        private final int mId;
        @NonNull
        private final String mName;
        private final boolean mIsGrayscale;
        @NonNull
        private final Bitmap mBitmap;

        private Filter(final int index, final int id, @Nullable final String name,
                final boolean isGrayscale, @Nullable final Bitmap bitmap) {
            if (name == null) {
                throw new NullPointerException("name is null");
            }

            if (bitmap == null) {
                throw new NullPointerException("bitmap is null");
            }

            if (bitmap.isRecycled()) {
                throw new IllegalArgumentException("bitmap is recycled");
            }

            mIndex = index;
            mId = id;
            mName = name;
            mIsGrayscale = isGrayscale;
            mBitmap = bitmap;
        }

        public int getIndex() {
            return mIndex;
        }

        public int getId() {
            return mId;
        }

        @NonNull
        public String getName() {
            return mName;
        }

        public boolean isGrayscale() {
            return mIsGrayscale;
        }

        @NonNull
        public Bitmap getBitmap() {
            return mBitmap;
        }

        @Override
        public String toString() {
            return String.format(
                    "Filter{mIndex=%s, mId=%s, mName=%s, mIsGrayscale=%s, mBitmap=%s}",
                    mIndex, mId, mName, mIsGrayscale, mBitmap);
        }
    }

}
