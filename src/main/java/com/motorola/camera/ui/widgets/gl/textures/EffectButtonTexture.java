/*
 * A tappable button built from three children, a background frame, an icon and a text label, drawn
 * under the button's own matrix. setViewSize must be called before loadTexture, which throws
 * otherwise, because the layout size and the hit rect come from the view size. unloadTexture
 * clears the view size, so it must be set again before reloading. setPressed swaps the icon, the
 * text colour and the background colour. Both setPressed and setAlpha notify the optional
 * DataSetObserver through onDirty. Taps reach onSingleTap, which forwards to onClick, an empty
 * hook.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class EffectButtonTexture extends Texture {
    /**
     * This is read once at class initialization, so CameraApp.getInstance must already be usable
     * when this class is first loaded.
     */
    public static final int COLOR_ACCENT = CameraApp.getInstance().getColor(R.color.app_accent);
    private static final int[] PRESSED_BG_COLOR = new int[] {
        COLOR_ACCENT, COLOR_ACCENT, COLOR_ACCENT, COLOR_ACCENT
    };
    /**
     * Four zero ints are fully transparent in Android's ARGB colour format, so the unpressed
     * background is invisible.
     */
    private static final int[] NORMAL_BG_COLOR = new int[] {
        0, 0, 0, 0
    };

    private static final float TEXT_SIZE_SP = 12.0f;
    /**
     * This value and the padding are in dp and are multiplied by the surface density in
     * loadTexture.
     */
    private static final int BUTTON_BACKGROUND_HEIGHT = 59;
    private static final int TEXT_BOTTOM_PADDING = 6;

    private FrameTexture mBackground;
    private ResourceTexture mIcon;
    private TextTexture mText;
    private PreviewSize mViewSize;
    private ListAdapter.DataSetObserver mObserver;
    private int mIconRes;
    private int mIconPressedRes;
    private boolean mShowBackground;

    public EffectButtonTexture(iRenderer renderer, int resId, int resPressedId, String name,
                         boolean showBackground) {
        super(renderer);

        mBackground = new FrameTexture(mRenderer, NORMAL_BG_COLOR, false);

        mIcon = new ResourceTexture(mRenderer, resId);
        mIconRes = resId;
        mIconPressedRes = resPressedId;
        mShowBackground = showBackground;

        mText = new TextTexture(mRenderer, name, TEXT_SIZE_SP, Color.WHITE,
                0);
    }

    @Override
    public void loadTexture() {
        if (mViewSize == null)
            throw new RuntimeException("view size needs to be defined before loading");

        // This is half the background height in pixels. Density 2.625 gives 2.625 * 59 / 2 =
        // 77.4375.
        float outerRadius = mRenderer.getSurfaceDensity() * BUTTON_BACKGROUND_HEIGHT / 2;
        // The cast applies to the whole product. Density 2.625 gives 15.75, truncated to 15.
        int margin = (int)(mRenderer.getSurfaceDensity() * TEXT_BOTTOM_PADDING);

        mBackground.loadTexture();
        // The background frame is scaled by the outer radius and stays centred at the origin.
        mBackground.setPostScale(outerRadius, outerRadius, 1.0f);
        mBackground.setVisibility(true);
        mBackground.setPostTranslation(0f, 0f, 0f);

        mIcon.loadTexture();
        mIcon.setVisibility(true);
        // The icon is placed at the background's translation, so both share the button centre.
        mIcon.setPostTranslation(mBackground.getPostTranslation());

        mText.setTypeface(TextTexture.SANS_SERIF);
        mText.loadTexture();
        mText.setVisibility(true);
        // Bottom-aligns the label above the margin. With a view 200 high, a label 40 high and a
        // margin of 15, y is -100 + 20 + 15 = -65. The label's bottom then sits at -85, which is
        // 15 above the button's bottom edge.
        mText.setPostTranslation(0f, -getLayoutSize().y/2 + mText.getLayoutSize().y /2 + margin, 0f);

        setClickable(true);
    }

    @Override
    public void unloadTexture() {
        mBackground.unloadTexture();
        mIcon.unloadTexture();
        mText.unloadTexture();
        // Clearing the view size forces setViewSize before the next loadTexture; loadTexture
        // throws, and getLayoutSize would fail on null, without it.
        mViewSize = null;
    }

    @Override
    protected void onDraw(float[] vsMatrix, float[] texMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        // The children are drawn with mMMatrix combined with vsMatrix, so they inherit the
        // button's transforms.
        multiplyMatrix(mMvpMatrix, mMMatrix, vsMatrix);

        mBackground.draw(mMvpMatrix, texMatrix);
        mIcon.draw(mMvpMatrix, texMatrix);
        mText.draw(mMvpMatrix, texMatrix);
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);

    }

    @Override
    public PointF getLayoutSize() {
        return new PointF(mViewSize.width , mViewSize.height);
    }

    @Override
    public synchronized RectWrapper getRect() {
        float width = getLayoutSize().x/2;
        float height = getLayoutSize().y/2;

        // The rect is centred on the origin with y pointing up. A 200 by 100 view gives left -100,
        // top 50, right 100, bottom -50.
        return new RectWrapper(-width, height, width, -height);
    }

    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
        // The label wraps at the full view width.
        mText.setWordWrapWidth(mViewSize.width);
    }

    public void setObserver(ListAdapter.DataSetObserver observer) {
        mObserver = observer;
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isVisible()){
            return false;
        }

        // The event may have a transformation applied. This will apply the
        // necessary transform to evaluate the passed motion event in the local
        // coordinate space of the texture.
        MotionEvent parentEvent = undoMotionEventTransforms(event);

        // check if the event falls within the bounds of this texture.
        boolean handled = super.onUiEvent(parentEvent);

        // The transformed event is recycled once it has been evaluated. The caller's original
        // event is not touched.
        parentEvent.recycle();
        return handled;
    }

    public void setPressed(boolean pressed) {
        if (pressed) {
            if (mShowBackground) {
                mBackground.setColors(PRESSED_BG_COLOR);
            }
            mIcon.setResource(mIconPressedRes);
            mText.setTextColor(COLOR_ACCENT);
        } else {
            // Releasing always restores the transparent background, whatever mShowBackground is
            // set to.
            mBackground.setColors(NORMAL_BG_COLOR);
            mIcon.setResource(mIconRes);
            mText.setTextColor(Color.WHITE);
        }

        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

    @Override
    protected void onSingleTap(PointF position, long timeDown, long timeUp) {
        onClick();
    }

    /**
     * Empty hook, reached through onSingleTap, that subclasses override to react to taps.
     */
    public void onClick() {
    }

    public void setResource(int resId) {
        // Only the icon currently shown changes. mIconRes and mIconPressedRes stay the same, so
        // the next setPressed call puts the stored icons back.
        mIcon.setResource(resId);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);

        // Alpha is passed on to each child because the children draw themselves with their own
        // alpha.
        mBackground.setAlpha(alpha);
        mIcon.setAlpha(alpha);
        mText.setAlpha(alpha);

        if (mObserver != null) {
            mObserver.onDirty();
        }
    }

}
