@file:JvmName("McpColumns")

package com.syderix.sberai.mcp.settings

import com.intellij.util.ui.ColumnInfo
import com.syderix.sberai.mcp.client.AddressBasedMpcConfiguration
import com.syderix.sberai.mcp.client.CredentialsBasedMcpConfiguration
import com.syderix.sberai.mcp.client.McpClient
import com.syderix.sberai.mcp.client.StdioMcpConfiguration
import com.syderix.sberai.mcp.client.TokenBasedMcpConfiguration
import com.syderix.sberai.widget.TellaVanBundle

/** A check box that turns the server on or off; the change is stored on apply. */
internal fun createEnabledColumn() = object : ColumnInfo<McpConfigurationItem, Boolean>(TellaVanBundle.message("giga.code.mcp.column.enabled")) {
    override fun valueOf(item: McpConfigurationItem) = item.configuration.enabled
    override fun isCellEditable(item: McpConfigurationItem) = true
    override fun setValue(item: McpConfigurationItem, value: Boolean?) { item.configuration.enabled = value == true }
    override fun getColumnClass(): Class<*> = java.lang.Boolean::class.java
}

/** The running state of the server's client with its error, if any; empty until the settings are applied. */
internal fun createStatusColumn() = object : ColumnInfo<McpConfigurationItem, String>(TellaVanBundle.message("giga.code.mcp.column.status")) {
    override fun valueOf(item: McpConfigurationItem): String {
        val client = item.client ?: return ""
        val state = client.state.value.name.lowercase()
        return if (client.state.value == McpClient.State.FAILED && client.errorMessage != null) "$state: ${client.errorMessage}" else state
    }
}

internal fun createNameColumn() = object : ColumnInfo<McpConfigurationItem, String>(TellaVanBundle.message("giga.code.mcp.column.name")) {
    override fun valueOf(item: McpConfigurationItem) = item.configuration.name
}

/** The command line of a stdio server, else the address it is reached at. */
internal fun createDescriptionColumn() = object : ColumnInfo<McpConfigurationItem, String>(TellaVanBundle.message("giga.code.mcp.column.description")) {
    override fun valueOf(item: McpConfigurationItem) = when (val c = item.configuration) {
        is StdioMcpConfiguration -> "${c.programPath} ${c.arguments}".trim()
        is AddressBasedMpcConfiguration -> c.address
        is TokenBasedMcpConfiguration -> c.address
        is CredentialsBasedMcpConfiguration -> c.address
    }
}
