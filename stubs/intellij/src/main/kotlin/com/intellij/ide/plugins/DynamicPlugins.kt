// Stand-in for the IntelliJ Platform: the stand-in cannot unload a plug-in.
package com.intellij.ide.plugins

object DynamicPlugins {
    @JvmStatic fun allowLoadUnloadWithoutRestart(descriptor: IdeaPluginDescriptorImpl): Boolean = false

    /**
     * Ignores both arguments and reports failure, so the plug-in always stays loaded.
     */
    @JvmStatic fun unloadPlugin(pluginDescriptor: IdeaPluginDescriptorImpl, options: UnloadPluginOptions): Boolean = false

    class UnloadPluginOptions {
        var disable = true; private set
        var isUpdate = false; private set
        var waitForClassloaderUnload = false; private set
        fun withDisable(value: Boolean) = apply { disable = value }
        fun withUpdate(value: Boolean) = apply { isUpdate = value }
        fun withWaitForClassloaderUnload(value: Boolean) = apply { waitForClassloaderUnload = value }
    }
}
