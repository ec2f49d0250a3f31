/*
 * Runs a bound background service that receives image save jobs from clients over a Messenger and
 * reports back for each task. Each incoming job is acknowledged first. It is then saved directly
 * from its stored capture record, rebuilt from processed MCF files before saving, or cancelled.
 * The message handler and the save listener share two maps keyed by TaskId: one holds the client's
 * reply Messenger, the other how many saves are still pending. Both entries must be in place
 * before saving starts, because the listener looks them up to send the final completion or failure
 * reply and then removes them.
 */
package com.motorola.camera.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log

import com.motorola.camera.BurstShotFileUtils
import com.motorola.camera.CameraData
import com.motorola.camera.background.common.TaskId
import com.motorola.camera.background.provider.BgJobContext
import com.motorola.camera.background.provider.filedatacontract.FileDataContract
import com.motorola.camera.capturedmediadata.CapturedImageMediaData
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord
import com.motorola.camera.mcf.Mcf
import com.motorola.camera.mcf.McfAuxiliaryData
import com.motorola.camera.mcf.McfDepthRender
import com.motorola.camera.photometadata.PhotoMetadata
import com.motorola.camera.saving.SaveImageService
import com.motorola.camera.saving.SaveListener
import com.motorola.camera.utility.FileUtility
import com.motorola.camera.utility.GsonUtility

import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.ArrayList

import org.json.JSONException

class BgJobService : Service() {
    companion object {
        val TAG = BgJobService::class.java.simpleName!!
    }

    /**
     * Reply messenger per task. Entries are added when a job arrives and are removed once the
     * task's final reply is sent.
     */
    private val responseMap: MutableMap<TaskId, Messenger> = mutableMapOf()
    /**
     * Number of saves still outstanding for each task. It is set before SaveImageService.saveImage
     * is called: to the number of MCF jobs, or to one for a direct save. onSaveComplete counts it
     * down and sends the final reply at zero.
     */
    private val subTaskCount: MutableMap<TaskId, Int> = mutableMapOf()

    // Handler that receives save job messages from clients
    internal class MessageHandler(bgService: BgJobService) : Handler() {
        // Held weakly so that a pending message or the binder does not keep the service reachable.
        // Once the service is collected, bgInstance is null and a type 3 message is dropped with
        // no reply.
        private val bgJobService: WeakReference<BgJobService> = WeakReference(bgService)

        private val bgInstance get() = bgJobService.get()

        override fun handleMessage(msg: Message) {
            try {
                when (msg.what) {
                    // new save job
                    3 -> {
                        // The bundle needs TaskId's class loader before getParcelable; otherwise
                        // unparcelling this custom Parcelable sent from another process may not
                        // find its class.
                        val taskInCache = bgInstance?.let {
                            msg.data.apply {
                                classLoader = TaskId::class.java.classLoader
                            }.getParcelable<TaskId>("task_id")
                        }
                        if (taskInCache != null) {
                            bgInstance?.let { bgInstance ->
                                bgInstance.responseMap[taskInCache] = msg.replyTo
                                // CameraData and the save pipeline carry the task as TASK_ID.
                                msg.data.putParcelable(CameraData.TASK_ID, taskInCache)
                                // The acknowledgement (code 7) is sent before any save work, so
                                // the client learns the job was accepted even if saving later
                                // fails.
                                bgInstance.acknowledgeJob(msg, taskInCache)
                                bgInstance.handleSaveJob(msg)
                            }
                        }
                    }
                    4 -> {
                        // unused yet
                    }

                    else -> {
                        // Unknown message codes go to the base Handler.
                        super.handleMessage(msg)
                    }
                }
            } catch (e: Exception) {
                // Any exception that escapes handleSaveJob lands here. That includes the
                // IllegalArgumentException from isValidData and the null-pointer and JSON errors
                // raised during MCF processing. A failure is then reported through a CameraData
                // built from the message bundle.
                Log.e(TAG, "Exception while handling : ${msg.what}", e)
                bgInstance?.let {
                    it.notifyJobFailure(CameraData(null, null, 0, msg.data, 1))
                }
            }
        }
    }

