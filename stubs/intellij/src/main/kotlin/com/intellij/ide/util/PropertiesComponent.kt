// Stand-in for the IntelliJ Platform: string properties kept for the run (per application or project).
package com.intellij.ide.util

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

open class PropertiesComponent {
    private val values = ConcurrentHashMap<String, String>()

    fun getValue(name: String): String? = values[name]
    fun getValue(name: String, defaultValue: String): String = values[name] ?: defaultValue
    fun setValue(name: String, value: String?) { if (value == null) values.remove(name) else values[name] = value }
    fun setValue(name: String, value: Boolean) = setValue(name, value.toString())
    fun setValue(name: String, value: Int, defaultValue: Int) = setValue(name, if (value == defaultValue) null else value.toString())
    fun unsetValue(name: String) { values.remove(name) }
    fun isValueSet(name: String): Boolean = values.containsKey(name)
    fun getBoolean(name: String, defaultValue: Boolean = false): Boolean = values[name]?.toBoolean() ?: defaultValue
    fun getInt(name: String, defaultValue: Int): Int = values[name]?.toIntOrNull() ?: defaultValue
    fun getLong(name: String, defaultValue: Long): Long = values[name]?.toLongOrNull() ?: defaultValue

    companion object {
        private val app = PropertiesComponent()
        /**
         * One instance per project stays in this map for the whole run, even after the project
         * closes, whereas the platform's is a project service.
         */
        private val projects = ConcurrentHashMap<Project, PropertiesComponent>()
        @JvmStatic fun getInstance(): PropertiesComponent = app
        @JvmStatic fun getInstance(project: Project): PropertiesComponent = projects.getOrPut(project) { PropertiesComponent() }
    }
}
