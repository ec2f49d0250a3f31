/*
 * Reads, edits and writes a vendor camera maker-note block made of a 4-byte "MOT" signature, two
 * revision shorts, a tag count and a directory of 12-byte entries whose values sit inline or at an
 * offset. parse() reads the header through initialize(), then calls readTags() once per entry, and
 * each call fills the shared map keyed by tag code. set() and addEntryMarkerData() add or replace
 * entries in the same map. buildRawOutput() turns the map back into a block, and get() renders one
 * stored value as text through MakerNoteContainer and the static byte readers. The byte order
 * given to the constructor is used for reading the block, for writing it and for decoding values.
 */
package com.motorola.camera.photometadata;

import android.util.Log;
import android.util.SparseArray;

import com.motorola.camera.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

/**
 * Holds one map of entries, so parse, set, addEntryMarkerData and buildRawOutput all act on the
 * same data; parse does not clear it, so entries from several sources merge and a repeated tag
 * keeps the value added last.
 */
public class MotMakerNotesParser {

    // Maker note header
    private final static String MOT = "MOT";
    /**
     * Length of the signature including its trailing zero byte; initialize reads all four bytes
     * but compares only the first three against MOT.
     */
    private static final int VENDOR_SIGNATURE_SIZE = 4;
    // Field data types
    private final static int TYPE_UNSIGNED_BYTE = 1;
    private final static int TYPE_ASCII = 2;
    private final static int TYPE_UNSIGNED_SHORT = 3;
    private final static int TYPE_UNSIGNED_LONG = 4;
    private final static int TYPE_UNSIGNED_RATIONAL = 5;
    private final static int TYPE_SIGNED_BYTE = 6;
    private final static int TYPE_UNDEFINED = 7;
    private final static int TYPE_SIGNED_SHORT = 8;
    private final static int TYPE_SIGNED_LONG = 9;
    private final static int TYPE_SIGNED_RATIONAL = 10;
    private final static int TYPE_SINGLE_FLOAT = 11;
    private final static int TYPE_DOUBLE_FLOAT = 12;
    /**
     * Byte width of one element, indexed by the field type code; a value's size is width times
     * count, for example type 3 with count 5 gives 10 bytes, which is stored out of line because
     * it exceeds 4. Index 0 has width 0, and any type code of 13 or more is rejected by the length
     * checks in readTags and addEntryMarkerData.
     */
    private final static int[] MOT_MAKERNOTES_BYTES_PER_FORMAT =
        {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8 };
    /**
     * Each of the two revision fields in the header is a 2-byte short; buildRawOutput counts this
     * size twice.
     */
    private static final int REVISION_SIZE = 2;
    private final static byte[] VENDOR_SIGNATURE;
    private static final int TAG_COUNT_SIZE = 2;
    /**
     * One directory entry: 2-byte tag, 2-byte type, 4-byte count and a 4-byte value-or-offset
     * field.
     */
    private static final int TAG_SIZE = 12;

    // Revisions
    private final static short REVISION = 257;
    private final static short TAG_REVISION = 257;
    private static final String TAG = MotMakerNotesParser.class.getSimpleName();
    static {
        VENDOR_SIGNATURE = new byte[] {'M', 'O', 'T', '\0'};
    }
    /**
     * Fixed at construction; every read, write and value decode in this class depends on it.
     */
    private final ByteOrder mByteOrder;

    /**
     * SparseArray keeps its keys in ascending order, so buildRawOutput writes the directory sorted
     * by tag code no matter what order the entries were added in; put replaces an existing entry
     * with the same code.
     */
    private SparseArray<MakerNoteContainer> mMakerNotesMap =
        new SparseArray<MakerNoteContainer>();

