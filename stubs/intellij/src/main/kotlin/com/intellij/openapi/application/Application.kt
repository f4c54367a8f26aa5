// Stand-in for the IntelliJ Platform: the application runs pooled work on an executor and UI work
// on the Swing thread; read and write actions run directly.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.standin.ServiceContainer
import com.intellij.standin.PluginXml
import com.intellij.util.messages.MessageBus
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope

open class Application internal constructor(val isHeadlessEnvironment: Boolean) : ComponentManager {
    private val root = com.intellij.openapi.util.Disposer.newDisposable("application")
    private val services = ServiceContainer(null, root)
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "ApplicationImpl pooled thread").apply { isDaemon = true } } as java.util.concurrent.ThreadPoolExecutor
    internal val isPoolBusy: Boolean get() = pool.activeCount > 0 || pool.queue.isNotEmpty()
    override val messageBus: MessageBus = MessageBus(null) { topic ->
        MessageBus.declaredListeners(PluginXml.instance.applicationListeners, topic) { it.getDeclaredConstructor().apply { isAccessible = true }.newInstance() }
    }
    @Volatile private var disposedFlag = false
    override val isDisposed: Boolean get() = disposedFlag
    override val coroutineScope: CoroutineScope get() = services.scope

    val isUnitTestMode: Boolean get() = java.lang.Boolean.getBoolean("idea.is.unit.test")
    val isCommandLine: Boolean get() = isHeadlessEnvironment
    val isInternal: Boolean get() = java.lang.Boolean.getBoolean("idea.is.internal")
    val isEAP: Boolean get() = false
    val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()
    /**
     * Always true here, while the platform allows writes only on the dispatch thread inside a
     * write action.
     */
    val isWriteAccessAllowed: Boolean get() = true
    val isReadAccessAllowed: Boolean get() = true
    val defaultModalityState: ModalityState get() = ModalityState.NON_MODAL

    override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)
    override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = services.getIfCreated(serviceClass)

    fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)
    fun <T> executeOnPooledThread(action: Callable<T>): Future<T> = pool.submit(action)

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
    fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)
    /**
     * The expired condition and the modality state are ignored, while the platform skips a
     * runnable whose condition has become true.
     */
    fun invokeLater(runnable: Runnable, expired: com.intellij.openapi.util.Condition<*>) = SwingUtilities.invokeLater(runnable)
    fun invokeLater(runnable: Runnable, state: ModalityState, expired: com.intellij.openapi.util.Condition<*>) = SwingUtilities.invokeLater(runnable)

    fun invokeAndWait(runnable: Runnable) {
        if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)
    }

    fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)

    /**
     * These run directly, without the read or write lock the platform takes.
     */
    fun runReadAction(action: Runnable) = action.run()
    fun <T> runReadAction(computation: Computable<T>): T = computation.compute()
    fun <T, E : Throwable> runReadAction(computation: ThrowableComputable<T, E>): T = computation.compute()
    fun runWriteAction(action: Runnable) = action.run()
    fun <T> runWriteAction(computation: Computable<T>): T = computation.compute()
    fun <T, E : Throwable> runWriteAction(computation: ThrowableComputable<T, E>): T = computation.compute()

    /**
     * These never check, while the platform reports calls from the wrong thread or without read
     * access.
     */
    fun assertIsDispatchThread() {}
    fun assertReadAccessAllowed() {}
    fun assertIsNonDispatchThread() {}

    fun addApplicationListener(listener: Any, parent: Disposable) {}

    /**
     * This exits instead of restarting as the platform does.
     */
    fun restart() = exit()

    fun exit() {
        dispose()
        System.exit(0)
    }

    override fun dispose() {
        if (disposedFlag) return
        runCatching { messageBus.syncPublisher(com.intellij.ide.AppLifecycleListener.TOPIC).appClosing() }
        disposedFlag = true
        com.intellij.standin.StateStore.saveAll()
        com.intellij.openapi.util.Disposer.dispose(root)
        pool.shutdownNow()
    }

    internal companion object
}

object ApplicationManager {
    private var application: Application? = null

    @JvmStatic
    fun getApplication(): Application = application ?: synchronized(this) {
        application ?: Application(java.awt.GraphicsEnvironment.isHeadless()).also { application = it }
    }

    /** Called by the stand-in launcher before anything else. */
    @JvmStatic
    fun start(headless: Boolean): Application = synchronized(this) {
        Application(headless).also {
            application = it
            Runtime.getRuntime().addShutdownHook(Thread { com.intellij.standin.StateStore.saveAll() })
        }
    }
}
