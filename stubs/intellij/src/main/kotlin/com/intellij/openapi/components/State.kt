// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [], val reloadable: Boolean = true, val reportStatistic: Boolean = true)

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String = "", val roamingType: RoamingType = RoamingType.DEFAULT, val deprecated: Boolean = false)

enum class RoamingType { DISABLED, LOCAL, DEFAULT, PER_OS }

object ServiceManager {
    @JvmStatic fun <T : Any> getService(serviceClass: Class<T>): T = com.intellij.openapi.application.ApplicationManager.getApplication().getService(serviceClass)
    @JvmStatic fun <T : Any> getService(project: Project, serviceClass: Class<T>): T = project.getService(serviceClass)
}

/**
 * Throws a plain RuntimeException that names the service class and the manager.
 */
fun serviceNotFoundError(componentManager: ComponentManager, serviceClass: Class<*>): Nothing =
    throw RuntimeException("Cannot find service ${serviceClass.name} in $componentManager")
