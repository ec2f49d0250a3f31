package com.motorola.camera.ui.widgets.gl.photoroll;

import android.graphics.Bitmap;

import com.motorola.camera.CameraData;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;

/**
 * A thumbnail of a capture, which the thumbnail manager fills with the capture's bitmap.
 */
public interface iThumbnail {

    void setBitmap(Bitmap bitmap, ThumbnailType type);

    CameraData getCameraData();

    SequenceIdentifier getSeqId();

    boolean isBestShot();

    /** @return true while the thumbnail shows the frame rendered at capture */
    boolean isPostView();

    /** @return true while the thumbnail shows a bitmap saved with the capture */
    boolean isSaveThumb();
}
