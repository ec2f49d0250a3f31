/*
 * Drives a native panorama stitcher through one capture. createEngine configures it from the
 * camera geometry and hooks up motion sensors, start applies tuning settings and opens capture,
 * each attach feeds one YUV frame plus the sensor samples gathered since the last frame, and end
 * closes the sweep before saveOutputImage or getOutputImage builds the result. The first frames
 * also settle the sweep direction, which fixes the maximum output size, the preview bitmap and the
 * helpers that judge position and full-circle completion. Sensor callbacks fill gravity and fusion
 * buffers that attach drains. One shared instance holds all this state, and most public calls lock
 * on it.
 */
package com.motorola.camera.panorama.morpho;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.util.Log;
import android.util.Size;

import com.morphoinc.app.panoramagp3.DirectionFunction;
import com.morphoinc.app.panoramagp3.DownDirectionFunction;
import com.morphoinc.app.panoramagp3.GyroscopeRoundDetector;
import com.morphoinc.app.panoramagp3.LeftDirectionFunction;
import com.morphoinc.app.panoramagp3.MorphoPanoramaGP3;
import com.morphoinc.app.panoramagp3.PerformanceCounter;
import com.morphoinc.app.panoramagp3.PositionDetector;
import com.morphoinc.app.panoramagp3.RightDirectionFunction;
import com.morphoinc.app.panoramagp3.RoundDetector;
import com.morphoinc.app.panoramagp3.SensorFusion;
import com.morphoinc.app.panoramagp3.UpDirectionFunction;
import com.morphoinc.core.MorphoSensorFusion;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.panorama.PanoCameraInfo;
import com.motorola.camera.panorama.PanoHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Listens to the gravity sensor itself; gyroscope, accelerometer, rotation-vector and magnetic
 * events go to the SensorFusion and RoundDetector objects instead.
 */
public class MorphoEngine implements SensorEventListener {

    private static final String TAG = MorphoEngine.class.getSimpleName();

    /**
     * Folder for dumped input frames; enableDumpInputImage creates it on demand and skips dumping
     * if it cannot be made.
     */
    private static final String DUMP_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/DCIM/Pano";

    /**
     * Built lazily by getInstance and never cleared, so finishEngine releases only the native
     * engine and a later createEngine reuses this same object.
     */
    private static MorphoEngine sMorphoEngine;

    /**
     * Set only in createEngine and cleared only in finishEngine; most methods test it first and
     * return false, null, -1 or 0 when it is null.
     */
    private MorphoPanoramaGP3 mMorphoPanoramaGP3;

    /**
     * Native start-up parameters filled by createEngine; later read for the input size, view
     * angles and output_rotation when direction helpers and the round detector are set up.
     */
    private final MorphoPanoramaGP3.InitParam mInitParam = new MorphoPanoramaGP3.InitParam();
    /**
     * Drawing target for the native preview; stays null until attach settles a direction, and end
     * sets it back to null.
     */
    private Bitmap mPreviewBitmap;

    /**
     * Times the native attach and getOutputImage calls and writes the results to the log.
     */
    private final PerformanceCounter mPc = PerformanceCounter.newInstance(false);

    private int mSensorFusionMode;
    private SensorManager mSensorManager = null;

    private Sensor mGyroscope = null;
    private Sensor mAccelerometer = null;
    private Sensor mRotationVector = null;
    private Sensor mMagnetic = null;

    /**
     * These three buffers are reused on every attach to receive the matrices from getSensorMatrix,
     * so no arrays are allocated per frame.
     */
    private final double[] mGyroMatrix = new double[9];
    private final double[] mRVMatrix = new double[9];
    private final double[] mACMatrix = new double[9];
    private SensorFusion mSensorFusion = null;

    /**
     * Recreated for each capture once the direction is known; its getDirection value 0 or 1 marks
     * a horizontal sweep throughout this class.
     */
    private DirectionFunction mDirectionFunction;
    private PositionDetector mPositionDetector;
    /**
     * Created once in createEngine and kept across captures; checkAttachStatus asks it whether a
     * full circle has been reached.
     */
    private RoundDetector mRoundDetector;

    /**
     * Display preview size recorded by start; attach uses it to size the preview bitmap once the
     * direction is known.
     */
    private int mPreviewImageWidth;
    private int mPreviewImageHeight;
    /**
     * Largest panorama size for the settled direction, with the short side trimmed by 1.1; also
     * the landscape flag passed to savePanorama360.
     */
    private int mMaxWidth;
    private int mMaxHeight;

    private boolean mIsCapturing;
    /**
     * False: each gravity event replaces the stored sample. True: events are summed so
     * setInitialRotationByGravity can average them.
     */
    private boolean mIsSensorAverage;
    private boolean mIsDirectionDecided;
    private boolean mIsFrontCamera;

    /**
     * Number of gravity samples in mGravities; 1 while not averaging.
     */
    private int mSensorCnt;
    private float[] mGravities;

    private Settings mSettings;
    /**
     * Sensor orientation used for choosing direction helpers; for the front camera it is shifted
     * by 180 degrees.
     */
    private int mCameraOrientation;
    /**
     * Index 0 holds the time start opened capture, index 1 the time of the latest successful
     * attach; both feed the saved panorama's start and finish timestamps.
     */
    private long[] mDateTaken = new long[2];

    /**
     * Synchronized on the class, so concurrent first calls still build only one instance.
     */
    public static synchronized MorphoEngine getInstance() {
        if (sMorphoEngine == null) {
            sMorphoEngine = new MorphoEngine();
        }
        return sMorphoEngine;
    }

