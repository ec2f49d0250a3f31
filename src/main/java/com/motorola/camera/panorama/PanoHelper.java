/*
 * Static helpers for panorama capture, with no instance state. Preview and picture sizes are read
 * from settings and checked against the camera's YUV_420_888 output sizes, falling back to the
 * general preview size when there is no match. Sensor characteristics are turned into angles of
 * view, and face rectangles are scaled from sensor active-array coordinates into picture
 * coordinates. Settings are exposed as typed flags, and static fields hold layout values that UI
 * code sets and other code reads later. getAov depends on getPreviewSize, and each face-rectangle
 * method depends on the matching picture size.
 */
package com.motorola.camera.panorama;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.morphoinc.app.panoramagp3.MorphoPanoramaGP3;
import com.motorola.camera.CameraApp;
import com.motorola.camera.OrientationEvent;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.utility.ConvertFromYuv420ToSP;

public class PanoHelper {
    private static final String TAG = PanoHelper.class.getSimpleName();

    /**
     * Fallback horizontal and vertical angles of view, in degrees, that getAov returns when the
     * focal length is not positive.
     */
    private static final float DEFAULT_VIEW_ANGLE_H = 64.6712f;

    private static final float DEFAULT_VIEW_ANGLE_V = 40.9362f;

    public static final float EXTEND_SCALE = 1.1f;

    public static final int DEFAULT_PREVIEW_WIDTH = 1920;

    public static final int DEFAULT_PREVIEW_HEIGHT = 1080;

    public static final float LANDSCAPE_STITCHING_RATIO = 0.175f;
    public static final float PORTRAIT_STITCHING_RATIO = 0.4f;

    public static final int SELFIE_DEFAULT_PREVIEW_WIDTH = 1440;

    public static final int SELFIE_DEFAULT_PREVIEW_HEIGHT = 1080;

    public static final int SELFIE_DEFAULT_PICTURE_WIDTH = 2592;

    public static final int SELFIE_DEFAULT_PICTURE_HEIGHT = 1944;

    public static final int WIDE_SELFIE_PREVIEW_SIZE_WIDTH = 320;

    public static final int WIDE_SELFIE_PREVIEW_SIZE_HEIGHT = 240;

    //horizontal
    public static final int PANO_DIRECTION_LEFT = 0;
    //horizontal
    public static final int PANO_DIRECTION_RIGHT = 1;
    //vertical
    public static final int PANO_DIRECTION_UP = 2;
    //vertical
    public static final int PANO_DIRECTION_DOWN = 3;
    //not set
    public static final int PANO_DIRECTION_NONE = -1;

    public static final int PANO_SELFIE_MAX_PICTURE_NUM = 3;

    /**
     * Status codes follow one scheme: 0 is OK, negative values are errors, positive values are
     * warnings, and -200 means the status is not known yet.
     */
    public static final int PANO_STATUS_UNKNOWN = -200;
    public static final int PANO_STATUS_OK = 0;
    public static final int PANO_STATUS_ERROR_IDLE = -1;
    public static final int PANO_STATUS_ERROR_REVERSE = -2;
    public static final int PANO_STATUS_WARNING_TOO_FAST = 2;
    public static final int PANO_STATUS_WARNING_TOO_SLOW = 3;

    public static final int STITCHING_STATUS_SUCCESS = 1;
    public static final int STITCHING_STATUS_ABNORMAL = 2;
    public static final int STITCHING_STATUS_FAIL = 3;

    /**
     * Layout values are shared process-wide through the static setters and stay null or 0 until
     * set. getPreviewAreaWidth dereferences sSurfaceSize, so setSurfaceSize must run before it.
     */
    private static Size sSurfaceSize;
    private static float sPaddingBottom;
    private static int sPreviewAreaHeight;
    private static int sSelfiePreviewHeight;

    public static final float PREVIEW_LONG_SIDE_CROP_RATIO = 1.0f;
    public static final float STABILIZE_PREVIEW_FRAME_RATIO = 0.9f;

