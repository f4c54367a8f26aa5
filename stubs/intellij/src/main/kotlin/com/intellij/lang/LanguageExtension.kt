// Stand-in for the IntelliJ Platform: per-language extensions declared in plugin.xml with a `language` attribute.
package com.intellij.lang

import com.intellij.standin.Extensions
import java.util.concurrent.ConcurrentHashMap

open class LanguageExtension<T : Any>(val name: String) {
    private val cache = ConcurrentHashMap<String, List<T>>()

    fun forLanguage(language: Language): T? = allForLanguage(language).firstOrNull()

    @Suppress("UNCHECKED_CAST")
    fun allForLanguage(language: Language): List<T> = cache.getOrPut(language.id) {
        Extensions.entries(name).filter { it["language"] == language.id }
            .mapNotNull { e -> Extensions.className(e)?.let { Extensions.instantiate(it) as T } }
    }
}
