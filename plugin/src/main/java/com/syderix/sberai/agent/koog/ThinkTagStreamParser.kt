package com.syderix.sberai.agent.koog

/**
 * Stateful parser that splits streamed chunks into reasoning (inside `<think>...</think>`) and content.
 */
class ThinkTagStreamParser {

    /**
     * Result of a single [accept]/[finish] call.
     *
     *  * [reasoning] — part of the chunk content that fell inside the `<think>...</think>` block.
     *  * [content] — part of the chunk content that fell outside the block.
     *  * [contentWasReasoning] — `true` when a closing tag arrived without an opening tag, so text
     *    already emitted as content was actually reasoning.
     */
    data class Output(
        val reasoning: String = "",
        val content: String = "",
        val contentWasReasoning: Boolean = false,
    )

    /** Result of [parse]: the whole text split into [reasoning] and [content], plus the parser's final flags. */
    data class ParsedText(
        val reasoning: String,
        val content: String,
        val matched: Boolean,
        val openedImplicitly: Boolean,
    )

    private enum class State {
        // Buffering an accumulation of the initial bytes to decide if `<think>` is present.
        CHECKING_OPENING_TAG,

        // Inside `<think>...</think>`; route to reasoning.
        REASONING,

        // No opening tag seen; text goes to content until a closing tag shows it was reasoning.
        IMPLICIT_REASONING,

        // Block already closed (or none was opened); route everything to content verbatim
        // (any subsequent `<think>` tags stay in content as-is).
        CONTENT,
    }

    private var state = State.CHECKING_OPENING_TAG
    private val pending = StringBuilder()

    /** `true` when an opening `<think>` tag or an implicit closing `</think>` tag was recognized. */
    var matched: Boolean = false
        private set

    /** `true` when a closing `</think>` tag was found without a preceding opening tag. */
    var openedImplicitly: Boolean = false
        private set

    fun accept(chunk: String): Output {
        // Empty chunks never change state or the buffer.
        if (chunk.isEmpty()) return Output()
        return when (state) {
            State.CHECKING_OPENING_TAG -> acceptOpening(chunk)
            State.REASONING -> acceptReasoning(chunk)
            State.IMPLICIT_REASONING -> acceptImplicitReasoning(chunk)
            State.CONTENT -> Output(content = chunk)
        }
    }

    fun finish(): Output = when (state) {
        // Text held back as a possible tag prefix is flushed. Without an opening tag it counts as
        // content.
        State.CHECKING_OPENING_TAG, State.IMPLICIT_REASONING ->
            Output(content = pending.toString().also { pending.clear() })

        State.REASONING ->
            Output(reasoning = pending.toString().also { pending.clear() })

        State.CONTENT -> Output()
    }

    private fun acceptOpening(chunk: String): Output {
        pending.append(chunk)
        val candidate = pending.toString()

        // While the buffer is still a strict prefix of a leading tag, output is withheld. For
        // example, "<thi" waits for more input, but a buffer equal to a whole tag falls through.
        if (LEADING_TAGS.any { it.length > candidate.length && it.startsWith(candidate) }) {
            return Output()
        }

        // A leading "</mm:think>" is dropped and the rest becomes content. It yields no reasoning
        // and leaves matched false.
        if (candidate.startsWith(MINIMAX_CLOSING_TAG)) {
            state = State.CONTENT
            pending.clear()
            return Output(content = candidate.substring(MINIMAX_CLOSING_TAG.length))
        }

        // Any other start, including leading whitespace, means no opening tag.
        if (!candidate.startsWith(OPENING_TAG)) {
            state = State.IMPLICIT_REASONING
            pending.clear()
            return acceptImplicitReasoning(candidate)
        }

        // `<think>` confirmed — switch to REASONING and continue with what follows.
        matched = true
        state = State.REASONING
        pending.clear()
        return acceptReasoning(candidate.substring(OPENING_TAG.length))
    }

