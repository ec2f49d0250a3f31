/*
 * Holds one recognized character and a flag for whether recognition was uncertain; it is immutable
 * and serializable, so it can travel inside a serialized layout.
 */
package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;

/**
 * One recognized character and whether the engine is unsure of it.
 */
public final class MocrCharacter implements Serializable
{
    /**
     * A fixed value lets a character serialized earlier be read back after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;

    private final char _character;
    private final boolean _isUncertain;

    public MocrCharacter(char character, boolean isUncertain)
    {
        _character = character;
        _isUncertain = isUncertain;
    }

    public char getCharacter()
    {
        return _character;
    }

    public boolean isUncertain()
    {
        return _isUncertain;
    }
}
