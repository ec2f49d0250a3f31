/*
 * Static entry points into native remosaic and fcell routines from a shared library that loads
 * when the class initializes. Every method here is a native declaration with no Java logic, so
 * their inputs and outputs are defined entirely by the library.
 */
package com.motorola.camera.mcf;

import android.util.Log;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
public class MotRemosaicUtil {

    public static final String TAG = MotRemosaicUtil.class.getSimpleName();

    static {
        try {
            System.loadLibrary("mot-remosaic-util");
        } catch (UnsatisfiedLinkError | SecurityException | NullPointerException e) {
            Log.w(TAG, "Could not load libmot-remosaic-util.so : " + e);
            throw e;
        }
    }

    public static native void native_remosaic_gainmap_gen(byte[] gainmap);

    public static native void native_remosaic_init(int metaHeight, int metaWidth);

    public static native void native_remosaic_process(ByteBuffer framebuf, byte[] metabuf, int height, int width);

    public static native void native_remosaic_process_param_set(float gainmapR, float gainmapB, float gainmapGr, float gainmapGb,
                                                         float gainmapMax, int offset);

    public static native void native_remosaic_deinit();

    public static native void native_ov_fcell_init(int fcellBufSize, int imgWidth, byte[] xGainMap, byte[] yGainMap);

    public static native void native_ov_fcell_process(ByteBuffer ByteBuffer, byte[] pByte);

    public static native void native_ov_fcell_deinit();
}
