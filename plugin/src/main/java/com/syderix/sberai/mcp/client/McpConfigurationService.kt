/*
 * Holds the MCP server configurations as persistent component state and tells registered listeners
 * when they change. The platform calls getState to write the list as XML and loadState to rebuild
 * it, both through the serialize and deserialize helpers. setConfigurations merges a new list by
 * id, reusing existing instances, and only after the stored list is replaced fires removed,
 * changed and added events in that order. Both lists are CopyOnWriteArrayList, so readers iterate
 * over a snapshot while updates happen.
 */
package com.syderix.sberai.mcp.client

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import java.util.concurrent.CopyOnWriteArrayList
import org.jdom.Element

@Service
@State(
    name = "TellaVanMcp",
    storages = [
        Storage("tellavan.mcp.xml"),
    ],
)
public class McpConfigurationService : PersistentStateComponent<Element> {

    private val configurations: MutableList<McpConfiguration> = CopyOnWriteArrayList()

    /**
     * Returns the backing list itself, not a copy; iterating it sees a snapshot because it is
     * copy-on-write.
     */
    public fun getConfigurations(): List<McpConfiguration> {
        return configurations
    }

    /**
     * Each configuration becomes one child of a configurations element, in list order.
     */
    override fun getState(): Element = Element("configurations").let { element ->
        configurations.forEach {
            element.addContent(it.serializeConfiguration())
        }
        element
    }

    override fun loadState(state: Element) {
        // Clearing first makes a reload replace rather than append; children that deserialize to
        // null, such as unknown types, are dropped.
        configurations.clear()
        configurations += state.children.mapNotNull { deserializeConfiguration(it as Element) }
    }

    /**
     * True only when a configuration with this id exists and is not a McpJsonConfiguration; an
     * unknown id gives false.
     */
    public fun isBundled(serverId: String): Boolean = configurations.find { it.id == serverId }?.let { it !is McpJsonConfiguration } ?: false

    /**
     * Matches entries by id. Example: old [1:A, 2:B] and new [1:A with a new name, 3:C] give 1
     * updated in place and reported changed, 3 added, 2 removed. An id whose class differs is
     * treated as added, not changed.
     */
    public fun setConfigurations(configurations: List<McpConfiguration>) {
        val added = mutableListOf<McpConfiguration>()
        val changed = mutableListOf<McpConfiguration>()
        val removed = mutableListOf<McpConfiguration>()
        val newCache = mutableListOf<McpConfiguration>()

        val old = this.configurations.associateBy { it.id }
        configurations.forEach { conf ->
            val oldConf = old[conf.id]
            if (oldConf == null || oldConf::class.java != conf::class.java) {
                added += conf
                newCache += (conf)
            }
            else if (oldConf == conf) {
                newCache += oldConf
            }
            else {
                // Existing instance of the same type is updated in place
                oldConf.name = conf.name
                oldConf.enabled = conf.enabled
                // A type matching none of these branches gets only name and enabled copied.
                when (oldConf) {
                    is StdioMcpConfiguration -> {
                        oldConf.programPath = (conf as StdioMcpConfiguration).programPath
                        oldConf.arguments = conf.arguments
                        oldConf.workingDirectory = conf.workingDirectory
                        oldConf.envData = conf.envData
                    }
                    is AddressBasedMpcConfiguration -> {
                        oldConf.address = (conf as AddressBasedMpcConfiguration).address
                        // toMap copies the headers, so later changes to the incoming map do not
                        // reach the stored instance.
                        oldConf.headers = conf.headers.toMap()
                    }
                    is TokenBasedMcpConfiguration -> {
                        oldConf.address = (conf as TokenBasedMcpConfiguration).address
                        oldConf.token = conf.token
                        oldConf.cert = conf.cert
                        oldConf.skipCertValidation = conf.skipCertValidation
                    }
                    is CredentialsBasedMcpConfiguration -> {
                        oldConf.address = (conf as CredentialsBasedMcpConfiguration).address
                        oldConf.userName = conf.userName
                        oldConf.password = conf.password
                        oldConf.cert = conf.cert
                        oldConf.skipCertValidation = conf.skipCertValidation
                    }
                }
                newCache += (oldConf)
                changed += oldConf
            }
        }
        // Membership uses equals, so an old entry not equal to anything kept or updated here is
        // reported removed.
        removed += old.values.filterNot { it in newCache }

        // The list is swapped before any event fires, so listeners that read getConfigurations see
        // the new state.
        this.configurations.clear()
        this.configurations += newCache
        removed.forEach { fireConfigurationRemoved(it) }
        changed.forEach { fireConfigurationChanged(it) }
        added.forEach { fireConfigurationAdded(it) }
    }

    public companion object {
        public fun getInstance(): McpConfigurationService = service()
    }

    /**
     * All callbacks default to no-ops, so a listener overrides only the events it needs.
     */
    public interface ConfigurationChangeListener {

        public fun added(configuration: McpConfiguration)  {}

        public fun removed(configuration: McpConfiguration)  {}

        public fun changed(configuration: McpConfiguration)  {}
    }

    /**
     * Copy-on-write lets a listener add or remove listeners during a fire loop without breaking
     * the iteration.
     */
    private val listeners: MutableList<ConfigurationChangeListener> = CopyOnWriteArrayList()

    public fun addListener(listener: ConfigurationChangeListener) {
        listeners.add(listener)
    }

    public fun removeListener(listener: ConfigurationChangeListener) {
        listeners.remove(listener)
    }

    private fun fireConfigurationChanged(configuration: McpConfiguration): Unit = listeners.forEach { it.changed(configuration) }

    private fun fireConfigurationAdded(configuration: McpConfiguration): Unit = listeners.forEach { it.added(configuration) }

    private fun fireConfigurationRemoved(configuration: McpConfiguration): Unit = listeners.forEach { it.removed(configuration) }
}
