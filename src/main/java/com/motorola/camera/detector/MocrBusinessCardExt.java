package com.motorola.camera.detector;

import android.graphics.Rect;
import android.util.Log;

import com.mitavik.mobile.ocr4.layout.MocrBcrField;
import com.mitavik.mobile.ocr4.layout.MocrBcrFieldType;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;
import com.motorola.camera.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for {@link MocrBusinessCard} fields.
 */
public class MocrBusinessCardExt {

    public static final String TAG = MocrBusinessCardExt.class.getSimpleName();

    private static final EnumSet<MocrBcrFieldType> MULTIPLE_FIELDS = EnumSet.of(MocrBcrFieldType.Email, MocrBcrFieldType.Mobile, MocrBcrFieldType.Fax, MocrBcrFieldType.Phone, MocrBcrFieldType.Address, MocrBcrFieldType.Web);

    /**
     * Insertion order is kept, so getFields() and toString() list fields in the order they were
     * imported or merged.
     */
    private Map<String, MocrBcrFieldExt> mFields = new LinkedHashMap<>();
    /**
     * Rects that match the location of Bcr card fields in the source image.
     */
    private List<Rect> mFieldRects = new ArrayList<>();

    /**
     * Number of times merge has been called successfully.
     */
    public int mTimesMerged;

    /**
     * Create business card from {@link MocrBusinessCard}. Plain text fields are skipped.
     * @param card
     */
    public MocrBusinessCardExt(MocrBusinessCard card) {
        // Plain Text fields are skipped, so the card only holds typed fields such as phone, email
        // or address.
        for (MocrBcrField field : card.getBcrFields()) {
            if (field.getType() == MocrBcrFieldType.Text) {
                continue;
            }
            importField(field);
        }
    }

    /**
     * Parse and add a field to this business card.
     * @param field
     */
    public void importField(MocrBcrField field) {
        MocrBcrFieldExt fieldsExt = new MocrBcrFieldExt();
        fieldsExt.type = field.getType();
        fieldsExt.text = field.getText().trim(); // remove spaces at beginning and end
        // One confidence flag per character of the trimmed text. mergeFields reads confidence[i]
        // together with text.charAt(i), so the two must stay index-aligned.
        fieldsExt.confidence = new boolean[fieldsExt.text.length()];

        // Characters before the trimmed text are skipped, so index 0 is its first character.
        int i = -field.getText().indexOf(fieldsExt.text);
        for (MocrTextLine line : field.getTextLines()){
            // Every text line's rect is kept, even for a field that a later field of the same key
            // replaces in mFields.
            mFieldRects.add(line.getRect());
            for (MocrCharacter character : line.getCharacters()){
                if (i >= 0 && i < fieldsExt.confidence.length) {
                    fieldsExt.confidence[i] = !character.isUncertain();
                }
                i++;
            }
            i++; // line separator in the text
        }

        // Some BCR fields may have multiple instances of the same type.
        if (MULTIPLE_FIELDS.contains(fieldsExt.type)) {
            // A repeated multi-instance type gets the next free ordinal, so a second Phone becomes
            // "Phone1" beside "Phone0". Other types keep ordinal 0, so a later one overwrites the
            // earlier under the same key.
            while (mFields.containsKey(fieldsExt.getKey())) {
                ++fieldsExt.ordinal;
            }
        }

        mFields.put(fieldsExt.getKey(), fieldsExt);
    }

    /**
     * Get a list of the fields on this {@link MocrBusinessCardExt}.
     * @return
     */
    public List<MocrBcrFieldExt> getFields() {
        return new ArrayList<>(mFields.values());
    }

    /**
     * Get a map of the fields on this {@link MocrBusinessCardExt}.
     * @return
     */
    public Map<String, MocrBcrFieldExt> getFieldMap() {
        // This is the live map, not a copy. merge() removes matched entries from the other card's
        // map through it.
        return mFields;
    }

    /**
     * Get the {@link MocrTextLine} rects for this card. Can be used to highlight the matching part
     * of the source image.
     * @return
     */
    public List<Rect> getRects() {
        return mFieldRects;
    }

