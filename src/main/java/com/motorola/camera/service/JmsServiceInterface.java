/*
 * Starts, binds and initializes the background job manager service for the camera app, then
 * registers the app as its client and tracks whether that binding is usable. startAndBindJMS marks
 * a bind as pending, arms a fresh jmsReady latch and asks Android to bind. The connection
 * callback, on a background thread, initializes the remote service with the device name and its
 * MCF config, registers a BgServiceHandler, sets the bound flag, adds a foreground-service vote
 * and releases the latch. Callers that need the service block on that latch through waitForReady,
 * and unbindJms undoes the registration and binding, with the shared flags guarded by lock.
 */
package com.motorola.camera.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.background.common.RegisteredProcDef;
import com.motorola.camera.background.service.jms.JobMgrService;
import com.motorola.camera.fsm.camera.states.runnables.McfInitRunnable;
import com.motorola.camera.fsm.camera.subfsms.BgServiceHandler;
import com.motorola.camera.settings.SettingsManager;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jms.IJobMgrService;

import org.json.JSONException;

public class JmsServiceInterface {
    /**
     * Vote key that is added to CameraForegroundServiceManager once bound and removed again on
     * disconnect or unbind.
     */
    private static final String JMS_SERVICE_VOTE = "MCF_BG_JMS_BOUND";

    public static final RegisteredProcDef mIdentity = RegisteredProcDef.CAMERA_APP;

    private static final String TAG = JmsServiceInterface.class.getSimpleName();

    /**
     * Wait in milliseconds that waitForReady uses when its timeout argument is negative.
     */
    private static final int WAIT_FOR_JMS_READY_TIMEOUT = 5000;

    public IJobMgrService mBgService;

    /**
     * Id of this client in registerClient and unregisterClient, taken from the CAMERA_APP
     * identity.
     */
    public int mBgServiceClientId = mIdentity.getId();

    /**
     * A count of zero lets a wait before any bind return at once; startAndBindJMS swaps in a latch
     * of count one per attempt, released either by a finished connection or by an initialize
     * failure.
     */
    public CountDownLatch jmsReady = new CountDownLatch(0);

    /**
     * True only once the connection callback has initialized the service and passed registration.
     */
    private boolean mBgServiceBound = false;
    /**
     * Set between a bind request and its connection, and again on disconnect so a reconnection is
     * accepted; unbindJms clears it so a late connection is released instead.
     */
    private boolean mBgBindPending = false;
    /**
     * Picks startForegroundService over startService; it is not reassigned in this class.
     */
    private boolean mBgSetForegroundService = true;

    /**
     * Guards mBgService and the bound and pending flags across the caller thread and the AsyncTask
     * callbacks.
     */
    private final Object lock = new Object();

    public boolean isEnabled() {
        // The setting value is cast to int, so BG_SERVICE_PROCESSING must hold an integer; any
        // value above zero enables binding.
        return ((int) SettingsManager.get(SettingsManager.BG_SERVICE_PROCESSING).getValue() > 0);
    }

    /*
        Check if the MCF service is bounded. Could be called from Fragment onCreate(), onStart(),
        onResume() to see if JMS is bound.
     */
    public boolean isServiceBounded() {
        return mBgServiceBound;
     }

    /*
        Block until JMS is bound with a timeout specified by parameter. A negative value makes the
        timeout to be WAIT_FOR_JMS_READY_TIMEOUT.
     */
    public boolean waitForReady(int timeoutMillis)  {
        // Skips the wait when the service is already bound.
        if (isServiceBounded()) {
            return true;
        }

        try {
            if (timeoutMillis < 0) {
                timeoutMillis = WAIT_FOR_JMS_READY_TIMEOUT;
            }
            // The boolean from await is ignored; the bound flag read afterwards decides, so a
            // timeout and an initialize failure both give false. With -1 this waits up to 5000 ms.
            jmsReady.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Unable to bind to JMS.");
        }

        return isServiceBounded();
    }

