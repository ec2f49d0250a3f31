package com.motorola.camera.saving;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The media provider for tests: rows by id, with the uri they were inserted under; a row's file is
 * the file its DATA names, or one the provider creates when it is opened.
 */
public class FakeMediaStore extends ContentProvider {
    public final Map<Long, ContentValues> mRows = new LinkedHashMap<>();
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
        ContentValues row = mRows.get(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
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

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        ContentValues row = mRows.get(ContentUris.parseId(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
            row.put(MediaStore.MediaColumns.DATA, data);
        }
        try {
            new File(data).createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
    }
}
