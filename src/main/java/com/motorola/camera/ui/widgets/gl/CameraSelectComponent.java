/*
 * Draws a row of camera choices (rear, front and 360) over a translucent black backdrop, shown on
 * entering MODE_CAMERA_SELECT_UI and hidden on leaving it. loadTextures builds one
 * ImageAndTextResource per CAMERA constant, each with a callback that carries its index. Pressing
 * an item highlights it, and a completed selection calls switchCamera. switchCamera turns the
 * index into either a CAMERA_SELECT trigger carrying a camera id or a BACK_KEY trigger. The
 * visibility of the first item stands for the whole row in the touch, key and pre-draw checks,
 * because animateShow and animateHide toggle all items together.
 */
package com.motorola.camera.ui.widgets.gl;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

import java.util.Collection;

public class CameraSelectComponent extends iGlComponent {
    private static final String TAG = CameraSelectComponent.class.getSimpleName();

    /**
     * Horizontal offset of the first item from the view's left edge, in dp; loadTextures
     * multiplies it by density.
     */
    private static final float CENTER_TO_LEFT_EDGE = 132f;
    private static final float ELEMENT_SIZE = 80f;
    private static final float TEXT_SIZE = 14f;

    private FrameTexture mBackgroundTexture;
    /**
     * One entry per CAMERA constant, indexed by its value; null until loadTextures runs.
     */
    private ImageAndTextResource[] mItems;

