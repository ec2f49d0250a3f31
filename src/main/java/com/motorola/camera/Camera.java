/*
 * Runs the main camera screen: at creation it checks device support, storage, camera ids and
 * memory, then builds a Controller over the inflated layout and forwards lifecycle calls, keys,
 * intents and configuration changes to it. Receivers and listeners are registered in onStart or
 * onResume and released in onPause, onStop or onDestroy. mKeepSessionSettingOnExit is set by
 * permission requests and some outgoing launches, and decides whether onStop clears session
 * settings. startActivity(ActivityLaunchRequestInfo) routes each launch by request code, and
 * onActivityResult maps results back to settings or controller triggers. mController stays null
 * when storage is full at creation or creation ends early, so most calls check it first.
 */
package com.motorola.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.MalformedJsonException;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.camera.arch.view.BaseFragment;
import com.motorola.camera.cli.camera.CliCameraActivity;
import com.motorola.camera.cli.util.LidStateHelper;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.instrumentreport.DeveloperMenu;
import com.motorola.camera.launch.LaunchManager;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.reflect.CLIManagerFW;
import com.motorola.camera.reflect.DisplayFW;
import com.motorola.camera.reflect.android.app.ActivityManagerNative;
import com.motorola.camera.reflect.android.app.IActivityManager;
import com.motorola.camera.service.WatermarkEditorService;
import com.motorola.camera.settings.CaptureIntent;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.uicomponents.WaterMarkEditor;
import com.motorola.camera.ui.widgets.AlertPopup;
import com.motorola.camera.ui.widgets.gl.ShaderCache;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;
import com.motorola.camera.utility.DebugUtil;
import com.motorola.camera.utility.LensApiHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;

/**
 * Hosts the Controller, which calls back into the activity through
 * Controller.ActivityCallbackInterface for closing, permission requests, launches and display
 * queries, while LaunchManager reports through the onLaunchStarted, onLaunchStopped and
 * onLidStateChanged callbacks.
 */
