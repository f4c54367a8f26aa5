/*
 * Builds a similarity index for the project's base path on one background thread and answers
 * snippet queries from it. startIndexing creates a ServiceSimilarityHelper from the
 * context-manager settings and runs its start on indexingExecutor. It publishes the helper into
 * the shared storage reference only when the first error is not for the project root. getSnippets
 * and getSnippetsAsync read that reference, add the text of open tabs when the setting allows, and
 * query the helper, returning empty lists while nothing is published. dispose sets a flag, cancels
 * the job and shuts the executor down, so a helper that finishes later still gets stopped.
 */
package com.syderix.sberai.ctxmngr

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.ctxmngr.helper.FeatureFlags
import com.syderix.sberai.ctxmngr.helper.ServiceSimilarityHelper
import com.syderix.sberai.ctxmngr.utils.ConfigFileHelper
import com.syderix.sberai.service.context.model.FileItem
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.ContextManagerSettingsService
import com.syderix.sberai.util.extention.getText
import com.syderix.sberai.util.openapi.EditorUtils
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

@Service(Service.Level.PROJECT)
class NativeContextManager(val project: Project) : Disposable {

    companion object {
        val logger: Logger = Logger.getInstance(NativeContextManager::class.java)
    }

    /**
     * Counts indexing runs that reach publication; its value appears only in the completion log
     * line.
     */
    private val uniqueID = AtomicInteger(0)
    private val logger: Logger = Logger.getInstance(NativeContextManager::class.java)
    /**
     * Holds the published helper; it is null before the first successful run and after
     * stopIndexing, and every query goes through it.
     */
    private val storage = AtomicReference<ServiceSimilarityHelper>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Future of the most recent indexing task; it is null before the first start and right after
     * jobCancel.
     */
    private var job: Future<*>? = null
    /**
     * A single thread runs indexing tasks one at a time in submission order.
     */
    private val indexingExecutor = Executors.newSingleThreadExecutor()
    @Volatile
    private var disposed = false

    init {
        logger.info("Initializing native context-manager")
    }

    fun startIndexing() {
        // Returns while an earlier task is still queued or running, so only one run is pending at
        // once.
        if (job != null && !job!!.isDone) {
            return
        }

        val projectPathStr = project.basePath ?: return
        val projectPath = Path.of(projectPathStr)

        // Also refuses when a helper is already published, so a finished index is never rebuilt
        // until stopIndexing clears storage, as jobCancel does.
        if (storage.get() != null || (job != null && !job!!.isDone)) {
            logger.info("Indexing $projectPathStr already started")
            return
        }

        val settings = service<ContextManagerSettingsService>().settings

        // The last argument is always an empty list, and the configured directories are passed as
        // mutable paths.
        val newSimilarityHelper = ServiceSimilarityHelper(
            AppExecutorUtil.getAppExecutorService(),
            AppExecutorUtil.getAppScheduledExecutorService(),
            ConfigFileHelper(),
            projectPath,
            FeatureFlags(settings.isAutoIndex, settings.useGitignore, settings.useCodebaseIndex),
            settings.directories.map { Path.of(it) }.toMutableList(),
            listOf(),
        )

        job = indexingExecutor.submit {
            try {
                logger.info("Starting indexing for project: $projectPathStr")

                val errors = newSimilarityHelper.start()

                // Only an error whose path equals the project root counts as failure. For a root
                // of /p, an error for /p aborts the run, while one for /p/sub is logged and the
                // helper is still published.
                if (errors.firstOrNull()?.path == projectPath.toString()) {
                    logger.info("Indexing failed ${errors.first().text}")
                    return@submit
                }

                // The atomic swap lets concurrent readers see either the old or the new helper,
                // never neither, and the replaced one is stopped.
                storage.getAndSet(newSimilarityHelper)?.stop()
                // dispose may run while start() is still working; checking after publishing
                // ensures the late helper is cleared and stopped.
                if (disposed) {
                    stopIndexing()
                }

                logger.info(
                    "Indexing completed id=${uniqueID.incrementAndGet()}, projectPath=${projectPath}, errors=${errors}"
                )
            } catch (e: CancellationException) {
                logger.info("Indexing job cancelled")
            } catch (e: Throwable) {
                logger.error("Indexing failed", e)
            }
        }
    }

    fun jobCancel() {
        // The helper is stopped first so the storage check in startIndexing passes. The job is
        // cleared so its running check passes, and a new task queues behind the interrupted one.
        stopIndexing()
        job?.cancel(true)
        job = null

        logger.info("Job was cancelled, restarting indexing...")
        startIndexing()
    }

    fun stopIndexing() {
        logger.info("Stopping helper ...")
        // Swaps in null and stops whatever was there; a null previous value is skipped.
        storage.getAndUpdate {
            it?.stop()
            null
        }
    }

