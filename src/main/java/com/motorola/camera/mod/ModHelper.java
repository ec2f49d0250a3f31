/*
 * Detects which Moto Mod accessory is attached by reading a product id from the camera mod content
 * provider, and caches it through CameraApp's setModPid/getModPid. getModPid is the single entry
 * point: it returns the cached value and only queries the provider when the cache still holds
 * PRODUCT_MOD_UNKNOWN. updateModPid is the only path that writes the cache, so all the is…Attached
 * checks share one lookup until the cache is reset elsewhere.
 */
package com.motorola.camera.mod;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

public class ModHelper {
    private static final String TAG = ModHelper.class.getSimpleName();

    private static final String MOD_FEATURE = "com.motorola.hardware.mods";

    private static final int PRODUCT_ID_HW_REV_MASK = 0x00FF;
    public static final int PRODUCT_NO_MOD_CONNECTED = 0x0;
    public static final int PRODUCT_MOD_UNKNOWN = -1;

    public static final Uri CONTENT_URI_MOD = Uri.parse("content://com.motorola.cameramod.provider/mod_info");
    public static final int PRODUCT_HASSELBLAD_TRUE_ZOOM = 0x600;
    public static final int PRODUCT_MOTO_360_CAMERA = 0x610;
    public static final int PRODUCT_MOTO_ALEXA_MOD = 0x200;
    public static final int PRODUCT_INSTA_PRINTER = 0xB00;

    public static boolean isHasselbladCameraAttached() {
        boolean isAttached = getModPid() == PRODUCT_HASSELBLAD_TRUE_ZOOM;
        if(Util.DEBUG) Log.d(TAG,"isHasselbladCameraAttached:"+ isAttached);
        return isAttached;
    }

    public static boolean isMod360Attached() {
        boolean isAttached = getModPid() == PRODUCT_MOTO_360_CAMERA;
        if (Util.DEBUG) Log.d(TAG, "isMod360Attached: " + isAttached);
        return isAttached;
    }

    /**
     * Compares against an arbitrary product id, so a caller can test for any product constant;
     * passing PRODUCT_NO_MOD_CONNECTED returns true when nothing is attached.
     */
    public static boolean isModCameraAttached(int productId) {
        return getModPid() == productId;
    }

    /**
     * Check if camera mod is attached
     */
    public static boolean isModCameraAttached() {
        // Each of the two checks calls getModPid, so on a cold cache the first one does the
        // provider query and the second reads the cached value.
        return isMod360Attached() || isHasselbladCameraAttached();
    }

    public static boolean isInstaPrintAttached() {
        return getModPid() == PRODUCT_INSTA_PRINTER;
    }

    public static boolean isMotoAlexaMod() {
        boolean isAlexaMod = getModPid() == PRODUCT_MOTO_ALEXA_MOD;
        if(Util.DEBUG) Log.d(TAG, "isMotoAlexaMod:" + isAlexaMod);
        return isAlexaMod;
    }

    /**
     * Stores PRODUCT_NO_MOD_CONNECTED when the provider is unusable, so the cache leaves the
     * unknown state and later calls don't query again.
     */
    public static void updateModPid() {
        if(!checkValidProvider(CONTENT_URI_MOD)) {
            CameraApp.getInstance().setModPid(PRODUCT_NO_MOD_CONNECTED);
            return;
        }

        Cursor cursor = CameraApp.getInstance().getApplicationContext().getContentResolver()
                .query(CONTENT_URI_MOD, null, null, null, null);

        int modProductId = PRODUCT_NO_MOD_CONNECTED;
        // A null or empty cursor leaves the default of no mod connected; otherwise only column 0
        // of the first row is read.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            modProductId = getProduct(cursor.getInt(0));
        }
        if (cursor != null) {
            cursor.close();
        }
        if (Util.DEBUG) Log.d(TAG, "Connected PID:" + modProductId);

        CameraApp.getInstance().setModPid(modProductId);
    }

    /**
     * The -1 sentinel means nothing has been looked up yet, so the provider query runs lazily on
     * first use.
     */
    public static int getModPid() {
        int modPid = CameraApp.getInstance().getModPid();
        if (modPid ==  PRODUCT_MOD_UNKNOWN) {
            updateModPid();
            modPid = CameraApp.getInstance().getModPid();
        }
        return modPid;
    }

    /**
     * Returns false without touching the resolver when the device lacks the mods system feature.
     * The client is acquired only to prove the provider exists and is released at once; a
     * SecurityException also counts as invalid.
     */
    private static boolean checkValidProvider(Uri providerUri) {
        if(!CameraApp.getInstance().getPackageManager().hasSystemFeature(MOD_FEATURE)) {
            return false;
        }

        try {
            ContentProviderClient contentProvider = CameraApp.getInstance().getApplicationContext().getContentResolver()
                    .acquireContentProviderClient(providerUri);

            if (contentProvider == null) {
                if(Util.DEBUG) Log.d(TAG, "Provider for " + providerUri.toString() + " is invalid");
                return false;
            }

            contentProvider.release();
        } catch (SecurityException ex) {
            if(Util.DEBUG) Log.d(TAG, "Security exception while getting provider", ex);
            return false;
        }

        return true;
    }

    /**
     * Decode the encoded "ModPid Info" present in the "int" retrieved from "content resolver"
     *
     * @param raw_value
     *            "Encoded" integer
     * @return ModPid info
     */
    private static int getProduct(int raw_value) {
        // XOR with 0xFF flips only the low 8 bits and the shift then drops them, so the result
        // equals raw_value >> 8, e.g. 0x600ED becomes 0x600.
        return ((raw_value ^ 0xFF) >> 8);
    }
}
