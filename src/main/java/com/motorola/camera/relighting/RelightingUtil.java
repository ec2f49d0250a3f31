/*
 * Static lookup tables for the relighting and bokeh effect options, filled once in static
 * initializers. For each relighting type they give a sprite id, a selected-state sprite id and a
 * string resource for its display name. For each bokeh level from 1 to 6 they give the same two
 * sprite ids. Sprite lookups of an absent key return -1. The class also tells which relighting
 * types need an overlay, either for a given type or for the current relighting light-type setting,
 * and gathers the paths of the relighting model files found on the device.
 */
package com.motorola.camera.relighting;

import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RelightingUtil {
    private static final String TAG = RelightingUtil.class.getSimpleName();
    /**
     * This path is relative, so File resolves it against the process working directory, and
     * getAbsolutePath puts that directory in front.
     */
    private static final String RELIGHTING_PATH = "vendor/etc/motorola/camera2/relighting/";
    private static final String IMAGE_MODEL = "human_model_image";
    private static final String VIDEO_MODEL = "human_model_video";
    private static final String RELIGHT = "relight";
    public static final String TYPE_SWITCH_TO_PORTRAIT = "SWITCH_TO_PORTRAIT";
    public static final String TYPE_MAKEUP = "Makeup";
    private static final String TYPE_SIDE = "Side";
    private static final String TYPE_MORNING = "Morning";
    private static final String TYPE_STAGE = "Stage";
    private static final String TYPE_PORTRAIT = "Portrait";
    private static final String TYPE_MONO = "Mono";
    /**
     * Shared cache of absolute model paths, filled lazily by getRelightingModelPaths and returned
     * to callers as this same list instance.
     */
    private static ArrayList<String> mModelPaths = new ArrayList<>();
    /**
     * These names are appended to RELIGHTING_PATH, and their count is the size at which the path
     * cache counts as complete.
     */
    private static final String[] RELIGHTING_MODELS = {IMAGE_MODEL, VIDEO_MODEL, RELIGHT};

    /**
     * Keys are the TYPE_ strings, so lookups are case-sensitive. Each selected id in the next
     * table is the plain id here plus one, e.g. Makeup 230 and 231.
     */
    private static Map<String, Integer> mRelightingSpriteMap = new ConcurrentHashMap<>();
    private static Map<String, Integer> mRelightingSpriteSelectedMap = new ConcurrentHashMap<>();
    /**
     * Bokeh tables are keyed by level 1 to 6, and any other level, such as 0 or 7, has no entry.
     */
    private static Map<Integer, Integer> mBokehSpriteMap = new ConcurrentHashMap<>();
    private static Map<Integer, Integer> mBokehSelectedMap = new ConcurrentHashMap<>();
    private static Map<String, Integer> mRelightingNamedMap = new ConcurrentHashMap<>();
    /**
     * Types whose selection calls for an overlay; Makeup, Side and Morning are left out, so
     * shouldShowOverlay returns false for them.
     */
    private static List<String> mOverlayRelightings = new CopyOnWriteArrayList<>();

    static {
        mRelightingSpriteMap.put(TYPE_MAKEUP, 230);
        mRelightingSpriteMap.put(TYPE_SIDE, 238);
        mRelightingSpriteMap.put(TYPE_MORNING, 234);
        mRelightingSpriteMap.put(TYPE_STAGE, 240);
        mRelightingSpriteMap.put(TYPE_PORTRAIT, 236);
        mRelightingSpriteMap.put(TYPE_MONO, 232);
    }

    static {
        mRelightingSpriteSelectedMap.put(TYPE_MAKEUP, 231);
        mRelightingSpriteSelectedMap.put(TYPE_SIDE, 239);
        mRelightingSpriteSelectedMap.put(TYPE_MORNING, 235);
        mRelightingSpriteSelectedMap.put(TYPE_STAGE, 241);
        mRelightingSpriteSelectedMap.put(TYPE_PORTRAIT, 237);
        mRelightingSpriteSelectedMap.put(TYPE_MONO, 233);
    }

    static {
        mBokehSpriteMap.put(1, 218);
        mBokehSpriteMap.put(2, 220);
        mBokehSpriteMap.put(3, 222);
        mBokehSpriteMap.put(4, 224);
        mBokehSpriteMap.put(5, 226);
        mBokehSpriteMap.put(6, 228);
    }

    static {
        mBokehSelectedMap.put(1, 219);
        mBokehSelectedMap.put(2, 221);
        mBokehSelectedMap.put(3, 223);
        mBokehSelectedMap.put(4, 225);
        mBokehSelectedMap.put(5, 227);
        mBokehSelectedMap.put(6, 229);
    }

    static {
        mRelightingNamedMap.put(TYPE_MAKEUP, R.string.relighting_effect_makeup);
        mRelightingNamedMap.put(TYPE_SIDE, R.string.relighting_effect_side);
        mRelightingNamedMap.put(TYPE_MORNING, R.string.relighting_effect_morning);
        mRelightingNamedMap.put(TYPE_STAGE, R.string.relighting_effect_stage);
        mRelightingNamedMap.put(TYPE_PORTRAIT, R.string.relighting_effect_portrait);
        mRelightingNamedMap.put(TYPE_MONO, R.string.relighting_effect_mono);
    }

    static {
        mOverlayRelightings.add(TYPE_STAGE);
        mOverlayRelightings.add(TYPE_PORTRAIT);
        mOverlayRelightings.add(TYPE_MONO);
    }

    public static ArrayList<String> getRelightingModelPaths() {
        // The disk is scanned again on each call until all three files have been found, so a
        // missing file is checked and logged every time. Once three paths are held, the cached
        // list comes back without touching the disk.
        if (mModelPaths == null || mModelPaths.size() < RELIGHTING_MODELS.length) {
            for (String name: RELIGHTING_MODELS) {
                File file = new File(RELIGHTING_PATH + name);
                if (file.exists()) {
                    // This check keeps a rescan from adding a path that an earlier call already
                    // stored.
                    if (!mModelPaths.contains(file.getAbsolutePath())) {
                        mModelPaths.add(file.getAbsolutePath());
                    }
                } else {
                    Log.e(TAG, "Can't find model file:" + name);
                }
            }
        }
        return mModelPaths;
    }

    /**
     * Unknown types give -1 instead of a sprite id.
     */
    public static int getRelightingSprite(final String type) {
        Integer spriteId = mRelightingSpriteMap.get(type);
        return Objects.isNull(spriteId) ? -1 : spriteId;
    }

    public static int getRelightingSelectedSprite(final String type) {
        Integer spriteId = mRelightingSpriteSelectedMap.get(type);
        return Objects.isNull(spriteId) ? -1 : spriteId;
    }

    /**
     * Works like the relighting lookup but is keyed by bokeh level, e.g. level 3 gives 222 and
     * level 7 gives -1.
     */
    public static int getBokehSprite(final int type) {
        Integer spriteId = mBokehSpriteMap.get(type);
        return Objects.isNull(spriteId) ? -1 : spriteId;
    }

    public static int getBokehSelectedSprite(final int type) {
        Integer spriteId = mBokehSelectedMap.get(type);
        return Objects.isNull(spriteId) ? -1 : spriteId;
    }

    public static String getRelightingEffectName(final String type) {
        // The string resource id is resolved through the application context, so the name follows
        // the app's current configuration.
        int strId = mRelightingNamedMap.get(type);
        return CameraApp.getInstance().getString(strId);
    }

    public static boolean shouldShowOverlay() {
        // Reads the current relighting light-type value from the settings and checks it against
        // the overlay list.
        return shouldShowOverlay(SettingsManager.get(SettingsManager.RELIGHTING_LIGHT_TYPE).getValue());
    }

    public static boolean shouldShowOverlay(final String relightingLightType) {
        return mOverlayRelightings.contains(relightingLightType);
    }

    /**
     * Returns 6; since the keys run from 1 to 6, this is also the highest valid level.
     */
    public static int getBokehSpriteSize() {
        return mBokehSpriteMap.size();
    }
}