    public static final String CAPTURE_PREVIEW_EXTRA = "preview";
    public static final String CAPTURE_MAX_OUTPUT_WIDTH = "maxWidth";
    public static final String CAPTURE_MAX_OUTPUT_HEIGHT = "maxHeight";
    public static final String CAPTURE_DIRECTION_EXTRA = "direction";
    public static final String CAPTURE_PROGRESS_X_EXTRA = "progressX";
    public static final String CAPTURE_PROGRESS_Y_EXTRA = "progressY";
    public static final String CAPTURE_GUIDE_POINT = "guidePosition";
    public static final String CAPTURE_STATUS_EXTRA = "status";

    public static final String IMAGE_FORMAT_YVU420_SEMIPLANAR = "YVU420_SEMIPLANAR";

    private static final Long ONE_SECONDS_IN_NANOSECONDS = 1000000000L;

    /**
     * Long division gives 41,666,666 ns per frame, which is 24 frames per second with the
     * remainder dropped.
     */
    public static final Long PANO_SENSOR_FRAME_DURATION = ONE_SECONDS_IN_NANOSECONDS / 24;

    public static SurfaceManager.SurfaceType getPreviewSurfaceType() {
        return SurfaceManager.SurfaceType.FULL_YUV;
    }

    /**
     * Scales a frame so it fits inside the real screen size while keeping its aspect ratio. The
     * frame's width is laid along the screen height and its height along the screen width, and the
     * smaller of the two scale factors wins.
     */
    public static Size getDisplaySize(int width, int height) {
        WindowManager window = (WindowManager) CameraApp.getInstance()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        int widthScreen = point.x;
        int heightScreen = point.y;

        // Example with a 1920x1080 frame: on a 1080x2400 screen, 1080/1080=1 is not below
        // 1920/2400=0.8, so the result is 1080x1920. On a 1080x1800 screen, 1 is below 1.067, so
        // the result is 1012x1800 (1080*1800/1920, truncated).
        if (getAspect(height, widthScreen) < getAspect(width, heightScreen)) {
            return new Size((int) getAspect(height * heightScreen, width), heightScreen);
        } else {
            return new Size(widthScreen, (int) getAspect(width * widthScreen, height));
        }
    }

    /**
     * Uses the panorama preview size setting only when the camera lists exactly that width and
     * height for YUV_420_888. Otherwise it uses the general preview size.
     */
    public static Size getPreviewSize() {
        Size previewSize = (Size) SettingsManager.get(SettingsManager.PANO_PREVIEW_SIZE)
                .getValue();
        // DEFAULT_SIZE marks an unset setting, which is replaced by 1920x1080 before the support
        // check.
        if (SettingsManager.DEFAULT_SIZE.equals(previewSize)) {
            previewSize = new Size(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
        }
        Size[] sizes = SettingsManager.getStreamConfigurationMap().getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes != null && sizes.length > 0) {
            for (Size supportedSize : sizes) {
                if (supportedSize.getWidth() == previewSize.getWidth()
                        && supportedSize.getHeight() == previewSize.getHeight()) {
                    return new Size(previewSize.getWidth(), previewSize.getHeight());
                }
            }
        }
        // Reached when the stream map returns null or no entries, or when no entry matches.
        return (Size) SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue();
    }

    /**
     * Get display rotation angle of orientation
     * @return display orientation
     */
    public static int getDisplayRotation() {
        int rotation = CameraApp.getInstance().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }

