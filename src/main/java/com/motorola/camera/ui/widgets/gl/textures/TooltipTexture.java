package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.text.Layout.Alignment;
import android.view.MotionEvent;

import androidx.annotation.StringRes;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * A first-use tip: a bubble pointing at a control, with an optional title, the tip's text and an
 * optional action ("got it"). A tap on the action, or on a bubble without one, calls
 * {@link #doAction()}.
 */
public abstract class TooltipTexture extends SimplePopupTexture {
    private static final int BACKGROUND_COLOR = 0xffffffff;
    private static final int TEXT_COLOR = 0xde000000;
    private static final float TITLE_SIZE = 16f;
    private static final float TEXT_SIZE = 14f;
    private static final float RADIUS = 4f;
    private static final float ARROW_THICKNESS = 8f;
    /** Padding around the content and gap between its parts, in dp. */
    private static final float PADDING = 16f;
    private static final float GAP = 8f;
    private static final String EMPTY = "";

    private final TextTexture mTitleTexture;
    private final TextTexture mTextTexture;
    private final TextTexture mActionTexture;
    private boolean mHasTitle;
    private boolean mHasAction;

    public TooltipTexture(iRenderer renderer) {
        super(renderer, BACKGROUND_COLOR, RADIUS, ARROW_THICKNESS);
        mTitleTexture = new TextTexture(mRenderer, EMPTY, TITLE_SIZE, TEXT_COLOR, 0);
        mTextTexture = new TextTexture(mRenderer, EMPTY, TEXT_SIZE, TEXT_COLOR, 0);
        mActionTexture = new TextTexture(mRenderer, EMPTY, TEXT_SIZE,
                CameraApp.getInstance().getColor(R.color.app_theme), 0) {
            @Override
            protected void onSingleTap(PointF pressLoc, long pressTime, long currTime) {
                doAction();
            }
        };
        mActionTexture.setClickable(true);
        setClickable(true);
    }

    /** What a tap on the action, or on a tip without one, does. */
    protected abstract void doAction();

    @Override
    protected void onSingleTap(PointF pressLoc, long pressTime, long currTime) {
        if (!mHasAction) {
            doAction();
        }
    }

    @Override
    public synchronized void loadTexture() {
        super.loadTexture();
        mTitleTexture.loadTexture();
        mTextTexture.loadTexture();
        mActionTexture.loadTexture();
        mTitleTexture.setTypeface(TextTexture.SANS_SERIF_MEDIUM);
        mTextTexture.setTypeface(TextTexture.SANS_SERIF);
        mTextTexture.setTextAlign(Alignment.ALIGN_NORMAL);
        mActionTexture.setTypeface(TextTexture.SANS_SERIF_MEDIUM);
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mTitleTexture.unloadTexture();
        mTextTexture.unloadTexture();
        mActionTexture.unloadTexture();
    }

    /** A tip with no action: a tap anywhere on it calls {@link #doAction()}. */
    public void setContent(@StringRes int titleId, @StringRes int textId) {
        setContent(titleId, textId, 0);
    }

    /**
     * @param titleId the title, or 0 for none
     * @param actionId the action's label, or 0 for none
     */
    public void setContent(@StringRes int titleId, @StringRes int textId, @StringRes int actionId) {
        mHasTitle = titleId != 0;
        mHasAction = actionId != 0;
        mTitleTexture.setText(mHasTitle ? getString(titleId) : EMPTY);
        mTextTexture.setText(getString(textId));
        mActionTexture.setText(mHasAction ? getString(actionId).toUpperCase() : EMPTY);
        mTitleTexture.setVisibility(mHasTitle);
        mActionTexture.setVisibility(mHasAction);
        layout();
    }

    private static String getString(int id) {
        return CameraApp.getInstance().getString(id);
    }

    @Override
    protected void layout() {
        super.layout();
        float padding = PADDING * mDensity;
        float halfWidth = mViewSize.width / 2f;
        float top = mViewSize.height / 2f - padding;
        mTitleTexture.setWordWrapWidth(mViewSize.width - (int) (padding * 2));
        mTextTexture.setWordWrapWidth(mViewSize.width - (int) (padding * 2));
        if (mHasTitle) {
            PointF size = mTitleTexture.getLayoutSize();
            mTitleTexture.setPostTranslation(-halfWidth + padding + size.x / 2f, top - size.y / 2f, 0);
            top -= size.y + GAP * mDensity;
        }
        PointF size = mTextTexture.getLayoutSize();
        mTextTexture.setPostTranslation(-halfWidth + padding + size.x / 2f, top - size.y / 2f, 0);
        if (mHasAction) {
            size = mActionTexture.getLayoutSize();
            mActionTexture.setPostTranslation(halfWidth - padding - size.x / 2f,
                    -mViewSize.height / 2f + padding + size.y / 2f, 0);
        }
    }

    /** @return the height that the content needs, padding included */
    private float getContentHeight() {
        float height = PADDING * mDensity * 2 + mTextTexture.getLayoutSize().y;
        if (mHasTitle) {
            height += mTitleTexture.getLayoutSize().y + GAP * mDensity;
        }
        if (mHasAction) {
            height += mActionTexture.getLayoutSize().y + GAP * mDensity;
        }
        return height;
    }

    /**
     * Grows the bubble to the height of its content, never shrinking it. An arrow at the top or
     * bottom keeps its place: the centre moves by half the growth.
     */
    public void adjustHeight() {
        int growth = (int) Math.ceil(getContentHeight()) - mViewSize.height;
        if (growth > 0) {
            setViewSize(new PreviewSize(mViewSize.width, mViewSize.height + growth));
            Vector3F position = getPostTranslation();
            if (mArrowDirection == ArrowDirection.TOP) {
                position.subtract(0, growth / 2f, 0);
                setPostTranslation(position);
            } else if (mArrowDirection == ArrowDirection.BOTTOM) {
                position.add(0, growth / 2f, 0);
                setPostTranslation(position);
            }
        }
    }

    /** Grows the bubble to the width of its action, never shrinking it. */
    public void adjustWidth() {
        int width = (int) Math.ceil(mActionTexture.getLayoutSize().x + PADDING * mDensity * 2);
        if (mHasAction && width > mViewSize.width) {
            setViewSize(new PreviewSize(width, mViewSize.height));
        }
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mTitleTexture.setAlpha(mAlpha);
        mTextTexture.setAlpha(mAlpha);
        mActionTexture.setAlpha(mAlpha);
    }

    @Override
    protected void onDraw(float[] viewProjectionMatrix, float[] transformationMatrix) {
        super.onDraw(viewProjectionMatrix, transformationMatrix);
        mTitleTexture.draw(mMvpMatrix, transformationMatrix);
        mTextTexture.draw(mMvpMatrix, transformationMatrix);
        mActionTexture.draw(mMvpMatrix, transformationMatrix);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isVisible()) {
            return false;
        }
        if (mHasAction) {
            // The action's rect lies in the bubble's coordinates.
            MotionEvent local = undoMotionEventTransforms(event);
            boolean handled = mActionTexture.onUiEvent(local);
            local.recycle();
            return handled;
        }
        return super.onUiEvent(event);
    }
}
