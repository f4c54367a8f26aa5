/*
 * Turns write, edit and multi-edit tool calls into proposed file content, shows it against the
 * current file in an IDE diff, and later writes or discards it. handleToolCall computes the old
 * and new content through the prepare helpers. If asked, it then opens the diff on the UI thread
 * and marks the call as awaiting approval. The opened diff is stored as DiffInfo in the store
 * state of the chat that was current when the request was made. acceptCurrentChanges and
 * rejectCurrentChanges take that DiffInfo back and close its tab or dialog. Opening a new diff
 * first schedules closing the one already recorded in the state.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.diff

import com.intellij.diff.DiffDialogHints
import com.intellij.diff.DiffManager
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.WindowWrapper
import com.syderix.sberai.agent.AgentChatStore
import com.syderix.sberai.agent.DiffToolCall
import com.syderix.sberai.agent.EditFileToolCall
import com.syderix.sberai.agent.MultiEditFileToolCall
import com.syderix.sberai.agent.StoreState
import com.syderix.sberai.agent.ToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.agent.WriteFileToolCall
import com.syderix.sberai.agent.services.FileOperationException
import com.syderix.sberai.agent.services.IncorrectDiffException
import com.syderix.sberai.agent.services.NonUniqueSearchException
import com.syderix.sberai.util.PathUtils
import com.syderix.sberai.widget.TellaVanBundle

class DiffToolCallController(
    private val project: Project,
) {
    /**
     * Reads the IDE advanced setting that chooses editor tabs over separate dialogs; it is read on
     * every call, so a change applies to the next diff.
     */
    private fun isDiffInEditor(): Boolean =
        AdvancedSettings.getBoolean("show.diff.as.editor.tab")

    private fun openDiffAsync(
        filePath: String,
        newContent: String,
        isNewFile: Boolean = true,
        oldContent: String? = null,
        store: AgentChatStore,
    ) {
        // The previous diff is closed before a new one opens so its tab or dialog does not linger;
        // that close itself runs later on the UI thread.
        store.state.diffInfo?.let { closeDiff(it) }

        // Captured before invokeLater so the result is stored only if the same chat is still
        // current when the queued UI work runs.
        val currentChatId = store.state.chatState.id

        // Building and showing a diff touches Swing, so the work is queued onto the event dispatch
        // thread and this method returns before the diff appears.
        ApplicationManager.getApplication().invokeLater {
            val config = DiffUtils.DiffRequestConfig(filePath, newContent, oldContent, isNewFile)
            val diffRequest = DiffUtils.createDiffRequest(project, config)

            // Stays null in editor-tab mode, where closeDiff finds the tab by its request instead.
            var capturedWindow: WindowWrapper? = null

            if (isDiffInEditor())
                DiffManager.getInstance().showDiff(project, diffRequest)
            else {
                // The consumer stores the dialog's window wrapper so closeDiff can later close the
                // dialog from code.
                val hints = DiffDialogHints(null, null) {
                    capturedWindow = it
                }

                DiffManager.getInstance().showDiff(project, diffRequest, hints)
            }

            // If the user switched chats meanwhile, the condition fails and no DiffInfo is
            // recorded, leaving the new chat's state untouched.
            store.updateStateIf({ it.chatState.id == currentChatId }) { state ->
                state.copy(
                    diffInfo = DiffInfo(
                        filePath = filePath,
                        diffRequest = diffRequest,
                        newContent = newContent,
                        isNewFile = isNewFile,
                        windowWrapper = capturedWindow,
                    )
                )
            }
        }
    }

    /**
     * Closes both forms a diff may take: the dialog, through its saved wrapper, and every editor
     * tab whose request chain holds a request equal to the stored one. The work is queued on the
     * UI thread, so callers return before anything closes.
     */
    fun closeDiff(info: DiffInfo) {
        ApplicationManager.getApplication().invokeLater {
            info.windowWrapper?.close()

            val fileEditorManager = FileEditorManager.getInstance(project)
            fileEditorManager.openFiles
                .filterIsInstance<ChainDiffVirtualFile>()
                .filter { file ->
                    file.chain.requests
                        .filterIsInstance<SimpleDiffRequestChain.DiffRequestProducerWrapper>()
                        .any { it.request == info.diffRequest }
                }
                .forEach { fileEditorManager.closeFile(it) }
        }
    }

    /**
     * Writes the approved content and returns the final content that the file operation reports.
     * With a DiffInfo, the path, content and new-file flag come from the open diff. Without one,
     * as when no diff view was opened, they come from the tool call itself.
     */
    fun acceptCurrentChanges(
        info: DiffInfo?,
        toolCall: DiffToolCall,
    ): String {
        val (isNewFile, filePath, content) = if (info != null) {
            Triple(info.isNewFile, info.filePath, info.newContent)
        } else {
            Triple(toolCall.isNewFile(), toolCall.filePath, toolCall.finalContent)
        }

        val absolutePath = PathUtils.toAbsoluteSystemIndependentPath(project, filePath)
        // The new-file flag fixed at preparation time picks between creating and updating; it is
        // not checked again against the disk here.
        val finalContent = if (isNewFile) {
            FileOperations.writeNewFile(project, absolutePath, content)
        } else {
            FileOperations.updateExistingFile(project, absolutePath, content)
        }

        // The diff is closed only after the write returns, so a throwing write leaves it open.
        if (info != null) {
            closeDiff(info)
        }

        return finalContent
    }

    /**
     * Rejecting leaves the file as it is and only closes the diff.
     */
    fun rejectCurrentChanges(info: DiffInfo) {
        closeDiff(info)
    }

    /**
     * Обрабатывает инструмент с данными для diff.
     * При [openDiffView] = true показывает diff view и возвращает статус AWAITING_APPROVAL.
     * При [openDiffView] = false возвращает обновлённый вызов без diff view
     */
    fun handleToolCall(
        toolCall: ToolCall,
        store: AgentChatStore,
        openDiffView: Boolean,
    ): ToolCall {
        // Each helper returns the diff configuration plus a copy of the call that carries the
        // original content. Failures while reading or applying edits surface as exceptions before
        // any diff is opened.
        val (config, updatedToolCall) = when (toolCall) {
            is WriteFileToolCall -> prepareWriteDiff(toolCall)

            is EditFileToolCall -> prepareEditDiff(toolCall)

            is MultiEditFileToolCall -> prepareMultiEditDiff(toolCall)

            else -> error("Unsupported tool call type: ${toolCall::class.simpleName}")
        }

        return if (openDiffView) {
            openDiffAsync(
                filePath = config.filePath,
                newContent = config.newContent,
                isNewFile = config.isNewFile,
                oldContent = config.oldContent,
                store = store
            )
            // The diff opens asynchronously, so this status is returned before the diff is
            // visible.
            updatedToolCall.withStatus(ToolCallStatus.AWAITING_APPROVAL)
        } else {
            updatedToolCall
        }
    }

    /**
     * A write replaces the whole file, so only whether the file exists decides new versus
     * existing, and old content is read just for an existing file.
     */
    private fun prepareWriteDiff(
        toolCall: WriteFileToolCall,
    ): Pair<DiffUtils.DiffRequestConfig, WriteFileToolCall> {
        val absolutePath = PathUtils.toAbsoluteSystemIndependentPath(project, toolCall.filePath)
        val isNewFile = !FileOperations.fileExists(absolutePath)
        // An existing file whose read yields null passes that null on as old content, whereas the
        // edit paths throw in that case.
        val oldContent = if (isNewFile) null else FileOperations.readFileContent(absolutePath)

        val config = DiffUtils.DiffRequestConfig(
            filePath = absolutePath,
            newContent = toolCall.content,
            oldContent = oldContent,
            isNewFile = isNewFile,
        )
        val updatedToolCall = toolCall.copy(
            initialContent = oldContent,
        )

        return config to updatedToolCall
    }

    /**
     * An edit requires an existing file. The single edit is applied to the file's current text,
     * and both versions are kept on the call so acceptance can write the computed result.
     */
    private fun prepareEditDiff(
        toolCall: EditFileToolCall,
    ): Pair<DiffUtils.DiffRequestConfig, EditFileToolCall> {
        val absolutePath = PathUtils.toAbsoluteSystemIndependentPath(project, toolCall.filePath)
        val oldContent = readExistingFileContent(absolutePath, toolCall.filePath)
        val newContent = applyEdit(
            content = oldContent,
            oldString = toolCall.oldString,
            newString = toolCall.newString,
            replaceAll = toolCall.replaceAll,
            absolutePath = absolutePath,
        )

        val config = DiffUtils.DiffRequestConfig(
            filePath = absolutePath,
            newContent = newContent,
            oldContent = oldContent,
            isNewFile = false,
        )

        val updatedToolCall = toolCall.copy(
            initialContent = oldContent,
            computedFinalContent = newContent,
        )

        return config to updatedToolCall
    }

    private fun prepareMultiEditDiff(
        toolCall: MultiEditFileToolCall,
    ): Pair<DiffUtils.DiffRequestConfig, MultiEditFileToolCall> {
        val absolutePath = PathUtils.toAbsoluteSystemIndependentPath(project, toolCall.filePath)
        val oldContent = readExistingFileContent(absolutePath, toolCall.filePath)
        // Edits apply in order, each to the previous edit's output, so a later edit can match text
        // an earlier one inserted; any failing edit aborts the whole call.
        var newContent = oldContent

        toolCall.edits.forEach { edit ->
            newContent = applyEdit(
                content = newContent,
                oldString = edit.oldString,
                newString = edit.newString,
                replaceAll = edit.replaceAll,
                absolutePath = absolutePath,
            )
        }

        val config = DiffUtils.DiffRequestConfig(
            filePath = absolutePath,
            newContent = newContent,
            oldContent = oldContent,
            isNewFile = false,
        )

        val updatedToolCall = toolCall.copy(
            initialContent = oldContent,
            computedFinalContent = newContent,
        )

        return config to updatedToolCall
    }

    /**
     * Tells a missing file apart from an unreadable one through different localized messages; only
     * the missing-file exception message carries the absolute path.
     */
    private fun readExistingFileContent(absolutePath: String, filePath: String): String {
        if (!FileOperations.fileExists(absolutePath)) {
            throw FileOperationException(displayMessage = "${TellaVanBundle.message("giga.code.agent.tool.read.file_not_found")} $filePath",
                message = "File not found: $absolutePath")
        }

        return FileOperations.readFileContent(absolutePath)
            ?: throw FileOperationException(displayMessage = TellaVanBundle.message("giga.code.agent.tool.read.failed", filePath),
                message = "File exists but could not be read")
    }

    /**
     * Replaces oldString in content and requires a unique match unless replaceAll is set.
     */
    private fun applyEdit(
        content: String,
        oldString: String,
        newString: String,
        replaceAll: Boolean,
        absolutePath: String,
    ): String {
        val firstOccurrenceIndex = content.indexOf(oldString)
        if (firstOccurrenceIndex < 0) {
            // A missing oldString is an error unless the edit looks already applied: oldString
            // equals newString, or newString is non-empty and already present. Example: content "a
            // = 2", oldString "a = 1", newString "a = 2" returns the content unchanged; with
            // newString "a = 3" it throws. Removing a missing oldString with an empty newString
            // always throws.
            if (oldString != newString && (newString.isEmpty() || content.indexOf(newString) <= -1)) {
                // Trigger incorrect diff
                throw IncorrectDiffException(absolutePath, oldString)
            }
            // Edit already applied or a no-op, do nothing
            return content
        }

        if (replaceAll) {
            return content.replace(oldString, newString)
        }

        // Counts non-overlapping matches. Example: splitting "x.x.x" on "x" gives four pieces, so
        // three matches, and the edit is rejected as ambiguous.
        val occurrenceCount = content.split(oldString).size - 1
        if (occurrenceCount > 1) {
            throw NonUniqueSearchException(path = absolutePath, occurrences = occurrenceCount, searchString = oldString)
        }

        // Holds the exclusive end of the single match. Example: a match at 4 with a 3-character
        // oldString replaces indices 4 to 6.
        val lastOccurrenceIndex = firstOccurrenceIndex + oldString.length
        return content.replaceRange(firstOccurrenceIndex, lastOccurrenceIndex, newString)
    }
}
