package com.syderix.sberai.metrics.gitai

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.syderix.sberai.util.PathUtils

/**
 * Attributes AI edits to git-ai by feeding its `ai_tab`/`agent-v1`
 * checkpoints and bracketing agent shell commands with pre/post checkpoints.
 * Nothing is recorded unless git-ai is active and the endpoint is ours.
 */
@Service(Service.Level.PROJECT)
class GitAiCheckpointService(private val project: Project) {

    /** Whole inline-completion unit; the before text is the buffer with the inserted range removed. */
    fun recordInlineCompletion(
        filePath: String,
        textAfterPlatformInsert: CharSequence,
        insertedRange: TextRange,
        finalText: CharSequence,
        modelId: String?,
    ) = submitAiTabPair(
        filePath,
        modelId,
        textAfterPlatformInsert,
        finalText,
    ) { textAfterPlatformInsert.removeRange(insertedRange.startOffset, insertedRange.endOffset).toString() }

    /** Word/line partial-accept unit. */
    fun recordPartialInlineAcceptance(
        filePath: String,
        beforeText: CharSequence,
        afterText: CharSequence,
        modelId: String?,
    ) = submitAiTabPair(filePath, modelId, beforeText, afterText)

    private fun submitAiTabPair(
        filePath: String,
        modelId: String?,
        beforeText: CharSequence,
        afterText: CharSequence,
        beforeContent: () -> String = { beforeText.toString() },
    ) {
        // The inline-completion path checks the post-insert buffer here. That buffer is never
        // shorter than the before content built from it. If either side is too large, the whole
        // pair is dropped.
        if (!isRecording() || tooLarge(beforeText, afterText)) return
        // The payload is built inside the lambda, so removeRange and the string copies happen only
        // when GitAiCli runs it.
        service<GitAiCli>().submitFilePair("ai_tab") {
            GitAiPayloads.aiTabPair(filePath, beforeContent(), afterText.toString(), modelId)
        }
    }

    /** Agent edit/create of a file; a missing initial content counts as empty. */
    fun recordAgentEdit(
        filePath: String,
        initialContent: String?,
        finalContent: String,
        modelId: String?,
        conversationId: String,
    ) {
        // A missing initial content is checked as empty, so a new file is limited only by its
        // final size.
        if (!isRecording() || tooLarge(initialContent ?: "", finalContent)) return
        service<GitAiCli>().submitFilePair("agent-v1") {
            GitAiPayloads.agentEditPair(
                workingDir = PathUtils.projectWorkingDir(project),
                filePath = filePath,
                initialContent = initialContent ?: "",
                finalContent = finalContent,
                model = modelId,
                conversationId = conversationId,
            )
        }
    }

    /** Bracket an external command with pre/post ai_agent checkpoints. */
    suspend fun <T> withAgentCommandCheckpoint(
        command: String,
        modelId: String?,
        conversationId: String,
        toolUseId: String,
        block: suspend () -> T,
    ): T {
        // This runs outside the try, so if the pre step throws, the block never runs and no post
        // is sent. The post payload is built here, before the block, from the same arguments as
        // pre.
        val postPayload = openShellPair(command, modelId, conversationId, toolUseId)
        try {
            return block()
        } finally {
            // Always submitted, even on failure or cancellation, once pre was recorded.
            if (postPayload != null) {
                service<GitAiCli>().submitShellPost(postPayload)
            }
        }
    }

    private suspend fun openShellPair(
        command: String,
        modelId: String?,
        conversationId: String,
        toolUseId: String,
    ): String? {
        if (!isRecording()) return null
        // Pre is synchronous. If pre was NOT recorded, post is dropped too.
        val recorded = service<GitAiCli>().runShellPre(
            shellPayload(command, modelId, conversationId, toolUseId, pre = true),
            SHELL_PRE_DEADLINE_MS,
        )
        // A null result tells the caller to skip the post, so an unmatched post is never
        // submitted.
        if (!recorded) {
            log.debug("git-ai pre_shell_command was not recorded, command runs unattributed")
            return null
        }
        return shellPayload(command, modelId, conversationId, toolUseId, pre = false)
    }

    /**
     * The comparison is strict, so a side of exactly 1,048,576 chars is still accepted.
     */
    private fun tooLarge(before: CharSequence, after: CharSequence): Boolean =
        before.length > MAX_CHECKPOINT_FILE_CHARS || after.length > MAX_CHECKPOINT_FILE_CHARS

    private fun shellPayload(
        command: String,
        modelId: String?,
        conversationId: String,
        toolUseId: String,
        pre: Boolean,
    ): String = GitAiPayloads.shellCommand(
        pre = pre,
        workingDir = PathUtils.projectWorkingDir(project),
        command = command,
        model = modelId,
        conversationId = conversationId,
        toolUseId = toolUseId,
    )

    companion object {
        private val log = Logger.getInstance(GitAiCheckpointService::class.java)

        /** Largest single side accepted from IDE buffer to the git-ai CLI. */
        private const val MAX_CHECKPOINT_FILE_CHARS = 1 * 1024 * 1024

        /** Deadline for the synchronous pre_shell_command checkpoint. */
        private const val SHELL_PRE_DEADLINE_MS = 5000L

        // This is read on every call. A shell post is never rechecked against it, so a post still
        // goes out if recording turns off while the command runs.
        private fun isRecording(): Boolean =
            GitAiAvailability.getInstance().isActive && GitAiCredentialsWriter.getInstance().isEndpointOurs()

        /**
         * Immutable snapshot of [document] for a later [recordInlineCompletion],
         * or null when nothing is being recorded.
         */
        fun captureIfActive(document: Document): CharSequence? =
            if (isRecording()) document.immutableCharSequence else null
    }
}
