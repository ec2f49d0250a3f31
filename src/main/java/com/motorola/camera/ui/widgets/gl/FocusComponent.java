/*
 * Shows a spinning focus indicator at the touch-ROI position while a single-shot or multi-shot
 * focus lock is active. State changes do not start or stop the spin directly: sendFocus posts a
 * start or stop message to a Handler, and each post first removes any pending one, so only the
 * latest request runs. The Handler callback then runs the synchronized startAnimation or
 * stopAnimation, which share the lock with the draw and state callbacks. updateLocation, called as
 * an ROI location callback, moves the indicator.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;

import java.util.Arrays;
import java.util.Collection;

public class FocusComponent extends CaptureComponent implements TouchRoiComponent.RoiLocationCallback {
    private static final String TAG = FocusComponent.class.getSimpleName();

    private static final long FOCUS_ROTATION_DURATION = 750;
    /**
     * A lock that exits within 100 ms sends a stop that removes the pending start, so the
     * indicator never appears.
     */
    private static final long AUTO_FOCUS_ANIMATION_DELAY = 100; // in ms
    private static final float SCALE = 0.7f;
    /**
     * The message code and the animation-tracker slot use this same value.
     */
    private static final int ANIMATION_MSG = 1;

    private RotateAnimation mFocusRotation;
    private ResourceTexture mFocusTexture;
    /**
     * Built without a Looper, so the Handler posts to the looper of the thread that creates this
     * component; message.obj carries the boxed start flag from sendFocus.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if ((Boolean) message.obj) {
                startAnimation();
            } else {
                stopAnimation();
            }
            return true;
        }
    });

    public FocusComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        mFocusTexture = new ResourceTexture(mRenderer);
        mFocusTexture.setResource(42);
        mFocusTexture.loadTexture();
        mFocusTexture.setScale(SCALE, SCALE, 1);
        // Hidden until a focus lock starts the spin.
        mFocusTexture.setVisibility(false);

        AnimationCallbackAdapter callback = new AnimationCallbackAdapter();
        mFocusRotation = new RotateAnimation(callback, FOCUS_ROTATION_DURATION, 360, 270, Animation.RepeatMode.REVERSE, -1);
        // An S-curve centred on 0.5. Input 0.5 gives 0.5, input 0 gives about atan(-3.93) / 2.65 +
        // 0.5 = 0.0016, and input 1 gives about 0.9984, so the motion is slow near both ends and
        // fast in the middle.
        mFocusRotation.setInterpolator(new AccelerateDecelerateInterpolator() {

            @Override
            public float getInterpolation(float input) {
                return (float) (Math.atan((input - 0.5) * 2.5 * Math.PI) / 2.65f) + 0.5f;
            }
        });
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }

        mFocusTexture.unloadTexture();
    }

    @Override
    public @NonNull Collection getStatesToListenFor() {
        return Arrays.asList(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY,
                CameraModeSwitch.MODE_SET_REPEATING_KEY,
                ErrorState.ERROR_KEY,
                Main.CLOSE_KEY,
                MultiShotStates.MS_LOCK_FOCUS_KEY,
                SingleShotStates.SS_LOCK_FOCUS_KEY);
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        // This check is separate from the one below, so one change can send two requests; the
        // later sendFocus removes the earlier message.
        if (change.isExiting(SingleShotStates.SS_LOCK_FOCUS_KEY) ||
                change.isExiting(MultiShotStates.MS_LOCK_FOCUS_KEY) ||
                change.isReentering(SingleShotStates.SS_LOCK_FOCUS_KEY) ||
                change.isReentering(MultiShotStates.MS_LOCK_FOCUS_KEY)) {
            sendFocus(false, 0);
        }

        if (change.isEntering(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY) ||
                change.isEntering(Main.CLOSE_KEY) ||
                change.isEntering(ErrorState.ERROR_KEY)) {
            sendFocus(false, 0);
        } else if (change.isEntering(SingleShotStates.SS_LOCK_FOCUS_KEY) ||
                change.isEntering(MultiShotStates.MS_LOCK_FOCUS_KEY)) {
            sendFocus(true, AUTO_FOCUS_ANIMATION_DELAY);
        }
    }

    @Override
    public synchronized boolean onPreDraw(float[] projM, float[] viewM, float[] tempM) {
        super.onPreDraw(projM, viewM, tempM);

        // Reports the indicator's visibility, so there is something to draw only while it is
        // shown.
        return mFocusTexture.mVisible;
    }

    @Override
    public synchronized void onDraw(float[] projM, float[] viewM, float[] tempM) {
        mFocusTexture.draw(projM, tempM);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize) {
    }

    @Override
    public void updateLocation(PointF point) {
        // Location updates may come before loadTextures or with no point; both are ignored.
        if (point == null || mFocusTexture == null) {
            return;
        }

        mFocusTexture.setTranslation(point.x, point.y, 0);
    }

    private synchronized void startAnimation() {
        // Nothing is shown on cameras without auto focus or before the textures load.
        if (!SettingsHelper.isAutoFocusSupported() || !isTexInitialized()) {
            return;
        }

        // Stops first, so a repeated start resets the rotation rather than stacking a second run.
        stopAnimation();
        mFocusTexture.setVisibility(true);
        mFocusRotation.startAnimation(mFocusTexture, mOrientation);
        mAnimationTracker.addAnimation(mFocusRotation, ANIMATION_MSG);
        // Renders continuously while spinning; stopAnimation switches back to rendering when
        // dirty.
        mRenderer.requestRenderContinuously(this);
    }

    private synchronized void stopAnimation() {
        // May run before loadTextures, when the texture is still null.
        if (mFocusTexture != null) {
            mFocusTexture.setVisibility(false);
        }
        mAnimationTracker.cancelAnimation(ANIMATION_MSG);
        mRenderer.requestRenderWhenDirty(this);
    }

    private void sendFocus(final boolean start, long delay) {
        // Dropping the pending message makes the newest start or stop win; stops are sent with no
        // delay.
        mHandler.removeMessages(ANIMATION_MSG);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(ANIMATION_MSG, start), delay);
    }
}
