/*
 * Builds per-picture-size watermark overlays on a background service and stamps them onto captured
 * JPEGs. Overlay geometry for each layout direction, facing and picture size is computed into a
 * WatermarkItem. Each item is drawn into an ARGB bitmap (logo, red line, "shot on" text and an
 * optional signature). That bitmap is written to the app files directory as raw ints, and its
 * pixel size is stored in the watermark preferences under the same key. At save time
 * addWatermarkToImage needs both the preference entry and the file: it rebuilds the overlay,
 * rotates it for the capture orientation and keeps it in an in-memory cache. It then composites
 * the overlay onto the photo, re-encodes it and restores its EXIF data with a fresh thumbnail.
 * Every regeneration clears that cache first, so rotated overlays from older files are never
 * reused.
 */
package com.motorola.camera.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.photometadata.PhotoMetadata;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.uicomponents.WaterMarkEditor;
import com.motorola.camera.utility.DisplayMetricsHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * IntentService runs each start request on one worker thread in arrival order, so generation
 * requests queue up instead of running at the same time.
 */
public class WatermarkEditorService extends IntentService {
    private static final String TAG = WatermarkEditorService.class.getSimpleName();

    public static final boolean DEBUG_WATERMARK_FILE = false;

    //~ ----START---- Watermark file name. ---- Edit this if change watermark generation. ----

    private static final String DEBUG_WATERMARK_FILE_PATH = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "watermarks";
    /**
     * The file holds bare ARGB ints with no image header. Its full name is key + "_" +
     * WATERMARK_FILE_NAME, for example "ltr_rear_4000x3000_motorola_watermark.argb".
     */
    public static final String WATERMARK_FILE_SUFFIX = ".argb";
    public static final String WATERMARK_FILE_NAME = "motorola" + "_watermark" + WATERMARK_FILE_SUFFIX;

    //~ ----END----

    private static final String WM_LAYOUT_DIR_LTR = "ltr";

    /**
     * These direction strings are the first part of every key and file name. Files made for one
     * direction are not found after the layout direction changes.
     */
    private static final String WM_LAYOUT_DIR_RTL = "rtl";

    private static final float WATERMARK_TARGET_SIZE_MAGIC_NUM = 1f;

    /**
     * CREATE draws the items of a prepared WatermarkCache, RECREATE redraws both facings from
     * sizes saved in preferences, and CREATE_ALL redraws one facing from a given size list.
     */
    private static final String ACTION_CREATE = "com.motorola.camera.service.action.CREATE";
    private static final String ACTION_RECREATE = "com.motorola.camera.service.action.RECREATE";
    private static final String ACTION_CREATE_ALL = "com.motorola.camera.service.action.CREATE_ALL";

    /**
     * ACTION_CREATE nests the parcelable cache inside a Bundle stored under this extra, and
     * onHandleIntent unpacks it the same way.
     */
    private static final String EXTRA_BUNDLE = "com.motorola.camera.service.extra.BUNDLE";
    private static final String EXTRA_CACHE = "com.motorola.camera.service.extra.CACHE";
    private static final String EXTRA_PICSIZES = "com.motorola.camera.service.extra.PICSIZES";
    private static final String EXTRA_FACING = "com.motorola.camera.service.extra.FACING";

    private static final String THUMBNAIL_EXT = "_thumbnail.jpg";
    /**
     * An EXIF thumbnail lives inside one JPEG APP1 segment, whose 16-bit length field caps it near
     * 64 KiB, so an encoded thumbnail at or above this size is not stored.
     */
    private static final int EXIF_THUMBNAIL_SIZE_LIMIT = 65536;

    public WatermarkEditorService() {
        super(WatermarkEditorService.class.getSimpleName());
    }

    /**
     * Takes no arguments: the sizes, the signature flag and the signature text all come from the
     * watermark preferences.
     */
    public static void startActionRecreate(Context context) {
        Intent intent = new Intent(context, WatermarkEditorService.class);
        intent.setAction(ACTION_RECREATE);
        context.startService(intent);
    }

