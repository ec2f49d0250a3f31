package com.motorola.camera.shared

import android.app.ActivityManager
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.telephony.TelephonyManager
import android.text.TextUtils

object Util {
    /**
     * Returns the device name combined with the RAM size in GB (rounded up).
     * For RAM sizes up to 3GB, returns the name with a suffix such as "_3GB", "_2GB", "_1GB".
     * For greater RAM sizes, returns the name only.
     */
    @JvmStatic
    fun combineDeviceWithRAM(context: Context, device: String): String {
        // Rounds MiB up to whole GB, e.g. 2900 MiB gives (2900 + 1023) / 1024 = 3 and 3072 gives
        // 3. A result of 0 (no ActivityManager) yields "_0GB".
        val totalRAMBytes = (getTotalRAMMiB(context) + 1023) / 1024
        return if (totalRAMBytes <= 3) "${device}_${totalRAMBytes}GB" else device
    }

    /**
     * Helper function for correcting orientation relative to the camera sensor.
     */
    @JvmStatic
    fun correctOrientationRelativeToSensor(
            orientation: Int,
            facing: Int,
            sensorOrientation: Int,
            isCli: Boolean): Int {
        // Round the device orientation to the nearest multiple of 90 degrees
        val rotation = (orientation + 45) / 90 * 90

        // For Cli the sensor orientation is turned by 180 and wrapped into 0..359, e.g. 90 becomes
        // 270 and 0 becomes 180.
        var finalSensorOrientation = if (isCli) {
            val temp = sensorOrientation - 180
            (temp + 360) % 360
        } else {
            sensorOrientation
        }

        // The +360 keeps the result non-negative when rotation exceeds the sensor orientation,
        // e.g. sensor 90 and rotation 180 give 270. Rotation can be 360 (orientation 315..359),
        // which the modulo reduces again.
        return if (facing == CameraCharacteristics.LENS_FACING_FRONT || isCli) {
            // camera use front or Cli
            (finalSensorOrientation - rotation + 360) % 360
        } else {
            // camera use back
            (finalSensorOrientation + rotation) % 360
        }
    }

    /**
     * Read ISO3166-1 Alpha-2 country code from the network, or from the SIM if not available.
     *
     * @param context must not be null, context passed by the calling routine.
     *
     * @return String "us", "br" or null if not available.
     */
    @JvmStatic
    fun getCountry(context: Context): String? {
        val mTelephonyMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // CDMA phones skip the network country and rely on the SIM country alone.
        var country: String? = if (TelephonyManager.PHONE_TYPE_CDMA != mTelephonyMgr.phoneType) {
            mTelephonyMgr.networkCountryIso
        } else {
            null
        }

        // A null or empty network country falls back to the SIM country.
        if (TextUtils.isEmpty(country)) {
            country = mTelephonyMgr.simCountryIso
        }
        // An empty string is turned into null, so callers only check for null.
        return if (!TextUtils.isEmpty(country)) country
                else null
    }

    /**
     * Get the standardized SystemProperty for device codename.
     *
     * @return String device codename with potential variants (e.g. "nash_cn").
     */
    @JvmStatic
    fun getDevice(): String {
        return DeviceProperties.getString(DeviceProperties.DEV_PROP_STR.TARGET_DEVICE)
    }

    /**
     * Get the total RAM of the device.
     *
     * @return Total RAM in MiB
     */
    @JvmStatic
    fun getTotalRAMMiB(context: Context): Int {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        var totalRAMMiB = 0

        // Without an ActivityManager this returns 0.
        if (activityManager != null) {
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // Divides bytes by 1024 * 1024; integer division rounds down.
            totalRAMMiB = (memoryInfo.totalMem / 1048576L).toInt()
        }

        return totalRAMMiB
    }

    /**
     * Lake includes variants for varied hardware, RAM sizes and regions.
     * This method should be used when "Lake" only is to be checked.
     * White label products are excluded.
     */
    @JvmStatic
    fun isSpecialDevice() = "lake" == stripVariant(getDevice()) && !"true".equals(
        DeviceProperties.getString(DeviceProperties.DEV_PROP_STR.PRODUCT_IS_WHITE_LABEL),
        ignoreCase = true,
    )

    /**
     * Strips out any variants from the device name. It returns the device name with no variants.
     *
     * i.e. "hanoi_cn" will return "hanoi"
     */
    @JvmStatic
    fun stripVariant(name: String): String {
        if (TextUtils.isEmpty(name)) {
            return name
        }

        // Splits on "_" and drops trailing empty parts, so "hanoi_cn" gives "hanoi". A leading
        // underscore gives an empty first part, and "___" leaves nothing, so the name is returned
        // as is.
        val sa = name.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return if (sa.isNotEmpty())  {
            sa[0]
        } else {
            name
        }
    }
}
