/*
 * Shows two text buttons side by side, each labelled with a camera id, for switching the back
 * camera. One is for the regular type (zoom blending when supported, otherwise the plain back
 * camera) and one for the id held in the debug camera id setting. The buttons are created in
 * loadTexture, so the drawing, orientation, alpha, visibility, rect, size and update calls need
 * loadTexture to have run first. A tap stores the button's type as the back-camera setting and
 * dispatches a BACK_SWITCH trigger carrying the id. The button whose id matches the current camera
 * gets the app colour as its background.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.Objects;

public class DebugIdTexture extends Texture {
    /**
     * Gap between the two buttons, before density scaling.
     */
    private static final float BUTTONS_INTERVAL = 10.0f;
    private static final String TAG = "DebugIdTexture";
    private static final float TEXT_SIZE = 30.0f;
    private int mAppColor;
    private float mDensity;
    /**
     * Gate for touch handling, set by setEnable; it starts out true.
     */
    private boolean mEnable;
    private DebugButton mDebugBtn;
    private DebugButton mNormalBtn;

    public DebugIdTexture(iRenderer renderer, iGlComponent parent) {
        super(renderer);
        mEnable = true;
        mDensity = mRenderer.getSurfaceDensity();
        // Theme colour, used as the highlighted button's background and as the other button's text
        // colour.
        mAppColor = CameraApp.getInstance().getColor(R.color.app_theme);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadTexture() {
        SettingsManager.CameraType normalType = SettingsHelper.isZoomBlendingSupported() ?
                SettingsManager.CameraType.ZOOM_BLENDING : SettingsManager.CameraType.BACK;
        mNormalBtn = new DebugButton(mRenderer, "", TEXT_SIZE, mAppColor, Color.WHITE, normalType);
        mDebugBtn = new DebugButton(mRenderer, "", TEXT_SIZE, mAppColor, Color.WHITE,
                SettingsManager.CameraType.DEBUG_ID);
        mNormalBtn.loadTexture();
        mDebugBtn.loadTexture();
        mNormalBtn.setClickable(true);
        mDebugBtn.setClickable(true);
        // The wrap width is taken from each button's layout height.
        mNormalBtn.setWordWrapWidth((int) mNormalBtn.getLayoutSize().y);
        mDebugBtn.setWordWrapWidth((int) mDebugBtn.getLayoutSize().y);
        // Positions depend on the buttons' measured widths, so they are set only after both are
        // loaded.
        setSubTexPosition();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unloadTexture() {
        if (mNormalBtn != null) {
            mNormalBtn.unloadTexture();
        }
        if (mDebugBtn != null) {
            mDebugBtn.unloadTexture();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPreDraw(float[] view, float[] projection) {
        mNormalBtn.onPreDraw(view, projection);
        mDebugBtn.onPreDraw(view, projection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(float[] view, float[] projection) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Folds this texture's model transform into the view, so both buttons are placed relative
        // to this texture.
        multiplyMatrix(mMvpMatrix, mMMatrix, view);
        mNormalBtn.draw(mMvpMatrix, projection);
        mDebugBtn.draw(mMvpMatrix, projection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
        mNormalBtn.setDisplayOrientation(orientation);
        mDebugBtn.setDisplayOrientation(orientation);
        // An orientation change can move the pair from the x axis to the y axis, so positions are
        // recomputed.
        setSubTexPosition();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onUiEvent(MotionEvent event) {
        boolean wasHandled = false;
        // Touches are ignored while disabled or while the regular button is fully transparent. The
        // regular button is offered the event first, and the debug button only if the regular one
        // did not handle it.
        if (mEnable && mNormalBtn.getAlpha() != 0) {
            MotionEvent uievent = undoMotionEventTransforms(event);
            wasHandled = mNormalBtn.onUiEvent(uievent) || mDebugBtn.onUiEvent(uievent);
            uievent.recycle();
        }
        return wasHandled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAlpha(float alpha) {
        mNormalBtn.setAlpha(alpha);
        mDebugBtn.setAlpha(alpha);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RectWrapper getRect() {
        Vector3F position = getPostTranslation();
        // The half width is half the gap plus one full button. For example, density 2 and a button
        // 100 wide give 10 + 100 = 110, so the rect runs from x - 110 to x + 110, with top above
        // bottom.
        float halfContainWidth = (BUTTONS_INTERVAL * mDensity / 2) + mNormalBtn.getLayoutSize().x;
        float halfContainHeight = mNormalBtn.getLayoutSize().y / 2;
        return new RectWrapper(position.x - halfContainWidth,
                position.y + halfContainHeight, position.x + halfContainWidth,
                position.y - halfContainHeight);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PointF getLayoutSize() {
        // Uses the same sizes as getRect: two buttons plus the gap, which is 220 in that example.
        return new PointF((mNormalBtn.getLayoutSize().x * 2) + (BUTTONS_INTERVAL * mDensity),
                mNormalBtn.getLayoutSize().y);
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public void show() {
        mNormalBtn.setVisibility(true);
        mDebugBtn.setVisibility(true);
    }

    public void hide() {
        mNormalBtn.setVisibility(false);
        mDebugBtn.setVisibility(false);
    }

    public void updateButtons() {
        mNormalBtn.updateIdText();
        mDebugBtn.updateIdText();
    }

    private void setSubTexPosition() {
        // Distance of each button's centre from this texture's centre: half the gap plus half a
        // button. For example, 10 + 50 = 60, which leaves 20 between the two buttons.
        float positionX = (BUTTONS_INTERVAL * mDensity / 2) + (mNormalBtn.getLayoutSize().x / 2);
        switch (mDisplayOrientation) {
            case 0:
                mNormalBtn.setPostTranslation(-positionX, 0, 0);
                mDebugBtn.setPostTranslation(positionX, 0, 0);
                break;
            case 90:
                mNormalBtn.setPostTranslation(0, -positionX, 0);
                mDebugBtn.setPostTranslation(0, positionX, 0);
                break;
            // Orientations other than the four listed leave the positions as they were.
            default:
                break;
            case 180:
                mNormalBtn.setPostTranslation(positionX, 0, 0);
                mDebugBtn.setPostTranslation(-positionX, 0, 0);
                break;
            case 270:
                // At 270 the pair stays horizontal in pro photo mode; otherwise it is stacked
                // along y with the regular button on the positive side.
                if (SettingsHelper.isProPhotoMode()) {
                    mNormalBtn.setPostTranslation(-positionX, 0, 0);
                    mDebugBtn.setPostTranslation(positionX, 0, 0);
                } else {
                    mNormalBtn.setPostTranslation(0, positionX, 0);
                    mDebugBtn.setPostTranslation(0, -positionX, 0);
                }
                break;
        }
    }

    private class DebugButton extends TextTexture {
        private String mCameraId;
        private final SettingsManager.CameraType mType;

        public DebugButton(iRenderer renderer, String text, float textSize, int backgroundColor,
                    int textColor, SettingsManager.CameraType type) {
            super(renderer, text, textSize, backgroundColor, textColor);
            this.mType = type;
            updateIdText();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onSingleTap(PointF origin, long startTime, long eventTime) {
            // The type is stored before the id is checked, so it is saved even when the tap is
            // then dropped.
            SettingsManager.set(SettingsManager.BACK_TYPE, this.mType.ordinal());

            String cameraId = this.mCameraId;
            // A debug id with no camera characteristics is only logged, and no switch is
            // dispatched.
            if (this.mType == SettingsManager.CameraType.DEBUG_ID &&
                    SettingsManager.getCharacteristics(cameraId) == null) {
                if (Util.DEBUG) {
                    Log.d(DebugIdTexture.TAG, "invalid debug id: " + cameraId);
                }
                return;
            }

            Bundle data = new Bundle();
            data.putString("camera_id", cameraId);
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.BACK_SWITCH, data));
        }

        private void updateIdText() {
            // The debug button reads its id from the setting; the regular button derives its id
            // from its type.
            if (this.mType == SettingsManager.CameraType.DEBUG_ID) {
                this.mCameraId = SettingsManager.get(
                        SettingsManager.DEBUG_CAMERA_ID).getValue();
            } else {
                this.mCameraId = SettingsManager.convertToId(this.mType);
            }

            // Objects.equals also treats two null ids as a match.
            if (Objects.equals(this.mCameraId, SettingsManager.getCurrentCameraId())) {
                setBackgroundColor(mAppColor);
                setTextColor(Color.WHITE);
            } else {
                setBackgroundColor(Color.WHITE);
                setTextColor(mAppColor);
            }
            // The id itself becomes the label, replacing the empty text passed at creation.
            setText(this.mCameraId);
        }
    }
}
