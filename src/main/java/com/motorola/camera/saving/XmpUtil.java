/*
 * Edits the marker segments of a JPEG stream and writes the stream back out. Each public method
 * takes the same path: parse reads SOI, then each segment into a Section until SOS or EOI, and
 * keeps the rest of the stream as one raw block; the method edits the list; write emits SOI, each
 * section with its length rebuilt, then that block unchanged. When writing XMP, the main packet is
 * tied to its extended packet by an MD5 GUID stored in the main packet, and the extended packet is
 * split into chunks that reading puts back together by offset. All methods are static and share no
 * state between calls.
 */
package com.motorola.camera.saving;

import android.util.Log;

import com.adobe.xmp.XMPConst;
import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;
import com.motorola.camera.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes the APPn segments of a JPEG stream: the XMP packet (with its extended packet,
 * split over as many segments as it needs), other application segments, and their removal.
 */
public final class XmpUtil {
    private static final String TAG = "XmpUtil";

    /**
     * Each marker byte follows a 0xFF prefix; APP0 to APP15 (0xE0 to 0xEF) are used as one
     * inclusive range when stripping and adding segments.
     */
    private static final int MARKER_PREFIX = 0xFF;
    private static final int MARKER_SOI = 0xD8;
    private static final int MARKER_SOS = 0xDA;
    private static final int MARKER_EOI = 0xD9;
    private static final int MARKER_APP0 = 0xE0;
    private static final int MARKER_APP1 = 0xE1;
    private static final int MARKER_APP15 = 0xEF;

    private static final byte[] XMP_HEADER =
            "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] XMP_EXTENSION_HEADER =
            "http://ns.adobe.com/xmp/extension/\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};
    private static final String HAS_EXTENDED_XMP = "HasExtendedXMP";
    /**
     * Equals the length of md5Hex output: a 16-byte digest gives two hex digits per byte.
     */
    private static final int GUID_LENGTH = 32;
    // A segment's length field counts itself, so at most 65533 bytes of data fit in one.
    private static final int MAX_SEGMENT_DATA = 0xFFFF - 2;
    // GUID, full length and offset follow the extension header in every extended segment.
    private static final int MAX_EXTENSION_CHUNK =
            MAX_SEGMENT_DATA - XMP_EXTENSION_HEADER.length - GUID_LENGTH - 4 - 4;

    private XmpUtil() {
    }

    /** A segment before the scan: its marker and its data, without the length field. */
    private static class Section {
        /**
         * mData excludes the marker and the length field, and write rebuilds the length from
         * mData, so replacing or inserting a Section needs no length bookkeeping.
         */
        final int mMarker;
        final byte[] mData;

        Section(int marker, byte[] data) {
            mMarker = marker;
            mData = data;
        }

        boolean isApp(int marker, byte[] header) {
            return mMarker == marker && startsWith(mData, header);
        }
    }

    /** The segments of a JPEG stream, and the scan and everything after it as one block. */
    private static class Sections {
        final List<Section> mSections = new ArrayList<>();
        /**
         * Empty until parse reaches SOS or EOI; parse sets it before it returns any Sections.
         */
        byte[] mRemainder = new byte[0];
    }