    protected CameraSelectComponent(iTextureManager mgr, iRenderer renderer) {
        super(mgr, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder().add(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY
                        ).build();
    }


    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // The selection is refreshed on every event, before the show or hide, so the highlighted
        // item matches the current settings when the row appears.
        updateTexturesSelection();
        if (event.isExiting(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)) {
            animateHide();
        } else if (event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)) {
            // The backdrop is turned on here only; animateHide toggles the items and leaves the
            // backdrop as it is.
            mBackgroundTexture.setVisibility(true);
            animateShow();
        }
    }

    @Override
    public void onRotate(int degrees) {
        super.onRotate(degrees);

        // mItems is null until loadTextures has run, hence the check.
        if (mItems == null)
            return;

        for (ImageAndTextResource item : mItems) {
            // Each item turns about the z axis so icons stay upright; the backdrop is not rotated.
            item.setRotation(degrees, 0f, 0f, 1f);
        }
    }

    @Override
    public void onDrawFbo(float[] rotationMatrix, float[] projectionMatrix, float[] viewMatrix) {

    }

    @Override
    public void onDraw(float[] rotationMatrix, float[] projectionMatrix, float[] viewMatrix) {
        mBackgroundTexture.draw(rotationMatrix, viewMatrix);
        for (ImageAndTextResource item : mItems) {
            item.draw(rotationMatrix, viewMatrix);
        }
    }

    @Override
    public boolean onPreDraw(float[] rotationMatrix, float[] projectionMatrix, float[] viewMatrix) {
        // Item 0 stands for the whole row, since show and hide set every item alike.
        return mItems[0].isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize viewSize, PreviewSize surfaceSize) {
    }

    @Override
    protected boolean loadTextures() {
        final float density = mRenderer.getSurfaceDensity();
        Vector3F switchPos = CameraSwitch.getPosition(mViewSize, density);
        // Coordinates are centred on the view. Example: width 1080 and density 2.625 give posX =
        // -540 + 346.5 = -193.5, iconSize 210, and items at x -193.5, 16.5 and 226.5.
        float posX = -mViewSize.width / 2f + CENTER_TO_LEFT_EDGE * density;
        final float iconSize = ELEMENT_SIZE * density;
        // Array index equals the constant's ordinal; the callbacks and updateTexturesSelection
        // rely on it matching getValue.
        mItems = new ImageAndTextResource[CAMERA.values().length];

        for (int i = 0; i < CAMERA.values().length; ++i) {
            mItems[i] = new ImageAndTextResource(mRenderer,
                    CAMERA.values()[i].getIcon(),
                    CAMERA.values()[i].getSelectedIcon(),
                    CAMERA.values()[i].getString(),
                    TEXT_SIZE,
                    CameraApp.getInstance().getColor(android.R.color.white),
                    CameraApp.getInstance().getColor(R.color.app_theme),
                    TextTexture.SANS_SERIF_CONDENSED,
                    new CameraSelectCallback() {
                        @Override
                        public void onCameraSelect(int index) {
                            switchCamera(index);
                        }

                        @Override
                        public void onCameraTouchDown(int index) {
                            // Highlights the pressed item right away, before any switch.
                            mItems[index].setSelected(true);
                        }

                        @Override
                        public void onCameraTouchUp(int index) {
                            // Re-applies the selection from settings, so a press that did not
                            // switch cameras loses its highlight.
                            updateTexturesSelection();
                        }
                    },
                    i, iconSize, iconSize);
            mItems[i].loadTexture();
            // Items sit iconSize apart, at the same y as the camera switch button.
            mItems[i].setTranslation(posX + i * iconSize, switchPos.y, 0f);
            mItems[i].setVisibility(false);
        }
        mBackgroundTexture = new FrameTexture(mRenderer, GlToolBox.Color.TRANSPARENT_50_BLACK, false);
        mBackgroundTexture.loadTexture();
        // Scaled by half the view size on each axis, centred like the items.
        mBackgroundTexture.setPostScale(mViewSize.width / 2f, mViewSize.height  / 2f, 1f);
        mBackgroundTexture.setVisibility(false);

        return true;
    }

    @Override
    protected void unloadTextures() {
        // Skips unloading when textures were never initialised, which also avoids touching a null
        // mItems.
        if (!isTexInitialized()) {
            return;
        }

        mBackgroundTexture.unloadTexture();
        for (ImageAndTextResource item : mItems) {
            item.unloadTexture();
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {

        // While the row is hidden, touches pass on to other components.
        if (!mItems[0].isVisible()) {
            return false;
        }

        for (ImageAndTextResource item : mItems) {
            if (item.onUiEvent(event)) {
                return true;
            }
        }

        // A touch outside every item is treated as a cancel: -1 matches no camera, so BACK_KEY is
        // sent once on up, and every event of the gesture is consumed.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            switchCamera(-1);
        }
        return true;
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Both the down and the up of BACK are consumed while the row is shown, but the trigger is
        // sent on up only, so one press gives one trigger.
        if (keyCode == KeyEvent.KEYCODE_BACK && mItems[0].isVisible()) {
            if (KeyEvent.ACTION_UP == event.getAction()) {
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.BACK_KEY));
            }
            return true;
        }
        return false;
    }

    public synchronized void animateShow() {
        for (ImageAndTextResource item : mItems) {
            item.setVisibility(true);
        }
    }

    public synchronized void animateHide() {
        for (ImageAndTextResource item : mItems) {
            item.setVisibility(false);
        }
    }

    public void switchCamera(int pos) {

        String backCamera = SettingsManager.getBackCamera();
        String frontCamera = SettingsManager.getFrontCamera();
        String externalCamera = SettingsManager.getExternalCamera();

        // Each camera branch fires only when that camera is not already current and its id is
        // known; otherwise control falls to the BACK_KEY branch.
        if (!SettingsManager.isCurrentBackCamera() && pos == CAMERA.CAM_PHONE_REAR.getValue()
                && backCamera != null) {
            Bundle aData = new Bundle();
            aData.putString("camera_id", backCamera);
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.CAMERA_SELECT, aData));

        } else if(!SettingsManager.isCurrentFrontCamera() &&
                pos == CAMERA.CAM_PHONE_FRONT.getValue() && frontCamera != null) {
            Bundle aData = new Bundle();
            aData.putString("camera_id", frontCamera);
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.CAMERA_SELECT, aData));

        } else if(!SettingsHelper.isMod360() && pos == CAMERA.CAM_360.getValue()
                && externalCamera != null) {
            Bundle aData = new Bundle();
            aData.putString("camera_id", externalCamera);
            // MODE is reset to MODE_PHOTO before the switch to the external camera is dispatched.
            SettingsManager.set(SettingsManager.MODE, SettingsManager.MODE_PHOTO);
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.CAMERA_SELECT, aData));

        } else {
            Bundle aData = new Bundle();
            if (pos == CAMERA.CAM_PHONE_REAR.getValue() && backCamera == null) {
                // Missing back camera
                aData.putInt("FACING", CameraCharacteristics.LENS_FACING_BACK);
            } else if (pos == CAMERA.CAM_PHONE_FRONT.getValue() && frontCamera == null) {
                // Missing front camera
                aData.putInt("FACING", CameraCharacteristics.LENS_FACING_FRONT);
            }
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.BACK_KEY, aData));
        }
    }

    public interface CameraSelectCallback {
        void onCameraSelect(int cameraPosition);
        void onCameraTouchDown(int cameraPosition);
        void onCameraTouchUp(int cameraPosition);
    }

    /**
     * Each value must equal its ordinal (0, 1, 2), because items are built and selected by array
     * index.
     */
    enum CAMERA {
        CAM_PHONE_REAR(0, R.string.camera_phone, 176, 175),
        CAM_PHONE_FRONT(1, R.string.camera_phone_front, 152, 151),
        CAM_360(2, R.string.camera_360, 130, 129);

        private int mValue;
        private int mIcon;
        private int mString;
        private int mSelectedIcon;

        public int getValue() {
            return mValue;
        }

        public String getString() {
            return CameraApp.getInstance().getString(mString);
        }

        public int getIcon() {
            return mIcon;
        }

        public int getSelectedIcon() {
            return mSelectedIcon;
        }

        /**
         * Arguments arrive as value, string, icon, selected icon, which is not the order of the
         * field declarations.
         */
        CAMERA(int value, int string, int icon, int selectedIcon) {
            mValue = value;
            mIcon = icon;
            mString = string;
            mSelectedIcon = selectedIcon;
        }
    }

    private void updateTexturesSelection() {

        int current;

        // Precedence: 360 mode first, then the back camera; anything else counts as front.
        if (SettingsHelper.isMod360()) {
            current = CAMERA.CAM_360.getValue();
        } else if (SettingsManager.isCurrentBackCamera()) {
            current = CAMERA.CAM_PHONE_REAR.getValue();
        } else {
            current = CAMERA.CAM_PHONE_FRONT.getValue();
        }

        for (int i = 0; i < mItems.length; ++i) {
            mItems[i].setSelected(i == current);
        }
    }

}
