package com.syderix.sberai.subagents.model

import com.syderix.sberai.agent.SubagentFrontmatter
import com.syderix.sberai.widget.toolWindow.agent.component.diff.FileOperations
import java.nio.file.Path

/**
 * A parsed agent file. type records which directory scan or create call produced it.
 */
data class Subagent(
    val path: Path,
    override val name: String,
    override val description: String,
    val model: String,
    override val tools: List<String>,
    override val disallowedTools: List<String>,
    val type: Type,
) : com.syderix.sberai.agent.Subagent {
    override val modelId: String get() = model

    /** Read from the file on each access; empty when it cannot be read. */
    override val prompt: String get() = readSubagentPrompt().orEmpty()

    /** The file text after its frontmatter, or null when the file cannot be read. */
    fun readSubagentPrompt(): String? =
        FileOperations.readFileContent(path.toString())?.let { SubagentFrontmatter.stripFrontmatter(it) }

    enum class Type {
        GLOBAL,
        PROJECT,
    }
}
