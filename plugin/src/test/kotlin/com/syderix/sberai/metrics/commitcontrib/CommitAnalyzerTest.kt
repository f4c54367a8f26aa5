package com.syderix.sberai.metrics.commitcontrib

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.project.ProjectUtil
import com.syderix.sberai.Standin
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.widget.toolWindow.agent.AgentPanel
import com.syderix.sberai.widget.toolWindow.chat.ChatInputParameters
import com.syderix.sberai.vcs.VcsIde
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals

/** Commit analytics: the AI share of a commit holding an accepted agent edit reaches the backend's telemetry. */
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
        val added = "    }\n\n    int twice(int a) {\n        return a * 2;\n    }\n}"
        val new = old.replace("    }\n}", added)
        // The agent makes the edit in the Agent chat and the user accepts it.
        Standin.await("signed in") { TellaVanClientService.client.auth().isAuthorized().takeIf { it } }
        val panel = AgentPanel(project, {})
        val edit = mapOf("file_path" to "src/Calc.java", "old_string" to "    }\n}", "new_string" to added)
        panel.sendMessage(ChatInputParameters(UUID.randomUUID(), "edit " + ObjectMapper().writeValueAsString(edit)))
        Standin.await("approval card") { panel.approvalPanel.isVisible.takeIf { it } }
        panel.approvalPanel.decide(approved = true, always = false)
        Standin.await("turn finished") { panel.isIdle().takeIf { it } }
        assertEquals(new, Files.readString(file))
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
            listOf("\"total_added_lines\":5", "\"ask_added_lines\":0", "\"agent_added_lines\":3").forEach { assertEquals(true, it in report, report) }
        } finally {
            analyzer.dispose()
        }
    }
}
