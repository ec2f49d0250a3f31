/*
 * Shows a dialog on the CLI display: the constructor passes its context through getCliContext
 * before the SystemUIDialog base is built. One inflated layout holds two parts, and the style
 * reveals either the notify part or the alert part. The notify part has two text lines and a
 * dismiss button, closes on a tap anywhere and closes itself 3000 ms after show(). The alert part
 * has a title, a message, three buttons and a checkbox. Setters reach only the chosen style's
 * views, because the other style's fields stay null. With systemClosable, the base DismissReceiver
 * and a FlipReceiver are registered at construction, and dismiss() removes the timer and both
 * receivers before the base dismissal runs.
 */
package com.motorola.camera.ui.uicomponents.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import com.motorola.camera.CameraApp
import com.motorola.camera.R
import com.motorola.camera.Util
import com.motorola.camera.cli.util.LidStateHelper
import com.motorola.camera.reflect.CLIManagerFW
import com.motorola.camera.reflect.DisplayFW
import com.motorola.camera.settings.SettingsHelper

/**
 * The views are chosen from style only in init, so the style decides once which setters have any
 * effect.
 */
class CliAlertDialog @JvmOverloads constructor(
        context: Context,
        rootView: ViewGroup,
        private var style: Int = STYLE_ALERT,
        systemClosable: Boolean = true) : SystemUIDialog(getCliContext(context), R.style.CliAlertDialog) {

    /**
     * The dialog's own context, built on the display context that getCliContext returned; it is
     * used for strings, for inflation and for registering the FlipReceiver.
     */
    private var activityContext: Context? = this.context
    private val alertContentView: View
    /**
     * While true, tapping the notify content does not close the dialog and show() starts no
     * auto-dismiss timer.
     */
    private var emergencyEnabled = false

    private var textNotifyPrimary: TextView? = null
    private var textNotifySecondary: TextView? = null
    private var textTitle: TextView? = null
    private var textMessage: TextView? = null
    private var buttonPositive: Button? = null
    private var buttonNegative: Button? = null
    private var buttonNeutral: Button? = null
    private var buttonDismiss: ImageButton? = null
    private var checkBox: CheckBox? = null

    private var flipReceiver: FlipReceiver? = null

    private var handler: Handler? = null
    // Kept as a single Runnable instance so that removeCallbacks() finds the posted one
    private val runnableDismiss = Runnable { this.dismiss() }

    init {
        val inflater = activityContext?.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.alertContentView = inflater.inflate(R.layout.cli_alert_dialog, rootView, false)
        // Only the sub-layout for this style is made visible, and only its child views are looked
        // up.
        if (style == STYLE_NOTIFY) {
            this.alertContentView.findViewById<View>(R.id.alert_layout)?.visibility = View.GONE
            this.alertContentView.findViewById<View>(R.id.notify_layout)?.visibility = View.VISIBLE
            this.alertContentView.setOnClickListener {
                if (!this.emergencyEnabled) {
                    this.dismiss()
                }
            }
            this.buttonDismiss = this.alertContentView.findViewById(R.id.dismiss_button)
            this.buttonDismiss?.setOnClickListener {
                this.dismiss()
            }
            this.textNotifyPrimary = this.alertContentView.findViewById(R.id.notify_primary)
            this.textNotifySecondary = this.alertContentView.findViewById(R.id.notify_secondary)
        } else {
            this.alertContentView.findViewById<View>(R.id.notify_layout)?.visibility = View.GONE
            this.alertContentView.findViewById<View>(R.id.alert_layout)?.visibility = View.VISIBLE
            this.textTitle = this.alertContentView.findViewById(R.id.title)
            this.textMessage = this.alertContentView.findViewById(R.id.message)
            this.buttonPositive = this.alertContentView.findViewById(R.id.positive_button)
            this.buttonNegative = this.alertContentView.findViewById(R.id.negative_button)
            this.buttonNeutral = this.alertContentView.findViewById(R.id.neutral_button)
            this.checkBox = this.alertContentView.findViewById(R.id.check_box)
        }

        val app = CameraApp.getInstance()
        if (app.hasSoftTSB()) {
            val navBarSpacer = this.alertContentView.findViewById<View>(R.id.navBarSpacer) as FrameLayout
            val layoutParams = navBarSpacer.layoutParams
            // The spacer takes the height outside the usable display; for example, a raw height of
            // 2400 and a display height of 2280 give 120 px.
            layoutParams.height = app.rawSize.y - app.displaySize.y
        }

        // Registration happens here, not in the base init, because needsDefaultDismissListener()
        // returns false for this class. Without systemClosable the dialog ignores system-dialog
        // close, screen off and lid opening.
        if (systemClosable) {
            registerDismissListenerInner(this)
            this.flipReceiver = FlipReceiver()
            this.flipReceiver?.register()
        }
    }

    override fun show() {
        super.show()
        // Runs after super.show(), so the notify or alert layout replaces the AlertDialog's own
        // content.
        this.setContentView(this.alertContentView)
        if (this.style == STYLE_NOTIFY && !this.emergencyEnabled) {
            this.startDismissRunnable()
        }
    }

    override fun dismiss() {
        // Order matters. The DismissReceiver is unregistered and cleared before super.dismiss()
        // fires its onDismiss, so its registered flag is already false and it is not unregistered
        // twice. flipReceiver is set to null so that a second dismiss() skips it.
        this.cancelDismissRunnable()
        this.unregisterReceiver()
        this.flipReceiver?.unregister()
        this.flipReceiver = null
        super.dismiss()
    }

    override fun setTitle(titleId: Int) {
        this.setTitle(activityContext?.getString(titleId).toString())
    }

    override fun setTitle(title: CharSequence?) {
        this.textTitle?.apply {
            this.text = title
            this.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
        }
    }

    override fun setMessage(resId: Int) {
        this.setMessage(activityContext?.getString(resId).toString())
    }

    /**
     * In notify style the text goes to the primary line, and the secondary line is cleared and
     * hidden. In alert style only the message text changes and its visibility stays as it is.
     */
    override fun setMessage(message: CharSequence) {
        if (this.style == STYLE_NOTIFY) {
            this.setMessage(message, null)
        } else {
            this.textMessage?.text = message
        }
    }

    private fun setMessage(primary: CharSequence?, secondary: CharSequence?) {
        this.textNotifyPrimary?.apply {
            this.text = primary
            this.visibility = if (TextUtils.isEmpty(primary)) View.GONE else View.VISIBLE
        }
        this.textNotifySecondary?.apply {
            this.text = secondary
            this.visibility = if (TextUtils.isEmpty(secondary)) View.GONE else View.VISIBLE
        }
    }

    /**
     * A click runs the caller's listener with BUTTON_POSITIVE and then dismisses the dialog. In
     * notify style the button field is null and nothing happens.
     */
    override fun setPositiveButton(resId: Int, onClick: OnClickListener) {
        this.buttonPositive?.apply {
            this.text = activityContext?.getString(resId)
            this.visibility = View.VISIBLE
            this.setOnClickListener {
                onClick.onClick(this@CliAlertDialog, DialogInterface.BUTTON_POSITIVE)
                this@CliAlertDialog.dismiss()
            }
        }
    }

    override fun setNegativeButton(resId: Int, onClick: OnClickListener) {
        this.buttonNegative?.apply {
            this.text = activityContext?.getString(resId)
            this.visibility = View.VISIBLE
            this.setOnClickListener {
                onClick.onClick(this@CliAlertDialog, DialogInterface.BUTTON_NEGATIVE)
                this@CliAlertDialog.dismiss()
            }
        }
    }

    /**
     * With a null listener the button still dismisses the dialog when clicked.
     */
    override fun setNeutralButton(resId: Int, onClick: OnClickListener?) {
        this.buttonNeutral?.apply {
            this.text = activityContext?.getString(resId)
            this.visibility = View.VISIBLE
            this.setOnClickListener {
                onClick?.onClick(this@CliAlertDialog, DialogInterface.BUTTON_NEUTRAL)
                this@CliAlertDialog.dismiss()
            }
        }
    }

    /**
     * Replaces the checkbox's view id; this works in alert style only.
     */
    fun setCheckBoxId(id: Int) {
        this.checkBox?.id = id
    }

    fun setCheckBoxText(textId: Int) {
        this.checkBox?.text = activityContext?.getString(textId)
        this.checkBox?.visibility = View.VISIBLE
    }

    /**
     * Returns false in notify style, where there is no checkbox.
     */
    fun isChecked(): Boolean = this.checkBox?.isChecked ?: false

    /**
     * The Handler is created on the first notify show() and bound to the calling thread's Looper,
     * so show() must run on a thread that has one.
     */
    private fun startDismissRunnable() {
        if (this.handler == null) {
            this.handler = Handler()
        }
        // Removing first makes a repeated show() restart the countdown instead of queuing a second
        // dismiss.
        this.handler?.removeCallbacks(runnableDismiss)
        this.handler?.postDelayed(runnableDismiss, DISMISS_TIMEOUT.toLong())
    }

    /**
     * The handler is null if the dialog was never shown in notify style, so there is nothing to
     * cancel.
     */
    private fun cancelDismissRunnable() {
        if (this.handler != null) {
            this.handler?.removeCallbacks(runnableDismiss)
        }
    }

    override fun needsDefaultDismissListener(): Boolean = false

    // Closes the dialog once the flip lid is opened
    inner class FlipReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            val lidState = getLidState(intent)
            if (Util.DEBUG) {
                Log.d(TAG,"Received $intent, lidState: $lidState")
            }
            // Only LID_OPEN dismisses; a missing intent or extra maps to LID_ABSENT and is
            // ignored.
            if (lidState == CLIManagerFW.LID_OPEN) {
                this@CliAlertDialog.dismiss()
            }
        }

        fun register() {
            val intentFilter = IntentFilter().apply { this.addAction(CLIManagerFW.ACTION_LID_STATE_CHANGE) }
            // Registered with no permission and no scheduler handler, so onReceive runs on the
            // main thread.
            this@CliAlertDialog.activityContext?.registerReceiver(this, intentFilter, null, null)
        }

        fun unregister() {
            this@CliAlertDialog.activityContext?.unregisterReceiver(this)
        }

        private fun getLidState(intent: Intent?): Int =
            intent?.getIntExtra(CLIManagerFW.EXTRA_LID_STATE, CLIManagerFW.LID_ABSENT) ?: CLIManagerFW.LID_ABSENT

    }

    companion object {
        const val TAG = "CliAlertDialog"
        const val STYLE_ALERT = 0
        const val STYLE_NOTIFY = 1

        /**
         * Milliseconds that the notify style stays up after show() before it dismisses itself.
         */
        private const val DISMISS_TIMEOUT = 3000

        // Returns a context bound to the CLI display, falling back to the given context
        fun getCliContext(context: Context): Context? {
            // A context counts as CLI when the device has a CLI display and the lid is closed;
            // such a context is returned unchanged.
            if (isCliContext(context)) {
                return context
            } else {
                var cliContext: Context = context
                val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                // Otherwise a context is built for the display with id DisplayFW.CLI_DISPLAY. If
                // that display is absent, the original context is returned after logging.
                val cliDisplay = displayManager.getDisplay(DisplayFW.CLI_DISPLAY)
                if (cliDisplay != null) {
                    cliContext = context.createDisplayContext(cliDisplay)
                } else {
                    Log.i(TAG, "getCliContext failed")
                }
                return cliContext
            }
        }

        private fun isCliContext(context: Context): Boolean =
            SettingsHelper.hasCliDisplay() && LidStateHelper.getLidState(context) == CLIManagerFW.LID_CLOSED
    }
}
