package com.motorola.camera.saving.location;

import static com.motorola.camera.Util.DEBUG;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.shared.DeviceProperties;
import com.motorola.camera.EventListener;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.SaveListener;
import com.motorola.camera.settings.SettingsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;

public class Storage implements OnStorageChangeListener, SaveListener {
    /**
     * Exception message that createFile rethrows instead of swallowing.
     */
    public static final String QUOTA_EXCEEDED = "Quota exceeded";

    /**
     * Lower bound for the video size limit, 262,144 bytes.
     */
    private static final long MIN_MEDIA_RECORDER_MAX_FILE_SIZE = 256 * 1024; // 256K
    /**
     * Space kept free beyond any video, 204,800,000 bytes; the other minimums use the same 1024 *
     * 1000 unit.
     */
    private static final long MIN_STORAGE_FOR_VIDEO = 200 * 1024 * 1000; // 200M
    private static final long MIN_STORAGE_FOR_CINEMAGRAPH = 150 * 1024 * 1000; // 150M
    private static final long MIN_STORAGE_FOR_PANO_IMAGE = 100 * 1024 * 1000; // 100M
    private static final long MIN_STORAGE_FOR_RAW_IMAGE = 75 * 1024 * 1000; // 75M
    private static final long MIN_STORAGE_FOR_IMAGE = 50 * 1024 * 1000; // 50M
    /**
     * Seconds of recording whose estimated size is added to the video minimum.
     */
    private static final long MIN_DURATION_FOR_VIDEO = 60; // 60sec

    private static final long MAX_FILE_SIZE_FOR_ENCRYPTION = 500 * 1024 * 1024; // 500M
    /**
     * 4,294,967,295 bytes, the largest unsigned 32-bit value.
     */
    private static final long MAX_ENCODED_FILE_SIZE = 0xFFFFFFFFL;

    /**
     * Prefix for paths built from document ids.
     */
    private static final String MOUNT_PATH = "/storage/";

    private static final String TAG = "Storage";

    // Have to keep a list in case there are two activities uses ths Storage.
    private Set<Activity> mActivityList;

    // Listeners for storage changes
    private Set<WeakReference<OnStorageChangeListener>> mStorageChangeListeners;

    /**
     * Holds the known storage locations; it is given this instance when created.
     */
    private StoragePool mPool;

    private static Storage sStorage;

    /**
     * Construction also deletes leftover temporary files, so the first getInstance() call touches
     * the disk.
     */
    private Storage() {
        mActivityList = new ArraySet<>();
        mStorageChangeListeners = new ArraySet<>();
        mPool = new StoragePool(this);
        removeLostTemporaryFiles();
    }

    public static synchronized Storage getInstance() {
        if (sStorage == null) {
            sStorage = new Storage();
        }

        return sStorage;
    }

    //region OnStorageChangeListener
    @Override
    public void onStorageChanged() {
        // The storage setting is refreshed before listeners run, so they see the updated allowed
        // values.
        if (DEBUG) {
            Log.d(TAG, "onStorageChanged");
        }
        SettingsManager.onStorageChanged(mPool.getLocations());

        // Cleared references are skipped here but stay in the set until
        // removeStorageChangeListener prunes them.
        for (WeakReference<OnStorageChangeListener> listenerRef : mStorageChangeListeners) {
            OnStorageChangeListener listener = listenerRef.get();
            if (listener != null) {
                listener.onStorageChanged();
            }
        }
    }
    //endregion

    //region SaveListener
    @Override
    public void onSaveComplete(CameraData data) {
        // Each saved item is reported to the pool.
        mPool.mediaCaptured(data);
    }

    @Override
    public void onSaveError(CameraData data) {
    }
    //endregion

    //region static stuff
    public static boolean register(Activity activity, EventListener eventListener) {
        // A non-null listener replaces the pool's event listener for every registered activity.
        Storage instance = getInstance();

        if (eventListener != null) {
            instance.mPool.setEventListener(eventListener);
        }

        // Read before the add: startup runs only when this is the first activity.
        boolean isStartNeeded = instance.mActivityList.isEmpty();
        // False when this activity is already registered; start is then skipped too.
        boolean result = instance.mActivityList.add(activity);

        if (isStartNeeded) {
            start(activity);
        }

        return result;
    }

    public static boolean unregister(Activity activity) {
        Storage instance = getInstance();
        boolean result = instance.mActivityList.remove(activity);
        // Checked even when the activity was not in the set, so calling it with nothing registered
        // still runs stop.
        if (instance.mActivityList.isEmpty()) {
            stop(activity);
        }
        return result;
    }

