/*
 * Draws two concentric circles: a wide shadow ring and a thin guide circle whose color follows the
 * status. setViewSize sizes both circles from the view, and layout must not run before a size has
 * been set. Load, unload and draw pass straight through to the two circles, with the shadow drawn
 * first so the guide lies on top.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.opengl.Matrix;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class RelightingOverlayTexture extends Texture {

  private static final float GUIDE_WIDTH = 3.0f;
  private static final float MARGIN = 40.0f;
  private static final int OUTER_SHADOW_COLOR =
      CameraApp.getInstance().getColor(R.color.segmentation_outer_shadow);
  private static final int GUIDE_COLOR_PERFECT =
      CameraApp.getInstance().getColor(R.color.app_theme);
  private static final int GUIDE_COLOR_OTHERS =
      CameraApp.getInstance().getColor(R.color.segmentation_guide);
  private float mDensity;
  private CircleTexture mOuterShadowTexture;
  private CircleTexture mGuideCircleTexture;
  private PreviewSize mViewSize;


  public enum Status {
    PERFECT, CLOSE, FAR, OTHER
  }

  public RelightingOverlayTexture(iRenderer renderer) {
    super(renderer);
    mDensity = mRenderer.getSurfaceDensity();
    mOuterShadowTexture = new CircleTexture(mRenderer, OUTER_SHADOW_COLOR, false);
    mGuideCircleTexture = new CircleTexture(mRenderer, GUIDE_COLOR_OTHERS, false);
  }

  @Override
  public void loadTexture() {
    mOuterShadowTexture.loadTexture();
    mGuideCircleTexture.loadTexture();
  }

  @Override
  public void unloadTexture() {
    mOuterShadowTexture.unloadTexture();
    mGuideCircleTexture.unloadTexture();
  }

  public void setViewSize(PreviewSize size) {
    mViewSize = size;
    layout();
  }

  @Override
  protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
    Matrix.setIdentityM(mMvpMatrix, 0);
    // Combines only the model and view matrices; the circles get this result as their view matrix,
    // so they sit inside this overlay's transform.
    multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);

    mOuterShadowTexture.draw(mMvpMatrix, projectionMatrix);
    mGuideCircleTexture.draw(mMvpMatrix, projectionMatrix);
  }

  public void layout() {
    // first entry is the outer shadow
    float radius = Math.max(mViewSize.width, mViewSize.height);
    // The guide radius is half the view width minus the margin, and the shadow's border is the gap
    // from the guide out to the larger view side, given as a fraction of that side. For a
    // 1080×1920 view at density 3, the guide radius is 420 and the border is (1920 − 420) / 1920 ≈
    // 0.78, so the shadow starts at the guide.
    float innerCircleRadius = radius - (mViewSize.width / 2.0f - MARGIN * mDensity);
    mOuterShadowTexture.setBorderWidth(innerCircleRadius / radius);
    mOuterShadowTexture.setPreScale(radius, radius, 1.0f);

    // second entry is the inner guide line
    radius = mViewSize.width / 2.0f - MARGIN * mDensity;
    mGuideCircleTexture.setVisibility(true);
    // Converts the guide width to a fraction of the radius: 9 px over 420 is about 0.021.
    mGuideCircleTexture.setBorderWidth(GUIDE_WIDTH * mDensity / radius);
    mGuideCircleTexture.setPreScale(radius, radius, 1.0f);
  }

  public void updateStatus(Status pStatus) {
    switch (pStatus) {
      case PERFECT:
        mGuideCircleTexture.setColor(GUIDE_COLOR_PERFECT);
        break;
      case CLOSE:
      case FAR:
      case OTHER:
        mGuideCircleTexture.setColor(GUIDE_COLOR_OTHERS);
        break;
    }
  }

  public float getCircleHeight() {
    // Returns the same guide radius as layout and likewise needs the view size to be set.
    return (mViewSize.width / 2.0f - MARGIN * mDensity);
  }
}
