/*
 * Draws a pair of camera-angle buttons, one for the back camera and one for the back wide camera,
 * side by side as a single GL texture. The outer texture builds both AngleButton children in
 * loadTexture and forwards drawing, orientation, alpha, visibility and touch calls to them. Their
 * offsets come from the screen density, the fixed gap and the child button width. Each button
 * works out whether it is active by comparing its camera id with the current camera id from
 * SettingsManager. loadTexture must run before any other forwarding method, because the children
 * are only created there.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;

import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.Objects;

public class AngleSwitchTexture extends Texture {
    private static final String TAG = "AngleSwitchTexture";
    private static final float BUTTONS_INTERVAL = 4.0f;

    private iGlComponent mGlComponent;
    private AngleButton mNormalBtn;
    private AngleButton mWideBtn;
    private float mDensity;
    private boolean mEnable = true;

    /**
     * Button tied to one camera id; it is treated as activated while that id is the current
     * camera.
     */
    private static class AngleButton extends AnimatedButtonTexture {

        private final String mCameraId;

        private int mActivatedBgRes;
        private int mActivatedFgRes;

        public AngleButton(iRenderer renderer, iGlComponent glComponent, String cameraId) {
            super(renderer, glComponent);
            mCameraId = cameraId;
        }

        @Override
        protected void onSingleTap(PointF point, long timeStamp, long lastTimeStamp) {
            // Tapping the button of the camera already in use does nothing, so no setting is
            // written and no switch is started.
            if (isActivated()) {
                return;
            }

            // BACK_IS_WIDE becomes true only when this button's camera id matches the back wide
            // camera id, so the normal button writes false.
            SettingsManager.set(SettingsManager.BACK_IS_WIDE,
                    Objects.equals(SettingsManager.getBackWideCamera(), mCameraId));
            super.onSingleTap(point, timeStamp, lastTimeStamp);
        }

        @Override
        protected Trigger getButtonEvent(long timeStamp, long lastTimeStamp) {
            Bundle extras = new Bundle();
            // The trigger carries the target camera id under "camera_id", so one event type serves
            // both buttons.
            extras.putString("camera_id", mCameraId);
            return new Trigger(Trigger.Event.ANGLE_SWITCH, extras);
        }

        @Override
        protected void updateDrawableState() {
            // Pressed wins over activated, and activated wins over the plain look; for example, a
            // pressed active button shows the pressed resources.
            mTexture.setResource(isPressed() ? mPressedRes :
                    (isActivated() ? mActivatedBgRes : mUnpressedRes));
            mTextureFg.setResource(isPressed() ? mFgResPressed :
                    (isActivated() ? mActivatedFgRes : mFgRes));
        }

        @Override
        protected String getTag() {
            return TAG;
        }

        /**
         * Arguments in order are unpressed, pressed and activated background, then the plain,
         * pressed and activated foreground; the drawable state is refreshed at once so the new
         * resources take effect.
         */
        public void setButtonResources(int unpressed, int pressed,
                                       int activatedBg, int fg, int fgPressed, int activatedFg) {
            setButtonResources(unpressed, pressed, fg, fgPressed);
            mActivatedBgRes = activatedBg;
            mActivatedFgRes = activatedFg;
            updateDrawableState();
        }

        private boolean isActivated() {
            return Objects.equals(SettingsManager.getCurrentCameraId(), mCameraId);
        }
    }

    public AngleSwitchTexture(iRenderer renderer, iGlComponent glComponent) {
        super(renderer);
        mGlComponent = glComponent;
        mDensity = mRenderer.getSurfaceDensity();
    }

    @Override
    public void loadTexture() {
        // Camera ids are read from settings at load time, so each button keeps the id it had when
        // it was loaded.
        mNormalBtn = new AngleButton(mRenderer, mGlComponent, SettingsManager.getBackCamera());
        mWideBtn = new AngleButton(mRenderer, mGlComponent, SettingsManager.getBackWideCamera());

        mNormalBtn.loadTexture();
        mNormalBtn.setButtonResources(7, 9, 8, 53, 55, 54);
        mNormalBtn.setPostTranslation(0, 0, 0);

        mWideBtn.loadTexture();
        mWideBtn.setButtonResources(7, 9, 8, 56, 58, 57);

        // Runs after both children are loaded because the offset depends on the normal button's
        // layout size.
        setSubTexPosition();
    }

    @Override
    public void unloadTexture() {
        if (mNormalBtn != null) {
            mNormalBtn.unloadTexture();
        }

        if (mWideBtn != null) {
            mWideBtn.unloadTexture();
        }
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        // These methods dereference the children without a null check, so they need loadTexture to
        // have run; only unloadTexture tolerates missing children.
        mNormalBtn.onPreDraw(viewMatrix, projectionMatrix);
        mWideBtn.onPreDraw(viewMatrix, projectionMatrix);
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix,0);
        // Children are drawn with this texture's model-view matrix, so their post-translations are
        // offsets from this texture's position.
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        mNormalBtn.draw(mMvpMatrix, projectionMatrix);
        mWideBtn.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        mNormalBtn.setDisplayOrientation(orientation);
        mWideBtn.setDisplayOrientation(orientation);

        setSubTexPosition();
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Only the normal button's alpha is checked, which works because setAlpha always gives
        // both buttons the same value.
        if (!mEnable || mNormalBtn.getAlpha() == 0.0f) {
            return false;
        }

        MotionEvent e = undoMotionEventTransforms(event);
        boolean result = false;
        // The || stops early, so when the normal button consumes the event the wide button never
        // sees it.
        if (mNormalBtn.onUiEvent(e) || mWideBtn.onUiEvent(e)) {
            result = true;
        }
        // The event returned by undoMotionEventTransforms is recycled after the buttons have
        // handled it.
        e.recycle();
        return result;
    }

    @Override
    public void setAlpha(float alpha) {
        mNormalBtn.setAlpha(alpha);
        mWideBtn.setAlpha(alpha);
    }

    @Override
    public RectWrapper getRect() {
        Vector3F position = getPostTranslation();
        // Half-width equals half the gap plus one full button width; with density 2 (gap 8) and
        // 100-wide buttons, extent is 4 + 100 = 104.
        float extent = (mDensity * BUTTONS_INTERVAL)/2 + mNormalBtn.getLayoutSize().x;
        float bottom = mNormalBtn.getLayoutSize().y/2;
        return new RectWrapper(position.x - extent,
                position.y + bottom,
                position.x + extent,
                position.y - bottom);
    }

    @Override
    public PointF getLayoutSize() {
        // With the same numbers, width is 2 × 100 + 8 = 208, twice the extent used by getRect.
        float width = (mNormalBtn.getLayoutSize().x * 2) + (mDensity * BUTTONS_INTERVAL);
        return new PointF(width, mNormalBtn.getLayoutSize().y);
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public void setMaxAlpha(float maxAlpha) {
        mNormalBtn.setMaxAlpha(maxAlpha);
        mWideBtn.setMaxAlpha(maxAlpha);
    }

    public void show() {
        mNormalBtn.show();
        mWideBtn.show();
    }

    public void hide() {
        mNormalBtn.hide();
        mWideBtn.hide();
    }

    public void animateHide(){
        mNormalBtn.animateHide();
        mWideBtn.animateHide();
    }

    public void updateButtons() {
        mNormalBtn.updateDrawableState();
        mWideBtn.updateDrawableState();
    }

    private void setSubTexPosition() {
        // Each button's centre sits half the gap plus half a button from the middle; density 2 and
        // a 100-wide button give 4 + 50 = 54, so the outer edges land at ±104, matching getRect.
        float position = (mDensity * BUTTONS_INTERVAL)/2 + mNormalBtn.getLayoutSize().x/2;
        switch (mDisplayOrientation){
            case 0:
                mNormalBtn.setPostTranslation(-position, 0, 0);
                mWideBtn.setPostTranslation(position, 0, 0);
                break;
            case 90:
                mNormalBtn.setPostTranslation(0, -position, 0);
                mWideBtn.setPostTranslation(0, position, 0);
                break;
            case 180:
                mNormalBtn.setPostTranslation(position, 0, 0);
                mWideBtn.setPostTranslation(-position, 0, 0);
                break;
            case 270:
                // In pro photo mode the 270 case uses the same horizontal layout as orientation 0;
                // any orientation other than 0, 90, 180 or 270 leaves the positions as they were.
                if (SettingsHelper.isProPhotoMode()) {
                    mNormalBtn.setPostTranslation(-position, 0, 0);
                    mWideBtn.setPostTranslation(position, 0, 0);
                } else {
                    mNormalBtn.setPostTranslation(0, position, 0);
                    mWideBtn.setPostTranslation(0, -position, 0);
                }
                break;
        }
    }
}
