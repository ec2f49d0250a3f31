/*
 * Lays out the textures supplied by a ListAdapter as a vertical stack, renders them into one
 * offscreen framebuffer and draws that framebuffer as a single quad. When the adapter reports a
 * change, onChanged runs doLayout, which positions every item and sets mDirty and mResizeFbo. On
 * the render path, onDrawFbo then resizes the framebuffer if needed and redraws its contents when
 * it is dirty or any child is animating. Touch events are offered to the items first, with this
 * list's transforms undone. If no item handles an event, the overridden touch callbacks map the
 * point into each item's space and report hits to the OnItemClickListener.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_DEPTH_BUFFER_BIT;
import static android.opengl.GLES20.GL_FRAMEBUFFER;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

import java.util.HashSet;
import java.util.Set;

public class ListTexture extends Texture implements ListAdapter.DataSetObserver {
    private static final String TAG = ListTexture.class.getSimpleName();

    /**
     * Sentinel for mTouchDownItem when no item is held under a finger.
     */
    protected final static int NO_ITEM = -1;
    protected final iTextureManager mTextureManager;

    protected OffScreenTexture mOffScreenTexture;
    protected PointF mSize;
    protected float[] mBackgroundColor = new float[4];

    /**
     * mDirty means the framebuffer contents must be redrawn on the next onDrawFbo; mResizeFbo
     * means its pixel size no longer matches the laid-out size.
     */
    protected volatile boolean mDirty = false;
    protected volatile boolean mResizeFbo = false;
    /**
     * Orthographic projection used only while drawing the items into the framebuffer;
     * setupFboProjection rebuilds it whenever the framebuffer size changes.
     */
    private float[] mOffScreenProj;
    private iGlComponent mComponent;
    /**
     * Items that asked for continuous rendering; while it is non-empty the framebuffer is redrawn
     * every frame.
     */
    private Set<Texture> mContinuousTextures;

    /**
     * Main-thread handler; loadTexture posts the first layout through it.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    protected int mTouchDownItem = NO_ITEM;
    protected OnItemClickListener mClickListener = null;
    protected LayoutSpec mLayoutSpec;
    protected ListSizeChanged mListener = null;
    protected ListAdapter mAdapter = null;

    public interface ListSizeChanged {
        void onListSizeChange();
    }

    public interface OnItemClickListener {
        void onItemTouchDown(ListTexture listTexture, Texture item, int position);

        void onItemTouchUp(ListTexture listTexture, Texture item, int position);

        void onItemClick(ListTexture listTexture, Texture item, int position);

        void onEmptySpaceTouched(ListTexture listTexture);
    }

    public ListTexture(@NonNull iTextureManager textureManager,
                       @NonNull iRenderer renderer, @NonNull iGlComponent component) {
        super(renderer);

        mSize = new PointF();
        mLayoutSpec = LayoutSpec.getDefaultLayoutSpec();
        mTextureManager = textureManager;
        mComponent = component;
        mOffScreenTexture = new OffScreenTexture(mRenderer);
        mOffScreenProj = new float[16];
        mContinuousTextures = new HashSet<>();
        setVisibility(false);
    }

    public void setBackgroundColor(int color) {
        // Each channel is scaled from 0..255 to 0..1 for GL, e.g. 0x80FF0000 gives {1, 0, 0,
        // 128/255 ≈ 0.502}.
        mBackgroundColor[0] = (float) Color.red(color) / 255.f;
        mBackgroundColor[1] = (float) Color.green(color) / 255.f;
        mBackgroundColor[2] = (float) Color.blue(color) / 255.f;
        mBackgroundColor[3] = (float) Color.alpha(color) / 255.f;
    }

    @Override
    public PointF getLayoutSize() {
        return mSize;
    }

    @Override
    public synchronized RectWrapper getRect() {
        PointF size = getLayoutSize();
        // The rect is centred on the origin, so a 200x100 layout gives left -100, top 50, right
        // 100, bottom -50.
        return new RectWrapper(-size.x / 2, size.y / 2, size.x / 2, -size.y / 2);
    }

    @Override
    public void loadTexture() {
        if (Util.VERBOSE) Log.v(TAG, "loadTexture " + this);
        Point size = getOnScreenSize();
        // Tiny sizes = invisible view
        if (size.equals(0, 0)) {
            // A 2x2 fallback keeps the framebuffer non-empty, because setupFboProjection skips a
            // 0x0 size and would leave the projection unset.
            size.x = 2;
            size.y = 2;
        }
        mOffScreenTexture.setSize(size);
        mOffScreenTexture.setViewScale();
        mOffScreenTexture.loadTexture();
        mOffScreenTexture.setVisibility(true);
        setupFboProjection();
        // lay the list out once the current contents are known
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onChanged();
            }
        });
        setDraggable(true);
        setClickable(true);
    }

    public synchronized void setDirty() {
        mDirty = true;
    }

    @Override
    public void onDirty() {
        setDirty();
    }

    @Override
    public void onChanged() {
        // The layout runs before the listener is called, so the listener already sees the new
        // getLayoutSize.
        doLayout();
        if (mListener != null) {
            mListener.onListSizeChange();
        }
    }

    @Override
    public void setDisplayOrientation(int rotation) {
        super.setDisplayOrientation(rotation);
        if (mAdapter != null) {
            for (Texture texture : mAdapter) {
                texture.setDisplayOrientation(rotation);
            }
        }
    }

    @Override
    public void requestRenderContinuously(Texture texture) {
        // A set means repeated requests from the same item count once, so a single
        // requestRenderWhenDirty from it removes it.
        mContinuousTextures.add(texture);
        mRenderer.requestRenderContinuously(mComponent);
    }

    @Override
    public void requestRenderWhenDirty(Texture texture) {
        mContinuousTextures.remove(texture);
        // Only change rendering mode if all animating internal textures
        // stop to animate.
        if (mContinuousTextures.isEmpty()) {
            mRenderer.requestRenderWhenDirty(mComponent);
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // A hidden list, a missing adapter or an empty adapter leaves the event unhandled.
        if (!isVisible() || mAdapter == null || mAdapter.size() == 0) {
            return false;
        }
        boolean handled = false;
        // Ask child(ren) first...
        MotionEvent fakeTouchUp = undoMotionEventTransformsWithViewMatrix(event);
        // The first item that returns true stops the loop, so later items never see that event.
        for (Texture texture : mAdapter) {
            handled = texture.onUiEvent(fakeTouchUp);
            if (handled) {
                break;
            }
        }
        // The transformed events are recycled once dispatch ends; they must not be used after
        // this.
        fakeTouchUp.recycle();
        // ... handle event if not handled
        if (!handled) {
            // Only the list's own transforms are undone here, not the view offset; mapPoint
            // subtracts that offset later when hit-testing.
            MotionEvent fakeCoordinates = undoMotionEventTransforms(event);
            handled = super.onUiEvent(fakeCoordinates);
            fakeCoordinates.recycle();
        }
        return handled;
    }

    private MotionEvent undoMotionEventTransformsWithViewMatrix(MotionEvent event) {
        MotionEvent ret = undoMotionEventTransforms(event);
        // getViewMatrixOffset returns a zero vector here, so this extra translation only matters
        // if the method is overridden.
        Vector3F offset = getViewMatrixOffset();
        Matrix invert = new Matrix();
        invert.setTranslate(-offset.x, -offset.y);
        ret.transform(invert);
        return ret;
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // onDraw draws only the framebuffer quad, so the alpha must also be passed to it to take
        // effect.
        mOffScreenTexture.setAlpha(alpha);
    }

    public synchronized void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        // Registering does not lay the list out; that happens when the adapter calls onChanged, or
        // after loadTexture.
        adapter.registerDataSetObserver(this);
    }

    protected ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutSpec(LayoutSpec spec) {
        mLayoutSpec = spec;
    }

    public void setListSizeChangeListener(ListSizeChanged listener) {
        mListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public String toString() {
        return (TAG + "(" + hashCode() + "){" + super.toString()
                + " layoutSize:" + getLayoutSize()
                + " offscreenSize:" + getOnScreenSize()
                + " resize:" + mResizeFbo + " dirty:" + mDirty
                + " FBO:" + mOffScreenTexture + "}");
    }

    public void onSurfaceChanged(PreviewSize size) {
        // no-op
    }

    @Override
    public void unloadTexture() {
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            // Items are unloaded before the framebuffer they were drawn into.
            for (Texture texture : adapter) {
                texture.unloadTexture();
            }
        }
        mOffScreenTexture.unloadTexture();
    }

    protected synchronized void doLayout() {
        layout();
        // XXX: layout might reuse textures, so we cannot reuse the previous render.
        mDirty = true;
        // The comparison uses truncated sizes, so a layout of 120.7x80 matches an existing 120x80
        // framebuffer and no resize is flagged.
        mResizeFbo = mOffScreenTexture.getSize().x != (int) mSize.x
                || mOffScreenTexture.getSize().y != (int) mSize.y;
        if (Util.VERBOSE) Log.v(TAG, "doLayout " + this);
    }

    public Point getOnScreenSize() {
        // Fractions are dropped, so 120.7 becomes 120 pixels.
        return new Point((int) mSize.x, (int) mSize.y);
    }

    protected iTextureManager getTextureManager() {
        return mTextureManager;
    }

    /**
     * Stacks the items vertically. Only the X and Y axis are laid out, the Z translation of
     * every item is left at 0.
     */
    protected synchronized void layout() {
        // ... and clear all
        for (Texture texture : getAdapter()) {
            // Translations are reset before new post-translations are set, so offsets from the
            // previous layout do not carry over.
            texture.clearTranslation();
        }

        // calculate layout..
        float width = 0;
        float height = 0;
        for (int i = 0; i < getAdapter().size(); i++) {
            Texture texture = getAdapter().get(i);
            // Items without a layout size are neither measured nor positioned.
            if (texture.getLayoutSize() != null) {
                if (width < texture.getLayoutSize().x) {
                    width = texture.getLayoutSize().x;
                }
                height += texture.getLayoutSize().y;
                // no item padding after the last item
                if ((i != getAdapter().size() - 1)) {
                    height += mLayoutSpec.getItemPadding();
                }
            }
        }
        // Example with items 100x40 and 60x20, item padding 10 and bottom padding 5: width 100,
        // height 40 + 10 + 20 + 5 = 75.
        height += mLayoutSpec.getBottomPadding(); // single bottom padding..

        // calculate offset according to the justification..
        float yOffset = 0;
        for (int i = 0; i < getAdapter().size(); i++) {
            Texture texture = getAdapter().get(i);
            if (texture.getLayoutSize() != null) {
                float xOffset = 0;
                if (mLayoutSpec.getJustify() == LayoutSpec.Justify.CENTER) {
                    // centered: no horizontal offset
                } else if (mLayoutSpec.getJustify() == LayoutSpec.Justify.LEFT) {
                    // In the example, LEFT moves the 60-wide item by 30 - 50 = -20, so its left
                    // edge lines up with the widest item at x = -50.
                    xOffset = (texture.getLayoutSize().x / 2) - (width / 2);
                } else if (mLayoutSpec.getJustify() == LayoutSpec.Justify.RIGHT) {
                    // RIGHT mirrors LEFT; the 60-wide item moves by +20, so its right edge sits at
                    // x = 50.
                    xOffset = (width / 2) - (texture.getLayoutSize().x / 2);
                }

                float translateX = xOffset;
                // The top edge sits at height/2 and items go downward: item 0 centres at 37.5 - 0
                // - 20 = 17.5, and item 1 at 37.5 - 50 - 10 = -22.5, leaving the 5-unit bottom
                // padding below it.
                float translateY = (height / 2) - yOffset
                        - (texture.getLayoutSize().y / 2);

                texture.setPostTranslation(translateX, translateY, 0); // XXX: don't touch Z..
                yOffset += texture.getLayoutSize().y;
                if (i != getAdapter().size() - 1) {
                    yOffset += mLayoutSpec.getItemPadding();
                }
            }
        }
        yOffset += mLayoutSpec.getBottomPadding();

        mSize.x = width;
        // This second pass repeats the sums of the first pass, so yOffset ends equal to height (75
        // in the example).
        mSize.y = yOffset;
    }

    /**
     * We will keep track of item-down, just to so we can notify the client that touch-up is 'out'
     * of the origin bounds.
     * {@inheritDoc}
     */
    @Override
    protected void onDrag(boolean isFirstInvocation, PointF totalDragDisplacement, PointF singleDragDisplacement,
                          Vector3F deltaDragDistance, long timeElapsed, long totalTime, boolean isLastInvocation) {
        // The index check guards against the adapter having shrunk since touch-down.
        if (mTouchDownItem != NO_ITEM && deltaDragDistance != null
                && mTouchDownItem < getAdapter().size()) {
            PointF p = new PointF(deltaDragDistance.x, deltaDragDistance.y);
            Texture texture = getAdapter().get(mTouchDownItem);
            // If the drag point leaves the held item, touch-up is reported at once and the index
            // is cleared, so the later onTouchUp sends nothing more for that gesture.
            boolean isContained = texture.getRect().contains(mapPoint(texture, p));
            if (!isContained && mClickListener != null) {
                mClickListener.onItemTouchUp(this, texture, mTouchDownItem);
                mTouchDownItem = NO_ITEM;
            }
        }
    }

    @Override
    protected synchronized void onDraw(float[] matrix, float[] projection) {
        // child textures are already drawn into the FBO, only the FBO is drawn here

        android.opengl.Matrix.setIdentityM(mMvpMatrix, 0);
        // Items never draw to the screen directly; only this model matrix combined with the
        // caller's matrix places the framebuffer quad.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, matrix);

        // draw FBO
        mOffScreenTexture.draw(mMvpMatrix, projection);
    }

    @Override
    public void onPreDraw(float[] matrix, float[] projection) {
        super.onPreDraw(matrix, projection);
        for (Texture texture : getAdapter()) {
            // Every item gets its pre-draw pass with the list's matrices, matching what onDrawFbo
            // later passes through.
            texture.onPreDraw(matrix, projection);
        }
    }

    @Override
    public void drawFbo(float[] matrix, float[] projection) {
        // Goes straight to onDrawFbo.
        onDrawFbo(matrix, projection);
    }

    /**
     * Update FBO here.
     */
    @Override
    protected synchronized void onDrawFbo(float[] matrix, float[] projection) {
        // draw all children
        for (Texture texture : getAdapter()) {
            // Items render any framebuffers of their own first, so their output is ready before it
            // is drawn into this list's framebuffer.
            texture.drawFbo(matrix, projection);
        }
        if (mResizeFbo) {
            // The resize comes before the content redraw, so the redraw uses the new size and
            // projection.
            resizeFbo();
        }
        // Any animating item forces a redraw, even if nothing was laid out.
        mDirty |= !mContinuousTextures.isEmpty();
        if (mDirty) {
            onDrawFboContents(matrix, mOffScreenProj);
        }
    }

    protected void onDrawFboContents(float[] matrix, float[] projection) {
        if (!mDirty) {
            return;
        }
        if (Util.VERBOSE) Log.v(TAG, "updating FBO contents for " + this);
        // The clear colour is set before the bind and the clear, so the framebuffer is filled with
        // mBackgroundColor.
        GlToolBox.clearColor(mBackgroundColor[0], mBackgroundColor[1], mBackgroundColor[2], mBackgroundColor[3]);
        GlToolBox.bindFramebuffer(GL_FRAMEBUFFER, mOffScreenTexture.getFb());
        GlToolBox.clear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        // The viewport must match the framebuffer, or items would be drawn at screen scale.
        mOffScreenTexture.setViewPort();
        for (Texture texture : getAdapter()) {
            texture.draw(matrix, projection);
        }
        // Cleared only after all items are drawn; the next redraw waits for setDirty, a layout or
        // an animating item.
        mDirty = false;
    }

    /**
     * A single tap must not trigger multiple item notifications
     * {@inheritDoc}
     */
    @Override
    protected void onSingleTap(PointF event, long downTime, long upTime) {
        final ListAdapter adapter = getAdapter();
        int size = adapter.size();
        // Items are tested in adapter order and the first hit returns, so overlapping items report
        // only the lower index.
        for (int i = 0; i < size; i++) {
            Texture texture = adapter.get(i);
            final PointF pt = mapPoint(texture, event);
            if (texture.getRect().contains(pt)) {
                if (mClickListener != null) {
                    mClickListener.onItemClick(this, texture, i);
                }
                return;
            }
        }
        if (mClickListener != null) {
            mClickListener.onEmptySpaceTouched(this);
        }
    }

    @Override
    protected void onTouchDown(PointF event, long time) {
        final ListAdapter adapter = getAdapter();
        int size = adapter.size();
        for (int i = 0; i < size; i++) {
            Texture texture = adapter.get(i);
            final PointF pt = mapPoint(texture, event);
            if (texture.getRect().contains(pt)) {
                if (mClickListener != null) {
                    // The index is recorded only when a listener exists, so without one onDrag and
                    // onTouchUp report nothing.
                    mTouchDownItem = i;
                    mClickListener.onItemTouchDown(this, texture, i);
                }
                return;
            }
        }
        if (mClickListener != null) {
            mClickListener.onEmptySpaceTouched(this);
        }
    }

    @Override
    protected void onTouchUp(PointF event, long timeDiff, long time) {
        // Touch up is only propagated for the item the finger went down on.
        if (mTouchDownItem != NO_ITEM && mClickListener != null
                && !getAdapter().isEmpty() && mTouchDownItem < getAdapter().size()) {
            final Texture texture = getAdapter().get(mTouchDownItem);
            mClickListener.onItemTouchUp(this, texture, mTouchDownItem);
            mTouchDownItem = NO_ITEM;
        }
    }

    public Vector3F getViewMatrixOffset() {
        // A zero offset means no extra view translation; mapPoint and the event transforms both
        // read it.
        return new Vector3F();
    }

    /**
     * Update Frame Buffer Object size.
     */
    protected void resizeFbo() {
        // no resize needed
        if (!mResizeFbo) return;

        // Resize FBO
        mOffScreenTexture.setSize(getOnScreenSize());
        mOffScreenTexture.setViewScale();
        mOffScreenTexture.resizeTexture();
        // The projection must follow the new size, and the flag is cleared only after the
        // framebuffer has been resized.
        setupFboProjection();
        mResizeFbo = false;
    }

    protected PointF mapPoint(Texture texture, PointF pt) {
        Vector3F post = texture.getPostTranslation();
        Vector3F offset = getViewMatrixOffset();
        Matrix mapping = new Matrix();
        // The point moves into item space: an item posted at (0, 17.5) with zero offset turns (10,
        // 20) into (10, 2.5), which is then tested against the item's rect.
        mapping.preTranslate(-(offset.x + post.x), -(offset.y + post.y));
        float[] points = new float[]{pt.x, pt.y};
        mapping.mapPoints(points, points);
        return new PointF(points[0], points[1]);
    }

    protected void setupFboProjection() {
        Point size = mOffScreenTexture.getSize();
        if (size.equals(0, 0)) {
            return;
        }
        float oX = size.x / 2.f;
        float oY = size.y / 2.f;
        android.opengl.Matrix.setIdentityM(mOffScreenProj, 0);
        // Spanning the full pixel size gives one unit per framebuffer pixel; a 100x76 buffer gives
        // x -50..50 and y -38..38, with depth 10..20.
        android.opengl.Matrix.orthoM(mOffScreenProj, 0, -oX, oX, -oY, oY, 10.0F, 20.0F);
    }
}
