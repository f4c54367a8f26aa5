package com.syderix.sberai.lifecycle.plugin

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

/**
 * Parent for listeners that must live exactly as long as the plug-in; disposed when it unloads.
 */
@Service
class TellaVanPluginDisposable : Disposable {
    override fun dispose() {}

    companion object {
        @JvmStatic
        fun getInstance(): Disposable =
            ApplicationManager.getApplication().getService(TellaVanPluginDisposable::class.java)
    }
}
