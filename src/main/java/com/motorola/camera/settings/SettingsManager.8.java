package com.motorola.camera.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.utility.SizeUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Maintains the current settings values and which values are supported
 * and allowed by the camera hardware.
 */
public class SettingsManager {

    private static final String TAG;

    /** This wraps the key recording its class to allow for runtime checking */
    public static final class Key<T> implements Serializable {

        public final String mName;
        public final Class<T> mType;

        /**
         * Name and type must be non-null, since equals and hashCode dereference both.
         */
        public Key(String name, Class<T> type) {
            mName = name;
            mType = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key<?> key = (Key<?>) o;
            // Keys with the same name but different types are distinct, and hashCode combines both
            // fields to stay consistent with this.
            return mName.equals(key.mName) && mType.equals(key.mType);
        }

        @Override
        public int hashCode() {
            return 31 * mName.hashCode() + mType.hashCode();
        }

        @Override
        public String toString() {
            return "SettingsManager.Key{" +
                    "mName:" + mName +
                    ", mType:" + mType +
                    '}';
        }

    }

    /* ==================
     * COMMON SETTINGS
     * ==================
     */

    public static final Key<Integer>     SW_FLASH;
    public static final Key<Integer>     HW_FLASH;
    public static final Key<CaptureIntent> CAPTURE_INTENT;
    public static final Key<Boolean>     SHOW_ALL_SIZES;
    public static final Key<VideoFormat> VIDEO_SIZE;
    public static final Key<VideoFormat> VIDEO_SIZE_REAR;
    public static final Key<VideoFormat> VIDEO_SIZE_FRONT;
    public static final Key<VideoFormat> VIDEO_SIZE_EXTERNAL;
    public static final Key<VideoFormat> VIDEO_SIZE_ACTION;
    public static final Key<VideoFormat> VIDEO_SLOW_MO_SIZE;
    public static final Key<VideoFormat> VIDEO_SLOW_MO_SIZE_REAR;
    public static final Key<VideoFormat> VIDEO_SLOW_MO_SIZE_FRONT;
    public static final Key<VideoFormat> VIDEO_SLOW_MO_SIZE_EXTERNAL;

    public static final List<Integer> AUTO_ON_OFF;

    public static final List<Integer> AUTO_ON_TORCH_OFF;

    public static final List<Integer> FLASH_TORCH_OFF;

    /**
     * Sets the supported normal and high speed video formats for a camera.
     *
     * @param cameraId camera id
     * @param characteristics characteristics for the camera
     */
    private static void setupVideoSizeValues(String cameraId, CameraCharacteristics characteristics) {
        // The generic keys always receive this camera's formats. The id then decides among front,
        // external and rear keys, and any id that is neither front nor external is treated as
        // rear.
        List<VideoFormat> normalVideoFormats = getNormalVideoFormats(cameraId, characteristics);
        List<VideoFormat> slowMoVideoFormats = getHighSpeedVideoFormats(characteristics);

        // Both lists are sorted largest first before being stored as supported values.
        normalVideoFormats.sort(Collections.reverseOrder(VideoFormat.SIZE_COMPARATOR));
        slowMoVideoFormats.sort(Collections.reverseOrder(VideoFormat.SIZE_COMPARATOR));

        // Set supported values for the normal settings:
        setSupportedValues(cameraId, VIDEO_SIZE, normalVideoFormats);
        // Set supported values for the high speed settings:
        setSupportedValues(cameraId, VIDEO_SLOW_MO_SIZE, slowMoVideoFormats);

        // Apply settings to any specific devices found:
        if (TextUtils.equals(cameraId, getFrontCamera())) {
            // Normal settings:
            setSupportedValues(cameraId, VIDEO_SIZE_FRONT, normalVideoFormats);
            // High speed settings:
            setSupportedValues(cameraId, VIDEO_SLOW_MO_SIZE_FRONT, slowMoVideoFormats);
            // Map the video keys of this camera to its id:
            getInstance().mVideoSettingsMap.put(VIDEO_SIZE_FRONT, cameraId);
            // Front and external ids are mapped here. The rear mapping depends on the current
            // camera, so it is set in setupVideoSizeAllowedValues.
            getInstance().mVideoSlowSettingsMap.put(VIDEO_SLOW_MO_SIZE_FRONT, cameraId);
        } else if (TextUtils.equals(cameraId, getExternalCamera())) {
            setSupportedValues(cameraId, VIDEO_SIZE_EXTERNAL, normalVideoFormats);
            // High speed settings:
            setSupportedValues(cameraId, VIDEO_SLOW_MO_SIZE_EXTERNAL, slowMoVideoFormats);
            // Map the video keys of this camera to its id:
            getInstance().mVideoSettingsMap.put(VIDEO_SIZE_EXTERNAL, cameraId);
            getInstance().mVideoSlowSettingsMap.put(VIDEO_SLOW_MO_SIZE_EXTERNAL, cameraId);
        } else {
            // If rear:
            if (SettingsHelper.isBackVideoSwitchSupported() && Objects.equals(getBackVideoCamera(), cameraId)) {
                setSupportedValues(cameraId, VIDEO_SIZE_ACTION, normalVideoFormats);
            }
            setSupportedValues(cameraId, VIDEO_SIZE_REAR, normalVideoFormats);
            // High speed settings:
            setSupportedValues(cameraId, VIDEO_SLOW_MO_SIZE_REAR, slowMoVideoFormats);
        }
    }

