/*
 * Callbacks the encoder uses to pull frame bytes and report completion.
 */
package com.motorola.camera.cinemagraph;

import java.nio.ByteBuffer;

public interface CinemagraphVideoEncoderListener {
    /**
     * Write one frame at the buffer's position; writing nothing ends the stream.
     */
    void onFrameRequested(ByteBuffer surface);

    void onFinished(boolean success);
}
