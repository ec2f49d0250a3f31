/*
 * Builds and lays out a full-screen overlay with a dimmed background, a header, a description and
 * a labelled nine-patch button, all as GL textures. loadTexture creates every part hidden and puts
 * the three text textures in a BatchDraw list. setSizes and onRotate then place the parts around
 * the view centre through setComponentTranslations, but only once mTexturesLoaded is set. onDraw
 * paints the background, then the button frame, then the batched text. setVisibility shows or
 * hides all parts together.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.text.Layout;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.BatchDraw;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OverlayTexture extends Texture {

    private static final String TAG = OverlayTexture.class.getSimpleName();

    /**
     * Passed as the dissection region of the button's NinePatchTexture.
     */
    private static final Region NINE_PATCH_DISSECTION = new Region(0.5f, 0.14f, 0.64f, 0.79f);

    /**
     * The dp constants are turned into pixels by multiplying with mDensity;
     * PORT_HEADER_X_OFFSET_DP is applied to the y axis in portrait.
     */
    private static final float PORT_HEADER_X_OFFSET_DP = 260.0f;
    private static final float LAND_HEADER_X_OFFSET_DP = 120.0f;
    private static final float LAND_HEADER_Y_OFFSET_DP = -22.0f;
    private static final float PADDING = 16.0f;
    private static final float DESCRIPTION_TEXT_SIZE_SP = 16.0f;
    private static final float DESCRIPTION_LINE_SPACE_MULTI = 1.5f;

    protected FrameTexture mBackgroundTex;
    protected TextTexture mOverlayButtonTex;
    protected NinePatchTexture mNinePatchTexture;
    protected TextTexture mHeaderTex;
    protected TextTexture mDescriptionTex;

    private BatchDraw mBatchDrawer = new BatchDraw();
    /**
     * Navigation bar height on soft TSB devices, else 0; it shrinks the usable height and shifts
     * every part by half of itself.
     */
    protected float mTsbOffset;
    private iRenderer mRenderer;
    private PreviewSize mViewSize;
    private String mHeaderText;
    private String mDescriptionText;
    private String mButtonText;
    /**
     * Set at the end of loadTexture; setSizes and onRotate skip layout until then, because the
     * parts they touch are created there.
     */
    private boolean mTexturesLoaded;
    private float mDensity;

    public OverlayTexture(iRenderer renderer, String headerText, String descText, String buttonText) {
        super(renderer);

        mRenderer = renderer;

        mHeaderText = headerText;
        mDescriptionText = descText;
        mButtonText = buttonText;
    }

    @Override
    public synchronized void loadTexture() {
        // Captured here so that setComponentTranslations can scale its dp margins and paddings
        // into pixels.
        mDensity = mRenderer.getSurfaceDensity();
        // Only the three text textures go in this list; the background and the nine-patch are
        // drawn one by one in onDraw so that they stay beneath the text.
        List<BatchDrawTexture> texList = new ArrayList<BatchDrawTexture>();

        // Only soft TSB devices adjust the y-axis by the navigation bar size
        mTsbOffset = CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0;

        mBackgroundTex = new FrameTexture(mRenderer, GlToolBox.Color.TRANSPARENT_50_BLACK, false);
        mBackgroundTex.loadTexture();

        mOverlayButtonTex = new TextTexture(
            mRenderer,
            mButtonText.toUpperCase(Locale.getDefault()),
            DESCRIPTION_TEXT_SIZE_SP,
            -1,
            0
        );
        // Each part starts hidden and is shown later through setVisibility.
        mOverlayButtonTex.loadTexture();
        mOverlayButtonTex.setVisibility(false);
        mOverlayButtonTex.setTypeface(TextTexture.SANS_SERIF_BOLD);
        mOverlayButtonTex.setDisplayOrientation(mDisplayOrientation);
        mOverlayButtonTex.setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);
        texList.add(mOverlayButtonTex);

        mHeaderTex = new TextTexture(
            mRenderer,
            mHeaderText,
            24.0f,
            CameraApp.getInstance().getResources().getColor(R.color.app_theme),
            0
        );
        mHeaderTex.loadTexture();
        mHeaderTex.setVisibility(false);
        mHeaderTex.setTypeface(TextTexture.SANS_SERIF);
        mHeaderTex.setDisplayOrientation(mDisplayOrientation);
        mHeaderTex.setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);
        mHeaderTex.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        texList.add(mHeaderTex);

        mDescriptionTex = new TextTexture(
            mRenderer,
            mDescriptionText,
            DESCRIPTION_TEXT_SIZE_SP,
            -1,
            0
        );
        mDescriptionTex.loadTexture();
        mDescriptionTex.setVisibility(false);
        mDescriptionTex.setTypeface(TextTexture.SANS_SERIF);
        mDescriptionTex.setDisplayOrientation(mDisplayOrientation);
        mDescriptionTex.setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);
        mDescriptionTex.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        mDescriptionTex.setLineSpacingMultiplier(DESCRIPTION_LINE_SPACE_MULTI);
        texList.add(mDescriptionTex);

        // Starts on resource 27, the same id setButtonPressed(false) restores.
        mNinePatchTexture = new NinePatchTexture(mRenderer, 27, NINE_PATCH_DISSECTION);
        mNinePatchTexture.loadTexture();
        mNinePatchTexture.setVisibility(false);
        mNinePatchTexture.setLayoutPadding(new Region(26.0f, 11.0f, 26.0f, 11.0f));
        // Sizes the button frame around the label's layout size plus the layout padding; it must
        // come after mOverlayButtonTex.loadTexture, whose size it reads.
        mNinePatchTexture.setContentSize(mOverlayButtonTex.getLayoutSize());
        mNinePatchTexture.relayoutTexture();

        mBatchDrawer.setDrawList(texList);

        mTexturesLoaded = true;
    }

    /**
     * Unloads the batched text, then the two separately drawn parts, and empties the draw list.
     */
    @Override
    public synchronized void unloadTexture() {
        for (Texture texture : mBatchDrawer.getDrawList()) {
            texture.unloadTexture();
        }

        mBackgroundTex.unloadTexture();
        mNinePatchTexture.unloadTexture();

        mBatchDrawer.clearDrawList();
    }

    /**
     * Order sets stacking: the dim background first, the button frame over it, then all text on
     * top.
     */
    @Override
    public synchronized void onDraw(float[] projection, float[] view) {
        mBackgroundTex.draw(projection, view);
        mNinePatchTexture.draw(projection, view);

        mBatchDrawer.batchDraw(projection, view);
    }

    /**
     * Dereferences every part, so loadTexture must have run before this is called.
     */
    @Override
    public synchronized void setVisibility(boolean visible) {
        super.setVisibility(visible);

        mBackgroundTex.setVisibility(visible);
        mNinePatchTexture.setVisibility(visible);
        mOverlayButtonTex.setVisibility(visible);
        mHeaderTex.setVisibility(visible);
        mDescriptionTex.setVisibility(visible);
    }

    /**
     * Swaps the nine-patch resource between 28 when pressed and 27 when released; the frame's
     * layout is not recomputed here.
     */
    public void setButtonPressed(boolean pressed) {
        int res;
        if (pressed) {
            res = 28;
        } else {
            res = 27;
        }

        mNinePatchTexture.setResource(res);
    }

    @Override
    public void setSizes(PreviewSize viewSize, PreviewSize previewSize) {
        super.setSizes(viewSize, previewSize);

        // Kept even before loading, since setComponentTranslations and onRotate read it.
        mViewSize = viewSize;
        // The parts exist only after loadTexture.
        if (mTexturesLoaded) {
            // Stretches the background over the whole view.
            mBackgroundTex.setPreScale(mViewSize.width, mViewSize.height, 1f);
            setComponentTranslations();
        }
    }

    /**
     * Relies on setSizes having stored mViewSize, since the layout reads it.
     */
    public synchronized void onRotate(int displayOrientation) {
        if (!mTexturesLoaded) {
            return;
        }

        super.setDisplayOrientation(displayOrientation);
        setComponentTranslations();
    }

    public Texture getButtonTexture() {
        return mNinePatchTexture;
    }

    /**
     * Origin is the view centre and offsetX/offsetY are half extents. Example, portrait, density
     * 2, 1080x1920 view, no TSB, button 200x80: margin 64, padding 32, wrap width 1080-128=952,
     * button y=-960+32+40=-888, x=540-32-100=408.
     */
    protected void setComponentTranslations() {
        Rotation rotation = new Rotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);

        mOverlayButtonTex.setPreRotation(rotation);
        mHeaderTex.setPreRotation(rotation);
        mDescriptionTex.setPreRotation(rotation);
        mNinePatchTexture.setPreRotation(rotation);

        float margin = 16 * 2 * mDensity;
        float padding = PADDING * mDensity;

        //+ve: Upwards. -ve: Downwards.
        float offsetY = (mViewSize.height - mTsbOffset) / 2f;
        float offsetX = mViewSize.width / 2f;

        Vector3F[] vec = new Vector3F[3];
        for (int i = 0; i < vec.length; i++) {
            vec[i] = new Vector3F();
        }

        // For 90 and 270 the parts are rotated, so each layout size's x and y swap roles against
        // the view axes.
        if (mDisplayOrientation != 0 && mDisplayOrientation != 180) {
            float leftMargin = LAND_HEADER_X_OFFSET_DP * mDensity;

            //y = +ve: top-left. y = -ve: bottom-left.
            vec[0].y = -offsetY + padding + (mNinePatchTexture.getLayoutSize().x / 2f);

            //x = -ve: right. x = +ve: left
            vec[0].x = -offsetX + padding + (mNinePatchTexture.getLayoutSize().y / 2f);

            //The max height of the text is the full height subtract space to leave for the button.
            int maxSpace = (int) (mViewSize.height - margin - margin - ((mViewSize.height / 2f) - Math.abs(vec[0].y)) - mNinePatchTexture.getLayoutSize().x / 2f);
            // Example, density 2, height 1920, button layout x 200, no TSB: button
            // y=-960+32+100=-828, so maxSpace=1920-64-64-(960-828)-100=1560, which keeps the text
            // clear of the button.
            mHeaderTex.setWordWrapWidth(maxSpace);
            mDescriptionTex.setWordWrapWidth(maxSpace);

            vec[1].y = offsetY - margin - (mHeaderTex.getLayoutSize().x / 2f);
            vec[1].x = offsetX - leftMargin - (mHeaderTex.getLayoutSize().y / 2f);

            vec[2].y = offsetY - margin - (mDescriptionTex.getLayoutSize().x / 2f);
            // The description sits a header height plus padding further along x than the header.
            vec[2].x = offsetX - leftMargin - (mHeaderTex.getLayoutSize().y) - padding - (mDescriptionTex.getLayoutSize().y / 2f);
        } else {
            int maxSpace = (int) (mViewSize.width - margin - margin);
            mHeaderTex.setWordWrapWidth(maxSpace);
            mDescriptionTex.setWordWrapWidth(maxSpace);

            //y = +ve: top-left. y = -ve: bottom-left.
            vec[0].y = -offsetY + padding + (mNinePatchTexture.getLayoutSize().y / 2f);

            //x = -ve: right. x = +ve: left
            vec[0].x = offsetX - padding - (mNinePatchTexture.getLayoutSize().x / 2f);

            vec[1].y = offsetY - (PORT_HEADER_X_OFFSET_DP * mDensity) - (mHeaderTex.getLayoutSize().y / 2f);
            vec[1].x = -offsetX + margin + (mHeaderTex.getLayoutSize().x / 2f);

            // Portrait stacks the description below the header by the header height plus padding.
            vec[2].y = offsetY - (PORT_HEADER_X_OFFSET_DP * mDensity) - mHeaderTex.getLayoutSize().y - padding - (mDescriptionTex.getLayoutSize().y / 2f);
            vec[2].x = -offsetX + margin + (mDescriptionTex.getLayoutSize().x / 2f);
        }

        // The TSB shift is added before the sign flip, so for 90 and 180 the -tsb/2 becomes +tsb/2
        // after multiplying by -1, while the rest of the vector is negated.
        for(Vector3F translation : vec) {
            //Modify all y values by the TSB offset.
            translation.add(
                0.0f,
                 (mDisplayOrientation == 0 || mDisplayOrientation == 270)
                    ? mTsbOffset / 2f
                    : mTsbOffset / -2f,
                0.0f
            );

            // Flip the translation for 90 and 180 degrees.
            translation.multiply((mDisplayOrientation == 0 || mDisplayOrientation == 270) ? 1.0f : -1.0f);
        }

        // Label and frame share one translation, so the text sits centred on the button.
        mOverlayButtonTex.setPostTranslation(vec[0]);
        mNinePatchTexture.setPostTranslation(vec[0]);
        mHeaderTex.setPostTranslation(vec[1]);
        mDescriptionTex.setPostTranslation(vec[2]);
    }
}
