package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.ButtonTouchBehavior;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * A high level object that holds textures and can render them in OpenGl.
 */
public abstract class Texture {

    /** Max value allowed for alpha, in full opacity */
    public static final float MAX_ALPHA = 1f;

    /** Alpha value used while processing */
    public static final float ALPHA_PROCESSING = 0.4f;

    /** Transformation that a Texture can perform */
    public enum Scales {
        /** Atlas Scale transformation */
        ATLAS_SCALE,
        /** Pre-Scale transformation */
        PRE_SCALE,
        /** Scale transformation */
        SCALE,
        /** Post-Scale transformation */
        POST_SCALE
    }

    /** Transformation that a Texture can perform */
    protected enum Translations {
        /** Atlas Translation transformation */
        ATLAS_TRANSLATE,
        /** Pre-Translation transformation */
        PRE_TRANSLATE,
        /** Translation transformation */
        TRANSLATE,
        /** Post-Translation transformation */
        POST_TRANSLATE
    }

    /** Transformation that a Texture can perform */
    protected enum Rotations {
        /** Atlas Rotation transformation */
        ATLAS_ROTATE,
        /** Pre-Rotation transformation */
        PRE_ROTATE,
        /** Rotate transformation */
        ROTATE,
        /** Post-Rotate transformation */
        POST_ROTATE
    }

    /** "Empty" Vector value used for Rect comparisons */
    protected static final Vector3F EMPTY_VECTOR = new Vector3F();

    /** Origin point mapped by updateRect(). */
    private static final float MATRIX_ORIGIN[] = {
        0f, 0f
    };

    /** Bytes per float */
    protected static final int FLOAT_SIZE_BYTES = 4;

    /** The value returned when there is no gl texture id. */
    protected static final int INVALID_TEXTURE_ID = -1;

    /** Flag for visibility */
    public boolean mVisible = true;

    /** The renderer for openGl */
    public final iRenderer mRenderer;

    /** The transformation matrix */
    protected float[] mMMatrix = new float[16];

    /** The model view projection matrix */
    protected float[] mMvpMatrix = new float[16];

    /** All possible translations applied to mMMatrix in order */
    protected Vector3F[] mTranslations = new Vector3F[Translations.values().length];

    /** All possible rotations applied to mMMatrix in order */
    protected Rotation[] mRotations = new Rotation[Rotations.values().length];

    /** All possible scales applied to mMMatrix in order */
    protected Vector3F[] mScales = new Vector3F[Scales.values().length];

    /** The current display orientation */
    public int mDisplayOrientation;

    /** The alpha value to apply to this texture */
    protected float mAlpha = MAX_ALPHA;

    /** Whether mRect needs to be recomputed */
    protected boolean mRectDirty;

    /** The rect used to do bounding box hit-tests */
    protected RectWrapper mRect = new RectWrapper(new RectF());

    /** The size of this texture's source image */
    protected Point mSourceSize = new Point();

    /** The size of this texture's scaled destination */
    protected PointF mScaledSize = new PointF();

    /**
     * Touch behavior to handle touch events.
     *
     * In case the behavior of this needs to be changed, use the "macro" methods
     * defined on this class, and implement the protected on[EventName] methods,
     * instead of overriding the ButtonTouchBehavior's 'onTouch()' method
     */
    protected final ButtonTouchBehavior mTouchBehavior = new ButtonTouchBehavior() {
        @Override
        protected void onLongPress(boolean isDragging, PointF startLoc,
                                   long startTime, long currTime) {
            // Each callback forwards to the matching protected hook on this texture, so subclasses
            // override those hooks instead of ButtonTouchBehavior.onTouch.
            Texture.this.onLongPress(isDragging, startLoc, startTime, currTime);
        }

        @Override
        protected void onTouchDown(PointF currLoc, long currTime) {
            Texture.this.onTouchDown(currLoc, currTime);
        }

        @Override
        protected void onChangePosition(PointF displacement) {
            Texture.this.onChangePosition(displacement);
        }

        @Override
        protected void updateDrawableState() {
            Texture.this.updateDrawableState();
        }

        @Override
        protected void onDrag(boolean touchCancelled, PointF touchDown, PointF touchMove,
                              Vector3F currMove, long startTime, long currTime, boolean longPressed) {
            Texture.this.onDrag(touchCancelled, touchDown, touchMove, currMove,
                                 startTime, currTime, longPressed);
        }

        @Override
        protected void onTouchUp(PointF currLoc, long startTime, long currTime) {
            Texture.this.onTouchUp(currLoc, startTime, currTime);
        }

        @Override
        protected void onSingleTap(PointF currLoc, long startTime, long currTime) {
            Texture.this.onSingleTap(currLoc, startTime, currTime);
        }
    };

    /** A listener to be notified when this texture's visibility changes. */
    protected VisibilityChangeListener mVisibilityListener;

    /**
     * Interface definition for a callback to be invoked when this texture's visibility changes
     */
    public interface VisibilityChangeListener {

        /**
         * Called when the texture's visibility changes
         * @param visibility The new texture visibility
         */
        void onVisibilityChanged(boolean visibility);
    }

