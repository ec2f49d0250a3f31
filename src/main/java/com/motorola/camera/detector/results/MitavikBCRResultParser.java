package com.motorola.camera.detector.results;

import android.os.SystemClock;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.AlwaysAwareData;
import com.motorola.camera.detector.MocrBusinessCardExt;
import com.motorola.camera.detector.results.tidbit.Contact;
import com.motorola.camera.detector.results.tidbit.Tidbit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a contact tidbit from a business card result, or returns null when the card lacks a name
 * or company or lacks usable contact info.
 */
public class MitavikBCRResultParser {

    private static final String TAG = MitavikBCRResultParser.class.getSimpleName();

    /**
     * The regions we support BCR results in. In the off-chance that the
     * result cannot be validated against the current locale, we will validate the number against
     * each region in this list until a match is found. If no matches are found the number will be
     * rejected.
     */
    private final static String[] VALID_REGIONS = new String[] {
        "BR", "US", "GB", "ES", "IN", "CA", "DE", "AU", "FR",
    };

    private MitavikBCRResultParser() {}

    public static Tidbit createTidbit(MocrBusinessCardExt result) {
        return parseResult(result);
    }

    /**
     * Entry point for the BCR result parser.
     */
    private static Tidbit parseResult(MocrBusinessCardExt result) {
        if (Util.VERBOSE) {
            Log.v(TAG, "Decoded bCard text: \n === BEGIN === \n " + result.toString()
                    + "\n === END ===");
        }

        Contact card = new Contact();

        List<String> phones = new ArrayList<String>();
        List<String> phoneTypes = new ArrayList<String>();
        List<String> addresses = new ArrayList<String>();
        List<String> urls = new ArrayList<String>();
        List<String> emails = new ArrayList<String>();
        List<String> emailTypes = new ArrayList<String>();
        List<String> names = new ArrayList<String>();

        // Fields are handled in input order. Repeated Company or Job fields overwrite each other,
        // so the last one wins.
        for (MocrBusinessCardExt.MocrBcrFieldExt fld : result.getFields()) {
            switch (fld.type) {
                case Phone:
                    phones.add(fld.text);
                    // phones and phoneTypes are always appended together, so index i of one
                    // describes index i of the other. The same holds for emails and emailTypes.
                    phoneTypes.add("Work");
                    break;
                case Fax:
                    phones.add(fld.text);
                    phoneTypes.add("Fax");
                    break;
                case Mobile:
                    phones.add(fld.text);
                    phoneTypes.add("Mobile");
                    break;
                case Email:
                    emails.add(fld.text);
                    emailTypes.add("Work");
                    break;
                case Web:
                    urls.add(fld.text);
                    break;
                case Address:
                    addresses.add(fld.text);
                    break;
                case Name:
                    names.add(fld.text);
                    break;
                case Company:
                    card.org = fld.text;
                    break;
                case Job:
                    card.title = fld.text;
                    break;
                default:
                    // Not used
                    break;
            }
        }

        // Arrays are set only when non-empty, so Contact fields stay unset rather than becoming
        // empty arrays.
        if (!phones.isEmpty()) {
            card.phoneNumbers = phones.toArray(new String[phones.size()]);
            card.phoneTypes = phoneTypes.toArray(new String[phoneTypes.size()]);
        }

        if (!emails.isEmpty()) {
            card.emails = emails.toArray(new String[emails.size()]);
            card.emailTypes = emailTypes.toArray(new String[emailTypes.size()]);
        }

        if (!urls.isEmpty()) {
            card.urls = urls.toArray(new String[urls.size()]);
        }

        if (!addresses.isEmpty()) {
            card.addresses = addresses.toArray(new String[addresses.size()]);
        }

        if (!names.isEmpty()) {
            card.names = names.toArray(new String[names.size()]);
        }

        boolean isValidContact = false;
        boolean nameCheck = false;
        boolean contactCheck = false;

        /* If we have either name or company, then we consider this a valid card. */
        nameCheck = (!names.isEmpty() || (card.org != null && !card.org.isEmpty()));

        /*
         * If we have any contact info we consider this a valid card. Phone numbers only count
         * if the first one validates.
         */
        contactCheck = ((!phones.isEmpty() && validatePhone(phones.iterator().next()))
                || !emails.isEmpty() || !urls.isEmpty());

        // Both checks must pass. A card with a name and only a phone that fails validation is
        // rejected. Address alone never counts as contact info.
        isValidContact = nameCheck && contactCheck;

        Tidbit tidbit = null;

        if (isValidContact) {
            // This cannot be null, because nameCheck guarantees either a name or a non-empty org.
            String conf = names.isEmpty() ? card.org : names.get(0);
            tidbit = new Tidbit(conf.length());
            tidbit.mData = card;
            tidbit.mSource = 1;
            tidbit.mAlwaysAwareData.setType(AlwaysAwareData.OBJECT_SOURCE.BUSINESS_CARD,
                    AlwaysAwareData.OBJECT_CONTENT.CONTACT);
            if (Util.DEBUG) {
                Log.d(TAG, "Contact: " + card);
            }
        }

        return tidbit;
    }

