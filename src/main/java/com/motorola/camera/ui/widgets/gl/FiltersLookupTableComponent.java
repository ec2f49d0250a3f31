/*
 * Uploads the photo-filter lookup tables to the GPU on the render path, after the state machine
 * requests it. Entering wait-for-surfaces during camera init sets a flag, and the next onPreDraw
 * with initialized textures uploads PhotosFiltersManager.getFilters() and clears the flag. App
 * closing clears any pending request. The component never draws anything.
 */
package com.motorola.camera.ui.widgets.gl;

import androidx.annotation.NonNull;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.provider.photos.PhotosFiltersManager;
import com.motorola.camera.ui.widgets.gl.textures.FiltersLookupTexture;

import java.util.Collection;

public class FiltersLookupTableComponent extends iGlComponent {

    private static final String TAG = FiltersLookupTableComponent.class.getSimpleName();

    private FiltersLookupTexture mLookupTexture;
    /**
     * Volatile so that a flag written in stateChanged is seen by the thread running onPreDraw.
     */
    private volatile boolean mLoadFiltersIntoGpu;

    FiltersLookupTableComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean loadTextures() {
        mLookupTexture = new FiltersLookupTexture(mRenderer);
        mLookupTexture.loadTexture();
        return true;
    }

    @Override
    protected void unloadTextures() {
        mLookupTexture.unloadTexture();
    }

    @Override
    public boolean onPreDraw(float[] projM, float[] viewM, float[] tempM) {
        // If the textures are not ready, the flag stays set and the upload is retried on a later
        // frame.
        if (mLoadFiltersIntoGpu && isTexInitialized()) {
            mLookupTexture.loadFiltersIntoGpu(PhotosFiltersManager.getFilters());
            mLoadFiltersIntoGpu = false;
        }
        // Always false, because this component has nothing to draw.
        return false;
    }

    @Override
    public void onDraw(float[] projM, float[] viewM, float[] tempM) {
    }

    @Override
    public void onSurfaceChanged(PreviewSize viewSize, PreviewSize previewSize) {
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        if (StateHelper.isEnteringAppClosing(change)) {
            // Cancels an upload that has not happened yet, so none starts while closing.
            mLoadFiltersIntoGpu = false;
        } else if (change.isEntering(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY) &&
                CameraModeSwitch.isUseCase(change.getContext(), Constants.UseCase.CAMERA_INIT)) {
            mLoadFiltersIntoGpu = true; // Record that we need to re-upload these
        }
    }
}
