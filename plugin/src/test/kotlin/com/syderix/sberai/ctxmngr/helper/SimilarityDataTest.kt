/*
 * Builds SimilarityData through its Builder, from opened-file text with processOpenedFile and from
 * files on disk with load. The builder is frozen with toData and reopened with toBuilder. The
 * first test checks term matching and ranking in search. The second tracks a three-snippet storage
 * as files are loaded, opened and reindexed, and checks when an edit to an opened file marks the
 * builder modified.
 */
package com.syderix.sberai.ctxmngr.helper

import com.syderix.sberai.ctxmngr.helper.builder.SnippetsStorageBuilder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

/** The BM25 snippet index behind inline completion's project context. */
class SimilarityDataTest {
    private val analyzers = Analyzers(30)
    /**
     * Opened files are given as a path and their text, with 0 as the integer argument, unlike the
     * 5 used further down.
     */
    private fun SimilarityData.Builder.open(file: String, text: String) = processOpenedFile(Path.of(file), text, 0, analyzers)

    @Test
    fun `snippets rank by the query's terms whatever their case or camelCase, and snippets without them are left out`() {
        val data = SimilarityData.Builder().apply {
            // The second line names total twice, once inside TOTAL_TAX, so upper case and the
            // underscore still match.
            open("/p/Cart.java", "int computeTotal(Cart cart)\nreturn cart.total + TOTAL_TAX;\nvoid clear() {}\n")
            open("/p/Order.java", "Order order = new Order();\norder.setTotal(price);\n")
            open("/p/Util.java", "static String format(Date date)\n")
        }.toData()
        val hits = data.search(setOf("Total"), emptyList())
        // Lines are grouped into snippets of under 30 chars; the most and the shortest mentions of "total" rank first.
        assertEquals(listOf("Cart.java" to "return cart.total + TOTAL_TAX;\n", "Order.java" to "order.setTotal(price);\n\n", "Cart.java" to "int computeTotal(Cart cart)\n"),
            hits.map { it.file.fileName.toString() to it.snippet })
        // The term is found inside computeTotal, and only there.
        assertEquals(listOf("int computeTotal(Cart cart)\n"), data.search(setOf("compute"), emptyList()).map { it.snippet })
        assertEquals(emptyList(), data.search(setOf("missing"), emptyList()))
    }

    @Test
    fun `opened files evict the oldest snippets, indexed files only fill free room, files not seen again drop out, small edits are skipped`() {
        val dir = Files.createTempDirectory("bm25")
        val (a, b) = listOf("A.java" to "alpha", "B.java" to "omega").map { (f, w) -> Files.writeString(dir.resolve(f), "${w}word $w\nbetaword beta\n") }
        // With room for three snippets, A's two lines take two slots and only one of B's fits.
        val indexed = SimilarityData.Builder(storage = SnippetsStorageBuilder(3)).apply { load(a, analyzers); load(b, analyzers) }.toData()
        fun SimilarityData.files() = (0 until storage.size).map { storage[it]!!.first.fileName.toString() }
        assertEquals(listOf("A.java", "A.java", "B.java"), indexed.files())

        // C's two snippets push out A's two, which are the oldest entries.
        val opened = indexed.toBuilder().apply { open("$dir/C.java", "gammaword gamma\ndeltaword delta\n") }.toData()
        assertEquals(listOf("B.java", "C.java", "C.java"), opened.files())
        assertEquals(emptyList(), opened.search(setOf("alphaword"), emptyList()))

        // A reindex that finds only B drops A and C.
        val reindexed = opened.toBuilder().apply { load(b, analyzers) }.toData()
        assertEquals(setOf(b), reindexed.filesInfos.keys)
        assertEquals(emptyList(), reindexed.search(setOf("gammaword"), emptyList()))

        val builder = reindexed.toBuilder()
        // Only one character changes, so with 5 passed the builder stays unmodified. The next call
        // adds a 12-character line and marks it modified.
        builder.processOpenedFile(b, "omegaword omega\nbetaword betas\n", 5, analyzers)
        assertEquals(false, builder.modified)
        builder.processOpenedFile(b, "omegaword omega\nbetaword beta\nepsilonword\n", 5, analyzers)
        assertEquals(true, builder.modified)
    }
}
