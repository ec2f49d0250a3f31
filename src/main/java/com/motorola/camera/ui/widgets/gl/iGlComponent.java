package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.collision.CollisionPolicy;
import com.motorola.camera.ui.widgets.gl.collision.NoCollisionPolicy;

import java.util.Collection;
import java.util.Collections;

/**
 * Base class for any openGL views/widgets. Views render themselves through
 * shaders and live isolated from any other GL components.
 */
public abstract class iGlComponent extends StateChangeListener {
    /**
     * doLoadTextures sets INITIALIZED only when loadTextures returns true, and doUnloadTextures
     * always resets to UNINITIALIZED.
     */
    public static enum TextureInitState {
        UNINITIALIZED,
        INITIALIZE,
        INITIALIZED
    }

    /**
     * Alpha applied to dimmed controls compared with active ones.
     */
    protected static final float ALPHA_DISABLE = 0.4f;
    protected static final float ALPHA_ENABLE = 1.0f;

    /**
     * A single shared instance serves every component that sets no policy of its own.
     */
    private static final NoCollisionPolicy NO_COLLISION_POLICY = new NoCollisionPolicy();

    /** The smallest increment we care about. */
    protected static final float EPSILON = Math.ulp(1.0f);

    protected final iTextureManager mTextureManager;
    protected final iRenderer mRenderer;

    protected PreviewSize mViewSize;

    protected int mOrientation;

    protected PreviewSize mPreviewSize;

    /**
     * Volatile because isTexInitialized reads it outside the synchronized load and unload methods,
     * for example during collision checks from other components.
     */
    protected volatile TextureInitState mTexInitState = TextureInitState.UNINITIALIZED;

    protected CollisionPolicy mCollisionPolicy;

    /** Handler to run stuff on main thread */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    public iGlComponent(iTextureManager textureManager,
                       iRenderer renderer) {
        mTextureManager = textureManager;
        mRenderer = renderer;
        mCollisionPolicy = NO_COLLISION_POLICY;
    }

    protected abstract String getTag();

    /**
     * Stores the new surface orientation.
     * @param orientation the new orientation
     */
    public void onRotate(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Loads and registers any relevant texture data.
     */
    public synchronized void doLoadTextures() {
        if (Util.VERBOSE) {
            Log.v(getTag(), "doLoadTextures");
        }

        // The base loadTextures returns false, so a subclass that does not override it never
        // becomes initialized and never receives onSurfaceChanged.
        if(loadTextures()){
            mTexInitState = TextureInitState.INITIALIZED;

            // Set the size/screen position
            if (mViewSize != null) {
                // Replays sizes that arrived before textures were ready; doSurfaceChanged skipped
                // onSurfaceChanged while uninitialized.
                doSurfaceChanged(mViewSize, mPreviewSize);
            }
        }
    }

    /**
     * Called from doLoadTextures().
     *
     * @return true if texture has been successfully loaded.
     */
    protected boolean loadTextures() {
        return false;
    }

    /**
     * Called when doUnloadTextures is invoked.
     */
    protected void unloadTextures(){
    }

    /**
     * Removes registered textures and unloads bitmap data.
     */
    public synchronized void doUnloadTextures(boolean clear) {
        unloadTextures();
        mTexInitState = TextureInitState.UNINITIALIZED;

        // With clear false the sizes survive, so the next doLoadTextures re-applies them. With
        // clear true, a new doSurfaceChanged is needed first.
        if (clear) {
            mViewSize = null;
            mPreviewSize = null;
        }
    }

    public static PointF getNormalizedTouchCoords(int[] viewPort, float x, float y) {
        // Maps pixels to the range [-1, 1] with y pointing up, using viewPort[2] as width and
        // viewPort[3] as height; the viewport origin is ignored. With width 1080, x = 810 gives
        // 0.5, and y = 0 gives 1.
        float nx = ((x / viewPort[2]) * 2.0f) - 1.0f;
        float ny = -1 * (((y / viewPort[3]) * 2.0f) - 1.0f);
        return new PointF(nx, ny);
    }

    public enum CaptureType{
        SINGLE(1),
        MCF(0),
        MULTI(3),
        VIDEO(0),
        PANORAMA(0),
        QCFA(0),
        NONE(0);

        public int mNumFrames;

        CaptureType(int numFrames){
            mNumFrames = numFrames;
        }
    }

    /**
     * Checks if GL textures are initialized
     *
     * @return true if initialized
     */
    protected final boolean isTexInitialized() {
        return TextureInitState.INITIALIZED == mTexInitState;
    }

    /**
     * Stores the new sizes and forwards them to onSurfaceChanged once textures are initialized.
     *
     * @param viewSize Size of the view (aspect ratio)
     * @param previewSize Size of the camera preview
     */
    protected void doSurfaceChanged(final PreviewSize viewSize, final PreviewSize previewSize) {
        // Sizes are stored even while uninitialized so that doLoadTextures can replay them later.
        mViewSize = viewSize;
        mPreviewSize = previewSize;
        if (isTexInitialized()) {
            onSurfaceChanged(mViewSize, mPreviewSize);
        }
    }

    /**
     * Triggered when the surface has changed.
     *
     * @param viewSize Size of the view.
     * @param previewSize Size of the preview.
     */
    public abstract void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize);