    /**
     * Merge a scanned business card with this business card. Matching fields are merged with
     * preference given to higher confidence characters. If this card has already been merged and
     * there are no new fields to add to the result, then the merge will fail.
     * @param other
     * @return
     */
    public boolean merge(MocrBusinessCardExt other) {
        // Returns false without touching mTimesMerged or the rects.
        if (other == null || other.getFields().isEmpty()){
            return false;
        }

        Map<String, MocrBcrFieldExt> otherFields = other.getFieldMap();
        for (Map.Entry<String, MocrBcrFieldExt> entry : mFields.entrySet()) {
            if (otherFields.containsKey(entry.getKey())) {
                // Replacing the value of an existing key is not a structural change, so iterating
                // entrySet() while calling put here does not throw
                // ConcurrentModificationException.
                mFields.put(entry.getKey(), mergeFields(entry.getValue(), otherFields.get(entry.getKey())));
                // Matched fields are consumed, so only the other card's new keys remain for putAll
                // below.
                otherFields.remove(entry.getKey());
            }
        }

        // The first merge succeeds even with nothing new. Later ones fail when nothing new is
        // left, though matched fields above have already been merged into this card. The other
        // card's rects are not added in that case.
        if (otherFields.isEmpty() && mTimesMerged > 0) {
            return false;
        }

        mFields.putAll(otherFields);
        mFieldRects.addAll(other.getRects());
        ++mTimesMerged;

        return true;
    }

    /**
     * Merges two fields with the same key. Fields of equal length are combined character by
     * character, preferring the confident character. If the fields differ in length, the one with
     * the higher ratio of confident characters is taken.
     * @param fieldA
     * @param fieldB
     * @return
     */
    private MocrBcrFieldExt mergeFields(MocrBcrFieldExt fieldA, MocrBcrFieldExt fieldB) {
        // Empty or missing text on one side yields the other field unchanged.
        if (fieldA == null || fieldA.text == null || fieldA.text.isEmpty()) {
            return fieldB;
        }
        if (fieldB == null || fieldB.text == null || fieldB.text.isEmpty()) {
            return fieldA;
        }

        MocrBcrFieldExt value;

        // lengths differ, take the one with higher confidence.
        if (fieldA.text.length() != fieldB.text.length()) {
            int countA = 0;
            for (boolean b : fieldA.confidence) {
                countA += b ? 1 : 0;
            }
            int countB = 0;
            for (boolean b : fieldB.confidence) {
                countB += b ? 1 : 0;
            }

            // Lengths are non-zero here, because both texts are non-empty and confidence is sized
            // to the text. For example, 3 of 4 gives 0.75.
            float ratioA = countA / (float) fieldA.confidence.length;
            float ratioB = countB / (float) fieldB.confidence.length;

            // Ties go to fieldB. For example, "ACME" at 3/4 and "ACME Inc" at 6/8 are both 0.75,
            // so fieldB wins.
            value = ratioA > ratioB ? fieldA : fieldB;

            if (Util.DEBUG) {
                Log.d(TAG, fieldA.getKey() + " [" + fieldA.text.replace("\n", " ") + "]" + ", " + fieldB.getKey() + "[" + fieldB.text.replace("\n", " ") + "]=>[" + value.text + "]");
            }
        } else if (fieldA.text.equals(fieldB.text)) { // Exact match
            value = fieldA;
        } else {
            char[] newChars = new char[fieldA.text.length()];
            boolean[] newConfidence = new boolean[fieldA.text.length()];
            for (int i = 0; i < fieldA.text.length(); i++) {
                // Where exactly one side is confident, its character wins and becomes confident.
                // Otherwise A's character and flag are kept. For example, A "J0hn" with '0'
                // uncertain plus B "John" with 'o' confident gives "John".
                if (fieldA.confidence[i] != fieldB.confidence[i]) {
                    newConfidence[i] = true;
                    newChars[i] = fieldA.confidence[i] ? fieldA.text.charAt(i) : fieldB.text.charAt(i);
                } else {
                    newConfidence[i] = fieldA.confidence[i];
                    newChars[i] = fieldA.text.charAt(i);
                }
            }
            value = new MocrBcrFieldExt();
            value.text = new String(newChars);
            value.confidence = newConfidence;
            value.type = fieldA.type;

            if (Util.DEBUG) {
                Log.d(TAG, fieldA.getKey() + " [" + fieldA.text.replace("\n", " ") + "]" + ", " + fieldB.getKey() + "[" + fieldB.text.replace("\n", " ") + "]=>[" + value.text + "]");
            }
        }

        return value;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (MocrBcrFieldExt value : mFields.values()) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(value.type);
            builder.append(": ");
            builder.append(value.text);
        }
        return builder.toString();
    }

    public static class MocrBcrFieldExt {
        /**
         * Type of BCR Field parsed.
         */
        public MocrBcrFieldType type;
        /**
         * Value of field.
         */
        public String text;
        public boolean[] confidence;
        public int ordinal=0;

        public String getKey(){
            // The map key is the type name followed by the ordinal, such as "Email0" or "Email1".
            return type.name()+ordinal;
        }
    }
}
