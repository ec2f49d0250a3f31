/*
 * Draws a clickable item as a background image under a foreground icon, each picking its normal or
 * selected resource id from the stored selection flag, and carries a string value for callers. The
 * constructor sets the touch slop to 12 dp in pixels, for example 36 at density 3. loadTexture
 * loads both child textures with the current resources and display orientation. Pre-draw, draw and
 * alpha are passed to both children, background first, so the icon is drawn over it.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;

import com.motorola.camera.ui.widgets.gl.iRenderer;

public class PortraitItemTexture extends Texture {
    private final static int TOUCH_SLOP = 12;  // dip からpixelに変換前の値
    private int mResId;
    private int mSelectedResId;
    private int mBgResId;
    private int mBgSelectedResId;
    private String mValue;
    private boolean mSelected;
    private boolean mIsSwitchBtn;
    private ResourceTexture mResourceTexture;
    private ResourceTexture mBgResourceTexture;
    public PortraitItemTexture(iRenderer renderer, int resId, int selectedResId,int bgResId,int bgSelectedResId,
            String value, boolean selected, boolean isSwitchBtn) {
        super(renderer);
        mResId = resId;
        mSelectedResId = selectedResId;
        mBgResId = bgResId;
        mBgSelectedResId = bgSelectedResId;
        mValue = value;
        mSelected = selected;
        mIsSwitchBtn = isSwitchBtn;
        mResourceTexture = new ResourceTexture(mRenderer);
        mBgResourceTexture = new ResourceTexture(mRenderer);
        float dp = 12;
        float pixel = mRenderer.getSurfaceDensity() * dp;
        setTouchSlop(pixel);
    }

    @Override
    public void loadTexture() {
        mResourceTexture.setLargeDisplay(false);
        mBgResourceTexture.setLargeDisplay(false);
        mResourceTexture.loadTexture();
        mResourceTexture.setResource(mSelected?mSelectedResId:mResId);
        mResourceTexture.setDisplayOrientation(mDisplayOrientation);
        mBgResourceTexture.loadTexture();
        mBgResourceTexture.setResource(mSelected?mBgSelectedResId:mBgResId);
        mBgResourceTexture.setDisplayOrientation(mDisplayOrientation);
        // The item becomes clickable only once its textures are loaded.
        setClickable(true);
    }

    @Override
    public void unloadTexture() {
        mResourceTexture.unloadTexture();
        mBgResourceTexture.unloadTexture();
    }

    @Override
    public void onPreDraw(float[] pvMatrix, float[] m) {
        mBgResourceTexture.onPreDraw(pvMatrix, m);
        mResourceTexture.onPreDraw(pvMatrix, m);
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] m) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);
        mBgResourceTexture.draw(mMvpMatrix, m);
        mResourceTexture.draw(mMvpMatrix, m);
    }

    @Override
    public PointF getLayoutSize() {
        // Each axis takes the larger of the two images, so a background bigger than the icon sets
        // the item size.
        float w =
                Math.max(mResourceTexture.getLayoutSize().x, mBgResourceTexture.getLayoutSize().x);
        float h =
                Math.max(mResourceTexture.getLayoutSize().y, mBgResourceTexture.getLayoutSize().y);
        return new PointF(w, h);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mResourceTexture.setAlpha(alpha);
        mBgResourceTexture.setAlpha(alpha);
    }

    public synchronized void onSelected(boolean selected) {
        // Repeating the current state returns at once, so no resource is set again.
        if (mSelected == selected) {
            return;
        }
        mSelected = selected;
        updateResource();
    }

    public void setResources(int resId, int selectedResId,int bgResId,int bgSelectedResId) {
        mResId = resId;
        mSelectedResId = selectedResId;
        mBgResId = bgResId;
        mBgSelectedResId = bgSelectedResId;
        updateResource();
    }

    public void updateResource() {
        mResourceTexture.setResource(mSelected?mSelectedResId:mResId);
        mBgResourceTexture.setResource(mSelected?mBgSelectedResId:mBgResId);
        // The background shows when the item is selected, and also while unselected if it is a
        // switch button.
        mBgResourceTexture.setVisibility(mSelected?true:mIsSwitchBtn?true:false);
    }

    public void updateResource(boolean isSelected) {
        // Shows the given state without storing it in mSelected and without the switch-button
        // rule, so the next updateResource() call goes back to the stored state.
        mResourceTexture.setResource(isSelected?mSelectedResId:mResId);
        mBgResourceTexture.setResource(isSelected?mBgSelectedResId:mBgResId);
        mBgResourceTexture.setVisibility(isSelected?true:false);
    }
    
    public boolean isSelected() {
        return mSelected;
    }

    public String getValue() {
        return mValue;
    }
}
