// Stand-in for the IntelliJ Platform: extensions come from the plug-in's plugin.xml.
package com.intellij.openapi.extensions

import com.intellij.standin.Extensions

class ExtensionPointName<T : Any>(val name: String) {
    val extensionList: List<T> get() = Extensions.of(name)
    val extensions: Array<Any> get() = extensionList.toTypedArray<Any>()
    fun getExtensions(): List<T> = extensionList
    /**
     * Exceptions thrown by the consumer are silently dropped here, whereas the platform logs them.
     */
    fun forEachExtensionSafe(consumer: (T) -> Unit) = extensionList.forEach { runCatching { consumer(it) } }
    fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull(predicate)
    fun hasAnyExtensions(): Boolean = extensionList.isNotEmpty()

    companion object {
        @JvmStatic fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
    }
}