    /** Notifies client of the job acknowledged */
    fun acknowledgeJob(msg: Message, taskId: TaskId) {
        // Without a replyTo there is nowhere to send the acknowledgement, so it is skipped.
        if (msg.replyTo != null) {
            val bundle =
                Bundle()
            bundle.putParcelable("task_id", taskId)
            try {
                // A RemoteException here is only logged; the handler still goes on to
                // handleSaveJob.
                val ackMsg = Message.obtain()
                ackMsg.what = 7
                ackMsg.data = bundle
                msg.replyTo.send(ackMsg)
            } catch (e: RemoteException) {
                Log.e(TAG, "Can Not acknowledge job " + taskId, e)
            }
        }
    }

    /**
     * Handles a save job according to its action: process the mcf images, save the
     * capture record directly, or cancel the job.
     */
    private fun handleSaveJob(msg: Message) {
        // For any other action, including the default 0 when the key is absent, nothing happens
        // after the acknowledgement and no further reply is sent.
        when (msg.data.getInt("action", 0)) {
            // save the capture record as it is
            200 -> {
                val data = msg.data
                // isValidData returns false when SaveImageService no longer has processing data
                // for the task, and that case is treated as a duplicate. It throws when the bundle
                // or task id is missing; since the call sits outside the try, that exception
                // reaches handleMessage.
                if (isValidData(data)) {
                    try {
                        val byteToSave = retrieveCaptureData(this.applicationContext, data)
                        (byteToSave.captureRecord as ImageCaptureRecord).mInstanceType = Mcf.InstanceType.NORMAL
                        // The count of one is set before saveImage, so the single onSaveComplete
                        // callback takes it to zero and sends the completion reply.
                        data.getParcelable<TaskId>("task_id")?.let { subTaskCount[it] = 1 }
                        SaveImageService.saveImage(byteToSave)
                    } catch (e: IllegalArgumentException) {
                        Log.e(TAG, "Failed to save Image ", e)
                        notifyJobFailure(CameraData(null, null, 0, data, 1))
                    } catch (e: IOException) {
                        Log.e(TAG, "Failed to save Image ", e)
                        notifyJobFailure(CameraData(null, null, 0, data, 1))
                    }
                } else {
                    Log.w(TAG, "Duplicate job. Job will be ignored. Data received:$data")
                    cancelSaveImage(data)
                }
            }
            // combine the processed mcf images with the capture record and save them
            100 -> {
                val data = msg.data
                if (isValidData(data)) {
                    try {
                        // JOB_CONTEXT yields one entry per job. Each entry is saved as its own
                        // image, so the task completes only after all of them report back.
                        val cachedJobInfoString = data.getString("JOB_CONTEXT").toString()
                        val cachedJobInfos = BgJobContext.parseJobContext(cachedJobInfoString)
                        data.classLoader = TaskId::class.java.classLoader
                        val task: TaskId? = data.getParcelable("task_id")
                        task?.let {
                            // The completion reply (5) is sent only after this many saves report
                            // completion; a direct save sets a count of one.
                            subTaskCount[it] = cachedJobInfos.size
                        }

                        // Each iteration reads the capture record from DB_URI again. Every entry
                        // is therefore saved from a fresh CapturedImageMediaData, and changes made
                        // for one entry do not carry into the next.
                        for (job in cachedJobInfos.entries) {
                            //check all the jpege file id's exist, jpeg/thumb/exif/make note & app6
                            val jpegFileIds = job.value.jpegFids
                            // Fewer than five ids aborts this and all later entries through the
                            // IOException catch below, which sends the failure reply. Entries
                            // already handed to saveImage are not undone.
                            if (jpegFileIds.size < 5) {
                                Log.e(TAG, "missing Jpeg components: jpeg/thumb/exit/makenote/app6, component count = " +
                                        jpegFileIds.size + " which should be >= 5")
                                throw IOException("missing Jpeg components")
                            }
                            val byteToSave =
                                retrieveCaptureData(this.applicationContext, data)
                            val captureRecord = byteToSave.captureRecord as ImageCaptureRecord
                            // With several entries, each image is tagged as an alternate shot. Its
                            // ShotSlot is picked by slot index plus one, so slot 0 maps to
                            // ShotSlot.values()[1].
                            if (cachedJobInfos.size > 1) {
                                byteToSave.mShotSlot =
                                    Mcf.ShotSlot.values()[job.value.slot.toInt() + 0x1]
                                val alternateBurstID = BurstShotFileUtils.generateBurstGroupID()
                                byteToSave.captureRecord.apply {
                                    mShotBundle.putBoolean("ALTERNATE_SHOT", true)
                                    mShotBundle.putString("UUID", alternateBurstID)
                                    mShotBundle.putInt("alternate_shot_index", 1)
                                }
                            }
                            // parse mcf images
                            val algCtx = BgJobContext.parseAlgContext(jpegFileIds)
                            val blurJpegFids = algCtx.jpegFids
                            val thumbFid = algCtx.thumbFid
                            val exifFid = algCtx.exifFid
                            val makernoteFid = algCtx.makerNoteFid
                            val app6Fid = algCtx.app6Fid
                            val auxFid = algCtx.auxiliaryDataFid
                            // -1 is treated as an absent id. The thumbnail, EXIF, maker note and
                            // APP6 ids must all be present, plus at least one JPEG id; the
                            // auxiliary data id may be -1.
                            if (blurJpegFids.isEmpty() || thumbFid == -1L || exifFid == -1L || makernoteFid == -1L
                                || app6Fid == -1L
                            ) {
                                Log.e(
                                    TAG, "invalid Jpeg file Id(s): [thumbFid=" + thumbFid + ", exifFid=" + exifFid +
                                        ", makerNoteFid=" + makernoteFid + ", app6Fid=" + app6Fid + "]"
                                )
                                throw IOException("invalid Jpeg file Id(s)")
                            }
                            // create origin image and processed jpeg in ByteBuffer
                            val exifData = FileDataContract.retrieveFileInBuffer(applicationContext, exifFid)
                            val makernoteData = FileDataContract.retrieveFileInBuffer(applicationContext, makernoteFid)
                            val app6Data = FileDataContract.retrieveFileInBuffer(applicationContext, app6Fid)
                            // Maker note and APP6 bytes are required. EXIF may be missing, because
                            // it is only checked in order to log that it is not applied.
                            if (makernoteData == null || app6Data == null) {
                                Log.e(TAG, "missing meta data: [exif=$exifData, makerNote=$makernoteData, app6=$app6Data]")
                                throw IOException("missing meta data")
                            }
                            val bgByte = byteToSave.byteBuffer
                            // The original capture bytes from the record are read only through
                            // PhotoMetadata below.
                            val origin = ByteArrayInputStream(
                                bgByte.array(),
                                bgByte.position(),
                                bgByte.limit()
                            )
                            val returnedJpegFids = blurJpegFids[0]
                                ?: throw NullPointerException()
                            // The first JPEG id is the default output. For depth scenes it is
                            // replaced by the id of the last entry whose category is RENDER. A
                            // null entry throws a NullPointerException, which handleMessage
                            // reports as a failure.
                            var renderedJpegFileID
                                : Long = returnedJpegFids.fid
                            val sceneMode: Mcf.SceneMode = captureRecord.mSceneMode
                            if (isDepthScene(sceneMode)) {
                                for (id in blurJpegFids) {
                                    if (id != null) {
                                        if (id.category == "RENDER") {
                                            renderedJpegFileID = id.fid
                                        }
                                    } else {
                                        throw NullPointerException()
                                    }
                                }
                            }
                            val rendered: ByteArray? =
                                FileDataContract.retrieveFileInBuffer(applicationContext, renderedJpegFileID)
                            if (rendered == null) {
                                Log.e(TAG, "BG Jpeg is null for shot:$renderedJpegFileID")
                                throw FileNotFoundException("no file to retrieve")
                            }
                            // The saved bytes come from the rendered JPEG. Its metadata is
                            // combined with the origin's through copyPhotoMetadata, then the maker
                            // note, the APP6 data and, if present, the thumbnail are applied
                            // before serializing.
                            PhotoMetadata(ByteArrayInputStream(rendered)).also { photoMetadata ->
                                val savePhotoMetadata = PhotoMetadata(origin)
                                photoMetadata.copyPhotoMetadata(savePhotoMetadata)
                                if (exifData != null) {
                                    Log.e(TAG, "Exif currently not supported by BgProcessing")
                                }
                                photoMetadata.setMakernoteByteArray(makernoteData)
                                photoMetadata.mApp6Data = app6Data
                                val thumbnail = FileDataContract.retrieveFileInBuffer(
                                    applicationContext,
                                    thumbFid
                                )
                                if (thumbnail != null) {
                                    photoMetadata.setThumbnailBytes(thumbnail)
                                }
                                val processedByteBuffer =
                                    ByteBuffer.wrap(photoMetadata.saveAttributesToByteArray())
                                // Replacing the buffer means SaveImageService writes the rendered
                                // JPEG with the merged attributes instead of the original capture
                                // bytes.
                                byteToSave.byteBuffer = processedByteBuffer
                                // check if it's depth capture
                                if (isDepthScene(sceneMode) && auxFid != -1L) {
                                    loadAuxiliaryData(auxFid, blurJpegFids, captureRecord)
                                }
                                SaveImageService.saveImage(byteToSave)
                            }
                        }
                    } catch (e: IllegalArgumentException) {
                        Log.e(TAG, "Failed to save Image: ", e)
                        notifyJobFailure(CameraData(null, null, 0, data, 1))
                    } catch (e: IOException) {
                        Log.e(TAG, "Failed to save Image: ", e)
                        notifyJobFailure(CameraData(null, null, 0, data, 1))
                    }
                } else {
                    Log.w(TAG, "Duplicate job. Job will be ignored. Data received: $data")
                    cancelSaveImage(data)
                }
            }
            // cancel the job
            300 -> {
                // A cancel skips the validity check. It replies with code 5 whenever the task id
                // and a reply Messenger are known.
                val data = msg.data
                cancelSaveImage(data)
            }
        }
    }

