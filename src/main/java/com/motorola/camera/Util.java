package com.motorola.camera;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import com.motorola.camera.shared.DeviceProperties;
import com.motorola.camera.storage.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Locale;

/**
 * Helpers used all over the app: build flags, the activity launch request, and small routines for
 * orientation, bitmaps, files, windows and device properties. The device routines that
 * com.motorola.camera.shared.Util holds are handed on to it.
 */
public class Util {
    private static final String TAG = "MotoCamera";

    public static final boolean ENG_BUILD = "eng".equals(Build.TYPE);
    public static final boolean USERDEBUG_BUILD = "userdebug".equals(Build.TYPE);
    /**
     * Any build type other than "eng" or "userdebug" counts as a user build.
     */
    public static final boolean USER_BUILD = !ENG_BUILD && !USERDEBUG_BUILD;
    public static final boolean TEST_BUILD = Build.TAGS != null && Build.TAGS.contains("test-keys");
    public static final boolean USER_SIGNED_BUILD = USER_BUILD && !TEST_BUILD;
    // DEBUG is true on non-user builds or when logcat has the tag set to log Log.d(TAG, )
    public static final boolean DEBUG = !USER_BUILD || Log.isLoggable(TAG, Log.DEBUG);
    // VERBOSE is true when logcat has the tag set to log Log.v(TAG, )
    public static final boolean VERBOSE = Log.isLoggable(TAG, Log.VERBOSE);
    // KPI records start-up and shot timings; on with DEBUG or when the CameraKpi tag logs.
    public static final boolean KPI = DEBUG || Log.isLoggable("CameraKpi", Log.DEBUG);

    /** Length of fadeOut. */
    private static final long FADE_OUT_DURATION_MS = 300;
    private static final float FLOAT_EPSILON = 0.0001f;
    /** The authority of the app's FileProvider is the package name with this suffix. */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    private Util() {
    }

    /**
     * A request to start an activity, handed from the UI to the activity that starts it. The
     * request code's ordinal is the code given to startActivityForResult.
     */
    public static class ActivityLaunchRequestInfo {
        public enum LAUNCH_REQUEST_CODE {
            NONE,
            GALLERY,
            PRINTER,
            ARSELFIE,
            MOTOCAST,
            LIVE_STREAM,
            YOUTUBE_LIVE,
            STORAGE_PERM,
            OCR,
            CINEMAGRAPH,
            PHOTOS_STABILIZE,
            OBJECT_DETECTION,
            DND_PERMISSION_REQUEST,
            MOTO_FEEDBACK,
            LENS,
            GOOGLE_AR_STICKERS,
            VIDEO_PLAYER,
            SETTINGS_LOCATION,
            MOTO_ACTIONS_QD_TUTORIAL;

            /**
             * @return the code whose ordinal is the given request code, NONE for any other.
             */
            public static LAUNCH_REQUEST_CODE fromInt(int requestCode) {
                LAUNCH_REQUEST_CODE[] values = values();
                return requestCode >= 0 && requestCode < values.length ? values[requestCode] : NONE;
            }
        }

        public final Intent intent;
        /** A class of this package that the intent is pointed at, or null. */
        public final String className;
        public final LAUNCH_REQUEST_CODE requestCode;
        /** The UI orientation when the request was made. */
        public int orientation;

        public ActivityLaunchRequestInfo(Intent intent, String className,
                LAUNCH_REQUEST_CODE requestCode) {
            this(intent, className, requestCode, 0);
        }

        public ActivityLaunchRequestInfo(Intent intent, String className,
                LAUNCH_REQUEST_CODE requestCode, int orientation) {
            this.intent = intent;
            this.className = className;
            this.requestCode = requestCode;
            this.orientation = orientation;
        }

        /** Stamps the UI orientation at the time the request is handed on (UIManager). */
        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        @Override
        public String toString() {
            return "ActivityLaunchRequestInfo{" + requestCode + ", intent=" + intent
                    + ", className=" + className + ", orientation=" + orientation + "}";
        }
    }

    /**
     * Closes a stream, cursor or descriptor, ignoring null and any failure.
     */
    public static void closeSilently(AutoCloseable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            if (DEBUG) Log.d(TAG, "closeSilently", e);
        }
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * @return 0 up to start, 1 from end on, and the linear ramp between them.
     */
    public static float linearStep(float start, float end, float value) {
        if (value <= start) {
            return 0f;
        }
        if (value >= end) {
            return 1f;
        }
        return (value - start) / (end - start);
    }

