/*
 * Caches native data arrays for recognition (pattern sets, find-text data, dictionaries and
 * keywords) and hands their native pointers to a RecognitionContext. Each kind of data has its own
 * lock, so loading one kind never blocks another. Cached arrays other than user patterns are
 * reused by later load calls until destroy frees them all. Patterns are chosen from language flags
 * and the user or MICR settings; dictionaries and keywords go through a shared loader that fetches
 * only languages not yet cached. A native setter that reports failure is turned into
 * OutOfMemoryError.
 */
package com.mitavik.mobile.ocr4;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecognitionData
{
    /**
     * load fixes the steps for per-language arrays. Subclasses supply which languages have data,
     * how to fetch one array and which native setter receives the pointers.
     */
    private static abstract class RecognitionDataLoader
    {
        /**
         * The cache map is read and changed only while lockObject is held. The native setter runs
         * after the lock is released, using pointers gathered under it.
         */
        final void load(RecognitionContext recognitionContext, Object lockObject, Map<RecognitionLanguage, DataArray> currentDataArrays, Set<RecognitionLanguage> languages)
            throws IOException
        {
            Set<RecognitionLanguage> languagesSet = mapLanguagesSet(languages);

            List<Long> dataArraysPointers = new ArrayList<Long>();
            // Works on a copy so the requested set stays intact for the pointer pass below.
            Set<RecognitionLanguage> languagesCopy = EnumSet.copyOf(languagesSet);
            synchronized (lockObject)
            {
                // Removes languages already cached, leaving only those still to fetch. For
                // example, if English is cached and English plus one other language is requested,
                // only the other is left.
                for (RecognitionLanguage dataLanguage : currentDataArrays.keySet())
                {
                    if (languagesCopy.contains(dataLanguage))
                    {
                        languagesCopy.remove(dataLanguage);
                    }
                }

                // Languages without data are skipped and add neither an entry nor a pointer;
                // fetched arrays stay cached for later calls.
                for (RecognitionLanguage loadingLanguage : languagesCopy)
                {
                    if (hasData(loadingLanguage))
                    {
                        currentDataArrays.put(loadingLanguage, getDataArray(loadingLanguage));
                    }
                }

                // Collects pointers only for requested languages. Cached arrays for other
                // languages stay in the map but are not passed, and the order follows the EnumMap
                // key order.
                for (RecognitionLanguage dataLanguage : currentDataArrays.keySet())
                {
                    if (languagesSet.contains(dataLanguage))
                    {
                        dataArraysPointers.add(currentDataArrays.get(dataLanguage).getPointerToNativeArray());
                    }
                }
            }

            // Unboxes the list into the primitive array the native setter takes; an empty array is
            // passed when no requested language has data.
            long[] dataArraysPointersArray = new long[dataArraysPointers.size()];
            int i = 0;
            for (long pointer : dataArraysPointers)
            {
                dataArraysPointersArray[i] = pointer;
                ++i;
            }

            // A false result from the native setter is reported as OutOfMemoryError.
            if (!nativeSetDataArrays(recognitionContext, dataArraysPointersArray))
            {
                throw new OutOfMemoryError();
            }
        }

        /**
         * Returns the set unchanged by default; the dictionaries loader overrides this to expand
         * language groups.
         */
        public Set<RecognitionLanguage> mapLanguagesSet(Set<RecognitionLanguage> languages)
        {
            return languages;
        }

        public abstract boolean nativeSetDataArrays(RecognitionContext recognitionContext, long[] dataArraysPointers);

        public abstract boolean hasData(RecognitionLanguage language);

        public abstract DataArray getDataArray(RecognitionLanguage language) throws IOException;
    }

    /**
     * One lock per data kind, each guarding the matching cache fields below.
     */
    private final Object _patternsLock = new Object();
    private final Object _findTextLock = new Object();
    private final Object _dictionariesLock = new Object();
    private final Object _keywordsLock = new Object();

    private final Map<Engine.RecognitionPatterns, DataArray> _patternsData = new EnumMap<Engine.RecognitionPatterns, DataArray>(Engine.RecognitionPatterns.class);
    private final Map<RecognitionLanguage, DataArray> _dictionariesData = new EnumMap<RecognitionLanguage, DataArray>(RecognitionLanguage.class);
    private final Map<RecognitionLanguage, DataArray> _keywordsData = new EnumMap<RecognitionLanguage, DataArray>(RecognitionLanguage.class);
    /**
     * Replaced on every loadPatterns call that needs user patterns, with the earlier array freed
     * first.
     */
    private DataArray _userPatternsData = null;
    private DataArray _adaBoostPatternData = null;
    /**
     * Both find-text arrays are fetched once and reused until destroy.
     */
    private DataArray _translationDictionaryData = null;

    public void loadPatterns(RecognitionContext recognitionContext, RecognitionConfiguration configuration)
        throws IOException
    {
        boolean needEuropean = false;
        boolean needCjk = false;
        boolean needKoreanSpecific = false;
        boolean needKoreanHanja = false;

        // The Internal getter returns an empty set in MICR mode, so all four flags stay false
        // there and only user patterns can be selected.
        for (RecognitionLanguage language : configuration.getRecognitionLanguagesInternal())
        {
            needEuropean |= language.needEuropeanPatterns();
            needCjk |= language.needCjkPatterns();
            needKoreanSpecific |= language.needKoreanSpecificPatterns();
            needKoreanHanja |= language.needKoreanHanjaPatterns();
        }

        // In MICR mode the Internal set always holds the MICR language, so this is true there.
        boolean needUser = !configuration.getUserRecognitionLanguagesInternal().isEmpty();
        if (needUser)
        {
            synchronized (_patternsLock)
            {
                // The previous array is freed before the refetch so it is not left allocated. The
                // file name comes from the MICR or user setting through the Internal getter.
                if (_userPatternsData != null)
                {
                    _userPatternsData.free();
                }
                _userPatternsData = Engine.getInstance().getPatternsData(configuration.getUserPatternsDataFileNameInternal());
            }
        }

        // User patterns take the place of European ones, e.g. English plus user languages loads
        // only the user patterns and passes 0 for European.
        needEuropean &= !needUser;

        // At least one base pattern set is required. This fires when no language needs European
        // patterns and no user or MICR language is set, for example with an empty language set.
        if (!needEuropean && !needUser)
        {
            throw new IllegalStateException("European or user patterns should be loaded.");
        }

        Map<Engine.RecognitionPatterns, Boolean> needingPatterns = new EnumMap<Engine.RecognitionPatterns, Boolean>(Engine.RecognitionPatterns.class);
        needingPatterns.put(Engine.RecognitionPatterns.EUROPEAN, needEuropean);
        needingPatterns.put(Engine.RecognitionPatterns.CJK, needCjk);
        needingPatterns.put(Engine.RecognitionPatterns.KOREAN_SPECIFIC, needKoreanSpecific);
        // Korean Hanja patterns load only when CJK patterns do not, so a request for both loads
        // just CJK.
        needingPatterns.put(Engine.RecognitionPatterns.KOREAN_HANJA, needKoreanHanja && !needCjk);

        long europeanPatternsPointer;
        long cjkPatternsPointer;
        long koreanSpecificPointer;
        long koreanHanjaPointer;
        long userPatternsPointer;

        // Missing pattern sets are fetched into the cache. Sets already cached stay there even
        // when this configuration no longer needs them, until destroy frees them.
        synchronized (_patternsLock) {
            for (Engine.RecognitionPatterns patterns : Engine.RecognitionPatterns.values()) {
                boolean needThisPatterns = needingPatterns.get(patterns);
                if (needThisPatterns && _patternsData.get(patterns) == null) {
                    _patternsData.put(patterns, Engine.getInstance().getPatternsData(patterns));
                }
            }

            // Each pointer is 0 when its patterns are not needed; the loop above guarantees the
            // needed ones are cached.
            europeanPatternsPointer = needEuropean ?
                    _patternsData.get(Engine.RecognitionPatterns.EUROPEAN).getPointerToNativeArray() : 0;

            cjkPatternsPointer = needCjk ?
                    _patternsData.get(Engine.RecognitionPatterns.CJK).getPointerToNativeArray() : 0;

            koreanSpecificPointer = needKoreanSpecific ?
                    _patternsData.get(Engine.RecognitionPatterns.KOREAN_SPECIFIC).getPointerToNativeArray() : 0;

            koreanHanjaPointer = needKoreanHanja && !needCjk ?
                    _patternsData.get(Engine.RecognitionPatterns.KOREAN_HANJA).getPointerToNativeArray(): 0;

            userPatternsPointer = needUser ? _userPatternsData.getPointerToNativeArray() : 0;
        }

        // The pointers were read under the lock, but the native call runs after it is released; a
        // false result becomes OutOfMemoryError.
        if (!recognitionContext.nativeSetPatterns(europeanPatternsPointer, cjkPatternsPointer, koreanSpecificPointer, koreanHanjaPointer, userPatternsPointer))
        {
            throw new OutOfMemoryError();
        }
    }

    public void loadFindTextData(RecognitionContext recognitionContext, RecognitionConfiguration configuration)
        throws IOException
    {
        // Each array is fetched only while its field is null. The translation dictionary takes its
        // name from the configuration of the first call that loads it, and later calls reuse that
        // array whatever name they carry.
        synchronized (_findTextLock)
        {
            if (_adaBoostPatternData == null)
            {
                _adaBoostPatternData = Engine.getInstance().getPatternsData("FindText");
            }
            if (_translationDictionaryData == null)
            {
                _translationDictionaryData = Engine.getInstance().getTranslationDictionaryData(configuration.getTranslationDictionaryName());
            }
        }

        recognitionContext.nativeSetFindTextPatterns(_adaBoostPatternData.getPointerToNativeArray(), _translationDictionaryData.getPointerToNativeArray());
    }

    public void loadDictionaries(RecognitionContext recognitionContext, RecognitionConfiguration configuration)
        throws IOException
    {
        // Passes the public getter's copy of the languages; the dictionaries loader expands groups
        // before checking the cache.
        _dictionariesDataLoader.load(recognitionContext, _dictionariesLock, _dictionariesData, configuration.getRecognitionLanguages());
    }

    public void loadKeywords(RecognitionContext recognitionContext, RecognitionConfiguration configuration)
        throws IOException
    {
        // Keywords use the default mapping, so language groups are looked up as themselves.
        _keywordsDataLoader.load(recognitionContext, _keywordsLock, _keywordsData, configuration.getRecognitionLanguages());
    }

    /**
     * Frees every cached array under its own lock and empties the caches, so a later load call
     * fetches everything again.
     */
    public void destroy()
    {
        synchronized (_patternsLock)
        {
            for (DataArray data : _patternsData.values())
            {
                data.free();
            }
            _patternsData.clear();

            if (_userPatternsData != null)
            {
                _userPatternsData.free();
                _userPatternsData = null;
            }
        }

        synchronized (_findTextLock)
        {
            if (_adaBoostPatternData != null)
            {
                _adaBoostPatternData.free();
                _adaBoostPatternData = null;
            }

            if (_translationDictionaryData != null)
            {
                _translationDictionaryData.free();
                _translationDictionaryData = null;
            }
        }

        synchronized (_dictionariesLock)
        {
            for (DataArray data : _dictionariesData.values())
            {
                data.free();
            }
            _dictionariesData.clear();
        }

        synchronized (_keywordsLock)
        {
            for (DataArray data : _keywordsData.values())
            {
                data.free();
            }
            _keywordsData.clear();
        }
    }

    /**
     * Replaces each language group with the dictionary languages of that group; plain languages
     * pass through unchanged.
     */
    private final RecognitionDataLoader _dictionariesDataLoader = new RecognitionDataLoader()
    {
        @Override
        public Set<RecognitionLanguage> mapLanguagesSet(Set<RecognitionLanguage> languages)
        {
            // Loops over the original set while editing the copy, so removals and additions do not
            // disturb the iteration.
            Set<RecognitionLanguage> newLanguages = EnumSet.copyOf(languages);
            for (RecognitionLanguage language : languages)
            {
                if (!language.isLanguagesGroup())
                {
                    continue;
                }
                newLanguages.remove(language);
                for (RecognitionLanguage dictionaryGroupLanguage : RecognitionLanguage.getDictionaryLanguagesForGroup(language))
                {
                    newLanguages.add(dictionaryGroupLanguage);
                }
            }
            return newLanguages;
        }

        @Override
        public boolean nativeSetDataArrays(RecognitionContext recognitionContext, long[] dataArraysPointers)
        {
            return recognitionContext.nativeSetDictionaries(dataArraysPointers);
        }

        @Override
        public boolean hasData(RecognitionLanguage language)
        {
            // Languages without a dictionary are skipped by load.
            return language.hasDictionary();
        }

        @Override
        public DataArray getDataArray(RecognitionLanguage language) throws IOException
        {
            return Engine.getInstance().getDictionaryData(language);
        }
    };

    /**
     * Follows the same steps as the dictionaries loader but without group expansion, and hands its
     * pointers to the keywords setter.
     */
    private final RecognitionDataLoader _keywordsDataLoader = new RecognitionDataLoader()
    {
        @Override
        public boolean nativeSetDataArrays(RecognitionContext recognitionContext, long[] dataArraysPointers)
        {
            return recognitionContext.nativeSetKeywords(dataArraysPointers);
        }

        @Override
        public boolean hasData(RecognitionLanguage language)
        {
            return language.hasKeywords();
        }

        @Override
        public DataArray getDataArray(RecognitionLanguage language) throws IOException
        {
            return Engine.getInstance().getKeywordsData(language);
        }
    };

}
