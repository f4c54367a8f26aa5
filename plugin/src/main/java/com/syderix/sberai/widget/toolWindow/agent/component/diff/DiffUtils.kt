/*
 * Builds read-only unified diff viewers that show proposed file text against its earlier state.
 * createDiffViewer turns a DiffViewerConfig into a DiffRequestConfig, gets a SimpleDiffRequest
 * from createDiffRequest, and gets a context from createDiffContext that forces read-only display
 * and keeps whitespace differences. It then initialises the viewer and registers it under the
 * parent disposable. The "before" side comes from explicit old text, then from empty text for new
 * files, then from the file found on disk through FileOperations.findFile.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.diff

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.contents.DiffContent
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.diff.util.DiffUserDataKeys
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.io.File
import javax.swing.JComponent

object DiffUtils {
    /**
     * isNewFile defaults to true here but to false in DiffRequestConfig, so a caller that omits it
     * gets a new-file diff from createDiffViewer.
     */
    data class DiffViewerConfig(
        val filePath: String,
        val newContent: String,
        val project: Project,
        val isNewFile: Boolean = true,
        val parentDisposable: Disposable,
        val oldContent: String? = null,
    )

    data class DiffViewerResult(
        val viewer: UnifiedDiffViewer,
        val component: JComponent
    )

    fun createDiffViewer(config: DiffViewerConfig): DiffViewerResult {
        val diffRequest = createDiffRequest(
            config.project,
            DiffRequestConfig(
                config.filePath,
                config.newContent,
                isNewFile = config.isNewFile,
                oldContent = config.oldContent,
            ),
        )
        val diffContext = createDiffContext(config.project)

        val viewer = NoToolbarUnifiedDiffViewer(diffContext, diffRequest)
        /**
         * The viewer is initialised before its component is returned, so callers receive a
         * component that is ready to show.
         */
        viewer.init()

        /**
         * Disposing the parent disposable also disposes the viewer, so its lifetime follows the
         * caller's.
         */
        Disposer.register(config.parentDisposable, viewer)

        return DiffViewerResult(viewer, viewer.component)
    }

    /**
     * createDiffViewer never passes singlePanelForNewFile, so that path always leaves it false.
     * Only when both it and isNewFile are true is the before side createEmpty() rather than an
     * empty text document.
     */
    fun createDiffRequest(
        project: Project,
        config: DiffRequestConfig,
        singlePanelForNewFile: Boolean = false
    ): SimpleDiffRequest {
        // Only the last path segment is used, so "src/a/Main.kt" becomes "Main.kt", and the file
        // type is resolved from that name.
        val fileName = File(config.filePath).name
        val fileType = FileTypeManager.getInstance().getFileTypeByFileName(fileName)
        val diffContentFactory = DiffContentFactory.getInstance()

        val beforeContent = if (singlePanelForNewFile && config.isNewFile) {
            diffContentFactory.createEmpty()
        } else {
            createBeforeContent(project, config.filePath, config.oldContent, config.isNewFile, diffContentFactory)
        }

        val afterContent = diffContentFactory.create(project, config.newContent, fileType)

        // For isNewFile with "Main.kt", the title is "New file: Main.kt" and the left title is
        // "Empty (new file)". Otherwise they are "Edit file: Main.kt" and "Before".
        val title = if (config.isNewFile) "New file: $fileName" else "Edit file: $fileName"
        val beforeTitle = if (config.isNewFile) "Empty (new file)" else "Before"

        return SimpleDiffRequest(
            title,
            beforeContent,
            afterContent,
            beforeTitle,
            "After"
        )
    }

    data class DiffRequestConfig(
        val filePath: String,
        val newContent: String,
        val oldContent: String? = null,
        val isNewFile: Boolean = false,
    )

    private fun createBeforeContent(
        project: Project,
        filePath: String,
        oldContent: String?,
        isNewFile: Boolean,
        diffContentFactory: DiffContentFactory
    ): DiffContent {
        val fileType = FileTypeManager.getInstance().getFileTypeByFileName(File(filePath).name)
        /**
         * The order of the branches decides precedence. Non-null oldContent wins even for a new
         * file. The disk is read only for an edit with no old text, and a missing file falls back
         * to empty text, so the whole new content shows as added instead of failing.
         */
        return when {
            oldContent != null -> diffContentFactory.create(project, oldContent, fileType)
            isNewFile -> diffContentFactory.create(project, "", fileType)
            else -> {
                val existingFile = FileOperations.findFile(filePath)
                if (existingFile != null) {
                    // The content is built from the VirtualFile itself rather than from a string
                    // copy of its text.
                    diffContentFactory.create(project, existingFile)
                } else {
                    diffContentFactory.create(project, "", fileType)
                }
            }
        }
    }

    private fun createDiffContext(project: Project): SimpleDiffContext {
        val context = SimpleDiffContext(project)

        // FORCE_READ_ONLY prevents editing inside the viewer. DO_NOT_IGNORE_WHITESPACES keeps
        // whitespace-only changes visible.
        context.putUserData(DiffUserDataKeys.FORCE_READ_ONLY, true)
        context.putUserData(DiffUserDataKeys.DO_NOT_IGNORE_WHITESPACES, true)

        return context
    }
}
