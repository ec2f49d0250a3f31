/*
 * Translates headset plug broadcasts into HEADSET_PLUG triggers for the injected EventListener.
 * Only broadcasts whose microphone extra equals 1 are handled. Plug and unplug are posted to the
 * app handler with a 1000 ms delay, while any other state is dispatched at once as UNKNOWN.
 */
package com.motorola.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.camera.fsm.camera.Trigger;

public class HeadsetReceiver extends BroadcastReceiver {

    public EventListener mEventListener;

    public HeadsetReceiver(EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            int state = intent.getIntExtra("state", -1);
            int microphone = intent.getIntExtra("microphone", -1);
            // A missing microphone extra yields -1 and is ignored just like 0, so headsets without
            // a mic never reach the listener.
            if (microphone != 1) return;

            switch (state) {
                case 0:
                    // unplugged
                    final Trigger.HeadsetPlugStatus status =
                            Trigger.HeadsetPlugStatus.UNPLUG;
                    // The dispatch runs one second later on CameraApp's handler rather than inside
                    // onReceive, so the listener is called on that handler's thread.
                    CameraApp.sInstance.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEventListener.dispatchEvent(new Trigger(Trigger.Event.HEADSET_PLUG, status));
                        }
                    }, 1000L);
                    break;
                case 1:
                    // plugged
                    final Trigger.HeadsetPlugStatus status2 =
                            Trigger.HeadsetPlugStatus.PLUG;
                    CameraApp.sInstance.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEventListener.dispatchEvent(new Trigger(Trigger.Event.HEADSET_PLUG, status2));
                        }
                    }, 1000L);
                    break;
                // A missing state extra (-1) lands here and is dispatched immediately, without the
                // delay.
                default:
                    mEventListener.dispatchEvent(new Trigger(Trigger.Event.HEADSET_PLUG,
                            Trigger.HeadsetPlugStatus.UNKNOWN));
                    break;
            }
        }
    }
}
