/*
 * Exposes a native camera-processing library through static methods backed by one lazily created
 * instance. It carries frames, capture results, sensor readings, calibration and configuration
 * down into native code, and carries native events back up. A client calls init once to load the
 * library and pass static configuration, then start for one camera. It then opens preview channels
 * and reprocess streams, feeds preview images and capture results, and finally closes them, stops
 * and deinits. Volatile initialized and started flags gate these steps, so out-of-order calls
 * either throw IllegalStateException or are ignored. Native code reports back through three post
 * methods, which look up a client Handler under a lock and post runnables that call weakly held
 * listeners.
 */
package com.motorola.camera.mcf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageWriter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Java interface to the native MCF library.
 */
public class Mcf {
    /**
     * TAG is also the tag that Log.isLoggable checks for DEBUG and VERBOSE below. Both flags are
     * static finals, so a log level set for this tag only counts if it is in place before the
     * class is first loaded.
     */
    private static final String TAG = Mcf.class.getSimpleName();

    public static final boolean ENG_BUILD = "eng".equals(Build.TYPE);
    public static final boolean USERDEBUG_BUILD = "userdebug".equals(Build.TYPE);
    /**
     * A build counts as user when it is neither eng nor userdebug. USER_SIGNED_BUILD also requires
     * that Build.TAGS lacks test-keys. For example, a userdebug build gives USER_BUILD false,
     * which makes DEBUG true whatever the log level.
     */
    public static final boolean USER_BUILD = ! ( ENG_BUILD || USERDEBUG_BUILD );
    public static final boolean TEST_BUILD = Build.TAGS.contains("test-keys");
    public static final boolean USER_SIGNED_BUILD = USER_BUILD && ! TEST_BUILD;

    /*
     * Control the debugging of MCF based on build and log level.
     * Does not effect C++.
     */
    public static final boolean DEBUG =
                !USER_BUILD || Log.isLoggable( TAG, Log.DEBUG );

    /*
     * Control the verbosity of MCF based on build and log level.
     * Does not effect C++.
     */
    public static final boolean VERBOSE =
                Log.isLoggable( TAG, Log.VERBOSE );

    /*
     * This variable is used exclusively by the JNI code, do not modify or remove.
     * Pointer that references C++ implementation.
     */
    private static long mNativeContext;

    /*
     * Notify callback identifiers passed from native code.
     */
    private static final int SCENE_MODE_NOTIFY_CALLBACK = 1;
    private static final int SCENE_PROPERTIES_NOTIFY_CALLBACK = 2;
    private static final int AUXILIARY_DATA_NOTIFY_CALLBACK = 3;
    private static final int CALLBACK = 4;

    /*
     * Control callback identifiers passed from native code.
     */
    private static final int FULL_FRAME_CONFIG_CONTROL_CALLBACK = 1;

    /*
     * Full frame callback identifiers passed from native code.
     */
    private static final int REPROCESS_REQUEST_FULL_FRAME_CALLBACK = 1;
    /**
     * Each of these ids selects one branch in postFullFrameEventFromNative, and through it one
     * OnFullFrameListener method. A what value outside 1 to 6 is logged as unknown and nothing is
     * posted.
     */
    private static final int FULL_FRAME_REQUEST_FULL_FRAME_CALLBACK = 2;
    private static final int PROGRESS_INDICATION_FULL_FRAME_CALLBACK = 3;
    private static final int AUXILIARY_DATA_FULL_FRAME_CALLBACK = 4;
    private static final int JPEG_FULL_FRAME_CALLBACK = 5;
    private static final int TRANSFER_TO_JMS_FULL_FRAME_CALLBACK = 6;

    /*
    * Singleton class
    */
    private static Mcf getInstance() { return LazyLoader.INSTANCE; }

    /**
     * This is a holder class. The JVM initializes it, and so creates the single instance, on the
     * first getInstance call. The JVM's class-initialization lock ensures that concurrent first
     * calls still see only one instance.
     */
    private static final class LazyLoader {
        private static final Mcf INSTANCE = new Mcf();
    }

    /**
     * The constructor is private, so LazyLoader.INSTANCE is the only object. The static API
     * reaches the instance fields below only through getInstance.
     */
    private Mcf() {
    }

    /**
     * init sets this true after native_init returns, and deinit sets it false. It is read without
     * any lock by isInitialized, getCapabilities, stop and sendSystemCalibrationData.
     */
    private volatile boolean mIsInitialized = false;

    private SensorManager mSensorManager;
    /**
     * This many nanoseconds are subtracted from every sensor timestamp before it reaches native
     * code. start sets it to the gap between elapsed realtime and uptime when the camera reports
     * an unknown timestamp source, and to 0 otherwise.
     */
    private static long sTimebaseDeltaNs;

    /**
     * Holds the semicolon-separated paths of the copied bokeh configuration files. init sets it
     * only for matching platform names, and it stays null when the copy fails on the first init.
     */
    private static String bsBokehConfigPath;
    private static String mRegionForBeauty;
    /**
     * start appends this postfix to the sensor name it passes to native_start when enableCLI is
     * true; otherwise it sends an empty string.
     */
    public static final String SENSOR_NAME_POSTFIX_FOR_CLI = "_cli";
    /**
     * Milliseconds-to-nanoseconds factor. For example, an 800 ms timebase gap becomes 800,000,000
     * ns.
     */
    private static final long Milis2Nanos = 1000000;
    private static final int MCF_STREAM_COUNT_MAX = 5;
    /**
     * Forwards every reading of the registered sensors to native code as sensor type, shifted
     * timestamp and value array. For example, with a delta of 800,000,000 ns, an event stamped
     * 10,000,000,000 ns is sent as 9,200,000,000 ns.
     */
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // A zero delta skips the subtraction. The shift is written into the event object
            // itself, not into a copy.
            if (sTimebaseDeltaNs != 0) {
                event.timestamp -= sTimebaseDeltaNs;
            }
            native_sensor_event(event.sensor.getType(), event.timestamp, event.values);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * start sets both flags true. stop clears mIsStartedtoStop as its very first action, while
     * mIsStarted stays true until native_stop has returned. processPreviewImage tests
     * mIsStartedtoStop just before its native call, so frames are refused as soon as a stop
     * begins.
     */
    private volatile boolean mIsStarted = false;
    private volatile boolean mIsStartedtoStop = false;

    /**
     * The sensor thread and its handler are created each time start succeeds. stop sets both to
     * null after posting the listener unregistration.
     */
    private static HandlerThread mHandlerThread;
    private static  Handler mHandler;

    /*
     * Init
     *
     * @param Context for client identifier
     * @param platformName for loading platform specific libraries
     * @param String variable indicating the region of beauty engine
     * @param static configuration in JSON
     * @param static vfbxml
     */
    public static void init(Context context,
                            String platformName,
                            String mRegionForBeauty,
                            byte[] configuration,
                            byte[] vfbxml)
            throws IllegalArgumentException,
                   IllegalStateException {


        // The JNI library must be loaded before any native_ method can be bound. Any load failure
        // is logged and rethrown unchanged, so the caller sees the original error type.
        try {
            if ( DEBUG ) Log.d( TAG, "Loading libmcf-jni.so library" );

            System.loadLibrary( "mcf-jni" );
        }
        catch ( UnsatisfiedLinkError
                | SecurityException
                | NullPointerException caught ) {
            Log.w( TAG, "Could not load libmcf-jni.so : " + caught );
            throw caught;
        }

        if ( DEBUG ) Log.d( TAG, "native constructor : " + "com.motorola.camera2" );
        // native_construct runs before any argument or state check, so it runs on every init call,
        // including repeated calls that then throw. It receives a weak reference to the singleton,
        // a fixed package string, the SDK level and the Context.
        native_construct( new WeakReference<>( getInstance() ), "com.motorola.camera2", Build.VERSION.SDK_INT, context );

        // vfbxml must be non-null and hold at least one byte. configuration only gets a length
        // check, so a null configuration surfaces as NullPointerException at the next check
        // instead of IllegalArgumentException.
        if (vfbxml == null || vfbxml.length < 1) {
            throw new IllegalArgumentException("Static vfbxml is INVALID");
        }

        if ( configuration.length < 1 ) {
            throw new IllegalArgumentException(
                    "Static configuration has an invalid length " + configuration.length);
        }

        // This once-only check comes after the argument checks. A second init after a successful
        // one throws here, while deinit clears the flag so that init can run again.
        if ( getInstance().mIsInitialized ) {
            throw new IllegalStateException(
                "Static configuration may only be set one time." );
        }

        if ( DEBUG ) Log.d( TAG, "static configuration : size=" + configuration.length );
        if ( DEBUG ) Log.d( TAG, "static vfbxml : size=" + vfbxml.length );
        Mcf.mRegionForBeauty = mRegionForBeauty;
        // The flags, sensor manager and platform name are stored only after native_init returns.
        // If native_init throws, mIsInitialized stays false and init can be called again.
        native_init( platformName, configuration, vfbxml );
        getInstance().mIsInitialized = true;
        getInstance().mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // platformName is kept for later use by sendSystemCalibrationData and
        // getBlackSesameConfigPath.
        Mcf.platformName = platformName;
        if ( DEBUG ) Log.d( TAG, "Platform Name: " + platformName );

        // Only platform names containing one specific substring trigger the copy of three bokeh
        // asset files into the app's files directory. An IOException there is logged and init
        // still completes, leaving the path field as it was.
        try {
            if (platformName.toLowerCase(Locale.ENGLISH).contains("deen")) {
                if ( DEBUG ) Log.d( TAG, "Copy BS Config files: Platform Name: " + platformName );
                bsBokehConfigPath = _copyBlackSesameConfigFiles(context);
            }
        }
        catch (  IOException caught ) {
            Log.w(TAG, "Could not load BS config files : " + caught);
        }
    }

    public static boolean isInitialized() {
        return getInstance().mIsInitialized;
    }

    /*
     * deinit
     */
    public static void deinit()
            throws IllegalStateException {


        // deinit on an uninitialized library returns quietly, but on a started one it throws, so
        // stop must come first. The flag is cleared only after native_deinit returns.
        if ( ! getInstance().mIsInitialized ) {
            if ( DEBUG ) Log.d( TAG, "Ignoring denit, MCF was not previously init'ed." );
            return;
        }
        if ( getInstance().mIsStarted ) {
            throw new IllegalStateException( "Cannot deinit while started." );
        }
        if ( DEBUG ) Log.d( TAG, "deinit" );
        // native_deinit runs only when MCF was initialized.
        native_deinit();
        getInstance().mIsInitialized = false;
    }