    /**
     * Known tag codes, used only for lookups and log names; readTags and set also store codes that
     * are not listed here.
     */
    public static enum Tags {
        TAG_SOFTWAREVERSION (0x5500),
        TAG_BATTERY_CAPACITY (0x5502),
        TAG_BATTERY_TEMP (0x5503),
        TAG_ZSLMODE(0x5510),
        TAG_FRAME_ID(0x5511),
        TAG_JPEG_ROTATION(0x5512),
        TAG_CAF_STATUS(0x5520),
        TAG_FOCUS_MODE_DEPRECATED(0x5530),
        TAG_FOCUS_MODE(0x5531),
        TAG_JPEG_QUALITY(0x5540),
        TAG_JPEG_THUMBNAIL_QUALITY(0x5550),
        TAG_WHITEBALANCE_DEPRECATED (0x5560),
        TAG_WHITEBALANCE(0x5561),
        TAG_SCENEMODE(0x5570),
        TAG_PREVIEW_MIN_FPS(0x5580),
        TAG_PREVIEW_MAX_FPS(0x5590),
        TAG_PREVIEW_WIDTH(0x55A0),
        TAG_PREVIEW_HEIGHT(0x55B0),
        TAG_PREVIEW_FRAME_RATE(0x55C0),
        TAG_PREVIEW_FORMAT(0x55D0),
        TAG_ACTUATOR_CAL_VER (0x55E1),
        TAG_ACTUATOR_HW_REV (0x55E2),
        TAG_ACTUATOR_INF_DAC (0x55E5),
        TAG_ACTUATOR_MACRO_DAC (0x55E6),
        TAG_ACTUATOR_INF_DAC_ORG (0x55E7),
        TAG_ACTUATOR_MACRO_DAC_ORG (0x55E8),
        TAG_ACTUATOR_ACTUATOR_ID (0x55E9),
        TAG_LA_FRAME_AVG(0x5602),
        TAG_FD_NUMFACES(0x6000),
        TAG_FD_FACEID(0x6010),
        TAG_FD_SCORE(0x6020),
        TAG_FD_FACE_BOUNDRY_LEFT(0x6030),
        TAG_FD_FACE_BOUNDRY_TOP(0x6031),
        TAG_FD_FACE_BOUNDRY_WIDTH(0x6032),
        TAG_FD_FACE_BOUNDRY_HEIGHT(0x6033),
        TAG_FD_LEFT_EYE_CENTER_X(0x6040),
        TAG_FD_RIGHT_EYE_CENTER_X(0x6041),
        TAG_FD_LEFT_EYE_CENTER_Y(0x6050),
        TAG_FD_RIGHT_EYE_CENTER_Y(0x6051),
        TAG_FD_MOUTH_CENTER_X(0x6060),
        TAG_FD_MOUTH_CENTER_Y(0x6061),
        TAG_FD_SMILE_DEGREE(0x6070),
        TAG_FD_SMILE_CONFIDENCE(0x6071),
        TAG_FD_FACE_RECOGNISED(0x6080),
        TAG_FD_GAZE_ANGLE(0x6090),
        TAG_FD_UPDOWN_DIR(0x60A0),
        TAG_FD_LEFTRIGHT_DIR(0x60A1),
        TAG_FD_ROLL_DIR(0x60A2),
        TAG_FD_LEFT_RIGHT_GAZE(0x60B0),
        TAG_FD_TOP_BOTTOM_GAZE(0x60B1),
        TAG_FD_BLINK_DETECTED(0x60C0),
        TAG_FD_LEFT_BLINK(0x60C1),
        TAG_FD_RIGHT_BLINK(0x60C2),
        TAG_HDR_SETTING(0x6400),
        TAG_HDR_POST_PROC_MODE(0x6401),
        TAG_HDR_ATTEMPTED(0x6410),
        TAG_HDR_MERGE_STATUS(0x6420),
        TAG_HDR_LUX_INDEX(0x6430),
        TAG_HDR_AUTO_GHOST_DECISION(0x6431),
        TAG_HDR_AUTO_GHOST_VOTE(0x6432),
        TAG_HDR_DYNAMIC_RANGE_DECISION(0x6433),
        TAG_HDR_DYNAMIC_RANGE_VOTE(0x6434),
        TAG_HDR_GHOST_HYSTERESIS_DEPTH(0x6435),
        TAG_HDR_GHOST_HYSTERESIS_ON_THRESHOLD(0x6436),
        TAG_HDR_GHOST_HYSTERESIS_OFF_THRESHOLD(0x6437),
        TAG_HDR_DYNAMIC_RANGE_HYSTERESIS_DEPTH(0x6438),
        TAG_HDR_DYNAMIC_RANGE_HYSTERESIS_ON_THRESHOLD(0x6439),
        TAG_HDR_DYNAMIC_RANGE_HYSTERESIS_OFF_THRESHOLD(0x643A),
        TAG_HDR_EXPOSURE_BRACKETING(0x643B),
        TAG_HDR_MERGE_TIME(0x643C),
        TAG_HDR_AUTO_HYSTERESIS_GHOST_VOTES (0x6440),
        TAG_HDR_AUTO_HYSTERESIS_GHOST_LEVEL (0x6441),
        TAG_HDR_AUTO_HYSTERESIS_DYNAMIC_RANGE_VOTES (0x6442),
        TAG_HDR_AUTO_HYSTERESIS_DYNAMIC_RANGE_RESULTS (0x6443),
        TAG_HDR_AUTO_Y_HISTOGRAM_GROUP(0x644E),
        TAG_HDR_YHIST_COVARIANCE(0x6450),
        TAG_HDR_YHIST_COVARIANCE_THRESHOLD(0x6451),
        TAG_HDR_EXPOSURE_TIME(0x6453),
        TAG_HDR_EXPOSURE_BOOSTED_GAIN(0x6454),
        TAG_ALTM_ATTEMPTED(0x6490),
        TAG_VFW_SHOT_TYPE(0x64C0),
        TAG_VFW_SEQ_BIT_FIELD(0x64C1),
        TAG_VFW_BEST_SHOT_BIT_FIELD(0x64C2),
        TAG_VFW_BEST_SHOT_SHUTTER_DELTA(0x64C4),
        MCF_STATE_MACHINE_NAME(0x64D0),
        TAG_WNR_ENABLED (0x6500),
        TAG_WNR_REQUESTED_PLANES (0x6501),
        TAG_WNR_APPLIED_PLANES (0x6502),
        TAG_WNR_RESULT (0x6503),
        TAG_WNR_PROCESSING_TIME (0x6504),
        TAG_KPI_PREVIEW_START_TIME(0x6530),
        TAG_KPI_FOCUS_ACHIEVED_TIME(0x6531),
        TAG_KPI_PICTURE_START_TIME(0x6532),
        TAG_KPI_YUV_SNAPSHOT_TIME(0x6533),
        TAG_KPI_POST_PROCESSING_TIME(0x6534),
        HDR_FAILURE(0x6536),
        TAG_CAL_ROLLOFF_ENABLED(0x6600),
        TAG_CAL_COLOR_ENABLED(0x6601),
        TAG_CAL_CALSTATUS(0x6602),
        TAG_CAL_CHECK_CIE_OTP(0x6603),
        TAG_CAL_CHECK_AWB_OTP(0x6604),
        TAG_CAL_CIE_LIL_X_SOURCE_1(0x6609),
        TAG_CAL_CIE_LIL_Y_SOURCE_1(0x660A),
        TAG_CAL_CIE_BIG_Y_SOURCE_1(0x660F),
        TAG_CAL_AWB_SOURCE_1_R(0x6612),
        TAG_CAL_AWB_SOURCE_1_Gr(0x6613),
        TAG_CAL_AWB_SOURCE_1_Gb(0x6614),
        TAG_CAL_AWB_SOURCE_1_B(0x6615),
        TAG_CAL_VERSION(0x6640),
        TAG_AF_CAL_INFO_VALID(0x6641),
        TAG_CAL_AWB_SOURCE_1_GOLDEN_R (0x6642),
        TAG_CAL_AWB_SOURCE_1_GOLDEN_Gr (0x6643),
        TAG_CAL_AWB_SOURCE_1_GOLDEN_Gb (0x6644),
        TAG_CAL_AWB_SOURCE_1_GOLDEN_B  (0x6645),
        TAG_CAL_BLACK_LEVEL_R(0x664F),
        TAG_CAL_BLACK_LEVEL_Gr(0x6650),
        TAG_CAL_BLACK_LEVEL_Gb(0x6651),
        TAG_CAL_BLACK_LEVEL_B(0x6652),
        TAG_CAL_AWB_SOURCE_1_RG(0x6654),
        TAG_CAL_AWB_SOURCE_1_BG(0x6655),
        TAG_CAL_AWB_SOURCE_1_GRGB(0x6656),
        TAG_CAL_SENSOR_NAME(0x665E),
        TAG_CAL_MNF_STATUS(0x665F),
        TAG_CAL_AWB_STATUS(0x6660),
        TAG_CAL_AF_STATUS(0x6661),
        TAG_CAL_LS_STATUS(0x6662),
        TAG_CAL_PDAF_STATUS(0x6663),
        TAG_CAL_DUAL_STATUS(0x6664),
        TAG_TUNING_REVISION(0x66FF),
        TAG_OTP_SENSOR_SERIAL_NUM(0x6700),
        TAG_OTP_MOT_PART_NUM(0x6701),
        TAG_OTP_LENS_ID(0x6702),
        TAG_OTP_MANUFACTURE_ID(0x6703),
        TAG_OTP_FACTORY_ID(0x6704),
        TAG_OTP_MANUFACTURE_DATE(0x6705),
        TAG_OTP_MANUFACTURE_LINE(0x6706),
        TAG_OTP_IR_FILTER(0x670D),
        TAG_MORPHO_NOISE_ENABLED(0x6800),
        TAG_AF_ROI_TYPE(0x7000),
        TAG_AF_ROI_LEFT(0x7001),
        TAG_AF_ROI_TOP(0x7002),
        TAG_AF_ROI_WIDTH(0x7003),
        TAG_AF_ROI_HEIGHT(0x7004),
        TAG_LUX(0x710E),
        TAG_TIMESTAMP(0x710F),
        TAG_AF_STATE (0x7110),
        TAG_TIMESTAMP_ALTERNATE(0x7111),
        TAG_AF_STATE_ALTERNATE (0x7112),
        TAG_FRAME_ID_ALTERNATE(0x7113),
        SNAPSHOT_TIMESTAMP(0x7114),
        ML_GROUND_TRUTHS(0x7115),
        SEARCHABLE(0x7116),
        AUTO_CAPTURE(0x7117),
        OTP_DC_CAL_OTP_FORMAT(0x7120),
        OTP_DC_ROTATION_MATRIX(0x7121),
        OTP_DC_GEOM_SURFACE(0x7122),
        OTP_DC_OX_OY(0x7123),
        OTP_DC_ORIENTATION(0x7124),
        OTP_DC_BASELINE(0x7125),
        HW_DC_STANDARDFOCAL_LENGTH(0x7126),
        HW_DC_FNUMBER(0x7127),
        HW_DC_HYPERFOCALDISTANCE(0x7129),
        OTP_DC_SENSOR_RESOLUTION(0x712C),
        OTP_DC_CAL_RESOLUTION(0x712D),
        OTP_DC_FOCAL_LENGTH_RATIO(0x712E),
        OTP_DC_MIRROR_FLIP(0x712F),
        OTP_DC_NORMAL_FOCAL_LENGTH(0x7130),
        OTP_DC_DEWARP_COEFF(0x7139),
        ISP_DC_FOCAL_LENGTH_RATIO(0x713A);

