/*
 * Storage location backed by an Android StorageVolume, kept current by storage broadcast intents.
 * A matching intent replaces the held volume, so later availability checks read its new state, and
 * removal or low-storage actions zero the cached space. Space is measured at the path resolved
 * from the location URI. The folder tree is created first for file URIs, and the location is
 * flagged as needing permission when access is refused.
 */
package com.motorola.camera.saving.location;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import java.io.File;

class SdCard extends StorageLocation implements OnStorageEvent {

    private static final String TAG = "SdCard";

    /**
     * Replaced on each matching broadcast, so its state is the latest reported.
     */
    private StorageVolume mVolume;

    SdCard(@LOCATION_TYPE int location, Uri uri, StorageVolume volume) {
        super(location, uri);
        mVolume = volume;
    }

    @Override
    public boolean OnStorageEventReceived(final Intent intent) {
        // Intents without a volume extra give null here; both match checks then fail and the
        // method returns false.
        final StorageVolume volume = intent.getParcelableExtra(StorageVolume.EXTRA_STORAGE_VOLUME);

        // A volume is the same card when both are primary or their UUIDs are equal and non-empty;
        // any other volume is ignored.
        if (bothPrimary(mVolume, volume) || haveSameUuId(mVolume, volume)) {
            mVolume = volume;
        } else {
            return false;
        }

        final String action = intent.getAction();

        switch (action) {
            case Intent.ACTION_MEDIA_UNMOUNTED:
            case Intent.ACTION_MEDIA_SHARED:
            case Intent.ACTION_MEDIA_REMOVED:
            case Intent.ACTION_MEDIA_EJECT:
            case Intent.ACTION_MEDIA_NOFS:
            case Intent.ACTION_MEDIA_BAD_REMOVAL:
            case Intent.ACTION_DEVICE_STORAGE_LOW:
                // Only the cached figure is zeroed; the mount and OK actions leave it untouched
                // here.
                mRemainingSpace = NO_SPACE;
                break;
            default:
            case Intent.ACTION_DEVICE_STORAGE_OK:
            case Intent.ACTION_MEDIA_MOUNTED:
                break;
        }

        return true;
    }

    @Override
    public boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(mVolume.getState());
    }

    @Override
    public boolean isRemovable() {
        return mVolume.isRemovable();
    }

    @Override
    public Intent getPermissionIntent() {
        // Requests user access to the DCIM directory on this volume.
        return mVolume.createAccessIntent(Environment.DIRECTORY_DCIM);
    }

    @Override
    long calculateRemainingSpace() {
        final String path = Storage.getPath(mUri);
        // No space when the URI cannot be turned into a path or the volume is not mounted.
        if (TextUtils.isEmpty(path) || !isAvailable()) {
            return NO_SPACE;
        }

        try {
            final File file = new File(path);
            // A missing folder on a document URI cannot be created here, so it reports no space.
            if (!file.exists() && !createFolderStructure(mUri)) {
                return NO_SPACE;
            }

            return file.getUsableSpace();
        } catch (SecurityException e) {
            // Access was refused, so callers see needsPermission() as true from now on.
            mNeedsPermission = true;
            return NO_SPACE;
        }
    }

    private static boolean bothPrimary(StorageVolume first, StorageVolume second) {
        return first != null && second != null && first.isPrimary() && second.isPrimary();
    }

    private static boolean haveSameUuId(StorageVolume first, StorageVolume second) {
        // An empty UUID never counts as a match, even when both sides are empty.
        return first != null && !TextUtils.isEmpty(first.getUuid())
                && second != null && first.getUuid().equals(second.getUuid());
    }

    private static boolean createFolderStructure(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            final File folderFile = new File(uri.getPath());
            return folderFile.mkdirs();
        }
        return false;
    }
}
