package com.motorola.camera.ui.widgets.gl;

import android.graphics.Point;
import android.graphics.PointF;

import com.motorola.camera.EventListener;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;

/**
 * Common renderer interface.
 *
 * What the GL components and textures ask of the surface that draws them.
 */
public interface iRenderer extends EventListener {

    /** Asks for one frame to be drawn. */
    void requestRenderSurface();

    /** Keeps drawing frames while the component animates. */
    void requestRenderContinuously(iGlComponent component);

    /** Stops the continuous frames that the component asked for. */
    void requestRenderWhenDirty(iGlComponent component);

    iTextureAtlas getTextureAtlas();

    VboManager getVboManager();

    ShaderFactory getShaderFactory();

    Shader getShader(ShaderFactory.Shaders type);

    /** Restores the default blend function. */
    void resetBlendFunc();

    void setSurface(SurfaceManager.SurfaceHolder surfaceHolder);

    double getGlesVersion();

    float getScreenBrightness();

    void setScreenBrightness(float brightness);

    PointF getNavBarSize();

    float getInsetTop();

    float getYOffsetIfNotWideScreen();

    float getTsbOffsetIfNotWideScreen();

    float getTsbOffsetIfNotWideScreen(PreviewSize previewSize);

    PointF getTsbOffsetBasedOnOrientation();

    Point getOneNavBarOffsetBasedOnOrientation();

    Point getSurfaceSize();

    Point getMaxSurfaceSize();

    ResourceTexture.DPI getSurfaceDpi();

    /** @return the scale from dp to the surface's pixels */
    float getSurfaceDensity();

    boolean isLargeDisplay();

    void playHaptic(int hapticType);

    void runOnGlThread(Runnable runnable);

    void runOnGlThreadMonitor(Runnable runnable, String tag);
}
