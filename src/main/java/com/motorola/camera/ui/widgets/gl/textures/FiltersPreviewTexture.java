/*
 * Draws a strip of filter previews over the camera view, scrolls it by drag and fling, and reports
 * which filter a tap lands on. Each filter is drawn with one shared copy of the camera preview
 * texture: its filter, scale and translation are changed per item, and a scissor box clips it to
 * that item's square. updateLayout turns density, preview size and layout bounds into item sizes,
 * stride and scroll limits, which onDraw and onSingleTap then read. Nothing is laid out or drawn
 * until the view size, preview size and layout bounds have all been set. Display orientations of
 * 0, 90, 180 and 270 choose the axis and direction of the strip on screen.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.provider.photos.PhotosFiltersManager.Filter;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.CameraPreview;
import com.motorola.camera.ui.widgets.gl.DragBehavior;
import com.motorola.camera.ui.widgets.gl.DrawOrder;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.TextureManager;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Filters preview list.
 */
public class FiltersPreviewTexture extends Texture {

    public interface FilterChangeListener {
        public void onFilterChanged(Filter filter);
    }

    /**
     * Read from the application's color resources when the class is initialised, so
     * CameraApp.sInstance must exist by then.
     */
    public final static int PREVIEW_OUTLINE_SELECTED = CameraApp.sInstance
            .getColor(R.color.filters_preview_outline_selected);

    /**
     * Runs the fling animation, which is registered under id 1 so that a new drag can cancel it.
     */
    public final AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * When the content is narrower than the layout, updateLayout makes this equal to
     * mScrollMinimum, so the position cannot move.
     */
    public float mScrollMaximum;

    public float mScrollMinimum;

    /**
     * Offset along the strip, kept between the two limits by scrollBy and updateLayout.
     */
    public float mScrollPosition;
    
    /**
     * Surface pixels per dp, set in loadTexture; updateLayout multiplies every dp size by it, so a
     * zero here makes every item size and the stride zero.
     */
    public float mDensity;
    
    public float mItemWidth;
    
    public LayoutBounds mLayoutBounds;
    
    public float mSidePadding;
    
    /**
     * Item width plus the 8dp gap; the distance from one preview's centre to the next.
     */
    public float mItemStride;

    public float mPreviewScale;

    public float mPreviewScaleSelected;

    /**
     * Negative, so inset() grows the selected item's clip square by 4dp on each side (48dp against
     * 40dp).
     */
    public float mPreviewInsetSelected;

    public PreviewSize mPreviewSize;

    /**
     * Used to turn centre-origin coordinates into window pixels for the scissor box.
     */
    public PreviewSize mViewSize;

    public final List<Filter> mFilters = new ArrayList<Filter>();

    public Filter mSelectedFilter = null;
    
    public FilterChangeListener mFilterChangeListener;

    public RectangleTexture mPreviewOutlineTexture;

    public FrameTexture mBackgroundTexture;

    public iTextureManager mTextureManager;

    public iGlComponent mComponent;

    /**
     * Offset that turns a tap measured from the centre into a position along the content; see
     * onSingleTap.
     */
    public float mSelectOffset;

    /** How far the carousel is open, 0 to 1; the previews fade with it. */
    public float mCarouselState = 1f;

    public FiltersPreviewTexture(iRenderer renderer, iTextureManager textureManager, iGlComponent component,
            FilterChangeListener filterChangeListener) {
        super(renderer);

        mTextureManager = textureManager;
        mComponent = component;
        mFilterChangeListener = filterChangeListener;

        // Fully transparent frame, scaled in updateLayout to cover the layout bounds.
        mBackgroundTexture = new FrameTexture(renderer, 0x00000000, false);

        mPreviewOutlineTexture = new RectangleTexture(renderer, PREVIEW_OUTLINE_SELECTED);
        // Unit square, later pre-scaled in updateLayout to the outline size.
        mPreviewOutlineTexture.setRect(new RectWrapper(-1f, 1f, 1f, -1f));
        mPreviewOutlineTexture.setVisibility(true);
    }