    /**
     * Writes the JPEG with its XMP replaced by the given packets, right after the Exif segment.
     *
     * @return false when the input is not a JPEG or the packets can't be written
     */
    public static boolean writeXmpMeta(InputStream in, OutputStream out, XmpData xmpData) {
        try {
            Sections sections = parse(in);
            if (sections == null || xmpData == null || xmpData.getMetadata() == null) {
                return false;
            }
            // Both kinds are removed so no old packet, and no extended chunk under an old GUID, is
            // left beside the new ones.
            sections.mSections.removeIf(s -> s.isApp(MARKER_APP1, XMP_HEADER)
                    || s.isApp(MARKER_APP1, XMP_EXTENSION_HEADER));

            List<Section> xmpSections = new ArrayList<>();
            XMPMeta main = xmpData.getMetadata();
            XMPMeta extended = xmpData.getExtendedMetadata();
            byte[] extendedBytes = null;
            String guid = null;
            // The GUID must be set on the main packet before the main packet is serialized, or the
            // written packet would not point to its extended chunks; the caller's main XMPMeta is
            // changed in place.
            if (extended != null) {
                extendedBytes = XMPMetaFactory.serializeToBuffer(extended,
                        new SerializeOptions().setUseCompactFormat(true).setOmitPacketWrapper(true));
                guid = md5Hex(extendedBytes);
                main.setProperty(XMPConst.NS_XMP_NOTE, HAS_EXTENDED_XMP, guid);
            }
            byte[] mainBytes = XMPMetaFactory.serializeToBuffer(main,
                    new SerializeOptions().setUseCompactFormat(true).setOmitPacketWrapper(true));
            // The main packet is never split, so it plus its header must fit in one segment.
            if (mainBytes.length + XMP_HEADER.length > MAX_SEGMENT_DATA) {
                Log.e(TAG, "XMP packet too large: " + mainBytes.length);
                return false;
            }
            xmpSections.add(new Section(MARKER_APP1, concat(XMP_HEADER, mainBytes)));
            if (extendedBytes != null) {
                byte[] guidBytes = guid.getBytes(StandardCharsets.US_ASCII);
                // Example: a 100000-byte extended packet gives a chunk at offset 0 with 65458
                // bytes and one at offset 65458 with 34542 bytes; both carry the full length
                // 100000.
                for (int offset = 0; offset < extendedBytes.length; offset += MAX_EXTENSION_CHUNK) {
                    int length = Math.min(MAX_EXTENSION_CHUNK, extendedBytes.length - offset);
                    // MAX_SEGMENT_DATA minus MAX_EXTENSION_CHUNK is the 75-byte chunk prefix
                    // (35-byte header, 32-byte GUID, two 4-byte ints), so the buffer fits exactly
                    // and array() returns only the chunk.
                    ByteBuffer chunk = ByteBuffer.allocate(MAX_SEGMENT_DATA - MAX_EXTENSION_CHUNK + length);
                    // ByteBuffer writes ints big-endian by default, which is also how
                    // extractXmpMetadata reads them back.
                    chunk.put(XMP_EXTENSION_HEADER).put(guidBytes)
                            .putInt(extendedBytes.length).putInt(offset)
                            .put(extendedBytes, offset, length);
                    xmpSections.add(new Section(MARKER_APP1, chunk.array()));
                }
            }
            // The main packet goes first, then the chunks in offset order, all in one place.
            sections.mSections.addAll(indexAfterExif(sections.mSections), xmpSections);
            write(sections, out);
            return true;
        } catch (IOException | XMPException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "writeXmpMeta failed", e);
            }
            return false;
        }
    }

    /**
     * Reads the XMP packet of a JPEG stream and its extended packet, when there is one.
     *
     * @return null when the stream holds no readable XMP
     */
    public static XmpData extractXmpMetadata(InputStream is) {
        try {
            Sections sections = parse(is);
            if (sections == null) {
                return null;
            }
            XMPMeta main = null;
            for (Section section : sections.mSections) {
                // Only the first main XMP segment is read; later ones are ignored.
                if (section.isApp(MARKER_APP1, XMP_HEADER)) {
                    main = XMPMetaFactory.parseFromBuffer(Arrays.copyOfRange(section.mData,
                            XMP_HEADER.length, section.mData.length));
                    break;
                }
            }
            if (main == null) {
                return null;
            }
            XMPMeta extended = null;
            // Without this property only the main packet is returned and extension segments are
            // not examined.
            String guid = main.getPropertyString(XMPConst.NS_XMP_NOTE, HAS_EXTENDED_XMP);
            if (guid != null) {
                byte[] guidBytes = guid.getBytes(StandardCharsets.US_ASCII);
                byte[] extendedBytes = null;
                for (Section section : sections.mSections) {
                    // Segments shorter than the 75-byte prefix are skipped so reading the GUID,
                    // length and offset cannot run past the data.
                    if (!section.isApp(MARKER_APP1, XMP_EXTENSION_HEADER)
                            || section.mData.length < MAX_SEGMENT_DATA - MAX_EXTENSION_CHUNK) {
                        continue;
                    }
                    ByteBuffer chunk = ByteBuffer.wrap(section.mData);
                    chunk.position(XMP_EXTENSION_HEADER.length);
                    byte[] chunkGuid = new byte[GUID_LENGTH];
                    chunk.get(chunkGuid);
                    // Chunks under any other GUID are left out.
                    if (!Arrays.equals(guidBytes, chunkGuid)) {
                        continue;
                    }
                    int fullLength = chunk.getInt();
                    int offset = chunk.getInt();
                    // The array is sized from the first matching chunk; later chunks are checked
                    // only against that size, and any range no chunk covers stays zero bytes.
                    if (extendedBytes == null) {
                        extendedBytes = new byte[fullLength];
                    }
                    // Example: with full length 100000, a chunk at 65458 holding 34542 bytes ends
                    // exactly at 100000 and is accepted; one more byte throws, and the whole
                    // result becomes null.
                    if (offset < 0 || offset + chunk.remaining() > extendedBytes.length) {
                        throw new IOException("Bad extended XMP chunk at " + offset);
                    }
                    chunk.get(extendedBytes, offset, chunk.remaining());
                }
                if (extendedBytes != null) {
                    extended = XMPMetaFactory.parseFromBuffer(extendedBytes);
                }
            }
            return new XmpData(main, extended);
        } catch (IOException | XMPException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "extractXmpMetadata failed", e);
            }
            return null;
        }
    }

    /** Reads the XMP packets of the JPEG file at this path; null when it holds none or can't be read. */
    public static XmpData extractXmpMetadata(String path) {
        // FileNotFoundException is an IOException, so a missing file also gives null, and the
        // stream is closed either way.
        try (InputStream in = new FileInputStream(path)) {
            return extractXmpMetadata(in);
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "extractXmpMetadata failed for " + path, e);
            }
            return null;
        }
    }

    /**
     * Writes the JPEG without any of its APP0 to APP15 segments.
     *
     * @return false when the input is not a JPEG
     */
    public static boolean stripAppSegments(InputStream in, OutputStream out) {
        try {
            Sections sections = parse(in);
            if (sections == null) {
                return false;
            }
            // The Exif segment and any JFIF APP0 are APPn segments too, so they are removed as
            // well.
            sections.mSections.removeIf(s -> s.mMarker >= MARKER_APP0 && s.mMarker <= MARKER_APP15);
            write(sections, out);
            return true;
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "stripAppSegments failed", e);
            }
            return false;
        }
    }

    /**
     * Writes the JPEG with the data added as APP{appId} segments, split as needed, after its
     * existing application segments.
     *
     * @return false when the input is not a JPEG or appId names no APPn marker
     */
    public static boolean addAppXSegments(int appId, byte[] data, InputStream in, OutputStream out) {
        // appId 1 gives 0xE1 (APP1); an appId outside 0 to 15, including one large enough to
        // overflow the sum to a negative int, fails the range check.
        final int marker = MARKER_APP0 + appId;
        if (marker < MARKER_APP0 || marker > MARKER_APP15) {
            return false;
        }
        try {
            Sections sections = parse(in);
            if (sections == null) {
                return false;
            }
            int index = 0;
            // Ends one past the last APPn segment, or 0 when there is none, so the new segments go
            // at the front.
            for (int i = 0; i < sections.mSections.size(); i++) {
                int sectionMarker = sections.mSections.get(i).mMarker;
                if (sectionMarker >= MARKER_APP0 && sectionMarker <= MARKER_APP15) {
                    index = i + 1;
                }
            }
            List<Section> appSections = new ArrayList<>();
            // Example: 100000 bytes give segments of 65533 and 34467 bytes; empty data adds none
            // and the stream is rewritten unchanged.
            for (int offset = 0; offset < data.length; offset += MAX_SEGMENT_DATA) {
                appSections.add(new Section(marker, Arrays.copyOfRange(data, offset,
                        Math.min(data.length, offset + MAX_SEGMENT_DATA))));
            }
            sections.mSections.addAll(index, appSections);
            write(sections, out);
            return true;
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "addAppXSegments failed", e);
            }
            return false;
        }
    }

    /** Null when the stream does not start with SOI. */
    private static Sections parse(InputStream in) throws IOException {
        // The second read is skipped when the first byte already fails.
        if (in.read() != MARKER_PREFIX || in.read() != MARKER_SOI) {
            return null;
        }
        Sections sections = new Sections();
        while (true) {
            // Any byte between segments other than a 0xFF prefix makes the stream unreadable.
            int b = in.read();
            if (b != MARKER_PREFIX) {
                throw new IOException("Marker expected, got " + b);
            }
            int marker = in.read();
            // Extra 0xFF bytes before a marker are fill and are skipped; end of stream leaves
            // marker at -1, caught below.
            while (marker == MARKER_PREFIX) {
                marker = in.read();
            }
            if (marker < 0) {
                throw new IOException("Unexpected end of JPEG");
            }
            // From SOS or EOI on, everything, including the marker itself, is kept verbatim as the
            // remainder; a stream that ends before either throws instead.
            if (marker == MARKER_SOS || marker == MARKER_EOI) {
                ByteArrayOutputStream remainder = new ByteArrayOutputStream();
                remainder.write(MARKER_PREFIX);
                remainder.write(marker);
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    remainder.write(buffer, 0, read);
                }
                sections.mRemainder = remainder.toByteArray();
                return sections;
            }
            int high = in.read();
            int low = in.read();
            // In.read returns -1 at end of stream, so OR-ing the two is negative when either byte
            // is missing.
            if ((high | low) < 0) {
                throw new IOException("Unexpected end of JPEG");
            }
            // The length counts its own two bytes, so 2 means no data and anything smaller is
            // invalid.
            int length = (high << 8) | low;
            if (length < 2) {
                throw new IOException("Bad segment length " + length);
            }
            byte[] data = new byte[length - 2];
            int offset = 0;
            // In.read may return fewer bytes than asked, so reading repeats until the data is
            // full.
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read < 0) {
                    throw new IOException("Unexpected end of JPEG");
                }
                offset += read;
            }
            sections.mSections.add(new Section(marker, data));
        }
    }

    private static void write(Sections sections, OutputStream out) throws IOException {
        out.write(MARKER_PREFIX);
        out.write(MARKER_SOI);
        for (Section section : sections.mSections) {
            // The length must fit in 16 bits, so each mData stays at most MAX_SEGMENT_DATA, which
            // parsed segments, the XMP size check and the splitting all keep.
            int length = section.mData.length + 2;
            out.write(MARKER_PREFIX);
            out.write(section.mMarker);
            out.write(length >> 8);
            out.write(length & 0xFF);
            out.write(section.mData);
        }
        // The remainder starts with its own SOS or EOI marker, so nothing is added before it.
        out.write(sections.mRemainder);
    }

    /** After the Exif segment if there is one, else after a leading APP0 (JFIF). */
    private static int indexAfterExif(List<Section> sections) {
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).isApp(MARKER_APP1, EXIF_HEADER)) {
                return i + 1;
            }
        }
        // Example: [APP0, DQT] with no Exif gives 1; an empty list gives 0.
        return !sections.isEmpty() && sections.get(0).mMarker == MARKER_APP0 ? 1 : 0;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** The GUID of an extended packet: the MD5 of its bytes as 32 upper-case hex digits. */
    private static String md5Hex(byte[] bytes) throws IOException {
        try {
            StringBuilder sb = new StringBuilder(GUID_LENGTH);
            // Locale.US keeps the digits ASCII in any locale, since extractXmpMetadata compares
            // the GUID byte for byte.
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format(Locale.US, "%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers handle one checked exception type.
            throw new IOException(e);
        }
    }
}
