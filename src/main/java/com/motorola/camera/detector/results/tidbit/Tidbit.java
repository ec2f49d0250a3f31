package com.motorola.camera.detector.results.tidbit;

import android.graphics.Rect;
import android.os.SystemClock;

import com.google.zxing.BarcodeFormat;
import com.motorola.camera.analytics.AlwaysAwareData;
import com.motorola.camera.detector.FrameData;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A single always aware detection result: its data, the frame it was
 * found in, and the actions that can be taken on it.
 */
public class Tidbit implements Serializable {

    /**
     * Created fresh in the constructor, so it is non-null unless reassigned.
     */
    public AlwaysAwareData mAlwaysAwareData;
    public ITidbitData mData;

    /**
     * The frame the result was detected in
     */
    public FrameData mFrame;

    /**
     * Was the frame cropped?
     */
    public boolean mIsCropped;

    /**
     * If so, here is the image rectangle
     */
    public Rect mImageRect;

    /**
     * Set only in the constructor. There is no setter, so the key is fixed for the life of the
     * object.
     */
    private long mKey;

    /**
     * Uses SystemClock.elapsedRealtime, which counts milliseconds since boot. It is not wall-clock
     * time, so compare it only with other elapsedRealtime values.
     */
    public long mTimestamp;

    public BarcodeFormat mBarcodeFormat;
    /**
     * Possible values for mSource. They run from 0 to 3.
     */
    public static final int SOURCE_1D_CODE = 0;
    public static final int SOURCE_BUSINESS_CARD = 1;
    public static final int SOURCE_2D_CODE = 2;
    public static final int SOURCE_OCR = 3;

    /**
     * A marker annotation for mSource. It has no members and does not restrict values.
     */
    public @interface SOURCE {

    }

    /**
     * Used to have an idea on where the source comes from
     */
    @SOURCE
    public int mSource;

    public Tidbit(long key) {
        this.mKey = key;
        this.mTimestamp = SystemClock.elapsedRealtime();
        mAlwaysAwareData = new AlwaysAwareData();
    }

    /**
     * Extracts all actions from the saved data object.
     *
     * @return the list of extracted actions
     */
    public List<TidbitAction> getAllActions() {
        List<TidbitAction> actions = new ArrayList<>();
        // Returns a new list each time, and it is never null. With no data or no actions the list
        // is empty.
        if (mData != null) {
            final List<TidbitAction> partialList = mData.getAllActions();
            if (partialList != null && partialList.size() > 0) {
                actions.addAll(partialList);
            }
        }
        return actions;
    }

    public long getKey() {
        return mKey;
    }

    /**
     * Leaves mIsCropped and mImageRect as they were. A frame set here after setCroppedFrame keeps
     * the earlier crop values.
     */
    public void setFrame(FrameData frame) {
        mFrame = frame;
    }

    /**
     * This is the only place that sets mIsCropped to true.
     */
    public void setCroppedFrame(FrameData frame, Rect imageRect) {
        mFrame = frame;
        mIsCropped = true;
        mImageRect = imageRect;
    }

    public Rect getImageRect() {
        return mImageRect;
    }

    @Override
    public String toString() {
        return "Tidbit{"
                + "mKey=" + mKey
                + ", mFrame=" + mFrame
                + ", mIsCropped=" + mIsCropped
                + ", mImageRect=" + mImageRect
                + ", mData=" + mData
                + ", mTimestamp=" + mTimestamp
                + '}';
    }

}
