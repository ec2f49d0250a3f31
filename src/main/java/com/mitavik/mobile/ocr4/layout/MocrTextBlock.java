package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A block of text lines that belong together, such as a paragraph or a column.
 */
public final class MocrTextBlock implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<MocrTextLine> _textLines;

    public MocrTextBlock(List<MocrTextLine> textLines)
    {
        _textLines = Collections.unmodifiableList(new ArrayList<MocrTextLine>(textLines));
    }

    public List<MocrTextLine> getTextLines()
    {
        return _textLines;
    }

    /**
     * The lines' text, one line after another separated by '\n'.
     */
    public String getText()
    {
        return MocrTextLine.joinLines(_textLines);
    }

    /**
     * The smallest rectangle holding every line; empty for a block with no lines.
     */
    public Rect getBoundingRect()
    {
        Rect bounds = new Rect();
        for (MocrTextLine line : _textLines)
        {
            bounds.union(line.getRect());
        }
        return bounds;
    }

    @Override
    public String toString()
    {
        return getText();
    }
}