    /**
     * Sets the allowed video formats and their summary entries for every video key.
     */
    private static void setupVideoSizeAllowedValues() {
        final CameraApp app = CameraApp.getInstance();

        // Set valid values for the current camera before continuing
        if (SettingsHelper.isCurrentBackCamera()) {
            // When the current camera is the back video camera, the rear normal key maps to the
            // main back camera, while the rear slow motion key still follows the current camera.
            // These puts come before the loops below so that the loops read the up-to-date
            // mapping.
            getInstance().mVideoSettingsMap.put(VIDEO_SIZE_REAR,
                    isCurrentBackVideoCamera() ? getBackCamera() : getCurrentCameraId());
            getInstance().mVideoSlowSettingsMap.put(VIDEO_SLOW_MO_SIZE_REAR, getCurrentCameraId());
        } else {
            getInstance().mVideoSettingsMap.put(VIDEO_SIZE_REAR, getBackCamera());
            getInstance().mVideoSlowSettingsMap.put(VIDEO_SLOW_MO_SIZE_REAR, getBackCamera());
        }

        if (SettingsHelper.isBackVideoSwitchSupported()) {
            getInstance().mVideoSettingsMap.put(VIDEO_SIZE_ACTION, getBackVideoCamera());
        }

        // Normal FPS
        List<VideoFormat> supportedVideoFormats = getNormalVideoAllowedFormats(getCurrentCameraId());
        if (SettingsHelper.isInstaPrintLaunch() && !supportedVideoFormats.isEmpty()) {
            // Only allow one format
            supportedVideoFormats = supportedVideoFormats.subList(0, 1);
        }
        // VIDEO_SIZE always reflects the current camera, unlike the per-camera keys filled in the
        // loop below.
        setAllowedValues(VIDEO_SIZE, supportedVideoFormats);
        // Register entries into the summary:
        for (VideoFormat value : supportedVideoFormats) {
            get(VIDEO_SIZE).addValueToSummaryEntry(
                    value, getVideoResolutionString(app, value));
        }
        // Debug log for supported vs allowed:
        if (Util.VERBOSE) {
            Log.v(TAG, "supported video: " + get(VIDEO_SIZE).getSupportedValues(getCurrentCameraId()));
            Log.v(TAG, "allowed video: " + supportedVideoFormats);
        }
        // Each mapped key gets the allowed formats of the camera it is mapped to, which may differ
        // from the current camera.
        for (Map.Entry<Key, String> entry : getInstance().mVideoSettingsMap.entrySet()) {
            final List<VideoFormat> supportedMods =
                    getNormalVideoAllowedFormats(entry.getValue());
            List<VideoFormat> allowedMods = supportedMods;
            // The InstaPrint single-format limit applies only to keys mapped to the current
            // camera. Keys of other cameras keep all their formats.
            if (TextUtils.equals(entry.getValue(), getCurrentCameraId())
                    && SettingsHelper.isInstaPrintLaunch()
                    && !supportedMods.isEmpty()) {
                // In the special case of InstaPrint, only the first supported size
                // can be supported
                allowedMods = supportedMods.subList(0, 1);
            }

            setAllowedValues(entry.getKey(), allowedMods);
            for (VideoFormat value : allowedMods) {
                get(entry.getKey()).addValueToSummaryEntry(
                        value, getVideoResolutionString(app, value));
            }
        }

        // High speed equivalent
        List<VideoFormat> supportedHighSpeedVideoFormats = getHighSpeedVideoAllowedFormats(getCurrentCameraId());
        if (SettingsHelper.isInstaPrintLaunch() && !supportedHighSpeedVideoFormats.isEmpty()) {
            // Only allow one format
            supportedHighSpeedVideoFormats = supportedHighSpeedVideoFormats.subList(0, 1);
        }
        // VIDEO_SLOW_MO_SIZE likewise follows the current camera only.
        setAllowedValues(VIDEO_SLOW_MO_SIZE, supportedHighSpeedVideoFormats);
        // Register entries into the summary:
        for (VideoFormat value : supportedHighSpeedVideoFormats) {
            get(VIDEO_SLOW_MO_SIZE).addValueToSummaryEntry(
                    value, getVideoResolutionString(app, value));
        }
        // Debug log for supported vs allowed:
        if (Util.VERBOSE) {
            Log.d(TAG, "supported high speed video: " + get(VIDEO_SLOW_MO_SIZE).getSupportedValues(getCurrentCameraId()));
            Log.d(TAG, "allowed high speed video: " + supportedHighSpeedVideoFormats);
        }
        for (Map.Entry<Key, String> entry : getInstance().mVideoSlowSettingsMap.entrySet()) {
            final List<VideoFormat> supportedMods =
                    getHighSpeedVideoAllowedFormats(entry.getValue());
            List<VideoFormat> allowedMods = supportedMods;
            if (TextUtils.equals(entry.getValue(), getCurrentCameraId())
                    && SettingsHelper.isInstaPrintLaunch()
                    && !supportedMods.isEmpty()) {
                // In the special case of InstaPrint, only the first supported size
                // can be supported
                allowedMods = supportedMods.subList(0, 1);
            }

            setAllowedValues(entry.getKey(), allowedMods);
            for (VideoFormat value : allowedMods) {
                get(entry.getKey()).addValueToSummaryEntry(
                        value, getVideoResolutionString(app, value));
            }
        }

        // With zoom blending on the back camera a size change reopens the camera
        if (SettingsHelper.isCurrentBackCamera() && SettingsHelper.isZoomBlendingSupported()) {
            get(VIDEO_SIZE).setUpdateType(Setting.UpdateType.PARAM_AND_REOPEN);
        } else {
            get(VIDEO_SIZE).setUpdateType(Setting.UpdateType.PARAM_AND_RESTART);
        }

    }

