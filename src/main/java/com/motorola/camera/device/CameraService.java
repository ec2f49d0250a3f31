/*
 * Queues every camera, session, capture request, recorder and tone operation as a CameraCallable
 * on one background CameraHandlerThread. The service is a lazily created singleton whose Handler
 * callback casts each message's obj to CameraCallable and runs it on that thread. Callables
 * therefore run one at a time, in the order they were queued. Each public static method only wraps
 * its arguments in the matching callable and queues it, so callers return at once. Most callables
 * also receive the caller's listener and listenerHandler, and several receive the service Handler
 * as well. High-speed callables carry their own message code, so pending ones can be dropped as a
 * group. The service also exposes the shared CameraStateManager.
 */
package com.motorola.camera.device;

import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.motorola.camera.capturedmediadata.MediaRecorderData;
import com.motorola.camera.device.callables.AbortCapturesListener;
import com.motorola.camera.device.callables.AbortCapturesRequestCallable;
import com.motorola.camera.device.callables.AddOrRemoveAvailabilityListenerCallable;
import com.motorola.camera.device.callables.CallableListener;
import com.motorola.camera.device.callables.CameraCallable;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CaptureBurstRequestCallable;
import com.motorola.camera.device.callables.CaptureRequestCallable;
import com.motorola.camera.device.callables.CaptureRequestListener;
import com.motorola.camera.device.callables.CloseCameraCallable;
import com.motorola.camera.device.callables.CloseCaptureSessionCallable;
import com.motorola.camera.device.callables.CloseSessionListener;
import com.motorola.camera.device.callables.CreateCaptureRequestCallable;
import com.motorola.camera.device.callables.CreateCaptureRequestListener;
import com.motorola.camera.device.callables.CreateCaptureRequestsCallable;
import com.motorola.camera.device.callables.CreateCaptureSessionCallable;
import com.motorola.camera.device.callables.CreateCaptureSessionListener;
import com.motorola.camera.device.callables.CreateHighSpeeedCaptureRequestsCallable;
import com.motorola.camera.device.callables.CreateReprocCaptureRequestCallable;
import com.motorola.camera.device.callables.GetCharacteristicsCallable;
import com.motorola.camera.device.callables.GetCharacteristicsListener;
import com.motorola.camera.device.callables.McfSetEventsCallable;
import com.motorola.camera.device.callables.MediaPlayerCallable;
import com.motorola.camera.device.callables.MediaStatusListener;
import com.motorola.camera.device.callables.OpenCameraCallable;
import com.motorola.camera.device.callables.OpenCameraListener;
import com.motorola.camera.device.callables.RecorderPauseCallable;
import com.motorola.camera.device.callables.RecorderPrepareCallable;
import com.motorola.camera.device.callables.RecorderPrepareListener;
import com.motorola.camera.device.callables.RecorderStartCallable;
import com.motorola.camera.device.callables.RecorderStartListener;
import com.motorola.camera.device.callables.RecorderStopCallable;
import com.motorola.camera.device.callables.SetRepeatingBurstCallable;
import com.motorola.camera.device.callables.SetRepeatingRequestCallable;
import com.motorola.camera.device.callables.SetRepeatingRequestListener;
import com.motorola.camera.device.callables.StopRepeatingListener;
import com.motorola.camera.device.callables.StopRepeatingRequestCallable;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.mcf.McfParameters;

import java.util.List;

/**
 * Instances are created only through the private constructor, which LazyLoader calls exactly once.
 */
public class CameraService {

    /**
     * Message "what" codes. DEFAULT_MSG_TYPE tags ordinary callables and SLOW_MO_MSG_TYPE tags
     * high-speed ones. Because the codes differ, removeMessages(SLOW_MO_MSG_TYPE) can discard
     * queued high-speed work without touching anything else.
     */
    private static final int DEFAULT_MSG_TYPE = 1;
    private static final int SLOW_MO_MSG_TYPE = 2;
    /**
     * Public, so any code holding it can post work to the camera thread directly and skip
     * addCallable.
     */
    public final Handler mServiceHandler;
    private final CameraStateManager mCameraStateManager;

