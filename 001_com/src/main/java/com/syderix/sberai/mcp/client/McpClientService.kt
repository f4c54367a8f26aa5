package com.syderix.sberai.mcp.client

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Service
class McpClientService(private val cs: CoroutineScope) : Disposable {
  private val isMcpSupported = true

  private val _clients = CopyOnWriteArrayList<McpClient<McpConfiguration>>()
  private val configurationService = McpConfigurationService.getInstance()
  private val listener = object : McpConfigurationService.ConfigurationChangeListener {
    override fun added(configuration: McpConfiguration) {
      registerClient(configuration)
    }

    override fun changed(configuration: McpConfiguration) {
      // Changes for an id with no registered client are ignored.
      val client = _clients.find { it.serverId == configuration.id } ?: return
      cs.launch {
        // Bundled configurations get the same stdio conversion used at registration, so the client
        // receives the form it was built with.
        val configuration = when (configuration) {
          is McpJsonConfiguration -> configuration
          is BundledJiraMcpConfiguration -> toStdio(configuration)
          is BundledConfluenceMcpConfiguration -> toStdio(configuration)
          is SbertrackMcpConfiguration -> toStdio(configuration)
        }
        client.configurationChanged(cs, configuration)
      }
    }

    override fun removed(configuration: McpConfiguration) {
      val client = _clients.find { it.serverId == configuration.id } ?: return
      cs.launch {
        client.stop()
      }
      // The entry leaves the list at once, while the launched stop may still be running; it holds
      // its own reference to the client.
      _clients.removeIf { it.serverId == configuration.id }
    }
  }

  /**
   * Existing configurations are registered before the listener is attached; later additions arrive
   * through added().
   */
  init {
    registerClients()
    registerClientsShutdown()
    configurationService.addListener(listener)
  }

  fun isMcpSupported() = isMcpSupported

  /**
   * Returns a snapshot copy.
   */
  fun getClients(): List<McpClient<McpConfiguration>> = _clients.toList()

  override fun dispose() {
    configurationService.removeListener(listener)
  }

  private fun registerClients() = configurationService.configurations.forEach { registerClient(it) }
  private fun registerClient(configuration: McpConfiguration) {
    val client = when (configuration) {
      is AddressBasedMpcConfiguration -> HttpMcpClient(configuration)
      is StdioMcpConfiguration -> StdioMcpClient(configuration)
      is BundledJiraMcpConfiguration -> StdioMcpClient(toStdio(configuration))
      is BundledConfluenceMcpConfiguration -> StdioMcpClient(toStdio(configuration))
      is SbertrackMcpConfiguration -> StdioMcpClient(toStdio(configuration))
    }
    _clients.add(client)

    // Disabled configurations still get a listed client, but it is not started.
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
      // runCatching lets one failing stop not skip the remaining clients.
      _clients.forEach {
        runCatching { it.stop() }
          .onFailure { logger.warn("Failed to stop server", it) }
      }
    }
  }

  companion object {
    val instance: McpClientService get() = ApplicationManager.getApplication().service<McpClientService>()
  }
}
