package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

/**
 * A rectangular region of the image, in image pixels, such as the area text is searched in.
 */
public final class MocrImageRegion
{
    private final Rect _rect;

    public MocrImageRegion(Rect rect)
    {
        _rect = new Rect(rect);
    }

    public Rect getRect()
    {
        return new Rect(_rect);
    }
}
