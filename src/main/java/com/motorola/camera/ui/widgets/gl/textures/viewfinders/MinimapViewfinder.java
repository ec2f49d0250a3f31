package com.motorola.camera.ui.widgets.gl.textures.viewfinders;

import android.opengl.GLES20;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.saving.ViewPoint;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.RectangleTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.utility.DisplayMetricsHelper;

/**
 * The Class MinimapViewfinder.
 * This is a {@link Base360Viewfinder} which shows a scrollable minimap of the panorama
 * and scrolls it continuously while the tooltip is shown.
 */
public class MinimapViewfinder extends Base360Viewfinder {

    // *********************************************************************************************
    // Static Members
    // *********************************************************************************************

    /** The minimap image u-left. */
    private static final float MINIMAP_U_LEFT = 0.0f;

    /** The minimap image u-right. */
    private static final float MINIMAP_U_RIGHT = 1.0f;

    /** The minimap base image v-top. */
    private static final float MINIMAP_V_TOP = 0.811575f;

    /** The minimap base image v-bottom. */
    private static final float MINIMAP_V_BOTTOM = 0.188425f;

    /** The base image u-left for a highlighted region. */
    private static final float HIGHLIGHTED_U_LEFT = 0.375f;

    /** The base image u-right for a highlighted region. */
    private static final float HIGHLIGHTED_U_RIGHT = 0.625f;

    /** The minimap texture height. */
    private static final float MINIMAP_TEXTURE_HEIGHT = 0.62315f;

    private static final float MINIMAP_TEXTURE_WIDTH = 1f;

    /** The highlighted texture width. */
    private static final float HIGHLIGHTED_TEXTURE_WIDTH = 0.25f;

    /** The screen top. */
    private static final float SCREEN_TOP = 1.0f;

    /** The screen right. */
    private static final float SCREEN_RIGHT = 1.0f;

    /** The screen left. */
    private static final float SCREEN_LEFT = -1.0f;

    /** The padding between elements. */
    private static final float PADDING = 6.0f; // dp

    /** The id of the tooltip animation. */
    private static final int TOOLTIP_ANIM = 1000;

    /**
     * The duration of one full turn of the tooltip scroll.
     */
    private static final long TOOLTIP_ANIM_DURATION = 5000; // ms

    /**
     * One unit of offset is a full turn of the panorama.
     */
    private static final float TOOLTIP_ANIM_OFFSET = 1.0f;

    /** The Constant COLOR_DARK_BG. */
    private static final int COLOR_DARK_BG = CameraApp.getInstance()
            .getColor(R.color.minimap_bg_color);
    private static final int[] COLOR_MINIMAP_BG = new int[] { COLOR_DARK_BG, COLOR_DARK_BG,
            COLOR_DARK_BG, COLOR_DARK_BG };

    private static final float SCREEN_WIDTH;
    private static final float SCREEN_HEIGHT;
    private static final float MINIMAP_WIDTH;
    private static final float MINIMAP_HEIGHT;
    private static final float HIGHLIGHTED_HEIGHT;
    private static final float HIGHLIGHTED_TEXTURE_HEIGHT;
    private static final float DP_X;
    private static final float DP_Y;
    private static final float HIGHLIGHTED_BOT;
    private static final float MINIMAP_TOP;
    private static final float MINIMAP_BOT;
    private static final float MINIMAP_LEFT;
    private static final float MINIMAP_RIGHT;
    private static final float HIGHLIGHT_BOX_HEIGHT;
    private static final float HIGHLIGHT_BOX_RIGHT;
    private static final float HIGHLIGHT_BOX_LEFT;
    private static final float MINIMAP_BG_HEIGHT;

    /** The highlighted v-top. */
    private static final float HIGHLIGHTED_V_TOP;

    /** The highlighted v-bottom. */
    private static final float HIGHLIGHTED_V_BOTTOM;

    /** The scrolling factor. */
    private static final float SCROLL_FACTOR = 0.001f;


    /** The Constant SCROLL_DEFAULT. */
    private static final float SCROLL_DEFAULT = 0.5f;


