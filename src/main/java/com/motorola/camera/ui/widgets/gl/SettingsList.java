/*
 * Builds and draws the settings menu as GL textures: a background frame, a header toolbar, a
 * scrollable list of setting rows, a popup list for picking one of a row's values, and an optional
 * photo-size picker. A background thread creates every row into an insertion-ordered map keyed by
 * SettingKey; setMainListSettings then binds each size row to a camera id and copies into the list
 * adapter only the rows the device, camera and mode support. State-machine events drive showing,
 * hiding, scrolling and refreshing, while touch input goes first to the photo-size picker, then to
 * the popup, then to the main list and header. Choices are written through SettingsManager, either
 * to the live setting when the row's camera is the current one or persisted for that row's camera
 * id. Most work waits until loadTextures has run: stateChanged returns early before then, and
 * unloadTextures undoes the listener registration it performs.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.camera2.CameraCharacteristics;
import android.opengl.GLES20;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.LocationManager;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.QuickLaunch;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.VideoFormat;
import com.motorola.camera.detector.results.tidbit.actions.AmazonProduct.AmazonSearch;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.WaterMarkEditorStates;
import com.motorola.camera.instrumentreport.DeveloperMenu;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.saving.location.OnStorageChangeListener;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.ModSettingsMapper;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.Setting.UpdateType;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.LayoutBounds;
import com.motorola.camera.ui.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.widgets.gl.textures.PopupListItem;
import com.motorola.camera.ui.widgets.gl.textures.ScrollableListTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.ui.widgets.gl.textures.settings.PhotoSizeSettingTexture;
import com.motorola.camera.ui.widgets.gl.textures.settings.SettingListElementTitle;
import com.motorola.camera.ui.widgets.gl.textures.settings.SettingsListCategoryElement;
import com.motorola.camera.ui.widgets.gl.textures.settings.SettingsListElement;
import com.motorola.camera.ui.widgets.gl.textures.settings.SettingsListLinkElement;
import com.motorola.camera.ui.widgets.gl.textures.settings.SettingsListPopupElement;
import com.motorola.camera.ui.widgets.gl.textures.settings.SettingsListToggleElement;
import com.motorola.camera.ui.widgets.gl.textures.settings.SettingsListUrlElement;
import com.motorola.camera.utility.LensApiHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Component responsible for drawing the list of main settings.
 * Settings are grouped into categories: external display, rear camera, front camera,
 * external camera, capture, AI, smart camera, save and about settings.
 */
class SettingsList extends iGlComponent implements OnStorageChangeListener {
    private static final String TAG = "SettingsList";

    /**
     * Resolved once when the class is first loaded, so CameraApp.getInstance() must already return
     * the application at that point; used as the fill of the header toolbar created in
     * loadTextures.
     */
    private static final int HEADER_BACKGROUND_COLOR =
            CameraApp.getInstance().getColor(R.color.settings_header_background);
    /**
     * Applied to the main list texture in loadTextures through setBackgroundColor; like the header
     * color it is read from resources only once per process.
     */
    private static final int LIST_BACKGROUND_COLOR =
            CameraApp.getInstance().getColor(R.color.settings_list_background);

    // Listener for print mod attach changes
    private SettingChangeListener<Boolean> mPrintModListener;


    /**
     * Keys of the rows in mSettingListMap. Display order comes from the insertion order in
     * initializeButtonList, because the map is a LinkedHashMap, not from the order declared here;
     * for example UBIFOCUS sits under the AI keys here but is inserted with the capture rows. The
     * number of constants only sizes the map.
     */
    private enum SettingKey {
        // External display settings
        EXTERNAL_DISPLAY_SETTINGS,
        DUAL_SCREEN_REVIEW,
        DUAL_SCREEN_ANIMATION,

        // Rear camera settings
        REAR_CAT,
        PHOTO_SIZE_REAR,
        VIDEO_SIZE_REAR,
        VIDEO_SLOW_MO_SIZE_REAR,
        /**
         * Created for every device but kept in the adapter only when back video switching is
         * supported and at least one size is allowed; its camera id comes from
         * SettingsManager.getBackVideoCamera().
         */
        VIDEO_SIZE_ACTION,

        // Front camera settings
        FRONT_CAT,
        PHOTO_SIZE_FRONT,
        VIDEO_SIZE_FRONT,
        VIDEO_SLOW_MO_SIZE_FRONT,
        FRONT_MIRROR,
        /**
         * A popup row whose choice is written to the HDR setting when its camera is current;
         * setMainListSettings binds it to the front camera id.
         */
        HDR_FRONT,

        // External camera settings
        EXTERNAL_CAT,
        PHOTO_SIZE_EXTERNAL,
        VIDEO_SIZE_EXTERNAL,
        VIDEO_SLOW_MO_SIZE_EXTERNAL,

        // Save settings
        SAVE_SETTINGS_CAT,
        STORAGE,
        GEO_LOCATION,
        WATER_MARK,

        // Capture settings
        CAPTURE_SETTINGS_CAT,
        QUICK_CAPTURE,
        CAPTURE_TAP_ANYWHERE,
        SHUTTER_SOUND,
        ASSISTIVE_GRID,
        PRO_LEVELER,
        CAPTURE_REVIEW,
        DIGITAL_ZOOM,
        /**
         * Shares its title with CAPTURE_REVIEW; each of the two needs at least two allowed values
         * to stay listed, and ModPrintAttachedListener rebuilds the list when the print-mod flag
         * flips.
         */
        CAPTURE_REVIEW_PRINT,

        // AI settings
        AI_SETTINGS_CAT,
        AUTO_SMILE_CAPTURE,
        GESTURE_CAPTURE,
        COMPOSITION_CAPTURE,
        /**
         * Although grouped with the AI keys, this row is inserted among the capture rows, and
         * stateChanged forces it off when settings close outside photo mode.
         */
        UBIFOCUS,

        // Google lens
        GOOGLE_LENS_CAT,
        /**
         * Removed from the adapter whenever LensApiHelper reports the lens feature unavailable; it
         * also counts toward keeping the AI category header.
         */
        GOOGLE_LENS,
        /**
         * Only listed when SettingsHelper.isSceneDetectionSupported(); this row can carry a
         * first-use dot that updateSettingStatus shows and the settings-closed handler clears.
         */
        SCENE_DETECTION,

        // Amazon scan
        SMART_CAMERA_CAT,
        AMAZON_BARCODE,
        /**
         * The terms and privacy rows open URLs taken from the search helper and are removed
         * together with their category when that search feature is not supported.
         */
        AMZ_TERMS,
        AMZ_PRIVACY,

        // About settings
        ABOUT_CAT,
        QUICK_TUTORIAL,
        /**
         * Dropped from the adapter unless DeveloperMenu.isMenuEnabled() returns true.
         */
        DEBUG,
        LICENSES
    }

    /**
     * The animation durations.
     */
    private static final long ANIM_DURATION = 260;

    /**
     * The animation tracking indices.
     */
    private static final int ANIM_LIST_SHOW = 0;
    /**
     * Slots under which the show, hide and popup-fade animations are registered with
     * mAnimationTracker; the popup fade clears its own ANIM_POPUP slot when it ends, and onRotate
     * cancels every tracked animation before recomputing positions.
     */
    private static final int ANIM_LIST_HIDE = 1;
    private static final int ANIM_POPUP = 2;

    /**
     * Rebuilds the main list only when the print-mod attached flag actually changes. The instance
     * initializer snapshots the flag when the listener is created in loadTextures, so a
     * notification carrying the same value does nothing; a real change is posted to mHandler so
     * setMainListSettings runs on that thread rather than inside the settings callback.
     */
    private class ModPrintAttachedListener implements SettingChangeListener<Boolean> {
        private boolean currentValue;

        {
            // Taking the starting value at construction keeps the first notification from
            // triggering a rebuild when the attach state is unchanged.
            Setting<Boolean> printSetting = SettingsManager.get(SettingsManager.MOD_PRINT_ATTACHED);
            currentValue = printSetting.getValue();
        }

        @Override
        public void onChange(Setting<Boolean> printModAttached) {
            boolean enabled = printModAttached.getValue();
            // Comparing against the cached value filters repeated notifications; for example false
            // then false then true leads to exactly one rebuild, on the switch to true.
            if (enabled != currentValue) {
                currentValue = enabled;
                mHandler.post(SettingsList.this::setMainListSettings);
            }
        }
    }

    /**
     * Surface density from the renderer, set in loadTextures; every dp constant in this class (the
     * 64 dp header gap, the 56 dp popup row, the 36 dp slide and the toolbar margins) is
     * multiplied by it.
     */
    private float mDensity;
    /**
     * Stays null unless SettingsHelper.isPhotoSizeSettingSupported() was true when textures
     * loaded, so every draw, touch and state path checks it before use.
     */
    private PhotoSizeSettingTexture mPhotoSizeSettingTexture;
    private FrameTexture mBackgroundTexture;
    private com.motorola.camera.ui.widgets.gl.textures.ToolbarTexture mHeaderTexture;
    /**
     * The main scrollable list; its visibility decides whether onUiEvent handles input at all and
     * is what onPreDraw returns.
     */
    private ScrollableListTexture mSettingsListTexture;
    /**
     * Holds the rows actually shown, a subset of mSettingListMap values in map order;
     * setMainListSettings clears and refills it.
     */
    private ListAdapter mSettingsListAdapter;
    private ScrollableListTexture mSettingsPopupListTexture;
    /**
     * Filled with pooled PopupListItem rows each time a popup row is opened, and cleared when
     * textures unload.
     */
    private ListAdapter mSettingsPopupListAdapter;

    /**
     * Offset of 36 dp on y that show and hide animations scale by (1 - value) and add to each
     * panel's resting position; at density 3 the offset is 108 px at value 0, 54 px at value 0.5
     * and 0 at value 1.
     */
    private Vector3F mSlideDelta;
    /**
     * Resting positions of the background, header and list, recomputed by setListPositionInitial
     * on load and rotation and used as the end point of the slide animations.
     */
    private Vector3F mBackgroundOnPos = new Vector3F();
    private Vector3F mHeaderOnPos = new Vector3F();
    private Vector3F mListOnPos = new Vector3F();

    /**
     * Derived from mOrientation in onRotate: portrait for 0 and 180 degrees, inverted for 90 and
     * 180 degrees.
     */
    private boolean mIsPortrait;
    private boolean mIsInverted;
    /**
     * True only after an ACTION_DOWN that some child consumed; later moves are tracked only while
     * it is set, and a move beyond the slop, an unhandled action or the UP itself clears it.
     */
    private boolean mOnDownHandled = false;
    /**
     * Scaled touch slop from ViewConfiguration, set in loadTextures; a move shorter than this on
     * both axes is not treated as a drag.
     */
    private float mDragTouchSlop;
    /**
     * Coordinates of the last DOWN or UP that reached the dispatch part of onUiEvent; move
     * distance is measured from here.
     */
    private PointF mOnDownCoords;

    /**
     * The row whose popup is open or was just clicked; it is cleared whenever the popup closes,
     * the photo-size picker takes over, or the click needs no popup.
     */
    private SettingsListElement mSelectedElement;
    /**
     * Synchronized LinkedHashMap sized so every key fits without rehashing: 47 keys give (int)(47
     * * 4 / 3f) + 1 = 63 buckets, and 63 * 0.75 = 47.25 is above 47. The wrapper only guards
     * single calls, so every loop over its values is wrapped in synchronized (mSettingListMap).
     */
    private final Map<SettingKey, SettingsListElement> mSettingListMap = Collections.synchronizedMap(
            new LinkedHashMap<>((int) (SettingKey.values().length * 4/3f) + 1));

    /**
     * Set by stateChanged when a mode change arrives before the background thread has filled the
     * map; the GL-thread runnable in loadTextures consumes it and runs setMainListSettings.
     */
    private boolean mDelayedSetMainListSettings = false;
    /**
     * Pool of reusable popup rows that grows to the largest value count of any setting via
     * addMorePopupListItems and only empties when textures unload.
     */
    private List<PopupListItem> mPopupElementList = new ArrayList<>();
    /**
     * Volatile because it is set on the handler thread after new popup rows are created and read
     * in onPreDraw on the GL thread, which loads their textures.
     */
    private volatile boolean mLoadNewTextures = false;

    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Applies a value picked in the popup. It closes the popup first, then routes by the row's
     * setting: picture sizes, video sizes, slow-motion sizes and front HDR each write the live
     * setting when the row's camera is current, or persist the value for that row's camera id
     * otherwise. Afterwards the selection is cleared and all visible rows are refreshed.
     */
    private ListTexture.OnItemClickListener mPopupListener = new ListTexture.OnItemClickListener() {
        @Override
        public void onItemClick(final ListTexture list, Texture item, int position) {
            // Marks only the tapped position as selected so the popup shows the new choice even if
            // it is drawn again before it hides.
            for(int i = 0; i < mSettingsPopupListAdapter.size(); i++) {
                PopupListItem mPopupListItem = (PopupListItem) mSettingsPopupListAdapter.get(i);
                mPopupListItem.setSelected(i == position);
            }

            // The cast is taken before the popup closes; e is null when no row was selected, and
            // then no setting is written.
            final SettingsListPopupElement e = (SettingsListPopupElement) mSelectedElement;
            mSettingsPopupListTexture.setVisibility(false);
            // The close trigger goes out before any setting write, so the state machine leaves the
            // popup state regardless of which branch follows.
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.SETTINGS_CLOSE_POPUP));

