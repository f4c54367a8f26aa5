/*
 * Tests CompletionCachingService on hand-built contexts. A saved response is returned for the same
 * prefix. While the user types further along a cached suggestion, the rest of each matching
 * suggestion is returned, trimmed of text already after the caret. The global completionCaching
 * setting switches lookups off.
 */
package com.syderix.sberai.service.generation.completion.infra

import com.intellij.openapi.editor.LogicalPosition
import com.syderix.sberai.completion.CompletionContext
import com.syderix.sberai.completion.lookup.CompletionResult
import com.syderix.sberai.completion.lookup.TellaVanCompletion
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.util.Language
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The inline completion cache: exact hits, and continuing the last suggestion while the user types it. */
class CompletionCachingServiceTest {
    private fun context(prefix: String, post: String = "\n}") = CompletionContext(prefix, Language.JAVA, "A.java", prefix.length, LogicalPosition(0, prefix.length), post)
    /**
     * Both weights get the same value. shown starts true, so the test can see the cache reset it.
     */
    private fun completion(text: String, weight: Double) = TellaVanCompletion(text, "foo", weight, weight, Language.JAVA, false, shown = true)
    private fun CompletionResult?.texts() = this?.completions?.map { it.completion }

    @Test
    fun `a saved answer is hit exactly, continued while the typed text follows it, and empty answers are never kept`() {
        val cache = CompletionCachingService()
        // The response holds "Bar()" at 0.9, "Baz" at 0.5 and an empty suggestion at 0.1.
        cache.saveCompletionResponse(context("x = foo"), CompletionResult(listOf(completion("Bar()", 0.9), completion("Baz", 0.5), completion("", 0.1))))
        cache.saveCompletionResponse(context("y = 1"), CompletionResult(listOf(completion("", 1.0))))
        // A response made only of empty suggestions leaves nothing to return for its context.
        assertNull(cache.getCachedCompletionResponse(context("y = 1")))

        // Typed "Ba": both suggestions go on, minus what was typed; an editor-inserted "()" after the caret is not repeated.
        assertEquals(listOf("r()", "z"), cache.getCachedCompletionResponse(context("x = fooBa")).texts())
        // With "()" already after the caret, "r()" shortens to "r", while "z" has nothing to trim.
        assertEquals(listOf("r", "z"), cache.getCachedCompletionResponse(context("x = fooBa", "()\n}")).texts())
        // Nothing is left once a suggestion is typed out or left, or after a backspace.
        listOf("x = fooBaz", "x = fooQ", "x = fo").forEach { assertNull(cache.getCachedCompletionResponse(context(it))) }
        // The suggestion on screen sorts first.
        cache.setDisplayedSuggestion(completion("z", 0.5))
        // The displayed remainder "z" sorts ahead of "r()", even though "r()" came from the higher
        // weight.
        assertEquals(listOf("z", "r()"), cache.getCachedCompletionResponse(context("x = fooBa")).texts())

        val hit = cache.getCachedCompletionResponse(context("x = foo"))!!
        // An exact hit drops the empty suggestion and marks the result cached.
        assertEquals(listOf("Bar()", "Baz") to true, hit.texts() to hit.cached)
        // Cached suggestions come back with shown false, so none counts as displayed yet.
        assertEquals(false, hit.completions.any { it.shown })
        AppSettingsState.getInstance().completionCaching = false
        try {
            assertNull(cache.getCachedCompletionResponse(context("x = foo")))
        } finally {
            // The setting is global, so it is turned back on even if the assertion fails.
            AppSettingsState.getInstance().completionCaching = true
        }
    }

    @Test
    fun `the end of a suggestion already after the caret is cut even when an earlier part also appears there`() {
        val cache = CompletionCachingService()
        cache.saveCompletionResponse(context("x = foo"), CompletionResult(listOf(completion("Bar(sum + tax) * tax);", 0.9))))
        // Worked case: typing "Ba" leaves "r(sum + tax) * tax);", whose ending " tax);" also ends
        // the line after the caret, so those six characters go. The earlier "sum + tax)", which
        // also appears after the caret, does not decide the cut.
        assertEquals(listOf("r(sum + tax) *"), cache.getCachedCompletionResponse(context("x = fooBa", "sum + tax);\n}")).texts())
    }
}
