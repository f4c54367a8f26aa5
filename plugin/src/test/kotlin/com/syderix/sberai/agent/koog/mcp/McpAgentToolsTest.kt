/*
 * Tests a stdio MCP server, the filesystem server started through npx, in two places: a
 * command-line agent run configured by an options XML file, and the chat panel configured through
 * McpConfigurationService. Both tests are skipped by assumeNpx when npx cannot be run. The
 * command-line test checks a tool's output and the server's argument check. The chat test waits
 * for the client to reach STARTED, sends a prompt that names the tool, and then follows the
 * McpToolCall from AWAITING_APPROVAL, through the approval card, to SUCCESS.
 */
package com.syderix.sberai.agent.koog.mcp

import com.syderix.sberai.Standin
import com.syderix.sberai.agent.McpToolCall
import com.syderix.sberai.agent.Message
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.agent.koog.tools.CliAgentProject
import com.syderix.sberai.mcp.client.McpClient
import com.syderix.sberai.mcp.client.McpClientService
import com.syderix.sberai.mcp.client.McpConfigurationService
import com.syderix.sberai.mcp.client.StdioMcpConfiguration
import com.syderix.sberai.util.PathUtils
import com.syderix.sberai.widget.toolWindow.agent.AgentPanel
import com.syderix.sberai.widget.toolWindow.chat.ChatInputParameters
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue

/** MCP servers in the agent: a stdio server from the MCP configuration (npx server-filesystem) in a command-line run and in the chat. */
class McpAgentToolsTest {
    private val cli = CliAgentProject()
    /**
     * These are the npx arguments that come before the allowed directory; -y lets npx fetch the
     * package without asking.
     */
    private val server = "-y @modelcontextprotocol/server-filesystem"
    /**
     * runCatching turns a failed start into false when npx is absent, and a nonzero exit also
     * gives false, so in both cases the test is skipped rather than failed.
     */
    private fun assumeNpx() = assumeTrue(runCatching { ProcessBuilder("npx", "--version").start().waitFor() == 0 }.getOrDefault(false), "npx is not installed")

    @Test
    fun `a stdio MCP server's tools are offered and called`() {
        assumeNpx()
        cli.option("TellaVanMcp.xml", """<configurations><StdioMcpConfiguration>
            <option name="id" value="fs" /><option name="name" value="fs" /><option name="enabled" value="true" />
            <option name="programPath" value="npx" />
            <option name="arguments" value="$server ${cli.project}" />
            </StdioMcpConfiguration></configurations>""")
        // Tool names follow mcp__<server>__<tool>, and the server part is secure-filesystem-server
        // rather than the configured name fs. The second call passes a number for path to provoke
        // the server's own schema error.
        val output = cli.launch("""mcp__secure-filesystem-server__list_allowed_directories {} mcp__secure-filesystem-server__read_text_file {"path":7}""")
        // The doubled backslash matches a literal backslash-n, so the listing appears in the
        // output with its newline escaped.
        assertContains(output, "Allowed directories:\\n${cli.project}")
        assertContains(output, "Field 'path' must be string")
    }

    @Test
    fun `in the chat an MCP call names its server and tool and waits for approval`() {
        assumeNpx()
        Standin.app(Standin.backend("backend.signin" to "auto"))
        val project = Standin.openProject()
        McpConfigurationService.getInstance().setConfigurations(listOf(StdioMcpConfiguration(name = "fs", enabled = true, programPath = "npx", arguments = "$server ${PathUtils.projectWorkingDir(project)}")))
        // The 90-second limit leaves time for npx to start the server. singleOrNull gives null
        // while no client, or more than one, is STARTED, so await keeps polling.
        Standin.await("fs started", 90_000) { McpClientService.instance.getClients().singleOrNull { it.state.value == McpClient.State.STARTED } }
        val panel = AgentPanel(project, {})
        // Returns the first assistant message whose tool is an McpToolCall in the given status;
        // await repeats the lookup until it is non-null.
        fun call(status: ToolCallStatus) = Standin.await("MCP call $status") {
            panel.store.state.chatState.messages.firstNotNullOfOrNull { ((it as? Message.AssistantMessage)?.tool as? McpToolCall)?.takeIf { it.status == status } }
        }
        panel.sendMessage(ChatInputParameters(UUID.randomUUID(), "mcp__secure-filesystem-server__list_allowed_directories {}"))
        val asked = call(ToolCallStatus.AWAITING_APPROVAL)
        assertEquals("secure-filesystem-server" to "list_allowed_directories", asked.serverName to asked.toolName)
        Standin.await("approval card") { panel.approvalPanel.isVisible.takeIf { it } }
        // Approves this one call, not always.
        panel.approvalPanel.decide(approved = true, always = false)
        assertContains(call(ToolCallStatus.SUCCESS).result.orEmpty(), "Allowed directories")
    }
}