    /** check if given scene mode is depth or not */
    private fun isDepthScene(scene: Mcf.SceneMode): Boolean {
        // The test uses the enum's declaration position, so reordering Mcf.SceneMode changes which
        // scenes count as depth scenes.
        return when (scene.ordinal) {
            7,
            11,
            19 -> true
            else -> false
        }
    }

    @Throws(IllegalArgumentException::class)
    private fun isValidData(data: Bundle?): Boolean {
        if (data == null) {
            throw IllegalArgumentException("Bundle data can not be null ")
        }
        // Only the task id is checked here; the rest of the bundle is checked later, as it is
        // read.
        val taskID = data.getParcelable<TaskId>("task_id")
            ?: throw IllegalArgumentException("TaskID data can not be null ")
        val jobById = SaveImageService.getProcessingCameraData(taskID)
        return jobById != null
    }

    /** loads the auxiliary data into the capture record and, for depth render,
     * the origin image as an auxiliary image
     * @param auxiliaryDataFid auxData file id
     * @param jpegFids jpeg file id(s) in mcf
     * @param captureRecord current capture record info
     */
    private fun loadAuxiliaryData(
        auxiliaryDataFid: Long,
        jpegFids: ArrayList<BgJobContext.JpegFileId>,
        captureRecord: ImageCaptureRecord
    ) {
        // Errors here are thrown, not handled. The IOException below is caught in handleSaveJob
        // and the other errors reach handleMessage; both paths send the failure reply.
        val byteArray = FileDataContract.retrieveFileInBuffer(applicationContext, auxiliaryDataFid)
        val context = applicationContext
        if (byteArray != null) {
            // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
            val jsonString = String(byteArray)
            try {
                captureRecord.mMcfAuxData.parseFromJson(context, jsonString)
            } catch (e: JSONException) {
                throw e
            }
        } else {
            throw NullPointerException()
        }

        // If the parsed auxiliary data has no depth render entry, no origin image is attached and
        // the method ends here.
        captureRecord.run {
            mMcfAuxData.get(McfAuxiliaryData.DEPTHRENDER) as McfDepthRender?
        } ?: return

        var originFid: Long = -1L
        // parse mcf file id to get origin image file id
        for (id in jpegFids) {
            if (id != null) {
                if (id.category == "ORIGIN") {
                    originFid = id.fid
                }
            } else {
                throw NullPointerException()
            }
        }
        if (originFid == -1L) {
            Log.e(TAG, "missing origin image for depth capture")
            throw IOException("missing origin image for depth capture")
        }
        val originByteArray = FileDataContract.retrieveFileInBuffer(applicationContext, originFid)
        if (originByteArray != null) {
            val originByteBuffer = ByteBuffer.wrap(originByteArray)
            // The origin bytes are kept in the record under DEPTH_RENDER_ORIGINAL, alongside the
            // rendered output that becomes the saved image.
            captureRecord.mAuxImages[ImageCaptureRecord.AuxiliaryImage.DEPTH_RENDER_ORIGINAL] =
                originByteBuffer
        } else {
            throw NullPointerException()
        }
    }

