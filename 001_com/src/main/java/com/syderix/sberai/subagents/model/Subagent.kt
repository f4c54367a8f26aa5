package com.syderix.sberai.subagents.model

import java.nio.file.Path

/**
 * A parsed agent file. type records which directory scan or create call produced it.
 */
data class Subagent(
    val path: Path,
    val name: String,
    val description: String,
    val model: String,
    val tools: List<String>,
    val disallowedTools: List<String>,
    val type: Type,
) {
    enum class Type {
        GLOBAL,
        PROJECT,
    }
}
