/*
 * Converts a CapturedImageMediaData, together with the ImageCaptureRecord it carries, to and from
 * compact JSON that uses short key names. convertToJson and convertFromJson each build a new Gson
 * with ImageCaptureRecordTypeAdapterFactory registered. That factory hands Gson hand-written
 * adapters for the media data, the capture record, Location and Uri, plus an adapter that writes
 * and reads only null for byte data, bitmaps, methods, capture holders and string maps. The media
 * data adapter writes and reads its record by calling back into the same Gson, so the record
 * adapter, its shot Bundle and settings map helpers, and reflection over nested objects all go
 * through one factory. On reading, the media data, record, shot bundle and settings readers
 * rebuild their objects from defaults and throw IOException on any key they do not know.
 */
package com.motorola.camera.utility;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.saving.CaptureHolder;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.settings.SettingsManager;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Json Utility to perform Json serialization & deserialization of {@link com.motorola.camera.fsm.camera.record.ImageCaptureRecord} object
 */
public class GsonUtility {

    private static final String TAG = GsonUtility.class.getSimpleName();

    /**
     * No instances are made; both conversions are static and build their own Gson on each call, so
     * callers share no state.
     */
    private GsonUtility() {
    }

    /**
     * Interface to perform Json deserialization from input json string
     *
     * @param json
     *            input Json String to be converted to object
     * @return {@link CapturedImageMediaData} which is converted object
     */
    public static CapturedImageMediaData convertFromJson(String json) {
        // A new Gson, and with it a new factory, is built on every call and nothing is cached
        // between conversions; the timing below covers only fromJson, not this setup.
        Gson gson = getCaptureRecordJsonDeserialize();
        // Stays null when parsing fails, and that null is what the caller receives in that case;
        // Gson also returns null for a null input string.
        CapturedImageMediaData captureRecord = null;
        try {
            if (Util.DEBUG) {
                Log.d(TAG, "converting json to media object now ==> " + System.nanoTime());
            }
            // Elapsed time is taken with nanoTime and divided by 1,000,000 using integer division,
            // so 2,750,000 ns is logged as 2 ms and a parse shorter than a millisecond is logged
            // as 0.
            long startTime = System.nanoTime();
            // Gson asks the registered factory for an adapter and gets
            // CapturedMediaDataTypeAdapter; the IOExceptions it throws, such as for an unknown key
            // or a missing capture record, reach this point wrapped by Gson as
            // JsonSyntaxException.
            captureRecord = gson.fromJson(json, CapturedImageMediaData.class);
            long endTime = System.nanoTime();
            long duration = (endTime - startTime) / 1000000;
            if (Util.DEBUG) Log.d(TAG, "Time required to convert time in milliseconds" + duration);
            if (Util.DEBUG) {
                Log.d(TAG, "converting json to media object successful ==> " + captureRecord);
            }
        } catch (JsonSyntaxException e) {
            // Only JsonSyntaxException is caught; the error is logged whatever Util.DEBUG is, and
            // the method falls through to return null. Other runtime exceptions, such as
            // IllegalArgumentException from an enum valueOf given a name the enum lacks, are not
            // handled here and propagate to the caller.
            Log.e(TAG, "failed while converting json to media record. Error : ", e);
        }
        return captureRecord;
    }

    /**
     * Interface to perform Json serialization of {@link CapturedImageMediaData}
     *
     * @param captureRecord object to be converted to Json String
     * @return {@link String} which is converted string
     */
    public static String convertToJson(CapturedImageMediaData captureRecord) {
        // Uses the same factory as reading, so the keys written are exactly those the readers
        // match on. Passing the class explicitly makes Gson choose the CapturedImageMediaData
        // adapter, and a null record comes out as the JSON text null.
        Gson gson = getCaptureRecordJsonSerialize();
        return gson.toJson(captureRecord, CapturedImageMediaData.class);
    }

    /**
     * Builds the Gson used for parsing; pretty printing affects only output, so it has no effect
     * here, and the factory is what routes the custom types to the hand-written adapters instead
     * of field reflection.
     */
    private static Gson getCaptureRecordJsonDeserialize() {
        final GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        builder.registerTypeAdapterFactory(new ImageCaptureRecordTypeAdapterFactory());
        return builder.create();
    }

    /**
     * Builds the Gson used for writing with the same setup as the parsing Gson; pretty printing
     * adds newlines and two-space indentation, which the reader skips as whitespace.
     */
    private static Gson getCaptureRecordJsonSerialize() {
        final GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        builder.registerTypeAdapterFactory(new ImageCaptureRecordTypeAdapterFactory());
        return builder.create();
    }

    /**
     * Supplies the adapters that fix the JSON layout for media data, capture records, Location and
     * Uri, plus the null adapter for skipped types; the constants below are the JSON key names
     * those adapters write and match on. The adapters are non-static inner classes and receive the
     * Gson that called create, so their nested toJson and fromJson calls come back through this
     * same factory.
     */
    public static class ImageCaptureRecordTypeAdapterFactory implements TypeAdapterFactory {

        private static final String TAG = ImageCaptureRecordTypeAdapterFactory.class.getSimpleName();

        //Location fields
        private static final String LOC_PROVIDER = "loc_prov";
        /**
         * Only these four Location properties are written and read; other Location data such as
         * accuracy or time is not stored and comes back as a newly constructed Location has it.
         */
        private static final String LOC_ALTITUDE = "loc_alt";
        private static final String LOC_LATITUDE = "loc_lat";
        private static final String LOC_LONGITUDE = "loc_long";

        //Uri fields
        private static final String CMD_STORED_URI = "str_uri";

        //Media data fields
        private static final String CIMD_BYTEBUFFER_URL = "byt_buf_url";
        /**
         * Keys of the outer media data object. The capture record sits nested under cap_rec as its
         * own JSON object, so these names only need to differ from one another.
         */
        private static final String CIMD_DATASIZE = "dat_siz";
        private static final String CIMD_RAWDATA = "raw_dat";
        private static final String CMD_CAPTURE_LOGGED = "cap_log";
        private static final String CMD_CAPTURE_RECORD = "cap_rec";
        private static final String CIMD_SNAPTYPE = "snap_typ";
        private static final String CIMD_REPROCESSTYPE = "reproc_typ";

