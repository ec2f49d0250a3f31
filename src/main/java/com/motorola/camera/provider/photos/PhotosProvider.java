/*
 * Serves a content provider through which approved caller packages learn what kind of special
 * capture a media item is, read per-type names, icons and editor activities, poll media that is
 * still being processed, and open timelapse stabilization files or files granted by id. The query,
 * delete, openFile, insert and update entry points all check the caller package with
 * validateCallingPackage before they do anything else. attachInfo builds the URI matcher and fills
 * the SpecialType enum's shared configuration from resources, so it must run before requests are
 * matched. Type lookups go through a cached SQLite mapping and fall back to checking the file path
 * and XMP metadata when an id has no mapping. Processing thumbnails are written to temporary files
 * that are held in mProcessingFiles and deleted by pruneProcessingThumbnail once their media is no
 * longer processing.
 */
package com.motorola.camera.provider.photos;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.cli.util.LidStateHelper;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.reflect.CLIManagerFW;
import com.motorola.camera.reflect.DisplayFW;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.XmpData;
import com.motorola.camera.saving.XmpUtil;
import com.motorola.camera.saving.location.Storage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Content provider for communicating with the MotoPhotos
 */
public class PhotosProvider extends ContentProvider {

    /**
     * Parts of cached icon file names built in loadIcon. For example, match code 3 and resource id
     * 2131230800 give "temp_icon-3-2131230800.png".
     */
    public static final String HYPHEN_SEP = "-";
    public static final String EXT_PNG = ".png";

    /**
     * PROCESSING_SUFFIX plus a media id becomes the suffix of a temporary thumbnail name (media 42
     * gives "_processing_42"). CACHE_ICON_PREFIX starts both the final icon names and the
     * temporary files written before the rename.
     */
    public static final String PROCESSING_SUFFIX = "_processing_";
    public static final String CACHE_ICON_PREFIX = "temp_icon";

    // Version of API exposed - any variants added needs to be represented here
    private static final int API_VERSION = 3;

    // File readability
    private static final String READ_MODE = "r";
    /**
     * checkFileMode compares these strings exactly. Only "w" or "wa" is accepted for the
     * stabilization destination, and only "r" for icons, processing thumbnails and the
     * stabilization source and thumbnail.
     */
    private static final String WRITE_APPEND_MODE = "wa";
    private static final String WRITE_MODE = "w";

    private static final String MATCH_ID = "/#";
    private static final String MATCH_REMAINDER = "/*";

    // UriMatcher constants
    private static final int QUERY_TYPE = 1;
    /**
     * Codes returned by mUriMatcher that only need to be unique. query() handles type, data,
     * processing and values; openFile() handles the icons, stabilization, processing-by-id and
     * file; delete() handles only DELETE_BY_ID. Processing-by-id is served by both query() and
     * openFile().
     */
    private static final int QUERY_DATA = 2;
    private static final int QUERY_PROCESSING = 7;
    private static final int QUERY_PROCESSING_BY_ID = 8;
    private static final int QUERY_STABILIZATION_BY_ID = 9;
    private static final int LOAD_ICON_BADGE = 3;
    private static final int LOAD_ICON_DIALOG = 4;
    private static final int LOAD_ICON_INTERACT = 6;
    private static final int QUERY_VALUES = 11;
    private static final int OPEN_FILE = 10;
    private static final int DELETE_BY_ID = 5;

    // ICON configuration
    public static final String PATH_ICON = "icon";
    /**
     * MediaStore volume name used by detectSpecialType to build the files URI for a media id.
     */
    private static final String EXTERNAL_VOLUME = "external";

    // Timeout for time media can be in a processing state
    private static final int MAX_PROCESSING_TIME_MS = 30000;

    // Delete
    public static final String PATH_DELETE = "delete";

    // Type cursor projections
    private static final int INDEX_ID = 0;
    /**
     * INDEX_DATA is the position of the DATA column in FILE_NAME_PROJECTION. Reordering that
     * projection would make detectSpecialType read the id instead of the path.
     */
    private static final int INDEX_DATA = 1;
    public static final String PATH_TYPE = "type";
    public static final String PATH_DATA = "data";
    private static final String PATH_VALUES = "values";
    /**
     * queryValues lowercases the requested segment before the switch, so these two constants must
     * stay lowercase to ever match.
     */
    public static final String PATH_VALUE_CLI_DISPLAY_ID = "cli_display_id";
    public static final String PATH_VALUE_HAS_CLI_DISPLAY = "has_cli_display";
    private static final String PATH_PROCESSING = "processing";
    private static final String PATH_FILE = "file";
    private static final String PATH_STABILIZATION = "stabilize";
    /**
     * Stage names that getStabilizationUri puts in the segment before the file name.
     * handleStabilizationOpen switches on that segment.
     */
    public static final String PATH_STABILIZATION_SOURCE = "source";
    public static final String PATH_STABILIZATION_DESTINATION = "destination";
    public static final String PATH_STABILIZATION_THUMBNAIL = "thumbnail";

    // URI endpoints
    private static final String MATCH_PATH_TYPE = PATH_TYPE + MATCH_REMAINDER;
    /**
     * One value name after "values/" selects what queryValues reports.
     */
    private static final String MATCH_PATH_VALUES = PATH_VALUES  + MATCH_REMAINDER;
    private static final String MATCH_PATH_DATA = PATH_DATA + MATCH_REMAINDER;
    /**
     * The bare "processing" path with no id enumerates all processing media, and "processing/#"
     * targets one media id.
     */
    private static final String MATCH_PATH_PROCESSING = PATH_PROCESSING;
    private static final String MATCH_PATH_PROCESSING_BY_ID = PATH_PROCESSING + MATCH_ID;
    private static final String MATCH_PATH_STABILIZATION_BY_ID = PATH_STABILIZATION
            + MATCH_REMAINDER + MATCH_REMAINDER;
    private static final String MATCH_PATH_DELETE_BY_ID = PATH_DELETE + MATCH_ID;
    private static final String MATCH_PATH_FILE = PATH_FILE + MATCH_REMAINDER;

    /**
     * Name of the call() method and the Bundle key of its result. Both are "version", and the
     * result holds API_VERSION.
     */
    private static final String METHOD_VERSION = "version";
    private static final String METHOD_VERSION_KEY_VERSION_INT = "version";

    /**
     * Default that the enum returns for missing names, descriptions, activities and configuration,
     * and that queryData places in the matching columns.
     */
    public static final String EMPTY_STRING = "";

    // Log tag and app init timeout
    private static final String TAG = PhotosProvider.class.getSimpleName();
    /**
     * Upper bound passed to CameraApp.waitForInstance before SaveImageService is used. On timeout,
     * each caller degrades: queryProcessing returns an empty cursor, loadProcessingThumbnail
     * returns a placeholder, and scanUriAndUpdateDb checks the file directly.
     */
    private static final int APP_INIT_TIMEOUT_MS = 3000;

    // Editing constants
    private static final String EDIT_ACTIVITY_CLASS_NAME = "edit_activity_class_name";
    /**
     * Further column names queryData accepts in a projection. Any other name makes it throw
     * IllegalArgumentException.
     */
    private static final String EDIT_ACTIVITY_PACKAGE_NAME = "edit_activity_package_name";
    private static final String INTERACT_ACTIVITY_CLASS_NAME = "interact_activity_class_name";
    private static final String INTERACT_ACTIVITY_PACKAGE_NAME = "interact_activity_package_name";
    private static final String LAUNCH_ACTIVITY_CLASS_NAME =  "launch_activity_class_name";
    private static final String LAUNCH_ACTIVITY_PACKAGE_NAME =  "launch_activity_package_name";
    private static final String EDIT_ACTIVITY_EDITOR_PROMO =  "editor_promo";
    private static final String EDIT_ACTIVITY_EDITOR_DESCRIPTION =  "editor_description";

