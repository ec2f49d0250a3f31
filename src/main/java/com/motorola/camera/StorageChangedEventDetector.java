/*
 * Packs a volume's storage location, mounted flag and the volume itself into a Bundle and
 * dispatches it to the injected listener as a STORAGE_CHANGED trigger.
 */
package com.motorola.camera;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.storage.MediaVolume;
import com.motorola.camera.storage.MediaVolumesChangeDetector;
import com.motorola.camera.storage.StorageUtils;

/**
 * Emits a STORAGE_CHANGED event to the EventListener it is provided with when a MediaVolume
 * is mounted or unmounted.
 */
public class StorageChangedEventDetector extends MediaVolumesChangeDetector {

    public final EventListener mEventListener;

    public StorageChangedEventDetector(EventListener eventListener) {
        mEventListener = eventListener;
    }

    public final void sendStorageChangedEvent(MediaVolume mediaVolume, boolean isMounted) {
        // Capacity 3 matches the three keys written below.
        final Bundle bundle = new Bundle(3);
        bundle.putInt("LOCATION", StorageUtils.getStorageLocation(mediaVolume));
        bundle.putBoolean("SDCARD_MOUNTED", isMounted);
        bundle.putParcelable("MEDIA_VOLUME", mediaVolume);

        mEventListener.dispatchEvent(new Trigger(Trigger.Event.STORAGE_CHANGED, bundle));
    }
}
