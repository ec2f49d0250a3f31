/*
 * Draws one photo-roll thumbnail by composing four sub-textures: a bitmap, an offscreen capture
 * texture, a padded placeholder icon and a play icon. A TextureState, set by setResource,
 * setBitmap, setCapturedFbo, unloadThumbnail or unloadTexture, decides through setState which
 * sub-texture is visible and which one supplies the image size that setPhotoScale fits into the
 * view. A separate ThumbnailLoadState tracks loads requested from ThumbnailManager. In batch
 * drawing, onPreDraw records which sub-textures are ready, and onProgramSetup and onRender read
 * those flags, so they must follow it. Drawing and state methods are synchronized on the instance
 * so the state cannot change mid-draw.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.SynchronizedBundle;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.photoroll.PhotoRollInterface;
import com.motorola.camera.ui.widgets.gl.photoroll.ThumbnailManager;
import com.motorola.camera.ui.widgets.gl.photoroll.ThumbnailType;
import com.motorola.camera.ui.widgets.gl.photoroll.iThumbnail;

import java.lang.ref.WeakReference;
import java.nio.Buffer;

public class ThumbnailTexture extends BatchDrawTexture implements iThumbnail {

    private static final String TAG = "ThumbnailTexture";
    /**
     * Opaque ARGB grey painted behind the placeholder icon in setResource.
     */
    private static final int ICON_BACKGROUND_COLOR = 0xFF222222;
    /**
     * Fixed reference point for mDistanceToOrigin.
     */
    private static final Vector3F ORIGIN = new Vector3F();
    /**
     * Selects which sub-texture setState makes visible and where the size getters read dimensions
     * from.
     */
    private TextureState mTextureState;
    BitmapTexture mBmpThumbnailTex;
    OffScreenTexture mOffScreenTexture;
    private ResourceTexture mPlayTex;
    PaddedResourceTexture mIconTex;
    /**
     * Progress of the asynchronous thumbnail load, tracked apart from mTextureState and reset to
     * UNLOADED by unloadTexture and unloadThumbnail.
     */
    private ThumbnailLoadState mThumbLoadState = ThumbnailLoadState.UNLOADED;
    private CameraData mData;
    /**
     * Updated only by setPostTranslation(Vector3F), which the float overload routes through.
     */
    private float mDistanceToOrigin; /** distance from origin */
    private SequenceIdentifier mSeqId;
    /**
     * Filled in setBitmap and read in the UNLOADED_BITMAP state, so the layout keeps its size
     * after the bitmap is released. That state is only entered from LOADED_BITMAP, so this value
     * is set by then.
     */
    private PointF mCachedLayoutSize; /** cached size of the image */
    /**
     * Readiness flags set by onPreDraw and read by onProgramSetup and onRender in the same frame.
     */
    private boolean mThumbnailPreDraw;
    private boolean mIconPreDraw;
    private boolean mPlayPreDraw;
    private boolean mIsBestShot;
    /**
     * Weak so the thumbnail does not keep the photo roll reachable. get() may return null, which
     * setPhotoScale checks.
     */
    WeakReference<PhotoRollInterface> mPhotoRollInterface;
    protected PreviewSize mViewSize;
    protected ThumbnailType mType;
    /**
     * False until loadTexture runs; the draw paths load lazily while it is false.
     */
    boolean mTextureLoaded;


    /**
     * Instantiates a new thumbnail texture.
     *
     * @param renderer
     * @param seqId
     * @param type     indicates if the bitmap is a video or a photo
     * @param pri      to notify PhotoRoll if the layout needs to be redone
     */
    public ThumbnailTexture(iRenderer renderer, SequenceIdentifier seqId,
                            ThumbnailType type, PhotoRollInterface pri) {
        // The sub-textures and mType are set before setState, since setState changes sub-texture
        // visibility and reads mType for the play icon. initResource then moves the state from
        // UNKNOWN to RESOURCE.
        super(renderer);
        mType = type;
        mSeqId = seqId;
        //Sub-Textures for different modes
        mBmpThumbnailTex = new BitmapTexture(renderer);
        mOffScreenTexture = new OffScreenTexture(renderer);
        mPlayTex = new ResourceTexture(renderer);
        mPlayTex.setResource(268);
        mIconTex = new PaddedResourceTexture(renderer);
        mPhotoRollInterface = new WeakReference<PhotoRollInterface>(pri);
        setState(TextureState.UNKNOWN);
        initResource();
    }

    /**
     * Picks the placeholder icon from two conditions, a secure lock-screen launch and
     * mRenderer.isCliDisplay(), then shows it through setResource.
     */
    protected void initResource() {
        boolean lockScreenCamera = CameraApp.getInstance().isSecure();
        int resource;
        if (lockScreenCamera) {
            resource = mRenderer.isCliDisplay() ? 79 : 374;
        } else {
            resource = mRenderer.isCliDisplay() ? 80 : 373;
        }
        setResource(resource, mType);
    }

    /**
     * Drops any bitmap or offscreen texture data and falls back to the icon; the RESOURCE state
     * makes the icon the only visible image.
     */
    protected synchronized void setResource(int resource, ThumbnailType type) {
        mType = type;
        mBmpThumbnailTex.unloadTexture();
        mOffScreenTexture.unloadTexture();
        mIconTex.setResource(resource);
        mIconTex.setBackgroundColor(ICON_BACKGROUND_COLOR);
        setState(TextureState.RESOURCE);
        setVisibility(true);
    }

    @Override
    public synchronized void setBitmap(Bitmap b, ThumbnailType type) {
        // A captured offscreen texture takes precedence, so a later bitmap, such as one decoded in
        // setCameraData, is discarded.
        if (TextureState.OFFSCREEN == mTextureState) {
            if (Util.DEBUG) Log.d(TAG, "Offscreen available, ignore Bitmap");
        } else {
            mType = type;
            mBmpThumbnailTex.setBitmap(b, false);
            setState(TextureState.LOADED_BITMAP);
            mThumbLoadState = ThumbnailLoadState.LOADED; //must be set to loaded when bitmap is set
            mCachedLayoutSize = mBmpThumbnailTex.getLayoutSize(); //save layout size for when unloaded
            if (Util.DEBUG) Log.d(TAG,"Setting cached image size: " + mCachedLayoutSize);
            // Needs mViewSize, so setViewSize must have run first. Passing true lets a changed
            // scale trigger a photo-roll relayout.
            setPhotoScale(true);
            //only set visible if everything else has finished
            setVisibility(true);
        }
    }

    /**
     * Gets the image size of the texture.
     *
     * @return the image size
     */
    public synchronized PointF getImageSize() {
        // Returns the size of the sub-texture the current state shows. UNLOADED_BITMAP uses the
        // cached size because the bitmap texture has been released.
        switch (mTextureState) {
            case RESOURCE:
                return mIconTex.getLayoutSize();
            case UNLOADED_BITMAP:
                return mCachedLayoutSize;
            case LOADED_BITMAP:
                return mBmpThumbnailTex.getLayoutSize();
            case OFFSCREEN:
                return new PointF(mOffScreenTexture.getSize().x, mOffScreenTexture.getSize().y);
            case UNKNOWN:
            default:
                return new PointF(0, 0);
        }
    }

    @Override
    public synchronized float getScaledWidth() {
        Vector3F scale = getPostScale();
        float scaledWidth = 0;
        // The base width depends on state: the bitmap's own scaled width when loaded, otherwise a
        // layout or offscreen size.
        switch (mTextureState) {
            case UNKNOWN:
            default:
                scaledWidth =  0;
                break;
            case RESOURCE:
                scaledWidth = mIconTex.getLayoutSize().x;
                break;
            case LOADED_BITMAP:
                scaledWidth = mBmpThumbnailTex.getScaledWidth();
                break;
            case UNLOADED_BITMAP:
                scaledWidth = mCachedLayoutSize.x;
                break;
            case OFFSCREEN:
                scaledWidth = mOffScreenTexture.getSize().x;
                break;
        }

        scaledWidth *= scale.x;
        // abs keeps the result positive for a negative, mirrored scale: width 200 with post scale
        // -0.5 gives 100.
        return Math.abs(scaledWidth);
    }

    @Override
    public synchronized float getScaledHeight() {
        Vector3F scale = getPostScale();
        float scaledHeight = 0;
        // Same state rules as getScaledWidth, applied to height and scale.y.
        switch (mTextureState) {
            case UNKNOWN:
            default:
                scaledHeight = 0;
                break;
            case RESOURCE:
                scaledHeight = mIconTex.getLayoutSize().y;
                break;
            case LOADED_BITMAP:
                scaledHeight = mBmpThumbnailTex.getScaledHeight();
                break;
            case UNLOADED_BITMAP:
                scaledHeight = mCachedLayoutSize.y;
                break;
            case OFFSCREEN:
                scaledHeight = mOffScreenTexture.getSize().y;
                break;
        }

        scaledHeight *= scale.y;
        return Math.abs(scaledHeight);
    }

    /**
     * Texture loading and unloading is synchronized so layout size does not change.
     */
    @Override
    public synchronized void loadTexture() {
        // Loads the bitmap, play and icon sub-textures; the offscreen texture is not loaded here.
        mBmpThumbnailTex.loadTexture();
        mPlayTex.loadTexture();
        mIconTex.loadTexture();
        mTextureLoaded = true;
    }

    /**
     * Texture loading and unloading is synchronized so layout size does not change.
     * Also unloads the offscreen texture.
     */
    @Override
    public synchronized void unloadTexture() {
        mBmpThumbnailTex.unloadTexture();
        mOffScreenTexture.unloadTexture();
        mPlayTex.unloadTexture();
        mIconTex.unloadTexture();
        deleteTexture();
        // UNKNOWN hides every image sub-texture, and the UNLOADED load state lets loadThumbnail
        // request the image again.
        setState(TextureState.UNKNOWN);
        mTextureLoaded = false;
        mThumbLoadState = ThumbnailLoadState.UNLOADED;
    }

    /**
     * Deletes the same three sub-textures that loadTexture loads; the offscreen texture is
     * released only by its own unloadTexture.
     */
    private synchronized void deleteTexture() {
        mBmpThumbnailTex.deleteTexture();
        mPlayTex.deleteTexture();
        mIconTex.deleteTexture();
    }

    @Override
    protected synchronized void onDraw(float[] viewProjectionMatrix, float[] textureMatrix) {
        if(!mTextureLoaded) {
            loadTexture();
        }
        // Combines mMMatrix with the view-projection into mMvpMatrix, then passes it to every
        // sub-texture in the fixed order bitmap, offscreen, icon, play.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewProjectionMatrix);
        mBmpThumbnailTex.draw(mMvpMatrix, textureMatrix);
        mOffScreenTexture.draw(mMvpMatrix, textureMatrix);
        mIconTex.draw(mMvpMatrix, textureMatrix);
        mPlayTex.draw(mMvpMatrix, textureMatrix);

    }

    @Override
    public synchronized boolean onPreDraw() {
        if(!mTextureLoaded) {
            loadTexture();
        }
        // A sub-texture counts only if it is visible and its own onPreDraw succeeds; && skips its
        // onPreDraw when it is hidden. The offscreen texture is not part of this batch path.
        mThumbnailPreDraw = mBmpThumbnailTex.mVisible && mBmpThumbnailTex.onPreDraw();
        mIconPreDraw = mIconTex.mVisible && mIconTex.onPreDraw();
        mPlayPreDraw = mPlayTex.mVisible && mPlayTex.onPreDraw();
        return mThumbnailPreDraw || mIconPreDraw || mPlayPreDraw;
    }

    @Override
    public synchronized Shader onProgramSetup() {
        // One shader serves the whole thumbnail. The first ready sub-texture in the order bitmap,
        // icon, play supplies it, and onRender hands that program to every ready sub-texture.
        if (mThumbnailPreDraw) {
            return mBmpThumbnailTex.onProgramSetup();
        } else if (mIconPreDraw) {
            return mIconTex.onProgramSetup();
        } else {
            return mPlayTex.onProgramSetup();
        }
    }

    @Override
    public synchronized void onRender(Shader program, float[] viewProjectionMatrix,
                                      float[] textureMatrix) {
        // Same MVP as onDraw. Only the sub-textures flagged ready by the preceding onPreDraw are
        // rendered.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewProjectionMatrix);
        if (mThumbnailPreDraw) {
            mBmpThumbnailTex.onRender(program, mMvpMatrix, textureMatrix);
        }
        if (mIconPreDraw) {
            mIconTex.onRender(program, mMvpMatrix, textureMatrix);
        }
        if (mPlayPreDraw) {
            mPlayTex.onRender(program, mMvpMatrix, textureMatrix);
        }
    }

    @Override
    public synchronized void onPostDraw(Shader shader) {
        // Only the icon has a post-draw step.
        mIconTex.onPostDraw(shader);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        // Alpha is copied to all four sub-textures so they fade together.
        super.setAlpha(alpha);
        mBmpThumbnailTex.setAlpha(alpha);
        mOffScreenTexture.setAlpha(alpha);
        mIconTex.setAlpha(alpha);
        mPlayTex.setAlpha(alpha);
    }

    @Override
    public void setPostTranslation(float x, float y, float z) {
        setPostTranslation(new Vector3F(x, y, z));
    }

    @Override
    public void setPostTranslation(Vector3F xyz) {
        super.setPostTranslation(xyz);
        // A translation of (3, 4, 0) gives a distance of 5.
        mDistanceToOrigin = ORIGIN.distance(xyz);
    }

    @Override
    public void setPreRotation(float angle, float x, float y, float z) {
        setPreRotation(new Rotation(angle, x, y, z));
    }

    @Override
    public void setPreRotation(Rotation rotation) {
        super.setPreRotation(rotation);
    }

    @Override
    public void setPostScale(float x, float y, float z) {
        setPostScale(new Vector3F(x, y, z));
    }

    @Override
    public void setPostScale(Vector3F xyz) {
        super.setPostScale(xyz);
        // The play texture gets the inverse x and y scale, so 0.5 becomes 2, offsetting the
        // thumbnail's scale. z is passed unchanged, and a zero x or y gives an infinite factor.
        mPlayTex.setPostScale(1 / xyz.x, 1 / xyz.y, xyz.z);
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setDisplayOrientation(orientation);
    }

    @Override
    public CameraData getCameraData() {
        return mData;
    }

    @Override
    public SequenceIdentifier getSeqId() {
        return mSeqId;
    }

    /**
     * Simple setter for SeqId, there is no need for synchronization
     */
    public void setSeqId(SequenceIdentifier seqId) {
        mSeqId = seqId;
    }

    /**
     * Gets the fbo associated with the thumbnail texture.  This texture only exists if the
     * thumbnail has been captured by this Camera Application.  A call to isPostView() should
     * be made prior to this call.
     *
     * @return the fbo
     */
    public OffScreenTexture getFbo() {
        // Returned in every state; isPostView tells whether it holds the current image.
        return mOffScreenTexture;
    }

    @Override
    public boolean isBestShot() {
        return mIsBestShot;
    }

    @Override
    public synchronized boolean isPostView() {
        return TextureState.OFFSCREEN == mTextureState;
    }

    @Override
    public synchronized boolean isSaveThumb() {
        // True while the image comes from a bitmap, whether loaded or released.
        return TextureState.LOADED_BITMAP == mTextureState ||
               TextureState.UNLOADED_BITMAP == mTextureState;
    }

    /**
     * data must not be null. Its bundle supplies the best-shot flag and an optional encoded
     * thumbnail, which is decoded with BitmapFactory and shown as a photo unless an offscreen
     * capture is already present.
     */
    public void setCameraData(CameraData data) {
        mData = data;
        SynchronizedBundle extras = data.getBundle();
        mIsBestShot = extras.getBoolean("BEST_SHOT");
        byte[] thumbData = extras.getByteArray("THUMB_DATA");
        if (thumbData != null && TextureState.OFFSCREEN != mTextureState) {
            if (Util.DEBUG) Log.d(TAG,"Found thumbnail data");
            setBitmap(BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length), ThumbnailType.PHOTO);
        }
    }

    public void setCapturedFbo(boolean isVideo) {
        if (Util.DEBUG) Log.d(TAG,"setCapturedFbo isVideo:"+isVideo);
        // mType is set before setState, which decides play-icon visibility from it. The scale is
        // then recomputed from the offscreen texture's size.
        mType = (isVideo) ? ThumbnailType.VIDEO : ThumbnailType.PHOTO;
        setState(TextureState.OFFSCREEN);
        setPhotoScale(true);
    }

    /**
     * Sets the padding for the photo roll icon.
     *
     * @param viewSize
     */
    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;

        // The padding per side makes icon plus padding span 75% of the view, divided by density:
        // view width 400, icon width 100 and density 2 give (300 - 100) / 4 = 50.
        PointF iconSize = mIconTex.getScaledSize();
        float iconWidth = iconSize.x;
        float iconHeight = iconSize.y;
        float textureDensity = mRenderer.getSurfaceDensity();

        float leftRightPadding = 0.75F*mViewSize.width - iconWidth;
        leftRightPadding /= textureDensity*2;
        float topBottomPadding = 0.75F*mViewSize.height - iconHeight;
        topBottomPadding /= textureDensity*2;
        mIconTex.setPadding(new Region(leftRightPadding, topBottomPadding,leftRightPadding,topBottomPadding));
    }

    public synchronized void loadThumbnail() {
        // Nothing is loaded without camera data or while its URI is still being processed.
        if (getCameraData() == null || getCameraData().isProcessingUri()) return;
        // A load is requested only when no bitmap is loaded and no offscreen capture exists;
        // UNLOADED_BITMAP, RESOURCE and UNKNOWN all qualify.
        if (TextureState.LOADED_BITMAP != mTextureState &&
            TextureState.OFFSCREEN != mTextureState) {
            if (Util.VERBOSE) Log.v(TAG,"loadThumbnail " + this);
            mThumbLoadState = ThumbnailLoadState.LOADING;
            ThumbnailManager.getInstance().loadThumbnail(this);
        }
    }

    private void cancelThumbnail() {
        ThumbnailManager.getInstance().cancelThumbnail(this);
    }

    public synchronized void unloadThumbnail() {
        // Offscreen captures are never unloaded here.
        if (ThumbnailLoadState.UNLOADED == mThumbLoadState ||
            TextureState.OFFSCREEN == mTextureState) return;
        if (Util.VERBOSE) Log.v(TAG,"unloadThumbnail " + this);
        // A request still in progress is cancelled with ThumbnailManager before the load state is
        // reset.
        if (ThumbnailLoadState.LOADING == mThumbLoadState) {
            cancelThumbnail();
        }
        // Releases the bitmap but keeps mCachedLayoutSize, so the layout size holds and
        // loadThumbnail will request the bitmap again.
        if (TextureState.LOADED_BITMAP == mTextureState) {
            //set up to reload bitmap
            mBmpThumbnailTex.unloadTexture();
            setState(TextureState.UNLOADED_BITMAP);
        }
        mThumbLoadState = ThumbnailLoadState.UNLOADED;
    }

    public void setPhotoScale(boolean doLayout) {
        Vector3F origScale = getPostScale();
        int orientation = getDisplayOrientation();
        PointF imageSize = getImageSize();
        // Orientations other than 0 and 180 swap the view's width and height.
        float viewAvailableWidth = (orientation == 0 || orientation == 180) ?
                mViewSize.width : mViewSize.height;
        float viewAvailableHeight = (orientation == 0 || orientation == 180) ?
                mViewSize.height : mViewSize.width;

        float scaleX = viewAvailableWidth/imageSize.x;
        float scaleY = viewAvailableHeight/imageSize.y;
        // Uniform fit: a 300×400 view at orientation 0 and a 600×400 image give min(0.5, 1.0) =
        // 0.5. At 90 the sides swap to 400×300, giving min(0.667, 0.75) = 0.667.
        float scale = Math.min(scaleX,scaleY);

        Vector3F newScale = new Vector3F(scale, scale, 0.0f);
        // z scale is set to 0, flattening the thumbnail in depth.
        setPostScale(scale, scale, 0.0f);

        PhotoRollInterface pri = mPhotoRollInterface.get();
        // Relayout is requested only when the scale changed, the photo roll is still reachable and
        // doLayout is true.
        if (!origScale.equals(newScale) && pri != null && doLayout) {
            pri.requestRelayout();
        }
        if (Util.DEBUG) Log.d(TAG, "setPhotoScale - bitmap:" + imageSize + ", scale:" + getPostScale()
                + ", final scaled size:" + getScaledWidth() + "x" + getScaledHeight());
    }

    public float getDistanceToOrigin() {
        return mDistanceToOrigin;
    }

    public synchronized ThumbnailLoadState getThumbnailLoadState() {
        return mThumbLoadState;
    }

    public ThumbnailType getThumbnailType() {
        return mType;
    }

    /**
     * Thread-safe version to read pixels for OffscreenTexture.
     * Only valid when the thumbnail is a post view.
     */
    @NonNull
    public synchronized Buffer readPixels() {
        if (!isPostView()) {
            throw new UnsupportedOperationException("Thumbnail is not post view");
        }
        return mOffScreenTexture.readPixels();
    }

    @Override
    public String toString() {
        return String.format("%s( %s, seqId:%s, Type:%s, ViewSize:%s, State:%s, LoadState:%s)",
                             TAG, (mData != null) ? mData.getUri() : "", mSeqId, mType, mViewSize,
                             mTextureState, mThumbLoadState);
    }

    /**
     * States of the displayed image; setState maps each one to sub-texture visibility.
     */
    protected enum TextureState {
        UNKNOWN,
        RESOURCE,
        LOADED_BITMAP,
        UNLOADED_BITMAP,
        OFFSCREEN
    }

    /**
     * LOADING is set by loadThumbnail, LOADED by setBitmap, and UNLOADED by the unload methods.
     */
    public enum ThumbnailLoadState {
        UNLOADED,
        LOADING,
        LOADED,
    }

    /**
     * Sets texture state and associated visibility of subtextures
     * NOTE: play icon is enabled separately based on ThumbnailType
     *
     * synchronized ensures the state will not change during a draw
     */
    protected synchronized void setState(TextureState state) {
        mTextureState = state;
        if (Util.VERBOSE) Log.v(TAG,"setState: " + this + " to " +mTextureState);
        // At most one of bitmap, offscreen and icon is visible; UNLOADED_BITMAP and UNKNOWN hide
        // all three.
        switch (mTextureState) {
            case RESOURCE:
                mBmpThumbnailTex.setVisibility(false);
                mOffScreenTexture.setVisibility(false);
                mIconTex.setVisibility(true);
                break;
            case LOADED_BITMAP:
                mBmpThumbnailTex.setVisibility(true);
                mOffScreenTexture.setVisibility(false);
                mIconTex.setVisibility(false);
                break;
            case UNLOADED_BITMAP:
                mBmpThumbnailTex.setVisibility(false);
                mOffScreenTexture.setVisibility(false);
                mIconTex.setVisibility(false);
                break;
            case OFFSCREEN:
                mBmpThumbnailTex.setVisibility(false);
                mOffScreenTexture.setVisibility(true);
                mIconTex.setVisibility(false);
                break;
            case UNKNOWN:
            default:
                mBmpThumbnailTex.setVisibility(false);
                mOffScreenTexture.setVisibility(false);
                mIconTex.setVisibility(false);
                break;
        }
        // The play icon depends only on mType, so callers set mType before calling setState.
        mPlayTex.setVisibility(mType != ThumbnailType.VIDEO ? false : true);
    }
}