    @SuppressLint("StringFormatMatches")
    private static String getVideoResolutionString(Context context, VideoFormat value) {
        Resources resources = context.getResources();
        StringBuilder label = new StringBuilder();

        if (value.mVideoSize.equals(VideoFormat.UHD_4K)) {
            label.append(resources.getString(R.string.video_res_UHD_4K));
        } else if (value.mVideoSize.equals(VideoFormat.UHD_4K_21V9) ||
                value.mVideoSize.equals(VideoFormat.EQU_4K) ||
                value.mVideoSize.equals(VideoFormat.UHD_4K_19V9) ||
                value.mVideoSize.equals(VideoFormat.UHD_4K_39V18)) {
            // The extended 4K sizes are labelled with the width and height of the preview size for
            // their aspect ratio rather than a fixed name.
            PreviewSize videoPreviewSize = PreviewSize
                    .getSupportedAspectRatio(value.mVideoSize).getPreviewSize();
            label.append(String.format(
                    resources.getString(R.string.video_res_EXT_UHD_4K),
                    videoPreviewSize.width, videoPreviewSize.height));
        } else if (value.mVideoSize.equals(VideoFormat.FHD)) {
            label.append(resources.getString(R.string.video_res_FHD));
        } else if (value.mVideoSize.equals(VideoFormat.FHD_21V9) ||
                value.mVideoSize.equals(VideoFormat.FHD_19V9) ||
                value.mVideoSize.equals(VideoFormat.FHD_39V18)) {
            PreviewSize videoPreviewSize = PreviewSize
                    .getSupportedAspectRatio(value.mVideoSize).getPreviewSize();
            label.append(String.format(
                    resources.getString(R.string.video_res_EXT_FHD),
                    videoPreviewSize.width, videoPreviewSize.height));
        } else if (value.mVideoSize.equals(VideoFormat.EQU_FHD)) {
            label.append(resources.getString(R.string.video_res_FHD_PLUS));
        } else if (value.mVideoSize.equals(VideoFormat.HD)) {
            label.append(resources.getString(R.string.video_res_HD));
        } else if (value.mVideoSize.equals(VideoFormat.QHD)) {
            label.append(resources.getString(R.string.video_res_QHD));
        } else if (value.mVideoSize.equals(VideoFormat.VGA)) {
            label.append(resources.getString(R.string.video_res_VGA));
        } else {
            // Any size not matched above is labelled by its height, so 720x480 passes "480" into
            // the SD string.
            label.append(String.format(resources.getString(R.string.video_res_SD),
                    String.valueOf(value.mVideoSize.getHeight())));
        }

        // The upper fps is used directly, since the fps string may hold a "<lower>-<upper>" range
        final int fps = value.mVideoCaptureRate.getUpper();
        // A rate suffix is added only from 60 fps up, so formats of the same size below 60 fps
        // share one label.
        if (fps >= 60) {
            label.append(" ");
            label.append(String.format(resources.getString(R.string.video_res_fps), fps));
        }
        return label.toString();
    }