    /** notifies the client that the job failed */
    private fun notifyJobFailure(cameraData: CameraData?) {
        // Both map entries are removed before sending. The failure reply (code 6) therefore goes
        // out at most once, and a later onSaveComplete for the task finds no count and sends
        // nothing.
        if (cameraData == null) return
        val task = cameraData.taskID ?: return
        subTaskCount.remove(task)
        try {
            responseMap.remove(task)?.send(
                getResponseMessage(
                    6,
                    task
                )
            )
        } catch (e: RemoteException) {
            Log.e(TAG, "Can Not notify job failure " + task, e)
        }
    }

    /** cancel save image insert in bgsaveservice and notifies background task completion */
    private fun cancelSaveImage(data: Bundle) {
        val taskID = data.getParcelable<TaskId>("task_id")
        // The Messenger is looked up before the entry is removed, so the reply can still be sent
        // after the maps are cleared.
        val resultReceiver = responseMap[taskID]
        if (taskID != null) {
            // Both local maps are cleared, so the save listener sends no further reply for this
            // task.
            SaveImageService.removeImageProcessing(taskID)
            responseMap.remove(taskID)
            subTaskCount.remove(taskID)
            if (resultReceiver != null) {
                // A cancelled task is reported with the same code 5 as a finished one.
                resultReceiver.send(
                    getResponseMessage(
                        5,
                        taskID
                    )
                )
            } else {
                Log.w(TAG, "resultReceiver is null")
            }
        } else {
            Log.w(TAG, "Missing taskID/callback information")
        }
    }

