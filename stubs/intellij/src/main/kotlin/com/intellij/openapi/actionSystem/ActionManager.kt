// Stand-in for the IntelliJ Platform: actions are those the plug-in declares in plugin.xml `<actions>`.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.diagnostic.Logger
import com.intellij.standin.Extensions
import com.intellij.standin.PluginXml
import com.intellij.standin.XmlEntry
import java.util.concurrent.ConcurrentHashMap

open class ActionManager {
    private val actions = ConcurrentHashMap<String, AnAction>()

    /** Ids of the `<action>` elements of plugin.xml, in declaration order. */
    val actionIds: List<String> get() = PluginXml.instance.actions.filter { it.tag == "action" }.mapNotNull { it["id"] }

    /** The declared action of that id, built once; an id the plug-in does not declare gets an inert action. */
    fun getAction(actionId: String): AnAction = actions[actionId] ?: synchronized(this) {
        actions.getOrPut(actionId) { create(actionId) }
    }

    fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

    private fun create(id: String): AnAction {
        val entry = PluginXml.instance.actions.firstOrNull { it["id"] == id } ?: return Inert()
        val action = try {
            entry["class"]?.let { Extensions.instantiate(it) as AnAction }
        } catch (e: Exception) {
            log.warn("Cannot create action $id", e)
            null
        } ?: if (entry.tag == "group") DefaultActionGroup(null, entry["popup"] == "true") else Inert()
        val p = action.templatePresentation
        if (p.text == null) p.text = entry["text"]
        if (p.description == null) p.description = entry["description"]
        if (action is DefaultActionGroup && entry.tag == "group") children(entry).forEach(action::add)
        return action
    }

    private fun children(group: XmlEntry): List<AnAction> = group.children.mapNotNull { c ->
        when (c.tag) {
            "action", "group" -> c["id"]?.let(::getAction)
            "reference" -> (c["ref"] ?: c["id"])?.let(::getAction)
            "separator" -> Separator()
            else -> null
        }
    }

    private class Inert : AnAction() {
        override fun actionPerformed(e: AnActionEvent) {}
    }

    companion object {
        private val log = Logger.getInstance(ActionManager::class.java)
        private val instance = ActionManager()
        @JvmStatic fun getInstance(): ActionManager = instance
    }
}