    public static synchronized void addStorageChangeListener(OnStorageChangeListener listener) {
        // Held weakly so a listener that is never removed can still be collected; adding the same
        // listener twice stores two references.
        getInstance().mStorageChangeListeners.add(new WeakReference<>(listener));
    }

    public static synchronized void removeStorageChangeListener(OnStorageChangeListener listener) {
        Set<WeakReference<OnStorageChangeListener>> listenerRefs = getInstance().mStorageChangeListeners;

        // Walks the set, dropping cleared references, and stops after removing the first reference
        // to this listener.
        for (Iterator<WeakReference<OnStorageChangeListener>> it = listenerRefs.iterator(); it.hasNext(); ) {
            WeakReference<OnStorageChangeListener> listenerRef = it.next();
            if (listenerRef == null) {
                continue;
            }
            if (listenerRef.get() == null) {
                it.remove();
            } else if (listenerRef.get() == listener) {
                it.remove();
                break;
            }
        }
    }

    public static Set<StorageLocation> getStorageLocations() {
        return getInstance().mPool.getLocations();
    }

    /**
     * Falls back to an alternate location when the current one is missing or has no URI. That may
     * change the storage setting and show a toast.
     */
    @Nullable
    public static Uri getUriForCurrentLocation() {
        StorageLocation currentLocation = getCurrentStorageLocation();

        if (currentLocation == null || currentLocation.getUri() == null) {
            currentLocation = findAlternateLocation();
            if (currentLocation != null) {
                switchLocationTo(currentLocation);
            }
        }

        return currentLocation != null ? currentLocation.getUri() : null;
    }

    public static void checkPermissionForCurrentLocation() {
        final StorageLocation currentLocation = getCurrentStorageLocation();

        // Switches only when the alternate is available and needs no permission itself; otherwise
        // the setting is left alone.
        if (currentLocation != null && currentLocation.needsPermission()) {
            final StorageLocation alternateLocation = findAlternateLocation();
            if (alternateLocation != null && alternateLocation.isAvailable() && !alternateLocation.needsPermission()) {
                switchLocationTo(alternateLocation);
            }
        }
    }

    /**
     * Checks the current location first. If it is short, it tries the alternate and switches to it
     * only when that one has enough room, so a true result may leave the setting changed.
     */
    public static boolean hasSufficientSpaceFor(ShotType shotType) {
        long remainingSpace = getRemainingSpaceForCurrentLocation();
        boolean result = hasSufficientSpace(remainingSpace, shotType);
        if (!result) {
            StorageLocation currentLocation = findAlternateLocation();
            if (currentLocation != null) {
                result = hasSufficientSpace(currentLocation.getRemainingSpace(), shotType);
                if (result) {
                    switchLocationTo(currentLocation);
                }
            }
        }

        return result;
    }

    @NonNull
    public static long getRemainingSpaceForTempStorage() {
        // Space in the app's private files directory, where temporary files go.
        final File tempDir = getTemporaryDirectory();
        return tempDir.getUsableSpace();
    }

    @NonNull
    public static long getRemainingSpaceForCurrentLocation() {
        StorageLocation currentLocation = getCurrentStorageLocation();
        if (DEBUG) {
            Log.d(TAG, "checking remaining space for " + currentLocation);
        }

        // Reports 0 when no matching available location exists, which fails every
        // hasSufficientSpace check.
        return currentLocation != null ? currentLocation.getRemainingSpace() : 0L;
    }

    public static long getMaxVideoFileSize() {
        // The reserve is subtracted, then the result is capped. With 1,000,000,000 bytes free it
        // is 795,200,000, capped to 524,288,000 when encryption is on. With 0 free the difference
        // is negative, so the 262,144-byte floor applies.
        long maxBasedOnTotalAvailableSize = Math.max(MIN_MEDIA_RECORDER_MAX_FILE_SIZE, getRemainingSpaceForCurrentLocation() - MIN_STORAGE_FOR_VIDEO);
        if (isEncryptionEnabled()) {
            return Math.min(maxBasedOnTotalAvailableSize, MAX_FILE_SIZE_FOR_ENCRYPTION);
        } else {
            return Math.min(maxBasedOnTotalAvailableSize, MAX_ENCODED_FILE_SIZE);
        }
    }

    private static boolean isEncryptionEnabled() {
        // Encryption counts as on only when the device property equals 1.
        return DeviceProperties.getInt(DeviceProperties.DEV_PROP_INT.MMC_ENCRYPTION) == 1;
    }

