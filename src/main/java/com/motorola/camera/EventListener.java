package com.motorola.camera;

import androidx.annotation.NonNull;

import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.mcfmanagers.McfTouchManager;

import java.util.Collection;

/**
 * Activity listener interface.
 */
public interface EventListener extends ActivityStarter {
    /**
     * Dispatch an event to be handled.
     *
     * @param trigger Event to be dispatched
     * @return True if the event was handled. False otherwise.
     */
    boolean dispatchEvent(Trigger trigger);

    /**
     * Register callback to track state changes.
     *
     * @param listener Object to be called on state change.
     */
    void registerStateChangeListener(@NonNull StateChangeListener listener);

    /**
     * Register a collection of callbacks to track state changes.
     *
     * @param listeners Objects to be called on state change.
     */
    void registerStateChangeListener(@NonNull Collection<? extends StateChangeListener> listeners);

    /**
     * Unregister a callback from state changes.
     *
     * @param listener Object to be un-registered.
     */
    void unregisterStateChangeListener(@NonNull StateChangeListener listener);

    /**
     * Unregister the collection from state changes.
     *
     * @param listeners Objects to un-register.
     */
    void unregisterStateChangeListener(
            @NonNull Collection<? extends StateChangeListener> listeners
    );

    /**
     * Enable high brightness mode.
     *
     * @param currentMode current mode.
     */
    void enableHighBrightMode(int currentMode);

    /**
     * Check available permissions.
     *
     * @param permission desired permission
     */
    void checkPermission(final int permission);

    /**
     * Show licenses dialog
     */
    void displayLicensesDialog();

    /**
     * @return true if is on CLI display
     */
    boolean isCliDisplay();

    /**
     * @return true if device has notch screen
     */
    boolean isNotchScreen();

    /**
     * @return Unused notch area.
     */
    int getNotchUnuseArea();

    /**
     * @return MCF touch manager
     */
    McfTouchManager getMcfTouchManager();
}
