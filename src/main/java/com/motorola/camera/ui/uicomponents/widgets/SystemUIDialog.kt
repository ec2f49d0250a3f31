/*
 * Serves as the AlertDialog base for the camera's system-level dialogs: it sets the window type
 * and flags, names the window after the runtime class, and by default installs a DismissReceiver.
 * That receiver dismisses the dialog on system-dialog-close and screen-off broadcasts. It is also
 * the dialog's own dismiss and cancel listener, so the overridden setters hand the caller's
 * listeners to it instead of replacing it. A subclass can turn off the default through
 * needsDefaultDismissListener() and call registerDismissListenerInner and unregisterReceiver
 * itself.
 */
package com.motorola.camera.ui.uicomponents.widgets

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.DialogInterface.OnCancelListener
import android.content.DialogInterface.OnClickListener
import android.content.DialogInterface.OnDismissListener
import android.content.Intent
import android.content.IntentFilter
import android.view.WindowManager

open class SystemUIDialog(context: Context?, themeResId: Int) : AlertDialog(context, themeResId) {

    private val activityContext: Context? = context
    private var dismissReceiver: DismissReceiver? = null

    init {
        this.applyFlags()
        // Uses the runtime class, so a subclass window carries the subclass name.
        this.window?.attributes?.setTitle(this.javaClass.simpleName)
        // Called while the base is being constructed, so an override must not depend on subclass
        // fields, which are not yet initialized.
        if (needsDefaultDismissListener()) {
            this.registerDismissListenerInner(this)
        }
    }


    private fun applyFlags() {
        this.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION)
        this.window?.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        this.window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    open fun setMessage(resId: Int) {
        this.setMessage(this.activityContext?.getString(resId))
    }

    open fun setPositiveButton(resId: Int, onClick: OnClickListener) {
        this.setButton(BUTTON_POSITIVE, activityContext?.getString(resId), onClick)
    }

    open fun setNegativeButton(resId: Int, onClick: OnClickListener) {
        this.setButton(BUTTON_NEGATIVE, activityContext?.getString(resId), onClick)
    }

    open fun setNeutralButton(resId: Int, onClick: OnClickListener?) {
        this.setButton(BUTTON_NEUTRAL, activityContext?.getString(resId), onClick)
    }

    override fun setOnDismissListener(listener: OnDismissListener?) {
        // The DismissReceiver itself passes through to super. Any other listener is stored in the
        // receiver, which calls it after unregistering.
        if (this.dismissReceiver == null || listener is DismissReceiver) {
            super.setOnDismissListener(listener)
        } else {
            this.dismissReceiver?.setOnDismissListener(listener)
        }
    }

    override fun setOnCancelListener(listener: OnCancelListener?) {
        if (this.dismissReceiver == null || listener is DismissReceiver) {
            super.setOnCancelListener(listener)
        } else {
            this.dismissReceiver?.setOnCancelListener(listener)
        }
    }

    protected fun registerDismissListenerInner(dialog: Dialog) {
        // Only the first call installs a receiver; later calls are ignored until
        // unregisterReceiver() clears it.
        if (this.dismissReceiver == null) {
            this.dismissReceiver = DismissReceiver(dialog)
            this.dismissReceiver?.register()
            dialog.setOnDismissListener(this.dismissReceiver)
            dialog.setOnCancelListener(this.dismissReceiver)
        }
    }

    protected fun unregisterReceiver() {
        this.dismissReceiver?.unregister()
        this.dismissReceiver = null
    }

    protected open fun needsDefaultDismissListener(): Boolean = true

    // Dismisses the dialog when system dialogs are closed or the screen turns off
    class DismissReceiver(private val dialog: Dialog?) : BroadcastReceiver(),
        DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

        private var onDismissListener: OnDismissListener? = null
        private var onCancelListener: OnCancelListener? = null
        /**
         * Guards against unregistering twice. A cancel fires onCancel and then onDismiss, and
         * unregistering a receiver that is not registered throws.
         */
        private var registered = false

        fun register() {
            this.dialog?.context?.registerReceiver(this, INTENT_FILTER, null, null)
            registered = true
        }

        fun unregister() {
            this.dialog?.context?.unregisterReceiver(this)
            registered = false
        }

        fun setOnDismissListener(listener: OnDismissListener?) {
            this.onDismissListener = listener
        }

        fun setOnCancelListener(listener: OnCancelListener?) {
            this.onCancelListener = listener
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            this.dialog?.dismiss()
        }

        override fun onDismiss(dialog: DialogInterface?) {
            if (registered) {
                unregister()
            }
            // The caller's listener is called once and then dropped, so it does not fire again
            // unless it is set again.
            this.onDismissListener?.onDismiss(dialog)
            this.onDismissListener = null
        }

        override fun onCancel(dialog: DialogInterface?) {
            if (registered) {
                unregister()
            }
            this.onCancelListener?.onCancel(dialog)
            this.onCancelListener = null
        }

        companion object {
            /**
             * One filter shared by every DismissReceiver.
             */
            val INTENT_FILTER = IntentFilter().apply {
                addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                addAction(Intent.ACTION_SCREEN_OFF)
            }
        }
    }

}
