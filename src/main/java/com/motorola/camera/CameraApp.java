/*
 * Application object that publishes itself as a static singleton in onCreate and holds state that
 * the camera screens share: counts of started and resumed activities, screen and preview geometry,
 * navigation bar and inset sizes, the activity window, pending activity results and a Handler.
 * Activities report their lifecycle through the onActivity methods, and isCameraActivityRunning
 * and isCameraActivityStarted read the resulting counts. Nav bar and inset sizes are computed
 * lazily by their getters and cached until a clear method drops them. Other threads can wait for
 * setup with waitForInstance, which blocks on a condition that onCreate opens as its last step.
 */
package com.motorola.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.LocaleList;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.motorola.camera.analytics.AnalyticsHelper;
import com.motorola.camera.env.SettingsGlobal;
import com.motorola.camera.reflect.MotorolaSettingsSecure;
import com.motorola.camera.service.JmsServiceInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application class. Keeps common intentions like instance, application
 * context, etc.
 */
public class CameraApp extends Application {

    public static final String TAG = CameraApp.class.getSimpleName();
    public static final String SETTINGS_PREF_NAME = "com.motorola.camera_preferences";
    public static final String DEBUG_REPORT_PREF = "com.motorola.camera_debug_report";
    public static final String SIGNATURE_FILE_PATH = "moto_water_mark.NV21";
    /**
     * Null until onCreate runs, which is why waitForInstance polls it.
     */
    public static CameraApp sInstance;
    /**
     * True from onCreate until the first onActivityPause, and never set back to true.
     */
    public boolean mIsColdStart;
    public AppFeatures mAppFeatures;
    private AnalyticsHelper mAnalytics;
    private CameraKpi mCameraKpi;
    /**
     * Full device resolution, or the display size when setScreenParameters gets no usable
     * resolution; the aspect-ratio checks read it.
     */
    private Point mRawSize = new Point();
    private Point mDisplaySize = new Point();
    public Rect mPreviewRect = new Rect();
    private Rect mTouchKeepOut = new Rect();
    private int mPreviewDisplayOrientation;
    private float mPreviewHeight;
    private int mDisplayRotation;
    /**
     * Reference counts of started and resumed activities; the stop and pause handlers clamp them
     * at zero, so an unmatched call cannot drive them negative.
     */
    private int mStartRefCount;
    private int mResumeRefCount;
    /**
     * Last codes given to setActivityResult; each pause resets them to NONE and -1.
     */
    private Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE mActivityRequestCode =
            Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.NONE;
    private int mActivityResultCode = -1;
    private boolean mSecure;
    private boolean mMonkeyUser;
    public Window mActivityWindow;
    private JmsServiceInterface mJmsServiceInterface;
    public Handler mHandler = new Handler();
    public PreviewSize mViewSize;
    /**
     * Stays -1 if onCreate cannot look up the package info.
     */
    private int mVersionNo = -1;
    private int mModPid = -1;
    private int mNotchScreenUnuseHeight = 0;
    private ConcurrentHashMap<String, Integer> mStreamVolumes;
    private CamcorderProfile mCamcorderProfile;
    public boolean mIsActivityVisible;
    private boolean mInFirstModeTutorial;
    private boolean mPlayingTutorial;
    private boolean mIsNewIntent = false;
    // for Talkback feature
    private boolean mAccessibility = false;
    private Point mNavBarSize;

