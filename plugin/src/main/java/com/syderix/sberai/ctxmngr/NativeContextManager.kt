/*
 * Keeps one SimilarityProcessor per project in an atomic reference, builds or reuses it from the
 * current settings when indexing starts, and asks it for snippets around a caret offset when
 * completion needs context. startIndexing must succeed in setting the processor before getSnippets
 * returns anything. stopIndexing and dispose stop the held processor but do not clear it, so a
 * later start can reuse it or pass its data to a replacement. Both entry points return early when
 * the BM25 setting is off.
 */
package com.syderix.sberai.ctxmngr

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.syderix.sberai.client.completion.model.FileItem
import com.syderix.sberai.ctxmngr.helper.FeatureFlags
import com.syderix.sberai.ctxmngr.helper.SimilarityProcessor
import com.syderix.sberai.ctxmngr.utils.ConfigFileHelper
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.ContextManagerSettingsService
import com.syderix.sberai.util.openapi.EditorUtils
import com.syderix.sberai.util.openapi.VfsUtils
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

/**
 * Project-wide context manager service.
 *
 * Responsibilities:
 *  - Hold the current [SimilarityProcessor] instance, recreating it when roots or feature flags change.
 *  - Start/stop indexing.
 *  - Provide snippet extraction API for the completion triggers.
 */
@Service(Service.Level.PROJECT)
class NativeContextManager(
    val project: Project
): Disposable {
    /**
     * Null until startIndexing runs with BM25 enabled and a project base path; getSnippets returns
     * an empty list while it is null.
     */
    private val processor = AtomicReference<SimilarityProcessor?>()

    fun startIndexing() {
        if (!AppSettingsState.isCompletionRagBM25Enabled) {
            return
        }

        val projectPath = project.basePath ?: return
        val projectDir = Path.of(projectPath)
        val settings = service<ContextManagerSettingsService>().settings
        val roots = settings.directories.map { Path.of(it) }
        val featureFlags = FeatureFlags(settings.isAutoIndex, settings.useGitignore, settings.useCodebaseIndex)

        // A processor whose roots and flags equal the current settings is kept as is; otherwise a
        // new one is built and takes over the old processor's data through detachSimilarityData.
        // Example: adding one directory in settings changes roots, so a new processor is made from
        // the old data.
        processor.updateAndGet {
            if (it != null && it.roots == roots && it.featureFlags == featureFlags) {
                return@updateAndGet it
            }

            SimilarityProcessor(
                config = ConfigFileHelper(),
                projectDir = projectDir,
                featureFlags = featureFlags,
                roots = roots,
                data = it?.detachSimilarityData()
            )
        }
        try {
            logger.info("Starting indexing for $projectPath")
            // The reference is read again after the update. start is called even on a reused
            // processor, and any exception is only logged, never thrown to the caller.
            processor.get()?.start()
        } catch (e: Exception) {
            logger.error("Indexing failed!", e)
        }
    }

    fun restartIndexing() {
        // Stopping first means the processor that startIndexing reuses or replaces is no longer
        // running.
        stopIndexing()
        startIndexing()
    }

    fun stopIndexing() {
        logger.info("Stopping...")
        processor.get()?.stop()
    }

    fun getSnippets(document: Document, offset: Int): List<FileItem> {
        if (!AppSettingsState.isCompletionRagBM25Enabled) {
            return emptyList()
        }

        if (processor.get() == null) {
            logger.warn("Context manager is not ready")
            return emptyList()
        }

        try {
            val focusedFile = FileDocumentManager.getInstance().getFile(document) ?: return emptyList()
            val settings = service<ContextManagerSettingsService>().settings
            val openFiles = if (settings.useOpenedTabContext) {
                EditorUtils.getOpenFiles(project, focusedFile)
            } else {
                emptyList()
            }
            // The focused file must map to a local path; if it does not, no snippets are returned.
            val currentFilePath = try {
                focusedFile.toNioPath()
            } catch (e: Exception) {
                logger.error("Error reading current file path ${focusedFile.path}", e)
                null
            } ?: return emptyList()

            // Open files whose text cannot be read are sent as empty strings, while files whose
            // path lookup fails are dropped without failing the whole call.
            val openedFilesData = openFiles.mapNotNull { file ->
                try {
                    file.toNioPath() to (VfsUtils.getTextSafely(file) ?: "")
                } catch (e: Exception) {
                    logger.error("Error reading file ${file.path}", e)
                    null
                }
            }
            // Returned paths lose the project base path prefix, so "/proj/src/A.kt" with base
            // "/proj" becomes "/src/A.kt". With no base path, nothing is removed.
            val rootPath = project.basePath ?: ""
            val snippets = processor.get()?.getSnippets(currentFilePath, document.text, offset, openedFilesData)
                ?.map { FileItem(it.file.toString().removePrefix(rootPath), it.snippet) } ?: emptyList()
            if (logger.isDebugEnabled) logger.debug("getSnippetsSimple returned ${snippets.size} snippets")
            return snippets
        } catch (e: Exception) {
            logger.error("Error in getSnippets", e)
            return emptyList()
        }
    }

    override fun dispose() {
        // A failing stop is only logged, so disposal still finishes.
        try {
            stopIndexing()
        } catch (e: Exception) {
            logger.warn("Failed to stop indexing!", e)
        }
    }

    companion object {
        val logger = Logger.getInstance(NativeContextManager::class.java)
    }
}