    /**
     * Creates a new Texture to use the given renderer
     * @param renderer The iRenderer this texture will use
     */
    public Texture(iRenderer renderer) {
        mRenderer = renderer;
        // Binds the touch behavior to this texture before any event can reach it.
        mTouchBehavior.setTexture(this);
    }

    /**
     * Copy Constructor
     */
    public Texture(Texture toCopy) {
        mRenderer = toCopy.mRenderer;
        mTouchBehavior.setTexture(this);
        mVisible = toCopy.mVisible;
        // The matrices and transform stages are deep-copied so the copy can be transformed
        // independently of the original. The visibility listener is not carried over.
        System.arraycopy(toCopy.mMMatrix, 0, mMMatrix, 0, toCopy.mMMatrix.length);
        System.arraycopy(toCopy.mMvpMatrix, 0, mMvpMatrix, 0, toCopy.mMvpMatrix.length);
        for (int i = 0; i < toCopy.mTranslations.length; i++) {
            if (toCopy.mTranslations[i] != null) {
                mTranslations[i] = new Vector3F(toCopy.mTranslations[i]);
            }
        }
        for (int i = 0; i < toCopy.mRotations.length; i++) {
            if (toCopy.mRotations[i] != null) {
                mRotations[i] = new Rotation(toCopy.mRotations[i]);
            }
        }
        for (int i = 0; i < toCopy.mScales.length; i++) {
            if (toCopy.mScales[i] != null) {
                mScales[i] = new Vector3F(toCopy.mScales[i]);
            }
        }
        mDisplayOrientation = toCopy.mDisplayOrientation;
        mAlpha = toCopy.mAlpha;
        // The rect and its dirty flag are copied together, so a dirty copy still recomputes on its
        // next getRect.
        mRectDirty = toCopy.mRectDirty;
        mRect.mRectF.set(toCopy.mRect.mRectF);
        mSourceSize.set(toCopy.mSourceSize.x, toCopy.mSourceSize.y);
        mScaledSize.set(toCopy.mScaledSize.x, toCopy.mScaledSize.y);
    }

    // <editor-fold desc="Math Methods">
    /**
     * Translate the given matrix by the given vector
     * @param matrix The matrix to use
     * @param x The x value
     * @param y The y value
     * @param z The z value
     */
    public static void translate(float[] matrix, float x, float y, float z) {
        // Builds a separate translation matrix and left-multiplies it, so the translation acts
        // after whatever the given matrix already does to a vertex. For example, after a scale by
        // 2, translating by (1,0,0) maps x=1 to 3, not to 4.
        float[] TMMatrix = new float[16];
        Matrix.setIdentityM(TMMatrix, 0);
        Matrix.translateM(TMMatrix, 0, x, y, z);
        Matrix.multiplyMM(matrix, 0, TMMatrix, 0, matrix, 0);
    }

    /**
     * Translate the given matrix by the given vector
     * @param matrix The matrix to use
     * @param vector The vector to use
     */
    public static void translate(float[] matrix, Vector3F vector) {
        Texture.translate(matrix, vector.x, vector.y, vector.z);
    }

    /**
     * Rotate the given matrix by the given angle
     * @param matrix The matrix to use
     * @param a The a value
     * @param x The x value
     * @param y The y value
     * @param z The z value
     */
    public static void rotate(float[] matrix, float a, float x, float y, float z) {
        // Same pattern as translate: the rotation of a degrees about the axis (x,y,z) acts after
        // the existing content of the matrix.
        float[] RMMatrix = new float[16];
        Matrix.setIdentityM(RMMatrix, 0);
        Matrix.rotateM(RMMatrix, 0, a, x, y, z);
        Matrix.multiplyMM(matrix, 0, RMMatrix, 0, matrix, 0);
    }

    /**
     * Scale the given matrix by the given factor
     * @param matrix The matrix to use
     * @param x The x value
     * @param y The y value
     * @param z The z value
     */
    public static void scale(float[] matrix, float x, float y, float z) {
        // Same left-multiplication as translate, so the scale also scales any translation already
        // in the matrix. For example, translating by 1 and then scaling by 2 puts the origin at 2.
        float[] SMMatrix = new float[16];
        Matrix.setIdentityM(SMMatrix, 0);
        Matrix.scaleM(SMMatrix, 0, x, y, z);
        Matrix.multiplyMM(matrix, 0, SMMatrix, 0, matrix, 0);
    }

    /**
     * Multiply the given matrices in the given order.
     * @param matrix1 The first matrix
     * @param matrix2 The second matrix
     * @param result The resulting matrix
     */
    public static void multiplyMatrix(float result[], float[] matrix1, float[] matrix2) {
        // Produces matrix2 × matrix1, so matrix1 acts first on a vertex. Any prior content of
        // result is overwritten.
        Matrix.setIdentityM(result, 0);
        Matrix.multiplyMM(result, 0, matrix1, 0, result, 0);
        Matrix.multiplyMM(result, 0, matrix2, 0, result, 0);
    }

