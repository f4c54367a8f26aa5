package com.syderix.sberai.agent.koog.tools

import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.koog.Edit
import com.syderix.sberai.agent.services.FileOperationException
import com.syderix.sberai.agent.services.FileSearchResult
import com.syderix.sberai.agent.services.IncorrectDiffException
import com.syderix.sberai.agent.services.InvalidPatternException
import com.syderix.sberai.agent.services.NonUniqueSearchException
import com.syderix.sberai.agent.services.PlanModeToolBlockedException
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

/** The agent's file tools on a project folder (no IDE start): edit rules, plan mode, read slices and the search filters. */
class FileToolsTest {
    private val dir = Files.createTempDirectory("tools").also {
        it.resolve("a.txt").writeText("one two one\nthree\n")
        it.resolve("src/sub").createDirectories()
        it.resolve("src/A.kt").writeText("class A")
        it.resolve("src/sub/B.kt").writeText("class B // TODO")
        it.resolve(".gitignore").writeText("build/\n")
        it.resolve("build").createDirectories()
        it.resolve("build/Gen.kt").writeText("class Gen // todo")
        it.resolve(".env").writeText("KEY=1")
    }
    private val session = AgentToolSession(Project.open(dir))
    private val service = session.service
    /**
     * Runs the suspending execute on the test thread, so an exception thrown by the tool reaches
     * assertFailsWith.
     */
    private fun edit(args: EditArgs) = runBlocking { EditTool(session).execute(args) }
    private fun a() = dir.resolve("a.txt").readText()

    @Test
    fun `an edit needs its text once unless replace_all, applies all or nothing, and creates a missing file only from empty text`() {
        // one occurs twice in a.txt, and the exception reports that count.
        assertEquals(2, assertFailsWith<NonUniqueSearchException> { edit(EditArgs("a.txt", "one", "1")) }.occurrences)
        // The second edit's text four is absent, so the whole batch fails and the first edit is
        // not applied either, as the next check shows.
        assertFailsWith<IncorrectDiffException> { edit(EditArgs("a.txt", edits = listOf(Edit("three", "3"), Edit("four", "4")))) }
        assertEquals("one two one\nthree\n", a())
        edit(EditArgs("a.txt", "one", "1", replaceAll = true))
        // The edits apply in sequence. After replace_all the line reads 1 two 1, the first edit
        // makes it 1 2 1, and the second replaces 2 1. The $0 in the replacement is written
        // literally.
        edit(EditArgs("a.txt", edits = listOf(Edit("two", "2"), Edit("2 1", "\$0 x"))))
        assertEquals("1 \$0 x\nthree\n", a())
        // An empty edits list still lets the single old/new pair apply.
        edit(EditArgs("a.txt", "three", "3", edits = emptyList()))
        assertEquals("1 \$0 x\n3\n", a())
        // A missing file cannot be created from non-empty old text.
        assertFailsWith<IncorrectDiffException> { edit(EditArgs("new/n.txt", "x", "y")) }
        edit(EditArgs("new/n.txt", "", "made"))
        assertEquals("made", dir.resolve("new/n.txt").readText())
    }

    @Test
    fun `plan mode writes only its plan file and runs no command`() {
        session.planMode = true
        assertFailsWith<PlanModeToolBlockedException> { runBlocking { WriteFileTool(session).execute(WriteFileArgs("a.txt", "x")) } }
        // checkCommand throws, so no shell command starts in plan mode.
        assertFailsWith<PlanModeToolBlockedException> { session.checkCommand() }
        // The plan file is addressed relative to the project folder, like every other path here.
        runBlocking { WriteFileTool(session).execute(WriteFileArgs(dir.relativize(session.planFile).toString(), "the plan")) }
        assertEquals("the plan", session.planFile.readText())
    }

    @Test
    fun `reads take a line slice and refuse folders and missing files, searches skip ignored files and honour patterns and limits`() {
        // Reads one line starting at index 1; a.txt's lines are one two one and three.
        assertEquals("three", service.readFile("a.txt", 1, 1))
        assertFailsWith<FileOperationException> { service.readFile("src") }
        assertFailsWith<FileOperationException> { service.readFile("missing.txt") }
        fun paths(r: FileSearchResult) = r.files.map { it.path }.sorted()
        // build/Gen.kt matches the pattern too, but .gitignore leaves it out.
        assertEquals(listOf("src/A.kt", "src/sub/B.kt"), paths(service.glob("", "**/*.kt")))
        assertEquals(listOf("src/A.kt", "src/sub/B.kt"), paths(service.glob("src", "**/*.kt")))
        // With limit 1, only one of the two matches comes back and didHitLimit is set.
        assertEquals(true, service.glob("", "**/*.kt", limit = 1).let { it.didHitLimit && it.files.size == 1 })
        // Only B.kt is found: Gen.kt would also match case-insensitively, but it is ignored.
        assertEquals(listOf("src/sub/B.kt"), paths(service.grep("", "todo", caseInsensitive = true)))
        assertEquals(listOf("a.txt"), paths(service.grep("", "^three", filePattern = "*.txt", multiline = true)))
        // ^three also matches the second line without the multiline flag.
        assertEquals(listOf("a.txt"), paths(service.grep("", "^three")))
        // An unbalanced parenthesis is rejected as InvalidPatternException.
        assertFailsWith<InvalidPatternException> { service.grep("", "(") }
        // The *.txt pattern hides a.txt, .env falls to the secret-file defaults and build to
        // .gitignore. That leaves .gitignore and src, and src is listed with a trailing slash.
        assertEquals(listOf(".gitignore", "src/"), paths(service.listFiles(".", listOf("*.txt"))))
    }
}
