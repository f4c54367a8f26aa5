/*
 * Reads and rewrites a leading block between --- markers that holds key: value lines, from which a
 * rule's apply and chat modes are taken, each falling back to a default when absent. Both update
 * methods read the other mode back from the content and then replace the whole block ahead of the
 * unchanged body.
 */
package com.syderix.sberai.rules.util

import com.syderix.sberai.rules.model.Rule
import com.syderix.sberai.util.EnumUtils

object FrontmatterParser {

    private val FRONTMATTER_REGEX = Regex("^---[ \\t]*\\n(.*?)(\\n)?---[ \\t]*(\\n)?", RegexOption.DOT_MATCHES_ALL)

    private fun parseFrontmatter(content: String): Map<String, String> {
        val match = FRONTMATTER_REGEX.find(content) ?: return emptyMap()
        return match.groupValues[1].lines()
            .mapNotNull { line: String ->
                val parts = line.split(":", limit = 2)
                if (parts.size == 2) parts[0].trim() to parts[1].trim().removeSurrounding("\"").removeSurrounding("'") else null
            }
            .toMap()
    }

    fun parse(content: String): Rule.ApplyMode =
        EnumUtils.parseEnum(parseFrontmatter(content)["apply"], Rule.ApplyMode.ALWAYS)

    fun parseMode(content: String): Rule.ChatMode =
        EnumUtils.parseEnum(parseFrontmatter(content)["mode"], Rule.ChatMode.ALL)

    fun stripFrontmatter(content: String): String {
        val match = FRONTMATTER_REGEX.find(content) ?: return content
        // range.last is inclusive, so +1 skips it: `---\napply: always\n---\nBody` yields `Body`.
        return content.substring(match.range.last + 1)
    }

    fun updateApplyMode(content: String, mode: Rule.ApplyMode): String =
        updateFrontmatterIfNeeded(content, applyMode = mode, ruleMode = parseMode(content))

    fun updateMode(content: String, mode: Rule.ChatMode): String =
        updateFrontmatterIfNeeded(content, applyMode = parse(content), ruleMode = mode)

    private fun updateFrontmatterIfNeeded(content: String, applyMode: Rule.ApplyMode, ruleMode: Rule.ChatMode): String {
        val bodyWithoutFrontmatter = stripFrontmatter(content)
        val frontmatter = buildString {
            append("apply: ").append(applyMode.name.lowercase()).append("\n")
            append("mode: ").append(ruleMode.name.lowercase())
        }
        // Any keys other than apply and mode are dropped; names are lowercased, so ALWAYS is
        // written as always.
        return "---\n$frontmatter\n---\n$bodyWithoutFrontmatter"
    }
}
