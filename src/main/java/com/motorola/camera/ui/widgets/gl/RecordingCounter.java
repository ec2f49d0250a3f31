/*
 * Shows a recording timer on the GL overlay, with a record indicator beside it and, in timelapse
 * mode, a real-time counter and an "NX" speed label at the screen edges. It also shows a seconds
 * countdown during a long-exposure single shot. stateChanged reacts to camera state events: it
 * resets and places the textures, fades them in, and starts an UpdateCounterRunnable that reposts
 * itself on mHandler under COUNTER_TOKEN. Pausing stops the ticks and blinks the counter, and
 * stopping cancels the ticks before the textures fade out. onPreDraw advances the animations kept
 * in mAnimationTracker, and texture work is guarded by this object's monitor.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.RecordingTime;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraInit;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.ProPhotoStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.SequenceAnimation;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Collection;
import java.util.Locale;

import static com.motorola.camera.fsm.camera.states.SingleShotStates.SS_CAPTURE_KEY;
import static com.motorola.camera.fsm.camera.states.modes.VideoStates.VIDEO_CAPTURING_KEY;
import static com.motorola.camera.fsm.camera.states.modes.VideoStates.VIDEO_PAUSING_KEY;
import static com.motorola.camera.fsm.camera.states.modes.VideoStates.VIDEO_RESUMING_KEY;
import static com.motorola.camera.fsm.camera.states.modes.VideoStates.VIDEO_START_CAPTURE_KEY;
import static com.motorola.camera.fsm.camera.states.modes.VideoStates.VIDEO_STOP_CAPTURE_KEY;
import static com.motorola.camera.ui.widgets.gl.animations.Animation.RepeatMode.RESTART;

public class RecordingCounter extends iGlComponent {

    /**
     * Number of counter ticks counted down before the screen is dimmed when isMod360 holds;
     * outside pro family mode ticks are about a second apart, so dimming comes at the 121st tick,
     * roughly two minutes in.
     */
    private static final int DIM_TIMEOUT = 120;
    private static final String TAG = RecordingCounter.class.getSimpleName();

    /**
     * Durations in milliseconds: 800 out plus 200 in make one 1000 ms blink while paused, and 300
     * is used by both the show and hide fades.
     */
    private static final long FADE_IN_DURATION = 200;
    private static final long FADE_OUT_DURATION = 800;
    private static final long FADE_DURATION = 300;

    /**
     * Keys under which animations are registered in mAnimationTracker, so a single one such as the
     * pause blink can be cancelled by itself.
     */
    private static final int HIDE_ANIM = 1;
    private static final int SHOW_ANIM = 2;
    private static final int PAUSE_ANIM = 3;

    /** Marks the counter's own posts on mHandler, so stopCounter removes only those. */
    private static final Object COUNTER_TOKEN = new Object();

    /**
     * Distance in dp subtracted from the surface offset to place the counter vertically in pro
     * family mode at orientations 0 and 180.
     */
    private static final float TIME_PADDING = 220.0f;
    private static final float TEXT_SIZE = 24.0f;
    private static final float TEXT_LARGE_SIZE = 48.0f;
    private static final float INDICATOR_PADDING = 4f;
    private static final float INDICATOR_PADDING_CLI = 12f;
    private static final float TIMELAPSE_SIZE = 16f;

    private ResourceTexture mIndicator;
    private TextTexture mCounter;
    private TextTexture mTimelapseCounter;
    private TextTexture mTimelapseSpeed;
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    /**
     * Scratch buffer reused by every DateUtils.formatElapsedTime call, so each formatted string
     * must be used before the next format call.
     */
    private StringBuilder mCounterString = new StringBuilder();
    private float mDensity;
    /**
     * Dimming state: whether brightness is currently zero, the level to restore, and the ticks
     * left before dimming.
     */
    private boolean mDimmed;
    private float mStoredBrightness;
    private int mCountdownToDim;

    protected RecordingCounter(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        // Density is read once here and scales every dp distance used for outlines and positions.
        mDensity = mRenderer.getSurfaceDensity();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        // Each text starts as a single space; resetCounter at the end of this method puts in the
        // real zero time.
        mCounter = new TextTexture(mRenderer, " ", TEXT_SIZE, Color.WHITE, 0);
        mTimelapseCounter = new TextTexture(mRenderer, " ", TIMELAPSE_SIZE, Color.WHITE, 0);
        mTimelapseSpeed = new TextTexture(mRenderer, " ", TIMELAPSE_SIZE, Color.WHITE, 0);
        // The indicator resource depends on whether the current display is the CLI display, which
        // also changes the indicator padding used in getCounterPosition.
        mIndicator = new ResourceTexture(mRenderer, SettingsHelper.isCurrentDisplayCli() ?
                R.xml.recording_indicator_cli : R.xml.recording_indicator);

        mCounter.loadTexture();
        mCounter.setVisibility(false);
        mCounter.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mCounter.setOutline(mDensity * 1f, LayoutManager.OUTLINE_COLOR);
        mCounter.setVerticalCenter(true);
        mCounter.setDisplayOrientation(mOrientation);
        mCounter.setPreRotation(mOrientation, 0f, 0f, 1f);

        mTimelapseCounter.loadTexture();
        mTimelapseCounter.setVisibility(false);
        mTimelapseCounter.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mTimelapseCounter.setOutline(mDensity * 1f, LayoutManager.OUTLINE_COLOR);
        mTimelapseCounter.setVerticalCenter(true);
        mTimelapseCounter.setDisplayOrientation(mOrientation);
        mTimelapseCounter.setPreRotation(mOrientation, 0f, 0f, 1f);

        mTimelapseSpeed.loadTexture();
        mTimelapseSpeed.setVisibility(false);
        mTimelapseSpeed.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mTimelapseSpeed.setOutline(mDensity * 1f, LayoutManager.OUTLINE_COLOR);
        mTimelapseSpeed.setVerticalCenter(true);
        mTimelapseSpeed.setDisplayOrientation(mOrientation);
        mTimelapseSpeed.setPreRotation(mOrientation, 0f, 0f, 1f);

        mIndicator.loadTexture();
        mIndicator.setVisibility(false);

        // Called after the textures exist; stateChanged calls made before loading skip null
        // textures, so the text is set here instead.
        resetCounter();
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Nothing to release if the textures were never initialized.
        if (!isTexInitialized()) {
            return;
        }

        mCounter.unloadTexture();
        mTimelapseCounter.unloadTexture();
        mTimelapseSpeed.unloadTexture();
        mIndicator.unloadTexture();
    }

    @Override
    public boolean onPreDraw(float[] view, float[] model, float[] projection) {

        // Animations advance before drawing; returning the counter's visibility lets the component
        // skip drawing once the hide fade has set it invisible.
        mAnimationTracker.animationUpdate(view);
        return mCounter.mVisible;
    }

    @Override
    public synchronized void onDraw(float[] view, float[] model, float[] projection) {

        mCounter.draw(view, projection);
        mTimelapseCounter.draw(view, projection);
        mTimelapseSpeed.draw(view, projection);
        mIndicator.draw(view, projection);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize previewSurfaceSize, PreviewSize canvasSize) {
        // Positions depend on mViewSize and the renderer's Y offset, so they are recomputed
        // whenever the surface changes.
        mCounter.setPostTranslation(getCounterPosition(false));
        mIndicator.setPostTranslation(getCounterPosition(true));
        if (SettingsHelper.isTimelapseMode()) {
            mTimelapseCounter.setPostTranslation(getTimelapseCounterPosition(false));
            mTimelapseSpeed.setPostTranslation(getTimelapseCounterPosition(true));
        }
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // Listens for app closing, camera init, the pro photo idle state, each video capture state
        // and single shot capture.
        return new StateKeyCollectionBuilder().
                add(StateHelper.getAppClosingKeys()).
                add(CameraInit.INIT_KEY, ProPhotoStates.PRO_PHOTO_IDLE_KEY, VIDEO_CAPTURING_KEY,
                        VIDEO_PAUSING_KEY, VIDEO_RESUMING_KEY, VIDEO_START_CAPTURE_KEY,
                        VIDEO_STOP_CAPTURE_KEY, SS_CAPTURE_KEY).build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // An else-if chain: each event is handled only by the first matching branch, so the order
        // of these checks decides which reaction wins.
        if (event.isExiting(CameraInit.INIT_KEY)) {
            resetCounter();
        } else if (StateHelper.isEnteringAppClosing(event)) {
            // Brightness is restored before the ticks are stopped, since no later tick would undo
            // a zero brightness.
            if (mDimmed) {
                restoreBrightness();
            }
            stopCounter();
            if (mCounter != null) {
                mCounter.setVisibility(false);
            }
            if (mTimelapseCounter != null) {
                mTimelapseCounter.setVisibility(false);
            }
            if (mTimelapseSpeed != null) {
                mTimelapseSpeed.setVisibility(false);
            }
            // Posted so a frame is rendered that no longer shows the hidden textures.
            mHandler.post(mRenderer::requestRenderSurface);
        } else if (event.isEntering(VIDEO_START_CAPTURE_KEY)) {
            // Text size changes the counter's layout size, so the position is recomputed after it;
            // the ticks do not start until VIDEO_CAPTURING_KEY is entered.
            mCounter.setTextSize(TEXT_SIZE);
            mCounter.setPostTranslation(getCounterPosition(false));
            if (SettingsHelper.isTimelapseMode()) {
                mTimelapseCounter.setPostTranslation(getTimelapseCounterPosition(false));
                mTimelapseSpeed.setPostTranslation(getTimelapseCounterPosition(true));
            }
            resetCounter();

            animateShow();
        } else if (event.isEntering(SS_CAPTURE_KEY)) {
            // Long exposure countdown: the exposure setting is in nanoseconds and integer division
            // turns it into whole seconds, e.g. 5000000000 gives 5 and 2500000000 gives 2.
            if (SettingsHelper.shouldShowLongExposureProcess()) {
                mCounter.setTextSize(TEXT_LARGE_SIZE);
                mCounter.setPostTranslation(getCounterPosition(false));
                resetCounter();

                animateShow();
                RecordingTime time = new RecordingTime();
                final Long exposureTime = SettingsManager.get(SettingsManager.EXPOSURE_TIME).getValue();
                time.setStartTime(SystemClock.elapsedRealtime());
                time.setMaxTime(exposureTime / 1000000000);
                startCounter(time);
            }
        } else if (event.isExiting(SS_CAPTURE_KEY)) {
            // Only hides if the long-exposure branch actually showed the counter on entry.
            if (mCounter.isVisible()) {
                animateHide();
                stopCounter();
            }
        } else if (event.isEntering(VIDEO_CAPTURING_KEY)) {
            // Ticks measure time from the capture's own RecordingTime, so elapsed time excludes
            // its recorded pause duration.
            startCounter(event.getContext().getCapturedVideoData().getRecordingTime());
        } else if (event.isEntering(VIDEO_STOP_CAPTURE_KEY)) {

            // Stop cancels the blink and the ticks here; the fade-out waits until the stop state
            // is exited.
            if(mDimmed) {
                restoreBrightness();
            }

            mAnimationTracker.cancelAnimation(PAUSE_ANIM);
            stopCounter();
        } else if (event.isExiting(VIDEO_STOP_CAPTURE_KEY)) {
            animateHide();
        } else if (event.isEntering(VIDEO_PAUSING_KEY)) {

            // On pause the ticks stop so the shown time freezes, the counter starts blinking and
            // the indicator is hidden.
            if(mDimmed) {
                restoreBrightness();
            }

            stopCounter();
            animatePause();
            mAnimationTracker.cancelAnimation(SHOW_ANIM);
            mIndicator.setVisibility(false);
        } else if (event.isEntering(VIDEO_RESUMING_KEY)) {
            // This sets it to show while resuming.
            mIndicator.setVisibility(true);
            // Only the blink is cancelled here; ticks restart when VIDEO_CAPTURING_KEY is entered
            // again.
            mAnimationTracker.cancelAnimation(PAUSE_ANIM);
        }
    }

    private synchronized void stopCounter() {
        // Removes only the counter's ticks. A brightness restore posted before this call still
        // runs.
        mHandler.removeCallbacksAndMessages(COUNTER_TOKEN);
    }

    /**
     * Resets the dim countdown and posts the first tick with no delay, tagged so stopCounter can
     * remove it.
     */
    private void startCounter(RecordingTime time) {
        mCountdownToDim = DIM_TIMEOUT;
        mHandler.postDelayed(new UpdateCounterRunnable(time), COUNTER_TOKEN, 0);
    }

    /** Runnable so we can post to the mHandler with 1000ms delay to run this again and again */
    private class UpdateCounterRunnable implements Runnable {
        private final RecordingTime mTime;

        public UpdateCounterRunnable(RecordingTime time) {
            // The runnable keeps its own RecordingTime built from the one passed in and reads
            // start, pause and max times only from it.
            mTime = new RecordingTime(time);
        }

        @Override
        public void run() {
            // Elapsed ms is now minus start minus paused time, e.g. start 10000, now 75500, paused
            // 3000 gives 62500, shown as 01:02.
            final long timeElapsed =
                SystemClock.elapsedRealtime() - mTime.getStartTime() - mTime.getPauseDuration();
            String strTime =
                DateUtils.formatElapsedTime(mCounterString, timeElapsed / 1000);
            // In timelapse the main counter shows the length of the resulting video and the side
            // counter shows real elapsed time.
            if (SettingsHelper.isTimelapseMode()) {
                if (mCounter != null) {
                    mCounter.setText(getTimelapseString(timeElapsed / 1000));
                }
                if (mTimelapseCounter != null) {
                    mTimelapseCounter.setText(strTime);
                }
            } else {
                if (SettingsHelper.isProFamilyMode()) {
                    // Remaining time in whole seconds, scaled to ms; adding 100 rounds up readings
                    // within 100 ms of a second, e.g. max 5, elapsed 1950 gives (2050)/1000 = 2,
                    // so 3000 and 00:03. This path returns early, so it never dims and reposts
                    // every 110 ms, because remainingTime is a multiple of 1000.
                    final long remainingTime = (mTime.getMaxTime() -
                          (timeElapsed + 100) / 1000) * 1000;
                    strTime = DateUtils.formatElapsedTime(mCounterString, Math.max(remainingTime,
                          0) / 1000);
                    mCounter.setText(strTime);
                    // This ensures that UI update happens at the edge of 100ms clock
                    mHandler.postDelayed(this, COUNTER_TOKEN, 100 - (remainingTime % 100) + 10);
                    return;
                } else if (mCounter != null) {
                    mCounter.setText(strTime);
                }
            }

            // Dimming: each tick counts down and, once the count is spent while not dimmed, stores
            // the brightness, sets it to zero and refills the count; while dimmed the count only
            // decreases. The repost delay lands just past the next second, e.g. elapsed 62500
            // gives 510 ms.
            if (SettingsHelper.isMod360()) {
                if (mDimmed || mCountdownToDim > 0) {
                    mCountdownToDim--;
                } else {
                    // Saved before zeroing so restoreBrightness can put back the user's level.
                    mStoredBrightness = mRenderer.getScreenBrightness();
                    if (Util.DEBUG) Log.d(TAG, "Setting screen brightness from "
                            + mStoredBrightness + " to zero");
                    mRenderer.setScreenBrightness(0f);
                    mDimmed = true;
                    mCountdownToDim = DIM_TIMEOUT;
                }
            }

            // Run again just past the next whole second
            mHandler.postDelayed(this, COUNTER_TOKEN, 1000 - (timeElapsed % 1000) + 10);
        }
    }

    private String getTimelapseString(long timeElapsed) {
        // Speed factor is 30 divided by the timelapse setting, truncated; e.g. a setting of 0.5
        // gives 60, so 120 real seconds show as 00:02.
        int speed = (int) (30 / (Float) (SettingsManager.get(SettingsManager.VIDEO_TIMELAPSE).getValue()));
        return DateUtils.formatElapsedTime(mCounterString, timeElapsed / speed);
    }

    private String getTimelapseSpeedString() {
        int speed = (int) (30 / (Float) (SettingsManager.get(SettingsManager.VIDEO_TIMELAPSE).getValue()));
        // Locale.US keeps the digits in ASCII, e.g. speed 60 gives "60X".
        return String.format(Locale.US, "%dX", speed);
    }

    /**
     * Starts from the main counter position and moves it 40 dp in from one edge of the view width:
     * the speed label (indicator true) toward negative x at orientation 0, the counter toward
     * positive. E.g. width 1080 at density 3 gives ±420. Orientations other than the four listed
     * keep the main position.
     */
    private Vector3F getTimelapseCounterPosition(boolean indicator) {
        Vector3F position = getCounterPosition(false);
        float padding = indicator ? -mViewSize.width / 2f + 40 * mDensity :
                mViewSize.width / 2f - 40 * mDensity;
        switch (mOrientation) {
            case 0:
                position.x = padding;
                break;
            case 90:
                position.y += padding;
                break;
            case 180:
                position.x = -padding;
                break;
            case 270:
                position.y -= padding;
                break;
        }
        return position;
    }

    private synchronized void resetCounter() {
        // Ticks are stopped first so a pending tick cannot overwrite the zero time set below.
        stopCounter();
        String strTime = DateUtils.formatElapsedTime(mCounterString, 0L);
        if (SettingsHelper.isTimelapseMode()) {
            if (mCounter != null) {
                mCounter.setText(getTimelapseString(0L));
            }
            if (mTimelapseCounter != null) {
                mTimelapseCounter.setText(strTime);
            }
            if (mTimelapseSpeed != null) {
                mTimelapseSpeed.setText(getTimelapseSpeedString());
            }
        } else {
            if (mCounter != null) {
                mCounter.setText(strTime);
            }
        }
    }

    private Vector3F getCounterPosition(boolean indicator) {
        Vector3F position = new Vector3F();

        // Depends on mCounter's current layout size, so the text size must be set before this is
        // called, as stateChanged does.
        final float halfCounterHeight = mCounter.getLayoutSize().y / 2;
        final float halfCounterWidth = mCounter.getLayoutSize().x / 2;

        // Pro family mode ignores the indicator flag, so counter and indicator get the same
        // position; the indicator is left hidden there by animateShow.
        if (SettingsHelper.isProFamilyMode()) {
            final float surfaceYOffset = mRenderer.getYOffsetIfNotWideScreen();
            if (mOrientation == 0 || mOrientation == 180) {
                position.set(0,
                        surfaceYOffset - TIME_PADDING * mDensity + halfCounterHeight, 0);
            } else {
                position.x = -mViewSize.width / 2f + 24 * mDensity;
                position.y = surfaceYOffset;
            }
        } else {
            final float indicatorPadding = SettingsHelper.isCurrentDisplayCli() ? INDICATOR_PADDING_CLI
                  : INDICATOR_PADDING;

            switch (mOrientation) {
                case 0:
                    // Indicator sits beside the counter at half the counter width plus half the
                    // indicator width plus padding, e.g. widths 120 and 30 with 4 dp at density 3
                    // give x = -(60 + 15 + 12) = -87.
                    position.x = indicator ? -halfCounterWidth - mIndicator.getLayoutSize().x / 2
                            - indicatorPadding * mDensity
                            : 0f;
                    position.y = -mViewSize.height / 2f + LayoutManager.getModeSliderY() * mDensity;
                    break;

                case 90:
                    position.x = mViewSize.width / 2f - 24 * mDensity;
                    // At 90 and 270 the counter is 24 dp from a side edge and the indicator is
                    // offset along y instead, in opposite directions for the two orientations.
                    position.y = indicator ? mRenderer.getYOffsetIfNotWideScreen()
                            - halfCounterWidth - mIndicator.getLayoutSize().x / 2
                            - indicatorPadding * mDensity
                            : mRenderer.getYOffsetIfNotWideScreen();
                    break;

                case 180:
                    position.x = indicator ? halfCounterWidth + mIndicator.getLayoutSize().x / 2 +
                            indicatorPadding * mDensity : 0;
                    position.y = -mViewSize.height / 2f + LayoutManager.getModeSliderY() * mDensity;
                    break;

                case 270:
                    position.x = -mViewSize.width / 2f + 24 * mDensity;
                    position.y = indicator ? mRenderer.getYOffsetIfNotWideScreen() + halfCounterWidth
                            + mIndicator.getLayoutSize().x / 2 + indicatorPadding * mDensity
                            : mRenderer.getYOffsetIfNotWideScreen();
                    break;
            }
        }

        return position;
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {

        // Any UI event restores a dimmed screen; the method returns false in every case.
        if(mDimmed) {
            restoreBrightness();
        }

        return false;
    }

    private synchronized void animateShow() {
        // Any running animation, including a hide or pause blink, is cancelled so the fade-in
        // starts from a known state.
        mAnimationTracker.cancelAnimations();
        Texture[] textures = new Texture[] { mCounter, mIndicator };

        // Orientation and position are refreshed at show time so the textures match the current
        // device rotation.
        mCounter.setDisplayOrientation(mOrientation);
        mCounter.setPreRotation(mOrientation, 0f, 0f, 1f);
        mCounter.setPostTranslation(getCounterPosition(false));

        mIndicator.setDisplayOrientation(mOrientation);
        mIndicator.setPreRotation(mOrientation, 0f, 0f, 1f);
        mIndicator.setPostTranslation(getCounterPosition(true));

        if (SettingsHelper.isTimelapseMode()) {
            mTimelapseCounter.setDisplayOrientation(mOrientation);
            mTimelapseCounter.setPreRotation(mOrientation, 0f, 0f, 1f);
            mTimelapseCounter.setPostTranslation(getTimelapseCounterPosition(false));

            mTimelapseSpeed.setDisplayOrientation(mOrientation);
            mTimelapseSpeed.setPreRotation(mOrientation, 0f, 0f, 1f);
            mTimelapseSpeed.setPostTranslation(getTimelapseCounterPosition(true));

            textures = new Texture[] { mCounter, mIndicator, mTimelapseCounter, mTimelapseSpeed };
        }

        FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Rendering runs continuously only for the fade and returns to on-demand rendering
                // when it ends.
                mRenderer.requestRenderContinuously(RecordingCounter.this);
                mCounter.setVisibility(true);
                // The indicator is never made visible in pro family mode.
                if (!SettingsHelper.isProFamilyMode()) {
                    mIndicator.setVisibility(true);
                }
                if (SettingsHelper.isTimelapseMode()) {
                    mTimelapseCounter.setVisibility(true);
                    mTimelapseSpeed.setVisibility(true);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(RecordingCounter.this);
            }
        }, FADE_DURATION, 0f, 1f, RESTART, 0);
        animation.startAnimation(textures, mOrientation);

        mAnimationTracker.addAnimation(animation, SHOW_ANIM);
    }

    private synchronized void animateHide() {
        // Visibility is cleared only in onAnimationEnd so the fade to zero alpha can be seen.
        mAnimationTracker.cancelAnimations();
        FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(RecordingCounter.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(RecordingCounter.this);
                mCounter.setVisibility(false);
                mIndicator.setVisibility(false);
                if (SettingsHelper.isTimelapseMode()) {
                    mTimelapseCounter.setVisibility(false);
                    mTimelapseSpeed.setVisibility(false);
                }
            }
        }, FADE_DURATION, 1f, 0f, RESTART, 0);

        Texture[] textures = new Texture[] { mCounter, mIndicator };
        if (SettingsHelper.isTimelapseMode()) {
            textures = new Texture[]{ mCounter, mIndicator, mTimelapseCounter, mTimelapseSpeed };
        }
        animation.startAnimation(textures, mOrientation);

        mAnimationTracker.addAnimation(animation, HIDE_ANIM);
    }

    private synchronized void animatePause() {
        // A repeat count of -1 is passed to the sequence, and only mCounter is animated: 800 ms
        // fade out followed by 200 ms fade in.
        mAnimationTracker.cancelAnimations();

        FadeAnimation fadeOut = new FadeAnimation(null, FADE_OUT_DURATION, 1f, 0f, RESTART, 0);

        FadeAnimation fadeIn = new FadeAnimation(null, FADE_IN_DURATION, 0f, 1f, RESTART, 0);

        SequenceAnimation animation = new SequenceAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mCounter.setVisibility(true);
                mRenderer.requestRenderContinuously(RecordingCounter.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Alpha is forced back to 1 at the end so the counter is not left partly faded.
                mCounter.setAlpha(1f);
                mRenderer.requestRenderWhenDirty(RecordingCounter.this);
            }
        }, -1);

        animation.addSequence(fadeOut);
        animation.addSequence(fadeIn);
        animation.startAnimation(mCounter, mOrientation);

        mAnimationTracker.addAnimation(animation, PAUSE_ANIM);
    }

    private void restoreBrightness(){
        // Brightness is only touched when isMod360 holds and the screen is dimmed. The restore is
        // posted without COUNTER_TOKEN and mDimmed is cleared only when that post runs, so several
        // calls before then each post a restore.
        if (SettingsHelper.isMod360() && mDimmed) {
            if (Util.DEBUG) Log.d(TAG, "Setting screen brightness to " + mStoredBrightness);
            mHandler.post(() -> {
                mRenderer.setScreenBrightness(mStoredBrightness);
                mDimmed = false;
                mCountdownToDim = DIM_TIMEOUT;
            });
        }
    }
}