        private int mCode;

        Tags(int code) {
            mCode = code;
        }

        /**
         * Returns null for a code that has no constant, and callers treat that as an unknown tag,
         * not as an error.
         */
        public static Tags getTag(int code) {
            return mLookup.get(code);
        }

        /**
         * Filled by the static block from values(), so every constant can be found by its numeric
         * code.
         */
        private static final SparseArray<Tags> mLookup =
            new SparseArray<MotMakerNotesParser.Tags>();

        static {
            for (Tags s : Tags.values()) {
                mLookup.put(s.mCode, s);
            }
        }
    }

    public MotMakerNotesParser(ByteOrder byteOrder) {
        mByteOrder = byteOrder;
    }

    /**
     * Directory offsets are read as positions in the same array, so the block must begin at index
     * 0 of in. Each readTags call uses exactly 12 directory bytes, which keeps the stream on the
     * next entry.
     */
    public void parse(final byte[] in) throws IOException {
        final ByteOrderedDataInputStream dataStream = new ByteOrderedDataInputStream(in);
        dataStream.setByteOrder(mByteOrder);

        int numTags = initialize(dataStream);

        for (int i = 0; i < numTags; i++) {
            readTags(dataStream, in);
        }
    }

    /**
     * Writes the MakerNote Struct to a new byte array.
     *
     * MakerNote Header:
     * +----------+-------+---------------------------+
     * | Offset   | Size  | Composition               |
     * +----------+-------+---------------------------+
     * |  0       |   4   | 'M', 'O', 'T', 0x00       |
     * +----------+-------+---------------------------+
     * |  4       |   2   | Struct rev                |
     * +----------+-------+---------------------------+
     * |  6       |   2   | Tag rev                   |
     * +----------+-------+---------------------------+
     * |  8       |   2   | Number of tags (n)        |
     * +----------+-------+---------------------------+
     * |  10      |  12*n | Tag directory             |
     * +----------+-------+---------------------------+
     * | var      |  var  | Use depends on tags       |
     * +----------+-------+---------------------------+
     *
     * Within each 12byte tag:
     * +------+--------+-----------+-----------------+
     * | TAG  | FIELD  |   COUNT   | VALUE or OFFSET |
     * | CODE | TYPE   |           |                 |
     * +------+--------+-----------+-----------------+
     * | 2by  | 2byte  | 4 byte    | 4byte           |
     * +------+--------+-----------+-----------------+
     *
     * @return the maker notes structure as a byte array
     */
    public byte[] buildRawOutput() throws IOException {
        final int tagCount = mMakerNotesMap.size();
        // Offset of the first out-of-line value, right after the directory; for 3 tags it is 4 + 2
        // + 2 + 2 + 36 = 46.
        final int headerSize = VENDOR_SIGNATURE_SIZE + REVISION_SIZE + REVISION_SIZE
                + TAG_COUNT_SIZE + tagCount * TAG_SIZE;
        // Init data streams
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final ByteOrderedDataOutputStream dos = new ByteOrderedDataOutputStream(
                new DataOutputStream(baos), mByteOrder);
        // Collects the values longer than 4 bytes; its size before each append gives that value's
        // offset counted from the start of the block.
        final ByteArrayOutputStream subdirBaos = new ByteArrayOutputStream();

        // Write the maker note header
        dos.write(VENDOR_SIGNATURE);
        dos.writeShort(REVISION);
        dos.writeShort(TAG_REVISION);
        // Written as a signed short but read back with readUnsignedShort in initialize, so counts
        // up to 65535 keep their value.
        dos.writeShort((short)tagCount);

        for (int i = 0; i < tagCount; i++) {
            final int tag = mMakerNotesMap.keyAt(i);
            final MakerNoteContainer container = mMakerNotesMap.valueAt(i);
            dos.writeUnsignedShort(tag);
            dos.writeUnsignedShort(container.type);
            dos.writeInt(container.count);
            final int valLen = container.bytes.length;
            // Values of 4 bytes or less go inline, left-aligned in the 4-byte field; a 2-byte
            // short is written as its 2 bytes plus 2 zero bytes.
            if (valLen <= 4) {
                dos.write(container.bytes);
                int mExtraLen = 4 - valLen;
                // Padding to maintain 4byte boundaries
                while (mExtraLen-- > 0) {
                    dos.writeByte(0);
                }
            }
            else {
                // The offset is the header size plus the bytes already queued: with headerSize 46,
                // an 8-byte value lands at 46 and a following 10-byte value at 54. Values are
                // appended without padding, so offsets can be odd.
                dos.writeInt(headerSize + subdirBaos.size());
                subdirBaos.write(container.bytes);
            }
        }

        // The out-of-line values come right after the directory, matching the offsets written
        // above.
        dos.write(subdirBaos.toByteArray());
        // Compares the full block size, header plus out-of-line values, with Short.MAX_VALUE, and
        // throws instead of returning a block larger than that.
        if (headerSize + subdirBaos.size() > Short.MAX_VALUE) {
            throw new IOException("Number of elements too large to save");
        }
        return baos.toByteArray();
    }

