/*
 * Shows a captured photo on the CLI display for a fixed time. The image comes from thumbnail bytes
 * in the arguments if present, otherwise from a content URI read through MediaStore. A delayed
 * task posted on CameraApp then asks the view model to close the content.
 */
package com.motorola.camera.cli.content.presentation

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Display
import android.widget.ImageView

import com.motorola.camera.CameraApp
import com.motorola.camera.R
import com.motorola.camera.cli.content.CliContentViewModel

import java.io.IOException

class CliPhotoPreviewPresentation(
    context: Context,
    display: Display,
    viewModel: CliContentViewModel,
    orientation: Int = 0
) : BaseCliPresentation(
    context = context,
    display = display,
    orientation = orientation,
    viewModel = viewModel
) {
    override fun presentationLayoutRes(): Int {
        return R.layout.cli_photo_preview_presentation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments nothing is shown, but the delayed close below is still scheduled.
        arguments?.let { bundle ->
            bundle.getByteArray("THUMB_DATA")?.let {
                // Decodes the whole array, from offset 0 to its length.
                val bitmap = BitmapFactory.decodeByteArray(it, 0, it.count())
                showImagePreview(bitmap)
            } ?: run {
                // Reached only when THUMB_DATA is absent; if the URI is missing as well, the image
                // view stays empty.
                bundle.getParcelable<Uri>("URI")?.let {
                    try {
                        val bitmap = MediaStore.Images.Media.getBitmap(CameraApp.getInstance().contentResolver, it)
                        showImagePreview(bitmap)
                    } catch (e: IOException) {
                        Log.e(TAG, "Preview image not found: $e")
                    }
                }
            }
        }

        // Close the preview after PREVIEW_TIMEOUT
        CameraApp.getInstance().removeCallbacksAndMessages()
        // 3000 ms after creation, ACTION_CLOSE_CONTENT is dispatched whether or not an image was shown. This
        // is the same action the countdown presentation sends when it finishes.
        CameraApp.getInstance().postDelayed({
            val intent = Intent()
            intent.putExtra(CliContentViewModel.EXTRA_ACTION, CliContentViewModel.ACTION_CLOSE_CONTENT)
            viewModel?.dispatchAction(intent)
        }, PREVIEW_TIMEOUT)
    }

    private fun showImagePreview(bitmap: Bitmap) {
        findViewById<ImageView>(R.id.cliPreviewBmp).setImageBitmap(bitmap)
    }

    companion object {
        private val TAG = CliPhotoPreviewPresentation::class.java.simpleName
        private const val PREVIEW_TIMEOUT = 3000L
    }
}
