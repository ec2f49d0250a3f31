package com.motorola.camera.fsm.camera.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.motorola.camera.JsonConfig;
import com.motorola.camera.PermissionsManager;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The camera state machine built by CameraFsmFactory, driven through its own states and runnables. */
@RunWith(RobolectricTestRunner.class)
public class CameraFsmTest {

    /** Queues the states the machine enters, in order, from the FSM's handler thread. */
    private static final class EnteredStates extends StateChangeListener {
        private final Collection<StateKey> mKeys;
        private final BlockingQueue<StateKey> mEntered = new LinkedBlockingQueue<>();
        volatile FsmContext mContext;

        EnteredStates(StateKey... keys) {
            mKeys = Arrays.asList(keys);
        }

        @NonNull
        @Override
        public Collection<StateKey> getStatesToListenFor() {
            return mKeys;
        }

        @Override
        public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
            if (event.mType == ChangeEvent.Type.ENTERING) {
                mContext = event.getContext();
                mEntered.add(event.mState);
            }
        }

        /**
         * The next state entered, waited for up to a minute; time passes for the machine meanwhile
         * (the clock is Robolectric's).
         */
        StateKey next() throws InterruptedException {
            long end = System.currentTimeMillis() + 60_000;
            while (System.currentTimeMillis() < end) {
                StateKey key = mEntered.poll(100, TimeUnit.MILLISECONDS);
                if (key != null) {
                    return key;
                }
                SystemClock.sleep(100);
            }
            return null;
        }
    }

    /** The permissions the app asks for: camera and storage are critical, the others optional. */
    private static final String[] PERMISSIONS =
            PermissionsManager.PERMISSIONS.toArray(new String[0]);

    private Activity mActivity;
    private ShadowApplication mApplication;

    /** Grants or denies the app's permissions, as the activity reports them. */
    private void setPermissions(boolean granted) {
        if (mActivity == null) {
            mActivity = Robolectric.buildActivity(Activity.class).setup().get();
            mApplication = shadowOf(RuntimeEnvironment.getApplication());
        }
        if (granted) {
            mApplication.grantPermissions(PERMISSIONS);
        } else {
            mApplication.denyPermissions(PERMISSIONS);
        }
        PermissionsManager.getInstance().updatePermissions(mActivity);
    }

    /** A new machine, sent INIT while critical permissions are missing: it waits for them. */
    private CameraFsm startWaitingForPermissions(EnteredStates entered) throws Exception {
        setPermissions(false);
        // As Controller does before it creates the machine.
        JsonConfig.parseJson(RuntimeEnvironment.getApplication());
        CameraFsm fsm = CameraFsmFactory.createFsm();
        fsm.addStateListener(entered, entered.getStatesToListenFor());
        fsm.sendTrigger(new Trigger(Trigger.Event.INIT));
        assertEquals(CameraInit.INIT_PERMISSIONS_KEY, entered.next());
        return fsm;
    }

    /**
     * CLOSE_APP and INIT, both queued before the close completes, as when the activity restarts at
     * once. The machine's handler is held until both are queued, so that nothing the close starts
     * can come back between them.
     */
    private static void closeAndInitAtOnce(CameraFsm fsm, EnteredStates entered) {
        CountDownLatch queued = new CountDownLatch(1);
        entered.mContext.getHandler().post(() -> {
            try {
                queued.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        fsm.sendTrigger(new Trigger(Trigger.Event.CLOSE_APP));
        fsm.sendTrigger(new Trigger(Trigger.Event.INIT));
        queued.countDown();
    }

    @Test
    public void initWaitsForCriticalPermissionsThenLoadsCharacteristics() throws Exception {
        EnteredStates entered = new EnteredStates(CameraInit.INIT_PERMISSIONS_KEY, Main.RESET_KEY,
                CameraInit.INIT_GET_CHARACTERISTICS_KEY);
        startWaitingForPermissions(entered);

        // The user grants them: the permission callback set on entry sends
        // PERMISSION_RESULTS, which goes through RESET and starts init again.
        setPermissions(true);
        PermissionsManager.getInstance().permissionRequestResult(PermissionsManager.PERM_REQ_START_UP);

        assertEquals(Main.RESET_KEY, entered.next());
        assertEquals(CameraInit.INIT_GET_CHARACTERISTICS_KEY, entered.next());
    }

    @Test
    public void closeResetsUnlessInitArrivesWhileClosing() throws Exception {
        EnteredStates entered = new EnteredStates(CameraInit.INIT_PERMISSIONS_KEY, Main.CLOSE_KEY,
                Main.RESET_KEY, CameraInit.INIT_GET_CHARACTERISTICS_KEY);
        CameraFsm fsm = startWaitingForPermissions(entered);

        fsm.sendTrigger(new Trigger(Trigger.Event.CLOSE_APP));
        assertEquals(Main.CLOSE_KEY, entered.next());
        assertEquals(Main.RESET_KEY, entered.next());

        fsm.sendTrigger(new Trigger(Trigger.Event.INIT));
        assertEquals(CameraInit.INIT_PERMISSIONS_KEY, entered.next());
        setPermissions(true);
        // INIT is queued before the close completes: the close then reopens the camera instead of
        // resetting.
        closeAndInitAtOnce(fsm, entered);
        assertEquals(Main.CLOSE_KEY, entered.next());
        assertEquals(CameraInit.INIT_GET_CHARACTERISTICS_KEY, entered.next());
    }

    @Test
    public void initWhileClosingWithoutPermissionsAsksForThem() throws Exception {
        EnteredStates entered = new EnteredStates(CameraInit.INIT_PERMISSIONS_KEY, Main.CLOSE_KEY);
        CameraFsm fsm = startWaitingForPermissions(entered);

        // The activity restarts at once, its critical permissions still missing: the close ends
        // in the permission request, as an INIT in RESET would.
        closeAndInitAtOnce(fsm, entered);
        assertEquals(Main.CLOSE_KEY, entered.next());
        assertEquals(CameraInit.INIT_PERMISSIONS_KEY, entered.next());
    }

    @Test
    public void openCameraErrorClosesTheAppAndAsksForARetry() throws Exception {
        EnteredStates entered = new EnteredStates(CameraInit.INIT_PERMISSIONS_KEY,
                ErrorState.ERROR_KEY, Main.CLOSE_KEY, Main.RESET_KEY);
        CameraFsm fsm = startWaitingForPermissions(entered);

        Bundle error = new Bundle();
        error.putBoolean("OPEN_CAMERA_ERROR", true);
        fsm.sendTrigger(new Trigger(Trigger.Event.ERROR, error));

        // The error state shows no popup for an open failure: it closes the app with the retry
        // flag set, and the close ends in RESET.
        assertEquals(ErrorState.ERROR_KEY, entered.next());
        assertEquals(Main.CLOSE_KEY, entered.next());
        assertEquals(Main.RESET_KEY, entered.next());
        assertSame(error, entered.mContext.getLastError());
        assertTrue(entered.mContext.getBundle(FsmContext.BundleType.ERROR_RETRY)
                .getBoolean("error_retry"));
    }
}