    /**
     * Multiply the given matrices in the given order.
     * @param matrix1 The first matrix
     * @param matrix2 The second matrix
     * @param matrix3 The third matrix
     * @param result The resulting matrix
     */
    public static void multiplyMatrix(float result[], float[] matrix1, float[] matrix2,
                                      float[] matrix3) {
        // Produces matrix3 × matrix2 × matrix1, so matrix1 acts first on a vertex.
        Matrix.setIdentityM(result, 0);
        Matrix.multiplyMM(result, 0, matrix1, 0, result, 0);
        Matrix.multiplyMM(result, 0, matrix2, 0, result, 0);
        Matrix.multiplyMM(result, 0, matrix3, 0, result, 0);
    }

    /**
     * Multiply the given matrices in the given order.
     * @param matrix1 The first matrix
     * @param matrix2 The second matrix
     * @param matrix3 The third matrix
     * @param matrix4 The fourth matrix
     * @param result The resulting matrix
     */
    public static void multiplyMatrix(float result[], float[] matrix1, float[] matrix2,
                                      float[] matrix3, float[] matrix4) {
        // Produces matrix4 × matrix3 × matrix2 × matrix1, so matrix1 acts first on a vertex.
        Matrix.setIdentityM(result, 0);
        Matrix.multiplyMM(result, 0, matrix1, 0, result, 0);
        Matrix.multiplyMM(result, 0, matrix2, 0, result, 0);
        Matrix.multiplyMM(result, 0, matrix3, 0, result, 0);
        Matrix.multiplyMM(result, 0, matrix4, 0, result, 0);
    }

    /** Set the X/Y/Z Scale, prior to any other transform */
    public void setAtlasScale(float x, float y, float z) {
        // The atlas stage is the first one applyMatrix applies, before the pre, main and post
        // stages.
        setScale(Scales.ATLAS_SCALE, new Vector3F(x, y, z));
    }

    /** Set the X/Y/Z Translation, prior to any other transform */
    public void setAtlasTranslation(float x, float y, float z) {
        setTranslation(Translations.ATLAS_TRANSLATE, new Vector3F(x, y, z));
    }

    /** Set the X/Y/Z Scale, the last transform to apply */
    public void setPostScale(float x, float y, float z) {
        setScale(Scales.POST_SCALE, new Vector3F(x, y, z));
    }

    /** Get the X/Y/Z Scale, the last transform to apply */
    public Vector3F getPostScale() {
        return getScale(Scales.POST_SCALE);
    }

    /** Set the X/Y/Z Scale, the last transform to apply */
    public void setPostScale(Vector3F scale) {
        setScale(Scales.POST_SCALE, scale);
    }

    /** Set the X/Y/Z Rotation Vector and Rot Angle, the first transform to apply */
    public void setPreRotation(float rot, float x, float y, float z) {
        setRotation(Rotations.PRE_ROTATE, new Rotation(rot, x, y, z));
    }

    /** Set the X/Y/Z Rotation Vector and Rot Angle, the last transform to apply */
    public void setPostRotation(float rot, float x, float y, float z) {
        setRotation(Rotations.POST_ROTATE, new Rotation(rot, x, y, z));
    }

    /** Get the pre Rotation transform */
    public Rotation getPreRotation() {
        return getRotation(Rotations.PRE_ROTATE);
    }

    /** Set the pre Rotation transform */
    public void setPreRotation(Rotation rotation) {
        setRotation(Rotations.PRE_ROTATE, rotation);
    }

    /** Get the post Rotation transform */
    public Rotation getPostRotation() {
        return getRotation(Rotations.POST_ROTATE);
    }

    /** Set the post Rotation transform */
    public void setPostRotation(Rotation rotation) {
        setRotation(Rotations.POST_ROTATE, rotation);
    }

    /** Set the X/Y/Z Translation Vector, the first transform to apply */
    public void setPreTranslation(float x, float y, float z) {
        setTranslation(Translations.PRE_TRANSLATE, new Vector3F(x, y, z));
    }

    /** Get the pre Translation vector */
    public Vector3F getPreTranslation() {
        return getTranslation(Translations.PRE_TRANSLATE);
    }

    /** Set the pre Translation vector */
    public void setPreTranslation(Vector3F translation) {
        setTranslation(Translations.PRE_TRANSLATE, translation);
    }

    /** Set the X/Y/Z Translation Vector, the last transform to apply */
    public void setPostTranslation(float x, float y, float z) {
        setTranslation(Translations.POST_TRANSLATE, new Vector3F(x, y, z));
    }

    /** Get the post Translation vector */
    public Vector3F getPostTranslation() {
        return getTranslation(Translations.POST_TRANSLATE);
    }

    /** Set the post Translation vector */
    public void setPostTranslation(Vector3F translation) {
        setTranslation(Translations.POST_TRANSLATE, translation);
    }

    /** Set the X/Y/Z pre Scale */
    public void setPreScale(float x, float y, float z) {
        setScale(Scales.PRE_SCALE, new Vector3F(x, y, z));
    }

    /** Gets the X/Y/Z pre scale */
    public Vector3F getPreScale() {
        return getScale(Scales.PRE_SCALE);
    }

    /** Sets the X/Y/Z pre scale */
    public void setPreScale(Vector3F scale) {
        setScale(Scales.PRE_SCALE, scale);
    }

