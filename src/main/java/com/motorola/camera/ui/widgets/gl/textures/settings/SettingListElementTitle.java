/*
 * Builds a one-line GL title that can be followed by a camera-type badge, laid out left to right
 * and centered on the origin: title, opening parenthesis, badge, closing parenthesis. The badge is
 * a text suffix, an image, or absent, and setCameraType swaps it. The old badge is queued and only
 * unloaded and deleted in the next onPreDraw, which also loads the new one. Public setters,
 * loading and drawing are synchronized on the instance, so swapping a badge and drawing do not
 * interleave. After a change to the text or the badge, updateLayout recomputes each child's x
 * offset from the combined width.
 */
package com.motorola.camera.ui.widgets.gl.textures.settings;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.text.Layout;

import java.util.ArrayList;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.BitmapTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

public class SettingListElementTitle extends Texture {

    protected static final int TITLE_TEXT_COLOR = CameraApp.getInstance().getColor(
            R.color.normal_list_item_color);
    protected static final float FONT_SIZE_TITLE = 16f;

    private TextTexture mTitleTex;
    private TextTexture mBeginParenTex;
    private TextTexture mEndParenTex;
    private boolean mTypeNeedsLoaded;
    /**
     * Badges replaced by setCameraType, waiting to be unloaded and deleted in onPreDraw.
     */
    private final ArrayList<BitmapTexture> mUnloadTexList = new ArrayList<>();
    /**
     * Null until the constructor's setCameraType(NONE), so that first call is never skipped by the
     * equality check.
     */
    private CameraType mCameraType;
    private BitmapTexture mCameraTypeTex;
    /**
     * Remembered so a badge created later by setCameraType gets the same color as the title.
     */
    private int mTextColor;
    /**
     * Null means the text textures keep their own default typeface.
     */
    private Typeface mTypeface;

    @SuppressWarnings("unused")
    private SettingListElementTitle(iRenderer renderer) {
        super(renderer);
        mTextColor = TITLE_TEXT_COLOR;
    }

    public SettingListElementTitle(iRenderer renderer, String title) {
        super(renderer);
        mTextColor = TITLE_TEXT_COLOR;
        mTitleTex = new TextTexture(renderer, title, FONT_SIZE_TITLE, mTextColor, 0);
        mBeginParenTex = new TextTexture(mRenderer,
                CameraApp.getInstance().getString(R.string.main_setting_begin_paren_suffix),
                FONT_SIZE_TITLE, TITLE_TEXT_COLOR, 0);
        mEndParenTex = new TextTexture(mRenderer,
                CameraApp.getInstance().getString(R.string.main_setting_end_paren_suffix),
                FONT_SIZE_TITLE, TITLE_TEXT_COLOR, 0);
        mTitleTex.setVisibility(true);
        mBeginParenTex.setVisibility(false);
        mEndParenTex.setVisibility(false);
        // Runs the NONE branch, which hides the parentheses and positions the title through
        // updateLayout.
        setCameraType(CameraType.NONE);
    }

    public enum CameraType {
        NONE, MOD, HASSELBLAD, MOD_360
    }

    public synchronized void setTitle(String title) {
        mTitleTex.setText(title);
        updateLayout();
    }

    public synchronized void setTextColor(int color) {
        mTextColor = color;
        mTitleTex.setTextColor(color);
        mBeginParenTex.setTextColor(color);
        mEndParenTex.setTextColor(color);
        // Only the MOD badge is a TextTexture; the image badge has no text color, and MOD_360 and
        // NONE have no badge.
        if (CameraType.MOD == mCameraType) {
            ((TextTexture) mCameraTypeTex).setTextColor(color);
        }
    }

    public synchronized void setTypeface(Typeface typeface) {
        mTypeface = typeface;
        mTitleTex.setTypeface(typeface);
        mBeginParenTex.setTypeface(typeface);
        mEndParenTex.setTypeface(typeface);
        if (CameraType.MOD == mCameraType) {
            ((TextTexture) mCameraTypeTex).setTypeface(typeface);
        }
    }