    static {

        /**
         * N.B.: For pertinence, we try as much as possible to uses mathematics language consistent
         * with most Math libraries :
         * The x-axis extends from left (-1) to right (+1) of the screen
         * The y-axis extends from bottom (-1) to top (+1) of the screen
         * The z-axis extends from the phone to the sky
         */

        CameraApp instance = CameraApp.getInstance();
        DisplayMetrics dm = DisplayMetricsHelper.getDisplayMetrics(instance);
        float tsbHeight = instance.hasSoftTSB() ? instance.getNavBarSize().y
                : 0;

        // The screen floats size in dp
        SCREEN_WIDTH = dm.widthPixels / dm.density;
        // tsbHeight is in pixels like heightPixels, so it is added before dividing by density.
        SCREEN_HEIGHT = (dm.heightPixels + tsbHeight) / dm.density;

        // The size of the minimap. The ratio is 2 : 1 because it shows a 360 panorama.
        MINIMAP_WIDTH = SCREEN_WIDTH - 2 * PADDING;
        // Width / 2 is the height of a full 2:1 panorama, scaled by the v span shown: 0.811575 -
        // 0.188425 = 0.62315. On a 360 dp wide screen the width is 348 dp and the height about
        // 108.4 dp.
        MINIMAP_HEIGHT = MINIMAP_TEXTURE_HEIGHT * MINIMAP_WIDTH / 2;

        // The height of the highlighted region shown above the minimap
        float topMinimapPoint = ModesSliderTexture.getTopYPosition(1.0f, SCREEN_HEIGHT);
        // The highlighted region gets what remains of half the screen height after
        // topMinimapPoint, the minimap and two paddings.
        HIGHLIGHTED_HEIGHT = SCREEN_HEIGHT / 2 - (topMinimapPoint + MINIMAP_HEIGHT + (PADDING * 2));
        // The highlighted quad spans the screen width but shows 0.25 of u, so one u unit covers 4
        // screen widths. For a 2:1 image, one v unit therefore covers 2 screen widths. The v span
        // is height / (2 * width), which keeps the image undistorted: 200 dp high on a 360 dp
        // screen gives about 0.278.
        HIGHLIGHTED_TEXTURE_HEIGHT = HIGHLIGHTED_HEIGHT * 2 * HIGHLIGHTED_TEXTURE_WIDTH
                / SCREEN_WIDTH;

        // The length of density independent pixel in float
        DP_X = (SCREEN_RIGHT - SCREEN_LEFT) / SCREEN_WIDTH;
        // The numerator is 2, the GL height of the screen, so this is GL units per dp vertically.
        DP_Y = (SCREEN_TOP - SCREEN_LEFT) / SCREEN_HEIGHT;

        // Projection of the minimap in a [-1,1]x[-1,1] OpenGL coordinate
        HIGHLIGHTED_BOT = SCREEN_TOP - HIGHLIGHTED_HEIGHT * (DP_Y);
        // Going down from the screen top: highlighted region, padding, then minimap, each
        // converted from dp to GL units.
        MINIMAP_TOP = HIGHLIGHTED_BOT - PADDING * (DP_Y);
        MINIMAP_BOT = MINIMAP_TOP - MINIMAP_HEIGHT * (DP_Y);
        MINIMAP_LEFT = SCREEN_LEFT + PADDING * (DP_X);
        MINIMAP_RIGHT = SCREEN_LEFT + (PADDING + MINIMAP_WIDTH) * (DP_X);

        HIGHLIGHT_BOX_HEIGHT = MINIMAP_TOP - MINIMAP_BOT;
        // The box is centred at x = 0 and a quarter of the minimap wide. This matches the quarter
        // of the panorama shown in the highlighted region, whose centre is the middle of the
        // minimap.
        HIGHLIGHT_BOX_RIGHT = MINIMAP_WIDTH * HIGHLIGHTED_TEXTURE_WIDTH * (DP_X) / 2;
        HIGHLIGHT_BOX_LEFT = -HIGHLIGHT_BOX_RIGHT;
        // The minimap height plus one padding above and one below, in GL units.
        MINIMAP_BG_HEIGHT = HIGHLIGHT_BOX_HEIGHT + DP_Y * PADDING * 2;

        // The v texture coordinates of the highlighted region, vertically centered
        HIGHLIGHTED_V_BOTTOM = (1 - HIGHLIGHTED_TEXTURE_HEIGHT) / 2;
        HIGHLIGHTED_V_TOP = HIGHLIGHTED_V_BOTTOM + HIGHLIGHTED_TEXTURE_HEIGHT;
    }

