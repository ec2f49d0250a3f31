package com.motorola.camera.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that stays upright while the device turns: it is drawn turned about its centre by the
 * negative orientation.
 */
public class RotateImageView extends ImageView {
    private int mOrientation;

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param orientation the device orientation in degrees
     */
    public void setOrientation(int orientation) {
        mOrientation = ((orientation % 360) + 360) % 360;
        setRotation(-mOrientation);
    }
}
