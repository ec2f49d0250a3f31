package com.motorola.camera.storage

/**
 * Supported media types, each with its file extension and MIME type.
 */
enum class MediaType (val extension: String,
                      val mimeType: String) {

    /**
     * Extensions include the leading dot, so they append directly to a base name.
     */
    IMAGE_JPG(".jpg", "image/jpeg"),
    VIDEO_MP4(".mp4", "video/mp4"),
    IMAGE_DNG(".dng", "image/x-adobe-dng"),
    IMAGE_GIF(".gif", "image/gif");

    companion object {
    }
}
