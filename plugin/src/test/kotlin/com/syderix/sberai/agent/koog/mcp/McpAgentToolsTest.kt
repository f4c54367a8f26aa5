package com.syderix.sberai.agent.koog.mcp

import com.syderix.sberai.agent.koog.tools.CliAgentProject
import kotlin.test.Test
import kotlin.test.assertContains
import org.junit.jupiter.api.Assumptions.assumeTrue

/** MCP servers in the agent: a stdio server from the MCP configuration (npx server-filesystem) in a command-line run. */
class McpAgentToolsTest {
    private val cli = CliAgentProject()

    @Test
    fun `a stdio MCP server's tools are offered and called`() {
        assumeTrue(runCatching { ProcessBuilder("npx", "--version").start().waitFor() == 0 }.getOrDefault(false), "npx is not installed")
        cli.option("TellaVanMcp.xml", """<configurations><StdioMcpConfiguration>
            <option name="id" value="fs" /><option name="name" value="fs" /><option name="enabled" value="true" />
            <option name="programPath" value="npx" />
            <option name="arguments" value="-y @modelcontextprotocol/server-filesystem ${cli.project}" />
            </StdioMcpConfiguration></configurations>""")
        val output = cli.launch("""mcp__secure-filesystem-server__list_allowed_directories {} mcp__secure-filesystem-server__read_text_file {"path":7}""")
        assertContains(output, "Allowed directories:\\n${cli.project}")
        assertContains(output, "Field 'path' must be string")
    }
}
