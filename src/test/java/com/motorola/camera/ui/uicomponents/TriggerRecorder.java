package com.motorola.camera.ui.uicomponents;

import androidx.annotation.NonNull;

import com.motorola.camera.EventListener;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.mcfmanagers.McfTouchManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stands in for the camera's controller beside a component under test: it records the triggers
 * and activity launches the component hands it, where the controller would feed the state machine.
 */
public class TriggerRecorder implements EventListener {
    public final List<Trigger.Event> events = new ArrayList<>();
    public final List<Util.ActivityLaunchRequestInfo> launches = new ArrayList<>();

    @Override
    public boolean dispatchEvent(Trigger trigger) {
        events.add(trigger.getEvent());
        return true;
    }

    @Override
    public void startActivity(Util.ActivityLaunchRequestInfo activityLaunchRequestInfo) {
        launches.add(activityLaunchRequestInfo);
    }

    @Override
    public void registerStateChangeListener(@NonNull StateChangeListener listener) { }

    @Override
    public void registerStateChangeListener(
            @NonNull Collection<? extends StateChangeListener> listeners) { }

    @Override
    public void unregisterStateChangeListener(@NonNull StateChangeListener listener) { }

    @Override
    public void unregisterStateChangeListener(
            @NonNull Collection<? extends StateChangeListener> listeners) { }

    @Override
    public void enableHighBrightMode(int currentMode) { }

    @Override
    public void checkPermission(int permission) { }

    @Override
    public void displayLicensesDialog() { }

    @Override
    public boolean isCliDisplay() {
        return false;
    }

    @Override
    public boolean isNotchScreen() {
        return false;
    }

    @Override
    public int getNotchUnuseArea() {
        return 0;
    }

    @Override
    public McfTouchManager getMcfTouchManager() {
        return null;
    }
}
