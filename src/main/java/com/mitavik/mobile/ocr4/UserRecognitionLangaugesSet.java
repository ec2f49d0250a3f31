package com.mitavik.mobile.ocr4;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * The ids of the user languages in a configuration, in ascending order. clone() gives an
 * independent copy.
 */
final class UserRecognitionLangaugesSet extends TreeSet<Integer>
{
    private static final long serialVersionUID = 1L;

    Collection<UserRecognitionLanguage> getUserRecognitionLanguageCollection()
    {
        List<UserRecognitionLanguage> languages = new ArrayList<UserRecognitionLanguage>(size());
        for (int languageId : this)
        {
            languages.add(new UserRecognitionLanguage(languageId));
        }
        return languages;
    }
}