    // *********************************************************************************************
    // Instance Members
    // *********************************************************************************************

    /** The highlight texture */
    private RectangleTexture m360HighlightTex;

    /** The minimap background texture */
    private FrameTexture mMinimapBgTex;

    /** The vertices data. */
    private float[] mVerticesData;

    /** The vbo. */
    private int mVbo;

    /** Whether the VBO should be updated on next draw call. */
    private boolean mUpdateVbo;

    /** The scroll offset. */
    private float mScrollOffset;

    /** Enable or disable scroll */
    private boolean mEnableScroll;

    private AnimationTracker mAnimationTracker;

    // *********************************************************************************************
    // Initialization
    // *********************************************************************************************

    /**
     * Instantiates a new minimap viewfinder.
     *
     * @param renderer The Renderer
     * @param component The iGlComponent
     */
    public MinimapViewfinder(iRenderer renderer, iGlComponent component) {
        super(renderer, component);

        /**
         * N.B.: For pertinence, we try as much as possible to uses mathematics language consistent
         * with most Math libraries :
         * The x-axis extends from left (-1) to right (+1) of the screen
         * The y-axis extends from bottom (-1) to top (+1) of the screen
         * The z-axis extends from the phone to the sky
         */

        mVerticesData = new float[] {
                // Vertex coordinates        // Texture coordinates
                MINIMAP_LEFT, MINIMAP_BOT, 0.0f, MINIMAP_U_LEFT, MINIMAP_V_BOTTOM,
                MINIMAP_RIGHT, MINIMAP_BOT, 0.0f, MINIMAP_U_RIGHT, MINIMAP_V_BOTTOM,
                MINIMAP_LEFT, MINIMAP_TOP, 0.0f, MINIMAP_U_LEFT, MINIMAP_V_TOP,
                MINIMAP_RIGHT, MINIMAP_TOP, 0.0f, MINIMAP_U_RIGHT, MINIMAP_V_TOP,

                SCREEN_LEFT, HIGHLIGHTED_BOT, 0.0f, HIGHLIGHTED_U_LEFT, HIGHLIGHTED_V_BOTTOM,
                SCREEN_RIGHT, HIGHLIGHTED_BOT, 0.0f, HIGHLIGHTED_U_RIGHT, HIGHLIGHTED_V_BOTTOM,
                SCREEN_LEFT, SCREEN_TOP, 0.0f, HIGHLIGHTED_U_LEFT, HIGHLIGHTED_V_TOP,
                SCREEN_RIGHT, SCREEN_TOP, 0.0f, HIGHLIGHTED_U_RIGHT, HIGHLIGHTED_V_TOP,
        };

        mVbo = 0; // VBO will be created later
        // 0.5 is the offset the hard-coded u coordinates correspond to, so no VBO update is needed
        // before the first draw.
        mScrollOffset = SCROLL_DEFAULT;

        mAnimationTracker = new AnimationTracker();
    }

    // *********************************************************************************************
    // Textures
    // *********************************************************************************************

    /**
     * Upload the shapes that compose this object to the GPU sets some parameters once for all.
     */
    @Override
    public void loadTexture() {
        super.loadTexture();
        // This uploads the vertex data as it stands now; later scroll changes reach the GPU
        // through updateVbo in the draw path.
        mVbo = mRenderer.getVboManager().getCustomVbo(mVerticesData);

        m360HighlightTex = new RectangleTexture(mRenderer, GlToolBox.Color.WHITE);
        m360HighlightTex.setLineWidth(mRenderer.getSurfaceDensity() * 1.0f);
        mMinimapBgTex = new FrameTexture(mRenderer, COLOR_MINIMAP_BG, false);

        // The outline surrounds the part of the minimap that the highlighted region shows.
        m360HighlightTex.setRect(new RectWrapper(HIGHLIGHT_BOX_LEFT, MINIMAP_TOP, HIGHLIGHT_BOX_RIGHT, MINIMAP_BOT));
        m360HighlightTex.setVisibility(true);

        mMinimapBgTex.setPostScale(1, MINIMAP_BG_HEIGHT, 1);
        mMinimapBgTex.setPostTranslation(0, HIGHLIGHTED_BOT, 0);

        m360HighlightTex.loadTexture();
        mMinimapBgTex.loadTexture();
    }