    /**
     * Runs on the caller's thread. It returns an empty list when there is no base path, no helper,
     * the feature is disabled, the document has no file, or anything throws.
     */
    fun getSnippets(document: Document, offset: Int): List<FileItem> {
        val projectPathStr = project.basePath ?: return emptyList()
        if (storage.get() == null) {
            logger.warn("Helper is null")
            return emptyList()
        }

        try {
            logger.info("getSnippets started with offset: $offset")
            val projectPath = Path.of(projectPathStr)

            // Check if context manager is enabled
            if (!AppSettingsState.isContextManagerEnabled()) {
                logger.warn("Context manager is disabled, returning empty list")
                return emptyList()
            }

            val currentFile = FileDocumentManager.getInstance().getFile(document)
                ?: return emptyList()

            val asService = service<ContextManagerSettingsService>()

            val openedFiles = if (asService.settings.useOpenedTabContext) {
                EditorUtils.getOpenFiles(project, currentFile)
            } else {
                emptyList()
            }

            val openedFilesWithText = openedFiles.mapNotNull { file ->
                try {
                    // Read file text under a read action
                    val content = getTextSafely(file)
                    // Unreadable text becomes an empty string; a file is dropped only when
                    // building its path throws.
                    Pair(file.toNioPath(), content ?: "")
                } catch (e: Exception) {
                    logger.error("Error reading file ${file.path}", e)
                    null
                }
            }
            // storage is read again because the helper may have been cleared since the null check,
            // hence the empty fallback.
            val snippets =
                storage.get()?.getSnippetsSimple(projectPath, document.text, offset, openedFilesWithText) ?: emptyList()

            logger.info("getSnippetsSimple returned ${snippets.size} snippets")

            return snippets
        } catch (e: Exception) {
            logger.error("Error in getSnippets", e)
            return emptyList()
        }
    }

    /**
     * Delivers exactly one list to the callback. With no base path it is called directly on the
     * caller's thread; on every other path it goes through invokeLater. Unlike getSnippets, a
     * missing helper is not checked up front but falls through to the empty fallback.
     */
    fun getSnippetsAsync(document: Document, offset: Int, callback: (List<FileItem>) -> Unit) {
        val projectPathStr = project.basePath ?: run {
            callback(emptyList())
            return
        }

        // Execute heavy processing in background thread
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                logger.info("getSnippets started with offset: $offset")
                val projectPath = Path.of(projectPathStr)

                // Check if context manager is enabled
                if (!AppSettingsState.isContextManagerEnabled()) {
                    logger.warn("Context manager is disabled, returning empty list")
                    ApplicationManager.getApplication().invokeLater {
                        callback(emptyList())
                    }
                    return@executeOnPooledThread
                }

                // Obtain FileDocumentManager in background thread
                val currentFile = FileDocumentManager.getInstance().getFile(document)
                if (currentFile == null) {
                    ApplicationManager.getApplication().invokeLater {
                        callback(emptyList())
                    }
                    return@executeOnPooledThread
                }

                val asService = service<ContextManagerSettingsService>()

                val openedFiles = if (asService.settings.useOpenedTabContext) {
                    EditorUtils.getOpenFiles(project, currentFile)
                } else {
                    emptyList()
                }

                val openedFilesWithText = openedFiles.mapNotNull { file ->
                    try {
                        // Read file text under a read action
                        val content = getTextSafely(file)
                        Pair(file.toNioPath(), content ?: "")
                    } catch (e: Exception) {
                        logger.error("Error reading file ${file.path}", e)
                        null
                    }
                }
                val snippets =
                    storage.get()?.getSnippetsSimple(projectPath, document.text, offset, openedFilesWithText)
                        ?: emptyList()

                logger.info("getSnippetsSimple returned ${snippets.size} snippets")

                ApplicationManager.getApplication().invokeLater {
                    callback(snippets)
                }
            } catch (e: Exception) {
                logger.error("Error in getSnippets", e)
                ApplicationManager.getApplication().invokeLater {
                    callback(emptyList())
                }
            }
        }
    }

    /**
     * Reads the file text inside a read action and turns any exception into null.
     */
    private fun getTextSafely(file: VirtualFile): String? {
        return ApplicationManager.getApplication().runReadAction<String?> {
            try {
                file.getText()
            } catch (e: Exception) {
                null
            }
        }
    }

    override fun dispose() {
        try {
            logger.info("Disposing native context-manager...")
            // The flag is set first so an indexing task completing during disposal stops its own
            // helper.
            disposed = true
            scope.cancel()
            job?.cancel(true)
            // shutdownNow interrupts the running task and drops queued ones before the published
            // helper is stopped below.
            indexingExecutor.shutdownNow()
            stopIndexing()
            logger.info("Native context-manager disposed")
        } catch (e: Exception) {
            logger.warn("Failed to dispose!", e)
        }
    }
}
