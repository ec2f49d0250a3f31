/*
 * Closes all open capture sessions one after another. closeAllSessions stops the ML models; if MCF
 * jobs are queued, it cancels them and waits for onJobsCancelled before starting.
 * closeAllCameraSessions closes the last-opened session first and chains each following close
 * through CloseSessionListenerWrapper on a dedicated HandlerThread. The caller's optional
 * CloseSessionListener is told once per closed session, which is how CloseAppRunnable counts down
 * its latch. As a runnable it passes no such listener and turns camera errors into an ERROR
 * trigger.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.CameraStateManager;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CloseSessionListener;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.subfsms.McfMlStateMachine;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.settings.SettingsHelper;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class CloseCaptureSessionRunnable extends CameraRunnable implements CameraListener {
    private static final String TAG = CloseCaptureSessionRunnable.class.getSimpleName();
    private static final String CLOSE_SESSION_THREAD_NAME = "ClosCaptureSessionThread";

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object args) {
        super.run(fromState, fsmContext, args);
        closeAllSessions(fsmContext, null, this);
    }

    @Override
    public void onComplete(Void result) {
        // nothing to do;
    }

    @Override
    public void onError(Exception e) {
        getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
    }

    static void closeAllSessions(FsmContext fsmContext, CloseSessionListener closeSessionListener,
                                 CameraListener cameraListener) {
        McfStateMachine mcfSm = (McfStateMachine) fsmContext
                .getSubStateMachine(FsmContext.SubStateMachineType.MCF);
        McfMlStateMachine mcfMlSm = (McfMlStateMachine) fsmContext
                .getSubStateMachine(FsmContext.SubStateMachineType.MCF_ML);
        // Start time used only in the debug log of how long job cancellation took.
        long start = SystemClock.uptimeMillis();
        mcfMlSm.stopModels();
            // Session closing starts only after the queued MCF jobs report cancellation. The
            // adapter then removes itself through a new Handler bound to the calling thread's
            // Looper, so that thread needs a Looper.
            if (!mcfSm.isQueueEmpty()) {
                mcfSm.addStateListener(new McfStateMachine.McfStateAdapter() {
                    @Override
                    public void onJobsCancelled() {
                        if (Util.DEBUG) {
                            Log.d(TAG, "onJobsCancelled dur:" + (SystemClock.uptimeMillis() - start));
                        }
                        closeAllCameraSessions(fsmContext, closeSessionListener, cameraListener);
                        new Handler().post(() -> mcfSm.removeStateListener(this));
                    }
                });
                mcfSm.cancelAllJobs(false);
            } else {
                closeAllCameraSessions(fsmContext, closeSessionListener, cameraListener);
            }
    }

    /**
     * A new HandlerThread is made per call and quit at once if no session is open. The first
     * session is closed directly, after aborting its captures when the setting asks for that.
     */
    private static void closeAllCameraSessions(FsmContext fsmContext, CloseSessionListener closeSessionListener,
                                               CameraListener cameraListener) {
        CameraStateManager cameraStateManager = CameraService.getCameraStateManager();
        List<String> cameraIds = cameraStateManager.getOpenSessionCameraIds();
        // close session in the reverse order they were opened
        Collections.reverse(cameraIds);

        if (Util.DEBUG) {
            Log.d(TAG, "closeCameraSessions size:" + cameraIds.size());
        }

        HandlerThread ht = new HandlerThread(CLOSE_SESSION_THREAD_NAME);
        ht.start();
        Handler thisHandler = new Handler(ht.getLooper());
        // close the camera sessions!
        ListIterator<String> iterator = cameraIds.listIterator();
        if (iterator.hasNext()) {
            String cameraId = iterator.next();
            if (SettingsHelper.shouldAbortCaptureBeforeClose(cameraId)) {
                CameraService.abortCaptures(cameraId, null, cameraListener, fsmContext.getHandler());
            }
            // The wrapper holds the iterator, so each completed close advances to the next camera
            // id.
            CameraService.closeCameraSession(cameraId,
                    new CloseSessionListenerWrapper(fsmContext, iterator, closeSessionListener, cameraListener, thisHandler),
                    cameraListener, fsmContext.getHandler());
        } else {
            ht.quitSafely();
        }
    }

    /**
     * Carries the shared id iterator, the caller's listener and the dedicated thread's handler
     * across the chain of session closes.
     */
    private static class CloseSessionListenerWrapper implements CloseSessionListener {
        private final ListIterator<String> mIterator;
        private final CloseSessionListener mCloseSessionListener;
        private final CameraListener mCameraListener;
        private final Handler mHandler;
        private final FsmContext mFsmContext;

        private CloseSessionListenerWrapper(FsmContext fsmContext, ListIterator<String> iterator,
                                            CloseSessionListener listener, CameraListener cameraListener,
                                            Handler handler) {
            mIterator = iterator;
            mCloseSessionListener = listener;
            mCameraListener = cameraListener;
            mHandler = handler;
            mFsmContext = fsmContext;
        }

        /**
         * If ids remain, posts the next close on the dedicated thread with itself as listener;
         * otherwise it clears mode builders and quits the thread. Either way, it forwards to the
         * caller's listener. Example: sessions opened as A then B are closed B first; B's close
         * posts A, A's close ends the thread, and the caller is notified twice.
         */
        @Override
        public void onSessionClose() {
            if (mIterator.hasNext()) {
                   mHandler.post(()-> {
                            String cameraId = mIterator.next();
                        if (SettingsHelper.shouldAbortCaptureBeforeClose(cameraId)) {
                                    CameraService.abortCaptures(cameraId, null, mCameraListener, mFsmContext.getHandler());
                                }
                        CameraService.closeCameraSession(cameraId, this, mCameraListener, mFsmContext.getHandler());
                    });
                }  else {
                    mFsmContext.getModeSetup().clearBuilders();
                    mHandler.getLooper().quitSafely();
                }
                if (mCloseSessionListener != null) {
                    mCloseSessionListener.onSessionClose();
                }
            }
        }
    }
