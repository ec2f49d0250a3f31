package com.mitavik.mobile.ocr4;

/**
 * A language defined by a user patterns file, known to the engine by its id in that file.
 */
public final class UserRecognitionLanguage
{
    private final int _languageId;

    public UserRecognitionLanguage(int languageId)
    {
        _languageId = languageId;
    }

    public int getLanguageId()
    {
        return _languageId;
    }
}
