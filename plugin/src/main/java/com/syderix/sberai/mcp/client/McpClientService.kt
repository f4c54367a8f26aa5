/*
 * Keeps one MCP client for each stored configuration. At construction it builds clients for the
 * existing configurations and starts the enabled ones. It then listens for configuration events,
 * so later additions, edits and removals create, reconfigure or stop the client with the matching
 * id. Bundled configuration kinds become stdio launches of the plugin's own server jar, with
 * settings passed as environment variables. Every client is stopped when the service scope is
 * cancelled.
 */
package com.syderix.sberai.mcp.client

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.SystemProperties
import com.syderix.sberai.util.openapi.PluginUtils
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.listDirectoryEntries
import kotlin.jvm.optionals.getOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger: Logger = Logger.getInstance(McpClientService::class.java)

private const val JAR_GLOB = "mcp-server-*-all.jar"

// Bundled MCP server jar inside the plugin's "mcp" directory, or null if not found
private val mcpServerJar by lazy {
    // Evaluates to null if the descriptor is absent or no entry in the mcp directory matches
    // JAR_GLOB. With several matches, the first listed one wins.
    PluginUtils.tellaVanPluginDescriptor.getOrNull()?.pluginPath?.let {
        logger.info("Plugin path: $it")
        val mcpPath = it.resolve("mcp")
        val original = mcpPath.listDirectoryEntries(JAR_GLOB).firstOrNull() ?: return@lazy null
        logger.info("Resolved MCP server: $original")
        original
    }
}

/**
 * Uses the java launcher of the running IDE's Java home, resolved once.
 */
private val javaExecutable by lazy {
    val javaHome = SystemProperties.getJavaHome()
    Path.of(javaHome, "bin", "java")
}

/**
 * The subcommand at the end of the arguments selects the server mode, which reads these variables.
 * The relative log file is resolved against the working directory, the IDE log folder. The skip
 * flag is sent as the text true or false.
 */
private fun BundledJiraMcpConfiguration.toStdio(): StdioMcpConfiguration {
    return StdioMcpConfiguration(
        id = id,
        name = name,
        enabled = enabled,
        programPath = javaExecutable.toString(),
        arguments = "-Dorg.slf4j.simpleLogger.logFile=tellavan-jira-mcp.log -jar \"$mcpServerJar\" jira",
        workingDirectory = PathManager.getLogDir().toString(),
        envData = EnvironmentVariablesData.DEFAULT.with(
            mapOf(
                "JIRA_TOKEN" to token,
                "JIRA_BASE_URL" to address,
                "CERT" to cert,
                "ACCEPT_UNTRUSTED_CERTIFICATES" to skipCertValidation.toString(),
            )
        )
    )
}

/**
 * Same launch shape as above, differing only in log file, subcommand and variable names.
 */
private fun BundledConfluenceMcpConfiguration.toStdio(): StdioMcpConfiguration {
    return StdioMcpConfiguration(
        id = id,
        name = name,
        enabled = enabled,
        programPath = javaExecutable.toString(),
        arguments = "-Dorg.slf4j.simpleLogger.logFile=tellavan-confluence-mcp.log -jar \"$mcpServerJar\" confluence",
        workingDirectory = PathManager.getLogDir().toString(),
        envData = EnvironmentVariablesData.DEFAULT.with(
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
 * Unlike the token-based mappings, this one sends a user name and password.
 */
private fun SbertrackMcpConfiguration.toStdio(): StdioMcpConfiguration {
    return StdioMcpConfiguration(
        id = id,
        name = name,
        enabled = enabled,
        programPath = javaExecutable.toString(),
        arguments = "-Dorg.slf4j.simpleLogger.logFile=sbertrack-mcp.log -jar \"$mcpServerJar\" sbertrack",
        workingDirectory = PathManager.getLogDir().toString(),
        envData = EnvironmentVariablesData.DEFAULT.with(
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

@Service
class McpClientService(private val cs: CoroutineScope) : Disposable {
  private val isMcpSupported = true

  /**
   * Copy-on-write so that getClients and the shutdown loop can iterate while listener callbacks
   * add or remove clients.
   */
  private val _clients = CopyOnWriteArrayList<McpClient<McpConfiguration>>()
  private val configurationService = McpConfigurationService.getInstance()
  private val listener = object : McpConfigurationService.ConfigurationChangeListener {
    override fun added(configuration: McpConfiguration) {
      registerClient(configuration)
    }

    override fun changed(configuration: McpConfiguration) {
      // Ids with no registered client are ignored. The existing client is reconfigured, not
      // replaced, and bundled kinds are converted again so that new settings reach the launch
      // command.
      val client = _clients.find { it.serverId == configuration.id } ?: return
      cs.launch {
        val configuration = when (configuration) {
          is McpJsonConfiguration -> configuration
          is BundledJiraMcpConfiguration -> configuration.toStdio()
          is BundledConfluenceMcpConfiguration -> configuration.toStdio()
          is SbertrackMcpConfiguration -> configuration.toStdio()
        }
        client.configurationChanged(cs, configuration)
      }
    }

    override fun removed(configuration: McpConfiguration) {
      // The stop runs asynchronously, but the client leaves the list at once, so getClients stops
      // returning it before it has finished stopping.
      val client = _clients.find { it.serverId == configuration.id } ?: return
      cs.launch {
        client.stop()
      }
      _clients.removeIf { it.serverId == configuration.id }
    }
  }

  init {
    registerClients()
    registerClientsShutdown()
    configurationService.addListener(listener)
  }

  fun isMcpSupported() = isMcpSupported

  fun getClients(): List<McpClient<McpConfiguration>> = _clients.toList()

  override fun dispose() {
    configurationService.removeListener(listener)
  }

  private fun registerClients() = configurationService.getConfigurations().forEach { registerClient(it) }
  private fun registerClient(configuration: McpConfiguration) {
    // Address-based configurations get an HTTP client; every other kind runs as a local process.
    val client = when (configuration) {
      is AddressBasedMpcConfiguration -> HttpMcpClient(configuration)
      is StdioMcpConfiguration -> StdioMcpClient(configuration)
      is BundledJiraMcpConfiguration -> StdioMcpClient(configuration.toStdio())
      is BundledConfluenceMcpConfiguration -> StdioMcpClient(configuration.toStdio())
      is SbertrackMcpConfiguration -> StdioMcpClient(configuration.toStdio())
    }
    // Each client is typed by its own configuration class; this unchecked cast lets them share one
    // list.
    @Suppress("UNCHECKED_CAST")
    _clients.add(client as McpClient<McpConfiguration>)

    // Disabled configurations are registered but not started. Start runs on the IO dispatcher.
    if (configuration.enabled) {
      cs.launch {
        withContext(Dispatchers.IO) { client.start(cs) }
      }
    }
  }

  // Stops every client once the service scope is cancelled.
  private fun registerClientsShutdown() = cs.launch {
    try {
      awaitCancellation()
    } finally {
      _clients.forEach {
        // A failing stop is logged and does not keep the remaining clients from being stopped.
        runCatching { it.stop() }
          .onFailure { logger.warn("Failed to stop server", it) }
      }
    }
  }

  companion object {
    /**
     * The first lookup constructs the service, which registers and starts the clients.
     */
    val instance: McpClientService get() = ApplicationManager.getApplication().service<McpClientService>()
  }
}