    /**
     * Returns false without changes when an engine already exists; otherwise returns true even if
     * the native set-up calls fail, since initializeEngine only logs those errors.
     */
    public synchronized boolean createEngine(PanoCameraInfo cameraInfo) {
        if (mMorphoPanoramaGP3 != null) {
            return false;
        }
        mMorphoPanoramaGP3 = new MorphoPanoramaGP3();
        mInitParam.input_format = cameraInfo.getImageFormat();
        mInitParam.output_format = cameraInfo.getImageFormat();
        mInitParam.input_width = cameraInfo.getPreviewWidth();
        mInitParam.input_height = cameraInfo.getPreviewHeight();
        mInitParam.aovx = cameraInfo.getViewAngleH();
        mInitParam.aovy = cameraInfo.getViewAngleV();
        // Worked example: a front sensor at 270 gives (270 - 180 + 360) % 360 = 90 as
        // mCameraOrientation.
        mIsFrontCamera = !PanoHelper.isRearCamera();
        if (mIsFrontCamera) {
            mCameraOrientation = (cameraInfo.getCameraOrientation() - 180 + 360) % 360;
            // For the front camera, output rotation is zero when display rotation equals sensor
            // orientation; otherwise it is the sum of display, sensor and device angles.
            if (cameraInfo.getDisplayRotation() == cameraInfo.getCameraOrientation()) {
                mInitParam.output_rotation = 0;
            } else {
                mInitParam.output_rotation = (cameraInfo.getDisplayRotation() + cameraInfo
                        .getCameraOrientation() + cameraInfo.getDeviceOrientation() + 360) % 360;
            }
        } else {
            mCameraOrientation = cameraInfo.getCameraOrientation();
            // Rear example: sensor 90, display 0, device 0 gives (90 + 0 + 0 + 360) % 360 = 90,
            // which createDirection treats as a sideways output.
            mInitParam.output_rotation = (cameraInfo.getCameraOrientation() + cameraInfo
                    .getDisplayRotation() + cameraInfo.getDeviceOrientation() + 360) % 360;
        }
        mInitParam.goal_angle = PanoHelper.getGoalAngle();
        initializeEngine(mMorphoPanoramaGP3, mInitParam);
        // Settings must exist before the next three calls, since each reads sensor_mode,
        // use_round_auto_end_sensor_mode or use_gravity_sensor from it.
        mSettings = new Settings();
        initSensorFusion();
        // Must follow initSensorFusion, which looks up the sensors this step registers.
        setupRoundSensorFusion();
        // Receives the raw sensor orientation, not the front-camera-adjusted mCameraOrientation.
        setSensorFusionRotation(cameraInfo.getCameraOrientation());
        registerSensorListeners();
        return true;
    }

