package com.syderix.sberai.vcs

import com.intellij.dvcs.repo.Repository
import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsConfiguration
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.vcs.log.impl.VcsProjectLog
import com.syderix.sberai.agent.Model
import com.syderix.sberai.agent.ModelSelector
import com.syderix.sberai.agent.task.AgentTaskOutput
import com.syderix.sberai.agent.task.AgentTaskRequest
import com.syderix.sberai.agent.task.AgentTaskService
import com.syderix.sberai.client.logging.model.event.TelemetryEventPayload
import com.syderix.sberai.prompt.lib.BuiltInPrompt
import com.syderix.sberai.service.logging.model.telemetry.CommitMessageTelemetryEventPayload
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.service.notification.NotificationsUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Generates a commit message from the diff of the selected changes and streams
 * the result into the commit message field.
 */
@Service(Service.Level.PROJECT)
class CommitMessageGenerator(
    private val project: Project,
    private val cs: CoroutineScope,
) {
    /**
     * Written from the coroutine's cleanup and read on the EDT.
     */
    @Volatile
    private var job: Job? = null

    @Volatile
    private var running: Boolean = false

    val isRunning: Boolean get() = running

    /**
     * Stops the current generation, if any.
     */
    @RequiresEdt
    fun cancel() {
        // The stop event is sent only while a generation runs, so a repeated cancel sends it once.
        if (running) sendEvent(EVENT_STOP)
        running = false
        job?.cancel()
        job = null
        refreshToolbars()
    }

    /**
     * Starts the generation unless one is already running. The message the user
     * has started writing is passed to the model and put back if nothing is
     * generated.
     */
    @RequiresEdt
    fun generate(commitMessage: CommitMessage, changes: List<Change>) {
        // A second call during a run is ignored.
        if (isRunning) return

        val userMessage = commitMessage.comment.trim()
        val field = commitMessage.editorField
        val nativeEditor = field.editor as? EditorImpl
        val originalPlaceholder = nativeEditor?.placeholder?.takeUnless {
            it.toString() == TellaVanBundle.message("giga.code.vcs.commit.message.generating.placeholder")
        }
        // Set by streamed or final text; decides whether the user's message is put back.
        var produced = false

        running = true
        refreshToolbars()

        job = cs.launch(CoroutineName("tellavan-commit-message"), start = CoroutineStart.LAZY) {
            try {
                val repository = repositoryFor(changes)
                // Sent after the repository lookup so that the event carries the VCS name.
                sendEvent(
                    EVENT_START,
                    CommitMessageTelemetryEventPayload(
                        hasExistingMessage = userMessage.isNotEmpty(),
                        vcs = repository?.vcs?.name,
                    )
                )
                // The commit log is read off the EDT.
                val recentMessages = withContext(Dispatchers.IO) { recentMessages(repository) }

                // Keep the user's own message in the commit message history.
                if (userMessage.isNotEmpty()) {
                    VcsConfiguration.getInstance(project).saveCommitMessage(userMessage)
                }

                // The diff is built off the EDT, like the log read.
                val diff = withContext(Dispatchers.IO) {
                    CommitChangesDiff.build(project, changes)
                }
                // Null without a known repository or current branch; the prompt
                // then leaves the branch line out.
                val branch = repository?.currentBranchName

                if (diff.isBlank()) {
                    notifyFailure(
                        TellaVanBundle.message("giga.code.vcs.commit.message.empty.diff")
                    )
                    // The finally block still runs, so the user's text and the toolbars are
                    // restored.
                    return@launch
                }

                // The placeholder is swapped only for an EditorImpl; with no original placeholder
                // the cleanup leaves it alone.
                if (originalPlaceholder != null) {
                    withContext(Dispatchers.EDT) {
                        field.setPlaceholder(
                            TellaVanBundle.message(
                                "giga.code.vcs.commit.message.generating.placeholder"
                            )
                        )
                    }
                }
                // The field stays empty until the first text arrives. The user's text was already
                // saved to the history above and is put back in the cleanup if nothing is
                // produced.
                setCommitMessage(commitMessage, "")

                val output = object : AgentTaskOutput {
                    override suspend fun onText(text: String, delta: String) {
                        produced = true
                        setCommitMessage(commitMessage, text)
                    }
                }

                val generated = AgentTaskService.getInstance(project).run(
                    request = AgentTaskRequest(
                        id = TASK_ID,
                        prompt = buildPrompt(
                            diff = diff,
                            userMessage = userMessage,
                            branch = branch,
                            recentMessages = recentMessages,
                        ),
                        systemPrompt = BuiltInPrompt.COMMIT_MESSAGE.effectiveText(),
                        modelId = "AUTO",
                        // The least capable model within these latency and
                        // reasoning ranges is preferred.
                        modelSelector = ModelSelector(
                            Model.Capabilities.Latency.FAST..Model.Capabilities.Latency.BALANCED,
                            Model.Capabilities.Reasoning.BASIC..Model.Capabilities.Reasoning.EXTENDED_THINKING,
                            preference = ModelSelector.Preference.LEAST_CAPABLE,
                        ),
                    ),
                    output = output,
                )

                // A blank final result leaves whatever was streamed in the field; a non-blank one
                // replaces it.
                if (generated.isNotBlank()) {
                    produced = true
                    setCommitMessage(commitMessage, generated)
                }
            } catch (e: CancellationException) {
                // The kotlinx cancellation exception is this same JVM type, so a cancel is passed
                // on rather than reported as a failed generation.
                throw e
            } catch (e: Exception) {
                logger.warn("Commit message generation failed", e)
                notifyFailure(ChatUtils.mapToUserMessage(e))
            } finally {
                // Runs after a normal end, an early return, a failure or a cancel. The generator
                // counts as idle before the cleanup below, unless cancel() has already cleared
                // both fields or a newer run owns them.
                if (this@CommitMessageGenerator.job === coroutineContext[Job]) {
                    this@CommitMessageGenerator.job = null
                    running = false
                }

                // The cleanup must also run when the coroutine was cancelled.
                withContext(NonCancellable) {
                    // The user's trimmed text comes back only when no text at all arrived, whether
                    // the run was cancelled, failed or found an empty diff.
                    if (!produced && userMessage.isNotEmpty()) {
                        setCommitMessage(commitMessage, userMessage)
                    }

                    withContext(Dispatchers.EDT) {
                        if (originalPlaceholder != null) {
                            field.setPlaceholder(originalPlaceholder)
                        }
                        refreshToolbars()
                    }
                }
            }
        }
        job?.start()
    }

    private suspend fun setCommitMessage(commitMessage: CommitMessage, text: String) {
        // Written on the EDT as a named command so that it can be undone.
        withContext(Dispatchers.EDT) {
            CommandProcessor.getInstance().executeCommand(
                project,
                { commitMessage.setCommitMessage(text) },
                TellaVanBundle.message("action.TellaVanGenerateCommitMessage.text"),
                COMMAND_GROUP_ID
            )
        }
    }

    private fun buildPrompt(
        diff: String,
        userMessage: String,
        branch: String?,
        recentMessages: List<String>,
    ): String = buildString {
        // Sections without content are left out. The diff always comes last.
        if (recentMessages.isNotEmpty()) {
            appendLine("Recent commit messages from this repository, newest first:")
            for (message in recentMessages) {
                appendLine("<commit>")
                appendLine(message)
                appendLine("</commit>")
            }
            appendLine()
        }
        if (branch != null) {
            appendLine("The branch being committed to: $branch")
            appendLine()
        }
        if (userMessage.isNotEmpty()) {
            appendLine("The message I have started writing:")
            appendLine(userMessage)
            appendLine()
        }
        appendLine("The diff of the changes being committed:")
        append(diff)
        // The prompt always ends with a newline, whether or not the diff does.
        appendLine()
    }

    /**
     * Up to [MAX_RECENT_MESSAGES] distinct recent commit messages of
     * [repository], newest first, each clipped for the prompt. When the log
     * yields none, the IDE's own recent commit messages are used.
     */
    @RequiresBackgroundThread
    private fun recentMessages(repository: Repository?): List<String> {
        // No repository, no log provider or a failed read gives an empty list, which falls back to
        // the IDE history.
        val fromLog = repository?.let { readLogMessages(it) }.orEmpty()
        // Reversed so that the newest message comes first, as in the log.
        val raw = fromLog.ifEmpty {
            VcsConfiguration.getInstance(project).recentMessages.asReversed()
        }
        // Trimming comes before distinct, so messages that differ only in surrounding whitespace
        // count once. Taking comes after it, so up to 10 distinct messages remain.
        return raw
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(MAX_RECENT_MESSAGES)
            .map { it.clipToExample() }
            .toList()
    }

    /**
     * Reads the commit history through the platform's log provider. Merge
     * commits are skipped. Any failure yields no messages rather than an error.
     */
    @RequiresBackgroundThread
    private fun readLogMessages(repository: Repository): List<String> {
        val root = repository.root
        return try {
            val provider = VcsProjectLog.getLogProviders(project)[root] ?: return emptyList()
            // At most 30 entries are read; after merges and duplicates are dropped, fewer than 10
            // may remain.
            provider.readFirstBlock(root) { LOG_COMMITS_TO_READ }
                .commits
                .filter { it.parents.size <= 1 }
                .map { it.fullMessage }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.debug("Could not read the commit log of $root", e)
            emptyList()
        }
    }


    private fun String.clipToExample(): String {
        // Example: a 12-line, 750-character message keeps its first 10 lines. If those still
        // exceed 600 characters, they are cut to 600, trailing whitespace is dropped and "..." is
        // added, giving at most 603 characters.
        val clipped = lineSequence().take(MAX_RECENT_MESSAGE_LINES).joinToString("\n")
        return if (clipped.length <= MAX_RECENT_MESSAGE_CHARS) {
            clipped
        } else {
            clipped.take(MAX_RECENT_MESSAGE_CHARS).trimEnd() + "..."
        }
    }

    /**
     * The single repository the [changes] belong to, if there is one; null when
     * the changes do not resolve to exactly one repository.
     */
    private fun repositoryFor(changes: List<Change>): Repository? {
        // Any failure to get the manager is treated as having no repository.
        val manager = try {
            VcsRepositoryManager.getInstance(project)
        } catch (_: Throwable) {
            return null
        }
        return changes
            .asSequence()
            .mapNotNull { change -> change.afterRevision?.file ?: change.beforeRevision?.file }
            .mapNotNull { file -> manager.getRepositoryForFile(file, true) }
            .distinct()
            .take(2)
            .toList()
            .singleOrNull()
    }

    /**
     * Updates all toolbars so that the actions reflect whether a generation is running.
     */
    @RequiresEdt
    private fun refreshToolbars() {
        ActionToolbarImpl.updateAllToolbarsImmediately()
    }

    /** Sends a telemetry event; failures are ignored. */
    private fun sendEvent(eventId: String, payload: TelemetryEventPayload? = null) {
        try {
            send(eventId, payload)
        } catch (_: Throwable) {
            // telemetry is best effort
        }
    }

    private fun notifyFailure(message: String) {
        NotificationsUtils.error(
            project,
            TellaVanBundle.message("giga.code.vcs.commit.message.failed.title"),
            message
        )
    }

    companion object {
        private val logger = logger<CommitMessageGenerator>()

        fun getInstance(project: Project): CommitMessageGenerator = project.service()

        private const val EVENT_START = "commit_window.start_message_generation"

        private const val EVENT_STOP = "commit_window.stop_message_generation"

        private const val TASK_ID = "commit-message"

        private const val COMMAND_GROUP_ID = "TellaVanGenerateCommitMessage"

        /** How many recent commit messages of the repository are put into the prompt. */
        private const val MAX_RECENT_MESSAGES = 10

        /** How many entries of the commit log are read before deduplication. */
        private const val LOG_COMMITS_TO_READ = 30

        /**
         * Each example is clipped to this many lines and characters.
         */
        private const val MAX_RECENT_MESSAGE_LINES = 10
        private const val MAX_RECENT_MESSAGE_CHARS = 600
    }
}