        //Image capture record fields
        private static final String ICR_PLAY_SHUTTER = "play_shutter";
        private static final String ICR_MCF_CAPTURE = "mcf_capture";
        private static final String ICR_INST_TYP = "inst_typ";
        /**
         * Same text as CIMD_REPROCESSTYPE; they do not clash because one is matched inside the
         * media data object and the other inside the nested capture record object, each by its own
         * switch.
         */
        private static final String ICR_REPROC_TYP = "reproc_typ";
        private static final String ICR_SCN_MOD = "scn_mod";
        private static final String ICR_PRIORITY = "priority";
        private static final String ICR_RAW = "raw";
        private static final String ICR_CRP_INSTA_PRINT = "crp_insta_print";
        private static final String ICR_ULTRA_WIDE = "ultra_wide";
        private static final String ICR_ULTRA_WIDE_FRONT = "ultra_wide_front";
        private static final String ICR_SEGM = "segm";
        private static final String ICR_IS_BG_PROC = "is_bg_proc";
        private static final String ICR_IS_WATERMARK = "is_watermark_enabled";
        private static final String ICR_MS_COUNT = "ms_count";
        /**
         * CR_ and ICR_ keys share one JSON object and one switch in readObject, so every value in
         * these two groups must differ; a repeated string would be a duplicate case label and fail
         * to compile.
         */
        private static final String CR_SEQ_ID = "seq_id";
        private static final String CR_SESSION_ID = "ses_id";
        private static final String CR_CAP_TIME = "cap_time";
        private static final String CR_STR_LOC = "str_loc";
        private static final String CR_FILE_NAME = "file_name";
        private static final String CR_GPS_LOC = "gps_loc";
        private static final String CR_ORIENTATION = "orien";
        private static final String CR_SHOT_TYPE = "shot_type";
        private static final String CR_CAP_MOD = "cap_mod";
        private static final String CR_REC_EXT_INFO = "rec_ext_info";
        private static final String CR_ELAPS_INTR_STR = "elaps_intr_str";
        private static final String CR_CAM_ID = "cam_id";
        private static final String CR_CAM_FAC_ID = "cam_fac_id";
        private static final String CR_ANLY_LOG = "anly_log";
        private static final String CR_EXT_BFR_DONE = "ext_bfr_done";
        private static final String CR_SHOT_BNDL = "shot_bndl";
        private static final String CR_SETTING_MAP = "setting_map";

        //Shot bundle
        private static final String SB_CAPTURE_TRIGGER = "sb_cap_trg";
        /**
         * Shot bundle constants are only the JSON names; the Bundle keys they map to are the
         * string literals in writeShotBundle and readBundle, and both switches must be changed
         * together when a key is added.
         */
        private static final String SB_KEY_CODE = "sb_key_cod";
        private static final String SB_CAPTURE_TYPE = "sb_cap_typ";
        private static final String SB_CAPTURE_AUTO_CAPTURE_TYPE = "sb_cap_auto_cap_typ";
        private static final String SB_LOCATION = "sb_loc";
        private static final String SB_MULTI_SHOT_COUNT = "sb_multi_shot_ct";
        private static final String SB_ALTERNATE_SHOT = "sb_alt_shot";
        private static final String SB_ALTERNATE_SHOT_INDEX = "sb_alt_sht_idx";
        private static final String SB_REVIEW_REQUIRED = "sb_rev_req";
        private static final String SB_CAPTURE_TIMESTAMP = "sb_cap_timestmp";
        private static final String SB_TIMER = "sb_timer";
        private static final String SB_REVIEW_ACCEPT = "sb_rev_accept";
        private static final String SB_UUID = "sb_uuid";
        private static final String SB_ON_DOWN = "sb_on_down";
        private static final String SB_ON_UP = "sb_on_up";
        private static final String SB_SCENE_MODE = "sb_scn_mod";

        //Settings values
        private static final String SM_GEO_LOCATION_ENABLE = "sm_geo_loc_enable";
        /**
         * Settings keys name entries of the JSON settings object; the map entries they correspond
         * to are keyed by each SettingsManager constant's mName, both when writing and when
         * reading.
         */
        private static final String SM_STORAGE = "sm_storage";
        private static final String SM_SHUTTER_TONE = "sm_shutter_tone";
        private static final String SM_PREVIEW_SIZE = "sm_preview_size";
        private static final String SM_VIEWFINDER = "sm_viewfinder";
        private static final String SM_MODE = "sm_mode";
        private static final String SM_FACE_BEAUTY = "sm_face_beauty";
        private static final String SM_FACE_BEAUTY_LEVEL = "sm_face_beauty_level";
        private static final String SM_GESTURE_CAPTURE = "sm_gesture_capture";
        private static final String SM_AUTO_SMILE_CAPTURE = "sm_auto_smile_capture";
        private static final String SM_WATER_MARK = "sm_water_mark";
        private static final String SM_DUAL_SCREEN_REVIEW = "sm_dual_screen_review";
        private static final String SM_DUAL_SCREEN_ANIMATION = "sm_dual_screen_animation";
        private static final String SM_TIMER = "sm_timer";
        private static final String SM_FLASH = "sm_flash";
        private static final String SM_FOCUS_MODE = "sm_focus_mode";
        private static final String SM_CAPTURE_ACTION = "sm_capture_action";
        private static final String SM_PICTURE_SIZE = "sm_picture_size";
        private static final String SM_AE_COMPENSATION = "sm_ae_compensation";
        private static final String SM_DTFE = "sm_dtfe";
        private static final String SM_MOT_MOD_CAMERA = "sm_mot_mod_camera";
        private static final String SM_MOT_MOD_NAME = "sm_mot_mod_name";
        /**
         * Written and matched using exactly this text; because readSettingMap throws on unknown
         * keys, renaming it would make JSON written with the current name unreadable.
         */
        private static final String SM_MOT_MOD_ZOOM_CUR = "mot_mod_zoom_cur";
        private static final String SM_ZOOM = "sm_zoom";
        private static final String SM_SMART_COMPOSITION = "sm_smart_composition";
        private static final String SM_HDR = "sm_hdr";

        //Point separator
        private static final String SB_POINT_SEP = "-";

        /**
         * Types handled by SkipTypeAdapter: any value of exactly one of these types, most often a
         * field inside an object Gson serializes by reflection, is written as null and read back
         * as null. The test is Type equality, not assignability, so for example a Map with other
         * type arguments falls through to Gson's default adapters.
         */
        private final Set<Type> SKIP_FIELD_SET = Collections.unmodifiableSet(new HashSet<Type>(Arrays.asList(Method.class, Byte[].class, Byte.class,
                byte[].class, byte.class, Bitmap.class, CaptureHolder.class,
                new TypeToken<Map<String, String>>() {}.getType(),
                new TypeToken<byte[]>() {}.getType())));

