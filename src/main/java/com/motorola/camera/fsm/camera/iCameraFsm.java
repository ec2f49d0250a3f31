/*
 * Contract for passing a trigger value and a typed notification to a state machine.
 */
package com.motorola.camera.fsm.camera;

import com.motorola.camera.Notifier;

public interface iCameraFsm<E>
{
    public boolean sendTrigger(E trigger);
    public void sendNotify(Notifier.TYPE type, Object obj);
}
