/*
 * Shows a "hold still" text and, on the CLI display, a processing ring while a capture runs,
 * driven by camera state-machine events. stateChanged is the entry point. Entering a capture state
 * calls enableHoldStill when shouldShowHoldStill agrees, and entering idle hides both textures and
 * cancels the ring animations. The mode-creation, mode-change and closing states add or remove
 * envListener on the ENV_INFO sub state machine through mHandler. That listener compares each lux
 * reading with a mode-dependent threshold and stores the result in MCF_SN_STATUS, which
 * shouldShowHoldStill reads on the next capture. Textures stay null until loadTextures runs, and
 * the component's own monitor serialises the synchronized members and the listener.
 */
package com.motorola.camera.ui.widgets.components

import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.text.Layout
import android.util.ArraySet

import com.motorola.camera.AppFeatures
import com.motorola.camera.CameraApp
import com.motorola.camera.EventListener
import com.motorola.camera.PreviewSize
import com.motorola.camera.fsm.ChangeEvent
import com.motorola.camera.fsm.camera.Constants.UseCase
import com.motorola.camera.fsm.camera.FsmContext
import com.motorola.camera.fsm.camera.StateKey
import com.motorola.camera.fsm.camera.states.CameraModeSwitch
import com.motorola.camera.fsm.camera.states.SingleShotStates
import com.motorola.camera.fsm.camera.states.StateHelper
import com.motorola.camera.fsm.camera.subfsms.EnvInfoStateMachine
import com.motorola.camera.settings.CustomKeyHelper
import com.motorola.camera.settings.SettingsHelper
import com.motorola.camera.settings.SettingsManager
import com.motorola.camera.ui.LayoutManager
import com.motorola.camera.ui.widgets.gl.AnimationTracker
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView
import com.motorola.camera.ui.widgets.gl.RenderComponent
import com.motorola.camera.ui.widgets.gl.SettingTopBar
import com.motorola.camera.ui.widgets.gl.Vector3F
import com.motorola.camera.ui.widgets.gl.iGlComponent
import com.motorola.camera.ui.widgets.gl.iRenderer
import com.motorola.camera.ui.widgets.gl.iTextureManager
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture
import com.motorola.camera.ui.widgets.gl.textures.ProcessingRingTexture
import com.motorola.camera.ui.widgets.gl.textures.TextTexture
import com.motorola.camera.ui.widgets.gl.textures.Texture
import com.motorola.camera2.R

import java.util.Collections

import kotlin.math.max
import kotlin.math.min