    /**
     * Removes the vbo.
     */
    @Override
    public void unloadTexture() {
        super.unloadTexture();
        // Resetting to 0 marks the buffer as gone until the next loadTexture.
        mRenderer.getVboManager().deleteVbo(mVbo);
        mVbo = 0;
        // Both textures are created in loadTexture, so this expects loadTexture to have run first.
        m360HighlightTex.unloadTexture();
        mMinimapBgTex.unloadTexture();
    }

    // *********************************************************************************************
    // Events
    // *********************************************************************************************

    @Override
    public boolean canTakeUiEvent() {
        return true;
    }

    @Override
    public void resetPosition() {
        // This returns to 0.5, the view the initial vertex data shows.
        setScroll(SCROLL_DEFAULT);
    }

    @Override
    public boolean shouldProcessUiEventStream(float surfaceX, float surfaceY) {
        // A new touch stream stops the tooltip scroll, so the animation and the finger never both
        // move the offset.
        mAnimationTracker.cancelAnimation(TOOLTIP_ANIM);
        float y = surfaceY / (mViewSize.height / 2);
        // Scrolling is decided once per stream. Only a stream starting strictly inside the
        // minimap's vertical band moves it; otherwise onScroll returns false.
        mEnableScroll = y < MINIMAP_TOP && y > MINIMAP_BOT;
        return !isUiEventOnViewEdge(surfaceX, surfaceY);
    }

    @Override
    public boolean onScroll(float distX, float distY) {
        if (mEnableScroll) {
            // A drag of 1000 units of distX scrolls one full panorama width.
            moveMinimap(distX * SCROLL_FACTOR);
            mRenderer.requestRenderSurface();
        }
        return mEnableScroll;
    }

    // *********************************************************************************************
    // Tooltip animations
    // *********************************************************************************************

