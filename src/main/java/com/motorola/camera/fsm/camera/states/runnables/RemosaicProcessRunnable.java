/*
 * Runs remosaic on the raw capture held by ImageCaptureManager on a new background thread, so the
 * state machine's run returns at once. The worker gathers the line count and analog gain from
 * custom result keys, the crosstalk blob from camera characteristics, and the color correction
 * gains from the capture result. It then drives the native Mcf sequence: init with the frame size,
 * gain map generation, parameter setup, processing and deinit. The output overwrites the raw image
 * buffer in place. After that, QCFA_REMOSAIC_FINISHED is set and QCFA_REMOSAIC_PROCESS_COMPLETE is
 * triggered from the worker thread.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.RggbChannelVector;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.saving.CaptureHolder;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.ImageReaderWrapper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class RemosaicProcessRunnable extends CameraRunnable {
    private static final String TAG = RemosaicProcessRunnable.class.getSimpleName();

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        super.run(fromState, fsmContext, obj);
        // Processing happens off the calling thread, and the completion trigger is sent later from
        // the worker.
        new Thread(mRunnable).start();
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (Util.DEBUG) {
                Log.d(TAG, "remosaic process start");
            }

            CaptureHolder captureHolder = ImageCaptureManager.getRawCaptureHolder();

            final Integer lineCount =
                    CustomKeyHelper.LINECOUNT_KEY.getValue(captureHolder.mCameraId, captureHolder.mResult);

            final Float analogGain = CustomKeyHelper.ANALOG_GAIN_KEY
                    .getValue(captureHolder.mCameraId, captureHolder.mResult);

            final byte[] xtalk =
                    SettingsManager.getCameraCharacteristic(CustomKeyHelper.CONTROL_XTALK_DATA_BLOB_CHAR_KEY);

            final RggbChannelVector digitalGain = captureHolder.mResult.get(CaptureResult.COLOR_CORRECTION_GAINS);

            if (Util.DEBUG) {
                Log.d(TAG, "line_count=" + lineCount
                        + " analog_gain=" + analogGain
                        + " " + digitalGain.toString()
                        + " xtalk=" + (xtalk == null ? "null" : Arrays.toString(xtalk))
                        + " size=" + (xtalk == null ? 0 : xtalk.length));
            }

            final ImageReaderWrapper.ImageWrapper imageWrapper = captureHolder.mRawImage;
            final ByteBuffer byteBuffer = imageWrapper.getPlanes()[0].getBuffer();
            final int width = imageWrapper.getWidth();
            final int height = imageWrapper.getHeight();

            // The native calls run in this fixed order, with deinit last after the output has been
            // copied back.
            Mcf.remosaic_init(width, height);

            Mcf.remosaic_gainmap_gen(xtalk);

            // Gains are passed blue, green-even, green-odd, red, which reverses the red-first
            // layout of RggbChannelVector.
            Mcf.remosaic_process_param_set(
                    digitalGain.getBlue(),
                    digitalGain.getGreenEven(),
                    digitalGain.getGreenOdd(),
                    digitalGain.getRed(),
                    analogGain,
                    lineCount);

            // processed raw data is written back into the image buffer
            final byte[] dst = new byte[width * height * 2];
            // dst holds two bytes per pixel; for example, a 4000x3000 frame needs 24,000,000
            // bytes.
            Mcf.remosaic_process(byteBuffer, dst, width, height);
            // put writes from the buffer's current position. The position is then reset to 0 so
            // later readers start at the first byte.
            byteBuffer.put(dst);
            ((Buffer) byteBuffer).position(0);

            Mcf.remosaic_deinit();

            // The flag is set before the trigger so that handlers of the trigger already see it.
            SettingsManager.set(SettingsManager.QCFA_REMOSAIC_FINISHED, true);
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.QCFA_REMOSAIC_PROCESS_COMPLETE));

            if (Util.DEBUG) {
                Log.d(TAG, "remosaic process end");
            }
        }
    };
}
