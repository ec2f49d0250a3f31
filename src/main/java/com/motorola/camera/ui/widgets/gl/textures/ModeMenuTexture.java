/*
 * Builds and drives the GL camera mode menu: a header bar with help and feedback buttons and
 * section titles, a scrollable portrait grid, and two horizontal landscape rows for photo and
 * video modes. initAllowedTextures fills a per-mode cell cache from the MODE setting.
 * addSupportedTextures places the cached cells for the current camera into the rows for the given
 * orientation and then calls rotateLayout, which sizes and translates each layout. Cells preloaded
 * by initAllowedTextures only get GL textures after loadTexture has run. unloadTexture empties the
 * cache, so addSupportedTextures does nothing until the cache is rebuilt. Touch goes through
 * onUiEvent to the child layouts, whose clicks reach the shared onMenuListener.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.MotoFeedbackHelper;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ModeMenuComponent;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera.ui.widgets.gl.textures.modes.BitmapTextCell;
import com.motorola.camera.ui.widgets.gl.textures.modes.ButtonCell;
import com.motorola.camera.ui.widgets.gl.textures.modes.ModeLayoutTexture;
import com.motorola.camera.ui.widgets.gl.textures.modes.TableCell;
import com.motorola.camera.ui.widgets.gl.textures.modes.TableRow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModeMenuTexture extends Texture {
    private static final String TAG = ModeMenuTexture.class.getSimpleName();

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_ICON = false;

    // Mode menu layout
    public static final int HEADER_COLOR = CameraApp.getInstance().getColor(R.color.app_theme);
    public static final int CAMERA_LABEL_COLOR = CameraApp.getInstance().getColor(R.color.white);
    private static final int LABEL_COLOR = CameraApp.getInstance().getColor(R.color.app_theme);
    public static final int SHADOW_COLOR = CameraApp.getInstance().getColor(R.color.primary_shadow);
    /**
     * Sizes and spacings below are in dp; code multiplies them by mDensity wherever a pixel value
     * is needed.
     */
    public static final int HEADER_SIZE = 14;
    public static final int SLIDER_LABEL_SIZE = 24;
    private static final int LABEL_SIZE = 12;
    /**
     * Height of the header bar; the portrait and landscape placement math also subtracts or adds
     * this height so the menus sit next to the bar.
     */
    public static final int BG_HEIGHT = 48;
    private static final int MODE_SIZE = 72;
    private static final int MODE_GAP = 8;
    private static final int CENTER_PADDING = 15;
    private static final int LEFT_BORDER = 24;
    /**
     * Tags for the two header buttons, kept apart from mode values so onItemClick and
     * onItemTouchDown can tell header buttons from mode cells.
     */
    private static final int ONLINE_HELP_TAG = 2000;
    private static final int MOTO_FEEDBACK_TAG = 3000;

    private static final int SPACE_SMALL = 8;
    private static final int SPACE_MIDDLE = 16;
    private static final int SPACE_BIG = 30;
    private static final int SPACE_HUGE = 42;

    /**
     * Passed to setOpacity after scaling by density, e.g. 24 × 3.0 = 72 on a density-3 surface.
     */
    private static final float MASK_ALPHA = 24;

    /**
     * Mode cells per portrait row; in landscape the limit is Integer.MAX_VALUE, so each landscape
     * section stays a single row.
     */
    private static final int MAX_COL_PORTRAIT = 4;
    private static final int MAX_COL_LANDSCAPE = 5;

    /**
     * Movement, in MotionEvent coordinates, that a consumed touch-down may drift before onUiEvent
     * stops consuming the gesture.
     */
    private static final float DRAG_LATENCY = 10;

    /**
     * Orders mode values by their index in MODES_ORDER. indexOf gives -1 for an unlisted mode, so
     * unlisted modes sort before all listed ones and compare equal to each other. Example:
     * compare(4, 0) gives positions 1 and 0 and returns 1, so 0 comes first.
     */
    private static final Comparator<Integer> UI_COMPARATOR = new Comparator<Integer>() {
        @Override
        public int compare(Integer a, Integer b) {
            int posA = MODES_ORDER.indexOf(a);
            int posB = MODES_ORDER.indexOf(b);
            if (posA == posB) {
                return 0;
            } else if (posA < posB) {
                return -1;
            } else {
                return 1;
            }
        }
    };

    // Display order of the modes in the menu.
    private static final List<Integer> MODES_ORDER = new ArrayList<>();
    static {
        MODES_ORDER.add(0);
        MODES_ORDER.add(4);
        MODES_ORDER.add(6);
        MODES_ORDER.add(18);
        MODES_ORDER.add(16);
        MODES_ORDER.add(17);
        MODES_ORDER.add(7);
        MODES_ORDER.add(12);
        MODES_ORDER.add(24);
        MODES_ORDER.add(19);
        MODES_ORDER.add(2);
        MODES_ORDER.add(9);
        MODES_ORDER.add(14);
        MODES_ORDER.add(11);
        MODES_ORDER.add(5);
        MODES_ORDER.add(1);
        MODES_ORDER.add(3);
        MODES_ORDER.add(13);
        MODES_ORDER.add(8);
        MODES_ORDER.add(10);
        MODES_ORDER.add(20);
        MODES_ORDER.add(15);
        MODES_ORDER.add(22);
        MODES_ORDER.add(23);
        MODES_ORDER.add(25);
        MODES_ORDER.add(26);
        MODES_ORDER.add(27);
    }

    private static final int SLIDER_Y = 160;
    /**
     * SoftTSB takes 32dp, on big screen so result is:
     */
    private static final int SLIDER_LARGE_WITH_TSB_Y = SLIDER_Y + 32;

    /**
     * Cache of mode cells keyed by mode value. It is filled by initAllowedTextures and read by
     * addSupportedTextures. It is a ConcurrentHashMap because a GL-thread task and UI calls can
     * both touch it; unloadTexture clears it.
     */
    private Map<Integer, BitmapTextCell> mModesItemCache;

    /**
     * The four child layouts. Each is rebuilt in place rather than replaced, so the row references
     * below stay valid for the life of this texture.
     */
    private final ModeLayoutTexture mLandscapePhoto;
    private final ModeLayoutTexture mLandscapeVideo;
    private final ModeLayoutTexture mPortrait;
    private final ModeLayoutTexture mHeader;

    private TextTexture mPhotoTitle;
    private TextTexture mVideoTitle;
    /**
     * Title heights converted from pixels to dp. rotateLayout uses them to push each landscape row
     * below its title.
     */
    private float mPhotoHeightDp;
    private float mVideoHeightDp;

    private TextTexture mPortraitPhotoTitle;
    private TextTexture mPortraitVideoTitle;

    /**
     * Row handles kept so addSupportedTextures can clear and refill them without rebuilding the
     * surrounding spacer rows.
     */
    private TableRow mLandscapePhotoRow;
    private TableRow mLandscapeVideoRow;

    private TableRow mPortraitPhoto1;
    private TableRow mPortraitPhoto2;
    /**
     * Spacer rows before the second and third photo rows; addSupportedTextures sets them to zero
     * height when the row after them is empty.
     */
    private TableRow mPortraitPhoto2Space;
    private TableRow mPortraitPhoto3;
    private TableRow mPortraitPhoto3Space;
    private TableRow mPortraitVideo1;
    private TableRow mPortraitVideo2;

    private float mDensity;
    /**
     * Set when the landscape photo or video row consumed the last ACTION_DOWN; onDrag uses them to
     * send drag movement only to that row.
     */
    private boolean mPhotoDown = false;
    private boolean mVideoDown = false;
    /**
     * True while a consumed ACTION_DOWN is still being treated as a tap; mOnDownCoords holds where
     * that event happened.
     */
    private boolean mOnDownHandled = false;
    private PointF mOnDownCoords;

    private iGlComponent mComponent;
    /**
     * Set by loadTexture and cleared by unloadTexture; loadModeTextures skips GL loading while it
     * is false.
     */
    private boolean mLoaded = false;
    /**
     * Preview aspect flags recorded by onSurfaceChanged and read during layout.
     */
    private boolean mIs18To9Preview;
    private boolean mIs4To3Preview;

    public ModeMenuTexture(iTextureManager iTextureManager, iRenderer renderer,
            iGlComponent component) {
        super(renderer);


        mComponent = component;
        mModesItemCache = new ConcurrentHashMap<>();

        mLandscapePhoto = new ModeLayoutTexture(iTextureManager, renderer, component, true);
        mLandscapeVideo = new ModeLayoutTexture(iTextureManager, renderer, component, true);
        mPortrait = new ModeLayoutTexture(iTextureManager, renderer, component, false);
        mHeader = new ModeLayoutTexture(iTextureManager, renderer, component, false);

        // Density must be read before initModesMenu, which divides title heights by it and scales
        // opacities with it.
        mDensity = mRenderer.getSurfaceDensity();
        initModesMenu();
    }

    /**
     * The three text factories differ only in font size, colour and typeface; all draw a shadow
     * with SHADOW_COLOR. This one gives the white condensed label under each mode icon.
     */
    private TextTexture getModeText(int resId) {
        CharSequence value = CameraApp.getInstance().getResources().getText(resId);
        TextTexture textTexture =
                new TextTexture(mRenderer, value.toString(), LABEL_SIZE, Color.WHITE, 0,
                        TextTexture.SANS_SERIF_CONDENSED, 2, 2, 2, SHADOW_COLOR);
        return textTexture;
    }

    private TextTexture getHeaderText(int resId) {
        CharSequence value = CameraApp.getInstance().getResources().getText(resId);
        TextTexture textTexture =
                new TextTexture(mRenderer, value.toString(), HEADER_SIZE, HEADER_COLOR, 0,
                        TextTexture.SANS_SERIF_BOLD, 2, 2, 2, SHADOW_COLOR);
        return textTexture;
    }

    private TextTexture getSettingText(int resId) {
        CharSequence value = CameraApp.getInstance().getResources().getText(resId);
        TextTexture textTexture =
                new TextTexture(mRenderer, value.toString(), LABEL_SIZE, Color.WHITE, 0,
                        TextTexture.SANS_SERIF, 2, 2, 2, SHADOW_COLOR);
        return textTexture;
    }

    /**
     * Lays out the fixed structure of every layout once. Mode rows are created empty here and
     * filled later by addSupportedTextures. The two header title rows and the portrait title rows
     * use separate TextTexture instances, so showing or hiding one set leaves the other alone.
     */
    private void initModesMenu() {
        ButtonCell buttonCell = new ButtonCell(mRenderer, mComponent, 216, 217);
        ButtonCell motoFeedbackButtonCell;
        // The feedback button exists only when the helper can build an intent; otherwise the
        // header carries just the help button.
        if (MotoFeedbackHelper.createFeedbackIntent() == null) {  //if Moto feedback is not supported, then set to null
            motoFeedbackButtonCell = null;
        } else {
            motoFeedbackButtonCell = new ButtonCell(mRenderer, mComponent, 90, 91);
        }

        mPhotoTitle = getHeaderText(R.string.photo_mode);
        mVideoTitle = getHeaderText(R.string.video_mode);
        mPortraitPhotoTitle = getHeaderText(R.string.photo_mode);
        mPortraitVideoTitle = getHeaderText(R.string.video_mode);

        // getLayoutSize is in pixels; dividing by density gives dp, e.g. 60 px at density 3
        // becomes 20 dp.
        mPhotoHeightDp = mPhotoTitle.getLayoutSize().y / mDensity;
        mVideoHeightDp = mVideoTitle.getLayoutSize().y / mDensity;

        boolean rtlLayout = (CameraApp.getInstance()).isRtlLayout();
        TableRow r = mHeader.row();

        // Header.
        r.height(BG_HEIGHT).bg(GlToolBox.Color.BLUE).gravity(Gravity.LEFT);
        if (null != motoFeedbackButtonCell) {
            r.col(motoFeedbackButtonCell).tag(MOTO_FEEDBACK_TAG).right(CENTER_PADDING);
        }
        r.col(buttonCell).tag(ONLINE_HELP_TAG).right(CENTER_PADDING);

        mHeader.row().height(SPACE_BIG);
        mHeader.row().setRtl(rtlLayout).col(mPhotoTitle).left(LEFT_BORDER);
        // This 120 dp gap matches one landscape row (72 + 2 × 16 = 104 dp) plus the 16 dp step
        // that rotateLayout puts between the photo and video rows, so the video title stays above
        // its row.
        mHeader.row().height(120);
        mHeader.row().setRtl(rtlLayout).col(mVideoTitle).left(LEFT_BORDER);

        // Menu for portrait layout.
        mPortrait.setOpacity(MASK_ALPHA * mDensity, MASK_ALPHA * mDensity);

        ModeLayoutTexture menu = mPortrait;
        menu.row().height(SPACE_HUGE);
        menu.row().bg(GlToolBox.Color.RED).col(mPortraitPhotoTitle).left(LEFT_BORDER);
        menu.row().height(SPACE_MIDDLE);
        // Portrait grid: a photo title, three photo rows of up to four cells with gaps, then a
        // video title and two video rows. Unused rows are collapsed to zero height later, not
        // removed.
        mPortraitPhoto1 = menu.row().height(MODE_SIZE).bg(GlToolBox.Color.BLUE);
        mPortraitPhoto2Space = menu.row().height(MODE_GAP);
        mPortraitPhoto2 = menu.row().height(MODE_SIZE).bg(GlToolBox.Color.RED);
        mPortraitPhoto3Space = menu.row().height(MODE_GAP);
        mPortraitPhoto3 = menu.row().height(MODE_SIZE).bg(GlToolBox.Color.BLUE);
        menu.row().height(SPACE_BIG);
        menu.row().col(mPortraitVideoTitle).left(LEFT_BORDER);
        menu.row().height(SPACE_MIDDLE);
        mPortraitVideo1 = menu.row().height(MODE_SIZE).bg(GlToolBox.Color.RED);
        menu.row().height(MODE_GAP);
        mPortraitVideo2 = menu.row().height(MODE_SIZE).bg(GlToolBox.Color.BLUE);
        menu.row().height(SPACE_HUGE);

        mPortrait.showScrollBar(true);

        // Menu for landscape layout.
        mLandscapePhoto.setOpacity(MASK_ALPHA * mDensity);
        mLandscapeVideo.setOpacity(MASK_ALPHA * mDensity);
        // Each landscape layout is a single mode row with 16 dp above and below, giving the 104 dp
        // row height used in rotateLayout.
        mLandscapePhoto.row().height(SPACE_MIDDLE);
        mLandscapePhotoRow = mLandscapePhoto.row().height(MODE_SIZE).bg(GlToolBox.Color.BLUE);
        mLandscapePhoto.row().height(SPACE_MIDDLE);
        mLandscapeVideo.row().height(SPACE_MIDDLE);
        mLandscapeVideoRow = mLandscapeVideo.row().height(MODE_SIZE).bg(GlToolBox.Color.RED);
        mLandscapeVideo.row().height(SPACE_MIDDLE);

        mLandscapePhoto.setRtl(rtlLayout);
        mLandscapeVideo.setRtl(rtlLayout);
        mPortrait.setRtl(rtlLayout);
    }

    /**
     * Returns, in pixels, the preview height minus the bottom slider area and the header bar.
     * Example: height 2000 px at density 3 without a large screen gives 2000 − 480 − 144 = 1376
     * px.
     */
    private float getPortraitLayoutHeight(PreviewSize pv) {
        float bottomSpace;
        if (CameraApp.getInstance().isLargeScreen()) {
            if (CameraApp.getInstance().hasSoftTSB()) {
                bottomSpace = SLIDER_LARGE_WITH_TSB_Y;
            } else {
                bottomSpace = SLIDER_Y;
            }
        } else {
            bottomSpace = SLIDER_Y;
        }
        float residual = pv.height - bottomSpace * mDensity - BG_HEIGHT * mDensity;
        return residual;
    }

    /**
     * Returns a PointF whose x is the landscape menu length in pixels and whose y is the offset
     * that rotateLayout subtracts to clear the top bar. The base length is 4/3 of the preview
     * width, e.g. 1080 px → 1440 px. The length grows by the header and mode control heights only
     * on tall layouts whose preview is not 4:3. The plain 16:9 layout keeps a zero offset.
     */
    private PointF getLandscapeLayoutWidth(PreviewSize pv) {
        PointF retSize = new PointF();
        float baseWidth = pv.width * 4.0f / 3.0f;
        float verticalOffset = 0;

        if (LayoutManager.getLayout() != LayoutManager.LayoutValue.Layout16_9) {
            if (LayoutManager.lessLayout(LayoutManager.LayoutValue.Layout195_9)) {
                verticalOffset = LayoutManager.getTopBarAndTopMargin() * mDensity;
            } else if (mIs4To3Preview) {
                verticalOffset = LayoutManager.getTopBarAndTopMargin() * mDensity;
            } else {
                // This branch is reached only for layouts at least as tall as 19.5:9 with a
                // non-4:3 preview; the offset then depends on how the layout aligns a 16:9
                // preview.
                baseWidth += BG_HEIGHT * mDensity + LayoutManager.getModeControlHeight() * mDensity;

                if (LayoutManager.getLayout().preview169Align
                        == LayoutManager.PreviewAlign.TOP_BAR) {
                    verticalOffset = LayoutManager.getTopBarAndTopMargin() * mDensity;
                } else if (LayoutManager.getLayout().preview169Align
                        == LayoutManager.PreviewAlign.TOP_MARGIN) {
                    verticalOffset = LayoutManager.getTopBarMarginHeight() * mDensity;
                } else if (LayoutManager.getLayout().preview169Align
                        == LayoutManager.PreviewAlign.TOP) {
                    verticalOffset = LayoutManager.getTopBarMarginHeight() * mDensity;
                }
            }
        }

        retSize.set(baseWidth, verticalOffset);
        return retSize;
    }

    /**
     * Places the layouts for one display orientation. Orientations 90 and 270 show the two
     * landscape rows; 0 and 180 show the portrait grid. The header is used in both. Translations
     * are computed first and the rotation about the z axis is applied to every layout at the end.
     */
    public void rotateLayout(PreviewSize pv, int orientation) {
        long startTime = 0;
        if (Util.DEBUG) {
            startTime = System.currentTimeMillis();
        }
        mLandscapePhoto.setDisplayOrientation(orientation);
        mLandscapeVideo.setDisplayOrientation(orientation);
        mPortrait.setDisplayOrientation(orientation);
        setDisplayOrientation(orientation);

        if (orientation == 90 || orientation == 270) {
            mPortrait.setVisibility(false);
            mLandscapePhoto.setVisibility(true);
            mLandscapeVideo.setVisibility(true);

            PointF retSize = getLandscapeLayoutWidth(pv);
            float baseWidth = retSize.x;
            float verticalOffset = retSize.y;

            // Example: baseWidth 1440 px with a zero offset on a 1080 × 1920 preview gives left =
            // 960 − 720 = 240 px.
            float left = pv.height / 2f - baseWidth / 2 - verticalOffset;
            float rowHeight = (MODE_SIZE + SPACE_MIDDLE * 2) * mDensity;
            // Centres the photo row under the header bar, the 30 dp gap and the photo title.
            // Example: width 1080, photo title 20 dp, density 3 gives 540 − (98 × 3 + 312 / 2) =
            // 90 px. At 90° the sign flips because the layout is rotated the other way.
            float right = pv.width / 2f
                    - ((mPhotoHeightDp + BG_HEIGHT + SPACE_BIG) * mDensity + rowHeight / 2);

            mLandscapePhoto.setSize(baseWidth, rowHeight);
            mLandscapePhoto.setPostTranslation((orientation == 90) ? (right * -1) : right, left,
                    0);

            // Moves past the video title, one full row and a 16 dp gap. Continuing the example
            // with a 20 dp video title: 90 − (60 + 312) − 48 = −330 px.
            right = right - (mVideoHeightDp * mDensity + rowHeight) - SPACE_MIDDLE
                    * mDensity;
            mLandscapeVideo.setSize(baseWidth, rowHeight);
            mLandscapeVideo.setPostTranslation((orientation == 90) ? (right * -1) : right, left, 0);

            // The header spans the full preview width across its rotated axis, so its x
            // translation works out to zero.
            float headerHeight = pv.width;
            mHeader.setSize(baseWidth, headerHeight);
            mHeader.setPostTranslation(pv.width / 2f - headerHeight / 2, left, 0);
        } else {
            mPortrait.setVisibility(true);
            mLandscapePhoto.setVisibility(false);
            mLandscapeVideo.setVisibility(false);

            // Notch screens drop the portrait menu by the top bar margin. Large screens without a
            // soft TSB drop it by 32 dp, unless the preview is 18:9.
            boolean isExtraGapAvailable = mRenderer.isNotchScreen();
            float extraGap = 0;
            if (isExtraGapAvailable) {
                extraGap = LayoutManager.getTopBarMarginHeight() * mDensity;
            } else if (CameraApp.getInstance().isLargeScreen() && !mIs18To9Preview) {
                boolean hasSoftTSB = CameraApp.getInstance().hasSoftTSB();
                if (!hasSoftTSB) {
                    extraGap = 32 * mDensity;
                }
            }
            float bottom;
            if (CameraApp.getInstance().isLargeScreen()) {
                if (CameraApp.getInstance().hasSoftTSB()) {
                    bottom = SLIDER_LARGE_WITH_TSB_Y * mDensity;
                } else {
                    bottom = SLIDER_Y * mDensity;
                }
            } else {
                bottom = SLIDER_Y * mDensity;
            }
            float left = getPortraitLayoutHeight(pv);
            // Centres the menu between the header and the slider. Example: height 2000 px, density
            // 3, layout 1376 px gives 1000 − 688 − 144 = 168 px. The menu top is then 144 px below
            // the screen top, just under the header, and its bottom is 480 px above the screen
            // bottom.
            float leftMargin = pv.height / 2f - left / 2 - BG_HEIGHT * mDensity;

            mPortrait.setSize(pv.width, left);
            // At 180° the layout is turned upside down, so the header sits at the other end and
            // the menu shifts back by one bar height instead of by the extra gap.
            if (orientation == 0) {
                mPortrait.setPostTranslation(0, leftMargin - extraGap, 0);
            } else {
                mPortrait.setPostTranslation(0, leftMargin + BG_HEIGHT * mDensity, 0);
            }
            float height = BG_HEIGHT * mDensity;
            mHeader.setSize(pv.width, height);
            if (orientation == 0) {
                mHeader.setPostTranslation(0, pv.height / 2f - height / 2 - extraGap, 0);
            } else {
                // Upside down, the header is placed just beyond the slider area measured from the
                // far edge.
                mHeader.setPostTranslation(0, -pv.height / 2f + height / 2 + bottom, 0);
            }
        }

        mLandscapePhoto.setPreRotation(orientation, 0f, 0f, 1.0f);
        mLandscapeVideo.setPreRotation(orientation, 0f, 0f, 1.0f);
        mPortrait.setPreRotation(orientation, 0f, 0f, 1.0f);
        mHeader.setPreRotation(orientation, 0f, 0f, 1.0f);

        if (Util.DEBUG) {
            long endTime = System.currentTimeMillis();
            Log.d(TAG, "rotateLayout time: " + (endTime - startTime));
        }
    }

    /**
     * Walks the parallel allowed-string, value, icon and selected-icon lists of the MODE setting
     * by index, so all four must line up. It skips modes that are not left-page modes and
     * macro-pro modes. A cell is created only once per mode value. With preload, newly created
     * cells are loaded on the GL thread. Synchronized with addSupportedTextures and the texture
     * load and unload methods.
     */
    public synchronized void initAllowedTextures(boolean preload) {
        long startTime = 0;
        if (Util.DEBUG) {
            startTime = System.currentTimeMillis();
        }

        Setting modeSetting = SettingsManager.get(SettingsManager.MODE);

        List<Integer> allowedTextTypes = modeSetting.getAllowedStrings();
        List<Integer> allowedValues = modeSetting.getAllowedValues();
        List<Integer> allowedIconTypes = modeSetting.getAllowedIcons();
        List<Integer> allowedSelectedIconTypes = modeSetting.getAllowedSelectedIcons();

        // Captured by the GL-thread lambda below; it only ever holds cells created during this
        // call.
        ArrayList<TableCell> cellToLoad = new ArrayList<TableCell>(1);

        if (Util.DEBUG) {
            Log.i(TAG, "initAllowedTextures support values = " + allowedValues.toString());
        }

        for (int i = 0; i < allowedTextTypes.size(); i++) {
            if (!SettingsHelper.isLeftPageMode(allowedValues.get(i))
                    || SettingsHelper.isMacroProMode(allowedValues.get(i))) {
                continue;
            }
            if (!mModesItemCache.containsKey(allowedValues.get(i))) {
                BitmapTextCell cell = new BitmapTextCell(mRenderer,
                        getModeText(allowedTextTypes.get(i)),
                        allowedIconTypes.get(i), allowedSelectedIconTypes.get(i), 146);
                cell.setUnSelectedColor(Color.WHITE);
                cell.setSelectedColor(LABEL_COLOR);
                mModesItemCache.put(allowedValues.get(i), cell);
                if (preload) {
                    cellToLoad.add(cell);
                }
            }
            // Runs even when the cell was already cached, because the same cell must switch text
            // and icons whenever the active camera flips between front and back.
            if (allowedValues.get(i) == SettingsManager.MODE_PANORAMA) {
                BitmapTextCell item = mModesItemCache.get(allowedValues.get(i));
                if (SettingsManager.isCurrentFrontCamera()) {
                    // On the front camera this mode uses the text and icons of MODE_LENOVO_SELFIE.
                    CharSequence text = CameraApp.getInstance().getString(
                            modeSetting.getString(SettingsManager.MODE_LENOVO_SELFIE));
                    item.setText(text.toString());
                    item.setResources(modeSetting.getIcon(SettingsManager.MODE_LENOVO_SELFIE),
                            modeSetting.getSelectedIcon(SettingsManager.MODE_LENOVO_SELFIE));
                } else {
                    CharSequence text = CameraApp.getInstance()
                            .getString(allowedTextTypes.get(i));
                    item.setText(text.toString());
                    item.setResources(allowedIconTypes.get(i), allowedSelectedIconTypes.get(i));
                }
            }
        }
        // Texture loading needs the GL context, so it is posted to the renderer's GL thread
        // instead of running here.
        if (!cellToLoad.isEmpty()) {
            mRenderer.runOnGlThreadMonitor(
                    () -> loadModeTextures(cellToLoad), TAG);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "initAllowedTextures time:" + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Linear scan; an empty array returns false.
     */
    private boolean containMode(int[] supportModes, int modeValue) {
        for (int i = 0; i < supportModes.length; i++) {
            if (supportModes[i] == modeValue) {
                return true;
            }
        }
        return false;
    }

    private boolean isModeLimited(int mode) {
        // Only MODE_CINEMAGRAPH can be limited; every other mode returns false.
        if (mode == SettingsManager.MODE_CINEMAGRAPH) {
            return FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.CINEMAGRAPH);
        }
        return false;
    }

    /**
     * Appends each mode whose first-use flag is still true, one check per enabled feature. Those
     * modes get a dot in addSupportedTextures until onItemClick clears the flag.
     */
    private void updateFirstMode(List<Integer> modesToShowDots) {
        if (CameraApp.getInstance().getAppFeatures()
                .supports(AppFeatures.Feature.SHOW_FILTER_DOT)) {
            boolean needShowfilterDot = SettingsManager.get(SettingsManager.FIRST_TIME_USE_PHOTO_FILTER).getValue();
            if (needShowfilterDot) {
                modesToShowDots.add(SettingsManager.MODE_PHOTO_FILTER);
            }
        }
        if (CameraApp.getInstance().getAppFeatures()
                .supports(AppFeatures.Feature.SHOW_AR_STICKERS_DOT)) {
            boolean needShowStickersDot = SettingsManager.get(SettingsManager.FIRST_TIME_USE_AR_STICKERS).getValue();
            if (needShowStickersDot) {
                modesToShowDots.add(SettingsManager.MODE_AR_STICKERS);
            }
        }
        if (CameraApp.getInstance().getAppFeatures()
                .supports(AppFeatures.Feature.SHOW_SUPER_NIGHT_DOT)) {
            boolean needShowSuperNightDot = SettingsManager.get(SettingsManager.FIRST_SUPER_NIGHT).getValue();
            if (needShowSuperNightDot) {
                modesToShowDots.add(SettingsManager.MODE_SUPER_NIGHT);
            }
        }
        if (CameraApp.getInstance().getAppFeatures()
                .supports(AppFeatures.Feature.SHOW_RELIGHTING_DOT)) {
            boolean needShowSingleBokehPhotoMode = SettingsManager.get(SettingsManager.FIRST_TIME_USE_SINGLE_BOKEH_PHOTO).getValue();
            if (needShowSingleBokehPhotoMode) {
               modesToShowDots.add(SettingsManager.MODE_SINGLE_BOKEH);
            }
            boolean needShowDepthMode = SettingsManager.get(SettingsManager.FIRST_TIME_USE_DEPTH_PHOTO).getValue();

            if (needShowDepthMode) {
                modesToShowDots.add(SettingsManager.MODE_PHOTO_DEPTH);
            }
        }
    }

    /**
     * Rebuilds the mode rows for the current camera and orientation from the cached cells, then
     * calls rotateLayout. Does nothing while the cache is empty, so initAllowedTextures must have
     * run after the last unloadTexture. Modes are sorted by UI_COMPARATOR before rows are filled,
     * so cell order follows MODES_ORDER.
     */
    public synchronized void addSupportedTextures(PreviewSize pv, int orientation) {
        boolean needPortrait;

        if (Util.DEBUG) {
            Log.i(TAG, "addSupportedTextures rotation=" + orientation);
        }

        if (mModesItemCache.isEmpty()) {
            return;
        }

        Setting modeSetting = SettingsManager.get(SettingsManager.MODE);
        List<Integer> supportedModes = modeSetting.getAllowedSupportedValues(
                SettingsManager.getCurrentMappingCamera());
        List<Integer> modesToShowDots = new ArrayList<>();

        updateFirstMode(modesToShowDots);

        supportedModes.sort(UI_COMPARATOR);

        // All mode rows of both orientations are emptied, so cells left over from the other
        // orientation do not remain.
        mLandscapePhoto.clearRowAndAdapter(mLandscapePhotoRow);
        mLandscapeVideo.clearRowAndAdapter(mLandscapeVideoRow);
        mPortrait.clearRowAndAdapter(mPortraitVideo1, mPortraitVideo2, mPortraitPhoto1,
                mPortraitPhoto2, mPortraitPhoto3);

        needPortrait = (orientation == 0 || orientation == 180);

        final int MAX_COL_BIG_PIC = (needPortrait)
                ? MAX_COL_PORTRAIT : Integer.MAX_VALUE;

        TableRow firstRow = (needPortrait) ? mPortraitPhoto1 : mLandscapePhotoRow;
        TableRow thirdRow = (needPortrait) ? mPortraitVideo1 : mLandscapeVideoRow;

        // Horizontal gap between neighbouring mode cells, in dp.
        float otherGap = needPortrait
                ? (pv.width / mDensity - 360) / 3 + MODE_GAP
                : (getLandscapeLayoutWidth(pv).x / mDensity - SPACE_HUGE - 360 - 36 - 6) / 5;

        // Create cells for each supported mode.
        for (Integer mode : supportedModes) {
            int tag = mode;
            // Only left page modes are shown in this menu.
            if (!SettingsHelper.isLeftPageMode(tag)) {
                continue;
            }

            BitmapTextCell cell = mModesItemCache.get(tag);
            if (cell == null) {
                Log.d(TAG, "mode not loaded " + tag);
                continue;
            }

            cell.setDot(modesToShowDots.contains(tag));
            cell.setSelected(false);

            // Photo modes fill the first row, then the second, and spill into the third without
            // limit. Other modes fill two rows of four, so in portrait a ninth one gets no cell.
            // In landscape the first row's limit is never reached.
            if (SettingsHelper.isPhotoFamilyMode(tag)) {
                // Enabled state is recomputed on every rebuild, since onItemClick may have
                // disabled the cell while the mode was limited.
                cell.setEnabled(!isModeLimited(tag));
                if (firstRow.getCols().size() < MAX_COL_BIG_PIC) {
                    addMode(firstRow, cell, tag, orientation, otherGap);
                } else if (mPortraitPhoto2.getCols().size() < MAX_COL_BIG_PIC) {
                    addMode(mPortraitPhoto2, cell, tag, orientation, otherGap);
                } else {
                    addMode(mPortraitPhoto3, cell, tag, orientation, otherGap);
                }
            } else {
                if (thirdRow.getCols().size() < MAX_COL_BIG_PIC) {
                    addMode(thirdRow, cell, tag, orientation, otherGap);
                } else if (mPortraitVideo2.getCols().size() < MAX_COL_BIG_PIC) {
                    addMode(mPortraitVideo2, cell, tag, orientation, otherGap);
                }
            }
        }

        if (needPortrait) {
            mPortrait.updateAdapter(mPortraitPhoto1, mPortraitPhoto2, mPortraitPhoto3,
                    mPortraitVideo1, mPortraitVideo2);

            boolean hidePortraitPhoto2 = mPortraitPhoto2.getCols().isEmpty();
            // Empty rows and their spacers get zero height instead of being removed, so the row
            // order in the portrait layout never changes.
            mPortraitPhoto2.height(hidePortraitPhoto2 ? 0 : MODE_SIZE);
            mPortraitPhoto2Space.height(hidePortraitPhoto2 ? 0 : MODE_GAP);

            boolean hidePortraitPhoto3 = mPortraitPhoto3.getCols().isEmpty();
            mPortraitPhoto3.height(hidePortraitPhoto3 ? 0 : MODE_SIZE);
            mPortraitPhoto3Space.height(hidePortraitPhoto3 ? 0 : MODE_GAP);

            boolean hidePortraitVideo2 = mPortraitVideo2.getCols().isEmpty();
            mPortraitVideo2.height(hidePortraitVideo2 ? 0 : MODE_SIZE);
        } else {
            if (!mLandscapePhotoRow.getCols().isEmpty()) {
                // Gives the last landscape cell the same 42 dp trailing margin that addMode gives
                // the first cell on the leading side.
                TableCell cell = (TableCell) mLandscapePhotoRow.getCols().getLast();
                cell.right(SPACE_HUGE);
            }

            if (!mLandscapeVideoRow.getCols().isEmpty()) {
                TableCell cell = (TableCell) mLandscapeVideoRow.getCols().getLast();
                cell.right(SPACE_HUGE);
            }

            mLandscapePhoto.updateAdapter(mLandscapePhotoRow);
            mLandscapeVideo.updateAdapter(mLandscapeVideoRow);
        }

        rotateLayout(pv, orientation);

        // An empty first row means the section has no modes at all, since later rows fill only
        // after it, so its titles are hidden.
        mPhotoTitle.setVisibility(!firstRow.getCols().isEmpty());
        mPortraitPhotoTitle.setVisibility(!firstRow.getCols().isEmpty());

        mVideoTitle.setVisibility(!thirdRow.getCols().isEmpty());
        mPortraitVideoTitle.setVisibility(!thirdRow.getCols().isEmpty());
    }

    /**
     * Fills rows with cached cells keyed 1000 to 1007 using the same row-overflow rules as
     * addSupportedTextures. Cells 0–3 go to photo rows with tag 2, and cells 4–7 go to video rows
     * with tag 6.
     */
    private void debugIconsLayout(List<Integer> modesToShowDots, int orientation, float otherGap) {
        boolean needPortrait = (orientation == 0 || orientation == 180);
        TableRow firstRow = (needPortrait) ? mPortraitPhoto1 : mLandscapePhotoRow;
        TableRow thirdRow = (needPortrait) ? mPortraitVideo1 : mLandscapeVideoRow;

        final int MAX_COL_BIG_PIC = (orientation == 0
                || orientation == 180) ? MAX_COL_PORTRAIT : Integer.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            BitmapTextCell cell = mModesItemCache.get(1000 + i);
            modesToShowDots.add(1000 + i);
            if (firstRow.getCols().size() < MAX_COL_BIG_PIC) {
                addMode(firstRow, cell, 2, orientation, otherGap);
            } else if (mPortraitPhoto2.getCols().size() < MAX_COL_BIG_PIC) {
                addMode(mPortraitPhoto2, cell, 2, orientation, otherGap);
            } else {
                addMode(mPortraitPhoto3, cell, 2, orientation, otherGap);
            }
        }
        for (int i = 4; i < 8; i++) {
            BitmapTextCell cell = mModesItemCache.get(1000 + i);
            modesToShowDots.add(1000 + i);
            if (thirdRow.getCols().size() < MAX_COL_BIG_PIC) {
                addMode(thirdRow, cell, 6, orientation, otherGap);
            } else if (mPortraitVideo2.getCols().size() < MAX_COL_BIG_PIC) {
                addMode(mPortraitVideo2, cell, 6, orientation, otherGap);
            }
        }
    }

    /**
     * Appends twelve entries with values 1000 to 1011 and one fixed label and icon pair to the
     * four parallel lists, keeping them the same length.
     */
    private void debugIcons(List<Integer> allowedTextTypes, List<Integer> allowedValues,
            List<Integer> allowedIconTypes,
            List<Integer> allowedSelectedIconTypes) {
        final int FB_LABEL = R.string.setting_mode_depth;
        final int FB_ICON = 173;
        final int FB_SELECTED_ICON = 170;
        final int FB_IDX_OFFSET = 1000;
        for (int i = 0; i < 12; i++) {
            allowedTextTypes.add(FB_LABEL);
            allowedValues.add(FB_IDX_OFFSET + i);
            allowedIconTypes.add(FB_ICON);
            allowedSelectedIconTypes.add(FB_SELECTED_ICON);
        }
    }

    /**
     * Every cell is 72 dp wide and centred vertically. The first cell in a row gets the border
     * margin (42 dp in landscape, 24 dp in portrait); each later cell gets otherGap on its left.
     * The tag set here is what onItemClick reads back.
     */
    private void addMode(TableRow firstRow, BitmapTextCell cell, int tag, int orientation,
            float otherGap) {
        boolean needLandscapeLeftAlign = (orientation == 90 || orientation == 270);
        float L = needLandscapeLeftAlign ? SPACE_HUGE : LEFT_BORDER;
        if (firstRow.getCols().isEmpty()) {
            firstRow.col(cell.fixed(MODE_SIZE).left(L).right(0).align(Gravity.CENTER_VERTICAL))
                    .tag(tag);
        } else {
            firstRow.col(cell.fixed(MODE_SIZE).left(otherGap).right(0)
                    .align(Gravity.CENTER_VERTICAL)).tag(tag);
        }
    }

    /**
     * Runs on the GL thread. If loadTexture has not run yet, nothing is loaded. Afterwards the
     * mode layouts are marked dirty so they redraw with the new textures.
     */
    private synchronized void loadModeTextures(ArrayList<TableCell> cellToLoad) {
        if (!mLoaded) {
            return;
        }

        for (Texture texture : cellToLoad) {
            texture.loadTexture();
        }

        mLandscapePhoto.setDirty();
        mLandscapeVideo.setDirty();
        mPortrait.setDirty();
    }

    /**
     * Reset selection.
     */
    public void clearSelected() {
        mLandscapePhoto.clearSelected();
        mLandscapeVideo.clearSelected();
        mPortrait.clearSelected();
        mHeader.clearSelected();
    }

    @Override
    public void setClickable(boolean clickable) {
        // Landscape rows also take long clicks; portrait and header accept only plain clicks.
        mPortrait.setClickable(clickable);
        mHeader.setClickable(clickable);

        mLandscapePhoto.setClickable(clickable);
        mLandscapePhoto.setLongClickable(clickable);
        mLandscapeVideo.setClickable(clickable);
        mLandscapeVideo.setLongClickable(clickable);
    }

    @Override
    public void setDraggable(boolean draggable) {
        mLandscapePhoto.setDraggable(draggable);
        mLandscapeVideo.setDraggable(draggable);
        mPortrait.setDraggable(draggable);
        mHeader.setDraggable(draggable);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mLandscapeVideo.setAlpha(alpha);
        mLandscapePhoto.setAlpha(alpha);
        mPortrait.setAlpha(alpha);
        mHeader.setAlpha(alpha);
    }

    /**
     * One listener serves all four layouts; header buttons and mode cells are told apart by cell
     * class and tag.
     */
    private ListTexture.OnItemClickListener onMenuListener = new ListTexture.OnItemClickListener() {
        // Highlights the cell, marks the given layout dirty and asks it for a redraw.
        private void onSelected(TableCell item, boolean needAnimation, ListTexture table) {
            item.setSelected(needAnimation);
            table.setDirty();
            table.requestRenderWhenDirty(table);
        }

        @Override
        public void onItemClick(ListTexture listTexture, Texture item, int position) {
            if (item instanceof BitmapTextCell) {
                BitmapTextCell bitMapTextCell = (BitmapTextCell) item;
                // Cells tagged -1 are ignored for both click and touch-down.
                if (bitMapTextCell.getTag() == -1) {
                    return;
                }

                // Clearing the persisted first-use flag keeps the dot from returning the next time
                // updateFirstMode runs.
                if (bitMapTextCell.isDot()) {
                    if (bitMapTextCell.getTag() == 13) {
                        SettingsManager.set(SettingsManager.FIRST_TIME_USE_TIMELAPSE_PHOTO, false);
                    } else if (bitMapTextCell.getTag() == 18) {
                        SettingsManager.set(SettingsManager.FIRST_TIME_USE_SINGLE_BOKEH_PHOTO, false);
                    } else if (bitMapTextCell.getTag() == 23) {
                        SettingsManager.set(SettingsManager.FIRST_TIME_USE_PHOTO_FILTER, false);
                    } else if (bitMapTextCell.getTag() == 22) {
                        SettingsManager.set(SettingsManager.FIRST_TIME_USE_AR_STICKERS, false);
                    } else if (bitMapTextCell.getTag() == 24) {
                        SettingsManager.set(SettingsManager.FIRST_SUPER_NIGHT, false);
                    }
                    bitMapTextCell.setDot(false);
                }
                int tag = bitMapTextCell.getTag();
                // A limited mode does not switch. The cell is greyed out and, for tag 19, a
                // battery-saver toast is shown.
                if (ModeMenuTexture.this.isModeLimited(tag)) {
                    if (tag == 19) {
                        Notifier.getInstance().notify(
                                Notifier.TYPE.SHOW_TOAST,
                                R.string.cinemagraph_battery_saver_toast);
                    }
                    bitMapTextCell.setEnabled(false);
                    return;
                }
                ((ModeMenuComponent) mComponent).switchToClick(bitMapTextCell.getTag());
            } else if (item instanceof ButtonCell) {
                ButtonCell buttonCell = (ButtonCell) item;
                if (buttonCell.getTag() == -1) {
                    return;
                }
                if (buttonCell.getTag() == ONLINE_HELP_TAG) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Trigger online help");
                    }
                    mRenderer.dispatchEvent(new Trigger(Trigger.Event.ONLINE_HELP_OPEN));
                } else if (buttonCell.getTag() == MOTO_FEEDBACK_TAG) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Trigger Moto Feedback");
                    }
                    // Builds a fresh feedback intent from the helper at click time.
                    mRenderer.startActivity(new Util.ActivityLaunchRequestInfo(
                            MotoFeedbackHelper.createFeedbackIntent(), null, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.MOTO_FEEDBACK,0));
                }
            }
        }

        @Override
        public void onItemTouchDown(ListTexture listTexture, Texture item, int position) {
            // Header buttons are highlighted in the header. A mode cell is highlighted with each
            // of the three mode layouts, so whichever one holds it redraws.
            if (item instanceof TableCell) {
                TableCell tableCell = (TableCell) item;
                if (tableCell.getTag() == -1) {
                    return;
                }
                if (tableCell.getTag() == ONLINE_HELP_TAG) {
                    onSelected(tableCell, true, mHeader);
                } else if (tableCell.getTag() == MOTO_FEEDBACK_TAG) {
                    onSelected(tableCell, true, mHeader);
                } else {
                    onSelected(tableCell, true, mPortrait);
                    onSelected(tableCell, true, mLandscapePhoto);
                    onSelected(tableCell, true, mLandscapeVideo);
                }
            }
        }

        @Override
        public void onItemTouchUp(ListTexture listTexture, Texture item, int position) {
        }

        @Override
        public void onEmptySpaceTouched(ListTexture listTexture) {
        }
    };

    /**
     * Must run before rotateLayout for the new aspect flags to affect the landscape length and the
     * portrait extra gap.
     */
    public void onSurfaceChanged(PreviewSize prevSize, PreviewSize newSize) {
        mIs18To9Preview = PreviewSize.isAspectRatio(newSize, PreviewSize.AspectRatio.EQUIRECTANGULAR);
        mIs4To3Preview = PreviewSize.isAspectRatio(newSize, PreviewSize.AspectRatio.STANDARD);
    }

    @Override
    public boolean onUiEvent(MotionEvent ev) {
        // While a consumed touch-down has moved less than DRAG_LATENCY on both axes, the move is
        // still swallowed as part of a tap. Past that, consumption stops and later moves fall
        // through as a drag.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (mOnDownHandled) {
                float distance = Math.max(Math.abs((mOnDownCoords.x - ev.getX())),
                        Math.abs((mOnDownCoords.y - ev.getY())));

                /* Keep consuming the event while the distance is small */
                if (distance < DRAG_LATENCY) {
                    return true;
                }
                /* Stop handling the touch once the distance is big */
                mOnDownHandled = false;
                return false;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            /* Reset flags on ACTION_UP */
            mVideoDown = false;
            mPhotoDown = false;
            clearSelected();
            mLandscapePhoto.setDirty();
            mLandscapePhoto.requestRenderWhenDirty(mLandscapePhoto);
            mLandscapeVideo.setDirty();
            mLandscapeVideo.requestRenderWhenDirty(mLandscapeVideo);
            mPortrait.setDirty();
            mPortrait.requestRenderWhenDirty(mPortrait);
            mHeader.setDirty();
            mHeader.requestRenderWhenDirty(mHeader);
        }

        // Only ACTION_DOWN, or an ACTION_UP that ends a consumed down, is offered to the children.
        // The order is landscape video, landscape photo, header, portrait, and the first child
        // that consumes the event stops the chain.
        if (isVisible()
                && (ev.getAction() == MotionEvent.ACTION_DOWN
                        || (mOnDownHandled && ev.getAction() == MotionEvent.ACTION_UP))) {
            boolean consumed = mLandscapeVideo.onUiEvent(ev);
            // Records which landscape row owns the gesture and clears the scroll bar of the row
            // that lost it.
            if (consumed && ev.getAction() == MotionEvent.ACTION_DOWN) {
                mVideoDown = true;
                if (mPhotoDown) {
                    mLandscapePhoto.clearScrollBar();
                }
                mPhotoDown = false;
            }
            if (!consumed) {
                consumed = mLandscapePhoto.onUiEvent(ev);
                if (consumed && ev.getAction() == MotionEvent.ACTION_DOWN) {
                    mPhotoDown = true;
                }
            }

            if (mPhotoDown) {
                mLandscapeVideo.clearScrollBar();
                if (mVideoDown) {
                    mLandscapeVideo.clearScrollBar();
                }
                mVideoDown = false;
            }

            if (!consumed) {
                consumed = mHeader.onUiEvent(ev);
            }

            if (!consumed) {
                consumed = mPortrait.onUiEvent(ev);
            }
            // Only a consumed ACTION_DOWN arms tap tracking; an ACTION_UP always disarms it.
            mOnDownHandled = consumed && (ev.getAction() == MotionEvent.ACTION_DOWN);
            mOnDownCoords = new PointF(ev.getX(), ev.getY());
            if (consumed) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void setVisibility(boolean visibility) {
        super.setVisibility(visibility);

        boolean needPortrait = (mDisplayOrientation == 0 || mDisplayOrientation == 180);
        if (needPortrait) {
            mPortrait.setVisibility(visibility);
        } else {
            mLandscapePhoto.setVisibility(visibility);
            mLandscapeVideo.setVisibility(visibility);
        }
        mHeader.setVisibility(visibility);
    }

    public void setDirty() {
        mLandscapePhoto.setDirty();
        mLandscapeVideo.setDirty();
        mPortrait.setDirty();
        mHeader.setDirty();
    }

    /**
     * Child textures are loaded and the scroll bar and glow settings are applied before the
     * listener is attached. mLoaded is set last, so posted cell loads skip until everything else
     * is ready.
     */
    @Override
    public synchronized void loadTexture() {
        mLandscapePhoto.loadTexture();
        mLandscapePhoto.showGlowTex(false);
        mLandscapePhoto.setScrollBarTop(false);
        mLandscapePhoto.showScrollBar(false);
        mLandscapeVideo.loadTexture();
        mLandscapeVideo.showScrollBar(false);
        mLandscapeVideo.showGlowTex(false);
        mLandscapeVideo.setScrollBarTop(false);
        mPortrait.showGlowTex(false);
        mPortrait.loadTexture();
        mHeader.loadTexture();

        mLandscapePhoto.setOnItemClickListener(onMenuListener);
        mLandscapeVideo.setOnItemClickListener(onMenuListener);
        mPortrait.setOnItemClickListener(onMenuListener);
        mHeader.setOnItemClickListener(onMenuListener);

        mLoaded = true;
    }

    @Override
    public synchronized void unloadTexture() {
        // Releases every cached cell and empties the cache; initAllowedTextures must run again
        // before addSupportedTextures can place any mode.
        mLandscapePhoto.unloadTexture();
        mLandscapeVideo.unloadTexture();
        mPortrait.unloadTexture();
        mHeader.unloadTexture();

        for (TableCell cell : mModesItemCache.values()) {
            cell.unloadTexture();
        }
        mModesItemCache.clear();

        mLoaded = false;
    }

    @Override
    public void onPreDraw(float[] mvpMatrix, float[] mvpInversedMatrix) {
        super.onPreDraw(mvpMatrix, mvpInversedMatrix);
        mPortrait.onPreDraw(mvpMatrix, mvpInversedMatrix);
        mHeader.onPreDraw(mvpMatrix, mvpInversedMatrix);
        mLandscapePhoto.onPreDraw(mvpMatrix, mvpInversedMatrix);
        mLandscapeVideo.onPreDraw(mvpMatrix, mvpInversedMatrix);
    }

    @Override
    public void drawFbo(float[] mvpMatrix, float[] mvpInversedMatrix) {
        super.drawFbo(mvpMatrix, mvpInversedMatrix);
        mPortrait.drawFbo(mvpMatrix, mvpInversedMatrix);
        mHeader.drawFbo(mvpMatrix, mvpInversedMatrix);
        mLandscapePhoto.drawFbo(mvpMatrix, mvpInversedMatrix);
        mLandscapeVideo.drawFbo(mvpMatrix, mvpInversedMatrix);
    }

    @Override
    protected void onDraw(final float[] mvpMatrix, float[] mvpInversedMatrix) {
        // Combines this texture's model matrix with the incoming matrix, so each child's own
        // translation and rotation are applied on top of it.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, mvpMatrix);
        mPortrait.draw(mMvpMatrix, mvpInversedMatrix);
        mHeader.draw(mMvpMatrix, mvpInversedMatrix);
        mLandscapePhoto.draw(mMvpMatrix, mvpInversedMatrix);
        mLandscapeVideo.draw(mMvpMatrix, mvpInversedMatrix);
    }

    @Override
    public void onDrag(boolean startDrag, PointF startPoint, PointF delta, Vector3F vector3f,
            long totalTime, long deltaTime, boolean fling) {
        // Portrait drags invert y; in landscape only the 90° orientation inverts it. Movement goes
        // only to the landscape row that consumed the touch-down, and if neither did, nothing
        // scrolls.
        if (mPortrait.isVisible()) {
            delta.y = -delta.y;
            mPortrait.onDrag(startDrag, startPoint, delta, vector3f, totalTime, deltaTime, fling);
        } else if (mLandscapeVideo.isVisible()) {
            if (mDisplayOrientation == 90) {
                delta.y = -delta.y;
            }
            if (mPhotoDown) {
                mLandscapePhoto.onDrag(startDrag, startPoint, delta, vector3f, totalTime,
                        deltaTime, fling);
            } else if (mVideoDown) {
                mLandscapeVideo.onDrag(startDrag, startPoint, delta, vector3f, totalTime, deltaTime,
                        fling);
            }
        }
    }
}
