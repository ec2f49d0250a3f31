/*
 * Turns messages from the background capture service into work items for a `JobIntentService`
 * component in the same app package, always enqueued under one fixed job id. An image-complete
 * message with OK status becomes an alternate-image save carrying file keys. A non-OK status, or
 * an image cancel, becomes a normal save; a plain cancel becomes a cancel action. Each request
 * bundle carries a `ResultReceiver` bound to a private handler thread. When the service reports
 * back, that result is turned into a `PROCESS_JOB_COMPLETE` message sent to the interface given to
 * `setServiceInterface`; if none is set, the report is skipped.
 */
package com.motorola.camera.background.service.jms.coprocessor.saveimageService;

import static com.motorola.camera.background.service.jms.coprocessor.saveimageService.SaveImageServiceHandler.BackGroundTaskConstant.*;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.motorola.camera.background.common.RegisteredProcDef;
import com.motorola.camera.background.common.ReturnCode;
import com.motorola.camera.background.common.TaskId;
import com.motorola.camera.background.common.Utils;
import com.motorola.camera.background.common.msg.IBgMsgIntf;
import com.motorola.camera.background.common.msg.MsgCancelJobImage;
import com.motorola.camera.background.common.msg.MsgProcessJobComplete;
import com.motorola.camera.background.common.msg.MsgProcessJobCompleteImage;
import com.motorola.camera.background.common.msg.MsgType;

@Keep
/**
 * Handler for the SAVE_IMAGE_SERVICE interface type
 *
 * Implements the BackgroundCapture responsibilities for the Save Image service
 */
public class SaveImageServiceHandler {
    /**
     * Static, so every instance shares it; its id is the `procId` sent with completion reports.
     */
    private static RegisteredProcDef mIdentity = RegisteredProcDef.SAVE_IMAGE_SERVICE;
    private Context mContext;
    private final String mBgServiceCompPkg;
    private final  String mBgServiceCompClassName;
    private Handler mHandler;
    private static final String TAG = SaveImageServiceHandler.class.getSimpleName();
    private IBgMsgIntf mServiceCallbackHandler = null;

    /**
     * Constructor
     */
    public SaveImageServiceHandler(@NonNull Context context)
    {
        mContext = context;
        mBgServiceCompPkg = context.getPackageName();
        // The target package is taken from the caller's context, so the save service must be
        // declared in this same app package under this class name.
        mBgServiceCompClassName = "com.motorola.camera.service.BackgroundSaveImageService";
        createHandler();
    }

    public interface BackGroundTaskConstant {
        /**
         * Every enqueue in this class uses this id for the same component, as `JobIntentService`
         * expects for work aimed at one service class.
         */
        static final int JOB_ID = 256;
        String TASK_ID = "TASK_ID";
        String DB_URL = "DB_URI";
        String SAVE_HNDL_CALLBACK = "SAVE_HANDLER_CALLBACK";
        String EXIF = "EXIF";
        String MAKERNOTE = "MAKERNOTE";
        String ALTERNATE_SHOT_BUFFER = "ALTERNATE_SHOT_BUFFER";
        String ALTERNATE_SHOT_BUFFER_THUMB = "ALTERNATE_SHOT_BUFFER_THUMB";
        String APP6 = "APP6";
        String ACTION_SAVE_ALT_IMAGE_MSG = "action.SAVE_ALT_IMAGE_MSG";
        String ACTION_SAVE_IMAGE_MSG = "action.SAVE_IMAGE_MSG";
        String ACTION_CANCEL_SAVE_JOB = "action.ACTION_CANCEL_SAVE_JOB";
        String SAVE_ERROR_UNKNOWN = "SAVE_ERROR_UNKNOWN";
        String SAVE_ERROR_WRITE_FAIL = "SAVE_ERR_WRITE_FAIL";
        String SAVE_ERROR_INSERT_MEDIA_STORE_FAIL = "SAVE_ERROR_INSERT_MEDIA_STORE_FAIL";
        String FOREGROUND_SERVICE = "foregroundService";
        /**
         * Result codes the save service returns; `resultReceiver` recognises only these two and
         * ignores any other value.
         */
        int SUCCESS = 0;
        int FAIL = 1;
    }

    private void createHandler() {
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // The callback consumes every message posted directly to this handler. The handler's real
        // use is to give each `SaveServiceResultReceiver` a thread, so save results arrive on this
        // background looper rather than on the caller's thread.
        mHandler = new Handler(handlerThread.getLooper(), message -> {
            return true; //every message is consumed without further handling
        });
    }

    /**
     * Return the Registered Process identity value
     * @return RegisteredProcDef of this interface
     */
    public RegisteredProcDef identity()
    {
        return mIdentity;
    }

     /**
     * Set the interface for BG Service Message processing
     */
    public void setServiceInterface(IBgMsgIntf serviceCallbackHandler)
    {
        mServiceCallbackHandler = serviceCallbackHandler;
    }

