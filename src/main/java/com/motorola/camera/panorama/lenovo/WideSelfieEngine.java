/*
 * Wraps one shared panorama selfie stitching object in a lazily created singleton and tracks a
 * capture session around it. startShoot turns capturing on and zeroes both counters. While
 * capturing is on, frame and size calls are forwarded, and each stitched frame raises the
 * processed count. saveJpeg writes the result and zeroes the counters, and resetStitchingStatus
 * turns capturing off so later gated calls do nothing.
 */
package com.motorola.camera.panorama.lenovo;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.lenovo.core.LenovoPanoramaSelfie;
import com.motorola.camera.Util;

import java.io.FileDescriptor;

public class WideSelfieEngine {

    private static final String TAG = WideSelfieEngine.class.getSimpleName();

    private LenovoPanoramaSelfie mLenovoPanoramaSelfie = new LenovoPanoramaSelfie();

    private int mProcessedNum = 0;
    private int mRequestNum = 0;

    private byte[] mOutputPreviewData;

    private boolean mIsCapturing = false;

    private static WideSelfieEngine sWideSelfieEngine = null;

    public static synchronized WideSelfieEngine getInstance() {
        if (sWideSelfieEngine == null) {
            sWideSelfieEngine = new WideSelfieEngine();
        }
        return sWideSelfieEngine;
    }

    public void startShoot() {
        mIsCapturing = true;
        mProcessedNum = 0;
        mRequestNum = 0;
    }

    public void stopShoot() {
        mIsCapturing = false;
    }

    /**
     * Reuses the cached array when its length equals width*height*3/2, one and a half bytes per
     * pixel. For example, 640x480 needs 460800 bytes, and a later 480x640 request gets the same
     * array because the product matches.
     */
    public byte[] getByteArray(int width,int height) {
        if (mOutputPreviewData == null || (mOutputPreviewData.length !=  width * height * 3 / 2)) {
            mOutputPreviewData = new byte[width * height * 3 / 2];
        }
        return mOutputPreviewData;
    }

    /**
     * With no capture active this returns at once, leaving dstBuffer and dstWH as they were; the
     * next three methods use the same gate.
     */
    public void pictureRotate(byte[] sourceData, int width, int height, int orientation, byte[] dstBuffer, int[] dstWH){
        if (!mIsCapturing) {
            return;
        }
        mLenovoPanoramaSelfie.pictureRotate(sourceData,width,height,orientation,dstBuffer,dstWH);
    }

    public void yuvResizeAndStitch(byte[] src, byte[] dst, int src_width, int src_height, int dst_width, int dst_height, int time, float motionX, float motionY, int direction,int[] result){
        if (!mIsCapturing) {
            return;
        }
        mLenovoPanoramaSelfie.yuvResizeAndStitch(src,dst,src_width,src_height,dst_width,dst_height,time,motionX,motionY,direction,result);
    }

    public void setFullImageSize(int width,int height) {
        if (!mIsCapturing) {
            return;
        }
        mLenovoPanoramaSelfie.setFullImageSize(width,height);
    }

    public void setFaceRect(int width, int height, Rect[] rectList) {
        if (!mIsCapturing) {
            return;
        }
        mLenovoPanoramaSelfie.setFaceRect(width,height,rectList);
    }

    /**
     * The count is raised and stored in sum[0] before the frame is passed on, so the caller gets
     * this frame's 1-based ordinal; sum needs at least one element.
     */
    public void imageStitchingYUV(byte[] data, int width, int height,int m_direction,int[] sum){
        synchronized (this) {
            if (!mIsCapturing) {
                return;
            }
            mProcessedNum ++;
            sum[0] = mProcessedNum;
            mLenovoPanoramaSelfie.imageStitchingYUV(data,width,height,m_direction);
        }
    }

    public int getImageStitchingStatus(){
        return mLenovoPanoramaSelfie.getImageStitchingStatus();
    }

    public void finishWithTwoPictures(int width, int height) {
        synchronized (this) {
            mLenovoPanoramaSelfie.finishWithTwoPictures(width, height);
        }
    }
    public void abnormalFinish(int width) {
        synchronized (this) {
            mLenovoPanoramaSelfie.abnormalFinish(width);
        }
    }

    /**
     * Because this runs under the lock, a stitch call waiting on it then sees capturing off and
     * returns without counting.
     */
    public void resetStitchingStatus() {
        synchronized (this) {
            mIsCapturing = false;
            mLenovoPanoramaSelfie.resetStitchingStatus();
        }
    }


    public void Yuv2Bitmap(byte[] data, int []buffer,Bitmap bitmap){
        mLenovoPanoramaSelfie.yuv2Bitmap(data,buffer,bitmap);
    }

    /**
     * With 0 frames stitched, nothing is saved and false is returned. With 1,
     * abnormalFinish(width) runs first, re-entering the same lock, and then the JPEG is saved.
     * With 5, it saves directly. The counters are zeroed in every case, but the capturing flag is
     * left alone.
     */
    public boolean saveJpeg(FileDescriptor fd,int width  ) {
        if(Util.DEBUG){
            Log.d(TAG, String.format("saveJpeg mProcessedNum = %d", mProcessedNum));
        }
        synchronized (this) {
            boolean finished = false;
            if (mProcessedNum > 0) {
                if(mProcessedNum == 1){
                    abnormalFinish(width);
                }
                mLenovoPanoramaSelfie.saveOutputJpeg(fd);
                finished = true;
            }
            mProcessedNum = 0;
            mRequestNum = 0;
            return finished;
        }
    }

    public void addRequestNum(){
        mRequestNum ++;
    }

    public int getRequestNum() {
        return mRequestNum;
    }

    public int getProcessedNum(){
        return mProcessedNum;
    }

    /**
     * Dropping the buffer makes the next getByteArray allocate a fresh one; the capturing flag is
     * not touched.
     */
    public void cleanup() {
        mOutputPreviewData = null;
        mProcessedNum = 0;
        mRequestNum = 0;
    }

}