    /**
     * Boxed so that null means not yet computed; setInsets fills them and clearInsets resets them.
     */
    private Integer mInsetTop;
    private Integer mInsetBottom;
    private Point mOneNavBarSize;
    private boolean mOneNavBarEnable = false;
    /**
     * Opened at the end of onCreate; waitForInstance blocks on it.
     */
    private ConditionVariable mAppInitializedCond = new ConditionVariable();
    /**
     * Number of polls waitForInstance makes for the instance, each one sleeping timeout divided by
     * this count.
     */
    private static final int APP_INIT_RETRY_COUNT = 5;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first because the AppFeatures constructor below is handed getInstance().
        setInstance(this);
        mStartRefCount = 0;
        mResumeRefCount = 0;
        mSecure = false;
        mIsColdStart = true;
        mAppFeatures = new AppFeatures(CameraApp.getInstance());
        mAnalytics = new AnalyticsHelper();
        mJmsServiceInterface = new JmsServiceInterface();
        try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            mVersionNo = pkgInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            if (Util.VERBOSE) {
                Log.v(TAG, "Exception", e);
            }
        }
        // Opened last, so threads blocked in waitForInstance wake only after every field above is
        // set.
        mAppInitializedCond.open();
    }

    public static CameraApp getInstance() {
        return sInstance;
    }

    private static void setInstance(CameraApp instance) {
        sInstance = instance;
    }

    /**
     * Polls for the instance up to five times, sleeping timeout/5 ms each time, then waits up to
     * timeout for the init condition, so the total wait can reach about twice timeout. For
     * example, timeout 1000 polls every 200 ms, then blocks for up to 1000 ms. Returns false if
     * interrupted or if no instance has appeared.
     */
    public static boolean waitForInstance(long timeout) {
        int count = APP_INIT_RETRY_COUNT;
        while (getInstance() == null && count-- > 0) {
            try {
                Log.w(TAG, "The Camera app has not been initialized, waiting: " + count);
                Thread.sleep(timeout/APP_INIT_RETRY_COUNT);
            } catch (InterruptedException e) {
                return false;
            }
        }
        if (getInstance() == null) {
            Log.e(TAG, "The Camera app has not been initialized yet!");
            return false;
        }
        return getInstance().mAppInitializedCond.block(timeout);
    }

    public CameraKpi getCameraKpi() {
        // Created on first request and reused afterward.
        if (mCameraKpi == null) {
            mCameraKpi = new CameraKpi();
        }
        return mCameraKpi;
    }

    public JmsServiceInterface getJmsInterface() {
        return mJmsServiceInterface;
    }

    public void onActivityCreate() {
    }


    public void onActivityDestroy() {
        // clear reference to Activity Window
        mActivityWindow = null;
    }

    public void onActivityStart() {
        mStartRefCount++;
    }

    public void onActivityStop() {
        mStartRefCount--;
        if (mStartRefCount <= 0) {
            mStartRefCount = 0;
        }

        // Called on every stop, even while other activities remain started.
        MotoActionHelper.onActivityStop();
    }

    public void onActivityResume() {
        mResumeRefCount++;
        // The feature list is re-read on every resume.
        mAppFeatures.refreshFeatureList(this);
    }

    public void onActivityPause() {
        mResumeRefCount--;
        if (mResumeRefCount <= 0) {
            mResumeRefCount = 0;
        }
        // Any pause ends the cold-start state for the rest of the process.
        mIsColdStart = false;

        // Result info only lasts until the next pause, so a later resume does not see a stale
        // result.
        mActivityRequestCode = Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.NONE;
        mActivityResultCode = -1;
    }

    public void setActivityWindow(Window w) {
        mActivityWindow = w;
    }

    public void clearFlags(int flags) {
        mActivityWindow.clearFlags(flags);
    }

    public void addFlags(int flags) {
        // Ignored when no window is set, for example after onActivityDestroy.
        if (mActivityWindow == null) {
            return;
        }

        mActivityWindow.addFlags(flags);
    }

    public boolean isCameraActivityRunning() {
        return (mResumeRefCount > 0);
    }

    public boolean isCameraActivityStarted() {
        return (mStartRefCount > 0);
    }

    /**
     * A null display size becomes an empty Point, and a null or zero-sized resolution falls back
     * to the display size, so mRawSize is non-null after this call. Example: resolution 0x0 with
     * display 1080x2160 makes both sizes 1080x2160.
     */
    public void setScreenParameters(Point deviceResolution, Point displaySize, int rotation) {
        mDisplayRotation = rotation;
        mDisplaySize = (displaySize != null) ? displaySize : (new Point());
        mRawSize = (deviceResolution != null && deviceResolution.x != 0 && deviceResolution.y != 0)
                ? deviceResolution : mDisplaySize;

        if (Util.DEBUG) {
            Log.d(TAG, "setScreenParameters - > RawSize:" + mRawSize + " DisplaySize:" +
                    mDisplaySize + " DisplayRotation:" + mDisplayRotation);
        }
    }

    public int getActivityResultCode() {
        return mActivityResultCode;
    }

    public Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE getActivityRequestCode() {
        return mActivityRequestCode;
    }

    public int getRotation() {
        return mDisplayRotation;
    }

    public Point getDisplaySize() {
        return mDisplaySize;
    }

    public Point getRawSize() {
        return mRawSize;
    }

    public boolean hasSoftTSB() {
        // True when the raw resolution differs from the usable display, e.g. raw 1080x2340 against
        // display 1080x2196.
        return !mRawSize.equals(mDisplaySize.x, mDisplaySize.y);
    }

    public void setNotchUnuseArea(int unUseWidth, int unUseHeight) {
        mViewSize = new PreviewSize(unUseWidth, unUseHeight);
        // Height minus twice the width; e.g. width 100 and height 260 give 60.
        mNotchScreenUnuseHeight = unUseHeight - unUseWidth * 2;
    }

    public int getNotchUnuseArea() {
        return mNotchScreenUnuseHeight;
    }

    public PreviewSize getViewSize() {
        return mViewSize;
    }

    /**
     * Compares raw height over width with 2.0, so 1080x2160 gives exactly 2.0 and counts; a
     * landscape size gives a ratio below 1 and returns false. The zero-width check avoids an
     * infinite ratio.
     */
    public boolean isLargeScreen() {
        if (mRawSize == null) return false;
        if (mRawSize.x == 0) return false;
        float ratio = (float)mRawSize.y / (float)mRawSize.x;
        if (ratio >= 2.0f) {
            return true;
        }
        return false;
    }

    /**
     * Same ratio test with threshold 2.4; 1080x2520 gives about 2.33 and returns false.
     */
    public boolean isLargeScreen229() {
        if (mRawSize == null) return false;
        if (mRawSize.x == 0) return false;
        float ratio = (float)mRawSize.y / (float)mRawSize.x;
        if (ratio >= 2.4f) {
            return true;
        }
        return false;
    }

    /**
     * Same ratio test with threshold 2.3; 1080x2520 gives about 2.33 and returns true.
     */
    public boolean isLargeScreen219() {
        if (mRawSize == null) return false;
        if (mRawSize.x == 0) return false;
        float ratio = (float)mRawSize.y / (float)mRawSize.x;
        if (ratio >= 2.3f) {
            return true;
        }
        return false;
    }

    /**
     * Same ratio test with threshold 2.1; 1080x2280 gives about 2.11 and returns true.
     */
    public boolean isNotchScreen() {
        if (mRawSize == null) return false;
        if (mRawSize.x == 0) return false;
        float ratio = (float)mRawSize.y / (float)mRawSize.x;
        if (ratio >= 2.1f) {
            return true;
        }
        return false;
    }

    public static final List<String> LOCALES_RTL;

    static {
        // Right-to-left languages
        String  [] RTL = {"ar", "fa", "iw", "ur"};
        // Unmodifiable, so callers cannot add codes to the list that isRtlLanguage checks.
        LOCALES_RTL = Collections.unmodifiableList(Arrays.asList(RTL));
    }

    /**
     * Checks only the language code of the first configured locale, ignoring its region and the
     * resolved layout direction that isRtlLayout uses.
     */
    public boolean isRtlLanguage() {
        LocaleList localeList = getResources().getConfiguration().getLocales();
        String language = localeList.get(0).getLanguage();
        return LOCALES_RTL.contains(language);
    }

    public boolean isRtlLayout() {
        return getInstance().getResources().getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public void setPreviewDisplayOrientation(int previewOrientation) {
        mPreviewDisplayOrientation = previewOrientation;
    }

    /**
     * Records both codes, then hands the result to a registered callback once and clears it, so
     * each callback gets at most one result; with no callback the codes are only recorded.
     */
    public void setActivityResult(Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE requestCode,
                                  int resultCode, Intent data) {
        mActivityRequestCode = requestCode;
        mActivityResultCode = resultCode;

        // did the client register an ActivityResultCallback?
        if (mActivityResultCallback != null) {
            mActivityResultCallback.onActivityResult(requestCode, resultCode, data);
            mActivityResultCallback = null;
        }
    }

    /**
     * One-shot listener consumed by setActivityResult; setting another one replaces any pending
     * one.
     */
    private ActivityResultCallback mActivityResultCallback;
    public interface ActivityResultCallback {
        void onActivityResult(Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE requestCode,
                              int resultCode, Intent data);
    }

    public void setActivityResultCallback(ActivityResultCallback callback) {
        mActivityResultCallback = callback;
    }

    public int getPreviewDisplayOrientation() {
        return mPreviewDisplayOrientation;
    }

    public void setPreviewRect(Rect rect) {
        // Null becomes an empty Rect; otherwise the caller's Rect object itself is stored, so
        // later changes to it show through getPreviewRect.
        mPreviewRect = (rect != null) ? rect : (new Rect());
    }

    public Rect getPreviewRect() {
        return mPreviewRect;
    }

    public void setPreviewRectHeight(float previewRectHeight) {
        mPreviewHeight = previewRectHeight;
    }

    public float getPreviewRectHeight() {
        return mPreviewHeight;
    }

    public void setTouchKeepOut(Rect rect) {
        // Same null handling and by-reference storage as setPreviewRect.
        mTouchKeepOut = (rect != null) ? rect : (new Rect());
    }

    public Rect getTouchKeepOut() {
        return mTouchKeepOut;
    }

    public static SharedPreferences getPreferences(Context context) {
        // The static and instance variants open the same preference file; the instance one passes
        // the singleton.
        return context.getSharedPreferences(SETTINGS_PREF_NAME,
                Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return getPreferences(sInstance);
    }

    public SharedPreferences getDebugReportPreferences() {
        return sInstance.getSharedPreferences(DEBUG_REPORT_PREF,
                Context.MODE_PRIVATE);
    }

    public AnalyticsHelper getAnalytics() {
        return mAnalytics;
    }

    public AppFeatures getAppFeatures() {
        return mAppFeatures;
    }

    public boolean isMicrophoneMute() {
        return ((AudioManager) CameraApp.getInstance()
                .getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute();
    }

    public boolean isUserAMonkey() {
        return mMonkeyUser;
    }

    public void setSecure(boolean isViewFinderVisible) {
        mSecure = isViewFinderVisible;
    }

    public boolean isSecure() {
        return mSecure;
    }

    public void postRunnable(Runnable runnable) {
        // All of these go through the Handler created along with this object, so runnables run on
        // that Handler's looper thread.
        mHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMs) {
        mHandler.postDelayed(runnable, delayMs);
    }

    public void removeCallbacks(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    public void removeCallbacksAndMessages() {
        // A null token removes every pending callback and message on the shared Handler, including
        // ones that other callers posted.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void updateUserType() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Cached; isUserAMonkey returns this value until the next call.
        mMonkeyUser = am.isUserAMonkey();
    }

    /**
     * Reads the platform dimens by name, putting height in y and width in x; a resource that does
     * not exist (id 0) leaves that coordinate 0.
     */
    public void setNavBarSize() {
        Point navBarSize = new Point();
        Resources r = getResources();
        int id = r.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            navBarSize.set(0, r.getDimensionPixelSize(id));
        }
        id = r.getIdentifier("navigation_bar_width", "dimen", "android");
        if (id > 0) {
            navBarSize.set(r.getDimensionPixelSize(id), navBarSize.y);
        }

        mNavBarSize = navBarSize;
    }

    public void setOneNavBarSize() {
        Point navBarSize = new Point();

        // Uses the state cached by updateOneNavBarState, so the size is 0x0 unless that call last
        // found one-nav enabled.
        if (isOneNavBarEnabled()) {
            Resources r = getResources();
            int id = r.getIdentifier("zz_moto_softonenav_navbar_height", "dimen", "android");
            if (id > 0) {
                navBarSize.set(0, r.getDimensionPixelSize(id));
            }
            id = r.getIdentifier("zz_moto_softonenav_navbar_width", "dimen", "android");
            if (id > 0) {
                navBarSize.set(r.getDimensionPixelSize(id), navBarSize.y);
            }
        }

        mOneNavBarSize = navBarSize;
    }

    public boolean isOneNavBarSupported() {
        boolean isOneNavBarSupported = false;

        Resources r = getResources();
        // False when the framework lacks this boolean resource.
        int id = r.getIdentifier("config_enableSoftOneNav", "bool", "android");
        if (id > 0) {
            isOneNavBarSupported = r.getBoolean(id);
        }

        return isOneNavBarSupported;
    }

    public void updateOneNavBarState() {
        // Needs both framework support and the secure setting equal to 1; an unset setting counts
        // as 0, so disabled.
        mOneNavBarEnable = isOneNavBarSupported() &&
                MotorolaSettingsSecure.getInt(this, "systemui_softonenav_enabled", 0) == 1;
    }

    public boolean isOneNavBarEnabled() {
        return mOneNavBarEnable;
    }

    public Point getOneNavBarSize() {
        // Computed once and cached; after the enabled state changes, a clear must run before this
        // returns a new size.
        if (mOneNavBarSize == null) {
            setOneNavBarSize();
        }
        return mOneNavBarSize;
    }

    public void clearOneNavBarSize() {
        mOneNavBarSize = null;
    }

    public Point getNavBarSize() {
        if (mNavBarSize == null) {
            setNavBarSize();
        }

        return mNavBarSize;
    }

    public void clearNavBarSize() {
        mNavBarSize = null;
    }

    /**
     * Drops all three cached values so the next getters compute them again.
     */
    public void clearScreenBoundElementsSizes() {
        clearNavBarSize();
        clearInsets();
        clearOneNavBarSize();
    }

    public void setInsets() {
        // Returns with the insets still null, so the getters retry on their next call.
        if (mActivityWindow == null || mActivityWindow.getDecorView().getRootWindowInsets() == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "The view is not attached.");
            }

            return;
        }

        WindowInsets insets = mActivityWindow.getDecorView().getRootWindowInsets();
        int insetsPadding = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = insets.getDisplayCutout();
            if (null != displayCutout) {
                insetsPadding = displayCutout.getSafeInsetTop();
            }
        } else {
            int navigationBarHeight = getNavBarSize().y;
            if (isOneNavBarEnabled()) {
                navigationBarHeight = getOneNavBarSize().y;
            }
            // Any height left after the display and the nav bar counts as cutout: raw 2340,
            // display 2196, nav 144 give 0 and a top inset of 0, while display 2100 gives 96 and
            // uses the stable top inset.
            insetsPadding = Math.max(0, mRawSize.y - mDisplaySize.y - navigationBarHeight);
        }

        // if insetsPadding is not zero it's the cutout size
        mInsetTop = (insetsPadding > 0) ? insets.getStableInsetTop() : 0;

        // The bottom inset is always taken, whether or not there is a cutout.
        mInsetBottom = insets.getStableInsetBottom();

        if (Util.DEBUG) {
            Log.d(TAG, "mInsetTop: " + mInsetTop + " mInsetBottom: " + mInsetBottom);
        }
    }

    /**
     * @return the width in pixels of the display's curved (waterfall) side edge, the larger of the
     * left and right ones, or 0 without a window or a waterfall display.
     */
    public int getWaterfallDisplayDimensionX() {
        if (mActivityWindow == null
                || mActivityWindow.getDecorView().getRootWindowInsets() == null) {
            return 0;
        }
        DisplayCutout cutout = mActivityWindow.getDecorView().getRootWindowInsets()
                .getDisplayCutout();
        // Waterfall insets are only read on Android R and later; older versions report 0.
        if (cutout == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return 0;
        }
        return Math.max(cutout.getWaterfallInsets().left, cutout.getWaterfallInsets().right);
    }

    /**
     * @return the height in pixels of the navigation bar that the CLI (external) display shows,
     * the platform's navigation bar height.
     */
    public int getCliNavBarHeight() {
        return getNavBarSize().y;
    }

    public int getInsetBottomSize() {
        if (mInsetBottom == null) {
            setInsets();
        }

        // Returns 0 while the window is not attached, keeping null so that a later call retries.
        return (mInsetBottom == null)?0:mInsetBottom;
    }

    public int getInsetTop() {
        if (mInsetTop == null) {
            setInsets();
        }

        return (mInsetTop == null)?0:mInsetTop;
    }

    public void clearInsets() {
        mInsetTop = null;
        mInsetBottom = null;
    }

    public int getAppVersion() {
        return mVersionNo;
    }

    /**
     * Create a Google Play Store intent for this app
     */
    public static Intent createGooglePlayStoreIntent() {
        String pkgName = CameraApp.getInstance().getPackageName();
        return Util.createGooglePlayStoreIntent(pkgName);
    }

    /**
     * Check whether ZenMode is available, which requires access to system
     * settings
     *
     * @return True if available,
     */
    public boolean isZenModeAvailable() {
        return CameraApp.getInstance().checkCallingOrSelfPermission(
                Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED
                && CameraApp.getInstance().checkCallingOrSelfPermission(
                Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED
                && SettingsGlobal.isZenModeAvailable();
    }

    /**
     * Convert a resource Id into a Uri
     *
     * @param id Id of the resource
     * @return Uri of the resource
     */
    public synchronized Uri getResourceUri(int id) {
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE);
        builder.encodedAuthority(getPackageName());
        builder.appendEncodedPath(String.valueOf(id));
        return builder.build();
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current one instead of
     * queuing another.
     */
    private Toast mToast;

    @SuppressLint("ShowToast")
    public void showToast(int resource) {
        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), resource, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(resource);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }

        mToast.show();
    }

    @SuppressLint("ShowToast")
    public void showToast(String sequence) {
        if (mToast == null) {
            // Same reuse as the resource variant, with the given text.
            mToast = Toast.makeText(getApplicationContext(), sequence, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(sequence);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }

        mToast.show();
    }

    public void setModPid(int pid) {
        mModPid = pid;
    }

    public int getModPid() {
        return mModPid;
    }

    public void setStreamVolume(ConcurrentHashMap<String, Integer> streamVolumes) {
        mStreamVolumes = streamVolumes;
    }

    public ConcurrentHashMap<String, Integer> getStreamVolume() {
        return mStreamVolumes;
    }

    public void setCamcorderProfile(CamcorderProfile camcorderProfile) {
        mCamcorderProfile = camcorderProfile;
    }

    public void activityPaused() {
        // A visibility flag set by explicit calls, separate from the resume count.
        mIsActivityVisible = false;
    }

    public void activityResumed() {
        mIsActivityVisible = true;
    }

    public boolean isActivityVisible() {
        return mIsActivityVisible;
    }

    public void setInFirstModeTutorial(boolean isFirstModeTutorial) {
        mInFirstModeTutorial = isFirstModeTutorial;
    }

    public boolean isInFirstModeTutorial() {
        return mInFirstModeTutorial;
    }

    public void setPlayingTutorial(boolean isPlaying) {
        mPlayingTutorial = isPlaying;
    }

    public boolean isPlayingTutorial() {
        return mPlayingTutorial;
    }

    public void updateAccessibility() {
        AccessibilityManager am = (AccessibilityManager)
                getSystemService(Context.ACCESSIBILITY_SERVICE);

        // True only when both accessibility and touch exploration are on; cached until this is
        // called again.
        mAccessibility = am.isEnabled() && am.isTouchExplorationEnabled();
    }

    public boolean isAccessibilityEnabled() {
        return mAccessibility;
    }

    public boolean isInstantOnSupported() {
        // Always false.
        return false;
    }

    public byte[] readWaterMarkResourceFromAssets(String name) {
       AssetManager assetManager = getAssets();

       byte[] resource = null;

       // Sizes the buffer with available() and fills it with a single read; the stream is closed
       // on exit, and the result stays null if opening or reading throws.
       try (InputStream inputStream = assetManager.open(name)) {
           int size = inputStream.available();
           resource = new byte[size];
           inputStream.read(resource);
       } catch (IOException exception) {
           Log.e(TAG, exception.getLocalizedMessage());
           exception.printStackTrace();
       }

       return resource;
    }
}
