/*
 * Drives full AGENT-mode command-line runs through CliAgentProject. One prompt chains several tool
 * calls, each a tool name followed by a JSON object, and each test checks the printed output
 * together with the project files or the patch. Settings are injected before launch by writing an
 * options XML file, as the blocked-command test does.
 */
package com.syderix.sberai.agent.koog.tools

import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** AGENT-mode runs from the command line: the stand-in model calls the offered tools named in the prompt with a JSON object of arguments. */
class AgentCliRunTest {
    private val cli = CliAgentProject()

    @Test
    fun `AGENT mode lists, reads, edits and runs a command, and the patch holds the edit`() {
        // Four calls in one prompt: list the root, read a.txt, replace world with there, and run
        // an echo.
        val output = cli.launch("""list_directory {"path":"."} read_file {"file_path":"a.txt"} """ +
            """edit {"file_path":"a.txt","old_string":"world","new_string":"there"} run_shell_command {"command":"echo from-the-shell"}""")
        assertContains(output, "src/")
        assertContains(output, "hello\nworld")
        assertContains(output, "File updated: a.txt")
        assertContains(output, "from-the-shell")
        assertEquals("hello\nthere\n", cli.project.resolve("a.txt").readText())
        // The patch records the edit as a removed line and an added line.
        assertContains(cli.patch.readText(), "-world\n+there")
    }

    @Test
    fun `a blocked command is refused and the model is told so`() {
        // The options file blocks rm and curl for the shell tool and also sets a timeout.
        cli.option("com.syderix.sberai.service.settings.AppSettingsState.xml",
            """<AppSettingsState><option name="timeout" value="3000" /><option name="blockedCommands" value="rm, curl" /></AppSettingsState>""")
        val output = cli.launch("""run_shell_command {"command":"rm -f a.txt"}""")
        assertContains(output, "The command 'rm -f a.txt' is blocked by security policy")
        // The refused rm never ran, so a.txt still exists.
        assertTrue(Files.exists(cli.project.resolve("a.txt")))
    }

    @Test
    fun `arguments that break the tool's schema get the validator's errors back`() {
        // read_file gets path instead of its required file_path, and list_directory gets a number
        // where a string is expected.
        val output = cli.launch("""read_file {"path":"a.txt"} list_directory {"path":7}""")
        assertContains(output, "Missing required field 'file_path'")
        assertContains(output, "Field 'path' must be string, got NUMBER")
    }
}
