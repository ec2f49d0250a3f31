/*
 * Static helpers for video capture. They build MediaRecorderData for the current mode from the
 * selected VideoFormat setting and a matching CamcorderProfile. They estimate file size, fill
 * MediaStore values for a finished clip, narrow the camera's formats to an allow-list with one 30
 * fps and one 60 fps range per size, and pick JPEG snapshot sizes. muteNotifications(true)
 * silences DND or the ringer and saves the old state in SettingsManager; muteNotifications(false)
 * restores it and resets those settings to defaults, so the calls must be paired in that order.
 */
package com.motorola.camera;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.capturedmediadata.MediaRecorderData;
import com.motorola.camera.env.SettingsGlobal;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.ModSettingsMapper;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.SizeUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * All state is static and process-wide: the DND receiver and its registration flag are shared by
 * every caller of muteNotifications.
 */
public class VideoHelper {
    private static final String TAG = VideoHelper.class.getSimpleName();
    /**
     * Broadcast sent before the ringer or zen mode is changed on pre-P devices, carrying this
     * package name under EXTRA_SENDER.
     */
    private static final String ACTION_RINGER_CHANGE = "com.androidintents.PRE_RINGER_MODE_CHANGE";
    private static final String EXTRA_SENDER = "com.androidintents.EXTRA_SENDER";
    private static final String RESOLUTION_SEPARATOR = "x";
    private static final int AUDIOMANAGER_VOLUME_FLAG = 0;
    
    private static final double FILE_SIZE_ESTIMATE_FACTOR = 1.1;   // Assume 110% for some headroom in the estimate
    /**
     * Base for the slow-motion audio sample rate, which adjustRecorderData divides by the
     * slow-down factor.
     */
    private static final int AUDIO_CODEC_AAC_SAMPLE_RATE = 192000;

    /**
     * Allow-list applied in getVideoFormats; any supported format whose size is absent here is
     * dropped before ranges are chosen.
     */
    private static final List<Size> ALLOWED_VIDEO_SIZES = Arrays.asList(
            new Size[] {
                    new Size(3840, 2160), new Size(3840, 1920), new Size(3840, 1824),
                    new Size(3840, 1632), new Size(3840, 1776), new Size(2160, 1080),
                    new Size(1920, 1088), new Size(1920, 1080), new Size(1920, 912),
                    new Size(1920, 888), new Size(1920, 816), new Size(1280, 720),
                    new Size(720, 480), new Size(704, 480), new Size(352, 288)
            });

    /**
     * Used instead of ALLOWED_VIDEO_SIZES when the camera is treated as a 360 mod, so only these
     * two sizes survive filtering.
     */
    private static final List<Size> ALLOWED_VIDEO_SIZES_360 =
            Arrays.asList(new Size[] { new Size(3840, 1920), new Size(2160, 1080) });

    public static final List<Size>
            SUPPORTED_VIDEO_SIZES_CLI = Arrays.asList(new Size[] { new Size(1080, 1920) });

    public static final List<Size>
            ANAMORPHIC_VIDEO_SIZES = Arrays.asList(new Size[] { new Size(3840, 1632), new Size(1920, 816) });
    // Private constructor
    private VideoHelper() {
    }

    /**
     * Returns null when no CamcorderProfile matches the mode's format on the current camera.
     */
    public static MediaRecorderData getMediaRecorderDataForCurrentMode() {
        return getRecorderDataForMode(SettingsHelper.getCurrentMode(),
                SettingsManager.getCurrentCameraId());
    }

    /**
     * length is in seconds, as the debug log shows; returns 0 when no recorder data can be built
     * for the current mode.
     */
    public static long estimateFileSizeForCurrentMode(long length) {
        MediaRecorderData data = getMediaRecorderDataForCurrentMode();
        if (data == null) {
            return 0;
        }
        long bitrateInMpbs = data.mAudioBitRate + data.mVideoBitRate;
        // Example: 10 s at 20,000,000 + 128,000 bit/s gives 10 × 1.1 × 20,128,000 = 221,408,000
        // bits, / 8 = 27,676,000 bytes.
        long size = Math.round((length * FILE_SIZE_ESTIMATE_FACTOR * bitrateInMpbs) / 8.0); // bits -> bytes
        if (Util.DEBUG) {
            Log.d(TAG, "Estimate for " + length + "s video: " + size + " bytes");
        }
        return size;
    }

