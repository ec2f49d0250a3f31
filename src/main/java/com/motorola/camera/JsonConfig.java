/*
 * Loads per-device camera tuning from bundled JSON resources into one static DeviceConfigHolder
 * and serves it to the rest of the camera code through static getters. parseJson must run before
 * any getter. It calls readDeviceConfig, which reads config_devices, config_retries and iq_config
 * in that order, looks up the entry for the stripped device name, and feeds each parsed value into
 * a Builder whose fields start at the defaults declared here. Most per-camera values are arrays
 * indexed through getJsonIndex, which maps a camera id to a slot using the camera roles
 * SettingsManager reports. A failure in config_devices replaces the whole holder with defaults and
 * rethrows; failures in the other two files are logged and leave the affected builder values as
 * they were.
 */
package com.motorola.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.util.MalformedJsonException;

import com.motorola.camera.settings.SettingsManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonConfig {
    private static final String TAG = "JsonConfig";
    /**
     * Default retry count, and also the length of the Builder's default delay array, so the
     * default config has one delay per retry.
     */
    public static final int NUM_OF_RETRIES = 2;
    /**
     * Used as each default retry delay and as the fallback in getRetryDelayMillis when the retry
     * index is past the configured delays.
     */
    public static final int DELAY_TIME_OF_RETRIES = 500; // milliseconds
    private static final boolean DEFAULT_USE_HIGH_RESOLUTION_OUTPUT = false;
    private static final boolean DEFAULT_HQ_PREVIEW_VAL = false;
    private static final float DEFAULT_DISPLAY_SCALE_FACTOR = 1.0f;
    private static final int DEFAULT_INPUT_BUFFER_CNT = 20;
    private static final int DEFAULT_OUTPUT_BUFFER_CNT = 14;
    private static final int DEFAULT_SKIP_PATTERN_CNT = 0;
    private static final int DEFAULT_PREVIEW_RATE_LIMIT_LVL_1 = 20;
    private static final int DEFAULT_PREVIEW_RATE_LIMIT_LVL_2 = 15;
    private static final int DEFAULT_PREVIEW_RATE_DEPTH_LIMIT = 15;
    private static final int DEFAULT_LOWMEM_KILL_SIZE_MB = 300;
    private static final int DEFAULT_EXTRA_FREE_MEM_SIZE_MB = 200;
    private static final float DEFAULT_ZOOM_X = 1.0f;
    private static final float DEFAULT_MAX_MULTISHOT_RATE = 5.0f;
    /**
     * The three software-flash defaults apply when iq_config has no entry for the device, or its
     * software_flash object leaves a field empty.
     */
    private static final int DEFAULT_SW_FLASH_COLOR = Color.WHITE;
    private static final float DEFAULT_SW_FLASH_ALPHA = 1.0f;
    private static final long DEFAULT_SW_FLASH_DELAY = 1000L;
    private static final String DISPLAY_SCALE_FACTOR = "display-scale-factor";

    private static final String BUFFER_CONFIG = "buffer-config";
    private static final String DUAL_BUFFER_CONFIG = "dual-buffer-config";
    private static final String DEPTH_DUAL_BUFFER_CONFIG = "depth-dual-buffer-config";
    private static final String ZSL_DEPTH_DUAL_BUFFER_CONFIG = "zsl-depth-dual-buffer-config";
    private static final String FEATURE_LIMITER_CONFIG = "feature-limiter-config";
    private static final String INPUT_BUFFER_CNT = "inputBufferCnt";
    private static final String OUTPUT_BUFFER_CNT = "outputBufferCnt";
    private static final String SKIP_PATTERN = "skipPattern";
    private static final String FULL_FRAME_CONFIG = "fullframe-config";
    private static final String PREVIEW_RATE_LIMIT_LVL_1 = "preview-rate-limit-lvl-1";
    private static final String PREVIEW_RATE_LIMIT_LVL_2 = "preview-rate-limit-lvl-2";
    private static final String PREVIEW_RATE_DEPTH = "preview-rate-depth";
    private static final String SCENE_DETECTION = "scene-detection";
    private static final String SCENE_DETECTION_PLATFORM = "platform";
    /**
     * Value reported when the device entry has no scene-detection object or that object has no
     * platform key.
     */
    private static final String DEFAULT_SCENE_DETECTION_PLATFORM = "none";
    private static final String SNAPSHOT_MIN_INTERVAL = "snapshot-min-interval";

    private static final String REMOSAIC_CONFIG = "remosaic-config";
    private static final String ANALOG_GAIN_THRESHOLD = "analog-gain-threshold";
    private static final String CONCURRENT_JOBS_CONFIG = "max-concurrent-jobs";
    private static final String SINGLE_CAM_MODE = "single-cam-mode";
    private static final String SINGLE_NORMAL_OVERRIDE = "single-normal-override";
    private static final String SINGLE_SPECIAL_OVERRIDE = "single-special-override";
    private static final String SINGLE_CAM_MODE_SLIP = "single-cam-mode-slip";
    private static final String DUAL_CAM_MODE = "dual-cam-mode";
    private static final String DUAL_DEPTH_CAM_MODE = "dual-depth-cam-mode";
    private static final String DUAL_PRIMARY_CAMERA = "dual-primary-camera";
    private static final String DUAL_FUSION_STREAMING = "dual-fusion-streaming";
    private static final String RETRY_CONFIG = "retry-config";
    private static final String RETRY_NUMBER = "retryNum";
    private static final String RETRY_DELAY_SECONDS = "retryDelaySeconds";
    private static final String MAX_MULTISHOT_RATE = "max-multishot-rate";
    private static final String LOWMEM_KILL_SIZE_MB = "lowmem-kill-size-mb";
    private static final String EXTRA_FREE_MEM_SIZE_MB = "extra-free-mem-size-mb";
    private static final String SF_BOKEH_ZOOM_FACTOR = "sf-bokeh-zoom-factor";
    private static final String ZOOM_BLENDING_SEGMENTS = "zoom-blending-segments";
    private static final String USE_HIGH_RESOLUTION_OUTPUT = "high-resolution-output";
    private static final String HQ_PREVIEW = "hq-preview";
    private static final String ZOOM_BLENDING_MANUAL_X = "zoom-blending-manual-x";
    private static final String DISPLAY_CUTOUT_ALPHAS = "display-cutout-alphas";
    private static final String GRALLOC_USAGE_FLAGS = "gralloc-usage-flags";
    /**
     * Default gralloc flag set name: fills all three default slots, and replaces any element the
     * gralloc-usage-flags array cannot supply.
     */
    private static final String DEFAULT_GRALLOC_USAGE_FLAGS = "default";
    private static final float[] DEFAULT_DISPLAY_CUTOUT_ALPHAS = {1.0f, 0.5f};

    private static final String TAG_SOFTWARE_FLASH = "software_flash";
    private static final String TAG_FLASH_COLOR = "color";
    private static final String TAG_FLASH_ALPHA = "alpha";
    private static final String TAG_FLASH_DELAY = "delay_time";
    /**
     * Stays in the holder only when config_devices could not be parsed, because readDeviceConfig
     * otherwise always overwrites it with the first remosaic-config entry.
     */
    public static final float ANALOG_GAIN_THRESHOLD_DEFAULT_VALUE = -1f;
    public static final String DUAL_PRIMARY_CAMERA_DEFAULT_VALUE = "0";
    public static final int MAX_CONCURRENT_JOBS_DEFAULT_VALUE = 2;

    /**
     * JSON slot per camera role, as returned by getJsonIndex: rear 0, front 1, rear aux (slave,
     * mono or wide aux) 2, ultra-wide, video or macro 3, tele 4. Per-camera arrays in the JSON
     * must be long enough for every slot the device's cameras map to.
     */
    private static final int CONFIG_REAR_INDEX = 0;
    private static final int CONFIG_FRONT_INDEX = 1;
    private static final int CONFIG_REAR_AUX_INDEX = 2;
    private static final int CONFIG_REAR_VIDEO_WIDE_MACRO_INDEX = 3;
    private static final int CONFIG_REAR_TELE_INDEX = 4;

    private JsonConfig() {}

    /**
     * Chooses between the input and output buffer count arrays, both in the holder and in the JSON
     * keys inputBufferCnt and outputBufferCnt.
     */
    public enum Path {
        INPUT,
        OUTPUT
    }

    /**
     * Each constant selects one buffer config section: NORMAL uses buffer-config, DUAL uses
     * dual-buffer-config, DEPTH_DUAL uses depth-dual-buffer-config and ZSL_DEPTH_DUAL uses
     * zsl-depth-dual-buffer-config.
     */
    public enum Mode {
        NORMAL,
        DUAL,
        DEPTH_DUAL,
        ZSL_DEPTH_DUAL;

        /**
         * Original flags take priority: override flags are checked only when isOriginalDual is
         * false, and isZslDepth matters only when the mono-front flag of the chosen pair is true.
         * Example: (false, true, true, false, true) gives DUAL, because the original pair is not
         * dual, the override pair is dual, and isOverrideMonoFrontCam is false, so isZslDepth is
         * never checked.
         */
        public static Mode getMode(boolean isOriginalDual, boolean isOriginalMonoFrontCam,
                                   boolean isOverrideDual, boolean isOverrideMonoFrontCam, boolean isZslDepth) {

            if (isOriginalDual) {
                if (isOriginalMonoFrontCam) {
                    if (isZslDepth) return Mode.ZSL_DEPTH_DUAL;
                    return Mode.DEPTH_DUAL;
                }
                return Mode.DUAL;
            } else if (isOverrideDual) {
                if (isOverrideMonoFrontCam) {
                    if (isZslDepth) return Mode.ZSL_DEPTH_DUAL;
                    return Mode.DEPTH_DUAL;
                }
                return Mode.DUAL;
            }

            return Mode.NORMAL;
        }
    }

    /**
     * Null until parseJson runs, and every static getter below dereferences it, so calling one
     * earlier throws NullPointerException. Once set, parseJson never replaces it.
     */
    public static DeviceConfigHolder mDeviceConfigHolder;

    /**
     * Read-only snapshot of one device's configuration, built only by its Builder. Array fields
     * hold one entry per JSON slot and are read through getJsonIndex, while the int and String
     * fields hold a single device-wide value.
     */
    public static class DeviceConfigHolder {
        /**
         * Buffer counts per mode and path. getBufferCnt indexes them with getJsonIndex, so a slot
         * past the array end throws ArrayIndexOutOfBoundsException rather than falling back to a
         * default.
         */
        final int[] mNormalConfigInputBufferCnt;
        final int[] mNormalConfigOutputBufferCnt;
        final int[] mDualConfigInputBufferCnt;
        final int[] mDualConfigOutputBufferCnt;
        final int[] mDepthDualConfigInputBufferCnt;
        final int[] mDepthDualConfigOutputBufferCnt;
        final int[] mZslDepthDualConfigInputBufferCnt;
        final int[] mZslDepthDualConfigOutputBufferCnt;
        /**
         * Full-frame skip pattern per slot, taken from fullframe-config.skipPattern.
         */
        final int[] mFullFrameSkipPatternCnt;
        /**
         * Concurrent job limits. Each is one int taken from the first element of its array under
         * max-concurrent-jobs, not from a per-camera slot.
         */
        final int mSingleConfigMaxJobCnt;
        final int mSingleConfigNormalOverrideJobCnt;
        final int mSingleConfigSpecialOverrideJobCnt;
        final int mSingleSlipConfigMaxJobCnt;
        final int mDualConfigMaxJobCnt;
        final int mDualDepthConfigMaxJobCnt;
        final String mDualPrimaryCamera;
        final boolean mDualFusionStreaming;
        /**
         * First element of remosaic-config.analog-gain-threshold, stored as a float; -1 when the
         * defaults are in use.
         */
        final float mAnalogGainThreshold;
        /**
         * Retry count and per-attempt delays in milliseconds; the delays come from config_retries
         * in seconds and are multiplied by 1000.
         */
        final int mRetryCount;
        final int[] mRetryDelays;
        /**
         * Preview frame-rate caps per slot for the two limiter levels and for depth, read from
         * feature-limiter-config.
         */
        final int[] mPreviewRateLimitLvl1;
        final int[] mPreviewRateLimitLvl2;
        final int[] mPreviewRateDepthLimit;
        /**
         * Per-slot values copied from the JSON as given. The Builder stores these arrays without
         * copying them.
         */
        final float[] mMaxMultishotRates;
        final int[] mLowMemKillSizeMb;
        final int[] mExtraFreeMemSizeMb;
        final float[] mZoomFactor;
        public final float[] mZoomBlendingSegments;
        /**
         * [min UI zoom, max real zoom] of manual blending; null when the device has none.
         */
        public final float[] mZoomBlendingManualX;
        /**
         * [bright, dark] alpha of the display cutout circles.
         */
        public final float[] mDisplayCutoutAlphas;
        /**
         * Per-camera gralloc usage flag set name, read through getJsonIndex.
         */
        public final String[] mGrallocUsageFlags;
        final int mSnapShotMinInterval;
        /**
         * Besides the per-slot flag, getJsonIndex uses this array's length as the count of camera
         * ids that have their own slot.
         */
        final boolean[] mUseHighResolutionOutput;
        /**
         * Software flash settings from iq_config: color as an ARGB int from Color.parseColor,
         * alpha as parsed, delay as a plain long.
         */
        final int mFlashColor;
        final float mFlashAlpha;
        final long mFlashDelay;
        /**
         * Per-slot HQ preview flags. This is the only array field here that is not final.
         */
        boolean[] mUseHQPreview;
        /**
         * Scene detection platform name, or "none" when the config has none.
         */
        final String mSceneDetectionPlatform;

        /**
         * Stores each argument reference as given. The arrays set through setBufferCount,
         * setSkipPattern, setRetryDelays and the preview-rate setters were already copied by the
         * Builder; the rest arrive uncopied.
         */
        private DeviceConfigHolder(int[] normalConfigInputBufferCnt,
                                   int[] normalConfigOutputBufferCnt,
                                   int[] dualConfigInputBufferCnt,
                                   int[] dualConfigOutputBufferCnt,
                                   int[] depthDualConfigInputBufferCnt,
                                   int[] depthDualConfigOutputBufferCnt,
                                   int[] zslDepthDualConfigInputBufferCnt,
                                   int[] zslDepthDualConfigOutputBufferCnt,
                                   int[] fullFrameSkipPatternCnt,
                                   int singleConfigMaxJobCnt,
                                   int singleConfigNormalOverrideJobCnt,
                                   int singleConfigSpecialOverrideJobCnt,
                                   int singleSlipConfigMaxJobCnt,
                                   int dualConfigMaxJobCnt,
                                   int dualDepthConfigMaxJobCnt,
                                   String primaryCamera,
                                   boolean dualFusionStreaming,
                                   float analogGainThreshold,
                                   int retryCount,
                                   int[] retryDelays,
                                   int[] previewRateLimitLvl1,
                                   int[] previewRateLimitLvl2,
                                   int[] previewRateDepthLimit,
                                   float[] maxMultishotRates,
                                   int[] lowMemKillSize,
                                   int[] extraFreeMemSize,
                                   float[] zoomFactor,
                                   float[] segments,
                                   int snapShotMinInterval,
                                   boolean[] useHighResolutionOutput,
                                   int flashColor,
                                   float flashAlpha,
                                   long flashDelay,
                                   boolean[] useHQPreview,
                                   String sceneDetectionPlatform,
                                   float displayScaleFactor,
                                   float[] zoomBlendingManualX,
                                   float[] displayCutoutAlphas,
                                   String[] grallocUsageFlags) {
            mNormalConfigInputBufferCnt         = normalConfigInputBufferCnt;
            mNormalConfigOutputBufferCnt        = normalConfigOutputBufferCnt;
            mDualConfigInputBufferCnt           = dualConfigInputBufferCnt;
            mDualConfigOutputBufferCnt          = dualConfigOutputBufferCnt;
            mDepthDualConfigInputBufferCnt      = depthDualConfigInputBufferCnt;
            mDepthDualConfigOutputBufferCnt     = depthDualConfigOutputBufferCnt;
            mZslDepthDualConfigInputBufferCnt   = zslDepthDualConfigInputBufferCnt;
            mZslDepthDualConfigOutputBufferCnt  = zslDepthDualConfigOutputBufferCnt;
            mFullFrameSkipPatternCnt            = fullFrameSkipPatternCnt;
            mSingleConfigMaxJobCnt              = singleConfigMaxJobCnt;
            mSingleConfigNormalOverrideJobCnt   = singleConfigNormalOverrideJobCnt;
            mSingleConfigSpecialOverrideJobCnt  = singleConfigSpecialOverrideJobCnt;
            mSingleSlipConfigMaxJobCnt          = singleSlipConfigMaxJobCnt;
            mDualConfigMaxJobCnt                = dualConfigMaxJobCnt;
            mDualDepthConfigMaxJobCnt           = dualDepthConfigMaxJobCnt;
            mDualPrimaryCamera                  = primaryCamera;
            mDualFusionStreaming                = dualFusionStreaming;
            mAnalogGainThreshold                = analogGainThreshold;
            mRetryCount                         = retryCount;
            mRetryDelays                        = retryDelays;
            mPreviewRateLimitLvl1               = previewRateLimitLvl1;
            mPreviewRateLimitLvl2               = previewRateLimitLvl2;
            mPreviewRateDepthLimit              = previewRateDepthLimit;
            mMaxMultishotRates                  = maxMultishotRates;
            mLowMemKillSizeMb                   = lowMemKillSize;
            mExtraFreeMemSizeMb                 = extraFreeMemSize;
            mZoomFactor                         = zoomFactor;
            mZoomBlendingSegments               = segments;
            mSnapShotMinInterval                = snapShotMinInterval;
            mUseHighResolutionOutput            = useHighResolutionOutput;
            mFlashColor                         = flashColor;
            mFlashAlpha                         = flashAlpha;
            mFlashDelay                         = flashDelay;
            mUseHQPreview                       = useHQPreview;
            mSceneDetectionPlatform             = sceneDetectionPlatform;
            mZoomBlendingManualX                = zoomBlendingManualX;
            mDisplayCutoutAlphas                = displayCutoutAlphas;
            mGrallocUsageFlags                  = grallocUsageFlags;
        }

        /**
         * Debug text that readDeviceConfig logs when Util.DEBUG is set; it covers only part of the
         * fields.
         */
        @Override
        public String toString() {
            String s = "DeviceConfigHolder{"
                    + "mNormalConfigInputBufferCnt=" + Arrays.toString(mNormalConfigInputBufferCnt)
                    + ", mNormalConfigOutputBufferCnt=" + Arrays.toString(mNormalConfigOutputBufferCnt)
                    + ", mDualConfigInputBufferCnt=" + Arrays.toString(mDualConfigInputBufferCnt)
                    + ", mDualConfigOutputBufferCnt=" + Arrays.toString(mDualConfigOutputBufferCnt)
                    + ", mDepthDualConfigInputBufferCnt=" + Arrays.toString(mDepthDualConfigInputBufferCnt)
                    + ", mDepthDualConfigOutputBufferCnt=" + Arrays.toString(mDepthDualConfigOutputBufferCnt)
                    + ", mZslDepthDualConfigInputBufferCnt=" + Arrays.toString(mZslDepthDualConfigInputBufferCnt)
                    + ", mZslDepthDualConfigOutputBufferCnt=" + Arrays.toString(mZslDepthDualConfigOutputBufferCnt)
                    + ", mSingeConfigMaxJobCnt=" + mSingleConfigMaxJobCnt
                    + ", mDualConfigMaxJobCnt=" + mDualConfigMaxJobCnt
                    + ", mDualDepthConfigMaxJobCnt=" + mDualDepthConfigMaxJobCnt
                    + ", mDualPrimaryCamera=" + mDualPrimaryCamera
                    + ", mAnalogGainThreshold=" + mAnalogGainThreshold
                    + ", mRetryCount=" + mRetryCount
                    + ", mRetryDelays=" + Arrays.toString(mRetryDelays)
                    + ", mPreviewRateLimitLvl1" + Arrays.toString(mPreviewRateLimitLvl1)
                    + ", mPreviewRateLimitLvl2" + Arrays.toString(mPreviewRateLimitLvl2)
                    + ", mPreviewRateDepthLimit" + Arrays.toString(mPreviewRateDepthLimit)
                    + ", mMaxMultishotRates" + Arrays.toString(mMaxMultishotRates)
                    + ", mLowMemKillSizeMb" + Arrays.toString(mLowMemKillSizeMb)
                    + ", mExtraFreeMemSizeMb" + Arrays.toString(mExtraFreeMemSizeMb)
                    + ", mZoomFactor" + Arrays.toString(mZoomFactor)
                    + ", mZoomBlendingSegments" + Arrays.toString(mZoomBlendingSegments)
                    + ", mSnapShotMinInterval=" + mSnapShotMinInterval
                    + ", mFlashColor=" + mFlashColor
                    + ", mFlashAlpha=" + mFlashAlpha
                    + ", mFlashDelay=" + mFlashDelay
                    + ", mSceneDetectionPlatform=" + mSceneDetectionPlatform
                    + '}';

            return s;
        }

        /**
         * Builder class for {@link DeviceConfigHolder}.
         */
        private static class Builder {
            /**
             * Default arrays for one Builder instance. Each has three entries, one for each of
             * slots 0 to 2.
             */
            private final int[] DEFAULT_INPUT_BUFFER_CNT_ARY = {DEFAULT_INPUT_BUFFER_CNT, DEFAULT_INPUT_BUFFER_CNT,
                    DEFAULT_INPUT_BUFFER_CNT};
            private final int[] DEFAULT_OUTPUT_BUFFER_CNT_ARY = {DEFAULT_OUTPUT_BUFFER_CNT, DEFAULT_OUTPUT_BUFFER_CNT,
                    DEFAULT_OUTPUT_BUFFER_CNT};
            private final int[] DEFAULT_SKIP_PATTERN_ARY = {DEFAULT_SKIP_PATTERN_CNT, DEFAULT_SKIP_PATTERN_CNT,
                    DEFAULT_SKIP_PATTERN_CNT};
            private final int[] DEFAULT_PREVIEW_RATE_LIMIT_LVL_1_ARY = {DEFAULT_PREVIEW_RATE_LIMIT_LVL_1,
                    DEFAULT_PREVIEW_RATE_LIMIT_LVL_1, DEFAULT_PREVIEW_RATE_LIMIT_LVL_1};
            private final int[] DEFAULT_PREVIEW_RATE_LIMIT_LVL_2_ARY = {DEFAULT_PREVIEW_RATE_LIMIT_LVL_2,
                    DEFAULT_PREVIEW_RATE_LIMIT_LVL_2, DEFAULT_PREVIEW_RATE_LIMIT_LVL_2};
            private final int[] DEFAULT_PREVIEW_RATE_DEPTH_LIMIT_ARY = {DEFAULT_PREVIEW_RATE_DEPTH_LIMIT,
                    DEFAULT_PREVIEW_RATE_DEPTH_LIMIT, DEFAULT_PREVIEW_RATE_DEPTH_LIMIT};
            private final float[] DEFAULT_MULTISHOT_RATE = {DEFAULT_MAX_MULTISHOT_RATE,
                    DEFAULT_MAX_MULTISHOT_RATE, DEFAULT_MAX_MULTISHOT_RATE};
            private final int[] DEFAULT_LOWMEM_KILL_SIZE_VALS = {DEFAULT_LOWMEM_KILL_SIZE_MB,
                    DEFAULT_LOWMEM_KILL_SIZE_MB, DEFAULT_LOWMEM_KILL_SIZE_MB};
            private final int[] DEFAULT_EXTRA_FREE_MEM_SIZE_VALS = {DEFAULT_EXTRA_FREE_MEM_SIZE_MB,
                    DEFAULT_EXTRA_FREE_MEM_SIZE_MB, DEFAULT_EXTRA_FREE_MEM_SIZE_MB };
            private final float[] DEFAULT_ZOOM_FACTOR_VALS = {DEFAULT_ZOOM_X, DEFAULT_ZOOM_X, DEFAULT_ZOOM_X};
            /**
             * The default zoom blending segments are a single entry of 1.0, the same value
             * getZoomBlendingSegments returns when the key is missing or malformed.
             */
            private final float[] DEFAULT_ZOOM_BLENDING_RATIO_VALS = {DEFAULT_ZOOM_X};
            private final boolean[] DEFAULT_USE_HIGH_RESOLUTION_OUTPUT_VALS = {DEFAULT_USE_HIGH_RESOLUTION_OUTPUT,
                    DEFAULT_USE_HIGH_RESOLUTION_OUTPUT, DEFAULT_USE_HIGH_RESOLUTION_OUTPUT};
            private final boolean[] DEFAULT_HQ_PREVIEW_VALS = {DEFAULT_HQ_PREVIEW_VAL,
                    DEFAULT_HQ_PREVIEW_VAL, DEFAULT_HQ_PREVIEW_VAL};

            /**
             * Several fields start out pointing at the same default array. Writes never land in
             * that shared array because the array setters either allocate a new array or replace
             * the reference.
             */
            int[] mNormalConfigInputBufferCnt           = DEFAULT_INPUT_BUFFER_CNT_ARY;
            int[] mNormalConfigOutputBufferCnt          = DEFAULT_OUTPUT_BUFFER_CNT_ARY;
            int[] mDualConfigInputBufferCnt             = DEFAULT_INPUT_BUFFER_CNT_ARY;
            int[] mDualConfigOutputBufferCnt            = DEFAULT_OUTPUT_BUFFER_CNT_ARY;
            int[] mDepthDualConfigInputBufferCnt        = DEFAULT_INPUT_BUFFER_CNT_ARY;
            int[] mDepthDualConfigOutputBufferCnt       = DEFAULT_OUTPUT_BUFFER_CNT_ARY;
            int[] mZslDepthDualConfigInputBufferCnt     = DEFAULT_INPUT_BUFFER_CNT_ARY;
            int[] mZslDepthDualConfigOutputBufferCnt    = DEFAULT_OUTPUT_BUFFER_CNT_ARY;
            int[] mFullFrameConfigSkipPatternCnt        = DEFAULT_SKIP_PATTERN_ARY;
            int mSingleConfigMaxJobCnt                  = MAX_CONCURRENT_JOBS_DEFAULT_VALUE;
            int mSingleConfigNormalOverrideJobCnt       = MAX_CONCURRENT_JOBS_DEFAULT_VALUE;
            int mSingleConfigSpecialOverrideJobCnt      = MAX_CONCURRENT_JOBS_DEFAULT_VALUE;
            int mSingleSlipConfigMaxJobCnt              = MAX_CONCURRENT_JOBS_DEFAULT_VALUE;
            int mDualConfigMaxJobCnt                    = MAX_CONCURRENT_JOBS_DEFAULT_VALUE;
            int mDualDepthConfigMaxJobCnt               = MAX_CONCURRENT_JOBS_DEFAULT_VALUE;
            String mDualPrimaryCamera                   = DUAL_PRIMARY_CAMERA_DEFAULT_VALUE;
            /**
             * Starts true, but readDeviceConfig always overwrites it with getDualFusionStreaming,
             * which gives false when the key is absent. So true survives only when a Builder is
             * built without reading, as in parseJson's fallback.
             */
            boolean mDualFusionStreaming                = true;
            /**
             * Zero when unset; getSnapshotMinInterval also returns 0 when the key is absent.
             */
            int mSnapshotMinInterval                    = 0;
            float mAnalogGainThreshold                  = ANALOG_GAIN_THRESHOLD_DEFAULT_VALUE;
            int mRetryCount                             = NUM_OF_RETRIES;
            /**
             * Filled in the constructor rather than inline because its length is the
             * NUM_OF_RETRIES constant.
             */
            int[] mRetryDelays;
            int[] mPreviewRateLimitLvl1                 = DEFAULT_PREVIEW_RATE_LIMIT_LVL_1_ARY;
            int[] mPreviewRateLimitLvl2                 = DEFAULT_PREVIEW_RATE_LIMIT_LVL_2_ARY;
            int[] mPreviewRateDepthLimit                = DEFAULT_PREVIEW_RATE_DEPTH_LIMIT_ARY;
            float[] mMaxMultishotRates                  = DEFAULT_MULTISHOT_RATE;
            int[] mLowMemKillSizeMb                     = DEFAULT_LOWMEM_KILL_SIZE_VALS;
            int[] mExtraFreeMemSizeMb                   = DEFAULT_EXTRA_FREE_MEM_SIZE_VALS;
            float[] mZoomFactor                         = DEFAULT_ZOOM_FACTOR_VALS;
            float[] mZoomBlendingSegments               = DEFAULT_ZOOM_BLENDING_RATIO_VALS;
            boolean[] mUseHighResolutionOutput          = DEFAULT_USE_HIGH_RESOLUTION_OUTPUT_VALS;
            boolean[] mUseHQPreview                     = DEFAULT_HQ_PREVIEW_VALS;
            String mSceneDetectionPlatform              = DEFAULT_SCENE_DETECTION_PLATFORM;
            float mDisplayScaleFactor                   = DEFAULT_DISPLAY_SCALE_FACTOR;
            int mFlashColor                             = DEFAULT_SW_FLASH_COLOR;
            float mFlashAlpha                           = DEFAULT_SW_FLASH_ALPHA;
            long mFlashDelay                            = DEFAULT_SW_FLASH_DELAY;
            /**
             * Null means the device has no manual zoom blending; it is set only when
             * zoom-blending-manual-x is present.
             */
            float[] mZoomBlendingManualX                = null;
            float[] mDisplayCutoutAlphas                = DEFAULT_DISPLAY_CUTOUT_ALPHAS;
            String[] mGrallocUsageFlags                 = {DEFAULT_GRALLOC_USAGE_FLAGS,
                    DEFAULT_GRALLOC_USAGE_FLAGS, DEFAULT_GRALLOC_USAGE_FLAGS};

            /**
             * Builds the default delay array: with NUM_OF_RETRIES 2 and DELAY_TIME_OF_RETRIES 500
             * it becomes {500, 500}.
             */
            private Builder() {
                mRetryDelays = new int[NUM_OF_RETRIES];
                for (int i = 0; i < NUM_OF_RETRIES; i++) {
                    mRetryDelays[i] = DELAY_TIME_OF_RETRIES;
                }
            }

            /**
             * A null array leaves the current value in place. Otherwise it copies the array into a
             * new one for the field chosen by mode and path, so later changes to the caller's
             * array do not reach the builder. NORMAL and any other mode not listed here write the
             * normal pair.
             */
            private void setBufferCount(Mode mode, Path path, int[] counts) {
                if (counts == null) {
                    return;
                }

                if (mode == Mode.DEPTH_DUAL) {
                    if (path == Path.INPUT) {
                        mDepthDualConfigInputBufferCnt = new int[counts.length];
                        System.arraycopy(counts, 0, mDepthDualConfigInputBufferCnt, 0, counts.length);
                    } else {
                        mDepthDualConfigOutputBufferCnt = new int[counts.length];
                        System.arraycopy(counts, 0, mDepthDualConfigOutputBufferCnt, 0, counts.length);
                    }
                } else if (mode == Mode.ZSL_DEPTH_DUAL) {
                    if (path == Path.INPUT) {
                        mZslDepthDualConfigInputBufferCnt = new int[counts.length];
                        System.arraycopy(counts, 0, mZslDepthDualConfigInputBufferCnt, 0, counts.length);
                    } else {
                        mZslDepthDualConfigOutputBufferCnt = new int[counts.length];
                        System.arraycopy(counts, 0, mZslDepthDualConfigOutputBufferCnt, 0, counts.length);
                    }
                } else if (mode == Mode.DUAL) {
                    if (path == Path.INPUT) {
                        mDualConfigInputBufferCnt = new int[counts.length];
                        System.arraycopy(counts, 0, mDualConfigInputBufferCnt, 0, counts.length);
                    } else {
                        mDualConfigOutputBufferCnt = new int[counts.length];
                        System.arraycopy(counts, 0, mDualConfigOutputBufferCnt, 0, counts.length);
                    }
                } else {
                    if (path == Path.INPUT) {
                        mNormalConfigInputBufferCnt = new int[counts.length];
                        System.arraycopy(counts, 0, mNormalConfigInputBufferCnt, 0, counts.length);
                    } else {
                        mNormalConfigOutputBufferCnt = new int[counts.length];
                        System.arraycopy(counts, 0, mNormalConfigOutputBufferCnt, 0, counts.length);
                    }
                }
            }

            /**
             * Copies like setBufferCount; a null array leaves the default skip pattern of three
             * zeros.
             */
            private void setSkipPattern(int[] counts) {
                if (counts == null) {
                    return;
                }

                mFullFrameConfigSkipPatternCnt = new int[counts.length];
                System.arraycopy(counts, 0, mFullFrameConfigSkipPatternCnt, 0, counts.length);
            }

            /**
             * The job-count setters assign the value with no range check, so a zero or negative
             * count from the JSON is kept as is.
             */
            private void setSingleMaxJobCnt(int singleMaxJobCnt) {
                mSingleConfigMaxJobCnt = singleMaxJobCnt;
            }

            private void setSingleNormalOverrideMaxJobCnt(int singleNormalOverrideMaxJobCnt) {
                mSingleConfigNormalOverrideJobCnt = singleNormalOverrideMaxJobCnt;
            }

            private void setSingleSpecialOverrideMaxJobCnt(int singleSpecialOverrideMaxJobCnt) {
                mSingleConfigSpecialOverrideJobCnt = singleSpecialOverrideMaxJobCnt;
            }

            private void setSingleSlipMaxJobCnt(int singleSlipMaxJobCnt) {
                mSingleSlipConfigMaxJobCnt = singleSlipMaxJobCnt;
            }

            private void setDualMaxJobCnt(int dualMaxJobCnt) {
                mDualConfigMaxJobCnt = dualMaxJobCnt;
            }

            private void setDualDepthMaxJobCnt(int dualDepthMaxJobCnt) {
                mDualDepthConfigMaxJobCnt = dualDepthMaxJobCnt;
            }

            private void setDualPrimaryCamera(String primaryCamera) {
                mDualPrimaryCamera = primaryCamera;
            }

            private void setDualFusionStreaming(boolean dualFusionStreaming) {
                mDualFusionStreaming = dualFusionStreaming;
            }

            private void setSnapshotMinInterval(int snapshotMinInterval) {
                mSnapshotMinInterval = snapshotMinInterval;
            }

            private void setAnalogGainThreshold(float analogGainThreshold) {
                mAnalogGainThreshold = analogGainThreshold;
            }

            private void setRetryCount(int retryCount) {
                mRetryCount = retryCount;
            }

            /**
             * Copies the delays; a null array keeps the constructor's {500, 500}. The array may be
             * shorter or longer than mRetryCount, and getRetryDelayMillis handles indices past its
             * end.
             */
            private void setRetryDelays(int[] retryDelay) {
                if (retryDelay == null) {
                    return;
                }

                mRetryDelays = new int[retryDelay.length];
                System.arraycopy(retryDelay, 0, mRetryDelays, 0, retryDelay.length);
            }

            /**
             * The three preview-rate setters copy the array and ignore null, keeping the
             * three-entry defaults.
             */
            private void setPreviewRateLimitLvl1(int[] previewRates) {
                if (previewRates == null) {
                    return;
                }

                mPreviewRateLimitLvl1 = new int[previewRates.length];
                System.arraycopy(previewRates, 0, mPreviewRateLimitLvl1, 0, previewRates.length);
            }

            private void setPreviewRateLimitLvl2(int[] previewRates) {
                if (previewRates == null) {
                    return;
                }

                mPreviewRateLimitLvl2 = new int[previewRates.length];
                System.arraycopy(previewRates, 0, mPreviewRateLimitLvl2, 0, previewRates.length);
            }

            private void setPreviewRateDepthLimit(int[] previewRates) {
                if (previewRates == null) {
                    return;
                }

                mPreviewRateDepthLimit = new int[previewRates.length];
                System.arraycopy(previewRates, 0, mPreviewRateDepthLimit, 0, previewRates.length);
            }

            /**
             * Unlike the copying setters above, this one and the array setters below store the
             * reference directly and accept null, which replaces the default.
             */
            private void setMaxMultishotRates(float[] rates) {
                mMaxMultishotRates = rates;
            }

            private void setLowMemKillSizeMbVals(int[] vals) {
                mLowMemKillSizeMb = vals;
            }

            private void setExtraFreeMemSizeMbVals(int[] vals) {
                mExtraFreeMemSizeMb = vals;
            }

            private void setZoomFactor(float[] vals) {
                mZoomFactor = vals;
            }

            private void setZoomBlendingSegments(float[] vals) {
                mZoomBlendingSegments = vals;
            }

            private void setUseHighResolutionOutput(boolean[] vals) {
                mUseHighResolutionOutput = vals;
            }

            private void setUseHQPreview(boolean[] vals) {
                mUseHQPreview = vals;
            }

            private void setSceneDetectionPlatform(String platform) {
                mSceneDetectionPlatform = platform;
            }

            private void setDisplayScaleFactor(float uiScale) {
                mDisplayScaleFactor = uiScale;
            }

            public void setFlashColor(int color) {
                mFlashColor = color;
            }

            public void setFlashAlpha(float alpha) {
                mFlashAlpha = alpha;
            }

            public void setFlashDelay(long delay) {
                mFlashDelay = delay;
            }

            /**
             * Passes every builder field to the holder constructor in its parameter order; this
             * order must stay in step with the constructor's parameter list.
             */
            private DeviceConfigHolder build() {
                return new DeviceConfigHolder(
                        mNormalConfigInputBufferCnt,
                        mNormalConfigOutputBufferCnt,
                        mDualConfigInputBufferCnt,
                        mDualConfigOutputBufferCnt,
                        mDepthDualConfigInputBufferCnt,
                        mDepthDualConfigOutputBufferCnt,
                        mZslDepthDualConfigInputBufferCnt,
                        mZslDepthDualConfigOutputBufferCnt,
                        mFullFrameConfigSkipPatternCnt,
                        mSingleConfigMaxJobCnt,
                        mSingleConfigNormalOverrideJobCnt,
                        mSingleConfigSpecialOverrideJobCnt,
                        mSingleSlipConfigMaxJobCnt,
                        mDualConfigMaxJobCnt,
                        mDualDepthConfigMaxJobCnt,
                        mDualPrimaryCamera,
                        mDualFusionStreaming,
                        mAnalogGainThreshold,
                        mRetryCount,
                        mRetryDelays,
                        mPreviewRateLimitLvl1,
                        mPreviewRateLimitLvl2,
                        mPreviewRateDepthLimit,
                        mMaxMultishotRates,
                        mLowMemKillSizeMb,
                        mExtraFreeMemSizeMb,
                        mZoomFactor,
                        mZoomBlendingSegments,
                        mSnapshotMinInterval,
                        mUseHighResolutionOutput,
                        mFlashColor,
                        mFlashAlpha,
                        mFlashDelay,
                        mUseHQPreview,
                        mSceneDetectionPlatform,
                        mDisplayScaleFactor,
                        mZoomBlendingManualX,
                        mDisplayCutoutAlphas,
                        mGrallocUsageFlags);
            }
        }
    }

    /**
     * Reads a raw resource into a JSONObject. A missing resource is logged only in debug builds
     * and leaves jsonString null, so buildJSON returns an empty object and the caller's first
     * required lookup then throws JSONException.
     */
    public static JSONObject getConfig(Context context, int resId) {
        InputStream in = null;
        String jsonString = null;
        try {
            in = context.getResources().openRawResource(resId);
            jsonString = readStream(in);
        } catch (Resources.NotFoundException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "could not find resource", e);
            }
        } finally {
            Util.closeSilently(in);
        }
        return buildJSON(jsonString);
    }

    /**
     * Same as the resource variant, for a file path: an absent file gives an empty JSONObject
     * instead of an exception.
     */
    public static JSONObject getConfig(String path) {
        InputStream in = null;
        String jsonString = null;

        try {
            in = new FileInputStream(path);
            jsonString = readStream(in);
        } catch (FileNotFoundException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "could not create stream for " + path, e);
            }
        } finally {
            Util.closeSilently(in);
        }
        return buildJSON(jsonString);
    }

    /**
     * Sizes the buffer from available() and fills it with a single read call, then decodes the
     * bytes with the platform default charset. An IOException is logged and gives null, which
     * buildJSON turns into an empty object.
     */
    private static String readStream(InputStream in) {
        BufferedInputStream bin = null;
        String jsonString = null;
        try {
            bin = new BufferedInputStream(in);
            int size = bin.available();
            byte[] buffer = new byte[size];
            bin.read(buffer);
            jsonString = new String(buffer);
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "could not read file", e);
            }
        } finally {
            // Closing the buffered wrapper closes the stream it wraps as well; the caller's own
            // close of the inner stream follows it.
            Util.closeSilently(bin);
        }
        return jsonString;
    }

    /**
     * Always starts from an empty JSONObject, so null input or a parse error still returns an
     * object, not null. A parse error is logged only when Util.DEBUG is set.
     */
    private static JSONObject buildJSON(String jsonString) {
        JSONObject json = new JSONObject();
        if (jsonString != null) {
            try {
                // nextValue parses the first JSON value in the text; the cast expects the
                // top-level value to be an object.
                json = (JSONObject) new JSONTokener(jsonString).nextValue();
            } catch (JSONException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "failed to parse", e);
                }
            }
        }
        return json;
    }

    /**
     * Each constant names one array under max-concurrent-jobs: single-cam-mode,
     * single-normal-override, single-special-override, single-cam-mode-slip, dual-cam-mode and
     * dual-depth-cam-mode.
     */
    public enum MaxType {
        SINGLE,
        NORMAL_OVERRIDE,
        SPECIAL_OVERRIDE,
        SINGLE_SLIP,
        DUAL,
        DEPTH
    }

    /**
     * Returns the limit the holder stored for the given type. The default branch is reached only
     * by a constant that has no case of its own.
     */
    public static int getMaxJobsCnt(MaxType maxType) {
        switch (maxType) {
            case SINGLE:            return mDeviceConfigHolder.mSingleConfigMaxJobCnt;
            case NORMAL_OVERRIDE:   return mDeviceConfigHolder.mSingleConfigNormalOverrideJobCnt;
            case SPECIAL_OVERRIDE:  return mDeviceConfigHolder.mSingleConfigSpecialOverrideJobCnt;
            case DUAL:              return mDeviceConfigHolder.mDualConfigMaxJobCnt;
            case DEPTH:             return mDeviceConfigHolder.mDualDepthConfigMaxJobCnt;
            case SINGLE_SLIP:       return mDeviceConfigHolder.mSingleSlipConfigMaxJobCnt;
            default: return MAX_CONCURRENT_JOBS_DEFAULT_VALUE;
        }
    }

    public static String getDualPrimaryCamera() {
        return mDeviceConfigHolder.mDualPrimaryCamera;
    }

    public static boolean isDualFusionStreaming() {
        return mDeviceConfigHolder.mDualFusionStreaming;
    }

    public static int getSnapshotMinInterval() {
        return mDeviceConfigHolder.mSnapShotMinInterval;
    }

    public static float getAnalogGainThreshold() {
        return mDeviceConfigHolder.mAnalogGainThreshold;
    }

    /**
     * Uses the length of the normal-mode input buffer array as the camera count, so with the
     * defaults it returns 3 and otherwise returns however many entries
     * buffer-config.inputBufferCnt has.
     */
    public static int getNumberOfCamerasExpected() {
        int num = mDeviceConfigHolder.mNormalConfigInputBufferCnt.length;
        if (Util.DEBUG) {
            Log.d(TAG, "getNumberOfCamerasExpected: " + num);
        }
        return num;
    }

    /**
     * Compares the camera id, as a decimal string, with each role id SettingsManager reports, in
     * the order back, front, aux roles, ultra-wide/video/macro, tele; the first match decides the
     * slot. If an id matches two roles, the earlier check wins.
     */
    public static int getJsonIndex(int cameraId) {
        if (SettingsManager.getBackCamera() != null
                && SettingsManager.getBackCamera().equals(Integer.toString(cameraId))) {
            return CONFIG_REAR_INDEX;
        } else if (SettingsManager.getFrontCamera() != null
                && SettingsManager.getFrontCamera().equals(Integer.toString(cameraId))) {
            return CONFIG_FRONT_INDEX;
        } else if ((SettingsManager.getBackSlaveCamera() != null
                && SettingsManager.getBackSlaveCamera().equals(Integer.toString(cameraId)))
                || (SettingsManager.getBackMonoCamera() != null
                && SettingsManager.getBackMonoCamera().equals(Integer.toString(cameraId)))
                || (SettingsManager.getBackWideAuxCamera() != null
                && SettingsManager.getBackWideAuxCamera().equals(Integer.toString(cameraId)))) {
            return CONFIG_REAR_AUX_INDEX;
        } else if ((SettingsManager.getBackUltraWideCamera() != null
                && SettingsManager.getBackUltraWideCamera().equals(Integer.toString(cameraId)))
                || (SettingsManager.getBackVideoCamera() != null
                && SettingsManager.getBackVideoCamera().equals(Integer.toString(cameraId)))
                || (SettingsManager.getBackMacroCamera() != null
                && SettingsManager.getBackMacroCamera().equals(Integer.toString(cameraId)))) {
            return CONFIG_REAR_VIDEO_WIDE_MACRO_INDEX;
        } else if (SettingsManager.getBackTeleCamera() != null
                && SettingsManager.getBackTeleCamera().equals(Integer.toString(cameraId))) {
            return CONFIG_REAR_TELE_INDEX;
        } else {
            // With no role match, an id at or past the length of the high-resolution array is sent
            // to the rear slot with an error log. Example: with a three-entry array, id 5 gives 0,
            // while id 2 falls through and is returned unchanged as slot 2.
            boolean hasSuperSpecificCameraConfig = mDeviceConfigHolder.mUseHighResolutionOutput != null
                    && cameraId >= mDeviceConfigHolder.mUseHighResolutionOutput.length;
            if (hasSuperSpecificCameraConfig) {
                Log.e(TAG, "json index not found, use default " + CONFIG_REAR_INDEX + " for cameraId " + cameraId);
                return CONFIG_REAR_INDEX;
            }
        }
        // Reached only when no role matched and the id is inside the high-resolution array, or
        // that array is null; the camera id is then used directly as the slot.
        return cameraId;
    }

    /**
     * Picks the array pair by mode and the array by path, then indexes it with getJsonIndex.
     * Example: with dual-buffer-config.outputBufferCnt [14, 10, 12] and a front camera, OUTPUT in
     * DUAL mode returns 10.
     */
    public static int getBufferCnt(Path path, int cameraId, Mode mode) {
        switch (mode) {
            case DUAL:
                return (path == Path.INPUT) ? mDeviceConfigHolder.mDualConfigInputBufferCnt[getJsonIndex(cameraId)]
                        : mDeviceConfigHolder.mDualConfigOutputBufferCnt[getJsonIndex(cameraId)];
            case DEPTH_DUAL:
                return (path == Path.INPUT) ? mDeviceConfigHolder.mDepthDualConfigInputBufferCnt[getJsonIndex(cameraId)]
                        : mDeviceConfigHolder.mDepthDualConfigOutputBufferCnt[getJsonIndex(cameraId)];
            case ZSL_DEPTH_DUAL:
                return (path == Path.INPUT) ? mDeviceConfigHolder.mZslDepthDualConfigInputBufferCnt[getJsonIndex(cameraId)]
                        : mDeviceConfigHolder.mZslDepthDualConfigOutputBufferCnt[getJsonIndex(cameraId)];
            case NORMAL:
            default:
                return (path == Path.INPUT) ? mDeviceConfigHolder.mNormalConfigInputBufferCnt[getJsonIndex(cameraId)]
                        : mDeviceConfigHolder.mNormalConfigOutputBufferCnt[getJsonIndex(cameraId)];
        }

    }

    /**
     * Skip pattern for the camera's slot; an out-of-range slot throws instead of defaulting.
     */
    public static int getFullFrameSkipPattern(int cameraId) {
        return mDeviceConfigHolder.mFullFrameSkipPatternCnt[getJsonIndex(cameraId)];
    }

    public static int getRetryNum() {
        return mDeviceConfigHolder.mRetryCount;
    }

    /**
     * Delays are indexed by attempt number, starting at 0. Example: with delays {1000, 2000},
     * attempt 1 gives 2000 and attempt 2 gives the 500 ms default.
     */
    public static long getRetryDelayMillis(int retryCount) {
        if (retryCount < mDeviceConfigHolder.mRetryDelays.length) {
            return mDeviceConfigHolder.mRetryDelays[retryCount];
        }
        return DELAY_TIME_OF_RETRIES;
    }

    /**
     * Each constant names one array under feature-limiter-config: preview-rate-limit-lvl-1,
     * preview-rate-limit-lvl-2 and preview-rate-depth.
     */
    public enum PreviewLimiter {
        PREVIEW_RATE_LIMIT_LVL_1,
        PREVIEW_RATE_LIMIT_LVL_2,
        PREVIEW_RATE_DEPTH_LIMIT
    }

    /**
     * Returns the frame-rate cap for the camera's slot from the array the limiter selects.
     */
    public static int getPreviewFps(PreviewLimiter previewLimiter, int cameraId) {
        switch (previewLimiter) {
            case PREVIEW_RATE_LIMIT_LVL_1:
                return mDeviceConfigHolder.mPreviewRateLimitLvl1[getJsonIndex(cameraId)];
            case PREVIEW_RATE_LIMIT_LVL_2:
                return mDeviceConfigHolder.mPreviewRateLimitLvl2[getJsonIndex(cameraId)];
            case PREVIEW_RATE_DEPTH_LIMIT:
                return mDeviceConfigHolder.mPreviewRateDepthLimit[getJsonIndex(cameraId)];
            // Returns 0 only for a limiter without a case above.
            default:
                return 0;
        }
    }

    /**
     * The per-slot getters below all index their array with getJsonIndex, so each JSON array must
     * cover every slot the device's cameras map to.
     */
    public static float getMaxMultishotRate(int cameraId) {
        return mDeviceConfigHolder.mMaxMultishotRates[getJsonIndex(cameraId)];
    }

    public static int getLowMemKillSizeMb(int cameraId) {
        return mDeviceConfigHolder.mLowMemKillSizeMb[getJsonIndex(cameraId)];
    }

    public static int getExtraFreeMemSizeMb(int cameraId) {
        return mDeviceConfigHolder.mExtraFreeMemSizeMb[getJsonIndex(cameraId)];
    }

    public static float getZoomFactor(int cameraId) {
        return mDeviceConfigHolder.mZoomFactor[getJsonIndex(cameraId)];
    }

    /**
     * Returns the stored array itself, not a copy, and it is never indexed by camera.
     */
    public static float[] getZoomBlendingSegments() {
        return mDeviceConfigHolder.mZoomBlendingSegments;
    }

    public static boolean useHighResolutionOutput(int cameraId) {
        return mDeviceConfigHolder.mUseHighResolutionOutput[getJsonIndex(cameraId)];
    }

    public static int getFlashColor() {
        return mDeviceConfigHolder.mFlashColor;
    }

    public static float getFlashAlpha() {
        return mDeviceConfigHolder.mFlashAlpha;
    }

    public static long getFlashDelay() {
        return mDeviceConfigHolder.mFlashDelay;
    }

    /**
     * Reads the non-final mUseHQPreview array for the camera's slot.
     */
    public static boolean getHQPreview(int cameraId) {
        return mDeviceConfigHolder.mUseHQPreview[getJsonIndex(cameraId)];
    }

    public static String getSceneDetectionPlatform() {
        return mDeviceConfigHolder.mSceneDetectionPlatform;
    }

    /**
     * Builds the holder only on the first call; later calls do nothing. It must run before any
     * getter and needs a Context that can open the raw config resources.
     */
    public static void parseJson(Context context) throws JSONException, MalformedJsonException {
        // This check is not synchronized, so concurrent first calls could each run
        // readDeviceConfig before the field is set.
        if (mDeviceConfigHolder == null) {
            try {
                mDeviceConfigHolder = readDeviceConfig(context);
            } catch (JSONException | MalformedJsonException | NumberFormatException e) {
                // on a malformed json config, fall back to default values, then rethrow.
                mDeviceConfigHolder = new DeviceConfigHolder.Builder().build();
                // The default holder is already stored at this point, so the caller still gets the
                // exception but later getters use defaults, and a later parseJson call will not
                // try to read again.
                throw e;
            }
        }
    }

    /**
     * Reads config_devices first and propagates its errors, because the required keys there have
     * no fallback. It then reads config_retries and iq_config, whose errors are only logged. All
     * three files are keyed by the same stripped device name, and the single builder gathers
     * results from all of them before build.
     */
    private static DeviceConfigHolder readDeviceConfig(Context context) throws JSONException, MalformedJsonException {
        DeviceConfigHolder.Builder deviceConfigHolderBuilder = new DeviceConfigHolder.Builder();

        JSONObject config;
        JSONObject deviceConfig;
        // The variant suffix is stripped so that one JSON entry can serve all variants of the
        // device.
        String strippedDeviceName = Util.stripVariant(Util.getDevice());
        if (Util.DEBUG) {
            Log.d(TAG, "readDeviceConfig: " + strippedDeviceName);
        }

        //Read config_devices
        config = JsonConfig.getConfig(context, R.raw.config_devices);

        // getConfig returns an empty object rather than null, so a missing resource reaches the
        // lookups below and fails with JSONException.
        if (config != null) {
            try {
                // A RAM-specific entry takes priority: the plain device key is used only when the
                // name combined with RAM is absent or JSON null. A missing plain key then throws
                // JSONException.
                if (config.isNull(Util.combineDeviceWithRAM(strippedDeviceName))) { // try wo RAM suffix
                    deviceConfig = config.getJSONObject(strippedDeviceName);
                } else { // use RAM-specific config if exists
                    deviceConfig = config.getJSONObject(Util.combineDeviceWithRAM(strippedDeviceName));
                }
                if (deviceConfig == null) {
                    throw new MalformedJsonException("Error: get JSON object " + R.raw.config_devices);
                }

                // The six job limits are read one by one. Each call throws if max-concurrent-jobs
                // or its array is missing or empty, which aborts the whole config_devices read.
                int value = JsonConfig.getMaxJobCount(deviceConfig, MaxType.SINGLE);
                if (Util.DEBUG) Log.d(TAG, "singleMaxJobCnt: " + value);
                deviceConfigHolderBuilder.setSingleMaxJobCnt(value);

                value = JsonConfig.getMaxJobCount(deviceConfig, MaxType.NORMAL_OVERRIDE);
                if (Util.DEBUG) Log.d(TAG, "normalOverrideMaxJobCnt: " + value);
                deviceConfigHolderBuilder.setSingleNormalOverrideMaxJobCnt(value);

                value = JsonConfig.getMaxJobCount(deviceConfig, MaxType.SPECIAL_OVERRIDE);
                if (Util.DEBUG) Log.d(TAG, "specialOverrideMaxJobCnt: " + value);
                deviceConfigHolderBuilder.setSingleSpecialOverrideMaxJobCnt(value);

                value = JsonConfig.getMaxJobCount(deviceConfig, MaxType.SINGLE_SLIP);
                if (Util.DEBUG) Log.d(TAG, "singleSlipMaxJobCnt: " + value);
                deviceConfigHolderBuilder.setSingleSlipMaxJobCnt(value);

                value = JsonConfig.getMaxJobCount(deviceConfig, MaxType.DUAL);
                if (Util.DEBUG) Log.d(TAG, "dualMaxJobCnt: " + value);
                deviceConfigHolderBuilder.setDualMaxJobCnt(value);

                value = JsonConfig.getMaxJobCount(deviceConfig, MaxType.DEPTH);
                if (Util.DEBUG) Log.d(TAG, "dualDepthMaxJobCnt: " + value);
                deviceConfigHolderBuilder.setDualDepthMaxJobCnt(value);

                // dual-primary-camera is required; a missing or empty value aborts the read.
                String dualPrimary = JsonConfig.getDualPrimaryCamera(deviceConfig);
                deviceConfigHolderBuilder.setDualPrimaryCamera(dualPrimary);

                // dual-fusion-streaming and snapshot-min-interval are optional; when they are
                // absent their readers return false and 0.
                boolean streaming = JsonConfig.getDualFusionStreaming(deviceConfig);
                deviceConfigHolderBuilder.setDualFusionStreaming(streaming);

                int snapshotMinInterval = JsonConfig.getSnapshotMinInterval(deviceConfig);
                deviceConfigHolderBuilder.setSnapshotMinInterval(snapshotMinInterval);

                float analogGainThreshold = JsonConfig.getAnalogGainThreshold(deviceConfig);
                deviceConfigHolderBuilder.setAnalogGainThreshold(analogGainThreshold);

                // Each mode and path pair is read and stored separately; a missing section or
                // empty array for any mode throws, so every device entry needs all four buffer
                // sections with both paths.
                int[] configBufferCnts = JsonConfig.getBufferCounts(deviceConfig, Mode.DUAL, Path.INPUT);
                deviceConfigHolderBuilder.setBufferCount(Mode.DUAL, Path.INPUT, configBufferCnts);

                configBufferCnts = JsonConfig.getBufferCounts(deviceConfig, Mode.DUAL, Path.OUTPUT);
                deviceConfigHolderBuilder.setBufferCount(Mode.DUAL, Path.OUTPUT, configBufferCnts);

                configBufferCnts = JsonConfig.getBufferCounts(deviceConfig, Mode.DEPTH_DUAL, Path.INPUT);
                deviceConfigHolderBuilder.setBufferCount(Mode.DEPTH_DUAL, Path.INPUT, configBufferCnts);

                configBufferCnts = JsonConfig.getBufferCounts(deviceConfig, Mode.DEPTH_DUAL, Path.OUTPUT);
                deviceConfigHolderBuilder.setBufferCount(Mode.DEPTH_DUAL, Path.OUTPUT, configBufferCnts);

                configBufferCnts = JsonConfig.getBufferCounts(deviceConfig, Mode.ZSL_DEPTH_DUAL, Path.INPUT);
                deviceConfigHolderBuilder.setBufferCount(Mode.ZSL_DEPTH_DUAL, Path.INPUT, configBufferCnts);

                configBufferCnts = JsonConfig.getBufferCounts(deviceConfig, Mode.ZSL_DEPTH_DUAL, Path.OUTPUT);
                deviceConfigHolderBuilder.setBufferCount(Mode.ZSL_DEPTH_DUAL, Path.OUTPUT, configBufferCnts);

                configBufferCnts = JsonConfig.getBufferCounts(deviceConfig, Mode.NORMAL, Path.INPUT);
                deviceConfigHolderBuilder.setBufferCount(Mode.NORMAL, Path.INPUT, configBufferCnts);

                configBufferCnts = JsonConfig.getBufferCounts(deviceConfig, Mode.NORMAL, Path.OUTPUT);
                deviceConfigHolderBuilder.setBufferCount(Mode.NORMAL, Path.OUTPUT, configBufferCnts);


                // All three preview-rate arrays are required inside feature-limiter-config.
                int[] previewFps = JsonConfig.getPreviewFps(deviceConfig, PreviewLimiter.PREVIEW_RATE_LIMIT_LVL_1);
                deviceConfigHolderBuilder.setPreviewRateLimitLvl1(previewFps);

                previewFps = JsonConfig.getPreviewFps(deviceConfig, PreviewLimiter.PREVIEW_RATE_LIMIT_LVL_2);
                deviceConfigHolderBuilder.setPreviewRateLimitLvl2(previewFps);

                previewFps = JsonConfig.getPreviewFps(deviceConfig, PreviewLimiter.PREVIEW_RATE_DEPTH_LIMIT);
                deviceConfigHolderBuilder.setPreviewRateDepthLimit(previewFps);

                // fullframe-config.skipPattern is required and must not be empty.
                int[] skipPattern = JsonConfig.getFullFrameConfig(deviceConfig);
                deviceConfigHolderBuilder.setSkipPattern(skipPattern);

                // Each float array reader converts elements through BigDecimal, so a non-numeric
                // element becomes NaN and then throws NumberFormatException, which the catch below
                // rethrows.
                float[] floatValues = JsonConfig.getMaxMultishotRates(deviceConfig);
                deviceConfigHolderBuilder.setMaxMultishotRates(floatValues);

                int[] intValues = JsonConfig.getLowMemKillSizeVals(deviceConfig);
                deviceConfigHolderBuilder.setLowMemKillSizeMbVals(intValues);

                intValues = JsonConfig.getExtraFreeMemSizeVals(deviceConfig);
                deviceConfigHolderBuilder.setExtraFreeMemSizeMbVals(intValues);

                floatValues = JsonConfig.getZoomFactor(deviceConfig);
                deviceConfigHolderBuilder.setZoomFactor(floatValues);

                // zoom-blending-segments never throws: a missing, empty or non-numeric array
                // yields {1.0}.
                floatValues = JsonConfig.getZoomBlendingSegments(deviceConfig);
                deviceConfigHolderBuilder.setZoomBlendingSegments(floatValues);

                // high-resolution-output and hq-preview are required; a non-boolean element reads
                // as false rather than failing.
                boolean[] hrValues = JsonConfig.getUseHighResolutionOutput(deviceConfig);
                deviceConfigHolderBuilder.setUseHighResolutionOutput(hrValues);

                hrValues = JsonConfig.getUseHQPreview(deviceConfig);
                deviceConfigHolderBuilder.setUseHQPreview(hrValues);

                // scene-detection is optional and defaults to "none"; display-scale-factor is
                // optional and defaults to 1.0.
                String strValue = JsonConfig.getSceneDetectionPlatform(deviceConfig);
                deviceConfigHolderBuilder.setSceneDetectionPlatform(strValue);

                float uiScale = JsonConfig.getDisplayScaleFactor(deviceConfig);
                deviceConfigHolderBuilder.setDisplayScaleFactor(uiScale);

                // Optional keys: an absent one keeps the builder's default.
                if (deviceConfig.has(ZOOM_BLENDING_MANUAL_X)) {
                    // Writes the builder field directly because the Builder has no setter for it.
                    // A present key whose value is not an array throws JSONException, and a
                    // non-numeric element throws NumberFormatException.
                    deviceConfigHolderBuilder.mZoomBlendingManualX =
                            getFloats(deviceConfig.getJSONArray(ZOOM_BLENDING_MANUAL_X));
                }
                if (deviceConfig.has(DISPLAY_CUTOUT_ALPHAS)) {
                    // Replaces the two-element default only when the key is present, with whatever
                    // length the JSON array has.
                    deviceConfigHolderBuilder.mDisplayCutoutAlphas =
                            getFloats(deviceConfig.getJSONArray(DISPLAY_CUTOUT_ALPHAS));
                }
                if (deviceConfig.has(GRALLOC_USAGE_FLAGS)) {
                    // The new array takes its length from the JSON, so it may hold more or fewer
                    // than the three default slots.
                    JSONArray flags = deviceConfig.getJSONArray(GRALLOC_USAGE_FLAGS);
                    String[] vals = new String[flags.length()];
                    for (int i = 0; i < vals.length; i++) {
                        // An element that cannot be read as a string falls back to the "default"
                        // name.
                        vals[i] = flags.optString(i, DEFAULT_GRALLOC_USAGE_FLAGS);
                    }
                    deviceConfigHolderBuilder.mGrallocUsageFlags = vals;
                }
            } catch (JSONException | MalformedJsonException | NumberFormatException e) {
                // Only the device name is logged; the original exception goes up unchanged to
                // parseJson, which swaps in a default holder.
                Log.e(TAG, String.format("Parse json file(config_devices) for %s failed",
                        strippedDeviceName));
                throw e;
            }
        }

        //Read retries config
        config = JsonConfig.getConfig(context, R.raw.config_retries);
        // Retry settings are optional: any JSON error here keeps whatever the builder held at the
        // point of failure.
        if (config != null) {
            try {
                // A missing device key throws JSONException and skips both retry values.
                deviceConfig = config.getJSONObject(strippedDeviceName);
                if (deviceConfig != null) {
                    // The count is applied before the delays are read, so if retry-config has
                    // retryNum but no usable retryDelaySeconds array, the new count is kept with
                    // the default delays.
                    int value = JsonConfig.getRetryCount(deviceConfig);
                    deviceConfigHolderBuilder.setRetryCount(value);

                    int[] delays = JsonConfig.getRetryDelays(deviceConfig);
                    deviceConfigHolderBuilder.setRetryDelays(delays);
                }//otherwise use default value
            } catch (JSONException | MalformedJsonException e) {
                // The failure is logged and parsing continues with iq_config.
                Log.e(TAG, String.format("Parse json file(config_retries) for %s failed," +
                        "use default value", strippedDeviceName));
            }
        }
        // iq_config supplies only the software flash settings and is read last; it never aborts
        // loading.
        config = JsonConfig.getConfig(context, R.raw.iq_config);
        if (config != null) {
            try {
                deviceConfig = config.getJSONObject(strippedDeviceName);
                if (deviceConfig == null) {
                    Log.e(TAG, String.format("Can't find Software config for %s", strippedDeviceName));
                } else {
                    // Each flash getter requires a software_flash object; if it is missing,
                    // JSONException stops at the color and all three values stay at their
                    // defaults.
                    int color = JsonConfig.getFlashColor(deviceConfig);
                    deviceConfigHolderBuilder.setFlashColor(color);
                    float alpha = JsonConfig.getFlashAlpha(deviceConfig);
                    deviceConfigHolderBuilder.setFlashAlpha(alpha);
                    long delay = JsonConfig.getFlashDelay(deviceConfig);
                    deviceConfigHolderBuilder.setFlashDelay(delay);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // The catch above covers IllegalArgumentException, and NumberFormatException is a
                // subclass of it. So an unknown color name, a bad alpha or a bad delay string is
                // logged here instead of propagating.
                Log.e(TAG, String.format("Parse json file(iq_config) for %s failed",
                        strippedDeviceName));
            }
        }
        // Values from all three files are combined in this one build; the holder is not stored
        // here but returned to parseJson.
        DeviceConfigHolder holder = deviceConfigHolderBuilder.build();
        if (Util.DEBUG) {
            Log.d(TAG, holder.toString());
        }

        return holder;
    }

    /**
     * Maps the mode to its section key and the path to its array key, then copies the array into
     * ints. Example: buffer-config {inputBufferCnt: [20, 18, 16]} with NORMAL and INPUT gives {20,
     * 18, 16}.
     */
    private static int[] getBufferCounts(JSONObject deviceConfig, Mode mode, Path path)
            throws JSONException, MalformedJsonException {
        String configMode;
        switch (mode) {
            case DUAL:
                configMode = DUAL_BUFFER_CONFIG;
                break;
            case DEPTH_DUAL:
                configMode = DEPTH_DUAL_BUFFER_CONFIG;
                break;
            case ZSL_DEPTH_DUAL:
                configMode = ZSL_DEPTH_DUAL_BUFFER_CONFIG;
                break;
            case NORMAL:
            default:
                configMode = BUFFER_CONFIG;
                break;
        }

        // getJSONObject throws JSONException when the section is missing or is not an object.
        JSONObject jsonObject = deviceConfig.getJSONObject(configMode);
        if (jsonObject == null) {
            throw new MalformedJsonException("Error: parse buffer count" + " for mode:"
                    + mode + " path:" + path);
        }
        String configPath = path == Path.INPUT ? INPUT_BUFFER_CNT : OUTPUT_BUFFER_CNT;
        JSONArray jsonArray = jsonObject.getJSONArray(configPath);
        // An empty array is treated as malformed, so every mode must list at least one count.
        if (jsonArray == null || jsonArray.length() <= 0) {
            throw new MalformedJsonException("Error: parse buffer count array" + " for mode:"
                    + mode + " path:" + path);
        }

        int[] counts = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            // optInt returns 0 for an element that is not a number or a numeric string, so a bad
            // entry becomes a buffer count of 0 instead of an error.
            counts[i] = jsonArray.optInt(i);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "JSON config mode:" + configMode + " path:" + configPath + " counts: "
                    + Arrays.toString(counts));
        }
        return counts;
    }

    /**
     * Reads fullframe-config.skipPattern the same way as the buffer counts: required, non-empty,
     * and non-numeric elements read as 0.
     */
    private static int[] getFullFrameConfig(JSONObject deviceConfig) throws JSONException,
            MalformedJsonException {
        JSONObject jsonObject = deviceConfig.getJSONObject(FULL_FRAME_CONFIG);
        if (jsonObject == null) {
            throw new MalformedJsonException("Error: parse full frame config");
        }
        JSONArray jsonArray = jsonObject.getJSONArray(SKIP_PATTERN);
        if (jsonArray == null || jsonArray.length() <= 0) {
            throw new MalformedJsonException("Error: parse full frame config skip pattern");
        }

        int[] counts = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            counts[i] = jsonArray.optInt(i);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "JSON config mode:" + FULL_FRAME_CONFIG + " path:" + SKIP_PATTERN
                    + " counts: " + Arrays.toString(counts));
        }
        return counts;
    }

    /**
     * Returns only the first element of the chosen array under max-concurrent-jobs. Example:
     * "dual-cam-mode": [3, 2] with DUAL gives 3, and the second entry is never read.
     */
    private static int getMaxJobCount(JSONObject deviceConfig, MaxType maxType)
            throws JSONException, MalformedJsonException {
        JSONObject jsonObject = deviceConfig.getJSONObject(CONCURRENT_JOBS_CONFIG);
        if (jsonObject == null) {
            throw new MalformedJsonException("Error: parse dual max job count");
        }
        // Starts as null and is set by the switch; every MaxType constant has a case.
        String configMode = null;
        switch (maxType) {
            case SINGLE:
                configMode = SINGLE_CAM_MODE;
                break;
            case NORMAL_OVERRIDE:
                configMode = SINGLE_NORMAL_OVERRIDE;
                break;
            case SPECIAL_OVERRIDE:
                configMode = SINGLE_SPECIAL_OVERRIDE;
                break;
            case SINGLE_SLIP:
                configMode = SINGLE_CAM_MODE_SLIP;
                break;
            case DUAL:
                configMode = DUAL_CAM_MODE;
                break;
            case DEPTH:
                configMode = DUAL_DEPTH_CAM_MODE;
                break;
        }
        // Throws JSONException when the chosen key is missing, and MalformedJsonException when its
        // array is empty.
        JSONArray jsonArray = jsonObject.getJSONArray(configMode);
        if (jsonArray == null || jsonArray.length() <= 0) {
            throw new MalformedJsonException("Error: parse dual max job count array");
        }

        if (Util.DEBUG) {
            Log.d(TAG, "JSON config dual max job count: " + jsonArray.optInt(CONFIG_REAR_INDEX));
        }
        // A non-numeric first element reads as 0.
        return jsonArray.optInt(CONFIG_REAR_INDEX);

    }


    /**
     * Requires retry-config and reads retryNum from it; a missing or non-numeric retryNum gives 0,
     * which becomes the retry count.
     */
    private static int getRetryCount(JSONObject deviceConfig)
            throws JSONException, MalformedJsonException {
        JSONObject jsonObject = deviceConfig.getJSONObject(RETRY_CONFIG);
        if (jsonObject == null) {
            throw new MalformedJsonException("Error: parse retry config");
        }

        if (Util.DEBUG) {
            Log.d(TAG, "JSON config retry count: " + jsonObject.optInt(RETRY_NUMBER));
        }
        return jsonObject.optInt(RETRY_NUMBER);
    }

    /**
     * Reads retryDelaySeconds and converts each entry to milliseconds. Example: [1, 2] gives
     * {1000, 2000}. A non-numeric entry reads as 0 seconds.
     */
    private static int[] getRetryDelays(JSONObject deviceConfig)
            throws JSONException, MalformedJsonException {
        JSONObject jsonObject = deviceConfig.getJSONObject(RETRY_CONFIG);
        if (jsonObject == null) {
            throw new MalformedJsonException("Error: parse retry delay");
        }
        JSONArray jsonArray = jsonObject.getJSONArray(RETRY_DELAY_SECONDS);
        if (jsonArray == null || jsonArray.length() <= 0) {
            throw new MalformedJsonException("Error: parse retry delay array");
        }

        // Each product is an int, so a seconds value above about 2.1 million would overflow.
        int[] delaysMilis = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            //Need to convert seconds to Milliseconds
            delaysMilis[i] = jsonArray.optInt(i) * 1000;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "JSON config retry delays: " + Arrays.toString(delaysMilis));
        }
        return delaysMilis;
    }

    /**
     * getString throws JSONException when dual-primary-camera is absent, so this value is
     * effectively required.
     */
    private static String getDualPrimaryCamera(JSONObject deviceConfig)
            throws JSONException, MalformedJsonException {
        String primaryCamera = deviceConfig.getString(DUAL_PRIMARY_CAMERA);
        if (primaryCamera == null || primaryCamera.isEmpty()) {
            throw new MalformedJsonException("Error: parse dual primary camera");
        }

        if (Util.DEBUG) {
            Log.d(TAG, "JSON config dual primary camera: " + primaryCamera);
        }
        return primaryCamera;
    }

    /**
     * Optional key: when it is absent the result is false, logged as a warning in debug builds. A
     * present value that is not a boolean throws JSONException.
     */
    private static boolean getDualFusionStreaming(JSONObject deviceConfig)
            throws JSONException, MalformedJsonException {
        boolean dualFusionStreaming = false;

        if (deviceConfig.has(DUAL_FUSION_STREAMING)) {
            dualFusionStreaming = deviceConfig.getBoolean(DUAL_FUSION_STREAMING);
        } else {
            if (Util.DEBUG) {
                Log.w(TAG, "Check if dual fusion supported or not!");
            }
        }
        if (Util.DEBUG) {
            Log.d(TAG, "JSON config dual fusion streaming mode: " + dualFusionStreaming);
        }
        return dualFusionStreaming;
    }

    /**
     * Optional key: absent gives 0, and a present value that is not an integer throws
     * JSONException.
     */
    private static int getSnapshotMinInterval(JSONObject deviceConfig)
            throws JSONException, MalformedJsonException {
        int snapshotMinInterval = 0;

        if (deviceConfig.has(SNAPSHOT_MIN_INTERVAL)) {
            snapshotMinInterval = deviceConfig.getInt(SNAPSHOT_MIN_INTERVAL);
        } else {
            if (Util.DEBUG) {
                Log.w(TAG, "Get snapshot min interval!");
            }
        }
        if (Util.DEBUG) {
            Log.d(TAG, "JSON config snapshot min interval: "
                    + snapshotMinInterval);
        }
        return snapshotMinInterval;
    }

    /**
     * Requires remosaic-config.analog-gain-threshold as a non-empty array and returns only its
     * first element.
     */
    private static float getAnalogGainThreshold(JSONObject deviceConfig)
            throws JSONException, MalformedJsonException {
        JSONObject jsonObject = deviceConfig.getJSONObject(REMOSAIC_CONFIG);
        if (jsonObject == null) {
            throw new MalformedJsonException("Error: parse analog gain threshold");
        }
        JSONArray jsonArray = jsonObject.getJSONArray(ANALOG_GAIN_THRESHOLD);
        if (jsonArray == null || jsonArray.length() <= 0) {
            throw new MalformedJsonException("Error: parse analog gain threshold array");
        }

        if (Util.DEBUG) {
            Log.d(TAG, "JSON config analog gain threshold: "
                    + (float)jsonArray.optDouble(CONFIG_REAR_INDEX));
        }
        // optDouble returns NaN for a non-numeric element, and that NaN is returned as the
        // threshold.
        return (float)jsonArray.optDouble(CONFIG_REAR_INDEX);
    }

    /**
     * Required per-slot array. Example: [5, 3.5, 2] gives {5.0f, 3.5f, 2.0f}.
     */
    private static float[] getMaxMultishotRates(JSONObject deviceConfig)
            throws JSONException, MalformedJsonException, NumberFormatException {
        JSONArray jsonArray = deviceConfig.getJSONArray(MAX_MULTISHOT_RATE);
        if (jsonArray == null || jsonArray.length() <= 0) {
            throw new MalformedJsonException("Error: parse max multishot rate array");
        }

        float[] ratesFloat = new float[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            // BigDecimal.valueOf throws NumberFormatException for the NaN that optDouble returns
            // on a non-numeric element, so one bad entry fails the whole device read.
            ratesFloat[i] = BigDecimal.valueOf(jsonArray.optDouble(i)).floatValue();
        }
        if (Util.DEBUG) {
            Log.d(TAG, "JSON config max multishot rates : " + Arrays.toString(ratesFloat));
        }
        return ratesFloat;
    }

    /**
     * Maps the limiter to its key in feature-limiter-config and copies that required, non-empty
     * array into ints; non-numeric elements read as 0.
     */
    private static int[] getPreviewFps(JSONObject deviceConfig, PreviewLimiter previewLimiter)
            throws JSONException, MalformedJsonException {
        String previewLimiterString = null;
        switch (previewLimiter) {
            case PREVIEW_RATE_LIMIT_LVL_1:
                previewLimiterString = PREVIEW_RATE_LIMIT_LVL_1;
                break;
            case PREVIEW_RATE_LIMIT_LVL_2:
                previewLimiterString = PREVIEW_RATE_LIMIT_LVL_2;
                break;
            case PREVIEW_RATE_DEPTH_LIMIT:
                previewLimiterString = PREVIEW_RATE_DEPTH;
                break;
            // Unreachable with the current enum, because every constant has a case.
            default:
                throw new RuntimeException("Invalid previewLimiter:" + previewLimiter);
        }

        JSONObject jsonObject = deviceConfig.getJSONObject(FEATURE_LIMITER_CONFIG);
        if (jsonObject == null) {
            throw new MalformedJsonException("Error: unable to locate " + FEATURE_LIMITER_CONFIG);
        }

        JSONArray jsonArray = jsonObject.getJSONArray(previewLimiterString);
        if (jsonArray == null || jsonArray.length() <= 0) {
            throw new MalformedJsonException("Error: parse failure for " + previewLimiterString);
        }

        int[] fpsValues = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            fpsValues[i] = jsonArray.optInt(i);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "JSON config feature previewLimiter " + previewLimiterString + " fps: "
                    + Arrays.toString(fpsValues));
        }
        return fpsValues;
    }

    /**
     * Required non-empty array of megabyte values per slot; non-numeric elements read as 0.
     */
    private static int[] getLowMemKillSizeVals(JSONObject deviceConfig)
            throws JSONException, MalformedJsonException {
        JSONArray jsonArray = deviceConfig.getJSONArray(LOWMEM_KILL_SIZE_MB);
        if (jsonArray == null || jsonArray.length() <= 0) {
            throw new MalformedJsonException("Error: parse " + LOWMEM_KILL_SIZE_MB + " array");
        }

        int[] intValues = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            intValues[i] = jsonArray.optInt(i);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "JSON config " + LOWMEM_KILL_SIZE_MB + ": " + Arrays.toString(intValues));
        }
        return intValues;
    }

    /**
     * Same rules as getLowMemKillSizeVals, applied to extra-free-mem-size-mb.
     */
    private static int[] getExtraFreeMemSizeVals(JSONObject deviceConfig)
            throws JSONException, MalformedJsonException {
        JSONArray jsonArray = deviceConfig.getJSONArray(EXTRA_FREE_MEM_SIZE_MB);
        if (jsonArray == null || jsonArray.length() <= 0) {
            throw new MalformedJsonException("Error: parse " + EXTRA_FREE_MEM_SIZE_MB + " array");
        }

        int[] intValues = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            intValues[i] = jsonArray.optInt(i);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "JSON config " + EXTRA_FREE_MEM_SIZE_MB + ": " + Arrays.toString(intValues));
        }
        return intValues;
    }

    /**
     * Reads sf-bokeh-zoom-factor as a required per-slot float array; a non-numeric element throws
     * NumberFormatException through BigDecimal.
     */
    private static float[] getZoomFactor(JSONObject deviceConfig)
            throws JSONException, MalformedJsonException, NumberFormatException {
        JSONArray jsonArray = deviceConfig.getJSONArray(SF_BOKEH_ZOOM_FACTOR);
        if (jsonArray == null || jsonArray.length() <= 0) {
            throw new MalformedJsonException("Error: parse zoom factor array");
        }

        float[] vals = new float[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            vals[i] = BigDecimal.valueOf(jsonArray.optDouble(i)).floatValue();
        }
        if (Util.DEBUG) {
            Log.d(TAG, "JSON config sfbokeh zoom factor : " + Arrays.toString(vals));
        }

        return vals;
    }

    /**
     * The only array reader in this class that never throws: every failure gives {1.0}.
     */
    private static float[] getZoomBlendingSegments(JSONObject deviceConfig) {
        float[] values;
        JSONArray jsonArray = null;
        try {
            // A missing key or a value that is not an array throws JSONException here; it is
            // swallowed and leaves jsonArray null.
            jsonArray = deviceConfig.getJSONArray(ZOOM_BLENDING_SEGMENTS);
        } catch (JSONException e) {
            // no zoom blending segments support.
        }

        // Missing and empty arrays are treated the same and yield the single default entry.
        if (jsonArray == null || jsonArray.length() <= 0) {
            values = new float[]{DEFAULT_ZOOM_X};
            if (Util.DEBUG) {
                Log.d(TAG, "zoom blending segments isn't supported.");
            }
            return values;
        }

        values = new float[jsonArray.length()];
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                values[i] = BigDecimal.valueOf(jsonArray.optDouble(i)).floatValue();
            }
        } catch (NumberFormatException e) {
            // A non-numeric element becomes NaN, which BigDecimal rejects; the whole array is then
            // replaced by {1.0} rather than keeping the entries parsed so far.
            values = new float[]{DEFAULT_ZOOM_X};
            Log.w(TAG, "Warning: failed to get zoom blending segments, use default value");
        }
        if (Util.DEBUG) {
            Log.d(TAG, "JSON config zoom blending segments : " + Arrays.toString(values));
        }
        return values;
    }

    /**
     * Same NaN rule as getMaxMultishotRates.
     */
    private static float[] getFloats(JSONArray jsonArray) throws NumberFormatException {
        float[] vals = new float[jsonArray.length()];
        for (int i = 0; i < vals.length; i++) {
            // Converts each element through BigDecimal, so a non-numeric element throws
            // NumberFormatException, and the returned array has the JSON array's length.
            vals[i] = BigDecimal.valueOf(jsonArray.optDouble(i)).floatValue();
        }
        return vals;
    }

    /**
     * Maps a "camera-config" name to its camera type: "back", "front", "back-tele", ... give
     * BACK, FRONT, BACK_TELE, .... An unknown name gives null.
     */
    public static SettingsManager.CameraType mapCameraType(String name) {
        // Locale.ENGLISH keeps upper-casing the same on every device locale, so enum lookup does
        // not depend on locale-specific case rules. A null name throws NullPointerException, which
        // is not caught here.
        try {
            return SettingsManager.CameraType.valueOf(
                    name.toUpperCase(Locale.ENGLISH).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unknown camera-config: " + name);
            return null;
        }
    }

    /**
     * Required non-empty array of per-slot flags; its length also sets how many camera ids
     * getJsonIndex treats as having their own slot.
     */
    private static boolean[] getUseHighResolutionOutput(JSONObject deviceConfig)
            throws JSONException, MalformedJsonException, NumberFormatException {
        JSONArray jsonArray = deviceConfig.getJSONArray(USE_HIGH_RESOLUTION_OUTPUT);
        if (jsonArray == null || jsonArray.length() <= 0) {
            throw new MalformedJsonException("Error: parse Use High Resolution Output array");
        }

        boolean[] vals = new boolean[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            // optBoolean accepts true, false or the strings "true" and "false"; any other element
            // reads as false.
            vals[i] = jsonArray.optBoolean(i);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "JSON config use high resolution : " + Arrays.toString(vals));
        }

        return vals;
    }

    /**
     * Same rules as getUseHighResolutionOutput, applied to the hq-preview array.
     */
    private static boolean[] getUseHQPreview(JSONObject deviceConfig)
            throws JSONException, MalformedJsonException, NumberFormatException {
        JSONArray jsonArray = deviceConfig.getJSONArray(HQ_PREVIEW);
        if (jsonArray == null || jsonArray.length() <= 0) {
            throw new MalformedJsonException("Error: parse Use HQ-Preview array");
        }

        boolean[] vals = new boolean[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            vals[i] = jsonArray.optBoolean(i);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "JSON config use hq-preview : " + Arrays.toString(vals));
        }

        return vals;
    }

    /**
     * Both levels are optional: a missing scene-detection object or a missing platform key gives
     * "none". A present scene-detection value that is not an object throws JSONException.
     */
    private static String getSceneDetectionPlatform(JSONObject deviceConfig)
            throws JSONException {
        String platform = DEFAULT_SCENE_DETECTION_PLATFORM;

        if (deviceConfig.has(SCENE_DETECTION)) {
            JSONObject sceneDetection = deviceConfig.getJSONObject(SCENE_DETECTION);

            if (sceneDetection.has(SCENE_DETECTION_PLATFORM)) {
                platform = sceneDetection.getString(SCENE_DETECTION_PLATFORM);
            } else {
                if (Util.DEBUG) {
                    Log.w(TAG, "No SceneDetection Platform found!");
                }
            }
        } else {
            if (Util.DEBUG) {
                Log.w(TAG, "No SceneDetection object found!");
            }
        }

        if (Util.DEBUG) {
            Log.d(TAG, "JSON config SceneDetection Platform: " + platform);
        }
        return platform;
    }

    /**
     * Optional key read with a 1.0 fallback. optDouble returns the fallback when the value cannot
     * be read as a number, so the BigDecimal conversion does not see NaN here.
     */
    private static float getDisplayScaleFactor(JSONObject deviceConfig)
            throws JSONException, MalformedJsonException, NumberFormatException {
        float scale = BigDecimal.valueOf(
                deviceConfig.optDouble(DISPLAY_SCALE_FACTOR, DEFAULT_DISPLAY_SCALE_FACTOR)).floatValue();

        if (Util.DEBUG) {
            Log.d(TAG, "JSON config Display scale factor : " + scale);
        }
        return scale;
    }

    /**
     * software_flash is required once iq_config has the device entry; a missing object throws
     * JSONException. A missing or empty color string gives white.
     */
    private static int getFlashColor(JSONObject deviceConfig)
            throws JSONException, NumberFormatException {
        JSONObject softwareFlashTag = deviceConfig.getJSONObject(TAG_SOFTWARE_FLASH);
        if (softwareFlashTag == null) {
            Log.e(TAG, "getFlashColor: can't find software flash tag");
            return DEFAULT_SW_FLASH_COLOR;
        }
        String colorStr = softwareFlashTag.optString(TAG_FLASH_COLOR);
        if (colorStr.length() <= 0) {
            return DEFAULT_SW_FLASH_COLOR;
        }
        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a known color name and throws
        // IllegalArgumentException otherwise; readDeviceConfig catches that.
        int color = Color.parseColor(colorStr);
        if (Util.DEBUG) {
            Log.d(TAG, String.format("Software flash color=%s", colorStr));
        }
        return color;
    }

    /**
     * Same lookup as getFlashColor for the alpha string; an empty value gives 1.0.
     */
    private static float getFlashAlpha(JSONObject deviceConfig)
            throws JSONException, NumberFormatException {
        JSONObject softwareFlashTag = deviceConfig.getJSONObject(TAG_SOFTWARE_FLASH);
        if (softwareFlashTag == null) {
            Log.e(TAG, "getFlashAlpha: can't find software flash tag");
            return DEFAULT_SW_FLASH_ALPHA;
        }
        String alphaStr = softwareFlashTag.optString(TAG_FLASH_ALPHA);
        if (alphaStr.length() <= 0) {
            return DEFAULT_SW_FLASH_ALPHA;
        }
        // Float.parseFloat throws NumberFormatException on text that is not a number;
        // readDeviceConfig catches it as an IllegalArgumentException, and the alpha value is not
        // applied.
        float alpha = Float.parseFloat(alphaStr);
        if (Util.DEBUG) {
            Log.d(TAG, String.format("Software flash alpha=%s", alpha));
        }
        return alpha;
    }

    /**
     * Same lookup as getFlashColor for delay_time; an empty value gives 1000.
     */
    private static long getFlashDelay(JSONObject deviceConfig)
            throws JSONException, NumberFormatException {
        JSONObject softwareFlashTag = deviceConfig.getJSONObject(TAG_SOFTWARE_FLASH);
        if (softwareFlashTag == null) {
            Log.e(TAG, "getFlashAlpha: can't find software flash tag");
            return DEFAULT_SW_FLASH_DELAY;
        }
        String delayStr = softwareFlashTag.optString(TAG_FLASH_DELAY);
        if (delayStr.length() <= 0) {
            return DEFAULT_SW_FLASH_DELAY;
        }
        // The delay must be written as an integer string or number; Long.parseLong rejects text
        // such as "1.5" with NumberFormatException.
        long delay = Long.parseLong(delayStr);
        if (Util.DEBUG) {
            Log.d(TAG, String.format("Software flash delay=%s", delay));
        }
        return delay;
    }
}
