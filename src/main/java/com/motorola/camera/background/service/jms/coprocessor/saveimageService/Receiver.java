/*
 * Callback through which a save result's code and bundle are forwarded.
 */
package com.motorola.camera.background.service.jms.coprocessor.saveimageService;

import android.os.Bundle;

import androidx.annotation.Keep;

@Keep
interface Receiver {
    void onReceiveResult(int resultCode, Bundle resultData);

}