    /**
     * The range form is used only when all sizes are shown.
     */
    private static String getFpsString(VideoFormat format) {
        // With all sizes shown the full range is given, so [15,30] becomes "15-30". Otherwise only
        // "30" is returned.
        if (get(SHOW_ALL_SIZES).getValue()) {
            // String of <lower>-<upper>
            return String.valueOf(format.
                    mVideoCaptureRate.getLower()) +
                    "-" + String.valueOf(format.
                    mVideoCaptureRate.getUpper());
        }
        return Integer.toString(format.mVideoCaptureRate.getUpper());
    }

    /**
     * Finds the video formats supported by the given camera id.
     * Gets all the video sizes from {@link MediaRecorder}
     * and filters them based on whether the encoder can support the size of the
     * camera being streamed to.
     *
     * @param cameraId camera id to get the video formats of
     * @param characteristics characteristics for the camera
     * @return the video resolution options
     */
    private static List<VideoFormat> getNormalVideoFormats(String cameraId, CameraCharacteristics characteristics) {
        List<VideoFormat> result = new ArrayList<>();
        List<Range<Integer>> arCandidateFrameRates = new ArrayList<>();

        // Get the list of sizes for recordings:
        StreamConfigurationMap streamConfigurationMap =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] cameraSizes = streamConfigurationMap.getOutputSizes(MediaRecorder.class);

        // Get list of all supported FPS ranges:
        Range<Integer>[] nativeRanges =
                characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

