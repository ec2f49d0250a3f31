/*
 * A GL surface view that draws a second copy of the camera preview, using an EGL context that
 * shares resources with the main preview view's context. The context factory creates that shared
 * context and registers the renderer with DualPreviewManager through a weak reference, then clears
 * it when the context is destroyed. On each frame, under the main view's draw lock, the renderer
 * stores a face offset sample. It then scales the main preview texture to fit this surface and, in
 * crop mode, shifts it toward the averaged face position.
 */
package com.motorola.camera.ui.widgets.gl

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.opengl.GLES10
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.util.Size

import com.motorola.camera.Util
import com.motorola.camera.cli.DualPreviewManager
import com.motorola.camera.settings.SettingsManager

import java.lang.ref.WeakReference

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.opengles.GL10

/**
 * This class shares context with shared context which will provide the main texture to be able to draw textures from shared context ant the main texture.
 */
class SecondarySurfaceView(context: Context, attrs: AttributeSet?) : GLSurfaceView(context, attrs) {
    /**
     * This must be assigned before the EGL context is created, because createContext reads it to
     * register the listener.
     */
    lateinit var secondaryRenderer: SecondaryRenderer
    val mainHandler = Handler(Looper.getMainLooper())

    inner class SecondaryRenderer(val sharedContext: SharedContext) : GLSurfaceView.Renderer, DualPreviewManager.SecondaryListener {

        // Stays zero until onSurfaceChanged stores the surface size.
        var size = Size(0, 0)
        val viewMatrix = FloatArray(16)
        val projectionMatrix = FloatArray(16)

        /**
         * Recent horizontal face offsets, averaged to smooth the crop translation.
         */
        val previewOffsets = FloatArray(6)

        // Next slot in previewOffsets to write, wrapping through 0..5.
        var previewOffsetIndex = 0

        override fun onDrawFrame(gl: GL10?) {
            // Both the offset update and the draw run while holding the main preview view's
            // mDrawLock, so they never overlap another block synchronized on that lock.
            synchronized((sharedContext as PreviewSharedContext).surfaceTextureRenderer.previewSurfaceView.mDrawLock) {
                updatePreviewOffset()
                doDrawFrame()
            }
        }

        fun doDrawFrame() {
            Shader.mLastProgram = -1
            GlToolBox.clearColor(0.0f, 0.0f, 0.0f, 1.0f)
            GlToolBox.clear(GL10.GL_COLOR_BUFFER_BIT)

            // Only a CameraPreview in the CAMERA_PREVIEW slot is drawn; otherwise the frame stays
            // cleared to black.
            val cameraPreview = (sharedContext as PreviewSharedContext).surfaceTextureRenderer.previewSurfaceView.mTextureManager.mComponents[DrawOrder.CAMERA_PREVIEW] as? CameraPreview
            val cameraPrimaryTexture = cameraPreview?.getCameraPreviewTexCopy(null)

            if (cameraPrimaryTexture != null) {
                val controlsMaxWidth = (sharedContext as PreviewSharedContext).surfaceTextureRenderer.previewSurfaceView.mTextureManager.mViewPort[2]
                /**
                 * scale value of the primary preview texture.
                 * In crop mode, fit the surface width.
                 * else, fit the surface height, based on the preview aspect ratio.
                 */
                val scale = if (isCrop()) {
                    // Crop mode matches this surface's width to the main viewport width.
                    size.width / controlsMaxWidth
                } else {
                    val previewSize = SettingsManager.get(SettingsManager.PREVIEW_SIZE).mValue as Size
                    // Example: a 1440x1080 preview with controlsMaxWidth 1080 gives baseWidth 1080
                    // / 0.75 = 1440; a 600-pixel-high surface then yields scale 600 / 1440 ≈ 0.42.
                    val baseWidth = controlsMaxWidth / (previewSize.height.toFloat() / previewSize.width)
                    size.height / baseWidth
                }

                /**
                 * Offset value of the preview texture.
                 * In crop mode, follows the averaged face position, clamped to stay within the preview.
                 */
                val offset = if (isCrop()) {
                    val previewSize = SettingsManager.get(SettingsManager.PREVIEW_SIZE).mValue as Size
                    val halfSecondaryHeight = size.height / 2f

                    val averageFaceOffset = if (previewOffsets.isNotEmpty()) previewOffsets.average().toFloat() else Float.NaN
                    // Example: an average offset of 0.25 with preview height 1080 gives 0.25 * 540
                    // = 135.
                    val desiredTranslation = averageFaceOffset * previewSize.height / 2f

                    // Limits the translation to ±(previewHeight/2 − surfaceHeight/2); for 1080 and
                    // 600 that is ±240, so 135 passes unchanged.
                    Util.clamp(desiredTranslation, -(previewSize.height / 2f - halfSecondaryHeight), previewSize.height / 2f - halfSecondaryHeight)
                } else {
                    0f
                }

                cameraPrimaryTexture.setScale(scale, scale, 1.0f)
                // The offset is applied along Y, after the scale.
                cameraPrimaryTexture.setPostTranslation(0.0f, offset, 0.0f)
                cameraPrimaryTexture.draw(viewMatrix, projectionMatrix)
            }
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            size = Size(width, height)
            // Negated half-width; together with the negated half-height it builds an ortho box
            // centred on the origin in pixel units.
            val viewPortScale: Float = Size(width, height).let { newSize ->
                -newSize.width / 2f
            }
            val scaleH: Float = Size(width, height).let { newSize ->
                -newSize.height / 2f
            }

            GlToolBox.viewport(0, 0, size.width, size.height)
            // For a 1080x600 surface this gives left −540, right 540, bottom 300 and top −300, so
            // Y grows downward.
            Matrix.orthoM(projectionMatrix, 0,
                    viewPortScale,
                    -viewPortScale,
                    -scaleH,
                    scaleH,
                    -1f, 1f)

            // Places the eye at z=1, looking at the origin with +Y up.
            Matrix.setLookAtM(viewMatrix, 0,
                    0.0f, 0.0f, 1.0f,
                    0.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f)
        }

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            // Find the lookup table component and re-bind the GL texture if we lost it.
            val lookupComponent: FiltersLookupTableComponent =
                    (sharedContext as PreviewSharedContext).surfaceTextureRenderer.previewSurfaceView.mTextureManager.mComponents[DrawOrder.FILTERS_LOOKUP] as?
                            FiltersLookupTableComponent ?: return

            // A missing component has already returned; a texture id of −1 is skipped; the bind
            // targets texture unit 6 of this new context.
            if (lookupComponent.mLookupTexture != null &&
                    lookupComponent.mLookupTexture.mTextureId != -1) {
                GlToolBox.activeTexture(GLES10.GL_TEXTURE6)
                GlToolBox.bindTexture(GLES10.GL_TEXTURE_2D, lookupComponent.mLookupTexture.mTextureId)
            }
        }