    /**
     * Scrolls the list by the given delta, kept within the scroll limits, and requests a new frame.
     */
    public static void scrollBy(FiltersPreviewTexture texture, float delta) {
        // The clamp keeps the position inside the current limits; the cast means the renderer must
        // be a SurfaceTextureRenderer.
        texture.mScrollPosition = Util.clamp(texture.mScrollPosition + delta, texture.mScrollMinimum,
                texture.mScrollMaximum);

        ((PreviewSurfaceView.SurfaceTextureRenderer)texture.mRenderer).mRenderRequest = true;
    }

    @Override
    public void loadTexture() {
        mDensity = ((PreviewSurfaceView.SurfaceTextureRenderer)mRenderer).getSurfaceDensity();
        mBackgroundTexture.loadTexture();
        mPreviewOutlineTexture.loadTexture();
    }

    @Override
    public void unloadTexture() {
        mBackgroundTexture.unloadTexture();
        mPreviewOutlineTexture.unloadTexture();
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        // Advances any running fling before this frame is drawn.
        mAnimationTracker.animationUpdate(viewMatrix);

        mBackgroundTexture.onPreDraw(viewMatrix, projectionMatrix);
        mPreviewOutlineTexture.onPreDraw(viewMatrix, projectionMatrix);
    }

    @Override
    public void onDraw(float[] sceneRotation, float[] parentScale) {
        // Layout values are unset until all three are known.
        if (mViewSize == null || mPreviewSize == null || mLayoutBounds == null) {
            return;
        }

        multiplyMatrix(mMvpMatrix, mMMatrix, sceneRotation);

        mBackgroundTexture.draw(mMvpMatrix, parentScale);

        // One texture copy serves every item; each pass through the loop below changes its filter,
        // scale and translation before drawing.
        CameraPreviewTexture cameraPreviewTex = ((CameraPreview) ((TextureManager) mTextureManager).mComponents
                .get(DrawOrder.CAMERA_PREVIEW)).getCameraPreviewTexCopy(mComponent);
        // Previews fade with both this texture's alpha and how far the carousel is open.
        cameraPreviewTex.setAlpha(mAlpha * mCarouselState);
        cameraPreviewTex.setPostRotation(-mDisplayOrientation, 0, 0, 1);

        RectWrapper bounds = getRect();

        // Distance from the strip's leading edge to the centre of the first item, after scrolling.
        float itemOffset = mItemWidth / 2f - mScrollPosition + mSidePadding;
        float xOffset;
        float yOffset;
        // The leading edge is the left edge at 0, the right edge at 180, the lower edge at 90 and
        // the upper edge at 270; any other value takes the 270 branch.
        if (mDisplayOrientation == 0 || mDisplayOrientation == 180) {
            if (mDisplayOrientation == 0) {
                xOffset = bounds.centerX() - bounds.width() / 2f + itemOffset;
            } else {
                xOffset = bounds.width() / 2f + bounds.centerX() - itemOffset;
            }
            yOffset = bounds.centerY();
        } else {
            xOffset = bounds.centerX();
            if (mDisplayOrientation == 90) {
                yOffset = bounds.centerY() - bounds.height() / 2f + itemOffset;
            } else {
                yOffset = bounds.height() / 2f + bounds.centerY() - itemOffset;
            }
        }

        // Half of the 40dp item size; itemSpace is the first item's square in screen coordinates.
        float iconSizeScaled = 40 * mDensity / 2f;

        RectF itemSpace = new RectF(xOffset - iconSizeScaled, yOffset + iconSizeScaled,
                xOffset + iconSizeScaled, yOffset - iconSizeScaled);

        RectWrapper viewportRect = new RectWrapper(new RectF());

        // Limit the bounds across the list to the bounds height
        float leftToTake = bounds.height();
        // At 90 and 270 the width across the strip is cut to the bounds height, anchored at the
        // left or right edge; other values leave the bounds as they are.
        switch (mDisplayOrientation) {
            case 0:
                bounds.mRectF.bottom = bounds.mRectF.top - leftToTake;
                break;
            case 90:
                bounds.mRectF.right = bounds.mRectF.left + leftToTake;
                break;
            case 180:
                bounds.mRectF.top = bounds.mRectF.bottom + leftToTake;
                break;
            case 270:
                bounds.mRectF.left = bounds.mRectF.right - leftToTake;
                break;
        }

        // X offset of the first item in the texture's own frame, which the scene rotation turns
        // onto the screen. With a width of 1000, density 1, no waterfall inset and a scroll of 0,
        // this is -500 + 16 + 20 = -464.
        float translation = -mLayoutBounds.mWidth / 2f - mScrollPosition + mItemWidth / 2f + mSidePadding;

        // Each preview is the whole camera frame scaled down, so the scissor box is what limits it
        // to its square.
        GlToolBox.enable(GLES20.GL_SCISSOR_TEST);
        for (Filter filter : mFilters) {
            boolean selected = Objects.equals(mSelectedFilter, filter);

            viewportRect.mRectF.set(itemSpace);
            if (selected) {
                viewportRect.inset(mPreviewInsetSelected, mPreviewInsetSelected);
            }

            // Only items whose square overlaps the bounds are drawn, but every item still advances
            // the offsets below.
            if (viewportRect.intersect(bounds)) {

                if (mViewSize != null) {
                    int width = Math.round(viewportRect.width());
                    int height = Math.round(viewportRect.height());

                    // Shifts from centre-origin coordinates to window pixels. A square centred at
                    // -464 with width 40 in a 1080-wide view gives x = round(-464 - 20 + 540) =
                    // 56.
                    int x = Math.round(viewportRect.centerX() - viewportRect.width() / 2f
                            + mViewSize.width / 2f);
                    int y = Math.round(viewportRect.centerY() - viewportRect.height() / 2f
                            + mViewSize.height / 2f);
                    
                    GlToolBox.scissor(x, y, width, height);
                }

                // The selected item is drawn larger and given a larger clip square.
                float texScale = selected ? mPreviewScaleSelected : mPreviewScale;
                cameraPreviewTex.setFilter(filter);
                cameraPreviewTex.setScale(texScale, texScale, 1);
                cameraPreviewTex.setPostTranslation(translation, 0, 0);
                cameraPreviewTex.draw(mMvpMatrix, parentScale);

                if (selected) {
                    mPreviewOutlineTexture.setPostTranslation(translation, 0, 0);
                    mPreviewOutlineTexture.draw(mMvpMatrix, parentScale);
                }
            }

            // Translation always moves along x in the texture frame, while the screen-space square
            // moves along the axis that matches the orientation.
            translation += mItemStride;

            // On screen, items advance towards +x at 0, towards +y at 90, and the opposite way at
            // 180 and 270.
            float direction = (mDisplayOrientation == 0 || mDisplayOrientation == 90) ? 1 : -1;

            if (mDisplayOrientation == 0 || mDisplayOrientation == 180) {
                itemSpace.offset(direction * mItemStride, 0);
            } else {
                itemSpace.offset(0, direction * mItemStride);
            }
        }
        // Switched off so that later draws are not clipped to the last item's square.
        GlToolBox.disable(GLES20.GL_SCISSOR_TEST);
    }