    /**
     * Returns null when the tag is absent, and also when getStringValue cannot render the stored
     * type.
     */
    public String get(Tags tag) {
        final MakerNoteContainer container = mMakerNotesMap.get(tag.mCode);
        if (container != null) {
            return container.getStringValue(isLittleEndian());
        }
        return null;
    }

    /**
     * Stores val as given, with no check that its length matches type width times count. The bytes
     * must already be in mByteOrder, because buildRawOutput writes them unchanged and
     * getStringValue decodes them with that order.
     */
    public void set(final int tag, final int type, final int count, final byte[] val) {
        final MakerNoteContainer value =
                new MakerNoteContainer(type, count, val);
        if (Util.VERBOSE) {
            final Tags tagEnum = Tags.getTag(tag);
            Log.v(TAG, "manual set: " +
                    (tagEnum != null ? tagEnum.toString() : tag)
                    + "(" + val + "bytes)" + "="
                    + value.getStringValue(isLittleEndian()));
        }
        mMakerNotesMap.put(tag, value);
    }

    /**
     * Adds entries that are each introduced by an 'EM' marker.
     * @param input little-endian byte array of 'EM' entries to add
     */
    public void addEntryMarkerData(final byte[] input) throws IOException {
        // The entry-marker input is always little-endian, whatever mByteOrder is; only the values
        // are converted below.
        final ByteOrderedDataInputStream dataStream = new ByteOrderedDataInputStream(input);
        dataStream.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        // Each entry header is 'E', 'M', a 2-byte tag, a 1-byte type and a 2-byte count, followed
        // by that many elements of the type's width.
        while (dataStream.available() > 7) { // 'EM' + tag + type + count take 7 bytes
            int em = dataStream.read();
            // A bad marker stops all further parsing, but the entries already passed to set stay
            // in the map.
            if (em != 'E' || dataStream.read() != 'M') {
                Log.e(TAG, "Unable to parse, bad entry markers");
                return;
            }
            final int tag = dataStream.readUnsignedShort();
            final int type = dataStream.read();
            final int count = dataStream.readUnsignedShort();
            // The type here is a single byte, unlike the 2-byte type field in the directory read
            // by readTags.
            if (type >= MOT_MAKERNOTES_BYTES_PER_FORMAT.length) {
                Log.e(TAG, "Unable to parse, unknown type " + type);
                return;
            }

            byte[] val = null;
            // For a big-endian target, multi-byte values are re-encoded element by element; a
            // 16-bit value 0x1234 arrives as 34 12 and is stored as 12 34.
            if (!isLittleEndian()) {
                final int size = MOT_MAKERNOTES_BYTES_PER_FORMAT[type] * count;
                switch (type) {
                    case TYPE_UNSIGNED_BYTE:
                    case TYPE_ASCII:
                    case TYPE_SIGNED_BYTE:
                    case TYPE_UNDEFINED:
                        val = new byte[size];
                        dataStream.readFully(val);
                        break;
                    case TYPE_UNSIGNED_SHORT:
                    case TYPE_SIGNED_SHORT:
                        final ByteArrayOutputStream bs1 = new ByteArrayOutputStream();
                        final ByteOrderedDataOutputStream ds1
                                = new ByteOrderedDataOutputStream(new DataOutputStream(bs1),
                                mByteOrder);
                        // Each short is read little-endian from the input and written in
                        // mByteOrder, so the stored value is count * 2 bytes.
                        for (int i = 0; i < count; i++) {
                            ds1.writeShort(dataStream.readShort());
                        }
                        val = bs1.toByteArray();
                        break;
                    case TYPE_UNSIGNED_LONG:
                    case TYPE_SIGNED_LONG:
                    case TYPE_SINGLE_FLOAT:
                        final ByteArrayOutputStream bs2 = new ByteArrayOutputStream();
                        final ByteOrderedDataOutputStream ds2
                                = new ByteOrderedDataOutputStream(new DataOutputStream(bs2),
                                mByteOrder);
                        for (int i = 0; i < count; i++) {
                            ds2.writeInt(dataStream.readInt());
                        }
                        val = bs2.toByteArray();
                        break;
                    case TYPE_UNSIGNED_RATIONAL:
                    case TYPE_SIGNED_RATIONAL:
                    case TYPE_DOUBLE_FLOAT:
                        final ByteArrayOutputStream bs3 = new ByteArrayOutputStream();
                        final ByteOrderedDataOutputStream ds3
                                = new ByteOrderedDataOutputStream(new DataOutputStream(bs3),
                                mByteOrder);
                        // Each 8-byte element is converted as one long, so the stored value is
                        // count * 8 bytes.
                        for (int i = 0; i < count; i++) {
                            ds3.writeLong(dataStream.readLong());
                        }
                        val = bs3.toByteArray();
                        Log.e(TAG, "Unknown type, update the parser");
                        break;
                    default:
                        Log.e(TAG, "Unknown type, update the parser");
                }
            }
            else {
                // The input is already little-endian, which matches the target order here, so the
                // bytes are copied as they are.
                final int size = MOT_MAKERNOTES_BYTES_PER_FORMAT[type] * count;
                val = new byte[size];
                dataStream.readFully(val);
            }
            set(tag, type, count, val);
        }
    }

