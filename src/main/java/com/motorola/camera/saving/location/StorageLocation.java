/*
 * Base for a place media can be saved. It holds a fixed location type and URI, a cached
 * remaining-space figure read and written under the instance lock, and a permission flag.
 * Subclasses decide availability and removability, and may supply a permission intent and a real
 * space calculation.
 */
package com.motorola.camera.saving.location;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class StorageLocation {
    public static final int INTERNAL = 1;
    public static final int SDCARD = 2;

    @IntDef({INTERNAL, SDCARD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LOCATION_TYPE {
    }

    protected final int mLocation;
    protected final Uri mUri;

    protected static final long NO_SPACE = 0;
    /**
     * Starts at zero, so a location counts as full until a size is stored.
     */
    protected long mRemainingSpace = NO_SPACE;

    // Set when the location has no uri or access to it was denied.
    protected boolean mNeedsPermission;

    StorageLocation(@LOCATION_TYPE int location, Uri uri) {
        mLocation = location;
        mUri = uri;
        // A location created without a URI starts out needing permission.
        mNeedsPermission = mUri == null;
    }

    /**
     * Returns the cached value only; nothing here recalculates it.
     */
    public synchronized long getRemainingSpace() {
        return mRemainingSpace;
    }

    public int getLocation() {
        return mLocation;
    }

    public Uri getUri() {
        return mUri;
    }

    public boolean needsPermission() {
        return mNeedsPermission;
    }

    synchronized void setRemainingSpace(long remainingSpace) {
        mRemainingSpace = remainingSpace;
    }

    public abstract boolean isAvailable();

    public abstract boolean isRemovable();

    /**
     * Null means no permission request is available for this location.
     */
    public Intent getPermissionIntent() {
        return null;
    }

    long calculateRemainingSpace() {
        // The base type always reports no space; subclasses override this.
        return NO_SPACE;
    }

    @Override
    public String toString() {
        // Calls the abstract availability checks, so the text reflects live subclass state.
        return "StorageLocation{" + "uri=" + mUri +
                ", location=" + mLocation +
                ", " + "space=" + mRemainingSpace + " B" +
                ", " + "isAvailable=" + isAvailable() +
                ", " + "isRemovable=" + isRemovable() +
                ", " + "needPermission=" + mNeedsPermission +
                '}';
    }
}
