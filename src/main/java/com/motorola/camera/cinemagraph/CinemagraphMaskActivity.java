/*
 * Runs the editing screen for a cinemagraph: the user paints a mask over captured frames, trims
 * the timeline, picks a regular or bounce loop and GIF or MP4, then saves through the shared
 * CinemagraphEngine. UI work runs on the main thread, while every engine call goes through
 * mCinemagraphHandler on the "cinemagraphPreviewThread" HandlerThread, so mask resets, frame
 * renders, thumbnail loads, timeline rebuilds and the final save run one at a time. TrimSeekBar
 * callbacks drive rendering by clearing that queue and posting one runnable for the latest frame,
 * and most runnables hide the loading spinner only once a real preview frame reaches the screen.
 * The first-time tooltips sit in a LinkedList whose head is the one on screen; dismissing the head
 * shows the next. Bitmaps are recycled and the engine finalized in cleanup, on the worker thread,
 * unless a configuration change or an explicit discard makes that unnecessary.
 */
package com.motorola.camera.cinemagraph;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.motorola.camera.ActivityStarter;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.SecureMediaIdsManager;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.AnalyticsHelper;
import com.motorola.camera.capturedmediadata.CapturedImageMediaData;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.states.runnables.WaitForMemoryRunnable;
import com.motorola.camera.limitfunctionality.BatterySaverHandler;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;
import com.motorola.camera.utility.DisplayMetricsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Implements the TrimSeekBar callbacks to turn scrubbing, trimming and timeline edits into
 * worker-thread jobs, FeatureLimiterListener to leave when battery saver limits the feature, and
 * ActivityStarter so LaunchGalleryTask routes its launch request back through
 * startActivity(ActivityLaunchRequestInfo).
 */
