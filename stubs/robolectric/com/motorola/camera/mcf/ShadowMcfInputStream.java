package com.motorola.camera.mcf;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for libmcf-jni's side of McfInputStream (a Robolectric shadow, see ShadowMcf): a full
 * frame that the camera leaves on the app's input stream goes to the image framework's stand-in.
 */
@Implements(McfInputStream.class)
public class ShadowMcfInputStream {
    @Implementation
    protected static int native_stream_process_image(int id, String cameraId, int width,
            int height, int type, int format, Image image) {
        ShadowMcf.onFullFrame(image);
        return 0;
    }
}
