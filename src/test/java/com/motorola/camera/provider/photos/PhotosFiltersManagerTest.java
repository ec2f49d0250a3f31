package com.motorola.camera.provider.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.motorola.camera.ShotType;
import com.motorola.camera.StandInDevice;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The camera's filters come from the Photos app's filters provider, which filters a shot through
 * the files the photos provider lends it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosFiltersManagerTest {
    /**
     * Taken from LaunchGalleryTask rather than written out, so it names the same package as that
     * class.
     */
    private static final String PHOTOS = LaunchGalleryTask.getPackageGooglePhotos();
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The Photos app's filters provider, as far as the camera reaches it: one filter, "Mono". */
    public static class PhotosFilters extends StandInDevice.QueryProvider {
        /**
         * Each method fills its own keys; an unknown method gets null, not an empty bundle.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            switch (method) {
                case "version":
                    result.putInt("version", 1);
                    return result;
                case "filters":
                    // The lists are parallel, and index 0 of each describes the one filter: id 7,
                    // named "Mono", grayscale, with an 8×8 preview.
                    result.putIntegerArrayList("filter_ids", new ArrayList<>(Arrays.asList(7)));
                    result.putStringArrayList("filter_names", new ArrayList<>(Arrays.asList("Mono")));
                    result.putBooleanArray("filter_isGrayscale", new boolean[] {true});
                    result.putParcelableArrayList("filter_bitmaps", new ArrayList<>(Arrays.asList(
                            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))));
                    return result;
                // arg is the lent file's path under PhotosProvider's authority, and extras carry
                // the uri to write the result to.
                case "apply_filter":
                    // Reads the shot the camera lends and writes its filtered copy, here half size.
                    Uri from = new Uri.Builder().scheme("content")
                            .authority(PhotosProvider.getAuthority(getContext())).path(arg).build();
                    Uri to = extras.getParcelable("output_uri");
                    // Both streams go through the content resolver, so reading the shot passes
                    // PhotosProvider's check on the calling package.
                    try (InputStream in = getContext().getContentResolver().openInputStream(from);
                         OutputStream out = getContext().getContentResolver().openOutputStream(to)) {
                        Bitmap shot = BitmapFactory.decodeStream(in);
                        // Halving the size turns the 64×48 shot into 32×24, which is the width of
                        // 32 that the first test checks.
                        Bitmap.createScaledBitmap(shot, shot.getWidth() / 2, shot.getHeight() / 2, false)
                                .compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } catch (Exception e) {
                        // Any failure to open, decode or write makes the call answer null instead
                        // of a bundle.
                        return null;
                    }
                    // Success returns an empty bundle, because the output goes into the file at
                    // output_uri.
                    return result;
                default:
                    return null;
            }
        }
    }

    /** Photos installed, signed with {@code signature}; the camera signed with {1, 2, 3, 4}. */
    private void installPhotos(byte[] signature) {
        // This app is signed {1, 2, 3, 4}, so only a Photos installed with those same bytes
        // matches it.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        PackageInfo photos = new PackageInfo();
        photos.packageName = PHOTOS;
        photos.versionName = "4.1.0";
        photos.signatures = new Signature[] {new Signature(signature)};
        shadowOf(mApp.getPackageManager()).installPackage(photos);
        ProviderInfo filters = new ProviderInfo();
        filters.authority = PHOTOS + ".filters";
        filters.packageName = PHOTOS;
        filters.name = PhotosFilters.class.getName();
        // Registering the provider info lets the package manager resolve the authority, and
        // setupContentProvider creates the instance that serves it.
        shadowOf(mApp.getPackageManager()).addOrUpdateProvider(filters);
        Robolectric.setupContentProvider(PhotosFilters.class, filters.authority);
        // The provider lends files to Photos alone.
        PhotosProvider lender = Robolectric.setupContentProvider(PhotosProvider.class,
                PhotosProvider.getAuthority(mApp));
        // The lender serves only this calling package, so apply_filter's read of the shot
        // succeeds.
        shadowOf(lender).setCallingPackage(PHOTOS);
        // Caches the version "4.1.0" that was just installed.
        LaunchGalleryTask.cachePhotosVersion();
        // The loaded filters are static, so filters from an earlier test are cleared before each
        // load.
        PhotosFiltersManager.unloadFilters();
    }

    /**
     * A 64×48 blank JPEG in a heap buffer, in the form filterImage takes.
     */
    private static ByteBuffer shot() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return ByteBuffer.wrap(jpeg.toByteArray());
    }

    @Test
    public void aShotIsFilteredByPhotosThroughTheLentFiles() {
        installPhotos(new byte[] {1, 2, 3, 4});

        assertTrue(PhotosFiltersManager.loadFilters());
        PhotosFiltersManager.Filter mono = PhotosFiltersManager.getFilters().get(0);
        assertEquals("Mono", mono.getName());
        assertEquals(7, mono.getId());

        // The FileName, a single shot at a fixed time, names the file that is lent to Photos.
        ByteBuffer filtered = PhotosFiltersManager.filterImage(
                new FileName(ShotType.SINGLE, 1700000000000L), shot(), mono);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decodes only the bounds, over the buffer's first limit() bytes, to read the filtered
        // image's size.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(filtered.array(), 0, filtered.limit(), size);
        assertEquals(32, size.outWidth);
    }

    @Test
    public void anUntrustedPhotosOffersNoFilters() {
        // {9, 9} differs from this app's {1, 2, 3, 4}, so Photos fails the signature check.
        installPhotos(new byte[] {9, 9});

        assertFalse(PhotosFiltersManager.loadFilters());
        assertTrue(PhotosFiltersManager.getFilters().isEmpty());
    }
}
