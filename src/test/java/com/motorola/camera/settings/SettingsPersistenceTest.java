/*
 * Checks settings against their PersistBehavior. One test writes a value, puts the default back in
 * memory and applies the persisted settings. One reads with nothing stored, so the device config's
 * default applies. One writes values under different camera ids and reads them back, before and
 * after clearing the cache. One reads a stored picture size against the supported values set for
 * camera 0.
 */
package com.motorola.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Settings are kept in the app's preferences by their persist behaviours and read back through
 * SettingsManager; defaults come from the device config (res/raw/app_features.json).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPersistenceTest {

    @Test
    public void aChangedSettingIsStoredAndReadBackOnTheNextStart() {
        // set must also write the value to storage, or the value read at the end would still be
        // the default.
        SettingsManager.set(SettingsManager.GEO_LOCATION_ENABLE, true);

        // The next start holds the default until the stored values are applied.
        Setting<Boolean> setting = SettingsManager.get(SettingsManager.GEO_LOCATION_ENABLE);
        // Only the in-memory value goes back to the default, so a true at the end can come only
        // from storage.
        setting.setValueFromPersist(setting.getDefaultValue());
        SettingsManager.applyPersistedSettings();

        assertTrue(SettingsManager.get(SettingsManager.GEO_LOCATION_ENABLE).getValue());
    }

    @Test
    public void aSettingWithNothingStoredTakesTheDefaultOfTheDeviceConfig() {
        // The config lists MOTION_PHOTOS_DEFAULT_OFF for this device, so motion photos start off
        // (0) instead of auto (2).
        Setting<Integer> motionPhotos = SettingsManager.get(SettingsManager.MOTION_PHOTOS);
        motionPhotos.setValueFromPersist(2);

        // Nothing is stored for this setting, so the read replaces the 2 set above with the config
        // default of 0.
        motionPhotos.getPersistBehavior().performRead(motionPhotos);

        assertEquals(0, (int) motionPhotos.getValue());
    }

    @Test
    public void perCameraValuesAreStoredApartAndClearedTogether() {
        Setting<Integer> kelvin = SettingsManager.get(SettingsManager.WHITE_BALANCE_KELVIN);
        PersistBehavior<Integer> store = kelvin.getPersistBehavior();
        // The last argument is a camera id, and each id keeps its own stored value.
        store.performWrite(kelvin, 5000, "0");
        store.performWrite(kelvin, 6000, "1");

        // Camera 2 has no stored value and reads as 2300, the same value camera 1 gives after the
        // cache is cleared.
        store.performRead(kelvin, "2");
        assertEquals(2300, (int) kelvin.getValue());
        store.performRead(kelvin, "0");
        assertEquals(5000, (int) kelvin.getValue());

        // Clearing the cache also drops camera 1's stored 6000, even though camera 0 was the last
        // one read. So camera 1 then reads like an id with nothing stored.
        kelvin.clearCachedValue();
        store.performRead(kelvin, "1");
        assertEquals(2300, (int) kelvin.getValue());
    }

    @Test
    public void aStoredSizeIsAppliedOnlyWhileTheCameraSupportsIt() {
        Size stored = new Size(4000, 3000);
        Size other = new Size(1920, 1080);
        Setting<Size> pictureSize = SettingsManager.get(SettingsManager.PICTURE_SIZE);
        pictureSize.getPersistBehavior().performWrite(pictureSize, stored, "0");
        // The in-memory value differs from the stored one, so each read shows whether the stored
        // size was applied.
        pictureSize.setValueFromPersist(other);

        // Camera 0 supports only 1920x1080, so the read ignores the stored 4000x3000 and the value
        // stays 1920x1080.
        SettingsManager.setSupportedValues("0", SettingsManager.PICTURE_SIZE,
                Collections.singletonList(other));
        pictureSize.getPersistBehavior().performRead(pictureSize, "0");
        assertEquals(other, pictureSize.getValue());

        // Once 4000x3000 is among the supported values, the same read applies it.
        SettingsManager.setSupportedValues("0", SettingsManager.PICTURE_SIZE,
                Arrays.asList(other, stored));
        pictureSize.getPersistBehavior().performRead(pictureSize, "0");
        assertEquals(stored, pictureSize.getValue());
    }
}