    /** Set the X/Y/Z Translation */
    public void setTranslation(float x, float y, float z) {
        setTranslation(Translations.TRANSLATE, new Vector3F(x, y, z));
    }

    /** Get the Translation vector */
    public Vector3F getTranslation() {
        return getTranslation(Translations.TRANSLATE);
    }

    /** Set the translation vector */
    public void setTranslation(Vector3F trans) {
        setTranslation(Translations.TRANSLATE, trans);
    }

    /** Set the X/Y/Z rotation */
    public void setRotation(float rot, float x, float y, float z) {
        setRotation(Rotations.ROTATE, new Rotation(rot, x, y, z));
    }

    /** Get the rotation */
    public Rotation getRotation() {
        return getRotation(Rotations.ROTATE);
    }

    /** Set the rotation */
    public void setRotation(Rotation rotation) {
        setRotation(Rotations.ROTATE, rotation);
    }

    /** Set the X/Y/Z Scale */
    public void setScale(float x, float y, float z) {
        setScale(Scales.SCALE, new Vector3F(x, y, z));
    }

    /** Get the scale */
    public Vector3F getScale() {
        return getScale(Scales.SCALE);
    }

    /** Set the scale */
    public void setScale(Vector3F scale) {
        setScale(Scales.SCALE, scale);
    }

    /** Clear the Post Scale */
    public void clearPostScale() {
        // Clearing always rebuilds the matrix, even when the stage was already unset.
        mScales[Scales.POST_SCALE.ordinal()] = null;
        applyMatrix();
    }

    /** Clear the Rotation */
    public void clearRotation() {
        // All four rotation stages are cleared, including the atlas stage, which has no public
        // setter in this class.
        mRotations[Rotations.ATLAS_ROTATE.ordinal()] = null;
        mRotations[Rotations.POST_ROTATE.ordinal()] = null;
        mRotations[Rotations.ROTATE.ordinal()] = null;
        mRotations[Rotations.PRE_ROTATE.ordinal()] = null;
        applyMatrix();
    }

    /** Clear the Translation */
    public void clearTranslation() {
        mTranslations[Translations.ATLAS_TRANSLATE.ordinal()] = null;
        mTranslations[Translations.PRE_TRANSLATE.ordinal()] = null;
        mTranslations[Translations.TRANSLATE.ordinal()] = null;
        mTranslations[Translations.POST_TRANSLATE.ordinal()] = null;
        applyMatrix();
    }

    /** Clears all Scale values */
    public void clearScale() {
        mScales[Scales.ATLAS_SCALE.ordinal()] = null;
        mScales[Scales.PRE_SCALE.ordinal()] = null;
        mScales[Scales.SCALE.ordinal()] = null;
        mScales[Scales.POST_SCALE.ordinal()] = null;
        applyMatrix();
    }

    /** Clears the pre scale */
    public void clearPreScale() {
        mScales[Scales.PRE_SCALE.ordinal()] = null;
        applyMatrix();
    }

    /**
     * Get the current texture hit-test rectangle. This represents the bounding box of the texture
     * after all transformations have been applied.
     *
     * @return A copy of the current hit-test rectangle.
     */
    public synchronized RectWrapper getRect() {
        // The rect is rebuilt lazily: applyMatrix only marks it dirty, so a run of setters costs a
        // single updateRect on the next call here. A new RectWrapper is returned so callers cannot
        // change the cached rect.
        if(mRectDirty){
            updateRect();
        }
        return new RectWrapper(mRect.mRectF.left, mRect.mRectF.top,
                mRect.mRectF.right, mRect.mRectF.bottom);
    }

    /**
     * Rebuilds the model matrix from the current transformations.
     */
    protected synchronized void applyMatrix() {
        // Rebuilds from identity each time, so a cleared stage never lingers. The loop walks all
        // three arrays with one index, so Scales, Rotations and Translations must keep the same
        // number of entries and the same stage order. Each helper left-multiplies, so on a vertex
        // the atlas stage acts first, then pre, main and post. Inside each stage the order is
        // scale, then rotate, then translate.
        Matrix.setIdentityM(mMMatrix, 0);
        for (int i = 0; i < mScales.length; i++) {
            if (mScales[i] != null) {
                Texture.scale(mMMatrix,
                        mScales[i].x,
                        mScales[i].y,
                        mScales[i].z);
            }
            if (mRotations[i] != null) {
                Texture.rotate(mMMatrix,
                        mRotations[i].mRot,
                        mRotations[i].mX,
                        mRotations[i].mY,
                        mRotations[i].mZ);
            }
            if (mTranslations[i] != null) {
                Texture.translate(mMMatrix,
                        mTranslations[i].x,
                        mTranslations[i].y,
                        mTranslations[i].z);
            }
        }
        // Schedule a rect update.
        mRectDirty = true;
    }

    /**
     * Get the transformation matrix
     *
     * @return the transformation matrix
     */
    public float[] getModelMatrix() {
        // Returns the live array, not a copy. applyMatrix overwrites it on every rebuild, and
        // writes by the caller change what this texture uses until then.
        return mMMatrix;
    }

    // </editor-fold>

    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    public void setDisplayOrientation(int orientation) {
        mDisplayOrientation = orientation;
    }