    @Override
    public float getScaledHeight() {
        // Zero until layout bounds are set.
        return mLayoutBounds != null ? mLayoutBounds.mHeight : 0;
    }

    @Override
    public float getScaledWidth() {
        return mLayoutBounds != null ? mLayoutBounds.mWidth : 0;
    }

    public void setLayoutBounds(LayoutBounds layoutBounds) {
        mLayoutBounds = layoutBounds;
        // The scroll range depends on the bounds width, so it is worked out again here.
        updateLayout();
    }

    /** Shows the given filters, in their order, in place of those shown. */
    public synchronized void setFilters(List<Filter> filters) {
        // Copies the given elements; the scroll range is then worked out again for the new count
        // and the position is clamped to it.
        mFilters.clear();
        mFilters.addAll(filters);
        updateLayout();
    }

    /** Marks the filter as the selected one, or none for null. */
    public synchronized void setSelectedFilter(Filter filter) {
        // Takes effect on the next frame, when onDraw compares each filter with this one using
        // Objects.equals.
        mSelectedFilter = filter;
    }

    public void setCarouselState(float carouselState) {
        // Stored only; onDraw multiplies the preview alpha by it.
        mCarouselState = carouselState;
    }

    /**
     * Works out every size, the stride and the scroll range. At density 2 with a preview whose
     * shorter side is 720: items are 80px at a scale of 80/720, the selected one is 96/720, the
     * inset is -8, the gap is 16 and the stride is 96.
     */
    public final void updateLayout() {
        if (mViewSize == null || mPreviewSize == null || mLayoutBounds == null) {
            return;
        }

        float previewSize = 40 * mDensity;
        mPreviewScale = previewSize / mPreviewSize.getMin();

        previewSize = 48 * mDensity;
        mPreviewScaleSelected = previewSize / mPreviewSize.getMin();

        float selectOffset = (previewSize - 40 * mDensity) / 2;
        mPreviewInsetSelected = -selectOffset;

        previewSize = 40 * mDensity;
        mItemWidth = previewSize;
        
        float itemSpace = 8 * mDensity;
        // The waterfall inset keeps the first and last items clear of curved display edges.
        mSidePadding = CameraApp.sInstance.getWaterfallDisplayDimensionX() + (16 * mDensity);
        mItemStride = mItemWidth + itemSpace;

        float frameWidth = 1 * mDensity;
        // The outline is a 48dp square less one line width, half-sized because the unit rect spans
        // -1 to 1.
        previewSize = 48 * mDensity;
        previewSize -= frameWidth;

        int itemCount = mFilters.size();
        // Content length minus the visible width. With density 1, no waterfall inset, 3 items and
        // a width of 1000, this is 120 + 32 + 16 - 1000 = -832.
        float contentWidth = itemCount * mItemWidth + mSidePadding * 2 + (itemCount - 1) * itemSpace
                - mLayoutBounds.mWidth;
        // When the content fits, both limits become contentWidth / 2 (-416 in that example), which
        // shifts the items to the centre; otherwise the range runs from 0 to the overflow.
        mScrollMinimum = Math.min(0, contentWidth / 2f);
        mScrollMaximum = mScrollMinimum < 0 ? mScrollMinimum : Math.max(0, contentWidth);

        // Half the width less the side padding puts the tap origin at the first item's leading
        // edge; adding half a gap splits each gap between the items on either side.
        mSelectOffset = mLayoutBounds.mWidth / 2f + itemSpace / 2 - mSidePadding;

        mBackgroundTexture.setPreScale(mLayoutBounds.mWidth / 2f, mLayoutBounds.mHeight / 2f, 1);
        mPreviewOutlineTexture.setLineWidth(frameWidth);
        mPreviewOutlineTexture.setPreScale(previewSize / 2f, previewSize / 2f, 1);

        // Keeps the position valid after the limits change.
        mScrollPosition = Util.clamp(mScrollPosition, mScrollMinimum, mScrollMaximum);
    }

