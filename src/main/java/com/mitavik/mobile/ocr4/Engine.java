/*
 * Holds one process-wide OCR engine with a license, recognition data, a list of open recognition
 * context holders and an ordered list of data sources. Callers create it with createInstance and
 * get holders from getRecognitionManager. Holders stay tracked until they are removed or the
 * instance is torn down. A data file is found by joining a fixed directory, a base name and a
 * configured extension into a relative path, then trying each source in turn. A language counts as
 * available when every pattern, dictionary and keyword file it needs can be opened. One static
 * lock guards both the singleton field and the holder list.
 */
package com.mitavik.mobile.ocr4;

import com.mitavik.mobile.CollectionsAlgorithms;
import com.mitavik.mobile.Predicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class Engine
{
	//==========================================================================================
	// Types
	//==========================================================================================

	public static final class DataFilesExtensions
	{
		/**
		 * Each extension must start with '.', because paths are built by appending it straight to
		 * a base name. An empty string makes charAt(0) throw StringIndexOutOfBoundsException, and
		 * a null throws NullPointerException, before any field is set.
		 */
		public DataFilesExtensions(String patternsExtension, String dictionariesExtension, String keywordsExtension)
		{
			if(patternsExtension.charAt(0) != '.' || dictionariesExtension.charAt(0) != '.' || keywordsExtension.charAt(0) != '.') {
				throw new IllegalArgumentException("Extension should begin with '.'");
			}
			_patternsFileExtension = patternsExtension;
			_dictionariesFileExtension = dictionariesExtension;
			_keywordsFileExtension = keywordsExtension;
		}
		
		private final String _patternsFileExtension;
		private final String _dictionariesFileExtension;
		private final String _keywordsFileExtension;
		public String getPatternsFileExtension()
		{
			return _patternsFileExtension;
		}
		public String getDictionariesFileExtension()
		{			
			return _dictionariesFileExtension;
		}
		public String getKeywordsFileExtension()
		{
			return _keywordsFileExtension;
		}
	};
	
	
	/**
	 * Selects the base name used by getPatternsFilePath, where each constant has its own case.
	 */
	public enum RecognitionPatterns
	{
		EUROPEAN,
		CJK,
		KOREAN_SPECIFIC,
		KOREAN_HANJA,
	}


	//==========================================================================================
	// Constants
	//==========================================================================================

	private static final String SHARED_LIBRARY_NAME = "MobileOcrEngine";

	/**
	 * Each directory prefix ends with '/', so it can be joined directly in front of a file name.
	 */
	private static final String PATTERNS_DIRECTORY = "patterns/";
	private static final String KEYWORDS_DIRECTORY = "keywords/";
	private static final String DICTIONARIES_DIRECTORY = "dictionaries/";
	private static final String TRANSLATION_DICTIONARIES_DIRECTORY = "translation/";

	/**
	 * Used for all three kinds of file when createInstance is called without DataFilesExtensions.
	 */
	private static final String DEFAULT_DATA_FILE_EXTENSION = ".mp3";

	private static final String EUROPEAN_PATTERNS_FILE_NAME = "European";
	private static final String CHINESE_JAPANESE_PATTERNS_FILE_NAME = "ChineseJapanese";
	private static final String KOREAN_SPECIFIC_PATTERNS_FILE_NAME = "KoreanSpecific";
	private static final String KOREAN_HANJA_PATTERNS_FILE_NAME = "KoreanHanja";
	private static final String FIND_TEXT_PATTERNS_FILE_NAME = "FindText";


	//==========================================================================================
	// Members
	//==========================================================================================

	private static volatile Engine _instance = null;
	/**
	 * Guards the creation and teardown of _instance and every change to _recognitionContexts.
	 * Because _instance is volatile, the unsynchronized first null check sees a fully built
	 * engine.
	 */
	private static final Object _instanceLock = new Object();


	private final DataFilesExtensions _dataFilesExtensions;

	private License _license = null;
	private RecognitionData _recognitionData = null;

	/**
	 * Holders registered by getRecognitionManager; the teardown methods drain it by closing the
	 * first entry until the list is empty.
	 */
	private List<RecognitionContextHolder> _recognitionContexts = new ArrayList<RecognitionContextHolder>();
	/**
	 * Order matters, because openDataFile returns the stream from the first source that yields
	 * one.
	 */
	private final List<DataSource> _dataSources;
	
	//==========================================================================================
	// Construction/destruction
	//==========================================================================================
	private Engine(List<DataSource> dataSources, License license, DataFilesExtensions dataFilesExtensions)
		throws License.BadLicenseException, NullPointerException
	{
		if(dataSources == null) {
			throw new NullPointerException("dataSources is null.");
		}
		if(license == null) {
			throw new NullPointerException("license is null.");
		}
		if(dataFilesExtensions == null) {
			throw new NullPointerException("dataFilesExtensions is null.");
		}
		_license = license;
		_dataFilesExtensions = dataFilesExtensions;
		// Copied into a new ArrayList, so later changes to the caller's list do not change which
		// sources are searched.
		_dataSources = new ArrayList<DataSource>(dataSources);
		_recognitionData = new RecognitionData();
	}

	/**
	 * Double-checked locking: only the first successful call builds the engine, and later calls
	 * return it and ignore their arguments. If the constructor throws, _instance stays null and a
	 * later call can try again.
	 */
	public static Engine createInstance(List<DataSource> dataSources, License license, DataFilesExtensions dataFilesExtensions)
			throws License.BadLicenseException
	{
		if (_instance == null) {
			synchronized (_instanceLock) {
				if (_instance == null) {
					_instance = new Engine(dataSources, license, dataFilesExtensions);
				}
			}
		}
		return _instance;
	}
	
	public static Engine createInstance(List<DataSource> dataSources, License license)
			throws License.BadLicenseException
	{
		// Example: all three extensions become DEFAULT_DATA_FILE_EXTENSION, so European patterns
		// resolve to "patterns/European" followed by that extension.
		return createInstance(dataSources, license, new DataFilesExtensions(DEFAULT_DATA_FILE_EXTENSION, DEFAULT_DATA_FILE_EXTENSION, DEFAULT_DATA_FILE_EXTENSION));
	}

	/**
	 * Closes Engine, destroys all active recognition contexts and frees all resources.
	 * @deprecated Use waitAndDestroyInstance now.
	 */
	@Deprecated
    public static void destroyInstance() throws IllegalStateException
	{
        if (_instance != null) {
            synchronized (_instanceLock) {
                if (_instance != null) {
                    _instance.destroy();
                    _instance = null;
                }
            }
        }
    }

    @Deprecated
    private void destroy() throws IllegalStateException {
        // The loop ends only once close takes the holder out of _recognitionContexts, for example
        // through removeContextHolder. Java monitors are reentrant, so that call can take
        // _instanceLock again on this thread.
        while (_recognitionContexts.size() > 0) {
            _recognitionContexts.get(0).close();
        }
        // The recognition data and the license are released only after the context list has been
        // drained.
        _recognitionData.destroy();
        _license.close();
    }

    /**
     * Wait for recognition contexts is unlocked and destroy instance and all
     * other resources.
     */
    public static void waitAndDestroyInstance() {
        if (_instance != null) {
            synchronized (_instanceLock) {
                if (_instance != null) {
                    _instance.waitAndDestroy();
                    _instance = null;
                }
            }
        }
    }

    /**
     * Wait for recognition contexts is unlocked and destroy data files associated with
     * this recognition contexts, but not engine.
     */
    public static void unloadRecognitionContexts() {
        if (_instance != null) {
            synchronized (_instanceLock) {
                if (_instance != null) {
                    _instance.clearContexts();
                    // Unlike waitAndDestroyInstance, this keeps the engine, its license and its
                    // data sources, so getInstance still returns the same object afterwards.
                    _instance._recognitionData.destroy();
                }
            }
        }
    }

    private void waitAndDestroy() {
        while (_recognitionContexts.size() > 0) {
            _recognitionContexts.get(0).waitAndClose();
        }
        _recognitionData.destroy();
        _license.close();
    }

    private void clearContexts() {
        while (_recognitionContexts.size() > 0) {
            _recognitionContexts.get(0).waitAndClose();
        }
    }

    /**
     * Returns null before createInstance succeeds and after either destroy method has run.
     */
    public static Engine getInstance() {
        return _instance;
    }

    //==========================================================================================
	// Initialization
	//==========================================================================================

    /**
     * Loads native library required for engine operation.
     * Must be called prior to creating Engine.
     */
    
    public static void loadNativeLibrary()
     {
		MobileOcrEngine.loadLibrary(SHARED_LIBRARY_NAME);
	}
    
    public static void loadNativeLibrary(String filePath)
	{
		// System.load needs an absolute path to the library file, not the bare library name.
		System.load(filePath);
	}


	//==========================================================================================
	// Recognition process
	//==========================================================================================

	/**
	 * @param configuration
	 *            recognition configuration.
	 * @return instance of the recognition manager class.
	 * @throws BadLicenseException
	 */
	public RecognitionManager getRecognitionManager(RecognitionConfiguration configuration) throws License.BadLicenseException
	{
		// The holder is added under _instanceLock so that teardown running on another thread sees
		// it and closes it.
		final RecognitionManagerImpl contextHolder = new RecognitionManagerImpl(new RecognitionConfiguration(configuration));
		synchronized (_instanceLock) {
			_recognitionContexts.add(contextHolder);
		}
		return contextHolder;
	}

	/**
	 * ArrayList.remove leaves the list unchanged when the holder is not in it, so removing twice
	 * is harmless.
	 */
	void removeContextHolder(RecognitionContextHolder contextHolder) {
		synchronized (_instanceLock) {
			_recognitionContexts.remove(contextHolder);
		}
	}
	
	//==========================================================================================
	// Data files
	//==========================================================================================

	SizedInputStream openDataFile(String filePath) throws IOException
	{
		SizedInputStream inputStream = null;
		// Sources are tried in list order, and a thrown exception and a null return both mean the
		// file is not in that source.
		for (DataSource dataSource: _dataSources) {
			try {
				inputStream = dataSource.getSizedInputStream(filePath);
			} catch (Exception e) {
				// do nothing and try other source
			}
			if(inputStream != null) {
				return inputStream;
			}
		}
		// Reached when the list is empty or every source failed; the exception has no message, and
		// getData adds the path.
		throw new IOException();
	}
	
	/**
	 * Opens the file and closes it at once just to test for it, so every check does real I/O. The
	 * result is true only when some source returned a stream.
	 */
	boolean dataFileExists(String filePath)
	{
		SizedInputStream inputStream = null;
		try {
			inputStream = openDataFile(filePath);
		} catch (IOException e) {
			// do nothing
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		
		return inputStream != null;
	}
	
	//==========================================================================================
	// Data access
	//==========================================================================================

	public Set<RecognitionLanguage> getLanguagesAvailableForOcr()
	{
		// Starts from every RecognitionLanguage value and hands the set to
		// CollectionsAlgorithms.filter with the OCR predicate. Each test opens files, so the
		// result reflects what the sources hold at call time.
		Set<RecognitionLanguage> languages = EnumSet.allOf(RecognitionLanguage.class);
		CollectionsAlgorithms.filter(_languageAvailabilityForOcrPredicate, languages);
		return languages;
	}
	
	public Set<RecognitionLanguage> getLanguagesAvailableForBcr()
	{
		Set<RecognitionLanguage> languages = EnumSet.allOf(RecognitionLanguage.class);
		CollectionsAlgorithms.filter(_languageAvailabilityForBcrPredicate, languages);
		return languages;
	}
	
	
	public boolean isLanguageAvailableForOcr( RecognitionLanguage language )
	{
		return _languageAvailabilityForOcrPredicate.apply(language);
	}
	
	public boolean isLanguageAvailableForBcr( RecognitionLanguage language )
	{
		return _languageAvailabilityForBcrPredicate.apply(language);
	}

	private final Predicate<RecognitionLanguage> _languageAvailabilityForOcrPredicate = new Predicate<RecognitionLanguage>() {
		@Override
		public boolean apply( RecognitionLanguage language )
		{
			if (language == RecognitionLanguage.Undefined) {
				return false;
			}

			// Every pattern file the language asks for must exist before its dictionaries are
			// checked.
			if (!arePatternsAvailableForLanguage(language)) {
				return false;
			}

			// For a group, each member that has a dictionary must have its file present, and
			// members without one pass. Example: in a two-member group where only one member has a
			// dictionary, just that one file is needed.
			if (language.isLanguagesGroup()) {
				List<RecognitionLanguage> languages = RecognitionLanguage.getDictionaryLanguagesForGroup(language);
				for (RecognitionLanguage idx_language : languages) {
					if (idx_language.hasDictionary()) {
						if (dataFileExists(getDictionaryFilePath(idx_language)) == false) {
							return false;
						}
					}
				}
			} else {
				if (language.hasDictionary()) {
					if (dataFileExists(getDictionaryFilePath(language)) == false) {
						return false;
					}
				}
			}
			return true;
		}
	};
	
	private final Predicate<RecognitionLanguage> _languageAvailabilityForBcrPredicate = new Predicate<RecognitionLanguage>() {
		@Override
		public boolean apply( RecognitionLanguage language )
		{
			if (language == RecognitionLanguage.Undefined) {
				return false;
			}

			if (!arePatternsAvailableForLanguage(language)) {
				return false;
			}

			if (language.isLanguagesGroup()) {
				List<RecognitionLanguage> languages = RecognitionLanguage.getDictionaryLanguagesForGroup(language);
				for (RecognitionLanguage idx_language : languages) {
					// Unlike the OCR check, CJK members skip the dictionary test, and every other
					// member must both have a dictionary and have its file present.
					if (idx_language.isCjk()) {
						continue; // skip CJK
					}
					if (!idx_language.hasDictionary()) {
						return false; // BCR needs dictionary
					}
					if (dataFileExists(getDictionaryFilePath(idx_language)) == false) {
						return false;
					}
				}
			} else {
				if (!language.isCjk()) {
					if (!language.hasDictionary()) {
						return false; // BCR needs dictionary
					}
					if (dataFileExists(getDictionaryFilePath(language)) == false) {
						return false;
					}
				}
			}
			// Keywords are checked on the language itself, whether or not it is a group, after the
			// dictionary checks.
			if (!language.hasKeywords()) {
				return false; // BCR needs keywords
			}
			if (dataFileExists(getKeywordsFilePath(language)) == false) {
				return false;
			}
			return true;
		}
	};
	
	/**
	 * The four pattern kinds are tested independently, so a language that needs both European and
	 * CJK patterns needs both files.
	 */
	private boolean arePatternsAvailableForLanguage(RecognitionLanguage language)
	{
		if (language.needEuropeanPatterns()) {
	        if (dataFileExists(getPatternsFilePath(RecognitionPatterns.EUROPEAN)) == false) {
				return false;
			}
		}

		if (language.needCjkPatterns()) {
			if (dataFileExists(getPatternsFilePath(RecognitionPatterns.CJK)) == false) {
				return false;
			}
		}

		if (language.needKoreanSpecificPatterns()) {
			if (this.dataFileExists(getPatternsFilePath(RecognitionPatterns.KOREAN_SPECIFIC)) == false) {
				return false;
			}
		}

		if (language.needKoreanHanjaPatterns()) {
			if (this.dataFileExists(getPatternsFilePath(RecognitionPatterns.KOREAN_HANJA)) == false) {
				return false;
			}
		}
		
		return true;
	}

	private String getPatternsFilePath(RecognitionPatterns patterns)
	{
		String fileName = null;		
		switch(patterns)
		{
			case EUROPEAN:
				fileName = EUROPEAN_PATTERNS_FILE_NAME;
				break;
			case CJK:
				fileName = CHINESE_JAPANESE_PATTERNS_FILE_NAME;
				break;
			case KOREAN_SPECIFIC:
				fileName = KOREAN_SPECIFIC_PATTERNS_FILE_NAME;
				break;
			case KOREAN_HANJA:
				fileName = KOREAN_HANJA_PATTERNS_FILE_NAME;
				break;
		}
		// Reachable only if a RecognitionPatterns constant has no case above; a null argument
		// already throws NullPointerException at the switch.
		if (fileName == null) {
            throw new IllegalArgumentException();
        }
		// Example: KOREAN_HANJA with the patterns extension ".x" gives "patterns/KoreanHanja.x".
		return PATTERNS_DIRECTORY + fileName + _dataFilesExtensions.getPatternsFileExtension();
	}

	/**
	 * Returns null for a language without a dictionary, and getDictionaryData then passes that
	 * null on to openDataFile.
	 */
	private String getDictionaryFilePath(RecognitionLanguage language)
	{
		return (language.hasDictionary()) ?
				(DICTIONARIES_DIRECTORY + language.getFileName() + _dataFilesExtensions.getDictionariesFileExtension()) : null;
	}
	
	/**
	 * Returns null for a language without keywords, which getKeywordsData passes on as the path.
	 */
	private String getKeywordsFilePath(RecognitionLanguage language)
	{
		return (language.hasKeywords()) ?
				(KEYWORDS_DIRECTORY + language.getFileName() + _dataFilesExtensions.getKeywordsFileExtension()) : null;
	}

	DataArray getPatternsData(RecognitionPatterns patterns) throws IOException
	{
		String filePath = getPatternsFilePath(patterns);
		return getData(filePath);
	}
	
	/**
	 * Builds the path from any base name, bypassing the RecognitionPatterns mapping.
	 */
	DataArray getPatternsData(String patternsName) throws IOException
	{
		String filePath = PATTERNS_DIRECTORY + patternsName + _dataFilesExtensions.getPatternsFileExtension();
		return getData(filePath);
	}

	DataArray getDictionaryData(RecognitionLanguage language) throws IOException
	{
		String filePath = getDictionaryFilePath(language);
		return getData(filePath);
	}
	
	DataArray getTranslationDictionaryData(String name) throws IOException
	{
        // An empty name gives an empty DataArray without touching the sources. Otherwise the path
        // is the translation directory plus the name plus the patterns extension.
        if (name.isEmpty()) {
            return new DataArray();
        }
		String filePath = TRANSLATION_DICTIONARIES_DIRECTORY + name + _dataFilesExtensions.getPatternsFileExtension();
		return getData(filePath);
	}

	DataArray getKeywordsData(RecognitionLanguage language) throws IOException
	{
		String filePath = getKeywordsFilePath(language);
		return getData(filePath);
	}
	
	/**
	 * Builds a DataArray from the opened stream and closes the stream in finally, whether or not
	 * the build succeeded. Any IOException is rethrown with the file path in its message and
	 * without the original exception as its cause.
	 */
	private DataArray getData(String filePath) throws IOException
	{
		SizedInputStream sizedInputStream = null;
		
		try {
			sizedInputStream = openDataFile(filePath);
			return new DataArray(sizedInputStream);
		} catch (IOException e) {
            throw new IOException("Failed to read file <" + filePath + ">.");
		} finally {
			if(sizedInputStream != null) {
				try {
					sizedInputStream.close();
                } catch (IOException e2) {
					// Do nothing
				}
			}
		}
	}

	public License getLicense()
	{
		return _license;
	}


	public RecognitionData getRecognitionData()
	{
		return _recognitionData;
	}

	public static String getPatternsDirectory() {
		return PATTERNS_DIRECTORY;
	}
}
