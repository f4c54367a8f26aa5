/*
 * Drives an accepted agent edit all the way to the checkpoint log in the repository. The test
 * waits until the CLI binary is found and the credentials writer has aimed it at the plug-in's
 * endpoint. It then changes a file on disk and hands the edit to the project's checkpoint service.
 * Finally it reads .git/ai/checkpoints.jsonl as JSON lines and expects a human checkpoint followed
 * by an AI one.
 */
package com.syderix.sberai.metrics.gitai

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.components.service
import com.syderix.sberai.Standin
import com.syderix.sberai.vcs.VcsIde
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** git-ai: an accepted AI edit reaches the git-ai CLI (the stand-in script) as a checkpoint pair. */
class GitAiCheckpointServiceTest {
    @Test
    fun `an accepted agent edit is recorded by git-ai as a human then an AI checkpoint`() {
        VcsIde.start()
        val (project, _) = VcsIde.openRepository()
        Standin.await("git-ai found") { GitAiAvailability.getInstance().binaryPath }
        val writer = GitAiCredentialsWriter.getInstance()
        // The first tick points git-ai at the events endpoint through its CLI, the next one confirms it.
        val credentials = VcsIde.home.resolve(".git-ai/internal/credentials")
        Standin.await("git-ai pointed at our endpoint") {
            // Each try runs a reconcile and pauses briefly, and yields a value only once the
            // endpoint is ours and the credentials file exists.
            writer.reconcileNow(); Thread.sleep(200); true.takeIf { writer.isEndpointOurs() && Files.exists(credentials) }
        }
        assertTrue(Files.readString(credentials).contains("access_token"))

        val file = Path.of(project.basePath!!, "src/Calc.java")
        val old = Files.readString(file)
        // The replacement puts a blank line and a three-line method before the class's closing
        // brace, which gives the 4 added lines asserted at the end.
        val new = old.replace("    }\n}", "    }\n\n    int twice(int a) {\n        return a * 2;\n    }\n}")
        Files.writeString(file, new)
        // The file already holds the new text on disk when the old and new texts are passed with
        // the model name and conversation id.
        project.service<GitAiCheckpointService>().recordAgentEdit(file.toString(), old, new, "standin-agent", "conversation-1")

        val log = Path.of(project.basePath!!, ".git/ai/checkpoints.jsonl")
        // The block yields null until the log exists and holds exactly two lines, so a
        // half-written log is not read.
        val lines = Standin.await("two checkpoints") { log.takeIf { Files.exists(it) }?.let { Files.readAllLines(it) }?.takeIf { it.size == 2 } }
        val (human, ai) = lines.map { ObjectMapper().readTree(it) }
        assertEquals("human", human.path("author").asText())
        assertEquals(listOf("ai", "standin-agent", "conversation-1"), listOf("author", "model", "conversation_id").map { ai.path(it).asText() })
        assertEquals(4, ai.path("files").path("src/Calc.java").path("added").asInt())
    }
}
