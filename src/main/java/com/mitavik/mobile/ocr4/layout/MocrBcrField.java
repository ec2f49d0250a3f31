package com.mitavik.mobile.ocr4.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One field of a business card: its type and the text lines it was read from.
 */
public final class MocrBcrField
{
    private final MocrBcrFieldType _type;
    private final List<MocrTextLine> _textLines;

    public MocrBcrField(MocrBcrFieldType type, List<MocrTextLine> textLines)
    {
        _type = type;
        _textLines = Collections.unmodifiableList(new ArrayList<MocrTextLine>(textLines));
    }

    public MocrBcrFieldType getType()
    {
        return _type;
    }

    public List<MocrTextLine> getTextLines()
    {
        return _textLines;
    }

    /**
     * The lines' text separated by '\n', as a multi-line address is.
     */
    public String getText()
    {
        return MocrTextLine.joinLines(_textLines);
    }
}