        // Store those ranges as needed:
        if (null != nativeRanges) {

            // Candidates exist only when the standard list is present. The extra ranges are not
            // read without it, and if no candidates exist then no size yields a format.
            for (Range<Integer> range : nativeRanges) {
                arCandidateFrameRates.add(range);
            }
            final int[] rawExtraFpsRanges = getSensorExtraFpsRange(characteristics);

            if (null != rawExtraFpsRanges) {
                // Extra ranges are stored as lower/upper pairs, iterate with step 2:
                for (int i = 0; i < rawExtraFpsRanges.length; i++){
                    final int lower = rawExtraFpsRanges[i];
                    // The pre-increment moves i onto the upper value, so the loop's own increment
                    // then lands on the next pair's lower value. The array must have an even
                    // length, or this read goes past the end.
                    final int upper = rawExtraFpsRanges[++i];
                    Range<Integer> range = Range.create(lower, upper);
                    arCandidateFrameRates.add(range);
                }
            }
        }

        // A null size array leaves the result empty.
        if (null != cameraSizes) {
            List<Size> consideredResolutions = new ArrayList<Size>();

            // Showing all sizes bypasses both the allowed table and the CLI additions.
            if (get(SHOW_ALL_SIZES).getValue()) {
                // In the case that we are displaying all sizes we will
                // consider all supported sizes for the camera device
                consideredResolutions = Arrays.asList(cameraSizes);
            } else {
                // Else we will attempt to use the 'allowed' resolutions table
                // This may be different depending on whether 360 is chosen
                final boolean isMods360 = ModSettingsMapper.isMod360(cameraId, characteristics);
                List<Size> allowedVideoResolutions =
                        new ArrayList<>(VideoHelper.getAllowedVideoSizes(isMods360));
                // Conditionally add CLI display sizes:
                if (SettingsHelper.hasCliDisplay()) {
                    allowedVideoResolutions.addAll(VideoHelper.SUPPORTED_VIDEO_SIZES_CLI);
                }
                // Intersect the allowed resolutions with the supplied sizes to create the list:
                for (Size supportedSize : cameraSizes) {
                    // Size equality compares width and height exactly, so a camera size matches
                    // only in the same orientation as the table entry.
                    if (allowedVideoResolutions.contains(supportedSize)) {
                        consideredResolutions.add(supportedSize);
                    }
                }
            }

            // Retrieve the max FPS for the video sizes:
            int[] resolutionFps = new int[consideredResolutions.size()];
            for (int i = 0; i < consideredResolutions.size(); i++) {
                resolutionFps[i] = getMaxFrameRate(streamConfigurationMap, MediaRecorder.class,
                        consideredResolutions.get(i));
            }

            // Only AVC encoders are consulted, so a size survives only if AVC can encode it.
            final String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
            // Get the list of all codecs:
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] encoderCaps = codecList.getCodecInfos();
            MediaCodecInfo codecToUse = null;
            // Check available encoder capabilities:
            for (int i = 0; i < consideredResolutions.size(); i++) {
                final Size sizeToCheck = consideredResolutions.get(i);
                final int fps = resolutionFps[i];
                // Build the format for the size to check
                final MediaFormat format = MediaFormat.createVideoFormat(mimeType,
                        sizeToCheck.getWidth(), sizeToCheck.getHeight());
                // A null name means no AVC encoder accepts this size, so the size contributes no
                // formats.
                String encoderName = codecList.findEncoderForFormat(format);

                // If no encoder is found, the resolution cannot be supported:
                if (null != encoderName) {
                    // Find the codec info of the encoder:
                    for (MediaCodecInfo info : encoderCaps) {
                        if (encoderName.equals(info.getName())) {
                            // codecToUse is declared outside the size loop, so it holds the last
                            // info whose name matches the encoder found for the current size.
                            codecToUse = info;
                        }
                    }
                    // Retrieve the encoder capabilities:
                    MediaCodecInfo.CodecCapabilities
                            capabilities = codecToUse.getCapabilitiesForType(mimeType);
                    MediaCodecInfo.VideoCapabilities
                            videoCapabilities = capabilities.getVideoCapabilities();
                    // Retrieve the range of support for the FPS at the provided size:
                    Range<Double> fpsRange = videoCapabilities
                            .getSupportedFrameRatesFor(sizeToCheck.getWidth(), sizeToCheck.getHeight());

                    // intValue truncates the encoder's double bounds, so a reported range of 1.0
                    // to 60.9 becomes 1 to 60.
                    Range<Integer> actualFpsRangeToUse =
                            new Range<Integer>(fpsRange.getLower().intValue(),
                                    fpsRange.getUpper().intValue());

                    // For all ranges we're considering, only add ranges entirely
                    // supported by the codec to the final result.
                    for (Range<Integer> range : arCandidateFrameRates) {
                        // Every candidate range is tested against every size. A range is kept only
                        // if its upper bound does not exceed the size's maximum rate from the
                        // stream map and the encoder supports the whole range at that size. For
                        // example, with a 30 fps size limit and an encoder range of 1 to 60,
                        // [15,30] is kept and [60,60] is not.
                        if (range.getUpper() <= fps
                                && actualFpsRangeToUse.contains(range)) {
                            result.add(new VideoFormat(sizeToCheck, range));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The stall duration is added to the minimum frame duration, so sizes that stall report a
     * lower maximum rate.
     */
    private static int getMaxFrameRate(StreamConfigurationMap map, Class klass, Size size) {
        long nsMin = map.getOutputMinFrameDuration(klass, size);
        long nsStall = map.getOutputStallDuration(klass, size);
        long ns = nsMin + nsStall;
        // When both durations are zero the division below would not give a usable rate, so 30 is
        // returned as a fixed default.
        if (ns == 0) {
            return 30;
        }
        // Frame rate is one second divided by the total time per frame, rounded down. For example,
        // a minimum duration of 31,250,000 ns with no stall is exactly 1/32 s, which gives 32.
        return (int) Math.floor(1f / (ns / 1e9f));
    }

    /**
     * Gets the final set of video formats to be displayed for a camera
     * @return The list of already supported settings for this camera that are also allowed
     */
    private static List<VideoFormat> getNormalVideoAllowedFormats(String cameraId) {
        // With all sizes shown, supported formats pass through unfiltered. Otherwise VideoHelper
        // decides, and it is not called when there is nothing to filter.
        List<VideoFormat> supportedVideoFormats = get(VIDEO_SIZE).getSupportedValues(cameraId);
        final boolean showAllSizes = get(SHOW_ALL_SIZES).getValue();
        List<VideoFormat> filteredFormats = new ArrayList<>();
        if (showAllSizes) {
            // If showing all sizes, just copy over without any filtering:
            filteredFormats.addAll(supportedVideoFormats);
        } else {
            if (supportedVideoFormats.size() > 0) {
                // Get all valid formats
                filteredFormats.addAll(VideoHelper.getVideoFormats(supportedVideoFormats, cameraId));
            }
        }
        return filteredFormats;
    }

    /**
     * Gets the high speed video formats for a camera
     *
     * @param characteristics supplied characteristics to parse.
     * @return The list of high speed video formats for a camera.
     */
    private static List<VideoFormat> getHighSpeedVideoFormats(CameraCharacteristics characteristics) {
    	List<VideoFormat> result = new ArrayList<>();
        StreamConfigurationMap streamConfigurationMap =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    	// Get high speed video sizes
        Size[] highSpeedVideoSizes = streamConfigurationMap.getHighSpeedVideoSizes();
        // A null array means the camera reports no high speed sizes, and the result stays empty.
        highSpeedVideoSizes = highSpeedVideoSizes != null ? highSpeedVideoSizes : new Size[0];
        // Get high speed video fps ranges for the sizes
        for (Size size : highSpeedVideoSizes) {
            // Only fixed-rate ranges are taken for high speed, so a size whose ranges are all
            // variable adds no format.
            for (Range<Integer> range : filterRanges(streamConfigurationMap.getHighSpeedVideoFpsRangesFor(size), 0)) {
                result.add(new VideoFormat(size, range));
            }
        }
        return result;
    }

    /**
     * Gets the high speed video formats allowed for a camera
     * @return The list of allowed high speed video formats, empty when the capture
     * intent requests a video quality
     */
    private static List<VideoFormat> getHighSpeedVideoAllowedFormats(String cameraId) {
        final int hdVideoSizeArea = SizeUtility.getArea(VideoFormat.HD);
        // The capture intent value is cast to CaptureIntent and its mIntent is read directly, so
        // both must be non-null whenever these formats are computed.
        final boolean showAllSizes = get(SHOW_ALL_SIZES).getValue();

        // Get the current supported values for high speed
        List<VideoFormat> filteredFormats = new ArrayList<>();
        List<VideoFormat> supportedVideoFormats =
                get(VIDEO_SLOW_MO_SIZE).getSupportedValues(cameraId);

        // Nothing is allowed when the intent requests a video quality:
        if (!((CaptureIntent) get(CAPTURE_INTENT).getValue()).mIntent.hasExtra(MediaStore.EXTRA_VIDEO_QUALITY)) {

            // In the case of showing all sizes, show all supported values:
            if (showAllSizes) {
                filteredFormats.addAll(supportedVideoFormats);
            } else {
                // Make sure there are supported formats to work with
                if(supportedVideoFormats.size() > 0) {
                    // Formats whose area is smaller than HD are always dropped, and larger ones
                    // are always kept. Formats with exactly the HD area are kept unless their
                    // upper rate is 120. For example, 1280x720 at 120 is dropped, 1280x720 at 240
                    // is kept, and 1920x1080 at 120 is kept.
                    for (VideoFormat supportedVideoFormat : supportedVideoFormats) {
                        // If it's HD but not at 120 fps, or larger than HD:
                        if ((supportedVideoFormat.getArea() == hdVideoSizeArea
                                && supportedVideoFormat.mVideoCaptureRate.getUpper() != 120)
                                || (supportedVideoFormat.getArea() > hdVideoSizeArea)) {
                            filteredFormats.add(supportedVideoFormat);
                        }
                    }
                    // Be sure to show something in the case all were rejected
                    if (filteredFormats.size() == 0) {
                        // The fallback keeps the first supported format plus every later one of
                        // the same size, so the result is never empty while supported values
                        // exist. For example, [1280x720 at 120, 640x480 at 120] keeps only
                        // 1280x720 at 120.
                        for (int index = 0; index < supportedVideoFormats.size(); index++) {
                            VideoFormat analyzed = supportedVideoFormats.get(index);
                            if (index == 0) {
                                filteredFormats.add(analyzed);
                            } else if (filteredFormats.get(0).mVideoSize.equals(analyzed.mVideoSize)) {
                                // Only formats of the first size count:
                                filteredFormats.add(analyzed);
                            }
                        }
                    }

                }
            }
        }
        return filteredFormats;
    }

    /**
     * Filters given ranges based on the rule type.
     * @param ranges List of supported fps ranges to filter from.
     * @param rule The rule type: 0 indicates fixed ranges only, 1 for all.
     * @return The list of ranges to consider.
     */
    private static Range<Integer>[] filterRanges(Range<Integer>[] ranges, int rule) {
        List<Range<Integer>> result = new ArrayList<Range<Integer>>();
        // Rule 0 keeps only fixed ranges, so [120,120] stays and [30,120] goes. Any rule other
        // than 0 or 1 returns an empty array.
        if (0 == rule) {
            for (Range<Integer> range : ranges) {
                // If the fps is fixed, upper and lower are equal:
                if (range.getUpper().equals(range.getLower())) {
                    result.add(range);
                }
            }
        } else if (1 == rule) {
            // Just add all the ranges:
            result.addAll(Arrays.asList(ranges));
        }
        return result.toArray(new Range[result.size()]);
    }

    /**
     * Back-facing cameras always get an empty SW_FLASH list, and their HW_FLASH list is empty when
     * the unit reports no flash. Only the front camera can have software flash values.
     */
    private static void setupFlashHwSwSetting() {
        String backCamera = getBackCamera();
        String frontCamera = getFrontCamera();
        String wideCamera = getBackWideCamera();
        String teleCamera = getBackTeleCamera();
        String videoCamera = getBackVideoCamera();
        String macroCamera = getBackMacroCamera();
        String zoomBlendingCamera = getBackZoomBlendingCamera();

        // A null id means the device has no camera in that role, so its block is skipped.
        if (frontCamera != null) {
            boolean isFlashAvailable = getCameraCharacteristic(frontCamera, CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // With a flash unit the front camera gets the torch list as hardware values. Without
            // one it gets the software values instead, so exactly one of the two lists is
            // non-empty.
            setSupportedValues(frontCamera, HW_FLASH, isFlashAvailable ? AUTO_ON_TORCH_OFF : Collections.emptyList());
            setSupportedValues(frontCamera, SW_FLASH, isFlashAvailable ? Collections.emptyList() : AUTO_ON_OFF);
        }

        if (backCamera != null) {
            boolean isFlashAvailable = getCameraCharacteristic(backCamera, CameraCharacteristics.FLASH_INFO_AVAILABLE);
            setSupportedValues(backCamera, HW_FLASH, isFlashAvailable ? AUTO_ON_OFF : Collections.emptyList());
            setSupportedValues(backCamera, SW_FLASH, Collections.emptyList());
        }

        if (wideCamera != null) {
            boolean isFlashAvailable = getCameraCharacteristic(wideCamera, CameraCharacteristics.FLASH_INFO_AVAILABLE);
            setSupportedValues(wideCamera, HW_FLASH, isFlashAvailable ? AUTO_ON_OFF : Collections.emptyList());
            setSupportedValues(wideCamera, SW_FLASH, Collections.emptyList());
        }

        if (videoCamera != null) {
            boolean isFlashAvailable = getCameraCharacteristic(videoCamera, CameraCharacteristics.FLASH_INFO_AVAILABLE);
            setSupportedValues(videoCamera, HW_FLASH, isFlashAvailable ? AUTO_ON_OFF : Collections.emptyList());
            setSupportedValues(videoCamera, SW_FLASH, Collections.emptyList());
        }

        if (teleCamera != null) {
            boolean isFlashAvailable = getCameraCharacteristic(teleCamera, CameraCharacteristics.FLASH_INFO_AVAILABLE);
            setSupportedValues(teleCamera, HW_FLASH, isFlashAvailable ? AUTO_ON_OFF : Collections.emptyList());
            setSupportedValues(teleCamera, SW_FLASH, Collections.emptyList());
        }

        if (macroCamera != null) {
            boolean isFlashAvailable = getCameraCharacteristic(macroCamera, CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // The macro camera's hardware list is FLASH_TORCH_OFF rather than AUTO_ON_OFF.
            setSupportedValues(macroCamera, HW_FLASH, isFlashAvailable ? FLASH_TORCH_OFF : Collections.emptyList());
            setSupportedValues(macroCamera, SW_FLASH, Collections.emptyList());
        }

        if (zoomBlendingCamera != null) {
            boolean isFlashAvailable = getCameraCharacteristic(zoomBlendingCamera, CameraCharacteristics.FLASH_INFO_AVAILABLE);
            setSupportedValues(zoomBlendingCamera, HW_FLASH, isFlashAvailable ? AUTO_ON_OFF : Collections.emptyList());
            setSupportedValues(zoomBlendingCamera, SW_FLASH, Collections.emptyList());
        }
    }
}
