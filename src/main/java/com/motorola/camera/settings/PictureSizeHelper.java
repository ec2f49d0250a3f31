/*
 * Picks camera picture sizes by true aspect ratio and a target pixel area, reorders size lists by
 * ratio, and builds localized resolution summaries. getHalfPictureSize calls getPictureSize twice:
 * first it wants an area at or above half the maximum, then the area nearest to it.
 * getResolutionString gets its megapixel text from getMpSizeText, which rounds through the two
 * retrieveSensorResolution helpers. It then asks SettingsHelper about the camera to choose a
 * quad-pixel, adaptive-low-light or plain summary format.
 */
package com.motorola.camera.settings;

import android.content.res.Resources;
import android.util.Size;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.utility.SizeUtility;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.List;
import java.util.Locale;

final class PictureSizeHelper {
  // Separator between the binned and the full quad pixel resolution.
  private static final String SEPARATOR = "/";

  // For the "#" value of the image ratio (before decimal point) and "#.#"
  // for the value of it (floor of tenth).
  private static final String IMAGE_RATIO_INT_PTN = "#";
  private static final String IMAGE_RATIO_DEC_PTN = "#.#";
  private static final String LANG_CODE_CHINESE = "zh";

  /**
   * Keeps the matching-ratio size with the smallest diff, and on ties the earlier one. For
   * example, with a baseline of 6,000,000 and areas of 4,000,000 and 8,000,000,
   * GREATER_THAN_OR_EQUAL picks the 8,000,000 size. CLOSEST gives both a diff of 2,000,000 and
   * keeps the first.
   */
  static Size getPictureSize(List<Size> supportedPictureSizes, PreviewSize.AspectRatio selectedRatio, int ratioMpBaseline, SettingsManager.ComparisonType comparisonType) {
    Size bestSize = null;
    int minDiff = Integer.MAX_VALUE;
    for (Size size : supportedPictureSizes) {
      int diff;
      if (SettingsManager.ComparisonType.GREATER_THAN_OR_EQUAL == comparisonType) {
        // A size below the baseline gets Integer.MAX_VALUE, which can never beat the initial
        // minDiff, so such sizes never win.
        diff = (ratioMpBaseline <= SizeUtility.getArea(size)) ? (SizeUtility.getArea(size) - ratioMpBaseline) : Integer.MAX_VALUE;
      } else {
        diff = Math.abs(ratioMpBaseline - SizeUtility.getArea(size));
      }
      if (PreviewSize.isTrueAspectRatio(new PreviewSize(size), selectedRatio) && diff < minDiff) {
        minDiff = diff;
        bestSize = size;
      }
    }

    // An empty list or no size of the selected ratio yields 0x0 rather than null.
    if (bestSize == null) {
      bestSize = new Size(0, 0);
    }

    return bestSize;
  }

  static String getResolutionString(Size size, boolean useRatioInt, String cameraId) {
    Resources res = CameraApp.getInstance().getResources();

    PreviewSize previewSize = new PreviewSize(size);
    String mpSize = getMpSizeText(previewSize, useRatioInt, false);
    PreviewSize aspectRatio = PreviewSize.getSupportedAspectRatio(previewSize).getPreviewSize();
    String resString;

    // Quad-pixel summaries show both the binned and the four-times megapixel text, joined by
    // SEPARATOR.
    if (isQuadPixelSize(size, cameraId)) {
      String deQuadMpSize = getMpSizeText(previewSize, useRatioInt, true);
      resString = String.format(res.getString(R.string.image_ratio_quad_pixel_res_summary), aspectRatio.width, aspectRatio.height, mpSize, res.getString(R.string.mega_pixels), deQuadMpSize, res.getString(R.string.mega_pixels), SEPARATOR, res.getString(R.string.quad_pixel_resolution_description));
    } else if (isAdaptiveLowLightSize(size, cameraId)) {
      resString = String.format(res.getString(R.string.image_ratio_qcfa_res_summary), aspectRatio.width, aspectRatio.height, mpSize, res.getString(R.string.mega_pixels), res.getString(R.string.qcfa_resolution_description));
    } else {
      resString = String.format(res.getString(R.string.image_ratio_res_summary), aspectRatio.width, aspectRatio.height, mpSize, res.getString(R.string.mega_pixels));
    }
    return resString;
  }

  private static String getMpSizeText(PreviewSize previewSize, boolean useRatioInt, boolean dequad) {
    String mpSize;
    float mpSizeFl = previewSize.getArea();
    // For example, a 4000x3000 binned size (12,000,000) becomes 48,000,000 for the full
    // resolution.
    mpSizeFl = dequad ? (4 * mpSizeFl) : mpSizeFl;
    // useRatioInt gives whole megapixels for the STANDARD ratio but tenths for other ratios, and
    // the reverse when it is false.
    if (PreviewSize.isTrueAspectRatio(previewSize, PreviewSize.AspectRatio.STANDARD)) {
      mpSize = useRatioInt ? retrieveSensorResolutionInteger(mpSizeFl) : retrieveSensorResolutionToTenths(mpSizeFl);
    } else {
      mpSize = useRatioInt ? retrieveSensorResolutionToTenths(mpSizeFl) : retrieveSensorResolutionInteger(mpSizeFl);
    }
    // The value is multiplied by 100 and shown without decimals, so "12.5" becomes "1250". If
    // parsing fails, the text is kept unchanged.
    if (LANG_CODE_CHINESE.equals(Locale.getDefault().getLanguage())) {
      // Coarse implementation to support chinese display settings.
      try {
        float hundredValue = 100 * Float.parseFloat(mpSize);
        DecimalFormat chineseDecimalFormat = new DecimalFormat(IMAGE_RATIO_INT_PTN);
        mpSize = chineseDecimalFormat.format(hundredValue);
      } catch (NumberFormatException e) {
      }
    }
    return mpSize;
  }

