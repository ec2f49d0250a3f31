/*
 * Collects the values logged for one detection event in a serializable object: public fields with
 * defaults, plus setters that turn enums and the lens-facing number into the stored codes. setType
 * packs a source code and a content code into one int. updateAmazonEnabled derives a three-state
 * status from AmazonSearch. AlwaysAwareEvent later copies these fields into an analytics bundle.
 */
package com.motorola.camera.analytics;

import androidx.annotation.IntDef;

import com.motorola.camera.NetworkUtil;
import com.motorola.camera.Util;
import com.motorola.camera.detector.FrameData;
import com.motorola.camera.detector.results.tidbit.actions.AmazonProduct.AmazonSearch;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds the various data members that are used in the logging of a barcode detection event.
 */
public class AlwaysAwareData implements Serializable {

  /**
   * Declaration order is not code order; the stored number is mCheckInData, which setType shifts
   * into the upper byte.
   */
  public enum OBJECT_SOURCE {
    AZTEC(3),
    BUSINESS_CARD(2),
    CODABAR(4),
    CODE_39(5),
    CODE_93(6),
    CODE_128(7),
    DATA_MATRIX(8),
    EAN(9),
    EAN_13(10),
    ITF(11),
    MAXICODE(12),
    PDF_417(13),
    QR_CODE(14),
    RSS_14(15),
    RSS_EXPANDED(16),
    UNKNOWN(1),
    UPC_A(17),
    UPC_E(18),
    UPC_EAN_EXTENSION(19),
    OCR(22);

    public final int mCheckInData;
    OBJECT_SOURCE(int checkInData) { mCheckInData = checkInData; }
  }

    /**
     * These codes (0 to 11) form the low byte of the packed type, so any new code must stay below
     * 256 or it will spill into the source byte.
     */
    public enum OBJECT_CONTENT {
        CALENDAR_EVENT(8),
        CONTACT(1),
        ISBN(10),
        LOCATION(6),
        MESSAGE(2),
        PHONE_NUMBER(7),
        PRODUCT(3),
        TEXT(5),
        UNKNOWN(0),
        URI(4),
        VIN(11),
        WIFI(9);

        public final int mCheckInData;
        OBJECT_CONTENT(int checkInData) { mCheckInData = checkInData; }
    }

    // Action codes.
    public enum Actions {
        UNKNOWN(0),
        ADD_CONTACT(1),
        COPY(2),
        CALL(3),
        EMAIL(4),
        ADD_EVENT(5),
        MAP(6),
        SHARE(7),
        SMS(8),
        WEB(9),
        WIFI(10),
        SEARCH(11),
        SWIPE_TO_DISMISS(12),
        AMAZON_RESULT(13),
        AMAZON_MORE(14),
        AMAZON_HOME(15),
        RETRY(21),
        CANCEL(22),
        BACK_BUTTON(25),
        TOUCH_OUTSIDE(26),
        CAMERA_TIMEOUT(27);
        public final int checkInData;
        Actions(int checkInData) { this.checkInData = checkInData; }
        /**
         * Linear scan for the first action with a matching code; an unmatched value, such as 16,
         * returns UNKNOWN instead of throwing.
         */
        public static Actions fromCheckInCode(int value) {
            Actions ret = UNKNOWN;
            for (Actions type : Actions.values()) {
                if (type.checkInData == value) {
                    ret = type;
                    break;
                }
            }
            return ret;
        }
    }

    // Values to be logged upon scan success or failure
    public static final int SCAN_SUCCESS = 0;
    public static final int SCAN_FAILURE = 1;
    public static final int SCAN_INTERRUPTED = 2;
    // For Lint
    @IntDef({SCAN_SUCCESS, SCAN_FAILURE, SCAN_INTERRUPTED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SCAN_RESULT {}

    public long detectionTime = 0L;
    public long scanTime = 0L;
    public int action = Actions.UNKNOWN.checkInData;
    /**
     * The result stays a failure until setScanSuccess is called.
     */
    public int scanSuccess = SCAN_FAILURE;
    public long totFields = 0;
    private int mType;
    public boolean wikiShown = false;
    public boolean placesShown = false;
    /**
     * Starts at -1, the same default given to the AMAZON_RESULTS attribute in AlwaysAwareEvent.
     */
    public int amazonResults = -1;
    private static final int AMAZON_NOT_SUPPORTED = 0;
    private static final int AMAZON_ENABLED = 1;
    private static final int AMAZON_DISABLED = 2;
    @IntDef({AMAZON_NOT_SUPPORTED, AMAZON_ENABLED, AMAZON_DISABLED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AmazonEnabledStatus {}

    @AmazonEnabledStatus
    public int amazonEnabled = AMAZON_NOT_SUPPORTED;
    @NetworkUtil.NetworkType
    public int networkType = 0;
    @NetworkUtil.NetworkType
    public int networkSubtype = 0;
    public boolean geoAvailable = false;
    /**
     * Defaults to "false", the same value that lens-facing code 1 produces.
     */
    private @LogEvent.LENS_FACING String mLensFacing = "false";

    public AlwaysAwareData() {
        // The type starts as (1 << 8) + 0 = 256, meaning unknown source and unknown content.
        setType(OBJECT_SOURCE.UNKNOWN, OBJECT_CONTENT.UNKNOWN);
    }

    public void setCameraUsed(FrameData frameData) throws IllegalArgumentException {
        // Codes 1, 2 and 3 map to "false", "true" and "ext". Any other code throws only when
        // Util.DEBUG is set; otherwise the previous value is kept.
        switch (frameData.mLensFacing) {
            case 1:
                mLensFacing = "false";
                break;
            case 2:
                mLensFacing = "true";
                break;
            case 3:
                mLensFacing = "ext";
                break;
            default:
                if (Util.DEBUG)
                    throw new UnexpectedAnalyticDataException("not a valid camera: " + frameData.mLensFacing);
        }
    }

    public @LogEvent.LENS_FACING String getCameraUsed() {
        return mLensFacing;
    }

    public void updateAmazonEnabled(){
        // Unsupported takes precedence, so the enabled flag is read only when search is supported.
        if (AmazonSearch.isSupported()) {
            if (AmazonSearch.isEnabled()) {
                amazonEnabled = AMAZON_ENABLED;
            } else {
                amazonEnabled = AMAZON_DISABLED;
            }
        } else {
            amazonEnabled = AMAZON_NOT_SUPPORTED;
        }
    }

    public void setAction(Actions action) {
        this.action = action.checkInData;
    }

    public void setScanSuccess(@SCAN_RESULT int result) {
        scanSuccess = result;
    }

    public void setType(OBJECT_SOURCE source, OBJECT_CONTENT content) {
        // Example: QR_CODE (14) with URI (4) gives 14 * 256 + 4 = 3588.
        mType = (source.mCheckInData << 8) + (content.mCheckInData);
    }

    public int getType() {
        return mType;
    }
}
