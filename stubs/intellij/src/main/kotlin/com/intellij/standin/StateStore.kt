// Stand-in for the IntelliJ Platform: persistent state components keep their state for the run and,
// when the application ends, in XML files under the config folder (options/<state name>.xml).
package com.intellij.standin

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.XmlSerializer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.jdom.Element
import org.jdom.input.SAXBuilder
import org.jdom.output.Format
import org.jdom.output.XMLOutputter

object StateStore {
    private val log = Logger.getInstance(StateStore::class.java)
    private val states = ConcurrentHashMap<String, Any>()
    private val live = ConcurrentHashMap<String, PersistentStateComponent<*>>()

    private fun key(component: PersistentStateComponent<*>, project: Project?): String {
        val name = component.javaClass.getAnnotation(State::class.java)?.name ?: component.javaClass.name
        return if (project == null) name else "$name.${project.locationHash}"
    }

    private fun file(key: String): Path = Path.of(PathManager.getConfigPath(), "options", key.replace(Regex("[^\\w.-]"), "_") + ".xml")

    @Suppress("UNCHECKED_CAST")
    @JvmOverloads
    fun load(component: PersistentStateComponent<*>, project: Project? = null) {
        val key = key(component, project)
        live[key] = component
        val c = component as PersistentStateComponent<Any>
        val saved = states[key] ?: runCatching { fromDisk(key, c) }.onFailure { log.warn("Cannot read the state $key", it) }.getOrNull()
        if (saved != null) c.loadState(saved) else c.noStateLoaded()
        c.initializeComponent()
    }

    private fun fromDisk(key: String, component: PersistentStateComponent<Any>): Any? {
        if (System.getProperty("standin.state.persist") == "false") return null
        val f = file(key)
        if (!Files.isRegularFile(f)) return null
        val element = Files.newInputStream(f).use { SAXBuilder().build(it).rootElement.clone() as Element }
        val template = component.getState() ?: return null
        return if (template is Element) element else XmlSerializer.deserialize(element, template.javaClass)
    }

    fun save(component: PersistentStateComponent<*>, project: Project? = null) {
        component.getState()?.let { states[key(component, project)] = it }
    }

    /** Writes the state of every loaded component to disk; the application calls this when it ends. */
    fun saveAll() {
        if (System.getProperty("standin.state.persist") == "false") return
        for ((key, component) in live) {
            runCatching {
                val state = component.getState() ?: return@runCatching
                states[key] = state
                val element = XmlSerializer.serialize(state)
                Files.createDirectories(file(key).parent)
                Files.newOutputStream(file(key)).use { XMLOutputter(Format.getPrettyFormat()).output(org.jdom.Document(element), it) }
            }.onFailure { log.warn("Cannot save the state $key", it) }
        }
    }
}
