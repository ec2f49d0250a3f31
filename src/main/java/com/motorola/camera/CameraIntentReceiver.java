/*
 * Handles camera launch broadcasts by starting the camera activity, notifying one that is already
 * running, or retrying the intent later. onReceive posts each intent to a Handler bound to the
 * thread that created the receiver, and processIntent runs there. processIntent drops intents
 * blocked by device policy or disabled gestures, then branches on whether the activity is running,
 * merely started, or stopped. mIntentEnqueued is shared by both paths: while it is true, new
 * broadcasts are dropped; it is cleared when an intent is handled and stays set while one is
 * re-posted. In the stopped case the received intent is retargeted at Camera, a vibration plays, a
 * timed wake lock is taken, and the activity is started.
 */
package com.motorola.camera;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CameraIntentReceiver extends BroadcastReceiver {

    private static final String STATIC_TAG = CameraIntentReceiver.class.getSimpleName();
    /**
     * Built from the runtime class, so subclasses log under their own name; static methods use
     * STATIC_TAG instead.
     */
    protected final String TAG = getClass().getSimpleName();

    /* A start broadcast intent with the same package is sent to inform running instances
     * of the Camera Activity that there's a new intent that may result in a camera start
     */
    public static final String ACTION_CAM_START = "motorola.camera.intent.action.START";
    public static final String CATEGORY_QUICK_LAUNCH = "motorola.intent.category.QUICK_LAUNCH";
    public static final String EXTRA_CALLER = "motorola.intent.extra.CALLER";
    public static final String EXTRA_CAMERA_LAUNCH_SOURCE =
            "com.android.systemui.camera_launch_source";

    public static final String LAUNCH_SOURCE_FLIP_OPEN = "flip_open";
    @Deprecated
    public static final String LAUNCH_SOURCE_QUICK_DRAW = "quick-draw";
    public static final String LAUNCH_SOURCE_SNAP_POWER_TAP = "snap_power_tap";
    public static final String LAUNCH_SOURCE_PWR_DOUBLE_TAP = "power_double_tap";
    public static final String LAUNCH_SOURCE_AFFORDANCE = "lockscreen_affordance";
    public static final String LAUNCH_SOURCE_WIGGLE = "wiggle_gesture";
    public static final String EXTRA_SECURE_CAMERA_OPEN_IN_VIDEO = "com.google.assistant.extra.OPEN_IN_VIDEO_MODE";

    /**
     * Created lazily on the first cold launch and reused for later ones.
     */
    private PowerManager.WakeLock mWakeLock;

    private static final String CLS_AM_NATIVE = "android.app.ActivityManagerNative";
    private static final String CLS_AM_INTERFACE = "android.app.IActivityManager";

    private static final String MTD_RESUME = "resumeAppSwitches";
    private static final String MTD_DEFAULT = "getDefault";

    /**
     * Timeout in milliseconds for the wake lock, so it lets go by itself after 3 s.
     */
    private static final long WAKE_LOCK_DUR = 3000;

    private static final String SYSTEM_FEATURE_HAPTIC = "com.motorola.haptic";
    private static final int VIBRATE_LENGTH = 200;
    /**
     * The last entry works out to 200 - 87 = 113 ms; the pattern plays once because vibrate is
     * called with repeat index -1.
     */
    private static final long[] VIBRATE_PATTERN = {0,0, VIBRATE_LENGTH - 87};

    /**
     * Set before a message is posted and left set while an intent waits for a retry, so at most
     * one intent per receiver is in flight.
     */
    private boolean mIntentEnqueued;
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            final boolean processed;

            // processIntent returns false only when onActivityStarted re-posted the intent, so the
            // flag stays true until that retry finishes.
            processed = processIntent((Intent) message.obj);
            mIntentEnqueued = !processed;

            // Returning true marks the message as consumed, so the Handler does not fall through
            // to its own handleMessage.
            return true;
        }
    });

    @Override
    public final void onReceive(Context context, Intent intent) {
        if(Util.DEBUG) Log.d(TAG, "rx intent");

        if(mIntentEnqueued) {
            if(Util.DEBUG) Log.d(TAG, "Already processing intent, ignoring...");
            return;
        }

        mIntentEnqueued = true;
        // Message code 1 is the only one used; the work runs later on the handler's thread instead
        // of inside onReceive.
        mHandler.sendMessage(mHandler.obtainMessage(1, intent));
    }

    private final boolean processIntent(Intent intent) {
        final CameraApp app;
        final String caller;
        final Context baseContext;

        app = CameraApp.getInstance();
        baseContext = app.getBaseContext();

        // caller may be null when neither extra is present; every check below calls equals on a
        // constant, so a null caller just matches nothing.
        if (intent.hasExtra(EXTRA_CAMERA_LAUNCH_SOURCE)) {
            caller = intent.getStringExtra(EXTRA_CAMERA_LAUNCH_SOURCE);
        } else {
            // keep previous sources for backwards compatibility
            caller = intent.getStringExtra(EXTRA_CALLER);
        }

        if (Util.KPI) {
            app.getCameraKpi().startKpiRecord(CameraKpi.KPI.CAMERA_RECEIVER);
        }

        if(Util.DEBUG) {
            Log.d(TAG, "processIntent");
            Util.dump(TAG, intent);
        }

        // Returning true counts as handled, so the flag clears and the intent is dropped for good.
        if (ignoreIncomingIntents(baseContext, intent)) {
            return true;
        }

        if (LAUNCH_SOURCE_QUICK_DRAW.equals(caller) ||
            LAUNCH_SOURCE_WIGGLE.equals(caller)) {

            final Setting quickDrawSetting = SettingsManager.get(SettingsManager.QUICK_DRAW);
            // The setting is read through its persist behavior before getValue; the value is cast
            // to Boolean, so a null value would throw on unboxing.
            quickDrawSetting.getPersistBehavior().performRead(quickDrawSetting);

            if (!(Boolean) quickDrawSetting.getValue()) {
                // gesture launch is turned off in settings
                return true;
            }
        }

        // Running is checked before started, so an activity that reports both takes the running
        // branch.
        if (app.isCameraActivityRunning()) {
            if(Util.DEBUG) Log.d(TAG, "activity is already running");

            final Intent startIntent = new Intent(ACTION_CAM_START);

            LocalBroadcastManager.getInstance(baseContext).sendBroadcast(startIntent);

            // Only quick-draw, snap power tap and wiggle launches post the MEDIA_CONTROL
            // notification, and they pass along the original intent.
            if (LAUNCH_SOURCE_QUICK_DRAW.equals(caller) ||
                LAUNCH_SOURCE_SNAP_POWER_TAP.equals(caller) ||
                LAUNCH_SOURCE_WIGGLE.equals(caller)) {
                Notifier.getInstance().postNotify(Notifier.TYPE.MEDIA_CONTROL, intent);
            }

            // The three onActivity hooks are public and non-final, so subclasses can replace them;
            // whatever they return becomes the processed flag.
            return onActivityRunning(baseContext, intent);
        }

        if (app.isCameraActivityStarted()) {
            if (Util.DEBUG) Log.d(TAG, "activity is already started, defer processing");
            return onActivityStarted(baseContext, intent, mHandler);
        }

        return onActivityStopped(baseContext, intent);
    }

    public boolean onActivityStarted(Context context, Intent intent, Handler handler) {
        // While the permission flow waits for the user, the intent is dropped with true; otherwise
        // it is re-posted after 100 ms and false keeps new broadcasts out. Posted every 100 ms, it
        // repeats until the activity is running or stopped.
        if (!PermissionsManager.getInstance().isWaitingUserAction()) {
            handler.sendMessageDelayed(mHandler.obtainMessage(1, intent), 100);
            //Re-enqueued - finish this one cold
            return false;
        }
        return true;
    }

    public boolean onActivityRunning(Context context, Intent intent) {
        return true;
    }

    public boolean onActivityStopped(Context context, Intent intent) {
        // createCameraIntent changes and returns the received intent itself, so the sender's
        // extras, such as the launch source, reach Camera.
        Intent i = createCameraIntent(intent, context.getPackageName(),
                Camera.class.getName());

        if(Util.isSecureKeyGuardLocked(context)) {
            // Added after createCameraIntent, because that method's setFlags call would erase any
            // flag set earlier.
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

        vibrateForQuickCapture(context);

        if(mWakeLock == null) {
            PowerManager pm =
                    (PowerManager)context.getSystemService(Context.POWER_SERVICE);

            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }

        // Wake locks count references by default; releasing a held one first keeps a second launch
        // within 3 s from stacking a second hold.
        if(mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        if(Util.DEBUG) Log.d(TAG, "acquire wake lock");

        mWakeLock.acquire(WAKE_LOCK_DUR);
        // Called just before startActivity, so that the start follows the call to re-enable app
        // switches.
        resumeAppSwitches();

        context.startActivity(i);

        return true;
    }

    public static void vibrateForQuickCapture(Context context) {
        if (Util.DEBUG) Log.d(STATIC_TAG, "starting quick capture vibration");

        final Vibrator vibrator =
                (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        PackageManager packageManager = context.getPackageManager();
        // Devices with the haptic feature get the pattern; all others get one plain 200 ms pulse.
        if (packageManager.hasSystemFeature(SYSTEM_FEATURE_HAPTIC)) {
            vibrator.vibrate(VIBRATE_PATTERN, -1);
        } else {
            vibrator.vibrate(VIBRATE_LENGTH);
        }
    }

    protected static Intent createCameraIntent(Intent intent, String package_,
            String class_) {
        // A target is set only when both names are given; otherwise the intent keeps whatever
        // component it already had.
        if (package_ != null && class_ != null) {
            intent.setClassName(package_, class_);
        }

        intent.addCategory(CATEGORY_QUICK_LAUNCH);
        // setFlags replaces every flag the sender put on the intent, rather than adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    /*
     * Keeps the app switches enabled after this intent is handled.
     * Reflection is used since resumeAppSwitches isn't public.
     */
    @SuppressLint("PrivateApi")
    private static void resumeAppSwitches() {
        try {
            Class<?> nativeClass = Class.forName(CLS_AM_NATIVE);
            Class<?> iAmClass = Class.forName(CLS_AM_INTERFACE);

            Method m1 = nativeClass.getDeclaredMethod(MTD_DEFAULT);
            Method m2 = iAmClass.getDeclaredMethod(MTD_RESUME);

            // getDefault is static, so it is invoked with a null receiver, and its result is the
            // object resumeAppSwitches runs on. The caught reflection failures are only logged, in
            // debug builds, so the launch goes on either way.
            m2.invoke(m1.invoke(null));

        } catch (IllegalArgumentException e) {
            if (Util.DEBUG) Log.e(STATIC_TAG, "illegal argument");
        } catch (IllegalAccessException e) {
            if (Util.DEBUG) Log.e(STATIC_TAG, "illegal access");
        } catch (ClassNotFoundException e) {
            if (Util.DEBUG) Log.e(STATIC_TAG, "class not found");
        } catch (NoSuchMethodException e) {
            if (Util.DEBUG) Log.e(STATIC_TAG, "no such method");
        } catch (InvocationTargetException e) {
            if (Util.DEBUG) Log.e(STATIC_TAG, "invoke exception");
            e.printStackTrace();
        }
    }

    // Intents are ignored when the lock screen camera is disabled by policy,
    // or for gesture launches while the camera runs on the CLI display.
    private static boolean ignoreIncomingIntents(final Context context, final Intent intent) {
        return isCameraWidgetDisabled(context) || ignoreIntentOnCLI(intent);
    }

    private static boolean ignoreIntentOnCLI(Intent intent) {
        // All three must hold: a gesture intent is dropped only while the activity runs and the
        // current display is the CLI one.
        return (CameraApp.getInstance().isCameraActivityRunning() && SettingsHelper
                .isCurrentDisplayCli() && isGestureIntent(intent));
    }

    private static boolean isGestureIntent(Intent intent) {
        final String caller;

        if (intent.hasExtra(EXTRA_CAMERA_LAUNCH_SOURCE)) {
            caller = intent.getStringExtra(EXTRA_CAMERA_LAUNCH_SOURCE);
        } else {
            // keep previous sources for backwards compatibility
            caller = intent.getStringExtra(EXTRA_CALLER);
        }

        // Only quick-draw and wiggle count as gestures here; snap power tap and power double tap
        // do not.
        return LAUNCH_SOURCE_QUICK_DRAW.equals(caller)
                || LAUNCH_SOURCE_WIGGLE.equals(caller);
    }

    private static boolean isCameraWidgetDisabled(Context context) {
        final KeyguardManager keyguardManager;
        final DevicePolicyManager devicePolicyManager;

        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // Policy is consulted only while the keyguard is locked; an unlocked device never blocks
        // the launch here.
        if (keyguardManager.isKeyguardLocked()) {
            // get admin config for lock screen camera widget
            int dpmKeyguardDisabledCfg;
            devicePolicyManager = (DevicePolicyManager) context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            // A null admin asks for the combined disabled features of all active admins.
            dpmKeyguardDisabledCfg = devicePolicyManager.getKeyguardDisabledFeatures(null);

            // check bit that disble camera widget, if it is disabled,
            // don't access application when screen is locked.
            if ((dpmKeyguardDisabledCfg & DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA)
                    == DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA) {
                if (Util.DEBUG) Log.d(STATIC_TAG, "keyguard camera widget disabled");
                return true;
            }
        }

        return false;
    }

}
