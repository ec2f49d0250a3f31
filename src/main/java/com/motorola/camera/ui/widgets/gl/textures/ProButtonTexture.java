/*
 * Draws a GL button made of an icon stacked above one lower element, with a padding gap between
 * them. In single mode the lower element is a text label; in double mode it is either a second
 * label or a second icon, chosen by mHasText. The constructor builds the children and loadTexture
 * makes them drawable and sets mLoaded. Every setter here except setHasText does nothing until
 * then, and again after unloadTexture. getLayoutSize and updateLayout size and place the stack
 * around the button center. Touches are mapped back and passed to the touch behavior, and a single
 * tap is forwarded with the token given at construction.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class ProButtonTexture extends Texture {
    private static final String TAG = "ProButtonTexture";

    private static final int TEXT_BG_COLOR = 0;
    private static final int WHITE = 0xFFFFFFFF;
    public static final float ICON_SIZE = 36; // dp
    private static final float DEFAULT_SZ = 10.0f;
    private static final int PADDING = 2; //dp

    // if true displays an icon above the label
    private boolean mIsDoubleIcon = false;
    // only applicable if mIsDoubleIcon is true
    // true to display text false to display a icon
    private boolean mHasText = true;

    private boolean mLoaded;

    private ResourceTexture mIcon;
    // Used for Advanced ButtonTextures not used for normal ButtonTextures
    private ResourceTexture mIconBelow;

    private TextTexture mLabel;
    // Used for Advanced ButtonTextures not used for normal ButtonTextures
    private TextTexture mLabelBelow;

    private int mToken;

    /**
     * Field initializers run after super(renderer) returns, so mRenderer is usable here; for
     * example, 2 dp at density 3.0 gives 6 px.
     */
    private float mPadding = PADDING * mRenderer.getSurfaceDensity();

    public ProButtonTexture(iRenderer renderer, int token, boolean doubleIcon) {
        super(renderer);

        mIcon = new ResourceTexture(mRenderer);

        mIsDoubleIcon = doubleIcon;
        // Only the children for the chosen mode are created, so mLabel is null in double mode and
        // mIconBelow and mLabelBelow are null in single mode.
        if (mIsDoubleIcon) {
            mIconBelow = new ResourceTexture(mRenderer);
            // The lower label starts with the localized "auto" string so it has content to measure
            // and draw before setTextBelow is called.
            mLabelBelow = new TextTexture(mRenderer,
                    CameraApp.getInstance().getString(R.string.pro_side_bar_auto),
                    DEFAULT_SZ, WHITE, TEXT_BG_COLOR);
            // Set Text Contents Later.
        } else {
            mLabel = new TextTexture(mRenderer, "", DEFAULT_SZ, WHITE, TEXT_BG_COLOR);
        }

        mToken = token;
    }

    public boolean isDoubleIcon() {
        return mIsDoubleIcon;
    }

    public boolean hasText() {
        return mHasText;
    }

    public void setHasText(boolean hasText) {
        mHasText = hasText;
    }

    /**
     * @see iRenderObject
     */
    @Override
    public void loadTexture() {
        mIcon.loadTexture();
        mIcon.setVisibility(true);

        if (mIsDoubleIcon) {
            mIconBelow.loadTexture();
            // The lower icon starts hidden and the lower label visible, matching the default
            // mHasText of true.
            mIconBelow.setVisibility(false);
            mIconBelow.setLargeDisplay(false);

            mLabelBelow.loadTexture();
            mLabelBelow.setVisibility(true);
            mLabelBelow.setShadowLayer(1.0f, 1.0f, 1.0f, 0xff000000);
        } else {
            mLabel.loadTexture();
            mLabel.setVisibility(true);
            mLabel.setShadowLayer(1.0f, 1.0f, 1.0f, 0xff000000);
        }

        // Binding the touch behavior to this button lets a tap reach onSingleTap below.
        mTouchBehavior.setTexture(this);
        mTouchBehavior.setClickable(true);

        mIcon.setLargeDisplay(false);

        mLoaded = true;
        setClickable(true);
    }

    @Override
    public void unloadTexture() {
        mIcon.unloadTexture();
        if (mIsDoubleIcon) {
            mIconBelow.unloadTexture();
            mLabelBelow.unloadTexture();
        } else {
            mLabel.unloadTexture();
        }

        mLoaded = false;
    }

    @Override
    public void onPreDraw(float[] projMatrix, float[] viewMatrix) {
        // mIconBelow is null in single mode, hence the check; resources are loaded before each
        // draw.
        if (mIcon != null) {
            mIcon.loadResource();
        }
        if (mIconBelow != null) {
            mIconBelow.loadResource();
        }
    }

    @Override
    protected void onDraw(float[] projMatrix, float[] viewMatrix) {
        // transform the matrix for the button
        Matrix.setIdentityM(mMvpMatrix, 0);
        // The children receive this button's combined matrix instead of the raw projection, so
        // they follow the button's own transform.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, projMatrix);

        mIcon.draw(mMvpMatrix, viewMatrix);

        // The lower element is picked by mHasText, not by the visibility flags that setTextBelow
        // and setTextIconBelow change, so callers must keep setHasText in step with those calls.
        if (mIsDoubleIcon) {
            if (mHasText) {
                mLabelBelow.draw(mMvpMatrix, viewMatrix);
            } else {
                mIconBelow.draw(mMvpMatrix, viewMatrix);
            }
        } else {
            mLabel.draw(mMvpMatrix, viewMatrix);
        }
    }

    @Override
    public PointF getLayoutSize() {
        PointF result;
        PointF iconSize;
        PointF labelSize;

        iconSize = mIcon.getScaledSize();

        if (mIsDoubleIcon) {
            if (mHasText) {
                labelSize = mLabelBelow.getLayoutSize();
            } else {
                labelSize = mIconBelow.getScaledSize();
            }
        } else {
            labelSize = mLabel.getLayoutSize();
        }

        // The icon sits above the lower element, separated by mPadding, as updateLayout places
        // them, so the width is the wider of the two and the heights add up.
        float width = Math.max(iconSize.x, labelSize.x);
        float height = iconSize.y + mPadding + labelSize.y;

        // Example: a 108x108 icon, a 80x30 label and 6 px padding give 108 wide by 144 high.
        result = new PointF(width, height);

        return result;
    }

    @Override
    public synchronized RectWrapper getRect() {
        Point size = getSourceSize();
        // The rectangle is centered on the origin with y increasing upward, so the top edge is
        // +h/2 and the bottom is -h/2.
        return new RectWrapper(-size.x / 2.0f, size.y / 2.0f, size.x / 2.0f, -size.y / 2.0f);
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        super.setDisplayOrientation(degrees);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        // Before loading, the children may not be ready, so alpha is ignored rather than stored.
        if (!mLoaded) {
            return;
        }

        super.setAlpha(alpha);
        mIcon.setAlpha(alpha);
        // Only the lower element that mHasText currently selects gets the alpha; the other keeps
        // its old value if mHasText changes later.
        if (mIsDoubleIcon) {
            if (mHasText) {
                mLabelBelow.setAlpha(alpha);
            } else {
                mIconBelow.setAlpha(alpha);
            }
        } else {
            mLabel.setAlpha(alpha);
        }
    }

    /**
     * Sets button icon
     * @param resId
     */

    public void setIcon(int resId) {
        if (!mLoaded) {
            return;
        }

        mIcon.setResource(resId);
    }

    /**
     * Set the text of the button label
     *
     * @param title
     */
    public void setText(String title){
        if (!mLoaded){
            return;
        }

        // Only the single mode label is updated here; double mode text goes through setTextBelow.
        mLabel.setText(title);
    }

    /**
     * @param title
     */
    public void setTextBelow(String title){
        if (!mLoaded){
            return;
        }

        // Visibility is switched to the text slot, but onDraw still decides by mHasText.
        mIconBelow.setVisibility(false);
        mLabelBelow.setVisibility(true);

        mLabelBelow.setText(title);
    }

    public void setTextIconBelow(int resId){
        if (!mLoaded){
            return;
        }

        mLabelBelow.setVisibility(false);
        mIconBelow.setVisibility(true);

        mIconBelow.setResource(resId);
    }


    /**
     * Sets button label text size
     *
     * @param px
     */
    public void setTextSize(float px){
        if (!mLoaded){
            return;
        }

        if (mLabel != null) {
            mLabel.setTextSize(px);             //single icon
        }
        // The lower label only gets the size while it is the selected element, so switching to
        // text later keeps its earlier size.
        if (mIsDoubleIcon && mHasText) {
            mLabelBelow.setTextSize(px);    //double icon
        }
    }

    /**
     * SetColor enables you to set the text color and the color used
     * for the buttons background
     *
     * @param textColor
     * @param backgroundColor
     */
    public void setColor(int textColor, int backgroundColor) {
        if (!mLoaded){
            return;
        }

        //single icon
        if (mLabel != null) {
            // Text and background colors apply to the single mode label whenever it exists.
            mLabel.setTextColor(textColor);
            mLabel.setBackgroundColor(backgroundColor);
        }

        //double icon
        if (mIsDoubleIcon && mHasText){
            // As with setTextSize, the lower label is only recolored while mHasText is true.
            mLabelBelow.setTextColor(textColor);
            mLabelBelow.setBackgroundColor(backgroundColor);
        }
    }


    @Override
    public boolean onUiEvent(MotionEvent event) {
        // The event is mapped back into the button's untransformed space before hit testing, and
        // it is recycled once handled, so onTouch must not keep it.
        MotionEvent inverseEvent = undoMotionEventTransforms(event);
        boolean eventHandled = mTouchBehavior.onTouch(inverseEvent);
        inverseEvent.recycle();

        return eventHandled;
    }

    @Override
    protected void onSingleTap(PointF location, long downTime, long eventTime) {
        // The tap position and timing are reduced to this button's token.
        onSingleTap(location, mToken);
    }

    /**
     * Empty by default; a subclass overrides this to react to a tap, using the token to tell
     * buttons apart.
     */
    protected void onSingleTap(PointF location, int token){}

    public void updateLayout() {
        if (!mLoaded) {
            return;
        }

        // The icon is placed as a fixed 36 dp square, truncated to whole pixels; at density 2.625
        // that is 94.5, cast to 94.
        int dpiScale = (int) (ICON_SIZE * mRenderer.getSurfaceDensity());
        Point iconSize = new Point(dpiScale, dpiScale);
        Point labelSize;
        if (mIsDoubleIcon) {
            if (mHasText) {
                labelSize = mLabelBelow.getSourceSize();
            } else {
                labelSize = mIconBelow.getSourceSize();
            }
        } else {
            labelSize = mLabel.getSourceSize();
        }

        float offset;
        // Orientations other than 0, 90, 180 and 270 leave the translations unchanged. The button
        // turns as a whole, so every case measures its parts along their own y.
        switch (mDisplayOrientation) {
            case 0:
            case 180:
                // offset is the full stack height. With a 108 px icon, 6 px padding and a 30 px
                // label, offset is 144, so the label center goes to -72 + 15 = -57 and the icon
                // center to 72 - 54 = 18. That leaves a 6 px gap between the icon bottom at -36
                // and the label top at -42.
                offset = iconSize.y + mPadding + labelSize.y;

                // if displaying a icon below translate it not the text label
                if (mIsDoubleIcon) {
                    if (mHasText) {
                        mLabelBelow.setPostTranslation(0, (offset / -2.0f) + (labelSize.y / 2.0f), 0);
                    } else {
                        mIconBelow.setPostTranslation(0, (offset / -2.0f) + (labelSize.y / 2.0f), 0);
                    }
                } else {
                    mLabel.setPostTranslation(0, (offset / -2.0f) + (labelSize.y / 2.0f), 0);
                }

                mIcon.setPostTranslation(0, (offset / 2.0f) - (iconSize.y / 2.0f), 0);
                break;
            case 90:
                // Same stacking as 0 and 180, since children are measured along their own y while
                // the whole button is rotated.
                offset = iconSize.y + mPadding + labelSize.y;

                // if displaying a icon below translate it not the text label
                if (mIsDoubleIcon) {
                    if (mHasText) {
                        mLabelBelow.setPostTranslation(0, (offset / -2.0f) + (labelSize.y / 2.0f), 0);
                    } else {
                        mIconBelow.setPostTranslation(0, (offset / -2.0f) + (labelSize.y / 2.0f), 0);
                    }
                } else {
                    mLabel.setPostTranslation(0, (offset / -2.0f) + (labelSize.y / 2.0f), 0);
                }

                mIcon.setPostTranslation(0, (offset / 2.0f) - (iconSize.y / 2.0f), 0);
                break;
            case 270:
                // Identical to the 90 degree case; only orientations that match a case get their
                // translations updated.
                offset = iconSize.y + mPadding + labelSize.y;

                // if displaying a icon below translate it not the text label
                if (mIsDoubleIcon) {
                    if (mHasText) {
                        mLabelBelow.setPostTranslation(0, (offset / -2.0f) + (labelSize.y / 2.0f), 0);
                    } else {
                        mIconBelow.setPostTranslation(0, (offset / -2.0f) + (labelSize.y / 2.0f), 0);
                    }
                } else {
                    mLabel.setPostTranslation(0, (offset / -2.0f) + (labelSize.y / 2.0f), 0);
                }

                mIcon.setPostTranslation(0, (offset / 2.0f) - (iconSize.y / 2.0f), 0);
                break;
        }
    }
}
