/*
 * Reads a YAML-like header that sits between two "---" lines at the very start of a markdown text
 * and turns it into a name, description, model and two tool lists. stripFrontmatter returns only
 * the text after that header. parse matches the header twice, once in a pass for "key: value"
 * lines and once in a pass for "key:" lines followed by "- item" lines. It then rewrites each
 * listed tool name into snake_case, except for two fixed renames and names starting with "mcp__".
 */
package com.syderix.sberai.agent

/**
 * Parses simple YAML frontmatter from subagent markdown files.
 * Supports a minimal subset: scalar key-value pairs and string lists.
 */
data class SubagentFrontmatter(
    val name: String = "",
    val description: String = "",
    val model: String = "",
    val tools: List<String> = emptyList(),
    val disallowedTools: List<String> = emptyList(),
) {
    companion object {
        /**
         * There is no MULTILINE option, so ^ matches only at offset 0, and a header that does not
         * open the text is not found. The lazy group 1 ends at the first later "---", even when
         * that "---" sits inside a line.
         */
        private val FRONTMATTER_REGEX = Regex("""^---[ \t]*\n(.*?)(\n)?---[ \t]*(\n)?""", RegexOption.DOT_MATCHES_ALL)

        fun parse(content: String): SubagentFrontmatter {
            val scalars = parseScalars(content)
            val arrays = parseLists(content)
            return SubagentFrontmatter(
                name = scalars["name"].orEmpty(),
                description = scalars["description"].orEmpty(),
                model = scalars["model"].orEmpty(),
                tools = arrays["tools"]?.map { resolveToolName(it) }.orEmpty(),
                disallowedTools = arrays["disallowedTools"]?.map { resolveToolName(it) }.orEmpty(),
            )
        }

        fun stripFrontmatter(content: String): String {
            val match = FRONTMATTER_REGEX.find(content) ?: return content
            // range.last covers the closing "---" and its optional newline, so "---\na:
            // b\n---\nBody" yields "Body".
            val endOffset = match.range.last + 1
            return content.substring(endOffset)
        }

        private fun parseScalars(content: String): Map<String, String> {
            val match = FRONTMATTER_REGEX.find(content) ?: return emptyMap()
            return match.groupValues[1].lines()
                .mapNotNull { line ->
                    val parts = line.split(":", limit = 2)
                    if (parts.size == 2 && parts[1].trim().isNotEmpty()) {
                        parts[0].trim() to parts[1].trim().removeSurrounding("\"").removeSurrounding("'")
                    } else {
                        null
                    }
                }
                .toMap()
        }

        private fun parseLists(content: String): Map<String, List<String>> {
            val match = FRONTMATTER_REGEX.find(content) ?: return emptyMap()
            val lines = match.groupValues[1].lines()

            val result = mutableMapOf<String, MutableList<String>>()
            var currentKey: String? = null

            for (line in lines) {
                val trimmed = line.trim()
                // An item attaches to the latest "key:" line that has an empty value. Items with
                // no such key before them are dropped.
                if (trimmed.startsWith("-")) {
                    val item = trimmed.removePrefix("-").trim().removeSurrounding("\"").removeSurrounding("'")
                    currentKey?.let { key -> result.getOrPut(key) { mutableListOf() }.add(item) }
                } else if (trimmed.isNotEmpty() && !trimmed.startsWith("#")) {
                    // Key line: "key:" or "key: value"
                    val parts = trimmed.split(":", limit = 2)
                    // Any other non-blank line that is not a "#" comment ends the current list. An
                    // inline value such as "tools: [a, b]" also sets currentKey to null, so it
                    // yields no list.
                    currentKey = if (parts.size == 2 && parts[1].trim().isEmpty()) {
                        parts[0].trim()
                    } else {
                        null
                    }
                }
            }

            return result
        }

        private fun resolveToolName(toolName: String): String {
            return when {
                toolName == "Shell" -> "run_shell_command"
                toolName == "ListFiles" -> "list_directory"
                toolName.startsWith("mcp__") -> toolName
                else -> toSnake(toolName)
            }
        }

        /**
         * The first character is lowercased, and every later uppercase letter becomes "_" plus its
         * lowercase form, so "ReadFile" becomes "read_file" and "WebURL" becomes "web_u_r_l".
         */
        private fun toSnake(str: String): String {
            return str.mapIndexed { i, c ->
                if (i == 0) c.toString().lowercase()
                else if (c.isUpperCase()) "_${c.toString().lowercase()}"
                else c.toString()
            }.joinToString("")
        }
    }
}
