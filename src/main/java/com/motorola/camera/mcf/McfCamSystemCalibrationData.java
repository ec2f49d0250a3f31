package com.motorola.camera.mcf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Dual camera (main and aux) system calibration read from the OTP blob of the camera
 * characteristics, and its text form sent to MCF by Mcf.sendSystemCalibrationData.
 * <p>
 * The blob is a run of little-endian 32-bit words:
 * <pre>
 *   int    calibration format version
 *   main, then aux camera, each:
 *     float focal length, int native width, int native height,
 *     int calibration width, int calibration height, float focal length ratio
 *   float[9] rotation of aux relative to main (row major)
 *   float[3] translation of aux relative to main
 * </pre>
 * The type 1 blob follows this with five distortion coefficients (k1, k2, p1, p2, k3) for the
 * main, then the aux camera. The warp/dewarp blob follows it with a 3x3 warp, then a 3x3 dewarp
 * matrix (row major).
 */
public class McfCamSystemCalibrationData {
    private static final int CAMERA_COUNT = 2;
    private static final String[] CAMERA_NAMES = {"Main", "Aux"};
    private static final int DISTORTION_COEFF_COUNT = 5;

    private int mVersion;
    private final float[] mFocalLength = new float[CAMERA_COUNT];
    private final int[] mNativeWidth = new int[CAMERA_COUNT];
    private final int[] mNativeHeight = new int[CAMERA_COUNT];
    private final int[] mCalibWidth = new int[CAMERA_COUNT];
    private final int[] mCalibHeight = new int[CAMERA_COUNT];
    private final float[] mFocalLengthRatio = new float[CAMERA_COUNT];
    private final float[] mRotation = new float[9];
    private final float[] mTranslation = new float[3];
    private final float[][] mDistortion = new float[CAMERA_COUNT][DISTORTION_COEFF_COUNT];
    private final float[] mWarp = new float[9];
    private final float[] mDewarp = new float[9];

    private McfCamSystemCalibrationData() {
    }

    /**
     * A blob shorter than its layout throws BufferUnderflowException; extra bytes are ignored.
     */
    public static McfCamSystemCalibrationData createFromBytes(byte[] blob) {
        McfCamSystemCalibrationData data = new McfCamSystemCalibrationData();
        data.readBase(wrap(blob));
        return data;
    }

    public static McfCamSystemCalibrationData createFromBytesBlobType1(byte[] blob) {
        McfCamSystemCalibrationData data = new McfCamSystemCalibrationData();
        ByteBuffer buffer = wrap(blob);
        data.readBase(buffer);
        for (float[] coefficients : data.mDistortion) {
            readFloats(buffer, coefficients);
        }
        return data;
    }

    public static McfCamSystemCalibrationData createFromBytesBlobWarpDewarp(byte[] blob) {
        McfCamSystemCalibrationData data = new McfCamSystemCalibrationData();
        ByteBuffer buffer = wrap(blob);
        data.readBase(buffer);
        readFloats(buffer, data.mWarp);
        readFloats(buffer, data.mDewarp);
        return data;
    }

    private static ByteBuffer wrap(byte[] blob) {
        return ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void readFloats(ByteBuffer buffer, float[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i] = buffer.getFloat();
        }
    }

    private void readBase(ByteBuffer buffer) {
        mVersion = buffer.getInt();
        for (int i = 0; i < CAMERA_COUNT; i++) {
            mFocalLength[i] = buffer.getFloat();
            mNativeWidth[i] = buffer.getInt();
            mNativeHeight[i] = buffer.getInt();
            mCalibWidth[i] = buffer.getInt();
            mCalibHeight[i] = buffer.getInt();
            mFocalLengthRatio[i] = buffer.getFloat();
        }
        readFloats(buffer, mRotation);
        readFloats(buffer, mTranslation);
    }

    private static void appendFloats(StringBuilder sb, String name, float[] values) {
        sb.append(name).append(" =");
        for (float value : values) {
            sb.append(String.format(Locale.ENGLISH, " %f", value));
        }
        sb.append('\n');
    }

    /**
     * One "Name = value" line per field of the base layout.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Calibration_format_version = ").append(mVersion).append('\n');
        for (int i = 0; i < CAMERA_COUNT; i++) {
            String name = CAMERA_NAMES[i];
            sb.append(String.format(Locale.ENGLISH, "%s_focal_length = %f\n", name, mFocalLength[i]));
            sb.append(name).append("_native_sensor_resolution_width = ").append(mNativeWidth[i]).append('\n');
            sb.append(name).append("_native_sensor_resolution_height = ").append(mNativeHeight[i]).append('\n');
            sb.append(name).append("_calibration_resolution_width = ").append(mCalibWidth[i]).append('\n');
            sb.append(name).append("_calibration_resolution_height = ").append(mCalibHeight[i]).append('\n');
            sb.append(String.format(Locale.ENGLISH, "%s_focal_length_ratio = %f\n", name, mFocalLengthRatio[i]));
        }
        appendFloats(sb, "Relative_rotation_matrix", mRotation);
        appendFloats(sb, "Relative_translation", mTranslation);
        return sb.toString();
    }

    public String toStringBlobType1() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < CAMERA_COUNT; i++) {
            appendFloats(sb, CAMERA_NAMES[i] + "_distortion_coefficients", mDistortion[i]);
        }
        return sb.toString();
    }

    public String toStringBlobWarpDewarp() {
        StringBuilder sb = new StringBuilder();
        appendFloats(sb, "Warp_matrix", mWarp);
        appendFloats(sb, "Dewarp_matrix", mDewarp);
        return sb.toString();
    }
}
