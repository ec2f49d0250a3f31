package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.Matrix;

import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * Texture class which displays text below an image
 */
public class ImageAndTextResource extends Texture {

    private float mWidth;
    private float mHeight;
    private ResourceTexture mImage;
    private TextTexture mText;
    private CameraSelectComponent.CameraSelectCallback mCallback;
    private int mId;
    private int mImageRes;
    private int mSelectedImageRes;
    private int mColor;
    private int mSelectedColor;

    /**
     * <C>ImageAndTextResource</C> constructor
     *
     * @param renderer      <C>Renderer</C>
     * @param imageRes      image resource
     * @param selectedImage selected image resource
     * @param text          text to be displayed
     * @param fontSize      font size
     * @param color         text color
     * @param selectedColor selected text color
     * @param typeface      text typeface
     * @param callback      when this texture is selected, pressed, or released
     * @param id            ID of this texture to be passed to the callback
     * @param width         texture width
     * @param height        texture height
     */
    public ImageAndTextResource(iRenderer renderer, int imageRes, int selectedImage, String text,
            float fontSize, int color, int selectedColor, Typeface typeface,
            CameraSelectComponent.CameraSelectCallback callback, int id, float width, float height) {
        super(renderer);
        mColor = color;
        mSelectedColor = selectedColor;
        mCallback = callback;
        mId = id;
        mWidth = width;
        mHeight = height;
        mImageRes = imageRes;
        mSelectedImageRes = selectedImage;

        //Setup image
        mImage = new ResourceTexture(renderer, imageRes);
        // Aligns the image's top with the texture's top. For example, height 200 and image 80 give
        // imageY = 60, so the image spans 20..100.
        float imageY = mHeight/2 - mImage.getLayoutSize().y / 2;
        mImage.setPreTranslation(0, imageY, 0);
        mImage.setClickable(true);

        //Setup text
        mText = new TextTexture(renderer, text, fontSize, color, 0);
        mText.setTypeface(typeface);
        // Text wraps at the texture width, truncated to whole pixels.
        mText.setWordWrapWidth((int)mWidth);
        // Centres the text just under the image. With text height 30 and the numbers above, y = 60
        // - 40 - 15 = 5.
        mText.setPreTranslation(0,
                                imageY - mImage.getLayoutSize().y / 2 - mText.getLayoutSize().y / 2,
                                0);
        mText.setClickable(true);

        //This texture
        setClickable(true);
        setDraggable(false);
        // Tap-only: dragging is off and the initial touch slop is zero.
        mTouchBehavior.setInitialTouchSlop(0);
    }

    @Override
    public synchronized void setVisibility(boolean visibility) {
        mVisible = visibility;
        mImage.setVisibility(mVisible);
        mText.setVisibility(mVisible);
    }

    @Override
    public synchronized boolean isVisible() {
        return mVisible;
    }

    @Override
    public void loadTexture() {
        mImage.loadTexture();
        mText.loadTexture();
    }

    @Override
    protected void onDraw(float[] p, float[] mp) {
        // Both children draw with this texture's combined matrix, so they move together with it.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, p);
        mImage.draw(mMvpMatrix, mp);
        mText.draw(mMvpMatrix, mp);
    }

    @Override
    public void unloadTexture() {
        mImage.unloadTexture();
        mText.unloadTexture();
    }

    @Override
    public float getScaledWidth() {
        return mWidth;
    }

    @Override
    public float getScaledHeight() {
        return mHeight;
    }

    /**
     * mCallback must be non-null. Every touch event reports this texture's mId.
     */
    @Override
    protected void onTouchDown(PointF point, long eventTime) {
        mCallback.onCameraTouchDown(mId);
    }

    @Override
    protected void onTouchUp(PointF point, long eventTime, long gestureTime) {
        mCallback.onCameraTouchUp(mId);
    }

    @Override
    protected void onSingleTap(PointF point, long eventTime, long gestureTime) {
        mCallback.onCameraSelect(mId);
    }

    /**
     * Selection swaps both the image resource and the text colour. Visibility is unchanged.
     */
    public void setSelected(boolean selected) {
        mImage.setResource(selected ? mSelectedImageRes : mImageRes);
        mText.setTextColor(selected ? mSelectedColor : mColor);
    }
}