        // Any rotation other than the four Surface constants maps to 0 degrees.
        return 0;
    }

    /**
     * Only device orientations 0 and 180 count as portrait; 90, 270 and any other value do not.
     */
    public static boolean isPortrait() {
        int orientation = OrientationEvent.getOrientation();
        return orientation == 0 || orientation == 180;
    }

    /**
     * Returns {horizontal, vertical} angles of view in degrees, using 2*atan(size/(2*focalLength))
     * on the sensor's active-area dimensions. SENSOR_INFO_PHYSICAL_SIZE is in millimetres, so
     * focalLength must be in millimetres too.
     */
    public static float[] getAov(float focalLength) {
        SizeF physicalSize = (SizeF) SettingsManager
                .getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Rect activeArray = (Rect) SettingsManager
                .getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Size pixelArray = (Size) SettingsManager
                .getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        float w, h;

        float a = 0, b = 0;
        if (focalLength > 0) {
            // Physical width scaled by the share of pixel-array columns that fall in the active
            // array.
            a = physicalSize.getWidth() * activeArray.width() / pixelArray.getWidth();
            float activeAspect = getAspect(activeArray.width(), activeArray.height());
            float previewAspect = getAspect(getPreviewSize().getWidth(), getPreviewSize().getHeight());
            // Active height in millimetres, cut down to the preview's aspect ratio. Example: for a
            // 4000x3000 active array and a 16:9 preview, it is multiplied by (4/3)/(16/9)=0.75.
            b = physicalSize.getHeight() * activeArray.height() / pixelArray.getHeight()
                    / previewAspect * activeAspect;
            w = a;
            h = b;
            // Example: w=6.4 and focalLength=4.0 give atan(0.8)=38.66 degrees, doubled to 77.32
            // degrees.
            w = (float) (Math.atan(w / (2 * focalLength)) * 2 / Math.PI * 180);
            h = (float) (Math.atan(h / (2 * focalLength)) * 2 / Math.PI * 180);
        } else {
            w = DEFAULT_VIEW_ANGLE_H;
            h = DEFAULT_VIEW_ANGLE_V;
        }
        return new float[]{w, h};
    }

    public static int getSelfiePreviewAreaHeight() {
        return sSelfiePreviewHeight;
    }

    public static void setSelfiePreviewAreaHeight(int height) {
        sSelfiePreviewHeight = height;
    }

    public static double getGain(Image nv21) {
        return MorphoPanoramaGP3.getGain(nv21);
    }

    /**
     * Case-sensitive match, so a null or differently spelled value gives false;
     * isAutoEndSensorModeOff works the same way with "Off".
     */
    public static boolean isFocusModeAuto() {
        final String mode = SettingsManager.get(SettingsManager.PANO_FOCUS_MODE)
                .getValue();
        return "Auto".equals(mode);
    }

    public static boolean isAutoEndSensorModeOff() {
        final String mode = SettingsManager.get(SettingsManager.PANO_AUTO_END_SENSOR_MODE)
                .getValue();
        return "Off".equals(mode);
    }

    /**
     * These Boolean getters unbox the setting value, so each setting must hold a non-null Boolean
     * or a NullPointerException is thrown.
     */
    public static boolean useMake360() {
        return (Boolean) SettingsManager.get(SettingsManager.PANO_MAKE_360_MODE)
                .getValue();
    }

    public static boolean isSaveOutputByEngine() {
        return (Boolean) SettingsManager.get(SettingsManager.PANO_SAVE_OUTPUT_BY_ENGINE)
                .getValue();
    }

    public static boolean isDumpInputImage() {
        return (Boolean) SettingsManager.get(SettingsManager.PANO_DUMP_INPUT_IMAGE)
                .getValue();
    }

    /**
     * The setting is stored as a Float and widened to double.
     */
    public static double getGoalAngle() {
        return (Float) SettingsManager.get(SettingsManager.PANO_GOAL_ANGLE)
                .getValue();
    }

    public static boolean isSelfieMirrorSupported() {
        return (Boolean) SettingsManager.get(SettingsManager.FRONT_MIRROR)
                .getValue();
    }
    public static void setSurfaceSize(Size size) {
        sSurfaceSize = size;
    }

    public static void setPaddingBottom(float paddingBottom) {
        sPaddingBottom = paddingBottom;
    }

    public static float getPaddingBottom() {
        return sPaddingBottom;
    }

    public static int getPreviewAreaWidth() {
        return sSurfaceSize.getWidth();
    }

    public static void setPreviewAreaHeight(int height) {
        sPreviewAreaHeight = height;
    }

    public static int getPreviewAreaHeight() {
        return sPreviewAreaHeight;
    }

    /**
     * Any facing value other than 0 is treated as the rear camera.
     */
    public static boolean isRearCamera() {
        return (Integer) SettingsManager.get(SettingsManager.CAMERA_FACING).getValue() != 0;
    }

    /**
     * Same lookup as getPreviewSize, but it reads the selfie preview setting, defaults to
     * 1440x1080, and falls back to the general preview size.
     */
    public static Size getSelfiePreviewSize() {
        Size previewSize = (Size) SettingsManager.get(
                SettingsManager.PANO_SELFIE_PREVIEW_SIZE).getValue();
        if (SettingsManager.DEFAULT_SIZE.equals(previewSize)) {
            previewSize = new Size(SELFIE_DEFAULT_PREVIEW_WIDTH, SELFIE_DEFAULT_PREVIEW_HEIGHT);
        }
        Size[] sizes = SettingsManager.getStreamConfigurationMap().getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes != null && sizes.length > 0) {
            for (Size supportedSize : sizes) {
                if (supportedSize.getWidth() == previewSize.getWidth()
                        && supportedSize.getHeight() == previewSize.getHeight()) {
                    return new Size(previewSize.getWidth(), previewSize.getHeight());
                }
            }
        }
        return (Size) SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue();
    }

    /**
     * Picks the first supported size, in the order the stream map lists them, that has the
     * requested aspect ratio and is no wider. Example: for a 2592x1944 request and the list
     * 4000x3000, 2592x1944, 1440x1080, the 4000x3000 entry is skipped and 2592x1944 is returned.
     */
    public static Size getSelfiePictureSize() {
        Size pictureSize = (Size) SettingsManager.get(
                SettingsManager.PANO_SELFIE_PICTURE_SIZE).getValue();
        if (SettingsManager.DEFAULT_SIZE.equals(pictureSize)) {
            pictureSize = new Size(SELFIE_DEFAULT_PICTURE_WIDTH, SELFIE_DEFAULT_PICTURE_HEIGHT);
        }

        Size[] sizes = SettingsManager.getStreamConfigurationMap().getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes != null && sizes.length > 0) {
            for (Size supportedSize : sizes) {
                // Float aspect ratios are compared within 1e-7, which in practice requires equal
                // ratios.
                if (Math.abs((supportedSize.getWidth() * 1.0f / supportedSize.getHeight())
                        - (pictureSize.getWidth() * 1.0f / pictureSize.getHeight())) < 0.0000001f) {
                    //take the first size with the same aspect ratio that is not wider than the requested one
                    if (supportedSize.getWidth() <= pictureSize.getWidth()) {
                        return new Size(supportedSize.getWidth(), supportedSize.getHeight());
                    }
                }
            }
        }

        // When nothing matches, the general preview size is returned, not a picture size.
        return (Size) SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue();
    }

    /**
     * Returns the selfie preview default 1440x1080; getWideSelfieFaceRects uses this as its target
     * size.
     */
    public static Size getWideSelfiePictureSize() {
        return new Size(SELFIE_DEFAULT_PREVIEW_WIDTH, SELFIE_DEFAULT_PREVIEW_HEIGHT);
    }

    /**
     * A 4:2:0 frame has a full-resolution luma plane plus two quarter-size chroma planes, hence
     * w*h*3/2 bytes (1920x1080 gives 3,110,400). The method returns whatever yuvToBytes returns.
     */
    public static byte[] convertNv21Image2Buffer(Image nv21Image) {
        int imageSize = nv21Image.getWidth() * nv21Image.getHeight() * 3 / 2;
        byte[] nv21Data = new byte[imageSize];

        return ConvertFromYuv420ToSP.yuvToBytes(nv21Image,
                nv21Data);
    }

    /**
     * Scales each face's bounds from active-array coordinates into selfie picture coordinates. A
     * null array gives null, and an empty array gives an empty result.
     */
    public static Rect[] getPanoFaceRects(Face[] faces) {
        if (faces == null) {
            return null;
        }

        int numFaces = faces.length;
        Rect activeArray = (Rect) SettingsManager
                .getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Size size = getSelfiePictureSize();
        int srcWidth = size.getWidth();
        int srcHeight = size.getHeight();
        // Example: a 4000-wide active array and a 2592-wide picture give a ratio of 0.648, so left
        // 1001 becomes 648.648, rounds to 649, and is masked to 648.
        float widthRatio = (float) srcWidth / (float) activeArray.width();
        float heightRatio = (float) srcHeight / (float) activeArray.height();

        Rect[] facesRects = new Rect[numFaces];

        for (int i = 0; i < numFaces; i++) {
            Rect temp = faces[i].getBounds();
            // The mask clears the low bit, rounding each coordinate down to an even value (7
            // becomes 6, -3 becomes -4).
            facesRects[i] = new Rect(Math.round(temp.left * widthRatio) & 0xFFFFFFFE, Math.round(temp.top
                    * heightRatio) & 0xFFFFFFFE, Math.round(temp.right * widthRatio) & 0xFFFFFFFE,
                    Math.round(temp.bottom * heightRatio) & 0xFFFFFFFE);
        }
        return facesRects;
    }

    /**
     * Maps face bounds into the 1440x1080 wide-selfie frame, rotating the rectangle to match the
     * current device orientation. Null or empty input gives null here, unlike getPanoFaceRects.
     */
    public static Rect[] getWideSelfieFaceRects(Face[] faces){
        int numFaces = faces != null ? faces.length : -1;
        if (numFaces <= 0 ) return null;
        Rect activeArray = (Rect) SettingsManager
                .getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int orientation = OrientationEvent.getOrientation();
        Size size = getWideSelfiePictureSize();
        int srcWidth = size.getWidth();
        int srcHeight = size.getHeight();

        float widthRatio = (float) srcWidth / (float) activeArray.width();
        float heightRatio = (float) srcHeight / (float) activeArray.height();
        Rect[] facesRects = new Rect[numFaces];
        for (int i = 0; i < numFaces; i++) {
            Rect temp = faces[i].getBounds();
            switch (orientation) {
                // Orientation 0 swaps the axes and mirrors the sensor's horizontal axis. The
                // sensor's top/bottom become x, scaled by heightRatio, and width-minus-right and
                // width-minus-left become y. Since top<bottom and W-right<W-left, left<right and
                // top<bottom still hold.
                case 0:
                    facesRects[i] = new Rect(Math.round(temp.top * heightRatio ) & 0xFFFFFFFE,
                            Math.round((activeArray.width() - temp.right) * widthRatio ) & 0xFFFFFFFE,
                            Math.round(temp.bottom * heightRatio) & 0xFFFFFFFE,
                            Math.round((activeArray.width() - temp.left) * widthRatio) & 0xFFFFFFFE);
                    break;
                // Orientation 90 flips both axes, a 180-degree rotation of the rectangle within
                // the active array.
                case 90:
                    facesRects[i] = new Rect(Math.round((activeArray.width() - temp.right) * widthRatio) & 0xFFFFFFFE,
                            Math.round((activeArray.height() - temp.bottom) * heightRatio ) & 0xFFFFFFFE,
                            Math.round((activeArray.width() - temp.left) * widthRatio ) & 0xFFFFFFFE,
                            Math.round((activeArray.height() - temp.top) * heightRatio) & 0xFFFFFFFE);
                    break;
                // Orientation 180 swaps the axes without mirroring, so x ranges over 0..1080 and y
                // over 0..1440.
                case 180:
                    facesRects[i] = new Rect(Math.round(temp.top * heightRatio ) & 0xFFFFFFFE,
                            Math.round(temp.left * widthRatio) & 0xFFFFFFFE,
                            Math.round(temp.bottom * heightRatio) & 0xFFFFFFFE,
                            Math.round(temp.right * widthRatio) & 0xFFFFFFFE);
                    break;

                // Orientation 270 scales the bounds directly with no rotation.
                case 270:
                    facesRects[i] = new Rect(Math.round(temp.left * widthRatio) & 0xFFFFFFFE,
                            Math.round(temp.top * heightRatio) & 0xFFFFFFFE,
                            Math.round(temp.right * widthRatio) & 0xFFFFFFFE,
                            Math.round(temp.bottom * heightRatio) & 0xFFFFFFFE);
                    break;
                // Any other orientation discards the rectangles already built and returns null for
                // the whole call.
                default:
                    return null;
            }
        }
        if (Util.DEBUG) {
            if (facesRects.length>0) {
                Log.d(TAG,"getWideSelfieFaceRects facesRects[0] = " +facesRects[0].toString() + "orientation = " + orientation);
            } else {
                Log.d(TAG,"getWideSelfieFaceRects facesRects = null" + "orientation = " + orientation);
            }
        }
        return facesRects;
    }

    /**
     * Allowed only for the rear camera and only while the SettingsHelper mode this tests is off.
     */
    public static boolean isGainDetectAllowed() {
        return PanoHelper.isRearCamera() && !SettingsHelper.isHasselblad();
    }

    /**
     * Returns 0 instead of dividing by zero, so callers get 0-sized results rather than infinities
     * when the height is 0.
     */
    private static float getAspect(float width, float height) {
        if (height == 0) {
            return 0;
        }
        return width / height;
    }
}