    private fun acceptReasoning(chunk: String): Output {
        // Held-back characters from the previous call are prepended so a tag split across chunks
        // is still found.
        val candidate = pending.append(chunk).toString()
        pending.clear()

        val closeIdx = candidate.indexOf(CLOSING_TAG)
        if (closeIdx >= 0) {
            state = State.CONTENT
            return Output(
                reasoning = candidate.substring(0, closeIdx),
                content = candidate.substring(closeIdx + CLOSING_TAG.length),
            )
        }

        // For example, with "abc</th" the overlap is 4, so "abc" is emitted and "</th" waits for
        // the next chunk.
        val safe = candidate.length - pendingTagPrefixLength(candidate, CLOSING_TAG)
        pending.append(candidate, safe, candidate.length)
        return Output(reasoning = candidate.substring(0, safe))
    }

    private fun acceptImplicitReasoning(chunk: String): Output {
        val candidate = pending.append(chunk).toString()
        pending.clear()

        val closeIdx = candidate.indexOf(CLOSING_TAG)
        val openIdx = candidate.indexOf(OPENING_TAG)
        // An opening tag before any closing tag means the text was plain content.
        if (openIdx >= 0 && (closeIdx < 0 || openIdx < closeIdx)) {
            // An explicit `<think>` after other text — treat everything as content.
            state = State.CONTENT
            return Output(content = candidate)
        }

        // Text emitted as content by earlier calls was actually reasoning. Callers learn this only
        // through contentWasReasoning.
        if (closeIdx >= 0) {
            matched = true
            openedImplicitly = true
            state = State.CONTENT
            return Output(
                reasoning = candidate.substring(0, closeIdx),
                content = candidate.substring(closeIdx + CLOSING_TAG.length),
                contentWasReasoning = true,
            )
        }

        // Suffixes of both tags are held back because either one decides the state.
        val safe = candidate.length - pendingTagPrefixLength(candidate, OPENING_TAG, CLOSING_TAG)
        pending.append(candidate, safe, candidate.length)
        return Output(content = candidate.substring(0, safe))
    }

    companion object {
        private const val OPENING_TAG = "<think>"
        private const val CLOSING_TAG = "</think>"
        private const val MINIMAX_CLOSING_TAG = "</mm:think>"
        private val LEADING_TAGS = listOf(OPENING_TAG, MINIMAX_CLOSING_TAG)

        /** Length of the longest suffix of [str] that is a prefix of [tag]. */
        private fun suffixPrefixOverlap(str: String, tag: String): Int {
            val maxLen = minOf(str.length, tag.length)
            // Checking the longest length first makes the first match the longest overlap.
            for (len in maxLen downTo 1) {
                if (str.regionMatches(str.length - len, tag, 0, len)) return len
            }
            return 0
        }

        /** Number of trailing characters of [str] that may start one of [tags] and must be held back. */
        private fun pendingTagPrefixLength(str: String, vararg tags: String): Int {
            // At least one tag is required, because first() throws on an empty array.
            var best = suffixPrefixOverlap(str, tags.first())
            for (i in 1..tags.lastIndex) {
                val overlap = suffixPrefixOverlap(str, tags[i])
                if (best < overlap) best = overlap
            }
            return best
        }

        /** Rebuilds the tagged text; the opening tag is omitted when the block was opened implicitly. */
        fun wrapInTags(
            reasoning: String,
            content: String,
            openedImplicitly: Boolean = false,
        ): String = if (openedImplicitly) reasoning + CLOSING_TAG + content
        else OPENING_TAG + reasoning + CLOSING_TAG + content

        /** Non-streaming version — runs a single [accept] pass followed by [finish]. */
        fun parse(text: String): ParsedText {
            val parser = ThinkTagStreamParser()
            // Input shorter than a tag prefix, such as "<thi", comes back from finish as content.
            val first = parser.accept(text)
            val last = parser.finish()
            return ParsedText(
                reasoning = first.reasoning + last.reasoning,
                content = first.content + last.content,
                matched = parser.matched,
                openedImplicitly = parser.openedImplicitly,
            )
        }
    }
}