    /**
     * Initialization-on-demand holder: the first access to LazyLoader.INSTANCE builds the service,
     * and JVM class initialization guarantees this happens only once, even across threads.
     */
    private static CameraService getInstance() {
        return LazyLoader.INSTANCE;
    }

    private CameraService() {
        // The thread must be started before getLooper is called. HandlerThread.getLooper returns
        // null for a thread that is not alive, and the Handler constructor would then fail.
        CameraHandlerThread cameraHandlerThread = new CameraHandlerThread();
        cameraHandlerThread.start();

        // Returning true from the callback stops Handler.handleMessage from running. Every message
        // on this handler must carry a CameraCallable in obj, or the cast throws on the camera
        // thread.
        mServiceHandler = new Handler(cameraHandlerThread.getLooper(), msg -> {
            // all the callables added run in this thread
            CameraCallable cameraCallable = (CameraCallable) msg.obj;
            cameraCallable.run();
            return true;
        });

        // Built independently of the handler thread; callers reach it through
        // getCameraStateManager.
        mCameraStateManager = new CameraStateManager();
    }

    public static CameraStateManager getCameraStateManager() {
        return getInstance().mCameraStateManager;
    }

    public static void closeCamera(String cameraId, final CameraListener cameraListener, Handler listenerHandler) {
        getInstance().addCallable(new CloseCameraCallable(cameraId, cameraListener, listenerHandler));
    }

    public static void getCameraCharacteristics(GetCharacteristicsListener getCharacteristicsListener, Handler listenerHandler) {
        getInstance().addCallable(new GetCharacteristicsCallable(getCharacteristicsListener, listenerHandler));
    }

    /**
     * Passes the service Handler as well as listenerHandler, so the callable gets both the camera
     * thread and the caller's thread.
     */
    public static void addRemoveAvailabilityListener(final CameraListener cameraListener, CameraManager.AvailabilityCallback availabilityCallback, Handler listenerHandler) {
        getInstance().addCallable(new AddOrRemoveAvailabilityListenerCallable(cameraListener, availabilityCallback, getInstance().getHandler(), listenerHandler));
    }

    /**
     * Passes the service Handler and listenerHandler, and takes two listeners, cameraListener and
     * openCameraListener.
     */
    public static void openCamera(String id, CameraListener cameraListener, OpenCameraListener openCameraListener, Handler listenerHandler) {
        getInstance().addCallable(new OpenCameraCallable(id, cameraListener, openCameraListener, listenerHandler, getInstance().getHandler()));
    }

    /**
     * The parameters arrive in a different order than the callable's constructor takes them. The
     * listener arguments come before config and inputConfiguration there, so keep the mapping in
     * step when adding parameters. The service Handler is passed as well.
     */
    public static void createCameraSession(String id, CaptureRequest initialRequest, List<OutputConfiguration> outputConfigurations, CameraListener cameraListener, CreateCaptureSessionCallable.McfPreviewConfig config, InputConfiguration inputConfiguration, CreateCaptureSessionListener createCaptureSessionListener, Handler listenerHandler, boolean isHighSpeedVideo, boolean sessionConfigurationRequired) {
        getInstance().addCallable(new CreateCaptureSessionCallable(id, initialRequest, outputConfigurations, cameraListener, createCaptureSessionListener, listenerHandler, getInstance().getHandler(), config, inputConfiguration, isHighSpeedVideo, sessionConfigurationRequired));
    }

    public static void closeCameraSession(String id, CloseSessionListener closeSessionListener, CameraListener cameraListener, Handler listenerHandler) {
        getInstance().addCallable(new CloseCaptureSessionCallable(id, closeSessionListener, cameraListener, listenerHandler));
    }