    /*
        Asynchronously start and bind JMS.
        isServiceBounded() could be called to verify the success of JMS binding.
     */
    public boolean startAndBindJMSAsync() {
        // Returns true even when the bind is ignored or fails; success shows up later in
        // isServiceBounded.
        AsyncTask.execute(() -> startAndBindJMS());


        return true;
    }

    /*
        Synchronously start and bind JMS.
        After this returns, isServiceBounded() could be called to verify JMS binding status.
     */
    public boolean startAndBindJMSSync() {
        boolean started = startAndBindJMS();
        // Only a started bind is worth waiting for; otherwise the current state is returned, so an
        // already bound service still yields true.
        if (started) {
            return waitForReady(-1);
        }
        return isServiceBounded();
    }

    public ServiceConnection mBgServiceConnection =
            new ServiceConnection() {
                /**
                 * Service Connected
                 *
                 * @param componentName  name of the component.
                 * @param iBinder        binder
                 */
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    if (Util.DEBUG)
                        Log.d(TAG, "JmsServiceInterface: onServiceConnected: " +
                                componentName.flattenToShortString());

                    // Moved off the calling thread because initialize and registerClient are
                    // remote calls and reading the MCF config can throw IOException.
                    AsyncTask.execute(() -> {
                        Context context = getContext();
                        synchronized (lock) {
                            // Accepts the connection only if nothing is bound yet and a bind is
                            // still pending.
                            if (!mBgServiceBound && mBgBindPending) {
                                mBgService = IJobMgrService.Stub.asInterface(iBinder);
                                //TODO: See if it would be better to implement this as an fsm?
                                BgServiceHandler bgServiceHandler = new BgServiceHandler(context);

                                try {
                                    if (Util.DEBUG) Log.d(TAG, "calling JobMgrService initialize()");
                                    String device =  Util.getDevice();
                                    byte[] mcfConfig = McfInitRunnable.readMcfConfig(device);
                                    // initialize must succeed before registerClient, otherwise the
                                    // connection is dropped below.
                                    mBgService.initialize(device, mcfConfig);
                                    if (Util.DEBUG) Log.d(TAG, "returned JobMgrService initialize()");
                                } catch (RemoteException | JSONException | IOException e) {
                                    Log.e(TAG, "JmsServiceInterface initialize() exception: ", e);
                                    // Releases waiters now instead of after the full timeout; the
                                    // bound flag stays false, so waitForReady returns false.
                                    if (jmsReady.getCount() > 0) {
                                        jmsReady.countDown();
                                    }

                                    // Bail out here. Cannot continue if the JMS daemon cannot be
                                    //   initialized.
                                    context.unbindService(mBgServiceConnection);
                                    mBgService = null;
                                    return;
                                }

                                try {
                                    if (Util.DEBUG) Log.d(TAG, "calling JobMgrService registerClient()");

                                    mBgService.registerClient(bgServiceHandler.bgServiceMsgIntf,
                                            mIdentity.getType(), mBgServiceClientId,
                                            "CameraAppClient");

                                    if (Util.DEBUG) {
                                        Log.d(TAG, "returned JobMgrService registerClient()" +
                                                " id:" + mBgServiceClientId);
                                    }
                                } catch (RemoteException e) {
                                    // A failed registration is only logged, and the service below
                                    // is still marked bound.
                                    Log.e(TAG, "JmsServiceInterface registerClient() exception: ", e);
                                }

                                mBgServiceBound = true;
                                mBgBindPending = false;
                                CameraForegroundServiceManager.add(JMS_SERVICE_VOTE);

                                if (jmsReady.getCount() > 0) {
                                    jmsReady.countDown();
                                }

                            } else {
                                // we got connected but no bind is pending anymore,
                                // so release the connection
                                if (!mBgBindPending) {
                                    // Reached when no bind is pending, for example when unbindJms
                                    // ran before this callback, so the unwanted connection is
                                    // released.
                                    if (Util.DEBUG) Log.d(TAG, context + "  unbindService:");
                                    context.unbindService(mBgServiceConnection);
                                }
                            }
                        }
                    });
                }

