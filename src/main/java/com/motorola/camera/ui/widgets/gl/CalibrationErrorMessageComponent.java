/*
 * Shows a red text label over the GL scene when a calibration-status notification reports a
 * nonzero error code, naming which calibrations failed, and hides it again after a delay.
 * loadTextures builds the hidden label and subscribes to ENV_CAL_STATUS notifications, and
 * unloadTextures releases the label and unsubscribes. onUpdate sets the text and position, while
 * onRotate and onSurfaceChanged recompute the position for the current orientation.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Color;
import android.graphics.PointF;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.utility.DisplayMetricsHelper;

public class CalibrationErrorMessageComponent extends iGlComponent implements Notifier.Listener {

    private static final float RECORD_BUTTON_HEIGHT = 90;
    private static final float EDGE_TEXT_PADDING = 25;
    private static final String DEFAULT_ERROR_MSG = "This imaging sensor on this unit has calibration issues ";
    private static final String TAG = "CalibrationErrorMessageComponent";
    private static final String COMMA_SEPARATOR = " , ";
    /**
     * Scales the dp-like constants to pixels; for example, EDGE_TEXT_PADDING 25 at density 2 gives
     * 50.
     */
    private final float mDensity;
    private static final String mErrorMessage = "Camera issue due to ";
    private TextTexture mLabelTexture;
    private static final int DISMISS_DELAY = 4000;

    public CalibrationErrorMessageComponent(iTextureManager manager, iRenderer renderer) {
        super(manager, renderer);
        mDensity = DisplayMetricsHelper.getDisplayMetrics(CameraApp.getInstance()).density;
    }


    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDraw(float[] projectionMatrix, float[] viewMatrix,float[] parentModelMatrix) {
        mLabelTexture.draw(projectionMatrix, parentModelMatrix);
    }

    @Override
    public boolean onPreDraw(float[] projectionMatrix, float[] viewMatrix,float[] parentModelMatrix) {
         return !mLabelTexture.getText().isEmpty();
    }

    @Override
    public void onSurfaceChanged(PreviewSize size, PreviewSize oldSize) {
        // Returns before the textures are loaded, because onRotate reads mLabelTexture.
        if (!isTexInitialized())  return;

        onRotate(mOrientation);
    }

    @Override
    public synchronized boolean loadTextures() {
        // The label starts hidden with placeholder text and becomes visible only when a positive
        // error code arrives.
        mLabelTexture = new TextTexture(mRenderer, DEFAULT_ERROR_MSG, 12f, Color.RED, 0);
        mLabelTexture.setTypeface(TextTexture.SANS_SERIF_BOLD);
        mLabelTexture.loadTexture();
        mLabelTexture.setShadowLayer(1f, 1f, 1f, Color.BLACK);
        mLabelTexture.setVisibility(false);

        mLabelTexture.setDisplayOrientation(mOrientation);
        mLabelTexture.setPreRotation(mOrientation, 0, 0, 1);
        mLabelTexture.setPostTranslation(getErrorMessageLocation());

        // Pairs with the removeListener call in unloadTextures, so updates only arrive while the
        // texture exists.
        Notifier.getInstance().addListener(Notifier.TYPE.ENV_CAL_STATUS, this);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) return;

        mLabelTexture.unloadTexture();

        Notifier.getInstance().removeListener(Notifier.TYPE.ENV_CAL_STATUS, this);
    }

    @Override
    public synchronized void onRotate(int degree) {
        super.onRotate(degree);
        if (!isTexInitialized())  return;

        mLabelTexture.setDisplayOrientation(degree);
        mLabelTexture.setPreRotation(degree, 0, 0, 1);
        mLabelTexture.setPostTranslation(getErrorMessageLocation());
    }

    @Override
    public synchronized void onUpdate(Notifier.TYPE type, Object data) {
        if (!isTexInitialized()) return;

        if (Notifier.TYPE.ENV_CAL_STATUS.equals(type)) {
            // The payload must be an Integer; only bits 1 (AWB) and 2 (AF) affect the text, and
            // any value of zero or below hides the label.
            int error = (Integer) data;

            if (error > 0) {
                mLabelTexture.setText(mErrorMessage+getErrorMessage(error));
                mLabelTexture.setPostTranslation(getErrorMessageLocation());
                mLabelTexture.setVisibility(true);
                // Hides the label DISMISS_DELAY (4000 ms) after it is shown.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLabelTexture.setVisibility(false);
                    }
                }, DISMISS_DELAY);
            } else {
                mLabelTexture.setVisibility(false);
            }
        }

    }

    /**
     * Returns the label translation for the current orientation; an orientation other than 0, 90,
     * 180 or 270, or an uninitialized texture, leaves the point at the origin.
     */
    private Vector3F getErrorMessageLocation() {
        Vector3F point = new Vector3F();

        if (!isTexInitialized()) return point;

        float previewSpace = 0;
        PointF tsbOffset =  mRenderer.getTsbOffsetBasedOnOrientation();
        PointF layoutDimension = mLabelTexture.getLayoutSize();

        float halfTextWidth = layoutDimension.x / 2;
        float halfTextHeight = layoutDimension.y / 2;

        switch (mOrientation) {
            case 0: {
                // With a 300x40 layout at density 2, this gives (20, 300 - 50 = 250, 0).
                point.set(halfTextHeight, layoutDimension.x - EDGE_TEXT_PADDING*mDensity, 0);

                break;
            }
            case 90: {
                point.set(-halfTextWidth + EDGE_TEXT_PADDING*mDensity, 0, 0);
                break;
            }
            case 180: {
                // At density 2, previewSpace is 180; with tsbOffset.y of 0 and a 300-wide layout,
                // y becomes 180 - 300 = -120.
                previewSpace = RECORD_BUTTON_HEIGHT * mDensity;
                point.set(-halfTextHeight, previewSpace + tsbOffset.y - layoutDimension.x , 0);

                break;
            }
            case 270: {

                point.set(halfTextWidth, 0, 0);
                break;
            }
        }

        return point;
    }

    /**
     * Tests the masked bits from lowest to highest. For error 3, bit 1 appends the AWB text and
     * leaves message at 2, which adds the separator; then bit 2 appends the AF text, giving "bad
     * AWB calibration , bad AF calibration". For error 2, the first pass matches nothing and adds
     * no separator because the builder is still empty.
     */
    private String getErrorMessage(int error) {
        final StringBuilder errorString = new StringBuilder();
        final int AWB = 1;
        final int AF = 1 << 1;
        int bitSet = 1;
        int message = error & (AWB | AF);

        while (message > 0) {
            int bit = message & bitSet;
            bitSet = bitSet << 1;
            switch (bit) {
                case AWB:
                    errorString.append("bad AWB calibration");
                    message &= ~AWB;
                    break;
                case AF:
                    errorString.append("bad AF calibration");
                    message &= ~AF;
                    break;
            }
            if(message != 0 && errorString.length() > 0) {
                errorString.append(COMMA_SEPARATOR);
            }
        }

        return errorString.toString();
    }
}