public class Camera extends ActivityBase implements
        Controller.ActivityCallbackInterface, LaunchManager.OnLauncherManagerCallback {

    private static final String TAG = "MotoCamera";

    public static final String ACTION_MOD_ENUMERATION_DONE =
            "com.motorola.mod.action.MOD_ENUMERATION_DONE";
    public static final String ACTION_MOD_DETACH =
            "com.motorola.mod.action.MOD_DETACH";
    public static final String ACTION_MOD_USB_CONFLICT =
            "com.motorola.mod.action.MOD_USB_CONFLICT_DETECTED";
    /**
     * adjustScreenBrightness writes this value when the brightness bump is on, and 0.0f when it is
     * off.
     */
    public static final float AMP_UP_SCREEN_BRIGHTNESS = 0.5f;
    public static final String LEGACY = "legacy";
    public static final String SEP_DOT = ".";
    private static final String MOT_CAMERA = "motcamera";
    /**
     * Name of the PowerManager method that enableHighBrightMode looks up by reflection and calls
     * with a single long argument.
     */
    private static final String METHOD_POWER_MGR_HBM = "enableHighBrightModeShortTime";
    private static final String SCREEN_BRIGHTNESS = "autoBrightnessAdjustment";

    /**
     * Set in onCreate from the JSON config as megabytes times 1000, and read by the background
     * task, which only requests extra free memory when the value is at least
     * VM_REQUEST_EXTRA_FREE_KBYTES_MIN_REQ.
     */
    private static int mExtraFreeMemSizeKb = 0;
    /**
     * In bytes (config megabytes times 1,000,000) and subtracted from available memory in
     * checkForMemoryPressure. If config parsing throws before it is assigned, it keeps its
     * previous static value, which starts at zero.
     */
    private static long mLowMemKillSize = 0;
    /**
     * Duration passed with both the extra-free-memory request and the swappiness request in
     * onCreate's background task.
     */
    public static final int VM_REQUEST_DURATION_MS = 3500;
    public static final int VM_REQUEST_EXTRA_FREE_KBYTES_MIN_REQ = 50000;
    public static final int VM_REQUEST_SWAPPINESS = 10;

    /**
     * Static, so it is shared by every instance; onResume sets it back to false.
     */
    public static boolean mPictureTaken = false;

    @Nullable protected Controller mController;
    private AlertDialog mErrorDialog = null;

    /**
     * When true, onStop keeps the session settings instead of clearing them. onResume resets it to
     * false, and checkPermission and several launch request codes in startActivity set it to true.
     */
    private boolean mKeepSessionSettingOnExit = false;

    /**
     * Last orientation seen. onConfigurationChanged compares against it to tell a
     * portrait/landscape switch from other configuration changes.
     */
    private int mOrientation;
    /**
     * Updated on every focus change. onStop only undoes the show-when-locked state when the window
     * had focus.
     */
    private boolean mWindowHasFocus;
    private DebugControlReceiver mDebugControlReceiver;
    private HeadsetReceiver mHeadsetReceiver;
    private CommandLineReceiver mCommandLineReceiver;

    private Handler mHandler = new Handler();

    /**
     * Guards the global unregisterReceiver call for mActivityForegroundReceiver in onPause; it is
     * cleared there.
     */
    private boolean mForegroundReceiverRegistered = false;
    /**
     * Remembered for STORAGE_PERM and LENS launches so onActivityResult can recognise the Lens
     * return and read the storage volume extra of the original intent.
     */
    private Util.ActivityLaunchRequestInfo mLastActivityRequest = null;

    private static final String OSS_LICENSE_TEXT = "file:///android_asset/open_source_licenses.html";
    private AlertDialog mAlertDialog; // for displaying OSS licenses.
    /**
     * Once true it stays true for this instance, because onStart and onResume only re-check while
     * it is false. While it is set, the controller is never started or resumed, and each onResume
     * shows the storage dialog.
     */
    private boolean mIsStorageFull = false;
    /**
     * Set in onCreate when no camera ids are reported, or in onResume on the camera count check.
     * Nothing here resets it, so each later onResume shows the error dialog again.
     */
    private boolean mIsCameraError = false;

    /**
     * Sent at the end of onCreate and in onDestroy. Both broadcasts reach only receivers that hold
     * PERMISSION_FACE_UNLOCK.
     */
    private static final String INTERNAL_CAMERA_START =
            "com.motorola.internal.CAMERA_START";
    private static final String INTERNAL_CAMERA_STOP =
            "com.motorola.internal.CAMERA_STOP";

    private static final String PERMISSION_FACE_UNLOCK
            = "com.motorola.faceunlock.FACE_UNLOCK";

    /**
     * 150,000,000 bytes, well within int range before widening to long. It is both the threshold
     * in checkStorageFull and the byte count requested from the storage manager screen.
     */
    public static final long MIN_FREE_STORAGE_BYTES = 150 * 1000 * 1000; // 150 MB.

    /**
     * Registered with LocalBroadcastManager in onResume, so only in-process local broadcasts of
     * this action reach mActivityForegroundReceiver.
     */
    protected static final IntentFilter mCameraButtonIntentFilter =
            new IntentFilter("motorola.camera.intent.action.START");
    /**
     * Delay in milliseconds before hideSystemUi re-applies low-profile mode after the system bars
     * become visible.
     */
    private static final long LOW_PROFILE_DELAY = 3000;

    /**
     * Opened by the "get help" button of the camera error dialog.
     */
    public static final String SUPPORT_URL = "https://support.example/contactus";

    /**
     * onStart passes this activity as both context and callback; onStop and onDestroy end the
     * tracking.
     */
    protected final LaunchManager launchManager = new LaunchManager();

    /**
     * Only the presence of the extra counts; its value is ignored. A quick launch is handled like
     * a secure launch for lock screen display and the screen-off receiver.
     */
    private boolean isQuickLaunched() {
        return SettingsHelper.getCaptureIntent().mIntent.hasExtra(
                "com.android.systemui.camera_launch_source");
    }

    /**
     * Determines if there is memory pressure present making the
     * possibility of IC vm activity releasing images
     *
     * @return indicates a suggested minimum amount of memory (in kb) to
     * free up to reduce memory pressure, or zero when no memory pressure is detected
     */
    public static int checkForMemoryPressure() {
        // Reads system memory through the application singleton, so it can run without an
        // activity, as it does from onCreate's background task.
        ActivityManager activityManager = (ActivityManager) CameraApp.getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // check system memory info (memory size in bytes)
        activityManager.getMemoryInfo(memoryInfo);

        // Worked example: availMem 600,000,000 and mLowMemKillSize 200,000,000 give 400,000,000
        // expected free. A threshold of 450,000,000 then flags pressure and asks for (450,000,000
        // - 400,000,000) / 1000 = 50,000 kb. Dividing by 1000 rather than 1024 matches the decimal
        // megabytes used for the config sizes.
        long expectedFreeMemory = memoryInfo.availMem - mLowMemKillSize;
        boolean pressureDetected = expectedFreeMemory < memoryInfo.threshold;

        int requestMemToFree = 0;
        if (pressureDetected) {
            requestMemToFree = (int) ((memoryInfo.threshold
                    - expectedFreeMemory) / 1000L);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "checkForMemoryPressure: availMem=" + memoryInfo.availMem
                    + " threshold=" + memoryInfo.threshold
                    + " pressure expected=" + pressureDetected
                    + " requestToFreeUp (kb) =" + requestMemToFree);
        }

        // Analytics is updated on every call, including calls that find no pressure.
        CameraApp.getInstance().getAnalytics().setMemoryInfo(pressureDetected, memoryInfo);
        return requestMemToFree;
    }

    /**
     * Receives camera start requests while the activity is in the foreground.
     */
    protected final BroadcastReceiver mActivityForegroundReceiver =
            new BroadcastReceiver() {
                @Override
                @SuppressLint("NewApi")
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }

                    final String action = intent.getAction();

                    // Any other action is ignored. On P and later the window is allowed to show
                    // over the lock screen; earlier versions go through Util.disableKeyGuard
                    // instead.
                    if ("motorola.camera.intent.action.START".equals(action)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            setShowWhenLocked(true);
                        } else {
                            Util.disableKeyGuard(getApplicationContext(), getWindow(), true);
                        }
                    }
                }
            };

    /**
     * Ends the activity on any broadcast it gets. onResume registers it for screen-off, only for
     * quick or secure launches, so turning the screen off ends a lock-screen camera session.
     */
    private final BroadcastReceiver mSecureLaunchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Camera.this.finish();
        }
    };

    /**
     * Re-applies screen brightness whenever the limiter state changes, because
     * adjustScreenBrightness forces the bump off while brightness is limited. Registered in
     * onResume and removed in onStop.
     */
    private final FeatureLimiter.FeatureLimiterListener mFeatureLimiterListener =
            new FeatureLimiter.FeatureLimiterListener() {
                @Override
                public void onChange() {
                    adjustScreenBrightness();
                }
            };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Util.DEBUG) Log.d(TAG, "onCreate - enter");

        ShaderCache.load();

        // A multi-window start only calls finish() here; onCreate still runs to the end, and
        // onStart then bails out through isFinishing().
        checkMultiWindow();

        // Stops the recent-apps preview from showing a screenshot of the viewfinder.
        disablePreviewScreenshots();

        CameraApp.getInstance().updateUserType();

        CameraApp.getInstance().getAnalytics().setColdStart();

        // A secure launch starts with an empty set of media ids, so photo review on the lock
        // screen only covers captures from this session.
        if (isSecureLaunch()) {
            SecureMediaIdsManager.getInstance().clearMediaIds();
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Variant: " + "com.motorola.camera2");
        }

        // Android requires super.onCreate before the activity can finish, so it is called here
        // before returning. With the developer menu enabled the toast is still shown, but start-up
        // continues.
        if (!getPackageManager().hasSystemFeature("com.motorola.camera2")) {
            if (Util.DEBUG) {
                Log.w(TAG, "This is not a moto or lenovo device or it is using " +
                        "the wrong variant");
            }

            CameraApp.getInstance().showToast(
                    R.string.dialog_device_not_supported);
            if (!DeveloperMenu.isMenuEnabled()) { // ignore if dev menu enabled.
                super.onCreate(savedInstanceState);
                finish();
                return;
            }
        }

        // These two startup records always start. The other records start only when Util.KPI is
        // set. onResume restarts these two if they are missing, and onPause removes the TOTAL
        // records under KPI.
        CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.STARTUP_PREVIEW_FRAME_O);
        CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_O);

        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.ON_CREATE);

            CameraApp.getInstance().getCameraKpi().startKpiRecord(
                    CameraKpi.KPI.START_TO_HAL_OPEN);
            // usecase w caf
            CameraApp.getInstance().getCameraKpi()
                    .startKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O);

            CameraApp.getInstance().getCameraKpi().endKpiRecord(
                    CameraKpi.KPI.CAMERA_RECEIVER);
        }

        // Debug builds log every thread policy violation. Because of penaltyDeath, any VM policy
        // violation kills the process.
        if (Util.DEBUG) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads()
                    .detectDiskWrites().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().penaltyLog().penaltyDeath().build());
        }

        // The first camera id is parsed as an integer and used to pick per-camera memory sizes. A
        // NumberFormatException from a non-numeric id lands in the outer catch and skips both size
        // reads, so the static sizes keep their earlier values.
        try {
            JsonConfig.parseJson(this);
            CameraManager manager =
                    (CameraManager) CameraApp.getInstance().getSystemService(Context.CAMERA_SERVICE);

            int cameraId;
            try {
                String[] cameraIdList = manager.getCameraIdList();
                // An empty id list flags mIsCameraError, so onResume shows the error dialog. Id 0
                // is still used to read the config.
                if (cameraIdList == null || cameraIdList.length == 0) {
                    Log.e(TAG, "onCreate: sensor missing, cameraIdList is empty");
                    mIsCameraError = true;
                    cameraId = 0;
                } else {
                    cameraId = Integer.parseInt(cameraIdList[0]);
                }
            } catch (CameraAccessException e) {
                Log.e(TAG, "Error: unable to query camera ids ", e);
                cameraId = 0;
            }
            // The long literal keeps the product in long arithmetic. For example, 3000 MB gives
            // 3,000,000,000 bytes, which would overflow an int.
            mLowMemKillSize =
                    JsonConfig.getLowMemKillSizeMb(cameraId) * 1000000L;
            if (Util.DEBUG) {
                Log.d(TAG,"low memory kill size = " + mLowMemKillSize);
            }

            // Worked example: 100 MB becomes 100,000 kb, which passes the 50,000 kb minimum in the
            // background task; 49 MB becomes 49,000 kb, and no extra free memory is requested.
            mExtraFreeMemSizeKb = (int) (JsonConfig.getExtraFreeMemSizeMb(cameraId)
                        * 1000L);
            if (Util.DEBUG) {
                Log.d(TAG, "extra free memory size (kb) = " + mExtraFreeMemSizeKb);
            }
        } catch (JSONException | MalformedJsonException | NumberFormatException e) {
            Log.e(TAG, "Error: JSON parsing exception ", e);
        }

        // Load the full media codec list in the background.
        AsyncTask.execute(() -> {
            // Building the full codec list here loads it off the main thread; the instance itself
            // is discarded. If the activity manager wrapper is null, filter loading and all memory
            // tuning below are skipped.
            new MediaCodecList(MediaCodecList.ALL_CODECS);

            final IActivityManager am = ActivityManagerNative.getDefault();
            if (am != null) {
                PhotosFiltersManager.loadFilters();
                int requestMemToFree = checkForMemoryPressure();
                if (requestMemToFree > 0) {
                    // Request to free up memory size (kb) = requestMemToFree
                    if (am.setReserveFreeKBytes(requestMemToFree) < 0) {
                        // setReserveFreeKBytes command doesn't work properly
                        //  - try killing all background processes
                        am.killAllBackgroundProcesses();
                    }
                }

                // Request additional extra free memory size
                // limit the minimum size request to 50000 kb
                if (mExtraFreeMemSizeKb >= VM_REQUEST_EXTRA_FREE_KBYTES_MIN_REQ) {
                    // Set extra free memory size
                    am.setExtraFreeKBytes(mExtraFreeMemSizeKb, VM_REQUEST_DURATION_MS);
                }

                // Swappiness is requested whenever the wrapper is available, with or without
                // memory pressure, for the same 3500 ms window.
                am.setSwappiness(VM_REQUEST_SWAPPINESS, VM_REQUEST_DURATION_MS);
            }
        });

        // Window features must be requested after super.onCreate but before setContentView, so
        // these calls come before the layout is set.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        getActionBar().hide();

        final Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Records both the full physical size and the size available to the app, along with the
        // current rotation, for later layout calculations.
        Display display = getWindowManager().getDefaultDisplay();
        Point realSize = new Point();
        Point screenSize = new Point();
        display.getRealSize(realSize);
        display.getSize(screenSize);
        CameraApp.getInstance().setScreenParameters(realSize, screenSize, display.getRotation());
        CameraApp.getInstance().updateOneNavBarState();

        // With too little space, no layout is inflated and no controller is created. onResume then
        // shows the storage dialog instead of a preview.
        mIsStorageFull = checkStorageFull();
        if (!mIsStorageFull) {
            setContentView(R.layout.camera);
            if (Util.DEBUG) Log.d(TAG, "contentView set");

            // Needs setContentView first, because it looks up the main and controls containers by
            // id.
            adjustLayoutToRealScreenSize();

            mController = new Controller(this, (ViewGroup) findViewById(R.id.main));
        }

        // Runs even when storage is full, as does the Hasselblad check below, which only disables
        // the depth shortcut.
        QuickLaunchShortcutHelper.editQuickLaunchShortcuts();

        if (ModHelper.isHasselbladCameraAttached()) {
            QuickLaunchShortcutHelper.disableDepthShortcut();
        }

        Util.setupWindow(w);

        // Clear session settings at the start of each session.
        SettingsManager.clearSessionSettings(false);

        if (null != mController) {
            // The true flag marks the creation-time check; onStart repeats it with false.
            mController.checkIntent(getIntent(), true);
        }

        sendBroadcast(new Intent(INTERNAL_CAMERA_START),PERMISSION_FACE_UNLOCK);

        // Check if layout changed. If so, we need to re-create the watermark images to address the RTL requirement.
        SharedPreferences prefs = WaterMarkEditor.getWatermarkPref();
        boolean isRtl = prefs.getBoolean("is_rtl", false);
        boolean hasWatermark = prefs.getBoolean("pref_key_check_watermark", false);

        if (CameraApp.getInstance().isRtlLayout() != isRtl && hasWatermark) {
            WatermarkEditorService.startActionRecreate(getApplicationContext());
        }

        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.ON_CREATE);
        }

        if (Util.DEBUG) Log.d(TAG, "onCreate - exit");
    }

    @Override
    protected void onStart() {
        if (Util.DEBUG) Log.d(TAG, "onStart - enter");

        // Callbacks from the launch manager arrive through onLaunchStarted, which may finish the
        // activity when the lid is closed.
        launchManager.onLaunchStart(this, this);

        // Also catches a finish() from the unsupported-device or multi-window checks in onCreate,
        // so only the platform's onStart runs.
        if(isFinishing()) {
            super.onStart();
            return;
        }

        // Quick and secure launches may show over the lock screen. The same choice between
        // setShowWhenLocked and Util.disableKeyGuard appears in the foreground receiver and in
        // onNewIntent.
        if (isQuickLaunched() || isSecureLaunch()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setShowWhenLocked(true);
            } else {
                Util.disableKeyGuard(getApplicationContext(), getWindow(), true);
            }
        }

        // A second pressure check on each start. Unlike onCreate, it only asks for reserve memory
        // and never for extra free memory or swappiness.
        final int requestMemToFree = checkForMemoryPressure();
        if (requestMemToFree > 0) {
            AsyncTask.execute(() -> {
                // Get an instance of IActivityManager.
                final IActivityManager am = ActivityManagerNative.getDefault();
                if (am != null) {
                    PhotosFiltersManager.loadFilters();
                    if (am.setReserveFreeKBytes(requestMemToFree) < 0) {
                        // setReserveFreeKBytes command doesn't work properly
                        // - try killing all background processes
                        am.killAllBackgroundProcesses();
                    }
                }
            });
        }

        CameraApp instance = CameraApp.getInstance();
        instance.updateUserType();
        instance.getAnalytics().setCallingActivity(getCallingActivity());

        // Every start re-checks the launch intent, with false to mark it as a start rather than a
        // creation.
        if (null != mController){
            mController.checkIntent(getIntent(), false);
        }

        if (ModHelper.isModCameraAttached(1552) && SettingsHelper.isServiceMode()) {
            // reset camera settings when in service mode with the mod camera attached.
            SettingsManager.resetCamera();
        }

        PermissionsManager permissionsManager = PermissionsManager.getInstance();
        permissionsManager.updatePermissions(this);
        // The check only runs while no full state has been recorded; see mIsStorageFull.
        if (!mIsStorageFull) {
            mIsStorageFull = checkStorageFull();
        }

        checkSecureMode();

        if (isSecureLaunch()) {
            SecureMediaIdsManager.getInstance().addSaveListener();
        }

        // The controller is started only when it exists and storage has room; onResume applies the
        // same condition.
        if (null != mController && !mIsStorageFull) {
            mController.onStart(this);
        }

        adjustScreenBrightness();

        // A MOVE_CAMERA_TO_BACK notification finishes the activity. The listener is removed in
        // onStop.
        Notifier.getInstance().addListener(Notifier.TYPE.MOVE_CAMERA_TO_BACK,
                mMoveTaskToBackListener);
        super.onStart();

        // Repeated after super.onStart, so a start in multi-window mode also shows the toast and
        // finishes.
        checkMultiWindow();

        if (Util.DEBUG) Log.d(TAG, "onStart - exit");
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        if (Util.DEBUG) Log.d(TAG, "onResume - enter");

        CameraApp.getInstance().updateAccessibility();
        CameraApp.getInstance().updateOneNavBarState();

        // Exactly one camera reported while a back slave camera is configured counts as a missing
        // sensor and triggers the error dialog later in this method.
        if (SettingsManager.getNumberOfCameras() == 1 && SettingsManager.hasBackSlaveCamera()) {
            Log.e(TAG, String.format("onResume: sensor missing, getNumberOfCameras: %d, hasBackSlaveCamera: %s",
                    SettingsManager.getNumberOfCameras(),
                    SettingsManager.hasBackSlaveCamera())
            );
            mIsCameraError = true;
        }

        // onPause removes these records under KPI, so a resume after a pause starts timing startup
        // again.
        if (!CameraApp.getInstance().getCameraKpi().contains(CameraKpi.KPI.STARTUP_PREVIEW_FRAME_O)) {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.STARTUP_PREVIEW_FRAME_O);
        }
        if (!CameraApp.getInstance().getCameraKpi().contains(CameraKpi.KPI.TOTAL_STARTUP_O)) {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_O);
        }

        Log.i(TAG, "App version: " + CameraApp.getInstance().getAppVersion());

        if (Util.KPI) {
            if (!CameraApp.getInstance().getCameraKpi().contains(CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O)) {
                CameraApp.getInstance().getCameraKpi().startKpiRecord(
                        CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O);
            }
            CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.ON_RESUME);
        }

        // Always update permissions
        PermissionsManager permissionsManager = PermissionsManager.getInstance();
        permissionsManager.updatePermissions(this);

        // The app is told it is resumed only after the platform's onResume has run.
        super.onResume();
        CameraApp.getInstance().activityResumed();

        updateCliButtonVisibility();

        checkSecureMode();
        if (!mIsStorageFull) {
            mIsStorageFull = checkStorageFull();
        }

        // The controller resumes before the dialogs below are shown, and before the receivers that
        // forward events to it are registered.
        if (null != mController && !mIsStorageFull) {
            mController.onResume();
        }

        // Screen-on is forced again for lock-screen launches. The high priority lets
        // mSecureLaunchReceiver see screen-off before lower-priority receivers.
        if (isQuickLaunched() || isSecureLaunch()) {
            if (Util.DEBUG) Log.d(TAG, "quick launch use case");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            // raise the priority of the screen-off receiver
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.setPriority(1000);
            registerReceiver(mSecureLaunchReceiver, filter);
        }

        // The two conditions are independent, so both dialogs can be created in one resume.
        if (mIsStorageFull) {
            handleStorageFull();
        }

        if (mIsCameraError) {
            handleCameraError();
        }

        // Stored so onConfigurationChanged can tell an orientation switch from other configuration
        // changes.
        mOrientation = getResources().getConfiguration().orientation;
        mPictureTaken = false;
        mKeepSessionSettingOnExit = false;
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityForegroundReceiver,
                mCameraButtonIntentFilter);

        FeatureLimiter.registerListener(mFeatureLimiterListener);

        // The receiver is created once and registered each resume. onPause unregisters it under
        // the same developer-menu check.
        if (DeveloperMenu.isMenuEnabled()) {
            if (null == mDebugControlReceiver) {
                mDebugControlReceiver = new DebugControlReceiver();
            }
            registerReceiver(mDebugControlReceiver, DebugControlReceiver.getIntentFilter());
        }

        // The headset and command line (zoom) broadcasts reach the controller while resumed.
        if (null != mController) {
            // New receiver instances are made on each resume and set to null in onPause, which
            // uses mHeadsetReceiver being non-null as the marker for both. RECEIVER_EXPORTED lets
            // zoom broadcasts from other apps reach the controller.
            mHeadsetReceiver = new HeadsetReceiver(mController);
            registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            mCommandLineReceiver = new CommandLineReceiver(mController);
            registerReceiver(mCommandLineReceiver,
                    new IntentFilter("com.motorola.camera.ACTION_SET_ZOOM"), RECEIVER_EXPORTED);
        }

        // Mod event handling is active from resume until onStop disables it; the print attachment
        // state is refreshed at the same time.
        ModEventsReceiver.enableModHandling(this);
        SettingsManager.set(SettingsManager.MOD_PRINT_ATTACHED, ModHelper.isInstaPrintAttached());

        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.ON_RESUME);
        }

        if (Util.DEBUG) Log.d(TAG, "onResume - exit");
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        if (Util.DEBUG) Log.d(TAG, "onPause - enter");

        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.ON_PAUSE);
        }

        // No transition animation when pausing.
        overridePendingTransition(0, 0);

        // The platform pause runs before the controller pauses, and the activity-level receivers
        // are released afterwards.
        super.onPause();
        if (null != mController) {
            mController.onPause();
        }

        CameraApp.getInstance().activityPaused();

        if (DeveloperMenu.isMenuEnabled()) {
            unregisterReceiver(mDebugControlReceiver);
        }

        // Both receivers were registered together in onResume, so both are unregistered together
        // here and then cleared.
        if (null != mHeadsetReceiver) {
            unregisterReceiver(mHeadsetReceiver);
            unregisterReceiver(mCommandLineReceiver);
            mHeadsetReceiver = null;
            mCommandLineReceiver = null;
        }

        if (mForegroundReceiverRegistered) {
            unregisterReceiver(mActivityForegroundReceiver);
            mForegroundReceiverRegistered = false;
        }

        // Removes the local registration made in onResume, separately from the global one guarded
        // above.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActivityForegroundReceiver);
        // Stops the low-profile re-hide cycle set up by hideSystemUi; it is installed again when
        // the window regains focus.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);

        // Total startup records are dropped so a launch interrupted by a pause is not counted.
        // onResume starts them again.
        if (Util.KPI) {
            if (CameraApp.getInstance().getCameraKpi().contains(CameraKpi.KPI.TOTAL_STARTUP_O)) {
                CameraApp.getInstance().getCameraKpi().removeKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_O);
            }
            if (CameraApp.getInstance().getCameraKpi().contains(CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O)) {
                CameraApp.getInstance().getCameraKpi().removeKpiRecord(CameraKpi.KPI.TOTAL_STARTUP_W_CAF_O);
            }

            CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.ON_PAUSE);
        }

        if (Util.DEBUG) Log.d(TAG, "onPause - exit");
    }

    @SuppressLint("NewApi")
    @Override
    protected void onStop() {
        if (Util.DEBUG) Log.d(TAG, "onStop - enter");

        if (null != mController) {
            // onStopBegin runs before any activity-level cleanup and onStopEnd after it,
            // bracketing the dialog, lock screen, settings and listener work in between.
            mController.onStopBegin();
        }

        if (null != mErrorDialog) {
            mErrorDialog.dismiss();
        }

        // Undoes the show-when-locked state set during launch, but only if the window had focus
        // when it was last reported.
        if (mWindowHasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setShowWhenLocked(false);
            } else {
                Util.disableKeyGuard(getApplicationContext(), getWindow(), false);
            }
        }

        // Worked example: with new pro mode supported, no service mode and MODE_PHOTO_PRO as the
        // middle mode, INIT_PRO_MODE is stored as true; if any of the three fails, false is
        // stored.
        final boolean initProMode = SettingsHelper.isNewProModeSupported()
                && !SettingsHelper.isServiceMode()
                && SettingsHelper.getMiddleMode() == SettingsManager.MODE_PHOTO_PRO;
        SettingsManager.set(SettingsManager.INIT_PRO_MODE, initProMode);

        // The next start mode is chosen before session settings are cleared, so it is based on the
        // current session's mode.
        setNextStartMode();

        // Reset session settings only if we need to exit the app.
        if (!mKeepSessionSettingOnExit) {
            if (Util.DEBUG) Log.d(TAG, "Exiting, clear session settings to default");
            // Clearing is skipped when no camera characteristics are loaded, such as when storage
            // was full and the controller never started.
            if (null != SettingsManager.getCurrentCharacteristics()) {
                SettingsManager.clearSessionSettings(true);
            }
        }

        FeatureLimiter.unregisterListener(mFeatureLimiterListener);
        Notifier.getInstance().removeListener(Notifier.TYPE.MOVE_CAMERA_TO_BACK,
                mMoveTaskToBackListener);

        ModEventsReceiver.disableModHandling();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        if (isSecureLaunch()) {
            SecureMediaIdsManager.getInstance().removeSaveListener();
        }

        // Measured screen element sizes are dropped on stop, so they are rebuilt on the next
        // start.
        CameraApp.getInstance().clearScreenBoundElementsSizes();

        if (null != mController) {
            mController.onStopEnd();
        }

        // Launch tracking stops only after the platform's onStop has run.
        super.onStop();
        launchManager.onLaunchStop(this);

        if (Util.DEBUG) Log.d(TAG, "onStop - exit");
    }

    @Override
    protected void onDestroy() {
        if (Util.DEBUG) Log.d(TAG, "onDestroy - enter");

        if (null != mController) {
            // The controller is destroyed and then dropped, so later callbacks such as dialog
            // buttons and fragment attaches see null.
            mController.onDestroy();
        }

        mController = null;

        // The screen-off receiver is only registered for quick or secure launches, so
        // unregistering it may throw IllegalArgumentException, which is ignored.
        try {
            unregisterReceiver(mSecureLaunchReceiver);
        } catch (IllegalArgumentException e) {
            // ignore if not registered
        }

        sendBroadcast(new Intent(INTERNAL_CAMERA_STOP), PERMISSION_FACE_UNLOCK);

        // Saves the current layout direction for the right-to-left comparison in the next
        // onCreate.
        WaterMarkEditor.getWatermarkPref().edit().putBoolean("is_rtl",
                CameraApp.getInstance().isRtlLayout()).apply();

        launchManager.onLaunchDestroy();

        super.onDestroy();

        if (Util.DEBUG) Log.d(TAG, "onDestroy - exit");
    }


    @Override // LaunchManager.OnLauncherManagerCallback
    public void onLaunchStarted() {
        // With the lid closed, a copy of this activity that is not on the CLI display hands the
        // launch over through the launch manager with the closed state, stops its own tracking and
        // finishes.
        if(LidStateHelper.getLidState(this) == CLIManagerFW.LID_CLOSED &&
                getDisplayId() != DisplayFW.CLI_DISPLAY) {
            launchManager.launch(this, false, null, CLIManagerFW.LID_CLOSED);
            launchManager.onLaunchStop(this);
            finish();
        }
    }

    /**
     * Nothing to do when a launch stops; the callback is required by the interface.
     */
    @Override // LaunchManager.OnLauncherManagerCallback
    public void onLaunchStopped() {
    }

    /**
     * Lid changes are not handled here; the callback is required by the interface.
     */
    @Override // LaunchManager.OnLauncherManagerCallback
    public void onLidStateChanged(int lidState) {
    }


    /**
     * Needed for registering for events in any fragment that implements the {@link BaseFragment}
     *
     * @param fragment Fragment which is being attached.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only BaseFragment instances get the controller, whatever mController holds at the moment
        // of attach.
        if(fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).registerEventListener(mController);
        }
    }

    /**
     * set up next start mode in middle mode list.
     */
    private void setNextStartMode() {
        // A 360 video mode is never restored on the next start; MODE_PHOTO is used instead.
        if (SettingsHelper.isMod360() && SettingsHelper.isCurrentVideoMode()) {
            // set to photo mode if mode is 360 video when exit the app.
            SettingsManager.set(SettingsManager.MODE, SettingsManager.MODE_PHOTO);
        }
        // Read after the 360 check above, so a 360 video mode that was just reset is seen here as
        // MODE_PHOTO.
        int currentMode = SettingsHelper.getCurrentMode();
        // Left page modes of menu mode MODE_OTHER also fall back to MODE_PHOTO, together with the dual
        // camera mode that matches it.
        if (SettingsHelper.getMenuMode() == SettingsManager.MODE_OTHER
                && SettingsHelper.isLeftPageMode(currentMode)) {
            // set SettingsManager.MODE to MODE_PHOTO as default
            SettingsManager.set(SettingsManager.MODE, SettingsManager.MODE_PHOTO);
            SettingsManager.set(SettingsManager.DUAL_CAMERA_MODE,
                    SettingsHelper.getDualCameraModeByMode(SettingsManager.MODE_PHOTO));
        }

        // reset MODE_SLIDER to its default.
        Setting<Integer> sliderSetting = SettingsManager.get(SettingsManager.MODE_SLIDER);
        SettingsManager.set(SettingsManager.MODE_SLIDER, sliderSetting.getDefaultValue());
    }

    /**
     * Dispatches the {@link KeyEvent} to the {@link #mController} if it is
     * available.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mController != null && mController.onKeyDown(event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dispatches the {@link KeyEvent} to the {@link #mController} if it is
     * available.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mController != null && mController.onKeyUp(event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A portrait/landscape switch goes to orientationChanged. Any other configuration change,
        // such as a size change with the same orientation, only refreshes the controller's screen
        // parameters.
        if (newConfig.orientation != mOrientation) { // portrait/landscape change
            if (Util.DEBUG) Log.d(TAG, "orientation config change: " + newConfig.orientation);
            mOrientation = newConfig.orientation;
            if (null != mController) {
                mController.orientationChanged(mOrientation);
            }
        } else {
            if (null != mController) {
                mController.setScreenParameters();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (Util.DEBUG) {
            for (int i = 0; i < permissions.length; i++) {
                Log.d(TAG, "Permission: " + permissions[i] + ", Granted: " + (grantResults[i] == PackageManager.PERMISSION_GRANTED));
            }
        }

        // The permission snapshot is refreshed before the result is reported, so code that reacts
        // to the request code sees the new grants.
        PermissionsManager permissionsManager = PermissionsManager.getInstance();
        permissionsManager.updatePermissions(this);
        permissionsManager.permissionRequestResult(requestCode);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Both gaining and losing focus are recorded for onStop, but only gaining focus notifies
        // the controller and hides the system UI.
        mWindowHasFocus = hasFocus;

        if (Util.DEBUG) Log.d(TAG, "window has focus: " + mWindowHasFocus);

        if (mWindowHasFocus) {
            if (null != mController) {
                mController.windowHasFocus();
            }
            hideSystemUi();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every new intent may show over the lock screen, whether or not it is a secure launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setShowWhenLocked(true);
        } else {
            Util.disableKeyGuard(getApplicationContext(), getWindow(), true);
        }

        if (null != intent && null != mController) {
            mController.onNewIntent(intent);
        }

        // A secure re-launch starts with an empty set of media ids, as in onCreate.
        if (isSecureLaunch()) {
            SecureMediaIdsManager.getInstance().clearMediaIds();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Memory trim levels are only logged; no caches are released here.
        super.onTrimMemory(level);
        if (Util.DEBUG) {
            Log.d(TAG, "onTrimMemory: " + level);
        }
    }

    private boolean checkStorageFull() {
        //directory to query the free storage usable
        File dir = CameraApp.getInstance().getDataDir();

        // Measured on the app's data directory. For example, 120,000,000 usable bytes counts as
        // full, while 200,000,000 does not.
        long usableSpace = dir.getUsableSpace();

        if (Util.DEBUG) {
            Log.d(TAG, "checkStorageFull: free storage usable: " + usableSpace);
        }

        return usableSpace < MIN_FREE_STORAGE_BYTES;
    }

    @Override
    public void closeApplication(CaptureIntent.ReturnResult result) {
        if (Util.DEBUG) Log.d(TAG, "return result: " + result);

        // A null result finishes without setting any result. A result without an intent sets only
        // the result code.
        if (null != result) {
            Intent intent = result.getIntent();
            if (null != intent) {
                setResult(result.getResult(), intent);
            } else {
                setResult(result.getResult());
            }
        }

        finish();
    }

    @Override
    public void checkPermission(int requestId) {
        // Keep the session settings.
        // This need to be done before permission check,
        // because onRequestPermissionsResult can be called synchronously,
        // and we want the result in this session.
        mKeepSessionSettingOnExit = true;
        if(requestId == 5){
            showDNDRequestDialog();
        }else{
            PermissionsManager.getInstance().requestPermission(this, requestId);
        }
    }


    /**
     * Finishes on any MOVE_CAMERA_TO_BACK notification; the type and payload are ignored.
     */
    private Notifier.Listener mMoveTaskToBackListener = (type, object) -> finish();

    public void showDNDRequestDialog() {
        // The popup is not shown directly; the data is posted as a SYSTEM_POPUP notification for
        // the UI to display. Both buttons clear the first-time flag and send PERMISSION_RESULTS so
        // the controller moves on.
        AlertPopup.AlertPopupData data = new AlertPopup.AlertPopupData();
        data.backgroundColor = Color.TRANSPARENT;
        data.title = R.string.dialog_permission_requested;
        data.messageHTML = CameraApp.getInstance().getString(R.string.dialog_request_notification_policy_access);
        data.negativeOnCancel = false;
        data.setPositiveButton(R.string.dialog_dnd_permission_request_settings, ( p) -> {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    // The settings screen is started with the DND_PERMISSION_REQUEST code, which
                    // makes startActivity keep the session settings across the trip.
                    startActivity(new Util.ActivityLaunchRequestInfo(intent,
                            null, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.DND_PERMISSION_REQUEST,0));
                    SettingsManager.set(SettingsManager.FIRST_TIME_REQUEST_DND_PERMISSION, false);
                    if(null != mController){
                        mController.dispatchEvent(new Trigger(Trigger.Event.PERMISSION_RESULTS));
                    }
                }
        );
        data.setNegativeButton(R.string.dialog_disagree, ( p) -> {
            SettingsManager.set(SettingsManager.FIRST_TIME_REQUEST_DND_PERMISSION, false);
            if(null != mController){
                mController.dispatchEvent(new Trigger(Trigger.Event.PERMISSION_RESULTS));
            }
            p.dismiss();
        });
        Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, data);
    }

    @Override
    public boolean isCliDisplay() {
        // Worked example: on a device with a CLI display, only that display id counts. Otherwise
        // the display switch setting must be on and the activity must be on a non-default display.
        // Either way, isCurrentDisplayCli can still make the result true.
        boolean roynedConfig = SettingsHelper.hasCliDisplay()
                ? getDisplayId() == DisplayFW.CLI_DISPLAY
                : SettingsManager.get(SettingsManager.VOYAGER_CLI_DISPLAY_SWITCH)
                    .getValue()
                    && (getDisplayId() != Display.DEFAULT_DISPLAY);

        return roynedConfig || SettingsHelper.isCurrentDisplayCli();
    }

    private void updateCliButtonVisibility(){
        View cliButton = findViewById(R.id.cli_display_button);
        Setting CLIDisplaySetting = SettingsManager.get(SettingsManager.VOYAGER_CLI_DISPLAY_SWITCH);
        // Re-reads the stored value of the display switch, so later reads such as in isCliDisplay
        // reflect what is persisted.
        CLIDisplaySetting.getPersistBehavior().performRead(CLIDisplaySetting);
        // the cli button is always hidden.
        if (null != cliButton) {
            cliButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the display notch unuse area.
     * returns zero if no notch found.
     */
    @Override
    public int getNotchUnuseArea() {
        // On P and later, the value is the top safe inset of the window's display cutout, or 0
        // when there is no cutout; older versions use the values stored in the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = Camera.this.getWindow();
            View decorView = window.getDecorView();
            WindowInsets insets = decorView.getRootWindowInsets();
            DisplayCutout displayCutout = insets.getDisplayCutout();
            return (displayCutout != null) ? displayCutout.getSafeInsetTop() : 0;
        } else {
            CameraApp app = CameraApp.getInstance();
            return app.isNotchScreen() ? app.getNotchUnuseArea() : 0;
        }
    }

    /**
     * Returns true if the display is notch screen, returns false otherwise.
     */
    @Override
    public boolean isNotchScreen() {
        // Derived from the notch area, so a cutout with a zero top inset counts as no notch.
        return getNotchUnuseArea() != 0;
    }

    @Override
    public void displayLicensesDialog(){
        // Runs on the UI thread so it can be called from any thread. The dialog is built only
        // while mAlertDialog is null and reused after that; both OK and cancel send BACK_KEY to
        // the controller.
        runOnUiThread(() -> {
            if (mAlertDialog == null) {
                WebView webView = (WebView) View.inflate(Camera.this, R.layout.dialog_licenses, null);
                webView.loadUrl(OSS_LICENSE_TEXT);
                mAlertDialog = new AlertDialog.Builder(Camera.this,
                        android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle(getString(R.string.action_licenses))
                        .setView(webView)
                        .setPositiveButton(android.R.string.ok, (dialog, whichButton) ->{
                            mController.dispatchEvent(new Trigger(Trigger.Event.BACK_KEY));
                        })
                        .setOnCancelListener((dialog)->{
                            mController.dispatchEvent(new Trigger(Trigger.Event.BACK_KEY));
                        })
                        .create();
            }
            mAlertDialog.show();
        });
    }

    @Override
    @SuppressLint("NewApi")
    public void startActivity(Util.ActivityLaunchRequestInfo launchRequestInfo) {
        if (Util.DEBUG) {
            Log.d(TAG, "launch request " + launchRequestInfo);
        }

        if (null == launchRequestInfo) {
            return;
        }

        // A class name resolves inside this app's package, overriding any component the intent
        // already had.
        if (null != launchRequestInfo.className) {
            launchRequestInfo.intent.setClassName(getPackageName(), launchRequestInfo.className);
        }

        // The fade animation applies to every launch except a gallery launch from the CLI display,
        // which uses the default-display bundle instead.
        final Bundle options = getActivityAnimationBundle();

        CameraApp.getInstance().getAnalytics().setExitType(launchRequestInfo.requestCode);

        switch (launchRequestInfo.requestCode) {
            // The state machine is closed and marked for re-initialisation before leaving. The AR
            // selfie screen starts for a result, handled in onActivityResult.
            case ARSELFIE:
                restartStateMachineAndInitOnResume();
                startActivityForResult(launchRequestInfo.intent, launchRequestInfo.requestCode.ordinal(), options);
                break;
            case YOUTUBE_LIVE:
            case OCR:
            case CINEMAGRAPH:
            case PHOTOS_STABILIZE:
            case LIVE_STREAM:
            case OBJECT_DETECTION:
            case NONE:
            case DND_PERMISSION_REQUEST:
            case MOTO_FEEDBACK:
                // keep session settings for OCR, cinemagraph, stabilize, DND settings and YouTube live.
                if ((launchRequestInfo.requestCode == Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.OCR) ||
                        (launchRequestInfo.requestCode == Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.CINEMAGRAPH) ||
                        (launchRequestInfo.requestCode == Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.PHOTOS_STABILIZE) ||
                            (launchRequestInfo.requestCode == Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.DND_PERMISSION_REQUEST) ||
                        (launchRequestInfo.requestCode == Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.YOUTUBE_LIVE) ) {
                    mKeepSessionSettingOnExit = true;
                }
                try {
                    // Secure launches ask for an unlock first, except CINEMAGRAPH and
                    // PHOTOS_STABILIZE, which open without one. Only PHOTOS_STABILIZE is started
                    // for a result; the rest of this group uses a plain start.
                    if (isSecureLaunch()
                            && launchRequestInfo.requestCode != Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.CINEMAGRAPH
                            && launchRequestInfo.requestCode != Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.PHOTOS_STABILIZE) {
                        synchronized (this) {
                            Util.requestUnlock(this);
                        }
                    }
                    if (launchRequestInfo.requestCode == Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.PHOTOS_STABILIZE) {
                        startActivityForResult(launchRequestInfo.intent, launchRequestInfo.requestCode.ordinal(), options);
                    } else {
                        startActivity(launchRequestInfo.intent, options);
                    }
                } catch (ActivityNotFoundException ex) {
                    Notifier.getInstance()
                            .notify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_activity_not_found);
                }
                break;
            case STORAGE_PERM:
                // SD card re-select case
                mKeepSessionSettingOnExit = true;
                try {
                    mLastActivityRequest = launchRequestInfo;
                    startActivityForResult(launchRequestInfo.intent, launchRequestInfo.requestCode.ordinal(), options);
                } catch (ActivityNotFoundException ex) {
                    Notifier.getInstance()
                            .notify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_activity_not_found);
                }
                break;
            case GALLERY:
                // keep session setting for photo review, except for left page modes of the extended menu.
                int mode = SettingsHelper.getCurrentMode();
                if (SettingsHelper.getMenuMode() == SettingsManager.MODE_OTHER
                        && SettingsHelper.isLeftPageMode(mode)) {
                    mKeepSessionSettingOnExit = false;
                } else {
                    mKeepSessionSettingOnExit = true;
                }
                try {
                    // From the CLI display, the gallery is opened on the default display.
                    Bundle animBundle = isCliDisplay()
                            ? getActivityOptionsBundle() : options;
                    Intent intent = launchRequestInfo.intent;
                    LaunchGalleryTask.setBrightnessForLaunch(intent, this);
                    LaunchGalleryTask.setupForRotation(launchRequestInfo,this);
                    // On a secure launch with an empty review queue, unlock is requested before
                    // opening the gallery. Both branches start it for a result, which
                    // onActivityResult turns into GALLERY_CLOSED.
                    if (isSecureLaunch() &&
                            SecureMediaIdsManager.getInstance().isSecurePhotoReviewQueueEmpty()) {
                        synchronized (this) {
                            Util.requestUnlock(this);
                        }
                        startActivityForResult(intent, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.GALLERY.ordinal(), animBundle);
                    } else {
                        startActivityForResult(intent, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.GALLERY.ordinal(), animBundle);
                    }
                } catch (ActivityNotFoundException ex) {
                    Notifier.getInstance()
                            .notify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_activity_not_found);
                }
                break;
            case LENS:
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // A locked keyguard must be dismissed before Lens can launch; if the dismissal is
                // cancelled, nothing is launched.
                if(keyguardManager.isKeyguardLocked()) {
                    // Dismiss the keyguard before launching Lens.
                    keyguardManager.requestDismissKeyguard(this,
                            new KeyguardManager.KeyguardDismissCallback() {
                                @Override
                                public void onDismissSucceeded() {
                                    if (Util.DEBUG) {
                                        Log.d(TAG, "Dismissed keyguard for Google Lens launch");
                                    }
                                    launchGoogleLens(launchRequestInfo);
                                }

                                @Override
                                public void onDismissCancelled() {
                                    if (Util.DEBUG) {
                                        Log.d(TAG, "Keyguard dismiss for Google Lens cancelled");
                                    }
                                }
                            });
                } else {
                    launchGoogleLens(launchRequestInfo);
                }
                break;
            case GOOGLE_AR_STICKERS:
                // Monkey test runs skip this launch entirely.
                if(CameraApp.getInstance().isUserAMonkey()) {
                    break;
                }
                LensApiHelper helper = LensApiHelper.getInstance();
                // When AR stickers are available they launch after the state machine restarts;
                // otherwise the store intent is opened, with a toast if nothing can handle it.
                if(helper.isARStickersAvailable()) {
                    restartStateMachineAndInitOnResume();
                    helper.launchARStickersActivity(this);
                } else {
                    Intent playStoreIntent = helper.createARStickersPlayStoreIntent();
                    try {
                        startActivity(playStoreIntent);
                    } catch (ActivityNotFoundException ex) {
                        Notifier.getInstance()
                                .notify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_activity_not_found);
                    }
                }
                break;
            default:
                try {
                    // Other request codes start for a result using the enum ordinal as the request
                    // code, which onActivityResult converts back with fromInt.
                    startActivityForResult(launchRequestInfo.intent, launchRequestInfo.requestCode.ordinal(), options);
                } catch (ActivityNotFoundException ex) {
                    Notifier.getInstance()
                            .notify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_activity_not_found);
                }
                break;

        }
    }

    private void launchGoogleLens(Util.ActivityLaunchRequestInfo launchRequestInfo) {
        // Stored before launching so onActivityResult can identify the Lens return from
        // mLastActivityRequest rather than from the request code. The state machine is closed
        // first.
        mLastActivityRequest = launchRequestInfo;
        if(null != mController) {
            mController.dispatchEvent(
                    new Trigger(Trigger.Event.CLOSE_APP, null, true));
        }
        try {
            LensApiHelper.getInstance().launchGoogleLensActivity(this);
        } catch (ActivityNotFoundException ex) {
            Notifier.getInstance()
                    .notify(Notifier.TYPE.SHOW_TOAST, R.string.google_lens_error_msg);
        }
    }

    /**
     * Enable High Bright Mode for given duration
     *
     * @param duration HBM duration
     */
    @Override
    @SuppressLint("PrivateApi")
    public void enableHighBrightMode(int duration) {
        // Without the permission the call returns silently. The reflective invoke widens the int
        // duration to the long parameter, and any reflection failure is only printed.
        boolean isAllowedToUseHbm = (PackageManager.PERMISSION_GRANTED ==
                checkSelfPermission("com.motorola.permission.USE_HBM"));
        if (!isAllowedToUseHbm) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "enableHighBrightMode = " + duration);
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Class[] param = {long.class};
        try {
            final Method method = PowerManager.class.getDeclaredMethod(
                    METHOD_POWER_MGR_HBM, param);
            method.invoke(pm, duration);
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles results of activities started through
     * {@link #startActivity(Util.ActivityLaunchRequestInfo)} and forwards them to the app.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked first, before any request code: a remembered LENS request asks the controller to
        // re-initialise on resume and is then forgotten.
        if (null != mLastActivityRequest && Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.LENS.equals(mLastActivityRequest.requestCode)) {
            if (Util.DEBUG) {
                Log.d(TAG, "Got result from Lens");
            }
            if (null != mController) {
                mController.requestInitOnResume();
            }
            mLastActivityRequest = null;
        } else if (requestCode == Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.GALLERY.ordinal()) {
            if (null != mController) {
                mController.dispatchEvent(
                        new Trigger(Trigger.Event.GALLERY_CLOSED));
            }
        } else if (requestCode == Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.SETTINGS_LOCATION.ordinal()) {
            // Returning from the location settings screen turns geo location on, whatever the
            // result code.
            SettingsManager.set(SettingsManager.GEO_LOCATION_ENABLE, true);
        } else if ((requestCode == Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.STORAGE_PERM.ordinal())
                && (null != mLastActivityRequest)) {
            // Cancelling sets the storage setting to 1. On success, read and write access to the
            // returned URI is persisted, and the remembered request is cleared only then.
            if (Activity.RESULT_CANCELED == resultCode) {
                SettingsManager.set(SettingsManager.STORAGE, 1);
            } else if (Activity.RESULT_OK == resultCode) {
                // Handle storage access result for external storage
                final StorageVolume volume = mLastActivityRequest.intent
                        .getParcelableExtra(StorageVolume.EXTRA_STORAGE_VOLUME);
                if (Util.DEBUG) {
                    Log.d(TAG, "persisting storage permission for : " + volume.getUuid());
                }
                if (null != data.getData()) {
                    getContentResolver().takePersistableUriPermission(data.getData(),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                mLastActivityRequest = null;
            }
        } else if (requestCode == Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.ARSELFIE.ordinal()) {
            // A cancellation carrying the "Quota exceeded" message ends the activity.
            if (Activity.RESULT_CANCELED == resultCode && null != data && TextUtils.equals("Quota exceeded", data.getStringExtra("error_message"))) {
                //Handle quota exceed error from Selfie scenario
                finish();
            } else if (Activity.RESULT_OK == resultCode && null != data) {
                // Handle the result from Selfie scenario
                int camFacing = data.getIntExtra("com.motorola.arselfie.intent.EXTRA_CAMERA", 1);
                if (1 == camFacing || 0 == camFacing) {
                    // Store the camera facing info
                    SettingsManager.set(SettingsManager.CAMERA_FACING, camFacing);
                }
                int resultMode = data.getIntExtra("result_mode", SettingsManager.MODE_PHOTO);
                // MODE_OTHER goes to the slider setting, -1 maps to MODE_PHOTO, and any other
                // value is stored as the mode.
                if (resultMode == SettingsManager.MODE_OTHER) {
                    SettingsManager.set(SettingsManager.MODE_SLIDER, resultMode);
                } else {
                    SettingsManager.set(SettingsManager.MODE, (resultMode == -1 ? SettingsManager.MODE_PHOTO : resultMode));
                }

                // Marks the menu as AR selfie after a successful return.
                SettingsManager.set(SettingsManager.MODE_MENU, SettingsManager.MODE_ARSELFIE);
            }
        }

        // Every result, including those handled above, is also passed to the app with its request
        // code converted to the enum form.
        Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE requestCodeEnum = Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.fromInt(requestCode);
        CameraApp.getInstance().setActivityResult(requestCodeEnum, resultCode, data);
    }

    private void checkSecureMode() {
        boolean secure = isSecureLaunch();
        if (Util.DEBUG) {
            Log.d(TAG, "secure:" + secure);
        }
        // Called on each start and resume so the app's secure flag follows the current capture
        // intent.
        CameraApp.getInstance().setSecure(secure);
    }

    private Bundle getActivityAnimationBundle() {
        return ActivityOptions.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out).toBundle();
    }

    private Bundle getActivityOptionsBundle() {
        // Same fade as getActivityAnimationBundle, but also sends the launched activity to the
        // default display.
        return ActivityOptions.makeCustomAnimation(this,R.anim.fade_in,R.anim.fade_out)
                .setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle();
    }

    /**
     * Will adjust the main container and control panel layouts so
     * they will fit the screen fully regardless of what is showing in the bottom and top of it
     * (like navigation buttons, status bar and so on)
     * As a result we will have transparent bars or opaque ones (depending on concrete devices),
     * but will be able to use whole screen space.
     */
    private void adjustLayoutToRealScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        Point realSize = new Point();
        // Note the names: screenSize receives the real display size, and realSize is the size
        // worked out for the controls.
        display.getRealSize(screenSize);
        realSize.x = screenSize.x;
        int softTSBWidth = CameraApp.getInstance().isOneNavBarEnabled()?
                CameraApp.getInstance().getOneNavBarSize().y:
                CameraApp.getInstance().getNavBarSize().y;
        // Worked example: a real size of 1080x2400 with a soft bar 126 tall gives controls
        // 1080x2274, while the main container keeps 1080x2400. Without a soft bar both are
        // 1080x2400.
        realSize.y = CameraApp.getInstance().hasSoftTSB() ? screenSize.y - softTSBWidth : screenSize.y;
        if(Util.DEBUG){
            Log.d(TAG, "adjustLayoutToRealScreenSize, screenSize.y: " + realSize.y);
        }

        RelativeLayout mainContainer = (RelativeLayout) findViewById(R.id.main);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        params.width = screenSize.x;
        params.height = screenSize.y;
        mainContainer.setLayoutParams(params);

        RelativeLayout controlContainer = (RelativeLayout) findViewById(R.id.controls);
        ViewGroup.LayoutParams controlParams = controlContainer.getLayoutParams();
        controlParams.width = realSize.x;
        controlParams.height = realSize.y;
        controlContainer.setLayoutParams(controlParams);
    }

    private void adjustScreenBrightness() {
        float brightness;
        boolean amp_up;

        Setting setting = SettingsManager.get(
                SettingsManager.SCREEN_BRIGHTNESS_BUMP);
        // The stored value is read again so a change made elsewhere takes effect here.
        setting.getPersistBehavior().performRead(setting);

        // While brightness is limited, the bump is forced off whatever the setting says.
        if(!FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.BRIGHTNESS)){
            amp_up = (boolean) setting.getValue();
        } else {
            amp_up = false;
        }

        if (Util.DEBUG) Log.d(TAG, "adjustScreenBrightness " + amp_up);

        // amp up screen brightness when in camera and toggle brightness on
        brightness = amp_up ? AMP_UP_SCREEN_BRIGHTNESS : 0.0f;
        // the field is not part of the public SDK, so it is set by reflection.
        try {
            Window win = getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            Field autoBrightnessAdjustmentField = winParams.getClass().getDeclaredField("autoBrightnessAdjustment");
            autoBrightnessAdjustmentField.setFloat(winParams, brightness);
            // The changed attributes must be set back on the window to take effect. Devices
            // without the field only log in debug builds.
            win.setAttributes(winParams);

        } catch (NoSuchFieldException|IllegalAccessException noSuchField) {
            if (Util.DEBUG) Log.d(TAG, "No display amp up for this device:" + noSuchField);
        }
    }

    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        // Low-profile mode dims the system bars instead of hiding them.
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if (Util.DEBUG) Log.d(TAG, "visiblity:" + visibility);
                        // Once the system UI becomes fully visible, low-profile mode is re-applied
                        // after LOW_PROFILE_DELAY, and that call installs this listener again.
                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideSystemUi();
                                }
                            }, LOW_PROFILE_DELAY);
                        }
                    }
                });
    }

    private void checkMultiWindow() {
        // Shows a toast and finishes; the calling lifecycle method still runs to its end.
        if (isInMultiWindowMode()) {
            if (Util.DEBUG) Log.d(TAG, "Camera doesn't support split screen! exit...");
            CameraApp.getInstance().showToast(R.string.dialog_multiWindow_not_supported);
            finish();
        }
    }

    private void disablePreviewScreenshots() {
        try {
            // Looked up by name on the runtime class and called only where the method exists; when
            // it is missing, only a debug log is written.
            getClass().getMethod("setDisablePreviewScreenshots", new Class[] {boolean.class}).
                    invoke(this, true);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "disablePreviewScreenshots", e);
            }
        }
    }

    private void handleStorageFull() {
        if (Util.DEBUG) {
            Log.d(TAG, "handleStorageFull");
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog);

        // The dialog cannot be cancelled, so the user must pick one of the two buttons.
        builder.setTitle(R.string.dialog_not_enough_storage_title)
                .setCancelable(false)
                .setMessage(R.string.dialog_not_enough_storage_startup);

        builder.setPositiveButton(R.string.dialog_not_enough_storage_action,
                (DialogInterface dialog, int which) -> {
                    // Opens the storage manager asking for MIN_FREE_STORAGE_BYTES, routed through
                    // startActivity(ActivityLaunchRequestInfo) with the NONE code, then finishes.
                    // The other button just finishes.
                    final Intent intent = new Intent(StorageManager.ACTION_MANAGE_STORAGE);
                    intent.putExtra(StorageManager.EXTRA_REQUESTED_BYTES, MIN_FREE_STORAGE_BYTES);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    final Util.ActivityLaunchRequestInfo launchRequest = new Util.ActivityLaunchRequestInfo(intent,
                            null, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.NONE, 0);
                    startActivity(launchRequest);
                    finish();
                });

        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
                    finish();
                });

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private String formatMessage(int resourceId, int errorCode) {
        // The resource string must contain one integer format specifier for the error code.
        return String.format(getResources().getString(resourceId), errorCode);
    }

    private void handleCameraError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog);
        // The error comes from fixed builder inputs. Its code is shown in the message, and the
        // same error object goes to analytics.
        com.motorola.camera.utility.Error.ErrorBuilder errBuilder =
                new com.motorola.camera.utility.Error.ErrorBuilder(1);
        errBuilder.setSensor(50331648);
        com.motorola.camera.utility.Error error = errBuilder.build();
        String message = formatMessage(R.string.dialog_camera_na_error_message, error.getError());
        builder.setTitle(R.string.dialog_camera_na_error_title)
                .setCancelable(false)
                .setMessage(message);

        // "Get help" opens the support page and leaves the activity running; "Not now" finishes
        // it.
        builder.setPositiveButton(R.string.dialog_get_help, (DialogInterface dialog, int which) -> {
                    dialog.dismiss();

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL));
                    startActivity(intent);
                });

        builder.setNeutralButton(R.string.dialog_not_now, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });

        mAlertDialog = builder.create();
        mAlertDialog.show();

        CameraApp.getInstance().getAnalytics().setErrorType(error);
    }

    private void restartStateMachineAndInitOnResume() {
        // Closes the state machine and asks the controller to re-initialise on the next resume.
        // With no controller, it does nothing.
        if (null != mController) {
            mController.dispatchEvent(
                    new Trigger(Trigger.Event.CLOSE_APP, null, true));
            mController.requestInitOnResume();
        }
    }

    public boolean isSecureLaunch() {
        // Read from the current capture intent on each call, so it follows the latest intent.
        return SettingsHelper.getCaptureIntent().mSecure;
    }

    public void onDisplaySwitch(View v) {
        // From the CLI display, Camera relaunches on the default display. Otherwise
        // CliCameraActivity launches on the second entry of getDisplays(); with no external
        // display it only logs and returns.
        int displayId = Display.DEFAULT_DISPLAY;
        ComponentName component = new ComponentName(this, Camera.class);
        if(!isCliDisplay()) {
            DisplayManager displayManager =
                    (DisplayManager) CameraApp.getInstance().getSystemService(Context.DISPLAY_SERVICE);
            if (DebugUtil.hasExternalDisplay() && null != displayManager) {
                displayId = displayManager.getDisplays()[1].getDisplayId();
                component = new ComponentName(this, CliCameraActivity.class);
            } else {
                Log.d(TAG, "No external display connected");
                return;
            }
        }
        Bundle launchBundle = ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle();
        Intent intent = new Intent();
        intent.setComponent(component);
        // NEW_TASK with MULTIPLE_TASK starts the relaunch in a separate task, and this task is
        // sent to the back before it starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        moveTaskToBack(true);
        startActivity(intent, launchBundle);
    }

}
