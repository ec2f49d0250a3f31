package com.motorola.camera.makernotes;

import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.photometadata.MotMakerNotesParser;
import com.motorola.camera.photometadata.MotMakerNotesParser.Tags;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * This class is the entry point and has all the necessary APIs to access
 * EXIF information from jpeg data.  Map holding all tags defined in
 * {@link MotMakerNotesParser.Tags Tags} is filled. Once tags are retrieved,
 * parsed data may be retrieved a number of ways.
 * - Raw as {@link MotMakerNotesParser.Tags Tags} as {@link #getTag getTag()}
 * - return int, String and Other Types individual fields as
 *   {@link #getMnIntValue getMnIntValue()},
 *   {@link #getMnStringValue getMnStringValue()}
 *   {@link #getMnDoubleValue getMnDoubleValue()}
 *   {@link #getMnLongValue getMnLongValue()}
 */
public class MakerNotes {
    private String TAG = MakerNotes.class.getSimpleName();

    private static final int EXIF_MARKER = 0xE1;
    private static final int SOI_MARKER = 0xD8;
    /**
     * High and low bytes of the MakerNote tag 0x927C, matched one after the other in big-endian
     * order.
     */
    private static final int MAKERNOTE_TAG_START = 0x92;
    private static final int MAKERNOTE_TAG_END = 0x7c;
    private static final int MAKERNOTE_TAG_COUNT = 0x7;
    private static final int MAX_FACES = 5;
    private static final Pattern STRING_PATTERN = Pattern.compile("^[a-zA-Z0-9\\-_.]*");

    // This is the offset required to reach proper starting bytes of
    // MakerNote tag. It is specific to MotMakerNotes implementation
    private static final int BASE_OFFSET = 12;

    private MotMakerNotesParser mParser = new MotMakerNotesParser(ByteOrder.BIG_ENDIAN);

    /**
     * Read and parse EXIF tags within jpegData
     *
     * @param jpegData Byte Array of jpeg data to extract EXIF
     *
     * @return True if the SOI and Exif markers were found, the maker
     * notes length fits the Exif size and the maker notes lie within jpegData
     */
    public boolean processJpegForMakerNotes(byte[] jpegData) {
        // Bytes are read one at a time. The && chains below short-circuit, so the first mismatch
        // stops reading.
        ByteArrayInputStream is = new ByteArrayInputStream(jpegData);
        boolean parseStatus = true;

        long mnParseStart = System.nanoTime();
        // Check for the Start Of Image marker and exif marker. If not
        // present, don't parse and exit
        if ((is.read() == 0xFF)
                && (is.read() == SOI_MARKER)
                && (is.read() == 0xFF)
                && (is.read() == EXIF_MARKER)) {
            // Two-byte big-endian APP1 length. For example, 0x01 0x2C gives 300.
            int exifSize = (is.read() << 8) | is.read();
            int makerNotesStart = 0;
            int makerNotesLen = 0;
            int i;
            int tagCount;
            int prevByte = -1;

            if (Util.VERBOSE) Log.v(TAG, "ExifSize: " + exifSize);

            // Search for the MakerNote tag from the beginning of the APP1
            // entry. 0x927c is the tag for look for
            for (i = BASE_OFFSET; i < exifSize; i++) {
                int curByte = is.read();
                if ((prevByte == MAKERNOTE_TAG_START)
                    && (curByte == MAKERNOTE_TAG_END)) {
                    // Get tag count (2 bytes)
                    tagCount = (is.read() << 8 ) | is.read();

                    // Get ( always assume Type is BYTE (7) ) tag length
                    // (4 bytes)
                    makerNotesLen =
                            (is.read() << 24)
                            | (is.read() << 16)
                            | (is.read() << 8)
                            | is.read();

                    // Extract offset at which MakerNote fields start (4 bytes)
                    makerNotesStart =
                            (is.read() << 24)
                            | (is.read() << 16)
                            | (is.read() << 8)
                            | is.read();

                    if (Util.VERBOSE) Log.v(TAG, "Maker notes tag found");

                    // A tag count other than 7 is only logged. Parsing still goes on with the
                    // length and offset read above.
                    if ((tagCount != MAKERNOTE_TAG_COUNT) && Util.VERBOSE) {
                        Log.v(TAG, "Maker notes tag count: " + tagCount);
                    }
                    break;
                }
                prevByte = curByte;
            }

            // The sum is done in long so a large offset plus length cannot wrap around and pass
            // the check. If the tag was never found, both values stay 0, the check passes and an
            // empty array is parsed.
            if (makerNotesLen < 0 || makerNotesLen > exifSize
                    || makerNotesStart < 0
                    || (long) BASE_OFFSET + makerNotesStart + makerNotesLen
                            > jpegData.length) {
                return false;
            }
            parseStatus = true;

            // Offset is calculated from the beginning of the APP1 field,
            // so we must skip the base offset to find the starting position
            // for Maker Notes fields
            int mnStart = BASE_OFFSET + makerNotesStart;
            byte[] mnBytes = Arrays.copyOfRange(jpegData,
                                                mnStart,
                                                mnStart + makerNotesLen);

            // A parse failure is only logged. The method still returns true, and tags that were
            // not filled read as whatever the parser holds.
            try {
                mParser.parse(mnBytes);
            } catch (IOException e) {
                Log.e(TAG, "Parsing exception", e);
            }
            if (Util.DEBUG) {
                Log.d(TAG, "EXIF/MakerNotes parsing dur: " +
                        (System.nanoTime() - mnParseStart) / 1000000.0f +
                        " ms");
            }
        } else {
            if (Util.DEBUG) Log.e(TAG, "SOI or Exif Marker missing");
            parseStatus = false;
        }
        return parseStatus;
    }

    /**
     * @param t The Tag to retrieve value for
     * @return Value String at Given Tag
     */
    public String getTag(Tags t) {
        return mParser.get(t);
    }

    /**
     * This method is a utility method to convert retrieved maker note
     * de-serialized value into Integer
     *
     * @param notes The MakerNotes object EXIF was parsed in
     * @param tag Tag to retrieve
     * @return Integer value or the defaultValue passed in if couldn't be parsed
     */
    public static int getMnIntValue(MakerNotes notes, Tags tag,
            int defaultValue) {
        int retVal;
        try {
            // parseInt(null) also throws NumberFormatException, so a missing tag yields
            // defaultValue.
            retVal = Integer.parseInt(notes.getTag(tag));
        } catch (NumberFormatException e) {
            retVal = defaultValue;
        }
        return retVal;
    }

    /**
     * This method is a utility method to convert retrieved maker note
     * de-serialized value into Long
     *
     * @param notes The MakerNotes object EXIF was parsed in
     * @param tag Tag to retrieve
     * @return Long value or the defaultVale passed in if couldn't be parsed
     */
    public static long getMnLongValue(
            MakerNotes notes, Tags tag, long defaultValue) {
        long retVal;
        try {
            // parseLong(null) throws NumberFormatException as well, so a missing tag yields
            // defaultValue.
            retVal = Long.parseLong(notes.getTag(tag));
        } catch (NumberFormatException e) {
            retVal = defaultValue;
        }
        return retVal;
    }

    /**
     * This method is a utility method to return retrieved maker note
     * de-serialized value as String
     *
     * @param notes The MakerNotes object EXIF was parsed in
     * @param tag Tag to retrieve
     * @return String value or defaultValue if no tag was
     * found or if the value doesn't match the regex
     * "^[a-zA-Z0-9\\-_.]*"
     */
    public static String getMnStringValue(
            MakerNotes notes, Tags tag, String defaultValue) {
        String tagValue = notes.getTag(tag);
        // matches() needs the whole value to fit the character set. A value with spaces or other
        // symbols returns defaultValue.
        return (tagValue != null && STRING_PATTERN.matcher(tagValue).matches())
                ? tagValue
                : defaultValue;
    }

    /**
     * This method is a utility method to convert retrieved maker note
     * de-serialized value into date string
     *
     * @param notes The MakerNotes object EXIF was parsed in
     * @param tag The tag to retrieve
     * @param inPattern The date pattern of the tag value
     * @param defaultValue Value returned if the tag is missing or can't be parsed
     * @return The tag value re-formatted with inPattern or the passed in default
     * value if couldn't parse
     */
    public static String getMnDateValue(MakerNotes notes, Tags tag,
            String inPattern, String defaultValue) {
        String tagValue = notes.getTag(tag);
        String formattedDateStr = null;
        if (tagValue == null) {
            return defaultValue;
        }

        try {
            DateFormat in = new SimpleDateFormat(inPattern);
            // Strict parsing rejects out-of-range fields, such as a month of 13, instead of
            // rolling them into the next year.
            in.setLenient(false);

            DateFormat out = new SimpleDateFormat(inPattern);
            formattedDateStr = out.format(in.parse(tagValue));
        } catch (ParseException e) {
            formattedDateStr = defaultValue;
        }
        return formattedDateStr;
    }


    /**
     * This method is a utility method to convert retrieved maker note
     * de-serialized value into Double
     *
     * @param notes The MakerNotes object EXIF was parsed in
     * @param tag Tag to retrieve
     * @param decAccuracy Decimal place accuracy.  0 means round to whole number
     * @return Double value or the defaultVale passed in if couldn't be parsed
     */
    public static double getMnDoubleValue(MakerNotes notes,
            Tags tag, double defaultValue, int decAccuracy) {

        double retVal = defaultValue;
        double pow = 10;
        try {
            // Double.valueOf(null) throws NullPointerException rather than NumberFormatException,
            // hence the second catch.
            retVal = Double.valueOf(notes.getTag(tag));
            pow = Math.pow(pow, decAccuracy);
            // With decAccuracy 2, pow is 100: 3.14159 becomes round(314.159) = 314, then 3.14. On
            // a parse failure defaultValue is returned unrounded.
            retVal = Math.round(retVal * pow) / pow;
        } catch (NumberFormatException e) {
            // ignore - value will default anyway
        } catch (NullPointerException e) {
            // ignore - value will default anyway
        }
        return retVal;
    }
}