    /**
     * @return true when the two values differ by less than a ten-thousandth.
     */
    public static boolean compareFloat(float a, float b) {
        return Math.abs(a - b) < FLOAT_EPSILON;
    }

    /**
     * Rounds up to the next multiple of four, e.g. 1001 gives 1004 and 1004 stays.
     */
    public static int roundToFour(int value) {
        return (value + 3) & ~3;
    }

    /**
     * Turns the device orientation into the orientation relative to the camera sensor.
     */
    public static int correctOrientationRelativeToSensor(int orientation, int facing,
            int sensorOrientation) {
        return com.motorola.camera.shared.Util.correctOrientationRelativeToSensor(orientation,
                facing, sensorOrientation, false);
    }

    /**
     * The inverse of {@link #correctOrientationRelativeToSensor(int, int, int)}: gives back the
     * device orientation (a multiple of 90) from the orientation relative to the sensor.
     */
    public static int undoCorrectOrientationRelativeToSensor(int orientation, int facing,
            int sensorOrientation) {
        if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
            return ((sensorOrientation - orientation) % 360 + 360) % 360;
        }
        return ((orientation - sensorOrientation) % 360 + 360) % 360;
    }

    public static String getDevice() {
        return com.motorola.camera.shared.Util.getDevice();
    }

    public static String stripVariant(String name) {
        return com.motorola.camera.shared.Util.stripVariant(name);
    }

    public static boolean isSpecialDevice() {
        return com.motorola.camera.shared.Util.isSpecialDevice();
    }

    public static int getTotalRAMMiB(Context context) {
        return com.motorola.camera.shared.Util.getTotalRAMMiB(context);
    }

    /**
     * @return the total RAM in MiB as the ActivityManager reports it.
     */
    public static int getTotalRAMMiB() {
        return getTotalRAMMiB(CameraApp.getInstance());
    }

    /**
     * Combines the device name with the device's RAM size, see
     * com.motorola.camera.shared.Util.combineDeviceWithRAM.
     */
    public static String combineDeviceWithRAM(String device) {
        return com.motorola.camera.shared.Util.combineDeviceWithRAM(CameraApp.getInstance(), device);
    }

    /**
     * @return the physical RAM in GiB: the RAM the system reports, rounded up to whole GiB.
     */
    public static int getDevicePhysicalRamSizeGiB() {
        return (getTotalRAMMiB() + 1023) / 1024;
    }

    public static boolean hasGyroSensor() {
        SensorManager sm = (SensorManager) CameraApp.getInstance()
                .getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            CameraApp.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return true when an activity on the device takes the intent.
     */
    public static boolean isIntentActivitySupported(Intent intent) {
        return intent.resolveActivity(CameraApp.getInstance().getPackageManager()) != null;
    }

    /**
     * @return true when the app's assets folder dir holds a file of the given name.
     */
    public static boolean hasAsset(String dir, String name) {
        try {
            String[] assets = CameraApp.getInstance().getAssets().list(dir);
            return assets != null && Arrays.asList(assets).contains(name);
        } catch (IOException e) {
            Log.w(TAG, "hasAsset: cannot list " + dir, e);
            return false;
        }
    }

    /**
     * @return a content URI that other apps may read for a file of this app, with the intent
     * granted read access to it.
     */
    public static Uri getUriForFile(Intent intent, File file) {
        CameraApp app = CameraApp.getInstance();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return FileProvider.getUriForFile(app, app.getPackageName() + FILE_PROVIDER_SUFFIX, file);
    }

    /**
     * @return the URI as it is, or a shareable content URI in place of a file URI.
     */
    public static Uri getUri(Intent intent, Uri uri) {
        if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return getUriForFile(intent, new File(uri.getPath()));
        }
        return uri;
    }

    /**
     * @return the media store URI of the image or video stored at the path, or null when the
     * media store has none.
     */
    public static Uri getMediaUriFromPath(Context context, String path) {
        Uri filesUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        try (Cursor cursor = context.getContentResolver().query(filesUri,
                new String[] {MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.MEDIA_TYPE},
                MediaStore.Files.FileColumns.DATA + "=?", new String[] {path}, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            long id = cursor.getLong(0);
            Uri base = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : filesUri;
            return ContentUris.withAppendedId(base, id);
        }
    }

    /**
     * Deletes a temporary file; a failure is logged.
     */
    public static void deleteTemporaryFile(File file) {
        StorageUtils.deleteTemporaryFile(file);
    }

    /**
     * Combines the device name with the given RAM size the way
     * com.motorola.camera.shared.Util.combineDeviceWithRAM does: up to 3 GB (rounded up) the name
     * gets a suffix such as "_3GB", above that it stays as it is.
     */
    public static String combineDeviceWithRAM(int totalRAMMiB) {
        String device = getDevice();
        int totalRAMGiB = (totalRAMMiB + 1023) / 1024;
        return totalRAMGiB <= 3 ? device + "_" + totalRAMGiB + "GB" : device;
    }

    public static int getDeviceHwRev() {
        int hwRev = DeviceProperties.getInt(DeviceProperties.DEV_PROP_INT.DEVICE_HW_REV);
        return hwRev != -1 ? hwRev
                : DeviceProperties.getInt(DeviceProperties.DEV_PROP_INT.DEV_VENDOR_HW_REV);
    }

    public static boolean isProductWhiteLabel() {
        return "true".equalsIgnoreCase(
                DeviceProperties.getString(DeviceProperties.DEV_PROP_STR.PRODUCT_IS_WHITE_LABEL));
    }

    /**
     * @return the product's display name, from the product, then the vendor property, then the
     * model.
     */
    public static String getProductDisplay() {
        String display = DeviceProperties.getString(DeviceProperties.DEV_PROP_STR.PRODUCT_DISPLAY);
        if (TextUtils.isEmpty(display)) {
            display = DeviceProperties.getString(
                    DeviceProperties.DEV_PROP_STR.PRODUCT_DISPLAY_VENDOR);
        }
        return TextUtils.isEmpty(display) ? getModelForExif() : display;
    }

    public static String getBrandForExif() {
        String brand = DeviceProperties.getString(DeviceProperties.DEV_PROP_STR.PRODUCT_BRAND);
        return TextUtils.isEmpty(brand) ? Build.BRAND : brand;
    }

    public static String getModelForExif() {
        String model = DeviceProperties.getString(
                DeviceProperties.DEV_PROP_STR.PRODUCT_DISPLAY_MODEL);
        return TextUtils.isEmpty(model) ? Build.MODEL : model;
    }

    public static boolean isHardwareMtk() {
        return "mediatek".equalsIgnoreCase(Build.SOC_MANUFACTURER)
                || Build.HARDWARE.toLowerCase(Locale.ENGLISH).startsWith("mt");
    }

    public static boolean isHardwareExynos() {
        return "samsung".equalsIgnoreCase(Build.SOC_MANUFACTURER)
                || Build.HARDWARE.toLowerCase(Locale.ENGLISH).startsWith("exynos");
    }

    /**
     * @return the lower-case hardware name that the vendor's codec names carry, e.g. "qcom",
     * "mtk" or "exynos".
     */
    public static String getHardWare() {
        if (isHardwareMtk()) {
            return "mtk";
        }
        if (isHardwareExynos()) {
            return "exynos";
        }
        return Build.HARDWARE.toLowerCase(Locale.ENGLISH);
    }

    public static boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Logs an intent's action, data, flags and extras.
     */
    public static void dump(String tag, Intent intent) {
        if (intent == null) {
            Log.d(tag, "intent: null");
            return;
        }
        Log.d(tag, "intent: action=" + intent.getAction() + " data=" + intent.getData()
                + " flags=0x" + Integer.toHexString(intent.getFlags()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Log.d(tag, "  extra " + key + "=" + extras.get(key));
            }
        }
    }

    /**
     * @return the targets of a capture request, one "Surface(...)" a target.
     */
    public static String getSurfaceList(CaptureRequest request) {
        StringBuilder sb = new StringBuilder("Request targets:");
        for (Surface surface : request.getTargets()) {
            sb.append(' ').append(surface);
        }
        return sb.toString();
    }

    public static boolean hasSurface(CaptureRequest request, Surface surface) {
        return request.containsTarget(surface);
    }

    /**
     * Shows the window above the keyguard, or stops doing so (before Android P; later the activity
     * calls setShowWhenLocked).
     */
    public static void disableKeyGuard(Context context, Window window, boolean disable) {
        if (DEBUG) Log.d(TAG, "disableKeyGuard " + disable);
        if (disable) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    public static boolean isSecureKeyGuardLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked() && km.isKeyguardSecure();
    }

    /**
     * Asks the user to unlock the device, so that an activity started next shows above it.
     */
    public static void requestUnlock(Activity activity) {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && km.isKeyguardLocked()) {
            km.requestDismissKeyguard(activity, null);
        }
    }

    /**
     * Lays the camera window out over the whole screen, display cutout included, with the system
     * bars hidden until swiped in.
     */
    public static void setupWindow(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(params);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void dismissKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Fades a view out; it is gone once the fade ends.
     */
    public static void fadeOut(final View view) {
        view.animate().alpha(0f).setDuration(FADE_OUT_DURATION_MS)
                .withEndAction(() -> view.setVisibility(View.GONE)).start();
    }

    /**
     * @return an intent that opens the Play Store page of the package.
     */
    public static Intent createGooglePlayStoreIntent(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Formats a colour temperature, e.g. 5000 gives "5000K".
     */
    public static String formatKelvin(int kelvin) {
        return String.format(Locale.getDefault(), "%dK", kelvin);
    }

    /**
     * @return the text with its first letter upper case and the rest lower case, e.g. "MOTO g"
     * gives "Moto g".
     */
    public static String capitalLower(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault())
                + text.substring(1).toLowerCase(Locale.getDefault());
    }

    /**
     * @return true when the text holds a right-to-left letter (Hebrew, Arabic and the like).
     */
    public static boolean containsRtlChar(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            byte dir = Character.getDirectionality(text.charAt(i));
            if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rotates a bitmap by the given degrees. The source is recycled when a new bitmap replaces it.
     * @return the rotated bitmap, the same one for a multiple of 360, or null for null.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Decodes a JPEG at about the given height.
     * @return the bitmap, or null when the data cannot be decoded.
     */
    public static Bitmap loadThumbnail(byte[] jpegData, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        options.inSampleSize = sampleSizeForHeight(options.outHeight, height);
        options.inJustDecodeBounds = false;
        return scaleToHeight(BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options),
                height);
    }

    /**
     * Decodes the JPEG in the buffer at about the given height, leaving the buffer's position as
     * it was.
     * @return the bitmap, or null when the data cannot be decoded.
     */
    public static Bitmap loadThumbnail(ByteBuffer jpegData, int height) {
        ByteBuffer buffer = jpegData.duplicate();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return loadThumbnail(data, height);
    }

    /**
     * Decodes an image file (the first frame of a GIF) at about the given height.
     * @return the bitmap, or null when the file cannot be decoded.
     */
    public static Bitmap loadThumbnail(String path, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSizeForHeight(options.outHeight, height);
        options.inJustDecodeBounds = false;
        return scaleToHeight(BitmapFactory.decodeFile(path, options), height);
    }

    /** The largest power of two that keeps the decoded height at or above the wanted one. */
    private static int sampleSizeForHeight(int imageHeight, int height) {
        int sampleSize = 1;
        while (height > 0 && imageHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap scaleToHeight(Bitmap bitmap, int height) {
        if (bitmap == null || height <= 0 || bitmap.getHeight() <= height) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * (float) height / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Decodes the JPEG in the buffer with no more than about maxNumOfPixels pixels, sampled down
     * by a power of two. The buffer's position is left as it was.
     * @return the bitmap, or null when the data cannot be decoded.
     */
    public static Bitmap createBitmap(ByteBuffer jpeg, int maxNumOfPixels) {
        ByteBuffer buffer = jpeg.duplicate();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize)
                > maxNumOfPixels) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Writes the remaining bytes of the buffer to the file, leaving the buffer's position as it
     * was.
     */
    public static void writeFile(File file, ByteBuffer buffer) throws IOException {
        try (FileChannel channel = new FileOutputStream(file).getChannel()) {
            ByteBuffer data = buffer.duplicate();
            while (data.hasRemaining()) {
                channel.write(data);
            }
        }
    }

    /**
     * @return the whole file in a buffer ready to read.
     */
    public static ByteBuffer readFile(File file) throws IOException {
        try (FileChannel channel = new FileInputStream(file).getChannel()) {
            ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
            while (buffer.hasRemaining()) {
                if (channel.read(buffer) < 0) {
                    break;
                }
            }
            buffer.flip();
            return buffer;
        }
    }
}
