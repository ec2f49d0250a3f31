package com.motorola.camera.utility;

import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.settings.SettingsManager;

/**
 * Maps face rectangles between sensor active-array coordinates and the centered preview crop. Each
 * call reads the active array and the PREVIEW_SIZE setting again.
 */
public class FaceUtility {
    /**
     * This method is a convenience method to first retrieve the camera active array size, current
     * preview size, and then calculate the active array size within the current preview size.
     *
     * @return the calculated Rect representing the portion of preview visible within the larger
     * active array.
     * (0,0) is the top-left coordinate of the active array.
     * This rectangle is defined in sensor coords.
     */
    public static Rect getActiveArraySize() {
        Rect activeArray = SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        PreviewSize previewRectSize = getPreviewRectSize();

        final int previewHeight = previewRectSize.height;
        final int previewWidth = previewRectSize.width;

        // The preview crop is centered in the active array. Half of the unused width and height
        // goes on each side, relative to the array's top-left corner. Example: a 4000x3000 array
        // with a 4000x2250 preview gives (0, 375, 4000, 2625).
        return new Rect(
                (activeArray.width() - previewWidth) / 2,
                (activeArray.height() - previewHeight) / 2,
                (activeArray.width() + previewWidth) / 2,
                (activeArray.height() + previewHeight) / 2);
    }

    /**
     * This method is a convenience method that converts the active array face coordinates to the
     * display size.
     *
     *
     * @param rect          the rectangle face in active array coordinates.
     * @param out           rect: the rectangle to be set with converted values.
     * @param scaleFactorX: The factor representing the width of the current FaceView display size
     *                      relative to the width of the on screen preview.
     * @param scaleFactorY: The factor representing the height of the current FaceView display size
     *                      relative to the height of the on screen preview.
     */
    public static void convertFaceRect(Rect rect, RectF out, float scaleFactorX,
                                       float scaleFactorY) {
        Rect activeArray = SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        PreviewSize previewRectSize = getPreviewRectSize();

        final int previewHeight = previewRectSize.height;
        final int previewWidth = previewRectSize.width;

        // Shifts the face by the same centering margin used for the crop, then scales it. A face
        // edge on the crop's left or top border maps to 0.
        out.set((rect.left - (activeArray.width() - previewWidth) / 2) * scaleFactorX,
                (rect.top - (activeArray.height() - previewHeight) / 2) * scaleFactorY,
                (rect.right - (activeArray.width() - previewWidth) / 2) * scaleFactorX,
                (rect.bottom - (activeArray.height() - previewHeight) / 2) * scaleFactorY);
    }

    /**
     * Method to get the pixel size of the preview as determined by the active array
     * size, and crop required to produce the selected aspect ratio.
     *
     * @return the preview's pixel width and height (accounting for crop) in a PreviewSize object
     */
    private static PreviewSize getPreviewRectSize() {
        Rect activeArray = SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        Size previewSize = SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue();
        // Width over height of the selected preview size. Example: 1920x1080 gives 1.777.
        float aspectRatio = ((float)previewSize.getWidth()/previewSize.getHeight());

        // Candidate dimensions for each crop direction
        int previewHeight = (int) ((float)activeArray.width()/aspectRatio);
        // The height above assumes the full array width is kept. This width assumes the full array
        // height is kept.
        int previewWidth = (int) ((float)activeArray.height()*aspectRatio);

        // Verify expected crop direction
        if(previewWidth > activeArray.width()){
            // Keep the full active array width, crop off active array height
            previewHeight = (int) ((float)activeArray.width()/aspectRatio);
            // Example: a 4000x3000 array at 16:9 gives a candidate width of 5333. That exceeds
            // 4000, so the width stays 4000 and the height becomes 2250.
            previewWidth = activeArray.width();
        }else{
            // Keep the full active array height, crop off active array width
            previewHeight = activeArray.height();
            // Example: a 4000x3000 array with a 1:1 preview keeps height 3000 and width 3000. The
            // int cast truncates, so a result can be one pixel short.
            previewWidth = (int) ((float)activeArray.height()*aspectRatio);
        }

        return new PreviewSize(previewWidth, previewHeight);
    }

    /**
     * Method that checks if at least two thirds of the input area lie within the active array
     *
     * @param rect the rectangle to test against the active array
     * @return "true" if the input area is contained within the active array, or if at least
     * two thirds of it lie within the active array.
     * "false" if more than a third of the input area lies beyond the active array.
     */
    public static boolean faceShowingTwoThirds(Rect rect) {
        // The test is against the centered preview crop, not the full sensor array.
        Rect activeArray = getActiveArraySize();
        boolean result = false;
        // The copy is needed because intersect() overwrites its receiver, while the untouched rect
        // still supplies the full area for the ratio.
        Rect cpy = new Rect(rect);
        if (activeArray.contains(cpy)) {
            result = true;
        } else if (cpy.intersect(activeArray)) {
            // Compares the clipped area with two thirds of the original area. Example: a 90x90
            // face with 60x90 inside keeps 5400 of 8100 pixels, exactly two thirds, so it passes.
            if (cpy.width() * cpy.height() >= (rect.width() * rect.height() * 2.0f / 3.0f)) {
                result = true;
            }
        }
        return result;
    }
}
