/*
 * Extends the base capture record with still-image state: MCF processing options, mode flags such
 * as raw and ultra wide, the holders of captured frames, auxiliary images, and the watermark and
 * filter choices. The capture callbacks drive the shutter sound and the shutter-lag metadata. The
 * holders decide whether the record can be released and which timestamp the picture gets.
 */
package com.motorola.camera.fsm.camera.record;

import android.hardware.camera2.CameraMetadata;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.motorola.camera.Notifier;
import com.motorola.camera.ShotType;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfAuxiliaryData;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.saving.CaptureHolder;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.ViewPoint;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.SettingSoundPlayer;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageCaptureRecord extends CaptureRecord {
    public enum AuxiliaryImage {
        DEPTH_RENDER_ORIGINAL
    }
    private static final String TAG = ImageCaptureRecord.class.getSimpleName();

    public McfAuxiliaryData mMcfAuxData;
    public List<McfAuxiliaryData> mMcfAuxDataBinaryData;
    public boolean mPlayShutter = true;
    public Mcf.InstanceType mInstanceType;
    public boolean mRaw;
    public boolean mCropInstaPrint;
    public boolean mUltraWide;
    public boolean mUltraWideFront;
    public boolean mMcfCapture;
    public Mcf.ReprocessType mReprocessType;
    public Mcf.SceneMode mSceneMode;
    public boolean mSegmentation;
    @Nullable
    public PhotosFiltersManager.Filter mFilter;
    public int mPriority;
    public List<CaptureHolder> mCaptureHolders;
    public HashMap<AuxiliaryImage, ByteBuffer> mAuxImages;
    public WeakReference<ImageCaptureManager.SetResultListener> mSetResultListener;
    public boolean mIsBgProcessRequire;
    public int mMsCount;
    public ViewPoint mViewPoint;
    public boolean mNeedWatermark;

    public ImageCaptureRecord(int sessionId, boolean recordExtendedInfo, Bundle shotBundle,
                              ShotType shotType) {
        super(sessionId, recordExtendedInfo, shotBundle, shotType);
        mMcfAuxDataBinaryData = new ArrayList<>();
        mInstanceType = Mcf.InstanceType.UNUSED;
        mReprocessType = Mcf.ReprocessType.INVALID;
        mSceneMode  = Mcf.SceneMode.NORMAL;
        mPriority = 0;
        mCaptureHolders = new ArrayList<>();
        mAuxImages = new HashMap<>();
        mIsBgProcessRequire = false;
        mNeedWatermark = false;
    }

    /**
     * Copies the image flags from the source but starts with an empty holder list, no auxiliary
     * images and an INVALID reprocess type. mMcfAuxDataBinaryData is the same list object as the
     * source's, and mPriority, mMcfCapture and mSetResultListener stay at their defaults.
     */
    public ImageCaptureRecord(ImageCaptureRecord otherRecord) {
        super(otherRecord);
        mReprocessType = Mcf.ReprocessType.INVALID;
        mCaptureHolders = new ArrayList<>();
        mAuxImages = new HashMap<>();
        mPlayShutter = otherRecord.mPlayShutter;
        mMcfAuxData = otherRecord.mMcfAuxData;
        mMcfAuxDataBinaryData = otherRecord.mMcfAuxDataBinaryData;
        mInstanceType = otherRecord.mInstanceType;
        mRaw = otherRecord.mRaw;
        mCropInstaPrint = otherRecord.mCropInstaPrint;
        mUltraWide = otherRecord.mUltraWide;
        mUltraWideFront = otherRecord.mUltraWideFront;
        mMsCount = otherRecord.mMsCount;
        mViewPoint = otherRecord.mViewPoint;
        mSceneMode = otherRecord.mSceneMode;
        mSegmentation = otherRecord.mSegmentation;
        mFilter = otherRecord.mFilter;
        mIsBgProcessRequire = otherRecord.mIsBgProcessRequire;
        mNeedWatermark = otherRecord.mNeedWatermark;
    }

    /**
     * Must run after the base population, which creates mFileName. The 360 attribute is added only
     * when the 360 mod is active and the mode is not ultra wide. mUltraWideFront is true only when
     * the ultra-wide facing setting equals the front lens constant.
     */
    public void populateCaptureRecord(FsmContext context) {
        super.populateCaptureRecord(context);
        mMetaData.putBoolean("MOTION_PHOTOS_ALLOWED", SettingsHelper.isMotionPhotoEnabled());
        mRaw = SettingsHelper.isRaw();
        mCropInstaPrint = SettingsHelper.isInstaPrintLaunch();
        mUltraWide = SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_ULTRA_WIDE);
        mUltraWideFront =
            SettingsManager.get(SettingsManager.ULTRA_WIDE_FACING).getValue() == CameraMetadata.LENS_FACING_FRONT;
        mSegmentation = SettingsHelper.isSegmentationMode();
        if (SettingsHelper.isMod360() && !mUltraWide) {
            mFileName.setAttribute(FileName.Attributes.THREE_SIXTY);
        }
        mFilter = SettingsManager.get(SettingsManager.PHOTOS_FILTER).getValue();
        mNeedWatermark = SettingsHelper.isWatermarkEnabled();
    }

    public void setViewPoint(ViewPoint viewPoint) {
        mViewPoint = viewPoint;
    }

    /**
     * The sound plays here only when a shutter sound is wanted, no MCF instance is in use and the
     * exposure is not too long. SHUTTER_CB_TIME is the time since markCaptureStart: a start at
     * 10000 ms and this call at 10120 ms stores 120. markCaptureStart then moves the start to now.
     */
    public void onCaptureStarted() {
        if (mPlayShutter && mInstanceType == Mcf.InstanceType.UNUSED &&
            !SettingsHelper.isExposureTimeTooLong()) {
            playCaptureSound();
        }

        mMetaData.putLong("SHUTTER_CB_TIME",
            SystemClock.elapsedRealtime() - mElapsedIntervalStart);

        markCaptureStart();
    }

    /**
     * Unlike onCaptureStarted, this skips the exposure-time check.
     */
    public void onCaptureCompleted() {
        if (mPlayShutter && mInstanceType == Mcf.InstanceType.UNUSED) {
            playCaptureSound();
        }
    }

    public void setPlayShutter(boolean mPlayShutter) {
        this.mPlayShutter = mPlayShutter;
    }

    public boolean getPlayShutter() {
        return mPlayShutter;
    }

    public void playCaptureSound() {
        Notifier.getInstance().postNotify(Notifier.TYPE.SHUTTER, null);
        SettingSoundPlayer.play(SettingSoundPlayer.Sound.SHUTTER_CLICK);
    }

    /**
     * True only when every holder allows release. An empty list gives true, and holders marked
     * true and false give false.
     */
    public boolean canRelease() {
        boolean canRelease = true;
        for (CaptureHolder holder : mCaptureHolders) {
            canRelease = canRelease && holder.mCanRelease;
        }
        return canRelease;
    }

    /**
     * Uses the first holder's sensor timestamp, replaced by the MCF instance timestamp when that
     * holder's request is tagged with a SequenceIdentifier carrying an MCF instance id. With no
     * holders it returns 0. The tag must be a SequenceIdentifier or null, or the cast throws.
     */
    public long getPictureTimestamp() {
        long ts = 0;
        if (mCaptureHolders.size() > 0) {
            CaptureHolder captureHolder = mCaptureHolders.get(0);
            ts = captureHolder.mSensorTimestamp; // Default to this
            if (captureHolder.mRequest != null) {
                SequenceIdentifier seqId = (SequenceIdentifier) (captureHolder.mRequest.getTag());
                if (seqId != null && seqId.mMcfInstanceId != null) {
                    ts = seqId.mMcfInstanceId.mTimeStamp;
                }
            }
        }
        return ts;
    }
}
