/*
 * Finds a header fenced by --- lines at the very start of markdown text, then reads, strips or
 * rewrites it. One regex locates the header for every public method. parseAll reads the header's
 * lines into a flat key/value map, and updateInvocation keeps the other lines while it rewrites
 * the two flags.
 */
package com.syderix.sberai.skills.util

import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption

object SkillFrontmatterParser {

    /**
     * Without MULTILINE, ^ matches only at the start of the text, and the lazy group ends at the
     * first closing ---.
     */
    private val FRONTMATTER_REGEX = Regex("^---[ \\t]*\\n(.*?)(\\n)?---[ \\t]*(\\n)?", RegexOption.DOT_MATCHES_ALL)

    private const val KEY_USER_INVOCABLE = "user-invocable"

    private const val KEY_DISABLE_MODEL_INVOCATION = "disable-model-invocation"

    data class ParsedFrontmatter(
        val name: String?,
        val description: String?,
        val userInvocable: Boolean,
        val disableModelInvocation: Boolean,
    )

    /**
     * Splits each line at its first colon, so `url: "a:b"` gives url → a:b. Lines with no colon
     * are dropped, and a repeated key keeps its last value.
     */
    private fun parseKeyValues(matchResult: MatchResult): Map<String, String> {
        return matchResult.groupValues[1].lines().mapNotNull { line ->
            val parts = line.split(":", limit = 2)
            if (parts.size == 2) {
                parts[0].trim() to parts[1].trim().removeSurrounding("\"").removeSurrounding("'")
            } else {
                null
            }
        }.toMap()
    }

    /**
     * Flags are parsed strictly, so only an exact true or false counts; "False" leaves
     * userInvocable at its default of true.
     */
    fun parseAll(content: String): ParsedFrontmatter {
        val fm = FRONTMATTER_REGEX.find(content)?.let { parseKeyValues(it) } ?: emptyMap()
        return ParsedFrontmatter(
            name = fm["name"],
            description = fm["description"],
            userInvocable = fm[KEY_USER_INVOCABLE]?.toBooleanStrictOrNull() ?: true,
            disableModelInvocation = fm[KEY_DISABLE_MODEL_INVOCATION]?.toBooleanStrictOrNull() ?: false,
        )
    }

    /**
     * Text with no header is returned unchanged.
     */
    fun stripFrontmatter(content: String): String {
        val result = FRONTMATTER_REGEX.find(content) ?: return content

        return content.substring(result.range.last + 1)
    }

    fun updateInvocation(content: String, userInvocable: Boolean, disableModelInvocation: Boolean): String {
        val match = FRONTMATTER_REGEX.find(content) ?: return content
        val strippedContent = content.substring(match.range.last + 1)
        // The header is rebuilt from its own lines, so list items, nested keys and quotes stay as
        // they are; only the two flag lines are replaced.
        return rebuildFrontmatter(match.groupValues[1], userInvocable, disableModelInvocation) + strippedContent
    }

    fun buildFrontmatter(name: String, description: String) = buildString {
        append("---\n")
        append("name: $name\n")
        append("description: $description\n")
        append("---\n")
    }

    private fun rebuildFrontmatter(header: String, userInvocable: Boolean, disableModelInvocation: Boolean): String = buildString {
        val lines = mutableListOf("---")

        // An empty header is skipped to avoid a blank line, since "".lines() yields one empty
        // string.
        if (header.isNotEmpty()) header
            .lines()
            .filter { it.substringBefore(":").trimEnd() !in setOf(KEY_USER_INVOCABLE, KEY_DISABLE_MODEL_INVOCATION) }
            .forEach { lines.add(it) }

        // A flag is written only when it differs from parseAll's default, so a flag left at its
        // default produces no line.
        if (!userInvocable) {
            lines.add("$KEY_USER_INVOCABLE: false")
        }

        if (disableModelInvocation) {
            lines.add("$KEY_DISABLE_MODEL_INVOCATION: true")
        }

        lines.add("---")
        append(lines.joinToString("\n"))
        append("\n")
    }
}
