// Stand-in for the IntelliJ Platform: the plug-in's own descriptor comes from its plugin.xml; its path is the
// class-path root holding that plugin.xml (or -Dstandin.plugin.path).
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import com.intellij.standin.PluginXml
import java.nio.file.Path

interface IdeaPluginDescriptor {
    val pluginId: PluginId
    val name: String
    val version: String
    val pluginClassLoader: ClassLoader?
    val pluginPath: Path
    val isEnabled: Boolean
    val isBundled: Boolean
}

open class IdeaPluginDescriptorImpl internal constructor(xml: PluginXml) : IdeaPluginDescriptor {
    override val pluginId: PluginId = PluginId.getId(xml.id)
    override val name: String = xml.name
    /**
     * An empty plugin.xml version becomes the standin.plugin.version property, or 0.1 when that is
     * unset.
     */
    override val version: String = xml.version.ifEmpty { System.getProperty("standin.plugin.version", "0.1") }
    override val pluginClassLoader: ClassLoader? get() = PluginXml::class.java.classLoader
    override val pluginPath: Path get() = Path.of(System.getProperty("standin.plugin.path") ?: runCatching {
        Path.of(PluginXml::class.java.classLoader.getResource("META-INF/plugin.xml")!!.toURI()).parent.parent.toString()
    }.getOrDefault(System.getProperty("user.dir")))
    override val isEnabled: Boolean get() = true
    override val isBundled: Boolean get() = false
    override fun toString() = "PluginDescriptor(id=$pluginId, version=$version)"
}