    /**
     * Set the visibility of this texture.
     *
     * @param visible True to make it visible.
     */
    public synchronized void setVisibility(boolean visible) {
        boolean wasVisible = mVisible;
        mVisible = visible;
        // The listener fires only on an actual change, never when the same value is set twice, and
        // it runs while this texture's lock is held.
        if (wasVisible != mVisible && mVisibilityListener != null) {
            mVisibilityListener.onVisibilityChanged(mVisible);
        }
    }

    /**
     * Set a listener to be notified when the visibility of this texture changes.
     * @param listener The listener to notify, or null if don't want to be notified anymore
     */
    public void setVisibilityChangeListener(VisibilityChangeListener listener) {
        mVisibilityListener = listener;
    }

    /**
     * Determine if this texture is visible or not.
     *
     * @return True if this texture is visible.
     */
    public synchronized boolean isVisible() {
        return mVisible;
    }

    /**
     * Draw this texture.
     * @param verticesData the vertices data
     * @param textureCoords the values for the texture coordinates
     */
    public void draw(float[] verticesData, final float[] textureCoords) {
        // An invisible texture skips onDraw entirely, so subclasses need no visibility check of
        // their own there.
        if (mVisible) {
            onDraw(verticesData, textureCoords);
        }
    }

    /**
     * Draw the texture to the FBO, if any
     *
     * @param verticesData the vertices data
     * @param textureCoords the values for the texture coordinates
     */
    public void drawFbo(float[] verticesData, final float[] textureCoords) {
        // Same visibility gate as draw, applied to the FBO pass.
        if (mVisible) {
            onDrawFbo(verticesData, textureCoords);
        }
    }

    /**
     * Upload this texture to the GPU.
     */
    public abstract void loadTexture();

    /**
     * Unload this texture from the GPU.
     */
    public abstract void unloadTexture();

    /**
     * Get the width of the texture after it is scaled
     *
     * @return the scaled width of the texture
     */
    public float getScaledWidth() {
        // Starts from a base of 2 and multiplies in the x factor of every scale stage, with unset
        // stages counting as 1. For example, a pre scale x of 0.5 and a scale x of 3 give 2 × 0.5
        // × 3 = 3. Rotations are ignored.
        float scaleX = 2f;
        for (int i = 0; i < mScales.length; i++) {
            scaleX *= mScales[i] != null ? mScales[i].x : 1f;
        }
        return scaleX;
    }

    /**
     * Get the height of the texture after it is scaled
     *
     * @return the scaled height of the texture
     */
    public float getScaledHeight() {
        // Same rule as getScaledWidth, using the y factors.
        float scaleY = 2f;
        for (int i = 0; i < mScales.length; i++) {
            scaleY *= mScales[i] != null ? mScales[i].y : 1f;
        }
        return scaleY;
    }

    /**
     * Notify the texture of a change in size of the surface the textures are being drawn to.
     * @param previewSize The size of the preview image in pixels.
     * @param glSize The size of the gl view in pixels.
     */
    public void setSizes(PreviewSize previewSize, PreviewSize glSize) {

    }

    /**
     * Get the alpha value of the texture
     *
     * @return The alpha value
     */
    public synchronized float getAlpha() {
        return mAlpha;
    }

    /**
     * Set the alpha value of the texture
     *
     * @param alpha The alpha value to set
     */
    public synchronized void setAlpha(float alpha) {
        // Stored as given, with no clamping to MAX_ALPHA here.
        mAlpha = alpha;
    }

    /**
     * Called before main pass execution.
     * Do any special work in here.
     */
    public void onPreDraw(float[] verticesData, float[] textureCoords) {
        // Do Nothing
    }

    /**
     * Convert the screen coordinates of the given touch to the corresponding model coords
     * @param touchX The x coordinate screen where the touch occured
     * @param touchY The y coordinate screen where the touch occured
     * @param touchZ The z coordinate screen where the touch occured
     * @param mViewMatrix The current gl view matrix
     * @param mProjectionMatrix The current gl projection matrix
     * @param mView The current viewport
     * @return The corresponding position in model coordinates
     */
    public Vector3F mapTouchToModelCoords(float touchX, float touchY, float touchZ,
                                           float[] mViewMatrix, float[] mProjectionMatrix,
                                           int[] mView) {
        //full model transformation matrix for the texture
        float mMVMatrix[] = new float[16];
        // View times model, so the model transform acts first and unprojecting undoes both. The
        // result is therefore in this texture's model space.
        Matrix.multiplyMM(mMVMatrix, 0, mViewMatrix, 0, mMMatrix, 0);

        //invert to screen coordinates
        float invertedY = mView[3] - touchY;

        //unproject to get world coordinates
        float[] worldCoords = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
        // Touch y grows downward from the top while the GL viewport grows upward, so y is flipped
        // against the viewport height in mView[3]. With a 1920-pixel tall view, a touch at y=100
        // becomes 1820. touchZ is the window depth: 0 for the near plane and 1 for the far plane.
        GLU.gluUnProject(touchX, invertedY, touchZ, mMVMatrix, 0, mProjectionMatrix, 0, mView, 0,
                         worldCoords, 0);
        // Divides by w to leave homogeneous coordinates. A w of 0 yields infinite or NaN
        // components.
        worldCoords[0] /= worldCoords[3];
        worldCoords[1] /= worldCoords[3];
        worldCoords[2] /= worldCoords[3];
        worldCoords[3] = 1f;

        return new Vector3F(worldCoords[0], worldCoords[1], worldCoords[2]);
    }

