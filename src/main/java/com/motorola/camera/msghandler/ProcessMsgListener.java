package com.motorola.camera.msghandler;

import android.os.Bundle;

import com.motorola.camera.background.common.TaskId;
import com.motorola.camera.background.common.msg.MsgType;

/**
 * Callback for the outcome of processing a message of msgType for a camera and task.
 */
public interface ProcessMsgListener {
    enum ProcessMsgStatusCode {
        SUCCESS,
        FAIL
    }

    /**
     * Called on completion of the callback. Each handler will implement this
     * function.
     */
    void onProcessJobComplete(int cameraId, MsgType msgType, TaskId taskId,
            ProcessMsgStatusCode result, Bundle bundle);
}
