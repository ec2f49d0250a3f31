package com.motorola.camera.mcf;

import android.util.Log;

/**
 * Holds the state of a preview channel.
 */
public class McfPreview {
    /**
     * Also used by the nested enum's error log.
     */
    private static final String TAG = McfPreview.class.getSimpleName();

    /**
     * An enum representing the native Mcf type.
     */
    public enum PreviewChanType {

        MCF_COLOR_0,
        MCF_MONO_0;

        // Native enum.
        static final int MCF_NATIVE_COLOR_0 = 1;
        static final int MCF_NATIVE_MONO_0 = 2;

        public boolean isColor() {
            return this == MCF_COLOR_0;
        }

        public boolean isMono() {
            return this == MCF_MONO_0;
        }

        /**
         * Maps each constant to its native value, for example MCF_MONO_0 to 2. The default branch,
         * which returns 0, is reached only by a constant that has no case here.
         */
        public int enumToVal() {
            int result;
            switch (this) {
                case MCF_COLOR_0:
                    result = MCF_NATIVE_COLOR_0;
                    break;
                case MCF_MONO_0:
                    result = MCF_NATIVE_MONO_0;
                    break;
                default:
                    Log.e(TAG, "Unknown type input : " + this);
                    result = 0;
                    break;
            }

            return result;
        }
    }

    private final Object mPreviewLock = new Object();
    /** True if a preview stream has been established */
    private volatile boolean mIsPreviewOpen = false;
    /** The width of the current preview */
    private volatile int mPreviewWidth = -1;
    /** The height of the current preview */
    private volatile int mPreviewHeight = -1;
    /** The format of the preview image YUV_420_888, BITMAP, etc. */
    private volatile int mPreviewFormat = -1;
    /** The type of MCF chan (color, mono, etc). */
    private volatile PreviewChanType mChantype = PreviewChanType.MCF_COLOR_0;
    /** True if this type of chan should be displayed on the screen */
    private volatile boolean mDisplay = false;

    /**
     * Restores every field to its initial value, with -1 marking width, height and format as
     * unset. Each field is volatile on its own but the group is not written atomically, so a
     * concurrent reader can see a partly reset state.
     */
    public void reset() {
        mIsPreviewOpen = false;
        mPreviewWidth = -1;
        mPreviewHeight = -1;
        mPreviewFormat = -1;
        mChantype = PreviewChanType.MCF_COLOR_0;
        mDisplay = false;
    }

    public PreviewChanType getType() {
        return mChantype;
    }

    /**
     * Takes effect immediately for other threads because the field is volatile. No other field is
     * updated alongside it.
     */
    public void setType(final PreviewChanType chanType) {
        mChantype = chanType;
    }

    public boolean isDisplay() {
        return mDisplay;
    }

    public void setDisplay(final boolean display) {
        this.mDisplay = display;
    }

    /**
     * Returns -1 until setWidth is called or after reset.
     */
    public int getWidth() {
        return mPreviewWidth;
    }

    public void setWidth(final int previewWidth) {
        this.mPreviewWidth = previewWidth;
    }

    public int getHeight() {
        return mPreviewHeight;
    }

    public void setHeight(final int previewHeight) {
        this.mPreviewHeight = previewHeight;
    }

    public int getFormat() {
        return mPreviewFormat;
    }

    public void setFormat(final int previewFormat) {
        this.mPreviewFormat = previewFormat;
    }

    public boolean isOpen() {
        return mIsPreviewOpen;
    }

    public void setOpen(final boolean isPreviewOpen) {
        this.mIsPreviewOpen = isPreviewOpen;
    }
}
