package com.mitavik.mobile.ocr4;

import java.nio.ByteBuffer;

/**
 * A camera frame in NV21 layout (full Y plane, then interleaved VU at half resolution), with the
 * rotation in degrees that brings it upright.
 */
public final class NV21Image
{
    private final ByteBuffer _data;
    private final int _width;
    private final int _height;
    private final int _rotation;

    public NV21Image(ByteBuffer data, int width, int height, int rotation)
    {
        if (data == null)
        {
            throw new NullPointerException("data is null.");
        }
        _data = data;
        _width = width;
        _height = height;
        _rotation = rotation;
    }

    public ByteBuffer getData()
    {
        return _data;
    }

    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }

    public int getRotation()
    {
        return _rotation;
    }
}
