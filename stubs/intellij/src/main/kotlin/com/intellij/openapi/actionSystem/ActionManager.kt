// Stand-in for the IntelliJ Platform: actions are those the plug-in declares in plugin.xml `<actions>`.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.diagnostic.Logger
import com.intellij.standin.Extensions
import com.intellij.standin.PluginXml
import com.intellij.standin.XmlEntry
import com.intellij.openapi.util.IconLoader
import java.util.Locale
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

open class ActionManager {
    private val actions = ConcurrentHashMap<String, AnAction>()

    /** Ids of the `<action>` elements of plugin.xml, in declaration order. */
    val actionIds: List<String> get() = PluginXml.instance.actions.filter { it.tag == "action" }.mapNotNull { it["id"] }

    /**
     * The declared action of that id, built when first asked for (to update, perform or look it up), as
     * the IDE does; an id the plug-in does not declare gets an inert action.
     */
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
        val stub = stubPresentation(id)
        if (p.text == null) p.text = stub.text
        if (p.description == null) p.description = stub.description
        if (p.icon == null) p.icon = stub.icon
        if (action is DefaultActionGroup && entry.tag == "group") children(entry).forEach(action::add)
        return action
    }

    /**
     * What the IDE shows of a declared action before its class is loaded: `text`, `description` and
     * `icon` from plugin.xml, else `action.<id>.text`/`.description` (`group.<id>…`) from the plug-in's bundle.
     */
    fun stubPresentation(id: String): Presentation {
        val entry = PluginXml.instance.actions.firstOrNull { it["id"] == id } ?: return Presentation(id)
        fun bundle(key: String) = PluginXml.instance.bundle?.let { name ->
            runCatching { ResourceBundle.getBundle(name, Locale.getDefault(), loader).getString("${entry.tag}.$id.$key") }.getOrNull()
        }
        return Presentation(entry["text"] ?: bundle("text")).apply {
            description = entry["description"] ?: bundle("description")
            icon = entry["icon"]?.let(::icon)
        }
    }

    /** Ids of the actions and groups declared with `<add-to-group group-id="[groupId]"/>`, in declaration order. */
    fun idsInGroup(groupId: String): List<String> = PluginXml.instance.actions
        .filter { a -> a.children.any { it.tag == "add-to-group" && it["group-id"] == groupId } }.mapNotNull { it["id"] }

    /** A path on the class path, or a field such as `AllIcons.General.Add`. */
    private fun icon(ref: String): Icon? =
        if (ref.startsWith("/")) IconLoader.findIcon(ref, loader)
        else runCatching {
            Class.forName("com.intellij.icons." + ref.substringBeforeLast('.').replace('.', '$'), true, loader)
                .getField(ref.substringAfterLast('.')).get(null) as Icon
        }.getOrNull()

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
        private val loader = ActionManager::class.java.classLoader
        private val instance = ActionManager()
        @JvmStatic fun getInstance(): ActionManager = instance
    }
}
