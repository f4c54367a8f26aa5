/*
 * Feeds a fixed stdout stream through JsonRpcStdoutFilter twice: once read to the end, and once
 * drained after a single byte. Each time it compares what is passed on with what is logged.
 */
package com.syderix.sberai.mcp.client

import kotlin.test.Test
import kotlin.test.assertEquals

/** A stdio MCP server's output: JSON-RPC frames go to the protocol, anything else it prints to the log. */
class JsonRpcStdoutFilterTest {
    @Test
    fun `only lines starting with a brace pass, blank lines vanish, a last line without newline counts, draining logs unread frames`() {
        val logged = mutableListOf<String>()
        val out = "Server starting...\n{\"id\":1}\n \n  {\"id\":2}\r\n[warn] slow\n{\"id\":3}"
        val filter = JsonRpcStdoutFilter(out.byteInputStream(), logged::add)
        // Frames keep their leading spaces and their \r\n, the whitespace-only line disappears,
        // and logged lines lose their line break.
        assertEquals("{\"id\":1}\n  {\"id\":2}\r\n{\"id\":3}", filter.readBytes().decodeToString())
        assertEquals(listOf("Server starting...", "[warn] slow"), logged)

        logged.clear()
        val stopped = JsonRpcStdoutFilter("{\"id\":4}\nbye\n".byteInputStream(), logged::add)
        assertEquals('{'.code, stopped.read())
        stopped.drainAsDiagnostics(readUntilEof = true)
        // The rest of the frame already started is logged after the line that follows it.
        assertEquals(listOf("bye", "\"id\":4}"), logged)
        assertEquals(-1, stopped.read())
    }
}
