/*
 * Draws a row of four timelapse speed buttons as one GL group and turns taps on them into changes
 * of the VIDEO_TIMELAPSE setting. The outer texture creates the buttons and loads them. It spaces
 * them evenly around its own origin and forwards every draw, orientation, alpha, click-enable and
 * show/hide call to all four. Each button decides whether it is highlighted from the current
 * setting value rather than from touch state, so after a tap the whole row is refreshed through
 * updateButtonState. Touch events are passed down only while the row is not fully transparent, and
 * the first button that handles an event stops the rest from seeing it.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.Locale;

/**
 * This class draws the 4x, 8x, 16x, and 32x timelapse intervals
 * It also manages the touch input and resulting setting changes
 */
public class TimelapseTexture extends Texture
{
    // Constants ----------------------------------------------------------------------------------
    private static final int PRIMARY_COLOR = CameraApp.getInstance().getColor(R.color.app_theme);
    /**
     * Text size passed to both labels of every button.
     */
    private static final float FONT_SIZE = 14f;
    /**
     * Gap between neighbouring buttons before density scaling; setSubTexPosition halves it when
     * placing the buttons.
     */
    private static final float BUTTONS_INTERVAL = 24f;
    private static final String TAG = "TimelapseTexture";

    // Variables ----------------------------------------------------------------------------------
    private TimelapseButtonTexture m4xTex;
    private TimelapseButtonTexture m8xTex;
    private TimelapseButtonTexture m16xTex;
    private TimelapseButtonTexture m32xTex;

    private iGlComponent mGlComponent;
    /**
     * Set once loadTexture has run, so unloadTexture only releases button resources that were
     * loaded.
     */
    private boolean mLoaded;
    /**
     * Surface density read once at construction; it scales the label outline, the button gap and
     * the reported rect.
     */
    private float mDensity;

    /**
     * Timelapse texture constructor.
     *
     * @param glComponent glComponent that the buttons connect to
     */
    public TimelapseTexture(iRenderer renderer, iGlComponent glComponent) {
        super(renderer);
        mGlComponent = glComponent;
        mDensity = mRenderer.getSurfaceDensity();
        setupTextures();
    }

    /** {@inheritDoc} */
    @Override
    protected void onDraw(float[] mvpLocMatrix, float[] projMatrix) {
        // This matrix uses only the view matrix, and the model data.
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Combines this group's model matrix with the incoming matrix, so each button's own
        // post-translation from setSubTexPosition is applied relative to the group.
        multiplyMatrix(mMvpMatrix, mMMatrix, mvpLocMatrix);

        m4xTex.draw(mMvpMatrix, projMatrix);
        m8xTex.draw(mMvpMatrix, projMatrix);
        m16xTex.draw(mMvpMatrix, projMatrix);
        m32xTex.draw(mMvpMatrix, projMatrix);

    }

    /** {@inheritDoc} */
    @Override
    public void loadTexture() {
        // Only the first button has its post-translation reset here; setSubTexPosition below
        // overwrites the positions of all four anyway.
        m4xTex.loadTexture();
        m4xTex.setButtonResources(5, 6, -1, -1);
        m4xTex.setPostTranslation(0, 0, 0);

        m8xTex.loadTexture();
        m8xTex.setButtonResources(5, 6, -1, -1);

        m16xTex.loadTexture();
        m16xTex.setButtonResources(5, 6, -1, -1);

        m32xTex.loadTexture();
        m32xTex.setButtonResources(5, 6, -1, -1);

        // Positions are computed after the buttons are loaded, and updateButtonState then brings
        // the highlight and visibility in line with the current settings.
        setSubTexPosition();
        updateButtonState();

        mLoaded = true;
    }

    /** {@inheritDoc} */
    @Override
    public void unloadTexture() {
        if (mLoaded) {
            if (m4xTex != null) {
                m4xTex.unloadTexture();
            }

            if (m8xTex != null) {
                m8xTex.unloadTexture();
            }

            if (m16xTex != null) {
                m16xTex.unloadTexture();
            }

            if (m32xTex != null) {
                m32xTex.unloadTexture();
            }
        }
        // Cleared even when nothing was loaded, so a second unload call skips the buttons.
        mLoaded = false;
    }

