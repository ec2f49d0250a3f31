/*
 * Shows the process's PSS and USS in MB as yellow text. While onDebugFeatureChange(true) is in
 * effect, a background HandlerThread samples ActivityManager roughly once a second and writes the
 * strings into the Components enum. It then rebuilds the text and sets a dirty flag, which isDirty
 * reports once and clears. Samples are applied only between loadTexture and unloadTexture, because
 * both the handler and updateTexture check mLoaded under the instance lock.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.system.Os;
import android.text.Layout;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.text.DecimalFormat;

class MemoryTexture extends Texture {
    private static final String TAG = MemoryTexture.class.getSimpleName();
    private static final String EMPTY = "";
    private static final float TEXT_SIZE = 12;
    private static final float PADDING = 2;
    private static final long MEMORY_UPDATE_INTERVAL = 1000L;
    private static final int STAT_UPDATE = 1;
    private static final int PAUSE_STAT_UPDATE = 2;
    private static final String NEWLINE = "\n";
    private static final String PSS_ = "PSS ";
    private static final String USS_ = "USS ";
    private static final String _MB = " MB";
    private TextTexture mTexture;

    private boolean mLoaded, mDirty, mUpdating;
    private HandlerThread mMemoryUpdateThread;
    private Handler mMemoryHandler;
    /**
     * Two fixed decimals, so 153.6 shows as "153.60".
     */
    private final DecimalFormat mDecimalFormat = new DecimalFormat("###.00");

    MemoryTexture(iRenderer renderer) {
        super(renderer);
        mTexture = new TextTexture(mRenderer, EMPTY, TEXT_SIZE, Color.YELLOW, 0);
    }

    @Override
    public synchronized void loadTexture() {
        mTexture.loadTexture();
        mTexture.setVisibility(true);
        mTexture.setShadowLayer(1, 1, 1, Color.BLACK);
        final Point size = mRenderer.getSurfaceSize();
        // Wraps at a quarter of the surface width minus density-scaled padding; a 1080-wide
        // surface at density 3 gives 270 - 6 = 264.
        mTexture.setWordWrapWidth((int) ((size.x / 4.f) - (PADDING * mRenderer.getSurfaceDensity())));
        mTexture.setTextAlign(Layout.Alignment.ALIGN_OPPOSITE);
        mLoaded = true;
        updateTexture();
    }

    @Override
    public synchronized void unloadTexture() {
        // Repeated calls do nothing until loadTexture runs again.
        if (!mLoaded) return;
        mTexture.unloadTexture();
        if (mMemoryUpdateThread != null) {
            // quitSafely lets messages that are already due finish; dropping the references makes
            // the next enable start a fresh thread.
            mMemoryUpdateThread.quitSafely();
            mMemoryHandler = null;
            mMemoryUpdateThread = null;
        }
        mLoaded = false;
    }

    @Override
    protected synchronized void onDraw(float[] matrix, float[] projection) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, matrix);
        mTexture.draw(mMvpMatrix, projection);
    }

    @Override
    public PointF getLayoutSize() {
        return mTexture.getLayoutSize();
    }

    synchronized void onDebugFeatureChange(boolean visible) {
        if (Util.VERBOSE) Log.v(TAG, "onDebugFeatureChange");
        controlMemoryUpdateThread(visible);
        updateTexture();
    }

    /**
     * Reads and resets the flag in one locked step, so each sample is reported as dirty only once.
     */
    synchronized boolean isDirty() {
        boolean dirty = mDirty;
        mDirty = false;
        return dirty;
    }

    private synchronized void updateTexture() {
        if (!mLoaded) {
            return;
        }
        StringBuilder builder = new StringBuilder(128);
        // Builds "PSS x MB" + newline + "USS y MB"; before the first sample both values are empty.
        for (Components component : Components.values()) {
            builder.append(component.mValue);
            builder.append(component.mDelimiter);
        }
        mTexture.setText(builder.toString());
    }

    private void controlMemoryUpdateThread(boolean visible) {
        if (Util.DEBUG) Log.d(TAG, "controlMemoryUpdateThread:" + visible);
        // The handler checks mUpdating before rescheduling, so clearing it here stops the polling
        // loop.
        mUpdating = visible;
        if (visible) {
            if (mMemoryUpdateThread == null) {
                mMemoryUpdateThread = new HandlerThread(MemoryTexture.class.getSimpleName());
                mMemoryUpdateThread.start();
                mMemoryHandler = new Handler(mMemoryUpdateThread.getLooper(), mMemoryHandlerCallback);
            }
            // The first sample is taken right away instead of after a full interval.
            mMemoryHandler.sendEmptyMessage(STAT_UPDATE);
        } else {
            if (mMemoryHandler != null) {
                // Clearing mUpdating and removing the pending STAT_UPDATE ends the self-rescheduling
                // chain. PAUSE_STAT_UPDATE itself only logs.
                mMemoryHandler.removeMessages(STAT_UPDATE);
                mMemoryHandler.sendEmptyMessage(PAUSE_STAT_UPDATE);
            }
        }
    }

    private Handler.Callback mMemoryHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case STAT_UPDATE: {
                    final long enter = System.nanoTime();
                    ActivityManager manager = (ActivityManager) CameraApp.getInstance()
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    // Only this process's pid is queried, so the result holds a single entry.
                    Debug.MemoryInfo[] mem = manager.getProcessMemoryInfo(new int[]{Os.getpid()});
                    Debug.MemoryInfo debugInfo = mem[0];
                    // Debug.MemoryInfo reports kB; getDecimalFormat divides by 1000, so 153600 kB
                    // shows as "153.60 MB".
                    String pss = getDecimalFormat(debugInfo.dalvikPss + debugInfo.otherPss + debugInfo.nativePss);
                    String uss = getDecimalFormat(debugInfo.dalvikPrivateDirty + debugInfo.nativePrivateDirty + debugInfo.otherPrivateDirty);
                    if (Util.VERBOSE) {
                        Log.v(TAG, "PSS -> D:" + getDecimalFormat(debugInfo.dalvikPss) + " O:" + getDecimalFormat(debugInfo.otherPss) +
                                " N:" + getDecimalFormat(debugInfo.nativePss) +
                                "   " +
                                "USS -> D:" + getDecimalFormat(debugInfo.dalvikPrivateDirty) + " O:" + getDecimalFormat(debugInfo.otherPrivateDirty) +
                                " N:" + getDecimalFormat(debugInfo.nativePrivateDirty));
                    }
                    synchronized (MemoryTexture.this) {
                        // A sample that arrives after unload is dropped.
                        if (mLoaded) {
                            Components.PSS.mValue = PSS_ + pss;
                            Components.USS.mValue = USS_ + uss;
                            updateTexture();
                            mDirty = true;
                        }
                    }
                    long exit = System.nanoTime();
                    long time = (exit - enter) / 1000000L;
                    if (Util.VERBOSE) Log.v(TAG, "Get memory statistics (dur:" + time + ")");
                    synchronized (MemoryTexture.this) {
                        if (mUpdating && mMemoryHandler != null && !mMemoryHandler.hasMessages(STAT_UPDATE)) {
                            // The sampling time is subtracted to keep about one second between
                            // starts: 150 ms of work gives an 850 ms delay, floored at 0. The
                            // hasMessages check stops a second loop from starting when updates are
                            // re-enabled while one is pending.
                            mMemoryHandler.sendEmptyMessageDelayed(STAT_UPDATE, Math.max(MEMORY_UPDATE_INTERVAL - time, 0));
                        }
                    }
                    break;
                }
                case PAUSE_STAT_UPDATE:
                    if (Util.VERBOSE) Log.v(TAG, "PAUSE_STAT_UPDATE");
                    break;
            }
            return true;
        }
    };

    private String getDecimalFormat(float input) {
        return mDecimalFormat.format(input / 1000) + _MB;
    }

    /**
     * Enum fields are static, so every MemoryTexture instance shares the same PSS and USS strings.
     */
    private enum Components {
        PSS(NEWLINE), USS(EMPTY);
        String mValue = EMPTY;
        String mDelimiter;

        Components(String delimiter) {
            this.mDelimiter = delimiter;
        }
    }
}