    @Override
    public void setSizes(PreviewSize viewSize, PreviewSize previewSize) {
        mViewSize = viewSize;
        mPreviewSize = previewSize;

        updateLayout();
    }

    /**
     * Drag filters list.
     */
    public final DragBehavior mDragBehavior = new DragBehavior() {

        @Override
        public void onDragApplyValue(float value) {
            scrollBy(FiltersPreviewTexture.this, value);
        }

        @Override
        public void onDragEnd(final float velocity) {
            // Small release speeds end the drag with no fling.
            if (Math.abs(velocity) > 1) {
                final FiltersPreviewTexture texture = FiltersPreviewTexture.this;
                final float initialScrollPosition = texture.mScrollPosition;

                GeneralAnimation animation = new GeneralAnimation(
                        new GeneralAnimation.GeneralAnimationCallback() {
                            // Estimated position of the animation
                            public float mPosition;

                            @Override
                            public void applyValue(Animation animation, float progress) {
                                if (animation.mCanceled) {
                                    return;
                                }

                                // The target moves by up to 250 * velocity / 2 as progress goes
                                // from 0 to 1; with a velocity of 2 it moves 250 from where the
                                // fling started.
                                mPosition = initialScrollPosition + progress * 250f * velocity
                                        / 2f;

                                // Moving by the gap to the target, rather than by a fixed step,
                                // lets scrollBy's clamp hold the position at a limit without
                                // drift.
                                float dragValue = mPosition - texture.mScrollPosition;
                                scrollBy(texture, dragValue);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ((PreviewSurfaceView.SurfaceTextureRenderer)texture.mRenderer)
                                        .requestRenderWhenDirty(texture.mComponent);
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                ((PreviewSurfaceView.SurfaceTextureRenderer)texture.mRenderer)
                                        .requestRenderContinuously(texture.mComponent);
                            }
                        }, 250, 0, 1, Animation.RepeatMode.RESTART, 0);

                // Makes the fling slow down towards its end.
                animation.mInterpolator = new DecelerateInterpolator();
                animation.startAnimation(texture, mDisplayOrientation);

                // Id 1 matches the cancelAnimation call in onDragStart.
                texture.mAnimationTracker.addAnimation(animation, 1);
            }
        }

        @Override
        public void onDragStart(PointF position) {
            // A new touch stops any running fling; applyValue then returns at once because the
            // animation is marked canceled.
            mAnimationTracker.cancelAnimation(1);
        }

    };

