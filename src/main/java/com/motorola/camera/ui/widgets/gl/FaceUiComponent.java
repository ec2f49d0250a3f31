/*
 * Draws face detection boxes on the GL camera overlay, along with a lock icon, an optional auto
 * smile capture icon and a delayed tip text. Face arrays from the face detect state machine are
 * posted to mHandler. Under the component lock, FacePolicyLargest sorts them largest first,
 * converts them into centered coordinates and fills the TouchFaceTexture slots, which share
 * mFaceMatrix to reach view space. Camera state changes toggle the flags that gate drawing and
 * updates, and loadTextures must run first because mLoaded guards face updates. Touches on a face
 * box become single tap, long press or face move events, and capture counts kept in settings
 * decide when a smile tutorial is flagged.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.Face;
import android.opengl.Matrix;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.subfsms.FaceDetectStateMachine;
import com.motorola.camera.relighting.RelightingUtil;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.textures.FaceTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.utility.FaceUtility;
import com.motorola.camera.utility.Flags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 *    GL component that draws face detection rectangles
 */

public class FaceUiComponent extends iGlComponent
implements FaceDetectStateMachine.FaceDetectionListener, Notifier.Listener {

    private static final String TAG = FaceUiComponent.class.getSimpleName();
    public static final RectF EMPTY_RECT = new RectF();
    /**
     * Applied to the lock icon's x and y scale in loadTextures, drawing it at 70 percent of its
     * texture size.
     */
    private static final float LOCK_SCALE = 0.7F;
    /**
     * Advanced on every onPreDraw with the current view matrix.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    /**
     * Filled in loadTextures with one slot per face the policy allows. Slots are indexed in step
     * with the policy's sorted face list, so slot 0 holds the largest face.
     */
    private List<TouchFaceTexture> mFaceTextureList = new ArrayList<TouchFaceTexture>();
    private FacePolicy mFacePolicy;
    protected ResourceTexture mLockTex;
    private int mCameraFacing;
    /**
     * Cached together with mCameraFacing so that checkForFaceMatrixUpdate rebuilds mFaceMatrix
     * only when either value differs from the current settings.
     */
    private int mCameraToDisplayOrientation;
    /**
     * Both sizes are zeroed on unload, so the next valid onSurfaceChanged always counts as a
     * change and recomputes the matrix and layout.
     */
    private PreviewSize mPreviewSize = new PreviewSize();
    private PreviewSize mViewSize = new PreviewSize();
    /**
     * A 4x4 OpenGL matrix, rebuilt by updateFaceMatrix, that maps centered face coordinates into
     * view space. The same array is handed to every face texture.
     */
    private float[] mFaceMatrix = new float[16];
    private Point mPreviewOffset = new Point();
    /**
     * Set when a rotation arrives before the textures are initialized; onSurfaceChanged replays
     * mDeferredOrientation the next time the sizes change.
     */
    private boolean mDeferredRotate;
    private int mDeferredOrientation;
    private Flags<Flag> mFlags = new Flags<Flag>(Flag.class, true);
    /**
     * True between the end of texture creation in loadTextures and unloadTextures. onFaceDetected
     * and updateFaceMatrix do nothing while it is false.
     */
    private boolean mLoaded;
    /**
     * The tip text constants are in density independent units; updateLayout multiplies them by the
     * surface density.
     */
    private static final float TIP_TEXT_TOP_MARGIN = 40;
    private static final float TIP_TEXT_MARGIN = 80;
    private static final float TIP_TEXT_SIZE = 14F;
    private TextTexture mTipText;
    /**
     * Requested tip state. The tip texture only becomes visible when mShowTipsRunnable runs after
     * its 200 ms delay.
     */
    private boolean mTipVisible;
    /**
     * Thresholds of counted face captures for the first and second tutorial showings; see
     * updateCaptureCount.
     */
    public static final int STEP1_MAX_IMAGE_COUNT = 10;
    public static final int STEP2_MAX_IMAGE_COUNT = 20;

    /**
     * Ordinals of these values are stored in the FIRST_TIME_USE_AUTO_SMILE_CAPTURE_STEP setting: 0
     * and 1 still allow a tutorial, and 2 stops all further counting.
     */
    private enum STEP{
        NEVER_SHOW,SHOW_ONE_TIME,DISABLE_SHOW
    }

    /**
     * Set once a capture count threshold is reached, read by showTooltips, and cleared when idle
     * is exited.
     */
    private boolean mShowTooltips = false;
    private ResourceTexture mSmileIconTex;
    /**
     * Offset in pixels of the smile icon inward from the right edge and downward from the bottom
     * of the top bar.
     */
    private static final float SMILE_ICON_PADDING = 80;

    public FaceUiComponent(iTextureManager manager, iRenderer renderer) {
        super(manager, renderer);
    }

    /**
     * Receives face arrays from the face detect state machine and posts the work to mHandler, so
     * textures change on the handler's thread under the same lock that onDraw takes. Data is
     * dropped while textures are not initialized, not loaded, or ALLOW_UPDATES is off.
     */
    @Override
    public void onFaceDetected(final Face[] data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FaceUiComponent.this) {
                    if (isTexInitialized() && mLoaded && mFlags.contains(Flag.ALLOW_UPDATES)) {
                        // The camera may have switched between frames, so lens facing and
                        // orientation are rechecked before any rect is mapped.
                        checkForFaceMatrixUpdate();
                        if (mFaceTextureList.isEmpty()) {
                            return;
                        }
                        mFacePolicy.handleFaceData(data);
                    }
                }
            }
        });
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Creates and loads all textures. The policy must exist before the slot loop because its
     * maximum sets the slot count. mLoaded is set before updateLayout and listener registration.
     */
    @Override
    public synchronized boolean loadTextures() {
        // initialize
        mFacePolicy = new FacePolicyLargest(5);
        int clr = CameraApp.getInstance().getResources().getColor(R.color.app_accent);
        mFaceTextureList.clear();
        // Making the slot count equal the policy maximum lets handleFaceData index slots 0 to
        // max-1 directly. With the largest-five policy this gives five slots.
        for (int i = 0; i < mFacePolicy.getMaxNumberOfFaces(); ++i) {
            TouchFaceTexture tex = new TouchFaceTexture(mTextureManager, mRenderer, clr);
            mFaceTextureList.add(tex);
        }
        // Stays hidden until singleShotLock shows it at a face corner.
        mLockTex = new ResourceTexture(mRenderer, 109);

        // load textures
        for (FaceTexture texture : mFaceTextureList) {
            texture.loadTexture();
            texture.setLineWidth(2.5f);
        }
        mLockTex.loadTexture();

        mLockTex.setScale(LOCK_SCALE, LOCK_SCALE, 1);
        mLockTex.setVisibility(false);
        mLoaded = true;

        // The smile icon is only created where the feature is supported, so it stays null
        // otherwise and every use checks for null. The listener keeps its visibility in step with
        // the setting.
        if (SettingsHelper.isAutoSmileCaptureSupported()) {
            mSmileIconTex = new ResourceTexture(mRenderer, 276);
            mSmileIconTex.loadTexture();
            boolean visible = SettingsHelper.isAutoSmileCaptureEnabled();
            mSmileIconTex.setVisibility(visible);
            SettingsManager.registerChangeListener(SettingsManager.AUTO_SMILE_CAPTURE,
                    mAutoSmileCaptureChangeListener);
        }

        // text overlay
        mTipText = new TextTexture(mRenderer,
                CameraApp.getInstance().getString(
                        R.string.single_bokeh_object_tip), TIP_TEXT_SIZE, -1,
                0);
        mTipText.setShadowLayer(1.0f, 0.0f, 1.0f, -16777216);
        mTipText.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        mTipText.loadTexture();
        mTipText.setVisibility(false);

        // mViewSize may still be zero here, so the wrap width is skipped. onSurfaceChanged lays
        // the tip out again once sizes arrive.
        updateLayout();

        // After every applied preview, onUpdate repositions the tip text.
        Notifier.getInstance().addListener(Notifier.TYPE.APPLY_PREVIEW_DONE, this);
        return true;
    }

    /**
     * Clears mLoaded and drops queued handler work first, so a pending face update or tip runnable
     * cannot reach textures that are being unloaded.
     */
    @Override
    protected synchronized void unloadTextures() {
        mLoaded = false;
        mHandler.removeCallbacksAndMessages(null);
        mTipVisible = false;
        if (mFaceTextureList != null && mLockTex != null) {
            // unload textures
            for (FaceTexture texture : mFaceTextureList) {
                texture.unloadTexture();
            }
            mLockTex.unloadTexture();

            // clear variables
            mPreviewSize.width = mViewSize.width = 0;
            mPreviewSize.height = mViewSize.height = 0;
            if (mSmileIconTex != null) {
                mSmileIconTex.unloadTexture();
                SettingsManager.unregisterChangeListener(
                        SettingsManager.AUTO_SMILE_CAPTURE, mAutoSmileCaptureChangeListener);
            }
            mTipText.unloadTexture();
            Notifier.getInstance().removeListener(Notifier.TYPE.APPLY_PREVIEW_DONE, this);
        }
    }

    /**
     * Advances animation and places the tip text. Returns true when face boxes are enabled or when
     * the tip or smile icon is visible, which tells the renderer whether onDraw has anything to
     * show.
     */
    @Override
    public synchronized boolean onPreDraw(float[] viewMatrix, float[] viewProjMatrix,
            float[] overlayProjMatrix) {
        mAnimationTracker.animationUpdate(viewMatrix);
        mTipText.onPreDraw(viewMatrix, overlayProjMatrix);
        return mFlags.contains(Flag.ENABLE_DRAW) || mTipText.isVisible()
                || (mSmileIconTex != null && mSmileIconTex.isVisible());
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] viewProjMatrix, float[] overlayProjMatrix) {
        // The smile icon is drawn before the ENABLE_DRAW check, so it can stay on screen while
        // face boxes are switched off.
        if (mSmileIconTex != null) {
            mSmileIconTex.draw(viewMatrix, viewProjMatrix);
        }
        // do not draw rect if it should not be displayed
        if (!mFlags.contains(Flag.ENABLE_DRAW)) {
            return;
        }

        for (FaceTexture texture : mFaceTextureList) {
            texture.draw(viewMatrix, viewProjMatrix);
        }
        // The tip text uses the overlay projection rather than the view projection used by the
        // boxes and icons. It is reached only while ENABLE_DRAW is set.
        if (mTipText != null) {
            mTipText.draw(viewMatrix, overlayProjMatrix);
        }

        // draw lock icon
        mLockTex.draw(viewMatrix, viewProjMatrix);
    }

    /**
     * Passes the UI orientation to every face box and spins the lock and smile icons about the z
     * axis. Before initialization it only records the value, so nothing touches uninitialized
     * textures.
     */
    @Override
    public synchronized void onRotate(int orientation) {
        super.onRotate(orientation);
        if (!isTexInitialized()) {
            // defer handling rotate until the textures are initialized
            mDeferredRotate = true;
            mDeferredOrientation = orientation;
            return;
        }
        for (FaceTexture texture : mFaceTextureList) {
            texture.setDisplayOrientation(orientation);
        }
        // The lock and smile icons are rotated about the z axis, perpendicular to the screen.
        mLockTex.setRotation(orientation, 0, 0, 1);
        if (mSmileIconTex != null) {
            mSmileIconTex.setRotation(orientation, 0, 0, 1);
        }
        updateLayout();
    }

    /**
     * Reacts only to valid sizes that differ from the stored ones. In that order, it replays a
     * deferred rotation, stores the sizes, rebuilds the face matrix with the renderer's y offset,
     * informs each box of the screen size, and repositions the icons and tip.
     */
    @Override
    public synchronized void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize) {
        if (!PreviewSize.isValid(viewSize) || !PreviewSize.isValid(previewSize)) {
            // view size or preview size is unset
            return;
        }
        if (!mViewSize.equals(viewSize) || !mPreviewSize.equals(previewSize)) {
            if (mDeferredRotate) {
                mDeferredRotate = false;
                onRotate(mDeferredOrientation);
            }
            mViewSize.set(viewSize);
            mPreviewSize.set(previewSize);

            // Compute preview y offset
            mPreviewOffset.set(0, (int) mRenderer.getYOffsetIfNotWideScreen());
            updateFaceMatrix();
            for (FaceTexture texture : mFaceTextureList) {
                texture.updateScreenSize(viewSize);
            }
            if (mSmileIconTex != null) {
                // With the origin at the view center, x is half the width minus the padding: for a
                // width of 1080, 540 - 80 = 460. y sits 80 below the top bar's bottom position.
                float bottomY = SettingTopBar.getBottomYPosition(mRenderer, mViewSize);
                mSmileIconTex.setPostTranslation(mViewSize.width/2F - SMILE_ICON_PADDING,
                        bottomY - SMILE_ICON_PADDING, 0);
            }
            updateLayout();
        }
    }

    /**
     * Lists exactly the states whose transitions stateChanged handles.
     */
    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
        .add(StateHelper.getAppClosingKeys())
        .add(StateHelper.getIdleKeys())
        .add(CameraModeSwitch.MODE_CHANGE_KEY,
                CameraModeSwitch.MODE_KEY,
                DebugUiState.DEBUG_UI_KEY,
                ErrorState.ERROR_KEY,
                GalleryStates.GALLERY_OPENING_KEY,
                PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                SingleShotStates.SS_WAIT_FOR_MEMORY_KEY)
                .build();
    }

    /**
     * Branches on the transition; the first matching branch wins. Mode switches detach and
     * reattach the face listener, idle controls drawing, and closing or interrupting states drop
     * pending tips.
     */
    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        synchronized (this) {
            // Drawing and updates stop and the component detaches from the face detect machine, so
            // no face data arrives during the switch.
            if (event.isEntering(CameraModeSwitch.MODE_KEY)) {
                updateFlags(false);
                // stop listening for face detection during the mode change
                event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.FACE_DETECT).
                removeStateListener(this);
                if (mSmileIconTex != null) {
                    mSmileIconTex.setVisibility(false);
                }
            } else if (event.isExiting(CameraModeSwitch.MODE_KEY)) {
                // Stale boxes are removed before listening resumes in the new mode.
                clearFaces();
                event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.FACE_DETECT).
                addStateListener(this);
            } else if (StateHelper.isEnteringIdle(event)) {
                synchronized (this) {
                    // The order matters: FACE_ENABLED is recomputed from the current mode,
                    // ENABLE_DRAW copies it, and ALLOW_UPDATES copies ENABLE_DRAW. Each line reads
                    // the flag set by the line before.
                    updateFaceEnabledStatus();
                    mFlags.addOrRemoveIf(mFlags.contains(Flag.FACE_ENABLED), Flag.ENABLE_DRAW);
                    mFlags.addOrRemoveIf(mFlags.contains(Flag.ENABLE_DRAW), Flag.ALLOW_UPDATES);
                }
                if (mSmileIconTex != null) {
                    boolean visible = SettingsHelper.isAutoSmileCaptureEnabled();
                    mSmileIconTex.setVisibility(visible);
                }
                setTipVisibility(shouldShowTip());
            } else if (StateHelper.isExitingIdle(event)) {
                // On leaving idle, the boxes stop drawing, the touch component hears that no faces
                // are present, a pending tutorial is dropped and the tip is hidden.
                mFlags.remove(Flag.ENABLE_DRAW);
                sendFaceDetected(false);
                hideTooltips();
                setTipVisibility(false);
            } else if (StateHelper.isEnteringAppClosing(event)) {
                // Pending handler work is dropped and the faces are cleared. The render request
                // lets the cleared boxes reach the screen.
                mHandler.removeCallbacksAndMessages(null);
                mTipVisible = false;
                clearFaces();
                mRenderer.requestRenderSurface();
            } else if (event.isEntering(SingleShotStates.SS_WAIT_FOR_MEMORY_KEY)) {
                // Entering the wait for memory state is treated as a capture and counted toward
                // the smile tutorial.
                if (SettingsHelper.isAutoSmileCaptureSupported()) {
                    updateCaptureCount(event);
                }
            } else if (event.isEntering(ErrorState.ERROR_KEY)
                    || event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                    || event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                    || event.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                    || event.isEntering(DebugUiState.DEBUG_UI_KEY)) {
                // Pending tip work is cancelled and mTipVisible is reset, so a later
                // setTipVisibility(true) is not ignored as unchanged.
                mHandler.removeCallbacksAndMessages(null);
                mTipVisible = false;
            }
        }
    }

    /**
     * Places the tip text and limits its wrap width. Any later change of view size or preview must
     * call this again.
     */
    private void updateLayout() {
        if (SettingsHelper.isCurrentDisplayCli() || !SettingsHelper.isRelightingSupported()) {
            // With the origin at the center, y is half the height minus the top bar and margin
            // scaled by density. For example, with height 2000, a top bar sum of 60 and density 3,
            // y = 1000 - (60 + 40) * 3 = 700.
            mTipText.setPostTranslation(0, mViewSize.height/2F - (LayoutManager.getTopBarAndTopMargin() + TIP_TEXT_TOP_MARGIN)
                    * mRenderer.getSurfaceDensity(), 0);
        } else {
            // When relighting is supported on a non-CLI display, the tip shares the relighting
            // overlay's text position.
            RelightingOverlayComponent relightingComp = (RelightingOverlayComponent) mTextureManager
                    .getComponent(DrawOrder.RELIGHTING_OVERLAY);
            Vector3F tipTextPos = relightingComp.getTextPosition();
            mTipText.setPostTranslation(tipTextPos);
        }
        // The width is the view width minus 80 units times density: with 1080 and density 3 it is
        // 840. A zero or negative result leaves the previous wrap width.
        int maxWidth = (int)(mViewSize.width - mRenderer.getSurfaceDensity() * TIP_TEXT_MARGIN);
        if (maxWidth > 0) {
            mTipText.setWordWrapWidth(maxWidth);
        }
    }

    /**
     * FACE_ENABLED is set unless the current mode is panorama, MODE_LENOVO_SELFIE or a
     * segmentation mode.
     */
    private void updateFaceEnabledStatus() {
        mFlags.addOrRemoveIf(!SettingsHelper.isCurrentMode(SettingsManager.MODE_PANORAMA)
                && !SettingsHelper.isCurrentMode(SettingsManager.MODE_LENOVO_SELFIE)
                && !SettingsHelper.isSegmentationMode(), Flag.FACE_ENABLED);
    }

    /**
     *  Clears the set of faces.
     */
    public synchronized void clearFaces() {
        for (FaceTexture tex : mFaceTextureList) {
            tex.setFace(false, EMPTY_RECT, 0, 0);
        }
        sendFaceDetected(false);
    }

    /**
     *      Toggles the visibility of the face visualization.
     *      @param flag If <code>true</code>, the visualization will be enabled,
     *          otherwise it will be disabled.
     */
    public synchronized void updateFlags(boolean flag) {
        // Old boxes are cleared before the flags change, so enabling never shows stale faces.
        clearFaces();
        mFlags.addOrRemoveIf(flag, Flag.ENABLE_DRAW);
        mFlags.addOrRemoveIf(flag, Flag.ALLOW_UPDATES);
    }

    /**
     * Reads the current lens facing and the display orientation from settings, and rebuilds the
     * matrix only when either changed since the last check.
     */
    private void checkForFaceMatrixUpdate() {
        int cameraFacing = SettingsManager.getCameraCharacteristic(
                CameraCharacteristics.LENS_FACING);
        int cameraToDisplayOrientation = SettingsManager.getDisplayOrientation(
                SettingsManager.getCurrentCameraId());
        if (mCameraFacing != cameraFacing || mCameraToDisplayOrientation != cameraToDisplayOrientation) {
            mCameraFacing = cameraFacing;
            mCameraToDisplayOrientation = cameraToDisplayOrientation;
            updateFaceMatrix();
        }
    }

    /**
     * Composes, in call order, an x mirror, a rotation by the camera-to-display orientation, a
     * scale from 2000 centered units to the view, and the preview offset. The result is pushed to
     * every face texture.
     */
    private void updateFaceMatrix() {
        if (!mLoaded) {
            return;
        }

        Matrix.setIdentityM(mFaceMatrix, 0);

        boolean mirror = (mCameraFacing == CameraCharacteristics.LENS_FACING_FRONT ||
                SettingsHelper.isCurrentDisplayCli());
        // Only a non-front lens on a non-CLI display gets x factor -1. A front lens or a CLI
        // display keeps x at 1, and mirror is then reported as true.
        Texture.scale(mFaceMatrix, mirror ? 1 : -1, 1, 0);

        Texture.rotate(mFaceMatrix, mCameraToDisplayOrientation, 0, 0, 1);
        boolean landscapeMode;
        // On a CLI display, landscape follows the camera orientation (0 or 180). Otherwise it
        // follows the app configuration.
        if (mRenderer.isCliDisplay()) {
            landscapeMode = mCameraToDisplayOrientation == 0 || mCameraToDisplayOrientation == 180;
        } else {
            landscapeMode = CameraApp.getInstance().getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
        }
        // In landscape, both axes are scaled by -1.
        int landscapeFactor = landscapeMode ? -1 : 1;

        // With invalid sizes, the method returns after the mirror and rotation steps without
        // updating the textures.
        if ((mViewSize == null || mPreviewSize == null) || !PreviewSize.isValid(mViewSize)
                || !PreviewSize.isValid(mPreviewSize)) {
            return;
        }

        // The aspect ratio correction goes on y in portrait and on x in landscape. For example, in
        // portrait with a preview ratio of 1.33 and a view ratio of 2.0, shiftY is 0.667 and
        // shiftX is 1.
        float shiftY = mViewSize.isSameAspectRatio(mPreviewSize) || landscapeMode ?
                      1 : mPreviewSize.getAspectRatio()/mViewSize.getAspectRatio();
        float shiftX = mViewSize.isSameAspectRatio(mPreviewSize) || !landscapeMode ?
                      1 : mPreviewSize.getAspectRatio()/mViewSize.getAspectRatio();

        // Centered face coordinates span 2000 units. With a width of 1080, one unit maps to 0.54
        // pixels before the shift and landscape factors.
        float scaleWidth = mViewSize.width/2000F * shiftX * landscapeFactor;
        float scaleHeight = mViewSize.height/2000F * shiftY * landscapeFactor;
        Texture.scale(mFaceMatrix, scaleWidth, scaleHeight, 1.0F);

        // The preview offset is applied only when it is nonzero.
        if (mPreviewOffset.x != 0 || mPreviewOffset.y != 0) {
            Texture.translate(mFaceMatrix, mPreviewOffset.x, mPreviewOffset.y, 0);
        }
        for (FaceTexture texture : mFaceTextureList) {
            texture.setFaceMatrix(mFaceMatrix);
            texture.setMirror(mirror);
        }
    }

    /**
     * Flags are read under the lock, which is released before events go to the textures. While a
     * long press is active, events always pass so its release is seen. Otherwise touches are
     * refused when drawing is off, no slots exist, face beauty applies or selective color mode is
     * on. The first box that accepts the event ends the loop.
     */
    @Override
    public boolean onUiEvent(MotionEvent event) {
        boolean inLongPress;
        boolean drawEnabled;

        synchronized (this) {
            inLongPress = mFlags.contains(Flag.IN_LONG_PRESS);
            drawEnabled = mFlags.contains(Flag.ENABLE_DRAW);
        }

        if (!inLongPress &&
                (!drawEnabled
                    || mFaceTextureList.isEmpty()
                    || isFaceBeautyEnabledWithFace()
                    || isCurrentInSelectiveColorMode())) {
            return false;
        }

        for (FaceTexture texture : mFaceTextureList) {
            if (texture.onUiEvent(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ENABLE_DRAW gates drawing of boxes, FACE_ENABLED records whether the mode allows faces,
     * ALLOW_UPDATES gates incoming face data, and IN_LONG_PRESS marks a held face box.
     */
    private static enum Flag {
        ENABLE_DRAW,
        FACE_ENABLED,
        ALLOW_UPDATES,
        IN_LONG_PRESS
    }

    /**
     * The component at TOUCH_TO_EXPOSE must implement TouchRoiFaceCallback for this cast to
     * succeed.
     */
    private void sendFaceDetected(boolean faceDetected) {
        TouchRoiFaceCallback callback = (TouchRoiFaceCallback)
                mTextureManager.getComponent(DrawOrder.TOUCH_TO_EXPOSE);
        callback.facesDetected(faceDetected);
    }

    /**
     * True in a photo-type mode whose CAPTURE_ACTION setting is 0. This gates every face box
     * touch.
     */
    private boolean isPhotoTapAnywhere() {
        return (SettingsHelper.isCurrentPhotoTypeMode() &&
                SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue()
                    == 0);
    }

    /**
     * True when the face beauty value is 1, or when it is 2 and slot 0 (the largest face) is
     * visible. The && binds tighter than ||.
     */
    private boolean isFaceBeautyEnabledWithFace() {
        int faceBeauty = SettingsManager
                .get(SettingsManager.FACE_BEAUTY).getValue();
        return mFaceTextureList.get(0).isVisible() && 2 == faceBeauty
                || 1 == faceBeauty;
    }

    private boolean isCurrentInSelectiveColorMode() {
        return SettingsHelper.isCurrentMode(SettingsManager.MODE_SELECT_COLOR);
    }

    /**
     * Clears the long press flag and resets touch tracking on every face box.
     */
    private synchronized void cancelFaceTouch(){
        mFlags.remove(Flag.IN_LONG_PRESS);
        for (FaceTexture tex : mFaceTextureList) {
            tex.cancelTouch();
        }
    }

    /**
     * Picks the box corner for the lock icon from the UI orientation: 0 uses left/top, 90 uses
     * left/bottom, 180 uses right/bottom, and 270 uses right/top.
     */
    private void positionLock(FaceTexture faceTex) {
        RectF r = faceTex.getRect().mRectF;
        float x = mOrientation == 0 || mOrientation == 90 ? r.left : r.right;
        float y = mOrientation == 0 || mOrientation == 270 ? r.top : r.bottom;

        mLockTex.setPostTranslation(x, y, 0);
    }

    /**
     * Locks the first face rect and hides the others, or removes the lock.
     *
     * @param lock    if true, the first visible roi is locked and the other rois are hidden; set false
     *                to stop drawing and hide the lock icon.
     */
    @SuppressWarnings("unused")
    private synchronized void singleShotLock(boolean lock) {
        // Removing ALLOW_UPDATES freezes the boxes, so incoming faces cannot move the locked one.
        // A lock request while FACE_ENABLED is off falls through to the hiding branch.
        if (lock && mFlags.contains(Flag.FACE_ENABLED)) {
            mFlags.add(Flag.ENABLE_DRAW);
            mFlags.remove(Flag.ALLOW_UPDATES);

            // lock firstly touched roi
            if (mFaceTextureList.get(0).isVisible()) {
                positionLock(mFaceTextureList.get(0));
                mLockTex.setVisibility(true);
            }
            // disable other rois
            for (int i = 1; i < mFaceTextureList.size(); i++) {
                mFaceTextureList.get(i).setVisibility(false);
            }
        } else {
            mFlags.remove(Flag.ENABLE_DRAW);
            mLockTex.setVisibility(false);
        }
    }

    /**
     * A face box that turns touches into camera triggers. mLongPress keeps the box touchable after
     * its face disappears, until the press is released.
     */
    private class TouchFaceTexture extends FaceTexture {

        private boolean mLongPress;

        public TouchFaceTexture(@NonNull iTextureManager manager,
                @NonNull iRenderer renderer, @NonNull GlToolBox.Color color) {
            super(manager, renderer, color);
        }

        /**
         * Starts from white and then applies the int color given by the caller.
         */
        public TouchFaceTexture(@NonNull iTextureManager manager,
                @NonNull iRenderer renderer, @NonNull int color) {
            super(manager, renderer, GlToolBox.Color.WHITE);
            setColor(color);
        }

        @Override
        public boolean onUiEvent(MotionEvent event) {
            // A touch is processed only while the box is visible or held, and only in tap-anywhere
            // mode.
            return (mVisible || mLongPress) && isPhotoTapAnywhere() && mTouchBehavior.onTouch(event);
        }

        @Override
        public void cancelTouch() {
            super.cancelTouch();
            mLongPress = false;
        }

        public boolean isLongPressed() {
            return mLongPress;
        }

        /**
         * While tap-anywhere is active, broadcasts the dragged point as a FACE_MOVE notification
         * in top-left, y-down coordinates.
         */
        @Override
        protected void onDrag(boolean activate, PointF rendererPos, PointF rendererDelta,
                Vector3F screenPos, long ts0, long ts1, boolean end) {

            // send move events only when tap anywhere is active
            if (!isPhotoTapAnywhere()) {
                return;
            }

            if (Util.VERBOSE) {
                Log.v(TAG, "FaceTexture onDrag enable = " + activate + " origin:" + rendererPos);
            }
            if (activate) {
                Bundle bundle = new Bundle();
                // For example, with a 1080x1920 view and a renderer position of (100, 200): x =
                // 100 + 540 = 640 and y = -(200 - 960) = 760.
                bundle.putFloat("x", rendererPos.x + mViewSize.width/2F);
                bundle.putFloat("y", -(rendererPos.y - mViewSize.height/2F));

                // A drag outside a long press resets this box's touch tracking through cancelTouch
                // before the move is broadcast.
                if (!mLongPress) {
                    cancelTouch();
                }

                Notifier.getInstance().notify(Notifier.TYPE.FACE_MOVE, bundle);
            }
        }

        /**
         * Forwards the tap time to the touch manager in tap-anywhere mode, then always dispatches
         * SINGLE_TAP_UP with the location in top-left, y-down coordinates.
         */
        @Override
        protected void onSingleTap(PointF origin, long startTime, long endTime){
            if (isPhotoTapAnywhere()) {
                mRenderer.getMcfTouchManager().onSingleTap(startTime, endTime);
            }
            PointF updatedOrigin = new PointF(origin.x, origin.y);
            // invert Y then translate
            updatedOrigin.y *= -1;
            updatedOrigin.offset(mViewSize.width/2F, mViewSize.height/2F);

            Bundle bundle = new Bundle();
            bundle.putBoolean("ENABLE", true);
            bundle.putParcelable("LOCATION", updatedOrigin);
            bundle.putSerializable("CAPTURE_TRIGGER",
                    Trigger.TriggerType.TOUCH);
            bundle.putLong("ON_DOWN", startTime);
            bundle.putLong("ON_UP", endTime);
            // The timer setting value is multiplied by 1000, so 3 becomes 3000.
            bundle.putInt("TIMER",
                    SettingsManager.get(SettingsManager.TIMER).getValue() * 1000);
            mRenderer.dispatchEvent(
                    new Trigger(Trigger.Event.SINGLE_TAP_UP, bundle));
        }

        /**
         * Mirrors the press state into the component flag and mLongPress, then dispatches a
         * LONG_PRESS trigger. The LONG_PRESS and ENABLE keys both carry activate, so a release
         * sends false.
         */
        @Override
        protected void onLongPress(boolean activate, PointF origin, long ts0, long ts1) {
            mFlags.addOrRemoveIf(activate, Flag.IN_LONG_PRESS);
            mLongPress = activate;

            if (Util.DEBUG) {
                Log.d(TAG, "onLongPress " + activate);
            }
            PointF updatedOrigin = new PointF();
            // When origin is null, LOCATION stays at (0, 0).
            if(null != origin) {
                updatedOrigin.set(origin.x , origin.y);
                updatedOrigin.y *= -1;
                updatedOrigin.offset(mViewSize.width/2F, mViewSize.height/2F);
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("LONG_PRESS", activate);
            bundle.putBoolean("ENABLE", activate);
            bundle.putLong("ON_DOWN", ts0);
            bundle.putParcelable("LOCATION", updatedOrigin);
            bundle.putSerializable("CAPTURE_TRIGGER",
                    Trigger.TriggerType.TOUCH);

            mRenderer.dispatchEvent(new Trigger(
                    Trigger.Event.LONG_PRESS, bundle));
        }
    }

    /**
     * sendFaceDetected calls this on the touch-to-expose component to report whether any face box
     * is enabled.
     */
    public static interface TouchRoiFaceCallback {
        public void facesDetected(boolean detected);
    }

    /**
     * Decides which faces fill which slots. getMaxNumberOfFaces also sets how many slots
     * loadTextures creates.
     */
    public interface FacePolicy {
        public void handleFaceData(Face[] faces);
        public int getMaxNumberOfFaces();
    }

    private class FacePolicyLargest implements FacePolicy {

        /**
         * The accent color marks slot 0, the largest face.
         */
        private final int PRIMARY_COLOR = CameraApp.getInstance().getResources()
                .getColor(R.color.app_accent);
        private final int mMaxNumberOfFaces;

        private FacePolicyLargest(int maxNumber) {
            mMaxNumberOfFaces = maxNumber;
        }

        @Override
        public int getMaxNumberOfFaces() {
            return mMaxNumberOfFaces;
        }

        /**
         * Runs on the handler thread while holding the component lock. It scales sensor rects into
         * centered units, fills the slots largest first, and updates the relighting state and the
         * tip. A null array clears all faces.
         */
        @Override
        public void handleFaceData(final Face[] data) {
            Rect activeRect = FaceUtility.getActiveArraySize();
            float zoom = SettingsManager.get(SettingsManager.ZOOM).getValue();
            // Sensor pixels map to 2000 units: an active width of 4000 gives 0.5. A positive zoom
            // divides this further, so zoom 2 gives 0.25.
            float scaleX = 2000F/activeRect.width();
            float scaleY = 2000F/activeRect.height();
            if (zoom > 0) {
                scaleX /= zoom;
                scaleY /= zoom;
            }

            RectF newFaceRect = new RectF(EMPTY_RECT);
            if (data != null) {
                if (showFaces()) {
                    // sort faces by area, largest first
                    List<Face> faceList = new ArrayList<Face>(Arrays.asList(data));
                    // Null faces count as area 0. Integer.compare(a1, a0) sorts by descending
                    // area.
                    faceList.sort((Face face0, Face face1) -> {
                        int a0 = face0 == null ? 0
                            : face0.getBounds().width() * face0.getBounds().height();
                        int a1 = face1 == null ? 0
                            : face1.getBounds().width() * face1.getBounds().height();
                        return Integer.compare(a1, a0);
                    });
                    // shift the normalized rects (0..2000) so they are centered at the origin
                    float zoomRectAdjust = -1000F/(zoom > 0 ? zoom : 1);
                    boolean anyEnabledForDetect = false;
                    // The loop covers every slot, not just the detected faces. With 2 faces and 5
                    // slots, slots 0 and 1 are filled and slots 2 to 4 get EMPTY_RECT and are
                    // disabled.
                    for (int i = 0; i < mMaxNumberOfFaces; i++) {
                        FaceTexture tex = mFaceTextureList.get(i);
                        boolean enabled = i < faceList.size();
                        anyEnabledForDetect |= enabled;
                        if (enabled) {
                            Face face = faceList.get(i);
                            // clip to the active array
                            Rect bounds = face.getBounds();
                            // Clipping to the active array keeps the converted rect inside the
                            // range used for scaling.
                            bounds.intersect(activeRect);
                            FaceUtility.convertFaceRect(bounds, newFaceRect, scaleX, scaleY);
                            newFaceRect.offset(zoomRectAdjust,zoomRectAdjust);
                        }
                        tex.setFace(enabled,
                                enabled ? newFaceRect : FaceUiComponent.EMPTY_RECT,
                                mCameraFacing, mCameraToDisplayOrientation);

                        final int primary = PRIMARY_COLOR;
                        final GlToolBox.Color secondary = GlToolBox.Color.WHITE;
                        if (i == 0) {
                            tex.setColor(primary);
                        } else {
                            tex.setColor(secondary);
                        }
                        boolean longPressed = ((TouchFaceTexture)tex).isLongPressed();
                        tex.setDraggable(enabled);
                        tex.setClickable(enabled && isPhotoTapAnywhere());
                        // A box stays long-clickable while it is held, even after its face
                        // disappears, so the release can still reach it.
                        tex.setLongClickable((enabled || longPressed) && isPhotoTapAnywhere());
                    }
                    sendFaceDetected(anyEnabledForDetect);
                }

                // Each face frame refreshes the relighting overlay from the RTBOKEH_STATES
                // setting.
                if (SettingsHelper.isRelightingSupported()) {
                    RelightingOverlayComponent relightingComp = (RelightingOverlayComponent) mTextureManager
                            .getComponent(DrawOrder.RELIGHTING_OVERLAY);
                    relightingComp.setState(
                            SettingsManager.get(SettingsManager.RTBOKEH_STATES).getValue());
                }

                // Any non-null face array hides the tip, even an empty one. Only a null array can
                // show it.
                setTipVisibility(false);
            } else {
                setTipVisibility(shouldShowTip());
                clearFaces();
            }
        }

        /**
         * Boxes are shown unless relighting is supported and selected, a light type is set, and
         * the overlay is wanted for that type.
         */
        private boolean showFaces() {
            String relightingMode = SettingsManager.get(SettingsManager.RELIGHTING_LIGHT_TYPE)
                    .getValue();
            boolean s = !SettingsHelper.isRelightingSupported() || !SettingsHelper.isRelightingSelected()
                    || TextUtils.isEmpty(relightingMode) || !RelightingUtil.shouldShowOverlay(relightingMode);
            return s;
        }
    }

    /**
     * Called for APPLY_PREVIEW_DONE. It relayouts the tip once textures exist.
     */
    @Override
    public void onUpdate(Notifier.TYPE event, Object data) {
        if (!isTexInitialized()) {
            return;
        }
        updateLayout();
    }

    /**
     * Repeated requests for the current state are ignored. Showing is delayed by 200 ms and hiding
     * is immediate. Removing the pending runnable stops a stale show from landing after a hide.
     */
    private void setTipVisibility(boolean visible) {
        if (Util.DEBUG) {
            Log.d(TAG, String.format("mTipVisible:%s, visible:%s", mTipVisible, visible));
        }
        if (mTipVisible == visible) {
            return;
        }
        mTipVisible = visible;
        mHandler.removeCallbacks(mShowTipsRunnable);
        if (visible) {
            mHandler.postDelayed(mShowTipsRunnable, 200);
        } else {
            mTipText.setVisibility(false);
        }
    }

    /**
     * True only when the current mode supports auto capture, smile capture is capable, and a
     * threshold has set mShowTooltips.
     */
    public boolean showTooltips() {
        return SettingsHelper.isAutoCaptureSupportedByCurrentMode()
                && SettingsHelper.isAutoCaptureCapable(SettingsManager.MCF_AUTO_CAPTURE_SMILE)
                && mShowTooltips;
    }

    public void hideTooltips() {
        mShowTooltips = false;
    }

    /**
     * True while the stored step is 0 or 1, meaning the tutorial is not disabled.
     */
    public boolean neverUsedAutoSmileCapture() {
        int capCount =
                SettingsManager.get(SettingsManager.FIRST_TIME_USE_AUTO_SMILE_CAPTURE_STEP)
                        .getValue();
        return capCount < STEP.DISABLE_SHOW.ordinal();
    }

    /**
     * Counts a capture only when no tutorial is pending, the step is at most 1, and faces are
     * showing. The counter is never reset here, so step 0 advances at exactly 10 captures and step
     * 1 at exactly 20. Each advance sets mShowTooltips.
     */
    public void updateCaptureCount(ChangeEvent<StateKey, FsmContext> event) {
        int step =
                SettingsManager.get(SettingsManager.FIRST_TIME_USE_AUTO_SMILE_CAPTURE_STEP)
                .getValue();
        if (!mShowTooltips && step <= STEP.SHOW_ONE_TIME.ordinal()) {
            FaceDetectStateMachine faceDetect =
                    (FaceDetectStateMachine) event.getContext().getSubStateMachine(
                            FsmContext.SubStateMachineType.FACE_DETECT);
            boolean faceDetected = faceDetect.facesShowing();
            if (faceDetected) {
                int cancelCount = SettingsManager
                        .get(SettingsManager.FIRST_NO_AUTO_SMILE_CAPTURE_IMAGE_COUNT)
                        .getValue();
                cancelCount++;
                SettingsManager.set(SettingsManager.FIRST_NO_AUTO_SMILE_CAPTURE_IMAGE_COUNT,
                        cancelCount);
                if ((step == STEP.NEVER_SHOW.ordinal() && cancelCount == STEP1_MAX_IMAGE_COUNT) ||
                        (step == STEP.SHOW_ONE_TIME.ordinal() && cancelCount == STEP2_MAX_IMAGE_COUNT)) {
                    SettingsManager.set(SettingsManager.FIRST_TIME_USE_AUTO_SMILE_CAPTURE_STEP,
                            step + 1);
                    mShowTooltips = true;
                    if (Util.DEBUG) {
                        Log.d(TAG, "will show tutorial");
                    }
                }
            } else {
                if (Util.DEBUG) {
                    Log.d(TAG, "ignore this capture count, face detected : " + faceDetected);
                }
            }
        }
    }

    /**
     * Any change to the setting updates the icon. While the step is below 2, it also sets the step
     * to DISABLE_SHOW, which ends the tutorial counting.
     */
    public SettingChangeListener<Boolean> mAutoSmileCaptureChangeListener =
            new SettingChangeListener<Boolean>() {
        @Override
        public void onChange(Setting<Boolean> setting) {
            boolean visible = SettingsHelper.isAutoSmileCaptureEnabled();
            if (mSmileIconTex != null) {
                mSmileIconTex.setVisibility(visible);
            }
            if (neverUsedAutoSmileCapture()) {
                SettingsManager.set(SettingsManager.FIRST_TIME_USE_AUTO_SMILE_CAPTURE_STEP,
                        STEP.DISABLE_SHOW.ordinal());
            }
        }
    };

    /**
     * Applies mTipVisible as it is when the runnable runs, not when it was posted.
     */
    private Runnable mShowTipsRunnable = new Runnable() {
        @Override
        public void run() {
            mTipText.setVisibility(mTipVisible);
        }
    };

    private boolean isFrontCamera() {
        return SettingsManager
                .get(SettingsManager.CAMERA_FACING).getValue() == CameraCharacteristics.LENS_FACING_FRONT;
    }
    
    /**
     * The tip appears only with single bokeh selected, a non-front camera, and a non-CLI display.
     */
    private boolean shouldShowTip() {
        return SettingsHelper.isSingleBokehSelected() && !isFrontCamera() && 
                !SettingsHelper.isCurrentDisplayCli();
    }
}
