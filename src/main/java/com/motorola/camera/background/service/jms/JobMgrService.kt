/*
 * Runs an Android service that is both started and bound, hosts the JobMgrServiceImpl binder and
 * usually keeps itself in the foreground with a job-progress notification. onCreate builds the
 * notification and goes foreground. onStartCommand chooses foreground or background mode from an
 * intent extra. Unbinding stops the service when no jobs are pending. updateProgress pushes
 * ProgressUpdates into a bounded channel, and a coroutine launched in this scope reads them and
 * rewrites the notification. mNotificationLock guards the state flag, so senders see
 * deinitialization before the coroutines are cancelled.
 */
package com.motorola.camera.background.service.jms

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.motorola.camera.background.R
import com.motorola.camera.background.common.ServiceBase
import com.motorola.camera.background.common.Utils.Companion.DEBUG
import com.motorola.camera.background.provider.filedatacontract.FileUtils
import com.motorola.camera.shared.NotificationHelper

import java.util.concurrent.locks.ReentrantLock

import jms.IJobMgrService

import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.selects.select

/**
 * The scope's context holds only mNotificationCoRoutine and no dispatcher, so launches here run on
 * Dispatchers.Default as children of that Job.
 */
class JobMgrService : ServiceBase(), CoroutineScope {


    companion object {
        private val TAG: String = JobMgrService::class.java.simpleName
        /**
         * Prefix for the pending count: with 3 pending jobs the notification reads "Pending: 3".
         */
        const val STATUS_TEXT: String = "Pending: "
    }

/*
class of update channel posts
 */
    data class ProgressUpdates(val name: String, val feature: String, val progressLevel: Int, val progressMax: Int, val numPending: Int)
    enum class STATE {
        INITIALIZED,
        DEINITIALIZED
    }

    /**
     * Interface view of the local binder, used for numPendingJobs, deinitialize and cleanUp.
     */
    lateinit var mImplIntf: IJobMgrService
    /**
     * Set true on the first foreground start or on a background start command, and false in
     * onDestroy. updateProgress and the executor both require it.
     */
    var mIsServiceRunning: Boolean
    /**
     * Each onStartCommand appends its startId here; the list is never read in this class.
     */
    val mStartList: MutableList<Int>
    /**
     * Defaults to true, so onCreate always goes foreground before any start intent arrives.
     */
    var mForegroundService: Boolean

    // completable to track Coroutine jobs
    private val mNotificationCoRoutine: CompletableJob

    // The channel we use to post progress updates.
    val mProgressUpdateChannel = Channel<ProgressUpdates>(50)

    /*
flag to indicate the service intialization/deinitialization state
 */
    var mNotificationState: STATE = STATE.DEINITIALIZED

    // notification tracking  member variables
    lateinit var mDefaultNotifText: String
    lateinit var mNotificationManager: NotificationManager
    lateinit var mNotificationBuilder: Notification.Builder

    /**
     * Guards writes of mNotificationState and the check-and-send in updateProgress. A
     * deinitialization therefore waits for any send in progress.
     */
    val mNotificationLock = ReentrantLock()
    /**
     * Incremented on bind and rebind but reset to 0 on unbind rather than decremented, so a single
     * unbind counts every client as gone.
     */
    var mBindRefCount: Int

    init {
        mStartList = mutableListOf()
        mIsServiceRunning = false
        mForegroundService = true
        // onStartCommand returns START_STICKY, and onUnbind returns true so later binds arrive
        // through onRebind.
        mStartMode = Service.START_STICKY
        mAllowRebind = true
        mNotificationCoRoutine = Job()
        mBindRefCount = 0

    }

    /**
     * Cancelling a Job is final, so coroutines launched in this scope afterwards are cancelled at
     * once.
     */
    fun close() {
        mNotificationCoRoutine.cancel()
    }

    override val coroutineContext: CoroutineContext
        get() = mNotificationCoRoutine

    /*
deinitialize tracking coroutine jobs
 */
    private fun deinitializeCoroutines() {
        mNotificationLock.withLock {
            mNotificationState = STATE.DEINITIALIZED
        }
        // Stops the executor loop before close cancels the parent Job itself.
        coroutineContext.cancelChildren()
        close()
    }