    /**
     * Get the texture's renderer
     *
     * @return the renderer
     */
    public iRenderer getRenderer() {
        return mRenderer;
    }

    /**
     * Saves the specified translation for future transformations of the model matrix.
     * @param type The type of the translation to be saved
     * @param translation The translation to save
     */
    protected void setTranslation(Translations type, Vector3F translation) {
        // Stores a copy, so later changes to the caller's vector do not leak in, and null clears
        // the stage. The matrix is rebuilt only when the stored value actually changes, so setting
        // the same value again costs nothing.
        boolean apply = false;
        if (translation == null) {
            if (mTranslations[type.ordinal()] != null) {
                mTranslations[type.ordinal()] = null;
                apply = true;
            }
        } else if (mTranslations[type.ordinal()] == null) {
            mTranslations[type.ordinal()] = new Vector3F(translation);
            apply = true;
        } else if (!mTranslations[type.ordinal()].equals(translation)) {
            mTranslations[type.ordinal()].set(translation);
            apply = true;
        }
        if(apply) {
            applyMatrix();
        }
    }

    /**
     * Saves the specified scaling for future transformations of the model matrix.
     * @param type The type of the scale to be saved
     * @param scale The scale to save
     */
    public void setScale(Scales type, Vector3F scale) {
        // Same rules as setTranslation: a copy on store, null clears, and a rebuild only on
        // change.
        boolean apply = false;
        if (scale == null) {
            if (mScales[type.ordinal()] != null) {
                mScales[type.ordinal()] = null;
                apply = true;
            }
        } else if (mScales[type.ordinal()] == null) {
            mScales[type.ordinal()] = new Vector3F(scale);
            apply = true;
        } else if (!mScales[type.ordinal()].equals(scale)) {
            mScales[type.ordinal()].set(scale);
            apply = true;
        }
        if(apply) {
            applyMatrix();
        }
    }

    /**
     * Saves the specified rotation for future transformations of the model matrix.
     * @param type The type of the rotation to be saved
     * @param rotation The rotation to save
     */
    protected void setRotation(Rotations type, Rotation rotation) {
        // Same rules as setTranslation: a copy on store, null clears, and a rebuild only on
        // change.
        boolean apply = false;
        if (rotation == null) {
            if (mRotations[type.ordinal()] != null) {
                mRotations[type.ordinal()] = null;
                apply = true;
            }
        } else if (mRotations[type.ordinal()] == null) {
            mRotations[type.ordinal()] = new Rotation(rotation);
            apply = true;
        } else if (!mRotations[type.ordinal()].equals(rotation)) {
            mRotations[type.ordinal()].set(rotation);
            apply = true;
        }
        if(apply) {
            applyMatrix();
        }
    }

    /**
     * Get a copy of the translation vector for one of the transformations that compose the model.
     * @param type The type of translation to return
     * @return The translation specified by the given type. If no such a transformation exists
     * because it was not set, this returns 0,0,0.
     */
    protected Vector3F getTranslation(Translations type) {
        // Returns a fresh copy, zeroed when unset. Editing it does not affect the texture; pass it
        // back to a setter to apply a change.
        Vector3F ret = new Vector3F();
        if (mTranslations[type.ordinal()] != null) {
            ret.set(mTranslations[type.ordinal()]);
        }
        return ret;
    }

    /**
     * Get a copy of the scale vector for one of the transformations that compose the model.
     * @param type The type of scale to return
     * @return The scaling specified by the given type. If no such a transformation exists
     * because it was not set, this returns 1,1,1.
     */
    protected Vector3F getScale(Scales type) {
        // An unset scale reads as 1,1,1, the identity, and the result is a copy.
        Vector3F ret = new Vector3F(1, 1, 1);
        if (mScales[type.ordinal()] != null) {
            ret.set(mScales[type.ordinal()]);
        }
        return ret;
    }

    /**
     * Get a copy of the rotation vector for one of the transformations that compose the model.
     * @param type The type of rotation to return
     * @return The rotation specified by the given type. If no such a transformation exists
     * because it was not set, this returns a Rotation with all values set to 0.
     */
    protected Rotation getRotation(Rotations type) {
        // An unset rotation reads as all zeros, which updateRect treats as no rotation. The result
        // is a copy.
        Rotation ret = new Rotation();
        if (mRotations[type.ordinal()] != null) {
            ret.set(mRotations[type.ordinal()]);
        }
        return ret;
    }

// <editor-fold defaultstate="collapsed" desc="Abstract methods">

    /**
     * Draws the texture.
     * @param verticesData the vertices data
     * @param textureCoords the texture coordinates
     */
    protected abstract void onDraw(final float[] verticesData, final float[] textureCoords);

// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Virtual methods">