    @Nullable
    public static StorageLocation getCurrentStorageLocation() {
        // The setting holds a location type, INTERNAL or SDCARD.
        int userCurrentLocation = SettingsManager.get(SettingsManager.STORAGE).getValue();

        Set<StorageLocation> locations = getStorageLocations();
        // Locks the set object the pool returns while iterating it.
        synchronized (locations) {
            if (!locations.isEmpty()) {
                for (StorageLocation location : locations) {
                    // A matching type that is unavailable is skipped, so the result is null rather
                    // than an unmounted location.
                    if (location.getLocation() == userCurrentLocation && location.isAvailable()) {
                        return location;
                    }
                }
            }
        }

        return null;
    }


    public static ParcelFileDescriptor getFileDescriptor(Uri targetUri) {
        if (targetUri == null) {
            return null;
        }

        Context context = CameraApp.getInstance();
        // Opened read-write. Null comes back for other schemes or when the target is not found,
        // and the caller owns the descriptor and must close it.
        if (isFileUri(targetUri) || ContentResolver.SCHEME_CONTENT.equals(targetUri.getScheme())) {
            try {
                return context.getContentResolver().openFileDescriptor(targetUri, "rw");
            } catch (FileNotFoundException exception) {
                if (DEBUG) {
                    Log.d(TAG, "file not found: " + targetUri);
                }
            }
        }
        return null;
    }

    public static String getPath(Uri targetUri) {
        if (isFileUri(targetUri)) {
            return targetUri.getPath();
        } else if (DocumentsContract.isDocumentUri(CameraApp.getInstance(), targetUri)) {
            String docId = DocumentsContract.getDocumentId(targetUri);
            // Splits on ':'. For example, "vol:DCIM/Camera" becomes "/storage/vol/DCIM/Camera",
            // and any other segment count falls through to null.
            final String[] segments = docId.split(File.pathSeparator);
            if (segments.length == 2) {
                // document id is "<volume>:<relative path>", mapped below the mount path
                return MOUNT_PATH + segments[0] + File.separator + segments[1];
            }
        }

        if (DEBUG) {
            Log.w(TAG, "url type not found " + targetUri);
        }

        return null;
    }

    public static Uri createFile(Uri parentFolder, FileName fileName) throws IOException {
        if (parentFolder == null) {
            return null;
        }

        // Makes sure the current location's folder exists before creating inside it.
        checkStorageLocation(parentFolder);

        Uri newFile;
        Context context = CameraApp.getInstance();

        long t = SystemClock.uptimeMillis();

        // For file URIs, failures other than the quota message are logged and lead to a null
        // result, not an exception.
        if (isFileUri(parentFolder)) {
            // file:// scheme
            try {
                newFile = parentFolder.buildUpon().appendPath(fileName.getName()).build();

                // createNewFile returns false when the name is taken, which triggers the single
                // retry.
                if (new File(newFile.getPath()).createNewFile()) {
                    if (DEBUG) {
                        Log.d(TAG, "createNewFile " + newFile.toString() + " dur:" + (SystemClock.uptimeMillis() - t));
                    }

                    return newFile;
                } else {
                    if (DEBUG) {
                        Log.w(TAG, "file already exists " + newFile.getPath());
                    }

                    // file exists, retry once with an indexed file name
                    fileName.setAttribute(16);
                    newFile = parentFolder.buildUpon().appendPath(fileName.getName()).build();

                    if (new File(newFile.getPath()).createNewFile()) {
                        if (DEBUG) {
                            Log.d(TAG, "createNewFile " + newFile.toString() + " dur:" + (SystemClock.uptimeMillis() - t));
                        }
                        return newFile;
                    }

                }
            } catch (IOException | UnsupportedOperationException | NullPointerException |
                     IllegalArgumentException | SecurityException e) {
                if (DEBUG) {
                    Log.d(TAG, "couldn't create file " + parentFolder, e);
                }

                // Only a quota-exceeded failure reaches the caller, so it can react to a full
                // quota.
                if (TextUtils.equals(QUOTA_EXCEEDED, e.getMessage())) {
                    throw e;
                }
            }
        } else if (DocumentsContract.isDocumentUri(context, parentFolder)) {
            // content:// scheme
            String mimeType = fileName.getMimeType();

            try {
                // Any failure from the provider is rethrown as an IOException carrying its
                // message.
                newFile = DocumentsContract.createDocument(context.getContentResolver(), parentFolder, mimeType, fileName.getName());
            } catch (Exception ex) {
                if (DEBUG) {
                    Log.d(TAG, "Could not create file", ex);
                }

                throw new IOException(ex.getMessage());
            }

            if (newFile == null) {
                throw new IOException(); // file wasn't actually created
            } else {
                if (DEBUG) {
                    Log.d(TAG, "createNewFile " + parentFolder.toString() + " dur:" + (SystemClock.uptimeMillis() - t));
                }

                return newFile;
            }
        }

        // Reached for URIs of any other scheme, or when both file attempts found the name taken.
        return null;
    }

