/*
 * Prepares the native Mcf library when the MCF_ALLOW setting is on, and in every handled case then
 * sends MCF_INIT_COMPLETE to the camera state machine, whether init ran, was skipped or failed. A
 * worker thread reads a per-device JSON config and a region-specific VFB tuning XML, then passes
 * both to Mcf.init together with the device ID and region. The JSON config is normally an
 * encrypted asset. On test builds with the override setting on, it is instead merged from plain
 * JSON files in external storage and a base file chosen by sensor count. INIT_LOCK and the
 * repeated Mcf.isInitialized check let a run that waited on the lock skip init once an earlier
 * thread has finished it.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.gson.JsonParser;
import com.motorola.camera.Blowfish;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CountryDetector;
import com.motorola.camera.Notifier;
import com.motorola.camera.Util;
import com.motorola.camera.ai.model.ContentAiProviderHelper;
import com.motorola.camera.device.exception.McfException;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class McfInitRunnable extends CameraRunnable {
    private static final String MOT_DFT_JSON_KEY = "MOT_DFT_";
    private static final String TAG = "McfInitRunnable";
    private static final String DEBUG_MCF_CONFIG = "mcf_config.json";
    /**
     * Prefix of the MCF config names: asset names in readMcfConfig and getFeasibleDeviceName, and
     * the external-storage file prefix in readOverrideMcfConfig.
     */
    private static final String MCF_CONFIG = "mcf_config_";
    /**
     * Prefix of the VFB tuning XML names looked up under the vfb asset folder.
     */
    private static final String VFB_TUNING ="VfbTuningInterface";

    /** This object is to sync Mcf init call. */
    private static final Object INIT_LOCK = new Object();

    /**
     * Reads the persisted MCF_ALLOW value. If it is true and Mcf is not yet initialized, init runs
     * on a new thread, so the file reads, decryption and native init happen off the calling
     * thread; otherwise completion is reported at once. Each handled path ends in one
     * MCF_INIT_COMPLETE trigger.
     */
    @Override
    public void run(StateKey stateKey, FsmContext fsmContext, Object eventData) {
        super.run(stateKey, fsmContext, eventData);

        Setting mcfEnable = SettingsManager.get(SettingsManager.MCF_ALLOW);
        // Loads the persisted value into the setting before getValue is used below.
        mcfEnable.getPersistBehavior().performRead(mcfEnable);
        if ((Boolean)mcfEnable.getValue()) {
            // Load all models async in case we will use them
            AsyncTask.THREAD_POOL_EXECUTOR.execute(ContentAiProviderHelper::loadAllModels);
        }

        if ((Boolean)mcfEnable.getValue()
                && !Mcf.isInitialized()) {
            // The outer isInitialized check only avoids starting a thread. The check is repeated
            // under INIT_LOCK because two runs can both pass it before either finishes init.
            new Thread(() -> {
                synchronized (INIT_LOCK) {
                    // A run that waited on the lock finds init already done by the earlier thread
                    // and just reports completion.
                    if (Mcf.isInitialized()) {
                        onComplete(fsmContext);
                        return;
                    }
                    try {
                        // The same ID goes to both readers and to Mcf.init; each reader strips the
                        // variant on its own.
                        String deviceID = Util.getDevice();

                        if (Util.DEBUG) {
                            Log.d(TAG, "Device:" + deviceID);
                        }

                        // The config is read before the VFB XML; an IOException or JSONException
                        // from either skips Mcf.init entirely.
                        byte[] mcfConfig = readMcfConfig(deviceID);
                        byte[] vfbConfig = readVfbTuningXml(deviceID);
                        // getRegion is evaluated here on the worker thread and may fall back to
                        // country detection.
                        Mcf.init(CameraApp.getInstance(), deviceID, getRegion(), mcfConfig, vfbConfig);
                    } catch (UnsatisfiedLinkError e) {
                        onError(fsmContext, new McfException(e.getMessage(), e));
                        return;
                    } catch (IOException e) {
                        // IO failures are reported without a cause, so onError shows no toast for
                        // them.
                        onError(fsmContext, new McfException());
                        return;
                    } catch (JSONException e) {
                        onError(fsmContext, new McfException(e.getMessage(), e));
                        return;
                    }
                    onComplete(fsmContext);
                }
            }).start();
        } else {
            onComplete(fsmContext);
        }
    }

    private static void onComplete(FsmContext fsmContext) {
        fsmContext.sendTrigger(new Trigger(Trigger.Event.MCF_INIT_COMPLETE));
    }

    /**
     * Shows a toast only when the McfException wraps an UnsatisfiedLinkError on a debug or test
     * build. The completion trigger is sent in every case, so a failed init still advances the
     * state machine exactly as a successful one does.
     */
    private static void onError(FsmContext fsmContext, Exception e) {
        if (e instanceof McfException && e.getCause() instanceof UnsatisfiedLinkError) {
            // For link error, show a toast on debug and test builds
            if (Util.DEBUG || Util.TEST_BUILD) {
                fsmContext.sendNotify(Notifier.TYPE.SHOW_TOAST, e.getMessage());
            }
        }
        fsmContext.sendTrigger(new Trigger(Trigger.Event.MCF_INIT_COMPLETE));
    }

    /* The VfbTuningInterface_<device>.xml is taken for MCF from assets/vfb/*.xml,
        falling back to the region-only VfbTuningInterface file there.
     */
    public static byte[] readVfbTuningXml(String deviceID)
            throws IOException {
        byte[] vfbXml = null;
        InputStream is = null;
        try {
            // File names are built from the variant-stripped device ID.
            deviceID = Util.stripVariant(deviceID);
            String config = getConfigPostfixByRegion();
            // Example: device ID abc in region us gives VfbTuningInterface_abc_US.xml. If the vfb
            // asset list lacks it, VfbTuningInterface_US.xml is opened instead, and
            // AssetManager.open throws IOException if that is missing too.
            String filePath = (new StringBuilder().append(VFB_TUNING).append("_")
                .append(deviceID).append(config).append(".xml").toString());
            try {
                List<String> list = Arrays.asList(CameraApp.getInstance().getAssets().list("vfb"));
                if (list.contains(filePath)) {
                    is = CameraApp.getInstance().getAssets()
                            .open("vfb/" + filePath);
                } else {
                    filePath = (new StringBuilder().append(VFB_TUNING)
                            .append(config).append(".xml").toString());
                    is = CameraApp.getInstance().getAssets()
                            .open("vfb/" + filePath);
                }

                if (Util.DEBUG) {
                    Log.d(TAG, "Vfb file: vfb/" + filePath);
                }
                if (is != null) {
                    // The whole asset is read into a buffer sized by available().
                    int size = is.available();
                    vfbXml = new byte[size];
                    is.read(vfbXml);
                }
                return vfbXml;
            } catch (IOException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "readVfbTuningXml failed: ", e);
                }
                // Rethrown after logging so the caller's IOException branch reports the failure;
                // finally still closes the stream.
                throw e;
            }
        } finally {
            Util.closeSilently(is);
        }
    }

    /**
     * Opens the named asset from the asset root, reads it whole and returns the Blowfish-decrypted
     * bytes. Any decryption exception is rethrown as an IOException carrying only its message, so
     * callers handle a single error type.
     */
    private static byte[] decryptJSonConfig(String configNameReadFromAssets) throws IOException{
        InputStream is = null;
        byte[] decryptedBuffer=null;
        try{
            is = CameraApp.getInstance().getAssets().open(configNameReadFromAssets);
            if (is != null) {
                Blowfish blowfish = new Blowfish("BLOWFISH_KEY");
                int size = is.available();
                final byte[] buffer = new byte[size];
                is.read(buffer);
                try{
                    decryptedBuffer = blowfish.decrypt(buffer);
                }catch(Exception e){
                    if (Util.DEBUG) {
                        Log.d(TAG, "decrypt MCF_JSON_CONFIG file failure: ",e);
                    }
                    throw new IOException(e.getMessage());
                }
            }
        } catch(IOException ie){
            if (Util.DEBUG) {
                Log.d(TAG, "decrypt MCF_JSON_CONFIG file failure: ",ie);
            }
            throw ie;
        } finally {
            Util.closeSilently(is);
        }
        return decryptedBuffer;
    }

    /**
     * Read the MCF config file from assets.
     * And once read failure, an IOException is thrown.
     *
     * @param deviceID
     * @return byte[] mcf config
     * @throws JSONException
     * @throws IOException
     * */
    public static byte[] readMcfConfig(String deviceID) throws JSONException, IOException {
        // On test builds with MCF_OVERRIDE_CONFIG on, the asset path is bypassed and the merged
        // external-storage config is returned instead.
        try {
            // Override mcf config
            // If override config enabled, return result from readOverrideMcfConfig()
            if (Util.TEST_BUILD) {
                Setting mcfConfig = SettingsManager.get(SettingsManager.MCF_OVERRIDE_CONFIG);
                mcfConfig.getPersistBehavior().performRead(mcfConfig);
                boolean overrideConfig = (Boolean) mcfConfig.getValue();
                if (overrideConfig) {
                    return readOverrideMcfConfig(deviceID);
                }
            }
            // The override path strips the variant itself, so stripping here serves only the asset
            // path.
            deviceID = Util.stripVariant(deviceID);
            String mcfConfig = getFeasibleDeviceName(deviceID);
            final String osRelease;
            // Example: on API level 28 (P) with base name mcf_config_abc, the asset
            // mcf_config_abc_P is used if it exists in the asset root. Other releases, or a
            // missing OS-specific asset, keep the plain name.
            switch (Build.VERSION.SDK_INT) {
                case Build.VERSION_CODES.O:
                    osRelease = "_O";
                    break;
                case Build.VERSION_CODES.O_MR1:
                    osRelease = "_OMR1";
                    break;
                case Build.VERSION_CODES.P:
                    osRelease = "_P";
                    break;
                case Build.VERSION_CODES.Q:
                    osRelease = "_Q";
                    break;
                default:
                    osRelease = "";
                    break;
            }
            List<String> list = Arrays.asList(CameraApp.getInstance().getAssets().list(""));
            if (list.contains(mcfConfig + osRelease)) {
                mcfConfig = mcfConfig + osRelease;
            }

            if (Util.DEBUG) {
                Log.d(TAG, "Decrypting json file: " + mcfConfig);
            }
            // Assets are stored encrypted; a decryption failure arrives as an IOException in the
            // catch below.
            byte[] currentBuffer = decryptJSonConfig(mcfConfig);
            if (Util.DEBUG && (currentBuffer != null)) {
                Log.d(TAG, "decrypt JSON file succeeds");
            }
            return currentBuffer;
       } catch (IOException e) {
           if (Util.DEBUG) {
               Log.d(TAG, "No MCF config for " + deviceID);
           }
           throw e;
       }
    }

    /**
     * Read the MCF base config and override config files from the external storage separately
     * And combine the base config and override config and get the consolidated result
     * Throw IOExceptions if one of the files is not found or can't be combined
     *
     * And override config support group sensor setting.
     *
     * @param deviceID
     * @return byte[] mcf config
     * @throws JSONException
     * @throws IOException
     * */
    private static byte[] readOverrideMcfConfig(String deviceID) throws JSONException, IOException {
        deviceID = Util.stripVariant(deviceID);
        String overrideFile = "";
        String jsonConfigFile = MCF_CONFIG + deviceID;
        // Candidates are regular files in the external storage root whose names start with
        // mcf_config_ plus the stripped device ID.
        File sdcard = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        File[] files = sdcard.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().startsWith(jsonConfigFile);
            }
        });
        // Only one or two candidates are accepted; zero, three or more, or a null listing throws
        // IOException.
        if (files != null && (files.length == 1 || files.length == 2)) {
            String overrideFileName = "";
            // Sorting compares path names, so for example mcf_config_abc.json sorts before
            // mcf_config_abc_x.json because '.' precedes '_'.
            Arrays.sort(files);
            // With one file, that file is the override and the base name stays empty;
            // parseJsonFile maps an empty name to null, so consolidateJson returns the override
            // alone. With two files, files[1] is passed as the base and files[0] as the override.
            overrideFile = files.length == 1 ? files[0].getName() : "";
            overrideFileName = files.length == 2 ? files[1].getName() : "";
            if (files.length == 2) {
                overrideFile = files[0].getName();
            }
            JSONObject consolidatedConfig = null;
            try {
                if (Util.DEBUG) {
                    Log.d(TAG, "consolidating and overriding MCF config..." + overrideFileName + ", " + overrideFile);
                }

                consolidatedConfig =  consolidateJson(parseJsonFile(overrideFileName), parseJsonFile(overrideFile));

                if (Util.DEBUG) {
                    Log.d(TAG, "consolidating and overriding MCF config done" + overrideFileName + ", " + overrideFile);
                }

                // The sensor count of the merged config picks the base file. Counts outside 2 to
                // 9, including 0 for a null or empty config, keep the four-sensor default.
                int sensorNum = getSensorNum(consolidatedConfig);
                String baseFile = "mcf_config_base_four_sensor";
                switch (sensorNum) {
                    case 2: /* dual */
                        baseFile = "mcf_config_base_two_sensor";
                        break;
                    case 3: /* triple */
                        baseFile = "mcf_config_base_three_sensor";
                        break;
                    case 4: /* quad */
                        baseFile = "mcf_config_base_four_sensor";
                        break;
                    case 5: /* penta */
                        baseFile = "mcf_config_base_five_sensor";
                        break;
                    case 6: /* hexa */
                        baseFile = "mcf_config_base_six_sensor";
                        break;
                    case 7: /* hepta */
                        baseFile = "mcf_config_base_seven_sensor";
                        break;
                    case 8: /* octa */
                        baseFile = "mcf_config_base_eight_sensor";
                        break;
                    case 9: /* nona */
                        baseFile = "mcf_config_base_nine_sensor";
                        break;
                }

                // The base file is read from external storage like the others. Its common-device
                // section is merged into the object stored under the device ID, so the merged
                // config must hold that key or getJSONObject throws JSONException.
                consolidatedConfig =  consolidateJsonForDevice(parseJsonFile(baseFile), consolidatedConfig, deviceID);

                if (Util.DEBUG) {
                    Log.d(TAG, "consolidating and overriding MCF config done" + baseFile + ", " + overrideFile);
                }

            // Returned unencrypted, as the platform-default encoding of the JSON text, unlike the
            // asset path.
            return consolidatedConfig.toString().getBytes();
            } catch (JSONException jsonException) {
                Log.e(TAG, "fail to consolidate and override MCF config");
                throw jsonException;
            }
        } else {
            Log.e(TAG, "MCF config override file not found");
            throw new IOException("MCF config override file not found");
        }
     }

    /**
     * Parses with Gson and re-serializes, giving compact JSON text for org.json to parse. Gson's
     * parse exceptions are unchecked, so the IOException and JSONException handlers in this class
     * do not catch them.
     */
    private static String minifyJson(byte[] buffer) throws IOException {
        String stringJsonFile = new String(buffer, "UTF-8");
        JsonParser jsonParser = new JsonParser();
        String output = jsonParser.parse(stringJsonFile).toString();
        return output;
    }

    /**
     * Prefers the asset named from Util.combineDeviceWithRAM when Util.hasAsset finds it in the
     * asset root, else mcf_config_ plus the device ID. readMcfConfig may still append an OS suffix
     * to the result.
     */
    private static String getFeasibleDeviceName(String deviceID) {
        String output = MCF_CONFIG + Util.combineDeviceWithRAM(deviceID);
        if (Util.hasAsset("", output)) {
            return output;
        }
        return MCF_CONFIG + deviceID;
    }

    /**
     * Reads a file from the external storage root by name. An empty name or an empty file yields
     * null, and a missing file throws IOException. Non-empty content is minified and parsed into a
     * JSONObject.
     */
    public static JSONObject parseJsonFile(String fileName) throws JSONException, IOException {
        DataInputStream dataIs = null;
        FileInputStream fis = null;
        if (fileName.length() == 0) {
            return null;
        }

        try {
            File configFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);
            fis = new FileInputStream(configFile);

            // For a FileInputStream, available() gives the bytes left in the file, and readFully
            // either fills the buffer or throws EOFException.
            final byte[] buffer = new byte[fis.available()];
            dataIs = new DataInputStream(fis);
            dataIs.readFully(buffer);
            if (buffer.length != 0) {
                String output = minifyJson(buffer);
                JSONObject configJson = new JSONObject(output);
                return configJson;
            }
        } catch (IOException e) {
            //For OVC customization, could be no override configuration file sometimes
            if (Util.DEBUG) {
                Log.d(TAG, "Parsing error for MCF config file: " + fileName);
            }
            throw e;
        } finally {
            Util.closeSilently(fis);
            Util.closeSilently(dataIs);
        }
        return null;
    }

    /**
     * Merges base into override in place and returns override. Keys missing from override are
     * copied from base. A key whose base value is an object is merged recursively into override's
     * value for that key, which must also be an object or getJSONObject throws. If either side is
     * null or empty, the other is returned unchanged.
     */
    public static JSONObject consolidateJson(JSONObject baseConfigJson, JSONObject overrideJson) throws JSONException {
        if (baseConfigJson == null || baseConfigJson.length() == 0) {
            return overrideJson;
        }
        if (overrideJson == null || overrideJson.length() == 0) {
            return baseConfigJson;
        }
        JSONArray keys = baseConfigJson.names();
        for (int i = 0; i < keys.length(); i++) {
            String key = keys.optString(i);
            Object value = baseConfigJson.get(key);
            if (!overrideJson.has(key)) {
                overrideJson.put(key, value);
            } else if (value instanceof JSONObject) {
                consolidateJson((JSONObject)value, overrideJson.getJSONObject(key));
            } else {
                overrideJson.put(key, value);
            }
        }
        return overrideJson;
    }

    /**
     * Same walk as consolidateJson, but values already present in override are never replaced;
     * only missing keys are filled in, recursing into nested objects. Example: base
     * {a:1,b:{c:2,d:3}} with override {a:5,b:{c:9}} gives {a:5,b:{c:9,d:3}}.
     */
    public static JSONObject consolidateJsonWithoutOverlay(JSONObject baseConfigJson, JSONObject overrideJson) throws JSONException {
        if (baseConfigJson == null || baseConfigJson.length() == 0) {
            return overrideJson;
        }
        if (overrideJson == null || overrideJson.length() == 0) {
            return baseConfigJson;
        }
        JSONArray keys = baseConfigJson.names();
        for (int i = 0; i < keys.length(); i++) {
            String key = keys.optString(i);
            Object value = baseConfigJson.get(key);
            if (!overrideJson.has(key)) {
                overrideJson.put(key, value);
            } else if (value instanceof JSONObject) {
                consolidateJsonWithoutOverlay((JSONObject)value, overrideJson.getJSONObject(key));
            }
        }
        return overrideJson;
    }

    /**
     * Looks only for a base key named common-device holding an object. It fills the missing
     * entries of override's deviceID object from it without replacing existing values, and ignores
     * every other base key. The device object is changed in place, so the returned override
     * carries the result. If base has no such key, override comes back untouched.
     */
    public static JSONObject consolidateJsonForDevice(JSONObject baseConfigJson, JSONObject overrideJson, String deviceID) throws JSONException {
    if (baseConfigJson == null || baseConfigJson.length() == 0) {
        return overrideJson;
    }
    if (overrideJson == null || overrideJson.length() == 0) {
        return baseConfigJson;
    }

    JSONArray keys = baseConfigJson.names();
    for (int i = 0; i < keys.length(); i++) {
        String key = keys.optString(i);
        Object value = baseConfigJson.get(key);
        if (key.equals("common-device") && value instanceof JSONObject) {
            JSONObject overrideObject = overrideJson.getJSONObject(deviceID);
            consolidateJsonWithoutOverlay((JSONObject)baseConfigJson.get(key), overrideObject);
            break;
        }
    }

    return overrideJson;
    }

    /**
     * Returns the length of the imagers array in the first top-level object, in names() order,
     * that has one. It returns 3 if no object has it and 0 for a null or empty config. Every
     * top-level value must be an object, or getJSONObject throws.
     */
    static int getSensorNum(JSONObject consolidatedConfig) throws JSONException {
        if (consolidatedConfig != null && consolidatedConfig.length() != 0) {
            JSONArray keys = consolidatedConfig.names();

            for(int i = 0; i < keys.length(); ++i) {
                String key = keys.optString(i);
                JSONObject value = consolidatedConfig.getJSONObject(key);
                if (value.has("imagers")) {
                    int sensorNum = value.getJSONArray("imagers").length();
                    return sensorNum;
                }
            }

            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Maps the face beauty region setting 1, 2 and 3 to asia, us and latam. Any other value falls
     * back to the country code from CountryDetector.
     */
    public static String getRegion() {
        String region = "us";
        Setting setting = SettingsManager.get(SettingsManager.FACE_BEAUTY_REGION_CONFIG);
        setting.getPersistBehavior().performRead(setting);
        int faceBeautyRegion = (Integer) setting.getValue();

        switch (faceBeautyRegion) {
            case 1:
                region = "asia";
                break;
            case 2:
                region = "us";
                break;
            case 3:
                region = "latam";
                break;
            default:
                // Unknown or undetected countries fall back to latam
                region = "latam";
                String[] northAmerica = new String[]{"ai", "ar", "bz", "ca", "cu", "cr", "do", "ni", "uy", "us", "sv"};
                String[] middleEastAsia = new String[]{"ao", "bf", "bj", "bw", "bi", "cm", "cv", "cf", "cd", "cg", "ci", "dz", "dj", "eg", "eh", "er", "et", "ga", "gq", "gh", "gm", "gn", "gw", "km", "ls", "lr", "ly", "mg", "mw", "ml", "mr", "mu", "ma", "mz", "na", "ng", "ne", "re", "rw", "sh", "st", "sn", "sc", "sl", "so", "ss", "sd", "sz", "tz", "tg", "tn", "ug", "yt", "za", "zm", "zw"};
                String[] ameaZone = new String[]{"ax", "al", "ae", "ad", "at", "by", "be", "ba", "bh", "bg", "ch", "co", "cy", "cz", "de", "dk", "ee", "es", "fo", "fi", "fr", "gb", "gi", "gr", "gg", "hr", "hu", "ie", "is", "im", "in", "iq", "ir", "it", "il", "je", "jo", "kw", "lb", "li", "lk", "lt", "lv", "mk", "mt", "md", "mc", "me", "nl", "no", "nk", "om", "pl", "ps", "pt", "qa", "ro", "ru", "sa", "se", "sm", "sy", "rs", "sj", "se", "sk", "si", "tr", "ua", "uk", "va", "ye"};
                String[] latAmCode = new String[]{"ag", "bb", "bol", "br", "bs", "cl", "gd", "gt", "gy", "hn", "ht", "jm", "kn", "lc", "mx", "pa", "pe", "py", "sr", "tt", "vc", "ve"};
                String[] oCsverseas = new String[]{"au", "pf", "nc", "nz", "nf", "um"};
                String[] asia = new String[]{"cn", "hk", "tw", "jp", "kp", "kr", "mo", "mn", "vn"};

                // Example: mx, or a code in the first African list, gives latam; de, ca or au
                // gives us; jp gives asia. A code in no list, or a null, empty or literal "null"
                // code, keeps latam.
                String regionCode = CountryDetector.getCountryIso(CameraApp.getInstance());
                if (regionCode != null && !regionCode.isEmpty() && !regionCode.equals("null")) {
                    if (!Arrays.asList(latAmCode).contains(regionCode)
                            && !Arrays.asList(middleEastAsia).contains(regionCode)) {
                        if (!Arrays.asList(ameaZone).contains(regionCode) && !Arrays.asList(northAmerica).contains(regionCode)
                                && !Arrays.asList(oCsverseas).contains(regionCode)) {
                            if (Arrays.asList(asia).contains(regionCode)) {
                                region = "asia";
                            }
                        } else {
                            region = "us";
                        }
                    } else {
                        region = "latam";
                    }
                }
        }

        return region;
    }

    /**
     * Example: region latam gives _LATAM, which is used in the VFB tuning file name.
     */
    public static String getConfigPostfixByRegion() {
        String config = "_"+ getRegion().toUpperCase();
        return config;
    }
}