                /**
                 * Service Disconnected
                 *
                 * @param componentName  name of the component.
                 */
                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "JmsServiceInterface: onServiceDisconnected");
                    }

                    AsyncTask.execute(() -> {
                        synchronized (lock) {
                            // Clears the binder and the bound state and drops the foreground vote;
                            // the pending flag lets the next onServiceConnected be accepted.
                            mBgService = null;
                            mBgServiceBound = false;

                            // Set mBgBindPending to true here to allow
                            // rebind later
                            mBgBindPending = true;

                            CameraForegroundServiceManager.remove(JMS_SERVICE_VOTE);
                        }
                    });
                }
            };

    private boolean startAndBindJMS() {
        synchronized (lock) {
            if (Util.DEBUG) Log.d(TAG, "JmsServiceInterface: startAndBindJMS: JMS");

            Context context = getContext();
            if (context == null) {
                // Without a context no bind can be made, so false tells the sync caller not to
                // wait.
                return false;
            }

            // Disallow bind if disabled or already bounded
            if (!isEnabled() || mBgServiceBound) {
                Log.d(TAG, "startAndBindJMS ignored, enabled = " + isEnabled()
                        + " bounded = " + mBgServiceBound);
                return false;
            }

            mBgBindPending = true;
            // A new latch per attempt, since a released latch cannot be re-armed.
            jmsReady = new CountDownLatch(1);

            Intent i = new Intent(context, JobMgrService.class);

            // The service is started explicitly only when it is not already running; the extra
            // tells it whether it was started as a foreground service.
            if (!isMyServiceRunning(JobMgrService.class)) {
                if (mBgSetForegroundService) {
                    i.putExtra("foregroundService", true);
                    context.startForegroundService(i);
                } else {
                    i.putExtra("foregroundService", false);
                    context.startService(i);
                }
            }

            if (Util.DEBUG) Log.d(TAG, "JmsServiceInterface:  bindService");

            // BIND_AUTO_CREATE creates the service if needed; true means the request was accepted,
            // not that the connection is ready.
            boolean bindInProgress = context.bindService(
                    new Intent(context, JobMgrService.class),
                    mBgServiceConnection, Context.BIND_AUTO_CREATE);

            if (Util.DEBUG) Log.d(TAG, "JmsServiceInterface: exit startAndBindJMS");

            return bindInProgress;
        }
    }

    /**
     * Unbind JMS
     */
    public void unbindJms() {
        AsyncTask.execute(() -> {
            synchronized (lock) {
                if (Util.DEBUG) Log.d(TAG, "JmsServiceInterface: unbindJms: JMS");

                // Cleared first, so a connection that arrives after this is unbound by the
                // callback.
                mBgBindPending = false;

                Context context = getContext();
                if (context == null) {
                    return;
                }

                // Unregistering needs a live binder, so nothing happens unless the connection
                // completed.
                if (mBgServiceBound && mBgService != null) {
                    try {
                        if (Util.DEBUG) Log.d(TAG, "calling JobMgrService unregisterClient(" +
                                mBgServiceClientId + ")");

                        mBgService.unregisterClient(mBgServiceClientId);

                        if (Util.DEBUG) Log.d(TAG, "returned JobMgrService unregisterClient()");

                    } catch (RemoteException e) {
                        Log.e(TAG, "JobMgrService registerClient() exception: ", e);
                    }

                    if (Util.DEBUG) Log.d(TAG, context + "  unbindService:");

                    context.unbindService(mBgServiceConnection);

                    // Android does not call onServiceDisconnected for an explicit unbind, so the
                    // flag and vote are cleared here.
                    mBgServiceBound = false;
                    CameraForegroundServiceManager.remove(JMS_SERVICE_VOTE);
                }
            }
        });
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager =
                (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Matches running services by class name; Integer.MAX_VALUE asks for the whole list.
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private Context getContext() {
        // The application context outlives activities, so the binding is not tied to any one
        // screen.
        return CameraApp.getInstance().getApplicationContext();
    }

    }
