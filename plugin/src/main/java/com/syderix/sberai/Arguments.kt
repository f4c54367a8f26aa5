/*
 * Holds the parsed command-line options for one tellavan run; the parser builds it once and
 * replaces it by copy for each option.
 */
package com.syderix.sberai

import com.syderix.sberai.widget.settings.PluginEnvironment
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import java.nio.file.Path

internal data class Arguments(
    val mode: ChatMode,
    val projectDir: Path,
    val promptText: String?,
    val promptFile: Path?,
    val patchFile: Path?,
    val planMode: Boolean,
    val verbose: Boolean,
    val pluginEnvironment: PluginEnvironment
)
