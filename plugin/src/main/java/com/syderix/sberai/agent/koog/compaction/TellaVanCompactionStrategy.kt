package com.syderix.sberai.agent.koog.compaction

import ai.koog.agents.core.agent.session.AIAgentLLMWriteSession
import ai.koog.agents.core.dsl.extension.HistoryCompressionStrategy
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.RequestMetaInfo
import ai.koog.prompt.message.ResponseMetaInfo
import com.syderix.sberai.agent.AgentEventsListener
import com.syderix.sberai.agent.CompactionConstants
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * LLM-based compaction strategy that summarizes history into a structured checkpoint
 * using a `<scratchpad>` + 6-section pattern.
 *
 * The summarization prompt is appended as a user turn, the model is called without tools,
 * the scratchpad is stripped from the answer, and the conversation history is rebuilt as
 * `[systemMessages]` + user(summary turn) + assistant("Got it. Thanks for the additional context!").
 * If the stripped summary is blank, the original history is restored unchanged.
 *
 * @param listener optional [AgentEventsListener] used to report compaction progress.
 * @param modeReminder provider for a "mode reminder" string that is passed along with the summary
 *   when composing the summary turn. May return `null` when there is nothing to add.
 */
class TellaVanCompactionStrategy(
    private val listener: AgentEventsListener? = null,
    private val modeReminder: () -> String? = { null },
) : HistoryCompressionStrategy() {

    override suspend fun compress(
        llmSession: AIAgentLLMWriteSession,
        memoryMessages: List<Message>,
    ) {
        listener?.onHistoryCompactionStarted()
        try {
            // Runs before the history is captured, so if the summary comes back blank, the
            // restored history also lacks these trailing tool calls.
            llmSession.dropTrailingToolCalls()
            // Captured before the compaction prompt is appended, so the blank-summary path drops
            // that prompt and anything the request adds.
            val originalMessages = llmSession.prompt.messages
            llmSession.appendPrompt { user(COMPACTION_GENERATION_PROMPT) }

            // Any response other than Message.Assistant throws ClassCastException here; the
            // finally block still reports the compaction as finished.
            val summaryResponse = llmSession.requestLLMWithoutTools() as Message.Assistant
            val rawSummary = summaryResponse.textContent()
            val summary = stripScratchpad(rawSummary)

            // A reply that held only a scratchpad block ends up blank here and leaves the history
            // as it was.
            if (summary.isBlank()) {
                logger.warn {
                    "Compaction produced an empty summary (possibly only scratchpad) — skipping rewrite"
                }
                llmSession.rewritePrompt { prompt -> prompt.withMessages { originalMessages } }
            } else {
                val modeReminderText = modeReminder()
                val summaryTurn = CompactionConstants.composeSummaryTurn(summary, modeReminderText)

                // Only the system messages survive, in their order; every user, assistant and tool
                // message is replaced by the single summary exchange.
                llmSession.rewritePrompt { prompt ->
                    val systemMessages = prompt.messages.filterIsInstance<Message.System>()
                    val newMessages = systemMessages +
                        Message.User(summaryTurn, metaInfo = RequestMetaInfo.Empty) +
                        Message.Assistant(
                            content = "Got it. Thanks for the additional context!",
                            metaInfo = ResponseMetaInfo.Empty,
                        )
                    prompt.withMessages { newMessages }
                }
                // Reported only when the history was actually rewritten, not on the blank-summary
                // path.
                listener?.onHistoryCompacted(summary, modeReminderText)
            }
        } finally {
            // Runs on success, on a blank summary and on an exception, so every started event that
            // got past its own call is matched by a finished event.
            listener?.onHistoryCompactionFinished()
        }
    }

    companion object {
        const val COMPACTION_GENERATION_PROMPT =
            "You are performing a CONTEXT CHECKPOINT COMPACTION. This summary is CRITICAL — it will become the agent's ONLY memory of the past. The next LLM will resume work based solely on this summary. All crucial details, plans, errors, and user directives MUST be preserved.\n\n" +
                "Wrap your reasoning in <scratchpad>...</scratchpad> tags. Inside the scratchpad, think through the entire history: the user's overall goal, the agent's actions, tool outputs, file modifications, and any unresolved questions. Identify every piece of information essential for future actions.\n\n" +
                "After the closing </scratchpad> tag, emit the final summary using the exact section structure below. Do not repeat scratchpad content in the final summary. Be incredibly dense with information. Omit conversational filler.\n\n" +
                "## Overall Goal\n" +
                "A single, concise sentence describing the user's high-level objective.\n\n" +
                "## User Directives & Constraints\n" +
                "Bullet points: important instructions the user gave, conventions that must be followed, preferences expressed. Preserve these verbatim when wording matters.\n\n" +
                "## Key Knowledge\n" +
                "Crucial facts learned during the conversation (build/test commands, API endpoints, file conventions, domain rules).\n\n" +
                "## File System State\n" +
                "Files created, read, modified, or deleted — with status and critical learnings per file.\n\n" +
                "## Recent Actions\n" +
                "Last few significant actions and their outcomes. Focus on facts.\n\n" +
                "## Current Plan\n" +
                "Step-by-step plan with status markers: [DONE], [IN PROGRESS], [TODO]."

        /**
         * Pre-compiled regex for stripping `<scratchpad>...</scratchpad>` blocks from a
         * compaction response. `DOT_MATCHES_ALL` lets `.` span newlines (multi-line blocks),
         * and `IGNORE_CASE` also matches uppercase variants of the tags.
         *
         * Compiled once and shared by every call to [stripScratchpad].
         */
        private val SCRATCHPAD_REGEX = Regex(
            pattern = "<scratchpad>.*?</scratchpad>\\s*",
            options = setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE),
        )

        /**
         * Strip `<scratchpad>...</scratchpad>` blocks from a compaction response. If the
         * opening tag is missing (model ignored the instruction), return the input unchanged.
         */
        fun stripScratchpad(text: String): String {
            // A missing opening tag skips the regex entirely; an unclosed block is also returned
            // intact because the pattern needs the closing tag.
            if (!text.contains("<scratchpad", ignoreCase = true)) return text
            // The lazy match removes each block on its own and keeps the text between blocks, so
            // "<scratchpad>x</scratchpad>\n## Overall Goal" becomes "## Overall Goal".
            return text.replace(SCRATCHPAD_REGEX, "").trimStart()
        }
    }
}
