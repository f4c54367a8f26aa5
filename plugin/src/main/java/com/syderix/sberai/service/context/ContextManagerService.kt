/*
 * Runs and supervises a local context-manager executable as an application-level service, and
 * forwards context, search and indexing requests to it through ContextManagerRequestService at
 * address:port. A single-thread scheduler calls restartIfUnhealthy on a fixed delay. That call
 * polls health, asks the shared State whether to switch off, stop or start, and after a start
 * schedules embedding builds for every open project. search and extractContext mark the state
 * healthy when they succeed, and an extractContext failure that reports missing indexing triggers
 * buildEmbeddings. Child-process output is fed line by line into DebugProvider, and dispose stops
 * the scheduler before killing the process.
 */
package com.syderix.sberai.service.context

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.syderix.sberai.service.context.model.ExtractContextRequest
import com.syderix.sberai.service.context.model.ExtractContextResponse
import com.syderix.sberai.service.context.model.FileItem
import com.syderix.sberai.service.context.request.ContextManagerRequestService
import com.syderix.sberai.service.search.model.SearchModel
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.ContextManagerSettingsService
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.extention.getText
import com.syderix.sberai.util.openapi.EditorUtils
import com.syderix.sberai.util.openapi.PluginUtils
import com.syderix.sberai.widget.toolWindow.debug.DebugProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.nio.charset.Charset
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.apache.commons.codec.digest.DigestUtils

