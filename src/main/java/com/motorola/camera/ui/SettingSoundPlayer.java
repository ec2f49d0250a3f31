/*
 * Plays short UI sounds through one lazily created shared instance that owns two SoundPools, one
 * built with notification audio attributes and one with media attributes. initSettingSoundPlayer
 * marks the instance LOADING and then builds both pools and loads every Sound on a background
 * thread. uninitSettingSoundPlayer waits for any load in progress before it unloads and releases
 * the pools. play makes sound only while the state is LOADED and the shutter tone setting is on.
 * All three methods synchronize on the shared instance, which guards the pools, the sound-id map
 * and the load state.
 */
package com.motorola.camera.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import com.motorola.camera.R;
import com.motorola.camera.settings.SettingsManager;

import java.util.EnumMap;

public class SettingSoundPlayer {
    private static final String TAG = SettingSoundPlayer.class.getSimpleName();

    /**
     * NUM_CHANNELS is the max concurrent streams per pool; LOAD_WAIT is the length in milliseconds
     * of each wait slice in uninitSettingSoundPlayer.
     */
    private static final int NUM_CHANNELS = 5;
    private static final long LOAD_WAIT = 500;

    // notification SoundPool
    private static final int NOTIFICATION_SOUND_POOL = 0;
    // media SoundPool
    private static final int MEDIA_SOUND_POOL = 1;

    /**
     * Each Sound pairs a raw resource with the index of the pool that loads, plays and unloads it;
     * all four entries use the notification pool.
     */
    public enum Sound {
        SHUTTER_CLICK(R.raw.camera_click, NOTIFICATION_SOUND_POOL),
        CAMERA_WHEEL(R.raw.camera_wheel, NOTIFICATION_SOUND_POOL),
        BEEP_ONCE(R.raw.beep_once, NOTIFICATION_SOUND_POOL),
        BEEP_TWICE(R.raw.beep_twice, NOTIFICATION_SOUND_POOL);

        private int mRes;
        private int mPool;

        private Sound(int res, int pool) {
            this.mRes = res;
            this.mPool = pool;
        }
    }

    /**
     * Values for mLoaded: init moves it to LOADING, the loader thread moves LOADING to LOADED, and
     * uninit moves it back to UNLOADED.
     */
    private static final int UNLOADED = 0;
    private static final int LOADING = 1;
    private static final int LOADED = 2;

    /**
     * Indexed by the pool constants; both slots are null before the first load and after uninit.
     */
    private SoundPool[] mSoundPool;
    /**
     * Maps each Sound to the id that SoundPool.load returned, which play and unload need.
     */
    private EnumMap<Sound, Integer> mSoundMap;
    private int mLoaded;

    private SettingSoundPlayer() {
        mSoundPool = new SoundPool[2];
        mSoundMap = new EnumMap<Sound, Integer>(Sound.class);
        mLoaded = UNLOADED;
    }

    /**
     * Holder idiom: the instance is created once, when LazyLoader is first touched, under the
     * JVM's class-initialization guarantee.
     */
    private static final class LazyLoader {
        private static final SettingSoundPlayer INSTANCE = new SettingSoundPlayer();
    }

    public static AudioAttributes getNotificationSoundAttributes() {
        return new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .build();
    }

    public static AudioAttributes getMediaSoundAttributes() {
        return new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
    }

    /**
     * Returns at once; if already LOADED it does nothing. A second call while loading starts
     * another thread, which finds the state LOADED and exits.
     */
    public static void initSettingSoundPlayer(final Context context) {
        synchronized (LazyLoader.INSTANCE) {
            if (LazyLoader.INSTANCE.mLoaded == LOADED) {
                return;
            }
            // not loaded yet; mark as loading
            LazyLoader.INSTANCE.mLoaded = LOADING;
        }

        new Thread(() -> {
            synchronized (LazyLoader.INSTANCE) {
                // Skips the work if another loader thread already finished and set LOADED.
                if (LazyLoader.INSTANCE.mLoaded != LOADING) {
                    return;
                }

                LazyLoader.INSTANCE.mSoundPool[NOTIFICATION_SOUND_POOL] =
                        new SoundPool.Builder()
                        .setAudioAttributes(getNotificationSoundAttributes())
                        .setMaxStreams(NUM_CHANNELS)
                        .build();
                LazyLoader.INSTANCE.mSoundPool[MEDIA_SOUND_POOL] =
                        new SoundPool.Builder()
                        .setAudioAttributes(getMediaSoundAttributes())
                        .setMaxStreams(NUM_CHANNELS)
                        .build();

                // load all sounds; store sounds into map for easy lookup by caller
                for (Sound sound : Sound.values()) {
                    // SoundPool.load returns the id immediately while decoding may still be under
                    // way, so LOADED means every id is known, not that every sample is ready.
                    LazyLoader.INSTANCE.mSoundMap.put
                        (sound, LazyLoader.INSTANCE.mSoundPool[sound.mPool].load(context, sound.mRes, 1));
                }

                // finished loading now
                LazyLoader.INSTANCE.mLoaded = LOADED;

                // notify other thread waiting on load to complete
                LazyLoader.INSTANCE.notifyAll();
            }
        }
        ).start();
    }

    public static void uninitSettingSoundPlayer() {
        synchronized (LazyLoader.INSTANCE) {
            if (LazyLoader.INSTANCE.mLoaded == UNLOADED) {
                return;
            }

            // wait for loading to complete *before* unloading to avoid races
            while (LazyLoader.INSTANCE.mLoaded == LOADING) {
                try {
                    Log.i(TAG, "waiting for load to complete before unloading");
                    LazyLoader.INSTANCE.wait(LOAD_WAIT);
                } catch (InterruptedException ex) {
                    // ignore and wait again until loading is complete
                }
            }

            // unload all sounds
            for (Sound sound : Sound.values()) {
                LazyLoader.INSTANCE.mSoundPool[sound.mPool].unload(LazyLoader.INSTANCE.mSoundMap.get(sound));
            }

            // Clear SoundPool
            LazyLoader.INSTANCE.mSoundPool[NOTIFICATION_SOUND_POOL].release();
            LazyLoader.INSTANCE.mSoundPool[NOTIFICATION_SOUND_POOL] = null;
            LazyLoader.INSTANCE.mSoundPool[MEDIA_SOUND_POOL].release();
            LazyLoader.INSTANCE.mSoundPool[MEDIA_SOUND_POOL] = null;
            LazyLoader.INSTANCE.mSoundMap.clear();

            // finished unloading now
            LazyLoader.INSTANCE.mLoaded = UNLOADED;
        }
    }

    /**
     * Silently drops the request unless loaded and the tone setting is on; plays at full volume on
     * both channels, priority 0, no loop, normal rate.
     */
    public static void play(Sound sound) {
        synchronized (LazyLoader.INSTANCE) {
            boolean toneEnabled = SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue();
            if (toneEnabled && LazyLoader.INSTANCE.mLoaded == LOADED) {
                // load complete and shutter tone is enabled; play sound
                LazyLoader.INSTANCE.mSoundPool[sound.mPool].play(LazyLoader.INSTANCE.mSoundMap.get(sound),
                        1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
    }
}
