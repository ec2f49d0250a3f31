/*
 * Composites two sub-HUD textures over a translucent frame into an offscreen framebuffer, then
 * draws that framebuffer as a single textured quad. onDrawFbo re-renders the framebuffer only when
 * a child is dirty, resizing it and its projection first if the layout size changed. onDraw just
 * draws the cached result. Transform, visibility and orientation setters are forwarded to the
 * children or the offscreen texture so the composite stays aligned, and the overall size is
 * derived from the children's sizes plus padding.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * A Hud consists of sub HUDs (EnvFdbkTexture, MemoryTexture)
 * They are rendered, over a FrameTexture background, to this object's
 * own FBO, which is then drawn to screen.
 *
 */
public class HudTexture extends Texture{
	private static final String TAG = HudTexture.class.getSimpleName();
	private MemoryTexture mMemoryTexture;
	private EnvFdbkTexture mEnvFdbkTexture;
	private FrameTexture mFrame;
    private OffScreenTexture mOffScreenTexture;
    /**
     * This is the orthographic projection used when children draw into the framebuffer. It is null
     * until loadTexture runs, and resizeFbo rebuilds it.
     */
    private float[] mOffScreenProj;
    /**
     * background color for HUD.
     */
    private static final int TRANSPARENT_LIGHT = 0x26000000;
    /**
     * The colours are ARGB with alpha in the top byte, and the frame receives the lighter and
     * darker values in alternation.
     */
    private static final int TRANSPARENT_DARK = 0x60000000;
    /**
     * Padding between components and around frame.
     */
    private static final float COMP_PADDING_DP = 3;
    private final float mCompPadding;

    public HudTexture(iRenderer renderer){
    	super(renderer);

    	// The dp padding is converted to surface units. For example, 3 dp at density 2 gives 6.
    	mCompPadding = COMP_PADDING_DP * renderer.getSurfaceDensity();
    	mEnvFdbkTexture = new EnvFdbkTexture(mRenderer);
    	mMemoryTexture = new MemoryTexture(mRenderer);
    	mFrame = new FrameTexture(mRenderer, new int[]{TRANSPARENT_LIGHT, TRANSPARENT_DARK, TRANSPARENT_LIGHT, TRANSPARENT_DARK}, false);
    	mOffScreenTexture = new OffScreenTexture(mRenderer);
	}
 
    @Override
	public void loadTexture() {
    	mEnvFdbkTexture.loadTexture();
        // Children start hidden, and setVisibility shows them together.
        mEnvFdbkTexture.setVisibility(false);
    	mMemoryTexture.loadTexture();
        mMemoryTexture.setVisibility(false);
        // The HUD's half extents, derived from the children's sizes, scale the frame and bound the
        // projection.
        PointF layout = getLayoutSize();
        float w = layout.x / 2;
        float h = layout.y / 2;
        mFrame.loadTexture();
        mFrame.setPostScale(w, h, 0);
        mFrame.setVisibility(false);
        mOffScreenTexture.setViewScale();
    	mOffScreenTexture.loadTexture();
    	mOffScreenTexture.setVisibility(false);

        // Orthographic projection used when drawing into the FBO
        mOffScreenProj = new float[16];
        Matrix.setIdentityM(mOffScreenProj, 0);
        // The projection maps x in [-w, w] and y in [-h, h] onto the framebuffer, so the HUD
        // centre lands at the framebuffer centre.
        Matrix.orthoM(mOffScreenProj, 0, -w, w, -h, h, 10, 20);
	}

    @Override
	public void unloadTexture() {
        mFrame.unloadTexture();
    	mEnvFdbkTexture.unloadTexture();
        mMemoryTexture.unloadTexture();
        mOffScreenTexture.unloadTexture();
	}

