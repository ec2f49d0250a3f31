/*
 * Runs a binder service that builds camera extension objects for client processes and forwards
 * calls to them, with each transaction decoded by hand in `Stub.onTransact` on the
 * `ExtensionEngine` it is cast to. A client registers first (code 1) with a token binder, which
 * ties a per-process map of extensions to that process's life. Code 3 then creates an `Extension`
 * for a named effect and camera, stores it in that map and returns a 64-bit descriptor. Codes 4 to
 * 10 look that descriptor up and pass support checks, config, initialization, stream setup,
 * request building and result processing to the `Extension`. Code 2, or the client's death, drops
 * the map.
 */
package com.motorola.camera.camerax_extensions

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException
import android.util.Log
import android.util.LongSparseArray
import android.view.Surface

import com.motorola.camera.mcf.McfCustomKeyHelper
import com.motorola.camera.shared.McfUtil
import com.motorola.camera.shared.Util

import java.security.SecureRandom

import org.json.JSONArray

/**
 * Declared calls of the service; the transactions in `Stub` do not route through these methods but
 * cast to `ExtensionEngine` and reach extensions through its descriptor lookup.
 */
interface IExtensionEngine : IInterface {
    fun getExtensions(): MutableList<String>
    fun deinitializeStream(extensionId: Long, appName: String?, streamType: Int): Boolean
    fun configureStream(extensionId: Long, appName: String?, streamType: Int, surface: Surface): Surface?
    fun isSupported(cameraId: String, appName: String?, jsonArray: String?): MutableList<Boolean>
    fun getStreamDetails(extensionId: Long, appName: String, streamType: Int): String
    fun buildRequest(extensionId: Long, appName: String, inputResult: String, streamType: Int): String
    fun processStream(extensionId: Long, appName: String, input: String, streamType: Int): Boolean

    /**
     * Attaching the descriptor lets `queryLocalInterface` hand this object back directly to
     * callers in the same process.
     */
    abstract class Stub : Binder(), IExtensionEngine {
        init {
            this.attachInterface(this, "com.motorola.camera.camerax_extensions.IExtensionEngine")
        }

        override fun asBinder(): IBinder {
            return this
        }