    /** {@inheritDoc} */
    @Override
    public void onPreDraw(float[] view, float[] proj) {
        m4xTex.onPreDraw(view, proj);
        m8xTex.onPreDraw(view, proj);
        m16xTex.onPreDraw(view, proj);
        m32xTex.onPreDraw(view, proj);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onUiEvent(MotionEvent event) {
        // When we're not visible, don't let any events through
        if (m4xTex.getAlpha() == 0f) {
            // setAlpha gives all four buttons the same alpha, so the first button's alpha stands
            // for the whole row.
            return false;
        }
        MotionEvent resetEvent = undoMotionEventTransforms(event);
        // The || chain stops at the first button that reports the event handled, so at most one
        // button reacts to a touch.
        boolean handled = m4xTex.onUiEvent(resetEvent) ||
                m8xTex.onUiEvent(resetEvent) ||
                m16xTex.onUiEvent(resetEvent) ||
                m32xTex.onUiEvent(resetEvent);
        // The event returned by undoMotionEventTransforms is recycled once the buttons are done
        // with it.
        resetEvent.recycle();
        return handled;
    }

    /** {@inheritDoc} */
    @Override
    public void setDisplayOrientation(int degrees) {
        super.setDisplayOrientation(degrees);
        m4xTex.setDisplayOrientation(degrees);
        m8xTex.setDisplayOrientation(degrees);
        m16xTex.setDisplayOrientation(degrees);
        m32xTex.setDisplayOrientation(degrees);
    }

    /** {@inheritDoc} */
    @Override
    public void setAlpha(float alpha) {
        // The group keeps no alpha of its own; the buttons hold it and onUiEvent reads it back
        // from the first button.
        m4xTex.setAlpha(alpha);
        m8xTex.setAlpha(alpha);
        m16xTex.setAlpha(alpha);
        m32xTex.setAlpha(alpha);
    }

    /** {@inheritDoc} */
    @Override
    public RectWrapper getRect() {
        Vector3F translation = getPostTranslation();
        // Half width is 72 * density / 2 plus two button widths; with density 2 and a 40-unit
        // button that is 72 + 80 = 152 on each side of the group's translation. Top is
        // translation.y plus half the button height, so y grows upward.
        float halfHorizontalSize = (72 * mDensity) / 2f + (m4xTex.getLayoutSize().x * 2f);
        float halfVerticalSize = m4xTex.getLayoutSize().y / 2f;
        RectWrapper rect = new RectWrapper(translation.x - halfHorizontalSize,
                translation.y + halfVerticalSize,
                translation.x + halfHorizontalSize,
                translation.y - halfVerticalSize
                );
        return rect;
    }

    // Public methods -----------------------------------------------------------------------------
    /**
     * Enables clicking of the timelapse buttons.
     *
     * @param enabled Whether clicking should be enabled.
     */
    public void enableClick(boolean enabled) {
        m4xTex.setClickable(enabled);
        m8xTex.setClickable(enabled);
        m16xTex.setClickable(enabled);
        m32xTex.setClickable(enabled);
    }

    /**
     * Animate the buttons showing up.
     */
    public void animateShow() {
        m4xTex.animateShow();
        m8xTex.animateShow();
        m16xTex.animateShow();
        m32xTex.animateShow();
    }

    /**
     * Hide the timelapse buttons.
     */
    public void hide() {
        m4xTex.hide();
        m8xTex.hide();
        m16xTex.hide();
        m32xTex.hide();
    }

    /**
     * Update the visibility of the timelapse buttons, and make sure the
     * appropriate one is highlighted.
     */
    public void updateButtonState() {
        // Refresh which label each button shows before changing visibility, since the highlight
        // depends on the setting that may just have changed.
        m4xTex.checkClicked();
        m8xTex.checkClicked();
        m16xTex.checkClicked();
        m32xTex.checkClicked();

        // All four buttons are shown or hidden together, and only while the camera is in timelapse
        // mode.
        boolean timelapseMode = SettingsHelper.isTimelapseMode();
        m4xTex.setVisibility(timelapseMode);
        m8xTex.setVisibility(timelapseMode);
        m16xTex.setVisibility(timelapseMode);
        m32xTex.setVisibility(timelapseMode);
    }

    // private methods ----------------------------------------------------------------------------
    /**
     * Custom timelapse button. It needs a few overrides in order to work with
     * the event handling differently.
     */
    private class TimelapseButtonTexture extends AnimatedButtonTexture {
        // Variables ------------------------------------------------------------------------------
        private final float mTimelapseValue;
        /**
         * Both labels carry the same text and differ only in colour and outline;
         * updateDrawableState shows one of them at a time.
         */
        private TextTexture mPressedText;
        private TextTexture mUnpressedText;

        /**
         * Generate a button with the specified timelapse value attached to it.
         *
         * @param renderer iRenderer instance used for rendering, application context, and other
         *         objects
         * @param glComponent iGlComponent instance that is linked to the iTexture object.
         * @param timelapseInterval Timelapse setting value this button represents.
         */
        public TimelapseButtonTexture(iRenderer renderer, iGlComponent glComponent,
                float timelapseInterval) {
            super(renderer, glComponent);
            mTimelapseValue = timelapseInterval;
            // The label is 30 divided by the interval, cast to int: 7.5 gives 4X, 3.75 gives 8X,
            // 1.875 gives 16X and 0.9375 gives 32X. Locale.US keeps the digits in ASCII whatever
            // the device language.
            String timelapseString =
                    String.format(Locale.US, "%dX", (int)(30f / mTimelapseValue));
            mPressedText = new TextTexture(mRenderer, timelapseString, FONT_SIZE, Color.BLACK, 0);
            mPressedText.setTypeface(TextTexture.SANS_SERIF);
            mUnpressedText = new TextTexture(mRenderer, timelapseString, FONT_SIZE, PRIMARY_COLOR,
                    0);
            mUnpressedText.setTypeface(TextTexture.SANS_SERIF);
            // Only the unpressed label gets an outline, one density unit wide.
            mUnpressedText.setOutline(TimelapseTexture.this.mDensity * 1f,
                    LayoutManager.OUTLINE_COLOR);
        }

        /** {@inheritDoc} */
        @Override
        public synchronized void loadTexture() {
            super.loadTexture();
            mPressedText.loadTexture();
            mUnpressedText.loadTexture();
        }

        /** {@inheritDoc} */
        @Override
        public synchronized void unloadTexture() {
            super.unloadTexture();
            mPressedText.unloadTexture();
            mUnpressedText.unloadTexture();
        }

        /** {@inheritDoc} */
        @Override
        protected synchronized void onDraw(float[] view, float[] proj) {
            super.onDraw(view, proj);
            mPressedText.draw(view, proj);
            mUnpressedText.draw(view, proj);
        }

        /** {@inheritDoc} */
        @Override
        public void setAlpha(float alpha) {
            super.setAlpha(alpha);
            mPressedText.setAlpha(alpha);
            mUnpressedText.setAlpha(alpha);
        }

        /** {@inheritDoc} */
        @Override
        public void setPostTranslation(float x, float y, float z) {
            super.setPostTranslation(x, y, z);
            mPressedText.setPostTranslation(x, y, z);
            mUnpressedText.setPostTranslation(x, y, z);
        }

        /** {@inheritDoc} */
        @Override
        protected void updateDrawableState() {
            super.updateDrawableState();
            // Exactly one label is visible: the black one when this button's interval is the
            // active setting, the theme-coloured one otherwise.
            mPressedText.setVisibility(this.isPressed());
            mUnpressedText.setVisibility(!this.isPressed());
        }

        /** {@inheritDoc} */
        @Override
        public boolean isPressed() {
            // Pressed means the stored VIDEO_TIMELAPSE value equals this button's interval, not
            // that a finger is down; onSingleTap stores this same constant when the button is
            // tapped.
            float activeInterval =
                    SettingsManager.get(SettingsManager.VIDEO_TIMELAPSE).getValue();
            return activeInterval == mTimelapseValue;
        }

        /** {@inheritDoc} */
        @Override
        protected Trigger getButtonEvent(long downTime, long eventTime) {
            // No trigger is returned; a tap is acted on in onSingleTap by writing the setting
            // directly.
            return null;
        }

        /** {@inheritDoc} */
        @Override
        protected void onSingleTap(PointF p, long downTime, long eventTime) {
            float activeInterval =
                    SettingsManager.get(SettingsManager.VIDEO_TIMELAPSE).getValue();
            // Tapping the button that is already active changes nothing and skips the refresh.
            if (activeInterval == mTimelapseValue) {
                return;
            }
            SettingsManager.set(SettingsManager.VIDEO_TIMELAPSE, mTimelapseValue);
            // Refresh through the outer texture so the previously active button also drops its
            // highlight.
            TimelapseTexture.this.updateButtonState();
        }

        /** {@inheritDoc} */
        @Override
        protected String getTag() {
            return TimelapseTexture.TAG;
        }

        /**
         * Update the displayed state based on what the parent thinks the state should be.
         */
        public void checkClicked() {
            // Public entry point that lets the outer class re-evaluate the protected drawable
            // state.
            updateDrawableState();
        }
    }

    /**
     * Create the buttons for each timelapse value.
     */
    private void setupTextures() {
        // Intervals halve from button to button, which doubles the speed label: 4X, 8X, 16X, 32X.
        m4xTex = new TimelapseButtonTexture(mRenderer, mGlComponent, 7.5f);
        m8xTex = new TimelapseButtonTexture(mRenderer, mGlComponent, 3.75f);
        m16xTex = new TimelapseButtonTexture(mRenderer, mGlComponent, 1.875f);
        m32xTex = new TimelapseButtonTexture(mRenderer, mGlComponent, 0.9375f);
    }

    /**
     * Translate your sub-textures so that they aren't all right on top of each other.
     */
    private void setSubTexPosition() {
        // divisor is half the scaled gap, and the first button's width is used for all four.
        float divisor = ((BUTTONS_INTERVAL * mDensity) / 2f);

        float halfHorizontalSize = m4xTex.getLayoutSize().x / 2f;

        // Centres sit at ±(w/2 + g/2) and ±(3w/2 + 3g/2), where w is the button width and g the
        // scaled gap, so neighbours are w + g apart and the row is centred on the origin. With w =
        // 40 and g = 48 that gives -132, -44, 44, 132.
        m4xTex.setPostTranslation(-3f * halfHorizontalSize - 3f * divisor, 0f, 0f);
        m8xTex.setPostTranslation(-halfHorizontalSize - divisor, 0f, 0f);
        m16xTex.setPostTranslation(halfHorizontalSize + divisor, 0f, 0f);
        m32xTex.setPostTranslation(3f * halfHorizontalSize + 3f * divisor, 0f, 0f);
    }
}