    private fun getResponseMessage(status: Int, task: TaskId): Message {
        // Message.obtain reuses a pooled Message, and message.data creates an empty Bundle on
        // first access. The class loader and task id go into that bundle.
        val message = Message.obtain()
        message.what = status
        message.data.apply {
            classLoader = TaskId::class.java.classLoader
        }
        message.data.putParcelable(
            "task_id", task
        )
        return message
    }

    /** reads the serialized capture data referenced by the job bundle, along with its image bytes */
    @Throws(IllegalArgumentException::class, IOException::class)
    private fun retrieveCaptureData(context: Context, data: Bundle): CapturedImageMediaData {
        // DB_URI points at a record holding the capture data as JSON. Its image bytes are stored
        // separately under byteBufferUri and loaded next.
        val uri: Uri = Uri.parse(data.getString("DB_URI"))
            ?: throw IllegalArgumentException("DB URL can not be empty")
        val json = FileUtility.FileContentProviderUtility.readRecord(context, uri)
        // GsonUtility deserializes with its capture record adapters and logs a syntax error.
        val captureData: CapturedImageMediaData? = GsonUtility.convertFromJson(json)
        if (captureData == null) {
            throw IllegalArgumentException("Failed to deserialize json to CapturedImageMediaData.")
        }
        captureData.byteBuffer =
            FileUtility.FileContentProviderUtility.readByteBuffer(context, captureData.byteBufferUri)
        // Every key of the job bundle, including task_id and action, is copied into the shot
        // bundle, overwriting entries with the same name, so the save pipeline sees the job's
        // values.
        captureData.captureRecord.mShotBundle.putAll(data)
        return captureData
    }

    /**
     * The Handler is created without an explicit Looper, so messages run on the Looper of the
     * thread that constructs the service. onBind hands this Messenger's binder to clients.
     */
    private val messenger: Messenger =
        Messenger(
            MessageHandler(this)
        )

    private val saveListener = object : SaveListener {

        // Tasks without a count never get a completion reply from here. The count is removed at
        // zero, so later completions send nothing.
        override fun onSaveComplete(data: CameraData) {
            /*
            * makes sure we notify after all the images are saved */
            subTaskCount[data.taskID]?.let { count ->
                val pendingTasks = count - 1
                subTaskCount[data.taskID!!] = pendingTasks
                if (pendingTasks == 0) {
                    subTaskCount.remove(data.taskID!!)
                    responseMap.remove(data.taskID!!)?.send(
                        getResponseMessage(
                            5,
                            data.taskID ?: return
                        )
                    )
                }
            }
        }

        // A save error ends the whole task. Remaining saves for the task then find no count and
        // produce no further reply.
        override fun onSaveError(data: CameraData) {
            notifyJobFailure(data)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is ignored.
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return messenger.binder
    }

    override fun onCreate() {
        super.onCreate()
        // The listener is registered in onCreate, which runs before onBind, so it is in place
        // before any client can send a job.
        SaveImageService.addSaveListener(saveListener)

    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
