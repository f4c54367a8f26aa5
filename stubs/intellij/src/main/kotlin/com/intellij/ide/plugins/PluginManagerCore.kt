// Stand-in for the IntelliJ Platform: the only plug-in known is the one whose plugin.xml is on the class path.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import com.intellij.standin.PluginXml

object PluginManagerCore {
    private val own: IdeaPluginDescriptorImpl? by lazy { PluginXml.instance.takeIf { it.id.isNotEmpty() }?.let(::IdeaPluginDescriptorImpl) }

    @JvmStatic fun getPlugins(): Array<IdeaPluginDescriptor> = listOfNotNull<IdeaPluginDescriptor>(own).toTypedArray()
    @JvmStatic fun getPlugin(id: PluginId?): IdeaPluginDescriptor? = findPlugin(id)
    @JvmStatic fun findPlugin(id: PluginId?): IdeaPluginDescriptorImpl? = own?.takeIf { it.pluginId == id }
}