        @Throws(RemoteException::class)
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                1 -> {
                    data.enforceInterface("com.motorola.camera.camerax_extensions.IExtensionEngine")
                    val token: IBinder = data.readStrongBinder()!!
                    val version: String = data.readString()!!
                    // The `Stub` must really be an `ExtensionEngine`; any other subclass fails
                    // here with `ClassCastException`.
                    val thisImp = this as ExtensionEngine
                    val pid: Int = Binder.getCallingPid()
                    // Registration is keyed by calling pid, so a second registration from the same
                    // process keeps the first death recipient and map and only logs; the version
                    // string is read but not used.
                    if (thisImp.clients.get(pid) == null) {
                        // Drop the app's extensions once its process dies
                        val deathRecipient: IBinder.DeathRecipient = object : IBinder.DeathRecipient {
                            override fun binderDied() {
                                thisImp.removeApp(pid)
                            }
                        }
                        // `linkToDeath` throws `RemoteException` if the token's process is already
                        // gone, and then nothing is stored for this pid.
                        token.linkToDeath(deathRecipient, 0)
                        // The pair keeps the death recipient alongside the app's
                        // descriptor-to-`Extension` map that code 3 fills.
                        thisImp.clients.put(pid, Pair(deathRecipient, LongSparseArray()))
                    } else {
                        Log.w(ExtensionEngine.TAG, "App registration already exists $pid")
                    }
                    reply!!.writeNoException()
                    return true
                }
                2 -> {
                    data.enforceInterface("com.motorola.camera.camerax_extensions.IExtensionEngine")
                    // The token is read only to consume it from the parcel; removal is keyed by
                    // the calling pid alone.
                    val token: IBinder = data.readStrongBinder()!!
                    val imp = this as ExtensionEngine
                    val pid: Int = Binder.getCallingPid()
                    if (imp.clients[pid] != null) {
                        imp.removeApp(pid)
                    } else {
                        Log.w(ExtensionEngine.TAG, "App already removed")
                    }
                    reply!!.writeNoException()
                    return true
                }
                3 -> {
                    data.enforceInterface("com.motorola.camera.camerax_extensions.IExtensionEngine")
                    val extension: String = data.readString()!!
                    val cameraId: String = data.readString()!!
                    val imp = this as ExtensionEngine
                    // -1 is the failure value written back on every error path below; code 4
                    // treats it as "no extension".
                    var extensionDescriptor: Long = -1
                    try {
                        // This parse only validates the id; its result is discarded and the id is
                        // parsed again when the descriptor is built.
                        java.lang.Long.parseLong(cameraId)
                    } catch (e: NumberFormatException) {
                        Log.e(ExtensionEngine.TAG, "Unable to get an number from the cameraId: $cameraId")
                        reply!!.writeNoException()
                        reply.writeLong(extensionDescriptor)
                        return true
                    }
                    val rand: SecureRandom = SecureRandom()
                    // `Integer.SIZE / Byte.SIZE` is 32 / 8 = 4 bytes, enough for one random `Int`.
                    val buffer: ByteArray = ByteArray(Integer.SIZE / java.lang.Byte.SIZE)
                    rand.nextBytes(buffer)
                    // Packs the four bytes big-endian; masking with `0xff` stops a negative byte
                    // from sign-extending, e.g. byte 0x80 would otherwise become 0xFFFFFF80. Bytes
                    // 12 34 56 78 give 0x12345678.
                    var randomNum: Int = ((buffer[0].toInt() and 0xff) shl 24
                            ) or ((buffer[1].toInt() and 0xff) shl 16
                            ) or ((buffer[2].toInt() and 0xff) shl 8
                            ) or (buffer[3].toInt() and 0xff)
                    // The extension is stored in the map of the pid that registered through code
                    // 1; a caller that never registered gets -1 further down.
                    val client = Binder.getCallingPid()
                    val extensionType = ExtensionEngine.EXTENSION_MAP[extension]
                    if (extensionType == null) {
                        Log.w(ExtensionEngine.TAG, "Extension $extension not supported")
                    }
                    else
                    {
                        // An extension already registered under this descriptor is returned as is
                        extensionDescriptor = (randomNum.toLong() shl Integer.SIZE) or (java.lang.Long.parseLong(cameraId).toLong() shl 16) or extensionType.toLong()
                        if (imp.getExtension(extensionDescriptor) != null) { }
                        else {
                            if (imp.jsonConfig == null) {
                                Log.e(ExtensionEngine.TAG, "Unable to initialize json config")
                                extensionDescriptor = -1
                            } else {
                                var characteristics: CameraCharacteristics? = null
                                try {
                                    val cameraManager: CameraManager? =
                                        imp.context.getSystemService(Context.CAMERA_SERVICE) as CameraManager?
                                    characteristics = cameraManager?.getCameraCharacteristics(cameraId)
                                } catch (e: CameraAccessException) {
                                    Log.e(ExtensionEngine.TAG, "No access to camera characteristics")
                                }
                                if (characteristics == null) {
                                    Log.e(ExtensionEngine.TAG, "Cannot retrieve camera characteristics")
                                    extensionDescriptor = -1
                                } else {
                                    // With index -1, `parse` returns the whole `imagers` value.
                                    // The position of the sensor's name in that array is the index
                                    // the extension classes receive.
                                    val imagersArray: JSONArray? =
                                        JsonUtils.parse("imagers", imp.jsonConfig, -1) as JSONArray?
                                    val sensorName: String? = characteristics.get(
                                        McfCustomKeyHelper.SENSOR_INFO_NAME_KEY
                                    )
                                    var sensorIndex = -1
                                    if (imagersArray != null && sensorName != null) {
                                        // The first matching name wins. With imagers `["a","b"]`
                                        // and sensor `"b"`, `sensorIndex` is 1; an absent array or
                                        // sensor name leaves it at -1.
                                        for (i in 0 until imagersArray.length()) {
                                            if (sensorName == imagersArray.getString(i)) {
                                                sensorIndex = i
                                                break
                                            }
                                        }
                                    }
                                    if (sensorIndex == -1) {
                                        Log.e(ExtensionEngine.TAG, "Cannot map sensor name to json index")
                                        extensionDescriptor = -1
                                    }
                                    else
                                    {
                                        val appMapOfExtensions =
                                            imp.clients[client]?.second
                                        if (appMapOfExtensions == null) {
                                            Log.e(ExtensionEngine.TAG, "No client reference found, unable to initialize")
                                            extensionDescriptor = -1
                                        }
                                        else
                                        {
                                            // Check the names for the extensions
                                            when (extension) {
                                                "supernight" -> {
                                                    // Fall back to Arcsoft's super portrait when
                                                    // Arcsoft's supernight isn't supported
                                                    var snExtension: Extension
                                                    snExtension = ArcsoftSupernightExtension(
                                                        sensorIndex, imp.jsonConfig, characteristics
                                                    )
                                                    if (!snExtension.isSupported()) {
                                                        snExtension = ArcsoftSuperPortraitExtension(
                                                            sensorIndex, imp.jsonConfig, characteristics
                                                        )
                                                    }
                                                    // The fallback is stored even if it is unsupported
                                                    // too; callers learn that only through code 4.
                                                    appMapOfExtensions.put(extensionDescriptor, snExtension)
                                                }
                                                "beauty" -> {
                                                    val beExtension: Extension =
                                                        FotonationBeautyExtension(
                                                            sensorIndex,
                                                            imp.jsonConfig,
                                                            characteristics,
                                                            McfUtil.getRegion(imp.context),
                                                            Util.stripVariant(
                                                                Util.getDevice()
                                                            )
                                                        )
                                                    appMapOfExtensions.put(extensionDescriptor, beExtension)
                                                }
                                                "hdr" -> {
                                                    // Fall back to the Morpho refiner when Morpho hdr
                                                    // isn't supported
                                                    var hdrExtension: Extension
                                                    hdrExtension = MorphoHdrExtension(
                                                        sensorIndex, imp.jsonConfig, characteristics
                                                    )
                                                    if (!hdrExtension.isSupported()) {
                                                        hdrExtension = MorphoRefinerExtension(
                                                            sensorIndex, imp.jsonConfig, characteristics
                                                        )
                                                    }
                                                    appMapOfExtensions.put(extensionDescriptor, hdrExtension)
                                                }
                                                "bokeh" -> {
                                                    var imageExtension: Extension
                                                    // Morpho bokeh falls back to the Arcsoft bokeh class
                                                    // when Morpho reports no support.
                                                    imageExtension = MorphoBokehExtension(
                                                        sensorIndex, imp.jsonConfig, characteristics, imp.context
                                                    )
                                                    if (!imageExtension.isSupported()) {
                                                        imageExtension = ArcsoftSFBokehExtension(
                                                            sensorIndex, imp.jsonConfig, characteristics
                                                        )
                                                    }
                                                    appMapOfExtensions.put(extensionDescriptor, imageExtension)
                                                }
                                                else -> {
                                                    Log.e(ExtensionEngine.TAG, "Extension $extension not implemented")
                                                    extensionDescriptor = -1
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    reply!!.writeNoException()
                    reply.writeLong(extensionDescriptor)
                    return true
                }
                4 -> {
                    data.enforceInterface("com.motorola.camera.camerax_extensions.IExtensionEngine")
                    val imgExtensionDescriptor: Long = data.readLong()
                    val imp = this as ExtensionEngine
                    var supported = false
                    // A failed creation descriptor skips the lookup and replies 0.
                    if (imgExtensionDescriptor != -1L) {
                        val imgExtension: Extension? = imp.getExtension(imgExtensionDescriptor)
                        if (imgExtension != null)
                            supported = imgExtension.isSupported()
                    }
                    reply!!.writeNoException()
                    reply.writeInt(if (supported) 1 else 0)
                    return true
                }
                5 -> {
                    data.enforceInterface("com.motorola.camera.camerax_extensions.IExtensionEngine")
                    val imgExtensionDescriptor: Long = data.readLong()
                    val imgExtension: Extension? = (this as ExtensionEngine).getExtension(
                        imgExtensionDescriptor
                    )
                    // An unknown descriptor yields a null string in the reply.
                    val configString: String? = imgExtension?.getExtensionConfig()
                    reply!!.writeNoException()
                    reply.writeString(configString)
                    return true
                }
                6 -> {
                    data.enforceInterface("com.motorola.camera.camerax_extensions.IExtensionEngine")
                    val imgExtensionDescriptor: Long = data.readLong()
                    // The same id from the caller is passed to `initialize` here and to
                    // `deinitialize` in code 7.
                    val processId: Int = data.readInt()
                    var initialized = false
                    val imgExtension: Extension? = (this as ExtensionEngine).getExtension(
                        imgExtensionDescriptor
                    )
                    // Both an unknown descriptor and an `initialize` that returns false reply 0
                    // and log the same message.
                    if (imgExtension != null && imgExtension.initialize(processId)) {
                        initialized = true
                    } else
                        Log.e(
                            ExtensionEngine.TAG,
                            "Extension $imgExtensionDescriptor failed to initialize"
                        )
                    reply!!.writeNoException()
                    reply.writeInt(if (initialized) 1 else 0)
                    return true
                }
                7 -> {
                    data.enforceInterface("com.motorola.camera.camerax_extensions.IExtensionEngine")
                    val imgExtensionDescriptor: Long = data.readLong()
                    val processId: Int = data.readInt()
                    val imgExtension: Extension? = (this as ExtensionEngine).getExtension(
                        imgExtensionDescriptor
                    )
                    if (imgExtension != null) {
                        imgExtension.deinitialize(processId)
                    }
                    reply!!.writeNoException()
                    // Always replies 1, even when the descriptor matched no extension.
                    reply.writeInt(1)
                    return true
                }
                8 -> {
                    data.enforceInterface("com.motorola.camera.camerax_extensions.IExtensionEngine")
                    val imgExtensionDescriptor: Long = data.readLong()
                    // A leading non-zero int marks a parcelled `Surface`. Zero means none was
                    // sent, and the call fails with `NullPointerException`.
                    val surface: Surface = if (0 != data.readInt())
                        Surface.CREATOR.createFromParcel(data)
                    else
                        throw NullPointerException("surface")
                    val streamMaxSize: Int = data.readInt()
                    val imp = this as ExtensionEngine
                    val imgExtension: Extension? = imp.getExtension(imgExtensionDescriptor)
                    // A null result, from an unknown descriptor or the extension itself, is sent
                    // as a 0 flag with no surface after it.
                    val outSurface: Surface? = imgExtension?.configureStream(surface, streamMaxSize)
                    reply!!.writeNoException()
                    if (outSurface != null) {
                        reply.writeInt(1)
                        // Flag 1 is `Parcelable.PARCELABLE_WRITE_RETURN_VALUE`, used when
                        // parcelling a return value.
                        outSurface.writeToParcel(reply, 1)
                    } else
                        reply.writeInt(0)
                    return true
                }
                9 -> {
                    data.enforceInterface("com.motorola.camera.camerax_extensions.IExtensionEngine")
                    val imgExtensionDescriptor: Long = data.readLong()
                    val captureConfig: String = data.readString()!!
                    val extensionStrength: Int = data.readInt()
                    val imgExtension: Extension? = (this as ExtensionEngine).getExtension(
                        imgExtensionDescriptor
                    )
                    // An unknown descriptor leaves `request` null, which is written as a null
                    // string.
                    val request: String? = imgExtension?.buildRequest(
                        captureConfig, extensionStrength
                    )
                    reply!!.writeNoException()
                    reply.writeString(request)
                    return true
                }
                10 -> {
                    data.enforceInterface("com.motorola.camera.camerax_extensions.IExtensionEngine")
                    val imgExtensionDescriptor: Long = data.readLong()
                    val captureResult: String = data.readString()!!
                    val id: Int = data.readInt()
                    val imgExtension: Extension? = (this as ExtensionEngine).getExtension(
                        imgExtensionDescriptor
                    )
                    var processed = false
                    if (imgExtension != null)
                        processed = imgExtension.processStream(captureResult, id)
                    reply!!.writeNoException()
                    reply.writeInt(if (processed) 1 else 0)
                    return true
                }
                // Standard binder interface query: it carries no descriptor to enforce and is
                // answered with the descriptor string.
                1598968902 -> {
                    reply!!.writeString("com.motorola.camera.camerax_extensions.IExtensionEngine")
                    return true
                }
            }
            // Any other code gets `Binder`'s default handling.
            return super.onTransact(code, data, reply, flags)
        }
    }
}
