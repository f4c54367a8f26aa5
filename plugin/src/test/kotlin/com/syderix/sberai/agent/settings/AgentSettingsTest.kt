/*
 * Checks how AgentSettings decides auto-approval of shell commands, MCP tools and paths from saved
 * AutoApproveEntry grants.
 */
package com.syderix.sberai.agent.settings

import com.syderix.sberai.agent.settings.ui.AutoApproveEntry
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Auto-approve grants: what a saved command, path or MCP pattern lets run without asking. */
class AgentSettingsTest {
    private val settings = AgentSettings()

    @Test
    fun `a command runs unasked only if every sub-command is granted, never through a bail-out, a bare wildcard or a dangerous find`() {
        // The grants mix an exact command, prefix wildcards, a bare *, find *, a chained pair and
        // a command with a backtick substitution.
        settings.setAutoApprovedCommands(listOf("git status", "ls *", "*", "find *", "npm test && npm run build", "echo `date`").map { AutoApproveEntry.Execute(it) })
        // npm run build passes as one part of the granted chain. ls -la && git status passes
        // because each sub-command is covered, and the backtick command passes because it matches
        // its grant verbatim.
        listOf("git status", "ls -la && git status", "npm run build", "find . -name x", "echo `date`").forEach { assertTrue(settings.isCommandAutoApproved(it), it) }
        // A chain with an ungranted part, plain rm, a $( ) or backtick substitution not granted
        // verbatim, and find with -delete all stay unapproved, despite the bare * and find *
        // grants.
        listOf("ls -la && rm x", "rm x", "ls \$(rm x)", "echo `whoami`", "find . -delete").forEach { assertFalse(settings.isCommandAutoApproved(it), it) }
    }

    @Test
    fun `MCP grants match server and tool of one entry, path grants match as globs`() {
        settings.addAutoApprovedMcpTool("fs", "*")
        settings.addAutoApprovedPathPattern("src/*.kt")
        assertTrue(settings.isMcpToolAutoApproved("fs", "read"))
        assertFalse(settings.isMcpToolAutoApproved("git", "read"))
        // In an entry passed explicitly, ? matches one character as a glob, so g?t covers git.
        assertTrue(settings.isMcpToolAutoApproved("git", "log", listOf(AutoApproveEntry.Mcp("g?t", "log"))))
        assertTrue(settings.isPathAutoApproved("src/A.kt"))
        assertFalse(settings.isPathAutoApproved("src/A.java"))
    }
}
