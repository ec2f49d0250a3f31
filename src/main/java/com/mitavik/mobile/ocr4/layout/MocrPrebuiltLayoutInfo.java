package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where the words of an image are, found before recognition proper when words information is
 * prebuilt (ImageProcessingOptions.PREBUILD_WORDS_INFO).
 */
public final class MocrPrebuiltLayoutInfo
{
    private final List<Rect> _wordRects;

    public MocrPrebuiltLayoutInfo(List<Rect> wordRects)
    {
        _wordRects = Collections.unmodifiableList(new ArrayList<Rect>(wordRects));
    }

    public List<Rect> getWordRects()
    {
        return _wordRects;
    }
}