        /**
         * Gson calls this once for each type it needs and caches the result for the life of that
         * Gson, which here is a single conversion. The first four tests use isAssignableFrom on
         * the raw type, so subclasses also get the custom adapters, and an earlier test wins if a
         * type would match more than one.
         */
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            //custom type adapter for Location class
            if (Location.class.isAssignableFrom(type.getRawType())) {
                return (TypeAdapter<T>) new LocationTypeAdapter(gson);
            }
            //Custom type adapter for Uri class
            if (Uri.class.isAssignableFrom(type.getRawType())) {
                // Uri is abstract, so runtime values are always subclasses; only an assignability
                // test, not class equality, can route them to this adapter.
                return (TypeAdapter<T>) new UriTypeAdapter(gson);
            }
            //Custom type adapter for ImageCaptureRecord class
            if(ImageCaptureRecord.class.isAssignableFrom(type.getRawType())) {
                return (TypeAdapter<T>) new CaptureRecordTypeAdapter(gson);
            }
            //Custom type adapter for CapturedMediaData class
            if(CapturedImageMediaData.class.isAssignableFrom(type.getRawType())) {
                return (TypeAdapter<T>) new CapturedMediaDataTypeAdapter(gson);
            }
            //skip fields of particular type, as gson reflection serialize/deserialize the field
            if (SKIP_FIELD_SET.contains(type.getType())) {
                return (TypeAdapter<T>) new SkipTypeAdapter(gson);
            }
            // Returning null makes Gson ask the next factory, ending with its built-in and
            // reflective adapters, for every other type.
            return null; // use next adapter
        }

        /**
         * Custom adapter to skip particular field
         */
        public class SkipTypeAdapter extends TypeAdapter<Object> {

            final Gson mGson;

            @SuppressWarnings("unused")
            SkipTypeAdapter(Gson gson) {
                this.mGson = gson;
            }

            @Override
            public void write(JsonWriter out, Object value) throws IOException {
                // Every value of a skipped type, null or not, is written as JSON null, so bytes,
                // bitmaps, methods and the other listed types never reach the output.
                out.nullValue();
            }

            @Override
            public Object read(JsonReader in) throws IOException {
                // nextNull throws IllegalStateException if the next token is not null, so this
                // reads only what write produced; the target is left null.
                in.nextNull();
                return null;
            }
        }

        /**
         * Custom adapter for Uri
         */
        public class UriTypeAdapter extends TypeAdapter<Uri> {

            final Gson mGson;

            @SuppressWarnings("unused")
            UriTypeAdapter(Gson gson) {
                this.mGson = gson;
            }

            @Override
            public void write(JsonWriter out, Uri value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                // Stores the Uri's string form; read rebuilds it with Uri.parse, so the round trip
                // keeps exactly the text toString produced.
                out.value(value.toString());
            }

            @Override
            public Uri read(JsonReader in) throws IOException {
                // peek inspects the next token without consuming it, so a JSON null has to be
                // consumed with nextNull before returning.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                // Any token other than null is read as a string; JsonReader.nextString also
                // accepts a number token and returns its text.
                return Uri.parse(in.nextString());
            }
        }

        /**
         * Custom adapter for filter
         */
        public class FilterTypeAdapter extends TypeAdapter<PhotosFiltersManager.Filter> {

            final Gson mGson;

            public FilterTypeAdapter(Gson gson) {
                this.mGson = gson;
            }

            @Override
            public void write(JsonWriter out, PhotosFiltersManager.Filter value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                out.beginObject();
                {
                    out.name("");
                }
                out.endObject();
            }