    /*
     * start - Starts MCF and all associated components
     */
    public static void start(
            String cameraId,
            CameraCharacteristics cameraCharacteristics,
            boolean enableCLI,
            boolean isLEDLightofDualCamOn,
            String appName)
            throws IllegalStateException {



        // Checking the flags and starting the native side happen under the singleton's monitor, so
        // two concurrent start calls cannot both pass the "Already started" check. The sensor
        // thread, timebase and calibration steps that follow run outside that lock.
        Log.i( TAG, "start (" + cameraId + ")" );

        synchronized( getInstance() ) {
            if (!getInstance().mIsInitialized) {
                throw new IllegalStateException(
                    "Must be initialized prior to starting.");
            }

            if ( getInstance().mIsStarted ) {
                throw new IllegalStateException( "Already started." );
            }

            // With enableCLI true the _cli postfix goes to native_start; with false an empty
            // postfix goes instead. isLEDLightofDualCamOn is passed as the native
            // hasAuxCameraFlash argument.
            String sensorNamePostfix = enableCLI? SENSOR_NAME_POSTFIX_FOR_CLI: "";
            native_start(cameraId, cameraCharacteristics, sensorNamePostfix,
                         isLEDLightofDualCamOn, appName);
            getInstance().mIsStarted = true;
            getInstance().mIsStartedtoStop = true;
        }
        // A new sensor thread is created for each start. Listeners registered with mHandler get
        // their callbacks there rather than on the caller's thread.
        mHandlerThread = new HandlerThread("SensorHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // Registration is posted to the new thread, so it happens asynchronously after start
        // returns. A sampling period of 1 microsecond asks each sensor for its fastest rate. The
        // rotation-vector registration passes no handler, so SensorManager delivers those events
        // on the main thread.
        mHandler.post(() -> {
                getInstance().mSensorManager.registerListener(getInstance().mSensorEventListener, getInstance().mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), 1, mHandler);
                getInstance().mSensorManager.registerListener(getInstance().mSensorEventListener, getInstance().mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 1, mHandler);
                getInstance().mSensorManager.registerListener(getInstance().mSensorEventListener, getInstance().mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 1, mHandler);
                getInstance().mSensorManager.registerListener(getInstance().mSensorEventListener, getInstance().mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), 1, mHandler);
                getInstance().mSensorManager.registerListener(getInstance().mSensorEventListener, getInstance().mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), 1);
            });

        // The timestamp source decides the delta. For example, with an unknown source,
        // elapsedRealtime 5,000 ms and uptimeMillis 4,200 ms give (5,000 − 4,200) × 1,000,000 =
        // 800,000,000 ns. With any other source the delta is 0 and sensor timestamps pass through
        // unchanged.
        int timeSource = (int)cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);

        if (timeSource == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN) {
            sTimebaseDeltaNs = (SystemClock.elapsedRealtime() - SystemClock.uptimeMillis()) * Milis2Nanos;
        } else {
            sTimebaseDeltaNs = 0;
       }

        if (DEBUG) Log.d(TAG, "MCF camera: timeSource:" + timeSource +
                ", delta from sensor timestamp:" + sTimebaseDeltaNs);

        // This call must follow mIsStarted = true, because sendSystemCalibrationData throws when
        // the library is not started.
        sendSystemCalibrationData(cameraCharacteristics);
    }

    /**
     * Synchronized on the Mcf class, which is a different monitor from the singleton that start
     * locks.
     */
    public synchronized static boolean isStarted() {
        return getInstance().mIsStarted;
    }

    /*
     * stop - Stops MCF and all associated components
     */
    public static synchronized void stop()
            throws IllegalStateException {
        /*
         * Always clear unconditionally
         */
        getInstance().mIsStartedtoStop = false;

        // stop throws when the library is not initialized. When it is initialized but not started,
        // stop returns quietly, so calling stop twice only logs.
        Log.i( TAG, "stop" );

        if ( ! getInstance().mIsInitialized ) {
            throw new IllegalStateException(
                "Must be initialized prior to stopping." );
        }

        /*
         * Early return case - no operation when already stopped
         */
        if ( !getInstance().mIsStarted ) {
            return;
        }

        // Teardown order is preview channels, then reprocess streams, then the sensors and their
        // thread, then native_stop. mIsStarted is cleared only at the very end.
        McfPreview colorPreviewChan = getInstance().getPreviewChan(McfPreview.PreviewChanType.MCF_COLOR_0);
        McfPreview monoPreviewChan = getInstance().getPreviewChan(McfPreview.PreviewChanType.MCF_MONO_0);

        if ( colorPreviewChan.isOpen() ) {
            closePreview(McfPreview.PreviewChanType.MCF_COLOR_0);
        }

        if ( monoPreviewChan.isOpen() ) {
            closePreview(McfPreview.PreviewChanType.MCF_MONO_0);
        }

        synchronized( getInstance().mReprocessLock ) {
        /*
         * Make sure to clean up all reprocess streams.
         */
            for (String key : getInstance().mIsReprocessOpen.keySet()) {
                // closeReprocess only puts false for a key that already exists, which does not
                // structurally change the HashMap. That is why iterating keySet while closing
                // raises no ConcurrentModificationException, and re-entering mReprocessLock inside
                // closeReprocess is allowed because Java monitors are reentrant.
                if (getInstance().mIsReprocessOpen.get(key)) {
                closeReprocess(key);
                }
           }
        }

        // The unregistration is posted to the sensor thread, and quitSafely is called after it.
        // quitSafely still delivers messages that are already due, so the posted unregistration
        // runs before the looper ends.
        if (mHandler != null) {
            mHandler.post(() -> {
                getInstance().mSensorManager.unregisterListener(getInstance().mSensorEventListener);
                });
            mHandler = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
        // native_stop runs only after all streams and listeners are gone. If it throws, mIsStarted
        // stays true.
        native_stop();
        getInstance().mIsStarted = false;
    }

    /**
     * Releases the native object through native_close when the instance is collected. An error
     * from native_close or from super.finalize is logged and rethrown, and super.finalize runs
     * even when native_close fails.
     */
    @Override
    protected void finalize() throws Throwable {
        try {

            if ( DEBUG ) Log.d( TAG, "finalize" );
            native_close();
        }
        catch ( Throwable caught )
        {
            Log.e( TAG, "finalize() thrown : " + caught );
            throw caught;
        }
        finally
        {
            try
            {
                super.finalize();
            }
            catch ( Throwable caught )
            {
                Log.e( TAG, "super.finalize() thrown : " + caught );
                throw caught;
            }
        }
    }

    /**
     * Guards the two readiness maps below. onCaptureCompleted holds this lock across its native
     * call, so setInputStreamReady, the last step of openPreview and the first step of
     * closePreview wait for any metadata forwarding in progress.
     */
    private final Object mMetadataReadyLock = new Object();
    /**
     * A channel with no entry counts as not ready, because onCaptureCompleted tests containsKey
     * before unboxing. Entries are never removed, only set true or false.
     */
    private Map<McfPreview.PreviewChanType, Boolean> mIsPreviewReady = new HashMap<>();
    private Map<String, Boolean> mIsInputStreamReady = new HashMap<>();

    /**
     * Marks whether the input stream of one camera id may trigger metadata forwarding. The flag is
     * stored on the Java side only.
     */
    public static void setInputStreamReady(String cameraId, Boolean isReady) {
        synchronized (getInstance().mMetadataReadyLock) {
            getInstance().mIsInputStreamReady.put(cameraId, isReady);
        }
    }

    private static native void native_on_capture_completed(
            String cameraId,
            CaptureRequest captureRequest,
            TotalCaptureResult totalCaptureResult,
            int sessionId);

    /**
     * Returns silently before start and after stop has cleared mIsStarted. It holds the metadata
     * lock for the whole native call.
     */
    public static void onCaptureCompleted(String cameraId, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult, int sessionId)
                    throws IllegalStateException {
        if (!isStarted()) {
            return;
        }

        // Metadata reaches native code only when at least one of these is marked ready: the color
        // preview, the mono preview, or this camera's input stream. For example, after
        // closePreview on both channels, with no input stream flagged, every result is dropped
        // with a warning.
        synchronized (getInstance().mMetadataReadyLock) {
            boolean isColorPreviewchanReady = getInstance().mIsPreviewReady.containsKey(McfPreview.PreviewChanType.MCF_COLOR_0) && getInstance().mIsPreviewReady.get(McfPreview.PreviewChanType.MCF_COLOR_0);
            boolean isMonoPreviewchanReady = getInstance().mIsPreviewReady.containsKey(McfPreview.PreviewChanType.MCF_MONO_0) && getInstance().mIsPreviewReady.get(McfPreview.PreviewChanType.MCF_MONO_0);
            boolean isInputStreamReady = (getInstance().mIsInputStreamReady.containsKey(cameraId) && getInstance().mIsInputStreamReady.get(cameraId));

            if (isInputStreamReady == false && isColorPreviewchanReady == false && isMonoPreviewchanReady == false) {
                Log.w(TAG, "No input stream and preview stream opened.");
                return;
            }

            // Reprocess results are always logged with their tag and sensor timestamp, not only in
            // DEBUG builds.
            if ( captureRequest.isReprocess() ) {
                Log.d( TAG, "TotalCaptureResult (isReprocess=" + captureRequest.isReprocess()
                        + " tag=" + captureRequest.getTag() + " ts=" +
                        totalCaptureResult.get( TotalCaptureResult.SENSOR_TIMESTAMP ) + ")" );
            }

            // A RuntimeException from the native metadata update is caught and logged at debug
            // level, so it does not propagate to the caller.
            try {
                native_on_capture_completed(cameraId, captureRequest, totalCaptureResult, sessionId);
            } catch (RuntimeException e)  {
                Log.d( TAG, "Failed to update metadata for camera " + cameraId);
            }
        }
    }

    /**
     * Serializes opening, processing and closing on the two preview channel objects. These are the
     * only two channel objects that exist.
     */
    private final Object mPreviewLock = new Object();
    private McfPreview mColorPreview = new McfPreview();
    private McfPreview mMonoPreview = new McfPreview();

    /**
     * An unexpected type logs an error and falls back to the color channel, so callers always get
     * a non-null channel object.
     */
    private McfPreview getPreviewChan(McfPreview.PreviewChanType previewChanType) {
        McfPreview mcfPreview = mColorPreview;

        switch (previewChanType) {
            case MCF_COLOR_0:
                mcfPreview = mColorPreview;
                break;
            case MCF_MONO_0:
                mcfPreview = mMonoPreview;
                break;
            default:
                Log.e(TAG, "Unknown type input : " + previewChanType);
        }

        return mcfPreview;
    }

    private static native void native_preview_open(
        int w,
        int h,
        int format,
        int type,
        boolean display);

    /*
     * openPreview - Opens the stream between camera and MCF
     */
    public static void openPreview(
        int w,
        int h,
        int format,
        McfPreview.PreviewChanType previewChanType,
        boolean display_preview
    )
            throws IllegalStateException,
                   IllegalArgumentException {
        // The checks run in this order: started, not already open, positive size. Only after all
        // three pass are the channel fields set and native_preview_open called, and the channel is
        // marked open only once that call returns. Readiness for metadata is published afterwards
        // under the separate metadata lock.
        synchronized( getInstance().mPreviewLock ) {
            McfPreview mcfPreview = getInstance().getPreviewChan(previewChanType);

            if ( ! getInstance().mIsStarted ) {
                throw new IllegalStateException(
                    "Need to start() prior to opening preview stream, PreviewChanType=" + previewChanType);
            }
            if (mcfPreview.isOpen() ) {
                throw new IllegalStateException(
                    "Preview stream was previously opened, PreviewChanType=" + previewChanType);
            }

            // Width and height must each be at least 1; for example, 0 × 480 throws. format is not
            // checked here, but processPreviewImage later rejects images whose format differs from
            // it.
            if ( w < 1 || h < 1 ) {
                throw new IllegalArgumentException(
                    "Preview image dimensions must be valid, PreviewChanType=" + previewChanType);
            }

            mcfPreview.setType(previewChanType);
            mcfPreview.setWidth(w);
            mcfPreview.setHeight(h);
            mcfPreview.setFormat(format);
            mcfPreview.setDisplay(display_preview);

            if ( DEBUG ) Log.d( TAG, "native preview open : type " + previewChanType + "(" + w + "," + h + ")"+ ", format=" + format + " display = " + display_preview);
            native_preview_open( w, h, format, previewChanType.enumToVal(), display_preview);
            mcfPreview.setOpen(true);
        }
        synchronized (getInstance().mMetadataReadyLock) {
            getInstance().mIsPreviewReady.put(previewChanType, true);
        }
    }

    /**
     * Receives each of the three planes as buffer, pixel stride and row stride, and the crop as
     * left, top, right and bottom. It fills results, and its boolean is returned unchanged by
     * processPreviewImage.
     */
    private static native boolean native_process_preview_image(
        int type,
        long timestamp,
        int w,
        int h,
        int cropL,
        int cropT,
        int cropR,
        int cropB,
        int p0PixelStride,
        int p0RowstrideStride,
        ByteBuffer p0Buf,
        int p1PixelStride,
        int p1RowstrideStride,
        ByteBuffer p1Buf,
        int p2pixelStride,
        int p2RowStride,
        ByteBuffer p2Buf,
        float cropAdjust,
        long[] results);

    /**
     * Example: a 1000 × 600 crop at (100, 50) with scaleAdjust 0.5 becomes 500 × 300. Then l =
     * (1000 − 500) / 2 = 250 and t = (600 − 300) / 2 = 150, giving Rect(250, 150, 750, 450). With
     * scaleAdjust 1.0 or more, the input origin and size are kept and only evened.
     */
    private static Rect scaleCrop( float scaleAdjust, Rect rect ) {

        /*
         * By default, maintain the same crop as provided.
         */
        int l = rect.left;
        int t = rect.top;
        int w = rect.width();
        int h = rect.height();

        /*
         * When scaling down, shrink the crop around the center.
         */
        if ( scaleAdjust < 1.0f )
        {
            // The compound assignment truncates the float product back to int. For example, 1001 ×
            // 0.5 = 500.5 becomes 500.
            w *= scaleAdjust;
            h *= scaleAdjust;
            l = ( rect.width() - w ) / 2;
            t = ( rect.height() - h ) / 2;

        }

        /*
         * Align the crop origin on even coordinates for YUV images.
         */

        l = l + ( 0x1 & l );
        // Like l above, t rises by one when it is odd: 151 becomes 152, while 150 stays 150.
        t = t + ( 0x1 & t );

        /*
         * Round width and height down to even values.
         */
        w = ( w >> 0x1 ) << 0x1;
        // As with w above, clearing the lowest bit rounds h down to an even value: 301 becomes
        // 300, while 300 stays.
        h = ( h >> 0x1 ) << 0x1;

        rect = new Rect( l, t, l + w, t + h );

        return rect;
    }

    /*
     * processPreviewImage
     */
    public static boolean processPreviewImage(
        Image image,
        McfPreview.PreviewChanType previewChanType,
        float cropAdjust,
        Rect cropRegion,
        long[] results)
            throws IllegalStateException,
                   IllegalArgumentException {
        // Every check and the native call run under the preview lock, so closePreview cannot close
        // the channel while a frame is inside native code. Width, height and format must match the
        // values recorded by openPreview, otherwise IllegalArgumentException is thrown.
        synchronized(getInstance().mPreviewLock) {
            McfPreview mcfPreview = getInstance().getPreviewChan(previewChanType);
            if (!getInstance().mIsStarted) {
                throw new IllegalStateException(
                    "Need to start() prior to using preview stream.");
            }
            if (!mcfPreview.isOpen()) {
                throw new IllegalStateException("Preview stream was not opened.");
            }
            if (image.getWidth() != mcfPreview.getWidth()) {
                throw new IllegalArgumentException("Preview stream / Image width mismatch.");
            }
            if (image.getHeight() != mcfPreview.getHeight()) {
                throw new IllegalArgumentException("Preview stream / Image height mismatch.");
            }
            if (image.getFormat() != mcfPreview.getFormat()) {
                throw new IllegalArgumentException("Preview stream / Image format mismatch.");
            }

            // Formats other than YUV_420_888 return true without calling native code, and only log
            // when DEBUG is set.
            if (image.getFormat() != ImageFormat.YUV_420_888) {
                if (DEBUG)
                    Log.d(TAG, "warning: format " + image.getFormat() + " is not supported.");
                return true;
            }

            Image.Plane[] planes = image.getPlanes();

            // A YUV image without exactly three planes is skipped the same way, returning true.
            if (planes.length != 3) {
                if (DEBUG)
                    Log.d(TAG, "warning: invalid planes " + planes.length + " for format " + image.getFormat());
                return true;
            }

            // The image's own crop rectangle is scaled and evened by scaleCrop. cropAdjust is also
            // passed to native code unchanged.
            Rect crop = scaleCrop(cropAdjust, image.getCropRect());

            // Once stop has begun, frames are refused with true, even though mIsStarted stays true
            // until native_stop returns.
            if ( ! getInstance().mIsStartedtoStop ) {
                Log.e(TAG, "Error can not processPreviewImage when started is false");
                return true;
            }

            // For YUV_420_888, Image.getPlanes returns Y, U and V in that order, and the plane
            // ByteBuffers are passed directly. The Image must therefore stay open until this call
            // returns.
            return native_process_preview_image(
                mcfPreview.getType().enumToVal(),
                image.getTimestamp(),
                image.getWidth(),
                image.getHeight(),
                crop.left,
                crop.top,
                crop.right,
                crop.bottom,
                planes[0].getPixelStride(),
                planes[0].getRowStride(),
                planes[0].getBuffer(),
                planes[1].getPixelStride(),
                planes[1].getRowStride(),
                planes[1].getBuffer(),
                planes[2].getPixelStride(),
                planes[2].getRowStride(),
                planes[2].getBuffer(),
                cropAdjust,
                results);
        }
    }

    private static native void native_preview_close(
        int type);

    /*
     * closePreview
     */
    public static void closePreview(McfPreview.PreviewChanType previewChanType) {

        // The ready flag is cleared first, under the metadata lock, so onCaptureCompleted stops
        // counting this channel before the native channel is closed. For a channel that is not
        // open, only the flag changes.
        synchronized(getInstance().mMetadataReadyLock) {
            getInstance().mIsPreviewReady.put(previewChanType, false);
        }

        synchronized(getInstance().mPreviewLock) {
            McfPreview mcfPreview = getInstance().getPreviewChan(previewChanType);

            // Native close and reset happen only for an open channel, under the preview lock, so
            // they never overlap a processPreviewImage call on the same channel.
            if (mcfPreview.isOpen()) {
                if ( DEBUG ) Log.d( TAG, "native preview close" );
                native_preview_close(mcfPreview.getType().enumToVal());
                mcfPreview.reset();
            }
        }
    }
    private final Object mReprocessLock = new Object();
    /**
     * Tracks open state per reprocess camera id. Closing keeps the key with false rather than
     * removing it, which keeps stop's iteration over the keys valid.
     */
    private volatile Map<String, Boolean> mIsReprocessOpen = new HashMap<>();

    private static synchronized native void native_reprocess_open(
        String reprocCamId,
        ImageWriter writer,
        int maxBuffers);

    /*
     * openReprocess - Opens the stream between application and MCF to
     *                 obtain full frames from MCF to the application.
     */
    public static void openReprocess(
            String reprocCamId,
            ImageWriter writer,
            int maxBuffers)
            throws IllegalStateException,
                   IllegalArgumentException {
        // Checks run in this order: started, this id not already open, maxBuffers at least 1 (0
        // throws). The entry becomes true only after native_reprocess_open returns, and from then
        // on REPROCESS_REQUEST events for this id can reach the listener.
        synchronized( getInstance().mReprocessLock ) {

            if ( ! getInstance().mIsStarted ) {
                throw new IllegalStateException(
                    "Need to start() prior to opening reprocess." );
            }

            // A second open for an id whose entry is true throws. An id closed earlier has the
            // entry false and may be opened again.
            if ( getInstance().mIsReprocessOpen.containsKey(reprocCamId) && getInstance().mIsReprocessOpen.get(reprocCamId)) {
                throw new IllegalStateException(
                    "Reprocess stream " + reprocCamId + " was previously opened." );
            }

            if ( maxBuffers < 1 )
            {
                throw new IllegalArgumentException(
                    "Reprocess maximum outstanding buffers must be at least 1" );
            }
            if ( DEBUG ) Log.d( TAG, "cid " + reprocCamId + " native reprocess open : "
                            + "maxBuffers="+ maxBuffers
                            + ", ImageWriter=" + writer );

            native_reprocess_open( reprocCamId, writer, maxBuffers );
            getInstance().mIsReprocessOpen.put(reprocCamId, true);
        }
    }

    private static native void native_reprocess_close(String reprocCamId);

    /*
     * closeReprocess
     */
    public static synchronized void closeReprocess(String reprocCamId) {
        // Declared synchronized on the class, and it also takes mReprocessLock. stop calls it
        // while holding both locks, which reentrancy allows. An unknown or already closed id only
        // logs.
        synchronized( getInstance().mReprocessLock ) {
            if (getInstance().mIsReprocessOpen.containsKey(reprocCamId) && getInstance().mIsReprocessOpen.get(reprocCamId)) {
                if ( DEBUG ) Log.d( TAG, "native reprocess close (cameraId=" + reprocCamId + ")" );
                native_reprocess_close(reprocCamId);
                getInstance().mIsReprocessOpen.put(reprocCamId, false);
            } else {
                if ( DEBUG ) Log.d( TAG, "Reprocess stream camera ID " + reprocCamId + ", is not valid: " + getInstance().mIsReprocessOpen.get(reprocCamId));
            }
        }
    }

    /**
     * Next input stream id. It starts at 1 and is incremented under the singleton's monitor, so
     * concurrent createInputStream calls get distinct ids.
     */
    private static int mStreamId = 1;

    public static McfInputStream createInputStream(String cameraId, int width, int height, int numBuffer, int usage,
                                                   McfInputStream.StreamType type,
                                                   McfInputStream.StreamFormat format,
                                                   McfInputStream.StreamMode mode)
                   throws IllegalArgumentException, IllegalStateException, IllegalAccessError {
        // The id is drawn before the dimension check, so a call that throws still uses one up. For
        // example, ids 1 and 3 can be issued with 2 never used.
        int streamId = -1;

        synchronized(getInstance()) {
            streamId = mStreamId++;
        }

        if (width < 1 || height < 1) {
            throw new IllegalArgumentException( "image dimensions must be valid.");
        }

        if (DEBUG)
            Log.d(TAG, "createInputStream(cameraId:" + cameraId + " dim:(" + width + "," + height + ")"
            + " bufferCount:" + numBuffer
            + " usage:" + usage
            + " type:" + type.toString()
            + " format:" + format.toString()
            + " mode:" + mode.toString());

        // Creates only the Java-side stream object. Nothing here checks initialization or start,
        // or calls native code.
        McfInputStream clsObject = new McfInputStream(streamId, cameraId, width, height, numBuffer, usage, type, format, mode);
        return clsObject;
    }

    /*
     * callback referenced by instance
     */
    private WeakReference<OnFullFrameListener> mFullFrameListener;
    /**
     * Guards the full-frame listener and handler references during setting and posting. The posted
     * runnables read mFullFrameListener later, without this lock.
     */
    private final Object mFullFrameListenerLock = new Object();

    /*
     * callback referenced by handler.
     */
    private WeakReference<Handler> mFullFrameListenerHandler;
    /**
     * Holds a strong reference to a handler this class created for a caller who passed none. That
     * keeps the handler alive even though mFullFrameListenerHandler refers to it only weakly.
     */
    private Handler mFullFrameOwnHandler;


    /**
      * Interface definition of a callback to be invoked for incoming
      * events for full frame events from MCF.
      */
    public interface OnFullFrameListener {
        /**
         * Called when MCF has detected an event that requires
         * an update of metadata in order for capture request
         * that it will request MCF will process.
         *
         * @param reprocessCamId   camera ID
         * @param priority  support priority
         * @param reprocessTarget   reprocess target
         * @param reprocessType   reprocess type
         * @param instance   identifier of instance
         * @param result     metadata to guide further captured images
         *                   in order to obtain best resulting image.
         * @param meta       MCF metadata
         */
        void onReprocessRequest(
            @NonNull String reprocessCamId,
            int priority,
            @NonNull ReprocessTarget reprocessTarget,
            @NonNull ReprocessType reprocessType,
            @NonNull McfInstanceIdentifier instance,
            @NonNull TotalCaptureResult result,
            @NonNull McfMetadata meta);

        /**
         * Called when MCF has been provided with sufficient data
         * to perform processing on images at a full resolution
         * frame rate.
         *
         * @param cameraId   camera ID
         * @param instance   identifier of instance
         * @param rate       frame rate requested
         * @param meta       metadata of pending requests
         */
        void onFullFrameRequest(
            @NonNull String  cameraId,
            @NonNull McfInstanceIdentifier instance,
            @NonNull RateControl rate,
            @NonNull McfMetadata [] meta);

        /**
         * Called when MCF has produced JPEG data.
         *
         * @param instance   identifier of instance
         * @param data       JPEG data.
         * @param type       reprocess type
         * @param result     capture result of the related request
         * @param meta       MCF metadata
         */
        void onJpegData(@NonNull McfInstanceIdentifier instance,
                @NonNull byte[] data,
                ReprocessType type,
                @NonNull TotalCaptureResult result,
                @NonNull McfMetadata meta);

        /**
         * Called when MCF has provided processing information
         * for applications to consume at the time of postview.
         *
         *
         * @param progressType    progression of resulting scene
         * @param sceneMode       current MCF scene mode
         * @param instance        instance identifier of related request
         * @param timestamp       timestamp of related request
         */
        void onProgressIndication(
                @NonNull ProgressType progressType,
                @NonNull SceneMode sceneMode,
                @NonNull McfInstanceIdentifier instance,
                long timestamp);

        /**
         * Called when MCF has provided data which can be consumed
         * by the application for making use of advanced features.
         *
         *
         * @param McfAuxData    McfAuxiliaryData
         */
        void onAuxiliaryData(@NonNull McfAuxiliaryData McfAuxData);

        /**
         * Called when MCF has provided a string which can be consumed
         * by the JmsServiceTransfer
         *
         *
         * @param instance   identifier of instance
         * @param jsonStr    JSON formatted string.
         */
        void onTransferToJMS(@NonNull McfInstanceIdentifier instance, @NonNull String jsonStr);


    }

    /**
      * Set the OnFullFrameListener.
      * @param listener is the callback that events will be sent to.
      * @param handler is handler that callbacks will be processed in.
      */
    public static void setFullFrameListener(OnFullFrameListener listener, Handler handler) {
        // Listener and a supplied handler are both held weakly. The caller must keep strong references, or
        // events are dropped with a warning once they are collected.
        synchronized( getInstance().mFullFrameListenerLock ) {
            // A null listener clears the listener, the handler and the own handler. After that,
            // native full-frame events are dropped with a warning.
            if (listener != null) {

                Looper looper;
                // Without a handler, the calling thread's looper is used. A thread without a
                // looper gets IllegalArgumentException, and the stored references stay unchanged.
                if (handler != null) {
                    looper = handler.getLooper();
                } else {
                    looper = Looper.myLooper();
                }

                if (looper == null) {
                    throw new IllegalArgumentException("handler is null but the current thread is not a looper");
                }

                Handler currentHandler = null;

                if (null != getInstance().mFullFrameListenerHandler) {
                    currentHandler = getInstance().mFullFrameListenerHandler.get();
                }

                // The stored handler is replaced only when none is alive or its looper differs.
                // For example, registering again with a different handler on the same looper keeps
                // the old handler and own-handler references, and changes only the listener.
                if (null == currentHandler || currentHandler.getLooper() != looper) {
                    Handler created = (handler == null) ? new Handler(looper) : null;
                    getInstance().mFullFrameOwnHandler = created;
                    getInstance().mFullFrameListenerHandler = new WeakReference<>(handler != null ? handler : created);
                }
                getInstance().mFullFrameListener = new WeakReference<>(listener);
            } else {
                getInstance().mFullFrameListener = null;
                getInstance().mFullFrameListenerHandler = null;
                getInstance().mFullFrameOwnHandler = null;
            }
        }
    }

    /*
     * callback used by native code
     */
    private static void postFullFrameEventFromNative(
            int what,
            int arg1,
            int arg2,
            int arg3,
            int arg4,
            int arg5,
            int arg6,
            long argl1,
            Object obj1,
            Object obj2,
            Object obj3,
            Object obj4,
            Object[] objArr1) {

        if (VERBOSE) Log.v(TAG, "postFullFrameEventFromNative: what=" + what + " arg1=" + arg1
            + " arg2=" + arg2 + " arg3=" + arg3 + " arg4=" + arg4 + " arg5=" + arg5 + " arg6=" + arg6 + " argl1=" + argl1
            + " obj1=" + obj1 + " obj2=" + obj2 + " obj3=" + obj3 + " obj4=" + obj4  + " objArr1=" + objArr1 );

        // Native code calls this with a callback id in what, plus int, long and object slots whose
        // meaning depends on what. The handler is resolved under the listener lock and the event
        // is posted to it. The listener is read only when the runnable runs, so a listener set or
        // cleared in between decides who gets the event.
        synchronized( getInstance().mFullFrameListenerLock ) {
            if (null != getInstance().mFullFrameListenerHandler) {

                Handler handler = getInstance().mFullFrameListenerHandler.get();

                if (null == handler) {
                    /*
                     * The handler may already have been garbage collected.
                     */
                    Log.w(TAG, "Missing handler for full frame request callback");
                    return;
                }

                // Slots for this branch: arg2 is the target, arg3 the type, arg6 the priority,
                // obj1 the instance id, obj2 the capture result, obj3 the metadata and obj4 the
                // camera id.
                if (what == REPROCESS_REQUEST_FULL_FRAME_CALLBACK) {
                    final int arg2final = arg2;
                    final int arg3final = arg3;
                    final int arg6final = arg6;
                    final Object obj1final = obj1;
                    final Object obj2final = obj2;
                    final Object obj3final = obj3;
                    final Object obj4final = obj4;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null == getInstance().mFullFrameListener) {
                                Log.w(TAG, "Missing listener WeakReference for full frame event.");
                            } else {
                                OnFullFrameListener listener = getInstance().mFullFrameListener.get();

                                // This check happens at run time, not at post time. A request for
                                // a camera whose reprocess stream was closed or never opened is
                                // dropped silently: a missing map entry gives null, and
                                // Boolean.TRUE.equals(null) is false.
                                boolean isReprocessOpen = false;
                                synchronized( getInstance().mReprocessLock ) {
                                    isReprocessOpen = Boolean.TRUE.equals(getInstance().mIsReprocessOpen.get((String) obj4final));
                                }

                                if (null != listener && isReprocessOpen) {
                                    // Unknown native codes become INVALID for both target and
                                    // type, with an error logged, instead of throwing.
                                    ReprocessTarget reprocessTarget = ReprocessTarget.toEnumVal(arg2final);
                                    ReprocessType reprocessType = ReprocessType.toEnumVal(arg3final);
                                    final int priority = arg6final;

                                    // Any Exception from the listener, including a failed cast of
                                    // an object slot, is caught and logged. It does not escape
                                    // onto the handler's looper.
                                    try {

                                        if (DEBUG)
                                        {
                                            Log.d(TAG, String.format("postFullFrameEventFromNative: onReprocessRequest(cameraId=%s instance=%s priority=%d ReprocessTarget=%s ReprocessType=%s TotalCaptureResult=%s McfMetadata=%s)",
                                                    (String) obj4final, (McfInstanceIdentifier) obj1final, priority, reprocessTarget, reprocessType, obj2final, obj3final));
                                        }

                                        listener.onReprocessRequest(
                                            (String) obj4final,
                                            priority,
                                            reprocessTarget,
                                            reprocessType,
                                            (McfInstanceIdentifier) obj1final,
                                            (TotalCaptureResult) obj2final,
                                            (McfMetadata) obj3final);

                                    } catch (Exception e) {
                                        Log.e(TAG, "postFullFrameEventFromNative: " + e);
                                    }
                                }
                            }
                        }
                    });
                } else if (what == FULL_FRAME_REQUEST_FULL_FRAME_CALLBACK) {
                    // Slots for this branch: arg2 is the rate control, obj1 the instance id, obj2
                    // the camera id and objArr1 the pending metadata array. The casts happen
                    // inside the try, so a wrong type is logged.
                    final int arg2final = arg2;
                    final int arg4final = arg4;
                    final Object obj1final = obj1;
                    final Object obj2final = obj2;
                    final Object[] objArr1final = objArr1;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null == getInstance().mFullFrameListener) {
                                Log.w(TAG, "Missing listener WeakReference for full frame event.");
                                return;
                            }
                            OnFullFrameListener listener = getInstance().mFullFrameListener.get();

                            if (null != listener) {
                                RateControl rateControl = RateControl.toEnumVal(arg2final);
                                InstanceType.toEnumVal(arg4final);

                                try {

                                    if (DEBUG)
                                    {
                                        Log.d(TAG, String.format("postFullFrameEventFromNative: onFullFrameRequest(cameraId=%s instance=%s RateControl=%s McfMetadata=%s)",
                                            (String) obj2final, (McfInstanceIdentifier) obj1final, rateControl, objArr1final ));
                                    }

                                    listener.onFullFrameRequest(
                                        (String) obj2final,
                                        (McfInstanceIdentifier) obj1final,
                                        rateControl,
                                        (McfMetadata []) objArr1final);

                                } catch (Exception e) {
                                    Log.e(TAG, "postFullFrameEventFromNative: " + e);
                                }
                            }
                        }
                    });
                } else if (what == PROGRESS_INDICATION_FULL_FRAME_CALLBACK) {
                    // Slots for this branch: arg2 holds the progress bits, arg3 the scene bits,
                    // obj1 the instance id and argl1 the timestamp. See ProgressType and SceneMode
                    // for how the bit values map.
                    final int arg2final = arg2;
                    final int arg3final = arg3;
                    final int arg5final = arg5;
                    final long argl1final = argl1;
                    final Object obj1final = obj1;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null == getInstance().mFullFrameListener) {
                                Log.w(TAG, "Missing listener WeakReference for full frame event.");
                                return;
                            }
                            OnFullFrameListener listener = getInstance().mFullFrameListener.get();

                            if (null != listener) {
                                ProgressType progressType = ProgressType.toEnumVal(arg2final);
                                SceneMode sceneMode = SceneMode.toEnumVal(arg3final);
                                InstanceType.toEnumVal(arg5final);

                                try {
                                    if (DEBUG) {
                                        Log.d(TAG, String.format("postFullFrameEventFromNative: onProgressIndication(instance=%s ProgressType=%s SceneMode=%s timestamp=%d)",
                                            (McfInstanceIdentifier) obj1final, progressType, sceneMode, argl1final));
                                    }

                                    listener.onProgressIndication(
                                       progressType,
                                       sceneMode,
                                       (McfInstanceIdentifier) obj1final,
                                       argl1final);

                                } catch (Exception e) {
                                    Log.e(TAG, "postFullFrameEventFromNative: " + e);
                                }
                            }
                        }
                    });
                } else if (what == AUXILIARY_DATA_FULL_FRAME_CALLBACK) {
                    // Only obj1 is used. It is cast to the auxiliary data type inside the try, so
                    // a wrong type is logged rather than thrown.
                    final Object obj1final = obj1;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null == getInstance().mFullFrameListener) {
                                Log.w(TAG, "Missing listener WeakReference for full frame event.");
                                return;
                            }
                            OnFullFrameListener listener = getInstance().mFullFrameListener.get();
                            if (null != listener) {
                                try {
                                    if (DEBUG) {
                                        Log.d(TAG, String.format("postFullFrameEventFromNative:onAuxiliaryData(McfAuxiliaryData=" + obj1final));
                                    }
                                    listener.onAuxiliaryData(
                                       (McfAuxiliaryData) obj1final);

                                } catch (Exception e) {
                                    Log.e(TAG, "postFullFrameEventFromNative: " + e);
                                }
                            }
                        }
                    });
                } else if (what == JPEG_FULL_FRAME_CALLBACK) {
                    final int arg1final = arg1;
                    final Object obj1final = obj1;
                    final Object obj2final = obj2;
                    final Object obj3final = obj3;
                    final Object obj4final = obj4;

                    // Unlike the other branches, the type conversion and the casts of obj1 and
                    // obj2 run here on the calling thread before posting, so a wrong object type
                    // throws out of this method. arg1 carries the type, obj3 the capture result
                    // and obj4 the metadata.
                    ReprocessType reprocessType = ReprocessType.toEnumVal(arg1final);
                    McfInstanceIdentifier instanceID = (McfInstanceIdentifier) obj1final;
                    byte[] data = (byte[]) obj2final;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null == getInstance().mFullFrameListener) {
                                Log.w(TAG, "Missing listener WeakReference for full frame event.");
                            } else {
                                OnFullFrameListener listener = getInstance().mFullFrameListener.get();

                                if (null != listener) {
                                    try {

                                        if (DEBUG) {
                                            Log.d(TAG, "postFullFrameEventFromNative: onJpegData(McfAuxiliaryData");
                                        }

                                        listener.onJpegData(
                                           instanceID,
                                           data,
                                           reprocessType,
                                           (TotalCaptureResult) obj3final,
                                           (McfMetadata) obj4final);

                                    } catch (Exception e) {
                                        Log.e(TAG, "postFullFrameEventFromNative: " + e);
                                    }
                                }
                            }
                        }
                    });
                } else if (what == TRANSFER_TO_JMS_FULL_FRAME_CALLBACK){
                    // Slots for this branch: obj1 is the instance id and obj2 the JSON string.
                    // Both casts happen inside the try on the handler thread.
                    final Object obj1final = obj1;
                    final Object obj2final = obj2;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null == getInstance().mFullFrameListener) {
                                Log.w(TAG, "Missing listener WeakReference for full frame event.");
                                return;
                            }
                            OnFullFrameListener listener = getInstance().mFullFrameListener.get();
                            if(listener != null){
                                try{
                                    if(DEBUG){
                                        Log.d(TAG, String.format("postFullFrameEventFromNative: onTransferToJMS(instance=%s)", (McfInstanceIdentifier)obj1final));
                                    }

                                    listener.onTransferToJMS(
                                        (McfInstanceIdentifier)obj1final,
                                        (String)obj2final);
                                }catch(Exception e){
                                    Log.e(TAG, "postFullFrameEventFromNative: " + e);
                                }
                            }
                        }
                    });
                } else {
                    // An unknown id posts nothing. The handler is left untouched and the listener
                    // is never read.
                    Log.e(TAG, "Unknown callback identifier.");
                    return;
                }

            } else {
               Log.w(TAG, "Missing listener handler WeakReference for full frame event.");
            }
        }
    }

    private static synchronized native void native_set_events(String params);

    /*
     * Sends event configuration to MCF; ignored while not started.
     *
     * @param McfParameters
     */
    public static synchronized void setEvents( McfParameters params ){
        // Ignored while the library is not started; in that case consumeJson is never called.
        // Otherwise the JSON from params goes straight to native code under the class monitor.
        if ( isStarted() ) {
            native_set_events(params.consumeJson());
        }
    }

    /**
     * The native methods declared static synchronized share the Mcf class monitor with stop,
     * isStarted, setEvents and closeReprocess. They therefore run one at a time with those methods
     * and with each other.
     */
    private static native synchronized void native_configureSystemCameraCalibration(byte[] calibration,
                                                                                   String calibrationType,
                                                                                   boolean calibIsBinary);

    private static native synchronized void native_init(String platformName, byte[] configuration, byte[] vfbXml);

    private static native synchronized void native_construct(
            Object mcfJniSelfWrRef, String packageName, int targetSdk, Object context )
            throws IllegalStateException;

    private static native synchronized void native_start(
        String id,
        CameraCharacteristics cameraCharacteristics,
        String sensorNamePostfix,
        boolean hasAuxCameraFlash,
        String appName);

    /**
     * Not synchronized, so sensor readings never wait behind the class monitor held by stop or by
     * the other native calls.
     */
    private static native void native_sensor_event(
        int num,
        long timestamp,
        float[] vec);

    private static native synchronized void native_stop();

    /**
     * Returns an int[] or String[] according to the type code. It is public, but getCapabilities
     * adds the initialization check and the null-id check on top of it.
     */
    public static native synchronized Object native_get_capabilities(
        String id,
        int key,
        int type);

    private static native synchronized void native_deinit();

    private static native synchronized void native_close();

    /*
     * Value types of native capability queries.
     */
    private enum CapTypes {
        /**
         * The ordinal of each constant is the type code sent to native_get_capabilities, so
         * INT_ARRAY is 0 and STRING_ARRAY is 2. Reordering the constants changes the codes.
         */
        INT_ARRAY,
        DOUBLE_ARRAY,
        STRING_ARRAY
    }
    /*
     * Hold objects that allow static data accesses
     */
    public static class CapKey<T> {
        /**
         * Binds a native capability tag to the Java array type that getCapabilities must return
         * for it. The type decides both the native type code and the unchecked cast.
         */
        private final Class<T> mType;
        private int mTag;

        public CapKey( int tag, Class<T> clazz ) {
            mType = clazz;
            mTag = tag;
        }
        public int getTag() {
            return mTag;
        }
        @Override
        public final int hashCode() {
            return mTag;
        }

        @Override
        public final boolean equals( Object o ) {
            // Equality and hashing use only the tag, so two keys with the same tag but different
            // types are equal. hashCode is compared first as a quick reject, and o.hashCode runs
            // before the instanceof test.
            if (this == o) return true;

            if (o == null ||
                hashCode() != o.hashCode() ||
                !(o instanceof CapKey)) return false;

            CapKey<?> lhs = (CapKey<?>) o;

            return mTag == lhs.mTag;
        }

        public final Class<T> getType() {
            return mType;
        }
    }

    public static final int CAP_MODE_OFF = 0x0;
    public static final int CAP_MODE_ON = 0x1;
    public static final int CAP_MODE_AUTO = 0x2;

    /**
     * Each CapKey tag is the ordinal of one of these constants, so the order here is the numbering
     * native code sees. For example, BARCODE_MODES is 0 and HDR_MODES is 5, and inserting a
     * constant shifts every later tag.
     */
    public enum CapTags {
        BARCODE_MODES,
        BARCODE_SUPPORTED_CODES,
        BARCODE_DEFAULT_CODES,
        BARCODE_MIN_EXEC_INTERVAL,
        BARCODE_MAX_EXEC_INTERVAL,
        HDR_MODES,
        BEAUTIFICATION_MODES,
        SELECTIVE_COLOR_MODES,
        TEMPORAL_NR_MODES,
        SPATIAL_NR_MODES,
        DUALCAM_FUSION_MODES,
        FLASH_MODES,
        FLASH_EYE_MODES,
        BEST_SHOT_MODES,
        MCF_TEST_BLUR_MODES,
        ACTION_SHOT_VIDEO,
        REALTIME_BOKEH_MODES,
        SEGMENTATION_MODES,
        BEAUTIFICATION_LIMIT_FPS_NEED,
        BEAUTIFICATION_MAX_FPS,
        REALTIME_BOKEH_MAX_FPS,
        REALTIME_BOKEH_RESOLUTION,
        REALTIME_BOKEH_PIXEL_CAPABILITY,
        DUALCAM_DEPTH_RENDER_MODES,
        DUALCAM_DEPTH_RENDER_MIN_HW_REV,
        DUALCAM_DEPTH_RENDER_MIN_CALIBRATION_VER,
        DUALCAM_DEPTH_RENDER_RECOMMENDED_CALIBRATION_VER,
        DUALCAM_DEPTH_RENDER_CURRENT_CALIBRATION_VER,
        DUALCAM_DUALSTREAM_DEPTH_RENDER_RAM_SIZE,
        DUALCAM_DUALSTREAM_DEPTH_REPROC_FIX_REQUIRED,
        REALTIME_BOKEH_MAX_LEVELS,
        REALTIME_BOKEH_DEF_LEVEL,
        REALTIME_BOKEH_OPERATE_MODE,
        SELECTIVE_COLOR_MAX_FPS,
        UBIFOCUS_MODES,
        DEVICE_MOTION_MODES,
        MCF_BEST_SHOT_VIDEO_MODES,
        SUBJECT_MOTION_MODES,
        MCF_SF_BOKEH_MODES,
        MCF_SF_BOKEH_MAX_LEVELS,
        MCF_SF_BOKEH_MIN_LEVELS,
        SUPER_RESOLUTION_ENABLE,
        MLRN_TRAINING,
        MLRN_GROUND_TRUTHS,
        REALTIME_CHROMA_MODES,
        BS_DEPTH_EFFECT_MODES,
        HDR_BEAUTY_SUPPORTED,
        ML_MODEL_INCEPTION,
        ML_MODEL_SSDMOBILENET,
        ML_MODEL_HANDSSSD,
        BOKEH_BEAUTY_SUPPORTED,
        AUTO_CAPTURE_SMILE_MODES,
        COMPOSITION_MODES,
        ML_MODEL_GESTURE_MV1,
        AUTO_CAPTURE_GESTURE_MODES,
        RLT_RELIGHTING,
        RLT_RELIGHTING_LIGHT_TYPES,
        RLT_RELIGHTING_MAX_FPS,
        RLT_RELIGHTING_PIXEL_CAPABILITY,
        RLT_RELIGHTING_DEFAULT_TYPE,
        SUPERNIGHT_MODES,
        AI_SCENE_DETECT_MODES,
        LOW_LIGHT_MODE_NEED_EDGE_NR_APPLIED,
        SUPER_RESOLUTION_MODE_NEED_EDGE_NR_APPLIED,
        WATERMARK_MODES,
        IMAGE_REFINER_MODES,
        FOCUS_PASSIVE_FOCUSED_GRANTED
    }

    /*
     * HDR
     */
    public static final CapKey<int[]> AVAILABLE_HDR_MODES =
                new CapKey<>( CapTags.HDR_MODES.ordinal(), int[].class );

    /*
     * Barcode
     */
    public static final CapKey<int[]> AVAILABLE_BARCODE_MODES =
                new CapKey<>( CapTags.BARCODE_MODES.ordinal(), int[].class );

    /*
     * flash modes
     */
    public static final CapKey<int[]> AVAILABLE_FLASH_MODES =
                new CapKey<>( CapTags.FLASH_MODES.ordinal(), int[].class );

    /*
     * Realtime bokeh modes
     */
    public static final CapKey<int[]> AVAILABLE_REALTIME_BOKEH_MODES =
                new CapKey<>( CapTags.REALTIME_BOKEH_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_SEGMENTATION_MODES =
            new CapKey<>( CapTags.SEGMENTATION_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_REALTIME_CHROMA_MODES =
            new CapKey<>( CapTags.REALTIME_CHROMA_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> REALTIME_BOKEH_MAX_FPS =
            new CapKey<>( CapTags.REALTIME_BOKEH_MAX_FPS.ordinal(), int[].class );

    public static final CapKey<int[]> REALTIME_BOKEH_RESOLUTION =
            new CapKey<>( CapTags.REALTIME_BOKEH_RESOLUTION.ordinal(), int[].class );

    public static final CapKey<int[]> REALTIME_BOKEH_PIXEL_CAPABILITY =
            new CapKey<>( CapTags.REALTIME_BOKEH_PIXEL_CAPABILITY.ordinal(), int[].class );

    public static final CapKey<int[]> REALTIME_BOKEH_MAX_LEVELS =
            new CapKey<>( CapTags.REALTIME_BOKEH_MAX_LEVELS.ordinal(), int[].class );

    public static final CapKey<int[]> REALTIME_BOKEH_DEF_LEVEL =
            new CapKey<>( CapTags.REALTIME_BOKEH_DEF_LEVEL.ordinal(), int[].class );

    public static final CapKey<int[]> REALTIME_BOKEH_OPERATE_MODE =
            new CapKey<>( CapTags.REALTIME_BOKEH_OPERATE_MODE.ordinal(), int[].class );


    /*
     * Beautification
     */
    public static final CapKey<int[]> AVAILABLE_BEAUTIFICATION_MODES =
            new CapKey<>( CapTags.BEAUTIFICATION_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_BOKEH_BEAUTY_SUPPORTED =
            new CapKey<>( CapTags.BOKEH_BEAUTY_SUPPORTED.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_HDR_BEAUTY_SUPPORTED =
            new CapKey<>( CapTags.HDR_BEAUTY_SUPPORTED.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_BEAUTIFICATION_LIMIT_FPS_NEED =
            new CapKey<>( CapTags.BEAUTIFICATION_LIMIT_FPS_NEED.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_BEAUTIFICATION_MAX_FPS =
            new CapKey<>( CapTags.BEAUTIFICATION_MAX_FPS.ordinal(), int[].class );

    /*
     * Selective Color
     */
    public static final CapKey<int[]> AVAILABLE_SELECTIVE_COLOR_MODES =
            new CapKey<>( CapTags.SELECTIVE_COLOR_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_SELECTIVE_COLOR_MAX_FPS =
            new CapKey<>( CapTags.SELECTIVE_COLOR_MAX_FPS.ordinal(), int[].class );


    /*
     * Test Blur mode
     */
    public static final CapKey<int[]> AVAILABLE_MCF_TEST_BLUR_MODES =
            new CapKey<>( CapTags.MCF_TEST_BLUR_MODES.ordinal(), int[].class );

    /**
     * Named for motion detection, but it queries the DEVICE_MOTION_MODES tag.
     */
    public static final CapKey<int[]> AVAILABLE_MOTION_DETECTION_MODES =
            new CapKey<>( CapTags.DEVICE_MOTION_MODES.ordinal(), int[].class );
    /*
     * Best shot video
     */
    public static final CapKey<int[]> AVAILABLE_MCF_BEST_SHOT_VIDEO_MODES =
                new CapKey<>( CapTags.MCF_BEST_SHOT_VIDEO_MODES.ordinal(), int[].class );

    /*
     * Dualcam fusion modes
     */
    public static final CapKey<int[]> AVAILABLE_DUALCAM_FUSION_MODES =
                new CapKey<>( CapTags.DUALCAM_FUSION_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_DUALCAM_DEPTH_RENDER_MIN_HW_REV =
                new CapKey<>( CapTags.DUALCAM_DEPTH_RENDER_MIN_HW_REV.ordinal(), int[].class );

        public static final CapKey<int[]> AVAILABLE_DUALCAM_DEPTH_RENDER_MIN_CALIBRATION_VER =
                    new CapKey<>( CapTags.DUALCAM_DEPTH_RENDER_MIN_CALIBRATION_VER.ordinal(), int[].class );

        public static final CapKey<int[]> AVAILABLE_DUALCAM_DEPTH_RENDER_RECOMMENDED_CALIBRATION_VER =
                    new CapKey<>( CapTags.DUALCAM_DEPTH_RENDER_RECOMMENDED_CALIBRATION_VER.ordinal(), int[].class );

        public static final CapKey<int[]> AVAILABLE_DUALCAM_DEPTH_RENDER_CURRENT_CALIBRATION_VER =
                    new CapKey<>( CapTags.DUALCAM_DEPTH_RENDER_CURRENT_CALIBRATION_VER.ordinal(), int[].class );

        public static final CapKey<int[]> AVAILABLE_DUALCAM_DUALSTREAM_DEPTH_RENDER_RAM_SIZE =
                    new CapKey<>( CapTags.DUALCAM_DUALSTREAM_DEPTH_RENDER_RAM_SIZE.ordinal(), int[].class );

        public static final CapKey<int[]> DUALCAM_DUALSTREAM_DEPTH_REPROC_FIX_REQUIRED =
                    new CapKey<>( CapTags.DUALCAM_DUALSTREAM_DEPTH_REPROC_FIX_REQUIRED.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_DUALCAM_DEPTH_RENDER_MODES =
            new CapKey<>( CapTags.DUALCAM_DEPTH_RENDER_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_MCF_SF_BOKEH_MODES =
            new CapKey<>( CapTags.MCF_SF_BOKEH_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> MCF_SF_BOKEH_MAX_LEVELS =
            new CapKey<>( CapTags.MCF_SF_BOKEH_MAX_LEVELS.ordinal(), int[].class );

    public static final CapKey<int[]> MCF_SF_BOKEH_MIN_LEVELS =
            new CapKey<>( CapTags.MCF_SF_BOKEH_MIN_LEVELS.ordinal(), int[].class );


    public static final CapKey<int[]> AVAILABLE_SUPER_RESOLUTION_ENABLE =
            new CapKey<>( CapTags.SUPER_RESOLUTION_ENABLE.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_MLRN_TRAINING = new CapKey<>( CapTags.MLRN_TRAINING.ordinal(), int[].class );

    /**
     * Keys typed String[] are routed by getCapabilities to the STRING_ARRAY type code; all other
     * keys here are int[].
     */
    public static final CapKey<String[]> AVAILABLE_MLRN_GROUND_TRUTHS = new CapKey<>( CapTags.MLRN_GROUND_TRUTHS.ordinal(), String[].class );

    public static final CapKey<int[]> AVAILABLE_ML_MODEL_INCEPTION = new CapKey<>( CapTags.ML_MODEL_INCEPTION.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_ML_MODEL_SSDMOBILENET = new CapKey<>( CapTags.ML_MODEL_SSDMOBILENET.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_ML_MODEL_HANDSSSD = new CapKey<>( CapTags.ML_MODEL_HANDSSSD.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_AUTO_CAPTURE_SMILE_MODES = new CapKey<>( CapTags.AUTO_CAPTURE_SMILE_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_AUTO_CAPTURE_GESTURE_MODES = new CapKey<>( CapTags.AUTO_CAPTURE_GESTURE_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> FOCUS_PASSIVE_FOCUSED_GRANTED = new CapKey<>( CapTags.FOCUS_PASSIVE_FOCUSED_GRANTED.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_COMPOSITION_MODES = new CapKey<>( CapTags.COMPOSITION_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_UBIFOCUS_MODES = new CapKey<>( CapTags.UBIFOCUS_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_ML_MODEL_GESTURE_MV1 = new CapKey<>( CapTags.ML_MODEL_GESTURE_MV1.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_RELIGHTING_MODES = new CapKey<>( CapTags.RLT_RELIGHTING.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_RELIGHTING_MAX_FPS = new CapKey<>( CapTags.RLT_RELIGHTING_MAX_FPS.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_RELIGHTING_PIXEL_CAPABILITY = new CapKey<>( CapTags.RLT_RELIGHTING_PIXEL_CAPABILITY.ordinal(), int[].class );

    public static final CapKey<String[]> AVAILABLE_RELIGHTING_LIGHT_TYPES = new CapKey<>( CapTags.RLT_RELIGHTING_LIGHT_TYPES.ordinal(), String[].class );

    public static final CapKey<String[]> AVAILABLE_RELIGHTING_DEFAULT_TYPE = new CapKey<>( CapTags.RLT_RELIGHTING_DEFAULT_TYPE.ordinal(), String[].class );

    public static final CapKey<int[]> AVAILABLE_SUPERNIGHT_MODES = new CapKey<>( CapTags.SUPERNIGHT_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_AI_SCENE_DETECT_MODES = new CapKey<>( CapTags.AI_SCENE_DETECT_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> LOW_LIGHT_MODE_NEED_EDGE_NR_APPLIED = new CapKey<>( CapTags.LOW_LIGHT_MODE_NEED_EDGE_NR_APPLIED.ordinal(), int[].class );

    public static final CapKey<int[]> SUPER_RESOLUTION_MODE_NEED_EDGE_NR_APPLIED = new CapKey<>( CapTags.SUPER_RESOLUTION_MODE_NEED_EDGE_NR_APPLIED.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_WATERMARK_MODES = new CapKey<>( CapTags.WATERMARK_MODES.ordinal(), int[].class );

    public static final CapKey<int[]> AVAILABLE_IMAGE_REFINER_MODES = new CapKey<>( CapTags.IMAGE_REFINER_MODES.ordinal(), int[].class );


    public static final int CAP_SUPER_RESOLUTION_ENABLE = 0x0;

    public static final int CAP_MIN_HW_REV_SUPPORT_DEPTH = 0x0;
    public static final int CAP_MIN_CALIBRATION_VER_SUPPORT_DEPTH = 0x0;
    public static final int CAP_RAM_SIZE_SUPPORT_DUALSTREAMING_DEPTH = 0x0;
    public static final int CAP_RECOMMENDED_CALIBRATION_VER_SUPPORT_DEPTH = 0x0;
    public static final int CAP_CURRENT_CALIBRATION_VER_SUPPORT_DEPTH = 0x0;

    /**
     * Dispatches on the key's declared Java type. int[] and String[] keys query native code with
     * the matching type code, and the result is cast unchecked to T. A null camera id returns null
     * without a native call, and any other key type throws UnsupportedOperationException. For
     * example, AVAILABLE_HDR_MODES sends tag 5 with type 0.
     */
    public static <T> T getCapabilities( String id,
                                         CapKey<T> key )
        throws IllegalStateException {

        // Only initialization is required, so capabilities can be read before start.
        if ( ! getInstance().isInitialized() )
        {
            throw new IllegalStateException(
                "Must be initialized prior to querying capabilities." );
        }

        if ( key.getType() == int[].class )
        {
            if( null == id )
            {
                return null;
            }
            return (T) native_get_capabilities(
                        id, key.getTag(),
                        CapTypes.INT_ARRAY.ordinal() );
        }

        if ( key.getType() == String[].class )
        {
            if( null == id )
            {
                return null;
            }
            return (T) native_get_capabilities(
                        id, key.getTag(),
                        CapTypes.STRING_ARRAY.ordinal() );
        }

        throw new UnsupportedOperationException(
            "Unsupported type for key " + key.getTag() );
    }

    /*
     * callback referenced by instance
     */
    private WeakReference<OnControlListener> mControlListener;
    private WeakReference<OnNotifyListener> mNotifyListener;
    private final Object mControlListenerLock = new Object();
    private final Object mControlLock = new Object();
    private final Object mNotifyListenerLock = new Object();
    private final Object mNotifyLock = new Object();

    /*
     * callback referenced by handler.
     */
    private WeakReference<Handler> mControlListenerHandler;
    private WeakReference<Handler> mNotifyListenerHandler;
    /**
     * These play the same role as mFullFrameOwnHandler: each is a strong reference to a handler
     * created by the matching setter when the caller passed none.
     */
    private Handler mControlOwnHandler;
    private Handler mNotifyOwnHandler;

    /**
      * Camera operating mode.
      */
    public enum CameraMode {
        NORMAL_MODE,
        DUAL_MODE,
        DEPTH_DUAL_MODE;

        /**
         * The returned values equal the ordinals, 0 to 2. The default branch only logs and returns
         * 0.
         */
        public static int toInt( CameraMode type ) {
            int ret = 0;
            switch ( type )
            {
            case NORMAL_MODE: ret = 0; break;
            case DUAL_MODE: ret = 1; break;
            case DEPTH_DUAL_MODE: ret = 2; break;
            default: Log.e( TAG, "Unknown CameraMode input : " + type ); break;
            }
            return ret;
        }
    }

    /*
     * Camera sensor type.
     */
    public enum CameraType {
        COLOR,
        COLOR_RAW,
        MONO,
        MONO_RAW;

        /**
         * The returned values equal the ordinals, 0 to 3. The default branch only logs and returns
         * 0.
         */
        public static int toInt( CameraType type ) {
            int ret = 0;
            switch ( type )
            {
            case COLOR: ret = 0; break;
            case COLOR_RAW: ret = 1; break;
            case MONO: ret = 2; break;
            case MONO_RAW: ret = 3; break;
            default: Log.e( TAG, "Unknown CameraType input : " + type ); break;
            }
            return ret;
        }
    }

    /*
     * Frame rate control requested by MCF.
     */
    public enum RateControl {
        INVALID,
        DEFAULT,
        NO_SKIP,
        SKIP_1,
        SKIP_2,
        SKIP_3,
        SMART;

        /**
         * Native code counts from DEFAULT, so each known value is one less than the ordinal: 0
         * gives DEFAULT and 5 gives SMART. Any other input, such as 6 or −1, gives INVALID with an
         * error logged.
         */
        private static RateControl toEnumVal( int val ) {
            RateControl ret = INVALID;
            switch ( val )
            {
            case 0: ret = DEFAULT; break;
            case 1: ret = NO_SKIP; break;
            case 2: ret = SKIP_1; break;
            case 3: ret = SKIP_2; break;
            case 4: ret = SKIP_3; break;
            case 5: ret = SMART; break;
            default: Log.e( TAG, "Unknown RateControl input : " + val ); break;
            }
            return ret;
        }
    }

    public enum Priority {
        NORMAL,
        URGENT,
        BACKGROUND;

        /**
         * Unknown values fall back to NORMAL with an error logged. Reprocess requests pass
         * priority to the listener as a raw int, without this mapping.
         */
        private static Priority toEnumVal( int val ) {
            Priority ret = NORMAL;
            switch ( val )
            {
            case 0: ret = NORMAL; break;
            case 1: ret = URGENT; break;
            case 2: ret = BACKGROUND; break;
            default: Log.e( TAG, "Unknown Priority input : " + val ); break;
            }
            return ret;
        }
    }

    public enum InstanceType {
        UNUSED,
        DEFAULT,
        NORMAL,
        HDR,
        FLASH,
        LOW_LIGHT_FRAME_STACK,
        FAST_EXPOSURE,
        BEST_SHOT,
        FAMILY_PORTRAIT,
        FUSION,
        FUSION_FRAME_STACK,
        BURST_ENHANCED,
        RAW,
        AUTO_VIDEO,
        SMART_CAPTURE,
        DEPTH_RENDER,
        FLASH_REC,
        ENHANCE_NORMAL,
        NORMAL_ONDEMAND,
        UBIFOCUS,
        SUPER_RESOLUTION,
        SF_BOKEH,
        DISPLAY_FLASH,
        ZSL_DEPTH_RENDER,
        FUSION_PSCS,
        AUTO_CAPTURE,
        SLSI_SR,
        SUPER_NIGHT,
        SF_DEPTH,
        TEST_BLUR,
        BLINK_AVOIDANCE;

        /**
         * −1 maps to UNUSED, and n from 0 to 29 maps to the constant with ordinal n + 1; for
         * example, 2 gives HDR. Anything else logs an error and gives DEFAULT.
         */
        public static InstanceType toEnumVal( int val ) {
            InstanceType ret = DEFAULT;
            switch ( val )
            {
            case -1: ret = UNUSED; break;
            case 0: ret = DEFAULT; break;
            case 1: ret = NORMAL; break;
            case 2: ret = HDR; break;
            case 3: ret = FLASH; break;
            case 4: ret = LOW_LIGHT_FRAME_STACK; break;
            case 5: ret = FAST_EXPOSURE; break;
            case 6: ret = BEST_SHOT; break;
            case 7: ret = FAMILY_PORTRAIT; break;
            case 8: ret = FUSION; break;
            case 9: ret = FUSION_FRAME_STACK; break;
            case 10: ret = BURST_ENHANCED; break;
            case 11: ret = RAW; break;
            case 12: ret = AUTO_VIDEO; break;
            case 13: ret = SMART_CAPTURE; break;
            case 14: ret = DEPTH_RENDER; break;
            case 15: ret = FLASH_REC; break;
            case 16: ret = ENHANCE_NORMAL; break;
            case 17: ret = NORMAL_ONDEMAND; break;
            case 18: ret = UBIFOCUS; break;
            case 19: ret = SUPER_RESOLUTION; break;
            case 20: ret = SF_BOKEH; break;
            case 21: ret = DISPLAY_FLASH; break;
            case 22: ret = ZSL_DEPTH_RENDER; break;
            case 23: ret = FUSION_PSCS; break;
            case 24: ret = AUTO_CAPTURE; break;
            case 25: ret = SLSI_SR; break;
            case 26: ret = SUPER_NIGHT; break;
            case 27: ret = SF_DEPTH; break;
            case 28: ret = TEST_BLUR; break;
            case 29: ret = BLINK_AVOIDANCE; break;
            default: Log.e( TAG, "Unknown InstanceType input : " + val ); break;
            }
            return ret;
        }
    }

    /*
     * Scene modes reported by native code as bit values.
     */
    public enum SceneMode {
        DEFAULT,
        NORMAL,
        HDR,
        FLASH,
        LOW_LIGHT,
        FUSION,
        FUSION_LOW_LIGHT,
        DEPTH_RENDER,
        UBIFOCUS,
        SUPER_RESOLUTION,
        FAST_NORMAL,
        SF_BOKEH,
        RELIGHTING,
        SUPER_NIGHT,
        TEST_BLUR,
        // Chosen by the app (SceneModeManager), never reported by native code.
        SUPER_PORTRAIT,
        HDR_BOKEH,
        HDR_PLUS,
        HAL_FRAME_STACK,
        HDR_ADVANCED;

        /**
         * Four constants count as HDR. Only HDR itself can come from native code; the other three
         * are among the app-chosen values.
         */
        public boolean isHdr() {
            return this == HDR || this == HDR_BOKEH || this == HDR_PLUS || this == HDR_ADVANCED;
        }

        public boolean isFlash() {
            return this == FLASH;
        }

        /**
         * Several codes share a constant: 32 and 8192 both give FUSION_LOW_LIGHT, 64 and 4096 give
         * DEPTH_RENDER, and 4 and 2048 give FLASH. NORMAL comes from 1. Unlisted values, such as
         * 16384 or combined bits like 3, give DEFAULT with an error.
         */
        private static SceneMode toEnumVal( int val ) {
            SceneMode ret = DEFAULT;
            switch ( val )
            {
            case 0: ret = DEFAULT; break;
            case 1: ret = NORMAL; break;
            case 2: ret = HDR; break;
            case 4: ret = FLASH; break;
            case 8: ret = LOW_LIGHT; break;
            case 16: ret = FUSION; break;
            case 32:
            case 8192: ret = FUSION_LOW_LIGHT; break;
            case 64:
            case 4096: ret = DEPTH_RENDER; break;
            case 128: ret = FAST_NORMAL; break;
            case 256: ret = UBIFOCUS; break;
            case 512: ret = SUPER_RESOLUTION; break;
            case 1024: ret = SF_BOKEH; break;
            case 2048: ret = FLASH; break;
            case 32768: ret = RELIGHTING; break;
            case 65536: ret = SUPER_NIGHT; break;
            case 131072: ret = TEST_BLUR; break;
            default: Log.e( TAG, "Unknown SceneMode input : " + val ); break;
            }
            return ret;
        }
    }

    /*
     * Slot of a saved image among the images of one job: NONE for a single image, else the
     * job's 0-based slot plus one.
     */
    public enum ShotSlot {
        NONE,
        PRIMARY,
        ALTERNATE
    }

    /*
     * Progress states reported by native code as bit values.
     */
    public enum ProgressType {
        INVALID,
        SEQ_STARTED,
        SEQ_STOPPED,
        STATE_MACHINE_STARTED,
        STATE_MACHINE_STOPPED,
        FRAME_COLLECTION_STARTED,
        FRAME_COLLECTION_STOPPED,
        REPROCESS_STARTED,
        REPROCESS_STOPPED,
        ALGORITHM_STARTED,
        ALGORITHM_STOPPED,
        STATE_MACHINE_FAILURE,
        FRAME_COLLECTION_FAILURE,
        REPROCESS_FAILURE,
        ALGORITHM_FAILURE,
        CANCELLED,
        STATE_MACHINE_BG_STARTED,
        STATE_MACHINE_BG_TRANSFER_APP;

        /**
         * Codes follow bit order, not declaration order: ALGORITHM_STARTED is 64, while
         * REPROCESS_STARTED, declared earlier, is 4096. 0 gives INVALID silently. Unlisted values,
         * including combined bits such as 3, also give INVALID but log an error.
         */
        private static ProgressType toEnumVal( int val ) {
            ProgressType ret = INVALID;
            switch ( val )
            {
            case 0: ret = INVALID; break;
            case 1: ret = SEQ_STARTED; break;
            case 2: ret = SEQ_STOPPED; break;
            case 4: ret = STATE_MACHINE_STARTED; break;
            case 8: ret = STATE_MACHINE_STOPPED; break;
            case 16: ret = FRAME_COLLECTION_STARTED; break;
            case 32: ret = FRAME_COLLECTION_STOPPED; break;
            case 64: ret = ALGORITHM_STARTED; break;
            case 128: ret = ALGORITHM_STOPPED; break;
            case 256: ret = STATE_MACHINE_FAILURE; break;
            case 512: ret = FRAME_COLLECTION_FAILURE; break;
            case 1024: ret = ALGORITHM_FAILURE; break;
            case 2048: ret = CANCELLED; break;
            case 4096: ret = REPROCESS_STARTED; break;
            case 8192: ret = REPROCESS_STOPPED; break;
            case 16384: ret = REPROCESS_FAILURE; break;
            case 32768: ret = STATE_MACHINE_BG_STARTED; break;
            case 65536: ret = STATE_MACHINE_BG_TRANSFER_APP; break;
            default: Log.e( TAG, "Unknown ProgressType input : " + val ); break;
            }
            return ret;
        }
    }

    public enum ReprocessType {
        INVALID,
        DEFAULT,
        HDR,
        TOP_0,
        TOP_1,
        TOP_2,
        TOP_3,
        TOP_COMP_0,
        BG_SERVICE_0,
        BG_SERVICE_1,
        BG_SERVICE_2,
        BG_SERVICE_3;

        /**
         * The native value is the ordinal minus one: 0 gives DEFAULT, 1 gives HDR and 10 gives
         * BG_SERVICE_3. Other values give INVALID with an error.
         */
        private static ReprocessType toEnumVal( int val ) {
            ReprocessType ret = INVALID;
            switch ( val )
            {
            case 0: ret = DEFAULT; break;
            case 1: ret = HDR; break;
            case 2: ret = TOP_0; break;
            case 3: ret = TOP_1; break;
            case 4: ret = TOP_2; break;
            case 5: ret = TOP_3; break;
            case 6: ret = TOP_COMP_0; break;
            case 7: ret = BG_SERVICE_0; break;
            case 8: ret = BG_SERVICE_1; break;
            case 9: ret = BG_SERVICE_2; break;
            case 10: ret = BG_SERVICE_3; break;
            default: Log.e( TAG, "Unknown ReprocessType input : " + val ); break;
            }
            return ret;
        }
    }

    public enum ReprocessTarget {
        INVALID,
        APPLICATION,
        MCF;

        /**
         * 0 gives APPLICATION and 1 gives MCF. Any other value gives INVALID with an error logged.
         */
        private static ReprocessTarget toEnumVal( int val ) {
            ReprocessTarget ret = INVALID;
            switch ( val )
            {
            case 0: ret = APPLICATION; break;
            case 1: ret = MCF; break;
            default: Log.e( TAG, "Unknown ReprocessTarget input : " + val ); break;
            }
            return ret;
        }
    }

    /**
      * Interface definition of a callback to be invoked for incoming
      * requests for configuration updates from MCF.
      */
    public interface OnControlListener {
        /**
         * Used to provide guidance on providing full frames
         * to full frame request interface.
         *
         * @param cameraId  camera ID
         * @param rate Frame rate control.
         * @param meta Metadata to be used when capturing.
         */
        void onFullFrameConfig(
            String cameraId,
            @NonNull RateControl rate,
            @NonNull McfMetadata meta);
    }

    /**
      * Set the OnControlListener.
      * @param listener is the callback that events will be sent to.
      * @param handler is handler that callbacks will be processed in.
      */
    public static void setControlListener(OnControlListener listener, Handler handler) {
        // Follows the same weak-reference and handler-reuse rules as setFullFrameListener, but
        // under its own lock. While no listener is set, control events are dropped with a warning.
        synchronized ( getInstance().mControlListenerLock ) {
            if (listener != null) {

                Looper looper;
                if (handler != null) {
                    looper = handler.getLooper();
                } else {
                    looper = Looper.myLooper();
                }

                if (looper == null) {
                    throw new IllegalArgumentException("handler is null but the current thread is not a looper");
                }

                Handler currentHandler = null;

                if (null != getInstance().mControlListenerHandler) {
                    currentHandler = getInstance().mControlListenerHandler.get();
                }

                if (null == currentHandler || currentHandler.getLooper() != looper) {
                    Handler created = (handler == null) ? new Handler(looper) : null;
                    getInstance().mControlOwnHandler = created;
                    getInstance().mControlListenerHandler = new WeakReference<>(handler != null ? handler : created);
                }

                getInstance().mControlListener = new WeakReference<>(listener);
            } else {
                getInstance().mControlListener = null;
                getInstance().mControlListenerHandler = null;
                getInstance().mControlOwnHandler = null;
            }
        }
    }

    /*
     * callback used by native code
     */
    private static void postControlEventFromNative(
            int what,
            int arg1,
            int arg2,
            int arg, /* Unused */
            Object obj1,
            Object obj2) {

        if ( VERBOSE ) Log.v( TAG, "postControlEventFromNative: what=" + what + " arg1=" + arg1
            + " arg2=" + arg2 + " arg3=" + arg + " obj1=" + obj1 + " obj2=" + obj2 );

        // Only FULL_FRAME_CONFIG (1) is handled. arg1 carries the rate control, obj1 the metadata
        // and obj2 the camera id, while arg2 and the fourth int are only logged. A missing handler
        // drops the event before anything is posted.
        synchronized( getInstance().mControlListenerLock )
        {
            if (null == getInstance().mControlListenerHandler) {
                Log.w(TAG, "Missing listener handler WeakReference for control event.");
                return;
            }

            Handler handler = getInstance().mControlListenerHandler.get();

            if (null == handler) {
                /*
                 * The handler may already have been garbage collected.
                 */
                Log.w(TAG, "Missing handler for control event callbacks.");
                return;
            }

            if (what == FULL_FRAME_CONFIG_CONTROL_CALLBACK) {
                final int arg1final = arg1;
                final Object obj1final = obj1;
                final Object obj2final = obj2;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null == getInstance().mControlListener) {
                            Log.w(TAG, "Missing listener WeakReference for control event.");
                        } else {
                            OnControlListener listener = getInstance().mControlListener.get();

                            if (null != listener) {
                                // The rate is converted on the handler thread, so an unknown code
                                // reaches the listener as INVALID. The casts of obj1 and obj2 run
                                // inside the try.
                                RateControl rateControl = RateControl.toEnumVal(arg1final);

                                try {

                                    if ( DEBUG ) Log.d( TAG, "postControlEventFromNative: onFullFrameConfig(CameraId="
                                        + (String) obj2final + ", RateControl=" + rateControl + ", McfMetadata=" + obj1final + ")");

                                    listener.onFullFrameConfig(
                                        (String) obj2final,
                                        rateControl,
                                        (McfMetadata) obj1final);

                                } catch (Exception e) {
                                    Log.e(TAG, "postControlEventFromNative: " + e);
                                }
                            }
                        }
                    }
                });
            } else {
                Log.e(TAG, "Unknown callback identifier.");
                return;
            }
        }
    }

    /**
      * Interface definition of a callback to be invoked for incoming
      * notifications from MCF.
      */
    public interface OnNotifyListener {
        /**
         * Called when MCF reports a scene mode.
         *
         * @param mode  scene mode
         */
        void onSceneMode( @NonNull SceneMode mode );

        /**
         * Called when MCF reports scene properties.
         *
         * @param param MCF scene properties
         */
        void onSceneProperties( @NonNull McfSceneProp param );

        /**
         * Called when MCF has provided data that can be used by
         * applications to make use of information beyond image data.
         *
         * @param data  auxiliary data
         */
        void onAuxiliaryData( @NonNull McfAuxiliaryData data );

        /**
         * Callback in case Best Shot Video is okay to start.
         *
         */
        void onBestShotVideoTrigger(@NonNull McfBestShotVideo  bestShotTrigger);

        /**
         * Callback in case Real Time Depth Effects requires an update.
         *
         */
        void onRealTimeDepthStatus(@NonNull McfRtDepthStatus rtDepthStatus);

        void onModelResults(@NonNull McfCallbackModelResults results);
        void onModelLoadComplete(@NonNull McfCallbackModelLoadComplete results);
        void onAutoCapture(@NonNull McfCallbackAutoCapture causeForCapture);
        void onAIScene(@NonNull McfCallbackAIScene predictionResult);
    }

    /*
     * callback used by native code
     */
    private static void postNotifyEventFromNative(
            int what,
            int arg1,
            int arg2, /* Unused */
            int arg,  /* Unused */
            Object obj1,
            Object obj2) {

        if ( VERBOSE ) Log.v( TAG, "postNotifyEventFromNative: what=" + what + " arg1=" + arg1
            + " arg2=" + arg2 + " arg3=" + arg + " obj1=" + obj1 + " obj2=" + obj2 );

        // Handles four notify ids. Scene mode comes in arg1, and scene properties or auxiliary
        // data come in obj1. For a generic callback, obj1 holds a callback object whose type
        // selects one of six listener methods, or a log line for UNDEFINED.
        synchronized( getInstance().mNotifyListenerLock )
        {
            if (null == getInstance().mNotifyListenerHandler) {
                Log.w(TAG, "Missing listener handler WeakReference for notify event.");
                return;
            }

            Handler handler = getInstance().mNotifyListenerHandler.get();

            if (null == handler) {
                /*
                 * The handler may already have been garbage collected.
                 */
                Log.w(TAG, "Missing handler for notify event callbacks.");
                return;
            }

            if (what == SCENE_MODE_NOTIFY_CALLBACK) {
                final int arg1final = arg1;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null == getInstance().mNotifyListener) {
                            Log.w(TAG, "Missing listener WeakReference for notify event.");
                        } else {
                            OnNotifyListener listener = getInstance().mNotifyListener.get();

                            if (null != listener) {
                                // The raw bit value is converted on the handler thread, and this
                                // branch logs only at VERBOSE level.
                                SceneMode scene = SceneMode.toEnumVal(arg1final);

                                try {

                                    if ( VERBOSE ) Log.v( TAG, "postNotifyEventFromNative: onSceneMode(SceneMode=" + scene + ")");

                                    listener.onSceneMode(scene);

                                } catch (Exception e) {
                                    Log.e(TAG, "postNotifyEventFromNative: " + e);
                                }
                            }
                        }
                    }
                });
            } else if (what == SCENE_PROPERTIES_NOTIFY_CALLBACK) {
                final Object obj1final = obj1;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null == getInstance().mNotifyListener) {
                            Log.w(TAG, "Missing listener WeakReference for notify event.");
                        } else {
                            OnNotifyListener listener = getInstance().mNotifyListener.get();

                            if (null != listener) {

                                try {

                                    if ( VERBOSE ) Log.v( TAG, "postNotifyEventFromNative: onSceneProperties(McfSceneProp=" + obj1final + ")");

                                    listener.onSceneProperties(
                                        (McfSceneProp) obj1final);

                                } catch (Exception e) {
                                    Log.e(TAG, "postNotifyEventFromNative: " + e);
                                }
                            }
                        }
                    }
                });
            } else if (what == AUXILIARY_DATA_NOTIFY_CALLBACK) {

                final Object obj1final = obj1;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null == getInstance().mNotifyListener) {
                            Log.w(TAG, "Missing listener WeakReference for notify event.");
                        } else {
                            OnNotifyListener listener = getInstance().mNotifyListener.get();

                            if (null != listener) {

                                try {

                                    if ( DEBUG ) Log.d( TAG, "postNotifyEventFromNative: onAuxiliaryData(McfAuxiliaryData="
                                    + obj1final + ")");

                                    listener.onAuxiliaryData(
                                            (McfAuxiliaryData) obj1final);

                                } catch (Exception e) {
                                    Log.e(TAG, "postNotifyEventFromNative: " + e);
                                }
                            }
                        }
                    }
                });
            }
            else if (what == CALLBACK) {

                final Object obj1final = obj1;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null == getInstance().mNotifyListener) {
                            Log.w(TAG, "Missing listener WeakReference for notify event.");
                        } else {
                            OnNotifyListener listener = getInstance().mNotifyListener.get();

                            if (null != listener) {

                                // The cast, the JSON read and getCallbackType run outside any try.
                                // Only the listener calls below are wrapped, so an exception from
                                // these steps reaches the handler's looper.
                                McfCallback callback = (McfCallback) obj1final;

                                String json = callback.get(McfCallback.JSON);
                                McfCallback.CallbackType type = callback.getCallbackType();

                                switch (type)
                                {

                                    case BEST_SHOT_VIDEO_TRIGGER:
                                     McfBestShotVideo bestShotVideo =
                                      (McfBestShotVideo) callback.getCallbackObject (type);

                                      try {
                                        if (DEBUG)
                                        Log.d(TAG, "postNotifyEventFromNative: onBestShotVideoTrigger(): " + json);
                                        listener.onBestShotVideoTrigger (bestShotVideo);
                                      } catch (Exception e) {
                                        Log.e(TAG, "postNotifyEventFromNative: onBestShotVideoTrigger: " + e );

                                      }
                                     break;

                                    case MODEL_RESULTS:
                                            McfCallbackModelResults results =
                                                    (McfCallbackModelResults)callback.getCallbackObject (type);
                                            try {
                                                if (DEBUG)
                                                    Log.d(TAG, "postNotifyEventFromNative: onModelResults(): " + json);
                                                listener.onModelResults (results);
                                            } catch (Exception e) {
                                                Log.e(TAG, "postNotifyEventFromNative: onModelResults: " + e);
                                            }
                                            break;
                                    case MODEL_LOAD_COMPLETE:
                                            McfCallbackModelLoadComplete modelLoaded =
                                                    (McfCallbackModelLoadComplete)callback.getCallbackObject (type);
                                            try {
                                                if (DEBUG)
                                                    Log.d(TAG, "postNotifyEventFromNative: onModelLoadComplete(): " + json);
                                                listener.onModelLoadComplete (modelLoaded);
                                            } catch (Exception e) {
                                                Log.e(TAG, "postNotifyEventFromNative: onModelLoadComplete: " + e);
                                            }
                                            break;

                                    case AUTO_CAPTURE:
                                            McfCallbackAutoCapture autoCapture =
                                                    (McfCallbackAutoCapture)callback.getCallbackObject (type);
                                            try {
                                                if (DEBUG)
                                                    Log.d(TAG, "postNotifyEventFromNative: onAutoCapture(): " + json);
                                                listener.onAutoCapture (autoCapture);
                                            } catch (Exception e) {
                                                Log.e(TAG, "postNotifyEventFromNative: onAutoCapture: " + e);
                                            }
                                            break;

                                    case AI_SCENE:
                                            McfCallbackAIScene aiScene =
                                                    (McfCallbackAIScene)callback.getCallbackObject (type);
                                            try {
                                                if (DEBUG)
                                                    Log.d(TAG, "postNotifyEventFromNative: onAIScene(): " + json);
                                                listener.onAIScene (aiScene);
                                            } catch (Exception e) {
                                                Log.e(TAG, "postNotifyEventFromNative: onAIScene: " + e);
                                            }
                                            break;

                                    case REAL_TIME_DEPTH_STATUS:
                                      McfRtDepthStatus rtDepthStatus =
                                        (McfRtDepthStatus)callback.getCallbackObject (type);

                                      try {
                                        if (DEBUG)
                                          Log.d(TAG, "postNotifyEventFromNative: onRealTimeDepthStatus(): " + json);
                                        listener.onRealTimeDepthStatus(rtDepthStatus);
                                      } catch (Exception e) {
                                        Log.e(TAG, "postNotifyEventFromNative: onRealTimeDepthStatus: " + e);
                                      }
                                      break;
                                    case UNDEFINED:
                                        Log.e(TAG, "postNotifyEventFromNative: undefined: " + json);
                                        break;
                                }
                            }
                        }
                    }
                });
            }
            else {
                Log.e(TAG, "Unknown callback identifier.");
                return;
            }
        }
    }

    /**
      * Set the OnNotifyListener.
      * @param listener is the callback that events will be sent to.
      * @param handler is handler that callbacks will be processed in.
      */
    public static void setNotifyListener(OnNotifyListener listener, Handler handler) {
        // Follows the same rules as the full-frame and control setters, under the notify lock. The
        // handler chosen here receives every notify id posted by postNotifyEventFromNative.
        synchronized ( getInstance().mNotifyListenerLock ) {
            if (listener != null) {

                Looper looper;
                if (handler != null) {
                    looper = handler.getLooper();
                } else {
                    looper = Looper.myLooper();
                }

                if (looper == null) {
                    throw new IllegalArgumentException("handler is null but the current thread is not a looper");
                }

                Handler currentHandler = null;

                if (null != getInstance().mNotifyListenerHandler) {
                    currentHandler = getInstance().mNotifyListenerHandler.get();
                }

                if (null == currentHandler || currentHandler.getLooper() != looper) {
                    Handler created = (handler == null) ? new Handler(looper) : null;
                    getInstance().mNotifyOwnHandler = created;
                    getInstance().mNotifyListenerHandler = new WeakReference<>(handler != null ? handler : created);
                }

                getInstance().mNotifyListener = new WeakReference<>(listener);
            } else {
                getInstance().mNotifyListener = null;
                getInstance().mNotifyListenerHandler = null;
                getInstance().mNotifyOwnHandler = null;
            }
        }
    }

    /**
     * Three calibration keys taken from the custom key helper. sendSystemCalibrationData reads
     * them in this order.
     */
    private static CameraCharacteristics.Key<byte[]> OTP_CALIB_BLOB = McfCustomKeyHelper.SYSTEM_CAMERA_CALIBRATION_KEY;
    private static CameraCharacteristics.Key<byte[]> OTP_ARCSOFT_CALIB_BLOB = McfCustomKeyHelper.SYSTEM_ARCSOFT_DUAL_CALIBRATION_KEY;
    private static CameraCharacteristics.Key<byte[]> OTP_BLACKSESAME_CALIB_BLOB = McfCustomKeyHelper.SYSTEM_BLACKSESAME_DUAL_CALIBRATION_KEY;
    /**
     * Set by init. The calibration sender and the configuration-path getter both read it, so init
     * must have run before either is called.
     */
    private static String platformName;

    /**
     * Picks one calibration blob and pushes it to native code. A non-empty blob under the second
     * key replaces the first key's blob. The third key is read only if the first key gave null.
     * For example, a 100-byte first blob with an empty second one keeps the first blob and uses
     * the text path.
     */
    public static void sendSystemCalibrationData(CameraCharacteristics cc) throws IllegalStateException {
        if ( DEBUG ) Log.d(TAG, "Send system camera calibration");
        byte[] calibrationVals = null;
        int cntBsCalibrationVals = 0;
        int cntArcsoftVals = 0;

        if (!getInstance().mIsInitialized) {
            throw new IllegalStateException("Must be initialized prior to starting.");
        }
        if (!getInstance().mIsStarted) {
            throw new IllegalStateException("Mcf not started.");
        }

        try {
            // A key the device does not define can make get throw IllegalArgumentException. That
            // exception is swallowed, and the blob stays null.
            calibrationVals = cc.get(OTP_CALIB_BLOB);
        } catch (IllegalArgumentException e) {
        }

        try {
            byte[] arcsoftVals = cc.get(OTP_ARCSOFT_CALIB_BLOB);
            if (arcsoftVals != null && arcsoftVals.length > 0) {
                cntArcsoftVals++;
                calibrationVals = arcsoftVals;
            }
        } catch (IllegalArgumentException e) {
        }

        if (calibrationVals == null) {
            try {
                byte[] bsVals = cc.get(OTP_BLACKSESAME_CALIB_BLOB);
                if (bsVals != null && bsVals.length > 0) {
                    cntBsCalibrationVals++;
                    calibrationVals = bsVals;
                }
            } catch (IllegalArgumentException e) {
            }
        }

        // An absent or empty result only logs a warning, so start still completes without
        // calibration.
        if (calibrationVals == null || calibrationVals.length == 0) {
            Log.w(TAG, "OTP calibration is empty.");
            return;
        }

        // Blobs from the second or third key are sent raw, with the type string binaryCalib and
        // the binary flag set. A blob from the first key is parsed to text by one of three parsers
        // chosen by platform-name substrings. That text is sent as UTF-8 bytes and also as the
        // type argument, with the binary flag clear.
        if (cntBsCalibrationVals > 0 || cntArcsoftVals > 0) {
            native_configureSystemCameraCalibration(calibrationVals, "binaryCalib", true);
        } else {
            String calibString = "";
            if (platformName.toLowerCase(Locale.ENGLISH).contains("payton")
                    || platformName.toLowerCase(Locale.ENGLISH).contains("ali")) {
                McfCamSystemCalibrationData calibrationData =
                        McfCamSystemCalibrationData.createFromBytesBlobType1(calibrationVals);
                calibString = calibrationData.toString().concat(calibrationData.toStringBlobType1());
            } else if (platformName.toLowerCase(Locale.ENGLISH).contains("evert")
                    || platformName.toLowerCase(Locale.ENGLISH).contains("beckham")) {
                McfCamSystemCalibrationData calibrationData =
                        McfCamSystemCalibrationData.createFromBytesBlobWarpDewarp(calibrationVals);
                calibString = calibrationData.toString().concat(calibrationData.toStringBlobWarpDewarp());
            } else {
                McfCamSystemCalibrationData calibrationData =
                        McfCamSystemCalibrationData.createFromBytes(calibrationVals);
                calibString = calibrationData.toString();
            }
            Log.d(TAG, "OTP calibration data: \n" + calibString);
            byte[] calibBytes = calibString.getBytes(Charset.forName("UTF-8"));
            native_configureSystemCameraCalibration(calibBytes, calibString, false);
        }
    }

    /**
     * Copies three fixed asset files into the app's private files directory, overwriting existing
     * copies, through one 32 KiB buffer. It returns their paths joined by semicolons, such as
     * <files>/bokeh_still_normal.cfg;<files>/bokeh_still_night.cfg;<files>/bokeh_still_macro.cfg.
     * A missing asset or write error throws IOException and stops the remaining copies; files
     * copied before it stay.
     */
    private static String _copyBlackSesameConfigFiles(Context context) throws IOException {

        File filesDir = context.getFilesDir();
        StringBuilder sb = new StringBuilder();

        List<String> fileNameList = new ArrayList<>( Arrays.asList(
            "bokeh_still_normal.cfg",
            "bokeh_still_night.cfg",
            "bokeh_still_macro.cfg"));

        byte[] buffer = new byte[32*1024];

        for (String fileName : fileNameList) {
            File outFile = new File(filesDir, fileName);
            // try-with-resources closes both streams even when reading or writing throws partway
            // through a file.
            try (OutputStream to = new FileOutputStream(outFile);
                 InputStream from = context.getAssets().open(fileName)) {
                int bytesRead;
                while((bytesRead = from.read(buffer)) > 0) {
                    to.write(buffer, 0, bytesRead);
                }
                to.flush();
            }

            sb.append(outFile.getPath()+";");
        }

        String outStr = "";
        if ( sb.length() > 0 ) {
            // lastIndexOf finds the separator appended after the last path, so cutting there
            // removes only that trailing semicolon.
            outStr = sb.substring(0, sb.lastIndexOf(";"));
        }
        if ( DEBUG ) Log.d( TAG, "BS Bokeh Configuration Path: " + outStr );

        return outStr;
    }

    /**
     * Returns the copied paths only for the same platform substring that init used to copy them,
     * and an empty string otherwise. Before init, platformName is null and this call throws
     * NullPointerException.
     */
    public static String getBlackSesameConfigPath() {
        if (platformName.toLowerCase(Locale.ENGLISH).contains("deen")) {
            return bsBokehConfigPath;
        } else {
            return "";
        }
    }

    /**
     * Remosaic init.
     *
     * @param width image width
     * @param height image height
     */
    public static void remosaic_init(int width, int height) {
        // Pass-through with no Java-side check of initialization or start. The remosaic calls do
        // not read or change the lifecycle flags.
        native_remosaic_init(width, height);
    }

    /**
     * Remosaic process parameter set.
     *
     * @param gainmapQs gainmap quantizer steps
     * @param intensityLevel mosaic intensity level
     * @param lensShadingK lens shading model k
     * @param maxDynamicRange maximum dynamic range
     * @param manualCal manual calibration value
     * @param LSMType lens shading model type
     */
    public static void remosaic_process_param_set(float gainmapQs, float intensityLevel,
                                                  float lensShadingK, float maxDynamicRange,
                                                  float manualCal, int LSMType) {
        native_remosaic_process_param_set(gainmapQs, intensityLevel, lensShadingK,
                maxDynamicRange, manualCal, LSMType);
    }

    /**
     * Sends a gain map generate request to remosaic.
     *
     * @param gainmap gain map data
     */
    public static void remosaic_gainmap_gen(byte[] gainmap) {
        native_remosaic_gainmap_gen(gainmap);
    }

    /**
     * Remosaic process request
     *
     * @param buf raw image buffer
     */
    public static void remosaic_process(ByteBuffer buf, byte[] exifInfo, int width, int height) {
        native_remosaic_process(buf, exifInfo, width, height);
    }

    /**
     * Remosaic deinit and release resources
     *
     */
    public static void remosaic_deinit() {
        native_remosaic_deinit();
    }

    /**
     * All remosaic natives are static synchronized, so they wait on the same class monitor as stop
     * and the other synchronized natives.
     */
    private static native synchronized void native_remosaic_init(int width, int height);
    private static native synchronized void native_remosaic_deinit();
    private static native synchronized void native_remosaic_process(ByteBuffer inputBuff, byte[] inputArray, int width, int height);
    private static native synchronized void native_remosaic_gainmap_gen(byte[] remosaicXMLData);
    private static native synchronized void native_remosaic_process_param_set(float gainmapQs, float intensityLevel,
            float lensShadingK, float maxDynamicRange, float manualCal,
            int LSMType);

    /**
     * Passes both bitmaps to native code as plain Objects and returns its boolean unchanged. There
     * is no lifecycle check before the call.
     */
    public static boolean addWatermarkToBitmap(Bitmap bmContent, Bitmap wmarkBitmap, int count, boolean hasCLI) {
        return native_watermark_add(bmContent, wmarkBitmap, count, hasCLI);
    }

    private static native synchronized boolean native_watermark_add(Object bmContent, Object wmarkBitmap, int count, boolean hasCLI);
}