    private boolean isLittleEndian() {
        return mByteOrder == ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Reads the 10 header bytes before the directory. Only the signature can make it fail; the
     * revisions are logged and the tag count is returned unchecked.
     */
    private int initialize(final ByteOrderedDataInputStream in) throws IOException {
        // Read and verify the vendor signature at the head of the maker notes.
        final byte[] vendorSig = new byte[VENDOR_SIGNATURE_SIZE];
        in.readFully(vendorSig);
        // Decodes the first three bytes and leaves out the trailing zero, so "MOT" is compared
        // with the signature text alone.
        String s = new String(vendorSig, 0, vendorSig.length - 1, "UTF-8");
        if (!MOT.equals(s)) {
            throw new IOException("Not Motorola MakerNotes Format: "
                    + s);
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "VENDOR_SIGNATURE: " + s);
        }

        int revision = in.readUnsignedShort();
        if (Util.VERBOSE) {
            Log.v(TAG, "STRUCT REV: " + Integer.toHexString(revision));
        }

        int tagRevision = in.readUnsignedShort();
        if (Util.VERBOSE) {
            Log.v(TAG, "TAG REV: " + Integer.toHexString(tagRevision));
        }

        int tagCount = in.readUnsignedShort();
        if (Util.VERBOSE) {
            Log.v(TAG, "TAG COUNT: " + tagCount);
        }

        return tagCount;
    }

