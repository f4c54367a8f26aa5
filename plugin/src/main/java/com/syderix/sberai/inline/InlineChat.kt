/*
 * Runs one inline AI edit session for an editor. restart snapshots the document, builds a prompt
 * around the selection or the caret line, and sends it through a ChatRequest whose result goes to
 * handleChatResult. A non-empty answer is placed between the untouched prefix and suffix and shown
 * as diff blocks. The user accepts or rejects those blocks one at a time or all together, and
 * resolving the last one calls onClose. create stores the instance on the editor under KEY, which
 * is how the companion helpers used by actions find it.
 */
package com.syderix.sberai.inline

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.syderix.sberai.client.chat.ChatService
import com.syderix.sberai.metrics.commitcontrib.AiChangeEventRecorder
import com.syderix.sberai.service.notification.NotificationsUtils
import com.syderix.sberai.util.Language
import com.syderix.sberai.widget.TellaVanBundle
import java.util.concurrent.CompletableFuture

class InlineChat private constructor(
    private val project: Project,
    private val editor: Editor,
    private val language: Language,
    private val chatService: () -> ChatService,
    private val onClose: () -> Unit,
    private val onFinish: () -> Unit
) {
    /**
     * Set when a request starts and cleared when a request fails or the state is reset.
     */
    @Volatile
    private var isRunning = false

    /**
     * Holds the handler stage of the latest request so that restart and rejectAll can cancel it.
     */
    @Volatile
    private var future: CompletableFuture<Unit>? = null
    /**
     * Blocks shown for the latest answer that the user has not resolved yet; resolving a block
     * removes it from this list.
     */
    private val diffBlocks = mutableListOf<DiffBlock>()

    /**
     * resetState accepts and records every remaining block, removes highlighters, and calls
     * onClose.
     */
    fun acceptAll() {
        resetState()
    }

    fun rejectAll() {
        // Blocks are rejected and the list is cleared before resetState, so its clearDiffBlocks
        // finds nothing left to accept.
        future?.cancel(false)
        diffBlocks.forEach(DiffBlock::handleReject)
        diffBlocks.clear()
        resetState()
    }

    @RequiresEdt
    fun restart(userInput: String, inlay: Inlay<*>?, lineOffset: Int, selectionLength: Int) {
        // The inlay's offset is the base for the edited range, so without an inlay nothing is
        // sent.
        if (inlay == null) return

        future?.cancel(false)
        future = null

        isRunning = true
        // Blocks left from a previous answer are accepted and recorded, not discarded, before the
        // new request starts.
        clearDiffBlocks()

        val code = editor.document.text
        // With no selection, the caret column is added to the inlay offset and the range is empty:
        // inlay 100, lineOffset 7 gives 107..107. With a selection, the range starts at the inlay
        // itself: length 40 gives 100..140.
        val selectionStart = inlay.offset + if (selectionLength == 0) lineOffset else 0
        val prompt = PromptBuilder.build(
            userInput,
            editor.document,
            selectionStart,
            selectionStart + selectionLength,
            language
        )
        val f = CompletableFuture<ChatAnswer>()
        // The handler is attached before submit, so the result is still handled if f completes
        // during submit.
        future = f.handle { result, t -> handleChatResult(f, code, result, t, selectionStart, selectionLength) }
        logger.debug("Sending: $prompt")
        ChatRequest(f).submit(chatService(), prompt)
    }

    /**
     * Splits the snapshot taken at request time, not the live document, into prefix and suffix
     * around the sent range and shows the answer as a diff.
     */
    private fun handleChatResult(
        future: CompletableFuture<ChatAnswer>,
        oldCode: String,
        result: ChatAnswer?,
        t: Throwable?,
        selectionStart: Int,
        selectionLength: Int
    ) {
        // An answer that arrives after cancellation is dropped without touching the editor.
        if (future.isCancelled) return
        if (t != null) {
            isRunning = false
            handleFinishedResponse(future)
            logger.warn("Error while requesting", t)
            NotificationsUtils.warning(
                project,
                TellaVanBundle.message("giga.code.inline.chat.notification.title"),
                TellaVanBundle.message("giga.code.inline.chat.notification.request.failed", t)
            )
            // The reset is queued with invokeLater because it changes editor state.
            ApplicationManager.getApplication().invokeLater { resetState() }
            return
        }

        logger.debug("Received: $result")

        // Offsets index the snapshot and are kept within its length.
        val start = selectionStart.coerceIn(0, oldCode.length)
        // Example: snapshot length 50, start 45, length 10 gives 45..50; start 60 gives 50..50.
        val end = (selectionStart + selectionLength).coerceIn(start, oldCode.length)
        val prefix = oldCode.substring(0, start)
        val suffix = oldCode.substring(end)
        // A null result or null code counts as empty; CRLF is normalized because IntelliJ
        // documents store only "\n".
        val generated = result?.code?.replace("\r\n", "\n") ?: ""
        var failed = false
        if (generated.isNotEmpty()) {
            val req = DiffUtils.composeNewCode(oldCode, prefix, generated, suffix)

            req.showDiffInEditor(editor, project, ::handleDiffBlockAcceptOrReject) { diffBlocks ->
                if (future.isCancelled) return@showDiffInEditor
                this.diffBlocks.addAll(diffBlocks)
                // The answer counts as failed when no diff blocks are shown.
                failed = this.diffBlocks.isEmpty()
            }
        } else {
            NotificationsUtils.warning(
                project,
                TellaVanBundle.message("giga.code.inline.chat.notification.title"),
                TellaVanBundle.message("giga.code.inline.chat.notification.no.code")
            )
            failed = true
        }

        // onFinish is queued before any reset, so the panel is told the response ended even on
        // failure.
        handleFinishedResponse(future)

        if (failed) {
            ApplicationManager.getApplication().invokeLater { resetState() }
        }
    }

    internal fun handleDiffBlockAcceptOrReject(block: DiffBlock, didAccept: Boolean) {
        // The block leaves the list first, so an empty list afterwards means this was the last one
        // and the session closes.
        diffBlocks -= block
        if (didAccept) {
            recordChangeForBlock(block)
            block.handleAccept()
        } else {
            block.handleReject()
        }

        if (diffBlocks.isEmpty()) {
            onClose()
        }
    }

    /**
     * Returns the first block whose range contains the offset, or null when the offset is outside
     * every block.
     */
    private fun getBlockAt(offset: Int): DiffBlock? {
        return diffBlocks.firstOrNull { it.isInside(offset) }
    }

    private fun clearDiffBlocks() {
        // Clearing means accepting: each leftover block is recorded as an AI change and then
        // accepted.
        diffBlocks.forEach {
            recordChangeForBlock(it)
            it.handleAccept()
        }
        diffBlocks.clear()
    }

    private fun recordChangeForBlock(block: DiffBlock) {
        val text = block.acceptedText.orEmpty()
        // Blocks without a file path are not recorded; a null acceptedText is recorded as an empty
        // string.
        val filePath = block.filePath ?: return
        AiChangeEventRecorder.recordInlineChatChange(project, filePath, text, block.deletedText)
    }

    private fun resetState() {
        clearDiffBlocks()
        // removeAllHighlighters clears every highlighter in the editor's markup model, not only
        // those of the diff.
        editor.markupModel.removeAllHighlighters()

        isRunning = false
        onClose()
    }

    private fun handleFinishedResponse(future: CompletableFuture<*>) {
        // Checked on the EDT when the task runs, so a request cancelled in the meantime does not
        // call onFinish.
        ApplicationManager.getApplication().invokeLater {
            if (!future.isCancelled) {
                onFinish()
            }
        }
    }

    companion object {
        /**
         * Holds one chat per editor; a later create replaces the earlier one.
         */
        private val KEY = Key.create<InlineChat>("TellaVan.Diff.Handler")
        private val logger = Logger.getInstance(InlineChat::class.java)

        fun get(editor: Editor): InlineChat? = KEY.get(editor)

        fun create(
            project: Project, editor: Editor, language: Language,
            chatService: () -> ChatService,
            onClose: () -> Unit, onFinish: () -> Unit
        ): InlineChat {
            val result = InlineChat(project, editor, language, chatService, onClose, onFinish)
            KEY.set(editor, result)
            return result
        }

        /**
         * Single-block actions need the caret inside a block, while the all-block actions only
         * need a chat on the editor.
         */
        fun isBlockActionEnabled(editor: Editor, caret: Caret) = get(editor)?.getBlockAt(caret.offset) != null
        fun isActionEnabled(editor: Editor, caret: Caret) = get(editor) != null

        fun acceptOrRejectBlock(editor: Editor, caret: Caret, accept: Boolean) {
            get(editor)?.getBlockAt(caret.offset)?.acceptOrReject(accept)
        }

        fun acceptOrRejectAll(editor: Editor, caret: Caret, accept: Boolean) {
            get(editor)?.also {
                if (accept) {
                    it.acceptAll()
                } else {
                    it.rejectAll()
                }
            }
        }
    }
}
