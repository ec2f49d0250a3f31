/*
 * Shows a recording icon on the GL surface as a short fade animation whenever the camera state
 * machine enters the video capture-request or video resuming states, and hides it when the app
 * starts closing. Textures are loaded first; rotations and state changes then reposition the icon.
 * On each frame, onPreDraw steps the tracked animation and reports the icon's visibility before
 * onDraw renders it. Methods that touch the icon synchronize on the instance so that state
 * callbacks, rotation and drawing do not interleave.
 */
package com.motorola.camera.ui.widgets.gl;

import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;

import java.util.Collection;

public class RecordingIndicator extends iGlComponent
{
    private static final String TAG = RecordingIndicator.class.getSimpleName();
    private static final int FADE_DURATION = 400; /* ms */
    private ResourceTexture mIcon;
    /**
     * Holds running animations under an id. Only id 1 is used here, so each new fade replaces the
     * previous one.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    protected RecordingIndicator(iTextureManager texManager, iRenderer renderer)
    {
        super(texManager, renderer);
    }

    @Override
    protected String getTag()
    {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures()
    {
        mIcon = new ResourceTexture(mRenderer, 375);
        mIcon.loadTexture();
        mIcon.setVisibility(false);
        // Reapplies the current orientation now that the icon exists, because earlier onRotate
        // calls skipped the icon while it was null.
        onRotate(mOrientation);
        return true;
    }

    @Override
    protected synchronized void unloadTextures()
    {
        // Returns early when textures were never loaded, so mIcon is not touched before
        // loadTextures has created it.
        if (!isTexInitialized()) return;
        mIcon.unloadTexture();
    }

    @Override
    public synchronized boolean onPreDraw(float[] viewProjectionMatrix,
            float[] modelMatrix, float[] textureMatrix)
    {
        // Steps the fade first, because its start and end callbacks may change the icon's
        // visibility, and that visibility is the returned value.
        mAnimationTracker.animationUpdate(viewProjectionMatrix);
        return mIcon.mVisible;
    }

    @Override
    public synchronized void onDraw(float[] viewProjectionMatrix,
            float[] modelMatrix, float[] textureMatrix)
    {
        mIcon.draw(viewProjectionMatrix, textureMatrix);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize previewSize, PreviewSize visibleSurface)
    {

    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor()
    {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY,
                        VideoStates.VIDEO_RESUMING_KEY).build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> changeEvent)
    {
        synchronized (this) {
            // On app closing, the icon is hidden at once and one render is requested so the hidden
            // state is drawn.
            if (StateHelper.isEnteringAppClosing(changeEvent)) {
                if (mIcon != null) {
                    mIcon.cancelTouch();
                }
                synchronized (this) {
                    if (mIcon != null) {
                        mIcon.setVisibility(false);
                    }
                    mRenderer.requestRenderSurface();
                }
            } else if (changeEvent.isEntering(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                    || changeEvent.isEntering(VideoStates.VIDEO_RESUMING_KEY)) {
                synchronized (this) {
                    // Refreshes the position before the fade starts, so the icon appears at the
                    // current vertical offset.
                    setLocation();
                    showRecIndicator();
                }
            }
        }
    }

    @Override
    public synchronized void onRotate(int orientation) {
        super.onRotate(orientation);
        setLocation();
        if (mIcon != null) {
            mIcon.setDisplayOrientation(orientation);
            // Rotates the icon about the z axis (0, 0, 1) by the orientation angle.
            mIcon.setPreRotation(orientation, 0, 0, 1);
        }
    }

    private synchronized void showRecIndicator()
    {
        // Cancels any fade still running under id 1, so two fades never compete over the icon's
        // visibility.
        mAnimationTracker.cancelAnimation(1);
        FadeAnimation anim = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Rendering must run continuously while the fade plays. At the end, the renderer
                // returns to rendering when dirty and the icon is hidden again.
                mRenderer.requestRenderContinuously(RecordingIndicator.this);
                mIcon.setVisibility(true);
            }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                mRenderer.requestRenderWhenDirty(RecordingIndicator.this);
                mIcon.setVisibility(false);
            }
        }, FADE_DURATION, 0.0f, 1.0f, Animation.RepeatMode.REVERSE, 1);

        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.startAnimation(mIcon, mOrientation);
        mAnimationTracker.addAnimation(anim, 1);
    }

    private void setLocation() {
        if (!isTexInitialized()) return;
        // Shifts the icon only vertically, by the renderer's offset. The isTexInitialized guard
        // makes this a no-op until textures are loaded, which also covers calls from onRotate.
        mIcon.setPostTranslation(0f, mRenderer.getTsbOffsetIfNotWideScreen(), 0);
    }
}
