// Stand-in for the IntelliJ Platform: a registry key's value is the system property of the same name
// (`-Dkey=value`), else the default the plug-in declares in plugin.xml (`registryKey` extensions).
// Option lists like "[a|b*|c]" select the starred option.
package com.intellij.openapi.util.registry

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.standin.PluginXml
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class RegistryValue internal constructor(val key: String) {
    private val listeners = CopyOnWriteArrayList<RegistryValueListener>()
    @Volatile private var override: String? = null

    private val default: String? get() = PluginXml.instance.extensions("com.intellij.registryKey").firstOrNull { it["key"] == key }?.get("defaultValue")
    private val raw: String? get() = override ?: System.getProperty(key) ?: default

    val isOptions: Boolean get() = raw?.let { it.startsWith("[") && it.endsWith("]") } == true
    val options: List<String> get() = if (isOptions) raw!!.removeSurrounding("[", "]").split('|').map { it.removeSuffix("*") } else emptyList()
    val selectedOption: String? get() =
        if (isOptions) raw!!.removeSurrounding("[", "]").split('|').firstOrNull { it.endsWith("*") }?.removeSuffix("*") ?: options.firstOrNull() else raw

    fun asString(): String = selectedOption ?: throw java.util.MissingResourceException("Registry key $key is not set", "Registry", key)
    /**
     * A key with no value gives false here; IntelliJ throws MissingResourceException for an
     * undefined key, as asString does in this stub.
     */
    fun asBoolean(): Boolean = selectedOption.toBoolean()
    fun asInteger(): Int = asString().trim().toInt()
    fun asDouble(): Double = asString().trim().toDouble()

    fun setValue(value: String) {
        listeners.forEach { it.beforeValueChanged(this) }
        override = value
        listeners.forEach { it.afterValueChanged(this) }
    }
    fun setValue(value: Boolean) = setValue(value.toString())
    fun setSelectedOption(option: String) = setValue("[" + options.joinToString("|") { if (it == option) "$it*" else it } + "]")

    fun addListener(listener: RegistryValueListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    fun addListener(listener: RegistryValueListener, scope: kotlinx.coroutines.CoroutineScope) {
        listeners.add(listener)
        scope.coroutineContext[kotlinx.coroutines.Job]?.invokeOnCompletion { listeners.remove(listener) }
    }

    override fun toString() = "$key=${raw}"
}

interface RegistryValueListener {
    fun beforeValueChanged(value: RegistryValue) {}
    fun afterValueChanged(value: RegistryValue) {}
}

object Registry {
    private val values = ConcurrentHashMap<String, RegistryValue>()

    @JvmStatic fun get(key: String): RegistryValue = values.getOrPut(key) { RegistryValue(key) }
    @JvmStatic fun `is`(key: String): Boolean = get(key).asBoolean()
    @JvmStatic fun `is`(key: String, defaultValue: Boolean): Boolean = get(key).selectedOption?.toBoolean() ?: defaultValue
    @JvmStatic fun intValue(key: String): Int = get(key).asInteger()
    @JvmStatic fun intValue(key: String, defaultValue: Int): Int = get(key).selectedOption?.trim()?.toIntOrNull() ?: defaultValue
    @JvmStatic fun stringValue(key: String): String = get(key).asString()
    @JvmStatic fun doubleValue(key: String): Double = get(key).asDouble()
}
