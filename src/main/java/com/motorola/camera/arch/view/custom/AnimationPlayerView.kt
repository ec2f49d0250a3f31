/*
 * Plays a looping video from a raw resource onto this TextureView's surface. The XML constructor
 * reads a resource id from styled attributes and turns it into a resource URI. init(done) installs
 * a listener that calls done once the surface texture exists, and stops playback when the texture
 * is destroyed. Call play only after done fires, because play starts nothing without a surface
 * texture.
 */
package com.motorola.camera.arch.view.custom

import android.content.ContentResolver
import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.annotation.RawRes
import com.motorola.camera.R
import kotlin.jvm.JvmOverloads

class AnimationPlayerView : TextureView {

    companion object {
        private const val TAG = "AnimationPlayerView"
    }

    /**
     * Holds the last valid resource URI; buildUri leaves it unchanged for -1, so play() with no
     * argument replays the previous animation.
     */
    private var uri: Uri? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Wraps the TextureView's SurfaceTexture; stop releases it together with the player.
     */
    private var playerSurface: Surface? = null

    /**
     * This constructor skips the attribute lookup, so uri stays null until play gets a valid id.
     */
    constructor(context: Context) : super(context)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs, defStyleAttr)
    }

    private fun init(context: Context, attrs: AttributeSet, defStyleAttr: Int) {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.AnimationPlayerView, defStyleAttr, 0
        )

        try {
            // First attribute of the AnimationPlayerView styleable: the animation resource
            val animId = typedArray.getResourceId(0, -1)
            buildUri(animId)
        } catch (e: Exception) {

            Log.e(TAG, "Error: Failed to load Animation", e)
        } finally {
            // Runs in finally so the TypedArray is recycled even when reading the attribute
            // throws.
            typedArray.recycle()
        }
    }

    fun init(done: () -> Unit) {
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture?,
                width: Int,
                height: Int
            ) {
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
            }

            // Returning true tells TextureView to release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                stop()
                return true
            }

            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture?,
                width: Int,
                height: Int
            ) {
                done.invoke()
            }
        }
    }

    private fun play(surface: Surface) {
        uri?.let {
            // MediaPlayer.create returns null if the resource can't be prepared; the apply block
            // is then skipped and nothing plays.
            mediaPlayer = MediaPlayer.create(context, it)
            mediaPlayer?.apply {
                setSurface(surface)
                isLooping = true
                start()
            }
        }
    }

    fun play(@RawRes animRes: Int = -1) {
        // Releases any earlier player and surface first, so each call replaces rather than stacks
        // playback.
        stop()
        buildUri(animRes)
        surfaceTexture?.let {
            play(Surface(it).also { s -> playerSurface = s })
        }
    }

    fun stop() {
        mediaPlayer?.apply {
            stop()
            release()
        }
        mediaPlayer = null
        playerSurface?.release()
        playerSurface = null
    }

    private fun buildUri(@RawRes animId: Int) {
        if (animId != -1) {
            uri = Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.packageName)
                .appendPath(animId.toString())
                .build()
        }
    }
}
