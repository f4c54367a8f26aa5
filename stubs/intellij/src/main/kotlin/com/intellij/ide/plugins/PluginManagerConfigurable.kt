// Stand-in for the IntelliJ Platform: there is no plug-in manager page; the request is logged.
package com.intellij.ide.plugins

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project

object PluginManagerConfigurable {
    @JvmStatic
    fun showPluginConfigurable(project: Project?, pluginIds: Collection<PluginId>) =
        Logger.getInstance(PluginManagerConfigurable::class.java).info("Plugin manager requested for $pluginIds")

    @JvmStatic
    fun showPluginConfigurable(project: Project?, descriptors: Array<IdeaPluginDescriptor?>) =
        showPluginConfigurable(project, descriptors.mapNotNull { it?.pluginId })
}
