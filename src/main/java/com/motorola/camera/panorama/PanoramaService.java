/*
 * Runs every panorama operation on one background thread. Each public static method wraps its
 * arguments in a callable task and posts it to a handler bound to that thread, so tasks run one at
 * a time in the order they were posted and never on the caller's thread. The single instance, its
 * thread and its handler are created on first use through a lazily loaded holder. Cancellation is
 * signalled by setting a flag on the worker thread object under its lock, rather than by removing
 * queued tasks.
 */
package com.motorola.camera.panorama;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.modes.PanoramaMode;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.states.runnables.WideSelfieProcessPreviewRunnable;
import com.motorola.camera.panorama.lenovo.WideSelfieImageData;

public class PanoramaService {
    private static final String TAG = "PanoramaService";

    /**
     * Assigned once in the constructor and volatile, so callers on any thread see the handler once
     * the instance is published.
     */
    private volatile Handler mServiceHandler;
    private static final int DEFAULT_MSG_TYPE = 1;

    private static PanoramaService getInstance() {
        return LazyLoader.INSTANCE;
    }

    private PanoramaService() {
        HandlerThread handlerThread = new PanoHandlerThread(TAG);
        handlerThread.start();
        Looper workerLooper = handlerThread.getLooper();

        // The callback runs each posted task on the worker looper; returning true marks the
        // message handled, so the handler's default handleMessage is not invoked.
        mServiceHandler = new Handler(workerLooper, new Handler.Callback() {
            @SuppressWarnings({
                "unchecked", "rawtypes"
            })
            @Override
            public boolean handleMessage(Message msg) {
                PanoCallable task = (PanoCallable) msg.obj;
                task.run();
                return true;
            }
        });
    }

    public static void init(PanoCameraInfo info, PanoListener listener) {
        PanoInitCallable pic = new PanoInitCallable(info, listener);
        getInstance().addCallable(pic);
    }

    public static void capture(PreviewSize previewSize, PanoCaptureListener listener) {
        PanoCaptureCallable pcc = new PanoCaptureCallable(previewSize, listener);
        getInstance().addCallable(pcc);
    }

    public static void stopCapture(PanoListener listener) {
        PanoStopCaptureCallable psscc = new PanoStopCaptureCallable(listener);
        getInstance().addCallable(psscc);
    }

    public static void cleanup(final PanoListener listener) {
        PanoCleanupCallable pcc = new PanoCleanupCallable(listener);
        getInstance().addCallable(pcc);
    }

    public static void saveImage(ImageCaptureRecord record, PanoSaveListener listener) {
        PanoSaveCallable psc = new PanoSaveCallable(record, listener);
        getInstance().addCallable(psc);
    }

    public static void cancelProgress() {
        if (Util.DEBUG) Log.d(TAG, "cancelProgress"); //$NON-NLS-1$
        PanoramaService service = PanoramaService.getInstance();
        // The cast holds because the constructor started a PanoHandlerThread, and getLooper waits
        // until that thread's looper is ready.
        PanoHandlerThread p = (PanoHandlerThread) service.mServiceHandler.getLooper().getThread();

        synchronized (p.mLock) {
            p.mCancelCapture = true;
        }
    }

    // This process is for Front Pano
    public static void processFrame(
            PanoAttachImage touchPos, PanoListener listener,
            PanoramaMode.PanoSelfieCaptureListener captureListener) {
        PanoProcessFramesCallable ppfc = new PanoProcessFramesCallable(touchPos, listener);
        getInstance().addCallable(ppfc);
    }

    // this process is for Front Pano in Preview
    public static void processFrame(WideSelfieImageData imageData, PanoListener listener) {
        // The preview runnable is queued like any callable, so a preview frame waits behind any
        // save or stitching task already posted.
        WideSelfieProcessPreviewRunnable wspps = new WideSelfieProcessPreviewRunnable(imageData,
                listener);
        getInstance().addCallable(wspps);

    }

    // this process is for Front Pano in Capture
    public static void processStillFrame(WideSelfieImageData data, PanoListener listener,
            PanoramaMode.WideSelfieCaptureListener captureListener) {
        WideSelfieStitchImageCallable wssic = new WideSelfieStitchImageCallable(data, listener,
                captureListener);
        getInstance().addCallable(wssic);

    }

    @SuppressWarnings({
            "rawtypes", "unchecked"
    })
    private void addCallable(PanoCallable callable) {
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(DEFAULT_MSG_TYPE,
                callable));
    }

    private static final class LazyLoader {
        /**
         * Created on first access to this holder; the JVM's class initialization makes that happen
         * once, even with concurrent callers.
         */
        private static final PanoramaService INSTANCE = new PanoramaService();

        private LazyLoader() {}
    }

    /**
     * Keeps the cancel flag and its lock on the worker thread itself, so cancelProgress can reach
     * them through the handler's looper.
     */
    static final class PanoHandlerThread extends HandlerThread {
        final Object mLock;
        boolean mCancelCapture;

        public PanoHandlerThread(String name) {
            super(name);
            mCancelCapture = false;
            mLock = new Object();
        }
    }
}