    /*
initialize tracking coroutine jobs: channel and executor
 */
    private fun initializeCoroutines() {
        // The receiver is launched before the state becomes INITIALIZED, so it already exists when
        // updateProgress starts sending.
        executor(mProgressUpdateChannel)

        mNotificationLock.withLock {
            mNotificationState = STATE.INITIALIZED
        }
    }

    private fun startForegroundService() {
            // onCreate and onStartCommand both call this method. The flag makes later calls do
            // nothing, so coroutines and foreground start only once.
            if (!mIsServiceRunning) {
                if (DEBUG)
                    Log.d(TAG, "startForeGroundService")
                mIsServiceRunning = true
                // initialize the notification coroutine channel
                initializeCoroutines()
                // start this service in the foreground
                startForeground(NotificationHelper.BACKGROUND_NOTIFICATION, mNotificationBuilder.build())

                postSummaryNotification()
            }

    }

    override fun onCreate() {
        super.onCreate()
        mBinding = JobMgrServiceImpl(baseContext, this)

        mImplIntf = IJobMgrService.Stub.asInterface(mBinding)
        initNotification()
        if (DEBUG) Log.d(TAG, "Attempting to start foreground service in onCreate()")
        startForegroundService()
        FileUtils.createBaseDir(this)

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        mStartList.add(startId)

        // getBooleanExtra never returns null, so this check only tests for a non-null intent. A
        // sticky restart with a null intent keeps the previous mode, and an intent without the
        // extra switches to background.
        if (intent?.getBooleanExtra("foregroundService", false) != null) {
            mForegroundService = intent.getBooleanExtra("foregroundService",false)
        }
        if (mForegroundService) {
            if (DEBUG) Log.d(TAG, "Attempting to start foreground service in onStartCommand()")
            startForegroundService()
        } else {
            if (DEBUG) Log.d(TAG, "onStartCommand() Background: flags=$flags startId=$startId")
            // Background mode starts no coroutines, and updateProgress also requires
            // mForegroundService, so updates are dropped in this mode.
            super.onStartCommand(intent, flags, startId)
            mIsServiceRunning = true
        }
        return mStartMode
    }

    override fun onBind(intent: Intent): IBinder {
        if (DEBUG) Log.d(TAG, "onBind()")
        mBindRefCount++
        if (DEBUG) Log.d(TAG, "BindCount = $mBindRefCount")
        return mBinding
    }

    override fun onRebind(intent: Intent?) {
        if (DEBUG) Log.d(TAG, "onReBind()")
        mBindRefCount++
        if (DEBUG) Log.d(TAG, "BindCount = $mBindRefCount")
    }

    override fun onUnbind(intent: Intent): Boolean {
        if (DEBUG) Log.d(TAG, "onUnbind()")
        mBindRefCount = 0
        // With no pending jobs the service tries to stop; otherwise it keeps running until
        // something calls _stopSelf later.
        if (mImplIntf.numPendingJobs() <= 0) {
            _stopSelf()
        }
        if (DEBUG) Log.d(TAG, "onUnbind() refCount=$mBindRefCount")
        // Returning true makes the system call onRebind for the next client.
        return mAllowRebind
    }



    override fun onDestroy() {
        if (DEBUG) Log.d(TAG, "onDestroy() Local")
        mIsServiceRunning = false
        // Repeats the deinitialization done in _stopSelf; cancelling an already cancelled Job has
        // no further effect.
        deinitializeCoroutines()
        mImplIntf.cleanUp()

        if (DEBUG) Log.d(TAG, "Cancelling Summary Notification")
        NotificationHelper.cancelSummaryNotification(this)

        super.onDestroy()
    }

    /*
this calls stopSelf() when there are no clients currently bound to the service,
 or always when force is set
 */
    fun _stopSelf(force: Boolean = false) {
        if (DEBUG) Log.d(TAG, "stopSelf(): binding count = $mBindRefCount")
        // force bypasses the binding count. The implementation is deinitialized first, then the
        // coroutines, then the foreground notification is dropped, and finally stopSelf runs.
        if (mBindRefCount <= 0 || force) {
            if (DEBUG) Log.d(TAG, "calling stopSelf()")
            if (DEBUG) Log.d(TAG, "calling JobMgrService deinitialize()")
            mImplIntf.deinitialize()
            if (DEBUG) Log.d(TAG, "returned JobMgrService deinitialize()")
            deinitializeCoroutines()
            if (mForegroundService) {
                if (DEBUG) Log.d(TAG, "calling stopSelf() on Foreground Service")
                // true removes the foreground notification along with the foreground state.
                stopForeground(true)

                if (DEBUG) Log.d(TAG, "Cancelling Notification")
                NotificationHelper.cancelNotification(this, NotificationHelper.BACKGROUND_NOTIFICATION);
            }else{
                if (DEBUG) Log.d(TAG, "calling stopSelf() on Background Service")
            }
            stopSelf()
        }


    }

