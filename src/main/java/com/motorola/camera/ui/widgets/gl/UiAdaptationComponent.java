/*
 * Overlays coloured marker bars showing where the top bar, preview, TSB, capture bar, mode slider,
 * mode control and pro bar sit, as given by LayoutManager. loadTextures rebuilds the whole set
 * each time it runs; each createLine call builds a FrameTexture, sizes and places it from the top
 * or the bottom edge in density-scaled units, and appends it to mLines. onDraw draws every stored
 * line each frame, and unloadTextures releases them. The component asks for no state changes and
 * has no per-frame logic.
 */
package com.motorola.camera.ui.widgets.gl;

import androidx.annotation.NonNull;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.Collection;

public class UiAdaptationComponent extends iGlComponent {
    private final String TAG = UiAdaptationComponent.class.getSimpleName();
    /**
     * Widths and heights are in dp and are multiplied by mDensity when applied.
     */
    private final int LINE_WIDTH = 4;
    private final int LINE_HEIGHT = 2;

    private ArrayList<FrameTexture> mLines;
    /**
     * Each placed line takes the next horizontal slot, 20 px further left than the one before, so
     * overlapping bars stay distinguishable.
     */
    private int offset = 0;
    private float mDensity;

    protected UiAdaptationComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        mDensity = mRenderer.getSurfaceDensity();
        mLines = new ArrayList<>();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        mPreviewSize = new PreviewSize();
        mPreviewSize.set(SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());
        // Resetting the slot counter and the list on every load keeps a reload from stacking
        // duplicate lines or drifting them further left.
        offset = 0;
        mLines.clear();
        //Top Bar
        createLine(true, false, LayoutManager.getTopBarMarginHeight(),
                LayoutManager.getTopBarMarginHeight() /2.0f);
        // 48 dp is the height assumed for the top bar; the preview position below reuses the same
        // figure.
        createLine(true, false, 48.0f,
                LayoutManager.getTopBarY());
        createLine(true, true,LINE_HEIGHT,
                LayoutManager.getTopBarY());
        //preview
        PreviewSize rect = new PreviewSize(SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());
        float screenRatio = mViewSize.getAspectRatio();
        float previewRatio = rect.getAspectRatio();
        // The preview is shortened only when its ratio falls more than 0.06 below the screen's.
        // For example, a screen ratio of 2.0 and a preview ratio of 1.333 give a scale of 0.667,
        // so a 2400 px view yields a 1600 px preview height.
        float heightScale = previewRatio < screenRatio - 0.06f ?
                previewRatio / screenRatio : 1;
        float previewHeight = mViewSize.height * heightScale;
        // The preview bar is centred half a preview height below the top-bar margin plus the 48 dp
        // bar; both values are divided back by mDensity because createLine takes dp.
        float posY = previewHeight / 2.0f +
                ((LayoutManager.getTopBarMarginHeight() + 48.0f) * mDensity);
        createLine(true, false,previewHeight / mDensity,
                posY / mDensity);
        createLine(true, true,LINE_HEIGHT,
                posY / mDensity);

        //TSB
        createLine(false, false, LayoutManager.getTsbMarginHeight(),
                LayoutManager.getTsbMarginHeight() / 2.f);

        //Capture Bar
        createLine(false, false,LayoutManager.getCaptureBarHeight(),
                LayoutManager.getCaptureBarY());
        createLine(false, true,LINE_HEIGHT,
                LayoutManager.getCaptureBarY());

        //Mode Slider
        createLine(false, false,48.0f,
                LayoutManager.getModeSliderY());
        createLine(false, true,LINE_HEIGHT,
                LayoutManager.getModeSliderY());

        //Mode Control
        createLine(false, true,LINE_HEIGHT,
                LayoutManager.getModeControlY());
        if (LayoutManager.getLayout() == LayoutManager.LayoutValue.Layout22_9) {
            createLine(false, false, LayoutManager.getModeControlHeight(),
                LayoutManager.getModeControlY() );
        } else {
            createLine(false, false, LayoutManager.getModeControlHeight(),
                LayoutManager.getModeControlY() );
        }

        //ProBar
        createLine(false, true,LINE_HEIGHT,
                LayoutManager.getProModeBarY());
        createLine(false, false, 70.0f,
                LayoutManager.getProModeBarY());
        // Offsetting by 35 dp, half of the 70 dp pro bar, puts this marker at that bar's upper
        // edge, since bottom-based positions grow upward.
        createLine(false, true,LINE_HEIGHT,
                LayoutManager.getProModeBarY() + 35.0f);
        return true;
    }

    /**
     * isVertical lines default to red and the others to blue; top-anchored non-vertical lines are
     * then recoloured green, so the colour tells which edge a bar is measured from.
     */
    private void createLine(boolean isFromTop, boolean isVertical, float height, float y) {
        FrameTexture line = new FrameTexture(mRenderer,
                isVertical ? GlToolBox.Color.RED : GlToolBox.Color.BLUE,
                false);
        if (isFromTop) {
            if (!isVertical) {
                // opaque green
                line.setColor(0xFF00FF00);
            }
            installTextTop(line, height, y, isVertical);
        } else {
            installTextBottom(line, height, y, isVertical);
        }
        line.setVisibility(true);
        mLines.add(line);
    }

    private void installTextTop(Texture texture, float height, float y, boolean isVertical) {
        // isVertical lines span the full view width. Others are LINE_WIDTH dp wide. The height
        // passed in is halved.
        texture.setPostScale(isVertical ? mViewSize.width : LINE_WIDTH * mDensity,
                (height / 2) * mDensity, 1);
        // Top-anchored y is measured down from the top edge. For example, with a view height of
        // 2000, y = 100 dp and a density of 3, the centre lands at 1000 - 300 = 700.
        texture.setPostTranslation(-220 - (offset++) * 20, (mViewSize.height / 2.0f) - y * mDensity,
                0.0f);
    }
    private void installTextBottom(Texture texture, float height, float y, boolean isVertical) {
        texture.setPostScale(isVertical ? mViewSize.width : LINE_WIDTH * mDensity,
             (height / 2) * mDensity, 1);

        // Bottom-anchored y is measured up from the bottom edge, and these bars start at x = -50
        // instead of -220, so the top and bottom sets occupy separate columns.
        texture.setPostTranslation(-50 - (offset++) * 20, (-mViewSize.height / 2.0f) + y * mDensity,
                0.0f);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }
        for (FrameTexture line : mLines) {
            line.unloadTexture();
        }
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // An empty key collection means no state changes are delivered, so stateChanged has
        // nothing to react to.
        return new StateKeyCollectionBuilder()
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> changeEvent) {

    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] ortho, float[] mvp) {
        for (FrameTexture line : mLines) {
            line.draw(viewMatrix, ortho);
        }
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] texDrawMatrix, float[] layoutMatrix) {
        // Returning true on every frame keeps the overlay drawn continuously.
        return true;
    }

    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
    }
}
