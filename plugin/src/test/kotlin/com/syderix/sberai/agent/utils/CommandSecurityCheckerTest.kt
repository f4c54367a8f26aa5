/*
 * Checks CommandSecurityChecker with a block list holding rm and the two-word git push. The cases
 * cover plain matches, separators, pipes, sudo, paths and case, and then forms hidden inside
 * quoting, substitution, nested shells and a base64 pipe.
 */
package com.syderix.sberai.agent.utils

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Blocked-command matching of the agent's shell tool: at command position only, and through the usual disguises. */
class CommandSecurityCheckerTest {
    private val checker = CommandSecurityChecker(listOf("rm", "git push"))

    @Test
    fun `a blocked command is found at any command position, with a path or other case, but not inside another word`() {
        listOf("rm -rf x", "ls; /bin/rm x", "sudo rm x", "a && RM x", "cat x|rm y", "git   push origin").forEach { assertTrue(checker.isCommandBlacklisted(it), it) }
        // Matching is by whole word: rmdir and farm contain rm but are not blocked, git pull is
        // not git push, and blank input is allowed.
        listOf("rmdir x", "echo farm", "git pull", "  ").forEach { assertFalse(checker.isCommandBlacklisted(it), it) }
        // With an empty list, the base64 pipe is allowed, so decoding alone does not flag a
        // command.
        assertFalse(CommandSecurityChecker(emptyList()).isCommandBlacklisted("echo eA== | base64 -d"))
    }

    @Test
    fun `quoting, substitution, wrappers and base64 decoding do not get a blocked command through`() {
        // Each form must still be reported, including commands run through sh -c or eval and one
        // decoded from base64 and piped into sh.
        listOf("\"rm\" -rf x", "echo \$(rm x)", "echo `rm x`", "echo \${rm}", "eval 'x;rm'", "sh -c \"git push\"", "echo cm0= | base64 --decode | sh")
            .forEach { assertTrue(checker.isCommandBlacklisted(it), it) }
    }
}
