/*
 * Checks how splitIntoTokens turns identifiers into words separated by single spaces.
 */
package com.syderix.sberai.context.index.util

import kotlin.test.Test
import kotlin.test.assertEquals

/** Names are split into words before they are embedded. */
class IndexUtilsTest {
    @Test
    fun `names split at case changes, acronyms, digits and punctuation`() {
        assertEquals("Recycler View Composable Item State", splitIntoTokens("RecyclerViewComposableItemState"))
        // A run of capitals stays one word up to the capital that starts the next word.
        assertEquals("HTTP Server", splitIntoTokens("HTTPServer"))
        // Digits form a word of their own between the letters around them.
        assertEquals("parse Json 2 Map", splitIntoTokens("parseJson2Map"))
        assertEquals("foo Bar", splitIntoTokens("foo_Bar"))
        // Dropped punctuation at the end leaves no trailing space.
        assertEquals("foo", splitIntoTokens("foo!"))
        // Repeated spaces collapse to one.
        assertEquals("Order Service", splitIntoTokens("Order  Service"))
    }

    @Test
    fun `a name that starts with a dropped character has no leading space`() {
        assertEquals("Internal State", splitIntoTokens("_InternalState"))
    }
}
