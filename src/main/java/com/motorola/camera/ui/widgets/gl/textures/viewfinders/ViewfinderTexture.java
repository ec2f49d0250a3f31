/*
 * Base class for viewfinder textures drawn by the GL renderer. It tracks whether the texture is
 * loaded and keeps its own copy of a 4x4 texture-coordinate matrix, an optional photo filter and a
 * preview scale. Its preview-lifecycle, tooltip and touch-gesture hooks do nothing or return false
 * here, so subclasses override the ones they need.
 */
package com.motorola.camera.ui.widgets.gl.textures.viewfinders;

import android.opengl.Matrix;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public abstract class ViewfinderTexture extends Texture {

    protected static final int VERTEX_POSITION_OFFSET_BYTES = 0;
    /**
     * Vertices are interleaved floats, three for position and then two texture coordinates. So
     * texture coordinates start 3*4 = 12 bytes in, and each vertex spans 5*4 = 20 bytes.
     */
    protected static final int VERTEX_TEXCOORD_OFFSET_BYTES = 3 * 4;
    protected static final int VERTEX_STRIDE_BYTES = (3 + 2) * 4;
    protected static final int VERTEX_POSITION_SIZE = 3;
    protected static final int VERTEX_TEXCOORD_SIZE = 2;

    protected iGlComponent mComponent;
    protected boolean mIsLoaded;
    /**
     * Filled only by setSTMatrix; holds 16 floats laid out as android.opengl.Matrix expects.
     */
    protected float mSTMatrix[] = new float[16];

    @Nullable
    protected PhotosFiltersManager.Filter mFilter;

    protected Vector3F mPreviewScale;

    public ViewfinderTexture(iRenderer context, iGlComponent component) {
        super(context);
        mComponent = component;
        // The model matrix inherited from Texture starts as identity, so no transform applies
        // until a subclass changes it.
        Matrix.setIdentityM(mMMatrix, 0);
    }

    @Override
    public void loadTexture() {
        mIsLoaded = true;
    }

    @Override
    public void unloadTexture() {
        mIsLoaded = false;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public void setVerticesData(float[] data) {

    }

    public void setVbo(int vbo) {

    }

    public Vector3F getPreviewScale() {
        // Returns null unless a subclass assigns mPreviewScale, since nothing in this class sets
        // it.
        return mPreviewScale;
    }

    public void setSTMatrix(float[] matrix) {
        // Copies the first 16 values instead of keeping the caller's array, so later edits to the
        // source do not reach this texture. A source shorter than 16 throws.
        System.arraycopy(matrix, 0, mSTMatrix, 0, 16);
    }

    public void onInitStartPreviewExit() {

    }

    public void onInitStartPreviewEnter() {
    }

    public Bundle get360ViewPointBundle() { return new Bundle(); }

    public float getPreviewOffset() {
        return 0;
    }

    /**
     * Gesture hooks return true when they consume the event; the base class consumes none.
     */
    public boolean onScroll(float dx, float dy) {
        return false;
    }

    public boolean onFling(float velocityX, float velocityY) {
        return false;
    }

    public boolean onScale(float factor) {
        return false;
    }

    public boolean onDoubleTap() {
        return false;
    }

    public void onViewfinderTooltipShow() {

    }

    public void onViewfinderTooltipHide() {

    }

    public void resetPosition() {

    }

    public boolean shouldProcessUiEventStream(float x, float y) {
        return false;
    }

    public boolean canTakeUiEvent() {
        return false;
    }

    public void setFilter(@Nullable PhotosFiltersManager.Filter filter) {
        mFilter = filter;
    }
}