    @Override
    public void onDrag(boolean virtual, PointF startPoint, PointF deltaPoint, Vector3F startAngle,
            long timeOfPreviousMove, long timeOfThisMove, boolean hasMoved) {
        float value;
        if (deltaPoint != null) {
            int sign;
            // Takes the drag component along the strip's axis: +x at 0, -x at 180, +y at 90 and -y
            // at 270.
            if (mDisplayOrientation == 0 || mDisplayOrientation == 180) {
                sign = 1;
                if (mDisplayOrientation == 180) {
                    sign = -1;
                }
                value = sign * deltaPoint.x;
            } else {
                sign = 1;
                if (mDisplayOrientation == 180 || mDisplayOrientation == 270) {
                    sign = -1;
                }
                value = sign * deltaPoint.y;
            }
        } else {
            // A missing delta is passed on as a drag of zero.
            value = 0;
        }

        mDragBehavior.drag(startPoint, value, virtual, mComponent);
    }

    @Override
    public void onSingleTap(PointF position, long timeDown, long timeUp) {
        boolean isRotated0Or180 = mDisplayOrientation == 0 || mDisplayOrientation == 180;
        boolean invert = mDisplayOrientation == 180 || mDisplayOrientation == 270;

        RectWrapper rect = getRect();

        float centerPoint = isRotated0Or180 ? rect.centerX() : rect.centerY();
        float sign = invert ? -1 : 1;
        float tapPoint = isRotated0Or180 ? position.x : position.y;
        // Tap distance from the centre along the strip, with its sign flipped at 180 and 270 so
        // that it grows in the direction the items advance.
        float value = (tapPoint - centerPoint) * sign;

        // The stride is zero before layout or while density is zero; dividing by it would give a
        // meaningless index.
        if(mItemStride < 0.001f){
            return;
        }
        
        // Tap position in content coordinates divided by the stride. With selectOffset 488, scroll
        // 0 and stride 48, a tap 480 left of the centre gives floor(8 / 48) = 0, the first item.
        int index = (int) Math.floor((mSelectOffset + mScrollPosition + value) / mItemStride);
        
        // Taps on the side padding or past the last item fall outside the list and are ignored.
        // The listener is told even when the filter is already selected, and selection itself
        // changes only through setSelectedFilter.
        if (index >= 0 && index < mFilters.size()) {
            final Filter filter = mFilters.get(index);
            mFilterChangeListener.onFilterChanged(filter);
        }
    }

}