            @Override
            public PhotosFiltersManager.Filter read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                in.nextString();
                return null;
            }
        }

        /**
         * Custom adapter for Location
         */
        public class LocationTypeAdapter extends TypeAdapter<Location> {

            final Gson mGson;

            @SuppressWarnings("unused")
            LocationTypeAdapter(Gson gson) {
                this.mGson = gson;
            }

            @Override
            public void write(JsonWriter out, Location location) throws IOException {
                // A null Location is written as JSON null, which read turns back into null.
                if (location == null) {
                    out.nullValue();
                    return;
                }

                out.beginObject();
                // Coordinates are written as JSON numbers; a null provider is written by
                // JsonWriter as JSON null.
                out.name(LOC_PROVIDER).value(location.getProvider());
                out.name(LOC_ALTITUDE).value(location.getAltitude());
                out.name(LOC_LATITUDE).value(location.getLatitude());
                out.name(LOC_LONGITUDE).value(location.getLongitude());
                out.endObject();
            }

            @Override
            public Location read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                // Defaults for absent keys: a missing provider stays null and a missing coordinate
                // reads as 0.0, so an empty object {} gives a Location at latitude 0.0, longitude
                // 0.0, altitude 0.0.
                String provider = null;
                double altitude = 0.0, latitude = 0.0, longitude = 0.0;
                in.beginObject();
                // Loops until the closing brace; keys may come in any order and a repeated key
                // overwrites the earlier value.
                while (in.hasNext()) {
                    String fieldname = in.nextName();
                    switch (fieldname) {
                        case LOC_PROVIDER:
                            provider = in.nextString();
                            break;
                        case LOC_ALTITUDE:
                            altitude = in.nextDouble();
                            break;
                        case LOC_LATITUDE:
                            latitude = in.nextDouble();
                            break;
                        case LOC_LONGITUDE:
                            longitude = in.nextDouble();
                            break;
                    }
                }
                in.endObject();

                // setAltitude is called even when loc_alt was absent, so the rebuilt Location
                // always reports an altitude, 0.0 in that case.
                Location location = new Location(provider);
                location.setAltitude(altitude);
                location.setLatitude(latitude);
                location.setLongitude(longitude);

                return location;
            }
        }

        /**
         * Custom TypeAdapter for CapturedMediaData
         */
        public class CapturedMediaDataTypeAdapter extends TypeAdapter<CapturedImageMediaData> {

            final Gson mGson;

            /**
             * mGson is the Gson that created this adapter and carries the same factory, so the
             * nested record write and read go through CaptureRecordTypeAdapter.
             */
            CapturedMediaDataTypeAdapter(Gson gson) {
                this.mGson = gson;
            }

            @Override
            public void write(JsonWriter out, CapturedImageMediaData value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                out.beginObject();
                {
                    // The braces only group the body; fromCapturedMediaData writes names and
                    // values into the object opened here and must not open or close it itself.
                    fromCapturedMediaData(out, value);
                }
                out.endObject();
            }

            @Override
            public CapturedImageMediaData read(JsonReader in) throws IOException {
                // peek decides without consuming: null yields a null result, an object is parsed,
                // and any other token such as a string or array fails with the JSON path of that
                // value in the message.
                switch (in.peek()) {
                    case NULL:
                        in.nextNull();
                        return null;
                    case BEGIN_OBJECT:
                        return readObject(in);
                    default:
                        throw new IOException("expecting object: " + in.getPath());
                }
            }

            /**
             * Reference values that are null (byte buffer Uri, reprocess type, snap type, record,
             * stored Uri) are left out entirely instead of written as null, and readObject fills
             * the gaps with its defaults; the raw flag, data size and logged flag are always
             * written, and enums are stored by name().
             */
            private void fromCapturedMediaData(JsonWriter out, CapturedImageMediaData value) throws IOException {

                if(value.getByteBufferUri() != null) {
                    out.name(CIMD_BYTEBUFFER_URL).value(value.getByteBufferUri().toString());
                }
                if(value.getReprocessType() != null) {
                    out.name(CIMD_REPROCESSTYPE).value(value.getReprocessType().name());
                }
                if(value.getSnapType() != null) {
                    out.name(CIMD_SNAPTYPE).value(value.getSnapType().name());
                }
                out.name(CIMD_RAWDATA).value(value.isRawData());
                out.name(CIMD_DATASIZE).value(value.getDataSize());
                if(value.getCaptureRecord() != null) {
                    // The record is first rendered to a complete JSON string by the same Gson and
                    // then inserted as raw JSON with jsonValue, so it appears as a nested object
                    // under cap_rec rather than a quoted string; passing ImageCaptureRecord.class
                    // selects CaptureRecordTypeAdapter.
                    out.name(CMD_CAPTURE_RECORD).jsonValue(mGson.toJson(value.getCaptureRecord(), ImageCaptureRecord.class));
                }
                if(value.getStoredUri() != null) {
                    out.name(CMD_STORED_URI).value(value.getStoredUri().toString());
                }
                out.name(CMD_CAPTURE_LOGGED).value(value.isCaptureLogged());
            }

            /**
             * Each field starts at a default that also applies when its key is missing: DEFAULT
             * reprocess type, UNKNOWN snap type, not raw, size 0, not logged and null Uris. Keys
             * may arrive in any order, and only the capture record is required.
             */
            private CapturedImageMediaData readObject(JsonReader in) throws IOException {
                Mcf.ReprocessType reprocessType = Mcf.ReprocessType.DEFAULT;
                CapturedImageMediaData.SnapType snapType = CapturedImageMediaData.SnapType.UNKNOWN;
                boolean isRawData = false;
                int size = 0;
                ImageCaptureRecord captureRecord = null;
                Uri storedUri = null;
                boolean isCaptureLogged = false;
                Uri byteBufferUri = null;

                in.beginObject();
                while(in.hasNext()) {
                    String fieldName = in.nextName();
                    switch (fieldName) {
                        case CIMD_BYTEBUFFER_URL:
                            // The writer omits this key when the Uri is null, so a string value is
                            // always expected here and Uri.parse rebuilds it.
                            byteBufferUri = Uri.parse(in.nextString());
                            break;
                        case CIMD_REPROCESSTYPE:
                            // valueOf needs the exact constant name written by name(); a renamed
                            // or removed enum constant makes it throw IllegalArgumentException.
                            reprocessType = Mcf.ReprocessType.valueOf(in.nextString());
                            break;
                        case CIMD_SNAPTYPE:
                            snapType = CapturedImageMediaData.SnapType.valueOf(in.nextString());
                            break;
                        case CIMD_RAWDATA:
                            isRawData = in.nextBoolean();
                            break;
                        case CIMD_DATASIZE:
                            // nextInt accepts a JSON number or numeric string that fits an int and
                            // throws NumberFormatException otherwise, so the stored size must be
                            // within the int range.
                            size = in.nextInt();
                            break;
                        case CMD_CAPTURE_RECORD:
                            // Delegates to the same Gson, which parses the nested object in place
                            // from this reader and leaves it after the object's closing brace,
                            // ready for the next key.
                            captureRecord = mGson.fromJson(in, ImageCaptureRecord.class);
                            break;
                        case CMD_STORED_URI:
                            storedUri = Uri.parse(in.nextString());
                            break;
                        case CMD_CAPTURE_LOGGED:
                            isCaptureLogged = in.nextBoolean();
                            break;
                        default:
                            // Any key not listed aborts parsing; the message shows in.peek(),
                            // which is the token type of the value that follows, not the key
                            // itself.
                            throw new IOException("Unknown field name while parsing CapturedMediaData:" + in.peek());
                    }
                }
                in.endObject();
                //Note: capture record is needed for CapturedMediaData object and its missing in json.
                // So throwing custom exception
                if (captureRecord == null) {
                    // Thrown only after the whole object has been consumed, so a record-less
                    // object fails even when every other key is valid; Gson passes it on to
                    // convertFromJson as a JsonSyntaxException.
                    throw new IOException("Malformed Json. Failed to deserialize Image Capture Record data");
                }

                // The constructor takes the record, snap type, raw flag and reprocess type; the
                // remaining values are applied with setters afterwards, null Uris included.
                CapturedImageMediaData capturedMediaData = new CapturedImageMediaData(captureRecord, snapType, isRawData, reprocessType);
                capturedMediaData.setDataSize(size);
                capturedMediaData.setStoredUri(storedUri);
                capturedMediaData.setCaptureLogged(isCaptureLogged);
                capturedMediaData.setByteBufferUri(byteBufferUri);
                return capturedMediaData;
            }
        }

        /**
         * Custom TypeAdapter for ImageCaptureRecord
         */
        public class CaptureRecordTypeAdapter extends TypeAdapter<ImageCaptureRecord> {

            final Gson mGson;

            CaptureRecordTypeAdapter(Gson gson) {
                this.mGson = gson;
            }

            @Override
            public void write(JsonWriter out, ImageCaptureRecord value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                out.beginObject();
                {
                    fromCaptureRecord(out, value);
                }
                out.endObject();
            }

            @Override
            public ImageCaptureRecord read(JsonReader in) throws IOException {
                // Same dispatch as the media data reader: null gives null, an object is parsed,
                // and any other token throws with the JSON path.
                switch (in.peek()) {
                    case NULL:
                        in.nextNull();
                        return null;
                    case BEGIN_OBJECT:
                        return readObject(in);
                    default:
                        throw new IOException("expecting object: " + in.getPath());
                }
            }

            /**
             * Reference fields are written only when non-null and primitive fields always; enums
             * are stored by name(), and every key lands in the same JSON object whichever group it
             * is listed under.
             */
            private void fromCaptureRecord(JsonWriter out, ImageCaptureRecord value) throws IOException {

                //assign non-optional values at the beginning
                out.name(ICR_PLAY_SHUTTER).value(value.mPlayShutter);
                out.name(ICR_MCF_CAPTURE).value(value.mMcfCapture);
                if (value.mInstanceType != null) {
                    out.name(ICR_INST_TYP).value(value.mInstanceType.name());
                }
                if (value.mReprocessType != null) {
                    out.name(ICR_REPROC_TYP).value(value.mReprocessType.name());
                }
                if (value.mSceneMode != null) {
                    out.name(ICR_SCN_MOD).value(value.mSceneMode.name());
                }
                out.name(ICR_PRIORITY).value(value.mPriority);
                out.name(ICR_RAW).value(value.mRaw);
                out.name(ICR_CRP_INSTA_PRINT).value(value.mCropInstaPrint);
                out.name(ICR_ULTRA_WIDE).value(value.mUltraWide);
                out.name(ICR_ULTRA_WIDE_FRONT).value(value.mUltraWideFront);
                out.name(ICR_SEGM).value(value.mSegmentation);
                out.name(ICR_IS_BG_PROC).value(value.mIsBgProcessRequire);
                out.name(ICR_IS_WATERMARK).value(value.mNeedWatermark);
                out.name(ICR_MS_COUNT).value(value.mMsCount);

                //optional fields
                if (value.mSeqId != null) {
                    // Serialized through the same Gson, by reflection unless the factory matches
                    // its type, so any of its fields whose type is in SKIP_FIELD_SET comes out as
                    // null; the result is inserted as a nested object.
                    out.name(CR_SEQ_ID).jsonValue(mGson.toJson(value.mSeqId));
                }
                // Session id and rec_ext_info are written, but readObject only consumes these two
                // values, so the rebuilt record keeps whatever its constructor set for them.
                out.name(CR_SESSION_ID).value(value.mSessionId);
                out.name(CR_CAP_TIME).value(value.mCaptureTime);
                if (value.mStorageLocation != null) {
                    // Written as text through toString and rebuilt with Uri.parse when read.
                    out.name(CR_STR_LOC).value(value.mStorageLocation.toString());
                }
                if (value.mFileName != null) {
                    // FileName is also handled by the same Gson and inserted as a nested object;
                    // readObject parses it back with FileName.class.
                    out.name(CR_FILE_NAME).jsonValue(mGson.toJson(value.mFileName));
                }
                if (value.mGpsLocation != null) {
                    // As a Location it goes through LocationTypeAdapter, which keeps only
                    // provider, altitude, latitude and longitude.
                    out.name(CR_GPS_LOC).jsonValue(mGson.toJson(value.mGpsLocation));
                }
                out.name(CR_ORIENTATION).value(value.mOrientation);
                if (value.mShotType != null) {
                    out.name(CR_SHOT_TYPE).value(value.mShotType.name());
                }
                out.name(CR_CAP_MOD).value(value.mCaptureMode);
                out.name(CR_REC_EXT_INFO).value(value.mRecordExtendedInfo);
                out.name(CR_ELAPS_INTR_STR).value(value.mElapsedIntervalStart);
                out.name(CR_CAM_ID).value(value.mCameraId);
                out.name(CR_CAM_FAC_ID).value(value.mCameraFacingId);
                out.name(CR_ANLY_LOG).value(value.mAnalyticsLog);
                out.name(CR_EXT_BFR_DONE).value(value.mExitBeforeDone);
                // The key is written first and the helper then supplies the value; because of this
                // check, writeShotBundle's own null branch is never reached from here.
                if(value.mShotBundle != null) {
                    out.name(CR_SHOT_BNDL);
                    writeShotBundle(value.mShotBundle, out);
                }
                // A non-null but empty settings map still gets its key, and writeSettingMap writes
                // null for it, which readMap turns into an empty map.
                if(value.mSettingValues != null) {
                    out.name(CR_SETTING_MAP);
                    writeSettingMap(value.mSettingValues, out);
                }
            }

            /**
             * The constructor requires a camera id, shutter flag, bundle and shot type, so fixed
             * values are passed first and then overwritten by whichever keys appear; a field whose
             * key is absent keeps what the constructor derived from these values.
             */
            private ImageCaptureRecord readObject(JsonReader in) throws IOException {
                //placeholder values for initial construction
                byte inCameraId = 1;
                boolean playShutter = true;
                Bundle shotBundle = new Bundle();
                ShotType shotType = ShotType.SINGLE;


                //Read and create the target object
                ImageCaptureRecord captureRecord = new ImageCaptureRecord(inCameraId, playShutter, shotBundle, shotType);

                //populate the object.
                in.beginObject();
                // Keys are handled in any order, and each case must consume exactly one value so
                // that the next nextName call lines up.
                while(in.hasNext()) {
                    String fieldName = in.nextName();
                    switch(fieldName) {
                        case CR_SEQ_ID:
                            // Parsed by the same Gson straight from this reader, the reverse of
                            // the nested object written by fromCaptureRecord.
                            captureRecord.mSeqId = mGson.fromJson(in, SequenceIdentifier.class);
                            break;
                        case CR_SESSION_ID:
                            // nextInt still throws NumberFormatException if the value is not an
                            // int, even though the result is discarded.
                            in.nextInt();
                            break;
                        case CR_CAP_TIME:
                            captureRecord.mCaptureTime = in.nextLong();
                            break;
                        case CR_STR_LOC:
                            captureRecord.mStorageLocation = Uri.parse(in.nextString());
                            break;
                        case CR_FILE_NAME:
                            captureRecord.mFileName = mGson.fromJson(in, FileName.class);
                            break;
                        case CR_GPS_LOC:
                            captureRecord.mGpsLocation = mGson.fromJson(in, Location.class);
                            break;
                        case CR_ORIENTATION:
                            captureRecord.mOrientation = in.nextInt();
                            break;
                        case CR_SHOT_TYPE:
                            // Enum fields are restored with valueOf, so the stored text must be an
                            // existing constant name; the same holds for the Mcf enums further
                            // down.
                            captureRecord.mShotType = ShotType.valueOf(in.nextString());
                            break;
                        case CR_CAP_MOD:
                            captureRecord.mCaptureMode = in.nextInt();
                            break;
                        case CR_REC_EXT_INFO:
                            // Read only to move the reader past the value; nothing is stored.
                            in.nextBoolean();
                            break;
                        case CR_ELAPS_INTR_STR:
                            captureRecord.mElapsedIntervalStart = in.nextLong();
                            break;
                        case CR_CAM_ID:
                            // Read with nextString, which also accepts a numeric JSON value and
                            // returns its text, so the id is recovered whether it was written as a
                            // string or a number.
                            captureRecord.mCameraId = in.nextString();
                            break;
                        case CR_CAM_FAC_ID:
                            captureRecord.mCameraFacingId = in.nextInt();
                            break;
                        case CR_ANLY_LOG:
                            captureRecord.mAnalyticsLog = in.nextBoolean();
                            break;
                        case CR_EXT_BFR_DONE:
                            captureRecord.mExitBeforeDone = in.nextBoolean();
                            break;
                        case CR_SHOT_BNDL:
                            // readShotBundle returns a new Bundle that replaces the constructor's
                            // bundle; entries are not merged.
                            captureRecord.mShotBundle = readShotBundle(in);
                            break;
                        case CR_SETTING_MAP:
                            // Replaces the settings map; a JSON null here yields an empty
                            // immutable map, not null.
                            captureRecord.mSettingValues = readMap(in);
                            break;
                        case ICR_PLAY_SHUTTER:
                            captureRecord.mPlayShutter = in.nextBoolean();
                            break;
                        case ICR_MCF_CAPTURE:
                            captureRecord.mMcfCapture = in.nextBoolean();
                            break;
                        case ICR_INST_TYP:
                            captureRecord.mInstanceType = Mcf.InstanceType.valueOf(in.nextString());
                            break;
                        case ICR_REPROC_TYP:
                            captureRecord.mReprocessType = Mcf.ReprocessType.valueOf(in.nextString());
                            break;
                        case ICR_SCN_MOD:
                            captureRecord.mSceneMode = Mcf.SceneMode.valueOf(in.nextString());
                            break;
                        case ICR_PRIORITY:
                            captureRecord.mPriority = in.nextInt();
                            break;
                        case ICR_RAW:
                            captureRecord.mRaw = in.nextBoolean();
                            break;
                        case ICR_CRP_INSTA_PRINT:
                            captureRecord.mCropInstaPrint = in.nextBoolean();
                            break;
                        case ICR_ULTRA_WIDE:
                            captureRecord.mUltraWide = in.nextBoolean();
                            break;
                        case ICR_ULTRA_WIDE_FRONT:
                            captureRecord.mUltraWideFront = in.nextBoolean();
                            break;
                        case ICR_SEGM:
                            captureRecord.mSegmentation = in.nextBoolean();
                            break;
                        case ICR_IS_BG_PROC:
                            captureRecord.mIsBgProcessRequire = in.nextBoolean();
                            break;
                        case ICR_IS_WATERMARK:
                            captureRecord.mNeedWatermark = in.nextBoolean();
                            break;
                        case ICR_MS_COUNT:
                            captureRecord.mMsCount = in.nextInt();
                            break;
                        default:
                            // An unknown key aborts the whole parse, so any key added to
                            // fromCaptureRecord needs a matching case here or every JSON it
                            // produces becomes unreadable.
                            throw new IOException("Unknown field name while parsing CaptureRecord " + in.peek());
                    }
                }
                in.endObject();

                return captureRecord;
            }

            /**
             * Walks the Bundle's actual keys and writes only those it recognizes, under the short
             * SB_ names; keys with no case are dropped without notice. Enum entries are written by
             * name() and only when non-null.
             */
            private void writeShotBundle(Bundle bundle, JsonWriter out) throws IOException {
                if(bundle == null) {
                    out.nullValue();
                    return;
                }
                out.beginObject();

                for(String name : bundle.keySet()) {
                    switch(name) {
                        case "CAPTURE_TRIGGER":
                            Serializable serialTrigger = bundle.getSerializable("CAPTURE_TRIGGER");
                            if(serialTrigger != null) {
                                Trigger.TriggerType trigger = (Trigger.TriggerType) serialTrigger;
                                out.name(SB_CAPTURE_TRIGGER).value(trigger.name());
                            }
                            break;
                        case "KEY_CODE":
                            // Bundle.getInt returns 0 when the entry is missing or holds another
                            // type, so such an entry is written as 0 rather than failing.
                            out.name(SB_KEY_CODE).value(bundle.getInt("KEY_CODE"));
                            break;
                        case "CAPTURE_TYPE":
                            Serializable serialCapType = bundle.getSerializable("CAPTURE_TYPE");
                            if(serialCapType != null) {
                                SingleShotStates.CaptureType captureType = (SingleShotStates.CaptureType) serialCapType;
                                out.name(SB_CAPTURE_TYPE).value(captureType.name());
                            }
                            break;
                        case "CAPTURE_AUTO_CAPTURE_TYPE":
                            out.name(SB_CAPTURE_AUTO_CAPTURE_TYPE).value(bundle.getInt("CAPTURE_AUTO_CAPTURE_TYPE"));
                            break;
                        case "LOCATION":
                            PointF pointF = bundle.getParcelable("LOCATION");
                            if(pointF != null) {
                                // The point becomes text as x, a dash, then y; PointF(12.5, 40.0)
                                // is written as "12.5-40.0", which readBundle splits back into two
                                // floats.
                                out.name(SB_LOCATION).value(pointF.x + "-" + pointF.y);
                            }
                            break;
                        case "MULTI_SHOT_COUNT":
                            out.name(SB_MULTI_SHOT_COUNT).value(bundle.getInt("MULTI_SHOT_COUNT"));
                            break;
                        case "CAPTURE_TIMESTAMP":
                            out.name(SB_CAPTURE_TIMESTAMP).value(bundle.getLong("CAPTURE_TIMESTAMP"));
                            break;
                        case "TIMER":
                            out.name(SB_TIMER).value(bundle.getInt("TIMER"));
                            break;
                        case "UUID":
                            out.name(SB_UUID).value(bundle.getString("UUID"));
                            break;
                        case "REVIEW_ACCEPT":
                            out.name(SB_REVIEW_ACCEPT).value(bundle.getBoolean("REVIEW_ACCEPT"));
                            break;
                        case "ALTERNATE_SHOT":
                            out.name(SB_ALTERNATE_SHOT).value(bundle.getBoolean("ALTERNATE_SHOT"));
                            break;
                        case "alternate_shot_index":
                            out.name(SB_ALTERNATE_SHOT_INDEX).value(bundle.getInt("alternate_shot_index"));
                            break;
                        case "REVIEW_REQUIRED":
                            out.name(SB_REVIEW_REQUIRED).value(bundle.getBoolean("REVIEW_REQUIRED"));
                            break;
                        case "ON_DOWN":
                            out.name(SB_ON_DOWN).value(bundle.getLong("ON_DOWN"));
                            break;
                        case "ON_UP":
                            out.name(SB_ON_UP).value(bundle.getLong("ON_UP"));
                            break;
                        case "SCENE_MODE":
                            Serializable serialSceneMode = bundle.getSerializable("SCENE_MODE");
                            if(serialSceneMode != null) {
                                Mcf.SceneMode sceneMode = (Mcf.SceneMode) serialSceneMode;
                                out.name(SB_SCENE_MODE).value(sceneMode.name());
                            }
                            break;
                    }
                }
                out.endObject();
            }

            /**
             * A JSON null becomes Bundle.EMPTY, the shared unmodifiable empty Bundle, rather than
             * null; any other non-object token throws with the JSON path.
             */
            private Bundle readShotBundle(JsonReader in) throws IOException {
                switch(in.peek()) {
                    case NULL:
                        in.nextNull();
                        return Bundle.EMPTY;
                    case BEGIN_OBJECT:
                        return readBundle(in);
                }
                throw new IOException("expecting object: " + in.getPath());
            }

            /**
             * Maps each SB_ JSON key back to its Bundle key and value type, the reverse of
             * writeShotBundle; enum entries are rebuilt with valueOf and stored with
             * putSerializable.
             */
            private Bundle readBundle(JsonReader in) throws IOException {
                Bundle bundle = new Bundle();

                in.beginObject();

                String name;

                // Each key is consumed together with its value, so the order of keys in the JSON
                // does not matter.
                while(in.hasNext()) {
                    name = in.nextName();
                    switch(name) {
                        case SB_CAPTURE_TRIGGER:
                            String capTriggerName = in.nextString();
                            Trigger.TriggerType capTrigger = Trigger.TriggerType.valueOf(capTriggerName);
                            bundle.putSerializable("CAPTURE_TRIGGER", capTrigger);
                            break;
                        case SB_KEY_CODE:
                            bundle.putInt("KEY_CODE", in.nextInt());
                            break;
                        case SB_CAPTURE_TYPE:
                            String capTypeName = in.nextString();
                            SingleShotStates.CaptureType capType = SingleShotStates.CaptureType.valueOf(capTypeName);
                            bundle.putSerializable("CAPTURE_TYPE", capType);
                            break;
                        case SB_CAPTURE_AUTO_CAPTURE_TYPE:
                            bundle.putInt("CAPTURE_AUTO_CAPTURE_TYPE", in.nextInt());
                            break;
                        case SB_LOCATION:
                            String pointString = in.nextString();
                            // Splitting on SB_POINT_SEP turns "12.5-40.0" into {"12.5", "40.0"}
                            // and then the point (12.5f, 40.0f).
                            String[] stringCoords = pointString.split(SB_POINT_SEP);
                            PointF location = null;
                            try {
                                location = new PointF(Float.parseFloat(stringCoords[0]), Float.parseFloat(stringCoords[1]));
                            } catch (NumberFormatException e) {
                                Log.w(TAG, "Unable to parse SB_LOCATION with input: " + stringCoords[0] + "," + stringCoords[1]);
                                location = null;
                            } finally {
                                // Runs on both the success and the NumberFormatException path, so
                                // the Bundle always gains a LOCATION entry for this key, holding
                                // null after a parse failure.
                                bundle.putParcelable("LOCATION", location);
                            }

                            break;
                        case SB_MULTI_SHOT_COUNT:
                            bundle.putInt("MULTI_SHOT_COUNT", in.nextInt());
                            break;
                        case SB_CAPTURE_TIMESTAMP:
                            bundle.putLong("CAPTURE_TIMESTAMP", in.nextLong());
                            break;
                        case SB_TIMER:
                            bundle.putInt("TIMER", in.nextInt());
                            break;
                        case SB_UUID:
                            bundle.putString("UUID", in.nextString());
                            break;
                        case SB_REVIEW_ACCEPT:
                            bundle.putBoolean("REVIEW_ACCEPT", in.nextBoolean());
                            break;
                        case SB_ALTERNATE_SHOT:
                            bundle.putBoolean("ALTERNATE_SHOT", in.nextBoolean());
                            break;
                        case SB_ALTERNATE_SHOT_INDEX:
                            bundle.putInt("alternate_shot_index", in.nextInt());
                            break;
                        case SB_REVIEW_REQUIRED:
                            bundle.putBoolean("REVIEW_REQUIRED", in.nextBoolean());
                            break;
                        case SB_ON_UP:
                            bundle.putLong("ON_UP", in.nextLong());
                            break;
                        case SB_ON_DOWN:
                            bundle.putLong("ON_DOWN", in.nextLong());
                            break;
                        case SB_SCENE_MODE:
                            String sceneModeName = in.nextString();
                            Mcf.SceneMode sceneMode = Mcf.SceneMode.valueOf(sceneModeName);
                            bundle.putSerializable("SCENE_MODE", sceneMode);
                            break;
                        default:
                            // An unknown shot bundle key makes the whole capture record, and with
                            // it the media data, fail to parse.
                            throw new IOException("Unknown field name while parsing ShotBundle:" + in.peek());
                    }
                }

                in.endObject();

                return bundle;
            }

            /**
             * Writes a fixed set of 26 settings, each looked up by its SettingsManager constant's
             * mName; map entries under any other key are not written. A null or empty map becomes
             * JSON null.
             */
            private void writeSettingMap(Map<String, String> value, JsonWriter out) throws IOException {
                if (value == null || value.size() == 0) {
                    out.nullValue();
                    return;
                }
                out.beginObject();
                out.name(SM_GEO_LOCATION_ENABLE).value(value.get(SettingsManager.GEO_LOCATION_ENABLE.mName));
                out.name(SM_STORAGE).value(value.get(SettingsManager.STORAGE.mName));
                out.name(SM_SHUTTER_TONE).value(value.get(SettingsManager.SHUTTER_TONE.mName));
                out.name(SM_PREVIEW_SIZE).value(value.get(SettingsManager.PREVIEW_SIZE.mName));
                out.name(SM_VIEWFINDER).value(value.get(SettingsManager.VIEWFINDER.mName));
                out.name(SM_MODE).value(value.get(SettingsManager.MODE.mName));
                out.name(SM_FACE_BEAUTY).value(value.get(SettingsManager.FACE_BEAUTY.mName));
                out.name(SM_FACE_BEAUTY_LEVEL).value(value.get(SettingsManager.FACE_BEAUTY_LEVEL.mName));
                out.name(SM_GESTURE_CAPTURE).value(value.get(SettingsManager.GESTURE_CAPTURE.mName));
                out.name(SM_AUTO_SMILE_CAPTURE).value(value.get(SettingsManager.AUTO_SMILE_CAPTURE.mName));
                out.name(SM_WATER_MARK).value(value.get(SettingsManager.WATER_MARK.mName));
                out.name(SM_DUAL_SCREEN_REVIEW).value(value.get(SettingsManager.DUAL_SCREEN_REVIEW.mName));
                out.name(SM_DUAL_SCREEN_ANIMATION).value(value.get(SettingsManager.DUAL_SCREEN_ANIMATION.mName));
                out.name(SM_TIMER).value(value.get(SettingsManager.TIMER.mName));
                out.name(SM_FLASH).value(value.get(SettingsManager.FLASH.mName));
                out.name(SM_FOCUS_MODE).value(value.get(SettingsManager.FOCUS_MODE.mName));
                out.name(SM_CAPTURE_ACTION).value(value.get(SettingsManager.CAPTURE_ACTION.mName));
                out.name(SM_PICTURE_SIZE).value(value.get(SettingsManager.PICTURE_SIZE.mName));
                out.name(SM_AE_COMPENSATION).value(value.get(SettingsManager.AE_COMPENSATION.mName));
                out.name(SM_DTFE).value(value.get(SettingsManager.DTFE.mName));
                out.name(SM_MOT_MOD_CAMERA).value(value.get(SettingsManager.MOT_MOD_CAMERA.mName));
                out.name(SM_MOT_MOD_NAME).value(value.get(SettingsManager.MOT_MOD_NAME.mName));
                out.name(SM_MOT_MOD_ZOOM_CUR).value(value.get(SettingsManager.MOT_MOD_ZOOM_CUR.mName));
                out.name(SM_ZOOM).value(value.get(SettingsManager.ZOOM.mName));
                out.name(SM_SMART_COMPOSITION).value(value.get(SettingsManager.SMART_COMPOSITION.mName));
                out.name(SM_HDR).value(value.get(SettingsManager.HDR.mName));
                out.endObject();
            }

            /**
             * Counterpart of writeSettingMap's null branch: JSON null becomes
             * Collections.emptyMap(), an immutable empty map, rather than null.
             */
            private Map<String, String> readMap(JsonReader in) throws IOException {
                switch(in.peek()) {
                    case NULL:
                        in.nextNull();
                        return Collections.emptyMap();
                    case BEGIN_OBJECT:
                        return readSettingMap(in);
                }
                throw new IOException("expecting object: " + in.getPath());
            }

            /**
             * Rebuilds a HashMap keyed by the SettingsManager names, the reverse of
             * writeSettingMap; each value is read as a string, and a key seen twice keeps its last
             * value.
             */
            private Map<String, String> readSettingMap(JsonReader in) throws IOException {
                Map<String, String> map = new HashMap<>();

                in.beginObject();

                while (in.hasNext()) {
                    switch (in.nextName()) {
                        case SM_GEO_LOCATION_ENABLE:
                            map.put(SettingsManager.GEO_LOCATION_ENABLE.mName, in.nextString());
                            break;
                        case SM_STORAGE:
                            map.put(SettingsManager.STORAGE.mName, in.nextString());
                            break;
                        case SM_SHUTTER_TONE:
                            map.put(SettingsManager.SHUTTER_TONE.mName, in.nextString());
                            break;
                        case SM_PREVIEW_SIZE:
                            map.put(SettingsManager.PREVIEW_SIZE.mName, in.nextString());
                            break;
                        case SM_VIEWFINDER:
                            map.put(SettingsManager.VIEWFINDER.mName, in.nextString());
                            break;
                        case SM_MODE:
                            map.put(SettingsManager.MODE.mName, in.nextString());
                            break;
                        case SM_FACE_BEAUTY:
                            map.put(SettingsManager.FACE_BEAUTY.mName, in.nextString());
                            break;
                        case SM_FACE_BEAUTY_LEVEL:
                            map.put(SettingsManager.FACE_BEAUTY_LEVEL.mName, in.nextString());
                            break;
                        case SM_GESTURE_CAPTURE:
                            map.put(SettingsManager.GESTURE_CAPTURE.mName, in.nextString());
                            break;
                        case SM_AUTO_SMILE_CAPTURE:
                            map.put(SettingsManager.AUTO_SMILE_CAPTURE.mName, in.nextString());
                            break;
                        case SM_WATER_MARK:
                            map.put(SettingsManager.WATER_MARK.mName, in.nextString());
                            break;
                        case SM_DUAL_SCREEN_REVIEW:
                            map.put(SettingsManager.DUAL_SCREEN_REVIEW.mName, in.nextString());
                            break;
                        case SM_DUAL_SCREEN_ANIMATION:
                            map.put(SettingsManager.DUAL_SCREEN_ANIMATION.mName, in.nextString());
                            break;
                        case SM_TIMER:
                            map.put(SettingsManager.TIMER.mName, in.nextString());
                            break;
                        case SM_FLASH:
                            map.put(SettingsManager.FLASH.mName, in.nextString());
                            break;
                        case SM_FOCUS_MODE:
                            map.put(SettingsManager.FOCUS_MODE.mName, in.nextString());
                            break;
                        case SM_CAPTURE_ACTION:
                            map.put(SettingsManager.CAPTURE_ACTION.mName, in.nextString());
                            break;
                        case SM_PICTURE_SIZE:
                            map.put(SettingsManager.PICTURE_SIZE.mName, in.nextString());
                            break;
                        case SM_AE_COMPENSATION:
                            map.put(SettingsManager.AE_COMPENSATION.mName, in.nextString());
                            break;
                        case SM_DTFE:
                            map.put(SettingsManager.DTFE.mName, in.nextString());
                            break;
                        case SM_MOT_MOD_CAMERA:
                            map.put(SettingsManager.MOT_MOD_CAMERA.mName, in.nextString());
                            break;
                        case SM_MOT_MOD_NAME:
                            map.put(SettingsManager.MOT_MOD_NAME.mName, in.nextString());
                            break;
                        case SM_MOT_MOD_ZOOM_CUR:
                            map.put(SettingsManager.MOT_MOD_ZOOM_CUR.mName, in.nextString());
                            break;
                        case SM_ZOOM:
                            map.put(SettingsManager.ZOOM.mName, in.nextString());
                            break;
                        case SM_SMART_COMPOSITION:
                            map.put(SettingsManager.SMART_COMPOSITION.mName, in.nextString());
                            break;
                        case SM_HDR:
                            map.put(SettingsManager.HDR.mName, in.nextString());
                            break;
                        default:
                            // An unrecognized settings key throws, so writeSettingMap and this
                            // switch must list the same 26 keys.
                            throw new IOException("Unknown field name while parsing SettingsMap:" + in.peek());
                    }
                }

            in.endObject();

            return map;
            }
        }
    }
}
