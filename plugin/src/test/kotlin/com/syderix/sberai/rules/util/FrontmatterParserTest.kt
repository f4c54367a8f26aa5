/*
 * Tests FrontmatterParser on rule text. parse reads the apply setting and parseMode reads the chat
 * mode, while stripFrontmatter removes the leading header. The two update calls rewrite or add
 * that header.
 */
package com.syderix.sberai.rules.util

import com.syderix.sberai.rules.model.Rule
import kotlin.test.Test
import kotlin.test.assertEquals

/** A rule file's header decides whether and in which chat mode the rule is sent. */
class FrontmatterParserTest {
    @Test
    fun `apply and mode are read in any case and quoting, unknown or misplaced headers mean always and all, a changed mode keeps apply and body`() {
        // The header mixes a double-quoted capitalised value, a single-quoted one and an unrelated
        // line with two colons. The body also contains a --- line, so only the first closing
        // marker may end the header.
        val rule = "---\napply: \"Off\"\nmode: 'ask'\nnote: a: b\n---\nUse tabs.\n---\nMore.\n"
        assertEquals(Rule.ApplyMode.OFF to Rule.ChatMode.ASK, FrontmatterParser.parse(rule) to FrontmatterParser.parseMode(rule))
        assertEquals("Use tabs.\n---\nMore.\n", FrontmatterParser.stripFrontmatter(rule))

        // An unknown apply value falls back to ALWAYS, and a missing mode to ALL.
        assertEquals(Rule.ApplyMode.ALWAYS to Rule.ChatMode.ALL, "---\napply: sometimes\n---\n".let { FrontmatterParser.parse(it) to FrontmatterParser.parseMode(it) })
        val late = "Intro\n---\napply: off\n---\nBody"
        // A header that does not open the text is not a header: apply stays ALWAYS, and stripping
        // leaves the text unchanged.
        assertEquals(Rule.ApplyMode.ALWAYS, FrontmatterParser.parse(late))
        assertEquals(late, FrontmatterParser.stripFrontmatter(late))

        // The rewritten header keeps only apply, lower-cased to off, plus the new mode. The note
        // line is dropped and the body is untouched.
        assertEquals("---\napply: off\nmode: agent\n---\nUse tabs.\n---\nMore.\n", FrontmatterParser.updateMode(rule, Rule.ChatMode.AGENT))
        // Text without a header gets a new one, with mode all written next to the given apply.
        assertEquals("---\napply: always\nmode: all\n---\nPlain.", FrontmatterParser.updateApplyMode("Plain.", Rule.ApplyMode.ALWAYS))
    }
}
