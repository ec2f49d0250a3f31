/*
 * Handles save-service callbacks. A review save fires SAVING_COMPLETE. A finished save decides
 * whether to post a free-space refresh to the media-volume worker. A save error either switches
 * storage location 2 to 1 with a toast, or forwards the data bundle as an ERROR trigger. The skip
 * counter is the only state carried between calls.
 */
package com.motorola.camera;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.SaveListener;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.storage.MediaVolume;
import com.motorola.camera.storage.MediaVolumesHolder;
import com.motorola.camera.storage.MediaVolumesHolder$updateFreeBytes$$inlined$runOnWorker$1;
import com.motorola.camera2.R;

import java.util.Iterator;

public class ControllerSaveListener implements SaveListener {
    /**
     * 400 × 1024 × 1024 = 419,430,400 bytes; any volume below this forces a refresh on every save.
     */
    private static final long SOME_SPACE_IN_BYTES = 400L * 1024 * 1024;
    private static final int UPDATE_FREE_BYTES_SKIP_COUNT = 10;
    /**
     * Counts saves since the last posted refresh and is reset to 0 when one is posted. With a
     * threshold of 10, saves 1 to 10 only increment it and the eleventh plain save triggers the
     * refresh.
     */
    public int mUpdateFreeBytesSkipCount = 0;

    public final EventListener mEventListener;

    public ControllerSaveListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public void onReviewSaveComplete(SaveImageService.ImageContainer imageContainer) {
        mEventListener.dispatchEvent(new Trigger(Trigger.Event.SAVING_COMPLETE));
    }

    @Override
    public void onSaveComplete(CameraData cameraData) {
        // Free space is refreshed only every few photo saves, unless a volume is running low.
        boolean updateFreeBytes = mUpdateFreeBytesSkipCount >= UPDATE_FREE_BYTES_SKIP_COUNT ||
                (cameraData.getDataType() != 0);
        // Scanned only when neither the counter nor a non-zero data type already forced a refresh;
        // it stops at the first low volume.
        if (!updateFreeBytes) {
            Iterator<MediaVolume> iterator = MediaVolumesHolder.getMediaVolumes().iterator();
            while (iterator.hasNext()) {
                if (MediaVolumesHolder.getFreeBytes(iterator.next()) < SOME_SPACE_IN_BYTES) {
                    updateFreeBytes = true;
                    break;
                }
            }
        }
        if (updateFreeBytes) {
            mUpdateFreeBytesSkipCount = 0;
            MediaVolumesHolder.workerHandler.post(new MediaVolumesHolder$updateFreeBytes$$inlined$runOnWorker$1());
        } else {
            mUpdateFreeBytesSkipCount++;
        }
    }

    @Override
    public void onSaveError(CameraData cameraData) {
        final int storageLocation =
                (Integer) SettingsManager.get(SettingsManager.STORAGE).mValue;

        // On a save failure with storage location 2, the setting is switched to 1 and no ERROR
        // trigger is dispatched.
        if (storageLocation == 2) {
            Integer toastMessageIdDialogReadonlySd = R.string.dialog_external_sd_only_read;
            Notifier.TYPE._access$100(Notifier.TYPE.SHOW_TOAST, toastMessageIdDialogReadonlySd);
            SettingsManager.set(SettingsManager.STORAGE, Integer.valueOf(1));
        } else {
            Bundle bundle = cameraData.mBundle;
            mEventListener.dispatchEvent(new Trigger(Trigger.Event.ERROR, bundle));
        }
    }
}