  private static boolean isQuadPixelSize(Size size, String cameraId) {
    if (SettingsHelper.isQuadPixelSensor(cameraId)) {
      return true;
    } else if (SettingsHelper.isHwQcfa(cameraId)) {
      int sizeArea = size.getWidth() * size.getHeight();
      Size qcfaSize = SettingsHelper.getQcfaBinningSize(cameraId);
      int qcfaArea = qcfaSize.getWidth() * qcfaSize.getHeight();
      // True when the size's area does not exceed the QCFA binning area.
      return !(qcfaArea < sizeArea);
    }
    return false;
  }

  private static boolean isAdaptiveLowLightSize(Size size, String cameraId) {
    if (SettingsHelper.isSwQcfa(cameraId)) {
      // On software QCFA cameras, every size other than the QCFA size counts as adaptive low
      // light.
      return !size.equals(SettingsHelper.getQcfaSize(cameraId));
    }
    return false;
  }

  /**
   * For example, 12,960,000 becomes 12.96, is floored to "12.9", and is then rounded half-down to
   * "13". 12,345,678 gives "12.3" and then "12".
   */
  private static String retrieveSensorResolutionInteger(float resolution) {
    // Floor to the tenth MP first, then round that to a whole MP.
    DecimalFormat df = new DecimalFormat(IMAGE_RATIO_DEC_PTN);
    df.setRoundingMode(RoundingMode.FLOOR);
    String roundedTenth = df.format(resolution / (1000f * 1000f));
    // Parsing with the same format turns the localized tenth text back into a number for the
    // second formatting step.
    Number floorResolution = df.parse(roundedTenth, new ParsePosition(0));
    df.applyLocalizedPattern(IMAGE_RATIO_INT_PTN);
    df.setRoundingMode(RoundingMode.HALF_DOWN);
    return df.format(floorResolution);
  }

  private static String retrieveSensorResolutionToTenths(float resolution) {
    // Coarse implementation to retrieve tenth MP.
    DecimalFormat df = new DecimalFormat(IMAGE_RATIO_DEC_PTN);
    // Uses DecimalFormat's default HALF_EVEN rounding rather than floor, so 12.96 gives "13".
    return df.format(resolution / (1000f * 1000f));
  }

  /**
   * Returns null when the maximum size is invalid or when neither pass finds a valid size
   * different from the maximum.
   */
  static Size getHalfPictureSize(List<Size> supportedPictureSizes, Size maxPictureSize, PreviewSize.AspectRatio selectedRatio) {
    Size[] lowerResPictureSizes = new Size[2];
    if (!SizeUtility.isSizeValid(maxPictureSize)) {
      return null;
    }
    lowerResPictureSizes[0] = getPictureSize(supportedPictureSizes, selectedRatio, SizeUtility.getArea(maxPictureSize) / 2, SettingsManager.ComparisonType.GREATER_THAN_OR_EQUAL);
    if (SizeUtility.isSizeValid(lowerResPictureSizes[0]) && !maxPictureSize.equals(lowerResPictureSizes[0])) {
      return lowerResPictureSizes[0];
    }
    lowerResPictureSizes[1] = getPictureSize(supportedPictureSizes, selectedRatio, SizeUtility.getArea(maxPictureSize) / 2, SettingsManager.ComparisonType.CLOSEST);
    if (SizeUtility.isSizeValid(lowerResPictureSizes[1]) && !maxPictureSize.equals(lowerResPictureSizes[1])) {
      return lowerResPictureSizes[1];
    }
    return null;
  }

  /**
   * Each pass moves the first size of each ratio not yet seen in the current group up next to the
   * group, then recurses after it. For example, ratios A A B A B become A B A B A.
   */
  static void sortPictureSizeByTrueRatio(List<Size> sizes, int startIdx, int endIdx) {
    // Never sort with < 2 elements or < start or > end.
    if (startIdx >= endIdx) {
      return;
    }

    boolean foundSameRatio = false;
    int insertIdx = startIdx;

    // Scans to the end of the list, not to endIdx; endIdx only stops the recursion.
    for (int i = startIdx + 1; i < sizes.size(); ++i) {
      PreviewSize sizeToMove = new PreviewSize(sizes.get(i));
      for (int j = startIdx; j <= insertIdx; j++) {
        PreviewSize comparedSize = new PreviewSize(sizes.get(j));
        if (sizeToMove.isSameTrueAspectRatio(comparedSize)) {
          foundSameRatio = true;
          break;
        }
      }

      if (!foundSameRatio) {
        insertIdx++;
        if (insertIdx != i) {
          // Removing index i and inserting at insertIdx (which is smaller) shifts the sizes
          // between them right by one, keeping their order.
          sizes.add(insertIdx, sizes.remove(i));
        }
      }

      foundSameRatio = false;
    }

    // Sort the new list starting just after the insert spot.
    sortPictureSizeByTrueRatio(sizes, insertIdx + 1, endIdx);
  }
}
