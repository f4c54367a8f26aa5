// Stand-in for the IntelliJ Platform: a project is a folder on disk.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Disposer
import com.intellij.standin.PluginXml
import com.intellij.standin.ServiceContainer
import com.intellij.util.messages.MessageBus
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

open class Project(val basePath: String?, val name: String) : ComponentManager {
    private val root = Disposer.newDisposable("project $name")
    private val services = ServiceContainer(this, root)
    override val messageBus: MessageBus = MessageBus(ApplicationManager.getApplication().messageBus) { topic ->
        MessageBus.declaredListeners(PluginXml.instance.projectListeners, topic) { cls ->
            cls.declaredConstructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0].isAssignableFrom(Project::class.java) }
                ?.apply { isAccessible = true }?.newInstance(this)
                ?: cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        }
    }
    @Volatile private var disposedFlag = false
    override val isDisposed: Boolean get() = disposedFlag
    val isOpen: Boolean get() = !isDisposed
    /**
     * Always true here, and isDefault is always false even for ProjectManager's default project;
     * the platform reports isInitialized false until opening has finished, and isDefault true for
     * the default project.
     */
    val isInitialized: Boolean get() = true
    val isDefault: Boolean get() = false
    val locationHash: String get() = Integer.toHexString((basePath ?: name).hashCode())
    val projectFilePath: String? get() = basePath?.let { "$it/.idea/misc.xml" }
    val presentableUrl: String? get() = basePath
    val baseDir: com.intellij.openapi.vfs.VirtualFile? get() = guessProjectDir()
    val projectFile: com.intellij.openapi.vfs.VirtualFile? get() = projectFilePath?.let { com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(it) }
    override val coroutineScope: CoroutineScope get() = services.scope

    override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)
    override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = services.getIfCreated(serviceClass)

    override fun dispose() {
        if (disposedFlag) return
        disposedFlag = true
        Disposer.dispose(this)
        messageBus.dispose()
        Disposer.dispose(root)
        ProjectManager.getInstance().closed(this)
    }

    override fun toString() = "Project(name=$name, path=$basePath)"

    companion object {
        /** Opens a folder as a project. */
        @JvmStatic
        fun open(dir: Path): Project {
            val abs = dir.toAbsolutePath().normalize()
            return Project(abs.toString(), abs.fileName?.toString() ?: abs.toString()).also { ProjectManager.getInstance().opened(it) }
        }
    }
}
