package com.syderix.sberai.metrics.commitcontrib

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.project.ProjectUtil
import com.syderix.sberai.Standin
import com.syderix.sberai.vcs.VcsIde
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

/** Commit analytics: the AI share of a commit holding an accepted AI edit reaches the backend's telemetry. */
class CommitAnalyzerTest {
    @Test
    fun `a commit with an accepted AI edit is reported with its AI share`() {
        VcsIde.start()
        val (project, git) = VcsIde.openRepository()
        val dir = Path.of(project.basePath!!)
        // The analyzer first takes a baseline of the branches; only later commits are analyzed.
        CommitAnalyzer(project).also { analyzer ->
            val scans = ProjectUtil.getProjectCachePath(project, "tellavan", false).resolve("commit-scan")
            Standin.await("baseline") { true.takeIf { Files.exists(scans) && Files.walk(scans).use { s -> s.anyMatch { it.endsWith("scan-state.json") } } } }
            analyzer.dispose()
        }
        val file = dir.resolve("src/Calc.java")
        val old = Files.readString(file)
        val new = old.replace("    }\n}", "    }\n\n    int twice(int a) {\n        return a * 2;\n    }\n}")
        Files.writeString(file, new)
        AiChangeEventRecorder.recordAskDiffChange(project, file.toString(), old, new)
        VcsIde.write(dir, "NOTES.md", "Written by hand\n")
        git.add().addFilepattern(".").call()
        // Commit times have whole seconds and only edits made before the commit's second count.
        Thread.sleep(1100)
        val hash = git.commit().setMessage("Add twice").call().name

        val analyzer = CommitAnalyzer(project)
        try {
            val report = Standin.await("contribution event", 30_000) {
                VcsIde.telemetry.takeIf { Files.exists(it) }?.let { Files.readAllLines(it) }.orEmpty()
                    .map { ObjectMapper().readTree(it).path("event") }
                    .firstOrNull { it.toString().contains(hash) }
            }.toString()
            // 5 lines added: the AI edit's 3 non-blank lines count as AI, its blank line and the hand-written note don't.
            listOf("\"total_added_lines\":5", "\"ask_added_lines\":3", "\"agent_added_lines\":0").forEach { assertEquals(true, it in report, report) }
        } finally {
            analyzer.dispose()
        }
    }
}
