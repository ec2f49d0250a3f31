/*
 * A composite GL texture that shows either a small tappable dot or a text value. When it is built
 * with an image resource id other than -1, it can instead show an image drawn over a black inner
 * circle and a white outline circle. The constructor creates each child and routes single taps on
 * the dot, the text or the image to the abstract handleSingleTap. setSelected decides which
 * children are visible. Loading, drawing, pre-draw, alpha, post-translation and touch dispatch are
 * all forwarded to the children, and the image group is touched only when mImageTex exists.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * 2 states texture, one is a dot, other is text or a drawable
 */
public abstract class DotToggleTexture extends Texture {

    /** For scaling */
    public float mDensity;
    /** This is the resource texture */
    public ResourceTexture mImageTex;
    /** This is the button when the option is not selected */
    public AnimatedButtonTexture mDotTex;
    /** This is the texture for the inner background of the image */
    public SmoothCircleTexture mBgInner;
    /** This is the outline outside of the image texture */
    public SmoothCircleTexture mOutline;
    /** This is the text texture holding the option's value */
    public TextTexture mValueTex;
    /** True is this texture is selected, false otherwise */
    public boolean mSelected;
    /* X position of the value text */
    public float mValueX;

    public DotToggleTexture(iRenderer renderer, iGlComponent texture, String underString,
            float xPos, int resId) {
        super(renderer);
        // The cast requires the renderer to be a PreviewSurfaceView.SurfaceTextureRenderer, or a
        // ClassCastException is thrown. The density read here scales the touch slop, the circle
        // sizes and the text outline.
        mDensity = ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).getSurfaceDensity();
        mDotTex = new AnimatedButtonTexture(mRenderer, texture) {
            @Override
            public void onSingleTap(PointF location, long when, long downTime) {
                DotToggleTexture.this.handleSingleTap();
            }

            @Override
            public Trigger getButtonEvent(long when, long downTime) {
                // The dot returns no Trigger, so a tap on it has an effect only through
                // handleSingleTap.
                return null;
            }
        };
        mDotTex.setButtonResources(400, 400, -1, -1);
        mDotTex.setClickable(true);
        // The slop is density * 40 / 2, which is 20 units per density step; for example, a density
        // of 3 gives 60. The text and image children use the same value.
        mDotTex.mTouchBehavior.mInitialTouchSlop = mDensity * 40 / 2;
        mValueTex = new TextTexture(mRenderer, underString, 14, -1, 0) {
            @Override
            public void onSingleTap(PointF location, long when, long downTime) {
                DotToggleTexture.this.handleSingleTap();
            }
        };
        mValueTex.setClickable(true);
        mValueTex.mTouchBehavior.mInitialTouchSlop = mDensity * 40 / 2;
        mValueTex.setTypeface(TextTexture.SANS_SERIF);
        mValueTex.setOutline(mDensity, LayoutManager.OUTLINE_COLOR);
        // With resId of -1, mImageTex, mOutline and mBgInner all stay null. Every later method
        // checks mImageTex before using any of the three, because they are created together.
        if (resId != -1) {
            mImageTex = new ResourceTexture(mRenderer, resId) {
                @Override
                public void onSingleTap(PointF location, long when, long downTime) {
                    DotToggleTexture.this.handleSingleTap();
                }
            };
            mImageTex.setClickable(true);
            mImageTex.mTouchBehavior.mInitialTouchSlop = mDensity * 40 / 2;
            mOutline = new SmoothCircleTexture(mRenderer,
                    GlToolBox.Color.WHITE, false);
            mBgInner = new SmoothCircleTexture(mRenderer,
                    GlToolBox.Color.BLACK, false);
        }
        mValueTex.setText(underString);
        // When underString is null, mValueX keeps its default of 0 and xPos is ignored.
        if (underString != null) {
            mValueX = xPos;
        }
    }

    @Override
    public PointF getLayoutSize() {
        // The size comes from the first visible child, in the order text, dot, image, and falls
        // back to this texture's own mScaledSize when none is visible.
        if (mValueTex.isVisible()) {
            return mValueTex.getLayoutSize();
        } else if (mDotTex.isVisible()) {
            return mDotTex.getLayoutSize();
        } else {
            if (mImageTex != null && mImageTex.isVisible()) {
                return mImageTex.getLayoutSize();
            } else {
                return mScaledSize;
            }
        }
    }

    @Override
    public String getText() {
        return mValueTex.mValue;
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public synchronized void loadTexture() {
        mDotTex.loadTexture();
        mValueTex.loadTexture();
        if (mImageTex != null) {
            mImageTex.loadTexture();
            mOutline.loadTexture();
            mBgInner.loadTexture();
            // The inner disc is prescaled to 37 * density / 2 and the outline to 40 * density / 2.
            // At density 2 these are 37 and 40, so the white outline is larger and shows around
            // the black disc.
            mBgInner.setPreScale(37 * mDensity / 2,
                    37 * mDensity / 2, 0);
            mOutline.setPreScale(40 * mDensity / 2,
                    40 * mDensity / 2, 0);
        }
    }

    @Override
    public synchronized void onDraw(float[] vpMatrix, float[] projMatrix) {
        if (mDotTex.mVisible) {
            mDotTex.onDraw(vpMatrix, projMatrix);
        }
        if (mValueTex.mVisible) {
            mValueTex.onDraw(vpMatrix, projMatrix);
        }
        // Draw order matters here: the outline first, then the black inner disc over it, then the
        // image on top. The dot and the text are drawn before the image group.
        if (mImageTex != null) {
            if (mOutline.mVisible) {
                mOutline.onDraw(vpMatrix, projMatrix);
            }
            if (mBgInner.mVisible) {
                mBgInner.onDraw(vpMatrix, projMatrix);
            }
            if (mImageTex.mVisible) {
                mImageTex.onDraw(vpMatrix, projMatrix);
            }
        }
    }

    @Override
    public void onPreDraw(float[] view, float[] projection) {
        if (mImageTex != null) {
            // Only the dot receives the view and projection matrices; the image and text pre-draw
            // take no arguments.
            mImageTex.onPreDraw();
        }
        mValueTex.onPreDraw();
        mDotTex.onPreDraw(view, projection);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // A hidden texture consumes no events, so its children never see touches while it is
        // invisible.
        if (!mVisible) {
            return false;
        }

        // Because || short-circuits, the dot gets the event first; if it consumes it, the text and
        // the image are not offered it.
        if (mDotTex.onUiEvent(event) || mValueTex.onUiEvent(event)) {
            return true;
        }

        return mImageTex != null && mImageTex.onUiEvent(event);
    }

    /**
     * Sets the alpha (transparency) of this view.
     *
     * @param f
     *            the alpha value.
     */
    @Override
    public void setAlpha(float f) {
        // This texture's own alpha is set under its own lock, the same lock held by loadTexture,
        // onDraw and unloadTexture. The three image-group children have mAlpha written directly,
        // each under that child's lock, instead of through their setAlpha.
        synchronized (this) {
            mAlpha = f;
        }
        mDotTex.setAlpha(f);
        mValueTex.setAlpha(f);
        if (mImageTex != null) {
            synchronized (mOutline) {
                mOutline.mAlpha = f;
            }
            synchronized (mBgInner) {
                mBgInner.mAlpha = f;
            }
            synchronized (mImageTex) {
                mImageTex.mAlpha = f;
            }
        }
    }

    @Override
    public void setPostTranslation(float x, float y, float z) {
        // In this overload each image-group child receives its own new Vector3F. The dot and the
        // text go through their own setPostTranslation.
        setTranslation(Translations.POST_TRANSLATE, new Vector3F(x, y, z));
        mDotTex.setPostTranslation(x, y, z);
        mValueTex.setPostTranslation(x, y, z);
        if (mImageTex != null) {
            mOutline.setTranslation(Translations.POST_TRANSLATE, new Vector3F(x, y, z));
            mBgInner.setTranslation(Translations.POST_TRANSLATE, new Vector3F(x, y, z));
            mImageTex.setTranslation(Translations.POST_TRANSLATE, new Vector3F(x, y, z));
        }

    }

    /**
     * Select this texture.
     *
     * @param flag
     *            true if this is the selected texture, false otherwise if this texture is the dot
     *            version
     * @param flag1
     *            true to show the image version, if there is one
     */
    public void setSelected(boolean flag, boolean flag1) {
        mSelected = flag;
        // Without an image, or with flag1 false, selected shows only the text and unselected shows
        // only the dot, and the image group is hidden. With an image and flag1 true, the image is
        // always shown, the outline and inner disc appear only when selected, and the text and dot
        // are hidden.
        if (mImageTex == null || !flag1) {
            mValueTex.setVisibility(flag);
            mDotTex.setVisibility(!flag);
            if (mImageTex != null) {
                mOutline.setVisibility(false);
                mBgInner.setVisibility(false);
                mImageTex.setVisibility(false);
            }
        } else {
            mImageTex.setVisibility(true);
            mOutline.setVisibility(flag);
            mBgInner.setVisibility(flag);
            mValueTex.setVisibility(false);
            mDotTex.setVisibility(false);
        }
    }

    @Override
    public synchronized void unloadTexture() {
        // Unloading mirrors loadTexture, so the same set of children is released.
        mDotTex.unloadTexture();
        mValueTex.unloadTexture();
        if (mImageTex != null) {
            mImageTex.unloadTexture();
            mOutline.unloadTexture();
            mBgInner.unloadTexture();
        }
    }

    @Override
    public void setPostTranslation(Vector3F t) {
        // Unlike the float overload, this passes the same Vector3F instance t to this texture and
        // to every child.
        setTranslation(Translations.POST_TRANSLATE, t);
        mDotTex.setTranslation(Translations.POST_TRANSLATE, t);
        mValueTex.setTranslation(Translations.POST_TRANSLATE, t);
        if (mImageTex != null) {
            mOutline.setTranslation(Translations.POST_TRANSLATE, t);
            mBgInner.setTranslation(Translations.POST_TRANSLATE, t);
            mImageTex.setTranslation(Translations.POST_TRANSLATE, t);
        }

    }

    /**
     * Subclasses implement the tap response. The dot, text and image children each call it from
     * their onSingleTap.
     */
    public abstract void handleSingleTap();

}
