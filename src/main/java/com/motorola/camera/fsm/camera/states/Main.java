/*
 * Registers the app-lifecycle states RESET, CLOSE_APP, EXIT and INACTIVITY in the camera FSM,
 * together with the runnables and guards their transitions use. INACTIVITY and EXIT auto-advance
 * in a chain that ends in CLOSE_APP. CLOSE_APP's CLOSE_APP_COMPLETE leads back to RESET or, if an
 * INIT arrived during the close, straight into camera init. RESET routes INIT by permission state,
 * using guards backed by PermissionsManager and a request code stored in the PERMISSIONS bundle.
 * The states share SESSION bundle flags: OPEN_AFTER_CLOSE, and ON_DESTROY, which lets RESET quit
 * the FSM looper once all cameras are closed.
 */
package com.motorola.camera.fsm.camera.states;

import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PermissionsManager;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.AddOrRemoveAvailabilityCallbackRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CloseAppExitRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CloseAppRunnable;
import com.motorola.camera.fsm.camera.states.runnables.RetryCheckRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreBooleanBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.BooleanBundleGuardRunnbale;
import com.motorola.camera.settings.CaptureIntent;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

/**
 * This camera FSM state handles application reset, close, exit and inactivity.
 */
public class Main implements iCameraState {
    /**
     * Public so other states can target these; OnlineHelpStates sends CLOSE_APP to CLOSE_KEY and
     * INACTIVE_TIMEOUT to INACTIVITY_KEY.
     */
    public static final StateKey RESET_KEY = new StateKey(StateKey.Key.RESET);
    public static final StateKey CLOSE_KEY = new StateKey(StateKey.Key.CLOSE_APP);
    public static final StateKey EXIT_KEY = new StateKey(StateKey.Key.EXIT);
    public static final StateKey INACTIVITY_KEY = new StateKey(StateKey.Key.INACTIVITY);

