/*
 * Wraps one AnimatedButtonTexture, whose tag and button event always return null, as a table cell
 * centered in its content box. Its image follows the cell's own state: updateRes shows the
 * selected resource when the cell is selected or pressed and the unselected one otherwise, putting
 * the same resource in both of the button's slots. setSelected, setPressed and updateButtonRes all
 * go through updateRes. moveCell shifts the cell by an offset and redoes layout at the last
 * origin.
 */
package com.motorola.camera.ui.widgets.gl.textures.modes;

import android.graphics.PointF;

import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.AnimatedButtonTexture;

public class ButtonCell extends TableCell {

    private boolean mPressed = false;
    protected int mUnSelectedRes;
    protected int mSelectedRes;
    protected AnimatedButtonTexture mButton;

    public ButtonCell(iRenderer renderer, iGlComponent view, int unSelectedRes, int selectedRes) {
        super(renderer);
        mUnSelectedRes = unSelectedRes;
        mSelectedRes = selectedRes;

        mButton = new AnimatedButtonTexture(mRenderer, view) {

            @Override
            protected String getTag() {
                return null;
            }

            @Override
            protected Trigger getButtonEvent(long delta, long timestamp) {
                return null;
            }
        };
        // Until the first updateRes call the button holds different resources in its first two
        // slots.
        mButton.setButtonResources(unSelectedRes, selectedRes, -1, -1);
    }

    /**
     * Offsets replace the previous ones rather than add to them: moveCell(5, 0) twice leaves an
     * offset of 5.
     */
    public void moveCell(final float deltaX, final float deltaY) {
        mCellOffsetX = deltaX;
        mCellOffsetY = deltaY;
        // Reuses the origin stored by the last layout, so the base adds the new offset to it.
        updateContentBox(mCellOriginX, mCellOriginY);
    }

    @Override
    public void updateContentBox(float left, float top) {
        super.updateContentBox(left, top);

        final float bounds_left = mContentBox.left;
        final float bounds_bottom = mContentBox.bottom;

        final float bounds_width = mContentBox.right - mContentBox.left;
        // Top minus bottom, because the base sets top = bottom + height.
        final float bounds_height = mContentBox.top - mContentBox.bottom;

        final float centerX = bounds_left + (bounds_width / 2f);
        final float centerY = bounds_bottom + (bounds_height / 2f);
        mButton.setPostTranslation(centerX, centerY, 0);
    }

    @Override
    public PointF getContentSize() {
        // A fixed size set with fixed(...) wins over the button's own layout size.
        if (mContentFixed != null) {
            return mContentFixed;
        }
        return mButton.getLayoutSize();
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);

        // The TableCell constructor calls setAlpha(BG_ALPHA) before mButton is assigned, so this
        // runs once with mButton null.
        if (mButton != null) {
            mButton.setAlpha(alpha);
        }
    }

    @Override
    public void setDisplayOrientation(final int degrees) {
        super.setDisplayOrientation(degrees);
        mButton.setDisplayOrientation(degrees);
    }

    @Override
    public void setPreRotation(float angle, float x, float y, float z) {
        // The rotation goes only to the button, not to the base cell.
        mButton.setPreRotation(angle, x, y, z);
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        mButton.loadTexture();
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mButton.unloadTexture();
    }

    public void setPressed(boolean b) {
        mPressed = b;
        updateRes();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateRes();
    }

    public void updateButtonRes(int unSelectedRes, int selectedRes) {
        mUnSelectedRes = unSelectedRes;
        mSelectedRes = selectedRes;

        updateRes();
    }

    protected void updateRes() {
        // Pressed shows the selected image even when the cell is not selected, e.g. during a
        // touch.
        if (mSelected || mPressed) {
            mButton.setButtonResources(mSelectedRes, mSelectedRes, -1, -1);
        } else {
            mButton.setButtonResources(mUnSelectedRes, mUnSelectedRes, -1, -1);
        }
    }

    @Override
    public void drawFbo(float[] matrix, float[] perspective) {
        super.drawFbo(matrix, perspective);
        mButton.drawFbo(matrix, perspective);
    }

    @Override
    public void onPreDraw(float[] matrix, float[] perspective) {
        super.onPreDraw(matrix, perspective);
        mButton.onPreDraw(matrix, perspective);
    }

    @Override
    public void onDraw(float[] matrix, float[] perspective) {
        super.onDraw(matrix, perspective);
        mButton.draw(matrix, perspective);
    }
}