    /**
     * Called before the scene gets drawn.
     *
     * @param projectionMatrix Projection matrix
     * @param viewMatrix View matrix
     * @param previewSTMatrix Texture matrix for camera preview
     */
    public abstract boolean onPreDraw(
            float[] projectionMatrix,
            float[] viewMatrix,
            float[] previewSTMatrix);

    /**
     * Called when the scene gets drawn.
     *
     * @param projectionMatrix Projection matrix
     * @param viewMatrix View matrix
     * @param previewSTMatrix Texture matrix for camera preview
     */
    public abstract void onDraw(
            float[] projectionMatrix,
            float[] viewMatrix,
            float[] previewSTMatrix);

    /**
     * Draws into a frame buffer object. Does nothing by default.
     *
     * @param projectionMatrix Projection matrix
     * @param viewMatrix View matrix
     * @param previewSTMatrix Texture matrix for camera preview
     */
    public void onDrawFbo(
            float[] projectionMatrix,
            float[] viewMatrix,
            float[] previewSTMatrix){
    }

    /**
     * Invoked when a touch has been received.
     * @param event The motion event
     * @return true if the event should be consumed
     */
    public boolean onUiEvent(MotionEvent event) {
        return false;
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    protected void setCollisionPolicy(CollisionPolicy collisionPolicy) {
        mCollisionPolicy = collisionPolicy;
    }

    /**
     * @return true if any of the given components reports a collision
     */
    protected boolean checkCollision(Collection<DrawOrder> drawOrders, RectWrapper colRect) {
        boolean consumeLayout = false;
        for (DrawOrder drawOrder : drawOrders) {
            iGlComponent window = mTextureManager.getComponent(drawOrder);
            if (window != null) {
                // All windows must do their checks.  No short-circuit logic !
                consumeLayout |= window.onCollisionCheck(this, colRect);
            }
        }

        return consumeLayout;
    }

    public boolean onCollisionCheck(iGlComponent triggeringWindow, RectWrapper colRect) {
        // An uninitialized component or a null policy never reports a collision.
        if (isTexInitialized() && mCollisionPolicy != null) {
            return mCollisionPolicy.onCollisionCheck(triggeringWindow, colRect);
        } else {
            // Return false since we aren't ready yet
            return false;
        }
    }

    public PointF getLayoutSize() {
        return new PointF();
    }

    public Vector3F getPosition() {
        return new Vector3F();
    }

    public RectWrapper getLayoutRect() {
        PointF size = getLayoutSize();
        Vector3F pos = getPosition();
        // Rect order is left, top, right, bottom with y up, so top is y + h/2. Position (100, 50)
        // with size (40, 20) gives (80, 60, 120, 40).
        return new RectWrapper(
                pos.x - (size.x / 2.0f),
                pos.y + (size.y / 2.0f),
                pos.x + (size.x / 2.0f),
                pos.y - (size.y / 2.0f));
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return Collections.emptyList();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> state) {
    }

    public void registerVisibilityListener(AbstractComponentVisibilityListener visibilityListener) {
    }

    public void unregisterVisibilityListener(AbstractComponentVisibilityListener visibilityListener) {
    }

    protected boolean needOffset18_9() {
        // Reads the current PREVIEW_SIZE setting on every call rather than mPreviewSize.
        return (CameraApp.getInstance().isLargeScreen() &&
                !PreviewSize.isAspectRatio(new PreviewSize(SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue()),
                        PreviewSize.AspectRatio.HD_WIDESCREEN));
    }
}
