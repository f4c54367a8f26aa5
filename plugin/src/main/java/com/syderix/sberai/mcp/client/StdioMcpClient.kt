/*
 * Starts an MCP server as a child process and gives the base client a transport over its filtered
 * stdout and raw stdin. start() builds the command line from the configuration, logs it with
 * credential-shaped environment values masked, and stores the McpProcessHandler in a volatile
 * field. start(cs) then checks the resulting state and, on FAILED, reaps the process and appends
 * captured output to the error message. Both stop() and a new start() tear down any live process
 * first.
 */
package com.syderix.sberai.mcp.client

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.GeneralCommandLine.ParentEnvironmentType
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.execution.ParametersListUtil
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

/**
 * Values of keys in SECRET_ENV_KEYS must never reach this log.
 */
private val LOG = logger<StdioMcpClient>()

/**
 * Credential-shaped environment keys; their values must never be written to the diagnostic log.
 */
private val SECRET_ENV_KEYS = setOf(
    "CONFLUENCE_TOKEN", "JIRA_TOKEN",
    "MCP_PASS", "MCP_USER", "CERT",
    "TOKEN", "PASSWORD", "PASS", "API_KEY", "SECRET",
)

// Runs the configured program as a child process and speaks MCP over its stdin/stdout.
class StdioMcpClient(configuration: StdioMcpConfiguration) : AbstractMcpClient<StdioMcpConfiguration>(configuration, false) {

    // Written in start() but read on Dispatchers.IO in start(cs) and stop(), so the write must be
    // visible across threads.
    @Volatile
    private var handler: McpProcessHandler? = null

    override suspend fun start(): Transport {
        // The old process is killed before the field is cleared; otherwise it would keep running
        // with no handle left to stop it.
        destroyProcess()
        handler = null
        val envData = configuration.envData
        val commandLine = GeneralCommandLine(listOf(configuration.programPath) + ParametersListUtil.parse(configuration.arguments))
            .withWorkDirectory(configuration.workingDirectory.ifBlank { null })
            .withEnvironment(envData.envs)
            .withParentEnvironmentType(if (envData.isPassParentEnvs) ParentEnvironmentType.CONSOLE else ParentEnvironmentType.NONE)
        // Masking matches substrings of the uppercased key, so "github_token" logs as "***"
        // because it contains "TOKEN". Only the logged copy is masked, and the child still
        // receives the real values.
        val env = envData.envs.mapValues { (key, value) -> if (SECRET_ENV_KEYS.any { key.uppercase().contains(it) }) "***" else value }
        LOG.info("Starting MCP server '${configuration.name}': $commandLine, env: $env")
        val handler = McpProcessHandler(commandLine).also { handler = it }
        handler.startNotify()
        return StdioClientTransport(handler.protocolInput().asSource().buffered(), handler.process.outputStream.asSink().buffered())
    }

    override suspend fun start(cs: CoroutineScope) {
        super.start(cs)
        val handler = handler
        if (state.value == McpClient.State.FAILED && handler != null) {
            withContext(Dispatchers.IO) {
                // Waits at most one second for the child to exit by itself, so that
                // drainRemainingOutput can read stderr to EOF rather than only what is ready.
                if (!handler.isProcessTerminated) handler.process.waitFor(1, TimeUnit.SECONDS)
                destroyProcess()
                handler.drainRemainingOutput()
            }
            val output = handler.capturedOutput()
            val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - handler.startNanos)
            LOG.warn("MCP server '${configuration.name}' failed after $elapsedMs ms, output:\n${output.joinToString("\n")}")
            // Only the last 10 captured lines go into the message, while the log above gets the
            // full head-and-tail capture.
            if (output.isNotEmpty()) errorMessage = "$errorMessage\n${output.takeLast(10).joinToString("\n")}"
        }
    }

    override suspend fun stop() {
        super.stop()
        withContext(Dispatchers.IO) { destroyProcess() }
    }

    // Fields are copied into the existing configuration object; a process that is already running
    // is not restarted here.
    override fun updateConfiguration(configuration: StdioMcpConfiguration) {
        this.configuration.name = configuration.name
        this.configuration.enabled = configuration.enabled
        this.configuration.programPath = configuration.programPath
        this.configuration.arguments = configuration.arguments
        this.configuration.workingDirectory = configuration.workingDirectory
        this.configuration.envData = configuration.envData
    }

    private fun destroyProcess() {
        handler?.takeUnless { it.isProcessTerminated }?.destroyProcess()
    }
}
