/*
 * Callback contract delivering encoded sample buffers and output format changes.
 */
package com.motorola.camera.motionphoto;

import android.media.MediaFormat;

public interface EncoderListener {
    void onDataChanged(EncoderBuffer bufferInfo);

    void onFormatChanged(MediaFormat mediaFormat);
}
