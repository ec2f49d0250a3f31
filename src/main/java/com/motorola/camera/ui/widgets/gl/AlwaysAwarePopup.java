/*
 * Runs the smart-camera result UI on the GL surface. A scan callback accepts each detected Tidbit
 * and flies a crop of the preview into an animated result button. A button press or cancel sends
 * Triggers to the camera state machine. stateChanged then shows the terms popup, plays the loading
 * animation (preview circle, progress ring, status text, cancel button) while OCR text or product
 * lookup data arrives, or lays out swipeable action cards whose chosen action is run here.
 * mLastResult, mHoldResult and mButtonState carry the current result between callbacks, handler
 * runnables, touch handling and state changes.
 */
package com.motorola.camera.ui.widgets.gl;

import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.ArraySet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.NetworkUtil;
import com.motorola.camera.Notifier;
import com.motorola.camera.OcrActivity;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.AlwaysAwareData;
import com.motorola.camera.detector.Detector;
import com.motorola.camera.detector.ScanningEngine;
import com.motorola.camera.detector.results.tidbit.Contact;
import com.motorola.camera.detector.results.tidbit.ITidbitData;
import com.motorola.camera.detector.results.tidbit.OcrData;
import com.motorola.camera.detector.results.tidbit.Product;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.actions.AmazonProduct.AmazonSearch;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.MultiIntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.TextModeStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.AlertPopup;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation.GeneralAnimationCallback;
import com.motorola.camera.ui.widgets.gl.textures.AlwaysAwareActionsTexture;
import com.motorola.camera.ui.widgets.gl.textures.AnimatedButtonTexture;
import com.motorola.camera.ui.widgets.gl.textures.ButtonTexture;
import com.motorola.camera.ui.widgets.gl.textures.CurvedProgressTexture;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.OffScreenTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlwaysAwarePopup extends iGlComponent {
  private static final String TAG = AlwaysAwarePopup.class.getSimpleName();
  /**
   * Used as the status texture's initial text and as the argument whenever the status text's
   * layout height is measured for placement.
   */
  private static final String EMPTY = "";

  // Background gradient colors
  private final static int[] GRADIENT_COLOR = {
      0xC0000000,
      0xC0000000,
      0x80000000,
      0x80000000,
  };

  /**
   * Drag thresholds are raw pixels, unlike TOUCH_SLOP, which is scaled by mDensity. A move must
   * exceed 12 px on one axis before onUiEvent commits to a drag mode.
   */
  private static final float DRAG_THRESHOLD_H = 12.0f;
  private static final float DRAG_THRESHOLD_V = 12.0f;
  /**
   * Pixels per millisecond: animateTo and flyAnimation divide a travel distance by this, so
   * sliding 540 px takes 540 / 1.5 = 360 ms.
   */
  private static final float SLIDE_VELOCITY = 1.5f;
  /**
   * In dp. During a swipe-dismiss, the cards' alpha only follows the remaining distance once they
   * are within FADE_DIST * mDensity of the destination, e.g. 144 px at density 3.
   */
  private static final float FADE_DIST = 48.0f;

  // Card TextTextures placement
  private static final float SMART_BUTTON_OFFSET = 36.0f;
  /**
   * STATUS_TEXT_OFFSET and CANCEL_BUTTON_OFFSET are dp gaps multiplied by mDensity wherever the
   * status text and cancel button are stacked below the loading frame. STATUS_TEXT_SIZE is passed
   * straight to the TextTexture.
   */
  private static final float STATUS_TEXT_OFFSET = 24.0f;
  private static final float STATUS_TEXT_SIZE = 12.0f;
  private static final float CANCEL_BUTTON_OFFSET = 16.0f;

  /**
   * The loading frame is 98 dp across and the progress ring 104 dp, so the ring extends (104 − 98)
   * / 2 = 3 dp beyond the frame on every side.
   */
  private static final float LOADING_FRAME_SIZE = 98.0f;
  private static final float LOADING_PROGRESS_SIZE = 104.0f;
  private static final float LOADING_PROGRESS_THICKNESS = 3.0f;  // dp
  private static final float FRAME_THICKNESS = 4.0f;  // dp
  private static final int FRAME_COLOR =
      CameraApp.getInstance().getColor(R.color.app_theme);
  private static final float LOADING_PROGRESS_ALPHA_FREQUENCY = 6.0f;
  private static final float LOADING_PROGRESS_ALPHA_MINIMUM = 0.5f; // range: [0, 1]
  private static final float LOADING_PROGRESS_ALPHA_MAXIMUM = 1.0f;

  /**
   * Ring radii as fractions of the ring's scaled size. The inner radius 98 / 104 / 2 ≈ 0.471
   * matches the frame's edge and the outer radius 0.5 reaches the texture's edge, leaving a band
   * of about 0.029 × 104 ≈ 3 dp.
   */
  private static final float[] LOADING_PROGRESS_RADII = { // inner and outer.
      LOADING_FRAME_SIZE / LOADING_PROGRESS_SIZE / 2.0f,
      0.5f };
  private static final float[] LOADING_PROGRESS_ANGLES = {0.0f, 360.0f};  // degree
  /**
   * The loading animation value runs in seconds from LOADING_ANIMATION_TIME_0 to
   * LOADING_ANIMATION_TIME_4 (0 to 15). This 15000 ms duration makes it advance in real time, and
   * the same value is used as the scan timeout.
   */
  private static final long LOADING_ANIMATION_AMAZON_DURATION = 15000L; // ms
  /**
   * Phase marks of the loading animation, in seconds. The result button fades out over 0–0.5 and
   * the preview frame fades in over 0–1.3. The frame grows and moves from the button to its own
   * spot over 0.5–1.3, the status text and cancel button fade in over 1.3–1.5, and the ring fills
   * over 1.3–15.
   */
  private static final float LOADING_ANIMATION_TIME_0 = 0.0f;  // s
  private static final float LOADING_ANIMATION_TIME_1 = 0.5f;
  private static final float LOADING_ANIMATION_TIME_2 = 1.3f;
  private static final float LOADING_ANIMATION_TIME_3 = 1.5f;
  private static final float LOADING_ANIMATION_TIME_4 = 15.0f;
  /**
   * finishProcessing plays the rest of the loading animation in (15 − current) × 500 / 15 ms. A
   * run from 0 takes 500 ms and one from 7.5 s takes 250 ms.
   */
  private static final float LOADING_ANIMATION_FINISH_FACTOR = 500.0f;
  /**
   * In onDetectionStageChanged an UPLOAD stage stretches both the remaining animation and the scan
   * timeout by this factor.
   */
  private static final float LOADING_ANIMATION_SLOW_FACTOR = 3.0f;
  /**
   * Duration of the result button pop-in, during which scale and alpha both rise from
   * SCALE_INITIAL to SCALE_MAX.
   */
  private static final long SCALING_DELAY = 400L;
  private static final float SCALE_INITIAL = 0.1f;
  private static final float SCALE_MAX = 1.0f;

  /**
   * Keys under which animations are registered with mAnimationTracker; stopProcessing cancels by
   * ANIMATION_LOADING.
   */
  private static final int ANIMATION_BUTTON = 0;
  private static final int ANIMATION_CARDS = 1;
  private static final int ANIMATION_DISMISS = 2;
  private static final int ANIMATION_LOADING = 3;
  private static final int ANIMATION_FLY = 4;
  private static final int ANIMATION_FAILURE_TEXT = 5;

  private static final int BLACK_3PARTS_OPAQUE = 0xC0000000;
  private static final int BLACK_2PARTS_OPAQUE = 0x80000000;

  /**
   * TOUCH_SLOP is in dp and is scaled by mDensity for the result button. DELAY is the card
   * slide-in duration in ms.
   */
  private static final float TOUCH_SLOP = 4.0f;
  private static final long DELAY = 500L;

  /**
   * Polling schedule for a pending product lookup. After the first immediate check, each retry
   * multiplies the delay by 1.5 with int truncation (375, 562, 843 … 14397 ms). Ten retries
   * therefore wait about 42.4 s in total before finishProcessing is called anyway.
   */
  private static final int AMAZON_RETRIES = 10;
  private static final int AMAZON_RETRY_DELAY = 250;
  private static final float AMAZON_RETRY_DELAY_GROWTH = 1.5f;

  /**
   * Display orientations compared against mOrientation; the position helpers return a default
   * Vector3F for any other value.
   */
  private static final int DEGREE_0 = 0;
  private static final int DEGREE_90 = 90;
  private static final int DEGREE_180 = 180;
  private static final int DEGREE_270 = 270;
  private static final float DEGREE_NEG_90 = -90f;

  /**
   * OCR failure prompt: its side margin is in dp (scaled in getFailureTextPosition). It stays
   * fully shown for 5000 ms and then fades out over 500 ms.
   */
  private static final float OCR_FAILURE_TEXT_SIDE_MARGIN = 6.0f;
  private static final int OCR_FAILURE_TEXT_SIZE = 12;
  private static final long OCR_FAILURE_TEXT_SHOW_DURATION = 5000L;
  private static final long OCR_FAILURE_TEXT_FADEOUT_DURATION = 500L;

  private AnimatedButtonTexture mButtonTexture;
  private OffScreenTexture mPreviewFrameTexture;
  private CurvedProgressTexture mLoadingProgressTexture;

  private FrameTexture mGradientBackground;

  private AlwaysAwareActionsTexture mActionsTexture = null;
  private AnimationTracker mAnimationTracker = new AnimationTracker();

  /**
   * Set true whenever a new result arrives and false once an action card is chosen. If the actions
   * UI is left with it still true and no RETURN_ACTION in the bundle, the exit is logged as
   * UNKNOWN.
   */
  private boolean mNoActionTaken = true;
  /**
   * mOnDownHandled records whether the action cards accepted the ACTION_DOWN of the current
   * gesture; later MOVE and UP events are only interpreted while it is set.
   */
  private boolean mOnDownHandled = false;
  private boolean mOnUpHandled = false;
  /**
   * Drag mode of the current gesture on the cards. At most one is chosen, once, when movement
   * first passes a threshold; all are cleared on the next ACTION_DOWN.
   */
  private boolean mDraggingH;
  private boolean mDraggingV;
  private boolean mDraggingCards;
  /**
   * When set, dismissCards keeps mLastResult instead of clearing it. This lets a product result
   * survive the terms popup or the wait for lookup data into the processing and actions states.
   */
  private boolean mHoldResult = false;
  private boolean mGoingToProcess;
  /**
   * True from requestPreviewFrame until stopProcessing. animateProcessing and finishProcessing do
   * nothing while it is false, so a frame copy that completes after processing was stopped starts
   * no animation.
   */
  private boolean mAnimateProcessing;
  /**
   * -1 means no result button state. Otherwise it holds the mSource of the result passed to
   * showButton; state 0 selects the processing path for a product whose lookup is still pending.
   */
  private int mButtonState = -1;
  /**
   * mLastResult is the result being shown or processed; mLastFail keeps the tidbit reported by the
   * last failed scan.
   */
  private Tidbit mLastResult;
  private Tidbit mLastFail;

  private PointF mOnDownOrigin;
  private PointF mLastPosition;
  private TextTexture mStatusTextTexture;
  private float mDensity;
  /**
   * Scale from the full surface to the 98 dp loading frame. It is worked out once in loadTextures
   * and used for each preview frame copy during processing.
   */
  private float mLoadingFrameScale;
  private AnimatedButtonTexture mCancelButtonTexture;
  private Runnable mTextFadeAnimation;
  /**
   * Set when the result button is pressed, then copied into the result's analytics and reset to 0
   * by updateAlwaysAwareAnalyticsData.
   */
  private long mDetectionTime;
  /**
   * Set when the terms state is entered and cleared by either popup button or a new button result.
   * If the actions UI is entered while it is still set, the smart camera is exited instead of
   * showing cards.
   */
  private boolean mIsRecursiveTermsCheck = false;
  /**
   * Callback of the loading animation now running. Its last applied value lets
   * onDetectionStageChanged and finishProcessing continue from the same point; it is null once
   * processing is stopped.
   */
  private LoadingAnimationCallback mLoadingAnimationCallback;
  private Set<AbstractComponentVisibilityListener> mVisibilityListeners = new ArraySet<>();
  private boolean mIsRetry;
  /**
   * Remaining polls and current delay in ms for mWaitForAmazonDataRunnable, reset to 10 and 250
   * before each wait starts.
   */
  private int mAmazonRetryCounts;
  private int mAmazonRetryDelay;
  TextTexture mFailurePromptTexture;
  /**
   * Set when cancel is pressed in OCR mode; the next idle entry in OCR mode shows the failure
   * prompt and clears it.
   */
  private boolean mOcrFailure;

  /**
   * Scan listener registered while processing in OCR mode. Each accepted result either starts
   * polling for product lookup data or moves the loading animation to its finish.
   */
  private final ScanningEngine.DetectorCallback mProcessingScanCallback =
      new ScanningEngine.DetectorCallback() {
    @Override
    public void onNewTidbit(Tidbit tidbit) {
      // validResult drops repeats, results without actions and source-1 results that would replace
      // a result of another source.
      if (!validResult(tidbit)) {
        return;
      }

      // While the product-lookup terms are still to be shown, product results are dropped here
      // rather than processed.
      if (tidbit.mData.getKind() == ITidbitData.Kind.Product && AmazonSearch.isSupported() &&
          AmazonSearch.shouldShowTerms()) {
        if (Util.DEBUG) { Log.d(TAG, "Ignoring Amazon since terms not accepted yet"); }
        return;
      }

      // Once a product result is held, later results of any kind no longer replace it.
      if (mLastResult != null && mLastResult.mData.getKind() == ITidbitData.Kind.Product) {
        return;
      }

      mLastResult = tidbit;
      if (Util.DEBUG) { Log.d(TAG, "Processing result " + mLastResult.getKey()); }
      mNoActionTaken = true;

      // Product results with lookup enabled start the request on mHandler and then poll until the
      // data stops pending. Every other result finishes the loading animation right away.
      if (mLastResult.mData.getKind() == ITidbitData.Kind.Product && AmazonSearch.isEnabled()) {
        mHandler.post(() -> {
          if (Util.DEBUG) { Log.d(TAG, "Requesting Amazon data for result"); }
          Product product = (Product)mLastResult.mData;
          AmazonSearch.getInstance().
              getProductSearchByBarcode(product.productId, product, mLastResult.mBarcodeFormat);
        });
        mAmazonRetryCounts = AMAZON_RETRIES;
        mAmazonRetryDelay = AMAZON_RETRY_DELAY;
        // The first poll runs straight after the request, since both are posted to the same
        // handler in order.
        mHandler.post(mWaitForAmazonDataRunnable);
      } else {
        finishProcessing();
      }
    }

    @Override
    public void onDetectionStageChanged(int which, Detector.DetectionStage stage) {
      // Only acts while the loading animation runs. It restarts that animation from its current
      // point, with a duration sized to the time left.
      if (mAnimateProcessing && mLoadingAnimationCallback != null) {
        float current = mLoadingAnimationCallback.getValue();
        // The restart point is never before TIME_2, so the intro phases are not replayed. Example:
        // current 0.5 gives initialValue 1.3 and leftDuration (15 − 1.3) / 15 × 15000 = 13700 ms,
        // or 41100 ms for the UPLOAD stage.
        final float initialValue = Math.max(LOADING_ANIMATION_TIME_2, current);
        final long leftDuration = (long)((LOADING_ANIMATION_TIME_4 - initialValue) /
            (LOADING_ANIMATION_TIME_4 - LOADING_ANIMATION_TIME_0) *
            LOADING_ANIMATION_AMAZON_DURATION *
            (stage == Detector.DetectionStage.UPLOAD ? LOADING_ANIMATION_SLOW_FACTOR : 1.0f));
        if (Util.DEBUG) {
          Log.d(TAG, "onDetectionStageChanged:" +
              " stage=" + stage +
              " currentValue=" + current +
              " newDuration=" + leftDuration);
        }
        // Builds a fresh callback and animation from initialValue to 15, then pushes the scan
        // timeout out by leftDuration so it fires when the ring would be full.
        Runnable runnable = () -> {
          float buttonSize = mButtonTexture.getLayoutSize().x;
          float frameSize = LOADING_FRAME_SIZE * mDensity;
          mLoadingAnimationCallback =
              new LoadingAnimationCallback(buttonSize, frameSize);
          GeneralAnimation animation = new GeneralAnimation(
              mLoadingAnimationCallback,
              leftDuration,
              initialValue,
              LOADING_ANIMATION_TIME_4,
              Animation.RepeatMode.RESTART, 0);
          animation.startAnimation(mPreviewFrameTexture, mOrientation);
          mAnimationTracker.addAnimation(animation, ANIMATION_LOADING);
          // restart scan timeout
          mHandler.removeCallbacks(mScanTimeoutRunnable);
          mHandler.postDelayed(mScanTimeoutRunnable, leftDuration);
        };
        // If the intro (button fade and frame growth) is still playing, the restart is deferred
        // until the current callback reaches TIME_2; otherwise it happens now.
        if (current >= LOADING_ANIMATION_TIME_2) {
          runnable.run();
        } else {
          mLoadingAnimationCallback.addOnValueRunnable(LOADING_ANIMATION_TIME_2, runnable);
        }
      }
    }

    @Override
    public void onUpdatedTidbit(Tidbit tidbit) {
      // Updates go through the same path as new results, so validResult's key check decides
      // whether they replace the current one.
      onNewTidbit(tidbit);
    }

    @Override
    public void onScanFailed(Tidbit tidbit) {
      // The failed tidbit is kept. The scan timeout is cancelled because NO_RESULTS is dispatched
      // right away instead.
      if (tidbit != null) {
        mLastFail = tidbit;
        if (Util.DEBUG) { Log.d(TAG, "Response: " + EMPTY); }
      }
      mHandler.removeCallbacks(mScanTimeoutRunnable);
      mRenderer.dispatchEvent(new Trigger(Trigger.Event.NO_RESULTS));
    }
  };

  /**
   * Polls the held product until isAmazonPending clears or the retry count reaches 0, then
   * finishes processing either way. If mLastResult has been cleared meanwhile it stops without
   * finishing.
   */
  private Runnable mWaitForAmazonDataRunnable = new Runnable() {
    @Override
    public void run() {
      if (mLastResult != null) {
        if (((Product)mLastResult.mData).isAmazonPending && mAmazonRetryCounts > 0) {
          if (Util.DEBUG) { Log.d(TAG, "Waiting for Amazon, try: " +
              mAmazonRetryCounts + ", delay: " + mAmazonRetryDelay); }
          mAmazonRetryCounts--;
          // The delay grows by 1.5× per retry, truncated to int: 250 → 375 → 562 → 843 ms.
          mAmazonRetryDelay = (int)(mAmazonRetryDelay * AMAZON_RETRY_DELAY_GROWTH);
          mHandler.postDelayed(mWaitForAmazonDataRunnable, mAmazonRetryDelay);
        } else {
          finishProcessing();
        }
      }
    }
  };

  /**
   * Returns true only when the tidbit is not a source-1 result replacing a result of another
   * source, is not the current result again, and is either OCR data or has at least one action.
   */
  private boolean validResult(Tidbit tidbit) {
    // Do not let a business card replace another kind of result
    if (mLastResult != null && mLastResult.mSource != 1 &&
        tidbit.mSource == 1) {
      if (Util.DEBUG) {
        Log.d(TAG, "Not replacing current TidBit with Business Card, ignoring result.");
      }
      return false;
    }

    // Already processed
    if (mLastResult != null && mLastResult.getKey() == tidbit.getKey()) {
      return false;
    }

    if (tidbit.mData.getKind() != ITidbitData.Kind.Ocr && tidbit.getAllActions().size() < 1) {
      if (Util.DEBUG) { Log.d(TAG, "No actions available for " + tidbit.toString()); }
      return false;
    }
    return true;
  }

  private Runnable mHideStatusRunnable = new Runnable() {
    @Override
    public void run() {
      if (mIsRetry) {
        mIsRetry = false;
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.EXIT_SMART_CAMERA));
      }
    }
  };

  /**
   * Scan timeout. It is posted delayed whenever the loading animation starts or restarts, and
   * removed on scan failure and on entering the actions UI; if it fires, NO_RESULTS is dispatched.
   */
  private Runnable mScanTimeoutRunnable = () -> {
      mRenderer.dispatchEvent(new Trigger(Trigger.Event.NO_RESULTS));
  };

  AlwaysAwarePopup(iTextureManager manager, iRenderer renderer) {
    super(manager, renderer);
  }

  /**
   * Handles a tapped action card. A MULTI_INTENT action only swaps the cards to its sub-actions
   * and stays in the actions UI. Any other action runs, then the cards are dismissed with its
   * analytics code and the smart camera is exited.
   */
  private void onActionSelected(TidbitAction action) {
    if (action == null) {
      return;
    }

    if (action.mType == TidbitAction.Type.MULTI_INTENT) {
      mActionsTexture.showMultiActions((MultiIntentAction)action);

      // Redisplay the cards with the multi actions
      showResult();
      return;
    } else {

      // Any non-multi action counts as taken, even when a search is skipped below for lack of
      // network.
      mNoActionTaken = false;

      switch (action.mType) {
        case CLIPBOARD:
          ClipboardManager clipboard = (ClipboardManager)
              CameraApp.getInstance().getBaseContext().getSystemService(Context.CLIPBOARD_SERVICE);
          // For CLIPBOARD the action data is the ClipData to place; a toast confirms the copy.
          clipboard.setPrimaryClip((ClipData)action.getData());

          Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, R.string.aware_action_clipboard);
          break;
        case WIFI_AP:
          // Joining the network is handed to the state machine, which receives the action data
          // with the trigger.
          mRenderer.dispatchEvent(new Trigger(Trigger.Event.ALWAYS_AWARE_CONNECT_WIFI,
                                              action.getData()));
          break;
        case INTENT:
          boolean doStart = true;

          // Search actions need a live connection. Without one a toast is shown and no activity
          // starts, but the cards are still dismissed and the camera exits below.
          if (action.mResource == TidbitAction.Resource.SEARCH &&
              !NetworkUtil.isInternetConnected()) {
            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                R.string.dialog_no_active_data_connection);
            doStart = false;
          } else if (action.mResource == TidbitAction.Resource.CONTACT) {
            // Contact actions are replaced by the action Contact.getContactActionWithImage builds
            // from mLastResult before launching.
            action = Contact.getContactActionWithImage(mLastResult, (IntentAction)action);
          }

          if (doStart) {
            mRenderer.startActivity(new Util.ActivityLaunchRequestInfo(
                ((IntentAction) action).getData(),
                null,
                Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.OBJECT_DETECTION,
                0));
          }
          break;
      }
    }
    // Dismisses with animation and dismissAll, logging the action resolved from the resource's
    // check-in code. The exit trigger is posted, so it runs after this call returns.
    dismissCards(true, true, AlwaysAwareData.Actions.fromCheckInCode(action.mResource.getCheckinCode()));
    mHandler.post(() -> {
      mRenderer.dispatchEvent(new Trigger(Trigger.Event.EXIT_SMART_CAMERA));
    });
  }

  /**
   * Re-places the cards whenever their content list changes, since getActionsPosition depends on
   * the cards' layout size. It is ignored before textures load.
   */
  private void onCardsChanged() {
    if(!isTexInitialized()) { return; }
    // Position Actions Cards
    mActionsTexture.setPostTranslation(getActionsPosition());
  }

  @Override
  protected String getTag() {
    return TAG;
  }

  /**
   * Builds every child texture, loads them hidden, and places them for the current orientation;
   * always returns true.
   */
  @Override
  public synchronized boolean loadTextures() {
    // Density is read first because the touch slop, frame, ring and every placement helper below
    // scale dp values by it.
    mDensity = mRenderer.getSurfaceDensity();
    //Texture creation
    mActionsTexture = new AlwaysAwareActionsTexture(mTextureManager, mRenderer, this) {
      @Override
      public void onAction(TidbitAction action) { onActionSelected(action); }
      @Override public void onContentListChanged() { onCardsChanged(); }
    };

    mGradientBackground = new FrameTexture(mRenderer, GRADIENT_COLOR, false);

    mButtonTexture = new AnimatedButtonTexture(mRenderer, this, false) {

      @Override
      protected Trigger getButtonEvent(long downTime, long eventTime) {
        Trigger.Event event = Trigger.Event.LAUNCH_SMART_ACTIONS_UI;
        if (mButtonState == 0
            && mLastResult != null && mLastResult.mData.getKind() == ITidbitData.Kind.Product &&
            ((Product) mLastResult.mData).isAmazonPending) {
          event = Trigger.Event.LAUNCH_SMART_PROCESSING;
          mHoldResult = true;
        }

        mDetectionTime = SystemClock.elapsedRealtime();
        return new Trigger(event);
      }

      @Override
      protected String getTag() {
        return TAG;
      }
    };
    // A 4 dp slop scaled to pixels, e.g. 12 px at density 3.
    mButtonTexture.setTouchSlop(TOUCH_SLOP * mDensity);

    mPreviewFrameTexture = new OffScreenTexture(mRenderer);
    // White ring with a zero second colour. flyAnimation recolours it to FRAME_COLOR and
    // prepareTexturesForProcessing sets it back to white.
    mLoadingProgressTexture = new CurvedProgressTexture(mRenderer, 0xFFFFFFFF, 0);
    mStatusTextTexture = new TextTexture(mRenderer, EMPTY, STATUS_TEXT_SIZE, 0xFFFFFFFF, 0);
    mStatusTextTexture.setShadowLayer(1f, 1f, 1f, 0xFF000000);

    // A cancel press clears the retry flag. In OCR mode it also flags an OCR failure, so the
    // failure prompt appears when idle is next entered, then it sends SMART_CANCEL_BUTTON.
    mCancelButtonTexture = new AnimatedButtonTexture(mRenderer, this) {

      @Override
      protected Trigger getButtonEvent(long downTime, long eventTime) {
        mIsRetry = false;
        if (SettingsHelper.isOCRMode()) {
          mOcrFailure = true;
        }
        return new Trigger(Trigger.Event.SMART_CANCEL_BUTTON);
      }

      @Override
      protected String getTag() {
        return TAG;
      }
    };

    mFailurePromptTexture = new TextTexture(mRenderer,
        CameraApp.getInstance().getString(R.string.ocr_failure_text), OCR_FAILURE_TEXT_SIZE,
        0xFFFFFFFF, Color.TRANSPARENT,
        TextTexture.SANS_SERIF, 2, 3, 3,
        CameraApp.getInstance().getColor(R.color.primary_shadow));

    // Fades the failure prompt from its current alpha to 0 over 500 ms. It is posted 5 s after the
    // prompt appears, or at once when text idle is left.
    mTextFadeAnimation = () -> {
      FadeAnimation animation = new FadeAnimation(new GeneralAnimationCallback() {
        @Override
        public void applyValue(Animation animation, float fadeValue) {
          mFailurePromptTexture.setAlpha(fadeValue);
        }
      }, OCR_FAILURE_TEXT_FADEOUT_DURATION, mFailurePromptTexture.getAlpha(), 0,
          Animation.RepeatMode.RESTART, 0);
      animation.startAnimation(mFailurePromptTexture ,mOrientation);
      mAnimationTracker.addAnimation(animation, ANIMATION_FAILURE_TEXT);
    };

    // Initialize children
    resetButtonState();
    // Children load hidden; the result, processing and state-change code makes each one visible
    // when needed.
    mButtonTexture.loadTexture();
    mButtonTexture.hide();
    mActionsTexture.setViewSize(mViewSize);
    mActionsTexture.loadTexture();
    mActionsTexture.setVisibility(false);
    mGradientBackground.loadTexture();
    mGradientBackground.setVisibility(false);

    // The loading frame keeps the surface's aspect ratio. At density 3 the frame is 294 px wide,
    // so a 1080×1920 maximum surface gives a scale of 294 / 1080 ≈ 0.272 and a height of
    // (int)(0.272 × 1920) = 522 px.
    Point maxSize = mRenderer.getMaxSurfaceSize();
    float frameSize = mDensity * LOADING_FRAME_SIZE;
    mLoadingFrameScale = frameSize / maxSize.x;
    int frameHeight = (int)(mLoadingFrameScale * maxSize.y);
    mPreviewFrameTexture.setSize((int)frameSize, frameHeight);
    mPreviewFrameTexture.setViewScale();
    mPreviewFrameTexture.setCircleCrop();
    mPreviewFrameTexture.setVisibility(false);
    mPreviewFrameTexture.loadTexture();

    // The ring gets a negative x scale and a −90° rotation about z; prepareTexturesForProcessing
    // reapplies both each time processing starts.
    float loadingProgressSize = mDensity * LOADING_PROGRESS_SIZE;
    mLoadingProgressTexture.setProgressAttr(LOADING_PROGRESS_ANGLES, LOADING_PROGRESS_RADII);
    mLoadingProgressTexture.setPostScale(-loadingProgressSize, loadingProgressSize, 1.0f);
    mLoadingProgressTexture.setPostRotation(DEGREE_NEG_90, 0, 0, 1);
    mLoadingProgressTexture.setVisibility(false);
    mLoadingProgressTexture.loadTexture();

    mStatusTextTexture.setVisibility(false);
    mStatusTextTexture.loadTexture();
    mCancelButtonTexture.setButtonResources(12, 13, 14, -1);
    mCancelButtonTexture.loadTexture();
    mCancelButtonTexture.hide();

    mFailurePromptTexture.loadTexture();
    mFailurePromptTexture.setVisibility(false);

    // Apply orientation
    onRotate(mOrientation);
    return true;
  }


  @Override
  protected synchronized void unloadTextures() {
    // Nothing to release if loadTextures has not run; otherwise every child created there is
    // unloaded.
    if(!isTexInitialized()) { return; }

    mButtonTexture.unloadTexture();
    mActionsTexture.unloadTexture();
    mGradientBackground.unloadTexture();
    mPreviewFrameTexture.unloadTexture();
    mLoadingProgressTexture.unloadTexture();
    mStatusTextTexture.unloadTexture();
    mCancelButtonTexture.unloadTexture();
    mFailurePromptTexture.unloadTexture();
  }

  /**
   * Touch routing: the result button gets first refusal. While the cards are shown, the gesture is
   * passed to them as a tap or turned into one of three drags; otherwise the preview frame and
   * cancel button may take it. Anything unclaimed resets gesture tracking and returns false.
   */
  @Override
  public boolean onUiEvent(MotionEvent event) {
    // Give priority to button click events
    if (mButtonTexture.isVisible() && mButtonTexture.onUiEvent(event)) {
      return true;
    }

    // The cards' horizontal axis is screen x in portrait and screen y in landscape; dist below is
    // measured along that axis.
    boolean portrait = isPortrait();
    if (mActionsTexture.isVisible()) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        mDraggingH = false;
        mDraggingV = false;
        mDraggingCards = false;
        // A gesture is tracked only if the cards accept its ACTION_DOWN; origin and last position
        // both start at the down point.
        mOnDownHandled = mActionsTexture.onUiEvent(event);
        if (mOnDownHandled) {
          mOnDownOrigin = new PointF(event.getX(), event.getY());
          mLastPosition = new PointF(event.getX(), event.getY());
        }
        return mOnDownHandled;

      } else if (mOnDownHandled && event.getAction() == MotionEvent.ACTION_MOVE) {
        // Fancy pull and UI drag
        float dragComponentCursor =
            portrait ? event.getX() : event.getY();
        float dragComponentOrigin = portrait ? mOnDownOrigin.x : mOnDownOrigin.y;
        // Distance from the down point along the cards' horizontal axis, e.g. x = 640 after a down
        // at 600 gives 40 px.
        float dist = dragComponentCursor - dragComponentOrigin;

        // Detect intent once
        if (!mDraggingV && !mDraggingH && !mDraggingCards) {
          float dragOtherComponentCursor =
              portrait ? event.getY() : event.getX();
          float dragOtherComponentOrigin = portrait ? mOnDownOrigin.y : mOnDownOrigin.x;
          float distO = dragOtherComponentCursor - dragOtherComponentOrigin;
          // Vertical movement wins because it is checked first: 15 px across and 20 px along makes
          // a vertical drag. Otherwise, horizontal movement starts a card-row drag if
          // getActionCardEvent() is true, or a whole-panel drag. Touch feedback is reset once a
          // mode is chosen.
          if (Math.abs(distO) > DRAG_THRESHOLD_V) {
            mDraggingV = true;
            mActionsTexture.resetTouchFeedback();
          } else if (mActionsTexture.getActionCardEvent() && Math.abs(dist) > DRAG_THRESHOLD_H) {
            mDraggingCards = true;
            mActionsTexture.resetTouchFeedback();
          } else if (Math.abs(dist) > DRAG_THRESHOLD_H) {
            mDraggingH = true;
            mActionsTexture.resetTouchFeedback();
          }
        }

        // Drag
        if (mDraggingV) {
          // A vertical drag sends the step since the last event, with y negated and one component
          // flipped again at 180° or 270° to match the rotated panel.
          PointF drag = new PointF(event.getX() - mLastPosition.x,
              -(event.getY() - mLastPosition.y));
          if (mOrientation == DEGREE_180) {
            drag.y *= -1;
          } else if (mOrientation == DEGREE_270) {
            drag.x *= -1;
          }
          mActionsTexture.onDrag(true, mOnDownOrigin, drag);
          mRenderer.requestRenderSurface();
        } else if (mDraggingCards) {
          // A card drag negates both components of the step, again flipping one component at 180°
          // or 270°.
          PointF drag = new PointF(-(event.getX() - mLastPosition.x),
              -(event.getY() - mLastPosition.y));
          if (mOrientation == DEGREE_180) {
            drag.x *= -1;
          } else if (mOrientation == DEGREE_270) {
            drag.y *= -1;
          }
          mActionsTexture.onCardsDrag(true, mOnDownOrigin, drag);
          mRenderer.requestRenderSurface();
        } else if (mDraggingH) {
          // A panel drag moves the whole panel from its rest position by the total distance from
          // the down point, not by per-event steps.
          Vector3F position = getActionsPosition();
          if (portrait) {
            mActionsTexture.setPostTranslation(position.x + dist, position.y, position.z);
          } else {
            mActionsTexture.setPostTranslation(position.x, position.y + dist, position.z);
          }
          mActionsTexture.updateTranslations();
          mRenderer.requestRenderSurface();
        }

        // Stored after every move so vertical and card drags get per-event steps.
        mLastPosition.set(event.getX(), event.getY());
        return true;

      } else if (mOnDownHandled && event.getAction() == MotionEvent.ACTION_UP) {
        // On release each drag mode ends its own way. Vertical and card drags then fall through to
        // the tracking reset at the end.
        mOnUpHandled = true;
        // Floating action
        if (mDraggingV) {
          mActionsTexture.onDrag(false, null, null);
        } else if (mDraggingCards) {
          mActionsTexture.resetActionCardsDrag();
          mActionsTexture.onCardsDrag(false, null, null);
        } else if (mDraggingH) {
          // For a panel drag, release beyond a third of the view extent along the drag axis (360
          // px on a 1080 px wide portrait view) slides the panel towards half the view in the
          // drag's direction and dismisses it. A shorter drag bounces back to rest.
          float dragOtherComponentCursor = portrait ? event.getX() : event.getY();
          float dragOtherComponentOrigin = portrait ? mOnDownOrigin.x : mOnDownOrigin.y;
          float dist = dragOtherComponentCursor - dragOtherComponentOrigin;
          float dismissLimit = (portrait ? mViewSize.width : mViewSize.height) / 3.0f;
          if (Math.abs(dist) > dismissLimit) {
            // window dismissed by slide to right/left
            Vector3F position = getActionsPosition();
            Vector3F destination = portrait ?
                new Vector3F(((dist > 0) ? mViewSize.width : -mViewSize.width) / 2.0f,
                    position.y, position.z) :
                new Vector3F(position.x,
                    ((dist > 0) ? mViewSize.height : -mViewSize.height) / 2.0f,
                    position.z);
            if (Math.abs(dist) > mViewSize.width / 3.0f) {
              animateTo(mActionsTexture, destination, SLIDE_VELOCITY, true);
            }
          } else {
            // bounce back to center
            animateTo(mActionsTexture, getActionsPosition(), SLIDE_VELOCITY, false);
          }
          return true;
        } else {
          // No drag happened, so the UP is a tap and goes to the cards.
          return mActionsTexture.onUiEvent(event);
        }
      }
    } else if (mActionsTexture.isVisible() && mOnDownHandled && !mOnUpHandled) {
      return true;
    } else if ((mPreviewFrameTexture.isVisible() &&
        mPreviewFrameTexture.onUiEvent(event))
        || (mCancelButtonTexture.isVisible() && mCancelButtonTexture.onUiEvent(event))) {
      return true;
    }

    // Reset touch tracking
    mOnUpHandled = false;
    // Reached for events no branch consumed, such as ACTION_CANCEL or moves after an unhandled
    // down.
    mOnDownHandled = false;
    mDraggingCards = false;
    return false;
  }

  private boolean isPortrait() {
    return mOrientation == DEGREE_0 || mOrientation == DEGREE_180;
  }

  /**
   * Advances all running animations for this frame and returns true while any child is visible.
   */
  @Override
  public boolean onPreDraw(float[] viewMatrix, float[] projectionMatrix, float[] modelMatrix) {
    mActionsTexture.onPreDraw(viewMatrix, modelMatrix);
    mButtonTexture.onPreDraw(viewMatrix, modelMatrix);
    mGradientBackground.onPreDraw(viewMatrix, modelMatrix);
    mStatusTextTexture.onPreDraw(viewMatrix, modelMatrix);
    mCancelButtonTexture.onPreDraw(viewMatrix, modelMatrix);
    mFailurePromptTexture.onPreDraw(viewMatrix, modelMatrix);
    mAnimationTracker.animationUpdate(viewMatrix);
    return (mButtonTexture.isVisible()
        || mActionsTexture.isVisible()
        || mGradientBackground.isVisible()
        || mPreviewFrameTexture.isVisible()
        || mLoadingProgressTexture.isVisible()
        || mStatusTextTexture.isVisible()
        || mCancelButtonTexture.isVisible()
        || mFailurePromptTexture.isVisible());
  }

  /**
   * A surface size change re-places every child for the current orientation.
   */
  @Override
  public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
    onRotate(mOrientation);
  }

  @Override
  public void onDrawFbo(float[] viewMatrix, float[] projectionMatrix, float[] modelMatrix) {
    mActionsTexture.drawFbo(viewMatrix, modelMatrix);
  }

  /**
   * Drawn back to front: gradient, cards, button, then the loading frame, ring, status text,
   * cancel button and failure prompt on top.
   */
  @Override
  public void onDraw(float[] viewMatrix, float[] projectionMatrix, float[] modelMatrix) {
    mGradientBackground.draw(viewMatrix, modelMatrix);
    mActionsTexture.draw(viewMatrix, modelMatrix);
    mButtonTexture.draw(viewMatrix, modelMatrix);
    mPreviewFrameTexture.draw(viewMatrix, modelMatrix);
    mLoadingProgressTexture.draw(viewMatrix, modelMatrix);
    mStatusTextTexture.draw(viewMatrix, modelMatrix);
    mCancelButtonTexture.draw(viewMatrix, modelMatrix);
    mFailurePromptTexture.draw(viewMatrix, modelMatrix);
  }

  /**
   * Result button centre in view-centred coordinates. At 0° y is the larger of the modes slider
   * top and the preview's bottom border, plus 36 dp. At 180° it is half the view height minus the
   * larger of preview top and top bar height, minus 36 dp. At 90°/270° x is ±(half width − 36 dp)
   * and y the renderer's y offset.
   */
  private Vector3F getSmartButtonPosition() {
    float navBarHeight = mRenderer.getYOffsetIfNotWideScreen();
    float density = mDensity;
    float delta = density * SMART_BUTTON_OFFSET;
    switch (mOrientation) {
      case DEGREE_0: {
        float modesSliderHeight = ModesSliderTexture.getTopYPosition(mDensity, mViewSize.height);
        float borderPosition = mViewSize.height / 2.0f - CameraApp.getInstance().getPreviewRect().bottom;
        float verticalPosition = Math.max(modesSliderHeight, borderPosition) + delta;
        return new Vector3F(0.0f, verticalPosition, 0.0f);
      }
      case DEGREE_180: {
        SettingTopBar topBar = (SettingTopBar) mTextureManager.
            getComponent(DrawOrder.SETTING_CONTROLS);
        float borderPosition = mViewSize.height / 2.0f -
            Math.max(CameraApp.getInstance().getPreviewRect().top, topBar.getLayoutSize().y);
        return new Vector3F(0.0f, borderPosition - delta, 0.0f);
      }
      case DEGREE_90: {
        return new Vector3F(mViewSize.width / 2.0f - delta, navBarHeight, 0.0f);
      }
      case DEGREE_270: {
        return new Vector3F(-mViewSize.width / 2.0f + delta, navBarHeight, 0.0f);
      }
    }
    return new Vector3F();
  }

  /**
   * Loading frame centre, derived from the button position. At 0° it shifts by half the size
   * difference so one edge lines up with the button's, e.g. (294 − 150) / 2 = 72 px. Elsewhere it
   * moves button half + status gap + frame half, with the 16 dp cancel offset added at 90° and
   * 270°.
   */
  private Vector3F getPreviewFramePosition() {
    Vector3F buttonPosition = getSmartButtonPosition();
    float frameSize = LOADING_FRAME_SIZE * mDensity;
    float buttonSize = mButtonTexture.getLayoutSize().x;
    float gap = STATUS_TEXT_OFFSET * mDensity + mStatusTextTexture.getLayoutSize(EMPTY).y;
    float delta = CANCEL_BUTTON_OFFSET * mDensity;
    float dist = buttonSize / 2 + gap + frameSize / 2;

    if (mOrientation == DEGREE_0) {
      buttonPosition.add(0, (frameSize-buttonSize)/2.0f, 0);
    } else if (mOrientation == DEGREE_180) {
      buttonPosition.subtract(0, dist, 0);
    } else if (mOrientation == DEGREE_90) {
      buttonPosition.subtract(delta + dist, 0, 0);
    } else if (mOrientation == DEGREE_270) {
      buttonPosition.add(delta + dist, 0, 0);
    }
    return buttonPosition;
  }

  /**
   * Status text centre: the frame position moved by frame half + 24 dp + half the text height. The
   * direction flips with orientation: −y at 0°, +y at 180°, +x at 90°, −x at 270°.
   */
  private Vector3F getStatusTextPosition() {
    Vector3F framePosition = getPreviewFramePosition();
    float frameSize = LOADING_FRAME_SIZE * mDensity;
    float dist = frameSize / 2 + STATUS_TEXT_OFFSET * mDensity
        + mStatusTextTexture.getLayoutSize(EMPTY).y / 2;

    if (mOrientation == DEGREE_0) {
      framePosition.subtract(0, dist, 0);
    } else if (mOrientation == DEGREE_180) {
      framePosition.add(0, dist, 0);
    } else if (mOrientation == DEGREE_90) {
      framePosition.add(dist, 0, 0);
    } else if (mOrientation == DEGREE_270) {
      framePosition.subtract(dist, 0, 0);
    }
    return framePosition;
  }

  /**
   * Cancel button centre, stacked past the status text by half the text height + 16 dp + half the
   * button height, in the same direction as the status offset.
   */
  private Vector3F getCancelButtonPosition() {
    Vector3F framePosition = getStatusTextPosition();
    float density = mDensity;
    float delta = CANCEL_BUTTON_OFFSET * density;
    float dist = mStatusTextTexture.getLayoutSize(EMPTY).y/2 + delta
        + mCancelButtonTexture.getLayoutSize().y/2;

    if (mOrientation == DEGREE_0) {
      framePosition.subtract(0, dist, 0);
    } else if (mOrientation == DEGREE_180) {
      framePosition.add(0, dist, 0);
    } else if (mOrientation == DEGREE_90) {
      framePosition.add(dist, 0, 0);
    } else if (mOrientation == DEGREE_270) {
      framePosition.subtract(dist, 0, 0);
    }
    return framePosition;
  }

  /**
   * Places the OCR failure prompt relative to the text-mode border and sets its wrap width as a
   * side effect. Without that border component it returns the origin and leaves the wrap width
   * unchanged.
   */
  private Vector3F getFailureTextPosition() {
    TextModeBorder mTextModeUIBorder = (TextModeBorder) mTextureManager.
        getComponent(DrawOrder.TEXT_MODE_UI_BORDER);
    if (mTextModeUIBorder == null) {
      return new Vector3F();
    }
    RectF borderRect = mTextModeUIBorder.getExclusionRect().mRectF;
    Rect previewRect = CameraApp.getInstance().getPreviewRect();
    int wrapWidth = 0;
    // The wrap width is the border width less 6 dp (e.g. 900 − 18 = 882 px at density 3); -1 is
    // passed when the border has no width.
    if (borderRect.width() > 0) {
      wrapWidth = (int) (borderRect.width() - OCR_FAILURE_TEXT_SIDE_MARGIN * mDensity);
    } else {
      wrapWidth = -1;
    }
    mFailurePromptTexture.setWordWrapWidth(wrapWidth);
    float halfPreviewHeight = previewRect.height() / 2.0f;
    // borderY is the preview centre's offset from the view centre: view height 2280, preview top
    // 200 and height 1440 give 1140 − 200 − 720 = 220.
    float borderY = mViewSize.height / 2.0f - previewRect.top - halfPreviewHeight;
    float verticalOffset = halfPreviewHeight + borderRect.bottom + (borderRect.bottom + borderY);
    float horizontalOffset = borderRect.right - (previewRect.width() / 2.0f - borderRect.right);

    // Landscape uses borderY vertically with the border-derived x offset, mirrored at 270°.
    // Portrait centres the prompt horizontally.
    if (mOrientation == DEGREE_90) {
      verticalOffset = borderY;
    } else if (mOrientation == DEGREE_270) {
      horizontalOffset = -horizontalOffset;
      verticalOffset = borderY;
    } else {
      horizontalOffset = 0;
    }
    return new Vector3F(horizontalOffset, verticalOffset, 0);
  }

  private void setFailureTextOrientation() {
    if (mOrientation == DEGREE_0 || mOrientation == DEGREE_180) {
      mFailurePromptTexture.setPostRotation(new Rotation(mOrientation, 0, 0, 1));

    } else if (mOrientation == DEGREE_90 || mOrientation == DEGREE_270) {
      mFailurePromptTexture.setPostRotation(new Rotation(mOrientation, 0, 0, 1));
    }
  }

  /**
   * Returns the button to no-state with the default resources and re-places it. It is skipped
   * until mViewSize is known, since placement needs it.
   */
  private void resetButtonState() {
    // Nothing to place until the view size is known
    if(null == mViewSize) {
      return;
    }

    mButtonState = -1;
    mButtonTexture.setButtonResources(37, 37, 37, 37);
    mButtonTexture.setPostTranslation(getSmartButtonPosition());
  }

  /**
   * Each known state overrides the default resource set applied first, so an unknown state still
   * shows the default set and is only logged.
   */
  private void setButtonState(int event) {
    // Nothing to place until the view size is known
    if (null == mViewSize) {
      return;
    }

    mButtonTexture.setButtonResources(37, 37, 37, 37);

    mButtonState = event;
    switch (mButtonState) {
      case 0:
        mButtonTexture.setButtonResources(6, 6, 60, 60);
        break;
      case 1:
        mButtonTexture.setButtonResources(6, 6, 70, 70);
        break;
      case 2:
        mButtonTexture.setButtonResources(6, 6, 261, 261);
        break;
      default:
        if (Util.DEBUG) {
          Log.d(TAG, "Unhandled Button state: " + event);
        }
        break;
    }
    mButtonTexture.setPostTranslation(getSmartButtonPosition());
  }

  /**
   * Result button pop-in: scale and alpha rise together from 0.1 to 1 over 400 ms with
   * acceleration. Continuous rendering is requested only for the animation's duration.
   */
  private void buttonTextureAnimate() {
    GeneralAnimation animation = new GeneralAnimation(new GeneralAnimationCallback() {
      @Override
      public void applyValue(Animation animation, float s) {
        mButtonTexture.setPostScale(s, s, 1.0f);
        mButtonTexture.setAlpha(s);
      }

      @Override
      public void onAnimationStart(Animation animation) {
        mRenderer.requestRenderContinuously(AlwaysAwarePopup.this);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        mButtonTexture.setAlpha(1.0f);
        mRenderer.requestRenderWhenDirty(AlwaysAwarePopup.this);
      }
    }, SCALING_DELAY, SCALE_INITIAL, SCALE_MAX, Animation.RepeatMode.RESTART, 0);
    animation.setInterpolator(new AccelerateInterpolator());
    animation.startAnimation(mButtonTexture, mOrientation);
    mAnimationTracker.addAnimation(animation, ANIMATION_BUTTON);
  }

  /**
   * States this component is told about; stateChanged handles entry into and exit from each.
   */
  @Override
  @NonNull
  public Collection<StateKey> getStatesToListenFor() {
    return new StateKeyCollectionBuilder()
        .add(FirstUseStates.FIRST_USE_INTRO_KEY)
        .add(StateHelper.getIdleKeys())
        .add(StateHelper.getAppClosingKeys())
        .add(SmartCameraStates.SMART_CAMERA_KEY)
        .add(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
        .add(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
        .add(SmartCameraStates.SMART_CAMERA_TERMS_KEY)
        .add(SmartCameraStates.SMART_CAMERA_NO_RESULTS_KEY)
        .build();
  }

  /**
   * Branches form a single else-if chain, so each event runs only the first branch it matches;
   * their order decides precedence.
   */
  @Override
  public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
    synchronized (this) {
      // Entering terms: the setting named by the bundle's SETTING entry decides the popup, which
      // is posted to the handler. The result button is hidden meanwhile.
      if (event.isEntering(SmartCameraStates.SMART_CAMERA_TERMS_KEY)) {
        SettingsManager.Key key = SettingsManager.getKey(
            event.getContext().getBundle(FsmContext.BundleType.SMART_CAMERA)
                .getString("SETTING"));
        mIsRecursiveTermsCheck = true;
        mHandler.post(() -> showSmartCameraTermsPopup(key));
        mButtonTexture.hide();
      } else if (event.isExiting(SmartCameraStates.SMART_CAMERA_TERMS_KEY)) {
        // Leaving terms holds a product result only if lookup is now enabled, as it is after the
        // positive button. Without a result, the gradient shown behind the popup is removed.
        mHoldResult = mLastResult != null &&
            mLastResult.mData.getKind() == ITidbitData.Kind.Product &&
            AmazonSearch.isEnabled();
        if (mLastResult == null) {
          mGradientBackground.setVisibility(false);
        }
      } else if (event.isEntering(SmartCameraStates.SMART_CAMERA_NO_RESULTS_KEY)) {
        // No results: scanning and polling stop, the loading visuals are torn down, and the
        // no-results message is shown with a cancel button.
        ScanningEngine.getInstance().stopAllScans();
        removeCallbacks();
        stopProcessing();

        String params = CameraApp.getInstance().getString(R.string.aware_info_no_results);
        showStatusCancel(params);
      } else if (event.isExiting(SmartCameraStates.SMART_CAMERA_NO_RESULTS_KEY)) {
        FsmContext context = event.getContext();
        Bundle data = context.getBundle(FsmContext.BundleType.SMART_CAMERA);
        // RETURN_ACTION is removed on leaving no-results, processing and the actions UI, so a
        // value from this visit does not carry into the next one.
        data.remove("RETURN_ACTION");
        stopProcessing();
      } else if (event.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)) {
        // Entering the actions UI cancels the scan timeout; without a result nothing else happens.
        mHandler.removeCallbacks(mScanTimeoutRunnable);
        if (mLastResult != null) {
          mButtonTexture.hide();
          if (mIsRecursiveTermsCheck) {
            mIsRecursiveTermsCheck = false;
            mHandler.post(() -> mRenderer.dispatchEvent(
                new Trigger(Trigger.Event.EXIT_SMART_CAMERA)));
          } else if (mLastResult.mData.getKind() == ITidbitData.Kind.Product &&
              AmazonSearch.isSupported() && AmazonSearch.shouldShowTerms() &&
              NetworkUtil.isInternetConnected()) {
            // A product result whose terms still need showing, with network available, is held and
            // sent to the terms check first.
            mHandler.post(() -> {
              mHoldResult = true;
              mRenderer.dispatchEvent(new Trigger(Trigger.Event.TERMS_CHECK,
                  SettingsManager.AMAZON_SEARCH_ENABLED.mName));
            });
          } else {
            ScanningEngine.getInstance().stopAllScans();
            removeCallbacks();
            // When the actions texture needs its content set later, setup and display go through
            // runOnGlThread. mHoldResult is cleared right away either way, even when setup is
            // deferred.
            if (mActionsTexture.needsDeferredSetContent(mLastResult)) {
              mRenderer.runOnGlThread(() -> {
                setupResult();
                showCards(true);
              });
            } else {
              setupResult();
              showCards(true);
            }
            mHoldResult = false;
          }
        }
      } else if (event.isExiting(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)) {
        // Leaving the actions UI logs the RETURN_ACTION chosen there, or UNKNOWN if none was set
        // and no action was taken, then hides the cards without animation.
        FsmContext context = event.getContext();
        Bundle data = context.getBundle(FsmContext.BundleType.SMART_CAMERA);
        AlwaysAwareData.Actions result = (AlwaysAwareData.Actions)
            data.getSerializable("RETURN_ACTION");
        if (mNoActionTaken && result == null) {
          result = AlwaysAwareData.Actions.UNKNOWN;
        }

        dismissCards(false, false, result);
        data.remove("RETURN_ACTION");
      } else if (event.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)) {
        // Processing for a state-0 button with a held, still-pending product polls for its data
        // and plays the loading animation once a preview frame is copied. Otherwise it posts a
        // jump straight to the actions UI.
        if (mButtonState == 0) {
          if (mHoldResult && ((Product)mLastResult.mData).isAmazonPending) {
            mAmazonRetryCounts = AMAZON_RETRIES;
            mAmazonRetryDelay = AMAZON_RETRY_DELAY;
            mHandler.post(mWaitForAmazonDataRunnable);

            String params = CameraApp.getInstance().getString(R.string.aware_info_barcode_loading);
            mStatusTextTexture.setText(params);
            requestPreviewFrame(mPreviewFrameTexture, mLoadingFrameScale,
                () -> animateProcessing(), CameraApp.getInstance().getPreviewRect());
          } else {
            mHandler.post(() -> mRenderer.dispatchEvent(
                new Trigger(Trigger.Event.LAUNCH_SMART_ACTIONS_UI)));
          }
        } else if (SettingsHelper.isOCRMode()) {
          // In OCR mode the processing scan callback is registered, and the loading animation
          // starts with the text-loading message after the frame copy.
          ScanningEngine.getInstance().addScanCallback(mProcessingScanCallback, this);

          String params = CameraApp.getInstance().getString(R.string.aware_info_text_loading);
          mStatusTextTexture.setText(params);
          requestPreviewFrame(mPreviewFrameTexture, mLoadingFrameScale,
              () -> animateProcessing(), CameraApp.getInstance().getPreviewRect());
        }
      } else if (event.isExiting(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)) {
        FsmContext context = event.getContext();
        Bundle data = context.getBundle(FsmContext.BundleType.SMART_CAMERA);
        data.remove("RETURN_ACTION");

        // Leaving processing stops all scans and polling and hides both the cards and the loading
        // visuals.
        ScanningEngine.getInstance().stopAllScans();
        removeCallbacks();
        if (mActionsTexture.isVisible()) {
          mActionsTexture.setVisibility(false);
        }
        stopProcessing();
      } else if (event.isExiting(SmartCameraStates.SMART_CAMERA_KEY)) {
        mGradientBackground.setVisibility(false);
      } else if (StateHelper.isExitingAppClosing(event)) {
        synchronized (this) {
          if (mActionsTexture != null) {
            hideCards();
          }
        }
      } else if (StateHelper.isEnteringIdle(event)) {
        resetButtonState();
        // Idle in photo mode on the back, back wide or zoom-blending camera: the old result is
        // cleared on the handler, and processing visuals and the button are hidden. The button
        // scan callback is then registered to look for the next result.
        if (SettingsHelper.isPhotoMode() && (SettingsManager.isCurrentZoomBlendingCamera()
                                          || SettingsManager.isCurrentBackCamera()
                                          || SettingsManager.isCurrentBackWideCamera())) {
          mHandler.post(() -> mLastResult = null);
          stopProcessing();
          hideButton();
          ScanningEngine.getInstance().addScanCallback(mButtonScanCallback, this);
        } else if (mOcrFailure && SettingsHelper.isOCRMode() && !mFailurePromptTexture.isVisible()) {
          mOcrFailure = false;
          mFailurePromptTexture.setVisibility(true);
          mFailurePromptTexture.setAlpha(1.0f);
          mFailurePromptTexture.setPostTranslation(getFailureTextPosition());
          setFailureTextOrientation();
          mHandler.postDelayed(mTextFadeAnimation, OCR_FAILURE_TEXT_SHOW_DURATION);
        }
      } else if (event.isExiting(TextModeStates.TEXT_IDLE_KEY)
          && mFailurePromptTexture.isVisible()) {
        // Leaving text idle with the prompt visible replaces the scheduled fade with an immediate
        // one.
        mHandler.removeCallbacks(mTextFadeAnimation);
        mHandler.post(mTextFadeAnimation);
      } else if (StateHelper.isExitingIdle(event)) {
        // Any other idle exit drops scan and polling callbacks, the pending status-hide runnable,
        // the gradient and the status text.
        mIsRetry = false;
        mHandler.removeCallbacks(mHideStatusRunnable);
        removeCallbacks();
        mGradientBackground.setVisibility(false);
        mStatusTextTexture.setVisibility(false);
        if (!mGoingToProcess) {
          mButtonTexture.hide();
        }
        mGoingToProcess = false;
      }
    }
  }

  /**
   * Hides the cards and their gradient without animation.
   */
  private void hideCards() {
    mActionsTexture.setVisibility(false);
    mGradientBackground.setVisibility(false);
  }

  /**
   * Removes the scan callbacks registered under this component and stops any pending lookup poll.
   */
  private void removeCallbacks() {
    ScanningEngine.getInstance().removeScanCallback(this);
    mHandler.removeCallbacks(mWaitForAmazonDataRunnable);
  }

  /**
   * Shows the terms dialog for the given setting through Notifier and turns on the gradient behind
   * it. Only the product-lookup setting gets a title, message and buttons.
   */
  private void showSmartCameraTermsPopup(SettingsManager.Key smartSetting) {
    AlertPopup.AlertPopupData popupData = new AlertPopup.AlertPopupData();

    // With a held result the popup's own background is transparent, leaving this component's
    // gradient behind it.
    if (mHoldResult) { popupData.backgroundColor = Color.TRANSPARENT; }

    if (smartSetting == SettingsManager.AMAZON_SEARCH_ENABLED) {
      popupData.title = R.string.main_setting_amz_barcode;
      popupData.messageHTML = String.format(CameraApp.getInstance().getString(R.string.amazon_terms),
          "https://www.amazon.com/gp/help/customer/display.html?nodeId=508088",
          "https://www.amazon.com/gp/help/customer/display.html?nodeId=468496");

      popupData.setPositiveButton(R.string.dialog_conintue, view -> {
        mIsRecursiveTermsCheck = false;

        // Accepting stores terms status 1 and enables lookup. For a held product with network, it
        // also starts that product's lookup before TERMS_ACCEPTED is dispatched.
        SettingsManager.set(SettingsManager.AMAZON_TERMS_STATUS, 1);
        SettingsManager.set(SettingsManager.AMAZON_SEARCH_ENABLED, true);
        if (mHoldResult && mLastResult != null && NetworkUtil.isInternetConnected()) {
          Product product = (Product)mLastResult.mData;
          AmazonSearch.getInstance().
              getProductSearchByBarcode(product.productId, product, mLastResult.mBarcodeFormat);
        }
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.TERMS_ACCEPTED));
      });

      // Declining stores terms status 2, disables lookup and dispatches TERMS_DENIED. Both buttons
      // clear the recursive-check flag.
      popupData.setNegativeButton(R.string.dialog_disagree, view -> {
        mIsRecursiveTermsCheck = false;
        SettingsManager.set(SettingsManager.AMAZON_TERMS_STATUS, 2);
        SettingsManager.set(SettingsManager.AMAZON_SEARCH_ENABLED, false);
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.TERMS_DENIED));
      });
    }

    Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, popupData);
    mGradientBackground.setVisibility(true);
    updateGradientPosition();
  }

  /**
   * The base rotation runs first; once textures exist, every child gets the new orientation and a
   * recomputed position. The ring is pre-rotated about −z, opposite to the others.
   */
  @Override
  public synchronized void onRotate(int orientation) {
    super.onRotate(orientation);
    if(!isTexInitialized()) { return; }

    updateGradientPosition();
    mGradientBackground.
        setPreRotation(new Rotation(mOrientation, 0, 0, 1));

    // Actions Cards and Button Configure
    mActionsTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
    mActionsTexture.setDisplayOrientation(mOrientation);
    mActionsTexture.setPostTranslation(getActionsPosition());

    mButtonTexture.setDisplayOrientation(mOrientation);
    mButtonTexture.setPostTranslation(getSmartButtonPosition());

    mPreviewFrameTexture.setDisplayOrientation(mOrientation);
    mPreviewFrameTexture.setPostTranslation(getPreviewFramePosition());
    mPreviewFrameTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));

    mLoadingProgressTexture.setDisplayOrientation(mOrientation);
    mLoadingProgressTexture.setPostTranslation(getPreviewFramePosition());
    mLoadingProgressTexture.setPreRotation(new Rotation(mOrientation, 0, 0, -1));

    mStatusTextTexture.setDisplayOrientation(mOrientation);
    mStatusTextTexture.setPostTranslation(getStatusTextPosition());
    mStatusTextTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));

    mCancelButtonTexture.setDisplayOrientation(mOrientation);
    mCancelButtonTexture.setPostTranslation(getCancelButtonPosition());
    setFailureTextOrientation();
    mFailurePromptTexture.setPostTranslation(getFailureTextPosition());
  }

  /**
   * The gradient's post scale is half the view width and half the preview height; it is shifted by
   * the renderer's y offset.
   */
  private void updateGradientPosition() {
    mGradientBackground.
        setPostScale(mViewSize.width / 2f, CameraApp.getInstance().getPreviewRectHeight() / 2f, 0);
    float navBarHeight = mRenderer.getYOffsetIfNotWideScreen();
    mGradientBackground.setPostTranslation(0f, navBarHeight, 0);
  }

  /**
   * Rest position of the cards: the free space the cards leave in the view (less the nav bar when
   * counted), floored at 0, becomes the offset. At 0°, a view height of 2340 with no nav bar and
   * cards 900 high leaves 1440, so y = −1440. Landscape swaps the cards' width and height first,
   * since the cards are pre-rotated.
   */
  private Vector3F getActionsPosition() {
    float navBarHeight =
        CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0;
    float topbarHeight = LayoutManager.getTopBarMarginHeight() * mDensity;
    float offset = mRenderer.getYOffsetIfNotWideScreen();

    PointF viewSize = new PointF(mViewSize.width, mViewSize.height - navBarHeight);
    PointF cardsSize = new PointF(mActionsTexture.getLayoutSize().x, mActionsTexture.getLayoutSize().y);
    if (!isPortrait()) {
      cardsSize.set(cardsSize.y, cardsSize.x);
    }
    cardsSize.set(Math.max(viewSize.x - cardsSize.x, 0), Math.max(viewSize.y - cardsSize.y, 0));

    switch (mOrientation) {
      case 0:
        return new Vector3F(0, navBarHeight / 2 - cardsSize.y, 0);
      case 90:
        return new Vector3F(cardsSize.x, offset, 0);
      case 180:
        return new Vector3F(0, navBarHeight / 2 + cardsSize.y - topbarHeight, 0);
      case 270:
        return new Vector3F(-cardsSize.x, offset, 0);
    }
    return new Vector3F();
  }

  /**
   * Start point of the slide-in: the same per-orientation formulas shifted by the full view extent
   * instead of the free space, e.g. y = −2340 at 0° for the view above.
   */
  private Vector3F getActionsPositionHidden() {
    float navBarHeight =
        CameraApp.getInstance().hasSoftTSB() ? mRenderer.getNavBarSize().y : 0;
    float topbarHeight = LayoutManager.getTopBarMarginHeight() * mDensity;
    float offset = mRenderer.getYOffsetIfNotWideScreen();

    PointF viewSize = new PointF(mViewSize.width, mViewSize.height - navBarHeight);

    switch (mOrientation) {
      case 0:
        return new Vector3F(0, -(viewSize.y + navBarHeight / 2), 0);
      case 90:
        return new Vector3F(viewSize.x, offset, 0);
      case 180:
        return new Vector3F(0, viewSize.y + navBarHeight / 2 - topbarHeight, 0);
      case 270:
        return new Vector3F(-viewSize.x, offset, 0);
    }
    return new Vector3F();
  }

  private void setupResult() {
    mActionsTexture.setContent(mLastResult);
  }

  /**
   * Re-shows the cards in place without the slide-in, after stopping scans and polling; used when
   * a multi action swaps the card content.
   */
  private void showResult() {
    ScanningEngine.getInstance().stopAllScans();
    removeCallbacks();
    showCards(false);
  }

  /**
   * Sets rotation and rest position, makes the cards and gradient visible, and slides them in only
   * when animate is set.
   */
  private void showCards(boolean animate) {

    // Actions Cards
    mActionsTexture.updateTranslations();
    mActionsTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
    mActionsTexture.setPostTranslation(getActionsPosition());
    mActionsTexture.setVisibility(true);

    mGradientBackground.setVisibility(true);
    updateGradientPosition();

    if (animate) {
      animateCards();
    }
  }

  /**
   * Logs analytics for the visible cards when a result action is given, then hides them, animated
   * (passing dismissAll on) or at once. The last result is cleared unless held, even if textures
   * were never loaded.
   */
  private void dismissCards(boolean animate, boolean dismissAll,
                            AlwaysAwareData.Actions result) {
    synchronized (this) {
      if (isTexInitialized()) {
        if (mActionsTexture.isVisible() && result != null) {
          if (mLastResult != null) {
            updateAlwaysAwareAnalyticsData(mLastResult.mAlwaysAwareData, 0);
            mLastResult.mAlwaysAwareData.setAction(result);
          }
          CameraApp.getInstance().getAnalytics().logAlwaysAwareObject(mLastResult);
        }

        if (animate) {
          mActionsTexture.animateHide(dismissAll);
        } else {
          hideCards();
        }
      }

      if (!mHoldResult){
        mLastResult = null;
      }
    }
  }

  /**
   * Fills the result's analytics record; a SCAN_RESULT of 0 also records how many product results
   * the cards hold. The saved detection time is consumed and reset.
   */
  private void updateAlwaysAwareAnalyticsData(AlwaysAwareData alwaysAwareData,
      @AlwaysAwareData.SCAN_RESULT int result) {
    if (alwaysAwareData == null) {
      return;
    }

    alwaysAwareData.detectionTime = mDetectionTime;
    mDetectionTime = 0;
    alwaysAwareData.setScanSuccess(result);

    if (result == 0) {
      alwaysAwareData.amazonResults = mActionsTexture.getAmazonResultsCount();
    }

    alwaysAwareData.networkType = NetworkUtil.getNetworkType();
    alwaysAwareData.networkSubtype = NetworkUtil.getNetworkSubtype();
    alwaysAwareData.updateAmazonEnabled();
    alwaysAwareData.geoAvailable = SettingsHelper.isGeoAvailable();
  }

  /**
   * Slides the cards from the hidden to the rest position over 500 ms with deceleration, fading
   * them in together. The gradient fades too only if it was below 0.95 alpha, so an already shown
   * gradient does not flash.
   */
  private void animateCards() {
    boolean animateGradient = mGradientBackground.getAlpha() < 0.95f;
    GeneralAnimation animation = new GeneralAnimation(new GeneralAnimationCallback() {
      @Override
      public void applyValue(Animation a, float s) {
        // Both end points are recomputed each frame, so a rotation mid-slide retargets it; s = 0.5
        // puts the cards halfway between them.
        Vector3F delta = getActionsPosition();
        delta.subtract(getActionsPositionHidden());
        delta.multiply(s);
        Vector3F position = getActionsPositionHidden();
        position.add(delta);
        mActionsTexture.setPostTranslation(position);
        mActionsTexture.setAlpha(s);

        if (animateGradient) {
          mGradientBackground.setAlpha(s);
        }
      }

      @Override
      public void onAnimationStart(Animation animation) {
        mActionsTexture.setPostTranslation(getActionsPositionHidden());
        mActionsTexture.setAlpha(0);

        if (animateGradient) {
          mGradientBackground.setAlpha(0);
        }
        mRenderer.requestRenderContinuously(AlwaysAwarePopup.this);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        mRenderer.requestRenderWhenDirty(AlwaysAwarePopup.this);
      }
    }, DELAY, 0.0f, 1.0f, Animation.RepeatMode.RESTART, 0);

    animation.setInterpolator(new DecelerateInterpolator());
    animation.startAnimation(mActionsTexture, mOrientation);
    mAnimationTracker.addAnimation(animation, ANIMATION_CARDS);
  }

  /**
   * Slides a texture along the current horizontal axis to dest at velocity px/ms, e.g. 540 px at
   * 1.5 in 360 ms. With dismiss set, it fades near the end and, when finished, posts the swipe
   * dismissal and the smart-camera exit.
   */
  private void animateTo(Texture texture, Vector3F dest, float velocity, boolean dismiss) {
    boolean portrait = isPortrait();
    Vector3F pos0 = texture.getPostTranslation();
    final float src = portrait ? pos0.x : pos0.y;
    final float dst = portrait ? dest.x : dest.y;
    GeneralAnimation animation =
        new GeneralAnimation(new GeneralAnimationCallback() {
          @Override
          public void applyValue(Animation animation, float pos) {
            Vector3F position = texture.getPostTranslation();
            if (portrait) {
              texture.setPostTranslation(pos, position.y, position.z);
            } else {
              texture.setPostTranslation(position.x, pos, position.z);
            }
            // Alpha is the remaining fraction of the trip, clamped to [0, 1], applied only within
            // FADE_DIST dp of dst. The dst != src check keeps the division from being by zero.
            if (dismiss && dst != src && Math.abs(dst - pos) < FADE_DIST * mDensity) {
              texture.setAlpha(Math.min(Math.max((dst - pos) / (dst - src), 0), 1));
            }
          }

          @Override
          public void onAnimationStart(Animation animation) {
            mRenderer.requestRenderContinuously(AlwaysAwarePopup.this);
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            mRenderer.requestRenderWhenDirty(AlwaysAwarePopup.this);

            // drag to dismiss
            if (dismiss) {
              mHandler.post(() -> {
                dismissCards(false, false, AlwaysAwareData.Actions.SWIPE_TO_DISMISS);
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.EXIT_SMART_CAMERA));
              });
            }
          }
        }, (long)(Math.abs(dst - src) / velocity), src, dst, Animation.RepeatMode.RESTART, 0);
    animation.startAnimation(texture, mOrientation);
    mAnimationTracker.addAnimation(animation, ANIMATION_DISMISS);
  }

  public ButtonTexture getButtonTexture() {
    return mButtonTexture;
  }

  /**
   * Drives the whole loading sequence from one value in seconds (0 to 15). Each phase is a
   * clamped, interpolated slice of that value, and runnables can be queued to fire once a given
   * value is reached.
   */
  private class LoadingAnimationCallback extends
      GeneralAnimation.GeneralAnimationCallback {
    private final float mStartSize;
    private final float mEndSize;
    private float mValue;
    private FastOutSlowInInterpolator mFastOutSlowInInterpolator;
    private LinearInterpolator mLinearInterpolator;
    private Map<Float, List<Runnable>> mOnValueRunnablesMap;

    LoadingAnimationCallback(float startSize, float endSize) {
      mStartSize = startSize;
      mEndSize = endSize;
      mFastOutSlowInInterpolator = new FastOutSlowInInterpolator();
      mLinearInterpolator = new LinearInterpolator();
    }

    public float getValue() {
      return mValue;
    }

    @Override
    public void onAnimationStart(Animation animation) {
      mRenderer.requestRenderContinuously(AlwaysAwarePopup.this);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      mRenderer.requestRenderWhenDirty(AlwaysAwarePopup.this);
    }

    @Override
    public void applyValue(Animation animation, float seconds) {
      // Cancelled animations leave mValue and the textures untouched.
      if (animation.isCanceled()) {
        return;
      }

      mValue = seconds;

      // adjust maps the value into 0–1 within each phase's window; e.g. 0.9 s in the 0.5–1.3
      // window feeds 0.5 to the interpolator.
      float alpha_0 = adjust(mFastOutSlowInInterpolator, seconds,
              LOADING_ANIMATION_TIME_0, LOADING_ANIMATION_TIME_1);
      float alpha_1 = adjust(mFastOutSlowInInterpolator, seconds,
              LOADING_ANIMATION_TIME_0, LOADING_ANIMATION_TIME_2);
      float scale_alpha = adjust(mFastOutSlowInInterpolator, seconds,
              LOADING_ANIMATION_TIME_1, LOADING_ANIMATION_TIME_2);
      float alpha_2 = adjust(mFastOutSlowInInterpolator, seconds,
              LOADING_ANIMATION_TIME_2, LOADING_ANIMATION_TIME_3);
      // Ring progress is linear over 1.3–15 s: 8.15 s gives (8.15 − 1.3) / 13.7 = 0.5.
      float progress = adjust(mLinearInterpolator, seconds,
              LOADING_ANIMATION_TIME_2, LOADING_ANIMATION_TIME_4);

      // The button fades out over the first 0.5 s and is made invisible once nearly transparent.
      // Since onUiEvent only offers events to a visible button, it then stops taking touches.
      mButtonTexture.setAlpha(1 - alpha_0);
      if (mButtonTexture.isVisible() && mButtonTexture.getAlpha() < .01f) {
        mButtonTexture.setVisibility(false);
      }

      mPreviewFrameTexture.setAlpha(alpha_1);
      // The frame scale grows from button size to frame size and is normalised by frame size. A
      // 150 px button and 294 px frame give 0.51 at the start and 1.0 at the end.
      float scale = mStartSize + (mEndSize - mStartSize) * scale_alpha;
      scale = scale / mEndSize;
      mPreviewFrameTexture.setPostScale(scale, scale, 1.0f);
      // The frame's centre moves on the same curve, from the button position to
      // getPreviewFramePosition(), and the ring follows it.
      Vector3F delta = getPreviewFramePosition();
      delta.subtract(getSmartButtonPosition());
      delta.multiply(scale_alpha);
      Vector3F position = getSmartButtonPosition();
      position.add(delta);
      mPreviewFrameTexture.setPostTranslation(position);

      mLoadingProgressTexture.setPostTranslation(mPreviewFrameTexture.getPostTranslation());
      mGradientBackground.setAlpha(scale_alpha);
      mStatusTextTexture.setAlpha(alpha_2);
      mCancelButtonTexture.setAlpha(alpha_2);
      // The cancel button only accepts taps once it has started to fade in after 1.3 s.
      mCancelButtonTexture.setClickable(alpha_2 > 0);

      // Flashing progress bar frame
      float alpha = (LOADING_PROGRESS_ALPHA_MAXIMUM - LOADING_PROGRESS_ALPHA_MINIMUM)
          * pulse(progress * LOADING_PROGRESS_ALPHA_FREQUENCY)
          + LOADING_PROGRESS_ALPHA_MINIMUM;
      // Ring alpha pulses between 0.5 and 1: |sin(6π × progress)| peaks six times as progress goes
      // from 0 to 1, e.g. progress 1/12 gives full alpha.
      mLoadingProgressTexture.setAlpha(alpha);
      mLoadingProgressTexture.setProgress(progress);

      // Notify registered animation runnables.
      if (mOnValueRunnablesMap != null) {
        // Each list whose key mValue has reached is removed from the map before running, so its
        // runnables fire at most once.
        for (Float key : mOnValueRunnablesMap.keySet()) {
          if (mValue >= key) {
            final List<Runnable> runnables = mOnValueRunnablesMap.remove(key);
            if (runnables != null) {
              for (Runnable r : runnables) {
                r.run();
              }
            }
          }
        }
      }
    }

    /* Register a Runnable to be executed on or after reaching the specified value */
    private void addOnValueRunnable(float value, Runnable r) {
      if (r == null) return;

      if (mOnValueRunnablesMap == null) {
        mOnValueRunnablesMap = new HashMap<>();
      }
      // Runnables for the same value share one list; Float keys match by equality.
      List<Runnable> l = new ArrayList<>();
      if (mOnValueRunnablesMap.containsKey(value)) {
        l = mOnValueRunnablesMap.get(value);
      }
      l.add(r);
      mOnValueRunnablesMap.put(value, l);
    }

    /**
     * Clamps value to [start, end] and rescales it to [0, 1] before interpolating. With both
     * interpolators used here, values before the window give 0 and after it give 1.
     */
    private float adjust(Interpolator interpolator, float value, float start, float end) {
      return interpolator.getInterpolation((Math.min(Math.max(value, start), end) - start) / (end - start));
    }

    /**
     * |sin(πx)| is 0 at every integer x and 1 halfway between.
     */
    private float pulse(float value) {
      return (float) Math.abs(Math.sin(value * Math.PI));
    }
  }

  /**
   * Shows the result button for a new result. It first starts the preview crop flight from the
   * result's image rect, then applies the state's resources at alpha 0, pops the button in and
   * tells the visibility listeners.
   */
  private void showButton(int buttonState) {
    showPreview(mLastResult.getImageRect());
    mButtonTexture.setAlpha(0);
    setButtonState(buttonState);
    mButtonTexture.setVisibility(true);
    mButtonTexture.setClickable(true);
    buttonTextureAnimate();
    for (AbstractComponentVisibilityListener listener : mVisibilityListeners) {
      listener.updateVisibility(true);
    }
  }

  /**
   * Animates the button out and tells the visibility listeners it is gone.
   */
  private void hideButton() {
    mButtonTexture.animateHide();
    for (AbstractComponentVisibilityListener listener : mVisibilityListeners) {
      listener.updateVisibility(false);
    }
  }

  /**
   * Asks the camera preview component to copy a preview frame region into texture at the given
   * scale and to call back when done. Processing is marked active so the callback's animation is
   * allowed to run.
   */
  private synchronized void requestPreviewFrame(OffScreenTexture texture,
      float scale, CameraPreview.FrameCopyCallback callback, Rect rect) {
    mAnimateProcessing = true;
    CameraPreview cameraPreviewComponent =
        (CameraPreview)mTextureManager.getComponent(DrawOrder.CAMERA_PREVIEW);
    cameraPreviewComponent.requestFrameCopy(texture, scale, callback, rect);
  }

  /**
   * Starts the full 15 s loading animation from 0 after the preview frame copy, and arms the scan
   * timeout for the same 15 s.
   */
  private synchronized void animateProcessing() {
    if (!mAnimateProcessing) {
      return;
    }

    prepareTexturesForProcessing();
    final float buttonSize = mButtonTexture.getLayoutSize().x;
    final float frameSize = LOADING_FRAME_SIZE * mDensity;
    mLoadingAnimationCallback = new LoadingAnimationCallback(buttonSize, frameSize);
    GeneralAnimation animation =
        new GeneralAnimation(mLoadingAnimationCallback,
            LOADING_ANIMATION_AMAZON_DURATION, LOADING_ANIMATION_TIME_0,
            LOADING_ANIMATION_TIME_4, Animation.RepeatMode.RESTART, 0);
    animation.startAnimation(mPreviewFrameTexture, mOrientation);
    mAnimationTracker.addAnimation(animation, ANIMATION_LOADING);
    // time out effect
    mHandler.removeCallbacks(mScanTimeoutRunnable);
    mHandler.postDelayed(mScanTimeoutRunnable, LOADING_ANIMATION_AMAZON_DURATION);
  }

  /**
   * Resets every loading-stage texture to its starting state: visible but transparent, the frame
   * at the button position, the ring empty and white, and the cancel button not clickable. The
   * button is only re-shown if a button state is set.
   */
  private void prepareTexturesForProcessing() {
    /* ButtonTexture */
    mButtonTexture.setClickable(false);
    mButtonTexture.setAlpha(1);
    if(mButtonState > -1) {
      mButtonTexture.setVisibility(true);
    }

    /* PreviewFrameTexture */
    final float frameSize = LOADING_FRAME_SIZE * mDensity;
    mPreviewFrameTexture.setPostScale(frameSize, frameSize, 1.0f);
    mPreviewFrameTexture.setPostTranslation(getSmartButtonPosition());
    mPreviewFrameTexture.setAlpha(0);
    mPreviewFrameTexture.setVisibility(true);
    mPreviewFrameTexture.setClickable(true);

    /* LoadingProgressTexture */
    final float progressSize = LOADING_PROGRESS_SIZE * mDensity;
    mLoadingProgressTexture.setPostScale(-progressSize, progressSize, 1.0f);
    mLoadingProgressTexture.setPostTranslation(mPreviewFrameTexture.getPostTranslation());
    mLoadingProgressTexture.setProgress(0);
    mLoadingProgressTexture.setAlpha(0);
    mLoadingProgressTexture.setVisibility(true);
    mLoadingProgressTexture.setColors(0xFFFFFFFF, 0);
    mLoadingProgressTexture.setPostRotation(DEGREE_NEG_90, 0, 0, 1);

    /* StatusTextTexture */
    mStatusTextTexture.setPostTranslation(getStatusTextPosition());
    mStatusTextTexture.setAlpha(0);
    mStatusTextTexture.setVisibility(true);

    // CancelButton
    mCancelButtonTexture.setPostTranslation(getCancelButtonPosition());
    mCancelButtonTexture.setAlpha(0);
    mCancelButtonTexture.setClickable(false);
    mCancelButtonTexture.setVisibility(true);

    /* GradientBackground */
    updateGradientPosition();
    mGradientBackground.setAlpha(0);
    mGradientBackground.setVisibility(true);
  }

  /**
   * Plays the rest of the loading animation quickly from its current value, then posts the next
   * step: OcrActivity with the OCR text in OCR mode, otherwise the actions UI. Does nothing unless
   * the loading animation is running.
   */
  private synchronized void finishProcessing() {
    if (!mAnimateProcessing || mLoadingAnimationCallback == null) return;

    float current = mLoadingAnimationCallback.getValue();
    final float buttonSize = mButtonTexture.getLayoutSize().x;
    final float frameSize = LOADING_FRAME_SIZE * mDensity;
    mLoadingAnimationCallback = new LoadingAnimationCallback(buttonSize, frameSize) {
      @Override
      public void onAnimationEnd(Animation animation1) {
        super.onAnimationEnd(animation1);
        mHandler.post(() -> {
          if (SettingsHelper.isOCRMode()) {
            Intent intent = new Intent(CameraApp.getInstance(), OcrActivity.class);
            intent.putExtra("DATA", ((OcrData)mLastResult.mData).ocr);
            mRenderer.startActivity(new Util.ActivityLaunchRequestInfo(
                intent,
                null,
                Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.OCR,
                0));
          } else {
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.LAUNCH_SMART_ACTIONS_UI));
          }
        });
      }
    };
    // Duration example: a current value of 4 s gives (15 − 4) × 500 / 15 ≈ 366 ms.
    GeneralAnimation animation =
        new GeneralAnimation(mLoadingAnimationCallback,
            (long)((LOADING_ANIMATION_TIME_4 - current) * LOADING_ANIMATION_FINISH_FACTOR
                / (LOADING_ANIMATION_TIME_4 - LOADING_ANIMATION_TIME_0)),
            current, LOADING_ANIMATION_TIME_4, Animation.RepeatMode.RESTART, 0);
    animation.startAnimation(mPreviewFrameTexture, mOrientation);
    mAnimationTracker.addAnimation(animation, ANIMATION_LOADING);
  }

  /**
   * Cancels the loading animation and hides the button, frame, ring, status text and cancel
   * button. The null callback makes later stage changes and finish calls do nothing.
   */
  private synchronized void stopProcessing() {
    mAnimateProcessing = false;
    mAnimationTracker.cancelAnimation(ANIMATION_LOADING);
    mButtonTexture.setVisibility(false);
    mPreviewFrameTexture.setVisibility(false);
    mLoadingProgressTexture.setVisibility(false);
    mStatusTextTexture.setVisibility(false);
    mCancelButtonTexture.setVisibility(false);
    mLoadingAnimationCallback = null;
  }

  /**
   * Shows a status message with the cancel button under it, both placed for the current
   * orientation.
   */
  private void showStatusCancel(String status) {
    showStatus(status);
    mStatusTextTexture.setPostTranslation(getStatusTextPosition());
    mCancelButtonTexture.setPostTranslation(getCancelButtonPosition());
    mCancelButtonTexture.show();
  }

  private void showStatus(String status) {
    mStatusTextTexture.setText(status);
    mStatusTextTexture.setAlpha(1);
    mStatusTextTexture.setVisibility(true);
  }

  /**
   * Maps the result's image rect into preview coordinates, centres the preview frame on it and
   * copies that region, flying it to the button when done. Results with source 2 or 0 have their
   * rect transformed by the sensor orientation first.
   */
  private void showPreview(Rect rect) {
    if (rect == null) { return; }
    if (mLastResult.mSource == 2 || mLastResult.mSource == 0) {
      int sensorOrientation = SettingsManager.getCameraCharacteristic(
          CameraCharacteristics.SENSOR_ORIENTATION);
      switch (sensorOrientation) {
        case 90:
          rect = new Rect(rect.bottom, rect.left, rect.top, rect.right);
          break;
        case 180:
          rect = new Rect(mPreviewSize.width - rect.left, rect.top, mPreviewSize.width - rect.right,
              rect.bottom);
          break;
        case 270:
          rect = new Rect(mPreviewSize.height - rect.bottom, mPreviewSize.width - rect.right,
              mPreviewSize.height - rect.top, mPreviewSize.width - rect.left);
          break;
        // Orientation 0 and any unlisted value flip the rect vertically: with a preview height of
        // 1080, top 100 and bottom 300 become 980 and 780.
        default:
          rect = new Rect(rect.left, mPreviewSize.height - rect.top, rect.right,
              mPreviewSize.height - rect.bottom);
          break;
      }
    }
    Point maxSize = mRenderer.getMaxSurfaceSize();
    // The copy scale uses the rect's shorter side, e.g. a 400 × 300 rect on a 1080-wide surface
    // gives 300 / 1080 ≈ 0.278.
    int bitmapSize = rect.width() > rect.height() ? rect.height() : rect.width();
    float scale = (float) bitmapSize / maxSize.x;
    Vector3F pivot = new Vector3F(rect.exactCenterX(), rect.exactCenterY(), 0);
    // The translation is the view centre minus the rect centre.
    Vector3F delta = new Vector3F(mViewSize.width / 2.0f - pivot.x,
        mViewSize.height / 2.0f - pivot.y, 0);
    mPreviewFrameTexture.setPostTranslation(delta);
    requestPreviewFrame(mPreviewFrameTexture, scale, () -> flyAnimation(), rect);
  }

  /**
   * Flies the copied crop from its current spot to the result button, shrinking it from its
   * texture width to the button width, with a theme-coloured ring 4 dp larger tracking it. Both
   * hide at the end; the duration is distance / 1.5 ms.
   */
  private void flyAnimation() {
    final Vector3F source = mPreviewFrameTexture.getPostTranslation();
    final Vector3F dest = getSmartButtonPosition();
    final float frameThickness = FRAME_THICKNESS * mDensity;
    mLoadingProgressTexture.setColors(FRAME_COLOR, FRAME_COLOR);
    mLoadingProgressTexture.setProgress(1.0f);
    mLoadingProgressTexture.setVisibility(true);
    mLoadingProgressTexture.setAlpha(1);
    mPreviewFrameTexture.setVisibility(true);
    final float targetSize = mPreviewFrameTexture.getSize().x;
    final float finalScale = mButtonTexture.getLayoutSize().x;

    GeneralAnimation animation =
        new GeneralAnimation(new GeneralAnimationCallback() {
          @Override
          public void applyValue(Animation animation, float pos) {
            // pos 0 gives the full texture width and pos 1 the button width; the frame's post
            // scale is that size relative to its width.
            float scale = (finalScale + (targetSize - finalScale) * (1 - pos));
            mLoadingProgressTexture.setPostScale(scale + frameThickness, scale + frameThickness, 1f);
            mPreviewFrameTexture.setPostScale(scale / targetSize, scale / targetSize, 1f);
            Vector3F position = new Vector3F();
            position.x = source.x + (dest.x - source.x) * pos;
            position.y = source.y + (dest.y - source.y) * pos;
            mPreviewFrameTexture.setPostTranslation(position);
            mLoadingProgressTexture.setPostTranslation(position);
          }

          @Override
          public void onAnimationStart(Animation animation) {
            mLoadingProgressTexture.setPostTranslation(mPreviewFrameTexture.getPostTranslation());
            mLoadingProgressTexture.setPostScale(targetSize, targetSize, 1);
            mRenderer.requestRenderContinuously(AlwaysAwarePopup.this);
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            mLoadingProgressTexture.setVisibility(false);
            mPreviewFrameTexture.setVisibility(false);
            mRenderer.requestRenderWhenDirty(AlwaysAwarePopup.this);
          }
        }, (long)(dest.distance(source) / SLIDE_VELOCITY), 0, 1,
            Animation.RepeatMode.RESTART, 0);

    animation.setInterpolator(new DecelerateInterpolator());
    animation.startAnimation(new Texture[]{mPreviewFrameTexture, mLoadingProgressTexture}, mOrientation);
    mAnimationTracker.addAnimation(animation, ANIMATION_FLY);
  }

  /**
   * Builds a view intent for the URL, or a web search intent carrying it as the query when the app
   * reports it is secure. Returns null if no activity supports the intent or decoding throws, e.g.
   * on a malformed % escape.
   */
  public static TidbitAction getIntentForUrl(String url, TidbitAction.Resource resource,
                                             boolean decodeUrl) {
    try {
      if (decodeUrl) {
        url = URLDecoder.decode(url, StandardCharsets.UTF_8.name());
      }

      Intent searchIntent;
      if (CameraApp.getInstance().isSecure()) {
        searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
        searchIntent.putExtra(SearchManager.QUERY, url);
      } else {
        searchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      }
      if (TidbitAction.isSupported(searchIntent)) {
        return new IntentAction(resource, searchIntent);
      }
    } catch (Exception e) {
      Log.w(TAG, "Couldn't create intent for url " + url);
    }
    return null;
  }

  /**
   * Listeners are told when the button shows or hides; the ArraySet ignores a listener added
   * twice.
   */
  @Override
  public void registerVisibilityListener(AbstractComponentVisibilityListener listener) {
    mVisibilityListeners.add(listener);
  }

  @Override
  public void unregisterVisibilityListener(AbstractComponentVisibilityListener listener) {
    mVisibilityListeners.remove(listener);
  }

    /**
     * Scan listener registered while idle in photo mode. Each accepted result becomes mLastResult
     * and starts a product lookup when enabled, then brings up the result button and plays a
     * haptic.
     */
    private final ScanningEngine.DetectorCallback mButtonScanCallback =
      new ScanningEngine.DetectorCallback() {
        @Override
        public void onNewTidbit(@NonNull Tidbit tidbit) {
          // Results are ignored until textures exist, since showButton works on them.
          if (!isTexInitialized() || !validResult(tidbit)) {
            return;
          }

          mLastResult = tidbit;
          if (Util.DEBUG) { Log.d(TAG, "Processing result " + mLastResult.getKey()); }

          if (mLastResult.mData.getKind() == ITidbitData.Kind.Product &&
              AmazonSearch.isEnabled()) {
            mHandler.post(() -> {
              if (Util.DEBUG) { Log.d(TAG, "Requesting Amazon data for result"); }
              Product product = (Product)mLastResult.mData;
              AmazonSearch.getInstance().getProductSearchByBarcode(product.productId, product,
                  mLastResult.mBarcodeFormat);
            });
          }

          mNoActionTaken = true;
          mIsRecursiveTermsCheck = false;
          mStatusTextTexture.setVisibility(false);
          mButtonTexture.hide();
          // The button state is the result's source, which setButtonState maps to resources and
          // getButtonEvent checks for the product path.
          showButton(mLastResult.mSource);
          mRenderer.playHaptic(0);
        }

        @Override
        public void onDetectionStageChanged(int which, Detector.DetectionStage stage) { }

        // Failures are ignored here
        @Override public void onScanFailed(Tidbit tidbit) { }

        @Override
        public void onUpdatedTidbit(Tidbit tidbit) {
          // An update replaces the current result only when there is none, or when it is a
          // source-1 update carrying more fields than the current result.
          if (mLastResult == null ||
              (tidbit.mSource == 1 &&
                  tidbit.mData.getFieldsCount() > mLastResult.mData.getFieldsCount())) {
            onNewTidbit(tidbit);
          }
        }
      };

}
