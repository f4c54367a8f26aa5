// Stand-in for the IntelliJ Platform: one service instance per application or project.
package com.intellij.standin

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

/**
 * Builds services declared in plugin.xml (`applicationService`/`projectService`, interface to
 * implementation) or the `@Service` class itself, with the constructor it has: none, Project,
 * CoroutineScope, or both.
 */
class ServiceContainer(private val project: Project?, private val parent: Disposable) {
    private val instances = ConcurrentHashMap<Class<*>, Any>()
    private val lock = Any()
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        Disposer.register(parent, Disposable { scope.cancel() })
    }

    fun <T : Any> getIfCreated(type: Class<T>): T? = type.cast(instances[type])

    fun <T : Any> get(type: Class<T>): T {
        instances[type]?.let { return type.cast(it) }
        synchronized(lock) {
            instances[type]?.let { return type.cast(it) }
            val impl = implementationOf(type)
            val created = construct(impl)
            instances[type] = created
            if (created is PersistentStateComponent<*>) StateStore.load(created, project)
            if (created is Disposable) Disposer.register(parent, created)
            return type.cast(created)
        }
    }

    private fun implementationOf(type: Class<*>): Class<*> {
        val tag = if (project == null) "com.intellij.applicationService" else "com.intellij.projectService"
        // Only serviceInterface and serviceImplementation are looked at, so attributes the IDE
        // honours, such as testServiceImplementation, os or preload, have no effect, and every
        // service is built lazily on first get.
        val entry = PluginXml.instance.extensions(tag).firstOrNull {
            it["serviceInterface"] == type.name || it["serviceImplementation"] == type.name
        }
        val name = entry?.get("serviceImplementation") ?: return type
        return Class.forName(name, true, type.classLoader)
    }

    private fun construct(impl: Class<*>): Any {
        val ctors = impl.declaredConstructors.sortedByDescending { it.parameterCount }
        for (c in ctors) {
            val args = c.parameterTypes.map { p ->
                when {
                    project != null && p.isAssignableFrom(Project::class.java) -> project
                    p == CoroutineScope::class.java -> scope
                    else -> null
                }
            }
            if (args.any { it == null }) continue
            c.isAccessible = true
            return c.newInstance(*args.toTypedArray())
        }
        // A Kotlin `object` declared as a service.
        impl.declaredFields.firstOrNull { it.name == "INSTANCE" }?.let { return it.get(null) }
        error("No usable constructor for service ${impl.name}")
    }
}
