/*
 * Tests that maker notes survive being written into a JPEG's EXIF and read back, using
 * PhotoMetadata to embed and reload them and MotMakerNotesParser to build and parse the raw block.
 * Each test makes a small blank JPEG and a three-entry big-endian maker-note block from scratch,
 * so the tests share no state. The notes are saved to bytes and reloaded into a fresh
 * PhotoMetadata before any check, so only what reached the file counts. Further tests copy the
 * metadata onto a second JPEG, re-encode little-endian entry-marker data in the parser's byte
 * order, and corrupt the block so that parse must throw.
 */
package com.motorola.camera.photometadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.motorola.camera.photometadata.MotMakerNotesParser.Tags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

/** The maker notes of a JPEG: written into its EXIF, found again and parsed by tag. */
@RunWith(RobolectricTestRunner.class)
public class MakerNotesTest {

    /**
     * Compresses a blank ARGB bitmap at quality 90 into a JPEG that has no maker notes; 64×48
     * serves as a main image and 16×12 as a thumbnail.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static byte[] makerNotes() throws IOException {
        // Each set call gives tag, type, count and the value's bytes; the block is built in
        // big-endian order.
        MotMakerNotesParser parser = new MotMakerNotesParser(ByteOrder.BIG_ENDIAN);
        parser.set(0x6490, 2, 2, new byte[] {'1', 0}); // TAG_ALTM_ATTEMPTED, ASCII
        // The seven bytes include the terminator, which is absent from the "IMX586" that is read
        // back.
        parser.set(0x665E, 2, 7, "IMX586\0".getBytes()); // TAG_CAL_SENSOR_NAME, out of line
        parser.set(0x6420, 3, 1, new byte[] {(byte) 0x80, 0x01}); // TAG_HDR_MERGE_STATUS, ushort
        return parser.buildRawOutput();
    }

    @Test
    public void makerNotesSavedWithTheJpegAreReadBackByTag() throws IOException {
        PhotoMetadata plain = new PhotoMetadata(new ByteArrayInputStream(jpeg(64, 48)));
        // A freshly compressed JPEG carries no maker notes, so any found after the save must have
        // come from the setter.
        assertFalse(plain.isMnPresent());
        plain.setMakernoteByteArray(makerNotes());
        // An ordinary EXIF attribute is set alongside the notes to check that both survive the
        // same save.
        plain.setAttribute("Orientation", "6");

        PhotoMetadata saved = new PhotoMetadata(
                new ByteArrayInputStream(plain.saveAttributesToByteArray()));
        assertTrue(saved.isMnPresent());
        assertEquals(6, saved.getAttributeInt("Orientation", 0));
        assertEquals(1, saved.getMnIntValue(Tags.TAG_ALTM_ATTEMPTED, -1));
        assertEquals("IMX586", saved.getMnStringValue(Tags.TAG_CAL_SENSOR_NAME, "NS"));
        assertEquals(0x8001, saved.getMnLongValue(Tags.TAG_HDR_MERGE_STATUS, -1));
        // TAG_LUX was never set, so the int getter returns its default and the string getter
        // without a default returns null.
        assertEquals(-1, saved.getMnIntValue(Tags.TAG_LUX, -1));
        assertNull(saved.getMnStringValue(Tags.TAG_LUX));
    }

    @Test
    public void copiedMetadataCarriesExifThumbnailAndMakerNotesToAnotherJpeg() throws IOException {
        PhotoMetadata source = new PhotoMetadata(new ByteArrayInputStream(jpeg(64, 48)));
        source.setMakernoteByteArray(makerNotes());
        source.setAttribute("Make", "motorola");
        byte[] thumbnail = jpeg(16, 12);
        source.setThumbnailBytes(thumbnail);
        // Reloading from the saved bytes means the copy below reads the notes and thumbnail from
        // an actual file.
        source = new PhotoMetadata(new ByteArrayInputStream(source.saveAttributesToByteArray()));

        PhotoMetadata reencoded = new PhotoMetadata(new ByteArrayInputStream(jpeg(64, 48)));
        // The target is a different, freshly compressed JPEG, so the thumbnail and notes can reach
        // it only through the copy.
        reencoded.copyPhotoMetadata(source);
        PhotoMetadata result = new PhotoMetadata(
                new ByteArrayInputStream(reencoded.saveAttributesToByteArray()));
        assertArrayEquals(thumbnail, result.getThumbnail());
        assertEquals("IMX586", result.getMnStringValue(Tags.TAG_CAL_SENSOR_NAME, "NS"));
    }

    @Test
    public void entryMarkerDataIsReencodedInTheParsersByteOrder() throws IOException {
        // 'E','M', tag 0x6430 (little-endian), type 4 (uint32), count 1, value 0x01020304
        byte[] entry = {'E', 'M', 0x30, 0x64, 4, 1, 0, 4, 3, 2, 1};
        MotMakerNotesParser bigEndian = new MotMakerNotesParser(ByteOrder.BIG_ENDIAN);
        bigEndian.addEntryMarkerData(entry);
        // The four little-endian bytes 04 03 02 01 are read as 0x01020304, and get returns it in
        // decimal as "16909060".
        assertEquals(String.valueOf(0x01020304), bigEndian.get(Tags.TAG_HDR_LUX_INDEX));

        MotMakerNotesParser reparsed = new MotMakerNotesParser(ByteOrder.BIG_ENDIAN);
        // Parsing the built output in a new parser shows that the stored bytes were rewritten in
        // big-endian order, not kept as given.
        reparsed.parse(bigEndian.buildRawOutput());
        assertEquals(String.valueOf(0x01020304), reparsed.get(Tags.TAG_HDR_LUX_INDEX));
    }

    @Test
    public void parseRejectsAForeignSignatureAndOffsetsPastTheBlock() throws IOException {
        byte[] raw = makerNotes();
        byte[] foreign = raw.clone();
        // Changing the first byte breaks the signature at the start of the block.
        foreign[0] = 'X';
        try {
            new MotMakerNotesParser(ByteOrder.BIG_ENDIAN).parse(foreign);
            fail("foreign signature parsed");
        } catch (IOException expected) {
        }

        // Entries are sorted by tag: 0x6420, 0x6490, then 0x665E whose 7 bytes lie out of line.
        byte[] badOffset = raw.clone();
        // 10 + 2 × 12 + 8 = 42: past the first 10 bytes and the first two 12-byte entries, then 8
        // bytes into the third, after its tag, type and count.
        int offsetSlot = 10 + 2 * 12 + 8;
        // In big-endian order this is the offset's high byte, so the offset becomes at least
        // 0x7F000000, far past the end of the block.
        badOffset[offsetSlot] = 0x7F;
        try {
            new MotMakerNotesParser(ByteOrder.BIG_ENDIAN).parse(badOffset);
            fail("offset past the block parsed");
        } catch (IOException expected) {
        }
    }
}
