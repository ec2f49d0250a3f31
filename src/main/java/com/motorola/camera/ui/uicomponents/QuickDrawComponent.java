/*
 * Shows the quick-capture settings screen: an on/off toggle plus a radio group choosing the camera
 * facing for quick capture, each written straight to SettingsManager. The layout is inflated from
 * a view stub for the quick-draw facing state. On entering that state, stateChanged posts a
 * runnable that shows the screen and calls initQuickDrawSetting to load QUICK_DRAW and
 * QUICK_CAPTURE_CAMERA_FACING into the controls. The listener methods write changes back to the
 * same settings. The header back button hides the view and dispatches a close trigger, and rotate
 * shifts margins and a notch spacer for the current orientation.
 */
package com.motorola.camera.ui.uicomponents;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.ArraySet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.RotateLayout;
import com.motorola.camera2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class QuickDrawComponent extends AbstractComponent
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener{

    /**
     * Text colors for the facing radio buttons, read once from resources when the class loads: the
     * first while quick draw is on, the second while it is off.
     */
    public static final int TITLE_TEXT_COLOR = CameraApp.sInstance.getColor(
            R.color.normal_list_item_color);
    public static final int DISABLED_TEXT_COLOR= CameraApp.sInstance.getColor(
            R.color.disabled_list_color);

    /**
     * No-argument Handler, bound to the looper of the constructing thread; all show and hide work
     * is posted here.
     */
    public Handler mHandler = new Handler();

    /**
     * States in which the view stub is inflated: only the facing-setting open state, returned by
     * viewStubInflationStates.
     */
    @SuppressWarnings("checkStyle:staticVariableName")
    public static final List<StateKey> sInflationStates;

    public TextView mToggleStatusText;
    public ScrollView mScrollView;
    public View mHeader;

    /**
     * Spacer sized to the top-bar margin and shown only in orientation 0 on notch screens; see
     * rotate.
     */
    public FrameLayout mNotchLayout;

    static {
        List<StateKey> stateKeys = new ArrayList<>();
        stateKeys.add(SettingsStates.QUICK_DRAW_CAMERA_FACING_SETTING_OPEN_KEY);
        sInflationStates = Collections.unmodifiableList(stateKeys);
    }

    public CompoundButton mToggleQuickDraw;

    public ImageView mPreviewImage;
    public RadioGroup mRadioGroup;


    public QuickDrawComponent(View viewStubParentView, EventListener eventHandler) {
        super(viewStubParentView, eventHandler);
    }

    @Override
    public Collection<StateKey> getStatesToListenFor() {
        Set<StateKey> states = new ArraySet<>();
        states.addAll(Arrays.asList(SettingsStates.QUICK_DRAW_CAMERA_FACING_SETTING_OPEN_KEY));
        states.addAll(Arrays.asList(Main.CLOSE_KEY));

        return Collections.unmodifiableCollection(states);
    }

    @Override
    public void inflateViewStub(){
        // If not yet created, inflate the region views
        mParentView = mViewStub.inflate();
        // The stub is consumed; mParentView now holds the inflated layout used by rotate,
        // stateChanged and the header back runnable.
        mViewStub = null;

        Activity activity = (Activity) mParentView.getContext();

        View root = mParentView.findViewById(R.id.camera_quick_draw_root_layout);

        if(CameraApp.sInstance.isRtlLayout()) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        // The whole on/off row is clickable, and onClick flips the toggle, which in turn runs
        // onCheckedChanged.
        root.findViewById(R.id.quick_draw_on_off).setOnClickListener(this);

        mHeader = root.findViewById(R.id.quick_draw_header);
        mHeader.findViewById(R.id.header_back).setOnClickListener(this);

        TextView title = mHeader.findViewById(R.id.header_title);
        title.setText(R.string.main_setting_quick_launch);

        mToggleQuickDraw = root.findViewById(R.id.toggleQuickDraw);
        mRadioGroup = (RadioGroup) root.findViewById(R.id.cam_facing_radio_btns);
        View camFacingAuto = root.findViewById(R.id.cam_facing_auto_btn);
        View camFacingFront = root.findViewById(R.id.cam_facing_front_btn);
        View camFacingRear = root.findViewById(R.id.cam_facing_rear_btn);
        // The auto button is only hidden, not removed, so it stays a child of the radio group and
        // is still enabled and styled with the others.
        if(!SettingsHelper.isQuickDrawCamAutoSupported()) {
            camFacingAuto.setVisibility(View.GONE);
        }

        // Tags hold the camera facing values stored in the setting
        camFacingAuto.setTag(Integer.valueOf(2));
        // Tag values match the cases in initQuickDrawSetting: 0 front, 1 rear, 2 auto.
        camFacingFront.setTag(Integer.valueOf(0));
        camFacingRear.setTag(Integer.valueOf(1));

        mPreviewImage = root.findViewById(R.id.quickDrawPrev);
        mToggleStatusText = root.findViewById(R.id.drawOnOff);
        mScrollView = root.findViewById(R.id.quick_draw_main_view);
        mNotchLayout = root.findViewById(R.id.notch_space);
        mToggleQuickDraw.setOnCheckedChangeListener(this);
        mRadioGroup.setOnCheckedChangeListener(this);

        // Applies the orientation that rotate recorded before the stub was inflated.
        rotate(mOrientation);
    }


    /**
     * Loads both settings into the controls each time the screen opens; the listener calls it
     * triggers write the same values back to SettingsManager.
     */
    public final void initQuickDrawSetting(){
        boolean isQuickDrawEnabled = (Boolean)SettingsManager.get(SettingsManager.QUICK_DRAW)
                .mValue;

        // setChecked calls onCheckedChanged only when the checked state actually changes. When it
        // would not, the listener is called directly, so radio styling is always refreshed and the
        // same value is written back to QUICK_DRAW.
        if (mToggleQuickDraw.isChecked() == isQuickDrawEnabled) {
            onCheckedChanged(mToggleQuickDraw, isQuickDrawEnabled);
        } else {
            mToggleQuickDraw.setChecked(isQuickDrawEnabled);
        }
        setQuickDrawStatusText(isQuickDrawEnabled);

        // -1 marks a stored facing outside 0 to 2, in which case the radio group keeps its current
        // selection. For example, a stored value of 1 selects the rear button.
        int rdBtnId = -1;
        switch((Integer)SettingsManager.get(SettingsManager.QUICK_CAPTURE_CAMERA_FACING)
                .mValue) {
            case 0:
                rdBtnId = R.id.cam_facing_front_btn;
                break;
            case 1:
                rdBtnId = R.id.cam_facing_rear_btn;
                break;
            case 2:
                rdBtnId = R.id.cam_facing_auto_btn;
                break;
        }
        if(rdBtnId != -1) {
            // check fires onCheckedChanged(RadioGroup, int) when the selection changes, which
            // stores the button's tag back into QUICK_CAPTURE_CAMERA_FACING.
            mRadioGroup.check(rdBtnId);
        }

        //Set preview image
        Drawable previewAnim = CameraApp.sInstance.getDrawable(
                R.drawable.quickdraw_preview_anim);
        mPreviewImage.setImageDrawable(previewAnim);
        // The animation starts only if the drawable resource is an AnimationDrawable; any other
        // drawable is shown as a still image.
        if(previewAnim instanceof AnimationDrawable) {
            ((AnimationDrawable) previewAnim).start();
        }
    }

    /**
     * Reads the checked button's Integer tag and stores it as the facing; for example, checking
     * the front button stores 0. The checked id must belong to a tagged child of the group.
     */
    @Override
    public void onCheckedChanged(RadioGroup accRadioGroup, int checkedRadioId) {
        RadioGroup radioGroup = accRadioGroup;
        Integer cameraFacing = (Integer) radioGroup.findViewById(checkedRadioId).getTag();
        SettingsManager.set(SettingsManager.QUICK_CAPTURE_CAMERA_FACING, Integer.valueOf(cameraFacing.intValue()));
    }

    @Override
    public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
        // Only the quick-draw toggle is handled; the status text, the radio buttons and QUICK_DRAW
        // all follow isChecked.
        if (toggle.getId() == R.id.toggleQuickDraw) {
            setQuickDrawStatusText(isChecked);
            int radioBtnTextColor;
            float alpha;
            if(isChecked) {
                radioBtnTextColor = TITLE_TEXT_COLOR;
                alpha = 1.0f;
            } else {
                radioBtnTextColor = DISABLED_TEXT_COLOR;
                alpha = 0.3f;
            }
            // Every child of the radio group is cast to CompoundButton, so the group must hold
            // only such buttons. Off disables them with alpha 0.3 and the disabled color; on
            // enables them with alpha 1 and the title color.
            for(int index=0; index<mRadioGroup.getChildCount(); index++) {
                CompoundButton curRadioBtn = (CompoundButton)mRadioGroup.getChildAt(index);
                curRadioBtn.setEnabled(isChecked);
                curRadioBtn.setAlpha(alpha);
                curRadioBtn.setTextColor(radioBtnTextColor);
            }
            SettingsManager.set(SettingsManager.QUICK_DRAW, isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The hide is posted to the handler rather than done inline, and the close trigger is
            // dispatched right after it is posted.
            case R.id.header_back:{
                final Runnable exitRunnable = () -> {
                    View root = mParentView.findViewById(R.id.camera_quick_draw_root_layout);
                    root.setVisibility(View.INVISIBLE);
                };
                mHandler.post(exitRunnable);
                //Dispatch finish event
                Trigger trigger =
                        new Trigger(Trigger.Event.QUICK_DRAW_CAMERA_FACING_SETTING_CLOSED_FINISHED);
                mEventHandler.dispatchEvent(trigger);
                break;
            }
            case R.id.quick_draw_on_off: {
                // Flipping the toggle here triggers onCheckedChanged(CompoundButton, boolean),
                // which updates the text, the radio styling and QUICK_DRAW.
                mToggleQuickDraw.setChecked(!mToggleQuickDraw.isChecked());
                break;
            }
        }
    }

    @Override
    public void rotate(int orientation) {
        mOrientation = orientation;
        if(!isViewStubInflated()) {
            return;
        }

        RelativeLayout.LayoutParams scrollViewLayoutParams =
                (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();

        RelativeLayout.LayoutParams headerLayoutParams =
                (RelativeLayout.LayoutParams) mHeader.getLayoutParams();

        // The header side margin comes from the waterfall display dimension; the top-bar margin is
        // used only on notch screens and is 0 elsewhere.
        int headerMargin = CameraApp.sInstance.getWaterfallDisplayDimensionX();
        int topBarMarginPx;

        if(mEventHandler.isNotchScreen()) {
            topBarMarginPx = (int) (LayoutManager.getTopBarMarginHeight() * LayoutManager.mSurfaceDensity);
        } else {
            topBarMarginPx = 0;
        }

        // Orientation picks which edge gets the top-bar margin: bottom for 180, left for 270,
        // right for 90, and none for 0 or any other value. For example, on a notch screen at 270
        // with a 60 px margin and a 20 px waterfall, the scroll view gets left margin 60 and
        // bottom padding 20, and the header gets left margin 60 and top margin 20.
        if (orientation == 180) {
            mScrollView.setPadding(0, 0, 0, 0);
            scrollViewLayoutParams.setMargins(0, 0, 0, topBarMarginPx);
            headerLayoutParams.setMargins(headerMargin, 0, headerMargin, 0);
        } else if (orientation == 270) {
            mScrollView.setPadding(0, 0, 0, headerMargin);
            scrollViewLayoutParams.setMargins(topBarMarginPx, 0, 0, 0);
            headerLayoutParams.setMargins(topBarMarginPx, headerMargin, 0, 0);
        } else if (orientation == 90) {
            mScrollView.setPadding(0, 0, 0, headerMargin);
            scrollViewLayoutParams.setMargins(0, 0, topBarMarginPx , 0);
            headerLayoutParams.setMargins(0, headerMargin, topBarMarginPx , 0);
        } else {
            mScrollView.setPadding(0, 0, 0, 0);
            scrollViewLayoutParams.setMargins(0, 0, 0, 0);
            headerLayoutParams.setMargins(headerMargin , 0, headerMargin , 0);
        }
        // The layout params are set back so the margin changes take effect.
        mScrollView.setLayoutParams(scrollViewLayoutParams);
        mHeader.setLayoutParams(headerLayoutParams);

        // The notch spacer is shown only at orientation 0 on notch screens, with a height equal to
        // topBarMarginPx.
        if (orientation == 0) {
            if (mEventHandler.isNotchScreen()) {
                mNotchLayout.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = mNotchLayout.getLayoutParams();
                params.height = topBarMarginPx;
                mNotchLayout.setLayoutParams(params);
            } else {
                mNotchLayout.setVisibility(View.GONE);
            }
        } else {
            mNotchLayout.setVisibility(View.GONE);
        }

        // Update rotation degree for root
        ((RotateLayout)mParentView).setOrientation(orientation);

        // Trigger a requestLayout on the root view of the component
        mParentView.requestLayout();
    }

    /**
     * Picks the on or off string from the application resources for the status text view.
     */
    public final void setQuickDrawStatusText(boolean isQuickDrawEnabled) {
        Context ctx = CameraApp.sInstance;
        Resources res = ctx.getResources();
        String text = isQuickDrawEnabled ? res.getString(R.string.main_setting_quick_capture_on)
                : res.getString(R.string.main_setting_quick_capture_off);
        mToggleStatusText.setText(text);
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        super.stateChanged(change);
        // On entering, the parent is made non-clickable if already inflated. A posted runnable
        // then shows the root, brings it to the front and reloads the settings through
        // initQuickDrawSetting.
        if (change.isEntering(SettingsStates.QUICK_DRAW_CAMERA_FACING_SETTING_OPEN_KEY)) {
            if(mParentView != null) {
                mParentView.setClickable(false);
            }
            Runnable r = () -> {
                View root = mParentView.findViewById(R.id.camera_quick_draw_root_layout);
                root.setVisibility(View.VISIBLE);
                //Move the component to the top
                mParentView.bringToFront();
                root.invalidate();
                initQuickDrawSetting();
            };
            mHandler.post(r);
        } else if (change.isExiting(SettingsStates.QUICK_DRAW_CAMERA_FACING_SETTING_OPEN_KEY)) {
            // On exiting, only visibility changes; the controls keep their last values until the
            // next initQuickDrawSetting.
            Runnable r = () -> {
                View root = mParentView.findViewById(R.id.camera_quick_draw_root_layout);
                root.setVisibility(View.INVISIBLE);
            };
            mHandler.post(r);
        }
    }

    @Override
    public List<StateKey> viewStubInflationStates() {
        return QuickDrawComponent.sInflationStates;
    }
}
