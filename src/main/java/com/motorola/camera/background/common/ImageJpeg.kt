/*
 * Caches a JPEG image and its thumbnail as files, so the image object can cross process boundaries
 * as a Parcelable that carries only file references and dimensions. The first constructor
 * serializes each byte array into a file under cacheDir and records the path in an IOFile. The
 * parcel constructor and writeToParcel move those IOFile references and thumbnail sizes in one
 * fixed order. getJpegBlob and getJpegThumbnailBlob read the bytes back through a stream that
 * accepts only byte arrays. Files stay on disk until a caller runs the delete methods, which also
 * null the references.
 */
package com.motorola.camera.background.common

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass

class ImageJpeg : ImageBase {
  /**
   * Android's Parcel framework uses this companion to rebuild an ImageJpeg through the parcel
   * constructor; newArray only returns an array of nulls.
   */
  companion object CREATOR : Parcelable.Creator<com.motorola.camera.background.common.ImageJpeg> {
    override fun createFromParcel(parcel: Parcel):com.motorola.camera.background.common.ImageJpeg
    {
      return com.motorola.camera.background.common.ImageJpeg(parcel)
    }

    override fun newArray(size: Int):Array<com.motorola.camera.background.common.ImageJpeg?>
    {
      return arrayOfNulls<com.motorola.camera.background.common.ImageJpeg>(size)
    }

    private val TAG = ImageJpeg::class.java.simpleName
    /**
     * The prefix is joined with cacheDir and a nanoTime stamp, e.g. cacheDir "/c" and stamp 42
     * give "/c/jpeg-cache-42.jpg".
     */
    private var JPEG_PREFIX = "jpeg-cache"
    private var JPEG_THUMBNAIL_PREFIX = "jpeg-thumbnail-cache"
  }

  // file-based I/O
  var jpeg : IOFile? = null
  var jpegThumbnail : IOFile? = null

  // extra blobs (exif, makernotes, app6)
  var app1Exif : IOFile? = null
  var app1Makernotes : IOFile? = null
  var app6Blob : IOFile? = null

  // thumbnail dimensions
  var thumbWidth: Int = 0
  var thumbHeight: Int = 0

  /**
   * Only the JPEG and thumbnail byte arrays are written to files here; the three APP blobs arrive
   * as IOFile references and are stored as given.
   */
  constructor(width: Int, height: Int,
              jpegBlob: ByteArray,
              thumbWidth: Int, thumbHeight: Int,
              jpegThumbnailBlob: ByteArray,
              app1Exif: IOFile?, app1Makernotes: IOFile?, app6Blob: IOFile?,
              cacheDir: String?) : super(IOFormat.JPEG, "JPEG", width, height, cacheDir) {
    this.app1Exif = app1Exif
    this.app1Makernotes = app1Makernotes
    this.app6Blob = app6Blob
    this.thumbWidth = thumbWidth
    this.thumbHeight = thumbHeight

    // write jpeg blob to files
    val tic = System.nanoTime().toString()
    val jpegPath = cacheDir + "/" + JPEG_PREFIX + "-" + tic + ".jpg"
    Log.d(TAG, "caching JPEG file: " + jpegPath)
    // writeObject wraps the array in Java serialization framing, so despite the .jpg name the file
    // is not a plain JPEG and must be read back with an ObjectInputStream, as getJpegBlob does.
    ObjectOutputStream(FileOutputStream(jpegPath)).use { stream ->
      Log.d(TAG, "writing JPEG, size=" + jpegBlob.size)
      stream.writeObject(jpegBlob)
      stream.flush()
      stream.close()
    }
    this.jpeg = IOFile(IOCompression.NONE, IOEncryption.NONE, jpegPath)

    val thumbnailPath = cacheDir + "/" + JPEG_THUMBNAIL_PREFIX + "-" + tic + ".jpg"
    Log.d(TAG, "caching JPEG thumbnail file: " + thumbnailPath)
    ObjectOutputStream(FileOutputStream(thumbnailPath)).use { stream ->
      Log.d(TAG, "writing JPEG thumbnail, size=" + jpegThumbnailBlob.size)
      stream.writeObject(jpegThumbnailBlob)
    }
    this.jpegThumbnail = IOFile(IOCompression.NONE, IOEncryption.NONE, thumbnailPath)
  }

