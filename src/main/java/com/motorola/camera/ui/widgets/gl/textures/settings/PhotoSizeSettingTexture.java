/*
 * Draws a full-screen picture-size picker in GL: a black background, a header toolbar and a
 * scrollable list. The list holds a preview rectangle, aspect-ratio rows, optional resolution rows
 * and an info footer. refreshSetting pairs the setting's supported sizes with their summary
 * strings and schedules createRatioAndResolutionList on the GL thread. That method groups the
 * sizes by the ratio prefix of each string, flags a recommended resolution per ratio and rebuilds
 * the row textures. mMainListener maps clicked adapter positions back to ratio or resolution rows
 * and updates mSelectedRatio and mSelectedResolutionIndex, which getPictureSize reads. setViewSize
 * must run before loadTexture, and loadTexture before the rebuild, because the rebuild sizes its
 * rows from the list's layout bounds.
 */
package com.motorola.camera.ui.widgets.gl.textures.settings;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.ListAdapter;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.LayoutBounds;
import com.motorola.camera.ui.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.widgets.gl.textures.ScrollableListTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.ui.widgets.gl.textures.ToolbarTexture;
import com.motorola.camera.utility.SizeUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoSizeSettingTexture
    extends Texture {

    private static final String TAG = "PhotoSizeSettingTexture";
    private static final int HEADER_BACKGROUND_COLOR = CameraApp.getInstance().getColor(
            R.color.settings_header_background);

    /**
     * Height of each ratio, resolution and info row in density-independent units; it is multiplied
     * by mDensity to get pixels, e.g. 56 × 3.0 = 168 px.
     */
    private static final float HEIGHT = 56.0f;

    private FrameTexture mBackgroundTex;
    private ToolbarTexture mHeaderTex;
    private ScrollableListTexture mMainListTexture;

    private float mDensity;
    private PreviewSize mViewSize;

    private iTextureManager mTextureManager;
    private iGlComponent mComponent;
    private SettingsManager.Key<Size> mSetting;
    private String mCameraId;

    /**
     * Maps each supported Size to its summary string in supported-value order; refreshSetting
     * rebuilds it and the GL-thread rebuild reads it.
     */
    private Map<Object, String> mValueStrings;

    private PhotoSizePreviewTexture mPhotoSizePreview;
    private SettingsListCategoryElement mRatioTitle;
    private SettingsListCategoryElement mResolutionTitle;
    private PhotoSizeInfoTexture mInfoDesc;

    // a list which contains labels for different picture sizes,
    // key is aspect ratio and value contains the resolution list.
    private Map<String, List<Resolution>> mPictureSizeMap = new LinkedHashMap<>();

    // indicates current selected aspect ratio which contains the current selected resolution
    private String mSelectedRatio;
    // indicates current selected resolution with mSelectedRatio
    private int mSelectedResolutionIndex;

    /**
     * Feeds mMainListTexture; the positions it reports to onItemClick follow the order set by
     * reloadTextureList.
     */
    private ListAdapter mTextureListAdapter = new ListAdapter();
    // a linear list which contains all textures showing in UI .
    private List<Texture> mTextureList = new ArrayList<>();

    /**
     * One ratio row per key of mPictureSizeMap, in insertion order.
     */
    private List<RadioTexture> mRatioList = new ArrayList<>();
    /**
     * The number of resolution rows is fixed when they are built, from the ratio selected at that
     * time; later ratio clicks only relabel, enable or disable these rows.
     */
    private List<RadioTexture> mResolutionList = new ArrayList<>();

    private static final String SPACE = " ";

    /**
     * Builds only the textures that need no view size; the sized textures and the list are created
     * in loadTexture.
     */
    public PhotoSizeSettingTexture(iGlComponent component, iTextureManager textureManager,
            iRenderer renderer) {
        super(renderer);
        mComponent = component;
        mTextureManager = textureManager;

        final CameraApp cameraApp = CameraApp.getInstance();
        mPhotoSizePreview = new PhotoSizePreviewTexture(mRenderer);
        mRatioTitle = new SettingsListCategoryElement(renderer,
                cameraApp.getString(R.string.main_setting_picture_size_ratio), false,
                -1);

        mResolutionTitle = new SettingsListCategoryElement(renderer,
                cameraApp.getString(R.string.main_setting_picture_size_resolution), true,
                -1);
        mInfoDesc = new PhotoSizeInfoTexture(renderer, 284,
                cameraApp.getString(R.string.photo_size_info));
    }

    @Override
    public void loadTexture() {
        if (Util.DEBUG) {
            Log.d(TAG, "loadTexture");
        }

        // Density is read first because every dp value below, such as HEIGHT, is converted with
        // it.
        mDensity = mRenderer.getSurfaceDensity();

        // setViewSize must have been called, since mViewSize is dereferenced here and for every
        // child size below.
        mBackgroundTex = new FrameTexture(mRenderer, 0xFF000000,
                false);
        mBackgroundTex.setPostScale(mViewSize.width / 2.0f, mViewSize.height / 2.0f, 1);
        mBackgroundTex.loadTexture();

        mHeaderTex = new ToolbarTexture(mComponent, mRenderer,
                CameraApp.getInstance().getString(R.string.main_setting_image_ratio),
                -1, HEADER_BACKGROUND_COLOR);

        mHeaderTex.setViewSize(mViewSize);
        mHeaderTex.loadTexture();

        mPhotoSizePreview.setViewSize(mViewSize);
        mPhotoSizePreview.loadTexture();

        mRatioTitle.setViewSize(new PreviewSize(mViewSize.width, mViewSize.height));
        mRatioTitle.loadTexture();
        mResolutionTitle.setViewSize(new PreviewSize(mViewSize.width, mViewSize.height));
        mResolutionTitle.loadTexture();

        mInfoDesc.loadTexture();
        mInfoDesc.setLayoutSize(
                new PreviewSize(mViewSize.width, (int)(HEIGHT * mDensity)));

        // The list is created here, so createRatioAndResolutionList, which reads its layout
        // bounds, can only run after loadTexture.
        mMainListTexture = new ScrollableListTexture(mComponent, mTextureManager, mRenderer);
        mMainListTexture.setBackgroundColor(HEADER_BACKGROUND_COLOR);
        mMainListTexture.setAdapter(mTextureListAdapter);
        mMainListTexture.setOnItemClickListener(mMainListener);
        mMainListTexture.loadTexture();

        // Bounds must be set before setListPositionInitial, which reads them to place the list.
        updateLayoutBounds();
        setListPositionInitial();
    }

    private ListTexture.OnItemClickListener mMainListener = new ListTexture.OnItemClickListener() {

        @Override
        public void onEmptySpaceTouched(ListTexture source) {
        }

        // Called when user lifts up finger off this item.
        @Override
        public void onItemClick(ListTexture source, Texture texture, int itemPosition) {
            // Positions follow reloadTextureList: 0 is the preview, 1 the ratio title, then the
            // ratio rows, then the resolution title (skipped by the +2), then the resolution rows.
            // With 3 ratios and 4 resolutions, ratios sit at 2..4, the title at 5 and resolutions
            // at 6..9.
            if (texture instanceof RadioTexture) {
                int mRatioListStartPosition = 2;
                int mRatioListStopPosition = (mRatioListStartPosition + mRatioList.size()) - 1;
                int mResolutionListStartPosition = mRatioListStopPosition + 2;
                int mResolutionListStopPosition = (mResolutionListStartPosition +
                        mResolutionList.size()) - 1;
                if (itemPosition >= mRatioListStartPosition && itemPosition <=
                        mRatioListStopPosition) {
                    RadioTexture clickRatio = (RadioTexture)texture;
                    // Ratio rows are disabled when all allowed sizes share one aspect ratio, and
                    // then ignore clicks.
                    if (!clickRatio.isEnabled()) {
                        return;
                    }
                    // The row title serves as the map key because each ratio row was built with
                    // its ratio string as title.
                    mSelectedRatio = clickRatio.getTitle();

                    List<Resolution> resolutionList = mPictureSizeMap.get(mSelectedRatio);
                    // Picks the first resolution flagged recommended for the new ratio; if none is
                    // flagged, the previous index is kept.
                    for (int i = 0; i < resolutionList.size(); i++) {
                        if (resolutionList.get(i).mRecommended) {
                            mSelectedResolutionIndex = i;
                            break;
                        }
                    }
                    // Only the clicked ratio row ends up checked, and the preview rectangle takes
                    // the aspect ratio of the new selection.
                    for (int i = mRatioListStartPosition; i <= mRatioListStopPosition; i++) {
                        mPhotoSizePreview.setRectRatio(new PreviewSize(
                                getPictureSize()).getAspectRatio());
                        RadioTexture ratio = (RadioTexture)(mTextureListAdapter.get(i));
                        ratio.setChecked(i == itemPosition);
                    }

                    // Resolution rows are updated only when more than one was built.
                    if (mResolutionList != null && mResolutionList.size() > 1) {
                        for (int i = mResolutionListStartPosition;
                                i <= mResolutionListStopPosition; i++) {
                            RadioTexture resolution = (RadioTexture)(mTextureListAdapter.get(i));
                            // Rows past the new ratio's list length have nothing to show, so they
                            // are unchecked and disabled; e.g. 4 rows with 2 sizes for the new
                            // ratio disables the last 2 rows.
                            if (i - mResolutionListStartPosition >= resolutionList.size()) {
                                resolution.setChecked(false);
                                resolution.setEnabled(false);
                                continue;
                            }
                            // The remaining rows are enabled and relabelled with the new ratio's
                            // resolution at the same offset.
                            resolution.setEnabled(true);
                            //update resolution
                            Resolution rsl = mPictureSizeMap.get(mSelectedRatio).get(
                                    i - mResolutionListStartPosition);
                            resolution.setChecked(i ==
                                    mSelectedResolutionIndex + mResolutionListStartPosition);
                            resolution.updateTitles(rsl.mActualResolution, rsl.mEquivalentResolution);
                        }
                    }
                } else if (mResolutionList != null && mResolutionList.size() > 1 &&
                        (itemPosition >= mResolutionListStartPosition &&
                        itemPosition <= mResolutionListStopPosition)) {
                    if (!((RadioTexture)(texture)).isEnabled()) {
                        return;
                    }
                    // The offset from the first resolution row is the index into the selected
                    // ratio's list, e.g. position 7 with start 6 gives index 1.
                    mSelectedResolutionIndex = itemPosition - mResolutionListStartPosition;
                    for (int i = mResolutionListStartPosition;
                            i <= mResolutionListStopPosition; i++) {
                        RadioTexture resolution = (RadioTexture)(mTextureListAdapter.get(i));
                        resolution.setChecked(i == itemPosition);
                    }
                }

                // Marks the list dirty so the changed check states are redrawn.
                mMainListTexture.setDirty();
            }
        }

        @Override
        public void onItemTouchDown(ListTexture source, Texture texture, int itemPosition) {
            // Press and release are forwarded to the row so it can show touch feedback while the
            // finger is down.
            if (texture instanceof RadioTexture) {
                ((RadioTexture)texture).onDown();
            }
        }

        @Override
        public void onItemTouchUp(ListTexture source, Texture texture, int itemPosition) {
            if (texture instanceof RadioTexture) {
                ((RadioTexture)texture).onUp();
            }
        }

    };

    private void createRatioAndResolutionList(Map<Object, String> values) {
        // Does nothing until a setting, a camera id and a value map are all present.
        if (mSetting == null || mCameraId == null || values == null) {
            return;
        }

        // Old rows are unloaded before the lists are cleared so that their GL textures are
        // released.
        for (Texture ratio: mRatioList) {
            ratio.unloadTexture();
        }

        for (Texture resolution: mResolutionList) {
            resolution.unloadTexture();
        }

        mRatioList.clear();
        mResolutionList.clear();
        mPictureSizeMap.clear();

        // The allowed values decide whether ratio rows are enabled, and the current value decides
        // which row starts selected.
        List supportedValues = SettingsManager.get(mSetting).getAllowedSupportedValues(mCameraId);
        Size curSize = (Size)SettingsManager.get(mSetting).getValue();

        for (Map.Entry<Object, String> entry : values.entrySet()) {
            // Each summary string must contain a space: the text before the first space becomes
            // the ratio key and the rest becomes the resolution label.
            String item = entry.getValue();
            // split ratio and resolution with space
            int searchIndex = item.indexOf(SPACE);
            String ratio = item.substring(0, searchIndex);
            String resolutionStr = item.substring(searchIndex + 1);

            // split actual resolution and equivalent resolution into two string list elements,
            // if equivalent resolution is absent, only actual resolution element exist.
            List<String> reForLabel = reformatResolutionString(resolutionStr);
            // reformatResolutionString puts the parenthesized text first, so actualResolution gets
            // it and equivalentResolution gets the remaining text or null. E.g. "(9M) 36M" gives
            // "9M" and "36M". The label must contain a parenthesized part, otherwise the list is
            // empty.
            String actualResolution = reForLabel.get(0);
            String equivalentResolution = reForLabel.size() > 1? reForLabel.get(1) : null;

            // Ratios keep first-seen order because the map is a LinkedHashMap; sizes with the same
            // ratio are appended to one list.
            List<Resolution> resList = mPictureSizeMap.get(ratio);
            if (resList == null) {
                resList = new ArrayList<>();
            }

            Resolution resolution = new Resolution(actualResolution, equivalentResolution,
                    (Size)entry.getKey());
            resList.add(resolution);
            mPictureSizeMap.put(ratio, resList);

            // The entry equal to the current setting value sets the selected ratio and its index
            // in that ratio's list.
            if (curSize.equals((Size)entry.getKey())) {
                mSelectedRatio = ratio;
                mSelectedResolutionIndex = resList.indexOf(resolution);
                if (Util.DEBUG) {
                    Log.d(TAG, "createRatioAndResolutionList: mSelectedRatio :" + mSelectedRatio
                            + ", mSelectedResolutionIndex :" + mSelectedResolutionIndex);
                }
            }
        }
        // Sorts each ratio's list from largest to smallest and flags one recommended entry, which
        // also rewrites its label.
        initRecommendedResolution();

        // Every ratio and resolution row is as wide as the list and HEIGHT dp tall.
        PreviewSize ratioResolutionSize = new PreviewSize(mMainListTexture.getLayoutBounds()
                .getWidth(), (int)(mDensity * HEIGHT));
        // ratios are selectable only when the allowed sizes differ in aspect ratio
        PreviewSize firstSize = new PreviewSize((Size)supportedValues.get(0));
        // The first allowed value is the reference, so the allowed list must not be empty.
        boolean hasDifferentAspectRatio = false;
        for (Object item: supportedValues) {
            if (!new PreviewSize((Size)item).isSameAspectRatio(firstSize)) {
                hasDifferentAspectRatio = true;
                break;
            }
        }

        for (String ratioStr: mPictureSizeMap.keySet()) {
            RadioTexture radioText = new RadioTexture(mRenderer, ratioStr);
            radioText.setLayoutSize(ratioResolutionSize);
            radioText.loadTexture();
            radioText.setChecked(ratioStr.equals(mSelectedRatio));
            radioText.getTouchTex().setObserver(mMainListTexture);
            radioText.setEnabled(hasDifferentAspectRatio);
            mRatioList.add(radioText);
        }

        // Resolution rows come only from the selected ratio's list; when they are hidden,
        // reloadTextureList also leaves out the resolution title.
        if (shouldShowResolution()) {
            for (int i = 0; i < mPictureSizeMap.get(mSelectedRatio).size(); i++) {
                Resolution resolutionToDisplay = mPictureSizeMap.get(mSelectedRatio).get(i);
                String resolution = resolutionToDisplay.mActualResolution;
                RadioTexture radioText = new RadioTexture(mRenderer, resolution,
                        resolutionToDisplay.mEquivalentResolution);
                radioText.setLayoutSize(ratioResolutionSize);
                radioText.loadTexture();
                radioText.setChecked(i == mSelectedResolutionIndex);
                radioText.getTouchTex().setObserver(mMainListTexture);
                mResolutionList.add(radioText);
            }
        }

        // The preview rectangle takes the aspect ratio of the selected size.
        mPhotoSizePreview.setRectRatio(new PreviewSize(getPictureSize()).getAspectRatio());

        reloadTextureList(mRatioList, mResolutionList);
        // Tells the list that its adapter contents changed so it lays out the new rows.
        mMainListTexture.onChanged();
    }

    /**
     * Splits the given string into its parenthesized part and the remaining text.
     * eg, given string is "(4M) 20M"
     * list.get(0) is 4M
     * list.get(1) is 20M
     * @return the parenthesized part followed by the remaining text;
     *         if the remaining text is empty, list only has one element,
     *         if there is no parenthesized part, list is empty.
     */
    private List<String> reformatResolutionString(String resolution) {
        List<String> splitStr = new ArrayList<>();
        // Matches the first "(...)" with non-empty content; group(1) is the text inside the
        // parentheses.
        Pattern pattern = Pattern.compile("\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(resolution);

        if(matcher.find()) {
            String equivalent = matcher.group(1);
            // Removes the matched text including its parentheses, then trims, e.g. "(4M) 20M"
            // becomes "20M".
            String actual = resolution.replace(matcher.group(), "").trim();
            splitStr.add(equivalent);
            if (!actual.isEmpty()) {
                splitStr.add(actual);
            }
        }
        return splitStr;
    }

    private void reloadTextureList(List<RadioTexture> portraitPhotoRatio,
            List<RadioTexture> photoResolution) {
        // Rebuilds the flat order the adapter exposes; the position arithmetic in onItemClick
        // depends on this exact order.
        mTextureList.clear();
        mTextureListAdapter.clear();

        mTextureList.add(mPhotoSizePreview);

        mTextureList.add(mRatioTitle);
        mTextureList.addAll(portraitPhotoRatio);

        // The resolution title appears only when there are resolution rows under it.
        if (photoResolution != null && photoResolution.size() > 0) {
            mTextureList.add(mResolutionTitle);
            mTextureList.addAll(photoResolution);
        }

        // The info text is always the last item.
        mTextureList.add(mInfoDesc);

        mTextureListAdapter.addAll(mTextureList);
    }

    @Override
    public void unloadTexture() {
        mBackgroundTex.unloadTexture();
        mHeaderTex.unloadTexture();
        mPhotoSizePreview.unloadTexture();

        mRatioTitle.unloadTexture();
        mResolutionTitle.unloadTexture();
        mInfoDesc.unloadTexture();
        mMainListTexture.unloadTexture();

        for (Texture ratio: mRatioList) {
            ratio.unloadTexture();
        }

        for (Texture resolution: mResolutionList) {
            resolution.unloadTexture();
        }
    }

    public void setViewSize(PreviewSize viewSize) {
        // Stores a new PreviewSize built from the given width and height; this must happen before
        // loadTexture.
        mViewSize = new PreviewSize(viewSize.width, viewSize.height);
    }

    private void updateLayoutBounds() {
        if (mViewSize == null) {
            return;
        }
        // List height is the view height minus the toolbar margin, the 64 dp header and, on notch
        // screens, the top bar margin. E.g. height 2000, density 3 and margin 20 give 2000 − 60 −
        // 192 = 1748.
        float toolbarShortHeight = LayoutManager.getTsbMarginHeight() * mDensity;
        // Truncates the converted margin to whole pixels before subtracting it.
        toolbarShortHeight = (int)toolbarShortHeight;
        int rawHeight = mViewSize.height - (int)toolbarShortHeight;
        rawHeight -= (int)(64.0f * mDensity);

        if (mRenderer.isNotchScreen()) {
            // The compound assignment narrows the float result back to int, dropping any fraction.
            rawHeight -= LayoutManager.getTopBarMarginHeight() * mDensity;
        }

        int w = mViewSize.width;
        int h = rawHeight;
        PreviewSize listViewSize = new PreviewSize(w, h);

        // The header, preview, titles, info text and existing rows all receive the list's size.
        mHeaderTex.setViewSize(listViewSize);
        mPhotoSizePreview.setViewSize(listViewSize);

        mRatioTitle.setViewSize(listViewSize);
        mResolutionTitle.setViewSize(listViewSize);
        mInfoDesc.setLayoutSize(listViewSize);

        if (mRatioList != null && mRatioList.size() != 0) {
            for (Texture ratio: mRatioList) {
                ((RadioTexture)ratio).setLayoutSize(listViewSize);
            }
        }

        if (mResolutionList != null && mResolutionList.size() != 0) {
            for (Texture resolution: mResolutionList) {
                ((RadioTexture)resolution).setLayoutSize(listViewSize);
            }
        }

        mMainListTexture.setLayoutBounds(new LayoutBounds(w, h));
    }

    /**
     * GL coordinates have their origin at the view centre with y pointing up.
     */
    private void setListPositionInitial() {
        // Set to initial position

        float notchHeight = 0.0f;
        // On notch screens both the header and the list move down by the top bar margin.
        if (mRenderer.isNotchScreen()) {
            notchHeight = LayoutManager.getTopBarMarginHeight() * mDensity;
        }

        Vector3F topLeftCornerPos = getTopLeftCornerPos();
        Vector3F mainListOffset = new Vector3F(0, 0, 0);
        LayoutBounds r = mMainListTexture.getLayoutBounds();

        mainListOffset.x = topLeftCornerPos.x + r.getWidth() / 2.0f;
        // The list centre sits half its size in from the top-left corner and 64 dp lower, below
        // the header. E.g. a 1080-wide list in a 1080-wide view gets x = −540 + 540 = 0.
        mainListOffset.y = topLeftCornerPos.y - r.getHeight() / 2.0f - (64.0f * mDensity);
        mainListOffset.y = mainListOffset.y - notchHeight;


        Vector3F headOffset = new Vector3F(0, 0, 0);
        headOffset.x = topLeftCornerPos.x + mHeaderTex.getLayoutSize().x / 2.0f;
        headOffset.y = topLeftCornerPos.y - mHeaderTex.getLayoutSize().y / 2.0f;
        headOffset.y = headOffset.y - notchHeight;

        // The background stays centred on the origin.
        mBackgroundTex.setPostTranslation(0, 0, 0);
        mHeaderTex.setPostTranslation(headOffset);
        mMainListTexture.setPostTranslation(mainListOffset);
        mMainListTexture.setDirty();
    }

    private Vector3F getTopLeftCornerPos() {
        // Without a view size the origin is returned.
        Vector3F topLeftCornerPos = new Vector3F();
        if (mViewSize == null) {
            return topLeftCornerPos;
        }
        return new Vector3F(-mViewSize.width / 2.0f, mViewSize.height / 2.0f, 0.0f);
    }

    public void refreshSetting(SettingsManager.Key setting, String cameraId) {
        if (Util.DEBUG) {
            Log.d(TAG, "refreshSetting: " + "setting:" + setting + ", cameraId:" + cameraId);
        }
        mCameraId = cameraId;
        // supportedValues[i] is paired with supportedStrings[i], so both lists must have the same
        // length and order.
        List supportedValues = SettingsManager.get(setting).getSupportedValues(cameraId);
        List supportedStrings = SettingsManager.get(setting).getSupportedSummaryStrings(cameraId);
        mValueStrings = new LinkedHashMap<>(supportedValues.size());
        for (int i = 0; i < supportedValues.size(); i++) {
            mValueStrings.put(supportedValues.get(i), (String) supportedStrings.get(i));
        }
        if (setting != null) {
            mSetting = setting;
            // The rebuild runs on the GL thread because it loads textures. The lambda reads the
            // mValueStrings field when it runs, so a later refresh that happens before then
            // supplies its own map.
            mRenderer.runOnGlThread(() -> PhotoSizeSettingTexture.this.createRatioAndResolutionList(mValueStrings));
        }
    }

    public void doDrag(PointF delta, float velocity, boolean flung) {
        mMainListTexture.doDrag(delta, velocity, flung);
    }

    /**
     * The preview, titles and rows are items of the list, so they follow its visibility.
     */
    public void show() {
        setVisibility(true);
        mHeaderTex.setVisibility(true);
        mBackgroundTex.setVisibility(true);
        mMainListTexture.setVisibility(true);
    }

    public void hide() {
        setVisibility(false);
        mHeaderTex.setVisibility(false);
        mBackgroundTex.setVisibility(false);
        mMainListTexture.setVisibility(false);
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        // Only the header and the list need pre-draw work; the list's items are handled inside it.
        mHeaderTex.onPreDraw(viewMatrix, projectionMatrix);
        mMainListTexture.onPreDraw(viewMatrix, projectionMatrix);
    }

    @Override
    protected void onDrawFbo(float[] viewMatrix, float[] projectionMatrix) {
        mMainListTexture.drawFbo(viewMatrix, projectionMatrix);
    }

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // The background is drawn first, with the header and the list drawn after it.
        mBackgroundTex.draw(viewMatrix, projectionMatrix);
        mHeaderTex.draw(viewMatrix, projectionMatrix);
        mMainListTexture.draw(viewMatrix, projectionMatrix);
    }

    public Size getPictureSize() {
        // mSelectedRatio must be a key of the map, and the index must lie within that ratio's
        // list.
        return mPictureSizeMap.get(mSelectedRatio).get(mSelectedResolutionIndex).mSize;
    }

    public SettingsManager.Key<Size> getSetting() {
        return mSetting;
    }

    public String getCameraId() {
        return mCameraId;
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // The list gets the event first; the header sees it only if the list did not handle it.
        boolean isHandled = mMainListTexture.onUiEvent(event);
        if (!isHandled) {
            isHandled = mHeaderTex.onUiEvent(event);
        }
        return isHandled;
    }

    /**
     * Reset RadioTexture's mTouchFeedback as mainlist move scrollable
     */
    public void resetTouchFeedback() {
        // Also releases the header's pressed state before clearing each radio row's feedback.
        mHeaderTex.onUp();
        for (Texture item: mTextureListAdapter) {
            if (item instanceof RadioTexture) {
                ((RadioTexture) item).resetTouchFeedback();
            }
        }
        mMainListTexture.setDirty();
    }

    public Point getOnScreenSize() {
        return mMainListTexture.getOnScreenSize();
    }

    @Override
    public PointF getLayoutSize() {
        // The list's layout size is reported as this texture's size.
        return mMainListTexture.getLayoutSize();
    }

    private boolean shouldShowResolution() {
        // Resolutions are hidden in pro photo mode with zoom blending when neither mCameraId nor
        // the current camera is a front camera.
        boolean shouldNotShow = SettingsHelper.isProPhotoMode() &&
                SettingsHelper.isZoomBlendingSupported() &&
                !SettingsHelper.isFrontCamera(mCameraId) &&
                !SettingsHelper.isFrontCamera(SettingsManager.getCurrentCameraId());

        if (shouldNotShow) {
            return false;
        }

        List supportedValues = SettingsManager.get(mSetting).getAllowedSupportedValues(mCameraId);

        // Otherwise they are shown only when the selected ratio has more than one size, there is
        // more than one allowed value, and every size of the selected ratio is allowed. A single
        // disallowed size hides the whole group.
        boolean shouldShowResolution = mPictureSizeMap.get(mSelectedRatio).size() > 1
                && supportedValues.size() > 1;
        if (!shouldShowResolution) {
            return false;
        }

        List<Resolution> supportedResolutionList = mPictureSizeMap.get(mSelectedRatio);
        for (Resolution rsl : supportedResolutionList) {
            if (!supportedValues.contains((Size)rsl.mSize)) {
                shouldShowResolution = false;
                break;
            }
        }
        return shouldShowResolution;
    }

    private void initRecommendedResolution(){
        for (List<Resolution> resolutionList : mPictureSizeMap.values()){
            // Sorts by area in descending order, e.g. 8000×6000 (48,000,000) before 4000×3000
            // (12,000,000).
            resolutionList.sort((r0, r1) -> r1.mSize.getWidth() * r1.mSize.getHeight() -
                            r0.mSize.getWidth() * r0.mSize.getHeight());

            // With QCFA, the first (largest) size whose area does not exceed the binned area is
            // flagged; e.g. a 4000×3000 binned size skips 8000×6000 and flags 4000×3000. If every
            // size is larger than the binned area, no size is flagged.
            if (SettingsHelper.isQcfaSupported(mCameraId)) {
                Size qcfaBinnedResolution = SettingsHelper.getQcfaBinningSize(mCameraId);

                for (Resolution rsl : resolutionList) {
                    if (SizeUtility.getArea(qcfaBinnedResolution) >= rsl.getArea()){
                        rsl.setRecommended(true);
                        break;
                    }
                }

            } else {
                // Without QCFA, the largest size is flagged.
                resolutionList.get(0).setRecommended(true);
            }
        }
    }

    /**
     * This class is used to hold picture resolutions' value and label.
     */
    private static final class Resolution{
        /**
         * Text shown as the row's main title; setRecommended rewrites it.
         */
        private String mActualResolution;
        private String mEquivalentResolution;
        /**
         * Read by ratio clicks to choose the default resolution for the new ratio.
         */
        private boolean mRecommended;
        private final Size mSize;

        private Resolution(String actualResolution, String equivalentResolution, Size size) {
            mActualResolution = actualResolution;
            mEquivalentResolution = equivalentResolution;
            mSize = size;
        }

        public void setRecommended(boolean recommended) {
            mRecommended = recommended;
            // Besides setting the flag, passes the current label through the recommended-label
            // format resource and stores the result.
            mActualResolution = String.format(CameraApp.getInstance()
                    .getString(R.string.main_setting_picture_size_recommended), mActualResolution);
        }

        /**
         * Pixel area, compared against the binned size's area.
         */
        private int getArea(){
            return mSize.getWidth() * mSize.getHeight();
        }

        @Override
        public String toString() {
            return "SettingsManager.Key{" + "mActualResolution:" + mActualResolution +
                ", mEquivalentResolution" + mEquivalentResolution + ", mSize:" +
                mSize + '}';
        }
    }

}
