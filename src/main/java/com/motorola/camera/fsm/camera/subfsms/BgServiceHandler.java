/*
 * Supplies the binder stub through which a background service sends messages back to the camera.
 * Plain messages are only logged and acknowledged, while control messages of type PROCESS_JOB_ACK
 * report a job's transfer outcome to BgJobTransferService. Both callbacks return ReturnCode.OK for
 * every input.
 */
package com.motorola.camera.fsm.camera.subfsms;

import android.content.Context;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.background.common.ReturnCode;
import com.motorola.camera.background.common.TaskId;
import com.motorola.camera.background.common.msg.IBgMsgIntf;
import com.motorola.camera.background.common.msg.MsgType;
import com.motorola.camera.jms.BgJobTransferService;

public class BgServiceHandler {

    private static final String TAG = BgServiceHandler.class.getSimpleName();
    Context context = null;

    public BgServiceHandler(Context c){
        context = c;
    }

    /**
     * Binder object for the background service.
     *
     * This object has two sets of interface APIs :
     *  - one for generic message exchange
     *  - a second set of APIs for generic task control messages
     */
    public IBgMsgIntf bgServiceMsgIntf = new IBgMsgIntf.Stub() {

        // Logs only when Util.DEBUG is set, and returns OK without acting on the message.
        @Override
        public ReturnCode processMsg(int receiverClientModule, MsgType msgType, TaskId taskHandleId, String msg,
                ReturnCode returnCode) {

            if (Util.DEBUG) {
                Log.d(TAG, "processMsg caller =" + receiverClientModule + "msgType = " + msgType
                        + " taskId = " + taskHandleId
                        + " msg type = " + msgType + " jobDescription=" + msg);
            }
            return ReturnCode.OK;
        }

        @Override
        public ReturnCode processCtlMsg(int receiverClientModule, MsgType msgType, TaskId taskHandleId, String ctlMsg,
                ReturnCode ctlMsgReturnCode) {

            if(Util.DEBUG) {
                Log.d(TAG, "processCtlMsg: caller = " + receiverClientModule + " msgtype = " + msgType +
                " taskId = " + taskHandleId + " msg = " + ctlMsg + "return code = " + ctlMsgReturnCode);
            }

            ReturnCode returnCode = ReturnCode.OK;

            switch(msgType){

                case PROCESS_JOB_ACK:
                    // The job counts as transferred successfully only when the sender's return
                    // code is OK; the third argument is passed as null.
                    BgJobTransferService.notifyTransferJobStatus(taskHandleId.getJobNum(), ctlMsgReturnCode == ReturnCode.OK,
                            null);
                break;

                default: {
                    // Other types are logged as warnings but still answered with OK.
                    Log.w(TAG, "Unhandled msg type: "+msgType);
                    break;
                }
            }

            return returnCode;
        }
    };

}
