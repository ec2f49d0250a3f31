/*
 * Keeps a layer of plain Android buttons whose positions and content descriptions follow the
 * camera's on-screen controls, so that accessibility services have something to announce. The
 * static mInflationStates list is the switch: resume() puts MODE_WAIT_LOADING_KEY in it only while
 * accessibility is enabled, which both lets the view stub inflate and lets stateChanged act.
 * Positions come from two sources. updateLayout runs once at inflation using LayoutManager values,
 * and Notifier callbacks later deliver Bundles for the top bar, its dropdown and the review
 * buttons. Camera state machine events then toggle visibility and descriptions, and every view
 * change is posted to mHandler.
 */
package com.motorola.camera.ui.widgets.gl;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.uicomponents.AbstractComponent;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchPrinterTask;
import com.motorola.camera.utility.DisplayMetricsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class TalkBackComponent extends AbstractComponent implements Notifier.Listener {
    private static final String TAG = TalkBackComponent.class.getSimpleName();
    //Views
    private android.widget.Button mLeftView;
    private android.widget.Button mLensView;
    private android.widget.Button mZoomView;
    private android.widget.Button mCenterView;
    private android.widget.Button mRightView;
    private android.widget.Button mAcceptView;
    private android.widget.Button mDeleteView;
    private android.widget.Button mPlayView;
    private android.widget.Button mPrintView;

    private RelativeLayout mTopbar;
    private RelativeLayout mTopbarItem;
    private RelativeLayout mNotch;

    /**
     * Sizes in dp. Each use multiplies it by a density, either the display density or
     * LayoutManager.getDensity(), before it becomes a pixel margin.
     */
    private static final int SLIDER_GAP_SIZE = 8; // 8dp
    private static final int SLIDER_SIZE = 40; //40dp
    private static final int REVIEW_BUTTON_SIZE = 30; //30dp
    private static final int MARGIN_CENTER = 45; //45dp
    private static final int MARGIN_SLIDER_BTN = 20; //20dp
    private static final int MARGIN_SMALL_BTN = 30; //30dp

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the component.
     * Every runnable posted from stateChanged and onUpdate runs there, in posting order.
     */
    private Handler mHandler = new Handler();

    /**
     * Filled in a fixed order at inflation. Index i lines up with entry i of the LAYOUT_X and
     * LAYOUT_TEXT arrays that arrive in Notifier Bundles.
     */
    private ArrayList<android.widget.Button> mTopbars = new ArrayList<>();
    private ArrayList<android.widget.Button> mTopbarItems = new ArrayList<>();

    /**
     * Static, so it is shared by every instance and survives across resumes. It holds at most the
     * one key that resume() adds.
     */
    private static final List<StateKey> mInflationStates = new ArrayList<StateKey>(1);

    private android.widget.Button photoModeBtn;
    private android.widget.Button videoModeBtn;

    public TalkBackComponent(View view, EventListener listener) {
        super(view, listener);
    }

    @Override
    protected void inflateViewStub() {
        super.inflateViewStub();

        // A ViewStub can inflate only once. Clearing the reference records that the real layout
        // now lives in mParentView.
        mParentView = mViewStub.inflate();
        mViewStub = null;

        //Views
        mLeftView = mParentView.findViewById(R.id.left);
        mLensView = mParentView.findViewById(R.id.lens);
        mZoomView =  mParentView.findViewById(R.id.zoom);
        mCenterView = mParentView.findViewById(R.id.center);
        mRightView = mParentView.findViewById(R.id.right);
        mAcceptView = mParentView.findViewById(R.id.accpet);
        mDeleteView = mParentView.findViewById(R.id.delete);
        mPlayView = mParentView.findViewById(R.id.play);
        mPrintView = mParentView.findViewById(R.id.print);
        mNotch = mParentView.findViewById(R.id.notch_space);

        mTopbar = mParentView.findViewById(R.id.topbar);
        mTopbarItem = mParentView.findViewById(R.id.topbar_item);

        photoModeBtn = mParentView.findViewById(R.id.photo_mode);
        videoModeBtn = mParentView.findViewById(R.id.video_mode);

        // The order of these adds sets which xs[i] and stitles[i] each top bar button receives in
        // updateTopbar.
        mTopbars.add((android.widget.Button) mParentView.findViewById(R.id.topbar1));
        mTopbars.add((android.widget.Button) mParentView.findViewById(R.id.topbar2));
        mTopbars.add((android.widget.Button) mParentView.findViewById(R.id.topbar3));
        mTopbars.add((android.widget.Button) mParentView.findViewById(R.id.topbar4));
        mTopbars.add((android.widget.Button) mParentView.findViewById(R.id.topbar5));
        mTopbars.add((android.widget.Button) mParentView.findViewById(R.id.topbar6));

        mTopbarItems.add((android.widget.Button) mParentView.findViewById(R.id.item1));
        mTopbarItems.add((android.widget.Button) mParentView.findViewById(R.id.item2));
        mTopbarItems.add((android.widget.Button) mParentView.findViewById(R.id.item3));
        mTopbarItems.add((android.widget.Button) mParentView.findViewById(R.id.item4));

        // Runs only after every view above has been looked up, because updateLayout reads and
        // writes their layout params.
        updateLayout();

        // Registration comes after the views exist, since the posted update methods dereference
        // them straight away.
        Notifier.getInstance().addListener(Notifier.TYPE.TOPBAR_LAYOUT, this);
        Notifier.getInstance().addListener(Notifier.TYPE.TOPBAR_DROPDOWN_LAYOUT, this);
        Notifier.getInstance().addListener(Notifier.TYPE.REVIEW_LAYOUT, this);
    }

    @Override
    public void resume() {
        super.resume();

        if (CameraApp.getInstance().isAccessibilityEnabled()) {
            // The contains check stops a second copy of the key being added to the shared static
            // list on repeated resumes.
            if (!mInflationStates.contains(CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
                mInflationStates.add(CameraModeSwitch.MODE_WAIT_LOADING_KEY);

                // mParentView stays null until the stub has been inflated. Before that only the
                // inflation list changes.
                if (mParentView != null) {
                    mParentView.setVisibility(View.VISIBLE);
                }
            }
        }

        // This is the mirror case. When accessibility is off, the key is removed so stateChanged
        // returns early, and any already inflated layout is hidden.
        if (!CameraApp.getInstance().isAccessibilityEnabled()) {
            if (mInflationStates.contains(CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
                mInflationStates.remove(CameraModeSwitch.MODE_WAIT_LOADING_KEY);

                if (mParentView != null) {
                    mParentView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected List<StateKey> viewStubInflationStates() {
        return mInflationStates;
    }

    private void updateLayout() {
        DisplayMetrics displayMetrics = DisplayMetricsHelper.getDisplayMetrics(CameraApp.getInstance());
        float density  = displayMetrics.density;

        // On notch screens a spacer is shown, sized to the top bar margin height scaled by
        // LayoutManager density. Otherwise the spacer is removed from layout.
        if (mEventHandler.isNotchScreen()) {
            mParentView.findViewById(R.id.notch_space).setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) mNotch.getLayoutParams();
            parms.height = (int) (LayoutManager.getTopBarMarginHeight() * LayoutManager.getDensity());
            mNotch.setLayoutParams(parms);
        } else {
            mParentView.findViewById(R.id.notch_space).setVisibility(View.GONE);
        }

        //update button location
        RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) mLeftView.getLayoutParams();
        // Two densities mix here. LayoutManager values and SLIDER_SIZE are scaled by
        // LayoutManager.getDensity(), while the dp margin uses display density. With both at 2.0
        // and a capture bar Y of 100, the left margin is 80 - 60 = 20 px and the bottom margin is
        // 200 - 60 = 140 px.
        leftParams.setMargins((int)(SLIDER_SIZE * LayoutManager.getDensity() - MARGIN_SMALL_BTN * density),0,0,(int)(LayoutManager.getCaptureBarY() * LayoutManager.getDensity()) - (int)(MARGIN_SMALL_BTN * density));
        mLeftView.setLayoutParams(leftParams);

        RelativeLayout.LayoutParams lensParams = (RelativeLayout.LayoutParams) mLensView.getLayoutParams();
        // The lens button is pinned from the right by the lens switch X. The zoom button below
        // uses the same offset from the left, which places the two symmetrically.
        lensParams.setMargins(0,0, (int)(LayoutManager.getLensSwitchX() * LayoutManager.getDensity() - MARGIN_SMALL_BTN * density), (int)(LayoutManager.getCaptureBarY() * LayoutManager.getDensity()) - (int)(MARGIN_SMALL_BTN * density));
        mLensView.setLayoutParams(lensParams);

        RelativeLayout.LayoutParams zoomParams = (RelativeLayout.LayoutParams) mZoomView.getLayoutParams();
        zoomParams.setMargins((int)(LayoutManager.getLensSwitchX() * LayoutManager.getDensity() - MARGIN_SMALL_BTN * density), 0, 0, (int)(LayoutManager.getCaptureBarY() * LayoutManager.getDensity()) - (int)(MARGIN_SMALL_BTN * density));
        mZoomView.setLayoutParams(zoomParams);

        RelativeLayout.LayoutParams centerParams = (RelativeLayout.LayoutParams) mCenterView.getLayoutParams();
        // The cast wraps the whole expression, so the centre button's 45dp offset is subtracted
        // before truncation. The other buttons truncate the two terms separately.
        centerParams.setMargins(0,0,0,(int)(LayoutManager.getCaptureBarY() * LayoutManager.getDensity() - MARGIN_CENTER * density));
        mCenterView.setLayoutParams(centerParams);

        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) mRightView.getLayoutParams();
        rightParams.setMargins(0,0,(int)(SLIDER_SIZE * LayoutManager.getDensity() - MARGIN_SMALL_BTN * density),(int)(LayoutManager.getCaptureBarY() * LayoutManager.getDensity()) - (int)(MARGIN_SMALL_BTN * density));
        mRightView.setLayoutParams(rightParams);

        // The mode buttons start hidden. The idle-entry branch of stateChanged is what shows them.
        updateModeSlider((int)(LayoutManager.getModeSliderY() * LayoutManager.getDensity() - MARGIN_SLIDER_BTN * density));
        photoModeBtn.setVisibility(View.GONE);
        videoModeBtn.setVisibility(View.GONE);
    }

    /**
     * Allowed strings and allowed values are parallel lists: index i of one labels index i of the
     * other. Returns null when type is not an allowed mode. Modes MODE_PANORAMA (front camera
     * only), MODE_PHOTO_PRO and MODE_PHOTO_MACRO_PRO use a different label, upper-cased in the
     * default locale.
     */
    public String getModeText(int type) {
        // The allowed lists are raw, and each entry is unboxed with an int cast. An element of
        // another type would throw ClassCastException.
        Setting setting = (Setting) SettingsManager.get(SettingsManager.MODE);
        List labelIds = setting.getAllowedStrings();
        List modes = setting.getAllowedValues();

        // This is a linear scan that returns on the first index whose value equals type.
        for (int i = 0; i < modes.size(); i++) {
            if ((int)modes.get(i) == type) {
                String modeDesc = CameraApp.getInstance().getString((int)labelIds.get(i));
                // The replacement label id is read from setting.getString for another mode key and
                // cast to Integer before lookup. Labels that are not overridden are returned
                // exactly as the resource gives them.
                if (((int)modes.get(i) == SettingsManager.MODE_PANORAMA) && SettingsManager.isCurrentFrontCamera()) {
                    modeDesc = CameraApp.getInstance().getString(
                            ((Integer)setting.getString(SettingsManager.MODE_LENOVO_SELFIE)).intValue())
                            .toUpperCase(Locale.getDefault());
                } else if ((int)modes.get(i) == SettingsManager.MODE_PHOTO_PRO) {
                    modeDesc = CameraApp.getInstance().getString(
                            ((Integer)setting.getString(SettingsManager.MODE_PHOTO)).intValue())
                            .toUpperCase(Locale.getDefault());
                } else if ((int)modes.get(i) == SettingsManager.MODE_PHOTO_MACRO_PRO) {
                    modeDesc = CameraApp.getInstance().getString(
                            ((Integer)setting.getString(SettingsManager.MODE_PHOTO_MACRO)).intValue())
                            .toUpperCase(Locale.getDefault());
                }

                return modeDesc;
            }
        }

        return null;
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // The listened set is the idle keys plus the mode switch, single shot review, video and
        // top bar keys listed here.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_HIDE_UI_KEY,
                        CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                        SingleShotStates.SS_REVIEW_KEY,
                        VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY,
                        VideoStates.VIDEO_REVIEW_KEY,
                        VideoStates.VIDEO_STOP_CAPTURE_KEY,
                        TopBarStates.TOP_BAR_IDLE_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> state) {
        super.stateChanged(state);

        // When accessibility is off the key is absent, and every state event is ignored after the
        // superclass handles it.
        if (!mInflationStates.contains(CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
            return;
        }

        // This is an else-if chain, so each event triggers at most one branch, tested in this
        // order. Entering idle is matched before any specific key.
        if (StateHelper.isEnteringIdle(state)) {
            mHandler.post(() -> {
                mCenterView.setVisibility(View.VISIBLE);
                mTopbarItem.setVisibility(View.GONE);

                // In either service mode only photoModeBtn is shown, relabelled for the service's
                // mode. Outside service modes both mode buttons appear, with their descriptions
                // unchanged.
                if (SettingsHelper.isVideoServiceMode()) {
                    photoModeBtn.setContentDescription(CameraApp.getInstance().getResources().getString(R.string.video_mode));
                    photoModeBtn.setVisibility(View.VISIBLE);
                } else if (SettingsHelper.isServiceMode()) {
                    photoModeBtn.setContentDescription(CameraApp.getInstance().getResources().getString(R.string.photo_mode));
                    photoModeBtn.setVisibility(View.VISIBLE);
                } else {
                    photoModeBtn.setVisibility(View.VISIBLE);
                    videoModeBtn.setVisibility(View.VISIBLE);
                }

                // The lens button has two roles. The lens description takes priority over the 360
                // mod description when both would apply.
                if (googleLensAllowed(SettingsHelper.getCurrentMode())) {
                    mLensView.setVisibility(View.VISIBLE);
                    mLensView.setContentDescription(CameraApp.getInstance().getResources().getString(R.string.talkback_google_lens));
                } else if (ModHelper.isMod360Attached()) {
                    mLensView.setVisibility(View.VISIBLE);
                    mLensView.setContentDescription(CameraApp.getInstance().getResources().getString(R.string.talkback_switch_360mod));
                } else {
                    mLensView.setVisibility(View.GONE);
                }

                // One zoom button covers either the zoom control or the back video switch, shown
                // if either is allowed.
                if (SettingsHelper.isZoomButtonAllowed() || SettingsHelper.isBackVideoSwitchAllowed()) {
                    mZoomView.setVisibility(View.VISIBLE);
                } else {
                    mZoomView.setVisibility(View.GONE);
                }
            });
        } else if (StateHelper.isExitingIdle(state)) {
            mHandler.post(() -> {
                photoModeBtn.setVisibility(View.GONE);
                videoModeBtn.setVisibility(View.GONE);
            });
        } else if (state.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)) {
            // Entering MODE_SHOW_UI hides the top bar and centre buttons. Entering MODE_HIDE_UI
            // shows the top bar again.
            mHandler.post(() -> {
                mTopbar.setVisibility(View.GONE);
                mCenterView.setVisibility(View.GONE);
            });
        } else if (state.isEntering(CameraModeSwitch.MODE_HIDE_UI_KEY)) {
            mHandler.post(() -> {
                mTopbar.setVisibility(View.VISIBLE);
            });
        } else if (state.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                && !CameraModeSwitch.isUseCase(state.getContext(), Constants.UseCase.CAMERA_INIT)) {
            // This branch is skipped during camera init. Passing -1 makes updateModeSlider keep
            // the current bottom margin and only recompute the horizontal offset for the new mode.
            mHandler.post(() -> {
                mTopbar.setVisibility(View.GONE);
                updateModeSlider(-1);
            });
        } else if (state.isEntering(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                && !CameraModeSwitch.isUseCase(state.getContext(), Constants.UseCase.CAMERA_INIT)) {
            mHandler.post(() -> {
                updateModeSlider(-1);
            });
        } else if (state.isEntering(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                || state.isEntering(VideoStates.VIDEO_RESUMING_KEY)) {
            mHandler.post(() -> {
                // While recording, the left and right buttons describe pause and capture. Entering
                // VIDEO_STOP_CAPTURE restores the camera switch and thumbnail descriptions.
                mLeftView.setContentDescription(CameraApp.getInstance().getResources().getString(R.string.talkback_video_pause));
                mRightView.setContentDescription(CameraApp.getInstance().getResources().getString(R.string.talkback_video_capture));
            });
        } else if (state.isEntering(VideoStates.VIDEO_STOP_CAPTURE_KEY)) {
            mHandler.post(() -> {
                mLeftView.setContentDescription(CameraApp.getInstance().getResources().getString(R.string.talkback_camera_switch));
                mRightView.setContentDescription(CameraApp.getInstance().getResources().getString(R.string.talkback_thumbnail));
            });
        } else if (state.isEntering(TopBarStates.TOP_BAR_IDLE_KEY)) {
            mHandler.post(() -> {
                // The dropdown layer is shown only while the top bar is idle.
                mTopbarItem.setVisibility(View.VISIBLE);
            });
        } else if (state.isExiting(TopBarStates.TOP_BAR_IDLE_KEY)) {
            mHandler.post(() -> {
                mTopbarItem.setVisibility(View.GONE);
            });
        } else if (state.isEntering(SingleShotStates.SS_REVIEW_KEY)) {
            mHandler.post(() -> {
                mCenterView.setVisibility(View.GONE);
                mAcceptView.setVisibility(View.VISIBLE);
                mDeleteView.setVisibility(View.VISIBLE);

                // In photo review, the print button appears only when isPrint() holds.
                if (isPrint()){
                    mPrintView.setVisibility(View.VISIBLE);
                }
            });
        } else if (state.isEntering(VideoStates.VIDEO_REVIEW_KEY)) {
            mHandler.post(() -> {
                mCenterView.setVisibility(View.GONE);
                mAcceptView.setVisibility(View.VISIBLE);
                mDeleteView.setVisibility(View.VISIBLE);
                mPlayView.setVisibility(View.VISIBLE);
            });
        } else if (state.isExiting(SingleShotStates.SS_REVIEW_KEY)
                || state.isExiting(VideoStates.VIDEO_REVIEW_KEY)) {
            // Leaving either review state hides all four review buttons, including ones that
            // review never showed.
            mHandler.post(() -> {
                mDeleteView.setVisibility(View.GONE);
                mAcceptView.setVisibility(View.GONE);
                mPrintView.setVisibility(View.GONE);
                mPlayView.setVisibility(View.GONE);
            });
        }
    }

    private boolean googleLensAllowed(int primaryMode){
        // The lens is allowed only on the back camera, when isCurrentMode(5) is false, and when
        // the primary mode is a middle page mode. Photo service mode must also be off and the
        // GOOGLE_LENS setting true.
        boolean isModeAllowed = SettingsHelper.isCurrentMode(5);
        boolean isGoogleLensLocationAllowed = SettingsHelper.isCurrentBackCamera() && !isModeAllowed && SettingsHelper.isMiddlePageMode(primaryMode);
        return isGoogleLensLocationAllowed && !SettingsHelper.isPhotoServiceMode()
                && SettingsManager.get(SettingsManager.GOOGLE_LENS).getValue();
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object object) {
        // All three layout messages are deferred to mHandler, so the views are changed on its
        // looper in arrival order, whatever thread calls onUpdate.
        if (type == Notifier.TYPE.TOPBAR_LAYOUT) {
            mHandler.post(() -> {
                updateTopbar(object);
            });
        } else if (type == Notifier.TYPE.TOPBAR_DROPDOWN_LAYOUT) {
            mHandler.post(() -> {
                updateTopbarDetail(object);
            });
        } else if (type == Notifier.TYPE.REVIEW_LAYOUT) {
            mHandler.post(() -> {
                updateReview(object);
            });
        }
    }

    private void updateReview(Object object) {
        // LAYOUT_X carries four (x, bottom) pairs, for delete, accept, play and print in that
        // order, so the array needs at least 8 entries. Each margin is pulled back by the 30dp
        // button size. At density 3, size is 90, and an x of 540 gives a left margin of 450.
        int[] reviews = ((Bundle)object).getIntArray("LAYOUT_X");
        int size = (int)(REVIEW_BUTTON_SIZE * CameraApp.getInstance().getResources().getDisplayMetrics().density);

        RelativeLayout.LayoutParams delParams = (RelativeLayout.LayoutParams) mDeleteView.getLayoutParams();
        delParams.setMargins((reviews[0] - size), 0, 0,reviews[1] - size);
        mDeleteView.setLayoutParams(delParams);

        RelativeLayout.LayoutParams accParams = (RelativeLayout.LayoutParams) mAcceptView.getLayoutParams();
        accParams.setMargins((reviews[2] - size), 0, 0,reviews[3] - size);
        mAcceptView.setLayoutParams(accParams);

        RelativeLayout.LayoutParams playParams = (RelativeLayout.LayoutParams) mPlayView.getLayoutParams();
        playParams.setMargins((reviews[4] - size), 0, 0, reviews[5] - size);
        mPlayView.setLayoutParams(playParams);

        RelativeLayout.LayoutParams printParams = (RelativeLayout.LayoutParams) mPrintView.getLayoutParams();
        printParams.setMargins((reviews[6] - size), 0, 0, reviews[7] - size);
        mPrintView.setLayoutParams(printParams);
    }

    private void updateTopbar(Object object) {

        if (Util.DEBUG) Log.d(TAG, "updateTopbar");

        Bundle info = (Bundle)object;
        // The length of xs decides how many of the six buttons are shown. Entries past six are
        // ignored, and stitles must have at least as many entries as the buttons that get used.
        int[] xs = info.getIntArray("LAYOUT_X");
        int wid = info.getInt("LAYOUT_WIDTH");
        int hei = info.getInt("LAYOUT_HEIGHT");
        String[] stitles = info.getStringArray("LAYOUT_TEXT");

        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) mTopbar.getLayoutParams();
        // The top bar height is fixed at 48 scaled by LayoutManager density, not taken from the
        // Bundle.
        topParams.height = (int)(48 * LayoutManager.getDensity());
        mTopbar.setLayoutParams(topParams);

        for (int i = 0; i < mTopbars.size(); i++) {
            android.widget.Button item = mTopbars.get(i);
            if (i < xs.length) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) item.getLayoutParams();
                layoutParams.setMargins(xs[i], 0, 0, 0);
                layoutParams.width = wid;
                layoutParams.height = hei;
                item.setLayoutParams(layoutParams);
                item.setContentDescription(stitles[i]);
                item.setVisibility(View.VISIBLE);
            } else {
                item.setVisibility(View.GONE);
            }
        }

        // The bar is made visible after every button is placed, including when xs is empty and all
        // buttons are hidden.
        mTopbar.setVisibility(View.VISIBLE);
    }

    private void updateTopbarDetail(Object object) {

        if (Util.DEBUG) Log.d(TAG, "updateTopbarDetail");

        Bundle info = (Bundle) object;
        int x = info.getInt("LAYOUT_X");
        int wid = info.getInt("LAYOUT_WIDTH");
        int hei = info.getInt("LAYOUT_HEIGHT");
        int direction = info.getInt("DIRECTION");
        String[] stitles = info.getStringArray("LAYOUT_TEXT");

        // A null or empty title list leaves the dropdown exactly as it was, including its
        // position.
        if (stitles == null || stitles.length <= 0){
            return;
        }

        RelativeLayout.LayoutParams topTempParams = (RelativeLayout.LayoutParams) mTopbarItem.getLayoutParams();
        topTempParams.width = wid;

        mTopbarItem.setX(x);
        mTopbarItem.setLayoutParams(topTempParams);
        float oriHeight = 0;

        for (int i = 0; i < mTopbarItems.size(); i++) {
            android.widget.Button item = mTopbarItems.get(i);

            if (i < stitles.length) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) item.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                layoutParams.width = wid;
                layoutParams.height = hei;
                // oriHeight sums the heights of the visible items, giving the unrotated height of
                // the dropdown column.
                oriHeight += hei;
                item.setLayoutParams(layoutParams);
                item.setContentDescription(stitles[i]);
                item.setVisibility(View.VISIBLE);
                item.invalidate();
            } else {
                item.setVisibility(View.GONE);
            }
        }
        // The container is rotated about its default centre pivot. At 90 or 270 degrees its visual
        // extents swap, so shifting Y down by half of (width - height) puts the visual top at the
        // top bar's bottom. With a width of 300 and two items of 100, Y is bottom + 50.
        float tempAddCount = wid - oriHeight;
        mTopbarItem.setRotation(-direction);

        if (direction == 0 || direction == 180) {
            mTopbarItem.setY(mTopbar.getBottom());
        } else {
            mTopbarItem.setY(mTopbar.getBottom() + tempAddCount / 2 );
        }
    }

    /**
     * The photo button's left margin is half the screen width less 20dp, and a further 48 (scaled
     * by LayoutManager density) in video mode outside service mode. At 1080 px wide and density 3
     * this gives 480, or 336 in video mode.
     */
    private void updateModeSlider(int y) {

        if (Util.DEBUG) Log.d(TAG, "updateModeSlider");

        int currentMode = SettingsHelper.getCurrentMode();
        DisplayMetrics metrics = CameraApp.getInstance().getResources().getDisplayMetrics();
        float density = metrics.density;
        RelativeLayout.LayoutParams tempParams = (RelativeLayout.LayoutParams) photoModeBtn.getLayoutParams();

        // Callers pass -1 to mean "keep the current bottom margin"; any y of zero or below is
        // treated the same way.
        if (y <= 0) {
            y = tempParams.bottomMargin;
        }

        int curAddMargin = 0;
        //current mode is MODE_VIDEO outside service mode, need addMargin
        boolean needAddMargin = currentMode == SettingsManager.MODE_VIDEO
                && !SettingsHelper.isServiceMode();
        if(needAddMargin) {
            curAddMargin = (int) (48 * LayoutManager.getDensity());
        }

        tempParams.setMargins((metrics.widthPixels / 2 - (int) (MARGIN_SLIDER_BTN * density)) - curAddMargin, 0, 0, y);
        photoModeBtn.setLayoutParams(tempParams);
        photoModeBtn.invalidate();

        // videoModeBtn's params get the same bottom margin and no horizontal margin.
        tempParams = (RelativeLayout.LayoutParams) videoModeBtn.getLayoutParams();
        tempParams.setMargins(0, 0, 0 ,y);
    }

    private boolean isPrint() {
        // Print is offered only outside service mode, with the insta-print mod attached, and when
        // LaunchPrinterTask reports that it can handle printing.
        return !SettingsHelper.isServiceMode()
                && ModHelper.isInstaPrintAttached()
                && LaunchPrinterTask.canHandlePrintOpt(CameraApp.getInstance().getApplicationContext());
    }
}
