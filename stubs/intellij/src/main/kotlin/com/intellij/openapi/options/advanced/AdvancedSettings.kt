// Stand-in for the IntelliJ Platform: advanced settings read from system properties (default false/empty).
package com.intellij.openapi.options.advanced

object AdvancedSettings {
    @JvmStatic fun getBoolean(id: String): Boolean = java.lang.Boolean.getBoolean(id)
    @JvmStatic fun getString(id: String): String = System.getProperty(id, "")
    @JvmStatic fun getInt(id: String): Int = Integer.getInteger(id, 0)
}
