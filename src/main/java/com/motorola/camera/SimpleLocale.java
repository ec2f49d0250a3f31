package com.motorola.camera;

import java.util.Locale;

/**
 * A very simple version of {@link java.util.Locale} class.
 */
public class SimpleLocale {

    private final static String SEP = "-";

    private String mLanguage;
    private String mCountry;

    /**
     * Get an empty instance of this class.
     */
    public SimpleLocale() {
        this("", "");
    }

    /**
     * Get an instance of this class with specified language and country.
     *
     * @param language language code
     * @param country country code
     */
    public SimpleLocale(String language, String country) {
        // Language is lowercased and country uppercased, so "EN"/"us" and "en"/"US" give equal
        // instances. The case mapping uses the root locale.
        mLanguage = (language == null) ? "" : language.toLowerCase(Locale.ROOT);
        mCountry = (country == null) ? "" : country.toUpperCase(Locale.ROOT);
    }

    /**
     * Get an instance of this class with specified language. The country
     * will be empty.
     * @param language language code
     */
    public SimpleLocale(String language) {
        this(language, "");
    }

    /**
     * Get an instance of this class with specified {@link java.util.Locale} instance
     * @param locale the {@link java.util.Locale} instance
     */
    public SimpleLocale(Locale locale) {
        // A null locale yields empty language and country, the same as the no-argument
        // constructor.
        if (locale == null) {
            mLanguage = "";
            mCountry = "";
        } else {
            mLanguage = locale.getLanguage().toLowerCase(Locale.getDefault());
            mCountry = locale.getCountry().toUpperCase(Locale.getDefault());
        }
    }

    /**
     * Get the language.
     * @return the language
     */
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Get the country.
     * @return the country
     */
    public String getCountry() {
        return mCountry;
    }

    /**
     * Returns a tag for this locale, using '-' as separator.
     * @return a language tag for this locale
     */
    public String toLanguageTag() {
        // The separator is always present, so a language-only instance gives "en-" and an empty
        // one gives "-".
        return mLanguage + SEP + mCountry;
    }

    /**
     * Returns a string made up of each piece of this locale (namely language
     * and country), {@param separator} delimited between each piece.
     * @param separator delimiter
     * @return a string contains language and country
     */
    public String toLanguageTag(String separator) {
        return mLanguage + separator + mCountry;
    }

    /**
     * Get default SimpleLocale instance {@see java.util.Locale#getDefault()}
     * @return the default instance
     */
    public static SimpleLocale getDefault() {
        // Goes through the two-string constructor so the default locale gets the same case
        // normalization as other instances.
        return new SimpleLocale(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
    }

    @Override
    public String toString() {
        return toLanguageTag();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof SimpleLocale) {
            if (this == obj) {
                return true;
            }
            SimpleLocale rhs = (SimpleLocale) obj;
            // Neither field can be null because every constructor substitutes "", so no null
            // checks are needed here or in hashCode.
            result = mLanguage.equals(rhs.mLanguage) && mCountry.equals(rhs.mCountry);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal instances always hash alike.
        return 31 * mLanguage.hashCode() + mCountry.hashCode();
    }
}