    public static Uri createTemporaryFile(FileName fileName) throws IOException {
        // Sets attribute 8192 on the caller's FileName, which changes it for later use.
        fileName.setAttribute(8192);
        return createFile(Uri.fromFile(getTemporaryDirectory()), fileName);
    }

    /**
     * Builds the temporary name on a copy, leaving the caller's FileName unchanged, and creates
     * nothing on disk.
     */
    @NonNull
    public static File getTemporaryFile(@NonNull FileName fileName) {
        final FileName tempFileName = new FileName(fileName);
        tempFileName.setAttribute(8192);
        return new File(getTemporaryDirectory(), tempFileName.getName());
    }

    public static boolean isCurrentLocationExisted() {
        // Resolving the URI may switch the storage setting as a side effect.
        Uri targetUri = getUriForCurrentLocation();
        if (targetUri == null) {
            return false;
        }

        boolean existed = false;
        String path = getPath(targetUri);
        if (path != null && new File(path).exists()) {
            existed = true;
        }

        if (DEBUG) {
            Log.d(TAG, "isCurrentLocationExisted: " + existed);
        }

        return existed;
    }

    private static void checkStorageLocation(Uri targetUri) {
        // When the current location's folder already exists, nothing is done, whatever targetUri
        // is.
        if (isCurrentLocationExisted()) {
            return;
        }

        if (isFileUri(targetUri)) {
            File file = new File(targetUri.getPath());
            if (!file.exists()) {
                file.mkdirs();
            }
        } else if (DocumentsContract.isDocumentUri(CameraApp.getInstance(), targetUri)) {
            // A missing document folder cannot be made here, so the pool reloads its locations
            // instead.
            Storage.getInstance().mPool.populateLocations();
        }
    }

