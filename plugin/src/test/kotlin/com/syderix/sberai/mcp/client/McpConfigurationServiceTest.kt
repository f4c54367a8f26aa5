/*
 * Saves two server lists in turn and records the listener's events. The second list edits one
 * server, changes another's type under the same id, copies a third unchanged and leaves out the
 * fourth.
 */
package com.syderix.sberai.mcp.client

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

/** Saving the MCP server list tells the client service which servers to stop, restart and start. */
class McpConfigurationServiceTest {
    @Test
    fun `a saved list reports dropped and retyped servers as removed, edited ones as changed in place, new ones as added, equal ones not at all`() {
        val service = McpConfigurationService()
        val events = mutableListOf<String>()
        service.addListener(object : McpConfigurationService.ConfigurationChangeListener {
            override fun added(configuration: McpConfiguration) { events += "added ${configuration.name}" }
            override fun removed(configuration: McpConfiguration) { events += "removed ${configuration.name}" }
            override fun changed(configuration: McpConfiguration) { events += "changed ${configuration.name}" }
        })
        val files = StdioMcpConfiguration("a", "files", true, "npx")
        val same = HttpMcpConfiguration("c", "same", true, "http://localhost/mcp")
        service.setConfigurations(listOf(files, HttpMcpConfiguration("b", "web", true, "http://localhost/web"), same, SseMcpConfiguration("d", "gone")))
        // Every server of the first list is added, in list order.
        assertEquals(listOf("added files", "added web", "added same", "added gone"), events)
        events.clear()

        service.setConfigurations(listOf(files.copy(arguments = "-y server"), SseMcpConfiguration("b", "web", true, "http://localhost/sse"), same.copy()))
        // Removals come first, then changes, then additions. The retyped "b" is removed and added
        // again rather than changed.
        assertEquals(listOf("removed web", "removed gone", "changed files", "added web"), events)
        // The edited server stays the same instance, updated in place, which is why the original
        // object now holds the new arguments.
        assertSame(files, service.getConfigurations()[0])
        assertEquals("-y server", files.arguments)
        // Ids keep the order of the saved list.
        assertEquals(listOf("a", "b", "c"), service.getConfigurations().map { it.id })
    }
}