        /**
         * Called when the main preview draws a frame; requests a render of this view on the main thread.
         */
        override fun requestRender() {
            // The label is needed because a bare requestRender() here would call this override
            // again instead of the view's method.
            mainHandler.post { this@SecondarySurfaceView.requestRender() }
        }

        fun isCrop(): Boolean {
            val previewSizeSetting = SettingsManager.get(SettingsManager.DUAL_SCREEN_PREVIEW_MODE)
            // Value 2 selects crop mode; null or any other value means fit-height mode.
            val previewSizeValueIndex = previewSizeSetting.mValue as Int?

            return previewSizeValueIndex != null && previewSizeValueIndex == 2
        }

        /**
         * Stores the current horizontal face offset, scaled by the zoom, in the next slot of [previewOffsets].
         * Stores 0 when no face is tracked.
         */
        fun updatePreviewOffset() {
            DualPreviewManager.faceBounds?.let { centerFaceBounds ->
                val originalSize = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                val zoomValue = SettingsManager.get(SettingsManager.ZOOM).mValue as Float
                // A zero or negative zoom is treated as 1 so it is never divided by.
                val offsetValue = (if (zoomValue > 0) 1f / zoomValue else 1f)
                // Maps the face centre X from the sensor active array into −1..1, then scales it
                // by 1/zoom; for example, width 4000, centerX 3000 and zoom 2 give (1.5 − 1) / 2 =
                // 0.25.
                previewOffsets[previewOffsetIndex] = offsetValue * (centerFaceBounds.centerX() * 2f / originalSize.width() - 1)
            } ?: kotlin.run {
                previewOffsets[previewOffsetIndex] = 0f
            }

            // Six-slot ring buffer: index 5 wraps to 0, so the average in doDrawFrame covers the
            // last six samples.
            previewOffsetIndex = (previewOffsetIndex + 1) % previewOffsets.size
        }
    }

    /**
     * Creates this view's EGL context from the main preview view's mEglContext, so this view can
     * draw textures owned by the main preview.
     */
    inner class SecondaryContextFactory(val sharedContext: SharedContext) : GLSurfaceView.EGLContextFactory {

        override fun createContext(egl: EGL10, display: EGLDisplay, config: EGLConfig): EGLContext? {

            /**
             * The call below will make both context sharing the resources.
             */
            return EglToolBox.createContext(egl, display, config, (sharedContext as PreviewSharedContext).surfaceTextureRenderer.previewSurfaceView.mEglContext, GlToolBox.sVersion).also {
                // Registration takes the DualPreviewManager lock, as destroyContext does, and the
                // weak reference does not keep the renderer alive.
                synchronized(DualPreviewManager) {
                    DualPreviewManager.secondaryListenerWeakReference = WeakReference(secondaryRenderer)
                }
            }
        }

        override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext) {
            // The listener is cleared before the context is destroyed, so DualPreviewManager stops
            // reaching a renderer whose context is going away.
            synchronized(DualPreviewManager) {
                DualPreviewManager.secondaryListenerWeakReference = null
            }
            if (!EglToolBox.destroyContext(egl, display, context)) {
                Log.w("SecondarySurfaceView", "Failed to destroy OpenGL ES context")
            }
        }
    }
}