    public synchronized void setCameraType(CameraType type) {
        if (mCameraType == type) {
            return;
        }
        // The current badge is not released here but queued, so it can be freed in onPreDraw.
        if (mCameraTypeTex != null)
            mUnloadTexList.add(mCameraTypeTex);
        switch (type) {
            case MOD:
                TextTexture textTex =  new TextTexture(mRenderer,
                        CameraApp.getInstance().getString(R.string.main_setting_mod_suffix),
                        FONT_SIZE_TITLE, mTextColor, 0);
                if(mTypeface != null) {
                    textTex.setTypeface((mTypeface));
                }
                textTex.setTextColor(mTextColor);
                mCameraTypeTex = textTex;
                mBeginParenTex.setVisibility(false);
                mEndParenTex.setVisibility(false);
                break;
            case MOD_360:
                // MOD_360 replaces the title text itself instead of adding a badge.
                mTitleTex.setText(CameraApp.getInstance().getString(R.string.main_setting_mod_360_suffix));
                if(mTypeface != null) {
                    mTitleTex.setTypeface((mTypeface));
                }
                mTitleTex.setTextColor(mTextColor);
                mCameraTypeTex = null;
                mBeginParenTex.setVisibility(false);
                mEndParenTex.setVisibility(false);
                break;
            case HASSELBLAD:
                // The image badge is drawn at 80% size and wrapped in parentheses.
                mCameraTypeTex = new ResourceTexture(mRenderer, R.raw.ic_hasselblad_menu);
                mCameraTypeTex.setPostScale(0.8f, 0.8f, 1.0f);
                mBeginParenTex.setVisibility(true);
                mEndParenTex.setVisibility(true);
                break;
            case NONE:
                mCameraTypeTex = null;
                mBeginParenTex.setVisibility(false);
                mEndParenTex.setVisibility(false);
            default:
                break;
        }
        if (mCameraTypeTex != null) {
            mCameraTypeTex.setVisibility(true);
        }
        mCameraType = type;
        // The flag makes the next onPreDraw load the new badge.
        mTypeNeedsLoaded = true;
        updateLayout();
    }

    public synchronized void setWordWrapWidth(int width) {
        mTitleTex.setWordWrapWidth(width);
    }

    public synchronized void setTextAlign(Layout.Alignment alignment) {
        mTitleTex.setTextAlign(alignment);
    }

    @Override
    public synchronized void loadTexture() {
        mTitleTex.loadTexture();
        mBeginParenTex.loadTexture();
        mEndParenTex.loadTexture();
        if (mCameraTypeTex != null)
            mCameraTypeTex.loadTexture();
        updateLayout();
    }

    @Override
    public synchronized void unloadTexture() {
        mTitleTex.unloadTexture();
        mBeginParenTex.unloadTexture();
        mEndParenTex.unloadTexture();
        if (mCameraTypeTex != null)
            mCameraTypeTex.unloadTexture();
    }

    @Override
    public synchronized void onPreDraw(float[] view, float[] projection) {
        // Queued old badges are released before the current badge is loaded.
        for (BitmapTexture unloadTex : mUnloadTexList) {
            unloadTex.unloadTexture();
            unloadTex.deleteTexture();
        }
        mUnloadTexList.clear();
        if (mCameraTypeTex != null && mTypeNeedsLoaded) {
            mCameraTypeTex.loadTexture();
            mTypeNeedsLoaded = false;
        }
    }

    @Override
    protected synchronized void onDraw(float[] view, float[] projection) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, view);
        mTitleTex.draw(mMvpMatrix, projection);
        mBeginParenTex.draw(mMvpMatrix, projection);
        mEndParenTex.draw(mMvpMatrix, projection);
        if (mCameraTypeTex != null) {
            mCameraTypeTex.draw(mMvpMatrix, projection);
        }
    }

    @Override
    public PointF getLayoutSize() {
        PointF titleSize = mTitleTex.getLayoutSize();
        PointF cameratypeSize;
        float parenTexWidth = 0;
        // Width is the title plus visible parentheses plus the badge; height is the taller of
        // title and badge.
        if (mBeginParenTex.isVisible())
            parenTexWidth += mBeginParenTex.getScaledWidth();

        if (mEndParenTex.isVisible())
            parenTexWidth += mEndParenTex.getScaledWidth();
        if (mCameraTypeTex != null) {
            cameratypeSize = mCameraTypeTex.getLayoutSize();
        } else {
            cameratypeSize = new PointF();
        }
        return new PointF(titleSize.x + cameratypeSize.x + parenTexWidth,
                Math.max(titleSize.y, cameratypeSize.y));
    }

    @Override
    public float getScaledHeight() {
        return getLayoutSize().y;
    }

    @Override
    public float getScaledWidth() {
        return getLayoutSize().x;
    }

    public float getTitleTextWidth() {
        return mTitleTex.getWordWidth();
    }

    protected void updateLayout() {
        float width;
        // Layout starts at minus half the total width so the row is centered; e.g. title 100,
        // parentheses 10 each, badge 40: total 160, title centered at -30 and ending at 20, open
        // paren at 25, badge at 50 ending at 70, close paren at 75 ending at 80.
        width = appendTexture(mTitleTex, -getScaledWidth() / 2);
        if (mBeginParenTex.isVisible())
            width = appendTexture(mBeginParenTex, width);
        if (mCameraTypeTex != null) {
            width = appendTexture(mCameraTypeTex, width);
        }
        if (mEndParenTex.isVisible())
            width = appendTexture(mEndParenTex, width);
    }

    /**
     * Puts tex just right of startX by moving its center half its width further on, then returns
     * its right edge as the start for the next texture.
     */
    private static float appendTexture(Texture tex, float startX) {
        startX += tex.getLayoutSize().x / 2;
        tex.setPostTranslation(startX, 0, 0);
        return startX + tex.getLayoutSize().x / 2;
    }

}
