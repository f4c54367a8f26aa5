package com.syderix.sberai.lifecycle.plugin

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/**
 * Checks that the plug-in is installed whole before a project's setup runs: its descriptor and
 * the resources every part reads must be on its class path. A failed check is reported once per
 * project and stops that project's setup.
 */
object PluginIntegrityCheck {
    private val logger = Logger.getInstance(PluginIntegrityCheck::class.java)

    private val REQUIRED_RESOURCES = listOf(
        "META-INF/plugin.xml",
        "messages/TellaVanBundle.properties",
    )

    private val reported = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Project, Boolean>())

    fun verifyOrReport(project: Project): Boolean {
        val loader = PluginIntegrityCheck::class.java.classLoader
        val missing = REQUIRED_RESOURCES.filter { loader.getResource(it) == null }
        if (missing.isEmpty()) return true
        if (synchronized(reported) { reported.add(project) }) {
            logger.error("The plug-in installation is damaged, missing: ${missing.joinToString()}; project '${project.name}' is not set up")
        }
        return false
    }
}