    /**
     * The BCR SDK has no way to validate strings are phone numbers or not. It assumes they are
     * valid. We check the strings here using the
     * {@link com.google.i18n.phonenumbers.PhoneNumberUtil}.
     *
     * @param number the number string returned from the BCR SDK.
     * @return true if the phone number is a valid.
     */
    public static boolean validatePhone(String number) {
        // Holds the result of the last region tried, so after the loop it is true only if some
        // region validated the number.
        boolean isValid = false;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Only read under DEBUG, so 0 is never used in a timing.
        long startTime = Util.DEBUG ? SystemClock.elapsedRealtime() : 0;

        // First check against any country code
        if (number.trim().charAt(0) == '+') {
            if (Util.DEBUG) {
                Log.d(TAG, "Validating against country code.");
            }
            // With a null default region, the parser accepts only numbers in international form,
            // so this branch relies on the leading '+'.
            try {
                return phoneUtil.isValidNumber(phoneUtil.parse(number,
                        null));
            } catch (NumberParseException e) {
                return false;
            }
        } else {
            // Then check against the current locale
            try {
                // The device region is tried before the fixed list, so local formats validate
                // without extra parsing.
                String currentLocale = Locale.getDefault().getCountry();
                if (Util.DEBUG) {
                    Log.d(TAG, "Validating current locale: " + currentLocale);
                }
                isValid = phoneUtil.isValidNumber(phoneUtil.parse(number,
                        currentLocale));

                if (isValid) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Number: " + number +
                                " Validated for locale: " + currentLocale + "time taken: " +
                                (SystemClock.elapsedRealtime() - startTime));
                    }
                    return true;
                }
            } catch (NumberParseException e) {
            }

            // Now check against the list we care about
            for (String locale : VALID_REGIONS) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Validating locale: " + locale);
                }

                // A parse failure for one region moves on to the next. The number is rejected only
                // after every region fails.
                try {
                    isValid = phoneUtil.isValidNumber(phoneUtil.parse(number,
                            locale));

                    if (isValid) {
                        if (Util.DEBUG) {
                            Log.d(TAG, "Number: " + number +
                                    " Validated for locale: " + locale + "time taken: " +
                                    (SystemClock.elapsedRealtime() - startTime));
                        }
                        // Stops at the first matching region, leaving isValid true.
                        break;
                    }
                } catch (NumberParseException e) {
                    continue;
                }
            }
        }

        if (Util.DEBUG && !isValid) {
            Log.d(TAG, "Validation failed, time taken: " +
                    (SystemClock.elapsedRealtime() - startTime));

        }

        return isValid;
    }

}
