/*
 * Provides helpers for tool code: a check that throws when a command matches the built-in or user
 * blacklist, and builders for FileOperationException whose first text names only the file and
 * whose second carries the full path.
 */
@file:JvmName("ToolServiceKt")

package com.syderix.sberai.agent.services

import com.syderix.sberai.agent.utils.CommandSecurityChecker
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.widget.TellaVanBundle

fun throwIfCommandBlocked(command: String) {
    val builtinBlacklist = AppSettingsService.getInstance().configuration.agent.blockedCommands
    // The user list is one comma-separated string, so "rm -rf, ,sudo" becomes [rm -rf, sudo] after
    // trimming and dropping empty entries.
    val userBlacklist = AppSettingsState.getInstance().blockedCommands.split(",")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    val blacklist = builtinBlacklist + userBlacklist
    // With an empty combined list, no checker is built and every command passes.
    if (blacklist.isEmpty() || !CommandSecurityChecker(blacklist).isCommandBlacklisted(command)) {
        return
    }

    // Pairs a localized bundle message with an English text naming the blocked command.
    throw SecurityPolicyException(
        TellaVanBundle.message("giga.code.agent.tool.terminal.command_blocked"),
        "The command '$command' is blocked by security policy",
    )
}

internal fun createToolFailedExceptionWithPath(
    toolName: String,
    filePath: String,
): FileOperationException {
    // Takes the text after the last '/', so "src/a/B.kt" gives "B.kt", and a path without '/' is
    // returned whole.
    val fileName = filePath.substringAfterLast('/')
    return FileOperationException("$toolName $fileName", "$toolName $filePath")
}

internal fun createReadDirectoryException(filePath: String): FileOperationException {
    val fileName = filePath.substringAfterLast('/')
    return FileOperationException(
        TellaVanBundle.message("giga.code.agent.tool.read.cannot_read_directory", fileName),
        "Path is a directory, not a file: $filePath. Use list_directory or glob instead.",
    )
}
