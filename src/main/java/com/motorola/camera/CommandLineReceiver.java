/*
 * Turns a zoom broadcast into a ZOOM_JUMP trigger. The float zoom extra is copied into a Bundle
 * under ZOOM_JUMP_X and sent to the injected EventListener.
 */
package com.motorola.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.camera.fsm.camera.Trigger;

public class CommandLineReceiver extends BroadcastReceiver {

    public EventListener mEventListener;

    public CommandLineReceiver(EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if ("com.motorola.camera.ACTION_SET_ZOOM".equals(action)) {
            float zoomValue = intent.getFloatExtra("com.motorola.camera_zoom_value", -1f);
            // The -1 default marks a missing extra. Negative values are ignored, while zero passes
            // through as a valid zoom.
            if (zoomValue >= 0) {
                Bundle params = new Bundle();
                params.putFloat("ZOOM_JUMP_X", zoomValue);
                mEventListener.dispatchEvent(new Trigger(Trigger.Event.ZOOM_JUMP, params));
            }
        }
    }
}