    /**
     * Draw the texture on the FBO
     *
     * @param verticesData the vertices data
     * @param textureCoords the texture coordinates
     */
    protected void onDrawFbo(float[] verticesData, final float[] textureCoords) {
        // Do nothing
    }

// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Public getters">

    /**
     * Get the source size of the original texture
     *
     * @return the source size of the texture
     */
    public final Point getSourceSize() {
        // Returns the live object, so changes made by the caller change this texture's recorded
        // size.
        return mSourceSize;
    }

    /**
     * Get the scaled size of the texture
     *
     * @return the scaled size of the texture
     */
    public final PointF getScaledSize() {
        // Returns the live object, as getSourceSize does.
        return mScaledSize;
    }

    /**
     * Get the layout size of the texture
     * This method can be overridden if you want to return a different value only for layouts.
     *
     * @return the layout size of the texture
     */
    public PointF getLayoutSize() {
        return mScaledSize;
    }
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Hit test rect methods">

    /** Recompute the hit-test rect, containing the position and size information. */
    protected void updateRect() {
        // Create a Matrix to manage all the transformations.
        android.graphics.Matrix workMatrix = new android.graphics.Matrix();

        // Get rotation info.
        Rotation pre = getPreRotation();
        // The getters return zero rotations and translations for unset stages, so each step below
        // is skipped when its stage is unset or zero. Scales are not mapped here; they only size
        // the rect through getScaledWidth and getScaledHeight.
        Rotation post = getPostRotation();
        Rotation rot = getRotation();

        // Get the Vector3F info.
        Vector3F preTranslation = getPreTranslation();
        Vector3F translation = getTranslation();
        Vector3F postTranslation = getPostTranslation();

        // Apply the various transformations in order.
        if( !EMPTY_VECTOR.equals(preTranslation) ) {
            workMatrix.preTranslate(preTranslation.x, preTranslation.y);
        }
        if (rot.mRot != 0f) {
            workMatrix.postRotate(rot.mRot, rot.mX, rot.mY);
        }
        if( !EMPTY_VECTOR.equals(translation) ) {
            workMatrix.postTranslate(translation.x, translation.y);
        }
        if (post.mRot != 0f) {
            workMatrix.postRotate(post.mRot, post.mX, post.mY);
        }
        if( !EMPTY_VECTOR.equals(postTranslation) ) {
            workMatrix.postTranslate(postTranslation.x, postTranslation.y);
        }

        // Use said manipulation Matrix to tweak the origin.
        float newRectF[] = new float[2];
        // The mapped origin becomes the centre of the rect, and the half sizes are laid around it
        // with top above bottom (y grows upward). For example, centre (1, 0) with half width 2 and
        // half height 1 gives left -1, top 1, right 3, bottom -1.
        workMatrix.mapPoints(newRectF, MATRIX_ORIGIN);

        // Swap width and height unless the image is rotated by a multiple of 180 degrees.
        boolean isUpright = Math.abs((pre.mRot + post.mRot) % 180f) < 0.001f;
        // The swap depends only on pre plus post rotation; the main and atlas rotations are not
        // counted. A sum of 90 leaves a remainder of 90, so width and height are swapped. A sum of
        // 180 or 360 leaves 0, so they are kept. The 0.001 tolerance absorbs float noise just
        // above a multiple of 180.
        float halfW = isUpright ? getScaledWidth() / 2f : getScaledHeight() / 2f;
        float halfH = isUpright ? getScaledHeight() / 2f : getScaledWidth() / 2f;

        // Apply the translations to the rect.
        mRect.mRectF.set(newRectF[0] - halfW, newRectF[1] + halfH,
                         newRectF[0] + halfW, newRectF[1] - halfH);

        // Mark the rect as clean.
        mRectDirty = false;
    }

    /**
     * Copies the given motion event and applies all the inverse transformations that this texture
     * does to its position/size. Re-tracks a MotionEvent's location in its canvas from the point
     * of view of the texture's original pre-transformed state.
     *
     * A.N.: Not OpenGl space coordinates, but the space of a canvas in which the texture we're
     * are talking about is displayed
     *
     * @return A copy of the given MotionEvent with its position transformed.
     */
    protected MotionEvent undoMotionEventTransforms(MotionEvent event) {
        // MotionEvent.obtain makes a new event, so the given event is left unchanged. The caller
        // owns the returned copy and should recycle it.
        MotionEvent ret = MotionEvent.obtain(event);
        ret.transform(getEventTransformationMatrix());
        return ret;
    }

    /**
     * Undo the touch location coordinates of all of the transforms applied to this texture.
     * <br/>
     * A.N.: Not OpenGl space coordinates, but the space of a canvas in which the texture we're
     * are talking about is displayed
     *
     * @param displacement The point to undo transform
     * @return A translated PointF with the transforms undone.
     */
    public PointF undoTouchLocationTransforms(PointF displacement) {
        // Works on a new array, so the given PointF is not modified.
        float src[] = {displacement.x, displacement.y};
        getEventTransformationMatrix().mapPoints(src);
        return new PointF(src[0], src[1]);
    }

