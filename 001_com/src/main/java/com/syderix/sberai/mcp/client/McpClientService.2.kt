package com.syderix.sberai.mcp.client

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.SystemProperties
import com.syderix.sberai.util.openapi.PluginUtils
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.jvm.optionals.getOrNull

private val logger: Logger = Logger.getInstance(McpClientService::class.java)

private const val JAR_GLOB = "mcp-server-*-all.jar"

// Bundled MCP server jar inside the plugin's "mcp" directory, or null if not found
private val mcpServerJar by lazy {
    // Null when the plugin descriptor is absent or no jar matches. Computed once, on first use.
    PluginUtils.getTellaVanPluginDescriptor().getOrNull()?.pluginPath?.let {
        logger.info("Plugin path: $it")
        val mcpPath = it.resolve("mcp")
        // listDirectoryEntries throws if the mcp directory is missing, and if several jars match,
        // the first one depends on the file system's listing order.
        val original = mcpPath.listDirectoryEntries(JAR_GLOB).firstOrNull() ?: return@lazy null
        logger.info("Resolved MCP server: $original")
        original
    }
}

/**
 * Runs the server on the same Java runtime as the IDE, taken from java.home.
 */
private val javaExecutable by lazy {
    val javaHome = SystemProperties.getJavaHome()
    Path.of(javaHome, "bin", "java")
}

/**
 * The slf4j log file name is relative, so it resolves against the working directory, which is the
 * IDE log directory.
 */
private fun BundledJiraMcpConfiguration.toStdio(): StdioMcpConfiguration {
    return StdioMcpConfiguration(
        id = id,
        name = name,
        enabled = enabled,
        command = javaExecutable.toString(),
        args = "-Dorg.slf4j.simpleLogger.logFile=tellavan-jira-mcp.log -jar \"$mcpServerJar\" jira",
        directory = PathManager.getLogDir().toString(),
        env = EnvironmentVariablesData.DEFAULT.with(
            mapOf(
                "JIRA_TOKEN" to token,
                "JIRA_BASE_URL" to address,
                "CERT" to cert,
                "ACCEPT_UNTRUSTED_CERTIFICATES" to skipCertValidation.toString(),
            )
        )
    )
}

private fun BundledConfluenceMcpConfiguration.toStdio(): StdioMcpConfiguration {
    return StdioMcpConfiguration(
        id = id,
        name = name,
        enabled = enabled,
        command = javaExecutable.toString(),
        args = "-Dorg.slf4j.simpleLogger.logFile=tellavan-confluence-mcp.log -jar \"$mcpServerJar\" confluence",
        directory = PathManager.getLogDir().toString(),
        env = EnvironmentVariablesData.DEFAULT.with(
            mapOf(
                "CONFLUENCE_TOKEN" to token,
                "CONFLUENCE_BASE_URL" to address,
                "CERT" to cert,
                "ACCEPT_UNTRUSTED_CERTIFICATES" to skipCertValidation.toString(),
            )
        )
    )
}

/**
 * Unlike the Jira and Confluence variants, this one passes a user name and password rather than a
 * token.
 */
private fun SbertrackMcpConfiguration.toStdio(): StdioMcpConfiguration {
    return StdioMcpConfiguration(
        id = id,
        name = name,
        enabled = enabled,
        command = javaExecutable.toString(),
        args = "-Dorg.slf4j.simpleLogger.logFile=sbertrack-mcp.log -jar \"$mcpServerJar\" sbertrack",
        directory = PathManager.getLogDir().toString(),
        env = EnvironmentVariablesData.DEFAULT.with(
            mapOf(
                "MCP_USER" to userName,
                "MCP_PASS" to password,
                "MCP_BASE_URL" to address,
                "CERT" to cert,
                "ACCEPT_UNTRUSTED_CERTIFICATES" to skipCertValidation.toString(),
            )
        )
    )
}
