/*
 * Maps language codes to MITAVIK recognition languages. One static table, filled once at class
 * load, backs three lookups: the set for the device locale, the set for the LANGUAGE_SELECT
 * setting, and a check of whether a code has a table entry. Only getSelectedLanguages has a side
 * effect: it writes en to the setting when the stored value has no entry.
 */
package com.motorola.camera.detector;

import android.util.Log;

import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.motorola.camera.Util;
import com.motorola.camera.settings.SettingsManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MitavikLangHelper {
    private static final String TAG = MitavikLangHelper.class.getSimpleName();

    /**
     * Keys are normalized language codes as Locale.getLanguage returns them, so they match
     * Locale.getDefault().getLanguage(). Each value is a one-item immutable list.
     */
    private static Map<String, List<RecognitionLanguage>> LOCALE_LANGUAGES = new HashMap<>();

    static {
        LOCALE_LANGUAGES.put(new Locale("en").getLanguage(),
                Collections.singletonList(RecognitionLanguage.English));
        LOCALE_LANGUAGES.put(new Locale("pt").getLanguage(),
                Collections.singletonList(RecognitionLanguage.PortugueseBrazilian));
        LOCALE_LANGUAGES.put(new Locale("fr").getLanguage(),
                Collections.singletonList(RecognitionLanguage.French));
        LOCALE_LANGUAGES.put(new Locale("de").getLanguage(),
                Collections.singletonList(RecognitionLanguage.German));
        LOCALE_LANGUAGES.put(new Locale("it").getLanguage(),
                Collections.singletonList(RecognitionLanguage.Italian));
        LOCALE_LANGUAGES.put(new Locale("ru").getLanguage(),
                Collections.singletonList(RecognitionLanguage.Russian));
        LOCALE_LANGUAGES.put(new Locale("es").getLanguage(),
                Collections.singletonList(RecognitionLanguage.Spanish));
    }

    /**
     * English is always included, plus the locale's match: device language fr gives {English,
     * French}, and ja gives only {English}.
     */
    public static Set<RecognitionLanguage> getSupportedLanguages() {
        Set<RecognitionLanguage> enabledLanguages = new HashSet<>();
        enabledLanguages.add(RecognitionLanguage.English);

        String currLang = Locale.getDefault().getLanguage();
        if (Util.DEBUG) {
            Log.d(TAG, "Current language: " + currLang);
        }

        if (currLang != null && !currLang.isEmpty() && LOCALE_LANGUAGES.containsKey(currLang)) {
            enabledLanguages.addAll(LOCALE_LANGUAGES.get(currLang));
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Enabling Languages:" + enabledLanguages);
        }

        return enabledLanguages;
    }

    /**
     * Unlike getSupportedLanguages, a matching setting yields only that language, without English:
     * de gives {German}.
     */
    public static Set<RecognitionLanguage> getSelectedLanguages() {
        Set<RecognitionLanguage> enabledLanguages = new HashSet<>();

        String selectedLang =
                SettingsManager.get(SettingsManager.LANGUAGE_SELECT).getValue();

        if (Util.DEBUG) {
            Log.d(TAG, "Selected language: " + selectedLang);
        }

        if (selectedLang != null && !selectedLang.isEmpty() &&
                LOCALE_LANGUAGES.containsKey(selectedLang)) {
            enabledLanguages.addAll(LOCALE_LANGUAGES.get(selectedLang));
        } else {
            // Null, empty or unmapped values fall back to English, and the setting is overwritten
            // with en, so later calls take the mapped branch.
            enabledLanguages.add(RecognitionLanguage.English);
            SettingsManager.set(SettingsManager.LANGUAGE_SELECT, "en");
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Enabling Languages:" + enabledLanguages);
        }

        return enabledLanguages;
    }

    /**
     * True for null, empty, or a code absent from the table; en and the six other keys return
     * false.
     */
    public static boolean isLangUnsupported(String lang) {
        return lang == null ||
                lang.isEmpty() ||
                (!lang.equals(new Locale("en").getLanguage())
                        && !LOCALE_LANGUAGES.containsKey(lang));
    }
}