public class CinemagraphMaskActivity extends Activity implements
    TrimSeekBar.OnFrameUpdateCallback,
    TrimSeekBar.OnTimelineEditCallback,
    TrimSeekBar.OnTrimCallback,
    FeatureLimiter.FeatureLimiterListener,
    ActivityStarter
{
    private final static String TAG = CinemagraphMaskActivity.class.getSimpleName();
    private static final String PREVIEW_THREAD = "cinemagraphPreviewThread";
    /**
     * Process-wide singleton from getInstance; finalizeEngine is called from the save callback,
     * storage and battery-saver exits, the discard dialog and cleanup.
     */
    private CinemagraphEngine mEngine;

    private DrawableMaskSurfaceView mDisplay;

    private TextView mPreviewButton;
    private TextView mClearButton;
    private TextView mSaveButton;
    private ImageButton mEraseButton;
    private ImageButton mDrawButton;
    private ImageView mLoopIcon;
    private TextView mLoopText;
    private LinearLayout mLoopButton;
    private ImageButton mExitButton;
    private ProgressBar mSpinner;
    private TextView mSpinnerText;
    private ImageButton mRejectButton;
    private LinearLayout mSaveFormatBar;
    private LinearLayout mVideoBar;

    /**
     * Cropped copy of the most recent raw input frame; LoadInputFrameRunnable replaces and
     * recycles it on the worker thread, and cleanup recycles the last one.
     */
    private Bitmap mSelectedBitmap;
    /**
     * One reusable target sized to the display's offset area; every LoadPreviewFrameRunnable
     * renders into it, so it is only touched on the worker thread until cleanup nulls it.
     */
    private Bitmap mBitmapPreview;
    /**
     * Frame count and full frame size come from the launch intent and default to 0 when an extra
     * is missing.
     */
    private int mFrameNum;
    private int mWidth;
    private int mHeight;
    /**
     * Passed to setScreenRatio, which derives the offset width, height and margins used to size
     * and crop bitmaps.
     */
    private int mOffset = 5;
    /**
     * True while the drawing controls are shown and false in the review screen; onBackPressed uses
     * it to choose between returning to editing and asking to exit.
     */
    private boolean mIsDrawErasingMode;
    /**
     * Handler on mCinemagraphThread; posting all engine work here keeps engine calls serialized,
     * and removeCallbacksAndMessages(null) on it drops every queued job at once.
     */
    private Handler mCinemagraphHandler;
    private HandlerThread mCinemagraphThread;
    private TrimSeekBar mTrimSeekBar;
    /**
     * Preview frame interval from the intent, default 1, handed to TrimSeekBar.setFrameInterval.
     */
    private int mPreviewInterval;
    private Handler mUiHandler = new Handler();
    /**
     * Ordered tooltip queue; the head is the tooltip currently shown, and dismissTooltip pops it
     * and shows the new head.
     */
    private LinkedList<TooltipWindow> mTooltipsList = new LinkedList<>();
    private EmptyMaskTooltipWindow mEmptyMaskTooltipWindow;
    private DrawMaskCallback mDrawMaskCallback;
    private boolean mIsVideo = false;
    private boolean mIsBounce = false;
    /**
     * Set when Save is pressed; onResume then skips restarting the preview and onPause runs
     * cleanup and finishes.
     */
    private volatile boolean mEditDone = false;
    /**
     * Set by the exit dialog after it has already finalized the engine, so cleanup skips a second
     * finalizeEngine.
     */
    private volatile boolean mIsDiscarded = false;
    /**
     * True between onStart and onStop; a save that completes outside that window does not launch
     * the gallery.
     */
    private volatile boolean mIsActivityRunning = false;
    /**
     * Set on the worker thread when the mask reset actually runs; startPreview reposts the reset
     * if a queue clear dropped it before it ran.
     */
    private volatile boolean mMaskResetDone = false;

    /**
     * Alpha values used by setButtonsEnabled to show disabled controls dimmed.
     */
    private static final float ALPHA_ENABLED = 1.0f;
    private static final float ALPHA_DISABLED = 0.4f;
    /**
     * Milliseconds to wait before reapplying the low-profile flag after the system bars become
     * visible.
     */
    private static final long FULL_SCREEN_DELAY = 2000;
    /**
     * Minimum gap in pixels kept between a tooltip and the screen edges, and subtracted again when
     * placing its arrow.
     */
    private static final int MARGIN_WIDTH = 24;
    /**
     * Thumbnail scale for the seekbar strip, so each thumbnail is a quarter of the frame size in
     * each dimension.
     */
    private static final float THUMB_SCALE = 0.25f;
    /**
     * Upper bound on thumbnails decoded for the seekbar; fewer frames give one thumbnail per
     * frame.
     */
    private static final int MAX_FRAMES_ON_SEEKBAR = 7;

    private static final int SHADOW_RADIUS = 4;
    private static final int SHADOW_DELTA = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Util.DEBUG)
            Log.d(TAG, "onCreate");

        // Registered here and unregistered in cleanup.
        Storage.register(this, null);

        Window w = getWindow();
        // Window features must be requested before setContentView, which comes further down.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getActionBar().hide();
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Util.setupWindow(getWindow());
        hideSystemUi();

        // Without an intent the size and frame count stay 0 and the interval keeps its field
        // default.
        Intent intent = getIntent();
        if(intent != null) {
            mWidth = intent.getIntExtra("com.motorola.cinemagraph.intent.width", 0);
            mHeight = intent.getIntExtra("com.motorola.cinemagraph.intent.height", 0);
            mFrameNum = intent.getIntExtra("com.motorola.cinemagraph.intent.frameCount", 0);
            mPreviewInterval = intent.getIntExtra("com.motorola.cinemagraph.intent.interval", 1);
        }
        setContentView(R.layout.cinemagraph_mask_activity);
        mDisplay = findViewById(R.id.cinemagraph_surfaceview);
        mDisplay.setWillNotDraw(false);
        // setScreenRatio must run before the offset width and height are read, because the preview
        // bitmap is sized from them.
        mDisplay.setScreenRatio(mWidth, mHeight, mOffset);
        mBitmapPreview = Bitmap.createBitmap(mDisplay.getOffsetWidth(),
                mDisplay.getOffsetheight(), Bitmap.Config.ARGB_8888);
        // Density 0 is Bitmap.DENSITY_NONE, so the bitmap is drawn without density scaling.
        mBitmapPreview.setDensity(0);
        mEngine = CinemagraphEngine.getInstance();
        mIsDrawErasingMode = true;
        mEditDone = false;
        mSpinner = (ProgressBar) findViewById(R.id.spinner);
        mSpinnerText = (TextView) findViewById(R.id.text_spinner);

        mPreviewButton = (TextView) findViewById(R.id.cinemagraph_preview_button);
        // Switches to the review screen: editing controls hide and mask painting stops, while
        // playback keeps running.
        mPreviewButton.setOnClickListener(o -> {
            hideUi();
            mDisplay.setMaskDrawingEnabled(false);
        });

        // Add shadow to the title, because it's displayed over dynamic preview
        mPreviewButton.setShadowLayer(
                SHADOW_RADIUS,
                SHADOW_DELTA,
                SHADOW_DELTA,
                Color.BLACK);
        mPreviewButton.setAllCaps(true);

        mEraseButton = (ImageButton) findViewById(R.id.cinemagraph_erase_button);
        // setPaintColor(false) makes strokes erase the mask; the two buttons act as a pair so
        // exactly one shows selected.
        mEraseButton.setOnClickListener(o -> {
            mDisplay.setPaintColor(false);
            if (mDrawButton.isSelected()) {
                mDrawButton.setSelected(false);
            }
            mEraseButton.setSelected(true);

        });

        mDrawButton = (ImageButton) findViewById(R.id.cinemagraph_draw_button);
        mDrawButton.setSelected(true);
        mDrawButton.setOnClickListener(o -> {
            mDisplay.setPaintColor(true);
            if (mEraseButton.isSelected()) {
                mEraseButton.setSelected(false);
            }
            mDrawButton.setSelected(true);
        });

        mLoopIcon = (ImageView) findViewById(R.id.cinemagraph_loop_icon);
        mLoopText = (TextView) findViewById(R.id.cinemagraph_loop_text);
        mLoopButton = (LinearLayout) findViewById(R.id.cinemagraph_loop_type_button);
        // Toggles between regular and bounce loop; the choice reaches the seekbar now and the
        // engine at save time.
        mLoopButton.setOnClickListener(o -> setBounceLoop(!mIsBounce));
        updateLoopButton();

        mSaveButton = (TextView) findViewById(R.id.cinemagraph_save_button);
        // Hiding the button blocks a second save; stopPreview drops queued frame work so the save
        // job runs next, and mEditDone makes onPause finish the activity.
        mSaveButton.setOnClickListener(o -> {
            // disable for double-click
            mSaveButton.setVisibility(View.GONE);
            stopPreview();
            mEditDone = true;
            runOnUiThread(() -> {
                mSpinner.setVisibility(View.VISIBLE);
                mSpinnerText.setText(R.string.mcf_bg_processing);
                mSpinnerText.setVisibility(View.VISIBLE);
            });
            // Runs on the worker thread. The engine is rebuilt only when the selection differs
            // from the full range or bounce is on; with 30 frames, a selection of 0..29 and no
            // bounce, the frames already loaded are used as is.
            mCinemagraphHandler.post(() -> { // add images to engine if this is edited cinemagraph
                if(mTrimSeekBar.getSelectionStartFrame()!=0
                        || mTrimSeekBar.getSelectionEndFrame()!=mFrameNum-1
                        || mIsBounce) { // if timeline has changed
                    mEngine.restartEngine();
                    // The base index makes engine frame 0 equal the selection start, and
                    // updateMaskToEngine reapplies the painted mask to the rebuilt engine.
                    mEngine.setBaseIndex(mTrimSeekBar.getSelectionStartFrame());
                    mEngine.addImages(mTrimSeekBar.getSelectionStartFrame(),
                            mTrimSeekBar.getSelectionEndFrame());
                    mDisplay.updateMaskToEngine();
                }
                // Space is checked before any output is written; on failure handleStorageError
                // finalizes the engine and finishes.
                if(!Storage.hasSufficientSpaceFor(ShotType.CINEMAGRAPH)) {
                    if(Util.DEBUG)
                        Log.d(TAG, "Free storage is not enough for cinemagraph");
                    handleStorageError();
                    return;
                }

                // Output goes under the storage path for the current save location, with a
                // trailing separator.
                mEngine.setWorkingPath(Storage.getPath(Storage.getUriForCurrentLocation())+File.separator);
                if(SettingsManager.get(SettingsManager.CINEMAGRAPH_DEBUG).getValue())
                    mEngine.saveDebugFrames(getExternalFilesDir(null));

                try {
                    // save final cinemagraph
                    mEngine.createFinalCinemagraph((data, bundle) -> {
                        mEngine.finalizeEngine();
                        // handle return value
                        processForAnalytics(bundle);
                        if(LaunchGalleryTask.isGalleryAvailable(data)) {
                            onSaveLaunchGallery(data, bundle);
                        } else {
                            if(Util.DEBUG) Log.d(TAG, "Google Photos / Gallery not found.");
                        }
                    }, mIsBounce, mIsVideo);
                }
                catch (CinemagraphException e) {
                    Log.e(TAG, "createFinalCinemagraph returned with error: " + e);
                    handleStorageError();
                }
            });
        });

        // Add shadow to the title, because it's displayed over dynamic preview
        mSaveButton.setShadowLayer(
                SHADOW_RADIUS,
                SHADOW_DELTA,
                SHADOW_DELTA,
                Color.BLACK);
        mSaveButton.setAllCaps(true);

        mRejectButton = (ImageButton) findViewById(R.id.cinemagraph_reject_button);
        mRejectButton.setOnClickListener(o -> showUi());

        mClearButton = (TextView) findViewById(R.id.cinemagraph_clear_all_button);
        mClearButton.setOnClickListener(o -> mDisplay.clearMask());

        mExitButton = (ImageButton) findViewById((R.id.cinemagraph_exit_button));
        mExitButton.setOnClickListener(o -> onBackPressed());

        mVideoBar = (LinearLayout) findViewById(R.id.cinemagraph_video_bar);
        mTrimSeekBar = (TrimSeekBar) findViewById(R.id.cinemagraph_trim_seekbar);
        mTrimSeekBar.setOnFrameUpdateCallback(this);
        mTrimSeekBar.setFrameInterval(mPreviewInterval);
        mTrimSeekBar.setFrameCount(mFrameNum);
        mTrimSeekBar.setOnTimelineEditCallback(this);
        mTrimSeekBar.setOnTrimCallback(this);

        mSaveFormatBar = findViewById(R.id.cinemagraph_save_format_bar);
        RadioGroup group = findViewById(R.id.cinemagraph_save_format_radio_group);
        if (SettingsManager.get(SettingsManager.CINEMAGRAPH_FILE_FORMAT).getValue() == SettingsManager.CINEMAGRAPH_FILE_FORMAT_MP4) {
            mIsVideo = true;
            RadioButton selectedButton = findViewById(R.id.cinemagraph_save_format_mp4);
            selectedButton.setChecked(true);
        }

        // mIsVideo follows the checked radio button; the stored format setting is written only
        // when it differs from the new value.
        group.setOnCheckedChangeListener((rb, id) -> {
            //Cinemagraph as video/gif (mp4/gif)
            mIsVideo = (id == R.id.cinemagraph_save_format_mp4) ;
            int settingsValue = SettingsManager.get(SettingsManager.CINEMAGRAPH_FILE_FORMAT).getValue();
            int newValue = mIsVideo ? SettingsManager.CINEMAGRAPH_FILE_FORMAT_MP4 : SettingsManager.CINEMAGRAPH_FILE_FORMAT_GIF;
            if (settingsValue != newValue)
                SettingsManager.set(SettingsManager.CINEMAGRAPH_FILE_FORMAT, newValue);
        });

        // Controls stay dimmed and unclickable until LoadPreviewFrameRunnable draws the first
        // frame during playback.
        setButtonsEnabled(false);
        // Builds the first-time tooltip queue now; the head is shown later from
        // onWindowFocusChanged.
        addTooltips();

        // Kept outside the queue until DrawMaskCallback reports an empty mask.
        mEmptyMaskTooltipWindow = new EmptyMaskTooltipWindow();

        mDrawMaskCallback = new DrawMaskCallback();
        mDisplay.setDrawMaskCallback(mDrawMaskCallback);
        // The thread must be started before getLooper, and the mask reset is posted as the first
        // job on it.
        mCinemagraphThread = new HandlerThread(PREVIEW_THREAD);
        mCinemagraphThread.start();
        mCinemagraphHandler = new Handler(mCinemagraphThread.getLooper());
        postMaskReset();
    }

    /**
     * The flag is set inside the worker job, so it stays false if a queue clear removes the job
     * before it runs.
     */
    private void postMaskReset() {
        mCinemagraphHandler.post(() -> {
            mMaskResetDone = true;
            mDisplay.resetMaskToOriginal();
        });
    }

    /**
     * Builds an ImageCaptureRecord for the current analytics session, copies the capture trigger,
     * key code (default -1) and orientation (default 0) from the launch intent into the engine's
     * result bundle, and logs it as a post-capture event. The same bundle is then passed to
     * onSaveLaunchGallery.
     */
    private void processForAnalytics(Bundle bundle) {
        AnalyticsHelper analyticsHelper = CameraApp.getInstance().getAnalytics();
        long seqId = analyticsHelper.getSessionSeqId();

        ImageCaptureRecord icr = new ImageCaptureRecord((int) seqId, false,
                null, ShotType.CINEMAGRAPH);

        icr.populateCaptureRecord();
        Intent intent = getIntent();

        bundle.putParcelable("SEQ_ID", icr.mSeqId);
        bundle.putSerializable("CAPTURE_TRIGGER",
                intent.getSerializableExtra("CAPTURE_TRIGGER"));

        bundle.putInt("KEY_CODE",
                intent.getIntExtra("KEY_CODE", -1));

        icr.mShotBundle = bundle;
        icr.mOrientation = intent.getIntExtra("ORIENTATION", 0);

        // To co-relate capture with post capture form same session
        icr.mMetaData.putLong("ANALYTICS_SEQID", seqId);
        analyticsHelper.logPostCapture(new CapturedImageMediaData(icr));
    }

    @Override
    protected void onStart() {
        if (Util.DEBUG)
            Log.d(TAG, "onStart");

        super.onStart();

        // Lets the screen appear over the lock screen: the window API on Android P and later,
        // Util.disableKeyGuard before that.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
            setShowWhenLocked(true);
        } else {
            Util.disableKeyGuard(getApplicationContext(), getWindow(), true);
        }

        // Battery-saver changes arrive through onChange while the activity is started; onStop
        // undoes both calls.
        FeatureLimiter.start();
        FeatureLimiter.registerListener(this);
        mIsActivityRunning = true;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        if (Util.DEBUG)
            Log.d(TAG, "onResume");
        super.onResume();
        // After Save the preview must not restart, since the worker thread is busy producing the
        // final file.
        if(!mEditDone) startPreview();
    }

    /**
     * Losing focus does nothing; on gaining it the low-profile flag is reapplied and the head
     * tooltip is shown, with anchors read from the laid-out views.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (Util.DEBUG)
            Log.d(TAG, "onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            return;
        }
        hideSystemUi();
        showTooltips();
    }

    @Override
    protected void onPause() {
        if (Util.DEBUG)
            Log.d(TAG, "onPause");
        super.onPause();

        // Drops the listener installed by hideSystemUi so it does not keep reposting while paused.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        stopPreview();
        // After Save the activity does not come back; cleanup also runs again from onDestroy.
        if (mEditDone) {
            cleanup();
            finish();
        }
    }

    @Override
    protected void onStop() {
        if (Util.DEBUG)
            Log.d(TAG, "onStop");
        // Unregistered before super.onStop; mIsActivityRunning then blocks any later gallery
        // launch.
        FeatureLimiter.unregisterListener(this);
        FeatureLimiter.stop();
        super.onStop();
        mIsActivityRunning = false;
    }

    @Override
    public void onDestroy() {
        if (Util.DEBUG)
            Log.d(TAG, "onDestroy");
        cleanup();
        super.onDestroy();
    }

    /**
     * Requires a non-null bundle and a started activity. The media id is added to
     * SecureMediaIdsManager before LaunchGalleryTask runs on the serial executor; the task calls
     * back into startActivity(ActivityLaunchRequestInfo) through this activity.
     */
    public void onSaveLaunchGallery(final CameraData data, Bundle saveShotBundle) {
        if (saveShotBundle == null || !mIsActivityRunning) {
            return;
        }
        if(Util.DEBUG)
            Log.d(TAG, "onSaveLaunchGallery: launching gallery");
        SecureMediaIdsManager.getInstance().addMediaId(data.getId());
        new LaunchGalleryTask(data, (ActivityStarter) this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Accepts only gallery launch requests and ignores null or other request codes. A given class
     * name is resolved inside this package, the intent gets fade animations plus the brightness
     * and rotation setup from LaunchGalleryTask, and a secure launch requests unlock before
     * starting.
     */
    @Override
    public void startActivity(Util.ActivityLaunchRequestInfo launchInfo) {
        if (Util.DEBUG) {
            Log.d(TAG, "launch request " + launchInfo);
        }

        if (launchInfo == null) {
            return;
        }

        if( launchInfo.requestCode != Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.GALLERY) {
            if (Util.DEBUG) {
                Log.d(TAG, "Trying to launch an activity other than gallery");
            }
            return;
        }

        if (launchInfo.className != null) {
            launchInfo.intent.setClassName(getPackageName(), launchInfo.className);
        }

        final Bundle options = ActivityOptions.makeCustomAnimation(this,
                R.anim.fade_in,
                R.anim.fade_out).toBundle();

        Intent launchIntent = launchInfo.intent;

        LaunchGalleryTask.setBrightnessForLaunch(launchIntent, this);
        LaunchGalleryTask.setupForRotation(launchInfo, this);

        if (SettingsManager.isSecureLaunch())
        {
            // Unlock the device and go to the secured application.
            Util.requestUnlock(this);
            startActivity(launchIntent, options);
        }
        else
            startActivity(launchIntent, options);
    }

    private void cleanup() {
        // Computed before posting, because the posted job runs later on the worker thread and must
        // not read state from a later lifecycle point.
        final boolean finalizeEngine = !isChangingConfigurations() && !mIsDiscarded;

        // Queued work is removed before quitSafely. The release runs on the worker thread after
        // any work already running there.
        if (mCinemagraphHandler != null) {
            mCinemagraphHandler.removeCallbacksAndMessages(null);
            mCinemagraphHandler.post(() -> {
                if (mBitmapPreview != null) {
                    mBitmapPreview.recycle();
                    mBitmapPreview = null;
                }
                if (mSelectedBitmap != null && !mSelectedBitmap.isRecycled()) {
                    mSelectedBitmap.recycle();
                    mSelectedBitmap = null;
                }
                if (finalizeEngine) {
                    mEngine.finalizeEngine();
                }
            });
        }

        if (mCinemagraphThread != null)
            mCinemagraphThread.quitSafely();

        // Releases seekbar resources on the calling thread, separately from the bitmaps released
        // on the worker.
        if(mTrimSeekBar != null)
            mTrimSeekBar.release();

        Storage.unregister(this);
        // drop the pending empty-mask callback
        mUiHandler.removeCallbacks(mDrawMaskCallback.mEmptyMaskRunnable);
    }

    /**
     * Clearing the queue keeps only the newest frame request, so a fast scrub renders the last
     * position instead of every step. Input frames show the raw captured frame; other frames show
     * the engine composite.
     */
    @Override
    public void onFrameUpdate(int frameIndex, boolean isInputFrame) {
        if (mCinemagraphHandler == null)
            return;
        mCinemagraphHandler.removeCallbacksAndMessages(null); // for immediate action
        if(isInputFrame)
            mCinemagraphHandler.post(new LoadInputFrameRunnable(frameIndex));
        else
            mCinemagraphHandler.post(new LoadPreviewFrameRunnable(frameIndex));
    }

    /**
     * Stops playback, shows the loading spinner and queues the engine rebuild; the spinner clears
     * when the rebuilt preview draws a frame during playback.
     */
    @Override
    public void onTimelineEdited(int markerStart, int markerEnd) {
        if (mCinemagraphHandler == null)
            return;
        stopPreview();
        runOnUiThread(() -> {
            mSpinner.setVisibility(View.VISIBLE);
            mSpinnerText.setText(R.string.cinemagraph_loading);
            mSpinnerText.setVisibility(View.VISIBLE);
        });
        mCinemagraphHandler.post(new EditTimelineRunnable(markerStart, markerEnd));
    }

    /**
     * Mask painting is off while the trim handles are held and back on when released; the state
     * checks avoid redundant calls.
     */
    @Override
    public void onTrim(boolean isTrimmerTouched) {
        if (mDisplay.isMaskDrawingEnabled() && isTrimmerTouched) {
            mDisplay.setMaskDrawingEnabled(false);
        } else if (!mDisplay.isMaskDrawingEnabled() && !isTrimmerTouched) {
            mDisplay.setMaskDrawingEnabled(true);
        }
    }

    /**
     * Called from the save job on the worker thread; the storage-full handling is posted through
     * CameraApp, then the engine is finalized and the activity finishes.
     */
    private void handleStorageError() {
        CameraApp camera = CameraApp.getInstance();
        camera.postRunnable(() -> WaitForMemoryRunnable.handleStorageFull());
        mEngine.finalizeEngine();
        finish();
    }

    /**
     * Leaves only when the battery-saver handler currently limits features, with a toast
     * explaining why.
     */
    private void handleBatterySaverMode() {
        if (FeatureLimiter.isHandlerLimited(BatterySaverHandler.TAG)) {
            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, R.string.cinemagraph_battery_saver_toast);
            mEngine.finalizeEngine();
            finish();
        }
    }

    @Override
    public void onChange() {
        handleBatterySaverMode();
    }

    /**
     * A no-op while playing. Queued jobs are dropped, the mask reset is reposted if it has not
     * run, and the spinner is shown. The first call posts a thumbnail load that ends in play;
     * later calls play straight away.
     */
    private void startPreview() {
        if(mTrimSeekBar.isPlaying())
            return;
        // in case we want it immediate
        mCinemagraphHandler.removeCallbacksAndMessages(null);
        if (!mMaskResetDone)
            postMaskReset();
        if(mSpinner.getVisibility()!=View.VISIBLE || mSpinnerText.getVisibility()!=View.VISIBLE) {
            mSpinner.setVisibility(View.VISIBLE);
            mSpinnerText.setText(R.string.cinemagraph_loading);
            mSpinnerText.setVisibility(View.VISIBLE);
        }

        if (!mTrimSeekBar.hasThumbnails()) {
            mCinemagraphHandler.post(new LoadSeekBarThumbnails());
        } else {
            mTrimSeekBar.play();
        }
    }
    /**
     * Halts playback and drops every queued worker job, including pending frame renders.
     */
    private void stopPreview() {
        mTrimSeekBar.stop();
        mCinemagraphHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Review screen: editing controls and the timeline hide, Save, Reject and the format bar show,
     * and the head tooltip hides while staying queued.
     */
    private void hideUi() {
        mIsDrawErasingMode = false;
        mPreviewButton.setVisibility(View.GONE);
        mExitButton.setVisibility(View.GONE);
        mEraseButton.setVisibility(View.GONE);
        mDrawButton.setVisibility(View.GONE);
        mClearButton.setVisibility(View.GONE);
        mVideoBar.setVisibility(View.GONE);
        mSaveButton.setVisibility(View.VISIBLE);
        mRejectButton.setVisibility(View.VISIBLE);
        mSaveFormatBar.setVisibility(View.VISIBLE);
        hideTooltips();
    }

    /**
     * Returns to editing, the exact inverse of hideUi, re-enabling mask painting and showing the
     * head tooltip again.
     */
    private void showUi() {
        mIsDrawErasingMode = true;
        mPreviewButton.setVisibility(View.VISIBLE);
        mExitButton.setVisibility(View.VISIBLE);
        mEraseButton.setVisibility(View.VISIBLE);
        mDrawButton.setVisibility(View.VISIBLE);
        mClearButton.setVisibility(View.VISIBLE);
        mVideoBar.setVisibility(View.VISIBLE);
        mSaveButton.setVisibility(View.GONE);
        mRejectButton.setVisibility(View.GONE);
        mSaveFormatBar.setVisibility(View.GONE);
        mDisplay.setMaskDrawingEnabled(true);
        showTooltips();
    }

    /**
     * Covers only the editing controls; Save, Reject and the format bar are not affected.
     */
    private void setButtonsEnabled(boolean enabled) {
        float alpha = enabled ? ALPHA_ENABLED : ALPHA_DISABLED;
        mExitButton.setClickable(enabled);
        mPreviewButton.setClickable(enabled);
        mClearButton.setClickable(enabled);
        mDrawButton.setClickable(enabled);
        mEraseButton.setClickable(enabled);
        mLoopButton.setClickable(enabled);

        mExitButton.setAlpha(alpha);
        mPreviewButton.setAlpha(alpha);
        mClearButton.setAlpha(alpha);
        mDrawButton.setAlpha(alpha);
        mEraseButton.setAlpha(alpha);
        mLoopButton.setAlpha(alpha);
    }

    /**
     * Each time the bars become fully visible, the listener waits FULL_SCREEN_DELAY and calls this
     * method again, which sets low profile and installs a fresh listener.
     */
    private void hideSystemUi() {
        // Dim the system bars with the low profile flag.
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        decorView.setOnSystemUiVisibilityChangeListener(new
                    View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange
                            (int visibility) {
                                // Detect when we go out of lowProfile mode, to (re)activate lowProfile mode.
                                if (Util.DEBUG)
                                    Log.d(TAG, "visiblity:" + visibility);
                                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                                    mUiHandler.postDelayed(() -> hideSystemUi(), FULL_SCREEN_DELAY);
                                }
                            }
                });
    }

    /**
     * In the review screen Back returns to editing; while editing it asks before discarding.
     */
    @Override
    public void onBackPressed() {
        if (!mIsDrawErasingMode) {
            showUi();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.cinemagraph_exit_dialog_summary)
            .setPositiveButton(R.string.yes, mDialogClickListener)
            .setNegativeButton(R.string.cancel, mDialogClickListener);
            AlertDialog exitDialog = builder.create();
            // The dialog is not focusable while shown so the activity's system UI flags can be
            // copied onto it first, then the flag is cleared so its buttons take input.
            exitDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            exitDialog.show();
            exitDialog.getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility());
            exitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Yes marks the edit discarded, stops playback, finalizes the engine and finishes; any other
     * button only dismisses the dialog.
     */
    DialogInterface.OnClickListener mDialogClickListener = (dialog, button) -> {
        switch (button) {
        case DialogInterface.BUTTON_POSITIVE:
            mIsDiscarded = true;
            stopPreview();
            mEngine.finalizeEngine();
            finish();
            CinemagraphMaskActivity.super.onBackPressed();
            break;
        default:
            dialog.dismiss();
            break;
        }
    };

    /**
     * mIsBounce also forces the engine rebuild at save time and is passed to
     * createFinalCinemagraph.
     */
    private void setBounceLoop(boolean bounceLoop) {
        mIsBounce = bounceLoop;
        if (mTrimSeekBar != null)
            mTrimSeekBar.setBounceLoop(mIsBounce);
        updateLoopButton();
    }

    private void updateLoopButton() {
        // Guards against being called before the loop views are looked up.
        if (mLoopIcon == null || mLoopText == null)
            return;
        mLoopIcon.setImageResource(mIsBounce ?
                R.drawable.ic_cine_loop_bounce : R.drawable.ic_cine_loop_reg);
        mLoopText.setText(mIsBounce ?
                R.string.cinemagraph_bounce_loop : R.string.cinemagraph_regular_loop);

    }

    /**
     * Renders one composite frame into mBitmapPreview on the worker thread. Engine frames count
     * from the selection start, so with a selection starting at 4, seekbar frame 6 becomes engine
     * frame 2. The render time goes back to the seekbar, and the first frame drawn during playback
     * while the spinner shows clears it and enables the controls.
     */
    private class LoadPreviewFrameRunnable implements Runnable {
        int mFrameIndex;
        LoadPreviewFrameRunnable(int index) {
            mFrameIndex = index;
        }

        @Override
        public void run() {
            boolean frameDrawn;
            long start = System.currentTimeMillis();
            if (mBitmapPreview == null || mDisplay == null)
                return;
            mEngine.createSingleFrame(mBitmapPreview,
                    mFrameIndex - mTrimSeekBar.getSelectionStartFrame());
            frameDrawn = mDisplay.drawBitmapToScreen(mBitmapPreview);
            long duration = System.currentTimeMillis() - start;
            mTrimSeekBar.updateDrawDuration(duration);
            if (frameDrawn && mSpinner.getVisibility()==View.VISIBLE
                    && mTrimSeekBar.isPlaying()) { // if this is preview frame
                runOnUiThread(() -> {
                    mSpinner.setVisibility(View.GONE);
                    mSpinnerText.setVisibility(View.GONE);
                    setButtonsEnabled(true);
                });
            }
        }
    }

    /**
     * Fetches a full raw frame into a temporary bitmap of mWidth by mHeight, then crops it to the
     * displayed area at the display's margins. The previous cropped bitmap is recycled before
     * being replaced, and the temporary one after drawing.
     */
    private class LoadInputFrameRunnable implements Runnable {
        int mFrameIndex;
        LoadInputFrameRunnable(int index) {
            mFrameIndex = index;
        }

        @Override
        public void run() {
            if (mDisplay == null)
                return;

            Bitmap selectedBitmap = Bitmap.createBitmap(mWidth,
                    mHeight, Bitmap.Config.ARGB_8888);
            mEngine.getInputImage(mFrameIndex, selectedBitmap, false);
            if (mSelectedBitmap != null && !mSelectedBitmap.isRecycled()) {
                mSelectedBitmap.recycle();
            }
            // crop the full input frame to the displayed area
            mSelectedBitmap = Bitmap.createBitmap(selectedBitmap,
                    mDisplay.getmMarginX(), mDisplay.getmMarginY(),
                    mDisplay.getOffsetWidth(), mDisplay.getOffsetheight());
            mDisplay.drawBitmapToScreen(mSelectedBitmap);
            selectedBitmap.recycle();
        }
    }

    /**
     * Picks evenly spaced frames for the seekbar strip; mFrameNum must be above zero. With 30
     * frames: 7 thumbnails, interval 30/7 = 4, frames 0, 4, 8 ... 24. With 5 frames: 5 thumbnails
     * at interval 1. The clamp keeps each index within 0..mFrameNum-1.
     */
    private class LoadSeekBarThumbnails implements Runnable {
        @Override
        public void run() {
            // create thumbnails
            int thumbnailCount = Math.min(MAX_FRAMES_ON_SEEKBAR, mFrameNum);
            int interval = mFrameNum/thumbnailCount;
            ArrayList<Bitmap> bitmapFrameList = new ArrayList<Bitmap>(thumbnailCount);
            Matrix matrix = new Matrix();
            // Each thumbnail is rotated 90 degrees, then scaled by THUMB_SCALE in one createBitmap
            // pass.
            matrix.preRotate(90);
            matrix.postScale(THUMB_SCALE, THUMB_SCALE);
            for (int index=0;  index < thumbnailCount; index++) {
                int frameIndex = Math.min(mFrameNum-1, Math.max(0, index*interval));
                Bitmap selectedBitmap = Bitmap.createBitmap(mWidth,
                        mHeight, Bitmap.Config.ARGB_8888);
                mEngine.getInputImage(frameIndex, selectedBitmap, false);
                Bitmap resized = Bitmap.createBitmap(selectedBitmap, 0, 0, mWidth, mHeight, matrix, false);
                selectedBitmap.recycle();
                bitmapFrameList.add(resized);
            }
            // Playback starts only once thumbnails are set; startPreview relies on this for its
            // first run.
            mTrimSeekBar.setThumbnails(bitmapFrameList);
            mTrimSeekBar.play();
        }
    }

    /**
     * Rebuilds the engine for the new selection on the worker thread, following the same restart,
     * base index, add and mask sequence as Save, then restarts the preview.
     */
    private class EditTimelineRunnable implements Runnable {
        private int mStartIndex=0;
        private int mEndIndex=0;

        EditTimelineRunnable(int startIndex, int endIndex) {
            mStartIndex = startIndex;
            mEndIndex = endIndex;
        }

        @Override
        public void run() {

            mEngine.restartEngine();
            mEngine.setBaseIndex(mStartIndex);
            mEngine.addImages(mStartIndex, mEndIndex);
            mDisplay.updateMaskToEngine();
            startPreview();
        }
    }

    /**
     * Receives mask state changes from the surface view; both callbacks post to mUiHandler so
     * button and tooltip changes run on the main thread.
     */
    private class DrawMaskCallback implements DrawableMaskSurfaceView.DrawMaskCallback {

        /**
         * Kept as a field so cleanup can remove it if still pending. With an empty mask the
         * preview button is hidden and disabled. If no first-time tooltip is queued, the
         * empty-mask tip shows at once; otherwise it is appended once, so it appears after the
         * others.
         */
        public final Runnable mEmptyMaskRunnable = () -> {
            mPreviewButton.setVisibility(View.GONE);
            mPreviewButton.setEnabled(false);
            // enabled the tooltip
            if(mTooltipsList.isEmpty()){
                Log.d(TAG,"showToolTip");
                mEmptyMaskTooltipWindow.showToolTip();
            } else if(!mTooltipsList.contains(mEmptyMaskTooltipWindow)){
                    mTooltipsList.add(mEmptyMaskTooltipWindow);
            }
        };

        @Override
        public void onDrawMask() {
            mUiHandler.post(() -> runOnDrawMask());
        }

        /**
         * Brings back the preview button and takes the empty-mask tip away: hidden if the queue is
         * empty, dismissed if it is the head (which shows the next one), or simply removed if it
         * is still waiting.
         */
        private void runOnDrawMask() {
            mPreviewButton.setVisibility(View.VISIBLE);
            mPreviewButton.setEnabled(true);
            // hide the tooltip if showing
            if(mTooltipsList.isEmpty()) {
                mEmptyMaskTooltipWindow.hideTooltip();
            } else if(mTooltipsList.contains(mEmptyMaskTooltipWindow)) { // otherwise hide it
                if (mTooltipsList.indexOf(mEmptyMaskTooltipWindow) == 0) // if first
                    mEmptyMaskTooltipWindow.dismissTooltip();
                else
                    mTooltipsList.remove(mEmptyMaskTooltipWindow);
            }
        }

        @Override
        public void onEmptyMask() {
            // Posts the shared runnable instance rather than a new lambda, so removeCallbacks in
            // cleanup can match it.
            mUiHandler.post(mEmptyMaskRunnable);
        }
    }

    /**
     * True while any of the three first-time flags is still set; each flag is cleared when its
     * tooltip is dismissed.
     */
    private boolean isFirstTime() {
        return (SettingsManager.get(SettingsManager.FIRST_TIME_CAPTURE_CINEMAGRAPH_DRAW).getValue()
                || SettingsManager.get(SettingsManager.FIRST_TIME_CAPTURE_CINEMAGRAPH_CLEAR).getValue()
                || SettingsManager.get(SettingsManager.FIRST_TIME_CAPTURE_CINEMAGRAPH_TIMELINE).getValue());
    }

    /**
     * Each tooltip is added only when its first-time flag is set and the checked view is visible.
     * addFirst reverses the order, so the queue ends as Draw, Clear, Timeline.
     */
    private void addTooltips(){
        if (!isFirstTime())
            return;
        if(mTooltipsList.isEmpty()) {
            // Timeline seekbar tooltip.
            if (SettingsManager.get(SettingsManager.FIRST_TIME_CAPTURE_CINEMAGRAPH_TIMELINE).getValue())
                if (mTrimSeekBar.getVisibility() == View.VISIBLE)
                    mTooltipsList.addFirst(new TimelineTooltipWindow());
            // clear tooltip
            if (SettingsManager.get(SettingsManager.FIRST_TIME_CAPTURE_CINEMAGRAPH_CLEAR).getValue())
                if (mClearButton.getVisibility() == View.VISIBLE)
                    mTooltipsList.addFirst(new ClearAllTooltipWindow());
            // erase(draw) tooltip
            if (SettingsManager.get(SettingsManager.FIRST_TIME_CAPTURE_CINEMAGRAPH_DRAW).getValue())
                if (mTrimSeekBar.getVisibility() == View.VISIBLE)
                    mTooltipsList.addFirst(new DrawTooltipWindow());
        }
    }

    /**
     * Shows the head only when the draw button, clear button and seekbar are all visible, which is
     * the editing screen.
     */
    private void showTooltips(){
        if (isFirstTime()) {
            if (mTooltipsList.isEmpty())
                return;
            if (mDrawButton.getVisibility() == View.VISIBLE
                    && mClearButton.getVisibility() == View.VISIBLE
                    && mTrimSeekBar.getVisibility() == View.VISIBLE) {
                mTooltipsList.getFirst().showToolTip();
            }
        }
    }

    /**
     * Hides without removing, so showUi can show the same head again.
     */
    private void hideTooltips() {
        if (isFirstTime())
            if (!mTooltipsList.isEmpty())
                mTooltipsList.getFirst().hideTooltip();
    }

    /**
     * Popup tooltip built from tooltip_layout; subclasses supply the anchor rect and the
     * first-time flag to clear.
     */
    private abstract class TooltipWindow {
        private Context ctx = CinemagraphMaskActivity.this;
        protected PopupWindow tipWindow = new PopupWindow(ctx);
        View contentView = View.inflate(ctx, R.layout.tooltip_layout, null);
        TextView mInfoText = contentView.findViewById(R.id.tooltip_text);
        TextView mDismiss = contentView.findViewById(R.id.dismiss);
        ImageView mImageArrow;
        private TooltipWindow(String info) {
            mDismiss.setOnClickListener(button -> dismissTooltip());
            mImageArrow = (ImageView) contentView.findViewById(R.id.tooltip_nav_up);
            mInfoText.setText(info);
            // The label depends on the queue at construction time. In addTooltips the Timeline tip
            // is built first with an empty queue and gets the final label, while Clear and Draw
            // see a non-empty queue and get "next".
            String dialogText = getConfirmationText();
            mDismiss.setText(dialogText.toUpperCase(Locale.getDefault()));
        }

        protected String getConfirmationText() {
            return mTooltipsList.iterator().hasNext() ?
                    getResources().getString(R.string.help_next) :
                    getResources().getString(R.string.dialog_got_it);
        }

        /**
         * Measures the content unconstrained, centers it over the anchor, keeps it MARGIN_WIDTH
         * from both edges, and places its bottom at the anchor's top. Example: screen 1080, popup
         * 400, anchor center 1000 gives xPos 800, and 800+400+24 > 1080, so xPos becomes 656.
         */
        public void showToolTip() {
            DisplayMetrics sDisplayMetrics = DisplayMetricsHelper.getDisplayMetrics(ctx);
            Rect anchorRect = getAnchorRect();
            tipWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            tipWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            tipWindow.setOutsideTouchable(false);
            tipWindow.setTouchable(true);
            tipWindow.setFocusable(false);
            tipWindow.setBackgroundDrawable(new BitmapDrawable());
            tipWindow.setContentView(contentView);
            int xMin = MARGIN_WIDTH;

            contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // Get height and width
            int popupHeight = contentView.getMeasuredHeight();
            int popupWidth = contentView.getMeasuredWidth();

            // Calculate xPos
            int xPos = Math.max(xMin, anchorRect.centerX() - popupWidth / 2);
            if ((xPos + popupWidth + xMin) > sDisplayMetrics.widthPixels) {
                xPos = sDisplayMetrics.widthPixels - popupWidth - xMin;
            }

            // Calculate yPos
            final int yPos = anchorRect.top - popupHeight;

            final int fXPos = xPos;
            // Showing is posted through mDrawButton, which also supplies the window token for the
            // popup.
            mDrawButton.post(() -> tipWindow.showAtLocation(mDrawButton,
                    Gravity.NO_GRAVITY, fXPos,yPos));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    mImageArrow.getMeasuredWidth(),
                    mImageArrow.getMeasuredHeight()
                    );
            params.gravity = Gravity.NO_GRAVITY;
            // Shifts the arrow under the anchor center; in the example above the left margin is
            // 1000 - 656 - 24 = 320.
            params.setMargins(anchorRect.centerX() - fXPos - xMin, 0, 0, 0);
            mImageArrow.setLayoutParams(params);
        }

        /**
         * Only a showing tooltip pops the queue and clears its first-time flag, so it is not shown
         * on later launches; then any new head is shown. The pop assumes this tooltip is the head.
         */
        public void  dismissTooltip() {
            if ((tipWindow != null) && tipWindow.isShowing()) {
                tipWindow.dismiss();

                if (!mTooltipsList.isEmpty())
                    mTooltipsList.removeFirst();

                if (getFirstTimeSetting() != null) {
                    SettingsManager.set(getFirstTimeSetting(), false);
                }
            }
            if(mTooltipsList.iterator().hasNext())
                mTooltipsList.getFirst().showToolTip();
        }

        public void hideTooltip() {
            if (tipWindow != null && tipWindow.isShowing()) {
                tipWindow.dismiss();
            }
        }

        /**
         * Null means no stored flag, so the tooltip can be shown again later.
         */
        @Nullable
        public abstract SettingsManager.Key<Boolean> getFirstTimeSetting();
        public abstract Rect getAnchorRect();
    }

    /**
     * Anchored on the draw button and without a first-time flag, so it returns whenever the mask
     * becomes empty; its button always reads the final label.
     */
    private class EmptyMaskTooltipWindow extends TooltipWindow {

        private EmptyMaskTooltipWindow() {
            super(getResources().getString(R.string.tooltip_cinema_empty_mask));
        }

        public Rect getAnchorRect() {
            final int[] location = new int[2];
            mDrawButton.getLocationOnScreen(location);
            return new Rect(location[0], location[1],
                    location[0] + mDrawButton.getWidth(),
                    location[1] + mDrawButton.getHeight());
        }

        @Override
        public SettingsManager.Key<Boolean> getFirstTimeSetting() {
            return null;
        }

        @Override
        protected String getConfirmationText() {
            return getResources().getString(R.string.dialog_got_it);
        }
    }

    private class TimelineTooltipWindow extends TooltipWindow {
        public TimelineTooltipWindow() {
            super(getResources().getString(R.string.tooltip_cinema_timeline));
        }

        /**
         * Anchored on the seekbar's full on-screen bounds.
         */
        public Rect getAnchorRect() {
            final int[] location = new int[2];
            mTrimSeekBar.getLocationOnScreen(location);
            return new Rect(location[0], location[1],
                    location[0] + mTrimSeekBar.getWidth(),
                    location[1] + mTrimSeekBar.getHeight());
        }

        @Override
        public SettingsManager.Key<Boolean> getFirstTimeSetting() { return
                SettingsManager.FIRST_TIME_CAPTURE_CINEMAGRAPH_TIMELINE;
        }
    }

    private class ClearAllTooltipWindow extends TooltipWindow {
        public ClearAllTooltipWindow() {
            super(getResources().getString(R.string.tooltip_cinema_clear));
        }

        /**
         * Anchored on the clear button's on-screen bounds.
         */
        public Rect getAnchorRect() {
            final int[] location = new int[2];
            mClearButton.getLocationOnScreen(location);
            return new Rect(location[0], location[1],
                    location[0] + mClearButton.getWidth(),
                    location[1] + mClearButton.getHeight());
        }

        @Override
        public SettingsManager.Key<Boolean> getFirstTimeSetting() { return
                SettingsManager.FIRST_TIME_CAPTURE_CINEMAGRAPH_CLEAR;
        }
    }

    private class DrawTooltipWindow extends TooltipWindow {
        public DrawTooltipWindow() {
            super(getResources().getString(R.string.tooltip_cinema_edit));
        }

        /**
         * Spans from the draw button's top-left corner to the erase button's bottom-right corner,
         * so the tooltip centers across both buttons.
         */
        public Rect getAnchorRect() {
            int[] location = new int[2];
            int[] location2 = new int[2];
            mDrawButton.getLocationOnScreen(location);
            mEraseButton.getLocationOnScreen(location2);
            return new Rect(location[0], location[1],
                    location2[0] + mEraseButton.getWidth(),
                    location2[1] + mEraseButton.getHeight());
        }

        @Override
        public SettingsManager.Key<Boolean> getFirstTimeSetting() { return
                SettingsManager.FIRST_TIME_CAPTURE_CINEMAGRAPH_DRAW;
        }
    }
}
