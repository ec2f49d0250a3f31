/*
 * Gathers the IDs of media reported by the save service into one lazily created shared instance.
 * It receives callbacks only between addSaveListener and removeSaveListener. IDs arrive on both
 * processing and completion without duplicates, and callers test, export or clear them.
 */
package com.motorola.camera;

import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.SaveListener;

import java.util.ArrayList;
import java.util.List;

public class SecureMediaIdsManager implements SaveListener{

    private static final String TAG = "SecureMediaIdsManager";

    private static SecureMediaIdsManager sInstance;
    /**
     * Kept in insertion order with no duplicates; lookups are linear scans.
     */
    private final List<Long> mMediaIds = new ArrayList<>();

    private SecureMediaIdsManager() {

    }

    public static SecureMediaIdsManager getInstance() {
        if(sInstance == null){
            sInstance = new SecureMediaIdsManager();
        }
        return sInstance;
    }

    @Override
    public void onSaveComplete(CameraData data) {
        addMediaId(data.getId());
    }

    @Override
    public void onSaveError(CameraData data) {

    }

    @Override
    public void onSaveProcessing(CameraData data) {
        // The same item can report here and again on completion; addMediaId keeps a single entry.
        addMediaId(data.getId());
    }

    public void addMediaId(long id) {
        if (!mMediaIds.contains(id)) {
            mMediaIds.add(id);
        }
    }

    public boolean containsMediaId(long id) {
        return mMediaIds.contains(id);
    }

    public void clearMediaIds() {
        mMediaIds.clear();
    }

    public boolean isSecurePhotoReviewQueueEmpty() {
        return mMediaIds.isEmpty();
    }

    /**
     * Copies the IDs into a primitive array in insertion order.
     */
    public long[] getMediaIds() {
        long[] mediaIds = new long[mMediaIds.size()];
        for (int i = 0; i < mMediaIds.size(); i++) {
            mediaIds[i] = mMediaIds.get(i);
        }
        return mediaIds;
    }

    public void removeSaveListener() {
        SaveImageService.removeSaveListener(this);
    }

    public void addSaveListener() {
        SaveImageService.addSaveListener(this);
    }


}
