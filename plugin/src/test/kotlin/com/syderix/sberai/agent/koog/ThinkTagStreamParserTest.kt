/*
 * Feeds chunks to ThinkTagStreamParser and collects four values in order. These are the joined
 * reasoning, the joined content, whether any content was reasoning, and whether tags matched.
 */
package com.syderix.sberai.agent.koog

import kotlin.test.Test
import kotlin.test.assertEquals

/** Reasoning split from a streamed answer by its think tags, also when a tag is cut between chunks or never opened. */
class ThinkTagStreamParserTest {
    private fun stream(vararg chunks: String): List<Any> {
        val parser = ThinkTagStreamParser()
        // finish() flushes text held back as a possibly cut tag; the lone "<thi" case only shows
        // up through it.
        val outs = chunks.map { parser.accept(it) } + parser.finish()
        return listOf(outs.joinToString("") { it.reasoning }, outs.joinToString("") { it.content }, outs.any { it.contentWasReasoning }, parser.matched)
    }

    @Test
    fun `tags split across chunks, a close without an open, a late open and the MiniMax close are each read right`() {
        assertEquals(listOf("planning", "answer", false, true), stream("<thi", "nk>plan", "ning</th", "ink>answer"))
        // A close with no open keeps the text as content but sets contentWasReasoning and matched.
        assertEquals(listOf("", "step onedone", true, true), stream("step one", "</thi", "nk>done"))
        // An open tag after other text is left in the content and is not matched.
        assertEquals(listOf("", "Hi <think>x</think>y", false, false), stream("Hi <thi", "nk>x</think>y"))
        assertEquals(listOf("", "rest", false, false), stream("</mm:", "think>rest"))
        assertEquals(listOf("", "<thi", false, false), stream("<thi"))
        // Text wrapped with openedImplicitly = true parses back to the same reasoning and content.
        assertEquals(listOf("r", "c"), ThinkTagStreamParser.parse(ThinkTagStreamParser.wrapInTags("r", "c", openedImplicitly = true)).let { listOf(it.reasoning, it.content) })
    }
}