    /**
     * Takes a list of RequestWrapper and a cameraListener, unlike createCaptureRequest, which
     * takes a single captureType and its own listener type.
     */
    public static void createCaptureRequests(String id, List<RequestWrapper> requestList, CameraListener cameraListener, Handler listenerHandler) {
        getInstance().addCallable(new CreateCaptureRequestsCallable(id, requestList, cameraListener, listenerHandler));
    }

    public static void createCaptureRequest(String id, int captureType, CreateCaptureRequestListener createCaptureRequestListener, Handler listenerHandler) {
        getInstance().addCallable(new CreateCaptureRequestCallable(id, captureType, createCaptureRequestListener, listenerHandler));
    }

    /**
     * Builds a reprocess request from an earlier TotalCaptureResult; the arguments are passed
     * through unchanged.
     */
    public static void createReprocCaptureRequest(String id, TotalCaptureResult result, CreateCaptureRequestListener createCaptureRequestListener, Handler listenerHandler) {
        getInstance().addCallable(new CreateReprocCaptureRequestCallable(id,result,createCaptureRequestListener,listenerHandler));
    }

    /**
     * Before queuing, every high-speed message still waiting is removed, including queued
     * setRepeatingBurstForHighSpeed calls. For example, if two creates and one high-speed burst
     * are still queued, all three are dropped and only this new create remains. A callable already
     * running is not affected.
     */
    public static void createHighSpeedCaptureRequests(String id, CaptureRequest captureRequest, CallableListener<List<CaptureRequest>> callableListener, Handler listenerHandler) {
        getInstance().getHandler().removeMessages(SLOW_MO_MSG_TYPE);
        getInstance().addSlowMoCallable(new CreateHighSpeeedCaptureRequestsCallable(id, captureRequest, callableListener, listenerHandler));
    }

    /**
     * Uses the same SetRepeatingBurstCallable as setRepeatingBurst, but tags it SLOW_MO_MSG_TYPE.
     * A later createHighSpeedCaptureRequests call can therefore drop it if it has not run yet.
     */
    public static void setRepeatingBurstForHighSpeed(String id,List<CaptureRequest> requestList, CameraListener cameraListener, SetRepeatingRequestListener setRepeatingRequestListener, Handler listenerHandler){
        getInstance().addSlowMoCallable(new SetRepeatingBurstCallable(id,requestList,cameraListener,setRepeatingRequestListener,
                getInstance().getHandler(),listenerHandler));
    }

    public static void setRepeatingRequest(String id, CaptureRequest captureRequest, CameraListener cameraListener, SetRepeatingRequestListener setRepeatingRequestListener, Handler listenerHandler){
        getInstance().addCallable(new SetRepeatingRequestCallable(id,captureRequest,cameraListener,setRepeatingRequestListener,
                getInstance().getHandler(),listenerHandler));
    }

    /**
     * Tagged DEFAULT_MSG_TYPE, so removing high-speed messages never drops it.
     */
    public static void setRepeatingBurst(String id, List<CaptureRequest> requestList, final CameraListener cameraListener, SetRepeatingRequestListener setRepeatingRequestListener, Handler listenerHandler){
        getInstance().addCallable(new SetRepeatingBurstCallable(id,requestList,cameraListener,setRepeatingRequestListener,
                getInstance().getHandler(),listenerHandler));
    }

    /**
     * Convenience overload that passes a null StopRepeatingListener to the four-argument form.
     */
    public static void stopRepeatingRequest(String id,final CameraListener cameraListener,Handler listenerHandler){
        stopRepeatingRequest(id,null,cameraListener,listenerHandler);
    }

    public static void stopRepeatingRequest(String id,StopRepeatingListener listener,final CameraListener cameraListener,Handler listenerHandler){
        getInstance().addCallable(new StopRepeatingRequestCallable(id,listener, cameraListener, listenerHandler));
    }

