/*
 * Builds a temporary project with a root .gitignore, a nested sub/.gitignore and a
 * .gigacodeignore. It then checks isIgnored, given absolute path strings, against one list of
 * paths that must be ignored and one that must be kept.
 */
package com.syderix.sberai.agent.services

import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals

/** Which files the agent's tools leave out: .gitignore files at any level, .gigacodeignore and the secret-file defaults. */
class GitIgnoreMatcherTest {
    @Test
    fun `root and nested ignore files, negation, ignored folders and defaults decide, outside the project only the defaults`() {
        val dir = Files.createTempDirectory("ignore")
        dir.resolve(".gitignore").writeText("*.log\n!keep.log\nout/\n")
        dir.resolve(".gigacodeignore").writeText("docs/private.md\n")
        dir.resolve("sub/deep").createDirectories()
        dir.resolve("sub/.gitignore").writeText("local.txt\n")
        val matcher = GitIgnoreMatcher(dir.toString())
        // The paths a.log and out/x.txt fall to the root rules and docs/private.md to
        // .gigacodeignore. The nested rule covers sub/local.txt and sub/deep/local.txt but not the
        // root's local.txt. The .env files and id_rsa are hidden with no rule written for them.
        val ignored = listOf("a.log", "out/x.txt", "docs/private.md", "sub/local.txt", "sub/deep/local.txt", ".env", "config/.env.prod", "k/id_rsa")
        val kept = listOf("keep.log", "docs/public.md", "sub/ok.txt", "local.txt", "src/A.kt")
        // Filtering the combined list must return exactly the ignored list, in order, so both a
        // kept path that gets ignored and an ignored path that gets kept fail.
        assertEquals(ignored, (ignored + kept).filter { matcher.isIgnored(dir.resolve(it).toString()) })
        assertEquals(false, matcher.isIgnored(dir.toString()))
        val other = dir.resolveSibling("${dir.fileName}-other")
        // In a sibling folder outside the project, the default .env rule still applies, but the
        // project's *.log rule does not.
        assertEquals(listOf(true, false), listOf(".env", "x.log").map { matcher.isIgnored(other.resolve(it).toString()) })
    }
}