    /**
     * Combines the capture record (time, file name), the recorder settings (format, frame size,
     * location) and the stored URI into one MediaStore row; latitude and longitude are added only
     * when a location was recorded.
     */
    public static ContentValues createContentValues(CapturedVideoData capturedData,
            boolean timelapse) {
        CaptureRecord captureRecord = capturedData.getCaptureRecord();
        MediaRecorderData mediaRecorderData = capturedData.getMediaRecorderData();
        Location loc = mediaRecorderData.mLocation;
        long dateTaken = captureRecord.mCaptureTime;
        String title = captureRecord.mFileName.getName();
        String path = Storage.getPath(capturedData.getStoredUri());
        ContentValues values = new ContentValues((loc == null) ? 7 : 9);
        values.put(MediaStore.Video.Media.TITLE, getTitle(title));
        values.put(MediaStore.Video.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        // DATE_TAKEN stays in milliseconds, while MediaStore's DATE_MODIFIED is in seconds, hence
        // the division.
        values.put(MediaColumns.DATE_MODIFIED, dateTaken / 1000);
        values.put(MediaStore.Video.Media.MIME_TYPE,
                ProfileSelector.getMimeType(mediaRecorderData.mFileFormat));
        // File size is filled only when the stored URI resolves to a filesystem path.
        if (path != null) {
            values.put(MediaStore.Images.Media.SIZE, new File(path).length());
        }
        long duration = capturedData.getRecordingTime().getVideoDuration();
        // Timelapse clips play at 30 fps, so the wall-clock duration is divided by 30 / capture
        // rate, truncated to int: at 1 fps, 60,000 ms becomes 2,000 ms; at 7 fps, 30/7 = 4.28
        // truncates to 4.
        if (timelapse) {
            float frameRateCapture = SettingsManager
                    .get(SettingsManager.VIDEO_TIMELAPSE).getValue();
            duration /= (int) (30.0f / frameRateCapture);
        }
        values.put(MediaStore.Video.Media.DURATION, duration);
        // DATA is put even when path is null, storing a null value.
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.WIDTH, mediaRecorderData.mVideoFrameSize.getWidth());
        values.put(MediaStore.Video.Media.HEIGHT, mediaRecorderData.mVideoFrameSize.getHeight());
        // Stored as "WIDTHxHEIGHT", for example "1920x1080".
        values.put(MediaStore.Video.Media.RESOLUTION,
                mediaRecorderData.mVideoFrameSize.getWidth() + RESOLUTION_SEPARATOR +
                mediaRecorderData.mVideoFrameSize.getHeight());
        if (loc != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, loc.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, loc.getLongitude());
        }
        return values;
    }

    /**
     * Works in two passes: first it groups the allowed formats by size, in first-seen order, with
     * every capture range offered for each size. Then, per size, it picks one 30 fps range and one
     * 60 fps range and decides with a counter which sizes are kept. The output can list one size
     * twice, once with each range.
     */
    public static List<VideoFormat> getVideoFormats(List<VideoFormat> supportedFormats,
            @Nullable String cameraId) {
        int fhdSize = SizeUtility.getArea(VideoFormat.FHD);
        int hdSize = SizeUtility.getArea(VideoFormat.HD);
        int vgaSize = SizeUtility.getArea(VideoFormat.VGA);
        List<VideoFormat> videoFormats = new ArrayList<VideoFormat>();
        Map<Size, List<Range<Integer>>> filteredSupportedFormats = new LinkedHashMap<>();

        // Starts at 1 and gains one for each size whose area lies strictly between the HD and FHD
        // areas; the second pass spends it on sizes at or below the FHD area.
        int formatsCountGT1080P = 1;
        boolean isMod360 = SettingsHelper.isMod360();
        Size lastFormatSize = new Size(0, 0);

        // With a camera id, the 360 decision comes from that camera's characteristics; without one
        // it falls back to the current mode's setting.
        List<Size> allowedVideoSizes = getAllowedVideoSizes((cameraId != null)
                ? ModSettingsMapper.isMod360(cameraId,
                SettingsManager.getCharacteristics(cameraId))
                : isMod360);

        for (VideoFormat format : supportedFormats) {
            if (allowedVideoSizes.contains(format.mVideoSize)) {
                int size = SizeUtility.getArea(format.mVideoSize);
                // Repeats are checked only against the last counted in-between size, so A, A
                // counts once but A, B, A counts three times.
                if (!lastFormatSize.equals(format.mVideoSize)) {
                    if (size > hdSize && size < fhdSize) {
                        lastFormatSize = format.mVideoSize;
                        formatsCountGT1080P++;
                    }
                }

                // LinkedHashMap keeps sizes in the order supportedFormats first presents them, and
                // that order decides which sizes the counter lets through.
                if (!filteredSupportedFormats.containsKey(format.mVideoSize)) {
                    List<Range<Integer>> captureRates = new ArrayList<>(1);
                    captureRates.add(format.mVideoCaptureRate);
                    filteredSupportedFormats.put(format.mVideoSize, captureRates);
                } else {
                    filteredSupportedFormats.get(format.mVideoSize).add(format.mVideoCaptureRate);
                }
            }
        }

        for (Map.Entry<Size, List<Range<Integer>>> entry : filteredSupportedFormats.entrySet()) {
            Range<Integer> bestL = null;
            Range<Integer> bestH = null;

            // Ranges with upper 60 compete for bestH, narrowest first. For bestL, a variable range
            // capped at 30 beats a fixed [30,30], and among variable ones the narrowest wins:
            // [30,30], [15,30], [24,30] ends at [24,30]. Any range not taken as bestH fills an
            // empty bestL, so bestL can end up a non-30 range.
            for (Range<Integer> captureRate : entry.getValue()) {
                // Pick the narrowest 60fps range and the preferred 30fps range
                if ((captureRate.getUpper() == 60)
                        && ((bestH == null) || (getSpan(captureRate) < getSpan(bestH)))) {
                    bestH = captureRate;
                } else if (((captureRate.getUpper() == 30)
                        && ((bestL == null)
                        || (bestL.getUpper() != 30)
                        || (getSpan(captureRate) != 0 && getSpan(captureRate) < getSpan(bestL))
                        || getSpan(bestL) == 0))
                        || (bestL == null)) {
                    bestL = captureRate;
                }
            }

            // bestL stays null only when every range went to bestH, for example a size offered
            // only at [60,60]. Such a size is dropped even though it has a 60fps range.
            if (bestL == null) {
                continue;
            }
            Size currentFormatSize = entry.getKey();

            // Once the counter is negative, only a size with the VGA area is still added, and the
            // loop ends there. Example with no in-between sizes (counter 1): an above-FHD size
            // leaves it at 1, an FHD-area size drops it to 0, an HD-area size to -1, and after
            // that only a later VGA-area size is kept.
            if (formatsCountGT1080P < 0) {
                if (SizeUtility.getArea(currentFormatSize) == vgaSize) {
                    videoFormats.add(new VideoFormat(currentFormatSize, bestL));
                    // Stop once the VGA format has been added
                    break;
                }
                continue;
            }

            // Add 30FPS range to options
            videoFormats.add(new VideoFormat(currentFormatSize, bestL));
            // Also offer the 60fps range for FHD and larger sizes
            if ((bestH != null) && (SizeUtility.getArea(currentFormatSize) >= fhdSize)) {
                videoFormats.add(new VideoFormat(currentFormatSize, bestH));
            }

            // Sizes above the FHD area never consume the counter, so all of them are kept, each
            // with its 60 fps entry when one exists.
            if (SizeUtility.getArea(currentFormatSize) <= fhdSize) {
                formatsCountGT1080P--;
            }
        }

        return videoFormats;
    }

    /**
     * Slow motion reads its own size setting; every other mode shares VIDEO_SIZE.
     */
    private static VideoFormat getFormatForMode(int mode) {
        SettingsManager.Key<VideoFormat> mSettingKey = (SettingsManager.MODE_VIDEO_SLOW_MO == mode)
                ? SettingsManager.VIDEO_SLOW_MO_SIZE : SettingsManager.VIDEO_SIZE;
        return (VideoFormat) (SettingsManager.get(mSettingKey).getValue());
    }

    /**
     * Looks up the profile for the mode's format, builds the data from it, then overrides fields
     * per mode. For a mono camera the profile is looked up on the back camera id instead.
     */
    private static MediaRecorderData getRecorderDataForMode(int mode, String cameraId) {
        VideoFormat format = getFormatForMode(mode);
        if (SettingsHelper.isMonoCamera(cameraId)) {
            cameraId = SettingsManager.getBackCamera();
        }
        CamcorderProfile camcorderProfile = ProfileSelector.getMatchingProfile(format, cameraId);
        if (camcorderProfile == null) {
            return null;
        }

        MediaRecorderData result = new MediaRecorderData(camcorderProfile,
                getCaptureRateForProfile(camcorderProfile));
        adjustRecorderData(mode, result, format); // For scenario mode specifics

        return result;
    }

    /**
     * Only high-speed profiles get a capture rate, namely their own frame rate; all others get 0.
     */
    private static float getCaptureRateForProfile(CamcorderProfile profile) {
        return (ProfileSelector.isHighSpeedCapture(profile)) ? profile.videoFrameRate : 0.0f;
    }

    /**
     * Overwrites profile-derived fields with the chosen format: the record fps range becomes the
     * format's capture range and the frame size becomes the format's size, with extra changes for
     * slow motion and timelapse.
     */
    private static void adjustRecorderData(int mode, MediaRecorderData data, VideoFormat format) {
        // Slow motion specific
        if (SettingsManager.MODE_VIDEO_SLOW_MO == mode) {
            // Example: a [120,120] format gives slowRate 4, so audio is sampled at 192000 / 4 =
            // 48000.
            int slowRate = (format.mVideoCaptureRate.getUpper() / 30);
            data.mAudioSampleRate = AUDIO_CODEC_AAC_SAMPLE_RATE / slowRate;
            // This reads the record range that came from the profile, so it must run before the
            // common step below replaces that range with the format's; with a profile range ending
            // at 240, the video bit rate is divided by 8.
            int multiplier = data.mVideoFrameRateRecord.getUpper() / 30;
            data.mVideoBitRate /= multiplier;
        }

        if (SettingsHelper.isMod360()) {
            data.mVideoFrameSize = new Size(format.mVideoSize.getWidth(), format.mVideoSize.getHeight());
        }

        // Common adjustments
        data.mVideoFrameRateRecord = new Range<Integer>(format.mVideoCaptureRate.getLower(),
                format.mVideoCaptureRate.getUpper());
        data.mVideoFrameSize = format.mVideoSize;

        // Timelapse specific
        if (SettingsManager.MODE_VIDEO_TIMELAPSE == mode) {
            // Zero audio channels turns off sound for the whole timelapse recording.
            data.mAudioChannels = 0; // Disable sound for timelapse recording

            // Capture rate comes from the timelapse setting
            data.mVideoFrameRateCapture = SettingsManager.get(
                    SettingsManager.VIDEO_TIMELAPSE).getValue();
            // Try to match the recording frame rate to 15fps
            Range<Integer> matchingRange = SettingsManager.getLimitedFpsRangeForTarget(15);
            // Check that range is valid
            if (matchingRange != null) {
                // If no range near 15 fps is available, the record range set by the common step is
                // kept.
                data.mVideoFrameRateRecord = matchingRange;
            }
        }
    }

    /**
     * Zero means a fixed range such as [30,30]; [15,30] gives 15.
     */
    private static int getSpan(@NonNull Range<Integer> fpsRange) {
        return fpsRange.getUpper() - fpsRange.getLower();
    }

    public static List<Size> getAllowedVideoSizes(boolean isMod360) {
        return isMod360 ? ALLOWED_VIDEO_SIZES_360 : ALLOWED_VIDEO_SIZES;
    }

    /**
     * Strips only the last extension: "clip.mp4" becomes "clip", "a.b.mp4" becomes "a.b", and a
     * name without a dot is returned unchanged.
     */
    private static String getTitle(String path) {
        int extIndex = path.lastIndexOf(".");
        return extIndex >= 0 ? path.substring(0, extIndex) : path;
    }

    /**
     * Registered only while muteNotifications has set DND to none. If the filter later changes to
     * anything else, the saved filter and policy are reset to their defaults. The later unmute
     * then finds nothing to restore and leaves the user's new choice in place.
     */
    private static final BroadcastReceiver sInterruptionFilterChangeReceiver =
            new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    NotificationManager notificationManager = (NotificationManager) CameraApp
                            .getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null && Objects.equals(intent.getAction(),
                            NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)) {
                        int currentInterruptionFilter = notificationManager
                                .getCurrentInterruptionFilter();
                        // A change back to INTERRUPTION_FILTER_NONE is ignored, so the saved state
                        // is kept.
                        if (currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_NONE) {
                            // user changed DND settings to minimum required, so grant
                            // whatever user wants
                            SettingsManager.set(SettingsManager.INTERRUPTION_FILTER,
                                    SettingsManager.get(SettingsManager.INTERRUPTION_FILTER)
                                            .getDefaultValue());
                            SettingsManager.set(SettingsManager.NOTIFICATION_POLICY,
                                    SettingsManager.get(SettingsManager.NOTIFICATION_POLICY)
                                            .getDefaultValue());
                            if (Util.DEBUG) {
                                Log.d(TAG, "DND interruption filter changed to:"
                                        + currentInterruptionFilter);
                            }
                        }
                    }
                }
            };

    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered. Repeated muting cannot register twice, because a second enable finds the filter
     * already at NONE and returns early.
     */
    private static boolean mIsInterruptionReceiverRegistered = false;

    /**
     * Uses no focus listener, so focus loss is not reported; transient gain on the music stream is
     * requested or abandoned, and the status is only logged.
     */
    public static void requestAudioFocus(boolean enable) {
        AudioManager audioManager = (AudioManager) CameraApp.getInstance().
                getSystemService(Context.AUDIO_SERVICE);
        int audioFocusStatus = enable ? audioManager.requestAudioFocus(null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) : audioManager.abandonAudioFocus(null);

        if (Util.DEBUG) {
            Log.d(TAG, (enable ? "request" : "abandon") + " AudioFocus status is " +
                    audioFocusStatus);
        }
    }

    /**
     * On Android P and later it drives DND through NotificationManager, and needs notification
     * policy access. On older versions it uses zen mode or the ringer. Either way the prior state
     * is saved in a setting, and restored on disable only when it differs from that setting's
     * default.
     */
    public static void muteNotifications(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final NotificationManager notificationManager = (NotificationManager) CameraApp
                    .getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            // Without policy access, changing the filter or policy would throw SecurityException,
            // so both enable and disable do nothing.
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                return;
            }
            Setting<Integer> interruptionFilterSetting = SettingsManager
                    .get(SettingsManager.INTERRUPTION_FILTER);

            if (enable) {
                // A DND mode of none, priority or alarms is left untouched: nothing is saved and
                // no receiver is registered, so the matching disable has nothing to restore.
                int currentInterruptionFilter = notificationManager.getCurrentInterruptionFilter();
                // Do not change an already active DND mode
                if (currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE
                    || currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                    || currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                    return;
                }
                // Only ALL, UNKNOWN or an unrecognised value reach this point; an unrecognised
                // value is saved as -1.
                int matchingDNDSetting = getMatchingDNDSetting(currentInterruptionFilter);
                SettingsManager.set(SettingsManager.INTERRUPTION_FILTER, matchingDNDSetting);
                SettingsManager.set(SettingsManager.NOTIFICATION_POLICY, notificationManager
                        .getNotificationPolicy());

                // Sets DND to block everything and applies a policy built with 0 for every
                // argument, after the old filter and policy were saved above.
                notificationManager
                        .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                notificationManager.setNotificationPolicy(new NotificationManager.Policy(0, 0, 0, 0));
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
                // Registered after the change to NONE.
                CameraApp.getInstance().registerReceiver(sInterruptionFilterChangeReceiver, intentFilter);
                mIsInterruptionReceiverRegistered = true;
            } else {
                // Unregister first, so the restore below cannot trigger the receiver's reset.
                if (mIsInterruptionReceiverRegistered) {
                    CameraApp.getInstance().unregisterReceiver(sInterruptionFilterChangeReceiver);
                    mIsInterruptionReceiverRegistered = false;
                }

                // A value equal to the default means either nothing was saved or the receiver
                // already cleared it.
                if (!interruptionFilterSetting.getValue()
                        .equals(interruptionFilterSetting.getDefaultValue())) {
                    int matchingDNDMode = getMatchingDNDMode(
                            interruptionFilterSetting.getValue());
                    notificationManager.setInterruptionFilter(matchingDNDMode);
                    SettingsManager.set(SettingsManager.INTERRUPTION_FILTER,
                            interruptionFilterSetting.getDefaultValue());
                }
                Setting<NotificationManager.Policy> notificationPolicySetting = SettingsManager
                        .get(SettingsManager.NOTIFICATION_POLICY);
                // The saved policy is applied back as is, then the setting returns to its default
                // so a second disable does nothing.
                if (notificationPolicySetting.getValue() != null &&
                        !((NotificationManager.Policy) notificationPolicySetting.getValue())
                                .equals(notificationPolicySetting.getDefaultValue())) {
                    notificationManager.setNotificationPolicy((NotificationManager.Policy)
                                    notificationPolicySetting.getValue());
                    SettingsManager.set(SettingsManager.NOTIFICATION_POLICY,
                            notificationPolicySetting.getDefaultValue());
                }
            }
        } else {
            // Pre-P path. RINGER_MODE holds a zen mode when zen is available and a ringer mode
            // otherwise, so both calls must see the same zen availability.
            final Setting<Integer> setting = SettingsManager.get(SettingsManager.RINGER_MODE);
            final Context context = CameraApp.getInstance();
            if (enable) {
                // The broadcast goes out before any change is made, on both the zen and the ringer
                // branch.
                Intent intent = new Intent(ACTION_RINGER_CHANGE);
                intent.putExtra(EXTRA_SENDER, context.getPackageName());
                context.sendBroadcast(intent);
                if (CameraApp.getInstance().isZenModeAvailable()) {
                    SettingsManager.set(SettingsManager.RINGER_MODE,
                            SettingsGlobal.getZenMode(context));
                    if (Util.DEBUG)
                        Log.d(TAG, "Setting zen_mode ON");
                    SettingsGlobal.setZenModeNoInterruptions(context, TAG);
                } else {
                    AudioManager am = (AudioManager) CameraApp.getInstance()
                            .getSystemService(Context.AUDIO_SERVICE);
                    SettingsManager.set(SettingsManager.RINGER_MODE, am.getRingerMode());
                    if (Util.DEBUG)
                        Log.d(TAG, "Setting RingerMode to Silent");
                    // The old ringer mode is already saved, so if setting silent fails, the later
                    // restore simply writes back the mode that was still active.
                    try {
                        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    } catch (SecurityException e) {
                        if (Util.DEBUG)
                            Log.w(TAG, "can't set ringer ", e);
                    }
                }
            } else {
                // Restores only when a value was saved, then resets the setting so a repeated
                // disable does nothing.
                if (!setting.getValue().equals(setting.getDefaultValue())) {
                    if (CameraApp.getInstance().isZenModeAvailable()) {
                        if (Util.DEBUG)
                            Log.d(TAG, "Setting zen_mode OFF");
                        SettingsGlobal.setZenMode(context, setting.getValue(), TAG);
                    } else {
                        if (Util.DEBUG)
                            Log.d(TAG, "Restoring RingerMode");
                        try {
                            ((AudioManager) CameraApp.getInstance()
                                    .getSystemService(Context.AUDIO_SERVICE))
                                            .setRingerMode(setting.getValue());
                        } catch (SecurityException e) {
                            if (Util.DEBUG)
                                Log.w(TAG, "can't set ringer ", e);
                        }
                    }
                    SettingsManager.set(SettingsManager.RINGER_MODE, setting.getDefaultValue());
                }
            }
        }
    }
    /**
     * Turns the saved setting back into a filter for setInterruptionFilter; -1 and any other
     * unknown value become INTERRUPTION_FILTER_UNKNOWN.
     */
    private static int getMatchingDNDMode(int interruptionFilterSetting) {
        switch (interruptionFilterSetting) {
            case NotificationManager.INTERRUPTION_FILTER_ALL:
                return NotificationManager.INTERRUPTION_FILTER_ALL;
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                return NotificationManager.INTERRUPTION_FILTER_PRIORITY;
            case NotificationManager.INTERRUPTION_FILTER_NONE:
                return NotificationManager.INTERRUPTION_FILTER_NONE;
            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                return NotificationManager.INTERRUPTION_FILTER_ALARMS;
            default:
                return NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
        }
    }

    /**
     * Known filters map to themselves; any other value becomes -1, which getMatchingDNDMode later
     * turns into UNKNOWN.
     */
    private static int getMatchingDNDSetting(int currentInterruptionFilter) {
        switch (currentInterruptionFilter) {
            case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
                return NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
            case NotificationManager.INTERRUPTION_FILTER_ALL:
                return NotificationManager.INTERRUPTION_FILTER_ALL;
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                return NotificationManager.INTERRUPTION_FILTER_PRIORITY;
            case NotificationManager.INTERRUPTION_FILTER_NONE:
                return NotificationManager.INTERRUPTION_FILTER_NONE;
            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                return NotificationManager.INTERRUPTION_FILTER_ALARMS;
            default:
                return -1;
        }
    }
    /**
     * One snapshot size per allowed format of VIDEO_SIZE on the given camera.
     */
    public static List<Size> getSupportedVideoSnapshotSizes(String cameraId) {
        return getSupportedSnapshotSizes(SettingsManager.VIDEO_SIZE, cameraId);
    }

    /**
     * Returns null when back video switching is unsupported, so callers must check for null.
     */
    public static List<Size> getSupportedActionCameraSnapshotSizes() {
        if (SettingsHelper.isBackVideoSwitchSupported()) {
            return getSupportedSnapshotSizes(SettingsManager.VIDEO_SIZE_ACTION,
                    SettingsManager.getBackVideoCamera());
        } else {
            return null;
        }
    }

    /**
     * @return list of snapshot sizes for a given format setting
     */
    public static List<Size> getSupportedSnapshotSizes(SettingsManager.Key<VideoFormat> videoSizeKey,
            String cameraId) {
        // The result follows the format list's order and length, so a size offered at both 30 and
        // 60 fps yields the same snapshot size twice.
        List<VideoFormat> supportedVideoFormats =
                SettingsManager.get(videoSizeKey).getAllowedSupportedValues(cameraId);
        List<Size> supportedSizes = new ArrayList<Size>(supportedVideoFormats.size());
        for (VideoFormat videoFormat : supportedVideoFormats) {
            Size size = getSnapshotSize(videoFormat.mVideoSize, cameraId);
            supportedSizes.add(size);
        }

        return supportedSizes;
    }

    /**
     * @return snapshot size for video size
     */
    public static Size getSnapshotSize(Size videoSize, String cameraId) {
        // Falls back to the video size itself when no JPEG size qualifies.
        Size snapshotSize = videoSize;
        for (Size pictureSize : SettingsManager.getJpegPictureSizes(cameraId)) {
            // A picture size qualifies if it is larger in area, has the same aspect ratio as
            // SizeUtility judges it, and, on a QCFA camera, is no larger than the binning size.
            // The last qualifying size in list order wins, not the largest: for 1920x1080 with
            // 4000x2250 then 3840x2160, both 16:9, the result is 3840x2160.
            if ((SizeUtility.getArea(videoSize) < SizeUtility.getArea(pictureSize))
                    && (SizeUtility.isSameAspectRatio(SizeUtility.getTrueAspectRatio(videoSize),
                    SizeUtility.getTrueAspectRatio(pictureSize)))
                    && (!SettingsHelper.isQcfaSupportedByCurrentCamera()
                    || (SizeUtility.getArea(SettingsHelper.getQcfaBinningSizeOfCurrentCamera())
                    >= SizeUtility.getArea(pictureSize)))) {
                snapshotSize = pictureSize;
            }
        }
        return snapshotSize;
    }

}
