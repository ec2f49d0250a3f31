/*
 * Builds MocrBusinessCardExt objects from hand-made business card fields whose characters each
 * carry an uncertainty flag, merges one scan into another, and checks the merged field map. The
 * map is keyed by field type name plus an index, so repeated types such as two phones become
 * Phone0 and Phone1. merge returns whether anything changed, and mTimesMerged counts only the
 * merges that returned true.
 */
package com.motorola.camera.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrBcrField;
import com.mitavik.mobile.ocr4.layout.MocrBcrFieldType;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Business card scans of successive frames merge into one card. */
@RunWith(RobolectricTestRunner.class)
public class MocrBusinessCardExtTest {

    @Test
    public void scansMergeByFieldPreferringConfidentCharacters() {
        // "J0hn Doe" is uncertain at index 1 (the '0') and "John Dce" at index 6 (the 'c'). Taking
        // each position from the scan that is not flagged there gives "John Doe".
        MocrBusinessCardExt first = new MocrBusinessCardExt(new MocrBusinessCard(Arrays.asList(
                field(MocrBcrFieldType.Name, "J0hn Doe", 1),
                field(MocrBcrFieldType.Phone, "555-0100", -1),
                field(MocrBcrFieldType.Phone, "555-0199", -1),
                field(MocrBcrFieldType.Text, "ignored", -1))));
        MocrBusinessCardExt second = new MocrBusinessCardExt(new MocrBusinessCard(Arrays.asList(
                field(MocrBcrFieldType.Name, "John Dce", 6),
                field(MocrBcrFieldType.Email, "john@example.com", -1))));

        assertTrue(first.merge(second));

        Map<String, MocrBusinessCardExt.MocrBcrFieldExt> fields = first.getFieldMap();
        assertEquals("John Doe", fields.get("Name0").text);
        assertEquals("555-0100", fields.get("Phone0").text);
        assertEquals("555-0199", fields.get("Phone1").text);
        assertEquals("john@example.com", fields.get("Email0").text);
        // Four entries: Name0, Phone0, Phone1 and Email0. The Text field is not kept, and both
        // phones of the first scan survive under their own indices.
        assertEquals(4, fields.size());
        assertEquals(1, first.mTimesMerged);
    }

    @Test
    public void laterScanWithNothingNewDoesNotMerge() {
        MocrBusinessCardExt card = new MocrBusinessCardExt(new MocrBusinessCard(Arrays.asList(
                field(MocrBcrFieldType.Name, "John Doe", -1))));
        // Adding a Company field the card did not have counts as a merge.
        assertTrue(card.merge(new MocrBusinessCardExt(new MocrBusinessCard(Arrays.asList(
                field(MocrBcrFieldType.Company, "ACME", -1))))));

        // A scan that repeats a known field, and a null scan, both return false and leave the
        // merge count at 1.
        assertFalse(card.merge(new MocrBusinessCardExt(new MocrBusinessCard(Arrays.asList(
                field(MocrBcrFieldType.Name, "John Doe", -1))))));
        assertFalse(card.merge(null));
        assertEquals(1, card.mTimesMerged);
    }

    @Test
    public void paddedAndMultiLineFieldsKeepTheirFlagsOnTheirCharacters() {
        // The name is read with a leading space, which the card trims away; the address spans
        // two lines, the second with an uncertain '1'.
        MocrBusinessCardExt first = new MocrBusinessCardExt(new MocrBusinessCard(Arrays.asList(
                field(MocrBcrFieldType.Name, " J0hn Doe", 2),
                new MocrBcrField(MocrBcrFieldType.Address, Arrays.asList(
                        line("1 Main St", -1), line("Spr1ngfield", 3))))));
        // After trimming, the leading space disappears, so the flag set on index 2 of " J0hn Doe"
        // must follow the '0' to index 1. Otherwise the '0' would be kept and the name would not
        // be corrected.
        MocrBusinessCardExt second = new MocrBusinessCardExt(new MocrBusinessCard(Arrays.asList(
                field(MocrBcrFieldType.Name, "John Dce", 6),
                new MocrBcrField(MocrBcrFieldType.Address, Arrays.asList(
                        line("1 Main St", -1), line("Springfield", -1))))));

        assertTrue(first.merge(second));
        assertEquals("John Doe", first.getFieldMap().get("Name0").text);
        // Multi-line fields are joined with a newline, and the uncertain '1' in the second line is
        // replaced by the certain 'i' from the other scan.
        assertEquals("1 Main St\nSpringfield", first.getFieldMap().get("Address0").text);
    }

    /** A one-line field whose character at uncertainIndex (if not -1) is uncertain. */
    private static MocrBcrField field(MocrBcrFieldType type, String text, int uncertainIndex) {
        return new MocrBcrField(type, Arrays.asList(line(text, uncertainIndex)));
    }

    /**
     * One MocrCharacter per char, with only the character at uncertainIndex flagged (-1 flags
     * none). The line box is 10 pixels wide per character and 20 high, so "John Doe" gets an 80×20
     * rectangle.
     */
    private static MocrTextLine line(String text, int uncertainIndex) {
        List<MocrCharacter> characters = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            characters.add(new MocrCharacter(text.charAt(i), i == uncertainIndex));
        }
        return new MocrTextLine(characters, new Rect(0, 0, 10 * text.length(), 20));
    }
}