    /** Compute the transformation matrix to apply to a touch event */
    private android.graphics.Matrix getEventTransformationMatrix() {
        // Inverts each set stage with a reciprocal scale, a negated offset and a negated angle,
        // and skips unset stages. A scale component of 0 gives an infinite factor. Only x and y
        // are used because android.graphics.Matrix is 2D, and the atlas stages are not inverted.
        android.graphics.Matrix m = new android.graphics.Matrix();
        // Scale is the first applied transformation
        if (mScales[Scales.PRE_SCALE.ordinal()] != null) {
            Vector3F scale = mScales[Scales.PRE_SCALE.ordinal()];
            m.postScale(1f / scale.x, 1f / scale.y);
        }
        if (mScales[Scales.SCALE.ordinal()] != null) {
            Vector3F scale = mScales[Scales.SCALE.ordinal()];
            m.preScale(1f / scale.x, 1f / scale.y);
        }
        if (mScales[Scales.POST_SCALE.ordinal()] != null) {
            Vector3F scale = mScales[Scales.POST_SCALE.ordinal()];
            m.preScale(1f / scale.x, 1f / scale.y);
        }

        //Translation is the second matrix operation to be performed
        if (mTranslations[Translations.PRE_TRANSLATE.ordinal()] != null) {
            Vector3F trans = mTranslations[Translations.PRE_TRANSLATE.ordinal()];
            m.postTranslate(-trans.x, -trans.y);
        }
        if (mTranslations[Translations.TRANSLATE.ordinal()] != null) {
            Vector3F trans = mTranslations[Translations.TRANSLATE.ordinal()];
            m.preTranslate(-trans.x, -trans.y);
        }
        if (mTranslations[Translations.POST_TRANSLATE.ordinal()] != null) {
            Vector3F trans = mTranslations[Translations.POST_TRANSLATE.ordinal()];
            m.preTranslate(-trans.x, -trans.y);
        }

        // Rotation is the last operation
        if (mRotations[Rotations.PRE_ROTATE.ordinal()] != null) {
            Rotation rot = mRotations[Rotations.PRE_ROTATE.ordinal()];
            m.postRotate(-rot.mRot, rot.mX, rot.mY);
        }
        if (mRotations[Rotations.ROTATE.ordinal()] != null) {
            Rotation rot = mRotations[Rotations.ROTATE.ordinal()];
            m.postRotate(-rot.mRot, rot.mX, rot.mY);
        }
        if (mRotations[Rotations.POST_ROTATE.ordinal()] != null) {
            Rotation rot = mRotations[Rotations.POST_ROTATE.ordinal()];
            m.preRotate(-rot.mRot, rot.mX, rot.mY);
        }
        return m;
    }
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Other overrides">

    @Override
    public String toString() {
        return "sourceSize:" + mSourceSize +
                " scaledSize:" + mScaledSize +
                " visible:" + mVisible +
                " alpha:" + mAlpha;
    }
// </editor-fold>

// <editor-fold desc="Ui Callback methods">
    /**
     * Callback to parse a given touch event.
     *
     * @param event The original event
     * @return true if the event was consumed by someone
     */
    public boolean onUiEvent(MotionEvent event) {
        // If you're not visible, can't touch.
        return mVisible && mTouchBehavior.onTouch(event);
    }

    /** Set the clickability of this button. */
    public void setClickable(boolean clickable) {
        mTouchBehavior.setClickable(clickable);
    }

    /** Returns true if this texture answers taps. */
    public boolean isClickable() {
        return mTouchBehavior.isClickable();
    }

    /** Set the long-clickability of this button. */
    public void setLongClickable(boolean longClickable) {
        mTouchBehavior.setLongClickable(longClickable);
    }

    /** Set the draggability of this button. */
    public void setDraggable(boolean draggable) {
        mTouchBehavior.setDraggable(draggable);
    }

    /** Returns true if this texture is pressed */
    public boolean isPressed() {
        return mTouchBehavior.isPressed();
    }

    public void setTouchSlop(float slop) {
        mTouchBehavior.setInitialTouchSlop(slop);
    }

    public void cancelTouch() {
        mTouchBehavior.cancel();
    }
// </editor-fold>

// <editor-fold desc="Virtual UiEvent callbacks">

    /**
     * Called when a touch goes down on this texture.
     */
    protected void onTouchDown(PointF pressLoc, long currTime) {
    }

    /**
     * Called when a touch on this texture goes up.
     */
    protected void onTouchUp(PointF pressLoc, long pressTime, long currTime) {

    }

    /**
     * Called on a single tap on this texture.
     */
    protected void onSingleTap(PointF pressLoc, long pressTime, long currTime) {

    }

    /**
     * Called on a long press on this texture.
     */
    protected void onLongPress(boolean longPressed, PointF pressLoc, long pressTime, long currTime) {
    }

    /**
     * Called when the touch position changes.
     */
    protected void onChangePosition(PointF displacement) {
    }

    /**
     * Called while this texture is dragged.
     */
    protected void onDrag(boolean longPressed,
                          PointF pressLoc, PointF currentPos,
                          Vector3F displaceSinceDown, long pressTime, long currTime, boolean draggable) {
    }

    /**
     * Called to update the drawable state.
     */
    protected void updateDrawableState() {
    }
// </editor-fold>

}
