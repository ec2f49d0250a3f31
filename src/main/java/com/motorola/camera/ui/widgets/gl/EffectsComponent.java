/*
 * Builds and drives the GL panel that lets the user pick a color effect and a scene mode.
 * loadTextures creates a hidden EffectsTexture, then initEffects reads the COLOR_MODE and
 * SCENE_MODE settings to build the button lists and the focused items. show pushes those lists,
 * focuses, rotation and position into the texture before revealing it. Taps come back through
 * onEffectSelected and onSceneSelected, which write the setting, dispatch a TOP_BAR_UPDATE trigger
 * and refresh the focus. Texture setup, drawing, show/hide and rotation share one lock on this
 * object.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.AlertPopup;
import com.motorola.camera.ui.widgets.gl.textures.EffectsTexture;

import java.util.ArrayList;
import java.util.List;

public class EffectsComponent extends iGlComponent implements EffectsTexture.OnEffectActionListener {
    private static final String TAG = EffectsComponent.class.getSimpleName();

    /**
     * One entry per selectable button: label string id, icon and pressed-icon ids, the setting
     * value it writes, and whether the texture draws a background behind it. Declaration order
     * matters, because initEffects sorts entries into effects and scenes by ordinal range. The
     * effect entries must stay contiguous between EFFECT_COLOR and EFFECT_COLOR_RAW, and the scene
     * entries between SCENE_AUTO and SCENE_LANDSCAPE, or a new constant will fall into neither
     * list.
     */
    public enum Resource {
        EFFECT_COLOR(R.string.setting_effect_color,
                     372,
                     372,
                     "none",
                     true),
        EFFECT_BLACK_WHITE(R.string.setting_effect_black_and_white,
                           371,
                           371,
                           "mono",
                           true),
        EFFECT_COLOR_RAW(R.string.setting_effect_color_raw,
                         372,
                         372,
                         "pure",
                         true),
        SCENE_AUTO(R.string.setting_scene_auto,
                   56,
                   57,
                   "auto",
                   false),
        SCENE_NIGHT(R.string.setting_scene_sports,
                   311,
                   312,
                   "sports",
                   false),
        SCENE_NIGHT_PORTRAIT(R.string.setting_scene_night_portrait,
                             214,
                             215,
                             "night-portrait",
                             false),
        SCENE_BACKLIGHT_PORTRAIT(R.string.setting_scene_backlight_portrait,
                                 58,
                                 59,
                                 "backlight-portrait",
                                 false),
        SCENE_NIGHT_LANDSCAPE(R.string.setting_scene_night_landscape,
                              212,
                              213,
                              "night-landscape",
                              false),
        SCENE_LANDSCAPE(R.string.setting_scene_landscape,
                                 83,
                                 84,
                                 "landscape",
                                 false);

        private final int sText;
        private final int sRes;
        private final int sResPressed;
        private final String sValue;
        private final boolean sShowBackground;

        Resource(int text, int res, int resPressed, String value,
                 boolean showBackground) {
            sText = text;
            sRes = res;
            sResPressed = resPressed;
            sValue = value;
            sShowBackground = showBackground;
        }

        public int getIcon() {
            return sRes;
        }

        public int getIconPressed() {
            return sResPressed;
        }

        public int getText() {
            return sText;
        }

        public String getValue() {
            return sValue;
        }

        public boolean shouldShowBackground() {
            return sShowBackground;
        }
    }

    /**
     * Created in loadTextures; every draw, event and show path dereferences it, so those calls
     * need the textures loaded first.
     */
    private EffectsTexture mEffectsTexture = null;

    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Built by initEffects and handed to the texture on each show, so they reflect the settings as
     * of the last initEffects call, not as of show.
     */
    private List<Resource> mEffectList;
    private List<Resource> mSceneList;
    /**
     * Currently highlighted effect and scene. Their equality with the tapped item is how repeated
     * taps are ignored.
     */
    private Resource mFocusEffect;
    private Resource mFocusScene;

    protected EffectsComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    synchronized public boolean loadTextures() {
        // The component is passed twice, as the effect-action listener and presumably as the
        // owning component.
        mEffectsTexture = new EffectsTexture(mTextureManager, mRenderer, this, this);
        mEffectsTexture.setViewSize(mViewSize);
        mEffectsTexture.loadTexture();
        // Starts hidden; show or animateShow reveals it.
        mEffectsTexture.setVisibility(false);

        // Here the texture is still invisible, so onRotate only records the orientation in the
        // base class. Placement happens later in show.
        onRotate(mOrientation);

        // Runs after the texture exists so the lists are ready before the first show.
        initEffects();

        return true;
    }

    @Override
    synchronized protected void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }

        mEffectsTexture.unloadTexture();
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Touches are only consumed while the panel is visible, so a hidden panel never steals
        // input from components behind it.
        if (mEffectsTexture.isVisible()) {
            return mEffectsTexture.onUiEvent(event);
        }

        return false;
    }

    @Override
    public boolean onPreDraw(float[] projectionMatrix,
                             float[] viewMatrix, float[] modelMatrix) {
        // The texture is pre-drawn before the animation tracker advances. Returning its visibility
        // tells the caller whether this component needs drawing at all.
        mEffectsTexture.onPreDraw(projectionMatrix, modelMatrix);
        // Handle all animations
        mAnimationTracker.animationUpdate(projectionMatrix);

        return mEffectsTexture.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize prevSurfaceSize, PreviewSize currSurfaceSize) {
        if (!isTexInitialized()) {
            return;
        }

        onRotate(mOrientation);
    }

    @Override
    public void onDrawFbo(float[] projectionMatrix, float[] viewMatrix, float[] modelMatrix) {
        mEffectsTexture.drawFbo(projectionMatrix, modelMatrix);
    }

    @Override
    synchronized public void onDraw(float[] projectionMatrix,
            float[] viewMatrix, float[] modelMatrix) {

        mEffectsTexture.draw(projectionMatrix, modelMatrix);
    }

    public void show(boolean animate, boolean fast) {
        // The string lookup runs outside the lock; only the texture updates need to be serialised
        // against drawing and rotation.
        Resources r = CameraApp.getInstance().getResources();
        synchronized (this) {
            if (!isTexInitialized()) {
                return;
            }
            mEffectsTexture.setTitle(r.getString(R.string.setting_effects_title),
                    r.getString(R.string.setting_scene_title));

            // Lists, focuses, rotation and position are re-pushed on every show, because onRotate
            // skips all placement while the panel is hidden.
            mEffectsTexture.setButtons(mEffectList, mSceneList);
            mEffectsTexture.setFocuses(mFocusEffect, mFocusScene);
            mEffectsTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
            mEffectsTexture.setPostTranslation(getEffectsTexturePosition());
            if (animate) {
                mEffectsTexture.animateShow(fast);
            } else {
                mEffectsTexture.setVisibility(true);
            }
        }
    }

    public void hide(boolean animate, boolean fast) {
        synchronized (this) {
            if (!isTexInitialized()) {
                return;
            }

            if (animate) {
                mEffectsTexture.animateHide(fast);
            } else {
                mEffectsTexture.setVisibility(false);
            }
        }
    }

    /**
     * Unsynchronised read. It reports false before the textures are initialised.
     */
    public boolean isEffectsVisible() {
        if (!isTexInitialized()) {
            return false;
        }

        if (mEffectsTexture != null) {
            return mEffectsTexture.isVisible();
        }
        return false;
    }

    @Override
    synchronized public void onRotate(int newRotation) {
        super.onRotate(newRotation);

        // A hidden panel is not repositioned here. show recomputes rotation and position the next
        // time it appears.
        if (!isTexInitialized() || !mEffectsTexture.isVisible()) {
            return;
        }

        mEffectsTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
        // The second argument is true only outside pro family mode.
        mEffectsTexture.placeTextures(mOrientation, !SettingsHelper.isProFamilyMode());
        mEffectsTexture.setPostTranslation(getEffectsTexturePosition());
    }

    /**
     * Returns the centre of the panel in view coordinates. The vertical value puts its top edge
     * topOffset below the view's upper half-height, where topOffset is the larger of the preview
     * top and the top bar height (0 when the bar is hidden). For example, with view height 2000,
     * topOffset 150 and layout height 400 at orientation 0, y = 1000 - 150 - 200 = 650. At 90 or
     * 270 degrees the layout width is used instead, since the panel is rotated.
     */
    private Vector3F getEffectsTexturePosition() {

        SettingTopBar topBar = (SettingTopBar) mTextureManager.getComponent(
                DrawOrder.SETTING_CONTROLS);
        float topBarHeight = topBar.isVisible() ? topBar.getLayoutSize().y
                : 0;

        float topOffset = Math.max(CameraApp.getInstance().getPreviewRect().top, topBarHeight);

        Vector3F menuPosition = topBar.getSettingItemPosition(SettingsManager.HASSELBLAD_MENU);
        float MenuOffset = 0;
        // Horizontal offset is non-zero only in pro family mode when the top bar reports a
        // position for the menu item. It aligns the panel with that item, adjusted by half the
        // panel's rotated extent and half of topOffset. Otherwise x stays 0.
        if (SettingsHelper.isProFamilyMode() && menuPosition != null) {
            if (mOrientation == 0 || mOrientation == 180) {
                MenuOffset = menuPosition.x + mEffectsTexture.getLayoutSize().x/2.f - topOffset/2;
            } else {
                MenuOffset = menuPosition.x - mEffectsTexture.getLayoutSize().y/2.f + topOffset/2;
            }
        }

        if (mOrientation == 0 || mOrientation == 180) {
            return new Vector3F(MenuOffset, mViewSize.height / 2.0f - topOffset
                    - mEffectsTexture.getLayoutSize().y / 2.0f, 0.0f);
        } else {
            return new Vector3F(MenuOffset, mViewSize.height / 2.0f - topOffset
                    - mEffectsTexture.getLayoutSize().x / 2.0f, 0.0f);
        }
    }

    public void initEffects() {
        final String effectValue =
                SettingsManager.get(SettingsManager.COLOR_MODE).getValue();
        final String sceneValue =
                SettingsManager.get(SettingsManager.SCENE_MODE).getValue();

        // Set the focused effect/scene to the defaults first
        mFocusScene = Resource.SCENE_AUTO;
        mFocusEffect = Resource.EFFECT_COLOR;

        mEffectList = new ArrayList<>();
        mSceneList = new ArrayList<>();

        List<String> sceneSupportedValues = SettingsManager
                .get(SettingsManager.SCENE_MODE).getSupportedValues(
                        SettingsManager.getCurrentCameraId());
        List<String> colorSupportedValues = SettingsManager
                .get(SettingsManager.COLOR_MODE).getSupportedValues(
                        SettingsManager.getCurrentCameraId());

        // One pass over all constants. A constant joins a list only if the camera reports its
        // value as supported. Focus follows the current setting value even when that value is not
        // in the supported list.
        for (Resource resource : Resource.values()) {
            if (resource.ordinal() >= Resource.EFFECT_COLOR.ordinal()
                    && resource.ordinal() <= Resource.EFFECT_COLOR_RAW.ordinal()) {

                if (colorSupportedValues.contains(resource.getValue())) {
                    mEffectList.add(resource);
                }

                if (resource.getValue().equals(effectValue)) {
                    mFocusEffect = resource;
                }

            } else if (resource.ordinal() >= Resource.SCENE_AUTO.ordinal()
                    && resource.ordinal() <= Resource.SCENE_LANDSCAPE.ordinal()) {

                if (sceneSupportedValues.contains(resource.getValue())) {
                    mSceneList.add(resource);
                }

                if (resource.getValue().equals(sceneValue)) {
                    mFocusScene = resource;
                }

            }
        }
    }

    @Override
    public void onEffectSelected(Resource effectSelected) {
        if (Util.DEBUG) {
            Log.d(TAG, "onEffectSelected: value = " + effectSelected.getValue());
        }

        // Tapping the already focused effect does nothing, so no setting write or event is
        // produced.
        if (mFocusEffect.equals(effectSelected)) {
            return;
        }

        mFocusEffect = effectSelected;
        // The setting is written and the top bar notified before the texture highlight moves.
        setEffect(mFocusEffect.getValue(), true);
        mEffectsTexture.setFocuses(mFocusEffect, mFocusScene);

        // Check to see if we have to show the first time set pure raw dialog.
        Setting firstTimeSetPureRawSetting =
                SettingsManager.get(SettingsManager.FIRST_TIME_SET_PURE_RAW);
        // The first-time dialog is considered only when the raw effect is chosen and the stored
        // flag is true. The popup is given the same key, so dismissing it for the future can clear
        // the flag.
        if ("pure".equals(effectSelected.getValue())
                && (Boolean) firstTimeSetPureRawSetting.getValue()) {
            showFirstTimeSetPureRawDialog(SettingsManager.FIRST_TIME_SET_PURE_RAW);
        }
    }

    @Override
    public void onSceneSelected(Resource sceneSelected) {
        if (Util.DEBUG) {
            Log.d(TAG, "onSceneSelected: value = " + sceneSelected.getValue());
        }

        if (mFocusScene.equals(sceneSelected)) {
            return;
        }

        mFocusScene = sceneSelected;
        setScene(mFocusScene.getValue(), true);
        mEffectsTexture.setFocuses(mFocusEffect, mFocusScene);
    }

    // Set Mode
    private void setEffect(String value, boolean force) {
        SettingsManager.set(SettingsManager.COLOR_MODE, value);
        if (force) {
            dispatchEvent(SettingsManager.COLOR_MODE);
        }
    }

    private void setScene(String value, boolean force) {
        SettingsManager.set(SettingsManager.SCENE_MODE, value);
        if (force) {
            dispatchEvent(SettingsManager.SCENE_MODE);
        }
    }

    /**
     * Packs the setting's key name and its update type into a Bundle and sends it through the
     * renderer as a TOP_BAR_UPDATE trigger. Receivers read the "SETTING" and "SETTING_UPDATE_TYPE"
     * entries.
     */
    private void dispatchEvent(SettingsManager.Key key) {
        Bundle args = new Bundle();
        args.putString("SETTING", key.mName);
        args.putSerializable("SETTING_UPDATE_TYPE",
                SettingsManager.get(key).getUpdateType());
        mRenderer.dispatchEvent(new Trigger(Trigger.Event.TOP_BAR_UPDATE, args));
    }

    private void showFirstTimeSetPureRawDialog(SettingsManager.Key key) {
        AlertPopup.AlertPopupData dialogData = new AlertPopup.AlertPopupData();
        dialogData.title = R.string.dialog_first_time_set_pure_raw_title;
        dialogData.message = R.string.dialog_first_time_set_pure_raw_message;
        dialogData.dismissFutureDialogSetting = key;
        // The positive button only closes the popup; it has no other action.
        dialogData.setPositiveButton(R.string.dialog_got_it, popup -> { });
        Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, dialogData);
    }
}
