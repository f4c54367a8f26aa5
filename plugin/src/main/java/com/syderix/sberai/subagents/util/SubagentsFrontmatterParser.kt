/*
 * Turns a subagent file's frontmatter into a Subagent record, and rewrites a file's frontmatter
 * from a Subagent. SubagentFrontmatter does the actual parsing and stripping. update keeps the
 * body that follows the old block and puts a fresh block between "---" lines above it.
 */
package com.syderix.sberai.subagents.util

import com.syderix.sberai.agent.SubagentFrontmatter
import com.syderix.sberai.subagents.model.Subagent
import java.nio.file.Path

class SubagentsFrontmatterParser(content: String) {

    /**
     * Parsing is deferred until the first parse call and then cached, so a parse error appears
     * there, not in the constructor.
     */
    private val frontmatter by lazy { SubagentFrontmatter.parse(content) }
    
    fun parse(path: Path, type: Subagent.Type): Subagent {
        val name = frontmatter.name
        val description = frontmatter.description
        val model = frontmatter.model
        val tools = frontmatter.tools
        val disallowedTools = frontmatter.disallowedTools

        return Subagent(
            path = path,
            name = name,
            description = description,
            model = model,
            tools = tools,
            disallowedTools = disallowedTools,
            type = type,
        )
    }

    companion object {
        fun stripFrontmatter(content: String): String {
            return SubagentFrontmatter.stripFrontmatter(content)
        }

        fun update(content: String, subagent: Subagent): String {
            val body = stripFrontmatter(content)
            val frontmatter = buildString {
                appendLine("name: ${subagent.name}")
                appendLine("description: ${subagent.description}")
                // A blank model is omitted entirely, and so are empty tool lists.
                if (subagent.model.isNotBlank()) {
                    appendLine("model: ${subagent.model}")
                }
                if (subagent.tools.isNotEmpty()) {
                    appendLine("tools:")
                    // Each tool goes on its own line, so tools [Read, Grep] gives "tools:", " -
                    // Read", " - Grep".
                    appendLine(subagent.tools.joinToString("\n") { " - $it" })
                }
                if (subagent.disallowedTools.isNotEmpty()) {
                    appendLine("disallowedTools:")
                    appendLine(subagent.disallowedTools.joinToString("\n") { " - $it" })
                }
            }
            // The block's last appendLine already ends in a newline, so the added "\n" leaves an
            // empty line before the closing marker.
            return "---\n${frontmatter}\n---\n$body"
        }
    }
}
