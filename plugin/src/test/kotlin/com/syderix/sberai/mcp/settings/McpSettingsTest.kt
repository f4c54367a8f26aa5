/*
 * Opens the MCP Servers configurable and adds a row as its Add button would. It then applies the
 * page and waits for the client service to start the server, which is EchoMcpServer running in a
 * child JVM. Validation messages of McpServerEditDialog are checked field by field. The
 * configuration it builds is checked for id, enabled state, trimming, and the splitting of env and
 * header lines.
 */
package com.syderix.sberai.mcp.settings

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ListTableModel
import com.syderix.sberai.Standin
import com.syderix.sberai.mcp.client.HttpMcpConfiguration
import com.syderix.sberai.mcp.client.McpClient
import com.syderix.sberai.mcp.client.McpClientService
import com.syderix.sberai.mcp.client.McpConfigurationService
import com.syderix.sberai.mcp.client.StdioMcpConfiguration
import com.syderix.sberai.widget.TellaVanBundle
import java.awt.Component
import java.awt.Container
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The MCP Servers settings page: a server added there is started; a malformed entry is refused. */
class McpSettingsTest {
    /**
     * Each instance starts the application with a backend and opens the project that the settings
     * page is created for.
     */
    private val project = run { Standin.app(Standin.backend()); Standin.openProject() }

    private fun Component.all(): Sequence<Component> = sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.all() } ?: emptySequence())

    @Test
    fun `a server added on the page is started by the MCP client service`() {
        val page = ShowSettingsUtil.getInstance().configurables(project).single { it.getDisplayName() == TellaVanBundle.message("giga.code.mcp.configurable") }
        // reset fills the newly created page from the saved list before its single table is taken.
        val table = page.createComponent()!!.also { page.reset() }.all().filterIsInstance<TableView<*>>().single()

        val dialog = McpServerEditDialog(project, "New", StdioMcpConfiguration(), false).apply {
            nameField.text = "echo"
            // The command is the running JVM's java binary and the class path is this one, so
            // EchoMcpServer's main runs as the server.
            commandField.text = File(System.getProperty("java.home"), "bin/java").path
            argumentsField.text = "-cp ${System.getProperty("java.class.path")} ${EchoMcpServer::class.java.name}"
        }
        // null from doValidate means the entries pass.
        assertNull(dialog.doValidate())
        // What the page's Add button does once the dialog is confirmed.
        @Suppress("UNCHECKED_CAST")
        (table.model as ListTableModel<McpConfigurationItem>).addRow(McpConfigurationItem(dialog.configuration, null))
        assertTrue(page.isModified())
        // After apply, the saved list holds the new server, and its client is expected to start.
        page.apply()

        assertEquals(listOf("echo"), McpConfigurationService.getInstance().getConfigurations().map { it.name })
        val client = Standin.await("echo server started") { McpClientService.instance.getClients().singleOrNull { it.serverName == "echo" && it.state.value == McpClient.State.STARTED } }
        // The tool comes from the echo server's tools/list reply.
        assertTrue(client.hasTool("echo"))
        // Once applied, the page matches the saved list and no longer counts as modified.
        assertFalse(page.isModified())
        page.disposeUIResources()
    }

    @Test
    fun `a malformed server entry is refused`() {
        // Returns the validation message for a new stdio dialog set up by init, or null when it
        // passes.
        fun refusal(init: McpServerEditDialog.() -> Unit) = McpServerEditDialog(project, "New", StdioMcpConfiguration(), false).apply(init).doValidate()?.message

        assertEquals(TellaVanBundle.message("giga.code.mcp.server.name.empty"), refusal { commandField.text = "npx" })
        assertEquals(TellaVanBundle.message("giga.code.mcp.server.command.empty"), refusal { nameField.text = "x" })
        // "A=1" passes; the line with an empty key is refused and quoted in the message.
        assertEquals(TellaVanBundle.message("giga.code.mcp.server.line.invalid", "=1"),
            refusal { nameField.text = "x"; commandField.text = "npx"; envArea.text = "A=1\n=1" })
        // For HTTP, an address without a scheme is refused.
        assertEquals(TellaVanBundle.message("giga.code.mcp.server.address.invalid"),
            refusal { nameField.text = "x"; typeComboBox.selectedItem = Type.HTTP; addressField.text = "localhost:8080/mcp" })
        // A header line without a colon is refused and quoted.
        assertEquals(TellaVanBundle.message("giga.code.mcp.server.line.invalid", "Bearer abc"),
            refusal { nameField.text = "x"; typeComboBox.selectedItem = Type.SSE; addressField.text = "http://localhost:8080/sse"; headersArea.text = "Bearer abc" })
    }

    @Test
    fun `an edit keeps the server's id and state, a new server is on, env and headers split at their first separator`() {
        val stdio = McpServerEditDialog(project, "Edit", StdioMcpConfiguration(id = "s1"), true).apply {
            // The name is trimmed, blank lines are skipped, and TOKEN's value keeps its second
            // "=".
            nameField.text = " files "; commandField.text = "npx"; envArea.text = "\nTOKEN = a=b\n  \nHOME=/tmp\n"
        }.configuration as StdioMcpConfiguration
        // Opened for editing, the server keeps id s1 and enabled false.
        assertEquals(listOf("s1", "files", "false"), listOf(stdio.id, stdio.name, stdio.enabled.toString()))
        assertEquals(mapOf("TOKEN" to "a=b", "HOME" to "/tmp"), stdio.envData.envs)
        val http = McpServerEditDialog(project, "New", StdioMcpConfiguration(), false).apply {
            nameField.text = "x"; typeComboBox.selectedItem = Type.HTTP; addressField.text = "http://h/mcp"; headersArea.text = "Authorization: Bearer a:b"
        }.configuration as HttpMcpConfiguration
        // A new server comes out enabled, and the header is split only at its first colon.
        assertEquals(true to mapOf("Authorization" to "Bearer a:b"), http.enabled to http.headers)
    }
}

/** A minimal MCP server over stdio (newline-delimited JSON-RPC) offering one tool, `echo`. */
object EchoMcpServer {
    @JvmStatic
    fun main(args: Array<String>) {
        // Reads one request per line until standard input closes.
        System.`in`.bufferedReader().lineSequence().forEach { line ->
            val rq = runCatching { Json.parseToJsonElement(line).jsonObject }.getOrNull() ?: return@forEach
            // A message without an id is a JSON-RPC notification and gets no reply.
            val id = rq["id"] ?: return@forEach
            // initialize repeats the client's protocolVersion and declares tools, tools/list
            // offers the single echo tool, and any other method gets an empty object.
            val result = when (rq["method"]?.jsonPrimitive?.content) {
                "initialize" -> """{"protocolVersion":${rq["params"]!!.jsonObject["protocolVersion"]},"capabilities":{"tools":{}},"serverInfo":{"name":"echo","version":"1"}}"""
                "tools/list" -> """{"tools":[{"name":"echo","description":"Echoes its text","inputSchema":{"type":"object","properties":{"text":{"type":"string"}}}}]}"""
                else -> "{}"
            }
            println("""{"jsonrpc":"2.0","id":$id,"result":$result}""")
            // Flushed after each line, so the client reads the reply at once rather than when a
            // buffer fills.
            System.out.flush()
        }
    }
}
