/*
 * Writes a video through a MediaFile built from a MediaFilePath on the primary volume.
 * FakeMediaStore is installed to hold each row and the collection it was inserted into. The first
 * test follows the row from pending to published and checks the bytes on disk and the new-video
 * broadcast. It then restores the file from its memento. The second test passes fromMemento two
 * mementos that must be rejected, each with its own exception type.
 */
package com.motorola.camera.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.motorola.camera.saving.FakeMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** A video file written through the MediaStore: a pending row while it is written, published once finished. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreMediaFileTest {

    @Test
    public void videoIsWrittenPendingAndPublishedOnFinish() throws Exception {
        FakeMediaStore mediaStore = FakeMediaStore.install();
        MediaFile file = MediaFile.fromMediaFilePath(
                new MediaFilePath(MediaVolume.PRIMARY, "DCIM/Camera", "VID_20240101_101010123.mp4"));
        // These three bytes must turn up in the published file, which is read back from the row's
        // DATA path below.
        new FileOutputStream(file.getWriteFileDescriptor()).write(new byte[] {1, 2, 3});

        // The row id is the last segment of the content uri. For example, .../video/media/5 gives
        // 5.
        long id = Long.parseLong(file.getFileUri().getLastPathSegment());
        ContentValues row = mediaStore.mRows.get(id);
        // The row must land in the video collection of the primary external volume.
        assertEquals(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                mediaStore.mCollections.get(id));
        // IS_PENDING set to 1 marks the item as still being written, so MediaStore hides it from
        // other apps.
        assertEquals(1, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("DCIM/Camera", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // finish clears IS_PENDING and fills in the mime type and display name checked below.
        file.finish();
        assertTrue(file.isFinished());
        // Read again so the checks see the row as finish left it.
        row = mediaStore.mRows.get(id);
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("video/mp4", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("VID_20240101_101010123.mp4", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertArrayEquals(new byte[] {1, 2, 3},
                Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        // The broadcast must carry this item's uri; a new-video broadcast for any other uri does
        // not count.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "android.hardware.action.NEW_VIDEO".equals(intent.getAction())
                        && file.getFileUri().equals(intent.getData())));

        // A restored file keeps its item and state, and can be read but no more written.
        MediaFile restored = MediaFile.fromMemento(file.toMemento());
        assertEquals(file.getFileUri(), restored.getFileUri());
        // Opening for reading must not throw. The descriptor is closed at once so no open file is
        // left behind.
        restored.openReadParcelFileDescriptor().close();
    }

    @Test
    public void mementosWithoutTheirBackendsFieldsAreRejected() {
        Uri uri = Uri.parse("content://media/external_primary/video/media/5");
        try {
            // The fourth argument is the path. A MediaStore memento with a null path must fail
            // with IllegalStateException.
            MediaFile.fromMemento(new MediaFile.Memento(MediaFile.Memento.BACKEND_MEDIA_STORE, true, uri, null));
            fail("MediaStore memento without a path restored");
        } catch (IllegalStateException expected) {
        }
        try {
            // Backend 7 is not one fromMemento knows, so it fails with IllegalArgumentException
            // instead.
            MediaFile.fromMemento(new MediaFile.Memento(7, true, uri, null));
            fail("unknown backend restored");
        } catch (IllegalArgumentException expected) {
        }
    }
}