  /**
   * The fields are read in exactly the order writeToParcel writes them after the base fields:
   * jpeg, thumbWidth, thumbHeight, jpegThumbnail, then the three APP blobs; changing one side
   * requires the same change on the other.
   */
  constructor(parcel: Parcel) : super(parcel)  {
    this.jpeg = parcel.readParcelable(IOFile::class.java.classLoader)
    this.thumbWidth = parcel.readInt()
    this.thumbHeight = parcel.readInt()
    this.jpegThumbnail = parcel.readParcelable(IOFile::class.java.classLoader)
    this.app1Exif = parcel.readParcelable(IOFile::class.java.classLoader)
    this.app1Makernotes = parcel.readParcelable(IOFile::class.java.classLoader)
    this.app6Blob = parcel.readParcelable(IOFile::class.java.classLoader)
  }

  /**
   * A null IOFile written with writeParcelable comes back as null in the parcel constructor, so
   * cleared references survive the round trip.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    super.writeToParcel(parcel, flags)
    parcel.writeParcelable(jpeg, flags)
    parcel.writeInt(thumbWidth)
    parcel.writeInt(thumbHeight)
    parcel.writeParcelable(jpegThumbnail, flags)
    parcel.writeParcelable(app1Exif, flags)
    parcel.writeParcelable(app1Makernotes, flags)
    parcel.writeParcelable(app6Blob, flags)
  }

  override fun describeContents(): Int {
    return 0
  }

  // opens a cached blob file that may only contain a serialized byte array
  private fun openByteArrayStream(path: String): ObjectInputStream {
    // resolveClass runs for each class descriptor in the stream; only the byte-array class name
    // passes, so any other class fails with InvalidClassException before it is resolved.
    return object : ObjectInputStream(FileInputStream(path)) {
      override fun resolveClass(desc: ObjectStreamClass): Class<*> {
        if (desc.name != ByteArray::class.java.name) {
          throw InvalidClassException(desc.name, "unexpected class in cached blob")
        }
        return super.resolveClass(desc)
      }
    }
  }

  /**
   * Returns null only when the jpeg reference is null, e.g. after deleteJpegFile; if the path is
   * set but the file is gone, FileInputStream throws instead.
   */
  fun getJpegBlob(): ByteArray? {
    var jpegBlob : ByteArray? = null
    val jpegPath = this.jpeg?.path
    if (null != jpegPath) {
      Log.d(TAG, "un-caching JPEG file: " + jpegPath)
      openByteArrayStream(jpegPath).use { stream ->
        jpegBlob = stream.readObject() as ByteArray
      }
    }
    return jpegBlob
  }

  /**
   * This works the same way as getJpegBlob, but for the thumbnail file written alongside the JPEG.
   */
  fun getJpegThumbnailBlob(): ByteArray? {
    var jpegThumbnailBlob : ByteArray? = null
    val jpegThumbnailPath = this.jpegThumbnail?.path
    if (null != jpegThumbnailPath) {
      Log.d(TAG, "un-caching JPEG thumbnail file: " + jpegThumbnailPath)
      openByteArrayStream(jpegThumbnailPath).use { stream ->
        jpegThumbnailBlob = stream.readObject() as ByteArray
      }
    }
    return jpegThumbnailBlob
  }

  // callers responsibility to release I/O blobs when done
  fun deleteJpegFile() {
    // The boolean result of delete is ignored, and the reference is cleared either way, so later
    // reads return null.
    if (null != this.jpeg && null != this.jpeg?.path) File(this.jpeg?.path).delete()
    this.jpeg = null
  }
  fun deleteJpegThumbnailFile() {
    if (null != this.jpegThumbnail && null != this.jpegThumbnail?.path) File(this.jpegThumbnail?.path).delete()
    this.jpegThumbnail = null
  }
  fun deleteApp1ExifFile() {
    if (null != this.app1Exif && null != this.app1Exif?.path) File(this.app1Exif?.path).delete()
    this.app1Exif = null
  }
  fun deleteApp1MakernotesFile() {
    if (null != this.app1Makernotes && null != this.app1Makernotes?.path) File(this.app1Makernotes?.path).delete()
    this.app1Makernotes = null
  }
  fun deleteApp6BlobFile() {
    if (null != this.app6Blob && null != this.app6Blob?.path) File(this.app6Blob?.path).delete()
    this.app6Blob = null
  }
  /**
   * Each step clears one reference independently, so the order does not matter and repeated calls
   * do nothing further.
   */
  fun deleteAllFiles() {
    deleteJpegFile()
    deleteJpegThumbnailFile()
    deleteApp1ExifFile()
    deleteApp1MakernotesFile()
    deleteApp6BlobFile()
  }
}
