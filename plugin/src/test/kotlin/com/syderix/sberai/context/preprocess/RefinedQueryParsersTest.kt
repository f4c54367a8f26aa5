/*
 * Parses one reply in each JSON shape and checks that only the top-level canonical query and the
 * relevance reach PreprocessingResult. It then checks that a reply lacking the required keys, or
 * one that is not JSON, throws.
 */
package com.syderix.sberai.context.preprocess

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails

/** The model's refined query, as JSON, gives the canonical query and the codebase relevance. */
class RefinedQueryParsersTest {
    @Test
    fun `both shapes give the canonical query and relevance, ignoring unknown keys - a reply without its required keys fails`() {
        val advanced = """{"canonical_query":"oauth setup","embedding_text":"OAuth 2.0","keywords":["OAuth"],"intent":"config",
            "codebase_relevance":0.9,"language":"en","domain_hint":"auth","content_type":"instructions","extra":1,
            "variants":[{"rank":1,"canonical_query":"oauth","embedding_text":"x","score":2}]}"""
        // The variant's own canonical_query "oauth" does not join the list; only the top-level
        // query does.
        assertEquals(PreprocessingResult(listOf("oauth setup"), 0.9f), AdvancedRefinedQueryParser().parse(advanced))
        val standard = """{"canonical_query":"find parser","embedding_text":"e","keywords":[],"intent":"find","codebase_relevance":0.5,
            "filters":{"language":null,"domain":"json"},"variants":[],"extra":true}"""
        // A null inside filters and the unknown "extra" key are both accepted.
        assertEquals(PreprocessingResult(listOf("find parser"), 0.5f), StandardRefinedQueryParser().parse(standard))
        // The standard shape requires filters and variants; the advanced one does not.
        assertFails { StandardRefinedQueryParser().parse(advanced) }
        assertFails { AdvancedRefinedQueryParser().parse("You said: \"find parser\"") }
    }
}
