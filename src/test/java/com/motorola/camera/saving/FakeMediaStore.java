package com.motorola.camera.saving;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The media provider for tests: rows by id, with the uri they were inserted under; a row's file is
 * the file its DATA names, or one the provider creates when it is opened. It answers queries and
 * an item's type as Android's media provider does, so a typed open ("image/*") of a picture
 * opens its file.
 */
public class FakeMediaStore extends ContentProvider {
    /** A LIMIT clause at the end of a sort order. */
    private static final Pattern LIMIT = Pattern.compile("\\s+LIMIT\\s+(\\d+)\\s*$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Rows by id, in the order they came. Tests read them while the app's save thread writes, so
     * the map can be read without the provider's lock, and an update replaces its row.
     */
    public final Map<Long, ContentValues> mRows = new ConcurrentSkipListMap<>();
    public final Map<Long, Uri> mCollections = new LinkedHashMap<>();
    private long mNextId = 1;

    /** The device's media provider outlives the app: one instance serves every test. */
    private static FakeMediaStore sInstance;

    public static FakeMediaStore install() {
        if (sInstance == null) {
            sInstance = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        } else {
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, sInstance);
        }
        return sInstance;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = mNextId++;
        mRows.put(id, new ContentValues(values));
        mCollections.put(id, uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        long id = ContentUris.parseId(uri);
        ContentValues row = mRows.get(id);
        if (row == null) {
            return 0;
        }
        row = new ContentValues(row);
        row.putAll(values);
        mRows.put(id, row);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, ContentValues> row : mRows.entrySet()) {
            boolean byId = selection == null && uri.getLastPathSegment().equals(String.valueOf(row.getKey()));
            boolean byData = selection != null && args != null
                    && args[0].equals(row.getValue().getAsString(MediaStore.MediaColumns.DATA));
            if (byId || byData) {
                ids.add(row.getKey());
            }
        }
        mRows.keySet().removeAll(ids);
        return ids.size();
    }

    /**
     * Answers as Android's media provider does: an item's row, or the rows of a collection (the
     * images or videos, or all files), with the selection, order and limit asked. The rows are put
     * in an SQLite table for the query, with the columns that the provider adds to each: _id,
     * media_type (from the collection the row was inserted in, unless it was given), bucket_id
     * (the hash of the lower-cased folder of its file) and bucket_display_name (the folder's name).
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        int type = mediaType(uri.getPathSegments().get(1));
        boolean item = TextUtils.isDigitsOnly(uri.getLastPathSegment());
        // Android's provider lifts a LIMIT that rides on the sort order out of it.
        String limit = null;
        Matcher limitClause = LIMIT.matcher(sortOrder == null ? "" : sortOrder);
        if (limitClause.find()) {
            limit = limitClause.group(1);
            sortOrder = sortOrder.substring(0, limitClause.start());
        }
        // The columns that the provider's rows have, given or not, and those given.
        Set<String> columns = new LinkedHashSet<>(List.of(MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.ORIENTATION));
        List<ContentValues> found = new ArrayList<>();
        for (Map.Entry<Long, ContentValues> row : mRows.entrySet()) {
            ContentValues values = new ContentValues(row.getValue());
            values.put(MediaStore.MediaColumns._ID, row.getKey());
            if (!values.containsKey(MediaStore.Files.FileColumns.MEDIA_TYPE)) {
                values.put(MediaStore.Files.FileColumns.MEDIA_TYPE,
                        mediaType(mCollections.get(row.getKey()).getPathSegments().get(1)));
            }
            String data = values.getAsString(MediaStore.MediaColumns.DATA);
            if (data != null) {
                values.put(MediaStore.MediaColumns.BUCKET_ID,
                        new File(data).getParent().toLowerCase(Locale.ROOT).hashCode());
                values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                        new File(data).getParentFile().getName());
            }
            if (item ? row.getKey() == ContentUris.parseId(uri)
                    : type == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE || type
                            == values.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE)) {
                found.add(values);
                columns.addAll(values.keySet());
            }
        }
        columns.remove(MediaStore.MediaColumns._ID);
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, "
                    + String.join(" NUMERIC, ", columns) + " NUMERIC)");
            for (ContentValues values : found) {
                db.insert("media", null, values);
            }
            try (Cursor rows = db.query("media", projection, selection, args, null, null,
                    sortOrder, limit)) {
                MatrixCursor cursor = new MatrixCursor(rows.getColumnNames());
                while (rows.moveToNext()) {
                    Object[] values = new Object[rows.getColumnCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = rows.getType(i) == Cursor.FIELD_TYPE_INTEGER ? rows.getLong(i)
                                : rows.getType(i) == Cursor.FIELD_TYPE_FLOAT ? rows.getDouble(i)
                                : rows.getString(i);
                    }
                    cursor.addRow(values);
                }
                return cursor;
            }
        } finally {
            db.close();
        }
    }

    /** The media type of a collection: images, video, audio, or none (all files). */
    private static int mediaType(String collection) {
        return collection.equals("images") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : collection.equals("video") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : collection.equals("audio") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    /** An item's type is its row's MIME type, as the provider answers it. */
    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = TextUtils.isDigitsOnly(uri.getLastPathSegment())
                ? mRows.get(ContentUris.parseId(uri)) : null;
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        ContentValues row = mRows.get(id);
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        String data = row.getAsString(MediaStore.MediaColumns.DATA);
        if (data == null) {
            data = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media-" + id).getPath();
            row = new ContentValues(row);
            row.put(MediaStore.MediaColumns.DATA, data);
            mRows.put(id, row);
        }
        try {
            new File(data).createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
    }
}
