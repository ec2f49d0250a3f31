/*
 * Holds the settings one recognition run uses and exposes each through getters and setters, with
 * nested constants for image-processing flags, barcode type bits, code pages and confidence
 * levels. Some setters clamp, mask or copy their input so the stored state stays in range. The
 * copy constructor duplicates the two language sets so a copy can be changed on its own. MICR mode
 * changes other settings only through the package-private Internal getters: while it is on, they
 * add the MICR flag, empty the regular languages and substitute the MICR language and pattern
 * file. The public getters keep returning what was set.
 */
package com.mitavik.mobile.ocr4;

import com.mitavik.mobile.ocr4.layout.MocrImageRegion;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public final class RecognitionConfiguration
{
    /**
     * Only stored and returned here; FULL is the constructor's default.
     */
    public enum RecognitionMode
    {
        FAST,
        FULL
    }

    /**
     * Stored as given; FMA_Central is the constructor's default.
     */
    public enum FindMultipleAreasMode
    {
        FMA_All,
        FMA_Central,
        FMA_OneZone
    }

    /**
     * Bit flags meant to be OR-ed into one int; every flag except DEFAULT is a distinct power of
     * two, so combinations never collide. setImageProcessingOptions keeps only the bits in
     * USER_FLAGS_MASK, which leaves out MICR_MODE (256), so that bit can come only from
     * getImageProcessingOptionsInternal.
     */
    public static final class ImageProcessingOptions
    {
        public static final int DEFAULT							= 0;			///< Recognition mode is appropriate for most images.
        public static final int DISABLE_DESKEW					= 1;			///< Disables image skew correction during recognition.
        public static final int DETECT_PAGE_ORIENTATION			= 2;			///< Detects page orientation and rotates the page for recognition.
        public static final int HAS_CJK							= 16;			///< Notifies that some text fields on a mixed European/CJK image may contain CJK texts.
        public static final int FIND_ALL_TEXT					= 32;			///< Ensures all found text fields are processed, without filtering out possibly empty ones.
        public static final int PROHIBIT_VERTICAL_CJK_TEXT		= 128;			///< Turns off orientation detection for CJK when vertical text is known to be absent.
        public static final int IS_EUROPEAN_WITH_SOME_CJK		= 64;			///< Limits direction detection for European languages to angles 0, 90 and -90.
        public static final int DETECT_TEXT_COLOR           	= 4096;         ///< Enables detection of the text and background color on images.

        // Memory preloading options
        public static final int BUILD_WORDS_INFO				= 512;          ///< Preload words information in words recognition mode.
        public static final int PREBUILD_WORDS_INFO				= 1024;         ///< Preload words information in fast recognition mode.
        public static final int USE_OLD_BINARIZATION			= 2048;         ///< Forces use of the old binarization method.

        // Flags a user may set through setImageProcessingOptions
        private static final int USER_FLAGS_MASK = DISABLE_DESKEW | DETECT_PAGE_ORIENTATION | HAS_CJK | FIND_ALL_TEXT
                | IS_EUROPEAN_WITH_SOME_CJK | PROHIBIT_VERTICAL_CJK_TEXT | BUILD_WORDS_INFO | PREBUILD_WORDS_INFO
                | USE_OLD_BINARIZATION | DETECT_TEXT_COLOR;

        ///<  For internal use
        static final int MICR_MODE							= 256;
    }

    /**
     * Barcode kinds as single bits of one int mask. Bit order does not follow declaration order
     * (EAN13 is bit 2, CODE128 bit 3, CODABAR bit 6, UPCE bit 7, QRCODE bit 17, UPCA bit 18), so
     * read the shift, not the position.
     */
    public static final class BarcodeType
    {
        public static final int CODE39                      =   (1 <<  0);      // 0000 0000 0000 0000 0000 0000 0001 b.
        public static final int INTERLEAVED25               =   (1 <<  1);      // 0000 0000 0000 0000 0000 0000 0010 b.
        public static final int CODE128                     =   (1 <<  3);      // 0000 0000 0000 0000 0000 0000 1000 b.
        public static final int EAN13                       =   (1 <<  2);      // 0000 0000 0000 0000 0000 0000 0100 b.
        public static final int EAN8                        =   (1 <<  4);      // 0000 0000 0000 0000 0000 0001 0000 b.
        public static final int PDF417                      =   (1 <<  5);      // 0000 0000 0000 0000 0000 0010 0000 b.
        public static final int UPCE                        =   (1 <<  7);      // 0000 0000 0000 0000 0000 1000 0000 b.
        public static final int CODABAR                     =   (1 <<  6);      // 0000 0000 0000 0000 0000 0100 0000 b.
        public static final int INDUSTRIAL25                =   (1 <<  8);      // 0000 0000 0000 0000 0000 0001 0000 0000 b.
        public static final int IATA25                      =   (1 <<  9);      // 0000 0000 0000 0000 0000 0010 0000 0000 b.
        public static final int MATRIX25                    =   (1 << 10);      // 0000 0000 0000 0000 0000 0100 0000 0000 b.
        public static final int CODE93                      =   (1 << 11);      // 0000 0000 0000 0000 0000 1000 0000 0000 b.
        public static final int POSTNET                     =   (1 << 12);      // 0000 0000 0000 0000 0001 0000 0000 0000 b.
        public static final int UCC128                      =   (1 << 13);      // 0000 0000 0000 0000 0010 0000 0000 0000 b.
        public static final int PATCH                       =   (1 << 14);      // 0000 0000 0000 0000 0100 0000 0000 0000 b.
        public static final int AZTEC                       =   (1 << 15);      // 0000 0000 0000 0000 1000 0000 0000 0000 b.
        public static final int DATAMATRIX                  =   (1 << 16);      // 0000 0000 0000 0001 0000 0000 0000 0000 b.
        public static final int UPCA                        =   (1 << 18);      // 0000 0000 0000 0100 0000 0000 0000 0000 b.
        public static final int QRCODE                      =   (1 << 17);      // 0000 0000 0000 0010 0000 0000 0000 0000 b.
        public static final int MAXICODE                    =   (1 << 19);      // 0000 0000 0000 1000 0000 0000 0000 0000 b.


        /**
         * Zero means no type bit is set.
         */
        public static final int UNRECOGNIZED                =    0;
        /**
         * Example: QRCODE, MAXICODE, DATAMATRIX and AZTEC set bits 17, 19, 16 and 15. PDF417 is in
         * neither SQUARE2D nor ANY1D, which is why the constructor adds it separately.
         */
        public static final int SQUARE2D                    =    (QRCODE | MAXICODE | DATAMATRIX | AZTEC);
        public static final int ANY1D                       =    (CODE39 | INTERLEAVED25 | EAN13 | CODE128 | EAN8 | CODABAR | UPCE |
                                                                 INDUSTRIAL25 | IATA25 | MATRIX25 | CODE93 | POSTNET | UCC128 | PATCH | UPCA);
        /**
         * All four of these are also in ANY1D, so this is a subset of it.
         */
        public static final int ANY1D_WITH_SUPPLEMENT       =    (UPCA | UPCE | EAN13 | EAN8);
    }


    /**
     * Each constant carries a numeric code page identifier that only code in this package can
     * read, through getCodePage.
     */
    public static enum CodePage
    {
        ARABIC(1256),
        ARABIC_ISO(28596),
        BALTIC_ISO(28594),
        CYRILLIC(1251),
        CYRILLIC_ISO(28595),
        EASTERN_EUROPEAN(1250),
        EASTERN_EUROPEAN_ISO(28592),
        GREEK_ISO(28597),
        HEBREW_ISO(28598),
        JAPAN_SJIS(932),
        LATIN(1252),
        LATIN5_ISO(28599),
        LATIN_ISO(28591),
        TURKISH_ISO(28593),
        US_MSDOS(437),
        UTF8(65001);

        private final int _codePage;

        private CodePage(int codePage)
        {
            _codePage = codePage;
        }

        final int getCodePage()
        {
            return _codePage;
        }
    }

    /**
     * LEVEL3 is the constructor's default.
     */
    public static enum RecognitionConfidenceLevel
    {
        LEVEL0,
        LEVEL1,
        LEVEL2,
        LEVEL3,
        LEVEL4
    }

    /**
     * Zero after construction; the setter never stores a negative value.
     */
    private int _imageResolution;
    /**
     * Holds only bits from USER_FLAGS_MASK; MICR_MODE is never stored here.
     */
    private int _imageProcessingOptions;
    private RecognitionMode _recognitionMode;
    private FindMultipleAreasMode _findMode;
    /**
     * Null unless set; the copy constructor shares this reference rather than duplicating it.
     */
    private MocrImageRegion _findTextCustomSearchRegion;
    /**
     * The default combines every 2D type, every 1D type and the PDF417 bit.
     */
    private int _barcodeTypes;
    private boolean _detectBarcodeOrientation;
    private CodePage _defaultCodePage;
    private char _unknownLetter;
    private RecognitionConfidenceLevel _confidenceLevel;
    /**
     * Always an EnumSet owned by this object: the setter and the public getter both copy, so
     * callers never hold the live set.
     */
    private Set<RecognitionLanguage> _recognitionLanguages;
    private String _userPatternsDataFileName;
    /**
     * Holds only the language ids taken from UserRecognitionLanguage objects;
     * setUserRecognitionLanguages replaces it as a whole.
     */
    private UserRecognitionLangaugesSet _userLanguages;
    /**
     * Set together with the two MICR fields below by enableMicrMode. While this is true, the
     * Internal getters use those fields in place of the regular language and user pattern fields.
     */
    private boolean _isMicrModeEnabled;
    private UserRecognitionLanguage _micrLanguage;
    private String _micrPatternsDataFileName;
    private String _translationDictionaryName;

    public RecognitionConfiguration()
    {
        _imageResolution = 0;
        _imageProcessingOptions = ImageProcessingOptions.DEFAULT;
        _recognitionMode = RecognitionMode.FULL;
        _findMode = FindMultipleAreasMode.FMA_Central;
        _findTextCustomSearchRegion = null;
        _barcodeTypes = BarcodeType.SQUARE2D | BarcodeType.ANY1D | BarcodeType.PDF417;
        _detectBarcodeOrientation = true;
        _defaultCodePage = CodePage.UTF8;
        _unknownLetter = '^';
        _confidenceLevel = RecognitionConfidenceLevel.LEVEL3;
        _recognitionLanguages = EnumSet.of(RecognitionLanguage.English);
        _userPatternsDataFileName = null;
        _userLanguages = new UserRecognitionLangaugesSet();
        _isMicrModeEnabled = false;
        _micrLanguage = null;
        _micrPatternsDataFileName = null;
        _translationDictionaryName = "";
    }

    /**
     * The two language sets are copied (EnumSet.copyOf and clone), so changing them on either
     * object leaves the other alone. Every other field is assigned directly, including the search
     * region and MICR language references.
     */
    public RecognitionConfiguration(RecognitionConfiguration other)
    {
        _imageResolution = other._imageResolution;
        _imageProcessingOptions = other._imageProcessingOptions;
        _recognitionMode = other._recognitionMode;
        _findMode = other._findMode;
        _findTextCustomSearchRegion = other._findTextCustomSearchRegion;
        _barcodeTypes = other._barcodeTypes;
        _detectBarcodeOrientation = other._detectBarcodeOrientation;
        _defaultCodePage = other._defaultCodePage;
        _unknownLetter = other._unknownLetter;
        _confidenceLevel = other._confidenceLevel;
        _recognitionLanguages = EnumSet.copyOf(other._recognitionLanguages);
        _userPatternsDataFileName = other._userPatternsDataFileName;
        _userLanguages = (UserRecognitionLangaugesSet)other._userLanguages.clone();
        _isMicrModeEnabled = other._isMicrModeEnabled;
        _micrLanguage = other._micrLanguage;
        _micrPatternsDataFileName = other._micrPatternsDataFileName;
        _translationDictionaryName = other._translationDictionaryName;
    }

    public void setImageResolution(int imageResolution)
    {
        // Negative input is clamped to zero, e.g. -300 is stored as 0; zero and positive values
        // are kept as given.
        _imageResolution = imageResolution < 0 ? 0 : imageResolution;
    }

    public int getImageResolution()
    {
        return _imageResolution;
    }

    public void setImageProcessingOptions(int imageProcessingOptions)
    {
        // Bits outside the user mask are dropped without error, e.g. passing MICR_MODE |
        // DISABLE_DESKEW (257) stores 1.
        _imageProcessingOptions = imageProcessingOptions & ImageProcessingOptions.USER_FLAGS_MASK;
    }

    public int getImageProcessingOptions()
    {
        return _imageProcessingOptions;
    }

    /**
     * Adds MICR_MODE on top of the stored user flags while MICR mode is on, without changing the
     * field, e.g. stored 2 is returned as 258.
     */
    int getImageProcessingOptionsInternal()
    {
        int result = _imageProcessingOptions;
        if (_isMicrModeEnabled)
        {
            result |= ImageProcessingOptions.MICR_MODE;
        }
        return result;
    }

    public void setRecognitionMode(RecognitionMode mode)
    {
        _recognitionMode = mode;
    }

    public RecognitionMode getRecognitionMode()
    {
        return _recognitionMode;
    }

    public boolean getProhibitVerticalText()
    {
        // Reads only the PROHIBIT_VERTICAL_CJK_TEXT bit (128) of the stored options.
        return (_imageProcessingOptions & ImageProcessingOptions.PROHIBIT_VERTICAL_CJK_TEXT) != 0;
    }

    public void setProhibitVerticalText(boolean prohibitVerticalText)
    {
        // Sets or clears only that bit and leaves every other flag as it was, e.g. options 1
        // become 129 with true and return to 1 with false.
        if (prohibitVerticalText)
        {
            _imageProcessingOptions |= ImageProcessingOptions.PROHIBIT_VERTICAL_CJK_TEXT;
        }
        else
        {
            _imageProcessingOptions &= ~ImageProcessingOptions.PROHIBIT_VERTICAL_CJK_TEXT;
        }
    }

    public void setFindMultipleAreasMode(FindMultipleAreasMode findMode)
    {
        _findMode = findMode;
    }

    public FindMultipleAreasMode getFindMultipleAreasMode()
    {
        return _findMode;
    }

    public void setFindTextCustomSearchRegion(MocrImageRegion findTextCustomSearchRegion)
    {
        _findTextCustomSearchRegion = findTextCustomSearchRegion;
    }

    public MocrImageRegion getFindTextCustomSearchRegion()
    {
        return _findTextCustomSearchRegion;
    }

    public void setBarcodeTypes(int barcodeTypes)
    {
        // Stored as given without masking, so bits outside BarcodeType's constants are kept too.
        _barcodeTypes = barcodeTypes;
    }

    public int getBarcodeTypes()
    {
        return _barcodeTypes;
    }

    public void setDetectBarcodeOrientation(boolean detectBarcodeOrientation)
    {
        _detectBarcodeOrientation = detectBarcodeOrientation;
    }

    public boolean getDetectBarcodeOrientation()
    {
        return _detectBarcodeOrientation;
    }

    public void setDefaultCodePage(CodePage defaultCodePage)
    {
        // Rejecting null keeps a code page in the field at all times.
        if (defaultCodePage == null)
        {
            throw new NullPointerException("defaultCodePage is null.");
        }
        _defaultCodePage = defaultCodePage;
    }

    public CodePage getDefaultCodePage()
    {
        return _defaultCodePage;
    }

    public void setUnknownLetter(char unknownLetter)
    {
        _unknownLetter = unknownLetter;
    }

    public char getUnknownLetter()
    {
        return _unknownLetter;
    }

    public void setRecognitionConfidenceLevel(RecognitionConfidenceLevel confidenceLevel)
    {
        _confidenceLevel = confidenceLevel;
    }

    public RecognitionConfidenceLevel getRecognitionConfidenceLevel()
    {
        return _confidenceLevel;
    }

    public void setRecognitionLanguages(Set<RecognitionLanguage> recognitionLanguages)
    {
        if (recognitionLanguages == null)
        {
            throw new NullPointerException("recognitionLanguages is null.");
        }
        // Copying into an EnumSet detaches the stored set from the caller's. An empty argument
        // that is not itself an EnumSet makes EnumSet.copyOf throw IllegalArgumentException.
        _recognitionLanguages = EnumSet.copyOf(recognitionLanguages);
    }

    public Set<RecognitionLanguage> getRecognitionLanguages()
    {
        // Returns a fresh copy on each call, so changes the caller makes never reach this
        // configuration.
        return EnumSet.copyOf(_recognitionLanguages);
    }

    /**
     * Returns the live set, not a copy, so package callers must not modify it. In MICR mode it
     * returns a new empty set, so no regular language is used.
     */
    Set<RecognitionLanguage> getRecognitionLanguagesInternal()
    {
        if (_isMicrModeEnabled)
        {
            return EnumSet.noneOf(RecognitionLanguage.class);
        }
        return _recognitionLanguages;
    }

    public void setUserRecognitionLanguages(String userPatternsDataFileName, Collection<UserRecognitionLanguage> userLanguages)
        throws NullPointerException
    {
        if (userLanguages == null)
        {
            throw new NullPointerException("userLanguages is null.");
        }
        // The file name may be null only when the collection is empty; that call clears both the
        // user languages and the file name.
        if (userPatternsDataFileName == null && !userLanguages.isEmpty())
        {
            throw new NullPointerException("userPatternsDataFileName is null while userLanguages is not null.");
        }

        // The new set is built completely before either field is assigned. An exception from a
        // null element therefore leaves the previous user languages and file name in place.
        UserRecognitionLangaugesSet language = new UserRecognitionLangaugesSet();
        for (UserRecognitionLanguage curLanguage : userLanguages)
        {
            language.add(curLanguage.getLanguageId());
        }

        _userPatternsDataFileName = userPatternsDataFileName;
        _userLanguages = language;
    }

    public String getUserPatternsDataFileName()
    {
        return _userPatternsDataFileName;
    }

    public Collection<UserRecognitionLanguage> getUserRecognitionLanguages()
    {
        return _userLanguages.getUserRecognitionLanguageCollection();
    }

    public void enableMicrMode(String micrPatternsDataFileName, UserRecognitionLanguage micrLanguage)
        throws NullPointerException
    {
        // Both arguments are checked before any field changes, so a failed call leaves the MICR
        // state untouched.
        if (micrLanguage == null)
        {
            throw new NullPointerException("micrLanguage is null.");
        }
        if (micrPatternsDataFileName == null)
        {
            throw new NullPointerException("micrPatternsDataFileName is null.");
        }

        _isMicrModeEnabled = true;
        _micrLanguage = micrLanguage;
        _micrPatternsDataFileName = micrPatternsDataFileName;
    }

    /**
     * Clears the flag and the language but keeps the patterns file name, which the Internal
     * getters ignore once the flag is false.
     */
    public void disableMicrMode()
    {
        _isMicrModeEnabled = false;
        _micrLanguage = null;
    }

    public boolean isMicrModeEnabled()
    {
        return _isMicrModeEnabled;
    }

    public UserRecognitionLanguage getMicrLanguage()
    {
        return _micrLanguage;
    }

    public String getMicrPatternsDataFileName()
    {
        return _micrPatternsDataFileName;
    }

    /**
     * Returns the MICR patterns file in MICR mode, otherwise the user patterns file, which may be
     * null when no user languages were set.
     */
    String getUserPatternsDataFileNameInternal()
    {
        if (_isMicrModeEnabled)
        {
            return _micrPatternsDataFileName;
        }
        else
        {
            return _userPatternsDataFileName;
        }
    }

    /**
     * In MICR mode this builds a new one-element set from the MICR language id on every call;
     * otherwise it returns the stored set itself. The null check in enableMicrMode keeps
     * _micrLanguage non-null whenever the flag is true.
     */
    UserRecognitionLangaugesSet getUserRecognitionLanguagesInternal()
    {
        if (_isMicrModeEnabled)
        {
            UserRecognitionLangaugesSet micrLangauges = new UserRecognitionLangaugesSet();
            micrLangauges.add(_micrLanguage.getLanguageId());
            return micrLangauges;
        }
        return _userLanguages;
    }

    public String getTranslationDictionaryName()
    {
        return _translationDictionaryName;
    }

    public void setTranslationDictionaryName(String translationDictionaryName)
    {
        // Stored as given, null included.
        _translationDictionaryName = translationDictionaryName;
    }

}
