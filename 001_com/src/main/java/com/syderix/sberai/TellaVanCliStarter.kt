package com.syderix.sberai

import com.intellij.openapi.util.text.Formats
import com.syderix.sberai.widget.settings.PluginEnvironment
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.time.Duration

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
    // Element 0 is never read as an option.
    i = 1
    while (i < size) {
        // An option missing its value returns null, as does an unknown --env or --mode name. Names
        // are matched case-insensitively.
        current = when (this[i]) {
            "--plan-mode" -> current.copy(planMode = true)
            "--prompt-file" -> {
                i++
                if (i >= size) return null
                current.copy(promptFile = Paths.get(this[i]))
            }
            "--env" -> {
                i++
                if (i >= size) return null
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
                // For ["x", "--verbose", "fix", "bug"] the prompt becomes "fix bug". Any later
                // option words become part of the prompt.
                current = current.copy(promptText = drop(i).joinToString(" "))
                break // No more args allowed
            } else {
                current // Ignore Java sysprops
            }
        }
        // Options that take a value have already stepped i onto that value, so this step moves
        // past it.
        i++
    }
    // Bad paths throw IllegalArgumentException instead of returning null.
    require(Files.isReadable(current.projectDir)) { "${current.projectDir} is not an accessible dir" }
    require(Files.isDirectory(current.projectDir)) { "${current.projectDir} is not a directory" }
    require(current.promptFile == null || Files.isReadable(current.promptFile)) { "${current.promptFile} is not a readable file" }
    // A prompt file, non-empty prompt text, or both must be given.
    require(current.promptFile != null || !current.promptText.isNullOrEmpty()) { "No prompt provided. You can provide either text after all other arguments OR specify an existing textfile using '--prompt-file'" }
    return current
}

private fun Duration.asString() = Formats.formatDuration(inWholeMilliseconds)