    public static void removeFile(final Uri uri) {
        // Deletes on a new background thread and returns at once. Failures are only logged in
        // debug builds and never reach the caller.
        new Thread() {
            private final Context context = CameraApp.getInstance();

            @Override
            public void run() {
                super.run();

                if (DEBUG) {
                    Log.d(TAG, "deleting file: " + uri);
                }

                try {
                    if (isFileUri(uri)) {
                        File file = new File(uri.getPath());
                        if (!file.delete() && DEBUG) {
                            Log.w(TAG, "Failed deleting: " + uri);
                        }
                    } else if (DocumentsContract.isDocumentUri(context, uri)) {
                        boolean deleted = false;
                        try {
                            deleted = DocumentsContract.deleteDocument(context.getContentResolver(), uri);
                        } catch (FileNotFoundException | RuntimeException exception) {
                            if (DEBUG) {
                                Log.d(TAG, "Could not remove file", exception);
                            }
                        }

                        if (!deleted && DEBUG) {
                            Log.w(TAG, "Failed deleting: " + uri);
                        }
                    } else if (isContentUri(uri)) {
                        // Plain content URIs go through the content resolver; zero rows deleted
                        // counts as failure.
                        if (context.getContentResolver().delete(uri, null, null) == 0) {
                            if (DEBUG) {
                                Log.w(TAG, "Failed deleting: " + uri);
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    if (DEBUG) {
                        Log.w(TAG, "uri is null", e);
                    }
                } catch (SecurityException e) {
                    if (DEBUG) {
                        Log.w(TAG, "don't have permission to delete " + uri, e);
                    }
                }
            }
        }.start();
    }
    //endregion

    //region private static
    private static void start(Context context) {
        // The pool is filled before broadcasts are registered, so events always find locations to
        // update.
        Storage instance = getInstance();
        instance.mPool.populateLocations();
        SaveImageService.addSaveListener(instance);
        // Registered on the application context, so the receiver is not tied to the activity
        // passed in.
        registerStorageEvents(context);
    }

    private static void stop(Context context) {
        // Also clears the activity set, so the next register call starts everything again.
        Storage instance = getInstance();
        unregisterStorageEvents(context);
        SaveImageService.removeSaveListener(instance);
        instance.mPool.clearLocations();
        instance.mActivityList.clear();
    }

    private static void registerStorageEvents(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme(ContentResolver.SCHEME_FILE);
        context.getApplicationContext().registerReceiver(getInstance().mMediaReceiver, filter);
        // Device-storage broadcasts carry no data, so they need a separate filter without a
        // scheme.
        IntentFilter deviceStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        deviceStorageFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        context.getApplicationContext().registerReceiver(getInstance().mMediaReceiver, deviceStorageFilter);
    }

    private static void unregisterStorageEvents(Context context) {
        // One call removes both registrations of the receiver. The exception occurs when nothing
        // is registered, such as a repeated stop.
        try {
            context.getApplicationContext().unregisterReceiver(getInstance().mMediaReceiver);
        } catch (IllegalArgumentException exception) {
            // already unregistered
        }
    }

    private static boolean isFileUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    private static boolean isContentUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /**
     * Returns the first available internal location at once. Otherwise it returns the last
     * available other location seen, or null when none is available.
     */
    public static StorageLocation findAlternateLocation() {
        StorageLocation lastResult = null;
        Set<StorageLocation> locations = getStorageLocations();

        synchronized (locations) {
            if (locations.isEmpty()) {
                return null;
            }

            for (StorageLocation location : locations) {
                if (location.isAvailable() && location.getRemainingSpace() >= 0) {
                    if (location.mLocation == StorageLocation.INTERNAL) {
                        return location;
                    }

                    lastResult = location;
                }
            }
        }

        return lastResult;
    }

    public static boolean hasSufficientSpace(long remainingSpace, ShotType shotType) {
        if (shotType.isVideo()) {
            // Video needs the fixed reserve plus the estimated size of a one-minute clip in the
            // current mode.
            return remainingSpace > MIN_STORAGE_FOR_VIDEO + VideoHelper.estimateFileSizeForCurrentMode(MIN_DURATION_FOR_VIDEO);
        } else if (ShotType.PANORAMA.equals(shotType)) {
            return remainingSpace > MIN_STORAGE_FOR_PANO_IMAGE;
        } else if (ShotType.SINGLE_RAW.equals(shotType)) {
            return remainingSpace > MIN_STORAGE_FOR_RAW_IMAGE;
        } else if (ShotType.CINEMAGRAPH.equals(shotType)) {
            return remainingSpace > MIN_STORAGE_FOR_CINEMAGRAPH;
        } else {
            // Any other shot type needs more than 51,200,000 bytes. For example, 60,000,000 bytes
            // free passes for a still image but fails for a panorama, which needs 102,400,000.
            return remainingSpace > MIN_STORAGE_FOR_IMAGE;
        }
    }

    private static File getTemporaryDirectory() {
        // app-private files directory
        return CameraApp.getInstance().getFilesDir();
    }

    //endregion

    public static void populateLocations() {
        getInstance().mPool.populateLocations();
    }

    public static void switchLocationTo(StorageLocation location) {
        // Switches only when the camera allows that location type; otherwise the call does nothing
        // and shows no message.
        if (SettingsManager.get(SettingsManager.STORAGE).getAllowedSupportedValues(SettingsManager.getCurrentCameraId()).contains(location.mLocation)) {
            SettingsManager.set(SettingsManager.STORAGE, location.mLocation);
            showStorageSwitchMessage();
        }
    }

    private static void showStorageSwitchMessage() {
        // Reads the setting back after the switch to pick the internal or external wording.
        int locationToSwitch = SettingsManager.get(SettingsManager.STORAGE).getValue();
        int string_id = locationToSwitch == StorageLocation.INTERNAL ? R.string.internal_storage
                : R.string.external_storage;
        Context context = CameraApp.getInstance();
        String text = String.format(context.getString(R.string.dialog_switch_storage), context.getString(string_id));
        Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, text);
    }

    /**
     * Receives every registered media and device-storage broadcast.
     */
    private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DEBUG) {
                Util.dump(TAG, intent);
            }

            // The pool decides what the intent means for each location.
            mPool.handleStorageEvent(intent);
        }
    };

    private void removeLostTemporaryFiles() {
        // Matches leftover files whose names start with "TEMP_" in the app's files directory.
        final FilenameFilter filter = (mdir, filename) -> filename.startsWith("TEMP_");
        File[] tempFiles = getTemporaryDirectory().listFiles(filter);
        // listFiles returns null when the directory cannot be read.
        if (tempFiles != null) {
            for (File file : tempFiles) {
                Log.w(TAG, "Found temp file, removing: " + file);
                if (!file.delete()) {
                    Log.e(TAG, "Unable to remove file: " + file);
                }
            }
        }
    }
}
