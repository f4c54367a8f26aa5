/*
 * Checks two ways of cutting the prefix and suffix around a caret: by character budgets, and by
 * line counts bounded by an enclosing method's offsets.
 */
package com.syderix.sberai.ctxmngr

import kotlin.test.Test
import kotlin.test.assertEquals

/** How much of the file around the caret goes into a completion request. */
class CompletionContextFactoryTest {
    @Test
    fun `by budget the prefix starts and the suffix ends on a line boundary, a part line gives nothing`() {
        val text = "aaaa\nbbbb\ncccc\ndddd\neeee\n"
        // The caret is at offset 12, after "cc" in the third line; each line is 5 characters
        // including its newline.
        val caret = text.indexOf("cc") + 2
        // The prefix "bbbb\ncc" is 7 characters, and adding "aaaa\n" would make 12. The suffix
        // "cc\ndddd\n" is 8, and adding "eeee\n" would make 13. Both would exceed 9.
        assertEquals(CompletionContextResult("bbbb\ncc", "cc\ndddd\n"), CompletionContextFactory.buildCompletionContextByBudget(text, caret, 9, 9))
        // A budget of 7, exactly the prefix's length, is enough.
        assertEquals("bbbb\ncc", CompletionContextFactory.collectPrefixByCharBudget(text, caret, 7))
        assertEquals(CompletionContextResult("aaaa\nbbbb\ncc", "cc\ndddd\neeee\n"), CompletionContextFactory.buildCompletionContextByBudget(text, caret, 100, 100))
        // The caret line's own parts, 2 and 3 characters, already exceed budgets of 1 and 2, so
        // both come back empty.
        assertEquals(CompletionContextResult("", ""), CompletionContextFactory.buildCompletionContextByBudget(text, caret, 1, 2))
    }

    @Test
    fun `with snippets the lines follow the enclosing method within 100 back and 50 ahead, else 35 and 20, without snippets 100 and 50`() {
        val text = (0 until 300).joinToString("") { "line$it\n" }
        val caret = text.indexOf("line150")
        // The method's start and end are passed as the offsets of those lines, and the pair counts
        // the newlines in the prefix and the suffix.
        fun lines(start: Int?, end: Int?, snippets: Boolean = true) = CompletionContextFactory.buildCompletionContext(
            text, caret, start?.let { text.indexOf("line$it\n") }, end?.let { text.indexOf("line$it\n") }, snippets
        ).let { it.prefix.count { c -> c == '\n' } to it.suffix.count { c -> c == '\n' } }

        assertEquals(35 to 20, lines(null, null))
        // line60 is 90 lines back and line190 is 40 ahead, both inside 100 and 50, so the method's
        // bounds set the cut.
        assertEquals(90 to 40, lines(60, 190))
        // A method spanning fewer lines than 35 back and 20 ahead still gives 35 and 20.
        assertEquals(35 to 20, lines(140, 160))
        // 110 lines back exceeds 100, so the defaults apply instead of a clamped cut; the same
        // happens for 60 ahead on the next line.
        assertEquals(35 to 20, lines(40, 190))
        assertEquals(35 to 20, lines(60, 210))
        assertEquals(100 to 50, lines(null, null, snippets = false))
    }
}
