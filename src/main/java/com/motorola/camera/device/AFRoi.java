package com.motorola.camera.device;

import android.graphics.Point;
import android.graphics.Rect;

import com.motorola.camera.CameraApp;

/**
 * Immutable autofocus region. The [-1000,1000] inputs are converted to pixels once, using the
 * preview rect and raw size current at construction, so later preview changes do not alter an
 * existing instance.
 */
public final class AFRoi {

    public static final byte TYPE_AUTO = 0x00;
    public static final byte TYPE_FACE = 0x01;
    public static final byte TYPE_TTF = 0x02;

    private final byte[] mMask;
    private final byte mType;
    private final byte mTooClose;
    private final int mX;
    private final int mY;
    private final int mDx;
    private final int mDy;
    private final int mH;
    private final int mV;

    /**
     * Constructor
     *
     * The coordinates given to this constructor are based on the [-1000,1000]
     * coordinate system and are mapped onto the preview rect.
     *
     * @param x the X offset of the AF region
     * @param y the Y offset of the AF region
     * @param dx the delta X (width) of the AF region
     * @param dy the delta Y (height) of the AF region
     */
    public AFRoi(byte type, int x, int y, int dx, int dy, int h, int v, byte[] mask, byte tooClose) {
        mType = type;
        mH = h;
        mV = v;
        mMask = mask;
        mTooClose = tooClose;

        Rect previewRect = CameraApp.getInstance().getPreviewRect();
        Point sensorMaxResolution = CameraApp.getInstance().getRawSize();

        // The ROI axes are swapped relative to the preview rect: X is scaled by the
        // preview height and Y by the preview width. X is also offset by the preview
        // top and centered within the sensor-sized area.
        mX = sensorMaxResolution.y * previewRect.width() / sensorMaxResolution.x / 2
                - previewRect.top - previewRect.height() / 2
                - x * previewRect.height() / 2000;
        // Y is negated and scaled by the preview width, so y=1000 with a 1080-wide preview gives
        // -540.
        mY = - y * previewRect.width() / 2000;

        // Sizes follow the same swapped axes: dx=2000 spans the full preview height, and dy=2000
        // spans the full preview width.
        mDx = dx * previewRect.height() / 2000;
        mDy = dy * previewRect.width() / 2000;
    }

    public byte getType() {
        return mType;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getDx() {
        return mDx;
    }

    public int getDy() {
        return mDy;
    }

    public int getH() {
        return mH;
    }

    public int getV() {
        return mV;
    }

    /**
     * The id must be a valid index into the mask.
     */
    public byte getMaskById(int id){
        return mMask[id];
    }

    public byte getTooClose(){
        return mTooClose;
    }

    /**
     * Only the byte value 1 counts as set; any other value, including other non-zero bytes, leaves
     * the region empty.
     */
    public boolean isEmptyData() {
        for (int i = 0; i < mMask.length; i++) {
            if (mMask[i] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * This overloads rather than overrides Object.equals, so it is used only when the argument's
     * static type is AFRoi.
     */
    public boolean equals(AFRoi other ) {
        if (other == null) {
            return false;
        }
        return (mType == other.mType)
                && (mX == other.mX)
                && (mY == other.mY)
                && (mDx == other.mDx)
                && (mDy == other.mDy)
                && (mH == other.mH)
                && (mV == other.mV)
                && compareMaskBytes(mMask, other.mMask)
                && mTooClose == other.mTooClose;
    }

    /**
     * Two null masks compare equal, and a null mask never equals a non-null one.
     */
    private boolean compareMaskBytes(byte[] src, byte[] dst) {
        if ((src == null) && (dst == null)) {
            return true;
        }
        if ((src == null) || (dst == null)) {
            return false;
        }
        if (src.length != dst.length) {
            return false;
        }
        for (int i = 0; i < src.length; i++) {
            if (src[i] != dst[i]) {
                return false;
            }
        }
        return true;
    }
}
