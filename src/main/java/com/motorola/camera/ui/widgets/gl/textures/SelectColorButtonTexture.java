/*
 * Builds a round select-color button from three layered parts: an outer resource background, a
 * black inner circle whose fill can be changed, and an icon on top. Alpha, orientation,
 * clickability and visibility set on the button are passed to all three parts. Its reported size
 * is that of the outer background. A single tap reaches the registered listener only while the
 * button is visible.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class SelectColorButtonTexture extends Texture implements EdgeSliderTexture.ClickableIcon {
    /**
     * Diameter of select color button icon
     */
    private static final float SELECT_COLOR_BUTTON_INNER = 38;

    private ResourceTexture mColorSelectButton;
    private ResourceTexture mColorSelectButtonBgOuter;
    private CircleTexture mColorSelectButtonBgInner;
    private EdgeSliderTexture.OnIconClickListener mListener;

    public SelectColorButtonTexture(iRenderer renderer) {
        super(renderer);

        mColorSelectButton = new ResourceTexture(mRenderer);
        mColorSelectButton.setResource(271);

        mColorSelectButtonBgOuter = new ResourceTexture(mRenderer);
        mColorSelectButtonBgOuter.setResource(5);

        // The inner circle starts black; setBackgroundColor replaces this fill later.
        mColorSelectButtonBgInner = new CircleTexture(mRenderer,
                GlToolBox.Color.BLACK, false);
        // The radius in pixels is density * 38 / 2, for example 57 at density 3.
        mColorSelectButtonBgInner.setPreScale(mRenderer.getSurfaceDensity()
                * SELECT_COLOR_BUTTON_INNER / 2, mRenderer.getSurfaceDensity()
                * SELECT_COLOR_BUTTON_INNER / 2, 1f);
    }

    @Override
    public void loadTexture() {
        mColorSelectButton.loadTexture();
        mColorSelectButtonBgOuter.loadTexture();

        mColorSelectButtonBgInner.loadTexture();
        // The arc is set to 0 to 360 after loading, so the inner circle is drawn as a full disc.
        mColorSelectButtonBgInner.setAngles(0, 360);
    }

    @Override
    public void unloadTexture() {
        mColorSelectButton.unloadTexture();
        mColorSelectButtonBgOuter.unloadTexture();
        mColorSelectButtonBgInner.unloadTexture();
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // setup MVP matrix
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);

        // Draw order gives the layering: outer background first, then the colored inner disc, then
        // the icon on top.
        mColorSelectButtonBgOuter.draw(mMvpMatrix, projectionMatrix);
        mColorSelectButtonBgInner.draw(mMvpMatrix, projectionMatrix);
        mColorSelectButton.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    protected void onSingleTap(PointF glCoord, long downTime, long upTime) {
        // The super call runs first, then the listener fires only if the button is visible and a
        // listener has been set.
        super.onSingleTap(glCoord, downTime, upTime);

        if (isVisible()) {
            if (mListener != null) {
                mListener.onIconClick();
            }
        }
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mColorSelectButton.setAlpha(alpha);
        mColorSelectButtonBgInner.setAlpha(alpha);
        mColorSelectButtonBgOuter.setAlpha(alpha);
    }

    @Override
    public void setDisplayOrientation(int degree) {
        super.setDisplayOrientation(degree);
        mColorSelectButton.setDisplayOrientation(degree);
        mColorSelectButtonBgInner.setDisplayOrientation(degree);
        mColorSelectButtonBgOuter.setDisplayOrientation(degree);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        mColorSelectButton.setClickable(clickable);
        mColorSelectButtonBgInner.setClickable(clickable);
        mColorSelectButtonBgOuter.setClickable(clickable);
    }

    @Override
    public synchronized void setVisibility(boolean visible) {
        super.setVisibility(visible);
        mColorSelectButton.setVisibility(visible);
        mColorSelectButtonBgInner.setVisibility(visible);
        mColorSelectButtonBgOuter.setVisibility(visible);
    }

    /**
     * Width and height both come from the outer background, since it is the widest layer.
     */
    @Override
    public float getScaledHeight() {
        return mColorSelectButtonBgOuter.getScaledHeight();
    }

    @Override
    public float getScaledWidth() {
        return mColorSelectButtonBgOuter.getScaledWidth();
    }

    public void setBackgroundColor(int backgroundColor) {
        mColorSelectButtonBgInner.setColor(backgroundColor);
    }

    @Override
    public void setOnIconClickListener(EdgeSliderTexture.OnIconClickListener listener) {
        mListener = listener;
    }

}
