package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of text recognition: the text blocks found on the image, in reading order. It is
 * serializable so that it can travel in an Intent.
 */
public final class MocrLayout implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<MocrTextBlock> _textBlocks;

    public MocrLayout(List<MocrTextBlock> textBlocks)
    {
        _textBlocks = Collections.unmodifiableList(new ArrayList<MocrTextBlock>(textBlocks));
    }

    public List<MocrTextBlock> getTextBlocks()
    {
        return _textBlocks;
    }

    /**
     * The blocks' text, separated by an empty line.
     */
    public String getText()
    {
        StringBuilder builder = new StringBuilder();
        for (MocrTextBlock block : _textBlocks)
        {
            if (builder.length() > 0)
            {
                builder.append("\n\n");
            }
            builder.append(block.getText());
        }
        return builder.toString();
    }

    @Override
    public String toString()
    {
        return getText();
    }
}
