/*
 * Runs the camera's watermark settings screen and renders its preview images. When the view stub
 * is inflated, it reads the stored signature and clips it to a 30-unit budget. It binds a
 * signature text field and two toggles, one for the signature and one for the timestamp, which
 * feed a shared WatermarkGenerator singleton and the watermark preferences file. Each change
 * redraws preview bitmaps into a pager of at most two pages. Entering the idle editor state
 * applies window flags, reloads the generator templates and attaches listeners, all through posted
 * runnables. Leaving that state, or pressing back, saves the settings, tears the screen down on
 * the handler, recycles the generator bitmaps and restores the window flags.
 */
package com.motorola.camera.ui.uicomponents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.ArraySet;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.WaterMarkEditorStates;
import com.motorola.camera.service.WatermarkEditorService;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.RotateLayout;
import com.motorola.camera2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Camera UI component for the watermark editor; it listens to checkbox toggles and to clicks on
 * the back button and the two setting rows.
 */
public class WaterMarkEditor extends AbstractComponent implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
	
    public static final String TAG = WaterMarkEditor.class.getSimpleName();
    
    /**
     * Budget for the signature, counted in getCharLength units: ideographs cost 2 and other code
     * points cost their UTF-16 length. So "abc" costs 3, and the budget allows 30 Latin letters
     * but only 15 ideographs.
     */
    private static final int SIGNATURE_TEXT_COUNT_LIMITATION = 30;
	
	/**
	 * Read from application resources when the class is initialised, so CameraApp.sInstance must
	 * already be set by the time WaterMarkEditor is first touched.
	 */
	public static final float AREA_RATIO = CameraApp.sInstance.getResources()
    		.getDimension(R.dimen.watermark_area_width)
    		/ CameraApp.sInstance.getResources()
    		.getDimension(R.dimen.watermark_area_height);
    
    /** Watermark width over its height: a watermark drawn h pixels high is h * SCALE_WIDTH wide. */
    public static final float SCALE_WIDTH = AREA_RATIO;

    /**
     * Logo height as a fraction of the watermark area height; multiply it by a target area height
     * to get the logo height at that size.
     */
    public static final float SCALE_LOGO = CameraApp.sInstance.getResources()
    		.getDimension(R.dimen.watermark_logo_height)
    		/ CameraApp.sInstance.getResources()
    		.getDimension(R.dimen.watermark_area_height);
    
    /**
     * Divider line height as a fraction of the watermark area height.
     */
    public static final float SCALE_LINE = CameraApp.sInstance.getResources()
    		.getDimension(R.dimen.watermark_line_height)
    		/ CameraApp.sInstance.getResources()
    		.getDimension(R.dimen.watermark_area_height);
    
    /**
     * Text size over area height, multiplied by applyDimension(SP,1)/applyDimension(DIP,1), which
     * is the display's scaledDensity over its density. For example, with a 12px text size, a 60px
     * area and equal densities, the ratio is 12/60 = 0.2.
     */
    public static final float SCALE_SHOT_ON = CameraApp.sInstance.getResources()
    		.getDimension(R.dimen.watermark_shot_on_text_size)
    		* TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
					 CameraApp.sInstance.getResources().getDisplayMetrics())
			/ TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
					 CameraApp.sInstance.getResources().getDisplayMetrics())
    		/forDrawPreCalc();
    
    /**
     * Same construction as SCALE_SHOT_ON, but for the size of the signature line's text.
     */
    public static final float SCALE_SHOT_BY = CameraApp.sInstance.getResources()
    		.getDimension(R.dimen.watermark_by_text_size)
    		* TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
					 CameraApp.sInstance.getResources().getDisplayMetrics())
			/ TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
					 CameraApp.sInstance.getResources().getDisplayMetrics())
    		/forDrawPreCalc();
    
    /**
     * Horizontal timestamp margin as a fraction of the area height.
     */
    public static final float SCALE_TS_X = CameraApp.sInstance.getResources()
    		.getDimension(R.dimen.watermark_ts_margin_x)
    		/ CameraApp.sInstance.getResources()
    		.getDimension(R.dimen.watermark_area_height);
    
    /**
     * Vertical timestamp margin as a fraction of the area height.
     */
    public static final float SCALE_TS_Y = CameraApp.sInstance.getResources()
    		.getDimension(R.dimen.watermark_ts_margin_y)
    		/ CameraApp.sInstance.getResources()
    		.getDimension(R.dimen.watermark_area_height);
    /**
     * Timestamp text size ratio, built the same way as SCALE_SHOT_ON.
     */
    public static final float SCALE_TS_TEXT = CameraApp.sInstance.getResources()
    		.getDimension(R.dimen.watermark_ts_text_size)
    		* TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
					 CameraApp.sInstance.getResources().getDisplayMetrics())
			/ TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
					 CameraApp.sInstance.getResources().getDisplayMetrics())
    		/forDrawPreCalc();

    /**
     * Area height in pixels; it is the shared divisor of the three text-size ratios above.
     */
    private static float forDrawPreCalc() {
		return CameraApp.sInstance.getResources().getDimension(R.dimen.watermark_area_height);
	}

	/**
	 * The view stub is inflated for the idle watermark editor state; the anonymous list subclass
	 * is wrapped so callers cannot change it.
	 */
	public static final List<StateKey> sInflationStates =
            Collections.unmodifiableList(new ArrayList<StateKey>() { {
                add(WaterMarkEditorStates.WATER_MARK_IDLE_KEY);
            }});
    
    /**
     * System UI visibility saved by changeFlags; restoreFlags treats 0 as nothing saved and skips
     * reapplying it.
     */
    public int mUiOptionsOrig = 0;
    /**
     * The callback swallows plain messages. This handler is used only through post(Runnable),
     * whose runnables still run, so it defers UI work to the looper of the thread that built this
     * component.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	return true;
        }
    });
	/**
	 * Set from the app's layout direction in inflateViewStub; it picks the RTL format string for
	 * the counter text.
	 */
	public boolean mIsRtl = false;
	/**
	 * Created in inflateViewStub and filled with per-camera picture-size items; saveWatermark adds
	 * the signature state and sends it to the service.
	 */
	public WatermarkEditorService.WatermarkCache mWatermarkCache;

	public WaterMarkEditor(View ui, EventListener eventHandler) {
        super(ui, eventHandler);
    }
    
    public ViewGroup mRootView;
    public FrameLayout mNotchLayout;
    public ViewGroup mMainView;
    public ViewGroup mHeaderLL;
    public EditText mEtSignature;
    public ToggleButton mSignatureOnOff;
    public ToggleButton mTimestampOnOff;
    public View mPagerInd;
    public TextView mTvCount;
    public TextView mTvSign;
    /**
     * Hint color captured at inflation so updatePreview can restore it after dimming the hint
     * while the signature is off.
     */
    public int mEtHintColor;
    
    public ViewPager mViewPager;
    public WatermarkPagerAdapter mPagerAdapter;
    /**
     * Added to the pager when the idle state is entered and removed on exit or back, so the
     * indicator only reacts while the editor is shown.
     */
    public ViewPager.OnPageChangeListener mPageChangeListener;
    /**
     * Attached to the signature field only while in the idle state; the watcher also detaches and
     * reattaches itself around its own setText calls.
     */
    public SignatureTextWatcher mTextWatcher;

    @Override
    public List<StateKey> viewStubInflationStates() {
        return sInflationStates;
    }

    @Override
    public void inflateViewStub() {
        // Inflation happens once; dropping the stub reference marks the component as inflated for
        // rotate().
        mParentView = mViewStub.inflate();
        mViewStub = null;
        
        // Builds the template bitmaps that createPreviewBitmaps copies from; the state-entry
        // runnable calls this again, because release() recycles them on exit.
        WatermarkGenerator.getInstance().preload();

        SharedPreferences pref = getWatermarkPref();
        
        boolean isSignatureChecked;
        boolean isTimestampChecked;
        
        // The stored signature is re-clipped to the budget before display, so text saved under
        // other rules cannot exceed it here.
        String originalWatermark = pref.getString("pref_key_signature", "");
        String watermarkToDisplay = "";
        
        if (!TextUtils.isEmpty(originalWatermark)) {

            boolean atMaxLength = false;
            boolean shouldDiscard = false;
            int currentCount = 0;

            // Walks code points, not chars, so a surrogate pair is never split. It stops at the
            // first code point that is invalid or would overflow the remaining budget, and keeps
            // the prefix accepted so far. For example, with 29 units used and an ideograph next
            // (cost 2), 2 > 30 - 29, so the 29-unit prefix is kept.
            for (int i = 0; i < originalWatermark.length();) {
                
                int codepoint = originalWatermark.codePointAt(i);
                                
                if (Character.isValidCodePoint(codepoint)) {
                    int count = getCharLength(codepoint);

                    if (count > (SIGNATURE_TEXT_COUNT_LIMITATION - currentCount)) {
                        shouldDiscard = true;
                    } else {
                        // Advancing by charCount keeps i on a code point boundary, so the
                        // substring end never falls inside a surrogate pair.
                        i += Character.charCount(codepoint);
                        watermarkToDisplay = originalWatermark.substring(0, i);
                        currentCount += count;
                        // Reaching exactly 30 ends the loop, because nothing more can fit.
                        if (currentCount >= SIGNATURE_TEXT_COUNT_LIMITATION) {
                            atMaxLength = true;
                        }
                    }

                } else {
                    shouldDiscard = true;
                }

                if (shouldDiscard || atMaxLength) {
                   break;
                }
            }
        }

        // Only the clipped text reaches the generator; the preference keeps its stored value until
        // the next edit rewrites it.
        WatermarkGenerator.getInstance().setSignText(watermarkToDisplay);
        isSignatureChecked = WatermarkEditorService.isSignatureChecked();
        isTimestampChecked = WatermarkEditorService.isTimestampChecked();
        
        mIsRtl = CameraApp.sInstance.isRtlLayout();

        mRootView = (ViewGroup) mParentView.findViewById(R.id.watermark_root_layout);
        // Forced to RTL explicitly when the app layout is RTL, so the whole screen mirrors.
        if (mIsRtl) {
            mRootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        mRootView.setVisibility(View.VISIBLE);
        mNotchLayout = (FrameLayout) mParentView.findViewById(R.id.notch_space);
        mMainView = (ViewGroup) mParentView.findViewById(R.id.main_ll);
        mHeaderLL = (ViewGroup) mParentView.findViewById(R.id.wm_header);
        ImageView mBackBtn = (ImageView) mParentView.findViewById(R.id.header_back);
        mBackBtn.setOnClickListener(this);
        
        TextView tvTitle = (TextView) mParentView.findViewById(R.id.header_title);
        tvTitle.setText(R.string.main_setting_water_mark);
        mPagerInd = mParentView.findViewById(R.id.pager_ind);

        mTvSign = (TextView) mParentView.findViewById(R.id.sign_tv);
        mTvCount = (TextView) mParentView.findViewById(R.id.sign_count);        
        String format = mParentView.getContext().getString(mIsRtl ?
                R.string.watermark_input_limit_rtl : R.string.watermark_input_limit);
        // The format string takes the used count and the limit, for example 12 and 30; empty text
        // shows 0 without walking it.
        mTvCount.setText(String.format(format, 
                TextUtils.isEmpty(watermarkToDisplay) ? 0 : getSignatureTextLength(watermarkToDisplay),
                SIGNATURE_TEXT_COUNT_LIMITATION));

        View deviceWatermarkRL = mParentView.findViewById(R.id.device_wm_rl);
        deviceWatermarkRL.setOnClickListener(this);
        
        View tsRL = mParentView.findViewById(R.id.ts_rl);
        tsRL.setOnClickListener(this);

        mEtSignature = (EditText) mParentView.findViewById(R.id.sign_et);
        // The field shows the clipped text with the cursor at its end, and it is editable only
        // while the signature toggle is on.
        mEtSignature.setText(watermarkToDisplay);
        mEtSignature.setSelection(mEtSignature.length());
        mEtSignature.setEnabled(isSignatureChecked);
        mEtSignature.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEtSignature.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // Saved before any disabling changes the hint color, so updatePreview can put it back
        // later.
        mEtHintColor = mEtSignature.getCurrentHintTextColor();
        
        // Created here but attached only on state entry, so filling the field above does not
        // trigger the watcher.
        mTextWatcher = new SignatureTextWatcher();

        mSignatureOnOff = (ToggleButton) mParentView.findViewById(R.id.device_wm_on_off);
        mTimestampOnOff = (ToggleButton) mParentView.findViewById(R.id.ts_on_off);
        
        // Listeners are set before setChecked, so a restored state that differs from the default
        // fires onCheckedChanged, which pushes the flags to the generator and preferences and
        // refreshes the preview.
        mSignatureOnOff.setOnCheckedChangeListener(this);
        mSignatureOnOff.setChecked(isSignatureChecked);
        mTimestampOnOff.setOnCheckedChangeListener(this);
        mTimestampOnOff.setChecked(isTimestampChecked);

        mViewPager = (ViewPager) mParentView.findViewById(R.id.preview_vp);
        mViewPager.setPageMargin(CameraApp.sInstance.getResources()
                .getDimensionPixelOffset(R.dimen.watermark_page_margin));
        // The preview has at most two pages, so a limit of 2 keeps both pages alive while swiping.
        mViewPager.setOffscreenPageLimit(2);
        mPagerAdapter = new WatermarkPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);

        View previewLL = (View) mParentView.findViewById(R.id.preview_ll);
        // Touches anywhere on the surrounding preview area are forwarded to the pager, so a swipe
        // outside the pager's own bounds still changes pages; the pager's result becomes the touch
        // result.
        previewLL.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mViewPager.dispatchTouchEvent(event);
                }
        });

        // Only page selection matters here: position 0 (the left page) lights the left indicator,
        // and any other position lights the right one.
        mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            	
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            	
            }
            @Override
            public void onPageSelected(int position) {
                ImageView leftItem = (ImageView) mParentView.findViewById(R.id.left_ind);
                ImageView rightItem = (ImageView) mParentView.findViewById(R.id.right_ind);
                if (position == 0) {
                    leftItem.setImageResource(R.drawable.watermark_page_active);
                    rightItem.setImageResource(R.drawable.watermark_page_inactive);
                } else {
                    leftItem.setImageResource(R.drawable.watermark_page_inactive);
                    rightItem.setImageResource(R.drawable.watermark_page_active);
                }
            }
        };
        // Applies the orientation that rotate() stored before inflation, now that the views it
        // lays out exist.
        rotate(mOrientation);
        // The constructor registers a global layout listener on the activity content, which keeps
        // the helper alive without a field here.
        SoftKeyboardHelper softKeyboardHelper = new SoftKeyboardHelper(
                (Activity) CameraApp.sInstance.mActivityWindow.getContext());
        mWatermarkCache = new WatermarkEditorService.WatermarkCache();

        // Copies of the service's front and rear picture sizes are stored as "WxH" string sets and
        // also turned into per-size watermark items in the cache.
        List<Size> frontSizes = new ArrayList<Size>(WatermarkEditorService.getCameraPictureSizes(false));
        List<Size> rearSizes = new ArrayList<Size>(WatermarkEditorService.getCameraPictureSizes(true));
        SharedPreferences.Editor editor = getWatermarkPref().edit();
        editor.putStringSet("supported_front_pic_sizes", getStringSetsFromSizes(frontSizes));
        editor.putStringSet("supported_rear_pic_sizes", getStringSetsFromSizes(rearSizes));
        editor.apply();
        
        WatermarkEditorService.cacheWatermarkItems(mWatermarkCache, "front", frontSizes);
        WatermarkEditorService.cacheWatermarkItems(mWatermarkCache, "rear", rearSizes);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the signature toggle has extra field styling; both toggles then fall through to the
        // shared generator and preference update below.
        switch (buttonView.getId()) {
            case R.id.device_wm_on_off:
                mEtSignature.setEnabled(isChecked);
                Resources resources = CameraApp.sInstance.getResources();
                int signatureActiveColor = resources.getColor(
                        R.color.watermark_signature_active, null);
                int signatureInactiveColor = resources.getColor(
                        R.color.watermark_signature_inactive, null);

                if (isChecked) {
                    mTvSign.setTextColor(signatureActiveColor);
                    mEtSignature.setTextColor(signatureActiveColor);
                    int color = resources.getColor(R.color.app_theme, null);
                    mTvCount.setTextColor(color);
                } else {
                    // The keyboard is dismissed when the signature is turned off, because the
                    // field becomes disabled at the same time.
                    Util.dismissKeyboard(mParentView);
                    mEtSignature.setTextColor(signatureInactiveColor);
                    mTvCount.setTextColor(signatureInactiveColor);
                    mTvSign.setTextColor(signatureInactiveColor);
                }
                mEtSignature.setSelection(mEtSignature.length());

                break;
        }

        // Generator flags mirror the two toggles, and mIsSignPresent is recomputed with the same
        // rule as setSignText, so the preview sees the new state right away.
        WatermarkGenerator.getInstance().mIsSignatureOn = mSignatureOnOff.isChecked();
        WatermarkGenerator.getInstance().mIsSignPresent = WatermarkGenerator.getInstance().mIsSignatureOn && !TextUtils.isEmpty(WatermarkGenerator.getInstance().mSignText);
        WatermarkGenerator.getInstance().mIsTimestampOn = mTimestampOnOff.isChecked();
        SharedPreferences.Editor editor = getWatermarkPref().edit();
        editor.putBoolean("pref_key_check_signature", mSignatureOnOff.isChecked());
        editor.putBoolean("pref_key_check_timestamp", mTimestampOnOff.isChecked());
        editor.apply();

        // The previews are redrawn after every toggle change, so the page count (one or two)
        // follows the signature switch.
        updatePreview();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
            	// Teardown is posted, so saveWatermark and the end trigger below run first, while
            	// the toggles and field still hold the user's values.
            	Util.dismissKeyboard(mParentView);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRootView.setVisibility(View.INVISIBLE);
                        mViewPager.removeAllViews();
                        mViewPager.removeOnPageChangeListener(mPageChangeListener);
                        mEtSignature.removeTextChangedListener(mTextWatcher);
                        mPagerAdapter.destroy();
                        WatermarkGenerator.getInstance().release();
                        restoreFlags();
                    }
                });
                
                // Saves synchronously before dispatching WATER_MARK_END_UI, so the service request
                // is issued before the state machine moves on.
                saveWatermark();
                mEventHandler.dispatchEvent(new Trigger(Trigger.Event.WATER_MARK_END_UI));
                break;
            case R.id.device_wm_rl:
                // Tapping a row flips its toggle, which then goes through onCheckedChanged just as
                // a direct toggle tap does.
                mSignatureOnOff.setChecked(!mSignatureOnOff.isChecked());
                break;
            case R.id.ts_rl:
                mTimestampOnOff.setChecked(!mTimestampOnOff.isChecked());
                break;
        }
    }

    /**
     * Makes the window fullscreen and immersive, with the keyboard resizing the layout for
     * editing. It saves the prior system UI visibility for restoreFlags. FLAG_NOT_FOCUSABLE is set
     * first and cleared last, so the window is focusable again once the flags are applied.
     */
    public final void changeFlags() {
        Window w = CameraApp.sInstance.mActivityWindow;
        View decor = w.getDecorView();
        w.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        mUiOptionsOrig = decor.getSystemUiVisibility();

        int curFlags = mUiOptionsOrig;

        // The saved flags are kept and the layout-stable, layout-fullscreen, fullscreen and
        // immersive-sticky bits are OR-ed on top.
        int newFlags = curFlags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        newFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        newFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decor.setSystemUiVisibility(newFlags);

        w.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // ADJUST_RESIZE makes the keyboard shrink the visible frame, which SoftKeyboardHelper then
        // reacts to; STATE_VISIBLE requests the keyboard when the window gains focus.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        		| WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
    
    /**
     * Undoes changeFlags: it re-adds the layout-no-limits and fullscreen window flags, restores
     * the saved system UI visibility if one was saved, and switches the keyboard back to pan mode
     * and hidden.
     */
    public final void restoreFlags() {
        Window w = CameraApp.sInstance.mActivityWindow;
        w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (mUiOptionsOrig != 0) {
            View decor = w.getDecorView();
            w.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            decor.setSystemUiVisibility(mUiOptionsOrig);
            w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        		| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Saves both toggles to SettingsManager and the preferences, records the current language tag,
     * and copies the signature state into the cache. The stored text is trimmed, so "  Ann "
     * becomes "Ann". The service is started only when at least one toggle is on.
     */
    public final void saveWatermark() {
        SettingsManager.set(SettingsManager.WATER_MARK, mSignatureOnOff.isChecked());
        SettingsManager.set(SettingsManager.WATERMARK_TIMESTAMP, mTimestampOnOff.isChecked());
        SharedPreferences pref = getWatermarkPref();
        SharedPreferences.Editor editor = pref.edit();
        String currentLang = WatermarkEditorService.getCurrentLanguageTag();
        editor.putString("pref_key_locale_language", currentLang);
        editor.putBoolean("pref_key_check_watermark", mSignatureOnOff.isChecked());
        editor.apply();
        
        mWatermarkCache.mIsSignatureEnabled = mSignatureOnOff.isChecked();
        mWatermarkCache.mSignatureText = mEtSignature.getText().toString().trim();
        if (mSignatureOnOff.isChecked() || mTimestampOnOff.isChecked()) {
            Context context = CameraApp.sInstance;
            Intent intent = new Intent(context, WatermarkEditorService.class);
            // The service receives the cache as a parcelable inside a bundle under the extra key;
            // the action string selects creation.
            intent.setAction("com.motorola.camera.service.action.CREATE");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.motorola.camera.service.extra.CACHE", mWatermarkCache);
            intent.putExtra("com.motorola.camera.service.extra.BUNDLE", bundle);
            context.startService(intent);
        }
    }

    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // The set holds the idle key and Main.CLOSE_KEY; events other than entering or exiting the
        // idle state only reach the superclass handler.
        Set<StateKey> set = new ArraySet<StateKey>();
        set.addAll(Arrays.asList(WaterMarkEditorStates.WATER_MARK_IDLE_KEY));
        set.addAll(Arrays.asList(Main.CLOSE_KEY));
        return Collections.unmodifiableCollection(set);
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        super.stateChanged(event);
        // On entry, everything that exit tears down is rebuilt: window flags, generator templates,
        // visibility, and both listeners. It runs in one posted runnable, so updatePreview sees
        // freshly loaded templates.
        if (event.isEntering(WaterMarkEditorStates.WATER_MARK_IDLE_KEY)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    changeFlags();
                    WatermarkGenerator.getInstance().preload();
                    mRootView.setVisibility(View.VISIBLE);
                    mParentView.bringToFront();
                    mRootView.invalidate();
                    mViewPager.addOnPageChangeListener(mPageChangeListener);
                    mEtSignature.addTextChangedListener(mTextWatcher);
                    updatePreview();
                }
            });
            
        } else if (event.isExiting(WaterMarkEditorStates.WATER_MARK_IDLE_KEY)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRootView.setVisibility(View.INVISIBLE);
                    mViewPager.removeAllViews();
                    mViewPager.removeOnPageChangeListener(mPageChangeListener);
                    mEtSignature.removeTextChangedListener(mTextWatcher);
                    mPagerAdapter.destroy();
                    WatermarkGenerator.getInstance().release();
                    restoreFlags();
                }
            });
            saveWatermark();
        }
    }

    /**
     * Signature off produces only the left page, with the indicator hidden and the hint dimmed.
     * Signature on produces both pages and restores the hint color. The new list reaches the
     * adapter through a posted runnable; an empty list, which happens when no template exists,
     * leaves the current pages in place.
     */
    public final void updatePreview() {
      	
    	List<Bitmap> bitmapList;
        
        if (!mSignatureOnOff.isChecked()) {
            bitmapList = WatermarkGenerator.getInstance().createPreviewBitmaps(true, false);
            mPagerInd.setVisibility(View.INVISIBLE);
            mEtSignature.setHintTextColor(CameraApp.sInstance
                    .getResources().getColor(R.color.watermark_signature_inactive, null));
        } else {
            mPagerInd.setVisibility(View.VISIBLE);
            mEtSignature.setHintTextColor(mEtHintColor);
            bitmapList = WatermarkGenerator.getInstance().createPreviewBitmaps(true, true);
        }

        if (!bitmapList.isEmpty()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPagerAdapter.setData(bitmapList);
                }
            });
        }
    }
    
    /**
     * Cuts text to at most widthLimit pixels in the paint's text size, ending it with an ellipsis
     * when it is cut.
     */
    public static String adjustTextWithEllipsis(int widthLimit, Paint paint, String text) {
        return TextUtils.ellipsize(text, new TextPaint(paint), widthLimit,
                TextUtils.TruncateAt.END).toString();
    }

    /**
     * Safe to call with null or an already recycled bitmap; it does nothing in those cases.
     */
    public static void releaseBitmap(Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Keeps the signature within the budget while typing. beforeTextChanged snapshots the old text
     * and its cost, onTextChanged re-checks the inserted code points and rewrites the field when
     * they overflow, and afterTextChanged updates the counter, the generator, the preference and
     * the preview.
     */
    public class SignatureTextWatcher implements TextWatcher {
        public int linesLast = 0;
        public int length;
        public String prevSignature;
        /**
         * End of the replaced range in the old text (start plus the replaced count); inserted text
         * is checked from this index.
         */
        public int prevEnd;

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field itself rather than s, so it sees any text that onTextChanged has
            // just rewritten.
            String signature = mEtSignature.getText().toString();
            int count = getSignatureTextLength(signature);
            
            String format = CameraApp.sInstance.getString(mIsRtl ?
                    R.string.watermark_input_limit_rtl : R.string.watermark_input_limit);
            mTvCount.setText(String.format(format, count, SIGNATURE_TEXT_COUNT_LIMITATION));
            
            // The generator keeps a trimmed copy, while the preference stores the text as typed,
            // including spaces.
            WatermarkGenerator.getInstance().setSignText(signature);
            SharedPreferences pref = getWatermarkPref();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("pref_key_signature", signature);
            editor.apply();
            int lines = mEtSignature.getLineCount();
            if (linesLast == 0) {
                linesLast = lines;
            }
            
            if (lines != linesLast) {
                linesLast = lines;
            }

            // The preview is posted, so redrawing happens after the current edit finishes
            // dispatching.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updatePreview();
                }
            });
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        	length = 0;
            prevSignature = mEtSignature.getText().toString();
            length = getSignatureTextLength(prevSignature);
            // For a pure insertion the replaced count is 0, so prevEnd equals the cursor position
            // where typing began.
            prevEnd = start + count;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	// Clearing the field skips the budget checks entirely.
        	if (TextUtils.isEmpty(s)) {
        		return;
        	}

            boolean atMaxLength = false;
            boolean shouldDiscard = false;
            String newSignature = null;
            int currentPosition;

            // Only edits that add at least as many chars as they remove are checked; deletions and
            // shrinking replacements are always accepted.
            if ((count != 0) && (count >= before)) {
            
            	String newStr = mEtSignature.getText().toString();

				// If the old text already used the full budget, the whole edit is undone and the
				// cursor goes to max(start, prevEnd). The watcher is detached around setText so
				// the undo does not re-enter it.
				if (length >= SIGNATURE_TEXT_COUNT_LIMITATION) {
					mEtSignature.removeTextChangedListener(mTextWatcher);
					mEtSignature.setText(prevSignature);
					mEtSignature.setSelection(Math.max(start, prevEnd));
					mEtSignature.addTextChangedListener(mTextWatcher);
					return;                
				}
				
				newSignature = prevSignature;
                currentPosition = prevEnd;

                // Walks the newly inserted code points in the new text and adds each one's cost to
                // the old total. newSignature is rebuilt as old prefix + accepted insert + old
                // suffix. For example, with 29 units used, inserting an ideograph discards it at
                // once and restores the old text with the cursor at prevEnd.
                for (int i = currentPosition; i < currentPosition - before + count;) {

                    int codepoint = newStr.codePointAt(i);

                    if (Character.isValidCodePoint(codepoint)) {
                        int appendCount = getCharLength(codepoint);
                        if (appendCount > (SIGNATURE_TEXT_COUNT_LIMITATION - length)) {
							shouldDiscard = true;
                        } else {
                        	length += appendCount;
                            i += Character.charCount(codepoint);
                            newSignature = prevSignature.substring(0, prevEnd) + 
                            		newStr.substring(prevEnd, i) + prevSignature.substring(prevEnd);
                            if (length >= SIGNATURE_TEXT_COUNT_LIMITATION) {
                            	atMaxLength = true;
                            }
                        }
                    } else {
                    	shouldDiscard = true;
                    }

                    // Both outcomes rewrite the field to the accepted text with the cursor after
                    // the last kept code point. An insert that fits entirely, without reaching 30,
                    // leaves the loop with no rewrite.
                    if (shouldDiscard) {
                        mEtSignature.removeTextChangedListener(mTextWatcher);
                        mEtSignature.setText(newSignature);
                        mEtSignature.setSelection(i);
                        mEtSignature.addTextChangedListener(mTextWatcher);
                        break;
                    } else if (atMaxLength) {
                        mEtSignature.removeTextChangedListener(mTextWatcher);
                        mEtSignature.setText(newSignature);
                        mEtSignature.setSelection(i);
                        mEtSignature.addTextChangedListener(mTextWatcher);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Shows the preview bitmaps as stretched ImageViews, one per bitmap. getItemPosition returns
     * POSITION_NONE, so notifyDataSetChanged rebuilds every page with the new bitmaps.
     */
    public static class WatermarkPagerAdapter extends PagerAdapter {

        /**
         * ImageViews are kept across rebuilds and reused by position when one already exists at
         * that index.
         */
        public List<ImageView> imageViewList = new ArrayList<ImageView>(2);

        public List<Bitmap> bitmapList;
        
        /**
         * Recycles every bitmap in the current list but keeps the list itself; setData replaces it
         * right after.
         */
        public final void clearBitmapList() {
            if (bitmapList != null) {
                for (Bitmap bitmap : bitmapList) {
                    releaseBitmap(bitmap);
                }
            }
        }

        public void destroy() {
            clearBitmapList();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return (bitmapList == null) ? 0 : bitmapList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.d(TAG, "WatermarkPagerAdapter, destroyItem, " + "position: " + position);
            // Only removes the view from the pager; the ImageView stays in imageViewList for
            // reuse.
            container.removeView((ImageView)object);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position){
            Log.d(TAG, "WatermarkPagerAdapter, instantiateItem, " + "position: " + position);

            ImageView imageView = (position < imageViewList.size()) ? imageViewList.get(position) 
                    : null;
            if (imageView == null) {
                imageView = new ImageView(CameraApp.sInstance.getApplicationContext());
                // FIT_XY stretches each bitmap to the page size, ignoring its aspect ratio.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageViewList.add(imageView);
            }

            imageView.setImageBitmap(bitmapList.get(position));
            container.addView(imageView);
            
            return imageView;
        }
        
        /**
         * The adapter takes ownership of the new list; the previous bitmaps are recycled before
         * the swap.
         */
        public void setData(List<Bitmap> newData) {
            clearBitmapList();
            bitmapList = newData;
            notifyDataSetChanged();
        }
        
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
    
    /**
     * Singleton that holds resource-derived watermark sizes, the toggle flags and template
     * bitmaps. preload() builds the templates, createPreviewBitmaps() copies and draws on them,
     * and release() recycles them. preload must run after each release before the next preview
     * draw, because the fields still point at recycled bitmaps.
     */
    public static class WatermarkGenerator {
        public final Resources mResource = CameraApp.sInstance.getResources();
        public final boolean mIsRtl = CameraApp.sInstance.isRtlLayout();

        public String mSignText;
        public boolean mIsSignatureOn;
        /**
         * True only when the signature toggle is on and the trimmed text is non-empty; it chooses
         * between the two-line and the centred one-line layout in drawSignature.
         */
        public boolean mIsSignPresent;
        public boolean mIsTimestampOn;
        
        public final String mShotOnText = String.format(mResource
        		.getString(R.string.watermark_shot_on), 
        		WatermarkEditorService.convertProductName(Util.getProductDisplay()));
        public final int mShotOnTxtSize = mResource
        		.getDimensionPixelSize(R.dimen.watermark_shot_on_text_size);
        public final int mByTxtSize = mResource.getDimensionPixelSize(R.dimen.watermark_by_text_size);
        public final int mTsXMargin = (int)(mResource.getDimensionPixelSize(R.dimen.watermark_ts_margin_x));
        public final int mTsYMargin = (int)(mResource
        		.getDimensionPixelSize(R.dimen.watermark_ts_margin_y));
        public final int mTsTxtSize = mResource.getDimensionPixelSize(R.dimen.watermark_ts_text_size);
        public final int mLineWidth = mResource.getDimensionPixelSize(R.dimen.watermark_line_width);
        
        public final int mLineColor = mResource.getColor(R.color.watermark_line_color, null);
        public final int mLineHeight = mResource.getDimensionPixelOffset(R.dimen.watermark_line_height);
        public final int mLineTop = mResource.getDimensionPixelOffset(R.dimen.watermark_line_top);
        
        public final int mPreviewWidth = (int)(mResource
        		.getDimensionPixelSize(R.dimen.watermark_preview_width));
        public final int mPreviewHeight = (int)(mResource
        		.getDimensionPixelSize(R.dimen.watermark_preview_height));
        
        public final int mAreaWidth =
                Util.roundToFour(mResource.getDimensionPixelSize(R.dimen.watermark_area_width));
        
        public final int mAreaHeight =
                Util.roundToFour(mResource.getDimensionPixelSize(R.dimen.watermark_area_height));
        
        public final int mLogoMargin = mResource.getDimensionPixelSize(R.dimen.watermark_logo_margin);
        public final int mLogoWidth = mResource.getDimensionPixelSize(R.dimen.watermark_logo_width);
        public final int mLogoHeight = mResource.getDimensionPixelSize(R.dimen.watermark_logo_height);
        
        public final int mSignXOffset = mLogoMargin + mLogoWidth + mLogoMargin + mLineWidth + mLogoMargin; 

        public Bitmap mLogoBitmap;

        public Bitmap mLeftSignTemplate;
        public Bitmap mLeftPreviewTemplate;
        public Bitmap mRightPreviewTemplate;

        public Bitmap mTimestampTemplate;

        /**
         * Text origin inside the timestamp template, set by preload: x is the horizontal margin
         * and the baseline y is the measured text height.
         */
        public int mTsTxtXStart;
        
        public int mTsTxtYStart;
        
        /**
         * Holder class: the JVM creates INSTANCE on the first getInstance call, and class
         * initialisation makes that creation thread-safe.
         */
        public static final class LazyLoader {
            public static final WatermarkGenerator INSTANCE = new WatermarkGenerator();
        }

        public static WatermarkGenerator getInstance() {
            return LazyLoader.INSTANCE;
        }

        /**
         * The logo must be loaded before the signature template is created, because preDraw copies
         * mLogoBitmap into it.
         */
        public void preload() {
            mLeftPreviewTemplate = WatermarkEditorService.loadDrawableBitmap(R.drawable.water_mark_preview,
                    mPreviewWidth, mPreviewHeight);
            mRightPreviewTemplate = Bitmap.createBitmap(mPreviewWidth, mPreviewHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mRightPreviewTemplate);
            canvas.drawColor(mResource.getColor(R.color.watermark_preview_background, null));
            mLogoBitmap = WatermarkEditorService.loadDrawableBitmap(R.drawable.ic_watermark_batwing,
                    mLogoWidth, mLogoHeight);
            mLeftSignTemplate = Bitmap.createBitmap(mAreaWidth, mAreaHeight, Bitmap.Config.ARGB_8888);
            if (mLeftSignTemplate != null) {
                preDraw(mLeftSignTemplate);
            }

            // The timestamp template is sized from the bounds of a sample timestamp for time 0.
            // Its width is the text width plus two x margins, and its height is the text height
            // plus one y margin. The template stays blank; text is drawn onto copies of it.
            String tsTemplate = WatermarkEditorService.getTimestampString(0L);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(mTsTxtSize);
            paint.setColor(mLineColor);

            Rect bound = new Rect();
            paint.getTextBounds(tsTemplate, 0, tsTemplate.length(), bound);

            // For example, bounds from -20 to 4 give a height of 24, used both for the bitmap
            // height (plus margin) and as the text baseline.
            int tsHeight = bound.bottom - bound.top;
            int tsWidth = bound.right - bound.left;
            tsWidth = tsWidth + mTsXMargin * 2;
            Bitmap tsTemp = Bitmap.createBitmap(tsWidth, tsHeight + mTsYMargin,
                    Bitmap.Config.ARGB_8888);

            mTsTxtXStart = mTsXMargin;
            mTsTxtYStart = tsHeight;

            mTimestampTemplate = tsTemp;
        }
        
        /**
         * The text must be non-null. mIsSignPresent uses the signature flag as it is at call time,
         * and onCheckedChanged recomputes it when the flag changes.
         */
        public void setSignText(String text) {
            mSignText = text.trim();
            mIsSignPresent = mIsSignatureOn && !TextUtils.isEmpty(mSignText);
        }

        /**
         * Recycles the templates without clearing the fields; preload() replaces them on the next
         * state entry.
         */
        public void release() {
            releaseBitmap(mLeftSignTemplate);
            releaseBitmap(mLogoBitmap);
            releaseBitmap(mRightPreviewTemplate);
            releaseBitmap(mLeftPreviewTemplate);
            releaseBitmap(mTimestampTemplate);
        }

        // Scales the bitmap and recycles the original if a new one was created.
        public static Bitmap scaleBitmap(Bitmap originalBitmap, int newWidth, int newHeight) {
            Bitmap newBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight,
                    true /* filter */);
            if (originalBitmap != newBitmap) {
                releaseBitmap(originalBitmap);
            }
            return newBitmap;
        }

        /**
         * Returns up to two new bitmaps in page order: left (the mock camera preview) first, then
         * right (the watermark alone). Each one is built from a mutable copy of a template, so the
         * templates are never drawn on. The caller owns the results.
         */
        public List<Bitmap> createPreviewBitmaps(boolean left, boolean right) {
            Bitmap leftBitmap = null;
            Bitmap rightBitmap = null;
            if (left && mLeftPreviewTemplate != null) {
                Bitmap sourceBitmap = leftBitmap = mLeftPreviewTemplate.copy(
                        mLeftPreviewTemplate.getConfig(), true);
                if (leftBitmap != null) {
                    if (mIsTimestampOn) {
                        String ts = WatermarkEditorService.getTimestampString(0L);

                        Paint tPaint = new Paint();
                        tPaint.setAntiAlias(true);
                        tPaint.setTextSize(mTsTxtSize);
                        tPaint.setColor(mLineColor);

                        Bitmap timeBitmap = mTimestampTemplate.copy(mTimestampTemplate.getConfig(), true);
                        Canvas canvas = new Canvas(timeBitmap);
                        canvas.drawText(ts, mTsTxtXStart, mTsTxtYStart, tPaint);
                        
                        // The timestamp is drawn at full template size, then halved, then placed
                        // in the bottom-right corner, or the bottom-left in RTL; the scaled copy
                        // is recycled after drawing.
                        int scaleWidth = (int)(timeBitmap.getWidth() * 0.5f);
                        int scaleHeight = (int)(timeBitmap.getHeight() * 0.5f);
                        timeBitmap = scaleBitmap(timeBitmap, scaleWidth, scaleHeight);

                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        Canvas leftCanvas = new Canvas(sourceBitmap);
                        if (!mIsRtl) {
                            leftCanvas.drawBitmap(timeBitmap, sourceBitmap.getWidth() - timeBitmap.getWidth(),
                                    sourceBitmap.getHeight() - timeBitmap.getHeight(), paint);
                        } else {
                            leftCanvas.drawBitmap(timeBitmap, 0,
                                    sourceBitmap.getHeight() - timeBitmap.getHeight(), paint);
                        }
                        releaseBitmap(timeBitmap);
                    }

                    if (mIsSignatureOn) {
                        TextPaint paint = new TextPaint();
                        paint.setAntiAlias(true);

                        Bitmap graphBitmap = mLeftSignTemplate.copy(mLeftSignTemplate.getConfig(), true);
                        drawSignature(graphBitmap, true /* ellipsize */);
                        
                        // The signature strip is scaled to 20% of the preview height with its
                        // aspect ratio kept. For example, a 400px-high preview gives 80, and a
                        // 600x120 template becomes 600*80/120 = 400 wide.
                        int graphHeight = (int)(mPreviewHeight * 0.2f);
                        int graphWidth = (int)(graphBitmap.getWidth() * graphHeight * 1.0f
                                / graphBitmap.getHeight());
                        graphBitmap = scaleBitmap(graphBitmap, graphWidth, graphHeight);
                        drawSignToPreview(sourceBitmap, graphBitmap);
                        releaseBitmap(graphBitmap);
                    }
                }
            }

            if (right && mRightPreviewTemplate != null) {
                rightBitmap = mRightPreviewTemplate.copy(mRightPreviewTemplate.getConfig(), true);
                if (rightBitmap != null){
                    
                    if (mIsSignatureOn) {
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setStrokeWidth(mLineWidth);
                        paint.setTextSize(mShotOnTxtSize);

                        // The right page's strip is sized to its text: max(shot-on width,
                        // signature width) + mSignXOffset + mLogoMargin, then passed through
                        // Util.roundToFour. The signature width counts only when a signature is
                        // present.
                        float widthText = paint.measureText(mShotOnText);
                        float widthSign = 0;
                        if (mIsSignPresent) {
                            paint.setTextSize(mByTxtSize);
                            widthSign = paint.measureText(mSignText);
                        }

                        int width = (int) Math.max(widthText, widthSign);
                        width = mSignXOffset + width + mLogoMargin;
                        width = Util.roundToFour(width);

                        Bitmap graphBitmap = Bitmap.createBitmap(width, mAreaHeight, Bitmap.Config.ARGB_8888); 

                        // A fresh bitmap of this width gets the logo and divider first, then the
                        // full, unellipsized text.
                        preDraw(graphBitmap);
                        drawSignature(graphBitmap, false /* ellipsize */);

                        int graphWidth = graphBitmap.getWidth();
                        int graphHeight = graphBitmap.getHeight(); 

                        // Wider than the page: the strip is scaled to the page width with
                        // proportional height, so 800x120 on a 600-wide page becomes 600x90.
                        // Otherwise the size works out unchanged and scaleBitmap keeps the same
                        // bitmap.
                        if (rightBitmap.getWidth() < graphWidth) {
                            graphWidth = rightBitmap.getWidth();
                            graphHeight = (int)(graphHeight * 1.0f * graphWidth / graphBitmap.getWidth());
                        }else{
                            graphWidth = (int)(graphWidth * graphHeight * 1.0f / graphHeight);
                        }

                        graphBitmap = scaleBitmap(graphBitmap, graphWidth, graphHeight);
                        drawSignToPreview(rightBitmap, graphBitmap);

                        releaseBitmap(graphBitmap);
                    }
                }
            }

            List<Bitmap> bitmaps = new ArrayList<Bitmap>(2);
            if (leftBitmap != null) {
                bitmaps.add(leftBitmap);
            }

            if (rightBitmap != null) {
                bitmaps.add(rightBitmap);
            }

            return bitmaps;
        }

        /**
         * Draws the strip at the bottom-left of the target, or the bottom-right in RTL.
         */
        public final void drawSignToPreview(Bitmap target, Bitmap source) {
        	Paint paint = new Paint();
        	paint.setAntiAlias(true);

        	Canvas canvas = new Canvas(target);
        	if (!mIsRtl) {
        		canvas.drawBitmap(source, 0, target.getHeight() - source.getHeight(), paint);
        	} else {
        		canvas.drawBitmap(source, target.getWidth() - source.getWidth(), 
        				target.getHeight() - source.getHeight(), paint);
        	}
        }

        /**
         * Writes the "shot on" line and, when a signature is present, the signature line below it,
         * starting mSignXOffset from the logo side. Without a signature, the single line uses the
         * centred top offset. In RTL, each line's right end sits mSignXOffset from the right edge.
         */
        public final void drawSignature(Bitmap target, boolean isPreview) {
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            Canvas canvas = new Canvas(target);

            int startSign = mSignXOffset;

            int onTxtY = 0;
            int byTxTy = 0;

            if (mIsSignPresent) {
                onTxtY = mResource.getDimensionPixelOffset(R.dimen.watermark_shot_on_top);
                byTxTy = onTxtY + mResource.getDimensionPixelOffset(R.dimen.watermark_by_top_offset);
            } else {
                onTxtY = mResource.getDimensionPixelOffset(R.dimen.watermark_shot_on_top_mid);
            }

            textPaint.setTextSize(mShotOnTxtSize);
            textPaint.setColor(mLineColor);

            if (mIsRtl) {
                int width = (int) textPaint.measureText(mShotOnText);
                startSign = canvas.getWidth() - width - mSignXOffset;
            }

            canvas.drawText(mShotOnText, startSign, onTxtY, textPaint);

            if (mIsSignPresent) {
                textPaint.setTextSize(mByTxtSize);
                textPaint.setColor(mLineColor);

                CharSequence drawText = mSignText.subSequence(0, mSignText.length());
            	// For the left preview, the width is cut by the room the halved timestamp takes on
            	// the page, converted back to template units. For example, a 600-wide template
            	// scaled to 400 has a factor of 0.667; a 300-wide timestamp becomes 150 on the
            	// page, which is 225 in template units; the text may then use 600 - 66 - 225 =
            	// 309.
            	if (isPreview) {
            		int graphHeight = (int)(mPreviewHeight * 0.2f);
            		int graphWidth = (int)(mLeftSignTemplate.getWidth() * graphHeight * 1.0f
            				/ mLeftSignTemplate.getHeight());

            		float leftGap = mTimestampTemplate.getWidth() * 0.5f
            				/ (graphWidth * 1.0f / mLeftSignTemplate.getWidth());
            		float ellipsizeWidth = canvas.getWidth() - mSignXOffset - leftGap;
            		drawText = TextUtils.ellipsize(mSignText, textPaint, ellipsizeWidth,
            				TextUtils.TruncateAt.END);
            	}

            	startSign = mSignXOffset;
            	if (mIsRtl) {
            		int width = (int) textPaint.measureText(drawText, 0, drawText.length());
            		startSign = canvas.getWidth() - width - mSignXOffset;
            	}

            	// Draws the possibly ellipsized text; byTxTy is only set when a signature is
            	// present, which is also the only case that reaches this line.
            	canvas.drawText(drawText, 0, drawText.length(), startSign, byTxTy, textPaint);
            }
        }

        /**
         * Draws the logo inset by mLogoMargin at the top-left, or the top-right in RTL. It then
         * draws a vertical divider of mLineHeight from mLineTop, one margin past the logo.
         * mLogoBitmap must already be loaded.
         */
        public final void preDraw(Bitmap target) {
        	Paint paint = new Paint();
        	paint.setAntiAlias(true);

        	Canvas canvas = new Canvas(target);
            Rect source = new Rect();
            source.left = 0;
            source.top = 0;
            source.right = mLogoBitmap.getWidth();
            source.bottom = mLogoBitmap.getHeight();

            Rect dest = new Rect();
            if (!mIsRtl) {
                dest.left = mLogoMargin;
            } else {
                dest.left = target.getWidth() - mLogoMargin - mLogoBitmap.getWidth();
            }
            dest.top = mLogoMargin;
            dest.right = dest.left + mLogoBitmap.getWidth();
            dest.bottom = dest.top + mLogoBitmap.getHeight();
            canvas.drawBitmap(mLogoBitmap, source, dest, paint);

            int xLineStart = 0;

            if (!mIsRtl) {
                xLineStart = mLogoMargin + mLogoBitmap.getWidth() + mLogoMargin;
            } else {
                xLineStart = target.getWidth() - (mLogoMargin + mLogoBitmap.getWidth() + mLogoMargin);
            }
            paint.setStrokeWidth(mLineWidth);
            paint.setColor(mLineColor);
            canvas.drawLine(xLineStart, mLineTop, xLineStart, mLineTop + mLineHeight, paint);
        }
    }
    
    /**
     * Adjusts the content view's height to the keyboard. On every global layout it compares the
     * visible window frame with the root height; when more than a quarter is hidden it treats the
     * keyboard as shown, shrinks the content and scrolls the form to the bottom.
     */
    public static class SoftKeyboardHelper {
        public int mOrigHeight;
        public boolean mIsFirst = true;
        public int mUsableHeightPrevious;
        public View mContentView;
        public ViewGroup.MarginLayoutParams mRootLayoutParams;

        public SoftKeyboardHelper(Activity activity) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            mContentView = content.getChildAt(0);

            mContentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        
                @Override
                public void onGlobalLayout() {
                    // The first layout records the content height with no keyboard; it is the
                    // value restored when the keyboard goes away.
                    if (mIsFirst) {
                        mOrigHeight = mContentView.getHeight();
                        mIsFirst = false;
                    }
                    possiblyResizeChildOfContent();
                }
            });
            mRootLayoutParams = (ViewGroup.MarginLayoutParams) mContentView.getLayoutParams();
        }

        private void possiblyResizeChildOfContent() {
            Rect r = new Rect();
            mContentView.getWindowVisibleDisplayFrame(r);
            int usableHeightNow = r.bottom - r.top;
            // mUsableHeightPrevious starts at 0, so the first layout always runs this branch;
            // later layouts act only when the visible height changes.
            if (usableHeightNow != mUsableHeightPrevious) {
                final int usableHeightSansKeyboard = mContentView.getRootView().getHeight();
                final int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                // For example, with root 2400 and visible 1400 the difference is 1000 > 600, so
                // the height becomes 1400; with visible 2300 the difference is 100, so the
                // original height returns.
                if (heightDifference > (usableHeightSansKeyboard/4)) {
                    mRootLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                    final NestedScrollView scrollLayout = (NestedScrollView) mContentView
                            .findViewById(R.id.main_ll);
                    if (scrollLayout != null) {
                        // Scrolling is posted so it runs after the relayout requested below has
                        // taken the new height.
                        scrollLayout.post(new Runnable() {
                            public void run() {
                                scrollLayout.fullScroll( View.FOCUS_DOWN );
                            }
                        });
                    }
                } else {
                    mRootLayoutParams.height = mOrigHeight;
                }
                mContentView.requestLayout();
                mUsableHeightPrevious = usableHeightNow;
            }
        }
    }
    
    public static SharedPreferences getWatermarkOldPref() {
        return CameraApp.sInstance.getSharedPreferences("water_mark_pref_name",
                Context.MODE_PRIVATE);
    }
    
    /**
     * The file holding the signature text, both toggle checks, the picture-size sets and the
     * language tag.
     */
    public static SharedPreferences getWatermarkPref() {
        return CameraApp.sInstance.getSharedPreferences("com.motorola.camera_watermark",
                Context.MODE_PRIVATE);
    }

	@Override
	public void rotate(int orientation) {
		// The orientation is stored even before inflation, so inflateViewStub's call can apply it
		// later.
		mOrientation = orientation;
		if (!isViewStubInflated()) return;

        ViewGroup.MarginLayoutParams mainParams = (ViewGroup.MarginLayoutParams) mMainView.getLayoutParams();
        ViewGroup.MarginLayoutParams headerParams = (ViewGroup.MarginLayoutParams) mHeaderLL.getLayoutParams();

        // Margins keep the form clear of the waterfall screen edge and of the top-bar height,
        // placed on whichever side each orientation puts them. At 0 only the side waterfall
        // margins apply, and the notch spacer handles the top.
        final int waterfallMargin = CameraApp.sInstance.getWaterfallDisplayDimensionX();
        final int bottomHeight = (int) (LayoutManager.getTopBarMarginHeight()
                * LayoutManager.mSurfaceDensity);

        if (orientation == 180) {
            mainParams.setMargins(waterfallMargin, 0, waterfallMargin, bottomHeight);
            headerParams.setMargins(waterfallMargin, 0, waterfallMargin, 0);
        } else if (orientation == 270) {
            mainParams.setMargins(bottomHeight, 0, 0, waterfallMargin);
            headerParams.setMargins(bottomHeight, waterfallMargin, 0, 0);
        } else if (orientation == 90) {
            mainParams.setMargins(0, 0, bottomHeight, waterfallMargin);
            headerParams.setMargins(0, waterfallMargin, bottomHeight, 0);
        } else {
            mainParams.setMargins(waterfallMargin, 0, waterfallMargin, 0);
            headerParams.setMargins(waterfallMargin, 0, waterfallMargin, 0);
        }
        mMainView.setLayoutParams(mainParams);
        mHeaderLL.setLayoutParams(headerParams);

        int notchSpaceHeight = (int) (LayoutManager.getTopBarMarginHeight()
                * LayoutManager.mSurfaceDensity);

        // The spacer appears only in orientation 0 and only when the top-bar height is positive;
        // every other orientation hides it.
        if (orientation == 0) {
            // Reserve the notch area at the top in portrait orientation.
            if (notchSpaceHeight > 0) {
                mNotchLayout.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams notchSpaceParams = mNotchLayout.getLayoutParams();
                notchSpaceParams.height = notchSpaceHeight;
                mNotchLayout.setLayoutParams(notchSpaceParams);
            } else {
                mNotchLayout.setVisibility(View.GONE);
            }
        } else { // 90, 180, 270
            mNotchLayout.setVisibility(View.GONE);
        }
        ((RotateLayout) mParentView).setOrientation(orientation);
        mParentView.requestLayout();
	}
	
	/**
	 * BMP non-ideographs cost 1; supplementary code points such as emoji cost 2; ideographs in any
	 * plane cost 2.
	 */
	public static int getCharLength(int codepoint) {
		return Character.isIdeographic(codepoint) ? 2 : 
			Character.charCount(codepoint);
	}
	
	/**
	 * Total cost of the text under getCharLength. For example, "Hi" followed by two ideographs
	 * costs 2 + 4 = 6.
	 */
	public final int getSignatureTextLength(String text) {
		int totalLength = 0;
		for (int i = 0; i < text.length();) {
    		int codepoint = text.codePointAt(i);
    		i += Character.charCount(codepoint);
    		if (Character.isValidCodePoint(codepoint)) {
    			totalLength += getCharLength(codepoint);
    		}            			
    	}
		
		return totalLength;
	}
	
	/**
	 * Size.toString gives "WxH" strings such as "4000x3000"; duplicate sizes collapse into one
	 * entry.
	 */
	public static Set<String> getStringSetsFromSizes(List<Size> sizes) {
		Set<String> set = new HashSet<String>(sizes.size());
		for (Size size : sizes) {
			set.add(size.toString());
		}
		return set;
	}

}
