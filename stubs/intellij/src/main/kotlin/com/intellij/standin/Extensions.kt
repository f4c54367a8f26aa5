// Stand-in for the IntelliJ Platform: instances of the extensions declared in plugin.xml.
package com.intellij.standin

import java.util.concurrent.ConcurrentHashMap

object Extensions {
    private val cache = ConcurrentHashMap<String, List<Any>>()

    /** The class-name attribute an extension element names its class by. */
    private val CLASS_ATTRIBUTES = listOf("implementation", "implementationClass", "instance", "factoryClass", "serviceImplementation", "class")

    fun className(entry: XmlEntry): String? = CLASS_ATTRIBUTES.firstNotNullOfOrNull { entry[it] }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> of(qualifiedName: String): List<T> = cache.getOrPut(qualifiedName) {
        PluginXml.instance.extensions(qualifiedName).mapNotNull { e ->
            // An extension whose class cannot be loaded is left out, as the IDE does, and logged.
            className(e)?.let { name ->
                runCatching { instantiate(name) }.onFailure {
                    com.intellij.openapi.diagnostic.Logger.getInstance(Extensions::class.java).warn("Cannot create extension $name of $qualifiedName", it)
                }.getOrNull()
            }
        }
    } as List<T>

    /** Entries (with their attributes) of an extension point, e.g. to read `language="JAVA"`. */
    fun entries(qualifiedName: String): List<XmlEntry> = PluginXml.instance.extensions(qualifiedName)

    fun instantiate(className: String): Any {
        val cls = Class.forName(className, true, Extensions::class.java.classLoader)
        cls.declaredFields.firstOrNull { it.name == "INSTANCE" && java.lang.reflect.Modifier.isStatic(it.modifiers) }?.let { return it.get(null) }
        return cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    }
}