    /**
     * Bit flags ORed into SpecialType.mConfigurationInt. The edit and interact values are also the
     * keys of the per-type activity SparseArrays.
     */
    private static final int CONFIG_NONE_INT = 0x00000000;
    private static final int CONFIG_BADGE_INT = 0x00000001;
    private static final int CONFIG_EDIT_INT = 0x00000002;
    private static final int CONFIG_INTERACT_INT = 0x00000004;

    /**
     * Resource index in the URI segments. Should be
     * at <code>pathSegments.get(RESOURCE_ID_PATH_INDEX)</code>
     */
    private static final int RESOURCE_ID_PATH_INDEX = 1;

    /**
     * Configurations
     */
    private static final String CONFIG_BADGE = "badge";
    /**
     * Values expected in the photos_plugin_configs resource entries, and the strings
     * getConfiguration reports back.
     */
    private static final String CONFIG_EDIT = "edit";
    private static final String CONFIG_INTERACT = "interact";

    /**
     * Special type information column names
     */
    private static final String SPECIAL_TYPE_NAME = "special_type_name";
    /**
     * Column names a caller may request in a queryData projection. configuration is filled from
     * SpecialType.getConfiguration.
     */
    private static final String SPECIAL_TYPE_DESCRIPTION = "special_type_description";
    private static final String SPECIAL_TYPE_ICON_URI = "special_type_icon_uri";
    private static final String SPECIAL_TYPE_CONFIGURATION = "configuration";

    /**
     * Resolved from the enum when the class initializes, so it always equals BestShotType's stored
     * type string.
     */
    public static final String SPECIAL_TYPE_BESTSHOT = SpecialType.BestShotType.getType();

    // Maps the file names granted via grantAccess() to the files they may open
    private static final Map<String, FileHolder> sAccessMap =
            Collections.synchronizedMap(new HashMap<String, FileHolder>());

    /**
     * The single column of the special_types_mapper table read by queryTypeFromDb.
     */
    private static final String[] TYPE_ID_PROJECTION =
            new String[]{"special_type_id"};
    /**
     * Columns read from MediaStore in detectSpecialType. Only DATA, the file path, is used for
     * classification.
     */
    private static final String[] FILE_NAME_PROJECTION = new String[]{
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
    };

    /**
     * Authority taken from the ProviderInfo and used for matching and for icon URIs. The static
     * URI builders use R.string.provider_authority instead, so the two must be equal for built
     * URIs to match.
     */
    private String mAuthority;

    /**
     * Both fields stay null until attachInfo runs.
     */
    private UriMatcher mUriMatcher;
    private TrustedPartners mTrustedPartners;

    /**
     * Maps a media id to the temporary thumbnail file written for it. Entries are added only after
     * a full write and are removed only once the file is deleted in pruneProcessingThumbnail.
     */
    private Map<Long, File> mProcessingFiles = Collections.synchronizedMap(new HashMap<Long, File>());

    /**
     * super.attachInfo runs first, which calls onCreate; that does nothing here, so the fields set
     * afterwards are not needed by it.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        final int trustedCertificatesRes = R.array.trusted_certificates;
        String[] trustedCertificates = context.getResources().getStringArray(trustedCertificatesRes);

        // The certificate strings from resources go into a set, so duplicate entries collapse into
        // one.
        mTrustedPartners = new TrustedPartners(context, new HashSet<>(Arrays.asList(trustedCertificates)));
        mAuthority = info.authority;

        // Uri matches
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each pattern is registered under this instance's authority. A URI with another authority
        // matches nothing and falls to each entry point's default branch.
        mUriMatcher.addURI(mAuthority, MATCH_PATH_TYPE, QUERY_TYPE);
        mUriMatcher.addURI(mAuthority, MATCH_PATH_DATA, QUERY_DATA);
        mUriMatcher.addURI(mAuthority, MATCH_PATH_PROCESSING, QUERY_PROCESSING);
        mUriMatcher.addURI(mAuthority, MATCH_PATH_PROCESSING_BY_ID, QUERY_PROCESSING_BY_ID);
        mUriMatcher.addURI(mAuthority, MATCH_PATH_STABILIZATION_BY_ID, QUERY_STABILIZATION_BY_ID);
        mUriMatcher.addURI(mAuthority, PhotosProviderUtils.getBadgeIconPathMatchExpression(), LOAD_ICON_BADGE);
        mUriMatcher.addURI(mAuthority, PhotosProviderUtils.getDialogIconPathMatchExpression(), LOAD_ICON_DIALOG);
        mUriMatcher.addURI(mAuthority, PhotosProviderUtils.getInteractIconPathMatchExpression(), LOAD_ICON_INTERACT);
        mUriMatcher.addURI(mAuthority, MATCH_PATH_DELETE_BY_ID, DELETE_BY_ID);
        mUriMatcher.addURI(mAuthority, MATCH_PATH_FILE, OPEN_FILE);
        mUriMatcher.addURI(mAuthority, MATCH_PATH_VALUES, QUERY_VALUES);

        // Update local enum static information
        SpecialType.updateEnumInfo(context);
    }

    /**
     * The caller check runs before matching, so unapproved callers get a SecurityException even
     * for unknown URIs. Approved callers get null for unmatched URIs. Selection and sort arguments
     * are ignored, and the projection is used only for data queries.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        validateCallingPackage();
        switch (mUriMatcher.match(uri)) {
            case QUERY_TYPE:
                return queryType(uri);
            case QUERY_DATA:
                return queryData(uri, projection);
            case QUERY_PROCESSING:
                // -1 is the sentinel queryProcessing uses to mean "every processing item".
                return queryProcessing(-1L);
            case QUERY_PROCESSING_BY_ID:
                return queryProcessing(ContentUris.parseId(uri));
            case QUERY_VALUES:
                return queryValues(uri);
            default:
                if (Util.DEBUG) {
                    Log.d(TAG, "No query() match for uri=" + uri);
                }
                return null;
        }
    }

    /**
     * Only the "version" method is answered here; any other method goes to the base class.
     */
    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        if (TextUtils.equals(METHOD_VERSION, method)) {
            return querySpecialTypesVersion();
        }

