/*
 * Describes a rule file by its path, scope, apply mode and chat mode, and converts it to a
 * RuleFile holding the path string.
 */
package com.syderix.sberai.rules.model

import com.syderix.sberai.client.chat.model.RuleFile
import java.nio.file.Path

data class Rule(
    val path: Path,
    val type: Type,
    val applyMode: ApplyMode = ApplyMode.ALWAYS,
    val mode: ChatMode = ChatMode.ALL,
) {

    val fileName = path.fileName.toString()

    /**
     * Strips only a trailing ".md", so "style.md" becomes "style" while "notes.txt" stays as is.
     */
    val name = fileName.removeSuffix(".md")

    fun toRuleFileItem(): RuleFile = RuleFile(
        path = path.toString()
    )

    enum class Type {
        GLOBAL, PROJECT
    }

    enum class ApplyMode {
        ALWAYS, OFF
    }

    enum class ChatMode {
        AGENT, ASK, ALL
    }
}
