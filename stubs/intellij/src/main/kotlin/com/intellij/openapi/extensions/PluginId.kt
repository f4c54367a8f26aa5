// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.extensions

class PluginId private constructor(val idString: String) : Comparable<PluginId> {
    override fun compareTo(other: PluginId) = idString.compareTo(other.idString)
    override fun equals(other: Any?) = other is PluginId && other.idString == idString
    override fun hashCode() = idString.hashCode()
    override fun toString() = idString

    companion object {
        /**
         * A new object each call, while IntelliJ interns one per id.
         */
        @JvmStatic fun getId(idString: String): PluginId = PluginId(idString)
    }
}
