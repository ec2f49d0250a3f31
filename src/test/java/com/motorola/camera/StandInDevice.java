package com.motorola.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.ImageDecoder;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.KeyEvent;
import android.view.Surface;

import androidx.core.content.FileProvider;

import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraInit;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.mcf.ShadowMcf;
import com.motorola.camera.provider.photos.PhotosFiltersManagerTest;
import com.motorola.camera.saving.FakeMediaStore;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;
import com.motorola.camera2.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraMetadata;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNativeImageDecoder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * The device the start runs on under Robolectric: what the system of a phone gives the app (the
 * app's system feature, granted permissions, the battery state, its shared storage, a back camera
 * "0", a front camera "1" and the back mono, ultra-wide and macro cameras "2", "3" and "4" on
 * Robolectric's camera service with the characteristics the app reads, what video needs, a
 * gyroscope, the GL surface of the window; on request the 360 Moto Mod and the other apps that the
 * camera's modes hand to), and the shadows that stand in where Robolectric lacks a part of it.
 * With the EGL driver stand-in (com.google.android.gles_jni.EGLImpl of the tests) the app's
 * renderer runs on its GL thread; nothing is drawn, as there is no GPU.
 */
public final class StandInDevice {
    /** The system feature that Camera.onCreate requires of the device. */
    public static final String CAMERA_FEATURE = "com.motorola.camera2";
    /** The HAL's formats that StreamConfigurationMapBuilder takes: BLOB is JPEG. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    /** IMPLEMENTATION_DEFINED: preview surfaces (ImageFormat.PRIVATE). */
    private static final int HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED = 0x22;
    private static final int HAL_PIXEL_FORMAT_YCBCR_420_888 = 0x23;
    /** The package of the phone's gallery app. */
    public static final String GALLERY = "com.android.gallery3d";

    /** Whether the camera fails its still captures: see failStills. */
    private static volatile boolean sStillsFail;

    private StandInDevice() {
    }

    /** Makes the camera fail each still capture (an error on the frame, no image), or not. */
    public static void failStills(boolean fail) {
        sStillsFail = fail;
    }

    /**
     * Robolectric 4.18.1 binds ShadowCameraCharacteristics to CameraCharacteristics, but the key
     * lists (getAvailableCaptureRequestKeys, which SettingsManager reads) go through
     * ShadowCameraMetadata and fail on that shadow with a ClassCastException. This shadow is a
     * ShadowCameraMetadata, so the lists come from Robolectric's own key scan.
     */
    @Implements(CameraCharacteristics.class)
    public static class ShadowKeyListCharacteristics extends ShadowCameraMetadata {
    }

    /**
     * Robolectric's GLES20 shadow (names of textures, shaders, programs and framebuffers), plus the
     * buffer names the renderer asks for and glGetString, which answers an empty string: the
     * stand-in GL has no vendor, version or extensions.
     */
    @Implements(GLES20.class)
    public static class ShadowStandInGles20 extends ShadowGLES20 {
        private static int sBufferCount;

        @Implementation
        protected static synchronized void glGenBuffers(int n, int[] buffers, int offset) {
            for (int i = 0; i < n; i++) {
                buffers[offset + i] = ++sBufferCount;
            }
        }

        @Implementation
        protected static String glGetString(int name) {
            return "";
        }
    }

    /**
     * GLSurfaceView's EGL helper with a GL for the stand-in EGL: Robolectric loads
     * javax.microedition.khronos.opengles.GL inside its sandbox but EGLContext outside it, so the
     * framework's createGL (EGLContext.getGL()) fails on a loader constraint. This GL is both the
     * sandbox's GL and GL10 (what the GL thread casts it to); it answers zero, false or null.
     */
    @Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
    public static class ShadowStandInEglHelper {
        @Implementation
        protected GL createGL() {
            return (GL) Proxy.newProxyInstance(StandInDevice.class.getClassLoader(),
                    new Class<?>[] {GL.class, GL10.class}, (proxy, method, args) -> {
                        Class<?> type = method.getReturnType();
                        return type == boolean.class ? false : type == int.class ? 0 : null;
                    });
        }
    }

    /**
     * The camera's capture session with the first frame of a repeating request: Robolectric's
     * session accepts the request and never reports a frame, so the app would wait for its preview
     * forever. This one reports the first frame's start and its result (focus, exposure and white
     * balance settled, the request's modes) on the request's handler; the frame has no image.
     * A still capture's frame (and each frame of a repeating burst) also leaves an image on the
     * ImageReaders among its targets.
     * A device gives a frame an exposure after its request at the earliest: long after the app's
     * state machine has finished the step that sent the request (and has told its listeners, which
     * read what the step set up for the frame, such as the shot's capture record). So each frame
     * here comes once the state machine has finished its current step, never within it.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl",
            isInAndroidSdk = false)
    public static class ShadowFirstFrameCaptureSession extends ShadowCameraCaptureSessionImpl {
        /** The last repeating request, whose frames previewFrame gives. */
        private static volatile CaptureRequest sRepeating;
        /** The requests the camera was given one capture each, in their order. */
        public static final List<CaptureRequest> sCaptures = new CopyOnWriteArrayList<>();
        /** The sessions whose repeating burst runs: see nextRounds. */
        private static final Set<ShadowFirstFrameCaptureSession> sBursts =
                ConcurrentHashMap.newKeySet();
        /** A device's sensor timestamps never repeat, not even across the tests of a process. */
        private static final AtomicLong sFrames = new AtomicLong();
        @RealObject private CameraCaptureSession mSession;
        private final AtomicLong mFrameNumber = new AtomicLong();
        private int mSequence;
        private Handler mStateMachine;
        /** The running repeating burst's round, and whether one is on its way. */
        private volatile Runnable mBurstRound;
        private final AtomicBoolean mRoundPending = new AtomicBoolean();

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler) {
            sRepeating = request;
            stopBurst();
            if (callback != null) {
                afterStep(() -> {
                    long frameNumber = mFrameNumber.incrementAndGet();
                    long timestamp = SystemClock.elapsedRealtimeNanos() + sFrames.incrementAndGet();
                    TotalCaptureResult result = result(request, frameNumber, timestamp,
                            CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
                    handler.post(() -> {
                        callback.onCaptureStarted(mSession, request, timestamp, frameNumber);
                        callback.onCaptureCompleted(mSession, request, result);
                    });
                });
            }
            return 1;
        }

        /**
         * A still capture: the frame's start and result as for the preview, and for each target
         * that is an ImageReader's surface an image, queued on the reader as the camera queues a
         * frame (the image's data is a small JPEG, see ShadowJpegImage).
         */
        @Implementation
        @Override
        protected int capture(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler) {
            sCaptures.add(request);
            int sequence = ++mSequence;
            afterStep(() -> frame(request, callback, handler, sequence, true));
            return sequence;
        }

        /**
         * A repeating burst (the app's burst while the shutter is held): the camera repeats it until
         * it is stopped, each frame as a capture's. Its first round comes as a capture's frame;
         * each round of StandInDevice.runUntil is a frame time, which gives the next round.
         */
        @Implementation
        protected int setRepeatingBurst(List<CaptureRequest> requests,
                CameraCaptureSession.CaptureCallback callback, Handler handler) {
            int sequence = ++mSequence;
            mBurstRound = () -> {
                for (CaptureRequest request : requests) {
                    frame(request, callback, handler, sequence, false);
                }
            };
            sBursts.add(this);
            mRoundPending.set(false);
            nextRound();
            return sequence;
        }

        /** The repeating request stops at once: the session is ready (idle) again. */
        @Implementation
        protected void stopRepeating() {
            stopBurst();
            CameraCaptureSession.StateCallback state =
                    ReflectionHelpers.getField(mSession, "mStateCallback");
            state.onReady(mSession);
        }

        @Implementation
        @Override
        protected void close() {
            stopBurst();
            super.close();
        }

        /** A frame time has passed: each running repeating burst gives its next round. */
        static void nextRounds() {
            for (ShadowFirstFrameCaptureSession session : sBursts) {
                session.nextRound();
            }
        }

        /** The burst's next round, unless the last one has not come out yet. */
        private void nextRound() {
            Runnable round = mBurstRound;
            if (round != null && mRoundPending.compareAndSet(false, true)) {
                afterStep(() -> {
                    mRoundPending.set(false);
                    if (mBurstRound == round) {
                        round.run();
                    }
                });
            }
        }

        private void stopBurst() {
            mBurstRound = null;
            sBursts.remove(this);
        }

        /** The frame comes out once the app's state machine has finished its current step. */
        private synchronized void afterStep(Runnable frame) {
            if (mStateMachine == null) {
                mStateMachine = stateMachine();
            }
            if (mStateMachine == null || !mStateMachine.post(frame)) {
                frame.run();
            }
        }

        private void frame(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler, int sequence, boolean lastOfSequence) {
            long frameNumber = mFrameNumber.incrementAndGet();
            long timestamp = SystemClock.elapsedRealtimeNanos() + sFrames.incrementAndGet();
            boolean failed = false;
            for (Surface target : request.getTargets()) {
                if (target.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
                    failed = sStillsFail;
                    if (!failed) {
                        ShadowJpegImage.sTimestamps.add(timestamp);
                        post(target);
                    }
                }
            }
            if (callback != null) {
                TotalCaptureResult result = result(request, frameNumber, timestamp,
                        CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
                CaptureFailure failure = new CaptureFailure(request, CaptureFailure.REASON_ERROR,
                        false, sequence, frameNumber, null);
                boolean fails = failed;
                handler.post(() -> {
                    callback.onCaptureStarted(mSession, request, timestamp, frameNumber);
                    if (fails) {
                        callback.onCaptureFailed(mSession, request, failure);
                    } else {
                        callback.onCaptureCompleted(mSession, request, result);
                    }
                    if (lastOfSequence) {
                        callback.onCaptureSequenceCompleted(mSession, sequence, frameNumber);
                    }
                });
            }
        }

        /**
         * A frame's result: the request's modes, the lens's focal length, with focus, exposure and
         * white balance settled.
         */
        private TotalCaptureResult result(CaptureRequest request, long frameNumber,
                long timestamp, int afState) {
            float[] focalLengths;
            try {
                focalLengths = RuntimeEnvironment.getApplication()
                        .getSystemService(CameraManager.class)
                        .getCameraCharacteristics(mSession.getDevice().getId())
                        .get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            } catch (CameraAccessException e) {
                throw new IllegalStateException(e);
            }
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                    .set(CaptureResult.LENS_FOCAL_LENGTH, focalLengths[0])
                    .set(CaptureResult.CONTROL_AF_MODE, request.get(CaptureRequest.CONTROL_AF_MODE))
                    .set(CaptureResult.CONTROL_AE_MODE, request.get(CaptureRequest.CONTROL_AE_MODE))
                    .set(CaptureResult.CONTROL_AF_STATE, afState)
                    .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                    .set(CaptureResult.LENS_STATE, CaptureResult.LENS_STATE_STATIONARY)
                    .build();
            ReflectionHelpers.setField(result, "mRequest", request);
            ReflectionHelpers.setField(result, "mFrameNumber", frameNumber);
            return result;
        }
    }

    /**
     * The image a camera frame leaves on an ImageReader: Robolectric's image of the reader, with
     * the frame's sensor timestamp (so that the app can pair it with the capture's result) and the
     * planes of its format: on a YUV_420_888 reader the camera's three, a grey Y plane and the
     * chroma planes interleaved as the camera lays them out (V and U one byte apart, each with a
     * pixel stride of 2); on any other reader one plane holding a small valid JPEG, as a JPEG
     * reader's image has.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowJpegImage extends ShadowImageReader.ShadowSurfaceImage {
        static final Queue<Long> sTimestamps = new ConcurrentLinkedQueue<>();
        private static byte[] sJpeg;
        @RealObject private Image mImage;

        @Override
        public void setTimeStamp(long count) {
            Long timestamp = sTimestamps.poll();
            super.setTimeStamp(timestamp != null ? timestamp : count);
        }

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage)
                throws ClassNotFoundException {
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane",
                    false, mImage.getClass().getClassLoader());
            if (format != ImageFormat.YUV_420_888) {
                return planes(plane, new int[] {0}, new int[] {0}, ByteBuffer.wrap(jpeg()));
            }
            int width = mImage.getWidth();
            int height = mImage.getHeight();
            byte[] luma = new byte[width * height];
            byte[] chroma = new byte[width * height / 2];
            Arrays.fill(luma, (byte) 0x80);
            Arrays.fill(chroma, (byte) 0x80);
            return planes(plane, new int[] {width, width, width}, new int[] {1, 2, 2},
                    ByteBuffer.wrap(luma), ByteBuffer.wrap(chroma, 1, chroma.length - 1).slice(),
                    ByteBuffer.wrap(chroma, 0, chroma.length - 1).slice());
        }

        private Object planes(Class<?> plane, int[] rowStrides, int[] pixelStrides,
                ByteBuffer... buffers) {
            Object planes = Array.newInstance(plane, buffers.length);
            for (int i = 0; i < buffers.length; i++) {
                Array.set(planes, i, ReflectionHelpers.callConstructor(plane,
                        ReflectionHelpers.ClassParameter.from(mImage.getClass(), mImage),
                        ReflectionHelpers.ClassParameter.from(int.class, rowStrides[i]),
                        ReflectionHelpers.ClassParameter.from(int.class, pixelStrides[i]),
                        ReflectionHelpers.ClassParameter.from(ByteBuffer.class, buffers[i])));
            }
            return planes;
        }

        /**
         * A 64x48 grey JPEG, made once by the JDK's encoder, with the 32x24 thumbnail in its EXIF
         * that a device's encoder embeds for the thumbnail size the app asks.
         */
        static synchronized byte[] jpeg() {
            if (sJpeg == null) {
                sJpeg = ShadowMcf.withExifThumbnail(
                        ShadowMcf.encode(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)),
                        ShadowMcf.encode(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB)));
            }
            return sJpeg;
        }
    }

    /**
     * The camera device as its HAL gives it: request templates with the HAL's defaults
     * (Robolectric's are empty), and the constrained high-speed session of slow motion (which
     * Robolectric's device cannot configure).
     */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl",
            isInAndroidSdk = false)
    public static class ShadowCameraDevice extends ShadowCameraDeviceImpl {
        @RealObject private CameraDevice mDevice;

        /**
         * A template's defaults: auto control, exposure and white balance, the focus mode the
         * template's use takes where the camera focuses, its capture intent, the first frame rate
         * range, flash off, the whole sensor array, fast noise reduction and edges.
         */
        @Implementation
        @Override
        protected CaptureRequest.Builder createCaptureRequest(int template) {
            CaptureRequest.Builder builder = super.createCaptureRequest(template);
            CameraCharacteristics c = characteristics(mDevice.getId());
            boolean video = template == CameraDevice.TEMPLATE_RECORD
                    || template == CameraDevice.TEMPLATE_VIDEO_SNAPSHOT;
            int[] afModes = c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_MODE, afModes.length == 1
                    ? CaptureRequest.CONTROL_AF_MODE_OFF : video
                    ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                    : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, template);
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)[0]);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            builder.set(CaptureRequest.SCALER_CROP_REGION,
                    c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                    CaptureRequest.NOISE_REDUCTION_MODE_FAST);
            builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_FAST);
            return builder;
        }

        /**
         * A high-speed session over the outputs: the framework's, around a session of this
         * device (see ShadowFirstFrameCaptureSession), configured at once.
         */
        @Implementation
        protected void createConstrainedHighSpeedCaptureSession(List<Surface> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler) {
            Class<?> sessionClass = ReflectionHelpers.loadClass(CameraDevice.class.getClassLoader(),
                    "android.hardware.camera2.impl.CameraCaptureSessionImpl");
            Object inner = Shadow.newInstanceOf(sessionClass);
            ReflectionHelpers.setField(sessionClass, inner, "mStateCallback", callback);
            ReflectionHelpers.setField(sessionClass, inner, "mDeviceImpl", mDevice);
            CameraCaptureSession session = (CameraCaptureSession) Shadow.newInstanceOf(
                    ReflectionHelpers.loadClass(CameraDevice.class.getClassLoader(),
                    "android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl"));
            ReflectionHelpers.setField(session, "mSessionImpl", inner);
            ReflectionHelpers.setField(session, "mCharacteristics",
                    characteristics(mDevice.getId()));
            handler.post(() -> callback.onConfigured(session));
        }
    }

    /**
     * The high-speed session's request list: the framework checks each output's format and size,
     * which Robolectric's surfaces do not report (native code); the HAL takes the request once
     * for each preview frame in a frame of its rate (120 fps: 4 requests).
     */
    @Implements(className =
            "android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl",
            isInAndroidSdk = false)
    public static class ShadowHighSpeedSession {
        @Implementation
        protected List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) {
            int batch = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE).getUpper() / 30;
            return Collections.nCopies(batch, request);
        }

        @Implementation
        protected boolean isConstrainedHighSpeedRequestList(List<CaptureRequest> requests) {
            return !requests.isEmpty();
        }
    }

    private static CameraCharacteristics characteristics(String cameraId) {
        try {
            return RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)
                    .getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android's job scheduler, which runs the work that the app queues for a job service as soon
     * as it may (Robolectric's only keeps the job): the service is created, and its onHandleWork
     * takes the work's intent on a background thread, as JobIntentService hands it over.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowWorkingJobScheduler
            extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /** The intents of the work it was given since the device was set up, in their order. */
        public static final List<Intent> sWork = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            sWork.add(work.getIntent());
            new Handler(Looper.getMainLooper()).post(() -> {
                Service service = Robolectric.buildService(ReflectionHelpers.loadClass(
                        StandInDevice.class.getClassLoader(), job.getService().getClassName())
                        .asSubclass(Service.class)).create().get();
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> ReflectionHelpers.callInstanceMethod(
                        service, "onHandleWork", ReflectionHelpers.ClassParameter.from(
                                Intent.class, work.getIntent())));
            });
            return super.enqueue(job, work);
        }
    }

    /**
     * The encoder's persistent input surface that MediaRecorder records from: the framework makes
     * it in native code, which Robolectric lacks (it answers null).
     */
    @Implements(MediaCodec.class)
    public static class ShadowEncoderSurface extends ShadowMediaCodec {
        @Implementation
        protected static Surface createPersistentInputSurface() {
            return (Surface) ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
                    MediaCodec.class.getClassLoader(),
                    "android.media.MediaCodec$PersistentSurface"));
        }
    }

    /**
     * A frame of the scanning engine with its buffer as ART allocates a direct buffer: backed by
     * an array, which the engine fills and reads (the JVM's direct buffers have none).
     */
    @Implements(className = "com.motorola.camera.detector.FrameData", isInAndroidSdk = false)
    public static class ShadowArrayBackedFrame {
        @RealObject private Object mFrameData;

        @Implementation
        protected ByteBuffer getFrame() {
            ByteBuffer frame = ReflectionHelpers.getField(mFrameData, "mFrame");
            if (!frame.hasArray()) {
                frame = ByteBuffer.allocate(frame.capacity());
                ReflectionHelpers.setField(mFrameData, "mFrame", frame);
            }
            return frame;
        }
    }

    /**
     * The camera's next preview frame: an image on each ImageReader that the repeating request
     * targets (the session above reports a repeating request's first frame only).
     */
    public static void previewFrame() {
        CaptureRequest repeating = ShadowFirstFrameCaptureSession.sRepeating;
        if (repeating != null) {
            for (Surface target : repeating.getTargets()) {
                if (target.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
                    post(target);
                }
            }
        }
    }

    /**
     * A frame on an ImageReader's surface, as Android's reader hands it on: queued on the reader,
     * and the listener, read when the frame comes, told of it on its handler if the reader is open
     * then (Robolectric's surface tells even a closed reader's listener).
     */
    static void post(Surface target) {
        Object shadow = ReflectionHelpers.getField(target, "this$0");
        ReflectionHelpers.<AtomicLong>getField(shadow, "availableBuffers").incrementAndGet();
        ReflectionHelpers.<AtomicLong>getField(shadow, "imageCount").incrementAndGet();
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(
                        ReflectionHelpers.<ImageReader>getField(shadow, "imageReader"))));
    }

    /**
     * Android's close of an ImageReader: Robolectric's leaves the reader open, so that an acquire
     * after it (a frame whose listener runs as the app closes the reader) throws where Android's
     * gives no image.
     */
    @Implements(ImageReader.class)
    public static class ShadowClosingImageReader extends ShadowImageReader {
        @RealObject private ImageReader mReader;

        @Implementation
        protected void close() {
            Shadow.directlyOn(mReader, ImageReader.class, "close");
        }
    }

    /**
     * Android's decode of an image in a file, as the media provider's thumbnail is read
     * (ContentResolver.loadThumbnail): Robolectric's decoder takes no file of a given length.
     */
    @Implements(value = ImageDecoder.class, shadowPicker = ShadowFileImageDecoder.Picker.class)
    public static class ShadowFileImageDecoder extends ShadowImageDecoder {
        @RealObject private ImageDecoder mDecoder;

        /** Robolectric's native decoder where a test draws with native graphics. */
        public static class Picker extends GraphicsShadowPicker<Object> {
            public Picker() {
                super(ShadowFileImageDecoder.class, ShadowNativeImageDecoder.class);
            }
        }

        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length,
                boolean preferAnimation, ImageDecoder.Source source) {
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), null, source);
        }

        /** The image's size sampled down, as a codec gives it. */
        @Implementation
        protected Size getSampledSize(int sampleSize) {
            return new Size(Math.max(1, ReflectionHelpers.<Integer>getField(mDecoder, "mWidth")
                    / sampleSize), Math.max(1, ReflectionHelpers.<Integer>getField(mDecoder,
                    "mHeight") / sampleSize));
        }
    }

    /**
     * Sets up the device: the app's system feature if asked, the battery state (a sticky
     * broadcast, charged and unplugged), the shared storage and its media provider, the five
     * cameras (whose stills succeed), the camcorder profiles and the AVC encoder, the gyroscope, and
     * the permissions if asked; the app's own services bound when the app binds them; the app's
     * process as a new one finds it.
     */
    public static void setUp(boolean hasCameraFeature, boolean permissionsGranted) {
        Application app = RuntimeEnvironment.getApplication();
        sStillsFail = false;
        ShadowJpegImage.sTimestamps.clear();
        ShadowFirstFrameCaptureSession.sRepeating = null;
        ShadowFirstFrameCaptureSession.sBursts.clear();
        ShadowWorkingJobScheduler.sWork.clear();
        startProcessAnew();
        // Android binds the app's own services (the job manager, post-processing) on its bind.
        System.setProperty("robolectric.bindRealServices", "true");
        // Android's unbinding calls no onServiceDisconnected (Robolectric's does, with no name
        // where the bind had not connected yet).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The device's media provider, which the app's save thread keeps a client of.
        FakeMediaStore.install();
        shadowOf(app.getPackageManager()).setSystemFeature(CAMERA_FEATURE, hasCameraFeature);
        if (permissionsGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // The phone's shared storage: a primary volume, mounted, where DCIM lies.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                        "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(true).setIsEmulated(true).build());
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0",
                camera(CameraCharacteristics.LENS_FACING_BACK, 90, null));
        shadowOf(cameraManager).addCamera("1",
                camera(CameraCharacteristics.LENS_FACING_FRONT, 270, null));
        // The back cameras beside the main one, each named by the HAL's vendor tag that
        // SettingsManager looks for: the mono camera (the main one's partner in the dual camera
        // modes), the ultra-wide and the macro camera.
        shadowOf(cameraManager).addCamera("2", camera(CameraCharacteristics.LENS_FACING_BACK, 90,
                "org.codeaurora.qcamera3.sensor_meta_data.is_mono_only"));
        shadowOf(cameraManager).addCamera("3", camera(CameraCharacteristics.LENS_FACING_BACK, 90,
                "com.lenovo.moto.sensor_meta_data.is_ultrawide_action"));
        shadowOf(cameraManager).addCamera("4", camera(CameraCharacteristics.LENS_FACING_BACK, 90,
                "com.lenovo.moto.sensor_meta_data.is_macro_action"));
        // What video needs: the camcorder profiles (1080p) and an AVC encoder that takes a surface.
        for (int camera = 0; camera < 5; camera++) {
            ShadowCamcorderProfile.addProfile(camera, 1, ShadowCamcorderProfile.createProfile(
                    30, 1, 2, 2, 17_000_000, 30, 1920, 1080, 3, 96_000, 48_000, 2));
        }
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                        .newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build()).build());
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(
                ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        installGallery(app);
        readCameras();
    }

    /** A returning user: the first-use hints of pinch zoom, mode drag and tap anywhere are seen. */
    public static void returningUser() {
        SettingsManager.set(SettingsManager.FIRST_TIME_USE_PINCH_ZOOM, false);
        SettingsManager.set(SettingsManager.FIRST_TIME_USE_MODE_DRAG, false);
        SettingsManager.set(SettingsManager.FIRST_TIME_TAP_ANYWHERE_USE, false);
    }

    /**
     * The app keeps the cameras' characteristics, and the camera types it found in them, for the
     * process: where an earlier test of this process had other cameras (a mod's camera that was
     * attached), they are read again, as a new process would.
     */
    private static void readCameras() {
        CameraManager cameraManager = RuntimeEnvironment.getApplication()
                .getSystemService(CameraManager.class);
        Map<String, CameraCharacteristics> characteristics = new TreeMap<>();
        try {
            for (String id : cameraManager.getCameraIdList()) {
                characteristics.put(id, cameraManager.getCameraCharacteristics(id));
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        if (SettingsManager.getNumberOfCameras() > 0
                && !SettingsManager.getCameraIds().equals(characteristics.keySet())) {
            ReflectionHelpers.<Map<?, ?>>getField(ReflectionHelpers.callStaticMethod(
                    SettingsManager.class, "getInstance"), "mCameraMap").clear();
            SettingsManager.processCharacteristics(characteristics);
        }
    }

    /**
     * Attaches the 360 Moto Mod as the phone's mod system does: the mod's camera "5" on the camera
     * service (an external camera, its mod parameters naming it), the mod provider answering its
     * product id, and the broadcast that the mods are enumerated.
     */
    public static void attachMod360() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("com.motorola.hardware.mods", true);
        CameraCharacteristics mod = camera(CameraCharacteristics.LENS_FACING_EXTERNAL, 0, null);
        CameraMetadataNative c = ReflectionHelpers.getField(mod, "mProperties");
        c.set(new CameraCharacteristics.Key<>("com.lenovo.moto.mods.camera_parameters",
                String.class), "mot-mod-camera=true;mot-mod-name=MD100S;mot-mod-version=1.0;"
                + "mot-mod-zoom-max=100;mot-mod-optical-zoom-max=100");
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("5", mod);
        ShadowContentResolver.registerProviderInternal("com.motorola.cameramod.provider",
                new ModInfo(0x610 << 8));
        app.sendBroadcast(new Intent("com.motorola.mod.action.MOD_ENUMERATION_DONE")
                .setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        readCameras();
    }

    /**
     * A provider of another app's that the app only queries or calls: it answers no query unless
     * it says otherwise, and takes no writes.
     */
    public abstract static class QueryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The mod system's provider of the attached mod: the mod's product id, encoded. */
    public static final class ModInfo extends QueryProvider {
        private final int mEncodedPid;

        public ModInfo(int encodedPid) {
            mEncodedPid = encodedPid;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"pid"});
            cursor.addRow(new Object[] {mEncodedPid});
            return cursor;
        }
    }

    /**
     * Installs the other apps the camera hands its modes to, with the activities that take their
     * intents: MotoLive and YouTube (live streams), AR selfie, Lens (AR stickers), and Photos with
     * its filters provider (photo filters, and the time-lapse's stabilizer), signed as the camera
     * is.
     */
    public static void installOtherApps() {
        Application app = RuntimeEnvironment.getApplication();
        installActivity(app, "com.motorola.livestream",
                "com.motorola.livestream.intent.ACTION_CREATE_LIVE_STREAM");
        installActivity(app, "com.google.android.youtube",
                "com.google.android.youtube.intent.action.CREATE_LIVE_STREAM");
        installActivity(app, "com.motorola.arselfie", "com.motorola.arselfie.intent.ACTION");
        installActivity(app, "com.google.ar.lens", Intent.ACTION_MAIN);
        Signature signature = new Signature(new byte[] {1, 2, 3, 4});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {signature};
        String photos = LaunchGalleryTask.getPackageGooglePhotos();
        installActivity(app, photos, Intent.ACTION_MAIN);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(photos);
        info.versionName = "4.1.0";
        info.signatures = new Signature[] {signature};
        ProviderInfo filters = new ProviderInfo();
        filters.authority = photos + ".filters";
        filters.packageName = photos;
        filters.name = PhotosFiltersManagerTest.PhotosFilters.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(filters);
        Robolectric.setupContentProvider(PhotosFiltersManagerTest.PhotosFilters.class,
                filters.authority);
        LaunchGalleryTask.cachePhotosVersion();
    }

    /** Installs a package with an activity that takes the action (the launcher's, for MAIN). */
    private static void installActivity(Application app, String packageName, String action) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.ACTION_MAIN.equals(action) ? Intent.CATEGORY_LAUNCHER
                : Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /**
     * Android's package manager resolves an intent's type from its content provider when the
     * intent names none (a picture's content URI is then an image/jpeg); Robolectric's matches
     * only a type that the intent names.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ShadowTypeResolvingPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected ResolveInfo resolveActivity(Intent intent, int flags) {
            return super.resolveActivity(typed(intent), flags);
        }

        @Implementation
        @Override
        protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
            return super.queryIntentActivities(typed(intent), flags);
        }

        private static Intent typed(Intent intent) {
            String type = intent.resolveTypeIfNeeded(
                    RuntimeEnvironment.getApplication().getContentResolver());
            return type == null || intent.getType() != null ? intent
                    : new Intent(intent).setDataAndType(intent.getData(), type);
        }
    }

    /** The phone's gallery, another app, which views the media provider's pictures. */
    private static void installGallery(Application app) {
        ComponentName gallery = new ComponentName(GALLERY, GALLERY + ".app.GalleryActivity");
        IntentFilter view = IntentFilter.create(Intent.ACTION_VIEW, "image/*");
        view.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, view);
    }

    /**
     * Android starts the app in a new process; Robolectric keeps the app's statics from test to
     * test. What an earlier test left there is put back as a new process finds it: the one slot
     * that Main's SingleInstanceRunnable lets a state machine hold (a state machine whose thread
     * died never gives it back, and the next one waits for it on the clock that Robolectric holds
     * still on its threads), the process's setting that the camera runs on the cover display
     * (CliCameraActivity clears it only when it stops), and FileProvider's roots, which name an
     * earlier test's folders.
     */
    private static void startProcessAnew() {
        Object slot = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                StandInDevice.class.getClassLoader(),
                "com.motorola.camera.fsm.camera.states.Main$SingleInstanceRunnable"),
                "sActiveInstance");
        synchronized (slot) {
            ReflectionHelpers.setField(slot, "identifier", null);
        }
        SettingsManager.set(SettingsManager.CURRENT_DISPLAY_IS_CLI, false);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * The handler of the app's state machine: the thread of its FsmContext, the newest one (the
     * running camera's), or null when there is none.
     */
    public static Handler stateMachine() {
        HandlerThread newest = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("FsmContext")
                    && (newest == null || thread.getId() > newest.getId())) {
                newest = (HandlerThread) thread;
            }
        }
        return newest != null ? new Handler(newest.getLooper()) : null;
    }

    /**
     * What the window system does once the window is shown: it creates the GL surface of the
     * camera's preview view and gives it the window's size.
     */
    public static void showSurface(Camera camera) {
        GLSurfaceView view = camera.findViewById(R.id.preview_surface);
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(),
                view.getHeight());
    }

    /**
     * The states that a state machine enters, as it enters them, with the app's mode at each and
     * the state machine's context. The state machine holds its listeners weakly: keep the
     * recorder.
     */
    public static class StateRecorder extends StateChangeListener {
        public final List<StateKey> entered = new CopyOnWriteArrayList<>();
        /** The app's mode as it entered each of those states, at the same index. */
        public final List<Integer> modes = new CopyOnWriteArrayList<>();
        public volatile FsmContext context;
        private final Collection<StateKey> mStates;

        public StateRecorder(Collection<StateKey> states) {
            mStates = states;
        }

        @Override
        public Collection<StateKey> getStatesToListenFor() {
            return mStates;
        }

        @Override
        public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
            if (event.mType == ChangeEvent.Type.ENTERING) {
                context = event.getContext();
                modes.add(SettingsHelper.getCurrentMode());
                entered.add(event.mState);
            }
        }
    }

    /** Camera as Android runs it here, with the states its state machine has entered. */
    public static final class CameraRun {
        public final ActivityController<Camera> controller;
        public final Camera camera;
        /** The states of the app's state machine that the run records (see startCamera). */
        private final StateRecorder mRecorder = new StateRecorder(new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys()).add(FirstUseStates.FIRST_USE_INTRO_KEY,
                        FirstUseStates.FIRST_USE_CINEMAGRAPH_KEY, CameraInit.INIT_PERMISSIONS_KEY,
                        ErrorState.ERROR_KEY, Main.RESET_KEY)
                .build());
        public final List<StateKey> entered = mRecorder.entered;
        /** The app's mode as it entered each of those states, at the same index. */
        public final List<Integer> modes = mRecorder.modes;

        CameraRun(ActivityController<Camera> controller) {
            this.controller = controller;
            this.camera = controller.get();
        }

        public boolean hasEntered(StateKey state) {
            return entered.contains(state);
        }

        /** A short press of the camera key, as Android sends it. */
        public void clickCameraKey() {
            long down = SystemClock.uptimeMillis();
            camera.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_CAMERA, 0));
            camera.dispatchKeyEvent(new KeyEvent(down, down + 100, KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_CAMERA, 0));
        }

        /** The state machine is back at the photo preview's idle state since the mark. */
        public boolean backInPreview(int mark) {
            List<StateKey> since = since(entered, mark);
            return !since.isEmpty()
                    && since.get(since.size() - 1).equals(PhotoStates.PHOTO_IDLE_KEY);
        }

        /**
         * Whether the app has entered the state in the mode since the mark (a size of entered): a
         * state entered again on an event that came before a mode switch does not count.
         */
        public boolean hasEnteredSince(int mark, StateKey state, int mode) {
            List<StateKey> states = List.copyOf(entered);
            for (int i = mark; i < states.size(); i++) {
                if (states.get(i).equals(state) && modes.get(i) == mode) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * What a list that the app's threads add to holds from the mark on, as it stands now (a view
     * of the list itself fails once another thread adds to it).
     */
    public static <T> List<T> since(List<T> list, int mark) {
        List<T> now = List.copyOf(list);
        return now.subList(mark, now.size());
    }

    /**
     * Starts Camera as Android does: create, start, resume, the window shown and its GL surface
     * created. The states of the app's state machine that the run records are those of its
     * start, its intro, idle and error states, and its reset.
     */
    public static CameraRun startCamera() {
        return startCamera(null);
    }

    /** Starts Camera as above, with the intent that launched it. */
    public static CameraRun startCamera(Intent intent) {
        CameraRun run = new CameraRun(Robolectric.buildActivity(Camera.class, intent).create());
        if (run.camera.mController != null) {
            run.camera.mController.registerStateChangeListener(run.mRecorder);
        }
        run.controller.start().resume().visible();
        if (!run.camera.isFinishing()) {
            showSurface(run.camera);
        }
        return run;
    }

    /**
     * Leaves Camera as the user does (pause, stop, destroy) and waits until its state machine
     * is back in its reset state, so that the next start in this process finds no camera held,
     * and until the app has unbound the job manager, as it does on leaving (Android's process
     * would end with its services; here an unbinding late on another thread would reach the next
     * test); a camera that does not get there fails the test that left it.
     */
    public static void leaveCamera(CameraRun run) {
        int before = run.entered.size();
        run.controller.pause().stop().destroy();
        if (!runUntil(() -> since(run.entered, before).contains(Main.RESET_KEY)
                && !CameraApp.getInstance().getJmsInterface().isServiceBounded())) {
            throw new AssertionError("Camera left, but its state machine is not back in "
                    + Main.RESET_KEY + " or the job manager is still bound: " + run.entered);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most a minute: the renderer loads
     * its textures a frame at a time, which takes some seconds here. Each round is a frame time
     * of the camera (see ShadowFirstFrameCaptureSession).
     */
    public static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            ShadowFirstFrameCaptureSession.nextRounds();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * A camera with what the app reads of it: facing, orientation, the HAL's vendor tag of its type
     * (if given, set to 1), sensor array, stream sizes (JPEG, YUV, preview), high-speed video (the
     * main back camera), exposure, focus, flash (back only), zoom and frame rates. Robolectric gives
     * every key the native tag 0, so listing tag 0 lists every framework key.
     */
    private static CameraCharacteristics camera(int facing, int sensorOrientation,
            String vendorType) {
        boolean back = facing == CameraCharacteristics.LENS_FACING_BACK;
        CameraCharacteristics characteristics =
                ShadowCameraCharacteristics.newCameraCharacteristics();
        CameraMetadataNative c = ReflectionHelpers.getField(characteristics, "mProperties");
        if (vendorType != null) {
            c.set(new CameraCharacteristics.Key<>(vendorType, Byte.class), (byte) 1);
        }
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_REQUEST_KEYS, new int[] {0});
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_RESULT_KEYS, new int[] {0});
        c.set(CameraCharacteristics.LENS_FACING, facing);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        Size full = back ? new Size(4000, 3000) : new Size(3264, 2448);
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE,
                new Rect(0, 0, full.getWidth(), full.getHeight()));
        c.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, full);
        c.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        // With the portrait sizes that the cover display's camera takes (3:4 and 9:16).
        for (Size size : new Size[] {full, new Size(1920, 1080), new Size(1536, 2048),
                new Size(1280, 720), new Size(1080, 1920), new Size(640, 480)}) {
            streams.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size)
                    .addOutputSize(HAL_PIXEL_FORMAT_YCBCR_420_888, size)
                    .addOutputSize(HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED, size);
        }
        StreamConfigurationMap map = streams.build();
        if (back && vendorType == null) {
            // The main camera's high-speed (slow motion) video: 1080p at 120 and 240 fps.
            HighSpeedVideoConfiguration[] highSpeed = {
                    new HighSpeedVideoConfiguration(1920, 1080, 120, 120, 4),
                    new HighSpeedVideoConfiguration(1920, 1080, 240, 240, 8)};
            ReflectionHelpers.setField(map, "mHighSpeedVideoConfigurations", highSpeed);
            Map<Size, Integer> sizes = ReflectionHelpers.getField(map, "mHighSpeedVideoSizeMap");
            Map<Range<Integer>, Integer> ranges =
                    ReflectionHelpers.getField(map, "mHighSpeedVideoFpsRangeMap");
            for (HighSpeedVideoConfiguration configuration : highSpeed) {
                sizes.merge(configuration.getSize(), 1, Integer::sum);
                ranges.merge(configuration.getFpsRange(), 1, Integer::sum);
            }
        }
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        c.set(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES,
                new Size[] {new Size(0, 0), new Size(320, 240)});
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {
                new Range<>(15, 30), new Range<>(30, 30)});
        c.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        c.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, back ? 1 : 0);
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, back
                ? new int[] {CameraCharacteristics.CONTROL_AF_MODE_OFF,
                        CameraCharacteristics.CONTROL_AF_MODE_AUTO,
                        CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                        CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO}
                : new int[] {CameraCharacteristics.CONTROL_AF_MODE_OFF});
        c.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[] {
                CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF});
        c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, back ? 10f : 0f);
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS,
                new float[] {back ? 4.7f : 3.5f});
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[] {
                CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_OFF});
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, back);
        c.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        c.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
                new Range<>(100_000L, 500_000_000L));
        c.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE,
                CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        c.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] {
                CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF,
                CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE});
        c.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 5);
        c.set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, new int[] {
                CameraCharacteristics.NOISE_REDUCTION_MODE_OFF,
                CameraCharacteristics.NOISE_REDUCTION_MODE_FAST});
        c.set(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, new int[] {
                CameraCharacteristics.EDGE_MODE_OFF, CameraCharacteristics.EDGE_MODE_FAST});
        return characteristics;
    }
}
