/*
 * Exercises FileDataContract's static helpers against the real provider pair: a save writes the
 * buffer to a file and a row, and reads, deletes, expiry and counts go back through the
 * ContentResolver. A @Before step drops static caches so each test starts with its own directory
 * and a fresh database. The tests then check row contents, deletion by tag, removal by timeout and
 * how the provider answers URIs and updates it does not handle.
 */
package com.motorola.camera.background.provider.filedatacontract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.camera.background.common.IOCompression;
import com.motorola.camera.background.common.IOEncryption;
import com.motorola.camera.background.common.Utils;

import java.lang.reflect.Field;
import java.util.Map;

import kotlin.Pair;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Buffers saved through FileDataContract land in a file shared by FileProviderCustom and in a row
 * of FileDataContentProvider's Room table, both reached through the ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDataContractTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Each Robolectric test has a data directory of its own, while FileProvider's resolved roots
     * and the Room database singleton are statics kept from the test before.
     */
    @Before
    public void forgetStaticsOfThePreviousTest() throws ReflectiveOperationException {
        // Clearing FileProvider's static root cache makes the next lookup resolve roots against
        // this test's directory rather than the previous one's.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Field database = FileDataDatabase.class.getDeclaredField("INSTANCE");
        database.setAccessible(true);
        // The old database is closed before the singleton is nulled, so the next getInstance opens
        // a new one in the current directory and no earlier connection stays open.
        if (database.get(null) != null) {
            ((FileDataDatabase) database.get(null)).close();
            database.set(null, null);
        }
    }

    /**
     * Compression and encryption are both off; the pair holds first the row key that the retrieve
     * and delete helpers take and second the row's content URI.
     */
    private Pair<Long, Uri> save(byte[] data, long tag, long timeOut) {
        return FileDataContract.Companion.saveSingleBinFile(mContext, timeOut, IOCompression.NONE,
                IOEncryption.NONE, data, tag);
    }

    @Test
    public void savedBufferIsReadBackThroughItsRow() {
        byte[] data = "background job data".getBytes();
        Pair<Long, Uri> saved = save(data, 7L, 0L);

        assertArrayEquals(data, FileDataContract.Companion.retrieveFileInBuffer(mContext, saved.getFirst()));
        assertEquals(1, FileDataContract.Companion.getCountInDatabase(mContext));
        try (Cursor cursor = mContext.getContentResolver().query(saved.getSecond(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The row records the tag passed to save and the buffer's length in bytes.
            assertEquals(7L, FileDataContract.Companion.cursorCOLUMN_tag(cursor));
            assertEquals(data.length, FileDataContract.Companion.cursorCOLUMN_mSize(cursor));
        }
    }

    @Test
    public void deletingATagRemovesOnlyItsRowsAndFiles() {
        long kept = save(new byte[] {1}, 2L, 0L).getFirst();
        long removed = save(new byte[] {2}, 1L, 0L).getFirst();
        save(new byte[] {3}, 1L, 0L);

        // Tags 2, 1 and 1 were saved; deleting tag 1 reports two rows, leaves one row, and the
        // base directory keeps only the file of the tag-2 save.
        assertEquals(2, FileDataContract.Companion.deleteTagData(mContext, 1L));
        assertEquals(1, FileDataContract.Companion.getCountInDatabase(mContext));
        assertNull(FileDataContract.Companion.retrieveFileInBuffer(mContext, removed));
        assertArrayEquals(new byte[] {1}, FileDataContract.Companion.retrieveFileInBuffer(mContext, kept));
        assertEquals(1, FileUtils.Companion.getBasePathFile(mContext).list().length);
    }

    @Test
    public void onlyExpiredFilesAreRemoved() {
        // A positive timeout is milliseconds from the save; 0 gives the six hour default.
        save(new byte[] {1}, 1L, 1L);
        long fresh = save(new byte[] {2}, 1L, 0L).getFirst();
        long minute = save(new byte[] {3}, 1L, 60_000L).getFirst();

        // Two milliseconds (in the nanoseconds of the clock) after the saves.
        assertEquals(1, FileDataContract.Companion.removeExpiredFiles(mContext, Utils.Companion.getCurrentTime() + 2_000_000L));
        assertEquals(2, FileDataContract.Companion.getCountInDatabase(mContext));
        assertArrayEquals(new byte[] {2}, FileDataContract.Companion.retrieveFileInBuffer(mContext, fresh));
        assertArrayEquals(new byte[] {3}, FileDataContract.Companion.retrieveFileInBuffer(mContext, minute));
    }

    @Test
    public void providerRefusesUnknownUrisAndBulkUpdates() {
        Uri unknown = Uri.parse("content://" + FileDataContract.AUTHORITY + "/other_table");
        // A path the provider does not match yields a null cursor, a bulk update on the table URI
        // changes no rows, and a key that was never saved reads back as null.
        assertNull(mContext.getContentResolver().query(unknown, null, null, null, null));
        assertEquals(0, mContext.getContentResolver().update(FileDataContract.Companion.getCONTENT_URI(),
                new ContentValues(), null, null));
        assertNull(FileDataContract.Companion.retrieveFileInBuffer(mContext, 12345L));
    }

    @Test
    public void aRowKeepsTheReferenceCountItIsGiven() {
        ContentValues values = new ContentValues();
        values.put("tag", 3L);
        // ref_count is set directly on insert and read back unchanged through the row URI the
        // insert returns.
        values.put("ref_count", 2);
        Uri row = mContext.getContentResolver().insert(FileDataContract.Companion.getCONTENT_URI(), values);
        try (Cursor cursor = mContext.getContentResolver().query(row, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(2, cursor.getInt(cursor.getColumnIndex("ref_count")));
        }
    }
}