    /*
call with integer values to lock and update the progress in the notification bar.

@param progress
                            the progress to update represented by 0-max
@param progressMax
                            the upper bound of the progress bar
@param pending
                            the number of pending jobs
 */
    fun updateProgress(progress: Int, progressMax: Int, pending: Int) {

        mNotificationLock.withLock {
            // If any condition fails, the update is dropped without error.
            if (mForegroundService && mNotificationState == STATE.INITIALIZED && mIsServiceRunning) {
                // Blocks the calling thread until the channel accepts the update. This returns at
                // once unless 50 updates are queued, and the lock stays held while blocked.
                runBlocking {
                    mProgressUpdateChannel.send(ProgressUpdates("", "", progress, progressMax, pending))
                }
            }
        }
    }

    /*
the coroutine that manages the progress bar UI
the channel passed contains data required to update the progress bar
 */
    private fun executor(progress: ReceiveChannel<ProgressUpdates>) = launch{
        val TAG = JobMgrService::class.simpleName + ".executor"

        // Runs until the scope's Job is cancelled. The single-clause select behaves like a plain
        // receive.
        while (true) {
            select<Unit> {
                progress.onReceive {
                    // make sure the notification is allowed to be updated for this foreground
                    // service
                    if (mNotificationState == STATE.INITIALIZED && mIsServiceRunning) {

                        // Only numPending is shown; progressLevel and progressMax are ignored. For
                        // example, numPending 0 restores the default text and removes the bar,
                        // while numPending 2 shows "Pending: 2" with an indeterminate bar.
                        if (it.numPending == 0 ) {
                            if (DEBUG) Log.d(TAG, "Updating notification: to default.")
                            mNotificationBuilder.setContentText(getString(R.string.desc_bg_service_notification))
                            mNotificationBuilder.setProgress(0, 0, false)
                        } else {
                            if (DEBUG) {
                                Log.d(TAG, "Updating notification: $it")
                            }
                            mNotificationBuilder.setContentText(STATUS_TEXT + it.numPending)
                            mNotificationBuilder.setProgress(0, 0, true)
                        }
                        // Reusing the startForeground id replaces the foreground notification
                        // rather than adding a second one.
                        mNotificationManager.notify(NotificationHelper.BACKGROUND_NOTIFICATION, mNotificationBuilder.build())
                    }
                }
            }
        }

    }

    /*
create notification to be used by JobMgrService
 */
    private fun initNotification() {
        if (DEBUG) Log.d(TAG, "initNotitfication for JobMgrService")

        mDefaultNotifText = getString(R.string.desc_bg_service_notification)
        mNotificationBuilder = createNotificationBuilder()
        // Must run before startForegroundService, since both the builder and the manager are
        // lateinit.
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Posts a summary notification on the same processing channel; onDestroy cancels it.
     */
    private fun postSummaryNotification() {
        var channelName: String = getString(R.string.notification_channel_name_bg)
        var channelId: String = NotificationHelper.getProcessingNotificationChannelID(this, channelName)

        NotificationHelper.postSummaryNotification(
            this, channelId,
            "com.motorola.camera.notifi", R.drawable.ic_camera_notification
        )
    }

    /**
     * The channel id comes from the same NotificationHelper lookup as the summary notification, so
     * both notifications share one channel.
     */
    private fun createNotificationBuilder(): Notification.Builder {
        var channelName: String = getString(R.string.notification_channel_name_bg)
        var channelId: String = NotificationHelper.getProcessingNotificationChannelID(this, channelName)
        var title: String = getString(R.string.title_bg_service_notification)
        var contentText: String = getString(R.string.desc_bg_service_notification)

        var styleText = Notification.BigTextStyle()
            .bigText(resources.getText(R.string.desc_bg_service_notification))

        var builder = NotificationHelper.createBuilder(
            this,
            channelId,
            title,
            contentText,
            true,
            false,
            styleText,
            R.drawable.ic_camera_notification,
            "com.motorola.camera.notifi"
        )

        return builder
    }

}