            if (e != null) {
                PopupListItem selectedItem = (PopupListItem) item;
                // Updates the row's own displayed value right away, independent of whether the
                // live setting changes below.
                e.setListValue(selectedItem.getValue());
                // Picture size rows: for the current camera, PICTURE_SIZE is set only if the value
                // differs, and SETTINGS_UPDATE_PARAM is posted only when the update type is not
                // NONE and the mode is not a standard aspect ratio mode.
                if (SettingsManager.getPictureSizeSettingsMap().containsKey(e.getSetting())) {
                    Setting<Size> pictureSizeSetting =
                            SettingsManager.get(SettingsManager.PICTURE_SIZE);
                    Size value = (Size) selectedItem.getValue();
                    if (TextUtils.equals(e.getCameraId(), SettingsManager.getCurrentCameraId())) {
                        // Picking the value already in use writes nothing and sends no trigger, so
                        // reselecting the current size causes no reconfiguration.
                        if (!pictureSizeSetting.getValue().equals(value)) {
                            SettingsManager.set(SettingsManager.PICTURE_SIZE, value);

                            UpdateType type = pictureSizeSetting.getUpdateType();

                            if (type != UpdateType.NONE && !SettingsHelper.isStandardAspectRatioMode()) {
                                dispatchViaHandler(new Trigger(Trigger.Event.SETTINGS_UPDATE_PARAM, type));
                            }
                        }
                    } else {
                        // For a camera that is not current, only the persisted value for that
                        // camera id is written; the live setting is left untouched.
                        pictureSizeSetting.getPersistBehavior().performWrite(pictureSizeSetting, value, e.getCameraId());
                    }
                    // Runs in both the current-camera and other-camera cases so the zoom-blending
                    // companion value follows the chosen size.
                    SettingsManager.consistZoomBlendingWithMain(pictureSizeSetting, e.getCameraId(), value);
                } else if (SettingsManager.getVideoSettingsMap().containsKey(e.getSetting())) {
                    Setting<VideoFormat> videoSizeSetting =
                            SettingsManager.get(SettingsManager.VIDEO_SIZE);
                    VideoFormat value = (VideoFormat) selectedItem.getValue();
                    if (TextUtils.equals(e.getCameraId(), SettingsManager.getCurrentCameraId())) {
                        if (!videoSizeSetting.getValue().equals(value)) {
                            SettingsManager.set(SettingsManager.VIDEO_SIZE, value);

                            UpdateType type = videoSizeSetting.getUpdateType();

                            if (type != UpdateType.NONE) {
                                dispatchViaHandler(new Trigger(Trigger.Event.SETTINGS_UPDATE_PARAM, type));
                            }
                        }
                    } else {
                        videoSizeSetting.getPersistBehavior().performWrite(videoSizeSetting, value, e.getCameraId());
                    }

                    // The zoom range toast appears only in MODE_VIDEO, with zoom blending supported
                    // and the rear video camera edited. It fires only when the chosen size limits
                    // the zoom range.
                    if ((SettingsHelper.getCurrentMode() == SettingsManager.MODE_VIDEO)
                            && SettingsHelper.isZoomBlendingSupported()
                            && e.getCameraId().equals(SettingsManager
                            .getVideoSettingsMap().get(SettingsManager.VIDEO_SIZE_REAR))
                            && SettingsHelper.isZoomRangeLimited(value)) {
                        Notifier notifier = Notifier.getInstance();

                        notifier.notify(Notifier.TYPE.SHOW_TOAST, R.string.toast_zoom_range_limited);
                    }
                    SettingsManager.consistZoomBlendingWithMain(videoSizeSetting, e.getCameraId(), value);
                } else if (SettingsManager.getVideoSlowSettingsMap().containsKey(e.getSetting())) {
                    Setting<VideoFormat> videoSlowMoSizeSetting =
                            SettingsManager.get(SettingsManager.VIDEO_SLOW_MO_SIZE);
                    VideoFormat value = (VideoFormat) selectedItem.getValue();
                    if (TextUtils.equals(e.getCameraId(), SettingsManager.getCurrentCameraId())) {
                        if (!videoSlowMoSizeSetting.getValue().equals(value)) {
                            SettingsManager.set(SettingsManager.VIDEO_SLOW_MO_SIZE, value);

                            UpdateType type = videoSlowMoSizeSetting.getUpdateType();

                            if (type != UpdateType.NONE) {
                                dispatchViaHandler(new Trigger(Trigger.Event.SETTINGS_UPDATE_PARAM, type));
                            }
                        }
                    } else {
                        videoSlowMoSizeSetting.getPersistBehavior().performWrite(videoSlowMoSizeSetting, value, e.getCameraId());
                    }
                    SettingsManager.consistZoomBlendingWithMain(videoSlowMoSizeSetting, e.getCameraId(), value);
                } else if (e.getSetting() == SettingsManager.HDR_FRONT) {
                    Integer value = (Integer) selectedItem.getValue();
                    Setting<Integer> hdrSetting = SettingsManager.get(SettingsManager.HDR);
                    if (TextUtils.equals(e.getCameraId(), SettingsManager.getCurrentCameraId())) {
                        if (!hdrSetting.getValue().equals(value)) {
                            SettingsManager.set(SettingsManager.HDR, value);

                            // update HDR (Motion Photo) icon state
                            SettingTopBar settingTopBar = (SettingTopBar) mTextureManager
                                    .getComponent(DrawOrder.SETTING_CONTROLS);
                            settingTopBar.updateMotionPhotoState();

                            dispatchViaHandler(new Trigger(Trigger.Event.SETTINGS_UPDATE));
                        }
                    } else {
                        hdrSetting.getPersistBehavior().performWrite(hdrSetting, value, e.getCameraId());
                    }

                }
            }
            // Clearing the selection before updateSettings keeps later touch handling from
            // treating the closed popup's row as active.
            mSelectedElement = null;
            updateSettings();
        }

        // Moves the pressed highlight to the touched row as the finger goes down, before any click
        // decides the value.
        @Override
        public void onItemTouchDown(ListTexture listTexture, Texture item, int position) {
            for (int i = 0; i < mSettingsPopupListAdapter.size(); i++){
                PopupListItem mPopupListItem = (PopupListItem) mSettingsPopupListAdapter.get(i);
                mPopupListItem.setSelected(i == position);
            }
        }

        @Override
        public void onItemTouchUp(ListTexture listTexture, Texture item, int position) {
            // Clears the highlight of the released row only; onItemClick then marks the chosen row
            // again.
            PopupListItem mPopupListItem = (PopupListItem) item;
            mPopupListItem.setSelected(false);
        }

        @Override
        public void onEmptySpaceTouched(ListTexture list) {
            // No-op
        }
    };

    /**
     * Handles taps on main list rows. The row's own onClick runs first, which is enough for
     * toggles and links; popup rows then either close an open popup, open the photo-size picker,
     * open the value popup, or show a toast explaining why the value cannot change.
     */
    private ListTexture.OnItemClickListener mMainListener = new ListTexture.OnItemClickListener() {
        @Override
        public void onItemClick(final ListTexture list, Texture item, int position) {
            mSelectedElement = (SettingsListElement) item;
            // onClick runs for every row type before the popup checks, so toggles and links have
            // already acted by the time the non-popup branch clears the selection.
            mSelectedElement.onClick();
            if (mSelectedElement instanceof SettingsListPopupElement) {
                // While the app runs in secure mode, a storage row with more than one option is
                // blocked with a toast and the method returns before any popup opens.
                if(mSelectedElement.getSetting() == SettingsManager.STORAGE && CameraApp.getInstance().isSecure()){
                    if(mSelectedElement.getValueStrings().size() > 1){
                        Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, R.string.dialog_switch_storage_disabled);
                        return;
                    }
                }
                // A second tap on a popup row while the popup is showing acts as a close.
                if (mSettingsPopupListTexture.isVisible()) {
                    mSettingsPopupListTexture.setVisibility(false);
                    mSelectedElement = null;
                    mRenderer.dispatchEvent(new Trigger(Trigger.Event.SETTINGS_CLOSE_POPUP));
                } else if (!isChangingSizeInPanoMode() && (mPhotoSizeSettingTexture != null) &&
                        (SettingsHelper.isPhotoSizeSettingSupported()) &&
                        SettingsManager.getPictureSizeSettingsMap().containsKey(mSelectedElement.getSetting())) {
                    // The picker receives the row's setting and camera id itself, so the selection
                    // is cleared and the state machine is told the picker opened.
                    mPhotoSizeSettingTexture.refreshSetting(mSelectedElement.getSetting(), ((SettingsListPopupElement) mSelectedElement).getCameraId());
                    mSelectedElement = null;
                    mRenderer.dispatchEvent(new Trigger(Trigger.Event.PHOTO_SIZE_SETTING_OPENED));
                } else if (!isChangingSizeInPanoMode() && mSelectedElement.getValueStrings().size() > 1) {
                    // The adapter is cleared because the same pooled items are reused by every
                    // popup row.
                    mSettingsPopupListAdapter.clear();
                    int idx = 0;
                    for (Map.Entry<Object, String> entry: mSelectedElement.getValueStrings().entrySet()) {
                        if (idx == mPopupElementList.size()) {
                            break;
                        }
                        PopupListItem popupItem = mPopupElementList.get(idx);
                        popupItem.setValueAndText(entry.getKey(), entry.getValue());
                        // Pre-selects the entry whose key equals the row's current value.
                        popupItem.setSelected(entry.getKey().equals(mSelectedElement.getValue()));
                        mSettingsPopupListAdapter.add(popupItem);
                        idx++;
                    }
                    // The popup is positioned next to the selected row before the delayed fade
                    // makes it visible.
                    updatePopupListTranslation();

                    animateShowPopupList();
                } else {
                    // Reached with fewer than two values or a locked size mode: picture sizes get
                    // a RAW-specific or general toast, front HDR gets its own toast, any other row
                    // is silent, and the selection is dropped.
                    if (SettingsManager.getPictureSizeSettingsMap().containsKey(mSelectedElement.getSetting())) {
                        if (SettingsHelper.isFileFormatRaw()) {
                            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, R.string.toast_raw_resolution_cannot_change);
                        } else {
                            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, R.string.toast_resolution_cannot_change);
                        }
                    } else if (mSelectedElement.getSetting() == SettingsManager.HDR_FRONT) {
                        Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, R.string.toast_hdr_not_available);
                    }
                    mSelectedElement = null;
                }
            } else {
                // Non-popup rows keep no selection after their own onClick.
                mSelectedElement = null;
            }
        }

        @Override
        public void onItemTouchDown(ListTexture list, Texture itemTexture, int index) {
            // Gives pressed feedback on the row under the finger; onUiEvent resets it if the touch
            // turns into a drag.
            SettingsListElement listElement = (SettingsListElement) itemTexture;
            listElement.onDown();
        }

        @Override
        public void onItemTouchUp(ListTexture list, Texture itemTexture, int index) {
            SettingsListElement settingsListElement = (SettingsListElement) itemTexture;
            settingsListElement.onUp();
        }

        @Override
        public void onEmptySpaceTouched(ListTexture list) {
            // Touches on empty space are ignored here; onUiEvent then falls back to the header.
            return;
        }

        // The rear picture size is locked in MODE_PANORAMA and the front picture size in MODE_LENOVO_SELFIE. Clicks
        // on them then produce the toast instead of a picker.
        public boolean isChangingSizeInPanoMode() {
            // With no selected row there is nothing to lock, so the check answers false.
            if (mSelectedElement == null) {
                return false;
            }
            return (mSelectedElement.getSetting() == SettingsManager.PICTURE_SIZE_REAR &&
                            SettingsHelper.getCurrentMode() == SettingsManager.MODE_PANORAMA) ||
                    (mSelectedElement.getSetting() == SettingsManager.PICTURE_SIZE_FRONT &&
                            SettingsHelper.getCurrentMode() == SettingsManager.MODE_LENOVO_SELFIE);
        }

        // animate the show of popup list
        public void animateShowPopupList() {
            // Waits 200 ms, then fades the popup from alpha 0 to 1 over 200 ms while the main list
            // renders continuously. When the fade ends the popup stays only if both lists are
            // still visible; if either was hidden during the wait or the fade, the popup is hidden
            // and no open trigger is sent.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FadeAnimation fadeAnimation = new FadeAnimation(new AnimationCallbackAdapter() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            super.onAnimationStart(animation);
                            mSettingsPopupListTexture.setAlpha(0);
                            mSettingsPopupListTexture.setVisibility(true);
                            mSettingsListTexture.requestRenderContinuously(mSettingsListTexture);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            super.onAnimationEnd(animation);
                            // Frees the ANIM_POPUP slot so a later rotation does not cancel an
                            // animation that already finished.
                            mAnimationTracker.cancelAnimation(ANIM_POPUP);
                            mSettingsListTexture.requestRenderWhenDirty(mSettingsListTexture);
                            if (mSettingsListTexture.isVisible() && mSettingsPopupListTexture.isVisible()) {
                                mSettingsPopupListTexture.setAlpha(1);
                                // SETTINGS_OPEN_POPUP is sent only after the fade completes, so
                                // the state machine enters the popup state when the popup is fully
                                // shown.
                                mRenderer.dispatchEvent(new Trigger(Trigger.Event.SETTINGS_OPEN_POPUP));
                            } else {
                                mSettingsPopupListTexture.setVisibility(false);
                            }
                        }
                    }, 200, 0, 1, Animation.RepeatMode.RESTART, 0);
                    fadeAnimation.startAnimation(mSettingsPopupListTexture, mOrientation);
                    mAnimationTracker.addAnimation(fadeAnimation, ANIM_POPUP);
                }
            }, 200);
        }
    };

    /**
     * Runs on the thread that reports the storage change: an open popup is closed because its
     * storage choices may be stale, then the storage row reloads its value strings through
     * initializeSetting(true) and the list is marked for redraw.
     */
    private SettingChangeListener<Integer> mStorageChangeListener = new SettingChangeListener<Integer>() {
        @Override
        public void onChange(Setting<Integer> storageSetting) {
            if (mSettingsPopupListTexture.isVisible()) {
                mSettingsPopupListTexture.setVisibility(false);
                mSelectedElement = null;
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.SETTINGS_CLOSE_POPUP));
            }
            if (mSettingListMap.containsKey(SettingKey.STORAGE)) {
                SettingsListElement storageElement = mSettingListMap.get(SettingKey.STORAGE);

                storageElement.initializeSetting(true);

                mSettingsListTexture.setDirty();
            }
        }
    };

    /**
     * Refreshes the geo location toggle when the location setting changes.
     */
    private SettingChangeListener<Boolean> mLocationEnableChangeListener = new SettingChangeListener<Boolean>() {
        // Posted to mHandler so the toggle is read and refreshed on that thread. When the location
        // provider is enabled, a toast appears if the toggle ends up on, and the list redraws only
        // if the value actually changed; if the row is absent, enabled is treated as false and
        // nothing is shown.
        @Override
        public void onChange(Setting<Boolean> locationSetting) {
            mHandler.post(() -> {
                boolean changed = false;
                boolean enabled;
                if (mSettingListMap.containsKey(SettingKey.GEO_LOCATION)) {
                    SettingsListToggleElement geoLocation =
                            (SettingsListToggleElement) mSettingListMap.get(SettingKey.GEO_LOCATION);
                    boolean oldValue = (Boolean) geoLocation.getValue();
                    geoLocation.refreshValue();
                    enabled = (Boolean) geoLocation.getValue();
                    // Comparing before and after refreshValue avoids a redraw when the setting
                    // notification did not change what the toggle shows.
                    changed = enabled != oldValue;
                } else {
                    enabled = false;
                }
                if (LocationManager.isLocationProviderEnabled()) {
                    if (enabled) {
                        Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, R.string.toast_geotag_message);
                    }
                    if (changed) {
                        mSettingsListTexture.setDirty();
                    }
                }
            });
        }
    };

    /**
     * Creates the list of settings to display in the main menu.
     */
    SettingsList(iTextureManager textureManager, iRenderer renderer) {
        // Row creation runs on a new thread, so the map may still be empty when events arrive;
        // this is why mSettingListMap is synchronized and why stateChanged can defer the list
        // rebuild through mDelayedSetMainListSettings.
        super(textureManager, renderer);
        new Thread(this::initializeButtonList).start();
    }

    /**
     * Creates every row object, in the order the list displays them, on the background thread
     * started by the constructor. Rows are built even for unsupported features; pruning happens
     * when setMainListSettings copies rows into the adapter. Only the external display rows and
     * PRO_LEVELER are created conditionally, so lookups for those keys can return null. The
     * trailing numeric constructor arguments are passed through to the row classes unchanged.
     */
    private void initializeButtonList() {
        CameraApp app = CameraApp.getInstance();
        boolean supportsQuickLaunch = QuickLaunch.supports(app, 1);
        // Reads the watermark preferences here, on the background thread, so the watermark row
        // starts with the right subtitle.
        String waterMarkSubText = getWatermarkSubText();

        // External display rows exist only when a CLI display is present and the menu is not
        // currently being shown on it.
        if (SettingsHelper.hasCliDisplay() && !SettingsHelper.isCurrentDisplayCli()) {
            mSettingListMap.put(SettingKey.EXTERNAL_DISPLAY_SETTINGS,
                    new SettingsListCategoryElement(mRenderer,
                            app.getString(R.string.main_setting_external_display), true, -1));

            mSettingListMap.put(SettingKey.DUAL_SCREEN_REVIEW,
                    new SettingsListToggleElement(mRenderer, app.getString(R.string.main_setting_dual_screen_review),
                            app.getString(R.string.main_setting_dual_screen_review_summary),
                            SettingsManager.DUAL_SCREEN_REVIEW, false, 278, true));

            mSettingListMap.put(SettingKey.DUAL_SCREEN_ANIMATION,
                    new SettingsListToggleElement(mRenderer, app.getString(R.string.main_setting_dual_screen_animation),
                            app.getString(R.string.main_setting_dual_screen_animation_summary),
                            SettingsManager.DUAL_SCREEN_ANIMATION, false, 277, true));
        }

        // Rear camera settings
        mSettingListMap.put(SettingKey.REAR_CAT,
                new SettingsListCategoryElement(mRenderer,
                        app.getString(R.string.main_setting_category_rear), true, -1));
        mSettingListMap.put(SettingKey.PHOTO_SIZE_REAR,
                new SettingsListPopupElement(mRenderer, app.getString(R.string.main_setting_image_ratio),
                        SettingsManager.PICTURE_SIZE_REAR, false, 294));
        mSettingListMap.put(SettingKey.VIDEO_SIZE_REAR,
                new SettingsListPopupElement(mRenderer, app.getString(R.string.main_setting_video_size),
                        SettingsManager.VIDEO_SIZE_REAR, false, 296));
        mSettingListMap.put(SettingKey.VIDEO_SIZE_ACTION,
                new SettingsListPopupElement(mRenderer, app.getString(R.string.main_setting_video_size_action),
                        SettingsManager.VIDEO_SIZE_ACTION, false, 296, true));
        mSettingListMap.put(SettingKey.VIDEO_SLOW_MO_SIZE_REAR,
                new SettingsListPopupElement(mRenderer, app.getString(R.string.main_setting_slow_motion_size),
                        SettingsManager.VIDEO_SLOW_MO_SIZE_REAR, false, 295));

        // Front camera settings
        mSettingListMap.put(SettingKey.FRONT_CAT,
                new SettingsListCategoryElement(mRenderer,
                        app.getString(R.string.main_setting_category_front), true, -1));
        mSettingListMap.put(SettingKey.PHOTO_SIZE_FRONT,
                new SettingsListPopupElement(mRenderer, app.getString(R.string.main_setting_image_ratio),
                        SettingsManager.PICTURE_SIZE_FRONT, false, 294));
        mSettingListMap.put(SettingKey.VIDEO_SIZE_FRONT,
                new SettingsListPopupElement(mRenderer, app.getString(R.string.main_setting_video_size),
                        SettingsManager.VIDEO_SIZE_FRONT, false, 296));
        mSettingListMap.put(SettingKey.VIDEO_SLOW_MO_SIZE_FRONT,
                new SettingsListPopupElement(mRenderer, app.getString(R.string.main_setting_slow_motion_size),
                        SettingsManager.VIDEO_SLOW_MO_SIZE_FRONT, false, 295));
        mSettingListMap.put(SettingKey.HDR_FRONT,
                new SettingsListPopupElement(mRenderer, app.getString(R.string.setting_hdr_dialog_title),
                        SettingsManager.HDR_FRONT, false, 283));
        mSettingListMap.put(SettingKey.FRONT_MIRROR,
                new SettingsListToggleElement(mRenderer, app.getString(R.string.main_setting_front_mirror),
                        SettingsManager.FRONT_MIRROR, false, 293));

        // External camera settings
        mSettingListMap.put(SettingKey.EXTERNAL_CAT,
                new SettingsListCategoryElement(mRenderer,
                        app.getString(R.string.main_setting_category_external), true, -1));
        mSettingListMap.put(SettingKey.PHOTO_SIZE_EXTERNAL,
                new SettingsListPopupElement(mRenderer, app.getString(R.string.main_setting_image_ratio),
                        SettingsManager.PICTURE_SIZE_EXTERNAL, false, 294));
        mSettingListMap.put(SettingKey.VIDEO_SIZE_EXTERNAL,
                new SettingsListPopupElement(mRenderer, app.getString(R.string.main_setting_video_size),
                        SettingsManager.VIDEO_SIZE_EXTERNAL, false, 296));
        mSettingListMap.put(SettingKey.VIDEO_SLOW_MO_SIZE_EXTERNAL,
                new SettingsListPopupElement(mRenderer, app.getString(R.string.main_setting_slow_motion_size),
                        SettingsManager.VIDEO_SLOW_MO_SIZE_EXTERNAL, false, 295));

        // Capture settings
        mSettingListMap.put(SettingKey.CAPTURE_SETTINGS_CAT,
                new SettingsListCategoryElement(mRenderer,
                        app.getString(R.string.main_setting_category_capture_settings), true, -1));
        // Both the summary text and the numeric argument switch on QuickLaunch.supports(app, 1);
        // setMainListSettings later removes the row when neither supports(app, 1) nor
        // supports(app, 2) holds.
        mSettingListMap.put(SettingKey.QUICK_CAPTURE,
                new SettingsListToggleElement(mRenderer,
                        app.getString(R.string.main_setting_quick_launch),
                        supportsQuickLaunch ?
                                app.getString(R.string.main_setting_quick_launch_summary) :
                                app.getString(R.string.main_setting_quick_launch_double_tap_pwr_summary),
                        SettingsManager.QUICK_DRAW, false, supportsQuickLaunch ? 301 : 288));
        // On devices with a CLI display the tap-anywhere summary uses the dual-screen wording.
        String tapAnyDisplayString = app.getString(R.string.main_setting_tap_anywhere_summary);
        if (SettingsHelper.hasCliDisplay()) {
            tapAnyDisplayString = app.getString(R.string.main_setting_tap_anywhere_summary_dual_screen);
        }
        mSettingListMap.put(SettingKey.CAPTURE_TAP_ANYWHERE,
                new SettingsListToggleElement(mRenderer,
                        app.getString(R.string.main_setting_tap_anywhere),
                        tapAnyDisplayString, SettingsManager.CAPTURE_TAP_ANYWHERE, false, 300, true));
        // The UBIFOCUS row is inserted among the capture rows, so it is shown there even though
        // its key is grouped with AI settings.
        mSettingListMap.put(SettingKey.UBIFOCUS,
                new SettingsListToggleElement(mRenderer,
                        app.getString(R.string.main_setting_ubi_focus),
                        app.getString(R.string.main_setting_ubi_focus_summary),
                        SettingsManager.MCF_UBI_FOCUS_ENABLE, false, 274, true));
        mSettingListMap.put(SettingKey.SHUTTER_SOUND,
                new SettingsListToggleElement(mRenderer,
                        app.getString(R.string.main_setting_sound_effect), SettingsManager.SHUTTER_TONE,
                        false, 297));
        mSettingListMap.put(SettingKey.ASSISTIVE_GRID,
                new SettingsListToggleElement(mRenderer,
                        app.getString(R.string.main_setting_assistive_grid), SettingsManager.ASSISTIVE_GRID,
                        false, 281));
        // PRO_LEVELER exists only with the new pro mode, which is why its later removal check also
        // requires isNewProModeSupported().
        if (SettingsHelper.isNewProModeSupported()) {
            mSettingListMap.put(SettingKey.PRO_LEVELER,
                    new SettingsListToggleElement(mRenderer,
                            app.getString(R.string.main_setting_leveler), SettingsManager.PRO_LEVELER,
                            false, 285));
        }
        mSettingListMap.put(SettingKey.CAPTURE_REVIEW,
                new SettingsListPopupElement(mRenderer,
                        app.getString(R.string.main_setting_post_capture_review), SettingsManager.POST_CAPTURE_REVIEW,
                        false, 287));
        mSettingListMap.put(SettingKey.DIGITAL_ZOOM,
                new SettingsListToggleElement(mRenderer,
                        app.getString(R.string.main_setting_digital_zoom), SettingsManager.MOT_MOD_USE_DIGITAL_ZOOM,
                        false, 303));
        mSettingListMap.put(SettingKey.CAPTURE_REVIEW_PRINT,
                new SettingsListPopupElement(mRenderer,
                        app.getString(R.string.main_setting_post_capture_review), SettingsManager.POST_CAPTURE_REVIEW_PRINT,
                        false, 287));
        // The watermark link row carries the subtitle read above and sends WATER_MARK_SHOW_UI when
        // tapped; updateWatermarkSubText refreshes the subtitle after the editor closes.
        mSettingListMap.put(SettingKey.WATER_MARK,
                new SettingsListLinkElement(mRenderer, app.getString(R.string.main_setting_water_mark),
                        waterMarkSubText, Trigger.Event.WATER_MARK_SHOW_UI, false, 302));

        // AI settings
        mSettingListMap.put(SettingKey.AI_SETTINGS_CAT,
                new SettingsListCategoryElement(mRenderer,
                        app.getString(R.string.main_setting_category_ai_settings), true, -1));

        mSettingListMap.put(SettingKey.AUTO_SMILE_CAPTURE,
                new SettingsListToggleElement(mRenderer,
                        app.getString(R.string.main_setting_auto_capture_smile),
                        app.getString(R.string.main_setting_auto_capture_smile_summary),
                        SettingsManager.AUTO_SMILE_CAPTURE, false, 276, true));
        mSettingListMap.put(SettingKey.GESTURE_CAPTURE,
                new SettingsListToggleElement(mRenderer,
                        app.getString(R.string.main_setting_auto_capture_gesture),
                        app.getString(R.string.main_setting_auto_capture_gesture_summary),
                        SettingsManager.GESTURE_CAPTURE, false, 279, true));
        mSettingListMap.put(SettingKey.COMPOSITION_CAPTURE,
                new SettingsListToggleElement(mRenderer,
                        app.getString(R.string.main_setting_rule_of_thirds_composition),
                        app.getString(R.string.main_setting_smart_composition_summary),
                        SettingsManager.SMART_COMPOSITION, false, 275, true));
        // Scene detection uses the longer toggle constructor with two extra false flags; it is
        // placed in the AI section before the lens row.
        mSettingListMap.put(SettingKey.SCENE_DETECTION,
                new SettingsListToggleElement(mRenderer,
                        app.getString(R.string.main_setting_scene_detection),
                        app.getString(R.string.main_setting_scene_detection_summary),
                        SettingsManager.AI_SCENE_DETECTION,
                        false, 292, false, false));
        mSettingListMap.put(SettingKey.GOOGLE_LENS,
                new SettingsListToggleElement(mRenderer,
                        app.getString(R.string.main_setting_google_lens),
                        SettingsManager.GOOGLE_LENS, false, 280));
        mSettingListMap.put(SettingKey.SMART_CAMERA_CAT,
                new SettingsListCategoryElement(mRenderer,
                        app.getString(R.string.main_setting_category_smart_camera), true, -1));
        mSettingListMap.put(SettingKey.AMAZON_BARCODE,
                new SettingsListToggleElement(mRenderer,
                        app.getString(R.string.main_setting_amz_barcode),
                        SettingsManager.AMAZON_SEARCH_ENABLED, false, -1, true));
        // URL rows take their addresses from the search helper's terms and privacy getters; they
        // carry no setting key.
        mSettingListMap.put(SettingKey.AMZ_TERMS,
                new SettingsListUrlElement(mRenderer,
                        app.getString(R.string.main_setting_amz_terms),
                        AmazonSearch.getConditionsOfUseUrl(), false, -1));
        mSettingListMap.put(SettingKey.AMZ_PRIVACY,
                new SettingsListUrlElement(mRenderer,
                        app.getString(R.string.main_setting_amz_privacy),
                        AmazonSearch.getPrivacyNoticeUrl(), false, -1));

        //Save settings
        mSettingListMap.put(SettingKey.SAVE_SETTINGS_CAT,
                new SettingsListCategoryElement(mRenderer,
                        app.getString(R.string.main_setting_category_save_settings), true, -1));
        // The storage row is a popup; mStorageChangeListener and onStorageChanged reload its
        // choices, and in secure mode a multi-choice storage popup is blocked.
        mSettingListMap.put(SettingKey.STORAGE,
                new SettingsListPopupElement(mRenderer,
                        app.getString(R.string.main_setting_storage), SettingsManager.STORAGE,
                        false, 298));
        mSettingListMap.put(SettingKey.GEO_LOCATION,
                new SettingsListToggleElement(mRenderer,
                        app.getString(R.string.main_setting_geo_location),
                        SettingsManager.GEO_LOCATION_ENABLE, false, 286));
        //About settings
        mSettingListMap.put(SettingKey.ABOUT_CAT,
                new SettingsListCategoryElement(mRenderer,
                        app.getString(R.string.main_setting_category_about), true, -1));
        // The tutorial link's event is replaced in setMainListSettings with the 360 variant when a
        // 360 mod is active.
        mSettingListMap.put(SettingKey.QUICK_TUTORIAL,
                new SettingsListLinkElement(mRenderer,
                        app.getString(R.string.main_setting_tutorial_ui),
                        Trigger.Event.TUTORIAL, false, -1));
        mSettingListMap.put(SettingKey.DEBUG,
                new SettingsListLinkElement(mRenderer,
                        app.getString(R.string.main_setting_debug_ui),
                        Trigger.Event.DEBUG_MENU, false, -1));
        mSettingListMap.put(SettingKey.LICENSES,
                new SettingsListLinkElement(mRenderer, app.getString(R.string.main_setting_licenses),
                        Trigger.Event.LICENSES, false, -1));
    }

    /**
     * Ensures the popup pool can hold the longest value list. The largest value count across all
     * rows is found under the map lock, counting a null value map as 0; if it exceeds the pool
     * size, the missing items are created on mHandler and mLoadNewTextures asks the GL thread to
     * load them. For example, a pool of 6 and a largest list of 9 adds 3 items.
     */
    private void addMorePopupListItems() {
        int maxValuesSize = 0;
        synchronized (mSettingListMap) {
            for (SettingsListElement e: mSettingListMap.values()) {
                Map<Object, String> values = e.getValueStrings();
                int valuesSize = values == null ? 0 : values.size();
                maxValuesSize = Math.max(maxValuesSize, valuesSize);
            }
        }
        // The pool size is read on the calling thread; the growth itself happens later on the
        // handler thread, so the pool is not yet larger when this method returns.
        final int listCapacity = mPopupElementList.size();

        if (maxValuesSize > listCapacity) {
            final int growSize = maxValuesSize - listCapacity;
            mHandler.post(() -> {
                for (int i = 0; i < growSize; i++) {
                    PopupListItem listItem = new PopupListItem(mRenderer);
                    // New items observe the popup texture so changes to them mark that list for
                    // redraw.
                    listItem.setObserver(mSettingsPopupListTexture);
                    mPopupElementList.add(listItem);
                }

                mLoadNewTextures = true;
            });
        }
    }

    /**
     * Rebuilds the visible list. Camera ids are resolved for rear, front and external roles,
     * preferring the current camera when it fills that role. Each size row is bound to its camera
     * id, every row reloads its values, the pool is grown, the adapter is refilled with all rows
     * in map order, and then rows whose capability or value count is missing are removed. Must run
     * after the map is filled; callers run it on the GL thread, on mHandler, or under the map
     * lock.
     */
    private void setMainListSettings() {
        String rearCameraId;
        if (SettingsHelper.isCurrentBackCamera()) {
            rearCameraId = SettingsManager.getCurrentCameraId();
        } else {
            rearCameraId = SettingsManager.getBackCamera();
        }
        String frontCameraId;
        if (SettingsManager.isCurrentFrontCamera()) {
            frontCameraId = SettingsManager.getCurrentCameraId();
        } else {
            frontCameraId = SettingsManager.getFrontCamera();
        }
        String externalCameraId;
        if (SettingsManager.isCurrentExternalCamera()) {
            externalCameraId = SettingsManager.getCurrentCameraId();
        } else {
            externalCameraId = SettingsManager.getExternalCamera();
        }
        // The current camera is used for the rear photo and video rows only when it is a back
        // camera other than the back video camera; in every other case the default back camera id
        // is used. The rear slow-motion row uses rearCameraId instead.
        String backVideoCameraId;
        if (SettingsHelper.isCurrentBackCamera() && !SettingsManager.isCurrentBackVideoCamera()) {
            backVideoCameraId = SettingsManager.getCurrentCameraId();
        } else {
            backVideoCameraId = SettingsManager.getBackCamera();
        }
        SettingsListPopupElement pictureRearSize = (SettingsListPopupElement) mSettingListMap.get(SettingKey.PHOTO_SIZE_REAR);
        pictureRearSize.setCameraId(backVideoCameraId);
        SettingsListPopupElement pictureFrontSize = (SettingsListPopupElement) mSettingListMap.get(SettingKey.PHOTO_SIZE_FRONT);
        pictureFrontSize.setCameraId(frontCameraId);
        SettingsListPopupElement pictureExternalSize = (SettingsListPopupElement) mSettingListMap.get(SettingKey.PHOTO_SIZE_EXTERNAL);
        pictureExternalSize.setCameraId(externalCameraId);
        SettingsListPopupElement videoRearSize = (SettingsListPopupElement) mSettingListMap.get(SettingKey.VIDEO_SIZE_REAR);
        videoRearSize.setCameraId(backVideoCameraId);
        SettingsListPopupElement videoFrontSize = (SettingsListPopupElement) mSettingListMap.get(SettingKey.VIDEO_SIZE_FRONT);
        videoFrontSize.setCameraId(frontCameraId);
        SettingsListPopupElement videoExternalSize = (SettingsListPopupElement) mSettingListMap.get(SettingKey.VIDEO_SIZE_EXTERNAL);
        videoExternalSize.setCameraId(externalCameraId);
        SettingsListPopupElement videoSlowMoRearSize = (SettingsListPopupElement) mSettingListMap.get(SettingKey.VIDEO_SLOW_MO_SIZE_REAR);
        videoSlowMoRearSize.setCameraId(rearCameraId);
        SettingsListPopupElement videoSlowMoFrontSize = (SettingsListPopupElement) mSettingListMap.get(SettingKey.VIDEO_SLOW_MO_SIZE_FRONT);
        videoSlowMoFrontSize.setCameraId(frontCameraId);
        SettingsListPopupElement videoSlowMoExternalSize = (SettingsListPopupElement) mSettingListMap.get(SettingKey.VIDEO_SLOW_MO_SIZE_EXTERNAL);
        videoSlowMoExternalSize.setCameraId(externalCameraId);
        // The action video row gets a camera id only when back video switching is supported;
        // otherwise it is removed further down.
        if (SettingsHelper.isBackVideoSwitchSupported()) {
            final String videoActionCameraId = SettingsManager.getBackVideoCamera();
            SettingsListPopupElement videoActionSize = (SettingsListPopupElement) mSettingListMap.get(SettingKey.VIDEO_SIZE_ACTION);
            videoActionSize.setCameraId(videoActionCameraId);
        }
        SettingsListPopupElement hdrFrontSize = (SettingsListPopupElement) mSettingListMap.get(SettingKey.HDR_FRONT);
        hdrFrontSize.setCameraId(frontCameraId);

        SettingsListPopupElement pictureRear = (SettingsListPopupElement) mSettingListMap.get(SettingKey.PHOTO_SIZE_REAR);
        SettingsListPopupElement pictureFront = (SettingsListPopupElement) mSettingListMap.get(SettingKey.PHOTO_SIZE_FRONT);
        // The rear picture size subtitle is hidden in panorama mode and the front one in the front
        // size-lock mode, matching the sizes isChangingSizeInPanoMode treats as locked; in any
        // other mode both are shown.
        if (SettingsHelper.getCurrentMode() == SettingsManager.MODE_PANORAMA) {
            pictureRear.setSubTitleVisibility(false);
        } else if (SettingsHelper.getCurrentMode() == SettingsManager.MODE_LENOVO_SELFIE) {
            pictureFront.setSubTitleVisibility(false);
        } else {
            pictureRear.setSubTitleVisibility(true);
            pictureFront.setSubTitleVisibility(true);
        }

        // Refresh lists
        mSettingsListAdapter.clear();

        // Value strings are reloaded under the map lock before addMorePopupListItems reads their
        // sizes; reversing these two steps would size the pool from stale value lists.
        synchronized (mSettingListMap) {
            for (SettingsListElement e: mSettingListMap.values()) {
                e.initializeSetting(true);
            }
        }
        addMorePopupListItems();

        // Every row is added first and unsupported ones are removed afterwards, so the surviving
        // rows keep their map order.
        mSettingsListAdapter.addAll(mSettingListMap.values());

        // Without an external camera its category header is removed; its size rows drop out
        // through the value-count checks below.
        if (externalCameraId != null) {
            CameraCharacteristics characteristics = SettingsManager.getCharacteristics(externalCameraId);
            if (ModSettingsMapper.isMod360(externalCameraId, characteristics)) {
                mSettingListMap.get(SettingKey.EXTERNAL_CAT).setTitleCameraType(SettingListElementTitle.CameraType.MOD_360);
            } else {
                mSettingListMap.get(SettingKey.EXTERNAL_CAT).setTitleCameraType(SettingListElementTitle.CameraType.MOD);
            }
        } else {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.EXTERNAL_CAT));
        }
        if (rearCameraId != null) {
            CameraCharacteristics characteristics = SettingsManager.getCharacteristics(rearCameraId);
            if (ModSettingsMapper.isHasselBlad(rearCameraId, characteristics)) {
                mSettingListMap.get(SettingKey.REAR_CAT).setTitleCameraType(SettingListElementTitle.CameraType.HASSELBLAD);
            } else {
                mSettingListMap.get(SettingKey.REAR_CAT).setTitleCameraType(SettingListElementTitle.CameraType.NONE);
            }
        }
        SettingsListLinkElement tutorial = (SettingsListLinkElement) mSettingListMap.get(SettingKey.QUICK_TUTORIAL);
        tutorial.setAction(SettingsHelper.isMod360()
                ? Trigger.Event.TUTORIAL_360 : Trigger.Event.TUTORIAL);

        // Check to see if we have the external capabilities before displaying
        if (!isAllowedSupportedValuesSizeAtLeast(
                SettingsManager.getPictureSizeSettingsMap().get(SettingsManager.PICTURE_SIZE_EXTERNAL),
                SettingsManager.PICTURE_SIZE_EXTERNAL, 1)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.PHOTO_SIZE_EXTERNAL));
        }

        if (!isAllowedSupportedValuesSizeAtLeast(
                SettingsManager.getVideoSettingsMap().get(SettingsManager.VIDEO_SIZE_EXTERNAL),
                SettingsManager.VIDEO_SIZE_EXTERNAL, 1)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.VIDEO_SIZE_EXTERNAL));
        }

        if (!SettingsHelper.isBackVideoSwitchSupported()
                || !isAllowedSupportedValuesSizeAtLeast(SettingsManager.getVideoSettingsMap().
                get(SettingsManager.VIDEO_SIZE_ACTION),SettingsManager.VIDEO_SIZE_ACTION, 1)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.VIDEO_SIZE_ACTION));
        }

        if (!isAllowedSupportedValuesSizeAtLeast(
                SettingsManager.getVideoSlowSettingsMap().get(SettingsManager.VIDEO_SLOW_MO_SIZE_EXTERNAL),
                SettingsManager.VIDEO_SLOW_MO_SIZE_EXTERNAL, 2)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.VIDEO_SLOW_MO_SIZE_EXTERNAL));
        }

        if (!isAllowedSupportedValuesSizeAtLeast(
                SettingsManager.getVideoSlowSettingsMap().get(SettingsManager.VIDEO_SLOW_MO_SIZE_REAR),
                SettingsManager.VIDEO_SLOW_MO_SIZE_REAR, 2)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.VIDEO_SLOW_MO_SIZE_REAR));
        }

        if (!isAllowedSupportedValuesSizeAtLeast(
                SettingsManager.getVideoSlowSettingsMap().get(SettingsManager.VIDEO_SLOW_MO_SIZE_FRONT),
                SettingsManager.VIDEO_SLOW_MO_SIZE_FRONT, 2)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.VIDEO_SLOW_MO_SIZE_FRONT));
        }

        // Check front mirroring capability (MIRROR) - used for front camera
        if (!isAllowedSupportedValuesSizeAtLeast(SettingsManager.FRONT_MIRROR, 1)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.FRONT_MIRROR));
        }
        //Check storage capability
        if (!isAllowedSupportedValuesSizeAtLeast(SettingsManager.STORAGE, 1)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.STORAGE));
        }

        // Check auto smile capability (AUTO_SMILE_CAPTURE)
        if (!SettingsHelper.isAutoCaptureCapable(SettingsManager.MCF_AUTO_CAPTURE_SMILE)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.AUTO_SMILE_CAPTURE));
        }
        // Check auto gesture capability
        if (!SettingsHelper.isAutoGestureCaptureSupported()) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.GESTURE_CAPTURE));
        }

        if (!SettingsHelper.isCompositionCaptureCapable()) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.COMPOSITION_CAPTURE));
        }

        // Check Ubi Focus Mode capability
        if (!SettingsHelper.isUbiFocusCapable()) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.UBIFOCUS));
        }

        // Check quick launch capability
        CameraApp app = CameraApp.getInstance();
        if (!QuickLaunch.supports(app, 1) &&
                !QuickLaunch.supports(app, 2)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.QUICK_CAPTURE));
        }

        // Check debug menu capability
        if (!DeveloperMenu.isMenuEnabled()) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.DEBUG));
        }


        // Check if Digital Zoom is supported
        if (!isAllowedSupportedValuesSizeAtLeast(SettingsManager.MOT_MOD_USE_DIGITAL_ZOOM, 1)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.DIGITAL_ZOOM));
        }

        // Check assistive grid capability
        if (!isAllowedSupportedValuesSizeAtLeast(SettingsManager.ASSISTIVE_GRID, 1)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.ASSISTIVE_GRID));
        }

        // Check pro leveler capability
        if (!isAllowedSupportedValuesSizeAtLeast(SettingsManager.PRO_LEVELER, 1) &&
                SettingsHelper.isNewProModeSupported()) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.PRO_LEVELER));
        }

        // Check tap anywhere to capture capability
        if (!isAllowedSupportedValuesSizeAtLeast(SettingsManager.CAPTURE_TAP_ANYWHERE, 1)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.CAPTURE_TAP_ANYWHERE));
        }

        // Check capability for capture review
        if (!isAllowedSupportedValuesSizeAtLeast(SettingsManager.POST_CAPTURE_REVIEW, 2)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.CAPTURE_REVIEW));
        }
        // Check capability for capture review print
        if (!isAllowedSupportedValuesSizeAtLeast(SettingsManager.POST_CAPTURE_REVIEW_PRINT, 2)) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.CAPTURE_REVIEW_PRINT));
        }

        // Check capability for Google Lens
        if (!LensApiHelper.getInstance().isGoogleLensAvailable()) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.GOOGLE_LENS));
        }

        // The AI category header is removed when none of smile capture, gesture capture,
        // composition capture or lens rows survived; scene detection is not part of this test.
        if (mSettingsListAdapter.indexOf(mSettingListMap.get(SettingKey.AUTO_SMILE_CAPTURE)) < 0 &&
                mSettingsListAdapter.indexOf(mSettingListMap.get(SettingKey.GESTURE_CAPTURE)) < 0 &&
                mSettingsListAdapter.indexOf(mSettingListMap.get(SettingKey.COMPOSITION_CAPTURE)) < 0 &&
                mSettingsListAdapter.indexOf(mSettingListMap.get(SettingKey.GOOGLE_LENS)) < 0) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.AI_SETTINGS_CAT));
        }
        // The barcode search row, both URL rows and their category header are removed together
        // when the search feature is unsupported.
        if (!AmazonSearch.isSupported()) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.AMAZON_BARCODE));
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.AMZ_PRIVACY));
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.AMZ_TERMS));
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.SMART_CAMERA_CAT));
        }
        // Only the first row is affected: if it is a category header its separator is hidden, so
        // the list does not start with a divider line.
        for (int i = 0; i < mSettingsListAdapter.size(); i++) {
            SettingsListElement e = (SettingsListElement) mSettingsListAdapter.get(i);
            if (i == 0 && mSettingsListAdapter.get(i) instanceof SettingsListCategoryElement) {
                e.showSeparator(false);
            }
        }

        if (!SettingsHelper.isWatermarkSupported()) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.WATER_MARK));
        }

        // Sets the watermark row's enabled state even when the row has just been removed from the
        // adapter.
        updateWatermarkSetting();

        if (!SettingsHelper.isSceneDetectionSupported()) {
            mSettingsListAdapter.remove(mSettingListMap.get(SettingKey.SCENE_DETECTION));
        }
    }

    /**
     * Recomputes layout for a new orientation while keeping the scroll position. It first records,
     * using the old portrait flag, whether the list sat at its resting position, then updates the
     * orientation flags, cancels running animations and rebuilds layout and resting positions. A
     * list that was in place snaps to the new positions and keeps its scroll fraction or the open
     * popup's row; a list that was hidden or mid-animation scrolls to the top.
     */
    @Override
    public synchronized void onRotate(int degrees) {
        super.onRotate(degrees);

        boolean listIsAnimatedToEdgeOfScreen =
                isTexInitialized() && (mIsPortrait ?
                mSettingsListTexture.getPostTranslation().x == mListOnPos.x :
                mSettingsListTexture.getPostTranslation().y == mListOnPos.y);
        // 0 and 180 degrees are portrait; 90 and 180 degrees are inverted, which flips signs in
        // the position helpers.
        mIsPortrait = (mOrientation == 0) || (mOrientation == 180);
        mIsInverted = (mOrientation == 90) || (mOrientation == 180);

        // Before textures are loaded only the orientation flags change; loadTextures calls
        // onRotate again once everything exists.
        if (!isTexInitialized()) {
            return;
        }

        mAnimationTracker.cancelAnimations();

        if (mPhotoSizeSettingTexture != null) {
            mPhotoSizeSettingTexture.setDisplayOrientation(degrees);
        }

        // Old scroll offset and sizes are captured before updateLayoutBounds changes them; they
        // are needed to map the old position onto the new scroll range.
        float scrollOffsetY = mSettingsListTexture.getViewMatrixOffset().y;
        float oldListLayoutHeight = mSettingsListTexture.getLayoutSize().y;
        float oldOnScreenSizeY = mSettingsListTexture.getOnScreenSize().y;

        updateLayoutBounds();
        setListPositionInitial();

        float newListLayoutHeight = mSettingsListTexture.getLayoutSize().y;
        float newOnScreenSizeY = mSettingsListTexture.getOnScreenSize().y;
        float hiddenPaddingMax = newListLayoutHeight - newOnScreenSizeY;
        // Converts the old pixel offset into a 0 to 1 fraction of the new scroll range, where
        // offset 0 on an unchanged layout maps to 0.5. Example: old and new layout height 2000,
        // on-screen height 1000 shrinking to 800, offset 0: hiddenPaddingMax = 1200, sum = 0 - 100
        // + 0 + 600 = 500, and 500 / 1200 gives about 0.42.
        float scrollPosition =
                (oldListLayoutHeight - newListLayoutHeight) * 0.5f -
                (oldOnScreenSizeY - newOnScreenSizeY) * 0.5f +
                scrollOffsetY + hiddenPaddingMax * 0.5f;

        scrollPosition /= hiddenPaddingMax;
        scrollPosition = Util.clamp(scrollPosition, 0f, 1f);

        // With an open popup the list is scrolled to keep the selected row and the popup is moved
        // next to it again; otherwise the saved fraction is restored.
        if (listIsAnimatedToEdgeOfScreen) {
            mBackgroundTexture.setPostTranslation(mBackgroundOnPos);
            mHeaderTexture.setPostTranslation(mHeaderOnPos);
            mSettingsListTexture.setPostTranslation(mListOnPos);

            if (mSelectedElement != null) {
                updateScrollPosition();
                updatePopupListTranslation();
            } else {
                mSettingsListTexture.scrollTo(scrollPosition);
            }
        } else {
            mSettingsListTexture.scrollTo(0);
        }
    }

    /**
     * Rotates the background, header, list and popup by the UI orientation around the z axis,
     * computes the resting positions from the list's bounds and places the background, header and
     * list there. The popup's translation is set separately by updatePopupListTranslation.
     */
    private void setListPositionInitial() {
        mBackgroundTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
        mHeaderTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
        mSettingsListTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
        mSettingsPopupListTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));

        LayoutBounds bounds = mSettingsListTexture.getLayoutBounds();
        Vector3F topLeftPos = getTopLeftCornerPos();
        setupBackgroundPos();
        setupHeaderPos(topLeftPos);
        setupListPos(topLeftPos, bounds);

        mBackgroundTexture.setPostTranslation(mBackgroundOnPos);
        mHeaderTexture.setPostTranslation(mHeaderOnPos);
        mSettingsListTexture.setPostTranslation(mListOnPos);
    }

    /**
     * Returns, in center-origin world coordinates, the screen corner that serves as the top-left
     * corner after rotation: (-w/2, h/2) in portrait and (w/2, h/2) in landscape, negated on both
     * axes when inverted and then moved up by the toolbar height. For a 1080 x 2340 view in
     * upright portrait this is (-540, 1170). Without a view size it returns the origin.
     */
    private Vector3F getTopLeftCornerPos() {
        Vector3F pos = new Vector3F();
        if (mViewSize == null) {
            return pos;
        }

        float toolbarHeight = LayoutManager.getTsbMarginHeight() * mDensity;

        if (mIsPortrait) {
            pos = new Vector3F(-mViewSize.width / 2f, mViewSize.height / 2f, 0);
        } else {
            pos = new Vector3F(mViewSize.width / 2f, mViewSize.height / 2f, 0);
        }

        if (mIsInverted) {
            pos.multiply(new Vector3F(-1, -1, 1));
            pos.y += toolbarHeight;
        }
        return pos;
    }

    /**
     * Places the list's center half its size in from the corner, below a 64 dp header gap; in
     * landscape the bounds' width and height swap axes because the list is pre-rotated. Example in
     * upright portrait at density 3 with bounds 1080 x 2000 and corner (-540, 1170): x = -540 +
     * 540 = 0 and y = 1170 - (1000 + 192) = -22, then the notch margin is subtracted when not
     * inverted.
     */
    private void setupListPos(Vector3F topLeftPos, LayoutBounds bounds) {
        float sign = mIsInverted ? -1 : 1;
        float topMargin = mRenderer.isNotchScreen() ? LayoutManager.getTopBarMarginHeight() * mDensity : 0;

        if (mIsPortrait) {
            mListOnPos.x = topLeftPos.x + sign * bounds.getWidth() / 2f;
            mListOnPos.y = topLeftPos.y - sign * (bounds.getHeight() / 2f + mDensity * 64f);
        } else {
            mListOnPos.x = topLeftPos.x - sign * (bounds.getHeight() / 2f + mDensity * 64f);
            mListOnPos.y = topLeftPos.y - sign * bounds.getWidth() / 2f;
        }

        if (!mIsInverted) {
            mListOnPos.y -= topMargin;
        }
    }

    /**
     * Same placement rule as the list but using the header's own layout size and no 64 dp gap, so
     * the header's top edge touches the corner, lowered by the notch margin when not inverted.
     */
    private void setupHeaderPos(Vector3F topLeftPos) {
        float sign = mIsInverted ? -1 : 1;
        float topMargin = mRenderer.isNotchScreen() ? LayoutManager.getTopBarMarginHeight() * mDensity : 0;

        if (mIsPortrait) {
            mHeaderOnPos.x = topLeftPos.x + sign * mHeaderTexture.getLayoutSize().x / 2f;
            mHeaderOnPos.y = topLeftPos.y - sign * mHeaderTexture.getLayoutSize().y / 2f;
        } else {
            mHeaderOnPos.x = topLeftPos.x - sign * mHeaderTexture.getLayoutSize().y / 2f;
            mHeaderOnPos.y = topLeftPos.y - sign * mHeaderTexture.getLayoutSize().x / 2f;
        }

        if (!mIsInverted) {
            mHeaderOnPos.y -= topMargin;
        }
    }

    /**
     * The background stays centered at the origin; only its alpha and the slide offset change
     * during animations.
     */
    private void setupBackgroundPos() {
        mBackgroundOnPos.x = 0;
        mBackgroundOnPos.y = 0;
    }

    /**
     * True when the setting allows at least size values for the given camera id; callers use 1 for
     * "has the feature" and 2 for "there is something to choose".
     */
    private static boolean isAllowedSupportedValuesSizeAtLeast(
            String cameraId, SettingsManager.Key key, int size) {
        return SettingsManager.get(key).getAllowedSupportedValues(cameraId).size() >= size;
    }

    /**
     * Same check against the current camera id.
     */
    private static boolean isAllowedSupportedValuesSizeAtLeast(SettingsManager.Key key, int size) {
        return isAllowedSupportedValuesSizeAtLeast(SettingsManager.getCurrentCameraId(), key, size);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Creates and loads every texture, then hooks up listeners. The list textures and adapters are
     * created first because the GL-thread runnables use them: the first computes layout bounds and
     * resting positions, the second gives every row the list's bounds as view size, loads it,
     * makes the list observe it and runs any rebuild deferred by stateChanged. After the header,
     * popup pool, popup and optional picker load, onRotate applies the current orientation,
     * listeners are registered and values are refreshed.
     */
    @Override
    public boolean loadTextures() {
        mSettingsPopupListTexture = new ScrollableListTexture(this, mTextureManager, mRenderer);
        mSettingsPopupListAdapter = new ListAdapter();
        mSettingsListTexture = new ScrollableListTexture(this, mTextureManager, mRenderer, true);
        mSettingsListAdapter = new ListAdapter();

        // Layout is computed first so the row runnable below can read the list's bounds as each
        // row's view size.
        mRenderer.runOnGlThreadMonitor(() -> {
            updateLayoutBounds();
            setListPositionInitial();
        }, TAG);
        mRenderer.runOnGlThreadMonitor(() -> {
            // The map lock covers the whole loop and the deferred rebuild, so the background row
            // builder and stateChanged cannot modify or read the map halfway through.
            synchronized (mSettingListMap) {
                for (SettingsListElement element: mSettingListMap.values()) {
                    element.setViewSize(new PreviewSize(
                            mSettingsListTexture.getLayoutBounds().getWidth(),
                            mSettingsListTexture.getLayoutBounds().getHeight()));
                    element.loadTexture();
                    element.getTouchTex().setObserver(mSettingsListTexture);
                }
                if (mDelayedSetMainListSettings) {
                    mDelayedSetMainListSettings = false;
                    setMainListSettings();
                }
            }
        }, TAG);
        mDensity = mRenderer.getSurfaceDensity();
        // The slide offset is 36 dp on y only; the x and z parts stay 0.
        mSlideDelta = new Vector3F(0, 36f * mDensity, 0);

        mBackgroundTexture = new FrameTexture(mRenderer, Color.BLACK, false);
        // The background frame is scaled by half the view size on x and y so it covers the view
        // around the centered origin.
        mBackgroundTexture.setPostScale(mViewSize.width / 2f, mViewSize.height / 2f, 1);
        mBackgroundTexture.loadTexture();

        mHeaderTexture = new com.motorola.camera.ui.widgets.gl.textures.ToolbarTexture(this,
                mRenderer,
                CameraApp.getInstance().getString(R.string.dialog_menu_setting),
                -1,
                HEADER_BACKGROUND_COLOR);
        mHeaderTexture.setViewSize(mViewSize);
        mHeaderTexture.setVisibility(true);
        mHeaderTexture.loadTexture();

        mSettingsListTexture.setOnItemClickListener(mMainListener);
        mSettingsListTexture.setAdapter(mSettingsListAdapter);
        mSettingsListTexture.setVisibility(false);
        mSettingsListTexture.loadTexture();
        mSettingsListTexture.setBackgroundColor(LIST_BACKGROUND_COLOR, true);

        // Loads pooled popup items that already exist; items added later are loaded in onPreDraw
        // via mLoadNewTextures.
        for (PopupListItem item: mPopupElementList) {
            item.loadTexture();
            item.setObserver(mSettingsPopupListTexture);
        }

        mSettingsPopupListTexture.setOnItemClickListener(mPopupListener);
        mSettingsPopupListTexture.setAdapter(mSettingsPopupListAdapter);
        mSettingsPopupListTexture.setVisibility(false);
        mSettingsPopupListTexture.loadTexture();

        if (SettingsHelper.isPhotoSizeSettingSupported()) {
            mPhotoSizeSettingTexture = new PhotoSizeSettingTexture(this ,mTextureManager, mRenderer);
            mPhotoSizeSettingTexture.setViewSize(mViewSize);
            mPhotoSizeSettingTexture.loadTexture();
            mPhotoSizeSettingTexture.setPostScale(mViewSize.width / 2f, mViewSize.height / 2f, 1);
            mPhotoSizeSettingTexture.setVisibility(false);
        }

        // Now that every texture exists, onRotate sets orientation flags, layout and resting
        // positions in one pass.
        onRotate(mOrientation);

        // The print-mod listener is created here so its snapshot reflects the flag at load time;
        // each registration below has a matching unregister in unloadTextures.
        mPrintModListener = new ModPrintAttachedListener();
        SettingsManager.registerChangeListener(SettingsManager.GEO_LOCATION_ENABLE, mLocationEnableChangeListener);
        SettingsManager.registerChangeListener(SettingsManager.STORAGE, mStorageChangeListener);
        Storage.addStorageChangeListener(this);
        SettingsManager.registerChangeListener(SettingsManager.MOD_PRINT_ATTACHED, mPrintModListener);
        updateSettings();

        // The touch slop is taken from ViewConfiguration for the application context and scaled
        // for this display.
        ViewConfiguration vc = ViewConfiguration.get(CameraApp.getInstance());
        mDragTouchSlop = vc.getScaledTouchSlop();

        return true;
    }

    /**
     * Undoes loadTextures. Listeners are unregistered first so no callback reaches a texture that
     * is being unloaded; row objects stay in the map for the next load, while the popup pool is
     * emptied and regrows through addMorePopupListItems.
     */
    @Override
    protected void unloadTextures() {
        if(!isTexInitialized()){
            return;
        }

        SettingsManager.unregisterChangeListener(SettingsManager.MOD_PRINT_ATTACHED, mPrintModListener);
        SettingsManager.unregisterChangeListener(SettingsManager.GEO_LOCATION_ENABLE, mLocationEnableChangeListener);
        SettingsManager.unregisterChangeListener(SettingsManager.STORAGE, mStorageChangeListener);
        Storage.removeStorageChangeListener(this);

        mBackgroundTexture.unloadTexture();
        mHeaderTexture.unloadTexture();
        mSettingsListTexture.unloadTexture();
        if (mPhotoSizeSettingTexture != null) {
            mPhotoSizeSettingTexture.unloadTexture();
        }
        mSettingsPopupListTexture.unloadTexture();
        mSettingsPopupListAdapter.clear();
        mSettingsListAdapter.clear();

        synchronized (mSettingListMap) {
            for (SettingsListElement e: mSettingListMap.values()) {
                e.unloadTexture();
            }
        }

        for (PopupListItem popupListItem : mPopupElementList) {
            popupListItem.unloadTexture();
        }
        mPopupElementList.clear();
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // The states listed here are the ones stateChanged reacts to: app closing, mode switches,
        // debug UI, first-use tutorial feedback, settings open, close and scroll, tutorial,
        // licenses, photo-size picker, watermark editor and the search terms state.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(CameraModeSwitch.MODE_KEY,
                     DebugUiState.DEBUG_UI_KEY,
                     FirstUseStates.FIRST_USE_TUTORIAL_FEEDBACK_KEY,
                     SettingsStates.SETTINGS_OPEN_KEY, SettingsStates.SETTINGS_OPENED_KEY, SettingsStates.SETTINGS_CLOSED_KEY, SettingsStates.SETTINGS_KEY,
                     SettingsStates.SETTINGS_SCROLL_KEY, SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY, SettingsStates.SETTINGS_LICENSES_KEY,
                     SettingsStates.PHOTO_SIZE_SETTING_OPEN_KEY, SettingsStates.PHOTO_SIZE_SETTING_CLOSED_KEY, SettingsStates.PHOTO_SIZE_SETTING_SCROLL_KEY,
                     WaterMarkEditorStates.WATER_MARK_IDLE_KEY, SmartCameraStates.SMART_CAMERA_TERMS_KEY)
                .build();
    }

    /**
     * Ignores events until textures are loaded, then handles the first matching branch only, so
     * the order of the else-if chain decides which reaction wins when an event matches several
     * keys.
     */
    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey,FsmContext> event) {
        if (!isTexInitialized()) {
            return;
        }

        super.stateChanged(event);

        // A mode change not caused by the settings or debug UI rebuilds the list on the GL thread;
        // if the row builder has not filled the map yet, the rebuild is deferred to loadTextures
        // through mDelayedSetMainListSettings.
        if (event.isExiting(CameraModeSwitch.MODE_KEY)
                && !CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.SETTINGS_CHANGE)
                && !CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.DEBUG_UI_CHANGE)) {

            synchronized (mSettingListMap) {
                if (mSettingListMap.isEmpty()) {
                    mDelayedSetMainListSettings = true;
                } else {
                    mRenderer.runOnGlThread(() -> {
                        synchronized (mSettingListMap) {
                            setMainListSettings();
                        }
                    });
                }
            }
        } else if (event.isEntering(SettingsStates.SETTINGS_KEY)
                   && !CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.SETTINGS_CHANGE)
                   && !CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.SETTINGS_CHANGE_REOPEN)
                   && !CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.WATER_MARK_CHANGE)
                   && !CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.ONLINE_HELP)
                   && !CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.DEBUG_UI_CHANGE)
                || event.isEntering(DebugUiState.DEBUG_UI_KEY)
                || event.isEntering(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)) {
            setListPositionInitial();
            anchorToSettingCategory();
            mSettingsListTexture.setVisibility(false);
        } else if (event.isEntering(SettingsStates.SETTINGS_OPEN_KEY)) {
            animateShow();
        } else if (event.isEntering(SettingsStates.SETTINGS_SCROLL_KEY)
                   || event.isReentering(SettingsStates.SETTINGS_SCROLL_KEY)
                   || event.isEntering(SettingsStates.PHOTO_SIZE_SETTING_SCROLL_KEY)
                   || event.isReentering(SettingsStates.PHOTO_SIZE_SETTING_SCROLL_KEY)) {
            // All four scroll entries pass the settings bundle with ENABLE, DELTA_VALUE and ORIGIN
            // to handleDragToScroll.
            handleDragToScroll(event.getContext().getBundle(FsmContext.BundleType.SETTINGS));
        } else if (event.isEntering(SettingsStates.SETTINGS_CLOSED_KEY)) {
            // On close, the popup is hidden immediately and the rest fades out. Features the
            // current mode cannot use are then forced off: smile and gesture auto capture and
            // composition are set to 0, UBIFOCUS to false outside photo mode, and each affected
            // row refreshes its value.
            mSettingsPopupListTexture.setVisibility(false);
            animateHide();

            if (!SettingsHelper.isAutoCaptureSupportedByCurrentMode()) {
                if (SettingsHelper.isAutoCaptureCapable(SettingsManager.MCF_AUTO_CAPTURE_SMILE)) {
                    SettingsManager.updateAutoCaptureSmileValue(0, true);
                    mSettingListMap.get(SettingKey.AUTO_SMILE_CAPTURE).refreshValue();
                }
                if (SettingsHelper.isAutoCaptureCapable(SettingsManager.MCF_AUTO_CAPTURE_GESTURE)) {
                    SettingsManager.updateAutoCaptureGestureValue(0, true);
                    mSettingListMap.get(SettingKey.GESTURE_CAPTURE).refreshValue();
                }
            }
            if (!SettingsHelper.isCompositionSupportedByCurrentMode()
                    && SettingsHelper.isCompositionCaptureCapable()) {
                SettingsManager.updateCompositionValue(0, true);
                mSettingListMap.get(SettingKey.COMPOSITION_CAPTURE).refreshValue();
            }

            if (!SettingsHelper.isPhotoMode() && SettingsHelper.isUbiFocusCapable()) {
                SettingsManager.updateSettingValue(
                        SettingsManager.MCF_UBI_FOCUS_ENABLE, false, true);
                mSettingListMap.get(SettingKey.UBIFOCUS).refreshValue();
            }

            // Closing the menu once after the scene detection dot was shown clears the first-time
            // flag and hides the dot, so it appears only once.
            if (SettingsHelper.isSceneDetectionSupported()) {
                SettingsListToggleElement sceneDetectionSettingsListToggle =
                        (SettingsListToggleElement)mSettingListMap.get(SettingKey.SCENE_DETECTION);
                if (sceneDetectionSettingsListToggle.isDotVisible()) {
                    SettingsManager.set(SettingsManager.FIRST_TIME_USE_AI_SCENE_ADJUSTMENT, false);
                    sceneDetectionSettingsListToggle.setDotVisibility(false);
                }
            }

        } else if (StateHelper.isEnteringAppClosing(event)) {
            // Pending handler work is dropped so queued refreshes or triggers do not run after the
            // menu is hidden for closing.
            remove();
            mHandler.removeCallbacksAndMessages(null);
        } else if (event.isExiting(DebugUiState.DEBUG_UI_KEY)) {
            updateSettings();
            animateShow();
        } else if (event.isExiting(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)) {
            // Leaving the tutorial re-shows the menu only when the bundle says it was left with
            // the back key.
            if (event.getContext().getBundle(FsmContext.BundleType.SETTINGS).getBoolean("BACK_KEY")) {
                updateSettings();
                animateShow();
            }
        } else if (event.isExiting(WaterMarkEditorStates.WATER_MARK_IDLE_KEY)) {
            updateWatermarkSubText();
        } else if (event.isExiting(FirstUseStates.FIRST_USE_TUTORIAL_FEEDBACK_KEY)) {
            updateSettings();
        } else if (event.isEntering(SettingsStates.SETTINGS_LICENSES_KEY)) {
            mRenderer.displayLicensesDialog();
        } else if (event.isExiting(SmartCameraStates.SMART_CAMERA_TERMS_KEY)) {
            updateSettings();
        } else if (event.isEntering(SettingsStates.SETTINGS_OPENED_KEY)) {
            updateSettingStatus();
        } else if (event.isEntering(SettingsStates.PHOTO_SIZE_SETTING_OPEN_KEY)) {
            // Without a photo-size picker, picker open and close events are ignored.
            if (mPhotoSizeSettingTexture == null) {
                return;
            }
            mPhotoSizeSettingTexture.show();
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.PHOTO_SIZE_SETTING_OPENED_FINISHED));
        } else if (event.isEntering(SettingsStates.PHOTO_SIZE_SETTING_CLOSED_KEY)) {
            if (mPhotoSizeSettingTexture == null) {
                return;
            }
            // Writes the picker's size to the picker's setting key and, for the current camera, to
            // PICTURE_SIZE when it differs; that path sends only SETTINGS_UPDATE_PARAM, and
            // nothing when the update type is NONE or the mode uses a standard aspect ratio.
            // PHOTO_SIZE_SETTING_CLOSED_FINISHED is sent when the size is unchanged or belongs to
            // another camera, whose value is persisted for that camera id.
            mPhotoSizeSettingTexture.hide();
            Size size = mPhotoSizeSettingTexture.getPictureSize();
            Setting<Size> pictureSizeSetting = SettingsManager.get(SettingsManager.PICTURE_SIZE);
            String cameraId = mPhotoSizeSettingTexture.getCameraId();
            SettingsManager.set(mPhotoSizeSettingTexture.getSetting(), size);
            if (TextUtils.equals(cameraId, SettingsManager.getCurrentCameraId())) {
                if (!pictureSizeSetting.getValue().equals(size)) {
                    SettingsManager.set(SettingsManager.PICTURE_SIZE, size);

                    UpdateType type = pictureSizeSetting.getUpdateType();

                    if (type != UpdateType.NONE && ! SettingsHelper.isStandardAspectRatioMode()) {
                        dispatchViaHandler(new Trigger(Trigger.Event.SETTINGS_UPDATE_PARAM, type));
                    }
                } else {
                    dispatchViaHandler(new Trigger(Trigger.Event.PHOTO_SIZE_SETTING_CLOSED_FINISHED));
                }
            } else {
                pictureSizeSetting.getPersistBehavior().performWrite(pictureSizeSetting, size, cameraId);
                dispatchViaHandler(new Trigger(Trigger.Event.PHOTO_SIZE_SETTING_CLOSED_FINISHED));
            }
            SettingsManager.consistZoomBlendingWithMain(pictureSizeSetting, cameraId, size);
            updateSettings();
        }
    }

    /**
     * Advances tracked animations before the children pre-draw so they draw this frame's values.
     * The return value is the main list's visibility flag.
     */
    @Override
    public boolean onPreDraw(
            float[] viewMatrix, float[] projectionMatrix, float[] scratchMatrix) {
        mAnimationTracker.animationUpdate(viewMatrix);
        mBackgroundTexture.onPreDraw(viewMatrix, scratchMatrix);
        mHeaderTexture.onPreDraw(viewMatrix, scratchMatrix);
        mSettingsListTexture.onPreDraw(viewMatrix, scratchMatrix);
        mSettingsPopupListTexture.onPreDraw(viewMatrix, scratchMatrix);
        if (mPhotoSizeSettingTexture != null) {
            mPhotoSizeSettingTexture.onPreDraw(viewMatrix, scratchMatrix);
        }

        // Load textures of popup items added since they were created off the GL thread
        if (mLoadNewTextures) {
            // New pooled popup items are loaded here because this runs on the GL thread, whereas
            // they were created on the handler thread; only items not yet loaded are loaded.
            for (PopupListItem item: mPopupElementList) {
                if (!item.isLoaded()) {
                    item.loadTexture();
                }
            }
            mLoadNewTextures = false;
        }
        return mSettingsListTexture.mVisible;
    }

    @Override
    public void onDrawFbo(float[] viewMatrix, float[] projectionMatrix, float[] scratchMatrix) {
        // Same child order as onDraw; the picker is skipped when it was never created.
        mBackgroundTexture.drawFbo(viewMatrix, scratchMatrix);
        mHeaderTexture.drawFbo(viewMatrix, scratchMatrix);
        mSettingsListTexture.drawFbo(viewMatrix, scratchMatrix);
        mSettingsPopupListTexture.drawFbo(viewMatrix, scratchMatrix);
        if (mPhotoSizeSettingTexture != null) {
            mPhotoSizeSettingTexture.drawFbo(viewMatrix, scratchMatrix);
        }
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix, float[] scratchMatrix) {
        // The background is drawn without clipping; everything else is clipped by a scissor box
        // that starts topMargin pixels from the y origin and spans the rest of the view height,
        // leaving a toolbar-sized strip uncovered.
        mBackgroundTexture.draw(viewMatrix, scratchMatrix);

        GlToolBox.enable(GLES20.GL_SCISSOR_TEST);
        int topMargin = (int) (LayoutManager.getTsbMarginHeight() * mDensity);
        GlToolBox.scissor(0, topMargin, mViewSize.width, mViewSize.height - topMargin);
        mHeaderTexture.draw(viewMatrix, scratchMatrix);
        mSettingsListTexture.draw(viewMatrix, scratchMatrix);
        mSettingsPopupListTexture.draw(viewMatrix, scratchMatrix);
        if (mPhotoSizeSettingTexture != null) {
            mPhotoSizeSettingTexture.draw(viewMatrix, scratchMatrix);
        }
        GlToolBox.disable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * Sets the bounds for {@link #mSettingsListTexture} based on the {@link #mViewSize} of this
     * Component and based on whether the UI is currently in portrait.
     */
    private void updateLayoutBounds() {
        // Computes the list's bounds in its own rotated frame: in portrait the width is the view
        // width and the height is the view height minus the toolbar and a 64 dp header gap; in
        // landscape the axes swap. A notch removes the top bar margin from the height in portrait
        // or from the width in landscape. Example at density 3 with a 48 dp toolbar (144 px) on a
        // 1080 x 2340 portrait view: 1080 x (2340 - 144 - 192) = 1080 x 2004.
        if (!isTexInitialized() || mViewSize == null) {
            return;
        }
        int toolBarHeight = (int) (LayoutManager.getTsbMarginHeight() * mDensity);
        int width = mIsPortrait ? mViewSize.width : mViewSize.height - toolBarHeight;
        int height = mIsPortrait ?
                mViewSize.height - toolBarHeight - (int) (mDensity * 64f) :
                mViewSize.width - (int) (mDensity * 64f);

        if (mRenderer.isNotchScreen()) {
            if (mIsPortrait) {
                height -= LayoutManager.getTopBarMarginHeight() * mDensity;
            } else {
                width -= LayoutManager.getTopBarMarginHeight() * mDensity;
            }
        }
        PreviewSize size = new PreviewSize(width, height);
        // The header and every row receive the same size as the list so row widths match the list
        // width.
        mHeaderTexture.setViewSize(size);
        synchronized (mSettingListMap) {
            for (SettingsListElement element: mSettingListMap.values()) {
                element.setViewSize(size);
            }
        }
        mSettingsListTexture.setLayoutBounds(new LayoutBounds(width, height));
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Back released with the popup open closes only the popup and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
            && mSettingsPopupListTexture.isVisible()) {
            mSettingsPopupListTexture.setVisibility(false);
            mSelectedElement = null;
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.SETTINGS_CLOSE_POPUP));
            return true;
        }

        // Volume keys while the list is visible close an open popup and are consumed; with no
        // popup open they fall through and are not consumed.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            && mSettingsListTexture.isVisible()) {
            if (mSettingsPopupListTexture.isVisible()) {
                mSettingsPopupListTexture.setVisibility(false);
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.SETTINGS_CLOSE_POPUP));
                mSelectedElement = null;
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                   && mSettingsListTexture.isVisible()) {
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.BACK_KEY, event.getAction()));
            return true;
        }
        return false;
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Input is ignored until the list texture exists and is visible.
        if (mSettingsListTexture == null || !mSettingsListTexture.isVisible()) {
            return false;
        }
        // A move only matters after a handled DOWN. Inside the slop it is consumed as a possible
        // tap; beyond it, it becomes a drag: press feedback is reset and the move is returned
        // unconsumed so other handlers can scroll.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!mOnDownHandled) {
                return false;
            }

            // Uses the larger of the two axis distances; with a slop of 24 px, a move of (10, 30)
            // gives 30, which counts as a drag.
            if (Math.max(Math.abs(mOnDownCoords.x - event.getX()),
                         Math.abs(mOnDownCoords.y - event.getY())) < mDragTouchSlop) {
                // Not yet a drag
                return true;
            }

            if (mSettingsPopupListTexture.isVisible()) {
                SettingsListElement selected = mSelectedElement;
                // An open popup with no selected row has nothing to restore, so it is closed
                // instead.
                if (selected == null) {
                    mSettingsPopupListTexture.setVisibility(false);
                    mRenderer.dispatchEvent(new Trigger(Trigger.Event.SETTINGS_CLOSE_POPUP));
                    mOnDownHandled = false;
                } else {
                    int idx = 0;
                    for (Map.Entry<Object, String> entry: selected.getValueStrings().entrySet()) {
                        if (idx == mPopupElementList.size()) {
                            break;
                        }
                        PopupListItem popupItem = mPopupElementList.get(idx);
                        // Restores the highlight to the row's current value, undoing the pressed
                        // highlight that the drag cancelled.
                        popupItem.setSelected(entry.getKey().equals(mSelectedElement.getValue()));

                        idx++;
                    }

                    mOnDownHandled = false;

                }
            } else if ((mPhotoSizeSettingTexture != null)
                && mPhotoSizeSettingTexture.isVisible()) {
                mPhotoSizeSettingTexture.resetTouchFeedback();
            } else {
                // With only the main list showing, the header and every visible row drop their
                // pressed state.
                mHeaderTexture.onUp();

                for (Texture texture: mSettingsListAdapter) {
                    ((SettingsListElement) texture).resetTouchFeedback();
                }
            }
            mSettingsListTexture.setDirty();
            mOnDownHandled = false;
            return false;
        } else if (event.getAction() != MotionEvent.ACTION_DOWN
            && !(mOnDownHandled && event.getAction() == MotionEvent.ACTION_UP)) {
            mOnDownHandled = false;
            return false;
        }

        boolean handled;

        // Dispatch priority is the photo-size picker, then the popup, then the main list, then the
        // header.
        if ((mPhotoSizeSettingTexture != null) && mPhotoSizeSettingTexture.isVisible()) {
            handled = mPhotoSizeSettingTexture.onUiEvent(event);
        } else if (mSettingsPopupListTexture.isVisible()) {
            handled = mSettingsPopupListTexture.onUiEvent(event);

            // A touch the popup does not handle, such as one outside it, closes the popup and
            // drops the selection.
            if (!handled) {
                mSettingsPopupListTexture.setVisibility(false);
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.SETTINGS_CLOSE_POPUP));
                mSelectedElement = null;
            }
        } else {
            handled = mSettingsListTexture.onUiEvent(event);

            if (!handled) {
                handled = mHeaderTexture.onUiEvent(event);
            }
        }

        // Only a handled DOWN starts tracking; the following UP clears it, and both update the
        // reference coordinates.
        mOnDownHandled = (handled && (event.getAction() == MotionEvent.ACTION_DOWN));
        mOnDownCoords = new PointF(event.getX(), event.getY());

        return handled;
    }

    /**
     * Same refresh as mStorageChangeListener, but an open popup stays open.
     */
    @Override
    public void onStorageChanged() {
        if ((mSettingListMap != null) && mSettingListMap.containsKey(SettingKey.STORAGE)) {
            SettingsListElement storageElement = mSettingListMap.get(SettingKey.STORAGE);

            storageElement.initializeSetting(true);

            mSettingsListTexture.setDirty();
        }
    }

    /**
     * Posted to mHandler; only rows currently in the adapter refresh, so removed rows keep their
     * old values until they are shown again.
     */
    private void updateSettings() {
        mHandler.post(() -> {
            for (Texture texture : mSettingsListAdapter) {
                SettingsListElement settingsListElement = (SettingsListElement) texture;
                settingsListElement.refreshValue();
            }

            mSettingsListTexture.setDirty();
        });
    }

    /**
     * Runs on mHandler when settings finish opening: the photo size rows reload their values,
     * front HDR is synced, mirror and watermark rows refresh, and the scene detection dot is shown
     * when both first-time flags are set.
     */
    private void updateSettingStatus() {
        mHandler.post(() -> {
            mSettingListMap.get(SettingKey.PHOTO_SIZE_REAR).initializeSetting(true);
            mSettingListMap.get(SettingKey.PHOTO_SIZE_FRONT).initializeSetting(true);

            // FRONT_MIRROR may have been removed from the adapter but still exists in the map, so
            // refreshing it is harmless.
            SettingsListToggleElement frontMirr = (SettingsListToggleElement) mSettingListMap.get(SettingKey.FRONT_MIRROR);
            updateFrontHDR();

            if (frontMirr != null) {
                frontMirr.refreshValue();
            }

            SettingsListLinkElement waterMark = (SettingsListLinkElement) mSettingListMap.get(SettingKey.WATER_MARK);
            if (waterMark != null) {
                waterMark.refreshValue();
            }
            if (SettingsHelper.isSceneDetectionSupported() &&
                    SettingsManager.get(SettingsManager.FIRST_TIME_USE_AI_SCENE_ADJUSTMENT).getValue() &&
                    SettingsManager.get(SettingsManager.FIRST_TIME_AI_SCENE_DETECTED).getValue()) {
                SettingsListToggleElement sceneDetectionSettingsListToggle =
                        (SettingsListToggleElement) mSettingListMap.get(SettingKey.SCENE_DETECTION);
                sceneDetectionSettingsListToggle.setDotVisibility(true);
            }

            mSettingsListTexture.setDirty();
        });
    }

    /**
     * Only while the front camera is current, HDR_FRONT is first set to the persisted HDR value,
     * then to the live HDR value if the front camera allows it, otherwise to 0 if 0 is allowed.
     * Example: live HDR 2 not allowed with 0 allowed gives HDR_FRONT 0; if neither is allowed the
     * persisted value remains.
     */
    private void updateFrontHDR() {
        if (SettingsManager.isCurrentFrontCamera()) {
            SettingsListPopupElement hdrFront = (SettingsListPopupElement) mSettingListMap.get(SettingKey.HDR_FRONT);
            Setting<Integer> hdrSetting = SettingsManager.get(SettingsManager.HDR);
            Integer persistedHdrValue = (Integer) hdrSetting.getPersistBehavior().getPersistedValue();
            SettingsManager.set(SettingsManager.HDR_FRONT,persistedHdrValue);
            final String cameraId = hdrFront.getCameraId();
            List<Integer> allowedSupportedValues = SettingsManager.get(SettingsManager.HDR_FRONT)
                    .getAllowedSupportedValues(cameraId);
            if(allowedSupportedValues.contains(hdrSetting.getValue())){
                SettingsManager.updateSettingValue(SettingsManager.HDR_FRONT,hdrSetting.getValue(),true);
            }else if(allowedSupportedValues.contains(0)){
                SettingsManager.updateSettingValue(SettingsManager.HDR_FRONT,0,true);
            }

            if (hdrFront != null) {
                hdrFront.refreshValue();
            }
        }
    }

    /**
     * The watermark row is disabled while a mod camera is attached or in OCR mode and enabled
     * otherwise; the row is returned, and is null only if the map has no watermark entry.
     */
    private SettingsListLinkElement updateWatermarkSetting() {
        SettingsListLinkElement waterMark = (SettingsListLinkElement) mSettingListMap.get(SettingKey.WATER_MARK);
        if (waterMark != null) {
            if ((ModHelper.isModCameraAttached() || SettingsHelper.isOCRMode())) {
                waterMark.setEnabled(false);
            } else {
                waterMark.setEnabled(true);
            }
        }
        return waterMark;
    }

    /**
     * Posted so the subtitle changes on mHandler; the preferences are read again in
     * getWatermarkSubText.
     */
    private void updateWatermarkSubText() {
        mHandler.post(() -> {
            SettingsListLinkElement waterMark = (SettingsListLinkElement) mSettingListMap.get(SettingKey.WATER_MARK);
            waterMark.setSubText(getWatermarkSubText());
            mSettingsListTexture.setDirty();
        });
    }

    /**
     * Chooses the watermark subtitle from two flags in a private preferences file: the watermark
     * flag off gives the "off" string; on with the signature flag gives "logo and signature"; on
     * without it gives "logo". Missing keys count as false.
     */
    private String getWatermarkSubText() {
        Resources res = CameraApp.getInstance().getResources();
        SharedPreferences prefs = CameraApp.getInstance()
                .getSharedPreferences("com.motorola.camera_watermark", Context.MODE_PRIVATE);

        if (prefs.getBoolean("pref_key_check_watermark", false)) {
            if (prefs.getBoolean("pref_key_check_signature", false)) {
                return res.getString(R.string.watermark_logo_and_signature);
            } else {
                return res.getString(R.string.watermark_logo);
            }
        } else{
            return res.getString(R.string.watermark_off);
        }
    }

    /**
     * Sizes the popup to whole 56 dp rows and places it beside the selected row. Horizontally it
     * sits toward the far side of the list, 56 dp in from its edge; along the list it follows the
     * row's position plus the list's scroll offset, mirrored when inverted. It is then pushed back
     * inside the screen, between the top (less any notch margin) and the toolbar in portrait, or
     * within plus and minus half the width in landscape. A scroll bar appears when not all rows
     * fit.
     */
    private void updatePopupListTranslation() {
        Vector3F pos = mSelectedElement.getPostTranslation();
        Vector3F listPos = mSettingsListTexture.getPostTranslation();
        Vector3F offsetPos = mSettingsListTexture.getViewMatrixOffset();

        final float h = mViewSize.height / 2f;
        final float w = mViewSize.width / 2f;
        final float toolbarHeight = LayoutManager.getTsbMarginHeight() * mDensity;
        // Number of 56 dp rows that fit on screen. At density 3 a row is 168 px; a portrait view
        // 2340 px tall with a 144 px toolbar fits floor(2196 / 168) = 13 rows, so a 5-value popup
        // is 5 * 168 = 840 px tall.
        final int maxShowCount = (int)(mIsPortrait
                ? Math.floor((mViewSize.height - toolbarHeight) / (56 * mDensity))
                : Math.floor(mViewSize.width / (56 * mDensity)));
        final int showCount = Math.min(mSettingsPopupListAdapter.size(), maxShowCount);

        mSettingsPopupListTexture.setLayoutBounds(
                new LayoutBounds((int)mSettingsPopupListTexture.getLayoutSize().x,
                (int)(showCount * 56f * mDensity)));

        // Update popup position
        float listSizeY = mSettingsPopupListTexture.getOnScreenSize().y;

        if (mIsPortrait) {
            pos.x = listPos.x - (mSettingsListTexture.getLayoutBounds().getWidth() / 2f
                    - mRenderer.getSurfaceDensity() * 56 - mSettingsPopupListTexture.getLayoutSize().x / 2f)
                    * (mIsInverted ? -1 : 1);
            pos.y = (pos.y + offsetPos.y) * (mIsInverted ? -1 : 1) + listPos.y;

            float topLimitOffset = mRenderer.isNotchScreen() ? LayoutManager.getTopBarMarginHeight() * mDensity : 0;
            float areaTop = pos.y + listSizeY / 2f;
            float areaBottom = pos.y - listSizeY / 2f;
            // Example with h = 1170, popup height 840 and pos.y = 1000: the top edge is 1420,
            // which exceeds 1170, so pos.y moves down by 250 to 750, putting the top edge on the
            // limit.
            if (areaTop > h - topLimitOffset) {
                pos.y -= areaTop - h + topLimitOffset;
            }
            if (areaBottom < -h + toolbarHeight) {
                // When the bottom edge falls below the toolbar, the shift equals how far it is
                // below -h + toolbarHeight, so the bottom lands exactly on that line.
                pos.y += Math.abs(-areaBottom - (h - toolbarHeight));
            }
        } else {
            pos.x = (pos.y + offsetPos.y) * (mIsInverted ? -1 : 1) + listPos.x;
            pos.y = listPos.y + (mSettingsListTexture.getLayoutBounds().getWidth() / 2f
                    - mRenderer.getSurfaceDensity() * 56 - mSettingsPopupListTexture.getLayoutSize().x / 2f)
                    * (mIsInverted ? -1 : 1);

            float areaRight = pos.x + listSizeY / 2f;
            float areaLeft  = pos.x - listSizeY / 2f;
            if (areaRight > w) {
                pos.x -= areaRight - w;
            }
            if (areaLeft < -w) {
                pos.x += Math.abs(areaLeft - (-w));
            }
        }

        mSettingsPopupListTexture.setPostTranslation(pos.x, pos.y, 0);

        // Scrolling is needed only when more values exist than fit, i.e. when the on-screen height
        // is smaller than the full layout height.
        if (listSizeY < mSettingsPopupListTexture.getLayoutSize().y) {
            mSettingsPopupListTexture.showScrollBar(true);
        }
    }

    /**
     * Scrolls the list to the top, then, if the current camera is a front camera, animates the
     * front category to the top; when the scene detection first-use dot is pending, the AI
     * category takes precedence.
     */
    private void anchorToSettingCategory() {
        SettingsListElement anchorFront = null;

        if (SettingsHelper.isFrontCamera(SettingsManager.getCurrentCameraId())) {
            anchorFront = mSettingListMap.get(SettingKey.FRONT_CAT);
        }
        if (SettingsHelper.isSceneDetectionSupported() &&
                SettingsManager.get(SettingsManager.FIRST_TIME_USE_AI_SCENE_ADJUSTMENT).getValue() &&
                SettingsManager.get(SettingsManager.FIRST_TIME_AI_SCENE_DETECTED).getValue()) {
            anchorFront = mSettingListMap.get(SettingKey.AI_SETTINGS_CAT);
        }
        mSettingsListTexture.scrollTo(0f);

        if (anchorFront != null) {
            updateScrollPosition(anchorFront);
        }
    }

    /**
     * Converts a row's position into a scroll fraction that puts it at the top of the visible
     * area. Example: list 3000 px, visible 2000 px, row at y = 500 with height 100: topPosition =
     * 1000 - 550 = 450, fraction = 0.5 + 450 / 1000 = 0.95, clamped to 0 to 1 and then animated.
     */
    private void updateScrollPosition(SettingsListElement topElement) {
        float listSizeY = mSettingsListTexture.getLayoutSize().y;
        float onScreenSizeY = mSettingsListTexture.getOnScreenSize().y;
        float topElementSizeY = topElement.getLayoutSize().y;

        float topPosition = onScreenSizeY / 2f - (topElement.getPostTranslation().y + topElementSizeY / 2f);
        float scrollPosition = 0.5f + topPosition / (listSizeY - onScreenSizeY);

        scrollPosition = Util.clamp(scrollPosition, 0f, 1f);

        mSettingsListTexture.animateScrollTo(scrollPosition);
    }

    /**
     * Maps the selected row's center onto a fraction of the list height: with a 3000 px list, y =
     * 0 gives 0.5 and y = 1500 gives 0. The result is not clamped, and it jumps rather than
     * animates.
     */
    private void updateScrollPosition() {
        Vector3F pos = mSelectedElement.getPostTranslation();
        PointF listSize = mSettingsListTexture.getLayoutSize();
        float scrollPosition = (listSize.y / 2f - pos.y) / listSize.y;
        mSettingsListTexture.scrollTo(scrollPosition);
    }

    /**
     * Hides both lists without animation when the app closes; the scroll bar is also turned off so
     * it is not shown the next time the list appears.
     */
    private synchronized void remove() {
        if ((mSettingsListTexture != null) && mSettingsListTexture.isVisible()) {
            mSettingsListTexture.showScrollBar(false);
            mSettingsListTexture.setVisibility(false);
        }
        if ((mSettingsPopupListTexture != null) && mSettingsPopupListTexture.isVisible()) {
            mSettingsPopupListTexture.setVisibility(false);
        }
    }

    /**
     * Fades the background, header and list from 0 to 1 over ANIM_DURATION with deceleration while
     * sliding each from its resting position plus mSlideDelta to the resting position. Rendering
     * is continuous while it runs and the scroll bar appears at the end. SETTINGS_OPENED_FINISHED
     * is posted right away rather than when the animation ends.
     */
    private synchronized void animateShow() {
        if (Util.DEBUG) {
            Log.d(TAG, "animateShow");
        }
        if (mSettingsListTexture == null) {
            return;
        }
        GeneralAnimation animation = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {

            private final Vector3F mBackgroundPos = new Vector3F();
            private final Vector3F mHeaderPos = new Vector3F();
            private final Vector3F mListPos = new Vector3F();

            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(SettingsList.this);
                mBackgroundTexture.setVisibility(true);
                mHeaderTexture.setVisibility(true);
                mSettingsListTexture.setVisibility(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSettingsListTexture.showScrollBar(true);
                mRenderer.requestRenderWhenDirty(SettingsList.this);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                mBackgroundTexture.setAlpha(value);
                mHeaderTexture.setAlpha(value);
                mSettingsListTexture.setAlpha(value);
                mBackgroundPos.set(mSlideDelta);
                mHeaderPos.set(mSlideDelta);
                mListPos.set(mSlideDelta);
                mBackgroundPos.multiply(1f - value);
                mHeaderPos.multiply(1f - value);
                mListPos.multiply(1f - value);
                mBackgroundPos.add(mBackgroundOnPos);
                mHeaderPos.add(mHeaderOnPos);
                mListPos.add(mListOnPos);
                mBackgroundTexture.setPostTranslation(mBackgroundPos);
                mHeaderTexture.setPostTranslation(mHeaderPos);
                mSettingsListTexture.setPostTranslation(mListPos);
            }
        }, ANIM_DURATION, 0, 1, Animation.RepeatMode.RESTART, 0);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.startAnimation(mSettingsListTexture,  mOrientation);
        mAnimationTracker.addAnimation(animation, ANIM_LIST_SHOW);

        dispatchViaHandler(new Trigger(Trigger.Event.SETTINGS_OPENED_FINISHED));
    }

    /**
     * Mirror of animateShow running from 1 to 0: the scroll bar is hidden at the start, and all
     * three panels become invisible and continuous rendering stops at the end.
     * SETTINGS_CLOSED_FINISHED is posted immediately, not after the fade.
     */
    private synchronized void animateHide() {
        if (mSettingsListTexture == null) {
            return;
        }
        GeneralAnimation slideAnimation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            private final Vector3F mBackgroundPos = new Vector3F();
            private final Vector3F mHeaderPos = new Vector3F();
            private final Vector3F mListPos = new Vector3F();

            @Override
            public void onAnimationStart(Animation animation) {
                mBackgroundTexture.setVisibility(true);
                mHeaderTexture.setVisibility(true);
                mSettingsListTexture.setVisibility(true);
                mSettingsListTexture.showScrollBar(false);
                mRenderer.requestRenderContinuously(SettingsList.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBackgroundTexture.setVisibility(false);
                mHeaderTexture.setVisibility(false);
                mSettingsListTexture.setVisibility(false);
                mRenderer.requestRenderWhenDirty(SettingsList.this);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                mBackgroundTexture.setAlpha(value);
                mHeaderTexture.setAlpha(value);
                mSettingsListTexture.setAlpha(value);
                mBackgroundPos.set(mSlideDelta);
                mHeaderPos.set(mSlideDelta);
                mListPos.set(mSlideDelta);
                mBackgroundPos.multiply(1f - value);
                mHeaderPos.multiply(1f - value);
                mListPos.multiply(1f - value);
                mBackgroundPos.add(mBackgroundOnPos);
                mHeaderPos.add(mHeaderOnPos);
                mListPos.add(mListOnPos);
                mBackgroundTexture.setPostTranslation(mBackgroundPos);
                mHeaderTexture.setPostTranslation(mHeaderPos);
                mSettingsListTexture.setPostTranslation(mListPos);
            }
        }, ANIM_DURATION, 1, 0, Animation.RepeatMode.RESTART, 0);

        slideAnimation.setInterpolator(new DecelerateInterpolator());

        slideAnimation.startAnimation(mSettingsListTexture,  mOrientation);
        mAnimationTracker.addAnimation(slideAnimation, ANIM_LIST_HIDE);

        dispatchViaHandler(new Trigger(Trigger.Event.SETTINGS_CLOSED_FINISHED));
    }

    /**
     * Sends a drag to the popup, the photo-size picker or the main list, whichever is visible in
     * that order, and only when its content is taller than the visible area; otherwise
     * DRAG_COMPLETE is sent at once. ENABLE false marks the end of a drag, after which
     * DRAG_COMPLETE follows the last doDrag call. A popup drag that starts outside the popup
     * rectangle ends immediately.
     */
    private void handleDragToScroll(Bundle settingsArguments) {
        if (mSettingsPopupListTexture.isVisible()) {
            if (mSettingsPopupListTexture.getOnScreenSize().y < mSettingsPopupListTexture.getLayoutSize().y) {
                final boolean enable = settingsArguments.getBoolean("ENABLE");
                final float deltaValue = settingsArguments.getFloat("DELTA_VALUE");
                final PointF origin = settingsArguments.getParcelable("ORIGIN");

                if (enable) {
                    PointF originCoords = GlToolBox.convertToWorldCoords(
                            new Vector3F(origin.x, origin.y, 0), mViewSize);
                    // The popup rectangle is moved by the popup's translation so it can be
                    // compared with the drag origin converted to world coordinates.
                    RectWrapper popupTouchRect = mSettingsPopupListTexture.getRect();
                    popupTouchRect.offset(mSettingsPopupListTexture.getPostTranslation().x,
                            mSettingsPopupListTexture.getPostTranslation().y);

                    if (!popupTouchRect.contains(originCoords)) {
                        dispatchViaHandler(new Trigger(Trigger.Event.DRAG_COMPLETE));
                        return;
                    }
                }

                // At 180 and 270 degrees the delta is negated so dragging follows the finger on a
                // flipped screen; the photo-size picker receives its delta unchanged.
                final float delta = (mOrientation == 180 || mOrientation == 270) ? -deltaValue : deltaValue;

                mSettingsPopupListTexture.doDrag(
                        settingsArguments.getParcelable("ORIGIN"),
                        delta, enable);

                if (!enable) {
                    dispatchViaHandler(new Trigger(Trigger.Event.DRAG_COMPLETE));
                }
            } else {
                dispatchViaHandler(new Trigger(Trigger.Event.DRAG_COMPLETE));
            }
        } else if (mPhotoSizeSettingTexture != null && mPhotoSizeSettingTexture.isVisible()) {
            if (mPhotoSizeSettingTexture.getOnScreenSize().y < mPhotoSizeSettingTexture.getLayoutSize().y) {
                final boolean enable = settingsArguments.getBoolean("ENABLE");
                final float deltaValue = settingsArguments.getFloat("DELTA_VALUE");
                mPhotoSizeSettingTexture.doDrag(
                        settingsArguments.getParcelable("ORIGIN"),
                        deltaValue, enable);

                if (!enable) {
                    dispatchViaHandler(new Trigger(Trigger.Event.DRAG_COMPLETE));
                }
            } else {
                dispatchViaHandler(new Trigger(Trigger.Event.DRAG_COMPLETE));
            }
        } else {
            if (mSettingsListTexture.getOnScreenSize().y < mSettingsListTexture.getLayoutSize().y) {
                final boolean enable = settingsArguments.getBoolean("ENABLE");
                final float deltaValue = settingsArguments.getFloat("DELTA_VALUE");
                final float delta = (mOrientation == 180 || mOrientation == 270) ? -deltaValue : deltaValue;

                mSettingsListTexture.doDrag(
                        settingsArguments.getParcelable("ORIGIN"),
                        delta, enable);

                if (!enable) {
                    dispatchViaHandler(new Trigger(Trigger.Event.DRAG_COMPLETE));
                }
            } else {
                dispatchViaHandler(new Trigger(Trigger.Event.DRAG_COMPLETE));
            }
        }
    }

    /**
     * Posting defers the trigger until mHandler runs it, outside the current callback, state
     * change or animation step.
     */
    private void dispatchViaHandler(final Trigger event) {
        mHandler.post(() -> mRenderer.dispatchEvent(event));
    }

    /**
     * Layout depends on orientation and view size and is recomputed in onRotate, so surface
     * changes need no work here.
     */
    @Override
    public void onSurfaceChanged(PreviewSize previewSize, PreviewSize surfaceSize) {
        /* No-op */
    }
}
