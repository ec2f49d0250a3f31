package com.mitavik.mobile.ocr4;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An input stream whose length in bytes is known before it is read.
 */
public class SizedInputStream extends FilterInputStream
{
    private final int _size;

    public SizedInputStream(InputStream stream, int size)
    {
        super(stream);
        if (size < 0)
        {
            throw new IllegalArgumentException("size is negative.");
        }
        _size = size;
    }

    public int getSize()
    {
        return _size;
    }
}
