/*
 * Describes an MCP server launched as a local program, with its arguments, working directory and
 * environment variables.
 */
package com.syderix.sberai.mcp.client

import com.intellij.execution.configuration.EnvironmentVariablesData

import java.util.UUID

/**
 * Each new instance gets a random UUID id unless one is given, and starts disabled.
 */
data class StdioMcpConfiguration(
    override var id: String = UUID.randomUUID().toString(),
    override var name: String = "",
    override var enabled: Boolean = false,
    var programPath: String = "",
    var arguments: String = "",
    var workingDirectory: String = "",
    var envData: EnvironmentVariablesData = EnvironmentVariablesData.DEFAULT,
) : McpJsonConfiguration
