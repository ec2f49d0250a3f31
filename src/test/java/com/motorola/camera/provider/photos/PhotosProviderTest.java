/*
 * Tests PhotosProvider's answers to a gallery that is signed like this app. Before each test, the
 * TypeIDDatabase singleton is closed and reset, the gallery is installed with this app's
 * signature, FakeMediaStore is installed, and a PhotosProvider is created with the gallery as its
 * caller. Photos are added as media store rows that give only a file path. type/<id> answers a
 * special type derived from the file name, data/<type> gives the badge name, configuration and
 * icon uri, and processing lists shots registered before they are saved, along with a postview
 * image. A caller other than the gallery gets a SecurityException.
 */
package com.motorola.camera.provider.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;

/**
 * A gallery signed like this app asks the photos provider which of its photos are special and
 * how to show them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosProviderTest {
    /**
     * Used both as the installed package and as the provider's calling package.
     */
    private static final String GALLERY = "com.google.android.apps.photos";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();
    private final String mAuthority = PhotosProvider.getAuthority(mApp);
    private FakeMediaStore mMediaStore;
    private PhotosProvider mProvider;

    @Before
    public void installTheGallery() throws Exception {
        // The type cache is a process singleton, still open on an earlier test's files.
        Field helper = TypeIDDatabase.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((TypeIDDatabase) helper.get(null)).close();
            helper.set(null, null);
        }

        // The same signature is set on this app and on the gallery, which is what the provider's
        // caller check compares.
        Signature signature = new Signature(new byte[] {1, 2, 3, 4});
        ShadowPackageManager packages = shadowOf(mApp.getPackageManager());
        packages.getInternalMutablePackageInfo(mApp.getPackageName()).signatures =
                new Signature[] {signature};
        PackageInfo gallery = new PackageInfo();
        gallery.packageName = GALLERY;
        gallery.signatures = new Signature[] {signature};
        // cachePhotosVersion in the processing test reads this version.
        gallery.versionName = "4.1.0";
        packages.installPackage(gallery);

        // install returns the same FakeMediaStore every time and registers it again for this
        // test's resolver.
        mMediaStore = FakeMediaStore.install();
        mProvider = Robolectric.setupContentProvider(PhotosProvider.class, mAuthority);
        shadowOf(mProvider).setCallingPackage(GALLERY);
    }

    /**
     * The row gives only a DATA path under DCIM/Camera; the file is not created, and the new id is
     * the last segment of the returned uri.
     */
    private long addPhoto(String name) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Files.FileColumns.DATA,
                new File(mApp.getFilesDir(), "DCIM/Camera/" + name).getPath());
        Uri uri = mResolver.insert(MediaStore.Files.getContentUri("external"), row);
        return Long.parseLong(uri.getLastPathSegment());
    }

    private Uri uri(String... path) {
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(mAuthority);
        for (String segment : path) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    private String typeOf(long mediaId) {
        try (Cursor cursor = mResolver.query(uri("type", String.valueOf(mediaId)), null, null, null, null)) {
            // The type is in the first column; with no row, the result is null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void aPanoramaIsReportedWithItsBadgeNameAndIcon() throws Exception {
        // The "360_" prefix in the file name alone marks this photo as a panorama, since no file
        // is written.
        long photo = addPhoto("360_IMG_20240101_120000.jpg");

        String type = typeOf(photo);
        assertEquals(PhotosProvider.SpecialType.Image360.getType(), type);

        // The columns are asked in this order and read back by index 0 to 2.
        String[] columns = {"special_type_name", "configuration", "special_type_icon_uri"};
        Uri icon;
        try (Cursor data = mResolver.query(uri("data", type), columns, null, null, null)) {
            assertTrue(data.moveToFirst());
            assertEquals(mApp.getString(R.string.camera_360), data.getString(0));
            assertEquals("badge", data.getString(1));
            icon = Uri.parse(data.getString(2));
        }
        try (ParcelFileDescriptor file =
                     mResolver.openFileDescriptor(icon.buildUpon().appendPath("badge").build(), "r")) {
            Bitmap badge = BitmapFactory.decodeFileDescriptor(file.getFileDescriptor());
            // The badge is sized to the badge_icon_size dimension.
            int size = mApp.getResources().getDimensionPixelSize(R.dimen.badge_icon_size);
            assertEquals(size, badge.getWidth());
        }
    }

    @Test
    public void aShotStillProcessingIsListedWithAPlaceholderPostview() throws Exception {
        // This gallery shows processing shots, so the camera registers them as it takes them.
        LaunchGalleryTask.cachePhotosVersion();
        // saveImageBeforeProcessing needs the capture time, a file name built from it and the
        // folder to save in.
        ImageCaptureRecord record = new ImageCaptureRecord(1, false, new Bundle(), ShotType.SINGLE);
        record.mCaptureTime = System.currentTimeMillis();
        record.mFileName = new FileName(ShotType.SINGLE, record.mCaptureTime);
        record.mStorageLocation = Uri.fromFile(new File(mApp.getFilesDir(), "DCIM/Camera"));
        SaveImageService.saveImageBeforeProcessing(record);
        // The row is written on the save thread: wait until the provider lists it.
        long[] processing = new long[1];
        // Polls the processing list until a row with a positive media id (column 1) appears.
        StandInDevice.runUntil(() -> {
            try (Cursor cursor = mResolver.query(uri("processing"), null, null, null, null)) {
                processing[0] = cursor.moveToFirst() ? cursor.getLong(1) : 0;
            }
            return processing[0] > 0;
        });

        assertTrue(processing[0] > 0);
        // Its type is not known while it is processing.
        assertEquals(null, typeOf(processing[0]));
        // processing/<id> opens a placeholder postview; a positive decoded width shows it is an
        // actual image.
        try (ParcelFileDescriptor postview = mResolver.openFileDescriptor(
                uri("processing", String.valueOf(processing[0])), "r")) {
            assertTrue(BitmapFactory.decodeFileDescriptor(postview.getFileDescriptor()).getWidth() > 0);
        }
    }

    @Test
    public void motionPhotoBestAndCompositionShotsOfABurstAreTyped() throws Exception {
        File camera = new File(mApp.getFilesDir(), "DCIM/Camera");
        // Unlike the panorama test, these burst files exist on disk before their rows are added.
        camera.mkdirs();
        for (String name : new String[] {"MVIMG_20240101_120000_BURST1.jpg",
                "MVIMG_20240101_120000_BURST2_TOP.jpg", "MVIMG_20240101_120000_BURST3_COMP.jpg"}) {
            assertTrue(new File(camera, name).createNewFile());
        }

        // The "_TOP" burst shot is typed as the best shot and the "_COMP" shot as a composition.
        assertEquals(PhotosProvider.SpecialType.BestShotType.getType(),
                typeOf(addPhoto("MVIMG_20240101_120000_BURST2_TOP.jpg")));
        assertEquals(PhotosProvider.SpecialType.Composition.getType(),
                typeOf(addPhoto("MVIMG_20240101_120000_BURST3_COMP.jpg")));
    }

    @Test
    public void plainPhotosHaveNoTypeAndOtherAppsAreRefused() {
        // An ordinary IMG_ name has no special type, so the query answers no row.
        assertEquals(null, typeOf(addPhoto("IMG_20240101_120000.jpg")));

        // Once the caller is another package, the query is refused with a SecurityException, even
        // for a 360 name that the gallery would have had typed.
        shadowOf(mProvider).setCallingPackage("com.example.other");
        try {
            typeOf(addPhoto("360_IMG_20240101_120001.jpg"));
            fail("an untrusted package was answered");
        } catch (SecurityException expected) {
            // refused
        }
    }
}
