/*
 * Hosts one ExtensionEngine, created in onCreate, and returns it for every bind; when clients
 * unbind, each registered process's extensions are torn down.
 */
package com.motorola.camera.camerax_extensions

import android.app.Service
import android.content.Intent
import android.os.IBinder

class ExtensionEngineService : Service() {
    lateinit var engine : ExtensionEngine
    override fun onBind(intent: Intent): IBinder? {
        return engine
    }

    companion object {
        val TAG: String = ExtensionEngineService::class.java.simpleName
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
    }

    override fun onUnbind(intent: Intent): Boolean {
        // Walk backwards: removeApp drops the entry and shifts later indices
        for (i in engine.clients.size() - 1 downTo 0) {
            engine.removeApp(engine.clients.keyAt(i))
        }
        // Returning false means that onRebind is not called for later binds.
        return false;
    }

    override fun onCreate() {
        super.onCreate()
        engine = ExtensionEngine(baseContext)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
