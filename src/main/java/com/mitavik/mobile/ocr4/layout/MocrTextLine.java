/*
 * Stores a recognized line as an unmodifiable copy of its characters and its rectangle flattened
 * into four ints, and rebuilds the text and a Rect from them on each call. joinLines turns a list
 * of lines into one string for blocks and business card fields.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One line of recognized text: its characters and its rectangle in image pixels. The rectangle
 * is kept as four ints so that the line stays serializable.
 */
public final class MocrTextLine implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<MocrCharacter> _characters;
    private final int _left;
    private final int _top;
    private final int _right;
    private final int _bottom;

    public MocrTextLine(List<MocrCharacter> characters, Rect rect)
    {
        // The copy means later changes to the caller's list do not reach this line.
        _characters = Collections.unmodifiableList(new ArrayList<MocrCharacter>(characters));
        // Only the four edges are kept, so the caller may change its Rect afterwards.
        _left = rect.left;
        _top = rect.top;
        _right = rect.right;
        _bottom = rect.bottom;
    }

    public List<MocrCharacter> getCharacters()
    {
        return _characters;
    }

    /**
     * A new Rect on every call.
     */
    public Rect getRect()
    {
        return new Rect(_left, _top, _right, _bottom);
    }

    public String getText()
    {
        StringBuilder builder = new StringBuilder(_characters.size());
        for (MocrCharacter character : _characters)
        {
            builder.append(character.getCharacter());
        }
        return builder.toString();
    }

    static String joinLines(List<MocrTextLine> lines)
    {
        StringBuilder builder = new StringBuilder();
        for (MocrTextLine line : lines)
        {
            // An empty first line leaves the builder empty, so no separator goes before the next
            // line: lines "", "ab", "cd" give "ab\ncd".
            if (builder.length() > 0)
            {
                builder.append('\n');
            }
            builder.append(line.getText());
        }
        return builder.toString();
    }
}