    /**
     * Each call consumes exactly 12 bytes: 8 for tag, type and count, then 4 that are either
     * skipped, read as an offset, or read as inline bytes plus padding.
     */
    private void readTags(final ByteOrderedDataInputStream dataStream, final byte[] in)
            throws IOException {
        final int tag = dataStream.readUnsignedShort();
        final int type = dataStream.readUnsignedShort();
        final int count = dataStream.readInt();
        // An unknown tag is only logged when debugging; its value is still read and stored.
        final Tags tagEnum = Tags.getTag(tag);
        if (tagEnum == null) {
            if (Util.DEBUG) {
                Log.w(TAG, "Unsupported tag 0x" + Integer.toHexString(tag));
            }
        }

        // For an unknown type the width is not known, so the 4-byte value field is skipped and the
        // entry is dropped.
        if (type >= MOT_MAKERNOTES_BYTES_PER_FORMAT.length) {
            if (Util.DEBUG) {
                Log.w(TAG, "Unknown type, update the parser");
            }
            dataStream.skipBytes(4);
            return;
        }

        // Multiplied as a long so that a large count cannot overflow: count 0x7FFFFFFF times 8
        // would wrap as an int. A negative count gives a negative product and is rejected, as is
        // any size larger than the whole input.
        final long byteCount = (long) MOT_MAKERNOTES_BYTES_PER_FORMAT[type] * count;
        if (byteCount < 0 || byteCount > in.length) {
            throw new IOException("Invalid maker note value size: " + byteCount);
        }
        int bytes = (int) byteCount;
        byte[] val = new byte[bytes];
        // Values over 4 bytes sit at an offset from the start of in. The bound is written as
        // offset > in.length - bytes so the check cannot overflow, and it guarantees that offset +
        // bytes <= in.length.
        if (bytes > 4) {
            final int offset = dataStream.readInt();
            if (offset < 0 || offset > in.length - bytes) {
                throw new IOException("Invalid maker note value offset: " + offset);
            }
            System.arraycopy(in, offset, val, 0, bytes);
        } else {
            // Inline values are left-aligned, so after the value bytes the rest of the field is
            // skipped; a 1-byte value skips 3.
            for (int i = 0; i < bytes; i++) {
                val[i] = dataStream.readByte();
            }
            dataStream.skipBytes(4 - bytes);
        }

        final MakerNoteContainer value = new MakerNoteContainer(type, count, val);
        if (Util.VERBOSE) {
            Log.v(TAG, (tagEnum != null ? tagEnum.toString() : tag)
                    + "(" + bytes + "bytes)" + "="
                    + value.getStringValue(isLittleEndian()));
        }

        // A tag that appears twice keeps the later entry.
        mMakerNotesMap.put(tag, value);
    }


