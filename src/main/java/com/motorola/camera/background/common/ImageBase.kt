/*
 * Abstract image holder that passes its metadata through a Parcel and its plane buffers through a
 * serialized cache file. writeToParcel writes the fields plus a nanoTime stamp, then serializes
 * bufferMap under cacheDir in a file named from that stamp; the Parcel constructor reads the
 * fields, rebuilds the name, loads the map and deletes the file. The path travels in the Parcel,
 * so the reader must reach the same directory, and each written parcel reads back once.
 */
package com.motorola.camera.background.common

import android.os.Parcel
import android.os.Parcelable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import java.util.LinkedHashMap

abstract class ImageBase : Parcelable {

    /**
     * Keys of bufferMap naming the planes of an image, parcelled by ordinal like the other enums
     * here.
     */
    enum class ImageBufferType() : Parcelable {
        LUMA_Y,
        CHROMA_UV,
        CHROMA_VU,
        JPEG;

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(ordinal)
        }

        companion object CREATOR : Parcelable.Creator<ImageBufferType> {
            private val TAG = ImageBufferType::class.simpleName

            override fun createFromParcel(parcel: Parcel): ImageBufferType {
                return values()[parcel.readInt()]
            }

            override fun newArray(size: Int): Array<ImageBufferType?> {
                return arrayOfNulls(size)
            }
        }
    }

    var imageFormat: IOFormat? = IOFormat.UNDEFINED
    /**
     * Insertion-ordered plane buffers; the cache file, not the Parcel, carries these bytes, and
     * the map is replaced wholesale when a parcel is read.
     */
    var bufferMap: MutableMap<ImageBufferType, ByteArray> = linkedMapOf()
    var name: String? = null
    var width: Int = 0
    var height: Int = 0
    var cacheDir: String? = null

    constructor()

    constructor(imageFormat: IOFormat?, name: String?, width: Int, height: Int, cacheDir: String?) {
        this.imageFormat = imageFormat
        this.name = name
        this.width = width
        this.height = height
        this.cacheDir = cacheDir
    }

    /**
     * Argument order matches writeToParcel; the body runs after the delegated constructor has set
     * cacheDir, which readBufferMap needs for the file name.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable(IOFormat::class.java.classLoader),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString()) {
        bufferMap = readBufferMap(parcel.readLong())
    }

    private fun saveBufferMap(currTimeNs: Long) {
        // With cacheDir "/cache" and stamp 42 the file is "/cache/map-cache-file-42".
        val fn = cacheDir + "/" + CACHE_FILE + "-" + currTimeNs.toString()
        ObjectOutputStream(FileOutputStream(fn)).use { oos ->
            oos.writeObject(bufferMap)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun readBufferMap(currTimeNs: Long): MutableMap<ImageBufferType, ByteArray> {
        val fn = cacheDir + "/" + CACHE_FILE + "-" + currTimeNs.toString()
        var rbuf: MutableMap<ImageBufferType, ByteArray> = LinkedHashMap()
        bufferMapInputStream(FileInputStream(fn)).use { ois ->
            rbuf = ois.readObject() as MutableMap<ImageBufferType, ByteArray>
        }
        // Removing the file after reading means a second unparcel of the same data finds no file,
        // and FileInputStream throws FileNotFoundException.
        File(fn).delete()
        return rbuf
    }

    private fun bufferMapInputStream(input: InputStream): ObjectInputStream {
        // HashMap and Enum are listed because a serialized LinkedHashMap and enum values also name
        // those classes in the stream; any other class makes resolveClass throw
        // InvalidClassException before it is loaded.
        val allowed = setOf(
                java.util.LinkedHashMap::class.java.name,
                java.util.HashMap::class.java.name,
                java.lang.Enum::class.java.name,
                ImageBufferType::class.java.name,
                ByteArray::class.java.name)
        return object : ObjectInputStream(input) {
            override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                if (desc.name !in allowed) {
                    throw InvalidClassException(desc.name, "Unexpected class in buffer map")
                }
                return super.resolveClass(desc)
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(imageFormat, flags)
        dest.writeString(name)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeString(cacheDir)
        // The buffers travel through a cache file named after this timestamp
        val curr = System.nanoTime()
        dest.writeLong(curr)
        saveBufferMap(curr)
    }

    companion object {
        private val TAG = ImageBase::class.simpleName
        /**
         * File name prefix shared by saveBufferMap and readBufferMap, so writer and reader must
         * agree on it.
         */
        private var CACHE_FILE = "map-cache-file"
    }

}
