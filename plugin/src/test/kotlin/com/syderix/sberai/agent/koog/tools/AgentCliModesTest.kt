/*
 * Runs the command-line agent in ASK mode, in plan mode and through the agent tool. Each test
 * checks the printed output, and the first two also check the seeded a.txt and the patch file,
 * which stays empty when nothing changed.
 */
package com.syderix.sberai.agent.koog.tools

import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** ASK mode, plan mode and subagents in command-line runs against the backend stand-in. */
class AgentCliModesTest {
    private val cli = CliAgentProject()

    @Test
    fun `ASK mode answers without tools and changes nothing`() {
        val output = cli.launch("--mode", "ASK", """edit {"file_path":"a.txt","old_string":"world","new_string":"there"}""")
        assertContains(output, "You said")
        assertFalse(output.contains("File updated"))
        // a.txt still holds the text CliAgentProject wrote, and the empty patch confirms that no
        // edit reached the project.
        assertEquals("hello\nworld\n", cli.project.resolve("a.txt").readText())
        assertEquals("", cli.patch.readText())
    }

    @Test
    fun `plan mode refuses edits and commands`() {
        val output = cli.launch("--plan-mode", """edit {"file_path":"a.txt","old_string":"world","new_string":"there"} """ +
            """run_shell_command {"command":"echo x > b.txt"} read_file {"file_path":"a.txt"}""")
        // Exactly two refusals are expected, for edit and run_shell_command; read_file still runs,
        // as the next check shows.
        assertEquals(2, Regex("Plan mode: tool not allowed").findAll(output).count(), output)
        assertContains(output, "hello\nworld")
        assertEquals("", cli.patch.readText())
    }

    @Test
    fun `a subagent runs with its own tools and returns its answer`() {
        // The inner prompt is itself a glob call, so the Explore subagent runs it, and its match
        // src/Main.kt comes back through the agent tool's result.
        val output = cli.launch("""agent {"description":"look around","subagent_type":"Explore","prompt":"glob {\"pattern\":\"**/*.kt\"}"}""")
        assertContains(output, "The tool `agent` returned")
        assertContains(output, "src/Main.kt")
    }
}