        return super.call(method, arg, extras);
    }

    /**
     * Query version information about the provider
     * @return the Bundle with the provider information
     */
    private Bundle querySpecialTypesVersion() {
        // Callers read the int under key "version", which is currently 3.
        Bundle b = new Bundle();
        b.putInt(METHOD_VERSION_KEY_VERSION_INT, API_VERSION);
        return b;
    }

    /**
     * Inserts a new row to the query
     * @param cameraData processing media to add to the cursor
     * @param cursor cursor to insert the cameraData
     */
    private void addProcessingRow(CameraData cameraData, MatrixCursor cursor) {
        // Null entries add nothing. The timeout is 30000 ms, or ten times that for background
        // jobs. For example, a background job taken 120 s ago gives 120000 < 300000, so a row is
        // added; a foreground item taken 45 s ago gives 45000 > 30000, so it is dropped from
        // SaveImageService and gets no row.
        if (cameraData != null) {
            long id = cameraData.getId();
            long timeElapsed = System.currentTimeMillis() - cameraData.getDateTaken();
            long processingTimeout = MAX_PROCESSING_TIME_MS * (cameraData.isBackgroundServiceJob() ? 10 : 1);
            //If elapsed time is longer than timeout then remove processing status
            if (timeElapsed > processingTimeout) {
                Log.w(TAG, "Processing timeout, removing " + id);
                SaveImageService.removeImageProcessing(id);
            } else {
                // Values follow the column order set in queryProcessing: the Unknown type string,
                // the media id, progress_status 1 and progress_percentage 0.
                cursor.addRow(new Object[]{
                        SpecialType.Unknown.getType(),
                        id,
                        1,
                        0});
                if (Util.DEBUG) {
                    Log.d(TAG, "adding row for " + id + " with processing time: " + timeElapsed + "ms");
                }
            }
        }
    }

    /**
     * Builds a fresh four-column cursor for each call. On app-init timeout it returns that cursor
     * empty and skips pruning.
     */
    private Cursor queryProcessing(long mediaStoreId) {
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "special_type_id",
                "media_store_id",
                "progress_status",
                "progress_percentage",
        });
        if (Util.DEBUG) {
            Log.d(TAG, "Query Processing id=" + mediaStoreId);
        }
        if (!CameraApp.waitForInstance(APP_INIT_TIMEOUT_MS)) {
            return cursor;
        }
        // For -1, each media item SaveImageService reports as processing is passed through
        // addProcessingRow, so timed-out items are dropped on the way.
        if (mediaStoreId == -1L) {
            //Enumerate all processing content
            for (CameraData cameraData : SaveImageService.getProcessingMedia()) {
                addProcessingRow(cameraData, cursor);
            }
        } else {

            //Check for a specific mediaID
            CameraData cameraData = SaveImageService.getProcessingCameraData(mediaStoreId);
            addProcessingRow(cameraData, cursor);
        }
        // Runs after rows are built, so thumbnails of media that has left processing are deleted
        // on each successful processing query.
        pruneProcessingThumbnail();
        return cursor;
    }

    /**
     * Special types values stored internally for now
     *
     * @param uri URI to match for query
     * @return cursor with uri value type, null otherwise
     */
    private Cursor queryValues(Uri uri) {
        if (Util.DEBUG) {
            Log.d(TAG, "Querying for value: " + uri);
        }
        Object resultValue;
        // The segment is decoded and lowercased before matching, so "HAS_CLI_DISPLAY" also
        // matches. Unknown names fall through and return null instead of an empty cursor.
        String lastPathSegment = Uri.decode(uri.getLastPathSegment());

        switch (lastPathSegment.toLowerCase()) {
            case (PATH_VALUE_CLI_DISPLAY_ID):
                if (Util.DEBUG) {
                    Log.d(TAG, "Querying for CLI Display ID: " + DisplayFW.CLI_DISPLAY);
                }
                return buildValuesResult(DisplayFW.CLI_DISPLAY);
            case (PATH_VALUE_HAS_CLI_DISPLAY):
                // True for any lid state other than LID_ABSENT, so a lid that is present but
                // closed still reports true.
                resultValue = LidStateHelper.getLidState(getContext()) != CLIManagerFW.LID_ABSENT;
                if (Util.DEBUG) {
                    Log.d(TAG, "Querying for device has CLI Display: " + resultValue);
                }
                return buildValuesResult(resultValue);
            default:
                break;

        }

        return null;
    }


    /**
     * Queries for the MediaStore._ID special types mapping first the special types internal,
     * if the id is unknown do a second lookup checking the resource contents to see if IDs are
     * known after decoding, store these results internally for future use
     *
     * @param uri Uri to match for query
     * @return cursor containing special type information
     */
    private Cursor queryType(Uri uri) {
        if (Util.DEBUG) {
            Log.d(TAG, "Query type uri=" + uri);
        }
        // Ids are long when retrieving through MediaStore
        long mediaStoreID = PhotosProviderUtils.getMediaStoreIdFromQueryTypeUri(uri);
        // Opened writable because queryOrScanAndQuery may write a new mapping when the id is not
        // cached.
        SQLiteDatabase db = TypeIDDatabase.get(getContext()).getWritableDatabase();
        return queryOrScanAndQuery(db, mediaStoreID);
    }

    /**
     * Produces exactly one row, with values in projection order. A column name outside the
     * accepted set throws IllegalArgumentException rather than being skipped.
     */
    private Cursor queryData(Uri uri, String[] projection) {
        if (Util.DEBUG) {
            Log.d(TAG, "Query data uri=" + uri);
        }
        Object url;
        // An unrecognized type id becomes SpecialType.Unknown, so the row then carries Unknown's
        // configured resources.
        SpecialType mediaSpecialType =
                SpecialType.of(PhotosProviderUtils.getSpecialTypeIdFromQueryDataUri(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] values = new Object[projection.length];

        // Populate the values for the projection
        for (int i = 0; i < projection.length; i++) {
            String columnName = projection[i];
            switch (columnName) {
                case SPECIAL_TYPE_NAME:
                    values[i] = mediaSpecialType.getName(getContext());
                    break;
                case SPECIAL_TYPE_CONFIGURATION:
                    values[i] = mediaSpecialType.getConfiguration();
                    break;
                case SPECIAL_TYPE_DESCRIPTION:
                    values[i] = mediaSpecialType.getDescription(getContext());
                    break;
                case SPECIAL_TYPE_ICON_URI:
                    int iconResId = mediaSpecialType.getIconResId();

                    if (iconResId > 0) {
                        url = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                .authority(mAuthority)
                                .appendPath(PATH_ICON)
                                .appendPath(String.valueOf(iconResId));

                    } else {
                        url = -1;
                    }

                    values[i] = url;
                    break;
                case EDIT_ACTIVITY_CLASS_NAME:
                    // These lookups return EMPTY_STRING when updateEnumInfo did not register an
                    // activity for that config bit.
                    values[i] = mediaSpecialType.getActivityClassForConfig(CONFIG_EDIT_INT);
                    break;
                case EDIT_ACTIVITY_PACKAGE_NAME:
                    values[i] = mediaSpecialType.getActivityPackageForConfig(CONFIG_EDIT_INT);
                    break;
                case INTERACT_ACTIVITY_CLASS_NAME:
                    values[i] = mediaSpecialType.getActivityClassForConfig(CONFIG_INTERACT_INT);
                    break;
                case INTERACT_ACTIVITY_PACKAGE_NAME:
                    values[i] = mediaSpecialType.getActivityPackageForConfig(CONFIG_INTERACT_INT);
                    break;
                case EDIT_ACTIVITY_EDITOR_DESCRIPTION:
                    values[i] = mediaSpecialType.getDescription(getContext());
                    break;
                case EDIT_ACTIVITY_EDITOR_PROMO:
                    // Column accepted but always empty
                    values[i] = null;
                    break;
                // The launch activity columns are accepted but always hold null.
                case LAUNCH_ACTIVITY_CLASS_NAME:
                    values[i] = null;
                    break;
                case LAUNCH_ACTIVITY_PACKAGE_NAME:
                    values[i] = null;
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognized column in projection: " + columnName);
            }
        }

        if (Util.DEBUG) {
            StringBuilder resultStringBuilder = new StringBuilder();
            for (int i = 0; i < projection.length; i++) {
                if (i != 0) {
                    resultStringBuilder.append(',');
                }
                resultStringBuilder.append(projection[i]);
                resultStringBuilder.append("=\"");
                resultStringBuilder.append(Objects.toString(values[i]));
                resultStringBuilder.append('"');
            }
            Log.d(TAG, "URI:" + uri + " Result:[" + resultStringBuilder.toString() + "]");
        }
        // Added once, after the loop, so either the whole row is filled or an exception prevents
        // any row.
        cursor.addRow(values);
        return cursor;
    }

    /**
     * Scans at most once per call. For example, id 42 has no row, so queryTypeFromDb gives
     * Unknown; the scan detects Portrait and writes it; the re-query returns Portrait, giving a
     * one-row cursor. If the media is still processing, the scan stores Unknown, the cursor is
     * empty, and the next query scans again.
     */
    private Cursor queryOrScanAndQuery(SQLiteDatabase db, long mediaStoreId) {
        // Try to find cached type for given id
        SpecialType mediaSpecialType = queryTypeFromDb(db, mediaStoreId);
        // Unknown covers both "no row" and "row stored as Unknown", so items recorded while
        // processing are rescanned on later queries.
        if (mediaSpecialType == SpecialType.Unknown) {
            // Do one manual scan and store result
            scanUriAndUpdateDb(db, mediaStoreId);

            // Try again for internal type
            mediaSpecialType = queryTypeFromDb(db, mediaStoreId);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "found type: " + mediaSpecialType.name() + " for media id: " + mediaStoreId);
        }

        // Return only valid data column and id
        MatrixCursor cursor =
                new MatrixCursor(new String [] {
                        "special_type_id" });
        // None and Unknown both produce an empty cursor, never null, so callers can tell "no
        // special type" from an unmatched URI.
        if (mediaSpecialType != SpecialType.None &&
                mediaSpecialType != SpecialType.Unknown) {

            // Matches query projection
            cursor.addRow(new Object[] {
                    mediaSpecialType.getType()});
        }
        return cursor;
    }

    /**
     * One-column, one-row cursor whose column is named "value". It may hold an int or a boolean
     * depending on the query.
     */
    private Cursor buildValuesResult(Object value) {
        MatrixCursor cursor =
                new MatrixCursor(new String[] {
                        "value"
                });

        cursor.addRow(new Object[]{value});
        return cursor;
    }


    /**
     * The file is examined when the app instance is not ready or the media is not processing. Only
     * a ready app with media still processing stores Unknown unexamined. db.replace inserts the
     * row, or replaces one that conflicts on a unique key.
     */
    private void scanUriAndUpdateDb(SQLiteDatabase db, long mediaID) {
        SpecialType specialType =  SpecialType.Unknown;

        if (!CameraApp.waitForInstance(APP_INIT_TIMEOUT_MS) ||
                !SaveImageService.isProcessingMedia(mediaID)) {
            specialType = detectSpecialType(getContext(), mediaID);
        } else if (Util.DEBUG) {
            Log.d(TAG, "Processing media still, default to unknown type");
        }

        ContentValues values = new ContentValues();
        values.put("media_store_id", mediaID);
        values.put("special_type_id", specialType.getType());
        // Unknown is also written here, which keeps queryOrScanAndQuery rescanning that id later.
        db.replace("special_types_mapper", null, values);
    }

    /**
     * Path-based checks run in a fixed order, so a path matching isImage360 is never tested
     * further or parsed for XMP. A missing MediaStore row, a SecurityException, or no match all
     * return None.
     */
    public static SpecialType detectSpecialType(Context context, long mediaId) {
        Cursor cursor = null;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri(EXTERNAL_VOLUME).
                buildUpon().appendPath(String.valueOf(mediaId)).build();
        SpecialType specialType;
        try {
            cursor = resolver.query(uri, FILE_NAME_PROJECTION, null, null, null);
            //Check for file info and specialType if possible
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(INDEX_DATA);
                if (PhotosProviderUtils.isImage360(path)) {
                    specialType = SpecialType.Image360;
                } else if (PhotosProviderUtils.isVideo360(path)) {
                    specialType = SpecialType.Video360;
                } else if (PhotosProviderUtils.isOriginal(path)) {
                    specialType = SpecialType.OriginalType;
                } else if (PhotosProviderUtils.isBestShot(path)) {
                    specialType = SpecialType.BestShotType;
                } else if (PhotosProviderUtils.isComposition(path)) {
                    specialType = SpecialType.Composition;
                } else {
                    // XMP is read from the file only after every name-based check fails. Depth
                    // data then splits into Portrait, Layer or plain Depth by the path.
                    XmpData xmpData = XmpUtil.extractXmpMetadata(path);
                    if (xmpData != null && PhotosProviderUtils.hasDepthShot(xmpData)) {
                        if (PhotosProviderUtils.isPortraitShot(path)) {
                            specialType = SpecialType.Portrait;
                        } else if (PhotosProviderUtils.isLayerShot(path)) {
                            specialType = SpecialType.Layer;
                        } else {
                            specialType = SpecialType.Depth;
                        }
                    } else {
                        specialType = SpecialType.None;
                    }
                }

                // Returning inside try still runs the finally block, so the cursor is closed on
                // every path.
                return specialType;
            }
        } catch (SecurityException ex) {
            Log.d(TAG, "Security exception while trying to query");
        } finally {
            //Cleanup
            if (cursor != null) {
                cursor.close();
            }
        }

        return SpecialType.None;
    }

    /**
     * Query TypeIDDatabase for the the special Type Id based on mediaStoreId
     *
     * @param db SQLiteDatabase to query against
     * @param mediaStoreId MediaStoreId
     * @return SpecialType for id or SpecialType.UNKNOWN if not found
     */
    private SpecialType queryTypeFromDb(SQLiteDatabase db, long mediaStoreId) {
        // Unknown is the default both when no row exists and when the stored string is not a known
        // type, because SpecialType.of maps unrecognized strings to Unknown.
        SpecialType mediaSpecialType = SpecialType.Unknown;
        Cursor cursor = db.query(
                "special_types_mapper",
                TYPE_ID_PROJECTION,
                "media_store_id" + "=?",
                new String[] { String.valueOf(mediaStoreId) },
                null,
                null,
                null);
        try {
            // The selection is on a single media id, so only the first row is read.
            if (cursor.moveToFirst()) {
                // First entry is the only possible entry with the query
                mediaSpecialType =
                        SpecialType.of(cursor.getString(
                                cursor.getColumnIndexOrThrow("special_type_id")));
            }
        } finally {
            cursor.close();
        }

        return mediaSpecialType;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // The caller check runs before the unsupported-operation error, so unapproved callers see
        // a SecurityException instead.
        validateCallingPackage();
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        validateCallingPackage();
        // Only "delete/#" is accepted. Any other URI throws IllegalArgumentException, unlike
        // query() returning null.
        int uriMatch = mUriMatcher.match(uri);
        switch (uriMatch) {
            case DELETE_BY_ID:
                // Row filters are rejected because the id in the path is the only target.
                PhotosProviderUtils.checkArgument(selection == null);
                PhotosProviderUtils.checkArgument(selectionArgs == null);
                return handleDelete(uri.getLastPathSegment());
            default:
                throw new IllegalArgumentException("Unrecognized uri : " + uri);
        }
    }

    /**
     * Handles an incoming delete request
     *
     * @param mediaId Id of file to be deleted
     * @return always 1 for a single result
     */
    private int handleDelete(String mediaId) {
        // The id segment is numeric because of the "#" pattern, so Long.parseLong succeeds on
        // matched URIs.
        SQLiteDatabase db = TypeIDDatabase.get(getContext()).getReadableDatabase();
        SpecialType type = queryTypeFromDb(db, Long.parseLong(mediaId));
        // Only BestShotType mappings are removed; mappings of every other type are left in the
        // table.
        if (type == SpecialType.BestShotType) {
            removeMappingFromDb(mediaId);
        }
        // Returns 1 whether or not a mapping was removed.
        return 1;
    }

    /**
     * Removes the mapping for the provided MediaId from the special types internal database
     *
     * @param mediaId id of Uri to remove
     */
    private void removeMappingFromDb(String mediaId) {
        // Deletes by the string id as given, matching how rows were keyed through String.valueOf
        // in queries.
        SQLiteDatabase db = TypeIDDatabase.get(getContext()).getWritableDatabase();
        db.delete("special_types_mapper",
                "media_store_id" + "=?",
                new String [] {mediaId});
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        validateCallingPackage();
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Not needed for now
        return null;
    }

    /**
     * All setup happens in attachInfo, so there is nothing to do here.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Whatever getCallingPackage returns, null included, goes to isTrustedApplication. A rejection
     * throws SecurityException with no message.
     */
    private void validateCallingPackage() {
        String callingPackage = getCallingPackage();
        if (!mTrustedPartners.isTrustedApplication(callingPackage)) {
            throw new SecurityException();
        }
    }

    /**
     * Checks the mode by exact string equality against each allowed mode, so "rw" fails where only
     * "r" is listed. The error is thrown as FileNotFoundException, the checked type openFile
     * declares, with a message such as "Unsupported mode: rw, expected: [r]".
     */
    private void checkFileMode(String mode, String... expectedModes)
            throws FileNotFoundException {
        for (String oneExpected : expectedModes) {
            if (oneExpected.equals(mode)) {
                return;
            }
        }

        String error = String.format("Unsupported mode: %s, expected: %s", mode, Arrays.asList(expectedModes));
        Log.e(TAG, error);
        throw new FileNotFoundException(error);
    }

    /**
     * The caller is checked before matching. Icons and processing thumbnails are read-only, while
     * stabilization and granted files check modes in their own handlers.
     */
    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        validateCallingPackage();
        if(Util.DEBUG) {
            Log.d(TAG, "openFile() uri = " + uri);
        }
        switch (mUriMatcher.match(uri)) {
            case LOAD_ICON_BADGE:
            case LOAD_ICON_DIALOG:
            case LOAD_ICON_INTERACT:
                checkFileMode(mode, READ_MODE);
                // The match code is passed on so loadIcon can choose the size, the 360
                // substitution and the black rendering per icon kind.
                return loadIcon(uri, mUriMatcher.match(uri));
            case QUERY_STABILIZATION_BY_ID:
                return handleStabilizationOpen(uri, mode);
            case QUERY_PROCESSING_BY_ID:
                checkFileMode(mode, READ_MODE);
                // The same processing-by-id path that query() answers with a status row serves the
                // thumbnail image here.
                return loadProcessingThumbnail(ContentUris.parseId(uri));
            case OPEN_FILE:
                return handleOpenFile(uri, mode);
            default:
                throw new FileNotFoundException("Unrecognized format: " + uri);
        }
    }

    public static String getAuthority(Context context) {
        return context.getString(R.string.provider_authority);
    }

    public static Uri getProcessingUri(Long mediaID) {
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(getAuthority(CameraApp.getInstance().getApplicationContext()));
        builder.appendPath(PATH_PROCESSING);
        if (mediaID != null) {
            builder.appendPath(String.valueOf(mediaID));
        }
        return builder.build();
    }

    public static Uri getStabilizationUri(String fileName, String stage) {
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(getAuthority(CameraApp.getInstance().getApplicationContext()));
        builder.appendPath(PATH_STABILIZATION);
        builder.appendPath(stage);
        if (fileName != null) {
            builder.appendPath(fileName);
        }

        return builder.build();
    }

    /**
     * Icons are rendered once per match code and resource id into the cache directory, and then
     * served from that file. A 360 icon requested as a badge or dialog is swapped for
     * ic_badge_360; as an interact icon, it keeps its resource but uses the interact size.
     */
    @Nullable
    private ParcelFileDescriptor loadIcon(Uri uri, int match) throws FileNotFoundException {
        // The resource id is the second path segment, as in icon/<resId>. Integer.parseInt throws
        // on a non-numeric segment.
        int resourceId = Integer.parseInt(uri.getPathSegments().get(RESOURCE_ID_PATH_INDEX));
        int resourceIdImage360 = SpecialType.Image360.getIconResId();
        int resourceIdVideo360 = SpecialType.Video360.getIconResId();
        int iconSizeDimenId = R.dimen.badge_icon_size;

        if (resourceId == resourceIdImage360 || resourceId == resourceIdVideo360) {
            if (match == LOAD_ICON_BADGE || match == LOAD_ICON_DIALOG) {
                resourceId = R.drawable.ic_badge_360;
            } else {
                iconSizeDimenId = R.dimen.interact_icon_size;
            }
        }

        // The match code is part of the name, so badge, dialog and interact renders of one
        // resource are cached separately.
        String iconName = CACHE_ICON_PREFIX +
                HYPHEN_SEP +
                String.valueOf(match) +
                HYPHEN_SEP +
                String.valueOf(resourceId) +
                EXT_PNG;

        File icon = new File(getContext().getCacheDir(), iconName);
        // The check is made outside the lock, so two callers may both render the icon; the
        // temporary-file rename keeps the final file whole either way.
        if (!icon.exists()) {
            int iconSize = getContext().getResources().getDimensionPixelSize(iconSizeDimenId);
            Bitmap resourceBitmap = getResBitmap(getContext(), resourceId);

            if (resourceBitmap == null) {
                throw new FileNotFoundException("Drawable not supported");
            }

            // Scaled to a square of iconSize by iconSize pixels without filtering, whatever the
            // source aspect ratio.
            Bitmap scaledResBitmap = Bitmap.createScaledBitmap(resourceBitmap, iconSize,
                    iconSize, false);

            Bitmap buttonBitmap = scaledResBitmap;
            // Only dialog icons are recolored; badge and interact icons keep the scaled bitmap as
            // is.
            if (match == LOAD_ICON_DIALOG) {

                //Render the whole resource in black, keeping only its alpha
                buttonBitmap = Bitmap.createBitmap(
                        scaledResBitmap.getWidth(),
                        scaledResBitmap.getHeight(),
                        scaledResBitmap.getConfig());
                Canvas canvas = new Canvas(buttonBitmap);
                Paint paint = new Paint();
                // The matrix zeroes the red, green and blue rows and passes alpha through. For
                // example, pixel (200,100,50,128) becomes (0,0,0,128), a black silhouette with the
                // original edges.
                ColorMatrix ma = new ColorMatrix(new float[]{
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0, 0, 0, 1, 0});
                paint.setColorFilter(new ColorMatrixColorFilter(ma));
                canvas.drawBitmap(scaledResBitmap, 0, 0, paint);

                // createScaledBitmap can return its input when the size already matches. The
                // intermediate bitmap is recycled only when it is a separate bitmap, so the
                // drawable's own bitmap is left intact.
                if (scaledResBitmap != resourceBitmap) {
                    scaledResBitmap.recycle();
                }
            }

            // The PNG is written to a uniquely named temporary file and then renamed, so readers
            // never open a half-written icon. If the rename fails, the temporary file is removed.
            synchronized(this) {
                OutputStream png = null;
                try {
                    File tmpIcon = File.createTempFile(CACHE_ICON_PREFIX, EXT_PNG,
                            getContext().getCacheDir());
                    png = new BufferedOutputStream(
                            new FileOutputStream(tmpIcon));
                    buttonBitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                    png.flush();
                    // If the rename fails and no other writer created the icon, the final open
                    // throws FileNotFoundException.
                    if (!tmpIcon.renameTo(icon)) {
                        tmpIcon.delete();
                    }

                } catch (IOException e) {
                    throw new FileNotFoundException(e.getMessage());
                } finally {
                    Util.closeSilently(png);
                    // The bitmap that was written is recycled unless it is the resource's own
                    // bitmap, which happens when there is no dialog tint and the scale returned
                    // the original.
                    if (buttonBitmap != resourceBitmap) {
                        buttonBitmap.recycle();
                    }
                }
            }
        }

        return ParcelFileDescriptor.open(icon, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Only BitmapDrawable and VectorDrawable are converted. Any other drawable type yields null,
     * which loadIcon reports as "Drawable not supported".
     */
    @Nullable
    private Bitmap getResBitmap(Context context, @DrawableRes int resId) {
        Drawable drawable = context.getDrawable(resId);
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawable) {
            VectorDrawable vectorDrawable = ((VectorDrawable) drawable);
            // A vector is rasterized at its intrinsic size; loadIcon scales the result afterwards.
            bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Synchronized so concurrent opens of one id do not write duplicate files. A cached file is
     * reopened directly. Without a postview, a black placeholder is streamed and nothing is
     * cached, so a later open tries again.
     */
    private synchronized ParcelFileDescriptor loadProcessingThumbnail(long mediaStoreId) throws FileNotFoundException {
        File processingThumb = mProcessingFiles.get(mediaStoreId);
        if (processingThumb != null) {
            //Cache Hit
            return ParcelFileDescriptor.open(processingThumb, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        byte[] processingPostview = null;

        // On app-init timeout the postview stays null and the placeholder path is used.
        if (CameraApp.waitForInstance(APP_INIT_TIMEOUT_MS)) {
            processingPostview = SaveImageService.getProcessingPostview(mediaStoreId);
        }

        // A placeholder is a 500 by 500 black PNG sent through a pipe instead of a file, so
        // nothing has to be cleaned up later.
        if (null == processingPostview) {
            if (Util.DEBUG) {
                Log.d(TAG, "ProcessingThumb: Sending temp placeholder");
            }

            // Send back a black square in the meantime
            Bitmap placeholderBitmap =
                    Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(placeholderBitmap);
            canvas.drawColor(Color.BLACK);
            canvas.save();

            ParcelFileDescriptor[] pipe = null;
            ParcelFileDescriptor readSide = null;
            ParcelFileDescriptor writeSide = null;
            BufferedOutputStream stream = null;
            try {
                // Index 0 of the pipe is the read end returned to the caller; index 1 is the write
                // end, filled here.
                pipe = ParcelFileDescriptor.createPipe();

                readSide = pipe[0];
                writeSide = pipe[1];
                stream = new BufferedOutputStream(new FileOutputStream(writeSide.getFileDescriptor()));
                // The quality argument is ignored for PNG, which is lossless.
                placeholderBitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
                stream.close();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            } finally {
                // Closing the write end lets the reader see end of stream after the PNG bytes.
                if (writeSide != null) {
                    try {
                        writeSide.close();
                    } catch (IOException e) {
                        // Ignore close errors.
                    }
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // Ignore close errors.
                    }
                }
            }
            // The caller takes ownership of the read end.
            return readSide;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Processing thumb size: " + processingPostview.length);
        }

        BufferedOutputStream stream = null;
        try {
            //Create a file
            FileName fileName = new FileName(ShotType.SINGLE, System.currentTimeMillis());
            fileName.suffix(PROCESSING_SUFFIX + String.valueOf(mediaStoreId));
            // Storage creates the temporary file and supplies its path, so the bytes land in a
            // file that Storage owns.
            processingThumb = new File(Storage.getPath(Storage.createTemporaryFile(fileName)));
            if (Util.DEBUG) {
                Log.d(TAG, "Writing processing to: " + processingThumb.toString());
            }
            stream = new BufferedOutputStream(new FileOutputStream(processingThumb));
            stream.write(processingPostview);
            stream.close();
            // Cached only after the write and close succeed, so pruneProcessingThumbnail deletes
            // only complete thumbnails.
            mProcessingFiles.put(mediaStoreId, processingThumb);
        } catch (IOException e) {
            // Not cached, so pruneProcessingThumbnail will not delete it.
            if (processingThumb != null) {
                processingThumb.delete();
            }
            throw new FileNotFoundException(e.getMessage());
        } finally {
            Util.closeSilently(stream);
        }

        return ParcelFileDescriptor.open(processingThumb, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Removes processing files for previously processed MediaStoreIds
     */
    private void pruneProcessingThumbnail() {
        // The keys are copied to an array first, so entries can be removed while looping without
        // iterating the live synchronized map.
        Long[] processingMappings =
                mProcessingFiles.keySet().toArray(new Long[mProcessingFiles.size()]);
        for (Long id : processingMappings) {
            if (!SaveImageService.isProcessingMedia(id)) {
                File processingThumb = mProcessingFiles.get(id);
                // An entry whose file cannot be deleted stays in the map, so a later prune tries
                // again.
                if (!processingThumb.delete()) {
                    Log.e(TAG, "Unable to delete file: " + processingThumb.toString());
                } else {
                    mProcessingFiles.remove(id);
                    if (Util.DEBUG) {
                        Log.d(TAG, "Removed processing id from filesystem: " + id);
                    }
                }
            }
        }
    }

    ///
    // Stabilization
    ///

    private synchronized ParcelFileDescriptor handleStabilizationOpen(Uri uri, String mode) throws FileNotFoundException {

        // IO and runtime failures are captured and rethrown as FileNotFoundException, the only
        // checked type openFile declares. Null and out-of-range errors from the segments or
        // records are covered too.
        RuntimeException rtException = null;
        IOException ioException = null;
        // The last segment must equal the file name in the capture record of the single timelapse
        // SaveImageService holds; otherwise the IOException for mismatched ids is raised.
        String fileId = uri.getLastPathSegment();
        try {
            if (!CameraApp.waitForInstance(APP_INIT_TIMEOUT_MS)) {
                Log.e(TAG, "Timelapse video data not found");
            } else {
                // Only one timelapse's data is available at a time; requests for any other name
                // fail the id check.
                CapturedVideoData capturedVideoData = SaveImageService.getTimelapseVideoData();
                if (capturedVideoData == null) {
                    Log.e(TAG, "Timelapse video data not found");
                } else {

                    CaptureRecord captureRecord = capturedVideoData.getCaptureRecord();
                    //Check IDs
                    if (!fileId.equals(captureRecord.mFileName.getName())) {
                        Log.e(TAG, "ID doesn't match cached timelapse: " +  fileId + " " + captureRecord.mFileName.getName());
                        throw new IOException("Mismatch of IDs");
                    }

                    List<String> stabilizationPathSegments = uri.getPathSegments();
                    // The stage is the second-to-last segment. For "stabilize/source/<name>" the
                    // segments are [stabilize, source, <name>], so it reads "source".
                    String stageQuery =
                            stabilizationPathSegments.get(stabilizationPathSegments.size() - 2);

                    switch(stageQuery) {
                        case (PATH_STABILIZATION_SOURCE):
                            checkFileMode(mode, READ_MODE);
                            File src = new File(Storage.getPath(capturedVideoData.getStoredUri()));

                            if (Util.DEBUG) {
                                Log.d(TAG, "Timelapse src file: " + src);
                            }

                            return ParcelFileDescriptor.open(src, ParcelFileDescriptor.MODE_READ_ONLY);
                        case (PATH_STABILIZATION_THUMBNAIL):
                            checkFileMode(mode, READ_MODE);
                            File thumb = new File(Storage.getPath(capturedVideoData.getVideoThumbUri()));

                            if (Util.DEBUG) {
                                Log.d(TAG, "Timelapse thumb: file name: " + thumb);
                            }

                            return ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY);
                        case (PATH_STABILIZATION_DESTINATION):
                            checkFileMode(mode, WRITE_MODE, WRITE_APPEND_MODE);
                            // The destination file is created lazily from the capture's file name
                            // and stored on capturedVideoData, so repeated destination opens reuse
                            // the same file.
                            Uri privateVideoUri = capturedVideoData.getPrivateTempVideo();
                            if (privateVideoUri == null) {
                                FileName fileName = new FileName(captureRecord.mFileName);
                                privateVideoUri = Storage.createTemporaryFile(fileName);
                                capturedVideoData.setPrivateTempVideo(privateVideoUri);
                            }
                            File dstFile = new File(Storage.getPath(privateVideoUri));

                            if (Util.DEBUG) {
                                Log.d(TAG, "Timelapse dst file: " + dstFile);
                            }

                            // Opened with MODE_WRITE_ONLY whichever of "w" or "wa" was requested.
                            return ParcelFileDescriptor.open(dstFile, ParcelFileDescriptor.MODE_WRITE_ONLY);
                        default:
                            String error = "Query not recognized for stabilization Uri: " + stageQuery;
                            Log.e(TAG, error);
                            break;
                    }
                }
            }
        } catch (IOException e) {
            ioException = e;
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            rtException = e;
        }

        // The IO error takes precedence over the runtime one; the two are exclusive here because
        // each catch ends the try.
        if (ioException != null) {
            throw new FileNotFoundException(ioException.getMessage());
        } else if (rtException != null) {
            throw new FileNotFoundException(rtException.getMessage());
        }

        // Reached on app-init timeout, on missing timelapse data, or on an unrecognized stage,
        // since none of those paths returns a descriptor.
        throw new FileNotFoundException("Query not recognized for stabilization Uri");
    }

    ///
    // Grant Access
    ///

    /** Limits file access by third party apps
     * @param id file id
     * @param file to grant access
     * @param writable is writable file
     */
    public static void grantAccess(@NonNull String id, @NonNull File file, boolean writable) {
        // The map is static and shared by the whole process. Granting an id that is already
        // present replaces the earlier file and writable flag.
        if(Util.DEBUG) Log.d(TAG, "grantAccess name:" + id + " file:" + file + " writable:" + writable);
        sAccessMap.put(id, new FileHolder(file, writable));
    }

    /** Revoke file access by third party apps
     * @param id file id
     */
    public static void revokeAccess(@Nullable String id) {
        // Removing an id that was never granted, or null, changes nothing.
        if(Util.DEBUG) Log.d(TAG, "revokeAccess name:" + id);
        sAccessMap.remove(id);
    }

    /**
     * Immutable pair of a granted file and whether write modes may open it.
     */
    private static class FileHolder {
        @NonNull
        private final File mFile;
        private final boolean mWritable;

        private FileHolder(@NonNull File file, boolean writable) {
            mFile = file;
            mWritable = writable;
        }
    }

    /**
     * @param id file ID
     * @return the Content Uri for the given file id
     */
    @NonNull
    public static Uri getFileUri(@NonNull String id) {
        Context context = CameraApp.getInstance();
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getAuthority(context))
                .appendPath(PATH_FILE)
                .appendPath(id)
                .build();
    }

    private ParcelFileDescriptor handleOpenFile(Uri uri, String mode) throws FileNotFoundException {
        String id = uri.getLastPathSegment();
        // Only ids currently in sAccessMap can be opened; a revoked or unknown id gets
        // FileNotFoundException.
        FileHolder fileHolder = sAccessMap.get(id);
        if (fileHolder == null) {
            Log.w(TAG, "Open for not accessible file " + id);
            throw new FileNotFoundException("Failed to open " + id);
        }
        // parseMode turns the mode string into ParcelFileDescriptor flags and throws
        // IllegalArgumentException for strings it does not know.
        int modeBits = ParcelFileDescriptor.parseMode(mode);
        // Any mode containing the write-only bit is refused for read-only grants. "rw" sets
        // MODE_READ_WRITE, which contains that bit, so it is refused too, while "r" passes.
        if ((modeBits & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0 && !fileHolder.mWritable) {
            Log.w(TAG, "Open for not writable file " + id);
            throw new FileNotFoundException("Filed to open " + id + " for writing");
        }
        return ParcelFileDescriptor.open(fileHolder.mFile, modeBits);
    }

    /**
     * Configuration of different SpecialType
     */
    public enum SpecialType {
        //Configuration information cannot be changed either at runtime or on a build configuration
        Unknown("com.motorola.camera.SpecialType.Unknown", 0),
        /**
         * The string is what special_types_mapper stores and callers receive. The index is the
         * position in each photos_plugin_* resource array, so both must stay stable for stored
         * rows and resources to line up.
         */
        None("com.motorola.camera.SpecialType.None", 1),
        BestShotType("com.motorola.camera.SpecialType.BestShotType", 2),
        OriginalType("com.motorola.camera.SpecialType.OriginalType", 3),
        Depth("com.motorola.camera.SpecialType.Depth", 4),
        Image360("com.motorola.camera.SpecialType.Image360Type", 5),
        Video360("com.motorola.camera.SpecialType.Video360Type", 6),
        Layer("com.motorola.camera.SpecialType.Layer", 7),
        Portrait("com.motorola.camera.SpecialType.Portrait", 8),
        Composition("com.motorola.camera.SpecialType.Composition", 9);

        /**
         * Filled once, in the static block, from each constant's type string; SpecialType.of reads
         * it.
         */
        private static final Map<String, SpecialType> mTypeMap =
                new HashMap<>(SpecialType.values().length);
        private final String mType;
        private final int mIndex;
        /**
         * These fields are mutable and shared process-wide. They start empty in the constructor
         * and are filled only by updateEnumInfo and updateSpecificConfigs.
         */
        private int mNameResId;
        private int mDescriptionResId;
        private int mIconResId;
        private int mConfigurationInt;
        /**
         * Keyed by CONFIG_EDIT_INT or CONFIG_INTERACT_INT, each holding the activity class or
         * package registered for that config.
         */
        private SparseArray<String> mActivityClassArray;
        private SparseArray<String> mActivityPackageArray;

        static {
            for (SpecialType specialType : SpecialType.values()) {
                mTypeMap.put(specialType.getType(), specialType);
            }
        }

        /**
         * Every type starts with no resources, no config bits and empty activity maps until
         * updateEnumInfo runs.
         */
        SpecialType(String type, int index){
            mType = type;
            mIndex = index;
            mNameResId = 0;
            mDescriptionResId = 0;
            mIconResId = 0;
            mConfigurationInt = CONFIG_NONE_INT;
            mActivityClassArray = new SparseArray<>();
            mActivityPackageArray = new SparseArray<>();
        }

        /**
         * Returns the type of this {@code SpecialType}
         *
         * @return string representation
         */
        public String getType() {
            return mType;
        }

        /**
         * Returns the {@code SpecialType} for the given string
         * @param id type string of the special type
         * @return returns the SpecialType for the given string, otherwise return {@link SpecialType#Unknown}
         */
        public static SpecialType of(String id) {
            // Unrecognized strings, null included, map to Unknown rather than null.
            SpecialType type = mTypeMap.get(id);
            return type == null ? Unknown : type;
        }

        /**
         * Returns the {@code SpecialType} for the given index
         * @param index of the provided Index
         * @return returns the SpecialType for the given index, otherwise return {@link SpecialType#Unknown}
         */
        public static SpecialType withIndex(int index) {
            //Iterate through all member
            for (SpecialType type : SpecialType.values()) {
                // Linear scan over all constants; an index with no constant, such as 10, returns
                // Unknown.
                if (type.mIndex == index) {
                    return type;
                }
            }
            return Unknown;
        }

        /**
         * Returns the string resource corresponding to the name for the given type with context
         * @param context for the resource to load
         * @return string corresponding to type name from string.xml, otherwise empty string
         */
        public String getName(Context context) {
            // A resource id of 0 means none was configured, and EMPTY_STRING is returned.
            return mNameResId != 0 ? context.getString(mNameResId) : EMPTY_STRING;
        }

        /**
         * Returns the string resource corresponding to the description for the given type with context
         * @param context for the resource to load
         * @return string corresponding to type description from string.xml, otherwise empty string
         */
        public String getDescription(Context context) {
            return mDescriptionResId != 0 ? context.getString(mDescriptionResId) : EMPTY_STRING;
        }

        /**
         * Returns the icon resource id
         * @return int corresponding to the icon resource Id, otherwise 0
         */
        public int getIconResId() {
            return mIconResId;
        }

        /**
         * Returns the fully qualified name for UI activity corresponding to the configuration
         * @param config integer corresponding to CONFIG_INT values
         * @return string corresponding to activity
         */
        public String getActivityClassForConfig(int config) {
            // Returns EMPTY_STRING when no activity is registered for the given config bit.
            return mActivityClassArray.get(config, EMPTY_STRING);
        }

        /**
         * Returns the package name for UI activity corresponding to the configuration
         * @param config integer corresponding to CONFIG_INT values
         * @return string corresponding to package name
         */
        public String getActivityPackageForConfig(int config) {
            return mActivityPackageArray.get(config, EMPTY_STRING);
        }

        /**
         * @return returns a report of available configuration
         */
        public String getConfiguration() {
            // Interact takes a precedence over edit and edit over badge
            if (isInteractAvailable()) {
                // With bits 0b111, "interact" is reported; with 0b011, "edit"; with 0b001,
                // "badge"; with 0, EMPTY_STRING.
                return CONFIG_INTERACT;
            }

            if (isEditAvailable()) {
                return CONFIG_EDIT;
            }

            if (isBadgeAvailable()) {
                return CONFIG_BADGE;
            }

            return EMPTY_STRING;
        }

        /**
         * @return whether a badge is configured for this type
         */
        public boolean isBadgeAvailable() {
            // True only when the badge bit is set, whatever the other bits are.
            return (mConfigurationInt & CONFIG_BADGE_INT) == CONFIG_BADGE_INT;
        }

        /**
         * @return Check for edit possibility, configuration doesn't mean its supported
         */
        public boolean isEditAvailable() {
            return (mConfigurationInt & CONFIG_EDIT_INT) == CONFIG_EDIT_INT;
        }

        /**
         * @return Check for interact possibility, configuration doesn't mean its supported
         */
        public boolean isInteractAvailable() {
            return (mConfigurationInt & CONFIG_INTERACT_INT) == CONFIG_INTERACT_INT;
        }

        /**
         * Utility method to remove edit configuration bits
         */
        private void removeEditConfiguration() {
            // Clears only the edit bit and its activity entries; the badge and interact bits stay
            // as they were.
            mConfigurationInt = mConfigurationInt & ~CONFIG_EDIT_INT;
            mActivityPackageArray.delete(CONFIG_EDIT_INT);
            mActivityClassArray.delete(CONFIG_EDIT_INT);
        }

        /**
         * Updates the enum configuration
         * @param context context used for resource lookups
         */
        public static void updateEnumInfo(Context context) {
            // Walks the config entries by index, reading the same index from every other array, so
            // each array needs at least as many entries as configs. Bits are only ORed in, never
            // cleared here. For example, an "interact" entry whose edit activity resolves but
            // whose interact activity does not ends with badge|edit and reports "edit".
            Resources resources = context.getResources();
            //Text Information
            TypedArray names = resources.obtainTypedArray(R.array.photos_plugin_names);
            TypedArray description = resources.obtainTypedArray(R.array.photos_plugin_descriptions);

            // Icon resources
            TypedArray icons = resources.obtainTypedArray(R.array.photos_plugin_icons);

            // Configurations
            String[] configs = resources.getStringArray(R.array.photos_plugin_configs);

            // Edit activity
            String[] editPackages = resources.getStringArray(R.array.photos_plugin_edit_pkg);
            String[] editClasses = resources.getStringArray(R.array.photos_plugin_edit_class);

            // Interact activity
            String[] interactPackages = resources.getStringArray(R.array.photos_plugin_interact_pkg);
            String[] interactClasses = resources.getStringArray(R.array.photos_plugin_interact_class);

            // Update
            for (int i = 0; i < configs.length; i++) {
                // The resource index selects the constant with the same mIndex; an index with no
                // constant gives Unknown.
                SpecialType tempType = withIndex(i);
                // Leaving unknown let the static binder set based on id
                // assuming this is a new type, if known index doesn't
                // match the entry configuration file has been updated wrong
                if (tempType == Unknown && tempType.mIndex != i) continue;
                // getResourceId defaults to 0, so a missing entry leaves the name, description or
                // icon empty.
                tempType.mNameResId = names.getResourceId(i,0);
                tempType.mDescriptionResId = description.getResourceId(i,0);
                tempType.mIconResId = icons.getResourceId(i,0);

                //Check for configuration validity and availability
                if (CONFIG_BADGE.equals(configs[i]) || CONFIG_EDIT.equals(configs[i]) ||
                        CONFIG_INTERACT.equals(configs[i])) {
                    // Any of the three config strings grants the badge bit; other strings give no
                    // bits at all.
                    tempType.mConfigurationInt |= CONFIG_BADGE_INT;
                }

                // Edit needs an "edit" or "interact" entry and an activity that hasHandlerActivity
                // accepts; only then are the package and class stored.
                String editActivityPackage = editPackages[i];
                String editActivityClass = editClasses[i];
                if ((CONFIG_EDIT.equals(configs[i]) || CONFIG_INTERACT.equals(configs[i])) &&
                        PhotosProviderUtils.hasHandlerActivity(context,
                                editActivityPackage, editActivityClass)) {
                    tempType.mConfigurationInt |= CONFIG_EDIT_INT;
                    tempType.mActivityPackageArray.put(CONFIG_EDIT_INT, editActivityPackage);
                    tempType.mActivityClassArray.put(CONFIG_EDIT_INT, editActivityClass);
                }

                String interactActivityPackage = interactPackages[i];
                String interactActivityClass = interactClasses[i];
                // Interact needs an "interact" entry and its own handler activity, checked
                // independently of the edit activity.
                if (CONFIG_INTERACT.equals(configs[i]) &&
                        PhotosProviderUtils.hasHandlerActivity(context,
                                interactActivityPackage, interactActivityClass)) {
                    tempType.mConfigurationInt |= CONFIG_INTERACT_INT;
                    tempType.mActivityPackageArray.put(CONFIG_INTERACT_INT, interactActivityPackage);
                    tempType.mActivityClassArray.put(CONFIG_INTERACT_INT, interactActivityClass);
                }
            }

            // Device-specific pruning runs only after every type has been filled from resources,
            // because it reads their edit bits.
            updateSpecificConfigs(context);

            //Recycle arrays
            names.recycle();
            // Each TypedArray is recycled once the loop has finished reading from it.
            description.recycle();
            icons.recycle();
        }

        /**
         * Additional handling of specific special types related to the device capabilities or
         * special types with fallback entry points
         *
         * @param context for app feature queries
         */
        private static void updateSpecificConfigs(Context context) {
            // Order matters: Depth is pruned first, then Portrait and Layer, then Portrait may
            // borrow Depth's editor. For example, with EDITOR_PORTRAIT supported but no Portrait
            // handler, Portrait loses edit and then gets Depth's activity. Without
            // EDITOR_PORTRAIT, Depth loses edit first, so Portrait cannot borrow it.
            AppFeatures appFeatures = new AppFeatures(context);
            boolean isDepthEditUnsupported=!appFeatures.supports(AppFeatures.Feature.EDITOR_PORTRAIT);
            boolean isLayerEditUnsupported=!appFeatures.supports(AppFeatures.Feature.EDITOR_LAYER);

            //Depth type will fall back to Portrait shot if unable to be supported
            if (Depth.isEditAvailable() && isDepthEditUnsupported) {
                Depth.removeEditConfiguration();
            }

            //Verify Portrait Edit activity is supported, fall back if not possible
            if (Portrait.isEditAvailable() &&
                    (isDepthEditUnsupported ||
                            !PortraitActivity.hasHandlerActivity(context))) {
                Portrait.removeEditConfiguration();
            }

            //Verify Layer Edit activity is supported, fall back if not possible
            if (Layer.isEditAvailable() &&
                    (isLayerEditUnsupported ||
                            !LayerActivity.hasHandlerActivity(context))) {
                Layer.removeEditConfiguration();
            }

            //Only need a fallback path if Portrait is not supported
            if (!Portrait.isEditAvailable() && Depth.isEditAvailable()) {
                // Portrait reuses Depth's edit package and class, so both types open the same
                // editor.
                Portrait.mConfigurationInt |= CONFIG_EDIT_INT;
                Portrait.mActivityPackageArray.put(CONFIG_EDIT_INT,
                        Depth.getActivityPackageForConfig(CONFIG_EDIT_INT));
                Portrait.mActivityClassArray.put(CONFIG_EDIT_INT,
                        Depth.getActivityClassForConfig(CONFIG_EDIT_INT));
            }
        }
    }
}
