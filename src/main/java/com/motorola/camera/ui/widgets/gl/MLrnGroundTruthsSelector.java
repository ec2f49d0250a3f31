/*
 * Shows a debug button that opens a drop-down list of MLrn ground-truth values and stores the
 * checked ones in a comma-separated setting. loadTextures builds the button and one selectable row
 * per supported value, checking the rows already present in the setting. Tapping a row flips it
 * and rewrites the whole setting from the list. On entering idle the button appears only when MLrn
 * is supported and its debug setting is on. After a camera switch the list is rebuilt on the GL
 * thread, and each touch re-syncs the row checks from the setting before dispatch.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.textures.AnimatedButtonTexture;
import com.motorola.camera.ui.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.widgets.gl.textures.PopupListItem;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class MLrnGroundTruthsSelector extends iGlComponent {
    private static final String TAG = MLrnGroundTruthsSelector.class.getSimpleName();
    private float mDensity;
    private AnimatedButtonTexture mButton;
    private ListAdapter mListAdapter;
    private ListTexture mListTexture;

    /**
     * List row whose mSelected flag mirrors its checked state for getSelected; a single tap flips
     * it and writes the setting.
     */
    class GroundTruthsListItem extends PopupListItem {
        /**
         * Row size in units scaled by surface density; at density 3.0 a row is 420 by 90 pixels.
         */
        protected static final float WIDTH = 140;
        protected static final float HEIGHT = 30;
        boolean mSelected = false;

        public GroundTruthsListItem(iRenderer renderer) {
            super(renderer);
        }

        @Override
        protected void onSingleTap(PointF point, long eventTime, long downTime) {
            mSelected = !mSelected;
            super.setSelected(mSelected);
            updateMcfMLrnGroundTruths();
        }

        protected boolean getSelected() {
            return mSelected;
        }

        @Override
        public void setSelected(boolean selected) {
            mSelected = selected;
            super.setSelected(mSelected);
        }

        @Override
        public boolean onUiEvent(MotionEvent event) {
            // Touches are mapped back into the row's own space and ignored while the row is
            // hidden.
            MotionEvent transformedEvent = undoMotionEventTransforms(event);
            return mVisible && mTouchBehavior.onTouch(transformedEvent);
        }
    }

    MLrnGroundTruthsSelector(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return (new StateKeyCollectionBuilder())
                .add(StateHelper.getIdleKeys())
                .add(Arrays.asList(new StateKey[]{CameraModeSwitch.MODE_OPEN_CAMERA_KEY}))
                .build();
    }

    /**
     * Posted as two GL-thread tasks, unloading first, so the button, list and rows are recreated
     * from the current supported values.
     */
    private void updateDropDownList() {
        mRenderer.runOnGlThread(()-> {
            unloadTextures();
        });
        mRenderer.runOnGlThread(()-> {
            loadTextures();
        });
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Only a camera switch that leaves the open-camera state triggers a rebuild; other use
        // cases keep the existing list.
        if (event.isExiting(CameraModeSwitch.MODE_OPEN_CAMERA_KEY)
                && CameraModeSwitch.isUseCaseAny(event.getContext(),
                        Constants.UseCase.CAMERA_SWITCH, Constants.UseCase.CAMERA_AND_MODE_SWITCH)) {
            updateDropDownList();
        }
        if (StateHelper.isEnteringIdle(event)) {
            if (SettingsHelper.isMLrnSupported() &&
                    SettingsManager.get(SettingsManager.MCF_MLRN_GROUND_TRUTHS_DEBUG)
                            .getValue()) {
                // Example: for a 2000-pixel-tall view with the preview bottom at 1600, y is 1000 -
                // 1600 = -600 plus the button's layout height; x is -540 for a 1080-wide view plus
                // the layout width.
                final float yPositionInPixel = mViewSize.height / 2.0f
                        - CameraApp.getInstance().getPreviewRect().bottom;

                mButton.setPostTranslation(
                        -mViewSize.width / 2.0f + mButton.getLayoutSize().x,
                        yPositionInPixel + mButton.getLayoutSize().y,
                        0);
                mButton.animateShow();
            } else {
                // Hiding the list here too closes a list that was open when the debug setting was
                // turned off.
                mButton.hide();
                mListTexture.setVisibility(false);
            }
        }
        if (StateHelper.isExitingIdle(event)) {
            mButton.animateHide();
        }
    }

    /**
     * Splits the setting on commas and trims the spaces around them, so "a , b" gives a and b,
     * then checks each row whose value appears; every adapter entry must be a GroundTruthsListItem
     * for the cast to hold.
     */
    public synchronized void updateSelected() {
        List<String> prefs = Arrays.asList(
                SettingsManager.get(SettingsManager.MCF_MLRN_GROUND_TRUTHS).getValue()
                .split("\\s*,\\s*"));

        for (Texture texture : mListAdapter) {
            GroundTruthsListItem item = (GroundTruthsListItem) texture;
            item.setSelected(prefs.contains(item.getValue()));
        }
    }

    @Override
    public synchronized boolean loadTextures() {
        mDensity = mRenderer.getSurfaceDensity();

        mButton = new AnimatedButtonTexture(mRenderer, this, true) {
            @Override
            protected Trigger getButtonEvent(long eventTime, long downTime) {
                // Tapping the button toggles the list and tells it to refresh before returning the
                // TOGGLE_MLRN trigger.
                mListTexture.setVisibility(!mListTexture.isVisible());
                mListTexture.onChanged();
                return new Trigger(Trigger.Event.TOGGLE_MLRN);
            }

            @Override
            protected String getTag() {
                return null;
            }
        };

        mButton.setButtonResources(12, 13, 75, 75);
        mButton.loadTexture();

        mListTexture = new ListTexture(mTextureManager, mRenderer, this);
        mListAdapter = new ListAdapter();

        mListTexture.setAdapter(mListAdapter);
        mListTexture.loadTexture();

        List<String> supported = SettingsHelper.getMLrnGroundTruthsSupported();
        List<String> prefs = Arrays.asList(
                SettingsManager.get(SettingsManager.MCF_MLRN_GROUND_TRUTHS)
                        .getValue().split("\\s*,\\s*"));

        // Each supported value becomes a clickable row whose value and label are the same string;
        // the list texture observes it, and it starts checked when the setting contains it.
        for (String value : supported) {
            GroundTruthsListItem item = new GroundTruthsListItem(mRenderer);
            item.setClickable(true);
            item.loadTexture();
            item.setViewSize(new PreviewSize(
                    (int)(GroundTruthsListItem.WIDTH * mDensity),
                    (int)(GroundTruthsListItem.HEIGHT * mDensity))
            );
            item.setValueAndText(value, value);
            //noinspection unchecked
            item.setObserver(mListTexture);
            item.setSelected(prefs.contains(value));
            mListAdapter.add(item);
        }

        mListTexture.setPostTranslation(0, 0, 0);

        // Both start hidden; stateChanged shows the button on idle.
        mButton.setVisibility(false);
        mListTexture.setVisibility(false);
        return true;
    }

    /**
     * Joins checked values in list order and drops the final comma, so checking a and then c
     * stores "a,c"; with nothing checked an empty string is stored.
     */
    private void updateMcfMLrnGroundTruths() {
        StringBuilder preferencesValue = new StringBuilder();

        for(Texture texture : mListAdapter) {
            GroundTruthsListItem item = (GroundTruthsListItem) texture;
            if (item.getSelected()) {
                preferencesValue.append(item.getValue()).append(',');
            }
        }

        String pref = "";
        if (preferencesValue.length() > 0) {
            pref = preferencesValue.substring(0, preferencesValue.lastIndexOf(","));
        }
        SettingsManager.set(SettingsManager.MCF_MLRN_GROUND_TRUTHS, pref);
    }

    @Override
    synchronized protected void unloadTextures() {
        // Nothing to release before loadTextures has run.
        if (!isTexInitialized()) {
            return;
        }

        // Rows are released first, then the adapter is emptied, which fires onChanged to its
        // observers.
        for(Texture texture:mListAdapter) {
            texture.unloadTexture();
        }

        mListAdapter.clear();
        mListTexture.unloadTexture();
        mButton.unloadTexture();
    }

    @Override
    public boolean onPreDraw(float[] projectionMatrix , float[] viewMatrix , float[] modelMatrix) {
        // Both parts are prepared while either one is visible; false is returned when both are
        // hidden.
        if (mButton.isVisible() || mListTexture.isVisible()) {
            mButton.onPreDraw(projectionMatrix, modelMatrix);
            mListTexture.onPreDraw(projectionMatrix, modelMatrix);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSurfaceChanged(PreviewSize wigglegramSize, PreviewSize overlaySize) {
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
    }

    @Override
    public void onDrawFbo(float[] projMatrix, float[] viewMatrix, float[] texMatrix) {
        mListTexture.drawFbo(projMatrix, texMatrix);
    }

    @Override
    public synchronized void onDraw(float[] projMatrix , float[] viewMatrix
            , float[] modelMatrix) {
        mListTexture.draw(projMatrix, modelMatrix);
        mButton.draw(projMatrix, modelMatrix);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Re-syncs row checks from the setting before dispatch. The list gets the event first,
        // then the button, and any touch is consumed while the list is open.
        updateSelected();
        //noinspection ConstantConditions
        return mListTexture.onUiEvent(event) || mButton.onUiEvent(event) || mListTexture.isVisible();
    }
}
