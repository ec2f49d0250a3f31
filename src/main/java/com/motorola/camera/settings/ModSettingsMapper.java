/*
 * Converts between the mod camera parameter string and SettingsManager settings, in both
 * directions. The string is a list of key=value pairs separated by ';', read per camera id from a
 * custom characteristics key. unflatten parses it into a map, and parseParametersToSettings copies
 * each MAP row into its setting and sets the supported scene and color mode lists.
 * clearModSettings undoes that by restoring defaults. parseSettingsToParameters builds the
 * outgoing string through flatten, and isMod360, isHasselBlad and isCameraMod each re-read and
 * parse the string for one camera id.
 */
package com.motorola.camera.settings;

import android.hardware.camera2.CameraCharacteristics;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModSettingsMapper {
    private static final String PARAM_EFFECT_KEY = "effect";
    private static final String PARAM_SCENE_MODE_KEY = "scene-mode";
    private static final String PARAM_VALUES_KEY = "-values";
    private static final String PARAM_ZOOM_LIMIT_KEY = "mot-mod-zoom-limit";
    private static final String PARAM_ZOOM_LOCK_KEY = "mot-mod-zoom-lock-1x";
    private static final String VALUES_DELIM = ",";
    public static final String TAG = "ModSettingsMapper";
    /**
     * Pairs each legacy parameter key with its setting. Both clearModSettings and
     * parseParametersToSettings walk this table, so a new row changes both reset and parse. Each
     * setting's mType must be boolean, int or String, or parsing throws.
     */
    private static final ModSettingMap[] MAP = {
            new ModSettingMap("mot-mod-camera", SettingsManager.MOT_MOD_CAMERA),
            new ModSettingMap("mot-mod-name", SettingsManager.MOT_MOD_NAME),
            new ModSettingMap("mot-mod-version", SettingsManager.MOT_MOD_VERSION),
            new ModSettingMap("mot-mod-zoom-max", SettingsManager.MOT_MOD_ZOOM_MAX),
            new ModSettingMap("mot-mod-optical-zoom-max",
                    SettingsManager.MOT_MOD_OPTICAL_ZOOM_MAX),
            new ModSettingMap("mot-mod-supplemental-power-key",
                    SettingsManager.MOT_MOD_POWER_KEY),
            new ModSettingMap("mot-mod-supplemental-zoom-in-key",
                    SettingsManager.MOT_MOD_ZOOM_IN_KEY),
            new ModSettingMap("mot-mod-supplemental-zoom-out-key",
                    SettingsManager.MOT_MOD_ZOOM_OUT_KEY),
            new ModSettingMap("mot-mod-supplemental-zoom-external-control",
                    SettingsManager.MOT_MOD_ZOOM_EXT_CTRL),
            new ModSettingMap("mot-mod-supplemental-focus-key",
                    SettingsManager.MOT_MOD_FOCUS_KEY),
            new ModSettingMap("mot-mod-supplemental-camera-key",
                    SettingsManager.MOT_MOD_CAMERA_KEY),
            new ModSettingMap("mot-mod-supported-raw",
                    SettingsManager.MOT_MOD_RAW_SUPPORT),
            new ModSettingMap("burst-max-fps",
                    SettingsManager.MOT_MOD_BURST_MAX_FPS)
    };

    /**
     * Each mapped setting returns to its own default. The Hasselblad menu, scene mode and color
     * mode lose their supported-value lists, because null reaches parseAndSetSupportedValues.
     */
    static void clearModSettings() {
        for (ModSettingMap setting : MAP) {
            SettingsManager.set(setting.mSetting, SettingsManager.get(
                    setting.mSetting).getDefaultValue());
        }
        SettingsManager.setSupportedValues(SettingsManager.HASSELBLAD_MENU, null);
        parseAndSetSupportedValues(SettingsManager.SCENE_MODE, null);
        parseAndSetSupportedValues(SettingsManager.COLOR_MODE, null);
    }

    /**
     * Gives false when the custom key is unavailable or has no value for this camera. Otherwise
     * SettingsHelper decides from the mod name, which is null if the string lacks "mot-mod-name".
     */
    public static boolean isMod360(String id, CameraCharacteristics characteristics) {
        boolean is360 = false;
        Map<String, String> modParams = null;
        if (CustomKeyHelper.MODS_CAMERA_PARAMETERS_KEY != null) {
            String modParamsStr = CustomKeyHelper.MODS_CAMERA_PARAMETERS_KEY.getValue(id,
                    characteristics);
            if (modParamsStr != null) {
                modParams = unflatten(modParamsStr);
                is360 = SettingsHelper.isMod360(modParams.get("mot-mod-name"));
            }
        }
        return is360;
    }

    public static boolean isHasselBlad(String id, CameraCharacteristics characteristics) {
        boolean isHasselBlad = false;
        Map<String, String> modParams = null;
        if (CustomKeyHelper.MODS_CAMERA_PARAMETERS_KEY != null) {
            String modParamsStr = CustomKeyHelper.MODS_CAMERA_PARAMETERS_KEY.getValue(id,
                    characteristics);
            if (modParamsStr != null) {
                modParams = unflatten(modParamsStr);
                // Boolean.valueOf is true only for "true", ignoring case, so a missing or other
                // value means not a mod camera.
                boolean isModCamera = Boolean.valueOf(modParams.get("mot-mod-camera"));
                String modName = modParams.get("mot-mod-name");
                // TextUtils.equals accepts a null name and then gives false.
                if (isModCamera && TextUtils.equals(modName, "HB4116")) {
                    isHasselBlad = true;
                }
            }
        }
        return isHasselBlad;
    }

    @Nullable
    private static Map<String, String> getModParams(String id, CameraCharacteristics characteristics) {
        if (CustomKeyHelper.MODS_CAMERA_PARAMETERS_KEY == null) {
            return null;
        }
        String modParamsStr = CustomKeyHelper.MODS_CAMERA_PARAMETERS_KEY.getValue(id,
                characteristics);
        if ( modParamsStr == null ) {
            return null;
        }
        return unflatten(modParamsStr);
    }

    public static boolean isCameraMod(String id) {
        boolean isCameraMod = false;
        Map<String, String> modParams  = getModParams(id, SettingsManager.getCharacteristics(id));
        if(modParams == null) {
            return false;
        }

        String modName = modParams.get("mot-mod-name");
        // A present but empty name counts as not a mod, the same as a missing one.
        if(modName != null && !modName.isEmpty()) {
            isCameraMod = true;
        }
        return isCameraMod;
    }

    /**
     * Booleans default to false and Strings to null when their key is missing. Integer.parseInt
     * throws NumberFormatException on a missing or non-numeric value, so the map must hold every
     * int-typed key.
     */
    static void parseParametersToSettings(Map<String, String> params) {
        for (ModSettingMap setting : MAP) {
            if (setting.mSetting.mType == boolean.class) {
                SettingsManager.set(setting.mSetting, Boolean.valueOf(params
                        .get(setting.mLegacyKey)));
            } else if (setting.mSetting.mType == int.class) {
                SettingsManager.set(setting.mSetting, Integer.parseInt(params
                        .get(setting.mLegacyKey)));
            } else if (setting.mSetting.mType == String.class) {
                SettingsManager.set(setting.mSetting, params.get(setting.mLegacyKey));
            } else {
                throw new RuntimeException("Unknown type of mod param for: " + setting.mLegacyKey);
            }
        }
        // The list keys are the base key plus "-values", for example "scene-mode-values" and
        // "effect-values".
        parseAndSetSupportedValues(SettingsManager.SCENE_MODE,
                params.get(PARAM_SCENE_MODE_KEY + PARAM_VALUES_KEY));
        parseAndSetSupportedValues(SettingsManager.COLOR_MODE,
                params.get(PARAM_EFFECT_KEY + PARAM_VALUES_KEY));
    }

    private static void parseAndSetSupportedValues(SettingsManager.Key<String> key, String values) {
        // Null and "" both clear the list rather than storing an empty one.
        if (values == null || values.isEmpty()) {
            SettingsManager.setSupportedValues(key, null);
        } else {
            // For example "auto,night" gives [auto, night]. String.split drops trailing empty
            // parts, so "auto," gives [auto]. The list from Arrays.asList is fixed-size.
            List<String> supportedValues = Arrays.asList(values.split(VALUES_DELIM));
            SettingsManager.setSupportedValues(key, supportedValues);
        }
    }

    public static String parseSettingsToParameters() {
        // This flag picks the zoom limit source. When it is false and the optical max is 4, the
        // output holds "mot-mod-zoom-limit=4".
        boolean useDigitalZoom = SettingsManager.get(SettingsManager.MOT_MOD_USE_DIGITAL_ZOOM).getValue();
        Map<String, String> params = new HashMap<>();
        int zoomMultiplier = (int) SettingsManager.get(useDigitalZoom ? SettingsManager.MOT_MOD_ZOOM_MAX : SettingsManager.MOT_MOD_OPTICAL_ZOOM_MAX).getValue();
        params.put(PARAM_ZOOM_LIMIT_KEY, Integer.toString(zoomMultiplier));
        boolean zoomMultiplierLock = SettingsManager.get(SettingsManager.MOT_MOD_ZOOM_LOCK).getValue();
        params.put(PARAM_ZOOM_LOCK_KEY, Boolean.toString(zoomMultiplierLock));
        params.put(PARAM_SCENE_MODE_KEY, SettingsManager.get(SettingsManager.SCENE_MODE).getValue());
        params.put(PARAM_EFFECT_KEY, SettingsManager.get(SettingsManager.COLOR_MODE).getValue());
        // The pairs come out in HashMap iteration order, not in insertion order.
        return flatten(params);
    }

    /**
     * Trace for "a=1;b=2": key "a" ends at index 1, value "1" ends at ';' at index 3, and j moves
     * to 4. Key "b" has no ';' after it, so the rest of the string, "2", is its value and the loop
     * ends. Values cannot contain ';', but may contain '='. Text after the last ';' that has no
     * '=' is dropped, and a repeated key keeps its last value. Empty input gives an empty map.
     */
    static Map<String, String> unflatten(String flat) {
        Map<String, String> map = new HashMap<>();
        int i;
        int j = 0;
        while ((i = flat.indexOf('=', j)) != -1) {
            String key = flat.substring(j, i);
            j = i + 1;
            i = flat.indexOf(';', j);
            if (i == -1) {
                map.put(key, flat.substring(j));
                break;
            }
            String val = flat.substring(j, i);
            map.put(key, val);
            j = i + 1;
        }
        return map;
    }

    /**
     * Joins the entries as key=value, separated by ';', so unflatten can read the result back. An
     * empty map gives "", and a null value is written as the text "null".
     */
    private static String flatten(Map<String, String> map) {
        StringBuilder flat = new StringBuilder();
        for (Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
                iter.hasNext();) {
            Map.Entry<String, String> entry = iter.next();
            flat.append(entry.getKey());
            flat.append('=');
            flat.append(entry.getValue());
            // A separator goes only between entries, never after the last one.
            if (iter.hasNext()) {
                flat.append(';');
            }
        }
        return flat.toString();
    }
}