    /**
     * Like the repeating-request methods, this hands the callable both the service Handler and
     * listenerHandler.
     */
    public static void capture(String id, CaptureRequest captureRequest, CameraListener cameraListener, CaptureRequestListener captureRequestListener, Handler listenerHandler){
        getInstance().addCallable(new CaptureRequestCallable(id,captureRequest,cameraListener,captureRequestListener,getInstance().getHandler(),listenerHandler));
    }


    /**
     * Queued in order like everything else, so it runs only after all callables sent before it
     * have finished.
     */
    public static void abortCaptures(String id, AbortCapturesListener abortCapturesListener,
                                     CameraListener cameraListener, Handler listenerHandler){
        getInstance().addCallable(new AbortCapturesRequestCallable(id, abortCapturesListener,
                cameraListener, listenerHandler));
    }

    /**
     * Burst form of capture; the whole list goes to one callable.
     */
    public static void captureBurst(String id,List<CaptureRequest> captureRequest,CameraListener cameraListener,CaptureRequestListener captureRequestListener,Handler listenerHandler){
        getInstance().addCallable(new CaptureBurstRequestCallable(id,captureRequest,cameraListener,captureRequestListener,getInstance().getHandler(),listenerHandler));
    }

    /**
     * isPauseOnly is passed through unchanged, and the result arrives as a Long through
     * stopListener.
     */
    public static void pauseRecorder(boolean isPauseOnly, CallableListener<Long> stopListener, Handler listenerHandler){
        getInstance().addCallable(new RecorderPauseCallable(isPauseOnly,stopListener,listenerHandler));
    }

    public static void playTone(MediaStatusListener mediaStatusListener, CameraListener cameraListener, Handler listenerHandler, int toneRes) {
        getInstance().addCallable(new MediaPlayerCallable(mediaStatusListener, cameraListener, listenerHandler, toneRes));
    }

    /**
     * The file descriptor is only passed along here; the callable receives it together with the
     * recorder settings.
     */
    public static void prepareRecorder(MediaRecorderData mediaRecorderData, ParcelFileDescriptor parcelFileDescriptor, RecorderPrepareListener recorderPrepareListener, Handler listenerHandler) {
        getInstance().addCallable(new RecorderPrepareCallable(mediaRecorderData,parcelFileDescriptor, recorderPrepareListener, listenerHandler));
    }

    /**
     * Takes both a MediaStatusListener and a RecorderStartListener, as playTone does with its own
     * listener pair.
     */
    public static void startRecorder(MediaStatusListener mediaStatusListener, RecorderStartListener recorderStartListener, Handler listenerHandler){
        getInstance().addCallable(new RecorderStartCallable(mediaStatusListener,recorderStartListener, listenerHandler));
    }

    public static void stopRecorder(CallableListener<Long> stopListener, Handler listenerHandler){
        getInstance().addCallable(new RecorderStopCallable(stopListener,listenerHandler));
    }

    /**
     * The caller supplies no listener or Handler, and null is passed as the callable's first
     * constructor argument.
     */
    public static void mcfSetEvents(McfParameters parameters) {
        getInstance().addCallable(new McfSetEventsCallable(null, parameters));
    }

    /**
     * sendMessage queues at the current time, so callables run first-in-first-out behind any
     * already queued. obtainMessage takes a Message from the shared pool.
     */
    private void addCallable(CameraCallable camera2Callable) {
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(DEFAULT_MSG_TYPE, camera2Callable));
    }

    /**
     * Same queue and ordering as addCallable; only the what code differs, which is what
     * removeMessages(SLOW_MO_MSG_TYPE) selects on.
     */
    private void addSlowMoCallable(CameraCallable slowMoCallable) {
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(SLOW_MO_MSG_TYPE, slowMoCallable));
    }

    private Handler getHandler() {
        return mServiceHandler;
    }

    /**
     * Public, so INSTANCE is reachable from outside, although the static methods reach it only
     * through getInstance.
     */
    public static final class LazyLoader {
        public static final CameraService INSTANCE = new CameraService();
    }
}
