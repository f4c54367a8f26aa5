// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

/**
 * Any failure in getting the service gives null here, not only a service that is not registered.
 */
inline fun <reified T : Any> serviceOrNull(): T? = runCatching { service<T>() }.getOrNull()

inline fun <reified T : Any> serviceIfCreated(): T? = ApplicationManager.getApplication().getServiceIfCreated(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> ComponentManager.serviceIfCreated(): T? = getServiceIfCreated(T::class.java)

suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = getService(T::class.java)
