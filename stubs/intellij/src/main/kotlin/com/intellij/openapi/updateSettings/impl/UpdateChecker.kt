// Stand-in for the IntelliJ Platform: plug-in updates come from the repositories that the plug-in's
// `updateSettingsProvider` extensions name, each read as an updatePlugins.xml document
// (<plugins><plugin id= url= version=/></plugins>).
package com.intellij.openapi.updateSettings.impl

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.BuildNumber
import com.intellij.standin.Extensions
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

interface UpdateSettingsProvider {
    fun getPluginRepositories(): List<String>
}

class PluginDownloader internal constructor(val id: PluginId, val pluginVersion: String?, val pluginUrl: String, val descriptor: IdeaPluginDescriptor) {
    private var file: Path? = null
    val pluginName: String get() = descriptor.name

    fun prepareToInstall(indicator: ProgressIndicator): Boolean {
        indicator.checkCanceled()
        val target = Files.createTempFile("plugin-${id.idString}", ".zip")
        val response = UpdateChecker.http.send(HttpRequest.newBuilder(URI.create(pluginUrl)).GET().build(), HttpResponse.BodyHandlers.ofFile(target))
        if (response.statusCode() !in 200..299) return false
        file = target
        return true
    }

    fun install() {
        val zip = checkNotNull(file) { "Call prepareToInstall first" }
        PluginInstaller.installAfterRestart(descriptor, zip, null, true)
    }

    override fun toString() = "PluginDownloader($id $pluginVersion)"
}

class PluginUpdates(val allEnabled: Collection<PluginDownloader>, val allDisabled: Collection<PluginDownloader> = emptyList())

class InternalPluginResults(val pluginUpdates: PluginUpdates, val errors: Map<String?, Exception> = emptyMap())

object UpdateChecker {
    internal val http: HttpClient by lazy { HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build() }

    /**
     * This stub always returns an empty set, while the platform returns the plugins the user has
     * excluded from updates.
     */
    @JvmStatic val disabledToUpdate: Set<PluginId> get() = emptySet()

    @JvmStatic
    fun getInternalPluginUpdates(
        buildNumber: BuildNumber? = null,
        indicator: ProgressIndicator? = null,
        updateablePluginsMap: Map<PluginId, IdeaPluginDescriptor?>? = null,
    ): InternalPluginResults {
        val installed = updateablePluginsMap?.mapNotNull { (id, d) -> (d ?: PluginManagerCore.getPlugin(id))?.let { id to it } }?.toMap()
            ?: PluginManagerCore.getPlugins().associateBy { it.pluginId }
        val build = (buildNumber ?: ApplicationInfo.getInstance().build).asString()
        val found = mutableListOf<PluginDownloader>()
        val errors = LinkedHashMap<String?, Exception>()
        for (repository in Extensions.of<UpdateSettingsProvider>("com.intellij.updateSettingsProvider").flatMap { it.getPluginRepositories() }) {
            indicator?.checkCanceled()
            try {
                val uri = URI.create(repository + (if ('?' in repository) "&" else "?") + "build=" + build)
                val response = http.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofInputStream())
                if (response.statusCode() !in 200..299) throw java.io.IOException("HTTP ${response.statusCode()} from $repository")
                val doc = response.body().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
                val nodes = doc.getElementsByTagName("plugin")
                for (i in 0 until nodes.length) {
                    val e = nodes.item(i) as Element
                    val id = PluginId.getId(e.getAttribute("id"))
                    val descriptor = installed[id] ?: continue
                    val version = e.getAttribute("version").ifEmpty { null } ?: continue
                    // Compatibility is left to the repository through the build query parameter,
                    // and no since-build or until-build attribute is read here. The platform
                    // filters out incompatible plugins itself.
                    if (compareVersions(version, descriptor.version) <= 0 || found.any { it.id == id }) continue
                    found += PluginDownloader(id, version, URI.create(repository).resolve(e.getAttribute("url")).toString(), descriptor)
                }
            } catch (e: Exception) {
                if (e is com.intellij.openapi.progress.ProcessCanceledException) throw e
                errors[repository] = e
            }
        }
        // Every update found goes into allEnabled, so allDisabled is always empty in this stub.
        return InternalPluginResults(PluginUpdates(found), errors)
    }

    @JvmStatic fun getPluginUpdates(): Collection<PluginDownloader>? = getInternalPluginUpdates().pluginUpdates.allEnabled.ifEmpty { null }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.', '-'); val y = b.split('.', '-')
        for (i in 0 until maxOf(x.size, y.size)) {
            val p = x.getOrElse(i) { "0" }; val q = y.getOrElse(i) { "0" }
            val c = (p.toIntOrNull() ?: -1).compareTo(q.toIntOrNull() ?: -1).takeIf { it != 0 } ?: p.compareTo(q)
            if (c != 0) return c
        }
        return 0
    }
}

class UpdateSettings private constructor() {
    /**
     * This value is read once from the standin.updates.check system property, which defaults to
     * true, while the platform keeps the setting in its persisted update settings.
     */
    var isCheckNeeded: Boolean = java.lang.Boolean.parseBoolean(System.getProperty("standin.updates.check", "true"))
    var isPluginsCheckNeeded: Boolean = isCheckNeeded
    val pluginsCheckNeeded: Boolean get() = isPluginsCheckNeeded

    companion object {
        private val instance = UpdateSettings()
        @JvmStatic fun getInstance(): UpdateSettings = instance
    }
}
