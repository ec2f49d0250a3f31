/*
 * Backs a quick settings tile that launches a camera activity. Each time the panel starts
 * listening, the tile state is set from whether the app's activity is visible, and a local
 * receiver is registered so the app can switch the tile between active and unavailable. Stopping
 * listening unregisters it. A click picks the launch action from the lid state.
 */
package com.motorola.camera.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.motorola.camera.CameraApp
import com.motorola.camera.cli.util.LidStateHelper
import com.motorola.camera.reflect.CLIManagerFW
import com.motorola.camera.settings.SettingsManager

class SelfieCameraTileService : TileService() {

    /**
     * Registered only between onStartListening and onStopListening, the window in which qsTile can
     * be updated. Any other action leaves the state unchanged but still calls updateTile.
     */
    val actionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val tile: Tile = qsTile
            if (ACTION_ENABLE_SELFIE_TILE == intent.action) {
                tile.state = Tile.STATE_ACTIVE
            } else if (ACTION_DISABLE_SELFIE_TILE == intent.action) {
                tile.state = Tile.STATE_UNAVAILABLE
            }
            tile.updateTile()
        }
    }

    override fun onClick() {
        super.onClick()
        val intent = Intent()
        // With the lid closed the camera has to open on the external display
        if (LidStateHelper.getLidState(this) == CLIManagerFW.LID_CLOSED) {
            intent.action = ACTION_STILL_IMAGE_CAMERA_CLI
        } else {
            intent.action = ACTION_FRONT_CAMERA
        }
        // setPackage limits the implicit intent to this app. FLAG_ACTIVITY_NEW_TASK is needed
        // because a service, not an activity, starts it.
        intent.setPackage(packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityAndCollapse(intent)
        // Written after the launch on both the lid-closed and lid-open paths.
        SettingsManager.set(SettingsManager.CAMERA_FACING, 0)
    }

    override fun onStartListening() {
        super.onStartListening()
        val tile: Tile = qsTile
        // Sets the starting state each time listening begins; later broadcasts can override it.
        if (CameraApp.sInstance.mIsActivityVisible) {
            tile.state = Tile.STATE_UNAVAILABLE
        } else {
            tile.state = Tile.STATE_ACTIVE
        }
        tile.updateTile()
        val filter = IntentFilter()
        filter.addAction(ACTION_ENABLE_SELFIE_TILE)
        filter.addAction(ACTION_DISABLE_SELFIE_TILE)
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter)
    }

    override fun onStopListening() {
        super.onStopListening()
        // Pairs with the registration in onStartListening, so the receiver never updates a tile
        // that is not being listened to.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver)
    }

    private companion object {
        const val ACTION_ENABLE_SELFIE_TILE = "com.motorola.camera2.ACTION_ENABLE_SELFIE_TILE"
        const val ACTION_DISABLE_SELFIE_TILE = "com.motorola.camera2.ACTION_DISABLE_SELFIE_TILE"
        const val ACTION_STILL_IMAGE_CAMERA_CLI = "android.motorola.action.STILL_IMAGE_CAMERA_CLI"
        const val ACTION_FRONT_CAMERA = "motorola.camera.intent.action.FRONT_CAMERA"
    }
}