    /**
     * Selects how a full-circle sweep is detected: mode 2 feeds a RoundDetector from accelerometer
     * and magnetometer, mode 1 feeds a GyroscopeRoundDetector from the gyroscope, and any other
     * mode keeps a RoundDetector with no sensor registered. A missing sensor is skipped without
     * any error.
     */
    private void setupRoundSensorFusion() {
        if (mSettings.use_round_auto_end_sensor_mode == 2) {
            mRoundDetector = new RoundDetector();
            if (mAccelerometer != null) {
                mSensorManager.registerListener(mRoundDetector, mAccelerometer,
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (mMagnetic != null) {
                mSensorManager.registerListener(mRoundDetector, mMagnetic,
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
        } else if (mSettings.use_round_auto_end_sensor_mode == 1) {
            mRoundDetector = new GyroscopeRoundDetector();
            if (mGyroscope != null) {
                mSensorManager.registerListener(mRoundDetector, mGyroscope,
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
        } else {
            mRoundDetector = new RoundDetector();
        }
    }

    /**
     * Allocates native output storage before initializing; either failure is only logged, and the
     * second call still runs.
     */
    private void initializeEngine(MorphoPanoramaGP3 morphoPanoramaGP3,
            MorphoPanoramaGP3.InitParam initParam) {
        int ret;
        ret = morphoPanoramaGP3.createNativeOutputInfo();
        if (ret != 0) {
            Log.e(TAG, String.format(Locale.US,
                    "MorphoPanoramaGP3.createNativeOutputInfo error ret:0x%08X", ret));
        }
        ret = morphoPanoramaGP3.initialize(initParam);
        if (ret != 0) {
            Log.e(TAG, String.format(Locale.US,
                    "MorphoPanoramaGP3.initialize error ret:0x%08X", ret));
        }
    }

    /**
     * Frees native output storage before finish(true), then stops every sensor listener and
     * releases fusion. The sensor references and mSensorFusion object stay set, and
     * isEngineRunning turns false.
     */
    public synchronized void finishEngine() {
        if (mMorphoPanoramaGP3 == null) {
            return;
        }
        mMorphoPanoramaGP3.deleteNativeOutputInfo();
        int ret = mMorphoPanoramaGP3.finish(true);
        if (ret != 0) {
            Log.e(TAG, String.format(Locale.US,
                    "MorphoPanoramaGP3.finish error ret:0x%08X", ret));
        }
        unregisterSensorListeners();
        releaseSensorFusion();
        mMorphoPanoramaGP3 = null;
        mSettings = null;
    }

    public synchronized boolean isEngineRunning() {
        return mMorphoPanoramaGP3 != null;
    }

    /**
     * Takes the three planes of one frame: inputY, strideY and dataSize must each hold at least
     * three entries. Returns false when there is no engine, capture is off, the native attach
     * fails, or the output size lookup fails; the first successful frame whose engine direction
     * differs from the initial one sets up all direction-dependent state.
     */
    public synchronized boolean attach(ByteBuffer[] inputY, int[] strideY, int[] dataSize,
            double[] aov) {
        if (mMorphoPanoramaGP3 == null) {
            return false;
        }

        if (!isCapturing()) {
            if (Util.DEBUG)
                Log.d(TAG, "Not capturing, just ignore attach.");
            return false;
        }
        
        // Until the direction is decided, every fifth attach (counts 0, 5, 10, ...) sends the
        // gravity estimate to the engine. After the first send the listener switches to summing
        // samples, so later sends use an average.
        if (!mIsDirectionDecided && mMorphoPanoramaGP3.getAttachCount() % 5 == 0)
        {
            setInitialRotationByGravity();
            mIsSensorAverage = true;
        }
        // Runs before the native attach so this frame is matched with the sensor samples collected
        // since the previous frame.
        setSensorFusionValue();

        if (Util.DEBUG) {
            Log.d(TAG, "attach");
        }
        mPc.start();
        int ret = mMorphoPanoramaGP3.attach(inputY[0], inputY[1], inputY[2], strideY[0], strideY[1],
                        strideY[2], dataSize[0], dataSize[1], dataSize[2], aov);
        // The scaling happens after the native call. The caller therefore sees the angle across
        // the sweep reduced by the same 1.1 factor that trims the short side of the maximum output
        // size below.
        if (aov != null) {
            // directions 0 and 1 are the horizontal ones
            if (mDirectionFunction.getDirection() == 0
                    || mDirectionFunction.getDirection() == 1) {
                aov[1] /= 1.1f;
            } else {
                aov[0] /= 1.1f;
            }
        }
        mPc.stop();
        mPc.putLog(TAG, "mMorphoPanoramaGP3.attach");
        if (ret != 0) {
            Log.e(TAG, String.format(Locale.US,
                    "mMorphoPanoramaGP3.attach error ret:0x%08X", ret));
            return false;
        }
        // Decides the direction once. The engine's direction is compared with the initial
        // InitParam value, and a change means the sweep has moved far enough to tell its
        // direction.
        if (!mIsDirectionDecided) {
            int dir = mMorphoPanoramaGP3.getDirection();
            if (dir != mInitParam.direction) {
                int[] output_size = new int[2];
                ret = mMorphoPanoramaGP3.getOutputImageSize(output_size);
                if (ret != 0) {
                    Log.e(TAG, String.format(Locale.US,
                            "MorphoSensorFusion.getOutputImageSize error ret:0x%08X", ret));
                    return false;
                }
                // Only the short side is trimmed: for an output of 10000x3300, mMaxWidth becomes
                // 10000 and mMaxHeight becomes (int)(3300 / 1.1) = 3000.
                if (output_size[0] > output_size[1]) {
                    mMaxWidth = output_size[0];
                    mMaxHeight = (int) (output_size[1] / 1.1f);
                } else {
                    mMaxWidth = (int) (output_size[0] / 1.1f);
                    mMaxHeight = output_size[1];
                }
                // The direction helper needs mMaxWidth and mMaxHeight, so they are computed first;
                // the position detector then needs the helper's preview size.
                createDirection(dir);
                mIsDirectionDecided = true;
                Size size = mDirectionFunction.getPreviewSize();
                mPositionDetector = new PositionDetector(mDirectionFunction.getDirection(), mMaxWidth,
                        mMaxHeight, size.getWidth(), size.getHeight(), mInitParam, mCameraOrientation,
                        mIsFrontCamera);
                // The round detector gets a start position only for horizontal sweeps, since only
                // those can close a full circle.
                if (isMovingHorizontal()) {
                    mRoundDetector.setStartPosition(mInitParam.output_rotation,
                            mDirectionFunction.getDirection(), (float) mInitParam.aovx,
                            (float) mInitParam.aovy, mSettings.use_round_auto_end);
                }
                int width, height;
                int direction = mDirectionFunction.getDirection();
                // The preview bitmap keeps the aspect of the maximum output. Example for a
                // horizontal sweep in portrait: width 1080, mMaxWidth 8000, mMaxHeight 2000 gives
                // height 1080 * 2000 / 8000 = 270.
                if (direction == 0 || direction == 1) {
                    if (PanoHelper.isPortrait()) {
                        width = mPreviewImageWidth;
                    } else {
                        width = mPreviewImageHeight;
                    }
                    height = (int) (1.0f * width * mMaxHeight / mMaxWidth);
                } else {
                    if (PanoHelper.isPortrait()) {
                        height = mPreviewImageHeight;
                    } else {
                        height = mPreviewImageWidth;
                    }
                    width = (int) (1.0f * height * mMaxWidth / mMaxHeight);
                }
                mPreviewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                setPreviewImage(width, height);
                if (Util.DEBUG) {
                    Log.d(TAG, "attach dir = " + direction + ", mPreviewImageWidth = " + mPreviewImageWidth
                            + ", mPreviewImageHeight = " + mPreviewImageHeight + ", mMaxWidth = "
                            + mMaxWidth + ", mMaxHeight = " + mMaxHeight);
                }
            }
        }
        // Updated on every successful attach, so after end it holds the time of the last accepted
        // frame.
        mDateTaken[1] = System.currentTimeMillis();
        return true;
    }

    /**
     * Returns -200 when there is no engine or no position detector yet, which is the case until a
     * direction is decided. Returns 1 when the round detector reports a full circle. Otherwise
     * returns the position detector's verdict for attachInfo[0] and attachInfo[1], so attachInfo
     * needs two entries.
     */
    public synchronized int checkAttachStatus(double[] attachInfo) {
        if (mMorphoPanoramaGP3 == null || mPositionDetector == null) {
            return -200;
        }
        if (mRoundDetector.detect()) {
            return 1;
        }
        return mPositionDetector.detect(attachInfo[0], attachInfo[1]);
    }

    /**
     * The preview size is stored even without an engine. The settings are applied before the
     * native start, and the attach-enabled flag is set only after start succeeds; on a start
     * failure capture stays off, so every attach is ignored.
     */
    public synchronized void start(int previewWidth, int previewHeight) {
        mPreviewImageWidth = previewWidth;
        mPreviewImageHeight = previewHeight;
        if (mMorphoPanoramaGP3 == null) {
            return;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "start");
        }
        applySettings();
        int ret = mMorphoPanoramaGP3.start(mInitParam.input_width, mInitParam.input_height);
        if (ret != 0) {
            Log.e(TAG, String.format(Locale.US, "MorphoPanoramaGP3.start error ret:0x%08X", ret));
            return;
        }
        // Drops sensor samples collected before capture so the first attach sees only fresh data.
        if(mSensorFusion != null){
            mSensorFusion.clearStockData();
        }
        setCapturing(true);
        mMorphoPanoramaGP3.setAttachEnabled(true);
        mDateTaken[0] = System.currentTimeMillis();
        enableDumpInputImage(PanoHelper.isDumpInputImage());
    }

    /**
     * Turns capture off first, so an attach arriving during shutdown is rejected.
     */
    public synchronized void end() {
        setCapturing(false);
        if (mMorphoPanoramaGP3 == null) {
            return;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "end");
        }
        // Read before mDirectionFunction is cleared; afterwards isMovingHorizontal would always be
        // false.
        boolean isMovingHorizontal = isMovingHorizontal();
        mPreviewBitmap = null;
        mDirectionFunction = null;
        mPositionDetector = null;
        // Resetting the flag lets the next capture decide its direction again from scratch.
        mIsDirectionDecided = false;
        mMorphoPanoramaGP3.setAttachEnabled(false);
        // Passes 0 only for a horizontal sweep with 360 output enabled, else 1, together with the
        // round detector's current angle.
        int ret = mMorphoPanoramaGP3.end(
                isMovingHorizontal && PanoHelper.useMake360() ? 0 : 1, mRoundDetector.currentDegree0Base());
        if (ret != 0) {
            Log.e(TAG, String.format(Locale.US, "MorphoPanoramaGP3.end error ret:0x%08X", ret));
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, String.format(Locale.US, "end with fps=%f, ave=%f",
                    mMorphoPanoramaGP3.getAttachFps(), mMorphoPanoramaGP3.getAttachAve()));
        }
    }

    /**
     * False before a direction is decided and after end, because mDirectionFunction is null then.
     */
    private boolean isMovingHorizontal() {
        return (mDirectionFunction != null)
                && (mDirectionFunction.getDirection() == 1
                 || mDirectionFunction.getDirection() == 0);
    }

    /**
     * -1 means no engine or no direction decided yet; otherwise 0 or 1 mark horizontal sweeps.
     */
    public synchronized int getDirection() {
        if (mMorphoPanoramaGP3 == null || mDirectionFunction == null) {
            return -1;
        }
        return mDirectionFunction.getDirection();
    }

    /**
     * Asks the engine to redraw into mPreviewBitmap and returns that bitmap even if the redraw
     * failed; before a direction is decided the bitmap is null, and that null is what gets
     * returned.
     */
    public synchronized Bitmap getPreviewImage() {
        if (mMorphoPanoramaGP3 == null) {
            return null;
        }
        int ret = mMorphoPanoramaGP3.updatePreviewImage(mPreviewBitmap);
        if (ret != 0) {
            Log.e(TAG, String.format(Locale.US,
                    "mMorphoPanoramaGP3.updatePreviewImage error ret:0x%08X", ret));
        }
        return mPreviewBitmap;
    }

    /**
     * Tells the engine the preview size it should render at; attach calls it right after creating
     * the bitmap of the same size.
     */
    public synchronized void setPreviewImage(int width, int height) {
        if (mMorphoPanoramaGP3 == null) {
            return;
        }
        int ret = mMorphoPanoramaGP3.setPreviewImage(width, height);
        if (ret != 0) {
            Log.e(TAG, String.format(Locale.US,
                    "MorphoPanoramaGP3.setPreviewImage error ret:0x%08X", ret));
        }
    }

    /**
     * A non-null path takes precedence over fd. Returns false on a clipping failure, an empty
     * clip, or a create or save failure; outputSize receives the clip size before
     * createOutputImage runs, so it may be filled even when the method later returns false.
     */
    public synchronized boolean saveOutputImage(String path, FileDescriptor fd, int[] outputSize) {
        if (mMorphoPanoramaGP3 == null) {
            return false;
        }
        Rect rect = new Rect();
        int ret = mMorphoPanoramaGP3.getClippingRect(rect);
        if (ret != 0) {
            Log.e(TAG, String.format(Locale.US,
                    "mMorphoPanoramaGP3.getClippingRect error ret:0x%08X", ret));
            return false;
        }
        if (Util.DEBUG) {
            Log.d(TAG, String.format(Locale.US, "ClippingRect(Save) (%d,%d)-(%d,%d) %dx%d",
                    rect.left, rect.top, rect.right, rect.bottom, rect.width(), rect.height()));
        }
        int width = rect.width();
        int height = rect.height();
        // An empty clipping rectangle, such as after too little motion, stops the save before any
        // native output is built.
        if (width == 0 || height == 0) {
            return false;
        }

        if (outputSize != null) {
            outputSize[0] = width;
            outputSize[1] = height;
        }

        ret = mMorphoPanoramaGP3.createOutputImage(rect);
        if (ret != 0) {
            Log.e(TAG, "mMorphoPanoramaGP3.createOutputImage error ret:" + ret);
            return false;
        }

        final String formattedStart = formatDateString(mDateTaken[0]);
        final String formattedFinish = formatDateString(mDateTaken[1]);
        MorphoPanoramaGP3.GalleryInfoData galleryInfoData = new MorphoPanoramaGP3.GalleryInfoData();
        // The last argument is true when the maximum output is wider than tall, that is, after a
        // horizontal sweep.
        if (path != null) {
            ret = mMorphoPanoramaGP3.savePanorama360(width, height, path, formattedStart,
                    formattedFinish, false, galleryInfoData, false, mMaxWidth > mMaxHeight);
        } else {
            ret = mMorphoPanoramaGP3.savePanorama360(width, height, fd, formattedStart,
                    formattedFinish, false, galleryInfoData, false, mMaxWidth > mMaxHeight);
        }
        if (ret != 0) {
            Log.e("PanoramaGP3", "savePanorama360 ret = " + ret);
            return false;
        }
        return true;
    }

    /**
     * Formats milliseconds as UTC in an ISO-8601 style with milliseconds and a literal Z. A new
     * formatter is built per call because SimpleDateFormat instances are not thread-safe.
     */
    private static String formatDateString(long timeMs) {
        Date date = new Date(timeMs);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /**
     * Copies the clipped panorama into an NV21 YuvImage. Unlike saveOutputImage, it does not check
     * for an empty clip before allocating.
     */
    public synchronized YuvImage getOutputImage() {
        if (mMorphoPanoramaGP3 == null) {
            return null;
        }

        Rect rect = new Rect();
        int ret = mMorphoPanoramaGP3.getClippingRect(rect);
        if (ret != 0) {
            Log.e(TAG, String.format(Locale.US,
                    "mMorphoPanoramaGP3.getClippingRect error ret:0x%08X", ret));
            return null;
        }
        if (Util.DEBUG) {
            Log.d(TAG, String.format(Locale.US, "ClippingRect(Save) (%d,%d)-(%d,%d) %dx%d",
                    rect.left, rect.top, rect.right, rect.bottom, rect.width(), rect.height()));
        }
        int width = rect.width();
        int height = rect.height();
        // NV21 uses 12 bits per pixel: a 4000x1000 clip needs 4000 * 1000 * 3 / 2 = 6,000,000
        // bytes.
        byte[] data = new byte[width * height * 3 / 2];
        mPc.start();
        ret = mMorphoPanoramaGP3.getOutputImage(data, rect);
        mPc.stop();
        mPc.putLog(TAG, "mMorphoPanoramaGP3.getOutputImage");
        if (ret != 0) {
            Log.e(TAG, String.format(Locale.US,
                    "mMorphoPanoramaGP3.getOutputImage error ret:0x%08X", ret));
            return null;
        }
        return new YuvImage(data, ImageFormat.NV21, width, height, null);
    }

    /**
     * Only called from start, so the dump choice is refreshed for each capture; if the folder
     * cannot be created, frames are not dumped and no error is logged.
     */
    private void enableDumpInputImage(boolean enable) {
        if (mMorphoPanoramaGP3 == null) {
            return;
        }
        if (Util.DEBUG) {
            Log.d(TAG, "enableDumpInputImage:" + enable);
        }
        if (enable) {
            File destDir = new File(DUMP_PATH);
            if (!destDir.exists()) {
                if (!destDir.mkdirs()) {
                    return;
                }
            }
            mMorphoPanoramaGP3.enableSaveInputImages(DUMP_PATH);
        } else {
            mMorphoPanoramaGP3.disableSaveInputImages();
        }
    }

    /**
     * Not synchronized; returns -1 when no engine exists.
     */
    public long getAttachCount() {
        if (mMorphoPanoramaGP3 == null) {
            return -1;
        }
        return mMorphoPanoramaGP3.getAttachCount();
    }

    public float getAttachAve() {
        if (mMorphoPanoramaGP3 == null) {
            return 0.0f;
        }
        return mMorphoPanoramaGP3.getAttachAve();
    }

    public float getAttachFps() {
        if (mMorphoPanoramaGP3 == null) {
            return 0.0f;
        }
        return mMorphoPanoramaGP3.getAttachFps();
    }

    /**
     * Not synchronized; attach checks it and start and end flip it, so capture can be switched
     * from outside without the engine lock.
     */
    public boolean isCapturing() {
        return mIsCapturing;
    }

    public void setCapturing(boolean value) {
        mIsCapturing = value;
    }

    public boolean isDirectionDecided() {
        return mIsDirectionDecided;
    }

    /**
     * maxSize needs at least two entries; the values are zero until the first direction is
     * decided.
     */
    public synchronized void getMaxOutputSize(int[] maxSize) {
        maxSize[0] = mMaxWidth;
        maxSize[1] = mMaxHeight;
    }

    /**
     * Maps the engine's direction code to a direction helper. With a sideways output rotation (90
     * or 270), the vertical codes 3 and 4 use Left or Right helpers scaled by getScaleV, and the
     * horizontal codes 5 and 6 use Up or Down helpers scaled by getScaleH; other rotations swap
     * these pairings. A camera orientation of 90 picks one helper of each pair, and any other
     * orientation picks the other. Codes outside 3 to 6 assign nothing.
     */
    private void createDirection(int dir) {
        if (mInitParam.output_rotation == 90 || mInitParam.output_rotation == 270) {
            switch (dir) {
                case 3: {
                    if (Util.DEBUG)
                        Log.d(TAG, "direction : VERTICAL_UP");
                    int scale = getScaleV();
                    if (mCameraOrientation == 90) {
                        mDirectionFunction = new RightDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    } else {
                        mDirectionFunction = new LeftDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    }
                }
                    break;
                case 4: {
                    if (Util.DEBUG)
                        Log.d(TAG, "direction : VERTICAL_DOWN");
                    int scale = getScaleV();
                    if (mCameraOrientation == 90) {
                        mDirectionFunction = new LeftDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    } else {
                        mDirectionFunction = new RightDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    }
                }
                    break;
                case 5: {
                    if (Util.DEBUG)
                        Log.d(TAG, "direction : HORIZONTAL_LEFT");
                    int scale = getScaleH();
                    if (mCameraOrientation == 90) {
                        mDirectionFunction = new UpDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    } else {
                        mDirectionFunction = new DownDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    }
                }
                    break;
                case 6: {
                    if (Util.DEBUG)
                        Log.d(TAG, "direction : HORIZONTAL_RIGHT");
                    int scale = getScaleH();
                    if (mCameraOrientation == 90) {
                        mDirectionFunction = new DownDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    } else {
                        mDirectionFunction = new UpDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    }
                }
                    break;
            }
        } else {
            switch (dir) {
                case 3: {
                    if (Util.DEBUG)
                        Log.d(TAG, "direction : VERTICAL_UP");
                    int scale = getScaleH();
                    if (mCameraOrientation == 90) {
                        mDirectionFunction = new UpDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    } else {
                        mDirectionFunction = new DownDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    }
                }
                    break;
                case 4: {
                    if (Util.DEBUG)
                        Log.d(TAG, "direction : VERTICAL_DOWN");
                    int scale = getScaleH();
                    if (mCameraOrientation == 90) {
                        mDirectionFunction = new DownDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    } else {
                        mDirectionFunction = new UpDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    }
                }
                    break;
                case 5: {
                    if (Util.DEBUG)
                        Log.d(TAG, "direction : HORIZONTAL_LEFT");
                    int scale = getScaleV();
                    if (mCameraOrientation == 90) {
                        mDirectionFunction = new LeftDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    } else {
                        mDirectionFunction = new RightDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    }
                }
                    break;
                case 6: {
                    if (Util.DEBUG)
                        Log.d(TAG, "direction : HORIZONTAL_RIGHT");
                    int scale = getScaleV();
                    if (mCameraOrientation == 90) {
                        mDirectionFunction = new RightDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    } else {
                        mDirectionFunction = new LeftDirectionFunction(mInitParam.input_width,
                                mInitParam.input_height, mMaxWidth, mMaxHeight, scale,
                                mInitParam.output_rotation);
                    }
                }
                    break;
            }
        }

    }

    /**
     * Rounds mMaxWidth divided by the display width up, with a minimum of 1: 5000 wide on a
     * 1080-wide display gives (5000 + 1079) / 1080 = 5.
     */
    private int getScaleV() {
        return Math.max(1, (mMaxWidth + PanoHelper.getDisplaySize(
                mInitParam.input_width, mInitParam.input_height).getWidth() - 1) / PanoHelper
                .getDisplaySize(mInitParam.input_width, mInitParam.input_height).getWidth());
    }

    /**
     * The same rounded-up ratio for heights: mMaxHeight 2000 on a 1920-high display gives (2000 +
     * 1919) / 1920 = 2.
     */
    private int getScaleH() {
        return Math.max(1, (mMaxHeight + PanoHelper.getDisplaySize(
                mInitParam.input_width, mInitParam.input_height).getHeight() - 1) / PanoHelper
                .getDisplaySize(mInitParam.input_width, mInitParam.input_height).getHeight());
    }

    /**
     * Reloads the settings and pushes each one to the engine before start. Every failure is only
     * logged, so the remaining setters and the native start still run.
     */
    private void applySettings() {
        int ret;
        mSettings.populateData();
        mSettings.print();
        ret = mMorphoPanoramaGP3.setShrinkRatio(mSettings.shrink_ratio);
        if (ret != 0) {
            Log.e(TAG, String.format(
                    Locale.US, "MorphoPanoramaGP3.setShrinkRatio error ret:0x%08X", ret));
        }
        ret = mMorphoPanoramaGP3.setCalcseamPixnum(mSettings.calcseam_pixnum);
        if (ret != 0) {
            Log.e(TAG, String.format(
                    Locale.US, "MorphoPanoramaGP3.setCalcseamPixnum error ret:0x%08X", ret));
        }
        ret = mMorphoPanoramaGP3.setUseDeform(mSettings.use_deform);
        if (ret != 0) {
            Log.e(TAG, String.format(
                    Locale.US, "MorphoPanoramaGP3.setUseDeform error ret:0x%08X", ret));
        }
        ret = mMorphoPanoramaGP3.setUseLuminanceCorrection(mSettings.use_luminance_correction);
        if (ret != 0) {
            Log.e(TAG, String.format(
                    Locale.US, "MorphoPanoramaGP3.setUseLuminanceCorrection error ret:0x%08X", ret));
        }
        ret = mMorphoPanoramaGP3.setSeamsearchRatio(mSettings.seamsearch_ratio);
        if (ret != 0) {
            Log.e(TAG, String.format(
                    Locale.US, "MorphoPanoramaGP3.setSeamsearchRatio error ret:0x%08X", ret));
        }
        ret = mMorphoPanoramaGP3.setZrotationCoeff(mSettings.zrotation_coeff);
        if (ret != 0) {
            Log.e(TAG, String.format(
                    Locale.US, "MorphoPanoramaGP3.setZrotationCoeff error ret:0x%08X", ret));
        }
        ret = mMorphoPanoramaGP3.setDrawThreshold(mSettings.draw_threshold);
        if (ret != 0) {
            Log.e(TAG, String.format(
                    Locale.US, "MorphoPanoramaGP3.setDrawThreshold error ret:0x%08X", ret));
        }
        ret = mMorphoPanoramaGP3.setUnsharpStrength(mSettings.unsharp_strength);
        if (ret != 0) {
            Log.e(TAG, String.format(
                    Locale.US, "MorphoPanoramaGP3.setUnsharpStrength error ret:0x%08X", ret));
        }
        ret = mMorphoPanoramaGP3.setAovGain(mSettings.aov_gain);
        if (ret != 0) {
            Log.e(TAG, String.format(
                    Locale.US, "MorphoPanoramaGP3.setAovGain error ret:0x%08X", ret));
        }
        ret = mMorphoPanoramaGP3.setDistortionCorrectionParam(
                mSettings.distortion_k1, mSettings.distortion_k2,
                mSettings.distortion_k3, mSettings.distortion_k4);
        if (ret != 0) {
            Log.e(TAG, String.format(
                    Locale.US, "MorphoPanoramaGP3.setDistortionCorrectionParam error ret:0x%08X",
                    ret));
        }
        ret = mMorphoPanoramaGP3.setRotationRatio(mSettings.rotation_ratio);
        if (ret != 0) {
            Log.e(TAG, String.format(
                    Locale.US, "MorphoPanoramaGP3.setRotationRatio error ret:0x%08X", ret));
        }
        ret = mMorphoPanoramaGP3.setSensorUseMode(mSettings.sensor_use_mode);
        if (ret != 0) {
            Log.e(TAG, String.format(
                    Locale.US, "MorphoPanoramaGP3.setSensorUseMode error ret:0x%08X", ret));
        }
        ret = mMorphoPanoramaGP3.setProjectionMode(mSettings.projection_mode);
        if (ret != 0) {
            Log.e(TAG, String.format(
                    Locale.US, "MorphoPanoramaGP3.setProjectionMode error ret:0x%08X", ret));
        }
        ret = mMorphoPanoramaGP3.setMotionDetectionMode(mSettings.motion_detection_mode);
        if (ret != 0) {
            Log.e(TAG, String.format(
                    Locale.US, "MorphoPanoramaGP3.setMotionDetectionMode error ret:0x%08X", ret));
        }
    }

    /**
     * Scans every sensor and keeps the default sensor for each wanted type. The magnetometer is
     * the listed sensor itself, so with several magnetometers the last one listed wins. mSettings
     * must already exist, because the fusion mode is read from it.
     */
    private void initSensorFusion() {
        mSensorManager = (SensorManager) CameraApp.getInstance().getSystemService(
                Activity.SENSOR_SERVICE);
        List<Sensor> l = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : l) {
            if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            }
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                mRotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            }
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mMagnetic = sensor;
            }
        }
        mSensorFusion = new SensorFusion(true);
        mSensorFusionMode = mSettings.sensor_mode;
        int res;
        res = mSensorFusion.setMode(mSensorFusionMode);
        if (res != 0) {
            Log.e(TAG,
                    String.format(Locale.US, "SensorFusion.setMode error ret:0x%08X", res));
        }
        res = mSensorFusion.setOffsetMode(0);
        if (res != 0) {
            Log.e(TAG,
                    String.format(Locale.US, "SensorFusion.setOffsetMode error ret:0x%08X", res));
        }
        res = mSensorFusion.setAppState(1);
        if (res != 0) {
            Log.e(TAG,
                    String.format(Locale.US, "SensorFusion.setAppState error ret:0x%08X", res));
        }
    }