@Service
class ContextManagerService(
    private val address: String = "127.0.0.1",
    private val port: Int = 9052,
) : Disposable {

    /**
     * Shared by the scheduler thread and by request callers; its mark calls and isReadyTo checks
     * drive the lifecycle decisions in restartIfUnhealthy.
     */
    private val state: State = State()

    /**
     * One thread, so the periodic check and the delayed embedding build queued in
     * restartIfUnhealthy never run at the same time.
     */
    private val scheduler = Executors.newScheduledThreadPool(1)
    /**
     * Written under kill's lock but read without it in restartIfUnhealthy, so writes must be
     * visible across threads.
     */
    @Volatile
    private var process: ProcessHandle? = null
    /**
     * The default bulk write of OutputStream calls write(Int) per byte, so bytes collect here
     * until a newline. For example, "ok\n" logs "ok".
     */
    internal val streamHandler = object : OutputStream() {
        val buffer = ByteArrayOutputStream()

        override fun write(b: Int) {
            buffer.write(b)
            if (b.toChar() == '\n') flush()
        }

        override fun flush() {
            // Lines that are blank after trimming are not logged, but the buffer is reset either
            // way.
            val output = String(buffer.toByteArray(), Charset.defaultCharset()).trim()
            if (output.isNotEmpty()) {
                DebugProvider.log(output)
            }
            buffer.reset()
        }

        override fun close() = flush()
    }

    /**
     * Installed on the coroutines launched by terminate, buildEmbeddings and execute, so their
     * failures are logged instead of propagating; socket timeouts get a short message without a
     * stack trace.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            if (exception is SocketTimeoutException) {
                DebugProvider.log("Uncaught exception: socket timed out!")
            } else {
                DebugProvider.log("Caught exception in CoroutineExceptionHandler!", exception)
            }
        }

    }
    private val requestService = ContextManagerRequestService("$address:$port")
    /**
     * Each project gets its own directory under the plugin path, named by the SHA-256 hex of its
     * base path.
     */
    private fun getEmbeddingsPath(project: Project) = "${PluginUtils.tellaVanPluginDescriptor.get().pluginPath}/embeddings/${
        DigestUtils.sha256Hex(project.basePath)
    }"

    /**
     * Resolved on first use in accessExecutable or start, after the plugin descriptor is
     * available.
     */
    private val executablePath by lazy {
        "${PluginUtils.tellaVanPluginDescriptor.get().pluginPath}/models/local-context-manager"
    }

    init {
        // The first check runs 20 seconds after creation, then each next one runs
        // CHECK_INTERVAL_SEC after the previous one finishes.
        scheduler.scheduleWithFixedDelay(
            ::restartIfUnhealthy,
            20,
            CHECK_INTERVAL_SEC,
            TimeUnit.SECONDS
        )
    }

    override fun dispose() {
        // Shutting the scheduler down first means no further periodic check can start a new
        // process after it is killed.
        scheduler.shutdownNow()
        kill()
    }

    // Getting the service creates it, which starts the scheduled health checks
    @Suppress("EmptyFunctionBlock")
    fun initialize() {}

    private fun start() {
        if (!isEnabled()) return

        val health = requestService.health()
        // A non-empty health reply means a server already answers at this address, so it is reused
        // and no process is spawned.
        if (health.isNotEmpty()) {
            state.markHealthy(true)
            DebugProvider.log("Context manager is already running!")
            return
        }

        accessExecutable()

        // Marked as started before the launch, even if the launch below fails and is only logged.
        state.markStarted()

        try {
            val command = listOf(
                executablePath,
                "-p", port.toString(),
                "-h", address,
            )
            process = executeWithoutIO(*command.toTypedArray())
            DebugProvider.log("Started context manager with PID=$process")
        } catch (e: Exception) {
            DebugProvider.log("Failed to start context manager for platform ${PluginUtils.platform.name}!", e)
        }
    }

    /**
     * Synchronized because dispose, the scheduler and terminateOrKill can all reach it. The handle
     * is cleared only after a successful destroy, so a failed kill keeps it for a later attempt.
     */
    @Synchronized
    fun kill() {
        if (process == null) {
            DebugProvider.log("Nothing to kill!")
            process = null
            return
        }
        state.markStopped()

        try {
            val pid = process!!.pid()
            DebugProvider.log("Killing context-manager with PID=${pid}...")
            // Normal termination is tried only when it is supported; if it is unsupported or
            // destroy returns false, destroyForcibly is tried.
            if ((process!!.supportsNormalTermination() && process!!.destroy()) || process!!.destroyForcibly()) {
                process = null
                DebugProvider.log("context-manager killed")
            } else {
                DebugProvider.log("Failed to kill context-manager")
            }
        } catch (e: Exception) {
            DebugProvider.log("Failed to kill context manager!", e)
        }
    }

    fun search(query: String, project: Project): List<SearchModel> {
        if (!isSemanticSearchEnabled()) return emptyList()
        return try {
            // Asks for 5 results from this project's embeddings directory. Any failure yields an
            // empty list without logging and without touching the health state.
            val result = requestService.search(getEmbeddingsPath(project), 5, query)
            state.markHealthy(true)
            result
        } catch (e: Exception) {
            listOf()
        }
    }

    /**
     * Returns null when disabled or on any failure, so callers treat null as "no context".
     */
    @Suppress("TooGenericExceptionCaught")
    fun extractContext(
        project: Project,
        focusedTab: FileItem,
        offset: Int,
        openedTabs: List<FileItem>,
    ): ExtractContextResponse? {
        if (!isEnabled()) return null
        return try {
            // base path is never null because project was created from valid path
            val response = requestService.extractContext(
                ExtractContextRequest(
                    project.basePath!!,
                    focusedTab,
                    offset,
                    openedTabs,
                )
            )
            state.markHealthy(true)
            DebugProvider.log("Extracted snippets: ${response?.snippets}")
            response
        } catch (e: IllegalStateException) {
            // When the server reports that indexing was never started, indexing is launched
            // asynchronously so later requests can succeed; this call still returns null.
            if (e.message?.contains("start-indexing was not called") == true) {
                buildEmbeddings(project)
            }
            DebugProvider.log("Extract-context failed!", e)
            null
        } catch (e: Exception) {
            DebugProvider.log("Extract-context failed!", e)
            null
        }
    }

    fun terminate() {
        // Fire-and-forget: it returns before the shutdown request completes.
        CoroutineScope(Dispatchers.Default).launch(exceptionHandler) {
            terminateOrKill()
        }
    }

    /**
     * Suspending in signature only; the health request blocks the calling thread.
     */
    suspend fun checkHealth() {
        checkHealthInternal()
    }

    private fun checkHealthInternal() {
        if (!isEnabled()) return
        logger.debug("Checking context manager health...")
        val healthResponse = requestService.health()
        val oldValue = state.healthy
        // An empty health reply counts as unhealthy. Messages are logged only on a transition, so
        // a server that stays down logs "unhealthy" once rather than every interval.
        state.markHealthy(healthResponse.isNotEmpty())
        if (oldValue != state.healthy) {
            if (healthResponse.isEmpty()) {
                DebugProvider.log("Context-manager is unhealthy!")
            } else {
                DebugProvider.log("Context-manager health returned $healthResponse")
            }
        }
    }

    private fun restartIfUnhealthy() {
        // Turning the setting off makes the next tick kill any process this service launched.
        if (!isEnabled()) {
            if (process != null) kill()
            return
        }

        try {
            // Caught so the periodic task keeps running; scheduleWithFixedDelay suppresses all
            // later runs once a run throws.
            checkHealthInternal()
        } catch (e: Exception) {
            DebugProvider.log("Failed to check health!", e)
        }

        val currentState = state
        // Switching off returns before the stop and start checks, so neither happens in that tick.
        if (currentState.isReadyToSwitchOff()) {
            DebugProvider.log("Switching context manager off...")
            currentState.markSwitchedOff()
            return
        }

        if (currentState.isReadyToStop()) {
            DebugProvider.log("Stopping context manager...")
            terminateOrKill()
        }
        // Both stop and start are checked in the same tick, so one run can stop and restart the
        // manager if the state allows.
        if (currentState.isReadyToStart()) {
            DebugProvider.log("Starting context manager...")
            try {
                start()
            } catch (e: Exception) {
                DebugProvider.log("Failed to start context manager!", e)
            }
            // Runs 20 seconds later on the same single thread, before the next periodic check. It
            // therefore sees healthy as last set by start, search, extractContext or the previous
            // check.
            scheduler.schedule({
                if (state.healthy) {
                    val openProjects = ProjectManager.getInstance().openProjects
                    for (project in openProjects) {
                        buildEmbeddings(project)
                    }
                }
            }, 20, TimeUnit.SECONDS)
        }
    }

    /**
     * The state is marked stopped before the shutdown request. A ProtocolException is taken to
     * mean the server is already gone, and any other failure falls back to killing the local
     * process.
     */
    private fun terminateOrKill() {
        if (!isEnabled()) return
        state.markStopped()
        try {
            DebugProvider.log("Terminating context-manager...")
            requestService.terminate()
        } catch (e: ProtocolException) {
            DebugProvider.log("No need to terminate context manager \u2013 it's already not running", e)
        } catch (e: Exception) {
            DebugProvider.log("Can't terminate context manager!", e)
            kill()
        }
    }

    fun buildEmbeddings(project: Project) {
        // Disposed projects are skipped; the indexing request runs on a background coroutine.
        if (!isEnabled() || project.isDisposed) return
        CoroutineScope(Dispatchers.Default).launch(exceptionHandler) {
            buildEmbeddingsInternal(project)
        }
    }

    private fun buildEmbeddingsInternal(project: Project) {
        val searchPath = project.basePath
        if (searchPath == null) {
            DebugProvider.log("Can't build indices: project base path is null")
            return
        }
        DebugProvider.log("Starting to build indices for ${searchPath}")

        // base path is never null because project was created from valid path
        val response = requestService.startIndexing(project.basePath!!)
        DebugProvider.log("Context-manager status: ${response.status}")
    }

    /**
     * Does nothing on Windows. Elsewhere it makes the file executable, and on macOS it also
     * removes the quarantine attribute. Each command gets up to 30 seconds, and a failure or
     * timeout is logged while start goes on regardless.
     */
    private fun accessExecutable() {
        if (PluginUtils.platform == PluginUtils.Platform.Windows) return

        try {
            execute("chmod", "+x", executablePath).onExit().get(30, TimeUnit.SECONDS)
        } catch (e: Exception) {
            DebugProvider.log(
                "Failed to run executable access command for platform ${PluginUtils.platform.name}:",
                e
            )
        }
        if (PluginUtils.platform != PluginUtils.Platform.MacOS) return

        try {
            execute("xattr", "-d", "com.apple.quarantine", executablePath).onExit().get(30, TimeUnit.SECONDS)
        } catch (e: Exception) {
            DebugProvider.log(
                "Failed to run executable access command for platform ${PluginUtils.platform.name}:",
                e
            )
        }

    }

    private fun execute(vararg command: String): ProcessHandle {
        DebugProvider.log("Executing: ${command.joinToString(" ")}")
        // Stderr is merged into stdout so a single pump carries all output to streamHandler.
        val process = command.let(::ProcessBuilder)
            .redirectErrorStream(true)
            .start()
        CoroutineScope(Dispatchers.IO).launch(exceptionHandler) {
            // Reads until the child closes its output; the final flush logs a last line that lacks
            // a trailing newline.
            process.inputStream.transferTo(streamHandler)
            streamHandler.flush()
        }
        return process.toHandle()
    }

    private fun executeWithoutIO(vararg command: String): ProcessHandle {
        DebugProvider.log("Executing: ${command.joinToString(" ")}")
        // Both streams are discarded so the child never blocks on an unread pipe; it runs in the
        // JVM temp directory.
        val process = command.let(::ProcessBuilder)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .directory(File(System.getProperty("java.io.tmpdir")))
            .start()
        return process.toHandle()
    }

    /**
     * The settings are read on every call, so a change takes effect on the next check or request.
     */
    private fun isEnabled() = AppSettingsState.isContextManagerEnabled
    private fun isSemanticSearchEnabled() = AppSettingsState.isSemanticSearchEnabled

    companion object {

        fun getInstance(): ContextManagerService {
            return ApplicationManager.getApplication().getService(ContextManagerService::class.java)
        }

        fun getSnippets(project: Project?, document: Document, offset: Int): List<FileItem> {
            // Returns an empty list when the feature flag or the setting is off, the project is
            // null, or the document has no backing file. Otherwise it makes a blocking request on
            // the caller's thread.
            if (!Feature.CONTEXT_MANAGER.isEnabled() || !AppSettingsState.isContextManagerEnabled || project == null) return emptyList()

            val file = FileDocumentManager.getInstance().getFile(document)
            file ?: return emptyList()
            // Opened tabs are sent only when the settings enable them; otherwise only the focused
            // file goes out.
            val openTabs = if (service<ContextManagerSettingsService>().settings.useOpenedTabContext) {
                EditorUtils.getOpenFiles(project, file)
            } else {
                listOf()
            }

            val focusedTabText = getInstance().extractContext(
                project,
                FileItem(file.path, document.text),
                offset,
                openTabs.map { FileItem(it.path, it.getText()) }
            )
            return focusedTabText?.snippets ?: emptyList()
        }

        val logger = Logger.getInstance(ContextManagerService::class.java)

        val START_DURATION: Duration = Duration.ofSeconds(40)
        val STOP_DURATION: Duration = Duration.ofSeconds(10)
        const val CHECK_INTERVAL_SEC = 30L
        const val MAX_RESTARTS = 10
    }
}