class HoldStillComponent(
    textureManager: iTextureManager,
    renderer: iRenderer
) : iGlComponent(textureManager, renderer) {

    companion object {
        private val TAG = HoldStillComponent::class.java.simpleName

        /**
         * Keys for the ring's two animations in animationTracker, so each can be checked with
         * hasAnimation and cancelled on its own.
         */
        private const val PROCESSING_RING_ALPHA_ANIM_ID = 1
        private const val PROCESSING_RING_ROTATE_ANIM_ID = 2

        /**
         * Resolved once, when the companion is first initialised, so CameraApp.sInstance must
         * already be set by then; used as the ring color.
         */
        private val PRIMARY_COLOR = CameraApp.sInstance.getColor(R.color.app_theme)
    }

    /**
     * Both textures are null until loadTextures runs; every use goes through ?. so calls made
     * earlier do nothing.
     */
    private var holdStillText: TextTexture? = null
    private var processRing: ProcessingRingTexture? = null

    private val animationTracker = AnimationTracker()
    /**
     * Created on first use inside processingRunnable and passed to the ring's progress animation.
     */
    private val continuousComponent by lazy { RenderComponent() }

    /**
     * Posted to the GL thread by enableHoldStill; it adds the alpha and rotate animations under
     * their IDs and does nothing if the ring is not loaded.
     */
    private val processingRunnable = Runnable {
        processRing?.apply {
            animationTracker.addAnimation(getProgressAnimation( continuousComponent), PROCESSING_RING_ALPHA_ANIM_ID)
            animationTracker.addAnimation(getRotateProgressAnimation(), PROCESSING_RING_ROTATE_ANIM_ID)
        }
    }
    /**
     * Receives ENV_INFO bundles; bundles without the lux key are ignored.
     */
    private val envListener =
        EnvInfoStateMachine.EnvInfoListener { bundle ->
            if (bundle.containsKey(CustomKeyHelper.LUX_STANDARD_KEY.getName())) {
                val info = bundle.getFloat(CustomKeyHelper.LUX_STANDARD_KEY.getName())
                // First match wins. In super night or super portrait mode the threshold is the
                // feature value (default 60). Otherwise it is -1 when HDR is 0 for the active
                // camera, so any lux of 0 or more reads as not visible. Otherwise the
                // MCF_SN_TRIGGER setting is used. Example: lux 45 against threshold 60 gives
                // visible = true.
                val luxLevel = when {
                    SettingsHelper.isSuperNightMode() -> CameraApp.sInstance.mAppFeatures.getValue(
                        AppFeatures.Feature.SUPER_NIGHT,
                        60
                    )
                    SettingsHelper.isSuperPortraitMode() -> CameraApp.sInstance.mAppFeatures.getValue(
                        AppFeatures.Feature.SUPER_PORTRAIT,
                        60
                    )
                    (if (SettingsHelper.isCurrentBackCamera())
                        SettingsManager.get(SettingsManager.HDR).mValue as Int == 0
                    else SettingsManager.isCurrentFrontCamera() &&
                        SettingsManager.get(SettingsManager.HDR_FRONT).mValue as Int == 0) -> -1
                    else -> SettingsManager.get(SettingsManager.MCF_SN_TRIGGER).mValue as Int
                }

                // Locks the component so this read-compare-write does not interleave with the
                // synchronized members of this class.
                synchronized(this@HoldStillComponent) {
                    val visible = (info <= luxLevel)
                    // Writes only on a change; the nullable cast lets an unset status count as
                    // different, so it gets written.
                    if ((SettingsManager.get(SettingsManager.MCF_SN_STATUS).mValue as Boolean?) != visible) {
                        SettingsManager.set(SettingsManager.MCF_SN_STATUS, visible)
                    }
                }
            }
        }

    /**
     * Adds or removes envListener depending on whether the mode tracks the lux trigger; does
     * nothing when super night is unsupported.
     */
    private fun updateRegisterEnvListener(mode: Int, fsmContext: FsmContext) {
        if (SettingsHelper.isSuperNightSupported()) {
            fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.ENV_INFO).let { fsm ->
                if (isNightVisionSupportedInMode(mode)) {
                    fsm.addStateListener(envListener)
                } else {
                    fsm.removeStateListener(envListener)
                }
            }
        }
    }

    /**
     * Shows the hold still text and, on the CLI display,
     * the processing ring.
     */
    fun enableHoldStill() {
        synchronized(this) {
            holdStillText?.apply {
                // Rotation and position are recomputed on every call so the text follows the
                // current mOrientation.
                setPostRotation(mOrientation, 0f, 0f, 1f)
                setTranslation(Texture.Translations.POST_TRANSLATE, getTextPosition())

                // Show hold still message
                setVisibility(true)
            }
            processRing?.apply {
                // The ring is used only on the CLI display; elsewhere it stays hidden.
                if ((mRenderer as EventListener).isCliDisplay) {
                    setVisibility(true)

                    // Position the ring for the CLI display using the surface density.
                    setDefaultPosition((mRenderer as PreviewSurfaceView.SurfaceTextureRenderer).surfaceDensity)

                    // Animations are added on the GL thread; the guard stops a second alpha
                    // animation from being queued while one is tracked.
                    if (!animationTracker.hasAnimation(PROCESSING_RING_ALPHA_ANIM_ID)) {
                        (mRenderer as PreviewSurfaceView.SurfaceTextureRenderer).runOnGlThread(processingRunnable)
                    }

                    // A running rotate animation is cancelled only when no alpha animation is
                    // tracked, since the posted runnable then adds a fresh one.
                    animationTracker.apply {
                        if (hasAnimation(PROCESSING_RING_ROTATE_ANIM_ID) &&
                            !hasAnimation(PROCESSING_RING_ALPHA_ANIM_ID)) {
                            cancelAnimation(PROCESSING_RING_ROTATE_ANIM_ID)
                        }
                    }
                }
            }
        }
    }

    /**
     * ArraySet drops duplicate keys across the groups, and the result is returned read-only.
     */
    override fun getStatesToListenFor(): Collection<StateKey> {
        val stateKeys = ArraySet<StateKey>()
        stateKeys.addAll(StateHelper.STATE_KEYS_APP_CLOSING)
        stateKeys.addAll(StateHelper.STATE_KEYS_IDLE)
        stateKeys.addAll(listOf(
                CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY,
                CameraModeSwitch.MODE_CHANGE_KEY,
                SingleShotStates.SS_MCF_CAPTURE_KEY,
                SingleShotStates.SS_CAPTURE_KEY
                ))
        return Collections.unmodifiableCollection(stateKeys)
    }

    override fun getTag(): String {
        return TAG
    }

    /**
     * Retrieves the dynamic hold still text position
     *
     * @return the post translation for the hold still text
     */
    private fun getTextPosition(): Vector3F {
        // Before textures are loaded the text gets no offset.
        if (!isTexInitialized()) return Vector3F(0f, 0f, 0f)

        val density = (mRenderer as PreviewSurfaceView.SurfaceTextureRenderer).surfaceDensity
        val yOffset = (mRenderer as PreviewSurfaceView.SurfaceTextureRenderer).yOffsetIfNotWideScreen
        // Example: density 3 gives 64 × 3 = 192 px off the CLI display; on the CLI display with a
        // 120 px nav bar it gives 60 × 3 + 120 = 300 px.
        val baseBottomPadding =
                if ((mRenderer as EventListener).isCliDisplay) {
                    60f * density + CameraApp.sInstance.cliNavBarHeight.toInt()
                }else
                    64f * density

        val bottomExtraMargin = PointF().y / 2
        val baseBottomMargin = baseBottomPadding + bottomExtraMargin
        // topMargin is the bottom edge of the settings top bar and caps how high the text may sit
        // in portrait.
        val topMargin = SettingTopBar.getBottomYPosition(mRenderer, mViewSize)


        val divLine = ModesSliderTexture.getTopYPosition(density, mViewSize.height.toFloat(),
                (mRenderer as EventListener).isCliDisplay)
        val previewRect = CameraApp.sInstance.mPreviewRect
        val pRect = Rect(previewRect)

        val postTranslation = Vector3F(0f, yOffset, 0f)

        // Only 0, 90, 180 and 270 move the text; any other value leaves x at 0 and y at yOffset.
        // In the 90 and 270 cases only x changes, so y keeps yOffset.
        when (mOrientation) {
            0 -> {
                // Off the CLI display, example: height 2000, pRect.top 100, topMargin 850 and
                // baseBottomMargin 192 give min(850, 900) − 192 = 658.
                postTranslation.y = if ((mRenderer as EventListener).isCliDisplay)
                    -mViewSize.height / 2f + baseBottomMargin
                else
                    min(topMargin, mViewSize.height / 2f - pRect.top) - baseBottomMargin
            }
            90 -> {
                // The CLI display uses the opposite side from the regular display in each
                // landscape orientation.
                postTranslation.x = if ((mRenderer as EventListener).isCliDisplay)
                    mViewSize.width / 2f - baseBottomMargin
                else
                    -mViewSize.width / 2f + baseBottomMargin
            }
            180 -> {
                postTranslation.y =
                    if ((mRenderer as EventListener).isCliDisplay)
                        mViewSize.height / 2f - baseBottomMargin
                    else (max(divLine, mViewSize.height / 2f - pRect.bottom) + baseBottomMargin)
            }
            270 -> {
                postTranslation.x =
                    if ((mRenderer as EventListener).isCliDisplay)
                        -mViewSize.width / 2f + baseBottomMargin
                    else
                        mViewSize.width / 2f - baseBottomMargin
            }
        }
        return postTranslation
    }

    override fun loadTextures(): Boolean {
        // Both textures are created hidden; they become visible only through enableHoldStill.
        synchronized(this) {
            val surfaceDensity = (mRenderer as PreviewSurfaceView.SurfaceTextureRenderer).surfaceDensity
            holdStillText = TextTexture(
                    mRenderer,
                    CameraApp.sInstance.getString(R.string.dialog_hold_still),
                    14f,
                    Color.WHITE,
                    0).also {
                it.loadTexture()
                it.setOutline(surfaceDensity, LayoutManager.OUTLINE_COLOR)
                it.setTypeface(TextTexture.SANS_SERIF)
                it.setTextAlign(Layout.Alignment.ALIGN_CENTER)
                // Wraps text to the view width minus 32 density units, e.g. 1080 − 3 × 32 = 984
                // px.
                it.setWordWrapWidth((mViewSize.width - surfaceDensity * 32f).toInt())
                it.setVisibility(false)
            }

            processRing = ProcessingRingTexture(
                    mRenderer,
                    PRIMARY_COLOR,
                    0).also {
                it.loadTexture()
                it.setVisibility(false)
            }

            // Always reports success.
            return true
        }
    }

    /**
     * Draws both textures with the HUD projection, skipping hidden ones.
     */
    @Synchronized
    override fun onDraw(viewMatrix: FloatArray, cameraProjection: FloatArray, hudProjection: FloatArray) {
        holdStillText?.apply {
            if (mVisible) {
                this.onDraw(viewMatrix, hudProjection)
            }
        }
        processRing?.apply {
            if (mVisible) {
                this.onDraw(viewMatrix, hudProjection)
            }
        }
    }

    /**
     * Steps the ring animations, then prepares the text. Returns true while either texture is
     * visible, and false when both are hidden or not loaded.
     */
    override fun onPreDraw(viewMatrix: FloatArray?, cameraProjection: FloatArray?, hudProjection: FloatArray): Boolean {
        animationTracker.animationUpdate(viewMatrix)
        holdStillText?.onPreDraw(viewMatrix, hudProjection)
        return (holdStillText?.isVisible() ?: false || processRing?.isVisible() ?: false)
    }

    override fun onRotate(rotation: Int) {
        // Stored first because getTextPosition reads mOrientation; the ring is not rotated here.
        mOrientation = rotation

        holdStillText?.apply {
            setPostRotation(rotation, 0f, 0f, 1f)
            setTranslation(Texture.Translations.POST_TRANSLATE, getTextPosition())
        }
    }

    @Synchronized
    override fun onSurfaceChanged(viewSize: PreviewSize?, previewSize: PreviewSize?) {
        holdStillText?.apply {
            setTranslation(Texture.Translations.POST_TRANSLATE, getTextPosition())
        }
    }

    /**
     * True in depth or segmentation mode without streaming support. Also true when super night is
     * supported, the stored lux status is true and the current mode tracks the trigger.
     */
    private fun shouldShowHoldStill(isCliDisplay: Boolean): Boolean {
        return if ((SettingsHelper.isDepthMode() || SettingsHelper.isSegmentationMode()) &&
            !SettingsHelper.isStreamingSupportedByCurrentMode(isCliDisplay)) {
            true
        } else if (SettingsHelper.isSuperNightSupported() &&
            SettingsManager.get(SettingsManager.MCF_SN_STATUS).mValue as Boolean &&
            isNightVisionSupportedInMode(SettingsHelper.getCurrentMode())) {
            true
        } else false
    }

    /**
     * Branches are checked in order and only the first match runs.
     */
    @Synchronized
    override fun stateChanged(event: ChangeEvent<StateKey, FsmContext>) {
        if (event.isEntering(StateHelper.STATE_KEYS_IDLE)) {
            // Idle hides both textures and drops any ring animations so the next capture starts
            // from scratch.
            holdStillText?.apply {
                setVisibility(false)
            }
            processRing?.apply {
                setVisibility(false)

                if (animationTracker.hasAnimation(PROCESSING_RING_ALPHA_ANIM_ID)) {
                    animationTracker.cancelAnimation(PROCESSING_RING_ALPHA_ANIM_ID)
                }

                if (animationTracker.hasAnimation(PROCESSING_RING_ROTATE_ANIM_ID)) {
                    animationTracker.cancelAnimation(PROCESSING_RING_ROTATE_ANIM_ID)
                }
            }
        }
        else if (event.isEntering(SingleShotStates.SS_CAPTURE_KEY) || event.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
            // Visibility is decided at capture entry, using the lux status stored by envListener.
            if (shouldShowHoldStill(event.mFsmContext.isCliDisplay)) {
                enableHoldStill()
            }
        }
        else if (event.isEntering(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY) &&
            CameraModeSwitch.isUseCase(event.mFsmContext, UseCase.CAMERA_INIT)) {
            // Listener changes run later through mHandler, outside this method's lock.
            mHandler.post {
                updateRegisterEnvListener(SettingsHelper.getCurrentMode(), event.mFsmContext)
            }
        }
        else if (event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY) &&
            CameraModeSwitch.isUseCaseAny(event.mFsmContext, UseCase.MODE_SWITCH,
                UseCase.CAMERA_SWITCH)) {
            event.mFsmContext.also {fsmContext ->
                mHandler.post {
                    // Uses the mode stored in the MODE bundle instead of
                    // SettingsHelper.getCurrentMode().
                    updateRegisterEnvListener(
                        fsmContext.getBundle(FsmContext.BundleType.MODE)
                            .getInt("MODE"),
                        fsmContext
                    )
                }
            }
        } else if (event.isEntering(StateHelper.STATE_KEYS_APP_CLOSING)) {
            // Removes the listener on app closing so the ENV_INFO machine stops calling into this
            // component.
            mHandler.post {
                event.mFsmContext.getSubStateMachine(FsmContext.SubStateMachineType.ENV_INFO)
                    .removeStateListener(envListener)
            }
        }
    }


    @Synchronized
    override fun unloadTextures() {
        // Releases the GL resources but keeps the field references.
        holdStillText?.apply { unloadTexture() }
        processRing?.apply { unloadTexture() }
    }

    // Modes in which the super night lux trigger is tracked
    private fun isNightVisionSupportedInMode(mode: Int): Boolean {
        return mode == 0 || mode == 24 || mode == 31 ||
                mode == 32
    }
}