    /**
     * The cache travels as a parcel, so its items and signature settings are copies by the time
     * handleActionCreate sees them.
     */
    public static void startActionCreate(Context context, WatermarkCache cache) {
        Intent intent = new Intent(context, WatermarkEditorService.class);
        intent.setAction(ACTION_CREATE);
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_CACHE, cache);
        intent.putExtra(EXTRA_BUNDLE, bundle);
        context.startService(intent);
    }

    public static void startActionCreateAll(Context context, String facing, ArrayList<Size> picSizes) {
        Intent intent = new Intent(context, WatermarkEditorService.class);
        intent.putExtra(EXTRA_FACING, facing);
        // The size list becomes the single element of an outer list so it fits one parcelable-list
        // extra. onHandleIntent reads element 0 and casts it back.
        ArrayList parcelSizes = new ArrayList<>();
        parcelSizes.add(picSizes);
        intent.putParcelableArrayListExtra(EXTRA_PICSIZES, parcelSizes);
        intent.setAction(ACTION_CREATE_ALL);
        context.startService(intent);
    }

    /**
     * Runs on the worker thread. A null intent or an unknown action does nothing. Each known
     * action expects the extras that its matching start method puts in.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CREATE.equals(action)) {
                Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
                WatermarkCache cache = bundle.getParcelable(EXTRA_CACHE);
                handleActionCreate(cache);
            } else if (ACTION_RECREATE.equals(action)) {
                handleActionRecreate();
            } else if (ACTION_CREATE_ALL.equals(action)) {
                String facing = intent.getStringExtra(EXTRA_FACING);
                // Undoes the wrapping done in startActionCreateAll.
                ArrayList<Size> picSizes = (ArrayList<Size>) intent.getParcelableArrayListExtra(EXTRA_PICSIZES).get(0);
                handleActionCreateAll(facing, picSizes);
            }
        }
    }

    /**
     * Draws the current picture size first, so the next capture finds its file soon. Every other
     * entry of the cache is drawn afterwards, with the cache's signature settings applied to all
     * of them.
     */
    private void handleActionCreate(WatermarkCache cache) {
        //clear cache at first, because the new pic size need to create watermark file.
        WatermarkFileCacheManager.getInstance().clear();

        // The current size, facing and direction rebuild exactly the key that addWatermarkToImage
        // will look up, for example "ltr_rear_4000x3000".
        Size currentPicSize = (Size) SettingsManager.get(SettingsManager.PICTURE_SIZE).getValue();
        String facing = SettingsHelper.isCurrentBackCamera() ? "rear" : "front";
        String layoutDir = getLayoutDirection(CameraApp.getInstance().isRtlLayout());
        Drawable drawable = CameraApp.getInstance().getDrawable(R.drawable.ic_watermark_batwing);
        String watermarkKeyCurrent = WatermarkCache.generateKey(layoutDir,
                facing,
                currentPicSize.getWidth(),
                currentPicSize.getHeight());

        //First gen current watermark file. Only gen one picture size can not block the screen for a long time.
        WatermarkItem item = cache.get(watermarkKeyCurrent);
        // When the current size has no item in the cache, only the loop below runs and it skips
        // nothing.
        if (item != null) {
            long start = 0;
            if (Util.DEBUG) {
                start = SystemClock.elapsedRealtime();
            }
            generateWatermarkFile(watermarkKeyCurrent, item, drawable, cache.mIsSignatureEnabled, cache.mSignatureText);
            if (Util.DEBUG) {
                long end = SystemClock.elapsedRealtime();

                Log.d(TAG, "create watermark for current picture size: " + watermarkKeyCurrent
                        + " cost total time: " + (end - start));
            }
        }

        //Then gen others watermark file
        long start = 0;
        // The timing is only measured and logged in debug builds.
        if (Util.DEBUG) {
            start = SystemClock.elapsedRealtime();
        }

        HashMap<String, WatermarkItem> all = cache.getAll();
        for (Map.Entry<String, WatermarkItem> entry : all.entrySet()) {
            WatermarkItem tmp = entry.getValue();

            //Already has generated current watermark file
            if (tmp == item) {
                // Compares by reference, so only the item already drawn above is skipped.
                continue;
            }

            // Each call overwrites both the file and the preference entry for that key.
            generateWatermarkFile(entry.getKey(), tmp, drawable, cache.mIsSignatureEnabled, cache.mSignatureText);
        }

        if (Util.DEBUG) {
            long end = SystemClock.elapsedRealtime();
            Log.d(TAG, "create watermark for all others picture size cost total time: " + (end - start));
        }
    }

    /**
     * Draws every size of the given facing with the signature settings stored in preferences.
     */
    private void handleActionCreateAll(String facing, ArrayList<Size> picSizes) {
        recreateWatermarkFiles(facing, picSizes);
    }

    private void handleActionRecreate() {
        SharedPreferences pref = WaterMarkEditor.getWatermarkPref();
        // Sizes are saved as strings such as "4000x3000". A stored value that Size.parseSize
        // cannot read throws and ends this request.
        Set<String> frontSizes = pref.getStringSet("supported_front_pic_sizes", new HashSet<String>());
        Set<String> rearSizes = pref.getStringSet("supported_rear_pic_sizes", new HashSet<String>());

        List<Size> frontPicSizes = new ArrayList<>();
        for (String item : frontSizes) {
            frontPicSizes.add(Size.parseSize(item));
        }

        List<Size> rearPicSizes = new ArrayList<>();
        for (String item : rearSizes) {
            rearPicSizes.add(Size.parseSize(item));
        }

        // Each call clears the in-memory overlay cache again before it writes files for its
        // facing.
        recreateWatermarkFiles("front", frontPicSizes);
        recreateWatermarkFiles("rear", rearPicSizes);
    }

    /**
     * Regenerates the files for every size of one facing, using the signature settings from prefs.
     * getMaxSize reorders the list. An empty list writes nothing.
     */
    private void recreateWatermarkFiles(String facing, List<Size> picSizes) {
        if (picSizes.isEmpty()) {
            return;
        }
        //clear cache at first, because the watermark files are rewritten below.
        WatermarkFileCacheManager.getInstance().clear();
        // With no stored values, the signature is off and the text is empty, so only the "shot on"
        // line is drawn.
        SharedPreferences pref = WaterMarkEditor.getWatermarkPref();
        boolean isSignatureEnabled = pref.getBoolean("pref_key_check_signature", false);
        String signText = pref.getString("pref_key_signature", "");

        Drawable drawable = CameraApp.getInstance().getDrawable(R.drawable.ic_watermark_batwing);
        DisplayMetrics dm = CameraApp.getInstance().getResources().getDisplayMetrics();
        float density = dm.density;
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        String layoutDir = getLayoutDirection(CameraApp.getInstance().isRtlLayout());

        Size curMaxSize = getMaxSize(picSizes);
        Size maxSize;
        // Puts the largest size in landscape order, so 3000x4000 becomes 4000x3000 and the ratios
        // below compare like with like.
        if (curMaxSize.getHeight() > curMaxSize.getWidth()) {
            maxSize = new Size(curMaxSize.getHeight(), curMaxSize.getWidth());
        } else {
            maxSize = curMaxSize;
        }

        // sizeX scales the largest size to fill the screen height and sizeY scales it to fill the
        // screen width. On a 1080x2400 screen with 4000x3000 as the largest size, sizeY = 3000 *
        // 1080 / 4000 = 810 and sizeX = 4000 * 2400 / 3000 = 3200.
        float sizeX = maxSize.getWidth() * (screenHeight * 1.0f / maxSize.getHeight());
        float sizeY = maxSize.getHeight() * (screenWidth * 1.0f / maxSize.getWidth());
        float screenRatio = screenWidth * 1.0f / screenHeight;
        // Keys use each size as listed, not the landscape form, so they match the keys built from
        // the picture-size setting.
        for (Size size : picSizes) {
            WatermarkItem item = createWatermarkItem(sizeX, sizeY, screenWidth, screenHeight, screenRatio, density, size,
                    facing);

            String key = WatermarkCache.generateKey(layoutDir,
                    facing,
                    size.getWidth(),
                    size.getHeight());
            generateWatermarkFile(key, item, drawable, isSignatureEnabled, signText);
        }
    }

    /**
     * Add watermark image to jpeg.
     * 
     * @param container the container hold the jpeg info prepare to be watermark
     * @return true if successfully add mark to image
     */
    public static boolean addWatermarkToImage(SaveImageService.ImageContainer container) {
        // The decoded photo bitmap is released in the outer finally on every return path. The
        // overlay bitmap is not released, because the cache owns it.
        Bitmap bitmap = null;
        try {
            String needWatermarkImage = "";
            String facing = SettingsHelper.isCurrentBackCamera() ? "rear" : "front";
            String layoutDir = getLayoutDirection(CameraApp.getInstance().isRtlLayout());
            // Uses the same key format that generateWatermarkFile stored. For a 3000x4000
            // container at orientation 90, the swap below turns the key into "..._4000x3000".
            String key = WatermarkCache.generateKey(layoutDir,
                    facing,
                    container.mWidth,
                    container.mHeight);

            // 90 or 270 should compute watermark size base on swapped width and
            // height
            if (90 == container.mOrientation || 270 == container.mOrientation) {
                key = WatermarkCache.generateKey(layoutDir,
                        facing,
                        container.mHeight,
                        container.mWidth);
            }

            // The value is the overlay's pixel size written by generateWatermarkFile, for example
            // "1200x500". When it is missing, that key was never drawn and the photo is left
            // untouched.
            String watermarkSize = WaterMarkEditor.getWatermarkPref().getString(key, "");
            if (TextUtils.isEmpty(watermarkSize)) {
                Log.e(TAG, "Watermark size is unknown! key: " + key);
                return false;
            }

            needWatermarkImage = getWatermarkFileName(key);

            // Load watermark image
            File watermarkFile = new File(CameraApp.getInstance().getFilesDir(), needWatermarkImage);
            // The preference entry can exist without its file, so both checks are needed before
            // decoding the photo.
            if (!watermarkFile.exists()) {
                Log.e(TAG,"Watermark file doesn't exist! file name: " + needWatermarkImage);
                return false;
            }

            long start = 0;
            if (Util.DEBUG) {
                start = SystemClock.elapsedRealtime();
            }
            // Decode jpg
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // A mutable ARGB_8888 bitmap lets the overlay be drawn into the photo in place, and
            // that same bitmap is encoded afterwards.
            options.inMutable = true;

            // array() exposes the buffer's whole backing array, so the media buffer must be
            // array-backed and hold only the JPEG.
            byte[] jpegData = container.mMediaData.getByteBuffer().array();
            bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
            if (bitmap == null) {
                Log.e(TAG, String.format("Decode jpeg data error, jpeg data length=%d, will not add watermark", jpegData.length));
                return false;
            }

            if (Util.DEBUG) {
                long end = SystemClock.elapsedRealtime();
                Log.d(TAG, "Decode JPG image cost time: " + (end - start));
            }

            if (Util.DEBUG) {
                start = SystemClock.elapsedRealtime();
            }

            // Load watermark bitmap, if request orientation isn't 0 degree,
            // bitmap will be rotated to correct degree
            Size size = Size.parseSize(watermarkSize);
            int watermarkWidth = size.getWidth();
            int watermarkHeight = size.getHeight();

            // The orientation is part of the cache key because the cached overlay is already
            // rotated, for example "ltr_rear_4000x3000_90".
            String cacheKey = WatermarkCache.generateKey2(key, container.mOrientation);
            WatermarkFileCacheManager cacheManager = WatermarkFileCacheManager.getInstance();
            Bitmap watermark = cacheManager.get(cacheKey);
            if (watermark == null) {
                // On a cache miss the raw file is read and rotated. A short or unreadable file
                // returns null, and the photo is left unchanged.
                watermark = loadWatermarkFileToBitmap(watermarkWidth, watermarkHeight, watermarkFile, container.mOrientation);
                if (watermark == null) {
                    return false;
                }

                // put recycles any older bitmap under this key, so a stale overlay is never kept
                // alongside the new one.
                cacheManager.put(cacheKey, watermark);
            }

            if (Util.DEBUG) {
                long end = SystemClock.elapsedRealtime();
                Log.d(TAG, "Load watermark bitmap cost time: " + (end - start));
            }

            if (Util.DEBUG) {
                start = SystemClock.elapsedRealtime();
            }

            // Add mark to jpg with an external bitmap
            Mcf.addWatermarkToBitmap(bitmap, watermark, container.mOrientation, CameraApp.getInstance().isRtlLayout());

            if (Util.DEBUG) {
                long end = SystemClock.elapsedRealtime();
                Log.d(TAG, "JAVA edit watermark cost time: " + (end - start));
            }

            // Resize thumbnail to exif size
            byte[] thumbnailBytes = null;
            byte[] jpegThumbnail = null;

            Size thumbSize = container.mMediaData.getMetadata().getThumbnailSize();
            if (thumbSize != null) {
                // The thumbnail is scaled from the watermarked bitmap, so it shows the mark too.
                // Filtering is off for speed.
                Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, thumbSize.getWidth(), thumbSize.getHeight(),
                        false);

                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                // Quality 95 is tried first and 80 second. If both results reach the limit,
                // thumbnailBytes stays null: the EXIF thumbnail is not replaced and mThumbData
                // ends up null.
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 95, outStream);
                if (outStream.size() >= EXIF_THUMBNAIL_SIZE_LIMIT) {
                    outStream.reset();

                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                }

                if (outStream.size() < EXIF_THUMBNAIL_SIZE_LIMIT) {
                    thumbnailBytes = outStream.toByteArray();
                }

                if (thumbnailBytes != null) {
                    // Rotate thumbnail of jpeg as result jpeg
                    if (container.mOrientation != 0) {
                        Bitmap rotatedThumbnail = Util.rotateImage(thumbnail, container.mOrientation);

                        outStream.reset();

                        rotatedThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        jpegThumbnail = outStream.toByteArray();

                        releaseBitmap(rotatedThumbnail);
                    } else {
                        jpegThumbnail = thumbnailBytes;
                    }
                }

                // The scaled thumbnail is released only after both the EXIF bytes and the rotated
                // copy are taken from it.
                releaseBitmap(thumbnail);
            }

            if (Util.DEBUG) {
                start = SystemClock.elapsedRealtime();
            }

            // Encode bitmap to Jpeg
            byte[] jpeg = null;
            ByteArrayOutputStream imageOut = null;
            try {
                imageOut = new ByteArrayOutputStream();
                // Quality 96 re-encodes the watermarked photo. The resulting JPEG carries no EXIF
                // data of its own.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 96, imageOut);
                jpeg = imageOut.toByteArray();

                if (Util.DEBUG) {
                    Log.d(TAG, "Watermarked jpg image size(M): " + (jpeg.length / 1024 / 1024f));
                }

            } catch (NullPointerException | IllegalArgumentException e) {
                Log.e(TAG, e.getMessage(), e);
                return false;
            } finally {
                Util.closeSilently(imageOut);
            }

            if (Util.DEBUG) {
                long end = SystemClock.elapsedRealtime();
                Log.d(TAG, "JAVA Encode watermarked bitmap to JPG cost time: " + (end - start));
            }

            if (Util.DEBUG) {
                start = SystemClock.elapsedRealtime();
            }

            // Get a new photo metadata and clone original photo exif
            try {
                // Wraps the new JPEG, copies every attribute from the original photo's metadata
                // onto it, then swaps in the new thumbnail if one fits.
                ByteArrayInputStream imageInputStream = new ByteArrayInputStream(jpeg);
                PhotoMetadata result = new PhotoMetadata(imageInputStream);
                result.copyPhotoMetadata(container.mMediaData.getMetadata());

                if (thumbnailBytes != null) {
                    result.setThumbnailBytes(thumbnailBytes);
                    if (Util.DEBUG) {
                        Log.d(TAG, "Update image thumbnail to a new one, length: " + thumbnailBytes.length);
                    }
                }

                byte[] byteArray = result.saveAttributesToByteArray();

                ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);
                // The container now owns the watermarked bytes. mThumbData is set even when null,
                // so no stale unwatermarked thumbnail remains.
                container.mMediaData.setByteBuffer(byteBuffer);

                // update the result thumbnail bytes
                container.mThumbData = jpegThumbnail;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                return false;
            }

            if (Util.DEBUG) {
                long end = SystemClock.elapsedRealtime();
                Log.d(TAG, "Clone EXIF cost time: " + (end - start));
            }
        } finally {
            releaseBitmap(bitmap);
        }

        return true;
    }

    /**
     * setBounds stretches the drawable to exactly width by height, whatever its intrinsic size.
     * The logo's aspect ratio therefore comes from the item's logo width and height.
     */
    private static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        if (Util.DEBUG) {
            Log.d(TAG, String.format(Locale.ENGLISH, "canvas: w=%d h=%d, bitmap: w=%d h=%d, vector: w=%d, h=%d", //
                    canvas.getWidth(), canvas.getHeight(), //
                    bitmap.getWidth(), bitmap.getHeight(), //
                    drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        }

        return bitmap;
    }

    /**
     * The file must hold at least width * height ints. The ints are laid out row by row with a
     * stride of width. With fewer ints, or on a read error, the method returns null.
     */
    private static Bitmap loadWatermarkFileToBitmap(int width, int height, File file, int orientation) {
        Bitmap watermark = null;
        try {
            int[] data = readIntArrayFromFile(file);
            if (data != null && data.length >= width * height) {
                watermark = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                watermark.setPixels(data, 0, width, 0, 0, width, height);
                if (0 != orientation && watermark != null) {
                    Matrix matrix = new Matrix();
                    // The overlay is turned by the negative orientation about its centre, and the
                    // result's bounds grow to fit. A 1200x500 overlay at 90 becomes 500x1200.
                    matrix.postRotate(-orientation, watermark.getWidth() * 0.5f, watermark.getHeight() * 0.5f);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(watermark, 0, 0, watermark.getWidth(), watermark.getHeight(),
                            matrix, true);

                    // Bitmap.createBitmap can return its source unchanged, and recycling it then
                    // would destroy the result.
                    if (rotatedBitmap != watermark) {
                        releaseBitmap(watermark);
                    }
                    watermark = rotatedBitmap;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return watermark;
    }

    private static WatermarkItem createWatermarkItem(float fullSizeX, float fullSizeY, int screenWidth, int screenHeight, float screenRatio,
            float density, Size size, String facing) {
        float watermarkScale;

        if (size.getWidth() * 1.0f / size.getHeight() - screenRatio < 1e-6) {
            if (Util.DEBUG) {
                Log.d(TAG, "Current picture size is TALL! size(wxh): " + size.toString());
            }

            watermarkScale = fullSizeY * 1.0f * WaterMarkEditor.SCALE_WIDTH / (screenWidth * 1.0f / size.getWidth()) / WaterMarkEditor.SCALE_WIDTH;
        } else {
            watermarkScale = fullSizeY * 1.0f * WaterMarkEditor.SCALE_WIDTH / (screenWidth * 1.0f / size.getWidth()) / WaterMarkEditor.SCALE_WIDTH;
        }

        // watermarkScale reduces to fullSizeY * size.width / screenWidth, which is 810 * 4000 /
        // 1080 = 3000 in the example above. Dividing by density here and multiplying by it again
        // in populateData leaves the height at about 3000 / 6 = 500 px. The logo, line and text
        // factors equal 49/73, 48/73, 12/73 and 11/73 of that height, the same denominator
        // populateData uses for text baselines.
        float watermarkHeight = watermarkScale / density * 0.16666667f;
        float watermarkWidth = watermarkHeight * WaterMarkEditor.SCALE_WIDTH;
        float logoSize = watermarkHeight * 0.6712329f;
        float lineHeight = watermarkHeight * 0.65753424f;
        float shotOnTextSize = watermarkHeight * 0.16438356f;
        float shotByTextSize = watermarkHeight * 0.15068494f;

        WatermarkItem item = new WatermarkItem();
        item.populateData(facing, watermarkWidth, watermarkHeight, logoSize, logoSize, lineHeight, shotOnTextSize, shotByTextSize, size, CameraApp.getInstance().isRtlLayout());
        return item;
    }

    /**
     * Safe to call with null or with a bitmap already recycled.
     */
    public static void releaseBitmap(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }

    /**
     * Fills the cache with geometry for each size but draws nothing. It uses the same scaling as
     * recreateWatermarkFiles. The list must be non-empty, and getMaxSize reorders it.
     */
    public static void cacheWatermarkItems(WatermarkCache watermarkCaches, String facing, List<Size> supportedSizes) {
        DisplayMetrics dm = CameraApp.getInstance().getResources().getDisplayMetrics();
        float density = dm.density;
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        String layoutDir = getLayoutDirection(CameraApp.getInstance().isRtlLayout());

        Size curMaxSize = getMaxSize(supportedSizes);
        Size maxSize;
        if (curMaxSize.getHeight() > curMaxSize.getWidth()) {
            maxSize = new Size(curMaxSize.getHeight(), curMaxSize.getWidth());
        } else {
            maxSize = curMaxSize;
        }

        float sizeX = maxSize.getWidth() * (screenHeight * 1.0f / maxSize.getHeight());
        float sizeY = maxSize.getHeight() * (screenWidth * 1.0f / maxSize.getWidth());
        float screenRatio = screenWidth * 1.0f / screenHeight;

        if (Util.DEBUG) {
            Log.d(TAG, "Screen size(WxH): " + screenWidth + "x" + screenHeight + ", screen ratio: " + screenRatio);
        }

        for (Size size : supportedSizes) {
            WatermarkItem item = createWatermarkItem(sizeX, sizeY, screenWidth, screenHeight, screenRatio, density, size,
                    facing);
            String key = WatermarkCache.generateKey(layoutDir,
                    facing,
                    size.getWidth(),
                    size.getHeight());
            watermarkCaches.add(key, item);
        }
    }

    /**
     * Returns the direction string used as the first key component.
     */
    public static String getLayoutDirection(boolean isRtlLayout) {
        return isRtlLayout ? WM_LAYOUT_DIR_RTL : WM_LAYOUT_DIR_LTR;
    }

    /** The signature toggle of the watermark editor, as stored in its prefs. */
    public static boolean isSignatureChecked() {
        return WaterMarkEditor.getWatermarkPref().getBoolean("pref_key_check_signature", false);
    }

    /** The timestamp toggle of the watermark editor, as stored in its prefs. */
    public static boolean isTimestampChecked() {
        return WaterMarkEditor.getWatermarkPref().getBoolean("pref_key_check_timestamp", false);
    }

    /**
     * The picture sizes the rear (true) or front (false) camera supports, empty when the settings
     * hold none for it.
     */
    public static List<Size> getCameraPictureSizes(boolean rear) {
        String cameraId = rear ? SettingsManager.getBackCamera() : SettingsManager.getFrontCamera();
        List<Size> sizes = cameraId == null ? null
                : SettingsManager.get(SettingsManager.PICTURE_SIZE).getSupportedValues(cameraId);
        return sizes == null ? new ArrayList<Size>() : sizes;
    }

    /**
     * Returns a BCP 47 tag such as "en-US" for the default locale.
     */
    public static String getCurrentLanguageTag() {
        return Locale.getDefault().toLanguageTag();
    }

    /** The product name the way "Shot on %s" shows it. */
    public static String convertProductName(String productName) {
        return Util.capitalLower(productName);
    }

    /**
     * The drawable is stretched to the requested size.
     */
    public static Bitmap loadDrawableBitmap(int drawableResId, int width, int height) {
        return drawableToBitmap(CameraApp.getInstance().getDrawable(drawableResId), width, height);
    }

    /**
     * The timestamp text of the watermark in the current locale; a time of 0 stands for now.
     */
    public static String getTimestampString(long timeMillis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(timeMillis == 0L ? System.currentTimeMillis() : timeMillis));
    }

    /**
     * Appends the fixed file name to a key built by WatermarkCache.generateKey.
     */
    private static String getWatermarkFileName(String key) {
        return key + "_" + WATERMARK_FILE_NAME;
    }

    /**
     * Builds the key from its parts first, then names the file exactly like the one-argument form.
     */
    private static String getWatermarkFileName(String layoutDir, String facing, int width, int height) {
        String key = WatermarkCache.generateKey(layoutDir, facing, width, height);
        return getWatermarkFileName(key);
    }

    /**
     * Thresholds alpha to two levels and keeps RGB: alpha below 16 becomes 0 and any other alpha
     * becomes 240, so 0x80FF0000 turns into 0xF0FF0000. The mask after the shift removes the sign
     * bits of colours with high alpha.
     */
    private static void filterAlphaBitmap(Bitmap bitmap) {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int[] pixels = new int[srcWidth * srcHeight];
        bitmap.getPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);

        for (int y = 0; y < srcHeight; y++) {
            for (int x = 0; x < srcWidth; x++) {
                int index = y * srcWidth + x;
                int color = pixels[index];

                int alpha = (color >> 24) & 0xFF;
                if (alpha < 16) {
                    alpha = 0;
                } else {
                    alpha = 240;
                }

                color = color & 0xFFFFFF;

                pixels[index] = color | (alpha << 24);
            }
        }

        bitmap.setPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
    }

    /**
     * Sorts the list in place by area, largest first, and returns its first element. Equal areas
     * keep their order because Collections.sort is stable. An empty list throws.
     */
    private static Size getMaxSize(List<Size> sizes) {
        Collections.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size size1, Size size2) {
                long area1 = size1.getWidth() * size1.getHeight();
                long area2 = size2.getWidth() * size2.getHeight();
                if (area1 < area2) {
                    return 1;
                } else if (area1 > area2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return sizes.get(0);
    }

    /**
     * The file is written before the preference entry. If the save throws, the entry keeps its old
     * value. The entry is applied asynchronously.
     */
    private static void generateWatermarkFile(String key, WatermarkItem item, Drawable drawable, boolean isSignatureEnabled,
            String signText) {
        String filename = getWatermarkFileName(key);
        Bitmap watermarkBitmap = createWatermarkBitmap(item, drawable, isSignatureEnabled, signText);
        if (watermarkBitmap == null) {
            return;
        }

        try {
            saveRawBitmapToFile(new File(CameraApp.getInstance().getFilesDir(), filename), watermarkBitmap);
            releaseBitmap(watermarkBitmap);

            //save the watermark file size to share-pre
            WaterMarkEditor.getWatermarkPref()
                    .edit()
                    .putString(key,
                            (new Size(item.mWatermarkWidth, item.mWatermarkHeight)).toString())
                    .apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The overlay size comes from the item. The logo is drawn at the left for LTR, or mirrored to
     * the right for RTL. Next come a vertical red line and the "shot on" text, with the signature
     * below the text when it is enabled and non-empty.
     */
    private static Bitmap createWatermarkBitmap(WatermarkItem item, Drawable drawable, boolean isSignatureEnabled, String signText) {
        Resources resources = CameraApp.getInstance().getResources();

        //create transparent bitmap
        Bitmap watermarkBitmap = Bitmap.createBitmap(item.mWatermarkWidth, item.mWatermarkHeight, Bitmap.Config.ARGB_8888);
        if (watermarkBitmap == null) {
            Log.e(TAG, "create signature bitmap error");
            return null;
        }

        //get logo bitmap from drawable
        Bitmap logo = drawableToBitmap(drawable, item.mLogoWidth, item.mLogoHeight);
        if (logo == null) {
            Log.e(TAG, "decode mark logo from resource error");
            releaseBitmap(watermarkBitmap);
            return watermarkBitmap;
        }
        filterAlphaBitmap(logo);

        //draw bitmap main content: logo, red line, shot on part
        Canvas canvas = new Canvas(watermarkBitmap);
        // Clears the new bitmap to fully transparent, so every pixel that is not drawn stays
        // see-through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        //draw drawable logo(bitmap) to canvas
        int logoOffsetX = item.mLogoOffset;
        Rect sourceRect = new Rect(0, 0, logo.getWidth(), logo.getHeight());
        Rect resultRect = new Rect();
        if (!item.mIsRtl) {
            resultRect.left = logoOffsetX;
        } else {
            resultRect.left = watermarkBitmap.getWidth() - logoOffsetX - logo.getWidth();
        }
        resultRect.top = logoOffsetX;
        resultRect.right = resultRect.left + logo.getWidth();
        resultRect.bottom = resultRect.top + logo.getHeight();

        bitmapPaint.setAlpha(0xFF);
        // SRC mode copies the logo's pixels, alpha included, without blending. It stays set for
        // the line and the text, which are drawn onto transparent pixels.
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        canvas.drawBitmap(logo, sourceRect, resultRect, bitmapPaint);

        //draw red line to canvas
        int lineLeftOffsetX = (item.mLogoOffset * 2 + logo.getWidth());
        if (item.mIsRtl) {
            lineLeftOffsetX = watermarkBitmap.getWidth() - lineLeftOffsetX;
        }

        int lineWidth = resources.getDimensionPixelSize(R.dimen.watermark_line_width);
        int lineHeight = item.mLineHeight;
        int topOffset = item.mLineTopOffset;
        int red = resources.getColor(R.color.watermark_line_color, null);

        bitmapPaint.setStrokeWidth(lineWidth + 1);
        bitmapPaint.setColor(red);
        canvas.drawLine(lineLeftOffsetX, topOffset, lineLeftOffsetX, topOffset + lineHeight, bitmapPaint);

        //draw text shot on
        final int padding = lineWidth;
        // Text starts one padding plus one inset past the line, for example 500 + lineWidth + 82
        // for LTR.
        int textOffset = lineLeftOffsetX + padding + logoOffsetX;

        String shotOn = resources.getString(R.string.watermark_shot_on);
        // The format string from resources receives the product display name after
        // Util.capitalLower.
        shotOn = String.format(shotOn, Util.capitalLower(Util.getProductDisplay()));

        bitmapPaint.setTextSize(item.mTextSizeShotOn);
        bitmapPaint.setColor(red);

        int topOffsetShotOn = item.mShotOnTopOffset;
        int topOffsetShotBy = item.mShotByTopOffset;
        // Without a visible signature, the "shot on" text uses the mid baseline instead of the
        // upper one.
        if (!isSignatureEnabled || TextUtils.isEmpty(signText)) {
            topOffsetShotOn = item.mShotOnMidOffset;
        }

        if (item.mIsRtl) {
            float width = bitmapPaint.measureText(shotOn);
            // For RTL the text is measured and right-aligned, leaving room for the logo, three
            // insets and the padding on the right.
            textOffset = watermarkBitmap.getWidth() - (int) width - padding - logoOffsetX * 3 - logo.getWidth();
        }
        canvas.drawText(shotOn, textOffset, topOffsetShotOn, bitmapPaint);

        //draw signature
        if (isSignatureEnabled && !TextUtils.isEmpty(signText)) {
            // The signature may use the overlay width minus the logo, three insets and two
            // paddings. WaterMarkEditor.adjustTextWithEllipsis receives that limit, and its result
            // is what gets measured and drawn.
            int widthLimit = watermarkBitmap.getWidth() - logoOffsetX * 3 - logo.getWidth() - padding * 2;
            bitmapPaint.setTextSize(item.mTextSizeBy);
            bitmapPaint.setColor(red);
            signText = WaterMarkEditor.adjustTextWithEllipsis(widthLimit, bitmapPaint, signText);

            if (item.mIsRtl) {
                float width = bitmapPaint.measureText(signText);
                textOffset = watermarkBitmap.getWidth() - (int) width - padding - logoOffsetX * 3 - logo.getWidth();
            }
            canvas.drawText(signText, textOffset, topOffsetShotBy, bitmapPaint);
        }

        // Resets the transfer mode on the paint before the logo is released.
        bitmapPaint.setXfermode(null);

        //no used mark logo, should recycle
        releaseBitmap(logo);
        return watermarkBitmap;
    }

    /**
     * Writes the pixels as non-premultiplied ARGB ints, row by row, with no header: width * height
     * * 4 bytes. Readers therefore need the size stored in preferences.
     */
    public static void saveRawBitmapToFile(File file, Bitmap bitmap) throws IOException {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int[] pixels = new int[srcWidth * srcHeight];
        bitmap.getPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);

        writeIntArrayToFile(pixels, file);
    }

    /**
     * The whole file is read into a ByteBuffer in its default big-endian order, which matches
     * writeIntArrayToFile.
     */
    public static int[] readIntArrayFromFile(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            ByteBuffer buffer = ByteBuffer.allocate(fis.available());
            fis.getChannel().read(buffer);
            buffer.rewind();

            // Integer division drops any trailing 1 to 3 bytes that do not form a whole int.
            int[] nums = new int[buffer.remaining() / 4];
            buffer.asIntBuffer().get(nums);
            return nums;
        }
    }

    /**
     * The ints are written big-endian through an int view. The view keeps its own position, so the
     * byte buffer stays at position 0 with limit equal to capacity, and its full data.length * 4
     * bytes are written.
     */
    public static void writeIntArrayToFile(int[] data, File file) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            ByteBuffer buffer = ByteBuffer.allocate(data.length * 4);
            IntBuffer intBuffer = buffer.asIntBuffer();
            intBuffer.put(data);
            intBuffer.flip();
            fos.getChannel().write(buffer);
        }
    }

    /**
     * Encodes at quality 100. An IOException, including failure to open the file, is logged and
     * not rethrown.
     */
    public static void saveBitmapToJpegFile(File file, Bitmap bitmap) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            Util.closeSilently(fos);
        }
    }

    /**
     * Holds the pixel geometry of one overlay plus the facing, picture size and direction it
     * belongs to. Fields are parceled in a fixed order.
     */
    public static class WatermarkItem implements Parcelable {
        private static final String TAG = WatermarkItem.class.getSimpleName();

        public String mLayoutDirection;

        public boolean mIsRtl;

        public int mWatermarkWidth;
        public int mWatermarkHeight;

        public int mLogoWidth;
        public int mLogoHeight;

        public int mLineHeight;

        public int mTextSizeShotOn;
        public int mTextSizeBy;

        public int mLogoOffset;
        public int mLineTopOffset;
        public int mShotOnTopOffset;
        public int mShotOnMidOffset;
        public int mShotByTopOffset;

        public String mFacing;
        public Size mPictureSize;

        public WatermarkItem() {
        }

        /**
         * The read order must match writeToParcel field for field. Changing one without the other
         * shifts every later value.
         */
        protected WatermarkItem(Parcel in) {
            mLayoutDirection = in.readString();
            mIsRtl = in.readByte() != 0;

            mWatermarkWidth = in.readInt();
            mWatermarkHeight = in.readInt();

            mLogoWidth = in.readInt();
            mLogoHeight = in.readInt();

            mLineHeight = in.readInt();

            mTextSizeShotOn = in.readInt();
            mTextSizeBy = in.readInt();

            mLogoOffset = in.readInt();
            mLineTopOffset = in.readInt();
            mShotOnTopOffset = in.readInt();
            mShotOnMidOffset = in.readInt();
            mShotByTopOffset = in.readInt();

            mFacing = in.readString();
            mPictureSize = new Size(in.readInt(), in.readInt());
        }

        /**
         * Converts dp values to pixels with the display density. The width is capped at the
         * picture width minus 4, then each size goes through Util.roundToFour. The logo and the
         * line are centred vertically. Text baselines sit at 32/73, 40/73 and 49/73 of the
         * unrounded height: for 500 px they are 219, 273 and 335.
         */
        public void populateData(String facing, float w, float h, float logoW, float logoH, float lineH, float tShotOn, //
                                 float tBy, Size size, boolean isRtl) {
            this.mIsRtl = isRtl;
            mLayoutDirection = getLayoutDirection(mIsRtl);
            this.mPictureSize = size;
            this.mFacing = facing;

            float density = DisplayMetricsHelper.getDisplayMetrics(CameraApp.getInstance()).density;
            this.mWatermarkWidth = (int) (w * density);
            // The cap applies before rounding, and only the width is capped, not the height.
            if (this.mWatermarkWidth > size.getWidth() - 4) {
                this.mWatermarkWidth = size.getWidth() - 4;

                if (Util.DEBUG) {
                    Log.d(TAG,
                            "watermark warning: watermark size out of range"
                                    + String.format(" watermark_width=%d picture_width=%d",
                                    this.mWatermarkWidth, size.getWidth()));
                }
            }
            this.mWatermarkWidth = Util.roundToFour(this.mWatermarkWidth);

            float heightPx = h * density;
            this.mWatermarkHeight = (int) heightPx;
            this.mWatermarkHeight = Util.roundToFour(this.mWatermarkHeight);

            this.mLogoWidth = (int) (logoW * density);
            this.mLogoHeight = (int) (logoH * density);
            this.mLogoWidth = Util.roundToFour(this.mLogoWidth);
            this.mLogoHeight = Util.roundToFour(this.mLogoHeight);
            // Uses the rounded sizes, so a 500 px height with a 336 px logo gives an inset of 82.
            this.mLogoOffset = (this.mWatermarkHeight - this.mLogoHeight) / 2;

            this.mLineHeight = (int) (lineH * density);
            this.mLineHeight = Util.roundToFour(this.mLineHeight);
            this.mLineTopOffset = (this.mWatermarkHeight - this.mLineHeight) / 2;

            this.mTextSizeShotOn = (int) (tShotOn * density);
            this.mTextSizeBy = (int) (tBy * density);
            this.mShotOnTopOffset = (int) (32f * heightPx / 73f);
            this.mShotOnMidOffset = (int) (40f * heightPx / 73f);
            this.mShotByTopOffset = (int) (heightPx * 49f / 73f);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mLayoutDirection);
            dest.writeByte((byte) (mIsRtl ? 1 : 0));
            dest.writeInt(mWatermarkWidth);
            dest.writeInt(mWatermarkHeight);
            dest.writeInt(mLogoWidth);
            dest.writeInt(mLogoHeight);
            dest.writeInt(mLineHeight);
            dest.writeInt(mTextSizeShotOn);
            dest.writeInt(mTextSizeBy);
            dest.writeInt(mLogoOffset);
            dest.writeInt(mLineTopOffset);
            dest.writeInt(mShotOnTopOffset);
            dest.writeInt(mShotOnMidOffset);
            dest.writeInt(mShotByTopOffset);
            dest.writeString(mFacing);
            dest.writeInt(mPictureSize.getWidth());
            dest.writeInt(mPictureSize.getHeight());
        }

        /**
         * Rebuilds items through the Parcel constructor, in the order of writeToParcel.
         */
        public static final Creator<WatermarkItem> CREATOR = new Creator<WatermarkItem>() {
            @Override
            public WatermarkItem createFromParcel(Parcel in) {
                return new WatermarkItem(in);
            }

            @Override
            public WatermarkItem[] newArray(int size) {
                return new WatermarkItem[size];
            }
        };
    }

    /**
     * <p/>
     * Hold watermark item by key (picture size, facing, layout)
     */
    public static class WatermarkCache implements Parcelable {
        /**
         * Locale.ENGLISH keeps the digits ASCII, so keys, preference entries and file names match
         * in every locale. A key looks like "ltr_rear_4000x3000". KEY_FORMAT2 adds the
         * orientation, which gives the same text as generateKey2(key, orientation), for example
         * "ltr_rear_4000x3000_90".
         */
        private static final String KEY_FORMAT = "%1$s_%2$s_%3$dx%4$d";
        private static final String KEY_FORMAT2 = "%1$s_%2$s_%3$dx%4$d_%5$d";
        /**
         * These settings apply to every item when handleActionCreate draws the cache.
         */
        public boolean mIsSignatureEnabled;
        public String mSignatureText;

        private HashMap<String, WatermarkItem> mWatermarkItems;

        public WatermarkCache() {
            mWatermarkItems = new HashMap<>();
        }

        /**
         * The parcel holds a count, then key and item pairs, then the signature flag and text,
         * matching writeToParcel.
         */
        protected WatermarkCache(Parcel in) {
            int size = in.readInt();
            mWatermarkItems = new HashMap<>();
            for (int i = 0; i < size; ++i) {
                mWatermarkItems.put(in.readString(), in.<WatermarkItem>readParcelable(WatermarkItem.class.getClassLoader()));
            }

            mIsSignatureEnabled = in.readByte() != 0;
            mSignatureText = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mWatermarkItems.size());
            for (Map.Entry<String, WatermarkItem> item : mWatermarkItems.entrySet()) {
                dest.writeString(item.getKey());
                dest.writeParcelable(item.getValue(), flags);
            }

            dest.writeByte((byte) (mIsSignatureEnabled ? 1 : 0));
            dest.writeString(mSignatureText);
        }

        public void add(String key, WatermarkItem item) {
            mWatermarkItems.put(key, item);
        }

        public static String generateKey(String layoutDirection, String facing, int pictureWidth, int pictureHeight) {
            return String.format(Locale.ENGLISH, KEY_FORMAT, layoutDirection,
                    facing, pictureWidth, pictureHeight);
        }

        public static String generateKey2(String key, int orientation) {
            return key + "_" + orientation;
        }

        public static String generateKey2(String layoutDirection, String facing, int pictureWidth, int pictureHeight, int orientation) {
            return String.format(Locale.ENGLISH, KEY_FORMAT2, layoutDirection,
                    facing, pictureWidth, pictureHeight, orientation);
        }

        public WatermarkItem get(String key) {
            return mWatermarkItems.get(key);
        }

        /**
         * Returns the live map, not a copy, so changes to it change the cache.
         */
        public HashMap<String, WatermarkItem> getAll() {
            return mWatermarkItems;
        }

        public static final Creator<WatermarkCache> CREATOR = new Creator<WatermarkCache>() {
            @Override
            public WatermarkCache createFromParcel(Parcel in) {
                return new WatermarkCache(in);
            }

            @Override
            public WatermarkCache[] newArray(int size) {
                return new WatermarkCache[size];
            }
        };
    }

    /**
     * <p/>
     * Manager for caching watermark bitmap to memory
     */
    public static class WatermarkFileCacheManager {
        /**
         * Maps orientation-specific keys to rotated overlay bitmaps and owns them: put recycles a
         * replaced bitmap and clear recycles them all. A bitmap taken from here cannot be used
         * after its key is replaced or the cache is cleared.
         */
        private HashMap<String, Bitmap> watermarkFileCache = new HashMap<>();

        private static final class LazyLoader {
            /**
             * The holder class creates the single instance on the first getInstance call. The
             * JVM's class initialization makes that creation happen once.
             */
            private static final WatermarkFileCacheManager INSTANCE = new WatermarkFileCacheManager();
        }

        public static WatermarkFileCacheManager getInstance() {
            return LazyLoader.INSTANCE;
        }

        public Bitmap get(String key) {
            return watermarkFileCache.get(key);
        }

        public void put(String key, Bitmap value) {
            Bitmap old = watermarkFileCache.get(key);
            if (old != null) {
                releaseBitmap(old);
            }
            watermarkFileCache.put(key, value);
        }

        public void clear() {
            for (Map.Entry<String, Bitmap> entry : watermarkFileCache.entrySet()) {
                releaseBitmap(entry.getValue());
            }
            watermarkFileCache.clear();
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                if (Util.DEBUG) {
                    Log.d(TAG, "finalize");
                }
                clear();
            } catch (Throwable e) {
                Log.e(TAG, "finalize() thrown : " + e);
                throw e;
            } finally {
                try {
                    super.finalize();
                } catch (Throwable e) {
                    Log.e(TAG, "super.finalize() thrown : " + e);
                    throw e;
                }
            }
        }
    }
}
