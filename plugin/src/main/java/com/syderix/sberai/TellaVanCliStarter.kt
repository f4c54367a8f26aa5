/*
 * Runs the IDE headless as the tellavan command. It parses the arguments, points the plugin at the
 * chosen environment, opens the project, hands the assembled prompt to TellaVanCliRun and ends the
 * process with its result. Bad arguments exit with code 1. The run returns 0 on success and 1 when
 * the project cannot be opened or the run throws.
 */
package com.syderix.sberai

import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.util.text.Formats
import com.syderix.sberai.client.config.model.Urls
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.service.settings.TellaVanDistribution
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.util.logging.ConsoleLog
import com.syderix.sberai.widget.settings.PluginEnvironment
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.system.exitProcess
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.runBlocking

/**
 * The command-line mode: `tellavan [--project-dir DIR] [--mode ASK|AGENT] [--plan-mode]
 * [--env DEV|ST|SIGMA|EXT|ENT] [--prompt-file FILE] [--output-patch-file FILE] [--verbose] prompt...`
 * runs one prompt through the agent on the project and exits.
 */
internal class TellaVanCliStarter : ApplicationStarter {
    override val commandName: String get() = "tellavan"

    override fun main(args: List<String>) {
        // Null means an option lacked its value or named an unknown mode or environment, so the
        // usage line is printed; a failed require throws IllegalArgumentException, whose message
        // is printed instead.
        val arguments = try {
            args.parse()
        } catch (e: IllegalArgumentException) {
            System.err.println("$PREFIX ${e.message}")
            exitProcess(1)
        } ?: run {
            System.err.println("$PREFIX $USAGE")
            exitProcess(1)
        }
        val exitCode = runBlocking { ConsoleLog.withConsoleOut { run(arguments) } }
        exitProcess(exitCode)
    }

    private suspend fun run(arguments: Arguments): Int {
        val start = TimeSource.Monotonic.markNow()
        if (arguments.verbose) ConsoleLog.setVerbose()
        applyEnvironment(arguments.pluginEnvironment)
        // Prompt file content comes first, then the inline text, separated by a blank line; parse
        // has already ensured at least one of them exists.
        val prompt = listOfNotNull(
            arguments.promptFile?.let { Files.readString(it) },
            arguments.promptText,
        ).joinToString("\n\n")
        // Failing here returns before the try, so no duration is logged for this case.
        val project = ProjectUtil.openOrImport(arguments.projectDir)
            ?: return 1.also { ConsoleLog.error { "Cannot open ${arguments.projectDir}" } }
        // Any exception from the run becomes exit code 1, and the finally logs elapsed time
        // whether the run succeeded or failed.
        return try {
            TellaVanCliRun(project, arguments).run(prompt)
            0
        } catch (e: Exception) {
            ConsoleLog.error(e) { "Failed: ${e.message}" }
            1
        } finally {
            ConsoleLog.info { "Done in ${start.elapsedNow().asString()}" }
        }
    }

    /**
     * As the settings page's environment switch does; a unified URL set with -Djarvis.plugin.url
     * (e.g. a local backend) takes the place of the preset's own address.
     */
    private fun applyEnvironment(env: PluginEnvironment) {
        AppUrls.unifiedUrl = TellaVanProperties.unifiedUrl.ifEmpty { env.unifiedUrl }
        AppUrls.urls = Urls()
        // Only EXT and ENT have their own distribution; any other environment, such as DEV or ST,
        // runs as SIGMA.
        TellaVanProperties.setDistribution(when (env) {
            PluginEnvironment.EXT -> TellaVanDistribution.EXT
            PluginEnvironment.ENT -> TellaVanDistribution.ENT
            else -> TellaVanDistribution.SIGMA
        })
    }

    private companion object {
        const val PREFIX = ConsoleLog.PREFIX
        const val USAGE = "usage: tellavan [--project-dir DIR] [--mode ASK|AGENT] [--plan-mode] " +
            "[--env DEV|ST|SIGMA|EXT|ENT] [--prompt-file FILE] [--output-patch-file FILE] [--verbose] prompt..."
    }
}

private fun List<String>.parse(): Arguments? {
    var i : Int
    var current = Arguments(
        mode = ChatMode.AGENT,
        projectDir = Paths.get("."),
        promptText = null,
        promptFile = null,
        patchFile = null,
        planMode = false,
        verbose = false,
        pluginEnvironment = PluginEnvironment.SIGMA
    )
    // Starts at index 1, so the first element is never read as an option or prompt text; each
    // option rebuilds current with copy, so a repeated option's last value wins.
    i = 1
    while (i < size) {
        current = when (this[i]) {
            "--plan-mode" -> current.copy(planMode = true)
            "--prompt-file" -> {
                // Each option that takes a value moves i onto it and returns null if the list ends
                // first.
                i++
                if (i >= size) return null
                current.copy(promptFile = Paths.get(this[i]))
            }
            "--env" -> {
                i++
                if (i >= size) return null
                // The value is upper-cased before matching, so --env ext selects EXT; an unknown
                // name returns null.
                val env = PluginEnvironment.entries.find { it.name == this[i].uppercase() }
                if (env != null) {
                    current.copy(pluginEnvironment = env)
                } else {
                    return null
                }
            }
            "--project-dir" -> {
                i++
                if (i >= size) return null
                current.copy(projectDir = Paths.get(this[i]))
            }
            "--output-patch-file" -> {
                i++
                if (i >= size) return null
                current.copy(patchFile = Paths.get(this[i]))
            }
            "--mode" -> {
                i++
                if (i >= size) return null
                ChatMode.entries.find { it.name == this[i].uppercase() }?.let {
                    current.copy(mode = it)
                } ?: return null
            }
            "--verbose" -> current.copy(verbose = true)
            else -> if (!this[i].startsWith("-D")) {
                current = current.copy(promptText = drop(i).joinToString(" "))
                break // No more args allowed
            } else {
                current // Ignore Java sysprops
            }
        }
        i++
    }
    require(Files.isReadable(current.projectDir)) { "${current.projectDir} is not an accessible dir" }
    require(Files.isDirectory(current.projectDir)) { "${current.projectDir} is not a directory" }
    require(current.promptFile == null || Files.isReadable(current.promptFile)) { "${current.promptFile} is not a readable file" }
    // Either a readable prompt file or non-empty inline text is required; both may be given
    // together.
    require(current.promptFile != null || !current.promptText.isNullOrEmpty()) { "No prompt provided. You can provide either text after all other arguments OR specify an existing textfile using '--prompt-file'" }
    return current
}

private fun Duration.asString() = Formats.formatDuration(inWholeMilliseconds)