    /**
     * Resets the gravity state: mGravities is allocated before the listener is registered, so
     * onSensorChanged never sees a null array. Only the first gravity sensor is used, and only
     * when settings allow it.
     */
    private void registerGravitySensorListener() {
        mIsSensorAverage = false;
        mSensorCnt = 0;
        mGravities = new float[3];
        if (mSettings.use_gravity_sensor && mSensorManager != null) {
            List<Sensor> l = mSensorManager.getSensorList(Sensor.TYPE_GRAVITY);
            if (l.size() > 0) {
                Sensor s = l.get(0);
                mSensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * unregisterListener(this) removes this object from every sensor it listens to, which here is
     * only the gravity sensor.
     */
    private void unregisterGravitySensorListener() {
        if (mSettings.use_gravity_sensor && mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * Sends the mean gravity vector: sums of 19.6, 0 and 0 over 2 samples give x = 9.8, y = 0, z =
     * 0. Without any samples, nothing is sent.
     */
    private void setInitialRotationByGravity() {
        if (mSettings.use_gravity_sensor && mMorphoPanoramaGP3 != null && mSensorCnt > 0) {
            float x = mGravities[0] / mSensorCnt;
            float y = mGravities[1] / mSensorCnt;
            float z = mGravities[2] / mSensorCnt;
            if (Util.DEBUG) {
                Log.d(TAG, String.format(Locale.US, "Gravity Sensor Value X=%f Y=%f Z=%f cnt=%d",
                        x, y, z, mSensorCnt));
            }
            int ret = mMorphoPanoramaGP3.setInitialRotationByGravity(x, y, z);
            if (ret != 0) {
                Log.e(TAG, String.format(Locale.US,
                        "MorphoPanoramaGP3.setInitialRotationByGravity error ret:0x%08X", ret));
            }
        }
    }

    /**
     * Runs once per attach. A sensor mode of -1 disables it. Mode 1 forwards all buffered
     * gyroscope samples, and mode 4 forwards only the newest rotation-vector sample. The buffer is
     * cleared at the end either way, so each frame gets only the samples taken since the previous
     * attach.
     */
    private void setSensorFusionValue() {
        if (mMorphoPanoramaGP3 == null || mSensorFusion == null)
            return;
        if (mSettings.sensor_mode == -1)
            return;

        int[] index = new int[4];
        int res = 0;
        // Fills the reused matrix buffers; a failure is only logged and the stock data is still
        // used.
        res = mSensorFusion.getSensorMatrix(mGyroMatrix, mRVMatrix, mACMatrix, index);
        if (res != 0) {
            Log.e(TAG,
                    String.format(Locale.US, "SensorFusion.getSensorMatrix error ret:0x%08X", res));
        }

        ArrayList< ArrayList<MorphoSensorFusion.SensorData> > stockData = mSensorFusion.getStockData();
        if (mSettings.sensor_mode == 1) {
            long cnt = mMorphoPanoramaGP3.getAttachCount();
            int size = stockData.get(0).size();
            // The attach count is read before this frame's native attach, so gyroscope samples
            // taken before the first frame are discarded by the clear below.
            if (size > 0 && cnt > 0) {
                res = mMorphoPanoramaGP3.setGyroscopeData(stockData.get(0).toArray(new MorphoSensorFusion.SensorData[size]));
                if (res != 0) {
                    Log.e(TAG,
                            String.format(Locale.US, "MorphoPanoramaGP3.setGyroscopeData error ret:0x%08X", res));
                }
            }
        } else if (mSettings.sensor_mode == 4) {
            int size = stockData.get(3).size();
            if (size > 0) {
                MorphoSensorFusion.SensorData data = stockData.get(3).get(size-1);
                res = mMorphoPanoramaGP3.setRotationVector(data.mValues);
                if (res != 0) {
                    Log.e(TAG,
                            String.format(Locale.US, "MorphoPanoramaGP3.setRotationVector error ret:0x%08X", res));
                }
            }
        }
        mSensorFusion.clearStockData();
    }

    private void releaseSensorFusion() {
        if (mSensorFusion != null) {
            mSensorFusion.release();
        }
    }

    /**
     * Sensor mode -1 registers no fusion listeners. Otherwise the gyroscope and rotation vector
     * feed fusion whenever present, and the accelerometer only in mode 2.
     */
    private void registerSensorListeners() {
        registerGravitySensorListener();
        if (mSettings.sensor_mode != -1) {
            mSensorFusionMode = mSettings.sensor_mode;
            mSensorFusion.setMode(mSensorFusionMode);
            if (mGyroscope != null) {
                mSensorManager.registerListener(mSensorFusion, mGyroscope,
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (mAccelerometer != null
                    && mSettings.sensor_mode == 2) {
                mSensorManager.registerListener(mSensorFusion, mAccelerometer,
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (mRotationVector != null) {
                mSensorManager.registerListener(mSensorFusion, mRotationVector,
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    /**
     * Unregisters both fusion and round detector, even when the round detector was never
     * registered because its mode was neither 1 nor 2.
     */
    private void unregisterSensorListeners() {
        unregisterGravitySensorListener();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorFusion);
            mSensorManager.unregisterListener(mRoundDetector);
        }
    }

    /**
     * Converts degrees to quarter turns: 90 becomes 1 and 270 becomes 3. An angle that is not a
     * multiple of 90 falls through as 0.
     */
    private void setSensorFusionRotation(int rotation) {
        if (mSensorFusion != null) {
            int normalizedRotation = 0;
            switch (rotation) {
                case 0:
                    normalizedRotation = 0;
                    break;
                case 90:
                    normalizedRotation = 1;
                    break;
                case 180:
                    normalizedRotation = 2;
                    break;
                case 270:
                    normalizedRotation = 3;
                    break;
            }
            int res = mSensorFusion.setRotation(normalizedRotation);
            if (res != 0) {
                Log.e(TAG,
                        String.format(Locale.US, "SensorFusion.setRotation error ret:0x%08X", res));
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mIsSensorAverage) {
            mGravities[0] += event.values[0];
            mGravities[1] += event.values[1];
            mGravities[2] += event.values[2];
            mSensorCnt++;
        } else {
            mGravities[0] = event.values[0];
            mGravities[1] = event.values[1];
            mGravities[2] = event.values[2];
            mSensorCnt = 1;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
