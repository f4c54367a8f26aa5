package com.syderix.sberai.metrics.commitcontrib

import com.syderix.sberai.metrics.commitcontrib.AiChangeSource.AGENT
import com.syderix.sberai.metrics.commitcontrib.AiChangeSource.ASK
import com.syderix.sberai.metrics.commitcontrib.AiChangeSource.INLINE
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.revwalk.RevCommit

/** Which lines of a commit count as written by which AI feature. */
class CommitContributionTest {
    private val dir = Files.createTempDirectory("contrib")
    private val git = Git.init().setDirectory(dir.toFile()).call()
    private val base = "class Calc {\n    int add(int a, int b) { return a + b; }\n"
    private val added = "\n    int twice(int a) {\n        return a * 2;\n    }\n\n    int half(int a) {\n        return a / 2;\n    }\n"

    private fun commit(text: String): RevCommit {
        Files.writeString(dir.resolve("Calc.java"), text)
        git.add().addFilepattern(".").call()
        return git.commit().setMessage("change").setAuthor("Dev", "dev@example.com").setCommitter("Dev", "dev@example.com").call()
    }
    private fun event(id: String, source: AiChangeSource, at: Long, vararg lines: String) = AiChangeEvent(id, at, source, dir.toString(), "Calc.java", lines.toList())
    private fun CommitAiContribution.added() = listOf(totalAddedLines, agentAddedLines, askAddedLines, inlineAddedLines)

    @Test
    fun `earlier events only, the agent before ask, each event line once, a brace only beside a matched line`() {
        commit("$base}\n")
        val second = commit("$base$added}\n")
        val before = second.commitTime * 1000L - 1
        val events = listOf(
            event("agent", AGENT, before, "int twice(int a) {", "return a * 2;", "}"),
            event("ask", ASK, before, "int twice(int a) {", "}"),
            event("late", INLINE, before + 5000, "int half(int a) {", "return a / 2;"),
        )
        // 8 lines added: the agent's 3 (the ask event's copy of "int twice" finds no second line); half's "}" is
        // the ask event's, but no matched line of its own is near it, and the inline edit came after the commit.
        assertEquals(listOf(8, 3, 0, 0), CommitAnalyzer.analyzeCommitContribution(git.repository, second, events).added())
    }

    @Test
    fun `an event whose lines all went into an ancestor commit is not counted again`() {
        commit("$base}\n")
        val first = commit("$base$added}\n")
        val at = first.commitTime * 1000L - 1
        val events = listOf(event("agent", AGENT, at, "int twice(int a) {", "return a * 2;", "}"), event("partial", ASK, at, "int half(int a) {", "int third(int a) {"))
        val state = EventInclusionState()
        CommitAnalyzer.analyzeCommitContribution(git.repository, first, events, state)
        assertEquals(setOf("agent"), state.events.keys)

        val second = commit("$base$added\n    int twice(int a) {\n        return a * 2;\n    }\n    int third(int a) {\n}\n")
        // The parent's cache tells which commits are its ancestors; one not named there (another branch) is not.
        fun analyze(ancestor: Boolean) = CommitAnalyzer.analyzeCommitContribution(git.repository, second, events, state,
            if (ancestor) mapOf(first.name to mapOf(first.name to true)) else emptyMap()).added()
        // "partial" had only one of its lines in the first commit, so it still counts for its other line.
        assertEquals(listOf(5, 0, 1, 0), analyze(true))
        assertEquals(listOf(5, 3, 1, 0), analyze(false))
    }
}
