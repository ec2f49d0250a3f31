package com.mitavik.mobile.ocr4;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Languages the engine recognizes. Each one names its data files (dictionary and keywords share
 * the file name) and the pattern sets its script needs. A languages group stands for several
 * languages at once and loads the dictionaries of its members instead of one of its own.
 */
public enum RecognitionLanguage
{
    Undefined(null, 0),
    English("English", Flags.EUROPEAN | Flags.DICTIONARY | Flags.KEYWORDS),
    French("French", Flags.EUROPEAN | Flags.DICTIONARY | Flags.KEYWORDS),
    German("German", Flags.EUROPEAN | Flags.DICTIONARY | Flags.KEYWORDS),
    Italian("Italian", Flags.EUROPEAN | Flags.DICTIONARY | Flags.KEYWORDS),
    PortugueseBrazilian("PortugueseBrazilian", Flags.EUROPEAN | Flags.DICTIONARY | Flags.KEYWORDS),
    Russian("Russian", Flags.EUROPEAN | Flags.DICTIONARY | Flags.KEYWORDS),
    Spanish("Spanish", Flags.EUROPEAN | Flags.DICTIONARY | Flags.KEYWORDS);

    private static final class Flags
    {
        static final int EUROPEAN = 1;
        static final int CJK = 2;
        static final int KOREAN_SPECIFIC = 4;
        static final int KOREAN_HANJA = 8;
        static final int DICTIONARY = 16;
        static final int KEYWORDS = 32;
    }

    private final String _fileName;
    private final int _flags;
    private final List<RecognitionLanguage> _groupLanguages;

    private RecognitionLanguage(String fileName, int flags, RecognitionLanguage... groupLanguages)
    {
        _fileName = fileName;
        _flags = flags;
        _groupLanguages = Collections.unmodifiableList(Arrays.asList(groupLanguages));
    }

    /**
     * Base name of the language's dictionary and keywords files, without directory or extension.
     */
    String getFileName()
    {
        return _fileName;
    }

    public boolean isLanguagesGroup()
    {
        return !_groupLanguages.isEmpty();
    }

    /**
     * The member languages of a group; empty for a single language.
     */
    public static List<RecognitionLanguage> getDictionaryLanguagesForGroup(RecognitionLanguage group)
    {
        return group._groupLanguages;
    }

    public boolean isCjk()
    {
        return (_flags & Flags.CJK) != 0;
    }

    public boolean hasDictionary()
    {
        return (_flags & Flags.DICTIONARY) != 0;
    }

    public boolean hasKeywords()
    {
        return (_flags & Flags.KEYWORDS) != 0;
    }

    boolean needEuropeanPatterns()
    {
        return (_flags & Flags.EUROPEAN) != 0;
    }

    boolean needCjkPatterns()
    {
        return (_flags & Flags.CJK) != 0;
    }

    boolean needKoreanSpecificPatterns()
    {
        return (_flags & Flags.KOREAN_SPECIFIC) != 0;
    }

    boolean needKoreanHanjaPatterns()
    {
        return (_flags & Flags.KOREAN_HANJA) != 0;
    }
}
