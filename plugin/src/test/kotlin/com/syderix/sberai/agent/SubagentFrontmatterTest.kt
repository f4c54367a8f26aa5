/*
 * Parses one sample header and checks the mapped tool names and the stripped body. It then
 * rewrites the header through SubagentsFrontmatterParser and expects the same parse back.
 */
package com.syderix.sberai.agent

import com.syderix.sberai.subagents.model.Subagent
import com.syderix.sberai.subagents.util.SubagentsFrontmatterParser
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

/** A subagent file's frontmatter: scalars, tool lists with their names mapped to the agent's tools, and the body after it. */
class SubagentFrontmatterTest {
    @Test
    fun `scalars, tool lists and the body are read, and a rewritten header reads back the same`() {
        // ReadFile maps to read_file, Shell to run_shell_command and 'ListFiles' to
        // list_directory. The quotes go, mcp__fs__read passes through, and the comment, the
        // unknown key and its item are dropped.
        val file = "---\nname: rev\ndescription: \"Reviews: diffs\"\nmodel: a:b\n# note\ntools:\n - ReadFile\n - Shell\n - 'ListFiles'\n - mcp__fs__read\n" +
            "disallowedTools:\n  - WriteFile\nother: x\n - dropped\n---\nYou review.\n"
        val parsed = SubagentFrontmatter.parse(file)
        assertEquals(SubagentFrontmatter("rev", "Reviews: diffs", "a:b", listOf("read_file", "run_shell_command", "list_directory", "mcp__fs__read"), listOf("write_file")), parsed)
        assertEquals("You review.\n", SubagentFrontmatter.stripFrontmatter(file))
        // Text that does not open with the --- delimiter gives the default, empty frontmatter.
        assertEquals(SubagentFrontmatter(), SubagentFrontmatter.parse("no header\n---\n"))
        val subagent = SubagentsFrontmatterParser(file).parse(Path.of("rev.md"), Subagent.Type.PROJECT)
        val rewritten = SubagentsFrontmatterParser.update(file, subagent)
        assertEquals(parsed, SubagentFrontmatter.parse(rewritten))
        assertEquals("You review.\n", SubagentFrontmatter.stripFrontmatter(rewritten))
    }
}