    @Override
    public void configure(CameraFsm.Builder builder) {

        // RESET's entry code runs SingleInstanceRunnable(false), which calls exit() and frees the
        // shared slot. Its exit code runs the true variant, which calls enter() and claims the
        // slot, waiting up to 2000 ms, so the FSM thread holds the slot while it is outside RESET.
        // Of the three INIT guards, REQUIRED and GRANTED cannot both pass on the same permission
        // answer. The optional location guard can pass alongside either, so the choice then rests
        // on how the FSM picks among passing transitions.
        CameraState state = CameraState.builder()
                .state(RESET_KEY)

                .entryCode(new SingleInstanceRunnable(false)) // SingleInstanceRunnable must be first!

                .alwaysCode(new DestroyContextRunnable())

                .exitCode(new SingleInstanceRunnable(true)) // SingleInstanceRunnable must be last!

                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INIT)
                        .to(CameraInit.INIT_PERMISSIONS_KEY)
                        .guard(new CheckCriticalPermissionsRunnable(PermissionType.REQUIRED))
                        .doBefore(new StorePermissionBundle())
                        .build())

                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INIT)
                        .to(CameraInit.INIT_PERMISSIONS_OPT_KEY)
                        .guard(new CheckOptionalPermissionsRunnable())
                        .doBefore(new StoreLocationPermissionBundle())
                        .build())

                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INIT)
                        .to(CameraInit.INIT_GET_CHARACTERISTICS_KEY)
                        .guard(new CheckCriticalPermissionsRunnable(PermissionType.GRANTED))
                        .build())

                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR_RETRY)
                        .doBefore(new RetryCheckRunnable())
                        .fireChangeEvent(false)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_CAMERA_COMPLETE)
                        .doBefore(new DestroyContextRunnable())
                        .fireChangeEvent(false)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ON_DESTROY)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "ON_DESTROY", true))
                        .doAfter(new DestroyContextRunnable())
                        .fireChangeEvent(false)
                        .build())
                .build();

        // RESET's ON_DESTROY records the flag and then runs DestroyContextRunnable in doAfter, so
        // the looper quits at once if all cameras are already closed. Otherwise
        // CLOSE_CAMERA_COMPLETE reruns the same check each time a camera finishes closing.
        builder.addState(state);

        // The reopen paths clear OPEN_AFTER_CLOSE before leaving, so a later close goes back to
        // RESET. Every completion path drops the mode builders and the STATE_LISTENER bundle.
        // ON_DESTROY here only records the flag, because the looper shutdown check exists only in
        // RESET.
        state = CameraState.builder()
                .state(CLOSE_KEY)
                .entryCode(new CloseAppRunnable())
                .alwaysCode(new AddOrRemoveAvailabilityCallbackRunnable(false))
                .exitCode(new CameraListRunnable.Builder()
                        .add(new CloseAppExitRunnable())
                        .add(new UpdateExitCountRunnable())
                        .build())
                // Go to RESET unless the OPEN_AFTER_CLOSE flag has been set by an INIT received
                // while closing (see below).
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP_COMPLETE)
                        .to(RESET_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE", false, false))
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new CleanBuilderRunnable())
                                .add(new ClearBundleRunnable(FsmContext.BundleType.STATE_LISTENER))
                                .build())
                        .build())
                // Reopen the camera directly when OPEN_AFTER_CLOSE is set and permissions are granted.
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP_COMPLETE)
                        .to(CameraInit.INIT_GET_CHARACTERISTICS_KEY)
                        .guard(new ReInitRunnable())
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                        "OPEN_AFTER_CLOSE", false))
                                .add(new CleanBuilderRunnable())
                                .add(new ClearBundleRunnable(FsmContext.BundleType.STATE_LISTENER))
                                .build())
                        .build())
                // OPEN_AFTER_CLOSE is set but a critical permission is missing: ask for it, as
                // RESET does for INIT.
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP_COMPLETE)
                        .to(CameraInit.INIT_PERMISSIONS_KEY)
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                        "OPEN_AFTER_CLOSE", false))
                                .add(new StorePermissionBundle())
                                .add(new CleanBuilderRunnable())
                                .add(new ClearBundleRunnable(FsmContext.BundleType.STATE_LISTENER))
                                .build())
                        .build())
                // INIT while closing: remember it and reopen once the close completes
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INIT)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "OPEN_AFTER_CLOSE", true))
                        .fireChangeEvent(false)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STATE_CHANGE_LISTENER_REGISTERED)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.STATE_LISTENER,
                                "STATE_LISTENER_REGISTERED", true))
                        .fireChangeEvent(false)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ON_DESTROY)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "ON_DESTROY", true))
                        .fireChangeEvent(false)
                        .build())
                .build();

        builder.addState(state);

        // EXIT passes straight on to CLOSE_APP through AUTO_ADVANCE. An ON_DESTROY arriving here
        // only sets the SESSION flag, which DestroyContextRunnable reads later in RESET.
        state = CameraState.builder()
                .state(EXIT_KEY)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(CLOSE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ON_DESTROY)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.SESSION,
                                "ON_DESTROY", true))
                        .fireChangeEvent(false)
                        .build())
                .autoTransition(true)
                .build();

        builder.addState(state);

        // The chain runs INACTIVITY to EXIT to CLOSE_APP, so an inactivity timeout closes the app
        // through the same path as an exit. INACTIVITY declares no ON_DESTROY transition of its
        // own.
        state = CameraState.builder()
                .state(INACTIVITY_KEY)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(EXIT_KEY)
                        .build())
                .autoTransition(true)
                .build();

        builder.addState(state);
    }

    /**
     * Runs on every CLOSE_APP_COMPLETE path, so no mode builders carry over into RESET or into the
     * reopen.
     */
    private static class CleanBuilderRunnable extends CameraRunnable {
        @Override
        public void run(StateKey stateKey, FsmContext context, Object extra) {
            super.run(stateKey, context, extra);

            context.clearModesBuilders();
        }
    }

    /**
     * Runs in CLOSE_APP's exit code after CloseAppExitRunnable. It bumps EXITED_COUNT once per
     * exit while FIRST_TIME_USE is false, stopping at MAX_COUNT: counts 0, 1 and 2 become 1, 2 and
     * 3, and 3 stays 3. While FIRST_TIME_SUB_MODE is true, it also sets
     * FIRST_TIME_EXIT_CAMERA_AFTER_SUB_MODE whenever MODE_MENU holds anything but MODE_OTHER; it
     * never clears that flag.
     */
    private static class UpdateExitCountRunnable extends CameraRunnable {
        private static int MAX_COUNT = 3;

        @Override
        public void run(StateKey stateKey, FsmContext context, Object extra) {
            super.run(stateKey, context, extra);

            Setting setting = SettingsManager.get(SettingsManager.FIRST_TIME_USE);
            boolean flag = (boolean) setting.getValue();
            setting = SettingsManager.get(SettingsManager.EXITED_COUNT);
            int count = (int) setting.getValue();
            if (!flag && count < MAX_COUNT) {
                SettingsManager.set(SettingsManager.EXITED_COUNT, count + 1);
            }

            setting = SettingsManager.get(SettingsManager.FIRST_TIME_SUB_MODE);
            boolean isFirstTime = (boolean) setting.getValue();
            if (isFirstTime) {
                int currentMode = (int) SettingsManager.get(SettingsManager.MODE_MENU).getValue();
                if (currentMode != SettingsManager.MODE_OTHER) {
                    SettingsManager.set(SettingsManager.FIRST_TIME_EXIT_CAMERA_AFTER_SUB_MODE, true);
                }
            }
        }
    }

    /**
     * Quits the FSM handler's looper only when the SESSION flag ON_DESTROY is set and
     * CameraService reports all cameras closed; otherwise it does nothing, so it can run
     * repeatedly. quitSafely lets messages already due finish but drops those scheduled for later.
     */
    private static class DestroyContextRunnable extends CameraRunnable {
        private static final String TAG = DestroyContextRunnable.class.getSimpleName();

        @Override
        public void run(StateKey stateKey, FsmContext context, Object extra) {
            super.run(stateKey, context, extra);

            if (context.getBundle(FsmContext.BundleType.SESSION).getBoolean("ON_DESTROY", false) &&
                    CameraService.getCameraStateManager().allCamerasClosed()) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Shutting down FSM handler thread");
                }
                context.getHandler().getLooper().quitSafely();
            }
        }
    }

    /**
     * Gates FSM threads through one static slot shared by every instance in the process. The
     * identifier is the calling thread's id from Process.myTid(), and mEnter picks between enter()
     * and exit().
     */
    private static class SingleInstanceRunnable extends CameraRunnable {
        private final static String TAG = SingleInstanceRunnable.class.getSimpleName();
        private static final long WAIT_TIMEOUT = 2000L;
        private final boolean mEnter;
        /**
         * The holder is both the lock and the wait/notify monitor; a null identifier means the
         * slot is free.
         */
        private final static InstanceHolder sActiveInstance = new InstanceHolder();

        private static class InstanceHolder {
            Object identifier = null;
        }

        SingleInstanceRunnable(boolean enter) {
            mEnter = enter;
        }

        @Override
        public void run(StateKey stateKey, FsmContext context, Object extra) {
            super.run(stateKey, context, extra);

            Integer tid = android.os.Process.myTid();
            if (mEnter) {
                enter(tid);
            } else {
                exit(tid);
            }
        }

        private static void enter(Object identifier) {
            if (Util.DEBUG) Log.d(TAG, "\\ " + " identifier:" + identifier);
            synchronized (sActiveInstance) {
                // A deadline keeps the total wait bounded across wakeups. Starting at uptime 10000
                // gives a deadline of 12000, and a wakeup at 10500 with the slot still held waits
                // only the remaining 1500 ms. The loop also rechecks after spurious wakeups.
                long deadline = SystemClock.uptimeMillis() + WAIT_TIMEOUT;
                while (sActiveInstance.identifier != null) {
                    long remainingTime = deadline - SystemClock.uptimeMillis();
                    if (remainingTime <= 0) {
                        Log.e(TAG, String.format("timed out (waiting on %s)", sActiveInstance.identifier));
                        break;
                    }
                    try {
                        sActiveInstance.wait(remainingTime);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // This line is reached on a free slot, on timeout or on interrupt. In the last two
                // cases the previous holder's identifier is overwritten and this thread takes the
                // slot anyway.
                sActiveInstance.identifier = identifier;
                if (Util.DEBUG) Log.d(TAG, " \\ " + "identifier:" + identifier);
            }
        }

        private static void exit(Object identifier) {
            if (Util.DEBUG) Log.d(TAG, " / " + "identifier:" + identifier);
            synchronized (sActiveInstance) {
                // equals compares the boxed tid values, which == might not, since each run boxes
                // its own Integer. If no holder is recorded, as on a RESET entry before any RESET
                // exit, or if another thread took over after a timeout, only the mismatch is
                // logged and the slot is left unchanged.
                if (identifier.equals(sActiveInstance.identifier)) {
                    sActiveInstance.identifier = null;
                    // notify wakes a single waiter, which then takes the slot. The remaining
                    // waiters keep waiting until the slot is freed again or their own deadline
                    // passes.
                    sActiveInstance.notify();
                    if (Util.DEBUG) Log.d(TAG, "/ " + " identifier:" + identifier);
                } else {
                    Log.e(TAG, String.format("instance mismatch (expected %s, got %s)",
                            identifier, sActiveInstance.identifier));
                }
            }
        }
    }

    /**
     * Stores request code 2 in the PERMISSIONS bundle before INIT moves to INIT_PERMISSIONS_OPT,
     * which keeps it distinct from the 1 that StorePermissionBundle stores.
     */
    private static class StoreLocationPermissionBundle extends CameraRunnable {
        @Override
        public void run(StateKey stateKey, FsmContext context, Object extra) {
            super.run(stateKey, context, extra);

            context.getBundle(FsmContext.BundleType.PERMISSIONS).putInt(
                    "perm_request_code", 2);
        }
    }

    /**
     * Stores code 1 before both paths into INIT_PERMISSIONS: RESET's INIT when critical
     * permissions are missing, and CLOSE_APP_COMPLETE's unguarded path.
     */
    private static class StorePermissionBundle extends CameraRunnable {
        @Override
        public void run(StateKey stateKey, FsmContext context, Object extra) {
            super.run(stateKey, context, extra);

            context.getBundle(FsmContext.BundleType.PERMISSIONS).putInt(
                    "perm_request_code", 1);
        }
    }

    /**
     * Passes only when FIRST_TIME_CHECK_LOCATION_PERMISSION is true, the app is not secure, not in
     * service mode and not a quick-draw launch, and ACCESS_FINE_LOCATION is not granted. Failing
     * any of these leaves INIT to the critical-permission guards.
     */
    private static class CheckOptionalPermissionsRunnable
            implements GuardedTransitionRunnable<FsmContext> {
        @Override
        public boolean canTransition(FsmContext context, Object setting) {
            Setting allowSetting = SettingsManager.get(SettingsManager.CAPTURE_INTENT);
            CaptureIntent captureIntent = (CaptureIntent) allowSetting.getValue();
            allowSetting = SettingsManager.get(
                    SettingsManager.FIRST_TIME_CHECK_LOCATION_PERMISSION);
            // The setting's persist behavior reads it before getValue() is used below.
            allowSetting.getPersistBehavior().performRead(allowSetting);

            boolean isQuickDrawLaunch = captureIntent.isQuickDrawLaunch();
            boolean allowed = (boolean) allowSetting.getValue() &&
                    !CameraApp.getInstance().isSecure() &&
                    !SettingsHelper.isServiceMode() &&
                    !isQuickDrawLaunch;
            boolean permitted = PermissionsManager.getInstance()
                    .getPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);

            return allowed && !permitted;
        }
    }

    /**
     * One class serves two guards. REQUIRED passes when PermissionsManager reports a missing
     * critical permission and GRANTED when it reports none, so for a given answer exactly one
     * instance passes. The second argument is ignored.
     */
    private static class CheckCriticalPermissionsRunnable
            implements GuardedTransitionRunnable<FsmContext> {
        private final PermissionType mPermissionType;

        CheckCriticalPermissionsRunnable(PermissionType type) {
            mPermissionType = type;
        }

        @Override
        public boolean canTransition(FsmContext context, Object ignored) {
            return (mPermissionType == PermissionType.REQUIRED &&
                    PermissionsManager.getInstance().isMissingCriticalPermissions()) ||
                    (mPermissionType == PermissionType.GRANTED &&
                            !PermissionsManager.getInstance().isMissingCriticalPermissions());
        }
    }

    public enum  PermissionType {
        REQUIRED,
        GRANTED
    }

    /**
     * The reopen guard needs both the GRANTED check and the SESSION flag OPEN_AFTER_CLOSE, which
     * in this file only CLOSE_APP's INIT transition sets to true. A missing flag counts as false.
     */
    private static class ReInitRunnable extends CheckCriticalPermissionsRunnable {
        ReInitRunnable() {
            super(PermissionType.GRANTED);
        }

        @Override
        public boolean canTransition(FsmContext context, Object ignored) {
            return super.canTransition(context, ignored) &&
                    context.getBundle(FsmContext.BundleType.SESSION).getBoolean(
                            "OPEN_AFTER_CLOSE", false);
        }
    }
}
