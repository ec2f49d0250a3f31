/*
 * Turns hand-built business cards into tidbits with MitavikBCRResultParser.createTidbit. A card
 * becomes a Contact only when it has a name or company and at least one usable contact item;
 * otherwise the result is null.
 */
package com.motorola.camera.detector.results;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrBcrField;
import com.mitavik.mobile.ocr4.layout.MocrBcrFieldType;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;
import com.motorola.camera.detector.MocrBusinessCardExt;
import com.motorola.camera.detector.results.tidbit.Contact;
import com.motorola.camera.detector.results.tidbit.Tidbit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A read business card becomes a contact only with a name or company and usable contact info. */
@RunWith(RobolectricTestRunner.class)
public class MitavikBCRResultParserTest {

    @Test
    public void cardWithNameAndValidPhoneBecomesContact() {
        // The phone and fax both go into phoneNumbers in card order, and phoneTypes runs parallel
        // to them, labelling each one Work or Fax.
        Tidbit tidbit = MitavikBCRResultParser.createTidbit(card(
                field(MocrBcrFieldType.Name, "Jane Roe"),
                field(MocrBcrFieldType.Company, "ACME"),
                field(MocrBcrFieldType.Phone, "+1 650-253-0000"),
                field(MocrBcrFieldType.Fax, "+1 650-253-0001")));

        // The tidbit is tagged as coming from a business card, not a scanned code.
        assertEquals(Tidbit.SOURCE_BUSINESS_CARD, tidbit.mSource);
        Contact contact = (Contact) tidbit.mData;
        assertArrayEquals(new String[] {"Jane Roe"}, contact.names);
        assertEquals("ACME", contact.org);
        assertArrayEquals(new String[] {"+1 650-253-0000", "+1 650-253-0001"}, contact.phoneNumbers);
        assertArrayEquals(new String[] {"Work", "Fax"}, contact.phoneTypes);
    }

    /**
     * Here the address does not count as contact info, and a job title alone does not stand in for
     * a name or company.
     */
    @Test
    public void cardIsRejectedWithoutNameOrUsableContactInfo() {
        // The first phone does not validate and there is no email or web address.
        assertNull(MitavikBCRResultParser.createTidbit(card(
                field(MocrBcrFieldType.Name, "Jane Roe"),
                field(MocrBcrFieldType.Phone, "12"),
                field(MocrBcrFieldType.Address, "1 Main St"))));
        // Contact info but neither name nor company.
        assertNull(MitavikBCRResultParser.createTidbit(card(
                field(MocrBcrFieldType.Email, "jane@example.com"),
                field(MocrBcrFieldType.Job, "Engineer"))));
    }

    private static MocrBusinessCardExt card(MocrBcrField... fields) {
        return new MocrBusinessCardExt(new MocrBusinessCard(Arrays.asList(fields)));
    }

    /**
     * Every character is marked certain, and each field is a single line with a fixed 100×20 box,
     * so only the text and the type affect parsing.
     */
    private static MocrBcrField field(MocrBcrFieldType type, String text) {
        List<MocrCharacter> characters = new ArrayList<>();
        for (char c : text.toCharArray()) {
            characters.add(new MocrCharacter(c, false));
        }
        return new MocrBcrField(type, Arrays.asList(new MocrTextLine(characters, new Rect(0, 0, 100, 20))));
    }
}