    @Override
    public void onViewfinderTooltipShow() {
        // The animation runs from the current offset to one full turn past it. Because setScroll
        // wraps with fract, both ends show the same view, so RESTART repeats without a jump.
        float initialOffset = mScrollOffset;
        GeneralAnimation textAnimation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Rendering is continuous only while the animation runs. onAnimationEnd renders
                // once more and then returns to rendering only when dirty.
                mRenderer.requestRenderContinuously(mComponent);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                // Touching the view cancels this animation in shouldProcessUiEventStream. Dropping
                // updates from a canceled animation keeps a late value from overriding the user's
                // scroll.
                if (animation.isCanceled()) {
                    return;
                }

                setScroll(value);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderSurface();
                mRenderer.requestRenderWhenDirty(mComponent);
            }

        }, TOOLTIP_ANIM_DURATION, initialOffset, initialOffset + TOOLTIP_ANIM_OFFSET,
                Animation.RepeatMode.RESTART, -1);
        textAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        textAnimation.startAnimation(this, mDisplayOrientation);
        mAnimationTracker.addAnimation(textAnimation, TOOLTIP_ANIM);
    }

    @Override
    public void onViewfinderTooltipHide() {
        mAnimationTracker.cancelAnimation(TOOLTIP_ANIM);
    }

    // *********************************************************************************************
    // Drawing
    // *********************************************************************************************
    /**
     * Updates the running animations before drawing.
     * This must be called on the rendering thread only.
     *
     * @param viewMatrix The iRenderer's view matrix.
     * @param projectionMatrix The iRenderer's projection matrix.
     */
    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {

        // Animations are updated first, so a scroll set by applyValue is flagged before onDraw
        // uploads the VBO.
        mAnimationTracker.animationUpdate(viewMatrix);
    }

    /**
     * Perform drawing operations necessary for this texture to be drawn.<br/>
     * This must be called on the rendering thread only. Do not perform buffer swap here.
     *
     * @param viewMatrix The iRenderer's view matrix.
     * @param projectionMatrix The iRenderer's projection matrix.
     */
    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix) {

        // draw the background
        mMinimapBgTex.draw(viewMatrix, projectionMatrix);

        // draw the minimap
        drawMinimapAndHighlightedRegion(viewMatrix, projectionMatrix);

        // draw the thin white line that circles the highlighted region
        m360HighlightTex.draw(viewMatrix, projectionMatrix);
    }

    /**
     * Draw minimap.
     *
     * @param viewMatrix the view matrix
     * @param projectionMatrix the projection matrix
     */
    private void drawMinimapAndHighlightedRegion(float[] viewMatrix, float[] projectionMatrix) {
        // Update VBO
        if (mUpdateVbo) {
            // setScroll only edits the array and sets the flag. The upload happens here, before
            // the attributes bind the buffer, so several scroll steps between frames cost one
            // upload.
            mRenderer.getVboManager().updateVbo(mVbo, mVerticesData);
            mUpdateVbo = false;
        }

        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.CAMERA_PREVIEW_WRAP);

        shader.use();
        // Each vertex is 5 floats (20 bytes): 3 position floats followed by 2 texture floats
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(3,
                GLES20.GL_FLOAT, false, 20, 0, mVbo);
        // Texture coordinates start after the 3 position floats, at byte 12, within the same
        // 20-byte stride.
        shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD).set(2,
                GLES20.GL_FLOAT, false, 20, 12, mVbo);
        shader.pushAttributes();

        // Update Matrix.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix, projectionMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ST_MATRIX, mSTMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ALPHA, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 1);

        // The first strip is vertices 0-3 (the minimap) and the second is 4-7 (the highlighted
        // region). Each quad is listed bottom-left, bottom-right, top-left, top-right, so four
        // vertices form two triangles.
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
        // Bind the VBOs to 0 so they won't be
        // unintentionally manipulated later.
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    // *********************************************************************************************
    // Scrolling
    // *********************************************************************************************

    /**
     * Sets the scroll.
     *
     * @param offset the new scroll
     */
    private void setScroll(float offset) {

        // Wrapping keeps the offset in [0, 1), so endless scrolling or the repeating tooltip
        // animation never lets it grow without bound.
        mScrollOffset = fract(offset);

        // Minimap offset
        mVerticesData[3] = mScrollOffset - 0.5f;
        // Each vertex is five floats, so indices 3, 8, 13 and 18 are the u coordinates of the four
        // minimap vertices. The u span stays exactly 1 and is centred on the offset, so the whole
        // panorama is always shown. At offset 0.5 it is 0..1, the values the constructor starts
        // with.
        mVerticesData[8] = mVerticesData[3] + 1.0f;
        mVerticesData[13] = mVerticesData[3];
        mVerticesData[18] = mVerticesData[8];

        // Highlighted region offset
        mVerticesData[23] = mScrollOffset - 0.125f;
        // Indices 23, 28, 33 and 38 are the u coordinates of the highlighted quad. Its 0.25 span
        // is centred on the same offset as the minimap, so it shows what the highlight box
        // outlines. At offset 0.5 this gives 0.375..0.625.
        mVerticesData[28] = mVerticesData[23] + 0.25f;
        mVerticesData[33] = mVerticesData[23];
        mVerticesData[38] = mVerticesData[28];

        // update the vbo.
        mUpdateVbo = true;
    }

    /**
     * Move minimap.
     *
     * @param pixelDeltaOffset the pixel delta offset
     */
    private void moveMinimap(float pixelDeltaOffset) {
        setScroll(mScrollOffset + pixelDeltaOffset);
    }


    private static float fract(float value) {
        // The result is always in [0, 1), also for negative input: fract(1.2) is 0.2 and
        // fract(-0.3) is 0.7.
        return value - (float) Math.floor(value);
    }

    @Override
    public Bundle get360ViewPointBundle() {
        Bundle bundle = super.get360ViewPointBundle();
        // With the offset in [0, 1), this starts in [-180, 180], and the loop lifts negatives into
        // range. Offset 0.25 gives -90, stored as 270; offset 0.5 gives 0.
        int degreesRange = (Math.round(360 * (mScrollOffset - 0.5f)));
        while (degreesRange < 0) {
            degreesRange += 360;
        }
        degreesRange %= 360;
        ViewPoint initialViewPoint = new ViewPoint(degreesRange, 0);
        bundle.putSerializable("INITIAL_VIEWPOINT", initialViewPoint);
        return bundle;

    }
}