    @Override
	protected void onDrawFbo(float[] parentMatrix, float[] fboProjectionMatrix) {
        // Re-rendering is skipped when neither child changed, and the framebuffer keeps its last
        // image. A change to the frame alone does not trigger a redraw.
        if(mEnvFdbkTexture.isDirty() || mMemoryTexture.isDirty()) {
            PointF layout = getLayoutSize();
            Point size = new Point((int)layout.x, (int)layout.y);
            // The layout size is truncated to whole pixels before being compared with the
            // framebuffer size.
            if(!mOffScreenTexture.getSize().equals(size)) {
            	resizeFbo(new Point((int)layout.x, (int)layout.y));
            }

            // set background transparent
            GlToolBox.clearColor(0, 0, 0, 0);
            GlToolBox.bindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffScreenTexture.getFb());
            GlToolBox.clear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // set FBO size
            mOffScreenTexture.setViewPort();

        	// The frame is drawn first so the children render on top of it.
        	mFrame.draw(parentMatrix, mOffScreenProj);
        	mEnvFdbkTexture.draw(parentMatrix, mOffScreenProj);
        	mMemoryTexture.draw(parentMatrix, mOffScreenProj);
        }
    }

    @Override
	protected void onDraw(float[] parentMatrix, float[] fboProjectionMatrix) {
        mOffScreenTexture.draw(parentMatrix, fboProjectionMatrix);
    }

    /**
     * The HUD's screen position goes to the offscreen quad, while the frame stays centred inside
     * the framebuffer. Env feedback is placed one padding below the top, and memory one padding
     * below that. For example, with env 40 tall, memory 20 and padding 3, the height is 69: env is
     * centred at 11.5 and memory at -21.5, leaving 3 below.
     */
    @Override
    public void setPostTranslation(Vector3F pos){
        super.setPostTranslation(pos);
        mOffScreenTexture.setPostTranslation(pos);
        mFrame.setPostTranslation(0, 0, 0);
        float fHeight = mEnvFdbkTexture.getLayoutSize().y / 2;
        float mHeight = mMemoryTexture.getLayoutSize().y / 2;
        float thisHeight = getHeight() / 2;
        float sub = mCompPadding + fHeight;
        mEnvFdbkTexture.setPostTranslation(new Vector3F(0, thisHeight - sub, 0));
        mMemoryTexture.setPostTranslation(new Vector3F(0, thisHeight - sub - (fHeight + mHeight + mCompPadding), 0));
    }

    @Override
    public void setPostTranslation(float x, float y, float z){
        setPostTranslation(new Vector3F(x, y, z));
    }

    @Override
    public void setPreRotation(Rotation rot){
        super.setPreRotation(rot);
        mOffScreenTexture.setPreRotation(rot);
    }

    @Override
    public void setPreRotation(float orientation, float xpos, float ypos, float zpos){
        setPreRotation(new Rotation(orientation, xpos, ypos, zpos));
    }

    @Override
    public synchronized void setVisibility(boolean visibility_) {
    	if(Util.VERBOSE){
    		Log.v(TAG, "setVisibility:" + visibility_);
    	}
        super.setVisibility(visibility_);
        mOffScreenTexture.setVisibility(visibility_);
        mFrame.setVisibility(visibility_);
        mEnvFdbkTexture.setVisibility(visibility_);
        // The memory view is shown only when the memory stats setting is on.
        mMemoryTexture.setVisibility(visibility_ && isMemoryStatsEnabled());
    }

    @Override
    public void setDisplayOrientation(int orient_){
        super.setDisplayOrientation(orient_);
        mOffScreenTexture.setDisplayOrientation(orient_);
    }

    @Override
    public PointF getLayoutSize(){
    	return new PointF(getWidth(), getHeight());
    }

    public void updateFromUiSettings() {
    	mEnvFdbkTexture.updateUiFromSettings();
    }

    public void onDebugFeatureChange(){
    	mEnvFdbkTexture.registerListeners(isHudFeatureEnabled());
    	// Memory stats listen only when both the HUD feature and memory stats are enabled.
    	mMemoryTexture.onDebugFeatureChange(isHudFeatureEnabled() && isMemoryStatsEnabled());
    }

    /**
     * @return overall width.
     */
    public float getWidth() {
    	return mEnvFdbkTexture.getLayoutSize().x;
    }

    public float getHeight() {
    	// Three paddings are counted: one above env feedback, one between the two children, and
    	// one below memory.
    	return mEnvFdbkTexture.getLayoutSize().y + mMemoryTexture.getLayoutSize().y + 3 * mCompPadding;
    }

    public void registerSubFsms(FsmContext parentContext_, boolean register_){
        if (mEnvFdbkTexture != null) {
            mEnvFdbkTexture.registerSubFsms(parentContext_, register_);
        }
    }

	private boolean isHudFeatureEnabled() {
		return SettingsManager.get(SettingsManager.APP_INFO).getValue();
	}

	private boolean isMemoryStatsEnabled() {
		return SettingsManager.get(SettingsManager.MEMORY_STATS).getValue();
	}

	private void resizeFbo(Point size){
        mOffScreenTexture.setSize(size);
    	mOffScreenTexture.setViewScale();
    	mOffScreenTexture.resizeTexture();
        setupFboProjection();
        mFrame.setPostScale(size.x / 2f, size.y / 2f, 0);
    }

    /**
     * Build the HUDs projection matrix. This matrix is used when the HUD
     * is rendered to the FBO.
     */
    protected void setupFboProjection(){
        Point size = mOffScreenTexture.getSize();
        // Nothing is done until the framebuffer has a size.
        if(size.equals(0, 0)){
        	//not initialized
        	return;
        }

        float w = size.x / 2f;
        float h = size.y / 2f;

        Matrix.setIdentityM(mOffScreenProj, 0);

        Matrix.orthoM(mOffScreenProj, 0,
                -w,
                w,
                -h,
                h, 10, 20);
    }
}
