// Stand-in for the IntelliJ Platform: reads the plug-in's own META-INF/plugin.xml from the class path.
package com.intellij.standin

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** One element under `<extensions>`, `<actions>` or `<applicationListeners>`/`<projectListeners>`. */
class XmlEntry(val tag: String, val attributes: Map<String, String>, val children: List<XmlEntry>) {
    operator fun get(name: String): String? = attributes[name]
}

/** The parts of plugin.xml the stand-in host acts on. */
class PluginXml(
    val id: String,
    /** Extensions by qualified extension point name, e.g. `com.intellij.toolWindow`. */
    val extensions: Map<String, List<XmlEntry>>,
    val applicationListeners: List<XmlEntry>,
    val projectListeners: List<XmlEntry>,
    /** `<action>` and `<group>` elements, nested groups flattened. */
    val actions: List<XmlEntry>,
    val name: String = id,
    val version: String = "",
    /** The `<resource-bundle>` that action texts are read from (`action.<id>.text`). */
    val bundle: String? = null,
) {
    fun extensions(qualifiedName: String): List<XmlEntry> = extensions[qualifiedName].orEmpty()

    companion object {
        val instance: PluginXml by lazy { load() }

        // Only this one resource is parsed, so descriptors that the IDE merges in through
        // `<depends config-file>` or `<xi:include>` are not read.
        private fun load(): PluginXml {
            val url = PluginXml::class.java.classLoader.getResource("META-INF/plugin.xml")
                ?: return PluginXml("", emptyMap(), emptyList(), emptyList(), emptyList())
            val doc = url.openStream().use {
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
            }
            val root = doc.documentElement
            val id = root.child("id")?.textContent?.trim().orEmpty()
            val extensions = LinkedHashMap<String, MutableList<XmlEntry>>()
            for (ext in root.children("extensions")) {
                val ns = ext.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
                for (e in ext.childElements()) {
                    // Tag names are relative to the namespace, dotted ones too (`inline.completion.provider`).
                    val name = "$ns.${e.tagName}"
                    extensions.getOrPut(name) { mutableListOf() }.add(e.toEntry())
                }
            }
            fun listeners(tag: String) = root.children(tag).flatMap { it.childElements() }.map { it.toEntry() }
            val actions = mutableListOf<XmlEntry>()
            fun collect(e: Element) {
                for (c in e.childElements()) {
                    if (c.tagName == "action" || c.tagName == "group") actions.add(c.toEntry())
                    if (c.tagName == "group") collect(c)
                }
            }
            root.children("actions").forEach(::collect)
            return PluginXml(id, extensions, listeners("applicationListeners"), listeners("projectListeners"), actions,
                root.child("name")?.textContent?.trim() ?: id, root.child("version")?.textContent?.trim().orEmpty(),
                root.child("resource-bundle")?.textContent?.trim())
        }

        private fun Element.childElements(): List<Element> {
            val out = mutableListOf<Element>()
            val nodes = childNodes
            for (i in 0 until nodes.length) (nodes.item(i) as? Element)?.let(out::add)
            return out
        }

        private fun Element.children(tag: String) = childElements().filter { it.tagName == tag }
        private fun Element.child(tag: String) = children(tag).firstOrNull()

        private fun Element.toEntry(): XmlEntry {
            val attrs = LinkedHashMap<String, String>()
            for (i in 0 until attributes.length) attributes.item(i).let { attrs[it.nodeName] = it.nodeValue }
            if (attrs["text"] == null && childElements().isEmpty() && textContent.isNotBlank())
                attrs["#text"] = textContent.trim()
            return XmlEntry(tagName, attrs, childElements().map { it.toEntry() })
        }
    }
}
