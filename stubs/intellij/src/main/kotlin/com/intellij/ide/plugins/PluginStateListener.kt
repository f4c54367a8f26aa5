// Stand-in for the IntelliJ Platform.
package com.intellij.ide.plugins

interface PluginStateListener {
    fun install(descriptor: IdeaPluginDescriptor)
    fun uninstall(descriptor: IdeaPluginDescriptor) {}
}

object PluginStateManager {
    /**
     * Iteration works on a snapshot, so listeners can be removed while they are being notified.
     */
    internal val listeners = java.util.concurrent.CopyOnWriteArrayList<PluginStateListener>()
    @JvmStatic fun addStateListener(listener: PluginStateListener) { listeners.add(listener) }
    @JvmStatic fun removeStateListener(listener: PluginStateListener) { listeners.remove(listener) }
}
