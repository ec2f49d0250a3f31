/*
 * Draws the pro-mode camera side bar in OpenGL: a flat-coloured background strip with a column of
 * six button textures, indexed by the *_IDX constants. setViewSize must be called before
 * loadTexture, which sizes the strip and loads every button. Only the first mCurrentSize buttons
 * are pre-drawn, drawn, rotated and stacked, but all six receive touches and alpha changes. A tap
 * on a button records mClickIndex and hides that button through its per-button alpha.
 * updateSideItem rewrites button labels from the current camera settings and then restacks the
 * buttons upward from the bottom edge.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.opengl.Matrix;
import android.util.Rational;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.ProSettingWheelUI;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.ProSideBar;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

import java.util.List;

public class ProSideBarTexture extends Texture {
    private static final String TAG = "ProSideBarTexture";
    private static final int UNSPECIFIED = -1;
    private static final int BG_WIDTH = 64;
    private static final int TOUCH_SLOP = 30;
    private static final int TEXTURE_BUTTON_MAX_NUMBER = 6;

    /**
     * Slot positions in mSideButtons; index 0 is the fold button, and updateSideItem and
     * updateWBItem map the same positions to ProSettingWheelUI.WHEEL_TYPE ordinals.
     */
    public static final int MF_IDX = 5;
    public static final int WB_IDX = 4;
    public static final int SHUTTER_IDX = 3;
    public static final int ISO_IDX = 2;
    public static final int EXP_IDX = 1;
    public static final int FOLD_IDX = 0;

    /**
     * Per-button state: mDisable marks the button to hide, mSprite keeps the icon so loadTexture
     * can reapply it, and mAlpha is a multiplier that setAlpha applies on top of the bar's own
     * alpha.
     */
    private static final class SideBarHolder {
        ProButtonTexture mSideItemTex;
        boolean mDisable;
        int mSprite = -1;
        float mAlpha = 1.0f;
    }
    public static int SLIDER_MARGIN_X = -1;
    private boolean mLoaded;
    private static final long ROTATE_ANIM_DURATION = 300;
    
    /** Keys for animation in the animation tracker. */
    protected static final int ROTATE_ANIM_BASE = 100;

    /**
     * Holds the icon rotation animations, keyed by ROTATE_ANIM_BASE plus the button index;
     * onPreDraw advances them every frame.
     */
    protected AnimationTracker mAnimationTracker = new AnimationTracker();
    /**
     * Distance between stacked buttons, computed in updateBtnsTextsPlacement and zero until it
     * first runs while loaded.
     */
    private float mBottomBtnSpacing;
    static final int UNINITED = -1;
    private PreviewSize mViewSize;
    private FrameTexture mBackgroundTex;
    private int mBgColor = Color.TRANSPARENT; //0
    iTextureManager mTextureManager;
    /**
     * Index of the last tapped button, or UNSPECIFIED before any tap; 0 means the fold button was
     * tapped and every button is shown.
     */
    private int mClickIndex = UNSPECIFIED;
    private ProSideBar mProSideBar;
    private int mCurrentSize;
    /**
     * Set from other threads through setDirty and cleared by onPreDraw after the visible buttons
     * are refreshed.
     */
    protected volatile boolean mDirty = false;

    private SideBarHolder[] mSideButtons;

    public float getBottomBtnSpacing() {
        return mBottomBtnSpacing;
    }

    /**
     * Constructor
     * 
     * @param host the render target and source for renderer callbacks.
     * @param mode number of side buttons that are drawn.
     */
    public ProSideBarTexture(iTextureManager textureManager, iRenderer host, iGlComponent component, int mode) {
        super(host);
        mTextureManager = textureManager;
        mProSideBar = (ProSideBar)component;
        
        // The background
        int[] colors = new int[] {
            mBgColor, mBgColor, 
            mBgColor, mBgColor
        };

        mBackgroundTex = new FrameTexture(mRenderer, colors, false);
        
        // Side buttons
        mSideButtons = new SideBarHolder[TEXTURE_BUTTON_MAX_NUMBER];
        // All six buttons are created whatever the mode, so every index used elsewhere has a
        // holder.
        for (int i = 0; i < mSideButtons.length; i++) {
            mSideButtons[i] = new SideBarHolder();
            // Only the WB and MF slots (indices 4 and 5) are built with this flag set.
            boolean flag = 4 == i || 5 == i;
            mSideButtons[i].mSideItemTex = new ProButtonTexture(mRenderer, i, flag) {
                @Override
                protected void onSingleTap(PointF touchedPoint, int touchCount) {
                	
                	// touchCount is used as the index of the tapped button. The previously
                	// selected button is restored first, then this one is marked to hide;
                	// updateItemAlpha re-enables the others and applies alpha 0 or 1 to each.
                	// Example: a tap on index 2 leaves button 2 at alpha 0 and all others at 1.
                	if (touchCount <= TEXTURE_BUTTON_MAX_NUMBER) {
                			
                	    enterSelectedState();
                	    mSideButtons[touchCount].mDisable = true; 
                	    mClickIndex = touchCount;
                        updateItemAlpha(true);
                	        
                	    
                	}
                	
                	
                	// Forwards every tap to the outer hook, which does nothing unless a subclass
                	// overrides it.
                	ProSideBarTexture.this.onSingleTap(touchedPoint, touchCount);
                }
            };
        }
        // mode limits which buttons are drawn and placed; setIcons demands exactly this many
        // icons.
        mCurrentSize = mode;
    }

    @Override
    public synchronized void loadTexture() {
        // The bar height comes from the view size, so loading without it cannot size the strip;
        // unloadTexture clears it, so it must be set again before every reload.
        if (mViewSize == null) {
            throw new RuntimeException("view size needs to be defined before loading");
        }
        float mDen = mRenderer.getSurfaceDensity();
        // The strip is BG_WIDTH density-scaled pixels wide and as tall as the view; at density 3
        // it is 192 wide.
        mScaledSize.set(BG_WIDTH * mDen, mViewSize.height);
        mBackgroundTex.loadTexture();
        mBackgroundTex.setPostScale(getLayoutSize().x/2, getLayoutSize().y/2, 1f);
        mBackgroundTex.setVisibility(true);
        
        for (SideBarHolder item: mSideButtons) {
            item.mSideItemTex.loadTexture();
            // Icons given to setIcons before loading were only stored, so they are applied here.
            if (item.mSprite != UNSPECIFIED) {
                item.mSideItemTex.setIcon(item.mSprite);
            }
            // Touch slop is scaled by density so the tolerance stays the same physical size on
            // every screen.
            item.mSideItemTex.setTouchSlop(TOUCH_SLOP * mRenderer.getSurfaceDensity());
        }
        setClickable(true);
        mLoaded = true;
    }

    @Override
    public void unloadTexture() {
        mBackgroundTex.unloadTexture();
        for (SideBarHolder item: mSideButtons) {
            item.mSideItemTex.unloadTexture();
        }
        // Clearing the view size forces setViewSize before the next loadTexture.
        mViewSize = null;
        mLoaded = false;
    }

    @Override
    public void onPreDraw(float[] viewProjectionMatrix, float[] view) {
        // Buttons are refreshed only after setDirty, and only the first mCurrentSize of them.
        if (mDirty) {
            // Update attached texture
            for (int i = 0; i < mCurrentSize; i++) {
                mSideButtons[i].mSideItemTex.onPreDraw(viewProjectionMatrix, view);
            }
            mDirty = false;
        }
        
        // Update matrix of all animations
        mAnimationTracker.animationUpdate(viewProjectionMatrix);
    }
    
    public synchronized void setDirty() {
        mDirty = true;
    }

    // Draw the subcomponents
    @Override
    protected synchronized void onDraw(float[] viewProjectionMatrix, float[] projectionMatrix) {
        // The background is combined with this bar's model matrix and drawn first, so the buttons,
        // which receive the same matrix, render on top of it.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewProjectionMatrix);
        mBackgroundTex.draw(mMvpMatrix, projectionMatrix);

        for (int i = 0; i < mCurrentSize; i++) {
            mSideButtons[i].mSideItemTex.draw(mMvpMatrix, projectionMatrix);
        }
    }

    @Override
    public RectWrapper getRect() {
        // Post-translation is the bar's centre and y grows upward, so y1 is the top edge. Example:
        // centre (100, 200) and size (64, 400) give the rect (68, 400, 132, 0).
        Vector3F pos = getPostTranslation();
        PointF size = getLayoutSize();
        float x1 = pos.x - size.x / 2f;
        float y1 = pos.y + size.y / 2f;
        float x2 = pos.x + size.x / 2f;
        float y2 = pos.y - size.y / 2f;
        return new RectWrapper(x1, y1, x2, y2);
    }

    @Override
    public void setDisplayOrientation(final int displayOrientation) {
        super.setDisplayOrientation(displayOrientation);
        // Icons rotate with the display only in pro family mode; the loop starts at 1 so the fold
        // button keeps its orientation.
        if (SettingsHelper.isProFamilyMode()) {
	        if ((null == mSideButtons)
	                || (0 == mSideButtons.length)) {
	            return;
	        }
	        
	        // The fold button is at 0 index never rotate
	        for (int i = 1; i < mCurrentSize; i++) {
	            if (null != mSideButtons[i].mSideItemTex) {
	                mSideButtons[i].mSideItemTex.setDisplayOrientation(displayOrientation);
	                // Each button gets its own key, so the animations of different buttons are
	                // tracked separately.
	                applyRotationAnimation(mSideButtons[i].mSideItemTex, i + ROTATE_ANIM_BASE);
	            }
	        }
        }
    }
    
    private void applyRotationAnimation(final ProButtonTexture iconTexture, final int key) {
        // Rotation runs from the icon's current pre-rotation toward mDisplayOrientation, taking
        // the shorter way round.
        float start = iconTexture.getPreRotation().mRot;
        float distance = mDisplayOrientation - start;
        
        // The negated test also catches NaN. A negative distance is shifted into [0, 360).
        if (!(distance >= 0)) {
            distance += 360.0f; // incase distance is negative
        }
        
        // Rotate to closest side. Either clockwise or anti-clockwise
        distance = (distance > 180.0f) ? distance - 360.0f : distance;
        float end = start + distance;
        RotateAnimation anim = new RotateAnimation(
                new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The renderer draws continuously only while the animation runs, and goes
                        // back to drawing on demand when it ends.
                        mRenderer.requestRenderContinuously(mProSideBar);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRenderer.requestRenderWhenDirty(mProSideBar);
                        // Snaps the pre-rotation to the exact orientation, so an end angle such as
                        // 360 or -90 is stored as the plain target.
                        iconTexture.setPreRotation(mDisplayOrientation, 0, 0, 1);                        
                    }
                },
                ROTATE_ANIM_DURATION, start, end,
                Animation.RepeatMode.RESTART, 0);

        anim.startAnimation(iconTexture, mDisplayOrientation);
        mAnimationTracker.addAnimation(anim, key);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mBackgroundTex.setAlpha(alpha);
        for (SideBarHolder item: mSideButtons) {
            // Each button's own multiplier keeps a hidden button hidden; with a bar alpha of 0.5,
            // a visible button gets 0.5 and a hidden one stays at 0.
            item.mSideItemTex.setAlpha(alpha * item.mAlpha);
        }
    }

    /**
     * Specifies clickability
     * 
     * @param clickable true if clickable
     */
    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        for (SideBarHolder item: mSideButtons) {
            item.mSideItemTex.setClickable(clickable);
        }
    }

    protected void onSingleTap(PointF touchedPoint, int touchCount) {
        // Consume single taps
    }
            
    public void setViewSize(PreviewSize viewSize) {
        mViewSize = viewSize;
    }
    
    public synchronized void setIcons(int[] resIds) {
        // The array must match the drawn button count, not the six created holders.
        if (resIds.length != mCurrentSize) {
            throw new RuntimeException("Wrong number of array elements");
        }
        
        for (int i = 0; i < resIds.length; i++) {
        	
        	// The sprite is always stored; it is pushed to the texture now only if loaded,
        	// otherwise loadTexture applies it.
        	mSideButtons[i].mSprite = resIds[i];
        	
            if (mLoaded) {            	
            	
            	mSideButtons[i].mSideItemTex.setIcon(resIds[i]);
            	                                     
                //If we change the textures of the icons, we need to recalculate the sizes
                mSideButtons[i].mSideItemTex.updateLayout();
            }
        }
    }
    
    public boolean isWholeFold() {
        // True only when the last tap was on the fold button.
        return (UNINITED != mClickIndex) && (mClickIndex == 0);
    }
    /**
     * Refreshes the text or icon of every side button from the current settings.
     */
    public void updateSideItem() {
        if (null != mSideButtons &&
                mSideButtons.length > 0) {
        
            // iconRes and itemText are declared outside the loop, so a button whose case sets
            // neither keeps the values left by an earlier button.
            int iconRes = 341;
            String itemText = "";
            // The FOLD button don't need to update
            for (int i = 1; i < mSideButtons.length; i++) {
            	
                // The loop index is used as a WHEEL_TYPE ordinal, matching the *_IDX slot layout;
                // it covers all six holders, not only mCurrentSize.
                switch (ProSettingWheelUI.WHEEL_TYPE.values()[i]) {
                    case MF:                	
                        mSideButtons[i].mSideItemTex.setHasText(true);
                    	itemText = getManualFocusStringFromSetting();
                    	                	
                    	// When focus is at the start position, the MF button shows an icon instead
                    	// of text.
                    	if (CameraApp.getInstance().getString(R.string.pro_side_bar_mf_start_flag).equals(itemText)) {
                    		
                    	    iconRes = 259; 
                    	    mSideButtons[i].mSideItemTex.setHasText(false);
                    	    
                    	}                	
                    	
                    	break;
                    case SHUTTER:
                        itemText = getText(SettingsManager.EXPOSURE_TIME);
                        break;
                    case ISO:
                        itemText = getText(SettingsManager.ISO);
                        break;
                    case EXP:
                        itemText = getExposureCompStringFromSetting();
                        break;
                    case WB:
                        // With Kelvin support the WB button shows the Kelvin value as text;
                        // otherwise it shows the auto label or the current mode's drawable.
                        if (SettingsHelper.isKelvinSupported()) {
                            mSideButtons[i].mSideItemTex.setHasText(true);
                            
                            int kelvin = SettingsManager.get(
                                    SettingsManager.WHITE_BALANCE_KELVIN).getValue();
                                    
                            itemText = getWBItemString(kelvin);
                            
                        } else {
                            // A white balance of CONTROL_AWB_MODE_AUTO shows the auto label as
                            // text. Any other value shows the mode's drawable.
                            if (CaptureRequest.CONTROL_AWB_MODE_AUTO == 
                                    SettingsManager.get(
                                            SettingsManager.WHITE_BALANCE).getValue()) {
                                itemText = CameraApp.getInstance().getString(R.string.pro_side_bar_auto);
                                mSideButtons[i].mSideItemTex.setHasText(true);
                            } else {
                                mSideButtons[i].mSideItemTex.setHasText(false);
                                // WHITE_BALANCE mode
                                iconRes = getWhiteBalanceDrawableFromSetting();
                            }
                        }
                        break;
                    default:
                        break;
                        
                }
                
                // Update
                if (mSideButtons[i].mSideItemTex.isDoubleIcon()) {
                	            	
                	// Buttons built with a double icon show either text or an icon below the main
                	// icon; other buttons show plain text.
                	if (mSideButtons[i].mSideItemTex.hasText()) {
                	   mSideButtons[i].mSideItemTex.setTextBelow(itemText);
                	} else {
                	   mSideButtons[i].mSideItemTex.setTextIconBelow(iconRes);
                	}            	
                	
                } else {
                	mSideButtons[i].mSideItemTex.setText(itemText);
                }
                
                // Refreshing clears any hidden state left by a tap, and the layout is recalculated
                // because the label size may have changed.
                mSideButtons[i].mDisable = false;
                mSideButtons[i].mSideItemTex.updateLayout();
            }
        }
        
        // Restacking runs even when there are no buttons, and does nothing until the texture is
        // loaded.
        updateBtnsTextsPlacement();
    }
    
    public void updateWBItem(int kelvin) {
        // Changes only the text below the WB icon; unlike updateSideItem, it does not recalculate
        // that button's layout.
        mSideButtons[ProSettingWheelUI.WHEEL_TYPE.WB.ordinal()].mSideItemTex.setTextBelow(getWBItemString(kelvin));
    }
    
    private String getWBItemString(int kelvin) {
        CameraApp app = CameraApp.getInstance();
        String wbString = null;
        
        // The same format is used in both branches; only the prefix differs, the auto label for
        // auto white balance and the manual flag otherwise.
        if (CaptureRequest.CONTROL_AWB_MODE_AUTO == 
                SettingsManager.get(
                        SettingsManager.WHITE_BALANCE).getValue()) {
        	
            wbString = String.format(
                    app.getString(R.string.pro_side_bar_wb_value), 
                    app.getString(R.string.pro_side_bar_auto),                                
                        Util.formatKelvin(kelvin));
        } else {
        	
            wbString = String.format(
                    app.getString(R.string.pro_side_bar_wb_value), 
                    app.getString(R.string.pro_side_bar_mf_m_flag),
                    Util.formatKelvin(kelvin));
                      
        }
        return wbString;
    }
    
    private String getText(SettingsManager.Key k) {
        String string = null;
        Setting setting = SettingsManager.get(k);
        List<?> vals = setting.getAllowedSupportedValues(SettingsManager.getCurrentCameraId());
        List<Integer> strRes = setting.getAllowedSupportedStrings(SettingsManager.getCurrentCameraId());
        // The allowed values and their string resources are read as parallel lists; a current
        // value missing from the allowed list yields null.
        int index = vals.indexOf(setting.getValue());
        if (index > -1) {
            string = CameraApp.getInstance().getResources().getString(strRes.get(index));
        }
        
        return string;
    }
    
    private String getExposureCompStringFromSetting() {
        Setting compSetting = SettingsManager.get(SettingsManager.AE_COMPENSATION);
        Rational compStep = SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        int index = (Integer) compSetting.getValue();       
        
        // Compensation is the step index times the step size, rounded to two decimals. Example:
        // index -2 with a step of 1/6 gives -0.333…, Math.round(-33.33) is -33, so the text is
        // "-0.33"; index 3 with a step of 1/3 gives "1.0".
        return String.valueOf((Math.round((index * compStep.floatValue()) * 100.0) / 100.0));
    }
    
    private int getWhiteBalanceDrawableFromSetting() {
        Setting setting = SettingsManager.get(SettingsManager.WHITE_BALANCE);
        // The media entry's mString for the current mode is returned and used as the icon
        // resource.
        int string = setting.getSetMediaForValue(setting.getValue()).mString;
        return string;
    }
    
    private String getManualFocusStringFromSetting() {
        Setting fSetting = SettingsManager.get(SettingsManager.FOCUS_MODE);
        Setting mfSetting = SettingsManager.get(SettingsManager.MANUAL_FOCUS);
        Float pos = SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        float max = 0;
        // A missing characteristic leaves max at 0, so a manual value of 0 then matches the start
        // flag instead of the max flag.
        max = (null == pos) ? 0 : pos.floatValue();
        
        int fVal = (Integer) fSetting.getValue();
        float mfVal = (Float) mfSetting.getValue();
        String focusString = "";
        
        // The default focus mode shows the auto label, FOCUS_MODE_MANUAL shows a manual label, and
        // any other mode leaves the string empty.
        if ((Integer) fSetting.getDefaultValue() == fVal) {
        	
            focusString = CameraApp.getInstance().getString(R.string.pro_side_bar_auto);
        } else if (SettingsManager.FOCUS_MODE_MANUAL == fVal) {
        	
            // Camera2 focus distances are in diopters, with 0 meaning infinity and the minimum
            // focus distance being the nearest point, so the nearest setting gets the start flag,
            // infinity gets the max flag, and anything between gets the manual flag.
            if (max == mfVal) {
            	
                focusString = CameraApp.getInstance().getString(R.string.pro_side_bar_mf_start_flag);
            } else if (0 == mfVal) {
            	
                focusString = CameraApp.getInstance().getString(R.string.pro_side_bar_mf_max_flag);
            } else {
            	
                focusString = CameraApp.getInstance().getString(R.string.pro_side_bar_mf_m_flag);
            }
        }
        
        return focusString;
    }
    
    public synchronized void setBackgroundColor(int color) {
        mBgColor = color;
        // The new colour reaches the background texture only while loaded; otherwise it is just
        // stored.
        if (mLoaded) {
            int[] colors = new int[] {
                    mBgColor, mBgColor, 
                    mBgColor, mBgColor
                };
            mBackgroundTex.setColors(colors);
        }

    }

    @Override
    public boolean onUiEvent(MotionEvent e) {
        if (!isVisible()) {
            return false;
        }
        
        boolean activated = false;
        
        // Buttons are offered the event only if the bar itself accepts it. A copy mapped back into
        // local coordinates is passed to each visible button in turn until one consumes it, and
        // the copy is then recycled. The result depends only on the buttons, not on the bar's own
        // handling.
        if (super.onUiEvent(e)) {
            MotionEvent reverseE = undoMotionEventTransforms(e);

            for (SideBarHolder item: mSideButtons) {
                activated = (item.mSideItemTex.isVisible()) && item.mSideItemTex.onUiEvent(reverseE);
                
                if (activated) {
                    break;
                }
            }
            
            reverseE.recycle();
            
        }
        
        return activated;
    }
    
    public void updateItemAlpha(boolean fromClick) {
        if (null == mSideButtons) {
            return;
        }
        
        // Fold taps (index 0) re-enable every button; any other tap re-enables all but the tapped
        // one. Alpha is applied only when called from a click.
        for (int i = 0 ; i < mSideButtons.length; i++) {
        	
            if (0 == mClickIndex) {
            	
                mSideButtons[i].mDisable = false;
            } else if (mClickIndex != i) {
            	
                mSideButtons[i].mDisable = false;
            }
            
            if (fromClick) {
            	
                setSideBarItemPriv(i);
            }
        }
    }
    
    private void setSideBarItemPriv(int idx) {
        if (mLoaded) {
        	
            // Disabled buttons become fully transparent and others fully opaque; the value is also
            // stored so later setAlpha calls keep it. Before loading nothing changes.
            float alpha = mSideButtons[idx].mDisable ? 0.0f : 1.0f;
            mSideButtons[idx].mSideItemTex.setAlpha(alpha);
            mSideButtons[idx].mAlpha = alpha;
        }
    }
    
    public void resetSideBarAlpha(float alpha) {
        // Only the stored multipliers change; the visible alpha updates on the next setAlpha call.
        int length = mSideButtons.length;
        for (int i = 0 ; i < length; i++) {
            mSideButtons[i].mAlpha = alpha;
        }
    }
    
    private void enterSelectedState() {
    	
        // Restores the previously tapped button, unless there was none or it was the fold button,
        // before a new tap is recorded.
        if (UNSPECIFIED != mClickIndex && 
                0 != mClickIndex &&
                    null != mRenderer) {
        	
            mSideButtons[mClickIndex].mDisable = false;
            setSideBarItemPriv(mClickIndex);
        }
    }
    
    private synchronized void updateBtnsTextsPlacement() {
        if (!mLoaded) {
            return;
        }
        
        final float den = mRenderer.getSurfaceDensity();
        // Buttons are stacked upward from the bottom edge, with the fold button lowest. Each
        // centre is spacing plus two radii above the previous one. Example: density 2, height 400
        // and a bar spacing of 10 give radius 50 and step 70, so button 0 sits at -130 and button
        // 1 at -10.
        float y = -getLayoutSize().y / 2.0f;
        float spacing = LayoutManager.getProModeBarSpacing() * den;
        float radius = 50 * den / 2.0f;
        mBottomBtnSpacing = radius + spacing;
        for (int i = 0; i < mCurrentSize; i++) {
            if (null != mSideButtons[i].mSideItemTex) {
                y = y + mBottomBtnSpacing;
                mSideButtons[i].mSideItemTex.setPostTranslation(0.0f, y, 0.0f);
                y += radius;
            }
        }
    }
    
    /**
     * Show or hide the Pro Ui Bar items based on if its supported
     */
    public void showOrHideSideBarIcons() {
        // Visibility follows whether each wheel setting is supported; the fold button is left
        // unchanged.
        if (null != mSideButtons[MF_IDX]) {
            mSideButtons[MF_IDX].mSideItemTex.setVisibility(ProSettingWheelUI.isSettingSupported(ProSettingWheelUI.WHEEL_TYPE.MF));
        }
        
        if (null != mSideButtons[WB_IDX]) {
            mSideButtons[WB_IDX].mSideItemTex.setVisibility(ProSettingWheelUI.isSettingSupported(ProSettingWheelUI.WHEEL_TYPE.WB));
        }
        
        if (null != mSideButtons[EXP_IDX]) {
            mSideButtons[EXP_IDX].mSideItemTex.setVisibility(ProSettingWheelUI.isSettingSupported(ProSettingWheelUI.WHEEL_TYPE.EXP));
        }
        
        if (null != mSideButtons[ISO_IDX]) {
            mSideButtons[ISO_IDX].mSideItemTex.setVisibility(ProSettingWheelUI.isSettingSupported(ProSettingWheelUI.WHEEL_TYPE.ISO));
        }
        
        if (null != mSideButtons[SHUTTER_IDX]) {
            mSideButtons[SHUTTER_IDX].mSideItemTex.setVisibility(ProSettingWheelUI.isSettingSupported(ProSettingWheelUI.WHEEL_TYPE.SHUTTER));
        }
    }
}
