package com.motorola.camera.photometadata;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;
import android.util.Size;

import com.motorola.camera.Util;
import com.motorola.camera.makernotes.MakerNotes;
import com.motorola.camera.photometadata.MotMakerNotesParser.Tags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The metadata of one JPEG: its EXIF attributes, its thumbnail, its Motorola maker notes and its
 * APP6 segment. Attributes are read through ExifInterface; changes are kept here until
 * saveAttributesToByteArray builds a new JPEG from the source image with them.
 */
public class PhotoMetadata {
    private static final String TAG = "PhotoMetadata";

    private static final int MARKER_PREFIX = 0xFF;
    private static final int MARKER_SOI = 0xD8;
    private static final int MARKER_SOS = 0xDA;
    private static final int MARKER_APP1 = 0xE1;
    private static final int MARKER_APP6 = 0xE6;
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};
    // Marker, length and the Exif header come before the TIFF data of an APP1 segment.
    private static final int TIFF_START = 2 + 2 + EXIF_HEADER.length;
    private static final int TAG_JPEG_INTERCHANGE_FORMAT = 0x0201;
    private static final int TAG_JPEG_INTERCHANGE_FORMAT_LENGTH = 0x0202;
    private static final int TYPE_LONG = 4;

    private byte[] mJpeg;
    private ExifInterface mExif;
    private MakerNotes mMakerNotes;
    private boolean mMnPresent;
    /** Attributes set or copied since the source was read, by EXIF tag name. */
    private final Map<String, String> mAttributes = new LinkedHashMap<>();
    private byte[] mThumbnail;
    private byte[] mMakernote;
    /** The APP6 payload to write; null keeps the source's APP6 segment. */
    public byte[] mApp6Data;

    public PhotoMetadata(InputStream in) throws IOException {
        load(readAll(in));
    }

    public PhotoMetadata(String path) throws IOException {
        load(Files.readAllBytes(new File(path).toPath()));
    }

    private void load(byte[] jpeg) throws IOException {
        mJpeg = jpeg;
        mExif = new ExifInterface(new ByteArrayInputStream(jpeg));
        mMakerNotes = new MakerNotes();
        mMnPresent = mMakerNotes.processJpegForMakerNotes(jpeg);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(in.available(), 1024));
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public int getAttributeInt(String tag, int defaultValue) {
        String value = mAttributes.get(tag);
        if (value == null) {
            return mExif.getAttributeInt(tag, defaultValue);
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setAttribute(String tag, String value) {
        mAttributes.put(tag, value);
    }

    /** The thumbnail to be saved: a replacement when one was set, else the source's. */
    public byte[] getThumbnail() {
        return mThumbnail != null ? mThumbnail : mExif.getThumbnail();
    }

    /** The size of that thumbnail, or null when there is none. */
    public Size getThumbnailSize() {
        byte[] thumbnail = getThumbnail();
        if (thumbnail == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, options);
        return options.outWidth > 0 && options.outHeight > 0
                ? new Size(options.outWidth, options.outHeight) : null;
    }

    public void setThumbnailBytes(byte[] thumbnail) {
        mThumbnail = thumbnail;
    }

    /** Replaces the maker notes block ("MOT" header and tag directory) on save. */
    public void setMakernoteByteArray(byte[] makernote) {
        mMakernote = makernote;
    }

    public void setApp6ByteArray(byte[] app6) {
        mApp6Data = app6;
    }

    /**
     * Gives this image the EXIF of another: its Exif segment (attributes, thumbnail, maker notes)
     * replaces this one's, and its pending changes are taken over. The image data stays this one's.
     */
    public void copyPhotoMetadata(PhotoMetadata other) throws IOException {
        int[] exif = findSegment(other.mJpeg, MARKER_APP1, EXIF_HEADER);
        if (exif != null) {
            load(replaceSegment(mJpeg, MARKER_APP1, EXIF_HEADER,
                    Arrays.copyOfRange(other.mJpeg, exif[0] + 4, exif[1])));
        }
        mAttributes.putAll(other.mAttributes);
        if (other.mThumbnail != null) {
            mThumbnail = other.mThumbnail;
        }
        if (other.mMakernote != null) {
            mMakernote = other.mMakernote;
        }
        if (other.mApp6Data != null) {
            mApp6Data = other.mApp6Data;
        }
    }

    /**
     * Builds the JPEG with every change applied: attributes and maker notes through ExifInterface,
     * then the thumbnail and the APP6 segment.
     */
    public byte[] saveAttributesToByteArray() throws IOException {
        byte[] jpeg = mJpeg;
        // A new thumbnail goes through ExifInterface too, which puts the old one last.
        if (!mAttributes.isEmpty() || mMakernote != null || mThumbnail != null) {
            jpeg = saveExifAttributes(jpeg);
        }
        if (mThumbnail != null) {
            jpeg = replaceThumbnail(jpeg, mThumbnail);
        }
        if (mApp6Data != null) {
            jpeg = replaceSegment(jpeg, MARKER_APP6, null, mApp6Data);
        }
        return jpeg;
    }

    /**
     * ExifInterface only saves to a file. Maker notes cannot be set through it as raw bytes, so a
     * placeholder of the same size is saved and then overwritten in place.
     */
    private byte[] saveExifAttributes(byte[] jpeg) throws IOException {
        File file = File.createTempFile("PhotoMetadata", ".jpg");
        try {
            Files.write(file.toPath(), jpeg);
            ExifInterface exif = new ExifInterface(file.getPath());
            for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
                exif.setAttribute(attribute.getKey(), attribute.getValue());
            }
            if (mMakernote != null) {
                // The string is saved with a terminating zero, one byte longer than its length.
                char[] placeholder = new char[Math.max(mMakernote.length - 1, 0)];
                Arrays.fill(placeholder, 'M');
                exif.setAttribute(ExifInterface.TAG_MAKER_NOTE, new String(placeholder));
            }
            exif.saveAttributes();
            if (mMakernote != null) {
                long[] range = new ExifInterface(file.getPath())
                        .getAttributeRange(ExifInterface.TAG_MAKER_NOTE);
                if (range == null || range[1] != mMakernote.length) {
                    throw new IOException("Maker notes could not be written");
                }
                try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    out.seek(range[0]);
                    out.write(mMakernote);
                }
            }
            return Files.readAllBytes(file.toPath());
        } finally {
            if (!file.delete() && Util.DEBUG) {
                Log.d(TAG, "Unable to delete " + file);
            }
        }
    }

    /**
     * The thumbnail is the last part of the Exif segment that ExifInterface writes, so the old
     * one is cut off the end and the new one put there; without one, an IFD1 pointing at the new
     * thumbnail is appended.
     */
    private static byte[] replaceThumbnail(byte[] jpeg, byte[] thumbnail) throws IOException {
        int[] segment = findSegment(jpeg, MARKER_APP1, EXIF_HEADER);
        if (segment == null) {
            throw new IOException("No Exif segment for the thumbnail");
        }
        final int tiff = segment[0] + TIFF_START;
        final ByteBuffer buffer = ByteBuffer.wrap(jpeg);
        buffer.order(jpeg[tiff] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        final int ifd0 = tiff + buffer.getInt(tiff + 4);
        final int nextIfdPointer = ifd0 + 2 + 12 * (buffer.getShort(ifd0) & 0xFFFF);
        final int ifd1Offset = buffer.getInt(nextIfdPointer);

        ByteArrayOutputStream tiffTail = new ByteArrayOutputStream();
        ByteOrderedDataOutputStream out = new ByteOrderedDataOutputStream(tiffTail, buffer.order());
        int cut = segment[1];
        if (ifd1Offset == 0) {
            int newIfd1 = segment[1] - tiff;
            buffer.putInt(nextIfdPointer, newIfd1);
            out.writeShort((short) 2);
            out.writeUnsignedShort(TAG_JPEG_INTERCHANGE_FORMAT);
            out.writeUnsignedShort(TYPE_LONG);
            out.writeInt(1);
            out.writeInt(newIfd1 + 2 + 2 * 12 + 4);
            out.writeUnsignedShort(TAG_JPEG_INTERCHANGE_FORMAT_LENGTH);
            out.writeUnsignedShort(TYPE_LONG);
            out.writeInt(1);
            out.writeInt(thumbnail.length);
            out.writeInt(0);
        } else {
            final int ifd1 = tiff + ifd1Offset;
            final int count = buffer.getShort(ifd1) & 0xFFFF;
            for (int i = 0; i < count; i++) {
                final int entry = ifd1 + 2 + 12 * i;
                final int tag = buffer.getShort(entry) & 0xFFFF;
                if (tag == TAG_JPEG_INTERCHANGE_FORMAT) {
                    cut = tiff + buffer.getInt(entry + 8);
                } else if (tag == TAG_JPEG_INTERCHANGE_FORMAT_LENGTH) {
                    buffer.putInt(entry + 8, thumbnail.length);
                }
            }
        }
        out.write(thumbnail);
        final int segmentLength = cut - segment[0] - 2 + tiffTail.size();
        if (cut > segment[1] || segmentLength > 0xFFFF) {
            throw new IOException("Thumbnail does not fit the Exif segment");
        }
        buffer.order(ByteOrder.BIG_ENDIAN).putShort(segment[0] + 2, (short) segmentLength);

        ByteArrayOutputStream result = new ByteArrayOutputStream(jpeg.length + thumbnail.length);
        result.write(jpeg, 0, cut);
        tiffTail.writeTo(result);
        result.write(jpeg, segment[1], jpeg.length - segment[1]);
        return result.toByteArray();
    }

    /**
     * Finds the first segment with this marker whose payload starts with the header (any header
     * when null), before the image data. Returns its start (the 0xFF) and its end, or null.
     */
    private static int[] findSegment(byte[] jpeg, int marker, byte[] header) {
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != MARKER_PREFIX || (jpeg[1] & 0xFF) != MARKER_SOI) {
            return null;
        }
        int offset = 2;
        while (offset + 4 <= jpeg.length && (jpeg[offset] & 0xFF) == MARKER_PREFIX) {
            final int segmentMarker = jpeg[offset + 1] & 0xFF;
            if (segmentMarker == MARKER_SOS) {
                break;
            }
            final int end = offset + 2 + (((jpeg[offset + 2] & 0xFF) << 8) | (jpeg[offset + 3] & 0xFF));
            if (segmentMarker == marker && (header == null || startsWith(jpeg, offset + 4, end, header))) {
                return new int[] {offset, Math.min(end, jpeg.length)};
            }
            offset = end;
        }
        return null;
    }

    private static boolean startsWith(byte[] data, int from, int to, byte[] prefix) {
        if (to - from < prefix.length || from + prefix.length > data.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[from + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts a segment with this payload in place of the first matching one, or right after the
     * Exif segment (after SOI when there is none).
     */
    private static byte[] replaceSegment(byte[] jpeg, int marker, byte[] header, byte[] payload)
            throws IOException {
        if (payload.length + 2 > 0xFFFF) {
            throw new IOException("Segment too large: " + payload.length);
        }
        int[] old = findSegment(jpeg, marker, header);
        int start;
        int end;
        if (old != null) {
            start = old[0];
            end = old[1];
        } else {
            int[] exif = findSegment(jpeg, MARKER_APP1, EXIF_HEADER);
            start = exif != null ? exif[1] : 2;
            end = start;
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream(jpeg.length + payload.length + 4);
        result.write(jpeg, 0, start);
        result.write(MARKER_PREFIX);
        result.write(marker);
        result.write((payload.length + 2) >> 8);
        result.write(payload.length + 2);
        result.write(payload);
        result.write(jpeg, end, jpeg.length - end);
        return result.toByteArray();
    }

    public boolean isMnPresent() {
        return mMnPresent;
    }

    public String getMnStringValue(Tags tag) {
        return mMakerNotes.getTag(tag);
    }

    public String getMnStringValue(Tags tag, String defaultValue) {
        return MakerNotes.getMnStringValue(mMakerNotes, tag, defaultValue);
    }

    public int getMnIntValue(Tags tag, int defaultValue) {
        return MakerNotes.getMnIntValue(mMakerNotes, tag, defaultValue);
    }

    public long getMnLongValue(Tags tag, long defaultValue) {
        return MakerNotes.getMnLongValue(mMakerNotes, tag, defaultValue);
    }

    public String getMnDateValue(Tags tag, String pattern, String defaultValue) {
        return MakerNotes.getMnDateValue(mMakerNotes, tag, pattern, defaultValue);
    }
}
