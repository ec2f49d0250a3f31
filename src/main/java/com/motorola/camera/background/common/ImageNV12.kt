/*
 * Caches an NV12 frame as one raw file holding the luma bytes followed by the chroma bytes, and
 * passes it between processes as a Parcelable that carries the file reference and the two strides.
 * The constructor builds and writes the file. The parcel constructor and writeToParcel move the
 * reference and strides in a fixed order. getNV12Blob returns the whole byte array, and the delete
 * methods remove the file and clear the reference.
 */
package com.motorola.camera.background.common

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import java.io.File

class ImageNV12 : ImageBase {
  companion object CREATOR : Parcelable.Creator<com.motorola.camera.background.common.ImageNV12> {
    override fun createFromParcel(parcel: Parcel):com.motorola.camera.background.common.ImageNV12
    {
      return com.motorola.camera.background.common.ImageNV12(parcel)
    }

    override fun newArray(size: Int):Array<com.motorola.camera.background.common.ImageNV12?>
    {
      return arrayOfNulls<com.motorola.camera.background.common.ImageNV12>(size)
    }

    private val TAG = ImageNV12::class.java.simpleName
    private var NV12_PREFIX = "nv12-cache"
  }

  // file-based I/O
  var nv12 : IOFile? = null

  // luma/chroma strides
  var lStride: Int = 0
  var cStride: Int = 0

  /**
   * The strides are only recorded; the arrays are written unchanged, so any row padding they
   * contain stays in the file.
   */
  constructor(width: Int, height: Int,
              lStride: Int, lumaY: ByteArray,
              cStride: Int, chromaUV: ByteArray,
              cacheDir: String) : super(IOFormat.NV12, "NV12", width, height, cacheDir) {
    this.lStride = lStride
    this.cStride = cStride

    // write NV12 blob to file
    val tic = System.nanoTime().toString()
    val nv12Path = cacheDir + "/" + NV12_PREFIX + "-" + tic + ".nv12"
    Log.d(TAG, "caching NV12 file: " + nv12Path)
    // copyOf grows lumaY with zeros to the combined length, and arraycopy fills the tail with
    // chroma; e.g. 2073600 luma bytes and 1036800 chroma bytes give 3110400 bytes, with chroma
    // starting at offset 2073600.
    val nv12Blob = lumaY.copyOf(lumaY.size + chromaUV.size)
    System.arraycopy(chromaUV, 0, nv12Blob, lumaY.size, chromaUV.size)
    Log.d(TAG, "writing NV12 luma size=" + lumaY.size + ", chroma=" + chromaUV.size + ", total=" + nv12Blob.size)
    // The bytes are written raw with no serialization header, which is why getNV12Blob can read
    // them with readBytes.
    File(nv12Path).writeBytes(nv12Blob)
    this.nv12 = IOFile(IOCompression.NONE, IOEncryption.NONE, nv12Path)
  }

  /**
   * The read order is nv12, lStride, cStride after the base fields, matching writeToParcel.
   */
  constructor(parcel: Parcel) : super(parcel)  {
    this.nv12 = parcel.readParcelable(IOFile::class.java.classLoader)
    this.lStride = parcel.readInt()
    this.cStride = parcel.readInt()
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    super.writeToParcel(parcel, flags)
    parcel.writeParcelable(nv12, flags)
    parcel.writeInt(lStride)
    parcel.writeInt(cStride)
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * The luma length is not stored, so the returned array alone does not mark where chroma begins;
   * the method returns null once the reference is cleared.
   */
  fun getNV12Blob(): ByteArray? {
    var nv12Blob : ByteArray? = null
    val nv12Path = this.nv12?.path
    if (null != nv12Path) {
      Log.d(TAG, "un-caching NV12 file: " + nv12Path)
      nv12Blob = File(nv12Path).readBytes()
      Log.d(TAG, "un-cached NV12 file: size=" + nv12Blob.size)
    }
    return nv12Blob
  }

  // callers responsibility to release I/O blobs when done
  fun deleteNV12File() {
    if (null != this.nv12 && null != this.nv12?.path) File(this.nv12?.path).delete()
    this.nv12 = null
  }
  fun deleteAllFiles() {
    deleteNV12File()
  }
}