    /**
     * Formats numVals signed bytes as comma-separated decimals, such as "1,-2,3"; byte order does
     * not matter for single bytes, so littleEndian is ignored. buf must hold at least numVals
     * bytes.
     */
    private static String parseBytes(final byte[] buf, final int numVals,
                                     final boolean littleEndian) {
        if (numVals == 1) {
            return Integer.toString(readByte(buf, 0));
        }
        StringBuilder sb = new StringBuilder(128);
        int pos = 0;
        for (int i = 0; i < numVals; i++) {
            final int valInt = readByte(buf, pos);
            pos += 1;
            sb.append(Integer.toString(valInt));
            if (i != numVals - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * Masks each byte to 0..255, so 0xFF prints as "255" here but as "-1" in parseBytes.
     */
    private static String parseUbytes(final byte[] buf, final int numVals,
            final boolean littleEndian) {
        if (numVals == 1) {
            return Integer.toString(readUbyte(buf, 0));
        }

        StringBuilder sb = new StringBuilder(128);
        int pos = 0;
        for (int i = 0; i < numVals; i++) {
            final short valInt = readUbyte(buf, pos);
            pos += 1;
            sb.append(Integer.toString(valInt));
            if (i != numVals - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * Reads numVals signed 16-bit values, 2 bytes apart; the big-endian bytes FF FE give "-2".
     */
    private static String parseShorts(final byte[] buf, final int numVals,
                                     final boolean littleEndian) {
        if (numVals == 1) {
            return Integer.toString(readShort(buf, 0, littleEndian));
        }
        StringBuilder sb = new StringBuilder(128);
        int pos = 0;
        for (int i = 0; i < numVals; i++) {
            final short valShort = readShort(buf, pos, littleEndian);
            pos += 2;
            sb.append(Integer.toString(valShort));
            if (i != numVals - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * Reads through char, which is unsigned, so the same bytes FF FE give "65534".
     */
    private static String parseUshorts(final byte[] buf, final int numVals,
            final boolean littleEndian) {
        if (numVals == 1) {
            final char valInt = readUshort(buf, 0, littleEndian);
            return Integer.toString(valInt);
        }
        StringBuilder sb = new StringBuilder(128);
        int pos = 0;
        for (int i = 0; i < numVals; i++) {
            final char valInt = readUshort(buf, pos, littleEndian);
            pos += 2;
            sb.append(Integer.toString(valInt));
            if (i != numVals - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * Reads numVals signed 32-bit values, 4 bytes apart, so buf must hold numVals * 4 bytes.
     */
    private static String parseInts(final byte[] buf, final int numVals,
                                      final boolean littleEndian) {
        if (numVals == 1) {
            return Integer.toString(readInt(buf, 0, littleEndian));
        }
        StringBuilder sb = new StringBuilder(128);
        int pos = 0;
        for (int i = 0; i < numVals; i++) {
            final int valInt = readInt(buf, pos, littleEndian);
            pos += 4;
            sb.append(Integer.toString(valInt));
            if (i != numVals - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * Uses long so that the full unsigned range 0..4294967295 prints without going negative.
     */
    private static String parseUints(final byte[] buf, final int numVals,
            final boolean littleEndian) {
        if (numVals == 1) {
            return Long.toString(readUint(buf, 0, littleEndian));
        }
        StringBuilder sb = new StringBuilder(128);
        int pos = 0;
        for (int i = 0; i < numVals; i++) {
            final long valInt = readUint(buf, pos, littleEndian);
            pos += 4;
            sb.append(Long.toString(valInt));
            if (i != numVals - 1) {
                sb.append(',');
            }
        }

        return sb.toString();
    }

    /**
     * For ASCII the count includes the terminating zero byte, so only length - 1 bytes are decoded
     * as UTF-8.
     */
    private static String parseString(final byte[] buf, final int length,
            final boolean littleEndian) throws UnsupportedEncodingException {
        return new String(buf, 0, length - 1, "UTF-8");
    }

    /**
     * Reinterprets each 4-byte word as an IEEE 754 float; the word 0x3F800000 prints as "1.0".
     */
    private static String parseFloats(final byte[] buf, final int numVals,
                                    final boolean littleEndian) {
        if (numVals == 1) {
            return Float.toString(Float.intBitsToFloat(readInt(buf, 0, littleEndian)));
        }
        StringBuilder sb = new StringBuilder(128);
        int pos = 0;
        for (int i = 0; i < numVals; i++) {
            final float valInt = Float.intBitsToFloat(readInt(buf, pos, littleEndian));
            pos += 4;
            sb.append(Float.toString(valInt));
            if (i != numVals - 1) {
                sb.append(',');
            }
        }

        return sb.toString();
    }

    /**
     * Assembles four bytes, with buf[offset] least significant for little-endian and most
     * significant for big-endian; the bytes 01 02 03 04 give 0x04030201 and 0x01020304
     * respectively.
     */
    private static int readInt(final byte[] buf, final int offset, final boolean littleEndian) {
        int val = (buf[offset] & 0xFF) << (littleEndian ? 0 : 24);
        val |= (buf[offset + 1] & 0xFF) << (littleEndian ? 8 : 16);
        val |= (buf[offset + 2] & 0xFF) << (littleEndian ? 16 : 8);
        val |= (buf[offset + 3] & 0xFF) << (littleEndian ? 24 : 0);
        return val;
    }

    /**
     * The shifts are done in int and then widened, so big-endian FF 00 00 00 first gives the long
     * 0xFFFFFFFFFF000000; the mask below turns it into 4278190080.
     */
    private static long readUint(final byte[] buf, final int offset, final boolean littleEndian) {
        long val = (buf[offset] & 0xFF) << (littleEndian ? 0 : 24);
        val |= (buf[offset + 1] & 0xFF) << (littleEndian ? 8 : 16);
        val |= (buf[offset + 2] & 0xFF) << (littleEndian ? 16 : 8);
        val |= (buf[offset + 3] & 0xFF) << (littleEndian ? 24 : 0);
        // Drop the sign extension of the int shifts
        return val & 0xFFFFFFFFL;
    }

    /**
     * Casting to short makes bit 15 the sign, giving -32768..32767.
     */
    private static short readShort(final byte[] buf, final int offset, final boolean littleEndian) {
        int val = (buf[offset] & 0xFF) << (littleEndian ? 0 : 8);
        val |= (buf[offset + 1] & 0xFF) << (littleEndian ? 8 : 0);
        return (short) val;
    }

    /**
     * char is an unsigned 16-bit type, so the result is 0..65535.
     */
    private static char readUshort(final byte[] buf, final int offset, final boolean littleEndian) {
        int val = (buf[offset] & 0xFF) << (littleEndian ? 0 : 8);
        val |= (buf[offset + 1] & 0xFF) << (littleEndian ? 8 : 0);
        return (char) val;
    }

    /**
     * Masking and then casting back to byte keeps the signed value, -128..127.
     */
    private static byte readByte(final byte[] buf, final int offset) {
        return (byte)(buf[offset] & 0xFF);
    }

    /**
     * Returned as a short so that 0..255 fits without a sign.
     */
    private static short readUbyte(final byte[] buf, final int offset) {
        return (short)(buf[offset] & 0xFF);
    }

    /**
     * One directory entry as stored: the type and count from the directory and the raw value
     * bytes, kept in the parser's byte order.
     */
    private static class MakerNoteContainer {
        public final int type;
        public final int count;
        public final byte[] bytes;

        private MakerNoteContainer(int type, int count, byte[] bytes) {
            this.type = type;
            this.count = count;
            this.bytes = bytes;
        }

        /**
         * Chooses a decoder by type and passes count as the number of elements, or as the byte
         * length for ASCII. It returns null for rational, double and unknown types, and when UTF-8
         * decoding throws.
         */
        public String getStringValue (boolean isLittleEndian) {
            String s = null;
            switch (type) {
                case TYPE_ASCII:
                    try {
                        s = parseString(bytes, count, isLittleEndian);
                    }
                    catch(UnsupportedEncodingException e) {
                        // leave the value as null
                    }
                    break;
                case TYPE_SINGLE_FLOAT:
                    s = parseFloats(bytes, count, isLittleEndian);
                    break;
                case TYPE_UNSIGNED_LONG:
                    s = parseUints(bytes, count, isLittleEndian);
                    break;
                case TYPE_SIGNED_LONG:
                    s = parseInts(bytes, count, isLittleEndian);
                    break;
                case TYPE_UNSIGNED_BYTE:
                    s = parseUbytes(bytes, count, isLittleEndian);
                    break;
                case TYPE_SIGNED_BYTE:
                case TYPE_UNDEFINED:
                    s = parseBytes(bytes, count, isLittleEndian);
                    break;
                case TYPE_UNSIGNED_SHORT:
                    s = parseUshorts(bytes, count, isLittleEndian);
                    break;
                case TYPE_SIGNED_SHORT:
                    s = parseShorts(bytes, count, isLittleEndian);
                    break;
                case TYPE_DOUBLE_FLOAT:
                case TYPE_UNSIGNED_RATIONAL:
                case TYPE_SIGNED_RATIONAL:
                    if (Util.VERBOSE) {
                        Log.v(TAG, "Don't support RATIONAL or DOUBLE FLOATS yet");
                    }
                default:
                    if (Util.VERBOSE) {
                        Log.v(TAG, "Unknown type, update the parser");
                    }
                    break;
            }
            return s;
        }
    }
}