    private IBgMsgIntf getServiceInterface() { return mServiceCallbackHandler;}


    /*
    this is used to save images.
    bundle is passed to the image service.
     */
    private synchronized void callBgSaveImageService(Context context,
                                                    String actionMsg,
                                                    Bundle bundle) {
        // The action string selects what the save service does, and the bundle's keys are copied
        // into the intent's extras.
        Intent intent = new Intent();
        intent.setAction(actionMsg);
        intent.putExtras(bundle);
        if (Utils.Companion.getDEBUG())
            Log.d(TAG,"callBgSaveImageService Job posted " + intent + " Has bundle " + bundle);
        JobIntentService.enqueueWork(context,
                new ComponentName(mBgServiceCompPkg, mBgServiceCompClassName),
                BackGroundTaskConstant.JOB_ID,
                intent);
    }
    /**
     * Message processing interface
     *
     * Used by the Background Capture Service to exchange Job and vendor specific messages
     */
    private IBgMsgIntf saveImgSvcHandler = new IBgMsgIntf.Stub() {

        // The class loader is set before `getParcelable` so that `TaskId` can be unparcelled from
        // the bundle. SUCCESS and FAIL call the same method, so the job manager receives the same
        // completion message in either case.
        Receiver resultReceiver = (resultCode, resultData) -> {
            resultData.setClassLoader(TaskId.class.getClassLoader());
            TaskId taskId = resultData.getParcelable(TASK_ID);
            if (Utils.Companion.getDEBUG()) {
                Log.d(TAG, "onReceiveResult " + taskId);
            }
            switch (resultCode) {
                case SUCCESS:
                    handleProcJobComplete(taskId);
                    break;
                case FAIL:
                    handleProcJobComplete(taskId);
                    break;
            }
        };
        /**
         * Asynchronous transaction channel
         *
         * @param procId
         * @param msgType
         * @param taskId
         * @param params
         * @param status
         * @return - Indicates success or failure to process the transaction
         */
        @Override
        public ReturnCode processMsg(int procId, MsgType msgType, TaskId taskId, String params, ReturnCode status)
                throws RemoteException{


            // Message types without a case are ignored. This method returns OK whatever happens,
            // because the actual outcome is reported later through `handleProcJobComplete`.
            switch (msgType) {
                case PROCESS_JOB_COMPLETE_IMAGE:
                    processBgProcessCapture(msgType, taskId, params);
                    break;
                case CANCEL_JOB:
                    processCancelJob(taskId);
                    break;
                case CANCEL_JOB_IMAGE:
                    // An image cancel does not cancel anything; it falls back to a normal save,
                    // using the job context from the message as the database reference.
                    MsgCancelJobImage.Companion.Params cancelJobParam = MsgCancelJobImage.Companion.parseMsg(params);
                    String appContext = cancelJobParam.getJobContext();
                    processNormalProcessCapture(taskId, appContext);
                    break;
                default:
            };
            return ReturnCode.OK;
        }

        /**
         * Asynchronous control channel
         *
         * @param procId
         * @param msgType
         * @param taskId
         * @param params
         * @param status
         * @return - Indicates success or failure to process the transaction
         */
        @Override
        public ReturnCode processCtlMsg(int procId, MsgType msgType, TaskId taskId, String params, ReturnCode status)
                throws RemoteException{
            // Control messages are accepted and ignored.
            return ReturnCode.OK;
        }

        private void processBgProcessCapture(MsgType msgType, TaskId taskId, String params){
            // A wrong type is only logged; parsing continues with the given params.
            if (msgType != MsgType.PROCESS_JOB_COMPLETE_IMAGE) {
                Log.e(TAG,"processBgProcessCapture: Invalid message type ($type)");
            }
            MsgProcessJobCompleteImage.Companion.Params msgProcJobImage;
            msgProcJobImage = MsgProcessJobCompleteImage.Companion.parseMsg(params);

            String appContext = msgProcJobImage.getAppContext();
            ReturnCode status = msgProcJobImage.getStatus();
            if (Utils.Companion.getDEBUG()) {
                Log.d(TAG,"processBgProcessCapture: taskId = " + taskId + " appContext: " + appContext + " status: " + status);
            }

            // Only an OK status sends the alternate-image save with its five file keys. Any other
            // status falls back to a normal save of the same task.
            if (status == ReturnCode.OK ) {
                String jobContext = msgProcJobImage.getJobContext();
                long jpegFileKey = msgProcJobImage.getJpegFileKey();
                long jpegThumbnailFileKey = msgProcJobImage.getJpegThumbnailFileKey();
                long exifFileKey = msgProcJobImage.getExifFileKey();
                long makerNotesFileKey = msgProcJobImage.getMakerNotesFileKey();
                long app6FileKey = msgProcJobImage.getApp6FileKey();
                if (Utils.Companion.getDEBUG()) {
                    Log.d(TAG, "processBgProcessCapture: jobId = " + taskId + " " +
                            "appContext: " + appContext +
                            " jobContext: " + jobContext +
                            " jpegFileKey: " + jpegFileKey +
                            " jpegThumbnailFileKey: " + jpegThumbnailFileKey +
                            " exifFileKey: " + exifFileKey +
                            " makerNotesFileKey: " + makerNotesFileKey +
                            " app6FileKey: " + app6FileKey +
                            " status: " + status);
                }

                Bundle bundle = new Bundle();
                // `DB_URL` holds the app context string taken from the message, and the service
                // receives it under that key.
                bundle.putString(DB_URL, appContext);
                bundle.putParcelable(TASK_ID, taskId);
                bundle.putLong(ALTERNATE_SHOT_BUFFER, jpegFileKey);
                bundle.putLong(ALTERNATE_SHOT_BUFFER_THUMB, jpegThumbnailFileKey);
                bundle.putLong(EXIF, exifFileKey);
                bundle.putLong(MAKERNOTE, makerNotesFileKey);
                bundle.putLong(APP6, app6FileKey);
                // A new receiver is created for each request, but they all forward to the same
                // `resultReceiver` and run on `mHandler`'s thread.
                bundle.putParcelable(SAVE_HNDL_CALLBACK, new SaveServiceResultReceiver(mHandler ,resultReceiver));
                callBgSaveImageService(mContext,ACTION_SAVE_ALT_IMAGE_MSG,bundle);
            } else {
                Log.w(TAG, "processBgProcessCapture failed: Defaulting to normal process, " +
                        "jobId = " + taskId + " ReturnCode = " + status);
                processNormalProcessCapture(taskId, appContext);
            }
        }

        private void processNormalProcessCapture(TaskId taskId, String appContext) {
            if (Utils.Companion.getDEBUG()) {
                Log.d(TAG,"processNormalProcessCapture : taskId = " + taskId + " appContext: " + appContext );
            }
            // The normal-save bundle has only the database reference, the task id and the
            // callback; it carries no file keys.
            Bundle bundle = getTaskBundleForNormalShot(taskId, appContext);
            callBgSaveImageService(mContext,ACTION_SAVE_IMAGE_MSG,bundle);
        }

        private void processCancelJob(@NonNull TaskId taskId) {
            // The cancel bundle has no `DB_URL`; the service gets only the task id and the
            // callback to report back on.
            Bundle bundle = new Bundle();
            bundle.putParcelable(TASK_ID, taskId);
            bundle.putParcelable(SAVE_HNDL_CALLBACK, new SaveServiceResultReceiver(mHandler ,resultReceiver));
            callBgSaveImageService(mContext,ACTION_CANCEL_SAVE_JOB,bundle);
        }

        private Bundle getTaskBundleForNormalShot(TaskId taskId, String appContext) {
            Bundle bundle = new Bundle();
            bundle.putString(DB_URL, appContext);
            bundle.putParcelable(TASK_ID, taskId);
            bundle.putParcelable(SAVE_HNDL_CALLBACK, new SaveServiceResultReceiver(mHandler, resultReceiver));
            return bundle;
        }

        private void handleProcJobComplete (TaskId taskId) {
            try {
                if (Utils.Companion.getDEBUG()) {
                    Log.d(TAG, "calling JobMgrService processJobComplete from APP: "
                            + "taskId: " + taskId);
                }
                // The completion message is always built as "DONE", "DONE" with OK, no matter
                // which result code triggered it.
                String params = MsgProcessJobComplete.Companion.createMsg("DONE",
                        "DONE",  ReturnCode.OK);
                // If no service interface has been set yet, the completion is not reported.
                if (getServiceInterface() != null) {
                    getServiceInterface().processMsg(mIdentity.getId(),
                            MsgType.PROCESS_JOB_COMPLETE,
                            taskId,
                            params,
                            ReturnCode.OK);
                }
            } catch (RemoteException ex) {
                // A failed remote call is logged and swallowed, so no exception reaches the
                // result-delivery thread.
                Log.e(TAG, "JobMgrService processJobComplete() exception: " + ex);
                ex.printStackTrace();
            }
        }
    };
        
    /**
     * The Binder stub that the background service uses to send messages to this handler.
     */
    public IBgMsgIntf msgIntf() { return saveImgSvcHandler;}

    @Keep
    class SaveServiceResultReceiver extends ResultReceiver {
        private Receiver mReceiver;

        // Constructor takes a handler
        SaveServiceResultReceiver(Handler handler, @NonNull Receiver receiver) {
            super(handler);
            mReceiver = receiver;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (mReceiver != null) {
                mReceiver.onReceiveResult(resultCode, resultData);
            }
        }
    }
}
